/*
 * Casts eleven farm, grove and hive spells. Each figure is registered with its strokes, and
 * install binds each figure to an effect object. Each effect's onPlace reads the blocks and bodies
 * around the caster or the aim. It then either changes them at once or hands a list of steps to
 * Toil.over. Rootfast, Dry Year, Wet Year, Beekeeper's Word and Frost Watch leave timed records in
 * static maps and lists. Forge event handlers read those records to cancel breaks, blasts, growth,
 * bonemeal, trampling, bee targeting and one damage type. The server tick redraws trees and
 * re-runs wet years and watches on their beats, and stopping the server or calling forgetAll
 * clears every record.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Ground;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.Toil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.BonemealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The Husbandry figures: eleven spells for the farm, the grove, and the hive, with the lasting
 * holds, droughts, wet years, words and watches some of them leave behind.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class HusbandryFigures {

    /**
     * Every member is static; the private constructor keeps the class from being made.
     */
    private HusbandryFigures() {
    }

    // --- The figures' shapes ------------------------------------------------------------------
    public static final Spell LONG_FURROW = ModSpells.register("long_furrow", ModGlyphs.BEARING_RAY,
            ModGlyphs.VERB_MOVE, List.of(), List.of(
            // The share: a long V cutting into a ground line.
            Stroke.polyline(-0.34F, 0.92F, -0.08F, -0.72F),
            Stroke.polyline(0.34F, 0.92F, 0.08F, -0.72F),
            Stroke.polyline(-0.92F, -0.72F, 0.92F, -0.72F),
            // Earth thrown up each side of the cut.
            Stroke.polyline(-0.34F, 0.92F, 0.0F, 0.62F, 0.34F, 0.92F),
            Stroke.polyline(-0.32F, 0.60F, -0.58F, 0.74F),
            Stroke.polyline(-0.27F, 0.25F, -0.51F, 0.38F),
            Stroke.polyline(-0.21F, -0.10F, -0.43F, 0.01F),
            Stroke.polyline(-0.16F, -0.45F, -0.36F, -0.36F),
            Stroke.polyline(0.32F, 0.60F, 0.58F, 0.74F),
            Stroke.polyline(0.27F, 0.25F, 0.51F, 0.38F),
            Stroke.polyline(0.21F, -0.10F, 0.43F, 0.01F),
            Stroke.polyline(0.16F, -0.45F, 0.36F, -0.36F)));

    /**
     * Each register call pairs a name with a bearing glyph, a verb glyph, a list of tempers and
     * the figure's strokes. Every polyline point in these figures lies between −0.92 and 0.92 on
     * both axes.
     */
    public static final Spell STANDING_HAY = ModSpells.register("standing_hay", ModGlyphs.BEARING_ZONE,
            ModGlyphs.VERB_SEVER, List.of(), List.of(
            Stroke.polyline(-0.60F, 0.86F, -0.21F, 0.10F, -0.81F, -0.80F),
            Stroke.polyline(-0.30F, 0.86F, -0.105F, 0.10F, -0.405F, -0.84F),
            Stroke.polyline(0.0F, 0.86F, 0.0F, 0.10F, 0.0F, -0.86F),
            Stroke.polyline(0.30F, 0.86F, 0.105F, 0.10F, 0.405F, -0.84F),
            Stroke.polyline(0.60F, 0.86F, 0.21F, 0.10F, 0.81F, -0.80F),
            Stroke.arc(0.0F, 0.10F, 0.28F, 200.0F, 140.0F),
            Stroke.arc(0.0F, 0.10F, 0.28F, 20.0F, 140.0F),
            Stroke.polyline(-0.88F, 0.92F, 0.88F, 0.92F)));

    /**
     * Shares its bearing and verb glyphs with LONG_FURROW and differs from it only in name and
     * strokes.
     */
    public static final Spell WINDROW = ModSpells.register("windrow", ModGlyphs.BEARING_RAY,
            ModGlyphs.VERB_MOVE, List.of(), List.of(
            // The rake: a long handle, a crossbar, and six tines.
            Stroke.polyline(0.0F, -0.92F, 0.0F, 0.06F),
            Stroke.polyline(-0.72F, 0.06F, 0.72F, 0.06F),
            Stroke.polyline(-0.60F, 0.06F, -0.60F, 0.42F),
            Stroke.polyline(-0.36F, 0.06F, -0.36F, 0.42F),
            Stroke.polyline(-0.12F, 0.06F, -0.12F, 0.42F),
            Stroke.polyline(0.12F, 0.06F, 0.12F, 0.42F),
            Stroke.polyline(0.36F, 0.06F, 0.36F, 0.42F),
            Stroke.polyline(0.60F, 0.06F, 0.60F, 0.42F),
            // A windrow of hay pushed along.
            Stroke.polyline(-0.86F, 0.80F, -0.58F, 0.64F, -0.30F, 0.80F,
                    -0.02F, 0.64F, 0.26F, 0.80F, 0.54F, 0.64F, 0.82F, 0.80F)));

    /**
     * This and GRAFTING are the only figures with the touch bearing; the rest use the ray or zone
     * bearing, yet both touch effects still search around the aim point.
     */
    public static final Spell ROOTFAST = ModSpells.register("rootfast", ModGlyphs.BEARING_TOUCH,
            ModGlyphs.VERB_BIND, List.of(), List.of(
            // The trunk, a ground line, and four roots.
            Stroke.polyline(-0.22F, -0.88F, -0.22F, 0.18F),
            Stroke.polyline(0.22F, -0.88F, 0.22F, 0.18F),
            Stroke.polyline(-0.92F, 0.18F, 0.92F, 0.18F),
            Stroke.polyline(-0.22F, 0.18F, -0.78F, 0.70F),
            Stroke.polyline(-0.08F, 0.18F, -0.34F, 0.86F),
            Stroke.polyline(0.08F, 0.18F, 0.34F, 0.86F),
            Stroke.polyline(0.22F, 0.18F, 0.78F, 0.70F),
            // Three bands bound about the trunk.
            Stroke.polyline(-0.12F, -0.66F, 0.12F, -0.50F),
            Stroke.polyline(-0.12F, -0.36F, 0.12F, -0.20F),
            Stroke.polyline(-0.12F, -0.06F, 0.12F, 0.10F)));

    /**
     * The strokes come as one Stroke array, which List.of takes as its varargs, so the figure is a
     * list of twelve strokes like the others.
     */
    public static final Spell GRAFTING = ModSpells.register("grafting", ModGlyphs.BEARING_TOUCH,
            ModGlyphs.VERB_MEND, List.of(), List.of(
            new Stroke[]{
                    Stroke.polyline(-0.90F, 0.92F, 0.90F, 0.92F),
                    Stroke.polyline(-0.22F, 0.92F, -0.22F, -0.06F),
                    Stroke.polyline(0.22F, 0.92F, 0.22F, -0.06F),
                    Stroke.polyline(-0.22F, -0.06F, 0.0F, -0.34F),
                    Stroke.polyline(0.22F, -0.06F, 0.0F, -0.34F),
                    Stroke.polyline(0.0F, -0.34F, 0.16F, -0.92F),
                    Stroke.polyline(0.06F, -0.56F, -0.30F, -0.72F),
                    Stroke.polyline(0.10F, -0.72F, 0.44F, -0.58F),
                    Stroke.polyline(-0.32F, 0.02F, 0.32F, 0.02F),
                    Stroke.polyline(-0.32F, 0.16F, 0.32F, 0.16F),
                    Stroke.polyline(-0.32F, 0.30F, 0.32F, 0.30F),
                    Stroke.polyline(-0.32F, 0.44F, 0.32F, 0.44F)}));

    /**
     * Carries TEMPER_QUIET; the other figures carry either no temper or one of TEMPER_EXTEND and
     * TEMPER_CHAIN.
     */
    public static final Spell COPPICE = ModSpells.register("coppice", ModGlyphs.BEARING_ZONE,
            ModGlyphs.VERB_SEVER, List.of(ModGlyphs.TEMPER_QUIET), List.of(
            Stroke.polyline(-0.92F, 0.62F, 0.92F, 0.62F),
            Stroke.polyline(-0.30F, 0.62F, -0.30F, 0.14F),
            Stroke.polyline(0.30F, 0.62F, 0.30F, 0.14F),
            Stroke.polyline(-0.30F, 0.14F, 0.30F, 0.14F),
            Stroke.polyline(-0.16F, 0.14F, -0.46F, -0.62F),
            Stroke.polyline(0.0F, 0.14F, 0.02F, -0.78F),
            Stroke.polyline(0.16F, 0.14F, 0.46F, -0.62F),
            Stroke.polyline(-0.90F, 0.10F, -0.42F, 0.48F)));

    /**
     * The two branch lines start at the middle points of the first and third cracks, (−0.52, 0.30)
     * and (0.46, 0.34), so they join those cracks.
     */
    public static final Spell DRY_YEAR = ModSpells.register("dry_year", ModGlyphs.BEARING_ZONE,
            ModGlyphs.VERB_UNMAKE, List.of(), List.of(
            Stroke.polyline(-0.92F, -0.40F, 0.92F, -0.40F),
            Stroke.arc(0.0F, -0.40F, 0.32F, 180.0F, 180.0F),
            // Three jagged cracks, two of them branching.
            Stroke.polyline(-0.62F, -0.20F, -0.52F, 0.30F, -0.72F, 0.84F),
            Stroke.polyline(-0.08F, -0.16F, 0.06F, 0.36F, -0.06F, 0.88F),
            Stroke.polyline(0.56F, -0.20F, 0.46F, 0.34F, 0.66F, 0.84F),
            Stroke.polyline(-0.52F, 0.30F, -0.20F, 0.50F),
            Stroke.polyline(0.46F, 0.34F, 0.14F, 0.54F)));

    /**
     * Another array passed to List.of, giving eleven strokes; the six drop lines step 0.248 apart
     * in x and each slants 0.10 to the left over its length.
     */
    public static final Spell WET_YEAR = ModSpells.register("wet_year", ModGlyphs.BEARING_ZONE,
            ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_EXTEND), List.of(
            new Stroke[]{
                    Stroke.arc(0.0F, -0.52F, 0.40F, 180.0F, 180.0F),
                    Stroke.polyline(-0.40F, -0.52F, 0.40F, -0.52F),
                    // Six drops, slanting.
                    Stroke.polyline(-0.62F, -0.38F, -0.72F, -0.06F),
                    Stroke.polyline(-0.372F, -0.38F, -0.472F, -0.06F),
                    Stroke.polyline(-0.124F, -0.38F, -0.224F, -0.06F),
                    Stroke.polyline(0.124F, -0.38F, 0.024F, -0.06F),
                    Stroke.polyline(0.372F, -0.38F, 0.272F, -0.06F),
                    Stroke.polyline(0.62F, -0.38F, 0.52F, -0.06F),
                    // The field line.
                    Stroke.polyline(-0.92F, 0.30F, 0.92F, 0.30F),
                    Stroke.arc(0.0F, 0.30F, 0.30F, 0.0F, 180.0F),
                    Stroke.arc(0.0F, 0.30F, 0.55F, 0.0F, 180.0F)}));

    /**
     * The three small arcs share a radius of 0.13, a start of 200 and a sweep of 160, and differ
     * only in their centres.
     */
    public static final Spell POLLEN = ModSpells.register("pollen", ModGlyphs.BEARING_ZONE,
            ModGlyphs.VERB_MOVE, List.of(ModGlyphs.TEMPER_CHAIN), List.of(
            // A stem, a disc, two leaves, and three small arcs.
            Stroke.polyline(0.0F, 0.90F, 0.0F, 0.06F),
            Stroke.circle(0.0F, -0.22F, 0.26F),
            Stroke.polyline(0.0F, 0.52F, -0.36F, 0.30F),
            Stroke.polyline(0.0F, 0.36F, 0.36F, 0.14F),
            Stroke.arc(0.56F, -0.62F, 0.13F, 200.0F, 160.0F),
            Stroke.arc(0.78F, -0.34F, 0.13F, 200.0F, 160.0F),
            Stroke.arc(0.62F, -0.02F, 0.13F, 200.0F, 160.0F)));

    /**
     * Each bee is a four-point zigzag stepping 0.12 in x and swinging 0.20 in y.
     */
    public static final Spell BEEKEEPERS_WORD = ModSpells.register("beekeepers_word",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND, List.of(), List.of(
            // The hive: a dome, two posts, and a top.
            Stroke.arc(0.0F, 0.10F, 0.50F, 180.0F, 180.0F),
            Stroke.polyline(-0.50F, 0.10F, -0.50F, 0.60F),
            Stroke.polyline(0.50F, 0.10F, 0.50F, 0.60F),
            Stroke.polyline(-0.50F, 0.60F, 0.50F, 0.60F),
            // The entrance, and two bees: a zigzag each.
            Stroke.circle(0.0F, 0.42F, 0.11F),
            Stroke.polyline(-0.92F, -0.10F, -0.80F, -0.30F, -0.68F, -0.10F, -0.56F, -0.30F),
            Stroke.polyline(0.56F, -0.70F, 0.68F, -0.90F, 0.80F, -0.70F, 0.92F, -0.90F)));

    /**
     * Each flame is a three-point peak 0.28 wide that rises from y 0.28 to the line at 0.64; the
     * wavy line's points step 0.30 in x.
     */
    public static final Spell FROST_WATCH = ModSpells.register("frost_watch", ModGlyphs.BEARING_ZONE,
            ModGlyphs.VERB_WARD, List.of(ModGlyphs.TEMPER_EXTEND), List.of(
            // The watch-fire: three flames on a line over a wavy field line.
            Stroke.polyline(-0.92F, 0.64F, 0.92F, 0.64F),
            Stroke.polyline(-0.66F, 0.28F, -0.52F, 0.64F, -0.38F, 0.28F),
            Stroke.polyline(-0.14F, 0.28F, 0.0F, 0.64F, 0.14F, 0.28F),
            Stroke.polyline(0.38F, 0.28F, 0.52F, 0.64F, 0.66F, 0.28F),
            Stroke.polyline(-0.92F, -0.12F, -0.62F, -0.30F, -0.32F, -0.12F,
                    -0.02F, -0.30F, 0.28F, -0.12F, 0.58F, -0.30F, 0.88F, -0.12F),
            // Two short posts.
            Stroke.polyline(-0.45F, -0.90F, -0.45F, -0.50F),
            Stroke.polyline(0.45F, -0.90F, 0.45F, -0.50F)));

    // --- Effect colours -------------------------------------------------------------------------
    private static final int LOAM_BROWN = 0xFF8A5A2B;
    /**
     * Like LOAM_BROWN above, every colour constant has FF in its top byte, and all of them are
     * passed as plain ints to the Sfx calls.
     */
    private static final int STRAW_GOLD = 0xFFE3C15A;
    private static final int RAKE_TAN = 0xFFC9A66B;
    private static final int RIME_PALE = 0xFFE6F0F4;
    private static final int GRAFT_GREEN = 0xFF7DC46A;
    private static final int SAWDUST = 0xFFD9C08E;
    private static final int DUST_GREY = 0xFFB9B2A4;
    private static final int LOAM_DARK = 0xFF4E3A28;
    private static final int POLLEN_GOLD = 0xFFF2D24A;
    private static final int HONEY_AMBER = 0xFFE8A62E;
    private static final int WARM_AIR = 0xFFF0B070;

    /** How far around the aim a log is looked for. */
    static final int LOOK = 2;
    /** The most logs one tree walk gathers. */
    static final int MOST_LOGS = 256;
    /** The most leaves one crown walk gathers. */
    static final int MOST_LEAVES = 400;
    /** How far from its log, on each axis, a crown may reach. */
    static final int CROWN = 7;

    /**
     * Binds each figure to a fresh effect object, then gives Reading a supplier for the numbers
     * each figure's reading shows; the names given to Reading match the register names above.
     */
    public static void install() {
        SpellEffects.register(LONG_FURROW, new LongFurrow());
        SpellEffects.register(STANDING_HAY, new StandingHay());
        SpellEffects.register(WINDROW, new Windrow());
        SpellEffects.register(ROOTFAST, new Rootfast());
        SpellEffects.register(GRAFTING, new Grafting());
        SpellEffects.register(COPPICE, new Coppice());
        SpellEffects.register(DRY_YEAR, new DryYear());
        SpellEffects.register(WET_YEAR, new WetYear());
        SpellEffects.register(POLLEN, new Pollen());
        SpellEffects.register(BEEKEEPERS_WORD, new BeekeepersWord());
        SpellEffects.register(FROST_WATCH, new FrostWatch());
        // The numbers each figure's reading shows.
        Reading.formatEffect("long_furrow", () -> new Object[]{LongFurrow.REACH});
        Reading.formatEffect("standing_hay", () -> new Object[]{StandingHay.REACH});
        Reading.formatEffect("windrow", () -> new Object[]{Windrow.REACH});
        Reading.formatEffect("rootfast", () -> new Object[]{20});
        Reading.formatEffect("grafting", () -> new Object[]{Grafting.PER_TICK});
        Reading.formatEffect("coppice", () -> new Object[]{Coppice.REACH});
        Reading.formatEffect("dry_year", () -> new Object[]{DryYear.REACH, 7});
        Reading.formatEffect("wet_year", () -> new Object[]{WetYear.REACH, 7});
        // Pollen shows two numbers: the field radius and the farthest a mate may be.
        Reading.formatEffect("pollen", () -> new Object[]{Pollen.REACH, Pollen.NEAR});
        Reading.formatEffect("beekeepers_word", () -> new Object[]{BeekeepersWord.REACH, 20});
        Reading.formatEffect("frost_watch", () -> new Object[]{10, FrostWatch.REACH});
    }

    // --- Reading the world --------------------------------------------------------------------

    /** The compass point a body most nearly faces — farm rows stand to the axes only. */
    public static Direction compass(Vec3 look) {
        // Compares the sizes of the first and third components, then takes the sign of the larger
        // one. A tie goes to the first axis, and a zero counts as positive. For a look of (0.3,
        // −0.5, −0.8), 0.3 < 0.8 and the third part is negative, so NORTH. A look straight up,
        // with both parts zero, gives EAST.
        return Math.abs(look.f_82479_) >= Math.abs(look.f_82481_)
                ? (look.f_82479_ >= 0.0 ? Direction.EAST : Direction.WEST)
                : (look.f_82481_ >= 0.0 ? Direction.SOUTH : Direction.NORTH);
    }

    /** The horizontal unit of a look, or south when the look is straight up or down. */
    public static Vec3 flat(Vec3 look) {
        // Drops the vertical part and normalises what is left; under a squared length of 1.0E-6
        // the look counts as vertical. For example, (3, 9, 4) becomes (0.6, 0, 0.8).
        Vec3 along = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        return along.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : along.m_82541_();
    }

    /** A block's integer "age" property, if it has one. */
    @Nullable
    public static IntegerProperty ageOf(BlockState state) {
        // Returns the first integer property named exactly "age", in the order the state lists its
        // properties; an integer property with any other name does not count.
        for (Property<?> property : state.m_61147_()) {
            if (property instanceof IntegerProperty age && property.m_61708_().equals("age")) {
                return age;
            }
        }
        return null;
    }

    /** The top of an age scale. */
    private static int most(IntegerProperty age) {
        // Takes the largest value the property allows, so a scale from 0 to 7 gives 7; an empty
        // set of values gives 0.
        return age.m_6908_().stream().max(Integer::compareTo).orElse(0);
    }

    /** The nearest log within two blocks of the aim. */
    @Nullable
    public static BlockPos nearestLog(ServerLevel level, BlockPos middle) {
        // Walks the positions BlockPos.m_121925_ yields around middle, with LOOK on each axis, and
        // returns the first one with the log tag. Which log counts as nearest is set by that
        // walk's order. The hit is passed through m_7949_ before it is kept, as is every position
        // this class keeps from such a walk.
        for (BlockPos seat : BlockPos.m_121925_(middle, LOOK, LOOK, LOOK)) {
            if (level.m_8055_(seat).m_204336_(BlockTags.f_13106_)) {
                return seat.m_7949_();
            }
        }
        return null;
    }

    /**
     * The whole tree from one log: a bounded flood over every log touching by a face, edge or
     * corner, up to {@link #MOST_LOGS}.
     */
    public static List<BlockPos> tree(ServerLevel level, BlockPos log) {
        // A breadth-first walk. seen marks every position ever queued, so each one is tested once.
        // A non-log is marked but not expanded, which keeps the walk to connected logs. The cap
        // counts logs found, not positions queued.
        List<BlockPos> found = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> open = new ArrayDeque<>();
        open.add(log.m_7949_());
        seen.add(log.m_7949_());
        while (!open.isEmpty() && found.size() < MOST_LOGS) {
            BlockPos here = open.poll();
            if (!level.m_8055_(here).m_204336_(BlockTags.f_13106_)) {
                continue;
            }
            found.add(here);
            // Each log queues all its cube neighbours from −1 to +1 on every axis (the log itself
            // is already in seen), so diagonal branches stay joined.
            for (BlockPos next : BlockPos.m_121940_(here.m_7918_(-1, -1, -1), here.m_7918_(1, 1, 1))) {
                BlockPos fixed = next.m_7949_();
                if (seen.add(fixed)) {
                    open.add(fixed);
                }
            }
        }
        return found;
    }

    /**
     * The crown of a tree — the leaves walked outward from the logs, kept within {@link #CROWN}
     * blocks of {@code around} on each axis and bounded by {@link #MOST_LEAVES}.
     */
    public static List<BlockPos> crownOf(ServerLevel level, List<BlockPos> trunk, BlockPos around) {
        List<BlockPos> found = new ArrayList<>();
        // Seeding seen with the trunk keeps every log out of the queue, so only non-log positions
        // are ever tested.
        Set<BlockPos> seen = new HashSet<>(trunk);
        Deque<BlockPos> open = new ArrayDeque<>();
        // Every position that touches any log starts the queue; leaves found from there spread the
        // walk through the crown.
        for (BlockPos log : trunk) {
            for (BlockPos next : BlockPos.m_121940_(log.m_7918_(-1, -1, -1), log.m_7918_(1, 1, 1))) {
                BlockPos fixed = next.m_7949_();
                if (seen.add(fixed)) {
                    open.add(fixed);
                }
            }
        }
        // Stops once MOST_LEAVES leaves are found, even if positions remain queued.
        while (!open.isEmpty() && found.size() < MOST_LEAVES) {
            BlockPos here = open.poll();
            // Only leaves near the tree count, so neighbouring groves are not walked.
            if (Math.abs(here.m_123341_() - around.m_123341_()) > CROWN
                    || Math.abs(here.m_123342_() - around.m_123342_()) > CROWN
                    || Math.abs(here.m_123343_() - around.m_123343_()) > CROWN) {
                continue;
            }
            // With around at (10, 64, 10), a leaf at (18, 66, 10) is 8 away on x, so the check
            // above skips it and it is never counted or expanded. Within the box, only leaves
            // extend the walk; anything else is dropped.
            if (level.m_8055_(here).m_204336_(BlockTags.f_13035_)) {
                found.add(here);
                for (BlockPos next : BlockPos.m_121940_(here.m_7918_(-1, -1, -1), here.m_7918_(1, 1, 1))) {
                    BlockPos fixed = next.m_7949_();
                    if (seen.add(fixed)) {
                        open.add(fixed);
                    }
                }
            }
        }
        return found;
    }

    /** Whether a block lies within a horizontal radius of {@code middle} and two blocks of its height. */
    private static boolean within(BlockPos middle, BlockPos pos, int reach) {
        // The horizontal test uses squared distance, so the area is a disc. From (0, 64, 0) with
        // reach 6, (4, 65, 4) gives 32 ≤ 36 and passes, while (5, 64, 4) gives 41 and fails. The
        // height test allows 2 up or down, a slab five blocks tall.
        int dx = pos.m_123341_() - middle.m_123341_();
        int dz = pos.m_123343_() - middle.m_123343_();
        return dx * dx + dz * dz <= reach * reach && Math.abs(pos.m_123342_() - middle.m_123342_()) <= 2;
    }

    // --- Long Furrow: a tilled row ahead of the caster -----------------------------------------

    private static final class LongFurrow implements SpellEffects.Effect {
        /**
         * REACH is how many steps ahead furrow tries. PER_TICK is how many row blocks Toil handles
         * each tick. FURROW_AFTER is added to the drawing's life after the row.
         */
        static final int REACH = 24;
        static final int PER_TICK = 1;
        static final int FURROW_AFTER = 60;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The row runs from the caster's own feet along the compass point of the look; the aim
            // point at is not used.
            Direction along = compass(caster.m_20154_());
            BlockPos foot = BlockPos.m_274446_(caster.m_20182_());
            List<BlockPos> row = furrow(level, foot, along);
            if (row.isEmpty()) {
                say(caster, "message.inkwright.long_furrow.nothing");
                return;
            }
            // The drawing spans the first and last row blocks, lifted 0.55 above each.
            Vec3 head = Vec3.m_82512_(row.get(0)).m_82520_(0, 0.55, 0);
            Vec3 tail = Vec3.m_82512_(row.get(row.size() - 1)).m_82520_(0, 0.55, 0);
            // The key is built from the dimension, both ends and the time of casting. The life
            // covers the Toil run plus FURROW_AFTER: a full row of 24 blocks at PER_TICK 1 gives
            // 24 + 60 = 84.
            int key = Sfx.standingKey(level.m_46472_(), head, tail, level.m_46467_());
            int life = row.size() / PER_TICK + FURROW_AFTER;
            // LONG_FURROW, the key and the life are given to Sfx.as, and try-with-resources closes
            // that scope right after the arc, before the smoke and the sound.
            try (Sfx.As as = Sfx.as(LONG_FURROW, key, life)) {
                Sfx.arc(level, head, tail, LOAM_BROWN);
            }
            Sfx.smoke(level, head, 0.6, LOAM_BROWN, 20);
            level.m_5594_(null, row.get(0), SoundEvents.f_11955_, SoundSource.BLOCKS, 0.9F, 0.8F);
            // The share walks down the row one block a tick.
            Toil.over(level, row.iterator(), PER_TICK, seat -> {
                // The step re-reads the block and the block above it when it runs, instead of
                // trusting the earlier scan, so a seat that has changed or is covered is passed
                // over.
                BlockState turned = tilled(level.m_8055_(seat));
                if (turned != null && level.m_8055_(seat.m_7494_()).m_60795_()) {
                    // Uses flag 3 here. Most block writes in this class use 2; Dry Year's turns to
                    // air and Frost Watch's thaws use 3.
                    level.m_7731_(seat, turned, 3);
                    try (Sfx.As fresh = Sfx.as(LONG_FURROW)) {
                        Sfx.fracture(level, Vec3.m_82512_(seat).m_82520_(0, 0.5, 0), 0.6, LOAM_BROWN);
                    }
                }
            });
            // The count is the planned row, so it can exceed the blocks actually tilled when some
            // steps find their seat changed.
            tell(caster, "message.inkwright.long_furrow.turned", row.size());
        }
    }

    /**
     * What a hoe makes of a block: the first kinds turn to farmland, the second to dirt, and
     * anything else gives null.
     */
    @Nullable
    public static BlockState tilled(BlockState state) {
        // The block the next branch returns is also one of these three, so a block turned to it
        // here tills to farmland on a second pass.
        if (state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_152481_)) {
            return Blocks.f_50093_.m_49966_();
        }
        if (state.m_60713_(Blocks.f_50546_) || state.m_60713_(Blocks.f_152549_)) {
            return Blocks.f_50493_.m_49966_();
        }
        return null;
    }

    /**
     * The furrow's path: each step ahead along the row, the first tillable block with air above
     * it at one below, level with, or two below the feet.
     */
    public static List<BlockPos> furrow(ServerLevel level, BlockPos foot, Direction along) {
        List<BlockPos> row = new ArrayList<>();
        // Each step moves one block further along the compass point. A step with no tillable seat
        // is skipped, so the row can have gaps and holds at most REACH blocks.
        for (int step = 1; step <= LongFurrow.REACH; step++) {
            BlockPos ahead = foot.m_5484_(along, step);
            // Depths are tried in the order 1, 0, 2 below the step, and the first hit wins. With
            // the feet at y 64, a step tills at 63 if it can, else at 64, else at 62.
            for (int drop : new int[]{1, 0, 2}) {
                BlockPos seat = ahead.m_6625_(drop);
                if (tilled(level.m_8055_(seat)) != null && level.m_8055_(seat.m_7494_()).m_60795_()) {
                    row.add(seat.m_7949_());
                    break;
                }
            }
        }
        return row;
    }

    // --- Standing Hay: ripe crops cut and replanted ---------------------------------------------

    private static final class StandingHay implements SpellEffects.Effect {
        static final int REACH = 6;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The area centres on the aim point; across only sets the direction of each slash
            // drawing.
            BlockPos middle = BlockPos.m_274446_(at);
            Vec3 across = flat(caster.m_20154_());
            int cut = 0;
            // Scans the box REACH out horizontally and 2 up and down; within trims it to the disc,
            // and unripe or ageless blocks are skipped.
            for (BlockPos seat : BlockPos.m_121940_(middle.m_7918_(-REACH, -2, -REACH),
                    middle.m_7918_(REACH, 2, REACH))) {
                if (!within(middle, seat, REACH) || !ripe(level.m_8055_(seat))) {
                    continue;
                }
                BlockPos fixed = seat.m_7949_();
                // reap resets the crop before its drops are laid. Here the drops are lifted 0.2,
                // and lay adds another 0.2.
                for (ItemStack sheaf : reap(level, fixed)) {
                    lay(level, Vec3.m_82539_(fixed).m_82520_(0, 0.2, 0), sheaf);
                }
                cut++;
                Sfx.slash(level, Vec3.m_82512_(fixed), across, 0.0F, 0.8, STRAW_GOLD);
            }
            // The shockwave is drawn even when nothing is cut.
            Sfx.shockwave(level, at, REACH, STRAW_GOLD);
            if (cut == 0) {
                say(caster, "message.inkwright.standing_hay.nothing");
                return;
            }
            level.m_5594_(null, middle, SoundEvents.f_11838_, SoundSource.BLOCKS, 1.0F, 0.9F);
            tell(caster, "message.inkwright.standing_hay.cut", cut);
        }
    }

    /** Whether a block's age is at its most. */
    public static boolean ripe(BlockState state) {
        // A crop at age 7 on a 0–7 scale is ripe, and so is anything above the top. A block with
        // no integer "age" property is never ripe.
        IntegerProperty age = ageOf(state);
        return age != null && state.m_61143_(age) >= most(age);
    }

    /**
     * A crop's drops, less one of its own seed, which stays behind as the replanting: the block's
     * age is set back to its default, and its other properties are kept.
     */
    public static List<ItemStack> reap(ServerLevel level, BlockPos seat) {
        BlockState state = level.m_8055_(seat);
        // Drops are worked out from the state before it is changed, then copied into an ArrayList
        // so they can be shrunk and filtered.
        List<ItemStack> drops = new ArrayList<>(Block.m_49869_(state, level, seat, null));
        // The seed is the stack m_7397_ gives for this block at this spot. Only the first drop of
        // that same item loses one, so drops of [crop×1, seed×2] leave [crop×1, seed×1]. An empty
        // seed skips the shrink.
        ItemStack seed = state.m_60734_().m_7397_(level, seat, state);
        for (ItemStack drop : drops) {
            if (!seed.m_41619_() && drop.m_150930_(seed.m_41720_())) {
                drop.m_41774_(1);
                break;
            }
        }
        // A seed stack shrunk to nothing is removed here, so callers never receive an empty stack.
        drops.removeIf(ItemStack::m_41619_);
        IntegerProperty age = ageOf(state);
        // With an age property, only the age goes back to the default state's age and every other
        // property stays. Without one, the whole block returns to its default. The write uses flag
        // 2.
        level.m_7731_(seat, age == null ? state.m_60734_().m_49966_()
                : state.m_61124_(age, state.m_60734_().m_49966_().m_61143_(age)), 2);
        return drops;
    }

    // --- Windrow: loose items raked into a line -------------------------------------------------

    private static final class Windrow implements SpellEffects.Effect {
        /**
         * REACH is the corridor's length ahead, HALF_WIDTH its half-width, and SPACING the gap
         * between items once they are laid in line.
         */
        static final int REACH = 16;
        static final double HALF_WIDTH = 1.5;
        static final double SPACING = 0.35;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 feet = caster.m_20182_();
            Vec3 along = flat(caster.m_20154_());
            // The box runs from the feet to REACH ahead and is widened by HALF_WIDTH + 0.5 on each
            // horizontal side and by 2 up and down. It only narrows the entity query; inWindrow
            // makes the exact cut.
            AABB corridor = new AABB(feet, feet.m_82549_(along.m_82490_(REACH)))
                    .m_82377_(HALF_WIDTH + 0.5, 2.0, HALF_WIDTH + 0.5);
            List<ItemEntity> loose = new ArrayList<>();
            for (ItemEntity item : level.m_45976_(ItemEntity.class, corridor)) {
                if (inWindrow(feet, along, item.m_20182_())) {
                    loose.add(item);
                }
            }
            if (loose.isEmpty()) {
                say(caster, "message.inkwright.windrow.nothing");
                return;
            }
            // Sorted by squared distance from the feet, so the nearest item takes the first slot.
            loose.sort(Comparator.comparingDouble(other -> other.m_20238_(feet)));
            for (int i = 0; i < loose.size(); i++) {
                ItemEntity item = loose.get(i);
                Vec3 was = item.m_20182_();
                // Item i lies 0.6 + i × 0.35 ahead at the height of the feet, so five items end at
                // 0.6, 0.95, 1.3, 1.65 and 2.0.
                Vec3 lies = feet.m_82549_(along.m_82490_(0.6 + i * SPACING));
                item.m_6034_(lies.f_82479_, lies.f_82480_, lies.f_82481_);
                // Motion is zeroed and m_32010_(10) is applied, the same pair lay uses for dropped
                // stacks.
                item.m_20256_(Vec3.f_82478_);
                item.m_32010_(10);
                Sfx.arc(level, was.m_82520_(0, 0.3, 0), lies.m_82520_(0, 0.3, 0), RAKE_TAN);
            }
            Sfx.burst(level, feet.m_82520_(0, 0.2, 0), 0.5, RAKE_TAN);
            Sfx.orbit(level, feet.m_82520_(0, 0.2, 0), Orbit.Look.WEAVE, 1.4, RAKE_TAN, 30);
            level.m_5594_(null, BlockPos.m_274446_(feet), SoundEvents.f_12457_, SoundSource.PLAYERS, 0.8F, 0.8F);
            tell(caster, "message.inkwright.windrow.gathered", loose.size());
        }
    }

    /** Whether a point lies in the corridor ahead — within the half-width of the forward axis. */
    public static boolean inWindrow(Vec3 feet, Vec3 along, Vec3 point) {
        // Works on the horizontal offset only; ahead is its projection on along, which must be a
        // unit vector, as flat returns. With along (1, 0, 0), an item 3 ahead and 1 to the side
        // gives ahead 3 and a side distance of 1 ≤ 1.5, so it is in. An item behind the feet gives
        // ahead < 0 and is out.
        Vec3 to = new Vec3(point.f_82479_ - feet.f_82479_, 0.0, point.f_82481_ - feet.f_82481_);
        double ahead = to.m_82526_(along);
        if (ahead < 0.0 || ahead > Windrow.REACH) {
            return false;
        }
        return to.m_82546_(along.m_82490_(ahead)).m_82553_() <= Windrow.HALF_WIDTH;
    }

    // --- Rootfast: a tree no other hand can fell ------------------------------------------------

    private static final class Rootfast implements SpellEffects.Effect {
        /**
         * HOLDING is how long the grips and the drawing last after the cast; BEAT is the redraw
         * interval keepTrees passes to Sfx.onBeat.
         */
        static final int HOLDING = 24000;
        static final int BEAT = 40;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // With no log near the aim, nothing is held or drawn.
            BlockPos log = nearestLog(level, BlockPos.m_274446_(at));
            if (log == null) {
                say(caster, "message.inkwright.rootfast.no_tree");
                return;
            }
            List<BlockPos> trunk = tree(level, log);
            long until = level.m_46467_() + HOLDING;
            int lowest = Integer.MAX_VALUE;
            int highest = Integer.MIN_VALUE;
            // Every log of the walked tree gets a grip for the caster, which replaces any grip
            // already on it. The loop also tracks the lowest and highest log heights for the
            // drawing.
            for (BlockPos each : trunk) {
                HELD.put(each, new Grip(level.m_46472_(), caster.m_20148_(), until));
                lowest = Math.min(lowest, each.m_123342_());
                highest = Math.max(highest, each.m_123342_());
            }
            // toward is the flat direction from the log to the caster; the frost is placed 0.51
            // out on that side of the log.
            Vec3 toward = flat(caster.m_20182_().m_82546_(Vec3.m_82512_(log)));
            Vec3 face = Vec3.m_82512_(log).m_82549_(toward.m_82490_(0.51));
            Sfx.frost(level, face, toward, 1.2, RIME_PALE);
            // The drawing is a vertical line in the chosen log's column, starting at the lowest
            // log's height. Logs from y 64 to 70 give a height of 1 + 70 − 64 = 7.
            Vec3 base = new Vec3(log.m_123341_() + 0.5, lowest, log.m_123343_() + 0.5);
            // List.copyOf gives the record its own unmodifiable list of the trunk.
            Tree held = new Tree(level.m_46472_(), log, base, 1.0 + highest - lowest, until, List.copyOf(trunk));
            // A tree held again replaces its older drawing.
            Set<BlockPos> logs = new HashSet<>(trunk);
            // Any standing tree in the same dimension that shares even one log is removed, and its
            // drawing is taken down. Grips on logs that only the older tree had stay in HELD until
            // looked up after they lapse.
            Iterator<Tree> older = TREES.iterator();
            while (older.hasNext()) {
                Tree was = older.next();
                if (was.dimension().equals(held.dimension()) && was.trunk().stream().anyMatch(logs::contains)) {
                    older.remove();
                    Sfx.unstand(level, was.base(), ROOTFAST, treeKey(was), was.height());
                }
            }
            TREES.add(held);
            // Drawn once straight away; keepTrees redraws it on later beats.
            drawTree(level, held, level.m_46467_());
            level.m_5594_(null, log, SoundEvents.f_144203_, SoundSource.BLOCKS, 0.8F, 0.6F);
            // Reports how many logs are held, which MOST_LOGS caps.
            tell(caster, "message.inkwright.rootfast.held", trunk.size());
        }
    }

    /**
     * One log's hold: the dimension, the holder's UUID, and the time after which the hold lapses.
     */
    private record Grip(ResourceKey<Level> dimension, UUID holder, long until) {
    }

    /** Every held log, with who holds it and until when. */
    private static final Map<BlockPos, Grip> HELD = new HashMap<>();

    /**
     * A held tree's drawing: its dimension, the chosen log, the line's base and height, the end
     * time, and the trunk used both for the felled check and for overlap with newer holds.
     */
    private record Tree(ResourceKey<Level> dimension, BlockPos log, Vec3 base, double height, long until,
                        List<BlockPos> trunk) {
    }

    /** The held trees whose drawings stand. */
    private static final List<Tree> TREES = new ArrayList<>();

    /**
     * The life comes from Sfx.standingLife over BEAT, now and the end time. The drawing is made
     * under the tree's key, the same key the unstand calls rebuild.
     */
    private static void drawTree(ServerLevel level, Tree tree, long now) {
        int key = treeKey(tree);
        int life = Sfx.standingLife(Rootfast.BEAT, now, tree.until());
        try (Sfx.As as = Sfx.as(ROOTFAST, key, life)) {
            Sfx.arc(level, tree.base(), tree.base().m_82520_(0, tree.height(), 0), RIME_PALE);
        }
    }

    /**
     * The key depends only on the dimension, the chosen log and the end time, so keepTrees and
     * Rootfast's replace loop rebuild the key the drawing was made with.
     */
    private static int treeKey(Tree tree) {
        return Sfx.standingKey(tree.dimension(), tree.log(), tree.until());
    }

    /** Redraws the held trees on their beat, and drops those expired, felled, or in unloaded levels. */
    public static void keepTrees(MinecraftServer server, long now) {
        // A tree whose level is missing is dropped without unstand, since there is no level to
        // pass. An expired tree is taken down. Otherwise the felled check and the redraw happen
        // only on the tree's beat, and only when Sfx.watched returns true for its base and height.
        Iterator<Tree> walking = TREES.iterator();
        while (walking.hasNext()) {
            Tree tree = walking.next();
            ServerLevel level = server.m_129880_(tree.dimension());
            if (level == null) {
                walking.remove();
                continue;
            }
            int key = treeKey(tree);
            if (now > tree.until()) {
                walking.remove();
                Sfx.unstand(level, tree.base(), ROOTFAST, key, tree.height());
                continue;
            }
            if (Sfx.onBeat(now, Rootfast.BEAT, key) && Sfx.watched(level, tree.base(), tree.height())) {
                // A felled tree is dropped early; the grips on its logs are left in HELD.
                if (felled(level, tree)) {
                    walking.remove();
                    Sfx.unstand(level, tree.base(), ROOTFAST, key, tree.height());
                    continue;
                }
                drawTree(level, tree, now);
            }
        }
    }

    /** Whether every log of a held tree is loaded and gone. */
    private static boolean felled(ServerLevel level, Tree tree) {
        // An unloaded log answers false, so a tree partly in unloaded chunks counts as standing,
        // and so does a tree with a single log still in place.
        for (BlockPos each : tree.trunk()) {
            if (!level.m_46749_(each) || level.m_8055_(each).m_204336_(BlockTags.f_13106_)) {
                return false;
            }
        }
        return true;
    }

    /** Who holds a block, if a grip on it stands; an expired grip is dropped. */
    @Nullable
    public static UUID holderOf(ServerLevel level, BlockPos pos) {
        // The dimension key is compared with ==. Expiry is lazy: a grip past its time is removed
        // only when looked up here.
        Grip grip = HELD.get(pos);
        if (grip != null && grip.dimension() == level.m_46472_()) {
            if (level.m_46467_() > grip.until()) {
                HELD.remove(pos);
                return null;
            }
            return grip.holder();
        }
        return null;
    }

    /** Whether a held block refuses a hand — any hand but its holder's, and every unowned blast. */
    public static boolean refuses(ServerLevel level, BlockPos pos, @Nullable Player hand) {
        // With no hand, as for explosions, any standing grip refuses. With a hand, only the holder
        // passes. A block without a grip never refuses.
        UUID holder = holderOf(level, pos);
        return holder != null && (hand == null || !holder.equals(hand.m_20148_()));
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // The whole handler runs inside an Sfx.As scope for ROOTFAST, so the frost drawn on a
        // refusal falls under it; an empty HELD skips the rest.
        try (Sfx.As as = Sfx.as(ROOTFAST)) {
            if (HELD.isEmpty() || !(event.getLevel() instanceof ServerLevel level)
                    || !refuses(level, event.getPos(), event.getPlayer())) {
                return;
            }
            // The break is cancelled for anyone but the holder; only a ServerPlayer is shown the
            // frost and the message.
            event.setCanceled(true);
            if (event.getPlayer() instanceof ServerPlayer hand) {
                Sfx.frost(level, Vec3.m_82512_(event.getPos()), 0.8, RIME_PALE);
                say(hand, "message.inkwright.rootfast.refused");
            }
        }
    }

    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        // Held blocks are taken out of the blast's list whoever set it off, because refuses is
        // asked with no hand.
        if (!HELD.isEmpty() && event.getLevel() instanceof ServerLevel level) {
            event.getAffectedBlocks().removeIf(pos -> refuses(level, pos, null));
        }
    }

    // --- Grafting: a crown turned to another wood's leaves -------------------------------------

    private static final class Grafting implements SpellEffects.Effect {
        /**
         * How many leaves Toil changes each tick.
         */
        static final int PER_TICK = 24;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The main-hand stack must be a listed cutting. It is shrunk further down only once at
            // least one leaf is sure to change.
            ItemStack held = caster.m_21205_();
            Block leaves = leavesOf(held.m_41720_());
            if (leaves == null) {
                say(caster, "message.inkwright.grafting.no_cutting");
                return;
            }
            BlockPos log = nearestLog(level, BlockPos.m_274446_(at));
            if (log == null) {
                say(caster, "message.inkwright.grafting.no_trunk");
                return;
            }
            // The crown is walked from the whole tree of that log and boxed around the log itself.
            List<BlockPos> crown = crownOf(level, tree(level, log), log);
            if (crown.isEmpty()) {
                say(caster, "message.inkwright.grafting.bare");
                return;
            }
            List<BlockPos> changing = new ArrayList<>();
            // The sums collect the centre of every crown leaf, changed or not, to place the haze.
            // Leaves at (0, 70, 0) and (2, 70, 0) give (1.5, 70.5, 0.5).
            double sumX = 0.0;
            double sumY = 0.0;
            double sumZ = 0.0;
            for (BlockPos leaf : crown) {
                sumX += leaf.m_123341_() + 0.5;
                sumY += leaf.m_123342_() + 0.5;
                sumZ += leaf.m_123343_() + 0.5;
                // Leaves already of the target kind count toward the centre but are not changed;
                // if every leaf is already of that kind, nothing is spent.
                if (!level.m_8055_(leaf).m_60713_(leaves)) {
                    changing.add(leaf);
                }
            }
            if (changing.isEmpty()) {
                say(caster, "message.inkwright.grafting.same");
                return;
            }
            // One cutting is spent per cast, however many leaves change.
            held.m_41774_(1);
            // Ordered nearest to the chosen log first, by squared distance, so the change spreads
            // outward from it.
            changing.sort(Comparator.comparingDouble(leaf -> leaf.m_123331_(log)));
            Toil.over(level, changing.iterator(), PER_TICK, leaf -> {
                BlockState was = level.m_8055_(leaf);
                // Each step re-checks that the block still has the leaves tag and is not yet the
                // target kind.
                if (was.m_204336_(BlockTags.f_13035_) && !was.m_60713_(leaves)) {
                    level.m_7731_(leaf, grafted(was, leaves), 2);
                }
            });
            Vec3 toward = flat(caster.m_20182_().m_82546_(Vec3.m_82512_(log)));
            Sfx.fracture(level, Vec3.m_82512_(log).m_82549_(toward.m_82490_(0.51)), toward, 0.8, GRAFT_GREEN);
            Sfx.haze(level, new Vec3(sumX / crown.size(), sumY / crown.size(), sumZ / crown.size()), 1.5,
                    GRAFT_GREEN, 60);
            level.m_5594_(null, log, SoundEvents.f_144057_, SoundSource.BLOCKS, 0.9F, 0.7F);
            tell(caster, "message.inkwright.grafting.knit", changing.size());
        }
    }

    /** Each cutting and the leaves it grafts. */
    private static final Map<Item, Block> CUTTINGS = new LinkedHashMap<>();

    static {
        // Ten pairs, kept in insertion order. An item not listed gives null from leavesOf, and
        // Grafting stops with the no-cutting message.
        CUTTINGS.put(Items.f_42799_, Blocks.f_50050_);
        CUTTINGS.put(Items.f_42800_, Blocks.f_50051_);
        CUTTINGS.put(Items.f_42801_, Blocks.f_50052_);
        CUTTINGS.put(Items.f_41826_, Blocks.f_50053_);
        CUTTINGS.put(Items.f_41827_, Blocks.f_50054_);
        CUTTINGS.put(Items.f_41828_, Blocks.f_50055_);
        CUTTINGS.put(Items.f_271375_, Blocks.f_271115_);
        CUTTINGS.put(Items.f_220175_, Blocks.f_220838_);
        CUTTINGS.put(Items.f_151012_, Blocks.f_152470_);
        CUTTINGS.put(Items.f_151013_, Blocks.f_152471_);
    }

    @Nullable
    public static Block leavesOf(Item cutting) {
        return CUTTINGS.get(cutting);
    }

    /** The new leaves, keeping the old leaves' distance, persistence and waterlogging. */
    public static BlockState grafted(BlockState was, Block leaves) {
        // Starts from the target's default state and copies each of the three properties only when
        // both states have it; for anything missing, the target's default stays.
        BlockState out = leaves.m_49966_();
        if (was.m_61138_(LeavesBlock.f_54418_) && out.m_61138_(LeavesBlock.f_54418_)) {
            out = out.m_61124_(LeavesBlock.f_54418_, was.m_61143_(LeavesBlock.f_54418_));
        }
        if (was.m_61138_(LeavesBlock.f_54419_) && out.m_61138_(LeavesBlock.f_54419_)) {
            out = out.m_61124_(LeavesBlock.f_54419_, was.m_61143_(LeavesBlock.f_54419_));
        }
        if (was.m_61138_(BlockStateProperties.f_61362_) && out.m_61138_(BlockStateProperties.f_61362_)) {
            out = out.m_61124_(BlockStateProperties.f_61362_, was.m_61143_(BlockStateProperties.f_61362_));
        }
        return out;
    }

    // --- Coppice: trees felled to their stumps --------------------------------------------------

    private static final class Coppice implements SpellEffects.Effect {
        /**
         * REACH bounds the stump search; PER_TICK is how many queued steps, leaves and logs alike,
         * Toil runs each tick.
         */
        static final int REACH = 6;
        static final int PER_TICK = 40;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            List<BlockPos> stumps = new ArrayList<>();
            for (BlockPos seat : BlockPos.m_121940_(middle.m_7918_(-REACH, -2, -REACH),
                    middle.m_7918_(REACH, 2, REACH))) {
                // Every stump in the disc is collected, even several that belong to one tree.
                if (within(middle, seat, REACH) && isStump(level, seat)) {
                    stumps.add(seat.m_7949_());
                }
            }
            if (stumps.isEmpty()) {
                say(caster, "message.inkwright.coppice.no_tree");
                return;
            }
            List<Runnable> steps = new ArrayList<>();
            Set<BlockPos> taken = new HashSet<>();
            int trees = 0;
            // taken holds every log of the trees already planned. A tree with four stumps, as a
            // 2×2 trunk can have, is therefore planned and counted once.
            for (BlockPos stump : stumps) {
                if (taken.contains(stump)) {
                    continue;
                }
                List<BlockPos> trunk = tree(level, stump);
                taken.addAll(trunk);
                plan(level, stump, trunk, steps);
                trees++;
            }
            // All trees' steps run in one queue in planning order: a tree's leaves, then its logs,
            // then its timber drop, then the next tree.
            Toil.over(level, steps.iterator(), PER_TICK, Runnable::run);
            level.m_5594_(null, middle, SoundEvents.f_12630_, SoundSource.BLOCKS, 0.5F, 0.6F);
            // Counts the trees planned, not the trees actually cut.
            tell(caster, "message.inkwright.coppice.felled", trees);
        }
    }

    /** Whether a log stands on solid non-tree ground with another log above it. */
    public static boolean isStump(ServerLevel level, BlockPos seat) {
        if (!level.m_8055_(seat).m_204336_(BlockTags.f_13106_)) {
            return false;
        }
        // The block below must be something other than air, logs or leaves, and the block above
        // must be a log; a lone log with nothing above it is not a stump.
        BlockState below = level.m_8055_(seat.m_7495_());
        return !below.m_60795_() && !below.m_204336_(BlockTags.f_13106_) && !below.m_204336_(BlockTags.f_13035_)
                && level.m_8055_(seat.m_7494_()).m_204336_(BlockTags.f_13106_);
    }

    /**
     * Queues one tree's felling: its crown, then its logs above the stump from the top down, then
     * the felled timber laid at the stump.
     */
    private static void plan(ServerLevel level, BlockPos stump, List<BlockPos> trunk, List<Runnable> steps) {
        // The crown is boxed CROWN around the stump, so leaves more than 7 blocks above it are not
        // cleared.
        List<BlockPos> crown = crownOf(level, trunk, stump);
        List<BlockPos> falling = new ArrayList<>();
        int top = stump.m_123342_();
        // A trunk log that is itself a stump, judged now before anything is cut, is left standing.
        // top is the highest falling log, or the stump's own height if no log falls.
        for (BlockPos log : trunk) {
            if (!isStump(level, log)) {
                falling.add(log);
                top = Math.max(top, log.m_123342_());
            }
        }
        // Highest first, so the trunk comes down from the top.
        falling.sort(Comparator.comparingInt(Vec3i::m_123342_).reversed());
        // The timber item is the stump block's own item, read once at planning time.
        Item timber = level.m_8055_(stump).m_60734_().m_5456_();
        // A one-slot array lets the queued lambdas count felled logs, since locals they capture
        // must be effectively final.
        int[] felled = {0};
        for (BlockPos leaf : crown) {
            steps.add(() -> {
                // A leaf step clears only what still has the leaves tag when it runs, using flag
                // 2; no drops are made.
                if (level.m_8055_(leaf).m_204336_(BlockTags.f_13035_)) {
                    level.m_7731_(leaf, Blocks.f_50016_.m_49966_(), 2);
                }
            });
        }
        for (BlockPos log : falling) {
            steps.add(() -> {
                // Only logs still present when the step runs are cleared and counted, so the final
                // drop matches what was actually cut.
                if (level.m_8055_(log).m_204336_(BlockTags.f_13106_)) {
                    level.m_7731_(log, Blocks.f_50016_.m_49966_(), 2);
                    felled[0]++;
                }
            });
        }
        // foot is taken from the block above the stump; the timber lands there and the smoke rises
        // there.
        Vec3 foot = Vec3.m_82539_(stump.m_7494_());
        // Queued last for this tree, the drop runs after all its logs. A count of zero makes an
        // empty stack, which lay skips.
        steps.add(() -> {
            lay(level, foot, new ItemStack(timber, felled[0]));
            Sfx.smoke(level, foot, 1.0, SAWDUST, 40);
        });
        // The falling line is drawn at planning time, from one above the top falling log down to
        // the foot, so a top of 70 starts the line at y 71.
        Sfx.arc(level, new Vec3(foot.f_82479_, top + 1.0, foot.f_82481_), foot, SAWDUST);
    }

    // --- Dry Year: a field dried, and its crops held from growing ------------------------------

    private static final class DryYear implements SpellEffects.Effect {
        /**
         * REACH is the disc radius for the drying and for the drought's hold on growth. PARCHED is
         * how long the drought record stands. PER_TICK is how many blocks Toil dries each tick.
         */
        static final int REACH = 6;
        static final int PARCHED = 168000;
        static final int PER_TICK = 40;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            List<BlockPos> field = new ArrayList<>();
            // crops records whether any aging block lies in range, so an area with crops but
            // nothing to dry still sets a drought.
            boolean crops = false;
            for (BlockPos seat : BlockPos.m_121940_(middle.m_7918_(-REACH, -2, -REACH),
                    middle.m_7918_(REACH, 2, REACH))) {
                if (!within(middle, seat, REACH)) {
                    continue;
                }
                BlockState state = level.m_8055_(seat);
                // A block that dries joins the field and is not also checked for an age.
                if (dried(state) != null) {
                    field.add(seat.m_7949_());
                    continue;
                }
                if (ageOf(state) != null) {
                    crops = true;
                }
            }
            if (field.isEmpty() && !crops) {
                say(caster, "message.inkwright.dry_year.nothing");
                return;
            }
            // Farthest first, by squared distance from the middle, so the drying closes in toward
            // the aim.
            field.sort(Comparator.comparingDouble((BlockPos seat) -> seat.m_123331_(middle)).reversed());
            // Wet years whose middles lie within 18 blocks horizontally are removed before the
            // drought is added; 18 is the two reaches, 6 and 12, added together.
            WETS.removeIf(wet -> wet.dimension() == level.m_46472_() && near(wet.middle(), middle, 18));
            DROUGHTS.add(new Drought(level.m_46472_(), middle, level.m_46467_() + PARCHED));
            Toil.over(level, field.iterator(), PER_TICK, seat -> {
                BlockState dry = dried(level.m_8055_(seat));
                if (dry == null) {
                    return;
                }
                // Flag 3 when the block becomes air, as a removed water source does, otherwise 2.
                level.m_7731_(seat, dry, dry.m_60795_() ? 3 : 2);
                Sfx.smoke(level, Vec3.m_82512_(seat).m_82520_(0, 0.6, 0), 0.4, DUST_GREY, 30);
            });
            // The parched decal is facing up at the aim point, with a size of 6.0, the same as
            // REACH.
            Sfx.decal(level, at, Sfx.UP, 6.0, Ground.PARCHED, DUST_GREY, 600);
            level.m_5594_(null, middle, SoundEvents.f_11937_, SoundSource.BLOCKS, 0.7F, 0.5F);
            // The count is the blocks planned to dry; crops held from growing are not counted.
            tell(caster, "message.inkwright.dry_year.parched", field.size());
        }
    }

    /**
     * What a drought makes of a block: moist farmland dries out, one wet block turns to another,
     * and water sources vanish; anything else gives null.
     */
    @Nullable
    public static BlockState dried(BlockState state) {
        // Farmland with moisture above 0 drops to 0. Farmland already at 0 gives null, so a repeat
        // cast does not rewrite it.
        if (state.m_60713_(Blocks.f_50093_)) {
            return state.m_61143_(FarmBlock.f_53243_) > 0 ? state.m_61124_(FarmBlock.f_53243_, 0) : null;
        }
        // One block kind becomes another kind's default state.
        if (state.m_60713_(Blocks.f_220864_)) {
            return Blocks.f_50129_.m_49966_();
        }
        // Water is removed only when its fluid state passes m_76170_, the source check that the
        // doc comment names; any other water stays.
        if (state.m_60713_(Blocks.f_49990_) && state.m_60819_().m_76170_()) {
            return Blocks.f_50016_.m_49966_();
        }
        return null;
    }

    /**
     * A standing drought: its dimension, middle and end time. Its radius is always DryYear.REACH.
     */
    private record Drought(ResourceKey<Level> dimension, BlockPos middle, long until) {
    }

    /**
     * Pruned only as parched walks it; the server tick does not visit droughts.
     */
    private static final List<Drought> DROUGHTS = new ArrayList<>();

    /** Whether a standing drought covers a block; expired droughts are dropped. */
    public static boolean parched(ServerLevel level, BlockPos pos) {
        // Scans in order, dropping the expired records it passes, and returns at the first cover,
        // so expired records after a hit stay until a later scan.
        long now = level.m_46467_();
        Iterator<Drought> walking = DROUGHTS.iterator();
        while (walking.hasNext()) {
            Drought drought = walking.next();
            if (now > drought.until()) {
                walking.remove();
                continue;
            }
            if (drought.dimension() == level.m_46472_() && within(drought.middle(), pos, DryYear.REACH)) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onCropGrow(BlockEvent.CropGrowEvent.Pre event) {
        // Growth in a parched disc is denied through the event result instead of being cancelled;
        // while no drought stands, the list walk is skipped.
        if (!DROUGHTS.isEmpty() && event.getLevel() instanceof ServerLevel level) {
            if (parched(level, event.getPos())) {
                event.setResult(Event.Result.DENY);
            }
        }
    }

    @SubscribeEvent
    public static void onBonemeal(BonemealEvent event) {
        // Bonemeal on a parched block is cancelled outright.
        if (!DROUGHTS.isEmpty() && event.getLevel() instanceof ServerLevel level) {
            if (parched(level, event.getPos())) {
                event.setCanceled(true);
            }
        }
    }

    /** Whether two positions lie within a horizontal radius of each other. */
    private static boolean near(BlockPos a, BlockPos b, int reach) {
        // The same squared test as within, but with no height limit. Positions 12 and 14 apart on
        // the two axes give 144 + 196 = 340 > 324, so they are not near at 18.
        int dx = a.m_123341_() - b.m_123341_();
        int dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz <= reach * reach;
    }

    // --- Wet Year: farmland kept soaked and untrampled ------------------------------------------

    private static final class WetYear implements SpellEffects.Effect {
        /**
         * REACH is the disc radius. SOAKED is how long the record stands. BEAT is how often, by
         * the level's time, keepWet re-soaks the field.
         */
        static final int REACH = 12;
        static final int SOAKED = 168000;
        static final int PER_TICK = 40;
        static final int BEAT = 200;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            List<BlockPos> field = new ArrayList<>();
            for (BlockPos seat : BlockPos.m_121940_(middle.m_7918_(-REACH, -2, -REACH),
                    middle.m_7918_(REACH, 2, REACH))) {
                // Only farmland joins the field, at any moisture, so plots that are already soaked
                // are still kept by later beats.
                if (within(middle, seat, REACH) && level.m_8055_(seat).m_60713_(Blocks.f_50093_)) {
                    field.add(seat.m_7949_());
                }
            }
            // Droughts within 18 blocks horizontally are lifted whether or not any farmland lies
            // in range.
            boolean lifted = DROUGHTS.removeIf(drought -> drought.dimension() == level.m_46472_()
                    && near(drought.middle(), middle, 18));
            // The cast fails only when there is no farmland and no drought was lifted. A cast that
            // only lifts a drought still records a wet year, with an empty field.
            if (field.isEmpty() && !lifted) {
                say(caster, "message.inkwright.wet_year.nothing");
                return;
            }
            // Nearest first, so the soaking spreads outward.
            field.sort(Comparator.comparingDouble(seat -> seat.m_123331_(middle)));
            // The field list is stored in the record and reused on every beat, so farmland made
            // after the cast is never re-soaked; trampling, though, is refused anywhere in the
            // disc.
            WETS.add(new Wet(level.m_46472_(), middle, level.m_46467_() + SOAKED, field));
            Toil.over(level, field.iterator(), PER_TICK, seat -> {
                BlockState wet = soaked(level.m_8055_(seat));
                if (wet == null) {
                    return;
                }
                level.m_7731_(seat, wet, 2);
                Sfx.haze(level, Vec3.m_82512_(seat).m_82520_(0, 0.6, 0), 0.6, LOAM_DARK, 40);
            });
            // The shockwave radius of 12.0 equals REACH.
            Sfx.shockwave(level, at, 12.0, LOAM_DARK);
            level.m_5594_(null, middle, SoundEvents.f_11778_, SoundSource.BLOCKS, 0.8F, 0.7F);
            tell(caster, "message.inkwright.wet_year.soaked", field.size());
        }
    }

    /** Farmland at full moisture, if it is not already; anything else gives null. */
    @Nullable
    public static BlockState soaked(BlockState state) {
        // Moisture below 7 is raised to 7; at 7 the method gives null and nothing is written.
        if (state.m_60713_(Blocks.f_50093_) && state.m_61143_(FarmBlock.f_53243_) < 7) {
            return state.m_61124_(FarmBlock.f_53243_, 7);
        }
        return null;
    }

    /**
     * A standing wet year: its dimension, middle, end time, and the farmland positions found at
     * the cast.
     */
    private record Wet(ResourceKey<Level> dimension, BlockPos middle, long until, List<BlockPos> field) {
    }

    /**
     * Read by soaking for the trample handler, and walked by keepWet on every server tick.
     */
    private static final List<Wet> WETS = new ArrayList<>();

    /** Whether a standing wet year covers a block; expired ones are dropped. */
    public static boolean soaking(ServerLevel level, BlockPos pos) {
        // The same lazy expiry and first-hit return as parched, with WetYear.REACH as the radius.
        long now = level.m_46467_();
        Iterator<Wet> walking = WETS.iterator();
        while (walking.hasNext()) {
            Wet wet = walking.next();
            if (now > wet.until()) {
                walking.remove();
                continue;
            }
            if (wet.dimension() == level.m_46472_() && within(wet.middle(), pos, WetYear.REACH)) {
                return true;
            }
        }
        return false;
    }

    /** Re-soaks each wet year's loaded field on its beat, and drops the expired. */
    private static void keepWet(MinecraftServer server) {
        // A record whose level is missing, or whose time has passed, is dropped. The rest act only
        // on ticks where the level's time is a multiple of 200, so once per BEAT, and they skip
        // field blocks that are not loaded.
        Iterator<Wet> walking = WETS.iterator();
        while (walking.hasNext()) {
            Wet wet = walking.next();
            ServerLevel level = server.m_129880_(wet.dimension());
            if (level == null || level.m_46467_() > wet.until()) {
                walking.remove();
                continue;
            }
            if (level.m_46467_() % WetYear.BEAT != 0L) {
                continue;
            }
            for (BlockPos seat : wet.field()) {
                if (!level.m_46749_(seat)) {
                    continue;
                }
                BlockState again = soaked(level.m_8055_(seat));
                if (again != null) {
                    level.m_7731_(seat, again, 2);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onTrample(BlockEvent.FarmlandTrampleEvent event) {
        // Trampling is refused anywhere in a standing wet year's disc, including on farmland made
        // after the cast.
        if (!WETS.isEmpty() && event.getLevel() instanceof ServerLevel level) {
            if (soaking(level, event.getPos())) {
                event.setCanceled(true);
            }
        }
    }

    // --- Pollen: crops crossed with their neighbours --------------------------------------------

    private static final class Pollen implements SpellEffects.Effect {
        /**
         * REACH is the field disc radius, NEAR the farthest a mate may be, and PER_TICK how many
         * crops change each tick.
         */
        static final int REACH = 6;
        static final int NEAR = 3;
        static final int PER_TICK = 12;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            List<BlockPos> field = new ArrayList<>();
            for (BlockPos seat : BlockPos.m_121940_(middle.m_7918_(-REACH, -2, -REACH),
                    middle.m_7918_(REACH, 2, REACH))) {
                if (within(middle, seat, REACH) && isCrop(level.m_8055_(seat))) {
                    field.add(seat.m_7949_());
                }
            }
            if (field.isEmpty()) {
                say(caster, "message.inkwright.pollen.no_crops");
                return;
            }
            // Every cross is worked out from the states at cast time, before any block changes, so
            // two neighbouring kinds can swap, each crossed to the other's kind.
            Map<BlockPos, BlockState> crossing = new LinkedHashMap<>();
            for (BlockPos seat : field) {
                // mate looks only among the crops of this field.
                BlockPos mate = mate(level, seat, field);
                if (mate == null) {
                    continue;
                }
                BlockState crossed = crossed(level.m_8055_(seat), level.m_8055_(mate));
                if (crossed != null) {
                    crossing.put(seat, crossed);
                }
            }
            if (crossing.isEmpty()) {
                say(caster, "message.inkwright.pollen.one_kind");
                return;
            }
            // The planned crosses are re-sorted nearest to the middle first.
            List<Map.Entry<BlockPos, BlockState>> rows = new ArrayList<>(crossing.entrySet());
            rows.sort(Comparator.comparingDouble(row -> row.getKey().m_123331_(middle)));
            Toil.over(level, rows.iterator(), PER_TICK, row -> {
                // A spot that no longer holds a crop is skipped; otherwise the planned state is
                // written, even if the crop has grown since.
                if (!isCrop(level.m_8055_(row.getKey()))) {
                    return;
                }
                level.m_7731_(row.getKey(), row.getValue(), 2);
                Sfx.haze(level, Vec3.m_82512_(row.getKey()), 0.5, POLLEN_GOLD, 30);
            });
            Sfx.orbit(level, at.m_82520_(0, 0.6, 0), Orbit.Look.PETALS, 1.2, POLLEN_GOLD, 60);
            level.m_5594_(null, middle, SoundEvents.f_11839_, SoundSource.BLOCKS, 0.8F, 1.6F);
            // Counts the planned crosses.
            tell(caster, "message.inkwright.pollen.crossed", crossing.size());
        }
    }

    public static boolean isCrop(BlockState state) {
        // Needs both a CropBlock and an integer age property.
        return state.m_60734_() instanceof CropBlock && ageOf(state) != null;
    }

    /** The nearest crop of another kind within {@link Pollen#NEAR} blocks, if any. */
    @Nullable
    public static BlockPos mate(ServerLevel level, BlockPos seat, List<BlockPos> field) {
        // Candidates of the seat's own block kind, read from the world at call time, are skipped.
        // Among the rest, the smallest squared distance within NEAR² = 9 wins, and on a tie the
        // earlier entry in field is kept.
        Block kind = level.m_8055_(seat).m_60734_();
        BlockPos best = null;
        double nearest = Double.MAX_VALUE;
        for (BlockPos other : field) {
            if (other.equals(seat) || level.m_8055_(other).m_60713_(kind)) {
                continue;
            }
            double away = other.m_123331_(seat);
            if (away <= Pollen.NEAR * Pollen.NEAR && away < nearest) {
                nearest = away;
                best = other;
            }
        }
        return best;
    }

    /** A crop turned into its mate's kind at the same share of its growth; null if they are one kind. */
    @Nullable
    public static BlockState crossed(BlockState was, BlockState with) {
        if (!isCrop(was) || !isCrop(with) || was.m_60713_(with.m_60734_())) {
            return null;
        }
        IntegerProperty wasAge = ageOf(was);
        IntegerProperty withAge = ageOf(with);
        int wasMost = most(wasAge);
        int withMost = most(withAge);
        // The stage is scaled to the mate's age range and rounded. Age 3 of a 0–7 crop mapped onto
        // a 0–3 crop gives 3 × 3 / 7 ≈ 1.29, so 1. A scale whose top is 0 maps to 0, and Math.min
        // caps the result at the mate's top.
        int stage = wasMost == 0 ? 0 : Math.round((float) was.m_61143_(wasAge).intValue() * withMost / wasMost);
        // The result is the mate block's default state with only the age set; none of the mate's
        // other properties carry over.
        return with.m_60734_().m_49966_().m_61124_(withAge, Math.min(stage, withMost));
    }

    // --- Beekeeper's Word: hives filled, bees calmed --------------------------------------------

    private static final class BeekeepersWord implements SpellEffects.Effect {
        /**
         * REACH is the disc radius for hives and the horizontal reach of the bee box; WORD is how
         * long the caster's word with the bees stands.
         */
        static final int REACH = 6;
        static final int WORD = 24000;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            int filled = 0;
            for (BlockPos seat : BlockPos.m_121940_(middle.m_7918_(-REACH, -2, -REACH),
                    middle.m_7918_(REACH, 2, REACH))) {
                if (!within(middle, seat, REACH)) {
                    continue;
                }
                // filled gives null for hives already at 5 and for anything that is not a hive, so
                // those are neither written nor counted.
                BlockState full = filled(level.m_8055_(seat));
                if (full == null) {
                    continue;
                }
                BlockPos fixed = seat.m_7949_();
                level.m_7731_(fixed, full, 2);
                filled++;
                Sfx.burst(level, Vec3.m_82512_(fixed), 0.7, HONEY_AMBER);
            }
            int calmed = 0;
            // Bees are found in a box REACH out horizontally and 3 up and down around the aim,
            // with no disc trim, and every bee found is calmed and counted.
            for (Bee bee : level.m_45976_(Bee.class, new AABB(at, at).m_82377_(REACH, 3.0, REACH))) {
                calm(bee);
                calmed++;
            }
            if (filled == 0 && calmed == 0) {
                say(caster, "message.inkwright.beekeepers_word.no_hive");
                return;
            }
            // The word is set even when only bees were calmed or only hives filled, and a new cast
            // replaces the old end time.
            WORDS.put(caster.m_20148_(), level.m_46467_() + WORD);
            Sfx.orbit(level, caster.m_20182_().m_82520_(0, 1.0, 0), Orbit.Look.WEAVE, 1.5, HONEY_AMBER, 100);
            level.m_5594_(null, middle, SoundEvents.f_11695_, SoundSource.BLOCKS, 0.9F, 0.9F);
            tell(caster, "message.inkwright.beekeepers_word.filled", filled, calmed);
        }
    }

    /** A hive at full honey, if it is not already; anything else gives null. */
    @Nullable
    public static BlockState filled(BlockState state) {
        if (state.m_60734_() instanceof BeehiveBlock && state.m_61138_(BeehiveBlock.f_49564_)) {
            // Hives at 5 or more give null; below that, the level is set to 5.
            return state.m_61143_(BeehiveBlock.f_49564_) >= 5 ? null : state.m_61124_(BeehiveBlock.f_49564_, 5);
        }
        return null;
    }

    private static void calm(Bee bee) {
        // Sets m_7870_ to 0 and passes null to m_6925_ and m_6710_; onBeeTurns repeats the first
        // of these.
        bee.m_7870_(0);
        bee.m_6925_(null);
        bee.m_6710_(null);
    }

    /** Players whose word with the bees stands, and until when. */
    private static final Map<UUID, Long> WORDS = new HashMap<>();

    public static boolean wordStands(ServerLevel level, UUID wright) {
        // Lazy expiry: a word past its time is removed at the first check after it lapses.
        Long until = WORDS.get(wright);
        if (until == null) {
            return false;
        }
        if (level.m_46467_() > until) {
            WORDS.remove(wright);
            return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void onBeeTurns(LivingChangeTargetEvent event) {
        // Only a bee turning to a player whose word stands is stopped; other new targets and other
        // players go through.
        if (!WORDS.isEmpty() && event.getEntity() instanceof Bee bee
                && event.getNewTarget() instanceof Player wright && bee.m_9236_() instanceof ServerLevel level) {
            if (wordStands(level, wright.m_20148_())) {
                event.setCanceled(true);
                bee.m_7870_(0);
            }
        }
    }

    // --- Frost Watch: a field kept thawed --------------------------------------------------------

    private static final class FrostWatch implements SpellEffects.Effect {
        /**
         * REACH is the watched disc radius, WATCHING how long a watch stands, and BEAT how often
         * keepWatch walks a round.
         */
        static final int REACH = 12;
        static final int WATCHING = 12000;
        static final int BEAT = 40;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            // A watch needs farmland or an aging block in the disc; without one, nothing is
            // recorded.
            if (!fieldUnder(level, middle)) {
                say(caster, "message.inkwright.frost_watch.no_field");
                return;
            }
            Watch watch = new Watch(level.m_46472_(), middle, level.m_46467_() + WATCHING);
            WATCHES.add(watch);
            // The first round runs at once, and its thaw count is what the caster is told; later
            // rounds are not counted anywhere.
            int thawed = goRound(level, watch);
            Sfx.flame(level, at, 0.6, WARM_AIR, 60);
            level.m_5594_(null, middle, SoundEvents.f_11784_, SoundSource.BLOCKS, 0.8F, 0.8F);
            tell(caster, "message.inkwright.frost_watch.kept", thawed);
        }
    }

    /** Whether any farmland or aging block lies within the watch's reach. */
    public static boolean fieldUnder(ServerLevel level, BlockPos middle) {
        int reach = FrostWatch.REACH;
        // Returns at the first hit, using the same disc and ±2 height as within.
        for (BlockPos seat : BlockPos.m_121940_(middle.m_7918_(-reach, -2, -reach), middle.m_7918_(reach, 2, reach))) {
            if (!within(middle, seat, reach)) {
                continue;
            }
            BlockState state = level.m_8055_(seat);
            if (state.m_60713_(Blocks.f_50093_) || ageOf(state) != null) {
                return true;
            }
        }
        return false;
    }

    /** What the watch thaws a block to: two kinds become water, one becomes air; anything else gives null. */
    @Nullable
    public static BlockState thawed(BlockState state) {
        // Two block kinds become water and a third becomes air; everything else is left as it is.
        if (state.m_60713_(Blocks.f_50126_) || state.m_60713_(Blocks.f_50449_)) {
            return Blocks.f_49990_.m_49966_();
        }
        if (state.m_60713_(Blocks.f_50125_)) {
            return Blocks.f_50016_.m_49966_();
        }
        return null;
    }

    /**
     * A standing watch: its dimension, middle and end time; its radius is always FrostWatch.REACH.
     */
    private record Watch(ResourceKey<Level> dimension, BlockPos middle, long until) {
    }

    /**
     * Walked by keepWatch on every server tick and scanned by watched for the damage handler.
     */
    private static final List<Watch> WATCHES = new ArrayList<>();

    private static int watchKey(Watch watch) {
        // Built from the dimension, middle and end time, so goRound and forgetAll derive the same
        // key for one watch.
        return Sfx.standingKey(watch.dimension(), watch.middle(), watch.until());
    }

    private static Vec3 sheetAt(Watch watch) {
        // The point one above the middle, which forgetAll passes to unstand; goRound builds the
        // same point for its haze.
        return Vec3.m_82539_(watch.middle()).m_82520_(0, 1.0, 0);
    }

    /** Whether a standing watch covers a block; expired watches are dropped. */
    public static boolean watched(ServerLevel level, BlockPos pos) {
        // The same lazy expiry and first-hit return as parched, with FrostWatch.REACH as the
        // radius.
        long now = level.m_46467_();
        Iterator<Watch> walking = WATCHES.iterator();
        while (walking.hasNext()) {
            Watch watch = walking.next();
            if (now > watch.until()) {
                walking.remove();
                continue;
            }
            if (watch.dimension() == level.m_46472_() && within(watch.middle(), pos, FrostWatch.REACH)) {
                return true;
            }
        }
        return false;
    }

    /** One round of a watch: thaws the field, unfreezes bodies in it, and returns the blocks thawed. */
    private static int goRound(ServerLevel level, Watch watch) {
        int key = watchKey(watch);
        // The life comes from Sfx.standingLife over BEAT, the level's time and the watch's end,
        // and the whole round runs inside one Sfx.As scope keyed to this watch.
        int life = Sfx.standingLife(FrostWatch.BEAT, level.m_46467_(), watch.until());
        try (Sfx.As as = Sfx.as(FROST_WATCH, key, life)) {
            BlockPos middle = watch.middle();
            int reach = FrostWatch.REACH;
            int changed = 0;
            // Only the middle's layer and the layers one above and one below are thawed, a
            // narrower band than within's ±2; within still trims the disc.
            for (BlockPos seat : BlockPos.m_121940_(middle.m_7918_(-reach, -1, -reach),
                    middle.m_7918_(reach, 1, reach))) {
                if (!within(middle, seat, reach)) {
                    continue;
                }
                BlockState warm = thawed(level.m_8055_(seat));
                if (warm == null) {
                    continue;
                }
                // Written with flag 3, and each thawed block adds one to the count.
                level.m_7731_(seat.m_7949_(), warm, 3);
                changed++;
            }
            Vec3 at = Vec3.m_82539_(middle).m_82520_(0, 1.0, 0);
            // Bodies come from a box 2 up and down around the point one above the middle, and are
            // trimmed to the disc by their block position. Those with m_146888_ above 0 get
            // m_146917_(0).
            for (LivingEntity body : level.m_45976_(LivingEntity.class,
                    new AABB(at, at).m_82377_(reach, 2.0, reach))) {
                if (body.m_146888_() > 0 && within(middle, body.m_20183_(), reach)) {
                    body.m_146917_(0);
                }
            }
            // The haze radius of 12.0 equals REACH.
            Sfx.haze(level, at, 12.0, WARM_AIR, 50);
            return changed;
        }
    }

    @SubscribeEvent
    public static void onFreeze(LivingHurtEvent event) {
        // Hurt of this one damage type is cancelled for any body standing in a watched disc,
        // whoever set the watch.
        if (!WATCHES.isEmpty() && event.getSource().m_276093_(DamageTypes.f_268444_)
                && event.getEntity().m_9236_() instanceof ServerLevel level) {
            if (watched(level, event.getEntity().m_20183_())) {
                event.setCanceled(true);
            }
        }
    }

    /** Walks each loaded watch's round on its beat, and drops the expired. */
    private static void keepWatch(MinecraftServer server) {
        // Drops watches whose level is missing or whose time has passed. A round runs only when
        // the level's time is a multiple of 40 and the middle is loaded.
        Iterator<Watch> walking = WATCHES.iterator();
        while (walking.hasNext()) {
            Watch watch = walking.next();
            ServerLevel level = server.m_129880_(watch.dimension());
            if (level == null || level.m_46467_() > watch.until()) {
                walking.remove();
                continue;
            }
            if (level.m_46467_() % FrostWatch.BEAT == 0L && level.m_46749_(watch.middle())) {
                goRound(level, watch);
            }
        }
    }

    // --- Upkeep ---------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase of each server tick does any work.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Droughts are not checked here; they are pruned only as parched reads them.
        if (WETS.isEmpty() && WATCHES.isEmpty() && TREES.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        keepWet(server);
        keepWatch(server);
        if (!TREES.isEmpty()) {
            // Trees are judged by the time of the single level m_129783_ returns, while wet years
            // and watches each read their own level's time.
            keepTrees(server, server.m_129783_().m_46467_());
        }
    }

    @SubscribeEvent
    public static void onLeft(PlayerEvent.PlayerLoggedOutEvent event) {
        // A player's word ends when they leave; grips and the other records outlive them.
        WORDS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears every static record so that none carries into a later server in the same process;
        // no drawings are taken down here.
        HELD.clear();
        TREES.clear();
        DROUGHTS.clear();
        WETS.clear();
        WORDS.clear();
        WATCHES.clear();
    }

    private static void say(Player caster, String key) {
        // Only a ServerPlayer is told. The key is a translation key shown in dark green, with
        // false as the second argument where tell passes true.
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.DARK_GREEN), false);
        }
    }

    private static void tell(Player caster, String key, Object... args) {
        if (caster instanceof ServerPlayer wright) {
            // The arguments fill the translation's placeholders, such as a count of blocks or of
            // trees.
            wright.m_5661_(Component.m_237110_(key, args), true);
        }
    }

    /** Drops a still item stack at a point; empty stacks are skipped. */
    private static void lay(ServerLevel level, Vec3 at, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        // The entity is made 0.2 above the given point and its motion is zeroed before it is added
        // to the level.
        ItemEntity laid = new ItemEntity(level, at.f_82479_, at.f_82480_ + 0.2, at.f_82481_, stack);
        laid.m_20256_(Vec3.f_82478_);
        laid.m_32010_(10);
        level.m_7967_(laid);
    }

    /** Clears every lasting effect, taking down the standing frost-watch drawings first. */
    public static void forgetAll() {
        // With no running server, no drawing can be taken down, but the records are still cleared.
        // Only the watch drawings are taken down, at sheetAt with a size of 12.0; tree drawings
        // are not.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (Watch watch : WATCHES) {
                ServerLevel level = server.m_129880_(watch.dimension());
                if (level != null) {
                    Sfx.unstand(level, sheetAt(watch), FROST_WATCH, watchKey(watch), 12.0);
                }
            }
        }
        HELD.clear();
        TREES.clear();
        DROUGHTS.clear();
        WETS.clear();
        WORDS.clear();
        WATCHES.clear();
    }
}
