/*
 * Defines the ceremonial spells, each registered with its glyph figure, and install() binds one
 * effect object per spell to SpellEffects, plus the numbers its description shows. One-shot
 * effects do all their work inside onPlace; standing ones call lay to append a Laid record to
 * STANDING_WORKINGS. The end-phase server tick walks that list, runs each kind's beat until its
 * end time passes, then closes its visuals through unstand. Calling Down queues a Meteor in
 * FALLING that the same tick lands, and the Great Binding tracks held mobs in BOUND, kept in step
 * by the tick, join and conversion handlers. Block break and place events feed the JOURNAL that
 * Mending of the Land rewinds and The Answer of the Ground counts, unless an Anchoring holds the
 * spot and cancels the edit; server stop clears this shared static state.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.ForgedObjectEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Compaction;
import dev.evrevik.inkwright.common.spell.GroundDecal;
import dev.evrevik.inkwright.common.spell.Kickback;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Outline;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The ceremonial figures: the great workings that act on a stretch of ground
 * rather than on one thing in it.
 * <p>
 * Some are cast once and done; the standing ones are laid into a list and
 * serviced from the server tick until their time runs out. The Great Binding
 * keeps its held mobs in a map of its own, and Calling Down keeps its falling
 * stars until they land. A bounded journal of block changes feeds Mending of
 * the Land and The Answer of the Ground.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class CeremonialFigures {

    /**
     * Everything here is static or a nested effect class, so nothing creates an instance.
     */
    private CeremonialFigures() {}

    /**
     * Each registration gives the spell's name, its bearing and verb glyphs, a list of temper
     * glyphs, and the strokes of its figure, whose coordinates here all lie between -1 and 1; the
     * effect that runs on placement is attached separately in install.
     */
    public static final Spell REFORGING = ModSpells.register("reforging",
        ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT), List.of(
            Stroke.polyline(-0.86f, -0.3f, -0.42f, -0.3f), Stroke.polyline(-0.42f, -0.3f, -0.42f, 0.16f),
            Stroke.polyline(-0.42f, 0.16f, -0.86f, 0.16f), Stroke.polyline(-0.86f, 0.16f, -0.86f, -0.3f),
            Stroke.polyline(-0.14f, -0.44f, 0.3f, -0.44f), Stroke.polyline(0.3f, -0.44f, 0.3f, 0.02f),
            Stroke.polyline(0.3f, 0.02f, -0.14f, 0.02f), Stroke.polyline(-0.14f, 0.02f, -0.14f, -0.44f),
            Stroke.polyline(0.5f, 0.26f, 0.94f, 0.26f), Stroke.polyline(0.94f, 0.26f, 0.94f, 0.72f),
            Stroke.polyline(0.94f, 0.72f, 0.5f, 0.72f), Stroke.polyline(0.5f, 0.72f, 0.5f, 0.26f),
            Stroke.polyline(-0.3f, -0.12f, -0.02f, -0.24f), Stroke.polyline(-0.3f, -0.2f, -0.02f, -0.32f),
            Stroke.polyline(0.62f, 0.3f, 0.7f, 0.48f), Stroke.polyline(0.7f, 0.48f, 0.6f, 0.62f),
            Stroke.polyline(0.7f, 0.48f, 0.82f, 0.6f),
            Stroke.polyline(-0.94f, 0.88f, 0.94f, 0.88f)));
    /**
     * Settling's effect stops non-player entities at once and lays a one-minute standing working
     * that the tick keeps them still under.
     */
    public static final Spell SETTLING = ModSpells.register("settling",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_SPLIT), List.of(
            Stroke.polyline(-0.8f, -0.7f, -0.44f, -0.7f), Stroke.polyline(-0.44f, -0.7f, -0.44f, -0.34f),
            Stroke.polyline(-0.44f, -0.34f, -0.8f, -0.34f), Stroke.polyline(-0.8f, -0.34f, -0.8f, -0.7f),
            Stroke.polyline(-0.62f, -0.26f, -0.62f, 0.3f), Stroke.polyline(-0.86f, 0.38f, -0.38f, 0.38f),
            Stroke.arc(0.02f, -0.6f, 0.16f, 20.0f, 320.0f), Stroke.polyline(0.02f, -0.76f, -0.1f, -0.52f),
            Stroke.polyline(0.02f, -0.16f, 0.02f, 0.3f), Stroke.polyline(-0.22f, 0.38f, 0.26f, 0.38f),
            Stroke.circle(0.7f, -0.62f, 0.13f), Stroke.polyline(0.7f, -0.48f, 0.7f, -0.14f),
            Stroke.polyline(0.7f, -0.38f, 0.52f, -0.22f), Stroke.polyline(0.7f, -0.38f, 0.88f, -0.22f),
            Stroke.polyline(0.7f, -0.14f, 0.58f, 0.16f), Stroke.polyline(0.7f, -0.14f, 0.84f, 0.16f),
            Stroke.polyline(0.46f, 0.38f, 0.94f, 0.38f), Stroke.polyline(-0.94f, 0.86f, 0.94f, 0.86f)));
    /**
     * Reckoning of Ground lays no standing working; its effect counts the fallow chunks in a
     * five-by-five chunk square and reports the number.
     */
    public static final Spell RECKONING_OF_GROUND = ModSpells.register("reckoning_of_ground",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT), List.of(
            Stroke.polyline(-0.72f, -0.86f, 0.72f, -0.86f), Stroke.polyline(0.72f, -0.86f, 0.72f, 0.86f),
            Stroke.polyline(0.72f, 0.86f, -0.72f, 0.86f), Stroke.polyline(-0.72f, 0.86f, -0.72f, -0.86f),
            Stroke.polyline(-0.72f, -0.62f, 0.72f, -0.62f), Stroke.polyline(-0.44f, -0.86f, -0.44f, 0.86f),
            Stroke.polyline(-0.62f, -0.5f, -0.54f, -0.5f), Stroke.polyline(-0.34f, -0.5f, 0.3f, -0.5f),
            Stroke.polyline(-0.62f, -0.26f, -0.54f, -0.26f), Stroke.polyline(-0.34f, -0.26f, 0.58f, -0.26f),
            Stroke.polyline(-0.62f, -0.02f, -0.54f, -0.02f), Stroke.polyline(-0.34f, -0.02f, 0.06f, -0.02f),
            Stroke.polyline(-0.62f, 0.22f, -0.54f, 0.22f), Stroke.polyline(-0.34f, 0.22f, 0.44f, 0.22f),
            Stroke.polyline(-0.62f, 0.46f, -0.54f, 0.46f), Stroke.polyline(-0.34f, 0.46f, 0.18f, 0.46f),
            Stroke.polyline(-0.62f, 0.7f, -0.54f, 0.7f), Stroke.polyline(-0.34f, 0.7f, 0.64f, 0.7f),
            Stroke.polyline(-0.6f, -0.74f, 0.6f, -0.74f)));
    /**
     * Homecoming's effect pulls other players within 48 blocks toward the placement point through
     * Kickback.
     */
    public static final Spell HOMECOMING = ModSpells.register("homecoming",
        ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_MOVE, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT), List.of(
            Stroke.polyline(-0.9f, 0.62f, -0.9f, -0.3f), Stroke.polyline(-0.78f, 0.62f, -0.78f, -0.3f),
            Stroke.polyline(-0.9f, -0.3f, -0.14f, 0.34f), Stroke.polyline(-0.48f, 0.62f, -0.48f, -0.66f),
            Stroke.polyline(-0.36f, 0.62f, -0.36f, -0.66f), Stroke.polyline(-0.42f, -0.66f, -0.1f, 0.28f),
            Stroke.polyline(0.02f, 0.62f, 0.02f, -0.86f), Stroke.polyline(0.14f, 0.62f, 0.14f, -0.86f),
            Stroke.polyline(0.08f, -0.86f, 0.02f, 0.22f), Stroke.polyline(0.44f, 0.62f, 0.44f, -0.5f),
            Stroke.polyline(0.56f, 0.62f, 0.56f, -0.5f), Stroke.polyline(0.5f, -0.5f, 0.16f, 0.28f),
            Stroke.polyline(0.82f, 0.62f, 0.82f, -0.14f), Stroke.polyline(0.94f, 0.62f, 0.94f, -0.14f),
            Stroke.polyline(0.88f, -0.14f, 0.22f, 0.34f), Stroke.circle(0.02f, 0.44f, 0.14f),
            Stroke.polyline(-0.94f, 0.72f, 0.94f, 0.72f), Stroke.polyline(-0.66f, 0.72f, -0.66f, 0.84f),
            Stroke.polyline(0.66f, 0.72f, 0.66f, 0.84f)));
    /**
     * Calling Down is the one registration here whose temper list includes TEMPER_DELAY; its
     * effect queues a falling star that lands after the warning time.
     */
    public static final Spell CALLING_DOWN = ModSpells.register("calling_down",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_DELAY), List.of(
            Stroke.circle(-0.52f, -0.72f, 0.14f), Stroke.polyline(-0.66f, -0.86f, -0.38f, -0.58f),
            Stroke.polyline(-0.38f, -0.66f, 0.34f, 0.3f), Stroke.polyline(-0.3f, -0.52f, -0.14f, -0.62f),
            Stroke.polyline(-0.1f, -0.28f, 0.06f, -0.38f), Stroke.polyline(0.1f, -0.04f, 0.26f, -0.14f),
            Stroke.circle(0.4f, 0.42f, 0.24f), Stroke.circle(0.4f, 0.42f, 0.1f),
            Stroke.polyline(0.4f, 0.18f, 0.4f, 0.02f), Stroke.polyline(0.4f, 0.66f, 0.4f, 0.82f),
            Stroke.polyline(0.16f, 0.42f, 0.0f, 0.42f), Stroke.polyline(0.64f, 0.42f, 0.8f, 0.42f),
            Stroke.arc(0.4f, 0.42f, 0.4f, 200.0f, 60.0f), Stroke.arc(0.4f, 0.42f, 0.52f, 210.0f, 40.0f),
            Stroke.arc(0.4f, 0.42f, 0.64f, 220.0f, 20.0f), Stroke.polyline(-0.94f, 0.62f, -0.94f, 0.86f),
            Stroke.polyline(-0.78f, 0.68f, -0.78f, 0.86f), Stroke.polyline(-0.62f, 0.74f, -0.62f, 0.86f),
            Stroke.polyline(-0.46f, 0.8f, -0.46f, 0.86f), Stroke.polyline(-0.94f, 0.86f, -0.34f, 0.86f)));
    /**
     * The Answer of the Ground reads the change journal and the standing list together, so it
     * depends on remember and lay having filled them.
     */
    public static final Spell ANSWER_OF_THE_GROUND = ModSpells.register("answer_of_the_ground",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_CHAIN), List.of(
            Stroke.polyline(-0.56f, -0.86f, -0.56f, 0.86f), Stroke.polyline(0.56f, -0.86f, 0.56f, 0.86f),
            Stroke.polyline(-0.56f, -0.86f, 0.56f, -0.86f), Stroke.polyline(-0.56f, -0.52f, 0.56f, -0.52f),
            Stroke.polyline(-0.56f, -0.18f, 0.56f, -0.18f), Stroke.polyline(-0.56f, 0.16f, 0.56f, 0.16f),
            Stroke.polyline(-0.56f, 0.5f, 0.56f, 0.5f), Stroke.polyline(-0.56f, 0.86f, 0.56f, 0.86f),
            Stroke.polyline(-0.3f, -0.76f, 0.1f, -0.62f), Stroke.polyline(0.1f, -0.62f, 0.34f, -0.72f),
            Stroke.polyline(-0.08f, -0.44f, -0.08f, -0.26f), Stroke.polyline(-0.18f, -0.44f, 0.02f, -0.44f),
            Stroke.polyline(-0.18f, -0.26f, 0.02f, -0.26f), Stroke.circle(-0.08f, -0.01f, 0.13f),
            Stroke.polyline(-0.26f, 0.4f, -0.02f, 0.24f), Stroke.polyline(-0.02f, 0.24f, 0.22f, 0.4f),
            Stroke.polyline(-0.72f, -0.86f, -0.72f, 0.86f), Stroke.polyline(-0.8f, -0.86f, -0.64f, -0.86f),
            Stroke.polyline(-0.8f, 0.86f, -0.64f, 0.86f), Stroke.polyline(-0.86f, 0.0f, -0.72f, 0.0f)));
    /**
     * Ossuary lays an hour-long standing working; the work itself happens in onDied, not on the
     * tick.
     */
    public static final Spell OSSUARY = ModSpells.register("ossuary",
        ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT), List.of(
            Stroke.polyline(-0.94f, 0.72f, 0.94f, 0.72f), Stroke.polyline(-0.86f, 0.72f, -0.86f, 0.06f),
            Stroke.circle(-0.9f, 0.0f, 0.06f), Stroke.circle(-0.82f, 0.0f, 0.06f),
            Stroke.polyline(-0.58f, 0.72f, -0.58f, -0.34f), Stroke.circle(-0.62f, -0.4f, 0.06f),
            Stroke.circle(-0.54f, -0.4f, 0.06f), Stroke.polyline(-0.24f, 0.72f, -0.24f, 0.22f),
            Stroke.circle(-0.28f, 0.16f, 0.06f), Stroke.circle(-0.2f, 0.16f, 0.06f),
            Stroke.polyline(0.06f, 0.72f, 0.06f, -0.62f), Stroke.circle(0.02f, -0.68f, 0.06f),
            Stroke.circle(0.1f, -0.68f, 0.06f), Stroke.polyline(0.38f, 0.72f, 0.38f, -0.1f),
            Stroke.circle(0.34f, -0.16f, 0.06f), Stroke.circle(0.42f, -0.16f, 0.06f),
            Stroke.polyline(0.62f, 0.72f, 0.62f, 0.38f), Stroke.circle(0.58f, 0.32f, 0.06f),
            Stroke.polyline(0.88f, 0.72f, 0.88f, -0.44f), Stroke.circle(0.84f, -0.5f, 0.06f),
            Stroke.circle(0.92f, -0.5f, 0.06f)));
    /**
     * Anchoring lays a day-long standing working that onBroken and onPlaced consult to cancel
     * edits inside its reach.
     */
    public static final Spell ANCHORING = ModSpells.register("anchoring",
        ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_CHAIN), List.of(
            Stroke.polyline(-0.6f, 0.3f, 0.6f, 0.3f), Stroke.polyline(0.6f, 0.3f, 0.6f, 0.78f),
            Stroke.polyline(0.6f, 0.78f, -0.6f, 0.78f), Stroke.polyline(-0.6f, 0.78f, -0.6f, 0.3f),
            Stroke.polyline(-0.6f, 0.3f, -0.6f, -0.86f), Stroke.polyline(0.6f, 0.3f, 0.6f, -0.86f),
            Stroke.polyline(-0.6f, 0.78f, -0.34f, -0.86f), Stroke.polyline(0.6f, 0.78f, 0.34f, -0.86f),
            Stroke.polyline(0.0f, 0.54f, 0.0f, -0.62f), Stroke.polyline(-0.1f, -0.62f, 0.1f, -0.62f),
            Stroke.polyline(-0.1f, -0.5f, 0.1f, -0.5f), Stroke.circle(0.0f, 0.54f, 0.09f),
            Stroke.polyline(-0.6f, 0.42f, -0.76f, 0.42f), Stroke.polyline(-0.6f, 0.66f, -0.76f, 0.66f),
            Stroke.polyline(0.6f, 0.42f, 0.76f, 0.42f), Stroke.polyline(0.6f, 0.66f, 0.76f, 0.66f),
            Stroke.polyline(-0.76f, 0.34f, -0.76f, 0.74f), Stroke.polyline(0.76f, 0.34f, 0.76f, 0.74f),
            Stroke.polyline(-0.3f, 0.3f, -0.3f, 0.78f), Stroke.polyline(0.3f, 0.3f, 0.3f, 0.78f),
            Stroke.polyline(-0.6f, 0.54f, 0.6f, 0.54f)));
    /**
     * Named Day holds the level's day time for a day and is the one standing kind serviced on
     * every tick rather than on the beat.
     */
    public static final Spell NAMED_DAY = ModSpells.register("named_day",
        ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT), List.of(
            Stroke.arc(0.0f, 0.5f, 0.8f, 190.0f, 30.0f), Stroke.arc(0.0f, 0.5f, 0.8f, 228.0f, 24.0f),
            Stroke.arc(0.0f, 0.5f, 0.8f, 260.0f, 24.0f), Stroke.arc(0.0f, 0.5f, 0.8f, 292.0f, 24.0f),
            Stroke.arc(0.0f, 0.5f, 0.8f, 324.0f, 26.0f), Stroke.circle(-0.28f, -0.2f, 0.18f),
            Stroke.polyline(-0.28f, -0.46f, -0.28f, -0.62f), Stroke.polyline(-0.02f, -0.2f, 0.14f, -0.2f),
            Stroke.polyline(-0.54f, -0.2f, -0.7f, -0.2f), Stroke.polyline(-0.46f, -0.38f, -0.58f, -0.5f),
            Stroke.polyline(-0.1f, -0.38f, 0.02f, -0.5f), Stroke.polyline(0.34f, -0.62f, 0.34f, 0.22f),
            Stroke.polyline(0.26f, -0.62f, 0.42f, -0.62f), Stroke.polyline(0.26f, 0.22f, 0.42f, 0.22f),
            Stroke.polyline(-0.7f, 0.62f, -0.7f, 0.8f), Stroke.polyline(-0.42f, 0.62f, -0.42f, 0.8f),
            Stroke.polyline(-0.14f, 0.62f, -0.14f, 0.8f), Stroke.polyline(0.14f, 0.62f, 0.14f, 0.8f),
            Stroke.polyline(0.42f, 0.62f, 0.42f, 0.8f), Stroke.polyline(0.7f, 0.62f, 0.7f, 0.8f),
            Stroke.polyline(0.6f, 0.71f, 0.8f, 0.71f), Stroke.polyline(-0.86f, 0.9f, 0.86f, 0.9f)));
    /**
     * Court lists four tempers; its effect outlines every player in the level within 1000 blocks
     * of the point.
     */
    public static final Spell COURT = ModSpells.register("court",
        ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN), List.of(
            Stroke.circle(0.0f, 0.3f, 0.1f), Stroke.polyline(-0.88f, 0.54f, -0.88f, -0.3f),
            Stroke.polyline(-0.1f, 0.3f, -0.88f, 0.42f), Stroke.polyline(-0.6f, 0.54f, -0.6f, -0.62f),
            Stroke.polyline(-0.08f, 0.22f, -0.6f, 0.36f), Stroke.polyline(-0.3f, 0.54f, -0.3f, -0.14f),
            Stroke.polyline(-0.06f, 0.2f, -0.3f, 0.34f), Stroke.polyline(0.0f, 0.54f, 0.0f, -0.78f),
            Stroke.polyline(0.0f, 0.2f, 0.0f, 0.4f), Stroke.polyline(0.3f, 0.54f, 0.3f, -0.42f),
            Stroke.polyline(0.06f, 0.2f, 0.3f, 0.34f), Stroke.polyline(0.6f, 0.54f, 0.6f, -0.06f),
            Stroke.polyline(0.08f, 0.22f, 0.6f, 0.36f), Stroke.polyline(0.88f, 0.54f, 0.88f, -0.5f),
            Stroke.polyline(0.1f, 0.3f, 0.88f, 0.42f), Stroke.polyline(-0.94f, 0.62f, 0.94f, 0.62f),
            Stroke.polyline(-0.88f, -0.3f, -0.94f, -0.22f), Stroke.polyline(-0.6f, -0.62f, -0.66f, -0.54f),
            Stroke.polyline(-0.3f, -0.14f, -0.36f, -0.06f), Stroke.polyline(0.3f, -0.42f, 0.24f, -0.34f),
            Stroke.polyline(0.6f, -0.06f, 0.54f, 0.02f), Stroke.polyline(0.88f, -0.5f, 0.82f, -0.42f)));
    public static final Spell WINTER = ModSpells.register("winter",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT), List.of(
            Stroke.polyline(-0.94f, -0.3f, -0.66f, -0.54f), Stroke.polyline(-0.66f, -0.54f, -0.38f, -0.22f),
            Stroke.polyline(-0.38f, -0.22f, -0.1f, -0.58f), Stroke.polyline(-0.1f, -0.58f, 0.18f, -0.26f),
            Stroke.polyline(0.18f, -0.26f, 0.46f, -0.62f), Stroke.polyline(0.46f, -0.62f, 0.74f, -0.3f),
            Stroke.polyline(0.74f, -0.3f, 0.94f, -0.5f), Stroke.polyline(-0.8f, -0.42f, -0.8f, -0.06f),
            Stroke.polyline(-0.52f, -0.38f, -0.52f, 0.14f), Stroke.polyline(-0.24f, -0.4f, -0.24f, -0.14f),
            Stroke.polyline(0.04f, -0.42f, 0.04f, 0.06f), Stroke.polyline(0.32f, -0.44f, 0.32f, -0.02f),
            Stroke.polyline(0.6f, -0.46f, 0.6f, 0.18f), Stroke.polyline(0.84f, -0.4f, 0.84f, -0.1f),
            Stroke.polyline(-0.94f, 0.42f, 0.94f, 0.42f), Stroke.polyline(-0.74f, 0.58f, 0.74f, 0.58f),
            Stroke.polyline(-0.5f, 0.74f, 0.5f, 0.74f), Stroke.polyline(-0.86f, -0.86f, -0.74f, -0.74f),
            Stroke.polyline(-0.86f, -0.74f, -0.74f, -0.86f), Stroke.polyline(-0.06f, -0.9f, 0.06f, -0.78f),
            Stroke.polyline(-0.06f, -0.78f, 0.06f, -0.9f), Stroke.polyline(0.74f, -0.86f, 0.86f, -0.74f),
            Stroke.polyline(0.74f, -0.74f, 0.86f, -0.86f)));
    public static final Spell SECOND_SUN = ModSpells.register("second_sun",
        ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_CHAIN), List.of(
            Stroke.circle(-0.44f, -0.44f, 0.24f), Stroke.polyline(-0.44f, -0.76f, -0.44f, -0.9f),
            Stroke.polyline(-0.44f, -0.12f, -0.44f, 0.02f), Stroke.polyline(-0.76f, -0.44f, -0.9f, -0.44f),
            Stroke.polyline(-0.12f, -0.44f, 0.02f, -0.44f), Stroke.polyline(-0.67f, -0.67f, -0.77f, -0.77f),
            Stroke.polyline(-0.21f, -0.21f, -0.11f, -0.11f), Stroke.polyline(-0.67f, -0.21f, -0.77f, -0.11f),
            Stroke.polyline(-0.21f, -0.67f, -0.11f, -0.77f), Stroke.circle(0.48f, 0.04f, 0.15f),
            Stroke.circle(0.48f, 0.04f, 0.07f), Stroke.polyline(0.48f, -0.15f, 0.48f, -0.26f),
            Stroke.polyline(0.67f, 0.04f, 0.78f, 0.04f), Stroke.polyline(0.29f, 0.04f, 0.18f, 0.04f),
            Stroke.polyline(0.62f, 0.18f, 0.7f, 0.26f), Stroke.polyline(0.34f, 0.18f, 0.26f, 0.26f),
            Stroke.polyline(-0.94f, 0.5f, 0.94f, 0.5f), Stroke.polyline(-0.7f, 0.5f, -0.58f, 0.38f),
            Stroke.polyline(-0.58f, 0.38f, -0.46f, 0.5f), Stroke.polyline(0.1f, 0.5f, 0.24f, 0.34f),
            Stroke.polyline(0.24f, 0.34f, 0.38f, 0.5f), Stroke.polyline(-0.94f, 0.74f, 0.94f, 0.74f),
            Stroke.polyline(-0.94f, 0.86f, 0.94f, 0.86f)));
    /**
     * Great Ward is the only registration here using VERB_WARD; it lays an hour-long working that
     * pushes hostile mobs outward each beat.
     */
    public static final Spell GREAT_WARD = ModSpells.register("great_ward",
        ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_WARD, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT), List.of(
            Stroke.arc(0.0f, 0.62f, 0.88f, 180.0f, 180.0f), Stroke.arc(0.0f, 0.62f, 0.78f, 180.0f, 180.0f),
            Stroke.polyline(-0.88f, 0.62f, 0.88f, 0.62f), Stroke.polyline(-0.62f, 0.62f, -0.62f, 0.36f),
            Stroke.polyline(-0.62f, 0.36f, -0.44f, 0.2f), Stroke.polyline(-0.44f, 0.2f, -0.26f, 0.36f),
            Stroke.polyline(-0.26f, 0.36f, -0.26f, 0.62f), Stroke.polyline(-0.14f, 0.62f, -0.14f, 0.22f),
            Stroke.polyline(-0.14f, 0.22f, 0.06f, 0.02f), Stroke.polyline(0.06f, 0.02f, 0.26f, 0.22f),
            Stroke.polyline(0.26f, 0.22f, 0.26f, 0.62f), Stroke.polyline(0.4f, 0.62f, 0.4f, 0.38f),
            Stroke.polyline(0.4f, 0.38f, 0.56f, 0.24f), Stroke.polyline(0.56f, 0.24f, 0.72f, 0.38f),
            Stroke.polyline(0.72f, 0.38f, 0.72f, 0.62f), Stroke.polyline(-0.76f, -0.16f, -0.9f, 0.1f),
            Stroke.polyline(-0.4f, -0.52f, -0.52f, -0.3f), Stroke.polyline(0.34f, -0.56f, 0.46f, -0.34f),
            Stroke.polyline(0.72f, -0.24f, 0.86f, 0.02f), Stroke.polyline(-0.06f, -0.62f, -0.06f, -0.4f),
            Stroke.polyline(-0.88f, 0.74f, 0.88f, 0.74f), Stroke.polyline(-0.88f, 0.62f, -0.88f, 0.74f),
            Stroke.polyline(0.88f, 0.62f, 0.88f, 0.74f), Stroke.polyline(0.0f, 0.62f, 0.0f, 0.74f)));
    /**
     * The Great Binding holds the mob with the highest maximum health near the point for ten
     * minutes and tracks it in BOUND.
     */
    public static final Spell GREAT_BINDING = ModSpells.register("great_binding",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_CHAIN), List.of(
            Stroke.circle(-0.54f, -0.72f, 0.11f), Stroke.circle(-0.42f, -0.5f, 0.11f),
            Stroke.circle(-0.3f, -0.28f, 0.11f), Stroke.circle(-0.18f, -0.06f, 0.11f),
            Stroke.circle(-0.06f, 0.16f, 0.11f), Stroke.circle(0.54f, -0.72f, 0.11f),
            Stroke.circle(0.42f, -0.5f, 0.11f), Stroke.circle(0.3f, -0.28f, 0.11f),
            Stroke.circle(0.18f, -0.06f, 0.11f), Stroke.circle(0.06f, 0.16f, 0.11f),
            Stroke.polyline(-0.94f, 0.38f, 0.94f, 0.38f), Stroke.polyline(-0.06f, 0.28f, -0.3f, 0.62f),
            Stroke.polyline(0.06f, 0.28f, 0.3f, 0.62f), Stroke.polyline(-0.3f, 0.62f, -0.46f, 0.62f),
            Stroke.polyline(-0.3f, 0.62f, -0.14f, 0.62f), Stroke.polyline(-0.3f, 0.62f, -0.3f, 0.78f),
            Stroke.polyline(0.3f, 0.62f, 0.14f, 0.62f), Stroke.polyline(0.3f, 0.62f, 0.46f, 0.62f),
            Stroke.polyline(0.3f, 0.62f, 0.3f, 0.86f), Stroke.polyline(-0.54f, -0.86f, -0.54f, -0.82f),
            Stroke.polyline(0.54f, -0.86f, 0.54f, -0.82f), Stroke.polyline(-0.86f, 0.38f, -0.86f, 0.5f),
            Stroke.polyline(0.86f, 0.38f, 0.86f, 0.5f), Stroke.polyline(-0.94f, 0.9f, 0.94f, 0.9f)));
    public static final Spell LONG_READING = ModSpells.register("long_reading",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN), List.of(
            Stroke.polyline(-0.3f, -0.9f, 0.62f, -0.9f), Stroke.polyline(-0.3f, -0.9f, -0.3f, 0.9f),
            Stroke.polyline(0.62f, -0.9f, 0.62f, 0.9f), Stroke.polyline(-0.3f, 0.9f, 0.62f, 0.9f),
            Stroke.polyline(-0.3f, -0.68f, 0.62f, -0.68f), Stroke.polyline(-0.3f, -0.46f, 0.62f, -0.46f),
            Stroke.polyline(-0.3f, -0.24f, 0.62f, -0.24f), Stroke.polyline(-0.3f, -0.02f, 0.62f, -0.02f),
            Stroke.polyline(-0.3f, 0.2f, 0.62f, 0.2f), Stroke.polyline(-0.3f, 0.42f, 0.62f, 0.42f),
            Stroke.polyline(-0.3f, 0.64f, 0.62f, 0.64f), Stroke.polyline(-0.18f, -0.79f, 0.1f, -0.79f),
            Stroke.polyline(-0.18f, -0.57f, 0.42f, -0.57f), Stroke.polyline(-0.18f, -0.35f, -0.02f, -0.35f),
            Stroke.polyline(-0.18f, -0.13f, 0.3f, -0.13f), Stroke.polyline(-0.18f, 0.09f, 0.5f, 0.09f),
            Stroke.polyline(-0.18f, 0.31f, 0.18f, 0.31f), Stroke.polyline(-0.18f, 0.53f, 0.38f, 0.53f),
            Stroke.polyline(-0.18f, 0.75f, 0.06f, 0.75f), Stroke.polyline(-0.54f, -0.9f, -0.54f, 0.9f),
            Stroke.polyline(-0.54f, -0.9f, -0.42f, -0.9f), Stroke.polyline(-0.54f, 0.9f, -0.42f, 0.9f),
            Stroke.polyline(-0.7f, 0.0f, -0.54f, 0.0f), Stroke.polyline(0.74f, -0.9f, 0.74f, -0.46f),
            Stroke.polyline(0.74f, 0.46f, 0.74f, 0.9f)));
    /**
     * Great Waking spends caster health to restore Weft in the three-by-three chunks around the
     * point.
     */
    public static final Spell GREAT_WAKING = ModSpells.register("great_waking",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT), List.of(
            Stroke.circle(0.0f, 0.2f, 0.07f), Stroke.arc(0.0f, 0.2f, 0.2f, 190.0f, 130.0f),
            Stroke.arc(0.0f, 0.2f, 0.2f, 340.0f, 30.0f), Stroke.arc(0.0f, 0.2f, 0.32f, 185.0f, 60.0f),
            Stroke.arc(0.0f, 0.2f, 0.32f, 260.0f, 95.0f), Stroke.arc(0.0f, 0.2f, 0.44f, 182.0f, 100.0f),
            Stroke.arc(0.0f, 0.2f, 0.44f, 300.0f, 55.0f), Stroke.arc(0.0f, 0.2f, 0.56f, 190.0f, 40.0f),
            Stroke.arc(0.0f, 0.2f, 0.56f, 245.0f, 105.0f), Stroke.arc(0.0f, 0.2f, 0.68f, 184.0f, 75.0f),
            Stroke.arc(0.0f, 0.2f, 0.68f, 275.0f, 80.0f), Stroke.arc(0.0f, 0.2f, 0.8f, 188.0f, 45.0f),
            Stroke.arc(0.0f, 0.2f, 0.8f, 250.0f, 50.0f), Stroke.arc(0.0f, 0.2f, 0.8f, 315.0f, 40.0f),
            Stroke.arc(0.0f, 0.2f, 0.92f, 195.0f, 60.0f), Stroke.arc(0.0f, 0.2f, 0.92f, 285.0f, 65.0f),
            Stroke.polyline(-0.84f, 0.5f, -0.84f, 0.66f), Stroke.polyline(-0.6f, 0.5f, -0.6f, 0.7f),
            Stroke.polyline(-0.36f, 0.5f, -0.36f, 0.62f), Stroke.polyline(-0.12f, 0.5f, -0.12f, 0.72f),
            Stroke.polyline(0.12f, 0.5f, 0.12f, 0.58f), Stroke.polyline(0.36f, 0.5f, 0.36f, 0.68f),
            Stroke.polyline(0.6f, 0.5f, 0.6f, 0.6f), Stroke.polyline(0.84f, 0.5f, 0.84f, 0.74f),
            Stroke.polyline(-0.94f, 0.5f, 0.94f, 0.5f)));
    /**
     * Raising rebuilds broken courses of blocks, paid for with block items lying on the ground
     * nearby.
     */
    public static final Spell RAISING = ModSpells.register("raising",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_CHAIN), List.of(
            Stroke.polyline(-0.3f, 0.86f, 0.86f, 0.86f), Stroke.polyline(-0.3f, 0.62f, 0.86f, 0.62f),
            Stroke.polyline(-0.3f, 0.38f, 0.86f, 0.38f), Stroke.polyline(-0.3f, 0.14f, 0.86f, 0.14f),
            Stroke.polyline(-0.3f, -0.1f, 0.86f, -0.1f), Stroke.polyline(-0.3f, -0.34f, 0.86f, -0.34f),
            Stroke.polyline(-0.3f, 0.86f, -0.3f, -0.34f), Stroke.polyline(0.86f, 0.86f, 0.86f, -0.34f),
            Stroke.polyline(0.1f, 0.86f, 0.1f, 0.62f), Stroke.polyline(-0.1f, 0.62f, -0.1f, 0.38f),
            Stroke.polyline(0.38f, 0.62f, 0.38f, 0.38f), Stroke.polyline(0.1f, 0.38f, 0.1f, 0.14f),
            Stroke.polyline(0.58f, 0.38f, 0.58f, 0.14f), Stroke.polyline(-0.1f, 0.14f, -0.1f, -0.1f),
            Stroke.polyline(0.38f, 0.14f, 0.38f, -0.1f), Stroke.polyline(-0.54f, 0.86f, -0.54f, -0.46f),
            Stroke.polyline(-0.54f, -0.46f, -0.66f, -0.3f), Stroke.polyline(-0.54f, -0.46f, -0.42f, -0.3f),
            Stroke.polyline(-0.94f, 0.9f, 0.94f, 0.9f), Stroke.polyline(-0.9f, 0.78f, -0.74f, 0.78f),
            Stroke.polyline(-0.86f, 0.66f, -0.68f, 0.66f), Stroke.polyline(-0.92f, 0.54f, -0.78f, 0.54f),
            Stroke.polyline(-0.84f, 0.42f, -0.66f, 0.42f), Stroke.polyline(-0.9f, 0.3f, -0.72f, 0.3f),
            Stroke.polyline(-0.86f, 0.18f, -0.74f, 0.18f), Stroke.polyline(-0.94f, -0.34f, -0.3f, -0.34f)));
    /**
     * Long Night and Deep Delving both use VERB_UNMAKE; Long Night lays a ten-minute working that
     * blinds the living within reach.
     */
    public static final Spell LONG_NIGHT = ModSpells.register("long_night",
        ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_UNMAKE, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT), List.of(
            Stroke.circle(-0.62f, -0.56f, 0.19f), Stroke.polyline(-0.62f, -0.82f, -0.62f, -0.9f),
            Stroke.polyline(-0.36f, -0.56f, -0.28f, -0.56f), Stroke.polyline(-0.88f, -0.56f, -0.96f, -0.56f),
            Stroke.polyline(-0.86f, -0.8f, -0.38f, -0.32f), Stroke.polyline(0.02f, -0.3f, 0.02f, -0.76f),
            Stroke.polyline(-0.08f, -0.76f, 0.12f, -0.76f), Stroke.arc(0.02f, -0.84f, 0.1f, 180.0f, 180.0f),
            Stroke.polyline(-0.22f, -0.8f, 0.26f, -0.32f), Stroke.polyline(0.54f, -0.3f, 0.54f, -0.86f),
            Stroke.polyline(0.54f, -0.86f, 0.9f, -0.86f), Stroke.polyline(0.9f, -0.86f, 0.9f, -0.3f),
            Stroke.polyline(0.9f, -0.3f, 0.54f, -0.3f), Stroke.circle(0.72f, -0.58f, 0.09f),
            Stroke.polyline(0.48f, -0.82f, 0.96f, -0.34f), Stroke.circle(-0.78f, 0.16f, 0.11f),
            Stroke.circle(-0.46f, 0.24f, 0.09f), Stroke.circle(-0.14f, 0.14f, 0.08f),
            Stroke.circle(0.18f, 0.26f, 0.06f), Stroke.circle(0.5f, 0.16f, 0.05f),
            Stroke.circle(0.78f, 0.26f, 0.04f), Stroke.circle(-0.62f, 0.54f, 0.05f),
            Stroke.circle(-0.06f, 0.58f, 0.04f), Stroke.circle(0.46f, 0.54f, 0.03f),
            Stroke.polyline(-0.94f, 0.78f, 0.94f, 0.78f), Stroke.polyline(-0.94f, 0.9f, 0.94f, 0.9f)));
    public static final Spell DEEP_DELVING = ModSpells.register("deep_delving",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT), List.of(
            Stroke.polyline(-0.44f, -0.9f, -0.44f, 0.62f), Stroke.polyline(0.44f, -0.9f, 0.44f, 0.62f),
            Stroke.polyline(-0.44f, -0.76f, 0.44f, -0.76f), Stroke.polyline(-0.44f, -0.62f, 0.44f, -0.62f),
            Stroke.polyline(-0.44f, -0.48f, 0.44f, -0.48f), Stroke.polyline(-0.44f, -0.34f, 0.44f, -0.34f),
            Stroke.polyline(-0.44f, -0.2f, 0.44f, -0.2f), Stroke.polyline(-0.44f, -0.06f, 0.44f, -0.06f),
            Stroke.polyline(-0.44f, 0.08f, 0.44f, 0.08f), Stroke.polyline(-0.44f, 0.22f, 0.44f, 0.22f),
            Stroke.polyline(-0.44f, 0.36f, 0.44f, 0.36f), Stroke.polyline(-0.44f, 0.5f, 0.44f, 0.5f),
            Stroke.polyline(-0.6f, 0.62f, 0.6f, 0.62f), Stroke.polyline(-0.56f, 0.62f, -0.44f, 0.74f),
            Stroke.polyline(-0.36f, 0.62f, -0.24f, 0.74f), Stroke.polyline(-0.16f, 0.62f, -0.04f, 0.74f),
            Stroke.polyline(0.04f, 0.62f, 0.16f, 0.74f), Stroke.polyline(0.24f, 0.62f, 0.36f, 0.74f),
            Stroke.polyline(0.44f, 0.62f, 0.56f, 0.74f), Stroke.polyline(-0.6f, 0.74f, 0.6f, 0.74f),
            Stroke.polyline(-0.72f, -0.9f, -0.72f, 0.62f), Stroke.polyline(-0.8f, -0.9f, -0.64f, -0.9f),
            Stroke.polyline(-0.8f, -0.34f, -0.64f, -0.34f), Stroke.polyline(-0.8f, 0.22f, -0.64f, 0.22f),
            Stroke.polyline(-0.8f, 0.62f, -0.64f, 0.62f), Stroke.polyline(-0.44f, -0.9f, 0.44f, -0.9f),
            Stroke.polyline(0.6f, -0.9f, 0.6f, 0.62f)));
    /**
     * Mending of the Land rewinds journalled block changes within reach and the window, newest
     * first.
     */
    public static final Spell MENDING_OF_THE_LAND = ModSpells.register("mending_of_the_land",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN), List.of(
            Stroke.circle(-0.64f, -0.3f, 0.28f), Stroke.polyline(-0.64f, -0.3f, -0.64f, -0.52f),
            Stroke.polyline(-0.64f, -0.3f, -0.86f, -0.22f), Stroke.polyline(-0.64f, -0.58f, -0.56f, -0.48f),
            Stroke.polyline(-0.64f, -0.58f, -0.72f, -0.48f), Stroke.polyline(-0.64f, -0.02f, -0.64f, 0.04f),
            Stroke.polyline(-0.36f, -0.3f, -0.3f, -0.3f), Stroke.polyline(-0.92f, -0.3f, -0.98f, -0.3f),
            Stroke.polyline(-0.2f, 0.3f, 0.0f, 0.3f), Stroke.polyline(0.0f, 0.3f, 0.0f, 0.5f),
            Stroke.polyline(0.0f, 0.5f, -0.2f, 0.5f), Stroke.polyline(-0.2f, 0.5f, -0.2f, 0.3f),
            Stroke.polyline(0.14f, 0.3f, 0.34f, 0.3f), Stroke.polyline(0.34f, 0.3f, 0.34f, 0.5f),
            Stroke.polyline(0.34f, 0.5f, 0.14f, 0.5f), Stroke.polyline(0.14f, 0.5f, 0.14f, 0.3f),
            Stroke.polyline(0.48f, 0.3f, 0.68f, 0.3f), Stroke.polyline(0.68f, 0.3f, 0.68f, 0.5f),
            Stroke.polyline(0.68f, 0.5f, 0.48f, 0.5f), Stroke.polyline(0.48f, 0.5f, 0.48f, 0.3f),
            Stroke.polyline(-0.06f, 0.14f, -0.3f, 0.14f), Stroke.polyline(-0.3f, 0.14f, -0.22f, 0.06f),
            Stroke.polyline(0.28f, 0.02f, -0.34f, 0.02f), Stroke.polyline(-0.34f, 0.02f, -0.26f, -0.06f),
            Stroke.polyline(0.62f, -0.1f, -0.38f, -0.1f), Stroke.polyline(-0.38f, -0.1f, -0.3f, -0.18f),
            Stroke.polyline(-0.94f, 0.74f, 0.94f, 0.74f)));
    /** Stone grey. */
    private static final int RAISING_GREY = 0xFF9FA6A8;
    /** Reading blue. */
    private static final int READING_BLUE = 0xFF3E8FD8;
    /** The Weft green. */
    private static final int WAKING_GREEN = 0xFF62C57A;
    /** Bone. */
    private static final int OSSUARY_BONE = 0xFFE4DCC0;
    /** Noon gold. */
    private static final int NAMED_GOLD = 0xFFE8B84A;
    /** Iron. */
    private static final int BINDING_IRON = 0xFF7C8794;
    /** Dark ink. */
    private static final int RECKONING_INK = 0xFF4A5A78;
    /** Anchor stone. */
    private static final int ANCHOR_STONE = 0xFF8C8578;
    /** Sun amber. */
    private static final int SECOND_SUN_AMBER = 0xFFF0A030;
    /** Deep dark rock. */
    private static final int DELVING_DARK = 0xFF6B7A3E;
    /** Mending teal. */
    private static final int MENDING_TEAL = 0xFF3FB6B0;
    /**
     * Lifetime in ticks of Mending of the Land's screen; 80 ticks is four seconds at twenty ticks
     * a second.
     */
    private static final int MEND_TICKS = 80;
    /**
     * Like the documented colours above, these are handed to Sfx by the workings their names match
     * and carry no behaviour of their own.
     */
    private static final int CALLING_EMBER = 0xFFE05A28;
    private static final int COURT_PALE = 0xFFBFD4E8;
    private static final int WINTER_WHITE = 0xFFCFE6F2;
    private static final int WARD_SHELL = 0xFFA98BD8;
    private static final int REFORGE_COPPER = 0xFFC97B45;
    private static final int HOMECOMING_JADE = 0xFF8ED0B4;
    private static final int NIGHT_BLACK = 0xFF2A2438;
    private static final int SETTLING_SLATE = 0xFF98A2AC;
    private static final int ANSWER_UMBER = 0xFF9A7A52;

    /** The reach of a standing working, in blocks. */
    static final double REACH = 24.0;
    /** An hour in ticks. */
    static final int AN_HOUR = 72_000;
    /** A whole day in ticks. */
    static final int A_DAY = 24_000;
    /** Ten minutes. */
    static final int TEN_MINUTES = 12_000;
    /** A minute. */
    static final int A_MINUTE = 1_200;

    /**
     * Every kind of standing working. Laid workings register in a list; the
     * ticker walks it so a standing working acts on its beat and retires once
     * its time has passed.
     */
    private enum Standing {
        /**
         * Ossuary and Anchoring have no case in the tick's switch; they act through onDied and the
         * block listeners, which find them with anyHolding.
         */
        OSSUARY,
        ANCHORING,
        GREAT_WARD,
        SECOND_SUN,
        LONG_NIGHT,
        WINTER,
        NAMED_DAY,
        SETTLING
    }

    /**
     * One standing working: its kind, dimension, centre, radius, end game time, caster id, start
     * time and the level's day time at laying, which holdTheDay reads back every tick.
     */
    private record Laid(Standing what, ResourceKey<Level> where, Vec3 at,
                        double reach, long until, UUID by, long began, long dayNamed) {
        /**
         * True when the level's dimension key matches and the point lies within reach, compared as
         * squared distances; with reach 24 a point 20 blocks off passes (400 <= 576) and one 25
         * off fails (625 > 576).
         */
        boolean holds(ServerLevel level, Vec3 point) {
            return level.m_46472_().equals(where) && point.m_82557_(at) <= reach * reach;
        }
    }

    /**
     * Appended to by lay and removed from by the tick once an entry's time passes, by endWithin,
     * and emptied by forgetAll; the listeners and Long Reading only read it.
     */
    private static final List<Laid> STANDING_WORKINGS = new ArrayList<>();
    /**
     * lay refuses a new working once 64 stand, counting every kind in every dimension; the
     * standing effects then return without visuals or a message.
     */
    private static final int MOST_STANDING = 64;

    /**
     * A bounded journal of the world's changes: every server-side block break
     * and place is noted here as it happens, so Mending of the Land can walk
     * changes back and The Answer of the Ground can count them. It keeps an
     * hour's worth and a fixed number of entries, the oldest forgotten first.
     */
    private record Change(ResourceKey<Level> where, BlockPos pos, BlockState was, long when) {}

    /**
     * Oldest change at the head and newest at the tail: remember appends with addLast, and both
     * trims poll from the front, so the oldest are dropped first.
     */
    private static final ArrayDeque<Change> JOURNAL = new ArrayDeque<>();
    /**
     * remember trims back to this size after every append, and the tick trims again by size and by
     * age.
     */
    private static final int JOURNAL_CAP = 8192;
    /**
     * 72,000 ticks: the tick drops entries older than this, and Mending of the Land also skips
     * them in case a cast lands before the next trim.
     */
    private static final long JOURNAL_WINDOW = AN_HOUR;

    /** What the last Long Reading found, by kind. */
    private static final Map<String, Integer> LAST_READING = new LinkedHashMap<>();
    /** The last Court's count. */
    private static int lastCourt;

    // ---- Raising ----------------------------------------------------------

    private static final class Raising implements SpellEffects.Effect {
        /** The most courses raised on one column. */
        static final int COURSES = 4;

        /**
         * Every effect class in this file returns true here.
         */
        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        /**
         * Scans for loose rubble, rebuilds one broken course per column within reach while rubble
         * lasts, then removes the rubble used and reports how many blocks were laid.
         */
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The rubble to pay with: loose block items near the raising.
            Map<Item, Integer> rubble = new HashMap<>();
            // spent tallies per item what was actually laid, so the drops are shrunk only after
            // the whole scan, and only by what was used.
            Map<Item, Integer> spent = new HashMap<>();
            // The search box is the cast point grown by REACH on every axis, a 48-block cube
            // rather than a sphere.
            List<ItemEntity> loose = level.m_45976_(ItemEntity.class,
                new AABB(at, at).m_82400_(REACH));
            for (var drop : loose) {
                // Only block items count as rubble, summed per item so several stacks add up;
                // stacks of 10 and 5 of the same block give 15.
                if (drop.m_32055_().m_41720_() instanceof BlockItem) {
                    rubble.merge(drop.m_32055_().m_41720_(), drop.m_32055_().m_41613_(), Integer::sum);
                }
            }

            // The ground: on every column within reach, the first broken
            // course that the rubble can pay for — a solid block with air
            // above and the same block beneath — is built up, one course at
            // a time, until the rubble runs out.
            int raised = 0;
            // Columns span -24 to 24 on both axes, a 49 by 49 square; heights run from 4 below the
            // point to 8 above (24 / 3).
            BlockPos middle = BlockPos.m_274446_(at);
            int span = (int) REACH;
            // The 64-block cap is checked only between columns, and a column can add up to
            // COURSES, so the total can reach 67 when the last column starts at 63.
            for (int dx = -span; dx <= span && raised < 64; dx++) {
                for (int dz = -span; dz <= span && raised < 64; dz++) {
                    for (int dy = -4; dy <= span / 3; dy++) {
                        BlockPos head = middle.m_7918_(dx, dy, dz);
                        // Scanning upward, the first broken course found decides the column; lower
                        // ones take precedence over higher ones.
                        if (!broken(level, head)) {
                            continue;
                        }
                        BlockState course = level.m_8055_(head);
                        Item want = course.m_60734_().m_5456_();
                        // have is what remains of this block's rubble after earlier columns spent
                        // from it.
                        int have = rubble.getOrDefault(want, 0);
                        if (have <= 0) {
                            continue; // no rubble for this one; look further up
                        }
                        int laid = 0;
                        // Stacks copies of the head's state upward until COURSES are laid, the
                        // rubble runs out, or a non-air block blocks the way; 2 rubble lays 2
                        // courses, 9 rubble lays 4.
                        for (int up = 1; up <= COURSES && laid < have; up++) {
                            BlockPos next = head.m_6630_(up);
                            if (!level.m_8055_(next).m_60795_()) {
                                break;
                            }
                            level.m_46597_(next, course);
                            laid++;
                        }
                        // Because broken requires air directly above the head, any column reaching
                        // here with rubble lays at least one course.
                        if (laid > 0) {
                            rubble.put(want, have - laid);
                            spent.merge(want, laid, Integer::sum);
                            raised += laid;
                            // The fracture effect is shown at the centre of the block above the
                            // head, where the first new course went.
                            Sfx.fracture(level, Vec3.m_82512_(head.m_7494_()),
                                0.9, RAISING_GREY);
                        }
                        break; // next column, one shape per raising
                    }
                }
            }
            // Spend the rubble.
            for (var paid : spent.entrySet()) {
                // Each item's cost is taken from the matching drops in the order the box query
                // returned them.
                spendRubble(loose.stream()
                    .filter(drop -> drop.m_32055_().m_41720_() == paid.getKey()).toList(),
                    paid.getValue());
            }

            // Passing null as the player to m_5594_ leaves no one excluded from hearing the sound.
            Sfx.shockwave(level, at, 4.0, RAISING_GREY);
            level.m_5594_(null, middle, SoundEvents.f_12447_, SoundSource.BLOCKS, 1.0f, 0.6f);
            // The caster's message carries the total of blocks laid, which may be zero if no
            // column could be paid for.
            count(caster, "message.inkwright.raising.courses", raised);
        }

        /** A broken course: a breakable block with air above and its match beneath. */
        private static boolean broken(ServerLevel level, BlockPos pos) {
            BlockState here = level.m_8055_(pos);
            if (here.m_60795_() || here.m_60800_(level, pos) < 0.0f) {
                return false;
            }
            if (!level.m_8055_(pos.m_7494_()).m_60795_()) {
                return false;
            }
            // The block below must be the same block as the head, so a course is only rebuilt
            // where the stack already matches.
            return level.m_8055_(pos.m_7495_()).m_60713_(here.m_60734_());
        }

        /**
         * Takes howMany items from the given drops in list order; if they hold fewer than that,
         * the shortfall is left untaken.
         */
        private static void spendRubble(List<ItemEntity> loose,
                                        int howMany) {
            int left = howMany;
            for (var drop : loose) {
                if (left <= 0) {
                    return;
                }
                // The list arrives filtered by item, so this test only repeats the rubble rule for
                // safety of the cast.
                if (!(drop.m_32055_().m_41720_() instanceof BlockItem)) {
                    continue;
                }
                int taken = Math.min(left, drop.m_32055_().m_41613_());
                // Shrinks the drop's own stack in place; the item entity in the world loses the
                // items directly.
                drop.m_32055_().m_41774_(taken);
                left -= taken;
                // An emptied drop is discarded so no zero-count item entity is left lying in the
                // level.
                if (drop.m_32055_().m_41619_()) {
                    drop.m_146870_();
                }
            }
        }
    }

    // ---- Long Reading -----------------------------------------------------

    private static final class LongReading implements SpellEffects.Effect {
        /** How far down the long count reaches. */
        static final int DOWN = 64;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        /**
         * Tallies ore, containers, living non-players and standing workings into LAST_READING,
         * marks the column with arcs and reports the sum.
         */
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Cleared first, so lastReading always reflects this cast alone.
            LAST_READING.clear();
            BlockPos middle = BlockPos.m_274446_(at);
            // span is 24 / 3 = 8, giving 17 by 17 columns from 64 below to 16 above: 81 layers,
            // 23,409 block reads per cast.
            int span = (int) REACH / 3;
            // The ground's contents: ore blocks and containers in the column.
            for (int dx = -span; dx <= span; dx++) {
                for (int dz = -span; dz <= span; dz++) {
                    for (int dy = -DOWN; dy <= 16; dy++) {
                        BlockPos pos = middle.m_7918_(dx, dy, dz);
                        BlockState state = level.m_8055_(pos);
                        if (state.m_60795_()) {
                            continue;
                        }
                        // A block counts as ore only when it carries the tag f_144282_ and its
                        // m_7705_ string contains "ore"; both must hold.
                        if (state.m_204336_(BlockTags.f_144282_)
                            && state.m_60734_().m_7705_().contains("ore")) {
                            LAST_READING.merge("ore", 1, Integer::sum);
                        } else if (level.m_7702_(pos)
                            instanceof Container) {
                            LAST_READING.merge("container", 1, Integer::sum);
                        }
                    }
                }
            }
            // And the living things near the ground, players aside.
            for (var living : level.m_45976_(LivingEntity.class,
                new AABB(at, at).m_82400_(span))) {
                if (!(living instanceof Player)) {
                    LAST_READING.merge("living", 1, Integer::sum);
                }
            }
            // And how many workings are standing.
            LAST_READING.merge("standing", STANDING_WORKINGS.size(), Integer::sum);

            // Every kind is summed into one number; 3 ore, 1 container, 2 living and 1 standing
            // report 7.
            int total = 0;
            for (int found : LAST_READING.values()) {
                total += found;
            }
            // Mark the column read.
            for (int step = 0; step < DOWN / 8; step++) {
                Sfx.arc(level, at.m_82520_(0.0, -32.0 + step * 8.0, 0.0),
                    at.m_82520_(0.0, -32.0 + step * 8.0 + 6.0, 0.0), READING_BLUE);
            }
            Sfx.haze(level, at, 3.0, READING_BLUE, 60);
            count(caster, "message.inkwright.long_reading.found", total);
        }
    }

    // ---- Great Waking -----------------------------------------------------

    private static final class GreatWaking implements SpellEffects.Effect {
        /** Weft charge opened per chunk. */
        static final float PER_CHUNK = 12.0f;
        /** Health the caster spends per chunk woken. */
        static final float HEALTH_PER_CHUNK = 1.0f;
        /** The nine-chunk square. */
        static final int CHUNKS = 9;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Nine chunk positions come from offsetting the centre by -16, 0 and 16 on each axis,
            // one per neighbouring chunk.
            BlockPos middle = BlockPos.m_274446_(at);
            int woken = 0;
            for (int cx = -1; cx <= 1; cx++) {
                for (int cz = -1; cz <= 1; cz++) {
                    // The caster must have more than twice the cost before each chunk; at 3 health
                    // one chunk is woken and health drops to 2, after which the check stops every
                    // remaining chunk as well.
                    if (caster.m_21223_() <= HEALTH_PER_CHUNK * 2) {
                        break; // the caster holds back from their own death
                    }
                    BlockPos chunk = middle.m_7918_(cx * 16, 0, cz * 16);
                    // ChunkWeftCapability.restore receives PER_CHUNK for the chunk containing that
                    // offset position.
                    ChunkWeftCapability.restore(level, chunk, PER_CHUNK);
                    // Health is set directly rather than dealt as damage, so the cost comes off
                    // the caster's health with no damage source involved.
                    caster.m_21153_(caster.m_21223_() - HEALTH_PER_CHUNK);
                    woken++;
                    Sfx.shockwave(level, Vec3.m_82512_(chunk), 6.0, WAKING_GREEN);
                }
            }
            Sfx.fracture(level, caster.m_20182_(), 1.2, WAKING_GREEN);
            Sfx.haze(level, at, 8.0, WAKING_GREEN, 60);
            level.m_5594_(null, middle, SoundEvents.f_11736_,
                SoundSource.BLOCKS, 0.9f, 0.7f);
            // The report counts chunks actually woken, from 0 to 9.
            count(caster, "message.inkwright.great_waking.chunks", woken);
        }
    }

    // ---- Ossuary: lay the standing working -------------------------------

    private static final class Ossuary implements SpellEffects.Effect {
        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // lay returns null when 64 workings already stand; then nothing is shown and no
            // message is sent.
            if (lay(Standing.OSSUARY, level, caster, at, AN_HOUR) == null) {
                return;
            }
            // The bone circle marks itself at once.
            Sfx.arc(level, at, at.m_82520_(0.0, 3.0, 0.0), OSSUARY_BONE);
            Sfx.frost(level, at, 5.0, OSSUARY_BONE);
            Sfx.shockwave(level, at, 5.2, OSSUARY_BONE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12424_,
                SoundSource.BLOCKS, 0.8f, 0.5f);
            say(caster, "message.inkwright.ossuary.laid");
        }
    }

    // ---- Named Day --------------------------------------------------------

    private static final class NamedDay implements SpellEffects.Effect {
        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Hold the clock at the time it was named; the ticker keeps it there.
            if (lay(Standing.NAMED_DAY, level, caster, at, A_DAY) == null) {
                return;
            }
            level.m_8606_(A_DAY, 0, false, false); // clear weather for the day
            Sfx.burst(level, at.m_82520_(0.0, 6.0, 0.0), 3.0, NAMED_GOLD);
            Sfx.haze(level, at, 7.0, NAMED_GOLD, 60);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11700_,
                SoundSource.BLOCKS, 1.0f, 0.8f);
            say(caster, "message.inkwright.named_day.named");
        }
    }

    // ---- Great Binding ----------------------------------------------------

    private static final class GreatBinding implements SpellEffects.Effect {
        /** Ten minutes. */
        static final int HELD = TEN_MINUTES;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        /**
         * Picks the mob with the highest maximum health within the REACH cube, binds it, applies
         * two long effects, shows its sigil and names it to the caster.
         */
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The mightiest thing standing near, by maximum health.
            Mob held = null;
            // Starting at -1 lets any mob win the first comparison.
            float most = -1;
            for (Mob mob : level.m_45976_(Mob.class,
                new AABB(at, at).m_82400_(REACH))) {
                // Strictly greater, so on a tie the mob found earlier by the query is kept.
                if (mob.m_21233_() > most) {
                    most = mob.m_21233_();
                    held = mob;
                }
            }
            if (held == null) {
                say(caster, "message.inkwright.great_binding.nobody");
                return;
            }
            // The binding lasts HELD ticks from now; this game time is stored on the mob and in
            // BOUND so every later handler measures against the same end.
            long until = level.m_46467_() + HELD;
            // takeBound runs before the effects, so the mob is tagged and tracked in BOUND before
            // anything else is applied.
            takeBound(level, held, until);
            // Both effects last HELD ticks, the binding's full length, with amplifiers 6 and 4 and
            // both flags false.
            held.m_7292_(new MobEffectInstance(
                MobEffects.f_19597_, HELD, 6, false, false));
            held.m_7292_(new MobEffectInstance(
                MobEffects.f_19613_, HELD, 4, false, false));
            // The held thing's own standing sigil, under its own key.
            int key = boundKey(held.m_20148_());
            // The first sigil's life is reckoned from now toward the binding's end on the
            // BOUND_BEAT rhythm, the same rule the tick uses for later beats.
            int life = Sfx.standingLife(BOUND_BEAT, level.m_46467_(), until);
            try (Sfx.As as = Sfx.as(GREAT_BINDING, key, life)) {
                Sfx.arc(level, held.m_20182_().m_82520_(0.0, 1.0, 0.0), held.m_20182_(), BINDING_IRON);
            }
            Sfx.fracture(level, held.m_20182_(), 1.6, BINDING_IRON);
            level.m_5594_(null, held.m_20183_(),
                SoundEvents.f_11745_, SoundSource.BLOCKS, 1.0f, 0.5f);
            // The message names the held mob by its display name.
            named(caster, "message.inkwright.great_binding.held", held.m_5446_());
        }
    }

    // ---- Holding, end over end -------------------------------------------
    //
    // The Great Binding stills its mob through the shared stillness keep and
    // records it here. The ticker services each held mob once a second: while
    // the binding holds it shows the sigil on its beat; once the binding ends
    // or the mob is gone it releases the mob and closes the sigil.

    /** What the service loop keeps of one bound mob until its binding ends. */
    private record Bound(ResourceKey<Level> dimension, long until, Vec3 at,
                         long shown, boolean ended) {}

    /** Held things under the binding, by entity, serviced from the ticker. */
    private static final Map<UUID, Bound> BOUND = new HashMap<>();

    /** The Great Binding's standing sigil key for a held thing, one per held entity. */
    private static int boundKey(UUID mob) {
        // Same UUID gives the same key, which lets the sigil follow a mob across reloads and
        // dimension changes.
        return Sfx.standingKey(mob, "great_binding");
    }

    /**
     * The measuring workings' pin tags. A mob wearing one of these as well as
     * The Great Binding's own tag stays bound past the binding's end.
     */
    public static final List<String> PIN_TAGS = List.of("inkwright_long_measure", "inkwright_long_second");

    /** Whether a mob wearing The Great Binding's own tag is also wearing a measuring pin. */
    private static boolean owedButPinned(Mob mob) {
        // Uses the literal text of BOUND_TAG, and both that tag and a pin are needed; a mob with
        // only HELD_TAG and a pin is not pinned by this test.
        if (!mob.m_19880_().contains("inkwright.great_binding")) {
            return false;
        }
        // Either pin in PIN_TAGS is enough.
        for (String pin : PIN_TAGS) {
            if (mob.m_19880_().contains(pin)) {
                return true;
            }
        }
        return false;
    }

    /** The tag a mob carries when The Great Binding itself stilled it. */
    public static final String BOUND_TAG = "inkwright.great_binding";
    /** The tag every mob held by a binding carries. */
    public static final String HELD_TAG = "inkwright.great_binding.held";
    /** Where a held thing keeps its binding's ending game-time, in its persistent data. */
    public static final String BOUND_UNTIL = "InkwrightBoundUntil";
    /** The binding-sigil service beat, in ticks (a second). */
    private static final int BOUND_BEAT = 20;
    /** How far from the held thing a watcher must be for its sigil to show. */
    private static final double BOUND_REACH = 3.5;

    /**
     * Tags the mob, stores the end time on it, and puts or replaces its BOUND entry.
     */
    private static void takeBound(ServerLevel level, Mob mob, long until) {
        // The binding takes over the keep when it was already its own, when
        // the mob still has its AI, or when the mob is merely stilled.
        boolean ours = mob.m_19880_().contains(BOUND_TAG) || !mob.m_21525_()
            || mob.m_19880_().contains("inkwright.stilled");
        // When the binding does not take the keep, only HELD_TAG and the end time are set, and
        // release later removes neither BOUND_TAG nor adds the stilled tag.
        if (ours) {
            mob.m_20049_(BOUND_TAG);
            Stillness.still(mob);
        }
        mob.m_20049_(HELD_TAG);
        // Stored in persistent data so rejoinBound and carryBound can recover the end time after a
        // reload or conversion, when the BOUND entry may be gone.
        mob.getPersistentData().m_128356_(BOUND_UNTIL, until);
        // put replaces any entry for the same mob, so binding it again restarts the clock; shown
        // is set to now so settleBound does not redraw the sigil on this same tick.
        BOUND.put(mob.m_20148_(), new Bound(level.m_46472_(), until, mob.m_20182_(),
            level.m_46467_(), false));
    }

    /** Release one bound mob, lifting the keep the binding set. */
    public static void release(Mob mob) {
        // Only a mob the binding itself stilled loses BOUND_TAG; if m_21525_ still reports true
        // afterwards it is tagged as stilled, the third case takeBound treats as its own.
        if (mob.m_19880_().contains(BOUND_TAG)) {
            mob.m_20137_(BOUND_TAG);
            // Without the binding's own keep it is left as any stilled thing.
            if (mob.m_21525_()) {
                mob.m_20049_("inkwright.stilled");
            }
        }
        mob.m_20137_(HELD_TAG);
        // Removing the stored end time means a later join finds no binding to restore.
        mob.getPersistentData().m_128473_(BOUND_UNTIL);
        Stillness.release(mob);
    }

    // ---- Bound: settle its countdown over end -----------------------------

    /**
     * Settle every live binding: while it holds, show its sigil on the beat;
     * once its time comes or the mob dies, release the mob and close the
     * sigil. A bound thing that can no longer be found closes its sigil and is
     * dropped.
     */
    public static void settleBound(MinecraftServer server, long now) {
        // Iterator removal lets entries be dropped while walking the map; the tick calls this once
        // per tick after the journal trim.
        for (var it = BOUND.entrySet().iterator(); it.hasNext();) {
            var entry = it.next();
            Bound bound = entry.getValue();
            ServerLevel level = server.m_129880_(bound.dimension());
            // If the dimension is gone the entry is dropped without closing its sigil, since there
            // is no level to close it in.
            if (level == null) {
                it.remove();
                continue;
            }
            int key = boundKey(entry.getKey());
            // The mob is looked up by UUID each tick; unloaded or removed mobs fall into this
            // branch.
            if (!(level.m_8791_(entry.getKey()) instanceof Mob held)) {
                // Gone: close the sigil once, then retire the entry.
                if (!bound.ended()) {
                    Sfx.unstand(level, bound.at(), GREAT_BINDING, key, BOUND_REACH);
                }
                it.remove();
                continue;
            }
            // A binding is over once the mob is dead or game time reaches its end; at until = 1000
            // it is over at now = 1000, not 999.
            boolean over = !held.m_6084_() || now >= bound.until();
            // A pinned mob stays bound past the binding's end; only its sigil closes.
            if (over && held.m_6084_() && owedButPinned(held)) {
                if (!bound.ended()) {
                    Sfx.unstand(level, held.m_20182_(), GREAT_BINDING, key, BOUND_REACH);
                    entry.setValue(new Bound(bound.dimension(), bound.until(), held.m_20182_(),
                        bound.shown(), true));
                }
                continue;
            }
            // An unpinned binding that is over releases the mob and closes the sigil unless it was
            // already closed, then drops the entry.
            if (over) {
                release(held);
                if (!bound.ended()) {
                    Sfx.unstand(level, held.m_20182_(), GREAT_BINDING, key, BOUND_REACH);
                }
                it.remove();
                continue;
            }
            // Show the sigil on its beat while the thing is watched.
            if (!bound.ended() && now != bound.shown() && Sfx.onBeat(now, BOUND_BEAT, key)
                && Sfx.watched(level, held.m_20182_(), BOUND_REACH)) {
                Vec3 feet = held.m_20182_();
                int life = Sfx.standingLife(BOUND_BEAT, now, bound.until());
                try (Sfx.As as = Sfx.as(GREAT_BINDING, key, life)) {
                    Sfx.arc(level, feet.m_82520_(0.0, 1.0, 0.0), feet, BINDING_IRON);
                }
                // Records when and where it was drawn, so a later close happens where the mob was
                // last shown.
                entry.setValue(new Bound(bound.dimension(), bound.until(), feet, now, false));
            }
        }
    }

    // ---- Bound: a held thing rejoins the world ------------------------------

    /** A held thing joins a level, for instance after loading or changing dimension. */
    @SubscribeEvent
    public static void onBoundJoin(EntityJoinLevelEvent event) {
        // Only server-side joins of mobs are passed on; rejoinBound ignores mobs without the
        // binding's tags.
        if (event.getLevel() instanceof ServerLevel level
            && event.getEntity() instanceof Mob mob) {
            rejoinBound(level, mob);
        }
    }

    /**
     * The join body, testable without an event. A held thing whose binding
     * still holds is tracked again in its new level; one whose binding has
     * passed is let go unless it is pinned.
     */
    public static void rejoinBound(ServerLevel level, Mob mob) {
        // Mobs with neither tag are not bindings and are left alone.
        if (!mob.m_19880_().contains(HELD_TAG) && !mob.m_19880_().contains(BOUND_TAG)) {
            return;
        }
        UUID id = mob.m_20148_();
        // A missing end time reads as Long.MIN_VALUE, so the binding counts as over and the mob is
        // released unless pinned.
        long until = mob.getPersistentData().m_128441_(BOUND_UNTIL)
            ? mob.getPersistentData().m_128454_(BOUND_UNTIL) : Long.MIN_VALUE;
        boolean over = level.m_46467_() >= until;
        // Close whatever sigil the old level was still showing for it.
        Bound was = BOUND.remove(id);
        // The old sigil is closed when the binding has ended or the mob arrived in a different
        // dimension; the close is sent to the level it left.
        if (was != null && !was.ended() && (over || !was.dimension().equals(level.m_46472_()))) {
            ServerLevel left = level.m_7654_().m_129880_(was.dimension());
            if (left != null) {
                Sfx.unstand(left, was.at(), GREAT_BINDING, boundKey(id), BOUND_REACH);
            }
        }
        // An over, unpinned binding releases the mob without re-adding it to BOUND.
        if (over && !owedButPinned(mob)) {
            release(mob);
            return;
        }
        // shown is kept only for a rejoin in the same dimension; otherwise MIN_VALUE lets the next
        // beat draw at once.
        long shown = was != null && was.dimension().equals(level.m_46472_())
            ? was.shown() : Long.MIN_VALUE;
        // ended is set to over, so a pinned mob past its time is tracked again with its sigil
        // closed.
        BOUND.put(id, new Bound(level.m_46472_(), until, mob.m_20182_(), shown, over));
    }


    // ---- Bound: a held thing changes what it is ----------------------------

    /**
     * A held thing converts into another mob; without this its binding would
     * stay with the old body. The successor inherits the tags and the
     * binding's clock.
     */
    @SubscribeEvent
    public static void onBoundConverted(
        LivingConversionEvent.Post event) {
        // Only mob-to-mob conversions on a server level carry a binding.
        if (event.getEntity() instanceof Mob from
            && event.getOutcome() instanceof Mob to
            && to.m_9236_() instanceof ServerLevel level) {
            carryBound(level, from, to);
        }
    }

    /** The conversion body, testable without an event. */
    public static void carryBound(ServerLevel level, Mob from, Mob to) {
        // Carry whichever keep the thing had: The Great Binding's own, or
        // only the held tag.
        boolean ours = from.m_19880_().contains(BOUND_TAG);
        // A mob with neither tag has nothing to carry.
        if (!ours && !from.m_19880_().contains(HELD_TAG)) {
            return;
        }
        long until = from.getPersistentData().m_128441_(BOUND_UNTIL)
            ? from.getPersistentData().m_128454_(BOUND_UNTIL) : Long.MIN_VALUE;
        // An expired binding is not carried: when the old mob was held by the binding's own keep,
        // the successor gets m_21557_(false) and no tags.
        if (level.m_46467_() >= until) {
            if (ours) {
                to.m_21557_(false);
            }
            return; // nothing to owe it any more
        }
        // Only the binding's own keep passes BOUND_TAG and m_21557_(true) to the successor; a
        // merely held mob passes HELD_TAG alone.
        if (ours) {
            to.m_20049_(BOUND_TAG);
            to.m_21557_(true);
        }
        to.m_20049_(HELD_TAG);
        to.getPersistentData().m_128356_(BOUND_UNTIL, until);
        // The successor starts with shown at MIN_VALUE so its sigil can be drawn on the first
        // matching beat; the old body's entry stays until settleBound no longer finds it.
        BOUND.put(to.m_20148_(),
            new Bound(level.m_46472_(), until, to.m_20182_(), Long.MIN_VALUE, false));
    }

    /** Forget every held thing without releasing any. */
    public static void dropBound() {
        // No mob is released: tags and the stored end time stay on the mobs, so a later join is
        // handled by rejoinBound.
        BOUND.clear();
    }

    /** The live binding count. */
    public static int boundCount() {
        return BOUND.size();
    }

    /**
     * Close every held thing's sigil, release each one that is not pinned,
     * and forget them all.
     */
    private static void letGoOfTheBound() {
        // With no running server nothing can be found, so the map is just cleared.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (var entry : BOUND.entrySet()) {
                ServerLevel level = server.m_129880_(entry.getValue().dimension());
                if (level != null && level.m_8791_(entry.getKey()) instanceof Mob held) {
                    if (!entry.getValue().ended()) {
                        Sfx.unstand(level, held.m_20182_(), GREAT_BINDING,
                            boundKey(entry.getKey()), BOUND_REACH);
                    }
                    // A living pinned mob stays bound.
                    if (!(held.m_6084_() && owedButPinned(held))) {
                        release(held);
                    }
                }
            }
        }
        // Entries whose level or mob could not be found are forgotten without release.
        BOUND.clear();
    }

    // ---- Reckoning of Ground ---------------------------------------------

    private static final class ReckoningOfGround implements SpellEffects.Effect {
        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The reckoning: count the chunks nearby whose Weft refuses even
            // an empty draw.
            int fallow = 0;
            BlockPos middle = BlockPos.m_274446_(at);
            // Checks a five-by-five square of chunk positions 16 blocks apart, so the report
            // ranges from 0 to 25.
            for (int cx = -2; cx <= 2; cx++) {
                for (int cz = -2; cz <= 2; cz++) {
                    BlockPos chunk = middle.m_7918_(cx * 16, 0, cz * 16);
                    // A draw of zero that still fails marks the chunk as fallow.
                    if (!ChunkWeftCapability
                        .tryDraw(level, chunk, 0.0f)) {
                        fallow++;
                    }
                }
            }
            Sfx.haze(level, at, 6.0, RECKONING_INK, 60);
            Sfx.shockwave(level, at, 6.4, RECKONING_INK);
            level.m_5594_(null, middle, SoundEvents.f_11713_, SoundSource.BLOCKS, 1.0f, 0.7f);
            count(caster, "message.inkwright.reckoning_of_ground.fallow", fallow);
        }
    }

    // ---- Anchoring --------------------------------------------------------

    private static final class Anchoring implements SpellEffects.Effect {
        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Every break and place within reach is refused while it stands
            // (the block listeners cancel them).
            if (lay(Standing.ANCHORING, level, caster, at, A_DAY) == null) {
                return;
            }
            // The working marks it: four anchors at the region's corners.
            Sfx.fracture(level, at, 2.4, ANCHOR_STONE);
            Sfx.arc(level, at, at.m_82520_(0.0, 12.0, 0.0), ANCHOR_STONE);
            // Corners 0 to 3 go to (-8, -8), (8, -8), (8, 8) and (-8, 8), since REACH / 3 is 8.
            for (int corner = 0; corner < 4; corner++) {
                double x = corner == 0 || corner == 3 ? -REACH / 3 : REACH / 3;
                double z = corner < 2 ? -REACH / 3 : REACH / 3;
                Sfx.burst(level, at.m_82520_(x, 0.0, z), 0.8, ANCHOR_STONE);
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12200_,
                SoundSource.BLOCKS, 1.0f, 0.4f);
            say(caster, "message.inkwright.anchoring.set");
        }
    }

    // ---- Second Sun -------------------------------------------------------

    private static final class SecondSun implements SpellEffects.Effect {
        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // A second sun over the ground: monsters are refused spawns under
            // it while it stands, and the ticker keeps it burning.
            if (lay(Standing.SECOND_SUN, level, caster, at, A_DAY) == null) {
                return;
            }
            // The flame, burst and glare sit SECOND_SUN_HEIGHT, 10 blocks, above the point, the
            // same height shine uses.
            Sfx.flame(level, at.m_82520_(0.0, SECOND_SUN_HEIGHT, 0.0), 2.6, SECOND_SUN_AMBER, 60);
            Sfx.burst(level, at.m_82520_(0.0, SECOND_SUN_HEIGHT, 0.0), 4.0, SECOND_SUN_AMBER);
            Sfx.glare(level, at.m_82520_(0.0, SECOND_SUN_HEIGHT, 0.0),
                Screen.Glare.SUN, REACH * 2, SECOND_SUN_AMBER, 50);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11874_,
                SoundSource.BLOCKS, 1.0f, 0.5f);
            say(caster, "message.inkwright.second_sun.lit");
        }
    }

    // ---- Deep Delving -----------------------------------------------------

    private static final class DeepDelving implements SpellEffects.Effect {
        /** The column's radius in blocks. */
        static final int ACROSS = 5;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Clears a disc of radius 5 from the cast height down to the level's m_141937_ height,
            // inclusive, and reports how many blocks went.
            BlockPos middle = BlockPos.m_274446_(at);
            int taken = 0;
            for (int y = middle.m_123342_(); y >= level.m_141937_(); y--) {
                for (int dx = -ACROSS; dx <= ACROSS; dx++) {
                    for (int dz = -ACROSS; dz <= ACROSS; dz++) {
                        // Radius 5 keeps 81 of the 121 offsets per layer; the description shows
                        // the width as 11.
                        if (dx * dx + dz * dz > ACROSS * ACROSS) {
                            continue; // a column, not a room
                        }
                        BlockPos pos = new BlockPos(middle.m_123341_() + dx, y, middle.m_123343_() + dz);
                        BlockState was = level.m_8055_(pos);
                        if (was.m_60795_() || was.m_60800_(level, pos) < 0) {
                            continue; // leave air and unbreakable blocks alone
                        }
                        // The stone is removed outright; nothing drops.
                        level.m_46597_(pos,
                            Blocks.f_50016_.m_49966_());
                        // taken counts only blocks actually cleared; air and negative-hardness
                        // blocks are skipped.
                        taken++;
                    }
                }
            }
            Sfx.fracture(level, at, 6.0, DELVING_DARK);
            Sfx.shake(level, at, 0.6f, 8.0, 40);
            // Sound and shake play after the whole column is cleared.
            level.m_5594_(null, middle, SoundEvents.f_12442_,
                SoundSource.BLOCKS, 1.0f, 0.3f);
            count(caster, "message.inkwright.deep_delving.taken", taken);
        }
    }

    // ---- Mending of the Land ---------------------------------------------

    private static final class MendingOfTheLand implements SpellEffects.Effect {
        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Walk the journal back, newest first: every change in this
            // dimension, within the window and within reach, is restored and
            // struck from the journal.
            long now = level.m_46467_();
            // The journal is copied because matched changes are removed from it during the walk.
            List<Change> ordered = new ArrayList<>(JOURNAL);
            int mended = 0;
            // Newest first means the oldest change at a spot is restored last and wins: stone
            // broken and then dirt placed on the air restores air first, then stone, leaving the
            // state before both edits.
            for (int i = ordered.size() - 1; i >= 0; i--) {
                Change change = ordered.get(i);
                if (!change.where().equals(level.m_46472_())) {
                    continue;
                }
                // Entries older than the window are skipped here as well as trimmed by the tick.
                if (now - change.when() > JOURNAL_WINDOW) {
                    continue;
                }
                // Reach is measured from the centre of the changed block, squared against 576.
                if (Vec3.m_82512_(change.pos()).m_82557_(at) > REACH * REACH) {
                    continue;
                }
                // Restored directly with m_46597_, so the block event listeners and remember are
                // not involved.
                level.m_46597_(change.pos(), change.was());
                // Each mended change leaves the journal, so a second casting does not redo it.
                JOURNAL.remove(change);
                mended++;
            }
            Sfx.haze(level, at, 7.0, MENDING_TEAL, 60);
            Sfx.shockwave(level, at, 7.4, MENDING_TEAL);
            Sfx.frost(level, at, 5.0, MENDING_TEAL);
            // The screen's key mixes dimension, point, caster and game time, so separate mendings
            // get separate screens.
            int mend = Sfx.standingKey(level.m_46472_(), at,
                caster.m_20148_(), now);
            try (Sfx.As ignored = Sfx.as(MENDING_OF_THE_LAND, mend, MEND_TICKS)) {
                Sfx.screen(level, at, Screen.Grade.MEND,
                    7.4, MENDING_TEAL, MEND_TICKS);
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12376_,
                SoundSource.BLOCKS, 1.0f, 0.6f);
            count(caster, "message.inkwright.mending_of_the_land.mended", mended);
        }
    }

    // ---- Calling Down -----------------------------------------------------

    private static final class CallingDown implements SpellEffects.Effect {
        /** Ticks of warning before the fall — ninety seconds. */
        static final int WARNING = 36 * 50;
        /** Damage dealt at the centre of the fall. */
        static final float BLOW = 24.0f;
        /** The crater's radius in blocks. */
        static final int CRATER = 13;
        /** The crater's depth in blocks. */
        static final int DEPTH = 6;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The star falls after the warning; the ticker lands it.
            FALLING.add(new Meteor(level.m_46472_(), at,
                level.m_46467_() + WARNING, caster.m_20148_(), false));
            // The warning itself: the ground scorched where the star will
            // land and a line down from the sky above it.
            Sfx.scorch(level, at, 5.0, CALLING_EMBER);
            Sfx.shockwave(level, at, 5.4, CALLING_EMBER);
            Sfx.decal(level, at, GroundDecal.Pattern.CIRCLE, 7.0, 60, CALLING_EMBER, WARNING);
            Sfx.arc(level, at.m_82520_(0.0, 40.0, 0.0), at, CALLING_EMBER);
            Sfx.burst(level, at.m_82520_(0.0, 40.0, 0.0), 2.2, CALLING_EMBER);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11860_,
                SoundSource.BLOCKS, 1.0f, 0.4f);
            // WARNING / 20 = 90 is the number of seconds reported to the caster.
            count(caster, "message.inkwright.calling_down.warning", WARNING / 20);
        }
    }

    /** A star in the air, landing later. */
    private record Meteor(ResourceKey<Level> where, Vec3 at, long lands,
                          UUID by, boolean shown) {
        /**
         * Records are immutable, so the tick swaps in this copy with shown true to spawn the stone
         * only once.
         */
        Meteor seen() {
            return new Meteor(where, at, lands, by, true);
        }
    }

    /**
     * Filled by Calling Down, drained by the tick as stars land or their dimension disappears, and
     * cleared on server stop.
     */
    private static final List<Meteor> FALLING = new ArrayList<>();

    /** The reach over which a landed star's warning is closed. */
    private static final double WARNING_REACH = 4.0;

    /** The beat a standing working acts on. */
    private static final int BEAT = 20;

    /** Named Day's shown reach. */
    private static final double NAMED_DAY_REACH = 7.0;

    /** Winter's reach. */
    private static final double WINTER_REACH = 8.0;

    /** Settling's shown reach. */
    private static final double SETTLING_REACH = 7.0;

    /** Long Night's least shown reach. */
    private static final double LONG_NIGHT_REACH = 9.0;

    /** Second Sun's height above its ground. */
    private static final double SECOND_SUN_HEIGHT = 10.0;

    /** Most struck marks one ward sweep shows. */
    private static final int WARD_HITS = 4;

    /** How the ward's dome is flattened vertically. */
    private static final double WARD_RISE = 0.66;

    /** A falling star's standing key. */
    private static int meteorKey(Meteor meteor) {
        // The key uses only fields seen() leaves untouched, so the scorch beats and the landing
        // close share one key.
        return Sfx.standingKey(meteor.where(), meteor.at(),
            meteor.lands(), meteor.by());
    }

    // ---- Court: reveal every player near -----------------------------------

    private static final class Court implements SpellEffects.Effect {
        /** Reach for a player to answer, in blocks. */
        static final int WITHIN = 1000;
        /** The outline shows for half a minute. */
        static final int SHOWN = 30 * 20;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int called = 0;
            // Every player in this level within 1000 blocks answers, the caster included when
            // within range.
            for (ServerPlayer wright : level.m_6907_()) {
                if (wright.m_20182_().m_82557_(at)
                    > (double) WITHIN * WITHIN) {
                    continue;
                }
                // The outline lasts SHOWN, 600 ticks.
                Outline.reveal(level, COURT,
                    wright, Outline.Style.LINE, COURT_PALE, SHOWN);
                Sfx.arc(level, wright.m_20182_(),
                    wright.m_20182_().m_82520_(0.0, 12.0, 0.0), COURT_PALE);
                called++;
            }
            // lastCourtSize returns this until the next Court or forgetAll.
            lastCourt = called;
            Sfx.haze(level, at, 6.0, COURT_PALE, 60);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11700_,
                SoundSource.BLOCKS, 1.0f, 1.4f);
            count(caster, "message.inkwright.court.called", called);
        }
    }

    // ---- Winter: call the season -----------------------------------------

    private static final class Winter implements SpellEffects.Effect {
        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The ticker sweeps the stretch each beat for ten minutes:
            // surface water freezes and the living within reach are slowed.
            if (lay(Standing.WINTER, level, caster, at, TEN_MINUTES) == null) {
                return;
            }
            Sfx.frost(level, at, 8.0, WINTER_WHITE);
            Sfx.haze(level, at, 8.4, WINTER_WHITE, 60);
            Sfx.smoke(level, at, 6.0, WINTER_WHITE, 60);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144204_,
                SoundSource.BLOCKS, 1.0f, 0.4f);
            say(caster, "message.inkwright.winter.come");
        }
    }

    // ---- Great Ward: turn the hostile away -------------------------------

    private static final class GreatWard implements SpellEffects.Effect {
        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The dome's radius is the working's reach; the ticker turns
            // hostiles outward for an hour.
            if (lay(Standing.GREAT_WARD, level, caster, at, AN_HOUR) == null) {
                return;
            }
            // Show the dome at once.
            for (Laid laid : STANDING_WORKINGS) {
                if (laid.what() == Standing.GREAT_WARD
                    && laid.at().equals(at) && laid.by().equals(caster.m_20148_())) {
                    wardShell(level, laid);
                }
            }
            Sfx.shockwave(level, at, 9.0, WARD_SHELL);
            // The burst sits REACH / 4, 6 blocks, above the point.
            Sfx.burst(level, at.m_82520_(0.0, REACH / 4, 0.0), 6.0, WARD_SHELL);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11739_,
                SoundSource.BLOCKS, 1.0f, 0.6f);
            say(caster, "message.inkwright.great_ward.raised");
        }
    }

    // ---- Reforging --------------------------------------------------------

    private static final class Reforging implements SpellEffects.Effect {
        /** The reforging costs a quarter of the tool's durability. */
        static final int FLAW = 4;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The caster's stack from m_21205_ is the one reforged; an empty one stops the spell
            // with a message.
            ItemStack held = caster.m_21205_();
            if (held.m_41619_()) {
                say(caster, "message.inkwright.reforging.empty");
                return;
            }
            // A stack with no enchantments stops the spell with its own message.
            Map<Enchantment, Integer> on = EnchantmentHelper.m_44831_(held);
            if (on.isEmpty()) {
                say(caster, "message.inkwright.reforging.plain");
                return;
            }
            // Step the first enchantment found one level up.
            Map<Enchantment, Integer> after = new LinkedHashMap<>(on);
            // The first key in the map's iteration order is raised; with several enchantments the
            // choice follows that order.
            Enchantment first = on.keySet().iterator().next();
            // The new level is the old plus one, with no cap applied here.
            after.put(first, on.get(first) + 1);
            EnchantmentHelper.m_44865_(after, held);
            // The price: the tool takes damage, but never breaks.
            if (held.m_41763_()) {
                held.m_41721_(Math.min(held.m_41776_() - 1,
                    held.m_41773_() + held.m_41776_() / FLAW));
            }
            Sfx.flame(level, at, 1.6, REFORGE_COPPER, 60);
            Sfx.fracture(level, at, 1.4, REFORGE_COPPER);
            Sfx.burst(level, at, 2.0, REFORGE_COPPER);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11671_,
                SoundSource.BLOCKS, 1.0f, 0.6f);
            // The message names the reforged stack by its display name.
            named(caster, "message.inkwright.reforging.remade", held.m_41786_());
        }
    }

    // ---- Homecoming: every player near, to you ------------------------------

    private static final class Homecoming implements SpellEffects.Effect {
        /** How far a homecoming reaches, in blocks. */
        static final int ASKED = 48;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Every other player within reach is drawn to the spot.
            int brought = 0;
            for (ServerPlayer coming : level.m_6907_()) {
                // The caster is skipped, and others must be within 48 blocks, compared as squared
                // distance against 2304.
                if (coming == caster
                    || coming.m_20182_().m_82557_(at) > ASKED * ASKED) {
                    continue;
                }
                Sfx.arc(level, coming.m_20182_(), at, HOMECOMING_JADE);
                // Kickback.put is given the placement point for each player drawn in.
                Kickback.put(coming, at);
                Sfx.burst(level, at, 1.6, HOMECOMING_JADE);
                brought++;
            }
            Sfx.shockwave(level, at, 4.0, HOMECOMING_JADE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144243_,
                SoundSource.BLOCKS, 1.0f, 0.7f);
            count(caster, "message.inkwright.homecoming.brought", brought);
        }
    }

    // ---- Long Night: night set over a stretch ----------------------------

    private static final class LongNight implements SpellEffects.Effect {
        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Night over this region: the ticker blinds the living within it.
            Laid laid = lay(Standing.LONG_NIGHT, level, caster, at, TEN_MINUTES);
            // The night screen is laid at once rather than on the first beat, up to a second
            // later. Nothing is shown when lay refused the working.
            if (laid == null) {
                return;
            }
            // nightFalls and putOut draw the night screen under the same key, so the beat's screen
            // replaces this first one.
            nightFalls(level, laid);
            Sfx.smoke(level, at, 9.0, NIGHT_BLACK, 60);
            Sfx.haze(level, at, 9.4, NIGHT_BLACK, 60);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12563_,
                SoundSource.BLOCKS, 0.7f, 0.4f);
            say(caster, "message.inkwright.long_night.fallen");
        }
    }

    // ---- Settling: stasis over a stretch --------------------------------

    private static final class Settling implements SpellEffects.Effect {
        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Stop everything but players within reach now; the ticker keeps
            // them still for a minute.
            if (lay(Standing.SETTLING, level, caster, at, A_MINUTE) == null) {
                return;
            }
            int caught = 0;
            // The predicate accepts every entity in the REACH cube; players are skipped in the
            // loop.
            for (Entity mote : level.m_6249_((Entity) null,
                new AABB(at, at).m_82400_(REACH),
                entity -> true)) {
                if (mote instanceof Player) {
                    continue; // a working that stopped its caster would be a trap
                }
                // Velocity is zeroed and f_19812_ set, the same hold the tick repeats each beat.
                mote.m_20256_(Vec3.f_82478_);
                mote.f_19812_ = true;
                Sfx.burst(level, mote.m_20182_(), 0.4, SETTLING_SLATE);
                caught++;
            }
            Sfx.frost(level, at, 7.0, SETTLING_SLATE);
            Sfx.shockwave(level, at, 7.4, SETTLING_SLATE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11668_,
                SoundSource.BLOCKS, 0.8f, 0.4f);
            // caught counts non-player entities stopped at the moment of casting, not those
            // entering later.
            count(caster, "message.inkwright.settling.caught", caught);
        }
    }

    // ---- The Answer of the Ground: changes and workings, read as one -----

    private static final class AnswerOfTheGround implements SpellEffects.Effect {
        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Count the journalled changes within reach and the standing
            // workings holding this spot, as one report.
            int changes = 0;
            // Counts every journalled change in this dimension within reach; age is bounded by the
            // tick's trimming.
            for (Change change : JOURNAL) {
                if (change.where().equals(level.m_46472_())
                    && Vec3.m_82512_(change.pos()).m_82557_(at) <= REACH * REACH) {
                    changes++;
                }
            }
            int over = 0;
            // Standing workings of any kind whose reach covers the point are counted.
            for (Laid laid : STANDING_WORKINGS) {
                if (laid.holds(level, at)) {
                    over++;
                }
            }
            // Five arcs, each 2 blocks tall, stepping 4 down: -4 to -2 for layer 1 through -20 to
            // -18 for layer 5.
            for (int layer = 1; layer <= 5; layer++) {
                Sfx.arc(level, at.m_82520_(0.0, -layer * 4.0, 0.0), at.m_82520_(0.0, -layer * 4.0 + 2.0, 0.0), ANSWER_UMBER);
            }
            Sfx.haze(level, at, 4.0, ANSWER_UMBER, 60);
            Sfx.fracture(level, at, 3.0, ANSWER_UMBER);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144212_,
                SoundSource.BLOCKS, 1.0f, 0.5f);
            // Changes and workings are reported as one sum; 5 changes under 2 workings report 7.
            count(caster, "message.inkwright.answer_of_the_ground.read", changes + over);
        }
    }

    // ---- The ticks: standing workings and stars in the air ----------------

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Standing workings: each acts on its beat until its time passes.
        for (var it = STANDING_WORKINGS.iterator(); it.hasNext();) {
            Laid laid = it.next();
            ServerLevel level = event.getServer().m_129880_(laid.where());
            // A working whose dimension is gone is dropped without a close; one whose time has
            // passed is closed where it stood, then removed.
            if (level == null || level.m_46467_() >= laid.until()) {
                // Its ending, closed where it stood.
                if (level != null) {
                    unstand(level, laid);
                }
                it.remove();
                continue;
            }
            // Named Day runs every tick so the clock never drifts; the rest act when their level's
            // game time is a multiple of 20.
            if (laid.what() != Standing.NAMED_DAY && level.m_46467_() % BEAT != 0) {
                continue;
            }
            switch (laid.what()) {
                case NAMED_DAY -> holdTheDay(level, laid);
                case WINTER -> freeze(level, laid);
                case LONG_NIGHT -> putOut(level, laid);
                case SETTLING -> hold(level, laid);
                case GREAT_WARD -> turnAway(level, laid);
                case SECOND_SUN -> shine(level, laid);
                // Ossuary and Anchoring fall here and do nothing on the tick.
                default -> {
                }
            }
        }
        // Stars in the air: the warning, then the fall.
        for (var it = FALLING.listIterator(); it.hasNext();) {
            Meteor meteor = it.next();
            ServerLevel level = event.getServer().m_129880_(meteor.where());
            if (level == null) {
                it.remove();
                continue;
            }
            // left is ticks until landing by the star's own level clock; at zero or below it lands
            // this tick and is removed.
            long left = meteor.lands() - level.m_46467_();
            if (left <= 0) {
                land(level, meteor);
                it.remove();
                continue;
            }
            // Shortly before landing, the stone itself is spawned at the
            // landing spot; until then the scorch is renewed on the beat.
            if (!meteor.shown() && left <= 170) {
                var stone = ModEntities.FORGED_OBJECT.get().m_20615_(level);
                if (stone != null) {
                    stone.m_7678_(meteor.at().f_82479_, meteor.at().f_82480_, meteor.at().f_82481_,
                        level.f_46441_.m_188501_() * 360f, 0f);
                    stone.setDefinition("calling_stone");
                    stone.setScale(7.0f);
                    stone.setLifetime(170);
                    level.m_7967_(stone);
                }
                // Setting the seen copy through the list iterator keeps the stone from being
                // spawned again.
                it.set(meteor.seen());
                continue;
            }
            // The scorch is renewed whenever the remaining ticks are a multiple of 20, before and
            // after the stone appears.
            if (left % 20 == 0) {
                int key = meteorKey(meteor);
                int life = Sfx.standingLife(20, level.m_46467_(), meteor.lands());
                try (Sfx.As ignored = Sfx.as(CALLING_DOWN, key, life)) {
                    Sfx.scorch(level, meteor.at(), 4.0, CALLING_EMBER);
                }
            }
        }
        // Journal ages are all measured against the game time of the level from m_129783_,
        // whichever dimension an entry came from.
        long now = event.getServer().m_129783_().m_46467_();
        // Trims from the oldest end until the size is within 8192 and the oldest entry is no more
        // than 72,000 ticks old.
        while (!JOURNAL.isEmpty() && (JOURNAL.size() > JOURNAL_CAP
            || now - JOURNAL.peekFirst().when() > JOURNAL_WINDOW)) {
            JOURNAL.pollFirst();
        }
        // The Great Binding: settle each live binding.
        settleBound(event.getServer(), now);
    }

    /**
     * A standing working's own key, shared by its beats and its ending so
     * they replace one another rather than stacking.
     */
    private static int keyOf(Laid laid) {
        // Built from fields fixed at laying, so every beat and the closing unstand address the
        // same visual.
        return Sfx.standingKey(laid.where(), laid.at(),
            laid.until(), laid.by(), laid.what());
    }

    /** A standing working's ending, closed where it stood. */
    private static void unstand(ServerLevel level, Laid laid) {
        // Each kind closes over its own reach: fixed values for Named Day, Winter and Settling, 13
        // for Second Sun, the working's reach for the ward, and max(9, reach) for Long Night,
        // which is 24 here.
        switch (laid.what()) {
            case NAMED_DAY -> Sfx.unstand(level, laid.at(), NAMED_DAY,
                keyOf(laid), NAMED_DAY_REACH);
            case WINTER -> Sfx.unstand(level, laid.at(), WINTER,
                keyOf(laid), WINTER_REACH);
            case LONG_NIGHT -> Sfx.unstand(level, laid.at(), LONG_NIGHT,
                keyOf(laid), Math.max(LONG_NIGHT_REACH, laid.reach()));
            case SETTLING -> Sfx.unstand(level, laid.at(), SETTLING,
                keyOf(laid), SETTLING_REACH);
            case GREAT_WARD -> Sfx.unstand(level, laid.at(), GREAT_WARD,
                keyOf(laid), laid.reach());
            case SECOND_SUN -> Sfx.unstand(level, laid.at(), SECOND_SUN,
                keyOf(laid), 13.0);
            // Ossuary and Anchoring show no standing visual, so nothing needs closing.
            default -> { }
        }
    }

    /** Named Day: hold the day time where it was named. */
    private static void holdTheDay(ServerLevel level, Laid laid) {
        // Restores the day time recorded at laying every tick.
        level.m_8615_(laid.dayNamed());
        // The visuals are refreshed once a second even though the clock is held every tick.
        if (level.m_46467_() % 20 == 0) {
            int key = keyOf(laid);
            int life = Sfx.standingLife(20, level.m_46467_(), laid.until());
            try (Sfx.As ignored = Sfx.as(NAMED_DAY, key, life)) {
                Sfx.haze(level, laid.at(), NAMED_DAY_REACH, NAMED_GOLD, 60);
                Sfx.sky(level, laid.at(), Screen.Grade.CLEARING,
                    35.0, REACH * 2, NAMED_GOLD, life);
            }
        }
    }

    /** Winter: freeze the stretch a little each beat. */
    private static void freeze(ServerLevel level, Laid laid) {
        BlockPos middle = BlockPos.m_274446_(laid.at());
        // span is the working's reach, 24; the scan steps 3 blocks, giving 17 by 17 columns.
        int span = (int) laid.reach();
        int frozen = 0;
        // At most 12 blocks freeze per beat, so a large stretch freezes a little more each second.
        for (int dx = -span; dx <= span && frozen < 12; dx += 3) {
            for (int dz = -span; dz <= span && frozen < 12; dz += 3) {
                // The heightmap gives the first position above the top motion-blocking block, and
                // stepping down reaches that top block itself.
                BlockPos pos = level.m_5452_(
                    Heightmap.Types.MOTION_BLOCKING,
                    middle.m_7918_(dx, 0, dz)).m_7495_();
                // Only a top block holding fluid f_76193_ is replaced, with the default state of
                // Blocks.f_50126_.
                if (level.m_6425_(pos).m_76152_()
                    == Fluids.f_76193_) {
                    level.m_46597_(pos, Blocks.f_50126_.m_49966_());
                    frozen++;
                }
            }
        }
        // Every living entity in the REACH cube, players included, gets 40 ticks of the slowing
        // effect, renewed every 20 so it never lapses while Winter stands.
        for (LivingEntity living : level.m_45976_(LivingEntity.class,
            new AABB(laid.at(), laid.at()).m_82400_(laid.reach()))) {
            living.m_7292_(new MobEffectInstance(
                MobEffects.f_19597_, 40, 2, false, false));
        }
        int key = keyOf(laid);
        int life = Sfx.standingLife(20, level.m_46467_(), laid.until());
        try (Sfx.As ignored = Sfx.as(WINTER, key, life)) {
            Sfx.frost(level, laid.at(), WINTER_REACH, WINTER_WHITE);
        }
    }

    /** Long Night: blindness over the stretch. */
    private static void putOut(ServerLevel level, Laid laid) {
        int key = keyOf(laid);
        int life = Sfx.standingLife(20, level.m_46467_(), laid.until());
        try (Sfx.As ignored = Sfx.as(LONG_NIGHT, key, life)) {
            // Blindness lasts 40 ticks and is renewed every 20, for every living entity in the
            // cube, players included.
            for (LivingEntity living : level.m_45976_(LivingEntity.class,
                new AABB(laid.at(), laid.at()).m_82400_(laid.reach()))) {
                living.m_7292_(new MobEffectInstance(
                    MobEffects.f_19610_, 40, 0, false, false));
            }
            Sfx.smoke(level, laid.at(), LONG_NIGHT_REACH, NIGHT_BLACK, 60);
            Sfx.screen(level, laid.at(), Screen.Grade.NIGHT,
                laid.reach(), NIGHT_BLACK, life);
        }
    }

    /** Long Night: lay the night screen over the stretch as the working is cast. */
    private static void nightFalls(ServerLevel level, Laid laid) {
        int key = keyOf(laid);
        int life = Sfx.standingLife(20, level.m_46467_(), laid.until());
        try (Sfx.As ignored = Sfx.as(LONG_NIGHT, key, life)) {
            Sfx.screen(level, laid.at(), Screen.Grade.NIGHT,
                laid.reach(), NIGHT_BLACK, life);
        }
    }

    /** Settling: hold every body in the stretch. */
    private static void hold(ServerLevel level, Laid laid) {
        // Velocity is zeroed each beat for every non-player entity in the REACH cube, so things
        // entering after the cast are caught too.
        for (Entity mote : level.m_6249_((Entity) null,
            new AABB(laid.at(), laid.at()).m_82400_(laid.reach()),
            entity -> true)) {
            if (mote instanceof Player) {
                continue;
            }
            mote.m_20256_(Vec3.f_82478_);
            mote.f_19812_ = true;
            // Falling blocks additionally get m_20242_(true).
            if (mote instanceof FallingBlockEntity falling) {
                falling.m_20242_(true);
            }
        }
        int key = keyOf(laid);
        int life = Sfx.standingLife(20, level.m_46467_(), laid.until());
        try (Sfx.As ignored = Sfx.as(SETTLING, key, life)) {
            Sfx.frost(level, laid.at(), SETTLING_REACH, SETTLING_SLATE);
        }
    }

    /**
     * Great Ward: push every hostile mob inside outward, once a beat, and
     * show where the first few struck the dome.
     */
    private static void turnAway(ServerLevel level, Laid laid) {
        // Only mobs that implement Enemy are pushed; other mobs are passed over.
        int struck = 0;
        for (Mob mob : level.m_45976_(Mob.class,
            new AABB(laid.at(), laid.at()).m_82400_(laid.reach()))) {
            if (!(mob instanceof Enemy)) {
                continue;
            }
            // The push is the unit vector from centre to mob times 0.7, with vertical velocity
            // then set to 0.2; a mob at offset (3, 4, 0) gets (0.42, 0.2, 0), a mob level with the
            // centre 10 east gets (0.7, 0.2, 0).
            Vec3 out = mob.m_20182_().m_82546_(laid.at()).m_82541_().m_82490_(0.7);
            mob.m_20334_(out.f_82479_, 0.2, out.f_82481_);
            mob.f_19812_ = true;
            // The post-increment marks only the first four enemies found each beat.
            if (struck++ < 4) {
                wardStruck(level, laid, mob.m_20182_().m_82520_(0.0, mob.m_20206_() * 0.5, 0.0));
            }
        }
        // The dome is drawn every beat, whether or not anything was pushed.
        wardShell(level, laid);
    }

    private static void wardShell(ServerLevel level, Laid laid) {
        // The dome's life runs from now toward the working's end on the BEAT rhythm, so it
        // persists between beats.
        int life = Sfx.standingLife(BEAT, level.m_46467_(), laid.until());
        // Show the dome while it stands.
        int shieldKey = keyOf(laid);
        try (Sfx.As ignored = Sfx.as(GREAT_WARD, shieldKey, life)) {
            Sfx.shockwave(level, laid.at(), laid.reach(), WARD_SHELL);
        }
    }

    /** One struck point on the dome, marked toward the dome's centre. */
    private static void wardStruck(ServerLevel level, Laid laid, Vec3 body) {
        // Projects the body onto a dome of the working's radius flattened to 0.66 in height; a
        // body 10 east and 10 up gives 45 degrees and a point about (17.0, 11.2, 0) from the
        // centre.
        Vec3 away = body.m_82546_(laid.at());
        double flat = Math.sqrt(away.f_82479_ * away.f_82479_ + away.f_82481_ * away.f_82481_);
        // Bodies below the centre are clamped to zero height and marked on the rim; the 0.001
        // floor keeps atan2 from dividing toward zero.
        double lat = Math.atan2(Math.max(0, away.f_82480_), Math.max(0.001, flat));
        // A body directly above the centre has no horizontal direction, so east is used.
        double ax = flat < 0.001 ? 1 : away.f_82479_ / flat;
        double az = flat < 0.001 ? 0 : away.f_82481_ / flat;
        Vec3 on = laid.at().m_82520_(ax * Math.cos(lat) * laid.reach(),
            Math.sin(lat) * laid.reach() * WARD_RISE,
            az * Math.cos(lat) * laid.reach());
        int shieldKey = keyOf(laid);
        try (Sfx.As ignored = Sfx.as(GREAT_WARD,/* one shield per ward, always */ shieldKey, 10)) {
            // The arc runs from the dome point one block toward a point one block above the
            // centre.
            Sfx.arc(level, on, laid.at().m_82520_(0.0, 1.0, 0.0).m_82546_(on)
                .m_82541_().m_82549_(on), WARD_SHELL);
        }
    }

    /** Second Sun: keep the sun burning. */
    private static void shine(ServerLevel level, Laid laid) {
        int key = keyOf(laid);
        int life = Sfx.standingLife(BEAT, level.m_46467_(), laid.until());
        try (Sfx.As ignored = Sfx.as(SECOND_SUN, key, life)) {
            Sfx.flame(level, laid.at().m_82520_(0.0, SECOND_SUN_HEIGHT, 0.0), 2.6,
                SECOND_SUN_AMBER, 60);
        }
    }

    /** The fall: the crater, the blow, and the shrapnel. */
    private static void land(ServerLevel level, Meteor meteor) {
        // The warning scorch is closed first, under the key its beats used.
        Sfx.unstand(level, meteor.at(), CALLING_DOWN, meteorKey(meteor), WARNING_REACH);
        BlockPos middle = BlockPos.m_274446_(meteor.at());
        // Compaction digs a crater of radius 13 and depth 6, with 60 passed to run.
        new Compaction(level, middle, CallingDown.CRATER,
            CallingDown.DEPTH).asCrater().run(60);
        // Damage falls off linearly over 18.2 blocks with a floor of a quarter: 24 at the centre,
        // 12 at 9.1 blocks, 6 at 15 blocks or more, including cube corners beyond 18.2.
        for (LivingEntity living : level.m_45976_(LivingEntity.class,
            new AABB(meteor.at(), meteor.at()).m_82400_(18.2))) {
            double far = living.m_20182_().m_82554_(meteor.at());
            float bite = (float) (CallingDown.BLOW
                * Math.max(0.25, 1.0 - far / 18.2));
            living.m_6469_(level.m_269111_().m_269425_(), bite);
        }
        // Shrapnel in three rings.
        ForgedObjectEntity.shards(level, meteor.at(), 9 * 0.65);
        ForgedObjectEntity.shards(level, meteor.at(), 17 * 0.65);
        ForgedObjectEntity.shards(level, meteor.at(), 26 * 0.65);
        try (Sfx.As ignored = Sfx.as(CALLING_DOWN)) {
            Sfx.flame(level, meteor.at(), 5.0, CALLING_EMBER, 60);
            Sfx.shake(level, meteor.at(), 1.0f, 9.0, 60);
            Sfx.impact(level, meteor.at(), Screen.Impact.CRASH, 39.0, CALLING_EMBER);
        }
        level.m_5594_(null, middle, SoundEvents.f_11913_,
            SoundSource.BLOCKS, 4.0f, 0.4f);
    }

    // ---- Ossuary: the rite, in the death handler -------------------------

    @SubscribeEvent
    public static void onDied(LivingDeathEvent event) {
        // Returns at once when nothing stands, since no Ossuary can hold the spot.
        if (STANDING_WORKINGS.isEmpty()) {
            return;
        }
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity died = event.getEntity();
        // Any Ossuary covering the death position turns the death into a bone block.
        if (!anyHolding(Standing.OSSUARY, level, died.m_20182_())) {
            return;
        }
        BlockPos where = died.m_20183_();
        // The bone block goes only into air, so a death in water or inside another block leaves
        // nothing.
        if (!level.m_8055_(where).m_60795_()) {
            return;
        }
        // A bone block where the dead fell.
        level.m_46597_(where, Blocks.f_50453_.m_49966_());
        try (Sfx.As ignored = Sfx.as(OSSUARY)) {
            Sfx.frost(level, died.m_20182_(), 1.2, OSSUARY_BONE);
        }
    }

    // ---- Anchoring: refuse edits, and journal the rest -------------------

    @SubscribeEvent
    public static void onBroken(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            Vec3 at = Vec3.m_82512_(event.getPos());
            // An anchored break is cancelled before being journalled, so refused edits never reach
            // the journal.
            if (anyHolding(Standing.ANCHORING, level, at)) {
                event.setCanceled(true);
                return;
            }
            // The state before the break is journalled, which Mending of the Land restores.
            remember(level, event.getPos(), event.getState());
        }
    }

    @SubscribeEvent
    public static void onPlaced(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            Vec3 at = Vec3.m_82512_(event.getPos());
            if (anyHolding(Standing.ANCHORING, level, at)) {
                event.setCanceled(true);
                return;
            }
            // For placements the snapshot's replaced block is the prior state, usually air.
            remember(level, event.getPos(), event.getBlockSnapshot().getReplacedBlock());
        }
    }

    private static void remember(ServerLevel level, BlockPos pos, BlockState was) {
        // Changes whose earlier state is Blocks.f_152480_ are left out of the journal.
        if (was.m_60713_(Blocks.f_152480_)) {
            return;
        }
        // The position is stored through m_7949_, and the entry's time is this level's game time.
        JOURNAL.addLast(new Change(level.m_46472_(), pos.m_7949_(), was,
            level.m_46467_()));
        // Trimming here keeps the journal within its cap between ticks.
        while (JOURNAL.size() > JOURNAL_CAP) {
            JOURNAL.pollFirst();
        }
    }

    // ---- Second Sun / Named Day / Great Ward: what refuses its ground -----

    @SubscribeEvent
    public static void onSpawnCheck(MobSpawnEvent
                                        .PositionCheck event) {
        // The usual case of no standing workings returns before any position is built.
        if (STANDING_WORKINGS.isEmpty()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Vec3 at = new Vec3(event.getX(), event.getY(), event.getZ());
        for (Laid laid : STANDING_WORKINGS) {
            // Second Sun, Named Day and Great Ward refuse spawns; the first such working covering
            // the position denies it.
            boolean refuses = laid.what() == Standing.SECOND_SUN
                || laid.what() == Standing.NAMED_DAY || laid.what() == Standing.GREAT_WARD;
            if (refuses && laid.holds(level, at)) {
                event.setResult(Event.Result.DENY);
                return;
            }
        }
    }

    /**
     * A server going away takes its standing workings with it: forget the
     * held things, the standing workings, the journal, the last readings and
     * the falling stars, so a second world never acts on the first world's
     * ground.
     */
    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // dropBound runs before forgetAll, so BOUND is already empty when forgetAll lets go of
        // held things; the mobs keep their tags and stored end time.
        dropBound();
        forgetAll();
        FALLING.clear();
    }

    /** Forget every standing working, the journal, and the last readings,
     *  and let go of every held thing that is not pinned. */
    public static void forgetAll() {
        // Close each standing working where it stood, if its level is still there.
        MinecraftServer server =
            ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            // Each working is closed in its own level when that level still exists; the list is
            // emptied either way.
            for (Laid laid : STANDING_WORKINGS) {
                ServerLevel level = server.m_129880_(laid.where());
                if (level != null) {
                    unstand(level, laid);
                }
            }
        }
        STANDING_WORKINGS.clear();
        JOURNAL.clear();
        LAST_READING.clear();
        // Clearing the last Court and Long Reading means the next world starts with no prior
        // readings.
        lastCourt = 0;
        letGoOfTheBound();
    }

    /** What the last Long Reading found. */
    public static Map<String, Integer> lastReading() {
        // Returns an unmodifiable copy, so callers cannot change the stored tally.
        return Map.copyOf(LAST_READING);
    }

    /** The last Court call's count. */
    public static int lastCourtSize() {
        return lastCourt;
    }

    /**
     * End every standing working in this level whose ground lies within the
     * given distance of a point, closing each where it stood. Returns the
     * count ended.
     */
    public static int endWithin(ServerLevel level, Vec3 at, double within) {
        int ended = 0;
        for (var it = STANDING_WORKINGS.iterator(); it.hasNext();) {
            Laid laid = it.next();
            // Only workings in this level whose centres lie within the distance are ended,
            // compared as squared distances.
            if (laid.where().equals(level.m_46472_())
                && laid.at().m_82557_(at) <= within * within) {
                unstand(level, laid);
                it.remove();
                ended++;
            }
        }
        return ended;
    }

    /** The standing count. */
    public static int standingCount() {
        return STANDING_WORKINGS.size();
    }

    /** The change journal's depth. */
    public static int journalSize() {
        return JOURNAL.size();
    }

    // ---- Helpers --------------------------------------------------------

    private static Laid lay(Standing what, ServerLevel level, Player caster, Vec3 at, int ticks) {
        // The cap is checked against all standing workings together; the 65th lay returns null.
        if (STANDING_WORKINGS.size() >= MOST_STANDING) {
            return null;
        }
        // Every working gets REACH as its radius and records start time, end time and the level's
        // day time at laying.
        Laid laid = new Laid(what, level.m_46472_(), at, REACH,
            level.m_46467_() + ticks, caster.m_20148_(), level.m_46467_(),
            level.m_46468_());
        STANDING_WORKINGS.add(laid);
        return laid;
    }

    private static boolean anyHolding(Standing what, ServerLevel level, Vec3 point) {
        for (Laid laid : STANDING_WORKINGS) {
            if (laid.what() == what && laid.holds(level, point)) {
                return true;
            }
        }
        return false;
    }

    private static void say(Player who, String key) {
        // Only server players receive the message; any other Player is silently skipped.
        if (who instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237115_(key), true);
        }
    }

    /**
     * The count is passed as the translation's sole argument.
     */
    private static void count(Player who, String key, int howMany) {
        if (who instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237110_(key, howMany), true);
        }
    }

    /**
     * The component fills the translation's sole argument, as with a mob name or item name.
     */
    private static void named(Player who, String key, Component what) {
        if (who instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237110_(key, what), true);
        }
    }

    // ---- Registration / data / install ------------------------------------

    /** Install every working into the effect map. */
    public static void install() {
        // Each spell is bound to a fresh effect instance; spells not listed here have no effect
        // from this class.
        SpellEffects.register(RAISING, new Raising());
        SpellEffects.register(LONG_READING, new LongReading());
        SpellEffects.register(GREAT_WAKING, new GreatWaking());
        SpellEffects.register(OSSUARY, new Ossuary());
        SpellEffects.register(NAMED_DAY, new NamedDay());
        SpellEffects.register(GREAT_BINDING, new GreatBinding());
        SpellEffects.register(RECKONING_OF_GROUND, new ReckoningOfGround());
        SpellEffects.register(ANCHORING, new Anchoring());
        SpellEffects.register(SECOND_SUN, new SecondSun());
        SpellEffects.register(DEEP_DELVING, new DeepDelving());
        SpellEffects.register(MENDING_OF_THE_LAND, new MendingOfTheLand());
        SpellEffects.register(CALLING_DOWN, new CallingDown());
        SpellEffects.register(COURT, new Court());
        SpellEffects.register(WINTER, new Winter());
        SpellEffects.register(GREAT_WARD, new GreatWard());
        SpellEffects.register(REFORGING, new Reforging());
        SpellEffects.register(HOMECOMING, new Homecoming());
        SpellEffects.register(LONG_NIGHT, new LongNight());
        SpellEffects.register(SETTLING, new Settling());
        SpellEffects.register(ANSWER_OF_THE_GROUND, new AnswerOfTheGround());

        // The values each working's description shows.
        Reading.formatEffect("raising", () -> new Object[]{Raising.COURSES, (int) REACH});
        Reading.formatEffect("long_reading",
            () -> new Object[]{LongReading.DOWN});
        Reading.formatEffect("great_waking",
            () -> new Object[]{GreatWaking.CHUNKS, (int) GreatWaking.HEALTH_PER_CHUNK});
        Reading.formatEffect("ossuary", () -> new Object[]{AN_HOUR / A_MINUTE, (int) REACH});
        Reading.formatEffect("named_day", () -> new Object[]{A_DAY / A_MINUTE});
        Reading.formatEffect("great_binding",
            () -> new Object[]{GreatBinding.HELD / A_MINUTE});
        Reading.formatEffect("reckoning_of_ground", () -> new Object[]{(int) REACH});
        Reading.formatEffect("anchoring", () -> new Object[]{A_DAY / A_MINUTE});
        Reading.formatEffect("second_sun",
            () -> new Object[]{A_DAY / A_MINUTE, (int) REACH});
        Reading.formatEffect("deep_delving", () -> new Object[]{DeepDelving.ACROSS * 2 + 1});
        Reading.formatEffect("mending_of_the_land", () -> new Object[]{(int) (JOURNAL_WINDOW / A_MINUTE), (int) REACH});
        // Calling Down shows 90 seconds of warning and 24 damage; Court shows 1000 blocks and 30
        // seconds.
        Reading.formatEffect("calling_down",
            () -> new Object[]{CallingDown.WARNING / 20, (int) CallingDown.BLOW});
        Reading.formatEffect("court", () -> new Object[]{Court.WITHIN, Court.SHOWN / 20});
        Reading.formatEffect("winter", () -> new Object[]{TEN_MINUTES / A_MINUTE, (int) REACH});
        Reading.formatEffect("great_ward",
            () -> new Object[]{AN_HOUR / A_MINUTE, (int) REACH});
        Reading.formatEffect("reforging", () -> new Object[]{25});
        Reading.formatEffect("homecoming", () -> new Object[]{Homecoming.ASKED});
        Reading.formatEffect("long_night",
            () -> new Object[]{TEN_MINUTES / A_MINUTE, (int) REACH});
        // Settling shows 60 seconds (1,200 / 20) and its 24-block reach.
        Reading.formatEffect("settling",
            () -> new Object[]{A_MINUTE / 20, (int) REACH});
        Reading.formatEffect("answer_of_the_ground", () -> new Object[]{(int) (JOURNAL_WINDOW / A_MINUTE), (int) REACH});
    }

}
