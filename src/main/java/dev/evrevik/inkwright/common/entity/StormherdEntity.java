/*
 * A multipart flying boss whose fight is run by a StormherdBrain that exists only when the level's
 * f_46443_ flag is false, the side that casts to ServerLevel. A display flag turns it into an
 * animation viewer that cycles through CLIPS on interaction. Synced entity data carries fight
 * state, phase, charge, facing, aim, target, seed, beam pitch, arena and the display flag to the
 * client. There, renderer-facing methods combine those values with the playing clip's timing to
 * give lift, dissolve, glow, crossfade length, eased yaw and banking. The body reserves
 * consecutive ids for its parts and re-places every part from the current pose on each tick. Most
 * overrides branch on display(): the viewer defers to super, while the fight routes damage, death,
 * loot and saving through the brain when there is one.
 */
package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.entity.stormherd.StormArena;
import dev.evrevik.inkwright.common.entity.stormherd.StormherdBrain;
import dev.evrevik.inkwright.common.entity.stormherd.StormherdPart;
import dev.evrevik.inkwright.common.entity.stormherd.StormherdPose;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The playing clip name, its loop flag and its start tick come from clip(), loop() and
 * animationStart(), which every timing method below reads.
 */
public class StormherdEntity extends AuctioneerPreviewEntity {
    /**
     * Lift is a fraction of the render scale; the three-argument constructor gives grounded clips
     * a lift of zero.
     */
    public record ClipInfo(String name, float seconds, boolean loop, float lift) {
        ClipInfo(String name, float seconds, boolean loop) { this(name, seconds, loop, 0f); }
    }

    /**
     * At the default scale of 11, an airborne clip is drawn 0.5 * 11 = 5.5 units up (see
     * renderLiftFor).
     */
    public static final float AIR_LIFT = 0.5f;
    /**
     * Order matters: display mode steps through clips by index, indexOf returns positions in this
     * array, and index 0 is the idle clip and the fallback. The 33 entries give positions 0 to 32.
     */
    public static final ClipInfo[] CLIPS = {
            new ClipInfo("Idle", 5.0f, true),
            new ClipInfo("Walk", 2.4f, true),
            new ClipInfo("Roar", 3.0f, false),
            new ClipInfo("Hurt", 0.8f, false),
            new ClipInfo("Hurt_R", 0.8f, false),
            new ClipInfo("Hurt_L", 0.8f, false),
            new ClipInfo("Death", 5.0f, false),
            new ClipInfo("Turn_L", 2.0f, false),
            new ClipInfo("Turn_R", 2.0f, false),
            new ClipInfo("Takeoff", 2.2f, false),
            new ClipInfo("Fly", 1.5f, true, AIR_LIFT),
            new ClipInfo("Glide", 6.0f, true, AIR_LIFT),
            new ClipInfo("Hover", 1.6f, true, AIR_LIFT),
            new ClipInfo("Land", 2.4f, false),
            new ClipInfo("Fall", 2.4f, true, AIR_LIFT),
            new ClipInfo("Sweep", 2.0f, true, AIR_LIFT),
            new ClipInfo("Bolt", 2.6f, false, AIR_LIFT),
            new ClipInfo("Fork", 2.4f, false, AIR_LIFT),
            new ClipInfo("Wind_Drive", 3.2f, false, AIR_LIFT),
            new ClipInfo("Drink", 3.0f, true),
            new ClipInfo("Earthing", 3.4f, false),
            new ClipInfo("Grounded", 3.0f, true),
            new ClipInfo("Rise", 2.6f, false),
            new ClipInfo("Crash", 1.8f, false),
            new ClipInfo("Beam", 4.0f, false),
            new ClipInfo("Storm_Call", 3.6f, false),
            new ClipInfo("Lunge", 2.4f, false),
            new ClipInfo("Rake", 2.6f, false),
            new ClipInfo("Tail_Lash", 2.6f, false),
            new ClipInfo("Wing_Buffet", 2.4f, false),
            new ClipInfo("Dive", 2.8f, false),
            new ClipInfo("Tempest", 10.5f, false),
            new ClipInfo("Watch", 8.0f, true)
    };
    /**
     * Extra ticks a finished non-looping clip waits before display mode restarts it. For example,
     * Roar lasts 3.0 s = 60 ticks, so it restarts once more than 90 ticks have passed.
     */
    public static final int REPLAY_PAUSE = 30;
    public static final float DEFAULT_SCALE = 11.0f;
    public static final double MAX_HEALTH = 560.0, ARMOR = 6.0;
    public static final int XP = 400;
    /**
     * Persistent-data key holding a game time; a fighting instance on a GameTestServer removes
     * itself once the current time passes it.
     */
    public static final String TEST_UNTIL = "InkwrightTestUntil";

