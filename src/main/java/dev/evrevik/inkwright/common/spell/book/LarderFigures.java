package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Ten household figures and the state that keeps them running: larders,
 * oven flares, porters, carts, plumb bobs and hearths.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class LarderFigures {

    private LarderFigures() {}

    /** The Cold Larder: keeps edible drops in reach from despawning while it stands. */
    public static final Spell COLD_LARDER =
            ModSpells.register("cold_larder", ModGlyphs.BEARING_ZONE,
                    ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_EXTEND),
                    List.of(
                            Stroke.polyline(-0.86f, -0.86f, 0.86f, -0.86f, 0.86f, 0.86f, -0.86f, 0.86f,
                                    -0.86f, -0.86f),
                            Stroke.polyline(-0.86f, 0f, 0.86f, 0f),
                            Stroke.arc(-0.52f, 0f, 0.2f, 180f, 180f),
                            Stroke.arc(0f, 0f, 0.2f, 180f, 180f),
                            Stroke.arc(0.52f, 0f, 0.2f, 180f, 180f),
                            Stroke.polyline(-0.6f, -0.86f, -0.6f, -0.6f),
                            Stroke.polyline(-0.2f, -0.86f, -0.2f, -0.6f),
                            Stroke.polyline(0.2f, -0.86f, 0.2f, -0.6f),
                            Stroke.polyline(0.6f, -0.86f, 0.6f, -0.6f),
                            Stroke.arc(-0.6f, 0.86f, 0.18f, 180f, 180f),
                            Stroke.arc(-0.2f, 0.86f, 0.18f, 180f, 180f),
                            Stroke.arc(0.2f, 0.86f, 0.18f, 180f, 180f),
                            Stroke.arc(0.6f, 0.86f, 0.18f, 180f, 180f)));

    /** Salt: marks the held food as salted, halving the saturation it gives. */
    public static final Spell SALT =
            ModSpells.register("salt", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND, List.of(),
                    List.of(
                            Stroke.polyline(-0.62f, 0.02f, 0.08f, 0.02f),
                            Stroke.polyline(0.08f, 0.02f, 0.08f, 0.72f),
                            Stroke.polyline(0.08f, 0.72f, -0.62f, 0.72f),
                            Stroke.polyline(-0.62f, 0.72f, -0.62f, 0.02f),
                            Stroke.polyline(-0.62f, 0.02f, -0.16f, -0.44f),
                            Stroke.polyline(0.08f, 0.02f, 0.54f, -0.44f),
                            Stroke.polyline(0.08f, 0.72f, 0.54f, 0.26f),
                            Stroke.polyline(-0.16f, -0.44f, 0.54f, -0.44f),
                            Stroke.polyline(0.54f, -0.44f, 0.54f, 0.26f),
                            Stroke.polyline(-0.92f, 0.88f, 0.92f, 0.88f),
                            Stroke.polyline(0.58f, 0.88f, 0.66f, 0.56f, 0.74f, 0.88f),
                            Stroke.polyline(0.76f, 0.88f, 0.84f, 0.5f, 0.92f, 0.88f),
                            Stroke.polyline(-0.9f, 0.88f, -0.82f, 0.6f, -0.74f, 0.88f)));

    /** The Baker's Hour: finishes the cooking in every working oven nearby. */
    public static final Spell BAKERS_HOUR =
            ModSpells.register("bakers_hour", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE, List.of(),
                    List.of(
                            Stroke.polyline(-0.62f, -0.94f, 0.62f, -0.94f),
                            Stroke.polyline(-0.62f, -0.8f, 0.62f, -0.8f),
                            Stroke.polyline(-0.62f, 0.8f, 0.62f, 0.8f),
                            Stroke.polyline(-0.62f, 0.94f, 0.62f, 0.94f),
                            Stroke.polyline(-0.62f, -0.94f, -0.62f, 0.94f),
                            Stroke.polyline(0.62f, -0.94f, 0.62f, 0.94f),
                            Stroke.polyline(-0.46f, -0.8f, -0.4f, -0.44f, -0.08f, -0.08f),
                            Stroke.polyline(0.46f, -0.8f, 0.4f, -0.44f, 0.08f, -0.08f),
                            Stroke.polyline(-0.08f, 0.08f, -0.4f, 0.44f, -0.46f, 0.8f),
                            Stroke.polyline(0.08f, 0.08f, 0.4f, 0.44f, 0.46f, 0.8f),
                            Stroke.polyline(-0.22f, -0.32f, 0.22f, -0.32f),
                            Stroke.polyline(0.0f, -0.24f, 0.0f, 0.42f),
                            Stroke.arc(0f, 0.8f, 0.38f, 180f, 180f)));

    /**
     * The Draught: draws water from the nearest source into a cauldron by the
     * sigil, or else into the held vessel.
     */
    public static final Spell DRAUGHT =
            ModSpells.register("draught", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_MOVE, List.of(),
                    List.of(
                            Stroke.polyline(-0.95f, 0.3f, -0.35f, 0.3f),
                            Stroke.arc(-0.65f, 0.3f, 0.3f, 0f, 180f),
                            Stroke.arc(0f, 0.85f, 0.4f, 180f, 180f),
                            Stroke.polyline(0.4f, 0.1f, 0.48f, 0.8f),
                            Stroke.polyline(0.48f, 0.8f, 0.88f, 0.8f),
                            Stroke.polyline(0.96f, 0.1f, 0.88f, 0.8f),
                            Stroke.arc(0f, 0.7f, 0.78f, 211f, 118f),
                            Stroke.polyline(-0.88f, 0.3f, -0.88f, -0.06f),
                            Stroke.polyline(-0.76f, 0.3f, -0.76f, 0.02f),
                            Stroke.polyline(0.66f, 0.4f, 0.66f, 0.62f),
                            Stroke.polyline(0.78f, 0.36f, 0.78f, 0.6f)));

    /** Stocktaking: lists what the container at the sigil holds, to the caster only. */
    public static final Spell STOCKTAKING =
            ModSpells.register("stocktaking", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_REVEAL, List.of(),
                    List.of(
                            Stroke.polyline(-0.64f, 0.62f, 0.8f, -0.38f),
                            Stroke.polyline(-0.8f, 0.38f, 0.64f, -0.62f),
                            Stroke.polyline(-0.64f, 0.62f, -0.8f, 0.38f),
                            Stroke.polyline(0.8f, -0.38f, 0.64f, -0.62f),
                            Stroke.polyline(-0.49f, 0.52f, -0.6f, 0.36f),
                            Stroke.polyline(-0.35f, 0.42f, -0.46f, 0.26f),
                            Stroke.polyline(-0.2f, 0.32f, -0.32f, 0.16f),
                            Stroke.polyline(-0.06f, 0.22f, -0.17f, 0.06f),
                            Stroke.polyline(0.09f, 0.12f, -0.03f, -0.04f),
                            Stroke.polyline(0.23f, 0.02f, 0.12f, -0.14f),
                            Stroke.polyline(0.37f, -0.08f, 0.26f, -0.24f),
                            Stroke.polyline(0.52f, -0.18f, 0.4f, -0.34f),
                            Stroke.polyline(0.66f, -0.28f, 0.55f, -0.44f)));

    /** Carry: holds the caster's exhaustion from rising for a while. */
    public static final Spell CARRY =
            ModSpells.register("carry", ModGlyphs.BEARING_SELF, ModGlyphs.VERB_BIND,
                    List.of(ModGlyphs.TEMPER_EXTEND),
                    List.of(
                            Stroke.circle(-0.1f, -0.68f, 0.13f),
                            Stroke.polyline(-0.1f, -0.55f, -0.05f, 0.0f),
                            Stroke.polyline(-0.05f, 0.0f, -0.3f, 0.5f),
                            Stroke.polyline(-0.05f, 0.0f, 0.22f, 0.5f),
                            Stroke.polyline(-0.08f, -0.42f, -0.42f, -0.3f),
                            Stroke.polyline(-0.08f, -0.3f, -0.32f, 0.02f),
                            Stroke.polyline(0.06f, -0.58f, 0.44f, -0.58f, 0.44f, -0.08f, 0.06f, -0.08f,
                                    0.06f, -0.58f),
                            Stroke.polyline(0.06f, -0.42f, 0.44f, -0.42f),
                            Stroke.polyline(-0.42f, -0.3f, -0.62f, 0.5f),
                            Stroke.polyline(-0.9f, 0.82f, 0.9f, 0.82f)));

    /** The Handcart: a plate behind the caster that carries dropped items along. */
    public static final Spell HANDCART =
            ModSpells.register("handcart", ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_MOVE,
                    List.of(ModGlyphs.TEMPER_EXTEND),
                    List.of(
                            Stroke.arc(0f, 1.75f, 1.61f, 244.2f, 51.6f),
                            Stroke.arc(0f, -1.15f, 1.61f, 64.2f, 51.6f),
                            Stroke.polyline(-0.56f, -0.22f, -0.12f, -0.22f, -0.12f, 0.12f, -0.56f, 0.12f,
                                    -0.56f, -0.22f),
                            Stroke.polyline(-0.56f, 0.12f, -0.12f, -0.22f),
                            Stroke.arc(0.34f, 0.14f, 0.28f, 180f, 180f),
                            Stroke.polyline(0.34f, -0.14f, 0.34f, -0.34f),
                            Stroke.polyline(-0.7f, 0.3f, -0.86f, 0.06f, -0.94f, -0.36f),
                            Stroke.polyline(-0.95f, 0.76f, 0.95f, 0.76f)));

    /** Housekeeping: clears stale drops in reach. */
    public static final Spell HOUSEKEEPING =
            ModSpells.register("housekeeping", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE,
                    List.of(ModGlyphs.TEMPER_QUIET),
                    List.of(
                            Stroke.polyline(0.85f, -0.87f, 0.05f, 0.33f),
                            Stroke.polyline(-0.12f, 0.22f, 0.18f, 0.42f, 0.05f, 0.62f, -0.25f, 0.42f,
                                    -0.12f, 0.22f),
                            Stroke.polyline(0.03f, 0.6f, -0.14f, 0.86f),
                            Stroke.polyline(-0.03f, 0.57f, -0.2f, 0.83f),
                            Stroke.polyline(-0.08f, 0.54f, -0.25f, 0.8f),
                            Stroke.polyline(-0.12f, 0.5f, -0.29f, 0.76f),
                            Stroke.polyline(-0.18f, 0.47f, -0.35f, 0.73f),
                            Stroke.polyline(-0.23f, 0.44f, -0.4f, 0.7f),
                            Stroke.circle(-0.66f, 0.82f, 0.09f),
                            Stroke.circle(-0.78f, 0.56f, 0.08f),
                            Stroke.circle(-0.55f, 0.55f, 0.07f),
                            Stroke.circle(-0.86f, 0.84f, 0.07f)));

    /**
     * The Plumb: reports the rise, the level distance and the slope to the
     * block the caster looks at, and which kind of face it hit.
     */
    public static final Spell PLUMB =
            ModSpells.register("plumb", ModGlyphs.BEARING_SELF, ModGlyphs.VERB_REVEAL,
                    List.of(),
                    List.of(
                            Stroke.polyline(0.0f, -0.92f, 0.0f, -0.06f),
                            Stroke.polyline(-0.22f, -0.06f, 0.22f, -0.06f),
                            Stroke.polyline(-0.22f, -0.06f, -0.22f, 0.3f),
                            Stroke.polyline(0.22f, -0.06f, 0.22f, 0.3f),
                            Stroke.polyline(-0.22f, 0.3f, 0.22f, 0.3f),
                            Stroke.polyline(-0.22f, 0.3f, 0.0f, 0.82f),
                            Stroke.polyline(0.22f, 0.3f, 0.0f, 0.82f),
                            Stroke.polyline(0.48f, 0.88f, 0.78f, -0.8f)));

    /** Sitting Fire: lays a fire block that burns for a set time and thaws frozen creatures nearby. */
    public static final Spell SITTING_FIRE =
            ModSpells.register("sitting_fire", ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_KINDLE,
                    List.of(ModGlyphs.TEMPER_QUIET),
                    List.of(
                            Stroke.polyline(-0.85f, 0.72f, 0.85f, 0.72f),
                            Stroke.polyline(-0.62f, 0.7f, -0.08f, 0.58f),
                            Stroke.polyline(0.08f, 0.58f, 0.62f, 0.7f),
                            Stroke.polyline(-0.5f, 0.56f, -0.36f, 0.02f, -0.22f, 0.56f),
                            Stroke.polyline(-0.16f, 0.54f, 0.0f, -0.55f, 0.16f, 0.54f),
                            Stroke.polyline(0.22f, 0.56f, 0.36f, -0.1f, 0.5f, 0.56f),
                            Stroke.arc(-0.85f, 0.72f, 0.14f, 180f, 180f),
                            Stroke.arc(0.85f, 0.72f, 0.14f, 180f, 180f)));

    /** One effect color per figure. */
    private static final int RIME = 0xFFDCEBF2;
    private static final int SALT_WHITE = 0xFFF6F2E6;
    private static final int OVEN_GOLD = 0xFFF0A63C;
    private static final int WATER_BLUE = 0xFF3F8FE0;
    private static final int LEDGER_GREY = 0xFFC9CFD6;
    private static final int LIFT_LILAC = 0xFFB8A6D9;
    private static final int CART_AMBER = 0xFFE0B04A;
    private static final int DUST_GREY = 0xFF8C8680;
    private static final int PLUMB_LEAD = 0xFF8A8FA0;
    private static final int TALLOW_GOLD = 0xFFF2C05A;

    public static void install() {
        SpellEffects.register(COLD_LARDER, new ColdLarder());
        SpellEffects.register(SALT, new Salt());
        SpellEffects.register(BAKERS_HOUR, new BakersHour());
        SpellEffects.register(DRAUGHT, new Draught());
        SpellEffects.register(STOCKTAKING, new Stocktaking());
        SpellEffects.register(CARRY, new Carry());
        SpellEffects.register(HANDCART, new Handcart());
        SpellEffects.register(HOUSEKEEPING, new Housekeeping());
        SpellEffects.register(PLUMB, new Plumb());
        SpellEffects.register(SITTING_FIRE, new SittingFire());
        // Each supplier fills a reading's placeholders. Integer division truncates before
        // rounding: HOLD 6000 / 20 / 60 gives 5 minutes, and 6500 would give 5 as well.
        Reading.formatEffect("cold_larder", () -> new Object[] {
                Math.round((float) ColdLarder.REACH),
                Math.round((float) (ColdLarder.HOLD / 20 /* ticks → seconds */
                        / 60 /* s → m */))});
        // KEPT 0.5 shows as 50.
        Reading.formatEffect("salt", () -> new Object[] {
                Math.round(Salting.KEPT * 100f)});
        Reading.formatEffect("bakers_hour", () -> new Object[] {
                Math.round((float) (double) BakersHour.REACH)});
        Reading.formatEffect("draught", () -> new Object[] {
                Math.round((float) (double) Draught.REACH)});
        Reading.formatEffect("stocktaking", () -> new Object[] {
                Math.round((float) Stocktaking.LINES)});
        // 2400 / 20 / 60 gives 2 minutes.
        Reading.formatEffect("carry", () -> new Object[] {
                Math.round((float) (Carry.STANDING / 20 /* ticks → seconds */
                        / 60 /* s → m */))});
        // 6000 / 20 / 60 gives 5 minutes.
        Reading.formatEffect("handcart", () -> new Object[] {
                Math.round((float) (Handcart.STANDING / 20 /* ticks → seconds */
                        / 60 /* s → m */))});
        // REACH 6, and HOUR 1000 / 20 gives 50 seconds.
        Reading.formatEffect("housekeeping", () -> new Object[] {
                Math.round((float) (double) Housekeeping.REACH),
                Math.round((float) (Housekeeping.HOUR / 20 /* ticks → seconds */))});
        // 1200 / 20 gives 60 seconds.
        Reading.formatEffect("plumb", () -> new Object[] {
                Math.round((float) (Plumb.STANDING / 20 /* ticks → seconds */))});
        // 12000 / 20 / 60 gives 10 minutes, and the warmth radius is 3.
        Reading.formatEffect("sitting_fire", () -> new Object[] {
                Math.round((float) (SittingFire.STANDING / 20 /* ticks → seconds */
                        / 60 /* s → m */)),
                Math.round((float) SittingFire.WARM)});
    }

    // ---- Cold Larder ----------------------------------------------------

    /**
     * The Cold Larder. Each edible item entity near the sigil has its lifespan
     * pushed ahead of its age, and a frost effect marks each one kept.
     */
    private static final class ColdLarder implements SpellEffects.Effect {

        /** How long the larder stands, in ticks: five minutes. */
        static final int STANDING = 6000;
        /** How far it reaches, from the sigil. */
        static final double REACH = 12d;
        /** Ticks between tends: once a second. */
        static final int BEAT = 20;
        /** How far past its current age a kept drop's lifespan is pushed, in ticks. */
        static final int HOLD = 6000;

        /**
         * A second larder within this many blocks of a live one is refused, not
         * stacked.
         */
        static final double APART = 2d;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // A distance of zero is refused as well. So no two live larders share a dimension,
            // position and end tick, the three values the larder key is derived from.
            for (Larder standing : LARDERS) {
                if (standing.dimension() == level.m_46472_()
                        && standing.at().m_82554_(at) < APART) {
                    say(caster, "message.inkwright.cold_larder.already");
                    return;
                }
            }
            // The larder is tended while the level's tick is at most until. keepLarders drops it
            // on the first tick past that.
            long until = level.m_46467_() + STANDING;
            LARDERS.add(new Larder(level.m_46472_(), at, until));
            keepFresh(level, at, until); // keep at once, not at the next beat
            standLarder(level, at, until); // frost raised the instant it lands, not at the next beat
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12482_,
                    SoundSource.BLOCKS, 0.8f, 0.6f);
            say(caster, "message.inkwright.cold_larder.kept");
        }
    }

    /** A larder standing in a dimension until the game tick {@code until}. */
    private record Larder(ResourceKey<Level> dimension, Vec3 at, long until) {
    }

    /**
     * Held in memory only, so larders are cleared when the server stops and do not survive a
     * restart.
     */
    private static final List<Larder> LARDERS = new ArrayList<>();

    /** The effect key of one larder. */
    private static int larderKey(ResourceKey<Level> dimension, Vec3 at, long until) {
        return Sfx.standingKey(dimension, at, until);
    }

    /** The effect key of the frost on one kept drop, derived from its larder's key. */
    private static int rimeKey(int larder, ItemEntity kept) {
        return Sfx.standingKey(larder, kept.m_20148_());
    }

    /** Clears the frost a larder left standing on the drops in its reach. */
    private static void unstandLarder(ServerLevel level, Larder larder) {
        int key = larderKey(larder.dimension(), larder.at(), larder.until());
        for (ItemEntity loose : level.m_45976_(ItemEntity.class,
                new AABB(larder.at(), larder.at()).m_82400_(ColdLarder.REACH))) {
            Sfx.unstand(level, loose.m_20182_(), COLD_LARDER, rimeKey(key, loose), 0.4d);
        }
    }

    /** How many larders stand. */
    public static int lardersStanding() {
        return LARDERS.size();
    }

    /** True when a live larder in this level reaches {@code at}. */
    public static boolean kept(ServerLevel level, Vec3 at) {
        for (Larder standing : LARDERS) {
            if (standing.dimension() == level.m_46472_()
                    && standing.at().m_82557_(at) <= ColdLarder.REACH * ColdLarder.REACH) {
                // Squared distance is compared with REACH squared, the same sphere keepFresh
                // tends.
                return true;
            }
        }
        return false;
    }

    /** The Cold Larder's frost, raised for one beat's life. */
    private static void standLarder(ServerLevel level, Vec3 at, long until) {
        int key = larderKey(level.m_46472_(), at, until);
        int life = Sfx.standingLife(ColdLarder.BEAT, level.m_46467_(), until);
        try (Sfx.As as = Sfx.as(COLD_LARDER, key, life)) {
            Sfx.frost(level, at, ColdLarder.REACH, RIME);
        }
    }

    /**
     * Pushes the lifespan of every edible drop in reach to at least
     * {@link ColdLarder#HOLD} ticks past its age, and frosts each one. Returns
     * how many were kept.
     */
    public static int keepFresh(ServerLevel level, Vec3 at, long until) {
        // The frost key must be derived the same way here and in unstandLarder, from the larder
        // key and the drop's UUID. Otherwise the marks raised here could not be cleared.
        int larder = larderKey(level.m_46472_(), at, until);
        int life = Sfx.standingLife(ColdLarder.BEAT, level.m_46467_(), until);
        int kept = 0;
        double reach = ColdLarder.REACH;
        // The query box is a cube. The distance test in the loop trims it to a sphere of REACH,
        // the same sphere kept() tests.
        for (ItemEntity loose : level.m_45976_(ItemEntity.class,
                new AABB(at, at).m_82400_(reach))) {
            if (loose.m_32055_().m_41614_() // only food is kept
                    && !(loose.m_20238_(at) > reach * reach)) { // m_20238_ is squared
                // A drop aged 5000 gets a lifespan of at least 11000. Tended every BEAT, it stays
                // HOLD ahead of its age while the larder stands, so it cannot reach its lifespan.
                // Once the larder ends, it has at most HOLD ticks left.
                int ahead = loose.m_32059_() + ColdLarder.HOLD;
                // the lifespan only ever moves forward
                if (loose.lifespan < ahead) {
                    loose.lifespan = ahead;
                }
                // a frost mark on each kept drop
                int key = rimeKey(larder, loose);
                try (Sfx.As rime = Sfx.as(COLD_LARDER, key, life)) {
                    Sfx.frost(level, loose.m_20182_(), 0.4d, RIME);
                }
                kept++;
            }
        }
        return kept;
    }

    // ---- Salt -----------------------------------------------------------

    /**
     * Salt — cures the held stack. The mark rides the item's tag; food carrying
     * it gives its eater {@link Salting#KEPT} of the saturation it should.
     */
    private static final class Salt implements SpellEffects.Effect {

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            ItemStack held = caster.m_21205_();
            if (!held.m_41614_()) {
                say(caster, "message.inkwright.salt.nothing");
                return;
            }
            // Already-salted food is refused before anything is written, so dulled() applies at
            // most once: a half, never a quarter.
            if (Salting.salted(held)) {
                say(caster, "message.inkwright.salt.already");
                return; // salting does not stack
            }
            Salting.salt(held);
            Vec3 hand = caster.m_20182_().m_82520_(0, 1.1, 0);
            Sfx.fracture(level, hand, 0.5d, SALT_WHITE);
            Sfx.burst(level, hand, 0.7d, SALT_WHITE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11711_,
                    SoundSource.PLAYERS, 0.7f, 1.6f);
            say(caster, "message.inkwright.salt.salted");
        }
    }

    /** The salt mark on a stack's tag. */
    public static final class Salting {

        /** The fraction of saturation a salted food still gives. */
        public static final float KEPT = 0.5f;
        static final String KEY = "InkwrightSalted";

        private Salting() {
        }

        public static boolean salted(ItemStack stack) {
            // A stack with no tag is never salted.
            CompoundTag tag = stack.m_41783_();
            return tag != null && tag.m_128471_(KEY);
        }

        /** Writes the mark and a lore line naming it. */
        public static void salt(ItemStack stack) {
            // The mark is a boolean under KEY, and salted() reads the same key, so the two must
            // change together.
            stack.m_41784_().m_128379_(KEY, true);
            ListTag lore = new ListTag();
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                    Component.m_237115_("message.inkwright.salt.lore")
                            .m_130940_(ChatFormatting.GRAY))));
            // Lore holds JSON text, so the line is serialized before it is stored. The Lore entry
            // under display is set to this one-line list.
            stack.m_41698_("display").m_128365_("Lore", lore);
        }

        /** The part of a salted meal's saturation the eater keeps. */
        public static float dulled(float saturation) {
            return saturation * KEPT;
        }
    }

    /** Salted stacks entering the world as drops get m_149678_ applied. */
    @SubscribeEvent
    public static void onSaltedDropped(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof ItemEntity loose && Salting.salted(loose.m_32055_())) {
            loose.m_149678_();
        }
    }

    /** After a salted food is eaten, takes back the saturation the salt withholds. */
    @SubscribeEvent
    public static void onSaltedEaten(LivingEntityUseItemEvent.Finish event) {
        // Only players are adjusted. Any other entity finishing a salted item keeps the full
        // saturation.
        if (event.getEntity() instanceof Player eater && Salting.salted(event.getItem())) {
            FoodProperties food = event.getItem().getFoodProperties(eater);
            // Food properties may be absent for this eater. The meal is then left as it is.
            if (food == null) {
                return;
            }
            float gained = food.m_38744_() * food.m_38745_() * 2f; // the saturation the meal added
            FoodData belly = eater.m_36324_();
            // Factors of 8 and 0.8 give 12.8 saturation gained. The salt takes back 12.8 - 6.4 =
            // 6.4, and the result never goes below zero.
            belly.m_38717_(Math.max(0f, belly.m_38722_() - (gained - Salting.dulled(gained))));
        }
    }

    // ---- The Baker's Hour -----------------------------------------------

    /**
     * The Baker's Hour. Each furnace in reach that is cooking is finished at
     * once; its flare is shown later, one oven after another in the order
     * {@link #leftToRight} gives.
     */
    private static final class BakersHour implements SpellEffects.Effect {

        /** Horizontal reach around the sigil, in blocks. */
        static final int REACH = 6;
        /** Ticks between one oven's flare and the next. */
        static final int STEP = 4;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            List<BlockPos> ovens = new ArrayList<>();
            for (BlockPos seat : BlockPos.m_121940_(middle.m_7918_(-REACH, -2, -REACH),
                    middle.m_7918_(REACH, 2, REACH))) {
                if (level.m_7702_(seat) instanceof AbstractFurnaceBlockEntity oven
                        && cooking(level.m_8055_(seat), oven)) {
                    ovens.add(seat.m_7949_());
                }
            }
            if (ovens.isEmpty()) {
                say(caster, "message.inkwright.bakers_hour.nothing");
                return;
            }
            // Ovens are gathered in block iteration order and then sorted, so flares run from the
            // caster's left to their right whatever the grid order.
            ovens.sort(leftToRight(at, caster.m_20154_()));
            long now = level.m_46467_();
            int finished = 0;
            // With STEP 4 the flares fall due at now+1, now+5, now+9 and so on. The +1 keeps even
            // the first flare off the casting tick.
            for (int i = 0; i < ovens.size(); i++) {
                BlockPos seat = ovens.get(i);
                // Only positions were kept, so the block entity is looked up again before
                // finishing. A flare is queued for every sorted oven, even one that finished
                // nothing.
                if (level.m_7702_(seat) instanceof AbstractFurnaceBlockEntity oven
                        && finish(level, seat, oven) > 0) {
                    finished++;
                }
                // the flare is deferred, one step per oven
                FLARES.add(new Flare(level.m_46472_(), seat, now + 1 + (long) i * STEP));
            }
            Sfx.shockwave(level, at, (double) REACH, OVEN_GOLD);
            level.m_5594_(null, middle, SoundEvents.f_11907_,
                    SoundSource.BLOCKS, 1f, 0.8f);
            if (caster instanceof ServerPlayer wright) {
                wright.m_5661_(
                        Component.m_237110_("message.inkwright.bakers_hour.finished", finished),
                        true);
            }
        }
    }

    /** An oven flare owed at the game tick {@code when}. */
    private record Flare(ResourceKey<Level> dimension, BlockPos at, long when) {
    }

    /**
     * Kept in cast order. flareOvens removes each flare once shown or once its level is gone.
     */
    private static final List<Flare> FLARES = new ArrayList<>();

    /** How many flares are still owed. */
    public static int flaresOwed() {
        return FLARES.size();
    }

    /** The positions of the owed flares, in the order they were queued. */
    public static List<BlockPos> flareOrder() {
        List<BlockPos> order = new ArrayList<>();
        for (Flare flare : FLARES) {
            order.add(flare.at());
        }
        return order;
    }

    /** Orders block positions along the left axis of {@code look}, leftmost first. */
    public static Comparator<BlockPos> leftToRight(Vec3 from, Vec3 look) {
        double leftX = look.f_82481_;
        double leftZ = -look.f_82479_;
        // Left of the look (lx, lz) is (lz, -lx), measured from each block's centre. The key is
        // negated so the most-left oven sorts first. Looking south (0, 0, 1) from x 0.5, an oven
        // at x 3 scores -3 and one at x -2 scores 2, so x 3 comes first.
        return Comparator.comparingDouble(seat -> -((seat.m_123341_() + 0.5 - from.f_82479_) * leftX
                + (seat.m_123343_() + 0.5 - from.f_82481_) * leftZ));
    }

    /** Ticks the oven still needs for its current item, or 0 when it has nothing to cook. */
    public static int ticksLeft(AbstractFurnaceBlockEntity oven) {
        // An empty slot 0 means nothing to cook, whatever the tag still holds.
        if (oven.m_8020_(0).m_41619_()) {
            return 0;
        }
        CompoundTag tag = oven.m_187482_();
        int total = tag.m_128451_("CookTimeTotal");
        // CookTimeTotal 200 with CookTime 150 leaves 50 ticks. A total of zero or less means
        // nothing is cooking, and a CookTime past the total clamps to 0.
        return total <= 0 ? 0 : Math.max(0, total - tag.m_128451_("CookTime"));
    }

    /** True when the oven has cooking left and is lit or has fuel. */
    public static boolean cooking(BlockState state, AbstractFurnaceBlockEntity oven) {
        if (ticksLeft(oven) <= 0) {
            return false;
        }
        // The state is asked whether it carries f_48684_ before that value is read. A state
        // without it counts as unlit instead of being read.
        boolean lit = state.m_61138_(AbstractFurnaceBlock.f_48684_)
                && state.m_61143_(AbstractFurnaceBlock.f_48684_);
        // An unlit oven still counts as cooking when slot 1 holds something.
        return lit || !oven.m_8020_(1).m_41619_();
    }

    /**
     * Runs the oven's tick until its current item is done or it goes out.
     * Returns how many ticks were run.
     */
    public static int finish(ServerLevel level, BlockPos seat, AbstractFurnaceBlockEntity oven) {
        int left = ticksLeft(oven);
        int given = 0;
        // At most ticksLeft calls of the oven's tick are made, for example 50 in the case above.
        // The loop stops early once the oven is unlit after a tick.
        while (given < left) {
            BlockState state = level.m_8055_(seat);
            // This is checked before the first tick too, so a block without f_48684_ is never
            // ticked.
            if (!state.m_61138_(AbstractFurnaceBlock.f_48684_)) {
                break;
            }
            AbstractFurnaceBlockEntity.m_155013_(level, seat, state, oven);
            given++;
            BlockState after = level.m_8055_(seat);
            if (!after.m_61138_(AbstractFurnaceBlock.f_48684_)
                    || !after.m_61143_(AbstractFurnaceBlock.f_48684_)) {
                break;
            }
        }
        return given;
    }

    /** The server tick: tends every standing figure once the tick ends. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Everything is tended once per tick, at END. START is skipped so nothing runs twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (!LARDERS.isEmpty()) {
            keepLarders(server);
        }
        if (!FLARES.isEmpty()) {
            flareOvens(server);
        }
        if (!PORTERS.isEmpty()) {
            carryLoads(server);
        }
        if (!CARTS.isEmpty()) {
            rollCarts(server);
        }
        if (!BOBS.isEmpty()) {
            // All bobs are timed by the tick of m_129783_, whichever dimension they hang in.
            holdBobs(server, server.m_129783_().m_46467_());
        }
        // Hearths are tended even when nothing else stands, since they live in level data, not in
        // these lists.
        tendHearths(server);
    }

    /**
     * Drops larders whose level is gone or whose time is up, and tends the
     * rest on every beat.
     */
    private static void keepLarders(MinecraftServer server) {
        Iterator<Larder> standing = LARDERS.iterator();
        while (standing.hasNext()) {
            Larder larder = standing.next();
            ServerLevel level = server.m_129880_(larder.dimension());
            // A larder whose level is not loaded is forgotten, not paused.
            if (level == null || level.m_46467_() > larder.until()) {
                standing.remove();
            } else if (level.m_46467_() % ColdLarder.BEAT == 0) {
                keepFresh(level, larder.at(), larder.until());
                standLarder(level, larder.at(), larder.until());
            }
        }
    }

    /** Shows every flare that has come due, and drops flares whose level is gone. */
    private static void flareOvens(MinecraftServer server) {
        try (Sfx.As as = Sfx.as(BAKERS_HOUR)) {
            Iterator<Flare> owed = FLARES.iterator();
            while (owed.hasNext()) {
                Flare flare = owed.next();
                ServerLevel level = server.m_129880_(flare.dimension());
                if (level == null) {
                    owed.remove();
                } else if (level.m_46467_() >= flare.when()) {
                    // a little above the oven's centre
                    net.minecraft.world.phys.Vec3 mouth =
                            Vec3.m_82512_(flare.at()).m_82520_(0d, 0.6d, 0d);
                    int key = Sfx.standingKey(flare.dimension(), flare.at(), flare.when());
                    // Each flare's key comes from its dimension, position and due tick, so flares
                    // for one oven from separate casts stay distinct.
                    try (Sfx.As door = Sfx.as(BAKERS_HOUR, key, 40)) {
                        Sfx.flame(level, mouth, 1d, OVEN_GOLD, 15);
                    }
                    level.m_5594_(null, flare.at(), SoundEvents.f_11907_,
                            SoundSource.BLOCKS, 0.6f, 1.4f);
                    owed.remove();
                }
            }
        }
    }

    // ---- Draught --------------------------------------------------------

    /**
     * Draught — move. Water fills a cauldron by the sigil; with no cauldron
     * there, the held vessel is filled.
     */
    private static final class Draught implements SpellEffects.Effect {

        /** How far to search for water. */
        static final int REACH = 8;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Water is sought around the caster's feet, not the sigil. It is checked before
            // anything changes, so a dry spot leaves both cauldron and vessel as they were.
            BlockPos well = nearestWater(level, caster.m_20183_());
            if (well == null) {
                say(caster, "message.inkwright.draught.dry");
                return;
            }
            BlockPos basin = cauldronNear(level, BlockPos.m_274446_(at));
            if (basin != null) {
                // the cauldron fills to level 3
                level.m_7731_(basin, Blocks.f_152476_.m_49966_()
                        .m_61124_(LayeredCauldronBlock.f_153514_, 3), 3);
                pour(level, well, Vec3.m_82512_(basin));
                say(caster, "message.inkwright.draught.filled");
                return;
            }
            ItemStack held = caster.m_21205_();
            ItemStack full = filled(held);
            if (full.m_41619_()) {
                say(caster, "message.inkwright.draught.nothing");
                return;
            }
            if (held.m_41613_() == 1) { // a single vessel is swapped in place
                caster.m_21008_(InteractionHand.MAIN_HAND, full);
            } else {
                // With more than one vessel, one empty vessel is used up and the filled one is
                // dropped at the caster's feet.
                held.m_41774_(1);
                lay(level, caster.m_20182_(), full);
            }
            pour(level, well, caster.m_20182_().m_82520_(0, 1.1, 0));
            say(caster, "message.inkwright.draught.drawn");
        }
    }

    /** The filled form of a vessel, or the empty stack when it can't be filled. */
    public static ItemStack filled(ItemStack vessel) {
        // Anything else yields the empty stack, which onPlace takes as nothing to fill.
        if (vessel.m_150930_(Items.f_42446_)) {
            return new ItemStack(Items.f_42447_);
        }
        if (vessel.m_150930_(Items.f_42590_)) {
            return PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43599_);
        }
        return ItemStack.f_41583_;
    }

    /** The nearest water in reach, or {@code null}. */
    @Nullable
    public static BlockPos nearestWater(ServerLevel level, BlockPos from) {
        BlockPos best = null;
        double nearest = Double.MAX_VALUE;
        int reach = Draught.REACH;
        // The search covers every block within REACH on each axis, a 17 by 17 by 17 cube of 4913
        // blocks. Only a strictly nearer source replaces the best, so of equally near sources the
        // first one found wins.
        for (BlockPos seat : BlockPos.m_121940_(from.m_7918_(-reach, -reach, -reach),
                from.m_7918_(reach, reach, reach))) {
            FluidState fluid = level.m_6425_(seat);
            // Only fluid in the water tag that also passes m_76170_ counts.
            if (fluid.m_205070_(FluidTags.f_13131_) && fluid.m_76170_()) {
                double away = seat.m_123331_(from);
                if (away < nearest) {
                    nearest = away;
                    best = seat.m_7949_();
                }
            }
        }
        return best;
    }

    /** A cauldron next to the aim that isn't full, or {@code null}. */
    @Nullable
    public static BlockPos cauldronNear(ServerLevel level, BlockPos aim) {
        for (BlockPos seat : BlockPos.m_121925_(aim, 1, 1, 1)) {
            BlockState state = level.m_8055_(seat);
            if (state.m_60713_(Blocks.f_50256_)) {
                return seat.m_7949_();
            }
            if (state.m_60713_(Blocks.f_152476_)
                    && state.m_61143_(LayeredCauldronBlock.f_153514_) < 3) {
                return seat.m_7949_();
            }
        }
        return null;
    }

    /** The water moved — an arc from the well and a splash at its end. */
    private static void pour(ServerLevel level, BlockPos well, Vec3 to) {
        Sfx.arc(level, Vec3.m_82512_(well), to, WATER_BLUE);
        Sfx.burst(level, to, 0.5d, WATER_BLUE);
        level.m_5594_(null, BlockPos.m_274446_(to), SoundEvents.f_11781_,
                SoundSource.PLAYERS, 0.8f, 1f);
    }

    // ---- Stocktaking ------------------------------------------------------

    /**
     * Stocktaking — reveal. The container's counts, sent to the caster alone:
     * a header, then up to {@link #LINES} lines, most-held first.
     */
    private static final class Stocktaking implements SpellEffects.Effect {

        /** Lines listed before the rest are summed up. */
        static final int LINES = 8;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos box = containerNear(level, BlockPos.m_274446_(at));
            // A block found by containerNear is checked again as a Container. Null or anything
            // else gets the nothing message.
            if (box == null || !(level.m_7702_(box) instanceof Container held)) {
                say(caster, "message.inkwright.stocktaking.nothing");
                return;
            }
            List<Line> lines = tallied(held);
            Vec3 middle = Vec3.m_82512_(box);
            Sfx.haze(level, middle, 1d, LEDGER_GREY, 40);
            // At most LINES sparks and lines are shown. The rest are summed in the closing
            // message: 11 distinct items list 8 and report 3 more.
            int shown = Math.min(lines.size(), LINES);
            for (int i = 0; i < shown; i++) { // one spark each, around the box, for the lines shown
                // Angles step by a full turn over LINES, 45 degrees apart for 8. Heights climb 0.1
                // per spark from -0.3, so each spark lands at its own point.
                double turn = (Math.PI * 2 * i) / LINES;
                Sfx.burst(level, middle.m_82520_(Math.cos(turn) * 0.4d, 0.1d * i - 0.3d,
                        Math.sin(turn) * 0.4d), 0.3d, LEDGER_GREY);
            }
            level.m_5594_(null, box, SoundEvents.f_11713_,
                    SoundSource.BLOCKS, 0.8f, 1f);
            if (caster instanceof ServerPlayer wright) {
                // The empty report comes after the haze, sparks and sound, so an empty container
                // still shows that it was read.
                if (lines.isEmpty()) {
                    say(caster, "message.inkwright.stocktaking.empty");
                    return;
                }
                int total = 0;
                for (Line line : lines) {
                    total += line.count();
                }
                wright.m_5661_(
                        Component.m_237110_("message.inkwright.stocktaking.holds",
                                lines.size(), total).m_130940_(ChatFormatting.GREEN),
                        false);
                for (int i = 0; i < shown; i++) {
                    Line line = lines.get(i);
                    wright.m_5661_(
                            Component.m_237110_("message.inkwright.stocktaking.line",
                                    line.count(), new ItemStack(line.item()).m_41786_()),
                            false);
                }
                if (lines.size() > LINES) {
                    wright.m_5661_(
                            Component.m_237110_("message.inkwright.stocktaking.more",
                                    lines.size() - LINES).m_130940_(ChatFormatting.GRAY),
                            false);
                }
            }
        }
    }

    /** One ledger line: an item, and how many over all slots. */
    public record Line(Item item, int count) {
    }

    /** Tallies a container's contents, most-held first. Pure over the container. */
    public static List<Line> tallied(Container box) {
        Map<Item, Integer> counts = new LinkedHashMap<>(); // in the container's slot order
        for (int slot = 0; slot < box.m_6643_(); slot++) {
            ItemStack kept = box.m_8020_(slot);
            if (!kept.m_41619_()) {
                // Stacks of the same item merge whatever their tags.
                counts.merge(kept.m_41720_(), kept.m_41613_(), Integer::sum);
            }
        }
        List<Line> lines = new ArrayList<>();
        for (Map.Entry<Item, Integer> entry : counts.entrySet()) {
            lines.add(new Line(entry.getKey(), entry.getValue()));
        }
        // The sort is stable, so equal counts keep the slot order the LinkedHashMap holds. Slots
        // of bread 5, stone 64 and bread 10 tally to stone 64, then bread 15.
        lines.sort(Comparator.comparingInt(line -> -line.count()));
        return lines;
    }

    /** The container on or beside the sigil, nearest first. */
    @Nullable
    public static BlockPos containerNear(ServerLevel level, BlockPos aim) {
        for (BlockPos seat : BlockPos.m_121925_(aim, 1, 1, 1)) {
            if (level.m_7702_(seat) instanceof Container) {
                return seat.m_7949_();
            }
        }
        return null;
    }

    // ---- The belt (Carry) -------------------------------------------------

    /**
     * Carry — bind. While it lasts, the wright can't sprint and their
     * exhaustion is held at the level it last stood at.
     */
    private static final class Carry implements SpellEffects.Effect {

        /** Two minutes of bearing the load. */
        static final int STANDING = 2400;
        /** Ticks between glow refreshes. */
        static final int BEAT = 10;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (!(caster instanceof ServerPlayer wright)) {
                return;
            }
            // One load per wright. A second cast while carrying is refused, not extended.
            if (PORTERS.containsKey(wright.m_20148_())) {
                say(caster, "message.inkwright.carry.already");
                return;
            }
            PORTERS.put(wright.m_20148_(),
                    new Porter(level.m_46472_(), level.m_46467_() + STANDING, wright.m_36324_().m_150380_()));
            Sfx.shockwave(level, wright.m_20182_(), 1d, LIFT_LILAC);
            level.m_5594_(null, wright.m_20183_(), SoundEvents.f_12642_,
                    SoundSource.PLAYERS, 0.8f, 0.7f);
            say(caster, "message.inkwright.carry.light");
        }
    }

    /** A porter's load: where it was cast, when it ends, and the exhaustion it holds. */
    private static final class Porter {
        final net.minecraft.resources.ResourceKey<Level> dimension;
        final long until;
        /**
         * The exhaustion level being held: a rise above it is pushed back down,
         * a fall below it becomes the new mark.
         */
        float exhaustion;

        Porter(net.minecraft.resources.ResourceKey<Level> dimension, long until, float exhaustion) {
            this.dimension = dimension;
            this.until = until;
            this.exhaustion = exhaustion;
        }
    }

    /**
     * Keyed by the wright's UUID, so each wright has one load. Held in memory only.
     */
    private static final Map<UUID, Porter> PORTERS = new HashMap<>();

    /** The effect key of a porter's glow. */
    private static int carryKey(UUID wright, Porter load) {
        return Sfx.standingKey(wright, load.dimension, load.until);
    }

    /** True while the wright carries. */
    public static boolean carrying(Player wright) {
        return PORTERS.containsKey(wright.m_20148_());
    }

    /** How many wrights carry. */
    public static int portersCarrying() {
        return PORTERS.size();
    }

    /**
     * Holds a porter's exhaustion where it stood and stops their sprint.
     * Returns whether the wright is carrying at all.
     */
    public static boolean shoulder(ServerPlayer wright) {
        Porter load = PORTERS.get(wright.m_20148_());
        if (load == null) {
            return false;
        }
        // This runs on every server tick from carryLoads, so sprint is cut off each tick, not
        // once.
        wright.m_6858_(false);
        FoodData belly = wright.m_36324_();
        // With a mark of 1.2, a rise to 1.5 is set back to 1.2. If exhaustion falls to 0.3, that
        // becomes the mark and later rises are measured from it.
        if (belly.m_150380_() > load.exhaustion) {
            belly.m_150378_(load.exhaustion); // the rise is taken back
        } else {
            load.exhaustion = belly.m_150380_(); // at or below the mark: the new mark
        }
        return true;
    }

    // ---- The cart (Handcart) ------------------------------------------------

    /**
     * Handcart — track. The plate follows behind the wright, carrying the
     * drops it catches, until the spell ends or the wright is gone.
     */
    private static final class Handcart implements SpellEffects.Effect {

        /** Five minutes behind the wright. */
        static final int STANDING = 6000;
        /** Distance behind the wright, in blocks. */
        static final double BEHIND = 1.6d;
        /** Height of the plate above the wright's feet. */
        static final double KNEE = 0.5d;
        /** The plate's half-width. */
        static final double PLATE = 0.7d;
        /** How far above the plate drops are caught. */
        static final double ABOVE = 1d;
        /** Fraction of the way to its mark the plate moves each tick. */
        static final double FOLLOW = 0.25d;
        /** Ticks between halo refreshes. */
        static final int BEAT = 10;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (!(caster instanceof ServerPlayer wright)) {
                return;
            }
            if (CARTS.containsKey(wright.m_20148_())) {
                say(caster, "message.inkwright.handcart.already");
                return;
            }
            Vec3 plate = plateBehind(wright.m_20182_(), wright.m_146908_());
            CARTS.put(wright.m_20148_(),
                    new Cart(level.m_46472_(), plate, level.m_46467_() + STANDING));
            Sfx.orbit(level, plate, Orbit.Look.HALO, 0.7d, CART_AMBER, BEAT);
            level.m_5594_(null, BlockPos.m_274446_(plate), SoundEvents.f_11745_,
                    SoundSource.PLAYERS, 0.7f, 1.2f);
            say(caster, "message.inkwright.handcart.follows");
        }
    }

    /** A rolling cart: the plate's centre this tick, and its end. */
    private static final class Cart {
        final net.minecraft.resources.ResourceKey<Level> dimension;
        Vec3 plate;
        final long until;

        Cart(net.minecraft.resources.ResourceKey<Level> dimension, Vec3 plate, long until) {
            this.dimension = dimension;
            this.plate = plate;
            this.until = until;
        }
    }

    private static final Map<UUID, Cart> CARTS = new HashMap<>();

    /** A wright's plate centre, or {@code null} without a cart. */
    @Nullable
    public static net.minecraft.world.phys.Vec3 cartOf(Player wright) {
        Cart cart = CARTS.get(wright.m_20148_());
        return cart == null ? null : cart.plate;
    }

    /** How many carts roll. */
    public static int cartsRolling() {
        return CARTS.size();
    }

    /**
     * The plate's centre for a wright standing at {@code feet}, facing
     * {@code yaw}: straight behind, at knee height. Pure.
     */
    public static net.minecraft.world.phys.Vec3 plateBehind(net.minecraft.world.phys.Vec3 feet, float yaw) {
        double turn = Math.toRadians(yaw);
        // Yaw 0 gives an offset of (0, 0.5, -1.6) and yaw 90 gives (1.6, 0.5, 0). The plate sits
        // BEHIND blocks opposite the way the wright faces, KNEE above the feet.
        return feet.m_82520_(Math.sin(turn) * Handcart.BEHIND, Handcart.KNEE, -Math.cos(turn) * Handcart.BEHIND);
    }

    /**
     * Catches the drops over the plate: each inside the round rim loses its
     * physics and motion and is set to the plate's height. Returns how many
     * were caught.
     */
    public static int catchOn(ServerLevel level, Vec3 plate) {
        int riding = 0;
        // The box spans PLATE either side in x and z. It runs from 0.2 below the plate to ABOVE
        // over it, so drops resting just under the plate are caught as well.
        AABB over = new AABB(plate, plate).m_82377_(Handcart.PLATE, 0d, Handcart.PLATE)
                .m_82363_(0d, Handcart.ABOVE, 0d).m_82363_(0d, -0.2d, 0d);
        for (ItemEntity loose : level.m_45976_(ItemEntity.class, over)) {
            double dx = loose.m_20185_() - plate.f_82479_;
            double dz = loose.m_20189_() - plate.f_82481_;
            if (dx * dx + dz * dz > Handcart.PLATE * Handcart.PLATE) { // the box reaches past the round rim at its corners
                continue;
            }
            loose.m_20242_(true);
            loose.m_20256_(Vec3.f_82478_);
            // Only the height is forced. X and z are kept, so the load keeps its spread across the
            // plate.
            loose.m_6034_(loose.m_20185_(), plate.f_82480_, loose.m_20189_());
            riding++;
        }
        return riding;
    }

    /**
     * Gives the caught drops back their physics where the plate stopped.
     * Returns the count.
     */
    public static int release(ServerLevel level, Vec3 plate) {
        int freed = 0;
        AABB over = new AABB(plate, plate).m_82377_(Handcart.PLATE, 0.3d, Handcart.PLATE);
        for (ItemEntity loose : level.m_45976_(ItemEntity.class, over)) {
            if (loose.m_20068_()) {
                loose.m_20242_(false);
                freed++;
            }
        }
        return freed;
    }

    /** Moves a cart and its load toward its mark behind the wright. */
    private static void roll(ServerLevel level, ServerPlayer wright, Cart cart) {
        try (Sfx.As as = Sfx.as(HANDCART)) {
            Vec3 want = plateBehind(wright.m_20182_(), wright.m_146908_());
            Vec3 from = cart.plate;
            // Each tick the plate closes a quarter of the gap to its mark. A 4-block gap becomes
            // 3, then 2.25, and after ten ticks about 6% of it is left, so the cart trails behind
            // the wright instead of snapping into place.
            Vec3 to = from.m_82549_(want.m_82546_(from).m_82490_(Handcart.FOLLOW)); // creep towards the mark
            // Riders are looked up around the old plate and shifted by the same step as the plate,
            // before cart.plate is updated. Searching after the update would look in the wrong
            // place. The box reaches only 0.3 above and below, so a rider must already sit at
            // plate height, which catchOn ensures.
            AABB over = new AABB(from, from).m_82377_(Handcart.PLATE, 0.3d, Handcart.PLATE);
            for (ItemEntity loose : level.m_45976_(ItemEntity.class, over)) {
                // Only drops whose m_20068_ is set, as catchOn leaves them, ride along. Other
                // drops near the plate wait for catchOn below.
                if (loose.m_20068_()) {
                    loose.m_6034_(loose.m_20185_() + (to.f_82479_ - from.f_82479_), to.f_82480_,
                            loose.m_20189_() + (to.f_82481_ - from.f_82481_));
                    loose.m_20256_(Vec3.f_82478_);
                }
            }
            cart.plate = to;
            // Catching runs after the move and at the new position, so a drop caught this tick is
            // not also shifted this tick.
            catchOn(level, to);
            if (level.m_46467_() % Handcart.BEAT == 0) {
                Sfx.orbit(level, to, Orbit.Look.HALO, 0.7d, CART_AMBER, Handcart.BEAT);
            }
        }
    }

    // ---- Housekeeping -----------------------------------------------------

    /**
     * Housekeeping — unmake. Removes stale drops in reach, except food a
     * standing larder keeps.
     */
    private static final class Housekeeping implements SpellEffects.Effect {

        /** Reach around the sigil, in blocks. */
        static final int REACH = 6;
        /** Age in ticks from which a drop counts as stale: fifty seconds. */
        static final int HOUR = 1000;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int swept = 0;
            // The sweep takes the whole box, corners included. Unlike the larder, there is no
            // round trim.
            for (ItemEntity loose : level.m_45976_(ItemEntity.class,
                    new AABB(at, at).m_82400_(REACH))) {
                if (stale(loose)) {
                    // food inside a larder's reach is left alone
                    boolean keptStock = loose.m_32055_().m_41614_() && kept(level, loose.m_20182_());
                    if (!keptStock) {
                        Sfx.smoke(level, loose.m_20182_(), 0.4d, DUST_GREY, 15);
                        loose.m_146870_();
                        swept++;
                    }
                }
            }
            Sfx.haze(level, at, (double) REACH, DUST_GREY, 20);
            // The haze is shown even when nothing was swept. Only the sound and the count need a
            // sweep.
            if (swept == 0) {
                say(caster, "message.inkwright.housekeeping.nothing");
                return;
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144098_,
                    SoundSource.BLOCKS, 0.8f, 0.9f);
            if (caster instanceof ServerPlayer wright) {
                wright.m_5661_(
                        Component.m_237110_("message.inkwright.housekeeping.swept", swept),
                        true);
            }
        }
    }

    /** A drop at least {@link Housekeeping#HOUR} ticks old. */
    public static boolean stale(ItemEntity loose) {
        // HOUR 1000 is fifty seconds of age. A drop aged exactly 1000 is already stale.
        return loose.m_32059_() >= Housekeeping.HOUR;
    }

    // ---- Plumb --------------------------------------------------------------

    /**
     * The Plumb hung: while it lasts, the wright's view is read again on a
     * beat, and a lead line is drawn where someone watches.
     */
    private static final class Plumb implements SpellEffects.Effect {

        /** A minute held. */
        static final int STANDING = 1200;
        /** Ticks between readings. */
        static final int BEAT = 10;
        /** How far the ray reaches. */
        static final double LOOK = 16d;
        /** How far above the hit point the line starts. */
        static final double DROP = 3d;
        /** Radius used when clearing a standing line. */
        static final double SEEN = 35d;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (!(caster instanceof ServerPlayer wright)) {
                return;
            }
            if (BOBS.containsKey(wright.m_20148_())) {
                say(caster, "message.inkwright.plumb.already");
                return;
            }
            Bob bob = new Bob(level.m_46472_(), level.m_46467_() + STANDING);
            // The bob is stored before the first reading, so that reading gets the bob's key and
            // records its line for later clearing.
            BOBS.put(wright.m_20148_(), bob);
            Vec3 point = reading(level, wright, bob, level.m_46467_());
            if (point != null) {
                Sfx.burst(level, point, 0.25d, PLUMB_LEAD);
            }
            level.m_5594_(null, wright.m_20183_(), SoundEvents.f_12028_,
                    SoundSource.PLAYERS, 0.6f, 1.5f);
            say(caster, "message.inkwright.plumb.hung");
        }
    }

    /** A hanging bob: its dimension and its end. */
    private record Bob(ResourceKey<Level> dimension, long until) {
    }

    /**
     * Keyed by the wright's UUID, so each wright has one bob. Held in memory only.
     */
    private static final Map<UUID, Bob> BOBS = new HashMap<>();

    /** Where each wright's standing line was last drawn, so it can be cleared. */
    private static final Map<UUID, Vec3> PLUMBED = new HashMap<>();

    /** The effect key of a wright's lead line. */
    private static int plumbKey(UUID wright, Bob bob) {
        return Sfx.standingKey(bob.dimension(), wright, bob.until());
    }

    public static boolean plumbing(Player wright) {
        return BOBS.containsKey(wright.m_20148_());
    }

    /** How many bobs hang. */
    public static int bobsHanging() {
        return BOBS.size();
    }

    /** The slope from {@code feet} to {@code point}, in degrees. Pure. */
    public static double slopeDegrees(Vec3 feet, Vec3 point) {
        double dx = point.f_82479_ - feet.f_82479_;
        double dz = point.f_82481_ - feet.f_82481_;
        // This is the atan2 of rise over level distance. 3 up over 4 across gives 36.87 degrees,
        // straight down gives -90, and a point level with the feet gives 0.
        return Math.toDegrees(Math.atan2(point.f_82480_ - feet.f_82480_, Math.sqrt(dx * dx + dz * dz)));
    }

    /** Takes one reading for the wright; false when the ray hit nothing. */
    public static boolean read(ServerLevel level, ServerPlayer wright) {
        return reading(level, wright, BOBS.get(wright.m_20148_()), level.m_46467_()) != null;
    }

    /**
     * Casts the ray, draws the lead line when watched, sends the report and
     * returns the hit point, or {@code null} when the ray found nothing.
     */
    @Nullable
    private static Vec3 reading(ServerLevel level, ServerPlayer wright, @Nullable Bob bob, long now) {
        Vec3 eye = wright.m_146892_();
        Vec3 far = eye.m_82549_(wright.m_20154_().m_82541_().m_82490_(Plumb.LOOK));
        // Fluids are ignored, so the ray passes through water to the block beneath.
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, far,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, wright));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            // nothing hit: any standing line is cleared
            Vec3 hung = bob == null ? null : PLUMBED.remove(wright.m_20148_());
            if (hung != null) {
                Sfx.unstand(level, hung, PLUMB, plumbKey(wright.m_20148_(), bob), Plumb.SEEN);
            }
            wright.m_5661_(Component.m_237115_("message.inkwright.plumb.sky"), true);
            return null;
        }
        Vec3 point = hit.m_82450_();
        Vec3 top = point.m_82520_(0d, Plumb.DROP, 0d);
        // The line is drawn only when Sfx.watched allows. The report below is sent either way.
        if (Sfx.watched(level, top, Plumb.DROP)) {
            // Without a bob, as in a one-off read(), the line gets key 0 and no end. Its top is
            // not recorded, so it cannot be cleared later.
            int key = bob == null ? 0 : plumbKey(wright.m_20148_(), bob);
            long until = bob == null ? Long.MAX_VALUE : bob.until();
            int life = Sfx.standingLife(Plumb.BEAT, now, until);
            try (Sfx.As as = Sfx.as(PLUMB, key, life)) {
                Sfx.arc(level, top, point, PLUMB_LEAD);
            }
            if (bob != null) {
                PLUMBED.put(wright.m_20148_(), top);
            }
        }
        Vec3 feet = wright.m_20182_();
        double dx = point.f_82479_ - feet.f_82479_;
        double dz = point.f_82481_ - feet.f_82481_;
        // a face on the vertical axis reads as level, any other as wall
        String face = hit.m_82434_().m_122434_().m_122478_() ? "level" : "wall";
        // A point 3 above the feet and 4 across reads rise 3.0, distance 4.0 and slope 37.
        // Locale.ROOT keeps the decimal point a dot in every locale.
        wright.m_5661_(Component.m_237110_("message.inkwright.plumb.read", String.format(Locale.ROOT,
                "%.1f", point.f_82480_ - feet.f_82480_), String.format(Locale.ROOT, "%.1f", Math.sqrt(dx * dx + dz * dz)),
                String.format(Locale.ROOT, "%.0f", slopeDegrees(feet, point)),
                Component.m_237115_("message.inkwright.plumb.face." + face)), true);
        return point;
    }

    // ---- Sitting Fire --------------------------------------------------

    /**
     * Sitting Fire. Placed, it lays a fire block that stands until its time is
     * up, flickering and thawing frozen creatures nearby; on targets it calls
     * m_20095_ on each.
     */
    private static final class SittingFire implements SpellEffects.Effect {

        /** Ten minutes of burning. */
        static final int STANDING = 12000;
        /** Ticks between flame effects. */
        static final int BEAT = 5;
        /** Ticks between warmth pulses. */
        static final int WARMTH = 20;
        /** Radius of the warmth, in blocks. */
        static final double WARM = 3d;

        @Override
        public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
            for (Entity struck : targets) {
                struck.m_20095_();
            }
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos seat = seatFor(level, BlockPos.m_274446_(at));
            if (seat == null) {
                say(caster, "message.inkwright.sitting_fire.nowhere");
                return;
            }
            level.m_7731_(seat, Blocks.f_152480_.m_49966_(), 3);
            // The hearth is recorded after the block is set. quench later removes the block only
            // if it is still the fire.
            Hearths.of(level).lay(seat, level.m_46467_() + STANDING);
            Vec3 middle = Vec3.m_82512_(seat);
            Sfx.burst(level, middle, 0.8d, TALLOW_GOLD);
            Sfx.flame(level, middle, 0.7d, TALLOW_GOLD, BEAT);
            level.m_5594_(null, seat, SoundEvents.f_11784_,
                    SoundSource.BLOCKS, 0.8f, 1.1f);
            say(caster, "message.inkwright.sitting_fire.lit");
        }
    }

    /**
     * Where the fire can stand: the aimed block if it is air, else the block
     * above it if that is air.
     */
    @Nullable
    public static BlockPos seatFor(ServerLevel level, BlockPos aim) {
        // The aimed block is preferred. The one above is tried only when the aim is not air, so
        // aiming at the floor lays the fire on top of it.
        if (level.m_8055_(aim).m_60795_()) {
            return aim.m_7949_();
        }
        if (level.m_8055_(aim.m_7494_()).m_60795_()) {
            return aim.m_7494_().m_7949_();
        }
        return null;
    }

    /** The effect key of a hearth. */
    private static int hearthKey(ServerLevel level, BlockPos seat) {
        return Sfx.standingKey(level.m_46472_(), seat);
    }

    /** True if {@code seat} stands as a kept hearth. */
    public static boolean burning(ServerLevel level, BlockPos seat) {
        return Hearths.of(level).holds(seat);
    }

    /**
     * Puts a hearth out: clears its effect, forgets it, and removes its fire
     * block if one is still there.
     */
    public static void quench(ServerLevel level, BlockPos seat) {
        // The effect is cleared first, keyed by level and seat as tendHearths raised it.
        Sfx.unstand(level, Vec3.m_82512_(seat), SITTING_FIRE, hearthKey(level, seat), 0.7d);
        try (Sfx.As as = Sfx.as(SITTING_FIRE)) {
            Hearths.of(level).forget(seat);
            // The block is cleared only if it is still the fire block, so whatever has replaced it
            // stays.
            if (level.m_8055_(seat).m_60713_(Blocks.f_152480_)) {
                level.m_7731_(seat, Blocks.f_50016_.m_49966_(), 3);
            }
            Sfx.haze(level, Vec3.m_82512_(seat), 0.5d, TALLOW_GOLD, 10);
        }
    }

    /**
     * One warmth pulse: every living thing in reach that is frozen is fully
     * thawed. Returns the count.
     */
    public static int warm(ServerLevel level, BlockPos seat) {
        int thawed = 0;
        Vec3 middle = Vec3.m_82512_(seat);
        for (LivingEntity near : level.m_45976_(LivingEntity.class,
                new AABB(middle, middle).m_82400_(SittingFire.WARM))) {
            // Only creatures with frozen ticks above zero are counted. Each is thawed fully at
            // once. The box is a cube of radius WARM with no round trim.
            if (near.m_146888_() > 0) {
                near.m_146917_(0);
                thawed++;
            }
        }
        return thawed;
    }

    /** The hearths of one level, saved with the level. */
    public static final class Hearths extends net.minecraft.world.level.saveddata.SavedData {

        private static final String FILE = "inkwright_hearths";

        /** A hearth standing and the tick it goes out. */
        public record Standing(BlockPos at, long until) {
        }

        private final List<Standing> standing = new ArrayList<>();

        public static Hearths of(ServerLevel level) {
            return level.m_8895_().m_164861_(Hearths::read, Hearths::new,
                    FILE);
        }

        public List<Standing> all() {
            // This is the live list. Callers must not call due or forget while walking it.
            return standing;
        }

        public void lay(BlockPos at, long until) {
            standing.add(new Standing(at.m_7949_(), until));
            // Every change to the list is followed by m_77762_, as in forget and due.
            m_77762_();
        }

        public void forget(BlockPos at) {
            if (standing.removeIf(one -> one.at().equals(at))) {
                m_77762_();
            }
        }

        public boolean holds(BlockPos at) {
            for (Standing one : standing) {
                if (one.at().equals(at)) {
                    return true;
                }
            }
            return false;
        }

        /** Removes and returns the hearths whose time is up at {@code now}. */
        public List<Standing> due(long now) {
            List<Standing> ready = new ArrayList<>();
            Iterator<Standing> walking = standing.iterator();
            while (walking.hasNext()) {
                Standing one = walking.next();
                // A hearth is due on the tick equal to until, one tick earlier than larders, carts
                // and bobs end.
                if (now >= one.until()) {
                    ready.add(one);
                    walking.remove();
                }
            }
            // m_77762_ is only called when something was removed.
            if (!ready.isEmpty()) {
                m_77762_();
            }
            return ready;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (Standing one : standing) {
                CompoundTag bearing = new CompoundTag();
                bearing.m_128405_("X", one.at().m_123341_());
                bearing.m_128405_("Y", one.at().m_123342_());
                bearing.m_128405_("Z", one.at().m_123343_());
                bearing.m_128356_("Until", one.until());
                list.add(bearing);
            }
            tag.m_128365_("Standing", list);
            return tag;
        }

        public static Hearths read(CompoundTag tag) {
            Hearths hearths = new Hearths();
            // Type 10 is the NBT compound tag, matching what m_7176_ writes. The keys X, Y, Z and
            // Until must match on both sides.
            ListTag list = tag.m_128437_("Standing", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag bearing = list.m_128728_(i);
                hearths.standing.add(new Standing(
                        new BlockPos(bearing.m_128451_("X"), bearing.m_128451_("Y"),
                                bearing.m_128451_("Z")),
                        bearing.m_128454_("Until")));
            }
            return hearths;
        }
    }

    // ---- The clocks --------------------------------------------------------

    /**
     * The Carry tick: loads whose level, wright or time is gone are set down;
     * the rest are held, and their glow is refreshed on the beat.
     */
    private static void carryLoads(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Porter>> loads = PORTERS.entrySet().iterator();
        while (loads.hasNext()) {
            Map.Entry<UUID, Porter> entry = loads.next();
            Porter load = entry.getValue();
            ServerLevel level = server.m_129880_(load.dimension);
            ServerPlayer wright = server.m_6846_().m_11259_(entry.getKey());
            // A load ends on the first tick past until, or at once if the wright has left or the
            // level is gone. Only a wright still present is told.
            if (level == null || wright == null || level.m_46467_() > load.until) {
                loads.remove();
                if (wright != null) {
                    say(wright, "message.inkwright.carry.set_down");
                }
            } else {
                shoulder(wright);
                if (level.m_46467_() % Carry.BEAT == 0) {
                    int key = carryKey(entry.getKey(), load);
                    int life = Sfx.standingLife(Carry.BEAT, level.m_46467_(), load.until);
                    try (Sfx.As feet = Sfx.as(CARRY, key, life)) {
                        Sfx.haze(level, wright.m_20182_(), 0.6d, LIFT_LILAC, Carry.BEAT);
                    }
                }
            }
        }
    }

    /**
     * The Handcart tick: carts in a missing level are dropped, carts whose
     * wright or time is gone release their load, the rest roll on.
     */
    private static void rollCarts(MinecraftServer server) {
        try (Sfx.As as = Sfx.as(HANDCART)) {
            Iterator<Map.Entry<UUID, Cart>> rolling = CARTS.entrySet().iterator();
            while (rolling.hasNext()) {
                Map.Entry<UUID, Cart> entry = rolling.next();
                Cart cart = entry.getValue();
                ServerLevel level = server.m_129880_(cart.dimension);
                ServerPlayer wright = server.m_6846_().m_11259_(entry.getKey());
                // With its level gone the cart's drops cannot be reached, so the cart is simply
                // dropped.
                if (level == null) {
                    rolling.remove();
                } else if (wright == null || level.m_46467_() > cart.until) {
                    // the load is left where the cart stopped
                    release(level, cart.plate);
                    Sfx.smoke(level, cart.plate, 0.5d, CART_AMBER, 20);
                    rolling.remove();
                    if (wright != null) {
                        say(wright, "message.inkwright.handcart.spent");
                    }
                } else {
                    roll(level, wright, cart);
                }
            }
        }
    }

    /**
     * The Plumb tick: bobs whose level, wright or time is gone are dropped and
     * their line cleared; a wright in another level has the line cleared; the
     * rest are read again on their beat.
     */
    public static void holdBobs(MinecraftServer server, long now) {
        Iterator<Map.Entry<UUID, Bob>> hanging = BOBS.entrySet().iterator();
        while (hanging.hasNext()) {
            Map.Entry<UUID, Bob> entry = hanging.next();
            Bob bob = entry.getValue();
            ServerLevel level = server.m_129880_(bob.dimension());
            ServerPlayer wright = server.m_6846_().m_11259_(entry.getKey());
            // On ending, the line is cleared only if the bob's level still exists. With the level
            // gone, the record is simply dropped.
            if (level == null || wright == null || now > bob.until()) {
                hanging.remove();
                Vec3 hung = PLUMBED.remove(entry.getKey());
                if (hung != null && level != null) {
                    Sfx.unstand(level, hung, PLUMB, plumbKey(entry.getKey(), bob), Plumb.SEEN);
                }
            } else if (wright.m_9236_() != level) {
                Vec3 hung = PLUMBED.remove(entry.getKey());
                if (hung != null) {
                    Sfx.unstand(level, hung, PLUMB, plumbKey(entry.getKey(), bob), Plumb.SEEN);
                }
            } else if (now != bob.until() - Plumb.STANDING // the cast tick already took its reading
                    && Sfx.onBeat(now, Plumb.BEAT, plumbKey(entry.getKey(), bob))) {
                reading(level, wright, bob, now);
            }
        }
    }

    /**
     * The Sitting Fire tick: puts out hearths whose time is up, then shows a
     * flame on the flame beat and warms on the warmth beat for the rest.
     */
    private static void tendHearths(MinecraftServer server) {
        // Every level's hearths are read each tick, since they are kept in level data rather than
        // in a list here.
        for (ServerLevel level : server.m_129785_()) {
            Hearths roll = Hearths.of(level);
            if (roll.all().isEmpty()) {
                continue;
            }
            long now = level.m_46467_();
            // Due hearths are removed and quenched before the loop below, so a hearth never flames
            // or warms on the tick it goes out.
            for (Hearths.Standing out : roll.due(now)) {
                quench(level, out.at());
            }
            // Flames come every 5 ticks and warmth every 20, both on tick numbers. On a tick
            // divisible by 20 both run.
            boolean flame = now % SittingFire.BEAT == 0;
            boolean warmth = now % SittingFire.WARMTH == 0;
            for (Hearths.Standing lit : roll.all()) {
                if (flame) {
                    int key = hearthKey(level, lit.at());
                    int life = Sfx.standingLife(SittingFire.BEAT, now, lit.until());
                    try (Sfx.As plume = Sfx.as(SITTING_FIRE, key, life)) {
                        Sfx.flame(level, Vec3.m_82512_(lit.at()), 0.7d, TALLOW_GOLD, SittingFire.BEAT);
                    }
                }
                if (warmth) {
                    warm(level, lit.at());
                }
            }
        }
    }

    // ---- Logout and shutdown ------------------------------------------------------

    /**
     * On logout the wright's load, bob and cart end: their effects are
     * cleared and the cart's drops released.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID who = event.getEntity().m_20148_();

        Porter load = PORTERS.remove(who);
        if (load != null && event.getEntity().m_20194_() != null) {
            ServerLevel carried = event.getEntity().m_20194_().m_129880_(load.dimension);
            if (carried != null) {
                // The glow is cleared around the wright's position at logout.
                Sfx.unstand(carried, event.getEntity().m_20182_(), CARRY,
                        carryKey(who, load), 0.6d);
            }
        }
        Bob bob = BOBS.remove(who);
        // The line record is removed whether or not a bob was found, so no entry is left for this
        // UUID.
        Vec3 hung = PLUMBED.remove(who);
        if (hung != null && bob != null && event.getEntity().m_20194_() != null) {
            ServerLevel world = event.getEntity().m_20194_().m_129880_(bob.dimension());
            if (world != null) {
                Sfx.unstand(world, hung, PLUMB, plumbKey(who, bob), Plumb.SEEN);
            }
        }

        Cart cart = CARTS.remove(who);
        // The cart's drops are released in the cart's own dimension, wherever the wright is at
        // logout.
        if (cart != null && event.getEntity().m_20194_() != null) {
            ServerLevel level = event.getEntity().m_20194_().m_129880_(cart.dimension);
            if (level != null) {
                release(level, cart.plate);
            }
        }
    }

    /** Gives every rolling cart's drops back their physics before the levels are saved. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (Cart cart : CARTS.values()) {
            ServerLevel level = event.getServer().m_129880_(cart.dimension);
            if (level != null) {
                release(level, cart.plate);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        forgetAll();
    }

    /**
     * Clears the standing effects of larders and porters while a server is
     * still at hand, then forgets every figure's state.
     */
    public static void forgetAll() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            // Effects are cleared before the lists are emptied below. The clearing walks these
            // lists, so emptying them first would leave nothing to derive the keys from.
            for (Larder larder : LARDERS) {
                ServerLevel level = server.m_129880_(larder.dimension());
                if (level != null) {
                    unstandLarder(level, larder);
                }
            }
            for (Map.Entry<UUID, Porter> entry : PORTERS.entrySet()) {
                ServerLevel level = server.m_129880_(entry.getValue().dimension);
                ServerPlayer wright = server.m_6846_().m_11259_(entry.getKey());
                if (level != null && wright != null) {
                    Sfx.unstand(level, wright.m_20182_(), CARRY, carryKey(entry.getKey(), entry.getValue()), 0.6d);
                }
            }
        }
        // Hearths are not cleared here. They live in each level's saved data and come back with
        // it, while these in-memory lists start empty on the next server.
        LARDERS.clear();
        FLARES.clear();
        PORTERS.clear();
        CARTS.clear();
        BOBS.clear();
        PLUMBED.clear();
    }

    // ---- Helpers ----------------------------------------------------------

    private static void say(Player caster, String key) {
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.GREEN),
                    false);
        }
    }

    /** Drops a stack at the given spot, motionless. */
    private static void lay(ServerLevel level, Vec3 at, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        // The stack is laid 0.4 above the given spot, motionless, with a 10-tick pickup delay.
        ItemEntity laid = new ItemEntity(level, at.f_82479_, at.f_82480_ + 0.4d, at.f_82481_, stack);
        laid.m_20256_(Vec3.f_82478_);
        laid.m_32010_(10); // short pickup delay
        level.m_7967_(laid);
    }
}
