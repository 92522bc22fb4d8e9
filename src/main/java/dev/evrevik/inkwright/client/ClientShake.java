package dev.evrevik.inkwright.client;

import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Camera shake from nearby spell effects, fading with distance and with time.
 *
 * Effects add to it through {@link #felt}; the total sway is capped.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class ClientShake {

    /**
     * Cap on the summed sway. Yaw takes all of it, pitch 0.8 of it and roll 0.55 of it.
     */
    private static final float CEILING = 7.0F;

    /**
     * carry is the distance where the shake reaches zero, born is the game tick it starts, and
     * ticks is how long it lasts.
     */
    private record Kick(double x, double y, double z, float magnitude, double carry, long born, int ticks) {}

    /**
     * Copy-on-write, so the frame loop iterates a fixed snapshot while kicks are added or
     * replaced.
     */
    private static final List<Kick> KICKS = new CopyOnWriteArrayList<>();

    private ClientShake() {}

    public static void felt(Sfx.Effect effect) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        // At most sixteen kicks at once; the oldest goes first
        while (KICKS.size() >= 16) KICKS.remove(0);
        long now = minecraft.f_91073_.m_46467_();
        KICKS.add(new Kick(effect.x(), effect.y(), effect.z(), effect.roll(),
            effect.radius(), Math.max(now, heldUntil), effect.ticks()));
    }

    /** Kicks arriving before this tick start at it instead. */
    private static long heldUntil = Long.MIN_VALUE;

    public static void holdUntil(long tick, long lately) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        long now = minecraft.f_91073_.m_46467_();
        // Recent kicks born before the tick are pushed to start at it
        heldUntil = tick;
        for (int i = 0; i < KICKS.size(); i++) {
            Kick kick = KICKS.get(i);
            // With now 100, lately 10 and tick 105, kicks born from 90 to 104 move to 105. Older
            // ones keep their start.
            if (kick.born() >= now - lately && kick.born() < tick) {
                KICKS.set(i, new Kick(kick.x(), kick.y(), kick.z(), kick.magnitude(), kick.carry(), tick, kick.ticks()));
            }
        }
    }

    /** Drops every kick and any hold. */
    public static void forgetAll() {
        KICKS.clear();
        heldUntil = Long.MIN_VALUE;
    }

    @SubscribeEvent
    public static void shake(ViewportEvent.ComputeCameraAngles event) {
        if (KICKS.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        long now = minecraft.f_91073_.m_46467_();
        // A kick born at 100 with 20 ticks is removed once now reaches 121.
        KICKS.removeIf(kick -> now - kick.born() > kick.ticks());
        if (KICKS.isEmpty()) return;

        Vec3 eye = event.getCamera().m_90583_();
        // 2.7, 3.9 and 3.1 are angular speeds in radians a tick, three different ones so the
        // axes never fall into step
        double clock = now + event.getPartialTick();
        float swing = 0.0F;
        for (Kick kick : KICKS) {
            double away = Math.sqrt(sq(kick.x() - eye.f_82479_) + sq(kick.y() - eye.f_82480_)
                + sq(kick.z() - eye.f_82481_));
            // A kick held to a later tick is skipped until then.
            if (away >= kick.carry() || clock < kick.born()) continue;
            // Strength falls off linearly out to the kick's carry
            float near = (float) (1.0 - away / kick.carry());
            // Squared so the shake is strongest at first and fades fast after
            float left = 1.0F - (float) (now - kick.born() + event.getPartialTick()) / Math.max(1, kick.ticks());
            if (left <= 0.0F) continue;
            swing += kick.magnitude() * near * left * left;
        }
        // Negligible sway leaves the angles untouched.
        if (swing <= 0.001F) return;
        swing = Math.min(CEILING, swing);
        event.setYaw(event.getYaw() + swing * (float) Math.sin(clock * 2.7));
        event.setPitch(event.getPitch() + swing * 0.8F * (float) Math.sin(clock * 3.9 + 1.3));
        event.setRoll(event.getRoll() + swing * 0.55F * (float) Math.sin(clock * 3.1 + 2.6));
    }

    private static double sq(double value) {
        return value * value;
    }
}
