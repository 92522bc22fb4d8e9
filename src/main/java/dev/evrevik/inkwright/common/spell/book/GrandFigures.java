package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Groundwork;
import dev.evrevik.inkwright.common.spell.Kickback;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The four greater spells, and the server-side state that carries their effects out over the
 * following ticks.
 */
public final class GrandFigures {

    private GrandFigures() {}

    /**
     * The Standing Wave — a ward. While it stands, any blow that strikes the wright is answered at
     * the striker with a share of what landed.
     */
    public static final Spell STANDING_WAVE = ModSpells.register(
            "standing_wave",
            ModGlyphs.BEARING_SELF,
            ModGlyphs.VERB_WARD,
            List.of(),
            List.of(
                    Stroke.circle(0f, 0f, 0.86f),
                    Stroke.circle(0f, 0f, 0.30f),
                    // four breaks in the outer rim — the wave, broken and standing
                    Stroke.polyline(0.52f, -0.52f, 0.80f, -0.24f),
                    Stroke.polyline(0.52f, 0.52f, 0.24f, 0.80f),
                    Stroke.polyline(-0.52f, 0.52f, -0.80f, 0.24f),
                    Stroke.polyline(-0.52f, -0.52f, -0.24f, -0.80f)));

    /** How long the wave stands, in ticks. */
    private static final int WAVE_TICKS = 400;
    /** The share of the blow answered back: more than they dealt. */
    private static final float WAVE_SHARE = 1.35f;
    /** The most a wave will answer with. */
    private static final float WAVE_CEILING = 14f;
    /** Re-burn the circle this often, so it reads as standing rather than as one flash of chalk. */
    private static final int WAVE_REDRAW = 20;
    /** Each redraw's little ring flare. */
    private static final int WAVE_RING_LIFE = 28;
    /**
     * The scale of each redrawn ring.
     */
    private static final float WAVE_RING_SCALE = 2.4f;

    /**
     * The Answering Sky — a calamity ward. Any death within {@link #SKY_RADIUS} of the circle calls a
     * bolt down onto the nearest living thing by the body.
     */
    public static final Spell ANSWERING_SKY = ModSpells.register(
            "answering_sky",
            ModGlyphs.BEARING_ZONE,
            ModGlyphs.VERB_SEVER,
            List.of(),
            List.of(
                    // a sullen sky
                    Stroke.polyline(-0.9f, -0.8f, 0.9f, -0.8f),
                    // a bolt, held — forked, as they always are
                    Stroke.polyline(-0.52f, -0.7f, -0.34f, 0.10f),
                    Stroke.polyline(0.04f, -0.7f, -0.10f, 0.28f),
                    Stroke.polyline(0.58f, -0.7f, 0.42f, 0.02f),
                    // the ward beneath it
                    Stroke.polyline(-0.9f, 0.66f, 0.9f, 0.66f),
                    Stroke.circle(0f, 0.66f, 0.20f)));

    /** How long the sky stays open — sixty seconds ({@value} ticks). */
    private static final int SKY_TICKS = 1200;
    /** How far from the circle's centre a death still calls the bolt. */
    private static final double SKY_REACH_NOTE_PLACEHOLDER_UNUSED = 0;
    /**
     * Every watch takes this as its radius.
     */
    private static final double SKY_RADIUS = 14.0;
    /** How far from the body the bolt looks for someone to strike. */
    private static final double SKY_REACH = 9.0;
    /** The bolt's damage. */
    private static final float SKY_BOLT = 7.0f;
    /** Drawn down from this far above the one it strikes. */
    private static final double SKY_HEIGHT = 22.0;
    /** The most bolts the sky calls in one tick. */
    private static final int SKY_CHAIN = 6;

