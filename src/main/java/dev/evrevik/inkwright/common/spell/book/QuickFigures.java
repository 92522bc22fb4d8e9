package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Groundwork;
import dev.evrevik.inkwright.common.spell.Kickback;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Four quick figures: counterweight, hard landing, riser and put back. Counterweight does its work
 * on the spot; the other three leave a timed effect that {@link QuickHooks} keeps ticking.
 */
public final class QuickFigures {

    private QuickFigures() {}

    // ── Counterweight · bearing bolt · move ────────────────────────── a dart caught mid-J --
    public static final Spell COUNTERWEIGHT = ModSpells.register("counterweight",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_MOVE, List.of(),
            List.of(
                    Stroke.arc( 0.00f,  0.30f, 0.78f, 190f, 160f),   // the hooking dart
                    Stroke.arc( 0.00f, -0.36f, 0.56f,  10f, 160f)));  // the other mouth, cupped under it

    // ── Hard landing · bearing zone · move ─────────────────────────── a threshold at the feet --
    public static final Spell HARD_LANDING = ModSpells.register("hard_landing",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE, List.of(),
            List.of(
                    Stroke.polyline(-0.52f, -0.92f,  0.16f,  0.24f),  // the threshold laid down
                    Stroke.polyline(-0.94f,  0.24f, -0.14f,  0.24f,    // the ground where you stand
                                    0.22f,  0.86f,  0.60f,  0.24f, 0.94f, 0.24f)));

    /**
     * 300 ticks from the moment it is laid.
     */
    private static final int LANDING_ARMED_TICKS = 20 * 15;     // fifteen seconds to be caught
    /**
     * Fall distances above this are clamped to 24 before any damage, reach or throw is worked out.
     */
    private static final float LANDING_CAP = 24f;               // never read a fall past this

    // How hard the cushion hits back: reach, damage and throw grow with the fall height.
    private static final float LANDING_PER_BLOCK = 0.6f;        // damage per block fallen, dealt to those caught
    /**
     * Example: a 10-block fall reaches 1.2 + 10 × 0.15 = 2.7 blocks and deals 6 damage. At the
     * 24-block cap it reaches 4.8 blocks and deals 14.4.
     */
    private static final double LANDING_RADIUS_BASE = 1.2;      // the ring's edge, even from a short hop
    private static final double LANDING_RADIUS_PER_BLOCK = 0.15;// + this much per block the wright fell
    /**
     * Scaled by weight. A 10-block fall (weight 10/24 ≈ 0.42) throws about 0.14 outward and 0.13
     * upward.
     */
    private static final double LANDING_THROW = 0.34;           // horizontal hurl at the cap
    private static final int LANDING_BEAT = 5;                  // ticks between two shockwaves
    private static final double LANDING_RING_WIDE = 1.4;        // ring radius while freshly armed
    private static final double LANDING_RING_TIGHT = 0.5;       // ring radius as it runs out
    private static final int LANDING_LOOK_DOWN = 32;            // blocks searched below the feet for ground

    /**
     * One cushion per wright, enforced in HardLanding.onPlace. until is game time in that
     * dimension, and the cushion is live while the time is below it.
     */
    private record Armed(ResourceKey<Level> dimension, UUID wright, long until) {}
    /**
     * Static, so it is shared across every level. The server thread mutates it from onPlace, tick
     * and onFall, and serverStopped empties it.
     */
    private static final List<Armed> armed = new ArrayList<>();

    // ── Riser · bearing sigil · move ──────────────────────────────────────────────────────────
    public static final Spell RISER = ModSpells.register("riser",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_MOVE, List.of(),
            List.of(
                    Stroke.arc(0.00f,  0.72f, 0.78f, 200f, 140f),     // the crown
                    Stroke.polyline(-0.34f, 0.30f, -0.06f, -0.42f),   // left post
                    Stroke.polyline( 0.40f, 0.06f,  0.14f, -0.86f))); // right post

    /**
     * 240 ticks. The column's circle is given the same lifetime.
     */
    private static final int RISER_TICKS = 20 * 12;              // twelve seconds of standing column
    private static final double RISER_RADIUS = 1.5;
    private static final double RISER_HEIGHT = 12.0;
    private static final double RISER_LIFT = 0.42;               // least upward motion a rider is given

