package dev.evrevik.inkwright.common.spell.route;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.item.CarriedFocusItem;
import dev.evrevik.inkwright.common.item.SpellBookItem;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.philosopher.LastEquation;
import dev.evrevik.inkwright.common.registry.ModBlocks;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.CastByDrawing;
import dev.evrevik.inkwright.common.spell.CostFormula;
import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.Ultimates;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * How a kept spell is written into a fresh spellbook at a Scrivener's Table, and how a spellbook
 * is scraped back into blank books.
 *
 * To copy a spell the wright must draw it steadily enough, have a minimum {@link Mastery} of it,
 * hold a blank book in the offhand, and pay the spell's weft cost and its chalk ink. The blank
 * book is spent and a new spellbook for the spell is given.
 *
 * Ultimates and the Last Equation are refused.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class Copying {
    private Copying() {}

    /** The minimum Mastery of the spell needed to copy it. */
    public static final float MASTERY = 0.25f;
    /** The drawing accuracy needed to copy. */
    public static final float ACCURACY = 0.80f;
    /** Strokes of sigil per chalk ink in the cost. */
    public static final int STROKES_PER_INK = 10;

    /** The price to write one spell into a book, derived from the spell. */
    public record Price(int ink, float weft) { }

    /** Chalk ink from the sigil's stroke count, weft from the spell's base cost. */
    public static Price priceOf(Spell spell) {
        // An empty sigil still costs ink, because the stroke count is floored at 1.
        int strokes = Math.max(1, spell.sigil().size());
        // Rounds up: 1 to 10 strokes cost 1 ink, 11 cost 2, and 25 cost 3.
        int ink = (strokes + STROKES_PER_INK - 1) / STROKES_PER_INK;
        // This is the spell's cost with no modifiers and a multiplier of 1. FigurePick.tier rates
        // spells from the same figure.
        float weft = CostFormula.finalCost(spell.toDiagram(List.of()), 1.0f);
        return new Price(ink, weft);
    }

    /**
     * The translation key of the refusal message when the spell cannot be copied, or {@code null}
     * when it can: Ultimates and the Last Equation are refused.
     */
    @Nullable
    public static String refusal(Spell spell) {
        if (Ultimates.is(spell)) return "message.inkwright.copy.refused_ultimate";
        if (spell == LastEquation.SPELL) return "message.inkwright.copy.refused_last";
        return null;
    }

    /**
     * Write the spell read off {@code figure} on {@code implement} into a fresh spellbook, paying
     * the weft and the ink and spending the blank book held in the offhand.
     * Returns a copy of the given spellbook, or an empty stack after a refusal.
     *
     * @param level the level the spell is read in.
     * @param wright the copyist.
     * @param implement the implement the figure is drawn with.
     * @param figure the drawn sigil.
     */
    public static ItemStack copy(ServerLevel level, ServerPlayer wright, ItemStack implement,
                                 List<Stroke> figure) {
        // A null reading means no spell was read off the figure. Nothing is said and nothing is
        // paid.
        CastByDrawing.Reading reading = CastByDrawing.read(level, wright, implement, figure);
        if (reading == null) return ItemStack.f_41583_;
        Spell spell = reading.spell();
        Component name = Component.m_237115_(spell.translationKey()).m_130940_(ChatFormatting.GOLD);

        // Every check comes before any payment, so a refusal leaves the weft, the ink and the
        // blank book untouched.
        String refused = refusal(spell);
        if (refused != null) return refuse(wright, refused, name);
        if (reading.accuracy() < ACCURACY) {
            // Both values are shown as whole percentages, so an accuracy of 0.764 is reported as
            // 76 against 80.
            return refuse(wright, "message.inkwright.copy.unsteady", name,
                    Math.round(reading.accuracy() * 100), Math.round(ACCURACY * 100));
        }
        if (Mastery.masteryOf(wright, spell) < MASTERY) {
            return refuse(wright, "message.inkwright.copy.unpractised", name);
        }
        // The offhand stack is kept by reference, so the book spent below is the same one checked
        // here.
        ItemStack book = wright.m_21206_();
        if (!book.m_150930_(Items.f_42517_)) {
            return refuse(wright, "message.inkwright.copy.no_book", name);
        }
        Price price = priceOf(spell);
        // When this ability flag is set, the ink check is skipped, and so is spending the book and
        // ink below. Weft is still checked and spent.
        if (!wright.m_150110_().f_35937_ && count(wright, ModItems.CHALK_INK.get()) < price.ink()) {
            return refuse(wright, "message.inkwright.copy.no_ink", name, price.ink());
        }
        Weft ability = wright.getCapability(WeftCapability.WEFT).orElse(null);
        // A player without the weft capability is treated as unable to pay.
        if (ability == null || !ability.canAfford(price.weft())) {
            return refuse(wright, "message.inkwright.copy.no_weft", name, Math.round(price.weft()));
        }

        // The book item is looked up before anything is spent, so a spell with no book leaves the
        // player unchanged.
        ItemStack carriage = FigurePick.bookOf(spell.id());
        if (carriage.m_41619_()) return ItemStack.f_41583_; // no book item for this spell; nothing is paid.

        ability.spend(price.weft());
        // The sync comes after spending, so the client sees the reduced weft.
        InkwrightNetwork.syncTo(wright, ability);
        if (!wright.m_150110_().f_35937_) {
            book.m_41774_(1); // the blank book is spent in the work.
            take(wright, ModItems.CHALK_INK.get(), price.ink());
        }
        // The copy is made first because adding the stack to the inventory can drain it.
        ItemStack given = carriage.m_41777_();
        // When the inventory cannot take the book, it is dropped at the wright instead.
        if (!wright.m_150109_().m_36054_(carriage)) wright.m_36176_(carriage, false);
        level.m_5594_(null, wright.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 1.0f, 1.0f);
        wright.m_5661_(Component.m_237110_("message.inkwright.copy.written", name)
                .m_130940_(ChatFormatting.AQUA), false);
        return given;
    }

    /**
     * Turn the spellbook stack in the main hand into the same number of blank books, as long as
     * the offhand is empty. Returns true only when the books were scraped.
     */
    public static boolean scrape(ServerPlayer wright) {
        // The whole stack is scraped, so 3 spellbooks become 3 blank books.
        ItemStack held = wright.m_21205_();
        if (!(held.m_41720_() instanceof SpellBookItem)) return false;
        // An occupied offhand blocks scraping. That way a blank book held there leads to copying
        // instead.
        if (!wright.m_21206_().m_41619_()) return false;

        wright.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42517_, held.m_41613_()));
        wright.m_9236_().m_5594_(null, wright.m_20183_(), SoundEvents.f_11713_,
                SoundSource.PLAYERS, 1.0f, 0.6f);
        wright.m_5661_(Component.m_237115_("message.inkwright.copy.scraped"), true);
        return true;
    }

    /**
     * Sneak-use at a Scrivener's Table: scrapes a held spellbook, or, with a blank book in the
     * offhand, arms the copy and opens the inscribe screen. Runs at HIGH priority so it is handled
     * before default-priority handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseTable(PlayerInteractEvent.RightClickBlock event) {
        // The client side returns early; arming and payment happen only on the server.
        if (event.getLevel().f_46443_) return;
        // Only the main-hand event is handled, so one click cannot arm or scrape twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer wright)) return;

        if (wright.m_6144_()
                && event.getLevel().m_8055_(event.getPos()).m_60713_(ModBlocks.SCRIVENERS_TABLE.get())) {
            // Scraping takes precedence over copying, so a spellbook in the main hand with an
            // empty offhand never arms a copy.
            if (scrape(wright)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
            // Without a blank book in the offhand the use is left to other handlers.
            if (!wright.m_21206_().m_150930_(Items.f_42517_)) {
                return;
            }
            // This cancels with FAIL so the table's own use does not run after the refusal.
            if (!Initiation.isInitiated(wright)) {
                Initiation.sayRefusal(wright);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                return;
            }
            // Arming again replaces any earlier arm for this player.
            arm(wright, event.getPos());
            wright.m_5661_(Component.m_237115_("message.inkwright.copy.armed")
                    .m_130940_(ChatFormatting.AQUA), true);
            InkwrightNetwork.openInscribe(wright, CarriedFocusItem.ringsFor(wright, 3));
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    // ---- the armed copy at the table (transient) ------------------------------------------

    /** A copy armed at a table, awaiting its figure. Cleared when the server stops. */
    private record Armed(ResourceKey<Level> dimension, BlockPos table, long gameTime) { }

    /** How long an armed copy stays valid, in game ticks. */
    private static final long ARMED_TICKS = 6000L;
    /**
     * Blocks, measured from the centre of the table block.
     */
    private static final double ARMED_REACH = 8.0;

    /**
     * Keyed by player UUID, so each player holds at most one arm. It is held only in memory.
     */
    private static final Map<UUID, Armed> ARMED = new HashMap<>();

    /** Arm the copy at {@code table} for the wright. */
    public static void arm(ServerPlayer wright, BlockPos table) {
        // The position is stored immutably, so a mutable BlockPos passed in cannot shift the arm
        // later.
        ARMED.put(wright.m_20148_(),
                new Armed(wright.m_9236_().m_46472_(), table.m_7949_(), wright.m_9236_().m_46467_()));
    }

    /**
     * Take (and consume) the arm if it is still valid: same dimension, not stale, within reach of
     * the table, and the table still standing.
     */
    public static boolean takeArmed(ServerPlayer wright) {
        // The arm is removed before the checks, so a failed check also discards it. One arm serves
        // one attempt.
        Armed armed = ARMED.remove(wright.m_20148_());
        if (armed == null) return false;
        if (armed.dimension() != wright.m_9236_().m_46472_()) return false;
        // An arm goes stale after 6000 ticks of game time, which is five minutes at 20 ticks per
        // second.
        if (wright.m_9236_().m_46467_() - armed.gameTime() > ARMED_TICKS) return false;
        if (!wright.m_20182_().m_82509_(armed.table().m_252807_(), ARMED_REACH)) return false;
        // The table must still stand at the stored position.
        return wright.m_9236_().m_8055_(armed.table()).m_60713_(ModBlocks.SCRIVENERS_TABLE.get());
    }

    /** Counts the item across the main inventory and the offhand. */
    private static int count(ServerPlayer wright, Item item) {
        int n = 0;
        // The main inventory does not include the offhand, which is counted separately below.
        for (ItemStack stack : wright.m_150109_().f_35974_) {
            if (stack.m_150930_(item)) n += stack.m_41613_();
        }
        if (wright.m_21206_().m_150930_(item)) {
            n += wright.m_21206_().m_41613_();
        }
        return n;
    }

    private static void take(ServerPlayer wright, Item item, int amount) {
        for (ItemStack stack : wright.m_150109_().f_35974_) {
            // The loop stops once the amount is taken. If there is not enough, the shortfall is
            // left untaken.
            if (amount <= 0) return;
            if (stack.m_150930_(item)) {
                int used = Math.min(amount, stack.m_41613_());
                stack.m_41774_(used);
                amount -= used;
            }
        }
    }

    /**
     * This always returns an empty stack, so callers can return its result directly.
     */
    private static ItemStack refuse(ServerPlayer wright, String key, Object... args) {
        wright.m_5661_(Component.m_237110_(key, args).m_130940_(ChatFormatting.GOLD), false);
        return ItemStack.f_41583_;
    }

    /** Armed copies are server-side only; none is carried across a server stop. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ARMED.clear();
    }
}
