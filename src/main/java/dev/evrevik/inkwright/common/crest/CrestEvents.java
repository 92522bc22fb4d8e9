package dev.evrevik.inkwright.common.crest;

import dev.evrevik.inkwright.common.network.InkwrightNetwork;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Where crests meet the player lifecycle: crests are copied across clones, watchers are told who
 * is glowing, and the health cost of crests is enforced by a max-health modifier that exists only
 * while there is something to pay.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class CrestEvents {
    private CrestEvents() {}

    private static final ResourceLocation ID = new ResourceLocation("inkwright", "crests");
    /**
     * Fixed so each recompute can remove the modifier the previous one added. A new value per call
     * would let the modifiers stack.
     */
    private static final UUID HEALTH_MODIFIER =
            UUID.fromString("6b1f7a4e-2c93-4a51-9d38-8e7c1f0b5a22");

    @SubscribeEvent
    public static void attachCapability(AttachCapabilitiesEvent<Entity> event) {
        // Only one provider is attached per entity under this key. An existing capability is left
        // as it is.
        if (event.getObject() instanceof Player
                && !event.getObject().getCapability(CrestCapability.CRESTS).isPresent()) {
            event.addCapability(ID, new CrestCapability.Provider());
        }
    }

    /**
     * Keeps the player's max health reduced by the crests' total health cost, clamping current
     * health to the new maximum. Called on login, respawn, and dimension change — the modifier is
     * rebuilt from scratch, so recomputing is always safe.
     */
    public static void applyHealthCost(Player player) {
        AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        if (health == null) return;

        // Removed first, so the modifier always matches the current total, and a zero cost leaves
        // none.
        health.m_22120_(HEALTH_MODIFIER);
        player.getCapability(CrestCapability.CRESTS).ifPresent(crests -> {
            int cost = crests.totalHealthCost();
            if (cost > 0) {
                // A cost of 6 lowers the default 20 max health to 14.
                health.m_22118_(new AttributeModifier(
                        HEALTH_MODIFIER, "Inkwright crests", -cost, AttributeModifier.Operation.ADDITION));
            }
        });
        // This only ever lowers health. For example, 20 health with a new maximum of 14 becomes
        // 14.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // After a death the original's capabilities are invalidated. They are revived just long
        // enough to copy, then invalidated again.
        if (event.isWasDeath()) event.getOriginal().reviveCaps();
        event.getOriginal().getCapability(CrestCapability.CRESTS).ifPresent(old ->
                event.getEntity().getCapability(CrestCapability.CRESTS).ifPresent(fresh -> fresh.copyFrom(old)));
        if (event.isWasDeath()) event.getOriginal().invalidateCaps();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        applyHealthCost(event.getEntity());
        syncGlow(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        applyHealthCost(event.getEntity());
        syncGlow(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        applyHealthCost(event.getEntity());
        syncGlow(event.getEntity());
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Sends the target's glow only to the player who just started tracking it, so someone
        // coming into range sees a glow already in progress.
        if (event.getTarget() instanceof ServerPlayer target
                && event.getEntity() instanceof ServerPlayer watcher) {
            InkwrightNetwork.syncCrestGlowTo(watcher, target);
        }
    }

    private static void syncGlow(Player player) {
        // Client-side players have nothing to sync.
        if (player instanceof ServerPlayer server) {
            InkwrightNetwork.syncCrestGlow(server);
        }
    }
}
