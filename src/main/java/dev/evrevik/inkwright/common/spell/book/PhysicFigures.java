/*
 * Implements a set of body spells: each Spell constant is registered with its glyph figure, and
 * install() binds it to an Effect whose onPlace runs when the spell is cast. Most effects leave
 * state behind in static lists: timed effects on one body are Hold entries in HELD, area effects
 * are Standing zones in STOOD, delayed heals are Draining entries, recent non-player deaths sit in
 * LATELY_DEAD and unspent Steady Hand grants in STEADIED. Server tick handlers redraw, refresh and
 * expire those entries, while the damage, hurt, knockback, death and join handlers apply their
 * per-blow and per-entity rules. The lists live only in memory; forgetAll empties HELD, STOOD,
 * LATELY_DEAD and STEADIED when the server stops, and undoes what Sleep and Marrow set on the
 * entities themselves.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.SeveredLimbEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.injury.Limb;
import dev.evrevik.inkwright.common.injury.Limbs;
import dev.evrevik.inkwright.common.item.SeveredLimbItem;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.BodyShell;
import dev.evrevik.inkwright.common.spell.Hands;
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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Body spells: their figures, their effects, and the holds and standing
 * zones that carry those effects over time.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class PhysicFigures {

    /**
     * Everything here is static; the private constructor keeps the class from being instantiated.
     */
    private PhysicFigures() {
    }

    // ===== Hues ==========================================================

    private static final int SPLINT_PALE = 0xFFE8E0CC;
    /**
     * Each hue is a packed ARGB int, passed as the colour argument of the Sfx and Outline calls
     * for the spell of the same theme.
     */
    private static final int STOPPER_CRIMSON = 0xFFA02838;
    private static final int DRAUGHT_AMBER = 0xFFE8B45C;
    private static final int SECOND_EMBER = 0xFFFF8C40;
    /** Second Wind's ember at half alpha (ARGB). */
    private static final int SECOND_EMBER_FAINT = 0x80FF8C40;

    private static final int BONE_IVORY = 0xFFF0E8D8;

    private static final int NUMB_SLATE = 0xFF6C7480;
    private static final int FEVER_ROSE = 0xFFE0605C;

    private static final int BREATH_TEAL = 0xFF5CC0C0;
    private static final int STEADY_INDIGO = 0xFF6058B8;
    private static final int SLEEP_LILAC = 0xFFB0A0D8;
    private static final int CONSTITUTION_GREEN = 0xFF4CA860;
    private static final int SHOCK_WHITE = 0xFFFFF4C0;
    private static final int CONVALESCENCE_GOLD = 0xFFD8B878;
    private static final int ADRENALINE_SCARLET = 0xFFE83820;
    private static final int PLATE_GREY = 0xFFA8B0BC;
    private static final int PALSY_VIOLET = 0xFF8858A8;
    private static final int INCISION_SILVER = 0xFFDCE8F0;
    private static final int SOBER_CLEAR = 0xFFC8D0D4;
    private static final int GRAFT_LIVER = 0xFF9C5C58;
    /**
     * Marrow uses two hues: MARROW_CREAM for its orbit, burst and arc, and MARROW_GOLD only for
     * the body shell drawn at cast.
     */
    private static final int MARROW_CREAM = 0xFFF4ECD0;
    private static final int MARROW_GOLD = 0xFFEFC46A;
    private static final int NERVE_YELLOW = 0xFFF0D048;
    private static final int RIGOR_GREY = 0xFF787C80;

    // ===== The spells ===================================================

    public static final Spell SPLINT = ModSpells.register(
            "splint",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.26f, -0.92f, -0.18f, -0.10f, -0.30f, 0.74f),
                    Stroke.polyline( 0.26f, -0.92f,  0.18f, -0.10f,  0.30f, 0.74f),
                    Stroke.polyline(-0.20f, -0.06f, -0.06f, 0.04f),
                    Stroke.polyline(-0.06f, 0.04f,  0.06f,  -0.06f),
                    Stroke.polyline( 0.06f, -0.06f, 0.20f, 0.04f),
                    Stroke.polyline(-0.52f, -0.70f, -0.44f, 0.52f),
                    Stroke.polyline( 0.52f, -0.70f,  0.44f, 0.52f),
                    Stroke.polyline(-0.52f, -0.56f, 0.50f, -0.44f),
                    Stroke.polyline(-0.50f, -0.44f, 0.52f, -0.56f),
                    Stroke.polyline(-0.50f, -0.16f, 0.48f, -0.04f),
                    Stroke.polyline(-0.48f, -0.04f, 0.50f, -0.16f),
                    Stroke.polyline(-0.48f, 0.16f, 0.46f, 0.28f),
                    Stroke.polyline(-0.46f, 0.28f, 0.48f, 0.16f),
                    Stroke.polyline(-0.46f, 0.38f, 0.44f, 0.48f),
                    Stroke.polyline(-0.44f, 0.48f, 0.46f, 0.38f),
                    Stroke.circle(0.0f, 0.62f, 0.10f),
                    Stroke.polyline(0f, 0.72f, 0.14f, 0.86f),
                    Stroke.polyline(-0.86f, 0.92f, 0.86f, 0.92f)));

    /**
     * Touch spell; its effect, BloodStopper, strips the three AILMENTS effects from the nearest
     * other body within 3 blocks of the laid hand, or from the caster when no other body is found.
     */
    public static final Spell BLOOD_STOPPER = ModSpells.register(
            "blood_stopper",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.polyline(-0.94f, -0.44f,  0.94f, -0.44f),
                    Stroke.polyline(-0.94f, -0.20f,  0.94f, -0.20f),
                    Stroke.polyline(-0.28f, -0.68f, -0.28f, -0.44f),
                    Stroke.polyline(0.28f, -0.68f, 0.28f, -0.44f),
                    Stroke.polyline(-0.28f, -0.68f, 0.28f, -0.68f),
                    Stroke.polyline(-0.28f, 0.04f, -0.28f, -0.20f),
                    Stroke.polyline(0.28f, 0.04f, 0.28f, -0.20f),
                    Stroke.polyline(-0.28f, 0.04f, 0.28f,  0.04f),
                    Stroke.polyline(0.0f, -0.68f, 0.0f, -0.90f),
                    Stroke.polyline(-0.12f, -0.90f, 0.12f, -0.90f),
                    Stroke.circle(-0.80f, 0.36f, 0.08f),
                    Stroke.circle(-0.62f, 0.60f, 0.08f),
                    Stroke.circle(-0.46f, 0.30f, 0.08f),
                    Stroke.circle(-0.86f, 0.72f, 0.08f),
                    Stroke.circle( 0.50f, 0.34f, 0.08f),
                    Stroke.circle( 0.68f, 0.62f, 0.08f),
                    Stroke.circle( 0.86f, 0.36f, 0.08f),
                    Stroke.polyline(-0.80f, -0.20f, -0.80f, 0.28f),
                    Stroke.polyline(-0.46f, -0.20f, -0.46f, 0.22f),
                    Stroke.polyline( 0.50f, -0.20f,  0.50f, 0.26f),
                    Stroke.polyline( 0.86f, -0.20f,  0.86f, 0.28f)));

    /**
     * Self spell; SlowDraught does not heal at once but queues a Draining entry that heals the
     * caster 8 health 40 ticks after casting.
     */
    public static final Spell SLOW_DRAUGHT = ModSpells.register(
            "slow_draught",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_DELAY),
            List.of(
                    Stroke.polyline(-0.34f, 0.9f, -0.34f, 0.40f),
                    Stroke.polyline(0.34f, 0.9f, 0.34f, 0.40f),
                    Stroke.polyline(-0.34f, 0.9f, 0.34f, 0.9f),
                    Stroke.polyline(-0.12f, 0.40f, -0.12f, -0.72f),
                    Stroke.polyline(0.12f, 0.40f, 0.12f, -0.72f),
                    Stroke.circle(0.0f, 0.16f, 0.10f),
                    Stroke.polyline(-0.12f, -0.02f, 0.12f, -0.02f),
                    Stroke.polyline(-0.12f, -0.20f, 0.12f, -0.20f),
                    Stroke.polyline(-0.12f, -0.38f, 0.12f, -0.38f),
                    Stroke.polyline(-0.12f, -0.56f, 0.12f, -0.56f),
                    Stroke.polyline(-0.30f, -0.86f, 0.30f, -0.86f)));

    /**
     * Self spell; SecondWind pins the caster's food level for 2400 ticks, and when that runs out
     * expire() starts a WIND_DEBT hold of the same length.
     */
    public static final Spell SECOND_WIND = ModSpells.register(
            "second_wind",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.circle(0.0f, -0.62f, 0.15f),
                    Stroke.polyline(0.0f, -0.47f, 0.0f, 0.16f),
                    Stroke.polyline(-0.28f, -0.18f, 0.28f, -0.18f),
                    Stroke.polyline(0.0f, 0.16f, -0.20f, 0.62f),
                    Stroke.polyline(0.0f, 0.16f, 0.20f, 0.62f),
                    Stroke.arc(-0.50f, 0.0f, 0.22f, 250.0f, 220.0f),
                    Stroke.arc( 0.50f, 0.0f, 0.22f,  70.0f, 220.0f),
                    Stroke.arc(-0.50f, -0.44f, 0.16f, 250.0f, 220.0f),
                    Stroke.arc( 0.50f, -0.44f, 0.16f,  70.0f, 220.0f)));

    /**
     * Touch spell; SetBone deals 2 damage first and heals 12 only if the body survived it, a net
     * gain of up to 10.
     */
    public static final Spell SET_BONE = ModSpells.register(
            "set_bone",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    Stroke.polyline(-0.90f, 0.20f, -0.14f, 0.20f),
                    Stroke.polyline(-0.14f, 0.20f, -0.14f, -0.02f),
                    Stroke.polyline(0.14f, -0.02f, 0.14f, -0.24f),
                    Stroke.polyline(0.14f, -0.24f, 0.90f, -0.24f),
                    Stroke.polyline(-0.52f, -0.56f, -0.52f, -0.10f),
                    Stroke.polyline(-0.52f, -0.10f, -0.60f, -0.24f),
                    Stroke.polyline(0.52f, 0.56f, 0.52f, 0.10f),
                    Stroke.polyline(0.52f, 0.10f, 0.60f, 0.24f),
                    Stroke.polyline(-0.06f, 0.42f, 0.06f, 0.60f),
                    Stroke.polyline(0.16f, 0.46f, 0.28f, 0.64f),
                    Stroke.polyline(-0.28f, 0.46f, -0.16f, 0.64f)));

    /**
     * Touch spell; Numb holds the body for 1200 ticks, during which onKnockBack cancels all
     * knockback on it and hold() strips one effect every tick.
     */
    public static final Spell NUMB = ModSpells.register(
            "numb",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.arc(0.0f, 0.30f, 0.44f, 200.0f, 140.0f),
                    Stroke.polyline(-0.44f, 0.30f, -0.44f, -0.30f),
                    Stroke.polyline(-0.22f, 0.30f, -0.22f, -0.44f),
                    Stroke.polyline(0.0f, 0.30f, 0.0f, -0.50f),
                    Stroke.polyline(0.22f, 0.30f, 0.22f, -0.44f),
                    Stroke.polyline(0.44f, 0.30f, 0.44f, -0.20f),
                    Stroke.polyline(-0.70f, -0.72f, 0.70f, -0.72f),
                    Stroke.polyline(-0.70f, 0.72f, 0.70f, 0.72f)));

    /**
     * Zone spell; Fever lays a 40-tick Standing at the cast point, and its expiry calls
     * breakFever, which cures or kills the ailing within 6 blocks.
     */
    public static final Spell FEVER = ModSpells.register(
            "fever",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_DELAY),
            List.of(
                    Stroke.circle(0.0f, 0.42f, 0.15f),
                    Stroke.polyline(0.0f, 0.57f, 0.0f, 0.92f),
                    Stroke.polyline(-0.22f, 0.72f, 0.22f, 0.72f),
                    Stroke.polyline(0.0f, 0.27f, 0.0f, -0.10f),
                    Stroke.polyline(0.0f, -0.10f, -0.34f, -0.46f),
                    Stroke.polyline(0.0f, -0.10f, 0.34f, -0.46f),
                    Stroke.polyline(-0.34f, -0.46f, -0.34f, -0.84f),
                    Stroke.polyline(0.34f, -0.46f, 0.34f, -0.84f),
                    Stroke.polyline(-0.52f, -0.84f, -0.16f, -0.84f),
                    Stroke.polyline(0.18f, -0.90f, 0.50f, -0.78f),
                    Stroke.polyline(0.18f, -0.78f, 0.50f, -0.90f),
                    Stroke.polyline(-0.86f, 0.06f, -0.60f, 0.06f)));

    /**
     * Self spell; HeldBreath keeps the caster's air at its maximum for 2400 ticks unless spoken()
     * lets it go sooner.
     */
    public static final Spell HELD_BREATH = ModSpells.register(
            "held_breath",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.circle(0.0f, -0.66f, 0.16f),
                    Stroke.polyline(-0.16f, -0.66f, 0.16f, -0.66f),
                    Stroke.polyline(-0.44f, -0.30f, 0.44f, -0.30f),
                    Stroke.polyline(-0.44f, 0.52f, 0.44f, 0.52f),
                    Stroke.polyline(-0.44f, -0.30f, -0.44f, 0.52f),
                    Stroke.polyline(0.44f, -0.30f, 0.44f, 0.52f),
                    Stroke.polyline(-0.44f, -0.02f, 0.44f, -0.02f),
                    Stroke.polyline(-0.44f, 0.24f, 0.44f, 0.24f),
                    Stroke.polyline(-0.78f, 0.80f, 0.78f, 0.80f)));

    /**
     * Self spell with no temper; SteadyHand records one grant per player in STEADIED, which other
     * code checks with isSteadied and spends with spendSteadyHand.
     */
    public static final Spell STEADY_HAND = ModSpells.register(
            "steady_hand",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_BIND, List.of(),
            List.of(
                    Stroke.polyline(-0.88f, 0.30f, 0.88f, 0.30f),
                    Stroke.polyline(-0.88f, -0.30f, -0.66f, -0.16f, -0.44f, -0.42f,
                            -0.22f, -0.18f, 0.0f, -0.30f),
                    Stroke.polyline(0.0f, -0.30f, 0.88f, -0.30f),
                    Stroke.polyline(-0.88f, 0.22f, -0.88f, 0.38f),
                    Stroke.polyline(0.88f, 0.22f, 0.88f, 0.38f),
                    Stroke.polyline(0.0f, -0.46f, 0.0f, -0.14f),
                    Stroke.polyline(-0.20f, 0.72f, 0.20f, 0.72f)));

    /**
     * Zone spell; Sleep stills every qualifying Mob within 7 blocks for 2400 ticks, and any
     * sleeper that is hurt wakes early.
     */
    public static final Spell SLEEP = ModSpells.register(
            "sleep",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.circle(-0.62f, 0.30f, 0.13f),
                    Stroke.polyline(-0.49f, 0.30f, 0.02f, 0.30f),
                    Stroke.circle(-0.10f, -0.06f, 0.13f),
                    Stroke.polyline(0.03f, -0.06f, 0.54f, -0.06f),
                    Stroke.circle(0.34f, -0.60f, 0.13f),
                    Stroke.polyline(0.47f, -0.60f, 0.92f, -0.60f),
                    Stroke.polyline(-0.86f, -0.72f, -0.86f, -0.34f),
                    Stroke.polyline(-0.86f, -0.34f, -0.94f, -0.48f),
                    Stroke.polyline(-0.86f, -0.34f, -0.78f, -0.48f)));

    /**
     * Self spell; Constitution strips the AILMENTS effects from the caster at once and again on
     * every tick for 6000 ticks.
     */
    public static final Spell CONSTITUTION = ModSpells.register(
            "constitution",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.circle(0.0f, 0.0f, 0.50f),
                    Stroke.polyline(-0.94f, -0.40f, -0.56f, -0.24f),
                    Stroke.polyline(-0.56f, -0.24f, -0.80f, -0.02f),
                    Stroke.polyline(-0.40f, -0.92f, -0.24f, -0.54f),
                    Stroke.polyline(-0.24f, -0.54f, -0.02f, -0.78f),
                    Stroke.polyline(0.94f, -0.40f, 0.56f, -0.24f),
                    Stroke.polyline(0.56f, -0.24f, 0.80f, -0.02f),
                    Stroke.polyline(0.40f, -0.92f, 0.24f, -0.54f),
                    Stroke.polyline(0.24f, -0.54f, 0.02f, -0.78f),
                    Stroke.polyline(-0.94f, 0.40f, -0.56f, 0.24f),
                    Stroke.polyline(-0.56f, 0.24f, -0.80f, 0.02f),
                    Stroke.polyline(0.94f, 0.40f, 0.56f, 0.24f)));

    /**
     * Touch spell with no temper; Shock revives the nearest non-player that died within the last
     * 40 ticks and within 4 blocks of the cast point.
     */
    public static final Spell SHOCK = ModSpells.register(
            "shock",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_MOVE, List.of(),
            List.of(
                    Stroke.polyline(-0.94f, 0.10f, -0.30f, 0.10f, -0.16f, -0.62f,
                            -0.02f, 0.66f, 0.12f, 0.10f, 0.94f, 0.10f),
                    Stroke.polyline(-0.70f, -0.60f, -0.70f, -0.30f),
                    Stroke.polyline(-0.86f, -0.60f, -0.54f, -0.60f),
                    Stroke.polyline(0.70f, -0.60f, 0.70f, -0.30f),
                    Stroke.polyline(0.86f, -0.60f, 0.54f, -0.60f),
                    Stroke.polyline(-0.70f, 0.44f, -0.70f, 0.66f),
                    Stroke.polyline(-0.50f, 0.44f, -0.50f, 0.66f),
                    Stroke.polyline(-0.94f, 0.80f, 0.94f, 0.80f)));

    /**
     * Sigil spell; LongConvalescence lays a 6000-tick zone that heals 1 health every 20 ticks and
     * cancels blows struck from inside it.
     */
    public static final Spell LONG_CONVALESCENCE = ModSpells.register(
            "long_convalescence",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.94f, 0.44f, 0.94f, 0.44f),
                    Stroke.polyline(-0.80f, 0.44f, -0.66f, 0.74f),
                    Stroke.polyline(-0.48f, 0.44f, -0.34f, 0.74f),
                    Stroke.polyline(-0.16f, 0.44f, -0.02f, 0.74f),
                    Stroke.polyline(0.16f, 0.44f, 0.30f, 0.74f),
                    Stroke.polyline(0.48f, 0.44f, 0.62f, 0.74f),
                    Stroke.polyline(0.80f, 0.44f, 0.94f, 0.74f),
                    Stroke.circle(-0.52f, 0.24f, 0.15f),
                    Stroke.polyline(-0.37f, 0.24f, 0.42f, 0.24f),
                    Stroke.polyline(-0.20f, 0.24f, -0.10f, -0.02f),
                    Stroke.polyline(0.20f, 0.24f, 0.30f, -0.02f),
                    Stroke.arc(0.0f, -0.50f, 0.34f, 200.0f, 140.0f),
                    Stroke.polyline(-0.94f, -0.86f, 0.94f, -0.86f)));

    /**
     * Self spell; Adrenaline grants a 300-tick rush of two effects, after which expire() starts a
     * 1200-tick ADRENALINE_CRASH hold.
     */
    public static final Spell ADRENALINE = ModSpells.register(
            "adrenaline",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    Stroke.polyline(-0.94f, 0.30f, -0.40f, 0.30f),
                    Stroke.polyline(-0.40f, 0.30f, -0.24f, -0.82f),
                    Stroke.polyline(-0.24f, -0.82f, -0.06f, -0.70f),
                    Stroke.polyline(-0.06f, -0.70f, 0.10f, 0.62f),
                    Stroke.polyline(0.10f, 0.62f, 0.94f, 0.62f),
                    Stroke.polyline(-0.40f, 0.22f, -0.40f, 0.38f),
                    Stroke.polyline(0.10f, 0.54f, 0.10f, 0.70f),
                    Stroke.polyline(-0.62f, -0.60f, -0.44f, -0.60f),
                    Stroke.polyline(0.30f, 0.78f, 0.86f, 0.78f),
                    Stroke.polyline(-0.94f, -0.94f, -0.70f, -0.94f)));

    /**
     * Self spell with no temper; SecondSkin gives the caster 3 plates, each halving one damaging
     * blow, and the blow that finds no plate left is doubled.
     */
    public static final Spell SECOND_SKIN = ModSpells.register(
            "second_skin",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD, List.of(),
            List.of(
                    Stroke.arc(0.0f, 0.10f, 0.62f, 200.0f, 60.0f),
                    Stroke.arc(0.0f, 0.10f, 0.62f, 270.0f, 60.0f),
                    Stroke.arc(0.0f, 0.10f, 0.62f, 340.0f, 60.0f),
                    Stroke.polyline(0.44f, 0.44f, 0.62f, 0.62f),
                    Stroke.polyline(0.62f, 0.44f, 0.44f, 0.62f),
                    Stroke.circle(0.0f, -0.24f, 0.14f),
                    Stroke.polyline(0.0f, -0.10f, 0.0f, 0.34f),
                    Stroke.polyline(-0.20f, 0.10f, 0.20f, 0.10f),
                    Stroke.polyline(-0.86f, 0.86f, 0.86f, 0.86f)));

    /**
     * Bolt spell with a chain temper; Palsy marks only another body, never the caster, and onHurt
     * lets the mark spread through its bearer's blows that land.
     */
    public static final Spell PALSY = ModSpells.register(
            "palsy",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_CHAIN),
            List.of(
                    Stroke.polyline(-0.86f, -0.44f, -0.52f, -0.10f),
                    Stroke.polyline(-0.52f, -0.10f, -0.62f, 0.42f),
                    Stroke.polyline(-0.74f, -0.06f, -0.62f, -0.18f),
                    Stroke.polyline(-0.72f, 0.14f, -0.60f, 0.02f),
                    Stroke.polyline(-0.40f, 0.16f, -0.20f, 0.16f),
                    Stroke.polyline(-0.14f, 0.16f, 0.06f, 0.16f),
                    Stroke.polyline(0.12f, 0.16f, 0.32f, 0.16f),
                    Stroke.polyline(0.52f, -0.44f, 0.86f, -0.10f),
                    Stroke.polyline(0.86f, -0.10f, 0.76f, 0.42f),
                    Stroke.polyline(0.64f, -0.06f, 0.76f, -0.18f)));

    /**
     * Touch spell; CleanWound removes the first effect its check selects from the body and charges
     * 3 damage for it, charging nothing when none is found.
     */
    public static final Spell CLEAN_WOUND = ModSpells.register(
            "clean_wound",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_SEVER, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.polyline(-0.24f, 0.10f, 0.24f, 0.10f),
                    Stroke.polyline(-0.24f, 0.02f, -0.24f, 0.18f),
                    Stroke.polyline(0.24f, 0.02f, 0.24f, 0.18f),
                    Stroke.polyline(-0.24f, 0.10f, -0.40f, 0.02f),
                    Stroke.polyline(-0.40f, 0.02f, -0.66f, 0.16f),
                    Stroke.polyline(0.24f, 0.10f, 0.40f, 0.02f),
                    Stroke.polyline(0.40f, 0.02f, 0.66f, 0.16f),
                    Stroke.circle(0.0f, -0.50f, 0.16f),
                    Stroke.polyline(-0.10f, -0.36f, -0.04f, -0.06f),
                    Stroke.polyline(0.10f, -0.36f, 0.04f, -0.06f),
                    Stroke.polyline(-0.22f, -0.72f, -0.06f, -0.54f),
                    Stroke.polyline(0.22f, -0.72f, 0.06f, -0.54f),
                    Stroke.polyline(-0.22f, -0.72f, -0.22f, -0.90f),
                    Stroke.polyline(0.22f, -0.72f, 0.22f, -0.90f),
                    Stroke.polyline(-0.20f, 0.34f, -0.08f, 0.46f),
                    Stroke.polyline(-0.08f, 0.34f, -0.20f, 0.46f),
                    Stroke.polyline(0.08f, 0.34f, 0.20f, 0.46f),
                    Stroke.polyline(0.20f, 0.34f, 0.08f, 0.46f),
                    Stroke.polyline(-0.72f, 0.78f, 0.72f, 0.78f)));

    /**
     * Zone spell; Sober removes every effect from every living thing within 6 blocks of the cast
     * point, the caster included.
     */
    public static final Spell SOBER = ModSpells.register(
            "sober",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.circle(0.0f, 0.48f, 0.16f),
                    Stroke.polyline(0.0f, 0.64f, 0.0f, 0.94f),
                    Stroke.polyline(-0.60f, -0.10f, -0.42f, 0.28f),
                    Stroke.polyline(-0.30f, -0.30f, -0.12f, 0.08f),
                    Stroke.polyline(0.0f, -0.46f, 0.18f, -0.08f),
                    Stroke.polyline(0.30f, -0.30f, 0.48f, 0.08f),
                    Stroke.polyline(0.60f, -0.10f, 0.78f, 0.28f),
                    Stroke.polyline(-0.86f, 0.94f, 0.86f, 0.94f)));

    /**
     * Touch spell; GraftedHand restores a player's missing limb from a severed limb lying within 3
     * blocks that belongs to someone else.
     */
    public static final Spell GRAFTED_HAND = ModSpells.register(
            "grafted_hand",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_DELAY),
            List.of(
                    Stroke.polyline(-0.94f, -0.34f, -0.94f, 0.26f),
                    Stroke.polyline(-0.94f, -0.34f, -0.10f, -0.34f),
                    Stroke.polyline(-0.94f, 0.26f, -0.10f, 0.26f),
                    Stroke.polyline(-0.10f, -0.34f, -0.10f, 0.26f),
                    Stroke.polyline(0.02f, -0.20f, 0.02f, 0.42f),
                    Stroke.polyline(0.02f, -0.20f, 0.86f, -0.20f),
                    Stroke.polyline(0.02f, 0.42f, 0.86f, 0.42f),
                    Stroke.polyline(0.86f, -0.20f, 0.86f, 0.42f),
                    Stroke.polyline(-0.10f, -0.28f, 0.02f, -0.14f),
                    Stroke.polyline(-0.10f, -0.06f, 0.02f, 0.08f),
                    Stroke.polyline(-0.10f, 0.16f, 0.02f, 0.30f),
                    Stroke.polyline(-0.10f, 0.24f, 0.02f, 0.38f),
                    Stroke.polyline(-0.94f, -0.72f, 0.86f, -0.72f)));

    /**
     * Self spell; Marrow adds 6 max health for 12000 ticks, then leaves a 2-point max-health debt
     * for another 12000.
     */
    public static final Spell MARROW = ModSpells.register(
            "marrow",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.94f, -0.20f, -0.94f, 0.20f),
                    Stroke.polyline(-0.94f, -0.20f, 0.30f, -0.20f),
                    Stroke.polyline(-0.94f, 0.20f, 0.30f, 0.20f),
                    Stroke.polyline(0.30f, -0.20f, 0.30f, 0.20f),
                    Stroke.polyline(0.42f, -0.20f, 0.52f, -0.20f),
                    Stroke.polyline(0.42f, 0.20f, 0.52f, 0.20f),
                    Stroke.polyline(0.62f, -0.20f, 0.72f, -0.20f),
                    Stroke.polyline(0.62f, 0.20f, 0.72f, 0.20f),
                    Stroke.polyline(0.82f, -0.20f, 0.82f, 0.20f),
                    Stroke.polyline(0.16f, 0.44f, 0.16f, 0.68f),
                    Stroke.polyline(0.04f, 0.68f, 0.28f, 0.68f),
                    Stroke.polyline(-0.94f, -0.62f, 0.86f, -0.62f)));

    /**
     * Touch spell with no temper; WakingNerve only reports on the body and draws on it, changing
     * nothing.
     */
    public static final Spell WAKING_NERVE = ModSpells.register(
            "waking_nerve",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_REVEAL, List.of(),
            List.of(
                    Stroke.circle(0.0f, -0.62f, 0.15f),
                    Stroke.polyline(0.0f, -0.47f, 0.0f, 0.16f),
                    Stroke.polyline(-0.34f, -0.18f, 0.34f, -0.18f),
                    Stroke.polyline(0.0f, 0.16f, -0.24f, 0.66f),
                    Stroke.polyline(0.0f, 0.16f, 0.24f, 0.66f),
                    Stroke.circle(-0.34f, -0.18f, 0.20f),
                    Stroke.polyline(-0.34f, -0.38f, -0.34f, -0.72f),
                    Stroke.polyline(-0.34f, -0.72f, -0.70f, -0.72f)));

    /**
     * Zone spell; Rigor stops dropped items within 6 blocks from being picked up for 72000 ticks,
     * relocking them every 20 ticks.
     */
    public static final Spell RIGOR = ModSpells.register(
            "rigor",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    Stroke.polyline(-0.50f, 0.10f, 0.50f, 0.10f),
                    Stroke.polyline(-0.50f, 0.46f, 0.50f, 0.46f),
                    Stroke.polyline(-0.50f, 0.10f, -0.50f, 0.46f),
                    Stroke.polyline(0.50f, 0.10f, 0.50f, 0.46f),
                    Stroke.circle(-0.66f, 0.28f, 0.14f),
                    Stroke.polyline(-0.94f, -0.44f, -0.60f, -0.20f),
                    Stroke.polyline(-0.60f, -0.20f, -0.90f, -0.06f),
                    Stroke.polyline(0f, -0.72f, 0f, -0.30f),
                    Stroke.polyline(0f, -0.30f, -0.18f, -0.52f),
                    Stroke.polyline(0.94f, -0.44f, 0.60f, -0.20f),
                    Stroke.polyline(0.60f, -0.20f, 0.90f, -0.06f)));

    /** Scale for effects drawn at the caster's hands instead of on a body. */
    static final double AT_THE_HANDS = 2.0 / 3.0;

    // ===== The effects ==================================================

    /** Wires each spell to its effect and registers the numbers its reading shows. */
    public static void install() {
        // The spell constants are already set when this runs, because class initialisation
        // finishes before any static method can be called; each spell gets its own fresh effect
        // instance.
        SpellEffects.register(SPLINT, new Splint());
        SpellEffects.register(BLOOD_STOPPER, new BloodStopper());
        SpellEffects.register(SLOW_DRAUGHT, new SlowDraught());
        SpellEffects.register(SECOND_WIND, new SecondWind());
        SpellEffects.register(SET_BONE, new SetBone());
        SpellEffects.register(NUMB, new Numb());
        SpellEffects.register(FEVER, new Fever());
        SpellEffects.register(HELD_BREATH, new HeldBreath());
        SpellEffects.register(STEADY_HAND, new SteadyHand());
        SpellEffects.register(SLEEP, new Sleep());
        SpellEffects.register(CONSTITUTION, new Constitution());
        SpellEffects.register(SHOCK, new Shock());
        SpellEffects.register(LONG_CONVALESCENCE, new LongConvalescence());
        SpellEffects.register(ADRENALINE, new Adrenaline());
        SpellEffects.register(SECOND_SKIN, new SecondSkin());
        SpellEffects.register(PALSY, new Palsy());
        SpellEffects.register(CLEAN_WOUND, new CleanWound());
        SpellEffects.register(SOBER, new Sober());
        SpellEffects.register(GRAFTED_HAND, new GraftedHand());
        SpellEffects.register(MARROW, new Marrow());
        SpellEffects.register(WAKING_NERVE, new WakingNerve());
        SpellEffects.register(RIGOR, new Rigor());

        // These numbers are literals, not reads of the effect constants, so changing a constant
        // needs a matching change here; for example 60 is Splint.HELD's 1200 ticks divided by 20,
        // and 120 is Second Wind's 2400 divided by 20.
        Reading.formatEffect("splint", () -> new Object[]{60});
        Reading.formatEffect("slow_draught", () -> new Object[]{80});
        Reading.formatEffect("second_wind", () -> new Object[]{120});
        Reading.formatEffect("set_bone", () -> new Object[]{2});
        Reading.formatEffect("numb", () -> new Object[]{60});
        Reading.formatEffect("fever", () -> new Object[]{80, 6});
        Reading.formatEffect("held_breath", () -> new Object[]{120});
        Reading.formatEffect("sleep", () -> new Object[]{7});
        // 300 is Constitution.HELD's 6000 ticks divided by 20; Sleep's 7, Sober's 6 and Second
        // Skin's 3 are that effect's REACH or PLATES.
        Reading.formatEffect("constitution", () -> new Object[]{300});
        Reading.formatEffect("shock", () -> new Object[]{2});
        // 5 is LongConvalescence.REACH and 300 is its STANDING of 6000 ticks divided by 20.
        Reading.formatEffect("long_convalescence", () -> new Object[]{5, 300});
        Reading.formatEffect("adrenaline", () -> new Object[]{15, 60});
        Reading.formatEffect("second_skin", () -> new Object[]{3});
        // 50 is Palsy.MISSES of 0.5 expressed as a percentage, and 60 is its 1200-tick HELD
        // divided by 20.
        Reading.formatEffect("palsy", () -> new Object[]{50, 60});
        Reading.formatEffect("clean_wound", () -> new Object[]{3});
        Reading.formatEffect("grafted_hand", () -> new Object[]{10});
        Reading.formatEffect("sober", () -> new Object[]{6});
        // 3 is half of Marrow.LOAN's 6, and 10 is its 12000 ticks divided by 1200; Rigor's 60
        // below is likewise its 72000 ticks divided by 1200.
        Reading.formatEffect("marrow", () -> new Object[]{3, 10});
        Reading.formatEffect("rigor", () -> new Object[]{6, 60});
    }

    /**
     * Only a ServerPlayer receives the keyed message; for any other Player this helper and the two
     * below do nothing.
     */
    private static void say(Player caster, String key) {
        if (caster instanceof ServerPlayer sp) sp.m_5661_(Component.m_237115_(key), true);
    }

    /**
     * Passes n as the single argument of the keyed message, used for counts such as how many
     * effects were lifted or how many mobs were put to sleep.
     */
    private static void count(Player caster, String key, int n) {
        if (caster instanceof ServerPlayer sp) sp.m_5661_(Component.m_237110_(key, n), true);
    }

    /**
     * Passes a body's display name as the argument of the keyed message.
     */
    private static void named(Player caster, String key, Component who) {
        if (caster instanceof ServerPlayer sp) sp.m_5661_(Component.m_237110_(key, who), true);
    }

    /** The living thing nearest a laid hand within the radius, other than
     *  the caster, or null. */
    private static @Nullable LivingEntity touched(ServerLevel level, Player caster, Vec3 at,
                                                 double radius) {
        // Candidates come from a cube of half-width radius around the point, so the chosen body
        // can lie up to radius times the square root of three away; comparing squared distances
        // keeps the same order as plain distance without a square root.
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity le : level.m_45976_(LivingEntity.class,
                new AABB(at, at).m_82400_(radius))) {
            // Skipping the caster here is what lets touchedOrSelf fall back to the caster only
            // when no other body is near.
            if (le == caster) continue;
            double d = le.m_20182_().m_82557_(at);
            if (d < bestD) {
                best = le;
                bestD = d;
            }
        }
        // On a tie the first body found is kept, since only a strictly smaller distance replaces
        // the best.
        return best;
    }

    private static Vec3 shown(LivingEntity body, Player caster, double height) {
        // For the caster the point comes from Hands.of and the height is ignored; for anyone else
        // it is the body's position raised by height.
        return body == caster ? Hands.of(caster) : body.m_20182_().m_82520_(0, height, 0);
    }

    private static double sized(LivingEntity body, Player caster, double amount) {
        // Shrinks sizes only for visuals drawn at the caster's hands, by AT_THE_HANDS: 1.1 becomes
        // about 0.73 and 0.9 becomes 0.6.
        return body == caster ? amount * AT_THE_HANDS : amount;
    }

    private static LivingEntity touchedOrSelf(ServerLevel level, Player caster,
                                              Vec3 at, double radius) {
        // Lets an effect fall back on the caster when nobody else is within reach, unlike Palsy,
        // which calls touched directly and gives up on null.
        LivingEntity t = touched(level, caster, at, radius);
        return t != null ? t : caster;
    }

    /**
     * These three effects are the ones Blood Stopper, Constitution and Fever act on and that
     * ailing tests; WIND_DEBT applies the third of them.
     */
    private static final List<MobEffect> AILMENTS = List.of(
            MobEffects.f_19614_, MobEffects.f_19615_, MobEffects.f_19612_);

    private static boolean ailing(LivingEntity body) {
        // True as soon as any one of the three is present.
        for (MobEffect e : AILMENTS) if (body.m_21023_(e)) return true;
        return false;
    }

    // ===== The held beds =================================================

    private static final class Hold {
        /**
         * WIND_DEBT, ADRENALINE_CRASH and MARROW_DEBT are follow-up holds that expire() creates
         * when their parent kind runs its full time.
         */
        enum Kind { SPLINT, NUMB, SECOND_WIND, WIND_DEBT, HELD_BREATH, SLEEP, CONSTITUTION,
            ADRENALINE, ADRENALINE_CRASH, SECOND_SKIN, PALSY, MARROW, MARROW_DEBT }
        final LivingEntity body;
        final Kind kind;
        /**
         * Last game time at which the hold still acts; tickHolds expires it on the first tick
         * after.
         */
        long until;
        double number; // kind-specific: splint floor, kept food level, plates left
        Hold(LivingEntity body, Kind kind, long until, double number) {
            this.body = body; this.kind = kind; this.until = until; this.number = number;
        }
    }

    /**
     * take() keeps at most one entry per body and kind; entries refer to the entity object itself,
     * which holdOn matches by identity.
     */
    private static final List<Hold> HELD = new ArrayList<>();

    /** A zone laid at a place in a dimension, lasting until a game time. */
    private record Standing(ResourceKey<Level> dimension, Vec3 at, long until, Standing.Kind kind) {
        /**
         * CONVALESCENCE and RIGOR act every 20 ticks while they stand; FEVER only draws while
         * standing and acts once, when it expires.
         */
        enum Kind { CONVALESCENCE, RIGOR, FEVER }
    }
    /**
     * Zones are removed only by tickStanding's iterator and by forgetAll; onFightInConvalescence
     * reads the list on every hurt event.
     */
    private static final List<Standing> STOOD = new ArrayList<>();

    /** Non-player deaths by the game time they happened, kept briefly so
     *  SHOCK can restart them. */
    private static final Map<LivingEntity, Long> LATELY_DEAD = new HashMap<>();

    /** Players holding an unspent Steady Hand grant. */
    private static final List<UUID> STEADIED = new ArrayList<>();

    /**
     * Radius within which unhold looks for a hold's visual to take it down.
     */
    private static final double HOLD_REACH = 2.0;
    /** Marks a mob stilled by Sleep, so a reloaded copy gets its movement back. */
    private static final String ASLEEP = "inkwright.asleep";
    /**
     * Radius used when a bare blow takes Second Skin's shield visual down; SKIN_RADIUS is the
     * length of the strike arc drawn out from the chest.
     */
    private static final double SKIN_END_REACH = 4.0;
    private static final double SKIN_RADIUS = 0.42;

    /**
     * Counts of HELD and STOOD entries only; pending draughts and Steady Hand grants are not
     * included.
     */
    public static int heldCount() {
        return HELD.size();
    }

    public static int standingCount() {
        return STOOD.size();
    }

    /** Drops every hold and standing zone, taking down their visuals,
     *  Marrow's health modifiers and any sleeper's stillness. */
    public static void forgetAll() {
        // Without a running server the zones' levels cannot be looked up by dimension, so their
        // visuals are skipped and only the lists are cleared.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (Standing s : STOOD) {
                ServerLevel level = server.m_129880_(s.dimension());
                if (level != null) unstand(level, s);
            }
        }
        // Each hold is undone before the clear: its visual first, then Marrow's health modifiers,
        // then a sleeping mob's stillness and flag, so the changes Marrow and Sleep made on
        // entities are reversed before the lists are emptied.
        for (Hold h : HELD) {
            unhold(h);
            if (h.kind == Hold.Kind.MARROW || h.kind == Hold.Kind.MARROW_DEBT)
                unMarrow(h.body);
            if (h.kind == Hold.Kind.SLEEP && h.body instanceof Mob m)
                wake(m);
        }
        HELD.clear();
        STOOD.clear();
        LATELY_DEAD.clear();
        STEADIED.clear();
    }

    private static void wake(Mob m) {
        // Undoes both parts Sleep sets on a mob: the stillness flag and the ASLEEP marker in its
        // persistent data.
        m.m_21557_(false);
        m.getPersistentData().m_128473_(ASLEEP);
    }

    /** A mob saved while asleep comes back with its movement. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Holds live only in memory, so a mob saved while flagged, such as one unloaded mid-sleep,
        // comes back with the flag but no hold and is woken here; a mob whose hold is still
        // present keeps sleeping.
        if (event.getEntity() instanceof Mob m && m.getPersistentData().m_128471_(ASLEEP)
                && holdOn(m, Hold.Kind.SLEEP) == null)
            wake(m);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        // The lists are static, so without this they would carry over to the next server started
        // in the same process.
        forgetAll();
    }

    private static @Nullable Hold holdOn(LivingEntity body, Hold.Kind kind) {
        // A linear scan by identity and kind; the first match is the only one because take never
        // adds a duplicate.
        for (Hold h : HELD) if (h.body == body && h.kind == kind) return h;
        return null;
    }

    private static Hold take(LivingEntity body, Hold.Kind kind, long until, double number) {
        // Recasting refreshes the existing hold in place, resetting both its end time and its
        // number: for Second Skin that refills the plates, and for Splint it moves the floor to
        // the current health.
        Hold h = holdOn(body, kind);
        if (h != null) {
            h.until = until;
            h.number = number;
            return h;
        }
        h = new Hold(body, kind, until, number);
        HELD.add(h);
        return h;
    }

    private static void release(LivingEntity body, Hold.Kind kind) {
        // Takes down each matching entry's visual before removing it; take keeps at most one such
        // entry.
        HELD.removeIf(h -> {
            if (h.body == body && h.kind == kind) {
                unhold(h);
                return true;
            }
            return false;
        });
    }

    private static int holdKey(Hold h) {
        // Built from the body's UUID and the kind, so the same hold keeps the same key every tick
        // and unhold can address the visual it drew.
        return Sfx.standingKey(h.body.m_20148_(), h.kind);
    }

    private static @Nullable Spell holdFigure(Hold.Kind kind) {
        // Only these four kinds have a visual that unhold takes down; for every other kind this
        // returns null and unhold does nothing.
        return switch (kind) {
            case NUMB -> PhysicFigures.NUMB;
            case SECOND_WIND -> PhysicFigures.SECOND_WIND;
            case SLEEP -> PhysicFigures.SLEEP;
            case PALSY -> PhysicFigures.PALSY;
            default -> null;
        };
    }

    private static void unhold(Hold h) {
        Spell s = holdFigure(h.kind);
        // Nothing is taken down for a body that is no longer in a server level.
        if (s != null && h.body.m_9236_() instanceof ServerLevel level)
            Sfx.unstand(level, h.body.m_20182_(), s, holdKey(h), HOLD_REACH);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, after the tick's work; holds are updated before zones, and
        // old deaths are pruned last.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        tickHolds(server);
        tickStanding(server);
        forgetTheDead(server);
    }

    private static void tickHolds(MinecraftServer server) {
        if (HELD.isEmpty()) return;
        // Iterates a copy because expire can add follow-up holds and this loop removes entries;
        // changing HELD while iterating it directly would throw.
        for (Hold h : new ArrayList<>(HELD)) {
            LivingEntity body = h.body;
            // A body that is dead or not in a server level drops its hold without expire(), so no
            // follow-up debt or crash starts; Marrow's modifiers are still removed so they do not
            // stay on the entity.
            if (!(body.m_9236_() instanceof ServerLevel level) || !body.m_6084_()) {
                if (h.kind == Hold.Kind.MARROW || h.kind == Hold.Kind.MARROW_DEBT)
                    unMarrow(body);
                unhold(h);
                HELD.remove(h);
                continue;
            }
            long now = level.m_46467_();
            // The hold still acts on the tick equal to until: one cast at tick 1000 with a
            // 1200-tick length acts through tick 2200 and expires at 2201.
            if (now > h.until) {
                // Removed before expire so the follow-up take that expire may make works on a list
                // that no longer holds this entry.
                HELD.remove(h);
                expire(level, h);
                continue;
            }
            hold(level, h, body);
        }
    }

    /** Per-tick upkeep of one hold. */
    private static void hold(ServerLevel level, Hold h, LivingEntity body) {
        // Visual redraws are gated on game time modulo a period, and standingLife is given that
        // same period, the current time and the hold's end.
        long now = level.m_46467_();
        int key = holdKey(h);
        switch (h.kind) {
            case NUMB -> {
                body.f_20916_ = 0;
                body.f_20917_ = 0;
                // The effect is stripped on every tick of the hold, not only at cast, so one
                // applied during the hold is gone again by the next tick.
                body.m_21195_(MobEffects.f_19597_);
                // Redrawn every 20 ticks; the last argument works out to 22, two more than the
                // period.
                if (level.m_46467_() % 20 == 0) {
                    int life = Sfx.standingLife(20, now, h.until);
                    try (Sfx.As _a = Sfx.as(NUMB, key, life)) {
                        Sfx.haze(level, body.m_20182_().m_82520_(0, 1.0, 0), 0.55, NUMB_SLATE,
                                (int) (20 * 1.1));
                    }
                }
            }
            case SECOND_WIND -> {
                // Only players have a food level to pin; on any other body this hold only draws.
                if (body instanceof Player p) {
                    // hunger is pinned at the level it had when cast
                    p.m_36324_().m_38705_((int) h.number);
                    p.m_36324_().m_150378_(0);
                }
                // Drawn through Outline.reveal in SOFT style with the half-alpha ember, every 20
                // ticks, rather than through Sfx.
                if (level.m_46467_() % 20 == 0)
                    Outline.reveal(level, SECOND_WIND, body, Outline.Style.SOFT,
                            SECOND_EMBER_FAINT, Sfx.standingLife(20, level.m_46467_(), h.until));
            }
            case SLEEP -> {
                // Stillness and a cleared target are reapplied every tick, so anything that
                // changes them during the hold is undone on the next tick.
                if (body instanceof Mob m) {
                    m.m_21557_(true);
                    m.m_6710_(null);
                }
                // Horizontal velocity is zeroed every tick while the vertical part is kept, so a
                // sleeper still falls.
                body.m_20334_(0, body.m_20184_().f_82480_, 0);
                // Sleep redraws every 30 ticks with a lifetime of 30, equal to its period.
                if (level.m_46467_() % 30 == 0) {
                    int life = Sfx.standingLife(30, now, h.until);
                    try (Sfx.As _a = Sfx.as(SLEEP, key, life)) {
                        Sfx.haze(level, body.m_20182_().m_82520_(0, 0.4, 0), 0.5, SLEEP_LILAC, 30);
                    }
                }
            }
            // Palsy's hold only draws; missing and spreading are done in onHurt for as long as
            // this hold exists.
            case PALSY -> {
                if (level.m_46467_() % 20 == 0) {
                    int life = Sfx.standingLife(20, now, h.until);
                    try (Sfx.As _a = Sfx.as(PALSY, key, life)) {
                        Sfx.haze(level, body.m_20182_().m_82520_(0, 1.1, 0), 0.45, PALSY_VIOLET,
                                (int) (20 * 1.1));
                    }
                }
            }
            // Splint's floor is enforced in onDamage; here the hold makes its per-tick call on the
            // body and redraws its weave every 20 ticks.
            case SPLINT -> {
                body.m_6858_(false);
                if (level.m_46467_() % 20 == 0) {
                    int life = Sfx.standingLife(20, now, h.until);
                    try (Sfx.As _a = Sfx.as(SPLINT, key, life)) {
                        Sfx.orbit(level, body, Orbit.Look.WEAVE, 0.7, SPLINT_PALE, (int) (20 * 1.1));
                    }
                }
            }
            // Refreshes a 40-tick, amplifier-1 instance of the third AILMENTS effect every tick of
            // the 2400-tick debt; Blood Stopper or Constitution can lift it, but the next tick of
            // this hold applies it again.
            case WIND_DEBT -> {
                body.m_7292_(new MobEffectInstance(
                        MobEffects.f_19612_, 40, 1, true, false));
            }
            case HELD_BREATH -> {
                // Air is set to the body's maximum every tick, so the air supply cannot run down
                // while held.
                body.m_20301_(body.m_6062_());
                if (level.m_46467_() % 20 == 0) {
                    int life = Sfx.standingLife(20, now, h.until);
                    try (Sfx.As _a = Sfx.as(HELD_BREATH, key, life)) {
                        Sfx.orbit(level, body, Orbit.Look.HALO, 0.55, BREATH_TEAL, (int) (20 * 1.1));
                    }
                }
            }
            // Ailments are stripped every tick, so one applied during the 6000 ticks is gone by
            // the next tick.
            case CONSTITUTION -> {
                for (MobEffect e : AILMENTS) body.m_21195_(e);
                if (level.m_46467_() % 20 == 0) {
                    int life = Sfx.standingLife(20, now, h.until);
                    try (Sfx.As _a = Sfx.as(CONSTITUTION, key, life)) {
                        Sfx.orbit(level, body, Orbit.Look.TEETH, 1.1, CONSTITUTION_GREEN, (int) (20 * 1.1));
                    }
                }
            }
            // Both effects are reapplied every tick at 40 ticks on top of the full-length copies
            // given at cast, so removing them, as Sober does, lasts only until the next tick of
            // the hold.
            case ADRENALINE -> {
                body.m_7292_(new MobEffectInstance(
                        MobEffects.f_19596_, 40, 1, true, false));
                body.m_7292_(new MobEffectInstance(
                        MobEffects.f_19600_, 40, 0, true, false));
                // Adrenaline redraws twice as often as most holds, every 10 ticks, with a 12-tick
                // lifetime.
                if (level.m_46467_() % 10 == 0) {
                    int life = Sfx.standingLife(10, now, h.until);
                    try (Sfx.As _a = Sfx.as(ADRENALINE, key, life)) {
                        Sfx.orbit(level, body, Orbit.Look.PETALS, 0.9, ADRENALINE_SCARLET, 12);
                    }
                }
            }
            // For the 1200-tick crash, one effect at amplifier 0 is refreshed every tick, along
            // with the same per-tick call Splint makes.
            case ADRENALINE_CRASH -> {
                body.m_6858_(false);
                body.m_7292_(new MobEffectInstance(
                        MobEffects.f_19599_, 40, 0, true, false));
            }
            // The orbit radius grows with plates left, 0.8 plus 0.1 per plate: 1.1 at three
            // plates, 0.8 at none; the shield haze is redrawn on the same 20-tick beat.
            case SECOND_SKIN -> {
                if (level.m_46467_() % 20 == 0) {
                    int life = Sfx.standingLife(20, now, h.until);
                    try (Sfx.As _a = Sfx.as(SECOND_SKIN, key, life)) {
                        Sfx.orbit(level, body, Orbit.Look.TEETH, 0.8 + h.number * 0.1,
                                PLATE_GREY, (int) (20 * 1.1));
                    }
                    skin(level, body, h);
                }
            }
            // Marrow's loan works through its attribute modifier, so the hold only draws, every 40
            // ticks with a 42-tick lifetime, until expire swaps the loan for the debt.
            case MARROW -> {
                if (level.m_46467_() % 40 == 0) {
                    int life = Sfx.standingLife(40, now, h.until);
                    try (Sfx.As _a = Sfx.as(MARROW, key, life)) {
                        Sfx.orbit(level, body, Orbit.Look.HALO, 0.95, MARROW_CREAM, 42);
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Follow-up for a hold that ran its full time; removal by death, unloading, release or
     * forgetAll never reaches here.
     */
    private static void expire(ServerLevel level, Hold h) {
        LivingEntity body = h.body;
        switch (h.kind) {
            case SECOND_WIND -> {
                // A Second Wind that runs out is followed by 2400 ticks of WIND_DEBT; recasting
                // during the debt starts a new SECOND_WIND hold but leaves the debt running, since
                // they are separate kinds.
                take(body, Hold.Kind.WIND_DEBT, level.m_46467_() + 2400, 0);
                try (Sfx.As _a = Sfx.as(SECOND_WIND)) {
                    Sfx.burst(level, body.m_20182_().m_82520_(0, 1.0, 0), 0.9, SECOND_EMBER);
                }
                if (body instanceof Player p) say(p, "message.inkwright.second_wind.owed");
            }
            case SLEEP -> {
                if (body instanceof Mob m) wake(m);
            }
            case ADRENALINE -> {
                // The crash starts only on natural expiry; Adrenaline.onPlace releases any crash,
                // so casting again during the crash ends it and starts a fresh rush.
                take(body, Hold.Kind.ADRENALINE_CRASH, level.m_46467_() + 1200, 0);
                try (Sfx.As _a = Sfx.as(ADRENALINE)) {
                    Sfx.haze(level, body.m_20182_().m_82520_(0, 1.0, 0), 1.2, ADRENALINE_SCARLET, 40);
                }
                if (body instanceof Player p) say(p, "message.inkwright.adrenaline.spent");
            }
            case MARROW -> {
                // the loan is lifted and a lasting debt takes its place
                unMarrow(body);
                // unMarrow has just removed both ids, so adding the debt modifier cannot meet one
                // already applied under the same id.
                var health = body.m_21051_(Attributes.f_22276_);
                if (health != null) {
                    health.m_22118_(new AttributeModifier(
                            MARROW_DEBT_ID, "inkwright.marrow.debt", -Marrow.DEBT,
                            AttributeModifier.Operation.ADDITION));
                }
                // Clamps health to the lowered maximum: a max of 20 raised to 26 by the loan falls
                // to 20 in unMarrow and to 18 with the debt, so health of 26 ends at 18.
                body.m_21153_(Math.min(body.m_21223_(), body.m_21233_()));
                // The debt hold lasts Marrow.OWED ticks, and its own expiry removes the debt
                // modifier through unMarrow.
                take(body, Hold.Kind.MARROW_DEBT, level.m_46467_() + Marrow.OWED, 0);
                if (body instanceof Player p) say(p, "message.inkwright.marrow.fallen");
            }
            case MARROW_DEBT -> unMarrow(body);
            default -> {
            }
        }
    }

    private static void tickStanding(MinecraftServer server) {
        if (STOOD.isEmpty()) return;
        // An explicit iterator lets expired zones be removed while iterating; nothing inside the
        // loop adds zones.
        Iterator<Standing> it = STOOD.iterator();
        while (it.hasNext()) {
            Standing s = it.next();
            ServerLevel level = server.m_129880_(s.dimension());
            // A zone whose dimension the server no longer has is dropped without acting.
            if (level == null) {
                it.remove();
                continue;
            }
            // As with holds, a zone still acts on the tick equal to until; a FEVER zone breaks
            // once, on the first tick after, and is then removed.
            if (level.m_46467_() > s.until()) {
                if (s.kind() == Standing.Kind.FEVER) breakFever(level, s.at());
                it.remove();
                continue;
            }
            switch (s.kind()) {
                case CONVALESCENCE -> {
                    if (level.m_46467_() % 20 == 0) holdConvalescence(level, s);
                }
                case RIGOR -> {
                    if (level.m_46467_() % 20 == 0) holdRigor(level, s);
                }
                case FEVER -> {
                    // Fever's shimmer is redrawn every 5 ticks with a 10-tick lifetime over its
                    // 40-tick span.
                    if (level.m_46467_() % 5 == 0) {
                        int key = standingKey(s);
                        int life = Sfx.standingLife(5, level.m_46467_(), s.until());
                        try (Sfx.As _a = Sfx.as(FEVER, key, life)) {
                            Sfx.haze(level, s.at().m_82520_(0, 1.0, 0), 3.0, FEVER_ROSE, 10);
                        }
                    }
                }
            }
        }
    }

    private static void forgetTheDead(MinecraftServer server) {
        if (LATELY_DEAD.isEmpty()) return;
        // An entry is dropped once its body is outside every server level or more than 40 ticks
        // have passed since the death, matching Shock.WINDOW: a death at tick 1000 is kept through
        // tick 1040 and dropped at 1041.
        LATELY_DEAD.entrySet().removeIf(en -> {
            LivingEntity le = en.getKey();
            if (!(le.m_9236_() instanceof ServerLevel level)) return true;
            return level.m_46467_() - en.getValue() > 40; // two seconds' patience
        });
    }

    /**
     * Built from dimension, point, end time and kind, so it can be recomputed from the record
     * alone in every tick and in unstand, and two zones of one kind on one spot differ by their
     * end time.
     */
    private static int standingKey(Standing s) {
        return Sfx.standingKey(s.dimension(), s.at(), s.until(), s.kind());
    }

    /** Takes down a standing zone's visual, keyed as it was laid. */
    private static void unstand(ServerLevel level, Standing s) {
        // Take-down radii follow each zone's reach: 5 for Convalescence, 6 for Rigor and Fever.
        switch (s.kind()) {
            case CONVALESCENCE ->
                    Sfx.unstand(level, s.at(), LONG_CONVALESCENCE, standingKey(s), 5.0);
            case RIGOR -> Sfx.unstand(level, s.at(), RIGOR, standingKey(s), 6.0);
            case FEVER -> Sfx.unstand(level, s.at(), FEVER, standingKey(s), 6.0);
        }
    }

    /**
     * One healing pulse and its visual; it runs at placement and then every 20 ticks, so a full
     * 6000-tick zone gives roughly 300 pulses.
     */
    private static void holdConvalescence(ServerLevel level, Standing s) {
        Vec3 at = s.at();
        int key = standingKey(s);
        int life = Sfx.standingLife(20, level.m_46467_(), s.until());
        try (Sfx.As _a = Sfx.as(LONG_CONVALESCENCE, key, life)) {
            for (LivingEntity le : level.m_45976_(LivingEntity.class,
                    new AABB(at, at).m_82400_(LongConvalescence.REACH))) {
                // Every living thing in the cube of half-width 5 is healed, hostile mobs included;
                // only bodies already at their maximum are skipped.
                if (le.m_21223_() < le.m_21233_()) le.m_5634_(LongConvalescence.EACH);
            }
            // The scorch ring is drawn at 0.9 of the reach, 4.5 blocks.
            Sfx.scorch(level, at, LongConvalescence.REACH * 0.9,
                    CONVALESCENCE_GOLD, (int) (20 * 1.2));
            Sfx.haze(level, at.m_82520_(0, 0.5, 0), 1.4, CONVALESCENCE_GOLD, (int) (20 * 1.2));
        }
    }

    /**
     * Relocks every 20 ticks so items dropped into the zone after placement are caught within that
     * time; nothing resets the delay when the zone ends.
     */
    private static void holdRigor(ServerLevel level, Standing s) {
        Vec3 at = s.at();
        int key = standingKey(s);
        int life = Sfx.standingLife(20, level.m_46467_(), s.until());
        try (Sfx.As _a = Sfx.as(RIGOR, key, life)) {
            for (ItemEntity ie : level.m_45976_(ItemEntity.class,
                    new AABB(at, at).m_82400_(Rigor.REACH))) {
                ie.m_32010_(Rigor.LOCKED);
            }
            Sfx.frost(level, at, Rigor.REACH * 0.8, RIGOR_GREY);
        }
    }

    /** The fever breaks: the ailing who are above half health are cured,
     *  the rest are killed. */
    private static void breakFever(ServerLevel level, Vec3 at) {
        int cured = 0;
        int lost = 0;
        try (Sfx.As _a = Sfx.as(FEVER)) {
            for (LivingEntity le : level.m_45976_(LivingEntity.class,
                    new AABB(at, at).m_82400_(Fever.REACH))) {
                // Only bodies carrying one of AILMENTS are judged; others in reach are left
                // untouched.
                if (!ailing(le)) continue;
                // Strictly above half: with a max of 20, health 10.5 is cured and health 10 is
                // not.
                if (le.m_21223_() > le.m_21233_() * Fever.SURVIVES) {
                    for (MobEffect e : AILMENTS) le.m_21195_(e);
                    Sfx.burst(level, le.m_20182_().m_82520_(0, 1.0, 0), 0.8, FEVER_ROSE);
                    cured++;
                } else {
                    // Damage of twice the maximum health, so the body dies unless something on the
                    // damage path lowers it, such as Splint's floor or a Second Skin plate in
                    // onDamage.
                    le.m_6469_(level.m_269111_().m_269425_(), le.m_21233_() * 2f);
                    Sfx.scorch(level, le.m_20182_(), 0.9, FEVER_ROSE, 30);
                    lost++;
                }
            }
            Sfx.shockwave(level, at, Fever.REACH, FEVER_ROSE);
            // The higher pitch plays when at least as many were cured as killed, which includes
            // nobody ailing at all (0 against 0).
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_11937_, SoundSource.PLAYERS,
                    0.9f, cured >= lost ? 1.4f : 0.6f);
        }
    }

    /** Speaking lets a held breath go. */
    public static void spoken(Player caster) {
        // Called by other code when a player speaks; it does nothing unless that player holds a
        // HELD_BREATH hold.
        if (!(caster instanceof ServerPlayer sp)) return;
        if (holdOn(sp, Hold.Kind.HELD_BREATH) == null) return;
        release(sp, Hold.Kind.HELD_BREATH);
        if (sp.m_9236_() instanceof ServerLevel level) {
            try (Sfx.As _a = Sfx.as(HELD_BREATH)) {
                Sfx.burst(level, sp.m_20182_().m_82520_(0, 1.4, 0), 0.7, BREATH_TEAL);
            }
        }
        say(sp, "message.inkwright.held_breath.let_go");
    }

    /** Spends the caster's Steady Hand grant; true if one was held. */
    public static boolean spendSteadyHand(Player caster) {
        // List.remove(Object) removes one occurrence and reports whether it was there; SteadyHand
        // never adds a duplicate, so one spend clears the grant.
        return STEADIED.remove(caster.m_20148_());
    }

    /** True while the caster holds an unspent Steady Hand grant. */
    public static boolean isSteadied(Player caster) {
        // Checks without spending the grant.
        return STEADIED.contains(caster.m_20148_());
    }

    // ===== Their edges ==================================================

    /** Splint keeps health at its floor; Second Skin halves blows while
     *  plates remain, then doubles the one that finds it bare. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        // Registered at lowest priority, so these rules work on the amount other listeners leave;
        // with no holds at all the handler returns at once.
        if (HELD.isEmpty()) return;
        LivingEntity body = event.getEntity();
        if (!(body.m_9236_() instanceof ServerLevel level)) return;

        Hold splint = holdOn(body, Hold.Kind.SPLINT);
        if (splint != null) {
            // The floor is the body's health when Splint was cast: with floor 14 and health 16, a
            // 5-damage blow is cut to 2 and health lands on 14; at or below the floor every blow
            // is cut to 0.
            float floor = (float) splint.number;
            float allowed = Math.max(0, body.m_21223_() - floor);
            if (event.getAmount() > allowed) {
                event.setAmount(allowed);
                try (Sfx.As _a = Sfx.as(SPLINT)) {
                    Sfx.shockwave(level, body.m_20182_(), 0.9, SPLINT_PALE);
                }
            }
        }

        // Second Skin runs after Splint, so its factor multiplies the amount Splint has already
        // capped.
        Hold skin = holdOn(body, Hold.Kind.SECOND_SKIN);
        if (skin != null) {
            if (skin.number > 0) {
                // With three plates, the first three blows are halved and count the plates down to
                // 0; the fourth finds none, is doubled and ends the hold.
                event.setAmount(event.getAmount() * SecondSkin.SHED);
                skin.number -= 1;
                try (Sfx.As _a = Sfx.as(SECOND_SKIN)) {
                    Sfx.fracture(level, body.m_20182_().m_82520_(0, 1.0, 0), 0.8, PLATE_GREY);
                }
                // The source position may be null, in which case skinStruck draws along the body's
                // look direction.
                skinStruck(level, body, event.getSource().m_7270_());
                skin(level, body, skin);
            } else {
                event.setAmount(event.getAmount() * SecondSkin.BARE);
                // release takes down only holdFigure's visual, which is none for this kind, so the
                // shield is taken down separately by its own key.
                release(body, Hold.Kind.SECOND_SKIN);
                Sfx.unstand(level, body.m_20182_(), SECOND_SKIN, skinKey(body), SKIN_END_REACH);
                try (Sfx.As _a = Sfx.as(SECOND_SKIN)) {
                    Sfx.frost(level, body.m_20182_(), 0.5, PLATE_GREY);
                    Sfx.burst(level, body.m_20182_().m_82520_(0, 1.0, 0), 1.3, PLATE_GREY);
                }
                if (body instanceof Player p) say(p, "message.inkwright.second_skin.bare");
            }
        }

    }

    /** Effect key for a Second Skin wearer's shield. */
    private static int skinKey(LivingEntity body) {
        // Passes the hold key and the wearer's UUID through SnareFigures.wornKey, so skin,
        // skinStruck and the bare-blow take-down all address the same shield.
        return SnareFigures.wornKey(Sfx.standingKey(body.m_20148_(), Hold.Kind.SECOND_SKIN), body.m_20148_());
    }

    /** Redraws the shield about a wearer at their current plate count. */
    private static void skin(ServerLevel level, LivingEntity body, Hold skin) {
        // The lifetime follows the 20-tick redraw and the hold's end; the haze size is the plate
        // count floored at 0, so the shield shrinks as plates are lost.
        int life = Sfx.standingLife(20, level.m_46467_(), skin.until);
        int shieldKey = skinKey(body);
        try (Sfx.As _a = Sfx.as(SECOND_SKIN, shieldKey, life)) {
            Sfx.haze(level, body.m_20182_(), Math.max(0, skin.number), PLATE_GREY, life);
        }
    }

    /** Draws a short arc from the chest toward where the blow came from,
     *  or along the look direction when that is unknown. */
    private static void skinStruck(ServerLevel level, LivingEntity body, @Nullable Vec3 from) {
        Vec3 chest = body.m_20182_().m_82520_(0, 0.95, 0);
        // Points from chest height toward the blow's source when it is known.
        Vec3 dir = from == null ? body.m_20154_() : from.m_82546_(chest);
        // Falls back to the look direction so a source sitting at the chest never leads to
        // normalising a zero-length vector.
        if (dir.m_82556_() < 1.0e-6) dir = body.m_20154_();
        int shieldKey = skinKey(body);
        try (Sfx.As _a = Sfx.as(SECOND_SKIN, shieldKey, 10)) {
            // The arc reaches SKIN_RADIUS, 0.42 blocks, from the chest toward the blow.
            Sfx.arc(level, chest, chest.m_82549_(dir.m_82541_().m_82490_(SKIN_RADIUS)), PLATE_GREY);
        }
    }

    /** Struck sleepers wake; palsied strikers miss half their blows and
     *  pass the palsy on with the rest. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Forge fires LivingHurtEvent before LivingDamageEvent, so a blow cancelled here never
        // reaches onDamage and never costs a Second Skin plate.
        if (HELD.isEmpty()) return;
        LivingEntity body = event.getEntity();
        if (!(body.m_9236_() instanceof ServerLevel level)) return;

        // Any hurt wakes a sleeper, whether or not the blow then lands, because this check runs
        // before the Palsy miss below.
        Hold asleep = holdOn(body, Hold.Kind.SLEEP);
        if (asleep != null) {
            release(body, Hold.Kind.SLEEP);
            if (body instanceof Mob m) wake(m);
            try (Sfx.As _a = Sfx.as(SLEEP)) {
                Sfx.burst(level, body.m_20182_().m_82520_(0, 0.8, 0), 0.7, SLEEP_LILAC);
            }
        }

        if (event.getSource().m_7639_() instanceof LivingEntity striker) {
            Hold palsied = holdOn(striker, Hold.Kind.PALSY);
            if (palsied != null) {
                // With MISSES at 0.5, about half the blows are cancelled outright and return
                // early, so a missed blow never spreads the palsy.
                if (level.m_213780_().m_188501_() < Palsy.MISSES) {
                    event.setCanceled(true);
                    try (Sfx.As _a = Sfx.as(PALSY)) {
                        Sfx.slash(level, body.m_20182_().m_82520_(0, 1.0, 0), striker.m_20154_(), 40f, 0.8, PALSY_VIOLET);
                    }
                    return;
                }
                // A victim already palsied keeps its own end time; a new victim inherits the
                // striker's, so spreading alone cannot make the palsy last longer.
                if (holdOn(body, Hold.Kind.PALSY) == null) {
                    take(body, Hold.Kind.PALSY, palsied.until, 0);
                    try (Sfx.As _a = Sfx.as(PALSY)) {
                        Sfx.arc(level, striker.m_20182_().m_82520_(0, 1.0, 0), body.m_20182_().m_82520_(0, 1.0, 0), PALSY_VIOLET);
                    }
                }
            }
        }
    }

    /** Numbed bodies take no knockback. */
    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        if (HELD.isEmpty()) return;
        // Cancels every knockback on a numbed body, whatever its source.
        if (holdOn(event.getEntity(), Hold.Kind.NUMB) != null)
            event.setCanceled(true);
    }

    /** Remembers non-player deaths for Shock. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity le = event.getEntity();
        // Players are excluded, so Shock cannot restart a player.
        if (le instanceof Player) return;
        // Keyed by the entity object; a second death of the same object overwrites the recorded
        // time.
        if (le.m_9236_() instanceof ServerLevel level)
            LATELY_DEAD.put(le, level.m_46467_());
    }

    // ===== Held renewal (MARROW) =========================================

    private static final UUID MARROW_LOAN_ID = UUID.fromString("4d1c9f7a-3e28-4c61-9a55-8b0f2d7e6a13");
    /**
     * Fixed ids let unMarrow find and remove each modifier by id alone, whichever cast or expiry
     * added it.
     */
    private static final UUID MARROW_DEBT_ID = UUID.fromString("7f2b8e04-16d5-4a93-b8c7-2e5a91f0c4d8");

    /** Removes both of Marrow's health modifiers and clamps health to the
     *  new maximum. */
    private static void unMarrow(LivingEntity body) {
        // Returns without change when the body has no max-health attribute.
        var a = body.m_21051_(Attributes.f_22276_);
        if (a == null) return;
        a.m_22120_(MARROW_LOAN_ID);
        a.m_22120_(MARROW_DEBT_ID);
        // Only lowers health, never raises it, so removing the debt leaves current health as it
        // was.
        if (body.m_21223_() > body.m_21233_())
            body.m_21153_(body.m_21233_());
    }

    // ===== SPLINT =======================================================

    private static final class Splint implements SpellEffects.Effect {
        /**
         * Hold length in ticks; REACH is how far from the laid hand another body can be touched.
         */
        static final int HELD = 1200;
        static final double REACH = 3.0;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            LivingEntity body = touchedOrSelf(level, caster, at, REACH);
            // The hold's number is the floor, the body's health at cast, so health cannot be
            // pushed below it for the hold's length; recasting moves the floor to the current
            // health.
            take(body, Hold.Kind.SPLINT, level.m_46467_() + HELD, body.m_21223_());
            // On another body the weave orbit is drawn now, ahead of the hold's first 20-tick
            // redraw; on the caster only the shockwave at the hands shows.
            if (body != caster)
                Sfx.orbit(level, body, Orbit.Look.WEAVE, 0.7, SPLINT_PALE, 30);
            // The shockwave is at the body's feet for others and at the caster's hands for the
            // caster, scaled there from 1.1 to about 0.73.
            Sfx.shockwave(level, shown(body, caster, 0), sized(body, caster, 1.1), SPLINT_PALE);
            level.m_5594_(null, body.m_20183_(),
                    SoundEvents.f_12642_, SoundSource.PLAYERS, 0.9f, 1.2f);
            named(caster, "message.inkwright.splint.set", body.m_5446_());
        }
    }

    // ===== BLOOD STOPPER ================================================

    private static final class BloodStopper implements SpellEffects.Effect {
        static final double REACH = 3.0;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            LivingEntity body = touchedOrSelf(level, caster, at, REACH);
            int lifted = 0;
            // Counts only effects actually present, so the message reports from 0 to 3.
            for (MobEffect e : AILMENTS) {
                if (body.m_21023_(e)) {
                    body.m_21195_(e);
                    lifted++;
                }
            }
            if (body == caster) {
                Sfx.smoke(level, shown(body, caster, 1.0), sized(body, caster, 0.4),
                        STOPPER_CRIMSON, 30);
            } else {
                // Six puffs at 60-degree steps on a ring of radius 0.6, one block up around the
                // body.
                for (int i = 0; i < 6; i++) {
                    double h = Math.PI * 2 * i / 6;
                    Sfx.smoke(level,
                            body.m_20182_().m_82520_(Math.cos(h) * 0.6, 1.0, Math.sin(h) * 0.6),
                            0.4, STOPPER_CRIMSON, 30);
                }
            }
            // This shockwave is always at the body's feet, the caster's included.
            Sfx.shockwave(level, body.m_20182_(), 1.0, STOPPER_CRIMSON);
            level.m_5594_(null, body.m_20183_(),
                    SoundEvents.f_11772_, SoundSource.PLAYERS, 0.8f, 1.4f);
            count(caster, "message.inkwright.blood_stopper.stopped", lifted);
        }
    }

    // ===== SLOW DRAUGHT =================================================

    private static final class SlowDraught implements SpellEffects.Effect {
        static final int WAIT_TICKS = 40;
        static final int WAIT = 80;
        /**
         * Healed once, when the draught lands.
         */
        static final float HEALED = 8.0f;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Each cast queues its own entry, so several draughts in flight each heal separately.
            DRAINING.add(new Draining(caster, level.m_46467_() + WAIT_TICKS));
            Sfx.arc(level, caster.m_20182_(), caster.m_20182_().m_82520_(0, 1.5, 0), DRAUGHT_AMBER);
            // The haze lasts WAIT_TICKS, the same 40 ticks the heal waits.
            Sfx.haze(level, caster.m_20182_().m_82520_(0, 1.0, 0), 0.55, DRAUGHT_AMBER, WAIT_TICKS);
            level.m_5594_(null, caster.m_20183_(),
                    SoundEvents.f_11770_, SoundSource.PLAYERS, 0.9f, 0.8f);
            say(caster, "message.inkwright.slow_draught.drunk");
        }
    }

    /** A drunk Slow Draught that heals its drinker at the landing tick. */
    private record Draining(Player drinker, long lands) {}
    /**
     * Pending draughts, processed by onDraughtTick; they sit apart from HELD, so forgetAll and
     * heldCount do not touch them.
     */
    private static final List<Draining> DRAINING = new ArrayList<>();

    @SubscribeEvent
    public static void onDraughtTick(TickEvent.ServerTickEvent event) {
        // A second tick handler with its own end-phase check; its order relative to onServerTick
        // is left to the event bus.
        if (event.phase != TickEvent.Phase.END || DRAINING.isEmpty()) return;
        Iterator<Draining> it = DRAINING.iterator();
        while (it.hasNext()) {
            Draining d = it.next();
            // Keyed by the drinker's UUID and landing time, so the key stays the same for the
            // whole wait.
            int key = Sfx.standingKey(d.drinker().m_20148_(), d.lands());
            // A drinker who died or is not in a server level loses the draught; the bead visual is
            // taken down only when the drinker is still in a server level.
            if (!(d.drinker().m_9236_() instanceof ServerLevel level) || !d.drinker().m_6084_()) {
                it.remove();
                if (d.drinker().m_9236_() instanceof ServerLevel gone)
                    Sfx.unstand(gone, d.drinker().m_20182_(), SLOW_DRAUGHT, key, 2.0);
                continue;
            }
            // Heals on the first tick at or after lands; every earlier tick only draws.
            if (level.m_46467_() < d.lands()) {
                if (level.m_46467_() % 4 == 0) {
                    int life = Sfx.standingLife(4, level.m_46467_(), d.lands());
                    try (Sfx.As _a = Sfx.as(SLOW_DRAUGHT, key, life)) {
                        // the bead climbs as the wait runs out
                        double t = 1.0 - (d.lands() - level.m_46467_()) / (double) SlowDraught.WAIT_TICKS;
                        // t runs from 0 at casting to 1 at landing: with 20 of 40 ticks left, t is
                        // 0.5 and the bead sits 1.0 above the feet.
                        Sfx.burst(level, d.drinker().m_20182_().m_82520_(0, 0.4 + t * 1.2, 0),
                                0.24, DRAUGHT_AMBER);
                    }
                }
                continue;
            }
            it.remove();
            try (Sfx.As _a = Sfx.as(SLOW_DRAUGHT)) {
                d.drinker().m_5634_(SlowDraught.HEALED);
                Sfx.burst(level, d.drinker().m_20182_().m_82520_(0, 1.4, 0), 1.1, DRAUGHT_AMBER);
                level.m_5594_(null, d.drinker().m_20183_(),
                        SoundEvents.f_11911_, SoundSource.PLAYERS, 0.9f, 1.1f);
            }
            say(d.drinker(), "message.inkwright.slow_draught.arrived");
        }
    }

    // ===== SECOND WIND ==================================================

    private static final class SecondWind implements SpellEffects.Effect {
        static final int HELD = 2400;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The food level at cast becomes the hold's number, which hold() pins every tick;
            // recasting stores the level at that moment.
            int fed = caster.m_36324_().m_38702_();
            take(caster, Hold.Kind.SECOND_WIND, level.m_46467_() + HELD, fed);
            Outline.onBody(level, SECOND_WIND, caster, Outline.Style.SWEEP,
                    SECOND_EMBER, 30);
            Sfx.burst(level, caster.m_20182_().m_82520_(0, 1.0, 0), 1.0, SECOND_EMBER);
            level.m_5594_(null, caster.m_20183_(),
                    SoundEvents.f_11784_, SoundSource.PLAYERS, 0.9f, 1.3f);
            say(caster, "message.inkwright.second_wind.taken");
        }
    }

    // ===== SET BONE =====================================================

    /** Hurts the body a little, then heals it a lot if it still lives. */
    private static final class SetBone implements SpellEffects.Effect {
        static final double REACH = 3.0;
        static final float PRICE = 2.0f;
        static final float HEALED = 12.0f;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            LivingEntity body = touchedOrSelf(level, caster, at, REACH);
            // Damage comes first; if these 2 points kill the body, the heal is skipped.
            body.m_6469_(level.m_269111_().m_269425_(), PRICE);
            Sfx.fractureInAir(level, shown(body, caster, 1.0), sized(body, caster, 0.9), BONE_IVORY);
            level.m_5594_(null, body.m_20183_(),
                    SoundEvents.f_11708_, SoundSource.PLAYERS, 1.0f, 0.7f);
            if (body.m_6084_()) {
                body.m_5634_(HEALED);
                Sfx.burst(level, shown(body, caster, 1.0), sized(body, caster, 1.3), BONE_IVORY);
                level.m_5594_(null, body.m_20183_(),
                        SoundEvents.f_11711_, SoundSource.PLAYERS, 1.0f, 1.4f);
            }
            named(caster, "message.inkwright.set_bone.set", body.m_5446_());
        }
    }

    // ===== NUMB =========================================================

    private static final class Numb implements SpellEffects.Effect {
        static final int HELD = 1200;
        static final double REACH = 3.0;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            LivingEntity body = touchedOrSelf(level, caster, at, REACH);
            take(body, Hold.Kind.NUMB, level.m_46467_() + HELD, 0);
            body.m_21195_(MobEffects.f_19597_);
            // The haze sits at the hands on the caster, shrunk from 0.9 to 0.6.
            Sfx.haze(level, shown(body, caster, 1.0), sized(body, caster, 0.9), NUMB_SLATE, 40);
            Sfx.shockwave(level, body.m_20182_(), 0.9, NUMB_SLATE);
            level.m_5594_(null, body.m_20183_(),
                    SoundEvents.f_12483_, SoundSource.PLAYERS, 1.0f, 0.5f);
            named(caster, "message.inkwright.numb.deadened", body.m_5446_());
        }
    }

    // ===== FEVER ========================================================

    private static final class Fever implements SpellEffects.Effect {
        static final int REACH = 6;
        static final int SHIMMER = 40;
        static final int WAIT = 80;
        static final float SURVIVES = 0.5f;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The zone lasts SHIMMER, 40 ticks, and its expiry in tickStanding breaks the fever at
            // the cast point.
            STOOD.add(new Standing(level.m_46472_(), at,
                    level.m_46467_() + SHIMMER, Standing.Kind.FEVER));
            // Sizes scale with REACH: haze 3.0, scorch 4.2.
            Sfx.haze(level, at.m_82520_(0, 1.0, 0), REACH * 0.5, FEVER_ROSE, SHIMMER);
            Sfx.scorch(level, at, REACH * 0.7, FEVER_ROSE, SHIMMER);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_12030_, SoundSource.PLAYERS, 0.7f, 1.6f);
            say(caster, "message.inkwright.fever.rising");
        }
    }

    // ===== HELD BREATH ==================================================

    private static final class HeldBreath implements SpellEffects.Effect {
        static final int HELD = 2400;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            take(caster, Hold.Kind.HELD_BREATH, level.m_46467_() + HELD, 0);
            // Air is filled at once rather than on the hold's first tick.
            caster.m_20301_(caster.m_6062_());
            Sfx.orbit(level, caster, Orbit.Look.HALO, 0.55, BREATH_TEAL, 40);
            Sfx.shockwave(level, caster.m_20182_(), 0.8, BREATH_TEAL);
            level.m_5594_(null, caster.m_20183_(),
                    SoundEvents.f_11774_, SoundSource.PLAYERS, 0.8f, 0.7f);
            say(caster, "message.inkwright.held_breath.taken");
        }
    }

    // ===== STEADY HAND ==================================================

    /** Grants the caster one steadied cast, spent by the cast code. */
    private static final class SteadyHand implements SpellEffects.Effect {
        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            UUID who = caster.m_20148_();
            // The guarded add means recasting while a grant is unspent still leaves exactly one.
            if (!STEADIED.contains(who)) STEADIED.add(who);
            Sfx.orbit(level, caster, Orbit.Look.WEAVE, 0.5, STEADY_INDIGO, 60);
            Sfx.burst(level, caster.m_20182_().m_82520_(0, 1.2, 0), 0.6, STEADY_INDIGO);
            Sfx.slash(level, caster.m_20182_().m_82520_(0, 1.2, 0), caster.m_20154_(), 0f, 0.9, STEADY_INDIGO);
            level.m_5594_(null, caster.m_20183_(),
                    SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 1.8f);
            say(caster, "message.inkwright.steady_hand.steadied");
        }
    }

    // ===== SLEEP ========================================================

    /** Puts every non-undead mob in reach to sleep. */
    private static final class Sleep implements SpellEffects.Effect {
        static final int REACH = 7;
        static final int HELD = 2400;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int down = 0;
            for (LivingEntity le : level.m_45976_(LivingEntity.class,
                    new AABB(at, at).m_82400_(REACH))) {
                // Skips the caster, bodies whose MobType equals the one named here, and anything
                // that is not a Mob, such as players.
                if (le == caster || le.m_6336_() == MobType.f_21641_
                        || !(le instanceof Mob)) continue;
                // Hold, stillness, ASLEEP flag and cleared target are set together; onJoin relies
                // on the flag to wake mobs reloaded without their hold.
                take(le, Hold.Kind.SLEEP, level.m_46467_() + HELD, 0);
                ((Mob) le).m_21557_(true);
                ((Mob) le).getPersistentData().m_128379_(ASLEEP, true);
                ((Mob) le).m_6710_(null);
                Sfx.haze(level, le.m_20182_().m_82520_(0, 0.5, 0), 0.6, SLEEP_LILAC, 40);
                Sfx.shockwave(level, le.m_20182_(), 0.55, SLEEP_LILAC);
                down++;
            }
            // The zone shockwave is drawn at 0.8 of the reach, 5.6 blocks.
            Sfx.shockwave(level, at, REACH * 0.8, SLEEP_LILAC);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_12212_.m_203334_(), SoundSource.PLAYERS, 0.9f, 0.6f);
            count(caster, "message.inkwright.sleep.lain", down);
        }
    }

    // ===== CONSTITUTION =================================================

    private static final class Constitution implements SpellEffects.Effect {
        static final int HELD = 6000;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // A recast only resets the end to 6000 ticks from now.
            take(caster, Hold.Kind.CONSTITUTION, level.m_46467_() + HELD, 0);
            for (MobEffect e : AILMENTS) caster.m_21195_(e);
            Sfx.orbit(level, caster, Orbit.Look.TEETH, 1.1, CONSTITUTION_GREEN, 60);
            Sfx.shockwave(level, caster.m_20182_(), 1.3, CONSTITUTION_GREEN);
            level.m_5594_(null, caster.m_20183_(),
                    SoundEvents.f_11736_, SoundSource.PLAYERS, 0.6f, 1.6f);
            say(caster, "message.inkwright.constitution.stood");
        }
    }

    // ===== SHOCK ========================================================

    /** Restarts the nearest thing that died within the last WINDOW ticks. */
    private static final class Shock implements SpellEffects.Effect {
        static final int WINDOW = 40;
        static final double REACH = 4.0;
        static final float BACK = 2.0f;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            LivingEntity restarted = null;
            double best = Double.MAX_VALUE;
            for (var en : LATELY_DEAD.entrySet()) {
                LivingEntity le = en.getKey();
                // Only deaths in the casting level count, within WINDOW ticks and strictly inside
                // a 4-block sphere (squared distance under 16); the nearest one wins.
                if (le.m_9236_() != level) continue;
                // A death at tick 1000 qualifies through tick 1040; forgetTheDead drops it at 1041
                // anyway.
                if (level.m_46467_() - en.getValue() > WINDOW) continue;
                double d = le.m_20182_().m_82557_(at);
                if (d < REACH * REACH && d < best) {
                    best = d;
                    restarted = le;
                }
            }
            if (restarted == null) {
                Sfx.arc(level, at, at.m_82520_(0, 1.2, 0), SHOCK_WHITE);
                level.m_5594_(null, BlockPos.m_274446_(at),
                        SoundEvents.f_12516_, SoundSource.PLAYERS, 0.7f, 1.8f);
                say(caster, "message.inkwright.shock.too_late");
                return;
            }
            // Removed before reviving, so one death can be restarted only once.
            LATELY_DEAD.remove(restarted);
            restarted.revive();
            restarted.f_20919_ = 0;
            restarted.f_20916_ = 0;
            // Comes back at BACK, 2 health, not at full.
            restarted.m_21153_(BACK);
            // Re-added to the level if it had already been removed after dying.
            if (restarted.m_213877_()) level.m_7967_(restarted);
            Sfx.arc(level, restarted.m_20182_(), restarted.m_20182_().m_82520_(0, 1.6, 0), SHOCK_WHITE);
            Sfx.burst(level, restarted.m_20182_().m_82520_(0, 1.0, 0), 1.2, SHOCK_WHITE);
            level.m_5594_(null, restarted.m_20183_(),
                    SoundEvents.f_12513_, SoundSource.PLAYERS, 0.8f, 1.4f);
            named(caster, "message.inkwright.shock.restarted", restarted.m_5446_());
        }
    }

    // ===== LONG CONVALESCENCE ===========================================

    /** Lays a zone that heals everything in it and forbids fighting there. */
    private static final class LongConvalescence implements SpellEffects.Effect {
        static final int REACH = 5;
        static final int STANDING = 6000;
        static final float EACH = 1.0f;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Standing s = new Standing(level.m_46472_(), at,
                    level.m_46467_() + STANDING, Standing.Kind.CONVALESCENCE);
            STOOD.add(s);
            // The first pulse comes at once instead of waiting up to 20 ticks for tickStanding.
            holdConvalescence(level, s);
            Sfx.shockwave(level, at, REACH, CONVALESCENCE_GOLD);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_11784_, SoundSource.PLAYERS, 1.0f, 0.8f);
            say(caster, "message.inkwright.long_convalescence.laid");
        }
    }

    /** Blows struck from inside a Long Convalescence zone are cancelled. */
    @SubscribeEvent
    public static void onFightInConvalescence(LivingHurtEvent event) {
        // Only the striker's position is checked, within a 5-block sphere of any Convalescence
        // zone in the same dimension; a striker inside is stopped whether or not the victim is,
        // and one outside can still hit a victim inside.
        if (STOOD.isEmpty()) return;
        if (!(event.getSource().m_7639_() instanceof LivingEntity striker)) return;
        if (!(striker.m_9236_() instanceof ServerLevel level)) return;
        for (Standing s : STOOD) {
            if (s.kind() != Standing.Kind.CONVALESCENCE || !s.dimension().equals(level.m_46472_())) continue;
            if (striker.m_20182_().m_82557_(s.at()) < LongConvalescence.REACH * LongConvalescence.REACH) {
                event.setCanceled(true);
                try (Sfx.As _a = Sfx.as(LONG_CONVALESCENCE)) {
                    Sfx.haze(level, striker.m_20182_().m_82520_(0, 1.0, 0), 0.7, CONVALESCENCE_GOLD, 20);
                }
                return;
            }
        }
    }

    // ===== ADRENALINE ===================================================

    private static final class Adrenaline implements SpellEffects.Effect {
        static final int RUSH = 300;
        static final int CRASH = 1200;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            take(caster, Hold.Kind.ADRENALINE, level.m_46467_() + RUSH, 0);
            // Releasing the crash means a cast during the crash ends it at once.
            release(caster, Hold.Kind.ADRENALINE_CRASH);
            // Full-length effects given at cast; hold() also refreshes 40-tick copies on every
            // tick of the rush.
            caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, RUSH, 1));
            caster.m_7292_(new MobEffectInstance(MobEffects.f_19600_, RUSH, 0));
            Sfx.orbit(level, caster, Orbit.Look.PETALS, 0.9, ADRENALINE_SCARLET, 30);
            Sfx.shell(level, caster, BodyShell.Mode.FLAT, ADRENALINE_SCARLET, 32);
            Sfx.burst(level, caster.m_20182_().m_82520_(0, 1.0, 0), 1.4, ADRENALINE_SCARLET);
            level.m_5594_(null, caster.m_20183_(),
                    SoundEvents.f_12363_, SoundSource.PLAYERS, 0.5f, 1.8f);
            say(caster, "message.inkwright.adrenaline.up");
        }
    }

    // ===== SECOND SKIN ==================================================

    private static final class SecondSkin implements SpellEffects.Effect {
        static final int PLATES = 3;
        static final int HELD = 6000;
        static final float SHED = 0.5f;
        static final float BARE = 2.0f;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // take returns the existing hold on a recast, refilling it to 3 plates and resetting
            // its end.
            Hold worn = take(caster, Hold.Kind.SECOND_SKIN,
                    level.m_46467_() + HELD, PLATES);
            // Drawn now so the shield shows before its first 20-tick redraw.
            skin(level, caster, worn);
            Sfx.orbit(level, caster, Orbit.Look.TEETH, 1.1, PLATE_GREY, 40);
            Sfx.frost(level, caster.m_20182_(), 1.2, PLATE_GREY);
            Sfx.fracture(level, caster.m_20182_().m_82520_(0, 1.0, 0), 0.6, PLATE_GREY);
            level.m_5594_(null, caster.m_20183_(),
                    SoundEvents.f_12200_, SoundSource.PLAYERS, 0.8f, 1.3f);
            count(caster, "message.inkwright.second_skin.on", PLATES);
        }
    }

    // ===== PALSY ========================================================

    private static final class Palsy implements SpellEffects.Effect {
        static final int HELD = 1200;
        static final double REACH = 3.0;
        static final float MISSES = 0.5f;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Uses touched rather than touchedOrSelf, so casting with nobody near cannot palsy the
            // caster.
            LivingEntity body = touched(level, caster, at, REACH);
            if (body == null) {
                Sfx.haze(level, at.m_82520_(0, 0.6, 0), 0.7, PALSY_VIOLET, 30);
                say(caster, "message.inkwright.palsy.nothing");
                return;
            }
            // A recast on a body already palsied resets its end to 1200 ticks from now.
            take(body, Hold.Kind.PALSY, level.m_46467_() + HELD, 0);
            Sfx.haze(level, body.m_20182_().m_82520_(0, 1.1, 0), 0.7, PALSY_VIOLET, 40);
            Sfx.shockwave(level, body.m_20182_(), 0.9, PALSY_VIOLET);
            level.m_5594_(null, body.m_20183_(),
                    SoundEvents.f_12558_, SoundSource.PLAYERS, 0.5f, 1.7f);
            named(caster, "message.inkwright.palsy.shaking", body.m_5446_());
        }
    }

    // ===== CLEAN WOUND ==================================================

    /** Cuts away the first harmful effect on the body at a price in health. */
    private static final class CleanWound implements SpellEffects.Effect {
        static final double REACH = 3.0;
        static final float PRICE = 3.0f;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            LivingEntity body = touchedOrSelf(level, caster, at, REACH);
            MobEffect worst = null;
            // Picks the first effect, in the order the body's effect collection yields them, for
            // which m_19486_ is false; any later ones stay.
            for (MobEffectInstance e : body.m_21220_()) {
                if (!e.m_19544_().m_19486_()) {
                    worst = e.m_19544_();
                    break;
                }
            }
            if (worst == null) {
                Sfx.shockwave(level, body.m_20182_(), 0.6, INCISION_SILVER);
                say(caster, "message.inkwright.clean_wound.nothing");
                return;
            }
            // The price is charged only after something was cut.
            body.m_21195_(worst);
            body.m_6469_(level.m_269111_().m_269425_(), PRICE);
            // The slash faces along Hands.facing on the caster and along the caster's look on
            // anyone else.
            Sfx.slash(level, shown(body, caster, 1.0),
                    body == caster ? Hands.facing(caster) : caster.m_20154_(),
                    0f, sized(body, caster, 0.7), INCISION_SILVER);
            Sfx.burst(level, shown(body, caster, 1.3).m_82520_(0, body == caster ? 0.15 : 0, 0),
                    sized(body, caster, 0.5), INCISION_SILVER);
            level.m_5594_(null, body.m_20183_(),
                    SoundEvents.f_12344_, SoundSource.PLAYERS, 0.7f, 1.6f);
            named(caster, "message.inkwright.clean_wound.cut", body.m_5446_());
        }
    }

    // ===== SOBER ========================================================

    /** Clears every effect from everything in reach. */
    private static final class Sober implements SpellEffects.Effect {
        static final int REACH = 6;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int cleared = 0;
            for (LivingEntity le : level.m_45976_(LivingEntity.class,
                    new AABB(at, at).m_82400_(REACH))) {
                // Counts only bodies that had effects; m_21219_ then removes all of them, helpful
                // ones included.
                if (le.m_21220_().isEmpty()) continue;
                le.m_21219_();
                Sfx.smoke(level, le.m_20182_().m_82520_(0, 1.2, 0), 0.6, SOBER_CLEAR, 30);
                cleared++;
            }
            Sfx.shockwave(level, at, REACH, SOBER_CLEAR);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_11772_, SoundSource.PLAYERS, 0.9f, 0.5f);
            count(caster, "message.inkwright.sober.cleared", cleared);
        }
    }

    // ===== GRAFTED HAND =================================================

    /** Grafts another's severed limb lying nearby onto a player missing
     *  that limb, leaving the graft fresh and the player weakened. */
    private static final class GraftedHand implements SpellEffects.Effect {
        static final double REACH = 3.0;
        static final int RAW = 12000;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            LivingEntity found = touchedOrSelf(level, caster, at, REACH);
            // The recipient must be a ServerPlayer: if the nearest other body is a mob, the cast
            // fails even when the caster could receive.
            if (!(found instanceof ServerPlayer body)) {
                say(caster, "message.inkwright.grafted_hand.nobody");
                return;
            }
            // A player without the Limbs capability is turned away with the same message.
            Limbs limbs = body.getCapability(Limbs.LIMBS).orElse(null);
            if (limbs == null) {
                say(caster, "message.inkwright.grafted_hand.nobody");
                return;
            }
            // a usable limb belongs to someone else, and is one the recipient
            // lacks and has no wrought replacement for; dropped items first
            Entity itemVessel = null;
            Limb itemLimb = null;
            // Dropped limb items are searched first and the first one passing all four checks
            // wins; SeveredLimbEntity bodies are searched only if no item does.
            for (ItemEntity ie : level.m_6443_(ItemEntity.class,
                    new AABB(at, at).m_82400_(REACH),
                    e -> e.m_32055_().m_41720_() instanceof SeveredLimbItem)) {
                UUID owner = SeveredLimbItem.ownerOf(ie.m_32055_());
                Limb limb = SeveredLimbItem.limbOf(ie.m_32055_());
                if (owner == null || limb == null) continue;
                if (owner.equals(body.m_20148_())) continue;
                if (limbs.has(limb)) continue;
                if (limbs.isWrought(limb)) continue;
                itemVessel = ie;
                itemLimb = limb;
                break;
            }
            Entity limbVessel = itemVessel;
            Limb limbNamed = itemLimb;
            if (limbVessel == null) {
                for (SeveredLimbEntity seen : level.m_45976_(
                        SeveredLimbEntity.class,
                        new AABB(at, at).m_82400_(REACH))) {
                    UUID owner = seen.ownerId();
                    Limb limb = seen.limb();
                    if (owner == null || limb == null) continue;
                    if (owner.equals(body.m_20148_())) continue;
                    if (limbs.has(limb)) continue;
                    if (limbs.isWrought(limb)) continue;
                    limbVessel = seen;
                    limbNamed = limb;
                    break;
                }
            }
            if (limbVessel == null) {
                say(caster, "message.inkwright.grafted_hand.no_limb");
                return;
            }
            // Discards whichever entity carried the limb before restoring it.
            limbVessel.m_146870_();
            limbs.restore(limbNamed);
            // The graft stays fresh for RAW, 12000 ticks, the same length as the effect applied
            // next.
            limbs.markFresh(level.m_46467_() + RAW);
            body.m_7292_(new MobEffectInstance(
                    MobEffects.f_19613_, RAW, 0, true, true));
            // Sent after the change so the client sees the restored limb.
            InkwrightNetwork.syncLimbs(body);
            Sfx.smoke(level, body.m_20182_().m_82520_(0, 1.1, 0), 0.8, GRAFT_LIVER, 60);
            Sfx.fracture(level, body.m_20182_().m_82520_(0, 1.1, 0), 0.9, GRAFT_LIVER);
            Sfx.shockwave(level, body.m_20182_(), 1.1, GRAFT_LIVER);
            level.m_5594_(null, body.m_20183_(),
                    SoundEvents.f_11968_, SoundSource.PLAYERS, 1.0f, 0.6f);
            named(caster, "message.inkwright.grafted_hand.took", body.m_5446_());
        }
    }

    // ===== MARROW =======================================================

    /** Lends extra max health for HELD ticks; when it lapses a smaller
     *  max-health debt stands for OWED ticks. */
    private static final class Marrow implements SpellEffects.Effect {
        static final int HELD = 12000;
        static final int OWED = 12000;
        static final double LOAN = 6.0;
        static final double DEBT = 2.0;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            var health = caster.m_21051_(Attributes.f_22276_);
            // With no max-health attribute the cast does nothing and says nothing.
            if (health == null) return;
            // Clears any loan or debt modifier and drops a running debt hold, so a cast during the
            // debt cancels it and a recast during the loan restarts it.
            unMarrow(caster);
            release(caster, Hold.Kind.MARROW_DEBT);
            // The ADDITION modifier raises max health by 6 without raising current health.
            health.m_22118_(new AttributeModifier(
                    MARROW_LOAN_ID, "inkwright.marrow.loan", LOAN,
                    AttributeModifier.Operation.ADDITION));
            take(caster, Hold.Kind.MARROW, level.m_46467_() + HELD, 0);
            Sfx.orbit(level, caster, Orbit.Look.HALO, 0.95, MARROW_CREAM, 60);
            Sfx.shell(level, caster, BodyShell.Mode.FLAT, MARROW_GOLD, 50);
            Sfx.burst(level, caster.m_20182_().m_82520_(0, 1.0, 0), 1.0, MARROW_CREAM);
            Sfx.arc(level, caster.m_20182_(), caster.m_20182_().m_82520_(0, 2.6, 0), MARROW_CREAM);
            level.m_5594_(null, caster.m_20183_(),
                    SoundEvents.f_11711_, SoundSource.PLAYERS, 0.9f, 0.8f);
            say(caster, "message.inkwright.marrow.grown");
        }
    }

    // ===== WAKING NERVE ==================================================

    /** Tells the caster a body's health and its first harmful effect, or
     *  whether it is wounded or sound. */
    private static final class WakingNerve implements SpellEffects.Effect {
        static final double REACH = 3.0;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            LivingEntity body = touchedOrSelf(level, caster, at, REACH);
            // Everything, visuals included, happens only for a ServerPlayer caster.
            if (caster instanceof ServerPlayer sp) {
                // Health is rounded up and max truncated: 13.2 of 20 reads as 14 of 20.
                sp.m_5661_(Component.m_237110_(
                        "message.inkwright.waking_nerve.reading", body.m_5446_(),
                        (int) Math.ceil(body.m_21223_()), (int) body.m_21233_()), false);
                // Same first-harmful-effect pick as CleanWound, carried into the message through
                // the effect's description key.
                String ailment = null;
                for (MobEffectInstance e : body.m_21220_()) {
                    if (!e.m_19544_().m_19486_()) {
                        ailment = e.m_19544_().m_19481_();
                        break;
                    }
                }
                // An ailment takes precedence over being wounded; wounded means strictly under
                // half, so 9.9 of 20 is wounded and 10 is sound.
                if (ailment != null) {
                    sp.m_5661_(Component.m_237110_(
                            "message.inkwright.waking_nerve.ailing",
                            Component.m_237115_(ailment)), false);
                } else if (body.m_21223_() < body.m_21233_() * 0.5f) {
                    sp.m_5661_(Component.m_237115_(
                            "message.inkwright.waking_nerve.wounded"), false);
                } else {
                    sp.m_5661_(Component.m_237115_(
                            "message.inkwright.waking_nerve.sound"), false);
                }
                // The VEINS outline is drawn on the body, then an arc from it back to the caster.
                Outline.onBody(level, WAKING_NERVE, body, Outline.Style.VEINS, NERVE_YELLOW, 40);
                Sfx.arc(level, body.m_20182_().m_82520_(0, 1.2, 0), caster.m_20182_().m_82520_(0, 1.4, 0), NERVE_YELLOW);
                Sfx.burst(level, body.m_20182_().m_82520_(0, 0.9, 0), 0.35, NERVE_YELLOW);
                level.m_5594_(null, body.m_20183_(),
                        SoundEvents.f_144052_, SoundSource.PLAYERS, 0.7f, 1.5f);
            }
        }
    }

    // ===== RIGOR ========================================================

    /** Lays a zone in which dropped items cannot be picked up. */
    private static final class Rigor implements SpellEffects.Effect {
        static final int REACH = 6;
        /**
         * 72000 ticks of standing, relocked every 20 ticks by holdRigor.
         */
        static final int STANDING = 72000;
        static final int LOCKED = Short.MAX_VALUE;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            STOOD.add(new Standing(level.m_46472_(), at,
                    level.m_46467_() + STANDING, Standing.Kind.RIGOR));
            int held = 0;
            for (ItemEntity ie : level.m_45976_(ItemEntity.class,
                    new AABB(at, at).m_82400_(REACH))) {
                // Items already in reach are locked at once and counted; later arrivals are caught
                // by holdRigor.
                ie.m_32010_(LOCKED);
                held++;
            }
            Sfx.frost(level, at, REACH * 0.8, RIGOR_GREY);
            Sfx.shockwave(level, at, REACH, RIGOR_GREY);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_11711_, SoundSource.PLAYERS, 1.0f, 0.4f);
            count(caster, "message.inkwright.rigor.stiffened", held);
        }
    }
}
