package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Casting;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Outline;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The Beast Figures: spells that act on animals and mobs, together with
 * the state some of them keep from tick to tick (holds, reins, wethers,
 * kennels, barren and hushed beasts, and standing marks).
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class BeastFigures {

    /**
     * No instances; everything here is static.
     */
    private BeastFigures() {
    }

    /* ARGB colors, one per figure. */
    private static final int DROVER_GREEN = 0xFF7CA85C;
    private static final int WETHER_BRASS = 0xFFC8A040;
    private static final int CULL_ASH = 0xFF9C9088;
    private static final int CULL_RED = 0xFF4A0C0A;
    private static final int BROKEN_TAN = 0xFFBC9060;
    private static final int LURE_ROSE = 0xFFD07898;
    private static final int KENNEL_UMBER = 0xFF8C6844;
    private static final int TRAIL_RED = 0xFFB03038;
    private static final int HOBBLE_IRON = 0xFF7C848C;
    private static final int MILK_WHITE = 0xFFF4F0E4;
    private static final int SPEECH_VIOLET = 0xFFA07CC8;
    private static final int STAND_AMBER = 0xFFE0A038;
    private static final int RUT_ROSE = 0xFFD88CA0;
    private static final int FOLD_GREEN = 0xFF6CA878;
    private static final int CARRION_SLATE = 0xFF6C6864;
    private static final int REIN_LEATHER = 0xFFA07850;
    private static final int SKIN_UMBER = 0xFF8C5C3C;
    private static final int QUIET_GREY = 0xFF9AA0A6;
    private static final int BURROW_DARK = 0xFF4C4844;
    private static final int HUNT_CRIMSON = 0xFFA02830;
    private static final int PACK_BLUE = 0xFF5C8CC0;
    private static final int WATCH_PALE = 0xFFC8CCD4;
    private static final int STILL_GREY = 0xFF88888C;

    /* ---- spells ---- */

    /** Hobbled beast: roots the mobs it touches in place. */
    public static final Spell HOBBLED_BEAST = ModSpells.register("hobbled_beast",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND, List.of(), List.of(
                // a staked bar
                Stroke.polyline(-0.52F, 0.10F, -0.52F, 0.60F),
                Stroke.polyline(-0.18F, 0.10F, -0.18F, 0.60F),
                Stroke.polyline(0.18F, 0.10F, 0.18F, 0.60F),
                Stroke.polyline(0.52F, 0.10F, 0.52F, 0.60F),
                Stroke.polyline(-0.70F, 0.68F, -0.02F, 0.68F),
                Stroke.polyline(0.02F, 0.68F, 0.70F, 0.68F),
                // the leg caught under the bar
                Stroke.arc(0.0F, -0.34F, 0.44F, 200.0F, 140.0F),
                Stroke.polyline(-0.44F, -0.34F, 0.44F, -0.34F)));

    /** Milking: draws an arc from each animal nearby to the spot. */
    public static final Spell MILKING = ModSpells.register("milking",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    // a pail with its handle up
                    new Stroke[] {
                            Stroke.polyline(-0.94F, -0.78F, -0.58F, -0.78F),
                            Stroke.polyline(-0.88F, -0.78F, -0.88F, -0.56F),
                            Stroke.polyline(-0.64F, -0.78F, -0.64F, -0.56F),
                            Stroke.polyline(-0.40F, -0.78F, -0.04F, -0.78F),
                            Stroke.polyline(-0.34F, -0.78F, -0.34F, -0.56F),
                            Stroke.polyline(-0.10F, -0.78F, -0.10F, -0.56F),
                            Stroke.polyline(0.14F, -0.78F, 0.50F, -0.78F),
                            Stroke.polyline(0.20F, -0.78F, 0.20F, -0.56F),
                            Stroke.polyline(0.44F, -0.78F, 0.44F, -0.56F),
                            Stroke.polyline(0.60F, -0.78F, 0.96F, -0.78F),
                            Stroke.polyline(0.66F, -0.78F, 0.66F, -0.56F),
                            Stroke.polyline(0.90F, -0.78F, 0.90F, -0.56F),
                            Stroke.polyline(-0.76F, -0.50F, -0.20F, 0.18F),
                            Stroke.polyline(-0.22F, -0.50F, -0.08F, 0.18F),
                            Stroke.polyline(0.32F, -0.50F, 0.08F, 0.18F),
                            Stroke.polyline(0.78F, -0.50F, 0.20F, 0.18F),
                            Stroke.polyline(-0.30F, 0.18F, 0.30F, 0.18F),
                            // the teat
                            Stroke.polyline(-0.30F, 0.18F, -0.24F, 0.76F),
                            Stroke.polyline(0.30F, 0.18F, 0.24F, 0.76F),
                            Stroke.polyline(-0.24F, 0.76F, 0.24F, 0.76F),
                            Stroke.polyline(-0.20F, 0.34F, -0.10F, 0.34F),
                            Stroke.polyline(-0.19F, 0.52F, -0.09F, 0.52F)}));

    /** Rein: leads one mob to wherever the caster points. */
    public static final Spell REIN = ModSpells.register("rein",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_BIND, List.of(), List.of(
                    // the reins, twice over
                    new Stroke[] {
                            Stroke.polyline(-0.94F, 0.40F, -0.70F, 0.40F),
                            Stroke.polyline(-0.94F, 0.26F, -0.68F, 0.26F),
                            Stroke.polyline(-0.94F, 0.12F, -0.70F, 0.12F),
                            Stroke.polyline(-0.94F, -0.02F, -0.74F, -0.02F),
                            Stroke.polyline(-0.86F, 0.46F, -0.80F, 0.60F),
                            // out along the lines
                            Stroke.polyline(-0.68F, 0.20F, 0.34F, -0.14F),
                            Stroke.polyline(-0.60F, 0.12F, -0.56F, 0.26F),
                            Stroke.polyline(-0.44F, 0.08F, -0.40F, 0.22F),
                            Stroke.polyline(-0.28F, 0.03F, -0.24F, 0.17F),
                            Stroke.polyline(-0.12F, -0.02F, -0.08F, 0.12F),
                            Stroke.polyline(0.04F, -0.07F, 0.08F, 0.07F),
                            Stroke.polyline(0.20F, -0.12F, 0.24F, 0.02F),
                            // a muzzle at the end
                            Stroke.arc(0.58F, -0.28F, 0.22F, 200.0F, 200.0F),
                            Stroke.polyline(0.36F, -0.10F, 0.36F, 0.30F),
                            Stroke.polyline(0.58F, -0.06F, 0.58F, 0.30F),
                            Stroke.polyline(0.80F, -0.10F, 0.80F, 0.30F),
                            Stroke.polyline(0.36F, 0.30F, 0.80F, 0.30F),
                            Stroke.polyline(0.72F, -0.44F, 0.86F, -0.56F),
                            Stroke.polyline(0.44F, -0.44F, 0.30F, -0.56F),
                            Stroke.polyline(-0.94F, 0.72F, 0.94F, 0.72F)}));

    /** Skinning: marks the dead bodies among its targets. */
    public static final Spell SKINNING = ModSpells.register("skinning",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_SEVER, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    // the hide, stretched and pegged
                    Stroke.polyline(-0.66F, -0.60F, 0.66F, -0.60F),
                    Stroke.polyline(-0.66F, -0.60F, -0.80F, -0.10F),
                    Stroke.polyline(0.66F, -0.60F, 0.80F, -0.10F),
                    Stroke.polyline(-0.80F, -0.10F, 0.80F, -0.10F),
                    // the body within
                    Stroke.polyline(-0.62F, 0.14F, 0.62F, 0.14F),
                    Stroke.polyline(-0.48F, 0.38F, 0.48F, 0.38F),
                    Stroke.polyline(-0.34F, 0.62F, 0.34F, 0.62F),
                    Stroke.polyline(0.0F, -0.86F, 0.0F, -0.62F)));

    /** Bolt-hole: reveals the bolt-holes around the spot. */
    public static final Spell BOLT_HOLE = ModSpells.register("bolt_hole",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL, List.of(), List.of(
                    // the ground line
                    Stroke.polyline(-0.94F, -0.30F, 0.94F, -0.30F),
                    // a field of hole-marks
                    Stroke.arc(-0.66F, -0.30F, 0.22F, 0.0F, 180.0F),
                    Stroke.arc(-0.22F, -0.30F, 0.22F, 0.0F, 180.0F),
                    Stroke.arc(0.22F, -0.30F, 0.22F, 0.0F, 180.0F),
                    Stroke.arc(0.66F, -0.30F, 0.22F, 0.0F, 180.0F),
                    // and the deep ones, down into the dark
                    Stroke.polyline(-0.22F, 0.16F, -0.22F, 0.52F),
                    Stroke.polyline(0.66F, 0.16F, 0.66F, 0.52F),
                    Stroke.polyline(-0.94F, 0.72F, 0.94F, 0.72F)));

    /** Culling: marks the weakest animal nearby. */
    public static final Spell CULL = ModSpells.register("cull",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    // the row to choose from
                    Stroke.polyline(-0.86F, -0.20F, -0.50F, -0.20F),
                    Stroke.polyline(-0.80F, -0.20F, -0.80F, 0.20F),
                    Stroke.polyline(-0.56F, -0.20F, -0.56F, 0.20F),
                    Stroke.polyline(-0.18F, -0.20F, 0.18F, -0.20F),
                    Stroke.polyline(-0.12F, -0.20F, -0.12F, 0.20F),
                    Stroke.polyline(0.12F, -0.20F, 0.12F, 0.20F),
                    Stroke.circle(0.0F, 0.0F, 0.52F),
                    Stroke.polyline(0.50F, -0.20F, 0.86F, -0.20F),
                    Stroke.polyline(0.68F, -0.20F, 0.68F, 0.20F)));

    /** Kennel: sits the caster's pets nearby and keeps them there. */
    public static final Spell KENNEL = ModSpells.register("kennel",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND, List.of(), List.of(
                    // the pen, the round and the ring of stakes
                    new Stroke[] {
                            Stroke.arc(0.0F, 0.0F, 0.88F, 100.0F, 340.0F),
                            Stroke.polyline(-0.16F, -0.86F, -0.16F, -0.62F),
                            Stroke.polyline(0.16F, -0.86F, 0.16F, -0.62F),
                            // the sitting dogs
                            Stroke.arc(-0.52F, 0.16F, 0.17F, 200.0F, 200.0F),
                            Stroke.polyline(-0.52F, -0.01F, -0.44F, -0.26F),
                            Stroke.polyline(-0.60F, 0.30F, -0.44F, 0.30F),
                            Stroke.arc(-0.20F, 0.44F, 0.17F, 200.0F, 200.0F),
                            Stroke.polyline(-0.20F, 0.27F, -0.16F, -0.02F),
                            Stroke.polyline(-0.28F, 0.58F, -0.12F, 0.58F),
                            Stroke.arc(0.20F, 0.44F, 0.17F, 200.0F, 200.0F),
                            Stroke.polyline(0.20F, 0.27F, 0.16F, -0.02F),
                            Stroke.polyline(0.12F, 0.58F, 0.28F, 0.58F),
                            Stroke.arc(0.52F, 0.16F, 0.17F, 200.0F, 200.0F),
                            Stroke.polyline(0.52F, -0.01F, 0.44F, -0.26F),
                            Stroke.polyline(0.44F, 0.30F, 0.60F, 0.30F),
                            Stroke.arc(0.0F, -0.16F, 0.17F, 200.0F, 200.0F),
                            Stroke.polyline(0.0F, -0.33F, 0.0F, -0.56F),
                            Stroke.polyline(-0.08F, -0.02F, 0.08F, -0.02F),
                            Stroke.polyline(-0.34F, -0.72F, 0.34F, -0.72F)}));

    /** Rut: puts the ready animals nearby in love. */
    public static final Spell RUT = ModSpells.register("rut",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE, List.of(), List.of(
                    Stroke.polyline(-0.76F, 0.10F, -0.30F, 0.10F),
                    Stroke.polyline(-0.70F, 0.10F, -0.70F, 0.50F),
                    Stroke.polyline(-0.36F, 0.10F, -0.36F, 0.50F),
                    Stroke.polyline(0.30F, 0.10F, 0.76F, 0.10F),
                    Stroke.polyline(0.36F, 0.10F, 0.36F, 0.50F),
                    Stroke.polyline(0.70F, 0.10F, 0.70F, 0.50F),
                    Stroke.arc(0.0F, 0.10F, 0.62F, 200.0F, 140.0F),
                    Stroke.arc(0.0F, -0.46F, 0.16F, 0.0F, 360.0F),
                    Stroke.polyline(-0.94F, 0.68F, 0.94F, 0.68F)));

    /** Quiet herd: silences the animals nearby and hides them from hunters. */
    public static final Spell QUIET_HERD = ModSpells.register("quiet_herd",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_QUIET), List.of(
                    // three heads with their mouths shut
                    Stroke.arc(-0.58F, -0.30F, 0.22F, 200.0F, 140.0F),
                    Stroke.arc(0.0F, -0.30F, 0.22F, 200.0F, 140.0F),
                    Stroke.arc(0.58F, -0.30F, 0.22F, 200.0F, 140.0F),
                    Stroke.polyline(-0.58F, -0.08F, -0.58F, 0.24F),
                    Stroke.polyline(0.0F, -0.08F, 0.0F, 0.24F),
                    Stroke.polyline(0.58F, -0.08F, 0.58F, 0.24F),
                    Stroke.polyline(-0.86F, 0.32F, 0.86F, 0.32F),
                    Stroke.polyline(-0.86F, 0.44F, 0.86F, 0.44F),
                    Stroke.polyline(-0.30F, 0.72F, 0.30F, 0.72F)));

    /** Drover: drives the animals nearby toward the caster. */
    public static final Spell DROVER = ModSpells.register("drover",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE, List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    Stroke.polyline(-0.94F, 0.60F, 0.94F, 0.60F),
                    Stroke.polyline(-0.80F, 0.60F, -0.66F, 0.20F),
                    Stroke.polyline(-0.48F, 0.60F, -0.34F, 0.20F),
                    Stroke.polyline(-0.16F, 0.60F, -0.02F, 0.20F),
                    Stroke.polyline(0.16F, 0.60F, 0.30F, 0.20F),
                    Stroke.polyline(0.48F, 0.60F, 0.62F, 0.20F),
                    Stroke.polyline(-0.66F, 0.20F, -0.52F, -0.06F),
                    Stroke.polyline(-0.02F, 0.20F, 0.12F, -0.06F),
                    Stroke.polyline(0.62F, 0.20F, 0.76F, -0.06F),
                    Stroke.polyline(-0.60F, -0.62F, 0.60F, -0.62F)));

    /** Bell-wether: makes one animal the leader of its kind nearby. */
    public static final Spell BELL_WETHER = ModSpells.register("bell_wether",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    // a bell
                    Stroke.polyline(-0.86F, -0.10F, -0.42F, -0.10F),
                    Stroke.polyline(-0.80F, -0.10F, -0.80F, 0.30F),
                    Stroke.polyline(-0.48F, -0.10F, -0.48F, 0.30F),
                    Stroke.arc(-0.64F, -0.34F, 0.18F, 180.0F, 180.0F),
                    Stroke.polyline(-0.64F, -0.52F, -0.64F, -0.34F),
                    // and a run of creatures after it
                    Stroke.polyline(-0.10F, 0.02F, 0.18F, 0.02F),
                    Stroke.polyline(0.30F, 0.02F, 0.58F, 0.02F),
                    Stroke.polyline(0.70F, 0.02F, 0.94F, 0.02F),
                    Stroke.polyline(-0.20F, -0.12F, -0.10F, 0.02F),
                    Stroke.polyline(-0.94F, 0.62F, 0.94F, 0.62F)));

    /** Blood trail: a standing mark that shows the wounded around it. */
    public static final Spell BLOOD_TRAIL = ModSpells.register("blood_trail",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    // a trail, drops growing smaller and farther
                    Stroke.circle(-0.82F, -0.50F, 0.14F),
                    Stroke.circle(-0.56F, -0.28F, 0.12F),
                    Stroke.circle(-0.28F, -0.10F, 0.11F),
                    Stroke.circle(0.0F, 0.02F, 0.10F),
                    Stroke.circle(0.26F, 0.16F, 0.08F),
                    Stroke.circle(0.48F, 0.30F, 0.07F),
                    Stroke.circle(0.68F, 0.44F, 0.06F),
                    Stroke.circle(0.86F, 0.58F, 0.05F),
                    Stroke.polyline(-0.92F, -0.72F, -0.72F, -0.72F),
                    Stroke.polyline(-0.82F, -0.82F, -0.82F, -0.62F)));

    /** Hunt's end: ends the badly wounded close to the spot. */
    public static final Spell HUNTS_END = ModSpells.register("hunts_end",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_SEVER, List.of(ModGlyphs.TEMPER_AMPLIFY), List.of(
                    Stroke.polyline(-0.86F, 0.62F, 0.86F, -0.62F),
                    Stroke.arc(-0.30F, -0.20F, 0.34F, 0.0F, 360.0F),
                    Stroke.polyline(-0.30F, -0.54F, -0.30F, -0.74F),
                    Stroke.polyline(-0.54F, 0.14F, -0.54F, 0.40F),
                    Stroke.polyline(-0.06F, 0.14F, -0.06F, 0.40F),
                    Stroke.polyline(0.30F, 0.10F, 0.46F, 0.10F),
                    Stroke.polyline(0.30F, 0.26F, 0.46F, 0.26F),
                    Stroke.polyline(0.30F, 0.42F, 0.46F, 0.42F),
                    Stroke.polyline(0.62F, 0.10F, 0.62F, 0.42F),
                    Stroke.polyline(-0.94F, 0.80F, 0.94F, 0.80F)));

    /** Stillbirth: bars the animals nearby, and the caster, from breeding. */
    public static final Spell STILLBIRTH = ModSpells.register("stillbirth",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE, List.of(ModGlyphs.TEMPER_QUIET), List.of(
                    // an egg with the bar drawn through it
                    Stroke.circle(0.0F, -0.30F, 0.44F),
                    Stroke.polyline(-0.52F, -0.30F, 0.52F, -0.30F),
                    Stroke.polyline(-0.74F, 0.34F, -0.50F, 0.34F),
                    Stroke.polyline(-0.62F, 0.34F, -0.62F, 0.58F),
                    Stroke.polyline(-0.30F, 0.34F, -0.06F, 0.34F),
                    Stroke.polyline(-0.18F, 0.34F, -0.18F, 0.58F),
                    Stroke.polyline(0.14F, 0.34F, 0.38F, 0.34F),
                    Stroke.polyline(0.26F, 0.34F, 0.26F, 0.58F),
                    Stroke.polyline(0.58F, 0.34F, 0.82F, 0.34F),
                    Stroke.polyline(0.70F, 0.34F, 0.70F, 0.58F)));

    /** Broken-in: calms and slows the mobs it touches. */
    public static final Spell BROKEN_IN = ModSpells.register("broken_in",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_AMPLIFY), List.of(
                    new Stroke[] {
                            Stroke.arc(0.0F, 0.30F, 0.34F, 180.0F, 180.0F),
                            Stroke.polyline(-0.34F, 0.30F, 0.34F, 0.30F),
                            Stroke.polyline(-0.20F, 0.30F, -0.20F, 0.62F),
                            Stroke.polyline(0.20F, 0.30F, 0.20F, 0.62F),
                            Stroke.arc(0.0F, -0.06F, 0.20F, 200.0F, 140.0F),
                            Stroke.polyline(-0.44F, -0.44F, -0.20F, -0.44F),
                            Stroke.polyline(-0.44F, -0.58F, -0.16F, -0.58F),
                            Stroke.polyline(-0.44F, -0.72F, -0.24F, -0.72F),
                            Stroke.polyline(0.20F, -0.50F, 0.52F, -0.50F),
                            Stroke.polyline(0.20F, -0.66F, 0.48F, -0.66F),
                            Stroke.polyline(-0.94F, 0.80F, 0.94F, 0.80F)}));

    /** Lure: a standing mark that draws animals toward it. */
    public static final Spell LURE = ModSpells.register("lure",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    // the bait-light at the middle
                    Stroke.circle(0.0F, 0.0F, 0.16F),
                    // the creatures drawn on every side, looking in
                    Stroke.polyline(-0.92F, -0.62F, -0.34F, -0.24F),
                    Stroke.polyline(-0.96F, 0.06F, -0.36F, 0.04F),
                    Stroke.polyline(-0.80F, 0.70F, -0.30F, 0.28F),
                    Stroke.polyline(0.92F, -0.62F, 0.34F, -0.24F),
                    Stroke.polyline(0.96F, 0.06F, 0.36F, 0.04F),
                    Stroke.polyline(0.80F, 0.70F, 0.30F, 0.28F),
                    Stroke.polyline(-0.44F, -0.30F, -0.34F, -0.24F),
                    Stroke.polyline(0.44F, -0.30F, 0.34F, -0.24F),
                    Stroke.polyline(-0.40F, 0.34F, -0.30F, 0.28F),
                    Stroke.polyline(0.40F, 0.34F, 0.30F, 0.28F)));

    /** Stand: strengthens and steels the animals nearby. */
    public static final Spell STAND = ModSpells.register("stand",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_WARD, List.of(ModGlyphs.TEMPER_AMPLIFY), List.of(
                    // the standing herd, three heads in a row
                    new Stroke[] {
                            Stroke.arc(-0.58F, 0.06F, 0.28F, 200.0F, 140.0F),
                            Stroke.polyline(-0.66F, 0.06F, -0.66F, 0.14F),
                            Stroke.polyline(-0.50F, 0.06F, -0.50F, 0.14F),
                            Stroke.arc(0.0F, -0.10F, 0.28F, 200.0F, 140.0F),
                            Stroke.polyline(-0.08F, -0.10F, -0.08F, -0.02F),
                            Stroke.polyline(0.08F, -0.10F, 0.08F, -0.02F),
                            Stroke.arc(0.58F, 0.06F, 0.28F, 200.0F, 140.0F),
                            Stroke.polyline(0.50F, 0.06F, 0.50F, 0.14F),
                            Stroke.polyline(0.66F, 0.06F, 0.66F, 0.14F),
                            Stroke.polyline(-0.94F, 0.62F, 0.94F, 0.62F),
                            Stroke.polyline(-0.34F, -0.72F, 0.34F, -0.72F)}));

    /** Carrion call: a standing mark over the spot. */
    public static final Spell CARRION_CALL = ModSpells.register("carrion_call",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    // gathering circles
                    new Stroke[] {
                            Stroke.arc(0.0F, 0.0F, 0.86F, 0.0F, 300.0F),
                            Stroke.arc(0.0F, 0.0F, 0.58F, 60.0F, 300.0F),
                            Stroke.arc(0.0F, 0.0F, 0.30F, 120.0F, 300.0F),
                            // the crows, three marks
                            Stroke.polyline(-0.92F, -0.16F, -0.80F, -0.04F),
                            Stroke.polyline(-0.80F, -0.04F, -0.68F, -0.16F),
                            Stroke.polyline(0.52F, -0.42F, 0.62F, -0.30F),
                            Stroke.polyline(0.62F, -0.30F, 0.72F, -0.42F),
                            Stroke.polyline(-0.26F, 0.34F, -0.16F, 0.44F),
                            Stroke.polyline(-0.16F, 0.44F, -0.06F, 0.34F),
                            Stroke.polyline(-0.20F, -0.02F, 0.20F, -0.02F),
                            Stroke.polyline(0.0F, -0.20F, 0.0F, 0.16F)}));

    /** Packbond: sets the tamed animals nearby on one quarry. */
    public static final Spell PACKBOND = ModSpells.register("packbond",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_CHAIN), List.of(
                    // four of one pack and the Wright, joined
                    new Stroke[] {
                            Stroke.circle(0.0F, 0.0F, 0.14F),
                            Stroke.circle(-0.62F, -0.50F, 0.16F),
                            Stroke.circle(0.62F, -0.50F, 0.16F),
                            Stroke.circle(-0.62F, 0.50F, 0.16F),
                            Stroke.circle(0.62F, 0.50F, 0.16F),
                            Stroke.polyline(-0.50F, -0.40F, -0.10F, -0.08F),
                            Stroke.polyline(0.50F, -0.40F, 0.10F, -0.08F),
                            Stroke.polyline(-0.50F, 0.40F, -0.10F, 0.08F),
                            Stroke.polyline(0.50F, 0.40F, 0.10F, 0.08F),
                            Stroke.polyline(-0.62F, -0.34F, -0.62F, 0.34F),
                            Stroke.polyline(0.62F, -0.34F, 0.62F, 0.34F)}));

    /** Beast speech: shows the mobs nearby and what they target. */
    public static final Spell BEAST_SPEECH = ModSpells.register("beast_speech",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    // two heads, listening
                    new Stroke[] {
                            Stroke.arc(-0.56F, 0.44F, 0.26F, 200.0F, 140.0F),
                            Stroke.polyline(-0.82F, 0.44F, -0.82F, 0.74F),
                            Stroke.polyline(-0.30F, 0.44F, -0.30F, 0.74F),
                            Stroke.arc(0.56F, 0.44F, 0.26F, 200.0F, 140.0F),
                            Stroke.polyline(0.30F, 0.44F, 0.30F, 0.74F),
                            Stroke.polyline(0.82F, 0.44F, 0.82F, 0.74F),
                            // speech bubbles
                            Stroke.polyline(-0.84F, -0.30F, -0.28F, -0.30F,
                                    -0.28F, 0.06F, -0.56F, 0.06F, -0.66F, 0.20F,
                                    -0.70F, 0.06F, -0.84F, 0.06F, -0.84F, -0.30F),
                            Stroke.polyline(0.28F, -0.30F, 0.84F, -0.30F, 0.84F,
                                    0.06F, 0.70F, 0.06F, 0.66F, 0.20F, 0.56F,
                                    0.06F, 0.28F, 0.06F, 0.28F, -0.30F),
                            Stroke.polyline(-0.72F, -0.16F, -0.44F, -0.16F),
                            Stroke.polyline(-0.72F, -0.04F, -0.52F, -0.04F),
                            Stroke.polyline(0.44F, -0.16F, 0.72F, -0.16F),
                            Stroke.polyline(0.52F, -0.04F, 0.72F, -0.04F)}));

    /** Sheepfold: a standing mark that keeps animals within its ring. */
    public static final Spell SHEEPFOLD = ModSpells.register("sheepfold",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_WARD, List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    // a fold with arrows pointing in and out
                    new Stroke[] {
                            Stroke.circle(0.0F, 0.0F, 0.62F),
                            Stroke.polyline(-0.20F, -0.20F, -0.50F, -0.44F),
                            Stroke.polyline(-0.50F, -0.44F, -0.30F, -0.48F),
                            Stroke.polyline(-0.50F, -0.44F, -0.46F, -0.24F),
                            Stroke.polyline(0.20F, 0.20F, 0.50F, 0.44F),
                            Stroke.polyline(0.50F, 0.44F, 0.30F, 0.48F),
                            Stroke.polyline(0.50F, 0.44F, 0.46F, 0.24F),
                            Stroke.polyline(-0.92F, 0.36F, -0.68F, 0.20F),
                            Stroke.polyline(-0.68F, 0.20F, -0.72F, 0.42F),
                            Stroke.polyline(0.92F, -0.36F, 0.68F, -0.20F),
                            Stroke.polyline(0.68F, -0.20F, 0.72F, -0.42F),
                            // and the thing kept inside
                            Stroke.circle(0.0F, 0.0F, 0.16F)}));

    /** Long watch: a standing mark that shows the mobs passing by. */
    public static final Spell LONG_WATCH = ModSpells.register("long_watch",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    // the ridge, with the watchers standing on it
                    new Stroke[] {
                            Stroke.polyline(-0.94F, 0.66F, 0.94F, 0.66F),
                            Stroke.polyline(-0.80F, 0.66F, -0.80F, 0.14F),
                            Stroke.polyline(-0.62F, 0.66F, -0.62F, 0.14F),
                            Stroke.polyline(-0.80F, 0.14F, -0.62F, 0.14F),
                            Stroke.polyline(-0.36F, 0.66F, -0.36F, 0.22F),
                            Stroke.polyline(-0.18F, 0.66F, -0.18F, 0.22F),
                            Stroke.polyline(-0.36F, 0.22F, -0.18F, 0.22F),
                            Stroke.polyline(0.08F, 0.66F, 0.08F, 0.30F),
                            Stroke.polyline(0.26F, 0.66F, 0.26F, 0.30F),
                            Stroke.polyline(0.52F, 0.66F, 0.52F, 0.38F),
                            Stroke.polyline(0.70F, 0.66F, 0.70F, 0.38F),
                            Stroke.polyline(-0.60F, -0.34F, 0.60F, -0.34F),
                            Stroke.polyline(-0.60F, -0.34F, -0.44F, -0.50F)}));

    /** Registers the Beast Figures' effects and their reading arguments. */
    public static void install() {
        SpellEffects.register(HOBBLED_BEAST, new HobbledBeast());
        SpellEffects.register(MILKING, new Milking());
        SpellEffects.register(REIN, new Rein());
        SpellEffects.register(SKINNING, new Skinning());
        SpellEffects.register(BOLT_HOLE, new BoltHole());
        SpellEffects.register(CULL, new Cull());
        SpellEffects.register(KENNEL, new Kennel());
        SpellEffects.register(RUT, new Rut());
        SpellEffects.register(QUIET_HERD, new QuietHerd());
        SpellEffects.register(DROVER, new Drover());
        SpellEffects.register(BELL_WETHER, new BellWether());
        SpellEffects.register(BLOOD_TRAIL, new BloodTrail());
        SpellEffects.register(HUNTS_END, new HuntsEnd());
        SpellEffects.register(STILLBIRTH, new Stillbirth());
        SpellEffects.register(BROKEN_IN, new BrokenIn());
        SpellEffects.register(LURE, new Lure());
        SpellEffects.register(STAND, new Stand());
        SpellEffects.register(CARRION_CALL, new CarrionCall());
        SpellEffects.register(PACKBOND, new Packbond());
        SpellEffects.register(BEAST_SPEECH, new BeastSpeech());
        SpellEffects.register(SHEEPFOLD, new Sheepfold());
        SpellEffects.register(LONG_WATCH, new LongWatch());
        // Durations are kept in ticks and read out in seconds: 60 × 20 = 1200 ticks reads as 60.
        Reading.formatEffect("hobbled_beast", () -> new Object[] { HobbledBeast.HELD / 20 });
        Reading.formatEffect("milking", () -> new Object[] { Milking.REACH });
        Reading.formatEffect("rein", () -> new Object[] { Rein.HELD / 20 });
        Reading.formatEffect("bolt_hole", () -> new Object[] { BoltHole.REACH });
        Reading.formatEffect("cull", () -> new Object[] { Cull.REACH });
        Reading.formatEffect("kennel", () -> new Object[] { Kennel.REACH, Kennel.HELD / 20 });
        Reading.formatEffect("rut", () -> new Object[] { Rut.REACH });
        Reading.formatEffect("quiet_herd", () -> new Object[] { QuietHerd.REACH, QuietHerd.HELD / 20 });
        Reading.formatEffect("drover", () -> new Object[] { Drover.REACH, Drover.HELD / 20 });
        Reading.formatEffect("bell_wether", () -> new Object[] { BellWether.HELD / 20 });
        Reading.formatEffect("blood_trail", () -> new Object[] { BloodTrail.STANDING / 20 });
        Reading.formatEffect("hunts_end", () -> new Object[] { HuntsEnd.QUARTER });
        Reading.formatEffect("stillbirth", () -> new Object[] { Stillbirth.REACH, Stillbirth.HELD / 20 });
        Reading.formatEffect("broken_in", () -> new Object[] { BrokenIn.HELD / 20 });
        Reading.formatEffect("lure", () -> new Object[] { Lure.REACH, Lure.STANDING / 20 });
        Reading.formatEffect("stand", () -> new Object[] { Stand.REACH, Stand.HELD / 20 });
        Reading.formatEffect("carrion_call", () -> new Object[] { CarrionCall.REACH, CarrionCall.STANDING / 20 });
        Reading.formatEffect("packbond", () -> new Object[] { Packbond.REACH, Packbond.HELD / 20 });
        Reading.formatEffect("beast_speech", () -> new Object[] { BeastSpeech.REACH });
        Reading.formatEffect("sheepfold", () -> new Object[] { Sheepfold.REACH, Sheepfold.STANDING / 20 });
        Reading.formatEffect("long_watch", () -> new Object[] { LongWatch.REACH, LongWatch.STANDING / 20 });
    }

    /**
     * Only a ServerPlayer is messaged; any other caster gets nothing.
     */
    private static void say(Player caster, String key) {
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(Component.m_237115_(key), true);
        }
    }

    private static void count(Player caster, String key, int howMany) {
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(Component.m_237110_(key, howMany), true);
        }
    }

    private static List<Animal> beastsAround(ServerLevel level, Vec3 at, double reach) {
        // The search is a cube of side 2 × reach around the spot, not a sphere: for reach 10 its
        // corners lie about 17.3 blocks out.
        return level.m_45976_(Animal.class, new AABB(at, at).m_82400_(reach));
    }

    /* ---- state ---- */

    /** A standing figure: a placed mark that beats once a second until it ends. */
    private record Standing(ResourceKey<Level> dimension, Vec3 at, long until, Standing.Kind kind) {

        /**
         * Each kind selects one branch in beat.
         */
        enum Kind { LURE, SHEEPFOLD, CARRION, LONG_WATCH, TRAIL }
    }

    /**
     * Entries leave only in onServerTick once past their end or with their level gone, or in
     * forgetAll.
     */
    private static final List<Standing> STOOD = new ArrayList<>();

    public static final String HOBBLED_TAG = "inkwright.hobbled";
    public static final String BROKEN_IN_TAG = "inkwright.broken_in";
    /**
     * Same values as the Hold amplifiers and the spells' AMPLIFIER constants; stillHeld compares
     * against the ones in Hold.
     */
    public static final int HOBBLE_STRENGTH = 127;
    public static final int SETTLE_STRENGTH = 100;
    /**
     * Ticks between reshows of a held mark, and the beat heldLife is figured on.
     */
    private static final int HELD_BEAT = 20;
    /**
     * Reach for the watch check on a held mark and for taking it down.
     */
    private static final double HELD_REACH = 1.5;

    /** The key a lure's mark is drawn under. */
    private static int lureKey(Standing one) {
        // Computed exactly as standingKey, so a lure's beats and its end reach the same mark.
        return Sfx.standingKey(one.dimension(), one.at(), one.until(), one.kind());
    }

    /** The stable key a standing mark is drawn under. */
    private static int standingKey(Standing one) {
        // Built from the level, spot, end tick and kind. Beat, unstand and forgetAll must all pass
        // the same record to reach one mark.
        return Sfx.standingKey(one.dimension(), one.at(), one.until(), one.kind());
    }

    /** The number of standing figures. */
    public static int standingCount() {
        // Counts entries not yet swept, which may already be past their end.
        return STOOD.size();
    }

    /**
     * Drops all state: the goals put on mobs, the hushes, the carrion
     * marks, and every table.
     */
    public static void forgetAll() {
        // Goals, hushes and carrion marks can only be taken off entities and levels while a server
        // is at hand and passes this check. The tables below are cleared either way.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null && server.m_130010_()) {
            for (Reined rein : REINED) {
                ServerLevel level = server.m_129880_(rein.dimension);
                if (level != null && level.m_8791_(rein.led) instanceof Mob led) {
                    dropGoals(led, goal -> goal instanceof ReinGoal);
                }
            }
            for (Wether wether : WETHERS) {
                ServerLevel level = server.m_129880_(wether.dimension);
                if (level == null) {
                    continue;
                }
                for (UUID kin : wether.flock) {
                    if (level.m_8791_(kin) instanceof Mob follower) {
                        dropGoals(follower, goal -> goal instanceof WetherGoal);
                    }
                }
            }
            for (Kept kept : KEPT) {
                ServerLevel level = server.m_129880_(kept.dimension);
                if (level != null && level.m_8791_(kept.pet) instanceof Mob pet) {
                    dropGoals(pet, goal -> goal instanceof KennelGoal);
                }
            }
            for (Hushed hush : HUSHED.values()) {
                ServerLevel level = server.m_129880_(hush.dimension());
                Entity beast = level == null ? null : level.m_8791_(hush.beast());
                if (beast != null) {
                    unhush(beast, hush.wasSilent());
                }
            }
            for (Standing one : STOOD) {
                ServerLevel level = server.m_129880_(one.dimension());
                if (level != null && one.kind() == Standing.Kind.CARRION) {
                    Sfx.unstand(level, one.at(), CARRION_CALL, standingKey(one), 12.0);
                }
            }
        }
        for (Reined rein : REINED) {
            // Every entry is ended before the tables are cleared, because goals left on mobs the
            // loops above could not reach still hold these objects. live(now) tests now <= until,
            // which is false for any real tick once until is Long.MIN_VALUE, so those goals stop
            // on their own.
            rein.until = Long.MIN_VALUE;
        }
        for (Wether wether : WETHERS) {
            wether.until = Long.MIN_VALUE;
        }
        for (Kept kept : KEPT) {
            kept.until = Long.MIN_VALUE;
        }
        STOOD.clear();
        for (Hold hold : Hold.values()) {
            hold.beasts.clear();
        }
        REINED.clear();
        WETHERS.clear();
        KEPT.clear();
        BARREN.clear();
        BARREN_HANDS.clear();
        HUSHED.clear();
    }

    /** Wipes the state between worlds. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        forgetAll();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the end phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // keepBeasts gets the time of the server's m_129783_ level for every hold; the holds below
        // look up each entry's own level.
        keepBeasts(server, server.m_129783_().m_46467_());
        // Each table is walked only when it has entries.
        if (!REINED.isEmpty()) {
            holdReins(server);
        }
        if (!WETHERS.isEmpty()) {
            holdWethers(server);
        }
        if (!KEPT.isEmpty()) {
            holdKennels(server);
        }
        if (!BARREN.isEmpty() || !BARREN_HANDS.isEmpty()) {
            holdBarren(server);
        }
        if (!HUSHED.isEmpty()) {
            holdHush(server);
        }
        if (STOOD.isEmpty()) {
            return;
        }
        Iterator<Standing> standing = STOOD.iterator();
        while (standing.hasNext()) {
            Standing one = standing.next();
            ServerLevel level = server.m_129880_(one.dimension());
            // A mark lives up to and including its until tick, and beats once every 20 ticks of
            // its own level's time. When its level is gone or its time has passed, it is dropped
            // here.
            if (level != null && level.m_46467_() <= one.until()) {
                if (level.m_46467_() % 20L == 0L) {
                    beat(level, one);
                }
                continue;
            }
            standing.remove();
            // Only a lure's drawn mark is taken down when it ends, at reach 6.0. The unstand needs
            // only the record, so it can follow the list removal.
            if (level != null && one.kind() == Standing.Kind.LURE) {
                Sfx.unstand(level, one.at(), LURE, lureKey(one), 6.0);
            }
        }
    }

    /**
     * Called only on ticks where the level time is a multiple of 20.
     */
    private static void beat(ServerLevel level, Standing one) {
        switch (one.kind()) {
            case LURE -> {
                try (Sfx.As as = Sfx.as(LURE)) {
                    // 40.0 is the same value as Lure.REACH, written out here; change both
                    // together.
                    for (Animal drawn : beastsAround(level, one.at(), 40.0)) {
                        Vec3 toward = one.at().m_82546_(drawn.m_20182_());
                        // A squared length above 4.0 means farther than 2 blocks. Animals already
                        // within 2 blocks of the lure are not sent a new path each second.
                        if (toward.m_82556_() > 4.0) {
                            drawn.m_21573_().m_26519_(one.at().f_82479_, one.at().f_82480_, one.at().f_82481_, 1.0);
                        }
                    }
                    Sfx.orbit(level, one.at().m_82520_(0.0, 0.4, 0.0), Orbit.Look.SWELL, 1.4, LURE_ROSE, 25);
                }
                // 6.0 is the same value as Lure.DRAWN_IN.
                if (Sfx.watched(level, one.at(), 6.0)) {
                    int key = lureKey(one);
                    int life = Sfx.standingLife(20, level.m_46467_(), one.until());
                    try (Sfx.As as = Sfx.as(LURE, key, life)) {
                        Sfx.shockwave(level, one.at(), 1.6, LURE_ROSE);
                    }
                }
            }
            case SHEEPFOLD -> {
                try (Sfx.As as = Sfx.as(SHEEPFOLD)) {
                    for (Animal held : beastsAround(level, one.at(), 12.8)) {
                        // 8.0 is Sheepfold.REACH, 6.8 is 1.2 inside it, and the 12.8 search box is
                        // 1.6 times it. Both branches push toward the middle. Outside 8.0 the unit
                        // vector points inward and is scaled by +0.16; between 6.8 and 8.0 it
                        // points outward and is scaled by -0.16. An animal 7.5 blocks out gets
                        // 0.16 added to its motion toward the mark, and one inside 6.8 is left
                        // alone.
                        double out = held.m_20182_().m_82554_(one.at());
                        Vec3 back = out > 8.0 ? one.at().m_82546_(held.m_20182_())
                                : held.m_20182_().m_82546_(one.at());
                        if (out > 6.8 && back.m_82556_() > 1.0E-4) {
                            held.m_20256_(held.m_20184_().m_82549_(back.m_82541_().m_82490_(out > 8.0 ? 0.16 : -0.16)));
                            held.f_19864_ = true;
                        }
                    }
                    Sfx.orbit(level, one.at().m_82520_(0.0, 0.2, 0.0), Orbit.Look.TEETH, 8.0, FOLD_GREEN, 25);
                }
            }
            case CARRION -> {
                int key = standingKey(one);
                int life = Sfx.standingLife(20, level.m_46467_(), one.until());
                try (Sfx.As as = Sfx.as(CARRION_CALL, key, life)) {
                    Sfx.orbit(level, one.at().m_82520_(0.0, 2.0, 0.0), Orbit.Look.SWELL, 2.2, CARRION_SLATE, 25);
                    Sfx.haze(level, one.at().m_82520_(0.0, 0.3, 0.0), 1.6, CARRION_SLATE, 30);
                }
            }
            case LONG_WATCH -> {
                // 12.0 is the same value as LongWatch.REACH, and the 6.0 shockwave below is half
                // of it.
                for (Mob passing : level.m_45976_(Mob.class, new AABB(one.at(), one.at()).m_82400_(12.0))) {
                    // The key includes the passing mob's UUID, so each mob seen gets its own keyed
                    // ghost under this watch.
                    int key = Sfx.standingKey(one.dimension(), one.at(), one.until(), passing.m_20148_());
                    int life = Sfx.standingLife(20, level.m_46467_(), one.until());
                    try (Sfx.As as = Sfx.as(LONG_WATCH, key, life)) {
                        Sfx.ghost(level, passing.m_20182_(), passing.f_20883_, passing.m_19879_(),
                                WATCH_PALE, life);
                    }
                }
                try (Sfx.As as = Sfx.as(LONG_WATCH)) {
                    Sfx.shockwave(level, one.at(), 6.0, WATCH_PALE);
                }
            }
            case TRAIL -> {
                try (Sfx.As as = Sfx.as(BLOOD_TRAIL)) {
                    // Below 90% of maximum health counts as wounded: with a maximum of 20,
                    // anything under 18. The 24.0 box is centred on the mark.
                    for (LivingEntity bleeding : level.m_6443_(LivingEntity.class,
                            new AABB(one.at(), one.at()).m_82400_(24.0), hurt -> hurt.m_21223_() < hurt.m_21233_() * 0.9f)) {
                        Sfx.burst(level, bleeding.m_20182_().m_82520_(0.0, 0.05, 0.0), 0.2, TRAIL_RED);
                    }
                }
            }
            default -> {}
        }
    }

    /* ---- holds ---- */

    /** Where a held beast was last seen, and when its mark was last shown. */
    private record Held(ResourceKey<Level> dimension, Vec3 at, long shown) {
    }

    /**
     * The two holds: the tag that marks a held beast, the slowness
     * amplifier that keeps it held, and the size of its mark.
     */
    private enum Hold {
        /**
         * A hold's amplifier must not be above the one its spell applies (HobbledBeast.AMPLIFIER
         * 127, BrokenIn.AMPLIFIER 100). stillHeld needs the slowness to be at least this strong,
         * so a higher value here would make takeHold refuse every beast. Because 127 is at least
         * 100, a hobbled beast also passes the SETTLED check.
         */
        HOBBLED(BeastFigures.HOBBLED_TAG, 127, 1.2),
        SETTLED(BeastFigures.BROKEN_IN_TAG, 100, 0.9);

        final String tag;
        final int amplifier;
        final double size;
        /** The beasts standing in this hold: dimension, place, last shown. */
        final Map<UUID, Held> beasts = new LinkedHashMap<>();

        Hold(String tag, int amplifier, double size) {
            this.tag = tag;
            this.amplifier = amplifier;
            this.size = size;
        }

        Spell figure() {
            return this == HOBBLED ? HOBBLED_BEAST : BROKEN_IN;
        }
    }

    private static int heldKey(UUID beast, Hold hold) {
        return Sfx.standingKey(beast, hold.tag);
    }

    /** Whether the beast still stands in its hold's effect. */
    private static boolean stillHeld(Mob beast, Hold hold) {
        // A beast counts as held only while its slowness amplifier is at or above the hold's. A
        // weaker slowness from elsewhere does not count.
        MobEffectInstance slowed = beast.m_21124_(MobEffects.f_19597_);
        return slowed != null && slowed.m_19564_() >= hold.amplifier;
    }

    /** The life of a held beast's mark. */
    private static int heldLife(long now) {
        // Long.MAX_VALUE as the end: a held mark has no end of its own. keepBeasts reshows it and
        // takes it down with unstand.
        return Sfx.standingLife(HELD_BEAT, now, Long.MAX_VALUE);
    }

    /** Tags a beast still under its hold's slowness, tracks it, and shows its mark. */
    private static void takeHold(ServerLevel level, Mob beast, Hold hold) {
        // The slowness must already be on the beast, since stillHeld reads it. The spell effects
        // call this only after adding the effect, and a beast whose effect did not take is neither
        // tagged nor tracked.
        if (!stillHeld(beast, hold)) {
            return;
        }
        // The tag is what lets rejoinBeast find the beast again after it is unloaded and loaded
        // back.
        beast.m_20049_(hold.tag);
        hold.beasts.put(beast.m_20148_(), new Held(level.m_46472_(), beast.m_20182_(), level.m_46467_()));
        showHeld(level, beast, hold, heldKey(beast.m_20148_(), hold), heldLife(level.m_46467_()));
    }

    /** A hold's mark: a shockwave for the hobbled, a haze for the settled. */
    private static void showHeld(ServerLevel level, Mob beast, Hold hold, int key, int life) {
        Vec3 feet = beast.m_20182_();
        if (hold == Hold.HOBBLED) {
            try (Sfx.As as = Sfx.as(HOBBLED_BEAST, key, life)) {
                Sfx.shockwave(level, feet, hold.size, HOBBLE_IRON);
            }
        } else {
            try (Sfx.As as = Sfx.as(BROKEN_IN, key, life)) {
                Sfx.haze(level, feet, hold.size, BROKEN_TAN, life);
            }
        }
    }

    /**
     * Drops the held beasts that are gone or no longer held, taking their
     * marks down, and reshows the marks of the ones being watched.
     */
    public static void keepBeasts(MinecraftServer server, long now) {
        for (Hold hold : Hold.values()) {
            if (hold.beasts.isEmpty()) {
                continue;
            }
            Spell figure = hold.figure();
            for (Iterator<Map.Entry<UUID, Held>> it = hold.beasts.entrySet().iterator(); it.hasNext();) {
                Map.Entry<UUID, Held> entry = it.next();
                Held held = entry.getValue();
                ServerLevel level = server.m_129880_(held.dimension());
                // With the level gone there is nowhere to take the mark down, so the entry is only
                // dropped.
                if (level == null) {
                    it.remove();
                    continue;
                }
                int key = heldKey(entry.getKey(), hold);
                // Not found in its level: the mark comes down where the beast was last seen. The
                // tag stays on the entity, so rejoinBeast re-links it if it loads again while
                // still held.
                if (!(level.m_8791_(entry.getKey()) instanceof Mob beast)) {
                    Sfx.unstand(level, held.at(), figure, key, HELD_REACH);
                    it.remove();
                    continue;
                }
                // Here the beast is at hand, so its tag is removed together with the entry and the
                // mark.
                if (!beast.m_6084_() || !stillHeld(beast, hold)) {
                    Sfx.unstand(level, beast.m_20182_(), figure, key, HELD_REACH);
                    beast.m_20137_(hold.tag);
                    it.remove();
                    continue;
                }
                // now != shown skips a second showing in the tick takeHold already showed it.
                // Reshows come only on this key's beat, and only when Sfx.watched passes within
                // HELD_REACH.
                if (now != held.shown() && Sfx.onBeat(now, HELD_BEAT, key)
                        && Sfx.watched(level, beast.m_20182_(), HELD_REACH)) {
                    showHeld(level, beast, hold, key, heldLife(now));
                    // The position is refreshed with each showing, so an unstand after the beast
                    // unloads goes to this spot.
                    entry.setValue(new Held(level.m_46472_(), beast.m_20182_(), now));
                }
            }
        }
    }

    /** Re-links a held beast when it joins a level. */
    @SubscribeEvent
    public static void onBeastJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof Mob beast) {
            rejoinBeast(level, beast);
        }
    }

    /** Re-links a tagged beast to its hold, or clears the tag when the hold has ended. */
    public static void rejoinBeast(ServerLevel level, Mob beast) {
        // A beast may carry both tags; each hold is handled on its own.
        for (Hold hold : Hold.values()) {
            if (!beast.m_19880_().contains(hold.tag)) {
                continue;
            }
            boolean stillOn = beast.m_6084_() && stillHeld(beast, hold);
            // The entry is always removed first, and put back below only when the hold still
            // applies.
            Held was = hold.beasts.remove(beast.m_20148_());
            // The old mark is taken down in the level it was drawn in when the hold has ended or
            // the beast changed levels. A beast rejoining the same level while still held keeps
            // its mark.
            if (was != null && (!stillOn || !was.dimension().equals(level.m_46472_()))) {
                ServerLevel left = level.m_7654_().m_129880_(was.dimension());
                if (left != null) {
                    Sfx.unstand(left, was.at(), hold.figure(), heldKey(beast.m_20148_(), hold), HELD_REACH);
                }
            }
            if (stillOn) {
                // Long.MIN_VALUE never equals a real tick, so after a move between levels the next
                // beat is free to reshow the mark. Within the same level, the old shown tick
                // carries over.
                long shown = was != null && was.dimension().equals(level.m_46472_()) ? was.shown() : Long.MIN_VALUE;
                hold.beasts.put(beast.m_20148_(), new Held(level.m_46472_(), beast.m_20182_(), shown));
            } else {
                beast.m_20137_(hold.tag);
            }
        }
    }

    /* ---- goals: Rein, Bell-wether, Kennel ---- */

    /** Whether the mob's goal selector holds a goal that matches. */
    private static boolean carries(Mob mob, Predicate<Goal> which) {
        for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
            if (which.test(wrapped.m_26015_())) {
                return true;
            }
        }
        return false;
    }

    /** Removes every matching goal from the mob's goal selector. */
    private static void dropGoals(Mob mob, Predicate<Goal> which) {
        // Matches are collected first and removed afterwards, so the selector's goals are not
        // changed while they are being walked.
        List<Goal> found = new ArrayList<>();
        for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
            if (which.test(wrapped.m_26015_())) {
                found.add(wrapped.m_26015_());
            }
        }
        for (Goal goal : found) {
            mob.f_21345_.m_25363_(goal);
        }
    }

    /** A mob the Rein holds, the caster holding it, and where it is led. */
    private static final class Reined {
        final ResourceKey<Level> dimension;
        final UUID led;
        final UUID wright;
        /**
         * Not final: setting until to Long.MIN_VALUE ends the rein at once as far as live() is
         * concerned. holdReins removes the entry on its next pass.
         */
        long until;
        /** Where the mob is led; follows where the caster points. */
        Vec3 point;
        /** The key this rein's mark is drawn under. */
        final int key;

        Reined(ResourceKey<Level> dimension, UUID led, UUID wright, long until, Vec3 point, int key) {
            this.dimension = dimension;
            this.led = led;
            this.wright = wright;
            this.until = until;
            this.point = point;
            this.key = key;
        }

        boolean live(long now) {
            return now <= until;
        }
    }

    private static final List<Reined> REINED = new ArrayList<>();

    /** The reach within which a rein's mark is taken down. */
    private static final double REIN_SEEN = 48.0;

    /** Whether some Wright holds this creature's reins. */
    public static boolean isReined(Entity creature) {
        return reinOn(creature) != null;
    }

    /** Whether a mob carries a rein goal. */
    public static boolean hasReinGoal(Mob mob) {
        return carries(mob, goal -> goal instanceof ReinGoal);
    }

    /**
     * The first entry matching UUID, dimension and live time wins. Rein.onTargets ends older reins
     * on the same mob, so at most one is live.
     */
    private static Reined reinOn(Entity creature) {
        if (creature == null || creature.m_9236_().m_5776_()) {
            return null;
        }
        long now = creature.m_9236_().m_46467_();
        for (Reined rein : REINED) {
            if (rein.led.equals(creature.m_20148_()) && rein.dimension.equals(creature.m_9236_().m_46472_())
                    && rein.live(now)) {
                return rein;
            }
        }
        return null;
    }

    /** Where the caster is pointing: the look ray's end, pulled back off the block; null when it hits nothing. */
    private static Vec3 pointed(ServerLevel level, Player wright) {
        Vec3 eye = wright.m_146892_();
        Vec3 end = Casting.rayEnd(level, wright, Rein.POINT_REACH);
        // A ray end at or beyond 23.9 blocks (POINT_REACH less 0.1) counts as hitting nothing.
        // Squared distances are compared, with 23.9² = 571.21.
        double miss = Rein.POINT_REACH - 0.1;
        if (end.m_82557_(eye) >= miss * miss) {
            return null;
        }
        // Pulling back 0.05 along the look direction keeps the point in front of the hit face
        // rather than inside the block.
        return end.m_82546_(wright.m_20154_().m_82541_().m_82490_(0.05));
    }

    /**
     * Leads each reined mob toward where its caster points, and ends a
     * rein whose mob or caster is gone or dead, or that ran out of time
     * or leash.
     */
    private static void holdReins(MinecraftServer server) {
        for (Iterator<Reined> reins = REINED.iterator(); reins.hasNext();) {
            Reined rein = reins.next();
            ServerLevel level = server.m_129880_(rein.dimension);
            Mob led = level == null || !(level.m_8791_(rein.led) instanceof Mob found) ? null : found;
            Player wright = level == null ? null : level.m_46003_(rein.wright);
            // Any of these ends the rein: the level is gone, the time is up, the led mob or the
            // caster is not found or fails m_6084_, or the pair are farther apart than LEASH, 24
            // blocks (squared 576).
            if (level == null || !rein.live(level.m_46467_()) || led == null || !led.m_6084_() || wright == null
                    || !wright.m_6084_() || wright.m_20280_(led) > Rein.LEASH * Rein.LEASH) {
                rein.until = Long.MIN_VALUE;
                if (led != null) {
                    // Only the goal bound to this very rein is dropped; a newer rein on the same
                    // mob keeps its own.
                    dropGoals(led, goal -> goal instanceof ReinGoal held && held.rein == rein);
                }
                if (level != null) {
                    // The mark is taken down around the first position still known: the mob, then
                    // the caster, then the last point, then Vec3.f_82478_. The reach LEASH × 2 is
                    // 48.0, the same value as REIN_SEEN.
                    Sfx.unstand(level, led != null ? led.m_20182_() : wright != null ? wright.m_20182_()
                            : rein.point != null ? rein.point : Vec3.f_82478_, REIN, rein.key, Rein.LEASH * 2.0);
                }
                reins.remove();
                continue;
            }
            // The goal is put back whenever the mob no longer carries the one for this rein.
            // Priority 0 puts it ahead of every other goal.
            if (!carries(led, goal -> goal instanceof ReinGoal held && held.rein == rein)) {
                /* Top priority in the goal selector. */
                led.f_21345_.m_25352_(0, new ReinGoal(led, rein));
            }
            Vec3 point = pointed(level, wright);
            // When the caster points at nothing, the mob keeps heading for the last point.
            if (point != null) {
                rein.point = point;
            }
            /* Brain-driven mobs are led through their walk target. */
            Brain<?> brain = led.m_6274_();
            // Set again every tick while the rein holds and a point is known.
            if (rein.point != null && brain.m_21876_(MemoryModuleType.f_26370_, MemoryStatus.REGISTERED)) {
                brain.m_21879_(MemoryModuleType.f_26370_, new WalkTarget(rein.point, (float) Rein.SPEED, 1));
            }
        }
    }

    /** Walks a reined mob to its point, looking where it goes. */
    private static final class ReinGoal extends Goal {
        private final Mob led;
        private final Reined rein;
        private Vec3 pathedTo;
        private int repath;

        ReinGoal(Mob led, Reined rein) {
            this.led = led;
            this.rein = rein;
            // Claiming MOVE and LOOK keeps lower-priority goals that need either from running
            // alongside.
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            Vec3 point = rein.point;
            // Runs only while the mob is farther than ARRIVED (1.5, squared 2.25) from the point.
            // The same test keeps it going, so the mob stops once it is within 1.5 blocks.
            return point != null && rein.live(led.m_9236_().m_46467_())
                    && led.m_20182_().m_82557_(point) > Rein.ARRIVED * Rein.ARRIVED;
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8056_() {
            // Both reset so the first tick of a run paths at once.
            pathedTo = null;
            repath = 0;
        }

        @Override
        public void m_8037_() {
            Vec3 point = rein.point;
            if (point == null) {
                return;
            }
            led.m_21563_().m_24946_(point.f_82479_, led.m_20188_(), point.f_82481_);
            /* Repaths on a timer, or as soon as the point has moved away. */
            if (--repath <= 0 || pathedTo == null || pathedTo.m_82557_(point) > Rein.ARRIVED * Rein.ARRIVED) {
                repath = m_183277_(10);
                pathedTo = point;
                led.m_21573_().m_26519_(point.f_82479_, point.f_82480_, point.f_82481_, Rein.SPEED);
            }
        }

        @Override
        public void m_8041_() {
            led.m_21573_().m_26573_();
            // Clearing pathedTo makes the next run path immediately.
            pathedTo = null;
        }
    }

    /** A reined mob takes no new target. */
    @SubscribeEvent
    public static void onReinedTurns(LivingChangeTargetEvent event) {
        if (!REINED.isEmpty() && event.getNewTarget() != null
                && event.getEntity().m_9236_() instanceof ServerLevel && reinOn(event.getEntity()) != null) {
            // A new target of type MOB_TARGET is replaced by null; other target types cancel the
            // event instead. Clearing a target (a null new target) always passes.
            if (event.getTargetType() == LivingChangeTargetEvent.LivingTargetType.MOB_TARGET) {
                event.setNewTarget(null);
            } else {
                event.setCanceled(true);
            }
        }
    }

    /** Hurting a reined mob breaks its rein. */
    @SubscribeEvent
    public static void onReinedStruck(LivingHurtEvent event) {
        if (!REINED.isEmpty() && event.getEntity().m_9236_() instanceof ServerLevel) {
            Reined rein = reinOn(event.getEntity());
            if (rein != null) {
                // The goal stops on its next check through live(). holdReins drops the entry and
                // takes the mark down on the following tick.
                rein.until = Long.MIN_VALUE;
            }
        }
    }

    /* ---- Bell-wether ---- */

    /** A bell-wether: its leader, the flock that took its goal, and how long it leads. */
    private static final class Wether {
        final ResourceKey<Level> dimension;
        final UUID leader;
        long until;
        /**
         * UUIDs of the kin given a WetherGoal, so those goals can be found and dropped when the
         * wether ends. Kin led through their walk target are never added.
         */
        final Set<UUID> flock = new LinkedHashSet<>();
        /** The key this wether's bell is drawn under. */
        final int key;

        Wether(ResourceKey<Level> dimension, UUID leader, long until, int key) {
            this.dimension = dimension;
            this.leader = leader;
            this.until = until;
            this.key = key;
        }

        boolean live(long now) {
            return now <= until;
        }
    }

    private static final List<Wether> WETHERS = new ArrayList<>();

    /** Whether an animal is a live bell-wether. */
    public static boolean isWether(Entity animal) {
        return wetherOn(animal) != null;
    }

    /** Whether an animal follows a live bell-wether. */
    public static boolean followsWether(Entity animal) {
        if (!(animal instanceof Mob kin) || kin.m_9236_().m_5776_()) {
            return false;
        }
        long now = kin.m_9236_().m_46467_();
        // Only a goal whose wether is still live counts; goals left over from ended wethers do
        // not.
        return carries(kin, goal -> goal instanceof WetherGoal follow && follow.wether.live(now));
    }

    /** Whether a mob carries a wether goal. */
    public static boolean hasWetherGoal(Mob mob) {
        return carries(mob, goal -> goal instanceof WetherGoal);
    }

    private static Wether wetherOn(Entity animal) {
        if (animal == null || animal.m_9236_().m_5776_()) {
            return null;
        }
        long now = animal.m_9236_().m_46467_();
        for (Wether wether : WETHERS) {
            if (wether.leader.equals(animal.m_20148_()) && wether.dimension.equals(animal.m_9236_().m_46472_())
                    && wether.live(now)) {
                return wether;
            }
        }
        return null;
    }

    /**
     * Once a second, rings each live wether's bell and gathers the
     * animals of its kind nearby: brain-driven ones get a walk target,
     * the rest a follow goal. Wethers whose leader is gone or dead, or
     * whose time is up, are ended and their goals dropped.
     */
    private static void holdWethers(MinecraftServer server) {
        for (Iterator<Wether> wethers = WETHERS.iterator(); wethers.hasNext();) {
            Wether wether = wethers.next();
            ServerLevel level = server.m_129880_(wether.dimension);
            Animal leader = level == null || !(level.m_8791_(wether.leader) instanceof Animal found) ? null : found;
            // Ended like a rein: the level is gone, the time is up, or the leader is not found or
            // fails m_6084_.
            if (level == null || !wether.live(level.m_46467_()) || leader == null || !leader.m_6084_()) {
                wether.until = Long.MIN_VALUE;
                if (level != null) {
                    // With the leader gone, the mark is taken down around Vec3.f_82478_, at reach
                    // 16.0.
                    Sfx.unstand(level, leader != null ? leader.m_20182_() : Vec3.f_82478_, BELL_WETHER,
                            wether.key, 16.0);
                    for (UUID kinId : wether.flock) {
                        if (level.m_8791_(kinId) instanceof Mob kin) {
                            dropGoals(kin, goal -> goal instanceof WetherGoal follow && follow.wether == wether);
                        }
                    }
                }
                wethers.remove();
                continue;
            }
            long now = level.m_46467_();
            // Gathering and the bell run only every 20 ticks of the wether's level.
            if (now % 20L != 0L) {
                continue;
            }
            ringBell(level, leader, wether);
            // 16.0 is the same value as BellWether.FLOCK.
            for (Animal kin : beastsAround(level, leader.m_20182_(), 16.0)) {
                if (kin == leader || kin.m_6095_() != leader.m_6095_() || !kin.m_6084_() || kin.m_21523_()
                        || kin.m_20159_()) {
                    continue;
                }
                Brain<?> brain = kin.m_6274_();
                if (brain.m_21876_(MemoryModuleType.f_26370_, MemoryStatus.REGISTERED)) {
                    // Squared 16.0 is 4 blocks, the same as GRAZE: brain-driven kin within 4
                    // blocks get no walk target.
                    if (kin.m_20280_(leader) > 16.0) {
                        brain.m_21879_(MemoryModuleType.f_26370_, new WalkTarget(leader, 1.0F, 2));
                    }
                } else if (!carries(kin, goal -> goal instanceof WetherGoal follow && follow.wether.live(now))) {
                    dropGoals(kin, goal -> goal instanceof WetherGoal);
                    kin.f_21345_.m_25352_(0, new WetherGoal(kin, wether));
                    wether.flock.add(kin.m_20148_());
                }
            }
        }
    }

    /** Rings the bell: an arc up the wether's neck. */
    private static void ringBell(ServerLevel level, Animal leader, Wether wether) {
        int key = wether.key;
        int life = Sfx.standingLife(20, level.m_46467_(), wether.until);
        try (Sfx.As as = Sfx.as(BELL_WETHER, key, life)) {
            // The bell sits at 62% of the leader's m_20206_ and reaches 0.3 above that.
            Vec3 neck = leader.m_20182_().m_82520_(0.0, leader.m_20206_() * 0.62, 0.0);
            Sfx.arc(level, neck, neck.m_82520_(0.0, 0.3, 0.0), WETHER_BRASS, leader.m_19879_());
        }
    }

    /**
     * Follows the wether: starts when the leader is past grazing distance
     * or the animal is being tempted, stops once close or lost.
     */
    private static final class WetherGoal extends Goal {

        private final Animal kin;
        private final Wether wether;
        private int repath;

        WetherGoal(Animal kin, Wether wether) {
            this.kin = kin;
            this.wether = wether;
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        private Animal leader() {
            // Null unless the follower is in the wether's dimension, the wether is live, and the
            // leader is found and passes m_6084_. This also stops goals left over from an ended
            // wether.
            Animal leader = kin.m_9236_() instanceof ServerLevel level
                    && level.m_46472_().equals(wether.dimension) && wether.live(level.m_46467_())
                    && level.m_8791_(wether.leader) instanceof Animal found && found.m_6084_() ? found : null;
            return leader;
        }

        @Override
        public boolean m_8036_() {
            Animal leader = leader();
            if (leader == null) {
                return false;
            }
            double apart = kin.m_20280_(leader);
            // Starts when the leader is beyond GRAZE (4 blocks, squared 16) or while a TemptGoal
            // runs, and only within LOST (24, squared 576).
            return apart < BellWether.LOST * BellWether.LOST && (apart > BellWether.GRAZE * BellWether.GRAZE
                    || kin.f_21345_.m_25386_().anyMatch(running -> running.m_26015_() instanceof TemptGoal));
        }

        @Override
        public boolean m_8045_() {
            Animal leader = leader();
            if (leader == null) {
                return false;
            }
            double apart = kin.m_20280_(leader);
            // Keeps going down to CLOSE (2.5, squared 6.25). Starting at 4 and stopping at 2.5
            // leaves a band where a follower neither starts nor stops, so it does not flick on and
            // off at one distance.
            return apart > BellWether.CLOSE * BellWether.CLOSE && apart < BellWether.LOST * BellWether.LOST;
        }

        @Override
        public void m_8056_() {
            repath = 0;
        }

        @Override
        public void m_8037_() {
            Animal leader = leader();
            if (leader == null) {
                return;
            }
            kin.m_21563_().m_148051_(leader);
            if (--repath <= 0) {
                repath = m_183277_(10);
                // Squared 64.0 is 8 blocks: a farther follower paths at 1.25, a nearer one at 1.0.
                kin.m_21573_().m_5624_(leader, kin.m_20280_(leader) > 64.0 ? 1.25 : 1.0);
            }
        }

        @Override
        public void m_8041_() {
            kin.m_21573_().m_26573_();
        }
    }

    /* ---- Kennel ---- */

    /** A pet the Kennel sat down, its owner, and the spot it was sat at. */
    private static final class Kept {
        final ResourceKey<Level> dimension;
        final UUID pet;
        final UUID owner;
        final Vec3 at;
        long until;
        /** Whether the owner has stepped out of the ring since the pet was sat. */
        boolean left;
        /** Whether a living attacker has struck the pet since it was last sat down. */
        boolean fought;

        Kept(ResourceKey<Level> dimension, UUID pet, UUID owner, Vec3 at, long until) {
            this.dimension = dimension;
            this.pet = pet;
            this.owner = owner;
            this.at = at;
            this.until = until;
        }

        boolean live(long now) {
            return now <= until;
        }
    }

    private static final List<Kept> KEPT = new ArrayList<>();

    /** Whether a pet is held by a live kennel. */
    public static boolean isKenneled(Entity pet) {
        return keptOn(pet) != null;
    }

    /** Whether a mob carries a kennel goal. */
    public static boolean hasKennelGoal(Mob mob) {
        return carries(mob, goal -> goal instanceof KennelGoal);
    }

    /** The number of live kennel holds. */
    public static int kenneledCount() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return 0;
        }
        int kept = 0;
        for (Kept one : KEPT) {
            ServerLevel level = server.m_129880_(one.dimension);
            // Holds ended but not yet swept from the list are not counted.
            if (level != null && level.m_46467_() <= one.until) {
                kept++;
            }
        }
        return kept;
    }

    private static Kept keptOn(Entity pet) {
        if (pet == null || pet.m_9236_().m_5776_()) {
            return null;
        }
        long now = pet.m_9236_().m_46467_();
        for (Kept kept : KEPT) {
            if (kept.pet.equals(pet.m_20148_()) && kept.dimension.equals(pet.m_9236_().m_46472_()) && now <= kept.until) {
                return kept;
            }
        }
        return null;
    }

    /**
     * A standing kept pet struck by a living attacker is let fight;
     * struck by anything else, it is sat back down.
     */
    @SubscribeEvent
    public static void onKeptStruck(LivingAttackEvent event) {
        // Only a TamableAnimal in a server level, and only when keptOn finds a live hold for it.
        if (!KEPT.isEmpty() && event.getEntity() instanceof TamableAnimal pet
                && pet.m_9236_() instanceof ServerLevel && !pet.m_21827_()) {
            Kept kept = keptOn(pet);
            if (kept == null) {
                return;
            }
            // A blow from a LivingEntity source sets fought, which lets holdKennels keep the pet
            // standing instead of releasing it.
            if (event.getSource().m_7639_() instanceof LivingEntity) {
                kept.fought = true;
            } else {
                pet.m_21839_(true);
            }
        }
    }

    /**
     * Keeps the kept pets sitting. A pet is let go when its time is up,
     * when it is no longer the owner's live pet, when the owner comes back
     * into the ring after leaving it, or when it stood up while the owner
     * stayed in the ring and nothing was fighting it. A pet that stood up
     * otherwise is sat back down once no fight is going on.
     */
    private static void holdKennels(MinecraftServer server) {
        for (Iterator<Kept> kennel = KEPT.iterator(); kennel.hasNext();) {
            Kept kept = kennel.next();
            ServerLevel level = server.m_129880_(kept.dimension);
            Entity found = level == null ? null : level.m_8791_(kept.pet);
            TamableAnimal pet = found instanceof TamableAnimal tame ? tame : null;
            // Time and level are checked before anything about the pet, so an ended hold is let go
            // even while its pet is not loaded.
            if (level == null || level.m_46467_() > kept.until) {
                letGo(kennel, kept, pet);
                continue;
            }
            Player owner = level.m_46003_(kept.owner);
            // A missing owner counts as infinitely far away, so an owner not found in this level
            // also sets left.
            double away = owner == null ? Double.MAX_VALUE : owner.m_20182_().m_82557_(kept.at);
            double ring = 10.0;
            // ring + 2 is 12 blocks (squared 144) to count as leaving, while home is within 10
            // (squared 100). The 2-block band keeps an owner pacing the edge from leaving and
            // returning in one step.
            if (away > (ring + 2.0) * (ring + 2.0)) {
                kept.left = true;
            }
            boolean home = away <= ring * ring;
            // left is updated above, before this wait, so an owner's trip out still counts while
            // the pet is unloaded.
            if (found == null) {
                /* Not loaded: the hold waits. */
                continue;
            }
            // Let go when the pet is not a TamableAnimal, fails m_6084_ or m_21824_, or its owner
            // is no longer the caster.
            if (pet == null || !pet.m_6084_() || !pet.m_21824_() || !kept.owner.equals(pet.m_21805_())) {
                letGo(kennel, kept, pet);
                continue;
            }
            if (kept.left && home) {
                /* The owner came back: the pet stands and is released. */
                pet.m_21839_(false);
                letGo(kennel, kept, pet);
                continue;
            }
            if (!pet.m_21827_()) {
                LivingEntity foe = pet.m_5448_();
                LivingEntity striker = pet.m_21188_();
                boolean fighting = foe != null && foe.m_6084_() || striker != null && striker.m_6084_();
                // No fight going on, no blow since the last sit, the owner never having left and
                // the owner home: the pet stood up some other way, and the hold ends.
                if (!fighting && !kept.fought && !kept.left && home) {
                    letGo(kennel, kept, pet);
                    continue;
                }
                if (!fighting) {
                    /* No fight going on: sit back down. */
                    pet.m_21839_(true);
                    pet.m_21573_().m_26573_();
                    // fought is reset only once the pet is sat back down, so a pet struck by a
                    // living attacker is not released by the test above while it stands.
                    kept.fought = false;
                }
            }
            // A goal bound to an older hold is swapped for one bound to this hold.
            if (!carries(pet, goal -> goal instanceof KennelGoal guard && guard.kept == kept)) {
                /* Top priority, ahead of following the owner. */
                dropGoals(pet, goal -> goal instanceof KennelGoal);
                pet.f_21345_.m_25352_(0, new KennelGoal(pet, kept));
            }
        }
    }

    /** Ends a kennel hold and drops its goal from the pet. */
    private static void letGo(Iterator<Kept> kennel, Kept kept, TamableAnimal pet) {
        // Long.MIN_VALUE stops any KennelGoal still holding this entry. The iterator must be the
        // one walking KEPT, since the removal goes through it.
        kept.until = Long.MIN_VALUE;
        if (pet != null) {
            dropGoals(pet, goal -> goal instanceof KennelGoal guard && guard.kept == kept);
        }
        kennel.remove();
    }

    /**
     * Holds the move flag while the pet would follow its owner, and gives
     * it up as soon as the pet has a live target.
     */
    private static final class KennelGoal extends Goal {
        private final TamableAnimal pet;
        private final Kept kept;

        KennelGoal(TamableAnimal pet, Kept kept) {
            this.pet = pet;
            this.kept = kept;
            // MOVE only: looking is left to the pet's other goals.
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        private boolean keptStanding() {
            return kept.live(pet.m_9236_().m_46467_()) && !pet.m_21827_();
        }

        @Override
        public boolean m_8036_() {
            /* Only starts while the pet is following its owner. */
            return keptStanding() && pet.f_21345_.m_25386_().anyMatch(running -> running.m_26015_() instanceof FollowOwnerGoal);
        }

        @Override
        public boolean m_8045_() {
            LivingEntity foe = pet.m_5448_();
            // Gives up the move flag once the pet has a target that passes m_6084_, so other goals
            // needing MOVE can run.
            return keptStanding() && (foe == null || !foe.m_6084_());
        }

        @Override
        public void m_8056_() {
            pet.m_21573_().m_26573_();
        }
    }

    /* ---- Stillbirth ---- */

    /** A beast the Stillbirth bars from breeding until a time. */
    private record Barren(ResourceKey<Level> dimension, UUID beast, long until) {
    }

    /** Barred beasts, by UUID. */
    private static final Map<UUID, Barren> BARREN = new LinkedHashMap<>();

    /** Casters who cannot cause breeding, with the time their bar ends. */
    private static final Map<UUID, Long> BARREN_HANDS = new LinkedHashMap<>();

    /** Tag on a hushed beast. */
    public static final String HUSH_TAG = "inkwright.hushed";

    /** Persistent key for the time the hush ends. */
    public static final String HUSH_UNTIL = "InkwrightHushUntil";

    /** Persistent key for whether the beast was silent before the hush. */
    public static final String HUSH_WAS_SILENT = "InkwrightHushWasSilent";

    /** Whether a beast is barred from breeding. */
    public static boolean isBarren(Entity beast) {
        if (beast == null || beast.m_9236_().m_5776_()) {
            return false;
        }
        Barren barren = BARREN.get(beast.m_20148_());
        // A bar counts only in the level it was made in, and up to and including its until tick.
        return barren != null && barren.dimension().equals(beast.m_9236_().m_46472_())
                && beast.m_9236_().m_46467_() <= barren.until();
    }

    /** Whether this Wright is barred from causing breeding. */
    public static boolean isBarrenHand(Player wright) {
        if (wright == null || wright.m_9236_().m_5776_()) {
            return false;
        }
        Long until = BARREN_HANDS.get(wright.m_20148_());
        // No dimension check: a caster's bar follows the caster between levels, timed by the
        // caster's current level.
        return until != null && wright.m_9236_().m_46467_() <= until;
    }

    /** Cancels a birth when either parent, or the player causing it, is barred. */
    @SubscribeEvent
    public static void onBarrenBirth(BabyEntitySpawnEvent event) {
        // Nothing to check while both tables are empty. A missing second parent or causing player
        // is fine, since isBarren and isBarrenHand return false for null.
        if ((BARREN.isEmpty() && BARREN_HANDS.isEmpty()) || event.getParentA() == null
                || !(event.getParentA().m_9236_() instanceof ServerLevel)) {
            return;
        }
        if (isBarren(event.getParentA()) || isBarren(event.getParentB())
                || isBarrenHand(event.getCausedByPlayer())) {
            event.setCanceled(true);
        }
    }

    /**
     * Once a second, drops ended or dead bars, and keeps barred beasts out
     * of love with their breeding cooldown held until the bar ends.
     */
    private static void holdBarren(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        // Runs every 20 ticks of the m_129783_ level, and that one time is used for every bar.
        if (now % 20L != 0L) {
            return;
        }
        // Casters' bars are dropped once past their until tick.
        BARREN_HANDS.values().removeIf(until -> now > until);
        for (Iterator<Barren> herd = BARREN.values().iterator(); herd.hasNext();) {
            Barren barren = herd.next();
            if (now > barren.until()) {
                herd.remove();
                continue;
            }
            ServerLevel level = server.m_129880_(barren.dimension());
            Entity found = level == null ? null : level.m_8791_(barren.beast());
            // Bars on beasts not found in their level are kept until their time runs out.
            if (found instanceof Animal beast) {
                if (!beast.m_6084_()) {
                    herd.remove();
                } else {
                    if (beast.m_27593_()) {
                        beast.m_27594_();
                    }
                    // The cooldown is raised to the time left, never lowered: with 6000 ticks left
                    // and a current value of 1200, it becomes 6000. A negative value is left
                    // alone, as in Stillbirth. left never exceeds Stillbirth.HELD, 24000, so the
                    // cast to int keeps its value.
                    long left = barren.until() - now;
                    if (beast.m_146764_() >= 0 && beast.m_146764_() < left) {
                        beast.m_146762_((int) left);
                    }
                }
            }
        }
    }

    /* ---- Quiet herd ---- */

    /** A beast under the Quiet herd, and whether it was silent before. */
    private record Hushed(ResourceKey<Level> dimension, UUID beast, long until, boolean wasSilent) {
    }

    /** Hushed beasts, by UUID. */
    private static final Map<UUID, Hushed> HUSHED = new LinkedHashMap<>();

    /** Whether a beast is hushed. */
    public static boolean isHushed(Entity beast) {
        if (beast == null || beast.m_9236_().m_5776_()) {
            return false;
        }
        Hushed hush = HUSHED.get(beast.m_20148_());
        return hush != null && hush.dimension().equals(beast.m_9236_().m_46472_())
                && beast.m_9236_().m_46467_() <= hush.until();
    }

    /**
     * Hushes a beast until a time, extending a hush already on it. The
     * silence it had before the first hush is kept, both in the table and
     * in its persistent data.
     */
    private static void hush(ServerLevel level, Animal beast, long until) {
        Hushed was = HUSHED.get(beast.m_20148_());
        // The earlier silence comes first from the table, then from the persistent data of a beast
        // still tagged from an earlier hush, and only then from the beast itself. A second hush
        // therefore never records the hush's own silence as the beast's own.
        boolean wasSilent = was != null ? was.wasSilent()
                : beast.m_19880_().contains(HUSH_TAG) ? beast.getPersistentData().m_128471_(HUSH_WAS_SILENT)
                : beast.m_20067_();
        // A shorter recast never cuts an existing hush short.
        long end = was == null ? until : Math.max(until, was.until());
        HUSHED.put(beast.m_20148_(), new Hushed(level.m_46472_(), beast.m_20148_(), end, wasSilent));
        beast.m_20225_(true);
        beast.m_20049_(HUSH_TAG);
        // Written so onHushedLoaded can rebuild the entry when the table no longer has it.
        beast.getPersistentData().m_128356_(HUSH_UNTIL, end);
        beast.getPersistentData().m_128379_(HUSH_WAS_SILENT, wasSilent);
    }

    /** Ends a hush: restores the beast's silence and clears the tag and data. */
    private static void unhush(Entity beast, boolean wasSilent) {
        beast.m_20225_(wasSilent);
        beast.m_20137_(HUSH_TAG);
        beast.getPersistentData().m_128473_(HUSH_UNTIL);
        beast.getPersistentData().m_128473_(HUSH_WAS_SILENT);
    }

    /** Whether a mob's target memory holds a hushed beast. */
    private static boolean remembersHushed(Mob mob) {
        Brain<?> brain = mob.m_6274_();
        // The memory is read only after m_21874_ passes. A null from orElse reaches isHushed,
        // which returns false for null.
        return brain.m_21874_(MemoryModuleType.f_26372_)
                && isHushed(brain.m_21952_(MemoryModuleType.f_26372_).orElse(null));
    }

    /** Clears hushed beasts from every mob's target and target memory in the level. */
    private static void unnoticeAll(ServerLevel level) {
        List<Mob> hunters = new ArrayList<>();
        // Hunters are collected first and changed afterwards. Each test is repeated per hunter,
        // since a mob may match on only one of the two.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Mob mob && (isHushed(mob.m_5448_()) || remembersHushed(mob))) {
                hunters.add(mob);
            }
        }
        for (Mob hunter : hunters) {
            if (isHushed(hunter.m_5448_())) {
                hunter.m_6710_(null);
            }
            if (remembersHushed(hunter)) {
                hunter.m_6274_().m_21936_(MemoryModuleType.f_26372_);
            }
        }
    }

    /** No mob takes a hushed beast as its target. */
    @SubscribeEvent
    public static void onHushedNoticed(LivingChangeTargetEvent event) {
        if (!HUSHED.isEmpty() && event.getEntity().m_9236_() instanceof ServerLevel
                && isHushed(event.getNewTarget())) {
            if (event.getTargetType() == LivingChangeTargetEvent.LivingTargetType.MOB_TARGET) {
                event.setNewTarget(null);
            } else {
                event.setCanceled(true);
            }
        }
    }

    /** Game events caused by a hushed beast are cancelled. */
    @SubscribeEvent
    public static void onHushedHeard(VanillaGameEvent event) {
        if (!HUSHED.isEmpty() && !event.getLevel().m_5776_() && isHushed(event.getCause())) {
            event.setCanceled(true);
        }
    }

    /**
     * A tagged beast joining a level picks its hush back up from its
     * persistent data, or is unhushed when that hush has ended.
     */
    @SubscribeEvent
    public static void onHushedLoaded(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity().m_19880_().contains(HUSH_TAG)) {
            Entity beast = event.getEntity();
            Hushed on = HUSHED.get(beast.m_20148_());
            // An entry for this dimension already in the table wins over the persistent data.
            if (on != null && on.dimension().equals(level.m_46472_())) {
                return;
            }
            long until = beast.getPersistentData().m_128454_(HUSH_UNTIL);
            boolean wasSilent = beast.getPersistentData().m_128471_(HUSH_WAS_SILENT);
            // Still within its time: the hush is rebuilt from the saved end and earlier silence.
            // Otherwise the beast's silence is restored and its tag and data are cleared.
            if (level.m_46467_() <= until) {
                HUSHED.put(beast.m_20148_(), new Hushed(level.m_46472_(), beast.m_20148_(), until, wasSilent));
                beast.m_20225_(true);
            } else {
                unhush(beast, wasSilent);
            }
        }
    }

    /**
     * Once a second, ends the hushes that ran out or whose beast died,
     * keeps the rest silent, and clears them from the hunters of their
     * levels. An unloaded beast keeps its hush.
     */
    private static void holdHush(MinecraftServer server) {
        List<ServerLevel> heard = new ArrayList<>();
        for (Iterator<Hushed> herd = HUSHED.values().iterator(); herd.hasNext();) {
            Hushed hush = herd.next();
            ServerLevel level = server.m_129880_(hush.dimension());
            // With the level gone the beast cannot be reached, so the entry goes without an
            // unhush. The tag and data stay on the entity for onHushedLoaded.
            if (level == null) {
                herd.remove();
                continue;
            }
            long now = level.m_46467_();
            // Each hush beats on its own level's time, every 20 ticks.
            if (now % 20L != 0L) {
                continue;
            }
            Entity beast = level.m_8791_(hush.beast());
            if (now > hush.until() || beast != null && !beast.m_6084_()) {
                if (beast != null) {
                    unhush(beast, hush.wasSilent());
                }
                herd.remove();
                continue;
            }
            // A beast not found keeps its hush until it loads or its time runs out.
            if (beast == null) {
                continue;
            }
            // Reapplied each beat in case the silence was switched off elsewhere.
            if (!beast.m_20067_()) {
                beast.m_20225_(true);
            }
            // Each level is cleared of hunters once per beat, however many hushed beasts it holds.
            if (!heard.contains(level)) {
                heard.add(level);
            }
        }
        for (ServerLevel level : heard) {
            unnoticeAll(level);
        }
    }

    /* ---- spell effects ---- */

    /** Hobbled beast: roots the mobs it touches in place. */
    private static final class HobbledBeast implements SpellEffects.Effect {

        /** How long the beast stays rooted. */
        static final int HELD = 60 * 20;

        /** The slowness amplifier that roots it. */
        static final int AMPLIFIER = 127;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
            int rooted = 0;
            for (Entity target : targets) {
                if (target instanceof Mob beast) {
                    // The slowness goes on before takeHold, which tracks only beasts already under
                    // it.
                    beast.m_7292_(new MobEffectInstance(MobEffects.f_19597_, HELD, AMPLIFIER,
                            false, false, true));
                    Outline.onBody(level, HOBBLED_BEAST, beast, Outline.Style.BANDS, Outline.dark(HOBBLE_IRON), HELD);
                    beast.m_21573_().m_26573_();
                    Sfx.orbit(level, beast.m_20182_(), Orbit.Look.TEETH, 0.7, HOBBLE_IRON, 60);
                    takeHold(level, beast, Hold.HOBBLED);
                    rooted++;
                }
            }
            // Sound and message come even when no target was a Mob; the count is then 0.
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11745_, SoundSource.BLOCKS, 0.9F, 0.7F);
            count(caster, "message.inkwright.hobbled_beast.rooted", rooted);
        }
    }

    /** Milking: draws an arc from each animal nearby to the spot. */
    private static final class Milking implements SpellEffects.Effect {

        /** How far from the spot the animals are counted. */
        static final int REACH = 8;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int given = 0;
            for (Animal giver : beastsAround(level, at, REACH)) {
                Sfx.arc(level, giver.m_20182_().m_82520_(0.0, 0.6, 0.0), at.m_82520_(0.0, 1.0, 0.0), MILK_WHITE);
                given++;
            }
            Sfx.shockwave(level, at, REACH * 0.7, MILK_WHITE);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_11833_, SoundSource.PLAYERS, 0.9F, 1.0F);
            count(caster, "message.inkwright.milking.gave", given);
        }
    }

    /**
     * Rein: leads the nearest living, non-boss mob among the targets to
     * wherever the caster points.
     */
    private static final class Rein implements SpellEffects.Effect {

        /** How long the reins hold once laid. */
        static final int HELD = 30 * 20;

        /** How far out the caster may point. */
        static final double POINT_REACH = 24.0;

        /** How far apart the pair may come before the rein breaks. */
        static final double LEASH = 24.0;

        /** How close counts as arrived at the point. */
        static final double ARRIVED = 1.5;

        /** Walking speed toward the point. */
        static final double SPEED = 1.1;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
            /* One rein at a time per caster: a new cast ends the old one. */
            for (Reined old : REINED) {
                // Ending only sets until; holdReins drops the goal and the mark on the next tick.
                if (old.wright.equals(caster.m_20148_())) {
                    old.until = Long.MIN_VALUE;
                }
            }
            Vec3 hand = caster.m_146892_();
            Mob led = null;
            for (Entity target : targets) {
                // Picks the nearest by squared distance to the caster's eye, among Mobs that pass
                // m_6084_ and are not tagged as bosses. Ties keep the earlier target.
                if (target instanceof Mob beast && beast.m_6084_()
                        && !beast.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)
                        && (led == null || beast.m_20238_(hand) < led.m_20238_(hand))) {
                    led = beast;
                }
            }
            if (led != null) {
                /* Only one rein per mob: an older rein on it ends. */
                for (Reined old : REINED) {
                    if (old.led.equals(led.m_20148_())) {
                        old.until = Long.MIN_VALUE;
                    }
                }
                // Target, target memory and path are cleared, so nothing the mob was already doing
                // carries on under the rein.
                led.m_6710_(null);
                Brain<?> brain = led.m_6274_();
                if (brain.m_21874_(MemoryModuleType.f_26372_)) {
                    brain.m_21936_(MemoryModuleType.f_26372_);
                }
                led.m_21573_().m_26573_();
                // The key is the hash with its lowest bit forced on, so it is always odd and never
                // 0. A hash of 6 becomes 7, and a hash of 7 stays 7. The key is stored in the
                // Reined entry, so every later unstand of this rein's mark uses the same one.
                int key = Objects.hash(led.m_20148_(), level.m_46467_()) | 1;
                // pointed may be null when the caster points at nothing; ReinGoal then waits until
                // a point is set.
                REINED.add(new Reined(level.m_46472_(), led.m_20148_(), caster.m_20148_(),
                        level.m_46467_() + HELD, pointed(level, caster), key));
                try (Sfx.As as = Sfx.as(REIN, key, HELD)) {
                    Sfx.arc(level, caster.m_20182_().m_82520_(0.0, 1.2, 0.0),
                            led.m_20182_().m_82520_(0.0, 0.8, 0.0), REIN_LEATHER, led.m_19879_());
                }
            }
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12087_, SoundSource.PLAYERS, 0.9F, 1.1F);
            // At most one mob is led, so the count is 0 or 1.
            count(caster, "message.inkwright.rein.led", led == null ? 0 : 1);
        }
    }

    /** Skinning: marks the dead bodies among its targets. */
    private static final class Skinning implements SpellEffects.Effect {

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
            int taken = 0;
            for (Entity target : targets) {
                /* Only the dead are skinned. */
                if (target instanceof LivingEntity body && !body.m_6084_()) {
                    Sfx.slash(level, body.m_20182_().m_82520_(0.0, 0.8, 0.0), new Vec3(1.0, 0.0, 0.0), 0.0F, 1.2, SKIN_UMBER);
                    Sfx.burst(level, body.m_20182_().m_82520_(0.0, 0.5, 0.0), 0.7, SKIN_UMBER);
                    taken++;
                }
            }
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12344_, SoundSource.PLAYERS, 0.9F, 0.9F);
            count(caster, "message.inkwright.skinning.took", taken);
        }
    }

    /** Bolt-hole: reveals the bolt-holes around the spot. */
    private static final class BoltHole implements SpellEffects.Effect {

        /** How far sideways the search reaches. */
        static final int REACH = 12;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int found = 0;
            BlockPos middle = BlockPos.m_274446_(at);
            // 25 × 9 × 25 = 5625 block positions are read: ±12 sideways, and only ±4 up and down.
            for (int x = -REACH; x <= REACH; x++) {
                for (int y = -4; y <= 4; y++) {
                    for (int z = -REACH; z <= REACH; z++) {
                        BlockPos seat = middle.m_7918_(x, y, z);
                        if (level.m_8055_(seat).m_60713_(Blocks.f_50085_)) {
                            Sfx.orbit(level, Vec3.m_82512_(seat), Orbit.Look.TEETH, 0.9, BURROW_DARK, 200);
                            found++;
                        }
                    }
                }
            }
            Sfx.shockwave(level, at, REACH * 0.6, BURROW_DARK);
            Sfx.haze(level, at.m_82520_(0.0, 0.3, 0.0), 2.0, BURROW_DARK, 60);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144212_, SoundSource.PLAYERS, 0.9F, 0.6F);
            count(caster, "message.inkwright.bolt_hole.found", found);
        }
    }

    /** Culling: marks the animal nearby with the lowest share of its health. */
    private static final class Cull implements SpellEffects.Effect {

        /** How far from the spot an animal can be chosen. */
        static final int REACH = 10;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Animal worst = null;
            float lowest = Float.MAX_VALUE;
            for (Animal beast : beastsAround(level, at, REACH)) {
                // Health as a share of maximum, with the maximum floored at 1 so a zero maximum
                // cannot divide by zero. 3 of 10 (0.3) loses to 8 of 40 (0.2), and ties keep the
                // first animal found.
                float share = beast.m_21223_() / Math.max(1.0F, beast.m_21233_());
                if (share < lowest) {
                    lowest = share;
                    worst = beast;
                }
            }
            if (worst != null) {
                Outline.onBody(level, CULL, worst, Outline.Style.CROSS, CULL_RED, 200);
                Sfx.burst(level, worst.m_20182_().m_82520_(0.0, 0.8, 0.0), 0.6, CULL_ASH);
            }
            Sfx.shockwave(level, at, REACH * 0.6, CULL_ASH);
            say(caster, worst == null ? "message.inkwright.cull.none" : "message.inkwright.cull.marked");
        }
    }

    /** Kennel: sits the caster's pets nearby and keeps them there. */
    private static final class Kennel implements SpellEffects.Effect {

        /** How far the kennel gathers from where it was laid. */
        static final int REACH = 10;

        /** How long the pets are kept. */
        static final int HELD = 20 * 60 * 5;

        /** How long the kennel's mark stands. */
        static final int STAKES_STAND = 100;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int sat = 0;
            long until = level.m_46467_() + HELD;
            // Only the caster's own pets that pass m_21824_ are sat; other animals in range are
            // passed over.
            for (Animal tame : beastsAround(level, at, Kennel.REACH)) {
                if (!(tame instanceof TamableAnimal pet) || !pet.m_21824_()
                        || !caster.m_20148_().equals(pet.m_21805_())) {
                    continue;
                }
                pet.m_21839_(true);
                pet.m_21573_().m_26573_();
                // One hold per pet: the older hold ends and is removed here, rather than waiting
                // for holdKennels.
                for (Iterator<Kept> kennel = KEPT.iterator(); kennel.hasNext();) {
                    Kept old = kennel.next();
                    if (old.pet.equals(pet.m_20148_())) {
                        /* One kennel per pet: the older hold ends. */
                        old.until = Long.MIN_VALUE;
                        kennel.remove();
                    }
                }
                // The hold keeps the cast spot, not the pet's, as the middle of its ring.
                // holdKennels writes that ring out as 10, the same value as REACH.
                KEPT.add(new Kept(level.m_46472_(), pet.m_20148_(), caster.m_20148_(), at, until));
                Sfx.orbit(level, pet.m_20182_(), Orbit.Look.HALO, 0.6, KENNEL_UMBER, 60);
                sat++;
            }
            // Same odd-key rule as the rein's key. This one is not stored anywhere, so the stake
            // mark ends only through its own STAKES_STAND life of 100 ticks.
            try (Sfx.As as = Sfx.as(KENNEL, Objects.hash(caster.m_20148_(), level.m_46467_()) | 1, STAKES_STAND)) {
                Sfx.shockwave(level, at, Kennel.REACH * 0.7, KENNEL_UMBER);
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12625_, SoundSource.PLAYERS, 0.8F, 1.0F);
            count(caster, "message.inkwright.kennel.sat", sat);
        }
    }

    /** Rut: puts the ready animals nearby in love, unless the caster's hand is barred. */
    private static final class Rut implements SpellEffects.Effect {

        /** How far from the spot the animals are reached. */
        static final int REACH = 8;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int paired = 0;
            boolean barrenHand = BeastFigures.isBarrenHand(caster);
            for (Animal beast : beastsAround(level, at, REACH)) {
                // A caster with a barred hand puts none in love, but the shockwave, haze and sound
                // still play. Animals whose m_146764_ is not 0, or that are already in love, are
                // skipped.
                if (barrenHand || beast.m_146764_() != 0 || beast.m_27593_()) {
                    continue;
                }
                beast.m_27595_(caster instanceof ServerPlayer wright ? wright : null);
                Sfx.burst(level, beast.m_20182_().m_82520_(0.0, 0.7, 0.0), 0.45, RUT_ROSE);
                paired++;
            }
            Sfx.shockwave(level, at, REACH * 0.7, RUT_ROSE);
            Sfx.haze(level, at.m_82520_(0.0, 0.5, 0.0), 1.6, RUT_ROSE, 40);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_12211_.m_203334_(),
                    SoundSource.PLAYERS, 0.8F, 1.4F);
            count(caster, "message.inkwright.rut.paired", paired);
        }
    }

    /** Quiet herd: silences the animals nearby and hides them from hunters. */
    private static final class QuietHerd implements SpellEffects.Effect {

        /** How far the hush reaches. */
        static final int REACH = 10;

        /** How long the hush holds. */
        static final int HELD = 60 * 20;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int hushed = 0;
            long until = level.m_46467_() + HELD;
            for (Animal beast : beastsAround(level, at, REACH)) {
                hush(level, beast, until);
                Sfx.orbit(level, beast.m_20182_().m_82520_(0.0, 0.7, 0.0), Orbit.Look.WEAVE, 0.55, QUIET_GREY, 60);
                hushed++;
            }
            // Hunters are cleared only when some animal was hushed.
            if (hushed > 0) {
                unnoticeAll(level);
            }
            Sfx.shockwave(level, at, REACH * 0.7, QUIET_GREY);
            Sfx.haze(level, at.m_82520_(0.0, 0.6, 0.0), 2.0, QUIET_GREY, 60);
            count(caster, "message.inkwright.quiet_herd.hushed", hushed);
        }
    }

    /** Drover: drives the animals nearby toward the caster. */
    private static final class Drover implements SpellEffects.Effect {

        /** How far the drive reaches. */
        static final int REACH = 12;

        /** The drive's span, as read in the book. */
        static final int HELD = 20 * 60;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int driven = 0;
            for (Animal beast : beastsAround(level, at, REACH)) {
                // Each animal gets a single path to where the caster stood at the cast; nothing
                // keeps driving them afterwards, and HELD is only read into the book.
                beast.m_21573_().m_26519_(caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), 1.0);
                Sfx.burst(level, beast.m_20182_().m_82520_(0.0, 0.6, 0.0), 0.3, DROVER_GREEN);
                driven++;
            }
            Sfx.shockwave(level, at, REACH * 0.7, DROVER_GREEN);
            Sfx.arc(level, at, caster.m_20182_().m_82520_(0.0, 0.4, 0.0), DROVER_GREEN);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11830_, SoundSource.PLAYERS, 0.8F, 1.1F);
            count(caster, "message.inkwright.drover.driven", driven);
        }
    }

    /** Bell-wether: makes the nearest living animal among the targets the leader of its kind. */
    private static final class BellWether implements SpellEffects.Effect {

        /** How long a wether leads: five minutes. */
        static final int HELD = 20 * 60 * 5;

        /** How far around the leader its flock is counted. */
        static final double FLOCK = 16.0;

        /** How far a follower may be from its leader before it gives up. */
        static final double LOST = 24.0;

        /** Followers closer than this stay put unless tempted. */
        static final double GRAZE = 4.0;

        /** How close a follower comes to its leader. */
        static final double CLOSE = 2.5;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
            Vec3 hand = caster.m_146892_();
            Animal leader = null;
            for (Entity target : targets) {
                if (target instanceof Animal beast && beast.m_6084_()
                        && (leader == null || beast.m_20238_(hand) < leader.m_20238_(hand))) {
                    leader = beast;
                }
            }
            int following = 0;
            if (leader != null) {
                Sfx.orbit(level, leader.m_20182_().m_82520_(0.0, 0.8, 0.0), Orbit.Look.HALO, 0.55, WETHER_BRASS, 200);
                Sfx.shockwave(level, leader.m_20182_().m_82520_(0.0, 0.8, 0.0), 0.55, WETHER_BRASS);
                // The count is for the message only; the flock takes its goals on the next beat in
                // holdWethers.
                for (Animal kin : beastsAround(level, leader.m_20182_(), FLOCK)) {
                    if (kin != leader && kin.m_6095_() == leader.m_6095_()) {
                        following++;
                    }
                }
                long until = level.m_46467_() + HELD;
                Wether wearing = wetherOn(leader);
                // A live wether on this leader is extended, never shortened, and keeps its key.
                if (wearing != null) {
                    wearing.until = Math.max(wearing.until, until);
                } else {
                    // Odd key from the leader and the cast tick. It is kept in the Wether so every
                    // later ringBell and the final unstand use the same one.
                    wearing = new Wether(level.m_46472_(), leader.m_20148_(), until,
                            Objects.hash(leader.m_20148_(), level.m_46467_()) | 1);
                    WETHERS.add(wearing);
                }
                ringBell(level, leader, wearing);
            }
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12210_.m_203334_(),
                    SoundSource.PLAYERS, 0.9F, 1.2F);
            count(caster, "message.inkwright.bell_wether.following", following);
        }
    }

    /** Blood trail: a standing mark that shows the wounded around it. */
    private static final class BloodTrail implements SpellEffects.Effect {

        /** How long the mark stands: ten minutes. */
        static final int STANDING = 20 * 60 * 10;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Adding the record is all the setup needed; onServerTick drives the mark from the
            // list.
            STOOD.add(new Standing(level.m_46472_(), at, level.m_46467_() + STANDING, Standing.Kind.TRAIL));
            Sfx.burst(level, at.m_82520_(0.0, 0.2, 0.0), 0.5, TRAIL_RED);
            Sfx.shockwave(level, at, 1.1, TRAIL_RED);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11951_, SoundSource.PLAYERS, 0.9F, 1.0F);
            say(caster, "message.inkwright.blood_trail.opened");
        }
    }

    /**
     * Hunt's end: kills the living close to the spot that are at or below
     * a quarter of their health, and scratches the rest.
     */
    private static final class HuntsEnd implements SpellEffects.Effect {

        /** Health at or below one part in this many of the maximum is ended. */
        static final int QUARTER = 4;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int ended = 0;
            // Every entity in the 2.5 box except the caster, other players included.
            for (Entity target : level.m_45976_(Entity.class, new AABB(at, at).m_82400_(2.5))) {
                if (!(target instanceof LivingEntity beast) || beast.equals(caster)) {
                    continue;
                }
                // Float division: a maximum of 20 gives 5, so health 5 or below is ended.
                if (beast.m_21223_() <= beast.m_21233_() / QUARTER) {
                    // The ending blow is twice the beast's maximum health.
                    beast.m_6469_(level.m_269111_().m_269425_(), beast.m_21233_() * 2.0F);
                    Sfx.slash(level, beast.m_20182_().m_82520_(0.0, 0.9, 0.0),
                            new Vec3(1.0, 0.0, 0.0), 0.0F, 1.6, HUNT_CRIMSON);
                    ended++;
                    continue;
                }
                /* Above the line: only a scratch. */
                beast.m_6469_(level.m_269111_().m_269425_(), 1.0F);
                Sfx.burst(level, beast.m_20182_().m_82520_(0.0, 0.9, 0.0), 0.35, HUNT_CRIMSON);
            }
            count(caster, "message.inkwright.hunts_end.ended", ended);
        }
    }

    /** Stillbirth: bars the animals nearby, and the caster, from breeding. */
    private static final class Stillbirth implements SpellEffects.Effect {

        /** How far the bar reaches. */
        static final int REACH = 10;

        /** How long the bar holds: twenty minutes. */
        static final int HELD = 20 * 60 * 20;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int barred = 0;
            long until = level.m_46467_() + HELD;
            for (Animal beast : beastsAround(level, at, REACH)) {
                if (beast.m_27593_()) {
                    beast.m_27594_();
                }
                /* Adults get a breeding cooldown at least as long as the bar; babies are left to grow. */
                if (beast.m_146764_() >= 0) {
                    // Raised to at least HELD (24000 ticks), never lowered.
                    beast.m_146762_(Math.max(beast.m_146764_(), HELD));
                }
                BARREN.put(beast.m_20148_(), new Barren(level.m_46472_(), beast.m_20148_(), until));
                Sfx.haze(level, beast.m_20182_().m_82520_(0.0, 0.6, 0.0), 0.7, STILL_GREY, 60);
                barred++;
            }
            // The caster's bar merges by max, so a shorter cast never cuts an existing one.
            BARREN_HANDS.merge(caster.m_20148_(), until, Long::max);
            Sfx.shockwave(level, at, REACH * 0.7, STILL_GREY);
            Sfx.orbit(level, at.m_82520_(0.0, 0.1, 0.0), Orbit.Look.TEETH, 1.3, STILL_GREY, 80);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_215750_, SoundSource.BLOCKS, 0.7F, 0.5F);
            count(caster, "message.inkwright.stillbirth.barred", barred);
        }
    }

    /** Broken-in: calms and slows the mobs it touches. */
    private static final class BrokenIn implements SpellEffects.Effect {

        /** How long the beast stays settled. */
        static final int HELD = 60 * 20;

        /** The slowness amplifier that settles it. */
        static final int AMPLIFIER = 100;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
            int stilled = 0;
            for (Entity target : targets) {
                if (target instanceof Mob wild) {
                    wild.m_6710_(null);
                    wild.m_21573_().m_26573_();
                    // Slowness before takeHold, as with HobbledBeast.
                    wild.m_7292_(new MobEffectInstance(MobEffects.f_19597_, HELD, AMPLIFIER, false, false, true));
                    Outline.onBody(level, BROKEN_IN, wild, Outline.Style.BANDS, Outline.dark(BROKEN_TAN), HELD);
                    Sfx.orbit(level, wild.m_20182_().m_82520_(0.0, 0.7, 0.0), Orbit.Look.WEAVE, 0.8, BROKEN_TAN, 80);
                    takeHold(level, wild, Hold.SETTLED);
                    Sfx.burst(level, wild.m_20182_().m_82520_(0.0, 1.0, 0.0), 0.6, BROKEN_TAN);
                    stilled++;
                }
            }
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11974_, SoundSource.PLAYERS, 0.9F, 1.0F);
            count(caster, "message.inkwright.broken_in.stilled", stilled);
        }
    }

    /** Lure: a standing mark that draws animals toward it. */
    private static final class Lure implements SpellEffects.Effect {

        /** How far the lure draws animals from. */
        static final int REACH = 40;

        /** How long the lure stands: five minutes. */
        static final int STANDING = 20 * 60 * 5;

        /** How close a watcher must be to see the lure's pulse. */
        static final double DRAWN_IN = 6.0;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            STOOD.add(new Standing(level.m_46472_(), at, level.m_46467_() + STANDING, Standing.Kind.LURE));
            Sfx.orbit(level, at.m_82520_(0.0, 0.4, 0.0), Orbit.Look.SWELL, 1.4, LURE_ROSE, 80);
            Sfx.shockwave(level, at, 1.6, LURE_ROSE);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_12212_.m_203334_(),
                    SoundSource.PLAYERS, 0.9F, 0.8F);
            say(caster, "message.inkwright.lure.calling");
        }
    }

    /** Stand: strengthens and steels the animals nearby. */
    private static final class Stand implements SpellEffects.Effect {

        /** How close an animal must be to come under the spell. */
        static final int REACH = 10;

        /** How long the effects last. */
        static final int HELD = 60 * 20;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int stood = 0;
            for (Animal beast : beastsAround(level, at, REACH)) {
                beast.m_7292_(new MobEffectInstance(MobEffects.f_19600_, HELD, 0, false, false, true));
                beast.m_7292_(new MobEffectInstance(MobEffects.f_19606_, HELD, 0, false, false, true));
                Outline.onBody(level, STAND, beast, Outline.Style.SHEEN, STAND_AMBER, HELD);
                Sfx.burst(level, beast.m_146892_(), 0.3, STAND_AMBER);
                stood++;
            }
            Sfx.shockwave(level, at, REACH * 0.7, STAND_AMBER);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_12363_, SoundSource.PLAYERS, 0.7F, 1.4F);
            count(caster, "message.inkwright.stand.stood", stood);
        }
    }

    /** Carrion call: a standing mark over the spot. */
    private static final class CarrionCall implements SpellEffects.Effect {

        /** How far the call reaches. */
        static final int REACH = 12;

        /** How long the call stands. */
        static final int STANDING = 20 * 60 * 5;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            STOOD.add(new Standing(level.m_46472_(), at, level.m_46467_() + STANDING, Standing.Kind.CARRION));
            Sfx.orbit(level, at.m_82520_(0.0, 2.0, 0.0), Orbit.Look.SWELL, 2.2, CARRION_SLATE, 80);
            Sfx.haze(level, at.m_82520_(0.0, 0.3, 0.0), 1.6, CARRION_SLATE, 60);
            Sfx.shockwave(level, at, REACH * 0.6, CARRION_SLATE);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_12270_, SoundSource.PLAYERS, 0.8F, 0.6F);
            say(caster, "message.inkwright.carrion_call.called");
        }
    }

    /** Packbond: sets the tamed animals nearby on one quarry. */
    private static final class Packbond implements SpellEffects.Effect {

        /** How far the pack is gathered. */
        static final int REACH = 16;

        /** The bond's span, as read in the book: two minutes. */
        static final int HELD = 20 * 120;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            List<TamableAnimal> pack = new ArrayList<>();
            for (Animal beast : beastsAround(level, at, REACH)) {
                // Any animal passing m_21824_ joins, whoever owns it; the caster's ownership is
                // not checked.
                if (beast instanceof TamableAnimal pet && pet.m_21824_()) {
                    pack.add(pet);
                }
            }
            /* The first target any pet has becomes the pack's quarry. */
            LivingEntity quarry = null;
            for (TamableAnimal pet : pack) {
                if (pet.m_5448_() != null) {
                    quarry = pet.m_5448_();
                    break;
                }
            }
            for (TamableAnimal pet : pack) {
                if (quarry != null) {
                    // With no pet holding a target, none is set and only the arcs are drawn.
                    pet.m_6710_(quarry);
                }
                Sfx.arc(level, at.m_82520_(0.0, 1.0, 0.0), pet.m_20182_().m_82520_(0.0, 0.6, 0.0), PACK_BLUE);
            }
            // Bursts on every pet but the last.
            for (int i = 0; i + 1 < pack.size(); i++) {
                Sfx.burst(level, pack.get(i).m_20182_().m_82520_(0.0, 0.7, 0.0), 0.32, PACK_BLUE);
            }
            // REACH × 0.1 is a 1.6 shockwave.
            Sfx.shockwave(level, at, REACH * 0.1, PACK_BLUE);
            count(caster, "message.inkwright.packbond.bonded", pack.size());
        }
    }

    /** Beast speech: shows the mobs nearby and what they target. */
    private static final class BeastSpeech implements SpellEffects.Effect {

        /** How far the caster listens. */
        static final int REACH = 12;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int heard = 0;
            // Counts every Mob in the box, not only animals.
            for (Mob beast : level.m_45976_(Mob.class, new AABB(at, at).m_82400_(REACH))) {
                Sfx.orbit(level, beast.m_20182_().m_82520_(0.0, 1.2, 0.0), Orbit.Look.HALO, 0.4, SPEECH_VIOLET, 120);
                if (beast.m_5448_() != null) {
                    Sfx.arc(level, beast.m_20182_().m_82520_(0.0, 1.2, 0.0),
                            beast.m_5448_().m_20182_().m_82520_(0.0, 1.0, 0.0), SPEECH_VIOLET);
                }
                heard++;
            }
            Sfx.shockwave(level, at, REACH * 0.5, SPEECH_VIOLET);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_215670_, SoundSource.PLAYERS, 0.8F, 1.0F);
            count(caster, "message.inkwright.beast_speech.heard", heard);
        }
    }

    /** Sheepfold: a standing mark that keeps animals within its ring. */
    private static final class Sheepfold implements SpellEffects.Effect {

        /** The fold's radius. */
        static final int REACH = 8;

        /** How long the fold stands: ten minutes. */
        static final int STANDING = 20 * 60 * 10;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            STOOD.add(new Standing(level.m_46472_(), at, level.m_46467_() + STANDING, Standing.Kind.SHEEPFOLD));
            Sfx.orbit(level, at.m_82520_(0.0, 0.2, 0.0), Orbit.Look.TEETH, REACH, FOLD_GREEN, 80);
            Sfx.shockwave(level, at, REACH, FOLD_GREEN);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_11872_, SoundSource.BLOCKS, 0.9F, 1.1F);
            say(caster, "message.inkwright.sheepfold.closed");
        }
    }

    /** Long watch: a standing mark that shows the mobs passing by. */
    private static final class LongWatch implements SpellEffects.Effect {

        /** How far the watch sees. */
        static final int REACH = 12;

        /** How long the watch stands: twenty minutes. */
        static final int STANDING = 20 * 60 * 20;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            STOOD.add(new Standing(level.m_46472_(), at, level.m_46467_() + STANDING, Standing.Kind.LONG_WATCH));
            Sfx.shockwave(level, at, REACH * 0.5, WATCH_PALE);
            Sfx.orbit(level, at.m_82520_(0.0, 0.6, 0.0), Orbit.Look.WEAVE, 1.4, WATCH_PALE, 80);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_144217_, SoundSource.BLOCKS, 0.9F, 0.8F);
            say(caster, "message.inkwright.long_watch.watching");
        }
    }
}
