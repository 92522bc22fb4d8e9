package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.network.OverlookPacket;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Outline;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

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
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Seeing spells: their figures, their effects, and the standing marks,
 * lifted views and unseen shells some of them leave behind.
 *
 * <ul>
 *   <li>{@code afterimage} — BEARING self · VERB reveal · DELAY.</li>
 *   <li>{@code mirror} — BEARING sigil · VERB ward · EXTEND.</li>
 *   <li>{@code dazzle} — BEARING zone · VERB kindle · SPLIT.</li>
 *   <li>{@code long_look} — BEARING ray · VERB reveal · EXTEND.</li>
 *   <li>{@code ghostlight} — BEARING zone · VERB reveal · CHAIN.</li>
 *   <li>{@code sealed_eye} — BEARING touch · VERB bind · EXTEND.</li>
 *   <li>{@code makers_mark} — BEARING touch · VERB reveal · QUIET.</li>
 *   <li>{@code colour_line} — BEARING ray · VERB reveal · QUIET.</li>
 *   <li>{@code overlook} — BEARING self · VERB move · EXTEND.</li>
 *   <li>{@code bright_hour} — BEARING zone · VERB kindle · EXTEND.</li>
 *   <li>{@code blind_spot} — BEARING self · VERB ward · QUIET.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class SeeingFigures {

    /** Afterimage's grey. */
    private static final int AFTER_GREY = 0xFFB8BCC8;
    /** Polished mirror steel. */
    private static final int MIRROR_STEEL = 0xFFC8D4DC;
    /** Dazzle's bright flare. */
    private static final int DAZZLE_WHITE = 0xFFFFFBE8;
    /** Long look's seeing blue. */
    private static final int LONGLOOK_BLUE = 0xFF5C9CD8;
    /** Ghostlight's pale marking-paint. */
    private static final int GHOST_PALE = 0xFFD0E0E8;
    /** Sealed eye's shut-tight ink. */
    private static final int SEALED_BLACK = 0xFF2A2830;
    /** Makers-mark brass ink. */
    private static final int MAKERS_BRASS = 0xFFC0A048;
    /** Colour line's cord. */
    private static final int COLOUR_CORD = 0xFFE05890;
    /** Overlook's raised silver. */
    private static final int OVERLOOK_SILVER = 0xFFCCD8E4;
    /** Bright hour's gold. */
    private static final int BRIGHT_GOLD = 0xFFFFE08C;
    /** Blind spot's withheld grey. */
    private static final int BLINDSPOT_GREY = 0xFF8890A0;

    private SeeingFigures() {}

    public static final Spell AFTERIMAGE = ModSpells.register("afterimage",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_DELAY), List.of(
                    // The standing figure.
                    Stroke.circle(-0.34f, -0.58f, 0.15f),
                    Stroke.polyline(-0.34f, -0.43f, -0.34f, 0.16f),
                    Stroke.polyline(-0.60f, -0.16f, -0.08f, -0.16f),
                    Stroke.polyline(-0.34f, 0.16f, -0.54f, 0.62f),
                    Stroke.polyline(-0.34f, 0.16f, -0.14f, 0.62f),
                    // Its broken-line copy beside it.
                    Stroke.arc(0.36f, -0.58f, 0.15f, 20.0f, 130.0f),
                    Stroke.arc(0.36f, -0.58f, 0.15f, 200.0f, 130.0f),
                    Stroke.polyline(0.36f, -0.40f, 0.36f, -0.20f),
                    Stroke.polyline(0.36f, -0.06f, 0.36f, 0.14f),
                    Stroke.polyline(0.12f, -0.16f, -0.02f, -0.16f),
                    Stroke.polyline(0.60f, -0.16f, 0.74f, -0.16f),
                    Stroke.polyline(0.36f, 0.14f, 0.20f, 0.48f),
                    Stroke.polyline(0.36f, 0.14f, 0.52f, 0.48f),
                    // The ground both stand on.
                    Stroke.polyline(-0.86f, 0.82f, 0.86f, 0.82f)));

    public static final Spell MIRROR = ModSpells.register("mirror",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    Stroke.polyline(0.0f, -0.9f, 0.0f, 0.9f),
                    Stroke.polyline(-0.1f, -0.9f, -0.1f, 0.9f),
                    Stroke.polyline(-0.86f, -0.62f, -0.02f, -0.06f),
                    Stroke.polyline(-0.02f, -0.06f, -0.86f, 0.50f),
                    Stroke.polyline(-0.02f, -0.06f, 0.62f, -0.06f),
                    Stroke.polyline(-0.72f, -0.62f, -0.60f, -0.48f),
                    Stroke.polyline(-0.72f, -0.44f, -0.58f, -0.56f),
                    Stroke.polyline(-0.72f, 0.34f, -0.60f, 0.46f),
                    Stroke.polyline(-0.72f, 0.50f, -0.58f, 0.38f),
                    Stroke.polyline(0.36f, -0.14f, 0.36f, 0.02f),
                    Stroke.polyline(-0.30f, -0.86f, -0.30f, -0.70f),
                    Stroke.polyline(-0.30f, 0.70f, -0.30f, 0.86f),
                    Stroke.polyline(0.18f, -0.86f, 0.18f, -0.70f),
                    Stroke.polyline(0.18f, 0.70f, 0.18f, 0.86f),
                    Stroke.polyline(-0.52f, -0.06f, -0.34f, -0.06f),
                    Stroke.polyline(0.10f, -0.06f, 0.24f, -0.06f)));

    public static final Spell DAZZLE = ModSpells.register("dazzle",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_SPLIT), List.of(
                    Stroke.polyline(-0.88f, -0.72f, -0.72f, -0.86f),
                    Stroke.polyline(-0.34f, -0.86f, -0.18f, -0.72f),
                    Stroke.polyline(0.22f, -0.88f, 0.38f, -0.74f),
                    Stroke.polyline(0.72f, -0.76f, 0.88f, -0.62f),
                    Stroke.polyline(-0.90f, -0.28f, -0.74f, -0.42f),
                    Stroke.polyline(-0.52f, -0.44f, -0.36f, -0.30f),
                    Stroke.polyline(0.40f, -0.40f, 0.56f, -0.26f),
                    Stroke.polyline(0.78f, -0.20f, 0.94f, -0.34f),
                    Stroke.polyline(-0.94f, 0.20f, -0.78f, 0.06f),
                    Stroke.polyline(-0.56f, 0.30f, -0.40f, 0.44f),
                    Stroke.polyline(0.44f, 0.26f, 0.60f, 0.40f),
                    Stroke.polyline(0.80f, 0.12f, 0.96f, 0.26f),
                    Stroke.polyline(-0.80f, 0.66f, -0.64f, 0.80f),
                    Stroke.polyline(-0.26f, 0.74f, -0.10f, 0.88f),
                    Stroke.polyline(0.30f, 0.86f, 0.46f, 0.72f),
                    Stroke.polyline(0.70f, 0.60f, 0.86f, 0.74f),
                    Stroke.circle(0.0f, 0.0f, 0.20f)));

    public static final Spell LONG_LOOK = ModSpells.register("long_look",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    Stroke.polyline(-0.96f, 0.0f, 0.96f, 0.0f),
                    Stroke.polyline(-0.96f, -0.44f, 0.96f, -0.08f),
                    Stroke.polyline(-0.96f, 0.44f, 0.96f, 0.08f),
                    Stroke.polyline(-0.86f, -0.72f, -0.70f, -0.72f),
                    Stroke.polyline(-0.50f, -0.80f, -0.34f, -0.80f),
                    Stroke.polyline(-0.14f, -0.70f, 0.02f, -0.70f),
                    Stroke.polyline(0.24f, -0.62f, 0.40f, -0.62f),
                    Stroke.polyline(0.58f, -0.50f, 0.74f, -0.50f),
                    Stroke.polyline(-0.86f, 0.72f, -0.70f, 0.72f),
                    Stroke.polyline(-0.50f, 0.80f, -0.34f, 0.80f),
                    Stroke.polyline(-0.14f, 0.70f, 0.02f, 0.70f),
                    Stroke.polyline(0.24f, 0.62f, 0.40f, 0.62f),
                    Stroke.polyline(0.58f, 0.50f, 0.74f, 0.50f),
                    Stroke.polyline(-0.68f, -0.90f, -0.52f, -0.90f),
                    Stroke.polyline(0.10f, -0.88f, 0.26f, -0.88f),
                    Stroke.polyline(-0.68f, 0.90f, -0.52f, 0.90f),
                    Stroke.polyline(0.10f, 0.88f, 0.26f, 0.88f),
                    Stroke.polyline(0.86f, -0.24f, 0.96f, -0.24f),
                    Stroke.polyline(0.86f, 0.24f, 0.96f, 0.24f)));

    public static final Spell GHOSTLIGHT = ModSpells.register("ghostlight",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_CHAIN), List.of(
                    Stroke.polyline(-0.94f, 0.66f, 0.94f, 0.66f),
                    Stroke.polyline(-0.80f, 0.46f, -0.64f, 0.62f),
                    Stroke.polyline(-0.80f, 0.62f, -0.64f, 0.46f),
                    Stroke.polyline(-0.56f, 0.44f, -0.56f, 0.64f),
                    Stroke.polyline(-0.36f, 0.20f, -0.20f, 0.36f),
                    Stroke.polyline(-0.36f, 0.36f, -0.20f, 0.20f),
                    Stroke.polyline(-0.12f, 0.18f, -0.12f, 0.38f),
                    Stroke.polyline(0.14f, 0.42f, 0.30f, 0.58f),
                    Stroke.polyline(0.14f, 0.58f, 0.30f, 0.42f),
                    Stroke.polyline(0.38f, 0.40f, 0.38f, 0.60f),
                    Stroke.polyline(0.58f, 0.06f, 0.74f, 0.22f),
                    Stroke.polyline(0.58f, 0.22f, 0.74f, 0.06f),
                    Stroke.polyline(0.82f, 0.04f, 0.82f, 0.24f),
                    Stroke.polyline(-0.66f, -0.30f, -0.50f, -0.14f),
                    Stroke.polyline(-0.66f, -0.14f, -0.50f, -0.30f),
                    Stroke.polyline(0.04f, -0.44f, 0.20f, -0.28f),
                    Stroke.polyline(0.04f, -0.28f, 0.20f, -0.44f),
                    Stroke.polyline(-0.30f, -0.74f, -0.14f, -0.58f),
                    Stroke.polyline(-0.30f, -0.58f, -0.14f, -0.74f),
                    Stroke.polyline(0.48f, -0.80f, 0.64f, -0.64f)));

    public static final Spell SEALED_EYE = ModSpells.register("sealed_eye",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    // The eye, its pupil, and the line sealing it shut.
                    Stroke.arc(0.0f, 0.0f, 0.62f, 200.0f, 140.0f),
                    Stroke.arc(0.0f, 0.0f, 0.62f, 20.0f, 140.0f),
                    Stroke.circle(0.0f, 0.0f, 0.16f),
                    Stroke.polyline(-0.86f, 0.26f, 0.86f, -0.26f),
                    Stroke.arc(-0.80f, -0.52f, 0.18f, 60.0f, 220.0f),
                    Stroke.arc(0.80f, -0.52f, 0.18f, 120.0f, -220.0f)));

    public static final Spell MAKERS_MARK = ModSpells.register("makers_mark",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_QUIET), List.of(
                    Stroke.polyline(-0.14f, -0.90f, 0.14f, -0.90f),
                    Stroke.polyline(-0.14f, -0.90f, -0.10f, -0.30f),
                    Stroke.polyline(0.14f, -0.90f, 0.10f, -0.30f),
                    Stroke.polyline(-0.10f, -0.30f, 0.10f, -0.30f),
                    Stroke.polyline(-0.88f, -0.06f, 0.88f, -0.06f),
                    Stroke.polyline(-0.24f, 0.10f, 0.0f, 0.34f),
                    Stroke.polyline(0.0f, 0.34f, 0.24f, 0.10f),
                    Stroke.polyline(-0.12f, 0.22f, 0.12f, 0.22f),
                    // Base line and its teeth.
                    Stroke.polyline(-0.62f, 0.62f, 0.62f, 0.62f),
                    Stroke.polyline(-0.44f, 0.54f, -0.44f, 0.70f),
                    Stroke.polyline(-0.08f, 0.54f, -0.08f, 0.70f),
                    Stroke.polyline(0.30f, 0.54f, 0.30f, 0.70f)));

    public static final Spell COLOUR_LINE = ModSpells.register("colour_line",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_QUIET), List.of(
                    Stroke.polyline(-0.94f, 0.0f, 0.0f, 0.0f),
                    Stroke.polyline(0.10f, 0.0f, 0.20f, 0.0f),
                    Stroke.polyline(0.28f, 0.0f, 0.38f, 0.0f),
                    Stroke.polyline(0.46f, 0.0f, 0.56f, 0.0f),
                    Stroke.polyline(0.64f, 0.0f, 0.74f, 0.0f),
                    Stroke.polyline(0.82f, 0.0f, 0.92f, 0.0f),
                    Stroke.polyline(-0.76f, -0.20f, -0.76f, -0.62f),
                    Stroke.circle(-0.76f, -0.76f, 0.13f),
                    Stroke.polyline(-0.36f, -0.20f, -0.36f, -0.62f),
                    Stroke.circle(-0.36f, -0.76f, 0.13f),
                    Stroke.polyline(0.30f, -0.20f, 0.30f, -0.62f),
                    Stroke.arc(0.30f, -0.76f, 0.13f, 30.0f, 300.0f),
                    Stroke.polyline(0.72f, -0.20f, 0.72f, -0.62f),
                    Stroke.arc(0.72f, -0.76f, 0.13f, 30.0f, 300.0f),
                    Stroke.polyline(-0.56f, 0.24f, -0.56f, 0.52f),
                    Stroke.polyline(0.08f, 0.24f, 0.08f, 0.52f),
                    Stroke.polyline(-0.94f, 0.80f, 0.94f, 0.80f)));

    public static final Spell OVERLOOK = ModSpells.register("overlook",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    Stroke.circle(0.0f, 0.80f, 0.09f),
                    Stroke.polyline(0.0f, 0.89f, 0.0f, 0.98f),
                    Stroke.polyline(-0.14f, 0.94f, 0.14f, 0.94f),
                    // The ladder's rungs and rails.
                    Stroke.polyline(-0.20f, 0.70f, 0.20f, 0.70f),
                    Stroke.polyline(-0.20f, 0.56f, 0.20f, 0.56f),
                    Stroke.polyline(-0.20f, 0.42f, 0.20f, 0.42f),
                    Stroke.polyline(-0.20f, 0.28f, 0.20f, 0.28f),
                    Stroke.polyline(-0.20f, 0.14f, 0.20f, 0.14f),
                    Stroke.polyline(-0.20f, 0.0f, 0.20f, 0.0f),
                    Stroke.polyline(-0.20f, -0.14f, 0.20f, -0.14f),
                    Stroke.polyline(-0.20f, -0.28f, 0.20f, -0.28f),
                    Stroke.polyline(-0.20f, 0.74f, -0.20f, -0.32f),
                    Stroke.polyline(0.20f, 0.74f, 0.20f, -0.32f),
                    // The eye below it.
                    Stroke.arc(0.0f, -0.62f, 0.52f, 200.0f, 140.0f),
                    Stroke.arc(0.0f, -0.62f, 0.52f, 20.0f, 140.0f),
                    Stroke.circle(0.0f, -0.62f, 0.15f),
                    Stroke.polyline(-0.72f, -0.90f, -0.52f, -0.90f),
                    Stroke.polyline(0.52f, -0.90f, 0.72f, -0.90f)));

    public static final Spell BRIGHT_HOUR = ModSpells.register("bright_hour",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                    // The sun and its rays.
                    Stroke.circle(0.0f, -0.30f, 0.22f),
                    Stroke.polyline(0.0f, -0.60f, 0.0f, -0.76f),
                    Stroke.polyline(0.30f, -0.30f, 0.46f, -0.30f),
                    Stroke.polyline(-0.30f, -0.30f, -0.46f, -0.30f),
                    Stroke.polyline(0.0f, 0.0f, 0.0f, 0.16f),
                    Stroke.polyline(0.21f, -0.51f, 0.33f, -0.63f),
                    Stroke.polyline(-0.21f, -0.51f, -0.33f, -0.63f),
                    Stroke.polyline(0.21f, -0.09f, 0.33f, 0.03f),
                    Stroke.polyline(-0.21f, -0.09f, -0.33f, 0.03f),
                    // The corners of the lit zone.
                    Stroke.polyline(-0.70f, -0.86f, -0.70f, -0.62f),
                    Stroke.polyline(-0.70f, -0.86f, -0.46f, -0.86f),
                    Stroke.polyline(0.70f, -0.86f, 0.70f, -0.62f),
                    Stroke.polyline(0.70f, -0.86f, 0.46f, -0.86f),
                    Stroke.polyline(-0.70f, 0.50f, -0.70f, 0.26f),
                    Stroke.polyline(-0.70f, 0.50f, -0.46f, 0.50f),
                    Stroke.polyline(0.70f, 0.50f, 0.70f, 0.26f),
                    Stroke.polyline(0.70f, 0.50f, 0.46f, 0.50f),
                    Stroke.polyline(-0.90f, 0.72f, -0.82f, 0.72f),
                    Stroke.polyline(-0.20f, 0.80f, -0.12f, 0.80f),
                    Stroke.polyline(0.84f, 0.66f, 0.92f, 0.66f)));

    public static final Spell BLIND_SPOT = ModSpells.register("blind_spot",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_QUIET), List.of(
                    // A figure inside a broken ring.
                    Stroke.circle(0.0f, -0.42f, 0.13f),
                    Stroke.polyline(0.0f, -0.29f, 0.0f, 0.14f),
                    Stroke.polyline(-0.20f, -0.06f, 0.20f, -0.06f),
                    Stroke.polyline(0.0f, 0.14f, -0.16f, 0.46f),
                    Stroke.polyline(0.0f, 0.14f, 0.16f, 0.46f),
                    Stroke.arc(0.0f, 0.0f, 0.72f, 0.0f, 24.0f),
                    Stroke.arc(0.0f, 0.0f, 0.72f, 30.0f, 24.0f),
                    Stroke.arc(0.0f, 0.0f, 0.72f, 60.0f, 24.0f),
                    Stroke.arc(0.0f, 0.0f, 0.72f, 90.0f, 24.0f),
                    Stroke.arc(0.0f, 0.0f, 0.72f, 120.0f, 24.0f),
                    Stroke.arc(0.0f, 0.0f, 0.72f, 150.0f, 24.0f),
                    Stroke.arc(0.0f, 0.0f, 0.72f, 180.0f, 24.0f),
                    Stroke.arc(0.0f, 0.0f, 0.72f, 210.0f, 24.0f),
                    Stroke.arc(0.0f, 0.0f, 0.72f, 240.0f, 24.0f),
                    Stroke.arc(0.0f, 0.0f, 0.72f, 270.0f, 24.0f),
                    Stroke.arc(0.0f, 0.0f, 0.72f, 300.0f, 24.0f),
                    Stroke.arc(0.0f, 0.0f, 0.72f, 330.0f, 24.0f),
                    Stroke.polyline(0.51f, -0.51f, 0.72f, -0.72f),
                    Stroke.polyline(-0.51f, -0.51f, -0.72f, -0.72f),
                    Stroke.polyline(0.51f, 0.51f, 0.72f, 0.72f),
                    Stroke.polyline(-0.51f, 0.51f, -0.72f, 0.72f)));

    /** Register every figure's effect and the numbers its reading shows. */
    public static void install() {
        // makers_mark is registered here but gets no formatEffect below, since its reading carries
        // no numbers.
        SpellEffects.register(AFTERIMAGE, new Afterimage());
        SpellEffects.register(MIRROR, new Mirror());
        SpellEffects.register(DAZZLE, new Dazzle());
        SpellEffects.register(LONG_LOOK, new LongLook());
        SpellEffects.register(GHOSTLIGHT, new Ghostlight());
        SpellEffects.register(SEALED_EYE, new SealedEye());
        SpellEffects.register(MAKERS_MARK, new MakersMark());
        SpellEffects.register(COLOUR_LINE, new ColourLine());
        SpellEffects.register(OVERLOOK, new Overlook());
        SpellEffects.register(BRIGHT_HOUR, new BrightHour());
        SpellEffects.register(BLIND_SPOT, new BlindSpot());

        // Durations are in ticks at 20 per second, and dividing by 20 gives seconds: 600 → 30,
        // 2400 → 120, 12000 → 600. Integer division truncates, and every duration shown is a whole
        // number of seconds.
        Reading.formatEffect("afterimage", () -> new Object[] { Afterimage.STANDING / 20 });
        Reading.formatEffect("mirror", () -> new Object[] { Mirror.STANDING / 20 });
        // Values are handed over in this order (reach, then seconds: 6 and 6). Swapping them swaps
        // what the reading shows.
        Reading.formatEffect("dazzle", () -> new Object[] { Dazzle.REACH, Dazzle.BLIND / 20 });
        Reading.formatEffect("long_look", () -> new Object[] { LongLook.REACH });
        Reading.formatEffect("ghostlight", () -> new Object[] { Ghostlight.REACH });
        Reading.formatEffect("sealed_eye", () -> new Object[] { SealedEye.SEALED / 20 });
        Reading.formatEffect("colour_line", () -> new Object[] { ColourLine.REACH });
        Reading.formatEffect("overlook", () -> new Object[] { Overlook.RISE, Overlook.STANDING / 20 });
        Reading.formatEffect("bright_hour", () -> new Object[] { BrightHour.STANDING / 20, BrightHour.REACH });
        Reading.formatEffect("blind_spot", () -> new Object[] { BlindSpot.HELD / 20 });
    }

    /** Show a message on the caster's action bar, server-side only. */
    private static void say(final Player caster, final String key) {
        // A Player that is not a ServerPlayer gets no message.
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(Component.m_237115_(key), true);
        }
    }

    /** As {@link #say}, with a number filled into the message. */
    private static void count(final Player caster, final String key, final int howMany) {
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(Component.m_237110_(key, howMany), true);
        }
    }

    /** Horizontal unit vector of the caster's facing; +Z when looking straight up or down. */
    private static Vec3 aimOf(final Player caster) {
        final Vec3 look = caster.m_20154_();
        final Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Looking straight up or down leaves almost no horizontal part to scale to unit length, so
        // +Z is used instead.
        return flat.m_82556_() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
    }

    // ── Standing marks (afterimage, mirror, bright hour) ──────────────────

    /**
     * One mark that stands at {@code at} until {@code until}. {@code actor} is
     * the entity id of the caster an afterimage copies and {@code yaw} its body
     * facing; marks that copy nobody carry {@code -1} and {@code 0}.
     */
    private record Standing(ResourceKey<Level> dimension, Vec3 at, long until,
                            Kind kind, int actor, float yaw) {

        /** The spells that stand for a time rather than strike once. */
        enum Kind { AFTERIMAGE, MIRROR, BRIGHT_HOUR }
    }

    /**
     * These lists live only in this class's memory and are never saved, so marks, lifts and shells
     * do not survive a server stop.
     */
    private static final List<Standing> STOOD = new ArrayList<>();

    /** Standing marks are refreshed once every this many ticks. */
    private static final int BEAT = 20;

    /** A mark's key into {@link Sfx#as}: its dimension, place, end and kind. */
    private static int keyOf(final Standing one) {
        // The end tick is part of the key, so a mark keeps one key across all its pulses and the
        // same key is rebuilt for Sfx.unstand. Two marks of the same kind, at the same place,
        // dimension and end tick, share a key.
        return Sfx.standingKey(one.dimension(), one.at(), one.until(), one.kind());
    }

    /** The book spell whose standing a mark keeps. */
    private static Spell figureOf(final Standing.Kind kind) {
        // A switch expression must cover every Kind, so adding a Kind will not compile until a
        // case is added here and in reachOf.
        return switch (kind) {
            case AFTERIMAGE -> AFTERIMAGE;
            case MIRROR -> MIRROR;
            case BRIGHT_HOUR -> BRIGHT_HOUR;
        };
    }

    /** The reach cleared around a mark when it ends. */
    private static double reachOf(final Standing.Kind kind) {
        // BRIGHT_HOUR's 8.0 repeats BrightHour.REACH, so the cleared reach and the lit zone must
        // be kept in step by hand.
        return switch (kind) {
            case AFTERIMAGE -> 1.0;
            case MIRROR -> 1.5;
            case BRIGHT_HOUR -> 8.0;
        };
    }

    /** How long the visuals drawn on this pulse should last. */
    private static int lifeOf(final ServerLevel level, final Standing one) {
        return Sfx.standingLife(BEAT, level.m_46467_(), one.until());
    }

    // ── Held pictures (overlook's lift) ───────────────────────────────────

    /**
     * A wright's view lifted {@code rise} blocks above them until the clock
     * runs past {@code until} or they are struck.
     */
    private record Lifted(ResourceKey<Level> dimension, UUID wright, long until, double rise) {}

    private static final List<Lifted> LIFTED = new ArrayList<>();
    /**
     * Sentinel end time for a lift or shell that was struck. Every clock reading is above
     * Long.MIN_VALUE, so liftOn and shellOn stop returning the entry at once, and the next hold
     * pulse removes it. holdViews also tests for this exact value to drop a struck view at once
     * instead of over ten ticks.
     */
    private static final long STRUCK = Long.MIN_VALUE;

    // ── Unseen sleights (blind spot) ──────────────────────────────────────

    /**
     * A shell keeping mobs off a wright: it holds until the clock runs past
     * {@code until}, the wright strikes something, or they move more than a
     * quarter block from {@code anchor}.
     */
    private record Unseen(ResourceKey<Level> dimension, UUID wright, Vec3 anchor, long until) {}

    private static final List<Unseen> UNSEEN = new ArrayList<>();

    // ── Readouts and teardown ─────────────────────────────────────────────

    /** Standing marks right now. */
    public static int standingCount() {
        // Marks past their end still count until the next tick's sweep removes them.
        return STOOD.size();
    }

    /** Is someone's view lifted right now? */
    public static boolean overlooking(final Player body) {
        // Lapsed lifts read as not lifted even before holdViews removes them.
        return liftOn(body) != null;
    }

    /** How high someone's view is lifted — {@code -1} when not lifted. */
    public static double overlookRise(final Player body) {
        final Lifted lift = liftOn(body);
        return lift == null ? -1.0 : lift.rise();
    }

    /** Is a blind-spot shell still over someone? */
    public static boolean unseen(final Player body) {
        return shellOn(body) != null;
    }

    /** Drop every standing mark, lift and shell. */
    public static void forgetAll() {
        // Marks dropped here get no Sfx.unstand, unlike marks that expire in the tick pulse.
        STOOD.clear();
        LIFTED.clear();
        UNSEEN.clear();
    }

    /** The live lift held on {@code body}, if any and none lapsed. */
    private static Lifted liftOn(final Player body) {
        // The clock is read from the body's own level, and the dimension must match too. A lift
        // made in another dimension is not seen while the wright is away, and it is swept once its
        // end passes.
        final long now = body.m_9236_().m_46467_();
        for (final Lifted lift : LIFTED) {
            if (lift.wright().equals(body.m_20148_()) && lift.dimension().equals(body.m_9236_().m_46472_())
                    && now <= lift.until()) {
                return lift;
            }
        }
        return null;
    }

    /** The live shell over {@code body}, if any. */
    private static Unseen shellOn(final Player body) {
        final long now = body.m_9236_().m_46467_();
        for (final Unseen shell : UNSEEN) {
            // Same rules as liftOn: the UUID and dimension must match, and the end tick is
            // inclusive.
            if (shell.wright().equals(body.m_20148_()) && shell.dimension().equals(body.m_9236_().m_46472_())
                    && now <= shell.until()) {
                return shell;
            }
        }
        return null;
    }

    /** Is this mob after {@code body} — as its target or in its brain's attack memory? */
    private static boolean hunts(final Mob hunter, final Player body) {
        // Targets are compared by identity, so only this exact player object counts.
        if (hunter.m_5448_() == body) {
            return true;
        }
        final Brain<?> brain = hunter.m_6274_();
        return brain.m_21874_(MemoryModuleType.f_26372_)
                && brain.m_21952_(MemoryModuleType.f_26372_).orElse(null) == body;
    }

    /** Clear {@code body} from the mob's target and attack memory. */
    private static void letGo(final Mob hunter, final Player body) {
        // Each part is cleared only when it points at body. A mob after someone else keeps its
        // target and memory.
        if (hunter.m_5448_() == body) {
            hunter.m_6710_(null);
        }
        final Brain<?> brain = hunter.m_6274_();
        if (brain.m_21874_(MemoryModuleType.f_26372_)
                && brain.m_21952_(MemoryModuleType.f_26372_).orElse(null) == body) {
            brain.m_21936_(MemoryModuleType.f_26372_);
        }
    }

    // ── The hold pulses ───────────────────────────────────────────────────

    /** Drop every lift whose wright is gone, dead, struck or out of time. */
    private static void holdViews(final MinecraftServer server) {
        // Entries are deleted through the iterator. Removing from LIFTED inside a for-each loop
        // would throw ConcurrentModificationException.
        final Iterator<Lifted> lifted = LIFTED.iterator();
        while (lifted.hasNext()) {
            final Lifted lift = lifted.next();
            final ServerLevel level = server.m_129880_(lift.dimension());
            final Player body = level == null ? null : level.m_46003_(lift.wright());
            // body is checked for null before it is used, and a non-null body implies the level
            // was non-null, so reading the level clock here cannot fail.
            if (body == null || !body.m_6084_() || level.m_46467_() > lift.until()) {
                lifted.remove();
                // A view that simply ran out comes down over ten ticks; a dead
                // or struck wright's view drops at once.
                if (body instanceof ServerPlayer wright) {
                    // Only a live wright whose lift was not struck counts as timed out. A dead
                    // wright is also sent a drop of 0 ticks.
                    final boolean timeUp = body.m_6084_() && lift.until() != STRUCK;
                    InkwrightNetwork.sendOverlook(wright, 0.0f, timeUp ? 10 : 0);
                }
            }
        }
    }

    /** Keep every live shell's mobs off its wright; drop shells that have ended. */
    private static void holdShells(final MinecraftServer server) {
        final Iterator<Unseen> unseen = UNSEEN.iterator();
        while (unseen.hasNext()) {
            final Unseen shell = unseen.next();
            final ServerLevel level = server.m_129880_(shell.dimension());
            final Player body = level == null ? null : level.m_46003_(shell.wright());
            // The checks run in order: the wright is gone or dead, the time has passed or the
            // shell was struck, the wright has moved. The entry is removed on the first one that
            // holds.
            if (body == null || !body.m_6084_() || level.m_46467_() > shell.until()
                    || body.m_20182_().m_82557_(shell.anchor()) > 1.0 / 16.0) {
                unseen.remove();
                continue;
            }
            // Collected first so letting go cannot disturb the entity walk.
            final List<Mob> hunters = new ArrayList<>();
            // This runs every tick for each live shell, so its cost grows with the number of
            // shells times the entities in that level.
            for (final Entity entity : level.m_8583_()) {
                if (entity instanceof Mob hunter && hunts(hunter, body)) {
                    hunters.add(hunter);
                }
            }
            for (final Mob hunter : hunters) {
                letGo(hunter, body);
            }
        }
    }

    @SubscribeEvent
    public static void onLiftedStruck(final LivingHurtEvent event) {
        // The empty check is a cheap exit for every hurt event. The ServerLevel check keeps
        // client-side events away from the lists.
        if (LIFTED.isEmpty() || !(event.getEntity().m_9236_() instanceof ServerLevel)
                || !(event.getEntity() instanceof Player struck)) {
            return;
        }
        final Lifted lift = liftOn(struck);
        if (lift != null) {
            // Records cannot be changed, so the entry is replaced at the same index with the end
            // set to STRUCK and the rise kept. indexOf matches by record equality, and since each
            // wright holds at most one lift, this is the lift just found.
            LIFTED.set(LIFTED.indexOf(lift), new Lifted(lift.dimension(), lift.wright(), STRUCK, lift.rise()));
        }
    }

    @SubscribeEvent
    public static void onUnseenNoticed(final LivingChangeTargetEvent event) {
        // A player with no live shell leaves the event untouched.
        if (UNSEEN.isEmpty() || !(event.getEntity().m_9236_() instanceof ServerLevel)
                || !(event.getNewTarget() instanceof Player seen) || shellOn(seen) == null) {
            return;
        }
        // Plain mob targeting is blanked; brain-driven targeting is cancelled.
        if (event.getTargetType() == LivingChangeTargetEvent.LivingTargetType.MOB_TARGET) {
            event.setNewTarget(null);
        } else {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUnseenStrikes(final LivingHurtEvent event) {
        if (UNSEEN.isEmpty() || !(event.getEntity().m_9236_() instanceof ServerLevel)
                || !(event.getSource().m_7639_() instanceof Player striker)) {
            return;
        }
        final Unseen shell = shellOn(striker);
        if (shell != null) {
            // Same replacement as for lifts. Because shellOn stops returning the shell at once,
            // onUnseenNoticed stops blanking targets for this player within the same tick, before
            // holdShells removes the entry.
            UNSEEN.set(UNSEEN.indexOf(shell),
                    new Unseen(shell.dimension(), shell.wright(), shell.anchor(), STRUCK));
        }
    }

    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        // The lists are static, so without this they would carry marks, lifts and shells into the
        // next server started in the same process.
        forgetAll();
    }

    // ── The pulse ──────────────────────────────────────────────────────────

    /**
     * Once per tick: tend the lifts and shells, then redraw each standing mark
     * every {@link #BEAT} ticks until its time passes.
     */
    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        // The server tick event fires at both START and END of each tick. Without this check,
        // every lift, shell and standing mark would be tended twice per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final MinecraftServer server = event.getServer();
        // Lifts and shells are tended before the empty-STOOD return, so they run even when no mark
        // stands.
        if (!LIFTED.isEmpty()) {
            holdViews(server);
        }
        if (!UNSEEN.isEmpty()) {
            holdShells(server);
        }
        if (STOOD.isEmpty()) {
            return;
        }

        final Iterator<Standing> standing = STOOD.iterator();
        while (standing.hasNext()) {
            final Standing one = standing.next();
            final ServerLevel level = server.m_129880_(one.dimension());
            // A mark whose dimension is not loaded is dropped without Sfx.unstand, since there is
            // no level to clear it in.
            if (level == null || level.m_46467_() > one.until()) {
                if (level != null) {
                    // Clear what the mark left in the world before it goes.
                    Sfx.unstand(level, one.at(), figureOf(one.kind()), keyOf(one), reachOf(one.kind()));
                }
                standing.remove();
                continue;
            }
            // The beat follows the level clock, not the tick the mark was placed on, so the first
            // redraw comes 1 to 20 ticks after placing. That gap is why each onPlace draws the
            // mark itself straight away.
            if (level.m_46467_() % BEAT != 0) {
                continue;
            }
            // This is a switch statement, not an expression, so it need not cover every Kind. A
            // new Kind without a case here would be kept and swept, but never drawn.
            switch (one.kind()) {
                case AFTERIMAGE -> holdImage(level, one);
                case MIRROR -> holdMirror(level, one);
                case BRIGHT_HOUR -> holdDay(level, one);
            }
        }
    }

    /** The standing afterimage: its ghost of the caster, drawn fresh. */
    private static void holdImage(final ServerLevel level, final Standing one) {
        // Not redrawn in its last ticks, so the figure fades out on its own.
        final long left = one.until() - level.m_46467_();
        // With a 600-tick afterimage, redraws happen while more than 40 ticks remain. The last one
        // comes at 60 ticks left at the latest, at 41 at the earliest.
        if (left <= Afterimage.DISSOLVE) {
            return;
        }
        final Vec3 at = one.at();
        final int key = keyOf(one);
        // Life is capped at the ticks left, so a drawing never outlives its mark.
        final int life = (int) Math.min(left, lifeOf(level, one));
        try (var ignored = Sfx.as(AFTERIMAGE, key, life)) {
            Sfx.ghost(level, at, one.yaw(), one.actor(), AFTER_GREY, life);
        }
    }

    /** The standing mirror: its steel weave and ring, drawn fresh. */
    private static void holdMirror(final ServerLevel level, final Standing one) {
        final Vec3 at = one.at();
        final int key = keyOf(one);
        final int life = lifeOf(level, one);
        try (var ignored = Sfx.as(MIRROR, key, life)) {
            Sfx.orbit(level, at.m_82520_(0.0, 1.0, 0.0), Orbit.Look.WEAVE, 1.3, MIRROR_STEEL, 25);
            Sfx.shockwave(level, at, 1.1, MIRROR_STEEL);
        }
    }

    /**
     * The bright hour's zone: night vision given afresh to every living thing
     * within reach each pulse, with its gold ring and turning wheel.
     */
    private static void holdDay(final ServerLevel level, final Standing one) {
        final Vec3 at = one.at();
        final int key = keyOf(one);
        final int life = lifeOf(level, one);
        try (var ignored = Sfx.as(BRIGHT_HOUR, key, life)) {
            for (final LivingEntity lit : level.m_45976_(LivingEntity.class,
                    new AABB(at, at).m_82400_(BrightHour.REACH))) {
                // The effect lasts 260 ticks and is renewed every BEAT (20) ticks, so it never
                // runs low inside the zone. It lingers up to 13 seconds after someone leaves or
                // the hour ends.
                lit.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 260, 0, true, false));
            }
            Sfx.shockwave(level, at, BrightHour.REACH, BRIGHT_GOLD);
            Sfx.orbit(level, at.m_82520_(0.0, 0.4, 0.0), Orbit.Look.TEETH, 7.2, BRIGHT_GOLD, 25);
        }
    }

    // ── The catalogue ──────────────────────────────────────────────────────

    /** Leaves a ghost of the caster standing where the mark falls. */
    private static final class Afterimage implements SpellEffects.Effect {
        /** Thirty seconds. */
        static final int STANDING = 600;

        /** Final ticks in which the ghost is no longer redrawn. */
        static final int DISSOLVE = 40;

        @Override
        public void onPlace(final ServerLevel level, final Player caster, final Vec3 at) {
            // Stand where aimed if within 24 blocks, else at the caster's feet.
            final Vec3 feet = at.m_82557_(caster.m_20182_()) <= 576.0
                    ? new Vec3(at.f_82479_, at.f_82480_, at.f_82481_) : caster.m_20182_();
            // The afterimage copies the caster's entity id and body yaw. The end tick is now plus
            // 600.
            final Standing one = new Standing(level.m_46472_(), feet,
                    level.m_46467_() + STANDING, Standing.Kind.AFTERIMAGE,
                    caster.m_19879_(), caster.f_20883_);
            STOOD.add(one);
            // First impression now; the pulse keeps it after.
            holdImage(level, one);
            level.m_5594_(null, BlockPos.m_274446_(feet), SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 0.7f, 0.6f);
            say(caster, "message.inkwright.afterimage.left");
        }
    }

    /** Stands a mirror mark at the target for two minutes. */
    private static final class Mirror implements SpellEffects.Effect {
        /**
         * 2400 ticks is two minutes.
         */
        static final int STANDING = 2400;

        @Override
        public void onPlace(final ServerLevel level, final Player caster, final Vec3 at) {
            // Mirror copies nobody, so actor is -1 and yaw is 0.
            final Standing one = new Standing(level.m_46472_(), at, level.m_46467_() + STANDING,
                    Standing.Kind.MIRROR, -1, 0.0f);
            STOOD.add(one);
            holdMirror(level, one);
            Sfx.burst(level, at.m_82520_(0.0, 1.0, 0.0), 1.2, MIRROR_STEEL);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11986_, SoundSource.BLOCKS, 0.9f, 1.3f);
            say(caster, "message.inkwright.mirror.stood");
        }
    }

    /** Blinds every living thing within reach, except the caster, for six seconds. */
    private static final class Dazzle implements SpellEffects.Effect {
        static final int REACH = 6;
        /** Six seconds. */
        static final int BLIND = 120;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(final ServerLevel level, final Player caster, final Vec3 at) {
            int dazzled = 0;
            for (final LivingEntity caught : level.m_45976_(LivingEntity.class,
                    new AABB(at, at).m_82400_(REACH))) {
                // The caster is skipped, so the count covers only other living things caught.
                if (caught == caster) {
                    continue;
                }
                caught.m_7292_(new MobEffectInstance(MobEffects.f_19610_, BLIND, 0));
                dazzled++;
            }
            // Sixteen flashes scattered around the mark at varying distance and height.
            for (int i = 0; i < 16; i++) {
                // The 16 flashes sit 22.5 degrees apart. Their distance cycles through 6 × 0.35,
                // 0.57, 0.79 (2.1, 3.42 and 4.74 blocks), and their height cycles through 0.6,
                // 0.9, 1.2 and 1.5.
                final double angle = (Math.PI * 2.0) * i / 16.0;
                final double out = REACH * (0.35 + (i % 3) * 0.22);
                Sfx.burst(level, at.m_82520_(Math.cos(angle) * out, 0.6 + (i % 4) * 0.3, Math.sin(angle) * out), 0.45,
                        DAZZLE_WHITE);
            }
            // 6 × 0.9 gives a 5.4-block ring.
            Sfx.shockwave(level, at, REACH * 0.9, DAZZLE_WHITE);
            Sfx.glare(level, at, Screen.Glare.DAZZLE, REACH, DAZZLE_WHITE, 25);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11928_, SoundSource.PLAYERS, 0.9f, 1.6f);
            count(caster, "message.inkwright.dazzle.dazzled", dazzled);
        }
    }

    /** Gives the caster night vision and a tinted look along their facing. */
    private static final class LongLook implements SpellEffects.Effect {
        /** The reach shown in the reading. */
        static final int REACH = 200;
        /** How long the screen tint lasts. */
        static final int LOOK_TICKS = 60;

        @Override
        public void onPlace(final ServerLevel level, final Player caster, final Vec3 at) {
            if (caster instanceof ServerPlayer wright) {
                // The effect runs 400 ticks (20 seconds), while the tint lasts LOOK_TICKS (60
                // ticks, 3 seconds).
                wright.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 400, 0, true, false));
            }
            final Vec3 along = aimOf(caster);
            final Vec3 eye = at.m_82520_(0.0, 1.5, 0.0);
            // Halos sit at 6, 12, 18, 24 and 30 blocks along the facing, shrinking from 1.38 to
            // 0.50. REACH (200) is never used in the drawing, which stops at 30.
            for (int step = 1; step <= 5; step++) {
                final Vec3 out = eye.m_82549_(along.m_82490_(step * 6.0));
                Sfx.orbit(level, out, Orbit.Look.HALO, 1.6 - step * 0.22, LONGLOOK_BLUE, 40);
            }
            Sfx.arc(level, eye, eye.m_82549_(along.m_82490_(30.0)), LONGLOOK_BLUE);
            // The key is built from the caster and the current tick, so two casts by the same
            // caster in one tick share it.
            final int look = Sfx.standingKey(caster.m_20148_(), level.m_46467_());
            try (var ignored = Sfx.as(LONG_LOOK, look, LOOK_TICKS)) {
                Sfx.screenOn(level, caster, Screen.Grade.LOOK, along, 30.0, LONGLOOK_BLUE, LOOK_TICKS);
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144231_, SoundSource.PLAYERS, 0.9f, 0.8f);
            say(caster, "message.inkwright.long_look.looked");
        }
    }

    /** Marks every dropped item within reach with a pale halo. */
    private static final class Ghostlight implements SpellEffects.Effect {
        static final int REACH = 16;

        @Override
        public void onPlace(final ServerLevel level, final Player caster, final Vec3 at) {
            int marks = 0;
            for (final Entity lying : level.m_6443_(Entity.class,
                    new AABB(at, at).m_82400_(REACH),
                    thing -> thing instanceof ItemEntity)) {
                Sfx.orbit(level, lying.m_20182_(), Orbit.Look.HALO, 0.4, GHOST_PALE, 120);
                Sfx.burst(level, lying.m_20182_(), 0.35, GHOST_PALE);
                marks++;
            }
            // 16 × 0.6 gives a 9.6-block ring.
            Sfx.shockwave(level, at, REACH * 0.6, GHOST_PALE);
            Sfx.haze(level, at.m_82520_(0.0, 0.4, 0.0), 2.4, GHOST_PALE, 70);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12404_, SoundSource.PLAYERS, 0.8f, 0.7f);
            count(caster, "message.inkwright.ghostlight.showed", marks);
        }
    }

    /** Blinds each touched creature for a minute and outlines it. */
    private static final class SealedEye implements SpellEffects.Effect {
        /** A minute. */
        static final int SEALED = 1200;

        @Override
        public void onTargets(final ServerLevel level, final Player caster, final List<Entity> targets) {
            int sealed = 0;
            for (final Entity target : targets) {
                // The caster is never sealed, even when listed among the targets.
                if (target instanceof LivingEntity living && living != caster) {
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19610_, SEALED, 0));
                    Sfx.orbit(level, living.m_146892_(), Orbit.Look.TEETH, 0.45, SEALED_BLACK, 60);
                    Sfx.haze(level, living.m_146892_(), 0.55, SEALED_BLACK, 50);
                    Outline.onBody(level, SEALED_EYE, living, Outline.Style.BLIND,
                            SEALED_BLACK, SEALED);
                    sealed++;
                }
            }
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 0.9f, 0.5f);
            count(caster, "message.inkwright.sealed_eye.sealed", sealed);
        }
    }

    /** Tells the caster which block lies at the mark and which day it is. */
    private static final class MakersMark implements SpellEffects.Effect {
        @Override
        public void onPlace(final ServerLevel level, final Player caster, final Vec3 at) {
            final BlockPos seat = BlockPos.m_274446_(at);
            final String named = level.m_8055_(seat).m_60734_().m_49954_().getString();
            Sfx.orbit(level, Vec3.m_82512_(seat), Orbit.Look.WEAVE, 0.7, MAKERS_BRASS, 60);
            Sfx.burst(level, Vec3.m_82512_(seat), 0.5, MAKERS_BRASS);
            level.m_5594_(null, seat, SoundEvents.f_12107_, SoundSource.PLAYERS, 0.8f, 1.2f);
            if (caster instanceof ServerPlayer wright) {
                wright.m_5661_(Component.m_237110_("message.inkwright.makers_mark.read", named,
                        level.m_46468_() / 24000L), true);
            }
        }
    }

    /** Lays a coloured line along the caster's facing. */
    private static final class ColourLine implements SpellEffects.Effect {
        static final int REACH = 24;

        @Override
        public void onPlace(final ServerLevel level, final Player caster, final Vec3 at) {
            final Vec3 along = aimOf(caster);
            // Bursts fall at 0, 2, … 24, which is 13 in all, the last at REACH.
            for (int step = 0; step <= REACH; step += 2) {
                Sfx.burst(level, at.m_82520_(0.0, 0.4, 0.0).m_82549_(along.m_82490_(step)), 0.2, COLOUR_CORD);
            }
            Sfx.arc(level, at.m_82520_(0.0, 0.4, 0.0), at.m_82520_(0.0, 0.4, 0.0).m_82549_(along.m_82490_(REACH)), COLOUR_CORD);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144133_, SoundSource.PLAYERS, 0.7f, 1.4f);
            say(caster, "message.inkwright.colour_line.laid");
        }
    }

    /** Lifts the wright's view into the sky for ten seconds. */
    private static final class Overlook implements SpellEffects.Effect {
        /** The highest the view may rise above the eye. */
        static final int RISE = 50;
        /** Ten seconds. */
        static final int STANDING = 200;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        /** How far the view can rise above the eye, up to {@link #RISE}. */
        static double riseOver(final ServerLevel level, final Vec3 eye) {
            return OverlookPacket.stopOver(level, eye, RISE);
        }

        @Override
        public void onPlace(final ServerLevel level, final Player caster, final Vec3 at) {
            // The rise is measured from the caster's eye and capped at RISE. The drawings below
            // still use a fixed 50 blocks, not this measured rise.
            final double rise = riseOver(level, caster.m_146892_());
            // One lift per wright — a fresh one replaces the old.
            LIFTED.removeIf(lift -> lift.wright().equals(caster.m_20148_()));
            LIFTED.add(new Lifted(level.m_46472_(), caster.m_20148_(), level.m_46467_() + STANDING, rise));
            if (caster instanceof ServerPlayer wright) {
                // The effect lasts STANDING ticks, the same length as the lift.
                wright.m_7292_(new MobEffectInstance(MobEffects.f_19611_, Overlook.STANDING, 0, true, false));
                // Tell the client how high to lift the view and for how long.
                InkwrightNetwork.sendOverlook(wright, (float) rise, Overlook.STANDING);
            }
            for (int step = 1; step <= 8; step++) {
                // Eight halos, 6.25 blocks apart, reach 50 blocks, which equals RISE. Their radius
                // shrinks from 1.01 to 0.38.
                Sfx.orbit(level, at.m_82520_(0.0, step * 6.25, 0.0), Orbit.Look.HALO,
                        1.1 - step * 0.09, OVERLOOK_SILVER, 50);
            }
            Sfx.arc(level, at, at.m_82520_(0.0, 50.0, 0.0), OVERLOOK_SILVER);
            Sfx.shockwave(level, at, 1.6, OVERLOOK_SILVER);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11739_, SoundSource.PLAYERS, 0.8f, 1.1f);
            say(caster, "message.inkwright.overlook.rose");
        }
    }

    /** Opens a zone of night vision around the mark for ten minutes. */
    private static final class BrightHour implements SpellEffects.Effect {
        /** The zone's reach. */
        static final int REACH = 8;
        /** Ten minutes bright. */
        static final int STANDING = 12_000;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(final ServerLevel level, final Player caster, final Vec3 at) {
            final Standing one = new Standing(level.m_46472_(), at, level.m_46467_() + STANDING,
                    Standing.Kind.BRIGHT_HOUR, -1, 0.0f);
            STOOD.add(one);
            holdDay(level, one);
            Sfx.burst(level, at.m_82520_(0.0, 1.0, 0.0), 2.2, BRIGHT_GOLD);
            // This ring is drawn on top of the one holdDay just drew.
            Sfx.shockwave(level, at, REACH, BRIGHT_GOLD);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11736_, SoundSource.BLOCKS, 0.9f, 1.3f);
            say(caster, "message.inkwright.bright_hour.opened");
        }
    }

    // ── Unseen sleights (blind spot) ───────────────────────────────────────

    /**
     * Makes nearby mobs hunting the caster let go, and keeps mobs from taking
     * them as a target for twenty seconds, or until they move or strike
     * something.
     */
    private static final class BlindSpot implements SpellEffects.Effect {
        /** Twenty seconds. */
        static final int HELD = 400;

        /** How far the caster may drift from the anchor before the shell breaks. */
        static final double STEP = 0.25;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(final ServerLevel level, final Player caster, final Vec3 at) {
            // The shell is anchored at the caster's own position, not at the mark. The hunting
            // mobs are searched for around the mark instead.
            final Vec3 anchor = caster.m_20182_();
            int forgot = 0;
            for (final Mob watching : level.m_45976_(Mob.class, new AABB(at, at).m_82400_(20.0))) {
                if (hunts(watching, caster)) {
                    letGo(watching, caster);
                    forgot++;
                }
            }
            // One shell per wright — a fresh one replaces the old.
            UNSEEN.removeIf(shell -> shell.wright().equals(caster.m_20148_()));
            // The end is now plus 400 ticks. A hit or moving a quarter block ends it sooner.
            UNSEEN.add(new Unseen(level.m_46472_(), caster.m_20148_(), anchor, level.m_46467_() + HELD));
            Sfx.orbit(level, at.m_82520_(0.0, 0.9, 0.0), Orbit.Look.WEAVE, 1.0, BLINDSPOT_GREY, 80);
            Sfx.haze(level, at.m_82520_(0.0, 0.9, 0.0), 1.2, BLINDSPOT_GREY, 70);
            Sfx.shockwave(level, at, 1.1, BLINDSPOT_GREY);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12642_, SoundSource.PLAYERS, 0.8f, 0.6f);
            count(caster, "message.inkwright.blind_spot.forgot", forgot);
        }
    }
}
