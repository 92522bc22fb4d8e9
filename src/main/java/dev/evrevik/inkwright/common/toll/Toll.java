/*
 * Exacts a toll from a wright at a point. exact first checks a per-wright cooldown kept in LAST,
 * then opens a black circle and either takes the next limb owed or, when none is found, pulls the
 * wright into TruthSpace. offered takes a limb at the wright's own position with no cooldown and
 * no message. opened and reached play the circle and the tendrils on their own. The private
 * helpers open, reach and take hold the shared spawning, particle and sound steps.
 */
package dev.evrevik.inkwright.common.toll;

import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.injury.Limb;
import dev.evrevik.inkwright.common.injury.Limbs;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.particle.MoteOptions;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.spell.Diagram;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "inkwright")
public final class Toll {

    /**
     * Candidate limbs in the order next tries them; with one entry, next can return at most
     * LEFT_ARM.
     */
    private static final List<Limb> ORDER = List.of(Limb.LEFT_ARM);
    private static final float CIRCLE_SCALE = 5.5F;
    private static final int CIRCLE_TICKS = 70;
    private static final int BLACK = 0xFF0A0A0C;
    private static final int COOLDOWN = 10;
    /** Game time of the last toll per wright; another toll within the cooldown is refused. */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    private Toll() {
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // LAST is static, so it would otherwise carry game times into the next server started in
        // the same process; a lower clock there makes now minus last negative and refuses tolls
        // until time catches up.
        LAST.clear();
    }

    /** Who met the toll: one of the wright's limbs, or, when none remains, the wright. */
    public enum Paid { LIMB, WRIGHT }

    /**
     * Takes the next limb owed, or, when none is left to take, pulls the wright
     * down into the Truth. Returns {@code null} while the cooldown is running.
     */
    public static Paid exact(ServerLevel level, ServerPlayer wright, Diagram diagram, Vec3 at) {
        long now = level.m_46467_();
        Long last = LAST.get(wright.m_20148_());
        // With COOLDOWN 10, a toll at time 100 refuses calls at 109 (difference 9) and allows one
        // at 110; a refused call leaves the stored time unchanged.
        if (last != null && now - last < COOLDOWN) {
            return null;
        }
        // The time is stored before the outcome is known, so a toll that pulls the wright down
        // also starts the cooldown.
        LAST.put(wright.m_20148_(), now);
        Limbs limbs = wright.getCapability(Limbs.LIMBS).orElse(null);
        // When the wright has no limb capability, taking stays null and the wright is pulled down
        // instead.
        Limb taking = limbs == null ? null : next(limbs);
        // The circle opens in both outcomes, before either branch runs.
        open(level, at);
        if (taking == null) {
            take(level, wright, at);
            return Paid.WRIGHT;
        }

        limbs.lose(taking);
        // Sends the changed limb state to the wright after the loss.
        InkwrightNetwork.syncLimbs(wright);
        reach(level, at, false);
        wright.m_5661_(Component.m_237110_("message.inkwright.toll.taken",
                Component.m_237115_(taking.translationKey()))
                .m_130940_(ChatFormatting.DARK_RED), false);
        level.m_5594_(null, BlockPos.m_274446_(at),
                SoundEvents.f_12563_,
                SoundSource.PLAYERS, 0.5F, 1.9F);
        return Paid.LIMB;
    }

    /**
     * Takes the next limb owed at the wright's own position, without a message.
     * {@code null} when no limb is left to take.
     */
    public static Limb offered(ServerLevel level, ServerPlayer wright) {
        // Unlike exact, this neither reads nor writes LAST, so it runs even during a cooldown.
        Limbs limbs = wright.getCapability(Limbs.LIMBS).orElse(null);
        Limb taking = limbs == null ? null : next(limbs);
        // Returns before opening the circle, so nothing is shown when nothing is taken.
        if (taking == null) {
            return null;
        }

        Vec3 at = wright.m_20182_();
        open(level, at);
        limbs.lose(taking);
        InkwrightNetwork.syncLimbs(wright);
        reach(level, at, false);
        level.m_5594_(null, BlockPos.m_274446_(at),
                SoundEvents.f_12563_,
                SoundSource.PLAYERS, 0.5F, 1.9F);
        return taking;
    }

