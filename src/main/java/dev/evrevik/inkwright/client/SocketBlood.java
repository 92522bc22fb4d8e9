package dev.evrevik.inkwright.client;

import dev.evrevik.inkwright.common.entity.SeveredLimbEntity;
import dev.evrevik.inkwright.common.injury.Limb;
import dev.evrevik.inkwright.common.particle.MoteOptions;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Blood at the sockets of freshly lost limbs.
 *
 * <p>A limb that newly appears in a synced mask gets a burst at its socket,
 * provided enough of its fresh window is left. While a loss stays fresh the
 * socket keeps dripping; once it expires or the mask empties, nothing more
 * is shown.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class SocketBlood {
    private static final int BLOOD = 0xFF7A1710;
    private static final int DARK_BLOOD = 0xFF5E120C;

    /** Beads in the burst. */
    private static final int BURST_BEADS = 14;

    /** Heavier, darker motes thrown with the burst. */
    private static final int BURST_FILINGS = 3;

    private static final int LATENCY_MARGIN = 40;

    /** One in this many ticks drips, per fresh limb. */
    private static final int DRIP_ODDS = 3;

    /**
     * Per player UUID, the limb bits still inside their fresh window. An entry exists only while
     * at least one such bit is set; an empty mask or an expired window removes it.
     */
    private static final Map<UUID, Integer> FRESH_BITS = new ConcurrentHashMap<>();

    private SocketBlood() {
    }

    /**
     * Rules, in order: an empty mask forgets the player; an expired window forgets the player;
     * only bits newly set in the mask count; they are ORed into the bits already fresh, so earlier
     * losses keep dripping.
     */
    static void onSync(UUID player, int oldMask, int newMask, long freshUntil) {
        if (newMask == 0) {
            FRESH_BITS.remove(player);
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        if (freshUntil <= now) {
            // Already expired: nothing left to be fresh.
            FRESH_BITS.remove(player);
            return;
        }
        // Bits set now but not before. For example, old 0b0101 and new 0b0111 give 0b0010, and
        // lost bits are ignored.
        int added = newMask & ~oldMask;
        if (added == 0) {
            return;
        }
        FRESH_BITS.merge(player, added, (a, b) -> a | b);
        // A burst needs at least 160 ticks, about 8 seconds, of window left. The bits are merged
        // before this check, so a late sync still drips.
        if (freshUntil - now < 160L) {
            // Too close to expiry for a burst; the drip still shows it.
            return;
        }
        // A player not found in the client level gets no burst, but its bits stay recorded for the
        // drip.
        Player who = mc.f_91073_.m_46003_(player);
        if (who == null) {
            return;
        }
        for (Limb limb : Limb.values()) {
            if ((added & limb.bit()) != 0) {
                burst(who, limb);
            }
        }
    }

    private static void burst(Player who, Limb limb) {
        Minecraft mc = Minecraft.m_91087_();
        RandomSource r = who.m_217043_();
        Vec3 spot = SeveredLimbEntity.socketOf(who.m_20191_(), who.f_20883_, limb);

        // Beads fly horizontally outward from the body's centre through the socket.
        Vec3 body = who.m_20191_().m_82399_();
        Vec3 outward = new Vec3(spot.f_82479_ - body.f_82479_, 0.0, spot.f_82481_ - body.f_82481_).m_82541_();

        for (int i = 0; i < BURST_BEADS; i++) {
            double speed = 0.06 + r.m_188500_() * 0.12;
            mc.f_91073_.m_7106_(
                    new MoteOptions(BLOOD, 0.8f + r.m_188501_() * 0.5f, 2, 14 + r.m_188503_(10), 5),
                    spot.f_82479_ + spread(r, 0.06),
                    spot.f_82480_ + spread(r, 0.06),
                    spot.f_82481_ + spread(r, 0.06),
                    outward.f_82479_ * speed + spread(r, 0.05),
                    0.05 + r.m_188500_() * 0.10,
                    outward.f_82481_ * speed + spread(r, 0.05));
        }

        for (int i = 0; i < BURST_FILINGS; i++) {
            double speed = 0.18 + r.m_188500_() * 0.10;
            mc.f_91073_.m_7106_(
                    new MoteOptions(DARK_BLOOD, 0.8f, 3, 8 + r.m_188503_(6), 6),
                    spot.f_82479_,
                    spot.f_82480_,
                    spot.f_82481_,
                    outward.f_82479_ * speed + spread(r, 0.06),
                    0.08 + r.m_188500_() * 0.08,
                    outward.f_82481_ * speed + spread(r, 0.06));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Returns before touching the level when nothing is fresh, which is the usual case.
        if (FRESH_BITS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // Expiry is read from ClientLimbs on every tick, not from the value passed to onSync, so a
        // later sync can extend or shorten it.
        FRESH_BITS.entrySet().removeIf(e -> ClientLimbs.freshUntil(e.getKey()) <= now);

        for (Player player : mc.f_91073_.m_6907_()) {
            Integer fresh = FRESH_BITS.get(player.m_20148_());
            if (fresh == null) {
                continue;
            }
            // Only limbs still present in the player's current mask keep dripping.
            fresh &= ClientLimbs.get(player.m_20148_());
            RandomSource r = player.m_217043_();
            for (Limb limb : Limb.values()) {
                // Each fresh limb drips on about one tick in three, decided independently per
                // limb.
                if ((fresh & limb.bit()) == 0 || r.m_188503_(DRIP_ODDS) != 0) {
                    continue;
                }
                Vec3 spot = SeveredLimbEntity.socketOf(player.m_20191_(), player.f_20883_, limb);
                mc.f_91073_.m_7106_(
                        new MoteOptions(BLOOD, 0.7f + r.m_188501_() * 0.3f, 2, 16, 5),
                        spot.f_82479_ + spread(r, 0.04),
                        spot.f_82480_ + spread(r, 0.03),
                        spot.f_82481_ + spread(r, 0.04),
                        spread(r, 0.01), -0.02, spread(r, 0.01));
            }
        }
    }

    /** Uniform offset in [-h, h), symmetric about zero. */
    private static double spread(RandomSource r, double h) {
        return (r.m_188500_() - 0.5) * 2.0 * h;
    }

    /**
     * Drops every fresh entry. After this, nothing drips until a new sync adds bits.
     */
    public static void forget() {
        FRESH_BITS.clear();
    }
}
