/*
 * Implements a custom arrow for the forged bow that flies without gravity, cannot be picked up,
 * and plays launch, trail and impact effects on the server. Each tick records the position before
 * the base arrow moves, so the launch beam covers that tick's travel, then starts a trail on tick
 * 2. The arrow removes itself on landing, on a block hit or after 100 ticks. When a player shoots
 * it, living targets must also pass ForgedWeaponItem.valid.
 */
package dev.evrevik.inkwright.common.forge;

import dev.evrevik.inkwright.common.spell.Effek;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class ForgedArrowEntity extends Arrow {
    public ForgedArrowEntity(EntityType<? extends ForgedArrowEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
        this.f_36705_ = AbstractArrow.Pickup.DISALLOWED; // the arrow cannot be picked up
    }

    public ForgedArrowEntity(Level level, LivingEntity owner) {
        this(HephaestusContent.ARROW.get(), level);
        m_5602_(owner);
        // Spawns just below the owner's eye height.
        m_6034_(owner.m_20185_(), owner.m_20188_() - 0.1, owner.m_20189_());
    }

    @Override public void m_8119_() {
        m_36762_(false);
        Vec3 before = m_20182_();
        super.m_8119_();
        if (m_9236_() instanceof ServerLevel level) {
            // Launch streak over the first ticks, then a trail that follows the arrow.
            if (f_19797_ <= 2) WeaponVfx.beam(level, "forge_bow_launch", before, m_20182_());
            if (f_19797_ == 2) Effek.followY(level, this, "forge_bow_flight", m_20184_(), 1.0F);
            // Stuck in the ground, or older than 100 ticks (five seconds), the arrow is removed.
            if (f_36703_ || f_19797_ > 100) m_146870_();
        }
    }

    /**
     * Reporting no water keeps the base movement from treating the arrow as submerged.
     */
    @Override public boolean m_20069_() { return false; }
    /**
     * Non-player shooters and non-living targets use only the base check; a player shooting a
     * living target also needs ForgedWeaponItem.valid.
     */
    @Override protected boolean m_5603_(Entity target) {
        return super.m_5603_(target) && (!(m_19749_() instanceof Player shooter)
            || !(target instanceof LivingEntity living) || ForgedWeaponItem.valid(shooter, living));
    }

    @Override protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        // The impact effect faces back along the arrow's velocity.
        if (m_9236_() instanceof ServerLevel level) WeaponVfx.impact(level, ForgedWeaponKind.BOW, result.m_82450_(), m_20184_().m_82490_(-1));
    }

    @Override protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        if (m_9236_() instanceof ServerLevel level) {
            // Block impacts face along the hit face's normal, and the arrow is removed at once
            // instead of sticking.
            WeaponVfx.impact(level, ForgedWeaponKind.BOW, result.m_82450_(), net.minecraft.world.phys.Vec3.m_82528_(result.m_82434_().m_122436_()));
            m_146870_();
        }
    }

    /**
     * Uses Forge's spawn packet so the client can create this custom entity type.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
