/*
 * Wires the Strain capability into Forge. It attaches a Strain to players, settles it each server
 * tick, adds to it on overdraw, and turns a claimed undoing into lasting max-health loss through
 * one fixed attribute modifier. Both playerTick and onOverdraw call claimUndoing after changing
 * the value. The penalty itself lives only in the attribute, and applyTaken rebuilds it from
 * Strain.taken after each undoing and on login, respawn and dimension change. onClone carries the
 * Strain across player copies, and InkwrightNetwork.syncStrain pushes changes to the client.
 */
package dev.evrevik.inkwright.common.strain;

import dev.evrevik.inkwright.common.block.GroundingStakeBlock;
import dev.evrevik.inkwright.common.entity.RupturedFormEntity;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.tally.TallyBoards;
import dev.evrevik.inkwright.common.work.UnwrittenFrameLaw;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "inkwright")
public final class StrainEvents {
    private static final ResourceLocation ID = new ResourceLocation("inkwright", "strain");

    /** The penalty owns a fixed identity, so a re-applied one replaces the old instead of stacking. */
    private static final UUID HEALTH_MODIFIER = UUID.fromString("3f4c8a91-77d2-4e15-bb60-2a9e5c31d7f4");

    /** Ticks between periodic strain syncs while the value settles. */
    private static final int SYNC_INTERVAL_TICKS = 20;

    /** The rung at which a ruptured form is released near the player. */
    private static final int RUPTURE_RUNG = 4;

    /** Distance from the player at which the ruptured form appears. */
    private static final double RELEASE_OFFSET = 2.5;

    private StrainEvents() {}

