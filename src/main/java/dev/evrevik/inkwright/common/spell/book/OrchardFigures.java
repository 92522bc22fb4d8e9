package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.Toil;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;
import dev.evrevik.inkwright.common.world.PlacedLedger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The Orchard figures: farming spells. A scarecrow that pushes crop-eaters away; a thresher that
 * turns a held harvest into seed and hay; a silage pit that keeps loose food from despawning; a
 * sap line that strips a log and fills a bottle in a nearby container; a deep root that links a
 * sapling to the nearest water; an orchard rule that lifts unmarked saplings out of a grove; a
 * windfall that drops ripe fruit; a fallow hand that moves weave from neighbouring chunks into
 * this one; a weeding pass that pulls unplaced plants; a long row that sows seed in a line; and a
 * sheep's word that shears every sheep nearby at once.
 *
 * <p>Standing figures (scarecrows, silage, orchards) are kept in static lists and updated from the
 * server tick.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class OrchardFigures {
    private OrchardFigures() {
    }

    /**
     * Sentinel scarecrow.
     *
     * <p><strong>Geometry.</strong> An upright post with a crossbar, a head under a hat brim, and
     * legs planted on a base line.
     *
     * <p>It stands for {@value Scarecrow#STANDING} ticks and, every {@value Scarecrow#BEAT} ticks,
     * pushes crop-eaters within {@value Scarecrow#REACH} blocks away from itself.
     */
    public static final Spell SCARECROW = ModSpells.register(
            "scarecrow",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_WARD,
            List.of(),
            List.of(
                    // The post and its crossbar.
                    Stroke.polyline(0f, 0.9f, 0f, -0.4f),
                    Stroke.polyline(-0.7f, -0.2f, 0.7f, -0.2f),
                    // The head and its hat brim.
                    Stroke.circle(0f, -0.58f, 0.16f),
                    Stroke.polyline(-0.34f, -0.78f, 0.34f, -0.78f),
                    Stroke.arc(0f, -0.78f, 0.2f, 180f, 180f),
                    // The legs and the line they stand on, and the drooping ends of the arms.
                    Stroke.polyline(-0.28f, -0.12f, -0.46f, 0.62f),
                    Stroke.polyline(0.28f, -0.12f, 0.46f, 0.62f),
                    Stroke.polyline(-0.46f, 0.62f, 0.46f, 0.62f),
                    Stroke.polyline(-0.7f, -0.2f, -0.88f, 0.02f),
                    Stroke.polyline(0.7f, -0.2f, 0.88f, 0.02f)));

    // The scarecrow's straw colour.
    private static final int STRAW_GOLD = 0xFFE0C060;

    /**
     * Chaff.
     *
     * <p><strong>Geometry.</strong> The bent head of a stalk with its grains, and chaff blown off to
     * either side.
     *
     * <p>The held harvest becomes the same count of its seed, and one hay bale per
     * {@value Chaff#BALE} of the harvest is laid at the caster's feet.
     */
    public static final Spell CHAFF = ModSpells.register(
            "chaff",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_UNMAKE,
            List.of(),
            List.of(
                    // The bent head of the stalk and its grains.
                    Stroke.arc(0f, 0.62f, 0.5f, 180f, 180f),
                    Stroke.polyline(0f, 0.12f, 0f, -0.82f),
                    Stroke.circle(-0.18f, -0.22f, 0.08f),
                    Stroke.circle(0.18f, -0.48f, 0.08f),
                    Stroke.circle(-0.18f, -0.74f, 0.08f),
                    // The wind shakes the chaff off to either side.
                    Stroke.polyline(-0.44f, 0.38f, -0.86f, 0.14f),
                    Stroke.polyline(0.44f, 0.38f, 0.86f, 0.14f)));

    // The threshing's gold and the sap's amber.
    private static final int GRAIN_GOLD = 0xFFC99A3A;
    private static final int SAP_AMBER = 0xFFD98A2B;

    /**
     * Silage.
     *
     * <p><strong>Geometry.</strong> A silo with a domed top, banded walls, a door, and a strut
     * beside it.
     *
     * <p>Every edible loose item within {@value Silage#REACH} blocks has its age reset, and keeps
     * having it reset every {@value Silage#BEAT} ticks for {@value Silage#SEASON} ticks, so it does
     * not despawn meanwhile.
     */
    public static final Spell SILAGE = ModSpells.register(
            "silage",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    // The silo: its walls, domed top and bands.
                    Stroke.polyline(-0.44f, -0.4f, -0.44f, 0.86f, 0.44f, 0.86f, 0.44f, -0.4f),
                    Stroke.arc(0f, -0.4f, 0.44f, 180f, 180f),
                    Stroke.polyline(-0.44f, -0.08f, 0.44f, -0.08f),
                    Stroke.polyline(-0.44f, 0.24f, 0.44f, 0.24f),
                    Stroke.polyline(-0.44f, 0.56f, 0.44f, 0.56f),
                    // Its door.
                    Stroke.polyline(0.12f, 0.86f, 0.12f, 0.66f, 0.3f, 0.66f, 0.3f, 0.86f),
                    // A strut beside it.
                    Stroke.polyline(-0.66f, 0.86f, -0.66f, -0.3f)));

    // The silage's dull green.
    private static final int SILAGE_DULL = 0xFF8FA070;

    /**
     * Sap-line.
     *
     * <p><strong>Geometry.</strong> A trunk with a tap in it, a thread of sap running off, and the
     * vessel it fills.
     *
     * <p>Strips a log within {@value SapLine#LOOK} blocks and turns one empty bottle in a container
     * within {@value SapLine#REACH} blocks of the log into a bottle of sap.
     */
    public static final Spell SAP_LINE = ModSpells.register(
            "sap_line",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_MOVE,
            List.of(),
            List.of(
                    // The trunk.
                    Stroke.polyline(-0.66f, -0.9f, -0.66f, 0.9f),
                    Stroke.polyline(-0.3f, -0.9f, -0.3f, 0.9f),
                    // The tap and the thread off it.
                    Stroke.polyline(-0.58f, 0.46f, -0.38f, 0.22f),
                    Stroke.polyline(-0.3f, -0.1f, -0.04f, -0.1f),
                    Stroke.polyline(-0.04f, -0.1f, 0.28f, -0.48f, 0.62f, -0.32f),
                    // The vessel it fills.
                    Stroke.arc(0.62f, 0.12f, 0.28f, 0f, 180f),
                    Stroke.polyline(0.34f, 0.12f, 0.9f, 0.12f)));

    /**
     * Deep root.
     *
     * <p><strong>Geometry.</strong> A ground line with a sapling on it, a root running off under
     * it, and water at its end.
     *
     * <p>Quickens a sapling and browns the ground along a line to the nearest water within
     * {@value DeepRoot#REACH} blocks.
     */
    public static final Spell DEEP_ROOT = ModSpells.register(
            "deep_root",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // The ground and the sapling on it.
                    Stroke.polyline(-0.92f, -0.2f, 0.92f, -0.2f),
                    Stroke.polyline(-0.66f, -0.2f, -0.66f, -0.6f),
                    Stroke.circle(-0.66f, -0.76f, 0.16f),
                    // The root and the water it reaches.
                    Stroke.polyline(-0.66f, -0.2f, -0.5f, 0.1f, -0.1f, 0.22f, 0.3f, 0.16f, 0.64f, 0.4f),
                    Stroke.polyline(0.46f, 0.6f, 0.58f, 0.5f, 0.7f, 0.6f, 0.82f, 0.5f),
                    Stroke.polyline(0.46f, 0.78f, 0.58f, 0.68f, 0.7f, 0.78f, 0.82f, 0.68f),
                    // A side root.
                    Stroke.polyline(-0.5f, 0.1f, -0.32f, 0.52f)));

    /**
     * Orchard rule.
     *
     * <p><strong>Geometry.</strong> A square grid of six marks, and a sapling beside it.
     *
     * <p>Marks every sapling within {@value OrchardRule#REACH} blocks; for
     * {@value OrchardRule#STANDING} ticks, saplings that appear in the area unmarked are lifted out.
     */
    public static final Spell ORCHARD_RULE = ModSpells.register(
            "orchard_rule",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND,
            List.of(),
            List.of(
                    // The bounded grove and its marks.
                    Stroke.polyline(-0.9f, -0.9f, 0.3f, -0.9f, 0.3f, 0.3f, -0.9f, 0.3f, -0.9f, -0.9f),
                    Stroke.circle(-0.66f, -0.62f, 0.09f),
                    Stroke.circle(-0.3f, -0.62f, 0.09f),
                    Stroke.circle(0.06f, -0.62f, 0.09f),
                    Stroke.circle(-0.66f, 0.02f, 0.09f),
                    Stroke.circle(-0.3f, 0.02f, 0.09f),
                    Stroke.circle(0.06f, 0.02f, 0.09f),
                    // A sapling outside it.
                    Stroke.polyline(0.66f, 0.9f, 0.66f, 0.42f),
                    Stroke.polyline(0.66f, 0.62f, 0.44f, 0.46f),
                    Stroke.polyline(0.66f, 0.68f, 0.88f, 0.52f)));

    /**
     * Windfall.
     *
     * <p><strong>Geometry.</strong> A tree crown over its trunk and the ground, with fruit falling.
     *
     * <p>Ripe fruit within {@value Windfall#REACH} blocks is dropped to the ground.
     */
    public static final Spell WINDFALL = ModSpells.register(
            "windfall",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_SPLIT),
            List.of(
                    // The crown, trunk and ground.
                    Stroke.arc(0f, -0.16f, 0.72f, 180f, 180f),
                    Stroke.polyline(0f, -0.16f, 0f, 0.86f),
                    Stroke.polyline(-0.9f, 0.86f, 0.9f, 0.86f),
                    // The falling fruit.
                    Stroke.circle(-0.4f, 0.08f, 0.09f),
                    Stroke.circle(-0.34f, 0.46f, 0.09f),
                    Stroke.circle(0.4f, 0.2f, 0.09f),
                    Stroke.circle(0.34f, 0.72f, 0.09f)));

    /**
     * Fallow hand.
     *
     * <p><strong>Geometry.</strong> A grid of fields with a mark in the middle one.
     *
     * <p>Draws weave from the eight surrounding chunks and gives
     * {@value FallowHand#KEPT} of it to the chunk the spell lands in.
     */
    public static final Spell FALLOW_HAND = ModSpells.register(
            "fallow_hand",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MEND,
            List.of(),
            List.of(
                    // The fields.
                    Stroke.polyline(-0.3f, -0.9f, -0.3f, 0.9f),
                    Stroke.polyline(0.3f, -0.9f, 0.3f, 0.9f),
                    Stroke.polyline(-0.9f, -0.3f, 0.9f, -0.3f),
                    Stroke.polyline(-0.9f, 0.3f, 0.9f, 0.3f),
                    // The middle field and what flows into it.
                    Stroke.circle(0f, 0f, 0.14f),
                    Stroke.polyline(-0.78f, -0.78f, -0.42f, -0.42f),
                    Stroke.polyline(0.78f, 0.78f, 0.42f, 0.42f)));

    /**
     * Weeding.
     *
     * <p><strong>Geometry.</strong> A ground line with two plants on it and one being pulled up.
     *
     * <p>Pulls every plant within {@value Weeding#REACH} blocks that was not placed by a player,
     * one per {@value Weeding#PACE} ticks.
     */
    public static final Spell WEEDING = ModSpells.register(
            "weeding",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    // The ground and the plants kept on it.
                    Stroke.polyline(-0.92f, 0.5f, 0.92f, 0.5f),
                    Stroke.polyline(-0.6f, 0.5f, -0.6f, -0.3f),
                    Stroke.polyline(-0.6f, 0.1f, -0.82f, -0.14f),
                    Stroke.polyline(0.6f, 0.5f, 0.6f, -0.3f),
                    Stroke.polyline(0.6f, 0.1f, 0.82f, -0.14f),
                    // The weed coming up, and its root.
                    Stroke.polyline(0f, 0.1f, -0.16f, -0.2f, 0.1f, -0.46f, -0.08f, -0.8f),
                    Stroke.polyline(-0.18f, 0.34f, 0f, 0.1f, 0.18f, 0.34f)));

    /**
     * Long row.
     *
     * <p><strong>Geometry.</strong> A furrow in perspective with shoots rising along it.
     *
     * <p>Sows the held seed along the caster's facing, up to {@value LongRow#REACH} blocks.
     */
    public static final Spell LONG_ROW = ModSpells.register(
            "long_row",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_KINDLE,
            List.of(),
            List.of(
                    // The furrow.
                    Stroke.polyline(-0.94f, 0.86f, 0.94f, -0.2f),
                    Stroke.polyline(-0.94f, 0.06f, 0.94f, -0.34f),
                    // The shoots, shrinking into the distance.
                    Stroke.polyline(-0.74f, 0.02f, -0.74f, -0.62f),
                    Stroke.polyline(-0.46f, -0.04f, -0.46f, -0.58f),
                    Stroke.polyline(-0.18f, -0.1f, -0.18f, -0.56f),
                    Stroke.polyline(0.1f, -0.16f, 0.1f, -0.54f),
                    Stroke.polyline(0.38f, -0.22f, 0.38f, -0.5f),
                    Stroke.polyline(0.66f, -0.28f, 0.66f, -0.48f)));

    /**
     * Sheep's word.
     *
     * <p><strong>Geometry.</strong> A sheep's body and head on four legs, with a sweep around it.
     *
     * <p>Shears every shearable sheep within {@value SheepsWord#REACH} blocks.
     */
    public static final Spell SHEEPS_WORD = ModSpells.register(
            "sheeps_word",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_SEVER,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    // The body and head.
                    Stroke.circle(0.06f, 0.06f, 0.44f),
                    Stroke.circle(-0.66f, 0.02f, 0.16f),
                    // The legs.
                    Stroke.polyline(-0.2f, 0.42f, -0.26f, 0.88f),
                    Stroke.polyline(-0.06f, 0.48f, -0.08f, 0.88f),
                    Stroke.polyline(0.18f, 0.48f, 0.2f, 0.88f),
                    Stroke.polyline(0.32f, 0.42f, 0.38f, 0.88f),
                    // The shearing sweep.
                    Stroke.arc(0.06f, 0.06f, 0.6f, 215f, 110f)));

    /**
     * The colours are ARGB with a full alpha byte.
     */
    private static final int ROOT_BROWN = 0xFF7A5A3A;
    private static final int ORCHARD_GREEN = 0xFF5FAF5A;
    private static final int FRUIT_RED = 0xFFD2503C;

    /**
     * Install every effect and the numbers shown in each spell's reading.
     */
    public static void install() {
        SpellEffects.register(SCARECROW, new Scarecrow());
        SpellEffects.register(CHAFF, new Chaff());
        SpellEffects.register(SILAGE, new Silage());
        SpellEffects.register(SAP_LINE, new SapLine());
        SpellEffects.register(DEEP_ROOT, new DeepRoot());
        SpellEffects.register(ORCHARD_RULE, new OrchardRule());
        SpellEffects.register(WINDFALL, new Windfall());
        SpellEffects.register(FALLOW_HAND, new FallowHand());
        SpellEffects.register(WEEDING, new Weeding());
        SpellEffects.register(LONG_ROW, new LongRow());
        SpellEffects.register(SHEEPS_WORD, new SheepsWord());

        // Durations are shown whole: STANDING / 20 turns 6000 ticks into 300 seconds.
        Reading.formatEffect("scarecrow", () -> new Object[]{
                whole(Scarecrow.REACH),
                Scarecrow.STANDING / 20
        });
        Reading.formatEffect("chaff", () -> new Object[]{Chaff.BALE});
        // SEASON / 24000 turns 24000 ticks into 1 day.
        Reading.formatEffect("silage", () -> new Object[]{
                Silage.REACH,
                Silage.SEASON / 24000
        });
        Reading.formatEffect("sap_line", () -> new Object[]{SapLine.REACH});
        Reading.formatEffect("deep_root", () -> new Object[]{
                4,
                DeepRoot.REACH
        });
        Reading.formatEffect("orchard_rule", () -> new Object[]{
                OrchardRule.REACH,
                OrchardRule.STANDING / 20
        });
        Reading.formatEffect("windfall", () -> new Object[]{Windfall.REACH});
        // KEPT is shown as a percentage: 0.75 becomes "75".
        Reading.formatEffect("fallow_hand", () -> new Object[]{
                String.format(Locale.ROOT, "%.0f",
                        FallowHand.KEPT * 100f)});
        Reading.formatEffect("weeding", () -> new Object[]{Weeding.REACH});
        Reading.formatEffect("long_row", () -> new Object[]{LongRow.REACH});
        Reading.formatEffect("sheeps_word", () -> new Object[]{
                SheepsWord.REACH,
                SheepsWord.FLEECE
        });
    }

    /**
     * Sentinel Scarecrow — a figure that stands and turns beasts away from the crop. When it lands,
     * it is placed at the caster's feet; every {@link #BEAT} ticks it looks for crop-eaters within
     * reach and pushes each away from itself with a {@link #SHOVE} impulse. The scarecrow's lifetime
     * is {@link #STANDING} ticks; after that it falls.
     */
    private static final class Scarecrow implements SpellEffects.Effect {

        /** How long it stands before it falls. */
        static final int STANDING = 300 * 20;
        /** How far it sees a crop-eater. */
        static final double REACH = 5;
        /** How often it looks, in ticks. */
        static final int BEAT = 5;
        /** The strength of the push away from the post. */
        static final double SHOVE = 0.45;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The foot is snapped to the middle of the block's x and z and to the block's floor,
            // so a cast at (3.7, 64.2, -1.3) stands at (3.5, 64, -1.5).
            Vec3 foot = new Vec3(Math.floor(at.f_82479_) + 0.5, Math.floor(at.f_82480_),
                    Math.floor(at.f_82481_) + 0.5);
            // until is the level tick after which the post falls; STANDING is 6000 ticks, which is
            // 300 seconds.
            Post post = new Post(level.m_46472_(), foot, level.m_46467_() + STANDING);
            // The post first faces the caster's yaw, and turns only once it has pushed something.
            post.facing = caster.m_146908_();
            POSTS.add(post);
            Sfx.shockwave(level, foot, 1.2, STRAW_GOLD);
            drawPost(level, post);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11684_, SoundSource.BLOCKS,
                    0.9f, 0.8f);
            say(caster, "message.inkwright.scarecrow.stood");
        }
    }

    /** One standing post. */
    private static final class Post {
        final ResourceKey<Level> dimension;
        final Vec3 foot;
        final long until;
        /** Degrees — the yaw the post faces now. Turns toward the nearest crop-eater it pushed. */
        float facing;

        Post(ResourceKey<Level> dimension, Vec3 foot, long until) {
            this.dimension = dimension;
            this.foot = foot;
            this.until = until;
        }
    }

    /** Standing posts. */
    private static final List<Post> POSTS = new ArrayList<>();

    public static int scarecrowsStanding() {
        return POSTS.size();
    }

    /** Whether the post turns this entity away — villagers and untamed animals. */
    public static boolean eatsCrops(Entity entity) {
        // Order matters. A tamed animal is also an Animal, so the tame check must come before the
        // final test; untamed tamables fall through and are pushed. Villagers are pushed even
        // though they are not animals.
        if (entity instanceof Villager) return true;
        if (entity instanceof TamableAnimal tamed
                && tamed.m_21824_()) return false;
        return entity instanceof Animal;
    }

    /**
     * The push given to something near a post — horizontal from the post to the eater, with a
     * little lift. If the eater stands right on the post, it is pushed along +X.
     */
    public static Vec3 turnedAway(Vec3 foot, Vec3 eater) {
        // Height is dropped, so the push stays horizontal whatever the eater's height relative to
        // the foot.
        Vec3 away = new Vec3(eater.f_82479_ - foot.f_82479_, 0, eater.f_82481_ - foot.f_82481_);
        // A near-zero offset gives no direction to normalise, so an eater standing on the post is
        // pushed along +X.
        if (away.m_82556_() < 1.0E-4) away = new Vec3(1, 0, 0);
        // Unit length times SHOVE, plus 0.1 up: an eater 3 along X and 4 along Z from the foot
        // gets (0.27, 0.1, 0.36).
        return away.m_82541_().m_82490_(Scarecrow.SHOVE).m_82520_(0, 0.1, 0);
    }

    /** The {@link Sfx} identity of a post — where it stands plus when it ends. */
    private static int postKey(Post post) {
        // Two posts raised at the same block in the same dimension and tick share one key, so
        // their visuals cannot be told apart.
        return Sfx.standingKey(post.dimension, post.foot, post.until);
    }

    /**
     * The post as drawn: the upright, the crossbar turned to its facing, and straw at the head —
     * redrawn each beat with a life that lasts until the next.
     */
    private static void drawPost(ServerLevel level, Post post) {
        int key = postKey(post);
        int life = Sfx.standingLife(Scarecrow.BEAT, level.m_46467_(), post.until);
        try (Sfx.As lit = Sfx.as(SCARECROW, key, life)) {
            Vec3 foot = post.foot;
            double yaw = Math.toRadians(post.facing);
            // Across is perpendicular to the facing: at yaw 0, facing +Z, the crossbar runs along
            // X.
            Vec3 across = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            double arm = 0.8;
            Vec3 shoulder = foot.m_82520_(0, 1.5, 0);
            // The upright and the crossbar.
            Sfx.arc(level, foot, foot.m_82520_(0, 2.2, 0), STRAW_GOLD);
            Sfx.arc(level, shoulder.m_82546_(across.m_82490_(arm)),
                    shoulder.m_82549_(across.m_82490_(arm)), STRAW_GOLD);
            // Straw at the head.
            Sfx.haze(level, foot.m_82520_(0, 2.0, 0), 0.5, STRAW_GOLD, 10);
        }
    }

    /**
     * Every {@link Scarecrow#BEAT} ticks each standing post pushes away the crop-eaters within
     * reach, turns toward the nearest of them, and is redrawn. A post past its time, or in a
     * dimension that is gone, is removed.
     */
    private static void standScarecrows(MinecraftServer server) {
        try (Sfx.As fated = Sfx.as(SCARECROW)) {
            Iterator<Post> posts = POSTS.iterator();
            while (posts.hasNext()) {
                Post post = posts.next();
                ServerLevel level = server.m_129880_(post.dimension);
                // A post whose dimension is gone is dropped without its falling visuals, since
                // there is no level to draw them in.
                if (level == null) {
                    posts.remove();
                    continue;
                }
                // The test is strictly later: a post stands through its until tick and falls on
                // the next one.
                if (level.m_46467_() > post.until) {
                    posts.remove();
                    Sfx.unstand(level, post.foot, SCARECROW, postKey(post), 3.0);
                    Sfx.smoke(level, post.foot.m_82520_(0, 1, 0), 1.0, STRAW_GOLD, 40);
                    level.m_5594_(null, BlockPos.m_274446_(post.foot), SoundEvents.f_11937_,
                            SoundSource.BLOCKS, 0.6f, 0.9f);
                    continue;
                }
                // The beat follows the level's own tick count, not the cast, so all posts in one
                // dimension act on the same ticks. The first push may come sooner than BEAT ticks
                // after the cast.
                if (level.m_46467_() % Scarecrow.BEAT != 0) continue;
                Mob nearest = null;
                double nearestAway = Double.MAX_VALUE;
                AABB reach = new AABB(post.foot, post.foot).m_82400_(Scarecrow.REACH);
                for (Mob mob : level.m_6443_(Mob.class, reach, OrchardFigures::eatsCrops)) {
                    double away = mob.m_20182_().m_82557_(post.foot);
                    // The search box is a cube whose corners reach 5√3, about 8.7 blocks; this
                    // test trims it to a sphere of REACH.
                    if (away > Scarecrow.REACH * Scarecrow.REACH) continue;   // squared-distance test
                    Vec3 shove = turnedAway(post.foot, mob.m_20182_());
                    mob.m_21573_().m_26573_();
                    mob.m_5997_(shove.f_82479_, shove.f_82480_, shove.f_82481_);
                    // Nearness is compared on squared distance, the same measure as the reach
                    // test; the order is unchanged.
                    if (away < nearestAway) {
                        nearestAway = away;
                        nearest = mob;
                    }
                }
                if (nearest != null) {
                    // Turn toward the nearest one it pushed.
                    double dx = nearest.m_20185_() - post.foot.f_82479_;
                    double dz = nearest.m_20189_() - post.foot.f_82481_;
                    // Yaw is in the same sense as an entity's: an eater due +Z gives 0 degrees,
                    // one due -X gives 90.
                    post.facing = (float) Math.toDegrees(Math.atan2(-dx, dz));
                }
                drawPost(level, post);
            }
        }
    }

    /**
     * Chaff — threshing. The caster's held harvest becomes the same count of its seed, and one hay
     * bale per {@value Chaff#BALE} of the harvest is laid at the caster's feet.
     */
    private static final class Chaff implements SpellEffects.Effect {

        /** Harvest items per hay bale. */
        static final int BALE = 9;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            ItemStack held = caster.m_21205_();
            ItemStack seed = seedOf(level, BlockPos.m_274446_(at), held);
            // When the held item is no crop's harvest, nothing is taken from the caster.
            if (seed.m_41619_()) {
                say(caster, "message.inkwright.chaff.nothing");
                return;
            }
            int grain = held.m_41613_();
            // Only whole bales are counted, by integer division: 20 harvest gives 2 bales and 8
            // gives none. The seed count still matches the full 20.
            int bales = grain / Chaff.BALE;
            // A fresh stack replaces the held one, so nothing but item and count carries over. The
            // bales are not taken out of the harvest.
            caster.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(seed.m_41720_(), grain));
            // A count of 0 makes an empty stack, which lay skips.
            lay(level, caster.m_20182_(), new ItemStack(Items.f_42129_, bales));
            Vec3 feet = caster.m_20182_();
            Sfx.arc(level, feet, feet.m_82520_(0, 1.2, 0), GRAIN_GOLD);
            Sfx.haze(level, feet.m_82520_(0, 0.3, 0), 0.8, GRAIN_GOLD, 30);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11838_, SoundSource.PLAYERS,
                    0.9f, 0.8f);
            if (caster instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237110_(
                        "message.inkwright.chaff.threshed", grain, bales), true);
            }
        }
    }

    /**
     * The seed a held harvest replants as — found by asking each crop block what it drops when
     * ripe and matching the held item; EMPTY for anything that is no crop's harvest, or is the seed
     * itself.
     */
    public static ItemStack seedOf(ServerLevel level, BlockPos where, ItemStack held) {
        if (held.m_41619_()) return ItemStack.f_41583_;
        // Every registered block is walked on each call; the first crop whose ripe drops include
        // the held item decides the seed.
        for (Block block : BuiltInRegistries.f_256975_) {
            if (!(block instanceof CropBlock crop)) continue;
            // Each crop is asked about its ripe state, so the held item must match what its
            // full-grown form drops.
            BlockState ripe = crop.m_52289_(crop.m_7419_());
            ItemStack seed = crop.m_7397_(level, where, ripe);
            // A crop whose seed is the held item itself is passed over. So holding seed finds
            // nothing, and a crop that replants from its own harvest never matches.
            if (seed.m_41619_() || seed.m_150930_(held.m_41720_())) continue;
            // Drops are rolled with no breaking entity; only whether the held item appears among
            // them matters.
            for (ItemStack drop : Block.m_49869_(ripe, level, where, null)) {
                // One seed; the caller sets the count.
                if (drop.m_150930_(held.m_41720_())) return new ItemStack(seed.m_41720_());
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Silage — the pit that keeps. Every edible loose item in reach has its age reset to zero, and
     * {@link #holdSilage} resets it again each beat until the season ends, so it does not despawn
     * meanwhile.
     */
    private static final class Silage implements SpellEffects.Effect {

        /** Blocks each way from the cast point whose loose food is kept. */
        static final int REACH = 6;
        /** How long the keeping lasts, from the cast. */
        static final int SEASON = 24000;
        /** Ticks between age resets. */
        static final int BEAT = 100;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            AABB reach = new AABB(at, at).m_82400_(REACH);
            long until = level.m_46467_() + SEASON;
            int kept = 0;
            for (ItemEntity loose : level.m_45976_(ItemEntity.class, reach)) {
                if (!keeps(loose.m_32055_())) continue;
                // The age is reset at the cast as well, so the item is kept from the first moment
                // and not only from the next beat.
                ageTo(loose, 0);                       // reset at once
                // Entries are keyed by entity id, so casting over an item already kept replaces
                // its deadline rather than adding a second entry.
                KEPT.put(loose.m_20148_(), new Keeping(level.m_46472_(), until));
                Sfx.frost(level, loose.m_20182_(), 0.6, SILAGE_DULL);
                kept++;
            }
            // A one-off visual keyed to this cast.
            int key = Objects.hash(caster.m_20148_(), level.m_46467_()) | 1;
            try (Sfx.As lit = Sfx.as(SILAGE, key, BEAT)) {
                Sfx.shockwave(level, at, REACH, SILAGE_DULL);
            }
            if (kept == 0) {
                say(caster, "message.inkwright.silage.nothing");
                return;
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11765_, SoundSource.BLOCKS,
                    0.8f, 0.6f);
            if (caster instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237110_("message.inkwright.silage.kept", kept), true);
            }
        }
    }

    /** A kept item: the dimension it lies in and when the keeping ends. */
    private record Keeping(ResourceKey<Level> dimension, long until) {
    }

    /** Items kept by silage, by entity id, until their deadline passes or the item is gone. */
    private static final Map<UUID, Keeping> KEPT = new HashMap<>();

    /** How many items silage is keeping. */
    public static int kept() {
        return KEPT.size();
    }

    /** Whether silage keeps this item — only edible items. */
    public static boolean keeps(ItemStack stack) {
        // An empty stack is never kept.
        return !stack.m_41619_() && stack.m_41614_();
    }

    /** Set a loose item's age by rewriting its saved "Age" tag. */
    public static void ageTo(ItemEntity item, int age) {
        // The whole entity is saved, its Age overwritten, and the whole entity loaded back, so
        // everything else comes back as saved. Age is stored as a short.
        CompoundTag tag = item.m_20240_(new CompoundTag());
        tag.m_128376_("Age", (short) age);
        item.m_20258_(tag);
    }

    /** Each beat a kept item's age is reset again; an expired or vanished one is forgotten. */
    private static void holdSilage(MinecraftServer server) {
        // Timed by the server's tick count, not a level's, since the entries span dimensions.
        if (server.m_129921_() % Silage.BEAT != 0) return;
        Iterator<Map.Entry<UUID, Keeping>> held = KEPT.entrySet().iterator();
        while (held.hasNext()) {
            Map.Entry<UUID, Keeping> entry = held.next();
            ServerLevel level = server.m_129880_(entry.getValue().dimension());
            if (level == null || level.m_46467_() > entry.getValue().until()) {
                held.remove();                 // the keeping ends; the item ages normally again
                continue;
            }
            // The lookup is in the dimension recorded at the cast; an item that has moved to
            // another dimension is not found there and is forgotten.
            if (level.m_8791_(entry.getKey()) instanceof ItemEntity item && item.m_6084_()) {
                ageTo(item, 0);
            } else {
                held.remove();                 // picked up or gone: nothing left to keep
            }
        }
    }

    /**
     * Sap-line — one draw of sap from the nearest log into the nearest container holding an empty
     * bottle. The log is stripped to the state an axe would leave, one bottle is taken and a sap
     * bottle put in its place (dropped beside the container if it does not fit). The container is
     * checked before the log is stripped, so a failed cast changes nothing.
     */
    private static final class SapLine implements SpellEffects.Effect {

        /** Blocks each way from the cast point searched for a log. */
        static final int LOOK = 2;
        /** Blocks each way from the log searched for a container. */
        static final int REACH = 4;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos trunk = nearestLog(level, BlockPos.m_274446_(at));
            if (trunk == null) {
                say(caster, "message.inkwright.sap_line.no_tree");
                return;
            }
            BlockState stripped = tapped(level.m_8055_(trunk));
            if (stripped == null) {
                say(caster, "message.inkwright.sap_line.tapped");
                return;
            }
            BlockPos vessel = nearestVessel(level, trunk);
            if (vessel == null) {
                say(caster, "message.inkwright.sap_line.no_vessel");
                return;
            }
            // nearestVessel only returns a position whose block entity is a Container; the
            // bottle's slot is looked up again here.
            Container inv = (Container) level.m_7702_(vessel);
            int slot = bottleIn(inv);
            if (slot < 0) {
                say(caster, "message.inkwright.sap_line.no_bottle");
                return;
            }
            // The line is drawn: the bark parts and the bottle is taken.
            level.m_7731_(trunk, stripped, 3);
            ItemStack taken = inv.m_8020_(slot);
            // One bottle is taken off the stack and the stack is written back to its slot.
            taken.m_41774_(1);
            inv.m_6836_(slot, taken);
            // The sap goes into the same container; what does not fit is laid at the vessel's
            // centre instead of being lost.
            ItemStack overflow = AfternoonFigures.putAway(inv, new ItemStack(SAP));
            if (!overflow.m_41619_()) lay(level, Vec3.m_82512_(vessel), overflow);
            // The container is marked changed after both writes.
            inv.m_6596_();
            Sfx.arc(level, Vec3.m_82512_(trunk), Vec3.m_82512_(vessel), SAP_AMBER);
            Sfx.burst(level, Vec3.m_82512_(vessel), 0.5, SAP_AMBER);
            level.m_5594_(null, vessel, SoundEvents.f_11770_, SoundSource.BLOCKS, 0.9f, 0.7f);
            say(caster, "message.inkwright.sap_line.drawn");
        }
    }

    /** The item one draw of sap fills. */
    static final Item SAP = Items.f_42787_;

    /**
     * What a log strips to — null for anything that is not a log, or a log with no stripped form.
     * The axe's own stripping table answers it.
     */
    @Nullable
    public static BlockState tapped(BlockState log) {
        // The log tag is tested first, so a block the axe could strip but that is not tagged as a
        // log gives null.
        if (!log.m_204336_(BlockTags.f_13106_)) return null;
        return AxeItem.getAxeStrippingState(log);
    }

    /** The nearest log within {@link SapLine#LOOK} of the point. */
    @Nullable
    public static BlockPos nearestLog(ServerLevel level, BlockPos middle) {
        for (BlockPos at : BlockPos.m_121925_(middle, SapLine.LOOK, SapLine.LOOK, SapLine.LOOK)) {
            if (level.m_8055_(at).m_204336_(BlockTags.f_13106_)) {
                return at.m_7949_();
            }
        }
        return null;
    }

    /** The nearest container holding an empty bottle within {@link SapLine#REACH} of the trunk. */
    @Nullable
    public static BlockPos nearestVessel(ServerLevel level, BlockPos trunk) {
        for (BlockPos at : BlockPos.m_121925_(trunk, SapLine.REACH, SapLine.REACH, SapLine.REACH)) {
            if (level.m_7702_(at) instanceof Container inv && bottleIn(inv) >= 0) {
                return at.m_7949_();
            }
        }
        return null;
    }

    /** The slot of the first empty bottle, or -1. */
    public static int bottleIn(Container inv) {
        for (int slot = 0; slot < inv.m_6643_(); slot++) {
            // Only the item is tested, not its count or tag; the first such slot wins.
            if (inv.m_8020_(slot).m_150930_(Items.f_42590_)) return slot;
        }
        return -1;
    }

    /**
     * Deep Root — the line from a sapling to the nearest water. A cast that finds no water within
     * {@link #REACH} blocks fails before anything happens. Otherwise the sapling is quickened and
     * the ground along the line is browned one column per {@link #CRAWL} tick, from the sapling
     * toward the water.
     */
    private static final class DeepRoot implements SpellEffects.Effect {

        /** Blocks from the sapling within which water may be found. */
        static final int REACH = 64;
        /** Blocks each way from the cast point searched for a sapling. */
        static final int LOOK = 2;
        /** {@link Toil} ticks per root column. */
        static final int CRAWL = 1;
        /** How far down a browning column goes. */
        static final int DEPTH = 3;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos tree = nearestSapling(level, BlockPos.m_274446_(at));
            if (tree == null) {
                say(caster, "message.inkwright.deep_root.no_tree");
                return;
            }
            // Water is found before the sapling is quickened, so a failed cast changes nothing.
            BlockPos water = nearestWater(level, tree, REACH);
            if (water == null) {
                // No water inside the reach means no cast, settled before anything changes.
                say(caster, "message.inkwright.deep_root.no_water");
                return;
            }
            AfternoonFigures.quicken(level, tree);
            // The line has at least one column, since the ring search never returns water at the
            // tree's own x and z.
            List<BlockPos> line = rootLine(tree, water);
            // One column browned per step, from the sapling toward the water.
            Toil.over(level, line.iterator(), CRAWL,
                    column -> OrchardFigures.brown(level, column));
            Sfx.shockwave(level, Vec3.m_82539_(tree), 0.9, ROOT_BROWN);
            level.m_5594_(null, tree, SoundEvents.f_144209_, SoundSource.BLOCKS, 0.9f, 0.6f);
            if (caster instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237110_(
                        "message.inkwright.deep_root.found", line.size()), true);
            }
        }
    }

    /** The nearest sapling within {@link DeepRoot#LOOK} of the point. */
    @Nullable
    public static BlockPos nearestSapling(ServerLevel level, BlockPos middle) {
        for (BlockPos at : BlockPos.m_121925_(middle, DeepRoot.LOOK, DeepRoot.LOOK, DeepRoot.LOOK)) {
            if (level.m_8055_(at).m_204336_(BlockTags.f_13104_)) {
                return at.m_7949_();
            }
        }
        return null;
    }

    /**
     * The nearest water source to the tree, searched ring by ring outward over loaded chunks only,
     * from one block above the tree down to three below, within {@code reach} blocks — null for
     * none.
     */
    @Nullable
    public static BlockPos nearestWater(ServerLevel level, BlockPos tree, int reach) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Rings are square: ring r is every column whose larger offset is exactly r, so a reach of
        // 64 searches up to 64 blocks along each axis.
        for (int ring = 1; ring <= reach; ring++) {
            BlockPos best = null;
            double nearest = Double.MAX_VALUE;
            for (int dx = -ring; dx <= ring; dx++) {
                // The ring's edge columns are walked whole; inner columns visit only their two
                // ends. Ring 2 visits 5 + 5 + 3 × 2 = 16 columns, the rim of a 5 by 5 square.
                int step = Math.abs(dx) == ring ? 1 : 2 * ring;
                for (int dz = -ring; dz <= ring; dz += step) {
                    int x = tree.m_123341_() + dx;
                    int z = tree.m_123343_() + dz;
                    // Unloaded chunks are skipped, never loaded. The shift gives the chunk
                    // coordinate for negative x and z too: -1 >> 4 is -1.
                    if (!level.m_7232_(x >> 4, z >> 4)) continue;
                    // Five heights per column, from one above the tree down to three below.
                    for (int y = tree.m_123342_() + 1; y >= tree.m_123342_() - 3; y--) {
                        at.m_122178_(x, y, z);
                        FluidState fluid = level.m_6425_(at);
                        if (fluid.m_205070_(FluidTags.f_13131_)
                                && fluid.m_76170_()) {
                            double away = at.m_123331_(tree);
                            if (away < nearest) {
                                nearest = away;
                                // at is reused for every position, so the best must be a copy.
                                best = at.m_7949_();
                            }
                            // Only the highest source in a column is considered.
                            break;
                        }
                    }
                }
            }
            if (best != null) return best;   // the nearest ring with water holds the nearest water
        }
        return null;
    }

    /**
     * The root's columns: one per step of the tree→water walk, straight and at the tree's height,
     * counted by the longer horizontal leg.
     */
    public static List<BlockPos> rootLine(BlockPos tree, BlockPos water) {
        int dx = water.m_123341_() - tree.m_123341_();
        int dz = water.m_123343_() - tree.m_123343_();
        int steps = Math.max(Math.abs(dx), Math.abs(dz));
        // Water at the tree's own x and z gives zero steps and an empty line; the loop does not
        // run, so nothing divides by zero.
        List<BlockPos> line = new ArrayList<>(steps);
        for (int step = 1; step <= steps; step++) {
            // Each step is rounded to the nearest block. From tree (0, 64, 0) to water (4, 63, 2)
            // the columns are (1, 64, 1), (2, 64, 1), (3, 64, 2) and (4, 64, 2), all at the tree's
            // height.
            int x = tree.m_123341_() + (int) Math.round(dx * (double) step / steps);
            int z = tree.m_123343_() + (int) Math.round(dz * (double) step / steps);
            line.add(new BlockPos(x, tree.m_123342_(), z));
        }
        return line;
    }

    /**
     * What a block becomes when the root passes under it — three kinds of turf are browned, anything
     * else is left alone (null).
     */
    @Nullable
    public static BlockState browned(BlockState turf) {
        // Only these three blocks are changed; every other block returns null and is left alone.
        if (!turf.m_60713_(Blocks.f_50440_) && !turf.m_60713_(Blocks.f_50599_)
                && !turf.m_60713_(Blocks.f_50195_)) {
            return null;
        }
        return Blocks.f_50546_.m_49966_();
    }

    /** Brown the topmost turf in a column, from one block above it down to {@link DeepRoot#DEPTH} below. */
    private static void brown(ServerLevel level, BlockPos column) {
        // Five blocks, from one above the column's height down to DEPTH below. The first turf met
        // is browned and the walk stops, so at most one block changes per column.
        for (int y = column.m_123342_() + 1; y >= column.m_123342_() - DeepRoot.DEPTH; y--) {
            BlockPos at = new BlockPos(column.m_123341_(), y, column.m_123343_());
            BlockState dirt = browned(level.m_8055_(at));
            if (dirt == null) continue;
            level.m_7731_(at, dirt, 2);
            Sfx.smoke(level, Vec3.m_82512_(at).m_82520_(0, 0.5, 0), 0.45, ROOT_BROWN, 20);
            return;
        }
    }

    /**
     * Orchard mark-rule — every sapling standing in the area at the cast becomes a marked tree. For
     * {@link #STANDING} ticks, every {@link #BEAT} ticks the marks glow and any sapling in the area
     * that is not marked is lifted out and dropped as an item. Test-visible: {@link #saplingsIn} and
     * {@link #strays}.
     */
    private static final class OrchardRule implements SpellEffects.Effect {

        /** Blocks each way from the cast point within which saplings are marked. */
        static final int REACH = 6;
        /** How long the rule stands: five minutes. */
        static final int STANDING = 6000;
        /** Ticks between the rule's passes: the glow and the lifting of strays. */
        static final int BEAT = 20;
        /** Blocks above and below the cast point that are searched. */
        static final int RISE = 2;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            // The marks are a snapshot of positions at the cast. A sapling later planted anywhere
            // else in the box is a stray, even one a player sets down, while any sapling on a
            // marked spot is kept.
            Set<BlockPos> marks = saplingsIn(level, middle);
            // A cast over no saplings raises no rule.
            if (marks.isEmpty()) {
                say(caster, "message.inkwright.orchard_rule.nothing");
                return;
            }
            var orchard = new Orchard(level.m_46472_(), middle, marks,
                    level.m_46467_() + STANDING);
            ORCHARDS.add(orchard);
            Sfx.shockwave(level, at, REACH, ORCHARD_GREEN);
            glow(level, orchard);
            level.m_5594_(null, middle, SoundEvents.f_144057_, SoundSource.BLOCKS, 0.9f, 0.9f);
            if (caster instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237110_(
                        "message.inkwright.orchard_rule.marked", marks.size()), true);
            }
        }
    }

    /** A living rule: where it was raised, which saplings it marks, and when it ends. */
    private record Orchard(ResourceKey<Level> dimension, BlockPos middle, Set<BlockPos> marks,
                           long until) {
    }

    /** Living rules. */
    private static final List<Orchard> ORCHARDS = new ArrayList<>();

    /** An orchard's {@link Sfx} identity — where it was raised plus when it ends. */
    private static int orchardKey(Orchard orchard) {
        return Sfx.standingKey(orchard.dimension(), orchard.middle(), orchard.until());
    }

    /** Clear the standing visuals of every mark of an orchard. Used by {@link #forgetAll}. */
    private static void unstandOrchard(ServerLevel level, Orchard orchard) {
        int key = orchardKey(orchard);
        for (BlockPos mark : orchard.marks()) {
            Sfx.unstand(level, Vec3.m_82512_(mark), ORCHARD_RULE,
                    Sfx.standingKey(Integer.valueOf(key), mark), 0.5);
        }
    }

    /** The number of rules still standing. */
    public static int orchardsStanding() {
        return ORCHARDS.size();
    }

    /**
     * Every sapling in the box around the point: {@link OrchardRule#REACH} blocks each way
     * horizontally and two blocks up and down.
     */
    public static Set<BlockPos> saplingsIn(ServerLevel level, BlockPos middle) {
        Set<BlockPos> found = new HashSet<>();
        // About 13 × 5 × 13 = 845 positions are read per call, and strays calls this on every beat
        // of every rule.
        for (BlockPos at : BlockPos.m_121940_(middle.m_7918_(-OrchardRule.REACH, -2, -OrchardRule.REACH),
                middle.m_7918_(OrchardRule.REACH, 2, OrchardRule.REACH))) {
            if (level.m_8055_(at).m_204336_(BlockTags.f_13104_)) {
                found.add(at.m_7949_());
            }
        }
        return found;
    }

    /**
     * The saplings standing in the box that are not marked — what the next pass lifts out.
     * Test-visible.
     */
    public static List<BlockPos> strays(ServerLevel level, BlockPos middle,
                                        Set<BlockPos> marks) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos at : saplingsIn(level, middle)) {
            if (!marks.contains(at)) out.add(at);
        }
        return out;
    }

    /**
     * The beat's glow: every mark gets a burst that lasts until the next beat.
     */
    private static void glow(ServerLevel level, Orchard orchard) {
        int key = orchardKey(orchard);
        int life = Sfx.standingLife(OrchardRule.BEAT, level.m_46467_(), orchard.until());
        for (BlockPos mark : orchard.marks()) {
            // Each mark gets its own key from the rule's key and its position, so the marks of one
            // rule are drawn and cleared separately. unstandOrchard rebuilds the same keys.
            int seat = Sfx.standingKey(key, mark);   // one key per mark
            try (Sfx.As lit = Sfx.as(ORCHARD_RULE, seat, life)) {
                Sfx.burst(level, Vec3.m_82512_(mark), 0.35, ORCHARD_GREEN);
            }
        }
    }

    /**
     * Lift one stray sapling: the block is cleared and its item tossed up where it stood.
     */
    private static void lift(ServerLevel level, BlockPos seat) {
        try (Sfx.As lit = Sfx.as(ORCHARD_RULE)) {
            BlockState sapling = level.m_8055_(seat);
            // The state is read before the block is cleared, since the item comes from it.
            level.m_7731_(seat, Blocks.f_50016_.m_49966_(), 2);
            ItemStack loose = new ItemStack(sapling.m_60734_().m_5456_());
            Vec3 middle = Vec3.m_82512_(seat);
            // A block with no item gives an empty stack; then only the block is cleared.
            if (!loose.m_41619_()) {
                ItemEntity lifted = new ItemEntity(level, middle.f_82479_,
                        middle.f_82480_, middle.f_82481_, loose);
                lifted.m_20334_(0, 0.25, 0);
                lifted.m_32010_(10);
                level.m_7967_(lifted);
            }
            Sfx.burst(level, middle, 0.6, ORCHARD_GREEN);
            level.m_5594_(null, seat, SoundEvents.f_11988_, SoundSource.BLOCKS, 0.8f, 1.2f);
        }
    }

    /**
     * Every {@link OrchardRule#BEAT} ticks each living rule glows again and lifts every unmarked
     * sapling now standing in its box. A rule past its time, or in a dimension that is gone, is
     * removed.
     */
    private static void keepOrchards(MinecraftServer server) {
        Iterator<Orchard> orchards = ORCHARDS.iterator();
        while (orchards.hasNext()) {
            Orchard orchard = orchards.next();
            ServerLevel level = server.m_129880_(orchard.dimension());
            // The test is strictly later: a rule stands through its until tick.
            if (level == null || level.m_46467_() > orchard.until()) {
                orchards.remove();
                continue;
            }
            // Beats fall on level ticks divisible by BEAT, not counted from the cast, so the first
            // pass may come sooner than BEAT ticks after it.
            if (level.m_46467_() % OrchardRule.BEAT != 0) continue;
            glow(level, orchard);
            // strays rescans the whole box each beat, so a sapling planted since the last beat is
            // lifted at the next.
            for (BlockPos stray : strays(level, orchard.middle(), orchard.marks())) {
                lift(level, stray);
            }
        }
    }

    /**
     * Windfall — ripe fruit comes down. Within {@link #REACH} blocks each way, two below and
     * {@link #RISE} above, ripe sweet berries, cave-vine berries and cocoa pods drop their fruit and
     * the plant is set back; apple-bearing blocks drop an apple one time in {@link #APPLE_ODDS}.
     */
    private static final class Windfall implements SpellEffects.Effect {

        /** Blocks each way from the cast point in which fruit is brought down. */
        static final int REACH = 6;
        /** Blocks above the cast point the box reaches. */
        static final int RISE = 6;

        /** One in this many apple-bearing blocks drops an apple. */
        static final int APPLE_ODDS = 12;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            List<BlockPos> hanging = new ArrayList<>();
            List<ItemStack> fruits = new ArrayList<>();
            // The box runs from 2 below to RISE above the cast point, 13 by 9 by 13 blocks.
            for (BlockPos at2 : BlockPos.m_121940_(middle.m_7918_(-REACH, -2, -REACH),
                    middle.m_7918_(REACH, RISE, REACH))) {
                BlockState state = level.m_8055_(at2);
                ItemStack fruit = fruitOf(state);
                // The apple roll happens only where fruitOf found nothing, once per apple-bearing
                // block per cast, about 1 in 12.
                if (fruit.m_41619_() && bearsApples(state)
                        && level.m_213780_().m_188503_(APPLE_ODDS) == 0) {
                    fruit = new ItemStack(Items.f_42410_);
                }
                if (fruit.m_41619_()) continue;
                // Positions and fruit are collected first and the blocks changed in a second pass,
                // so no block is set while the box is walked.
                hanging.add(at2.m_7949_());
                fruits.add(fruit);
            }
            if (hanging.isEmpty()) {
                say(caster, "message.inkwright.windfall.nothing");
                return;
            }
            int fallen = 0;
            for (int i = 0; i < hanging.size(); i++) {
                BlockPos seat = hanging.get(i);
                BlockState state = level.m_8055_(seat);
                BlockState after = picked(state);
                // picked returns the very state it was given when there is nothing to take, so
                // this identity test skips setting apple-bearing blocks.
                if (after != state) level.m_7731_(seat, after, 2);
                settle(level, Vec3.m_82512_(seat), fruits.get(i));
                // This counts pieces, not plants: a bush at age 3 gives 2 berries, a pod gives 3.
                fallen += fruits.get(i).m_41613_();
                Sfx.burst(level, Vec3.m_82512_(seat), 0.3, FRUIT_RED);
            }
            Sfx.shockwave(level, at, REACH, FRUIT_RED);
            Sfx.haze(level, at.m_82520_(0, 2, 0), REACH / 2.0, FRUIT_RED, 30);
            level.m_5594_(null, middle, SoundEvents.f_12457_, SoundSource.BLOCKS, 1.0f, 0.7f);
            if (caster instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237110_(
                        "message.inkwright.windfall.fallen", fallen), true);
            }
        }
    }

    /** The fruit a ripe plant gives up when picked — EMPTY for none. */
    public static ItemStack fruitOf(BlockState state) {
        if (state.m_60734_() instanceof SweetBerryBushBlock
                && state.m_61143_(SweetBerryBushBlock.f_57244_) >= 2) {
            // Age 2 gives one berry and age 3 gives two; younger bushes give none.
            return new ItemStack(Items.f_42780_, state.m_61143_(SweetBerryBushBlock.f_57244_) - 1);
        }
        if (CaveVines.m_152951_(state)) return new ItemStack(Items.f_151079_);
        if (state.m_60734_() instanceof CocoaBlock
                && state.m_61143_(CocoaBlock.f_51736_) >= 2) {
            return new ItemStack(Items.f_42533_, 3);   // mature cocoa gives three
        }
        return ItemStack.f_41583_;
    }

    /** The same block with its fruit taken — itself for the fruitless. */
    public static BlockState picked(BlockState state) {
        if (state.m_60734_() instanceof SweetBerryBushBlock
                && state.m_61143_(SweetBerryBushBlock.f_57244_) >= 2) {
            return state.m_61124_(SweetBerryBushBlock.f_57244_, 1);   // the bush drops back to age 1
        }
        if (CaveVines.m_152951_(state)) {
            return state.m_61124_(CaveVines.f_152949_, false);        // the vine gives up the berry
        }
        if (state.m_60734_() instanceof CocoaBlock
                && state.m_61143_(CocoaBlock.f_51736_) >= 2) {
            return state.m_61124_(CocoaBlock.f_51736_, 0);            // the pod starts over
        }
        return state;
    }

    /** Whether the block is one of the two kinds that can drop an apple. */
    public static boolean bearsApples(BlockState state) {
        return state.m_60713_(Blocks.f_50050_) || state.m_60713_(Blocks.f_50055_);
    }

    /** Drop a piece of fruit where it hung, without initial motion. */
    private static void settle(ServerLevel level, Vec3 from, ItemStack fruit) {
        ItemEntity loose = new ItemEntity(level, from.f_82479_, from.f_82480_, from.f_82481_, fruit);
        loose.m_20256_(Vec3.f_82478_);
        loose.m_32010_(10);   // brief pick-up delay
        level.m_7967_(loose);
    }

    /**
     * Fallow Hand — weave moved into this chunk from its eight loaded neighbours. Each neighbour is
     * asked for a share of what this chunk lacks (capped at what it has), and {@link #KEPT} of what
     * is drawn arrives here.
     */
    private static final class FallowHand implements SpellEffects.Effect {

        /** The fraction of the drawn weave that arrives; the rest is lost. */
        static final float KEPT = 0.75f;
        /** The least need worth a cast. */
        static final float LEAST = 1.0f;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos here = BlockPos.m_274446_(at);
            ChunkWeft middle = ChunkWeftCapability.at(level, here);
            long now = level.m_46467_();
            // A chunk with no weave record reads as no need, so the cast stops at the "whole"
            // message. Need is measured up to 100: a chunk at density 40 needs 60.
            float need = middle == null ? 0f : 100f - middle.density(now);
            if (need < LEAST) {
                say(caster, "message.inkwright.fallow_hand.whole");
                return;
            }
            // The same share is asked of each neighbouring chunk.
            float ask = askedOfEach(need);
            float paid = 0f;
            ChunkPos chunk = new ChunkPos(here);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    // Unloaded neighbours are skipped, never loaded, and the ask made of the rest
                    // is not raised to make up for them.
                    if (!level.m_7232_(chunk.f_45578_ + dx, chunk.f_45579_ + dz)) continue;
                    BlockPos seat = new ChunkPos(chunk.f_45578_ + dx, chunk.f_45579_ + dz)
                            .m_151394_(here.m_123342_());
                    ChunkWeft ground = ChunkWeftCapability.at(level, seat);
                    if (ground == null) continue;
                    // A neighbour is never asked for more than it holds, so a thin neighbour pays
                    // less and the middle chunk ends short of full.
                    float can = Math.min(ask, ground.density(now));
                    if (can < 0.01f) continue;   // too little left to draw
                    // Only a draw that succeeds counts toward what is paid; a refused draw leaves
                    // that neighbour untouched and adds nothing.
                    if (!ChunkWeftCapability.tryDraw(level, seat, can)) continue;
                    paid += can;
                    Sfx.haze(level, Vec3.m_82539_(seat), 4.0, FALLOW_DUN, 40);   // the draw at each chunk
                }
            }
            // Paid is zero when every neighbour was unloaded, empty or refused; nothing is
            // restored then.
            if (paid <= 0) {
                say(caster, "message.inkwright.fallow_hand.nothing");
                return;
            }
            // The loss applies once to the total, so the same fraction of every neighbour's share
            // is lost.
            float given = arriving(paid);
            ChunkWeftCapability.restore(level, here, given);
            Sfx.shockwave(level, at, 8.0, FALLOW_DUN);
            level.m_5594_(null, here, SoundEvents.f_11766_, SoundSource.BLOCKS, 0.9f, 0.7f);
            if (caster instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237110_(
                        "message.inkwright.fallow_hand.mended",
                        whole(given), whole(paid)), true);
            }
        }
    }

    /** What each neighbouring chunk is asked for: a sixth of the need. */
    public static float askedOfEach(float need) {
        // This is sized together with FallowHand.KEPT: eight shares of a sixth, times 0.75, give
        // back the whole need. Changing either number alone breaks that balance.
        return need / 6f;
    }

    /** What arrives of what is drawn. */
    public static float arriving(float paid) {
        return paid * FallowHand.KEPT;
    }

    /**
     * Weeding — every plant in the square that {@link PlacedLedger} does not record as placed by a
     * player is pulled, one per {@link #PACE} ticks.
     */
    private static final class Weeding implements SpellEffects.Effect {

        /** Blocks each way from the cast point whose ground is weeded. */
        static final int REACH = 6;
        /** Blocks above and below the cast point that are searched. */
        static final int RISE = 2;
        /** One weed pulled per this many ticks. */
        static final int PACE = 40;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            // The weeds are listed once at the cast; pull re-checks each block before clearing it.
            List<BlockPos> weeds = weedsIn(level, middle, PlacedLedger.of(level));
            if (weeds.isEmpty()) {
                say(caster, "message.inkwright.weeding.nothing");
                return;
            }
            Toil.over(level, weeds.iterator(), PACE, seat -> OrchardFigures.pull(level, seat));
            Sfx.shockwave(level, at, REACH, WEED_GREY);
            level.m_5594_(null, middle, SoundEvents.f_11988_, SoundSource.BLOCKS, 0.9f, 0.7f);
            if (caster instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237110_(
                        "message.inkwright.weeding.pulled", weeds.size()), true);
            }
        }
    }

    /**
     * Whether a block is a weed — a {@link BushBlock} that was not placed by a player.
     * Test-visible without a server: the predicate is the rule.
     */
    public static boolean isWeed(BlockState state, boolean placed) {
        // A plant the ledger records as placed is never a weed, whatever its block.
        return !placed && state.m_60734_() instanceof BushBlock;
    }

    /** Every weed in the square. */
    public static List<BlockPos> weedsIn(ServerLevel level, BlockPos middle, PlacedLedger ledger) {
        List<BlockPos> weeds = new ArrayList<>();
        for (BlockPos at : BlockPos.m_121940_(middle.m_7918_(-Weeding.REACH, -Weeding.RISE, -Weeding.REACH),
                middle.m_7918_(Weeding.REACH, Weeding.RISE, Weeding.REACH))) {
            if (isWeed(level.m_8055_(at), ledger.isPlaced(at))) {
                weeds.add(at.m_7949_());
            }
        }
        return weeds;
    }

    /** Pull one weed, if it is still there. */
    private static void pull(ServerLevel level, BlockPos seat) {
        // Only the block type is re-checked; the ledger is read once, at the cast.
        if (!(level.m_8055_(seat).m_60734_() instanceof BushBlock)) {
            return;   // the block changed since the scan
        }
        level.m_7731_(seat, Blocks.f_50016_.m_49966_(), 2);
        Sfx.smoke(level, Vec3.m_82512_(seat), 0.5, WEED_GREY, 15);
    }

    /**
     * Long Row — a line of the held seed sown along the caster's facing. For up to {@link #REACH}
     * blocks, each spot of air over suitable ground gets one seed, tilling the ground first; the
     * row stops when the seed or the ground runs out, and the caster is told how much was sown. One
     * sowing per {@link #PACE} ticks.
     */
    private static final class LongRow implements SpellEffects.Effect {

        /** Blocks along the facing the row runs. */
        static final int REACH = 16;
        /** Ticks between sowings. */
        static final int PACE = 1;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            ItemStack held = caster.m_21205_();
            CropBlock crop = cropOf(held);
            if (crop == null) {
                say(caster, "message.inkwright.long_row.no_seed");
                return;
            }
            Direction along = AfternoonFigures.squared(caster.m_20154_());
            BlockPos start = BlockPos.m_274446_(at);
            // Only the first spot is checked here; a row whose first spot takes no seed is refused
            // rather than started.
            if (!takesRow(level, start.m_121945_(along))) {
                say(caster, "message.inkwright.long_row.no_ground");
                return;
            }
            var row = new Row(level, caster, held, crop, start, along);
            Toil.start(level, row::step, PACE);
            // A slash of green from the caster's hand along the facing.
            Vec3 hand = caster.m_20182_().m_82520_(0, 1, 0);
            Sfx.slash(level, hand, caster.m_20154_(), 90f, 2.0, ROW_GREEN);
            level.m_5594_(null, start, SoundEvents.f_11839_, SoundSource.PLAYERS, 0.9f, 1.1f);
        }
    }

    /** The sowing walk — one step down the row, the seed and ground re-checked each time. */
    private static final class Row {
        private final ServerLevel level;
        private final Player wright;
        /**
         * The caster's held stack as it was at the cast, kept by reference and shrunk as seed is
         * sown.
         */
        private final ItemStack seeds;
        private final CropBlock crop;
        private final BlockPos start;
        private final Direction along;
        private int sown;

        Row(ServerLevel level, Player wright, ItemStack seeds, CropBlock crop,
            BlockPos start, Direction along) {
            this.level = level;
            this.wright = wright;
            this.seeds = seeds;
            this.crop = crop;
            this.start = start;
            this.along = along;
        }

        boolean step() {
            // sown counts finished sowings, so the first step lands one block ahead of the start,
            // which is the spot onPlace checked. The last possible step is REACH blocks out.
            BlockPos seat = start.m_5484_(along, sown + 1);   // the next spot along the row
            // This is checked before sowing. The cap allows at most REACH sowings (16), and seed
            // and ground are re-read each step because either can change between steps. Every stop
            // reports the count.
            if (sown >= LongRow.REACH || seeds.m_41619_() || !takesRow(level, seat)) {
                if (wright instanceof ServerPlayer sp) {
                    sp.m_5661_(Component.m_237110_(
                            "message.inkwright.long_row.sown", sown), true);
                }
                return false;
            }
            sow(level, seat, crop);
            // The stack kept from the cast is shrunk here, one per sowing. Once it is empty the
            // next step ends the row, even partway along.
            seeds.m_41774_(1);
            sown++;
            Sfx.burst(level, Vec3.m_82512_(seat), 0.45, ROW_GREEN);
            level.m_5594_(null, seat, SoundEvents.f_11839_, SoundSource.BLOCKS, 0.6f,
                    1.0f + sown * 0.03f);
            return true;
        }
    }

    /** The crop a held stack plants as, or null for anything that does not place a crop. */
    @Nullable
    public static CropBlock cropOf(ItemStack held) {
        return held.m_41720_() instanceof BlockItem item
                && item.m_40614_() instanceof CropBlock crop ? crop : null;
    }

    /** Whether a spot takes a row: air above one of the sowable grounds. */
    public static boolean takesRow(ServerLevel level, BlockPos seat) {
        if (!level.m_8055_(seat).m_60795_()) return false;
        BlockState ground = level.m_8055_(seat.m_7495_());
        // Farmland counts as ground and sow leaves it as it is; the other four kinds are turned to
        // farmland first.
        return ground.m_60713_(Blocks.f_50093_)
                || ground.m_60713_(Blocks.f_50493_)
                || ground.m_60713_(Blocks.f_50440_)
                || ground.m_60713_(Blocks.f_152481_)
                || ground.m_60713_(Blocks.f_50546_);
    }

    /** Plant one seedling: the ground turned to moist farmland if it is not already farmland, then the crop. */
    private static void sow(ServerLevel level, BlockPos seat, CropBlock crop) {
        BlockPos ground = seat.m_7495_();
        if (!level.m_8055_(ground).m_60713_(Blocks.f_50093_)) {
            // Moisture 7 makes fresh farmland start moist; farmland already there keeps its own
            // state.
            level.m_7731_(ground, Blocks.f_50093_.m_49966_()
                    .m_61124_(FarmBlock.f_53243_, 7), 2);
        }
        level.m_7731_(seat, crop.m_52289_(0), 2);
    }

    private static final int FALLOW_DUN = 0xFFB9A98A;
    private static final int WEED_GREY = 0xFF9AA890;
    private static final int ROW_GREEN = 0xFF7FD07A;

    /**
     * Sheep's Word — every sheep in reach that can be shorn is shorn at once, and
     * {@link #FLEECE} of its wool is dropped at the caster's feet.
     */
    private static final class SheepsWord implements SpellEffects.Effect {

        /** Blocks from the cast point within which sheep are shorn. */
        static final int REACH = 6;
        /** Wool each shorn sheep gives. */
        static final int FLEECE = 2;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            AABB reach = new AABB(at, at).m_82400_(REACH);
            List<Sheep> flock = level.m_6443_(Sheep.class, reach, Sheep::m_6220_);   // those that can be shorn
            if (flock.isEmpty()) {
                say(caster, "message.inkwright.sheeps_word.nothing");
                return;
            }
            Vec3 feet = caster.m_20182_();
            for (Sheep sheep : flock) {
                // The fleece is taken before the sheep is marked shorn. fleeceOf returns EMPTY for
                // a sheep that can no longer be shorn, so the other order would drop nothing.
                ItemStack fleece = fleeceOf(sheep);
                sheep.m_29878_(true);   // shorn
                lay(level, feet, fleece);   // dropped at the caster's feet
                Vec3 back = sheep.m_20182_().m_82520_(0, 0.8, 0);
                Sfx.burst(level, back, 0.8, FLEECE_WHITE);
                Sfx.arc(level, back, feet.m_82520_(0, 0.4, 0), FLEECE_WHITE);
            }
            Sfx.shockwave(level, at, REACH, FLEECE_WHITE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12344_, SoundSource.NEUTRAL,
                    1.0f, 1.0f);
            if (caster instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237110_(
                        "message.inkwright.sheeps_word.shorn", flock.size()), true);
            }
        }
    }

    /** A sheep's fleece — its colour's wool, or nothing for one that cannot be shorn. */
    public static ItemStack fleeceOf(Sheep sheep) {
        if (!sheep.m_6220_()) return ItemStack.f_41583_;
        // Always FLEECE pieces per sheep, whatever the sheep's own shearing would give.
        return new ItemStack(woolOf(sheep.m_29874_()), SheepsWord.FLEECE);
    }

    /** The wool item of a colour, looked up by vanilla's colour-prefixed ids. */
    public static Item woolOf(DyeColor colour) {
        // The id is the colour's name followed by "_wool" in the minecraft namespace, so light
        // blue looks up minecraft:light_blue_wool.
        Item wool = BuiltInRegistries.f_257033_
                .m_7745_(new ResourceLocation("minecraft",
                        colour.m_41065_() + "_wool"));
        return wool == Items.f_41852_ ? Items.f_41870_ : wool;   // not found: white wool
    }

    private static final int FLEECE_WHITE = 0xFFF4F1E8;

    /** Each tick: update standing scarecrows, kept silage and orchard rules, if there are any. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the figures act once per server tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.END) return;
        // Nothing is looked up while no figure is standing.
        if ((POSTS.isEmpty() && KEPT.isEmpty() && ORCHARDS.isEmpty())) return;
        MinecraftServer server = event.getServer();
        standScarecrows(server);
        holdSilage(server);
        keepOrchards(server);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The lists are static and outlive a server in the same process; clearing them keeps one
        // world's figures from carrying into the next.
        POSTS.clear();
        KEPT.clear();
        ORCHARDS.clear();
    }

    private static void say(Player caster, String key) {
        if (caster instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.DARK_GREEN), false);
        }
    }

    /** A number rounded to a whole figure for display. */
    private static String whole(double amount) {
        // Locale.ROOT keeps the figure free of local separators; 5.0 is shown as "5".
        return String.format(Locale.ROOT, "%.0f", amount);
    }

    private static void lay(ServerLevel level, Vec3 at, ItemStack stack) {
        if (stack.m_41619_()) return;
        // The item is raised 0.4 above the point and given no motion, so it lands where it is
        // laid; an empty stack lays nothing.
        ItemEntity laid = new ItemEntity(level, at.f_82479_, at.f_82480_ + 0.4, at.f_82481_, stack);
        laid.m_20256_(Vec3.f_82478_);
        laid.m_32010_(10);
        level.m_7967_(laid);
    }

    /** Drop all standing posts, kept items and orchard rules, clearing their standing visuals. */
    public static void forgetAll() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Visuals are cleared only where the server and the level still exist; the lists are
        // emptied either way. Kept items have no standing visual to clear.
        if (server != null) {
            for (Post post : POSTS) {
                ServerLevel level = server.m_129880_(post.dimension);
                if (level != null) {
                    Sfx.unstand(level, post.foot, SCARECROW, postKey(post), 3.0);
                }
            }
            for (Orchard orchard : ORCHARDS) {
                ServerLevel level = server.m_129880_(orchard.dimension());
                if (level != null) {
                    unstandOrchard(level, orchard);
                }
            }
        }
        POSTS.clear();
        KEPT.clear();
        ORCHARDS.clear();
    }
}
