/*
 * Keeps a stationary, unharmable mob that turns each AI step to look at its bound owner, or, while
 * unbound, at the nearest player within 32 blocks. Its owner UUID and a smiling flag ride as
 * synched data and are saved under TruthOwner and TruthSmiling. A server-side interaction checks
 * through TruthSpace that the player stands in Truth and may use it. It then either ends a
 * meditation visit or asks InkwrightNetwork to open Truth. On the client only the local owner can
 * target it, through TruthPresentation.
 */
package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.client.truth.TruthPresentation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.toll.TruthSpace;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/** The caretaker: a stationary, unharmable mob that faces its owner (or the nearest player)
 * and opens Truth when interacted with. */
public class TruthEntity extends Mob {
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(TruthEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> SMILING = SynchedEntityData.m_135353_(TruthEntity.class, EntityDataSerializers.f_135035_);

    public TruthEntity(EntityType<? extends TruthEntity> type, Level level) { super(type, level); m_20242_(true); f_19794_ = true; m_21530_(); }
    public static AttributeSupplier.Builder attributes() { return Mob.m_21552_().m_22268_(Attributes.f_22276_, 1.0).m_22268_(Attributes.f_22279_, 0.0).m_22268_(Attributes.f_22278_, 1.0); }
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(OWNER, Optional.empty()); f_19804_.m_135372_(SMILING, false); }
    /**
     * Binding narrows both who may interact and whom the mob faces to this one player.
     */
    public void bind(UUID owner) { f_19804_.m_135381_(OWNER, Optional.of(owner)); }
    @Nullable public UUID owner() { return f_19804_.m_135370_(OWNER).orElse(null); }
    /**
     * An unbound mob matches no one here, since equals(null) is false; the argument itself must
     * not be null.
     */
    public boolean isFor(UUID player) { return player.equals(owner()); }
    /**
     * Synched so clients see the flag; nothing in this class changes it.
     */
    public boolean isSmiling() { return f_19804_.m_135370_(SMILING); }
    public void setSmiling(boolean smiling) { f_19804_.m_135381_(SMILING, smiling); }
    @Override public boolean m_6469_(DamageSource source, float amount) { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override protected void m_7324_(Entity entity) {}
    @Override public void m_7334_(Entity entity) {}
    @Override public boolean m_5829_() { return false; }
    @Override public void m_7023_(Vec3 movement) {}
    @Override public boolean m_6785_(double distance) { return false; }
    @Override public void m_8107_() {
        super.m_8107_();
        // A bound mob looks up its owner by UUID in the same level and ignores other players. When
        // no player is found, the rotation is left as it was.
        Player near = owner() == null ? m_9236_().m_45930_(this, 32.0) : m_9236_().m_46003_(owner());
        // The yaw set by the look call is copied into two further rotations so they agree with it.
        if (near != null) { m_7618_(EntityAnchorArgument.Anchor.EYES, near.m_146892_()); m_5618_(m_146908_()); m_5616_(m_146908_()); }
    }
    @Override public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // The client reports success at once; all effects happen on the server.
        if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        // Acts only on the server, inside Truth, for the owner (or anyone when unbound).
        if (player instanceof ServerPlayer wright && TruthSpace.isTruth(wright.m_9236_())
                && (owner() == null || isFor(wright.m_20148_()))) {
            // During a meditation visit this leaves it; otherwise it opens Truth.
            if (TruthSpace.isMeditationVisit(wright)) {
                // The player's m_6144_ flag is passed through to leaveMeditation.
                TruthSpace.leaveMeditation(wright, wright.m_6144_());
            } else {
                InkwrightNetwork.openTruth(wright);
            }
        }
        // Returned on the server whether or not an action ran, including for other players or
        // outside Truth.
        return InteractionResult.CONSUME;
    }
    /**
     * The server always treats the mob as pickable. On the client the check runs only in the
     * client dist, and Boolean.TRUE.equals turns a null or false answer into false, so players
     * other than the owner cannot target it.
     */
    @Override public boolean m_6087_() { if (!m_9236_().f_46443_) return true; return Boolean.TRUE.equals(DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> () -> TruthPresentation.isLocalOwner(owner()))); }
    @Override public MobType m_6336_() { return MobType.f_21640_; }
    @Override public boolean m_20068_() { return true; }
    /**
     * The owner key is written only when bound. On read, a missing key restores the unbound empty
     * state and a missing smiling flag reads false.
     */
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); UUID owner = owner(); if (owner != null) tag.m_128362_("TruthOwner", owner); tag.m_128379_("TruthSmiling", isSmiling()); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); f_19804_.m_135381_(OWNER, tag.m_128403_("TruthOwner") ? Optional.of(tag.m_128342_("TruthOwner")) : Optional.empty()); f_19804_.m_135381_(SMILING, tag.m_128471_("TruthSmiling")); }
}
