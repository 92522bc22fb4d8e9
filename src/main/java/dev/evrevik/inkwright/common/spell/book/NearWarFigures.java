/*
 * Runs a book of close-combat spells on the server. Each figure is registered with its glyphs and
 * drawn strokes, and install pairs it with an effect object. Placing a figure either acts at once
 * (the half step, sweep, disarm and underhand) or leaves state behind: a Held mark in HELD, a
 * killing ground in STOOD, or a grapple in Grapple's static lists. The server tick handler expires
 * marks, drives grapple hauls and reels, makes marks act, and lands blows queued in OWED. The
 * attack, hurt, knockback, shield, death and heal handlers read the marks to cancel, scale, delay
 * or echo blows. All of this state is static, shared across levels and cleared when the server
 * stops.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Effek;
import dev.evrevik.inkwright.common.spell.Ground;
import dev.evrevik.inkwright.common.spell.GroundDecal;
import dev.evrevik.inkwright.common.spell.Hands;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "inkwright")
public final class NearWarFigures {

    /**
     * Never constructed. All state is static, and each effect is a nested class created once in
     * install.
     */
    private NearWarFigures() {}

    /**
     * Ink values handed to the Sfx drawing calls. Each figure draws with its own, and some use
     * more than one: the killing ground uses both KILLING_DARK and KILLING_CRIMSON.
     */
    private static final int STEP_BLUR = -5192488;
    private static final int RIPOSTE_STEEL = -4142896;
    private static final int BRACER_GOLD = -1525688;
    private static final int GRAPPLE_IRON = -7567232;
    private static final int WRESTLE_TAN = -4157344;
    private static final int FOUL_GREEN = -8614840;
    private static final int TWOCUT_WHITE = -985864;
    private static final int SHIELD_SPLINTER = -5731232;
    private static final int GUARD_SHELL = -10454884;
    private static final int DISARM_SILVER = -3090208;
    private static final int HEAVY_ORANGE = -2066384;
    private static final int SWEEP_DUST = -4937588;
    private static final int STOPPED_FROST = -5714720;
    private static final int UNDERHAND_DARK = -12043184;
    private static final int RUSH_RED = -4179928;
    private static final int BIND_COPPER = -5214136;
    private static final int CRACK_GREY = -7300960;
    private static final int BACKHAND_PLUM = -8365968;
    private static final int LOCKED_IRON = -9406336;
    private static final int KILLING_DARK = -11786192;
    private static final int KILLING_CRIMSON = -2092996;
    private static final int VEIN_CRIMSON = -6805448;
    private static final int PARRY_GLASS = -2036492;

    /**
     * Every figure is registered when this class loads, with a name, a bearing glyph, a verb
     * glyph, a list of temper glyphs and the strokes that draw it. The name is also the key
     * install passes to Reading.formatEffect, so the two must stay equal. This one pairs the self
     * bearing with the move verb and is run by HalfStep.
     */
    public static final Spell HALF_STEP = ModSpells.register("half_step",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.circle(-0.62f, -0.62f, 0.13f),
                    Stroke.polyline(-0.62f, -0.49f, -0.62f, -0.38f),
                    Stroke.polyline(-0.62f, -0.38f, -0.62f, 0.14f),
                    Stroke.polyline(-0.62f, -0.28f, -0.84f, -0.10f),
                    Stroke.polyline(-0.84f, -0.10f, -0.90f, 0.16f),
                    Stroke.polyline(-0.90f, 0.16f, -0.98f, 0.24f),
                    Stroke.polyline(-0.62f, -0.28f, -0.40f, -0.10f),
                    Stroke.polyline(-0.40f, -0.10f, -0.34f, 0.16f),
                    Stroke.polyline(-0.34f, 0.16f, -0.26f, 0.24f),
                    Stroke.polyline(-0.62f, 0.14f, -0.74f, 0.44f),
                    Stroke.polyline(-0.74f, 0.44f, -0.78f, 0.74f),
                    Stroke.polyline(-0.62f, 0.14f, -0.50f, 0.44f),
                    Stroke.polyline(-0.50f, 0.44f, -0.46f, 0.74f),
                    Stroke.circle(0.24f, -0.62f, 0.13f),
                    Stroke.polyline(0.24f, -0.49f, 0.24f, -0.38f),
                    Stroke.polyline(0.24f, -0.38f, 0.24f, 0.14f),
                    Stroke.polyline(0.24f, 0.14f, 0.12f, 0.44f),
                    Stroke.polyline(0.12f, 0.44f, 0.08f, 0.74f),
                    Stroke.polyline(0.24f, 0.14f, 0.36f, 0.44f),
                    Stroke.polyline(0.36f, 0.44f, 0.40f, 0.74f),
                    // The dash.
                    Stroke.polyline(-0.24f, -0.24f, 0.62f, -0.24f),
                    Stroke.polyline(0.62f, -0.24f, 0.86f, -0.34f),
                    Stroke.polyline(0.86f, -0.34f, 0.94f, -0.20f),
                    Stroke.polyline(-0.62f, 0.88f, 0.24f, 0.88f),
                    Stroke.polyline(-0.62f, 0.80f, -0.62f, 0.96f),
                    Stroke.polyline(0.24f, 0.80f, 0.24f, 0.96f),
                    Stroke.polyline(-0.94f, -0.94f, -0.70f, -0.94f)));

    /**
     * Self bearing, sever verb and delay temper. Riposte arms a mark that onHurt turns into a
     * doubled blow owed back to the striker.
     */
    public static final Spell RIPOSTE = ModSpells.register("riposte",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_SEVER,
            List.of(ModGlyphs.TEMPER_DELAY),
            List.of(
                    Stroke.circle(-0.40f, -0.50f, 0.14f),
                    Stroke.polyline(-0.40f, -0.36f, -0.40f, 0.24f),
                    Stroke.polyline(-0.62f, -0.10f, -0.18f, -0.10f),
                    Stroke.polyline(-0.40f, 0.24f, -0.56f, 0.66f),
                    Stroke.polyline(-0.40f, 0.24f, -0.24f, 0.66f),
                    Stroke.polyline(0.20f, -0.60f, 0.62f, -0.20f),
                    Stroke.polyline(0.28f, -0.68f, 0.70f, -0.28f),
                    Stroke.polyline(0.20f, -0.60f, 0.14f, -0.44f),
                    Stroke.polyline(0.62f, -0.20f, 0.78f, -0.26f),
                    Stroke.polyline(0.10f, 0.30f, 0.10f, 0.52f),
                    Stroke.polyline(0.34f, 0.30f, 0.34f, 0.52f)));

    /**
     * Run by Bracer. The mark it holds is spent in onShieldBlock, which cancels the next shield
     * block against the caster's blow.
     */
    public static final Spell BRACER = ModSpells.register("bracer",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    Stroke.circle(-0.88f, 0.30f, 0.10f),
                    Stroke.polyline(-0.88f, 0.20f, -0.88f, 0.40f),
                    Stroke.polyline(-0.88f, 0.30f, -0.56f, 0.28f),
                    Stroke.circle(-0.50f, 0.28f, 0.09f),
                    Stroke.polyline(-0.44f, 0.28f, 0.06f, 0.20f),
                    Stroke.polyline(0.06f, 0.20f, 0.20f, 0.14f),
                    Stroke.polyline(0.20f, 0.14f, 0.26f, 0.24f),
                    Stroke.polyline(0.20f, 0.14f, 0.26f, 0.04f),
                    Stroke.polyline(-0.42f, 0.14f, 0.06f, 0.06f),
                    Stroke.polyline(-0.42f, 0.40f, 0.06f, 0.32f),
                    Stroke.polyline(-0.34f, 0.13f, -0.34f, 0.39f),
                    Stroke.polyline(-0.22f, 0.11f, -0.22f, 0.37f),
                    Stroke.polyline(-0.10f, 0.09f, -0.10f, 0.35f),
                    Stroke.polyline(0.02f, 0.07f, 0.02f, 0.33f),
                    Stroke.polyline(-0.42f, 0.14f, -0.42f, 0.40f),
                    Stroke.polyline(0.06f, 0.06f, 0.06f, 0.32f),
                    Stroke.polyline(0.40f, -0.60f, 0.40f, -0.10f),
                    Stroke.polyline(0.40f, 0.02f, 0.40f, 0.30f),
                    Stroke.polyline(0.40f, 0.42f, 0.40f, 0.70f),
                    Stroke.polyline(0.28f, -0.60f, 0.52f, -0.60f),
                    Stroke.polyline(0.28f, 0.70f, 0.52f, 0.70f),
                    Stroke.polyline(0.52f, -0.30f, 0.76f, -0.44f),
                    Stroke.polyline(0.52f, 0.50f, 0.76f, 0.64f),
                    Stroke.polyline(0.56f, 0.10f, 0.86f, 0.10f),
                    Stroke.circle(0.66f, 0.16f, 0.10f),
                    Stroke.polyline(0.66f, 0.16f, 0.86f, 0.22f),
                    Stroke.polyline(0.86f, 0.22f, 0.94f, 0.14f),
                    Stroke.polyline(0.86f, 0.22f, 0.94f, 0.30f),
                    Stroke.polyline(-0.94f, 0.86f, 0.94f, 0.86f),
                    Stroke.polyline(-0.88f, -0.86f, -0.50f, -0.86f),
                    Stroke.polyline(-0.30f, -0.86f, 0.08f, -0.86f),
                    Stroke.polyline(0.28f, -0.86f, 0.66f, -0.86f),
                    Stroke.polyline(-0.94f, -0.60f, -0.70f, -0.60f)));

    /**
     * One of two figures with an empty temper list; BIND_WEAPON is the other. Its bolt bearing
     * goes with Grapple.boltReach, which reports 32 blocks.
     */
    public static final Spell GRAPPLE = ModSpells.register("grapple",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_MOVE,
            List.of(),
            List.of(
                    Stroke.arc(-0.70f, 0.0f, 0.20f, 200f, 220f),
                    Stroke.polyline(-0.70f, -0.20f, -0.70f, -0.40f),
                    Stroke.polyline(-0.50f, 0.0f, 0.40f, 0.0f),
                    Stroke.circle(0.62f, -0.10f, 0.14f),
                    Stroke.polyline(0.62f, 0.04f, 0.62f, 0.50f),
                    Stroke.polyline(0.62f, 0.50f, 0.48f, 0.80f),
                    Stroke.polyline(0.62f, 0.50f, 0.76f, 0.80f),
                    Stroke.polyline(0.86f, 0.00f, 0.62f, 0.00f)));

    /**
     * Touch bearing with the bind verb. Wrestler ties the caster and the touched body with a
     * WRESTLED mark on each that names the other.
     */
    public static final Spell WRESTLER = ModSpells.register("wrestler",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    Stroke.circle(0.0f, 0.0f, 0.62f),
                    Stroke.circle(-0.34f, -0.34f, 0.12f),
                    Stroke.polyline(-0.34f, -0.22f, -0.20f, 0.20f),
                    Stroke.circle(0.34f, -0.34f, 0.12f),
                    Stroke.polyline(0.34f, -0.22f, 0.20f, 0.20f),
                    Stroke.polyline(-0.20f, 0.20f, 0.20f, 0.20f),
                    Stroke.polyline(-0.20f, -0.02f, 0.20f, -0.02f),
                    Stroke.polyline(-0.20f, 0.20f, -0.40f, 0.54f),
                    Stroke.polyline(0.20f, 0.20f, 0.40f, 0.54f),
                    Stroke.polyline(-0.94f, 0.86f, 0.94f, 0.86f)));

    /**
     * Run by FoulBlow: a small cut plus a FOULED mark, under which the struck body's own blows are
     * softened in onHurt.
     */
    public static final Spell FOUL_BLOW = ModSpells.register("foul_blow",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_SEVER,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.circle(-0.86f, -0.62f, 0.10f),
                    Stroke.polyline(-0.86f, -0.72f, -0.86f, -0.90f),
                    Stroke.polyline(-0.86f, -0.52f, -0.60f, -0.20f),
                    Stroke.circle(-0.56f, -0.14f, 0.09f),
                    Stroke.polyline(-0.52f, -0.06f, -0.20f, 0.16f),
                    Stroke.circle(-0.16f, 0.20f, 0.08f),
                    Stroke.polyline(-0.10f, 0.24f, 0.10f, 0.34f),
                    Stroke.polyline(0.10f, 0.34f, 0.18f, 0.44f),
                    Stroke.polyline(0.10f, 0.34f, 0.22f, 0.30f),
                    Stroke.polyline(0.10f, 0.34f, 0.16f, 0.46f),
                    Stroke.polyline(-0.68f, -0.26f, -0.44f, -0.02f),
                    Stroke.polyline(-0.68f, -0.02f, -0.44f, -0.26f),
                    Stroke.arc(-0.56f, -0.14f, 0.20f, 0.0f, 300.0f),
                    Stroke.circle(0.34f, -0.42f, 0.24f),
                    Stroke.polyline(0.34f, -0.66f, 0.34f, -0.18f),
                    Stroke.polyline(0.10f, -0.42f, 0.58f, -0.42f),
                    Stroke.polyline(0.18f, -0.58f, 0.50f, -0.26f),
                    Stroke.polyline(0.18f, -0.26f, 0.50f, -0.58f),
                    Stroke.polyline(0.62f, -0.30f, 0.86f, -0.22f),
                    Stroke.polyline(0.86f, -0.22f, 0.90f, -0.10f),
                    Stroke.polyline(0.62f, -0.30f, 0.68f, -0.44f),
                    Stroke.polyline(-0.94f, 0.72f, 0.94f, 0.72f),
                    Stroke.polyline(0.62f, 0.60f, 0.62f, 0.84f),
                    Stroke.polyline(0.94f, 0.60f, 0.94f, 0.84f),
                    Stroke.polyline(0.62f, 0.72f, 0.94f, 0.72f),
                    Stroke.polyline(0.36f, 0.90f, 0.60f, 0.90f),
                    Stroke.polyline(-0.94f, -0.92f, -0.70f, -0.92f),
                    Stroke.polyline(-0.50f, -0.92f, -0.26f, -0.92f),
                    Stroke.polyline(-0.06f, -0.92f, 0.18f, -0.92f)));

    /**
     * Run by TwoCuts. onHurt spends the mark by landing a second hurt with the same source and
     * amount as the first.
     */
    public static final Spell TWO_CUTS = ModSpells.register("two_cuts",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_SEVER,
            List.of(ModGlyphs.TEMPER_SPLIT),
            List.of(
                    Stroke.polyline(-0.70f, -0.50f, 0.50f, 0.30f),
                    Stroke.polyline(-0.50f, 0.40f, 0.70f, -0.40f),
                    Stroke.circle(0.0f, -0.06f, 0.20f),
                    Stroke.polyline(-0.70f, -0.50f, -0.80f, -0.34f),
                    Stroke.polyline(-0.50f, 0.40f, -0.64f, 0.30f),
                    Stroke.polyline(0.50f, 0.30f, 0.62f, 0.44f),
                    Stroke.polyline(0.70f, -0.40f, 0.80f, -0.26f),
                    Stroke.polyline(-0.94f, 0.72f, -0.40f, 0.72f),
                    Stroke.polyline(0.40f, 0.72f, 0.94f, 0.72f)));

    /**
     * Run by ShieldBreak, which empties the stack of the item in use or, failing that, the offhand
     * stack.
     */
    public static final Spell SHIELD_BREAK = ModSpells.register("shield_break",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_UNMAKE,
            List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    // Broken shield on the left: two uprights...
                    Stroke.polyline(-0.50f, -0.70f, -0.50f, 0.30f),
                    Stroke.polyline(-0.24f, -0.70f, -0.24f, 0.30f),
                    // ...top and bottom rails...
                    Stroke.polyline(-0.50f, -0.70f, -0.24f, -0.70f),
                    Stroke.polyline(-0.50f, 0.30f, -0.24f, 0.30f),
                    // ...two cleaving splits...
                    Stroke.polyline(-0.50f, -0.40f, -0.24f, -0.40f),
                    Stroke.polyline(-0.50f, 0.00f, -0.24f, 0.00f),
                    // ...and the jagged tears beside them.
                    Stroke.polyline(-0.24f, -0.50f, -0.02f, -0.56f),
                    Stroke.polyline(-0.02f, -0.56f, 0.02f, -0.36f),
                    Stroke.polyline(-0.24f, -0.10f, -0.02f, -0.16f),
                    Stroke.polyline(-0.02f, -0.16f, 0.02f, 0.04f),
                    // The sundering burst: eight arcs around a crossed centre.
                    Stroke.arc(0.34f, -0.16f, 0.42f, 0.0f, 34.0f),
                    Stroke.arc(0.38f, -0.10f, 0.46f, 45.0f, 34.0f),
                    Stroke.arc(0.30f, -0.22f, 0.50f, 90.0f, 34.0f),
                    Stroke.arc(0.42f, -0.20f, 0.54f, 135.0f, 34.0f),
                    Stroke.arc(0.26f, -0.10f, 0.58f, 180.0f, 34.0f),
                    Stroke.arc(0.44f, -0.06f, 0.62f, 225.0f, 34.0f),
                    Stroke.arc(0.22f, -0.24f, 0.66f, 270.0f, 34.0f),
                    Stroke.arc(0.48f, -0.26f, 0.70f, 315.0f, 34.0f),
                    Stroke.circle(0.34f, -0.16f, 0.10f),
                    Stroke.polyline(0.34f, -0.26f, 0.34f, -0.06f),
                    Stroke.polyline(0.24f, -0.16f, 0.44f, -0.16f),
                    // The shards flung outward...
                    Stroke.polyline(0.66f, 0.30f, 0.90f, 0.48f),
                    Stroke.polyline(0.62f, -0.62f, 0.86f, -0.80f),
                    Stroke.polyline(0.06f, 0.44f, -0.14f, 0.62f),
                    Stroke.polyline(0.16f, -0.62f, 0.02f, -0.82f),
                    // ...and the shield's foot.
                    Stroke.polyline(-0.50f, 0.30f, -0.62f, 0.52f),
                    Stroke.polyline(-0.24f, 0.30f, -0.12f, 0.52f),
                    Stroke.polyline(-0.62f, 0.52f, -0.56f, 0.64f),
                    Stroke.polyline(-0.12f, 0.52f, -0.18f, 0.64f),
                    Stroke.polyline(-0.94f, 0.86f, 0.94f, 0.86f),
                    Stroke.polyline(-0.94f, -0.90f, -0.60f, -0.90f),
                    Stroke.polyline(-0.40f, -0.90f, -0.06f, -0.90f),
                    Stroke.polyline(0.14f, -0.90f, 0.48f, -0.90f),
                    Stroke.polyline(0.68f, -0.90f, 0.94f, -0.90f)));

    /**
     * Run by InsideGuard. onHurt reads the mark to turn blows struck from two blocks or less and
     * to double blows from farther out.
     */
    public static final Spell INSIDE_GUARD = ModSpells.register("inside_guard",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.circle(0.0f, 0.0f, 0.30f),
                    Stroke.circle(0.0f, 0.0f, 0.10f),
                    Stroke.polyline(-0.86f, -0.50f, -0.28f, -0.16f),
                    Stroke.polyline(-0.94f, -0.36f, -0.34f, -0.02f),
                    Stroke.polyline(0.86f, -0.50f, 0.28f, -0.16f),
                    Stroke.polyline(0.94f, -0.36f, 0.34f, -0.02f),
                    Stroke.polyline(-0.34f, 0.30f, -0.24f, 0.20f),
                    Stroke.polyline(0.34f, 0.30f, 0.24f, 0.20f),
                    Stroke.polyline(-0.94f, 0.80f, 0.94f, 0.80f)));

    /**
     * Bolt bearing with the move verb. Disarm moves the main-hand stack into a dropped item four
     * blocks behind the touched body.
     */
    public static final Spell DISARM = ModSpells.register("disarm",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.arc(-0.66f, 0.30f, 0.24f, 200f, 140f),
                    Stroke.polyline(-0.88f, 0.28f, -0.92f, 0.06f),
                    Stroke.polyline(-0.92f, 0.06f, -0.86f, -0.12f),
                    Stroke.polyline(-0.76f, 0.26f, -0.80f, 0.02f),
                    Stroke.polyline(-0.80f, 0.02f, -0.74f, -0.18f),
                    Stroke.polyline(-0.64f, 0.26f, -0.66f, 0.00f),
                    Stroke.polyline(-0.66f, 0.00f, -0.60f, -0.20f),
                    Stroke.polyline(-0.52f, 0.26f, -0.52f, 0.02f),
                    Stroke.polyline(-0.52f, 0.02f, -0.46f, -0.16f),
                    Stroke.polyline(-0.44f, 0.32f, -0.34f, 0.16f),
                    Stroke.polyline(-0.34f, 0.16f, -0.30f, 0.02f),
                    Stroke.arc(0.0f, 0.34f, 0.72f, 200f, 40f),
                    Stroke.arc(0.0f, 0.34f, 0.72f, 250f, 40f),
                    Stroke.arc(0.0f, 0.34f, 0.72f, 300f, 40f),
                    Stroke.arc(0.0f, 0.34f, 0.72f, 350f, 30f),
                    Stroke.polyline(0.56f, -0.30f, 0.82f, -0.62f),
                    Stroke.polyline(0.82f, -0.62f, 0.90f, -0.52f),
                    Stroke.polyline(0.50f, -0.20f, 0.66f, -0.08f),
                    Stroke.polyline(0.50f, -0.20f, 0.40f, -0.34f),
                    Stroke.polyline(0.50f, -0.20f, 0.36f, -0.06f),
                    Stroke.polyline(0.36f, -0.06f, 0.28f, 0.04f),
                    Stroke.circle(0.24f, 0.10f, 0.06f),
                    Stroke.polyline(-0.94f, 0.78f, 0.94f, 0.78f),
                    Stroke.polyline(0.30f, 0.78f, 0.38f, 0.90f),
                    Stroke.polyline(0.54f, 0.78f, 0.62f, 0.90f),
                    Stroke.polyline(-0.94f, -0.90f, -0.60f, -0.90f),
                    Stroke.polyline(-0.40f, -0.90f, -0.06f, -0.90f),
                    Stroke.polyline(0.70f, -0.90f, 0.94f, -0.90f)));

    /**
     * Self bearing with the kindle verb. HeavyHand holds a one-use mark that onKnockBack spends.
     */
    public static final Spell HEAVY_HAND = ModSpells.register("heavy_hand",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    Stroke.polyline(-0.94f, 0.62f, 0.94f, 0.62f),
                    Stroke.circle(-0.20f, 0.10f, 0.13f),
                    Stroke.polyline(-0.20f, 0.23f, -0.20f, 0.50f),
                    Stroke.polyline(-0.20f, 0.50f, -0.34f, 0.60f),
                    Stroke.circle(0.62f, -0.50f, 0.13f),
                    Stroke.polyline(0.62f, -0.37f, 0.62f, -0.10f),
                    Stroke.polyline(0.62f, -0.10f, 0.76f, 0.02f),
                    Stroke.polyline(-0.20f, 0.62f, -0.20f, 0.50f),
                    Stroke.polyline(0.62f, 0.62f, 0.62f, -0.10f),
                    Stroke.polyline(-0.94f, -0.80f, -0.40f, -0.80f)));

    /**
     * One of two figures with a zone bearing; LOCKED_STEP is the other. Sweep acts on every living
     * body in a box around the placement.
     */
    public static final Spell SWEEP = ModSpells.register("sweep",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_SPLIT),
            List.of(
                    Stroke.circle(-0.80f, -0.50f, 0.10f),
                    Stroke.polyline(-0.80f, -0.40f, -0.80f, -0.04f),
                    Stroke.polyline(-0.80f, -0.04f, -0.88f, 0.22f),
                    Stroke.polyline(-0.80f, -0.04f, -0.72f, 0.22f),
                    Stroke.circle(-0.44f, -0.40f, 0.10f),
                    Stroke.polyline(-0.44f, -0.30f, -0.30f, -0.02f),
                    Stroke.polyline(-0.30f, -0.02f, -0.36f, 0.24f),
                    Stroke.polyline(-0.30f, -0.02f, -0.20f, 0.22f),
                    Stroke.circle(-0.02f, -0.22f, 0.10f),
                    Stroke.polyline(-0.02f, -0.16f, 0.24f, 0.02f),
                    Stroke.polyline(0.24f, 0.02f, 0.22f, 0.28f),
                    Stroke.polyline(0.24f, 0.02f, 0.38f, 0.20f),
                    Stroke.circle(0.34f, 0.06f, 0.10f),
                    Stroke.polyline(0.42f, 0.10f, 0.76f, 0.18f),
                    Stroke.polyline(0.76f, 0.18f, 0.80f, 0.40f),
                    Stroke.polyline(0.76f, 0.18f, 0.90f, 0.30f),
                    Stroke.circle(-0.62f, 0.46f, 0.10f),
                    Stroke.polyline(-0.52f, 0.48f, -0.10f, 0.48f),
                    Stroke.polyline(-0.10f, 0.48f, -0.02f, 0.62f),
                    Stroke.polyline(-0.10f, 0.48f, -0.04f, 0.36f),
                    Stroke.polyline(-0.80f, -0.26f, -0.94f, -0.14f),
                    Stroke.polyline(-0.30f, -0.02f, -0.44f, 0.14f),
                    Stroke.polyline(0.24f, 0.02f, 0.10f, 0.20f),
                    Stroke.polyline(-0.10f, 0.48f, -0.24f, 0.62f),
                    Stroke.polyline(-0.94f, 0.70f, 0.94f, 0.70f),
                    Stroke.polyline(0.94f, 0.70f, 0.80f, 0.60f),
                    Stroke.polyline(0.94f, 0.70f, 0.80f, 0.80f),
                    Stroke.polyline(-0.70f, 0.70f, -0.66f, 0.84f),
                    Stroke.polyline(-0.28f, 0.70f, -0.24f, 0.84f),
                    Stroke.polyline(0.14f, 0.70f, 0.18f, 0.84f),
                    Stroke.polyline(0.56f, 0.70f, 0.60f, 0.84f),
                    Stroke.arc(-0.80f, 0.30f, 0.14f, 200f, 140f),
                    Stroke.arc(-0.30f, 0.32f, 0.14f, 200f, 140f),
                    Stroke.arc(0.24f, 0.34f, 0.14f, 200f, 140f),
                    Stroke.arc(0.76f, 0.46f, 0.14f, 200f, 140f),
                    Stroke.polyline(-0.94f, 0.94f, 0.94f, 0.94f)));

    /**
     * Touch bearing, bind verb and delay temper. StoppedBlade marks the touched body, and onAttack
     * cancels its next swing and queues it to land 40 ticks later.
     */
    public static final Spell STOPPED_BLADE = ModSpells.register("stopped_blade",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_DELAY),
            List.of(
                    // Small arc blade...
                    Stroke.arc(-0.30f, 0.0f, 0.66f, 200f, 70f),
                    Stroke.polyline(-0.30f, 0.0f, -0.92f, 0.24f),
                    Stroke.polyline(-0.92f, 0.24f, -0.86f, 0.40f),
                    Stroke.polyline(-0.62f, -0.44f, -0.50f, -0.30f),
                    Stroke.polyline(-0.80f, -0.20f, -0.64f, -0.14f),
                    // ...broken off into three short arcs...
                    Stroke.arc(-0.30f, 0.0f, 0.66f, 280f, 20f),
                    Stroke.arc(-0.30f, 0.0f, 0.66f, 310f, 20f),
                    Stroke.arc(-0.30f, 0.0f, 0.66f, 340f, 20f),
                    // ...and three upright marks.
                    Stroke.polyline(0.50f, 0.40f, 0.50f, 0.62f),
                    Stroke.polyline(0.66f, 0.40f, 0.66f, 0.62f),
                    Stroke.polyline(0.82f, 0.40f, 0.82f, 0.62f),
                    Stroke.polyline(-0.94f, 0.80f, 0.94f, 0.80f)));

    /**
     * Run by Underhand, which deals BITE times UNDERHAND_TIMES only when the caster stands outside
     * the touched body's forward half-plane.
     */
    public static final Spell UNDERHAND = ModSpells.register("underhand",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_SEVER,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.circle(0.36f, -0.50f, 0.17f),
                    Stroke.polyline(0.46f, -0.56f, 0.52f, -0.58f),
                    Stroke.polyline(0.46f, -0.42f, 0.52f, -0.40f),
                    Stroke.arc(0.20f, -0.50f, 0.08f, 90f, 180f),
                    Stroke.polyline(0.36f, -0.33f, 0.36f, -0.24f),
                    Stroke.polyline(0.36f, -0.24f, 0.36f, 0.30f),
                    Stroke.polyline(0.36f, -0.14f, 0.60f, 0.00f),
                    Stroke.polyline(0.60f, 0.00f, 0.78f, 0.06f),
                    Stroke.polyline(0.36f, -0.14f, 0.58f, -0.24f),
                    Stroke.polyline(0.58f, -0.24f, 0.76f, -0.22f),
                    Stroke.polyline(0.36f, 0.30f, 0.22f, 0.58f),
                    Stroke.polyline(0.22f, 0.58f, 0.18f, 0.84f),
                    Stroke.polyline(0.36f, 0.30f, 0.50f, 0.58f),
                    Stroke.polyline(0.50f, 0.58f, 0.54f, 0.84f),
                    Stroke.polyline(0.20f, -0.16f, -0.30f, -0.30f),
                    Stroke.polyline(0.20f, -0.16f, -0.30f, -0.42f),
                    Stroke.polyline(-0.30f, -0.30f, -0.30f, -0.42f),
                    Stroke.polyline(-0.30f, -0.24f, -0.30f, -0.48f),
                    Stroke.polyline(-0.30f, -0.36f, -0.62f, -0.44f),
                    Stroke.circle(-0.68f, -0.46f, 0.07f),
                    Stroke.polyline(-0.62f, -0.44f, -0.78f, -0.34f),
                    Stroke.circle(-0.84f, -0.32f, 0.06f),
                    Stroke.polyline(-0.90f, -0.30f, -0.94f, -0.18f),
                    Stroke.polyline(0.52f, -0.58f, 0.94f, -0.80f),
                    Stroke.polyline(0.52f, -0.40f, 0.94f, -0.18f),
                    Stroke.polyline(-0.94f, 0.90f, 0.94f, 0.90f),
                    Stroke.polyline(-0.94f, -0.90f, -0.60f, -0.90f),
                    Stroke.polyline(-0.40f, -0.90f, -0.06f, -0.90f),
                    Stroke.polyline(0.14f, -0.90f, 0.40f, -0.90f),
                    Stroke.polyline(-0.94f, 0.70f, -0.60f, 0.70f),
                    Stroke.polyline(0.60f, 0.70f, 0.94f, 0.70f)));

    /**
     * Run by BullRush, which sets the caster's velocity along the flat aim and flings every other
     * body inside the charge's box.
     */
    public static final Spell BULL_RUSH = ModSpells.register("bull_rush",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    Stroke.polyline(-0.90f, 0.30f, 0.70f, 0.30f),
                    Stroke.polyline(-0.90f, 0.10f, 0.70f, 0.10f),
                    Stroke.polyline(-0.74f, 0.10f, -0.66f, -0.06f),
                    Stroke.polyline(-0.40f, 0.10f, -0.32f, -0.06f),
                    Stroke.polyline(-0.06f, 0.10f, 0.02f, -0.06f),
                    Stroke.polyline(0.28f, 0.10f, 0.36f, -0.06f),
                    Stroke.polyline(0.70f, 0.20f, 0.90f, 0.20f),
                    Stroke.circle(-0.50f, -0.44f, 0.12f),
                    Stroke.circle(0.14f, 0.70f, 0.12f),
                    Stroke.polyline(-0.94f, -0.86f, 0.94f, -0.86f)));

    /**
     * Run by BindWeapon, which gives both the caster and the touched body a BOUND_WEAPON mark.
     */
    public static final Spell BIND_WEAPON = ModSpells.register("bind_weapon",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND,
            List.of(),
            List.of(
                    // Two crossed blades...
                    Stroke.polyline(-0.90f, 0.62f, 0.20f, -0.40f),
                    Stroke.polyline(-0.80f, 0.70f, 0.30f, -0.32f),
                    Stroke.polyline(0.20f, -0.40f, 0.30f, -0.32f),
                    Stroke.polyline(-0.86f, 0.54f, -0.74f, 0.72f),
                    Stroke.polyline(-0.86f, 0.54f, -0.94f, 0.66f),
                    Stroke.polyline(-0.74f, 0.72f, -0.66f, 0.84f),
                    Stroke.circle(-0.62f, 0.88f, 0.06f),
                    Stroke.polyline(0.90f, 0.62f, -0.20f, -0.40f),
                    Stroke.polyline(0.80f, 0.70f, -0.30f, -0.32f),
                    Stroke.polyline(-0.20f, -0.40f, -0.30f, -0.32f),
                    Stroke.polyline(0.86f, 0.54f, 0.74f, 0.72f),
                    Stroke.polyline(0.86f, 0.54f, 0.94f, 0.66f),
                    Stroke.polyline(0.74f, 0.72f, 0.66f, 0.84f),
                    Stroke.circle(0.62f, 0.88f, 0.06f),
                    // ...held by a coil of binding...
                    Stroke.arc(0.0f, 0.10f, 0.20f, 0.0f, 300.0f),
                    Stroke.arc(0.0f, 0.10f, 0.26f, 60.0f, 300.0f),
                    Stroke.arc(0.0f, 0.10f, 0.32f, 120.0f, 300.0f),
                    Stroke.arc(0.0f, 0.10f, 0.38f, 180.0f, 300.0f),
                    Stroke.arc(0.0f, 0.10f, 0.44f, 240.0f, 300.0f),
                    Stroke.polyline(0.30f, 0.30f, 0.48f, 0.20f),
                    Stroke.polyline(-0.30f, 0.30f, -0.48f, 0.20f),
                    // ...and the two hands on the hilts.
                    Stroke.circle(-0.46f, 0.44f, 0.07f),
                    Stroke.polyline(-0.46f, 0.44f, -0.60f, 0.54f),
                    Stroke.circle(-0.66f, 0.58f, 0.06f),
                    Stroke.circle(0.46f, 0.44f, 0.07f),
                    Stroke.polyline(0.46f, 0.44f, 0.60f, 0.54f),
                    Stroke.circle(0.66f, 0.58f, 0.06f),
                    Stroke.polyline(-0.94f, -0.86f, 0.94f, -0.86f),
                    Stroke.polyline(-0.30f, -0.60f, 0.30f, -0.60f),
                    Stroke.polyline(0.0f, -0.72f, 0.0f, -0.48f),
                    Stroke.polyline(-0.60f, -0.60f, -0.44f, -0.60f),
                    Stroke.polyline(0.44f, -0.60f, 0.60f, -0.60f)));

    /**
     * The only figure with a chain temper. CrackedGuard wears down every damageable armor piece
     * the touched body has on.
     */
    public static final Spell CRACKED_GUARD = ModSpells.register("cracked_guard",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_SEVER,
            List.of(ModGlyphs.TEMPER_CHAIN),
            List.of(
                    // Two plate fragments...
                    Stroke.polyline(-0.70f, -0.50f, -0.20f, -0.50f),
                    Stroke.polyline(-0.70f, -0.10f, -0.20f, -0.10f),
                    Stroke.polyline(-0.70f, -0.50f, -0.70f, -0.10f),
                    Stroke.polyline(-0.20f, -0.50f, -0.20f, -0.10f),
                    Stroke.polyline(0.10f, 0.10f, 0.60f, 0.10f),
                    Stroke.polyline(0.10f, 0.50f, 0.60f, 0.50f),
                    Stroke.polyline(0.10f, 0.10f, 0.10f, 0.50f),
                    Stroke.polyline(0.60f, 0.10f, 0.60f, 0.50f),
                    // ...with the crack between them.
                    Stroke.polyline(-0.40f, -0.10f, -0.10f, 0.14f),
                    Stroke.polyline(-0.10f, 0.14f, 0.20f, 0.10f),
                    Stroke.polyline(0.30f, 0.30f, 0.48f, 0.44f)));

    /**
     * Run by Backhand, which strikes bodies that stand behind the caster's flat aim.
     */
    public static final Spell BACKHAND = ModSpells.register("backhand",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.circle(-0.10f, -0.62f, 0.15f),
                    Stroke.polyline(-0.16f, -0.66f, -0.12f, -0.66f),
                    Stroke.polyline(-0.04f, -0.66f, 0.00f, -0.66f),
                    Stroke.polyline(-0.10f, -0.54f, -0.04f, -0.54f),
                    Stroke.polyline(-0.22f, -0.58f, -0.18f, -0.62f),
                    Stroke.polyline(0.02f, -0.58f, -0.02f, -0.62f),
                    Stroke.polyline(-0.10f, -0.47f, -0.10f, -0.38f),
                    Stroke.polyline(-0.10f, -0.38f, -0.10f, 0.18f),
                    Stroke.polyline(-0.10f, -0.28f, 0.16f, -0.14f),
                    Stroke.circle(0.20f, -0.10f, 0.07f),
                    Stroke.polyline(0.24f, -0.06f, 0.46f, 0.06f),
                    Stroke.polyline(0.46f, 0.06f, 0.56f, 0.10f),
                    Stroke.polyline(0.46f, 0.06f, 0.50f, 0.16f),
                    Stroke.polyline(-0.10f, -0.28f, -0.36f, -0.34f),
                    Stroke.circle(-0.42f, -0.36f, 0.07f),
                    Stroke.polyline(-0.48f, -0.38f, -0.72f, -0.46f),
                    Stroke.circle(-0.78f, -0.48f, 0.06f),
                    Stroke.polyline(-0.84f, -0.50f, -0.94f, -0.44f),
                    Stroke.polyline(-0.94f, -0.44f, -0.90f, -0.32f),
                    Stroke.polyline(-0.94f, -0.44f, -0.86f, -0.56f),
                    Stroke.polyline(-0.10f, 0.18f, -0.26f, 0.48f),
                    Stroke.polyline(-0.26f, 0.48f, -0.30f, 0.76f),
                    Stroke.polyline(-0.10f, 0.18f, 0.06f, 0.48f),
                    Stroke.polyline(0.06f, 0.48f, 0.10f, 0.76f),
                    Stroke.circle(-0.66f, 0.06f, 0.11f),
                    Stroke.polyline(-0.66f, 0.17f, -0.66f, 0.50f),
                    Stroke.polyline(-0.80f, 0.30f, -0.52f, 0.30f),
                    Stroke.polyline(-0.94f, 0.86f, 0.94f, 0.86f),
                    Stroke.polyline(0.20f, -0.86f, 0.46f, -0.86f),
                    Stroke.polyline(0.62f, -0.86f, 0.94f, -0.86f)));

    /**
     * Zone bearing with the bind verb. LockedStep ties the caster and the touched body, and
     * tickHolds pulls either one back once they are more than four blocks apart.
     */
    public static final Spell LOCKED_STEP = ModSpells.register("locked_step",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.circle(-0.56f, -0.40f, 0.13f),
                    Stroke.polyline(-0.56f, -0.27f, -0.56f, 0.24f),
                    Stroke.polyline(-0.56f, 0.24f, -0.70f, 0.62f),
                    Stroke.polyline(-0.56f, 0.24f, -0.42f, 0.62f),
                    Stroke.circle(0.56f, -0.40f, 0.13f),
                    Stroke.polyline(0.56f, -0.27f, 0.56f, 0.24f),
                    Stroke.polyline(0.56f, 0.24f, 0.42f, 0.62f),
                    Stroke.polyline(0.56f, 0.24f, 0.70f, 0.62f),
                    Stroke.polyline(-0.56f, -0.06f, 0.56f, -0.06f),
                    Stroke.polyline(-0.56f, -0.14f, -0.56f, 0.02f),
                    Stroke.polyline(0.56f, -0.14f, 0.56f, 0.02f)));

    /**
     * The only figure with a sigil bearing. KillingGround lays a Standing that lasts 6000 ticks
     * and counts deaths within six blocks of its centre.
     */
    public static final Spell KILLING_GROUND = ModSpells.register("killing_ground",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // A circled ground...
                    Stroke.arc(0.0f, 0.0f, 0.86f, 0.0f, 300.0f),
                    Stroke.arc(0.0f, 0.0f, 0.68f, 40.0f, 300.0f),
                    Stroke.arc(0.0f, 0.0f, 0.50f, 80.0f, 300.0f),
                    Stroke.arc(0.0f, 0.0f, 0.32f, 120.0f, 300.0f),
                    Stroke.arc(0.0f, 0.0f, 0.16f, 160.0f, 300.0f),
                    // ...crossed out at its centre...
                    Stroke.polyline(-0.30f, -0.30f, 0.30f, 0.30f),
                    Stroke.polyline(-0.30f, 0.30f, 0.30f, -0.30f),
                    Stroke.polyline(-0.60f, -0.16f, -0.44f, -0.16f),
                    Stroke.polyline(0.44f, 0.16f, 0.60f, 0.16f),
                    Stroke.polyline(-0.16f, -0.60f, -0.16f, -0.44f),
                    Stroke.polyline(0.16f, 0.44f, 0.16f, 0.60f),
                    // ...and the baseline.
                    Stroke.polyline(-0.94f, 0.94f, 0.94f, 0.94f)));

    /**
     * Run by OpenedVein: a cut plus a BLEEDING mark that drains one point every 40 ticks until any
     * heal ends it.
     */
    public static final Spell OPENED_VEIN = ModSpells.register("opened_vein",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_SEVER,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // The wound: a jagged mouth...
                    Stroke.polyline(-0.72f, -0.44f, -0.40f, -0.52f,
                            0.00f, -0.50f, 0.40f, -0.44f, 0.66f, -0.36f),
                    Stroke.polyline(-0.72f, -0.30f, -0.40f, -0.22f,
                            0.00f, -0.20f, 0.40f, -0.26f, 0.66f, -0.34f),
                    Stroke.polyline(-0.72f, -0.44f, -0.84f, -0.52f),
                    Stroke.polyline(-0.72f, -0.30f, -0.84f, -0.22f),
                    Stroke.polyline(0.66f, -0.36f, 0.78f, -0.44f),
                    Stroke.polyline(0.66f, -0.34f, 0.78f, -0.26f),
                    // ...and two lines along it.
                    Stroke.polyline(-0.94f, -0.66f, 0.94f, -0.66f),
                    Stroke.polyline(-0.94f, -0.82f, 0.94f, -0.82f),
                    // The drops.
                    Stroke.circle(-0.58f, 0.02f, 0.06f),
                    Stroke.circle(-0.30f, -0.06f, 0.06f),
                    Stroke.circle(-0.02f, 0.04f, 0.06f),
                    Stroke.circle(0.26f, -0.04f, 0.06f),
                    Stroke.circle(0.52f, 0.06f, 0.06f),
                    Stroke.circle(-0.46f, 0.24f, 0.06f),
                    Stroke.circle(-0.14f, 0.30f, 0.06f),
                    Stroke.circle(0.16f, 0.22f, 0.06f),
                    Stroke.circle(0.44f, 0.32f, 0.06f),
                    Stroke.circle(-0.30f, 0.50f, 0.06f),
                    Stroke.circle(0.06f, 0.56f, 0.06f),
                    Stroke.circle(0.34f, 0.50f, 0.06f),
                    Stroke.circle(-0.70f, 0.20f, 0.06f),
                    Stroke.circle(0.66f, 0.18f, 0.06f),
                    Stroke.circle(-0.52f, 0.66f, 0.06f),
                    Stroke.circle(0.54f, 0.66f, 0.06f),
                    Stroke.circle(0.00f, 0.14f, 0.06f),
                    // The cup takes it.
                    Stroke.polyline(-0.44f, 0.80f, 0.44f, 0.80f),
                    Stroke.arc(0.0f, 0.80f, 0.44f, 0.0f, 180.0f),
                    Stroke.polyline(-0.20f, 0.86f, 0.20f, 0.86f),
                    // Stitches across the wound, and the baselines.
                    Stroke.polyline(-0.60f, -0.44f, -0.60f, -0.30f),
                    Stroke.polyline(-0.24f, -0.50f, -0.24f, -0.22f),
                    Stroke.polyline(0.12f, -0.48f, 0.12f, -0.22f),
                    Stroke.polyline(0.48f, -0.44f, 0.48f, -0.26f),
                    Stroke.polyline(-0.94f, 0.94f, -0.60f, 0.94f),
                    Stroke.polyline(0.60f, 0.94f, 0.94f, 0.94f),
                    Stroke.polyline(-0.94f, -0.94f, 0.94f, -0.94f)));

    /**
     * Public plate size. Parry draws its shockwave and burst at the same 0.4, which it writes
     * there as a literal.
     */
    public static final double PARRY_PLATE = 0.4d;

    /**
     * Run by Parry, whose one-use mark onAttack spends to cancel the next attack aimed at the
     * caster.
     */
    public static final Spell PARRY = ModSpells.register("parry",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    // The guard plate...
                    Stroke.polyline(-0.50f, -0.50f, 0.50f, -0.50f),
                    Stroke.polyline(-0.50f, 0.30f, 0.50f, 0.30f),
                    Stroke.polyline(-0.50f, -0.50f, -0.50f, 0.30f),
                    Stroke.polyline(0.50f, -0.50f, 0.50f, 0.30f),
                    // ...and the strokes across it.
                    Stroke.polyline(-0.30f, -0.50f, 0.20f, 0.30f),
                    Stroke.polyline(-0.10f, -0.10f, 0.50f, 0.10f),
                    Stroke.polyline(-0.94f, 0.66f, 0.94f, 0.66f)));

    // How many times its base bite the lift from behind deals.
    private static final float UNDERHAND_TIMES = 2.0f;
    // How far the placement reaches to find flesh.
    private static final double REACH = 3.5d;

    /** Registers every effect and its reading. */
    public static void install() {
        // Each figure registered above gets its effect object here, one line each, covering all
        // 22. The effect classes have no instance fields of their own (Grapple keeps its hauls and
        // reels in static lists), so one instance of each serves every cast.
        SpellEffects.register(HALF_STEP, new HalfStep());
        SpellEffects.register(RIPOSTE, new Riposte());
        SpellEffects.register(BRACER, new Bracer());
        SpellEffects.register(GRAPPLE, new Grapple());
        SpellEffects.register(WRESTLER, new Wrestler());
        SpellEffects.register(FOUL_BLOW, new FoulBlow());
        SpellEffects.register(TWO_CUTS, new TwoCuts());
        SpellEffects.register(SHIELD_BREAK, new ShieldBreak());
        SpellEffects.register(INSIDE_GUARD, new InsideGuard());
        SpellEffects.register(DISARM, new Disarm());
        SpellEffects.register(HEAVY_HAND, new HeavyHand());
        SpellEffects.register(SWEEP, new Sweep());
        SpellEffects.register(STOPPED_BLADE, new StoppedBlade());
        SpellEffects.register(UNDERHAND, new Underhand());
        SpellEffects.register(BULL_RUSH, new BullRush());
        SpellEffects.register(BIND_WEAPON, new BindWeapon());
        SpellEffects.register(CRACKED_GUARD, new CrackedGuard());
        SpellEffects.register(BACKHAND, new Backhand());
        SpellEffects.register(LOCKED_STEP, new LockedStep());
        SpellEffects.register(KILLING_GROUND, new KillingGround());
        SpellEffects.register(OPENED_VEIN, new OpenedVein());
        SpellEffects.register(PARRY, new Parry());

        // Magnitudes shown in the effect readings.
        Reading.formatEffect("half_step", () -> new Object[] {
                (int) Math.ceil(HalfStep.ASIDE)});

        // Each reading is given a supplier, so the values are worked out only when a reading is
        // formatted. Ticks are shown as seconds by integer division by 20. The riposte shows
        // LATER, which is 80, and HELD / 20 = 1200 / 20 = 60. The half step above shows ceil(1) =
        // 1 block.
        Reading.formatEffect("riposte", () -> new Object[] {
                Riposte.LATER, Riposte.HELD / 20});

        // Bracer: 600 / 20 = 30 seconds.
        Reading.formatEffect("bracer", () -> new Object[] {
                Bracer.HELD / 20});

        // Grapple: its reach as floor(32.0) = 32, followed by a fixed 1.5.
        Reading.formatEffect("grapple", () -> new Object[] {
                (int) Math.floor(Grapple.REACH),
                1.5f});

        // Wrestler: 600 / 20 = 30 seconds.
        Reading.formatEffect("wrestler", () -> new Object[] {
                Wrestler.HELD / 20});

        // Foul blow: ceil(2.0) = 2 points for the cut and FOULED / 20 = 200 / 20 = 10 seconds of
        // softened blows.
        Reading.formatEffect("foul_blow", () -> new Object[] {
                (int) Math.ceil(FoulBlow.BITE),
                FoulBlow.FOULED / 20});

        // Two cuts: 600 / 20 = 30 seconds.
        Reading.formatEffect("two_cuts", () -> new Object[] {
                TwoCuts.HELD / 20});

        // Inside guard: the outside multiplier ceil(2.0) = 2 and a hold of 600 / 20 = 30 seconds.
        // The two-block inside distance is sent by InsideGuard's own message instead.
        Reading.formatEffect("inside_guard", () -> new Object[] {
                (int) Math.ceil(InsideGuard.OUTSIDE),
                InsideGuard.HELD / 20});

        // Heavy hand: THEM = 10 and YOU = 5 (Math.ceil on these ints gives them back unchanged),
        // then 30 seconds.
        Reading.formatEffect("heavy_hand", () -> new Object[] {
                (int) Math.ceil(HeavyHand.THEM),
                (int) Math.ceil(HeavyHand.YOU),
                HeavyHand.HELD / 20});

        // Sweep: the box half-size of 2 blocks.
        Reading.formatEffect("sweep", () -> new Object[] {
                Sweep.REACH});

        // Stopped blade: LATER, which is 80.
        Reading.formatEffect("stopped_blade", () -> new Object[] {
                StoppedBlade.LATER});

        // Underhand shows the multiplier, ceil(2.0) = 2. The blow itself deals BITE *
        // UNDERHAND_TIMES = 5 * 2 = 10.
        Reading.formatEffect("underhand", () -> new Object[] {
                (int) Math.ceil(UNDERHAND_TIMES)});

        // Bull rush: the charge length of 4 blocks.
        Reading.formatEffect("bull_rush", () -> new Object[] {
                BullRush.CHARGE});

        // Bind weapon: 100 / 20 = 5 seconds.
        Reading.formatEffect("bind_weapon", () -> new Object[] {
                BindWeapon.HELD / 20});

        Reading.formatEffect("cracked_guard", () -> new Object[] {
                // The durability each worn piece loses.
                CrackedGuard.WEAR});

        // Backhand: ceil(6.0) = 6 points.
        Reading.formatEffect("backhand", () -> new Object[] {
                (int) Math.ceil(Backhand.BITE)});

        // Locked step: LEASH = 4 blocks and 200 / 20 = 10 seconds.
        Reading.formatEffect("locked_step", () -> new Object[] {
                LockedStep.LEASH,
                LockedStep.HELD / 20});

        // Killing ground: a literal 6, equal to KillingGround.REACH, and 6000 / 20 = 300 seconds
        // of standing.
        Reading.formatEffect("killing_ground", () -> new Object[] {
                6, KillingGround.STANDING / 20});

        // Opened vein: ceil(2.0) = 2 for the cut and ceil(1.0) = 1 for each drain beat.
        Reading.formatEffect("opened_vein", () -> new Object[] {
                (int) Math.ceil(OpenedVein.BITE),
                (int) Math.ceil(OpenedVein.EACH)});

        Reading.formatEffect("parry", () -> new Object[] {
                Parry.BEAT});
    }

    /** Say a key. */
    private static void say(Player who, String key) {
        // Only server players are told. Any other body, and the null that callers pass when the
        // receiver is not a Player, makes this do nothing, because instanceof is false for null.
        if (who instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237115_(key), true);
        }
    }

    /** Say a key with a name folded in. */
    private static void named(Player who, String key, Component what) {
        // Same as say, with the component passed as the key's single argument. Every caller here
        // passes a body's display name.
        if (who instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237110_(key, what), true);
        }
    }

    /**
     * Same again with an int argument. Callers pass a radius or a tally of bodies or armor pieces,
     * and a tally can be 0 when nothing was hit.
     */
    private static void count(Player who, String key, int howMany) {
        if (who instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237110_(key, howMany), true);
        }
    }

    /** The horizontal way the caster looks. */
    private static Vec3 aimOf(Player caster) {
        // Drops the vertical part of the look vector and normalizes what is left. Looking straight
        // up or down leaves a flat vector with squared length under 1e-6, so the method falls back
        // to +Z. A look of (0, -1, 0) gives (0, 0, 1), while (0.6, -0.8, 0) flattens to (0.6, 0,
        // 0) and gives (1, 0, 0).
        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0d, look.f_82481_);
        return flat.m_82556_() < 1.0e-6d ? new Vec3(0.0d, 0.0d, 1.0d) : flat.m_82541_();
    }

    /** What the placement touches: the closest living thing near it. */
    @Nullable
    private static LivingEntity touched(ServerLevel level, Player caster, Vec3 at) {
        // Searches a box reaching REACH (3.5) blocks each way from the placement, so bodies in its
        // corners as far as about 6 blocks away still count. It keeps the body whose position is
        // nearest by squared distance and skips the caster. Because the test is strict less-than,
        // the first one found wins a tie. Returns null when nothing else is in the box, and every
        // touch-based effect starts from this.
        LivingEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity found : level.m_45976_(
                LivingEntity.class, new AABB(at, at).m_82400_(REACH))) {
            if (found == caster) {
                continue;
            }
            double away = found.m_20182_().m_82557_(at);
            if (away < best) {
                best = away;
                nearest = found;
            }
        }
        return nearest;
    }

    // ----- held marks -----

    /** A held mark on a body: armed, bound, or bleeding. */
    private static final class Held {
        /**
         * until is the last game tick on which the mark counts: held() accepts now <= until, and
         * the server tick drops the mark once now > until. left is 1 for the marks the handlers
         * release after one use (riposte, bracer, two cuts, heavy hand, stopped blade, parry) and
         * 0 for the rest. other is set only for the two-sided WRESTLED and LOCKED ties.
         */
        final UUID who;
        final Kind kind;
        long until;
        int left;
        @Nullable
        UUID other; // the other body of a standing tie

        /**
         * Marks are told apart by kind. hold keeps at most one mark per bearer and kind, and
         * several visual keys fold the kind in.
         */
        enum Kind {
            RIPOSTE,
            BRACER,
            TWO_CUTS,
            INSIDE_GUARD,
            HEAVY_HAND,
            PARRY,
            STOPPED_BLADE,
            FOULED,
            BOUND_WEAPON,
            WRESTLED,
            LOCKED,
            BLEEDING,
            PINNED,
            BACKHAND
        }

        /**
         * other is left null here. Callers that need it set it on the mark that hold returns.
         */
        Held(UUID who, Kind kind, long until, int left) {
            this.who = who;
            this.kind = kind;
            this.until = until;
            this.left = left;
        }
    }

    /**
     * One flat list of live marks for every body in every level. held() scans it from the start,
     * so a lookup can walk the whole list. Expired entries stay until the next END server tick
     * removes them, which is why held() also checks the game time itself.
     */
    private static final List<Held> HELD = new ArrayList<>();

    /** A standing mark in the world: the killing ground. */
    private record Standing(ResourceKey<Level> dimension, Vec3 at, long until) {}

    /**
     * Killing grounds in place, each with its dimension, centre and last tick. DEATHS keys its
     * counts by the exact centre vector, so two grounds laid at an identical point share one
     * count, and laying a new ground there resets that count to 0.
     */
    private static final List<Standing> STOOD = new ArrayList<>();
    private static final Map<Vec3, Integer> DEATHS = new HashMap<>();

    /** A blow due back (the riposte, the stopped blade). */
    private record Owed(ResourceKey<Level> dimension, UUID from, UUID to, float amount,
                        long when, Spell figure) {}

    /**
     * Blows waiting to land. onAttack adds them for the stopped blade and onHurt for the riposte,
     * and tickOwed lands each once its level's game time reaches when.
     */
    private static final List<Owed> OWED = new ArrayList<>();

    // Held-mark visual beats and tunables.
    private static final int TIE_BEAT = 20;
    /**
     * TIE_REACH is the reach handed to Sfx.unstand for ties and for the stopped blade's rime. Half
     * of it, 4 blocks, is the locked step's leash in tickHolds. TIE_BEAT and GUARD_BEAT are redraw
     * periods in ticks.
     */
    private static final double TIE_REACH = 8.0d;
    private static final int GUARD_BEAT = 20;
    private static final double GUARD_SHELL_RADIUS = 0.72d;
    /**
     * WORN_REACH is the unstand reach used when onShieldBlock ends a bracer's worn haze early.
     */
    private static final double WORN_REACH = 8.0d;

    /** How long the visuals of an owed blow live, in ticks. */
    private static final int OWED_LIFE = 14;

    /** Tests: how many marks are held. */
    public static int heldCount() {
        // Counts entries, so marks already past their until are counted until the next server tick
        // sweeps them.
        return HELD.size();
    }

    public static int standingCount() {
        return STOOD.size();
    }

    public static int owedCount() {
        return OWED.size();
    }

    /** Tests: the grapple's live hauls and misses. */
    public static int grapplingCount() {
        // Counts hauls on bodies plus missed hooks still reeling. An ended haul leaves HAULS on
        // the tick its tickHaul returns true.
        return Grapple.HAULS.size() + Grapple.REELS.size();
    }

    public static double grappleReach() {
        return Grapple.REACH;
    }

    public static int grappleMostRuns() {
        return Grapple.MOST_RUNS;
    }

    public static int grappleLayPerTick() {
        return Grapple.LAY_PER_TICK;
    }

    /** Tests and render: how many times the ground near here has killed. */
    public static int deathsAt(Vec3 at) {
        // Returns the largest death count among grounds whose centre lies within 3 blocks of at (9
        // is 3 squared), or 0 if none is that close. DEATHS holds no dimension, so grounds in any
        // dimension are compared. Example: grounds 2 and 2.5 blocks away with 3 and 5 deaths give
        // 5.
        int most = 0;
        for (Map.Entry<Vec3, Integer> row : DEATHS.entrySet()) {
            if (row.getKey().m_82557_(at) <= 9.0d) {
                most = Math.max(most, row.getValue());
            }
        }
        return most;
    }

    /**
     * Drops every held mark, standing and owed blow. While the server still
     * runs, the standing ties are dissolved first so their visuals end.
     */
    public static void forgetAll() {
        // While a running server exists, each WRESTLED or LOCKED mark's body is looked up level by
        // level. Its tie drawing is ended at chest height, using the same key tickHolds drew it
        // with, and the break stops after the first level that holds the body. A mark whose body
        // is loaded nowhere skips that step. Clearing comes last because the keys are built from
        // the marks themselves.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null && server.m_130010_()) {
            for (Held one : HELD) {
                if (one.kind != Held.Kind.WRESTLED && one.kind != Held.Kind.LOCKED) {
                    continue;
                }
                for (ServerLevel level : server.m_129785_()) {
                    if (level.m_8791_(one.who) instanceof LivingEntity body) {
                        Sfx.unstand(level, body.m_20182_().m_82520_(0.0, 1.0, 0.0),
                                one.kind == Held.Kind.WRESTLED ? WRESTLER : LOCKED_STEP,
                                one.kind == Held.Kind.WRESTLED ? tieKey(one) : barKey(one),
                                TIE_REACH);
                        break;
                    }
                }
            }
        }
        HELD.clear();
        STOOD.clear();
        DEATHS.clear();
        OWED.clear();
        Grapple.forget();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Empties every static collection once the server has stopped, so a later server in the
        // same process starts with no marks. Whether tie drawings are ended first depends on
        // forgetAll's running check.
        forgetAll();
    }

    @Nullable
    private static Held held(LivingEntity who, Held.Kind kind) {
        // Reads the time from the bearer's own level and returns the first live mark of the kind;
        // hold keeps that mark the only one. A mark past until counts as absent even before the
        // tick sweeps it.
        long now = who.m_9236_().m_46467_();
        for (Held one : HELD) {
            if (one.who.equals(who.m_20148_()) && one.kind == kind && now <= one.until) {
                return one;
            }
        }
        return null;
    }

    private static Held hold(LivingEntity who, Held.Kind kind, long until, int left) {
        // Order matters here. endTies reads the old mark, whose until and other go into the visual
        // key, to dissolve its drawing, so it must run before removeIf deletes the mark. An
        // earlier mark of the same kind on the body is replaced, never stacked, and the fresh mark
        // is returned so callers can fill in other.
        endTies(who, kind); // a recast ends the old tie's visuals first
        HELD.removeIf(one -> one.who.equals(who.m_20148_()) && one.kind == kind);
        Held fresh = new Held(who.m_20148_(), kind, until, left);
        HELD.add(fresh);
        return fresh;
    }

    private static void release(LivingEntity who, Held.Kind kind) {
        // Same order as hold: any tie drawing is ended from the mark before the mark is removed.
        // Releasing a kind the body does not hold does nothing.
        endTies(who, kind);
        HELD.removeIf(one -> one.who.equals(who.m_20148_()) && one.kind == kind);
    }

    /** The visual key of a wrestler's tie. */
    private static int tieKey(Held one) {
        // The key includes until and the partner, so every cast of a tie gets its own key. An old
        // tie's drawing must be ended with the old mark's values, which is what hold and release
        // arrange.
        return Sfx.standingKey(one.who, one.kind, one.until, one.other);
    }

    private static int barKey(Held one) {
        // The same parts as tieKey, passed on through SnareFigures.wornKey with the bearer's UUID.
        // The locked step's leash is drawn and ended under this key.
        return SnareFigures.wornKey(Sfx.standingKey(one.who, one.kind, one.until,
                one.other), one.who);
    }

    /** Ending a standing tie dissolves its visuals. */
    private static void endTies(LivingEntity who, Held.Kind kind) {
        // Only the two tie kinds have a standing drawing. Any other kind, or a body that is not in
        // a ServerLevel, returns at once, since && binds tighter than ||. Each matching mark is
        // ended one block above the body's position.
        if (kind != Held.Kind.WRESTLED && kind != Held.Kind.LOCKED
                || !(who.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        for (Held one : HELD) {
            if (one.who.equals(who.m_20148_()) && one.kind == kind) {
                Sfx.unstand(level, who.m_20182_().m_82520_(0.0, 1.0, 0.0),
                        kind == Held.Kind.WRESTLED ? WRESTLER : LOCKED_STEP,
                        kind == Held.Kind.WRESTLED ? tieKey(one) : barKey(one), TIE_REACH);
            }
        }
    }

    /** The whole held-mark world, turned once per server tick. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acts only in the END phase, so each server tick runs the work below once rather than
        // once per phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        var server = event.getServer();
        // All expiry below is judged by the overworld's game time.
        long now = server.m_129783_().m_46467_();

        // Marks that outlived their hold.
        HELD.removeIf(one -> now > one.until);
        // Grounds are pruned before DEATHS, so a ground's count is dropped on the same tick the
        // ground expires. After that the grapples, the held marks and the owed blows act, in that
        // order.
        STOOD.removeIf(one -> now > one.until());
        // Drops every count whose key equals no remaining ground's centre.
        DEATHS.keySet().removeIf(at -> STOOD.stream().noneMatch(one -> one.at().equals(at)));

        // The grapples pull and reel in.
        Grapple.tick(server);

        // The held marks act.
        tickHolds(server);

        // Owed blows come due.
        tickOwed(server);
    }

    /** Holds act each tick: keep them pinned, keep the ties drawn. */
    private static void tickHolds(MinecraftServer server) {
        // Iterates a copy because acting can change HELD. The bleeding drain hurts the body, which
        // runs onHurt, which can release marks or queue blows while this loop is still running.
        // Each body is looked up in every level, and a mark whose body is missing or dead is
        // skipped for the tick but kept.
        for (Held one : List.copyOf(HELD)) {
            ServerLevel level = server.m_129783_();
            LivingEntity body = null;
            for (ServerLevel candidate : server.m_129785_()) {
                body = bodyOf(candidate, one.who);
                if (body != null) {
                    // bodyOf can return a player found through the player list rather than in
                    // candidate, so the body's own level is preferred whenever it is a
                    // ServerLevel.
                    level = body.m_9236_() instanceof ServerLevel own ? own : candidate;
                    break;
                }
            }
            if (body == null || !body.m_6084_()) {
                continue;
            }
            switch (one.kind) {
                case PINNED -> {
                    // Zeroing only the horizontal motion leaves falling and jumping alone. Setting
                    // the flag marks the motion as changed so the new velocity is sent out.
                    body.m_20334_(0.0, body.m_20184_().f_82480_, 0.0); // rooted: no slide
                    body.f_19864_ = true;
                }
                case WRESTLED, LOCKED -> {
                    // The partner is looked up in the bearer's level, with bodyOf's player-list
                    // fallback. If it cannot be found, the tie neither holds nor is redrawn this
                    // tick, and continue moves on to the next mark.
                    LivingEntity other = one.other == null ? null : bodyOf(level, one.other);
                    if (other == null) {
                        continue;
                    }
                    if (one.kind == Held.Kind.WRESTLED) {
                        // Locked chest to chest: no slide.
                        body.m_20334_(0.0, body.m_20184_().f_82480_, 0.0);
                        body.f_19864_ = true;
                    } else {
                        // Each of the pair holds its own LOCKED mark, so each is pulled on its own
                        // turn. Past TIE_REACH / 2 = 4 blocks, the whole velocity, vertical part
                        // included, is replaced by 0.3 toward the partner. At 6 blocks apart,
                        // apart (6, 0, 0) becomes a velocity of (0.3, 0, 0) for that tick.
                        Vec3 apart = other.m_20182_().m_82546_(body.m_20182_());
                        if (apart.m_82553_() > TIE_REACH / 2.0d) {
                            // Past the leash: pulled back toward the other.
                            body.m_20256_(apart.m_82541_().m_82490_(0.3));
                            body.f_19864_ = true;
                        }
                    }
                    // Redraws when game time is a multiple of TIE_BEAT (20). Both ends of a tie
                    // run this, and each builds its key from its own mark, so a tie is drawn twice
                    // per beat, once from each body.
                    if (level.m_46467_() % TIE_BEAT == 0) {
                        // Redraw the tie once a beat, living for what is left of the hold.
                        if (one.kind == Held.Kind.WRESTLED) {
                            int key = tieKey(one);
                            int life = Sfx.standingLife(TIE_BEAT, level.m_46467_(), one.until);
                            try (Sfx.As as = Sfx.as(WRESTLER, key, life)) {
                                Sfx.arc(level, body.m_20182_().m_82520_(0.0, 1.0, 0.0),
                                        other.m_20182_().m_82520_(0.0, 1.0, 0.0), WRESTLE_TAN);
                            }
                        } else {
                            int life = Sfx.standingLife(TIE_BEAT, level.m_46467_(), one.until);
                            int bar = barKey(one);
                            try (Sfx.As as = Sfx.as(LOCKED_STEP, bar, life)) {
                                Sfx.arc(level, body.m_20182_().m_82520_(0.0, 1.0, 0.0),
                                        other.m_20182_().m_82520_(0.0, 1.0, 0.0),
                                        LOCKED_IRON);
                            }
                        }
                    }
                }
                case BLEEDING -> {
                    // The drain: one point every two seconds.
                    if (level.m_46467_() % 40L == 0L) {
                        body.m_6469_(level.m_269111_().m_269425_(), 1.0f);
                        try (Sfx.As as = Sfx.as(OPENED_VEIN)) {
                            Sfx.burst(level, body.m_20182_().m_82520_(0.0, 1.0, 0.0),
                                    0.35d, VEIN_CRIMSON);
                            if (body.m_20096_()) {
                                // The blood mark is laid only when the body is on the ground. Its
                                // size is 0.22 plus a quarter of the body's width, so a body 0.6
                                // wide gets 0.22 + 0.15 = 0.37, and it lasts 400 ticks.
                                Sfx.decal(level, body.m_20182_(), Sfx.UP,
                                        0.22d + 0.25d * body.m_20205_(),
                                        Ground.BLOOD, VEIN_CRIMSON, 400);
                            }
                        }
                    }
                }
                case INSIDE_GUARD -> {
                    // Sfx.onBeat gets the tick, the 20-tick beat and the guard's key, and its
                    // answer decides whether the shell is redrawn this tick.
                    if (Sfx.onBeat(level.m_46467_(), GUARD_BEAT, guardKey(one))) {
                        guardShell(level, body, one);
                    }
                }
                default -> {
                }
            }
        }
    }

    /** The visual key of a guard's shell. */
    private static int guardKey(Held guard) {
        // Unlike tieKey, this leaves out until, so every cast of the guard by the same body yields
        // the same key.
        return SnareFigures.wornKey(Sfx.standingKey(guard.who, guard.kind), guard.who);
    }

    /** Redraws the guard's shell about the body. */
    private static void guardShell(ServerLevel level, LivingEntity body, Held guard) {
        // The shell's haze lives for what standingLife gives from the beat, the current tick and
        // the guard's until, and it is drawn under the guard's key.
        int life = Sfx.standingLife(GUARD_BEAT, level.m_46467_(), guard.until);
        int shieldKey = guardKey(guard);
        try (Sfx.As as = Sfx.as(INSIDE_GUARD, shieldKey, life)) {
            Sfx.haze(level, body.m_20182_(), GUARD_SHELL_RADIUS,
                    GUARD_SHELL, life);
        }
    }

    /** A blow bearing on the guard: the shell shows where it was struck. */
    private static void guardStruck(ServerLevel level, LivingEntity struck,
            LivingEntity striker, Held guard) {
        // Draws a short arc from 0.95 above the body's position toward the striker's eyes, exactly
        // GUARD_SHELL_RADIUS (0.72) long, so it ends on the shell's surface. If the striker's eyes
        // sit on that point the vector is zero, and the struck body's look is used instead.
        Vec3 middle = struck.m_20182_().m_82520_(0.0, 0.95, 0.0);
        Vec3 toward = striker.m_146892_().m_82546_(middle);
        if (toward.m_82556_() < 1.0e-6d) {
            toward = struck.m_20154_();
        }
        int shieldKey = guardKey(guard);
        try (Sfx.As as = Sfx.as(INSIDE_GUARD, shieldKey, 10)) {
            Sfx.arc(level, middle, middle.m_82549_(toward.m_82541_().m_82490_(GUARD_SHELL_RADIUS)),
                    GUARD_SHELL);
        }
    }

    /** The visual key for a figure worn on a body. */
    private static int worn(LivingEntity body, Object... parts) {
        // Folds the given parts into one standing key and ties it to the body through
        // SnareFigures.wornKey. Callers include a kind or a label so that different figures worn
        // on one body get different keys.
        return SnareFigures.wornKey(Sfx.standingKey(parts), body.m_20148_());
    }

    /** The bracer's worn figure. */
    private static int bracerKey(LivingEntity wright) {
        // Built from the caster's UUID and the kind only, with no tick, so the key made at cast
        // and the one made in onShieldBlock are equal and the unstand reaches the haze drawn at
        // cast.
        return worn(wright, wright.m_20148_(), Held.Kind.BRACER);
    }

    /** The stopped blade's worn rime. */
    private static int rimeKey(LivingEntity body) {
        // Built the same way at cast and in onAttack, so the swing that a stopped blade catches
        // can end the rime drawn at cast.
        return worn(body, body.m_20148_(), Held.Kind.STOPPED_BLADE);
    }

    /** A key for a one-off visual on a body at a given tick. */
    private static int once(LivingEntity body, String what, long when) {
        // The key depends on the body, a label and the tick, so one-off visuals on the same body
        // in the same tick need distinct labels to stay apart.
        return Sfx.standingKey(body.m_20148_(), what, when);
    }

    /** Owed blows: land the ones that are due. */
    private static void tickOwed(MinecraftServer server) {
        // Lands due blows in two passes: first they are moved out of OWED, then they are landed.
        // Keeping the hurts out of the iteration means no handler they run can disturb the open
        // iterator. Blows whose level no longer exists are dropped in the first pass.
        if (OWED.isEmpty()) {
            return;
        }
        Iterator<Owed> owed = OWED.iterator();
        List<Owed> due = new ArrayList<>();
        while (owed.hasNext()) {
            Owed one = owed.next();
            ServerLevel level = server.m_129880_(one.dimension());
            if (level == null) {
                owed.remove();
                continue;
            }
            // A blow is due once the level's game time reaches when. A blow queued at tick t for t
            // + 40 lands on the first server tick at or after t + 40.
            if (level.m_46467_() >= one.when()) {
                owed.remove();
                due.add(one);
            }
        }
        for (Owed one : due) {
            ServerLevel level = server.m_129880_(one.dimension());
            if (level == null) {
                continue;
            }
            LivingEntity from = bodyOf(level, one.from());
            LivingEntity to = bodyOf(level, one.to());
            // If either end is gone from that level and is not an online player, the blow is
            // dropped with no effect.
            if (from == null || to == null) {
                continue;
            }
            // Only the stopped blade and the riposte queue owed blows, so anything that is not the
            // stopped blade is drawn with the riposte's ink.
            int ink = one.figure() == STOPPED_BLADE
                    ? STOPPED_FROST : RIPOSTE_STEEL;
            Spell figure = one.figure();
            // The landing key comes from the receiving body, a fixed label and the due tick.
            int landing = once(to, "owed", one.when());
            try (Sfx.As as = Sfx.as(figure, landing, OWED_LIFE)) {
                // The damage source is built with no entity, unlike the backhand's, which names
                // the caster. onHurt therefore finds no striker for a landed blow, so the riposte,
                // foul, two cuts and wrestling checks pass it by, though a killing ground can
                // still scale it.
                to.m_6469_(level.m_269111_().m_269425_(), one.amount());
                Sfx.arc(level, from.m_20182_().m_82520_(0.0, 1.2, 0.0),
                        to.m_20182_().m_82520_(0.0, 1.2, 0.0), ink);
                Sfx.slash(level, to.m_20182_().m_82520_(0.0, 1.0, 0.0),
                        from.m_20154_(), 0.0f, 1.2, ink);
            }
            // Only a riposte tells its caster that it landed. from is passed as null when it is
            // not a Player, and say then does nothing.
            if (figure == RIPOSTE) {
                say(from instanceof Player p ? p : null, "message.inkwright.riposte.gone");
            }
        }
    }

    @Nullable
    private static LivingEntity bodyOf(ServerLevel level, UUID id) {
        // Looks the UUID up in the given level first, then among the server's online players, so a
        // player in any level can come back. Callers that need the same level check it themselves,
        // as tickHaul does.
        if (level.m_8791_(id) instanceof LivingEntity found) {
            return found;
        }
        return level.m_7654_() == null ? null : level.m_7654_().m_6846_().m_11259_(id);
    }

    // ----- the runtime -----

    /** Before a blow lands: the parry turns it, a bound or stopped weapon cannot swing. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Every check below reads HELD, so with no marks at all nothing can apply.
        if (HELD.isEmpty()) {
            return;
        }
        LivingEntity struck = event.getEntity();
        if (!(struck.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // The parry turns the blow and spends itself.
        Held parry = held(struck, Held.Kind.PARRY);
        if (parry != null) {
            // The parry is released before the attack is cancelled, so it turns exactly one
            // attack. Both effects last 20 ticks, at amplifiers 5 and 9, passed as ambient with
            // particles off.
            release(struck, Held.Kind.PARRY);
            event.setCanceled(true);
            // A moment of slowness and weakness after turning the blow.
            struck.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 5, true, false));
            struck.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 20, 9, true, false));
            // A direct entity such as a projectile is preferred for the spark's direction;
            // otherwise the entity behind the source is used, and with neither, the struck body's
            // own look.
            Entity from = event.getSource().m_7640_() != null ? event.getSource().m_7640_()
                    : event.getSource().m_7639_();
            // The spark sits between the chest and where the blow came from.
            Vec3 chest = struck.m_20182_().m_82520_(0.0, struck.m_20206_() * 0.62, 0.0);
            // Example: a body 1.8 tall has its chest at 1.8 * 0.62 = 1.116 up, and the contact
            // point sits half a block from there toward the attacker's middle.
            Vec3 toward = from == null ? struck.m_20154_()
                    : from.m_20182_().m_82520_(0.0, from.m_20206_() * 0.5, 0.0).m_82546_(chest);
            if (toward.m_82556_() < 1.0e-6d) {
                toward = struck.m_20154_();
            }
            toward = toward.m_82541_();
            Vec3 contact = chest.m_82549_(toward.m_82490_(0.5));
            try (Sfx.As as = Sfx.as(PARRY)) {
                Sfx.slash(level, contact, toward, 72.0f, 0.55, PARRY_GLASS);
                Sfx.vfx(level, "impact_sparks", contact, toward, 0.7f);
            }
            say(struck instanceof Player p ? p : null, "message.inkwright.parry.turned");
            return;
        }

        // A bound weapon cannot swing.
        if (event.getSource().m_7639_() instanceof LivingEntity striker) {
            // The bound mark is not released here, so every attack the striker makes during its
            // 100-tick hold is cancelled, each with its own brief arc.
            if (held(striker, Held.Kind.BOUND_WEAPON) != null) {
                event.setCanceled(true);
                int caught = once(striker, "bind:swing", level.m_46467_());
                try (Sfx.As as = Sfx.as(BIND_WEAPON, caught, 14)) {
                    Sfx.arc(level, striker.m_20182_().m_82520_(0.0, 1.2, 0.0),
                            struck.m_20182_().m_82520_(0.0, 1.2, 0.0), BIND_COPPER, 1.0f);
                }
                return;
            }

            // The stopped blade: the swing is held back and lands later.
            Held stopped = held(striker, Held.Kind.STOPPED_BLADE);
            // The mark is released so that only the first swing is stopped. The amount the event
            // carried is queued to land 40 ticks later from striker to struck, and the rime worn
            // since the cast is ended.
            if (stopped != null) {
                release(striker, Held.Kind.STOPPED_BLADE);
                event.setCanceled(true);
                OWED.add(new Owed(level.m_46472_(), striker.m_20148_(), struck.m_20148_(),
                        event.getAmount(), level.m_46467_() + 40L, STOPPED_BLADE));
                Sfx.unstand(level, striker.m_20182_(), STOPPED_BLADE,
                        rimeKey(striker), TIE_REACH);
                try (Sfx.As as = Sfx.as(STOPPED_BLADE)) {
                    Sfx.frost(level, striker.m_20182_().m_82520_(0.0, 1.2, 0.0),
                            0.9d, STOPPED_FROST);
                }
                int frozen = worn(striker, striker.m_20148_(), "stopped:swing", level.m_46467_());
                try (Sfx.As as = Sfx.as(STOPPED_BLADE, frozen, 40)) {
                    Sfx.arc(level, striker.m_20182_().m_82520_(0.0, 1.2, 0.0),
                            struck.m_20182_().m_82520_(0.0, 1.2, 0.0), STOPPED_FROST, 1.0f);
                }
            }
        }
    }

    /** A blow lands: guards, ripostes, fouls, two cuts, ties and the killing ground answer. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        // Runs at high priority, before handlers at normal priority, so the amounts set here are
        // what those handlers see. Order inside matters too: the guard runs first and may cancel
        // and return, the riposte copies the amount before the foul softens it, and the killing
        // ground scales last.
        LivingEntity struck = event.getEntity();
        if (!(struck.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The striker is the entity behind the source. It is null for damage built with no entity,
        // such as the bleeding drain and owed blows.
        LivingEntity striker = event.getSource().m_7639_() instanceof LivingEntity found ? found : null;

        if (!HELD.isEmpty()) {
            // The inside guard: close blows are turned, far ones land harder.
            Held guard = held(struck, Held.Kind.INSIDE_GUARD);
            if (guard != null && striker != null) {
                double away = striker.m_20182_().m_82554_(struck.m_20182_());
                // The cut-off is 2.0 blocks between positions, the same value InsideGuard.INSIDE
                // reports. The guard is not released, so it turns every close blow for its whole
                // hold. The early return also skips the riposte, foul, two cuts and killing ground
                // checks.
                if (away <= 2.0d) {
                    // The shell turns the blow.
                    event.setCanceled(true);
                    guardStruck(level, struck, striker, guard);
                    return;
                }
                // From outside the guard the blow lands harder.
                event.setAmount(event.getAmount() * InsideGuard.OUTSIDE);
                // A 4-point blow from 5 blocks has just become 8. The shell still shows where it
                // was struck, then a burst marks the harder landing.
                guardStruck(level, struck, striker, guard);
                try (Sfx.As as = Sfx.as(INSIDE_GUARD)) {
                    Sfx.burst(level, struck.m_20182_().m_82520_(0.0, 1.0, 0.0),
                            0.7d, GUARD_SHELL);
                }
            }

            Held riposte = held(struck, Held.Kind.RIPOSTE);
            // A riposte answers only a living striker that is not the bearer. The owed amount is
            // twice the amount as it stands here, after the guard and before the foul: a 3-point
            // hit queues 6 to land 40 ticks later, from the struck back to the striker.
            if (riposte != null && striker != null && striker != struck) {
                release(struck, Held.Kind.RIPOSTE);
                OWED.add(new Owed(level.m_46472_(), struck.m_20148_(), striker.m_20148_(),
                        event.getAmount() * Riposte.DOUBLED, level.m_46467_() + 40L, RIPOSTE));
                try (Sfx.As as = Sfx.as(RIPOSTE)) {
                    Sfx.orbit(level, struck, Orbit.Look.TEETH, 1.1d, RIPOSTE_STEEL, 40);
                }
                int heldBlow = worn(struck, struck.m_20148_(), "riposte:held", level.m_46467_());
                try (Sfx.As as = Sfx.as(RIPOSTE, heldBlow, 40)) {
                    Sfx.arc(level, struck.m_20182_().m_82520_(0.0, 1.2, 0.0),
                            striker.m_20182_().m_82520_(0.0, 1.2, 0.0), RIPOSTE_STEEL, 1.0f);
                }
                say(struck instanceof Player p ? p : null, "message.inkwright.riposte.held");
                // The hit itself still lands.
            }

            // A fouled striker hits soft.
            if (striker != null && held(striker, Held.Kind.FOULED) != null) {
                // The striker keeps its FOULED mark for the full 200 ticks, and each of its blows
                // is cut to 0.4 of itself, so 5 becomes 2.
                event.setAmount(event.getAmount() * FoulBlow.SOFT);
                int soft = once(striker, "foul:swing", level.m_46467_());
                try (Sfx.As as = Sfx.as(FOUL_BLOW, soft, 16)) {
                    Sfx.slash(level, struck.m_20182_().m_82520_(0.0, struck.m_20206_() * 0.55, 0.0),
                            striker.m_20154_(), 0.0f, 0.9, FOUL_GREEN);
                }
            }

            // Two cuts: one blow, two marks.
            if (striker != null) {
                Held twice = held(striker, Held.Kind.TWO_CUTS);
                // The mark is released before the nested hurt, and CUTTING is set around it, so
                // the second hurt cannot start a third. Clearing the invulnerable timer keeps the
                // second hurt from being swallowed by the window the first one opened. The second
                // hurt reuses the source and the amount as scaled so far, and passes through this
                // handler again, where the other marks and any killing ground act on it afresh.
                if (twice != null && !CUTTING) {
                    release(striker, Held.Kind.TWO_CUTS);
                    CUTTING = true;
                    try {
                        // The second cut; CUTTING keeps it from cutting again.
                        struck.f_19802_ = 0;
                        struck.m_6469_(event.getSource(), event.getAmount());
                    } finally {
                        CUTTING = false;
                    }
                    try (Sfx.As as = Sfx.as(TWO_CUTS)) {
                        Sfx.slash(level, struck.m_20182_().m_82520_(0.0, 1.0, 0.0),
                                striker.m_20154_(), 40.0f, 1.0, TWOCUT_WHITE);
                        Sfx.slash(level, struck.m_20182_().m_82520_(0.0, 1.0, 0.0),
                                striker.m_20154_(), -40.0f, 1.0, TWOCUT_WHITE);
                    }
                }

                // A blow between wrestlers breaks the tie for both.
                Held wrestled = held(struck, Held.Kind.WRESTLED);
                // Only a blow from the tie partner breaks the tie. Releasing both marks ends both
                // ends' drawings through endTies before the break is shown.
                if (wrestled != null && striker.m_20148_().equals(wrestled.other)) {
                    release(struck, Held.Kind.WRESTLED);
                    release(striker, Held.Kind.WRESTLED);
                    try (Sfx.As as = Sfx.as(WRESTLER)) {
                        Sfx.fracture(level, struck.m_20182_().m_82520_(0.0, 1.0, 0.0), 1.2d, WRESTLE_TAN);
                    }
                    int torn = once(struck, "wrestler:break", level.m_46467_());
                    try (Sfx.As as = Sfx.as(WRESTLER, torn, 14)) {
                        Sfx.arc(level, struck.m_20182_().m_82520_(0.0, 1.0, 0.0),
                                striker.m_20182_().m_82520_(0.0, 1.0, 0.0), WRESTLE_TAN, 1.0f);
                    }
                }
            }
        }

        // The killing ground: each death there makes blows land harder.
        if (!STOOD.isEmpty()) {
            // Checks grounds in list order and applies only the first one in reach that has at
            // least one death; a ground in reach with none is passed over. Reach is compared
            // squared, against 6 * 6 = 36. With 4 deaths the amount becomes 1 + 4 * 0.15 = 1.6
            // times itself.
            for (Standing one : STOOD) {
                if (one.dimension().equals(level.m_46472_())
                        && struck.m_20182_().m_82557_(one.at())
                        <= KillingGround.REACH * KillingGround.REACH) {
                    int drunk = DEATHS.getOrDefault(one.at(), 0);
                    if (drunk <= 0) {
                        continue;
                    }
                    event.setAmount(event.getAmount() * (1.0f + drunk * KillingGround.PER_DEATH));
                    try (Sfx.As as = Sfx.as(KILLING_GROUND)) {
                        Sfx.scorch(level, one.at(), KillingGround.REACH * 0.8d,
                                KILLING_DARK, 20);
                    }
                    break;
                }
            }
        }
    }

    /** The heavy hand: the struck flies, the striker is thrown back. */
    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        if (HELD.isEmpty()) {
            return;
        }
        LivingEntity struck = event.getEntity();
        if (!(struck.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The striker is taken as the body that last hurt the struck one. The heavy hand is spent
        // on the first knockback that striker causes while the mark is live.
        LivingEntity striker = struck.m_21188_();
        if (striker != null && held(striker, Held.Kind.HEAVY_HAND) != null) {
            release(striker, Held.Kind.HEAVY_HAND);
            // Strength is multiplied by THEM (10). The striker is pushed along the full 3D
            // direction from struck to striker, scaled to 0.6, plus 0.45 upward. If the two stand
            // within 0.01 blocks there is no direction, and the striker is not moved.
            event.setStrength(event.getStrength() * HeavyHand.THEM);
            Vec3 back = striker.m_20182_().m_82546_(struck.m_20182_());
            if (back.m_82556_() > 1.0e-4d) {
                striker.m_20256_(back.m_82541_().m_82490_(0.6d).m_82520_(0.0d, 0.45d, 0.0d));
                striker.f_19864_ = true;
            }
            try (Sfx.As as = Sfx.as(HEAVY_HAND)) {
                Sfx.shockwave(level, struck.m_20182_(), 2.0d, HEAVY_ORANGE);
                Sfx.burst(level, striker.m_20182_().m_82520_(0.0d, 0.4d, 0.0d), 1.0d, HEAVY_ORANGE);
            }
        }
    }

    /** The bracer: the next blow goes through a raised shield. */
    @SubscribeEvent
    public static void onShieldBlock(ShieldBlockEvent event) {
        // Cancelling this event lets the blow through the raised shield. The bracer is spent on
        // the first shield block it meets.
        if (HELD.isEmpty() || !(event.getDamageSource().m_7639_() instanceof LivingEntity striker)) {
            return;
        }
        if (held(striker, Held.Kind.BRACER) == null) {
            return;
        }
        release(striker, Held.Kind.BRACER);
        event.setCanceled(true);
        if (striker.m_9236_() instanceof ServerLevel level) {
            int through = once(striker, "bracer:through", level.m_46467_());
            try (Sfx.As as = Sfx.as(BRACER, through, 16)) {
                Sfx.arc(level, striker.m_20182_().m_82520_(0.0d, 1.2d, 0.0d),
                        event.getEntity().m_20182_().m_82520_(0.0d, 1.0d, 0.0d), BRACER_GOLD);
            }
            // The worn haze was drawn for the full 600-tick hold at cast, so it is ended here
            // under the same key.
            Sfx.unstand(level, striker.m_20182_(), BRACER, bracerKey(striker), WORN_REACH);
        }
        say(striker instanceof Player p ? p : null, "message.inkwright.bracer.through");
    }

    /** A death on the killing ground is counted. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only the first ground in reach of the dead body is credited, so overlapping grounds do
        // not both count one death.
        if (STOOD.isEmpty() || !(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        for (Standing one : STOOD) {
            if (one.dimension().equals(level.m_46472_())
                    && event.getEntity().m_20182_().m_82557_(one.at())
                    <= KillingGround.REACH * KillingGround.REACH) {
                // merge starts a missing count at 1 and otherwise adds 1 to it.
                DEATHS.merge(one.at(), 1, Integer::sum);
                try (Sfx.As as = Sfx.as(KILLING_GROUND)) {
                    Sfx.scorch(level, one.at(), KillingGround.REACH * 0.8d, KILLING_DARK, 40);
                    Sfx.haze(level, one.at().m_82520_(0.0d, 0.4d, 0.0d), 1.2d, KILLING_DARK, 40);
                }
                return;
            }
        }
    }

    /** Any healing closes an opened vein. */
    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        // Any heal, of any amount and from any cause, ends the bleeding. The heal itself is left
        // unchanged.
        if (HELD.isEmpty()) {
            return;
        }
        LivingEntity healed = event.getEntity();
        if (held(healed, Held.Kind.BLEEDING) == null) {
            return;
        }
        release(healed, Held.Kind.BLEEDING);
        if (healed.m_9236_() instanceof ServerLevel level) {
            try (Sfx.As as = Sfx.as(OPENED_VEIN)) {
                Sfx.shockwave(level, healed.m_20182_(), 0.8d, VEIN_CRIMSON);
            }
        }
    }

    // ----- the book's effects, landed -----

    // Set while the second of two cuts lands, so it doesn't trigger another.
    private static boolean CUTTING;

    /** A quick step to the side. */
    private static final class HalfStep implements SpellEffects.Effect {

        /** How far the step goes, in blocks. */
        static final int ASIDE = 1;

        /**
         * Every effect in this book returns true here.
         */
        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // aside is the flat aim turned a quarter turn: an aim of (0, 0, 1) gives (-1, 0, 0),
            // scaled by ASIDE (1). Only the block holding the destination is tested for air, and
            // the opposite spot is taken without a test.
            Vec3 aim = aimOf(caster);
            // Step across the aim; the other way if that spot is blocked.
            Vec3 aside = new Vec3(-aim.f_82481_, 0.0, aim.f_82479_).m_82490_(ASIDE);
            Vec3 was = caster.m_20182_();
            Vec3 now = was.m_82549_(aside);
            if (!level.m_8055_(BlockPos.m_274446_(now)).m_60795_()) {
                now = was.m_82546_(aside);
            }
            // Teleport, not velocity. A real player gets a teleport packet so
            // their connection takes the new position instead of resisting it.
            if (caster instanceof ServerPlayer wright && wright.f_8906_ != null) {
                wright.f_8906_.m_9774_(now.f_82479_, now.f_82480_, now.f_82481_,
                        wright.m_146908_(), wright.m_146909_());
            } else {
                // Any caster that is not a server player with a connection is moved in place
                // instead.
                caster.m_7678_(now.f_82479_, now.f_82480_, now.f_82481_,
                        caster.m_146908_(), caster.m_146909_());
            }
            // A ghost of the body left where it stood.
            Sfx.ghost(level, was, caster.f_20883_, caster.m_19879_(), STEP_BLUR, 8);
            int step = once(caster, "half_step", level.m_46467_());
            try (Sfx.As as = Sfx.as(HALF_STEP, step, 12)) {
                Sfx.arc(level, was.m_82520_(0.0d, 1.0d, 0.0d),
                        now.m_82520_(0.0d, 1.0d, 0.0d), STEP_BLUR);
            }
            level.m_5594_(null, BlockPos.m_274446_(now), SoundEvents.f_12230_,
                    SoundSource.PLAYERS, 0.6f, 1.8f);
            say(caster, "message.inkwright.half_step.gone");
        }
    }

    /** A held riposte. */
    private static final class Riposte implements SpellEffects.Effect {

        /**
         * HELD is the 1200-tick (60-second) wait for a blow. The blow onHurt queues arrives 40
         * ticks after the hit, the value of RETURN. LATER feeds the reading, and DOUBLED is the
         * multiplier onHurt applies.
         */
        static final int HELD = 1200;
        static final int RETURN = 40;
        static final int LATER = 80;
        static final float DOUBLED = 2.0f;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Held with left 1. A recast replaces an armed riposte with a fresh 60-second one.
            hold(caster, Held.Kind.RIPOSTE, level.m_46467_() + HELD, 1);
            Sfx.orbit(level, caster, Orbit.Look.TEETH, 1.1d, RIPOSTE_STEEL, 60);
            Sfx.shockwave(level, caster.m_20182_(), 1.2d, RIPOSTE_STEEL);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.5f, 1.9f);
            say(caster, "message.inkwright.riposte.ready");
        }
    }

    /** The next blow goes through a shield. */
    private static final class Bracer implements SpellEffects.Effect {

        static final int HELD = 600;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Holds 600 ticks, and the worn haze is drawn for the same 600 under bracerKey so
            // onShieldBlock can end it early.
            hold(caster, Held.Kind.BRACER, level.m_46467_() + HELD, 1);
            Sfx.orbit(level, caster, Orbit.Look.SWELL, 0.7d, BRACER_GOLD, 40);
            Sfx.burst(level, caster.m_20182_().m_82520_(0.0d, 1.2d, 0.0d),
                    0.8d, BRACER_GOLD);
            // The worn haze for the whole hold.
            int band = bracerKey(caster);
            try (Sfx.As as = Sfx.as(BRACER, band, HELD)) {
                Sfx.haze(level, caster.m_20182_(), 0.3d, BRACER_GOLD, HELD);
            }
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12201_, SoundSource.PLAYERS, 0.9f, 1.4f);
            say(caster, "message.inkwright.bracer.set");
        }
    }

    /** The grapple: hook a body and haul it to the hand, or reel in empty. */
    private static final class Grapple implements SpellEffects.Effect {

        /** Ticks the hauled body stays pinned on arrival. */
        static final int PINNED = 30;
        static final double REACH = 32.0d; // how far the hook flies
        static final double ARRIVE = 1.8d; // close enough to the hand to stop
        /** Spacing between chain links. */
        static final double RUN = 1.15d;
        static final double EYE = 0.1d; // offset of the first link from the bite
        static final double SHORT = 0.25d; // links closer than this to the hand are dropped
        /**
         * MOST_RUNS = ceil(32 / 1.15) = ceil(27.83) = 28 links at most.
         */
        static final int MOST_RUNS = (int) Math.ceil(REACH / RUN);
        /** At most this many links are laid per tick, across all grapples. */
        static final int LAY_PER_TICK = 14;
        /**
         * A pull moves at (distance - ARRIVE) * EASE per tick, clamped between LEAST and REEL. At
         * 6 blocks that is 2.1, cut to 1.4; at 2.4 blocks it is 0.3, raised to 0.35.
         */
        static final double REEL = 1.4d; // top pull speed
        static final double EASE = 0.5d; // pull speed per block of remaining distance
        static final double LEAST = 0.35d; // slowest pull speed
        static final double LIFT = 0.25d; // upward kick on the first pull
        /** Upward speed when a pull is blocked by a wall. */
        static final double HOP = 0.42d;
        /** Only hop if the body gained ground within this many ticks. */
        static final int HOP_TICKS = 3;
        static final int STALL = 10; // ticks without gaining ground = stuck
        static final double GAIN = 0.25d; // the least closing that counts as gaining ground
        static final double SLIP = 2.0d; // drifting this far back ends the pull
        static final int SLACK = 10; // extra ticks allowed past the estimated pull time
        static final int BITE_LEAST = 4; // the bite lives at least this many ticks
        /** How many ticks behind the body the chain length is measured. */
        static final int LAG = 3;
        /**
         * The hand point is taken 0.4 below the eyes, at cast and on every haul tick.
         */
        static final double HAND_DROP = 0.4d;
        /** Where the hook bites a body, as a share of its height. */
        static final double CHEST = 0.55d;

        static final String BITE = "grapple_bite";
        static final String LINK = "grapple_link";
        static final String MISS = "grapple_miss";
        static final String SPARKS = "impact_sparks";

        /**
         * State of one haul. links holds one visual handle per link, with index 0 nearest the
         * bite. Indices below unlaid are not drawn yet and those from standing up have been
         * dropped, so the drawn links are [unlaid, standing). path records the body's position
         * each tick so the chain can be measured LAG ticks back. closest and closestAt record the
         * best distance and when it last improved, and arrived stays -1 until the pull ends.
         */
        private static final class Haul {
            final ResourceKey<Level> dimension;
            final UUID wright;
            final UUID body;
            final Vec3 offset;
            final Vec3 along;
            final long bit;
            final int bite;
            final int[] links;
            final int most;
            final List<Vec3> path = new ArrayList<>();
            int standing;
            int unlaid;
            double closest;
            long closestAt;
            long arrived = -1L;

            Haul(ResourceKey<Level> dimension, UUID wright, UUID body, Vec3 offset,
                 Vec3 along, long bit, int bite, int[] links, double reach) {
                this.dimension = dimension;
                this.wright = wright;
                this.body = body;
                this.offset = offset;
                this.along = along;
                this.bit = bit;
                this.bite = bite;
                this.links = links;
                // most is the simulated pull time plus SLACK. standing and unlaid start at the
                // full link count, and closest starts at the first reach.
                this.most = haulTicks(reach) + SLACK;
                this.standing = links.length;
                this.unlaid = links.length;
                this.closest = reach;
            }
        }

        /**
         * A missed hook flying back from struck to the hand. Links run from index 0 at the hook
         * end; passed counts those the hook has gone by and unlaid those not yet drawn, so the
         * drawn links are the ones from max(passed, unlaid) up.
         */
        private static final class Reel {
            final ResourceKey<Level> dimension;
            final UUID wright;
            final Vec3 struck;
            final Vec3 along;
            final double reach;
            final long thrown;
            final int hook;
            final int[] links;
            int passed;
            int unlaid;

            Reel(ResourceKey<Level> dimension, UUID wright, Vec3 struck, Vec3 along,
                 double reach, long thrown, int hook, int[] links) {
                this.dimension = dimension;
                this.wright = wright;
                this.struck = struck;
                this.along = along;
                this.reach = reach;
                this.thrown = thrown;
                this.hook = hook;
                this.links = links;
                this.unlaid = links.length;
            }
        }

        /**
         * Shared by every grapple. Each body has at most one haul and each caster at most one
         * reel, because starting a new one removes the old.
         */
        private static final List<Haul> HAULS = new ArrayList<>();
        private static final List<Reel> REELS = new ArrayList<>();

        // The per-tick link budget: how many were laid by new grapples and by
        // ongoing ones, and on which tick.
        private static long landedTick = Long.MIN_VALUE;
        /**
         * Budget counters. landedLaid counts links laid by new grapples on landedTick, and endLaid
         * counts links laid by ongoing ones on endTick; lay resets each when its tick moves on.
         */
        private static int landedLaid;
        private static long endTick = Long.MIN_VALUE;
        private static int endLaid;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public double boltReach() {
            return REACH;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // With nothing in touch range of the placement, the hook reels back empty. A hooked
            // body first loses any PINNED mark, because tickHolds zeroes a pinned body's
            // horizontal motion each tick, which would fight the pull.
            Vec3 hand = caster.m_146892_().m_82492_(0.0, HAND_DROP, 0.0);
            LivingEntity caught = touched(level, caster, at);
            if (caught == null) {
                reel(level, caster, at, hand);
                say(caster, "message.inkwright.grapple.nothing");
                return;
            }
            release(caught, Held.Kind.PINNED); // a pinned body can be hauled again
            haul(level, caster, caught, hand);
            level.m_5594_(null, caught.m_20183_(), SoundEvents.f_11744_,
                    SoundSource.PLAYERS, 1.0f, 0.8f);
            named(caster, "message.inkwright.grapple.hooked", caught.m_5446_());
        }

        /** How many chain links span a given distance. */
        static int runsFor(double reach) {
            // Fits links at RUN spacing between EYE from the bite and SHORT from the hand, clamped
            // to 0..28. A 10-block reach gives floor((10 - 0.1 - 0.25) / 1.15) = floor(8.39) = 8.
            // Below 0.35 blocks the value would be negative and becomes 0.
            return Math.max(0, Math.min(MOST_RUNS,
                    (int) Math.floor((reach - EYE - SHORT) / RUN)));
        }

        private static void haul(ServerLevel level, Player caster, LivingEntity body, Vec3 hand) {
            // The middle is at 55% of the body's height, and along points from there to the hand.
            // If the hand sits on that point, the caster's look reversed stands in.
            Vec3 middle = body.m_20182_().m_82520_(0.0d, body.m_20206_() * CHEST, 0.0d);
            Vec3 toHand = hand.m_82546_(middle);
            Vec3 along = toHand.m_82556_() < 1.0e-6d
                    ? caster.m_20154_().m_82490_(-1.0d) : toHand.m_82541_();
            // The bite sits on the body's surface facing the hand and rides with it.
            Vec3 bite = middle.m_82549_(along.m_82490_(body.m_20205_() * 0.5d));
            // offset is kept relative to the body's position so the bite and links ride along with
            // it. reach, from hand to bite, sizes the chain.
            Vec3 offset = bite.m_82546_(body.m_20182_());
            double reach = hand.m_82554_(bite);
            int[] links = new int[runsFor(reach)];
            for (int g = 0; g < links.length; g++) {
                // Handles come from the body and the link index, so a recast on the same body
                // reuses the same handles.
                links[g] = Sfx.handleFor(body, "grapple:run:" + g);
            }
            // A recast on the same body ends the earlier haul's links first.
            Iterator<Haul> it = HAULS.iterator();
            while (it.hasNext()) {
                Haul old = it.next();
                if (old.body.equals(body.m_20148_())) {
                    // Only links in [unlaid, standing) were drawn and are still up, so only those
                    // are killed.
                    for (int g = old.unlaid; g < old.standing; g++) {
                        Sfx.vfxKill(level, body.m_20182_(), LINK, old.links[g]);
                    }
                    it.remove();
                }
            }
            // The bite rides on the body at offset, and sparks mark the first contact.
            int biteHandle = Sfx.handleFor(body, "grapple:bite");
            Sfx.vfxRide(level, body, BITE, offset, along, 1.0f, biteHandle);
            Sfx.vfx(level, SPARKS, bite, along, 1.0f);
            Haul hauled = new Haul(level.m_46472_(), caster.m_20148_(), body.m_20148_(),
                    offset, along, level.m_46467_(), biteHandle, links, reach);
            // The path starts with the body's position, so the LAG lookup in tickHaul always finds
            // an entry. The first links are laid at once from the new-grapple share of the budget,
            // and the rest come on later ticks.
            hauled.path.add(body.m_20182_());
            layRuns(level, body, hauled, false);
            HAULS.add(hauled);
        }

        /** Estimates how many ticks the pull takes, by simulating it (at most 200). */
        static int haulTicks(double reach) {
            // Example for a 10-block reach: left starts at 8.2 and falls by 1.4 four times to 2.6,
            // then by 1.3 to 1.3, by 0.65 to 0.65, by 0.35 (0.325 raised to the floor) to 0.3, and
            // by 0.35 to below zero. That is 8 ticks, so most becomes 8 + 10 = 18.
            int ticks = 0;
            for (double left = reach - ARRIVE;
                    left > 0.0d && ticks < 200; ticks++) {
                left -= Math.min(REEL, Math.max(LEAST, left * EASE));
            }
            return ticks;
        }

        /**
         * How many of the wanted links may be laid this tick. New grapples and
         * ongoing ones share one budget of LAY_PER_TICK.
         */
        private static int lay(ServerLevel level, int want, boolean atEnd) {
            // Both shares count against one budget of 14 per tick. New grapples count the ongoing
            // layings of the previous tick; ongoing ones count those of the current tick. Example:
            // if 10 were laid at the previous tick's end, a new grapple wanting 8 gets min(8, 14 -
            // 0 - 10) = 4. Ongoing layings on the current tick then count those 4 and may lay at
            // most 10.
            long now = level.m_46467_();
            int landed = landedTick == now ? landedLaid : 0;
            int ended = endTick == (atEnd ? now : now - 1L) ? endLaid : 0;
            int n = Math.max(0, Math.min(want, LAY_PER_TICK - landed - ended));
            if (atEnd) {
                if (endTick != now) {
                    endTick = now;
                    endLaid = 0;
                }
                endLaid += n;
            } else {
                if (landedTick != now) {
                    landedTick = now;
                    landedLaid = 0;
                }
                landedLaid += n;
            }
            return n;
        }

        /** Lays the links of a haul the budget allows, riding on the body. */
        private static void layRuns(ServerLevel level, LivingEntity body, Haul one, boolean atEnd) {
            // unlaid is first cut to standing, so links dropped before they were ever drawn are
            // never drawn. Links are laid downward from the highest index, the one nearest the
            // hand, each at offset + along * (0.1 + 1.15 * index).
            one.unlaid = Math.min(one.unlaid, one.standing);
            for (int n = lay(level, one.unlaid, atEnd); n > 0; n--) {
                one.unlaid--;
                Sfx.vfxRide(level, body, LINK, one.offset.m_82549_(
                        one.along.m_82490_(EYE + RUN * one.unlaid)), one.along,
                        1.0f, one.links[one.unlaid]);
            }
        }

        private static void reel(ServerLevel level, Player caster, Vec3 struck, Vec3 hand) {
            // Unlike a haul's links, a missed hook's links are standalone visuals placed from the
            // struck point toward the hand, riding on nothing. If the struck point lies on the
            // hand, the reversed look is used.
            Vec3 toHand = hand.m_82546_(struck);
            double reach = toHand.m_82553_();
            Vec3 along = reach < 1.0e-3d ? caster.m_20154_().m_82490_(-1.0d) : toHand.m_82490_(1.0d / reach);
            int[] links = new int[runsFor(reach)];
            for (int g = 0; g < links.length; g++) {
                links[g] = Sfx.handleFor(caster, "grapple:miss:run:" + g);
            }
            Iterator<Reel> it = REELS.iterator();
            while (it.hasNext()) {
                Reel old = it.next();
                if (old.wright.equals(caster.m_20148_())) {
                    // A recast ends the old reel's drawn links, the ones from max(passed, unlaid)
                    // up.
                    for (int g = Math.max(old.passed, old.unlaid); g < old.links.length; g++) {
                        Sfx.vfxKill(level, old.struck, LINK, old.links[g]);
                    }
                    // The old hook is left to finish its flight.
                    it.remove();
                }
            }
            int hook = Sfx.handleFor(caster, "grapple:miss");
            Sfx.vfx(level, MISS, struck, along, 1.0f / Effek.sizeNow(), hook);
            Sfx.vfx(level, SPARKS, struck, along, 1.0f); // the hook bites, comes up empty
            Reel thrown = new Reel(level.m_46472_(), caster.m_20148_(), struck, along,
                    reach, level.m_46467_(), hook, links);
            // The first links are laid from the new-grapple share of the budget, as for a new
            // haul.
            layRuns(level, thrown, false);
            REELS.add(thrown);
        }

        /** Lays the next links of a missed hook, never past where it has reeled. */
        private static void layRuns(ServerLevel level, Reel one, boolean atEnd) {
            // Lays at most unlaid - passed links, so no link is drawn where the hook has already
            // been. Indices go down from the hand end.
            for (int n = lay(level, one.unlaid - one.passed, atEnd); n > 0; n--) {
                one.unlaid--;
                Sfx.vfx(level, LINK, one.struck.m_82549_(one.along.m_82490_(EYE + RUN * one.unlaid)),
                        one.along, 1.0f, one.links[one.unlaid]);
            }
        }

        /**
         * Ticks ongoing hauls, then reels, and removes each one whose tick reports it done.
         */
        static void tick(MinecraftServer server) {
            Iterator<Haul> it = HAULS.iterator();
            while (it.hasNext()) {
                if (tickHaul(server, it.next())) {
                    it.remove();
                }
            }
            Iterator<Reel> reelIt = REELS.iterator();
            while (reelIt.hasNext()) {
                if (tickReel(server, reelIt.next())) {
                    reelIt.remove();
                }
            }
        }

        private static boolean tickHaul(MinecraftServer server, Haul one) {
            // Returns true when the haul is finished and can be removed.
            ServerLevel level = server.m_129880_(one.dimension);
            if (level == null) {
                return true;
            }
            LivingEntity body = bodyOf(level, one.body);
            LivingEntity wright = bodyOf(level, one.wright);
            // Either end gone: clear the links and the bite.
            if (body == null || !body.m_6084_() || body.m_9236_() != level
                    || wright == null || !wright.m_6084_() || wright.m_9236_() != level) {
                // If either end is dead, gone, or in another level, the chain and bite are killed
                // near whichever end remains, or at the origin if neither does.
                Vec3 near = body != null ? body.m_20182_()
                        : wright != null ? wright.m_20182_() : Vec3.f_82478_;
                takeRuns(level, one, near);
                Sfx.vfxKill(level, near, BITE, one.bite);
                return true;
            }

            // age counts ticks since the hook bit.
            long age = level.m_46467_() - one.bit;
            one.path.add(body.m_20182_());

            // The chain shortens as the body nears the hand, measured where the
            // body was a few ticks ago.
            Vec3 hand = wright.m_146892_().m_82492_(0.0, HAND_DROP, 0.0);
            // The chain is measured from where the bite was LAG (3) ticks ago. Links drop while
            // 0.1 + 1.15 * standing exceeds seenReach - 0.25: at a seen reach of 5, standing falls
            // until 0.1 + 1.15 * s <= 4.75, which is s = 4. Only drawn links are killed, then new
            // ones are laid from the ongoing share of the budget.
            Vec3 seen = one.path.get(Math.max(0, one.path.size() - 1 - LAG)).m_82549_(one.offset);
            double seenReach = hand.m_82554_(seen);
            while (one.standing > 0 && EYE + RUN * one.standing > seenReach - SHORT) {
                one.standing--;
                if (one.standing >= one.unlaid) {
                    Sfx.vfxKill(level, seen, LINK, one.links[one.standing]);
                }
            }
            layRuns(level, body, one, true);

            if (one.arrived >= 0L) {
                // The bite clears a few ticks after arrival.
                if (age >= Math.max(one.arrived + LAG, BITE_LEAST)) {
                    takeRuns(level, one, body.m_20182_());
                    Sfx.vfxKill(level, body.m_20182_(), BITE, one.bite);
                    try (Sfx.As as = Sfx.as(GRAPPLE)) {
                        Sfx.shockwave(level, body.m_20182_(), 0.9d, GRAPPLE_IRON);
                    }
                    return true;
                }
                return false;
            }

            Vec3 bite = body.m_20182_().m_82549_(one.offset);
            double reach = hand.m_82554_(bite);
            // closest moves only when the bite gains more than GAIN (0.25), so creeping slowly
            // closer does not reset the stall clock.
            if (reach < one.closest - GAIN) {
                one.closest = reach;
                one.closestAt = age;
            }
            // The pull ends when the bite is within 1.8 of the hand, when the simulated time plus
            // slack has run out, when the bite has slipped more than 2 blocks back from its best,
            // or when 10 ticks pass without a real gain. With most at 18, a body still 3 blocks
            // out at age 18 stops where it is.
            boolean near = reach <= ARRIVE;
            boolean late = age >= one.most;
            boolean away = reach > one.closest + SLIP;
            boolean stuck = age - one.closestAt >= STALL;
            if (near || late || away || stuck) {
                // The pull ends: the body is pinned where it lies.
                one.arrived = age;
                // The fall is reset and the body is pinned for 30 ticks. The haul stays listed
                // until the bite clears.
                body.m_183634_();
                hold(body, Held.Kind.PINNED, level.m_46467_() + PINNED, 0);
                return false;
            }
            // snagged is true while the last real gain is at most 3 ticks old.
            pull(body, hand.m_82546_(bite), reach, age, age - one.closestAt <= HOP_TICKS);
            return false;
        }

        /** Sets the body's velocity toward the hand. */
        private static void pull(LivingEntity body, Vec3 toHand, double reach, long age, boolean snagged) {
            // Fast far out, easing in near the hand.
            double speed = Math.min(REEL, Math.max(LEAST, (reach - ARRIVE) * EASE));
            // The velocity is replaced outright each tick, not added to.
            Vec3 pull = toHand.m_82541_().m_82490_(speed);
            if (age == 0L) {
                pull = pull.m_82520_(0.0d, LIFT, 0.0d); // the hook bites and the line comes up
            } else if (snagged && body.f_19862_) {
                // Against a wall while still gaining ground: hop up it.
                pull = new Vec3(pull.f_82479_, Math.max(pull.f_82480_, HOP), pull.f_82481_);
            }
            body.m_20256_(pull);
            body.f_19864_ = true;
            // The fall is reset on every pull, so the lift and hops do not pile up a fall.
            body.m_183634_();
        }

        /**
         * Kills the drawn links that remain, [unlaid, standing), and leaves standing at 0.
         */
        private static void takeRuns(ServerLevel level, Haul one, Vec3 near) {
            while (one.standing > 0) {
                one.standing--;
                if (one.standing >= one.unlaid) {
                    Sfx.vfxKill(level, near, LINK, one.links[one.standing]);
                }
            }
        }

        /** A missed hook reels back in, dropping links as it passes them. */
        private static boolean tickReel(MinecraftServer server, Reel one) {
            ServerLevel level = server.m_129880_(one.dimension);
            if (level == null) {
                return true;
            }
            // home is how far the hook has come back: 1.4 blocks per tick since the throw. Link i
            // is passed once its middle, 0.1 + 1.15 * (i + 0.5), is behind home, and a drawn link
            // is killed as it is passed.
            double home = REEL * (level.m_46467_() - one.thrown);
            while (one.passed < one.links.length
                    && EYE + RUN * (one.passed + 0.5d) < home) {
                if (one.passed >= one.unlaid) {
                    Sfx.vfxKill(level, one.struck, LINK, one.links[one.passed]);
                }
                one.passed++;
            }
            // The reel ends once home reaches reach - 0.25. A 10-block miss ends when 1.4 * age >=
            // 9.75, at age 7, and then the hook and any links still drawn are killed.
            if (home < one.reach - SHORT) {
                layRuns(level, one, true);
                return false; // still reeling in
            }
            Sfx.vfxKill(level, one.struck, MISS, one.hook);
            for (int g = Math.max(one.passed, one.unlaid); g < one.links.length; g++) {
                Sfx.vfxKill(level, one.struck, LINK, one.links[g]);
            }
            return true;
        }

        static void forget() {
            // Clears both lists and the link budget. Visuals still drawn are not killed here.
            HAULS.clear();
            REELS.clear();
            landedTick = Long.MIN_VALUE;
            landedLaid = 0;
            endTick = Long.MIN_VALUE;
            endLaid = 0;
        }
    }

    /** A lock on the body in reach. */
    private static final class Wrestler implements SpellEffects.Effect {

        static final int HELD = 600;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Both bodies get a WRESTLED mark lasting 600 ticks that names the other, and hold
            // ends any earlier tie of either body first. The first drawing runs from the caster
            // now; tickHolds redraws from both ends every 20 ticks.
            LivingEntity other = touched(level, caster, at);
            if (other == null) {
                say(caster, "message.inkwright.wrestler.nothing");
                return;
            }
            Held mine = hold(caster, Held.Kind.WRESTLED, level.m_46467_() + HELD, 0);
            mine.other = other.m_20148_();
            hold(other, Held.Kind.WRESTLED, level.m_46467_() + HELD, 0).other = caster.m_20148_();
            Sfx.orbit(level, caster, Orbit.Look.WEAVE, 1.0d, WRESTLE_TAN, 40);
            int tie = tieKey(mine);
            int tieLife = Sfx.standingLife(TIE_BEAT, level.m_46467_(), mine.until);
            try (Sfx.As as = Sfx.as(WRESTLER, tie, tieLife)) {
                Sfx.arc(level, caster.m_20182_().m_82520_(0.0d, 1.0d, 0.0d),
                        other.m_20182_().m_82520_(0.0d, 1.0d, 0.0d), WRESTLE_TAN);
            }
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12316_, SoundSource.PLAYERS, 0.8f, 0.7f);
            named(caster, "message.inkwright.wrestler.locked", other.m_5446_());
        }
    }

    /** A dirty blow that leaves the struck fighting soft. */
    private static final class FoulBlow implements SpellEffects.Effect {

        static final float BITE = 2.0f;
        static final int FOULED = 200;
        /** A fouled striker's blows land at this share. */
        static final float SOFT = 0.4f;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            LivingEntity body = touched(level, caster, at);
            if (body == null) {
                say(caster, "message.inkwright.foul_blow.nothing");
                return;
            }
            // The 2-point cut lands first. Then come the mark, a 200-tick potion effect at
            // amplifier 2, and a haze worn for the same 200 ticks.
            body.m_6469_(level.m_269111_().m_269425_(), BITE);
            hold(body, Held.Kind.FOULED, level.m_46467_() + FOULED, 0);
            body.m_7292_(new MobEffectInstance(MobEffects.f_19599_, FOULED, 2));
            Sfx.burst(level, body.m_20182_().m_82520_(0.0d, 1.0d, 0.0d), 0.5d, FOUL_GREEN);
            int fouled = worn(body, body.m_20148_(), Held.Kind.FOULED);
            try (Sfx.As as = Sfx.as(FOUL_BLOW, fouled, FOULED)) {
                Sfx.haze(level, body.m_20182_(), 0.6d, FOUL_GREEN, FOULED);
            }
            level.m_5594_(null, body.m_20183_(), SoundEvents.f_12318_, SoundSource.PLAYERS, 0.9f, 0.6f);
            named(caster, "message.inkwright.foul_blow.landed", body.m_5446_());
        }
    }

    /** Two-Cuts: one blow becomes two marks. */
    private static final class TwoCuts implements SpellEffects.Effect {

        static final int HELD = 600;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Armed on the caster for 600 ticks with left 1. onHurt spends it on the first blow
            // the caster lands.
            hold(caster, Held.Kind.TWO_CUTS, level.m_46467_() + HELD, 1);
            // Two crossed slashes.
            Sfx.slash(level, caster.m_20182_().m_82520_(0.0d, 1.2d, 0.0d),
                    caster.m_20154_(), 40.0f, 0.9, TWOCUT_WHITE);
            Sfx.slash(level, caster.m_20182_().m_82520_(0.0d, 1.2d, 0.0d),
                    caster.m_20154_(), -40.0f, 0.9, TWOCUT_WHITE);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.9f, 1.5f);
            say(caster, "message.inkwright.two_cuts.ready");
        }
    }

    /** Breaks the shield a body holds. */
    private static final class ShieldBreak implements SpellEffects.Effect {

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            LivingEntity body = touched(level, caster, at);
            if (body == null) {
                say(caster, "message.inkwright.shield_break.nothing");
                return;
            }
            // The stack in use is taken first, whatever item it is; the offhand stack is taken
            // only when nothing is in use. Setting its count to 0 empties it in place.
            ItemStack shield = body.m_21211_().m_41619_() ? body.m_21206_() : body.m_21211_();
            if (shield.m_41619_()) {
                say(caster, "message.inkwright.shield_break.bare");
                return;
            }
            shield.m_41764_(0);
            body.m_5810_(); // stop using the broken item
            Sfx.fracture(level, body.m_20182_().m_82520_(0.0d, 1.0d, 0.0d), 1.2d, SHIELD_SPLINTER);
            Sfx.burst(level, body.m_20182_().m_82520_(0.0d, 1.0d, 0.0d), 0.9d, SHIELD_SPLINTER);
            Sfx.haze(level, body.m_20182_().m_82520_(0.0d, 1.0d, 0.0d), 0.9d, SHIELD_SPLINTER, 40);
            level.m_5594_(null, body.m_20183_(), SoundEvents.f_12347_, SoundSource.PLAYERS, 1.0f, 0.9f);
            named(caster, "message.inkwright.shield_break.broken", body.m_5446_());
        }
    }

    /** Close blows are turned, far ones land harder. */
    private static final class InsideGuard implements SpellEffects.Effect {

        static final int HELD = 600;

        /** Blows from within this many blocks are turned. */
        static final int INSIDE = 2;
        static final float OUTSIDE = 2.0f;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Held 600 ticks, and the guard does not spend itself. The message reports INSIDE, the
            // two-block distance onHurt uses.
            Held guard = hold(caster, Held.Kind.INSIDE_GUARD, level.m_46467_() + HELD, 0);
            guardShell(level, caster, guard); // the shell shows on the very tick
            Sfx.orbit(level, caster, Orbit.Look.TEETH, 1.8d, GUARD_SHELL, 60);
            Sfx.shockwave(level, caster.m_20182_(), 2.0d, GUARD_SHELL);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 0.9f, 1.6f);
            count(caster, "message.inkwright.inside_guard.set", INSIDE);
        }
    }

    /** Knocks the held item out of a body's hand and behind it. */
    private static final class Disarm implements SpellEffects.Effect {

        /** How far behind the body the item lands. */
        static final double BEHIND = 4.0d;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            LivingEntity body = touched(level, caster, at);
            if (body == null) {
                say(caster, "message.inkwright.disarm.nothing");
                return;
            }
            // Only the main-hand stack is taken. A copy goes into the dropped item before the
            // original's count is set to 0.
            ItemStack held = body.m_21205_();
            if (held.m_41619_()) {
                say(caster, "message.inkwright.disarm.bare");
                return;
            }
            ItemStack taken = held.m_41777_();
            held.m_41764_(0);
            // behind is 4 blocks opposite the body's flat look. The item spawns 0.8 above that
            // point and cannot be picked up for 40 ticks.
            Vec3 behind = body.m_20182_().m_82546_(body.m_20154_()
                    .m_82542_(1.0d, 0.0d, 1.0d).m_82541_().m_82490_(BEHIND));
            ItemEntity thrown = new ItemEntity(level, behind.f_82479_, behind.f_82480_ + 0.8d,
                    behind.f_82481_, taken);
            thrown.m_32010_(40); // a short pickup delay
            level.m_7967_(thrown);
            // The item's flight from the hand to where it lands.
            int flight = once(body, "disarm", level.m_46467_());
            try (Sfx.As as = Sfx.as(DISARM, flight, 22)) {
                Sfx.arc(level, body.m_20182_().m_82520_(0.0d, 1.2d, 0.0d),
                        behind.m_82520_(0.0d, 0.8d, 0.0d), DISARM_SILVER);
            }
            Sfx.burst(level, body.m_20182_().m_82520_(0.0d, 1.2d, 0.0d), 0.6d, DISARM_SILVER);
            level.m_5594_(null, body.m_20183_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.9f, 0.7f);
            named(caster, "message.inkwright.disarm.taken", body.m_5446_());
        }
    }

    /** The next blow knocks the struck far back, and the striker too. */
    private static final class HeavyHand implements SpellEffects.Effect {

        static final int HELD = 600;

        /** Knockback multiplier on the struck. */
        static final int THEM = 10;
        static final int YOU = 5;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // A one-use mark held for 600 ticks, spent on the first knockback the caster causes.
            hold(caster, Held.Kind.HEAVY_HAND, level.m_46467_() + HELD, 1);
            Sfx.orbit(level, caster, Orbit.Look.SWELL, 0.9d, HEAVY_ORANGE, 40);
            Sfx.scorch(level, caster.m_20182_(), 1.2d, HEAVY_ORANGE, 40);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11669_, SoundSource.PLAYERS, 0.7f, 0.7f);
            say(caster, "message.inkwright.heavy_hand.set");
        }
    }

    /** Every body in reach, swept from its feet. */
    private static final class Sweep implements SpellEffects.Effect {

        static final int REACH = 2;
        static final int FLAT = 40;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Every living body except the caster in a box reaching 2 blocks each way from the
            // placement keeps 5% of its horizontal motion, is pushed down at 0.4, and is slowed at
            // amplifier 5 for 40 ticks. down counts them for the message.
            int down = 0;
            for (LivingEntity body : level.m_45976_(
                    LivingEntity.class, new AABB(at, at).m_82400_(REACH))) {
                if (body == caster) {
                    continue;
                }
                // Horizontal motion all but stopped, pushed down.
                body.m_20334_(body.m_20184_().f_82479_ * 0.05d, -0.4d,
                        body.m_20184_().f_82481_ * 0.05d);
                body.f_19864_ = true;
                // A heavy slow while down.
                body.m_7292_(new MobEffectInstance(MobEffects.f_19597_, FLAT, 5, true, false));
                Sfx.shockwave(level, body.m_20182_(), 0.8d, SWEEP_DUST);
                down++;
            }
            Sfx.shockwave(level, at, 2.0d, SWEEP_DUST);
            Sfx.haze(level, at.m_82520_(0.0d, 0.3d, 0.0d), 1.6d, SWEEP_DUST, 30);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12317_,
                    SoundSource.PLAYERS, 1.0f, 0.6f);
            count(caster, "message.inkwright.sweep.flattened", down);
        }
    }

    /** The struck body's next swing is held back and lands later. */
    private static final class StoppedBlade implements SpellEffects.Effect {

        static final int HELD = 600;
        static final int STOP = 40;
        static final int LATER = 80;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            LivingEntity body = touched(level, caster, at);
            if (body == null) {
                say(caster, "message.inkwright.stopped_blade.nothing");
                return;
            }
            // The mark goes on the touched body, not the caster, and holds for 600 ticks. The rime
            // is drawn for the same 600 under rimeKey, so the stopped swing can end it.
            hold(body, Held.Kind.STOPPED_BLADE, level.m_46467_() + HELD, 1);
            // Rime worn on the body for the whole hold.
            int rime = rimeKey(body);
            try (Sfx.As as = Sfx.as(STOPPED_BLADE, rime, HELD)) {
                Sfx.frost(level, body.m_20182_(), 1.0d, STOPPED_FROST);
            }
            Sfx.orbit(level, body, Orbit.Look.HALO, 0.9d, STOPPED_FROST, 40);
            level.m_5594_(null, body.m_20183_(), SoundEvents.f_11986_, SoundSource.PLAYERS, 0.9f, 1.7f);
            named(caster, "message.inkwright.stopped_blade.held", body.m_5446_());
        }
    }

    /** A rising blow, only from outside the struck body's sight. */
    private static final class Underhand implements SpellEffects.Effect {

        static final double REACH = 4.0d;
        static final float BITE = 5.0f;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            LivingEntity body = touched(level, caster, at);
            if (body == null) {
                say(caster, "message.inkwright.underhand.nothing");
                return;
            }
            // Both directions are flattened and normalized. A positive dot product means the
            // caster stands in the half-plane the body faces, and the blow fails. Facing +Z with
            // the caster on the +Z side gives 1; a caster exactly beside gives 0, and the blow
            // lands.
            Vec3 theirs = body.m_20154_().m_82542_(1.0d, 0.0d, 1.0d).m_82541_();
            Vec3 toward = caster.m_20182_().m_82546_(body.m_20182_())
                    .m_82542_(1.0d, 0.0d, 1.0d).m_82541_();
            if (theirs.m_82526_(toward) > 0.0d) {
                // Seen coming: nothing lands.
                Sfx.haze(level, body.m_20182_().m_82520_(0.0d, 1.4d, 0.0d),
                        0.6d, UNDERHAND_DARK, 30);
                say(caster, "message.inkwright.underhand.seen");
                return;
            }
            // Deals 5 * 2 = 10 from a source built with no entity.
            body.m_6469_(level.m_269111_().m_269425_(), BITE * UNDERHAND_TIMES);
            int rising = once(body, "underhand", level.m_46467_());
            try (Sfx.As as = Sfx.as(UNDERHAND, rising, 14)) {
                Sfx.slash(level, body.m_20182_().m_82520_(0.0d, 1.2d, 0.0d),
                        caster.m_20154_(), 0.0f, 1.2, UNDERHAND_DARK);
            }
            Sfx.burst(level, body.m_20182_().m_82520_(0.0d, 1.2d, 0.0d), 0.7d, UNDERHAND_DARK);
            level.m_5594_(null, body.m_20183_(), SoundEvents.f_12313_, SoundSource.PLAYERS, 0.9f, 0.7f);
            named(caster, "message.inkwright.underhand.landed", body.m_5446_());
        }
    }

    /** A charge forward that throws aside what it runs through. */
    private static final class BullRush implements SpellEffects.Effect {

        /** How far the charge reaches, in blocks. */
        static final int CHARGE = 4;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The box spans from the caster's start to 4 blocks along the flat aim, widened 1.5
            // each way. Each other body is thrown away from the start point at 0.9 plus 0.45 up;
            // one within 0.1 blocks of the start is thrown along the aim instead. The caster moves
            // by velocity, 0.9 along the aim, not by teleport.
            Vec3 aim = aimOf(caster);
            Vec3 was = caster.m_20182_();
            Vec3 now = was.m_82549_(aim.m_82490_(CHARGE));
            int thrown = 0;
            for (LivingEntity body : level.m_45976_(
                    LivingEntity.class, new AABB(was, now).m_82400_(1.5d))) {
                if (body == caster) {
                    continue;
                }
                Vec3 aside = body.m_20182_().m_82546_(was);
                Vec3 out = aside.m_82556_() < 1.0e-2d ? aim : aside.m_82541_();
                body.m_20256_(out.m_82490_(0.9d).m_82520_(0.0d, 0.45d, 0.0d));
                body.f_19864_ = true;
                thrown++;
            }
            caster.m_20256_(aim.m_82490_(0.9d));
            caster.f_19864_ = true;
            Sfx.scorch(level, was.m_82549_(aim.m_82490_(CHARGE * 0.5d)), CHARGE * 0.5d, RUSH_RED, 40);
            // The charge's path.
            int rush = Sfx.standingKey(caster.m_20148_(), level.m_46467_(), "bull_rush");
            try (Sfx.As as = Sfx.as(BULL_RUSH, rush, 30)) {
                Sfx.arc(level, was.m_82520_(0.0d, 0.4d, 0.0d), now.m_82520_(0.0d, 0.4d, 0.0d), RUSH_RED);
            }
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12361_, SoundSource.PLAYERS, 1.0f, 0.7f);
            count(caster, "message.inkwright.bull_rush.through", thrown);
        }
    }

    /** Binds the caster's and the touched body's weapons: neither can swing. */
    private static final class BindWeapon implements SpellEffects.Effect {

        static final int HELD = 100;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            LivingEntity other = touched(level, caster, at);
            if (other == null) {
                say(caster, "message.inkwright.bind_weapon.nothing");
                return;
            }
            // Both bodies are bound for 100 ticks, and onAttack cancels every attack either one
            // makes in that time.
            hold(other, Held.Kind.BOUND_WEAPON, level.m_46467_() + HELD, 0);
            hold(caster, Held.Kind.BOUND_WEAPON, level.m_46467_() + HELD, 0);
            int crossed = once(caster, "bind", level.m_46467_());
            try (Sfx.As as = Sfx.as(BIND_WEAPON, crossed, 20)) {
                Sfx.arc(level, caster.m_20182_().m_82520_(0.0d, 1.2d, 0.0d),
                        other.m_20182_().m_82520_(0.0d, 1.2d, 0.0d), BIND_COPPER);
            }
            // The binding worn on both bodies for the whole hold.
            Sfx.orbit(level, other, Orbit.Look.WEAVE, 0.6d, BIND_COPPER, 40);
            for (LivingEntity bound : List.of(other, caster)) {
                int knot = worn(bound, bound.m_20148_(), Held.Kind.BOUND_WEAPON);
                try (Sfx.As as = Sfx.as(BIND_WEAPON, knot, HELD)) {
                    Sfx.frost(level, bound.m_20182_(), 0.6d, BIND_COPPER);
                }
            }
            level.m_5594_(null, other.m_20183_(), SoundEvents.f_11745_, SoundSource.PLAYERS, 0.9f, 1.5f);
            named(caster, "message.inkwright.bind_weapon.knotted", other.m_5446_());
        }
    }

    /** Wears down every piece of armor a body has on. */
    private static final class CrackedGuard implements SpellEffects.Effect {

        /** Durability each piece loses. */
        static final int WEAR = 60;
        static final int PLATE = 40;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            LivingEntity body = touched(level, caster, at);
            if (body == null) {
                say(caster, "message.inkwright.cracked_guard.nothing");
                return;
            }
            int cracked = 0;
            // Only the four armor slots are checked, and empty or undamageable stacks are skipped.
            // Each piece hit loses 60 durability through the stack's own damage call, and if it
            // breaks, the break is broadcast for that slot.
            for (EquipmentSlot slot : new EquipmentSlot[] {
                    EquipmentSlot.HEAD,
                    EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS,
                    EquipmentSlot.FEET }) {
                ItemStack worn = body.m_6844_(slot);
                if (!worn.m_41619_() && worn.m_41763_()) {
                    worn.m_41622_(WEAR, body, broken -> broken.m_21166_(slot));
                    cracked++;
                    // A haze at the height of the cracked piece.
                    double height = body.m_20206_() * plateHeight(slot);
                    int plate = worn(body, body.m_20148_(), slot, level.m_46467_());
                    try (Sfx.As as = Sfx.as(CRACKED_GUARD, plate, PLATE)) {
                        Sfx.haze(level, body.m_20182_().m_82520_(0.0d, height, 0.0d),
                                body.m_20205_(), CRACK_GREY, PLATE);
                    }
                }
            }
            Sfx.fracture(level, body.m_20182_().m_82520_(0.0d, 1.0d, 0.0d), 1.1d, CRACK_GREY);
            Sfx.orbit(level, body, Orbit.Look.TEETH, 0.9d, CRACK_GREY, 40);
            level.m_5594_(null, body.m_20183_(), SoundEvents.f_12018_, SoundSource.PLAYERS, 0.9f, 0.8f);
            count(caster, "message.inkwright.cracked_guard.cracked", cracked);
        }

        /**
         * Shares of body height. FEET, like any other slot that is not named, falls to 0.1.
         */
        static double plateHeight(EquipmentSlot slot) {
            return switch (slot) {
                case HEAD -> 0.88d;
                case CHEST -> 0.62d;
                case LEGS -> 0.38d;
                default -> 0.1d;
            };
        }
    }

    /** A strike at what stands behind you. */
    private static final class Backhand implements SpellEffects.Effect {

        static final float BITE = 6.0f;
        /** Size of the area behind the caster that is struck. */
        static final double REACH = 3.0d;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The box is centred 1.5 blocks behind the caster along the reversed flat aim and
            // reaches 1.5 each way, so it covers up to 3 blocks back.
            Vec3 back = aimOf(caster).m_82490_(-1.0d);
            Vec3 behind = caster.m_20182_().m_82549_(back.m_82490_(REACH * 0.5d));
            int hit = 0;
            for (LivingEntity body : level.m_45976_(
                    LivingEntity.class, new AABB(behind, behind).m_82400_(REACH * 0.5d))) {
                if (body == caster) {
                    continue;
                }
                // Only what truly stands at your back.
                Vec3 toward = body.m_20182_().m_82546_(caster.m_20182_())
                        .m_82542_(1.0d, 0.0d, 1.0d);
                // A body counts only if its flat direction from the caster has a dot product of at
                // least 0.3 with back, about 72 degrees to either side of straight back. A body
                // standing on the caster's own position is skipped.
                if (toward.m_82556_() < 1.0e-4d
                        || toward.m_82541_().m_82526_(back) < 0.3d) {
                    continue;
                }
                // Unlike the other cuts here, this source names the caster, so onHurt treats the
                // caster as striker, and its marks, such as two cuts or a foul, act on these
                // blows.
                body.m_6469_(level.m_269111_().m_269075_(caster), BITE);
                int cut = once(body, "backhand:cut", level.m_46467_());
                try (Sfx.As as = Sfx.as(BACKHAND, cut, 12)) {
                    Sfx.slash(level, body.m_20182_().m_82520_(0.0d, 1.0d, 0.0d),
                            back, 0.0f, 1.0, BACKHAND_PLUM);
                }
                hit++;
            }
            int swing = once(caster, "backhand", level.m_46467_());
            try (Sfx.As as = Sfx.as(BACKHAND, swing, 14)) {
                Sfx.arc(level, caster.m_20182_().m_82520_(0.0d, 1.2d, 0.0d),
                        behind.m_82520_(0.0d, 1.2d, 0.0d), BACKHAND_PLUM);
            }
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12314_, SoundSource.PLAYERS, 0.9f, 0.9f);
            count(caster, "message.inkwright.backhand.struck", hit);
        }
    }

    /** Two bodies leashed together. */
    private static final class LockedStep implements SpellEffects.Effect {

        static final int HELD = 200;
        static final int LEASH = 4;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            LivingEntity other = touched(level, caster, at);
            if (other == null) {
                say(caster, "message.inkwright.locked_step.nothing");
                return;
            }
            // Both bodies get a LOCKED mark for 200 ticks that names the other. LEASH (4) equals
            // the TIE_REACH / 2 at which tickHolds starts pulling.
            Held mine = hold(caster, Held.Kind.LOCKED, level.m_46467_() + HELD, 0);
            mine.other = other.m_20148_();
            hold(other, Held.Kind.LOCKED, level.m_46467_() + HELD, 0).other = caster.m_20148_();
            // The leash between the two bodies.
            int bar = barKey(mine);
            int barLife = Sfx.standingLife(TIE_BEAT, level.m_46467_(), mine.until);
            try (Sfx.As as = Sfx.as(LOCKED_STEP, bar, barLife)) {
                Sfx.arc(level, caster.m_20182_().m_82520_(0.0d, 1.0d, 0.0d),
                        other.m_20182_().m_82520_(0.0d, 1.0d, 0.0d), LOCKED_IRON);
            }
            Sfx.orbit(level, caster, Orbit.Look.HALO, 0.7d, LOCKED_IRON, 40);
            Sfx.shockwave(level, other.m_20182_(), 1.0d, LOCKED_IRON);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11745_, SoundSource.PLAYERS, 0.9f, 0.8f);
            named(caster, "message.inkwright.locked_step.locked", other.m_5446_());
        }
    }

    /** Ground where every death makes blows land harder. */
    private static final class KillingGround implements SpellEffects.Effect {

        static final int REACH = 6;
        static final int STANDING = 6000;
        /** Extra damage share per death counted. */
        static final float PER_DEATH = 0.15f;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Stands for 6000 ticks. DEATHS starts at 0 for this centre, resetting any count
            // already kept there.
            STOOD.add(new Standing(level.m_46472_(), at, level.m_46467_() + STANDING));
            DEATHS.put(at, 0);
            // Scorch and haze on the ground, and veins that last as long as it stands.
            Sfx.scorch(level, at, REACH * 0.8d, KILLING_DARK, 60);
            Sfx.decal(level, at, GroundDecal.Pattern.VEINS, REACH,
                    30, KILLING_CRIMSON, STANDING);
            Sfx.haze(level, at.m_82520_(0.0d, 0.4d, 0.0d), 1.2d, KILLING_DARK, 60);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12404_,
                    SoundSource.PLAYERS, 1.0f, 0.6f);
            say(caster, "message.inkwright.killing_ground.laid");
        }
    }

    /** A cut that bleeds until healed. */
    private static final class OpenedVein implements SpellEffects.Effect {

        /** Damage of the cut itself. */
        static final float BITE = 2.0f;
        static final float EACH = 1.0f;
        static final int HELD = 12000;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            LivingEntity body = touched(level, caster, at);
            if (body == null) {
                say(caster, "message.inkwright.opened_vein.nothing");
                return;
            }
            // A 2-point cut, then a BLEEDING mark for 12000 ticks. A recast replaces an existing
            // bleed with a fresh full-length one.
            body.m_6469_(level.m_269111_().m_269425_(), BITE);
            hold(body, Held.Kind.BLEEDING, level.m_46467_() + HELD, 0);
            Sfx.slash(level, body.m_20182_().m_82520_(0.0d, 1.0d, 0.0d),
                    caster.m_20154_(), 0.0f, 0.7d, VEIN_CRIMSON);
            Sfx.burst(level, body.m_20182_().m_82520_(0.0d, 1.0d, 0.0d), 0.35d, VEIN_CRIMSON);
            Sfx.haze(level, body.m_20182_().m_82520_(0.0d, 0.6d, 0.0d), 0.8d, VEIN_CRIMSON, 60);
            level.m_5594_(null, body.m_20183_(), SoundEvents.f_12323_, SoundSource.PLAYERS, 0.7f, 1.3f);
            named(caster, "message.inkwright.opened_vein.opened", body.m_5446_());
        }
    }

    /** Turns the next blow aside. */
    private static final class Parry implements SpellEffects.Effect {

        /** How long the parry waits for a blow. */
        static final int HELD = 200;

        static final int BEAT = 20;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Waits 200 ticks with left 1, and onAttack spends it on the first attack by
            // cancelling it. The plate is drawn at the point Hands.of gives, facing the way
            // Hands.facing gives.
            hold(caster, Held.Kind.PARRY, level.m_46467_() + HELD, 1);
            // A flat plate at the hand.
            Vec3 plate = Hands.of(caster);
            Vec3 facing = Hands.facing(caster);
            Sfx.shockwave(level, plate, facing, 0.4d, PARRY_GLASS);
            Sfx.burst(level, plate, facing, 0.4d, PARRY_GLASS);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11986_, SoundSource.PLAYERS, 0.9f, 1.8f);
            say(caster, "message.inkwright.parry.ready");
        }
    }
}
