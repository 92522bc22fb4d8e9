/*
 * Defines the artillery spells, binds each to an effect object whose onPlace runs when it is cast,
 * and keeps the lasting ones alive as Standing records in the static STOOD list. At the end of
 * every server tick, onServerTick first expires marked bodies and wound records, then tickStanding
 * either drops each expired figure (taking down what it drew through endLines and endMarks) or
 * hands it to hold, which does that kind's per-tick work. onHurt feeds the shared state from the
 * other side: it records where every hit came from, for counterbattery, and raises hits on bodies
 * in MARKED. install must run before any of these spells can act or show their reading numbers.
 * All of this state is in static collections, and forgetAll, run when the server stops, empties
 * it.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Outline;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

// The artillery chapter. Several of these figures stand after they are cast:
// they are written into a list and carried on by the server tick until their
// time runs out. Nothing in the list is saved, so nothing survives a restart.
@Mod.EventBusSubscriber(modid = "inkwright")
public final class FarWarFigures {

    /**
     * Only static members are used; the class is never instantiated.
     */
    private FarWarFigures() {}

    /**
     * One colour per figure, passed as the colour argument of every Sfx and Outline call for that
     * figure so its drawings are told apart.
     */
    private static final int RANGING_PIN = 0xfff0e060;
    private static final int ENFILADE_STEEL = 0xffb8c4cc;
    private static final int DROPPED_IRON = 0xff78706c;
    private static final int COUNTER_BLUE = 0xff5c88c0;
    private static final int PULL_HEMP = 0xffbc9c68;
    private static final int VOLLEY_WHITE = 0xfff4f8fc;
    private static final int HELD_GOLD = 0xffe8c048;
    private static final int SKIP_SLATE = 0xff8c98a4;
    private static final int RANGE_GREEN = 0xff58a870;
    private static final int SUPPRESS_AMBER = 0xffd09040;
    private static final int BRACKET_RUST = 0xffb05838;
    private static final int INTERDICT_VIOLET = 0xff7c58b0;
    private static final int BREAKER_GREY = 0xff98989c;
    private static final int SPOTTER_TEAL = 0xff48a8a0;
    private static final int FALLING_WEIGHT = 0xff6c6058;
    private static final int GRAPE_IRON = 0xff8c8078;
    private static final int OVERSHOOT_WHITE = 0xffe8ecf0;
    private static final int RICOCHET_COPPER = 0xffc08050;
    private static final int BARRAGE_ASH = 0xff706860;
    private static final int WINDAGE_PALE = 0xffc8d8e0;
    private static final int MARKED_ROSE = 0xffe07890;
    private static final int BROADSIDE_CYAN = 0xff58c0d8;

    // RANGING_SHOT: EXTEND, the reading.
    //
    // The press pins a spot for a minute. Every body within two blocks of it
    // is marked for that minute and takes a quarter more from every hit.
    public static final Spell RANGING_SHOT = ModSpells.register("ranging_shot",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    // A surveyor's level. Ring, inner ring, plumb line up the
                    // shaft, the two vanes, and the crossbar high on the eye.
                    Stroke.circle(0.0f, 0.4f, 0.2f),
                    Stroke.circle(0.0f, 0.4f, 0.09f),
                    Stroke.polyline(0.0f, 0.2f, 0.0f, -0.72f),
                    Stroke.polyline(-0.09f, 0.02f, 0.09f, 0.02f),
                    Stroke.polyline(-0.07f, -0.22f, 0.07f, -0.22f),
                    Stroke.polyline(-0.05f, -0.46f, 0.05f, -0.46f),
                    Stroke.polyline(0.0f, -0.72f, 0.0f, -0.8f),
                    // The tripod's legs, each with its head.
                    Stroke.polyline(-0.94f, -0.86f, -0.12f, -0.1f),
                    Stroke.polyline(-0.94f, -0.86f, -0.86f, -0.7f),
                    Stroke.polyline(-0.94f, -0.86f, -0.78f, -0.9f),
                    Stroke.polyline(-0.94f, -0.2f, -0.16f, 0.2f),
                    Stroke.polyline(-0.94f, -0.2f, -0.86f, -0.06f),
                    Stroke.polyline(-0.94f, -0.2f, -0.8f, -0.28f),
                    Stroke.polyline(-0.6f, 0.94f, -0.1f, 0.58f),
                    Stroke.polyline(-0.6f, 0.94f, -0.6f, 0.78f),
                    Stroke.polyline(-0.6f, 0.94f, -0.44f, 0.92f),
                    Stroke.polyline(0.94f, -0.86f, 0.12f, -0.1f),
                    Stroke.polyline(0.94f, -0.86f, 0.86f, -0.7f),
                    Stroke.polyline(0.94f, -0.86f, 0.78f, -0.9f),
                    Stroke.polyline(0.94f, -0.2f, 0.16f, 0.2f),
                    Stroke.polyline(0.94f, -0.2f, 0.86f, -0.06f),
                    Stroke.polyline(0.94f, -0.2f, 0.8f, -0.28f),
                    Stroke.polyline(0.6f, 0.94f, 0.1f, 0.58f),
                    Stroke.polyline(0.6f, 0.94f, 0.6f, 0.78f),
                    Stroke.polyline(0.6f, 0.94f, 0.44f, 0.92f),
                    // The leveling rods.
                    Stroke.polyline(-0.94f, 0.4f, -0.7f, 0.4f),
                    Stroke.polyline(-0.94f, 0.56f, -0.78f, 0.56f),
                    Stroke.polyline(-0.94f, 0.72f, -0.74f, 0.72f),
                    Stroke.polyline(-0.94f, 0.34f, -0.94f, 0.78f),
                    Stroke.polyline(0.94f, 0.4f, 0.7f, 0.4f),
                    Stroke.polyline(0.94f, 0.56f, 0.78f, 0.56f),
                    Stroke.polyline(0.94f, 0.72f, 0.74f, 0.72f),
                    Stroke.polyline(0.94f, 0.34f, 0.94f, 0.78f),
                    // The grade rail.
                    Stroke.polyline(-0.4f, -0.8f, 0.4f, -0.8f),
                    Stroke.polyline(-0.3f, -0.8f, -0.24f, -0.92f),
                    Stroke.polyline(0.0f, -0.8f, 0.06f, -0.92f),
                    Stroke.polyline(0.3f, -0.8f, 0.36f, -0.92f)));

    // ENFILADE: SEVER, the file.
    //
    // Four legs of six blocks walk out along the aim. Each leg strikes the
    // nearest body standing on it and steps aside before the next.
    public static final Spell ENFILADE = ModSpells.register("enfilade",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_SEVER,
            List.of(ModGlyphs.TEMPER_CHAIN), List.of(
                    // A file of figures stepping down the page.
                    Stroke.polyline(-0.96f, -0.60f, -0.62f, -0.60f),
                    Stroke.polyline(-0.62f, -0.60f, -0.50f, -0.30f),
                    Stroke.polyline(-0.50f, -0.30f, -0.16f, -0.30f),
                    Stroke.polyline(-0.16f, -0.30f, -0.04f, 0.00f),
                    Stroke.polyline(-0.04f, 0.00f, 0.30f, 0.00f),
                    Stroke.polyline(0.30f, 0.00f, 0.42f, 0.30f),
                    Stroke.polyline(0.42f, 0.30f, 0.76f, 0.30f),
                    Stroke.polyline(0.76f, 0.30f, 0.88f, 0.60f),
                    Stroke.polyline(0.88f, 0.60f, 0.96f, 0.60f),
                    // The first man.
                    Stroke.circle(-0.62f, -0.72f, 0.09f),
                    Stroke.polyline(-0.62f, -0.63f, -0.62f, -0.40f),
                    Stroke.polyline(-0.74f, -0.54f, -0.50f, -0.54f),
                    Stroke.polyline(-0.62f, -0.40f, -0.70f, -0.24f),
                    Stroke.polyline(-0.62f, -0.40f, -0.54f, -0.24f),
                    // Second man along the line, and third.
                    Stroke.circle(-0.16f, -0.42f, 0.09f),
                    Stroke.polyline(-0.16f, -0.33f, -0.16f, -0.10f),
                    Stroke.polyline(-0.28f, -0.24f, -0.04f, -0.24f),
                    Stroke.polyline(-0.16f, -0.10f, -0.24f, 0.06f),
                    Stroke.polyline(-0.16f, -0.10f, -0.08f, 0.06f),
                    Stroke.circle(0.30f, -0.12f, 0.09f),
                    Stroke.polyline(0.30f, -0.03f, 0.30f, 0.20f),
                    Stroke.polyline(0.18f, 0.06f, 0.42f, 0.06f),
                    Stroke.polyline(0.30f, 0.20f, 0.22f, 0.36f),
                    Stroke.polyline(0.30f, 0.20f, 0.38f, 0.36f),
                    // Last man on the file.
                    Stroke.circle(0.76f, 0.18f, 0.09f),
                    Stroke.polyline(0.76f, 0.27f, 0.76f, 0.50f),
                    Stroke.polyline(0.64f, 0.36f, 0.88f, 0.36f),
                    Stroke.polyline(0.76f, 0.50f, 0.68f, 0.66f),
                    Stroke.polyline(0.76f, 0.50f, 0.84f, 0.66f),
                    Stroke.polyline(-0.66f, -0.60f, -0.66f, -0.30f),
                    Stroke.polyline(-0.20f, -0.30f, -0.20f, 0.00f),
                    Stroke.polyline(0.26f, 0.00f, 0.26f, 0.30f),
                    Stroke.polyline(0.72f, 0.30f, 0.72f, 0.60f),
                    Stroke.polyline(-0.96f, -0.90f, 0.96f, -0.90f),
                    Stroke.polyline(-0.96f, 0.90f, 0.96f, 0.90f),
                    Stroke.polyline(-0.96f, -0.90f, -0.96f, -0.70f),
                    Stroke.polyline(-0.96f, 0.70f, -0.96f, 0.90f),
                    Stroke.polyline(0.96f, 0.70f, 0.96f, 0.90f)));

    // DROPPED_ROUND: DELAY, the dead space.
    //
    // The round goes up, and forty ticks later it comes down on the spot.
    public static final Spell DROPPED_ROUND = ModSpells.register("dropped_round",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_DELAY), List.of(
                    Stroke.polyline(-0.86f, 0.70f, -0.86f, 0.20f),
                    Stroke.polyline(-0.86f, 0.20f, -0.84f, -0.20f),
                    Stroke.polyline(-0.84f, -0.20f, -0.78f, -0.56f),
                    Stroke.polyline(-0.78f, -0.56f, -0.66f, -0.80f),
                    Stroke.polyline(-0.66f, -0.80f, -0.30f, -0.88f),
                    Stroke.polyline(-0.30f, -0.88f, 0.06f, -0.88f),
                    Stroke.polyline(0.06f, -0.88f, 0.42f, -0.80f),
                    Stroke.polyline(0.42f, -0.80f, 0.54f, -0.56f),
                    Stroke.polyline(0.54f, -0.56f, 0.60f, -0.20f),
                    Stroke.polyline(0.60f, -0.20f, 0.62f, 0.20f),
                    Stroke.polyline(0.62f, 0.20f, 0.62f, 0.70f),
                    Stroke.arc(0.62f, 0.70f, 0.24f, 0.0f, 180.0f),
                    Stroke.polyline(0.38f, 0.70f, 0.86f, 0.70f),
                    Stroke.polyline(0.86f, 0.70f, 0.86f, 0.78f),
                    Stroke.polyline(0.38f, 0.70f, 0.38f, 0.78f),
                    Stroke.polyline(-0.94f, 0.86f, -0.78f, 0.86f),
                    Stroke.polyline(-0.86f, 0.70f, -0.86f, 0.86f),
                    Stroke.polyline(-0.86f, 0.94f, -0.86f, 0.82f),
                    Stroke.polyline(-0.64f, 0.94f, -0.64f, 0.86f),
                    Stroke.polyline(-0.42f, 0.94f, -0.42f, 0.86f),
                    Stroke.polyline(-0.20f, 0.94f, -0.20f, 0.86f),
                    Stroke.polyline(0.02f, 0.94f, 0.02f, 0.86f),
                    Stroke.polyline(0.24f, 0.94f, 0.24f, 0.86f),
                    Stroke.polyline(0.46f, 0.94f, 0.46f, 0.86f),
                    Stroke.polyline(0.62f, 0.94f, 0.62f, 0.82f),
                    Stroke.polyline(-0.94f, 0.94f, 0.94f, 0.94f),
                    Stroke.polyline(-0.96f, 0.70f, -0.90f, 0.70f),
                    Stroke.polyline(-0.96f, 0.42f, -0.90f, 0.42f),
                    Stroke.polyline(-0.96f, 0.14f, -0.90f, 0.14f),
                    Stroke.polyline(-0.96f, -0.14f, -0.90f, -0.14f),
                    Stroke.polyline(-0.96f, -0.42f, -0.90f, -0.42f),
                    Stroke.polyline(-0.96f, -0.70f, -0.90f, -0.70f),
                    Stroke.polyline(-0.96f, 0.70f, -0.96f, -0.88f),
                    Stroke.polyline(0.62f, 0.56f, 0.62f, 0.64f),
                    Stroke.polyline(0.54f, 0.60f, 0.70f, 0.60f),
                    Stroke.polyline(0.62f, 0.44f, 0.62f, 0.50f),
                    Stroke.polyline(-0.94f, 0.78f, 0.30f, 0.78f),
                    Stroke.polyline(-0.30f, -0.96f, -0.30f, -0.88f),
                    Stroke.polyline(0.06f, -0.96f, 0.06f, -0.88f)));

    // COUNTERBATTERY: EXTEND, the back-trace.
    //
    // For thirty seconds the wright stands with lines drawn to the places
    // they were struck from, redrawn once a second.
    public static final Spell COUNTERBATTERY = ModSpells.register("counterbattery",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    // The stand: shaft, crossbar, eye, and three lines out.
                    Stroke.circle(0.0f, -0.30f, 0.14f),
                    Stroke.polyline(0.0f, -0.16f, 0.0f, 0.34f),
                    Stroke.polyline(-0.22f, 0.04f, 0.22f, 0.04f),
                    Stroke.polyline(-0.14f, -0.06f, -0.86f, -0.62f),
                    Stroke.polyline(0.14f, 0.10f, 0.90f, -0.30f),
                    Stroke.polyline(0.02f, 0.30f, 0.44f, 0.86f),
                    // The heads of the three lines.
                    Stroke.polyline(-0.86f, -0.62f, -0.94f, -0.44f),
                    Stroke.polyline(-0.86f, -0.62f, -0.70f, -0.70f),
                    Stroke.polyline(0.90f, -0.30f, 0.82f, -0.46f),
                    Stroke.polyline(0.90f, -0.30f, 0.94f, -0.12f),
                    Stroke.polyline(0.44f, 0.86f, 0.28f, 0.86f),
                    Stroke.polyline(0.44f, 0.86f, 0.50f, 0.70f)));

    // LONG_PULL: MOVE, the hawser.
    //
    // The nearest body within four blocks of the spot is thrown toward the
    // caster.
    public static final Spell LONG_PULL = ModSpells.register("long_pull",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_AMPLIFY), List.of(
                    Stroke.polyline(-0.94f, -0.20f, 0.62f, -0.20f),
                    Stroke.circle(0.72f, -0.34f, 0.13f),
                    Stroke.polyline(0.72f, -0.21f, 0.80f, 0.24f),
                    Stroke.polyline(0.80f, 0.24f, 0.66f, 0.56f),
                    Stroke.polyline(0.80f, 0.24f, 0.92f, 0.56f),
                    Stroke.polyline(0.30f, 0.56f, 0.46f, 0.44f),
                    Stroke.polyline(0.02f, 0.56f, 0.18f, 0.44f),
                    Stroke.polyline(-0.26f, 0.56f, -0.10f, 0.44f),
                    Stroke.polyline(-0.54f, 0.56f, -0.38f, 0.44f),
                    Stroke.polyline(-0.94f, -0.28f, -0.94f, -0.12f)));

    // VOLLEY_FIRE: KINDLE, the volley.
    //
    // One press strikes up to eight bodies within twenty-four blocks at once.
    public static final Spell VOLLEY_FIRE = ModSpells.register("volley_fire",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_SPLIT), List.of(
                    // Eight shots fanned out from one eye.
                    Stroke.circle(-0.70f, 0.60f, 0.08f),
                    Stroke.polyline(-0.62f, 0.54f, 0.94f, 0.30f),
                    Stroke.polyline(-0.62f, 0.54f, 0.50f, 0.08f),
                    Stroke.polyline(-0.62f, 0.54f, 0.86f, -0.24f),
                    Stroke.polyline(-0.62f, 0.54f, 0.14f, -0.34f),
                    Stroke.polyline(-0.62f, 0.54f, 0.58f, -0.72f),
                    Stroke.polyline(-0.62f, 0.54f, -0.12f, -0.80f),
                    Stroke.polyline(-0.62f, 0.54f, -0.46f, -0.42f),
                    Stroke.polyline(-0.62f, 0.54f, -0.90f, -0.10f),
                    Stroke.polyline(-0.94f, 0.86f, 0.94f, 0.86f),
                    Stroke.polyline(-0.7f, 0.68f, -0.7f, 0.84f)));

    // HELD_SHOT: BIND, the charge cupped between the palms.
    //
    // The first press starts a charge that lasts five seconds; the second
    // press looses it at whatever the wright is looking at, harder the longer
    // it was held.
    public static final Spell HELD_SHOT = ModSpells.register("held_shot",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    // Two fingers, and the growing rings of the charge.
                    Stroke.polyline(-0.94f, 0.10f, -0.76f, -0.04f),
                    Stroke.polyline(-0.94f, -0.10f, -0.76f, -0.04f),
                    Stroke.circle(-0.60f, -0.04f, 0.06f),
                    Stroke.circle(-0.32f, -0.04f, 0.11f),
                    Stroke.circle(0.02f, -0.04f, 0.16f),
                    Stroke.circle(0.44f, -0.04f, 0.21f),
                    Stroke.polyline(-0.60f, 0.34f, -0.60f, 0.52f),
                    Stroke.polyline(-0.32f, 0.34f, -0.32f, 0.52f),
                    Stroke.polyline(0.02f, 0.34f, 0.02f, 0.52f),
                    Stroke.polyline(0.44f, 0.34f, 0.44f, 0.52f),
                    Stroke.polyline(0.86f, 0.34f, 0.86f, 0.52f)));

    // SKIPPING_STONE: MOVE, the skip.
    //
    // Four legs of twelve blocks, turning a quarter at each skip, striking
    // every body along each leg.
    public static final Spell SKIPPING_STONE = ModSpells.register("skipping_stone",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_CHAIN), List.of(
                    // The stone's path.
                    Stroke.polyline(-0.94f, 0.10f, -0.50f, 0.60f),
                    Stroke.polyline(-0.50f, 0.60f, -0.06f, -0.20f),
                    Stroke.polyline(-0.06f, -0.20f, 0.38f, 0.50f),
                    Stroke.polyline(0.38f, 0.50f, 0.94f, -0.30f),
                    // The touches.
                    Stroke.polyline(-0.66f, 0.70f, -0.34f, 0.70f),
                    Stroke.polyline(-0.22f, -0.32f, 0.10f, -0.32f),
                    Stroke.polyline(0.22f, 0.60f, 0.54f, 0.60f),
                    Stroke.polyline(-0.94f, 0.02f, -0.94f, 0.18f),
                    Stroke.polyline(0.94f, -0.38f, 0.94f, -0.22f),
                    Stroke.polyline(-0.94f, 0.88f, 0.94f, 0.88f)));

    // RANGE_CARD: EXTEND, the card.
    //
    // Looking at a body, the wright is handed its range, the drop at that
    // range, and the lead against its movement.
    public static final Spell RANGE_CARD = ModSpells.register("range_card",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    // A boxed card of three columns, ruled near to far, with
                    // a reticle at its head.
                    Stroke.polyline(-0.92f, -0.92f, 0.92f, -0.92f),
                    Stroke.polyline(-0.92f, 0.92f, 0.92f, 0.92f),
                    Stroke.polyline(-0.92f, -0.92f, -0.92f, 0.92f),
                    Stroke.polyline(0.92f, -0.92f, 0.92f, 0.92f),
                    Stroke.polyline(-0.92f, -0.70f, 0.92f, -0.70f),
                    Stroke.polyline(-0.20f, -0.70f, -0.20f, 0.92f),
                    Stroke.polyline(0.36f, -0.70f, 0.36f, 0.92f),
                    Stroke.polyline(-0.84f, -0.50f, -0.42f, -0.50f),
                    Stroke.polyline(-0.12f, -0.50f, 0.14f, -0.50f),
                    Stroke.polyline(0.44f, -0.50f, 0.78f, -0.50f),
                    Stroke.polyline(-0.84f, -0.30f, -0.54f, -0.30f),
                    Stroke.polyline(-0.12f, -0.30f, 0.24f, -0.30f),
                    Stroke.polyline(0.44f, -0.30f, 0.62f, -0.30f),
                    Stroke.polyline(-0.84f, -0.10f, -0.36f, -0.10f),
                    Stroke.polyline(-0.12f, -0.10f, 0.10f, -0.10f),
                    Stroke.polyline(0.44f, -0.10f, 0.84f, -0.10f),
                    Stroke.polyline(-0.84f, 0.10f, -0.48f, 0.10f),
                    Stroke.polyline(-0.12f, 0.10f, 0.28f, 0.10f),
                    Stroke.polyline(0.44f, 0.10f, 0.68f, 0.10f),
                    Stroke.polyline(-0.84f, 0.30f, -0.30f, 0.30f),
                    Stroke.polyline(-0.12f, 0.30f, 0.18f, 0.30f),
                    Stroke.polyline(0.44f, 0.30f, 0.74f, 0.30f),
                    Stroke.polyline(-0.84f, 0.50f, -0.58f, 0.50f),
                    Stroke.polyline(-0.12f, 0.50f, 0.06f, 0.50f),
                    Stroke.polyline(0.44f, 0.50f, 0.80f, 0.50f),
                    Stroke.polyline(-0.84f, 0.70f, -0.40f, 0.70f),
                    Stroke.polyline(-0.12f, 0.70f, 0.26f, 0.70f),
                    Stroke.polyline(0.44f, 0.70f, 0.64f, 0.70f),
                    Stroke.polyline(-0.84f, 0.86f, -0.50f, 0.86f),
                    Stroke.polyline(-0.12f, 0.86f, 0.14f, 0.86f),
                    Stroke.polyline(0.44f, 0.86f, 0.72f, 0.86f),
                    Stroke.polyline(-0.84f, -0.82f, -0.54f, -0.82f),
                    Stroke.polyline(-0.40f, -0.82f, -0.16f, -0.82f),
                    Stroke.polyline(-0.02f, -0.82f, 0.30f, -0.82f),
                    Stroke.circle(0.64f, -0.82f, 0.08f),
                    Stroke.polyline(0.56f, -0.82f, 0.72f, -0.82f),
                    Stroke.polyline(0.64f, -0.90f, 0.64f, -0.74f),
                    Stroke.polyline(0.92f, -0.50f, 0.84f, -0.50f),
                    Stroke.polyline(0.92f, 0.10f, 0.84f, 0.10f),
                    Stroke.polyline(0.92f, 0.70f, 0.84f, 0.70f)));

    // SUPPRESSION: BIND, the shot at your feet.
    //
    // A ten-block zone for a minute. Anything moving in it is bitten every
    // half second.
    public static final Spell SUPPRESSION = ModSpells.register("suppression",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    Stroke.polyline(-0.94f, 0.40f, 0.94f, 0.40f),
                    Stroke.polyline(-0.74f, 0.40f, -0.74f, 0.10f),
                    Stroke.polyline(-0.58f, 0.40f, -0.58f, 0.10f),
                    Stroke.polyline(-0.80f, 0.52f, -0.68f, 0.62f),
                    Stroke.polyline(-0.64f, 0.52f, -0.52f, 0.62f),
                    Stroke.polyline(-0.06f, 0.40f, -0.06f, 0.10f),
                    Stroke.polyline(0.10f, 0.40f, 0.10f, 0.10f),
                    Stroke.polyline(0.60f, 0.40f, 0.60f, 0.10f),
                    Stroke.polyline(0.76f, 0.40f, 0.76f, 0.10f),
                    Stroke.polyline(0.54f, 0.52f, 0.66f, 0.62f),
                    Stroke.polyline(0.70f, 0.52f, 0.82f, 0.62f)));

    // BRACKETED_SHOT: KINDLE, the adjusting shot.
    //
    // Three falls two seconds apart, walking along the aim: short, on, over.
    public static final Spell BRACKETED_SHOT = ModSpells.register("bracketed_shot",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_DELAY), List.of(
                    // Three bursts marching out toward the aim.
                    Stroke.polyline(-0.94f, 0.40f, 0.94f, 0.40f),
                    Stroke.arc(-0.60f, 0.40f, 0.20f, 0.0f, 180.0f),
                    Stroke.arc(0.0f, 0.40f, 0.32f, 0.0f, 180.0f),
                    Stroke.arc(0.60f, 0.40f, 0.20f, 0.0f, 180.0f),
                    Stroke.polyline(-0.60f, 0.10f, -0.60f, -0.14f),
                    Stroke.polyline(0.0f, 0.02f, 0.0f, -0.38f),
                    Stroke.polyline(0.60f, 0.10f, 0.60f, -0.62f),
                    Stroke.polyline(-0.70f, -0.14f, -0.50f, -0.14f),
                    Stroke.polyline(-0.10f, -0.38f, 0.10f, -0.38f),
                    Stroke.polyline(0.50f, -0.62f, 0.70f, -0.62f),
                    Stroke.polyline(-0.94f, 0.80f, 0.94f, 0.80f),
                    Stroke.polyline(-0.94f, -0.86f, -0.60f, -0.86f)));

    // INTERDICTION: WARD, the fall of shot as a wall.
    //
    // A sixteen-block line across the aim for a minute. Bodies on its front
    // side near the line are pushed away from it.
    public static final Spell INTERDICTION = ModSpells.register("interdiction",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    Stroke.polyline(0.0f, -0.90f, 0.0f, 0.90f),
                    Stroke.polyline(0.94f, -0.62f, 0.10f, -0.62f),
                    Stroke.polyline(0.10f, -0.72f, 0.10f, -0.52f),
                    Stroke.polyline(0.94f, -0.20f, 0.10f, -0.20f),
                    Stroke.polyline(0.10f, -0.30f, 0.10f, -0.10f),
                    Stroke.polyline(0.94f, 0.22f, 0.10f, 0.22f),
                    Stroke.polyline(0.10f, 0.12f, 0.10f, 0.32f),
                    Stroke.polyline(-0.94f, 0.62f, 0.62f, 0.62f),
                    Stroke.polyline(0.50f, 0.54f, 0.62f, 0.62f),
                    Stroke.polyline(0.50f, 0.70f, 0.62f, 0.62f),
                    Stroke.polyline(-0.94f, -0.86f, 0.62f, -0.86f),
                    Stroke.polyline(0.50f, -0.94f, 0.62f, -0.86f),
                    Stroke.polyline(0.50f, -0.78f, 0.62f, -0.86f)));

    // WALL_BREAKER: UNMAKE, the breaching charge.
    //
    // The press clears a three-block cube around the spot, leaving only what
    // cannot be broken.
    public static final Spell WALL_BREAKER = ModSpells.register("wall_breaker",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_UNMAKE,
            List.of(ModGlyphs.TEMPER_AMPLIFY), List.of(
                    // A wall of coursed block, and the charge set against it.
                    Stroke.polyline(-0.90f, -0.80f, 0.90f, -0.80f),
                    Stroke.polyline(-0.90f, -0.48f, -0.42f, -0.48f),
                    Stroke.polyline(0.42f, -0.48f, 0.90f, -0.48f),
                    Stroke.polyline(-0.90f, -0.16f, -0.42f, -0.16f),
                    Stroke.polyline(0.42f, -0.16f, 0.90f, -0.16f),
                    Stroke.polyline(-0.90f, 0.16f, -0.42f, 0.16f),
                    Stroke.polyline(0.42f, 0.16f, 0.90f, 0.16f),
                    Stroke.polyline(-0.90f, 0.48f, 0.90f, 0.48f),
                    Stroke.polyline(-0.90f, -0.80f, -0.90f, 0.48f),
                    Stroke.polyline(-0.42f, -0.80f, -0.42f, 0.48f),
                    Stroke.polyline(0.42f, -0.80f, 0.42f, 0.48f),
                    Stroke.polyline(0.90f, -0.80f, 0.90f, 0.48f),
                    Stroke.polyline(-0.06f, -0.80f, -0.06f, -0.48f),
                    Stroke.polyline(-0.06f, 0.16f, -0.06f, 0.48f),
                    Stroke.polyline(-0.42f, -0.48f, 0.42f, -0.48f),
                    Stroke.polyline(-0.42f, 0.16f, 0.42f, 0.16f),
                    Stroke.polyline(-0.96f, 0.86f, -0.10f, -0.14f),
                    Stroke.polyline(-0.96f, 0.86f, -0.88f, 0.72f),
                    Stroke.polyline(-0.96f, 0.86f, -0.80f, 0.90f),
                    Stroke.polyline(-0.94f, 0.74f, 0.94f, 0.74f),
                    Stroke.polyline(-0.70f, 0.74f, -0.70f, 0.86f),
                    Stroke.polyline(-0.30f, 0.74f, -0.30f, 0.86f),
                    Stroke.polyline(0.10f, 0.74f, 0.10f, 0.86f),
                    Stroke.polyline(0.50f, 0.74f, 0.50f, 0.86f),
                    Stroke.polyline(0.90f, 0.74f, 0.90f, 0.86f),
                    Stroke.polyline(-0.66f, -0.80f, -0.66f, -0.48f),
                    Stroke.polyline(-0.18f, -0.80f, -0.18f, -0.48f),
                    Stroke.polyline(0.66f, -0.80f, 0.66f, -0.48f),
                    Stroke.polyline(0.18f, -0.80f, 0.18f, -0.48f),
                    Stroke.polyline(-0.66f, 0.16f, -0.66f, 0.48f),
                    Stroke.polyline(-0.18f, 0.16f, -0.18f, 0.48f),
                    Stroke.polyline(0.66f, 0.16f, 0.66f, 0.48f),
                    Stroke.polyline(0.18f, 0.16f, 0.18f, 0.48f),
                    Stroke.polyline(-0.66f, -0.16f, -0.66f, -0.48f),
                    Stroke.polyline(0.66f, -0.16f, 0.66f, -0.48f),
                    Stroke.polyline(-0.90f, -0.32f, -0.42f, -0.32f),
                    Stroke.polyline(0.42f, -0.32f, 0.90f, -0.32f),
                    Stroke.polyline(-0.90f, 0.32f, -0.42f, 0.32f),
                    Stroke.polyline(0.42f, 0.32f, 0.90f, 0.32f),
                    Stroke.polyline(-0.42f, -0.48f, -0.42f, 0.16f),
                    Stroke.polyline(0.42f, -0.48f, 0.42f, 0.16f)));

    // SPOTTER: REVEAL, the spotter.
    //
    // The press hangs a marker for five minutes. Every three seconds each
    // hostile within sixty blocks of it is outlined, and the wright is told
    // how many there are.
    public static final Spell SPOTTER = ModSpells.register("spotter",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // A quartered chart with five marked places.
                    Stroke.polyline(-0.70f, -0.62f, 0.70f, -0.62f),
                    Stroke.polyline(-0.70f, 0.62f, 0.70f, 0.62f),
                    Stroke.polyline(-0.70f, -0.62f, -0.70f, 0.62f),
                    Stroke.polyline(0.70f, -0.62f, 0.70f, 0.62f),
                    Stroke.polyline(-0.70f, 0.00f, 0.70f, 0.00f),
                    Stroke.polyline(0.00f, -0.62f, 0.00f, 0.62f),
                    Stroke.circle(-0.40f, -0.34f, 0.07f),
                    Stroke.circle(0.22f, -0.44f, 0.07f),
                    Stroke.circle(0.46f, 0.18f, 0.07f),
                    Stroke.circle(-0.18f, 0.36f, 0.07f),
                    Stroke.circle(0.10f, 0.06f, 0.07f),
                    Stroke.polyline(0.70f, -0.62f, 0.90f, -0.80f)));

    // FALLING_LINE: MOVE, the push down.
    //
    // Every body on a twenty-four block line ahead is driven hard downward.
    public static final Spell FALLING_LINE = ModSpells.register("falling_line",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    Stroke.polyline(-0.94f, -0.50f, 0.94f, -0.50f),
                    Stroke.polyline(-0.72f, -0.44f, -0.72f, 0.34f),
                    Stroke.polyline(-0.36f, -0.44f, -0.36f, 0.34f),
                    Stroke.polyline(0.00f, -0.44f, 0.00f, 0.34f),
                    Stroke.polyline(0.36f, -0.44f, 0.36f, 0.34f),
                    Stroke.polyline(0.72f, -0.44f, 0.72f, 0.34f),
                    Stroke.polyline(-0.86f, 0.40f, -0.58f, 0.40f),
                    Stroke.polyline(-0.50f, 0.40f, -0.22f, 0.40f),
                    Stroke.polyline(-0.14f, 0.40f, 0.14f, 0.40f),
                    Stroke.polyline(0.22f, 0.40f, 0.50f, 0.40f),
                    Stroke.polyline(0.58f, 0.40f, 0.86f, 0.40f)));

    // GRAPESHOT: SEVER, the grape-shot.
    //
    // A cone opened ten blocks ahead: every body within ten blocks of that
    // point and inside forty degrees of the aim is struck.
    public static final Spell GRAPESHOT = ModSpells.register("grapeshot",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_SEVER,
            List.of(ModGlyphs.TEMPER_SPLIT),
            List.of(
                    // The charge and its fanned shot.
                    Stroke.polyline(-0.96f, 0.00f, -0.30f, 0.00f),
                    Stroke.polyline(-0.96f, 0.00f, -0.88f, 0.10f),
                    Stroke.polyline(-0.96f, 0.00f, -0.88f, -0.10f),
                    Stroke.polyline(-0.30f, -0.14f, -0.30f, 0.14f),
                    Stroke.circle(-0.30f, 0.00f, 0.07f),
                    Stroke.polyline(-0.30f, 0.00f, 0.96f, -0.78f),
                    Stroke.polyline(-0.30f, 0.00f, 0.96f, 0.78f),
                    Stroke.polyline(-0.10f, -0.12f, 0.30f, -0.36f),
                    Stroke.circle(0.34f, -0.38f, 0.05f),
                    Stroke.polyline(-0.10f, -0.04f, 0.34f, -0.16f),
                    Stroke.circle(0.38f, -0.17f, 0.05f),
                    Stroke.polyline(-0.10f, 0.04f, 0.34f, 0.16f),
                    Stroke.circle(0.38f, 0.17f, 0.05f),
                    Stroke.polyline(-0.10f, 0.12f, 0.30f, 0.36f),
                    Stroke.circle(0.34f, 0.38f, 0.05f),
                    Stroke.polyline(0.20f, -0.30f, 0.66f, -0.56f),
                    Stroke.circle(0.70f, -0.58f, 0.05f),
                    Stroke.polyline(0.24f, -0.12f, 0.72f, -0.28f),
                    Stroke.circle(0.76f, -0.29f, 0.05f),
                    Stroke.polyline(0.24f, 0.12f, 0.72f, 0.28f),
                    Stroke.circle(0.76f, 0.29f, 0.05f),
                    Stroke.polyline(0.20f, 0.30f, 0.66f, 0.56f),
                    Stroke.circle(0.70f, 0.58f, 0.05f),
                    Stroke.polyline(0.44f, -0.44f, 0.86f, -0.68f),
                    Stroke.circle(0.90f, -0.70f, 0.05f),
                    Stroke.polyline(0.46f, -0.02f, 0.90f, -0.06f),
                    Stroke.circle(0.94f, -0.06f, 0.05f),
                    Stroke.polyline(0.46f, 0.02f, 0.90f, 0.06f),
                    Stroke.circle(0.94f, 0.06f, 0.05f),
                    Stroke.polyline(0.44f, 0.44f, 0.86f, 0.68f),
                    Stroke.circle(0.90f, 0.70f, 0.05f),
                    Stroke.polyline(-0.96f, 0.94f, 0.96f, 0.94f),
                    Stroke.polyline(-0.96f, 0.86f, -0.96f, 0.94f),
                    Stroke.polyline(-0.70f, 0.88f, -0.70f, 0.94f),
                    Stroke.polyline(-0.44f, 0.88f, -0.44f, 0.94f),
                    Stroke.polyline(-0.30f, 0.84f, -0.30f, 0.94f),
                    Stroke.polyline(-0.04f, 0.88f, -0.04f, 0.94f),
                    Stroke.polyline(0.22f, 0.88f, 0.22f, 0.94f),
                    Stroke.polyline(0.48f, 0.88f, 0.48f, 0.94f),
                    Stroke.polyline(0.74f, 0.88f, 0.74f, 0.94f),
                    Stroke.polyline(0.96f, 0.86f, 0.96f, 0.94f),
                    Stroke.polyline(-0.96f, -0.94f, -0.60f, -0.94f)));

    // OVERSHOOT: UNMAKE, the shot into the wall.
    //
    // Finds the first breakable block within thirty-two along the aim and
    // breaks the three-block cube around it, dropping what it breaks.
    public static final Spell OVERSHOOT = ModSpells.register("overshoot",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_UNMAKE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // The shot's path, and the wall it meets.
                    Stroke.polyline(-0.94f, 0.00f, 0.56f, 0.00f),
                    Stroke.circle(-0.56f, 0.00f, 0.16f),
                    Stroke.circle(-0.16f, 0.00f, 0.16f),
                    Stroke.circle(0.24f, 0.00f, 0.16f),
                    Stroke.polyline(0.62f, -0.80f, 0.62f, -0.20f),
                    Stroke.polyline(0.62f, 0.20f, 0.62f, 0.80f),
                    Stroke.polyline(0.62f, -0.80f, 0.92f, -0.80f),
                    Stroke.polyline(0.62f, 0.80f, 0.92f, 0.80f),
                    Stroke.polyline(0.76f, -0.30f, 0.94f, -0.44f),
                    Stroke.polyline(0.76f, 0.30f, 0.94f, 0.46f),
                    Stroke.polyline(-0.94f, 0.94f, 0.94f, 0.94f)));

    // RICOCHET: SEVER, the rebound.
    //
    // The charge leaps to the nearest body within eight blocks, then on from
    // there, up to four times, each bite two thirds of the last.
    public static final Spell RICOCHET = ModSpells.register("ricochet",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_SEVER,
            List.of(ModGlyphs.TEMPER_CHAIN),
            List.of(
                    // The path caroming off three points.
                    Stroke.polyline(-0.94f, -0.50f, -0.34f, 0.30f),
                    Stroke.polyline(-0.34f, 0.30f, 0.14f, -0.40f),
                    Stroke.polyline(0.14f, -0.40f, 0.62f, 0.24f),
                    Stroke.circle(-0.34f, 0.30f, 0.12f),
                    Stroke.circle(0.14f, -0.40f, 0.12f),
                    Stroke.circle(0.62f, 0.24f, 0.12f),
                    Stroke.polyline(-0.74f, -0.06f, -0.60f, -0.14f),
                    Stroke.polyline(-0.66f, 0.06f, -0.52f, -0.02f),
                    Stroke.polyline(-0.14f, 0.04f, 0.00f, -0.04f),
                    Stroke.polyline(-0.94f, 0.86f, 0.94f, 0.86f)));

    // STANDING_BARRAGE: KINDLE, the standing barrage.
    //
    // For ten seconds a burst falls every half second somewhere within six
    // blocks of the spot.
    public static final Spell STANDING_BARRAGE = ModSpells.register("standing_barrage",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // A framed field and the falls scattered through it.
                    Stroke.polyline(-0.70f, -0.86f, -0.70f, 0.70f),
                    Stroke.polyline(0.70f, -0.86f, 0.70f, 0.70f),
                    Stroke.polyline(-0.70f, 0.70f, 0.70f, 0.70f),
                    Stroke.polyline(-0.58f, -0.60f, -0.58f, -0.30f),
                    Stroke.polyline(-0.44f, -0.10f, -0.44f, 0.20f),
                    Stroke.polyline(-0.30f, -0.74f, -0.30f, -0.44f),
                    Stroke.polyline(-0.16f, 0.10f, -0.16f, 0.40f),
                    Stroke.polyline(-0.02f, -0.40f, -0.02f, -0.10f),
                    Stroke.polyline(0.12f, 0.24f, 0.12f, 0.54f),
                    Stroke.polyline(0.26f, -0.66f, 0.26f, -0.36f),
                    Stroke.polyline(0.40f, -0.20f, 0.40f, 0.10f),
                    Stroke.polyline(0.54f, 0.30f, 0.54f, 0.60f),
                    Stroke.polyline(0.62f, -0.50f, 0.62f, -0.20f),
                    Stroke.polyline(-0.62f, 0.34f, -0.62f, 0.64f)));

    // WINDAGE: MOVE, the wind of the guns.
    //
    // For a minute, every projectile within twelve blocks of the spot is
    // nudged sideways each tick.
    public static final Spell WINDAGE = ModSpells.register("windage",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    // Gusts of wind, and two shot carried on them.
                    Stroke.arc(-0.20f, -1.10f, 1.20f, 60.0f, 50.0f),
                    Stroke.arc(-0.20f, -0.70f, 1.20f, 60.0f, 50.0f),
                    Stroke.arc(-0.20f, -0.30f, 1.20f, 60.0f, 50.0f),
                    Stroke.arc(-0.20f, 0.10f, 1.20f, 60.0f, 50.0f),
                    Stroke.circle(0.42f, -0.52f, 0.12f),
                    Stroke.circle(0.42f, 0.10f, 0.12f),
                    Stroke.polyline(-0.94f, -0.86f, -0.60f, -0.86f),
                    Stroke.polyline(-0.94f, 0.86f, 0.94f, 0.86f),
                    Stroke.polyline(0.72f, -0.86f, 0.94f, -0.86f)));

    // MARKED_FIELD: BIND, the marked field.
    //
    // Every body within sixteen blocks other than the caster is marked for a
    // minute, and every hit it takes while marked lands a quarter harder.
    public static final Spell MARKED_FIELD = ModSpells.register("marked_field",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // Four marked stakes inside a frame.
                    Stroke.polyline(-0.66f, -0.10f, -0.66f, 0.44f),
                    Stroke.circle(-0.66f, -0.34f, 0.11f),
                    Stroke.polyline(-0.22f, -0.10f, -0.22f, 0.44f),
                    Stroke.circle(-0.22f, -0.34f, 0.11f),
                    Stroke.polyline(0.22f, -0.10f, 0.22f, 0.44f),
                    Stroke.circle(0.22f, -0.34f, 0.11f),
                    Stroke.polyline(0.66f, -0.10f, 0.66f, 0.44f),
                    Stroke.circle(0.66f, -0.34f, 0.11f),
                    Stroke.polyline(-0.90f, -0.70f, -0.90f, 0.64f),
                    Stroke.polyline(0.90f, -0.70f, 0.90f, 0.64f),
                    Stroke.polyline(-0.90f, -0.70f, -0.66f, -0.70f),
                    Stroke.polyline(0.90f, -0.70f, 0.66f, -0.70f)));

    // BROADSIDE: SEVER, the broadside.
    //
    // Five parallel beams, one block apart, twenty-four blocks along the aim,
    // striking every body on each.
    public static final Spell BROADSIDE = ModSpells.register("broadside",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_SEVER,
            List.of(ModGlyphs.TEMPER_SPLIT),
            List.of(
                    // A ship's side with five gun decks.
                    Stroke.polyline(-0.82f, -0.64f, 0.88f, -0.64f),
                    Stroke.polyline(-0.82f, -0.32f, 0.88f, -0.32f),
                    Stroke.polyline(-0.82f, 0.00f, 0.88f, 0.00f),
                    Stroke.polyline(-0.82f, 0.32f, 0.88f, 0.32f),
                    Stroke.polyline(-0.82f, 0.64f, 0.88f, 0.64f),
                    Stroke.polyline(-0.82f, -0.64f, -0.82f, 0.64f),
                    Stroke.polyline(-0.90f, -0.64f, -0.74f, -0.64f),
                    Stroke.polyline(-0.90f, 0.64f, -0.74f, 0.64f),
                    Stroke.polyline(0.88f, -0.72f, 0.88f, -0.56f),
                    Stroke.polyline(0.88f, -0.40f, 0.88f, -0.24f),
                    Stroke.polyline(0.88f, -0.08f, 0.88f, 0.08f),
                    Stroke.polyline(0.88f, 0.24f, 0.88f, 0.40f),
                    Stroke.polyline(0.88f, 0.56f, 0.88f, 0.72f),
                    // The gunners.
                    Stroke.circle(-0.30f, -0.64f, 0.09f),
                    Stroke.polyline(-0.30f, -0.55f, -0.30f, -0.40f),
                    Stroke.polyline(-0.38f, -0.50f, -0.22f, -0.50f),
                    Stroke.circle(0.10f, -0.32f, 0.09f),
                    Stroke.polyline(0.10f, -0.23f, 0.10f, -0.08f),
                    Stroke.polyline(0.02f, -0.18f, 0.18f, -0.18f),
                    Stroke.circle(-0.10f, 0.00f, 0.09f),
                    Stroke.polyline(-0.10f, 0.09f, -0.10f, 0.24f),
                    Stroke.polyline(-0.18f, 0.14f, -0.02f, 0.14f),
                    Stroke.circle(0.42f, 0.32f, 0.09f),
                    Stroke.polyline(0.42f, 0.41f, 0.42f, 0.56f),
                    Stroke.polyline(0.34f, 0.46f, 0.50f, 0.46f),
                    Stroke.circle(0.26f, 0.64f, 0.09f),
                    Stroke.polyline(0.26f, 0.73f, 0.26f, 0.88f),
                    Stroke.polyline(0.18f, 0.78f, 0.34f, 0.78f),
                    // Five muzzle flashes at the ports.
                    Stroke.arc(0.88f, -0.64f, 0.10f, 200.0f, 140.0f),
                    Stroke.arc(0.88f, -0.32f, 0.10f, 200.0f, 140.0f),
                    Stroke.arc(0.88f, 0.00f, 0.10f, 200.0f, 140.0f),
                    Stroke.arc(0.88f, 0.32f, 0.10f, 200.0f, 140.0f),
                    Stroke.arc(0.88f, 0.64f, 0.10f, 200.0f, 140.0f),
                    Stroke.polyline(-0.94f, -0.64f, -0.94f, -0.32f),
                    Stroke.polyline(-0.94f, -0.32f, -0.94f, 0.00f),
                    Stroke.polyline(-0.96f, -0.64f, -0.92f, -0.64f),
                    Stroke.polyline(-0.96f, -0.32f, -0.92f, -0.32f),
                    Stroke.polyline(-0.96f, 0.00f, -0.92f, 0.00f),
                    Stroke.polyline(-0.96f, 0.32f, -0.92f, 0.32f),
                    Stroke.polyline(-0.96f, 0.64f, -0.92f, 0.64f),
                    Stroke.polyline(-0.96f, -0.90f, 0.96f, -0.90f),
                    Stroke.polyline(-0.96f, 0.90f, 0.96f, 0.90f),
                    Stroke.polyline(0.96f, -0.90f, 0.96f, 0.90f)));

    /** Bind each figure to its effect and give each reading its numbers. */
    public static void install() {
        // Each effect class here keeps no instance fields, only static constants, so the one
        // object registered here serves every cast of its spell.
        SpellEffects.register(RANGING_SHOT, new RangingShot());
        SpellEffects.register(ENFILADE, new Enfilade());
        SpellEffects.register(DROPPED_ROUND, new DroppedRound());
        SpellEffects.register(COUNTERBATTERY, new Counterbattery());
        SpellEffects.register(LONG_PULL, new LongPull());
        SpellEffects.register(VOLLEY_FIRE, new VolleyFire());
        SpellEffects.register(HELD_SHOT, new HeldShot());
        SpellEffects.register(SKIPPING_STONE, new SkippingStone());
        SpellEffects.register(RANGE_CARD, new RangeCard());
        SpellEffects.register(SUPPRESSION, new Suppression());
        SpellEffects.register(BRACKETED_SHOT, new BracketedShot());
        SpellEffects.register(INTERDICTION, new Interdiction());
        SpellEffects.register(WALL_BREAKER, new WallBreaker());
        SpellEffects.register(SPOTTER, new Spotter());
        SpellEffects.register(FALLING_LINE, new FallingLine());
        SpellEffects.register(GRAPESHOT, new Grapeshot());
        SpellEffects.register(OVERSHOOT, new Overshoot());
        SpellEffects.register(RICOCHET, new Ricochet());
        SpellEffects.register(STANDING_BARRAGE, new StandingBarrage());
        SpellEffects.register(WINDAGE, new Windage());
        SpellEffects.register(MARKED_FIELD, new MarkedField());
        SpellEffects.register(BROADSIDE, new Broadside());
        // Each array hands fixed literals to the reading text of a spell, looked up by its
        // registered name. They do not refer to the effect constants below, so changing an
        // effect's numbers leaves its reading unchanged unless it is changed here too.
        Reading.formatEffect("ranging_shot", () -> new Object[]{60, 25});
        Reading.formatEffect("enfilade", () -> new Object[]{24, 6});
        Reading.formatEffect("dropped_round", () -> new Object[]{80});
        Reading.formatEffect("counterbattery", () -> new Object[]{8, 60});
        Reading.formatEffect("long_pull", () -> new Object[]{30});
        Reading.formatEffect("volley_fire", () -> new Object[]{8, 24});
        Reading.formatEffect("held_shot", () -> new Object[]{5, 79});
        Reading.formatEffect("skipping_stone", () -> new Object[]{3});
        Reading.formatEffect("range_card", () -> new Object[]{120});
        Reading.formatEffect("suppression", () -> new Object[]{10, 2, 60});
        Reading.formatEffect("bracketed_shot", () -> new Object[]{40, 3});
        Reading.formatEffect("interdiction", () -> new Object[]{16, 60});
        Reading.formatEffect("wall_breaker", () -> new Object[]{3});
        Reading.formatEffect("spotter", () -> new Object[]{60, 300});
        Reading.formatEffect("falling_line", () -> new Object[]{24});
        Reading.formatEffect("grapeshot", () -> new Object[]{12});
        Reading.formatEffect("overshoot", () -> new Object[]{32});
        Reading.formatEffect("ricochet", () -> new Object[]{4, 33});
        Reading.formatEffect("standing_barrage", () -> new Object[]{6, 10});
        Reading.formatEffect("windage", () -> new Object[]{12, 60});
        Reading.formatEffect("marked_field", () -> new Object[]{16, 60, 25});
        Reading.formatEffect("broadside", () -> new Object[]{5, 24});
    }

    // -- standing figures --

    private static final class Standing {
        /**
         * Chooses the branch hold takes each tick, and in endMarks which spell's marks are taken
         * down. DroppedRound reuses BRACKETED with a single burst, so it has no kind of its own.
         */
        enum Kind {
            RANGING, COUNTERBATTERY, HELD_SHOT, RANGE_CARD, SUPPRESSION,
            BRACKETED, INTERDICTION, SPOTTER, BARRAGE, WINDAGE, MARKED
        }

        /**
         * Resolved to a level on every tick; once the server has no level for it, tickStanding
         * drops the figure without drawing anything.
         */
        final ResourceKey<Level> dimension;
        /**
         * The anchor: the pressed spot for most kinds, the caster's position at cast for
         * RANGE_CARD and HELD_SHOT, and one end of the line for INTERDICTION.
         */
        final Vec3 at;
        /**
         * Equal to at for every kind but BRACKETED, where it is one walk step further along the
         * aim, and INTERDICTION. recordKey includes it, while beatKey and lineKey leave it out.
         */
        final Vec3 to;             // far end: the interdiction line, the bracketed walk
        /**
         * The caster's UUID. Counterbattery looks up the player and their wounds by it, and
         * HeldShot finds a running charge by it through standingOf.
         */
        final UUID by;
        final Kind kind;
        /**
         * The last tick the figure holds. tickStanding drops it once now is greater, so a figure
         * ending at 1200 still acts on tick 1200 and is gone on 1201. The bracketed branch sets it
         * to 0 after its last burst so the figure ends on the following tick.
         */
        long until;
        // Next burst, by world tick (bracketed, barrage); for the held shot,
        // the tick the charge began.
        long next;
        /**
         * Counts down by one at each burst. It starts at 3 for a bracketed shot and 1 for a
         * dropped round, and the bracketed branch turns it into the step along the aim.
         */
        int left;                  // bracketed bursts remaining

        // The marks drawn last: counterbattery's lines and the marked field's
        // per-body marks. Counterbattery also keeps where, how far, and on
        // which tick it last drew.
        final List<Integer> drawnKeys = new ArrayList<>();
        /**
         * The origin the counterbattery lines were drawn from, or null when nothing is drawn. A
         * null makes endLines and drawLines skip any take-down.
         */
        @Nullable Vec3 drawnAt;
        /**
         * The length of the longest drawn line, passed to Sfx.unstand together with drawnAt when
         * those lines are taken down.
         */
        double drawnReach;
        /**
         * Starts at Long.MIN_VALUE so it never equals a real tick. After a draw it holds that
         * tick, which stops linesOf from drawing a second time in the same tick.
         */
        long drawnTick = Long.MIN_VALUE;

        /**
         * Only the figure's kind-specific meaning of to, next and left differs between casts; the
         * drawn-mark fields always start empty.
         */
        Standing(ResourceKey<Level> dimension, Vec3 at, Vec3 to, UUID by,
                 Kind kind, long until, long next, int left) {
            this.dimension = dimension;
            this.at = at;
            this.to = to;
            this.by = by;
            this.kind = kind;
            this.until = until;
            this.next = next;
            this.left = left;
        }
    }

    /**
     * Every live standing figure, in the order cast. tickStanding walks it with an Iterator so it
     * can remove expired entries during the walk.
     */
    private static final List<Standing> STOOD = new ArrayList<>();
    /**
     * Body UUID to the last tick of its mark. A later mark replaces an earlier one, so the newest
     * cast's end tick wins.
     */
    private static final Map<UUID, Long> MARKED = new HashMap<>();
    /**
     * Body UUID to where each attacker stood when its hit landed, oldest first. It is kept index
     * for index in step with WOUND_TICKS.
     */
    private static final Map<UUID, List<Vec3>> WOUNDS = new HashMap<>();
    /**
     * Body UUID to the tick 1200 after that body's latest recorded hit. When that tick passes,
     * onServerTick drops all of the body's wounds at once.
     */
    private static final Map<UUID, Long> WOUNDS_UNTIL = new HashMap<>();
    /**
     * This map runs from body UUID to the tick of each wound in WOUNDS, in the same order.
     */
    private static final Map<UUID, List<Long>> WOUND_TICKS = new HashMap<>();

    /** Drop the wounds on this body older than Counterbattery.LOOKBACK ticks. */
    private static void pruneWounds(UUID who, long now) {
        // Both lists are read without creating them, so a body that was never struck stays absent
        // from the maps.
        List<Vec3> places = WOUNDS.get(who);
        List<Long> ticks = WOUND_TICKS.get(who);
        // A body with no recorded hits has nothing to prune.
        if (places == null || ticks == null) return;
        // Wounds are only ever appended, so the oldest sits at index 0 and the loop can stop at
        // the first one still inside the window. With LOOKBACK 1200 and now 5000, a wound from
        // tick 3790 (1210 old) goes, and one from 3800 (exactly 1200 old) stays.
        while (!ticks.isEmpty() && !places.isEmpty() && now - ticks.get(0) > Counterbattery.LOOKBACK) {
            // Place and tick are removed together so each place keeps matching its tick by index.
            ticks.remove(0);
            places.remove(0);
        }
    }

    /**
     * The period of hold's once-a-second work and of counterbattery's beat; it is also passed to
     * Sfx.standingLife to size the life of redrawn marks.
     */
    private static final int HOLD_BEAT = 20;        // once a second
    /**
     * The smallest reach used to take down a figure's marks, and the half-size of the box in which
     * the marked field looks for marked bodies.
     */
    private static final double END_REACH = 16.0;

    /**
     * Read-only counts for inspection from outside the class; none of these change any state.
     */
    public static int standingCount() { return STOOD.size(); }
    public static int markedCount() { return MARKED.size(); }
    /**
     * Zero for a body with no record. Wounds older than the window still count until a prune or
     * the body's expiry removes them.
     */
    public static int woundsOn(Entity who) { return WOUNDS.getOrDefault(who.m_20148_(), List.of()).size(); }

    /**
     * Take down every standing figure's marks and forget every figure, mark
     * and wound.
     */
    public static void forgetAll() {
        // Marks are only taken down from the server thread.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Marks are only taken down when a current server exists and answers true to this check.
        // The lists below are cleared whether or not that happens.
        if (server != null && server.m_130010_()) {
            for (Standing one : STOOD) {
                // A figure whose level is no longer there has nothing left to take down.
                ServerLevel level = server.m_129880_(one.dimension);
                if (level == null) continue;
                switch (one.kind) {
                    // Counterbattery lines are keyed per source, apart from the figure's record
                    // key, so they need endLines; endMarks finds no spell for that kind and
                    // returns at once.
                    case COUNTERBATTERY -> endLines(level, one);
                    default -> {}
                }
                endMarks(level, one);
            }
        }
        // The lists are cleared after the loop, so the walk over STOOD is never disturbed by its
        // own clearing.
        STOOD.clear();
        MARKED.clear();
        WOUNDS.clear();
        WOUND_TICKS.clear();
        WOUNDS_UNTIL.clear();
    }

    // The lists are static and outlive a world; clear them when the server
    // stops.
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Without this, figures, marks and wounds from one world would still be in the static
        // lists when the next world starts in the same process.
        forgetAll();
    }

    /**
     * A linear scan that returns the first figure of this kind by this caster in this level's
     * dimension, or null. HeldShot only adds a charge when this finds none, so a caster has at
     * most one charge per dimension.
     */
    private static @Nullable Standing standingOf(ServerLevel level, Standing.Kind kind, UUID by) {
        for (Standing one : STOOD) {
            if (one.kind == kind && one.dimension.equals(level.m_46472_()) && one.by.equals(by)) {
                return one;
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The event fires at both the start and the end of a tick; acting only at END runs the
        // figures once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Time comes from the overworld's game time and is used to expire marks, wounds and
        // figures in every dimension alike.
        long now = server.m_129783_().m_46467_();

        // A mark whose end tick equals now still holds this tick. It is gone the tick after,
        // matching the check in onHurt.
        MARKED.entrySet().removeIf(row -> now > row.getValue());
        WOUNDS_UNTIL.entrySet().removeIf(row -> {
            // When a body's expiry passes, its places and ticks are removed together so neither
            // list outlives the other.
            if (now > row.getValue()) { WOUNDS.remove(row.getKey()); WOUND_TICKS.remove(row.getKey()); return true; }
            return false;
        });

        // Marks and wounds are expired first, so the figures see this tick's state.
        tickStanding(server, now);
    }

    public static void tickStanding(MinecraftServer server, long now) {
        // Skips building an iterator on the many ticks when nothing stands.
        if (STOOD.isEmpty()) return;
        Iterator<Standing> standing = STOOD.iterator();
        while (standing.hasNext()) {
            Standing one = standing.next();
            // Null once the server no longer has a level for the figure's dimension.
            ServerLevel level = server.m_129880_(one.dimension);

            // Out of time, or its world is gone: take its marks down where
            // the world still stands, and drop it.
            if (level == null || now > one.until) {
                // Lines can only be taken down through a level; with no level the figure is simply
                // dropped.
                if (level != null && one.kind == Standing.Kind.COUNTERBATTERY) {
                    endLines(level, one);
                }
                if (level != null) endMarks(level, one);
                // Removing through the iterator is the only way to drop an entry from STOOD while
                // walking it without the walk failing.
                standing.remove();
                continue;
            }

            // Live figures get their per-tick work. hold reads its own level's game time, not the
            // overworld time passed in here.
            hold(level, one);
        }
    }

    /**
     * Up to four places this body was struck from lately; places closer than
     * a block to one already kept are counted once.
     */
    private static List<Vec3> sourcesOf(UUID who) {
        List<Vec3> places = new ArrayList<>();
        // Walks the wounds oldest first, so when there are more than four distinct places, the
        // four kept are the oldest. Hits from (0,64,0), (0.5,64,0) and (3,64,0) give two places,
        // because the second lies half a block from the first.
        for (Vec3 wound : WOUNDS.getOrDefault(who, List.of())) {
            // A place within a block of one already kept adds nothing.
            if (nearAny(places, wound)) continue;
            places.add(wound);
            // Stops at four, the same number as Counterbattery.LINES.
            if (places.size() >= 4) break;
        }
        return places;
    }

    private static boolean nearAny(List<Vec3> places, Vec3 point) {
        for (Vec3 place : places) {
            // A squared distance under 1.0 means closer than one block. An empty list never
            // matches, so the first wound is always kept.
            if (place.m_82557_(point) < 1.0) return true;
        }
        return false;
    }

    /** The key a figure's beat is timed on. */
    private static int beatKey(Standing one) {
        // Built from dimension, anchor, caster and end tick, and handed to Sfx.onBeat together
        // with HOLD_BEAT to decide this figure's redraw ticks.
        return Sfx.standingKey(one.dimension, one.at, one.by, one.until);
    }

    /** The key of one counterbattery line, by figure and source. */
    private static int lineKey(Standing one, Vec3 source) {
        // Adding the source to the figure's fields gives each line its own key, so a line whose
        // source drops out can be taken down alone. The result is then passed through
        // SnareFigures.wornKey together with the caster's UUID.
        return SnareFigures.wornKey(
                Sfx.standingKey(one.dimension, one.at, one.by, one.until, source),
                one.by);
    }

    /* ---- counterbattery ---- */

    /** Redraws the lines from the wright to where they were struck from. */
    private static void linesOf(ServerLevel level, Standing one, long now) {
        // The wright is looked up in this level only. If they have left it, any lines are taken
        // down and nothing is redrawn this tick.
        Player wright = level.m_46003_(one.by);
        if (wright == null) { endLines(level, one); return; }

        // At most once a tick, and only on the figure's beat.
        if (one.drawnTick == now) return;

        // Only ticks that Sfx.onBeat accepts for HOLD_BEAT and this figure's key lead to a redraw;
        // on other ticks the previous lines stay as they are.
        if (!Sfx.onBeat(now, HOLD_BEAT, beatKey(one))) return;
        // Chest height is 1.2 above the feet, the same offset onPlace uses through
        // Counterbattery.CHEST, so redrawn lines start where the first ones did.
        Vec3 chest = wright.m_20182_().m_82520_(0.0, 1.2, 0.0);

        // Nobody watching, nothing drawn.
        if (!Sfx.watched(level, chest, 0.0)) return;

        // Wounds older than a minute go first, so stale sources get no line; drawLines then takes
        // down any line whose source is gone.
        pruneWounds(one.by, now);
        drawLines(level, one, chest, sourcesOf(one.by), now);
    }

    /** Draw a line to each source, take down the ones no longer wanted, and record what is drawn. */
    private static void drawLines(ServerLevel level, Standing one, Vec3 chest, List<Vec3> sources, long now) {
        // The life of the redrawn lines, worked out by Sfx.standingLife from the beat, the current
        // tick and the figure's end.
        int life = Sfx.standingLife(HOLD_BEAT, now, one.until);
        List<Integer> drawn = new ArrayList<>();
        // Stays zero when there are no sources, and in that case drawnAt becomes null below.
        double reach = 0.0;

        for (Vec3 source : sources) {
            // Each line ends one block above the spot where the attacker stood.
            Vec3 to = source.m_82520_(0.0, 1.0, 0.0);
            int key = lineKey(one, source);
            // The arc is drawn inside the Sfx.as scope for this spell, key and life;
            // try-with-resources closes that scope even if drawing throws.
            try (Sfx.As as = Sfx.as(COUNTERBATTERY, key, life)) {
                Sfx.arc(level, chest, to, COUNTER_BLUE);
            }
            drawn.add(key);
            // Keeps the length of the longest line so that a later take-down reaches every line's
            // far end.
            reach = Math.max(reach, chest.m_82554_(to));
        }

        // Keys drawn last time but not this time are taken down from the old origin with the old
        // reach, because the wright may have moved since then.
        if (one.drawnAt != null) {
            for (int key : one.drawnKeys) {
                if (!drawn.contains(key)) Sfx.unstand(level, one.drawnAt, COUNTERBATTERY, key, one.drawnReach);
            }
        }
        // The list is final, so it is refilled in place with this draw's keys.
        one.drawnKeys.clear();
        one.drawnKeys.addAll(drawn);
        // With no lines drawn, the origin is forgotten so the next take-down has nothing to do.
        one.drawnAt = drawn.isEmpty() ? null : chest;
        one.drawnReach = reach;
        // Marks this tick as drawn so a second call in the same tick returns early.
        one.drawnTick = now;
    }

    /** Take down whatever was drawn, wherever it stood. */
    private static void endLines(ServerLevel level, Standing one) {
        // Uses the stored origin and reach, so the lines come down even after the wright has moved
        // or left the level.
        if (one.drawnAt != null) {
            for (int key : one.drawnKeys) Sfx.unstand(level, one.drawnAt, COUNTERBATTERY, key, one.drawnReach);
        }
        // Clearing both leaves the figure looking as if nothing had been drawn, so a repeat call
        // does nothing.
        one.drawnKeys.clear();
        one.drawnAt = null;
    }

    /* ---- the standing marks ---- */

    private static int recordKey(Standing one) {
        // Unlike beatKey, this includes the far end and the kind, so two figures of different
        // kinds cast at the same spot by the same caster with the same end get different keys. A
        // figure's marks must be drawn and taken down under this same key.
        return Sfx.standingKey(one.dimension, one.at, one.to, one.by, one.kind, one.until);
    }

    /** Take down whatever one standing figure laid, wherever it stood. */
    private static void endMarks(ServerLevel level, Standing one) {
        // Maps each kind whose marks are drawn under recordKey to the spell they were drawn under.
        // Every other kind gets null and returns with nothing taken down; counterbattery's lines
        // are handled by endLines instead.
        java.util.function.Function<Standing.Kind, Spell> rootOf = kind -> switch (kind) {
            case RANGING -> RANGING_SHOT;
            case MARKED -> MARKED_FIELD;
            case SUPPRESSION -> SUPPRESSION;
            case INTERDICTION -> INTERDICTION;
            case WINDAGE -> WINDAGE;
            default -> null;
        };
        Spell root = rootOf.apply(one.kind);
        if (root == null) return;
        // The reach is at least END_REACH. For an interdiction the line is 16 long, so the
        // distance between its ends also comes to 16.
        Sfx.unstand(level, one.at, root, recordKey(one), Math.max(END_REACH, one.at.m_82554_(one.to)));
        // Only the marked field draws per-body marks, keyed in hold by the record key and each
        // body's UUID.
        if (one.kind == Standing.Kind.MARKED) {
            // The per-body marks belong to the field: they end here.
            for (int mark : one.drawnKeys) {
                // Each per-body mark is taken down from the field's anchor with a fixed reach of
                // 32.
                Sfx.unstand(level, one.at, MARKED_FIELD, mark, 32.0);
            }
            // Cleared so a second call has nothing left to take down.
            one.drawnKeys.clear();
        }
    }

    /**
     * Runs once per tick for each live figure. second is true on every twentieth tick of this
     * level's time, so once-a-second work falls on the same tick for all figures in a level.
     */
    private static void hold(ServerLevel level, Standing one) {
        long now = level.m_46467_();
        boolean second = now % HOLD_BEAT == 0;

        switch (one.kind) {
            // Counterbattery does its own timing through its beat and per-tick guard.
            case COUNTERBATTERY -> linesOf(level, one, now);

            // Both kinds keep a pin over the anchor, redrawn each second; only MARKED also keeps a
            // mark over every marked body.
            case RANGING, MARKED -> {
                int key = recordKey(one);
                // The life the marks get from Sfx.standingLife, worked out from the beat and the
                // figure's end.
                int life = Sfx.standingLife(HOLD_BEAT, now, one.until);
                if (second) {
                    try (Sfx.As as = Sfx.as(one.kind == Standing.Kind.RANGING
                            ? RANGING_SHOT : MARKED_FIELD, key, life)) {
                        Sfx.burst(level, one.at.m_82520_(0.0, 1.4, 0.0), 0.35,
                                one.kind == Standing.Kind.RANGING ? RANGING_PIN : MARKED_ROSE);
                    }
                }
                if (one.kind == Standing.Kind.MARKED && second) {
                    List<Integer> drawn = new ArrayList<>();
                    // Searches a box 16 blocks each way from the anchor and picks out every body
                    // found in MARKED, whichever figure marked it. Bodies marked by a ranging shot
                    // nearby therefore get a rose mark here as well.
                    for (LivingEntity body : level.m_45976_(LivingEntity.class,
                            new AABB(one.at, one.at).m_82400_(END_REACH))) {
                        if (MARKED.containsKey(body.m_20148_())) {
                            // Combines the field's key with the body's UUID, so each body's mark
                            // can be taken down on its own.
                            int mark = Sfx.standingKey(key, body.m_20148_());
                            try (Sfx.As as = Sfx.as(MARKED_FIELD, mark, life)) {
                                Sfx.burst(level, body.m_20182_().m_82520_(0.0, 1.6, 0.0), 0.25, MARKED_ROSE);
                            }
                            drawn.add(mark);
                        }
                    }
                    // Marks on bodies no longer marked come down.
                    for (int mark : one.drawnKeys) {
                        if (!drawn.contains(mark)) {
                            Sfx.unstand(level, one.at, MARKED_FIELD, mark, 32.0);
                        }
                    }
                    // The new set replaces the old, so next second's comparison starts from what
                    // is drawn now.
                    one.drawnKeys.clear();
                    one.drawnKeys.addAll(drawn);
                }
            }

            case SUPPRESSION -> {
                // Bites whatever moves, every half second.
                for (LivingEntity body : level.m_45976_(LivingEntity.class,
                        new AABB(one.at, one.at).m_82400_(Suppression.REACH))) {
                    // A body is bitten only when its horizontal speed is at least STILL (0.05 a
                    // tick) and the tick is a multiple of ten, giving two bites a second. A body
                    // standing still, or only falling straight down, is spared.
                    if (body.m_20184_().m_165924_() < Suppression.STILL || now % 10 != 0) continue;
                    // Each bite is Suppression.BITE, 2, and the caster is not excluded.
                    body.m_6469_(level.m_269111_().m_269425_(), Suppression.BITE);
                    try (Sfx.As as = Sfx.as(SUPPRESSION)) {
                        Sfx.burst(level, body.m_20182_().m_82520_(0.0, 0.2, 0.0), 0.4, SUPPRESS_AMBER);
                    }
                }
                // Once a second the scorch ring is redrawn under the record key, so endMarks can
                // take it down when the minute ends.
                if (second) {
                    int key = recordKey(one);
                    int life = Sfx.standingLife(HOLD_BEAT, now, one.until);
                    try (Sfx.As as = Sfx.as(SUPPRESSION, key, life)) {
                        Sfx.scorch(level, one.at, 9.0, SUPPRESS_AMBER, 22);
                    }
                }
            }

            case INTERDICTION -> {
                // across runs from one end to the other, and face is across turned a quarter in
                // the ground plane. That works out to the caster's flat aim at cast time: aim
                // (0,0,1) puts the ends at x -8 and +8 around the spot, so across is (16,0,0) and
                // face is (0,0,1).
                Vec3 across = one.to.m_82546_(one.at);
                Vec3 face = new Vec3(-across.f_82481_, 0.0, across.f_82479_).m_82541_();
                // The box around both ends, grown by 2.5, is a little wider than the two-block
                // test that follows.
                for (LivingEntity crossing : level.m_45976_(LivingEntity.class,
                        new AABB(one.at, one.to).m_82400_(2.5))) {
                    // Feet must be within two blocks of the segment. Past an end, the distance is
                    // measured to that end.
                    if (!onLine(crossing.m_20182_(), one.at, one.to, 2.0)) continue;
                    // Only the front side is pushed.
                    if (crossing.m_20182_().m_82546_(one.at).m_82526_(face) < 0.0) continue;
                    // The velocity is replaced rather than added to: 0.45 a tick along face, on
                    // every tick the body stays in range, so its own movement is overridden.
                    crossing.m_20256_(face.m_82490_(0.45));
                    // Flagging the body makes the server send the new velocity to its clients.
                    crossing.f_19864_ = true;
                }
                if (second) {
                    int key = recordKey(one);
                    int life = Sfx.standingLife(HOLD_BEAT, now, one.until);
                    try (Sfx.As as = Sfx.as(INTERDICTION, key, life)) {
                        Sfx.arc(level, one.at, one.to, INTERDICT_VIOLET);
                    }
                }
            }

            case WINDAGE -> {
                for (Projectile shot : level.m_45976_(Projectile.class,
                        new AABB(one.at, one.at).m_82400_(Windage.REACH))) {
                    Vec3 was = shot.m_20184_();
                    // Shots moving slower than 0.1 a tick (squared speed under 0.01) are left
                    // alone.
                    if (was.m_82556_() < 0.01) continue;
                    // Always to the same side of its flight.
                    Vec3 aside = new Vec3(-was.f_82481_, 0.0, was.f_82479_).m_82541_().m_82490_(0.02);
                    // The push adds 0.02 a tick at right angles to the flight in the ground plane,
                    // on every tick. A shot that spends ten ticks in the zone gains about 0.2 of
                    // sideways speed.
                    shot.m_20256_(was.m_82549_(aside));
                    shot.f_19864_ = true;
                }
                // The haze is redrawn once a second under the record key so endMarks can take it
                // down.
                if (second) {
                    int key = recordKey(one);
                    int life = Sfx.standingLife(HOLD_BEAT, now, one.until);
                    try (Sfx.As as = Sfx.as(WINDAGE, key, life)) {
                        Sfx.haze(level, one.at.m_82520_(0.0, 1.2, 0.0),
                                8.399999999999999, WINDAGE_PALE, 22);
                    }
                }
            }

            case BRACKETED -> {
                // Not due yet: break leaves the switch and the figure waits for a later tick.
                if (now < one.next) break;
                // With three bursts the falls land short, on, then over.
                int step = 3 - one.left;
                Vec3 along = one.to.m_82546_(one.at);
                // step 0, 1 and 2 scale along by -1, 0 and +1, so with WALK 6 the falls land six
                // blocks short of the spot, on it, then six over. A dropped round starts with left
                // 1, giving step 2, but its to equals its at, so along is zero and the fall lands
                // on the spot.
                Vec3 fall = one.at.m_82549_(along.m_82490_(step - 1.0));
                try (Sfx.As as = Sfx.as(BRACKETED_SHOT)) {
                    // Everything in a box three blocks each way from the fall takes
                    // BracketedShot.BITE, 7; the caster is not excluded.
                    for (LivingEntity body : level.m_45976_(LivingEntity.class,
                            new AABB(fall, fall).m_82400_(BracketedShot.REACH))) {
                        body.m_6469_(level.m_269111_().m_269425_(), BracketedShot.BITE);
                    }
                    Sfx.scorch(level, fall, BracketedShot.REACH, BRACKET_RUST, 40);
                    Sfx.shockwave(level, fall, BracketedShot.REACH, BRACKET_RUST);
                }
                // The sound is played at the fall, not at the caster.
                level.m_5594_(null, BlockPos.m_274446_(fall), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.8f, 1.1f);
                // Counting down here is what moves the next fall one walk step further along.
                one.left--;
                // The next burst comes 40 ticks later.
                one.next = now + BracketedShot.APART;
                // After the last burst, setting until to 0 lets tickStanding drop the figure on
                // the next tick.
                if (one.left <= 0) one.until = 0L;
            }

            case SPOTTER -> {
                // Every three seconds.
                if (!second || now % 60 != 0) return;
                // The spotter reports only while its caster is a server player in this level.
                // Otherwise this beat is skipped, but the figure keeps standing until its end.
                ServerPlayer watcher = level.m_46003_(one.by) instanceof ServerPlayer p ? p : null;
                if (watcher == null) return;
                int hostile = 0;
                // The box reaches 60 blocks each way from the marker. Only mobs that implement
                // Enemy are counted, and each one found is outlined, asking for 80 ticks.
                for (Mob found : level.m_45976_(Mob.class, new AABB(one.at, one.at).m_82400_(Spotter.REACH))) {
                    if (found instanceof Enemy) {
                        hostile++;
                        Outline.reveal(level, SPOTTER, found, Outline.Style.LINE, SPOTTER_TEAL, 80);
                    }
                }
                // The count goes to the caster's action bar on every beat, even when it is zero.
                count(watcher, "message.inkwright.spotter.showing", hostile);
                try (Sfx.As as = Sfx.as(SPOTTER)) {
                    Sfx.orbit(level, one.at.m_82520_(0.0, 1.4, 0.0), Orbit.Look.TEETH, 0.6, SPOTTER_TEAL, 22);
                }
            }

            case BARRAGE -> {
                if (now < one.next) break;
                // The next fall is set ten ticks on before this one lands, giving two falls a
                // second for the figure's life.
                one.next = now + StandingBarrage.EVERY;
                // Each axis offset is (r - 0.5) × 6 × 2 with r in [0, 1), so it is uniform in [-6,
                // 6). The fall keeps the anchor's height and lands anywhere in a twelve-block
                // square, corners included.
                Vec3 fall = one.at.m_82520_((level.m_213780_().m_188500_() - 0.5) * StandingBarrage.REACH * 2.0, 0.0,
                        (level.m_213780_().m_188500_() - 0.5) * StandingBarrage.REACH * 2.0);
                try (Sfx.As as = Sfx.as(STANDING_BARRAGE)) {
                    // Bodies in a box 1.6 each way of the fall take StandingBarrage.BITE, 3; the
                    // caster is not excluded.
                    for (LivingEntity body : level.m_45976_(LivingEntity.class,
                            new AABB(fall, fall).m_82400_(1.6))) {
                        body.m_6469_(level.m_269111_().m_269425_(), StandingBarrage.BITE);
                    }
                    // The falling streak is drawn from eight blocks above the fall down to it.
                    Sfx.arc(level, fall.m_82520_(0.0, 8.0, 0.0), fall, BARRAGE_ASH);
                    Sfx.scorch(level, fall, 1.2, BARRAGE_ASH, 20);
                }
            }

            // These figures only keep a halo, redrawn once a second, over the place where the
            // caster stood at cast; the halo does not follow the caster. The held shot's charge
            // start is read from next in HeldShot, not here.
            case RANGE_CARD, HELD_SHOT -> {
                if (second) {
                    try (Sfx.As as = Sfx.as(one.kind == Standing.Kind.RANGE_CARD
                            ? RANGE_CARD : HELD_SHOT)) {
                        Sfx.orbit(level, one.at.m_82520_(0.0, 1.2, 0.0), Orbit.Look.HALO, 0.55,
                                one.kind == Standing.Kind.RANGE_CARD ? RANGE_GREEN : HELD_GOLD, 22);
                    }
                }
            }
        }
    }

    /* ---- wounds, and marked bodies taking a quarter more ---- */

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        // Runs for every living body that is hurt, on either side.
        LivingEntity struck = event.getEntity();
        // Only server-side hits are recorded or raised.
        if (!(struck.m_9236_() instanceof ServerLevel level)) return;

        // Where every hit came from is remembered for a minute.
        Entity from = event.getSource().m_7639_();
        // A hit whose source names no causing entity records no wound, but a mark can still raise
        // it below.
        if (from != null) {
            // The stored place is where the causing entity stood when the hit landed. The place
            // and its tick are appended together so pruneWounds can drop them as pairs.
            WOUNDS.computeIfAbsent(struck.m_20148_(), k -> new ArrayList<>()).add(from.m_20182_());
            WOUND_TICKS.computeIfAbsent(struck.m_20148_(), k -> new ArrayList<>()).add(level.m_46467_());
            // Pruning at every hit stops a body under steady attack from keeping more than the
            // last minute of wounds.
            pruneWounds(struck.m_20148_(), level.m_46467_());
            // Each hit pushes the body's expiry to 1200 ticks after it, the same span as
            // Counterbattery.LOOKBACK.
            WOUNDS_UNTIL.put(struck.m_20148_(), level.m_46467_() + 1200L);
        }

        Long marked = MARKED.get(struck.m_20148_());
        // An end tick equal to the current tick still counts as marked.
        if (marked == null || level.m_46467_() > marked) return;

        // The amount is multiplied by MarkedField.MORE, 1.25, whichever figure set the mark, so a
        // hit of 8 lands as 10. HIGH priority runs this before handlers at normal priority, which
        // then see the raised amount.
        event.setAmount(event.getAmount() * MarkedField.MORE);
        try (Sfx.As as = Sfx.as(MARKED_FIELD)) {
            Sfx.burst(level, struck.m_20182_().m_82520_(0.0, 1.6, 0.0), 0.3, MARKED_ROSE);
        }
    }

    /* ---- messages and the aim line ---- */

    private static void say(Player who, String key) {
        // Non-server players are sent nothing. true puts the message in the action bar rather than
        // chat.
        if (who instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237115_(key), true);
        }
    }

    /**
     * Same as say, but the count fills the key's placeholder.
     */
    private static void count(Player who, String key, int howMany) {
        if (who instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237110_(key, howMany), true);
        }
    }

    /**
     * Same as say, but the named component, usually a display name, fills the key's placeholder.
     */
    private static void named(Player who, String key, Component what) {
        if (who instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237110_(key, what), true);
        }
    }

    /** The caster's look, flattened to the ground; straight south when looking straight up or down. */
    private static Vec3 aimOf(Player caster) {
        // The raw look direction, which may point up or down.
        Vec3 look = caster.m_20154_();
        // Dropping y and normalising gives a unit ground heading: a look of (0.6, -0.8, 0) becomes
        // (1, 0, 0).
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // A look straight up or down leaves almost no horizontal part (squared length under 1e-6),
        // and the heading then falls back to +z.
        return flat.m_82556_() < 1e-06 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
    }

    /** Whether the point lies within the width of the segment from one end to the other. */
    private static boolean onLine(Vec3 point, Vec3 from, Vec3 to, double width) {
        // Tests the point against the segment itself, not the infinite line through it.
        Vec3 along = to.m_82546_(from);
        double length = along.m_82553_();
        // A segment of near-zero length is treated as the point from, so the test becomes a circle
        // of radius width.
        if (length < 0.0001) {
            return point.m_82557_(from) < width * width;
        }
        Vec3 unit = along.m_82490_(1.0 / length);
        // The projection along the segment is clamped to [0, length], so points beyond an end are
        // measured to that end. From (0,0,0) to (10,0,0), the point (12,0,1) clamps to 10, lies a
        // squared distance of 5 from (10,0,0), and fails a width of 2, whose square is 4.
        double how = Math.max(0.0, Math.min(length, point.m_82546_(from).m_82526_(unit)));
        return point.m_82557_(from.m_82549_(unit.m_82490_(how))) < width * width;
    }

    /** Whoever the wright is looking at, within reach and nearly dead ahead. */
    @Nullable
    private static LivingEntity looked(ServerLevel level, Player caster, double reach) {
        // Distances and directions are measured from the caster's eyes.
        Vec3 eye = caster.m_146892_();
        Vec3 aim = caster.m_20154_();
        LivingEntity best = null;
        double closest = Double.MAX_VALUE;
        // The search box is the caster's box grown by reach in every direction; the range check
        // below trims its corners.
        for (LivingEntity found : level.m_45976_(LivingEntity.class, caster.m_20191_().m_82400_(reach))) {
            if (found == caster) continue;
            // Aims at the middle of each body's height, not its feet.
            Vec3 toward = found.m_20182_().m_82520_(0.0, found.m_20206_() * 0.5, 0.0).m_82546_(eye);
            double range = toward.m_82553_();
            // A candidate needs a range of at most reach and a unit direction whose dot with the
            // look is at least 0.94, about twenty degrees off the look. Of those, the closest
            // wins.
            if (!(range > reach) && !(toward.m_82541_().m_82526_(aim) < 0.94) && range < closest) {
                closest = range;
                best = found;
            }
        }
        return best;
    }

    /* ===================================================================== */
    /* RANGING_SHOT: pins the spot for a minute and marks every body within  */
    /* two blocks of it for that minute.                                     */
    /* ===================================================================== */
    private static final class RangingShot implements SpellEffects.Effect {
        /**
         * A minute in ticks, 1200, used both for the figure's end and for each mark's end.
         */
        static final int HELD = 20 * 60;
        static final float BETTER = 1.3f;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // to equals at, so endMarks takes the pin down with the default END_REACH of 16.
            STOOD.add(new Standing(level.m_46472_(), at, at, caster.m_20148_(),
                    Standing.Kind.RANGING, level.m_46467_() + HELD, 0L, 0));

            // The box reaches PRESSED, two blocks, each way from the spot, and the caster is not
            // skipped, so pressing at one's own feet marks oneself. A body already marked has its
            // end reset to this cast's.
            for (LivingEntity body : level.m_45976_(LivingEntity.class, new AABB(at, at).m_82400_(PRESSED))) {
                MARKED.put(body.m_20148_(), level.m_46467_() + HELD);
            }
            // A burst and a rising streak mark the spot at once; the standing pin follows each
            // second in hold.
            Sfx.burst(level, at.m_82520_(0.0, 1.4, 0.0), 0.4, RANGING_PIN);
            Sfx.arc(level, at, at.m_82520_(0.0, 2.4, 0.0), RANGING_PIN);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11685_, SoundSource.PLAYERS, 0.9f, 1.9f);
            say(caster, "message.inkwright.ranging_shot.pinned");
        }

        static final int PRESSED = 2;
    }

    /* ===================================================================== */
    /* ENFILADE: four six-block legs along the aim; each leg strikes the     */
    /* nearest body on it and, if it struck, steps aside.                   */
    /* ===================================================================== */
    private static final class Enfilade implements SpellEffects.Effect {
        static final int LENGTH = 24;
        static final float BITE = 6.0f;
        static final double STEP = 1.5;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 aim = aimOf(caster);
            // A unit vector a quarter turn from the aim in the ground plane: aim (0,0,1) gives
            // (-1,0,0).
            Vec3 aside = new Vec3(-aim.f_82481_, 0.0, aim.f_82479_);
            // The legs start at the caster's chest, not at the pressed spot.
            Vec3 from = caster.m_20182_().m_82520_(0.0, 1.2, 0.0);
            int hit = 0;
            for (int leg = 0; leg < FILE; leg++) {
                // LENGTH / FILE is integer division: 24 / 4 gives six blocks a leg.
                Vec3 to = from.m_82549_(aim.m_82490_(LENGTH / FILE));
                LivingEntity found = null;
                double best = Double.MAX_VALUE;
                for (LivingEntity body : level.m_45976_(LivingEntity.class,
                        new AABB(from, to).m_82400_(DEEP))) {
                    // Each body is tested at one block above its feet against a leg DEEP, 1.5,
                    // wide; of those on the leg, the one whose feet are nearest the leg's start
                    // wins.
                    if (body == caster || !onLine(body.m_20182_().m_82520_(0.0, 1.0, 0.0), from, to, DEEP)) continue;
                    double away = body.m_20182_().m_82557_(from);
                    if (away < best) { best = away; found = body; }
                }
                // Every leg is drawn whether or not it strikes.
                Sfx.arc(level, from, to, ENFILADE_STEEL);
                Sfx.fracture(level, to, 0.6, ENFILADE_STEEL);
                // After a strike the next leg starts 1.5 blocks aside from this leg's end, so the
                // file drifts further to one side with each strike; two strikes leave the later
                // legs three blocks off the aim line. After a miss the next leg carries straight
                // on.
                if (found != null) {
                    found.m_6469_(level.m_269111_().m_269425_(), BITE);
                    Sfx.slash(level, found.m_20182_().m_82520_(0.0, 1.0, 0.0), aim, 0.0f, 1.0, ENFILADE_STEEL);
                    hit++;
                    from = to.m_82549_(aside.m_82490_(STEP));
                } else {
                    from = to;
                }
            }
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.8f, 1.6f);
            // Counts strikes, so at most four, one per leg.
            count(caster, "message.inkwright.enfilade.through", hit);
        }

        static final int FILE = 4;
        static final double DEEP = 1.5;
    }

    /* ===================================================================== */
    /* DROPPED_ROUND: a single fall on the spot forty ticks after the press. */
    /* ===================================================================== */
    private static final class DroppedRound implements SpellEffects.Effect {
        static final int LATER = 20 * 4;
        /**
         * Forty ticks from the press to the burst.
         */
        static final int FALL = 20 * 2;
        static final float BITE = 9.0f;
        static final int REACH = 3;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // A one-burst bracket whose burst is due after the fall.
            STOOD.add(new Standing(level.m_46472_(), at, at, caster.m_20148_(),
                    Standing.Kind.BRACKETED, level.m_46467_() + FALL + FELT,
                    level.m_46467_() + FALL, 1));

            // The burst itself is run by the bracketed branch of hold, so it uses
            // BracketedShot.REACH and BracketedShot.BITE. The figure ends FALL + FELT, 60 ticks,
            // after the press, but the burst at 40 sets until to 0, and the figure is dropped on
            // the tick after.
            Sfx.arc(level, caster.m_20182_(), caster.m_20182_().m_82520_(0.0, LIFT, 0.0), DROPPED_IRON);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11932_, SoundSource.PLAYERS, 1.0f, 0.7f);
            // The message only says the round is away; the fall comes later from the tick handler.
            say(caster, "message.inkwright.dropped_round.away");
        }

        /**
         * A margin past the fall, so the figure is still standing when its burst comes due.
         */
        static final int FELT = 20;
        /**
         * The height of the rising streak drawn from the caster.
         */
        static final double LIFT = 12.0;
    }

    /* ===================================================================== */
    /* COUNTERBATTERY: for thirty seconds, lines from the wright to up to    */
    /* four places they were struck from within the last minute.            */
    /* ===================================================================== */
    private static final class Counterbattery implements SpellEffects.Effect {
        static final int REACH = 8;
        /**
         * A minute in ticks. pruneWounds drops wounds older than this.
         */
        static final int LOOKBACK = 20 * 60;
        /**
         * Thirty seconds in ticks, the figure's life.
         */
        static final int STANDING = 20 * 30;
        static final int BEAT = 20;
        static final int LINES = 4;
        static final double ONE_PLACE = 1.0;
        // Lines are drawn from the chest, not the feet.
        static final double CHEST = 1.2;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            long now = level.m_46467_();
            // Added before drawing, so drawLines can record its keys on the figure that will later
            // take them down.
            Standing stood = new Standing(level.m_46472_(), at, at, caster.m_20148_(),
                    Standing.Kind.COUNTERBATTERY, now + STANDING, 0L, 0);
            STOOD.add(stood);
            // Pruning first makes the lines and the count below use the same last minute of
            // wounds.
            pruneWounds(caster.m_20148_(), now);
            // All remembered wounds, not only the four that get lines.
            List<Vec3> from = WOUNDS.getOrDefault(caster.m_20148_(), List.of());
            Vec3 chest = caster.m_20182_().m_82520_(0.0, CHEST, 0.0);
            List<Vec3> lines = sourcesOf(caster.m_20148_());
            // Drawing now sets drawnTick to this tick, so hold's first call in the same tick does
            // not redraw.
            drawLines(level, stood, chest, lines, now);

            // Every remembered source gets a burst; those without a standing
            // line get a passing one.
            for (Vec3 source : from) {
                // Sources within a block of a standing line get only a burst; others also get a
                // one-off arc.
                if (!nearAny(lines, source)) {
                    Sfx.arc(level, chest, source.m_82520_(0.0, 1.0, 0.0), COUNTER_BLUE);
                }
                Sfx.burst(level, source.m_82520_(0.0, 1.0, 0.0), 0.6, COUNTER_BLUE);
            }
            Sfx.orbit(level, caster, Orbit.Look.HALO, 0.55, COUNTER_BLUE, 40);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_144052_, SoundSource.PLAYERS, 0.8f, 1.4f);
            // Counts every remembered hit, duplicates included: three hits from one spot report 3
            // while only one line stands.
            count(caster, "message.inkwright.counterbattery.found", from.size());
        }
    }

    /* ===================================================================== */
    /* LONG_PULL: throws the nearest body within four blocks of the spot     */
    /* toward the caster.                                                    */
    /* ===================================================================== */
    private static final class LongPull implements SpellEffects.Effect {
        static final int DRAG = 30;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            LivingEntity caught = null;
            double best = Double.MAX_VALUE;
            // Searches a box four blocks each way from the spot and keeps the body nearest to it
            // by squared distance, skipping the caster.
            for (LivingEntity body : level.m_45976_(LivingEntity.class, new AABB(at, at).m_82400_(4.0))) {
                if (body == caster) continue;
                double away = body.m_20182_().m_82557_(at);
                if (away < best) { best = away; caught = body; }
            }
            // With nothing in reach the caster is told, and nothing moves.
            if (caught == null) { say(caster, "message.inkwright.long_pull.nothing"); return; }

            // Points from the caught body to the caster. At 8 blocks the speed is min(2.2, 8 ×
            // 0.22) = 1.76; from 10 blocks on it caps at SLIDE, 2.2. The speed replaces the body's
            // own movement, and LIFT, 0.12, is then added upward.
            Vec3 toward = caster.m_20182_().m_82546_(caught.m_20182_());
            // Speed grows with distance up to a cap, with a small lift.
            caught.m_20256_(toward.m_82541_().m_82490_(Math.min(SLIDE, toward.m_82553_() * 0.22))
                    .m_82520_(0.0, LIFT, 0.0));
            // Flagging the body makes the server send the new velocity to its clients.
            caught.f_19864_ = true;
            Sfx.arc(level, caster.m_20182_().m_82520_(0.0, 1.2, 0.0), caught.m_20182_().m_82520_(0.0, 0.6, 0.0), PULL_HEMP);
            Sfx.scorch(level, caught.m_20182_(), 1.2, PULL_HEMP, 40);
            level.m_5594_(null, caught.m_20183_(), SoundEvents.f_11744_, SoundSource.PLAYERS, 1.0f, 0.6f);
            // The caught body's display name is put into the message.
            named(caster, "message.inkwright.long_pull.coming", caught.m_5446_());
        }

        static final double SLIDE = 2.2;
        static final double LIFT = 0.12;
    }

    /* ===================================================================== */
    /* VOLLEY_FIRE: strikes up to eight bodies within twenty-four blocks.   */
    /* ===================================================================== */
    private static final class VolleyFire implements SpellEffects.Effect {
        static final int SHOTS = 8;
        static final int REACH = 24;
        static final float BITE = 4.0f;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            List<LivingEntity> seen = new ArrayList<>();
            // The box reaches 24 blocks each way from the spot, so bodies along the diagonals may
            // be further than 24 away.
            for (LivingEntity body : level.m_45976_(LivingEntity.class, new AABB(at, at).m_82400_(REACH))) {
                // Keeps the first eight bodies in the order the query returns them, not the
                // nearest eight, skipping the caster.
                if (body == caster || seen.size() >= SHOTS) continue;
                seen.add(body);
            }
            for (LivingEntity body : seen) {
                // Each body takes BITE, 4, all in the same tick.
                body.m_6469_(level.m_269111_().m_269425_(), BITE);
                Sfx.arc(level, caster.m_20182_().m_82520_(0.0, 1.4, 0.0), body.m_20182_().m_82520_(0.0, 1.0, 0.0), VOLLEY_WHITE);
                Sfx.burst(level, body.m_20182_().m_82520_(0.0, 1.0, 0.0), 0.5, VOLLEY_WHITE);
            }
            Sfx.shockwave(level, caster.m_20182_(), 1.6, VOLLEY_WHITE);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11847_, SoundSource.PLAYERS, 1.0f, 1.2f);
            // The count is of bodies struck, at most eight.
            count(caster, "message.inkwright.volley_fire.away", seen.size());
        }
    }

    /* ===================================================================== */
    /* HELD_SHOT: the first press starts a five-second charge; the second   */
    /* press looses it at the looked-at body, up to HARDER times the base   */
    /* bite when fully charged.                                              */
    /* ===================================================================== */
    private static final class HeldShot implements SpellEffects.Effect {
        /**
         * The charge runs 100 ticks; it also sizes the growth below and the swell's life.
         */
        static final int HELD = 20 * 5;
        /**
         * The damage multiplier a full charge reaches.
         */
        static final float HARDER = 1.8f;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // A running charge by this caster in this level makes this press the release.
            Standing already = standingOf(level, Standing.Kind.HELD_SHOT, caster.m_20148_());
            if (already != null) {
                // The charge is removed before looking for a target, so a miss also uses it up.
                STOOD.remove(already);
                // The release looks up to 32 blocks ahead, not the range card's 64.
                LivingEntity target = looked(level, caster, 32.0);
                if (target == null) {
                    Sfx.burst(level, caster.m_20182_().m_82520_(0.0, 1.4, 0.0), 0.6, HELD_GOLD);
                    say(caster, "message.inkwright.held_shot.wasted");
                    return;
                }
                // grown is the share of the 100-tick charge since its start in next, capped at 1.
                // Released after 50 ticks it is 0.5, and the damage is 6 × (1 + 0.5 × 0.8) = 8.4;
                // a full charge gives 6 × 1.8 = 10.8.
                float grown = Math.min(1.0f, (level.m_46467_() - already.next) / (float) HELD);
                target.m_6469_(level.m_269111_().m_269425_(), BASE * (1.0f + grown * (HARDER - 1.0f)));
                Sfx.arc(level, caster.m_20182_().m_82520_(0.0, 1.4, 0.0), target.m_20182_().m_82520_(0.0, 1.0, 0.0), HELD_GOLD);
                Sfx.burst(level, target.m_20182_().m_82520_(0.0, 1.0, 0.0), 1.2, HELD_GOLD);
                named(caster, "message.inkwright.held_shot.loosed", target.m_5446_());
                return;
            }
            // Starts a charge: next holds the start tick, and until ends it after 100 ticks. A
            // press after that finds no charge and starts a new one.
            STOOD.add(new Standing(level.m_46472_(), caster.m_20182_(), caster.m_20182_(), caster.m_20148_(),
                    Standing.Kind.HELD_SHOT, level.m_46467_() + HELD, level.m_46467_(), 0));
            // The swell is asked to last as long as the charge.
            Sfx.orbit(level, caster, Orbit.Look.SWELL, 0.5, HELD_GOLD, HELD);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11843_, SoundSource.PLAYERS, 0.9f, 1.0f);
            say(caster, "message.inkwright.held_shot.charging");
        }

        static final float BASE = 6.0f;
    }

    /* ===================================================================== */
    /* SKIPPING_STONE: four legs of twelve blocks, turning a quarter at each */
    /* skip, biting every body along each leg.                              */
    /* ===================================================================== */
    private static final class SkippingStone implements SpellEffects.Effect {
        /**
         * Three skips give four legs, since the loop runs from 0 to BOUNCES inclusive.
         */
        static final int BOUNCES = 3;
        static final int LEG = 12;
        static final float BITE = 5.0f;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 aim = aimOf(caster);
            // The path starts one block above the pressed spot.
            Vec3 from = at.m_82520_(0.0, 1.0, 0.0);
            int hit = 0;
            for (int leg = 0; leg <= BOUNCES; leg++) {
                Vec3 to = from.m_82549_(aim.m_82490_(LEG));
                for (LivingEntity body : level.m_45976_(LivingEntity.class,
                        new AABB(from, to).m_82400_(SKIP))) {
                    // Every body within SKIP, 1.2, of a leg is bitten, the caster excepted. A body
                    // near two legs, such as one at a turn, is bitten on each and counted twice.
                    if (body == caster || !onLine(body.m_20182_().m_82520_(0.0, 1.0, 0.0), from, to, SKIP)) continue;
                    body.m_6469_(level.m_269111_().m_269425_(), BITE);
                    hit++;
                }
                Sfx.arc(level, from, to, SKIP_SLATE);
                Sfx.burst(level, to, 0.4, SKIP_SLATE);
                // Turns the heading a quarter each skip: (0,0,1), (-1,0,0), (0,0,-1), (1,0,0).
                // Four legs of 12 thus close a square and end where they began.
                aim = new Vec3(-aim.f_82481_, 0.0, aim.f_82479_);
                from = to;
            }
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12446_, SoundSource.PLAYERS, 1.0f, 1.4f);
            // Counts bites, not distinct bodies.
            count(caster, "message.inkwright.skipping_stone.hit", hit);
        }

        static final double SKIP = 1.2;
    }

    /* ===================================================================== */
    /* RANGE_CARD: hands the wright the range, drop and lead to the body     */
    /* they look at, and stands a halo over them for two minutes.           */
    /* ===================================================================== */
    private static final class RangeCard implements SpellEffects.Effect {
        /**
         * Two minutes in ticks, the life of the halo figure.
         */
        static final int HELD = 20 * 120;
        /**
         * How far ahead the card looks for a body.
         */
        static final double REACH = 64.0;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The halo figure is added first, whether or not a target is found and whether or not
            // the caster is a server player.
            STOOD.add(new Standing(level.m_46472_(), caster.m_20182_(), caster.m_20182_(), caster.m_20148_(),
                    Standing.Kind.RANGE_CARD, level.m_46467_() + HELD, 0L, 0));

            LivingEntity target = looked(level, caster, REACH);
            if (caster instanceof ServerPlayer wright) {
                if (target == null) {
                    say(wright, "message.inkwright.range_card.nothing");
                } else {
                    // Range is measured between the feet of caster and target.
                    double range = caster.m_20182_().m_82554_(target.m_20182_());
                    // Drop grows with the square of the range: at 20 blocks it is 400 × 0.0025 =
                    // 1.00.
                    double drop = range * range * DROP;
                    // Lead is horizontal speed × range × 0.5: a body moving 0.2 a tick at 20
                    // blocks gives 2.00.
                    double lead = target.m_20184_().m_165924_() * range * LEAD;
                    // Sent to chat (false) rather than the action bar, and formatted in
                    // Locale.ROOT so the decimal mark is always a point.
                    wright.m_5661_(Component.m_237110_(
                            "message.inkwright.range_card.reading",
                            String.format(Locale.ROOT, "%.1f", range),
                            String.format(Locale.ROOT, "%.2f", drop),
                            String.format(Locale.ROOT, "%.2f", lead)), false);
                    Sfx.arc(level, caster.m_20182_().m_82520_(0.0, 1.5, 0.0), target.m_20182_().m_82520_(0.0, 1.0, 0.0), RANGE_GREEN);
                    Sfx.burst(level, target.m_20182_().m_82520_(0.0, 1.0, 0.0), 0.3, RANGE_GREEN);
                }
            } else {
                // A caster who is not a server player gets no reading and no effects, though the
                // figure was already added.
                return;
            }
            Sfx.orbit(level, caster, Orbit.Look.HALO, 0.55, RANGE_GREEN, 60);
            Sfx.haze(level, caster.m_20182_().m_82520_(0.0, 1.5, 0.0), 0.7, RANGE_GREEN, 60);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 0.8f, 1.6f);
        }

        static final double DROP = 0.0025;
        static final double LEAD = 0.5;
    }

    /* ===================================================================== */
    /* SUPPRESSION: a ten-block zone for a minute; whatever moves in it is   */
    /* bitten every half second.                                            */
    /* ===================================================================== */
    private static final class Suppression implements SpellEffects.Effect {
        /**
         * Half-size of the box searched around the spot each tick.
         */
        static final int REACH = 10;
        /**
         * A minute in ticks.
         */
        static final int STANDING = 20 * 60;
        /**
         * Damage of each bite, dealt in hold.
         */
        static final float BITE = 2.0f;
        /**
         * The horizontal speed, per tick, at which a body counts as moving.
         */
        static final double STILL = 0.05;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The zone is held by the suppression branch of hold; only the first scorch and
            // shockwave are drawn here.
            STOOD.add(new Standing(level.m_46472_(), at, at, caster.m_20148_(),
                    Standing.Kind.SUPPRESSION, level.m_46467_() + STANDING, 0L, 0));
            Sfx.scorch(level, at, 9.0, SUPPRESS_AMBER, 60);
            Sfx.shockwave(level, at, REACH, SUPPRESS_AMBER);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12032_, SoundSource.PLAYERS, 1.0f, 0.8f);
            say(caster, "message.inkwright.suppression.down");
        }
    }

    /* ===================================================================== */
    /* BRACKETED_SHOT: three falls two seconds apart, six blocks apart along */
    /* the aim: short, on, over.                                            */
    /* ===================================================================== */
    private static final class BracketedShot implements SpellEffects.Effect {
        /**
         * Forty ticks between falls.
         */
        static final int APART = 20 * 2;
        /**
         * Half-size of the damage box and the size of the scorch and shockwave at each fall.
         */
        static final int REACH = 3;
        /**
         * Damage of each fall.
         */
        static final float BITE = 7.0f;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // `to` is one walk step along the aim.
            Vec3 step = aimOf(caster).m_82490_(WALK);
            // until is 160 ticks on, past the third burst at 80. next is the cast tick, so the
            // first fall comes on the first hold that runs after the press.
            STOOD.add(new Standing(level.m_46472_(), at, at.m_82549_(step), caster.m_20148_(),
                    Standing.Kind.BRACKETED, level.m_46467_() + APART * 4L,
                    level.m_46467_(), 3));
            // Only the opening shockwave is drawn here; the falls come from hold.
            Sfx.shockwave(level, at, REACH, BRACKET_RUST);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12208_.m_203334_(), SoundSource.PLAYERS, 1.0f, 0.6f);
            say(caster, "message.inkwright.bracketed_shot.walking");
        }

        /**
         * Distance between falls along the aim.
         */
        static final double WALK = 6.0;
    }

    /* ===================================================================== */
    /* INTERDICTION: a sixteen-block line across the aim for a minute,       */
    /* pushing back whatever stands on its front side.                      */
    /* ===================================================================== */
    private static final class Interdiction implements SpellEffects.Effect {
        /**
         * The full length of the line; each end lies half of it, eight blocks, from the spot.
         */
        static final int LENGTH = 16;
        /**
         * A minute in ticks.
         */
        static final int STANDING = 20 * 60;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 aim = aimOf(caster);
            // The half-line, eight blocks long, a quarter turn from the aim.
            Vec3 across = new Vec3(-aim.f_82481_, 0.0, aim.f_82479_).m_82490_(LENGTH / 2.0);
            // The figure's at and to are the two ends, both raised 0.8, not the spot, so endMarks
            // takes its marks down from one end.
            STOOD.add(new Standing(level.m_46472_(), at.m_82549_(across).m_82520_(0.0, 0.8, 0.0),
                    at.m_82546_(across).m_82520_(0.0, 0.8, 0.0), caster.m_20148_(),
                    Standing.Kind.INTERDICTION, level.m_46467_() + STANDING, 0L, 0));
            Sfx.arc(level, at.m_82549_(across).m_82520_(0.0, 0.8, 0.0), at.m_82546_(across).m_82520_(0.0, 0.8, 0.0), INTERDICT_VIOLET);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.8f, 0.8f);
            say(caster, "message.inkwright.interdiction.set");
        }
    }

    /* ===================================================================== */
    /* WALL_BREAKER: clears the three-block cube around the spot, skipping   */
    /* air and unbreakable blocks. Nothing drops.                           */
    /* ===================================================================== */
    private static final class WallBreaker implements SpellEffects.Effect {
        /**
         * SIDE / 2 is 1, so offsets run from -1 to 1: a 3 × 3 × 3 cube of 27 positions around the
         * spot's block.
         */
        static final int SIDE = 3;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int taken = 0;
            BlockPos middle = BlockPos.m_274446_(at);
            for (int dx = -(SIDE / 2); dx <= SIDE / 2; dx++) {
                for (int dy = -(SIDE / 2); dy <= SIDE / 2; dy++) {
                    for (int dz = -(SIDE / 2); dz <= SIDE / 2; dz++) {
                        BlockPos pos = middle.m_7918_(dx, dy, dz);
                        BlockState was = level.m_8055_(pos);
                        // Air and blocks with negative hardness are skipped, and they are not
                        // counted.
                        if (was.m_60795_() || was.m_60800_(level, pos) < 0.0f) continue;
                        // The block is set straight to air, so nothing drops.
                        level.m_46597_(pos, Blocks.f_50016_.m_49966_());
                        taken++;
                    }
                }
            }
            Sfx.fracture(level, at, 2.0, BREAKER_GREY);
            Sfx.shockwave(level, at, 2.2, BREAKER_GREY);
            level.m_5594_(null, middle, SoundEvents.f_12442_, SoundSource.BLOCKS, 1.0f, 0.5f);
            // The count is of blocks actually replaced.
            count(caster, "message.inkwright.wall_breaker.gone", taken);
        }
    }

    /* ===================================================================== */
    /* SPOTTER: hangs a marker for five minutes; every three seconds the     */
    /* hostiles within sixty blocks of it are outlined.                     */
    /* ===================================================================== */
    private static final class Spotter implements SpellEffects.Effect {
        /**
         * Half-size of the box searched for hostiles around the marker.
         */
        static final int REACH = 60;
        /**
         * Five minutes in ticks, 6000.
         */
        static final int STANDING = 20 * 60 * 5;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The figure anchors at the pressed spot; reports come from hold every 60 ticks.
            STOOD.add(new Standing(level.m_46472_(), at, at, caster.m_20148_(),
                    Standing.Kind.SPOTTER, level.m_46467_() + STANDING, 0L, 0));
            Sfx.orbit(level, at.m_82520_(0.0, 1.4, 0.0), Orbit.Look.TEETH, 0.6, SPOTTER_TEAL, 60);
            Sfx.shockwave(level, at, 1.4, SPOTTER_TEAL);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12107_, SoundSource.PLAYERS, 0.9f, 1.2f);
            say(caster, "message.inkwright.spotter.hung");
        }
    }

    /* ===================================================================== */
    /* FALLING_LINE: every body on a twenty-four block line ahead is driven  */
    /* hard downward.                                                        */
    /* ===================================================================== */
    private static final class FallingLine implements SpellEffects.Effect {
        /**
         * The line runs 24 blocks along the flat aim.
         */
        static final int LENGTH = 24;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 aim = aimOf(caster);
            // The line starts one block above the pressed spot, not at the caster.
            Vec3 from = at.m_82520_(0.0, 1.0, 0.0);
            Vec3 to = from.m_82549_(aim.m_82490_(LENGTH));
            int pressed = 0;
            for (LivingEntity body : level.m_45976_(LivingEntity.class,
                    new AABB(from, to).m_82400_(1.5))) {
                // Each body is tested at one block above its feet against a width of 1.5, the
                // caster excepted.
                if (body == caster || !onLine(body.m_20182_().m_82520_(0.0, 1.0, 0.0), from, to, 1.5)) continue;
                // Keeps a fifth of the horizontal speed and sets the vertical speed to -2.2 a
                // tick, replacing any upward motion.
                body.m_20334_(body.m_20184_().f_82479_ * 0.2, -2.2, body.m_20184_().f_82481_ * 0.2);
                // Flagging the body makes the server send the new velocity to its clients.
                body.f_19864_ = true;
                Sfx.shockwave(level, body.m_20182_(), 1.0, FALLING_WEIGHT);
                pressed++;
            }
            Sfx.arc(level, from, to, FALLING_WEIGHT);
            // The scorch sits at the line's midpoint, twelve blocks along, at the spot's height
            // rather than the line's.
            Sfx.scorch(level, at.m_82549_(aim.m_82490_(LENGTH / 2.0)), 9.600000000000001, FALLING_WEIGHT, 40);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.7f, 0.5f);
            count(caster, "message.inkwright.falling_line.pressed", pressed);
        }
    }

    /* ===================================================================== */
    /* GRAPESHOT: opens ten blocks ahead and strikes every body within ten   */
    /* blocks of that point and inside forty degrees of the aim.            */
    /* ===================================================================== */
    private static final class Grapeshot implements SpellEffects.Effect {
        static final int PELLETS = 12;
        /**
         * Halved for both the opening distance and the half-size of the search box, giving 10.
         */
        static final int REACH = 20;
        static final float BITE = 2.5f;
        static final float SPREAD = 40.0f;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 aim = aimOf(caster);
            // The opening point is ten blocks along the flat aim and one block up.
            Vec3 open = at.m_82549_(aim.m_82490_(REACH / 2.0)).m_82520_(0.0, 1.0, 0.0);
            int hit = 0;
            // The box reaches ten blocks each way from the opening point.
            for (LivingEntity body : level.m_45976_(LivingEntity.class, new AABB(open, open).m_82400_(REACH / 2.0))) {
                if (body == caster) continue;
                Vec3 toward = body.m_20182_().m_82546_(open);
                // A body at the opening point has no direction from it and is skipped.
                if (toward.m_82556_() < 1.0e-4) continue;
                // The angle from the aim comes from acos of the dot, clamped at 1 so acos stays
                // defined. A body 5 ahead and 3 aside is at about 31°, inside SPREAD. Bodies
                // between the caster and the opening point lie behind it, well past 40°, and are
                // not struck.
                if (Math.toDegrees(Math.acos(Math.min(1.0, toward.m_82541_().m_82526_(aim)))) <= SPREAD) {
                    // Each struck body takes BITE, 2.5, once.
                    body.m_6469_(level.m_269111_().m_269425_(), BITE);
                    Sfx.arc(level, open, body.m_20182_().m_82520_(0.0, 1.0, 0.0), GRAPE_IRON);
                    hit++;
                }
            }
            // The streak runs from above the spot to the opening point.
            Sfx.arc(level, at.m_82520_(0.0, 1.2, 0.0), open, GRAPE_IRON);
            Sfx.burst(level, open, 0.8, GRAPE_IRON);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11928_, SoundSource.PLAYERS, 1.0f, 1.3f);
            count(caster, "message.inkwright.grapeshot.caught", hit);
        }
    }

    /* ===================================================================== */
    /* OVERSHOOT: finds the first breakable block within thirty-two blocks   */
    /* along the aim and breaks the three-block cube around it.             */
    /* ===================================================================== */
    private static final class Overshoot implements SpellEffects.Effect {
        /**
         * At most 32 one-block steps along the aim.
         */
        static final int LENGTH = 32;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 aim = aimOf(caster);
            // The search runs at the spot's height plus 1.2 and stays level, since the aim is
            // flat.
            Vec3 from = at.m_82520_(0.0, 1.2, 0.0);
            Vec3 to = from;
            BlockPos wall = null;
            // Steps one block at a time, so at most one position is checked in each block along
            // the way.
            for (int step = 1; step <= LENGTH; step++) {
                Vec3 along = from.m_82549_(aim.m_82490_(step));
                BlockPos pos = BlockPos.m_274446_(along);
                // The first position that is neither air nor of negative hardness becomes the
                // centre of the breach.
                if (!level.m_8055_(pos).m_60795_() && level.m_8055_(pos).m_60800_(level, pos) >= 0.0f) {
                    wall = pos;
                    to = along;
                    break;
                }
                // On a miss, to ends at the full 32 blocks, so the arc shows how far the search
                // went.
                to = along;
            }
            Sfx.arc(level, from, to, OVERSHOOT_WHITE);
            // With no block found, only the arc is drawn and the caster is told.
            if (wall == null) { say(caster, "message.inkwright.overshoot.nothing"); return; }
            int taken = 0;
            // SHELL / 2 is 1, so the breach is the 3 × 3 × 3 cube around the found block, with the
            // same skips as the wall breaker.
            for (int dx = -(SHELL / 2); dx <= SHELL / 2; dx++) {
                for (int dy = -(SHELL / 2); dy <= SHELL / 2; dy++) {
                    for (int dz = -(SHELL / 2); dz <= SHELL / 2; dz++) {
                        BlockPos pos = wall.m_7918_(dx, dy, dz);
                        BlockState was = level.m_8055_(pos);
                        if (was.m_60795_() || was.m_60800_(level, pos) < 0.0f) continue;
                        level.m_46961_(pos, true);  // drops the block
                        taken++;
                    }
                }
            }
            // The effect is drawn at the centre of the found block.
            Sfx.fracture(level, Vec3.m_82512_(wall), 1.8, OVERSHOOT_WHITE);
            level.m_5594_(null, wall, SoundEvents.f_11913_, SoundSource.BLOCKS, 0.9f, 1.4f);
            // The count is of blocks broken.
            count(caster, "message.inkwright.overshoot.took", taken);
        }

        static final int SHELL = 3;
    }

    /* ===================================================================== */
    /* RICOCHET: leaps to the nearest unstruck body within eight blocks, up  */
    /* to four times, each bite two thirds of the last.                     */
    /* ===================================================================== */
    private static final class Ricochet implements SpellEffects.Effect {
        /**
         * Most bodies struck in one cast.
         */
        static final int LEAPS = 4;
        /**
         * Half-size of the search box at each leap.
         */
        static final int REACH = 8;
        /**
         * Damage at the first leap.
         */
        static final float BITE = 9.0f;
        /**
         * Each leap carries this share of the last.
         */
        static final float DIMS = 0.667f;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            float carrying = BITE;
            // UUIDs of bodies already struck; none is struck twice.
            List<UUID> already = new ArrayList<>();
            // The first leap searches around one block above the pressed spot.
            Vec3 from = at.m_82520_(0.0, 1.0, 0.0);
            for (int leap = 0; leap < LEAPS; leap++) {
                LivingEntity next = null;
                double best = Double.MAX_VALUE;
                // Finds the nearest unstruck body in a box eight blocks each way from the last
                // point, skipping the caster.
                for (LivingEntity body : level.m_45976_(LivingEntity.class, new AABB(from, from).m_82400_(REACH))) {
                    if (body == caster || already.contains(body.m_20148_())) continue;
                    double away = body.m_20182_().m_82557_(from);
                    if (away < best) { best = away; next = body; }
                }
                // With no body in reach the chain stops early.
                if (next == null) break;
                next.m_6469_(level.m_269111_().m_269425_(), carrying);
                Sfx.arc(level, from, next.m_20182_().m_82520_(0.0, 1.0, 0.0), RICOCHET_COPPER);
                already.add(next.m_20148_());
                // The next search starts one block above the body just struck.
                from = next.m_20182_().m_82520_(0.0, 1.0, 0.0);
                // Damage falls by 0.667 each leap: 9, then about 6.00, 4.00 and 2.67.
                carrying *= DIMS;
            }
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.9f, 1.6f);
            // The count is of bodies struck, at most four.
            count(caster, "message.inkwright.ricochet.leapt", already.size());
        }
    }

    /* ===================================================================== */
    /* STANDING_BARRAGE: for ten seconds a burst falls every half second     */
    /* somewhere within six blocks of the spot.                             */
    /* ===================================================================== */
    private static final class StandingBarrage implements SpellEffects.Effect {
        /**
         * Half-size of the square the falls scatter over.
         */
        static final int REACH = 6;
        /**
         * Ten seconds in ticks.
         */
        static final int STANDING = 20 * 10;
        /**
         * Ticks between falls.
         */
        static final int EVERY = 10;
        /**
         * Damage of each fall.
         */
        static final float BITE = 3.0f;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // next is the cast tick, so the first fall comes on the first hold after the press.
            STOOD.add(new Standing(level.m_46472_(), at, at, caster.m_20148_(),
                    Standing.Kind.BARRAGE, level.m_46467_() + STANDING, level.m_46467_(), 0));
            Sfx.shockwave(level, at, REACH, BARRAGE_ASH);
            // The opening ring is drawn just inside the six-block scatter.
            Sfx.orbit(level, at.m_82520_(0.0, 0.4, 0.0), Orbit.Look.TEETH, 5.699999999999999, BARRAGE_ASH, 60);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12563_, SoundSource.PLAYERS, 0.5f, 1.8f);
            say(caster, "message.inkwright.standing_barrage.falling");
        }
    }

    /* ===================================================================== */
    /* WINDAGE: for a minute, projectiles within twelve blocks of the spot   */
    /* are nudged sideways every tick.                                      */
    /* ===================================================================== */
    private static final class Windage implements SpellEffects.Effect {
        /**
         * Half-size of the box searched for projectiles around the spot.
         */
        static final int REACH = 12;
        /**
         * A minute in ticks.
         */
        static final int STANDING = 20 * 60;
        static final int ASIDE = 1;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The nudging is done by the windage branch of hold on every tick.
            STOOD.add(new Standing(level.m_46472_(), at, at, caster.m_20148_(),
                    Standing.Kind.WINDAGE, level.m_46467_() + STANDING, 0L, 0));
            Sfx.haze(level, at.m_82520_(0.0, 1.2, 0.0), 8.399999999999999, WINDAGE_PALE, 60);
            Sfx.shockwave(level, at, REACH, WINDAGE_PALE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11886_, SoundSource.PLAYERS, 0.5f, 1.4f);
            say(caster, "message.inkwright.windage.blowing");
        }
    }

    /* ===================================================================== */
    /* MARKED_FIELD: marks every body within sixteen blocks but the caster   */
    /* for a minute; marked bodies take a quarter more from every hit.      */
    /* ===================================================================== */
    private static final class MarkedField implements SpellEffects.Effect {
        /**
         * Half-size of the box searched around the spot.
         */
        static final int REACH = 16;
        /**
         * A minute in ticks, the life of both the figure and each mark.
         */
        static final int STANDING = 20 * 60;
        /**
         * The multiplier onHurt applies to any hit on a body whose mark still holds, whichever
         * figure set it.
         */
        static final float MORE = 1.25f;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The figure keeps the marks drawn over bodies and takes them down when it ends; the
            // marks themselves live in MARKED.
            STOOD.add(new Standing(level.m_46472_(), at, at, caster.m_20148_(),
                    Standing.Kind.MARKED, level.m_46467_() + STANDING, 0L, 0));
            int marked = 0;
            for (LivingEntity body : level.m_45976_(LivingEntity.class, new AABB(at, at).m_82400_(REACH))) {
                // The caster is never marked by this field.
                if (body == caster) continue;
                // A body already marked has its end reset to this cast's.
                MARKED.put(body.m_20148_(), level.m_46467_() + STANDING);
                Sfx.burst(level, body.m_20182_().m_82520_(0.0, 1.6, 0.0), 0.3, MARKED_ROSE);
                marked++;
            }
            Sfx.shockwave(level, at, REACH, MARKED_ROSE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11871_, SoundSource.PLAYERS, 0.8f, 0.6f);
            // The count is of bodies marked.
            count(caster, "message.inkwright.marked_field.marked", marked);
        }
    }

    /* ===================================================================== */
    /* BROADSIDE: five parallel beams one block apart, twenty-four blocks    */
    /* along the aim, biting every body on each.                            */
    /* ===================================================================== */
    private static final class Broadside implements SpellEffects.Effect {
        static final int BEAMS = 5;
        static final int LENGTH = 24;
        static final float BITE = 5.0f;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 aim = aimOf(caster);
            // A unit vector a quarter turn from the aim, so the beam offsets below are whole
            // blocks.
            Vec3 aside = new Vec3(-aim.f_82481_, 0.0, aim.f_82479_);
            int hit = 0;
            for (int beam = 0; beam < BEAMS; beam++) {
                // Centred on the spot: offsets -2 to 2.
                Vec3 off = aside.m_82490_(beam - 2.0);
                // Each beam starts 1.2 above the spot, shifted sideways, and runs 24 blocks along
                // the aim.
                Vec3 from = at.m_82549_(off).m_82520_(0.0, 1.2, 0.0);
                Vec3 to = from.m_82549_(aim.m_82490_(LENGTH));
                for (LivingEntity body : level.m_45976_(LivingEntity.class,
                        new AABB(from, to).m_82400_(0.8))) {
                    // Bodies are tested at one block above their feet against a width of 0.8. With
                    // beams one block apart, a body midway between two beams is 0.5 from both and
                    // is bitten twice.
                    if (body == caster || !onLine(body.m_20182_().m_82520_(0.0, 1.0, 0.0), from, to, 0.8)) continue;
                    body.m_6469_(level.m_269111_().m_269425_(), BITE);
                    // Counts bites, so one body may be counted more than once.
                    hit++;
                }
                Sfx.arc(level, from, to, BROADSIDE_CYAN);
                Sfx.frost(level, to, 0.4, BROADSIDE_CYAN);
            }
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.0f, 0.8f);
            count(caster, "message.inkwright.broadside.raked", hit);
        }

    }
}
