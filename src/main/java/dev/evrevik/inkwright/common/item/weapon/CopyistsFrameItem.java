/*
 * Copies the latest figure whose mastery rank a player raised onto a held frame, then casts it
 * once on right-click. Each server inventory tick calls poll, which keeps a per-player Watch in a
 * static map. poll compares the player's mastery depth and rank counts with the stored baseline
 * and records the rising figure and its tick. The tick handler writes that figure and tick into
 * the stack's compound when they are newer than what the stack already holds. Casting spends the
 * surcharged cost, clears the figure, sets a ready tick and starts the player cooldown. Hooks
 * drops the watches on logout and server stop.
 */
package dev.evrevik.inkwright.common.item.weapon;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.spell.Casting;
import dev.evrevik.inkwright.common.spell.CostFormula;
import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SubArts;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Records the last figure whose mastery rank the holder raised and casts it
 * once on right-click, for the figure's Weft cost plus a surcharge. Without a
 * recorded figure it is a plain weapon (2 damage, -2.8 attack speed).
 */
public class CopyistsFrameItem extends Item {

    /** Multiplier applied to a figure's cost when it is cast from the frame. */
    public static final float COPY_SURCHARGE = 1.15f;
    /**
     * The same value is added to the tick stored in READY_AT and passed to the player cooldown, so
     * the stack gate and the player gate last the same span.
     */
    public static final int COOLDOWN = 30;
    /**
     * The TAG compound holds the copied figure id, the watch tick it came from (TAKEN_AT) and the
     * tick from which casting is allowed again (READY_AT).
     */
    private static final String TAG = "inkwright:copyist";
    private static final String FIGURE = "figure";
    private static final String TAKEN_AT = "takenAt";
    private static final String READY_AT = "readyAt";
    private static final double BASE_DAMAGE = 2.0;
    private static final double SWING = -2.8;

    public CopyistsFrameItem(Properties properties) {
        super(properties);
    }

    // ── depth poll ────────────────────────────────────────────────────────────

    private static final class Watch {
        private float depth = Float.NaN;            // NaN until the first poll sets a baseline
        /**
         * Rank per figure id at the last poll whose depth differed; used to find which rank rose.
         */
        private Map<ResourceLocation, Integer> counts = Map.of();
        @Nullable private ResourceLocation last;
        /**
         * Tick of the last recorded rise; stays MIN_VALUE while last is null.
         */
        private long at = Long.MIN_VALUE;
        private long polled = Long.MIN_VALUE;       // polls at most once per game tick
    }

    /** Per-player watch; cleared on logout and server stop. */
    private static final Map<UUID, Watch> WATCHES = new HashMap<>();

    /**
     * Shared by every frame the player carries. Rank counts are only rescanned when the mastery
     * depth differs from the stored one. A player with no mastery capability gets a watch that
     * never changes.
     */
    private static Watch poll(Player player, Level level) {
        Watch watch = WATCHES.computeIfAbsent(player.m_20148_(), id -> new Watch());
        long now = level.m_46467_();
        // Several frames in one inventory each tick here, so later calls in the same tick return
        // the stored result without rescanning.
        if (watch.polled == now) return watch;
        watch.polled = now;
        Mastery mastery = player.getCapability(Mastery.MASTERY).orElse(null);
        if (mastery == null) return watch;
        float depth = mastery.depth();
        if (Float.isNaN(watch.depth)) {
            // First poll only records the baseline.
            watch.depth = depth;
            watch.counts = mastery.ranked();
            return watch;
        }
        if (depth == watch.depth) return watch;
        Map<ResourceLocation, Integer> counts = mastery.ranked();
        // The first figure whose rank rose becomes the latest one.
        for (Map.Entry<ResourceLocation, Integer> row : counts.entrySet()) {
            // A figure absent from the old counts counts as 0, so a newly ranked figure is a rise:
            // old {a:2}, new {a:2, b:1} picks b. Which rise wins when several rose depends on the
            // iteration order of ranked().
            int before = watch.counts.getOrDefault(row.getKey(), 0);
            if (row.getValue() > before) {
                watch.last = row.getKey();
                watch.at = now;
                break;
            }
        }
        // The baseline moves even when nothing rose, for example when a rank fell, so the next
        // comparison starts from the newest state.
        watch.counts = counts;
        watch.depth = depth;
        return watch;
    }

