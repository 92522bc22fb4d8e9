package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.client.truth.TruthPresentation;
import dev.evrevik.inkwright.common.toll.TruthGate;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * The Truth Gate: an inert marker bound to a single player. It has no physics or gravity, can't
 * be pushed or damaged, and on the client is pickable only by the player it belongs to
 * ({@link #m_6087_()}). Interaction by its owner routes to {@link TruthGate}.
 */
public final class TruthGateEntity extends Entity {
    /**
     * Empty until bind() runs or an Owner tag is read. owner() turns empty into null, and isFor()
     * is then false for every player.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(TruthGateEntity.class, EntityDataSerializers.f_135041_);

    public TruthGateEntity(EntityType<? extends TruthGateEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true); // hangs in place, no gravity
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(OWNER, Optional.empty());
    }

    public void bind(UUID owner) { this.f_19804_.m_135381_(OWNER, Optional.of(owner)); }

    @Nullable
    public UUID owner() { return this.f_19804_.m_135370_(OWNER).orElse(null); }

    /** Whether <b>that</b> player owns this gate. */
    public boolean isFor(UUID player) { return player.equals(owner()); }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // An unbound gate answers PASS to everyone, because isFor() never matches a null owner.
        if (!isFor(player.m_20148_())) return InteractionResult.PASS; // nothing here belongs to them
        // The client stops here. TruthGate.ask runs only on the server, and only when the player
        // is a ServerPlayer.
        if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) TruthGate.ask(sp, this);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_6087_() {
        // Server: always pickable; ownership is checked on interaction.
        if (!this.m_9236_().f_46443_) return true;
        // Client: pickable only by the player it belongs to.
        UUID owner = owner();
        // An unbound gate is never pickable on the client.
        if (owner == null) return false;
        // Boolean.TRUE.equals turns a null result from the dist call into false instead of failing
        // on unboxing.
        return Boolean.TRUE.equals(DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> () -> TruthPresentation.isLocalOwner(owner)));
    }

    @Override public boolean m_6094_() { return false; } // fixed in place
    @Override public boolean m_5829_() { return false; } // not solid
    @Override public boolean m_6469_(DamageSource source, float amount) { return false; } // indestructible
    @Override public void m_7334_(Entity other) { /* inert: no collision */ }

    /**
     * Worked: 3 + 3 = 6 across, 0.4 + 0.4 = 0.8 deep, and 9 up from the base.
     */
    @Override
    protected AABB m_142242_() {
        // A wide, tall column (6 x 9 x 0.8) to click on.
        return new AABB(m_20185_() - 3, m_20186_(), m_20189_() - 0.4, m_20185_() + 3, m_20186_() + 9, m_20189_() + 0.4);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A missing Owner tag clears any earlier owner, so the gate is unbound after reading.
        this.f_19804_.m_135381_(OWNER, tag.m_128403_("Owner") ? Optional.of(tag.m_128342_("Owner")) : Optional.empty());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        UUID owner = owner();
        // An unbound gate writes no Owner tag, so it reloads unbound.
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
