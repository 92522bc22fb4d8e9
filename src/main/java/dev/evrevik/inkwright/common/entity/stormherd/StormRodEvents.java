/*
 * Listens on the Forge event bus for a player placing the rod block on a server level, and for the
 * charged effect expiring or being removed. For a placed rod, each awake, non-display stormherd
 * near it whose arena maps the rod to a footing gets the rod marked second, unless its rod record
 * already reports that footing as placed for this player. When the charged effect ends by either
 * route, the storm_charged visual tied to the body is killed where the body stands.
 */
package dev.evrevik.inkwright.common.entity.stormherd;

import dev.evrevik.inkwright.common.entity.StormherdEntity;
import dev.evrevik.inkwright.common.registry.StormherdRegistration;
import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Event hooks for lightning rods placed near an awake stormherd, and for the end of the charged effect.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class StormRodEvents {

    private StormRodEvents() {
    }

    /** How far from a placed rod dragons are looked for. */
    public static final double REACH = 128;

    @SubscribeEvent
    public static void stormRodPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (!event.getPlacedBlock().m_60713_(Blocks.f_152587_)) return;
        BlockPos pos = event.getPos();
        Vec3 at = Vec3.m_82512_(pos);
        // The search area is a box extending REACH along each axis from the rod, so its corners
        // lie farther than REACH away.
        for (StormherdEntity dragon : level.m_45976_(StormherdEntity.class,
                new AABB(at, at).m_82400_(REACH))) {
            StormherdBrain brain = dragon.brain();
            StormArena arena = dragon.arena();
            // Dragons with no brain or arena, display dragons and sleeping dragons are left
            // untouched.
            if (brain == null || arena == null || dragon.display() || !brain.awake()) continue;
            BlockPos footing = StormRules.footingOf(arena, pos);
            // A rod that maps to no footing of this arena is ignored.
            if (footing == null || brain.rods().placed(footing, player.m_20148_())) continue;
            brain.rods().markSecond(pos);
        }
    }

    @SubscribeEvent
    public static void stormChargedEnded(MobEffectEvent.Expired event) {
        killRide(event.getEntity(), event.getEffectInstance());
    }

    /** Removal, for example by command, ends the visual too. */
    @SubscribeEvent
    public static void stormChargedRemoved(MobEffectEvent.Remove event) {
        killRide(event.getEntity(), event.getEffectInstance());
    }

    private static void killRide(LivingEntity body, MobEffectInstance effect) {
        // Both hooks end here, so other effects and a missing instance stop before any work is
        // done.
        if (effect == null || effect.m_19544_() != StormherdRegistration.CHARGED.get()) return;
        // Bodies on a client-side level are skipped.
        if (!(body.m_9236_() instanceof ServerLevel level)) return;
        // stop the charged visual where the body stands
        Sfx.vfxKill(level, body.m_20182_(), "storm_charged", ChargedEffect.handle(body));
    }
}
