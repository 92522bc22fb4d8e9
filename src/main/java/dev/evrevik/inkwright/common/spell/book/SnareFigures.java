/*
 * Runs the ambush figures: install binds each registered Spell to an Effect whose onPlace records
 * a Standing in STOOD, a held block in the HELD_* maps, a ward in SPINES, or acts once and keeps
 * nothing. Once per server tick onServerTick releases held blocks whose time has passed, then
 * keepSpines and tickStanding run, and keepHeld redraws held blocks every HELD_BEAT ticks; hold
 * does each standing figure's per-tick work. Event handlers read the same static tables to stop
 * projectiles at a backstop, refuse clicks on held blocks, cancel building near refused ground and
 * return damage to warded players. Each lasting mark is drawn under an int key derived from its
 * record, so endMarks, endPane and endSpines can later lift it. forgetAll clears every table when
 * the server stops.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * SNAREFIGURES — ambush, traps, and held ground.
 *
 * <p>Unlike instant rites, most of these figures stay standing in the world for a while,
 * so this module keeps its own clock and its own record of what stands, what is held,
 * and who wears a ward.</p>
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class SnareFigures {

    /**
     * All state is static, so the class is never instantiated.
     */
    private SnareFigures() {}

    // =====================================================================
    // Lexicon
    // =====================================================================

    private static final int SLOT_WHITE     = -1511180;
    /**
     * This constant and its neighbours are only ever passed as the colour argument of Sfx and
     * Outline calls; each figure draws all its marks in its own one.
     */
    private static final int TOLL_BRASS     = -3628976;
    private static final int CALTROP_GLINT  = -2564896;
    private static final int PIN_GOLD       = -1523616;
    private static final int DEADMAN_DIM    = -9404272;
    private static final int WEIGHT_BLUE    = -10979168;
    private static final int BACKSTOP_STONE = -6514544;
    private static final int CHOKE_VIOLET   = -9418592;
    private static final int PITFALL_VOID   = -14410712;
    private static final int BELL_BRONZE    = -5208008;
    private static final int TRIP_CORD      = -6262720;
    private static final int HEDGE_GREEN    = -12816328;
    private static final int CORDON_RED     = -4177864;
    private static final int DEAD_AIR_GREY  = -10723224;
    private static final int GUARD_AMBER    = -3106760;
    private static final int SLIP_CYAN      = -10436392;
    private static final int PANE_SILVER    = -3614492;
    private static final int BARB_IRON      = -7827296;
    private static final int BAR_CLEAR      = -2299664;
    private static final int SALLY_GOLD     = -995208;
    private static final int REFUSED_OCHRE  = -5732280;

    // =====================================================================
    // Glyph compositions
    // =====================================================================

    public static final Spell TURNSTILE = ModSpells.register("turnstile",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.20f, -0.86f, -0.20f,  0.86f),     // - left stanchion
                    Stroke.polyline( 0.20f, -0.86f,  0.20f,  0.86f),     // - right stanchion
                    Stroke.polyline(-0.20f,  0.00f,  0.20f,  0.00f),     // - arm
                    Stroke.polyline( 0.00f, -0.20f,  0.00f,  0.20f),     // - hub
                    Stroke.polyline(-0.62f, -0.50f, -0.34f, -0.50f),     // - blocked way
                    Stroke.polyline(-0.40f, -0.58f, -0.34f, -0.50f),
                    Stroke.polyline(-0.40f, -0.42f, -0.34f, -0.50f),
                    Stroke.polyline( 0.34f,  0.50f,  0.62f,  0.50f),     // - free way
                    Stroke.polyline( 0.56f,  0.42f,  0.62f,  0.50f),
                    Stroke.polyline( 0.56f,  0.58f,  0.62f,  0.50f),
                    Stroke.polyline(-0.86f, -0.86f, -0.86f,  0.86f),     // - frame
                    Stroke.polyline( 0.86f, -0.86f,  0.86f,  0.86f) ));

    /**
     * Each figure is registered with its id, a bearing glyph, a verb glyph, a list of tempers and
     * the strokes of its drawn figure, all coordinates lying within -1..1. The same id string is
     * reused in install's Reading.formatEffect call, so renaming one means renaming both.
     */
    public static final Spell TOLL_GATE = ModSpells.register("toll_gate",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.90f,  0.00f,  0.90f,  0.00f),     // - beam (closed)
                    Stroke.polyline(-0.62f, -0.40f, -0.62f,  0.40f),     // - posts carry it
                    Stroke.polyline( 0.62f, -0.40f,  0.62f,  0.40f),
                    Stroke.polyline(-0.30f, -0.60f, -0.30f, -0.10f),     // - coin rises
                    Stroke.polyline(-0.30f, -0.10f, -0.20f, -0.30f),     //   from the slot
                    Stroke.polyline(-0.30f, -0.10f, -0.40f, -0.30f),
                    Stroke.polyline(-0.10f,  0.70f,  0.30f,  0.70f),     // - what comes through
                    Stroke.polyline(-0.02f,  0.54f,  0.22f,  0.54f),
                    Stroke.polyline( 0.06f,  0.38f,  0.14f,  0.38f),
                    Stroke.polyline(-0.10f,  0.70f,  0.06f,  0.38f),
                    Stroke.polyline( 0.30f,  0.70f,  0.14f,  0.38f),
                    Stroke.polyline( 0.10f,  0.10f,  0.10f,  0.32f),
                    Stroke.polyline(-0.90f,  0.86f,  0.90f,  0.86f) ));  // - ground

    public static final Spell CALTROPS = ModSpells.register("caltrops",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_SEVER,
            List.of(ModGlyphs.TEMPER_SPLIT),
            List.of(
                    Stroke.polyline(-0.70f,  0.30f, -0.50f,  0.30f),
                    Stroke.polyline(-0.60f,  0.22f, -0.60f,  0.38f),
                    Stroke.polyline(-0.20f,  0.50f,  0.00f,  0.50f),
                    Stroke.polyline(-0.10f,  0.42f, -0.10f,  0.58f),
                    Stroke.polyline( 0.30f,  0.30f,  0.50f,  0.30f),
                    Stroke.polyline( 0.40f,  0.22f,  0.40f,  0.38f),
                    Stroke.polyline(-0.86f, -0.50f, -0.20f, -0.50f),
                    Stroke.polyline(-0.20f, -0.50f, -0.10f, -0.20f),
                    Stroke.polyline( 0.30f, -0.60f,  0.44f, -0.60f),
                    Stroke.polyline( 0.60f, -0.60f,  0.74f, -0.60f) ));

    public static final Spell HELD_DOOR = ModSpells.register("held_door",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.50f, -0.80f, -0.50f,  0.80f),     // - door frame
                    Stroke.polyline( 0.50f, -0.80f,  0.50f,  0.80f),
                    Stroke.polyline(-0.50f, -0.80f,  0.50f, -0.80f),
                    Stroke.polyline(-0.50f,  0.80f,  0.50f,  0.80f),
                    Stroke.polyline(-0.50f, -0.40f, -0.68f, -0.40f),     // - hinges
                    Stroke.polyline(-0.50f,  0.40f, -0.68f,  0.40f),
                    Stroke.circle  (-0.68f,  0.00f,  0.12f),
                    Stroke.polyline(-0.68f, -0.12f, -0.68f,  0.12f),
                    Stroke.polyline( 0.30f,  0.00f,  0.42f,  0.00f),     // - latch
                    Stroke.polyline(-0.86f, -0.90f,  0.86f, -0.90f) ));  // - ground

    public static final Spell DEADMANS_LINE = ModSpells.register("deadmans_line",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_DELAY),
            List.of(
                    Stroke.polyline(-0.94f,  0.00f, -0.74f,  0.00f),     // - broken cord
                    Stroke.polyline(-0.62f,  0.00f, -0.42f,  0.00f),
                    Stroke.polyline(-0.30f,  0.00f, -0.10f,  0.00f),
                    Stroke.polyline( 0.02f,  0.00f,  0.94f,  0.00f),
                    Stroke.polyline( 0.02f, -0.16f,  0.02f,  0.16f),     // - tag at the pull
                    Stroke.polyline(-0.94f, -0.12f, -0.94f,  0.12f),     // - end posts
                    Stroke.polyline( 0.94f, -0.12f,  0.94f,  0.12f),
                    Stroke.polyline(-0.70f, -0.56f, -0.70f, -0.36f),     // - slack coils
                    Stroke.polyline(-0.50f, -0.56f, -0.50f, -0.36f),
                    Stroke.polyline(-0.30f, -0.56f, -0.30f, -0.36f),
                    Stroke.polyline(-0.10f, -0.56f, -0.10f, -0.36f),
                    Stroke.polyline( 0.30f,  0.42f,  0.66f,  0.42f) ));

    public static final Spell WEIGHTED_FLOOR = ModSpells.register("weighted_floor",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.72f, -0.48f,  0.72f, -0.48f),
                    Stroke.polyline(-0.72f,  0.00f,  0.72f,  0.00f),
                    Stroke.polyline(-0.72f,  0.48f,  0.72f,  0.48f),
                    Stroke.polyline(-0.72f, -0.48f, -0.72f,  0.48f),     // - frame
                    Stroke.polyline(-0.24f, -0.48f, -0.24f,  0.48f),
                    Stroke.polyline( 0.24f, -0.48f,  0.24f,  0.48f),
                    Stroke.polyline( 0.72f, -0.48f,  0.72f,  0.48f),
                    Stroke.polyline(-0.20f, -0.10f,  0.20f, -0.10f),
                    Stroke.polyline(-0.20f, -0.38f, -0.20f, -0.10f),
                    Stroke.polyline( 0.20f, -0.38f,  0.20f, -0.10f),
                    Stroke.polyline(-0.86f,  0.78f,  0.86f,  0.78f) ));  // - ground

    public static final Spell BACKSTOP = ModSpells.register("backstop",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.polyline( 0.30f, -0.90f,  0.30f,  0.90f),
                    Stroke.polyline(-0.60f, -0.50f,  0.26f, -0.50f),
                    Stroke.polyline( 0.26f, -0.50f,  0.26f, -0.10f),
                    Stroke.polyline(-0.60f, -0.10f,  0.26f, -0.10f),
                    Stroke.polyline(-0.60f,  0.30f,  0.26f,  0.30f),
                    Stroke.polyline( 0.26f,  0.30f,  0.26f,  0.66f),
                    Stroke.polyline(-0.54f, -0.56f, -0.60f, -0.50f),
                    Stroke.polyline(-0.54f, -0.44f, -0.60f, -0.50f),
                    Stroke.polyline(-0.90f, -0.90f, -0.90f,  0.90f) ));  // - the wall

    public static final Spell CHOKE = ModSpells.register("choke",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    Stroke.circle  ( 0.00f,  0.00f,  0.12f),             // - the eye
                    Stroke.polyline(-0.86f, -0.50f, -0.20f, -0.12f),     // - pulls inward
                    Stroke.polyline(-0.86f,  0.50f, -0.20f,  0.12f),
                    Stroke.polyline( 0.86f, -0.50f,  0.20f, -0.12f),
                    Stroke.polyline( 0.86f,  0.50f,  0.20f,  0.12f),
                    Stroke.polyline( 0.00f, -0.86f,  0.00f, -0.20f),
                    Stroke.polyline( 0.00f,  0.86f,  0.00f,  0.20f),
                    Stroke.arc( 0.00f,  0.00f, 0.40f,  0.0f, 90.0f),
                    Stroke.arc( 0.00f,  0.00f, 0.40f, 180.0f, 90.0f),
                    Stroke.polyline(-0.94f, -0.94f, -0.70f, -0.94f),
                    Stroke.polyline( 0.70f,  0.94f,  0.94f,  0.94f) ));

    public static final Spell PITFALL = ModSpells.register("pitfall",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_UNMAKE,
            List.of(ModGlyphs.TEMPER_DELAY),
            List.of(
                    Stroke.polyline(-0.86f, -0.30f,  0.86f, -0.30f),     // - cover leaf
                    Stroke.polyline(-0.86f, -0.30f, -0.86f,  0.06f),
                    Stroke.polyline( 0.86f, -0.30f,  0.86f,  0.06f),
                    Stroke.polyline(-0.60f,  0.06f, -0.60f,  0.86f),     // - the pit walls
                    Stroke.polyline( 0.60f,  0.06f,  0.60f,  0.86f),
                    Stroke.polyline(-0.60f,  0.06f, -0.86f,  0.06f),
                    Stroke.polyline( 0.60f,  0.06f,  0.86f,  0.06f),
                    Stroke.polyline( 0.00f, -0.86f,  0.00f, -0.50f),     // - downward arrow
                    Stroke.polyline(-0.14f, -0.62f,  0.00f, -0.50f),
                    Stroke.polyline( 0.14f, -0.62f,  0.00f, -0.50f),
                    Stroke.polyline(-0.20f,  0.40f,  0.20f,  0.40f),
                    Stroke.polyline( 0.00f,  0.28f,  0.00f,  0.62f) ));

    public static final Spell WARD_BELL = ModSpells.register("ward_bell",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.40f,  0.34f,  0.40f,  0.34f),     // - the mouth
                    Stroke.polyline(-0.40f,  0.34f, -0.28f, -0.14f),
                    Stroke.polyline( 0.40f,  0.34f,  0.28f, -0.14f),
                    Stroke.polyline(-0.28f, -0.14f,  0.28f, -0.14f),     // - crown
                    Stroke.polyline(-0.10f, -0.14f, -0.10f, -0.30f),     // - headstock
                    Stroke.polyline( 0.10f, -0.14f,  0.10f, -0.30f),
                    Stroke.polyline(-0.10f, -0.30f,  0.10f, -0.30f),
                    Stroke.polyline(-0.46f, -0.30f,  0.46f, -0.30f),     // - frame
                    Stroke.polyline(-0.46f, -0.30f, -0.46f, -0.46f),
                    Stroke.polyline( 0.46f, -0.30f,  0.46f, -0.46f),
                    Stroke.polyline( 0.00f, -0.14f,  0.14f,  0.24f),     // - the clapper
                    Stroke.circle  ( 0.16f,  0.30f,  0.08f),
                    Stroke.arc  ( 0.00f,  0.1f, 0.56f, 200.0f, 140.0f),  // - sound rings
                    Stroke.arc  ( 0.00f,  0.1f, 0.68f, 200.0f, 140.0f),
                    Stroke.arc  ( 0.00f,  0.1f, 0.80f, 200.0f, 140.0f),
                    Stroke.arc  ( 0.00f,  0.1f, 0.92f, 200.0f, 140.0f),
                    Stroke.circle  ( 0.66f,  0.62f,  0.10f),             // - keeper: who gets told
                    Stroke.polyline( 0.66f,  0.72f,  0.66f,  0.94f),
                    Stroke.polyline( 0.52f,  0.80f,  0.80f,  0.80f),
                    Stroke.polyline( 0.56f,  0.52f,  0.76f,  0.72f),
                    Stroke.polyline( 0.76f,  0.52f,  0.56f,  0.72f),
                    Stroke.polyline(-0.94f, -0.62f, -0.60f, -0.62f),
                    Stroke.polyline(-0.94f,  0.94f, -0.30f,  0.94f) ));

    public static final Spell TRIP = ModSpells.register("trip",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.polyline(-0.94f,  0.10f, -0.94f,  0.52f),     // - end posts
                    Stroke.polyline( 0.94f,  0.10f,  0.94f,  0.52f),
                    Stroke.polyline(-0.94f,  0.20f, -0.30f,  0.30f),     // - the wire
                    Stroke.polyline(-0.30f,  0.30f,  0.30f,  0.30f),
                    Stroke.polyline( 0.30f,  0.30f,  0.94f,  0.20f),
                    Stroke.circle  ( 0.52f, -0.62f,  0.13f),             // - a falling figure
                    Stroke.polyline( 0.44f, -0.50f,  0.06f, -0.10f),
                    Stroke.polyline( 0.30f, -0.36f,  0.62f, -0.24f),
                    Stroke.polyline( 0.30f, -0.36f,  0.14f, -0.60f),
                    Stroke.polyline( 0.62f, -0.24f,  0.74f, -0.34f),
                    Stroke.polyline( 0.14f, -0.60f,  0.06f, -0.76f),
                    Stroke.polyline( 0.06f, -0.10f, -0.24f,  0.22f),
                    Stroke.polyline( 0.06f, -0.10f, -0.10f,  0.34f),
                    Stroke.polyline(-0.24f,  0.22f, -0.30f,  0.30f),
                    Stroke.polyline(-0.10f,  0.34f, -0.16f,  0.30f),
                    Stroke.polyline(-0.70f, -0.30f, -0.50f, -0.24f),     // - the dropped item
                    Stroke.polyline(-0.50f, -0.24f, -0.56f, -0.44f),
                    Stroke.polyline(-0.56f, -0.44f, -0.76f, -0.50f),
                    Stroke.polyline(-0.76f, -0.50f, -0.70f, -0.30f),
                    Stroke.polyline(-0.62f, -0.10f, -0.62f, -0.02f),
                    Stroke.polyline(-0.60f, -0.66f, -0.52f, -0.72f),
                    Stroke.polyline(-0.94f,  0.74f,  0.94f,  0.74f),     // - ground
                    Stroke.polyline(-0.60f,  0.74f, -0.52f,  0.86f),
                    Stroke.polyline(-0.10f,  0.74f, -0.02f,  0.86f),
                    Stroke.polyline( 0.40f,  0.74f,  0.48f,  0.86f) ));

    public static final Spell HEDGE = ModSpells.register("hedge",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.86f,  0.70f, -0.70f,  0.20f),     // - stems
                    Stroke.polyline(-0.62f,  0.70f, -0.46f,  0.24f),
                    Stroke.polyline(-0.38f,  0.70f, -0.22f,  0.18f),
                    Stroke.polyline(-0.14f,  0.70f,  0.02f,  0.22f),
                    Stroke.polyline( 0.10f,  0.70f,  0.26f,  0.16f),
                    Stroke.polyline( 0.34f,  0.70f,  0.50f,  0.24f),
                    Stroke.polyline( 0.58f,  0.70f,  0.74f,  0.18f),
                    Stroke.polyline(-0.70f,  0.20f, -0.46f,  0.24f),     // - tops joined
                    Stroke.polyline(-0.22f,  0.18f,  0.02f,  0.22f),
                    Stroke.polyline( 0.26f,  0.16f,  0.50f,  0.24f),
                    Stroke.polyline(-0.94f,  0.86f,  0.94f,  0.86f) ));  // - ground

    public static final Spell CORDON = ModSpells.register("cordon",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_CHAIN),
            List.of(
                    Stroke.polyline(-0.72f,  0.30f, -0.72f, -0.10f),     // - stakes
                    Stroke.polyline(-0.24f,  0.16f, -0.24f, -0.26f),
                    Stroke.polyline( 0.24f,  0.34f,  0.24f, -0.06f),
                    Stroke.polyline( 0.72f,  0.10f,  0.72f, -0.30f),
                    Stroke.polyline(-0.72f, -0.10f, -0.24f, -0.26f),     // - top wire
                    Stroke.polyline(-0.24f, -0.26f,  0.24f, -0.06f),
                    Stroke.polyline( 0.24f, -0.06f,  0.72f, -0.30f),
                    Stroke.polyline(-0.72f,  0.30f, -0.86f,  0.44f),
                    Stroke.polyline(-0.24f,  0.16f, -0.10f,  0.30f),
                    Stroke.polyline( 0.24f,  0.34f,  0.38f,  0.48f),
                    Stroke.polyline( 0.72f,  0.10f,  0.86f,  0.24f),
                    Stroke.polyline(-0.94f,  0.70f,  0.94f,  0.70f) ));

    public static final Spell DEAD_AIR = ModSpells.register("dead_air",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.arc( -0.46f,  0.0f, 0.34f,  20.0f, 120.0f),   // - broken ring, left
                    Stroke.arc( -0.46f,  0.0f, 0.34f, 200.0f, 100.0f),
                    Stroke.polyline(-0.80f, -0.34f, -0.62f, -0.50f),
                    Stroke.polyline(-0.12f,  0.34f,  0.06f,  0.50f),
                    Stroke.arc( 0.46f,  0.0f, 0.34f, 60.0f, 100.0f),      // - broken ring, right
                    Stroke.arc( 0.46f,  0.0f, 0.34f, 240.0f, 80.0f),
                    Stroke.polyline( 0.20f, -0.40f,  0.06f, -0.58f),
                    Stroke.polyline( 0.72f,  0.40f,  0.86f,  0.58f),
                    Stroke.polyline(-0.94f,  0.80f,  0.94f,  0.80f),
                    Stroke.polyline(-0.94f, -0.80f,  0.94f, -0.80f) ));

    public static final Spell GUARDED_CHEST = ModSpells.register("guarded_chest",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.60f, -0.20f,  0.20f, -0.20f),     // - box carcass
                    Stroke.polyline(-0.60f,  0.50f,  0.20f,  0.50f),
                    Stroke.polyline(-0.60f, -0.20f, -0.60f,  0.50f),
                    Stroke.polyline( 0.20f, -0.20f,  0.20f,  0.50f),
                    Stroke.polyline(-0.60f,  0.10f,  0.20f,  0.10f),     // - lid line and clasp
                    Stroke.arc  (-0.20f,  0.10f, 0.12f, 180.0f, 180.0f),
                    Stroke.polyline(-0.20f,  0.10f, -0.20f,  0.24f),
                    Stroke.polyline( 0.44f, -0.10f,  0.80f, -0.10f),
                    Stroke.polyline( 0.44f,  0.10f,  0.72f,  0.10f),
                    Stroke.polyline( 0.44f,  0.30f,  0.86f,  0.30f),
                    Stroke.polyline(-0.86f,  0.70f,  0.86f,  0.70f) ));  // - ground

    public static final Spell SLIP_LINE = ModSpells.register("slip_line",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.96f,  0.00f,  0.96f,  0.00f),     // - the run
                    Stroke.polyline(-0.96f,  0.20f,  0.96f,  0.20f),
                    Stroke.polyline(-0.96f, -0.10f, -0.96f,  0.30f),
                    Stroke.polyline(-0.84f, -0.30f, -0.66f, -0.30f),     // - travel marks
                    Stroke.polyline(-0.66f, -0.30f, -0.72f, -0.40f),
                    Stroke.polyline(-0.56f, -0.14f, -0.38f, -0.14f),
                    Stroke.polyline(-0.38f, -0.14f, -0.44f, -0.24f),
                    Stroke.polyline(-0.28f, -0.34f, -0.10f, -0.34f),
                    Stroke.polyline(-0.10f, -0.34f, -0.16f, -0.44f),
                    Stroke.polyline( 0.00f, -0.14f,  0.18f, -0.14f),
                    Stroke.polyline( 0.18f, -0.14f,  0.12f, -0.24f),
                    Stroke.polyline( 0.28f, -0.34f,  0.46f, -0.34f),
                    Stroke.polyline( 0.46f, -0.34f,  0.40f, -0.44f),
                    Stroke.polyline( 0.56f, -0.14f,  0.74f, -0.14f),
                    Stroke.polyline( 0.74f, -0.14f,  0.68f, -0.24f),
                    Stroke.circle  (-0.60f,  0.46f,  0.10f),             // - bodies on the run
                    Stroke.polyline(-0.60f,  0.56f, -0.60f,  0.72f),
                    Stroke.circle  (-0.06f,  0.46f,  0.10f),
                    Stroke.polyline(-0.06f,  0.56f, -0.02f,  0.72f),
                    Stroke.circle  ( 0.48f,  0.46f,  0.10f),
                    Stroke.polyline( 0.48f,  0.56f,  0.56f,  0.72f),
                    Stroke.polyline( 0.96f,  0.10f,  0.72f,  0.32f),     // - arrowhead
                    Stroke.polyline( 0.96f,  0.10f,  0.72f, -0.12f),
                    Stroke.polyline( 0.96f,  0.10f,  0.78f,  0.10f),
                    Stroke.polyline(-0.96f, -0.62f, -0.72f, -0.62f),
                    Stroke.polyline(-0.96f,  0.86f,  0.96f,  0.86f) ));  // - ice surface

    public static final Spell WATCHED_DOOR = ModSpells.register("watched_door",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.86f, -0.70f, -0.30f, -0.70f),     // - the door
                    Stroke.polyline(-0.86f,  0.70f, -0.30f,  0.70f),
                    Stroke.polyline(-0.86f, -0.70f, -0.86f,  0.70f),
                    Stroke.polyline(-0.30f, -0.70f, -0.30f,  0.70f),
                    Stroke.polyline(-0.44f,  0.00f, -0.36f,  0.00f),     // - knob
                    Stroke.polyline( 0.10f, -0.50f,  0.86f, -0.50f),     // - the room behind it
                    Stroke.polyline( 0.10f,  0.50f,  0.86f,  0.50f),
                    Stroke.polyline( 0.10f, -0.50f,  0.10f,  0.50f),
                    Stroke.polyline( 0.86f, -0.50f,  0.86f,  0.50f),
                    Stroke.polyline( 0.30f, -0.20f,  0.30f,  0.24f),     // - a figure inside
                    Stroke.circle  ( 0.30f, -0.32f,  0.10f),
                    Stroke.polyline(-0.30f,  0.00f,  0.10f,  0.00f) ));  // - threshold

    public static final Spell BARBED_WARD = ModSpells.register("barbed_ward",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_SPLIT),
            List.of(
                    Stroke.circle  ( 0.00f,  0.10f, 0.16f),              // - the wearer
                    Stroke.polyline(0.0f, 0.26f, 0.0f, 0.7f),
                    Stroke.polyline(-0.2f, 0.44f, 0.2f, 0.44f),
                    Stroke.polyline(-0.46f, -0.20f, -0.30f,  0.00f),     // - barbs
                    Stroke.polyline(-0.46f, -0.20f, -0.60f, -0.10f),
                    Stroke.polyline( 0.46f, -0.20f,  0.30f,  0.00f),
                    Stroke.polyline( 0.46f, -0.20f,  0.60f, -0.10f),
                    Stroke.polyline( 0.00f, -0.50f,  0.00f, -0.24f),
                    Stroke.polyline(-0.12f, -0.42f,  0.00f, -0.50f),
                    Stroke.polyline( 0.62f,  0.50f,  0.86f,  0.66f),
                    Stroke.polyline( 0.62f,  0.50f,  0.74f,  0.38f) ));

    public static final Spell LONG_BAR = ModSpells.register("long_bar",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.94f,  0.00f, -0.62f,  0.00f),     // - beam
                    Stroke.polyline(-0.30f,  0.00f, -0.06f,  0.00f),
                    Stroke.polyline( 0.26f,  0.00f,  0.58f,  0.00f),
                    Stroke.polyline(-0.78f, -0.34f, -0.78f, -0.06f),     // - stands
                    Stroke.polyline(-0.18f, -0.34f, -0.18f, -0.06f),
                    Stroke.polyline( 0.42f, -0.34f,  0.42f, -0.06f),
                    Stroke.polyline(-0.86f, -0.34f, -0.70f, -0.34f),     // - stand feet
                    Stroke.polyline(-0.26f, -0.34f, -0.10f, -0.34f),
                    Stroke.polyline( 0.34f, -0.34f,  0.50f, -0.34f),
                    Stroke.polyline(-0.10f,  0.40f,  0.34f,  0.40f) ));

    public static final Spell SALLY_PORT = ModSpells.register("sally_port",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_DELAY),
            List.of(
                    Stroke.polyline(-0.72f,  0.62f,  0.72f,  0.62f),     // - the hatch leaf
                    Stroke.polyline(-0.56f,  0.62f, -0.40f,  0.30f),     // - rays gathering
                    Stroke.polyline(-0.20f,  0.62f, -0.10f,  0.30f),
                    Stroke.polyline( 0.20f,  0.62f,  0.10f,  0.30f),
                    Stroke.polyline( 0.56f,  0.62f,  0.40f,  0.30f),
                    Stroke.polyline(-0.40f,  0.30f,  0.00f,  0.06f),
                    Stroke.polyline(-0.10f,  0.30f,  0.00f,  0.06f),
                    Stroke.polyline( 0.10f,  0.30f,  0.00f,  0.06f),
                    Stroke.polyline( 0.40f,  0.30f,  0.00f,  0.06f),
                    Stroke.polyline( 0.00f,  0.06f,  0.00f, -0.70f),     // - the launch, upward
                    Stroke.polyline(-0.18f, -0.50f,  0.00f, -0.70f),
                    Stroke.polyline( 0.18f, -0.50f,  0.00f, -0.70f) ));

    public static final Spell REFUSED_GROUND = ModSpells.register("refused_ground",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.94f,  0.62f,  0.94f,  0.62f),     // - ground line
                    Stroke.polyline(-0.66f,  0.14f, -0.26f,  0.14f),     // - left block
                    Stroke.polyline(-0.66f,  0.46f, -0.26f,  0.46f),
                    Stroke.polyline(-0.66f,  0.14f, -0.66f,  0.46f),
                    Stroke.polyline(-0.26f,  0.14f, -0.26f,  0.46f),
                    Stroke.polyline( 0.10f,  0.02f,  0.50f,  0.02f),     // - right block
                    Stroke.polyline( 0.10f,  0.34f,  0.50f,  0.34f),
                    Stroke.polyline( 0.10f,  0.02f,  0.10f,  0.34f),
                    Stroke.polyline( 0.50f,  0.02f,  0.50f,  0.34f),
                    Stroke.polyline(-0.46f, -0.20f, -0.46f, -0.44f),
                    Stroke.polyline( 0.30f, -0.32f,  0.30f, -0.56f),
                    Stroke.polyline(-0.94f, -0.86f,  0.94f, -0.86f) ));

    // =====================================================================
    // Tuning
    // =====================================================================

    /** How far from a line a body still counts as on it. */
    private static final double ON_THE_LINE = 1.2;

    // =====================================================================
    // Registration
    // =====================================================================

    public static void install() {
        // Twenty-one figures get their own Effect instance. Four of them never enter STOOD: CHOKE
        // acts once inside onPlace, HELD_DOOR and GUARDED_CHEST write the HELD_* maps, and
        // BARBED_WARD writes SPINES, which is why Standing.Kind has no entry for them.
        SpellEffects.register(TURNSTILE, new Turnstile());
        SpellEffects.register(TOLL_GATE, new TollGate());
        SpellEffects.register(CALTROPS, new Caltrops());
        SpellEffects.register(HELD_DOOR, new HeldDoor());
        SpellEffects.register(DEADMANS_LINE, new DeadmansLine());
        SpellEffects.register(WEIGHTED_FLOOR, new WeightedFloor());
        SpellEffects.register(BACKSTOP, new Backstop());
        SpellEffects.register(CHOKE, new Choke());
        SpellEffects.register(PITFALL, new Pitfall());
        SpellEffects.register(WARD_BELL, new WardBell());
        SpellEffects.register(TRIP, new Trip());
        SpellEffects.register(HEDGE, new Hedge());
        SpellEffects.register(CORDON, new Cordon());
        SpellEffects.register(DEAD_AIR, new DeadAir());
        SpellEffects.register(GUARDED_CHEST, new GuardedChest());
        SpellEffects.register(SLIP_LINE, new SlipLine());
        SpellEffects.register(WATCHED_DOOR, new WatchedDoor());
        SpellEffects.register(BARBED_WARD, new BarbedWard());
        SpellEffects.register(LONG_BAR, new LongBar());
        SpellEffects.register(SALLY_PORT, new SallyPort());
        SpellEffects.register(REFUSED_GROUND, new RefusedGround());
        // The suppliers hand Reading the numbers for each figure's text. Durations are the
        // effect's STANDING ticks divided by 20, the tick count hold treats as one second:
        // turnstile 6000 / 20 = 300, ward_bell 24000 / 20 = 1200, dead_air 600 / 20 = 30. The
        // other numbers are reaches and lengths, such as caltrops' REACH 5 with a BITE of 3, and
        // deadmans_line's ARMS 40 with LENGTH 10.
        Reading.formatEffect("turnstile", () -> new Object[]{3, 300});
        Reading.formatEffect("toll_gate", () -> new Object[]{3, 600});
        Reading.formatEffect("caltrops", () -> new Object[]{5, 3, 300});
        // These figures give their time in minutes: held_door 12000 ticks / 20 = 600 seconds = 10,
        // guarded_chest 24000 / 20 / 60 = 20, and refused_ground's second value 12000 / 20 / 60 =
        // 10.
        Reading.formatEffect("held_door", () -> new Object[]{10});
        Reading.formatEffect("deadmans_line", () -> new Object[]{40, 10});
        Reading.formatEffect("weighted_floor", () -> new Object[]{8, 600});
        Reading.formatEffect("backstop", () -> new Object[]{10, 120});
        Reading.formatEffect("choke", () -> new Object[]{8, 30});
        Reading.formatEffect("pitfall", () -> new Object[]{2, 600});
        Reading.formatEffect("ward_bell", () -> new Object[]{12, 1200});
        Reading.formatEffect("trip", () -> new Object[]{8, 300});
        Reading.formatEffect("hedge", () -> new Object[]{6, 600});
        Reading.formatEffect("cordon", () -> new Object[]{7, 600});
        Reading.formatEffect("dead_air", () -> new Object[]{8, 30});
        Reading.formatEffect("guarded_chest", () -> new Object[]{20});
        Reading.formatEffect("slip_line", () -> new Object[]{12, 300});
        Reading.formatEffect("watched_door", () -> new Object[]{600});
        Reading.formatEffect("barbed_ward", () -> new Object[]{4});
        Reading.formatEffect("long_bar", () -> new Object[]{12, 300});
        Reading.formatEffect("sally_port", () -> new Object[]{40, 12});
        Reading.formatEffect("refused_ground", () -> new Object[]{8, 10});
    }

    // =====================================================================
    // Messages and geometry
    // =====================================================================

    private static void say(Player who, String key) {
        // Only a ServerPlayer is told anything; any other Player is ignored, so calling this with
        // a Player that is not a ServerPlayer does nothing.
        if (who instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237115_(key), true);
        }
    }

    /**
     * Like say, but the key is built with what as its one format argument, such as the display
     * name of the mob that rang a ward bell.
     */
    private static void named(Player who, String key, Component what) {
        if (who instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237110_(key, new Object[]{what}), true);
        }
    }

    /**
     * Like named, with a number as the one argument, such as how many bodies CHOKE pulled or how
     * many spines a ward starts with.
     */
    private static void count(Player who, String key, int howMany) {
        if (who instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237110_(key, new Object[]{howMany}), true);
        }
    }

    /** The caster's facing flattened onto the ground; straight south when looking straight up or down. */
    private static Vec3 aimOf(Player caster) {
        Vec3 look = caster.m_20154_();
        // Dropping the vertical part keeps every line a figure lays level: a look of (0.6, -0.5,
        // 0.8) becomes (0.6, 0, 0.8) before it is scaled.
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Looking straight up or down leaves (0, 0, 0), whose value under the 1e-06 cut-off picks
        // the fixed (0, 0, 1) instead of working from a zero vector.
        return flat.m_82556_() < 1e-06 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
    }

    /** Is the point within {@link #ON_THE_LINE} of the segment from..to? */
    private static boolean onLine(Vec3 point, Vec3 from, Vec3 to) {
        Vec3 along = to.m_82546_(from);
        double length = along.m_82553_();
        // A segment shorter than 0.0001 is treated as a point: 1.44 is ON_THE_LINE squared, so the
        // test passes within 1.2 of from.
        if (length < 0.0001) {
            return point.m_82557_(from) < 1.44;
        }
        Vec3 unit = along.m_82490_(1.0 / length);
        double how = point.m_82546_(from).m_82526_(unit);
        // The projection how may run up to 1.2 past either end. With from (0,0,0), to (10,0,0) and
        // a point at (5,0,1), how is 5, inside -1.2..11.2, so the test goes on; a point at
        // (12,0,0) gives 12 and fails here.
        if (!(how < -ON_THE_LINE) && !(how > length + ON_THE_LINE)) {
            // how is clamped to 0..length, so past an end the nearest point is that end: a point
            // at (11,0,0) has how 11, is measured from (10,0,0) at a distance of 1, and 1 < 1.44
            // counts it.
            return point.m_82557_(from.m_82549_(unit.m_82490_(Math.max(0.0, Math.min(length, how))))) < 1.44;
        }
        return false;
    }

    // =====================================================================
    // Bookkeeping
    // =====================================================================

    /** A figure left standing, with its clock. */
    private static final class Standing {
        /**
         * at and to are the ends of a line figure; point figures pass the same vector twice, so at
         * equals to. dimension and by never change after construction.
         */
        final ResourceKey<Level> dimension;
        final Vec3 at;
        final Vec3 to;
        final UUID by;
        final Kind kind;
        /**
         * tickStanding drops the figure on the first tick now is greater than this. DEADMANS_LINE,
         * PITFALL and SALLY_PORT set it to 0 once spent, so they go on the next tick.
         */
        long until;                 // level tick at which it has run its course
        long armed;                 // DEADMANS_LINE and SALLY_PORT wait until this tick
        int left;
        /**
         * Filled by TOLL_GATE, TURNSTILE, TRIP and WARD_BELL. Entries are only added, never
         * removed, so a body once recorded stays recorded for the figure's whole life.
         */
        final Set<UUID> through = new HashSet<>(); // bodies this figure has already dealt with
        final List<String> seen = new ArrayList<>();
        /** Where this door's pane was last drawn from, so it can be lifted again. */
        @Nullable
        Vec3 drawnAt;
        /**
         * The reach endPane must pass to lift the pane drawn from drawnAt; hangPane sets it along
         * with drawnAt.
         */
        double drawnReach;
        /**
         * Starts at Long.MIN_VALUE so paneOf's check drawnTick != now cannot match a real tick
         * before the first pane is hung.
         */
        long drawnTick = Long.MIN_VALUE;
        /** Its standing key — names its marks in Sfx. */
        final int key;

        /**
         * Seventeen kinds, one per figure that lives in STOOD; hold has a case for each of them.
         */
        enum Kind { TURNSTILE, TOLL_GATE, CALTROPS, DEADMANS_LINE, WEIGHTED_FLOOR,
            BACKSTOP, PITFALL, WARD_BELL, TRIP, HEDGE, CORDON, DEAD_AIR, SLIP_LINE, WATCHED_DOOR,
            LONG_BAR, SALLY_PORT, REFUSED_GROUND }

        /**
         * key is computed once here from the starting values, including until and armed. Setting
         * until to 0 later leaves key as it was, so endMarks still lifts the marks drawn under it.
         */
        Standing(ResourceKey<Level> dimension, Vec3 at, Vec3 to,
                 UUID by, Kind kind, long until, long armed, int left) {
            this.dimension = dimension; this.at = at; this.to = to; this.by = by;
            this.kind = kind; this.until = until; this.armed = armed; this.left = left;
            this.key = Sfx.standingKey(dimension, at, to, by, kind, until, armed);
        }
    }

    /**
     * Every live figure in insertion order, across all casters and dimensions. Effects add to it
     * in onPlace; only tickStanding (through its iterator) and forgetAll remove from it.
     * onProjectile, onPlaceBlock and stifled act on the first match in this order.
     */
    private static final List<Standing> STOOD = new ArrayList<>();
    /** Held blocks and who holds them. */
    private static final Map<BlockPos, UUID> HELD_BLOCKS = new HashMap<>();
    /**
     * Drives expiry for held blocks. HELD_BLOCKS, HELD_UNTIL, HELD_IS_CHEST and HELD_WHERE are
     * filled together by HeldDoor and GuardedChest and emptied together by onServerTick's
     * removeIf. The key is a BlockPos without its dimension, so HELD_WHERE is what tells which
     * dimension a hold belongs to.
     */
    private static final Map<BlockPos, Long> HELD_UNTIL = new HashMap<>();
    /**
     * Read with Boolean.TRUE.equals, so a missing entry counts as a door hold rather than a chest.
     */
    private static final Map<BlockPos, Boolean> HELD_IS_CHEST = new HashMap<>();
    /**
     * Names of players refused at a guarded chest, oldest first, duplicates kept;
     * GuardedChest.onPlace starts an empty list and onRightClick creates one on demand if there is
     * none.
     */
    private static final Map<BlockPos, List<String>> TRIED = new HashMap<>();
    /** Each held block's dimension, for redrawing its shell. */
    private static final Map<BlockPos, ResourceKey<Level>> HELD_WHERE = new HashMap<>();
    /** BARBED_WARD: spines left per wearer, and until when the ward stands. */
    private static final Map<UUID, Integer> SPINES = new HashMap<>();
    /**
     * The term of each ward, keyed like SPINES; keepSpines walks this map, so a wearer counts as
     * warded only while both entries exist.
     */
    private static final Map<UUID, Long> SPINES_UNTIL = new HashMap<>();

    /** BARBED_WARD's drawn mark: where, under which key, and on which tick it was drawn. */
    private record SpinesDrawn(ResourceKey<Level> dimension, Vec3 at, int key, long tick) {}
    /**
     * Remembers the last mark drawn per wearer so it can be lifted later; only endSpines removes
     * entries, and forgetAll clears the map.
     */
    private static final Map<UUID, SpinesDrawn> SPINES_DRAWN = new HashMap<>();

    private static final int HOLD_BEAT = 20;

    /** Least reach used when lifting a figure's marks. */
    private static final double END_REACH = 12.0;
    /** CORDON's side count. */
    private static final int CORDON_SIDES = 4;
    /** Ticks between redraws of held blocks. */
    private static final int HELD_BEAT = 20;
    /** Ticks between LONG_BAR's landing marks for slowly settling bodies. */
    private static final long BAR_STEP = 6L;

    // =====================================================================
    // Inventory / life-cycle
    // =====================================================================

    /** Figures standing right now, across every caster. */
    public static int standingCount() { return STOOD.size(); }

    /**
     * Zero when the player wears no ward.
     */
    public static int spinesOn(Player wright) {
        return SPINES.getOrDefault(wright.m_20148_(), 0);
    }

    /** Currently held blocks. */
    public static int heldBlocks() { return HELD_BLOCKS.size(); }

    /** Drops every figure, held block and ward, lifting their drawn marks first while a server is up. */
    public static void forgetAll() {
        // Lift the marks before dropping the bookkeeping that names them.
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        // Marks are lifted only when a server is returned and m_130010_ on it is true; otherwise
        // the tables are simply cleared below.
        if (srv != null && srv.m_130010_()) {
            for (Standing s : STOOD) {
                ServerLevel where = srv.m_129880_(s.dimension);
                if (where != null) {
                    // WATCHED_DOOR's pane is drawn under doorKey, not the figure's key, and
                    // endMarks has no case for it, so it is lifted separately.
                    if (s.kind == Standing.Kind.WATCHED_DOOR) endPane(where, s);
                    endMarks(where, s);
                }
            }
            // The key set is copied because endSpines removes from SPINES_DRAWN; iterating the
            // live set while removing would throw ConcurrentModificationException.
            for (UUID who : List.copyOf(SPINES_DRAWN.keySet())) endSpines(srv, who);
        }
        // The tables are cleared only after lifting, since the lifting reads s.key, drawnAt and
        // SPINES_DRAWN records.
        STOOD.clear();
        HELD_BLOCKS.clear();
        HELD_UNTIL.clear();
        HELD_IS_CHEST.clear();
        TRIED.clear();
        HELD_WHERE.clear();
        SPINES.clear();
        SPINES_UNTIL.clear();
        SPINES_DRAWN.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The tables are static, so without this a later server started in the same process would
        // inherit figures, holds and wards from the stopped one.
        forgetAll();
    }

    @Nullable
    private static Standing standingOf(ServerLevel level, Vec3 near, Standing.Kind kind, double reach) {
        // Returns the first figure of the kind in this level whose at lies within reach; the test
        // compares against reach * reach, so reach 3 accepts anything up to 9 on that measure.
        for (Standing s : STOOD) {
            if (s.kind == kind && s.dimension.equals(level.m_46472_()) && s.at.m_82557_(near) <= reach * reach) {
                return s;
            }
        }
        return null;
    }

    /** True when the caster stands inside a DEAD_AIR zone; the cast fizzles and they are told. */
    public static boolean stifled(ServerLevel level, Player caster) {
        // Most casts happen with nothing standing, so the loop is skipped then.
        if (STOOD.isEmpty()) return false;
        for (Standing s : STOOD) {
            if (s.kind == Standing.Kind.DEAD_AIR && s.dimension.equals(level.m_46472_())
                    && caster.m_20182_().m_82557_(s.at) < 64.0) {
                try (Sfx.As st = Sfx.as(DEAD_AIR)) {
                    Sfx.fracture(level, caster.m_20182_().m_82520_(0.0, 1.0, 0.0), 1.1, DEAD_AIR_GREY);
                }
                say(caster, "message.inkwright.dead_air.stifled");
                return true;
            }
        }
        return false;
    }

    // =====================================================================
    // Standing: the lapse clock and the per-tick work
    // =====================================================================

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Forge fires ServerTickEvent in both START and END phases; keeping only END makes
        // everything below run once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // now comes from the level returned by m_129783_ and is the clock used here for held
        // blocks and spines; hold reads each figure's own level for its work.
        long now = server.m_129783_().m_46467_();

        // Release held blocks whose time has run out.
        HELD_UNTIL.entrySet().removeIf(e -> {
            if (now > e.getValue()) {
                HELD_BLOCKS.remove(e.getKey());
                HELD_IS_CHEST.remove(e.getKey());
                TRIED.remove(e.getKey());
                HELD_WHERE.remove(e.getKey());
                return true;
            }
            return false;
        });

        // Spines run before standing figures; keepHeld runs only on ticks divisible by HELD_BEAT
        // (20) and only while something is held.
        keepSpines(server, now);
        tickStanding(server, now);
        if (!HELD_BLOCKS.isEmpty() && now % HELD_BEAT == 0) keepHeld(server, now);
    }

    // =====================================================================
    // SPINES
    // =====================================================================

    /** Lapses spent wards and redraws live ones on their beat. */
    public static void keepSpines(MinecraftServer server, long now) {
        if (SPINES_UNTIL.isEmpty()) return;

        Iterator<Map.Entry<UUID, Long>> spit = SPINES_UNTIL.entrySet().iterator();
        while (spit.hasNext()) {
            Map.Entry<UUID, Long> ward = spit.next();
            UUID who = ward.getKey();
            long until = ward.getValue();
            // The entry is removed through the iterator so the walk can go on; SPINES and the
            // drawn mark go with it in the same step.
            if (now > until) { spit.remove(); SPINES.remove(who); endSpines(server, who); continue; }
            SpinesDrawn drawn = SPINES_DRAWN.get(who);
            if (drawn != null) {
                // A null level or a wearer not found in the mark's level means the mark stands
                // where the wearer no longer is, so it is lifted and a fresh one may be drawn
                // below.
                ServerLevel where = server.m_129880_(drawn.dimension());
                // The wearer left the level the mark was drawn in: lift it.
                if (where == null || where.m_46003_(who) == null) {
                    endSpines(server, who);
                    drawn = null;
                }
            }
            // The key depends on wearer and until, so a recast with a new term yields a different
            // key.
            int key = spinesKey(who, until);
            // Sfx.onBeat decides from now, BarbedWard.BEAT (10) and the key whether this tick is a
            // redraw tick for this wearer.
            if (!Sfx.onBeat(now, BarbedWard.BEAT, key)) continue;
            // At most one redraw per tick.
            if (drawn != null && drawn.key() == key && drawn.tick() == now) continue;
            // The wearer is looked up in every level, so after changing level the mark is drawn at
            // their new feet on the next beat; an offline wearer gets no mark but keeps the ward
            // until it lapses.
            ServerPlayer wright = anywhere(server, who);
            if (wright != null) {
                drawSpines(wright.m_284548_(), wright, SPINES.getOrDefault(who, 0), until, now);
            }
        }
    }

    /** Draws the wearer's mark at their feet, sized by the spines left. */
    private static void drawSpines(ServerLevel level, Entity wright, int left, long until, long now) {
        // A wearer with no spines left gets no mark.
        if (left <= 0) return;
        int key = spinesKey(wright.m_20148_(), until);
        SpinesDrawn drawn = SPINES_DRAWN.get(wright.m_20148_());
        // A recast under a new term gets a new key: lift the old mark first.
        if (drawn != null && drawn.key() != key) endSpines(level.m_7654_(), wright.m_20148_());
        // When the Sfx.watched check below fails, nothing is drawn and SPINES_DRAWN keeps its
        // previous record, which still names the last mark drawn.
        Vec3 feet = wright.m_20182_();
        if (!Sfx.watched(level, feet, left)) return;
        // The mark's life is worked out from the beat, now and the ward's end by Sfx.standingLife.
        int life = Sfx.standingLife(BarbedWard.BEAT, now, until);
        try (Sfx.As as = Sfx.as(BARBED_WARD, key, life)) {
            Sfx.haze(level, feet, left, BARB_IRON, life);
        }
        // Position, key and tick are stored so endSpines can lift the mark where it was drawn and
        // keepSpines can skip a second draw on the same tick.
        SPINES_DRAWN.put(wright.m_20148_(),
                new SpinesDrawn(level.m_46472_(), feet, key, now));
    }

    /** Lifts the wearer's drawn mark, if any. */
    private static void endSpines(MinecraftServer server, UUID who) {
        // Removing first makes a second call for the same wearer return at once.
        SpinesDrawn drawn = SPINES_DRAWN.remove(who);
        if (drawn == null) return;
        ServerLevel where = server.m_129880_(drawn.dimension());
        // Uses BarbedWard.END_REACH (4.0), not the class-level END_REACH of 12.
        if (where != null) Sfx.unstand(where, drawn.at(), BARBED_WARD, drawn.key(), BarbedWard.END_REACH);
    }

    /** Lifts every mark a standing figure drew; CORDON's four sides each carry their own key. */
    private static void endMarks(ServerLevel level, Standing s) {
        // TURNSTILE, WARD_BELL, WATCHED_DOOR and SALLY_PORT fall to default: hold draws their
        // per-second marks without a key, so there is nothing here to lift for them.
        Spell paints = switch (s.kind) {
            case TOLL_GATE      -> TOLL_GATE;
            case CALTROPS       -> CALTROPS;
            case DEADMANS_LINE  -> DEADMANS_LINE;
            case WEIGHTED_FLOOR -> WEIGHTED_FLOOR;
            case BACKSTOP       -> BACKSTOP;
            case LONG_BAR       -> LONG_BAR;
            case TRIP           -> TRIP;
            case HEDGE          -> HEDGE;
            case CORDON         -> CORDON;
            case DEAD_AIR       -> DEAD_AIR;
            case PITFALL        -> PITFALL;
            case SLIP_LINE      -> SLIP_LINE;
            case REFUSED_GROUND -> REFUSED_GROUND;
            default             -> null;
        };
        if (paints == null) return;
        // The reach covers the whole figure: a 10-block line uses 12, a 12-block SLIP_LINE or
        // LONG_BAR uses 12, and a point figure uses 12.
        double reach = Math.max(END_REACH, s.at.m_82554_(s.to));
        if (s.kind == Standing.Kind.CORDON) {
            // Each side was drawn under Sfx.standingKey(key, i) in hold, so each is lifted under
            // the same derived key.
            for (int i = 0; i < CORDON_SIDES; i++) {
                Sfx.unstand(level, s.at, CORDON, Sfx.standingKey(s.key, i), reach);
            }
            return;
        }
        Sfx.unstand(level, s.at, paints, s.key, reach);
    }

    /** Runs every standing figure for this tick and drops the ones whose time is up. */
    public static void tickStanding(MinecraftServer server, long now) {
        if (STOOD.isEmpty()) return;
        Iterator<Standing> it = STOOD.iterator();
        while (it.hasNext()) {
            Standing s = it.next();
            ServerLevel level = server.m_129880_(s.dimension);
            // A figure whose level is not returned is dropped without lifting, since there is no
            // level to lift in. Example: DEADMANS_LINE sets until to 0 on its hit, so on the next
            // tick any positive now is greater and the line is removed with its marks.
            if (level == null || now > s.until) {
                // Lapsed: its marks come down with it.
                if (level != null && s.kind == Standing.Kind.WATCHED_DOOR) endPane(level, s);
                if (level != null) endMarks(level, s);
                it.remove();
                continue;
            }
            // Live figures do their work in their own level.
            hold(level, s);
        }
    }

    /** A mark key whose low byte belongs to the wearer, so two wearers' marks never share a key. */
    public static int wornKey(int record, UUID wearer) {
        // Zero is never handed out as a key.
        int key = (record & ~0xFF) | (Sfx.standingKey(wearer) & 0xFF);
        // The top 24 bits come from record and the low byte from the wearer: record 0x12345678
        // with a wearer byte of 0xAB gives 0x123456AB. Only when both parts are zero would the key
        // be 0, and 256 is returned then.
        return key != 0 ? key : 256;
    }

    public static boolean wornBy(int key, UUID wearer) {
        // Any non-zero key whose low byte equals the wearer's byte matches, whatever its upper
        // bits; zero never matches.
        return key != 0
                && (key & 0xFF) == (Sfx.standingKey(wearer) & 0xFF);
    }

    private static int doorKey(Standing door) {
        // Built from dimension, at, by and until, none of which changes while a watched door
        // stands, so endPane recomputes the very key hangPane drew under.
        return wornKey(Sfx.standingKey(
                door.dimension, door.at, door.by, door.until), door.by);
    }

    /** Keeps the watcher's pane toward the door up on its beat, or lifts it when the watcher is gone. */
    private static void paneOf(
            ServerLevel level, Standing guard, long now) {
        // The watcher is looked up only in the door's level; while they are elsewhere the pane
        // stays lifted and is drawn again on a beat after they return.
        Player watcher = level.m_46003_(guard.by);
        if (watcher == null) { endPane(level, guard); return; }
        // At most one pane per tick.
        if (guard.drawnTick != now && Sfx.onBeat(now, WatchedDoor.BEAT, doorKey(guard))) {
            // onPlace hangs the first pane and sets drawnTick, so if hold runs on that same tick
            // the check above keeps it from being drawn twice.
            hangPane(level, guard, watcher, now);
        }
    }

    private static void hangPane(
            ServerLevel level, Standing guard, Entity watcher, long now) {
        Vec3 look = watcher.m_146892_();
        Vec3 toward = guard.at.m_82546_(look);
        double range = toward.m_82553_();
        // An eye position at the door's point gives no direction; nothing is drawn and the old
        // drawnAt record is left as it was.
        if (range < 1.0e-3) return;
        // The pane ends at most SIGHT (32) from the eye: with the door 50 away, toward is scaled
        // by 32 / 50; with the door 10 away, the pane reaches the door itself.
        double reach = Math.min(WatchedDoor.SIGHT, range);
        Vec3 pane = look.m_82549_(toward.m_82490_(reach / range));
        // When the Sfx.watched check fails, nothing is drawn and the previous record is kept.
        if (!Sfx.watched(level, look, reach)) return;
        int key = doorKey(guard);
        int life = Sfx.standingLife(WatchedDoor.BEAT, now, guard.until);
        try (Sfx.As as = Sfx.as(WATCHED_DOOR, key, life)) {
            // The watcher's sight-line to the door, capped at its sight range.
            Sfx.arc(level, look, pane, PANE_SILVER);
        }
        // Stored so endPane can lift from the same origin with the same reach; drawnTick feeds
        // paneOf's once-per-tick check.
        guard.drawnAt = look;
        guard.drawnReach = reach;
        guard.drawnTick = now;
    }

    private static void endPane(ServerLevel level, Standing guard) {
        // Nothing was drawn, or it was already lifted.
        if (guard.drawnAt == null) return;
        Sfx.unstand(level, guard.drawnAt,
                WATCHED_DOOR, doorKey(guard), guard.drawnReach);
        // Cleared so a second endPane, say from tickStanding after paneOf already lifted it, does
        // nothing.
        guard.drawnAt = null;
    }

    /** A key per wearer and term: a recast gets a fresh key. */
    private static int spinesKey(UUID by, long until) {
        // wornKey puts the wearer's byte in the low bits, so wornBy can tell which wearer a spines
        // mark belongs to.
        return wornKey(Sfx.standingKey(by, until), by);
    }

    /** Finds a player in any level, or null. */
    @Nullable
    private static ServerPlayer anywhere(MinecraftServer server, UUID id) {
        // Levels are scanned in the order the server gives them; the first level holding that id
        // wins.
        for (ServerLevel l : server.m_129785_()) {
            if (l.m_46003_(id) instanceof ServerPlayer p) return p;
        }
        return null;
    }

    /** One tick of a standing figure's work; its mark is redrawn once a second. */
    private static void hold(ServerLevel level, Standing s) {
        // now is this level's own clock. second is true on ticks divisible by 20, so the keyed
        // redraws below happen once per 20 ticks.
        long now = level.m_46467_();
        boolean second = now % 20L == 0L;
        int key = s.key;
        // Marks drawn under key and this life are the ones endMarks lifts later; marks drawn under
        // a bare Sfx.as(spell) carry no key and are one-offs.
        int life = Sfx.standingLife(20, now, s.until);
        switch (s.kind) {
            // Bodies within the REACH of 3 around the gate are checked every tick.
            case TOLL_GATE -> {
                for (LivingEntity lx : level.m_45976_(LivingEntity.class,
                        new AABB(s.at, s.at).m_82400_(3.0))) {
                    // Each body pays once.
                    if (!s.through.add(lx.m_20148_())) continue;
                    // through.add runs before the empty-hand check, so a body whose main hand is
                    // empty on first contact is recorded and never pays later.
                    ItemStack main = lx.m_21205_();
                    if (main.m_41619_()) continue;
                    // The toll is what m_41620_(1) yields from the held stack, and it is spawned
                    // 1.5 along x and 0.4 above the gate.
                    ItemStack toll = main.m_41620_(1);
                    level.m_7967_(new ItemEntity(level, s.at.f_82479_ + 1.5, s.at.f_82480_ + 0.4, s.at.f_82481_, toll));
                    try (Sfx.As st = Sfx.as(TOLL_GATE)) { Sfx.burst(level, s.at.m_82520_(1.5, 0.6, 0.0), 0.4, TOLL_BRASS); }
                }
                if (second) {
                    try (Sfx.As st = Sfx.as(TOLL_GATE, key, life)) { Sfx.shockwave(level, s.at, 3.0, TOLL_BRASS); }
                }
            }
            case CALTROPS -> {
                for (LivingEntity fast : level.m_45976_(LivingEntity.class,
                        new AABB(s.at, s.at).m_82400_(5.0))) {
                    // Slow bodies are left alone; only those past Caltrops.SPEED (0.12) are
                    // bitten.
                    if (fast.m_20184_().m_165924_() < Caltrops.SPEED) continue;
                    // Bites land only on ticks divisible by 10, so a body that keeps moving fast
                    // takes BITE 3 twice a second, 6 per second.
                    if (now % 10 != 0) continue;
                    fast.m_6469_(level.m_269111_().m_269425_(), Caltrops.BITE);
                    fast.m_6858_(false);
                    try (Sfx.As st = Sfx.as(CALTROPS)) { Sfx.burst(level, fast.m_20182_().m_82520_(0.0, 0.2, 0.0), 0.4, CALTROP_GLINT); }
                }
                if (second) {
                    try (Sfx.As st = Sfx.as(CALTROPS, key, life)) { Sfx.frost(level, s.at, 4.5, CALTROP_GLINT); }
                }
            }
            case DEADMANS_LINE -> {
                // armed is 40 ticks (DeadmansLine.ARMS) after casting; until then the line is only
                // redrawn each second.
                if (now < s.armed) {
                    // Not armed yet: only drawn.
                    if (second) {
                        try (Sfx.As st = Sfx.as(DEADMANS_LINE, key, life)) { Sfx.arc(level, s.at, s.to, DEADMAN_DIM); }
                    }
                    break;
                }
                for (LivingEntity lx : level.m_45976_(LivingEntity.class,
                        new AABB(s.at, s.to).m_82400_(2.0))) {
                    // The box grown by 2 around both ends is only a coarse filter; onLine decides
                    // who is actually on the cord.
                    if (!onLine(lx.m_20182_(), s.at, s.to)) continue;
                    lx.m_6469_(level.m_269111_().m_269425_(), DeadmansLine.BITE);
                    // The effect lasts 100 ticks, the same as DeadmansLine.HELD, at amplifier 2.
                    lx.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2,
                            false, false, true));
                    Outline.onBody(level, DEADMANS_LINE, lx,
                            Outline.Style.BANDS, Outline.dark(DEADMAN_DIM), 100);
                    try (Sfx.As st = Sfx.as(DEADMANS_LINE)) {
                        Sfx.arc(level, s.at, s.to, DEADMAN_DIM);
                        Sfx.fracture(level, lx.m_20182_().m_82520_(0.0, 1.0, 0.0), 1.0, DEADMAN_DIM);
                        Sfx.scorch(level, lx.m_20182_(), 1.6, DEADMAN_DIM, 60);
                    }
                    s.until = 0; // spent on the first body; lifted on the next tick
                    // Returning here skips the per-second redraw and any further bodies, so only
                    // the first body found on the line is struck.
                    return;
                }
                if (second) {
                    try (Sfx.As st = Sfx.as(DEADMANS_LINE, key, life)) { Sfx.arc(level, s.at, s.to, DEADMAN_DIM); }
                }
            }
            case WEIGHTED_FLOOR -> {
                // Counted once a second; the caster is told every other second.
                if (!second) break;
                // The caster is found through the server's player list, falling back to this
                // level's lookup by UUID.
                @Nullable ServerPlayer told = level.m_7654_().m_6846_().m_11259_(s.by);
                if (told == null && level.m_46003_(s.by) instanceof ServerPlayer sp) told = sp;
                int heavy = 0;
                for (LivingEntity lx : level.m_45976_(LivingEntity.class,
                        new AABB(s.at, s.at).m_82400_(8.0))) {
                    // A body counts when the product of its m_20206_ and m_20205_ values exceeds
                    // CHICKEN (0.3): sizes 0.4 and 0.7 give 0.28 and are ignored, while 0.6 and
                    // 1.8 give 1.08 and count.
                    if (lx.m_20206_() * lx.m_20205_() > WeightedFloor.CHICKEN) heavy++;
                }
                // Ticks divisible by 40 are every other counting tick, so the message comes every
                // 2 seconds while anything heavy stands on the floor.
                if (heavy > 0 && told != null && now % 40L == 0L) {
                    count(told, "message.inkwright.weighted_floor.standing", heavy);
                }
                try (Sfx.As st = Sfx.as(WEIGHTED_FLOOR, key, life)) { Sfx.scorch(level, s.at, 7.2, WEIGHT_BLUE, 22); }
                try (Sfx.As st = Sfx.as(WEIGHTED_FLOOR)) {
                    // This arc to the caster is unkeyed, so it is drawn anew each second and never
                    // lifted by endMarks.
                    if (heavy > 0 && told != null) Sfx.arc(level, s.at.m_82520_(0.0, 0.4, 0.0), told.m_20182_().m_82520_(0.0, 1.4, 0.0), WEIGHT_BLUE);
                }
            }
            // The wall only needs redrawing here; projectiles are stopped in onProjectile.
            case BACKSTOP -> { if (second) pane(level, s); }
            // The zone itself is enforced through stifled; here it is only drawn.
            case DEAD_AIR -> {
                if (second) {
                    try (Sfx.As st = Sfx.as(DEAD_AIR, key, life)) {
                        Sfx.haze(level, s.at.m_82520_(0.0, 1.0, 0.0), 4.8, DEAD_AIR_GREY, 22);
                        Sfx.shockwave(level, s.at, 8.0, DEAD_AIR_GREY);
                    }
                }
            }
            case CORDON -> {
                // Hostile mobs inside are pushed back out.
                for (Mob m : level.m_45976_(Mob.class,
                        new AABB(s.at, s.at).m_82400_(7.0))) {
                    // Only mobs that implement Enemy are pushed; neutral mobs and players are left
                    // alone.
                    if (!(m instanceof Enemy)) continue;
                    Vec3 out = m.m_20182_().m_82546_(s.at);
                    // A mob standing almost exactly at the centre has no outward direction and is
                    // skipped.
                    if (out.m_82556_() < 1.0e-4) continue;
                    // The motion is replaced, not added to: the outward direction scaled to 0.35
                    // with 0.1 added upward, every tick the mob is inside.
                    m.m_20256_(out.m_82541_().m_82490_(0.35).m_82520_(0.0, 0.1, 0.0));
                    m.f_19864_ = true;
                }
                if (second) {
                    for (int i = 0; i < CORDON_SIDES; i++) {
                        // The four sides join corners at 0.4 rad plus quarter turns on a circle of
                        // 7: side 0 runs from about (6.45, 2.73) to (-2.73, 6.45) relative to at,
                        // a chord of about 9.9.
                        double a0 = Math.PI / 2 * i + 0.4, a1 = Math.PI / 2 * (i + 1) + 0.4;
                        Vec3 p0 = s.at.m_82520_(Math.cos(a0) * 7, 0, Math.sin(a0) * 7);
                        Vec3 p1 = s.at.m_82520_(Math.cos(a1) * 7, 0, Math.sin(a1) * 7);
                        // Each side has its own key derived from the figure's key and i, matching
                        // what endMarks lifts.
                        int side = Sfx.standingKey(key, i);
                        try (Sfx.As st = Sfx.as(CORDON, side, life)) {
                            Sfx.arc(level, ground(level, p0), ground(level, p1), CORDON_RED);
                        }
                    }
                }
            }
            case HEDGE -> {
                for (LivingEntity hg : level.m_45976_(LivingEntity.class,
                        new AABB(s.at, s.at).m_82400_(6.0))) {
                    // Reapplied each tick with a 30-tick duration at amplifier 2, so the slowness
                    // holds while the body stays within 6 and runs out soon after it leaves.
                    hg.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2, true, false));
                    // Pushing through hurts.
                    if (hg.m_20184_().m_165924_() > Hedge.PUSHING && now % 10 == 0) {
                        // Only on ticks divisible by 10, so a body pushing through takes SCRATCH 2
                        // up to twice a second.
                        hg.m_6469_(level.m_269111_().m_269555_(), Hedge.SCRATCH);
                    }
                }
                if (second) {
                    try (Sfx.As st = Sfx.as(HEDGE, key, life)) {
                        Sfx.scorch(level, s.at, 5.4, HEDGE_GREEN, 22);
                        Sfx.haze(level, s.at.m_82520_(0.0, 0.6, 0.0), 3.0, HEDGE_GREEN, 22);
                    }
                }
            }
            case REFUSED_GROUND -> {
                // The refusal itself happens in onPlaceBlock; here only the mark.
                if (second) {
                    try (Sfx.As st = Sfx.as(REFUSED_GROUND, key, life)) {
                        Sfx.scorch(level, s.at, 7.2, REFUSED_OCHRE, 22);
                    }
                }
            }
            case SLIP_LINE -> {
                // The push runs from at toward to; for a line laid by SlipLine that is the
                // caster's facing at cast time.
                Vec3 push = s.to.m_82546_(s.at).m_82541_();
                for (Entity ent : level.m_45976_(Entity.class,
                        new AABB(s.at, s.to).m_82400_(2.0))) {
                    if (!onLine(ent.m_20182_(), s.at, s.to)) continue;
                    // Any Entity on the line, items and projectiles included, gets 0.1 added to
                    // its current motion every tick it stays there, so the push builds up over
                    // time.
                    ent.m_20256_(ent.m_20184_().m_82549_(push.m_82490_(SlipLine.PUSH)));
                    ent.f_19864_ = true;
                }
                if (second) {
                    try (Sfx.As st = Sfx.as(SLIP_LINE, key, life)) {
                        Sfx.arc(level, s.at, s.to, SLIP_CYAN);
                    }
                }
            }
            case TURNSTILE -> {
                // Bodies behind the line are pushed back unless they already crossed forward.
                Vec3 n = s.to.m_82546_(s.at).m_82541_();
                for (LivingEntity lx : level.m_45976_(LivingEntity.class,
                        new AABB(s.at, s.at).m_82400_(3.0))) {
                    // side is the signed distance along the facing from at: with facing (0,0,1), a
                    // body at z = at.z - 1 has side -1 and is behind the line.
                    double side = lx.m_20182_().m_82546_(s.at).m_82526_(n);
                    if (side < 0 && !s.through.contains(lx.m_20148_())) {
                        // The motion is set to 0.45 against the facing, moving the body further
                        // behind the line.
                        lx.m_20256_(n.m_82490_(-0.45));
                        lx.f_19864_ = true;
                    } else if (side >= 0) {
                        // Once a body has been on the forward side it is recorded and never pushed
                        // again, even after stepping back behind the line.
                        s.through.add(lx.m_20148_());
                    }
                }
                if (second) {
                    // This orbit has no key, which is why endMarks has no case for TURNSTILE.
                    try (Sfx.As st = Sfx.as(TURNSTILE)) {
                        Sfx.orbit(level, s.at.m_82520_(0.0, 0.8, 0.0), Orbit.Look.TEETH, 2.4000000000000004, SLOT_WHITE, 22);
                    }
                }
            }
            case TRIP -> {
                for (LivingEntity lx : level.m_45976_(LivingEntity.class,
                        new AABB(s.at, s.to).m_82400_(2.0))) {
                    // through.add succeeds only the first time, so each body is tripped at most
                    // once per wire.
                    if (!onLine(lx.m_20182_(), s.at, s.to) || !s.through.add(lx.m_20148_())) continue;
                    // Horizontal motion is cut to a tenth and vertical motion set to -0.2.
                    lx.m_20334_(lx.m_20184_().f_82479_ * 0.1, -0.2, lx.m_20184_().f_82481_ * 0.1);
                    lx.f_19864_ = true;
                    lx.m_7292_(new MobEffectInstance(MobEffects.f_19597_, Trip.FLAT, 4, false, false, true));
                    Outline.onBody(level, TRIP, lx, Outline.Style.BANDS, Outline.dark(TRIP_CORD), Trip.FLAT);
                    // Whatever is in the main hand falls to the ground.
                    ItemStack dropped = lx.m_21205_();
                    if (!dropped.m_41619_()) {
                        level.m_7967_(new ItemEntity(level, lx.m_20185_(), lx.m_20186_() + 0.3,
                                lx.m_20189_(), dropped.m_41777_()));
                        // The dropped copy is spawned first, then the held stack's count is set to
                        // 0, emptying the hand.
                        dropped.m_41764_(0);
                    }
                    try (Sfx.As st = Sfx.as(TRIP)) {
                        Sfx.arc(level, s.at, s.to, TRIP_CORD);
                        Sfx.shockwave(level, lx.m_20182_(), 1.0, TRIP_CORD);
                        Sfx.burst(level, lx.m_20182_().m_82520_(0.0, 0.3, 0.0), 0.45, TRIP_CORD);
                    }
                }
                if (second) {
                    try (Sfx.As st = Sfx.as(TRIP, key, life)) {
                        Sfx.arc(level, s.at, s.to, TRIP_CORD);
                    }
                }
            }
            case WARD_BELL -> {
                for (Mob hostile : level.m_45976_(Mob.class,
                        new AABB(s.at, s.at).m_82400_(12.0))) {
                    // A mob rings if it implements Enemy or m_5448_ returns something for it.
                    if (!((hostile instanceof Enemy) || hostile.m_5448_() != null)) continue;
                    // The bell keeps every mob that rang it in through, so the same mob never
                    // rings again while the bell stands.
                    if (!s.through.add(hostile.m_20148_())) continue; // each mob rings once
                    Outline.reveal(level, WARD_BELL, hostile, Outline.Style.SOFT, BELL_BRONZE, WardBell.MARKED);
                    level.m_5594_(null, BlockPos.m_274446_(s.at), SoundEvents.f_11699_,
                            SoundSource.BLOCKS, 2.0f, 1.0f);
                    try (Sfx.As st = Sfx.as(WARD_BELL)) {
                        Sfx.shockwave(level, s.at, 12.0, BELL_BRONZE);
                        Sfx.burst(level, hostile.m_20182_().m_82520_(0.0, 1.0, 0.0), 0.8, BELL_BRONZE);
                    }
                    // The caster learns which mob rang it.
                    @Nullable ServerPlayer keeper = level.m_7654_().m_6846_().m_11259_(s.by);
                    // The keeper is looked up through the server's player list, so they are told
                    // from any level; when they are offline nothing is said.
                    if (keeper != null) named(keeper, "message.inkwright.ward_bell.rang", hostile.m_5446_());
                }
                if (second) {
                    try (Sfx.As st = Sfx.as(WARD_BELL)) {
                        Sfx.orbit(level, s.at.m_82520_(0.0, 1.4, 0.0), Orbit.Look.SWELL, 1.2, BELL_BRONZE, 22);
                    }
                }
            }
            case WATCHED_DOOR -> {
                // paneOf runs every tick; it draws only on its own beat.
                paneOf(level, s, now);
                if (!second) break;
                // Ticks divisible by 60 are also divisible by 20, so the count comes every third
                // second.
                if (now % 60L != 0L) break; // every three seconds
                @Nullable ServerPlayer told = level.m_7654_().m_6846_().m_11259_(s.by);
                if (told == null) break;
                // Every living entity within BEYOND (6) of the door counts, the watcher included
                // if close; a count of 0 is reported too.
                int beyond = level.m_45976_(LivingEntity.class,
                        new AABB(s.at, s.at).m_82400_(6.0)).size();
                count(told, "message.inkwright.watched_door.beyond", beyond);
            }
            case PITFALL -> {
                // A heavy enough body standing on it opens the pit beneath.
                for (LivingEntity lx : level.m_45976_(LivingEntity.class,
                        new AABB(s.at, s.at).m_82400_(2.0))) {
                    // The body must have a size product of at least HEAVY (0.45) and pass
                    // m_20096_; lighter bodies never open the pit.
                    if (lx.m_20206_() * lx.m_20205_() >= Pitfall.HEAVY && lx.m_20096_()) {
                        // Clears two layers under a 5x5 area; unbreakable blocks stay.
                        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                            for (int dy = -1; dy >= -2; dy--) {
                                // The two layers lie directly under the figure's block: for a
                                // figure at y 64 that is y 63 and 62, 25 columns each, so at most
                                // 50 blocks are set to air.
                                BlockPos wp = BlockPos.m_274446_(s.at).m_7918_(dx, dy, dz);
                                BlockState was = level.m_8055_(wp);
                                // Air is skipped, and so is any block whose m_60800_ value is
                                // below 0.
                                if (was.m_60795_() || was.m_60800_(level, wp) < 0) continue;
                                level.m_46597_(wp, Blocks.f_50016_.m_49966_());
                            }
                        try (Sfx.As st = Sfx.as(PITFALL)) {
                            Sfx.fracture(level, s.at, 2.0, PITFALL_VOID);
                            Sfx.haze(level, s.at, 1.6, PITFALL_VOID, 40);
                        }
                        level.m_5594_(null, BlockPos.m_274446_(s.at), SoundEvents.f_11993_,
                                SoundSource.BLOCKS, 1.0f, 0.6f);
                        // The return below stops further bodies from triggering the pit again on
                        // this tick; tickStanding removes it on the next.
                        s.until = 0; // spent
                        return;
                    }
                }
                if (second) {
                    try (Sfx.As st = Sfx.as(PITFALL, key, life)) { Sfx.haze(level, s.at.m_82520_(0.0, 0.05, 0.0), 1.6, PITFALL_VOID, 20); }
                }
            }
            case LONG_BAR -> {
                // The bar's own mark is redrawn each second, before the landing check.
                if (second) bar(level, s);
                // Anything falling onto the bar from above is stopped and set on it.
                for (Entity ent : level.m_45976_(Entity.class,
                        new AABB(s.at, s.to).m_82400_(2.0))) {
                    if (!onLine(ent.m_20182_(), s.at, s.to)) continue;
                    double fall = ent.m_20184_().f_82480_;
                    // Only bodies moving downward and no lower than 0.4 under the bar's height are
                    // caught, so a body already well below the bar passes.
                    if (fall < 0 && ent.m_20186_() > s.at.f_82480_ - 0.4) {
                        ent.m_20334_(ent.m_20184_().f_82479_, 0, ent.m_20184_().f_82481_);
                        // Vertical motion is zeroed and the body is set at exactly the bar's
                        // height, keeping its horizontal position.
                        ent.m_6034_(ent.m_20185_(), s.at.f_82480_, ent.m_20189_());
                        ent.m_183634_(); ent.f_19864_ = true;
                        // A hard landing (vertical motion below -0.15) always gets a mark; a
                        // slower one only on ticks divisible by BAR_STEP (6), so a body resting on
                        // the bar is not marked every tick.
                        if (fall < -0.15 || now % BAR_STEP == 0) {
                            int shield = shellKey(s);
                            try (Sfx.As st = Sfx.as(LONG_BAR, shield, 12)) {
                                Sfx.shockwave(level, ent.m_20182_(), 0.5, BAR_CLEAR);
                            }
                        }
                    }
                }
            }
            case SALLY_PORT -> {
                // armed is ARMS (40) ticks after casting.
                if (now < s.armed) {
                    if (second) {
                        try (Sfx.As st = Sfx.as(SALLY_PORT)) {
                            Sfx.orbit(level, s.at.m_82520_(0.0, 0.3, 0.0), Orbit.Look.SWELL, 1.2, SALLY_GOLD, 22);
                        }
                    }
                    break; // not armed yet
                }
                // Throws everyone on the pad up and outward, once.
                for (LivingEntity lx : level.m_45976_(LivingEntity.class,
                        new AABB(s.at, s.at).m_82400_(1.5))) {
                    Vec3 away = lx.m_20182_().m_82546_(s.at);
                    // A body closer than 0.1 to the pad's point has no direction and is thrown
                    // along +z.
                    Vec3 out = away.m_82556_() < 0.01 ? new Vec3(0, 0, 1) : away.m_82541_();
                    // The new motion is the outward direction scaled by 1.44 plus 0.8 upward: a
                    // body standing to the east is sent east at 1.44 and up at 0.8.
                    lx.m_20256_(out.m_82490_(1.44).m_82520_(0.0, 0.8, 0.0));
                    lx.f_19864_ = true;
                    lx.m_183634_();
                    // The effect lasts 120 ticks at amplifier 0.
                    lx.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 120, 0));
                    try (Sfx.As st = Sfx.as(SALLY_PORT)) {
                        Sfx.burst(level, s.at.m_82520_(0.0, 0.6, 0.0), 1.4, SALLY_GOLD);
                    }
                }
                // Set after the loop, so the pad is spent on its first armed tick even when nobody
                // stands on it.
                s.until = 0; // spent on its one throw
            }
            default -> {}
        }
    }

    /** The point lifted onto the ground surface found within a few blocks above or below it. */
    private static Vec3 ground(ServerLevel level, Vec3 at) {
        BlockPos col = BlockPos.m_274446_(at);
        // Scans from 3 above down to 4 below; the first non-air block with air over it wins, so a
        // ledge up to 3 blocks above is preferred over lower ground.
        for (int y = 3; y >= -4; y--) {
            BlockPos p = col.m_7918_(0, y, 0);
            if (!level.m_8055_(p).m_60795_() && level.m_8055_(p.m_7494_()).m_60795_()) {
                // The result sits 1.1 above that block's y: at y 64 with solid ground at 62 and
                // air at 63, the point rises to y 63.1.
                return new Vec3(at.f_82479_, p.m_123342_() + 1.1, at.f_82481_);
            }
        }
        // No surface in the 8-block column leaves the point unchanged.
        return at;
    }

    /**
     * Wall hits and bar landings use the figure's own key, so endMarks lifts them along with the
     * figure's main mark.
     */
    private static int shellKey(Standing s) { return s.key; }

    /** Draws a backstop's wall. */
    private static void pane(ServerLevel level, Standing s) {
        // Called from Backstop.onPlace right away and from hold each second, with life counted
        // toward s.until.
        int life = Sfx.standingLife(20, level.m_46467_(), s.until);
        int shield = shellKey(s);
        try (Sfx.As st = Sfx.as(BACKSTOP, shield, life)) {
            Sfx.arc(level, s.at, s.to, BACKSTOP_STONE);
        }
    }

    /** Draws a long bar. */
    private static void bar(ServerLevel level, Standing s) {
        // Same pattern as pane, for LONG_BAR.
        int life = Sfx.standingLife(20, level.m_46467_(), s.until);
        int shield = shellKey(s);
        try (Sfx.As st = Sfx.as(LONG_BAR, shield, life)) {
            Sfx.arc(level, s.at, s.to, BAR_CLEAR);
        }
    }

    // =====================================================================
    // HELD blocks
    // =====================================================================

    /** The mark key of a held block. */
    private static int heldKey(ResourceKey<Level> dimension, BlockPos pos) {
        // Built from dimension, position, holder and term; a missing term counts as 0. A recast
        // that changes the term changes the key.
        return Sfx.standingKey(dimension, pos, HELD_BLOCKS.get(pos), HELD_UNTIL.getOrDefault(pos, 0L));
    }

    /** Redraws the shell of every held block that is loaded and being watched. */
    private static void keepHeld(MinecraftServer server, long now) {
        // The keys are copied before the loop, so the walk works on a snapshot of the held
        // positions.
        for (BlockPos pos : List.copyOf(HELD_BLOCKS.keySet())) {
            ResourceKey<Level> where = HELD_WHERE.get(pos);
            ServerLevel level = where == null ? null : server.m_129880_(where);
            // A hold whose level is not returned, or whose position fails m_46805_, is skipped
            // this round and tried again on the next beat.
            if (level == null || !level.m_46805_(pos)) continue;
            // Drawn only when Sfx.watched reports someone within 2 of the block's centre.
            if (!Sfx.watched(level, Vec3.m_82512_(pos), 2.0)) continue;
            // Uses the held block's own level clock, not the one onServerTick read.
            heldShell(level, pos, level.m_46467_());
        }
    }

    /** Draws a box around a held block; for a door, around both halves. */
    private static void heldShell(ServerLevel level, BlockPos pos, long now) {
        BlockState state = level.m_8055_(pos);
        AABB box = outline(level, pos, state);
        // Only door blocks carrying the half property are widened; trapdoors and fence gates keep
        // a single-block box.
        if (state.m_60734_() instanceof DoorBlock && state.m_61138_(DoorBlock.f_52730_)) {
            DoubleBlockHalf half = state.m_61143_(DoorBlock.f_52730_);
            BlockPos other = half == DoubleBlockHalf.LOWER
                    ? pos.m_7494_() : pos.m_7495_();
            box = box.m_82367_(outline(level, other, level.m_8055_(other)));
        }
        // A missing entry counts as a door, choosing HELD_DOOR and PIN_GOLD.
        boolean chest = Boolean.TRUE.equals(HELD_IS_CHEST.get(pos));
        // A missing term falls back to now, so the life is worked out as if the hold ended this
        // tick.
        long until = HELD_UNTIL.getOrDefault(pos, now);
        int life = Sfx.standingLife(HELD_BEAT, now, until);
        int shield = heldKey(level.m_46472_(), pos);
        try (Sfx.As st = Sfx.as(chest ? GUARDED_CHEST : HELD_DOOR, shield, life)) {
            Sfx.arc(level, new Vec3(box.f_82288_, box.f_82289_, box.f_82290_),
                    new Vec3(box.f_82291_, box.f_82292_, box.f_82293_),
                    chest ? GUARD_AMBER : PIN_GOLD);
        }
    }

    /** The block's real outline — a fence outlines as a fence, a slab as a slab. */
    private static AABB outline(ServerLevel level, BlockPos pos, BlockState state) {
        // A block whose shape is empty still gets a full-block box so its shell is visible.
        VoxelShape shape = state.m_60808_(level, pos);
        return shape.m_83281_() ? new AABB(pos) : shape.m_83215_().m_82338_(pos);
    }

    /** The nearest door, trapdoor or fence gate (or container) within 5 blocks across and 3 up or down. */
    @Nullable
    private static BlockPos nearest(ServerLevel level, Vec3 at, boolean container) {
        // The scan covers 11 x 7 x 11 = 847 positions around at.
        BlockPos middle = BlockPos.m_274446_(at);
        BlockPos best = null;
        double closest = Double.MAX_VALUE;
        for (int dx = -5; dx <= 5; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -5; dz <= 5; dz++) {
                    BlockPos pos = middle.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(pos);
                    // In container mode any block whose m_7702_ result is a Container matches,
                    // chests and others alike; otherwise only doors, trapdoors and fence gates do.
                    boolean match = container ? level.m_7702_(pos) instanceof Container
                            : state.m_60734_() instanceof DoorBlock
                            || state.m_60734_() instanceof TrapDoorBlock
                            || state.m_60734_() instanceof FenceGateBlock;
                    if (match) {
                        double away = Vec3.m_82512_(pos).m_82557_(at);
                        // Distance is measured from the block's centre to at; the strict < keeps
                        // the first of equal candidates in dx, dy, dz scan order.
                        if (away < closest) {
                            closest = away;
                            best = pos;
                        }
                    }
                }
            }
        }
        return best;
    }

    // =====================================================================
    // BACKSTOP: stops projectiles along the wall
    // =====================================================================

    @SubscribeEvent
    public static void onProjectile(ProjectileImpactEvent event) {
        if (STOOD.isEmpty()) return;
        Projectile proj = event.getProjectile();
        // Only server-side impacts are handled, since only the server's tables are filled.
        if (!(proj.m_9236_() instanceof ServerLevel level)) return;
        Vec3 pos = proj.m_20182_();
        for (Standing s : STOOD) {
            if (s.kind != Standing.Kind.BACKSTOP || !s.dimension.equals(level.m_46472_())) continue;
            // The projectile's position at impact must lie within ON_THE_LINE of the wall's
            // segment.
            if (!onLine(pos, s.at, s.to)) continue;
            // Cancelling keeps the impact from happening; the projectile then drops straight down.
            event.setCanceled(true);
            proj.m_20334_(0, -0.25, 0); // dropped, not bounced
            int shield = shellKey(s);
            try (Sfx.As st = Sfx.as(BACKSTOP, shield, 12)) {
                Sfx.shockwave(level, pos, 0.7, BACKSTOP_STONE);
            }
            // The first backstop in STOOD order that catches the projectile decides; no further
            // walls are checked.
            return;
        }
    }

    // =====================================================================
    // HELD: only the holder may use it
    // =====================================================================

    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        // Only the server side reads the tables, so a click is refused there.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Early return while nothing is held.
        if (HELD_BLOCKS.isEmpty()) return;
        // A hold counts only in its own dimension and covers the other half of a door or double
        // chest.
        BlockPos pos = event.getPos();
        // A click on the unrecorded half of a door or double chest is redirected: clicking the
        // upper half of a held door finds nothing recorded there, and otherHalf gives the lower
        // half, which is.
        if (!level.m_46472_().equals(HELD_WHERE.get(pos))) {
            BlockPos other = otherHalf(level.m_8055_(pos), pos);
            if (other != null) pos = other;
        }
        // A hold recorded for a different dimension at the same coordinates is ignored.
        UUID holder = level.m_46472_().equals(HELD_WHERE.get(pos)) ? HELD_BLOCKS.get(pos) : null;
        // An unheld block, or the holder's own click, goes through untouched.
        if (holder == null || holder.equals(event.getEntity().m_20148_())) return; // unheld / theirs
        event.setCanceled(true);
        boolean chest = Boolean.TRUE.equals(HELD_IS_CHEST.get(pos));
        // A guarded chest remembers who tried to open it.
        if (chest) TRIED.computeIfAbsent(pos, p -> new ArrayList<>())
                .add(event.getEntity().m_36316_().getName());
        int shield = heldKey(level.m_46472_(), pos);
        try (Sfx.As st = Sfx.as(chest ? GUARDED_CHEST : HELD_DOOR, shield, 12)) {
            // The mark sits at the hit point, turned by the clicked face's normal.
            Sfx.shockwave(level, event.getHitVec().m_82450_(), Vec3.m_82528_(event.getHitVec().m_82434_().m_122436_()), 0.8, chest ? GUARD_AMBER : PIN_GOLD);
        }
        say(event.getEntity(), chest ? "message.inkwright.guarded_chest.refused"
                : "message.inkwright.held_door.refused");
    }

    /** The other half of a two-block door or a double chest, or null. */
    @Nullable
    private static BlockPos otherHalf(BlockState state, BlockPos pos) {
        // A door's other half is above the lower half and below the upper one.
        if (state.m_60734_() instanceof DoorBlock && state.m_61138_(DoorBlock.f_52730_)) {
            return state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
        }
        // A double chest's other half lies in the direction ChestBlock.m_51584_ gives for this
        // state.
        if (state.m_60734_() instanceof ChestBlock && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
            return pos.m_121945_(ChestBlock.m_51584_(state));
        }
        return null;
    }

    // =====================================================================
    // REFUSED GROUND: no building here
    // =====================================================================

    /** Cancels any block placement within 8 blocks of a refused ground. */
    @SubscribeEvent
    public static void onPlaceBlock(BlockEvent.EntityPlaceEvent event) {
        // Early return while nothing stands, before any level check.
        if (STOOD.isEmpty()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Vec3 at = Vec3.m_82512_(event.getPos());
        for (Standing s : STOOD) {
            if (s.kind != Standing.Kind.REFUSED_GROUND || !s.dimension.equals(level.m_46472_())) continue;
            // 64 is RefusedGround.REACH (8) squared, measured from the placed block's centre.
            if (at.m_82557_(s.at) > 64.0) continue;
            event.setCanceled(true);
            try (Sfx.As st = Sfx.as(REFUSED_GROUND)) {
                Sfx.burst(level, at, 0.5, REFUSED_OCHRE);
            }
            // Placements by non-players are cancelled silently.
            if (event.getEntity() instanceof Player by) {
                say(by, "message.inkwright.refused_ground.refused");
            }
            return;
        }
    }

    // =====================================================================
    // BARBED: hits come back to the attacker
    // =====================================================================

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        // Early return while nobody wears a ward.
        if (SPINES.isEmpty()) return;
        if (!(event.getEntity() instanceof ServerPlayer wright)) return;
        Integer left = SPINES.get(wright.m_20148_());
        if (left == null || left <= 0) return;
        // Damage without a living attacker, such as falls or fire, and self-inflicted damage spend
        // no spine.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker) || attacker == wright) return;
        if (!(wright.m_9236_() instanceof ServerLevel level)) return;

        // The attacker takes the same damage back, and one spine is spent.
        attacker.m_6469_(level.m_269111_().m_269374_(wright), event.getAmount());
        // Four spines last four returned hits: after the fourth, now is 0 and the ward ends.
        int now = left - 1;
        Long until = SPINES_UNTIL.get(wright.m_20148_());
        if (now <= 0) {
            // The last spine is gone: the ward ends.
            SPINES.remove(wright.m_20148_());
            SPINES_UNTIL.remove(wright.m_20148_());
            say(wright, "message.inkwright.barbed_ward.spent");
            endSpines(level.m_7654_(), wright.m_20148_());
        } else {
            SPINES.put(wright.m_20148_(), now);
            // With spines left, the mark is redrawn at once at the smaller size; a missing term
            // skips the redraw.
            if (until != null) drawSpines(level, wright, now, until, level.m_46467_());
        }

        // These marks are drawn without a key and are not tracked in SPINES_DRAWN.
        try (Sfx.As st = Sfx.as(BARBED_WARD)) {
            Sfx.fracture(level, wright.m_20182_().m_82520_(0.0, 1.0, 0.0), 0.8, BARB_IRON);
            Sfx.arc(level, wright.m_20182_().m_82520_(0.0, 1.0, 0.0),
                    attacker.m_20182_().m_82520_(0.0, 1.0, 0.0), BARB_IRON);
        }
    }

    // =====================================================================
    // Effects
    // =====================================================================

    private static final class Turnstile implements SpellEffects.Effect {
        /**
         * REACH (3) is the same half-width hold uses around the turnstile; STANDING is 6000 ticks.
         */
        static final int REACH = 3;
        static final int STANDING = 6000;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 aim = SnareFigures.aimOf(caster);
            // to is one block along the flattened facing, so hold can take the forward direction
            // from to minus at.
            SnareFigures.STOOD.add(new Standing(level.m_46472_(), at, at.m_82549_(aim), caster.m_20148_(),
                    Standing.Kind.TURNSTILE, level.m_46467_() + STANDING, 0L, 0));
            Sfx.orbit(level, at.m_82520_(0.0, 0.8, 0.0), Orbit.Look.TEETH, 2.4000000000000004, SLOT_WHITE, 60);
            Sfx.shockwave(level, at, 3.0, SLOT_WHITE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12056_, SoundSource.BLOCKS, 0.9F, 1.4F);
            SnareFigures.say(caster, "message.inkwright.turnstile.set");
        }
    }

    private static final class TollGate implements SpellEffects.Effect {
        static final int REACH = 3;
        static final int STANDING = 12000;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // A point figure: at and to are the same vector.
            SnareFigures.STOOD.add(new Standing(level.m_46472_(), at, at, caster.m_20148_(), Standing.Kind.TOLL_GATE,
                    level.m_46467_() + STANDING, 0L, 0));
            Sfx.shockwave(level, at, 3.0, TOLL_BRASS);
            Sfx.burst(level, at.m_82520_(1.5, 0.6, 0.0), 0.4, TOLL_BRASS);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11745_, SoundSource.BLOCKS, 0.9F, 1.0F);
            SnareFigures.say(caster, "message.inkwright.toll_gate.set");
        }
    }

    private static final class Caltrops implements SpellEffects.Effect {
        static final int REACH = 5;
        static final int STANDING = 6000;
        static final float BITE = 3.0F;
        static final double SPEED = 0.12;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // REACH 5 is also the half-width hold checks around the figure.
            SnareFigures.STOOD.add(new Standing(level.m_46472_(), at, at, caster.m_20148_(), Standing.Kind.CALTROPS,
                    level.m_46467_() + STANDING, 0L, 0));
            Sfx.frost(level, at, 4.5, CALTROP_GLINT);
            Sfx.shockwave(level, at, 5.0, CALTROP_GLINT);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12065_, SoundSource.BLOCKS, 0.8F, 1.7F);
            SnareFigures.say(caster, "message.inkwright.caltrops.laid");
        }
    }

    private static final class HeldDoor implements SpellEffects.Effect {
        static final int STANDING = 12000;
        static final double REACH = 5.0;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // nearest is called with container false, so only doors, trapdoors and fence gates can
            // be held this way.
            BlockPos found = SnareFigures.nearest(level, at, false);
            if (found == null) {
                SnareFigures.say(caster, "message.inkwright.held_door.nothing");
                return;
            }
            // Writes the same position into all four HELD_* maps; a position already held is
            // overwritten with this caster and a fresh term, and any existing TRIED list is left
            // alone.
            SnareFigures.HELD_BLOCKS.put(found, caster.m_20148_());
            SnareFigures.HELD_UNTIL.put(found, level.m_46467_() + STANDING);
            SnareFigures.HELD_IS_CHEST.put(found, false);
            SnareFigures.HELD_WHERE.put(found, level.m_46472_());
            // The first shell is drawn now rather than waiting for keepHeld's next beat.
            SnareFigures.heldShell(level, found, level.m_46467_());
            Sfx.orbit(level, Vec3.m_82512_(found), Orbit.Look.HALO, 0.7, PIN_GOLD, 60);
            Sfx.burst(level, Vec3.m_82512_(found), 0.6, PIN_GOLD);
            level.m_5594_(null, found, SoundEvents.f_12011_, SoundSource.BLOCKS, 0.9F, 0.8F);
            SnareFigures.say(caster, "message.inkwright.held_door.held");
        }
    }

    private static final class DeadmansLine implements SpellEffects.Effect {
        static final int ARMS = 40;
        static final int LENGTH = 10;
        static final int STANDING = 6000;
        static final int HELD = 100;
        static final float BITE = 6.0F;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 aim = SnareFigures.aimOf(caster);
            // The line runs across the caster's facing.
            Vec3 across = new Vec3(-aim.f_82481_, 0.0, aim.f_82479_).m_82490_(5.0);
            Vec3 from = at.m_82549_(across).m_82520_(0.0, 0.5, 0.0);
            Vec3 to = at.m_82546_(across).m_82520_(0.0, 0.5, 0.0);
            // armed is ARMS (40) ticks from now; until then hold only draws the line.
            SnareFigures.STOOD.add(new Standing(level.m_46472_(), from, to, caster.m_20148_(),
                    Standing.Kind.DEADMANS_LINE, level.m_46467_() + STANDING, level.m_46467_() + ARMS, 0));
            Sfx.arc(level, from, to, DEADMAN_DIM);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12522_, SoundSource.BLOCKS, 0.8F, 0.6F);
            SnareFigures.say(caster, "message.inkwright.deadmans_line.drawn");
        }
    }

    private static final class WeightedFloor implements SpellEffects.Effect {
        static final int REACH = 8;
        static final int STANDING = 12000;
        static final float CHICKEN = 0.3F;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Like the other point figures, WeightedFloor stores at for both ends.
            SnareFigures.STOOD.add(new Standing(level.m_46472_(), at, at, caster.m_20148_(),
                    Standing.Kind.WEIGHTED_FLOOR, level.m_46467_() + STANDING, 0L, 0));
            Sfx.scorch(level, at, 7.2, WEIGHT_BLUE, 60);
            Sfx.shockwave(level, at, 8.0, WEIGHT_BLUE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12449_, SoundSource.BLOCKS, 0.9F, 0.7F);
            SnareFigures.say(caster, "message.inkwright.weighted_floor.laid");
        }
    }

    private static final class Backstop implements SpellEffects.Effect {
        static final int LENGTH = 10;
        static final int STANDING = 2400;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 aim = SnareFigures.aimOf(caster);
            // The same crosswise layout as DeadmansLine, 10 long but 1.0 above at instead of 0.5.
            Vec3 across = new Vec3(-aim.f_82481_, 0.0, aim.f_82479_).m_82490_(5.0);
            Vec3 from = at.m_82549_(across).m_82520_(0.0, 1.0, 0.0);
            Vec3 to = at.m_82546_(across).m_82520_(0.0, 1.0, 0.0);
            Standing raised = new Standing(level.m_46472_(), from, to, caster.m_20148_(), Standing.Kind.BACKSTOP,
                    level.m_46467_() + STANDING, 0L, 0);
            SnareFigures.STOOD.add(raised);
            // Drawn once here so the wall shows before hold's first per-second redraw.
            SnareFigures.pane(level, raised);
            Sfx.haze(level, at.m_82520_(0.0, 1.0, 0.0), 4.0, BACKSTOP_STONE, 60);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12346_, SoundSource.PLAYERS, 0.9F, 0.6F);
            SnareFigures.say(caster, "message.inkwright.backstop.raised");
        }
    }

    private static final class Choke implements SpellEffects.Effect {
        static final int REACH = 8;
        static final int HELD = 30;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Acts once and keeps no state: every body within 8 is pulled now and nothing is
            // recorded.
            int pulled = 0;
            for (LivingEntity body : level.m_45976_(LivingEntity.class,
                    new AABB(at, at).m_82400_(8.0))) {
                // The caster is never pulled.
                if (body == caster) {
                    continue;
                }
                Vec3 toward = at.m_82546_(body.m_20182_());
                // A body within 0.2 of the point (0.04 squared) is left alone and not counted.
                if (toward.m_82556_() < 0.04) {
                    continue;
                }
                // The pull speed is 0.35 per block of distance, capped at 1.2: a body 2 away is
                // pulled at 0.7, one 4 away at the 1.2 cap.
                body.m_20256_(toward.m_82541_().m_82490_(Math.min(1.2, toward.m_82553_() * 0.35)));
                body.f_19864_ = true;
                // The effect lasts HELD (30) ticks at amplifier 5.
                body.m_7292_(new MobEffectInstance(MobEffects.f_19597_, HELD, 5, true, false));
                Sfx.arc(level, body.m_20182_().m_82520_(0.0, 1.0, 0.0), at.m_82520_(0.0, 1.0, 0.0), CHOKE_VIOLET);
                pulled++;
            }
            Sfx.orbit(level, at.m_82520_(0.0, 1.0, 0.0), Orbit.Look.SWELL, 1.2, CHOKE_VIOLET, 40);
            Sfx.shockwave(level, at, 8.0, CHOKE_VIOLET);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11893_, SoundSource.PLAYERS, 0.7F, 1.6F);
            // The count covers only bodies actually pulled.
            SnareFigures.count(caster, "message.inkwright.choke.pulled", pulled);
        }
    }

    private static final class Pitfall implements SpellEffects.Effect {
        static final int REACH = 2;
        static final int STANDING = 12000;
        static final float HEAVY = 0.45F;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // REACH 2 is the half-width hold checks for a heavy body on the cover.
            SnareFigures.STOOD.add(new Standing(level.m_46472_(), at, at, caster.m_20148_(), Standing.Kind.PITFALL,
                    level.m_46467_() + STANDING, 0L, 0));
            Sfx.haze(level, at.m_82520_(0.0, 0.2, 0.0), 0.4, PITFALL_VOID, 20);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12334_, SoundSource.BLOCKS, 0.4F, 0.7F);
            SnareFigures.say(caster, "message.inkwright.pitfall.set");
        }
    }

    private static final class WardBell implements SpellEffects.Effect {
        static final int REACH = 12;
        static final int STANDING = 24000;
        static final int MARKED = 400;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // A bell stands 24000 ticks, the longest of the standing figures.
            SnareFigures.STOOD.add(new Standing(level.m_46472_(), at, at, caster.m_20148_(), Standing.Kind.WARD_BELL,
                    level.m_46467_() + STANDING, 0L, 0));
            Sfx.orbit(level, at.m_82520_(0.0, 1.4, 0.0), Orbit.Look.SWELL, 1.2, BELL_BRONZE, 60);
            Sfx.shockwave(level, at, 6.0, BELL_BRONZE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11699_, SoundSource.BLOCKS, 1.0F, 1.4F);
            SnareFigures.say(caster, "message.inkwright.ward_bell.hung");
        }
    }

    private static final class Trip implements SpellEffects.Effect {
        static final int LENGTH = 8;
        static final int STANDING = 6000;
        static final int FLAT = 40;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 aim = SnareFigures.aimOf(caster);
            // The same crosswise layout as DeadmansLine, scaled to 4 for a wire of 8 and set 0.35
            // above at.
            Vec3 across = new Vec3(-aim.f_82481_, 0.0, aim.f_82479_).m_82490_(4.0);
            Vec3 from = at.m_82549_(across).m_82520_(0.0, 0.35, 0.0);
            Vec3 to = at.m_82546_(across).m_82520_(0.0, 0.35, 0.0);
            SnareFigures.STOOD.add(new Standing(level.m_46472_(), from, to, caster.m_20148_(), Standing.Kind.TRIP,
                    level.m_46467_() + STANDING, 0L, 0));
            Sfx.arc(level, from, to, TRIP_CORD);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12087_, SoundSource.BLOCKS, 0.8F, 1.2F);
            SnareFigures.say(caster, "message.inkwright.trip.strung");
        }
    }

    private static final class Hedge implements SpellEffects.Effect {
        static final int REACH = 6;
        static final int STANDING = 12000;
        static final float SCRATCH = 2.0F;
        static final double PUSHING = 0.1;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The Standing is what slows and scratches bodies later; the blocks placed below are
            // separate and stay after it lapses.
            SnareFigures.STOOD.add(new Standing(level.m_46472_(), at, at, caster.m_20148_(), Standing.Kind.HEDGE,
                    level.m_46467_() + STANDING, 0L, 0));
            int grown = 0;
            // Plants on every other air block over solid ground, within the radius.
            for (int dx = -6; dx <= 6; dx++) {
                for (int dz = -6; dz <= 6; dz++) {
                    // Keeps cells inside radius 6 whose dx + dz is even, a checkerboard; Java's %
                    // gives -1 for odd negative sums, so (-3, 1) with sum -2 is planted while (-2,
                    // 1) with sum -1 is not.
                    if (dx * dx + dz * dz <= 36 && (dx + dz) % 2 == 0) {
                        BlockPos pos = BlockPos.m_274446_(at).m_7918_(dx, 0, dz);
                        // Only at the cast's own height: the cell must pass m_60795_ and the block
                        // under it must pass m_60804_.
                        if (level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7495_()).m_60804_(level, pos.m_7495_())) {
                            // The placed blocks are not tracked and remain after the figure
                            // lapses.
                            level.m_46597_(pos, Blocks.f_50685_.m_49966_());
                            grown++;
                        }
                    }
                }
            }
            Sfx.scorch(level, at, 5.4, HEDGE_GREEN, 60);
            Sfx.haze(level, at.m_82520_(0.0, 0.6, 0.0), 3.0, HEDGE_GREEN, 60);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11991_, SoundSource.BLOCKS, 1.0F, 0.7F);
            SnareFigures.count(caster, "message.inkwright.hedge.grown", grown);
        }
    }

    private static final class Cordon implements SpellEffects.Effect {
        static final int REACH = 7;
        static final int STANDING = 12000;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            SnareFigures.STOOD.add(new Standing(level.m_46472_(), at, at, caster.m_20148_(), Standing.Kind.CORDON,
                    level.m_46467_() + STANDING, 0L, 0));
            // Same four sides as hold draws, starting 0.4 rad around, so the first mark matches
            // the later redraws.
            for (int i = 0; i < CORDON_SIDES; i++) {
                double a = Math.PI / 2 * i + 0.4;
                double b = Math.PI / 2 * (i + 1) + 0.4;
                Sfx.arc(level, SnareFigures.ground(level, at.m_82520_(Math.cos(a) * 7.0, 0.0, Math.sin(a) * 7.0)),
                        SnareFigures.ground(level, at.m_82520_(Math.cos(b) * 7.0, 0.0, Math.sin(b) * 7.0)), CORDON_RED);
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12200_, SoundSource.BLOCKS, 0.8F, 0.9F);
            SnareFigures.say(caster, "message.inkwright.cordon.set");
        }
    }

    private static final class DeadAir implements SpellEffects.Effect {
        static final int REACH = 8;
        static final int STANDING = 600;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // DeadAir stands only 600 ticks, 30 seconds.
            SnareFigures.STOOD.add(new Standing(level.m_46472_(), at, at, caster.m_20148_(), Standing.Kind.DEAD_AIR,
                    level.m_46467_() + STANDING, 0L, 0));
            Sfx.haze(level, at.m_82520_(0.0, 1.0, 0.0), 4.8, DEAD_AIR_GREY, 60);
            Sfx.shockwave(level, at, 8.0, DEAD_AIR_GREY);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11824_, SoundSource.PLAYERS, 0.9F, 0.7F);
            SnareFigures.say(caster, "message.inkwright.dead_air.laid");
        }
    }

    private static final class GuardedChest implements SpellEffects.Effect {
        static final int STANDING = 24000;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // nearest with container true accepts any block whose m_7702_ result is a Container,
            // not only chests.
            BlockPos found = SnareFigures.nearest(level, at, true);
            if (found == null) {
                SnareFigures.say(caster, "message.inkwright.guarded_chest.nothing");
                return;
            }
            // Recast on one's own chest: report who tried to open it (the last eight names).
            if (caster.m_20148_().equals(SnareFigures.HELD_BLOCKS.get(found))) {
                // A missing list counts as empty.
                List<String> tried = SnareFigures.TRIED.getOrDefault(found, List.of());
                if (tried.isEmpty()) {
                    SnareFigures.say(caster, "message.inkwright.guarded_chest.untried");
                } else {
                    SnareFigures.count(caster, "message.inkwright.guarded_chest.tried", tried.size());
                    // Only the last eight names are shown: with 11 entries, subList(3, 11) lists
                    // entries 3 to 10.
                    for (String name : tried.subList(Math.max(0, tried.size() - 8), tried.size())) {
                        if (caster instanceof ServerPlayer reader) {
                            reader.m_5661_(Component.m_237113_(name).m_130940_(ChatFormatting.GRAY), false);
                        }
                    }
                }
                Sfx.orbit(level, Vec3.m_82512_(found), Orbit.Look.TEETH, 0.7, GUARD_AMBER, 40);
                return;
            }
            // Reached when the chest is unheld or held by someone else; in the latter case the
            // hold passes to this caster.
            SnareFigures.HELD_BLOCKS.put(found, caster.m_20148_());
            SnareFigures.HELD_UNTIL.put(found, level.m_46467_() + STANDING);
            SnareFigures.HELD_IS_CHEST.put(found, true);
            // The log starts empty on every new hold.
            SnareFigures.TRIED.put(found, new ArrayList<>());
            SnareFigures.HELD_WHERE.put(found, level.m_46472_());
            SnareFigures.heldShell(level, found, level.m_46467_());
            Sfx.orbit(level, Vec3.m_82512_(found), Orbit.Look.TEETH, 0.7, GUARD_AMBER, 60);
            Sfx.burst(level, Vec3.m_82512_(found), 0.6, GUARD_AMBER);
            level.m_5594_(null, found, SoundEvents.f_11748_, SoundSource.BLOCKS, 0.9F, 1.2F);
            SnareFigures.say(caster, "message.inkwright.guarded_chest.guarded");
        }
    }

    private static final class SlipLine implements SpellEffects.Effect {
        static final int LENGTH = 12;
        static final int STANDING = 6000;
        static final double PUSH = 0.1;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 aim = SnareFigures.aimOf(caster);
            // The line runs 12 along the facing from at, lifted 0.6, so hold pushes bodies in the
            // caster's facing direction.
            Vec3 to = at.m_82549_(aim.m_82490_(12.0)).m_82520_(0.0, 0.6, 0.0);
            Vec3 from = at.m_82520_(0.0, 0.6, 0.0);
            SnareFigures.STOOD.add(new Standing(level.m_46472_(), from, to, caster.m_20148_(), Standing.Kind.SLIP_LINE,
                    level.m_46467_() + STANDING, 0L, 0));
            Sfx.arc(level, from, to, SLIP_CYAN);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11774_, SoundSource.BLOCKS, 0.9F, 1.3F);
            SnareFigures.say(caster, "message.inkwright.slip_line.running");
        }
    }

    private static final class WatchedDoor implements SpellEffects.Effect {
        static final int STANDING = 12000;
        static final int BEYOND = 6;
        static final int BEAT = 10;
        static final double SIGHT = 32.0;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos found = SnareFigures.nearest(level, at, false);
            if (found == null) {
                SnareFigures.say(caster, "message.inkwright.watched_door.nothing");
                return;
            }
            long now = level.m_46467_();
            // at and to are both the door block's centre; the watcher is by, the caster.
            Standing watch = new Standing(level.m_46472_(), Vec3.m_82512_(found), Vec3.m_82512_(found),
                    caster.m_20148_(), Standing.Kind.WATCHED_DOOR, now + STANDING, 0L, 0);
            SnareFigures.STOOD.add(watch);
            // Hanging the pane now sets drawnTick, so hold will not draw a second one this tick.
            SnareFigures.hangPane(level, watch, caster, now);
            Sfx.orbit(level, Vec3.m_82512_(found), Orbit.Look.HALO, 0.8, PANE_SILVER, 60);
            Sfx.arc(level, Vec3.m_82512_(found), caster.m_20182_().m_82520_(0.0, 1.5, 0.0), PANE_SILVER);
            level.m_5594_(null, found, SoundEvents.f_11986_, SoundSource.BLOCKS, 0.8F, 1.5F);
            SnareFigures.say(caster, "message.inkwright.watched_door.watching");
        }
    }

    private static final class BarbedWard implements SpellEffects.Effect {
        static final int SPINES_ON = 4;
        static final int SPINES = 4;
        static final int STANDING = 6000;
        static final int BEAT = 10;
        static final double END_REACH = 4.0;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            long now = level.m_46467_();
            long until = now + STANDING;
            // A recast resets the spines to 4 and the term to a new end, which gives a new
            // spinesKey; drawSpines then lifts the mark drawn under the old key.
            SnareFigures.SPINES.put(caster.m_20148_(), SPINES);
            SnareFigures.SPINES_UNTIL.put(caster.m_20148_(), until);
            SnareFigures.drawSpines(level, caster, SPINES, until, now);
            Sfx.orbit(level, caster, Orbit.Look.TEETH, 1.0, BARB_IRON, 60);
            Sfx.fracture(level, caster.m_20182_().m_82520_(0.0, 1.0, 0.0), 0.8, BARB_IRON);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12200_, SoundSource.PLAYERS, 0.8F, 1.5F);
            SnareFigures.count(caster, "message.inkwright.barbed_ward.set", SPINES);
        }
    }

    private static final class LongBar implements SpellEffects.Effect {
        static final int LENGTH = 12;
        static final int STANDING = 6000;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 aim = SnareFigures.aimOf(caster);
            Vec3 from = at.m_82520_(0.0, 0.6, 0.0);
            // The bar runs 12 along the facing from a point 0.6 above at.
            Vec3 to = from.m_82549_(aim.m_82490_(12.0));
            Standing held = new Standing(level.m_46472_(), from, to, caster.m_20148_(), Standing.Kind.LONG_BAR,
                    level.m_46467_() + STANDING, 0L, 0);
            SnareFigures.STOOD.add(held);
            SnareFigures.bar(level, held);
            Sfx.burst(level, from, 0.5, BAR_CLEAR);
            Sfx.burst(level, to, 0.5, BAR_CLEAR);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_276532_, SoundSource.BLOCKS, 0.8F, 0.5F);
            SnareFigures.say(caster, "message.inkwright.long_bar.held");
        }
    }

    private static final class SallyPort implements SpellEffects.Effect {
        static final int ARMS = 40;
        static final int THROW = 12;
        static final int STANDING = 1200;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // armed is ARMS (40) ticks away; the single throw happens on the first tick hold sees
            // now at or past it.
            SnareFigures.STOOD.add(new Standing(level.m_46472_(), at, at, caster.m_20148_(), Standing.Kind.SALLY_PORT,
                    level.m_46467_() + STANDING, level.m_46467_() + ARMS, 0));
            Sfx.orbit(level, at.m_82520_(0.0, 0.3, 0.0), Orbit.Look.SWELL, 1.2, SALLY_GOLD, 60);
            Sfx.scorch(level, at, 1.6, SALLY_GOLD, 60);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12376_, SoundSource.BLOCKS, 0.9F, 1.1F);
            SnareFigures.say(caster, "message.inkwright.sally_port.gathering");
        }
    }

    private static final class RefusedGround implements SpellEffects.Effect {
        static final int REACH = 8;
        static final int STANDING = 12000;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The refusal itself lives in onPlaceBlock; this Standing is what it finds.
            SnareFigures.STOOD.add(new Standing(level.m_46472_(), at, at, caster.m_20148_(),
                    Standing.Kind.REFUSED_GROUND, level.m_46467_() + STANDING, 0L, 0));
            Sfx.scorch(level, at, 7.2, REFUSED_OCHRE, 60);
            Sfx.burst(level, at.m_82520_(0.0, 0.8, 0.0), 0.5, REFUSED_OCHRE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11669_, SoundSource.BLOCKS, 0.6F, 1.8F);
            SnareFigures.say(caster, "message.inkwright.refused_ground.laid");
        }
    }
}