    // ── copy: inventory tick ──────────────────────────────────────────────────

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        if (level.f_46443_ || !(holder instanceof Player player)) return;
        Watch watch = poll(player, level);
        // Each rise is copied once. A fresh stack reads MIN_VALUE and takes any rise. If watch.at
        // is 500 and the stack holds 500, it skips, and a rise at 620 is copied. A cast clears
        // FIGURE but keeps TAKEN_AT, so the same rise is not taken again.
        if (watch.last == null || watch.at <= takenAt(stack)) return;
        Spell figure = ModSpells.byId(watch.last);
        if (figure == null) return;   // unknown figure: the plate is left as it is
        // Written in place on the stack's own compound, so the frame keeps the figure and its
        // tick.
        CompoundTag tag = stack.m_41698_(TAG);
        tag.m_128359_(FIGURE, watch.last.toString());
        tag.m_128356_(TAKEN_AT, watch.at);
        if (player instanceof ServerPlayer wright)
            wright.m_5661_(Component.m_237110_("message.inkwright.copyists_frame.took",
                    Component.m_237115_(figure.translationKey()).m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.DARK_AQUA), true);
    }

    // ── cast: right-click ─────────────────────────────────────────────────────

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (level.f_46443_) return InteractionResultHolder.m_19098_(held);
        if (!(player instanceof ServerPlayer wright)) return InteractionResultHolder.m_19098_(held);
        Spell figure = figureOf(held);
        if (figure == null) {
            say(wright, "message.inkwright.copyists_frame.blank", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(held);
        }
        // Still cooling down: refuse quietly.
        if (wright.m_36335_().m_41519_(this) || !ready(held, level)) return InteractionResultHolder.m_19100_(held);
        if (!Initiation.isInitiated(wright)) {
            say(wright, "message.inkwright.copyists_frame.dead", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(held);
        }
        Weft weft = wright.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) return InteractionResultHolder.m_19100_(held);
        float cost = costOf(figure);
        if (!weft.canAfford(cost)) {
            say(wright, "message.inkwright.copyists_frame.dry", ChatFormatting.DARK_AQUA);
            // Lacking Weft still starts the player cooldown, but the figure stays on the plate and
            // READY_AT is untouched, so the cast can be retried later.
            wright.m_36335_().m_41524_(this, COOLDOWN);
            return InteractionResultHolder.m_19100_(held);
        }
        // An infinite Weft casts without spending, though canAfford was already checked above.
        if (!weft.isInfinite()) weft.spend(cost);
        ServerLevel server = wright.m_284548_();
        // begin and end bracket the cast: end runs even if perform throws. afterCast runs only
        // when perform returned normally.
        SubArts.begin(wright, figure);
        try {
            Casting.perform(figure.toDiagram(List.of()), server, wright, wright.m_20182_());
        } finally {
            SubArts.end();
        }
        SubArts.afterCast(wright, figure);
        CompoundTag tag = held.m_41698_(TAG);
        // One cast per copy: the figure is cleared, and TAKEN_AT stays so the frame waits for a
        // newer rank rise.
        tag.m_128473_(FIGURE);
        // A cast at tick 1000 stores 1030; ready() holds again from tick 1030.
        tag.m_128356_(READY_AT, server.m_46467_() + COOLDOWN);
        wright.m_36335_().m_41524_(this, COOLDOWN);
        server.m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(),
                SoundEvents.f_11713_, SoundSource.PLAYERS, 0.9f, 0.7f);
        return InteractionResultHolder.m_19096_(held);
    }

    /** Weft cost of casting the figure from the frame, surcharge included. */
    public static float costOf(Spell figure) {
        // The surcharge multiplies the final cost: a figure costing 20 is charged 23.
        return CostFormula.finalCost(figure.toDiagram(List.of()), 1f) * COPY_SURCHARGE;
    }

    @Nullable
    public static Spell figureOf(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        if (tag == null || !tag.m_128441_(FIGURE)) return null;
        // An unparsable id and an id ModSpells does not know both give null, and the frame then
        // acts as blank.
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_(FIGURE));
        return id == null ? null : ModSpells.byId(id);
    }

    private static long takenAt(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        // A missing tick reads as MIN_VALUE, so any recorded rise counts as newer.
        return tag == null || !tag.m_128441_(TAKEN_AT) ? Long.MIN_VALUE : tag.m_128454_(TAKEN_AT);
    }

    private static boolean ready(ItemStack stack, Level level) {
        CompoundTag tag = stack.m_41737_(TAG);
        // A stack with no compound has never been cast and is ready at once.
        return tag == null || level.m_46467_() >= tag.m_128454_(READY_AT);
    }

    private static void say(ServerPlayer wright, String key, ChatFormatting colour) {
        wright.m_5661_(Component.m_237115_(key).m_130940_(colour), true);
    }

    // ── main-hand attack damage and speed ──

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // Other slots keep the base modifiers; only the main hand adds BASE_DAMAGE and SWING.
        if (slot != EquipmentSlot.MAINHAND) return super.getAttributeModifiers(slot, stack);
        return ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Copyist frame",
                        BASE_DAMAGE, AttributeModifier.Operation.ADDITION))
                .put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Copyist frame",
                        SWING, AttributeModifier.Operation.ADDITION))
                .build();
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // True only while the stack holds a figure that resolves to a known spell.
        return figureOf(stack) != null;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        Spell figure = figureOf(stack);
        if (figure == null) lines.add(Component.m_237115_("tooltip.inkwright.copyists_frame.blank").m_130940_(ChatFormatting.DARK_GRAY));
        else lines.add(Component.m_237110_("tooltip.inkwright.copyists_frame.plate", Component.m_237115_(figure.translationKey()).m_130940_(ChatFormatting.GOLD), Math.round(costOf(figure))).m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("tooltip.inkwright.copyists_frame.trade").m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237115_("tooltip.inkwright.copyists_frame.fails").m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // Tag writes on the held stack (figure, TAKEN_AT, READY_AT) keep the same item in the same
        // slot, so they do not replay the animation.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }

    /** Drops watches on logout and server stop. */
    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class Hooks {
        private Hooks() {}

        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            // A returning player starts with a fresh watch, and its first poll only sets a new
            // baseline.
            WATCHES.remove(event.getEntity().m_20148_());
        }

        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            // Clears every watch, so none carries over into a later server run in the same
            // process.
            WATCHES.clear();
        }
    }
}