    /**
     * The Iron Rain — a calamity zone. {@link #RAIN_COUNT} bolts are booked ahead of the placed point,
     * along the caster's look, and fall over the next few seconds, nearest first.
     */
    public static final Spell IRON_RAIN = ModSpells.register(
            "iron_rain",
            ModGlyphs.BEARING_ZONE,
            ModGlyphs.VERB_UNMAKE,
            List.of(ModGlyphs.TEMPER_SPLIT),
            List.of(
                    // a cloud — and the sky that will not let a man through
                    Stroke.polyline(-0.80f, -0.92f, -0.58f, -0.16f),
                    Stroke.polyline(-0.34f, -0.92f, -0.12f, 0.04f),
                    Stroke.polyline(0.12f, -0.92f, 0.34f, 0.04f),
                    Stroke.polyline(0.58f, -0.92f, 0.80f, -0.16f),
                    Stroke.arc(0f, -0.30f, 0.62f, 20f, 140f),
                    Stroke.arc(0f, -0.30f, 0.92f, 20f, 140f),
                    // a ruled ground, where the bolts end
                    Stroke.polyline(-0.92f, 0.88f, 0.92f, 0.88f)));

    /** Bolts in a storm. */
    private static final int RAIN_COUNT = 40;
    /** How near and how far ahead of the placed point bolts fall; never behind it. */
    private static final double RAIN_NEAR = 4.0;
    /**
     * That is 38: bolts land over a 34-block run from 4 to 38 blocks ahead.
     */
    private static final double RAIN_FAR = RAIN_NEAR + 34.0;
    /** Ticks over which the bolts fall, the nearest first and the farthest last. */
    private static final int RAIN_SWEEP = 80;
    /** How wide the storm reaches either side. */
    private static final double RAIN_SPREAD = 9.0;
    /** Per-bolt damage, and how far from the strike it reaches. */
    private static final float RAIN_BITE = 9.0f;
    private static final double RAIN_BITE_RADIUS = 3.2;

