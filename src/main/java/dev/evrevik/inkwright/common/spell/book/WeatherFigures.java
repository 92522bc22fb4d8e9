package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Ground;
import dev.evrevik.inkwright.common.spell.Hands;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.Toil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The twelve weather figures and the standing effects some of them leave
 * behind, held and expired on the server's tick.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class WeatherFigures {

	/**
	 * Holds only static members and is never instantiated.
	 */
	private WeatherFigures() {}

	// Colour words, concrete so the eyes carry them.
	private static final int HOAR_WHITE = -2299666;   // rime
	private static final int TIDE_SILVER = -5717808;  // a turning water
	private static final int SQUALL_GREY = -7826272;  // wind-driven cloud
	private static final int EYE_AMBER = -2576288;    // a weather eye
	private static final int SNOWLINE_PALE = -985864; // fresh snow
	private static final int LEVEE_EARTH = -7572398;  // banked earth
	private static final int FOG_WHITE = -1513240;    // mist
	private static final int BROKEN_BLUE = -8410928;  // open sky seen through
	private static final int SPRING_GREEN = -10508168; // a mouth of water
	private static final int DROUGHT_OCHRE = -4153264; // dry ground
	private static final int SLUSH_GREY = -5722444;   // half-thawed ice
	private static final int WEIR_TEAL = -11628408;   // barred water

	/** Ticks in one beat of a standing mark: one a second. */
	private static final int LOOK_BEAT = 20;



	/* ——— the figures ——— */


	public static final Spell HOARFROST = ModSpells.register("hoarfrost",
			ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND, List.of(),
			List.of(
					Stroke.polyline(0f, 0.9f, 0f, -0.72f), // a frost stem
					Stroke.polyline(0f, 0.6f, -0.46f, 0.3f),
					Stroke.polyline(0f, 0.6f, 0.46f, 0.3f), // rime branches, paired down the stem
					Stroke.polyline(0f, 0.3f, -0.46f, 0f),
					Stroke.polyline(0f, 0.3f, 0.46f, 0f),
					Stroke.polyline(0f, 0f, -0.46f, -0.3f),
					Stroke.polyline(0f, 0f, 0.46f, -0.3f),
					Stroke.polyline(0f, -0.3f, -0.46f, -0.6f),
					Stroke.polyline(0f, -0.3f, 0.46f, -0.6f),
					Stroke.polyline(0f, -0.6f, -0.46f, -0.9f),
					Stroke.polyline(0f, -0.6f, 0.46f, -0.9f)));

	public static final Spell TURNING_TIDE = ModSpells.register("turning_tide",
			ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE, List.of(ModGlyphs.TEMPER_DELAY),
			List.of(
					Stroke.circle(-0.62f, -0.68f, 0.18f),
					Stroke.polyline(-0.90f, -0.22f, -0.66f, -0.34f, -0.42f, -0.22f,
							-0.18f, -0.34f, 0.06f, -0.22f, 0.30f, -0.34f, 0.54f, -0.22f, 0.72f, -0.25f), // the outgoing water
					Stroke.polyline(0.64f, -0.41f, 0.80f, -0.25f, 0.64f, -0.09f 	), // head at the open end
					Stroke.polyline(-0.5f, 0f, 0.5f, 0f),
					Stroke.polyline(0.90f, 0.22f, 0.66f, 0.34f, 0.42f, 0.22f,
							0.18f, 0.34f, -0.06f, 0.22f, -0.30f, 0.34f, -0.54f, 0.22f, -0.72f, 0.25f), // the returning water
					Stroke.polyline(-0.64f, 0.09f, -0.80f, 0.25f, -0.64f, 0.41f	),
					Stroke.polyline(-0.92f, 0.72f, 0.92f, 0.72f),
					Stroke.polyline(-0.84f, 0.72f, -0.84f, 0.46f),
					Stroke.polyline(-0.70f, 0.72f, -0.66f, 0.46f),
					Stroke.polyline(0.70f, 0.72f, 0.66f, 0.46f),
					Stroke.polyline(0.84f, 0.72f, 0.84f, 0.46f)));

	public static final Spell SQUALL = ModSpells.register("squall",
			ModGlyphs.BEARING_RAY, ModGlyphs.VERB_MOVE, List.of(ModGlyphs.TEMPER_AMPLIFY),
			List.of(
					Stroke.polyline(-0.92f, 0.9f, 0.92f, 0.9f), // a long held bar the blow rides out along
					Stroke.polyline(0.62f, 0.9f, 0.62f, 0.34f),
					Stroke.polyline(0.62f, 0.34f, 0.90f, 0.20f, 0.68f, 0.06f),
					Stroke.polyline(-0.92f, -0.72f, 0.06f, -0.72f), // wind lines
					Stroke.polyline(-0.92f, -0.42f, 0.30f, -0.42f),
					Stroke.polyline(-0.92f, -0.12f, 0.14f, -0.12f),
					Stroke.polyline(-0.92f, 0.18f, 0.38f, 0.18f),
					Stroke.arc(0.06f, -0.84f, 0.12f, 180f, 270f), // their curled ends
					Stroke.arc(0.30f, -0.54f, 0.12f, 180f, 270f),
					Stroke.arc(0.14f, -0.24f, 0.12f, 180f, 270f),
					Stroke.arc(0.38f, 0.06f, 0.12f, 180f, 270f)));

	public static final Spell WEATHER_EYE = ModSpells.register("weather_eye",
			ModGlyphs.BEARING_SELF, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_EXTEND),
			List.of(
					// an eye, a sun under it, and a wind beside the sun
					Stroke.arc(0f, 0.85f, 0.72f, 213.7f, 112.6f), // the upper line
					Stroke.arc(0f, 0.05f, 0.72f, 33.7f, 112.6f), // the lower line
					Stroke.circle(0f, 0.45f, 0.2f),
					Stroke.circle(0f, 0.45f, 0.08f),             // the pupil
					Stroke.circle(-0.52f, -0.52f, 0.16f),        // the sun
					Stroke.polyline(-0.74f, -0.52f, -0.94f, -0.52f),   // its rays
					Stroke.polyline(-0.676f, -0.676f, -0.817f, -0.817f),
					Stroke.polyline(-0.52f, -0.74f, -0.52f, -0.94f),
					Stroke.polyline(-0.364f, -0.676f, -0.223f, -0.817f),
					Stroke.polyline(-0.30f, -0.52f, -0.10f, -0.52f),
					Stroke.polyline(0.16f, -0.36f, 0.86f, -0.36f), // the wind going level
					Stroke.arc(0.36f, -0.36f, 0.2f, 180f, 180f), // one long curl
					Stroke.arc(0.66f, -0.36f, 0.2f, 180f, 180f), // and a second
					Stroke.polyline(0.30f, -0.28f, 0.22f, -0.10f),
					Stroke.polyline(0.52f, -0.28f, 0.44f, -0.10f),
					Stroke.polyline(0.74f, -0.28f, 0.66f, -0.10f)));

	public static final Spell SNOWLINE = ModSpells.register("snowline",
			ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_EXTEND),
			List.of(
					Stroke.polyline(-0.95f, 0.85f, -0.35f, -0.25f, 0.05f, 0.15f, 0.45f, -0.45f, 0.95f, 0.85f   // a mountain line, stepped
					),
					Stroke.polyline(-0.65f, 0.30f, 0.74f, 0.30f       ), // the altitude the snow holds from
					Stroke.polyline(-0.72f, -0.66f, -0.72f, -0.44f),    // four flakes falling into it
					Stroke.polyline(-0.815f, -0.605f, -0.625f, -0.495f),
					Stroke.polyline(-0.815f, -0.495f, -0.625f, -0.605f),
					Stroke.polyline(-0.15f, -0.89f, -0.15f, -0.67f),
					Stroke.polyline(-0.245f, -0.835f, -0.055f, -0.725f),
					Stroke.polyline(-0.245f, -0.725f, -0.055f, -0.835f),
					Stroke.polyline(0.30f, -0.95f, 0.30f, -0.73f),
					Stroke.polyline(0.205f, -0.895f, 0.395f, -0.785f),
					Stroke.polyline(0.205f, -0.785f, 0.395f, -0.895f),
					Stroke.polyline(0.80f, -0.51f, 0.80f, -0.29f),
					Stroke.polyline(0.705f, -0.455f, 0.895f, -0.345f),
					Stroke.polyline(0.705f, -0.345f, 0.895f, -0.455f)));

	public static final Spell LEVEE = ModSpells.register("levee",
			ModGlyphs.BEARING_RAY, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_EXTEND),
			List.of(
					Stroke.polyline(-0.92f, 0.80f, 0.92f, 0.80f   ), // the ground line they stand on
					Stroke.polyline(-0.90f, 0.78f, -0.78f, 0.30f, -0.42f, 0.30f, -0.30f, 0.78f   ), // one bank
					Stroke.polyline(0.30f, 0.78f, 0.42f, 0.30f, 0.78f, 0.30f, 0.90f, 0.78f   ), // the other bank
					Stroke.polyline(-0.78f, 0.30f, -0.78f, 0.04f, -0.42f, 0.04f, -0.42f, 0.30f), // its crown
					Stroke.polyline(0.42f, 0.30f, 0.42f, 0.04f, 0.78f, 0.04f, 0.78f, 0.30f), // its crown
					Stroke.polyline(-0.28f, 0.40f, -0.14f, 0.32f, 0f, 0.40f, 0.14f, 0.32f, 0.28f, 0.40f	), // the water held between
					Stroke.polyline(-0.22f, 0.47f, 0.22f, 0.47f),
					Stroke.polyline(-0.22f, 0.54f, 0.22f, 0.54f),
					Stroke.polyline(-0.22f, 0.61f, 0.22f, 0.61f),
					Stroke.polyline(-0.22f, 0.68f, 0.22f, 0.68f),
					Stroke.polyline(-0.22f, 0.75f, 0.22f, 0.75f)));

	public static final Spell FOG = ModSpells.register("fog",
			ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_QUIET),
			List.of(
					Stroke.polyline(-0.20f, 0.9f, -0.12f, -0.1f, 0.12f, -0.1f, 0.20f, 0.9f      ), // a tower
					Stroke.polyline(-0.14f, -0.1f, -0.14f, -0.34f, 0.14f, -0.34f, 0.14f, -0.1f   ), // its lamp
					Stroke.polyline(0.14f, -0.30f, 0.92f, -0.62f), // the beam
					Stroke.polyline(0.14f, -0.14f, 0.92f, 0.06f     ),
					Stroke.polyline(-0.92f, 0.10f, -0.76f, 0.04f, -0.60f, 0.10f, -0.44f, 0.04f, -0.28f, 0.10f), // drift one
					Stroke.polyline(-0.92f, 0.36f, -0.76f, 0.30f, -0.60f, 0.36f, -0.44f, 0.30f, -0.28f, 0.36f), // drift two
					Stroke.polyline(-0.92f, 0.62f, -0.76f, 0.56f, -0.60f, 0.62f, -0.44f, 0.56f, -0.28f, 0.62f), // drift three
					Stroke.polyline(-0.92f, 0.86f, -0.76f, 0.80f, -0.60f, 0.86f, -0.44f, 0.80f, -0.28f, 0.86f), // drift four
					Stroke.polyline(0.28f, 0.36f, 0.44f, 0.30f, 0.60f, 0.36f, 0.76f, 0.30f, 0.92f, 0.36f), // and three more, across the tower
					Stroke.polyline(0.28f, 0.62f, 0.44f, 0.56f, 0.60f, 0.62f, 0.76f, 0.56f, 0.92f, 0.62f),
					Stroke.polyline(0.28f, 0.86f, 0.44f, 0.80f, 0.60f, 0.86f, 0.76f, 0.80f, 0.92f, 0.86f)));

	public static final Spell BROKEN_CLOUD = ModSpells.register("broken_cloud",
			ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_UNMAKE, List.of(ModGlyphs.TEMPER_AMPLIFY),
			List.of(
					Stroke.arc(-0.55f, 0.10f, 0.30f, 180f, 180f), // a broken arc of cloud
					Stroke.arc(-0.05f, 0.10f, 0.40f, 180f, 180f), // the deep middle plate
					Stroke.arc(0.45f, 0.10f, 0.34f, 180f, 180f),
					Stroke.polyline(-0.85f, 0.10f, 0.79f, 0.10f), // its rim
					Stroke.circle(-0.05f, -0.08f, 0.14f),        // the open mouth, seen through to sky
					Stroke.polyline(-0.20f, 0.18f, -0.59f, 0.80f), // five rain lances falling from it
					Stroke.polyline(-0.125f, 0.18f, -0.32f, 0.80f),
					Stroke.polyline(-0.05f, 0.18f, -0.05f, 0.80f),
					Stroke.polyline(0.025f, 0.18f, 0.22f, 0.80f),
					Stroke.polyline(0.10f, 0.18f, 0.49f, 0.80f),
					Stroke.polyline(-0.80f, 0.18f, -0.86f, 0.36f), // rain at the rim
					Stroke.polyline(-0.68f, 0.42f, -0.74f, 0.60f),
					Stroke.polyline(0.72f, 0.18f, 0.78f, 0.36f),
					Stroke.polyline(0.60f, 0.42f, 0.66f, 0.60f),
					Stroke.polyline(0.84f, 0.44f, 0.90f, 0.62f)));

	public static final Spell SPRING_HEAD = ModSpells.register("spring_head",
			ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_KINDLE, List.of(),
			List.of(
					Stroke.polyline(-0.85f, -0.20f, -0.70f, -0.75f, -0.15f, -0.85f, 0.30f, -0.55f, 0.20f, -0.05f, -0.40f, 0.10f, -0.85f, -0.20f), // a stone
					Stroke.polyline(-0.30f, -0.80f , -0.22f, -0.55f, -0.36f, -0.35f  ), // a crack in it
					Stroke.polyline(0.20f, -0.05f, 0.30f, 0.20f, 0.24f, 0.45f, 0.36f, 0.88f), // the water running from it
					Stroke.polyline(-0.92f, 0.88f, 0.92f, 0.88f), // the long shelf it stands on
					Stroke.polyline(0.18f, 0.86f, 0.04f, 0.70f     ), // splashes where the water lands
					Stroke.polyline(0.10f, 0.87f, -0.10f, 0.80f),
					Stroke.polyline(0.54f, 0.86f, 0.68f, 0.70f),
					Stroke.polyline(0.62f, 0.87f, 0.82f, 0.80f),
					Stroke.polyline(0.48f, 0.08f, 0.50f, 0.26f), // drops
					Stroke.polyline(0.56f, 0.40f, 0.58f, 0.58f),
					Stroke.polyline(0.06f, 0.34f, 0.08f, 0.52f)));

	public static final Spell LONG_DROUGHT = ModSpells.register("long_drought",
			ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE, List.of(ModGlyphs.TEMPER_EXTEND),
			List.of(
					Stroke.polyline(-0.92f, 0.30f, 0.92f, 0.30f  ), // the ground line
					Stroke.polyline(-0.8f, 0.3f, -0.74f, 0.50f, -0.84f, 0.7f), // cracks running down from it
					Stroke.polyline(-0.5f, 0.3f, -0.42f, 0.46f, -0.52f, 0.66f, -0.44f, 0.84f),
					Stroke.polyline(-0.15f, 0.3f, -0.22f, 0.52f, -0.1f, 0.72f),
					Stroke.polyline(0.2f, 0.3f, 0.28f, 0.48f, 0.16f, 0.68f, 0.26f, 0.88f),
					Stroke.polyline(0.55f, 0.30f, 0.48f, 0.50f, 0.60f, 0.70f),
					Stroke.polyline(0.82f, 0.30f, 0.88f, 0.50f, 0.78f, 0.66f),
					Stroke.polyline(-0.62f, 0.30f, -0.62f, -0.30f), // a withered stem
					Stroke.polyline(-0.62f, -0.05f, -0.84f, -0.36f), // and its branches
					Stroke.polyline(-0.62f, -0.18f, -0.42f, -0.50f),
					Stroke.polyline(-0.62f, -0.30f, -0.70f, -0.62f),
					Stroke.polyline(0.30f, 0.30f, 0.30f, -0.45f   ), // a dry well
					Stroke.polyline(0.80f, 0.30f, 0.80f, -0.45f   ),
					Stroke.polyline(0.30f, -0.45f, 0.80f, -0.45f ),
					Stroke.polyline(0.55f, -0.45f, 0.55f, -0.05f   ), // its rope
					Stroke.polyline(0.45f, -0.05f, 0.48f, 0.14f, 0.62f, 0.14f, 0.65f, -0.05f))); // and empty bucket

	public static final Spell SLUSH = ModSpells.register("slush",
			ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE, List.of(ModGlyphs.TEMPER_QUIET),
			List.of(
					Stroke.polyline(-0.35f, -0.85f, 0.05f, -0.85f, 0.05f, 0.1f, 0.55f, 0.3f, 0.55f, 0.5f, -0.35f, 0.5f, -0.35f, -0.85f  ), // a slumping block of ice
					Stroke.polyline(-0.92f, 0.30f, -0.78f, 0.24f, -0.64f, 0.30f, -0.50f, 0.24f, -0.35f, 0.30f), // water gathering around where it gives
					Stroke.polyline(0.55f, 0.36f, 0.68f, 0.30f, 0.80f, 0.36f, 0.92f, 0.30f), // water gathering around where it gives
					Stroke.polyline(-0.42f, 0.22f, -0.50f, 0.04f ), // runnels
					Stroke.polyline(-0.62f, 0.24f, -0.74f, 0.10f   ),
					Stroke.polyline(0.66f, 0.26f, 0.78f, 0.10f   ),
					Stroke.polyline(-0.80f, 0.48f, -0.72f, 0.66f), // drips
					Stroke.polyline(-0.55f, 0.60f , -0.47f, 0.78f),
					Stroke.polyline(0.70f, 0.52f, 0.78f, 0.70f    ),
					Stroke.polyline(0.40f, 0.66f, 0.48f, 0.84f  )));

	public static final Spell WEIR = ModSpells.register("weir",
			ModGlyphs.BEARING_RAY, ModGlyphs.VERB_BIND, List.of(),
			List.of(
					Stroke.polyline(-0.92f, -0.40f, -0.46f, -0.46f, 0f, -0.40f, 0.46f, -0.46f, 0.92f, -0.40f  ), // one bank
					Stroke.polyline(-0.92f, 0.40f, -0.46f, 0.46f, 0f, 0.40f, 0.46f, 0.46f, 0.92f, 0.40f), // the other bank
					Stroke.polyline(0.30f, -0.44f, 0.30f, -0.10f, 0.42f, -0.10f, 0.42f, 0.10f, 0.30f, 0.10f, 0.30f, 0.44f	 ), // the gate across them
					Stroke.polyline(-0.92f, -0.30f, -0.20f, -0.30f, 0.16f, -0.09f    ), // water drawn in to the gate
					Stroke.polyline(-0.92f, -0.18f, -0.20f, -0.18f, 0.16f, -0.054f),
					Stroke.polyline(-0.92f, -0.06f, -0.20f, -0.06f, 0.16f, -0.018f),
					Stroke.polyline(-0.92f, 0.06f, -0.20f, 0.06f, 0.16f, 0.018f),
					Stroke.polyline(-0.92f, 0.18f, -0.20f, 0.18f, 0.16f, 0.054f),
					Stroke.polyline(-0.92f, 0.30f, -0.20f, 0.30f, 0.16f, 0.09f	),
					Stroke.polyline(0.44f, -0.05f, 0.92f, -0.05f	    ), // the thin run let through
					Stroke.polyline(0.44f, 0.05f, 0.92f, 0.05f	)));

	/** Give the twelve weather figures their effects and the numbers their readings show. */
	public static void install() {
		// These ids are the same strings the readings below are keyed by.
		SpellEffects.register(HOARFROST, new Hoarfrost());
		SpellEffects.register(TURNING_TIDE, new TurningTide());
		SpellEffects.register(SQUALL, new Squall());
		SpellEffects.register(WEATHER_EYE, new WeatherEye());
		SpellEffects.register(SNOWLINE, new Snowline());
		SpellEffects.register(LEVEE, new Levee());
		SpellEffects.register(FOG, new Fog());
		SpellEffects.register(BROKEN_CLOUD, new BrokenCloud());
		SpellEffects.register(SPRING_HEAD, new SpringHead());
		SpellEffects.register(LONG_DROUGHT, new LongDrought());
		SpellEffects.register(SLUSH, new Slush());
		SpellEffects.register(WEIR, new Weir());

		// Every figure but Spring Head names its numbers in its reading:
		// durations in seconds, reaches in blocks.
		Reading.formatEffect("hoarfrost", () -> new Object[]{ Hoarfrost.STANDING / LOOK_BEAT, Hoarfrost.REACH });
		// Each supplier builds its values when a reading asks for them.
		Reading.formatEffect("turning_tide", () -> new Object[]{ TurningTide.REACH });
		Reading.formatEffect("squall", () -> new Object[]{ Squall.REACH });
		// AHEAD is 12000 ticks, so the reading shows 600.
		Reading.formatEffect("weather_eye", () -> new Object[]{ WeatherEye.AHEAD / 20 });
		Reading.formatEffect("snowline", () -> new Object[]{ Snowline.STANDING / LOOK_BEAT, Snowline.REACH });
		Reading.formatEffect("levee", () -> new Object[]{ Levee.LENGTH });
		Reading.formatEffect("fog", () -> new Object[]{ Fog.STANDING / LOOK_BEAT, Fog.REACH });
		Reading.formatEffect("broken_cloud", () -> new Object[]{ BrokenCloud.STANDING / LOOK_BEAT, BrokenCloud.REACH
		});
		// Long Drought gives its reach before its seconds, the reverse of the other two-value
		// readings. 24000 / 20 gives 1200.
		Reading.formatEffect("long_drought", () -> new Object[]{ LongDrought.REACH, LongDrought.STANDING / 20	});
		Reading.formatEffect("slush", () -> new Object[]{ Slush.REACH });
		Reading.formatEffect("weir", () -> new Object[]{ Weir.LENGTH });
	}


	/* ——— Hoarfrost: a resting piece of rime ——— */

	/**
	 * A standing rime about the cast point: every fire within its reach is
	 * {@link #quench quenched} at once and again on each beat while it stands.
	 */
	private static final class Hoarfrost implements SpellEffects.Effect {

		/** The footprint: a ball of standing rime, this radius. */
		static final int REACH = 6;
		/** Sixty seconds of standing frost. */
		static final int STANDING = 1200;
		/** The ornamental mark's pace: once a second. */
		static final int BEAT = 20;

		@Override
		public void onPlace(ServerLevel level, Player caster, Vec3 at) {
			// `until` is the cast tick plus 1200, so the rime holds sixty seconds. Holds drop it
			// on the first tick past `until`.
			Rimed rime = new Rimed(level.m_46472_(), BlockPos.m_274446_(at),
					level.m_46467_() + STANDING);
			RIMES.add(rime);
			quench(level, BlockPos.m_274446_(at));
			// Show the rime now rather than on the next beat.
			showRime(level, rime, level.m_46467_());
			Sfx.orbit(level, at, Orbit.Look.PETALS, 3.3, HOAR_WHITE, 60);
			Sfx.haze(level, at, 1.1, HOAR_WHITE, 50);
			level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144203_, SoundSource.BLOCKS, 0.9f, 1.4f);
			say(caster, "message.inkwright.hoarfrost.laid");
		}
	}

	/** A managed piece of rime: not a body, only a room it over-watches. */
	private record Rimed(ResourceKey<Level> dimension, BlockPos at, long until) {}

	/**
	 * This list and the other standing lists live only in memory, and onServerStopped clears them,
	 * so nothing here survives a restart.
	 */
	private static final List<Rimed> RIMES = new ArrayList<>();

	public static int rimesHolding() {
		return RIMES.size();
	}

	/** Is {@code seat} within the rime's radius of {@code rime}? */
	public static boolean rimed(BlockPos rime, BlockPos seat) {
		// This is a squared distance against 6 × 6 = 36, so the rime is a ball of radius 6 about
		// the cast seat.
		return rime.m_123331_(seat) <= Hoarfrost.REACH * Hoarfrost.REACH;
	}

	/**
	 * Quench the room about {@code middle}: every burning seat within the
	 * rime's radius is cleared to air. Returns how many seats were quenched.
	 */
	public static int quench(ServerLevel level, BlockPos middle) {
		try (Sfx.As as = Sfx.as(HOARFROST)) {
			int out = 0;
			// The loop scans the 13 × 13 × 13 = 2197 seats of the enclosing cube and keeps the
			// ball. holdRimes repeats the scan every 20 ticks for each loaded rime.
			for (int x = -Hoarfrost.REACH; x <= Hoarfrost.REACH; x++)
				for (int y = -Hoarfrost.REACH; y <= Hoarfrost.REACH; y++)
					for (int z = -Hoarfrost.REACH; z <= Hoarfrost.REACH; z++) {
						BlockPos seat = middle.m_7918_(x, y, z);
						if (!rimed(middle, seat) || !level.m_8055_(seat).m_60713_(Blocks.f_50083_))
							continue;
						// Flag 2 is used here and in the other block changes; Spring Head uses 3
						// for a full update.
						level.m_7731_(seat, Blocks.f_50016_.m_49966_(), 2);
						Sfx.burst(level, Vec3.m_82512_(seat), 0.2, HOAR_WHITE);
						out++;
					}
			return out;
		}
	}

	/** A rime's key as a standing mark, from its dimension, place and end. */
	private static int rimeKey(Rimed rime) {
		// The key includes `until`, so two rimes cast on the same seat at different times get
		// different keys. Showing and taking down must compute the key from the same record.
		return Sfx.standingKey(rime.dimension(), rime.at(), rime.until());
	}

	private static Vec3 rimeAt(Rimed rime) {
		return Vec3.m_82539_(rime.at());
	}

	/** Show a held rime's mark for the beat. */
	private static void showRime(ServerLevel level, Rimed rime, long now) {
		int key = rimeKey(rime);
		int life = Sfx.standingLife(Hoarfrost.BEAT, now, rime.until());
		try (Sfx.As as = Sfx.as(HOARFROST, key, life)) {
			Sfx.frost(level, rimeAt(rime), Hoarfrost.REACH, HOAR_WHITE);
		}
	}


	/* ——— Turning Tide: drifting water, turned about ——— */

	/** Turns about whatever drifts in water within reach. */
	private static final class TurningTide implements SpellEffects.Effect {

		static final int REACH = 10;
		/** Ticks a steered body is watched for drift before it is let go. */
		static final int LISTEN = 5;
		/**
		 * The fastest per-tick drift a watched steered body may show and still
		 * be turned; anything faster is forgotten.
		 */
		static final double SWIFTEST = 4.0;

		@Override
		public boolean ownsItsVerb() {
			return true;
		}

		@Override
		public void onPlace(ServerLevel level, Player caster, Vec3 at) {
			int turned = turn(level, at);
			Sfx.shockwave(level, at, REACH, TIDE_SILVER);
			Sfx.orbit(level, at, Orbit.Look.SWELL, 2.9, TIDE_SILVER, 50);
			Sfx.haze(level, at, 1.7, TIDE_SILVER, 40);
			level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12540_, SoundSource.BLOCKS, 1.0f, 0.6f);
			count(caster, "message.inkwright.turning_tide.turned", turned);
		}
	}

	/**
	 * Turn the drift about for every entity in water within
	 * {@link TurningTide#REACH} of {@code at}: an unsteered one has its
	 * horizontal motion reversed now; a player, or anything a player
	 * steers, is watched and turned against its measured drift by
	 * {@link #turnSteered}. A player riding something is skipped. Returns
	 * how many were turned or watched.
	 */
	public static int turn(ServerLevel level, Vec3 at) {
		int turned = 0;
		// A point box grown by 10 is a 20-block cube, so its corners reach farther than 10 from
		// the cast point.
		for (Entity drifting : level.m_45976_(Entity.class, new AABB(at, at).m_82400_(TurningTide.REACH))) {
			if (!WaterFigures.isWater(level, drifting.m_20183_()))
				continue; // only what is in water
			if (drifting instanceof Player && drifting.m_20159_())
				continue; // a riding player is never turned itself
			// Anything a player steers has its drift measured from position over later ticks, not
			// read from its motion now. Everything else is reversed on the spot.
			boolean steered = drifting instanceof Player || drifting.m_6688_() instanceof Player;
			if (!steered) {
				Vec3 was = drifting.m_20184_();
				if (was.m_165925_() < 1e-6)
					continue; // no horizontal drift to turn
				// Reverse the horizontal drift, keeping the vertical.
				drifting.m_20256_(new Vec3(-was.f_82479_, was.f_82480_, -was.f_82481_));
				drifting.f_19864_ = true;
				turned++;
				continue;
			}
			// Steered: its drift is measured from where it stands now and
			// turned on a later tick.
			STEERED.add(new Steered(level.m_46472_(), drifting.m_20148_(), drifting.m_20182_(),
					level.m_46467_()));
			// A watched body counts as turned at once, though its turn comes on a later tick and
			// the watch can end without one.
			turned++;
		}
		return turned;
	}

	/** A steered body being watched: where it was and when it was caught. */
	private record Steered(ResourceKey<Level> dimension, UUID body, Vec3 from, long since) {}

	private static final List<Steered> STEERED = new ArrayList<>();

	/**
	 * Measure each watched body's drift since it was caught and turn it
	 * against that drift. A body gone, dead or moving faster than
	 * {@link TurningTide#SWIFTEST} is forgotten; one that turned is
	 * forgotten; one still without drift after {@link TurningTide#LISTEN}
	 * ticks is forgotten. Returns the turns made.
	 */
	public static int turnSteered(MinecraftServer server, long now) {
		int turned = 0;
		Iterator<Steered> watched = STEERED.iterator();
		while (watched.hasNext()) {
			Steered caught = watched.next();
			long ticks = now - caught.since();
			// A body caught on the current tick has `since` equal to `now` and is skipped. It is
			// first measured on a later tick, when a distance has been covered.
			if (ticks <= 0)
				continue; // the cast's own tick: nothing to measure yet
			ServerLevel level = server.m_129880_(caught.dimension());
			Entity body = level == null ? null : level.m_8791_(caught.body());
			if (body == null || !body.m_6084_()) {
				watched.remove();
				continue;
			}
			// Drift is the average movement per tick since capture, vertical included. A body that
			// moved (0.6, 0, -0.3) over 3 ticks drifts (0.2, 0, -0.1). It is then given motion
			// (-0.2, 0, 0.1), which replaces its current motion rather than adding to it.
			Vec3 drift = body.m_20182_().m_82546_(caught.from()).m_82490_(1.0 / ticks);
			// Squared lengths are compared, so the bound is 4.0 × 4.0 = 16. A larger average
			// movement over the watched ticks is not treated as drift, and the body is dropped
			// untouched.
			if (drift.m_82556_() > TurningTide.SWIFTEST * TurningTide.SWIFTEST) {
				watched.remove(); // too fast to be a drift
				continue;
			}
			if (drift.m_165925_() >= 1e-6) {
				body.m_20256_(new Vec3(-drift.f_82479_, drift.f_82480_, -drift.f_82481_));
				body.f_19864_ = true;
				turned++;
				watched.remove();
				continue;
			}
			// No drift yet: keep watching until the listening is spent.
			if (ticks >= 5)
				watched.remove();
		}
		return turned;
	}

	/* ——— Squall: a beam of wind ——— */

	/**
	 * A line of wind along the caster's level aim: it puts out fire in its
	 * path and pushes everything but the caster along it.
	 */
	private static final class Squall implements SpellEffects.Effect {

		/** How far the wind reaches, in blocks. */
		static final int REACH = 16;
		/** The beam's reach about each step of the line. */
		static final double WIDE = 2.0;

		/** The push along the aim given at each step. */
		static final double PUSH = 0.9;
		/** How long the gust's arc is shown. */
		static final int GUST_TICKS = 30;

		@Override
		public void onPlace(ServerLevel level, Player caster, Vec3 at) {
			Vec3 aim = caster.m_20154_();
			Vec3 flat = new Vec3(aim.f_82479_, 0, aim.f_82481_);
			if (flat.m_82556_() < 1e-6)
				flat = new Vec3(0, 0, 1); // looking straight up or down names no direction
			// The direction is normalised so each step moves exactly one block along the level
			// aim, whatever the pitch.
			Vec3 along = flat.m_82541_();
			int caught = blow(level, caster, at, along);
			Sfx.arc(level, at.m_82520_(0, 1, 0), at.m_82549_(along.m_82490_(REACH)).m_82520_(0, 1, 0), SQUALL_GREY, GUST_TICKS, Sfx.Voice.SILENT);
			Sfx.haze(level, at.m_82549_(along.m_82490_(6.0)).m_82520_(0, 1, 0), 2.3, SQUALL_GREY, 40);
			Sfx.smoke(level, at, 0.7, SQUALL_GREY, 30);
			level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11886_, SoundSource.PLAYERS, 0.8f, 1.6f);
			count(caster, "message.inkwright.squall.blew", caught);
		}
	}

	/**
	 * Blow the squall step by step along {@code along}: clear any fire on
	 * the line, and push every entity near each step but the caster along
	 * it, a little upward, putting out its flames. Returns how many fires
	 * and entities were caught.
	 */
	public static int blow(ServerLevel level, Player caster, Vec3 from, Vec3 along) {
		int caught = 0;
		// Steps run 1 to 16, so the first tested seat is one block out and the caster's own seat
		// is never checked for fire.
		for (int step = 1; step <= Squall.REACH; step++) {
			Vec3 seat = from.m_82549_(along.m_82490_(step));
			BlockPos block = BlockPos.m_274446_(seat);
			if (level.m_8055_(block).m_60713_(Blocks.f_50083_)) {
				level.m_7731_(block, Blocks.f_50016_.m_49966_(), 2);
				caught++;
			}
			// The query itself leaves out the caster. Boxes of half-width 2 at steps one block
			// apart overlap. A body near the line falls in up to about five of them and is pushed
			// and counted once for each.
			for (Entity blown : level.m_45933_(caster, new AABB(seat, seat).m_82400_(Squall.WIDE))) {
				// Each catch adds 0.9 along the aim and 0.15 upward to the body's existing motion
				// rather than replacing it.
				blown.m_20256_(blown.m_20184_().m_82549_(along.m_82490_(Squall.PUSH)).m_82520_(0, 0.15, 0));
				blown.f_19864_ = true;
				blown.m_20095_();
				caught++;
			}
		}
		return caught;
	}

	/* ——— Weather Eye: the wright's eye on the sky ——— */

	/**
	 * Reads the coming weather to the caster: a mark at the caster's hand,
	 * a sky showing clearing or cloud, and a chat line naming storm, rain
	 * or clear.
	 */
	private static final class WeatherEye implements SpellEffects.Effect {

		/** What the eye looks ahead, in ticks. */
		static final int AHEAD = 12000;

		@Override
		public void onPlace(ServerLevel level, Player caster, Vec3 at) {
			Vec3 eye = Hands.of(caster);
			Sfx.frost(level, eye, 0.4, EYE_AMBER);
			Sfx.burst(level, eye, 0.35, EYE_AMBER);
			String coming = coming(level);
			// Only a clear reading gives a clearing sky; rain and storm both give cloud.
			Sfx.sky(level, at, "clear".equals(coming) ? Screen.Grade.CLEARING
					: Screen.Grade.CLOUD, 40.0, 48.0, EYE_AMBER, 80);
			level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11737_, SoundSource.PLAYERS, 0.6f, 1.8f);
			if (caster instanceof ServerPlayer wright)
				wright.m_5661_(Component.m_237115_("message.inkwright.weather_eye."
						+ coming(level)), false);
		}
	}

	/** What the level's weather is now: thunder is the storm, any rain the rain, else clear. */
	public static String coming(ServerLevel level) {
		// Thunder is tested first, so a storm is never reported as plain rain.
		if (level.m_46470_())
			return "storm";
		if (level.m_46471_())
			return "rain";
		return "clear";
	}

	/* ——— Snowline: a lasting grade of snow ——— */

	/** The footprint: a ball of falling snow about the cast point. */
	private static final class Snowline implements SpellEffects.Effect {

		static final int REACH = 8;
		/** Two minutes of standing line. */
		static final int STANDING = 2400;
		/** Ticks between snowfalls. */
		static final int BEAT = 40;

		@Override
		public void onPlace(ServerLevel level, Player caster, Vec3 at) {
			LINES.add(new Snowing(level.m_46472_(), BlockPos.m_274446_(at),
					level.m_46467_() + STANDING));
			int laid = settle(level, BlockPos.m_274446_(at));
			Sfx.haze(level, at.m_82520_(0, 3, 0), 3.7, SNOWLINE_PALE, 60);
			Sfx.frost(level, at, 2.1, SNOWLINE_PALE);
			level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12482_, SoundSource.BLOCKS, 0.8f, 1.2f);
			count(caster, "message.inkwright.snowline.settled", laid);
		}
	}

	private record Snowing(ResourceKey<Level> dimension, BlockPos at, long until) {}

	private static final List<Snowing> LINES = new ArrayList<>();

	public static int linesFalling() {
		return LINES.size();
	}

	/**
	 * Settle the line over {@code middle}: in each column within reach, lay
	 * a snow layer on the highest open seat over a solid block. Returns the
	 * seats it laid.
	 */
	public static int settle(ServerLevel level, BlockPos middle) {
		try (Sfx.As as = Sfx.as(SNOWLINE)) {
		int laid = 0;
		// Each column is walked downward from y = +8, so the first seat that qualifies is the
		// highest one. The break below then leaves the column.
		for (int x = -Snowline.REACH; x <= Snowline.REACH; x++)
			for (int z = -Snowline.REACH; z <= Snowline.REACH; z++)
				for (int y = Snowline.REACH; y >= -Snowline.REACH; y--) {
					BlockPos seat = middle.m_7918_(x, y, z);
					// The first seat that is not air is the column's top within reach; nothing is
					// laid beneath it, so caves, roofs and existing snow end the column.
					if (!level.m_8055_(seat).m_60795_())
						break;
					// Squared distance against 8 × 8 = 64 keeps the footprint a ball. At x = 8, z
					// = 0 only y = 0 passes, so edge columns can only take snow at the cast
					// height.
					if (seat.m_123331_(middle) > Snowline.REACH * Snowline.REACH)
						continue;
					// A seat already holding a layer is not open. Later beats stop at it and do
					// not deepen the snow in that column.
					if (!level.m_8055_(seat.m_7495_()).m_60804_(level, seat.m_7495_()))
						continue;
					level.m_7731_(seat, Blocks.f_50125_.m_49966_(), 2);
					Sfx.burst(level, Vec3.m_82512_(seat), 0.15, SNOWLINE_PALE);
					laid++;
					break; // one layer per column
				}
		return laid;
		}
	}

	/* ——— Levee: a held bank of earth ——— */

	/** Raises two banks along the caster's squared aim, one to each side of the line. */
	private static final class Levee implements SpellEffects.Effect {

		static final int LENGTH = 12;
		static final int HEIGHT = 2;
		/** The pace the banks are raised at. */
		static final int PACE = 4;
		/** How long the raising's arc is shown. */
		static final int HEAVE_TICKS = 40;

		@Override
		public void onPlace(ServerLevel level, Player caster, Vec3 at) {
			// The aim is squared to an axis, so the banks always run along a block axis.
			Direction along = AfternoonFigures.squared(caster.m_20154_());
			List<BlockPos> banks = banksAlong(level, BlockPos.m_274446_(at), along);
			if (banks.isEmpty()) {
				say(caster, "message.inkwright.levee.no_ground");
				return;
			}
			// Each seat takes the block beneath it, or dirt over air.
			Toil.over(level, banks.iterator(), PACE, seat -> {
				// Seats are found at cast time and raised later at PACE, so each one is checked
				// again when its turn comes.
				if (!level.m_8055_(seat).m_247087_())
					return; // something came to rest on it; the hand leaves it be
				BlockState under = level.m_8055_(seat.m_7495_());
				Block bank = under.m_60795_() ? Blocks.f_50493_
						: under.m_60734_();
				level.m_7731_(seat, bank.m_49966_(), 2);
				Sfx.burst(level, Vec3.m_82512_(seat), 0.25, LEVEE_EARTH);
			});
			Sfx.arc(level, at.m_82520_(0, 1, 0), at.m_82520_(along.m_122429_() * Levee.LENGTH, 1,
					along.m_122431_() * Levee.LENGTH), LEVEE_EARTH, HEAVE_TICKS, Sfx.Voice.SILENT);
			Sfx.shake(level, at, 0.2F, 4.0, 30);
			Sfx.smoke(level, at, 1.3, LEVEE_EARTH, 40);
			level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_215711_, SoundSource.BLOCKS, 0.9f, 0.8f);
			// This reports the seats found, not the seats actually raised.
			count(caster, "message.inkwright.levee.raised", banks.size());
		}
	}

	/**
	 * The banks' seats along {@code along} from {@code from}: for each step
	 * of the length, the seats two blocks to either side, up to the banks'
	 * height, that can be replaced. Empty when there is nowhere to raise.
	 */
	public static List<BlockPos> banksAlong(ServerLevel level, BlockPos from, Direction along) {
		List<BlockPos> found = new ArrayList<>();
		Direction side = along.m_122427_();
		// `out` runs 0 to 12 inclusive, 13 steps. With two feet each two seats high, that is at
		// most 13 × 2 × 2 = 52 seats.
		for (int out = 0; out <= Levee.LENGTH; out++) {
			BlockPos middle = from.m_5484_(along, out);
			// The feet sit two blocks to either side of the line, leaving a three-block channel
			// between the banks.
			for (BlockPos foot : List.of(middle.m_5484_(side, 2), middle.m_5484_(side.m_122424_(), 2)))
				for (int up = 0; up < Levee.HEIGHT; up++) {
					BlockPos seat = foot.m_6630_(up);
					if (level.m_8055_(seat).m_247087_())
						found.add(seat.m_7949_());
				}
		}
		return found;
	}

	/* ——— Fog: a standing room of white blindness ——— */

	/**
	 * A standing fog anchored where it was cast: every living body in it
	 * but the caster is blinded on each beat while it stands.
	 */
	private static final class Fog implements SpellEffects.Effect {

		/** The reach of the blinding about the cast point. */
		static final int REACH = 10;
		/** A minute of standing fog. */
		static final int STANDING = 1200;
		/** The blinding and mark's pace: once a second. */
		static final int BEAT = 20;

		/** The radius the fog's mark is drawn and watched at. */
		static final double RIM = 5;

		@Override
		public void onPlace(ServerLevel level, Player caster, Vec3 at) {
			// The caster's UUID is kept so the fog spares them and is dropped when they log out.
			Fogged fog = new Fogged(level.m_46472_(), at, caster.m_20148_(),
					level.m_46467_() + STANDING);
			FOGS.add(fog);
			blind(level, at, caster.m_20148_());
			// The mark is shown at once rather than waiting for the next beat, as Hoarfrost,
			// Broken Cloud, Long Drought and Weir also do.
			showFog(level, fog, level.m_46467_());
			Sfx.smoke(level, at.m_82520_(0, 1, 0), 3.1, FOG_WHITE, 60);
			Sfx.frost(level, at, 1.9, FOG_WHITE);
			level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12639_, SoundSource.BLOCKS, 0.7f, 0.5f);
			say(caster, "message.inkwright.fog.risen");
		}
	}

	/** A standing fog: where it stands, whose it is, and when it lifts. */
	private record Fogged(ResourceKey<Level> dimension, Vec3 at, UUID wright, long until) {}

	private static final List<Fogged> FOGS = new ArrayList<>();
	/** The inner radius of the broken cloud's sky mark. */
	private static final double BREAK_SKY = 41.37931034482759;

	public static int fogsStanding() {
		return FOGS.size();
	}

	/**
	 * Blind every other living body in the room about {@code at}: a short
	 * hidden blindness on all but the caster. Returns how many were blinded.
	 */
	public static int blind(ServerLevel level, Vec3 at, UUID wright) {
		int caught = 0;
		for (LivingEntity inside : level.m_45976_(LivingEntity.class, new AABB(at, at).m_82400_(Fog.REACH))) {
			// The caster is matched by UUID rather than by reference, so they are still spared
			// after respawning as a new entity.
			if (inside.m_20148_().equals(wright))
				continue; // blind to all but oneself
			// Forty ticks of blindness, renewed on every 20-tick beat, overlap by one beat. It
			// never lapses while the fog stands, and it wears off within two seconds after the fog
			// ends. The three false flags make it non-ambient, with no particles and no icon.
			inside.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false, false));
			caught++;
		}
		return caught;
	}

	/** A fog's key as a standing mark, from its dimension, place, caster and end. */
	private static int fogKey(Fogged fog) {
		return Sfx.standingKey(fog.dimension(), fog.at(), fog.wright(), fog.until());
	}

	/** Show a held fog's mark for the beat. */
	private static void showFog(ServerLevel level, Fogged fog, long now) {
		int key = fogKey(fog);
		int life = Sfx.standingLife(Fog.BEAT, now, fog.until());
		try (Sfx.As as = Sfx.as(FOG, key, life)) {
			Sfx.haze(level, fog.at(), Fog.RIM, FOG_WHITE, life);
		}
	}

	/* ——— Broken Cloud: a standing hole in the roof ——— */

	/**
	 * A standing break in the cloud over the cast point: lightning from the
	 * sky and trap horses do not arrive under it, rain does not hurt the
	 * water-sensitive under it, and snow rain lays under it while it stands
	 * is cleared back.
	 */
	private static final class BrokenCloud implements SpellEffects.Effect {

		/** The break's horizontal radius. */
		static final int REACH = 24;
		/** Ten minutes of standing break. */
		static final int STANDING = 12000;
		/** The sweep and mark's pace: once a second. */
		static final int BEAT = 20;

		@Override
		public boolean ownsItsVerb() {
			return true;
		}

		@Override
		public void onPlace(ServerLevel level, Player caster, Vec3 at) {
			// The lying map starts empty and fills with the snow found under the break.
			Broken cloud = new Broken(level.m_46472_(), BlockPos.m_274446_(at),
					level.m_46467_() + STANDING, new HashMap<>());
			CLOUDS.add(cloud);
			// At cast time `raining` is passed as false, so nothing is cut on the first sweep.
			// Every column only records the snow already lying there, and that depth becomes the
			// floor later sweeps cut back to.
			keepOpen(level, cloud.at(), cloud.lying(), false,
					top -> rainCanSnowOn(level, top));
			showBreak(level, cloud, level.m_46467_());
			Sfx.shockwave(level, at.m_82520_(0, 4, 0), BrokenCloud.REACH / 2.0, BROKEN_BLUE);
			Sfx.orbit(level, at, Orbit.Look.HALO, 5.7, BROKEN_BLUE, 60);
			Sfx.haze(level, at.m_82520_(0, 6, 0), 2.3, BROKEN_BLUE, 60);
			level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11737_, SoundSource.WEATHER, 1.0f, 0.8f);
			say(caster, "message.inkwright.broken_cloud.open");
		}
	}

	/** A break's key as a standing mark, from its dimension, place and end. */
	private static int breakKey(Broken cloud) {
		return Sfx.standingKey(cloud.dimension(), cloud.at(), cloud.until());
	}

	private static Vec3 breakAt(Broken cloud) {
		return Vec3.m_82539_(cloud.at());
	}

	/** Show a held break's sky mark for the beat. */
	private static void showBreak(ServerLevel level, Broken cloud, long now) {
		int key = breakKey(cloud);
		int life = Sfx.standingLife(BrokenCloud.BEAT, now, cloud.until());
		try (Sfx.As as = Sfx.as(BROKEN_CLOUD, key, life)) {
			Sfx.sky(level, breakAt(cloud), Screen.Grade.CLEARING,
					BREAK_SKY, 48.0, BROKEN_BLUE, life);
		}
	}

	/**
	 * A held break: where it stands, when it lapses, and the snow layers
	 * last seen lying on each top seat under it, keyed by packed position.
	 */
	private record Broken(ResourceKey<Level> dimension, BlockPos at, long until, Map<Long, Integer> lying) {}

	private static final List<Broken> CLOUDS = new ArrayList<>();

	public static int cloudsBroken() {
		return CLOUDS.size();
	}

	public static int cloudBeat() {
		return BrokenCloud.BEAT;
	}

	/** Is {@code seat} within the break's horizontal radius of {@code cloud}? */
	public static boolean underBreak(BlockPos cloud, BlockPos seat) {
		// Height is ignored. The break is a vertical cylinder of radius 24 (24 × 24 = 576
		// squared), reaching any height or depth.
		long dx = seat.m_123341_() - cloud.m_123341_(), dz = seat.m_123343_() - cloud.m_123343_();
		return dx * dx + dz * dz <= BrokenCloud.REACH * BrokenCloud.REACH;
	}

	/** Is {@code seat} under any held break in {@code dimension}? */
	public static boolean underAnyBreak(ResourceKey<Level> dimension, BlockPos seat) {
		for (Broken cloud : CLOUDS)
			if (cloud.dimension().equals(dimension) && underBreak(cloud.at(), seat))
				return true;
		return false;
	}

	/**
	 * What the cloud keeps out: a lightning bolt with no cause, or a trap
	 * skeleton horse that is not being loaded from disk, arriving under any
	 * held break.
	 */
	public static boolean keepsOut(ResourceKey<Level> dimension, Entity arriving, boolean fromDisk) {
		// Only a bolt with no cause counts as coming from the sky; one with a cause is let
		// through.
		boolean sky = arriving instanceof LightningBolt bolt
				&& bolt.m_147158_() == null;
		// Horses loaded from disk are let through, so trap horses saved before the break still
		// load.
		boolean trap = !fromDisk && arriving instanceof SkeletonHorse horse
				&& horse.m_30919_();
		return (sky || trap) && underAnyBreak(dimension, arriving.m_20183_());
	}

	@SubscribeEvent
	public static void onSkyStrikes(EntityJoinLevelEvent event) {
		// This fires for every entity joining a level, so the lookup only runs on the server and
		// only while some break stands.
		if (event.getLevel() instanceof ServerLevel level && !CLOUDS.isEmpty()) {
			if (keepsOut(level.m_46472_(), event.getEntity(), event.loadedFromDisk()))
				event.setCanceled(true);
		}
	}

	/**
	 * Whether a water-sensitive body is being hurt by rain rather than by
	 * standing in water, under a held break.
	 */
	public static boolean rainedOff(LivingEntity struck) {
		// A body standing in water is left alone even under a break; only the rain case is
		// cancelled.
		return struck.m_6126_() && !struck.m_20072_()
				&& underAnyBreak(struck.m_9236_().m_46472_(), struck.m_20183_());
	}

	@SubscribeEvent
	public static void onRainedOn(LivingAttackEvent event) {
		// Only drowning damage on the server is considered.
		LivingEntity struck = event.getEntity();
		// Client-side levels and other damage types return before any break lookup.
		if (struck.m_9236_().m_5776_() || CLOUDS.isEmpty()
				|| !event.getSource().m_276093_(DamageTypes.f_268722_))
			return;
		if (rainedOff(struck))
			event.setCanceled(true);
	}

	/**
	 * Keep a break open over {@code at}: for every loaded column under it,
	 * read the snow layers on the top seat. While it rains, snow deeper than
	 * was recorded there is cut back to the recorded depth (or cleared),
	 * unless a live snowline covers the seat or rain there would not fall as
	 * snow; otherwise the depth found is recorded. Returns the seats cut back.
	 */
	public static int keepOpen(ServerLevel level, BlockPos at, Map<Long, Integer> lying,
			boolean raining, Predicate<BlockPos> rainSnows) {
		int cleared = 0;
		for (int x = -BrokenCloud.REACH; x <= BrokenCloud.REACH; x++)
			for (int z = -BrokenCloud.REACH; z <= BrokenCloud.REACH; z++) {
				BlockPos seat = at.m_7918_(x, 0, z);
				if (!underBreak(at, seat) || !level.m_46805_(seat))
					continue;
				// Depth is read only at the motion-blocking top of the column. The record is keyed
				// by that top's packed position, so the key moves when the top changes height.
				BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING, seat);
				BlockState state = level.m_8055_(top);
				// Any block other than a snow layer counts as zero layers.
				int layers = state.m_60713_(Blocks.f_50125_)
						? state.m_61143_(SnowLayerBlock.f_56581_) : 0;
				long key = top.m_121878_();
				int was = lying.getOrDefault(key, 0);
				// Snow is cut only when all four hold: it is raining now, the top carries more
				// layers than recorded, no live snowline covers the column, and rain there would
				// land as snow. Recorded 2 and found 5 sets the top back to 2 layers. Recorded 0
				// clears the snow to air.
				if (raining && layers > was && !snowlineOver(level, seat)
						&& rainSnows.test(top)) {
					level.m_7731_(top, was == 0 ? Blocks.f_50016_.m_49966_()
							: state.m_61124_(SnowLayerBlock.f_56581_, was),
							2);
					cleared++;
				} else if (layers == 0) {
					lying.remove(key);
				} else {
					lying.put(key, layers);
				}
			}
		return cleared;
	}

	/** Whether a live snowline in the level covers the column of {@code near}. */
	private static boolean snowlineOver(ServerLevel level, BlockPos near) {
		long now = level.m_46467_();
		for (Snowing line : LINES) {
			// Only horizontal distance counts here, against radius 8, though settle lays snow in a
			// ball. A line still counts through its `until` tick, even if fallSnow has not yet
			// dropped it.
			long dx = near.m_123341_() - line.at().m_123341_(), dz = near.m_123343_() - line.at().m_123343_();
			if (line.dimension().equals(level.m_46472_()) && now <= line.until()
					&& dx * dx + dz * dz <= Snowline.REACH * Snowline.REACH)
				return true;
		}
		return false;
	}

	/**
	 * Whether rain falling on {@code top} would lay snow: the biome is too
	 * cold to rain there and the block light is below ten.
	 */
	public static boolean rainCanSnowOn(ServerLevel level, BlockPos top) {
		// Both conditions must hold. A biome that rains there, or block light of 10 or more, means
		// snow on that top is never cut back.
		return !level.m_204166_(top).m_203334_().m_198906_(top)
				&& level.m_45517_(LightLayer.BLOCK, top) < 10;
	}

	/**
	 * Record snow placed on a column's top seat under a held break, so the
	 * sweep keeps it rather than clearing it.
	 */
	@SubscribeEvent
	public static void onSnowLaid(VanillaGameEvent event) {
		// This fires for every matching game event. The empty-list and event-kind checks come
		// before any block or heightmap read.
		if (CLOUDS.isEmpty() || event.getVanillaEvent() != GameEvent.f_157797_
				|| !(event.getLevel() instanceof ServerLevel level))
			return;
		BlockState laid = event.getContext().f_223712_();
		if (laid == null || !laid.m_60713_(Blocks.f_50125_))
			return;
		BlockPos seat = BlockPos.m_274446_(event.getEventPosition());
		// Only snow laid on the column's top seat is recorded.
		if (!level.m_5452_(Heightmap.Types.MOTION_BLOCKING, seat).equals(seat))
			return;
		for (Broken cloud : CLOUDS)
			if (cloud.dimension().equals(level.m_46472_()) && underBreak(cloud.at(), seat))
				cloud.lying().put(seat.m_121878_(), laid.m_61143_(
						SnowLayerBlock.f_56581_));
	}

	/** Keep every held break in {@code level} open. Returns the seats cut back. */
	public static int keepCloudsOpen(ServerLevel level, boolean raining,
			Predicate<BlockPos> rainSnows) {
		int cleared = 0;
		// A column under two overlapping breaks is checked by each, against each break's own
		// record.
		for (Broken cloud : CLOUDS)
			if (cloud.dimension().equals(level.m_46472_()))
				cleared += keepOpen(level, cloud.at(), cloud.lying(), raining, rainSnows);
		return cleared;
	}

	/* ——— Spring Head: the well in the stone ——— */

	/** Sets a water source on the seat above the touched block. */
	private static final class SpringHead implements SpellEffects.Effect {

		@Override
		public boolean ownsItsVerb() {
			return true;
		}

		@Override
		public void onPlace(ServerLevel level, Player caster, Vec3 at) {
			BlockPos seat = DiggingFigures.touched(level, at);
			if (seat == null) {
				say(caster, "message.inkwright.spring_head.no_stone");
				return;
			}
			// The water goes on the seat above the touched block, and only if that seat can be
			// replaced.
			BlockPos head = seat.m_7494_();
			if (!level.m_8055_(head).m_247087_()) {
				say(caster, "message.inkwright.spring_head.no_room");
				return;
			}
			// A full update, so the new source starts flowing at once.
			level.m_7731_(head, Blocks.f_49990_.m_49966_(), 3);
			Sfx.burst(level, Vec3.m_82512_(head), 0.5, SPRING_GREEN);
			Sfx.frost(level, Vec3.m_82512_(head), 0.9, SPRING_GREEN);
			Sfx.orbit(level, Vec3.m_82512_(head), Orbit.Look.SWELL, 1.3, SPRING_GREEN, 40);
			level.m_5594_(null, head, SoundEvents.f_12540_, SoundSource.BLOCKS, 1.0f, 1.3f);
			say(caster, "message.inkwright.spring_head.risen");
		}
	}

	/* ——— Long Drought: a standing dry ground ——— */

	/** Clears the water within {@code REACH} and leaves a standing dry mark. */
	private static final class LongDrought implements SpellEffects.Effect {

		static final int REACH = 10;
		/** Twenty minutes of standing drought. */
		static final int STANDING = 24000;
		/** The drying's pace. */
		static final int PACE = 40;

		@Override
		public void onPlace(ServerLevel level, Player caster, Vec3 at) {
			Dry drought = new Dry(level.m_46472_(), BlockPos.m_274446_(at),
					level.m_46467_() + STANDING);
			// The drought is held from cast time, while the water is still being dried at PACE.
			// The count reported is the seats found.
			DROUGHTS.add(drought);
			List<BlockPos> wet = springsIn(level, BlockPos.m_274446_(at));
			Toil.over(level, wet.iterator(), PACE, seat -> {
				if (!WaterFigures.isWater(level, seat))
					return; // already gone since it was found
				level.m_7731_(seat, Blocks.f_50016_.m_49966_(), 2);
				Sfx.burst(level, Vec3.m_82512_(seat), 0.15, DROUGHT_OCHRE);
			});
			Sfx.shockwave(level, at, LongDrought.REACH, DROUGHT_OCHRE);
			WeatherFigures.showDrought(level, drought, level.m_46467_());
			Sfx.haze(level, at, 2.1, DROUGHT_OCHRE, 60);
			level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11937_, SoundSource.BLOCKS, 0.9f, 0.4f);
			count(caster, "message.inkwright.long_drought.dried", wet.size());
		}
	}

	private record Dry(ResourceKey<Level> dimension, BlockPos at, long until) {}

	/** A drought's key as a standing mark, from its dimension, place and end. */
	private static int droughtKey(Dry dry) {
		return Sfx.standingKey(dry.dimension(), dry.at(), dry.until());
	}

	/** Show a standing drought's ground mark for the beat. */
	private static void showDrought(ServerLevel level, Dry dry, long now) {
		int key = droughtKey(dry);
		int life = Sfx.standingLife(LOOK_BEAT, now, dry.until());
		try (Sfx.As as = Sfx.as(LONG_DROUGHT, key, life)) {
			Sfx.decal(level, Vec3.m_82539_(dry.at()), Sfx.UP, LongDrought.REACH, Ground.MUD,
					DROUGHT_OCHRE, life);
		}
	}

	/** Drop every drought whose time is out, and take down its mark. */
	private static void endDroughts(MinecraftServer server, long now) {
		Iterator<Dry> holding = DROUGHTS.iterator();
		while (holding.hasNext()) {
			Dry dry = holding.next();
			if (now <= dry.until())
				continue;
			holding.remove();
			ServerLevel level = server.m_129880_(dry.dimension());
			if (level != null)
				Sfx.unstand(level, Vec3.m_82539_(dry.at()), LONG_DROUGHT, droughtKey(dry), LongDrought.REACH);
		}
	}

	/** Drop droughts that are out or whose level is gone, and show the rest where watched. */
	public static void holdDroughts(MinecraftServer server, long now) {
		Iterator<Dry> holding = DROUGHTS.iterator();
		while (holding.hasNext()) {
			Dry dry = holding.next();
			ServerLevel level = server.m_129880_(dry.dimension());
			// endDroughts also drops lapsed droughts on every tick. Whichever runs first removes
			// the drought and takes down its mark.
			if (level == null || now > dry.until()) {
				holding.remove();
				if (level != null)
					Sfx.unstand(level, Vec3.m_82539_(dry.at()), LONG_DROUGHT, droughtKey(dry), LongDrought.REACH);
				continue;
			}
			if (Sfx.watched(level, Vec3.m_82539_(dry.at()), LongDrought.REACH))
				showDrought(level, dry, now);
		}
	}

	private static final List<Dry> DROUGHTS = new ArrayList<>();

	public static int droughtsHolding() {
		return DROUGHTS.size();
	}

	/** Is {@code seat} within the drought's radius of {@code drought}? */
	public static boolean parched(BlockPos drought, BlockPos seat) {
		return drought.m_123331_(seat) <= LongDrought.REACH * LongDrought.REACH;
	}

	/** The water seats within the drought's radius of {@code middle}. */
	public static List<BlockPos> springsIn(ServerLevel level, BlockPos middle) {
		List<BlockPos> found = new ArrayList<>();
		for (int x = -LongDrought.REACH; x <= LongDrought.REACH; x++)
			for (int y = -LongDrought.REACH; y <= LongDrought.REACH; y++)
				for (int z = -LongDrought.REACH; z <= LongDrought.REACH; z++) {
					BlockPos seat = middle.m_7918_(x, y, z);
					// This is a squared distance against 10 × 10 = 100, over the 21 × 21 × 21 =
					// 9261 seats of the cube.
					if (parched(middle, seat) && WaterFigures.isWater(level, seat))
						found.add(seat.m_7949_());
				}
		return found;
	}

	/* ——— Slush: half-thawed ice ——— */

	/** Softens the frozen seats within {@code REACH}. */
	private static final class Slush implements SpellEffects.Effect {

		static final int REACH = 8;
		/** The softening's pace. */
		static final int PACE = 40;

		@Override
		public void onPlace(ServerLevel level, Player caster, Vec3 at) {
			List<BlockPos> cold = WaterFigures.frozenIn(level, BlockPos.m_274446_(at));
			if (cold.isEmpty()) {
				say(caster, "message.inkwright.slush.nothing");
				return;
			}
			Toil.over(level, cold.iterator(), PACE, seat -> {
				if (!WaterFigures.frozen(level, seat))
					return; // thawed since it was found; nothing held there now
				level.m_7731_(seat, Blocks.f_152499_.m_49966_(), 2);
				Sfx.smoke(level, Vec3.m_82512_(seat), 0.2, SLUSH_GREY, 10);
			});
			Sfx.shockwave(level, at, 8.0, SLUSH_GREY);
			Sfx.haze(level, at, 1.5, SLUSH_GREY, 40);
			Sfx.orbit(level, at, Orbit.Look.WEAVE, 2.5, SLUSH_GREY, 40);
			level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12474_, SoundSource.BLOCKS, 0.9f, 0.7f);
			count(caster, "message.inkwright.slush.softened", cold.size());
		}
	}

	/* ——— Weir: a standing gate across the drift ——— */

	/**
	 * A standing weir along the caster's squared aim, anchored where it was
	 * cast: anything moving back against its direction near it is turned.
	 */
	private static final class Weir implements SpellEffects.Effect {

		/** The weir's length along its direction. */
		static final int LENGTH = 10;
		/** Two minutes of standing weir. */
		static final int STANDING = 2400;
		/** Ticks between turnings. */
		static final int BEAT = 10;

		@Override
		public void onPlace(ServerLevel level, Player caster, Vec3 at) {
			Direction along = AfternoonFigures.squared(caster.m_20154_());
			// The direction is squared to an axis at cast time and stays fixed for the weir's
			// life. It is also part of the weir's key.
			Gate weir = new Gate(level.m_46472_(), BlockPos.m_274446_(at), along,
					level.m_46467_() + STANDING);
			WEIRS.add(weir);

			WeatherFigures.showWeir(level, weir, level.m_46467_());
			Sfx.frost(level, at, 1.3, WEIR_TEAL);
			Sfx.orbit(level, at, Orbit.Look.TEETH, 2.1, WEIR_TEAL, 60);
			level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12017_, SoundSource.BLOCKS, 0.8f, 0.7f);
			say(caster, "message.inkwright.weir.set");
		}
	}

	private record Gate(ResourceKey<Level> dimension, BlockPos at, Direction along, long until) {}

	private static final List<Gate> WEIRS = new ArrayList<>();

	public static int weirsStanding() {
		return WEIRS.size();
	}

	/**
	 * Turn back every entity within six blocks of the weir's middle, five
	 * blocks along it, whose horizontal motion runs against {@code along}:
	 * its horizontal motion is reversed. Returns how many were turned.
	 */
	public static int gate(ServerLevel level, BlockPos at, Direction along) {
		Vec3 way = new Vec3(along.m_122429_(), 0, along.m_122431_());
		// The gate's box is centred 5 blocks along the weir from the cast block's centre, with
		// half-width 6. Along the weir it covers from 1 behind that centre to 11 ahead.
		Vec3 middle = Vec3.m_82512_(at).m_82549_(way.m_82490_(5.0));
		int turned = 0;
		for (Entity drifting : level.m_45976_(Entity.class, new AABB(middle, middle).m_82400_(6.0))) {
			Vec3 step = drifting.m_20184_();
			// Only horizontal motion with a negative dot product against the weir's direction is
			// turned. With the weir facing east, motion (-0.3, 0, 0.1) gives -0.3 and becomes
			// (0.3, 0, -0.1). Motion straight across gives 0 and passes.
			if (step.m_165925_() < 1e-6 || step.m_82526_(way) >= 0)
				continue; // only what moves back against the weir
			drifting.m_20256_(new Vec3(-step.f_82479_, step.f_82480_, -step.f_82481_));
			drifting.f_19864_ = true;
			turned++;
		}
		return turned;
	}

	/** A weir's key as a standing mark, from its dimension, place, direction and end. */
	private static int weirKey(Gate weir) {
		// The direction is part of the key, so weirs cast on one seat on the same tick but aimed
		// differently keep separate marks.
		return Sfx.standingKey(weir.dimension(), weir.at(), weir.along(), weir.until());
	}

	/** Where a weir's mark starts: a little above the cast seat's floor. */
	private static Vec3 weirFrom(Gate weir) {
		// The same point is used to draw, watch and take down the mark, so the three agree.
		return Vec3.m_82539_(weir.at()).m_82520_(0, 0.6, 0);
	}

	/** Show a weir's line along its length for the beat. */
	private static void showWeir(ServerLevel level, Gate weir, long now) {
		int key = weirKey(weir);
		int life = Sfx.standingLife(LOOK_BEAT, now, weir.until());
		Vec3 from = weirFrom(weir);
		Vec3 to = from.m_82520_(weir.along().m_122429_() * Weir.LENGTH, 0,
				weir.along().m_122431_() * Weir.LENGTH);
		try (Sfx.As as = Sfx.as(WEIR, key, life)) {
			Sfx.arc(level, from, to, WEIR_TEAL);
		}
	}

	/* ——— the server's beat ——— */

	/**
	 * Whether a mark held every {@code beat} ticks is shown on this tick,
	 * so it is shown about once a second, spread by {@code key}.
	 */
	private static boolean shownThisBeat(long now, int beat, int key) {
		// This turns a tick into a beat index and a count of beats per second. For the weir's
		// 10-tick beat at tick 1234, the index is floorDiv(1234, 10) = 123 and the count is 20 /
		// 10 = 2. Integer division makes the count 0 for any beat above 20.
		return Sfx.onBeat(Math.floorDiv(now, (long) beat), 20 / beat, key);
	}

	/** Expire and hold every standing weather effect, each at its own pace. */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// This runs once per tick: the START phase returns here, and `now` is read once and passed
		// to every hold below.
		if (event.phase != TickEvent.Phase.END)
			return;
		MinecraftServer server = event.getServer();
		long now = server.m_129783_().m_46467_();
		// Droughts are expired on every tick, but holdDroughts only runs on every twentieth.
		if (!DROUGHTS.isEmpty())
			endDroughts(server, now);
		if (!DROUGHTS.isEmpty() && server.m_129921_() % LOOK_BEAT == 0)
			holdDroughts(server, now);
		// Breaks are expired every tick and before holdClouds. holdClouds never checks `until`
		// itself, so this order keeps a lapsed break from being swept or shown.
		if (!CLOUDS.isEmpty())
			endBreaks(server, now);
		// `% BEAT == 0` picks one tick in each BEAT: every 20th for rime, fog and break, every
		// 40th for snowline, every 10th for weir.
		if (!RIMES.isEmpty() && server.m_129921_() % Hoarfrost.BEAT == 0)
			holdRimes(server, now);
		if (!LINES.isEmpty() && server.m_129921_() % Snowline.BEAT == 0)
			fallSnow(server, now);
		if (!FOGS.isEmpty() && server.m_129921_() % Fog.BEAT == 0)
			holdFogs(server, now);
		if (!WEIRS.isEmpty() && server.m_129921_() % Weir.BEAT == 0)
			holdWeirs(server, now);
		if (!CLOUDS.isEmpty() && server.m_129921_() % BrokenCloud.BEAT == 0)
			holdClouds(server);
		if (!STEERED.isEmpty())
			turnSteered(server, now);
	}

	/** Keep every break open in each dimension that has one, and show the watched ones. */
	private static void holdClouds(MinecraftServer server) {
		// Each dimension is swept once, because keepCloudsOpen already walks every break in it.
		// Looping over the breaks here would sweep a dimension once per break it holds.
		for (ResourceKey<Level> dimension : CLOUDS.stream().map(Broken::dimension).distinct().toList()) {
			ServerLevel level = server.m_129880_(dimension);
			if (level != null)
				keepCloudsOpen(level, level.m_46471_(),
						top -> WeatherFigures.rainCanSnowOn(level, top));
		}
		long now = server.m_129783_().m_46467_();
		for (Broken cloud : CLOUDS) {
			ServerLevel level = server.m_129880_(cloud.dimension());
			// Marks are redrawn only where watched; the sweep above runs either way.
			if (level != null && Sfx.watched(level, breakAt(cloud), BrokenCloud.REACH))
				showBreak(level, cloud, now);
		}
	}

	/** Drop every break whose time is out, and take down its mark. */
	private static void endBreaks(MinecraftServer server, long now) {
		Iterator<Broken> holding = CLOUDS.iterator();
		while (holding.hasNext()) {
			Broken cloud = holding.next();
			if (now <= cloud.until())
				continue;
			holding.remove();
			ServerLevel level = server.m_129880_(cloud.dimension());
			if (level != null)
				Sfx.unstand(level, breakAt(cloud), BROKEN_CLOUD, breakKey(cloud),
						BrokenCloud.REACH);
		}
	}

	/** Drop rimes that are out or whose level is gone; quench and show the rest where loaded. */
	public static void holdRimes(MinecraftServer server, long now) {
		Iterator<Rimed> holding = RIMES.iterator();
		while (holding.hasNext()) {
			Rimed rime = holding.next();
			ServerLevel level = server.m_129880_(rime.dimension());
			if (level == null || now > rime.until()) {
				holding.remove();
				if (level != null)
					Sfx.unstand(level, rimeAt(rime), HOARFROST, rimeKey(rime), Hoarfrost.REACH);
				continue;
			}
			// An unloaded rime is neither quenched nor shown, but its time still runs out.
			if (level.m_46805_(rime.at())) {
				quench(level, rime.at());
				if (Sfx.watched(level, rimeAt(rime), Hoarfrost.REACH))
					showRime(level, rime, now);
			}
		}
	}

	/** Drop lines that are out or whose level is gone; let the rest fall where loaded. */
	private static void fallSnow(MinecraftServer server, long now) {
		Iterator<Snowing> falling = LINES.iterator();
		while (falling.hasNext()) {
			Snowing line = falling.next();
			ServerLevel level = server.m_129880_(line.dimension());
			if (level == null || now > line.until()) {
				falling.remove();
				continue;
			}
			if (level.m_46805_(line.at()))
				settle(level, line.at());
		}
	}

	/** Drop fogs that are out or whose level is gone; blind and show the rest. */
	public static void holdFogs(MinecraftServer server, long now) {
		Iterator<Fogged> standing = FOGS.iterator();
		while (standing.hasNext()) {
			Fogged fog = standing.next();
			ServerLevel level = server.m_129880_(fog.dimension());
			if (level == null || now > fog.until()) {
				standing.remove();
				if (level != null)
					Sfx.unstand(level, fog.at(), FOG, fogKey(fog), Fog.RIM);
				continue;
			}
			int key = fogKey(fog);
			int life = Sfx.standingLife(Fog.BEAT, now, fog.until());
			// The blinding runs under the same figure, key and life that showFog uses for the
			// mark.
			try (Sfx.As as = Sfx.as(FOG, key, life)) {
				blind(level, fog.at(), fog.wright());
			}
			if (Sfx.watched(level, fog.at(), Fog.RIM))
				showFog(level, fog, now);
		}
	}

	/** Drop weirs that are out or whose level is gone; turn and show the rest where loaded. */
	public static void holdWeirs(MinecraftServer server, long now) {
		Iterator<Gate> standing = WEIRS.iterator();
		while (standing.hasNext()) {
			Gate weir = standing.next();
			ServerLevel level = server.m_129880_(weir.dimension());
			if (level == null || now > weir.until()) {
				standing.remove();
				if (level != null)
					Sfx.unstand(level, weirFrom(weir), WEIR, weirKey(weir), Weir.LENGTH);
				continue;
			}
			// A weir in an unloaded area neither turns nor is shown, but its time still runs.
			if (!level.m_46805_(weir.at()))
				continue;
			gate(level, weir.at(), weir.along());
			// Turning happens on every 10-tick beat. The mark is redrawn only when shownThisBeat
			// picks this beat and the weir is watched.
			if (shownThisBeat(now, Weir.BEAT, weirKey(weir)) && Sfx.watched(level, weirFrom(weir), Weir.LENGTH)) {
				showWeir(level, weir, now);
			}
		}
	}

	/** Drop the fogs a departing player cast, and take down their marks. */
	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// A fog lasts only while its caster stays connected. Their fogs in every dimension are
		// dropped here.
		UUID gone = event.getEntity().m_20148_();
		MinecraftServer server = event.getEntity().m_20194_();
		Iterator<Fogged> standing = FOGS.iterator();
		while (standing.hasNext()) {
			Fogged fog = standing.next();
			if (!fog.wright().equals(gone))
				continue;
			standing.remove();
			// With no server, the fog is still dropped, but no mark is taken down.
			ServerLevel level = server == null ? null : server.m_129880_(fog.dimension());
			if (level != null)
				Sfx.unstand(level, fog.at(), FOG, fogKey(fog), Fog.RIM);
		}
	}

	/** Drop every standing effect when the server stops, so none carries into the next world. */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		forgetAll();
	}

	/** Drop every standing effect. */
	public static void forgetAll() {
		RIMES.clear();
		LINES.clear();
		FOGS.clear();
		CLOUDS.clear();
		DROUGHTS.clear();
		WEIRS.clear();
		STEERED.clear();
	}

	private static void say(Player caster, String key) {
		// These messages pass true, where Weather Eye passes false for its chat line. A caster who
		// is not a server player gets nothing.
		if (caster instanceof ServerPlayer wright)
			wright.m_5661_(Component.m_237115_(key), true);
	}

	private static void count(Player caster, String key, int howMany) {
		if (caster instanceof ServerPlayer wright)
			wright.m_5661_(Component.m_237110_(key, howMany), true);
	}
}
