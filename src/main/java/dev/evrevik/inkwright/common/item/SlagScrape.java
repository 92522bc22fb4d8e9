package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.registry.MaterialItems;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Scraping a site that recently discharged. Right-clicking with a pickaxe in the same chunk within
 * {@value #WINDOW} ticks of the discharge yields
 * {@link dev.evrevik.inkwright.common.registry.MaterialItems#SLAG_GRIT slag grit}; where the chunk's
 * ground is missing or fallow, only flint comes off.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class SlagScrape {
    /** Ticks after a discharge during which the site can be scraped. */
    private static final int WINDOW = 6000;
    /** Grit per scraping. */
    private static final int YIELD = 2;

    /** Each site's most recent discharge, by the server clock. */
    private static final Map<Site, Long> DISCHARGES = new HashMap<>();

    private SlagScrape() {}

    /**
     * A site is one chunk within one dimension, so the same chunk coordinates in two dimensions
     * never share a discharge.
     */
    private record Site(ResourceLocation dimension, long chunk) {
        static Site of(ServerLevel level, BlockPos pos) {
            return new Site(level.m_46472_().m_135782_(), new ChunkPos(pos).m_45588_());
        }
    }

    /** Records a discharge at the given position. */
    public static void discharged(ServerLevel level, BlockPos pos) {
        long now = level.m_46467_();
        // A later discharge at the same site overwrites the earlier time and so restarts the
        // window.
        DISCHARGES.put(Site.of(level, pos), now);
        DISCHARGES.values().removeIf(when -> now - when > WINDOW);   // shed what no longer matters
    }

    @SubscribeEvent
    public static void onScrape(PlayerInteractEvent.RightClickBlock event) {
        // Only the main hand counts, so a click that fires once per hand scrapes at most once.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        ItemStack tool = event.getItemStack();
        if (!tool.m_204117_(ItemTags.f_271138_)) return;

        BlockPos pos = event.getPos();
        Site site = Site.of(level, pos);
        Long when = DISCHARGES.get(site);
        long now = level.m_46467_();
        // The window is inclusive. A discharge at tick 1000 can be scraped through tick 7000 but
        // not at 7001.
        if (when == null || now - when > WINDOW) {
            DISCHARGES.remove(site);   // shed the stale entry - it will never match
            return;
        }
        // Each discharge yields one scraping, so a second click needs a fresh discharge.
        DISCHARGES.remove(site);
        event.setCanceled(true);       // the click is taken by the scraping

        // The tool is worn by one before the ground is checked, so missing or fallow ground still
        // costs durability.
        tool.m_41622_(1, player, p -> p.m_21190_(InteractionHand.MAIN_HAND));

        ChunkWeft ground = ChunkWeftCapability.at(level, pos);
        if (ground == null || ground.isFallow(now)) {
            // no living ground here: only flint comes off
            give(player, new ItemStack(Items.f_41830_));
            player.m_5661_(
                    Component.m_237115_("message.inkwright.slag.cold").m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        give(player, new ItemStack(MaterialItems.SLAG_GRIT.get(), YIELD));
        level.m_5594_(null, pos, SoundEvents.f_11993_, SoundSource.PLAYERS, 0.9F, 0.7F);
        player.m_5661_(
                Component.m_237115_("message.inkwright.slag.scraped").m_130940_(ChatFormatting.GOLD), true);
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // If the inventory does not accept the stack, it is dropped at the player instead.
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        Objects.requireNonNull(event);
        // The map is static, so without clearing it, sites from a stopped server would carry into
        // the next server started in the same process.
        DISCHARGES.clear();
    }
}