    /**
     * Each state names the clip it plays, whether that clip loops and whether the state is
     * airborne; several states share the Fly clip. Only the ordinal is synced, as a byte, so both
     * sides depend on this order.
     */
    public enum State {
        SLEEP("Watch", true, false), WAKE("Roar", false, false), TAKEOFF("Takeoff", false, false),
        CIRCLE("Fly", true, true), HOVER("Hover", true, true),
        BOLT("Bolt", false, true), FORK("Fork", false, true), WIND("Wind_Drive", false, true),
        SWEEP_IN("Fly", true, true), SWEEP("Sweep", true, true),
        DIVE_IN("Fly", true, true), DIVE("Dive", false, false),
        DESCEND("Fly", true, true), LAND("Land", false, false),
        GROUND("Idle", true, false), TURN("Turn_L", false, false), WALK("Walk", true, false),
        LUNGE("Lunge", false, false), RAKE("Rake", false, false), LASH("Tail_Lash", false, false),
        BUFFET("Wing_Buffet", false, false), BEAM("Beam", false, false), CALL("Storm_Call", false, false),
        EARTHING("Earthing", false, false), DRINK("Drink", true, false),
        FALL("Fall", true, true), CRASH("Crash", false, false), GROUNDED("Grounded", true, false),
        RISE("Rise", false, false), TEMPEST("Tempest", false, false), RETURN("Fly", true, true),
        FLINCH("Hurt_R", false, false), DYING("Fall", true, true), DEATH("Death", false, false),
        DISPLAY("Idle", true, false);
        private final String clip;
        private final boolean loop, air;
        State(String clip, boolean loop, boolean air) { this.clip = clip; this.loop = loop; this.air = air; }
        public String clip() { return clip; }
        public boolean loop() { return loop; }
        public boolean air() { return air; }
        /**
         * Maps a synced ordinal back to a state and falls back to SLEEP for any value outside the
         * table.
         */
        public static State of(int ordinal) {
            State[] all = values();
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : SLEEP;
        }
    }

    /**
     * Names an attack, the State it runs in and whether it is flagged as an air move.
     */
    public enum Move {
        BOLT(State.BOLT, true), FORK(State.FORK, true), WIND(State.WIND, true),
        SWEEP(State.SWEEP, true), DIVE(State.DIVE, true),
        LUNGE(State.LUNGE, false), RAKE(State.RAKE, false), LASH(State.LASH, false),
        BUFFET(State.BUFFET, false), BEAM(State.BEAM, false), CALL(State.CALL, false),
        EARTHING(State.EARTHING, false), TEMPEST(State.TEMPEST, false), DRINK(State.DRINK, false);
        public final State state;
        public final boolean air;
        Move(State state, boolean air) { this.state = state; this.air = air; }
    }

