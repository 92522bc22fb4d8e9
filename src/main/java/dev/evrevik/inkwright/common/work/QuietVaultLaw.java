package dev.evrevik.inkwright.common.work;

import dev.evrevik.inkwright.common.crest.CarveCost;
import dev.evrevik.inkwright.common.crest.Crest;
import dev.evrevik.inkwright.common.crest.CrestCapability;
import dev.evrevik.inkwright.common.crest.CrestEvents;
import dev.evrevik.inkwright.common.crest.Crests;
import dev.evrevik.inkwright.common.item.CrestNeedleItem;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.ModBlocks;
import dev.evrevik.inkwright.common.spell.Diagram;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The quiet vault's working edge: an Anchor Stone under a standing {@link Law#QUIET_VAULT} keeps a short list of
 * <em>laid crests</em>.
 *
 * <ul>
 *   <li>a crest needle named for an heir, sneak-clicked on the vault anchor, lays the giver's active crest there;</li>
 *   <li>a plain click with a crest needle lets the named heir take the crest waiting for them, if they can bear
 *       its health cost; anyone else is told how many crests wait.</li>
 * </ul>
 * When the law no longer stands at a vault, its laid crests are lost, and players near enough are told once.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class QuietVaultLaw {

    /** Five seconds between sweeps for vaults whose law no longer stands. */
    private static final int SWEEP_INTERVAL_TICKS = 100;
    /** Radius within which players are told a vault's crests were lost. */
    private static final double LOSS_AUDIENCE = 160.0;
    /** How long the heir's crests glow after a collect. */
    private static final int GRAFT_GLOW_TICKS = 100;

    private QuietVaultLaw() {
    }

    @SubscribeEvent
    public static void onAnchorTouched(PlayerInteractEvent.RightClickBlock event) {
        // Main hand only, so one click is not answered twice, and only on the server.
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer wright)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ItemStack needle = event.getItemStack();
        if (!(needle.m_41720_() instanceof CrestNeedleItem)) {
            return;
        }
        BlockPos anchor = event.getPos();
        // Only an Anchor Stone is handled; any other block is left to its usual use.
        if (!level.m_8055_(anchor).m_60713_(ModBlocks.ANCHOR_STONE.get())) {
            return;
        }
        StandingWork work = StandingWorks.of(level).at(anchor);
        if (work == null || work.law() != Law.QUIET_VAULT) {
            // not a vault: only a sneak-click is answered
            if (!wright.m_6144_()) {
                // The plain click is not consumed, so other handlers still get it.
                return;
            }
            consume(event);
            say(wright, Component.m_237115_("message.inkwright.vault.none"), ChatFormatting.GRAY);
            return;
        }
        // On a vault every needle click is consumed, whether or not it succeeds.
        consume(event);
        if (wright.m_6144_()) {
            lay(level, wright, anchor, needle);
        } else {
            collect(level, wright, anchor, needle);
        }
    }

    private static void lay(ServerLevel level, ServerPlayer giver, BlockPos anchor,
                            ItemStack needle) {
        if (!needle.m_41788_()) {
            say(giver, Component.m_237115_("message.inkwright.vault.unaddressed"), ChatFormatting.GRAY);
            return;
        }
        // The needle's name is the heir. It is trimmed, so a name of only spaces counts as no
        // address.
        String heir = needle.m_41786_().getString().trim();
        if (heir.isEmpty()) {
            say(giver, Component.m_237115_("message.inkwright.vault.unaddressed"), ChatFormatting.GRAY);
            return;
        }
        // Compared ignoring case, as addressedTo does, so a giver cannot address a crest to their
        // own name in other case.
        if (heir.equalsIgnoreCase(giver.m_36316_().getName())) {
            say(giver, Component.m_237115_("message.inkwright.vault.self"), ChatFormatting.GRAY);
            return;
        }
        Crests crests = giver.getCapability(CrestCapability.CRESTS).orElse(null);
        if (crests == null || crests.isEmpty()) {
            say(giver, Component.m_237115_("message.inkwright.crest.none"), ChatFormatting.GRAY);
            return;
        }
        Crest active = crests.active();
        // A non-empty set with no active crest ends silently.
        if (active == null) {
            return;
        }
        if (active.gall()) {
            say(giver, Component.m_237115_("message.inkwright.bequeath.gall"), ChatFormatting.DARK_PURPLE);
            return;
        }
        LaidCrests store = LaidCrests.of(level);
        // Room is checked before bequeath, so a full vault leaves the crest with the giver.
        if (!store.hasRoom(anchor)) {
            say(giver, Component.m_237110_("message.inkwright.vault.full",
                    LaidCrests.PER_VAULT), ChatFormatting.GRAY);
            return;
        }
        Crest moved = crests.bequeath(crests.activeIndex());
        if (moved == null) {
            return;
        }
        store.lay(anchor, moved, heir, giver.m_36316_().getName());
        // Runs after the crest has left the giver's set.
        CrestEvents.applyHealthCost(giver);
        InkwrightNetwork.syncCrestGlow(giver);
        level.m_5594_(null, anchor, SoundEvents.f_144243_, SoundSource.BLOCKS, 0.8f, 0.7f);
        giver.m_5661_(Component.m_237110_("message.inkwright.vault.laid",
                describe(moved), heir).m_130940_(ChatFormatting.GOLD), false);
    }

    /**
     * A plain click: the crest waiting here for this player is taken, if they can bear its health cost, and the
     * needle is worn by one; otherwise they are told how many crests wait here.
     */
    private static void collect(ServerLevel level, ServerPlayer heir, BlockPos anchor,
                                ItemStack needle) {
        LaidCrests store = LaidCrests.of(level);
        // held counts every crest at this vault, whoever it is for. The waiting message reports
        // that total.
        int held = store.countIn(anchor);
        if (held == 0) {
            say(heir, Component.m_237115_("message.inkwright.vault.empty"), ChatFormatting.GRAY);
            return;
        }
        String name = heir.m_36316_().getName();
        LaidCrests.Bequest waiting = null;
        // The first match in lay order is the oldest, the same one take removes, so the crest
        // checked and shown here is the one taken.
        for (LaidCrests.Bequest one : store.in(anchor)) {
            if (one.addressedTo(name)) {
                waiting = one;
                break;
            }
        }
        if (waiting == null) {
            say(heir, Component.m_237110_("message.inkwright.vault.waiting", held), ChatFormatting.GRAY);
            return;
        }
        Crests taking = heir.getCapability(CrestCapability.CRESTS).orElse(null);
        if (taking == null) {
            return;
        }
        Crest crest = waiting.crest();
        // refused before taking it out of the store, so the bequest keeps waiting
        if (!CarveCost.canAfford(heir.m_21233_(), crest.healthCost())) {
            say(heir, Component.m_237115_("message.inkwright.carve.no_room"), ChatFormatting.DARK_RED);
            return;
        }
        // Null means nothing matching was left to take. Nothing has been added to the heir at this
        // point.
        if (store.take(anchor, name) == null) {
            return;
        }
        taking.add(crest);
        CrestEvents.applyHealthCost(heir);
        // The needle loses one durability. The break callback names the main hand, the hand the
        // click was checked on.
        needle.m_41622_(1, heir, worn -> worn.m_21190_(InteractionHand.MAIN_HAND));
        // The glow lasts until 100 ticks (5 s) after now.
        taking.light(level.m_46467_() + GRAFT_GLOW_TICKS);
        InkwrightNetwork.syncCrestGlow(heir);
        level.m_5594_(null, anchor, SoundEvents.f_276532_, SoundSource.BLOCKS, 0.8f, 0.6f);
        // The cost is shown halved: a health cost of 6 reads as 3.0.
        heir.m_5661_(Component.m_237110_("message.inkwright.vault.taken",
                describe(crest), waiting.giver(), crest.healthCost() / 2.0f)
                .m_130940_(ChatFormatting.GOLD), false);
    }

    /** Drop the laid crests of any vault whose law no longer stands. */
    @SubscribeEvent
    public static void sweep(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Runs on the server's tick count, once every 100 ticks, over all levels.
        if (server == null || server.m_129921_() % SWEEP_INTERVAL_TICKS != 0) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            LaidCrests store = LaidCrests.of(level);
            if (store.isEmpty()) {
                continue;
            }
            StandingWorks works = StandingWorks.of(level);
            // vaults returns a new list, so forget can change the store during this loop.
            for (BlockPos anchor : store.vaults()) {
                // A vault's crests are lost if no Work stands at its anchor, or one with another
                // law does.
                StandingWork work = works.at(anchor);
                if (work != null && work.law() == Law.QUIET_VAULT) {
                    continue; // the vault still stands
                }
                // A forgotten anchor no longer appears in vaults, so the loss is announced only
                // once.
                int lost = store.forget(anchor);
                if (lost > 0) {
                    announce(level, anchor, lost);
                }
            }
        }
    }

    /** Tell players near the anchor that its laid crests were lost. */
    private static void announce(ServerLevel level, BlockPos anchor, int lost) {
        Component line = Component.m_237110_("message.inkwright.vault.lost", lost);
        for (ServerPlayer player : level.m_6907_()) {
            // Distance is measured from the block centre and compared squared: 160 blocks is
            // 25600.
            if (player.m_20275_(anchor.m_123341_() + 0.5, anchor.m_123342_() + 0.5, anchor.m_123343_() + 0.5)
                    <= LOSS_AUDIENCE * LOSS_AUDIENCE) {
                player.m_5661_(line, false);
            }
        }
    }

    private static Component describe(Crest crest) {
        Diagram diagram = crest.diagram();
        // A diagram that is not valid is shown as unreadable rather than by bearing and verb.
        if (!diagram.isValid()) {
            return Component.m_237115_("tooltip.inkwright.unreadable");
        }
        return Component.m_237115_(diagram.bearing().translationKey())
                .m_130946_(" ")
                .m_7220_(Component.m_237115_(diagram.verb().translationKey()));
    }

    /** Cancel the click so nothing else handles it. */
    private static void consume(PlayerInteractEvent.RightClickBlock event) {
        // Both the cancel and the CONSUME result are set, so the click stops here.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);
    }

    private static void say(ServerPlayer player, Component text, ChatFormatting style) {
        player.m_5661_(text.m_6881_().m_130940_(style), true);
    }
}
