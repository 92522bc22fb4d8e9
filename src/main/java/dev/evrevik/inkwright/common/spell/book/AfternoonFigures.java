package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.spell.SpellObjectEntity;
import dev.evrevik.inkwright.common.entity.spell.SpellObjectKind;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.registry.SpellObjects;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <i>Afternoon Figures</i>: seven spells for working with the harvest —
 * growing, whetting, splitting, cooking, putting away and marking out.
 *
 * <p>Standing Pot and Mason's Line keep standing state ({@link #POTS},
 * {@link #LINES}) that the server tick serves until it expires; both are
 * cleared when the server stops. Whetted Edge keeps its edge on the held
 * stack ({@link Whetting#KEY}) and spends it from Forge events.</p>
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class AfternoonFigures {

    private AfternoonFigures() {}

    // ------------------------------------------------------------------
    // The chapters
    // ------------------------------------------------------------------

    public static final Spell QUICKENING = ModSpells.register("quickening",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_KINDLE, List.of(),
            List.of(
                    Stroke.polyline(-0.80f, 0.86f,  0.80f, 0.86f),    // soil
                    Stroke.polyline(0.00f, 0.86f,  0.00f, -0.30f),    // stem
                    Stroke.polyline(0.00f, 0.42f, -0.52f, 0.10f),     // near leaf
                    Stroke.polyline(0.00f, 0.28f,  0.52f, -0.04f),    // far leaf
                    Stroke.polyline(0.00f, -0.02f, -0.42f, -0.38f),   // upper leaf pair
                    Stroke.polyline(0.00f, -0.14f,  0.42f, -0.48f),
                    Stroke.polyline(-0.26f, -0.52f,  0.00f, -0.86f,   // the flower
                            0.26f, -0.52f)));
    public static final Spell WHETTED_EDGE = ModSpells.register("whetted_edge",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_MEND, List.of(),
            List.of(
                    Stroke.polyline(-0.80f, 0.44f,  0.80f, -0.30f),   // shaft
                    Stroke.polyline(-0.80f, 0.74f,  0.72f, 0.04f),    // edge
                    Stroke.polyline(0.80f, -0.30f,  0.72f, 0.04f),    // ... and bevel
                    Stroke.polyline(-0.62f, 0.30f, -0.50f, 0.74f),    // shards knocked off
                    Stroke.polyline(-0.30f, 0.16f, -0.18f, 0.60f),
                    Stroke.polyline(0.02f, 0.02f,  0.14f, 0.46f),
                    Stroke.polyline(0.34f, -0.12f,  0.46f, 0.32f),
                    Stroke.polyline(0.60f, -0.26f,  0.70f, 0.10f)));
    public static final Spell SECOND_SPRING = ModSpells.register("second_spring",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.88f, 0.66f,  0.88f, 0.66f),    // row, then another
                    Stroke.polyline(-0.88f, 0.14f,  0.88f, 0.14f),
                    Stroke.polyline(-0.88f, -0.38f,  0.88f, -0.38f),
                    Stroke.polyline(-0.44f, 0.66f, -0.44f, 0.34f),    // a sprout over
                    Stroke.polyline(0.44f, 0.66f,  0.44f, 0.34f),     // every row
                    Stroke.polyline(-0.44f, 0.14f, -0.44f, -0.18f),
                    Stroke.polyline(0.44f, 0.14f,  0.44f, -0.18f),
                    Stroke.polyline(-0.44f, -0.38f, -0.44f, -0.70f),
                    Stroke.polyline(0.44f, -0.38f,  0.44f, -0.70f)));
    public static final Spell KINDLING = ModSpells.register("kindling",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_SEVER,
            List.of(ModGlyphs.TEMPER_SPLIT),
            List.of(
                    Stroke.circle(-0.38f, 0.0f, 0.50f),               // end-grain log
                    Stroke.polyline(-0.38f, -0.50f, -0.38f, 0.50f),   // ... with its joint: the split
                    Stroke.polyline(-0.88f, 0.00f,  0.12f, 0.00f),    // through-cuts
                    Stroke.polyline(-0.73f, -0.35f, -0.03f, 0.35f),
                    Stroke.polyline(-0.73f, 0.35f, -0.03f, -0.35f),
                    Stroke.polyline(0.36f, -0.60f,  0.92f, -0.60f),   // stacked sticks
                    Stroke.polyline(0.36f, -0.30f,  0.92f, -0.30f),
                    Stroke.polyline(0.36f,  0.00f,  0.92f, 0.00f),
                    Stroke.polyline(0.36f,  0.30f,  0.92f, 0.30f),
                    Stroke.polyline(0.36f,  0.60f,  0.92f, 0.60f)));
    public static final Spell STANDING_POT = ModSpells.register("standing_pot",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.arc(0.0f, -0.10f, 0.52f, 0.0f, 180.0f),    // the mound
                    Stroke.polyline(-0.52f, -0.10f,  0.52f, -0.10f),
                    Stroke.arc(-0.52f, -0.24f, 0.18f, 90.0f, 180.0f), // little feet rolled out
                    Stroke.arc(0.52f, -0.24f, 0.18f, 270.0f, 180.0f),
                    Stroke.polyline(-0.30f, 0.36f, -0.42f, 0.60f),    // legs joining either side
                    Stroke.polyline(0.30f, 0.36f,  0.42f, 0.60f),
                    Stroke.polyline(-0.62f, 0.90f, -0.48f, 0.64f, -0.34f, 0.90f),   // the low warm
                    Stroke.polyline(-0.20f, 0.94f, -0.06f, 0.68f,  0.08f, 0.94f),   // haze waving
                    Stroke.polyline(0.22f,  0.90f,  0.36f, 0.64f,  0.50f, 0.90f),   // over the mound
                    Stroke.polyline(-0.88f, 0.86f, -0.78f, 0.66f),
                    Stroke.polyline(0.64f,  0.86f,  0.74f, 0.66f)));
    public static final Spell TURNED_TABLE = ModSpells.register("turned_table",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.polyline(-0.90f, -0.44f, -0.90f, -0.90f,   // table frame
                            -0.42f, -0.90f, -0.42f, -0.44f),
                    Stroke.polyline(0.90f, -0.44f,  0.90f, -0.90f,
                            0.42f, -0.90f,  0.42f, -0.44f),
                    Stroke.polyline(-0.90f, 0.44f, -0.90f, 0.90f,
                            -0.42f, 0.90f, -0.42f, 0.44f),
                    Stroke.polyline(0.90f, 0.44f,  0.90f, 0.90f,
                            0.42f, 0.90f,  0.42f, 0.44f),
                    Stroke.polyline(-0.12f, -0.12f, -0.58f, -0.48f),  // the turn in motion
                    Stroke.polyline(0.12f, -0.12f,  0.58f, -0.48f),
                    Stroke.polyline(-0.12f, 0.12f, -0.58f, 0.48f),
                    Stroke.polyline(0.12f, 0.12f,  0.58f, 0.48f),
                    Stroke.polyline(-0.40f, -0.18f, -0.22f, -0.38f),
                    Stroke.polyline(0.40f, -0.18f,   0.22f, -0.38f),
                    Stroke.polyline(-0.40f,  0.18f, -0.22f, 0.38f),
                    Stroke.polyline(0.40f,  0.18f,  0.22f, 0.38f)));
    public static final Spell MASONS_LINE = ModSpells.register("masons_line",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.94f, -0.20f,  0.94f, -0.20f),  // the chalked line, stretched taut
                    Stroke.polyline(-0.84f, -0.52f, -0.84f, 0.36f),   // between two nails
                    Stroke.polyline(0.84f, -0.52f,   0.84f, 0.36f),
                    Stroke.polyline(0.0f, -0.20f, 0.0f, 0.42f),       // the plumb dropped from the middle
                    Stroke.polyline(0.0f, 0.42f, -0.18f, 0.60f),
                    Stroke.polyline(0.0f, 0.42f, 0.18f, 0.60f),
                    Stroke.polyline(-0.18f, 0.60f, 0.0f, 0.88f, 0.18f, 0.60f),
                    Stroke.polyline(-0.62f, -0.20f, -0.62f, -0.44f),  // drop-lots down the line
                    Stroke.polyline(-0.40f, -0.20f, -0.40f, -0.44f),
                    Stroke.polyline(-0.18f, -0.20f, -0.18f, -0.44f),
                    Stroke.polyline(0.30f, -0.20f,  0.30f, -0.44f),
                    Stroke.polyline(0.52f, -0.20f,  0.52f, -0.44f),
                    Stroke.polyline(0.74f, -0.20f,  0.74f, -0.44f)));

    // Marker colors, one per spell.
    private static final int SAP_GREEN    = 0xFF6FBF4A;   // Quickening
    private static final int HONE_WHITE   = 0xFFE8EEF2;   // Whetted Edge
    private static final int YOUNG_GREEN  = 0xFF9BD65C;   // Second Spring
    private static final int SAWN_WOOD    = 0xFFCBA36A;   // Kindling
    private static final int HEARTH_ORANGE = 0xFFE8843A;  // Standing Pot
    private static final int QUIET_BLUE   = 0xFF7FA8C8;   // Turned Table
    private static final int CHALK        = 0xFFDCE4EA;   // Mason's Line

    public static void install() {
        SpellEffects.register(QUICKENING, new Quickening());
        SpellEffects.register(WHETTED_EDGE, new WhettedEdge());
        SpellEffects.register(SECOND_SPRING, new SecondSpring());
        SpellEffects.register(KINDLING, new Kindling());
        SpellEffects.register(STANDING_POT, new StandingPot());
        SpellEffects.register(TURNED_TABLE, new TurnedTable());
        SpellEffects.register(MASONS_LINE, new MasonsLine());

        // Formatted with ROOT and no decimals, so KEEN_DAMAGE 4f shows as "4" in every locale.
        Reading.formatEffect("whetted_edge", () -> new Object[] {
                Whetting.EDGE_USES,
                String.format(Locale.ROOT, "%.0f", Whetting.KEEN_DAMAGE) });
        Reading.formatEffect("second_spring", () -> new Object[] { SecondSpring.REACH });
        // STANDING is in ticks and the book shows seconds, so 6000 / 20 gives 300.
        Reading.formatEffect("standing_pot",
                () -> new Object[] { StandingPot.STANDING / 20 });
        Reading.formatEffect("turned_table", () -> new Object[] { TurnedTable.REACH });
        // Reach in blocks, then 1200 / 20 = 60 seconds of standing time.
        Reading.formatEffect("masons_line",
                () -> new Object[] { MasonsLine.REACH, MasonsLine.STANDING / 20 });
    }

    // ------------------------------------------------------------------
    // Quickening: the nearest growable block within LOOK is bonemealed
    // until it stops growing, at most PUSHES times.
    // ------------------------------------------------------------------

    private static final class Quickening implements SpellEffects.Effect {

        /**
         * A hard cap, so a block that accepts bonemeal forever still stops after 16 pushes.
         */
        static final int PUSHES = 16;
        static final int LOOK = 2;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Searches around the block the spell landed in, up to LOOK in each axis.
            BlockPos found = nearestGrowable(level, BlockPos.m_274446_(at));
            if (found == null) {
                say(caster, "message.inkwright.quickening.nothing");
                return;
            }
            int pushed = quicken(level, found);
            Vec3 root = Vec3.m_82539_(found);
            Sfx.shockwave(level, root, 1.0, SAP_GREEN);
            // The arc grows with how often the plant grew, capped at 6 blocks: 3 pushes reach 4
            // blocks up, 16 pushes reach 6.
            Sfx.arc(level, root, root.m_82520_(0.0, Math.min(6.0, 1.0 + pushed), 0.0), SAP_GREEN);
            level.m_5594_(null, found, SoundEvents.f_11991_, SoundSource.BLOCKS,
                    0.9f, 0.7f);
            say(caster, pushed > 0 ? "message.inkwright.quickening.grown"
                    : "message.inkwright.quickening.done");
        }
    }

    /**
     * The first {@link BonemealableBlock} within {@link Quickening#LOOK}
     * that still accepts bonemeal, nearest-first; null when there is none.
     */
    @Nullable
    public static BlockPos nearestGrowable(ServerLevel level, BlockPos middle) {
        // The first accepting block is taken, not the one that would grow most. The search order
        // decides which of several plants is picked.
        for (BlockPos seat : BlockPos.m_121925_(middle, Quickening.LOOK, Quickening.LOOK, Quickening.LOOK)) {
            BlockState state = level.m_8055_(seat);
            if (state.m_60734_() instanceof BonemealableBlock growable
                    && growable.m_7370_(level, seat, state, false)) {
                return seat.m_7949_();
            }
        }
        return null;
    }

    /**
     * Bonemeals the block at {@code seat} until it stops accepting it, at
     * most {@link Quickening#PUSHES} times; returns how often it grew.
     */
    public static int quicken(ServerLevel level, BlockPos seat) {
        int pushed = 0;
        for (int push = 0; push < Quickening.PUSHES; push++) {
            // The state is read again on every push because each bonemeal may change the block.
            // The loop stops at the first refusal, or when the block is no longer bonemealable.
            BlockState state = level.m_8055_(seat);
            if (!(state.m_60734_() instanceof BonemealableBlock growable)
                    || !growable.m_7370_(level, seat, state, false)) {
                break;
            }
            growable.m_214148_(level, level.m_213780_(), seat, state);
            pushed++;
        }
        return pushed;
    }

    // ------------------------------------------------------------------
    // Whetted Edge: the held damageable item is repaired and keeps an
    // edge for EDGE_USES uses (+KEEN_DAMAGE damage on hits, faster
    // digging).
    // ------------------------------------------------------------------

    private static final class WhettedEdge implements SpellEffects.Effect {

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            ItemStack held = caster.m_21205_();
            if (!held.m_41763_()) {
                say(caster, "message.inkwright.whetted_edge.nothing");
                return;
            }
            if (Whetting.edge(held) > 0) {
                say(caster, "message.inkwright.whetted_edge.already");
                return;
            }

            // Whetting also fully repairs the tool.
            held.m_41721_(0);
            // The tag is written after the repair on the same held stack, so the edge stays with
            // that stack wherever it goes.
            Whetting.whet(held);

            Vec3 hand = caster.m_20182_().m_82520_(0, 1.1, 0);
            // The "| 1" sets the low bit, so the key is always odd and never 0.
            int key = Objects.hash(caster.m_20148_(), level.m_46467_()) | 1;
            try (Sfx.As ignored = Sfx.as(WHETTED_EDGE, key, 24)) {
                Sfx.slash(level, hand, caster.m_20154_(), 0f, 1.4,
                        HONE_WHITE);
            }
            Sfx.shockwave(level, hand, 0.9, HONE_WHITE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11998_,
                    SoundSource.PLAYERS, 0.8f, 1.4f);
            say(caster, "message.inkwright.whetted_edge.keen");
        }
    }

    /**
     * The whetted-edge state on a stack: a count of uses left, kept in
     * the stack's tag.
     */
    public static final class Whetting {

        /** Uses a fresh edge lasts. */
        public static final int EDGE_USES = 128;
        /** Extra damage of a keen blow. */
        public static final float KEEN_DAMAGE = 4f;
        /** Dig speed multiplier of a keen tool. */
        public static final float KEEN_SPEED = 1.5f;

        static final String KEY = "InkwrightEdge";

        private Whetting() {}

        public static int edge(ItemStack stack) {
            CompoundTag tag = stack.m_41783_();
            // A stack with no tag, or whose tag lacks KEY, reads as 0 uses, meaning not keen.
            return tag == null ? 0 : tag.m_128451_(KEY);
        }

        public static void whet(ItemStack stack) {
            stack.m_41784_().m_128405_(KEY, EDGE_USES);
        }

        /** Spends one use; the tag goes when the last use does. */
        public static void spend(ItemStack stack) {
            // Stacks at 0 or below are left alone, so spending on a blunt stack never writes a
            // tag.
            int left = edge(stack);
            if (left <= 0) return;
            // The key is removed rather than stored as 0, so a worn-out edge leaves no trace on
            // the stack.
            if (left == 1) {
                stack.m_41784_().m_128473_(KEY);
            } else {
                stack.m_41784_().m_128405_(KEY, left - 1);
            }
        }
    }

    /** A keen blow: +KEEN_DAMAGE, one use spent. */
    @SubscribeEvent
    public static void onKeenBlow(LivingHurtEvent event) {
        // Zero or negative hits are not sharpened and cost no use.
        if (event.getAmount() <= 0) return;
        // Any living striker holding a keen item counts, not only players.
        if (!(event.getSource().m_7639_() instanceof LivingEntity striker)) return;
        ItemStack held = striker.m_21205_();
        if (Whetting.edge(held) <= 0) return;
        // One use is spent per hit that lands. A 6-damage blow becomes 10.
        event.setAmount(event.getAmount() + Whetting.KEEN_DAMAGE);
        Whetting.spend(held);
    }

    /** A keen tool digs faster. */
    @SubscribeEvent
    public static void onKeenDig(PlayerEvent.BreakSpeed event) {
        // Faster digging spends nothing; the use is spent only when the block actually breaks, in
        // onKeenBreak.
        if (Whetting.edge(event.getEntity().m_21205_()) > 0) {
            event.setNewSpeed(event.getNewSpeed() * Whetting.KEEN_SPEED);
        }
    }

    /** Breaking a block with a keen tool spends one use. */
    @SubscribeEvent
    public static void onKeenBreak(BlockEvent.BreakEvent event) {
        ItemStack held = event.getPlayer().m_21205_();
        if (Whetting.edge(held) > 0) {
            Whetting.spend(held);
        }
    }

    // ------------------------------------------------------------------
    // Second Spring: every block with an age within REACH blocks
    // (two up and down) steps forward by exactly one stage.
    // ------------------------------------------------------------------

    private static final class SecondSpring implements SpellEffects.Effect {

        /**
         * The box spans -6..6 horizontally and -2..2 vertically, 13 x 5 x 13 = 845 positions, each
         * checked once per cast.
         */
        static final int REACH = 6;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            int moved = 0;
            for (BlockPos seat : BlockPos.m_121940_(
                    middle.m_7918_(-REACH, -2, -REACH),
                    middle.m_7918_(REACH, 2, REACH))) {
                // Each block moves exactly one stage per cast, however many stages it has left.
                BlockState grown = oneStageOn(level.m_8055_(seat));
                if (grown == null) continue;
                // Flag 2 sends the change to clients without a neighbor update. It sets only the
                // new age; no growth logic of the block runs.
                level.m_7731_(seat.m_7949_(), grown, 2);
                moved++;
                Sfx.burst(level, Vec3.m_82512_(seat), 0.4, YOUNG_GREEN);
            }
            Sfx.shockwave(level, at, REACH, YOUNG_GREEN);
            if (moved == 0) {
                say(caster, "message.inkwright.second_spring.nothing");
                return;
            }
            level.m_5594_(null, middle, SoundEvents.f_11839_,
                    SoundSource.BLOCKS, 1.0f, 0.8f);
            if (caster instanceof ServerPlayer wright) {
                wright.m_5661_(
                        Component.m_237110_("message.inkwright.second_spring.grown", moved),
                        true);   // action bar
            }
        }
    }

    /**
     * The state one {@code age} stage on; null when the state has no
     * {@code age} property or is already at its highest.
     */
    @Nullable
    public static BlockState oneStageOn(BlockState state) {
        // Only an integer property named exactly "age" counts. The first such property decides,
        // and other properties are never advanced.
        for (Property<?> property : state.m_61147_()) {
            if (property instanceof IntegerProperty age
                    && property.m_61708_().equals("age")) {
                int now = state.m_61143_(age);
                // The top age comes from the property's own values, so crops with different ranges
                // all work. With ages 0..7, age 3 becomes 4, and age 7 gives null instead of
                // wrapping to 0.
                int most = age.m_6908_().stream()
                        .max(Integer::compareTo).orElse(now);
                return now >= most ? null : state.m_61124_(age, now + 1);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Kindling: the logs held in hand are split into planks and sticks
    // on the ground, by the crafting recipes.
    // ------------------------------------------------------------------

    private static final class Kindling implements SpellEffects.Effect {

        static final int IN_STICKS = 4;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            ItemStack held = caster.m_21205_();
            // Only items in the log tag are tried. The 1x1 craft of one log gives the plank stack,
            // or EMPTY if that log has no such recipe.
            ItemStack boards = held.m_204117_(ItemTags.f_13182_)
                    ? craftedFrom(level, held.m_41720_(), 1, 1) : ItemStack.f_41583_;
            if (boards.m_41619_()) {
                say(caster, "message.inkwright.kindling.nothing");
                return;
            }
            // Part of the planks is crafted on into sticks, two planks
            // per stick recipe.
            int made = boards.m_41613_() * held.m_41613_();
            // The held logs are consumed only after a plank recipe was found, so a failed cast
            // keeps them.
            held.m_41764_(0);
            // Two planks in a 1x2 column, the stick recipe's layout; EMPTY if no such recipe
            // matches these planks.
            ItemStack sticks = craftedFrom(level, boards.m_41720_(), 1, 2);
            int spent = 0;
            int sticksMade = 0;
            if (!sticks.m_41619_()) {
                // One quarter of the planks become sticks, in whole pairs. With 4 planks per log
                // and 16 logs, made = 64, pairs = 64 / 4 / 2 = 8, spent = 16, so 48 planks and 8 x
                // (sticks per craft) sticks are laid. With one log, made = 4 and pairs = 0, so no
                // sticks.
                int pairs = made / IN_STICKS / 2;
                spent = pairs * 2;
                sticksMade = pairs * sticks.m_41613_();
            }
            lay(level, at, new ItemStack(boards.m_41720_(), made - spent));
            // With no stick recipe, sticksMade is 0, and lay spawns nothing for a zero-count
            // stack.
            lay(level, at, new ItemStack(sticks.m_41720_(), sticksMade));
            Sfx.fractureInAir(level, at.m_82520_(0, 1, 0), 1.0, SAWN_WOOD);
            Sfx.burst(level, at.m_82520_(0, 1, 0), 0.6, SAWN_WOOD);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12630_,
                    SoundSource.PLAYERS, 0.9f, 0.9f);
            if (caster instanceof ServerPlayer wright) {
                wright.m_5661_(
                        Component.m_237110_("message.inkwright.kindling.laid", made - spent, sticksMade), true);
            }
        }
    }

    /**
     * The result of a crafting recipe laid out as {@code width} x
     * {@code height} of {@code item}; EMPTY when no recipe matches.
     */
    public static ItemStack craftedFrom(Level level, Item item, int width, int height) {
        // A fresh grid per call, with one single item in every slot, so only a recipe using
        // exactly width x height of this item matches.
        TransientCraftingContainer container =
                new TransientCraftingContainer(BENCH, width, height);
        for (int slot = 0; slot < width * height; slot++) {
            container.m_6836_(slot, new ItemStack(item));
        }
        return level.m_7465_()
                .m_44015_(RecipeType.f_44107_, container, level)
                .map(recipe -> recipe.m_5874_(container, level.m_9598_()))
                .orElse(ItemStack.f_41583_);
    }

    /** The no-op menu a crafting container needs to exist. */
    private static final AbstractContainerMenu BENCH =
            new AbstractContainerMenu(null, -1) {
                @Override
                public ItemStack m_7648_(Player player, int slot) {
                    return ItemStack.f_41583_;
                }

                @Override
                public boolean m_6875_(Player player) {
                    return false;
                }
            };

    private static void lay(ServerLevel level, Vec3 at, ItemStack stack) {
        // Empty and zero-count stacks are skipped, so callers may pass counts of 0 freely.
        if (stack.m_41619_()) return;
        while (!stack.m_41619_()) {
            ItemEntity laid = new ItemEntity(level, at.f_82479_, at.f_82480_ + 0.4, at.f_82481_,
                    stack.m_41620_(stack.m_41741_()));
            laid.m_20256_(Vec3.f_82478_);
            laid.m_32010_(10);
            level.m_7967_(laid);
        }
    }

    // ------------------------------------------------------------------
    // Standing Pot: a pot stands for STANDING ticks and cooks the items
    // dropped within REACH of it, once every BEAT ticks.
    // ------------------------------------------------------------------

    private static final class StandingPot implements SpellEffects.Effect {

        /**
         * 20 ticks per second x 60 x 5 = 6000 ticks, five minutes.
         */
        static final int STANDING = 20 * 60 * 5;
        static final double REACH = 1.6;
        static final int BEAT = 20;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The pot is kept by dimension and absolute game time, so the server tick can find its
            // level and its end without the caster.
            POTS.add(new Pot(level.m_46472_(), at,
                    level.m_46467_() + STANDING));
            // The visible pot, standing as long as the pot cooks.
            SpellObjectEntity heat = new SpellObjectEntity(SpellObjects.get(), level);
            heat.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, caster.m_146908_(), 0f);
            heat.setKind(SpellObjectKind.STANDING_POT);
            heat.setColorARGB(HEARTH_ORANGE);
            // The visible pot lives exactly as long as the pot entry it shows.
            heat.setLifetime(STANDING);
            level.m_7967_(heat);

            Sfx.shockwave(level, at, REACH, HEARTH_ORANGE);
            Sfx.haze(level, at, 1.0, HEARTH_ORANGE, 40);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11784_,
                    SoundSource.BLOCKS, 0.9f, 1.0f);
            say(caster, "message.inkwright.standing_pot.lit");
        }
    }

    private record Pot(ResourceKey<Level> dimension, Vec3 at, long until) {}

    private static final List<Pot> POTS = new ArrayList<>();

    /**
     * Counts entries still in the list, including expired ones the next server tick has not yet
     * removed.
     */
    public static int potsStanding() {
        return POTS.size();
    }

    /** What an item smelts into; EMPTY when it has no smelting recipe. */
    public static ItemStack cooked(Level level, ItemStack raw) {
        // An empty stack never reaches the recipe lookup.
        if (raw.m_41619_()) {
            return ItemStack.f_41583_;
        }
        // A single-slot container holding the raw stack as its input.
        SimpleContainer container = new SimpleContainer(raw);
        return level.m_7465_()
                .m_44015_(RecipeType.f_44108_, container, level)
                .map(recipe -> recipe.m_8043_(level.m_9598_()))
                .orElse(ItemStack.f_41583_);
    }

    // ------------------------------------------------------------------
    // Turned Table: every loose item within REACH blocks goes into the
    // nearest container that already holds its like; what fits nowhere
    // stays on the ground.
    // ------------------------------------------------------------------

    private static final class TurnedTable implements SpellEffects.Effect {

        static final int REACH = 8;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // A cube 17 blocks wide around the cast point.
            AABB reach = new AABB(at, at).m_82400_(REACH);
            int put = 0;
            // Each stack goes to its own nearest home; a stack with none
            // stays loose.
            for (ItemEntity loose : level.m_45976_(ItemEntity.class, reach)) {
                if (loose.m_32055_().m_41619_()) continue;
                // The home is searched within REACH of each item's own position, so a container up
                // to twice REACH from the cast point can be used.
                BlockPos home = nearestHomeFor(level, loose.m_20183_(), loose.m_32055_());
                if (home != null && level.m_7702_(home) instanceof Container box) {
                    // What the home refuses stays on the ground.
                    ItemStack left = putAway(box, loose.m_32055_());
                    // Nothing fitted into the nearest home. No farther container is tried, and the
                    // stack is not counted.
                    if (left.m_41613_() == loose.m_32055_().m_41613_()) {
                        continue;   // this home has no room: stays loose
                    }
                    Sfx.arc(level, loose.m_20182_(), Vec3.m_82512_(home), QUIET_BLUE);
                    // Counts stacks moved, even partly, not items.
                    put++;
                    if (left.m_41619_()) {
                        // Only the leftover stays on the ground; the entity is removed once all of
                        // it is stored.
                        loose.m_146870_();
                    } else {
                        loose.m_32045_(left);
                    }
                }
            }
            Sfx.shockwave(level, at, REACH, QUIET_BLUE);
            if (put == 0) {
                say(caster, "message.inkwright.turned_table.nothing");
                return;
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11724_,
                    SoundSource.BLOCKS, 0.7f, 1.2f);
            if (caster instanceof ServerPlayer wright) {
                wright.m_5661_(
                        Component.m_237110_("message.inkwright.turned_table.put", put), true);
            }
        }
    }

    /**
     * The nearest container within {@link TurnedTable#REACH} that already
     * holds something like this item; null when none does.
     */
    @Nullable
    public static BlockPos nearestHomeFor(ServerLevel level, BlockPos from, ItemStack loose) {
        BlockPos best = null;
        double nearest = Double.MAX_VALUE;
        int reach = TurnedTable.REACH;
        for (BlockPos seat : BlockPos.m_121925_(from, reach, reach, reach)) {
            if (level.m_7702_(seat) instanceof Container box
                    && holdsLike(box, loose)) {
                // Squared distance, compared only against itself. The strict "<" keeps the
                // first-found position on ties.
                double away = seat.m_123331_(from);
                if (away < nearest) {
                    nearest = away;
                    best = seat.m_7949_();
                }
            }
        }
        return best;
    }

    public static boolean holdsLike(Container box, ItemStack loose) {
        for (int slot = 0; slot < box.m_6643_(); slot++) {
            ItemStack kept = box.m_8020_(slot);
            // Empty slots never count as holding the item. A match needs the same item and the
            // same tag.
            if (!kept.m_41619_() && ItemStack.m_150942_(kept, loose)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts as much of {@code loose} into the box as fits, joining matching
     * stacks first; returns what is left over. {@code loose} itself is
     * not changed.
     */
    public static ItemStack putAway(Container box, ItemStack loose) {
        ItemStack left = loose.m_41777_();
        // Each slot is held to the smaller of the box's limit and the item's own stack size, e.g.
        // 16 for an item that stacks to 16 even in a box that allows 64.
        int most = Math.min(box.m_6893_(), loose.m_41741_());
        // Join first: no blank slot claimed over a stack that can take it.
        for (int slot = 0; slot < box.m_6643_() && !left.m_41619_(); slot++) {
            ItemStack kept = box.m_8020_(slot);
            if (!kept.m_41619_() && ItemStack.m_150942_(kept, left) && box.m_7013_(slot, left)) {
                // If a slot already holds more than most, moved goes negative and the moved > 0
                // check skips it.
                int moved = Math.min(most - kept.m_41613_(), left.m_41613_());
                if (moved > 0) {
                    kept.m_41769_(moved);
                    // The grown stack is written back through the container, so the box sees the
                    // change.
                    box.m_6836_(slot, kept);
                    left.m_41774_(moved);
                }
            }
        }
        // Then the blanks, taking what they'll hold.
        for (int slot = 0; slot < box.m_6643_() && !left.m_41619_(); slot++) {
            if (box.m_8020_(slot).m_41619_() && box.m_7013_(slot, left)) {
                int moved = Math.min(most, left.m_41613_());
                // Each blank gets a copy of the leftover with its count set, so the box never
                // shares a stack with left. With 40 loose and one slot holding 50 of 64, the join
                // adds 14, and a blank then takes the other 26.
                ItemStack placed = left.m_41777_();
                placed.m_41764_(moved);
                box.m_6836_(slot, placed);
                left.m_41774_(moved);
            }
        }
        // The box is marked changed only when at least one item went in.
        if (left.m_41613_() != loose.m_41613_()) {
            box.m_6596_();
        }
        return left;
    }

    // ------------------------------------------------------------------
    // Mason's Line: a chalk line REACH blocks along the caster's squared
    // facing, held for STANDING ticks and redrawn every BEAT ticks.
    // ------------------------------------------------------------------

    private static final class MasonsLine implements SpellEffects.Effect {

        static final int REACH = 16;
        /**
         * 20 x 60 = 1200 ticks, one minute.
         */
        static final int STANDING = 20 * 60;
        static final int BEAT = 10;
        /** Every fourth block along the line gets a mark. */
        static final int GRADUATION = 4;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Square to the world, whatever the caster is facing: the
            // dominant horizontal of the look.
            Direction along = squared(caster.m_20154_());
            // Chalk lands in block centers.
            Vec3 from = new Vec3(Math.floor(at.f_82479_) + 0.5, Math.floor(at.f_82480_) + 0.5,
                    Math.floor(at.f_82481_) + 0.5);
            Line line = new Line(level.m_46472_(), from, along,
                    level.m_46467_() + STANDING);
            LINES.add(line);
            // Drawn at once, so the line shows before the first beat of the server tick.
            draw(level, line, level.m_46467_());
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144243_,
                    SoundSource.BLOCKS, 0.7f, 1.9f);
            say(caster, "message.inkwright.masons_line.set");
        }
    }

    private record Line(ResourceKey<Level> dimension, Vec3 from,
                        Direction along, long until) {}

    private static final List<Line> LINES = new ArrayList<>();

    /**
     * Like potsStanding, this includes lines that have expired but are not yet swept.
     */
    public static int linesStanding() {
        return LINES.size();
    }

    /** The dominant horizontal direction of a look vector. */
    public static Direction squared(Vec3 look) {
        // Ties go to east/west, and x = 0 counts as east. Looking straight down, with x = z = 0,
        // gives EAST. A look of (0.3, -0.9, -0.5) gives NORTH.
        return Math.abs(look.f_82479_) >= Math.abs(look.f_82481_)
                ? (look.f_82479_ >= 0 ? Direction.EAST : Direction.WEST)
                : (look.f_82481_ >= 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /** The far end of a line. */
    public static Vec3 endOf(Vec3 from, Direction along) {
        // Only the x and z steps are used, so the line stays level. EAST from (3.5, 64.5, -1.5)
        // ends at (19.5, 64.5, -1.5).
        return from.m_82520_(along.m_122429_() * MasonsLine.REACH, 0,
                along.m_122431_() * MasonsLine.REACH);
    }

    /** The effect key every strike of this line is drawn under. */
    private static int lineKey(Line line) {
        // Built from all four fields, so the line's key stays the same on every redraw for as long
        // as it stands.
        return Sfx.standingKey(line.dimension(), line.from(), line.along(), line.until());
    }

    /**
     * One beat of a line: the line itself plus a mark at every
     * graduation.
     */
    private static void draw(ServerLevel level, Line line, long now) {
        Vec3 from = line.from();
        Direction along = line.along();
        int key = lineKey(line);
        int life = Sfx.standingLife(MasonsLine.BEAT, now, line.until());
        try (Sfx.As ignored = Sfx.as(MASONS_LINE, key, life)) {
            Sfx.arc(level, from, endOf(from, along), CHALK);
        }
        // Each mark gets its own key, derived from the line's.
        for (int step = MasonsLine.GRADUATION; step < MasonsLine.REACH; step += MasonsLine.GRADUATION) {
            // Each mark's key is derived from the line's key and its step, so marks never share a
            // key with the line or with each other.
            int post = Sfx.standingKey(key, step);
            try (Sfx.As ignored = Sfx.as(MASONS_LINE, post, life)) {
                Sfx.burst(level, from.m_82520_(along.m_122429_() * step, 0,
                        along.m_122431_() * step), 0.3, CHALK);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        // When nothing stands, the tick costs no level lookups.
        if (POTS.isEmpty() && LINES.isEmpty()) return;
        MinecraftServer server = event.getServer();
        cookInPots(server);
        holdLines(server);
    }

    /** Every standing {@link Pot} cooks what lies inside it once per
     * beat; expired pots are dropped. */
    private static void cookInPots(MinecraftServer server) {
        Iterator<Pot> standing = POTS.iterator();
        while (standing.hasNext()) {
            Pot pot = standing.next();
            ServerLevel level = server.m_129880_(pot.dimension());
            // A pot whose level is not loaded is dropped, not kept waiting. It is still served on
            // the tick equal to until, since only a later time removes it.
            if (level == null || level.m_46467_() > pot.until()) {
                standing.remove();
                continue;
            }
            // Beats follow world game time, so all pots in a level cook on the same ticks,
            // whenever they were placed.
            if (level.m_46467_() % StandingPot.BEAT != 0) continue;
            // Keyed by the pot, so each beat's heat is drawn under one key.
            int key = Sfx.standingKey(pot.dimension(), pot.at(), pot.until());
            int life = Sfx.standingLife(StandingPot.BEAT, level.m_46467_(), pot.until());
            try (Sfx.As ignored = Sfx.as(STANDING_POT, key, life)) {
                Sfx.shockwave(level, pot.at(), StandingPot.REACH, HEARTH_ORANGE);
            }
            // The cooking effects carry no standing key.
            try (Sfx.As ignored = Sfx.as(STANDING_POT)) {
                AABB inside = new AABB(pot.at(), pot.at()).m_82400_(StandingPot.REACH);
                for (ItemEntity loose : level.m_45976_(ItemEntity.class, inside)) {
                    // Everything in the box is looked up again on every beat, so a result that
                    // itself smelts keeps cooking while it lies there.
                    ItemStack done = cooked(level, loose.m_32055_());
                    if (done.m_41619_()) continue;
                    // The whole stack turns at once: 12 raw items become 12 of the result item,
                    // whatever the recipe's own count. The new stack carries no tag.
                    loose.m_32045_(new ItemStack(done.m_41720_(), loose.m_32055_().m_41613_()));
                    Sfx.flame(level, loose.m_20182_(), 0.5, HEARTH_ORANGE, 20);
                    level.m_5594_(null, loose.m_20183_(), SoundEvents.f_11937_,
                            SoundSource.BLOCKS, 0.5f, 1.8f);
                }
            }
        }
    }

    /** Every standing {@link Line} is redrawn once per beat; expired
     * lines are dropped. */
    private static void holdLines(MinecraftServer server) {
        Iterator<Line> standing = LINES.iterator();
        while (standing.hasNext()) {
            Line line = standing.next();
            ServerLevel level = server.m_129880_(line.dimension());
            // Same expiry rule as the pots: an unloaded level or a passed until drops the line.
            if (level == null || level.m_46467_() > line.until()) {
                standing.remove();
                continue;
            }
            if (level.m_46467_() % MasonsLine.BEAT == 0) {
                draw(level, line, level.m_46467_());
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // These lists are static and outlive a server. Clearing them keeps entries keyed to one
        // server's levels and game time from being served by the next.
        POTS.clear();
        LINES.clear();
    }

    private static void say(Player caster, String key) {
        if (caster instanceof ServerPlayer wright) {
            // False puts the message in chat; the counted results elsewhere use the action bar.
            wright.m_5661_(
                    Component.m_237115_(key).m_130940_(ChatFormatting.GREEN), false);
        }
    }
}