    /**
     * Every accessor below is registered against this class, given its initial value in m_8097_,
     * written by a setter and read back by a getter.
     */
    private static final EntityDataAccessor<Float> SCALE = SynchedEntityData.m_135353_(StormherdEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.m_135353_(StormherdEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> PHASE = SynchedEntityData.m_135353_(StormherdEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Long> PHASE_AT = SynchedEntityData.m_135353_(StormherdEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> CHARGE = SynchedEntityData.m_135353_(StormherdEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> FACING = SynchedEntityData.m_135353_(StormherdEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Vector3f> AIM = SynchedEntityData.m_135353_(StormherdEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<Vector3f> AIM_TO = SynchedEntityData.m_135353_(StormherdEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.m_135353_(StormherdEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SEED = SynchedEntityData.m_135353_(StormherdEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> BEAM_PITCH = SynchedEntityData.m_135353_(StormherdEntity.class, EntityDataSerializers.f_135029_);
    /**
     * The arena travels as its saved tag; the initial empty tag reads as "no arena" on the client.
     */
    private static final EntityDataAccessor<CompoundTag> ARENA = SynchedEntityData.m_135353_(StormherdEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> DISPLAY = SynchedEntityData.m_135353_(StormherdEntity.class, EntityDataSerializers.f_135035_);

    /**
     * One part per StormherdPart.Kind, indexed by ordinal, so part(kind) is a direct array lookup.
     */
    private final StormherdPart[] parts;
    @Nullable
    private final StormherdBrain brain;
    /**
     * Set by setArena; on the client it is rebuilt from the synced tag inside arena().
     */
    @Nullable
    private StormArena arena;
    /**
     * The last synced tag decoded on the client. It is compared by identity, so decoding happens
     * only when a new tag object arrives.
     */
    @Nullable
    private CompoundTag arenaRead;
    /**
     * Stays false until setFacing first runs; the first tick then adopts the current yaw as
     * facing.
     */
    private boolean faced;
    /**
     * The previous and current synced facing seen by seeFacing on the client, used for
     * partial-tick interpolation.
     */
    private float facingO, facingNow;
    /**
     * The clip at the previous seeFacing call, used to recognise a finished quarter turn.
     */
    private String clipSeen = "";
    private boolean facingSeen;
    /**
     * Start tick of the most recent Wind_Drive clip. It is kept after the clip ends, and
     * Long.MIN_VALUE means none has played yet.
     */
    private long windStart = Long.MIN_VALUE;

    /**
     * Parts are built before any id is claimed. m_20234_ checks parts for null, which covers calls
     * made while the superclass constructor runs.
     */
    public StormherdEntity(EntityType<? extends StormherdEntity> type, Level level) {
        super(type, level);
        StormherdPart.Kind[] kinds = StormherdPart.Kind.values();
        parts = new StormherdPart[kinds.length];
        for (int i = 0; i < kinds.length; i++) parts[i] = new StormherdPart(this, kinds[i]);
        this.f_21364_ = XP;
        this.f_19794_ = true;
        this.m_20242_(true);
        // The brain is built only when f_46443_ is false, so every brain call below sits behind a
        // null check or relies on that.
        this.brain = level.f_46443_ ? null : new StormherdBrain(this);
        // reserve a block of ids: one for the body followed by one per part
        this.m_20234_(f_19843_.getAndAdd(parts.length + 1) + 1);
        // Matches the initial SLEEP value of STATE by starting that state's looping Watch clip.
        animate(State.SLEEP.clip(), true);
    }

    /**
     * Attribute defaults for this type; health and armor come from MAX_HEALTH and ARMOR.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, MAX_HEALTH)
                .m_22268_(Attributes.f_22284_, ARMOR)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22277_, 128.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    /**
     * CHARGE starts full at 100, so emissiveScale starts at 1.0. ARENA starts as an empty tag, so
     * arena() on the client gives null until a real arena is synced.
     */
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(SCALE, DEFAULT_SCALE);
        this.f_19804_.m_135372_(STATE, (byte) State.SLEEP.ordinal());
        this.f_19804_.m_135372_(PHASE, (byte) 0);
        this.f_19804_.m_135372_(PHASE_AT, 0L);
        this.f_19804_.m_135372_(CHARGE, 100f);
        this.f_19804_.m_135372_(FACING, 0f);
        this.f_19804_.m_135372_(AIM, new Vector3f());
        this.f_19804_.m_135372_(AIM_TO, new Vector3f());
        this.f_19804_.m_135372_(TARGET, -1);
        this.f_19804_.m_135372_(SEED, 0);
        this.f_19804_.m_135372_(BEAM_PITCH, 0f);
        this.f_19804_.m_135372_(ARENA, new CompoundTag());
        this.f_19804_.m_135372_(DISPLAY, false);
    }

    @Override
    public String rigId() { return "stormherd"; }

    @Override
    public String idleClip() { return CLIPS[0].name(); }

    /**
     * Kept within 0.5 to 32 by setScale and by loading.
     */
    public float renderScale() {
        return this.f_19804_.m_135370_(SCALE);
    }

    /**
     * At the default scale of 11, this grows the culling box by 30.8 on every side (see m_6921_).
     */
    public double cullInflate() {
        return renderScale() * 2.8;
    }

    public boolean m_6094_() {
        return false;
    }

    /**
     * Clips not in CLIPS, including the empty clip, get no lift.
     */
    public static float liftOf(String clip) {
        int i = indexOf(clip);
        return i < 0 ? 0f : CLIPS[i].lift();
    }

    public float renderLiftFor(String clip) {
        return liftOf(clip) * renderScale();
    }

    /**
     * Linear search by exact name; it returns -1 for unknown names, including the empty clip that
     * animateFresh and play pass through.
     */
    public static int indexOf(String clip) {
        for (int i = 0; i < CLIPS.length; i++) if (CLIPS[i].name().equals(clip)) return i;
        return -1;
    }

    /**
     * Converts seconds to ticks at 20 per second and rounds, so Bolt at 2.6 s gives 52; unknown
     * clips give 0.
     */
    public static int ticksOf(String clip) {
        int i = indexOf(clip);
        return i < 0 ? 0 : Math.round(CLIPS[i].seconds() * 20f);
    }

    public boolean display() {
        return this.f_19804_.m_135370_(DISPLAY);
    }

    /**
     * Display mode reports DISPLAY whatever the synced STATE holds.
     */
    public State fightState() {
        return display() ? State.DISPLAY : State.of(this.f_19804_.m_135370_(STATE));
    }

    public int phase() {
        return this.f_19804_.m_135370_(PHASE);
    }

    public long phaseSince() {
        return this.f_19804_.m_135370_(PHASE_AT);
    }

    public float charge() {
        return this.f_19804_.m_135370_(CHARGE);
    }

    public float facing() {
        return this.f_19804_.m_135370_(FACING);
    }

    /**
     * Interpolation is used only on the client and only after seeFacing has filled both values;
     * otherwise this returns the raw synced facing.
     */
    public float facing(float partial) {
        return this.m_9236_().f_46443_ && facingSeen ? Mth.m_14189_(partial, facingO, facingNow) : facing();
    }

    public Vec3 aim() {
        Vector3f v = this.f_19804_.m_135370_(AIM);
        return new Vec3(v.x(), v.y(), v.z());
    }

    public Vec3 aimTo() {
        Vector3f v = this.f_19804_.m_135370_(AIM_TO);
        return new Vec3(v.x(), v.y(), v.z());
    }

    public int targetId() {
        return this.f_19804_.m_135370_(TARGET);
    }

    public int moveSeed() {
        return this.f_19804_.m_135370_(SEED);
    }

    public float beamPitch() {
        return this.f_19804_.m_135370_(BEAM_PITCH);
    }

    /**
     * On the client, the arena is decoded only when a different tag object has been synced. An
     * empty tag gives null, and decoding is relative to BlockPos.f_121853_. On the server, the
     * field set by setArena is returned.
     */
    @Nullable
    public StormArena arena() {
        if (this.m_9236_().f_46443_) {
            CompoundTag tag = this.f_19804_.m_135370_(ARENA);
            if (tag != arenaRead) {
                arenaRead = tag;
                arena = tag.m_128456_() ? null : StormArena.load(tag, BlockPos.f_121853_);
            }
        }
        return arena;
    }

    /**
     * Elapsed time of the current clip. For example, 30 ticks in with partial 0.5 gives 30.5 / 20
     * = 1.525 s.
     */
    public double clipSeconds(float partial) {
        return (this.m_9236_().m_46467_() - animationStart() + partial) / 20.0;
    }

    public int clipTicks() {
        return (int) (this.m_9236_().m_46467_() - animationStart());
    }

    /**
     * With no Wind_Drive seen yet this returns Double.MAX_VALUE, so any check for "within N
     * seconds of the wind" fails.
     */
    public double windSeconds(float partial) {
        if (windStart == Long.MIN_VALUE) return Double.MAX_VALUE;
        return (this.m_9236_().m_46467_() - windStart + partial) / 20.0;
    }

    public float drawYaw(float partial) {
        return drawnYaw(partial);
    }

    /**
     * Turn clips end a quarter turn away: Turn_L at -90 degrees and Turn_R at +90; every other
     * clip ends at 0.
     */
    public float clipEndYaw(String clip) {
        return "Turn_L".equals(clip) ? -90f : "Turn_R".equals(clip) ? 90f : 0f;
    }

    public boolean hurtFlash() {
        return false;
    }

    /**
     * Glow rises linearly with charge: 0 gives 0.25, 50 gives 0.625 and 100 gives 1.0. The viewer
     * is always at full glow.
     */
    public float emissiveScale(float partial) {
        if (display()) return 1.0f;
        float c = this.f_19804_.m_135370_(CHARGE);
        return 0.25f + 0.75f * Mth.m_14036_(c / 100f, 0f, 1f);
    }

    /**
     * Dissolving starts 100 ticks into DEATH and is complete at 140. If the playing clip is
     * Grounded, 36 ticks are added first. For example, clipTicks 110 gives (110 - 100) / 40 =
     * 0.25, and so does 74 while Grounded.
     */
    public float dissolve(float partial) {
        if (display() || fightState() != State.DEATH) return 0f;
        int intoDeath = clipTicks();
        if (State.GROUNDED.clip().equals(clip())) intoDeath += 36;
        return Mth.m_14036_((intoDeath + partial - 100f) / 40f, 0f, 1f);
    }

    /**
     * Does nothing if the flag is unchanged. Entering the viewer restarts the idle clip and the
     * brain is told either way. The last two calls set the two flags the constructor sets true for
     * fighting.
     */
    public void setDisplay(boolean on) {
        if (on == display()) return;
        this.f_19804_.m_135381_(DISPLAY, on);
        if (on) animateFresh(CLIPS[0].name(), CLIPS[0].loop());
        if (brain != null) brain.displayChanged(on);
        this.f_19794_ = !on;
        this.m_20242_(!on);
    }

    public void setFightState(State state) {
        this.f_19804_.m_135381_(STATE, (byte) state.ordinal());
    }

    /**
     * The phase is narrowed to a byte, while the time it began is kept as a full long.
     */
    public void setPhase(int phase, long since) {
        this.f_19804_.m_135381_(PHASE, (byte) phase);
        this.f_19804_.m_135381_(PHASE_AT, since);
    }

    /**
     * Clamped to 0 to 100, so 130 is stored as 100 and -5 as 0.
     */
    public void setCharge(float charge) {
        this.f_19804_.m_135381_(CHARGE, Mth.m_14036_(charge, 0f, 100f));
    }

    /**
     * The normalised yaw goes into the synced field, each rotation setter and the three
     * previous-rotation fields. Setting both the current and previous values stops any rotation
     * interpolating across the change.
     */
    public void setFacing(float yaw) {
        float f = Mth.m_14177_(yaw);
        this.f_19804_.m_135381_(FACING, f);
        m_146922_(f);
        this.f_19859_ = f;
        m_5616_(f);
        this.f_20886_ = f;
        m_5618_(f);
        this.f_20884_ = f;
        faced = true;
    }

    /**
     * The position is narrowed to floats for syncing, so aim() returns float precision.
     */
    public void setAim(Vec3 at) {
        this.f_19804_.m_135381_(AIM, new Vector3f((float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_));
    }

    public void setAimTo(Vec3 at) {
        this.f_19804_.m_135381_(AIM_TO, new Vector3f((float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_));
    }

    public void setTargetId(int id) {
        this.f_19804_.m_135381_(TARGET, id);
    }

    public void setMoveSeed(int seed) {
        this.f_19804_.m_135381_(SEED, seed);
    }

    public void setBeamPitch(float pitch) {
        this.f_19804_.m_135381_(BEAM_PITCH, pitch);
    }

    /**
     * Keeps the live object for this side and syncs its saved tag; the argument must not be null.
     */
    public void setArena(StormArena arena) {
        this.arena = arena;
        this.f_19804_.m_135381_(ARENA, arena.save());
    }

    /**
     * Clamped to 0.5 to 32, so 40 becomes 32 and 0.1 becomes 0.5.
     */
    public void setScale(float scale) {
        this.f_19804_.m_135381_(SCALE, Math.max(0.5f, Math.min(32f, scale)));
    }

    /**
     * Passing through the empty clip first means the second call always follows a different clip,
     * even when this clip and loop flag are already playing.
     */
    public void animateFresh(String clip, boolean loop) {
        if (clip.equals(clip()) && loop == loop()) animate("", false);
        animate(clip, loop);
    }

    @Nullable
    public StormherdBrain brain() {
        return brain;
    }

    /**
     * Calling this on the server switches the entity into the viewer. floorMod wraps the index, so
     * -1 picks Watch at 32 and 33 picks Idle at 0.
     */
    public void play(int index) {
        if (!this.m_9236_().f_46443_) setDisplay(true);
        ClipInfo c = CLIPS[Math.floorMod(index, CLIPS.length)];
        if (c.name().equals(clip()) && c.loop() == loop()) animate("", false);
        animate(c.name(), c.loop());
    }

    /**
     * Only the main hand on the viewer reacts. The server steps forward, or back when
     * player.m_6144_() is true, and tells the player the clip name with spaces and its 1-based
     * position. For example, Wind_Drive shows as "Wind Drive", 19 of 33. An unknown current clip
     * steps to 0 or, going back, to 31.
     */
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || !display()) return InteractionResult.PASS;
        if (!this.m_9236_().f_46443_) {
            int next = Math.floorMod(indexOf(clip()) + (player.m_6144_() ? -1 : 1), CLIPS.length);
            play(next);
            player.m_5661_(net.minecraft.network.chat.Component.m_237110_("message.inkwright.stormherd.clip",
                    CLIPS[next].name().replace('_', ' '), next + 1, CLIPS.length), true);
        }
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    /**
     * Order per tick: test expiry, first facing, default arena, super, pinning motion and
     * rotation, client facing, wind start, parts, then viewer replay.
     */
    public void m_8119_() {
        if (!this.m_9236_().f_46443_ && !display() && this.m_9236_().m_7654_() instanceof net.minecraft.gametest.framework.GameTestServer
                && this.getPersistentData().m_128454_(TEST_UNTIL) < this.m_9236_().m_46467_()) {
            m_146870_();
            return;
        }
        // The first server tick adopts whatever yaw the entity already had.
        if (!this.m_9236_().f_46443_ && !faced) setFacing(this.m_146908_());
        // A fighting entity without an arena gets the standard one, centred on its position and
        // facing its current direction.
        if (!this.m_9236_().f_46443_ && arena == null && !display())
            setArena(StormArena.standard(this.m_20182_(), facing()));
        super.m_8119_();
        // This runs after super's update, so velocity is zeroed and all three rotations are forced
        // back to the synced facing whatever super changed.
        if (!display()) {
            m_20256_(Vec3.f_82478_);
            m_146922_(facing());
            m_5618_(facing());
            m_5616_(facing());
        }
        if (this.m_9236_().f_46443_) seeFacing();
        // Re-recorded on every tick Wind_Drive plays; the value stays after the clip changes, so
        // windSeconds keeps counting from the last one.
        if ("Wind_Drive".equals(clip())) windStart = animationStart();
        // Runs on both sides every tick, so parts follow the pose even without a brain.
        placeParts();
        // The viewer falls back to clip 0 if the playing clip is not in the table. A finished
        // non-looping clip restarts after its length plus REPLAY_PAUSE; Death, for example, at 100
        // + 30 = 130 ticks.
        if (!this.m_9236_().f_46443_ && display()) {
            int i = indexOf(clip());
            if (i < 0) {
                play(0);
                return;
            }
            ClipInfo c = CLIPS[i];
            if (!c.loop() && this.m_9236_().m_46467_() - animationStart() > Math.round(c.seconds() * 20f) + REPLAY_PAUSE) {
                play(i);
            }
        }
    }

    /**
     * On the first call both values are set to the current facing. After that the old current
     * value becomes the previous one, unless the facing moved by 90 degrees (within 0.01) while
     * the last clip was a turn clip. clipSeen is updated last, so the check uses the clip from the
     * previous tick.
     */
    private void seeFacing() {
        float now = facing();
        if (!facingSeen) {
            facingO = now;
            facingNow = now;
            facingSeen = true;
        } else {
            // a finished quarter turn snaps instead of interpolating
            boolean turned = Math.abs(Math.abs(Mth.m_14177_(now - facingNow)) - 90f) < 0.01f
                    && (clipSeen.equals("Turn_L") || clipSeen.equals("Turn_R"));
            facingO = turned ? now : facingNow;
            facingNow = now;
        }
        clipSeen = clip();
    }

    /**
     * The brain ticks only for a fighting entity whose m_21224_() is false. The ServerLevel cast
     * relies on the brain being built only when f_46443_ is false.
     */
    protected void m_8024_() {
        if (display() || brain == null || m_21224_()) return;
        brain.tick((ServerLevel) this.m_9236_());
    }

    /**
     * The pose is computed once per call and shared by every part.
     */
    public void placeParts() {
        StormherdPose.Points pose = StormherdPose.of(this);
        for (StormherdPart p : parts) p.place(pose);
    }

    /**
     * The control's m_8121_ does nothing, leaving rotation to setFacing and the per-tick
     * reapplication.
     */
    protected BodyRotationControl m_7560_() {
        return new BodyRotationControl(this) {
            public void m_8121_() {
            }
        };
    }

    /**
     * Outside the viewer the steps argument is replaced with 1; the viewer keeps the caller's
     * value.
     */
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps,
                        boolean teleport) {
        super.m_6453_(x, y, z, yRot, xRot, display() ? steps : 1, teleport);
    }

    /**
     * Forwarded to super only for the viewer; a fighting entity ignores it.
     */
    public void m_147240_(double strength, double x, double z) {
        if (display()) super.m_147240_(strength, x, z);
    }

    /**
     * Server-side fight only. Without a brain, the blow is scaled by the part's weight (weight 1.5
     * on 10 damage gives 15). Otherwise the brain scales it. The result still goes through
     * m_6469_, and partStruck is called only when it lands.
     */
    public boolean hurtPart(StormherdPart part, DamageSource source, float amount) {
        if (this.m_9236_().f_46443_ || display()) return false;
        float scaled = brain == null ? amount * part.weight() : brain.scalePartBlow(part, source, amount);
        boolean landed = m_6469_(source, scaled);
        if (landed && brain != null) brain.partStruck(part, source);
        return landed;
    }

    /**
     * The viewer can only be hurt by a Player whose m_150110_().f_35937_ is set or by a source
     * tagged f_268738_. In a fight, the brain may lower the amount and a result of 0 or less is
     * refused. afterHurt gets the health actually lost, never below 0, so 300 falling to 288
     * passes 12.
     */
    public boolean m_6469_(DamageSource source, float amount) {
        if (display()) {
            boolean creative = source.m_7639_() instanceof Player p && p.m_150110_().f_35937_;
            if (!creative && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) return false;
            return super.m_6469_(source, amount);
        }
        if (this.m_9236_().f_46443_) return false;
        if (brain != null) {
            amount = brain.beforeHurt(source, amount);
            if (amount <= 0f) return false;
        }
        float before = m_21223_();
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && brain != null && !m_213877_())
            brain.afterHurt(source, Math.max(0f, before - m_21223_()));
        return hurt;
    }

    /**
     * A fighting entity ignores five damage-type tags and any damage it caused itself, on top of
     * super's rules.
     */
    public boolean m_6673_(DamageSource source) {
        if (display()) return super.m_6673_(source);
        return source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268745_)
                || source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268549_)
                || source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268581_)
                || source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268419_)
                || source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268725_)
                || source.m_7639_() == this || super.m_6673_(source);
    }

    public boolean m_213824_() {
        return true;
    }

    public boolean m_6040_() {
        return true;
    }

    public boolean m_142079_() {
        return false;
    }

    public boolean m_6087_() {
        return display();
    }

    public boolean isMultipartEntity() {
        return true;
    }

    /**
     * Returns the array itself, so parts keep their ordinal order.
     */
    public net.minecraftforge.entity.PartEntity<?>[] getParts() {
        return parts;
    }

    public StormherdPart part(StormherdPart.Kind kind) {
        return parts[kind.ordinal()];
    }

    /**
     * Each part takes the id after the body in kind order, matching the block the constructor
     * reserves.
     */
    public void m_20234_(int id) {
        super.m_20234_(id);
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) parts[i].m_20234_(id + i + 1);
        }
    }

    /**
     * In a fight the counter is advanced here instead of in super. The client stops after that. On
     * the server the brain drives dying and the parts are re-placed; without a brain the entity is
     * removed once the counter reaches 140.
     */
    protected void m_6153_() {
        if (display()) {
            super.m_6153_();
            return;
        }
        ++this.f_20919_;
        if (this.m_9236_().f_46443_) return;
        if (brain != null) {
            brain.dying((ServerLevel) this.m_9236_());
            placeParts();
        } else if (this.f_20919_ >= 140) {
            this.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    /**
     * The brain is told only on the server, for a fighting entity, after super has run.
     */
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (!this.m_9236_().f_46443_ && brain != null && !display())
            brain.died((ServerLevel) this.m_9236_(), source);
    }

    /**
     * In a server-side fight with a brain, drops appear at brain.lootPlace(), raised by offsetY.
     * They go into captureDrops() when that list is present and are added to the level otherwise.
     */
    @Nullable
    public net.minecraft.world.entity.item.ItemEntity m_5552_(net.minecraft.world.item.ItemStack stack, float offsetY) {
        if (display() || brain == null || stack.m_41619_() || this.m_9236_().f_46443_)
            return super.m_5552_(stack, offsetY);
        Vec3 at = brain.lootPlace();
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(
                this.m_9236_(), at.f_82479_, at.f_82480_ + offsetY, at.f_82481_, stack);
        item.m_32060_();
        if (this.captureDrops() != null) this.captureDrops().add(item);
        else this.m_9236_().m_7967_(item);
        return item;
    }

    /**
     * In a fight with a brain, super is skipped. Experience, sized by Forge's getExperienceDrop,
     * is spawned at brain.lootPlace() once the listed checks pass.
     */
    protected void m_21226_() {
        if (display() || brain == null) {
            super.m_21226_();
            return;
        }
        if (this.m_9236_() instanceof ServerLevel level && !this.m_217046_() && (this.m_6124_()
                || this.f_20889_ > 0 && this.m_6149_() && level.m_46469_().m_46207_(GameRules.f_46135_))) {
            int reward = net.minecraftforge.event.ForgeEventFactory.getExperienceDrop(this, this.f_20888_, this.m_213860_());
            net.minecraft.world.entity.ExperienceOrb.m_147082_(level, brain.lootPlace(), reward);
        }
    }

    /**
     * The brain is released before super runs the removal.
     */
    public void m_142687_(Entity.RemovalReason reason) {
        if (brain != null) brain.removed();
        super.m_142687_(reason);
    }

    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
    }

    /**
     * The brain is told which player has stopped tracking the entity.
     */
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        if (brain != null) brain.unseen(player);
    }

    protected net.minecraft.sounds.SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12360_;
    }

