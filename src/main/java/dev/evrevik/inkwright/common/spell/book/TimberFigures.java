package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Groundwork;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every standing work except scaffolding lives in the static lists below. They are shared by all
 * levels of the server and are never saved, so they are lost when the server stops.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class TimberFigures {

    private TimberFigures() {
    }

    /**
     * These fields are set when the class initialises. Calling install() loads the class first, so
     * the spells exist before install() registers their effects.
     */
    public static final Spell PLUMB_BOB = ModSpells.register("plumb_bob", ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_REVEAL, List.of(), List.of(
            Stroke.polyline(-0.50f, -0.88f, 0.50f, -0.88f),
            Stroke.polyline(0.00f, -0.88f, 0.00f, 0.06f),
            Stroke.polyline(-0.22f, 0.06f, 0.22f, 0.06f),
            Stroke.polyline(-0.22f, 0.06f, 0.00f, 0.46f),
            Stroke.polyline(0.22f, 0.06f, 0.00f, 0.46f),
            Stroke.polyline(-0.90f, 0.60f, 0.90f, 0.60f),
            Stroke.polyline(-0.90f, 0.76f, 0.90f, 0.76f),
            Stroke.polyline(-0.90f, 0.92f, 0.90f, 0.92f),
            Stroke.polyline(-0.70f, 0.92f, -0.55f, 0.76f),
            Stroke.polyline(-0.30f, 0.92f, -0.15f, 0.76f),
            Stroke.polyline(0.15f, 0.92f, 0.30f, 0.76f),
            Stroke.polyline(0.55f, 0.92f, 0.70f, 0.76f)));

    public static final Spell BOND = ModSpells.register("bond", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_CHAIN), List.of(
            Stroke.polyline(-0.95f, -0.25f, -0.45f, -0.25f, -0.45f, 0.25f, -0.95f, 0.25f, -0.95f, -0.25f),
            Stroke.polyline(-0.25f, -0.25f, 0.25f, -0.25f, 0.25f, 0.25f, -0.25f, 0.25f, -0.25f, -0.25f),
            Stroke.polyline(0.45f, -0.25f, 0.95f, -0.25f, 0.95f, 0.25f, 0.45f, 0.25f, 0.45f, -0.25f),
            Stroke.polyline(-0.45f, 0.00f, -0.25f, 0.00f),
            Stroke.polyline(0.25f, 0.00f, 0.45f, 0.00f),
            Stroke.polyline(-0.66f, -0.18f, -0.76f, -0.04f, -0.64f, 0.06f, -0.74f, 0.18f),
            Stroke.polyline(0.04f, -0.18f, -0.06f, -0.04f, 0.06f, 0.06f, -0.04f, 0.18f),
            Stroke.polyline(0.74f, -0.18f, 0.64f, -0.04f, 0.76f, 0.06f, 0.66f, 0.18f),
            Stroke.polyline(-0.70f, -0.40f, -0.60f, -0.62f, -0.78f, -0.58f, -0.68f, -0.84f)));

    public static final Spell SALVAGE = ModSpells.register("salvage", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE, List.of(), List.of(
            Stroke.polyline(-0.90f, 0.86f, 0.26f, 0.86f),
            Stroke.polyline(-0.90f, 0.86f, -0.90f, 0.14f),
            Stroke.polyline(0.26f, 0.86f, 0.26f, 0.14f),
            Stroke.polyline(-0.90f, 0.14f, -0.32f, -0.40f),
            Stroke.polyline(-0.32f, -0.40f, -0.04f, -0.14f),
            Stroke.polyline(0.30f, -0.78f, 0.42f, -0.66f, 0.30f, -0.54f, 0.18f, -0.66f, 0.30f, -0.78f),
            Stroke.polyline(0.62f, -0.48f, 0.74f, -0.36f, 0.62f, -0.24f, 0.50f, -0.36f, 0.62f, -0.48f),
            Stroke.polyline(0.50f, -0.04f, 0.62f, 0.08f, 0.50f, 0.20f, 0.38f, 0.08f, 0.50f, -0.04f),
            Stroke.polyline(0.80f, 0.34f, 0.92f, 0.46f, 0.80f, 0.58f, 0.68f, 0.46f, 0.80f, 0.34f)));

    public static final Spell RAFTER = ModSpells.register("rafter", ModGlyphs.BEARING_RAY, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_SPLIT), List.of(
            Stroke.polyline(-0.95f, -0.06f, -0.55f, -0.06f, -0.55f, 0.92f),
            Stroke.polyline(0.55f, 0.92f, 0.55f, -0.06f, 0.95f, -0.06f),
            Stroke.polyline(-0.72f, -0.20f, 0.72f, -0.20f),
            Stroke.polyline(-0.45f, -0.20f, -0.45f, -0.42f),
            Stroke.polyline(-0.15f, -0.20f, -0.15f, -0.42f),
            Stroke.polyline(0.15f, -0.20f, 0.15f, -0.42f),
            Stroke.polyline(0.45f, -0.20f, 0.45f, -0.42f),
            Stroke.arc(0.00f, -0.20f, 0.72f, 180f, 90f),
            Stroke.arc(0.00f, -0.20f, 0.72f, 270f, 90f)));

    public static final Spell FIREBREAK = ModSpells.register("firebreak", ModGlyphs.BEARING_RAY, ModGlyphs.VERB_WARD, List.of(), List.of(
            Stroke.polyline(-0.92f, 0.62f, -0.02f, 0.62f),
            Stroke.polyline(-0.02f, 0.62f, 0.00f, 0.82f, 0.16f, 0.82f, 0.18f, 0.62f),
            Stroke.polyline(0.18f, 0.62f, 0.92f, 0.62f),
            Stroke.polyline(-0.86f, 0.62f, -0.76f, 0.30f, -0.66f, 0.46f, -0.56f, 0.02f),
            Stroke.polyline(-0.50f, 0.62f, -0.42f, 0.26f, -0.34f, 0.42f, -0.24f, -0.12f),
            Stroke.polyline(-0.20f, 0.62f, -0.14f, 0.34f, -0.08f, 0.46f, 0.00f, 0.10f),
            Stroke.polyline(0.62f, 0.62f, 0.62f, 0.06f),
            Stroke.circle(0.62f, -0.26f, 0.32f)));

    public static final Spell SUNK_POST = ModSpells.register("sunk_post", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_MOVE, List.of(), List.of(
            Stroke.polyline(-0.14f, -0.62f, -0.14f, 0.80f),
            Stroke.polyline(0.14f, -0.62f, 0.14f, 0.80f),
            Stroke.polyline(-0.14f, -0.62f, 0.14f, -0.62f),
            Stroke.polyline(-0.14f, 0.80f, 0.00f, 0.96f, 0.14f, 0.80f),
            Stroke.polyline(-0.92f, 0.26f, -0.14f, 0.26f),
            Stroke.polyline(0.14f, 0.26f, 0.92f, 0.26f),
            Stroke.polyline(-0.36f, -0.96f, 0.36f, -0.96f, 0.36f, -0.76f, -0.36f, -0.76f, -0.36f, -0.96f),
            Stroke.polyline(0.36f, -0.86f, 0.92f, -0.86f),
            Stroke.polyline(-0.40f, 0.40f, -0.24f, 0.56f),
            Stroke.polyline(0.24f, 0.56f, 0.40f, 0.40f),
            Stroke.polyline(-0.40f, 0.66f, -0.24f, 0.82f),
            Stroke.polyline(0.24f, 0.82f, 0.40f, 0.66f)));

    public static final Spell LEVEL_GROUND = ModSpells.register("level_ground", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE, List.of(ModGlyphs.TEMPER_QUIET), List.of(
            Stroke.polyline(-0.92f, 0.20f, 0.92f, 0.20f),
            Stroke.arc(-0.45f, 0.20f, 0.35f, 180f, 180f),
            Stroke.arc(0.45f, 0.20f, 0.35f, 0f, 180f),
            Stroke.polyline(-0.45f, -0.02f, 0.45f, 0.42f),
            Stroke.polyline(0.45f, 0.42f, 0.26f, 0.44f),
            Stroke.polyline(0.45f, 0.42f, 0.40f, 0.22f),
            Stroke.polyline(-0.88f, 0.44f, -0.78f, 0.28f),
            Stroke.polyline(-0.30f, 0.44f, -0.20f, 0.28f),
            Stroke.polyline(0.84f, 0.44f, 0.94f, 0.28f)));

    public static final Spell RENDERED_FACE = ModSpells.register("rendered_face", ModGlyphs.BEARING_RAY, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_QUIET), List.of(
            Stroke.polyline(-0.92f, 0.82f, 0.92f, 0.82f),
            Stroke.polyline(0.20f, -0.86f, 0.20f, 0.82f),
            Stroke.polyline(-0.50f, -0.86f, -0.25f, -0.60f, -0.55f, -0.30f, -0.30f, 0.00f,
                    -0.60f, 0.30f, -0.30f, 0.55f, -0.50f, 0.82f),
            Stroke.polyline(-0.15f, -0.55f, 0.05f, -0.75f),
            Stroke.polyline(-0.15f, -0.15f, 0.05f, -0.35f),
            Stroke.polyline(-0.15f, 0.25f, 0.05f, 0.05f),
            Stroke.polyline(-0.15f, 0.65f, 0.05f, 0.45f),
            Stroke.polyline(0.32f, -0.30f, 0.90f, -0.30f),
            Stroke.polyline(0.32f, 0.26f, 0.90f, 0.26f)));

    public static final Spell SCAFFOLD = ModSpells.register("scaffold", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_EXTEND), List.of(
            Stroke.polyline(-0.60f, -0.90f, -0.60f, 0.90f),
            Stroke.polyline(0.00f, -0.90f, 0.00f, 0.90f),
            Stroke.polyline(0.60f, -0.90f, 0.60f, 0.90f),
            Stroke.polyline(-0.90f, -0.50f, 0.90f, -0.50f),
            Stroke.polyline(-0.90f, 0.10f, 0.90f, 0.10f),
            Stroke.polyline(-0.90f, 0.70f, 0.90f, 0.70f),
            Stroke.polyline(-0.95f, 0.90f, 0.95f, 0.90f),
            Stroke.polyline(-0.56f, -0.54f, -0.04f, -0.86f),
            Stroke.polyline(0.04f, -0.86f, 0.56f, -0.54f),
            Stroke.polyline(-0.56f, -0.46f, -0.04f, 0.06f),
            Stroke.polyline(0.04f, 0.06f, 0.56f, -0.46f),
            Stroke.polyline(-0.56f, 0.66f, -0.04f, 0.14f),
            Stroke.polyline(0.04f, 0.14f, 0.56f, 0.66f)));

    public static final Spell DRYSTONE = ModSpells.register("drystone", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_QUIET), List.of(
            Stroke.polyline(-0.95f, 0.92f, 0.95f, 0.92f),
            Stroke.polyline(-0.90f, 0.40f, -0.36f, 0.40f, -0.36f, 0.80f, -0.90f, 0.80f, -0.90f, 0.40f),
            Stroke.polyline(-0.28f, 0.40f, 0.28f, 0.40f, 0.28f, 0.80f, -0.28f, 0.80f, -0.28f, 0.40f),
            Stroke.polyline(0.36f, 0.40f, 0.90f, 0.40f, 0.90f, 0.80f, 0.36f, 0.80f, 0.36f, 0.40f),
            Stroke.polyline(-0.62f, -0.08f, -0.06f, -0.08f, -0.06f, 0.32f, -0.62f, 0.32f, -0.62f, -0.08f),
            Stroke.polyline(0.06f, -0.08f, 0.62f, -0.08f, 0.62f, 0.32f, 0.06f, 0.32f, 0.06f, -0.08f),
            Stroke.polyline(-0.90f, -0.56f, -0.36f, -0.56f, -0.36f, -0.16f, -0.90f, -0.16f, -0.90f, -0.56f),
            Stroke.polyline(-0.28f, -0.56f, 0.28f, -0.56f, 0.28f, -0.16f, -0.28f, -0.16f, -0.28f, -0.56f),
            Stroke.polyline(0.36f, -0.56f, 0.90f, -0.56f, 0.90f, -0.16f, 0.36f, -0.16f, 0.36f, -0.56f)));

    public static final Spell BOUNDARY = ModSpells.register("boundary", ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_EXTEND), List.of(
            Stroke.polyline(-0.60f, -0.82f, 0.60f, -0.82f),
            Stroke.polyline(-0.60f, 0.82f, 0.60f, 0.82f),
            Stroke.polyline(-0.82f, -0.60f, -0.82f, 0.60f),
            Stroke.polyline(0.82f, -0.60f, 0.82f, 0.60f),
            Stroke.circle(-0.82f, -0.82f, 0.12f),
            Stroke.circle(0.82f, -0.82f, 0.12f),
            Stroke.circle(-0.82f, 0.82f, 0.12f),
            Stroke.circle(0.82f, 0.82f, 0.12f)));

    private static final int PLUMB_WHITE = -854792;

    private static final int BOND_GOLD = -2513855;

    private static final int SALVAGE_TAN = -4681126;

    private static final int RAFTER_AMBER = -3572946;

    private static final int FIREBREAK_ASH = -9543079;

    private static final int POST_UMBER = -8761814;

    private static final int SPOIL_BROWN = -7574971;

    private static final int FACE_GREY = -5657166;

    private static final int SCAFFOLD_STRAW = -2045832;

    private static final int DRYSTONE_GREY = -7368826;

    private static final int BOUNDARY_VIOLET = -6586410;

    public static void install() {
        SpellEffects.register(PLUMB_BOB, new PlumbBob());
        SpellEffects.register(BOND, new Bond());
        SpellEffects.register(SALVAGE, new Salvage());
        SpellEffects.register(RAFTER, new Rafter());
        SpellEffects.register(FIREBREAK, new Firebreak());
        SpellEffects.register(SUNK_POST, new SunkPost());
        SpellEffects.register(LEVEL_GROUND, new LevelGround());
        SpellEffects.register(RENDERED_FACE, new RenderedFace());
        SpellEffects.register(SCAFFOLD, new Scaffold());
        SpellEffects.register(DRYSTONE, new Drystone());
        SpellEffects.register(BOUNDARY, new Boundary());

        // The reading text shows seconds: tick counts are divided by 20, so the plumb bob's 1200
        // ticks read as 60.
        Reading.formatEffect("plumb_bob", () -> new Object[]{PlumbBob.STANDING / 20});
        Reading.formatEffect("bond", () -> new Object[]{Bond.MOST, Bond.STANDING / 20});
        Reading.formatEffect("salvage", () -> new Object[]{Salvage.REACH});
        Reading.formatEffect("rafter", () -> new Object[]{Rafter.REACH, Rafter.WIDTH});
        Reading.formatEffect("firebreak", () -> new Object[]{Firebreak.REACH, Firebreak.STANDING / 20});
        Reading.formatEffect("sunk_post", () -> new Object[]{SunkPost.TALLEST});
        Reading.formatEffect("level_ground", () -> new Object[]{LevelGround.REACH, LevelGround.DIG});
        // The full width of the face is shown, not the half: 3 * 2 + 1 = 7 columns.
        Reading.formatEffect("rendered_face", () -> new Object[]{RenderedFace.REACH, RenderedFace.HALF_WIDTH * 2 + 1, RenderedFace.SKIN});
        Reading.formatEffect("scaffold", () -> new Object[]{Scaffold.REACH, Scaffold.HEIGHT, Scaffold.STANDING / 20});
        Reading.formatEffect("drystone", () -> new Object[]{Drystone.REACH, Drystone.LENGTH, Drystone.COURSES});
        // The side is the full square, 12 * 2 + 1 = 25 blocks. The time is in minutes: 24000 /
        // 1200 = 20.
        Reading.formatEffect("boundary", () -> new Object[]{Boundary.REACH * 2 + 1, Boundary.STANDING / 1200});
    }

    /**
     * Plumb bob — reads the column directly below a point: how far to the
     * floor, how far to the bottom of the world. The line stands for a
     * minute, with an orbiting mark at the floor.
     */
    private static final class PlumbBob implements SpellEffects.Effect {
        /** How long the line stands. */
        static final int STANDING = 20 * 60;

        /** The hanging line is redrawn every ten ticks. */
        static final int BEAT = 10;

        /** Above the floor so the bob reads as hanging, not sunk. */
        static final double HANG = 0.08;

        /**
         * Measures both depths, stores the line for the server tick, draws it once and reports the
         * depths. The cast never fails.
         */
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The block holding the cast point; both depths are measured from it.
            BlockPos landed = BlockPos.m_274446_(at);

            int toFloor = depthToFloor(level, landed);
            int toBedrock = depthToBedrock(level, landed);

            Vec3 top = Vec3.m_82512_(landed);
            // The floor point sits on the top face of the first solid block below. Starting at y
            // 70 with solid ground at 64 gives toFloor 5 and a floor y of 65. The bottom point is
            // the world's lowest build height.
            Plumb plumb = new Plumb(level.m_46472_(),
                    top,
                    new Vec3(top.f_82479_, level.m_141937_(), top.f_82481_),
                    new Vec3(top.f_82479_, landed.m_123342_() - toFloor, top.f_82481_),
                    level.m_46467_() + STANDING);
            // Kept in the static list so the server tick can redraw it on its beat and quench it
            // after its deadline.
            PLUMBS.add(plumb);
            // Drawn once now; after this the tick only redraws on ticks that fall on BEAT.
            draw(level, plumb, level.m_46467_());

            Sfx.orbit(level, plumb.floor(), Orbit.Look.HALO, 0.6, PLUMB_WHITE, 40);
            level.m_5594_(null, landed, SoundEvents.f_11745_, SoundSource.BLOCKS, 0.8f, 1.6f);

            // Both depths, always.
            say(caster, "message.inkwright.plumb_bob.depth", toFloor, toBedrock);
        }

        /**
         * Lay up one line from the top down to the bob, plus a burst at the
         * floor, under {@link Sfx#as(Spell, int, int)} with the line's own key.
         */
        static void draw(ServerLevel level, Plumb plumb, long now) {
            // The tick rebuilds this key from the same record to quench the line on expiry, so the
            // key must come only from the plumb's own fields.
            int key = plumbKey(plumb);
            int life = Sfx.standingLife(BEAT, now, plumb.until());
            Vec3 bob = plumb.floor().m_82520_(0.0, HANG, 0.0);
            // Everything drawn inside this scope carries the key and life; the try closes the
            // scope even if a draw throws.
            try (Sfx.As as = Sfx.as(PLUMB_BOB, key, life)) {
                Sfx.arc(level, plumb.top(), bob, PLUMB_WHITE);
                Sfx.burst(level, plumb.floor(), 0.5, PLUMB_WHITE);
            }
        }

        /**
         * Depends on dimension, top and deadline, so two lines dropped at the same spot in the
         * same tick would share a key.
         */
        static int plumbKey(Plumb plumb) {
            return Sfx.standingKey(plumb.dimension(), plumb.top(), plumb.until());
        }
    }

    /** One hanging line: where it was dropped, where it fell to, where it ends. */
    private record Plumb(ResourceKey<Level> dimension, Vec3 top, Vec3 bottom, Vec3 floor, long until) {
    }

    /**
     * Not saved; cleared when the server stops and by forgetAll().
     */
    private static final List<Plumb> PLUMBS = new ArrayList<>();

    /** Lines standing right now. */
    public static int plumbsStanding() {
        return PLUMBS.size();
    }

    /**
     * Open blocks between the spot and the first solid block below it, or
     * the bottom of the world, whichever comes first.
     */
    public static int depthToFloor(ServerLevel level, BlockPos from) {
        // Starting at y 70 with the first solid block at 64, cells 69 to 65 are open, so the
        // result is 5. The result is 0 when the block right below is solid. With nothing solid,
        // every cell down to the lowest build height is counted.
        int depth = 0;
        // A single mutable position is stepped down instead of making a new one per cell.
        BlockPos.MutableBlockPos seat = from.m_7495_().m_122032_();
        while (seat.m_123342_() >= level.m_141937_() && !solid(level, seat)) {
            depth++;
            seat.m_122173_(Direction.DOWN);
        }
        return depth;
    }

    /** Blocks between the spot and the world floor. */
    public static int depthToBedrock(ServerLevel level, BlockPos from) {
        // A plain subtraction with no block checks: y 70 over a bottom of -64 gives 134.
        return from.m_123342_() - level.m_141937_();
    }

    /**
     * Bond — a touched block and every block of its kind joined to it are
     * bound together: break one and the rest fall with it. The links are
     * drawn as standing lines while the bond holds.
     */
    private static final class Bond implements SpellEffects.Effect {
        /** The biggest group one bond takes. */
        static final int MOST = 200;

        /** How long a bond holds: five minutes. */
        static final int STANDING = 1200 * 5;

        /** The links drawn in one cast. */
        static final int LIT = 64;

        /** The links kept standing; the rest are drawn once. */
        static final int TIED = 12;

        /** The ties are checked and redrawn every forty ticks. */
        static final int BEAT = 40;

        /** Close enough to see the ties. */
        static final double SEEN = 16.0;

        /**
         * Binds the same-kind group around the touched block, records it with a deadline, and
         * draws up to LIT links through it.
         */
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The block at the point, a little further along the look, or the one below. It is
            // null when none of them is solid.
            BlockPos seat = touched(level, caster, at);
            if (seat == null) {
                say(caster, "message.inkwright.bond.nothing");
                return;
            }

            // The seat comes first and the walk stops at MOST members. Any members past the cap
            // stay outside the bond and do not fall with it.
            List<BlockPos> run = sameKindRun(level, seat, MOST);
            // A block with no same-kind neighbour has nothing to bind to.
            if (run.size() < 2) {
                say(caster, "message.inkwright.bond.alone");
                return;
            }

            // Members must still be this block when the bond breaks, or they are left standing.
            Block kind = level.m_8055_(seat).m_60734_();
            long now = level.m_46467_();
            List<Tie> ties = new ArrayList<>();
            // The ties list is held by the record, so the links added below are the ones the tick
            // later checks and redraws.
            Bonded bond = new Bonded(level.m_46472_(), kind,
                    new HashSet<>(run), now + STANDING, ties);
            BONDS.add(bond);

            // A rope laid through the group: each block is knotted to a
            // neighbour already lit.
            Set<BlockPos> lit = new HashSet<>();
            // The run comes from a breadth-first walk, so every later member has a face neighbour
            // earlier in the list. The side search below therefore always finds a lit block, and
            // the first side in Direction order wins.
            lit.add(run.get(0));
            int drawn = 0;
            // Stops after LIT links: with 200 members, only the first 64 joints get a link, and 12
            // of those stand.
            for (int i = 1; i < run.size() && drawn < LIT; i++) {
                BlockPos joint = run.get(i);
                for (Direction side : Direction.values()) {
                    BlockPos back = joint.m_121945_(side);
                    if (lit.contains(back)) {
                        // The first TIED links stand; later ones are drawn once.
                        if (ties.size() < TIED) {
                            // The tie's end is fixed from the caster's eye at cast time and never
                            // moves afterward.
                            ties.add(new Tie(back, joint, linkStart(level, joint, caster.m_146892_())));
                        } else {
                            // Drawn once here; the tick never redraws these.
                            Sfx.arc(level, Vec3.m_82512_(joint), Vec3.m_82512_(back), BOND_GOLD);
                        }
                        drawn++;
                        break;
                    }
                }
                // Every visited joint becomes lit, so later joints can knot to it.
                lit.add(joint);
            }
            // The standing ties are laid up at once rather than waiting for the first beat.
            drawTies(level, bond, now);

            level.m_5594_(null, seat, SoundEvents.f_11745_, SoundSource.BLOCKS, 0.9f, 0.8f);
            count(caster, "message.inkwright.bond.bound", run.size());
        }
    }

    /** One bonded group — the members by position and the kind they share. */
    private record Bonded(ResourceKey<Level> dimension, Block kind, Set<BlockPos> blocks, long until, List<Tie> ties) {
    }

    /** One standing link between two blocks — redrawn under {@link Sfx#as(Spell, int, int)}. */
    private record Tie(BlockPos back, BlockPos joint, Vec3 drawn) {
    }

    /**
     * Not saved; cleared on server stop, by dropBonds() and by forgetAll().
     */
    private static final List<Bonded> BONDS = new ArrayList<>();

    /** Lay up every standing link of the group, each under its own key. */
    private static void drawTies(ServerLevel level, Bonded bond, long now) {
        // One life serves every tie of the group, because they all share the bond's deadline.
        int life = Sfx.standingLife(Bond.BEAT, now, bond.until());
        for (Tie tie : bond.ties()) {
            int key = tieKey(bond, tie);
            try (Sfx.As as = Sfx.as(BOND, key, life)) {
                Sfx.arc(level, tie.drawn(), Vec3.m_82512_(tie.back()), BOND_GOLD);
            }
        }
    }

    /** One key to one tie, whether it is being drawn or unstood. */
    private static int tieKey(Bonded bond, Tie tie) {
        // The key comes from the dimension, both ends and the deadline. Drawing and quenching both
        // call this, so a tie always maps to the same key.
        return Sfx.standingKey(bond.dimension(), tie.back(), tie.joint(), bond.until());
    }

    /** Quench every standing link of the group. */
    private static void untie(ServerLevel level, Bonded bond) {
        for (Tie tie : bond.ties()) {
            // Quenches around the tie's drawn end with a radius of 1.5.
            Sfx.unstand(level, tie.drawn(), BOND, tieKey(bond, tie), 1.5);
        }
    }

    /**
     * The tie's end: pushed out from the block's centre through the
     * non-occluding neighbour face turned most toward the eye, and dropped a
     * little.
     */
    private static Vec3 linkStart(ServerLevel level, BlockPos joint, Vec3 eye) {
        Vec3 centre = Vec3.m_82512_(joint);
        Vec3 toward = eye.m_82546_(centre);
        // Stays null when every neighbour occludes; the centre is then returned unchanged.
        Direction open = null;
        double best = Double.NEGATIVE_INFINITY;
        for (Direction side : Direction.values()) {
            if (!level.m_8055_(joint.m_121945_(side)).m_60815_()) {
                // A dot product of the eye direction with the face normal. The largest value wins;
                // on a tie, the earlier side in Direction order is kept.
                double facing = toward.f_82479_ * side.m_122429_()
                        + toward.f_82480_ * side.m_122430_()
                        + toward.f_82481_ * side.m_122431_();
                if (facing > best) {
                    best = facing;
                    open = side;
                }
            }
        }
        if (open == null) {
            return centre;
        }
        double clear = open == Direction.EAST ? 0.47 : open == Direction.WEST ? 0.17 : 0.32;
        // Half a block reaches the face, and the clearance pushes the end out past it.
        double out = 0.5 + clear;
        // The end is lowered 0.6 below the pushed-out point.
        return centre.m_82520_(open.m_122429_() * out, open.m_122430_() * out - 0.6, open.m_122431_() * out);
    }

    /** Bonds in force right now. */
    public static int bondsStanding() {
        return BONDS.size();
    }

    /** Forget every bond outright. */
    public static void dropBonds() {
        // Drawn ties are not quenched here; only the records go.
        BONDS.clear();
    }

    /**
     * The same-kind group reachable from a block, walking six ways up to a
     * cap. Never crosses a block of a different kind.
     */
    public static List<BlockPos> sameKindRun(ServerLevel level, BlockPos seat, int most) {
        Block kind = level.m_8055_(seat).m_60734_();
        List<BlockPos> run = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        // Immutable copies go into the set and queue, so a mutable seat passed in cannot change
        // them.
        open.add(seat.m_7949_());
        seen.add(seat.m_7949_());

        // With a cap of 200, positions still queued when run fills are dropped, not returned.
        while (!open.isEmpty() && run.size() < most) {
            BlockPos here = open.poll();
            run.add(here);
            for (Direction side : Direction.values()) {
                BlockPos next = here.m_121945_(side);
                // A position is marked seen when queued, so it is queued at most once.
                if (!seen.contains(next) && level.m_8055_(next).m_60713_(kind)) {
                    seen.add(next);
                    open.add(next);
                }
            }
        }
        return run;
    }

    /**
     * Breaking any block of a bond ends it and brings down every other block
     * of the group that is still of its kind.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBondedBreak(BlockEvent.BreakEvent event) {
        // The scope covers the whole handler, and the try closes it on every return path.
        try (Sfx.As as = Sfx.as(BOND)) {
            // Most breaks happen with no bond standing, so they leave here.
            if (BONDS.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) {
                return;
            }
            BlockPos broken = event.getPos();
            Bonded bond = null;
            Iterator<Bonded> standing = BONDS.iterator();
            while (standing.hasNext()) {
                Bonded one = standing.next();
                // Only the first bond in list order that holds the block is ended by this break.
                if (one.dimension().equals(level.m_46472_()) && one.blocks().contains(broken)) {
                    bond = one;
                    // Removed before the other members fall, so a later break of a member finds no
                    // bond.
                    standing.remove();
                    break;
                }
            }
            if (bond == null) {
                return;
            }

            // The ties quench at the same moment the group falls.
            untie(level, bond);
            // The broken block itself is not counted; only the other members that fell.
            int fell = 0;
            for (BlockPos other : bond.blocks()) {
                // Members that are no longer the bond's block are left in place.
                if (!other.equals(broken) && level.m_8055_(other).m_60713_(bond.kind())) {
                    // The block drops its items, and the break is credited to the player who broke
                    // the first block.
                    level.m_46953_(other, true, event.getPlayer());
                    Sfx.fracture(level, Vec3.m_82512_(other), 0.7, BOND_GOLD);
                    fell++;
                }
            }
            level.m_5594_(null, broken, SoundEvents.f_11794_, SoundSource.BLOCKS, 1.0f, 0.7f);
            count(event.getPlayer(), "message.inkwright.bond.broken", fell);
        }
    }

    /**
     * Salvage — a small building taken down block by block, its drops
     * gathered as if by a silk-touch pick and laid where the caster stood.
     */
    private static final class Salvage implements SpellEffects.Effect {
        /** The reach of the building, per axis. */
        static final int REACH = 6;

        /** The most blocks one cast takes. */
        static final int MOST = 4096;

        /** The toil's pace. */
        static final int A_TICK = 200;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Looks only in the 3 by 3 by 3 cube around the cast point.
            BlockPos seat = structureNear(level, BlockPos.m_274446_(at));
            if (seat == null) {
                say(caster, "message.inkwright.salvage.nothing");
                return;
            }

            // The walk stays within 6 blocks of the seat on each axis, so at most 13 * 13 * 13 =
            // 2197 cells fit. That is below the cap of 4096.
            List<BlockPos> building = structureRun(level, seat, REACH, MOST);
            // Drops are laid where the caster stood at cast time, even if they move off before the
            // toil ends.
            Vec3 feet = caster.m_20182_();
            // Top down, farthest first within each layer.
            building.sort(Comparator.comparingInt(Vec3i::m_123342_).reversed()
                    .thenComparingDouble(pos -> -pos.m_203193_(feet)));

            // The toil steps through this sorted iterator one position per call.
            Iterator<BlockPos> walking = building.iterator();
            List<ItemStack> taken = new ArrayList<>();
            // One tool stack serves every loot roll of the cast.
            ItemStack whole = new ItemStack(Items.f_42395_);
            whole.m_41663_(Enchantments.f_44985_, 1);

            // Returning true asks for another step; the final call lays the whole tally and
            // returns false.
            Toil.start(level, () -> {
                if (!walking.hasNext()) {
                    layAll(level, feet, taken);
                    return false;
                }
                BlockPos pos = walking.next();
                BlockState state = level.m_8055_(pos);
                // Each block is checked again when its turn comes, because the world may have
                // changed since planning. Blocks that no longer qualify are passed over.
                if (isStructure(state) && level.m_7702_(pos) == null) {
                    // Drops are rolled with the caster as the breaker and the built stack as the
                    // tool.
                    for (ItemStack drop : Block.m_49874_(state, level, pos, null, caster, whole)) {
                        tally(taken, drop);
                    }
                    // Flag 2 sends the change to clients without a neighbour update as each block
                    // goes.
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                    try (Sfx.As mark = Sfx.as(SALVAGE)) {
                        Sfx.burst(level, Vec3.m_82512_(pos), 0.45, SALVAGE_TAN);
                    }
                }
                return true;
            }, A_TICK);

            // Forcing the low bit on keeps the key odd, so it is never zero, whatever the hash of
            // caster and game time.
            int key = Objects.hash(caster.m_20148_(), level.m_46467_()) | 1;
            // The shockwave stands for A_TICK under its own key.
            try (Sfx.As as = Sfx.as(SALVAGE, key, A_TICK)) {
                Sfx.shockwave(level, at, REACH, SALVAGE_TAN);
            }
            Sfx.fracture(level, at, 1.0, SALVAGE_TAN);
            level.m_5594_(null, seat, SoundEvents.f_12630_, SoundSource.BLOCKS, 1.0f, 0.8f);
            // Reports the planned count, not the blocks actually taken.
            count(caster, "message.inkwright.salvage.begun", building.size());
        }
    }

    /**
     * What counts as built work: not air, liquid, replaceable, nor any of
     * the natural ground, ore and growth tags and blocks listed here.
     */
    public static boolean isStructure(BlockState state) {
        // Air, liquid, replaceable blocks and the first tag are rejected before the long tag list
        // is checked.
        if (!state.m_60795_() && !state.m_278721_() && !state.m_247087_() && !state.m_204336_(BlockTags.f_13070_)) {
            return !state.m_204336_(BlockTags.f_144274_)
                    && !state.m_204336_(BlockTags.f_13061_)
                    && !state.m_204336_(BlockTags.f_13062_)
                    && !state.m_204336_(BlockTags.f_144266_)
                    && !state.m_204336_(BlockTags.f_144267_)
                    && !state.m_204336_(BlockTags.f_13029_)
                    && !state.m_204336_(Tags.Blocks.GRAVEL)
                    && !state.m_204336_(Tags.Blocks.ORES)
                    && !state.m_204336_(BlockTags.f_13106_)
                    && !state.m_204336_(BlockTags.f_13035_)
                    && !state.m_204336_(BlockTags.f_13104_)
                    && !state.m_204336_(BlockTags.f_13041_)
                    && !state.m_204336_(BlockTags.f_13073_)
                    && !state.m_204336_(BlockTags.f_144279_)
                    && !state.m_204336_(BlockTags.f_13047_)
                    && !state.m_204336_(BlockTags.f_13077_)
                    && !state.m_60713_(Blocks.f_50093_)
                    && !state.m_60713_(Blocks.f_50129_);
        }
        return false;
    }

    /** The nearest structural block within one block of a point, for the salvage to start from. */
    @Nullable
    public static BlockPos structureNear(ServerLevel level, BlockPos middle) {
        // Returns the first match in the cube's walk order. Blocks with a block entity are never
        // chosen.
        for (BlockPos seat : BlockPos.m_121925_(middle, 1, 1, 1)) {
            if (isStructure(level.m_8055_(seat)) && level.m_7702_(seat) == null) {
                return seat.m_7949_();
            }
        }
        return null;
    }

    /**
     * One building: the structural blocks reachable from a seat, walking
     * faces within a cube of {@code reach} and stopping at a cap.
     */
    public static List<BlockPos> structureRun(ServerLevel level, BlockPos seat, int reach, int most) {
        // The same breadth-first walk as sameKindRun, but bounded by a cube around the seat as
        // well as by the cap.
        List<BlockPos> run = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        open.add(seat.m_7949_());
        seen.add(seat.m_7949_());
        while (!open.isEmpty() && run.size() < most) {
            BlockPos here = open.poll();
            run.add(here);
            for (Direction side : Direction.values()) {
                BlockPos next = here.m_121945_(side);
                // Bounds are measured from the seat, not from the current cell, so the walk cannot
                // creep past the cube.
                if (seen.contains(next)
                        || Math.abs(next.m_123341_() - seat.m_123341_()) > reach
                        || Math.abs(next.m_123342_() - seat.m_123342_()) > reach
                        || Math.abs(next.m_123343_() - seat.m_123343_()) > reach) {
                    continue;
                }
                // Blocks with a block entity are neither taken nor walked through.
                if (isStructure(level.m_8055_(next)) && level.m_7702_(next) == null) {
                    seen.add(next);
                    open.add(next);
                }
            }
        }
        return run;
    }

    /** Count a stack into the running tally, merging with its own kind. */
    private static void tally(List<ItemStack> into, ItemStack drop) {
        // Empty drops add nothing.
        if (drop.m_41619_()) {
            return;
        }
        for (ItemStack kept : into) {
            // Merges only with a stack of the same item and tags. The count may grow past the
            // maximum stack size; layAll splits it later.
            if (ItemStack.m_150942_(kept, drop)) {
                kept.m_41769_(drop.m_41613_());
                return;
            }
        }
        // A copy is stored so that later merges never change the caller's stack.
        into.add(drop.m_41777_());
    }

    /** Drop the tally at a spot, split into stacks no larger than their maximum size. */
    private static void layAll(ServerLevel level, Vec3 at, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            // A tally of 150 of an item that stacks to 64 is laid as 64, 64 and 22.
            int left = stack.m_41613_();
            while (left > 0) {
                int some = Math.min(left, stack.m_41741_());
                // Each piece is a fresh copy, so the tally's own stack is never handed out.
                ItemStack one = stack.m_41777_();
                one.m_41764_(some);
                lay(level, at, one);
                left -= some;
            }
        }
    }

    private static void lay(ServerLevel level, Vec3 at, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        // Placed 0.4 above the point.
        ItemEntity laid = new ItemEntity(level, at.f_82479_, at.f_82480_ + 0.4, at.f_82481_, stack);
        // No motion, so the drops stay where they were laid; a delay of 10 ticks is set before
        // they can be picked up.
        laid.m_20256_(Vec3.f_82478_);
        laid.m_32010_(10);
        level.m_7967_(laid);
    }

    /** Rafter — a deck of the held blocks laid across a gap ahead of the caster. */
    private static final class Rafter implements SpellEffects.Effect {
        /** The longest a clear span can run before the mark says so. */
        static final int REACH = 16;
        /** A row wide enough to walk — the player's own body down the middle. */
        static final int WIDTH = 3;

        /**
         * Finds a gap along the caster's compass direction, checks that the held stack covers
         * every open deck cell, pays up front, and then lays one row per step.
         */
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The boards come from the caster's main hand.
            ItemStack held = caster.m_21205_();
            // Only block items can serve as boards.
            if (!(held.m_41720_() instanceof BlockItem boards)) {
                say(caster, "message.inkwright.rafter.no_boards");
                return;
            }

            // The span runs along one of the four horizontal directions, never diagonally.
            Direction along = compass(caster.m_20154_());
            BlockPos feet = caster.m_20183_();
            Gap gap = findGap(level, feet, along, REACH);
            if (gap == null) {
                say(caster, "message.inkwright.rafter.no_gap");
                return;
            }
            // A span with no firm ground within REACH gets no deck.
            if (!gap.farSide()) {
                say(caster, "message.inkwright.rafter.no_far_side");
                return;
            }

            // The materials bill is counted before a plank moves, so a short
            // pile costs nothing.
            List<List<BlockPos>> rows = rowsOf(level, feet, along, gap);
            // The cost counts only cells that are replaceable now: a gap 5 long with all 3 cells
            // open costs 15.
            int cost = 0;
            for (List<BlockPos> row : rows) {
                cost += row.size();
            }
            // Every cell of the span is already filled.
            if (cost == 0) {
                say(caster, "message.inkwright.rafter.no_gap");
                return;
            }
            // A short stack is refused before anything is taken, and the message gives both the
            // cost and the count held.
            if (held.m_41613_() < cost) {
                say(caster, "message.inkwright.rafter.short", cost, held.m_41613_());
                return;
            }
            // Paid in full before any row is laid.
            held.m_41774_(cost);

            // Boards are always placed in their block's default state.
            BlockState board = boards.m_40614_().m_49966_();
            // Meet in the middle: rows go down alternately from the near and
            // the far bank.
            ArrayDeque<List<BlockPos>> order = new ArrayDeque<>();
            // Rows alternate from both banks: five rows go 0, 4, 1, 3, 2 and four rows go 0, 3, 1,
            // 2.
            int far = rows.size() - 1;
            for (int near = 0; near <= far; near++, far--) {
                order.add(rows.get(near));
                if (far != near) {
                    order.add(rows.get(far));
                }
            }

            // Two lines from the lips of the gap meet over its middle.
            int floorY = feet.m_123342_() - 1;
            // The last firm cell before the gap; when the gap starts one step ahead, this is the
            // cell under the caster's feet.
            Vec3 nearLip = Vec3.m_82512_(step(feet, along, gap.start() - 1, floorY));
            // The first firm cell beyond the gap.
            Vec3 farLip = Vec3.m_82512_(step(feet, along, gap.start() + gap.length(), floorY));
            Vec3 middle = nearLip.m_82549_(farLip).m_82490_(0.5);
            Sfx.arc(level, nearLip, middle, RAFTER_AMBER);
            Sfx.arc(level, farLip, middle, RAFTER_AMBER);
            Sfx.fracture(level, middle, 0.8, RAFTER_AMBER);

            // One row per step until the order runs out.
            Toil.start(level, () -> {
                // Null once every row has been laid.
                List<BlockPos> row = order.poll();
                if (row == null) {
                    return false;
                }
                for (BlockPos pos : row) {
                    // A cell filled since planning is passed over. Its board has already been paid
                    // for and is not returned.
                    if (level.m_8055_(pos).m_247087_()) {
                        level.m_7731_(pos, board, 2);
                        Sfx.burst(level, Vec3.m_82512_(pos), 0.35, RAFTER_AMBER);
                    }
                }
                // rowsOf keeps no empty row, so every row has a first cell.
                level.m_5594_(null, row.get(0), SoundEvents.f_12635_, SoundSource.BLOCKS, 0.8f, 1.0f);
                // Stops straight after the last row instead of spending one more call to find the
                // order empty.
                return !order.isEmpty();
            }, 1);

            count(caster, "message.inkwright.rafter.laid", cost);
        }
    }

    /** The open span ahead of a caster: where it starts, how far it runs, and whether firm ground was found beyond it. */
    public record Gap(int start, int length, boolean farSide) {
    }

    /**
     * Walk out from the caster along one axis at floor level. A gap is a run
     * of cells with nothing solid; it ends where solid ground next offers
     * itself. Bounded by {@code reach}.
     */
    @Nullable
    public static Gap findGap(ServerLevel level, BlockPos feet, Direction along, int reach) {
        // With reach 16, firm cells at 1 and 2, open cells from 3 and firm ground again at 8, the
        // result is Gap(3, 5, true). With nothing open, the result is null.
        int floorY = feet.m_123342_() - 1;
        int start = -1;
        for (int ahead = 1; ahead <= reach; ahead++) {
            boolean firm = solid(level, step(feet, along, ahead, floorY));
            if (start < 0) {
                if (!firm) {
                    start = ahead;
                }
            } else if (firm) {
                return new Gap(start, ahead - start, true);
            }
        }
        // An open run still open at the reach is cut there: starting at 10, it gives Gap(10, 7,
        // false), which covers 10 to 16.
        return start < 0 ? null : new Gap(start, reach + 1 - start, false);
    }

    /** The deck grid for a gap: rows along the span, each {@link Rafter#WIDTH} wide, only the cells still replaceable. */
    private static List<List<BlockPos>> rowsOf(ServerLevel level, BlockPos feet, Direction along, Gap gap) {
        // Each row is the centre cell plus one cell either side, across the span.
        Direction across = along.m_122427_();
        int floorY = feet.m_123342_() - 1;
        List<List<BlockPos>> rows = new ArrayList<>();
        for (int ahead = gap.start(); ahead < gap.start() + gap.length(); ahead++) {
            BlockPos middle = step(feet, along, ahead, floorY);
            List<BlockPos> row = new ArrayList<>();
            for (int side = -1; side <= 1; side++) {
                BlockPos cell = middle.m_5484_(across, side);
                if (level.m_8055_(cell).m_247087_()) {
                    row.add(cell.m_7949_());
                }
            }
            // Rows with no open cell are dropped, so the list can be shorter than the gap.
            if (!row.isEmpty()) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Moves only across the ground; the height is the one given, not the feet's.
     */
    private static BlockPos step(BlockPos feet, Direction along, int ahead, int y) {
        return new BlockPos(feet.m_123341_() + along.m_122429_() * ahead,
                y,
                feet.m_123343_() + along.m_122431_() * ahead);
    }

    /**
     * Firebreak — a strip laid out ahead of the caster on which burning
     * entities are put out every tick and the blocks of one tag are cleared
     * every few ticks, for as long as the cut stands.
     */
    private static final class Firebreak implements SpellEffects.Effect {
        /** The length of the cut. */
        static final int REACH = 16;

        /** The line holds for two minutes. */
        static final int STANDING = 20 * 60 * 2;

        /** One column either side of the line. */
        static final int HALF = 1;

        /** How high above the line the strip reaches. */
        static final int TALL = 3;

        /** Every fifth tick the blocks are swept too; burning entities every tick. */
        static final int SWEEP = 5;
        /** The smoke is redrawn every twenty ticks. */
        static final int BEAT = 20;

        /**
         * Records the cut, marks it on the ground and sweeps it at once; the server tick keeps
         * sweeping until the deadline.
         */
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The cut runs along one of the four horizontal directions from the caster's block.
            Direction along = compass(caster.m_20154_());
            Break cut = new Break(level.m_46472_(),
                    caster.m_20183_().m_7949_(),
                    along,
                    level.m_46467_() + STANDING);
            BREAKS.add(cut);

            // Burn marks on the ground show where the line runs.
            for (int ahead = 0; ahead <= REACH; ahead += 2) {
                // A mark every 2 blocks, from 0 to 16: nine marks in all.
                Groundwork.strike(level, Vec3.m_82539_(cut.at(ahead)), 0.9, FIREBREAK_ASH, Groundwork.Mark.BURN);
            }

            // The first sweep runs now and includes blocks, whatever the tick.
            quench(level, cut, true);
            level.m_5594_(null, cut.from(), SoundEvents.f_11937_, SoundSource.BLOCKS, 1.0f, 0.8f);
            say(caster, "message.inkwright.firebreak.cut");
        }
    }

    /** One live cut: where the line starts, which way it runs, and when it expires. */
    private record Break(ResourceKey<Level> dimension, BlockPos from, Direction along, long until) {
        /**
         * A cell that many steps from the start, at the start's height.
         */
        BlockPos at(int ahead) {
            return from.m_5484_(along, ahead);
        }

        /** The strip every sweep runs over. */
        AABB strip() {
            // From (0, 64, 0) running east, the box runs x -1 to 18, y 63 to 67 and z -1 to 2.
            // That covers blocks x -1 to 17, y 63 to 66 and z -1 to 1.
            BlockPos far = at(Firebreak.REACH);
            return new AABB(
                    Math.min(from.m_123341_(), far.m_123341_()) - Firebreak.HALF, from.m_123342_() - 1, Math.min(from.m_123343_(), far.m_123343_()) - Firebreak.HALF,
                    Math.max(from.m_123341_(), far.m_123341_()) + Firebreak.HALF + 1, from.m_123342_() + Firebreak.TALL, Math.max(from.m_123343_(), far.m_123343_()) + Firebreak.HALF + 1);
        }
    }

    private static final List<Break> BREAKS = new ArrayList<>();

    /** Cuts in force right now. */
    public static int firebreaksStanding() {
        return BREAKS.size();
    }

    /** True when a point lies on the strip a cut from {@code from} along {@code along} would cover. */
    public static boolean onFirebreak(BlockPos from, Direction along, Vec3 point) {
        // The strip does not use the dimension, so a throwaway record with no dimension and no
        // deadline is enough.
        return new Break(null, from, along, 0L).strip().m_82390_(point);
    }

    /**
     * Put out every burning entity on the strip and, when {@code blocks} is
     * set, clear the tagged blocks in it.
     */
    private static void quench(ServerLevel level, Break cut, boolean blocks) {
        try (Sfx.As as = Sfx.as(FIREBREAK)) {
            AABB strip = cut.strip();
            // Only entities that are burning, inside the strip, are taken.
            for (Entity burning : level.m_6443_(Entity.class, strip, Entity::m_6060_)) {
                burning.m_20095_();
                Sfx.smoke(level, burning.m_20182_().m_82520_(0.0, 0.5, 0.0), 0.6, FIREBREAK_ASH, 12);
            }

            if (!blocks) {
                return;
            }
            // Subtracting 1 turns the box's open upper bounds into inclusive block ends. The casts
            // are exact, because every bound is a whole number.
            for (BlockPos pos : BlockPos.m_121976_(
                    (int) strip.f_82288_, (int) strip.f_82289_, (int) strip.f_82290_,
                    (int) strip.f_82291_ - 1, (int) strip.f_82292_ - 1, (int) strip.f_82293_ - 1)) {
                if (level.m_8055_(pos).m_204336_(BlockTags.f_13076_)) {
                    // Flag 3: neighbours are updated as well as clients.
                    level.m_7731_(pos.m_7949_(), Blocks.f_50016_.m_49966_(), 3);
                    Sfx.smoke(level, Vec3.m_82512_(pos), 0.6, FIREBREAK_ASH, 12);
                }
            }
        }
    }

    /**
     * Lay up the cut: haze at intervals along the line so it reads from a
     * distance, each under its own standing key.
     */
    private static void drawBreak(ServerLevel level, Break cut) {
        long now = level.m_46467_();
        int life = Sfx.standingLife(Firebreak.BEAT, now, cut.until());
        // One haze every 4 blocks: 0, 4, 8, 12 and 16.
        for (int ahead = 0; ahead <= Firebreak.REACH; ahead += 4) {
            int key = breakKey(cut, ahead);
            try (Sfx.As as = Sfx.as(FIREBREAK, key, life)) {
                Sfx.haze(level, Vec3.m_82539_(cut.at(ahead)).m_82520_(0.0, 1.0, 0.0), 0.8, FIREBREAK_ASH, life);
            }
        }
    }

    private static int breakKey(Break cut, int ahead) {
        // The step is part of the key, so each haze along the same cut stands on its own.
        return Sfx.standingKey(cut.dimension(), cut.from(), cut.along(), cut.until(), ahead);
    }

    /**
     * Sunk post — a column of like blocks driven down until it rests on firm
     * ground, the blocks it passes through lifted above it.
     */
    private static final class SunkPost implements SpellEffects.Effect {
        /** The tallest column that can be sunk. */
        static final int TALLEST = 16;
        /** The toil's pace. */
        static final int A_TICK = 200;

        /**
         * Finds the column, finds where its base can rest, and sinks it whole, lifting the blocks
         * it displaces on top.
         */
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos seat = touched(level, caster, at);
            if (seat == null) {
                say(caster, "message.inkwright.sunk_post.nothing");
                return;
            }
            // Null only when the column is taller than TALLEST.
            Post post = postAt(level, seat);
            if (post == null) {
                say(caster, "message.inkwright.sunk_post.too_tall", TALLEST);
                return;
            }
            int rest = restBelow(level, post.base());
            // A block entity in the way stops the cast before anything moves.
            if (rest == Integer.MIN_VALUE) {
                say(caster, "message.inkwright.sunk_post.blocked");
                return;
            }
            // The resting height is not below the base, so there is nothing to sink.
            if (rest >= post.base().m_123342_()) {
                say(caster, "message.inkwright.sunk_post.already");
                return;
            }

            // The column sinks whole, so the order of its blocks never changes.
            List<Laid> column = sunk(level, post, rest);
            // Every state was read by sunk() before the first write, so the writes follow a
            // snapshot, not the world as it changes.
            Toil.over(level, column.iterator(), A_TICK, laid -> level.m_7731_(laid.pos(), laid.state(), 2));

            Vec3 foot = Vec3.m_82539_(post.base());
            Sfx.fracture(level, foot, 1.2, POST_UMBER);
            Sfx.smoke(level, foot, 0.9, POST_UMBER, 30);
            Sfx.shake(level, foot, 0.6f, 8.0, 12);
            level.m_5594_(null, post.base(), SoundEvents.f_11668_, SoundSource.BLOCKS, 0.7f, 0.6f);

            // Reports how far the base moved, not how many blocks were set.
            count(caster, "message.inkwright.sunk_post.sunk", post.base().m_123342_() - rest);
        }
    }

    /** A vertical run of like blocks: its lowest block and its height. */
    public record Post(BlockPos base, int height) {
    }

    /** One block set down, in order. */
    public record Laid(BlockPos pos, BlockState state) {
    }

    /**
     * The column the touched block belongs to: straight down to a block of a
     * different kind, straight up to its top, and only if it is no taller
     * than {@link SunkPost#TALLEST}.
     */
    @Nullable
    public static Post postAt(ServerLevel level, BlockPos seat) {
        // The kind comes from the touched block, which touched() only ever returns when it is
        // solid.
        Block kind = level.m_8055_(seat).m_60734_();
        BlockPos base = seat;
        // First walks down to the lowest block of the kind.
        while (level.m_8055_(base.m_7495_()).m_60713_(kind)) {
            base = base.m_7495_();
        }
        int height = 1;
        // Then counts upward from the base. A 17th block of the kind returns null, even when more
        // of the kind lie above it.
        while (level.m_8055_(base.m_6630_(height)).m_60713_(kind)) {
            height++;
            if (height > SunkPost.TALLEST) {
                return null;
            }
        }
        return new Post(base.m_7949_(), height);
    }

    /**
     * The height the base can sink to: just above the first tagged rock or
     * unbreakable block below, or {@link Integer#MIN_VALUE} when a block
     * entity is in the way.
     */
    public static int restBelow(ServerLevel level, BlockPos base) {
        // Scans from the base down, one cell at a time, while the cell below is still inside the
        // world.
        int y = base.m_123342_();
        while (y - 1 >= level.m_141937_()) {
            BlockPos under = new BlockPos(base.m_123341_(), y - 1, base.m_123343_());
            BlockState state = level.m_8055_(under);
            // Stops on top of a block with the tag, or on a block that cannot be broken.
            if (state.m_204336_(BlockTags.f_13070_) || state.m_60800_(level, under) < 0.0f) {
                return y;
            }
            // A block entity is reported as the sentinel, never as a height.
            if (level.m_7702_(under) != null) {
                return Integer.MIN_VALUE;
            }
            y--;
        }
        // With nothing to stop on, the base reaches the lowest build height.
        return y;
    }

    /**
     * The blocks in the order they should arrive: the post laid from its new
     * base upward, then the displaced blocks set above it.
     */
    private static List<Laid> sunk(ServerLevel level, Post post, int rest) {
        // With the base at y 70, height 3 and rest 66: the post goes to 66 to 68, and the blocks
        // that were at 66 to 69 move to 69 to 72. That is 7 writes, and the post's old cells are
        // overwritten.
        List<Laid> column = new ArrayList<>();
        int x = post.base().m_123341_();
        int z = post.base().m_123343_();
        for (int i = 0; i < post.height(); i++) {
            column.add(new Laid(new BlockPos(x, rest + i, z), level.m_8055_(post.base().m_6630_(i))));
        }
        for (int y = rest; y < post.base().m_123342_(); y++) {
            column.add(new Laid(new BlockPos(x, y + post.height(), z),
                    level.m_8055_(new BlockPos(x, y, z))));
        }
        return column;
    }

    /**
     * Level ground — soil above the caster's floor level is taken away and
     * used to fill low cells around them; whatever is left over is dropped
     * where the caster stood.
     */
    private static final class LevelGround implements SpellEffects.Effect {
        /** The reach of the grading, each way from the caster. */
        static final int REACH = 6;

        /** How far above and below the datum the grading reaches. */
        static final int DIG = 6;
        /** The toil's pace. */
        static final int A_TICK = 200;

        /**
         * Plans everything first, then takes all soil, then fills, then drops whatever soil is
         * left where the caster stood.
         */
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = caster.m_20183_();
            // The datum is the block level under the caster's feet.
            int datum = middle.m_123342_() - 1;

            Levelling plan = plan(level, middle, datum, REACH, DIG);
            // With nothing to take there is nothing to fill with, so open columns alone never
            // start the toil.
            if (plan.takes().isEmpty()) {
                say(caster, "message.inkwright.level_ground.level");
                return;
            }

            Iterator<BlockPos> taking = plan.takes().iterator();
            Iterator<BlockPos> filling = plan.fills().iterator();
            // First in, first out: the highest soil taken is the first soil laid.
            ArrayDeque<BlockState> pool = new ArrayDeque<>();
            Vec3 feet = caster.m_20182_();

            Toil.start(level, () -> {
                // Every take runs before any fill.
                if (taking.hasNext()) {
                    BlockPos pos = taking.next();
                    BlockState state = level.m_8055_(pos);
                    // A planned take that is no longer soil is passed over and adds nothing to the
                    // pool.
                    if (isSoil(state)) {
                        pool.add(state);
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                        Sfx.smoke(level, Vec3.m_82512_(pos), 0.6, SPOIL_BROWN, 12);
                    }
                    return true;
                }
                // Fills stop once the pool is empty, even if cells are still planned.
                if (filling.hasNext() && !pool.isEmpty()) {
                    BlockPos pos = filling.next();
                    // A planned fill that is no longer open is passed over, and its soil stays in
                    // the pool.
                    if (level.m_8055_(pos).m_247087_()) {
                        level.m_7731_(pos, pool.poll(), 2);
                        Sfx.smoke(level, Vec3.m_82512_(pos), 0.6, SPOIL_BROWN, 12);
                    }
                    return true;
                }
                // Whatever was not put somewhere is dropped where the caster
                // stood, one kind to a stack.
                List<ItemStack> spoil = new ArrayList<>();
                for (BlockState left : pool) {
                    // Each leftover block becomes one item of its block, merged by kind.
                    tally(spoil, new ItemStack(left.m_60734_().m_5456_()));
                }
                layAll(level, feet, spoil);
                return false;
            }, A_TICK);

            // From the plan alone; actual takes and fills may differ.
            int bedded = Math.min(plan.takes().size(), plan.fills().size());
            Sfx.haze(level, feet, REACH, SPOIL_BROWN, 40);
            level.m_5594_(null, middle, SoundEvents.f_11993_, SoundSource.BLOCKS, 0.8f, 0.6f);
            count(caster, "message.inkwright.level_ground.moved", plan.takes().size(), bedded, plan.takes().size() - bedded);
        }
    }

    /** What the grading will do, before it does any of it. */
    public record Levelling(List<BlockPos> takes, List<BlockPos> fills) {
    }

    /** Soil the grading may move. */
    public static boolean isSoil(BlockState state) {
        return state.m_204336_(BlockTags.f_144274_)
                || state.m_204336_(BlockTags.f_13029_)
                || state.m_204336_(Tags.Blocks.GRAVEL)
                || state.m_60713_(Blocks.f_50129_);
    }

    /**
     * The plan: takes every soil block up to {@code dig} above the datum,
     * and fills each open column down to a floor found within {@code dig}
     * below it. Highest takes first, nearest fills first.
     */
    public static Levelling plan(ServerLevel level, BlockPos middle, int datum, int reach, int dig) {
        // With datum 63 and dig 6, soil is taken from y 64 to 69, and the floor is searched from
        // 62 down to 57.
        List<BlockPos> takes = new ArrayList<>();
        List<BlockPos> fills = new ArrayList<>();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                int x = middle.m_123341_() + dx;
                int z = middle.m_123343_() + dz;
                for (int y = datum + 1; y <= datum + dig; y++) {
                    BlockPos high = new BlockPos(x, y, z);
                    if (isSoil(level.m_8055_(high)) && level.m_7702_(high) == null) {
                        takes.add(high);
                    }
                }
                // A column is filled only when its cell at the datum is open.
                if (level.m_8055_(new BlockPos(x, datum, z)).m_247087_()) {
                    int floor = datum - 1;
                    // Walks down through open cells until it reaches a non-replaceable floor or
                    // passes dig below the datum.
                    while (floor >= datum - dig && level.m_8055_(new BlockPos(x, floor, z)).m_247087_()) {
                        floor--;
                    }
                    // With no floor within dig, the whole column is left open.
                    if (floor >= datum - dig) {
                        for (int y = floor + 1; y <= datum; y++) {
                            fills.add(new BlockPos(x, y, z));
                        }
                    }
                }
            }
        }
        // Highest first, so soil is taken from the top down and none is left hanging.
        takes.sort(Comparator.comparingInt(Vec3i::m_123342_).reversed());
        // Nearest columns first by horizontal distance, and within equal distance the lowest cell
        // first, so each column fills from its floor up.
        fills.sort(Comparator.comparingInt((BlockPos pos) -> {
            int offX = pos.m_123341_() - middle.m_123341_();
            int offZ = pos.m_123343_() - middle.m_123343_();
            return offX * offX + offZ * offZ;
        }).thenComparingInt(Vec3i::m_123342_));
        return new Levelling(takes, fills);
    }

    /**
     * Rendered face — the rock face ahead of the caster trued to a plane:
     * rock standing proud of it is cut away, and open cells on it are filled
     * with the rock behind them.
     */
    private static final class RenderedFace implements SpellEffects.Effect {
        /** How far ahead to look for the rock face. */
        static final int REACH = 16;

        /** Each way along the face. */
        static final int HALF_WIDTH = 3;

        /** How high the face is worked, from the caster's feet. */
        static final int HEIGHT = 6;
        /** How far in front of the face proud rock is cut away. */
        static final int SKIN = 6;
        /** The toil's pace. */
        static final int A_TICK = 200;

        /**
         * Finds rock ahead at one block above the feet, plans the cuts and fills, and reports how
         * many cells were cleared and how many filled.
         */
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Direction along = compass(caster.m_20154_());
            BlockPos feet = caster.m_20183_();
            // The search starts one block above the feet.
            BlockPos hit = rockAhead(level, feet.m_7494_(), along, REACH);
            if (hit == null) {
                say(caster, "message.inkwright.rendered_face.no_rock");
                return;
            }

            List<Laid> work = render(level, hit, along, feet.m_123342_());
            if (work.isEmpty()) {
                say(caster, "message.inkwright.rendered_face.plumb");
                return;
            }

            // Air entries are the cuts; every other entry is a fill.
            int shed = 0;
            for (Laid laid : work) {
                if (laid.state().m_60795_()) {
                    shed++;
                }
            }
            Toil.over(level, work.iterator(), A_TICK, spot -> {
                level.m_7731_(spot.pos(), spot.state(), 2);
                if (spot.state().m_60795_()) {
                    Sfx.smoke(level, Vec3.m_82512_(spot.pos()), 0.35, FACE_GREY, 10);
                }
            });

            Sfx.fracture(level, Vec3.m_82512_(hit), 3.5, FACE_GREY);
            level.m_5594_(null, hit, SoundEvents.f_12442_, SoundSource.BLOCKS, 1.0f, 0.7f);
            count(caster, "message.inkwright.rendered_face.rendered", shed, work.size() - shed);
        }
    }

    /** Natural stone and soil: what a face can be worked from. */
    public static boolean isRock(BlockState state) {
        return state.m_204336_(BlockTags.f_13061_)
                || state.m_204336_(BlockTags.f_13062_)
                || state.m_204336_(BlockTags.f_144266_)
                || state.m_204336_(BlockTags.f_144267_)
                || state.m_60713_(Blocks.f_152497_)
                || state.m_60713_(Blocks.f_152537_)
                || isSoil(state);
    }

    /**
     * The first rock ahead of the caster, stopping at the first solid block
     * that is not rock.
     */
    @Nullable
    public static BlockPos rockAhead(ServerLevel level, BlockPos from, Direction along, int reach) {
        // Steps outward from one cell ahead, up to reach.
        for (int ahead = 1; ahead <= reach; ahead++) {
            BlockPos pos = from.m_5484_(along, ahead);
            if (isRock(level.m_8055_(pos))) {
                return pos.m_7949_();
            }
            // A solid block that is not rock hides anything beyond it.
            if (solid(level, pos)) {
                return null;
            }
        }
        return null;
    }

    /**
     * The work that trues a face: rock standing in front of the face plane
     * is cleared, and open cells on the plane are filled with the rock
     * behind them.
     */
    public static List<Laid> render(ServerLevel level, BlockPos hit, Direction along, int foot) {
        // across runs sideways along the face; toward points the opposite way from along.
        Direction across = along.m_122427_();
        Direction toward = along.m_122424_();
        List<Laid> work = new ArrayList<>();
        // A 7 wide by 6 high patch of face cells, from the given foot height up.
        for (int side = -RenderedFace.HALF_WIDTH; side <= RenderedFace.HALF_WIDTH; side++) {
            for (int y = foot; y < foot + RenderedFace.HEIGHT; y++) {
                BlockPos face = new BlockPos(
                        hit.m_123341_() + across.m_122429_() * side,
                        y,
                        hit.m_123343_() + across.m_122431_() * side);
                // Up to SKIN cells in front of each face cell. Blocks with a block entity are
                // left.
                for (int depth = 1; depth <= RenderedFace.SKIN; depth++) {
                    BlockPos proud = face.m_5484_(toward, depth);
                    if (isRock(level.m_8055_(proud)) && level.m_7702_(proud) == null) {
                        work.add(new Laid(proud, Blocks.f_50016_.m_49966_()));
                    }
                }
                BlockState here = level.m_8055_(face);
                // The fill takes the state of the block one step beyond the face cell.
                BlockState behind = level.m_8055_(face.m_121945_(along));
                // An open cell is filled only when the block behind it is rock.
                if (!isRock(here) && here.m_247087_() && isRock(behind)) {
                    work.add(new Laid(face, behind));
                }
            }
        }
        return work;
    }

    /** Scaffold — a lattice of scaffolding raised around the caster, struck again when its time runs out. */
    private static final class Scaffold implements SpellEffects.Effect {
        /** How far the lattice spreads each way. */
        static final int REACH = 12;
        /** The lattice's full working height. */
        static final int HEIGHT = 8;
        /** A standard and a deck every three blocks. */
        static final int BAY = 3;
        /** Five minutes standing. */
        static final int STANDING = 6000;
        /** The toil's pace. */
        static final int A_TICK = 200;

        static final int BEAT = 20;

        /**
         * Plans the lattice, records it in the level's saved roll with a deadline, and then places
         * it over the toil.
         */
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos base = caster.m_20183_();
            // Empty when the caster's own cell is not open.
            List<Laid> lattice = lattice(level, base);
            if (lattice.isEmpty()) {
                say(caster, "message.inkwright.scaffold.no_footing");
                return;
            }

            // Every planned cell is recorded, including ones the toil will later skip because they
            // are filled.
            List<BlockPos> raised = new ArrayList<>();
            for (Laid laid : lattice) {
                raised.add(laid.pos());
            }
            // Only scaffolding is struck later, so a block set where a strut
            // would go stays.
            Scaffolds.of(level).lay(raised, level.m_46467_() + STANDING);

            // A cell filled since planning is passed over.
            Toil.over(level, lattice.iterator(), A_TICK, spot -> {
                if (level.m_8055_(spot.pos()).m_247087_()) {
                    level.m_7731_(spot.pos(), spot.state(), 2);
                    Sfx.burst(level, Vec3.m_82512_(spot.pos()), 0.7, SCAFFOLD_STRAW);
                }
            });
            level.m_5594_(null, base, SoundEvents.f_12339_, SoundSource.BLOCKS, 1.0f, 1.0f);
            count(caster, "message.inkwright.scaffold.raised", lattice.size());
        }
    }

    /**
     * Standard lines in plan: a square grid of {@link Scaffold#BAY},
     * anchored at the caster's own feet.
     */
    public static boolean isStandard(BlockPos base, BlockPos cell) {
        // floorMod keeps negative offsets on the grid. With base x 10, cell x 4 gives floorMod(-6,
        // 3) = 0 and cell x 5 gives 1. A plain % would give -2 for -5.
        return Math.floorMod(cell.m_123341_() - base.m_123341_(), Scaffold.BAY) == 0
                && Math.floorMod(cell.m_123343_() - base.m_123343_(), Scaffold.BAY) == 0;
    }

    /**
     * The blocks of a lattice around a caster: upright standards on the grid
     * and decks spreading from them, each at its distance from a standard,
     * within the open room bounded by {@link Scaffold#REACH} and
     * {@link Scaffold#HEIGHT}.
     */
    public static List<Laid> lattice(ServerLevel level, BlockPos base) {
        int y0 = base.m_123342_();
        // The caster's own cell must be open, or no room is framed.
        if (!level.m_8055_(base).m_247087_()) {
            return List.of();
        }

        // The volume to be framed, flood-filled from the footing through
        // replaceable cells only.
        Set<BlockPos> room = new HashSet<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        room.add(base.m_7949_());
        open.add(base.m_7949_());
        // The room is at most 25 by 25 columns by 8 layers, which is 5000 cells.
        while (!open.isEmpty()) {
            BlockPos here = open.poll();
            for (Direction side : Direction.values()) {
                BlockPos next = here.m_121945_(side);
                if (Math.abs(next.m_123341_() - base.m_123341_()) <= Scaffold.REACH
                        && Math.abs(next.m_123343_() - base.m_123343_()) <= Scaffold.REACH
                        && next.m_123342_() >= y0 && next.m_123342_() < y0 + Scaffold.HEIGHT
                        && !room.contains(next)
                        && level.m_8055_(next).m_247087_()) {
                    room.add(next);
                    open.add(next);
                }
            }
        }

        // Standards stand only where the block below has a sturdy top.
        Set<BlockPos> standards = new HashSet<>();
        for (BlockPos cell : room) {
            // Standards rise only from the bottom layer of the room.
            if (cell.m_123342_() != y0 || !isStandard(base, cell)) {
                continue;
            }
            BlockPos under = cell.m_7495_();
            // The block under the standard must have a sturdy top face.
            if (!level.m_8055_(under).m_60783_(level, under, Direction.UP)) {
                continue;
            }
            // The standard climbs through room cells and stops at the first cell outside the room.
            for (BlockPos up = cell; room.contains(up); up = up.m_7494_()) {
                standards.add(up);
            }
        }

        List<Laid> lattice = new ArrayList<>();
        for (BlockPos pos : standards) {
            lattice.add(new Laid(pos, scaffolding(0)));
        }

        // The decks: on each deck row the floor spreads out sideways from
        // the standards, up to six steps.
        for (int deck = y0 + Scaffold.BAY - 1; deck < y0 + Scaffold.HEIGHT; deck += Scaffold.BAY) {
            // With BAY 3 and HEIGHT 8, the decks are at y0 + 2 and y0 + 5.
            Map<BlockPos, Integer> spread = new HashMap<>();
            ArrayDeque<BlockPos> edge = new ArrayDeque<>();
            for (BlockPos pos : standards) {
                if (pos.m_123342_() == deck) {
                    spread.put(pos, 0);
                    edge.add(pos);
                }
            }
            while (!edge.isEmpty()) {
                BlockPos here = edge.poll();
                int away = spread.get(here) + 1;
                // Spreading stops at six steps, so deck distances run from 1 to 6.
                if (away >= 7) {
                    continue;
                }
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    BlockPos next = here.m_121945_(side);
                    if (room.contains(next) && !spread.containsKey(next)) {
                        spread.put(next, away);
                        edge.add(next);
                    }
                }
            }
            for (var cell : spread.entrySet()) {
                // Distance 0 cells are standards, and those were already added.
                if (cell.getValue() > 0) {
                    lattice.add(new Laid(cell.getKey(), scaffolding(cell.getValue())));
                }
            }
        }
        return lattice;
    }

    /** A scaffolding block at a distance from its standard; any off the standard is marked bottom. */
    private static BlockState scaffolding(int distance) {
        // The distance is stored on the block, and any cell off a standard has the second property
        // set.
        return Blocks.f_50616_.m_49966_()
                .m_61124_(ScaffoldingBlock.f_56012_, distance)
                .m_61124_(ScaffoldingBlock.f_56014_, distance > 0);
    }

    /** Raisings recorded in this level right now. */
    public static int scaffoldsStanding(ServerLevel level) {
        return Scaffolds.of(level).all().size();
    }

    /** Strike every raising in the level now, due or not; returns the blocks removed. */
    public static int strikeScaffolds(ServerLevel level) {
        int removed = 0;
        Scaffolds roll = Scaffolds.of(level);
        // Long.MAX_VALUE makes every raising due, and due() removes each one from the roll.
        for (Scaffolds.Raised raised : roll.due(Long.MAX_VALUE)) {
            removed += strike(level, raised);
        }
        return removed;
    }

    /**
     * The lattices raised in a level and when each is due to come down,
     * saved with the level. Scaffold blocks the player built themselves are
     * never counted or owned.
     */
    public static class Scaffolds extends SavedData {
        /**
         * The name under which the roll is saved with the level.
         */
        private static final String FILE = "inkwright_scaffolds";

        public record Raised(List<BlockPos> blocks, long until) {
        }

        private final List<Raised> standing = new ArrayList<>();

        /**
         * Loads the roll saved with the level, or makes an empty one if none is saved.
         */
        public static Scaffolds of(ServerLevel level) {
            return level.m_8895_().m_164861_(Scaffolds::read, Scaffolds::new, FILE);
        }

        /**
         * The live list, not a copy.
         */
        public List<Raised> all() {
            return standing;
        }

        /**
         * Record raised cells; any cell already held by an older raising
         * moves to this one and its new deadline.
         */
        public void lay(List<BlockPos> blocks, long until) {
            // Old {A, B} and new {B, C} leave old as {A} and new as {B, C}. An old raising with
            // nothing left is dropped.
            Set<BlockPos> taken = new HashSet<>(blocks);
            List<Raised> kept = new ArrayList<>();
            for (Raised old : standing) {
                List<BlockPos> rest = new ArrayList<>();
                for (BlockPos cell : old.blocks()) {
                    if (!taken.contains(cell)) {
                        rest.add(cell);
                    }
                }
                if (!rest.isEmpty()) {
                    // An untouched raising is kept as the same record.
                    kept.add(rest.size() == old.blocks().size() ? old
                            : new Raised(List.copyOf(rest), old.until()));
                }
            }
            standing.clear();
            standing.addAll(kept);
            standing.add(new Raised(List.copyOf(blocks), until));
            // Marked changed so the roll is written with the level.
            m_77762_();
        }

        /** Remove every raising whose time is out, returning them for striking. */
        public List<Raised> due(long now) {
            List<Raised> ready = new ArrayList<>();
            Iterator<Raised> walking = standing.iterator();
            while (walking.hasNext()) {
                Raised one = walking.next();
                // Due on the deadline tick itself, unlike the static works, which expire only
                // after it.
                if (now >= one.until()) {
                    ready.add(one);
                    walking.remove();
                }
            }
            // The roll is marked changed only when something was removed.
            if (!ready.isEmpty()) {
                m_77762_();
            }
            return ready;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (Raised one : standing) {
                CompoundTag entry = new CompoundTag();
                // Each raising is stored as flat x, y, z triples: two blocks take six ints.
                int[] flat = new int[one.blocks().size() * 3];
                for (int i = 0; i < one.blocks().size(); i++) {
                    BlockPos pos = one.blocks().get(i);
                    flat[i * 3] = pos.m_123341_();
                    flat[i * 3 + 1] = pos.m_123342_();
                    flat[i * 3 + 2] = pos.m_123343_();
                }
                entry.m_128385_("Blocks", flat);
                entry.m_128356_("Until", one.until());
                list.add(entry);
            }
            tag.m_128365_("Standing", list);
            return tag;
        }

        public static Scaffolds read(CompoundTag tag) {
            Scaffolds roll = new Scaffolds();
            // 10 is the NBT compound tag type.
            ListTag list = tag.m_128437_("Standing", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                int[] flat = entry.m_128465_("Blocks");
                List<BlockPos> blocks = new ArrayList<>();
                // Ints left over after the last full triple are ignored.
                for (int j = 0; j + 2 < flat.length; j += 3) {
                    blocks.add(new BlockPos(flat[j], flat[j + 1], flat[j + 2]));
                }
                roll.standing.add(new Raised(blocks, entry.m_128454_("Until")));
            }
            return roll;
        }
    }

    /** Drystone — a short wall laid from loose stone lying near the cast. */
    private static final class Drystone implements SpellEffects.Effect {
        /** Loose stone this close feeds the work. */
        static final int REACH = 6;

        /** Five blocks a course. */
        static final int LENGTH = 5;

        /** Three courses high. */
        static final int COURSES = 3;

        /** How far in front of the caster the wall stands. */
        static final int STAND_OFF = 2;

        /**
         * Gathers dropped stone near the cast, takes only as many pieces as the wall has cells,
         * and lays them bottom course first.
         */
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // A box of REACH in every direction from the cast point, 12 blocks across.
            List<ItemEntity> loose = level.m_6443_(ItemEntity.class,
                    new AABB(at, at).m_82400_(REACH),
                    item -> isStone(item.m_32055_()));
            if (loose.isEmpty()) {
                say(caster, "message.inkwright.drystone.no_stone");
                return;
            }

            Direction along = compass(caster.m_20154_());
            List<BlockPos> cells = wallCells(level, caster.m_20183_(), along);
            if (cells.isEmpty()) {
                say(caster, "message.inkwright.drystone.no_footing");
                return;
            }

            // Take stone from the loose piles until every cell has one.
            ArrayDeque<BlockState> stones = new ArrayDeque<>();
            // Piles are drained in the order found, until there is one stone per cell.
            for (ItemEntity lying : loose) {
                ItemStack stack = lying.m_32055_();
                // The filter above only lets block items through, so the cast holds.
                BlockState stone = ((BlockItem) stack.m_41720_()).m_40614_().m_49966_();
                while (!stack.m_41619_() && stones.size() < cells.size()) {
                    stones.add(stone);
                    stack.m_41774_(1);
                }
                // An emptied pile is removed; otherwise the reduced stack is written back.
                if (stack.m_41619_()) {
                    lying.m_146870_();
                } else {
                    lying.m_32045_(stack);
                }
                if (stones.size() >= cells.size()) {
                    break;
                }
            }

            // Counted before any stone is placed.
            int fitted = stones.size();
            Iterator<BlockPos> bedding = cells.iterator();
            Toil.start(level, () -> {
                if (!bedding.hasNext() || stones.isEmpty()) {
                    return false;
                }
                BlockPos cell = bedding.next();
                if (!level.m_8055_(cell).m_247087_()) {
                    // Something was built here first; skip the cell.
                    return true;
                }
                // Stone taken for a skipped cell stays in the queue for the next cell.
                level.m_7731_(cell, stones.poll(), 2);
                Sfx.burst(level, Vec3.m_82512_(cell), 0.3, DRYSTONE_GREY);
                level.m_5594_(null, cell, SoundEvents.f_12447_, SoundSource.BLOCKS, 0.6f, 0.9f);
                // Stops straight after the last cell or the last stone.
                return bedding.hasNext() && !stones.isEmpty();
            }, 1);

            Sfx.haze(level, at, 2.5, DRYSTONE_GREY, 30);
            count(caster, "message.inkwright.drystone.fitted", fitted);
        }
    }

    /** What the wall can be built from: block items that are cobble, stone, or stone-like. */
    public static boolean isStone(ItemStack stack) {
        // Only block items can be set as wall blocks.
        if (!(stack.m_41720_() instanceof BlockItem block)) {
            return false;
        }
        return stack.m_204117_(Tags.Items.COBBLESTONE)
                || stack.m_204117_(Tags.Items.STONE)
                || stack.m_204117_(ItemTags.f_13169_)
                || block.m_40614_().m_49966_().m_204336_(BlockTags.f_13061_);
    }

    /**
     * The wall's cells, bottom course first: a {@link Drystone#LENGTH} run
     * centred {@link Drystone#STAND_OFF} in front of the caster, each
     * replaceable cell over a sturdy top or a cell already in the wall.
     */
    public static List<BlockPos> wallCells(ServerLevel level, BlockPos feet, Direction along) {
        // across runs sideways along the wall.
        Direction across = along.m_122427_();
        BlockPos middle = feet.m_5484_(along, Drystone.STAND_OFF);
        List<BlockPos> cells = new ArrayList<>();
        for (int course = 0; course < Drystone.COURSES; course++) {
            // With LENGTH 5, the offsets run from -2 to 2.
            for (int side = -(Drystone.LENGTH / 2); side <= Drystone.LENGTH / 2; side++) {
                BlockPos cell = middle.m_5484_(across, side).m_6630_(course);
                if (!level.m_8055_(cell).m_247087_()) {
                    continue;
                }
                BlockPos under = cell.m_7495_();
                // Courses are added bottom first, so a cell already taken below counts as footing
                // for the cell above it.
                if (cells.contains(under) || level.m_8055_(under)
                        .m_60783_(level, under, Direction.UP)) {
                    cells.add(cell.m_7949_());
                }
            }
        }
        return cells;
    }

    /**
     * Boundary — a square claim around the cast: blocks the owner places
     * inside it cannot be broken by anyone else while it stands.
     */
    private static final class Boundary implements SpellEffects.Effect {
        /** Half the side of the claimed square. */
        static final int REACH = 12;

        /** Twenty minutes standing. */
        static final int STANDING = 20 * 60 * 20;

        /** The edge is redrawn every ten ticks. */
        static final int BEAT = 10;

        /**
         * Replaces any claim the player already holds, records the new one with an empty set of
         * built blocks, and draws its edge.
         */
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Only server players can hold a claim.
            if (!(caster instanceof ServerPlayer wright)) {
                return;
            }
            // A new claim from the same player replaces the old one.
            dropClaims(level.m_7654_(), wright.m_20148_());
            // The built set starts empty, so blocks already standing in the square are not
            // covered.
            Claim claim = new Claim(level.m_46472_(),
                    wright.m_20148_(),
                    wright.m_36316_().getName(),
                    BlockPos.m_274446_(at),
                    level.m_46467_() + STANDING,
                    new HashSet<>());
            CLAIMS.add(claim);
            drawEdge(level, claim);
            Sfx.shockwave(level, at, 0.8, BOUNDARY_VIOLET);
            level.m_5594_(null, claim.middle(), SoundEvents.f_11736_, SoundSource.BLOCKS, 0.5f, 1.2f);
            say(caster, "message.inkwright.boundary.marked", REACH * 2 + 1);
        }
    }

    /** One claimed square: whose, centred where, until when, and which blocks the owner built in it. */
    private record Claim(ResourceKey<Level> dimension, UUID owner, String ownerName, BlockPos middle,
                         long until, Set<BlockPos> built) {
        /**
         * The square ignores height: with its middle at x 100, x 88 to 112 is inside at every y.
         */
        boolean holds(BlockPos pos) {
            return Math.abs(pos.m_123341_() - middle.m_123341_()) <= Boundary.REACH
                    && Math.abs(pos.m_123343_() - middle.m_123343_()) <= Boundary.REACH;
        }
    }

    /**
     * Not saved; cleared on server stop, by dropClaims() and by forgetAll(), and a player's claims
     * are dropped when they log out.
     */
    private static final List<Claim> CLAIMS = new ArrayList<>();

    /** Claims standing right now. */
    public static int claimsStanding() {
        return CLAIMS.size();
    }

    /** Forget every claim outright. */
    public static void dropClaims() {
        CLAIMS.clear();
    }

    /** The owner of the claim over a position, if any. */
    @Nullable
    public static UUID claimOver(ServerLevel level, BlockPos pos) {
        // Returns the first claim in list order whose square holds the position.
        for (Claim claim : CLAIMS) {
            if (claim.dimension().equals(level.m_46472_()) && claim.holds(pos)) {
                return claim.owner();
            }
        }
        return null;
    }

    /**
     * The owner of a block that counts as their work on claimed ground —
     * only ever something they placed inside the claim while it stood.
     */
    @Nullable
    public static UUID builtBy(ServerLevel level, BlockPos pos) {
        for (Claim claim : CLAIMS) {
            if (claim.dimension().equals(level.m_46472_()) && claim.built().contains(pos)) {
                return claim.owner();
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onBuilt(BlockEvent.EntityPlaceEvent event) {
        // Only placements by server players while a claim stands are recorded.
        if (CLAIMS.isEmpty() || !(event.getEntity() instanceof ServerPlayer builder)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        for (Claim claim : CLAIMS) {
            if (claim.dimension().equals(level.m_46472_())
                    && claim.owner().equals(builder.m_20148_())
                    && claim.holds(event.getPos())) {
                // Recorded in the placer's first matching claim; an immutable copy goes into the
                // set.
                claim.built().add(event.getPos().m_7949_());
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onClaimedBreak(BlockEvent.BreakEvent event) {
        try (Sfx.As as = Sfx.as(BOUNDARY)) {
            if (CLAIMS.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) {
                return;
            }
            BlockPos pos = event.getPos();
            Claim hit = null;
            for (Claim claim : CLAIMS) {
                // Only blocks the owner placed are held. Other blocks in the square can be broken
                // by anyone.
                if (claim.dimension().equals(level.m_46472_()) && claim.built().contains(pos)) {
                    hit = claim;
                    break;
                }
            }
            if (hit == null) {
                return;
            }
            // When the owner breaks their own block, it leaves the built set and the break goes
            // ahead.
            if (event.getPlayer().m_20148_().equals(hit.owner())) {
                // The owner may break their own work.
                hit.built().remove(pos);
                return;
            }
            // The break is cancelled for everyone else.
            event.setCanceled(true);
            Sfx.burst(level, Vec3.m_82512_(pos), 0.8, BOUNDARY_VIOLET);
            say(event.getPlayer(), "message.inkwright.boundary.held", hit.ownerName());
            // The owner hears of it wherever they are.
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(hit.owner());
            // An owner who is offline is not told.
            if (owner != null) {
                owner.m_5661_(Component.m_237110_("message.inkwright.boundary.tried",
                        event.getPlayer().m_7755_(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), false);
            }
        }
    }

    /** The four edges of the claim, drawn just above the claim's middle height. */
    private static void drawEdge(ServerLevel level, Claim claim) {
        // With the middle at x 100, the edge runs from 88 to 113, along the outer faces of a
        // 25-block side.
        double y = claim.middle().m_123342_() + 0.1;
        double west = claim.middle().m_123341_() - Boundary.REACH;
        double east = claim.middle().m_123341_() + Boundary.REACH + 1;
        double north = claim.middle().m_123343_() - Boundary.REACH;
        double south = claim.middle().m_123343_() + Boundary.REACH + 1;
        Vec3[] corner = {
                new Vec3(west, y, north), new Vec3(east, y, north),
                new Vec3(east, y, south), new Vec3(west, y, south)
        };
        // All four edges share one life, because they share the claim's deadline.
        int life = Sfx.standingLife(Boundary.BEAT, level.m_46467_(), claim.until());
        for (int edge = 0; edge < 4; edge++) {
            int key = edgeKey(claim, edge);
            try (Sfx.As as = Sfx.as(BOUNDARY, key, life)) {
                Sfx.arc(level, corner[edge], corner[(edge + 1) % 4], BOUNDARY_VIOLET);
            }
        }
    }

    /**
     * The edge index is part of the key, so each side stands on its own.
     */
    private static int edgeKey(Claim claim, int edge) {
        return Sfx.standingKey(claim.dimension(), claim.owner(), claim.middle(), claim.until(), edge);
    }

    private static void unmark(ServerLevel level, Claim claim) {
        for (int edge = 0; edge < 4; edge++) {
            // A radius of 18 covers the corners: they are 12.5 out on each axis, about 17.7 from
            // the centre.
            Sfx.unstand(level, Vec3.m_82512_(claim.middle()), BOUNDARY, edgeKey(claim, edge), 18.0);
        }
    }

    /** Drop every claim of one owner and quench its edges where the level is available. */
    private static void dropClaims(MinecraftServer server, UUID owner) {
        Iterator<Claim> each = CLAIMS.iterator();
        while (each.hasNext()) {
            Claim claim = each.next();
            if (claim.owner().equals(owner)) {
                each.remove();
                // With no server or no loaded level, the claim is still dropped but its edges are
                // not quenched.
                ServerLevel level = server == null ? null : server.m_129880_(claim.dimension());
                if (level != null) {
                    unmark(level, claim);
                }
            }
        }
    }

    /**
     * Keep the standing works: redraw lines on their beats while watched,
     * expire those whose time is out, and strike due scaffolding once a
     * second.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();

        Iterator<Plumb> hanging = PLUMBS.iterator();
        while (hanging.hasNext()) {
            Plumb plumb = hanging.next();
            ServerLevel level = server.m_129880_(plumb.dimension());
            // Expiry is strict, so a line still stands on its deadline tick.
            if (level == null || level.m_46467_() > plumb.until()) {
                hanging.remove();
                if (level != null) {
                    // The line is quenched under the same key it was drawn with.
                    Sfx.unstand(level, plumb.top(), PLUMB_BOB, PlumbBob.plumbKey(plumb), 2.0);
                }
                continue;
            }
            // Between beats nothing is redrawn.
            if (level.m_46467_() % PlumbBob.BEAT != 0L) {
                continue;
            }
            // Redrawn only when watched within the line's own length of its top.
            if (Sfx.watched(level, plumb.top(), plumb.top().m_82554_(plumb.floor()))) {
                PlumbBob.draw(level, plumb, level.m_46467_());
            }
        }

        Iterator<Bonded> standing = BONDS.iterator();
        while (standing.hasNext()) {
            Bonded bond = standing.next();
            ServerLevel level = server.m_129880_(bond.dimension());
            // A bond whose level is not loaded is dropped without quenching its ties.
            if (level == null) {
                standing.remove();
                continue;
            }
            long now = level.m_46467_();
            if (now > bond.until()) {
                standing.remove();
                untie(level, bond);
                continue;
            }
            // On the bond's beat, while watched: ties whose loaded blocks are
            // no longer of the bond's kind are quenched, the rest redrawn.
            int phase = Sfx.standingKey(bond.dimension(), bond.until(), bond.blocks().size());
            // Checked only on the bond's beat, and only when watched near its first tie.
            if (!bond.ties().isEmpty()
                    && Sfx.onBeat(now, Bond.BEAT, phase)
                    && Sfx.watched(level, bond.ties().get(0).drawn(), Bond.SEEN)) {
                Iterator<Tie> ties = bond.ties().iterator();
                while (ties.hasNext()) {
                    Tie tie = ties.next();
                    // A tie is dropped only when both ends are loaded and one has changed kind, so
                    // an unloaded end never counts as broken.
                    if (level.m_46749_(tie.back()) && level.m_46749_(tie.joint())
                            && (!level.m_8055_(tie.back()).m_60713_(bond.kind())
                                    || !level.m_8055_(tie.joint()).m_60713_(bond.kind()))) {
                        ties.remove();
                        Sfx.unstand(level, tie.drawn(), BOND, tieKey(bond, tie), 1.5);
                    }
                }
                // Once every tie is gone nothing is redrawn, but the bond itself still holds until
                // it breaks or expires.
                if (!bond.ties().isEmpty()) {
                    drawTies(level, bond, now);
                }
            }
        }

        Iterator<Break> holding = BREAKS.iterator();
        while (holding.hasNext()) {
            Break cut = holding.next();
            ServerLevel level = server.m_129880_(cut.dimension());
            // A cut is dropped when its level is gone or its deadline has passed. Its haze is not
            // quenched here.
            if (level == null || level.m_46467_() > cut.until()) {
                holding.remove();
                continue;
            }
            // Burning entities are swept every tick, the blocks every SWEEP ticks.
            quench(level, cut, level.m_46467_() % Firebreak.SWEEP == 0L);
            // The haze is redrawn every BEAT ticks of level time.
            if (level.m_46467_() % Firebreak.BEAT == 0L) {
                drawBreak(level, cut);
            }
        }

        Iterator<Claim> claimed = CLAIMS.iterator();
        while (claimed.hasNext()) {
            Claim claim = claimed.next();
            ServerLevel level = server.m_129880_(claim.dimension());
            // An expired claim has its edges quenched when its level is loaded.
            if (level == null || level.m_46467_() > claim.until()) {
                claimed.remove();
                if (level != null) {
                    unmark(level, claim);
                }
                continue;
            }
            // The edge is redrawn only while the owner stands inside the claim.
            if (level.m_46467_() % Boundary.BEAT != 0L) {
                continue;
            }
            // The owner must be online, in the claim's level, and inside the square.
            ServerPlayer owner = server.m_6846_().m_11259_(claim.owner());
            if (owner != null && owner.m_9236_() == level && claim.holds(owner.m_20183_())) {
                drawEdge(level, claim);
            }
        }

        // Due raisings are struck; only scaffolding blocks are removed, so
        // anything set there since stays.
        if (server.m_129921_() % 20 == 0) {
            // The once-a-second gate uses the server tick count, while whether a raising is due
            // uses each level's own game time.
            for (ServerLevel level : server.m_129785_()) {
                Scaffolds roll = Scaffolds.of(level);
                // An empty roll is skipped without scanning it.
                if (roll.all().isEmpty()) {
                    continue;
                }
                for (Scaffolds.Raised raised : roll.due(level.m_46467_())) {
                    strike(level, raised);
                }
            }
        }
    }

    private static int strike(ServerLevel level, Scaffolds.Raised raised) {
        try (Sfx.As as = Sfx.as(SCAFFOLD)) {
            int removed = 0;
            for (BlockPos pos : raised.blocks()) {
                // Only scaffolding is removed, so a block set in a recorded cell since the raising
                // stays.
                if (!level.m_8055_(pos).m_60713_(Blocks.f_50616_)) {
                    continue;
                }
                // Flag 3, so neighbours react to the removal.
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                // Smoke on every eighth removal: 0, 8, 16 and so on.
                if (removed % 8 == 0) {
                    Sfx.smoke(level, Vec3.m_82512_(pos), 1.5, SCAFFOLD_STRAW, 20);
                }
                removed++;
            }
            if (removed > 0) {
                // The sound plays at the first recorded cell, even if that cell was not
                // scaffolding.
                level.m_5594_(null, raised.blocks().get(0), SoundEvents.f_12336_, SoundSource.BLOCKS, 1.0f, 0.8f);
            }
            return removed;
        }
    }

    /** A player's claims go when they log out. */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID gone = event.getEntity().m_20148_();
        // Claims in every dimension go, and their edges are quenched where the level is loaded.
        dropClaims(event.getEntity().m_20194_(), gone);
    }

    /** Standing works do not outlive the server. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Scaffolding is kept in the level's saved roll, not here.
        PLUMBS.clear();
        BONDS.clear();
        BREAKS.clear();
        CLAIMS.clear();
    }

    /** The horizontal direction the caster faces. */
    public static Direction compass(Vec3 look) {
        // Ties on the two axes go to east or west. Looking straight down or up gives EAST.
        return Math.abs(look.f_82479_) >= Math.abs(look.f_82481_)
                ? (look.f_82479_ >= 0 ? Direction.EAST : Direction.WEST)
                : (look.f_82481_ >= 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /** Has any collision shape at all. */
    private static boolean solid(ServerLevel level, BlockPos pos) {
        // Any collision shape counts, even a partial one.
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    /**
     * The solid block at the point, else a little further along the look,
     * else the one below the point.
     */
    @Nullable
    static BlockPos touched(ServerLevel level, Player caster, Vec3 at) {
        BlockPos here = BlockPos.m_274446_(at);
        if (solid(level, here)) {
            return here;
        }
        // Looks 0.6 further along the caster's look.
        BlockPos on = BlockPos.m_274446_(at.m_82549_(caster.m_20154_().m_82490_(0.6)));
        if (solid(level, on)) {
            return on;
        }
        return solid(level, here.m_7495_()) ? here.m_7495_() : null;
    }

    /**
     * Shown in chat in green; only server players see it.
     */
    private static void say(Player caster, String key, Object... args) {
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(Component.m_237110_(key, args).m_130940_(ChatFormatting.GREEN), false);
        }
    }

    /**
     * Shown above the hotbar instead of in chat; only server players see it.
     */
    private static void count(Player caster, String key, Object... args) {
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(Component.m_237110_(key, args), true);
        }
    }

    /** Forget every standing work outright. Saved scaffolding is kept. */
    public static void forgetAll() {
        // Does the same as the server-stopped handler. Standing lines and edges are not quenched.
        PLUMBS.clear();
        BONDS.clear();
        BREAKS.clear();
        CLAIMS.clear();
    }
}
