package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.Toil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The deep-mining figures: claims and setts that refuse breaks, soundings,
 * fire-setting, shafts, fluid clearing, ore carts, vein mining, timbering and
 * the wet-level ward, together with the server-side bookkeeping that expires them.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class DeepFigures {

    // ---- the figures' colours ----------------------------------------
    private static final int HARD_SHEEN = -6314316;
    private static final int SOUNDING_BLUE = -8411960;
    private static final int FIRESET_RED = -2858438;
    private static final int RISE_GREY = -7567232;
    private static final int BLACKDAMP_VIOLET = -8753240;
    private static final int CART_IRON = -5196612;
    private static final int DATUM_WHITE = -1511692;
    private static final int VEIN_GOLD = -2575282;
    private static final int TIMBER_BROWN = -6653360;
    private static final int SETT_BLACK = -13751254;
    private static final int WET_GREEN = -10508128;

    private DeepFigures() {}

    public static final Spell HARD_ROCK = ModSpells.register("hard_rock",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_WARD, List.of(ModGlyphs.TEMPER_QUIET),
        List.of(
            // the face
            Stroke.polyline(-0.34f, 0.62f, -0.34f, -0.30f, 0f, -0.62f, 0.34f, -0.30f, 0.34f, 0.62f),
            // its feet set upon the ground
            Stroke.polyline(-0.34f, 0.62f, 0.34f, 0.62f),
            // its dressing
            Stroke.polyline(-0.16f, -0.28f, -0.16f, 0.02f),
            Stroke.polyline(0f, -0.34f, 0f, 0.02f),
            Stroke.polyline(0.16f, -0.28f, 0.16f, 0.02f),
            Stroke.polyline(-0.16f, 0.02f, 0.16f, 0.02f),
            Stroke.polyline(-0.16f, 0.02f, -0.22f, 0.22f),
            Stroke.polyline(0.16f, 0.02f, 0.22f, 0.22f),
            // a holding mark
            Stroke.polyline(-0.90f, 0.72f, 0.90f, 0.72f),
            Stroke.polyline(-0.78f, 0.72f, -0.62f, 0.88f),
            Stroke.polyline(-0.42f, 0.72f, -0.26f, 0.88f),
            Stroke.polyline(0.30f, 0.72f, 0.46f, 0.88f),
            Stroke.polyline(0.66f, 0.72f, 0.82f, 0.88f)));

    public static final Spell SOUNDING = ModSpells.register("sounding",
        ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_EXTEND),
        List.of(
            // the going down
            Stroke.polyline(-0.88f, -0.72f, -0.88f, 0.72f),
            // the sounder
            Stroke.polyline(-0.88f, -0.30f, -0.62f, -0.30f, -0.62f, 0.06f, -0.88f, 0.06f),
            // the bell-sound, widening
            Stroke.arc(-0.60f, -0.12f, 0.24f, 270f, 180f),
            Stroke.arc(-0.60f, -0.12f, 0.44f, 272f, 176f),
            Stroke.arc(-0.60f, -0.12f, 0.70f, 274f, 172f),
            Stroke.arc(-0.60f, -0.12f, 1.02f, 276f, 168f),
            // the touched face
            Stroke.polyline(0.62f, -0.72f, 0.62f, 0.72f),
            Stroke.polyline(0.62f, -0.44f, 0.80f, -0.44f),
            Stroke.polyline(0.62f, 0f, 0.80f, 0f),
            Stroke.polyline(0.62f, 0.44f, 0.80f, 0.44f)));

    public static final Spell FIRESETTING = ModSpells.register("firesetting",
        ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_DELAY),
        List.of(
            // the face
            Stroke.polyline(0.44f, -0.80f, 0.44f, 0.62f),
            // its foot upon the floor
            Stroke.polyline(0.44f, 0.62f, -0.86f, 0.62f),
            // the kerf, climbing the face
            Stroke.polyline(0.44f, -0.30f, 0.26f, -0.06f, 0.40f, 0.14f, 0.22f, 0.40f),
            // the touched ember at the kerf
            Stroke.polyline(0.44f, 0.10f, 0.60f, 0.30f),
            // the fire's flames climbing in it
            Stroke.arc(-0.16f, 0.40f, 0.26f, 200f, 140f),
            Stroke.arc(-0.44f, 0.42f, 0.20f, 200f, 140f),
            Stroke.arc(0.06f, 0.44f, 0.18f, 200f, 140f),
            // the rubble
            Stroke.polyline(-0.16f, 0.14f, -0.10f, -0.06f),
            Stroke.polyline(-0.44f, 0.22f, -0.50f, 0.02f),
            Stroke.polyline(0.06f, 0.26f, 0.12f, 0.08f)));

    public static final Spell RISE = ModSpells.register("rise",
        ModGlyphs.BEARING_RAY, ModGlyphs.VERB_UNMAKE, List.of(ModGlyphs.TEMPER_QUIET),
        List.of(
            // the winding headframe above the shaft
            Stroke.arc(0f, -0.40f, 0.34f, 200f, 140f),
            Stroke.polyline(-0.34f, -0.34f, -0.20f, 0.10f),
            Stroke.polyline(0.34f, -0.34f, 0.20f, 0.10f),
            Stroke.polyline(-0.20f, 0.10f, 0f, -0.06f, 0.20f, 0.10f),
            // the shaft's chevrons, climbing
            Stroke.polyline(-0.26f, 0.36f, 0f, 0.20f, 0.26f, 0.36f),
            Stroke.polyline(-0.32f, 0.62f, 0f, 0.46f, 0.32f, 0.62f),
            // the shaft walls
            Stroke.polyline(-0.20f, 0.10f, -0.26f, 0.36f),
            Stroke.polyline(0.20f, 0.10f, 0.26f, 0.36f),
            // the ground it rose from
            Stroke.polyline(-0.80f, 0.10f, -0.72f, 0.50f),
            Stroke.polyline(-0.88f, -0.20f, -0.80f, 0.16f)));

    public static final Spell BLACKDAMP = ModSpells.register("blackdamp",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE, List.of(),
        List.of(
            // the chamber
            Stroke.polyline(-0.84f, -0.66f, 0.84f, -0.66f),
            Stroke.polyline(-0.84f, 0.66f, 0.84f, 0.66f),
            Stroke.polyline(-0.84f, -0.66f, -0.84f, 0.66f),
            Stroke.polyline(0.84f, -0.66f, 0.84f, 0.66f),
            // the draw, leaving the centre
            Stroke.circle(0f, 0f, 0.18f),
            Stroke.circle(0f, 0f, 0.38f),
            Stroke.circle(0f, 0f, 0.56f),
            // the battens
            Stroke.polyline(-0.84f, -0.52f, -0.66f, -0.52f),
            Stroke.polyline(0.84f, -0.52f, 0.66f, -0.52f),
            Stroke.polyline(-0.84f, 0.52f, -0.66f, 0.52f),
            Stroke.polyline(0.84f, 0.52f, 0.66f, 0.52f),
            // the brattices at the mouths
            Stroke.polyline(-0.70f, -0.66f, -0.70f, -0.48f),
            Stroke.polyline(0.70f, -0.66f, 0.70f, -0.48f),
            Stroke.polyline(-0.70f, 0.66f, -0.70f, 0.48f),
            Stroke.polyline(0.70f, 0.66f, 0.70f, 0.48f)));

    public static final Spell ORE_CART = ModSpells.register("ore_cart",
        ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_MOVE, List.of(ModGlyphs.TEMPER_CHAIN),
        List.of(
            // the cart body
            Stroke.polyline(-0.56f, -0.30f, 0.44f, -0.30f, 0.30f, 0.26f, -0.42f, 0.26f, -0.56f, -0.30f),
            Stroke.polyline(-0.42f, 0.26f, -0.42f, 0.42f),
            Stroke.polyline(0.30f, 0.26f, 0.30f, 0.42f),
            // its wheels
            Stroke.circle(-0.30f, 0.52f, 0.14f),
            Stroke.circle(0.18f, 0.52f, 0.14f),
            // the rail and its sleepers
            Stroke.polyline(-0.88f, 0.70f, 0.88f, 0.70f),
            Stroke.polyline(-0.72f, 0.62f, -0.72f, 0.78f),
            Stroke.polyline(-0.24f, 0.62f, -0.24f, 0.78f),
            Stroke.polyline(0.24f, 0.62f, 0.24f, 0.78f),
            Stroke.polyline(0.72f, 0.62f, 0.72f, 0.78f),
            // the line it runs along
            Stroke.polyline(0.44f, -0.10f, 0.86f, -0.10f),
            Stroke.polyline(0.86f, -0.10f, 0.74f, -0.24f),
            // the load
            Stroke.polyline(-0.30f, -0.14f, 0.06f, -0.14f)));

    public static final Spell BEDROCK_SENSE = ModSpells.register("bedrock_sense",
        ModGlyphs.BEARING_SELF, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_EXTEND),
        List.of(
            // the sounding rod
            Stroke.polyline(-0.10f, -0.80f, -0.10f, 0.66f),
            Stroke.polyline(0.10f, -0.80f, 0.10f, 0.66f),
            // its marks
            Stroke.polyline(-0.10f, -0.52f, 0.10f, -0.52f),
            Stroke.polyline(-0.10f, -0.16f, 0.10f, -0.16f),
            Stroke.polyline(-0.10f, 0.20f, 0.10f, 0.20f),
            Stroke.polyline(-0.30f, -0.52f, -0.10f, -0.52f),
            Stroke.polyline(-0.34f, 0.20f, -0.10f, 0.20f),
            // the floor it reaches
            Stroke.polyline(-0.62f, 0.66f, 0.62f, 0.66f),
            Stroke.polyline(-0.50f, 0.66f, -0.36f, 0.82f),
            Stroke.polyline(0.36f, 0.66f, 0.50f, 0.82f)));

    public static final Spell STOPE = ModSpells.register("stope",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE, List.of(ModGlyphs.TEMPER_SPLIT),
        List.of(
            // the deposit's seams
            Stroke.polyline(-0.90f, -0.34f, -0.44f, -0.06f, -0.10f, -0.40f, 0.34f, -0.12f, 0.90f, -0.42f),
            Stroke.polyline(-0.90f, -0.06f, -0.44f, 0.22f, -0.10f, -0.12f, 0.34f, 0.16f, 0.90f, -0.14f),
            // the stopes' lifts
            Stroke.polyline(-0.74f, 0.42f, -0.60f, 0.60f),
            Stroke.polyline(-0.42f, 0.36f, -0.28f, 0.54f),
            Stroke.polyline(-0.10f, 0.44f, 0.04f, 0.62f),
            Stroke.polyline(0.22f, 0.36f, 0.36f, 0.54f),
            Stroke.polyline(0.54f, 0.44f, 0.68f, 0.62f),
            // the worked-over steps above
            Stroke.polyline(-0.74f, -0.70f, -0.60f, -0.52f),
            Stroke.polyline(-0.10f, -0.74f, 0.04f, -0.56f),
            Stroke.polyline(0.54f, -0.70f, 0.68f, -0.52f)));

    public static final Spell TIMBERING = ModSpells.register("timbering",
        ModGlyphs.BEARING_RAY, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_EXTEND),
        List.of(
            // two timber posts, seen along the way in
            Stroke.polyline(-0.86f, 0.74f, -0.86f, -0.44f),
            Stroke.polyline(0.86f, 0.74f, 0.86f, -0.44f),
            Stroke.polyline(-0.86f, -0.44f, 0.86f, -0.44f),
            Stroke.polyline(-0.86f, -0.58f, 0.86f, -0.58f),
            Stroke.polyline(-0.52f, 0.74f, -0.52f, -0.18f),
            Stroke.polyline(0.52f, 0.74f, 0.52f, -0.18f),
            Stroke.polyline(-0.52f, -0.18f, 0.52f, -0.18f),
            Stroke.polyline(-0.52f, -0.30f, 0.52f, -0.30f),
            // a rung between
            Stroke.polyline(-0.26f, 0.74f, -0.26f, 0.04f),
            Stroke.polyline(0.26f, 0.74f, 0.26f, 0.04f),
            Stroke.polyline(-0.26f, 0.04f, 0.26f, 0.04f),
            Stroke.polyline(-0.26f, -0.06f, 0.26f, -0.06f),
            // the ground held up above
            Stroke.polyline(-0.86f, 0.74f, 0.86f, 0.74f),
            // and the centre held open between
            Stroke.polyline(-0.10f, 0.28f, 0.10f, 0.28f)));

    public static final Spell SETT = ModSpells.register("sett",
        ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND, List.of(),
        List.of(
            // the marked block
            Stroke.polyline(-0.50f, -0.50f, 0.50f, -0.50f, 0.50f, 0.50f, -0.50f, 0.50f, -0.50f, -0.50f),
            // its deep knapped bezel
            Stroke.polyline(-0.66f, -0.66f, 0.66f, -0.66f, 0.66f, 0.66f, -0.66f, 0.66f, -0.66f, -0.66f),
            Stroke.polyline(-0.66f, -0.66f, -0.50f, -0.50f),
            Stroke.polyline(0.66f, -0.66f, 0.50f, -0.50f),
            Stroke.polyline(-0.66f, 0.66f, -0.50f, 0.50f),
            Stroke.polyline(0.66f, 0.66f, 0.50f, 0.50f),
            // the mark raised within
            Stroke.polyline(-0.26f, -0.26f, 0.26f, -0.26f),
            Stroke.polyline(-0.26f, 0.26f, 0.26f, 0.26f),
            Stroke.polyline(-0.26f, -0.26f, -0.26f, 0.26f),
            Stroke.polyline(0.26f, -0.26f, 0.26f, 0.26f)));

    public static final Spell WET_FEET = ModSpells.register("wet_feet",
        ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD, List.of(),
        List.of(
            // the boots gone in to the calf
            Stroke.polyline(-0.44f, 0.66f, -0.44f, 0.10f, -0.20f, 0.10f, -0.20f, 0.66f),
            Stroke.polyline(0.20f, 0.66f, 0.20f, 0.10f, 0.44f, 0.10f, 0.44f, 0.66f),
            Stroke.polyline(-0.52f, 0.66f, -0.12f, 0.66f),
            Stroke.polyline(0.12f, 0.66f, 0.52f, 0.66f),
            // the water's surface
            Stroke.polyline(-0.92f, -0.20f, -0.56f, -0.20f),
            Stroke.polyline(0.56f, -0.20f, 0.92f, -0.20f),
            // the still ripples
            Stroke.arc(-0.32f, -0.20f, 0.24f, 180f, 180f),
            Stroke.arc(0.32f, -0.20f, 0.24f, 180f, 180f),
            Stroke.polyline(-0.92f, -0.48f, 0.92f, -0.48f)));

    /**
     * Bind every figure's effect and register the arguments its Reading text
     * is formatted with (durations in seconds).
     */
    public static void install() {
        SpellEffects.register(HARD_ROCK, new HardRock());
        SpellEffects.register(SOUNDING, new Sounding());
        SpellEffects.register(FIRESETTING, new Firesetting());
        SpellEffects.register(RISE, new Rise());
        SpellEffects.register(BLACKDAMP, new Blackdamp());
        SpellEffects.register(ORE_CART, new OreCart());
        SpellEffects.register(BEDROCK_SENSE, new BedrockSense());
        SpellEffects.register(STOPE, new Stope());
        SpellEffects.register(TIMBERING, new Timbering());
        SpellEffects.register(SETT, new Sett());
        SpellEffects.register(WET_FEET, new WetFeet());
        // Integer division turns ticks into seconds: 24000 / 20 is 1200 seconds, and OreCart's
        // 6000 / 20 is 300.
        Reading.formatEffect("hard_rock", () -> new Object[]{HardRock.STANDING / 20, HardRock.REACH});
        Reading.formatEffect("sounding", () -> new Object[]{Sounding.REACH});
        Reading.formatEffect("firesetting", () -> new Object[]{Firesetting.WAIT});
        Reading.formatEffect("rise", () -> new Object[]{Rise.REACH});
        Reading.formatEffect("blackdamp", () -> new Object[]{Blackdamp.REACH});
        Reading.formatEffect("ore_cart", () -> new Object[]{OreCart.STANDING / 20, OreCart.REACH});
        Reading.formatEffect("stope", () -> new Object[]{Stope.REACH});
        Reading.formatEffect("timbering", () -> new Object[]{Timbering.EVERY, Timbering.REACH});
        Reading.formatEffect("sett", () -> new Object[]{Sett.STANDING / 20});
        Reading.formatEffect("wet_feet", () -> new Object[]{WetFeet.STANDING / 20});
    }

    /**
     * {@code hard_rock} — claims the rock within {@link #REACH} blocks for the
     * caster; while the claim stands, breaks there by anyone else are refused.
     */
    private static final class HardRock implements SpellEffects.Effect {
        static final int REACH = 8;
        /** One Minecraft day, in ticks. */
        static final int STANDING = 24_000;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The block position decides what the claim covers. The exact cast point is kept only
            // to draw the mark.
            Claim claim = new Claim(level.m_46472_(), BlockPos.m_274446_(at),
                caster.m_20148_(), level.m_46467_() + STANDING, at);
            // Each cast adds a new claim. Earlier claims by the same caster are kept until they
            // lapse; nothing merges them.
            CLAIMS.add(claim);
            drawClaim(level, claim, level.m_46467_());
            Sfx.frost(level, at, 3.3, HARD_SHEEN);
            Sfx.orbit(level, at, Orbit.Look.TEETH, 5.1, HARD_SHEEN, 60);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12209_.m_203334_(),
                SoundSource.BLOCKS, 0.9f, 0.5f);
            say(caster, "message.inkwright.hard_rock.claimed");
        }
    }

    /** One claim: where it stands, whose it is, when it lapses and where its mark is drawn. */
    private record Claim(ResourceKey<Level> dimension, BlockPos at, UUID wright,
                         long until, Vec3 drawn) {}

    private static final List<Claim> CLAIMS = new ArrayList<>();

    /** How many claims are standing right now. */
    public static int claimsStanding() { return CLAIMS.size(); }

    /** Draws one claim's standing mark. */
    private static void drawClaim(ServerLevel level, Claim claim, long now) {
        int key = claimKey(claim);
        int life = Sfx.standingLife(MARK_BEAT, now, claim.until());
        try (Sfx.As as = Sfx.as(HARD_ROCK, key, life)) {
            Sfx.shockwave(level, claim.drawn(), HardRock.REACH, HARD_SHEEN);
        }
    }

    private static int claimKey(Claim claim) {
        return Sfx.standingKey(claim.dimension(), claim.at(), claim.wright(), claim.until());
    }

    /** Pure: is {@code seat} inside a claim centred at {@code claim}? */
    public static boolean claimed(BlockPos claim, BlockPos seat) {
        // This compares squared distance against REACH squared (64). A claim therefore covers a
        // sphere of radius 8 about its block, edge included.
        return claim.m_123331_(seat) <= (double) (HardRock.REACH * HardRock.REACH);
    }

    /** The wright holding {@code seat}, or {@code null} when no live claim covers it. */
    @Nullable
    public static UUID heldBy(ServerLevel level, BlockPos seat) {
        for (Claim claim : CLAIMS) {
            // The first matching claim in cast order wins, so with overlapping claims the earlier
            // one's wright is returned.
            if (claim.dimension() == level.m_46472_() && claimed(claim.at(), seat)) return claim.wright();
        }
        return null;
    }

    /**
     * {@code sounding} — counts the solid blocks ahead along the caster's
     * facing, up to {@link #REACH}, and reports the count.
     */
    private static final class Sounding implements SpellEffects.Effect {
        static final int REACH = 24;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Direction along = AfternoonFigures.squared(caster.m_20154_());
            int solid = soundOut(level, BlockPos.m_274446_(at), along);
            // The arc ends at the last solid block counted, one block up. With a count of 0 it
            // starts and ends at the same point.
            Sfx.arc(level, at.m_82520_(0, 1, 0),
                at.m_82520_(along.m_122429_() * solid, 1, along.m_122431_() * solid), SOUNDING_BLUE);
            // This draws three rings, at radii 1.7, 3.4 and 5.1.
            for (int i = 1; i <= 3; i++) {
                Sfx.shockwave(level, at.m_82520_(0, 1, 0), i * 1.7, SOUNDING_BLUE);
            }
            Sfx.frost(level, at.m_82520_(0, 1, 0), 0.6, SOUNDING_BLUE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12446_,
                SoundSource.BLOCKS, 1.0f, 0.6f);
            count(caster, solid >= REACH ? "message.inkwright.sounding.solid"
                : "message.inkwright.sounding.opens", solid);
        }
    }

    /**
     * The number of consecutive non-air blocks from {@code from} along
     * {@code along}, capped at {@link Sounding#REACH}.
     */
    public static int soundOut(ServerLevel level, BlockPos from, Direction along) {
        // Counting starts at the block next to from, so from itself is never tested.
        for (int i = 1; i <= Sounding.REACH; i++) {
            // This returns the length of the run before the first air. Air directly ahead gives 0;
            // air at the third block gives 2.
            if (level.m_8055_(from.m_5484_(along, i)).m_60795_()) return i - 1;
        }
        // When there is no air within reach, the result is REACH (24), which onPlace reports as
        // solid.
        return Sounding.REACH;
    }

    /**
     * {@code firesetting} — heats the touched face; once {@link #WAIT} ticks
     * have passed the server tick crazes it (see {@link #craze}).
     */
    private static final class Firesetting implements SpellEffects.Effect {
        /** Ticks before the heated face is crazed. */
        static final int WAIT = 40;
        /** Radius, in blocks, of the crazed sphere about the face. */
        static final int FACE = 2;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos seat = DiggingFigures.touched(level, at);
            if (seat == null) { say(caster, "message.inkwright.firesetting.no_face"); return; }
            // The face falls WAIT ticks (40) after the cast, when burnFaces reaches its entry.
            FIRES.add(new Fireset(level.m_46472_(), seat, level.m_46467_() + WAIT));
            Sfx.flame(level, Vec3.m_82512_(seat), 0.9, FIRESET_RED, 40);
            Sfx.scorch(level, Vec3.m_82512_(seat), 1.5, FIRESET_RED);
            Sfx.smoke(level, Vec3.m_82512_(seat).m_82520_(0, 1, 0), 1.1, FIRESET_RED, 40);
            level.m_5594_(null, seat, SoundEvents.f_11874_, SoundSource.BLOCKS, 0.9f, 0.7f);
            say(caster, "message.inkwright.firesetting.heating");
        }
    }

    /** One heated face and the tick on which it falls. */
    private record Fireset(ResourceKey<Level> dimension, BlockPos at, long when) {}

    private static final List<Fireset> FIRES = new ArrayList<>();

    /** How many faces are heating right now. */
    public static int facesHeating() { return FIRES.size(); }

    /**
     * Clear every drivable block within {@link Firesetting#FACE} of {@code at}
     * to air, returning the number of blocks that fell.
     */
    public static int craze(ServerLevel level, BlockPos at) {
        try (Sfx.As as = Sfx.as(FIRESETTING)) {
            int fallen = 0;
            for (int x = -Firesetting.FACE; x <= Firesetting.FACE; x++) {
                for (int y = -Firesetting.FACE; y <= Firesetting.FACE; y++) {
                    for (int z = -Firesetting.FACE; z <= Firesetting.FACE; z++) {
                        BlockPos seat = at.m_7918_(x, y, z);
                        // The cube loop is cut down to a sphere. With FACE 2, only offsets whose
                        // squared length is at most 4 are kept: 33 of the 125.
                        if (seat.m_123331_(at) > Firesetting.FACE * Firesetting.FACE) continue;
                        // Only blocks that DiggingFigures.drivable accepts fall, and only those
                        // are counted.
                        if (DiggingFigures.drivable(level, seat)) {
                            level.m_7731_(seat, Blocks.f_50016_.m_49966_(), 2);
                            Sfx.smoke(level, Vec3.m_82512_(seat), 0.3, FIRESET_RED, 15);
                            fallen++;
                        }
                    }
                }
            }
            Sfx.fracture(level, Vec3.m_82512_(at), 1.7, FIRESET_RED);
            return fallen;
        }
    }

    /**
     * {@code rise} — clears the column above the caster's feet, up to
     * {@link #REACH} blocks, a few blocks at a time.
     */
    private static final class Rise implements SpellEffects.Effect {
        static final int REACH = 12;
        /** Pace handed to {@link Toil#over}. */
        static final int PACE = 2;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos foot = BlockPos.m_274446_(at);
            List<BlockPos> cut = riseFrom(level, foot);
            if (cut.isEmpty()) { say(caster, "message.inkwright.rise.no_rock"); return; }
            // Blocks are cut over later turns, PACE at a time, so each is checked again when its
            // turn comes; the world may have changed since riseFrom listed it.
            Toil.over(level, cut.iterator(), PACE, seat -> {
                if (!DiggingFigures.drivable(level, seat)) return;
                level.m_7731_(seat, Blocks.f_50016_.m_49966_(), 2);
                Sfx.smoke(level, Vec3.m_82512_(seat), 0.25, RISE_GREY, 10);
            });
            Sfx.arc(level, at, at.m_82520_(0, Rise.REACH, 0), RISE_GREY);
            Sfx.haze(level, at.m_82520_(0, 2, 0), 1.9, RISE_GREY, 50);
            Sfx.shake(level, at, 0.15f, 3.0, 20);
            level.m_5594_(null, foot, SoundEvents.f_144108_,
                SoundSource.BLOCKS, 0.9f, 0.8f);
            // The count reports what riseFrom listed, not how many blocks were actually cut.
            count(caster, "message.inkwright.rise.cut", cut.size());
        }
    }

    /**
     * The non-air blocks directly above {@code foot}, up to {@link Rise#REACH},
     * stopping at the first bedrock or block entity.
     */
    public static List<BlockPos> riseFrom(ServerLevel level, BlockPos foot) {
        List<BlockPos> seats = new ArrayList<>();
        // Counting starts one block above the foot, so the caster's own block is never cut.
        for (int up = 1; up <= Rise.REACH; up++) {
            BlockPos seat = foot.m_6630_(up);
            BlockState state = level.m_8055_(seat);
            // The scan stops at the first bedrock or block entity, so nothing above it is cut,
            // even within reach.
            if (state.m_60713_(Blocks.f_50752_) || state.m_155947_()) break;
            // Air is skipped without stopping the scan, so the listed blocks may have gaps between
            // them.
            if (!state.m_60795_()) seats.add(seat.m_7949_());
        }
        return seats;
    }

    /**
     * {@code blackdamp} — clears every fluid within {@link #REACH} blocks.
     */
    private static final class Blackdamp implements SpellEffects.Effect {
        static final int REACH = 6;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int taken = clear(level, BlockPos.m_274446_(at));
            Sfx.shockwave(level, at, Blackdamp.REACH, BLACKDAMP_VIOLET);
            Sfx.haze(level, at, 2.9, BLACKDAMP_VIOLET, 40);
            Sfx.frost(level, at, 1.5, BLACKDAMP_VIOLET);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11774_,
                SoundSource.BLOCKS, 0.9f, 0.4f);
            count(caster, "message.inkwright.blackdamp.cleared", taken);
        }
    }

    /** Clear every block holding a fluid to air within {@link Blackdamp#REACH}; returns how many. */
    public static int clear(ServerLevel level, BlockPos middle) {
        int taken = 0;
        for (int x = -Blackdamp.REACH; x <= Blackdamp.REACH; x++) {
            for (int y = -Blackdamp.REACH; y <= Blackdamp.REACH; y++) {
                for (int z = -Blackdamp.REACH; z <= Blackdamp.REACH; z++) {
                    BlockPos seat = middle.m_7918_(x, y, z);
                    // Squared distance against 36 keeps a sphere of radius 6.
                    if (seat.m_123331_(middle) > Blackdamp.REACH * Blackdamp.REACH) continue;
                    BlockState state = level.m_8055_(seat);
                    // Any block whose fluid state is not empty is set to air whole, not only its
                    // fluid.
                    if (!state.m_60819_().m_76178_()) {
                        level.m_7731_(seat, Blocks.f_50016_.m_49966_(), 2);
                        try (Sfx.As as = Sfx.as(BLACKDAMP)) {
                            Sfx.burst(level, Vec3.m_82512_(seat), 0.2, BLACKDAMP_VIOLET);
                        }
                        taken++;
                    }
                }
            }
        }
        return taken;
    }

    /**
     * {@code ore_cart} — links the caster to the nearest chest; for a standing
     * time, blocks the caster breaks within {@link #REACH} of it are carried
     * into that chest (see {@link #onMined}).  A new line replaces the old.
     */
    private static final class OreCart implements SpellEffects.Effect {
        static final int REACH = 16;
        /** Five minutes, in ticks. */
        static final int STANDING = 6_000;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos chest = chestNear(level, BlockPos.m_274446_(at));
            if (chest == null) { say(caster, "message.inkwright.ore_cart.no_chest"); return; }
            // Lines are keyed by caster, so a new line replaces that caster's old one.
            CARTS.put(caster.m_20148_(), new Cart(level.m_46472_(), chest, level.m_46467_() + STANDING));
            Sfx.arc(level, at.m_82520_(0, 1, 0), Vec3.m_82512_(chest), CART_IRON);
            Sfx.burst(level, Vec3.m_82512_(chest), 0.6, CART_IRON);
            Sfx.orbit(level, at, Orbit.Look.WEAVE, 1.9, CART_IRON, 60);
            level.m_5594_(null, chest, SoundEvents.f_12070_, SoundSource.BLOCKS, 0.6f, 1.4f);
            say(caster, "message.inkwright.ore_cart.running");
        }
    }

    /** One wright's standing line to a chest. */
    private record Cart(ResourceKey<Level> dimension, BlockPos chest, long until) {}

    private static final Map<UUID, Cart> CARTS = new HashMap<>();

    /** How many lines are standing right now. */
    public static int cartsRunning() { return CARTS.size(); }

    /** The chest {@code wright}'s standing line draws to, or {@code null} when no line stands. */
    @Nullable
    public static BlockPos cartOf(Player wright) {
        Cart cart = CARTS.get(wright.m_20148_());
        return cart == null ? null : cart.chest();
    }

    /** The nearest chest within an {@link OreCart#REACH}-cube of {@code from}, or {@code null}. */
    @Nullable
    public static BlockPos chestNear(ServerLevel level, BlockPos from) {
        BlockPos best = null;
        double nearest = Double.MAX_VALUE;
        // The search is a cube, not a sphere, so 33 × 33 × 33 positions are read on each cast.
        for (int x = -OreCart.REACH; x <= OreCart.REACH; x++) {
            for (int y = -OreCart.REACH; y <= OreCart.REACH; y++) {
                for (int z = -OreCart.REACH; z <= OreCart.REACH; z++) {
                    BlockPos seat = from.m_7918_(x, y, z);
                    if (!level.m_8055_(seat).m_60713_(Blocks.f_50087_)) continue;
                    double away = seat.m_123331_(from);
                    // The comparison is strict, so among equally near chests the first found wins,
                    // in x, then y, then z order.
                    if (away < nearest) { nearest = away; best = seat.m_7949_(); }
                }
            }
        }
        return best;
    }

    /**
     * Carries a broken block's drops into its breaker's linked chest.  Only when
     * every drop fits is the break replaced: the drops go into the chest, the
     * block is cleared to air and the event cancelled; otherwise the break is
     * left alone.
     */
    @SubscribeEvent
    public static void onMined(BlockEvent.BreakEvent event) {
        try (Sfx.As as = Sfx.as(ORE_CART)) {
            // A break that was already cancelled is left as it is.
            if (CARTS.isEmpty() || event.isCanceled()) return;
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            Cart cart = CARTS.get(event.getPlayer().m_20148_());
            if (cart == null || cart.dimension() != level.m_46472_()) return;
            // Distance is measured from the chest, not from the breaker.
            if (!event.getPos().m_123314_(cart.chest(), OreCart.REACH)) return;
            // The chest may have been removed since the cast. Without a Container there, the break
            // goes ahead normally.
            if (!(level.m_7702_(cart.chest()) instanceof Container box)) return;
            List<ItemStack> drops = DiggingFigures.givenBy(level, event.getPos());
            // A block with no drops breaks normally.
            if (drops.isEmpty()) return;
            for (var drop : drops) {
                if (!AfternoonFigures.putAway(box, drop.m_41777_()).m_41619_()) return; // won't fit whole — leaves it
            }
            // This second pass puts the drops themselves into the chest.
            for (var drop : drops) AfternoonFigures.putAway(box, drop);
            // Cancelling the event stops the ordinary break, so the block is cleared here by hand
            // and its drops come only through the chest.
            level.m_7731_(event.getPos(), Blocks.f_50016_.m_49966_(), 2);
            event.setCanceled(true);
            Sfx.arc(level, Vec3.m_82512_(event.getPos()), Vec3.m_82512_(cart.chest()), CART_IRON);
        }
    }

    /**
     * {@code bedrock_sense} — tells the caster their height and the distance
     * down to the first non-air block, or that it is open below within
     * {@link #REACH}.
     */
    private static final class BedrockSense implements SpellEffects.Effect {
        /** Blocks searched straight down for the floor. */
        static final int REACH = 16;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos here = BlockPos.m_274446_(at);
            int toFloor = downTo(level, here);
            // The arc is at least one block long, so it still shows when the floor is one away or
            // when the space below is open (-1).
            Sfx.arc(level, at, at.m_82520_(0, -(double) Math.max(1, toFloor), 0), DATUM_WHITE);
            Sfx.frost(level, at, 0.7, DATUM_WHITE);
            Sfx.orbit(level, at, Orbit.Look.PETALS, 1.1, DATUM_WHITE, 40);
            level.m_5594_(null, here, SoundEvents.f_11739_,
                SoundSource.PLAYERS, 0.6f, 1.7f);
            if (caster instanceof ServerPlayer wright) {
                wright.m_5661_(Component.m_237110_("message.inkwright.bedrock_sense.read",
                    here.m_123342_(), toFloor < 0
                        ? Component.m_237115_("message.inkwright.bedrock_sense.open")
                        : Component.m_237113_(String.valueOf(toFloor))), false);
            }
        }
    }

    /** The distance straight down from {@code from} to the first non-air block, or {@code -1} if none within reach. */
    public static int downTo(ServerLevel level, BlockPos from) {
        for (int drop = 1; drop <= BedrockSense.REACH; drop++) {
            // The block directly below from counts as 1, so standing on a solid block reads 1.
            if (!level.m_8055_(from.m_6625_(drop)).m_60795_()) return drop;
        }
        // onPlace reports -1 as open.
        return -1;
    }

    /**
     * {@code stope} — finds the nearest ore within {@link #REACH} and mines its
     * connected vein of the same block, laying the drops at the cast point.
     */
    private static final class Stope implements SpellEffects.Effect {
        /** Pace handed to {@link Toil#over}. */
        static final int PACE = 8;
        /** Reach about the cast point to find the ore, and the vein's radius. */
        static final int REACH = 12;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos start = veinStart(level, BlockPos.m_274446_(at));
            if (start == null) { say(caster, "message.inkwright.stope.no_vein"); return; }
            BlockState centre = level.m_8055_(start);
            // The vein is made only of the nearest ore's block type; other ores touching it are
            // not taken.
            Block ore = centre.m_60734_();
            List<BlockPos> vein = veinFrom(level, start, ore);
            Toil.over(level, vein.iterator(), PACE, seat -> {
                if (!level.m_8055_(seat).m_60713_(ore)) return; // re-verified as its turn comes
                // The drops are read while the block is still in place, before it is set to air
                // below.
                for (var drop : DiggingFigures.givenBy(level, seat)) {
                    // Every drop is laid at the cast point, 0.4 above it, with its motion zeroed.
                    ItemEntity laid = new ItemEntity(level, at.f_82479_, at.f_82480_ + 0.4, at.f_82481_, drop);
                    laid.m_20256_(Vec3.f_82478_);
                    laid.m_32010_(10);
                    level.m_7967_(laid);
                }
                level.m_7731_(seat, Blocks.f_50016_.m_49966_(), 2);
                Sfx.burst(level, Vec3.m_82512_(seat), 0.3, VEIN_GOLD);
            });
            Sfx.shockwave(level, at, 4.1, VEIN_GOLD);
            Sfx.orbit(level, at, Orbit.Look.PETALS, 2.3, VEIN_GOLD, 60);
            Sfx.frost(level, at, 1.3, VEIN_GOLD);
            level.m_5594_(null, start, SoundEvents.f_12442_,
                SoundSource.BLOCKS, 1.0f, 1.3f);
            // vein.size() is the planned count. Blocks that changed before their turn are skipped
            // but still counted here.
            count(caster, "message.inkwright.stope.mined", vein.size());
        }
    }

    /** The nearest ore block to {@code from} within {@link Stope#REACH}, or {@code null}. */
    @Nullable
    public static BlockPos veinStart(ServerLevel level, BlockPos from) {
        BlockPos best = null;
        double nearest = Double.MAX_VALUE;
        for (int x = -Stope.REACH; x <= Stope.REACH; x++) {
            for (int y = -Stope.REACH; y <= Stope.REACH; y++) {
                for (int z = -Stope.REACH; z <= Stope.REACH; z++) {
                    BlockPos seat = from.m_7918_(x, y, z);
                    if (!DiggingFigures.isOre(level.m_8055_(seat))) continue;
                    double away = seat.m_123331_(from);
                    // The comparison is strict, so among equally near ores the first found wins.
                    if (away < nearest) { nearest = away; best = seat.m_7949_(); }
                }
            }
        }
        return best;
    }

    /**
     * The connected body of {@code ore} blocks from {@code start}, within
     * {@link Stope#REACH} of it and at most 256 blocks.
     */
    public static List<BlockPos> veinFrom(ServerLevel level, BlockPos start, Block ore) {
        List<BlockPos> seats = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> edge = new ArrayDeque<>();
        edge.add(start.m_7949_());
        seen.add(start.m_7949_());
        // The cap is checked before each poll, so at most 256 blocks are returned.
        while (!edge.isEmpty() && seats.size() < 256) {
            BlockPos seat = edge.poll();
            // Non-ore positions are still marked seen, so each is tested once and never expands
            // the search.
            if (!level.m_8055_(seat).m_60713_(ore)) continue;
            seats.add(seat);
            for (Direction side : Direction.values()) {
                BlockPos next = seat.m_121945_(side).m_7949_();
                // seen.add runs first, so each position is queued at most once. The radius limit
                // is measured from start, not from the cast point (squared, 144).
                if (seen.add(next) && next.m_123331_(start) <= Stope.REACH * Stope.REACH) edge.add(next);
            }
        }
        return seats;
    }

    /**
     * {@code timbering} — along the caster's facing, stands a post on each side
     * of the way every {@link #EVERY} blocks out to {@link #REACH}, where the
     * spot is replaceable and the block below is not air.
     */
    private static final class Timbering implements SpellEffects.Effect {
        static final int REACH = 16;
        static final int EVERY = 4;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Direction along = AfternoonFigures.squared(caster.m_20154_());
            List<BlockPos> frames = framesAlong(level, BlockPos.m_274446_(at), along);
            if (frames.isEmpty()) { say(caster, "message.inkwright.timbering.no_room"); return; }
            // EVERY (4) is also the pace handed to Toil.over.
            Toil.over(level, frames.iterator(), Timbering.EVERY, seat -> {
                // Each spot is checked again on its turn, so one filled since framesAlong listed
                // it is skipped.
                if (!level.m_8055_(seat).m_247087_()) return;
                level.m_7731_(seat, Blocks.f_50132_.m_49966_(), 2);
                Sfx.burst(level, Vec3.m_82512_(seat), 0.25, TIMBER_BROWN);
            });
            // The arc runs the full REACH whether or not any posts stand along it.
            Sfx.arc(level, at.m_82520_(0, 1, 0),
                at.m_82520_(along.m_122429_() * Timbering.REACH, 1, along.m_122431_() * Timbering.REACH), TIMBER_BROWN);
            Sfx.smoke(level, at, 0.9, TIMBER_BROWN, 30);
            Sfx.frost(level, at, 1.9, TIMBER_BROWN);
            count(caster, "message.inkwright.timbering.framed", frames.size());
        }
    }

    /**
     * The post seats: for each {@link Timbering#EVERY} step out to
     * {@link Timbering#REACH} along {@code along}, the block to either side,
     * kept when it is replaceable and stands on a non-air block.
     */
    public static List<BlockPos> framesAlong(ServerLevel level, BlockPos from, Direction along) {
        List<BlockPos> seats = new ArrayList<>();
        Direction side = along.m_122427_();
        // The steps are 4, 8, 12 and 16: at most four rows, eight posts.
        for (int out = Timbering.EVERY; out <= Timbering.REACH; out += Timbering.EVERY) {
            BlockPos middle = from.m_5484_(along, out);
            for (BlockPos post : new BlockPos[]{middle.m_121945_(side), middle.m_121945_(side.m_122424_())}) {
                if (level.m_8055_(post).m_247087_()
                    && !level.m_8055_(post.m_7495_()).m_60795_()) {
                    seats.add(post.m_7949_());
                }
            }
        }
        return seats;
    }

    /**
     * {@code wet_feet} — gives the caster two potion effects for
     * {@link #STANDING} ticks and marks them as wading until then.
     */
    private static final class WetFeet implements SpellEffects.Effect {
        /** Five minutes, in ticks. */
        static final int STANDING = 6_000;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // A caster that is not a ServerPlayer gets neither the effects nor wading.
            if (!(caster instanceof ServerPlayer wright)) return;
            wright.m_7292_(new MobEffectInstance(MobEffects.f_19608_,
                STANDING, 0, false, false, true));
            wright.m_7292_(new MobEffectInstance(MobEffects.f_19593_,
                STANDING, 0, false, false, true));
            // Recasting overwrites the end tick, so wading runs STANDING ticks from the latest
            // cast.
            WADERS.put(wright.m_20148_(), level.m_46467_() + STANDING);
            Sfx.frost(level, at, 1.1, WET_GREEN);
            Sfx.orbit(level, at, Orbit.Look.SWELL, 1.7, WET_GREEN, 60);
            Sfx.haze(level, at.m_82520_(0, 0.8, 0), 0.9, WET_GREEN, 50);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11767_,
                SoundSource.PLAYERS, 0.7f, 1.4f);
            say(caster, "message.inkwright.wet_feet.set");
        }
    }

    /** Wright → tick on which the wet level lifts. */
    private static final Map<UUID, Long> WADERS = new HashMap<>();

    /** Beat cadence (ticks) of the standing marks. */
    private static final int MARK_BEAT = 40;

    /** How many wrights are wading right now. */
    public static int wadersStanding() { return WADERS.size(); }

    /** Is the wright wading right now? */
    public static boolean wading(Player wright) {
        return WADERS.containsKey(wright.m_20148_());
    }

    /* ---- cadence (one server-tick listener) ----------------------------- */

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The event fires in both phases every tick; acting only on END keeps expiry and crazing
        // to once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Every expiry and firing below in this tick compares against this one value.
        long now = server.m_129783_().m_46467_();
        keepStanding(server, now);
        // Expiry runs before holdWaders below, so a wader whose time is out is not held again.
        WADERS.values().removeIf(until -> now > until);
        CARTS.values().removeIf(cart -> now > cart.until());
        if (!FIRES.isEmpty()) burnFaces(server, now);
        // Holding runs only when m_129921_() is a multiple of 20, and only while someone is
        // wading.
        if (!WADERS.isEmpty() && server.m_129921_() % 20 == 0) holdWaders(server);
    }

    /** Expire lapsed claims and setts, and redraw the watched marks of those still standing. */
    public static void keepStanding(MinecraftServer server, long now) {
        Iterator<Claim> claims = CLAIMS.iterator();
        while (claims.hasNext()) {
            Claim claim = claims.next();
            ServerLevel level = server.m_129880_(claim.dimension());
            // The key is built from until, so it is read before the claim is removed; unstand
            // needs the same key the mark was drawn with.
            int key = claimKey(claim);
            // The comparison is strict, so a claim still stands on its until tick and lapses on
            // the next one.
            if (now > claim.until()) {
                claims.remove();
                // When the claim's level is not loaded, the claim is still dropped but its mark is
                // left undrawn-over.
                if (level != null) Sfx.unstand(level, claim.drawn(), HARD_ROCK, key, HardRock.REACH);
                continue;
            }
            // A mark is redrawn only on its own beat, every MARK_BEAT ticks, and only when
            // Sfx.watched agrees for its reach.
            if (level != null && Sfx.onBeat(now, MARK_BEAT, key)
                && Sfx.watched(level, claim.drawn(), HardRock.REACH)) {
                drawClaim(level, claim, now);
            }
        }
        Iterator<Map.Entry<SettSeat, Setting>> setts = SETTS.entrySet().iterator();
        while (setts.hasNext()) {
            Map.Entry<SettSeat, Setting> row = setts.next();
            Setting sett = row.getValue();
            ServerLevel level = server.m_129880_(sett.dimension());
            // This follows the same key rule as claims: the key depends on until, so it is taken
            // before the entry goes.
            int key = settKey(row.getKey().position(), sett);
            if (now > sett.until()) {
                setts.remove();
                if (level != null) Sfx.unstand(level, Vec3.m_82512_(row.getKey().position()),
                    SETT, key, 1.0);
                continue;
            }
            if (level != null && Sfx.onBeat(now, MARK_BEAT, key)
                && Sfx.watched(level, Vec3.m_82512_(row.getKey().position()), 0.9)) {
                drawSett(level, row.getKey().position(), sett, now);
            }
        }
    }

    /** Craze every heated face whose wait is out, when its chunk is loaded. */
    private static void burnFaces(MinecraftServer server, long now) {
        Iterator<Fireset> heating = FIRES.iterator();
        while (heating.hasNext()) {
            Fireset fire = heating.next();
            // A face falls on the first tick at or after its when; if that exact tick is missed, a
            // later tick still catches it.
            if (now < fire.when()) continue;
            // The entry is removed before the loaded check, so a face whose level is missing, or
            // whose spot is not loaded when its tick comes, is dropped and never crazed.
            heating.remove();
            ServerLevel level = server.m_129880_(fire.dimension());
            if (level == null || !level.m_46805_(fire.at())) continue;
            craze(level, fire.at());
            level.m_5594_(null, fire.at(), SoundEvents.f_12442_,
                SoundSource.BLOCKS, 1.0f, 0.5f);
        }
    }

    /** For every online wader in water, rewrite their motion and reset their fall distance. */
    private static void holdWaders(MinecraftServer server) {
        // Waders who are offline or out of water are skipped, but they keep their entry until it
        // lapses or they log out.
        for (UUID who : List.copyOf(WADERS.keySet())) {
            ServerPlayer wright = server.m_6846_().m_11259_(who);
            if (wright == null || !wright.m_20069_()) continue;
            Vec3 pace = wright.m_20184_();
            wright.m_20256_(pace.m_82542_(1.0, 1.0, 1.0));
            wright.m_183634_();
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Cart lines and wading end at log-out. Claims and setts outlive their caster until they
        // lapse.
        CARTS.remove(event.getEntity().m_20148_());
        WADERS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // All this state is static, so without clearing it a later server started in the same game
        // would inherit the last one's claims, setts, faces and lines.
        forgetAll();
    }

    /** Drop every claim, sett, heated face, cart line and wader. */
    public static void forgetAll() {
        CLAIMS.clear();
        SETTS.clear();
        FIRES.clear();
        CARTS.clear();
        WADERS.clear();
    }

    /**
     * {@code sett} — marks the touched block for a standing day; while it
     * stands, every break of it is refused.  Setting a block again replaces
     * its earlier sett.
     */
    private static final class Sett implements SpellEffects.Effect {
        /** One Minecraft day, in ticks. */
        static final int STANDING = 24_000;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos seat = DiggingFigures.touched(level, at);
            if (seat == null) { say(caster, "message.inkwright.sett.no_block"); return; }
            Setting sett = new Setting(level.m_46472_(), level.m_46467_() + STANDING);
            // SettSeat is a dimension plus a position, so setting the same block again replaces
            // the entry instead of adding a second one.
            Setting before = SETTS.put(new SettSeat(level.m_46472_(), seat.m_7949_()), sett);
            if (before != null) {
                // clear the mark of the sett this one replaces
                ServerLevel was = level.m_7654_().m_129880_(before.dimension());
                // The key depends on the old until, so the earlier sett's own key is rebuilt here
                // to clear its mark.
                if (was != null) Sfx.unstand(was, Vec3.m_82512_(seat), SETT, settKey(seat, before), 1.0);
            }
            drawSett(level, seat, sett, level.m_46467_());
            Sfx.burst(level, Vec3.m_82512_(seat), 0.5, SETT_BLACK);
            Sfx.orbit(level, Vec3.m_82512_(seat), Orbit.Look.HALO, 0.7, SETT_BLACK, 40);
            level.m_5594_(null, seat, SoundEvents.f_11669_, SoundSource.BLOCKS, 0.8f, 0.5f);
            say(caster, "message.inkwright.sett.set");
        }
    }

    /** Where a sett was carved (the touched block). */
    private record SettSeat(ResourceKey<Level> dimension, BlockPos position) {}

    /** An active sett and the tick on which it lapses. */
    private record Setting(ResourceKey<Level> dimension, long until) {}

    private static final Map<SettSeat, Setting> SETTS = new HashMap<>();

    /** How many setts are standing right now. */
    public static int settsHolding() { return SETTS.size(); }

    /** Is the block at {@code seat} held by a live sett? */
    public static boolean isSett(Level level, BlockPos seat) {
        // Only presence counts. An entry past its until still refuses breaks until the next server
        // tick removes it.
        return SETTS.containsKey(new SettSeat(level.m_46472_(), seat.m_7949_()));
    }

    /** Draws one sett's standing mark. */
    private static void drawSett(ServerLevel level, BlockPos seat, Setting sett, long now) {
        int key = settKey(seat, sett);
        int life = Sfx.standingLife(MARK_BEAT, now, sett.until());
        try (Sfx.As as = Sfx.as(SETT, key, life)) {
            Sfx.scorch(level, Vec3.m_82512_(seat), 0.9, SETT_BLACK);
        }
    }

    private static int settKey(BlockPos seat, Setting sett) {
        return Sfx.standingKey(sett.dimension(), seat, sett.until());
    }

    /**
     * Refuses breaks of a sett block by anyone, and breaks inside a claim by
     * anyone but the claim's holder.
     */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos seat = event.getPos();
        // Setts are checked first and refuse every breaker, including a claim holder and the
        // sett's own caster.
        if (isSett(level, seat)) {
            event.setCanceled(true);
            try (Sfx.As as = Sfx.as(SETT)) {
                Sfx.burst(level, Vec3.m_82512_(seat), 0.4, SETT_BLACK);
            }
            say(event.getPlayer(), "message.inkwright.sett.refused");
            return;
        }
        UUID holder = heldBy(level, seat);
        // The break goes ahead untouched when no claim covers the block or when the breaker holds
        // the covering claim.
        if (holder == null || holder.equals(event.getPlayer().m_20148_())) return;
        event.setCanceled(true);
        try (Sfx.As as = Sfx.as(HARD_ROCK)) {
            Sfx.frost(level, Vec3.m_82512_(seat), 0.5, HARD_SHEEN);
        }
        say(event.getPlayer(), "message.inkwright.hard_rock.refused");
    }

    /**
     * A null caster, or one that is not a ServerPlayer, gets no message.
     */
    private static void say(@Nullable Player caster, String key) {
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(Component.m_237115_(key), true);
        }
    }

    private static void count(Player caster, String key, int howMany) {
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(Component.m_237110_(key, howMany), true);
        }
    }
}