    @Nullable
    protected net.minecraft.sounds.SoundEvent m_5592_() {
        return display() ? super.m_5592_() : null;
    }

    /**
     * A fighting entity returns fixed values, 4.0 here and 0.6 below, where the viewer uses 1.0
     * and super's value.
     */
    protected float m_6121_() {
        return display() ? 1.0f : 4.0f;
    }

    public float m_6100_() {
        return display() ? super.m_6100_() : 0.6f;
    }

    /**
     * At the default scale, the box grows by 30.8 on each side so the large model is not culled
     * early.
     */
    public AABB m_6921_() {
        return m_20191_().m_82400_(cullInflate());
    }

    /**
     * The bound is 320 * 320 = 102400.
     */
    public boolean m_6783_(double distance) {
        return distance < 320.0 * 320.0;
    }

    public boolean m_8023_() {
        return true;
    }

    public boolean m_6785_(double distance) {
        return false;
    }

    /**
     * Scale, display flag and facing are always written; the arena only if one exists; then the
     * brain adds its own fields.
     */
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("Scale", renderScale());
        tag.m_128379_("Display", display());
        tag.m_128350_("Facing", facing());
        if (arena != null) tag.m_128365_("Arena", arena.save());
        if (brain != null) brain.save(tag);
    }

    /**
     * The display flag and both movement flags are set directly rather than through setDisplay, so
     * loading neither restarts a clip nor calls the brain. The brain loads last, after facing and
     * arena are in place.
     */
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Scale"))
            this.f_19804_.m_135381_(SCALE, Math.max(0.5f, Math.min(32f, tag.m_128457_("Scale"))));
        boolean show = tag.m_128471_("Display");
        this.f_19804_.m_135381_(DISPLAY, show);
        this.f_19794_ = !show;
        this.m_20242_(!show);
        if (tag.m_128441_("Facing")) setFacing(tag.m_128457_("Facing"));
        else setFacing(this.m_146908_());
        // 10 = compound tag type
        if (tag.m_128425_("Arena", 10)) {
            // The saved arena is read relative to the current block position, and a null result
            // leaves the arena unset.
            StormArena read = StormArena.load(tag.m_128469_("Arena"), this.m_20183_());
            if (read != null) setArena(read);
        }
        if (brain != null) brain.load(tag);
    }

    /**
     * Keys are "from > to" and either side may be "*"; values are blend lengths in ticks.
     */
    private static final Map<String, Integer> CROSSFADE = Map.ofEntries(
            Map.entry("Fly > Glide", 12), Map.entry("Glide > Fly", 12),
            Map.entry("Fly > Hover", 14), Map.entry("Glide > Hover", 16),
            Map.entry("Hover > Bolt", 7), Map.entry("Hover > Fork", 6),
            Map.entry("Hover > Wind_Drive", 6), Map.entry("Hover > Land", 6),
            Map.entry("Bolt > Fly", 14), Map.entry("Fork > Fly", 14),
            Map.entry("Wind_Drive > Fly", 12), Map.entry("Wind_Drive > Hover", 6),
            Map.entry("Fly > Sweep", 8), Map.entry("Sweep > Fly", 12),
            Map.entry("Fly > Dive", 8), Map.entry("Takeoff > Fly", 6),
            Map.entry("* > Fall", 16), Map.entry("Fall > Crash", 5), Map.entry("Fall > Death", 20),
            Map.entry("* > Drink", 10), Map.entry("Drink > *", 12), Map.entry("Drink > Takeoff", 10),
            Map.entry("Idle > Drink", 10), Map.entry("Walk > Drink", 10),
            Map.entry("Walk > Idle", 8),
            Map.entry("Idle > *", 6), Map.entry("Walk > *", 6), Map.entry("* > Idle", 6),
            Map.entry("Hurt_R > Grounded", 20), Map.entry("Hurt_L > Grounded", 20),
            Map.entry("* > Hurt_R", 8), Map.entry("* > Hurt_L", 8),
            Map.entry("Grounded > Rise", 6), Map.entry("Land > Storm_Call", 6),
            Map.entry("Land > Tempest", 6),
            Map.entry("* > Watch", 10), Map.entry("Watch > *", 10));

    /**
     * Blend length used when no key matches.
     */
    public static final int CROSSFADE_DEFAULT = 4;
    /**
     * Degrees per elapsed tick above which a facing change counts as a jump and is eased rather
     * than interpolated.
     */
    public static final float YAW_JUMP = 12f;
    /**
     * Together with the min and max below, this sets the ease length: |offset| * 1.5 / 7 ticks,
     * clamped to 4 to 24.
     */
    public static final float YAW_EASE_RATE = 7f;
    public static final float YAW_EASE_MIN = 4f, YAW_EASE_MAX = 24f;
    /**
     * Bank is 12 times the yaw rate times the scaled speed, limited to 18 degrees either way, and
     * each smoothing stage closes a quarter of the gap per tick.
     */
    public static final float BANK_GAIN = 12f, BANK_MAX = 18f;
    public static final float BANK_FOLLOW = 0.25f;
    public static final float BANK_PIVOT_Y = 0.55f, BANK_PIVOT_Z = 0.2f;

    /**
     * An exact key wins, then "from > *", then "* > to", then 4; so Idle > Drink gives 10, not
     * Idle's 6. The result is then cut to the target's first-hit tick, but not below 1. Walk >
     * Rake gives 6, which stays 6 because Rake's hit is at 15.
     */
    public int crossfadeTicks(String from, String to) {
        Integer t = CROSSFADE.get(from + " > " + to);
        if (t == null) t = CROSSFADE.get(from + " > *");
        if (t == null) t = CROSSFADE.get("* > " + to);
        int ticks = t == null ? CROSSFADE_DEFAULT : t;
        int hit = firstHitTicks(to);
        return hit > 0 ? Math.max(1, Math.min(ticks, hit)) : ticks;
    }

    /**
     * The tick at which a clip's first impact lands, from StormherdTimes.tick or a fixed count; 0
     * means no hit and no cap.
     */
    public static int firstHitTicks(String clip) {
        return switch (clip) {
            case "Bolt" -> dev.evrevik.inkwright.common.entity.stormherd.StormherdTimes.tick(1.55);
            case "Fork" -> dev.evrevik.inkwright.common.entity.stormherd.StormherdTimes.tick(1.0);
            case "Wind_Drive" -> dev.evrevik.inkwright.common.entity.stormherd.StormherdTimes.tick(
                    dev.evrevik.inkwright.common.entity.stormherd.StormherdTimes.WIND_STROKES[0]);
            case "Tempest" -> dev.evrevik.inkwright.common.entity.stormherd.StormherdTimes.tick(
                    dev.evrevik.inkwright.common.entity.stormherd.StormherdTimes.TEMPEST_STRIKES[0]);
            case "Earthing" -> dev.evrevik.inkwright.common.entity.stormherd.StormherdTimes.tick(0.8);
            case "Crash" -> dev.evrevik.inkwright.common.entity.stormherd.StormherdTimes.tick(0.3);
            case "Beam" -> dev.evrevik.inkwright.common.entity.stormherd.StormherdTimes.tick(0.9);
            case "Storm_Call" -> dev.evrevik.inkwright.common.entity.stormherd.StormherdTimes.tick(0.8);
            case "Lunge" -> dev.evrevik.inkwright.common.entity.stormherd.StormherdTimes.tick(1.0);
            case "Rake" -> 15;
            case "Tail_Lash" -> 17;
            case "Wing_Buffet" -> dev.evrevik.inkwright.common.entity.stormherd.StormherdTimes.tick(0.95);
            case "Dive" -> dev.evrevik.inkwright.common.entity.stormherd.StormherdTimes.tick(1.15);
            case "Land" -> dev.evrevik.inkwright.common.entity.stormherd.StormherdTimes.tick(1.0);
            case "Takeoff" -> 12;
            case "Roar" -> 22;
            case "Death" -> 64;
            default -> 0;
        };
    }

    /**
     * True only for the Fly, Hover and Fall clips.
     */
    public boolean keepsPhase(String clip) {
        return switch (clip) {
            case "Fly", "Hover", "Fall" -> true;
            default -> false;
        };
    }

    /**
     * Tick-counter value of the last drawnTick; MIN_VALUE means drawing has not started.
     */
    private long drawnAt = Long.MIN_VALUE;
    private float drawnO, drawnN;
    private String drawnClip = "";
    /**
     * An ease starts at offset yawEaseFrom at tick yawEaseAt and lasts yawEaseTicks; a length of 0
     * or less means no ease.
     */
    private float yawEaseFrom;
    private long yawEaseAt;
    private float yawEaseTicks;
    /**
     * Two-stage smoothing: bankLead chases the wanted bank and bankN chases bankLead, while bankO
     * keeps the previous value for interpolation.
     */
    private float bankO, bankN, bankLead;

    // remaining yaw offset of a smoothstep ease after a sudden facing jump
    private float yawEase(double ticks) {
        // For example, a -60 degree offset over 10 ticks is -60 * (1 - 0.15625) = -50.625 after
        // 2.5 ticks, -30 at the halfway point and 0 at the end.
        if (yawEaseTicks <= 0) return 0;
        double u = (ticks - yawEaseAt) / yawEaseTicks;
        if (u >= 1) return 0f;
        double s = u <= 0 ? 0 : u * u * (3 - 2 * u);
        return (float) (yawEaseFrom * (1 - s));
    }

    // advances the client-side drawn yaw and banking once per game tick
    private void drawnTick() {
        long now = this.f_19797_;
        if (now == drawnAt) return;
        float f = facing();
        String c = clip();
        // Drawing state is reset on the first call, after a gap of more than 40 ticks or if the
        // counter has gone backwards.
        if (drawnAt == Long.MIN_VALUE || now - drawnAt > 40 || now < drawnAt) {
            drawnO = f;
            drawnN = f;
            drawnClip = c;
            yawEaseTicks = 0;
            bankO = bankN = bankLead = 0;
            drawnAt = now;
            return;
        }
        long ticks = now - drawnAt;
        float d = Mth.m_14177_(f - drawnN);
        // A finished 90 degree turn clip snaps to the new facing with no ease and no yaw rate.
        boolean turn = Math.abs(Math.abs(d) - 90f) < 0.01f
                && (drawnClip.equals("Turn_L") || drawnClip.equals("Turn_R"));
        float rate;
        if (turn) {
            drawnO = f;
            drawnN = f;
            rate = 0f;
        } else if (Math.abs(d) > YAW_JUMP * ticks) {
            float from = yawEase(now) - d;
            yawEaseFrom = Mth.m_14177_(from);
            yawEaseAt = now;
            yawEaseTicks = Mth.m_14036_(Math.abs(yawEaseFrom) * 1.5f / YAW_EASE_RATE, YAW_EASE_MIN, YAW_EASE_MAX);
            int hit = firstHitTicks(c);
            if (hit > 0) yawEaseTicks = Math.max(YAW_EASE_MIN, Math.min(yawEaseTicks, hit - clipTicks()));
            drawnO = f;
            drawnN = f;
            rate = 0f;
        } else {
            drawnO = drawnN;
            drawnN = f;
            rate = d / ticks;
        }
        float want = 0f;
        // Only lifted clips bank. Speed is the horizontal distance from f_19854_/f_19856_ to the
        // current position, times 11 / scale. For example, a rate of 5 degrees per tick at speed
        // 0.5 wants 30 degrees, clamped to 18.
        if (liftOf(c) > 0f) {
            double speed = Math.hypot(this.m_20185_() - this.f_19854_, this.m_20189_() - this.f_19856_)
                    * 11.0 / Math.max(0.5f, renderScale());
            want = Mth.m_14036_(BANK_GAIN * rate * (float) speed, -BANK_MAX, BANK_MAX);
        }
        bankO = bankN;
        // The smoothing runs once per elapsed tick, at most 20 times. From rest with a wanted bank
        // of 18, one tick gives bankLead 4.5 and bankN 1.125.
        for (long i = 0; i < Math.min(ticks, 20); i++) {
            bankLead += (want - bankLead) * BANK_FOLLOW;
            bankN += (bankLead - bankN) * BANK_FOLLOW;
        }
        drawnClip = c;
        drawnAt = now;
    }

    /**
     * Returns 2 while f_20917_ - f_20916_ is 0 or less, 1 when it is 1, and 0 after that or when
     * f_20916_ is not positive.
     */
    public int hurtWhite() {
        if (this.f_20916_ <= 0) return 0;
        int since = this.f_20917_ - this.f_20916_;
        return since <= 0 ? 2 : since == 1 ? 1 : 0;
    }

    /**
     * The server returns the plain facing. On the client, during an ease drawnO and drawnN are
     * equal, so the ease term alone carries the motion.
     */
    public float drawnYaw(float partial) {
        if (!this.m_9236_().f_46443_) return facing();
        drawnTick();
        return Mth.m_14189_(partial, drawnO, drawnN) + yawEase(this.f_19797_ + partial);
    }

    /**
     * The server draws no bank; the client interpolates between the last two smoothed values.
     */
    public float bankDegrees(float partial) {
        if (!this.m_9236_().f_46443_) return 0f;
        drawnTick();
        return Mth.m_14179_(partial, bankO, bankN);
    }
}
