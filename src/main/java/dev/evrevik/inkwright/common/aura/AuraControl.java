package dev.evrevik.inkwright.common.aura;

import dev.evrevik.inkwright.common.aura.objects.ObjectShots;
import dev.evrevik.inkwright.common.entity.ReinforcedStickEntity;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * A coated wright calls home their thrown objects: their own flying
 * reinforced sticks and the other shots {@link ObjectShots} tracks, within a
 * reach that grows with control.
 */
public final class AuraControl {

    private AuraControl() {}

    /** Reach in blocks at zero control, and what full control adds to it. */
    private static final double REACH_BASE = 16.0;
    private static final double REACH_GAIN = 24.0;

    /** Calls home everything the wright threw, within control's reach.
     *  Returns how many objects answered. */
    public static int recall(ServerLevel level, Player wright, int colour) {
        AuraSelf self = AuraSelf.of(wright);
        if (self == null || !self.isCoated()) return 0;
        double reach = reachOf(self.control());
        // The zone is a cube of half-side reach around the feet, with no round trim. A stick at a
        // corner can be up to reach × 1.73 blocks away.
        AABB zone = new AABB(wright.m_20182_(), wright.m_20182_()).m_82400_(reach);
        List<ReinforcedStickEntity> found = level.m_6443_(ReinforcedStickEntity.class, zone,
                stick -> stick.isOwnedBy(wright) && !stick.isRecalled());
        for (ReinforcedStickEntity stick : found) {
            stick.recall();
            Sfx.vfx(level, AuraFx.RECALL, stick.m_20182_(),
                    wright.m_146892_().m_82546_(stick.m_20182_()), 1.0F);
        }
        // The count adds the sticks to whatever ObjectShots reports. The sound plays once, and
        // only if anything answered.
        int answered = found.size() + ObjectShots.recall(level, wright, reach);
        if (answered > 0) {
            level.m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(),
                    SoundEvents.f_11767_, SoundSource.PLAYERS, 0.5F, 1.9F);
        }
        return answered;
    }

    /** The call's reach at the given control. */
    public static double reachOf(float control) {
        // Control 0 gives 16 blocks, 0.5 gives 28, and 1 gives 40.
        return REACH_BASE + REACH_GAIN * control;
    }
}
