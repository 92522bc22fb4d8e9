package dev.evrevik.inkwright.client;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.book.FireFigures;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.LargeSmokeParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.slf4j.Logger;

/**
 * Removes large smoke particles inside the reach of live Wildfire shockwaves.
 *
 * <p>The reaches are refreshed from the active effects each tick and held for
 * a while after. The particle queues are reached by reflection; if that
 * fails, the filter stands down rather than crashing the client.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class WildfireSmoke {
    private WildfireSmoke() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Ticks a reach is kept after its effect was last seen. */
    static final int HOLD = 30 * 20;

    /** Widens the effect's radius to the reach that is cleared of smoke. */
    private static final double MARK_TO_REACH = 1.0 / 0.9;

    private record Reach(double x, double y, double z, double radius, long until) {
    }

    private static final Map<Long, Reach> REACHES = new HashMap<>();
    private static Field particles;
    /**
     * Once set, the tick handler returns early for the rest of the session; nothing resets it.
     */
    private static boolean broken;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || broken) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            REACHES.clear();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        String figure = FireFigures.WILDFIRE.id().m_135815_();
        for (ClientEffects.Live live : ClientEffects.active(now)) {
            Sfx.Effect fx = live.effect();
            if (fx.kind() != Sfx.Kind.SHOCKWAVE || !figure.equals(fx.figure())) {
                continue;
            }
            // Keyed by position on a half-block grid, so a repeated effect refreshes its reach.
            long gx = Math.round(fx.x() * 2);
            long gy = Math.round(fx.y() * 2);
            long gz = Math.round(fx.z() * 2);
            long key = (((gx * 31L + gy) * 31L
                    + gz));
            // A key held by a reach at another position passes on to the next key.
            Reach old;
            while ((old = REACHES.get(key)) != null && (Math.round(old.x() * 2) != gx
                    || Math.round(old.y() * 2) != gy || Math.round(old.z() * 2) != gz)) {
                key++;
            }
            REACHES.put(key, new Reach(fx.x(), fx.y(), fx.z(),
                    fx.radius() * MARK_TO_REACH + 1.5, now + HOLD));
        }
        // Drops reaches that have expired. It also drops reaches whose end lies more than HOLD
        // ahead, which happens only if the world time moved backwards.
        REACHES.values().removeIf(r -> r.until() < now || now + HOLD < r.until());
        if (!REACHES.isEmpty()) {
            clear(mc.f_91061_);
        }
    }

    @SuppressWarnings("unchecked")
    private static void clear(ParticleEngine engine) {
        Map<ParticleRenderType, Queue<Particle>> queues;
        try {
            if (particles == null) {
                // The field is looked up once and reused on every later tick.
                particles = ObfuscationReflectionHelper.findField(ParticleEngine.class, "f_107289_");
            }
            queues = (Map<ParticleRenderType, Queue<Particle>>) particles.get(engine);
        } catch (RuntimeException | IllegalAccessException e) {
            broken = true;
            LOGGER.warn("Inkwright: the Wildfire's smoke filter could not reach the particle engine and stands down", e);
            return;
        }
        for (Queue<Particle> queue : queues.values()) {
            Iterator<Particle> it = queue.iterator();
            while (it.hasNext()) {
                Particle p = it.next();
                if (p instanceof LargeSmokeParticle && inAReach(p.m_107277_())) {
                    p.m_107274_();
                    it.remove();
                }
            }
        }
    }

    private static boolean inAReach(AABB box) {
        // Uses the box's horizontal centre and its bottom.
        double x = (box.f_82288_ + box.f_82291_) * 0.5;
        double y = box.f_82289_; // floor
        double z = (box.f_82290_ + box.f_82293_) * 0.5;
        for (Reach r : REACHES.values()) {
            double dx = x - r.x();
            double dz = z - r.z();
            // More room above the centre than below: the smoke rises.
            double dy = y - r.y();
            // The reach is a vertical cylinder from 3 below to 8 above the centre. For example,
            // with radius 11.5, a mote 10 blocks out and 5 above is removed, but one 4 below is
            // kept.
            if (dy > -3.0 && dy < 8.0 && dx * dx + dz * dz <= r.radius() * r.radius()) {
                return true;
            }
        }
        return false;
    }
}