    /**
     * The Sundering — an unmaking ray. A trench is carved from the placed point along the caster's
     * look, one step a tick for {@link #CUT_LENGTH} steps, and whatever stands on it is struck and
     * flung aside.
     */
    public static final Spell SUNDERING = ModSpells.register(
            "sundering",
            ModGlyphs.BEARING_RAY,
            ModGlyphs.VERB_UNMAKE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_SPLIT),
            List.of(
                    // the upright line, root to edge
                    Stroke.polyline(0f, -0.94f, 0f, 0.94f),
                    // and the heavy blade that opens it
                    Stroke.polyline(-0.20f, -0.76f, -0.66f, 0.70f),
                    Stroke.polyline(0.20f, -0.76f, 0.66f, 0.70f),
                    // a bar at each end
                    Stroke.polyline(-0.52f, -0.94f, 0.52f, -0.94f),
                    Stroke.polyline(-0.52f, 0.94f, 0.52f, 0.94f),
                    // three rungs at the side
                    Stroke.polyline(-0.88f, -0.34f, -0.42f, -0.34f),
                    Stroke.polyline(-0.92f, 0.06f, -0.38f, 0.06f),
                    Stroke.polyline(-0.96f, 0.46f, -0.34f, 0.46f)));

    /** How far the breach runs, in steps of one block. */
    private static final int CUT_LENGTH = 40;
    /** Half-width: three blocks of breach per step. */
    private static final int CUT_HALF_WIDTH = 1;
    /** How deep the blade cuts below the surface. */
    private static final int CUT_DEPTH = 4;
    /** How high it clears above the surface, and how far above the placed line the surface may sit. */
    private static final int CUT_CLEARANCE = 6;
    /** Steps the work opens per tick. */
    private static final int CUT_PACE = 1;
    /** Damage to whatever stands on the line, and how hard it is flung aside. */
    private static final float CUT_BITE = 22f;
    /**
     * The horizontal push along side, toward the face the one struck stood on.
     */
    private static final double CUT_PART = 0.85;

    /**
     * Register each great figure's real effect.
     */
    public static void install() {
        // The spells exist once this class loads; this call only attaches what each one does.
        SpellEffects.register(STANDING_WAVE, new Effects.StandingWave());
        SpellEffects.register(ANSWERING_SKY, new Effects.AnsweringSky());
        SpellEffects.register(IRON_RAIN, new Effects.IronRain());
        SpellEffects.register(SUNDERING, new Effects.Sundering());
    }

    /** A place: the dimension and the position in it. */
    private record Where(ResourceKey<Level> dimension, Vec3 at) {}

    /** The standing waves: wright → the game-tick the wave breaks. */
    private static final Map<UUID, Long> waves = new HashMap<>();

    /** Set while a wave's answer is going out, so the answer is not answered. */
    private static boolean answering;

    /** A live ward of calamity: where it is, how far it calls across, whose it is, and until when. */
    private record Watch(Where where, double radius, UUID wright, long until) {}

    /**
     * An expired watch stays here until the next tick's clearWeather.
     */
    private static final List<Watch> watches = new ArrayList<>();

    /** Bolts the sky has called this tick. */
    private static int chained;

    /** One bolt of the storm, held until its tick comes round. */
    private record Drop(Where where, UUID wright, long due) {}

    /**
     * Drops are kept in booking order, not due order, so every tick scans the whole list.
     */
    private static final List<Drop> rain = new ArrayList<>();

    /** One breach still opening: where it stands, which way, for whom, and how far it has got. */
    private record Cut(Where where, Vec3 aim, UUID wright, int opened) {}

    private static final List<Cut> cuts = new ArrayList<>();

    // ------------------------------------------------------------------------------------------
    // The effects.
    // ------------------------------------------------------------------------------------------

    private static final class Effects {

        /** Arms the ward. Nothing is hit: a wave stands over its ward and waits on blows. */
        private static final class StandingWave implements SpellEffects.Effect {
            @Override
            public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
                // A caster that is not a server player gets no effect; the other three figures
                // check the same way.
                if (!(caster instanceof ServerPlayer wright)) return;
                // Recasting replaces the expiry with a fresh WAVE_TICKS from now, so waves never
                // stack.
                waves.put(wright.m_20148_(), level.m_46467_() + WAVE_TICKS);
                ring(level, wright);
                level.m_5594_(null, wright.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS,
                        0.7f, 1.4f);
                wright.m_5661_(Component.m_237115_("message.inkwright.standing_wave.set"), true);
            }
        }

        /** Sets the watch at the placed spot. */
        private static final class AnsweringSky implements SpellEffects.Effect {
            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (!(caster instanceof ServerPlayer wright)) return;
                // Each cast adds its own watch. Watches may overlap, but a death still calls only
                // one bolt.
                watches.add(new Watch(new Where(level.m_46472_(), at), SKY_RADIUS,
                        wright.m_20148_(), level.m_46467_() + SKY_TICKS));
                // The ward has a shape — a wide, slow ring, so those inside can see it.
                MagicCircleEntity mark = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
                mark.m_7678_(at.f_82479_, at.f_82480_ + 0.05, at.f_82481_, wright.m_146908_(), 0f);
                mark.setDiagram(ANSWERING_SKY.toDiagram(List.of()));
                mark.setSpellId(ANSWERING_SKY.id().toString());
                // 14 × 0.9 gives a circle of scale 12.6, and its lifetime matches the watch's.
                mark.setScale((float) (SKY_RADIUS * 0.9f));
                mark.setColorARGB(tint(ANSWERING_SKY));
                mark.setLifetime(SKY_TICKS);
                mark.setSpin(0.25f);
                level.m_7967_(mark);
                // A rising ring, and the first thunderclap.
                Sfx.shockwave(level, at, SKY_RADIUS, tint(ANSWERING_SKY));
                level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12090_,
                        SoundSource.WEATHER, 1.8f, 0.45f);
                wright.m_5661_(Component.m_237115_("message.inkwright.answering_sky.set"), true);
            }
        }

        /**
         * Calls the storm. Books which bolts fall, <em>where</em>, and <em>when</em> at the casting.
         */
        private static final class IronRain implements SpellEffects.Effect {
            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (!(caster instanceof ServerPlayer wright)) return;
                Vec3 aim = flat(wright.m_20154_());
                // side is aim turned a quarter-turn in the horizontal plane. aim is flat and of
                // length one, so side is too.
                Vec3 side = new Vec3(-aim.f_82481_, 0D, aim.f_82479_);
                long now = level.m_46467_();

                // Bolt i lands at RAIN_NEAR plus its 0.85-block slot of the 34-block run, with up
                // to 0.6 of a slot of jitter. Bolt 0 lands 4.0 to about 4.5 blocks ahead, bolt 39
                // about 37.2 to 37.7, so none reaches RAIN_FAR.
                for (int i = 0; i < RAIN_COUNT; i++) {
                    // Bolts are spread evenly ahead with a little jitter, thrown a random way across,
                    // and fall later the farther ahead they land.
                    double along = RAIN_NEAR + (RAIN_FAR - RAIN_NEAR)
                            * (i + level.f_46441_.m_188500_() * 0.6D) / RAIN_COUNT;
                    // Across the look the spread is uniform, up to 9 blocks either side.
                    double cross = (level.f_46441_.m_188500_() * 2D - 1D) * RAIN_SPREAD;
                    // spot keeps the placed point's height; land() drops it to the surface when
                    // the bolt falls.
                    Vec3 spot = at.m_82549_(aim.m_82490_(along)).m_82549_(side.m_82490_(cross));
                    // Fall time follows distance ahead, not index: 4 blocks ahead falls at once,
                    // and 37.66 ahead falls at 79 ticks, so the sweep always ends within
                    // RAIN_SWEEP.
                    long due = now + Math.round(RAIN_SWEEP * (along - RAIN_NEAR) / (RAIN_FAR - RAIN_NEAR));
                    rain.add(new Drop(new Where(level.m_46472_(), spot), wright.m_20148_(), due));
                }

                // The calling of the storm is loud; its own bolts are quiet.
                level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11738_,
                        SoundSource.PLAYERS, 2.2f, 0.55f);
                wright.m_5661_(Component.m_237115_("message.inkwright.iron_rain.set"), true);
            }
        }

        /** Books the breach, to be opened over the following ticks. */
        private static final class Sundering implements SpellEffects.Effect {
            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (!(caster instanceof ServerPlayer wright)) return;
                Vec3 aim = flat(wright.m_20154_());
                cuts.add(new Cut(new Where(level.m_46472_(), at), aim, wright.m_20148_(), 0));

                // The first beat of the opening.
                Sfx.screen(level, at, Screen.Grade.DIM, 44D, tint(SUNDERING), 110);
                level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12563_,
                        SoundSource.PLAYERS, 1.4f, 0.5f);
                wright.m_5661_(Component.m_237115_("message.inkwright.sundering.set"), true);
            }
        }
    }

    /** The standing spell's circle, redrawn periodically so the ward <em>reads</em> as standing. */
    private static void ring(ServerLevel level, Player wright) {
        MagicCircleEntity circle = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
        circle.m_7678_(wright.m_20185_(), wright.m_20186_() + 0.05, wright.m_20189_(),
                wright.m_146908_(), 0f);
        circle.setDiagram(STANDING_WAVE.toDiagram(List.of()));
        circle.setSpellId(STANDING_WAVE.id().toString());
        circle.setScale(WAVE_RING_SCALE);
        circle.setColorARGB(tint(STANDING_WAVE));
        circle.setLifetime(WAVE_RING_LIFE);
        circle.setSpin(2.0f);
        level.m_7967_(circle);
    }

    /**
     * The wave's answer: strike the striker for a share of what landed. {@link #answering} is held
     * around the blow so it isn't answered in turn.
     */
    private static void answer(ServerLevel level, LivingEntity warded, LivingEntity striker, float amount) {
        // A 4-point blow is answered with 5.4. A 12-point blow would give 16.2 and is capped at
        // 14. A blow of zero or less is not answered.
        float owed = Math.min(WAVE_CEILING, amount * WAVE_SHARE);
        if (owed <= 0f) return;

        // The striker's hurt cooldown is cleared so the answer is not swallowed by it.
        answering = true;
        try {
            striker.f_19802_ = 0;
            striker.m_6469_(level.m_269111_().m_269425_(), owed);
        } finally {
            // The flag is dropped even if the blow throws; otherwise every later blow would go
            // unanswered.
            answering = false;
        }

        int colour = tint(STANDING_WAVE);
        try (Sfx.As as = Sfx.as(STANDING_WAVE)) {
            Sfx.arc(level, warded.m_146892_(), striker.m_146892_(), colour);
            Vec3 along = striker.m_146892_().m_82546_(warded.m_146892_());
            // If the two eye positions coincide, the striker's look stands in for the direction.
            // The slash length grows from 0.9 toward 1.6 at the 14-point ceiling.
            Sfx.slash(level, striker.m_146892_(),
                    along.m_82556_() < 1e-4D ? striker.m_20154_() : along.m_82541_(),
                    0f, 0.9D + owed * 0.05D, colour);
            Sfx.shockwave(level, warded.m_20182_(), 1.6D, colour);
        }
        // Pitch rises with the answer, reaching 1.46 at the ceiling.
        level.m_5594_(null, striker.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS,
                0.8f, 0.9f + Math.min(0.7f, owed * 0.04f));
        Kickback.thump(level, striker.m_20182_(), 0.2f, 7D);
    }

    /**
     * The Answering Sky's bolt: from the sky, to the feet of the nearest living thing within
     * {@link #SKY_REACH} of the body, whoever it is.
     */
    private static void fall(ServerLevel level, Vec3 from, LivingEntity dead) {
        LivingEntity nearest = null;
        // Starting best at SKY_REACH squared trims the cube's corners. It also leaves nearest null
        // when no one is in reach, and then no bolt falls, though the chained count is already
        // spent.
        double best = SKY_REACH * SKY_REACH;
        for (LivingEntity candidate : level.m_45976_(LivingEntity.class,
                new AABB(from, from).m_82400_(SKY_REACH))) {
            // The body itself is never chosen, nor any candidate that fails the liveness check.
            if (candidate == dead || !candidate.m_6084_()) continue;
            double distance = candidate.m_20238_(from);
            if (distance < best) {
                best = distance;
                nearest = candidate;
            }
        }
        if (nearest == null) return;

        // One pillar, sky to feet, and the ground scorched where it lands.
        int colour = tint(ANSWERING_SKY);
        // The bolt's column starts 22 blocks above the struck one's feet.
        Vec3 head = nearest.m_20182_().m_82520_(0D, SKY_HEIGHT, 0D);
        Vec3 foot = nearest.m_20182_();
        try (Sfx.As as = Sfx.as(ANSWERING_SKY)) {
            Sfx.arc(level, head, foot, colour);
            Sfx.shockwave(level, foot, 2.4D, colour);
            Sfx.fracture(level, foot, 1.8D, colour);
            Sfx.scorch(level, foot, 1.5D, colour, 200);
        }
        Groundwork.strike(level, foot, 2.0D, colour, Groundwork.Mark.BLOW);
        Kickback.thump(level, foot, 0.34f, 12D);
        // Damage comes after the effects. If it kills, onDeath may call the next bolt from inside
        // this call.
        nearest.m_6469_(level.m_269111_().m_269425_(), SKY_BOLT);

        level.m_5594_(null, BlockPos.m_274446_(foot), SoundEvents.f_12089_,
                SoundSource.WEATHER, 1.4f, 1.5f);
    }

    /**
     * One bolt of the storm lands: the stroke, the wounding, the scorch, and the ground taking it in.
     */
    private static void land(ServerLevel level, Drop drop) {
        // The fall belongs on the ground where it reaches, not at the height where it was drawn.
        Vec3 spot = ground(level, drop.where().at());
        int colour = tint(IRON_RAIN);

        for (LivingEntity caught : level.m_45976_(LivingEntity.class,
                new AABB(spot, spot).m_82400_(RAIN_BITE_RADIUS))) {
            // The query box is a cube, and this keeps only those inside the sphere. The caster is
            // not exempt.
            if (caught.m_20238_(spot) > RAIN_BITE_RADIUS * RAIN_BITE_RADIUS) continue;
            caught.m_6469_(level.m_269111_().m_269425_(), RAIN_BITE);
        }

        try (Sfx.As as = Sfx.as(IRON_RAIN)) {
            Sfx.arc(level, spot.m_82520_(0D, 14D, 0D), spot, colour);
            Sfx.shockwave(level, spot, 2.6D, colour);
            Sfx.fracture(level, spot, 1.4D, colour);
            Sfx.scorch(level, spot, 1.2D, colour, 320);
            Sfx.smoke(level, spot.m_82520_(0D, 1.2D, 0D), 1.6D, colour, 60);
        }
        Groundwork.strike(level, spot, 1.8D, colour, Groundwork.Mark.BLOW);
        Kickback.thump(level, spot, 0.26f, 16D);

        // Quiet, and deliberately: the call is loud and the storm's own bolts are not.
        level.m_5594_(null, BlockPos.m_274446_(spot), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 0.9f, 1.5f);
    }

    /**
     * Opens one step of the cut: a strip three blocks wide, from {@code CUT_CLEARANCE} above the
     * surface down to {@code CUT_DEPTH} below it.
     */
    private static void open(ServerLevel level, Cut cut, int step) {
        Vec3 aim = cut.aim();
        Vec3 side = new Vec3(-aim.f_82481_, 0D, aim.f_82479_);
        // step + 1 puts the first strip one block ahead of the placed point; step 39 reaches 40
        // blocks out.
        Vec3 line = cut.where().at().m_82549_(aim.m_82490_(step + 1D));
        int colour = tint(SUNDERING);
        BlockPos head = BlockPos.m_274446_(line);
        // The heightmap gives the first free height of a column, so minus one is its topmost
        // block.
        int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE, head.m_123341_(), head.m_123343_()) - 1;

        // The cut follows the ground, but its surface sits no higher than CUT_CLEARANCE above the line.
        surface = Math.min(surface, head.m_123342_() + CUT_CLEARANCE);

        for (int w = -CUT_HALF_WIDTH; w <= CUT_HALF_WIDTH; w++) {
            Vec3 across = line.m_82549_(side.m_82490_(w));
            BlockPos column = BlockPos.m_274446_(across);
            // Each column is cleared from surface+6 down to surface-4, eleven blocks, or 33 per
            // step across three columns. Removal uses flag 2, which sends the change to clients
            // without neighbour updates.
            for (int dy = CUT_CLEARANCE; dy >= -CUT_DEPTH; dy--) {
                BlockPos pos = new BlockPos(column.m_123341_(), surface + dy, column.m_123343_());
                BlockState state = level.m_8055_(pos);
                // A Sundering leaves the bedrock entire.
                if (state.m_60795_() || state.m_60734_() == Blocks.f_50752_) continue;
                // Block entities (containers, spawners) are left alone.
                if (state.m_155947_()) continue;
                // Unmaking, not detonation: gone, with nothing dropped.
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
        }

        // Whatever stands on the line of it is struck and *flung*, not simply left behind.
        Vec3 lip = new Vec3(line.f_82479_, surface + 1D, line.f_82481_);
        // The box reaches three blocks from the lip on every axis, with no distance trim, so it
        // takes in more than the three-wide strip.
        for (LivingEntity caught : level.m_45976_(LivingEntity.class,
                new AABB(lip, lip).m_82400_(CUT_HALF_WIDTH + 2D))) {
            caught.m_6469_(level.m_269111_().m_269425_(), CUT_BITE);
            // Out sideways, off whichever face of the line they were standing on, and up a little.
            double which = caught.m_20182_().m_82546_(lip).m_82526_(side) >= 0D ? 1D : -1D;
            // The push is 0.85 along side, away from the line on whichever face they stood, plus
            // 0.42 upward. One standing exactly on the line goes to the positive side.
            caught.m_5997_(side.f_82479_ * CUT_PART * which, 0.42D, side.f_82481_ * CUT_PART * which);
            // Players need the new motion sent to them.
            if (caught instanceof ServerPlayer shoved) shoved.f_19864_ = true;
        }

        // The howl is every other step.
        if ((step & 1) == 0) {
            // Only even steps carry these effects: twenty over a 40-step cut.
            try (Sfx.As as = Sfx.as(SUNDERING)) {
                Sfx.shockwave(level, lip, 3.0D, colour);
                Sfx.fracture(level, lip, 2.2D, colour);
                Sfx.smoke(level, lip.m_82520_(0D, 1.4D, 0D), 2.2D, colour, 90);
                Sfx.slash(level, lip.m_82520_(0D, 1D, 0D), aim, 90f, 4D, colour);
            }
        }

        // Every eighth step shakes the ground and sounds: the first with a thump, the rest a rumble.
        if (step % 8 == 0) {
            // Steps 0, 8, 16, 24 and 32 shake and sound, five times over the cut.
            if (step == 0) Kickback.thump(level, lip, 0.55f, 26D);
            else Kickback.rumble(level, lip, 0.55f, 26D);
            level.m_5594_(null, BlockPos.m_274446_(lip), SoundEvents.f_11913_,
                    SoundSource.PLAYERS, 2.0f, 0.5f);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Helpers.
    // ------------------------------------------------------------------------------------------

    /** The spell's colour — its {@link Spell#verb() verb's} colour. */
    private static int tint(Spell spell) {
        return spell.verb().colour();
    }

    /** The flat horizontal of a look direction; straight up or down falls back to +Z. */
    private static Vec3 flat(Vec3 look) {
        Vec3 level = new Vec3(look.f_82479_, 0D, look.f_82481_);
        // A look straight up or down leaves a flat length near zero; the 1e-6 test on the squared
        // length catches it.
        return level.m_82556_() < 1e-6D ? new Vec3(0D, 0D, 1D) : level.m_82541_();
    }

    /** The surface under a point. */
    private static Vec3 ground(ServerLevel level, Vec3 at) {
        BlockPos pos = BlockPos.m_274446_(at);
        // This is the first free height, so effects sit on top of the surface block.
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_());
        return new Vec3(at.f_82479_, y, at.f_82481_);
    }

    /** The level a place stands in, or null if it is no longer there. */
    private static ServerLevel levelOf(TickEvent.ServerTickEvent event, Where where) {
        // A place holds a dimension key, not a level, so it is resolved again each tick, and
        // anything whose level is gone is dropped by its caller.
        return event.getServer().m_129880_(where.dimension());
    }

    // ------------------------------------------------------------------------------------------
    // Forge wiring.
    // ------------------------------------------------------------------------------------------

    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class GrandHooks {

        @SubscribeEvent
        public static void tick(TickEvent.ServerTickEvent event) {
            // The server tick event fires at both the start and the end of each tick; this work
            // runs once, at the end.
            if (event.phase != TickEvent.Phase.END) return;

            // The sky's bolt allowance renews every tick.
            chained = 0;
            keepTurning(event);
            clearWeather(event);
            fallRain(event);
            openCuts(event);
        }

        private static void keepTurning(TickEvent.ServerTickEvent event) {
            if (waves.isEmpty()) return;
            Iterator<Map.Entry<UUID, Long>> turning = waves.entrySet().iterator();
            while (turning.hasNext()) {
                Map.Entry<UUID, Long> held = turning.next();
                ServerPlayer wright = event.getServer().m_6846_().m_11259_(held.getKey());
                // An offline wright is skipped, not removed. The entry stays until they are back
                // on a tick past its expiry.
                if (wright == null) continue;
                ServerLevel level = wright.m_284548_();
                if (level.m_46467_() >= held.getValue()) {
                    turning.remove();
                    level.m_5594_(null, wright.m_20183_(), SoundEvents.f_11738_,
                            SoundSource.PLAYERS, 0.5f, 1.6f);
                    continue;
                }
                // Redraws fall on game ticks divisible by WAVE_REDRAW, so the first may come
                // sooner than 20 ticks after the cast. Each ring lives 28 ticks, so consecutive
                // rings overlap by about 8.
                if (level.m_46467_() % WAVE_REDRAW == 0) ring(level, wright);
            }
        }

        private static void clearWeather(TickEvent.ServerTickEvent event) {
            watches.removeIf(state -> {
                ServerLevel level = levelOf(event, state.where());
                // A dimension that no longer resolves drops its watch; otherwise the watch lasts
                // until its booked tick.
                return level == null || level.m_46467_() >= state.until();
            });
        }

        /** The storm's bolts fall on their tick — in whatever order they were spread across it. */
        private static void fallRain(TickEvent.ServerTickEvent event) {
            if (rain.isEmpty()) return;
            Iterator<Drop> falling = rain.iterator();
            while (falling.hasNext()) {
                Drop drop = falling.next();
                ServerLevel level = levelOf(event, drop.where());
                if (level == null) {
                    falling.remove(); // the realm is gone; so is the sky that was over it
                    continue;
                }
                // A drop not yet due waits. One left overdue lands on the first tick that reaches
                // it.
                if (level.m_46467_() < drop.due()) continue;
                land(level, drop);
                falling.remove();
            }
        }

        /** Opens each living breach by {@link #CUT_PACE} steps, that it might take time over opening. */
        private static void openCuts(TickEvent.ServerTickEvent event) {
            if (cuts.isEmpty()) return;
            // Walking backwards lets cuts.remove(i) run without skipping the next cut.
            for (int i = cuts.size() - 1; i >= 0; i--) {
                Cut cut = cuts.get(i);
                ServerLevel level = levelOf(event, cut.where());
                if (level == null) {
                    cuts.remove(i);
                    continue;
                }
                int opened = cut.opened();
                // At CUT_PACE 1 a full breach takes 40 ticks. The opened guard stops at CUT_LENGTH
                // even if the pace is raised.
                for (int step = 0; step < CUT_PACE && opened < CUT_LENGTH; step++, opened++) {
                    open(level, cut, opened);
                }
                if (opened >= CUT_LENGTH) {
                    // A wide scorch over the middle of the finished breach.
                    Vec3 end = cut.where().at().m_82549_(cut.aim().m_82490_(CUT_LENGTH / 2D));
                    try (Sfx.As as = Sfx.as(SUNDERING)) {
                        Sfx.scorch(level, ground(level, end), 6.0D, tint(SUNDERING), 1200);
                    }
                    cuts.remove(i);
                } else {
                    // Cut is a record, so progress is kept by replacing it in its slot.
                    cuts.set(i, new Cut(cut.where(), cut.aim(), cut.wright(), opened));
                }
            }
        }

        /** Someone under a wave's ward was just struck. */
        @SubscribeEvent
        public static void onHurt(LivingHurtEvent event) {
            // answering is set only while answer() strikes. If the striker is also under a wave,
            // its hurt event would otherwise answer back, and the two would trade blows without
            // end.
            if (answering || waves.isEmpty()) return;
            if (!(event.getEntity() instanceof ServerPlayer warded)) return;
            Long until = waves.get(warded.m_20148_());
            ServerLevel level = warded.m_284548_();
            // Expiry is checked here too, because keepTurning prunes only once per tick and skips
            // offline wrights.
            if (until == null || level.m_46467_() >= until) return;

            // Only an attributed blow is answered: the answer needs a living target other than the
            // ward. A fall or a fire is not fought.
            if (!(event.getSource().m_7639_() instanceof LivingEntity striker) || striker == warded) {
                return;
            }
            answer(level, warded, striker, event.getAmount());
        }

        /** A death inside a ward of calamity calls the sky, up to {@link #SKY_CHAIN} bolts a tick. */
        @SubscribeEvent
        public static void onDeath(LivingDeathEvent event) {
            // chained is reset only at the end of each server tick, so the cap counts every bolt
            // between two tick ends, nested ones included.
            if (watches.isEmpty() || chained >= SKY_CHAIN) return;
            if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
            LivingEntity dead = event.getEntity();
            Vec3 at = dead.m_20182_();

            // One death calls one bolt, however many watches cover it.
            for (Watch watch : watches) {
                // Only a watch in the dying thing's dimension counts. Distance is compared
                // squared, so the radius of 14 means 196.
                if (!watch.where().dimension().equals(level.m_46472_())) continue;
                if (at.m_82557_(watch.where().at()) > watch.radius() * watch.radius()) continue;
                // Expired watches are skipped here, since clearWeather prunes them only once per
                // tick.
                if (level.m_46467_() >= watch.until()) continue;
                // The count goes up before the bolt falls. A bolt that kills raises another death
                // event inside this very call, and the SKY_CHAIN cap is what ends such a chain.
                chained++;
                fall(level, at, dead);
                return;
            }
        }

        @SubscribeEvent
        public static void serverStopped(ServerStoppedEvent event) {
            // These fields are static and outlive a server in the same process, so they are
            // emptied here rather than carried into the next world.
            waves.clear();
            watches.clear();
            rain.clear();
            cuts.clear();
            chained = 0;
            answering = false;
        }
    }
}