    /**
     * foot is the cast point. The column stands from one block below it to RISER_HEIGHT above it.
     */
    private record Column(ResourceKey<Level> dimension, Vec3 foot, long until) {}
    private static final List<Column> columns = new ArrayList<>();

    // ── Put back · bearing bolt · bind ───────────────────────── a mark with its string cut ----
    public static final Spell PUT_BACK = ModSpells.register("put_back",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_BIND, List.of(),
            List.of(
                    Stroke.circle  (-0.54f,  0.50f, 0.28f),           // the thing, snipped free
                    Stroke.polyline(-0.26f,  0.34f, 0.44f, -0.36f),   // the cut, falling away
                    Stroke.arc     ( 0.30f,  0.06f, 0.58f, -50f, 230f))); // the thread, still owed

    /**
     * 100 ticks. The put-back circle lives exactly this long, so it vanishes as the recall comes
     * due.
     */
    private static final int PUT_BACK_WAIT = 20 * 5;             // five seconds before it answers

    /**
     * At most one recall per subject: PutBack.onTargets drops any earlier one before adding. due
     * is game time in the recall's dimension.
     */
    private record Recall(ResourceKey<Level> dimension, UUID subject, Vec3 to, long due) {}
    private static final List<Recall> recalls = new ArrayList<>();

    // ── Effects ───────────────────────────────────────────────────────────────────────────────

    public static void install() {
        // Calling this initialises the class, so the four spells are registered before their
        // effects are.
        SpellEffects.register(COUNTERWEIGHT, new Counterweight());
        SpellEffects.register(HARD_LANDING, new HardLanding());
        SpellEffects.register(RISER, new Riser());
        SpellEffects.register(PUT_BACK, new PutBack());
    }

    /** The spell's own verb colour, packed as ARGB for Sfx. */
    private static int tint(final Spell spell) {
        return spell.verb().colour();
    }

    /** A missed ping's one line. */
    private static void missed(final ServerPlayer wright, final String figure) {
        // The second argument true shows the line as an overlay rather than in chat.
        wright.m_5661_(Component.m_264568_("message.inkwright." + figure + ".missed",
                "It struck nothing. The working is spent."), true);
    }

    /** The first living target that isn't the wright themselves, or null. */
    private static LivingEntity firstLiving(final List<Entity> targets, final ServerPlayer wright) {
        for (final Entity candidate : targets) {
            // Returns the first match in list order. Dead entities and the wright are skipped, so
            // a list holding only those counts as a miss.
            if (candidate instanceof LivingEntity living && living != wright && living.m_6084_()) {
                return living;
            }
        }
        return null;
    }

    /** Lay a figure down as a magic circle — the notation does the drawing. */
    private static void lay(final ServerLevel level, final Player wright, final Spell spell,
                            final Vec3 at, final float scale, final int ticks, final float spin) {
        final MagicCircleEntity circle = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
        // Raised 0.05 above the point and turned to the wright's yaw.
        circle.m_7678_(at.f_82479_, at.f_82480_ + 0.05, at.f_82481_, wright.m_146908_(), 0.0f);
        circle.setDiagram(spell.toDiagram(List.of()));
        circle.setSpellId(spell.id().toString());
        circle.setScale(scale);
        circle.setColorARGB(tint(spell));
        circle.setLifetime(ticks);
        circle.setSpin(spin);
        level.m_7967_(circle);
    }

    /**
     * Swaps the wright with the first living target, each taking over the other's motion and
     * fall distance.
     */
    private static final class Counterweight implements SpellEffects.Effect {

