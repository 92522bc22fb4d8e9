package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Ground;
import dev.evrevik.inkwright.common.spell.Groundwork;
import dev.evrevik.inkwright.common.spell.Kickback;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The hunting figures.
 *
 * <p>{@link #SLOT} marks a living thing so that, while the charge runs, it
 * leaves a trail of fading prints wherever it walks.
 *
 * <p>{@link #WAYLAY} sets a ring on the ground a few blocks along the quarry's
 * road, found from the mob's own {@link Path} where it has one and from its
 * drift or facing otherwise. The first living thing to cross the ring before it
 * runs out is hurt and thrown back the way it came.
 *
 * <p>{@link #EARTHSTOP} raises a fan of block columns around the placed point,
 * on the side away from the caster, and takes it down again after a while.
 *
 * <p>{@link #COURSING} looses a bolt that homes on its quarry and bursts where
 * it reaches it, or where it is when its time runs out.
 */
public final class HuntFigures {

    private HuntFigures() {
    }

    // ---- Slot ------------------------------------------------------------

    /** Marks a living thing so that it leaves prints as it moves. */
    public static final Spell SLOT = ModSpells.register("slot",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.90F, 0.70F, -0.30F, 0.30F, 0.24F, -0.18F, 0.88F, -0.66F),
                    Stroke.polyline(-0.60F, 0.75F, -0.55F, 0.43F, -0.87F, 0.40F),
                    Stroke.polyline(-0.17F, 0.42F, -0.12F, 0.11F, -0.44F, 0.07F),
                    Stroke.polyline(0.26F, 0.09F, 0.31F, -0.22F, -0.01F, -0.26F),
                    Stroke.polyline(0.68F, -0.23F, 0.73F, -0.55F, 0.42F, -0.58F)));

    /** How long the charge runs, ticks. */
    private static final int SLOT_TICKS = 3600;

    /** The distance walked between prints, in blocks. */
    private static final double SLOT_STEP = 2.2;

    /** Beyond this a print is gone and forgotten, ticks. */
    private static final int SLOT_MEMORY = 1200;

    /** The most prints held at once. */
    private static final int SLOT_MARKS = 40;

    /** How often standing prints are drawn, ticks. */
    private static final int SLOT_BEAT = 20;

    /**
     * One print: where and when it was laid, its shape, size and heading in atan2 degrees.
     */
    private record Spoor(Vec3 at, long laid, Ground print, float half, float heading) {
    }

    /**
     * Marks are held oldest first, and the queue is shared when a trail is recast.
     */
    private record Trail(ResourceKey<Level> dimension, UUID quarry, long until,
                         ArrayDeque<Spoor> marks) {
    }

    /** The trails being walked, every tick. */
    private static final List<Trail> trails = new ArrayList<>();

    // ---- Waylay ----------------------------------------------------------

    /** Sets an ambush ring on the quarry's road. */
    public static final Spell WAYLAY = ModSpells.register("waylay",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_MOVE, List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    Stroke.polyline(-0.94F, 0.30F, 0.92F, 0.04F),
                    Stroke.polyline(0.24F, 0.34F, 0.38F, -0.52F),
                    Stroke.polyline(0.92F, 0.28F, 0.78F, -0.58F),
                    Stroke.polyline(0.38F, -0.52F, 0.78F, -0.58F),
                    Stroke.polyline(-0.86F, -0.06F, -0.52F, 0.26F, -0.86F, 0.58F)));

    /** How many blocks along the quarry's known road the ambush is set. */
    private static final double WAYLAY_AHEAD = 6.0;

    /** How long the ambush waits to be taken, ticks (six seconds). */
    private static final int WAYLAY_WAIT = 120;

    /** The radius within which a living thing takes the bait. */
    private static final double WAYLAY_CATCH = 1.9;

    /** The damage the ambush deals when it fires. */
    private static final float WAYLAY_BITE = 6.0F;

    /** The horizontal push of the throw. */
    private static final double WAYLAY_THROW = 1.2;

    /** The lift on the throw, blocks/tick. */
    private static final double WAYLAY_LIFT = 0.45;

    /**
     * back is a flat unit vector from the spot toward where the quarry stood.
     */
    private record Waylaid(ResourceKey<Level> dimension, Vec3 at, Vec3 back, UUID wright,
                           UUID ring, long until) {
    }

    /** The ambushes waiting to be sprung, watched every tick. */
    private static final List<Waylaid> sets = new ArrayList<>();

    // ---- Earthstop -------------------------------------------------------

    /** Raises a fan of blocks around the placed point, away from the caster. */
    public static final Spell EARTHSTOP = ModSpells.register("earthstop",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_WARD, List.of(),
            List.of(
                    Stroke.polyline(-0.94F, 0.34F, 0.94F, 0.34F),
                    Stroke.arc(0.0F, 0.34F, 0.88F, 180.0F, 180.0F),
                    Stroke.polyline(-0.57F, 0.01F, -0.92F, -0.19F),
                    Stroke.polyline(-0.33F, -0.23F, -0.53F, -0.58F),
                    Stroke.polyline(0.33F, -0.23F, 0.53F, -0.58F),
                    Stroke.polyline(0.57F, 0.01F, 0.92F, -0.19F)));

    /** The radius of the fan, blocks out from the placed point. */
    private static final double STOP_RADIUS = 6.0;

    /** How wide the fan stands, degrees. */
    private static final double STOP_SWEEP = 200.0;

    /** How many blocks high each column is. */
    private static final int STOP_HEIGHT = 3;

    /** The columns in the fan. */
    private static final int STOP_COLUMNS = 30;

    /** Columns raised per tick. */
    private static final int STOP_PACE = 2;

    /** How long the wall stands after casting, ticks. */
    private static final int STOP_TICKS = 600;

    /** The most a column's ground may differ in height from the placed point, blocks. */
    private static final int STOP_CLIMB = 5;

    private record Laid(BlockPos pos, BlockState state) {
    }

    /**
     * raised counts the columns tried so far, from 0 to STOP_COLUMNS. laid holds only the blocks
     * this wall placed.
     */
    private record Wall(ResourceKey<Level> dimension, Vec3 at, Vec3 away, int raised, long until,
                        List<Laid> laid) {
    }

    /** The walls being raised or standing. */
    private static final List<Wall> walls = new ArrayList<>();

    // ---- Coursing --------------------------------------------------------

    /** Looses a bolt that homes on its quarry. */
    public static final Spell COURSING = ModSpells.register("coursing",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_SEVER, List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    Stroke.polyline(-0.92F, -0.62F, -0.10F, -0.30F, 0.52F, 0.06F),
                    Stroke.polyline(-0.92F, 0.72F, -0.06F, 0.44F, 0.52F, 0.06F),
                    Stroke.circle(0.52F, 0.06F, 0.22F),
                    Stroke.polyline(0.66F, -0.14F, 0.96F, -0.44F),
                    Stroke.polyline(0.76F, 0.06F, 0.98F, 0.06F),
                    Stroke.polyline(0.66F, 0.26F, 0.94F, 0.54F)));

    /** How fast the bolt goes, blocks a tick. */
    private static final double COURSE_SPEED = 0.42;

    /** How close it must come before it lands instead. */
    private static final double COURSE_REACH = 1.7;

    /** How long it will hunt before it lands where it is, ticks (twenty seconds). */
    private static final int COURSE_LIMIT = 400;

    /** The damage dealt where it lands. */
    private static final float COURSE_BITE = 14.0F;

    /** The radius of the burst where it lands. */
    private static final double COURSE_BLAST = 3.0;

    /** Ticks between drawn segments of the flight. */
    private static final int COURSE_BEAT = 2;

    /**
     * at is the bolt's present place, and mark is the last point it aimed at.
     */
    private record Course(ResourceKey<Level> dimension, UUID quarry, UUID wright, Vec3 at,
                          Vec3 mark, long until) {
    }

    /** The bolts in flight: each is walked to its place every tick. */
    private static final List<Course> courses = new ArrayList<>();

    // ---- registration ------------------------------------------------------

    /** Attaches the figures' effects. */
    public static void install() {
        // Calling install loads this class, so the spells above are registered before their
        // effects attach.
        SpellEffects.register(SLOT, new Effects.Slot());
        SpellEffects.register(WAYLAY, new Effects.Waylay());
        SpellEffects.register(EARTHSTOP, new Effects.Earthstop());
        SpellEffects.register(COURSING, new Effects.Coursing());
    }

    private static final class Effects {

        private Effects() {
        }

        /** Marks the quarry and starts its trail. */
        private static final class Slot implements SpellEffects.Effect {
            @Override
            public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
                LivingEntity quarry = quarryOf(caster, targets);
                if (!(caster instanceof ServerPlayer wright)) {
                    return;
                }
                if (quarry == null) {
                    missed(wright, "slot");
                    return;
                }
                // The charge runs for SLOT_TICKS from now, which is 3600 ticks.
                long until = level.m_46467_() + SLOT_TICKS;
                // A second charge on the same quarry keeps the prints already laid.
                ArrayDeque<Spoor> marks = new ArrayDeque<>();
                // The loop runs backwards, so removal by index is safe. A recast replaces the old
                // trail and restarts its clock from now, but it keeps the same print queue rather
                // than a copy.
                for (int i = trails.size() - 1; i >= 0; i--) {
                    Trail already = trails.get(i);
                    if (already.quarry().equals(quarry.m_20148_())
                            && already.dimension().equals(level.m_46472_())) {
                        marks = already.marks();
                        trails.remove(i);
                    }
                }
                trails.add(new Trail(level.m_46472_(), quarry.m_20148_(), until, marks));
                int colour = tint(SLOT);
                Sfx.arc(level, wright.m_146892_(), quarry.m_146892_(), colour);
                Sfx.shockwave(level, quarry.m_20182_(), 1.4, colour);
                level.m_5594_(null, quarry.m_20183_(), SoundEvents.f_11951_,
                        SoundSource.PLAYERS, 1.0F, 0.8F);
                wright.m_5661_(
                        Component.m_264568_("message.inkwright.slot.marked",
                                "Marked. It leaves prints while it moves."), true);
            }
        }

        /** An ambush set on the quarry's known road. */
        private static final class Waylay implements SpellEffects.Effect {
            @Override
            public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
                LivingEntity quarry = quarryOf(caster, targets);
                if (!(caster instanceof ServerPlayer wright)) {
                    return;
                }
                if (quarry == null) {
                    missed(wright, "waylay");
                    return;
                }
                Vec3 ahead = aheadOf(quarry);
                // This is the flat unit vector from the ambush spot back toward the quarry. If the
                // two coincide, flat gives +Z.
                Vec3 back = flat(quarry.m_20182_().m_82546_(ahead));
                // Set the ring on the ground at that point.
                Vec3 spot = new Vec3(ahead.f_82479_, groundY(level, ahead), ahead.f_82481_);
                // The ring's lifetime equals WAYLAY_WAIT, so the ring and the ambush run out
                // together.
                MagicCircleEntity ring = lay(level, wright, WAYLAY, spot, 2.2F, WAYLAY_WAIT, 1.6F);
                sets.add(new Waylaid(level.m_46472_(), spot, back, wright.m_20148_(),
                        ring.m_20148_(), level.m_46467_() + WAYLAY_WAIT));
                int colour = tint(WAYLAY);
                Sfx.shockwave(level, spot, 2.0, colour);
                Sfx.arc(level, quarry.m_146892_(), spot.m_82520_(0.0, 0.4, 0.0), colour);
                level.m_5594_(null, BlockPos.m_274446_(spot), SoundEvents.f_12524_,
                        SoundSource.PLAYERS, 1.1F, 0.7F);
                wright.m_5661_(
                        Component.m_264568_("message.inkwright.waylay.set",
                                "Set, six blocks up its road."), true);
            }
        }

        /** Starts a wall raised around the placed point, away from the caster. */
        private static final class Earthstop implements SpellEffects.Effect {
            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (!(caster instanceof ServerPlayer wright)) {
                    return;
                }
                Vec3 away = at.m_82546_(wright.m_20182_());
                // A point within 0.01 blocks of the caster, measured flat, gives no usable
                // direction, so facing is used. Looking straight up or down falls to +Z.
                away = away.m_165925_() < 1.0E-4 ? flat(wright.m_20154_()) : flat(away);
                walls.add(new Wall(level.m_46472_(), at, away, 0,
                        level.m_46467_() + STOP_TICKS, new ArrayList<>()));
                Sfx.shockwave(level, at, STOP_RADIUS, tint(EARTHSTOP));
                Kickback.thump(level, at, 0.3F, 14.0);
                level.m_5594_(null, BlockPos.m_274446_(at),
                        SoundEvents.f_11996_, SoundSource.BLOCKS, 1.6F, 0.5F);
                wright.m_5661_(
                        Component.m_264568_("message.inkwright.earthstop.set",
                                "The ground is stopped behind it."), true);
            }
        }

        /** Looses a bolt at the quarry. */
        private static final class Coursing implements SpellEffects.Effect {
            @Override
            public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
                LivingEntity quarry = quarryOf(caster, targets);
                if (!(caster instanceof ServerPlayer wright)) {
                    return;
                }
                if (quarry == null) {
                    missed(wright, "coursing");
                    return;
                }
                // The bolt starts 0.6 above the caster's feet.
                Vec3 start = wright.m_20182_().m_82520_(0.0, 0.6, 0.0);
                courses.add(new Course(level.m_46472_(), quarry.m_20148_(), wright.m_20148_(),
                        start, middleOf(quarry), level.m_46467_() + COURSE_LIMIT));
                int colour = tint(COURSING);
                Sfx.shockwave(level, wright.m_20182_(), 1.8, colour);
                Sfx.haze(level, start, 1.2, colour, 30);
                level.m_5594_(null, wright.m_20183_(),
                        SoundEvents.f_12620_, SoundSource.PLAYERS, 1.4F, 0.6F);
                wright.m_5661_(
                        Component.m_264568_("message.inkwright.coursing.loosed",
                                "Loosed. It will get there."), true);
            }
        }
    }

    // ---- the flight of the figures ----------------------------------------

    /**
     * Draws a trail of prints, each fainter the older it is. Called every
     * {@link #SLOT_BEAT} ticks.
     *
     * @param level the level it is walked on
     * @param trail the trail to draw
     * @param now   the current game time
     */
    private static void showTrail(ServerLevel level, Trail trail, long now) {
        int colour = tint(SLOT);
        for (Spoor print : trail.marks()) {
            // Age runs from 0 for a new print to 1 at SLOT_MEMORY. A print 600 ticks old has an
            // age of 0.5.
            float age = Mth.m_14036_((now - print.laid()) / (float) SLOT_MEMORY, 0.0F, 1.0F);
            int key = printKey(trail, print);
            int life = Sfx.standingLife(SLOT_BEAT, now, print.laid() + SLOT_MEMORY);
            try (Sfx.As as = Sfx.as(SLOT, key, life)) {
                // Alpha goes in the top byte over the tint's colour. It is 255 when the print is
                // new and 76 at full age, which is 255 × 0.3. At age 0.5 it is 165.
                int faded = ((int) (255.0F * (1.0F - 0.7F * age))) << 24 | (colour & 0xFFFFFF);
                Sfx.decal(level, print.at(), Sfx.UP, print.half(), print.print(),
                        print.heading(), faded, 28);
            }
        }
    }

    /**
     * The effect key of one print, from its trail's dimension and quarry and the
     * print's own place and time.
     *
     * @param trail the trail it belongs to
     * @param print the print itself
     * @return the key for {@link Sfx.As}
     */
    private static int printKey(Trail trail, Spoor print) {
        // The key includes the laid time, so two prints laid at the same spot still get distinct
        // keys.
        return Sfx.standingKey(trail.dimension(), trail.quarry(), print.at(), print.laid());
    }

    /**
     * Where a quarry is going: a point {@link #WAYLAY_AHEAD} blocks along its
     * known road if it walks one, or that far along its drift or facing if it
     * does not.
     *
     * @param quarry the creature
     * @return the point ahead of it
     */
    private static Vec3 aheadOf(LivingEntity quarry) {
        if (quarry instanceof Mob mob) {
            Path road = mob.m_21573_().m_26570_();
            if (road != null && !road.m_77392_() && road.m_77398_() > 0) {
                // Walk the road node by node until far enough along it.
                Vec3 previous = quarry.m_20182_();
                double walked = 0.0;
                // Road distance is summed from the quarry's position through the remaining nodes,
                // starting at the next one. The first node at or past six blocks is returned, so
                // the point can overshoot by up to one node step. For example, with nodes at 2,
                // 4.5 and 7 blocks walked, the node at 7 is returned.
                for (int i = Math.max(0, road.m_77399_());
                     i < road.m_77398_(); i++) {
                    Vec3 node = road.m_77382_(quarry, i);
                    walked += node.m_82554_(previous);
                    previous = node;
                    if (walked >= WAYLAY_AHEAD) {
                        return node;
                    }
                }
                // A road that runs out after 1.5 blocks or less is not trusted, and the point
                // falls back to drift or facing.
                if (walked > 1.5) {
                    return previous;
                }
            }
        }
        // Drift is used first, and facing only when horizontal speed squared is below 1e-4.
        Vec3 drift = flatOrNull(quarry.m_20184_());
        Vec3 heading = drift != null ? drift : flat(quarry.m_20154_());
        return quarry.m_20182_().m_82549_(heading.m_82490_(WAYLAY_AHEAD));
    }

    /**
     * Takes a quarry: deals the bite, throws it back the way it came and marks
     * the ground where the ambush was set.
     *
     * @param level  the level it fires on
     * @param set    the ambush
     * @param caught the creature taken
     * @param wright who set it
     */
    private static void spring(ServerLevel level, Waylaid set, LivingEntity caught,
            ServerPlayer wright) {
        Vec3 travel = flatOrNull(caught.m_20184_());
        // The throw is against the caught body's own flat motion. Only a body standing still is
        // thrown along the ambush's stored back direction.
        Vec3 back = travel != null ? travel.m_82490_(-1.0) : set.back();
        // The hurt cooldown is cleared so the bite lands even right after another hit.
        caught.f_19802_ = 0;
        caught.m_6469_(level.m_269111_().m_269104_(wright, wright), WAYLAY_BITE);
        caught.m_5997_(back.f_82479_ * WAYLAY_THROW, WAYLAY_LIFT, back.f_82481_ * WAYLAY_THROW);
        // Marks the body so its changed motion is synced to clients.
        caught.f_19864_ = true;
        if (caught instanceof ServerPlayer thrown) {
            // The server does not move a player itself, so the new velocity is sent to that
            // player's client directly as well as being marked for sync.
            thrown.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(thrown));
        }
        int colour = tint(WAYLAY);
        Vec3 spot = set.at();
        try (Sfx.As as = Sfx.as(WAYLAY)) {
            Sfx.fracture(level, spot, 2.0, colour);
            Sfx.shockwave(level, spot, 2.6, colour);
            Sfx.slash(level, spot.m_82520_(0.0, 0.9, 0.0), back, 90.0F, 2.4, colour);
        }
        Groundwork.strike(level, spot, 1.6, colour, Groundwork.Mark.BLOW);
        Kickback.thump(level, spot, 0.28F, 12.0);
        level.m_5594_(null, BlockPos.m_274446_(spot), SoundEvents.f_11668_,
                SoundSource.PLAYERS, 1.2F, 1.4F);
    }

    // ---- the flight of the wall -------------------------------------------

    /**
     * Raises one column of the fan, a {@link #STOP_HEIGHT}-high stack of blocks
     * on the side of the placed point away from the caster. The column is taken
     * at its own ground, so the fan follows a slope, and fills only air.
     *
     * @param level  the level it is raised in
     * @param wall   the wall being raised
     * @param column the column to put in, from zero
     */
    private static void raise(ServerLevel level, Wall wall, int column) {
        // atan2(z, x) pairs with the cos-for-x and sin-for-z pair used below.
        double base = Math.atan2(wall.away().f_82481_, wall.away().f_82479_);
        double span = Math.toRadians(STOP_SWEEP);
        // Spread the columns evenly across the sweep, centred on the direction away.
        double theta = base + ((column / (double) (STOP_COLUMNS - 1)) - 0.5) * span;
        int x = Mth.m_14107_(wall.at().f_82479_ + Math.cos(theta) * STOP_RADIUS);
        int z = Mth.m_14107_(wall.at().f_82481_ + Math.sin(theta) * STOP_RADIUS);
        // The heightmap gives the first open y above the top blocking block, so the column starts
        // on the ground.
        int floor = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        // A column whose ground is too far above or below the placed point is left out.
        if (Math.abs(floor - wall.at().f_82480_) > STOP_CLIMB) {
            return;
        }
        BlockState under = level.m_8055_(new BlockPos(x, floor - 1, z));
        // The block beneath is copied only if it is not air, has no block entity, holds no fluid
        // and cannot fall. Anything else gives the default block, so a column never drops or
        // duplicates a block entity.
        BlockState course = !under.m_60795_() && !under.m_155947_()
                && under.m_60819_().m_76178_()
                && !(under.m_60734_() instanceof FallingBlock)
                ? under : Blocks.f_50493_.m_49966_();
        boolean stood = false;
        for (int dy = 0; dy < STOP_HEIGHT; dy++) {
            BlockPos pos = new BlockPos(x, floor + dy, z);
            // Only air is filled, and only filled positions are recorded. This means drop can only
            // clear blocks this wall placed.
            if (level.m_8055_(pos).m_60795_()) {
                level.m_7731_(pos, course, 3);
                wall.laid().add(new Laid(pos, course));
                stood = true;
            }
        }
        // STOP_COLUMNS / 5 is 6, so only columns 0, 6, 12, 18 and 24 get the burst and sound, and
        // only if they placed a block. With fewer than five columns the divisor is zero and this
        // throws.
        if (stood && column % (STOP_COLUMNS / 5) == 0) {
            Vec3 top = new Vec3(x + 0.5, floor + STOP_HEIGHT, z + 0.5);
            try (Sfx.As as = Sfx.as(EARTHSTOP)) {
                Sfx.shockwave(level, top, 1.4, tint(EARTHSTOP));
            }
            level.m_5594_(null, BlockPos.m_274446_(top), SoundEvents.f_12447_,
                    SoundSource.BLOCKS, 1.0F, 0.6F);
        }
    }

    /**
     * Takes the wall down: every laid block that is still as it was laid is
     * cleared at once.
     *
     * @param level the level it stood in
     * @param wall  the wall ending
     */
    private static void drop(ServerLevel level, Wall wall) {
        for (Laid block : wall.laid()) {
            // Block states are shared instances, so identity tells whether the block is still the
            // one laid; a block broken or replaced since then is left alone.
            if (level.m_8055_(block.pos()) == block.state()) {
                level.m_7731_(block.pos(), Blocks.f_50016_.m_49966_(), 3);
            }
        }
        try (Sfx.As as = Sfx.as(EARTHSTOP)) {
            Sfx.smoke(level, wall.at().m_82520_(0.0, 1.0, 0.0), 3.0, tint(EARTHSTOP), 60);
        }
        level.m_5594_(null, BlockPos.m_274446_(wall.at()), SoundEvents.f_12442_,
                SoundSource.BLOCKS, 1.4F, 0.5F);
    }

    // ---- the flight of the bolt -------------------------------------------

    /**
     * Bursts a bolt where it is, hurting every living thing within
     * {@link #COURSE_BLAST} blocks.
     *
     * @param level   the level it lands in
     * @param course  the bolt landing
     * @param wright  who loosed it
     */
    private static void land(ServerLevel level, Course course, ServerPlayer wright) {
        Vec3 spot = course.at();
        int colour = tint(COURSING);
        for (LivingEntity caught : level.m_45976_(LivingEntity.class,
                new AABB(spot, spot).m_82400_(COURSE_BLAST))) {
            // The box query is a cube, and this trims it to the sphere of COURSE_BLAST blocks.
            if (caught.m_20238_(spot) > COURSE_BLAST * COURSE_BLAST) {
                continue;
            }
            // The cooldown is cleared on each body so every one in the burst takes the full bite.
            caught.f_19802_ = 0;
            caught.m_6469_(level.m_269111_().m_269104_(wright, wright), COURSE_BITE);
        }
        try (Sfx.As as = Sfx.as(COURSING)) {
            Sfx.shockwave(level, spot, 3.0, colour);
            Sfx.fracture(level, spot, 2.0, colour);
            Sfx.slash(level, spot, flat(spot.m_82546_(course.mark())), 20.0F, 3.4, colour);
            Sfx.smoke(level, spot.m_82520_(0.0, 1.0, 0.0), 1.8, colour, 50);
        }
        Groundwork.strike(level, spot, 2.2, colour, Groundwork.Mark.BLOW);
        Kickback.thump(level, spot, 0.34F, 16.0);
        level.m_5594_(null, BlockPos.m_274446_(spot), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 1.3F, 1.2F);
    }


    // ---- helpers -----------------------------------------------------------

    /** The colour a figure is drawn in, taken from its verb. */
    private static int tint(Spell spell) {
        return spell.verb().colour();
    }

    /**
     * The level component of a direction, normalised.
     *
     * @param direction any vector
     * @return the flat unit vector, or {@code +Z} for one that has no flat part
     */
    private static Vec3 flat(Vec3 direction) {
        Vec3 level = flatOrNull(direction);
        return level == null ? new Vec3(0.0, 0.0, 1.0) : level;
    }

    /**
     * The level component of a direction, normalised, or {@code null} when it
     * has none worth standing on.
     *
     * @param direction any vector
     * @return the flat unit vector, or {@code null}
     */
    private static Vec3 flatOrNull(Vec3 direction) {
        Vec3 level = new Vec3(direction.f_82479_, 0.0, direction.f_82481_);
        // A squared length below 1e-4 means a flat length below 0.01.
        return level.m_82556_() < 1.0E-4 ? null : level.m_82541_();
    }

    /** Tells the caster that a figure found no quarry. */
    private static void missed(ServerPlayer wright, String figure) {
        wright.m_5661_(
                Component.m_264568_("message.inkwright." + figure + ".missed",
                        "It struck nothing. The working is spent."), true);
    }

    /**
     * Picks the living thing a figure was fixed on, rather than the caster.
     *
     * @param caster  the working player
     * @param targets the engine-resolved targets
     * @return the first living entity that is alive and not the caster, or {@code null}
     */
    private static LivingEntity quarryOf(Player caster, List<Entity> targets) {
        for (Entity target : targets) {
            // The first entry in target order that is living, alive and not the caster is chosen.
            if (target instanceof LivingEntity living && living != caster && living.m_6084_()) {
                return living;
            }
        }
        return null;
    }

    /**
     * The middle of a body, which is where a bolt aims.
     *
     * @param entity the mark
     * @return the point to home on
     */
    private static Vec3 middleOf(Entity entity) {
        return entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.5, 0.0);
    }

    /**
     * The height of the ground under a point.
     *
     * @param level the level
     * @param at    any point above it
     * @return the surface y
     */
    private static double groundY(ServerLevel level, Vec3 at) {
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                Mth.m_14107_(at.f_82479_), Mth.m_14107_(at.f_82481_));
    }

    /**
     * Lays a circle entity showing a figure's diagram on the ground.
     *
     * @param level    the level
     * @param wright   who is working it
     * @param spell    the figure
     * @param at       the ground to lay it on
     * @param scale    the scale to lay it at
     * @param ticks    how long it lasts
     * @param rotation the spin speed
     * @return the ring, already spawned
     */
    private static MagicCircleEntity lay(ServerLevel level, Player wright, Spell spell, Vec3 at,
            float scale, int ticks, float rotation) {
        MagicCircleEntity circle = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
        // The circle is lifted 0.05 above the ground and turned to the caster's yaw.
        circle.m_7678_(at.f_82479_, at.f_82480_ + 0.05, at.f_82481_, wright.m_146908_(), 0.0F);
        circle.setDiagram(spell.toDiagram(List.of()));
        circle.setSpellId(spell.id().toString());
        circle.setScale(scale);
        circle.setColorARGB(tint(spell));
        circle.setLifetime(ticks);
        circle.setSpin(rotation);
        level.m_7967_(circle);
        return circle;
    }

    /** Walks the figures' ledgers every server tick. */
    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class HuntHooks {

        @SubscribeEvent
        public static void tick(TickEvent.ServerTickEvent event) {
            // Work only in the END phase, so it runs once per tick.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            walkTrails(event);
            watchSets(event);
            buildWalls(event);
            runCourses(event);
        }

        /**
         * Walks each marked quarry and lays a print wherever it has walked far
         * enough since the last one. Old prints are forgotten, and the trail is
         * drawn every {@link #SLOT_BEAT} ticks.
         */
        private static void walkTrails(TickEvent.ServerTickEvent event) {
            if (trails.isEmpty()) {
                return;
            }
            // The loop runs backwards so entries can be removed by index during the walk.
            for (int i = trails.size() - 1; i >= 0; i--) {
                Trail trail = trails.get(i);
                ServerLevel level = event.getServer().m_129880_(trail.dimension());
                // The level for this dimension is gone, so the trail is dropped.
                if (level == null) {
                    trails.remove(i);
                    continue;
                }
                long now = level.m_46467_();
                // The oldest prints are at the front of the queue.
                while (!trail.marks().isEmpty()
                        && now - trail.marks().peekFirst().laid() > SLOT_MEMORY) {
                    trail.marks().removeFirst();
                }
                // A trail outlives its charge until its last print fades, which can be up to
                // SLOT_MEMORY ticks after until.
                if (now >= trail.until() && trail.marks().isEmpty()) {
                    trails.remove(i);
                    continue;
                }
                if (now < trail.until()) {
                    // The quarry is looked up only in the trail's level. While it is elsewhere or
                    // unloaded, no prints are laid, but the trail keeps running to its end.
                    Entity quarry = level.m_8791_(trail.quarry());
                    if (quarry != null && quarry.m_6084_()) {
                        Spoor last = trail.marks().peekLast();
                        Vec3 standing = quarry.m_20182_();
                        // A new print every SLOT_STEP blocks walked.
                        if (last == null || last.at().m_82557_(standing) >= SLOT_STEP * SLOT_STEP) {
                            // The first print has no earlier print to aim from, so it uses the
                            // body's yaw. Adding 90° puts yaw into the same atan2(dz, dx)
                            // convention as the later prints: yaw 0 faces +Z, which atan2 gives as
                            // 90°.
                            float heading = last == null ? quarry.m_146908_() + 90.0F
                                    : (float) Math.toDegrees(Math.atan2(
                                    standing.f_82481_ - last.at().f_82481_,
                                    standing.f_82479_ - last.at().f_82479_));
                            // The prints alternate feet.
                            Ground print = Ground.printOf(quarry, (trail.marks().size() & 1) == 0);
                            trail.marks().addLast(new Spoor(standing, now, print,
                                    Ground.printHalf(quarry, print), heading));
                            // Over the cap, the oldest print is dropped. It is cleared with the
                            // same printKey it was drawn with, so both must keep using printKey.
                            if (trail.marks().size() > SLOT_MARKS) {
                                Spoor dropped = trail.marks().removeFirst();
                                Sfx.unstand(level, dropped.at(), SLOT, printKey(trail, dropped), 1.0);
                            }
                        }
                    }
                }
                // Drawing is on game-time multiples of SLOT_BEAT, so every trail redraws on the
                // same tick.
                if (now % SLOT_BEAT == 0L) {
                    showTrail(level, trail, now);
                }
            }
        }

        /**
         * Watches each set ambush for a body crossing it, and fizzles it if the
         * wait runs out first.
         */
        private static void watchSets(TickEvent.ServerTickEvent event) {
            if (sets.isEmpty()) {
                return;
            }
            for (int i = sets.size() - 1; i >= 0; i--) {
                Waylaid set = sets.get(i);
                ServerLevel level = event.getServer().m_129880_(set.dimension());
                // If the setter is offline, the ambush is dropped unfired. Its ring is not removed
                // here and ends on its own lifetime.
                ServerPlayer wright = level == null ? null
                        : event.getServer().m_6846_().m_11259_(set.wright());
                if (level == null || wright == null) {
                    sets.remove(i);
                    continue;
                }
                // Time is checked before the catch, so a body in the ring on the last tick is not
                // taken.
                if (level.m_46467_() >= set.until()) {
                    try (Sfx.As as = Sfx.as(WAYLAY)) {
                        Sfx.haze(level, set.at().m_82520_(0.0, 0.5, 0.0), 1.2, tint(WAYLAY), 30,
                                Sfx.Voice.SPEAK);
                    }
                    wright.m_5661_(
                            Component.m_264568_("message.inkwright.waylay.missed",
                                    "It went another way."), true);
                    sets.remove(i);
                    continue;
                }
                LivingEntity caught = null;
                // Any living body that is alive counts, not only the quarry, and the first one
                // found in the box wins. Distance is measured to its position, not its middle.
                for (LivingEntity candidate : level.m_45976_(LivingEntity.class,
                        new AABB(set.at(), set.at()).m_82400_(WAYLAY_CATCH))) {
                    if (candidate.m_6084_()
                            && candidate.m_20238_(set.at()) <= WAYLAY_CATCH * WAYLAY_CATCH) {
                        caught = candidate;
                        break;
                    }
                }
                if (caught == null) {
                    continue;
                }
                spring(level, set, caught, wright);
                Entity ring = level.m_8791_(set.ring());
                if (ring != null) {
                    ring.m_146870_();
                }
                sets.remove(i);
            }
        }

        /**
         * Works each wall: raises its next few columns each tick until all are
         * up, and takes it down once its time is out.
         *
         * @param event the server tick
         */
        private static void buildWalls(TickEvent.ServerTickEvent event) {
            if (walls.isEmpty()) {
                return;
            }
            for (int i = walls.size() - 1; i >= 0; i--) {
                Wall wall = walls.get(i);
                ServerLevel level = event.getServer().m_129880_(wall.dimension());
                if (level == null) {
                    walls.remove(i);
                    continue;
                }
                // Raising takes 30 / 2 = 15 ticks, and those ticks count against STOP_TICKS,
                // because until was set at the cast.
                if (wall.raised() < STOP_COLUMNS) {
                    int raised = wall.raised();
                    for (int step = 0; step < STOP_PACE && raised < STOP_COLUMNS; step++, raised++) {
                        raise(level, wall, raised);
                    }
                    // Wall is a record, so progress is stored by replacing it. The laid list is
                    // the same list passed on.
                    walls.set(i, new Wall(wall.dimension(), wall.at(), wall.away(), raised,
                            wall.until(), wall.laid()));
                } else if (level.m_46467_() >= wall.until()) {
                    drop(level, wall);
                    walls.remove(i);
                }
            }
        }

        /**
         * Walks each bolt toward its mark. One that has come within reach, or has
         * hunted to its limit, lands where it is.
         *
         * @param event the server tick
         */
        private static void runCourses(TickEvent.ServerTickEvent event) {
            if (courses.isEmpty()) {
                return;
            }
            for (int i = courses.size() - 1; i >= 0; i--) {
                Course course = courses.get(i);
                ServerLevel level = event.getServer().m_129880_(course.dimension());
                ServerPlayer wright = level == null ? null
                        : event.getServer().m_6846_().m_11259_(course.wright());
                if (level == null || wright == null) {
                    courses.remove(i);
                    continue;
                }
                long now = level.m_46467_();
                // It homes on its quarry while it lives here, and carries on to where
                // the quarry was last seen if not.
                Entity quarry = level.m_8791_(course.quarry());
                // The bolt homes only while the quarry is alive and in this same level. Otherwise
                // it flies to the last point it aimed at, which is carried forward each tick.
                Vec3 mark = quarry != null && quarry.m_6084_() && quarry.m_9236_() == level
                        ? middleOf(quarry) : course.mark();
                Vec3 toward = mark.m_82546_(course.at());
                double gap = toward.m_82553_();
                // A bolt lands when it comes within 1.7 blocks or when its time is out, whichever
                // happens first.
                if (gap <= COURSE_REACH || now >= course.until()) {
                    land(level, course, wright);
                    courses.remove(i);
                    continue;
                }
                // Gap is above COURSE_REACH here, so the factor is always COURSE_SPEED / gap and
                // the bolt moves exactly 0.42 blocks. For example, a gap of 4.2 gives a factor of
                // 0.1.
                Vec3 next = course.at().m_82549_(toward.m_82490_(Math.min(1.0, COURSE_SPEED / gap)));
                // Segments are drawn only on even ticks, so the drawn flight is dashed.
                if (now % COURSE_BEAT == 0L) {
                    try (Sfx.As as = Sfx.as(COURSING)) {
                        Sfx.arc(level, course.at(), next, tint(COURSING));
                    }
                }
                courses.set(i, new Course(course.dimension(), course.quarry(), course.wright(),
                        next, mark, course.until()));
            }
        }

        /** Takes every wall down before the server stops. */
        @SubscribeEvent
        public static void serverStopping(ServerStoppingEvent event) {
            // Placed blocks are cleared while the levels are still loaded. The list itself is
            // emptied when the server has stopped.
            for (Wall wall : walls) {
                ServerLevel level = event.getServer().m_129880_(wall.dimension());
                if (level != null) {
                    drop(level, wall);
                }
            }
        }

        /** Forgets the ledgers with the server. */
        @SubscribeEvent
        public static void serverStopped(ServerStoppedEvent event) {
            // These lists are static and outlive one server, so they are emptied before the next
            // world starts.
            trails.clear();
            sets.clear();
            walls.clear();
            courses.clear();
        }
    }
}