    public static void register(RegisterCapabilitiesEvent event) {
        event.register(Strain.class);
    }

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        // The presence check keeps a second provider from being attached under the same ID.
        if (event.getObject() instanceof Player && !event.getObject().getCapability(Strain.STRAIN).isPresent()) {
            event.addCapability(ID, new Provider());
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on a ServerPlayer proceeds, so strain settles once per tick and only
        // on the server.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        player.getCapability(Strain.STRAIN).ifPresent(strain -> {
            // A zero value skips settling, undoing and the periodic sync alike.
            if (strain.value() <= 0.0f) {
                return;
            }
            // settle returns false while the hold counts down, so during that time syncs happen
            // only on every 20th tick.
            boolean dropped = strain.settle();
            if (strain.claimUndoing()) {
                undo(player, strain);
            }
            if (dropped || player.f_19797_ % SYNC_INTERVAL_TICKS == 0) {
                InkwrightNetwork.syncStrain(player, strain);
            }
        });
    }

    /**
     * Records an overdraw: scores it, lets grounding temper it, then adds it as strain.
     *
     * @param share the overdrawn share, [0, 1]
     */
    public static void onOverdraw(ServerPlayer player, float share) {
        // Scoring uses the raw share; only the amount left after GroundingStakeBlock.temper
        // becomes strain.
        TallyBoards.score(player, share);
        float carried = GroundingStakeBlock.temper(player, share);
        player.getCapability(Strain.STRAIN).ifPresent(strain -> {
            // wouldDraw changes nothing. spare is consulted only when the draw would reach rung 4
            // or 5, and if it returns true no strain is added and no sync is sent. Example: value
            // 0.7 (rung 3) with carried 0.5 previews 0.7 + 0.1 = 0.8, which is rung 4.
            if (strain.wouldDraw(carried) >= RUPTURE_RUNG
                    && UnwrittenFrameLaw.spare(player)) {
                return;
            }
            // draw returns -1 when no rung is entered, so the climbed > 0 test filters that case
            // out.
            int climbed = strain.draw(carried);
            if (climbed > 0) {
                announce(player, climbed);
            }
            // Entering rung 4 or 5 releases a ruptured form.
            if (climbed >= RUPTURE_RUNG) {
                takeShape(player);
            }
            // Claiming right after draw lets a draw that reaches 1.0 trigger its undoing within
            // the same call.
            if (strain.claimUndoing()) {
                undo(player, strain);
            }
            InkwrightNetwork.syncStrain(player, strain);
        });
    }

    private static void announce(ServerPlayer player, int rung) {
        // Rungs below 3 are gray and pass true as the boolean, rung 3 is red, and rungs 4 and up
        // are dark red with a different sound at pitch 0.5; the key is built from the rung, e.g.
        // message.inkwright.strain.rung4.
        player.m_5661_(Component.m_237115_("message.inkwright.strain.rung" + rung)
                        .m_130940_(rung >= RUPTURE_RUNG ? ChatFormatting.DARK_RED
                                : rung >= 3 ? ChatFormatting.RED : ChatFormatting.GRAY),
                rung < 3);
        player.m_9236_().m_5594_(null, player.m_20183_(),
                rung >= RUPTURE_RUNG ? SoundEvents.f_144108_ : SoundEvents.f_11983_,
                SoundSource.PLAYERS, 0.8f, rung >= RUPTURE_RUNG ? 0.5f : 1.4f);
    }

    private static void takeShape(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Picks a random angle so the form appears on a circle of radius 2.5 around the player, at
        // the player's height.
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        Vec3 at = player.m_20182_().m_82520_(Math.cos(angle) * RELEASE_OFFSET, 0.0, Math.sin(angle) * RELEASE_OFFSET);
        RupturedFormEntity.release(level, at, 0xFFE8ECF2, player.m_20148_());
    }

    private static void undo(ServerPlayer player, Strain strain) {
        AttributeInstance attribute = player.m_21051_(Attributes.f_22276_);
        if (attribute == null) {
            return;
        }
        float current = player.m_21233_();
        // The claim is already used up even when health is spared. With m_21233_ at 8, 8 - 2 = 6
        // is allowed, but at 7 the result is 5, so only the announcement plays.
        if (current - Strain.UNDOING_HEALTH_COST < Strain.MINIMUM_MAX_HEALTH) {
            announce(player, 5);
            return;
        }
        // The total taken is raised first so that applyTaken rebuilds the modifier from the new
        // sum.
        strain.take(Strain.UNDOING_HEALTH_COST);
        applyTaken(player);
        announce(player, 5);
    }

    /** Reapplies the max-health penalty for the health taken by undoings. */
    public static void applyTaken(Player player) {
        AttributeInstance attribute = player.m_21051_(Attributes.f_22276_);
        if (attribute == null) {
            return;
        }
        // Removing by the fixed UUID before adding keeps a single modifier equal to minus the
        // total: taken 4 gives one -4 ADDITION modifier, not two of -2.
        attribute.m_22120_(HEALTH_MODIFIER);
        player.getCapability(Strain.STRAIN).ifPresent(strain -> {
            if (strain.taken() > 0) {
                attribute.m_22118_(new AttributeModifier(HEALTH_MODIFIER,
                        "Inkwright undoing", -strain.taken(), AttributeModifier.Operation.ADDITION));
            }
        });
        // Current health is lowered to the new maximum when the maximum drops below it.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // On death Forge has invalidated the original's capabilities, so they are revived just
        // long enough to copy the Strain and then invalidated again.
        if (event.isWasDeath()) {
            event.getOriginal().reviveCaps();
        }
        event.getOriginal().getCapability(Strain.STRAIN).ifPresent(from ->
                event.getEntity().getCapability(Strain.STRAIN).ifPresent(to -> to.copyFrom(from)));
        if (event.isWasDeath()) {
            event.getOriginal().invalidateCaps();
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        entered(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        entered(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        entered(event.getEntity());
    }

    /**
     * Entering a level reapplies the penalty and sends the full Strain to the client.
     */
    private static void entered(Player player) {
        applyTaken(player);
        if (player instanceof ServerPlayer server) {
            server.getCapability(Strain.STRAIN).ifPresent(strain ->
                    InkwrightNetwork.syncStrain(server, strain));
        }
    }

    /**
     * Owns one Strain per attached entity and hands out a single lazy handle for Strain.STRAIN,
     * and empty for any other capability; NBT goes through Strain.save and Strain.load.
     */
    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final Strain strain = new Strain();
        private final LazyOptional<Strain> handle = LazyOptional.of(() -> strain);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
            return capability == Strain.STRAIN ? handle.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            return strain.save();
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            strain.load(tag);
        }
    }
}