        public void onTargets(final ServerLevel level, final Player caster, final List<Entity> targets) {
            // Only server players can cast these. Any other caster does nothing.
            if (!(caster instanceof ServerPlayer wright)) {
                return;
            }
            final LivingEntity mark = firstLiving(targets, wright);
            if (mark == null) {
                missed(wright, "counterweight");
                return;
            }
            // Positions, motions and fall distances are all read before either body moves. Once
            // the swap starts, each one's values are overwritten by the other's.
            final Vec3 mine = wright.m_20182_();
            final Vec3 theirs = mark.m_20182_();
            // Each takes the other's velocity and fall distance.
            final Vec3 myMotion = wright.m_20184_();
            final Vec3 theirMotion = mark.m_20184_();
            final float myFall = wright.f_19789_;
            final float theirFall = mark.f_19789_;

            final int argb = tint(COUNTERWEIGHT);
            // The arc snaps taut, then each body's ghost slides into the other's place.
            Sfx.arc(level, mine.m_82520_(0.0, 1.0, 0.0), theirs.m_82520_(0.0, 1.0, 0.0), argb);
            Sfx.ghostSliding(level, mine, theirs, wright.f_20883_, wright.m_19879_(), argb, 12);
            Sfx.ghostSliding(level, theirs, mine, mark.f_20883_, mark.m_19879_(), argb, 12);
            // The two swap places; the wright keeps its own facing.
            wright.m_8999_(level, theirs.f_82479_, theirs.f_82480_, theirs.f_82481_,
                    wright.m_146908_(), wright.m_146909_());
            mark.m_6021_(mine.f_82479_, mine.f_82480_, mine.f_82481_);
            wright.m_20256_(theirMotion);
            wright.f_19789_ = theirFall;
            wright.f_19864_ = true;
            // A player's client drives its own movement, so the new velocity only takes hold once
            // this packet reaches it.
            wright.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(wright));
            mark.m_20256_(myMotion);
            mark.f_19789_ = myFall;
            mark.f_19812_ = true;
            mark.f_19864_ = true;
            // A ring at both ends of the swap.
            Sfx.shockwave(level, mine, 1.6, argb);
            Sfx.shockwave(level, theirs, 1.6, argb);
            level.m_6263_(null, mine.f_82479_, mine.f_82480_, mine.f_82481_,
                    SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 0.7f);
            level.m_6263_(null, theirs.f_82479_, theirs.f_82480_, theirs.f_82481_,
                    SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 1.3f);
        }
    }

    private static final class HardLanding implements SpellEffects.Effect {

        public void onPlace(final ServerLevel level, final Player caster, final Vec3 at) {
            if (!(caster instanceof ServerPlayer wright)) {
                return;
            }
            // One cushion per wright — laying a new one takes up the last.
            armed.removeIf(held -> {
                if (!held.wright().equals(wright.m_20148_())) {
                    return false;
                }
                final ServerLevel was = level.m_7654_().m_129880_(held.dimension());
                if (was != null) {
                    QuickHooks.unarm(was, held);
                }
                return true;
            });
            armed.add(new Armed(level.m_46472_(), wright.m_20148_(),
                    level.m_46467_() + LANDING_ARMED_TICKS));
            // The circle shows for only 40 ticks, much shorter than the 300-tick armed time.
            lay(level, wright, HARD_LANDING, at, 1.8f, 20 * 2, 1.3f);
            // A ring and a low sound where it is laid.
            Sfx.shockwave(level, at, 1.4, tint(HARD_LANDING));
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                    SoundEvents.f_12201_, SoundSource.PLAYERS, 1.0f, 0.6f);
        }
    }

    /**
     * Raises a column that lifts whatever stands in it until it runs out.
     */
    private static final class Riser implements SpellEffects.Effect {

        public void onPlace(final ServerLevel level, final Player caster, final Vec3 at) {
            if (!(caster instanceof ServerPlayer wright)) {
                return;
            }
            columns.add(new Column(level.m_46472_(), at, level.m_46467_() + RISER_TICKS));
            lay(level, wright, RISER, at, 3.0f, RISER_TICKS, 0.9f);
            final int argb = tint(RISER);
            // A ring at the foot and a line up the column's full height.
            Sfx.shockwave(level, at, RISER_RADIUS * 1.6, argb);
            Sfx.arc(level, at.m_82520_(0.0, 0.1, 0.0), at.m_82520_(0.0, RISER_HEIGHT, 0.0), argb);
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                    SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0f, 1.6f);
        }
    }

    /**
     * Marks where the target stands; after a wait it is pulled back to that spot.
     */
    private static final class PutBack implements SpellEffects.Effect {

        public void onTargets(final ServerLevel level, final Player caster, final List<Entity> targets) {
            if (!(caster instanceof ServerPlayer wright)) {
                return;
            }
            final LivingEntity mark = firstLiving(targets, wright);
            if (mark == null) {
                missed(wright, "put_back");
                return;
            }
            final Vec3 spot = mark.m_20182_();
            // Recasting on the same subject moves the spot and restarts the 100-tick wait.
            recalls.removeIf(owed -> owed.subject().equals(mark.m_20148_()));
            recalls.add(new Recall(level.m_46472_(), mark.m_20148_(), spot,
                    level.m_46467_() + PUT_BACK_WAIT));
            lay(level, wright, PUT_BACK, spot, 1.6f, PUT_BACK_WAIT, 1.7f);
            // A ring where it stood.
            Sfx.shockwave(level, spot, 1.2, tint(PUT_BACK));
            level.m_6263_(null, spot.f_82479_, spot.f_82480_, spot.f_82481_,
                    SoundEvents.f_276532_, SoundSource.PLAYERS, 0.9f, 0.7f);
        }
    }

    // ── Bindings ──────────────────────────────────────────────────────────────────────────────

    /**
     * Server-side ticking for the timed figures, and the hard landing's fall hook.
     */
    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class QuickHooks {

        @SubscribeEvent
        public static void tick(final TickEvent.ServerTickEvent event) {
            // Each server tick fires twice, so only the END phase is handled to run once per tick.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            // lapse runs before showArmed, so a cushion whose time ran out this tick is not drawn
            // again.
            raise(event);
            fetch(event);
            lapse(event);
            showArmed(event);
        }

        /**
         * Shows a shrinking ring under each armed wright, on beat and only while {@link Sfx#watched}
         * finds an audience.
         */
        private static void showArmed(final TickEvent.ServerTickEvent event) {
            for (final Armed held : armed) {
                final ServerLevel level = event.getServer().m_129880_(held.dimension());
                if (level == null) {
                    continue;
                }
                final long now = level.m_46467_();
                final int key = armedKey(held);
                if (!Sfx.onBeat(now, LANDING_BEAT, key)) {
                    continue;
                }
                final Player wright = level.m_46003_(held.wright());
                // No audience, no show.
                if (wright == null || !Sfx.watched(level, wright.m_20182_(), 1.4)) {
                    continue;
                }
                final Vec3 ground = groundUnder(level, wright.m_20182_());
                if (ground == null) {
                    // Nothing within 33 blocks below, or the search passed under the build floor.
                    continue;    // mid-air (or over a void) — the cushion has nothing to mark yet
                }
                // Example: 150 of 300 ticks left gives left = 0.5, eased = 0.5, wide = 0.5 + 0.9 ×
                // 0.5 = 0.95. With 75 left, eased ≈ 0.16 and wide ≈ 0.64.
                final float left = Mth.m_14036_(
                        (held.until() - now) / (float) LANDING_ARMED_TICKS, 0.0f, 1.0f);
                // Smoothstep, so the ring shrinks smoothly as its time runs out.
                final double eased = left * left * (3.0f - 2.0f * left);
                final double wide = LANDING_RING_TIGHT + (LANDING_RING_WIDE - LANDING_RING_TIGHT) * eased;
                final int life = Sfx.standingLife(LANDING_BEAT, now, held.until());
                try (Sfx.As as = Sfx.as(HARD_LANDING, key, life)) {
                    Sfx.shockwave(level, ground, wide, tint(HARD_LANDING));
                }
            }
        }

        /** The ground the wright's threshold rests on — the topmost solid face at-or-below their
         *  feet, or {@code null} if they're mid-air (or over the void) for the whole walk down. */
        private static Vec3 groundUnder(final ServerLevel level, final Vec3 from) {
            final BlockPos.MutableBlockPos seat = BlockPos.m_274446_(from).m_122032_();
            // Checks the feet block and up to 32 below it, 33 blocks in all.
            for (int down = 0; down <= LANDING_LOOK_DOWN; down++) {
                if (seat.m_123342_() < level.m_141937_()) {
                    return null;        // the void — no ground to mark
                }
                final VoxelShape shape = level.m_8055_(seat).m_60812_(level, seat);
                if (!shape.m_83281_()) {
                    // Example: a bottom half-block at y 63 gives top = 63.5.
                    final double top = seat.m_123342_() + shape.m_83297_(Direction.Axis.Y);
                    // A shape whose top is above the feet is passed over. The 0.001 slack keeps a
                    // player standing exactly on a face from missing it through rounding.
                    if (top <= from.f_82480_ + 0.001) {
                        // The footprint ring rests barely a hair above the block's top face.
                        return new Vec3(from.f_82479_, top + 0.02, from.f_82481_);
                    }
                }
                seat.m_122173_(Direction.DOWN);
            }
            return null;
        }

        /** The {@link Sfx#standingKey} for an armed threshold, keyed by dimension, wright and stop-time. */
        private static int armedKey(final Armed held) {
            // The stop-time is part of the key, so a replacing cushion is keyed apart from the one
            // it replaces whenever their stop-times differ.
            return Sfx.standingKey(held.dimension(), held.wright(), held.until());
        }

        /** Ends an armed threshold's standing effect — when it is spent, replaced, or lapses. */
        private static void unarm(final ServerLevel level, final Armed held) {
            final Player wright = level.m_46003_(held.wright());
            // The wright may be absent from this level. The effect is then ended at the origin.
            final Vec3 at = wright == null ? Vec3.f_82478_ : wright.m_20182_();
            Sfx.unstand(level, at, HARD_LANDING, armedKey(held), 33.4);
        }

        private static void raise(final TickEvent.ServerTickEvent event) {
            // Walks backwards so remove(i) does not skip the next column.
            for (int i = columns.size() - 1; i >= 0; i--) {
                final Column column = columns.get(i);
                final ServerLevel level = event.getServer().m_129880_(column.dimension());
                // A missing dimension or a spent column is dropped before anything is lifted. At
                // now == until it is already gone.
                if (level == null || level.m_46467_() >= column.until()) {
                    columns.remove(i);
                    continue;
                }
                final long now = level.m_46467_();
                final Vec3 foot = column.foot();
                // A square box for the entity query. The round shape is enforced by the distance
                // check below.
                final AABB shaft = new AABB(
                        foot.f_82479_ - RISER_RADIUS, foot.f_82480_ - 1.0, foot.f_82481_ - RISER_RADIUS,
                        foot.f_82479_ + RISER_RADIUS, foot.f_82480_ + RISER_HEIGHT, foot.f_82481_ + RISER_RADIUS);
                for (final Entity rider : level.m_6249_(null, shaft, e -> !e.m_5833_())) {
                    final double dx = rider.m_20185_() - foot.f_82479_;
                    final double dz = rider.m_20189_() - foot.f_82481_;
                    // Example: a rider 1.2 out on both x and z is 2.88 squared from the axis, past
                    // 2.25, so it sits in the box's corner and is skipped.
                    if (dx * dx + dz * dz > RISER_RADIUS * RISER_RADIUS) {
                        continue;
                    }
                    if (rider.m_20186_() > foot.f_82480_ + RISER_HEIGHT) {
                        continue;       // already higher than we could take them
                    }
                    // Not a teleport — the rider is lifted by its motion.
                    final Vec3 motion = rider.m_20184_();
                    // Only raises vertical speed. A rider already climbing faster keeps its speed,
                    // and horizontal motion is left as it was.
                    if (motion.f_82480_ < RISER_LIFT) {
                        rider.m_20334_(motion.f_82479_, RISER_LIFT, motion.f_82481_);
                    }
                    // The rider's fall distance is cleared every tick it rides, so leaving the
                    // column counts only the height fallen afterwards.
                    rider.m_183634_();
                    rider.f_19812_ = true;
                    if (rider instanceof ServerPlayer lifted) {
                        lifted.f_19864_ = true;
                        lifted.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(lifted));
                    }
                }
                // The shaft is drawn every fifth tick, four times a second.
                if (now % 5L == 0L) {
                    final int key = Sfx.standingKey(column.dimension(), column.foot(), column.until());
                    final int life = Sfx.standingLife(5, now, column.until());
                    try (Sfx.As as = Sfx.as(RISER, key, life)) {
                        drawShaft(level, foot);
                    }
                }
            }
        }

        /** The column's show: the vertical shaft laid into the world and a burst at its cap. */
        private static void drawShaft(final ServerLevel level, final Vec3 foot) {
            Sfx.arc(level, foot.m_82520_(0.0, 0.1, 0.0),
                    foot.m_82520_(0.0, RISER_HEIGHT, 0.0), tint(RISER));
            Sfx.burst(level, foot.m_82520_(0.0, RISER_HEIGHT, 0.0), RISER_RADIUS * 0.45,
                    tint(RISER));
        }

        /**
         * Draws each waiting recall's thread, and pulls the subject back to its spot once it is due.
         */
        private static void fetch(final TickEvent.ServerTickEvent event) {
            // Backwards, for the same reason as in raise.
            for (int i = recalls.size() - 1; i >= 0; i--) {
                final Recall owed = recalls.get(i);
                final ServerLevel level = event.getServer().m_129880_(owed.dimension());
                // A recall whose dimension is gone is dropped without ending its standing effect.
                if (level == null) {
                    recalls.remove(i);
                    continue;
                }
                // This is null while the subject is not loaded in the recall's dimension. The
                // string is then not drawn, but the recall still waits for its time.
                final Entity subject = level.m_8791_(owed.subject());
                final long now = level.m_46467_();
                final int debt = Sfx.standingKey(owed.dimension(), owed.subject(), owed.due());
                if (now < owed.due()) {
                    // While it waits: the owed string, drawn every half second.
                    if (subject != null && now % 10L == 0L) {
                        final int life = Sfx.standingLife(10, now, owed.due());
                        try (Sfx.As as = Sfx.as(PUT_BACK, debt, life)) {
                            Sfx.arc(level, subject.m_20182_().m_82520_(0.0, 0.6, 0.0),
                                    owed.to().m_82520_(0.0, 0.6, 0.0), tint(PUT_BACK));
                        }
                    }
                } else {
                    // Once due, the recall is removed whether or not the subject can be moved. A
                    // dead, absent or non-living subject is simply not brought back.
                    recalls.remove(i);
                    // The string's standing effect gives out.
                    Sfx.unstand(level, owed.to(), PUT_BACK, debt, 64.0);
                    if (subject instanceof LivingEntity back && back.m_6084_()) {
                        final Vec3 from = back.m_20182_();
                        final Vec3 to = owed.to();
                        final int colour = tint(PUT_BACK);
                        try (Sfx.As as = Sfx.as(PUT_BACK)) {
                            // The string pulls taut, and the body is drawn along it.
                            Sfx.arc(level, from.m_82520_(0.0, 0.6, 0.0),
                                    to.m_82520_(0.0, 0.6, 0.0), colour);
                            Sfx.ghostSliding(level, from, to, back.f_20883_,
                                    back.m_19879_(), colour, 10);
                        }
                        // Velocity is zeroed after the move, so the subject arrives at rest at the
                        // marked spot.
                        back.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
                        back.m_20256_(Vec3.f_82478_);
                        back.f_19812_ = true;
                        if (back instanceof ServerPlayer moved) {
                            moved.f_19864_ = true;
                            moved.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(moved));
                        }
                        // A bloom where it stood, and a slightly wider one where it lands.
                        try (Sfx.As as = Sfx.as(PUT_BACK)) {
                            Sfx.shockwave(level, from, 1.2, colour);
                            Sfx.shockwave(level, to, 1.4, colour);
                        }
                        level.m_6263_(null, to.f_82479_, to.f_82480_, to.f_82481_,
                                SoundEvents.f_276532_, SoundSource.PLAYERS, 1.1f, 1.4f);
                    }
                }
            }
        }

        /** A threshold left too long lapses — the wright falls ordinarily again. */
        private static void lapse(final TickEvent.ServerTickEvent event) {
            armed.removeIf(held -> {
                final ServerLevel level = event.getServer().m_129880_(held.dimension());
                if (level == null) {
                    return true;
                }
                if (level.m_46467_() >= held.until()) {
                    unarm(level, held);     // nothing fell into it; it gives out with a fade, not a fall
                    return true;
                }
                return false;
            });
        }

        @SubscribeEvent
        public static void onFall(final LivingFallEvent event) {
            // Only server players in a server level can be caught. The empty check skips the
            // search on every ordinary fall.
            if (armed.isEmpty() || !(event.getEntity() instanceof ServerPlayer wright)
                    || !(wright.m_9236_() instanceof ServerLevel level)) {
                return;
            }
            // A cushion laid in another dimension does not catch this fall and stays armed there.
            final Armed held = armed.stream()
                    .filter(a -> a.wright().equals(wright.m_20148_())
                            && a.dimension().equals(level.m_46472_()))
                    .findFirst().orElse(null);
            if (held == null) {
                return;
            }
            // The cushion is spent on the first fall of any height. If its time has passed but
            // lapse has not yet run this tick, it is consumed without cancelling the fall.
            armed.remove(held);
            unarm(level, held);
            if (level.m_46467_() >= held.until()) {
                return;
            }
            // The cushion answers: the fall is cancelled and its force driven outward instead.
            event.setCanceled(true);
            // Cancelling the event means the wright takes no fall damage at all.
            drive(level, wright, Math.min(event.getDistance(), LANDING_CAP));
        }

        /**
         * The cushion's slam: a ground mark, thump and sound scaled by the fall, then everything
         * living within reach is hurt and thrown outward.
         */
        private static void drive(final ServerLevel level, final ServerPlayer wright, final float fell) {
            final Vec3 at = wright.m_20182_();
            final int argb = tint(HARD_LANDING);
            final double reach = LANDING_RADIUS_BASE + fell * LANDING_RADIUS_PER_BLOCK;

            // Damage dealt to each one caught, growing with the drop.
            final float harm = fell * LANDING_PER_BLOCK;
            // How hard the fall was, from a hop towards the cap: scales the thump, sound and throw.
            final float weight = Math.min(1.0f, fell / LANDING_CAP);

            // Effect sizes follow reach. At the cap, the thump's range is 10 + 4.8 × 4 = 29.2.
            Groundwork.strike(level, at, reach, argb, Groundwork.Mark.BLOW);
            Kickback.thump(level, at, weight, 10.0 + reach * 4.0);
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                    SoundEvents.f_11913_, SoundSource.PLAYERS,
                    0.6f + 0.8f * weight, 0.6f);

            // Box query first, then the squared-distance check below trims it to a sphere around
            // the landing point.
            final AABB catchCircle = new AABB(at, at).m_82400_(reach);
            for (final LivingEntity caught : level.m_45976_(LivingEntity.class, catchCircle)) {
                if (caught == wright || !caught.m_6084_()) {
                    continue;
                }
                if (caught.m_20238_(at) > reach * reach) {
                    continue;
                }
                caught.f_19802_ = 0;    // clear their i-frames so the blow lands
                // The damage source names the wright.
                caught.m_6469_(level.m_269111_().m_269104_(wright, wright), harm);
                // Hurl them outward off the impact; straight along +Z if they stand right on it.
                final Vec3 out = new Vec3(caught.m_20185_() - at.f_82479_, 0.0, caught.m_20189_() - at.f_82481_);
                // A target standing almost exactly on the landing point has a near-zero offset,
                // which cannot be normalised. The fixed +Z stands in for it.
                final Vec3 dir = out.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : out.m_82541_();
                // Added to the target's current motion, not put in its place.
                caught.m_5997_(dir.f_82479_ * LANDING_THROW * weight, 0.32 * weight, dir.f_82481_ * LANDING_THROW * weight);
                caught.f_19812_ = true;
                if (caught instanceof ServerPlayer thrown) {
                    thrown.f_19864_ = true;
                    thrown.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(thrown));
                }
            }
        }

        @SubscribeEvent
        public static void serverStopped(final ServerStoppedEvent event) {
            // The lists are static and outlive the server. Without this, entries keyed to the old
            // levels would carry into the next server started in the same process.
            armed.clear();
            columns.clear();
            recalls.clear();
        }
    }
}
