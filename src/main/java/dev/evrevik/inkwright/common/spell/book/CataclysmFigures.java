/*
 * Registers twenty-one large spell figures, each a glyph drawing bound to an effect by install()
 * through SpellEffects, and keeps the server-side state for the ones that outlast their cast.
 * One-shot effects work out, when placed, which blocks or entities they touch, hand the block work
 * to Toil with a per-figure callback, and record a lastMoved or lastEnded tally that can be
 * queried afterwards. Laid workings (Second Hand, Long Winter's Hand, Called Storm, Silence,
 * Marching Wall) go into STANDING_WORKINGS through lay(), which caps them at MOST_STANDING, and
 * rain fields go into RAINING. serverTick replays both lists every BEAT ticks until each entry's
 * end tick passes, then drops its cues; silenced(), onHurt and onSpawnCheck read the same list.
 * Marching walls also keep per-caster fronts and raised blocks in two maps, and forgetAll() clears
 * every collection here, which also happens when the server stops.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.WeftVortexEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Ceremony;
import dev.evrevik.inkwright.common.spell.GroundDecal;
import dev.evrevik.inkwright.common.spell.Kickback;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.Toil;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;
import dev.evrevik.inkwright.common.work.StandingWork;
import dev.evrevik.inkwright.common.work.StandingWorks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The cataclysm figures: the largest workings, reshaping land, weather and
 * whatever stands in their reach. Some act once; others are laid and stand,
 * re-casting themselves on every beat until they run out.
 */
@Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CataclysmFigures {

    /**
     * No instances are made: every member is static, and each figure registers itself with
     * ModSpells as the class initialises its static fields.
     */
    private CataclysmFigures() {}

    /** The mountain: the ground rises into a hill. */
    public static final Spell STANDING_MOUNTAIN = ModSpells.register(
            "standing_mountain", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MEND,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_CHAIN),
            List.of(

                    Stroke.polyline(-0.94f, 0.7f, 0.94f, 0.7f),

                    Stroke.polyline(-0.74f, 0.7f, 0f, -0.84f),
                    Stroke.polyline(0f, -0.84f, 0.74f, 0.7f),

                    Stroke.polyline(-0.6f, 0.42f, 0.6f, 0.42f),
                    Stroke.polyline(-0.46f, 0.12f, 0.46f, 0.12f),
                    Stroke.polyline(-0.34f, -0.14f, 0.34f, -0.14f),
                    Stroke.polyline(-0.22f, -0.38f, 0.22f, -0.38f),
                    Stroke.polyline(-0.12f, -0.6f, 0.12f, -0.6f),

                    Stroke.circle(-0.4f, 0.02f, 0.05f),
                    Stroke.polyline(-0.4f, 0.07f, -0.4f, 0.2f),
                    Stroke.circle(0.3f, 0.3f, 0.05f),
                    Stroke.polyline(0.3f, 0.35f, 0.3f, 0.48f),

                    Stroke.polyline(-0.94f, 0.7f, -0.84f, 0.84f),
                    Stroke.polyline(-0.84f, 0.7f, -0.74f, 0.84f),
                    Stroke.polyline(-0.74f, 0.7f, -0.64f, 0.84f),
                    Stroke.polyline(0.64f, 0.7f, 0.74f, 0.84f),
                    Stroke.polyline(0.74f, 0.7f, 0.84f, 0.84f),
                    Stroke.polyline(0.84f, 0.7f, 0.94f, 0.84f),
                    Stroke.polyline(-0.94f, 0.84f, -0.6f, 0.84f),
                    Stroke.polyline(0.6f, 0.84f, 0.94f, 0.84f),

                    Stroke.polyline(0.86f, -0.84f, 0.86f, 0.6f),
                    Stroke.polyline(0.8f, -0.84f, 0.92f, -0.84f),
                    Stroke.polyline(0.8f, -0.48f, 0.92f, -0.48f),
                    Stroke.polyline(0.8f, -0.12f, 0.92f, -0.12f),
                    Stroke.polyline(0.8f, 0.24f, 0.92f, 0.24f),
                    Stroke.polyline(0.8f, 0.6f, 0.92f, 0.6f),

                    Stroke.polyline(-0.06f, -0.9f, 0.06f, -0.9f),
                    Stroke.polyline(0f, -0.96f, 0f, -0.84f)));

    /** The ground that answers: fallow chunks nearby catch fire. */
    public static final Spell ANSWERING_GROUND = ModSpells.register(
            "answering_ground", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT),
            List.of(

                    Stroke.polyline(-0.96f, 0.3f, 0.96f, 0.3f),
                    Stroke.polyline(-0.96f, 0.3f, -0.96f, 0.54f),
                    Stroke.polyline(-0.96f, 0.54f, -0.7f, 0.54f),
                    Stroke.polyline(-0.7f, 0.54f, -0.7f, 0.3f),
                    Stroke.polyline(-0.64f, 0.3f, -0.64f, 0.54f),
                    Stroke.polyline(-0.64f, 0.54f, -0.38f, 0.54f),
                    Stroke.polyline(-0.38f, 0.54f, -0.38f, 0.3f),
                    Stroke.polyline(-0.32f, 0.3f, -0.32f, 0.54f),
                    Stroke.polyline(-0.32f, 0.54f, -0.06f, 0.54f),
                    Stroke.polyline(-0.06f, 0.54f, -0.06f, 0.3f),
                    Stroke.polyline(0f, 0.3f, 0f, 0.54f),
                    Stroke.polyline(0f, 0.54f, 0.26f, 0.54f),
                    Stroke.polyline(0.26f, 0.54f, 0.26f, 0.3f),
                    Stroke.polyline(0.32f, 0.3f, 0.32f, 0.54f),
                    Stroke.polyline(0.32f, 0.54f, 0.58f, 0.54f),
                    Stroke.polyline(0.58f, 0.54f, 0.58f, 0.3f),
                    Stroke.polyline(0.64f, 0.3f, 0.64f, 0.54f),
                    Stroke.polyline(0.64f, 0.54f, 0.9f, 0.54f),
                    Stroke.polyline(0.9f, 0.54f, 0.9f, 0.3f),

                    Stroke.polyline(-0.83f, 0.3f, -0.83f, -0.1f),
                    Stroke.polyline(-0.51f, 0.3f, -0.51f, -0.62f),
                    Stroke.polyline(-0.19f, 0.3f, -0.19f, -0.3f),
                    Stroke.polyline(0.13f, 0.3f, 0.13f, -0.8f),
                    Stroke.polyline(0.45f, 0.3f, 0.45f, -0.02f),
                    Stroke.polyline(0.77f, 0.3f, 0.77f, -0.48f),

                    Stroke.polyline(-0.96f, 0.7f, -0.6f, 0.7f),
                    Stroke.polyline(-0.44f, 0.7f, -0.08f, 0.7f),
                    Stroke.polyline(0.08f, 0.7f, 0.44f, 0.7f),
                    Stroke.polyline(0.6f, 0.7f, 0.96f, 0.7f)));

    /** The sundering of the sky: every block along the caster's heading cut away. */
    public static final Spell SUNDERING_OF_THE_SKY = ModSpells.register(
            "sundering_of_the_sky", ModGlyphs.BEARING_RAY, ModGlyphs.VERB_SEVER,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_CHAIN),
            List.of(

                    Stroke.polyline(-0.04f, -0.96f, -0.04f, 0.96f),
                    Stroke.polyline(0.04f, -0.96f, 0.04f, 0.96f),

                    Stroke.polyline(-0.94f, -0.5f, -0.7f, -0.58f),
                    Stroke.polyline(-0.7f, -0.58f, -0.46f, -0.48f),
                    Stroke.polyline(-0.46f, -0.48f, -0.2f, -0.56f),
                    Stroke.polyline(0.2f, -0.56f, 0.46f, -0.48f),
                    Stroke.polyline(0.46f, -0.48f, 0.7f, -0.58f),
                    Stroke.polyline(0.7f, -0.58f, 0.94f, -0.5f),

                    Stroke.polyline(-0.94f, 0.3f, -0.1f, 0.3f),
                    Stroke.polyline(0.1f, 0.3f, 0.94f, 0.3f),
                    Stroke.polyline(-0.94f, 0.72f, -0.1f, 0.72f),
                    Stroke.polyline(0.1f, 0.72f, 0.94f, 0.72f),
                    Stroke.polyline(-0.86f, 0.72f, -0.74f, 0.86f),
                    Stroke.polyline(-0.62f, 0.72f, -0.5f, 0.86f),
                    Stroke.polyline(-0.38f, 0.72f, -0.26f, 0.86f),
                    Stroke.polyline(0.26f, 0.72f, 0.38f, 0.86f),
                    Stroke.polyline(0.5f, 0.72f, 0.62f, 0.86f),
                    Stroke.polyline(0.74f, 0.72f, 0.86f, 0.86f),

                    Stroke.circle(0f, -0.3f, 0.015f),
                    Stroke.circle(0f, -0.06f, 0.015f),
                    Stroke.circle(0f, 0.18f, 0.015f),
                    Stroke.circle(0f, 0.44f, 0.015f),

                    Stroke.polyline(-0.86f, 0.24f, -0.86f, 0.36f),
                    Stroke.polyline(-0.66f, 0.24f, -0.66f, 0.36f),
                    Stroke.polyline(-0.46f, 0.24f, -0.46f, 0.36f),
                    Stroke.polyline(-0.26f, 0.24f, -0.26f, 0.36f),
                    Stroke.polyline(0.26f, 0.24f, 0.26f, 0.36f),
                    Stroke.polyline(0.46f, 0.24f, 0.46f, 0.36f),
                    Stroke.polyline(0.66f, 0.24f, 0.66f, 0.36f),
                    Stroke.polyline(0.86f, 0.24f, 0.86f, 0.36f)));

    /** Silence: a field where casting is refused. */
    public static final Spell SILENCE = ModSpells.register(
            "silence", ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN),
            List.of(

                    Stroke.circle(0f, 0f, 0.06f),

                    Stroke.arc(-0.62f, -0.5f, 0.17f, 20f, 300f),
                    Stroke.arc(-0.62f, -0.5f, 0.17f, 340f, 20f),
                    Stroke.arc(0f, -0.66f, 0.17f, 110f, 300f),
                    Stroke.arc(0f, -0.66f, 0.17f, 70f, 20f),
                    Stroke.arc(0.62f, -0.5f, 0.17f, 200f, 300f),
                    Stroke.arc(0.62f, -0.5f, 0.17f, 160f, 20f),
                    Stroke.arc(0.72f, 0.2f, 0.17f, 290f, 300f),
                    Stroke.arc(0.72f, 0.2f, 0.17f, 250f, 20f),
                    Stroke.arc(0.3f, 0.7f, 0.17f, 50f, 300f),
                    Stroke.arc(0.3f, 0.7f, 0.17f, 10f, 20f),
                    Stroke.arc(-0.3f, 0.7f, 0.17f, 140f, 300f),
                    Stroke.arc(-0.3f, 0.7f, 0.17f, 100f, 20f),
                    Stroke.arc(-0.72f, 0.2f, 0.17f, 230f, 300f),
                    Stroke.arc(-0.72f, 0.2f, 0.17f, 190f, 20f),

                    Stroke.polyline(-0.96f, 0f, -0.1f, 0f),
                    Stroke.polyline(0.1f, 0f, 0.96f, 0f),
                    Stroke.polyline(-0.96f, -0.06f, -0.96f, 0.06f),
                    Stroke.polyline(0.96f, -0.06f, 0.96f, 0.06f),

                    Stroke.polyline(-0.5f, -0.36f, -0.14f, -0.1f),
                    Stroke.polyline(0f, -0.48f, 0f, -0.1f),
                    Stroke.polyline(0.5f, -0.36f, 0.14f, -0.1f),
                    Stroke.polyline(0.56f, 0.18f, 0.1f, 0.04f),
                    Stroke.polyline(0.22f, 0.56f, 0.06f, 0.1f),
                    Stroke.polyline(-0.22f, 0.56f, -0.06f, 0.1f),
                    Stroke.polyline(-0.56f, 0.18f, -0.1f, 0.04f),

                    Stroke.polyline(-0.68f, -0.9f, -0.56f, -0.9f),
                    Stroke.polyline(-0.06f, -0.94f, 0.06f, -0.94f),
                    Stroke.polyline(0.56f, -0.9f, 0.68f, -0.9f),
                    Stroke.polyline(-0.94f, 0.92f, -0.82f, 0.92f),
                    Stroke.polyline(0.82f, 0.92f, 0.94f, 0.92f)));

    /** The rain of iron: a standing field of falling shards. */
    public static final Spell RAIN_OF_IRON = ModSpells.register(
            "rain_of_iron", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_SEVER,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT),
            List.of(

                    Stroke.arc(-0.66f, -0.72f, 0.22f, 180f, 180f),
                    Stroke.arc(-0.22f, -0.78f, 0.24f, 180f, 180f),
                    Stroke.arc(0.22f, -0.74f, 0.22f, 180f, 180f),
                    Stroke.arc(0.66f, -0.78f, 0.24f, 180f, 180f),

                    Stroke.polyline(-0.88f, -0.5f, -0.84f, -0.1f),
                    Stroke.polyline(-0.76f, -0.52f, -0.74f, 0.2f),
                    Stroke.polyline(-0.64f, -0.5f, -0.62f, -0.24f),
                    Stroke.polyline(-0.52f, -0.54f, -0.48f, 0.4f),
                    Stroke.polyline(-0.4f, -0.52f, -0.38f, 0.04f),
                    Stroke.polyline(-0.28f, -0.54f, -0.24f, -0.3f),
                    Stroke.polyline(-0.16f, -0.52f, -0.14f, 0.52f),
                    Stroke.polyline(-0.04f, -0.5f, -0.02f, 0.14f),
                    Stroke.polyline(0.08f, -0.52f, 0.12f, -0.16f),
                    Stroke.polyline(0.2f, -0.52f, 0.22f, 0.34f),
                    Stroke.polyline(0.32f, -0.54f, 0.36f, -0.36f),
                    Stroke.polyline(0.44f, -0.52f, 0.46f, 0.26f),
                    Stroke.polyline(0.56f, -0.54f, 0.6f, -0.06f),
                    Stroke.polyline(0.68f, -0.52f, 0.7f, 0.46f),
                    Stroke.polyline(0.8f, -0.54f, 0.84f, 0.1f),
                    Stroke.polyline(0.9f, -0.52f, 0.92f, -0.2f),

                    Stroke.polyline(-0.96f, 0.66f, 0.96f, 0.66f),
                    Stroke.polyline(-0.96f, 0.66f, -0.96f, 0.86f),
                    Stroke.polyline(-0.96f, 0.86f, -0.8f, 0.86f),
                    Stroke.polyline(0.96f, 0.66f, 0.96f, 0.86f),
                    Stroke.polyline(0.96f, 0.86f, 0.8f, 0.86f),
                    Stroke.polyline(-0.6f, 0.66f, -0.6f, 0.76f),
                    Stroke.polyline(-0.2f, 0.66f, -0.2f, 0.76f),
                    Stroke.polyline(0.2f, 0.66f, 0.2f, 0.76f),
                    Stroke.polyline(0.6f, 0.66f, 0.6f, 0.76f),

                    Stroke.polyline(-0.94f, -0.94f, -0.82f, -0.94f),
                    Stroke.polyline(0.82f, -0.94f, 0.94f, -0.94f),
                    Stroke.polyline(-0.44f, -0.96f, 0.44f, -0.96f)));

    /** The furnace: the ground beneath turned to lava. */
    public static final Spell FURNACE = ModSpells.register(
            "furnace", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_CHAIN),
            List.of(

                    Stroke.polyline(-0.86f, -0.2f, 0.86f, -0.2f),
                    Stroke.polyline(-0.86f, -0.14f, 0.86f, -0.14f),
                    Stroke.polyline(-0.86f, -0.2f, -0.86f, 0.9f),
                    Stroke.polyline(0.86f, -0.2f, 0.86f, 0.9f),
                    Stroke.polyline(-0.86f, 0.9f, 0.86f, 0.9f),
                    Stroke.polyline(-0.86f, -0.02f, 0.86f, -0.02f),
                    Stroke.polyline(-0.86f, 0.1f, 0.86f, 0.1f),
                    Stroke.polyline(-0.86f, 0.22f, 0.86f, 0.22f),
                    Stroke.polyline(-0.86f, 0.34f, 0.86f, 0.34f),

                    Stroke.polyline(-0.86f, 0.46f, -0.58f, 0.42f),
                    Stroke.polyline(-0.58f, 0.42f, -0.3f, 0.48f),
                    Stroke.polyline(-0.3f, 0.48f, 0f, 0.44f),
                    Stroke.polyline(0f, 0.44f, 0.3f, 0.48f),
                    Stroke.polyline(0.3f, 0.48f, 0.58f, 0.42f),
                    Stroke.polyline(0.58f, 0.42f, 0.86f, 0.46f),
                    Stroke.polyline(-0.86f, 0.58f, -0.6f, 0.52f),
                    Stroke.polyline(-0.6f, 0.52f, -0.32f, 0.62f),
                    Stroke.polyline(-0.32f, 0.62f, -0.02f, 0.54f),
                    Stroke.polyline(-0.02f, 0.54f, 0.28f, 0.62f),
                    Stroke.polyline(0.28f, 0.62f, 0.56f, 0.52f),
                    Stroke.polyline(0.56f, 0.52f, 0.86f, 0.58f),
                    Stroke.polyline(-0.86f, 0.72f, -0.62f, 0.64f),
                    Stroke.polyline(-0.62f, 0.64f, -0.34f, 0.78f),
                    Stroke.polyline(-0.34f, 0.78f, -0.04f, 0.66f),
                    Stroke.polyline(-0.04f, 0.66f, 0.26f, 0.78f),
                    Stroke.polyline(0.26f, 0.78f, 0.54f, 0.64f),
                    Stroke.polyline(0.54f, 0.64f, 0.86f, 0.72f),

                    Stroke.polyline(-0.7f, -0.3f, -0.64f, -0.74f),
                    Stroke.polyline(-0.42f, -0.3f, -0.48f, -0.66f),
                    Stroke.polyline(-0.14f, -0.3f, -0.08f, -0.8f),
                    Stroke.polyline(0.14f, -0.3f, 0.08f, -0.62f),
                    Stroke.polyline(0.42f, -0.3f, 0.48f, -0.76f),
                    Stroke.polyline(0.7f, -0.3f, 0.64f, -0.58f)));

    /** The last word: ceremonies, standing works and laid workings nearby are ended. */
    public static final Spell LAST_WORD = ModSpells.register(
            "last_word", ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_UNMAKE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT),
            List.of(

                    Stroke.circle(0f, 0.4f, 0.06f),
                    Stroke.arc(0f, 0.4f, 0.18f, 190f, 160f),
                    Stroke.arc(0f, 0.4f, 0.3f, 200f, 140f),
                    Stroke.arc(0f, 0.4f, 0.42f, 210f, 120f),
                    Stroke.arc(0f, 0.4f, 0.54f, 220f, 100f),
                    Stroke.arc(0f, 0.4f, 0.66f, 230f, 80f),

                    Stroke.circle(-0.82f, 0.2f, 0.09f),
                    Stroke.polyline(-0.88f, 0.14f, -0.76f, 0.26f),
                    Stroke.polyline(-0.88f, 0.26f, -0.76f, 0.14f),
                    Stroke.circle(-0.6f, 0.72f, 0.09f),
                    Stroke.polyline(-0.66f, 0.66f, -0.54f, 0.78f),
                    Stroke.polyline(-0.66f, 0.78f, -0.54f, 0.66f),
                    Stroke.circle(0.6f, 0.72f, 0.09f),
                    Stroke.polyline(0.54f, 0.66f, 0.66f, 0.78f),
                    Stroke.polyline(0.54f, 0.78f, 0.66f, 0.66f),
                    Stroke.circle(0.82f, 0.2f, 0.09f),
                    Stroke.polyline(0.76f, 0.14f, 0.88f, 0.26f),
                    Stroke.polyline(0.76f, 0.26f, 0.88f, 0.14f),
                    Stroke.circle(-0.3f, 0.88f, 0.06f),
                    Stroke.polyline(-0.34f, 0.84f, -0.26f, 0.92f),
                    Stroke.circle(0.3f, 0.88f, 0.06f),
                    Stroke.polyline(0.26f, 0.84f, 0.34f, 0.92f),

                    Stroke.circle(0f, -0.5f, 0.2f),
                    Stroke.polyline(0f, -0.76f, 0f, -0.9f),
                    Stroke.polyline(0f, -0.24f, 0f, -0.12f),
                    Stroke.polyline(-0.26f, -0.5f, -0.4f, -0.5f),
                    Stroke.polyline(0.26f, -0.5f, 0.4f, -0.5f),
                    Stroke.polyline(-0.19f, -0.69f, -0.29f, -0.79f),
                    Stroke.polyline(0.19f, -0.69f, 0.29f, -0.79f),
                    Stroke.polyline(-0.19f, -0.31f, -0.29f, -0.21f),
                    Stroke.polyline(0.19f, -0.31f, 0.29f, -0.21f),

                    Stroke.polyline(-0.96f, -0.02f, -0.6f, -0.02f),
                    Stroke.polyline(0.6f, -0.02f, 0.96f, -0.02f),
                    Stroke.polyline(-0.96f, 0.96f, 0.96f, 0.96f)));

    /** The second hand: a laid ward under which no harm lands. */
    public static final Spell SECOND_HAND = ModSpells.register(
            "second_hand", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT),
            List.of(

                    Stroke.polyline(-0.30f, 0.92f, 0.30f, 0.92f),
                    Stroke.polyline(-0.30f, 0.92f, -0.34f, 0.60f),
                    Stroke.polyline(0.30f, 0.92f, 0.34f, 0.60f),

                    Stroke.arc(-0.56f, 0.34f, 0.28f, 250f, 120f),
                    Stroke.polyline(-0.34f, 0.60f, -0.76f, 0.44f),

                    Stroke.arc(-0.28f, 0.12f, 0.26f, 240f, 130f),
                    Stroke.polyline(-0.20f, 0.60f, -0.44f, 0.24f),

                    Stroke.arc(0f, 0.02f, 0.26f, 230f, 130f),
                    Stroke.polyline(0f, 0.60f, -0.06f, 0.16f),

                    Stroke.arc(0.28f, 0.12f, 0.26f, 190f, 130f),
                    Stroke.polyline(0.20f, 0.60f, 0.44f, 0.24f),

                    Stroke.arc(0.56f, 0.34f, 0.28f, 170f, 120f),
                    Stroke.polyline(0.34f, 0.60f, 0.76f, 0.44f),

                    Stroke.polyline(-0.96f, -0.6f, -0.3f, -0.2f),
                    Stroke.polyline(-0.3f, -0.2f, 0.3f, -0.2f),
                    Stroke.polyline(0.3f, -0.2f, 0.96f, -0.6f),

                    Stroke.polyline(-0.2f, -0.2f, -0.2f, -0.36f),
                    Stroke.polyline(-0.2f, -0.36f, -0.1f, -0.46f),
                    Stroke.polyline(-0.1f, -0.46f, 0f, -0.36f),
                    Stroke.polyline(0f, -0.36f, 0f, -0.2f),
                    Stroke.polyline(0.06f, -0.2f, 0.06f, -0.34f),
                    Stroke.polyline(0.06f, -0.34f, 0.14f, -0.42f),
                    Stroke.polyline(0.14f, -0.42f, 0.22f, -0.34f),
                    Stroke.polyline(0.22f, -0.34f, 0.22f, -0.2f),
                    Stroke.polyline(-0.56f, -0.36f, -0.56f, -0.52f),
                    Stroke.polyline(-0.56f, -0.52f, -0.46f, -0.6f),
                    Stroke.polyline(-0.46f, -0.6f, -0.36f, -0.52f),
                    Stroke.polyline(-0.36f, -0.52f, -0.36f, -0.36f),
                    Stroke.polyline(0.56f, -0.44f, 0.56f, -0.7f),
                    Stroke.circle(0.56f, -0.78f, 0.09f),

                    Stroke.polyline(-0.96f, 0.96f, -0.4f, 0.96f),
                    Stroke.polyline(0.4f, 0.96f, 0.96f, 0.96f),
                    Stroke.polyline(-0.96f, -0.86f, -0.84f, -0.86f),
                    Stroke.polyline(0.84f, -0.86f, 0.96f, -0.86f),
                    Stroke.polyline(-0.06f, -0.92f, 0.06f, -0.92f)));

    /** Sea-called: water sources nearby gathered to the caster. */
    public static final Spell SEA_CALLED = ModSpells.register(
            "sea_called", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN),
            List.of(

                    Stroke.polyline(-0.96f, -0.8f, -0.8f, -0.66f),
                    Stroke.polyline(-0.8f, -0.66f, -0.6f, -0.72f),
                    Stroke.polyline(-0.6f, -0.72f, -0.42f, -0.56f),
                    Stroke.polyline(-0.42f, -0.56f, -0.26f, -0.4f),
                    Stroke.polyline(-0.26f, -0.4f, -0.36f, -0.44f),
                    Stroke.polyline(-0.26f, -0.4f, -0.3f, -0.5f),
                    Stroke.polyline(0.96f, -0.8f, 0.8f, -0.66f),
                    Stroke.polyline(0.8f, -0.66f, 0.6f, -0.72f),
                    Stroke.polyline(0.6f, -0.72f, 0.42f, -0.56f),
                    Stroke.polyline(0.42f, -0.56f, 0.26f, -0.4f),
                    Stroke.polyline(0.26f, -0.4f, 0.36f, -0.44f),
                    Stroke.polyline(0.26f, -0.4f, 0.3f, -0.5f),
                    Stroke.polyline(-0.96f, 0.2f, -0.78f, 0.1f),
                    Stroke.polyline(-0.78f, 0.1f, -0.6f, 0.22f),
                    Stroke.polyline(-0.6f, 0.22f, -0.4f, 0.08f),
                    Stroke.polyline(-0.4f, 0.08f, -0.28f, 0f),
                    Stroke.polyline(-0.28f, 0f, -0.4f, 0f),
                    Stroke.polyline(-0.28f, 0f, -0.34f, 0.1f),
                    Stroke.polyline(0.96f, 0.2f, 0.78f, 0.1f),
                    Stroke.polyline(0.78f, 0.1f, 0.6f, 0.22f),
                    Stroke.polyline(0.6f, 0.22f, 0.4f, 0.08f),
                    Stroke.polyline(0.4f, 0.08f, 0.28f, 0f),
                    Stroke.polyline(0.28f, 0f, 0.4f, 0f),
                    Stroke.polyline(0.28f, 0f, 0.34f, 0.1f),

                    Stroke.polyline(0f, 0.96f, 0.08f, 0.78f),
                    Stroke.polyline(0.08f, 0.78f, -0.06f, 0.6f),
                    Stroke.polyline(-0.06f, 0.6f, 0f, 0.42f),
                    Stroke.polyline(0f, 0.42f, -0.08f, 0.5f),
                    Stroke.polyline(0f, 0.42f, 0.08f, 0.5f),

                    Stroke.polyline(-0.2f, 0.34f, 0.2f, 0.34f),
                    Stroke.polyline(-0.2f, 0.34f, -0.2f, -0.34f),
                    Stroke.polyline(0.2f, 0.34f, 0.2f, -0.34f),
                    Stroke.polyline(-0.2f, -0.34f, 0.2f, -0.34f),
                    Stroke.polyline(-0.2f, -0.17f, 0.2f, -0.17f),
                    Stroke.polyline(-0.2f, 0f, 0.2f, 0f),
                    Stroke.polyline(-0.2f, 0.17f, 0.2f, 0.17f)));

    /** Great levelling: the ground around flattened to its mean height. */
    public static final Spell GREAT_LEVELLING = ModSpells.register(
            "great_levelling", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN),
            List.of(

                    Stroke.polyline(-0.96f, 0.4f, -0.84f, -0.1f),
                    Stroke.polyline(-0.84f, -0.1f, -0.72f, 0.4f),
                    Stroke.polyline(-0.68f, 0.4f, -0.52f, -0.5f),
                    Stroke.polyline(-0.52f, -0.5f, -0.36f, 0.4f),
                    Stroke.polyline(-0.32f, 0.4f, -0.24f, 0.1f),
                    Stroke.polyline(-0.24f, 0.1f, -0.16f, 0.4f),

                    Stroke.polyline(-0.96f, 0.4f, -0.16f, 0.4f),
                    Stroke.polyline(-0.96f, 0.7f, -0.16f, 0.7f),
                    Stroke.polyline(-0.96f, 0.4f, -0.96f, 0.7f),
                    Stroke.polyline(-0.16f, 0.4f, -0.16f, 0.7f),

                    Stroke.polyline(-0.08f, 0.16f, 0.08f, 0.16f),
                    Stroke.polyline(0.08f, 0.16f, 0.02f, 0.08f),
                    Stroke.polyline(0.08f, 0.16f, 0.02f, 0.24f),

                    Stroke.polyline(0.16f, 0.22f, 0.96f, 0.22f),
                    Stroke.polyline(0.16f, 0.7f, 0.96f, 0.7f),
                    Stroke.polyline(0.16f, 0.22f, 0.16f, 0.7f),
                    Stroke.polyline(0.96f, 0.22f, 0.96f, 0.7f),
                    Stroke.polyline(0.22f, 0.22f, 0.3f, 0.52f),
                    Stroke.polyline(0.3f, 0.52f, 0.38f, 0.22f),
                    Stroke.polyline(0.44f, 0.22f, 0.56f, 0.66f),
                    Stroke.polyline(0.56f, 0.66f, 0.68f, 0.22f),
                    Stroke.polyline(0.74f, 0.22f, 0.8f, 0.4f),
                    Stroke.polyline(0.8f, 0.4f, 0.86f, 0.22f),

                    Stroke.polyline(-0.96f, -0.8f, -0.16f, -0.8f),
                    Stroke.polyline(-0.96f, -0.86f, -0.96f, -0.74f),
                    Stroke.polyline(-0.16f, -0.86f, -0.16f, -0.74f),
                    Stroke.polyline(0.16f, -0.8f, 0.96f, -0.8f),
                    Stroke.polyline(0.16f, -0.86f, 0.16f, -0.74f),
                    Stroke.polyline(0.96f, -0.86f, 0.96f, -0.74f),
                    Stroke.polyline(-0.6f, -0.8f, -0.6f, -0.66f),
                    Stroke.polyline(0.56f, -0.8f, 0.56f, -0.66f),
                    Stroke.polyline(-0.96f, 0.9f, 0.96f, 0.9f),
                    Stroke.polyline(-0.84f, 0.7f, -0.84f, 0.9f),
                    Stroke.polyline(-0.52f, 0.7f, -0.52f, 0.9f),
                    Stroke.polyline(-0.24f, 0.7f, -0.24f, 0.9f),
                    Stroke.polyline(0.3f, 0.7f, 0.3f, 0.9f),
                    Stroke.polyline(0.56f, 0.7f, 0.56f, 0.9f)));

    /** Wandering waste: a weft vortex set walking along the caster's heading. */
    public static final Spell WANDERING_WASTE = ModSpells.register(
            "wandering_waste", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN),
            List.of(

                    Stroke.polyline(0.14f, -0.94f, 0.30f, 0.60f),
                    Stroke.polyline(0.74f, -0.94f, 0.58f, 0.60f),
                    Stroke.polyline(0.14f, -0.94f, 0.74f, -0.94f),

                    Stroke.arc(0.44f, -0.78f, 0.30f, 190f, 160f),
                    Stroke.arc(0.44f, -0.60f, 0.28f, 190f, 160f),
                    Stroke.arc(0.44f, -0.42f, 0.26f, 190f, 160f),
                    Stroke.arc(0.44f, -0.24f, 0.24f, 190f, 160f),
                    Stroke.arc(0.44f, -0.06f, 0.22f, 190f, 160f),
                    Stroke.arc(0.44f, 0.12f, 0.20f, 190f, 160f),
                    Stroke.arc(0.44f, 0.30f, 0.18f, 190f, 160f),
                    Stroke.arc(0.44f, 0.48f, 0.16f, 190f, 160f),

                    Stroke.polyline(0.30f, 0.60f, 0.58f, 0.60f),

                    Stroke.arc(0.1f, 0.74f, 0.10f, 0f, 360f),
                    Stroke.arc(-0.14f, 0.66f, 0.09f, 0f, 360f),
                    Stroke.arc(-0.36f, 0.76f, 0.08f, 0f, 360f),
                    Stroke.arc(-0.56f, 0.68f, 0.07f, 0f, 360f),
                    Stroke.arc(-0.72f, 0.78f, 0.06f, 0f, 360f),
                    Stroke.arc(-0.84f, 0.70f, 0.05f, 0f, 360f),
                    Stroke.arc(-0.92f, 0.80f, 0.04f, 0f, 360f),

                    Stroke.polyline(0.74f, 0.20f, 0.96f, 0.20f),
                    Stroke.polyline(0.96f, 0.20f, 0.88f, 0.12f),
                    Stroke.polyline(0.96f, 0.20f, 0.88f, 0.28f),
                    Stroke.polyline(-0.96f, 0.92f, 0.96f, 0.92f),
                    Stroke.polyline(0.20f, -0.86f, 0.68f, -0.86f),
                    Stroke.polyline(0.30f, -0.94f, 0.30f, -0.86f),
                    Stroke.polyline(0.58f, -0.94f, 0.58f, -0.86f),
                    Stroke.polyline(0.44f, -0.94f, 0.44f, -0.86f),

                    Stroke.polyline(-0.96f, -0.4f, -0.6f, -0.4f),
                    Stroke.polyline(-0.96f, -0.46f, -0.96f, -0.34f),
                    Stroke.polyline(-0.6f, -0.46f, -0.6f, -0.34f),
                    Stroke.polyline(-0.78f, -0.4f, -0.78f, -0.30f),

                    Stroke.polyline(-0.96f, -0.1f, -0.6f, -0.1f),
                    Stroke.polyline(-0.96f, -0.16f, -0.96f, -0.04f),
                    Stroke.polyline(-0.6f, -0.16f, -0.6f, -0.04f),

                    Stroke.polyline(-0.96f, -0.7f, -0.6f, -0.7f),
                    Stroke.polyline(-0.96f, -0.76f, -0.96f, -0.64f),
                    Stroke.polyline(-0.6f, -0.76f, -0.6f, -0.64f),
                    Stroke.polyline(-0.78f, -0.7f, -0.78f, -0.60f)));

    /** Hand of the well: stone fingers rise, and fliers are pulled down. */
    public static final Spell HAND_OF_THE_WELL = ModSpells.register(
            "hand_of_the_well", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN),
            List.of(

                    Stroke.polyline(-0.96f, 0.5f, 0.96f, 0.5f),

                    Stroke.arc(0f, 0.2f, 0.92f, 200f, 140f),

                    Stroke.polyline(-0.8f, 0.5f, -0.72f, 0.1f),
                    Stroke.arc(-0.34f, 0.02f, 0.4f, 150f, 120f),
                    Stroke.polyline(-0.46f, 0.5f, -0.42f, -0.04f),
                    Stroke.arc(-0.14f, -0.24f, 0.32f, 140f, 130f),
                    Stroke.polyline(0f, 0.5f, 0f, -0.2f),
                    Stroke.arc(0f, -0.44f, 0.24f, 60f, 160f),
                    Stroke.polyline(0.46f, 0.5f, 0.42f, -0.04f),
                    Stroke.arc(0.14f, -0.24f, 0.32f, 270f, 130f),
                    Stroke.polyline(0.8f, 0.5f, 0.72f, 0.1f),
                    Stroke.arc(0.34f, 0.02f, 0.4f, 270f, 120f),

                    Stroke.polyline(-0.88f, 0.5f, -0.94f, 0.62f),
                    Stroke.polyline(-0.72f, 0.5f, -0.66f, 0.64f),
                    Stroke.polyline(-0.54f, 0.5f, -0.6f, 0.6f),
                    Stroke.polyline(-0.38f, 0.5f, -0.32f, 0.62f),
                    Stroke.polyline(-0.08f, 0.5f, -0.14f, 0.6f),
                    Stroke.polyline(0.08f, 0.5f, 0.14f, 0.64f),
                    Stroke.polyline(0.38f, 0.5f, 0.32f, 0.6f),
                    Stroke.polyline(0.54f, 0.5f, 0.6f, 0.64f),
                    Stroke.polyline(0.72f, 0.5f, 0.66f, 0.62f),
                    Stroke.polyline(0.88f, 0.5f, 0.94f, 0.6f),

                    Stroke.circle(-0.22f, 0.2f, 0.05f),
                    Stroke.polyline(-0.22f, 0.25f, -0.22f, 0.42f),
                    Stroke.polyline(-0.22f, 0.3f, -0.3f, 0.22f),
                    Stroke.polyline(-0.22f, 0.3f, -0.14f, 0.22f),
                    Stroke.polyline(-0.22f, 0.42f, -0.28f, 0.5f),
                    Stroke.polyline(-0.22f, 0.42f, -0.16f, 0.5f),

                    Stroke.polyline(-0.96f, 0.7f, -0.6f, 0.7f),
                    Stroke.polyline(-0.44f, 0.7f, -0.08f, 0.7f),
                    Stroke.polyline(0.08f, 0.7f, 0.44f, 0.7f),
                    Stroke.polyline(0.6f, 0.7f, 0.96f, 0.7f),
                    Stroke.polyline(-0.96f, 0.86f, 0.96f, 0.86f),
                    Stroke.polyline(-0.96f, 0.7f, -0.96f, 0.86f),
                    Stroke.polyline(0.96f, 0.7f, 0.96f, 0.86f),
                    Stroke.polyline(-0.06f, -0.9f, 0.06f, -0.9f),
                    Stroke.polyline(0f, -0.96f, 0f, -0.84f),
                    Stroke.polyline(-0.78f, -0.8f, -0.66f, -0.72f),
                    Stroke.polyline(0.78f, -0.8f, 0.66f, -0.72f)));

    /** Marching wall: a stone wall that walks along the caster's heading. */
    public static final Spell MARCHING_WALL = ModSpells.register(
            "marching_wall", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_CHAIN),
            List.of(

                    Stroke.polyline(-0.30f, -0.86f, 0.30f, -0.86f),
                    Stroke.polyline(-0.30f, -0.86f, -0.30f, 0.62f),
                    Stroke.polyline(0.30f, -0.86f, 0.30f, 0.62f),
                    Stroke.polyline(-0.30f, 0.62f, 0.30f, 0.62f),

                    Stroke.polyline(-0.30f, -0.68f, 0.30f, -0.68f),
                    Stroke.polyline(-0.30f, -0.50f, 0.30f, -0.50f),
                    Stroke.polyline(-0.30f, -0.32f, 0.30f, -0.32f),
                    Stroke.polyline(-0.30f, -0.14f, 0.30f, -0.14f),
                    Stroke.polyline(-0.30f, 0.04f, 0.30f, 0.04f),
                    Stroke.polyline(-0.30f, 0.22f, 0.30f, 0.22f),
                    Stroke.polyline(-0.30f, 0.40f, 0.30f, 0.40f),

                    Stroke.polyline(0f, -0.86f, 0f, -0.68f),
                    Stroke.polyline(-0.15f, -0.68f, -0.15f, -0.50f),
                    Stroke.polyline(0.15f, -0.68f, 0.15f, -0.50f),
                    Stroke.polyline(0f, -0.50f, 0f, -0.32f),
                    Stroke.polyline(-0.15f, -0.32f, -0.15f, -0.14f),
                    Stroke.polyline(0.15f, -0.32f, 0.15f, -0.14f),
                    Stroke.polyline(0f, -0.14f, 0f, 0.04f),
                    Stroke.polyline(-0.15f, 0.04f, -0.15f, 0.22f),
                    Stroke.polyline(0.15f, 0.04f, 0.15f, 0.22f),
                    Stroke.polyline(0f, 0.22f, 0f, 0.40f),
                    Stroke.polyline(-0.15f, 0.40f, -0.15f, 0.62f),
                    Stroke.polyline(0.15f, 0.40f, 0.15f, 0.62f),

                    Stroke.polyline(-0.38f, 0.62f, 0.38f, 0.62f),
                    Stroke.polyline(-0.38f, 0.62f, -0.38f, 0.72f),
                    Stroke.polyline(0.38f, 0.62f, 0.38f, 0.72f),
                    Stroke.polyline(-0.38f, 0.72f, 0.38f, 0.72f),

                    Stroke.polyline(-0.46f, -0.60f, -0.76f, -0.60f),
                    Stroke.polyline(-0.46f, -0.30f, -0.90f, -0.30f),
                    Stroke.polyline(-0.46f, 0.00f, -0.68f, 0.00f),
                    Stroke.polyline(-0.46f, 0.30f, -0.84f, 0.30f),
                    Stroke.polyline(-0.46f, 0.52f, -0.60f, 0.52f),

                    Stroke.polyline(0.46f, -0.12f, 0.90f, -0.12f),
                    Stroke.polyline(0.90f, -0.12f, 0.78f, -0.24f),
                    Stroke.polyline(0.90f, -0.12f, 0.78f, 0.00f),
                    Stroke.polyline(0.46f, -0.06f, 0.78f, -0.06f),

                    Stroke.polyline(-0.96f, 0.72f, -0.38f, 0.72f),
                    Stroke.polyline(0.38f, 0.72f, 0.96f, 0.72f),
                    Stroke.polyline(-0.96f, 0.88f, 0.96f, 0.88f),
                    Stroke.polyline(0.50f, 0.72f, 0.50f, 0.88f)));

    /** Called storm: a thunderstorm that strikes the nearest enemy on every beat. */
    public static final Spell CALLED_STORM = ModSpells.register(
            "called_storm", ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN),
            List.of(

                    Stroke.polyline(-0.96f, -0.8f, -0.22f, -0.8f),
                    Stroke.polyline(0.22f, -0.8f, 0.96f, -0.8f),
                    Stroke.polyline(-0.96f, -0.7f, -0.20f, -0.7f),
                    Stroke.polyline(0.20f, -0.7f, 0.96f, -0.7f),
                    Stroke.polyline(-0.96f, -0.6f, -0.22f, -0.6f),
                    Stroke.polyline(0.22f, -0.6f, 0.96f, -0.6f),
                    Stroke.circle(0f, -0.7f, 0.20f),

                    Stroke.circle(0f, 0.32f, 0.06f),
                    Stroke.polyline(0f, 0.38f, 0f, 0.62f),
                    Stroke.polyline(0f, 0.44f, -0.10f, 0.54f),
                    Stroke.polyline(0f, 0.44f, 0.10f, 0.54f),
                    Stroke.polyline(0f, 0.62f, -0.08f, 0.78f),
                    Stroke.polyline(0f, 0.62f, 0.08f, 0.78f),

                    Stroke.polyline(-0.80f, -0.6f, -0.72f, -0.3f),
                    Stroke.polyline(-0.72f, -0.3f, -0.84f, -0.1f),
                    Stroke.polyline(-0.84f, -0.1f, -0.74f, 0.2f),
                    Stroke.polyline(-0.74f, 0.2f, -0.80f, 0.5f),
                    Stroke.polyline(-0.52f, -0.6f, -0.58f, -0.36f),
                    Stroke.polyline(-0.58f, -0.36f, -0.46f, -0.20f),
                    Stroke.polyline(-0.46f, -0.20f, -0.56f, 0.06f),
                    Stroke.polyline(-0.56f, 0.06f, -0.50f, 0.28f),
                    Stroke.polyline(-0.32f, -0.60f, -0.28f, -0.44f),
                    Stroke.polyline(-0.28f, -0.44f, -0.36f, -0.28f),
                    Stroke.polyline(-0.36f, -0.28f, -0.30f, -0.06f),
                    Stroke.polyline(-0.30f, -0.06f, -0.34f, 0.10f),
                    Stroke.polyline(0.32f, -0.60f, 0.38f, -0.40f),
                    Stroke.polyline(0.38f, -0.40f, 0.28f, -0.22f),
                    Stroke.polyline(0.28f, -0.22f, 0.36f, 0.02f),
                    Stroke.polyline(0.36f, 0.02f, 0.30f, 0.18f),
                    Stroke.polyline(0.54f, -0.60f, 0.48f, -0.34f),
                    Stroke.polyline(0.48f, -0.34f, 0.60f, -0.14f),
                    Stroke.polyline(0.60f, -0.14f, 0.50f, 0.14f),
                    Stroke.polyline(0.50f, 0.14f, 0.56f, 0.40f),
                    Stroke.polyline(0.80f, -0.60f, 0.86f, -0.42f),
                    Stroke.polyline(0.86f, -0.42f, 0.74f, -0.24f),
                    Stroke.polyline(0.74f, -0.24f, 0.84f, 0f),
                    Stroke.polyline(0.84f, 0f, 0.78f, 0.24f),

                    Stroke.polyline(-0.96f, 0.86f, 0.96f, 0.86f),
                    Stroke.polyline(-0.96f, -0.92f, -0.84f, -0.92f),
                    Stroke.polyline(0.84f, -0.92f, 0.96f, -0.92f),
                    Stroke.polyline(-0.06f, -0.96f, 0.06f, -0.96f)));

    /** Opened ground: a chasm dug along the caster's heading. */
    public static final Spell OPENED_GROUND = ModSpells.register(
            "opened_ground", ModGlyphs.BEARING_RAY, ModGlyphs.VERB_UNMAKE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_CHAIN),
            List.of(

                    Stroke.polyline(-0.70f, 0.92f, -0.06f, -0.70f),
                    Stroke.polyline(0.70f, 0.92f, 0.06f, -0.70f),

                    Stroke.polyline(-0.64f, 0.78f, 0.64f, 0.78f),
                    Stroke.polyline(-0.58f, 0.64f, 0.58f, 0.64f),
                    Stroke.polyline(-0.52f, 0.50f, 0.52f, 0.50f),
                    Stroke.polyline(-0.46f, 0.36f, 0.46f, 0.36f),
                    Stroke.polyline(-0.40f, 0.22f, 0.40f, 0.22f),
                    Stroke.polyline(-0.34f, 0.08f, 0.34f, 0.08f),
                    Stroke.polyline(-0.28f, -0.06f, 0.28f, -0.06f),
                    Stroke.polyline(-0.22f, -0.20f, 0.22f, -0.20f),
                    Stroke.polyline(-0.17f, -0.34f, 0.17f, -0.34f),
                    Stroke.polyline(-0.12f, -0.48f, 0.12f, -0.48f),
                    Stroke.polyline(-0.08f, -0.60f, 0.08f, -0.60f),

                    Stroke.polyline(-0.70f, 0.92f, -0.80f, 0.84f),
                    Stroke.polyline(-0.64f, 0.78f, -0.74f, 0.70f),
                    Stroke.polyline(-0.58f, 0.64f, -0.68f, 0.56f),
                    Stroke.polyline(-0.52f, 0.50f, -0.62f, 0.42f),
                    Stroke.polyline(-0.46f, 0.36f, -0.56f, 0.28f),
                    Stroke.polyline(0.70f, 0.92f, 0.80f, 0.84f),
                    Stroke.polyline(0.64f, 0.78f, 0.74f, 0.70f),
                    Stroke.polyline(0.58f, 0.64f, 0.68f, 0.56f),
                    Stroke.polyline(0.52f, 0.50f, 0.62f, 0.42f),
                    Stroke.polyline(0.46f, 0.36f, 0.56f, 0.28f),
                    Stroke.polyline(-0.96f, 0.92f, -0.70f, 0.92f),
                    Stroke.polyline(0.70f, 0.92f, 0.96f, 0.92f),

                    Stroke.circle(-0.86f, 0.42f, 0.06f),
                    Stroke.polyline(-0.86f, 0.48f, -0.84f, 0.68f),
                    Stroke.polyline(-0.86f, 0.54f, -0.94f, 0.50f),
                    Stroke.polyline(-0.86f, 0.54f, -0.76f, 0.60f),
                    Stroke.polyline(-0.84f, 0.68f, -0.94f, 0.80f),
                    Stroke.polyline(-0.84f, 0.68f, -0.72f, 0.74f),
                    Stroke.polyline(-0.96f, -0.86f, -0.60f, -0.86f),
                    Stroke.polyline(-0.96f, -0.92f, -0.96f, -0.80f),
                    Stroke.polyline(-0.60f, -0.92f, -0.60f, -0.80f),
                    Stroke.polyline(0.60f, -0.86f, 0.96f, -0.86f),
                    Stroke.polyline(0.60f, -0.92f, 0.60f, -0.80f),
                    Stroke.polyline(0.96f, -0.92f, 0.96f, -0.80f),
                    Stroke.polyline(-0.78f, -0.86f, -0.78f, -0.74f),
                    Stroke.polyline(0.78f, -0.86f, 0.78f, -0.74f),
                    Stroke.polyline(-0.40f, -0.86f, -0.16f, -0.86f),
                    Stroke.polyline(0.16f, -0.86f, 0.40f, -0.86f),
                    Stroke.polyline(-0.28f, -0.92f, -0.28f, -0.80f),
                    Stroke.polyline(0.28f, -0.92f, 0.28f, -0.80f)));

    /** The fall: the largest creature ahead is struck down. */
    public static final Spell THE_FALL = ModSpells.register(
            "the_fall", ModGlyphs.BEARING_RAY, ModGlyphs.VERB_UNMAKE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_CHAIN),
            List.of(

                    Stroke.arc(0f, 0.4f, 1.3f, 225f, 90f),

                    Stroke.polyline(0f, -0.9f, 0f, 0.1f),
                    Stroke.polyline(-0.06f, -0.96f, 0.06f, -0.96f),

                    Stroke.arc(0f, 0.42f, 0.32f, 0f, 360f),
                    Stroke.polyline(-0.32f, 0.42f, -0.60f, 0.20f),
                    Stroke.polyline(-0.60f, 0.20f, -0.70f, 0.36f),
                    Stroke.polyline(0.32f, 0.42f, 0.60f, 0.20f),
                    Stroke.polyline(0.60f, 0.20f, 0.70f, 0.36f),
                    Stroke.polyline(-0.20f, 0.68f, -0.34f, 0.92f),
                    Stroke.polyline(0.20f, 0.68f, 0.34f, 0.92f),
                    Stroke.polyline(-0.18f, 0.30f, 0.18f, 0.30f),
                    Stroke.polyline(-0.18f, 0.54f, 0.18f, 0.54f),

                    Stroke.polyline(-0.86f, 0.42f, 0.86f, 0.42f),

                    Stroke.polyline(-0.96f, -0.96f, -0.96f, 0.96f),
                    Stroke.polyline(0.96f, -0.96f, 0.96f, 0.96f),
                    Stroke.polyline(-0.96f, 0.96f, 0.96f, 0.96f),

                    Stroke.polyline(-0.96f, -0.96f, -0.72f, -0.96f),
                    Stroke.polyline(0.72f, -0.96f, 0.96f, -0.96f),
                    Stroke.polyline(-0.96f, -0.84f, -0.84f, -0.84f),
                    Stroke.polyline(-0.84f, -0.96f, -0.84f, -0.84f),
                    Stroke.polyline(0.84f, -0.84f, 0.96f, -0.84f),
                    Stroke.polyline(0.84f, -0.96f, 0.84f, -0.84f),
                    Stroke.polyline(-0.96f, 0.84f, -0.84f, 0.84f),
                    Stroke.polyline(-0.84f, 0.84f, -0.84f, 0.96f),
                    Stroke.polyline(0.84f, 0.84f, 0.96f, 0.84f),
                    Stroke.polyline(0.84f, 0.84f, 0.84f, 0.96f),

                    Stroke.polyline(-0.10f, -0.2f, 0.10f, -0.2f),
                    Stroke.polyline(-0.10f, -0.4f, 0.10f, -0.4f),
                    Stroke.polyline(-0.10f, -0.6f, 0.10f, -0.6f),
                    Stroke.polyline(-0.10f, -0.8f, 0.10f, -0.8f),
                    Stroke.polyline(-0.06f, -0.1f, 0.06f, -0.1f),
                    Stroke.polyline(-0.06f, -0.3f, 0.06f, -0.3f),
                    Stroke.polyline(-0.06f, -0.5f, 0.06f, -0.5f),
                    Stroke.polyline(-0.06f, -0.7f, 0.06f, -0.7f),

                    Stroke.polyline(-0.86f, 0.36f, -0.86f, 0.48f),
                    Stroke.polyline(0.86f, 0.36f, 0.86f, 0.48f),
                    Stroke.circle(-0.10f, 0.36f, 0.03f),
                    Stroke.circle(0.10f, 0.36f, 0.03f),
                    Stroke.polyline(-0.60f, 0.72f, -0.44f, 0.72f),
                    Stroke.polyline(0.44f, 0.72f, 0.60f, 0.72f),
                    Stroke.polyline(-0.52f, 0.66f, -0.52f, 0.78f),
                    Stroke.polyline(0.52f, 0.66f, 0.52f, 0.78f),
                    Stroke.polyline(-0.36f, -0.92f, -0.24f, -0.92f),
                    Stroke.polyline(0.24f, -0.92f, 0.36f, -0.92f)));

    /** Long winter's hand: waters freeze and nothing spawns within. */
    public static final Spell LONG_WINTERS_HAND = ModSpells.register(
            "long_winters_hand", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN),
            List.of(

                    Stroke.polyline(-0.96f, -0.82f, -0.3f, -0.82f),
                    Stroke.polyline(-0.3f, -0.82f, -0.3f, -0.1f),
                    Stroke.polyline(-0.3f, -0.72f, 0.90f, -0.72f),
                    Stroke.polyline(-0.3f, -0.58f, 0.96f, -0.58f),
                    Stroke.polyline(-0.3f, -0.44f, 0.92f, -0.44f),
                    Stroke.polyline(-0.3f, -0.30f, 0.80f, -0.30f),
                    Stroke.polyline(-0.3f, -0.16f, 0.56f, -0.16f),
                    Stroke.polyline(0.90f, -0.72f, 0.90f, -0.66f),
                    Stroke.polyline(0.96f, -0.58f, 0.96f, -0.52f),
                    Stroke.polyline(0.92f, -0.44f, 0.92f, -0.38f),
                    Stroke.polyline(0.80f, -0.30f, 0.80f, -0.24f),
                    Stroke.polyline(0.56f, -0.16f, 0.56f, -0.10f),
                    Stroke.polyline(0.30f, -0.78f, 0.30f, -0.66f),
                    Stroke.polyline(0.36f, -0.64f, 0.36f, -0.52f),
                    Stroke.polyline(0.32f, -0.50f, 0.32f, -0.38f),
                    Stroke.polyline(0.20f, -0.36f, 0.20f, -0.24f),

                    Stroke.polyline(-0.96f, 0.3f, 0.96f, 0.3f),
                    Stroke.polyline(-0.66f, 0.06f, -0.58f, 0.14f),
                    Stroke.polyline(-0.66f, 0.14f, -0.58f, 0.06f),
                    Stroke.polyline(-0.10f, 0.00f, -0.02f, 0.08f),
                    Stroke.polyline(-0.10f, 0.08f, -0.02f, 0.00f),
                    Stroke.polyline(0.46f, 0.08f, 0.54f, 0.16f),
                    Stroke.polyline(0.46f, 0.16f, 0.54f, 0.08f),
                    Stroke.polyline(0.80f, 0.02f, 0.88f, 0.10f),
                    Stroke.polyline(0.80f, 0.10f, 0.88f, 0.02f),

                    Stroke.circle(-0.66f, 0.62f, 0.14f),
                    Stroke.polyline(-0.66f, 0.44f, -0.66f, 0.36f),
                    Stroke.polyline(-0.86f, 0.62f, -0.94f, 0.62f),
                    Stroke.polyline(-0.46f, 0.62f, -0.38f, 0.62f),
                    Stroke.polyline(-0.84f, 0.44f, -0.48f, 0.80f),
                    Stroke.polyline(0f, 0.86f, 0f, 0.54f),
                    Stroke.polyline(0f, 0.66f, -0.12f, 0.58f),
                    Stroke.polyline(0f, 0.62f, 0.12f, 0.54f),
                    Stroke.polyline(-0.16f, 0.48f, 0.16f, 0.84f),
                    Stroke.polyline(0.60f, 0.86f, 0.60f, 0.62f),
                    Stroke.arc(0.60f, 0.56f, 0.10f, 200f, 140f),
                    Stroke.polyline(0.66f, 0.50f, 0.72f, 0.42f),
                    Stroke.polyline(0.46f, 0.46f, 0.78f, 0.84f),

                    Stroke.polyline(-0.96f, 0.94f, 0.96f, 0.94f),
                    Stroke.polyline(-0.96f, -0.94f, -0.84f, -0.94f),
                    Stroke.polyline(0.84f, -0.94f, 0.96f, -0.94f),
                    Stroke.polyline(-0.96f, -0.88f, -0.96f, -0.82f),
                    Stroke.polyline(-0.66f, -0.82f, -0.66f, -0.88f),
                    Stroke.polyline(-0.30f, -0.10f, -0.24f, -0.10f),
                    Stroke.polyline(-0.36f, -0.10f, -0.30f, -0.10f)));

    /** Unwriting: built blocks nearby removed. */
    public static final Spell UNWRITING = ModSpells.register(
            "unwriting", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT),
            List.of(

                    Stroke.polyline(-0.96f, 0.7f, 0.96f, 0.7f),

                    Stroke.polyline(-0.4f, 0.7f, -0.4f, 0.0f),
                    Stroke.polyline(-0.4f, 0.0f, 0f, -0.44f),
                    Stroke.polyline(-0.4f, 0.0f, -0.48f, 0.0f),
                    Stroke.polyline(-0.4f, 0.7f, -0.1f, 0.7f),
                    Stroke.polyline(-0.30f, 0.7f, -0.3f, 0.44f),
                    Stroke.polyline(-0.30f, 0.44f, -0.18f, 0.44f),
                    Stroke.polyline(-0.18f, 0.44f, -0.18f, 0.7f),
                    Stroke.polyline(-0.34f, 0.14f, -0.34f, 0.30f),
                    Stroke.polyline(-0.34f, 0.30f, -0.18f, 0.30f),
                    Stroke.polyline(-0.18f, 0.30f, -0.18f, 0.14f),
                    Stroke.polyline(-0.18f, 0.14f, -0.34f, 0.14f),
                    Stroke.polyline(-0.26f, 0.14f, -0.26f, 0.30f),
                    Stroke.polyline(0f, -0.44f, 0.10f, -0.33f),
                    Stroke.polyline(0.18f, -0.24f, 0.28f, -0.13f),
                    Stroke.polyline(0.36f, -0.04f, 0.40f, 0f),
                    Stroke.polyline(0.40f, 0f, 0.48f, 0f),
                    Stroke.polyline(0.40f, 0f, 0.40f, 0.16f),
                    Stroke.polyline(0.40f, 0.30f, 0.40f, 0.44f),
                    Stroke.polyline(0.40f, 0.58f, 0.40f, 0.70f),
                    Stroke.polyline(0.02f, 0.7f, 0.14f, 0.7f),
                    Stroke.polyline(0.26f, 0.7f, 0.40f, 0.7f),
                    Stroke.polyline(0.14f, 0.14f, 0.14f, 0.22f),
                    Stroke.polyline(0.14f, 0.30f, 0.30f, 0.30f),
                    Stroke.polyline(0.30f, 0.22f, 0.30f, 0.14f),
                    Stroke.polyline(0.22f, 0.14f, 0.14f, 0.14f),

                    Stroke.polyline(-0.76f, 0.7f, -0.76f, 0.20f),
                    Stroke.polyline(-0.70f, 0.7f, -0.70f, 0.20f),
                    Stroke.circle(-0.73f, -0.02f, 0.22f),
                    Stroke.circle(-0.82f, -0.20f, 0.12f),
                    Stroke.circle(-0.62f, -0.22f, 0.12f),

                    Stroke.polyline(0.76f, 0.7f, 0.76f, 0.12f),
                    Stroke.polyline(0.82f, 0.7f, 0.82f, 0.12f),
                    Stroke.circle(0.79f, -0.12f, 0.24f),
                    Stroke.circle(0.68f, -0.32f, 0.12f),
                    Stroke.circle(0.90f, -0.30f, 0.10f),

                    Stroke.polyline(-0.96f, 0.84f, 0.96f, 0.84f),
                    Stroke.polyline(-0.73f, 0.70f, -0.73f, 0.84f),
                    Stroke.polyline(0.79f, 0.70f, 0.79f, 0.84f),
                    Stroke.polyline(-0.96f, -0.86f, -0.84f, -0.86f),
                    Stroke.polyline(0.84f, -0.86f, 0.96f, -0.86f),
                    Stroke.polyline(-0.06f, -0.92f, 0.06f, -0.92f),
                    Stroke.polyline(0f, -0.98f, 0f, -0.86f),
                    Stroke.polyline(-0.40f, -0.6f, -0.30f, -0.6f),
                    Stroke.polyline(0.30f, -0.6f, 0.40f, -0.6f),
                    Stroke.polyline(-0.24f, 0.58f, -0.24f, 0.70f)));

    /** Great unpicking: ceremonies nearby unpicked, one after another. */
    public static final Spell GREAT_UNPICKING = ModSpells.register(
            "great_unpicking", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT),
            List.of(

                    Stroke.circle(0f, 0f, 0.05f),

                    Stroke.circle(0f, -0.74f, 0.14f),
                    Stroke.arc(0.52f, -0.52f, 0.14f, 20f, 320f),
                    Stroke.polyline(0.52f, -0.66f, 0.52f, -0.72f),
                    Stroke.arc(0.74f, 0f, 0.14f, 20f, 140f),
                    Stroke.arc(0.74f, 0f, 0.14f, 200f, 140f),
                    Stroke.polyline(0.86f, -0.06f, 0.92f, -0.10f),
                    Stroke.polyline(0.62f, 0.06f, 0.56f, 0.10f),
                    Stroke.arc(0.52f, 0.52f, 0.14f, 10f, 90f),
                    Stroke.arc(0.52f, 0.52f, 0.14f, 130f, 90f),
                    Stroke.arc(0.52f, 0.52f, 0.14f, 250f, 90f),
                    Stroke.polyline(0.66f, 0.52f, 0.72f, 0.52f),
                    Stroke.polyline(0.52f, 0.66f, 0.52f, 0.72f),
                    Stroke.polyline(0.38f, 0.52f, 0.32f, 0.52f),
                    Stroke.arc(0f, 0.74f, 0.14f, 0f, 60f),
                    Stroke.arc(0f, 0.74f, 0.14f, 90f, 60f),
                    Stroke.arc(0f, 0.74f, 0.14f, 180f, 60f),
                    Stroke.arc(0f, 0.74f, 0.14f, 270f, 60f),
                    Stroke.polyline(0.14f, 0.74f, 0.20f, 0.74f),
                    Stroke.polyline(0f, 0.88f, 0f, 0.94f),
                    Stroke.polyline(-0.14f, 0.74f, -0.20f, 0.74f),
                    Stroke.polyline(0f, 0.60f, 0f, 0.54f),
                    Stroke.arc(-0.52f, 0.52f, 0.16f, 0f, 50f),
                    Stroke.arc(-0.52f, 0.52f, 0.16f, 80f, 50f),
                    Stroke.arc(-0.52f, 0.52f, 0.16f, 160f, 50f),
                    Stroke.arc(-0.52f, 0.52f, 0.16f, 240f, 50f),
                    Stroke.polyline(-0.36f, 0.60f, -0.30f, 0.66f),
                    Stroke.polyline(-0.60f, 0.68f, -0.64f, 0.76f),
                    Stroke.polyline(-0.68f, 0.44f, -0.76f, 0.40f),
                    Stroke.arc(-0.74f, 0f, 0.18f, 10f, 40f),
                    Stroke.arc(-0.74f, 0f, 0.18f, 100f, 40f),
                    Stroke.arc(-0.74f, 0f, 0.18f, 190f, 40f),
                    Stroke.arc(-0.74f, 0f, 0.18f, 280f, 40f),
                    Stroke.polyline(-0.56f, 0.06f, -0.48f, 0.10f),
                    Stroke.polyline(-0.74f, -0.18f, -0.74f, -0.28f),
                    Stroke.polyline(-0.92f, -0.04f, -0.98f, -0.08f),
                    Stroke.polyline(-0.76f, 0.18f, -0.80f, 0.28f),
                    Stroke.arc(-0.52f, -0.52f, 0.20f, 20f, 30f),
                    Stroke.arc(-0.52f, -0.52f, 0.20f, 110f, 30f),
                    Stroke.arc(-0.52f, -0.52f, 0.20f, 200f, 30f),
                    Stroke.arc(-0.52f, -0.52f, 0.20f, 290f, 30f),
                    Stroke.polyline(-0.32f, -0.48f, -0.22f, -0.44f),
                    Stroke.polyline(-0.56f, -0.32f, -0.58f, -0.22f),
                    Stroke.polyline(-0.72f, -0.58f, -0.82f, -0.62f),
                    Stroke.polyline(-0.46f, -0.72f, -0.44f, -0.82f),
                    Stroke.polyline(0.05f, 0f, 0.60f, 0f),
                    Stroke.polyline(0f, 0.05f, 0f, 0.34f)));

    /** Hollowing: the ground hollowed out beneath a thin shell. */
    public static final Spell HOLLOWING = ModSpells.register(
            "hollowing", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_CHAIN),
            List.of(

                    Stroke.polyline(-0.96f, -0.4f, -0.60f, -0.46f),
                    Stroke.polyline(-0.60f, -0.46f, -0.20f, -0.38f),
                    Stroke.polyline(-0.20f, -0.38f, 0.20f, -0.44f),
                    Stroke.polyline(0.20f, -0.44f, 0.60f, -0.36f),
                    Stroke.polyline(0.60f, -0.36f, 0.96f, -0.42f),

                    Stroke.polyline(-0.76f, -0.44f, -0.76f, -0.64f),
                    Stroke.circle(-0.76f, -0.74f, 0.09f),
                    Stroke.polyline(0.70f, -0.38f, 0.70f, -0.60f),
                    Stroke.circle(0.70f, -0.70f, 0.09f),
                    Stroke.polyline(-0.14f, -0.40f, -0.14f, -0.62f),
                    Stroke.polyline(-0.14f, -0.62f, 0f, -0.76f),
                    Stroke.polyline(0f, -0.76f, 0.14f, -0.62f),
                    Stroke.polyline(0.14f, -0.62f, 0.14f, -0.42f),

                    Stroke.polyline(-0.86f, -0.3f, 0.86f, -0.3f),
                    Stroke.polyline(-0.86f, -0.3f, -0.86f, 0.86f),
                    Stroke.polyline(0.86f, -0.3f, 0.86f, 0.86f),
                    Stroke.polyline(-0.86f, 0.86f, 0.86f, 0.86f),

                    Stroke.polyline(-0.86f, -0.2f, -0.78f, -0.28f),
                    Stroke.polyline(-0.86f, 0f, -0.78f, -0.08f),
                    Stroke.polyline(-0.86f, 0.2f, -0.78f, 0.12f),
                    Stroke.polyline(-0.86f, 0.4f, -0.78f, 0.32f),
                    Stroke.polyline(-0.86f, 0.6f, -0.78f, 0.52f),
                    Stroke.polyline(-0.86f, 0.8f, -0.78f, 0.72f),
                    Stroke.polyline(0.86f, -0.2f, 0.78f, -0.28f),
                    Stroke.polyline(0.86f, 0f, 0.78f, -0.08f),
                    Stroke.polyline(0.86f, 0.2f, 0.78f, 0.12f),
                    Stroke.polyline(0.86f, 0.4f, 0.78f, 0.32f),
                    Stroke.polyline(0.86f, 0.6f, 0.78f, 0.52f),
                    Stroke.polyline(0.86f, 0.8f, 0.78f, 0.72f),
                    Stroke.polyline(-0.66f, 0.86f, -0.58f, 0.78f),
                    Stroke.polyline(-0.30f, 0.86f, -0.22f, 0.78f),
                    Stroke.polyline(0.06f, 0.86f, 0.14f, 0.78f),
                    Stroke.polyline(0.42f, 0.86f, 0.50f, 0.78f),

                    Stroke.polyline(0.30f, -0.42f, 0.34f, -0.30f),
                    Stroke.polyline(0.34f, -0.30f, 0.26f, -0.16f),
                    Stroke.polyline(0.26f, -0.16f, 0.32f, -0.02f),
                    Stroke.polyline(-0.40f, 0.10f, -0.30f, 0.10f),
                    Stroke.polyline(-0.30f, 0.10f, -0.30f, 0.20f),
                    Stroke.polyline(-0.30f, 0.20f, -0.40f, 0.20f),
                    Stroke.polyline(-0.40f, 0.20f, -0.40f, 0.10f),
                    Stroke.polyline(-0.35f, 0.24f, -0.35f, 0.40f),
                    Stroke.polyline(0.10f, 0.30f, 0.20f, 0.30f),
                    Stroke.polyline(0.20f, 0.30f, 0.20f, 0.40f),
                    Stroke.polyline(0.20f, 0.40f, 0.10f, 0.40f),
                    Stroke.polyline(0.10f, 0.40f, 0.10f, 0.30f),
                    Stroke.polyline(0.15f, 0.44f, 0.15f, 0.64f),
                    Stroke.polyline(-0.06f, 0.56f, 0.04f, 0.56f),
                    Stroke.polyline(-0.01f, 0.60f, -0.01f, 0.74f)));

    /** Roots of the hill: trees grown in a grid around the caster. */
    public static final Spell ROOTS_OF_THE_HILL = ModSpells.register(
            "roots_of_the_hill", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN),
            List.of(

                    Stroke.arc(0f, 0.9f, 1.10f, 205f, 130f),

                    Stroke.polyline(-0.96f, 0.4f, 0.96f, 0.4f),

                    Stroke.polyline(-0.70f, 0.14f, -0.70f, -0.10f),
                    Stroke.polyline(-0.70f, -0.10f, -0.54f, -0.26f),
                    Stroke.polyline(-0.54f, -0.26f, -0.38f, -0.10f),
                    Stroke.polyline(-0.38f, -0.10f, -0.38f, 0.20f),
                    Stroke.polyline(-0.16f, 0.00f, -0.16f, -0.24f),
                    Stroke.polyline(-0.16f, -0.24f, 0f, -0.40f),
                    Stroke.polyline(0f, -0.40f, 0.16f, -0.24f),
                    Stroke.polyline(0.16f, -0.24f, 0.16f, 0.00f),
                    Stroke.polyline(0.38f, 0.20f, 0.38f, -0.10f),
                    Stroke.polyline(0.38f, -0.10f, 0.54f, -0.26f),
                    Stroke.polyline(0.54f, -0.26f, 0.70f, -0.10f),
                    Stroke.polyline(0.70f, -0.10f, 0.70f, 0.14f),

                    Stroke.polyline(-0.58f, 0.40f, -0.58f, -0.60f),
                    Stroke.polyline(-0.50f, 0.40f, -0.50f, -0.60f),
                    Stroke.polyline(-0.54f, -0.60f, -0.68f, -0.78f),
                    Stroke.polyline(-0.54f, -0.60f, -0.40f, -0.80f),
                    Stroke.polyline(-0.54f, -0.44f, -0.72f, -0.52f),

                    Stroke.polyline(-0.06f, 0.40f, -0.06f, -0.74f),
                    Stroke.polyline(0.02f, 0.40f, 0.02f, -0.74f),
                    Stroke.polyline(-0.02f, -0.74f, -0.16f, -0.92f),
                    Stroke.polyline(-0.02f, -0.74f, 0.14f, -0.90f),
                    Stroke.polyline(-0.02f, -0.56f, 0.18f, -0.64f),

                    Stroke.polyline(0.52f, 0.40f, 0.52f, -0.56f),
                    Stroke.polyline(0.60f, 0.40f, 0.60f, -0.56f),
                    Stroke.polyline(0.56f, -0.56f, 0.42f, -0.74f),
                    Stroke.polyline(0.56f, -0.56f, 0.72f, -0.76f),
                    Stroke.polyline(0.56f, -0.40f, 0.36f, -0.46f),

                    Stroke.polyline(-0.86f, 0.40f, -0.86f, -0.14f),
                    Stroke.polyline(-0.80f, 0.40f, -0.80f, -0.14f),
                    Stroke.polyline(-0.83f, -0.14f, -0.94f, -0.30f),
                    Stroke.polyline(-0.83f, -0.14f, -0.72f, -0.32f),
                    Stroke.polyline(0.80f, 0.40f, 0.80f, -0.20f),
                    Stroke.polyline(0.86f, 0.40f, 0.86f, -0.20f),
                    Stroke.polyline(0.83f, -0.20f, 0.72f, -0.38f),
                    Stroke.polyline(0.83f, -0.20f, 0.94f, -0.36f),

                    Stroke.polyline(-0.54f, 0.40f, -0.62f, 0.62f),
                    Stroke.polyline(-0.54f, 0.40f, -0.44f, 0.66f),
                    Stroke.polyline(-0.02f, 0.40f, -0.12f, 0.68f),
                    Stroke.polyline(-0.02f, 0.40f, 0.08f, 0.64f),
                    Stroke.polyline(0.56f, 0.40f, 0.46f, 0.62f),
                    Stroke.polyline(0.56f, 0.40f, 0.66f, 0.66f),
                    Stroke.polyline(-0.83f, 0.40f, -0.90f, 0.58f),
                    Stroke.polyline(0.83f, 0.40f, 0.90f, 0.58f),

                    Stroke.polyline(-0.96f, 0.94f, 0.96f, 0.94f),
                    Stroke.polyline(-0.96f, -0.94f, -0.84f, -0.94f),
                    Stroke.polyline(0.84f, -0.94f, 0.96f, -0.94f),
                    Stroke.polyline(-0.06f, -0.98f, 0.06f, -0.98f)));

    /**
     * Tint values handed unchanged to the Sfx calls. Each figure uses its own tint for all of its
     * cues, so a figure's visuals share one colour value.
     */
    private static final int MOUNTAIN_STONE = -7699336;
    private static final int ANSWERING_EMBER = -2534358;
    private static final int SUNDERING_WHITE = -854792;
    private static final int SILENCE_ASH = -9541006;
    private static final int IRON_GREY = -9144194;
    private static final int FURNACE_RED = -2080742;

    /**
     * Tint for every Last Word cue, including the drain screen that LastWord.onPlace keys to the
     * caster.
     */
    private static final int LAST_WORD_DAY = -2872;
    /**
     * Passed to Sfx.screen by hush() in the slot where other screen calls pass 48.0, 40.0 or REACH
     * * 0.5. It is far smaller than the 32-block REACH that silenced() tests casts against.
     */
    private static final double SILENCE_HUSH = 8.6;
    /**
     * Lifetime in ticks of the Last Word drain. The same 72 goes both to Sfx.as as the cue life
     * and to Sfx.screen as its last argument.
     */
    private static final int DRAIN_TICKS = 72;
    private static final int SECOND_HAND_PALE = -3615520;
    private static final int SEA_BLUE = -13733960;
    private static final int LEVELLING_LOAM = -8492472;
    private static final int WASTE_VIOLET = -8762192;
    private static final int WELL_DARK = -12827592;
    private static final int WALL_STONE = -6646646;
    private static final int STORM_BLACK = -14276044;
    private static final int OPENED_DUST = -5728128;
    private static final int FALL_WHITE = -328966;
    private static final int WINTERS_HAND_ICE = -4662032;
    private static final int UNWRITING_INK = -12564392;
    private static final int UNPICKING_FLASH = -1515265;
    private static final int HOLLOW_BLACK = -14802912;
    private static final int ROOTS_GREEN = -12678596;

    /**
     * Radius in blocks of every laid working, since lay() stores it as reach, and the base span of
     * most block figures. The mountain, unwriting and roots use it whole, levelling and hollowing
     * use half of it (16), and many Sfx sizes are scaled from it.
     */
    static final double REACH = 32.0;
    static final int PACE = 96;
    /** One hour, ticks. */
    static final int AN_HOUR = 72_000;
    /** Ten minutes, ticks. */
    static final int TEN_MINUTES = 12_000;
    /** Five minutes, ticks. */
    static final int FIVE_MINUTES = 6_000;
    /** One minute, ticks. */
    static final int A_MINUTE = 1_200;

    /**
     * Every laid working across all levels, each tagged with its level key. Entries are added only
     * by lay(), which refuses once MOST_STANDING are held. They are removed through an iterator in
     * serverTick, LastWord and MarchingWall, or all at once by forgetAll. onHurt, onSpawnCheck and
     * silenced() scan it linearly on each call, which the cap keeps to at most 32 entries.
     */
    private static final List<Laid> STANDING_WORKINGS = new ArrayList<>();
    /**
     * Cap on STANDING_WORKINGS. Rain fields live in RAINING and are not counted against it.
     */
    private static final int MOST_STANDING = 32;
    /**
     * Ticks between acts of a standing working or a rain field. serverTick acts only when the
     * level's m_46467_() is a multiple of 20, and lifeOf and shard pass 20 to Sfx.standingLife as
     * the beat length.
     */
    private static final int BEAT = 20;

    /** The kinds of working that stay laid and act again on every beat. */
    private enum Standing { SECOND_HAND, LONG_WINTERS_HAND, CALLED_STORM, SILENCE, MARCHING_WALL }

    /** One laid working, standing until its time runs out. */
    private record Laid(Standing what, ResourceKey<Level> where, Vec3 at,
                        double reach, long until, UUID by, Vec3 heading) {

        /**
         * True only when the point is in the same level and within reach of the centre, compared
         * squared. With reach 32, a point 30 blocks off gives 900 ≤ 1024 and holds, while one 33
         * off gives 1089 and does not. The test is a sphere, so height counts as much as distance
         * across.
         */
        boolean holds(ServerLevel level, Vec3 point) {
            return level.m_46472_().equals(where) && point.m_82557_(at) <= reach * reach;
        }
    }

    /** Stable cue key for one laid working. */
    private static int keyOf(Laid laid) {
        // Built from every identifying field, the kind included. Each beat of one working, and its
        // final unstand, therefore hand Sfx the same key.
        return Sfx.standingKey(laid.where(), laid.at(), laid.until(), laid.by(), laid.what());
    }

    /** Stable cue key for one rain field. */
    private static int keyOf(Rain rain) {
        // Takes no kind, unlike the Laid key; only RAIN_OF_IRON fields live in RAINING. shard()
        // and the expiry branch in serverTick both key the standing haze with it.
        return Sfx.standingKey(rain.where(), rain.at(), rain.until(), rain.by());
    }

    /** Cue lifetime for one beat of a laid working. */
    private static int lifeOf(ServerLevel level, Laid laid) {
        // Every per-beat cue of a laid working takes its lifetime from here: the BEAT length, the
        // level's m_46467_() now, and the working's until tick.
        return Sfx.standingLife(BEAT, level.m_46467_(), laid.until());
    }

    /** Drop every cue this laid working had standing at its place. */
    private static void unstand(ServerLevel level, Laid laid, Vec3 at) {
        // Maps the kind to the figure whose cue it stood. CALLED_STORM is the only kind that falls
        // to the default, so for a storm the figure call below is skipped and only the loop for
        // second hands could apply, which it does not.
        Spell figure = switch (laid.what()) {
            case SECOND_HAND -> SECOND_HAND;
            case LONG_WINTERS_HAND -> LONG_WINTERS_HAND;
            case MARCHING_WALL -> MARCHING_WALL;
            case SILENCE -> SILENCE;
            default -> null;
        };
        // The main cue is dropped at the given place with the working's key and reach. Callers
        // pass a marching wall's last front rather than its laid centre.
        if (figure != null) Sfx.unstand(level, at, figure, keyOf(laid), laid.reach());
        // A second hand also stood one cue per finger under fingerKey, as cup() does for fingers 0
        // to 4, so those five keys are dropped at the same place.
        if (laid.what() == Standing.SECOND_HAND) {
            for (int finger = 0; finger < FINGERS; finger++) {
                Sfx.unstand(level, at, SECOND_HAND, fingerKey(laid, finger), laid.reach());
            }
        }
    }

    /** Everything standing, played out. For the harness and for stopping. */
    public static void forgetAll() {
        // Clears all six collections. Walls listed in WALL_BLOCKS are dropped from tracking here
        // without being lowered.
        STANDING_WORKINGS.clear();
        WALL_FRONT.clear();
        WALL_BLOCKS.clear();
        FALLEN.clear();
        RAINING.clear();
        // Each LIT entry is an Object[] of {level, position}, cast back to those types. A block is
        // cleared only where it is still Blocks.f_50083_, so anything that replaced it since is
        // left alone.
        for (Object[] lit : LIT) {
            ServerLevel level = (ServerLevel) lit[0];
            BlockPos pos = (BlockPos) lit[1];
            if (level.m_8055_(pos).m_60713_(Blocks.f_50083_)) {
                level.m_46597_(pos, Blocks.f_50016_.m_49966_());
            }
        }
        LIT.clear();
        // Both counters go back to zero, so a harness reading lastMoved() or lastEnded() after
        // forgetAll sees nothing from earlier casts.
        lastMoved = 0;
        lastEnded = 0;
    }

    /** How many workings are laid at present. */
    public static int standingCount() { return STANDING_WORKINGS.size(); }

    /** How many blocks the last figure moved. */
    public static int lastMoved() { return lastMoved; }

    /** How many workings the last Last Word or Great Unpicking ended. */
    public static int lastEnded() { return lastEnded; }

    /**
     * Records a working centred at the given point with the fixed REACH radius, ending the given
     * number of ticks after the level's m_46467_() now, and returns it. A null result means the
     * cap was reached and nothing was recorded. Example: laid at tick 10 000 for TEN_MINUTES,
     * until is 22 000, and serverTick removes it on the first tick at which m_46467_() is 22 000
     * or more. The caster is kept only by m_20148_(), so the record does not hold the player
     * object.
     */
    private static Laid lay(Standing what, ServerLevel level, Player by, Vec3 at, int ticks,
                            Vec3 heading) {
        if (STANDING_WORKINGS.size() >= MOST_STANDING) return null; // too many standing: nothing is laid
        Laid laid = new Laid(what, level.m_46472_(), at, REACH,
                level.m_46467_() + ticks, by.m_20148_(), heading);
        STANDING_WORKINGS.add(laid);
        return laid;
    }

    /** Is a working of this kind standing over this point? */
    private static boolean anyHolding(Standing what, ServerLevel level, Vec3 point) {
        // Linear scan that returns at the first working of that kind whose sphere covers the
        // point. Overlapping workings of one kind therefore count once, and the owner is not
        // checked.
        for (Laid laid : STANDING_WORKINGS) {
            if (laid.what() == what && laid.holds(level, point)) return true;
        }
        return false;
    }

    /** Stops tracking a caster's marching wall, takes its blocks back and gives its last front. */
    private static Vec3 endWall(ServerLevel level, UUID by) {
        // Both maps are keyed by caster UUID, so this ends that caster's single wall. Blocks still
        // Blocks.f_50069_ are cleared through lowerWall. The front is returned even when no block
        // list was held, and is null when none was tracked; callers then fall back to the
        // working's own centre.
        Vec3 front = WALL_FRONT.remove(by);
        List<BlockPos> wall = WALL_BLOCKS.remove(by);
        if (wall != null) MarchingWall.lowerWall(level, wall);
        return front;
    }

    /** Refuses a cast made inside a laid Silence. */
    public static boolean silenced(ServerLevel level, Player caster) {
        // An empty list answers false before any scan. The test uses the caster's position, so
        // standing inside any laid Silence refuses the cast, whoever laid it and including the one
        // who did. The refusal shows a fracture one block above the caster and sends the refused
        // message.
        if (!STANDING_WORKINGS.isEmpty() && anyHolding(Standing.SILENCE, level, caster.m_20182_())) {
            try (Sfx.As as = Sfx.as(SILENCE)) {
                Sfx.fracture(level, caster.m_20182_().m_82520_(0, 1, 0), 1.4, SILENCE_ASH);
            }
            say(caster, "message.inkwright.silence.refused");
            return true;
        }
        return false;
    }

    /** The horizontal facing, whatever way the caster points. */
    private static Vec3 flat(Vec3 look) {
        // Drops the y part of the look so figures run level along the ground. Example: a look of
        // (0.6, -0.8, 0) becomes (0.6, 0, 0) before m_82541_ is applied.
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Looking straight up or down leaves x and z near zero; when m_82556_ of the flattened
        // vector is under 1e-6, the fixed (0, 0, 1) is used instead.
        return flat.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : flat.m_82541_();
    }

    /** The first open block above solid ground or a fluid source, searching down from fromY + 1. */
    private static BlockPos groundAt(ServerLevel level, int x, int z, int fromY) {
        // Walks down one block at a time from fromY + 1, stopping above m_141937_(). It answers
        // the position above the first block that passes m_280555_ or holds a fluid passing
        // m_76170_. Because the search starts near the caster's height, when fromY + 1 already
        // qualifies, as inside a hill, the answer is fromY + 2, inside the terrain rather than on
        // its surface.
        for (int y = fromY + 1; y > level.m_141937_(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.m_8055_(pos);
            if (state.m_280555_() || level.m_6425_(pos).m_76170_()) {
                return pos.m_7494_();
            }
        }
        // Reached only when nothing qualifies all the way down. The MOTION_BLOCKING heightmap
        // position for that column is used instead.
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, fromY, z));
    }

    /** Is this the kind of block a verb may take: not air, not unbreakable? */
    private static boolean takeable(ServerLevel level, BlockPos pos, BlockState state) {
        // Both tests must pass: m_60795_ must be false, and m_60800_ must not be negative. Every
        // removing figure here uses this gate, so a block giving a negative m_60800_ is never
        // taken by them.
        return !state.m_60795_() && state.m_60800_(level, pos) >= 0;
    }

    /**
     * Raises a dome-shaped hill over the radius-32 disc around the cast point, HEIGHT blocks at
     * the centre and tapering to nothing at the rim.
     */
    private static final class StandingMountain implements SpellEffects.Effect {

        /** The highest the hill rises, blocks, at its centre. */
        static final int HEIGHT = 24;

        /**
         * Every effect in this class answers true here.
         */
        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The cast point is rounded to a block, and every column of the disc is listed at the
            // cast height. Each column's ground is found later, inside the callback.
            BlockPos middle = BlockPos.m_274446_(at);
            List<BlockPos> columns = new ArrayList<>();
            int span = (int) REACH;
            for (int dx = -span; dx <= span; dx++) {
                for (int dz = -span; dz <= span; dz++) {
                    // The test dx² + dz² ≤ 1024 keeps a disc out of the 65 × 65 square the loops
                    // cover.
                    if (dx * dx + dz * dz <= span * span) columns.add(middle.m_7918_(dx, 0, dz));
                }
            }
            // Sorted nearest first by squared distance to the middle, so the centre is raised
            // before the rim.
            columns.sort((one, two) -> Double.compare(one.m_123331_(middle), two.m_123331_(middle)));

            // Reset before the walk and raised by each column's lift, so lastMoved() reports the
            // blocks this cast added.
            lastMoved = 0;
            Toil.over(level, columns.iterator(), HEIGHT, column -> {
                // The lift falls linearly from HEIGHT at the centre to zero at REACH, then is
                // rounded. At 0 away it is 24, at 16 away 12, at 31 away round(0.75) = 1, and at
                // 31.5 away round(0.375) = 0. Math.max keeps it from going negative.
                double away = Math.sqrt(column.m_123331_(middle));
                int lift = (int) Math.round(HEIGHT * Math.max(0, 1.0 - away / REACH));
                // groundAt searches from the cast height, and top is m_7495_ of its answer. The
                // state read from top is the one the raised column's crown takes.
                BlockPos top = groundAt(level, column.m_123341_(), column.m_123343_(), middle.m_123342_()).m_7495_();

                BlockState surface = level.m_8055_(top);
                // Columns whose lift rounds to zero are not raised. Only those at least REACH -
                // 1.5 = 30.5 away, and takeable, get their top set to Blocks.f_50069_; then the
                // callback returns.
                if (lift <= 0) {
                    // The outermost ring is capped rather than raised.
                    if (away >= REACH - 1.5 && takeable(level, top, surface)) {
                        level.m_46597_(top, Blocks.f_50069_.m_49966_());
                    }
                    return;
                }
                // Blocks are set from top.m_6630_(1) up to top.m_6630_(lift), overwriting whatever
                // is there. Every step but the last takes Blocks.f_50069_, and the last takes the
                // saved surface state. With lift 3, that is two of Blocks.f_50069_ with the old
                // surface on top.
                for (int up = 1; up <= lift; up++) {
                    level.m_46597_(top.m_6630_(up),
                            up == lift ? surface : Blocks.f_50069_.m_49966_());
                }
                // Counts placed blocks, not columns: a centre column adds 24.
                lastMoved += lift;

                // Anything standing on the column rides up with it.
                AABB band = new AABB(top.m_7494_()).m_82377_(0, 2, 0);
                for (Entity riding : level.m_6249_((Entity) null, band, entity -> true)) {
                    Kickback.put(riding, riding.m_20182_().m_82520_(0, lift, 0));
                }
            });

            // The cues, sound and message are sent once from the cast point, right after the
            // column walk is handed to Toil.
            Sfx.fracture(level, at, 8, MOUNTAIN_STONE);
            Sfx.screen(level, at, Screen.Grade.DIM, 48.0, MOUNTAIN_STONE, 150);
            Sfx.shake(level, at, 1.0f, 20.0, 80);
            Sfx.impact(level, at, Screen.Impact.QUAKE, 1.25 * REACH, MOUNTAIN_STONE);
            level.m_5594_(null, middle, SoundEvents.f_144108_, SoundSource.BLOCKS, 2.0f, 0.3f);
            say(caster, "message.inkwright.standing_mountain.rising");
        }
    }

    /**
     * Looks for fallow chunks on a 9 × 9 chunk grid around the cast point and spatters placements
     * of Blocks.f_50083_ on the ground of each one found.
     */
    private static final class AnsweringGround implements SpellEffects.Effect {

        /** Radius, in chunks. */
        static final int CHUNKS = 4;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            List<BlockPos> answering = new ArrayList<>();
            // Offsets step 16 blocks, one per chunk, from -4 to 4 each way: up to 81 chunks. Each
            // sample keeps the cast point's position inside its chunk. Chunk coordinates are the
            // block ones shifted right by 4, and a chunk failing m_7232_ is passed over before its
            // capability is asked for.
            for (int cx = -CHUNKS; cx <= CHUNKS; cx++) {
                for (int cz = -CHUNKS; cz <= CHUNKS; cz++) {
                    BlockPos chunk = middle.m_7918_(cx * 16, 0, cz * 16);
                    if (!level.m_7232_(chunk.m_123341_() >> 4, chunk.m_123343_() >> 4)) continue;
                    ChunkWeft weft = ChunkWeftCapability.at(level, chunk);
                    // A chunk counts only if it carries a ChunkWeft (a null one is skipped) and
                    // that weft reports isFallow for the level's current m_46467_().
                    if (weft != null && weft.isFallow(level.m_46467_())) answering.add(chunk);
                }
            }
            // The message reports this count of fallow chunks, taken before any block is placed,
            // not how many spots actually took.
            int answered = answering.size();
            Toil.over(level, answering.iterator(), 1, chunk -> {
                BlockPos top = groundAt(level, chunk.m_123341_(), chunk.m_123343_(), middle.m_123342_());
                // Six spots per chunk at offsets (i * 5 % 11 - 5, i * 7 % 11 - 5). For i = 0 to 5
                // these are (-5, -5), (0, 2), (5, -2), (-1, 5), (4, 1) and (-2, -3), all within 5
                // blocks of the sample.
                for (int i = 0; i < 6; i++) { // a spattering, not a carpet
                    BlockPos lit = top.m_7918_(i * 5 % 11 - 5, 0, i * 7 % 11 - 5);
                    // Each spot is grounded again from the cast height, so it sits on its own
                    // column's ground and not at the sample's height.
                    lit = groundAt(level, lit.m_123341_(), lit.m_123343_(), middle.m_123342_());
                    // A spot is set only when it passes m_60795_ and the block beneath it passes
                    // m_60804_. A failed spot is skipped without a retry.
                    if (level.m_8055_(lit).m_60795_()
                            && level.m_8055_(lit.m_7495_()).m_60804_(level, lit.m_7495_())) {
                        level.m_46597_(lit, Blocks.f_50083_.m_49966_());
                        // At most 4096 entries are kept. A placement past that still happens but
                        // is not recorded, so forgetAll does not take it back.
                        if (LIT.size() < 4096) LIT.add(new Object[]{level, lit.m_7949_()});
                    }
                }
                // One flame cue per answering chunk, centred on its ground position, inside an
                // Sfx.as scope for this figure that the try block closes.
                try (Sfx.As as = Sfx.as(ANSWERING_GROUND)) {
                    Sfx.flame(level, Vec3.m_82512_(top), 6.0, ANSWERING_EMBER, 80);
                }
            });

            Sfx.scorch(level, at, 9.0, ANSWERING_EMBER);
            Sfx.haze(level, at, 9.4, ANSWERING_EMBER, 80);
            level.m_5594_(null, middle, SoundEvents.f_11705_, SoundSource.BLOCKS, 2.0f, 0.4f);
            count(caster, "message.inkwright.answering_ground.answered", answered);
        }
    }

    /**
     * Clears every takeable block in a one-block-wide line of columns running LENGTH blocks along
     * the caster's level heading, from the build floor to the ceiling.
     */
    private static final class SunderingOfTheSky implements SpellEffects.Effect {

        /** How long the cut, blocks. */
        static final int LENGTH = 120;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 heading = flat(caster.m_20154_());
            List<BlockPos> cut = new ArrayList<>();
            int floor = level.m_141937_();
            // The top row is m_151558_() minus one. Together with the floor from m_141937_(), each
            // column holds ceiling - floor + 1 positions, and 120 such columns are queued.
            int ceiling = level.m_151558_() - 1;
            // Steps start at 1, so the cast point's own column is not cut.
            for (int step = 1; step <= LENGTH; step++) {
                Vec3 along = at.m_82549_(heading.m_82490_(step));
                // Math.floor rather than an int cast, so negative coordinates map to the right
                // block: -0.5 floors to -1, where a cast would give 0.
                int x = (int) Math.floor(along.f_82479_);
                int z = (int) Math.floor(along.f_82481_);
                // Each column is listed from the top down, and the columns in step order.
                for (int y = ceiling; y >= floor; y--) cut.add(new BlockPos(x, y, z));
            }

            lastMoved = 0;
            Toil.over(level, cut.iterator(), 288, pos -> {
                BlockState was = level.m_8055_(pos);
                // Air and blocks with a negative m_60800_ are passed over, so lastMoved counts
                // only real removals.
                if (!takeable(level, pos, was)) return;
                level.m_46597_(pos, Blocks.f_50016_.m_49966_());
                lastMoved++;
            });

            // The arc runs from 60 blocks above the cast point to the far end of the cut, LENGTH
            // along the heading.
            Sfx.arc(level, at.m_82520_(0, 60, 0), at.m_82549_(heading.m_82490_(LENGTH)), SUNDERING_WHITE);
            Sfx.fracture(level, at, 3, SUNDERING_WHITE);
            Sfx.shake(level, at, 0.8f, 30.0, 60);
            Sfx.impact(level, at, Screen.Impact.CRASH, 1.5 * REACH, SUNDERING_WHITE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12090_,
                    SoundSource.BLOCKS, 3.0f, 0.6f);
            say(caster, "message.inkwright.sundering_of_the_sky.cut");
        }
    }

    /**
     * Lays a five-minute Silence at the cast point. While it stands, silenced() refuses any cast
     * made within REACH of it.
     */
    private static final class Silence implements SpellEffects.Effect {

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The heading is f_82478_, since hush() never reads it. A null result means the cap
            // was reached: nothing is laid, a plain shockwave is shown instead of the hush, and
            // the message still reports the silence as fallen.
            Laid laid = lay(Standing.SILENCE, level, caster, at, FIVE_MINUTES, Vec3.f_82478_);
            // hush() runs at once, so the field's cues appear on the cast rather than waiting for
            // the next multiple of BEAT.
            if (laid != null) hush(level, laid);
            else Sfx.shockwave(level, at, 12.0, SILENCE_ASH);

            Sfx.fracture(level, at, 4, SILENCE_ASH);
            Sfx.haze(level, at, 8.0, SILENCE_ASH, 80);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11738_,
                    SoundSource.BLOCKS, 2.0f, 0.5f);
            say(caster, "message.inkwright.silence.fallen");
        }
    }

    /**
     * Starts a rain field lasting LASTS ticks at the cast point. serverTick calls shard() for it
     * on each beat until it ends.
     */
    private static final class RainOfIron implements SpellEffects.Effect {

        /** How long the rain lasts, ticks. */
        static final int LASTS = 20 * 20;

        /** Damage from one shard. */
        static final float SHARD = 3.0f;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The field goes into RAINING, not STANDING_WORKINGS, so MOST_STANDING does not limit
            // it and LastWord does not end it. Its until is now plus 400 ticks, which is 20 beats
            // of shards.
            RAINING.add(new Rain(level.m_46472_(), at, level.m_46467_() + LASTS, caster.m_20148_()));
            Sfx.shockwave(level, at, 19.2, IRON_GREY);
            Sfx.haze(level, at.m_82520_(0, 12, 0), 19.2, IRON_GREY, 80);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11668_,
                    SoundSource.BLOCKS, 2.0f, 0.3f);
            say(caster, "message.inkwright.rain_of_iron.falling");
        }
    }

    /** One standing field of shards. */
    private record Rain(ResourceKey<Level> where, Vec3 at, long until, UUID by) {}

    /**
     * Every active rain field, across levels. RainOfIron appends to it; serverTick removes a field
     * once its until passes or its level is gone, and forgetAll clears it.
     */
    private static final List<Rain> RAINING = new ArrayList<>();

    /** Damage dealt by the called storm's lightning. */
    private static final float STRIKE = 5f;

    /** Fingers of the second hand. */
    private static final int FINGERS = 5;

    /**
     * Sets every takeable block in a cylinder under the cast point to Blocks.f_49991_: ACROSS
     * blocks in radius and DEPTH layers deep.
     */
    private static final class Furnace implements SpellEffects.Effect {

        /** Depth, blocks. */
        static final int DEPTH = 10;

        /** Radius, blocks. */
        static final int ACROSS = 8;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            List<BlockPos> melting = new ArrayList<>();
            // Ten layers below the cast block, each a radius-8 disc. That is 197 positions per
            // layer, 1970 in all; the cast block's own layer is not included.
            for (int down = 1; down <= DEPTH; down++) {
                for (int dx = -ACROSS; dx <= ACROSS; dx++) {
                    for (int dz = -ACROSS; dz <= ACROSS; dz++) {
                        if (dx * dx + dz * dz <= ACROSS * ACROSS) melting.add(middle.m_7918_(dx, -down, dz));
                    }
                }
            }

            lastMoved = 0;
            // The figure given to Toil here is melting.size() / 1200 + 1, and never under 1. For
            // 1970 positions it is 1 + 1 = 2.
            Toil.over(level, melting.iterator(), Math.max(1, melting.size() / 1200 + 1), pos -> {
                BlockState was = level.m_8055_(pos);
                // Skips what is not takeable and what is already Blocks.f_49991_, so lastMoved
                // counts only changed blocks.
                if (!takeable(level, pos, was) || was.m_60713_(Blocks.f_49991_)) return;
                level.m_46597_(pos, Blocks.f_49991_.m_49966_());
                lastMoved++;
            });

            Sfx.scorch(level, at, 8, FURNACE_RED);
            Sfx.flame(level, at, 4, FURNACE_RED, 80);
            Sfx.smoke(level, at.m_82520_(0, 3, 0), 6, FURNACE_RED, 80);
            level.m_5594_(null, middle, SoundEvents.f_12030_, SoundSource.BLOCKS, 2.0f, 0.4f);
            say(caster, "message.inkwright.furnace.lit");
        }
    }

    /**
     * Ends every kind of lasting work within WITHIN = 160 blocks of the cast point and reports how
     * many were ended.
     */
    private static final class LastWord implements SpellEffects.Effect {

        /** Reach, blocks. */
        static final double WITHIN = 160.0;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The total is built over four passes: each ceremony Ceremony.unpick returns a
            // positive worth for, each standing work collapsed, each laid working in this level,
            // and whatever CeremonialFigures.endWithin reports.
            int ended = 0;

            // Unpick ceremonies until none remain in reach.
            while (Ceremony.unpick(level, at, WITHIN) > 0) ended++;

            // Standing works, nearest first.
            StandingWorks works = StandingWorks.of(level);
            // Works are taken nearest first, from the rounded cast point. The loop ends only when
            // nearest returns null, so collapse must take a work out of what nearest sees.
            StandingWork work;
            while ((work = works.nearest(BlockPos.m_274446_(at), WITHIN)) != null) {
                works.collapse(level, work);
                ended++;
            }

            // Laid workings; a marching wall is unstood where its front has got to.
            Iterator<Laid> it = STANDING_WORKINGS.iterator();
            // Walked with an explicit iterator so entries can be removed during the walk; a plain
            // list remove would make the next call to next() fail.
            while (it.hasNext()) {
                Laid laid = it.next();
                // Only workings in the caster's level count, within 160 blocks measured squared
                // (25 600). Every kind qualifies, storms included, while rain fields in RAINING
                // are not touched.
                if (laid.where().equals(level.m_46472_())
                        && laid.at().m_82557_(at) <= WITHIN * WITHIN) {
                    // For a wall, endWall lowers its blocks and yields its front; every other kind
                    // gives null here.
                    Vec3 front = laid.what() == Standing.MARCHING_WALL ? endWall(level, laid.by()) : null;
                    // A marching wall is lowered, and its cues are dropped at its front.
                    unstand(level, laid, laid.what() == Standing.MARCHING_WALL && front != null
                            ? front : laid.at());
                    // Once removed, serverTick no longer sees the working, so the cues dropped by
                    // unstand above are not stood again.
                    it.remove();
                    ended++;
                }
            }

            // Added last, after the three local passes.
            ended += CeremonialFigures.endWithin(level, at, WITHIN);
            // Saved for lastEnded(), so the total can be read after the cast.
            lastEnded = ended;

            Sfx.shockwave(level, at, REACH * 0.5, LAST_WORD_DAY);
            // The draining screen is keyed to this caster and place.
            int drain = Sfx.standingKey(level.m_46472_(), at, caster.m_20148_(), level.m_46467_());
            // The drain screen is scoped under LAST_WORD with that key and DRAIN_TICKS as its
            // life; the other cues below are sent outside any scope.
            try (Sfx.As as = Sfx.as(LAST_WORD, drain, DRAIN_TICKS)) {
                Sfx.screen(level, at, Screen.Grade.DRAIN, REACH * 0.5, LAST_WORD_DAY, DRAIN_TICKS);
            }
            Sfx.burst(level, at.m_82520_(0, 2, 0), 6, LAST_WORD_DAY);
            Sfx.haze(level, at, 14.0, LAST_WORD_DAY, 60);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11738_,
                    SoundSource.BLOCKS, 3.0f, 1.2f);
            count(caster, "message.inkwright.last_word.ended", ended);
        }
    }

    /**
     * Lays a ten-minute Second Hand. While it stands, onHurt cancels every hurt event for an
     * entity within REACH of it.
     */
    private static final class SecondHand implements SpellEffects.Effect {

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // A null result means the cap was reached: nothing is laid, a wide shockwave is shown
            // instead of the cup cues, and the sound and message still follow.
            Laid laid = lay(Standing.SECOND_HAND, level, caster, at, TEN_MINUTES, Vec3.f_82478_);
            if (laid != null) cup(level, laid);
            else Sfx.shockwave(level, at, REACH * 0.8, SECOND_HAND_PALE);

            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11739_,
                    SoundSource.BLOCKS, 2.0f, 0.4f);
            say(caster, "message.inkwright.second_hand.cupped");
        }
    }

    /**
     * Draws water sources out of the square around the cast point and piles them as water blocks
     * in layers just above it.
     */
    private static final class SeaCalled implements SpellEffects.Effect {

        /** Half-width of the square searched for water, blocks. */
        static final int GATHER = 48;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            List<BlockPos> sources = new ArrayList<>();
            // 97 × 97 = 9409 columns, each searched with groundAt from the cast height at cast
            // time. Only m_7495_ of each answer is tested.
            for (int dx = -GATHER; dx <= GATHER; dx++) {
                for (int dz = -GATHER; dz <= GATHER; dz++) {
                    BlockPos top = groundAt(level, middle.m_123341_() + dx, middle.m_123343_() + dz, middle.m_123342_())
                            .m_7495_();
                    // A position is kept only when its fluid passes m_76170_ and its type is
                    // Fluids.f_76193_, and it lies more than 3 blocks from the middle (squared
                    // distance over 9), so the sources nearest the pile are not drawn in.
                    if (level.m_6425_(top).m_76170_() && level.m_6425_(top).m_76152_() == Fluids.f_76193_
                            && top.m_123331_(middle) > 9) sources.add(top);
                }
            }
            // The message reports sources found, not water placed.
            int called = sources.size();

            lastMoved = 0;
            Iterator<BlockPos> taking = sources.iterator();
            // A one-slot array, so the lambda can raise the count; a local int could not be
            // changed inside it.
            int[] placed = {0};
            // Toil.start takes a step that returns whether more remain, plus the figure 48. Each
            // call of the step moves one source.
            Toil.start(level, () -> {
                // Checked first, so an empty source list moves nothing and ends at once.
                if (!taking.hasNext()) return false;
                BlockPos from = taking.next();
                // The source is cleared before its target is tested, so a source whose target slot
                // fails m_60795_ is removed with nothing placed for it.
                level.m_46597_(from, Blocks.f_50016_.m_49966_());
                int radius = 3;
                // Layers of 3 * 3 * 3 = 27 slots, with x = slot % 7 - 3 and z = slot / 7 % 7 - 3,
                // so a layer spans x from -3 to 3 and z from -3 to 0. Count 0 goes to (-3, 1, -3),
                // count 8 to (-2, 1, -2), and count 27 starts the next layer at (-3, 2, -3).
                int ring = placed[0] / (radius * radius * 3);
                int slot = placed[0] % (radius * radius * 3);
                BlockPos to = middle.m_7918_(slot % (radius * 2 + 1) - radius, ring + 1,
                        (slot / (radius * 2 + 1)) % (radius * 2 + 1) - radius);
                if (level.m_8055_(to).m_60795_()) level.m_46597_(to, Blocks.f_49990_.m_49966_());
                placed[0]++;
                lastMoved++;
                // An arc from the source to two blocks above the cast point is shown for every
                // eighth source moved.
                if (placed[0] % 8 == 0) {
                    try (Sfx.As as = Sfx.as(SEA_CALLED)) {
                        Sfx.arc(level, Vec3.m_82512_(from), at.m_82520_(0, 2, 0), SEA_BLUE);
                    }
                }
                // Answers whether another source is waiting; false stops the Toil step.
                return taking.hasNext();
            }, 48);

            Sfx.shockwave(level, at, 6.0, SEA_BLUE);
            Sfx.haze(level, at, 10.0, SEA_BLUE, 80);
            level.m_5594_(null, middle, SoundEvents.f_11917_, SoundSource.BLOCKS, 3.0f, 0.4f);
            count(caster, "message.inkwright.sea_called.sources", called);
        }
    }

    /**
     * Flattens the 33 × 33 square around the cast point toward the mean ground height, moving
     * blocks cut from high columns into low ones.
     */
    private static final class GreatLevelling implements SpellEffects.Effect {

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            int span = (int) REACH / 2;
            List<BlockPos> columns = new ArrayList<>();
            long total = 0;
            // 1089 columns, each grounded from the cast height. The total sums the heights of the
            // open blocks that groundAt returns.
            for (int dx = -span; dx <= span; dx++) {
                for (int dz = -span; dz <= span; dz++) {
                    BlockPos top = groundAt(level, middle.m_123341_() + dx, middle.m_123343_() + dz, middle.m_123342_());
                    columns.add(top);
                    total += top.m_123342_();
                }
            }
            // The rounded mean of those heights; Math.max guards against a zero divisor. Example:
            // 545 columns at 70 and 544 at 64 sum to 72 966, and over 1089 that is about 67.003,
            // which rounds to 67.
            int mean = (int) Math.round((double) total / Math.max(1, columns.size()));
            // Blocks taken from high columns; low columns use them last in, first out.
            List<BlockState> pool = new ArrayList<>();

            lastMoved = 0;
            // Highest columns first, so the pool is filled before the lower columns, which come
            // later, draw from it.
            columns.sort((one, two) -> Integer.compare(two.m_123342_(), one.m_123342_()));
            Toil.over(level, columns.iterator(), 24, column -> {
                int y = column.m_123342_();
                // With y = 70 and a mean of 67, the loop clears 69, 68 and 67, leaving the
                // ground's top at 66 and the open block at 67. A block that is not takeable stays
                // in place, but y still drops past it.
                while (y > mean) { // higher than mean: gather
                    BlockPos pos = new BlockPos(column.m_123341_(), y - 1, column.m_123343_());
                    BlockState was = level.m_8055_(pos);
                    if (takeable(level, pos, was)) {
                        pool.add(was);
                        level.m_46597_(pos, Blocks.f_50016_.m_49966_());
                        lastMoved++;
                    }
                    y--;
                }
                // With y = 64 and a mean of 67, the loop fills 64, 65 and 66, giving the same top
                // at 66. It stops early when the pool runs dry, and a position failing m_60795_ is
                // skipped without drawing from the pool.
                while (y < mean && !pool.isEmpty()) { // lower than mean: spread
                    BlockPos pos = new BlockPos(column.m_123341_(), y, column.m_123343_());
                    if (level.m_8055_(pos).m_60795_()) {
                        level.m_46597_(pos, pool.remove(pool.size() - 1));
                        lastMoved++;
                    }
                    y++;
                }
            });

            Sfx.shockwave(level, at, 16.0, LEVELLING_LOAM);
            Sfx.decal(level, at, GroundDecal.Pattern.GRID, 16.0, 50, LEVELLING_LOAM, 140);
            Sfx.screen(level, at, Screen.Grade.DIM, 40.0, LEVELLING_LOAM, 110);
            Sfx.fracture(level, at, 6, LEVELLING_LOAM);
            Sfx.shake(level, at, 0.7f, 24.0, 60);
            Sfx.impact(level, at, Screen.Impact.STRIKE, 36.0, LEVELLING_LOAM);
            level.m_5594_(null, middle, SoundEvents.f_11993_, SoundSource.BLOCKS, 3.0f, 0.3f);
            // The message reports the mean height, not a count of blocks.
            count(caster, "message.inkwright.great_levelling.height", mean);
        }
    }

    /**
     * Spawns one WeftVortexEntity 16 blocks ahead along the caster's level heading, set up with
     * this figure's radius, height, bite, tint, lifetime and owner.
     */
    private static final class WanderingWaste implements SpellEffects.Effect {

        /**
         * Values passed to the vortex setters. RADIUS also sizes the shockwave (16.8) and the
         * smoke, which sits RADIUS above the start.
         */
        static final float RADIUS = 12f;
        static final float HEIGHT = 24f;
        static final float BITE = 4f;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Only a ServerPlayer caster spawns a vortex. Any other Player returns at once, with
            // no cues and no message.
            if (!(caster instanceof ServerPlayer wright)) return;
            Vec3 heading = flat(wright.m_20154_());
            // The start is 16 blocks along the flattened heading at the cast height, and it is not
            // grounded.
            Vec3 start = at.m_82549_(heading.m_82490_(16));

            // Every setter runs before m_7967_ adds the vortex to the level.
            WeftVortexEntity vortex = new WeftVortexEntity(ModEntities.WEFT_VORTEX.get(), level);
            vortex.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            vortex.setHeading(heading);
            vortex.setTint(WASTE_VIOLET);
            vortex.setVortexRadius(RADIUS);
            vortex.setVortexHeight(HEIGHT);
            vortex.setBite(BITE);
            // FIVE_MINUTES is 6000 ticks.
            vortex.setLifetime(FIVE_MINUTES);
            vortex.setOwner(wright.m_20148_());
            level.m_7967_(vortex);

            Sfx.shockwave(level, start, RADIUS * 1.4, WASTE_VIOLET);
            Sfx.smoke(level, start.m_82520_(0, RADIUS, 0), RADIUS, WASTE_VIOLET, 100);
            Kickback.thump(level, start, 1.0f, 40);
            level.m_5594_(null, BlockPos.m_274446_(start), SoundEvents.f_12563_,
                    SoundSource.PLAYERS, 3.0f, 0.4f);
            say(caster, "message.inkwright.wandering_waste.walking");
        }
    }

    /**
     * Raises five columns of FINGER blocks on a radius-9 ring around the cast point, and drives
     * every airborne living entity near it downward.
     */
    private static final class HandOfTheWell implements SpellEffects.Effect {

        static final int FINGER = 14;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            List<BlockPos> rising = new ArrayList<>();
            for (int finger = 0; finger < 5; finger++) {
                // Angles step 72 degrees from 0. Finger 1 sits at cos 72° × 9 ≈ 2.78 → 3 and sin
                // 72° × 9 ≈ 8.56 → 9, so its offset is (3, 9).
                double angle = 2 * Math.PI * finger / 5.0;
                BlockPos foot = groundAt(level, middle.m_123341_() + (int) Math.round(Math.cos(angle) * 9.0),
                        middle.m_123343_() + (int) Math.round(Math.sin(angle) * 9.0), middle.m_123342_());
                // 14 positions per finger, from the open block groundAt returns upward: 70 in all.
                for (int up = 0; up < FINGER; up++) rising.add(foot.m_6630_(up));
            }

            lastMoved = 0;
            // Only positions still m_60795_ when reached are set to Blocks.f_50069_ and counted.
            Toil.over(level, rising.iterator(), 5, pos -> {
                if (!level.m_8055_(pos).m_60795_()) return;
                level.m_46597_(pos, Blocks.f_50069_.m_49966_());
                lastMoved++;
            });
            int pulled = 0;
            // The box is the cast point grown REACH = 32 each way horizontally and 64 up and down,
            // so the pull reaches twice as far vertically as across.
            for (LivingEntity flying : level.m_45976_(LivingEntity.class,
                    new AABB(at, at).m_82377_(REACH, 2 * REACH, REACH))) {
                // The caster and any entity for which m_20096_ holds are left alone.
                if (flying == caster || flying.m_20096_()) continue;
                // Motion is set outright to (0, -2, 0), replacing what the entity had, and
                // f_19812_ is set with it.
                flying.m_20334_(0, -2.0, 0);
                flying.f_19812_ = true;
                Sfx.arc(level, flying.m_20182_(), at, WELL_DARK);
                pulled++;
            }
            Sfx.fracture(level, at, 10, WELL_DARK);
            Sfx.shake(level, at, 1.0f, 30.0, 80);
            level.m_5594_(null, middle, SoundEvents.f_144108_, SoundSource.BLOCKS, 3.0f, 0.2f);
            // The message counts entities pulled down; the rising blocks are counted only in
            // lastMoved.
            count(caster, "message.inkwright.hand_of_the_well.pulled", pulled);
        }
    }

    /**
     * Raises a WIDE × HIGH wall 4 blocks ahead of the caster and lays a one-minute MARCHING_WALL
     * working that march() steps forward each beat. Each caster has at most one such wall.
     */
    private static final class MarchingWall implements SpellEffects.Effect {

        /** Width, blocks. */
        static final int WIDE = 12;

        /** Height, blocks. */
        static final int HIGH = 8;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 heading = flat(caster.m_20154_());
            // The front is 4 blocks along the flattened heading, at the cast height.
            Vec3 front = at.m_82549_(heading.m_82490_(4));
            // Any wall this caster already has is taken down first, in whatever level it stands.
            // m_129880_ looks that level up by key; if the level is gone, the entry is still
            // removed. Doing this before lay() frees the old wall's slot under MOST_STANDING.
            Iterator<Laid> it = STANDING_WORKINGS.iterator();
            while (it.hasNext()) {
                Laid old = it.next();
                if (old.what() != Standing.MARCHING_WALL || !old.by().equals(caster.m_20148_())) continue;
                ServerLevel was = level.m_7654_().m_129880_(old.where());
                if (was != null) {
                    Vec3 oldFront = endWall(was, old.by());
                    unstand(was, old, oldFront != null ? oldFront : old.at());
                }
                it.remove();
            }
            // If the cap is hit, nothing is raised and there is no message; any old wall was
            // already taken down above.
            if (lay(Standing.MARCHING_WALL, level, caster, at, A_MINUTE, heading) == null) return;
            // Keyed by the caster's m_20148_(), the same UUID the Laid records as by, which is how
            // march() and endWall find this wall.
            WALL_FRONT.put(caster.m_20148_(), front);
            WALL_BLOCKS.put(caster.m_20148_(), raiseWall(level, front, heading));
            // The fracture and shockwave are centred on the new front, not on the cast point.
            Sfx.fracture(level, front, WIDE * 0.6, WALL_STONE);
            Sfx.shockwave(level, front, WIDE * 0.7, WALL_STONE);
            level.m_5594_(null, BlockPos.m_274446_(front), SoundEvents.f_12447_,
                    SoundSource.BLOCKS, 3.0f, 0.3f);
            say(caster, "message.inkwright.marching_wall.walking");
        }

        /**
         * side is heading turned a quarter turn in the horizontal plane: heading (0, 0, 1) gives
         * side (-1, 0, 0). w runs from -6 to 6, so 13 columns, each grounded from the front's
         * height.
         */
        static List<BlockPos> raiseWall(ServerLevel level, Vec3 front, Vec3 heading) {
            Vec3 side = new Vec3(-heading.f_82481_, 0, heading.f_82479_);
            List<BlockPos> placed = new ArrayList<>();
            for (int w = -WIDE / 2; w <= WIDE / 2; w++) {
                Vec3 along = front.m_82549_(side.m_82490_(w));
                BlockPos column = groundAt(level, (int) Math.floor(along.f_82479_), (int) Math.floor(along.f_82481_),
                        (int) Math.floor(front.f_82480_));
                // Up to HIGH = 8 blocks per column from the open block upward, 104 at most. Only
                // positions passing m_60795_ are filled, and only those are listed, so lowerWall
                // touches no position outside this list.
                for (int h = 0; h < HIGH; h++) {
                    BlockPos pos = column.m_6630_(h);
                    if (!level.m_8055_(pos).m_60795_()) continue;
                    level.m_46597_(pos, Blocks.f_50069_.m_49966_());
                    placed.add(pos);
                }
            }
            // The list belongs to the caller, which stores it in WALL_BLOCKS.
            return placed;
        }

        /** Take back what the wall set down (only blocks still stone). */
        static void lowerWall(ServerLevel level, List<BlockPos> placed) {
            // A listed position that is no longer Blocks.f_50069_ is left as it is.
            for (BlockPos pos : placed) {
                if (level.m_8055_(pos).m_60713_(Blocks.f_50069_)) {
                    level.m_46597_(pos, Blocks.f_50016_.m_49966_());
                }
            }
        }
    }

    /**
     * Lays a ten-minute storm working at the cast point and calls m_8606_ with (0, TEN_MINUTES,
     * true, true). serverTick calls m_8606_(6000, 0, false, false) when the working ends.
     */
    private static final class CalledStorm implements SpellEffects.Effect {

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            lay(Standing.CALLED_STORM, level, caster, at, TEN_MINUTES, Vec3.f_82478_);
            level.m_8606_(0, TEN_MINUTES, true, true);
            // The haze and the smoke sit 20 and 18 blocks above the cast point.
            Sfx.haze(level, at.m_82520_(0, 20, 0), REACH, STORM_BLACK, 100);
            Sfx.smoke(level, at.m_82520_(0, 18, 0), REACH * 0.8, STORM_BLACK, 100);
            Sfx.shockwave(level, at, 3.0, STORM_BLACK);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12090_,
                    SoundSource.WEATHER, 3.0f, 0.5f);
            say(caster, "message.inkwright.called_storm.called");
        }
    }

    /**
     * Clears a trench five blocks wide along the caster's level heading, from 4 above the cast
     * block down to DEPTH below it.
     */
    private static final class OpenedGround implements SpellEffects.Effect {

        static final int LENGTH = 120;
        static final int DEPTH = 24;
        static final int HALF_WIDTH = 2;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 heading = flat(caster.m_20154_());
            // The same quarter-turn of the heading as the marching wall, used to spread the trench
            // sideways.
            Vec3 side = new Vec3(-heading.f_82481_, 0, heading.f_82479_);
            List<BlockPos> chasm = new ArrayList<>();
            BlockPos start = BlockPos.m_274446_(at);
            // step starts at 2, so the first block ahead stays. That gives 119 steps × 5 columns ×
            // 29 heights (start + 4 down to start - 24), or 17 255 positions, each column listed
            // top down.
            for (int step = 2; step <= LENGTH; step++) {
                Vec3 along = at.m_82549_(heading.m_82490_(step));
                for (int w = -HALF_WIDTH; w <= HALF_WIDTH; w++) {
                    Vec3 across = along.m_82549_(side.m_82490_(w));
                    int x = (int) Math.floor(across.f_82479_);
                    int z = (int) Math.floor(across.f_82481_);
                    for (int y = start.m_123342_() + 4; y >= start.m_123342_() - DEPTH; y--) {
                        chasm.add(new BlockPos(x, y, z));
                    }
                }
            }

            lastMoved = 0;
            // Only takeable positions are cleared and counted; the figure given to Toil is 384.
            Toil.over(level, chasm.iterator(), 384, pos -> {
                BlockState was = level.m_8055_(pos);
                if (!takeable(level, pos, was)) return;
                level.m_46597_(pos, Blocks.f_50016_.m_49966_());
                lastMoved++;
            });

            Sfx.fracture(level, at, 4, OPENED_DUST);
            Sfx.arc(level, at, at.m_82549_(heading.m_82490_(LENGTH)), OPENED_DUST);
            Sfx.smoke(level, at.m_82549_(heading.m_82490_(6)), 6, OPENED_DUST, 120);
            Sfx.shake(level, at, 1.0f, 40.0, 100);
            Sfx.impact(level, at, Screen.Impact.QUAKE, 1.75 * REACH, OPENED_DUST);
            level.m_5594_(null, start, SoundEvents.f_11913_, SoundSource.BLOCKS, 3.0f, 0.3f);
            say(caster, "message.inkwright.opened_ground.parting");
        }
    }

    /**
     * Finds the living entity with the largest m_21233_ within 4 blocks of the caster's line of
     * sight, out to ALONG, and kills it. The cast is limited per caster by FALLEN.
     */
    private static final class TheFall implements SpellEffects.Effect {

        /** How far ahead the fall reaches, blocks. */
        static final double ALONG = 64.0;

        /** Once per in-game day per wright, ticks. */
        static final int AGAIN = 24_000;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // FALLEN holds the tick at which this caster may cast again; while now is below it,
            // the cast is refused. serverTick drops entries once that tick passes, so a missing
            // entry also means the caster is free.
            long now = level.m_46467_();
            Long spent = FALLEN.get(caster.m_20148_());
            if (spent != null && now < spent) {
                say(caster, "message.inkwright.the_fall.spent");
                return;
            }

            // The look is used as it is, not flattened, so the line follows the caster's pitch.
            Vec3 heading = caster.m_20154_();
            Vec3 eye = caster.m_146892_();
            LivingEntity largest = null;
            float most = -1f;
            // The box runs from the eye to 64 along the look and is grown by 4, a coarse filter
            // that the tests below narrow.
            for (LivingEntity body : level.m_45976_(LivingEntity.class,
                    new AABB(eye, eye.m_82549_(heading.m_82490_(ALONG))).m_82400_(4))) {
                if (body == caster) continue;
                Vec3 to = body.m_20182_().m_82546_(eye);
                double along = to.m_82526_(heading);
                // Keeps only bodies whose position projects ahead of the eye and lies within 4 of
                // the line. With a look of (0, 0, 1), an offset of (3, 0, 20) passes, (5, 0, 20)
                // fails at distance 5, and (0, 0, -2) fails with along = -2.
                if (along < 0 || to.m_82546_(heading.m_82490_(along)).m_82553_() > 4) continue;
                // Strictly greater, so on a tie the first one found is kept.
                if (body.m_21233_() > most) {
                    most = body.m_21233_();
                    largest = body;
                }
            }
            if (largest == null) {
                say(caster, "message.inkwright.the_fall.nothing");
                return;
            }

            // Set only once a target is found, so a miss does not spend the cast. AGAIN is 24 000
            // ticks from now.
            FALLEN.put(caster.m_20148_(), now + AGAIN);
            Vec3 sky = largest.m_20182_().m_82520_(0, 80, 0);
            Sfx.arc(level, sky, largest.m_20182_(), FALL_WHITE);
            Sfx.burst(level, largest.m_20182_().m_82520_(0, largest.m_20206_() * 0.5, 0), 2.0, FALL_WHITE);
            // Damage of Float.MAX_VALUE comes first. If m_6084_ still holds afterwards,
            // m_21153_(0) and m_6667_ follow with the same kind of source.
            largest.m_6469_(level.m_269111_().m_269425_(), Float.MAX_VALUE);
            if (largest.m_6084_()) {
                largest.m_21153_(0);
                largest.m_6667_(level.m_269111_().m_269425_());
            }
            level.m_5594_(null, largest.m_20183_(), SoundEvents.f_12556_,
                    SoundSource.HOSTILE, 3.0f, 0.5f);
            // The message names the target through m_5446_().
            named(caster, "message.inkwright.the_fall.fell", largest.m_5446_());
        }
    }

    /**
     * Lays an hour-long working under which freezeHard acts on each beat and onSpawnCheck denies
     * spawns within REACH.
     */
    private static final class LongWintersHand implements SpellEffects.Effect {

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // AN_HOUR is 72 000 ticks.
            lay(Standing.LONG_WINTERS_HAND, level, caster, at, AN_HOUR, Vec3.f_82478_);
            // Five icy fingers spread from the centre.
            for (int finger = 0; finger < 5; finger++) {
                // Starting at -72 degrees and stepping 36, the five arcs cover -72, -36, 0, 36 and
                // 72 degrees. Their tips sit 25.6 blocks out and 6 up.
                double angle = -2 * Math.PI / 5 + Math.PI / 5 * finger;
                Vec3 tip = at.m_82520_(Math.cos(angle) * REACH * 0.8, 6, Math.sin(angle) * REACH * 0.8);
                Sfx.arc(level, at.m_82520_(0, 6, 0), tip, WINTERS_HAND_ICE);
            }
            // The frost is sized to 0.8 of REACH, matching freezeHard's per-beat frost.
            Sfx.frost(level, at, 0.8 * REACH, WINTERS_HAND_ICE);
            Sfx.haze(level, at.m_82520_(0, 4, 0), REACH * 0.8, WINTERS_HAND_ICE, 100);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11983_,
                    SoundSource.BLOCKS, 3.0f, 0.3f);
            say(caster, "message.inkwright.long_winters_hand.laid");
        }
    }

    /**
     * Removes every block isBuilt accepts in a box around the cast point, counting them first.
     */
    private static final class Unwriting implements SpellEffects.Effect {

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            List<BlockPos> built = new ArrayList<>();
            int span = (int) REACH;
            // A 65 × 33 × 65 box, from 8 below the cast block to 24 above: 139 425 positions, all
            // tested at cast time.
            for (int dx = -span; dx <= span; dx++) {
                for (int dy = -8; dy <= 24; dy++) {
                    for (int dz = -span; dz <= span; dz++) {
                        BlockPos pos = middle.m_7918_(dx, dy, dz);
                        if (!isBuilt(level.m_8055_(pos))) continue;
                        built.add(pos);
                    }
                }
            }
            // The message reports this count from the scan, taken before any removal.
            int unwritten = built.size();

            lastMoved = 0;
            Toil.over(level, built.iterator(), 96, pos -> {
                // Tested again when the position is reached, so a block changed since the scan is
                // left alone.
                if (!isBuilt(level.m_8055_(pos))) return;
                level.m_46597_(pos, Blocks.f_50016_.m_49966_());
                lastMoved++;
            });

            Sfx.haze(level, at, 19.2, UNWRITING_INK, 100);
            Sfx.shockwave(level, at, 22.4, UNWRITING_INK);
            Sfx.smoke(level, at.m_82520_(0, 4, 0), 8.0, UNWRITING_INK, 100);
            level.m_5594_(null, middle, SoundEvents.f_11713_, SoundSource.BLOCKS, 3.0f, 0.3f);
            count(caster, "message.inkwright.unwriting.unwritten", unwritten);
        }

        /** Whether a block counts as built work. */
        static boolean isBuilt(BlockState state) {
            if (state.m_60795_()) return false;
            return state.m_204336_(BlockTags.f_13090_) || state.m_204336_(BlockTags.f_13030_)
                    || state.m_204336_(BlockTags.f_13031_) || state.m_204336_(BlockTags.f_13039_)
                    || state.m_204336_(BlockTags.f_13032_) || state.m_204336_(BlockTags.f_13103_)
                    || state.m_204336_(BlockTags.f_13036_) || state.m_204336_(BlockTags.f_13089_)
                    || state.m_204336_(BlockTags.f_13038_) || state.m_204336_(BlockTags.f_13055_)
                    || state.m_204336_(BlockTags.f_215838_) || state.m_204336_(BlockTags.f_13091_)
                    || state.m_204336_(BlockTags.f_198156_) || state.m_204336_(BlockTags.f_144265_)
                    || state.m_204336_(BlockTags.f_13028_) || state.m_204336_(BlockTags.f_13068_)
                    || state.m_60713_(Blocks.f_50652_) || state.m_60713_(Blocks.f_50076_)
                    || state.m_60713_(Blocks.f_50058_) || state.m_60713_(Blocks.f_50185_)
                    || state.m_60713_(Blocks.f_50081_) || state.m_60713_(Blocks.f_50082_)
                    || state.m_60713_(Blocks.f_50091_) || state.m_60713_(Blocks.f_50094_)
                    || state.m_60713_(Blocks.f_50087_) || state.m_60713_(Blocks.f_50155_)
                    || state.m_60713_(Blocks.f_50078_) || state.m_60713_(Blocks.f_50681_);
        }
    }

    /**
     * Unpicks ceremonies within WITHIN = 200 blocks one at a time until none remain, showing a
     * burst for each.
     */
    private static final class GreatUnpicking implements SpellEffects.Effect {

        /** Reach for ceremonies, blocks. */
        static final double WITHIN = 200.0;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int unpicked = 0;
            float worth;
            // The loop runs while Ceremony.unpick returns a positive worth, so the count of passes
            // is the count of ceremonies ended.
            while ((worth = Ceremony.unpick(level, at, WITHIN)) > 0) {
                unpicked++;
                // Each burst sits one block higher than the last, 3 + n above the cast point,
                // sized 1 + worth / 60; a worth of 60 gives 2.0.
                Sfx.burst(level, at.m_82520_(0, 3 + unpicked, 0), 1.0 + worth / 60.0, UNPICKING_FLASH);
            }
            // Saved for lastEnded(); no laid workings or standing works are touched here.
            lastEnded = unpicked;

            Sfx.shockwave(level, at, 14.0, UNPICKING_FLASH);
            Sfx.fracture(level, at, 5, UNPICKING_FLASH);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11983_,
                    SoundSource.BLOCKS, 3.0f, 0.6f);
            count(caster, "message.inkwright.great_unpicking.unpicked", unpicked);
        }
    }

    /**
     * Empties the ground under a radius-16 disc from SHELL + 1 to DEPTH blocks below its surface,
     * leaving a shell of SHELL blocks on top.
     */
    private static final class Hollowing implements SpellEffects.Effect {

        /** Blocks of ground left over the hollow. */
        static final int SHELL = 3;

        /** The deepest the hollow reaches, blocks. */
        static final int DEPTH = 20;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            int span = (int) REACH / 2;
            List<BlockPos> hollow = new ArrayList<>();
            // Counting down from the open block groundAt returns, down = 1 is the top ground
            // block, so 1 to 3 stay as the shell and 4 to 20 go: 17 layers per column.
            for (int down = SHELL + 1; down <= DEPTH; down++) {
                for (int dx = -span; dx <= span; dx++) {
                    for (int dz = -span; dz <= span; dz++) {
                        if (dx * dx + dz * dz > span * span) continue;
                        // groundAt is called again for every layer of every column, 17 times over
                        // the disc.
                        BlockPos top = groundAt(level, middle.m_123341_() + dx, middle.m_123343_() + dz, middle.m_123342_());
                        hollow.add(top.m_6625_(down));
                    }
                }
            }

            lastMoved = 0;
            // Only takeable positions are cleared and counted; the figure given to Toil is 192.
            Toil.over(level, hollow.iterator(), 192, pos -> {
                BlockState was = level.m_8055_(pos);
                if (!takeable(level, pos, was)) return;
                level.m_46597_(pos, Blocks.f_50016_.m_49966_());
                lastMoved++;
            });

            Sfx.shake(level, at, 0.6f, 30.0, 120);
            Sfx.haze(level, at.m_82520_(0, -6, 0), 16.0, HOLLOW_BLACK, 100);
            Sfx.fracture(level, at, 6, HOLLOW_BLACK);
            level.m_5594_(null, middle, SoundEvents.f_215750_, SoundSource.BLOCKS, 3.0f, 0.3f);
            say(caster, "message.inkwright.hollowing.hollowed");
        }
    }

    /**
     * Grows a grid of trees at SPACING steps around the cast point, each with a trunk of
     * Blocks.f_49999_ and a crown of Blocks.f_50050_.
     */
    private static final class RootsOfTheHill implements SpellEffects.Effect {

        /** Trees every this many blocks, each way. */
        static final int SPACING = 4;

        /** Trunk height, blocks. */
        static final int TRUNK = 7;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            List<BlockPos> growing = new ArrayList<>();
            int span = (int) REACH;
            // Steps of 4 from -32 to 32 give 17 values each way, 289 grid points before the disc
            // and centre tests.
            for (int dx = -span; dx <= span; dx += SPACING) {
                for (int dz = -span; dz <= span; dz += SPACING) {
                    if (dx * dx + dz * dz > span * span) continue;
                    // The cast point itself gets no tree.
                    if (dx == 0 && dz == 0) continue;
                    BlockPos foot = groundAt(level, middle.m_123341_() + dx, middle.m_123343_() + dz, middle.m_123342_());
                    // Sink through air and built work down to natural ground.
                    while (foot.m_123342_() > level.m_141937_()) {
                        BlockState under = level.m_8055_(foot.m_7495_());
                        if (!under.m_60795_() && !Unwriting.isBuilt(under)) break;
                        foot = foot.m_7495_();
                    }
                    growing.add(foot);
                }
            }
            // Nearest first, so trees rise outward from the centre.
            growing.sort((one, two) -> Double.compare(one.m_123331_(middle), two.m_123331_(middle)));
            int trees = growing.size();

            lastMoved = 0;
            // The figure is trees / 1200 + 1; with at most 289 trees this is always 1.
            Toil.over(level, growing.iterator(), Math.max(1, trees / 1200 + 1), foot -> {
                // Trunk blocks go from the foot up to foot + 6, replacing anything whose m_60800_
                // is not negative, not only air.
                for (int up = 0; up < TRUNK; up++) {
                    BlockPos pos = foot.m_6630_(up);
                    if (level.m_8055_(pos).m_60800_(level, pos) >= 0) {
                        level.m_46597_(pos, Blocks.f_49999_.m_49966_());
                        lastMoved++;
                    }
                }
                // The crown is centred at foot + 7, spreading 2 out and 1 up or down, so its
                // bottom layer reaches foot + 6. Only positions passing m_60795_ take
                // Blocks.f_50050_, so the trunk's top block stays.
                BlockPos crown = foot.m_6630_(TRUNK);
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            BlockPos leaf = crown.m_7918_(dx, dy, dz);
                            if (level.m_8055_(leaf).m_60795_()) {
                                level.m_46597_(leaf, Blocks.f_50050_.m_49966_());
                            }
                        }
                    }
                }
                // One arc per tree, from the foot to the crown centre, scoped under this figure.
                try (Sfx.As as = Sfx.as(ROOTS_OF_THE_HILL)) {
                    Sfx.arc(level, Vec3.m_82512_(foot), Vec3.m_82512_(crown), ROOTS_GREEN);
                }
            });

            Sfx.shockwave(level, at, 19.2, ROOTS_GREEN);
            Sfx.haze(level, at, REACH * 0.5, ROOTS_GREEN, 100);
            level.m_5594_(null, middle, SoundEvents.f_144057_, SoundSource.BLOCKS, 3.0f, 0.5f);
            count(caster, "message.inkwright.roots_of_the_hill.trees", trees);
        }
    }

    /** Where each caster's marching wall has got to. */
    private static final Map<UUID, Vec3> WALL_FRONT = new HashMap<>();

    /** The blocks each marching wall raised, lowered as it walks or ends. */
    private static final Map<UUID, List<BlockPos>> WALL_BLOCKS = new HashMap<>();

    /** When each wright may call the Fall again. */
    private static final Map<UUID, Long> FALLEN = new HashMap<>();

    /** Fire set by the answering ground: {level, immutable pos}. */
    private static final List<Object[]> LIT = new ArrayList<>();

    /**
     * Shared by every figure and overwritten by each cast that resets it, so it reports only the
     * most recent block figure.
     */
    private static int lastMoved;
    /**
     * Written only by LastWord and GreatUnpicking, and reset by forgetAll.
     */
    private static int lastEnded;

    /** Server tick: the laid workings act on every beat; the rain falls. */
    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Forge fires this event in both START and END phases; acting only at END makes each tick
        // count once.
        if (event.phase != TickEvent.Phase.END) return;

        Iterator<Laid> it = STANDING_WORKINGS.iterator();
        while (it.hasNext()) {
            Laid laid = it.next();
            // Each working uses its own level's clock, looked up by key; a null level means that
            // level is gone.
            var level = event.getServer().m_129880_(laid.where());
            // Expiry comes before any act, so a working whose until has passed does not act on its
            // last tick.
            if (level == null || level.m_46467_() >= laid.until()) {
                if (laid.what() == Standing.CALLED_STORM && level != null) {
                    level.m_8606_(6000, 0, false, false); // the call ends; the weather clears
                }
                // The place where cues are dropped: the laid centre, or a wall's last front when
                // one is tracked.
                Vec3 lastAt = laid.at();
                // The same steps as endWall, inlined here with the level already looked up.
                if (laid.what() == Standing.MARCHING_WALL && level != null) {
                    Vec3 front = WALL_FRONT.remove(laid.by());
                    if (front != null) lastAt = front;
                    List<BlockPos> wall = WALL_BLOCKS.remove(laid.by());
                    if (wall != null) MarchingWall.lowerWall(level, wall);
                }
                // When the level is gone, no cue is dropped and the entry is simply removed.
                if (level != null) unstand(level, laid, lastAt);
                it.remove();
                continue;
            }
            // Beats fall on multiples of 20 of the level's clock, not on whole beats since the
            // lay. A working laid at tick 1005 first acts at 1020, then 1040, and so on.
            if (level.m_46467_() % BEAT != 0) continue;
            // Heading is read only by march(); the other kinds ignore it.
            switch (laid.what()) {
                case SECOND_HAND -> cup(level, laid);
                case SILENCE -> hush(level, laid);
                case LONG_WINTERS_HAND -> freezeHard(level, laid);
                case CALLED_STORM -> { stormCloud(level, laid); strike(level, laid); }
                case MARCHING_WALL -> march(level, laid);
            }
        }

        // Rains expire and act on the same rules as laid workings.
        Iterator<Rain> rains = RAINING.iterator();
        while (rains.hasNext()) {
            Rain rain = rains.next();
            var level = event.getServer().m_129880_(rain.where());
            if (level == null || level.m_46467_() >= rain.until()) {
                // The cue is dropped 12 blocks above the centre, where shard() stands the haze,
                // with the same key.
                if (level != null) Sfx.unstand(level, rain.at().m_82520_(0, 12, 0), RAIN_OF_IRON, keyOf(rain), REACH);
                rains.remove();
                continue;
            }
            if (level.m_46467_() % BEAT != 0) continue;
            shard(level, rain);
        }

        // One clock, from the level m_129783_() returns, is used for every FALLEN entry, however
        // many levels there are.
        long now = event.getServer().m_129783_().m_46467_();
        // Entries go once their tick is reached, which is the same point at which TheFall stops
        // refusing.
        FALLEN.entrySet().removeIf(spent -> now >= spent.getValue());
    }

    /**
     * On each beat, turns water under sampled ground to Blocks.f_50126_ and clears Blocks.f_50083_
     * off the surface, then chills every living entity within reach.
     */
    private static void freezeHard(ServerLevel level, Laid laid) {
        BlockPos middle = BlockPos.m_274446_(laid.at());
        int span = (int) laid.reach();
        int done = 0;
        // A step-2 grid over -32..32 gives 33 × 33 = 1089 samples, stopping after 24 changes per
        // beat. The scan starts at the same corner every beat, but a changed block no longer
        // matches, so later beats reach further in.
        for (int dx = -span; dx <= span && done < 24; dx += 2) {
            for (int dz = -span; dz <= span && done < 24; dz += 2) {
                BlockPos top = groundAt(level, middle.m_123341_() + dx, middle.m_123343_() + dz, middle.m_123342_());
                BlockPos under = top.m_7495_();
                // The water test reads the fluid's type only, with no source check.
                if (level.m_6425_(under).m_76152_() == Fluids.f_76193_) {
                    level.m_46597_(under, Blocks.f_50126_.m_49966_());
                    done++;
                } else if (level.m_8055_(top).m_60713_(Blocks.f_50083_)) {
                    level.m_46597_(top, Blocks.f_50016_.m_49966_());
                    done++;
                }
            }
        }
        // Everything inside is slowed and chilled.
        for (LivingEntity living : level.m_45976_(LivingEntity.class,
                new AABB(laid.at(), laid.at()).m_82400_(laid.reach()))) {
            // The box is a cube grown by reach, not a sphere. The effect lasts 40 ticks at level 3
            // and is renewed every 20-tick beat, so it does not lapse while the entity stays
            // inside.
            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 3, false, false));
            // m_146917_ is raised by 40 each beat, capped at 300.
            living.m_146917_(Math.min(300, living.m_146888_() + 40));
        }
        // Scoped under the working's key and beat life, the same key unstand uses when the working
        // ends.
        int key = keyOf(laid);
        int life = lifeOf(level, laid);
        try (Sfx.As as = Sfx.as(LONG_WINTERS_HAND, key, life)) {
            Sfx.frost(level, laid.at(), laid.reach() * 0.8, WINTERS_HAND_ICE);
        }
    }

    /** The storm cloud over the place it was called. */
    private static void stormCloud(ServerLevel level, Laid laid) {
        // The cloud cue is sized REACH * 3.0 and REACH * 1.5 and keyed like every other cue of
        // this working.
        int life = lifeOf(level, laid);
        try (Sfx.As as = Sfx.as(CALLED_STORM, keyOf(laid), life)) {
            Sfx.sky(level, laid.at(), Screen.Grade.CLOUD, REACH * 3.0, REACH * 1.5,
                    STORM_BLACK, life);
        }
    }

    /** Lightning on the enemy nearest the centre. */
    private static void strike(ServerLevel level, Laid laid) {
        // The search starts from reach squared, so only an Enemy strictly inside the sphere can
        // win, though the query is a cube. The one nearest the centre is struck.
        Mob nearest = null;
        double best = laid.reach() * laid.reach();
        for (Mob mob : level.m_45976_(Mob.class,
                new AABB(laid.at(), laid.at()).m_82400_(laid.reach()))) {
            if (!(mob instanceof Enemy)) continue;
            double away = mob.m_20182_().m_82557_(laid.at());
            if (away < best) {
                best = away;
                nearest = mob;
            }
        }
        // No enemy in reach: no bolt and no damage this beat.
        if (nearest == null) return;
        // A bolt is made and placed at the target and m_20874_(true) is called on it. The STRIKE
        // damage below is dealt separately, whether or not a bolt could be made.
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt != null) {
            bolt.m_20219_(nearest.m_20182_());
            bolt.m_20874_(true);
            level.m_7967_(bolt);
        }
        nearest.m_6469_(level.m_269111_().m_269548_(), STRIKE);
        try (Sfx.As as = Sfx.as(CALLED_STORM)) {
            Sfx.arc(level, nearest.m_20182_().m_82520_(0, 20, 0), nearest.m_20182_(), STORM_BLACK);
        }
    }

    /** The wall steps one block along its heading, shoving enemies before it. */
    private static void march(ServerLevel level, Laid laid) {
        // A missing front means the wall's tracking was already ended, so this beat does nothing.
        Vec3 front = WALL_FRONT.get(laid.by());
        if (front == null) return;
        List<BlockPos> wall = WALL_BLOCKS.get(laid.by());
        if (wall != null) MarchingWall.lowerWall(level, wall); // it steps, not multiplies
        // The heading was flattened when the wall was laid, so it steps one block per beat. Over
        // A_MINUTE that is up to 60 steps, the same 60 as WIDE * 5 in the figure's description.
        Vec3 next = front.m_82549_(laid.heading());
        WALL_BLOCKS.put(laid.by(), MarchingWall.raiseWall(level, next, laid.heading()));
        WALL_FRONT.put(laid.by(), next);
        // The box is the new front grown 7.2 each way horizontally and 8 vertically. Each Enemy in
        // it has its motion set to 1.2 along the heading plus 0.3 upward, and f_19812_ is set.
        for (Mob mob : level.m_45976_(Mob.class,
                new AABB(next, next).m_82377_(MarchingWall.WIDE * 0.6, MarchingWall.HIGH, MarchingWall.WIDE * 0.6))) {
            if (!(mob instanceof Enemy)) continue;
            mob.m_20256_(laid.heading().m_82490_(1.2).m_82520_(0, 0.3, 0));
            mob.f_19812_ = true;
        }
        // The fracture cue follows the front, keyed like the other cues of this working so it can
        // be dropped at the front when the wall ends.
        int key = keyOf(laid);
        int life = lifeOf(level, laid);
        try (Sfx.As as = Sfx.as(MARCHING_WALL, key, life)) {
            Sfx.fracture(level, next, MarchingWall.WIDE * 0.6, WALL_STONE);
        }
    }

    /** Cue key for one finger of a second hand. */
    private static int fingerKey(Laid laid, int finger) {
        // Derived from the working's own key plus the finger index, so each finger's cue is
        // separate yet can be found again by unstand.
        return Sfx.standingKey(keyOf(laid), finger);
    }

    /**
     * Sends the Second Hand's cues: a pale shockwave one block under the centre and five rising
     * arcs. onHurt does the protecting, not this method.
     */
    private static void cup(ServerLevel level, Laid laid) {
        // Returns before sending anything when Sfx.watched is false for the field; the laid
        // working itself is unaffected.
        if (!Sfx.watched(level, laid.at(), laid.reach())) return;
        int key = keyOf(laid);
        int life = lifeOf(level, laid);
        try (Sfx.As as = Sfx.as(SECOND_HAND, key, life)) {
            Sfx.shockwave(level, laid.at().m_82520_(0, -1, 0), laid.reach() * 0.8, SECOND_HAND_PALE);
        }
        for (int finger = 0; finger < 5; finger++) {
            // Angles from 36 degrees in 27-degree steps reach 144 degrees at finger 4. Each tip
            // sits 0.7 of reach out (22.4 blocks) and 2 below the centre, with an arc 6 blocks up
            // from it.
            double angle = Math.PI / 5 + Math.PI * 3 / 20 * finger;
            Vec3 tip = laid.at().m_82520_(Math.cos(angle) * laid.reach() * 0.7, -2,
                    Math.sin(angle) * laid.reach() * 0.7);
            int each = fingerKey(laid, finger);
            try (Sfx.As as = Sfx.as(SECOND_HAND, each, life)) {
                Sfx.arc(level, tip, tip.m_82520_(0, 6, 0), SECOND_HAND_PALE);
            }
        }
    }

    /**
     * Sends the Silence cues when Sfx.watched allows; the refusal itself happens in silenced().
     */
    private static void hush(ServerLevel level, Laid laid) {
        if (!Sfx.watched(level, laid.at(), laid.reach())) return;
        int key = keyOf(laid);
        int life = lifeOf(level, laid);
        try (Sfx.As as = Sfx.as(SILENCE, key, life)) {
            Sfx.shockwave(level, laid.at(), 12.0, SILENCE_ASH);
            Sfx.screen(level, laid.at(), Screen.Grade.SILENCE, SILENCE_HUSH, SILENCE_ASH, life);
        }
    }

    /**
     * On each beat, deals one shard of damage to every living entity in the field except the
     * caster, then stands the haze and shows four falling shards.
     */
    private static void shard(ServerLevel level, Rain rain) {
        double edge = REACH * 0.6;
        // The box is 19.2 across each way and REACH up and down; the loop then narrows it to a
        // radius-19.2 disc.
        List<LivingEntity> under = level.m_45976_(LivingEntity.class,
                new AABB(rain.at(), rain.at()).m_82377_(edge, REACH, edge));
        for (LivingEntity body : under) {
            Vec3 flat = new Vec3(body.m_20185_() - rain.at().f_82479_, 0, body.m_20189_() - rain.at().f_82481_);
            if (flat.m_82556_() > edge * edge) continue; // within the field's breadth
            if (body.m_20148_().equals(rain.by())) continue; // the thrower stands outside it
            // 3 damage per beat over 20 beats is up to 60 for an entity that stays in the field.
            body.m_6469_(level.m_269111_().m_269425_(), RainOfIron.SHARD);
            try (Sfx.As as = Sfx.as(RAIN_OF_IRON)) {
                Sfx.burst(level, body.m_20182_().m_82520_(0, body.m_20206_(), 0), 0.4, IRON_GREY);
            }
        }
        // The standing haze over the field.
        int key = keyOf(rain);
        int life = Sfx.standingLife(BEAT, level.m_46467_(), rain.until());
        try (Sfx.As as = Sfx.as(RAIN_OF_IRON, key, life)) {
            Sfx.haze(level, rain.at().m_82520_(0, 12, 0), edge, IRON_GREY, 30);
        }
        // Shards falling this beat.
        try (Sfx.As as = Sfx.as(RAIN_OF_IRON)) {
            for (int i = 0; i < 4; i++) {
                // Four random points: angle uniform in a full turn and distance uniform from 0 to
                // edge, each falling from 12 above to the centre's height.
                double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                double out = level.f_46441_.m_188500_() * edge;
                Vec3 fall = rain.at().m_82520_(Math.cos(angle) * out, 12, Math.sin(angle) * out);
                Sfx.arc(level, fall, fall.m_82520_(0, -12, 0), IRON_GREY);
            }
        }
    }

    /** A blow struck under a laid Second Hand never lands. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // An empty list returns before the level check, so most hurt events cost a single test.
        if (STANDING_WORKINGS.isEmpty()) return; // the common case costs nothing
        // Only entities in a ServerLevel are checked.
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        // Any laid Second Hand covering the victim cancels the event, whoever cast it and whatever
        // the source.
        if (anyHolding(Standing.SECOND_HAND, level, event.getEntity().m_20182_())) {
            event.setCanceled(true);
            try (Sfx.As as = Sfx.as(SECOND_HAND)) {
                Sfx.burst(level, event.getEntity().m_20182_().m_82520_(0, event.getEntity().m_20206_() * 0.5, 0),
                        0.6, SECOND_HAND_PALE);
            }
        }
    }

    /** Nothing spawns inside a laid Long Winter's Hand. */
    @SubscribeEvent
    public static void onSpawnCheck(MobSpawnEvent.PositionCheck event) {
        // Same early return as onHurt.
        if (STANDING_WORKINGS.isEmpty()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Vec3 at = new Vec3(event.getX(), event.getY(), event.getZ());
        // Any Long Winter's Hand covering the spawn point denies it, whoever laid it.
        if (anyHolding(Standing.LONG_WINTERS_HAND, level, at)) {
            event.setResult(Event.Result.DENY);
        }
    }

    /** Server stopping wipes everything standing. */
    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Runs forgetAll, so nothing laid survives into the next server start.
        forgetAll();
    }

    /**
     * Binds each figure to its effect, one instance per figure, and gives Reading the numbers for
     * each figure's description.
     */
    public static void install() {
        SpellEffects.register(STANDING_MOUNTAIN, new StandingMountain());
        SpellEffects.register(ANSWERING_GROUND, new AnsweringGround());
        SpellEffects.register(SUNDERING_OF_THE_SKY, new SunderingOfTheSky());
        SpellEffects.register(SILENCE, new Silence());
        SpellEffects.register(RAIN_OF_IRON, new RainOfIron());
        SpellEffects.register(FURNACE, new Furnace());
        SpellEffects.register(LAST_WORD, new LastWord());
        SpellEffects.register(SECOND_HAND, new SecondHand());
        SpellEffects.register(SEA_CALLED, new SeaCalled());
        SpellEffects.register(GREAT_LEVELLING, new GreatLevelling());
        SpellEffects.register(WANDERING_WASTE, new WanderingWaste());
        SpellEffects.register(HAND_OF_THE_WELL, new HandOfTheWell());
        SpellEffects.register(MARCHING_WALL, new MarchingWall());
        SpellEffects.register(CALLED_STORM, new CalledStorm());
        SpellEffects.register(OPENED_GROUND, new OpenedGround());
        SpellEffects.register(THE_FALL, new TheFall());
        SpellEffects.register(LONG_WINTERS_HAND, new LongWintersHand());
        SpellEffects.register(UNWRITING, new Unwriting());
        SpellEffects.register(GREAT_UNPICKING, new GreatUnpicking());
        SpellEffects.register(HOLLOWING, new Hollowing());
        SpellEffects.register(ROOTS_OF_THE_HILL, new RootsOfTheHill());

        // The suppliers use the same constants as the effects, so changing a constant changes the
        // figures reported. Ticks become minutes by / 1200 and seconds by / 20: FIVE_MINUTES gives
        // 5, and RainOfIron.LASTS gives 20.
        Reading.formatEffect("standing_mountain", () -> new Object[]{StandingMountain.HEIGHT, (int) REACH});
        // Chunks times 16 reports the reach in blocks, 64.
        Reading.formatEffect("answering_ground", () -> new Object[]{AnsweringGround.CHUNKS * 16});
        Reading.formatEffect("sundering_of_the_sky", () -> new Object[]{SunderingOfTheSky.LENGTH});
        Reading.formatEffect("silence", () -> new Object[]{FIVE_MINUTES / 1200, (int) REACH});
        Reading.formatEffect("rain_of_iron", () -> new Object[]{RainOfIron.LASTS / 20, (int) RainOfIron.SHARD});
        Reading.formatEffect("furnace", () -> new Object[]{Furnace.DEPTH, Furnace.ACROSS});
        Reading.formatEffect("last_word", () -> new Object[]{(int) LastWord.WITHIN});
        Reading.formatEffect("second_hand", () -> new Object[]{TEN_MINUTES / 1200, (int) REACH});
        Reading.formatEffect("sea_called", () -> new Object[]{SeaCalled.GATHER});
        Reading.formatEffect("great_levelling", () -> new Object[]{(int) REACH / 2});
        Reading.formatEffect("wandering_waste", () -> new Object[]{FIVE_MINUTES / 1200, (int) WanderingWaste.RADIUS});
        Reading.formatEffect("hand_of_the_well", () -> new Object[]{HandOfTheWell.FINGER});
        Reading.formatEffect("marching_wall", () -> new Object[]{MarchingWall.WIDE * 5, MarchingWall.WIDE, MarchingWall.HIGH});
        Reading.formatEffect("called_storm", () -> new Object[]{TEN_MINUTES / 1200, (int) REACH});
        Reading.formatEffect("opened_ground", () -> new Object[]{OpenedGround.DEPTH, OpenedGround.LENGTH});
        Reading.formatEffect("the_fall", () -> new Object[]{(int) TheFall.ALONG});
        Reading.formatEffect("long_winters_hand", () -> new Object[]{AN_HOUR / 1200, (int) REACH});
        Reading.formatEffect("unwriting", () -> new Object[]{(int) REACH});
        Reading.formatEffect("great_unpicking", () -> new Object[]{(int) GreatUnpicking.WITHIN});
        Reading.formatEffect("hollowing", () -> new Object[]{Hollowing.SHELL, Hollowing.DEPTH});
        Reading.formatEffect("roots_of_the_hill", () -> new Object[]{60, (int) REACH});
    }

    /**
     * Players that are not a ServerPlayer get nothing. The message is sent with the key alone and
     * true as the second argument to m_5661_.
     */
    private static void say(Player who, String key) {
        if (who instanceof ServerPlayer told) told.m_5661_(Component.m_237115_(key), true);
    }

    /**
     * Like say, but the key takes the count as its one argument.
     */
    private static void count(Player who, String key, int howMany) {
        if (who instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237110_(key, howMany), true);
        }
    }

    /**
     * Like count, with a Component as the argument instead of a number.
     */
    private static void named(Player who, String key, Component what) {
        if (who instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237110_(key, what), true);
        }
    }
}