    private static Limb next(Limbs limbs) {
        for (Limb limb : ORDER) {
            // Picks the first limb in ORDER for which both has and isWrought return false.
            if (!limbs.has(limb) && !limbs.isWrought(limb)) {
                return limb;
            }
        }
        return null;
    }

    /** Opens the circle alone, taking nothing. */
    public static void opened(ServerLevel level, Vec3 at) {
        open(level, at);
    }

    /** Plays the reaching tendrils alone, taking nothing. */
    public static void reached(ServerLevel level, Vec3 at, boolean whole) {
        reach(level, at, whole);
    }

    private static void open(ServerLevel level, Vec3 at) {
        MagicCircleEntity circle = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
        // Places the circle slightly above at, facing straight with no rotation.
        circle.m_7678_(at.f_82479_, at.f_82480_ + 0.02, at.f_82481_, 0F, 0F);
        // Gives the circle an empty diagram.
        circle.setDiagram(new Diagram(null, null, List.of()));
        circle.setColorARGB(BLACK);
        circle.setScale(CIRCLE_SCALE);
        circle.setLifetime(CIRCLE_TICKS);
        circle.setSpin(2.2F);
        level.m_7967_(circle);
        level.m_5594_(null, BlockPos.m_274446_(at),
                SoundEvents.f_12288_,
                SoundSource.PLAYERS, 0.7F, 0.4F);
    }

    /**
     * whole picks the larger form: 14 arms at radius 2.6 instead of 6 at radius 1.4.
     */
    private static void reach(ServerLevel level, Vec3 at, boolean whole) {
        int arms = whole ? 14 : 6;
        double reach = whole ? 2.6 : 1.4;
        MoteOptions grain = new MoteOptions(BLACK, whole ? 1.6F : 1.1F, 2, whole ? 34 : 18, 2);
        for (int arm = 0; arm < arms; arm++) {
            // Spreads the arms evenly around at; with 6 arms they sit 60 degrees apart.
            double angle = Math.PI * 2 * arm / arms;
            double x = at.f_82479_ + Math.cos(angle) * reach;
            double z = at.f_82481_ + Math.sin(angle) * reach;
            // Each arm is a column of grains in steps of 0.2, reaching height 1.4 with 8 steps or
            // 2.6 with 14.
            for (int up = 0; up < (whole ? 14 : 8); up++) {
                double height = up * 0.2;
                level.m_8767_(grain, x, at.f_82480_ + height, z, 1, 0.05, 0.05, 0.05, 0);
            }
            // Adds a small burst at 35 percent of the radius for each arm, raised 0.9 or 1.4 above
            // at.
            level.m_8767_(grain, at.f_82479_ + Math.cos(angle) * reach * 0.35,
                    at.f_82480_ + (whole ? 1.4 : 0.9), at.f_82481_ + Math.sin(angle) * reach * 0.35,
                    3, 0.1, 0.2, 0.1, 0.01);
        }
    }

    private static void take(ServerLevel level, ServerPlayer wright, Vec3 at) {
        reach(level, at, true);
        level.m_5594_(null, BlockPos.m_274446_(at),
                SoundEvents.f_215771_,
                SoundSource.PLAYERS, 1.0F, 0.35F);
        wright.m_5661_(Component
                        .m_237115_("message.inkwright.toll.pulled_down")
                        .m_130940_(ChatFormatting.DARK_RED), false);
        // Hands the wright to TruthSpace after the tendrils, sound and message have played.
        TruthSpace.take(level, wright);
    }
}
