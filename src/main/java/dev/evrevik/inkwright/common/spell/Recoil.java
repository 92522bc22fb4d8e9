package dev.evrevik.inkwright.common.spell;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Backlash for a strained cast.
 *
 * <p>The strain is the share of the cost taken {@code fromGround}, weighted
 * by {@code fidelity} and capped at 1. Below {@link #THRESHOLD} nothing
 * happens; above it extra ink is burned and the implement is worn, and an
 * implement worn through comes apart in the caster's hands.</p>
 *
 * <p>The consequence is applied to the <i>caster</i> only.</p>
 */
public final class Recoil {

    /** Strain below this has no consequence. */
    private static final float THRESHOLD = 0.15f;

    private Recoil() {}

    /**
     * Apply the backlash for one cast. Does nothing when either
     * {@code cost} or {@code fromGround} is not positive.
     */
    public static void apply(ServerLevel level, Player caster, ItemStack implement,
                             float cost, float fromGround, float fidelity) {
        // The division below needs a positive cost.
        if (cost <= 0f || fromGround <= 0f) return;

        // For example, 4 of a cost of 10 taken from the ground at fidelity 0.5 gives 0.2, just
        // over the threshold.
        float strain = Math.min(1.0f, (fromGround / cost) * fidelity);
        if (strain < THRESHOLD) return;

        burnInk(caster, strain);
        wearImplement(level, caster, implement, strain);
    }

    /**
     * Burns extra ink in proportion to the strain, stopping early when the
     * caster has none left.
     */
    private static void burnInk(Player caster, float strain) {
        // This burns 0 to 2 units: none under a strain of 0.25, one from 0.25 to under 0.75, and
        // two from 0.75.
        int burned = Math.round(strain * 2);

        for (int i = 0; i < burned; i++) {
            int slot = CastAttempt.findInk(caster);
            if (slot < 0) return;
            caster.m_150109_().m_8020_(slot).m_41774_(1);
        }
    }

    /**
     * Damages the implement in proportion to the strain; if that breaks it,
     * the figure comes apart.
     */
    private static void wearImplement(ServerLevel level, Player caster, ItemStack implement, float strain) {
        if (implement.m_41619_() || !implement.m_41763_()) return;

        // This deals 1 to 4 points: 1 at the threshold of 0.15 and 4 at full strain.
        int damage = 1 + Math.round(strain * 3);
        // Decided before damaging, since the damage call changes the stack's damage and may break
        // it.
        boolean wouldBreak = implement.m_41773_() + damage >= implement.m_41776_();

        implement.m_41622_(damage, caster, broken -> broken.m_21166_(EquipmentSlot.MAINHAND));

        if (wouldBreak && implement.m_41619_()) comeApart(level, caster, strain);
    }

    /**
     * The implement broke under the strain: hurt the caster, play the
     * failure effect and sound at chest height, and tell them.
     */
    private static void comeApart(ServerLevel level, Player caster, float strain) {
        Vec3 chest = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.6, 0);

        // This ranges from 2.45 at the threshold up to 5 at full strain.
        caster.m_6469_(level.m_269111_().m_269425_(), 2.0f + strain * 3.0f);

        Sfx.vfx(level, "recoil_failure", chest, new Vec3(0, 1, 0), 1.0f);
        level.m_6263_(null, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                SoundEvents.f_12018_, SoundSource.PLAYERS, 0.7f, 0.7f);

        caster.m_5661_(Component.m_237115_("message.inkwright.came_apart"), true);
    }
}
