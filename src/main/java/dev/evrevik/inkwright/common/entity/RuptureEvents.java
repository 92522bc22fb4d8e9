package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.item.SealedFormItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Rupture made real: a charged sealed form caught in an explosion rips open and releases
 * the thing that was sealed in it.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class RuptureEvents {
    private RuptureEvents() {
    }

    /** The colour of a form released by an explosion. */
    private static final int INK_ARGB = 0xFFE8ECF2;

    @SubscribeEvent
    public static void detonate(ExplosionEvent.Detonate event) {
        // Forms are only released on the server level, so a client-side detonation does nothing.
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        // Only dropped sealed forms that still hold a charge rupture.
        List<ItemEntity> charged = new ArrayList<>();
        for (Entity e : event.getAffectedEntities()) {
            if (e instanceof ItemEntity item
                    && item.m_32055_().m_41720_() instanceof SealedFormItem
                    && !SealedFormItem.isSpent(item.m_32055_())) {
                charged.add(item);
            }
        }
        if (charged.isEmpty()) return;

        // The form is attributed to the player behind the explosion, when there is one.
        UUID opener = event.getExplosion().m_252906_() instanceof Player player
                ? player.m_20148_() : null;

        // Each release checks the cap and the one-per-caster rule, and earlier releases in this
        // loop count toward both. When a player is behind the blast, at most one of its charged
        // items becomes a form. Without a player, forms are released only until 16 stand nearby.
        for (ItemEntity item : charged) {
            // The item is consumed only when a form was actually released from it.
            if (RupturedFormEntity.release(level, item.m_20182_(), INK_ARGB, opener)) {
                // An item whose release failed is left in the world untouched.
                item.m_146870_();
            }
        }
    }
}
