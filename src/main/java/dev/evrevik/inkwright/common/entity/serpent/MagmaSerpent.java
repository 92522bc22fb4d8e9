package dev.evrevik.inkwright.common.entity.serpent;

import dev.evrevik.inkwright.common.cutscene.Cutscenes;
import dev.evrevik.inkwright.common.cutscene.Scene;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/** The magma serpent boss that guards the spire. */
public class MagmaSerpent extends Mob implements Enemy {

    // ── Part indices ───────────────────────────────────────────────────────────
    public static final int HEAD = 118;
    public static final int CREST = 119;
    // ── Numbers ────────────────────────────────────────────────────────────────
    public static final float MAX_HEALTH = 600f;
    /** How far the head may get from the neck root. */
    public static final double REACH = 34.0;
    /** Ticks to telegraph a bite before committing. */
    public static final int WINDUP = 20;
    /** Ticks of the windup during which the aim still follows the target. */
    public static final int LOCK = 10;
    /** How close the mouth must come to count as a hit. */
    public static final double BITE_REACH = 2.8;
    /** Down-time after a bite or a slam. */
    public static final int DOWN = 40;
    public static final int DOWN_ENRAGED = 30;
    public static final int DEATH_TICKS = 180;
    /** Ticks alone before the serpent goes back to the pool. */
    public static final int GIVE_UP = 200;
    public static final float BITE = 14f;
    public static final float BREATH = 5f;
    // ── Palette (ARGB) ─────────────────────────────────────────────────────────
    public static final int FIRE_ORANGE = 0xFFFF8A2A;
    public static final int EMBER_DARK = 0xFF5A1A08;
    public static final int SMOKE = 0xFF2A2626;
    public static final String TEST_UNTIL = "InkwrightTestUntil";
    // ── Sync state ─────────────────────────────────────────────────────────────
    private static final EntityDataAccessor<CompoundTag> SPIRE =
            SynchedEntityData.m_135353_(MagmaSerpent.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Float> TURN =
            SynchedEntityData.m_135353_(MagmaSerpent.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> MOUTH =
            SynchedEntityData.m_135353_(MagmaSerpent.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> HEAT =
            SynchedEntityData.m_135353_(MagmaSerpent.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Byte> STATE =
            SynchedEntityData.m_135353_(MagmaSerpent.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<org.joml.Vector3f> AIM =
            SynchedEntityData.m_135353_(MagmaSerpent.class, EntityDataSerializers.f_268676_);
    /** The magma level, or {@link #NO_MAGMA} while there is none. */
    private static final EntityDataAccessor<Float> MAGMA =
            SynchedEntityData.m_135353_(MagmaSerpent.class, EntityDataSerializers.f_135029_);
    /** Sentinel for no magma. */
    public static final float NO_MAGMA = -1_000_000f;
    /** Which spire site is open right now. -1 = none. */
    private static final EntityDataAccessor<Integer> SITE =
            SynchedEntityData.m_135353_(MagmaSerpent.class, EntityDataSerializers.f_135028_);

    // ── Health scaling ─────────────────────────────────────────────────────────
    private static final UUID PARTY = UUID.fromString("3f1c2a9e-5b7d-4e21-9c0a-6d2f8b1e7a44");

    public static final float SLAM = 8f;
    public static final int BURN_BITE = 2;
    /** When set, particles are sent with force so they always show. */
    public static final boolean FILMED = Boolean.getBoolean("inkwright.fightprobe");
    public static final int BURN_GLOB = 1;
    public static final int BURN_RING = 2;
    public static final int BURN_BREATH = 3;
    public static final int BURN_VENT = 3;
    public static final int BURN_POOL = 0;
    /** How far past the arena radius a player still counts as fighting. */
    public static final double ZONE = 1.73;
    public static final double BREATH_REACH = 1.6;
    public static final float VENT = 5f;
    public static final int DESCEND_TICKS = 56;
    public static final int BREACH_TICKS = 20;
    public static final int SCORCH_TICKS = 18;
    public static final int SPEW_TICKS = 40;
    public static final int HOLD_TICKS = 60;
    public static final int WITHDRAW_TICKS = 50;
    public static final int HARRY_MAX = 1200;
    public static final double SPEW_REACH = 16.0;
    public static final double SPEW_WIDTH = 1.6;
    public static final float SPEW = 2f;
    public static final int BURN_SPEW = 2;
    public static final float SPEW_YAW = 40f;
    public static final float SPEW_PITCH_LOW = 0f;
    public static final float SPEW_PITCH_HIGH = 32f;
    public static final float SPEW_SWEEP = 24f;
    public static final int STIR_AT = 118;
    public static final int STIR_TICKS = 32;
    public static final int POP_MIN = 500;
    public static final int POP_SPREAD = 500;
    public static final int POP_REST = 400;
    public static final double POP_NEAR = 16.0;
    public static final double POP_SCALE = popScale();
    public static final double WAY_SPEED = 1.15;
    public static final int DIVE_MIN = 30;
    public static final int LIFT_MAX = 300;

    public enum State {
        SLEEP,     // coiled in the pool
        WAKE,      // rising to hover after waking
        HOVER,     // hovering, choosing the next attack
        WINDUP,    // telegraphing a bite
        LUNGE,     // the bite
        STUCK,     // head down after a bite or slam; vulnerable
        RECOVER,   // drawing back up to hover
        REAR,      // building up to a spit volley
        SPIT,      // magma glob volley
        RISE,      // building to a breath
        BREATH,    // breath sweep across the arena
        ENRAGE,    // one-shot roar wave
        RETURN,    // back to the pool; party scaling reset
        RAISE,     // lifting the head above a mark
        SLAM,      // driving the head down onto it
        ERUPT,     // magma vents under the floor
        // The spire climb.
        DESCEND,   // diving down the spire to a site, or lifting to it first
        BREACH,    // breaking through the wall at the site
        HOLD,      // head at the broken wall
        SCORCH,    // tracking a climber before the spew
        SPEW,      // fire through the hole
        WITHDRAW,  // back along the path to the pool
        INTRO;     // the wake cutscene

        public boolean atTheWall() {
            return this == DESCEND || this == BREACH || this == HOLD || this == SCORCH
                    || this == SPEW || this == WITHDRAW;
        }
    }

    // ── Parts ──────────────────────────────────────────────────────────────────
    private final SerpentPart[] parts = new SerpentPart[120];
    // ── Anatomy ────────────────────────────────────────────────────────────────
    /** Server side authors it; client side adopts it from synced data. Null until then. */
    @Nullable private SerpentSpine.Spire spire;
    // ── Layout ─────────────────────────────────────────────────────────────────
    @Nullable private SerpentSpine.Layout layout;
    @Nullable private SerpentSpine.Piece[] pieces;
    public float turnO, mouthO, heatO;
    public int stateSince;
    @Nullable public State clientState;
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            Component.m_237115_("boss.inkwright.magma_serpent"), BossEvent.BossBarColor.RED,
            BossEvent.BossBarOverlay.NOTCHED_10);
    private State state = State.SLEEP;
    private int stateTicks;
    private int hoverFor = 40;
    private boolean enraged;
    private boolean enrageDue;
    private boolean vulnerable;
    private int alone;
    private final List<Player> fighters = new ArrayList<>();
    /** When each player last struck this serpent, in game time. */
    private final Map<UUID, Long> struckBy = new HashMap<>();
    private final Set<UUID> bitten = new HashSet<>();
    @Nullable private Player target;
    private Vec3 goal = Vec3.f_82478_;
    private Vec3 lookAt = Vec3.f_82478_;
    private double speed = 0.4;
    private Vec3 strikeAt = Vec3.f_82478_;
    private int shots;
    private float sweepYaw;
    private float sweepPitch;
    private int sweepSide = 1;
    private int party = 1;
    private float soak = 1f;
    private Vec3 arriveFacing = Vec3.f_82478_;
    private boolean arriveTipped;
    @Nullable private State lastBlow, lastBlowBefore;
    /** The path of the current dive or withdrawal. */
    private List<Vec3> path = List.of();
    /** The wall blocks broken open, with what stood there, so they can be put back. */
    private final java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> breached = new java.util.LinkedHashMap<>();
    // ── Cinematography ─────────────────────────────────────────────────────────
    /** Who has seen which scene. */
    private final Set<UUID> sawEnter = new HashSet<>();
    private final Set<UUID> sawBreach = new HashSet<>();
    private final Set<UUID> sawIntro = new HashSet<>();
    /** The intro's key points, captured when it starts. */
    private Vec3[] introKeys = new Vec3[0];
    private float introTurn;
    /** Where and how the death started. Null until death. */
    @Nullable private Vec3 fallFrom;
    private Vec3 fallRear = Vec3.f_82478_;
    private Vec3 fallRest = Vec3.f_82478_;
    private double fallSide, fallGround;
    private float fallYaw, fallPitch;
    /** Cached dying layouts: one per death tick, one per render partial. */
    @Nullable private SerpentSpine.Layout tickFall;
    private double tickFallAt = Double.NaN;
    @Nullable private SerpentSpine.Layout frameFall;
    private double frameFallAt = Double.NaN;
    private final SpireMagma magmaRise = new SpireMagma();
    // ── The climb ──────────────────────────────────────────────────────────────
    /** Ticks until the stir starts, or -1 when none is due. */
    private int stirIn = -1;
    /** Ticks into the stir, or -1 when not stirring. */
    private int stirring = -1;
    /** Ticks spent at the wall this visit. */
    private int harried;
    /** The climber the head is trained on. */
    @Nullable private Player climber;
    /** Which site this serpent heads for. */
    private int site = 0;
    private boolean popping;
    private boolean lifting;
    private int breaths;
    /** Length of the dive and of the withdrawal, in ticks. */
    private int diveFor = 56;
    private int wayFor = 50;
    // ── The pop ────────────────────────────────────────────────────────────────
    /** Ticks until the next pop, or -1 when not counting. */
    private int popIn = -1;
    /** Ticks of rest after a pop before another may start. */
    private int popRest;

    public MagmaSerpent(EntityType<? extends MagmaSerpent> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_21530_();
        this.f_21364_ = 300;
        for (int i = 0; i < HEAD; i++) {
            // The tail end takes more of the damage than the rest of the body.
            float weight = i >= 108 ? 0.6f : 0.1f;
            float size = 6.46f;
            parts[i] = new SerpentPart(this, i, size, size, weight);
        }
        parts[HEAD] = new SerpentPart(this, HEAD, 5.0f, 4.2f, 1.0f);
        parts[CREST] = new SerpentPart(this, CREST, 6.3f, 2.6f, 1.0f);  // resized to the posture
        this.f_21365_ = new LookControl(this) { @Override public void m_8128_() {} };
        // Parts take the ids right after this one.
        this.m_20234_(f_19843_.getAndAdd(parts.length + 1) + 1);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, (double) MAX_HEALTH)
                .m_22268_(Attributes.f_22284_, 10.0)
                .m_22268_(Attributes.f_22281_, (double) BITE)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(SPIRE, new CompoundTag());
        this.f_19804_.m_135372_(TURN, 0f);
        this.f_19804_.m_135372_(MOUTH, 0f);
        this.f_19804_.m_135372_(HEAT, 0.35f);
        this.f_19804_.m_135372_(STATE, (byte) 0);
        this.f_19804_.m_135372_(AIM, new org.joml.Vector3f());
        this.f_19804_.m_135372_(MAGMA, NO_MAGMA);
        this.f_19804_.m_135372_(SITE, -1);
    }

    /** The anatomy. On the client it is rebuilt lazily from the synced value. */
    @Nullable public SerpentSpine.Spire spire() {
        if (spire == null && this.m_9236_().f_46443_) {
            CompoundTag tag = this.f_19804_.m_135370_(SPIRE);
            if (!tag.m_128456_()) {
                spire = SerpentSpine.Spire.load(tag, Vec3.f_82478_);
            }
        }
        return spire;
    }

    public void setSpire(SerpentSpine.Spire spire) {
        this.spire = spire;
        this.layout = null;
        this.f_19804_.m_135381_(SPIRE, spire.save());
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // A new spire arrived: drop the cached one and its layout.
        if (SPIRE.equals(key) && this.m_9236_().f_46443_) {
            spire = null;
            layout = null;
        }
    }

    /** The pose of the body. Built once per anatomy; while dying, the dying coil at this death tick. */
    @Nullable public SerpentSpine.Layout layout() {
        SerpentSpine.Spire sp = spire();
        if (sp == null) return null;
        if (layout == null || layout.spire() != sp) {
            layout = new SerpentSpine.Layout(sp);
            // Keep the body parts the size of the body they track.
            for (int i = 0; i < 108; i++) {
                double s = layout.sOf(i);
                float w = (float) (SerpentSpine.bodyRadius(s) * 1.90);
                parts[i].resize(w, w, s >= 0.72 ? 0.35f : 0.1f);
            }
            tickFall = null;
            frameFall = null;
        }
        if (this.f_20919_ > 0) {
            // The dying coil only changes when the death clock ticks, so reuse it until then.
            if (this.tickFall == null || this.tickFallAt != this.f_20919_) {
                this.tickFall = new SerpentSpine.Layout(SerpentCinema.dying(spire, this.f_20919_));
                this.tickFallAt = this.f_20919_;
            }
            return this.tickFall;
        }
        return layout;
    }

    /** The pose at a render partial, so the death plays smoothly between ticks. */
    @Nullable public SerpentSpine.Layout layoutAt(float partial) {
        SerpentSpine.Spire sp = spire();
        if (sp == null || this.f_20919_ <= 0) return layout();
        layout();                               // keep the part sizes up to date
        double t = fallTime(partial);
        if (this.frameFall == null || this.frameFallAt != t) {
            this.frameFall = new SerpentSpine.Layout(SerpentCinema.dying(sp, t));
            this.frameFallAt = t;
        }
        return this.frameFall;
    }

    /** The death's clock, continuous across the tick. {@link #f_20919_} counts whole ticks. */
    public double fallTime(float partial) {
        return this.f_20919_ <= 0 ? 0 : Math.max(0, (double) f_20919_ - 1 + partial);
    }

    /** On the server, author a standard spire around the current position if there is none yet. */
    private void ensureSpire() {
        if (spire != null || m_9236_().f_46443_) return;
        SerpentSpine.Spire at = SerpentSpine.Spire.standard(0, m_20186_() - 2.7 - 1.1, 0, 1);
        double rest = at.arenaRadius() - 3;
        setSpire(at.moved(m_20185_() - rest * Math.cos(at.angle()), 0,
                m_20189_() - rest * Math.sin(at.angle())));
    }

    /** How far the whole stack is swung around the spire, in radians. */
    public float turn() { return this.f_19804_.m_135370_(TURN); }
    /** 0 closed, 1 wide open. */
    public float mouth() { return this.f_19804_.m_135370_(MOUTH); }
    public float heat() { return this.f_19804_.m_135370_(HEAT); }
    public State state() { return State.values()[this.f_19804_.m_135370_(STATE)]; }

    /** Interpolated reads for the renderer. */
    public float turn(float pt) { return Mth.m_14179_(pt, turnO, turn()); }
    public float mouth(float pt) { return Mth.m_14179_(pt, mouthO, mouth()); }
    public float heat(float pt) { return Mth.m_14179_(pt, heatO, heat()); }

    /** The nose direction. */
    public Vec3 facing() {
        return Vec3.m_82498_(m_146909_(), m_146908_());
    }

    /** Last tick's pieces. */
    @Nullable public SerpentSpine.Piece[] pieces() { return pieces; }

    /** Where the coil leaves the spire; reach is measured from here. */
    public Vec3 neckRoot() { return SerpentSpine.coil(spire, 1.0, turn()); }

    public Vec3 rest(double turn) {
        SerpentSpine.Spire sp = this.spire;
        double a = sp.angle() + turn;
        double r = sp.arenaRadius() - 3;
        return new Vec3(sp.axisX() + r * Math.cos(a), sp.floor() + 2.7 + 0.1,
                sp.axisZ() + r * Math.sin(a));
    }

    /** The hover station just outside the arena rim, bobbing slowly. */
    private Vec3 hover(double lift) {
        SerpentSpine.Spire sp = this.spire;
        double a = sp.angle() + turn();
        double r = sp.arenaRadius() + 2;
        return new Vec3(sp.axisX() + r * Math.cos(a),
                sp.floor() + 9.0 + lift + 1.2 * Math.sin(this.f_19797_ * 0.08),
                sp.axisZ() + r * Math.sin(a));
    }

    /** The middle of the arena floor. */
    private Vec3 arenaMiddle() {
        return new Vec3(spire.axisX(), spire.floor(), spire.axisZ());
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Tick
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void m_8119_() {
        if (!this.m_9236_().f_46443_
                && this.m_9236_().m_7654_() instanceof net.minecraft.gametest.framework.GameTestServer
                && this.getPersistentData().m_128454_(TEST_UNTIL) < this.m_9236_().m_46467_()) {
            // A game test's serpent outlives its test: remove it.
            this.m_146870_();
            return;
        }
        this.turnO = turn();
        this.mouthO = mouth();
        this.heatO = heat();

        ensureSpire();
        super.m_8119_();
        this.m_20256_(Vec3.f_82478_);
        placeParts();

        if (this.m_9236_().f_46443_) {
            clientEmbers();
            State now = state();
            if (now != this.clientState) {
                this.clientState = now;
                this.stateSince = this.f_19797_;
            }
        }
    }

    private void placeParts() {
        SerpentSpine.Layout lay = layout();
        if (lay == null) return;
        Vec3 f = facing();
        pieces = lay.pieces(turn(), this.m_20182_(), f);
        for (int i = 0; i < HEAD; i++) {
            Vec3 p = pieces[i].pos();
            move(parts[i], p.f_82479_, p.f_82480_ - parts[i].m_20206_() / 2.0, p.f_82481_);
        }
        // The skull box sits ahead of the head position, toward the nose.
        Vec3 jaw = this.m_20182_().m_82549_(f.m_82490_(4.125));
        move(parts[HEAD], jaw.f_82479_, jaw.f_82480_ - parts[HEAD].m_20206_() * 0.55, jaw.f_82481_);
        placeCrest(f);
    }

    /** The crest is an oriented box on top of the head; its axis-aligned part is sized to enclose it
     *  in the current posture. */
    private void placeCrest(Vec3 f) {
        Vec3 u = SerpentSpine.headUp(f);
        Vec3 r = u.m_82537_(f);
        double ex = 2.3 * Math.abs(r.f_82479_) + 1.3 * Math.abs(u.f_82479_) + 3.15 * Math.abs(f.f_82479_);
        double ey = 2.3 * Math.abs(r.f_82480_) + 1.3 * Math.abs(u.f_82480_) + 3.15 * Math.abs(f.f_82480_);
        double ez = 2.3 * Math.abs(r.f_82481_) + 1.3 * Math.abs(u.f_82481_) + 3.15 * Math.abs(f.f_82481_);
        double w = 2 * Math.max(ex, ez), h = 2 * ey;
        SerpentPart crest = parts[CREST];
        if (crest.m_20205_() < w || crest.m_20205_() > w + 0.2
                || crest.m_20206_() < h || crest.m_20206_() > h + 0.2) {
            crest.resize((float) (w + 0.1), (float) (h + 0.1), 1f);
        }
        Vec3 c = this.m_20182_().m_82549_(f.m_82490_(2.2)).m_82549_(u.m_82490_(3.2));
        move(crest, c.f_82479_, c.f_82480_ - crest.m_20206_() / 2.0, c.f_82481_);
    }

    private static void move(SerpentPart part, double x, double y, double z) {
        part.f_19854_ = part.m_20185_();
        part.f_19855_ = part.m_20186_();
        part.f_19856_ = part.m_20189_();
        part.f_19790_ = part.f_19854_;
        part.f_19791_ = part.f_19855_;
        part.f_19792_ = part.f_19856_;
        part.m_6034_(x, y, z);
    }

    @Override
    protected void m_8024_() {
        SerpentSpine.Spire sp = this.spire;
        if (sp == null || this.m_21224_()) return;
        ServerLevel level = (ServerLevel) this.m_9236_();

        if (this.f_19797_ % 10 == 0) findFighters(level);
        this.stateTicks++;
        think(level);
        steer();

        this.f_19804_.m_135381_(MOUTH, Math.min(mouth(), mouthRoom()));
        this.bossEvent.m_142711_(this.m_21223_() / this.m_21233_());
        magmaRise.tick(this, level);
    }

    /** Who is fighting: anyone near the arena, and anyone who struck the serpent recently and is still
     *  close. Also keeps the boss bar's players up to date. */
    private void findFighters(ServerLevel level) {
        SerpentSpine.Spire sp = this.spire;
        long now = level.m_46467_();
        struckBy.values().removeIf(t -> now - t > 300);
        fighters.clear();
        for (ServerPlayer p : level.m_6907_()) {
            if (!p.m_6084_() || p.m_5833_() || p.m_7500_()) continue;
            double h = Math.hypot(p.m_20185_() - sp.axisX(), p.m_20189_() - sp.axisZ());
            boolean near = h <= sp.arenaRadius() * ZONE
                    && p.m_20186_() >= sp.floor() - 6 && p.m_20186_() <= sp.floor() + 40;
            boolean struck = struckBy.containsKey(p.m_20148_()) && p.m_20270_(this) < 96;
            if (near || struck) fighters.add(p);
        }
        boolean awake = this.state != State.SLEEP && this.state != State.RETURN
                && !this.state.atTheWall();
        for (ServerPlayer p : level.m_6907_()) {
            boolean shows = awake && p.m_20238_(this.arenaMiddle()) < 5184
                    && p.m_20186_() > sp.floor() - 40;
            if (shows && !this.bossEvent.m_8324_().contains(p)) this.bossEvent.m_6543_(p);
            else if (!shows && this.bossEvent.m_8324_().contains(p)) this.bossEvent.m_6539_(p);
        }
        watchTheClimb(level);
    }

    /** The spire climb's triggers: a player at the door sees the entry scene, and players halfway up
     *  see the breach scene while the serpent dives to the site. */
    private void watchTheClimb(ServerLevel level) {
        SerpentSpine.Spire sp = this.spire;
        if (this.state != State.SLEEP) return;
        boolean whole = this.breached.isEmpty() || this.openSite() == 0;

        List<ServerPlayer> halfway = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            if (!p.m_6084_() || p.m_5833_() || Cutscenes.isWatching(p)) continue;
            if (!this.sawEnter.contains(p.m_20148_()) && SpireBreach.atDoor(sp, p)) {
                if (Cutscenes.start(p, Scene.SPIRE_ENTER, anchors(false), this.m_19879_())) {
                    this.sawEnter.add(p.m_20148_());
                    // Someone entering starts the stir countdown.
                    if (this.stirIn < 0 && this.stirring < 0) this.stirIn = STIR_AT;
                }
                continue;
            }
            if (whole && !this.sawBreach.contains(p.m_20148_()) && SpireBreach.halfway(sp, p)) {
                halfway.add(p);
            }
        }
        if (halfway.isEmpty()) { watchForPops(level); return; }
        for (ServerPlayer p : halfway) {
            if (Cutscenes.start(p, Scene.SPIRE_BREACH, anchors(true), this.m_19879_())) {
                this.sawBreach.add(p.m_20148_());
            }
        }
        this.climber = halfway.get(0);
        this.stirIn = -1;
        this.stirring = -1;
        this.harried = 0;
        this.site = 0;
        this.popping = false;
        this.lifting = false;
        this.diveFor = 56;
        this.path = SpireBreach.diveIn(sp, this.site, this.m_20182_());
        become(State.DESCEND);
    }

    /** Counts down to a pop while players are climbing, then picks a site and a climber. */
    private void watchForPops(ServerLevel level) {
        SerpentSpine.Spire sp = this.spire;
        if (!popAllowed(level)) return;
        List<ServerPlayer> climbers = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            if (!p.m_6084_() || p.m_5833_() || !SpireBreach.climbing(sp, p.m_20182_())) continue;
            // Climbers who have not seen the breach count only above its chamber; one inside it
            // holds pops off entirely.
            int half = SpireBreach.site(0).chamber();
            if (!this.sawBreach.contains(p.m_20148_())) {
                if (SpireBreach.inChamber(sp, half, p)) return;
                if (SpireBreach.chamberOf(sp, p.m_20186_()) <= half) continue;
            }
            climbers.add(p);
        }
        if (climbers.isEmpty()) { popIn = -1; return; }
        if (popIn < 0) {
            popIn = Math.max(1, (int) Math.round((POP_MIN + f_19796_.m_188503_(POP_SPREAD + 1)) * POP_SCALE));
            return;
        }
        // Called every ten ticks.
        popIn = Math.max(0, popIn - 10);
        if (popIn <= 0 && popRest <= 0) {
            popIn = -1;
            Player[] who = new Player[1];
            int chosen = choosePop(level, climbers, who);
            if (chosen >= 0) startPop(chosen, who[0]);
        }
    }

    /** Whether a pop may start now. */
    public boolean popAllowed(ServerLevel level) {
        SerpentSpine.Spire sp = this.spire;
        // Never while someone near the spire is watching a cutscene.
        return sp != null && this.state == State.SLEEP && this.breached.isEmpty() && openSite() < 0
                && stirIn < 0 && stirring < 0
                && level.m_6907_().stream().noneMatch(p -> Cutscenes.isWatching(p)
                        && Math.hypot(p.m_20185_() - sp.axisX(), p.m_20189_() - sp.axisZ()) < 128);
    }

    /** Picks a site near a climber, preferring ones whose fire reaches the climber. Returns the site,
     *  or -1 if none, and puts the climber in {@code who[0]}. */
    public int choosePop(ServerLevel level, List<? extends Player> climbers, Player[] who) {
        SerpentSpine.Spire sp = this.spire;
        List<int[]> reach = new ArrayList<>(), near = new ArrayList<>();
        for (int c = 0; c < climbers.size(); c++) {
            Player p = climbers.get(c);
            for (int i = 0; i < SpireBreach.count(); i++) {
                if (i == 0 || !SpireBreach.near(sp, i, p.m_20182_(), POP_NEAR)) continue;
                (fireReaches(level, i, p) ? reach : near).add(new int[]{i, c});
            }
        }
        List<int[]> from = reach.isEmpty() ? near : reach;
        if (from.isEmpty()) return -1;
        int[] pick = from.get(f_19796_.m_188503_(from.size()));
        who[0] = climbers.get(pick[1]);
        return pick[0];
    }

    /** Whether a spew from this site would reach the entity: inside the beam, with no block between. */
    public boolean fireReaches(ServerLevel level, int site, LivingEntity e) {
        SerpentSpine.Spire sp = this.spire;
        Vec3 c = e.m_20182_().m_82520_(0, e.m_20206_() / 2.0, 0);
        Vec3 mouth = SpireBreach.maw(sp, site);
        double reach = 16.0 * sp.footRadius() / 13.0;
        Vec3 f = through(sp, site, c, 0);
        double along = Mth.m_14008_(c.m_82546_(mouth).m_82526_(f), 0, reach);
        if (c.m_82554_(mouth.m_82549_(f.m_82490_(along))) > BREATH_REACH) return false;
        Vec3 from = SpireBreach.face(sp, site).m_82549_(SpireBreach.inward(sp, site).m_82490_(0.6));
        return level.m_45547_(new net.minecraft.world.level.ClipContext(from, c,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_()
                == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /** Lift to the site, then dive in and fire. */
    private void startPop(int site, @Nullable Player on) {
        this.site = site;
        this.popping = true;
        this.lifting = true;
        this.breaths = 1 + f_19796_.m_188503_(2);
        this.climber = on;
        this.harried = 0;
        become(State.DESCEND);
    }

    /** Scale for the pop spacing, from a system property; anything not positive and finite is 1. */
    private static double popScale() {
        try {
            double v = Double.parseDouble(System.getProperty("inkwright.pops.scale", "1.0"));
            return v > 0 && Double.isFinite(v) ? v : 1.0;
        } catch (NumberFormatException e) {
            return 1.0;
        }
    }

    // ── The cinema ─────────────────────────────────────────────────────────────

    /** The anchors the scenes run against. */
    private Vec3[] anchors(boolean breach) {
        SerpentSpine.Spire sp = this.spire;
        Vec3 spire = new Vec3(sp.axisX(), sp.footY(), sp.axisZ());
        // (crownY, angle, footRadius) packed into one vector.
        Vec3 shape = new Vec3(sp.crownY(), sp.angle(), sp.footRadius());
        return breach ? new Vec3[]{ spire, shape, SpireBreach.face(sp, 0), SpireBreach.hold(sp, 0) }
                      : new Vec3[]{ spire, shape };
    }

    // ── State machine ──────────────────────────────────────────────────────────

    private boolean onArena(Player p) {
        SerpentSpine.Spire sp = this.spire;
        return Math.hypot(p.m_20185_() - sp.axisX(), p.m_20189_() - sp.axisZ()) <= sp.arenaRadius() + 0.5
                && p.m_20186_() >= sp.floor() - 0.5 && p.m_20186_() <= sp.floor() + 12;
    }

    private void become(State s) {
        this.state = s;
        this.stateTicks = 0;
        this.bitten.clear();
        this.vulnerable = s == State.STUCK;
        this.f_19804_.m_135381_(STATE, (byte) s.ordinal());
    }

    // ── Targeting ──────────────────────────────────────────────────────────────

    /** Where the head is currently aimed, on the arena floor. */
    public Vec3 aim() {
        org.joml.Vector3f v = this.f_19804_.m_135370_(AIM);
        return new Vec3(v.x(), v.y(), v.z());
    }

    private void aimAt(Vec3 at) {
        this.f_19804_.m_135381_(AIM, new org.joml.Vector3f(
                (float) at.f_82479_, (float) spire.floor(), (float) at.f_82481_));
    }

    // ── Scaling for party ──────────────────────────────────────────────────────

    /** Scale the health pool with how many are on the arena, keeping the health fraction. Health the
     *  attribute cap cannot hold is made up by dividing incoming damage ({@link #soak}). */
    private void scaleForParty() {
        AttributeInstance max = this.m_21051_(Attributes.f_22276_);
        if (max == null) return;
        float share = this.m_21223_() / this.m_21233_();
        max.m_22120_(PARTY);

        int party = (int) fighters.stream().filter(this::onArena).count();
        this.party = Math.min(4, Math.max(1, party));
        double extra = 0.6 * (this.party - 1);
        double base = max.m_22115_();
        double cap = Attributes.f_22276_ instanceof net.minecraft.world.entity.ai.attributes.RangedAttribute r
                ? r.m_147362_() : Double.MAX_VALUE;
        double want = base * (1 + extra);
        double held = Math.min(want, cap);
        this.soak = (float) (want / held);
        if (held > base) max.m_22118_(new AttributeModifier(PARTY, "magma serpent party",
                held / base - 1, AttributeModifier.Operation.MULTIPLY_BASE));
        m_21153_(share * m_21233_());
    }

    static void particle(Level level, ParticleOptions type, double x, double y, double z, double dx, double dy,
                         double dz) {
        if (FILMED) {
            level.m_6485_(type, true, x, y, z, dx, dy, dz);
        } else {
            level.m_7106_(type, x, y, z, dx, dy, dz);
        }
    }

    /** The damage divisor for the party (1.0 solo). */
    public float soak() { return this.soak; }

    private void unscale() {
        this.soak = 1f;
        AttributeInstance max = this.m_21051_(Attributes.f_22276_);
        if (max == null || max.m_22111_(PARTY) == null) return;
        float share = this.m_21223_() / this.m_21233_();
        max.m_22120_(PARTY);
        m_21153_(share * m_21233_());
    }

    // ─────────────────────────────────────────────────────────────────────────
    // The fight
    // ─────────────────────────────────────────────────────────────────────────

    /** One step of the fight. */
    private void think(ServerLevel level) {
        SerpentSpine.Spire sp = this.spire;
        boolean anyone = !fighters.isEmpty();

        // Give up if alone too long.
        if (this.state != State.SLEEP && this.state != State.RETURN && !this.state.atTheWall()) {
            this.alone = anyone ? 0 : this.alone + 1;
            if (this.alone > GIVE_UP) become(State.RETURN);
        }
        if (this.target != null && (!this.target.m_6084_() || !fighters.contains(this.target))) {
            this.target = null;
        }
        if (this.target == null && anyone) this.target = nearest();

        switch (this.state) {
            case SLEEP -> {
                this.goal = rest(turn());
                this.lookAt = this.goal.m_82549_(inward().m_82490_(10));
                this.speed = 0.3;
                boolean stirs = stir(level);
                ease(MOUTH, stirs ? 0.3f : 0, 0.05f);
                ease(HEAT, stirs ? 0.95f : 0.35f, stirs ? 0.05f : 0.01f);
                if (this.f_19797_ % 20 == 0 && this.m_21223_() < this.m_21233_()) this.m_5634_(this.m_21233_() * 0.005f);
                if (!this.breached.isEmpty() && this.f_19797_ % 20 == 0) mend(level, false);
                if (this.popRest > 0) this.popRest--;
                if (this.f_19797_ % 10 == 0 && fighters.stream().anyMatch(p -> onArena(p) || struckBy.containsKey(p.m_20148_()))) wake(level);
            }
            case WAKE -> {
                this.goal = hover(0);
                this.speed = 0.35;
                lookAtTarget();
                ease(HEAT, 1.0f, 0.025f);
                ease(MOUTH, stateTicks < 35 ? 0.75f : 0, 0.06f);
                if (this.stateTicks == 2) scaleForParty();
                if (this.stateTicks == 18) {
                    roar(level, 0.6f);
                    Sfx.shake(level, this.m_20182_(), 4f, 64, 30);
                    Vec3 mouth = SerpentSpine.mouth(this.m_20182_(), facing());
                    // The palette burst stands in when the effect is not drawn.
                    Sfx.vfx(level, "magma_wake", mouth, facing(), 1f);
                    if (!SerpentFx.drawn("magma_wake"))
                        Sfx.burst(level, mouth, 3, FIRE_ORANGE);
                }
                if (this.stateTicks >= 60) hoverNext();
            }
            case INTRO -> intro(level);
            case HOVER -> {
                this.goal = hover(0);
                this.speed = 0.5;
                lookAtTarget();
                ease(MOUTH, 0f, 0.08f);
                ease(HEAT, this.enraged ? 1.35f : 1.0f, 0.02f);
                if (this.enrageDue && !this.enraged) { become(State.ENRAGE); }
                else if (this.stateTicks >= this.hoverFor && this.target != null) choose();
            }
            case WINDUP -> {
                // Draw the head up and back while tracking, then lock onto where the target stood.
                Vec3 back = hover(3).m_82549_(outward().m_82490_(3));
                this.goal = back;
                this.speed = 0.45;
                lookAtTarget();
                ease(MOUTH, 0.55f, 0.035f);
                if (this.target != null && this.stateTicks <= LOCK) {
                    this.strikeAt = this.target.m_20182_().m_82520_(0, 1.3, 0);
                    aimAt(this.strikeAt);
                }
                if (this.stateTicks == 1) say(level, SoundEvents.f_11789_, 3f, 0.5f);
                if (this.stateTicks >= WINDUP) {
                    if (this.target == null) { hoverNext(); return; }
                    Vec3[] pose = arrival(this.strikeAt, false);
                    this.goal = pose[0];
                    this.arriveFacing = pose[1];
                    this.arriveTipped = pose[1].f_82480_ < -0.05;
                    become(State.LUNGE);
                }
            }
            case LUNGE -> {
                // Straight at the locked point; the nose tips down only near the end.
                this.speed = 2.6;
                double left = this.m_20182_().m_82554_(this.goal);
                double flatten = Mth.m_14008_(1 - (left - 2) / 6, 0, 1);
                this.lookAt = this.strikeAt.m_82549_(arriveFacing.m_82490_(12 * flatten))
                        .m_82520_(0, -1.3 * (1 - flatten), 0);
                ease(MOUTH, left > 7 ? 1f : 0f, left > 7 ? 0.3f : 0.5f);
                bite(level);
                if (this.m_20182_().m_82554_(this.goal) < 0.4 || this.stateTicks >= 12) {
                    impact(level);
                    become(State.STUCK);
                }
            }
            case STUCK -> {
                Vec3 here = this.m_20182_();
                if (this.arriveTipped) {
                    // Arrived nose-down: hold it where it is.
                    this.goal = here;
                    this.lookAt = here.m_82549_(arriveFacing.m_82490_(20));
                } else {
                    Vec3 ahead = flat(facing());
                    ahead = ahead.m_82556_() < 1e-6 ? inward() : ahead.m_82541_();
                    this.goal = new Vec3(here.f_82479_, sp.floor() + 2.7 + 0.05, here.f_82481_);
                    this.lookAt = this.goal.m_82549_(ahead.m_82490_(10));
                }
                this.speed = 0.35;
                ease(MOUTH, 0.1f, 0.1f);
                if (this.stateTicks >= (this.enraged ? DOWN_ENRAGED : DOWN)) {
                    become(State.RECOVER);
                }
            }
            case RECOVER -> {
                this.goal = hover(0);
                this.speed = 0.6;
                lookAtTarget();
                if (this.stateTicks >= 18) {
                    if (this.enraged && this.target != null && f_19796_.m_188499_()) {
                        // Enraged, it sometimes follows up with a volley at a fresh target.
                        this.target = pick();
                        become(State.REAR);
                    } else {
                        hoverNext();
                    }
                }
            }
            case REAR -> {
                this.goal = hover(5);
                this.speed = 0.5;
                lookAtTarget();
                ease(MOUTH, 0.8f, 0.05f);
                if (this.stateTicks % 4 == 1) say(level, SoundEvents.f_12032_, 2f, 0.6f);
                if (this.stateTicks >= 20) {
                    this.shots = this.enraged ? 5 : 3;
                    become(State.SPIT);
                }
            }
            case SPIT -> {
                lookAtTarget();
                if (this.stateTicks % 5 == 1 && this.shots > 0) {
                    spit(level);
                    this.shots--;
                }
                if (this.shots <= 0 && this.stateTicks > 8) hoverNext();
            }
            case RISE -> {
                this.goal = hover(6).m_82549_(inward().m_82490_(2));
                this.speed = 0.5;
                lookAtTarget();
                ease(MOUTH, 1f, 0.06f);
                if (this.stateTicks == 1) say(level, SoundEvents.f_11894_, 4f, 0.7f);
                if (this.stateTicks >= 24) {
                    Vec3 to = (this.target != null ? this.target.m_20182_() : arenaMiddle()).m_82546_(this.m_20182_());
                    this.sweepYaw = (float) (Mth.m_14136_(-to.f_82479_, to.f_82481_) * 57.2957763671875) - 35 * this.sweepSide;
                    this.sweepPitch = (float) -(Math.atan2(to.f_82480_, Math.hypot(to.f_82479_, to.f_82481_)) * 57.2957763671875);
                    become(State.BREATH);
                }
            }
            case BREATH -> {
                this.speed = 0.1;
                float yaw = this.sweepYaw + this.sweepSide * 70 * Math.min(1, this.stateTicks / 44f);
                Vec3 f = Vec3.m_82498_(this.sweepPitch, yaw);
                this.lookAt = this.m_20182_().m_82549_(f.m_82490_(20));
                breathe(level, f);
                if (this.stateTicks >= 44) {
                    this.sweepSide = -this.sweepSide;
                    hoverNext();
                }
            }
            case ENRAGE -> {
                this.goal = hover(8);
                this.speed = 0.5;
                this.lookAt = arenaMiddle();
                ease(MOUTH, this.stateTicks < 40 ? 1f : 0f, 0.08f);
                ease(HEAT, 1.35f, 0.03f);
                if (this.stateTicks == 6) {
                    this.enraged = true;
                    this.bossEvent.m_7003_(true);
                    roar(level, 0.55f);
                    say(level, SoundEvents.f_12363_, 5f, 0.6f);
                    Sfx.vfx(level, "magma_enrage",
                            SerpentSpine.mouth(this.m_20182_(), facing()), facing(), 1f);
                }
                if (this.stateTicks == 20) {
                    Sfx.vfx(level, "magma_enrage_wave",
                            arenaMiddle(), Sfx.UP, (float) (sp.arenaRadius() / 16.5));
                    if (!SerpentFx.drawn("magma_enrage_wave"))
                        Sfx.shockwave(level, arenaMiddle().m_82520_(0, 0.2, 0), sp.arenaRadius(), FIRE_ORANGE);
                    Sfx.shake(level, arenaMiddle(), 5f, 64, 30);
                    // Knock everyone on the arena away from the head.
                    for (Player p : fighters) {
                        if (!onArena(p)) continue;
                        Vec3 away = p.m_20182_().m_82546_(this.m_20182_()).m_82542_(1, 0, 1).m_82541_();
                        p.m_147240_(0.8, -away.f_82479_, -away.f_82481_);
                        p.f_19864_ = true;
                    }
                }
                if (this.stateTicks >= 50) hoverNext();
            }
            case RAISE -> {
                Vec3 t = this.target != null ? this.target.m_20182_() : arenaMiddle();
                if (this.stateTicks <= WINDUP - 4) {
                    // Track the target's spot on the arena floor.
                    this.strikeAt = new Vec3(t.f_82479_, sp.floor(), t.f_82481_);
                    aimAt(this.strikeAt);
                }
                // Rise high above the mark, set back along the approach.
                Vec3 from = approach(this.strikeAt);
                this.goal = new Vec3(this.strikeAt.f_82479_,
                        sp.floor() + 15.0, this.strikeAt.f_82481_).m_82546_(from.m_82490_(4));
                this.speed = 0.6;
                this.lookAt = this.strikeAt;
                ease(MOUTH, 0.35f, 0.04f);
                if (this.stateTicks == 1) {
                    say(level, SoundEvents.f_11893_, 4f, 0.5f);
                    say(level, SoundEvents.f_12363_, 3f, 0.8f);
                }
                if (this.stateTicks >= 26) {
                    Vec3[] pose = arrival(this.strikeAt.m_82520_(0, 2.35, 0), true);
                    this.goal = pose[0];
                    this.arriveFacing = pose[1];
                    this.arriveTipped = pose[1].f_82480_ < -0.05;
                    become(State.SLAM);
                }
            }
            case SLAM -> {
                this.speed = 3.2;
                this.lookAt = this.m_20182_().m_82549_(arriveFacing.m_82490_(20));
                ease(MOUTH, 0f, 0.2f);
                if (this.m_20182_().m_82554_(kept(this.goal)) < 0.4 || this.stateTicks >= 12) {
                    slamDown(level);
                    become(State.STUCK);
                }
            }
            case ERUPT -> {
                this.goal = hover(7);
                this.speed = 0.5;
                this.lookAt = arenaMiddle();
                ease(MOUTH, 1f, 0.08f);
                if (this.stateTicks == 1) {
                    say(level, SoundEvents.f_12363_, 5f, 0.5f);
                    Sfx.shake(level, arenaMiddle(), 3f, 64, 40);
                    Vec3 mouth = SerpentSpine.mouth(this.m_20182_(), facing());
                    Sfx.vfx(level, "magma_erupt_roar", mouth, facing(), 1f);
                    Sfx.vfx(level, "magma_erupt_ground",
                            new Vec3(mouth.f_82479_, spire.floor(), mouth.f_82481_), facing(), 1f);
                }
                if (this.stateTicks == 10) vents(level);
                if (this.stateTicks >= 40) hoverNext();
            }
            case DESCEND -> {
                if (this.lifting) {
                    // A pop first lifts to face the site, then dives.
                    lift(level);
                } else {
                dive(level);
                }
            }
            case BREACH -> {
                atTheHole(sp, 0.6f);
                this.lookAt = SpireBreach.face(sp, this.site);
                if (this.stateTicks == 1) breakIn(level);
                if (this.stateTicks == 6) roar(level, 0.5f);
                if (this.stateTicks >= BREACH_TICKS) become(State.SCORCH);
            }
            case HOLD -> {
                atTheHole(sp, 0.2f);
                this.lookAt = SpireBreach.face(sp, this.site);
                if (this.stateTicks % 20 == 10)
                    Sfx.smoke(level, SerpentSpine.mouth(this.m_20182_(), facing()),
                            1.2, SMOKE, 30);
                if (this.stateTicks >= HOLD_TICKS) {
                    // Scorch again while a climber is there, nobody fights on the arena, the visit has
                    // not run too long and a pop has breaths left; otherwise leave.
                    this.climber = nearestClimber(level);
                    boolean fight = fighters.stream().anyMatch(this::onArena);
                    boolean done = this.popping && --this.breaths <= 0;
                    if (this.climber != null && !fight && this.harried <= HARRY_MAX && !done) {
                        become(State.SCORCH);
                    } else {
                        this.withdraw();
                    }
                }
            }
            case SCORCH -> {
                atTheHole(sp, 1f);
                if (this.stateTicks == 1) {
                    this.climber = nearestClimber(level);
                    say(level, SoundEvents.f_11894_, 3f, 0.8f);
                }
                Vec3 at = this.climber != null
                        ? this.climber.m_20182_().m_82520_(0, 0.9, 0) : SpireBreach.face(sp, this.site);
                Vec3 f = throughTheHole(at, -12f * this.sweepSide);
                this.lookAt = this.m_20182_().m_82549_(f.m_82490_(10));
                if (this.stateTicks >= SCORCH_TICKS) {
                    this.strikeAt = at;
                    become(State.SPEW);
                }
            }
            case SPEW -> {
                atTheHole(sp, 1f);
                float k = Math.min(1, this.stateTicks / (float) SPEW_TICKS);
                // Sweep across the aim point, side to side.
                Vec3 f = throughTheHole(this.strikeAt, SPEW_SWEEP * this.sweepSide * (k - 0.5f));
                this.lookAt = this.m_20182_().m_82549_(f.m_82490_(20));
                breathe(level, facing(), SPEW_REACH * sp.footRadius() / 13.0, SPEW_WIDTH,
                        SPEW, BURN_SPEW, true);
                if (this.stateTicks >= SPEW_TICKS) {
                    this.sweepSide = -this.sweepSide;
                    become(State.HOLD);
                }
            }
            case WITHDRAW -> {
                // Follow the path out, eased in time.
                this.speed = 0;
                double k = SpireBreach.ease(this.stateTicks / (double) this.wayFor);
                Vec3 at = SpireBreach.along(this.path, k);
                this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                this.goal = at;
                Vec3 ahead = SpireBreach.along(this.path, Math.min(1, k + 0.08)).m_82546_(at);
                this.lookAt = ahead.m_82556_() > 1e-4
                        ? at.m_82549_(ahead.m_82541_().m_82490_(10)) : at.m_82549_(inward().m_82490_(10));
                ease(MOUTH, 0, 0.08f);
                ease(HEAT, 0.5f, 0.02f);
                if (this.stateTicks >= this.wayFor) {
                    this.climber = null;
                    backFromTheWall();
                    become(State.RETURN);
                }
            }
            case RETURN -> {
                this.goal = rest(turn());
                this.lookAt = this.goal.m_82549_(inward().m_82490_(10));
                this.speed = 0.35;
                ease(MOUTH, 0f, 0.05f);
                ease(HEAT, 0.35f, 0.01f);
                if (this.f_19797_ % 20 == 0) this.m_5634_(this.m_21233_() * 0.01f);
                if (this.m_20182_().m_82554_(this.goal) < 0.3 && Math.abs(turn()) < 0.02f) {
                    this.enraged = false;
                    this.enrageDue = false;
                    unscale();
                    this.party = 1;
                    this.bossEvent.m_7003_(false);
                    // Drop every player from the boss bar.
                    this.bossEvent.m_7706_();
                    become(State.SLEEP);
                } else if (!fighters.isEmpty() && this.stateTicks > 20
                        && fighters.stream().anyMatch(p -> onArena(p) || struckBy.containsKey(p.m_20148_()))) {
                    wake(level);
                }
            }
        }
    }

    /** Hold the head at the site's maw; moves it there directly rather than by steering. */
    private void atTheHole(SerpentSpine.Spire sp, float gape) {
        Vec3 want = SpireBreach.headFor(SpireBreach.maw(sp, this.site), facing());
        Vec3 at = this.m_20182_().m_165921_(want, 0.35);
        this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        this.speed = 0;
        this.goal = at;
        this.harried++;
        ease(MOUTH, gape, 0.08f);
        ease(HEAT, 1.1f, 0.03f);
    }

    /** The nose direction from the current site's maw toward a point, kept within the maw's cone. */
    private Vec3 throughTheHole(Vec3 at, float yawOffset) {
        return through(this.spire, this.site, at, yawOffset);
    }

    private static Vec3 through(SerpentSpine.Spire sp, int site, Vec3 at, float yawOffset) {
        Vec3 mouth = SpireBreach.maw(sp, site);
        Vec3 in = SpireBreach.inward(sp, site);
        float inYaw = (float) (Mth.m_14136_(-in.f_82479_, in.f_82481_) * 57.2957763671875);
        Vec3 to = at.m_82546_(mouth);
        float yaw = (float) (Mth.m_14136_(-to.f_82479_, to.f_82481_) * 57.2957763671875) + yawOffset;
        float pitch = (float) -(Math.atan2(to.f_82480_, Math.hypot(to.f_82479_, to.f_82481_)) * 57.2957763671875);
        yaw = inYaw + Mth.m_14036_(Mth.m_14177_(yaw - inYaw), -SPEW_YAW, SPEW_YAW);
        pitch = Mth.m_14036_(pitch, SPEW_PITCH_LOW, SPEW_PITCH_HIGH);
        return Vec3.m_82498_(pitch, yaw);
    }

    /** The player in the site's chamber closest to its face. */
    @Nullable private Player nearestClimber(ServerLevel level) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        Vec3 face = SpireBreach.face(this.spire, this.site);
        int chamber = SpireBreach.site(this.site).chamber();
        for (ServerPlayer p : level.m_6907_()) {
            if (!p.m_6084_() || p.m_5833_() || !SpireBreach.inChamber(this.spire, chamber, p)) continue;
            double d = p.m_20238_(face);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    private void withdraw() {
        this.path = SpireBreach.climbOut(this.spire, this.site, this.m_20182_());
        this.wayFor = Math.max(50, (int) Math.ceil(SpireBreach.length(this.path) / 1.15));
        become(State.WITHDRAW);
    }

    /** Leaving the wall: clear the pop flags and start the rest before another pop. */
    private void backFromTheWall() {
        this.popping = false;
        this.lifting = false;
        this.popIn = -1;
        this.popRest = POP_REST;
    }

    /** Rise to hover and turn toward the site, then dive in. Anyone on the arena or who struck the
     *  serpent calls it back instead. */
    private void lift(ServerLevel level) {
        SerpentSpine.Spire sp = this.spire;
        this.goal = hover(0);
        this.speed = 0.5;
        double a = SpireBreach.azimuth(sp, this.site);
        this.lookAt = this.goal.m_82549_(new Vec3(Math.cos(a), 0, Math.sin(a)).m_82490_(10));
        ease(HEAT, 1.0f, 0.03f);
        ease(MOUTH, 0f, 0.08f);
        if (this.stateTicks == 1) say(level, SoundEvents.f_11894_, 3f, 0.6f);
        if (fighters.stream().anyMatch(p -> onArena(p) || struckBy.containsKey(p.m_20148_()))) {
            backFromTheWall();
            become(State.RETURN);
            return;
        }
        boolean turned = Math.abs(turn() - (float) SpireBreach.site(this.site).turn()) < 0.03f;
        if (turned && this.m_20182_().m_82554_(this.goal) < 2 || this.stateTicks > 300) {
            this.lifting = false;
            this.path = SpireBreach.diveIn(sp, this.site, this.m_20182_());
            this.diveFor = Math.max(30, (int) Math.ceil(SpireBreach.length(this.path) / 1.15));
            become(State.DESCEND);
        }
    }

    /** Follow the dive path, facing along it, and face the wall for the last part. */
    private void dive(ServerLevel level) {
        this.speed = 0.0;
        double k = SpireBreach.ease(this.stateTicks / (double) this.diveFor);
        Vec3 at = SpireBreach.along(this.path, k);
        this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        this.goal = at;
        Vec3 ahead = SpireBreach.along(this.path, Math.min(1, k + 0.08)).m_82546_(at);
        this.lookAt = k < 0.8 && ahead.m_82556_() > 1e-4
                ? at.m_82549_(ahead.m_82541_().m_82490_(10)) : SpireBreach.face(this.spire, this.site);
        ease(HEAT, 1.0f, 0.03f);
        ease(MOUTH, 0f, 0.08f);
        if (this.stateTicks == 1) say(level, SoundEvents.f_11893_, 5f, 0.5f);
        if (this.stateTicks % 14 == 7) say(level, SoundEvents.f_11727_, 4f, 0.4f);
        if (this.stateTicks >= this.diveFor) become(State.BREACH);
    }

    /** Counts down to the stir, then plays it. Returns whether it is playing now. */
    private boolean stir(ServerLevel level) {
        if (this.stirIn > 0) { this.stirIn--; if (this.stirIn == 0) { this.stirIn = -1; this.stirring = 0; } return false; }
        if (this.stirring < 0) return false;
        this.stirring++;
        if (this.stirring == 4) say(level, SoundEvents.f_11894_, 2.5f, 0.45f);
        if (this.stirring == 8)
            Sfx.smoke(level, SerpentSpine.mouth(this.m_20182_(), facing()).m_82520_(0, 0.9, 0),
                    1.6, SMOKE, 40);
        if (this.stirring >= 32) { this.stirring = -1; return false; }
        return true;
    }

    /** Break the wall at the site, remembering every block taken out. */
    private void breakIn(ServerLevel level) {
        SerpentSpine.Spire sp = this.spire;
        Vec3 face = SpireBreach.face(sp, this.site);
        Sfx.shake(level, face, 5f, 48, 40);
        say(level, SoundEvents.f_11913_, 6f, 0.6f);
        say(level, SoundEvents.f_11726_, 6f, 0.5f);
        Sfx.vfx(level, "magma_slam_impact", face, SpireBreach.inward(sp, site), 1.3f);
        if (!SerpentFx.drawn("magma_slam_impact"))
            Sfx.burst(level, face, 3, FIRE_ORANGE);
        if (!this.breached.isEmpty()) return;  // already open
        int n = 0;
        for (net.minecraft.core.BlockPos pos : SpireBreach.cells(sp, this.site)) {
            net.minecraft.world.level.block.state.BlockState was = level.m_8055_(pos);
            if (was.m_60795_() || was.m_155947_() || !was.m_60819_().m_76178_()) continue;
            // Unbreakable blocks stay.
            if (was.m_60800_(level, pos) < 0) continue;
            this.breached.put(pos.m_7949_(), was);
            if (n++ % 3 == 0) level.m_46796_(2001, pos, net.minecraft.world.level.block.Block.m_49956_(was));
            level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 18);
        }
        if (!this.breached.isEmpty()) setOpenSite(this.site);
    }

    /** Put the wall back. Waits while anything living is in it, unless forced. */
    private void mend(ServerLevel level, boolean force) {
        if (this.breached.isEmpty()) return;
        if (!force) {
            net.minecraft.world.phys.AABB box = null;
            for (net.minecraft.core.BlockPos pos : this.breached.keySet()) {
                box = box == null ? new net.minecraft.world.phys.AABB(pos) : box.m_82367_(new net.minecraft.world.phys.AABB(pos));
            }
            if (!level.m_6443_(LivingEntity.class, box.m_82400_(1), e -> e != this && e.m_6084_()).isEmpty()) return;
        }
        for (var e : this.breached.entrySet()) {
            if (level.m_8055_(e.getKey()).m_60795_()) level.m_7731_(e.getKey(), e.getValue(), 18);
        }
        this.breached.clear();
        setOpenSite(-1);
    }

    /** Fighters arrived. Plays the intro for those who have not seen it, else wakes directly. */
    private void wake(ServerLevel level) {
        SerpentSpine.Spire sp = this.spire;
        Vec3 middle = arenaMiddle();
        double side = sp.angle() + turn();
        // Unless someone has struck it, wait while a newcomer on the arena is still climbing.
        boolean maySeeIt = !struckBy.isEmpty();
        if (!maySeeIt)
            for (ServerPlayer p : level.m_6907_())
                if (p.m_6084_() && !p.m_5833_() && !sawIntro.contains(p.m_20148_())
                        && onArena(p) && p.m_6147_()) return;
        Vec3[] anchors = null;
        boolean shown = false;
        for (ServerPlayer p : level.m_6907_()) {
            if (!p.m_6084_() || p.m_5833_() || sawIntro.contains(p.m_20148_())) continue;
            if (p.m_20238_(middle) > 4096) continue;
            if (!holdable(p)) continue;
            if (anchors == null) {
                Vec3[] a = anchors(false);
                anchors = new Vec3[]{ a[0], a[1], this.m_20182_(), new Vec3(sp.arenaRadius(), side, 0) };
            }
            if (Cutscenes.isWatching(p)) Cutscenes.stop(p);
            if (Cutscenes.start(p, Scene.WARDEN_INTRO, anchors, this.m_19879_())) {
                this.sawIntro.add(p.m_20148_());
                shown = true;
            }
        }
        this.stirIn = -1;
        this.stirring = -1;
        if (!shown) { become(State.WAKE); return; }
        this.introTurn = turn();
        this.introKeys = SerpentCinema.introKeys(sp.axisX(), sp.axisZ(), sp.floor(),
                sp.arenaRadius(), side, this.m_20182_());
        become(State.INTRO);
    }

    /**
     * The wake, played as a cutscene.
     *
     *   0–34    coiled, still
     *   34–80   the head lifts, looking up over the arena
     *   80–114  rising higher
     *   114–140 head high, looking at the arena
     *   140–162 the roar, with vents around the rim
     *   162–200 settling before the fight
     */
    private void intro(ServerLevel level) {
        SerpentSpine.Spire sp = this.spire;
        int t = this.stateTicks;
        // Build the keys from the live state if they are missing.
        if (this.introKeys.length != 7) {
            this.introTurn = turn();
            this.introKeys = SerpentCinema.introKeys(sp.axisX(), sp.axisZ(), sp.floor(),
                    sp.arenaRadius(), sp.angle() + this.introTurn, this.m_20182_());
        }
        Vec3 at = SerpentCinema.introHead(this.introKeys, t);
        this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        this.goal = at;
        this.speed = 0.0;
        // The intro owns the turn: no target may pull it around.
        Player seen = this.target;
        this.target = null;
        this.f_19804_.m_135381_(TURN, (float) (this.introTurn + SerpentCinema.introWiggle(t)));

        Vec3 middle = arenaMiddle();
        if (t < 34) this.lookAt = this.introKeys[0].m_82549_(inward().m_82490_(10));
        else if (t < 80) this.lookAt = middle.m_82520_(0, 14, 0);
        else if (t < 114) this.lookAt = this.m_20182_().m_82549_(inward().m_82490_(6)).m_82520_(0, 20, 0);
        else if (t < 140)  this.lookAt = middle;
        else               this.lookAt = seen != null ? seen.m_146892_() : middle.m_82520_(0, 1.5, 0);

        if (t < 34) {
            ease(MOUTH, 0.12f, 0.02f);
            ease(HEAT, 1f, 0.035f);
        } else if (t < 114) {
            ease(MOUTH, 0.25f, 0.03f);
            ease(HEAT, 1f, 0.03f);
        } else if (t < 140) {
            ease(MOUTH, 0.55f, 0.04f);
        } else if (t < 162) {
            ease(MOUTH, 1f, 0.3f);
            ease(HEAT, 1.2f, 0.05f);
        } else {
            ease(MOUTH, 0f, 0.06f);
            ease(HEAT, 1f, 0.02f);
        }
        if (t == 2) scaleForParty();
        if (t == 4)  say(level, SoundEvents.f_11894_, 3f, 0.4f);
        if (t == 10) Sfx.smoke(level, SerpentSpine.mouth(this.m_20182_(), facing()).m_82520_(0, 0.9, 0),
                1.6, SMOKE, 40);
        if (t == 36) {
            say(level, SoundEvents.f_11893_, 4f, 0.5f);
            say(level, SoundEvents.f_11726_, 3f, 0.5f);
        }
        if (t == 84) say(level, SoundEvents.f_12363_, 3f, 0.7f);
        if (t > 96 && t < 140 && t % 12 == 4)
            say(level, SoundEvents.f_11727_, 5f, 0.35f);
        if (t == 140) {                                     // the roar
            roar(level, 0.5f);
            say(level, SoundEvents.f_12363_, 6f, 0.5f);
            Sfx.shake(level, middle, 7f, 96, 40);
            Vec3 mouth = SerpentSpine.mouth(this.m_20182_(), facing());
            Sfx.vfx(level, "magma_wake", mouth, facing(), 1.3f);
            if (!SerpentFx.drawn("magma_wake"))
                Sfx.burst(level, mouth, 3, FIRE_ORANGE);
            Sfx.vfx(level, "magma_erupt_roar", mouth, facing(), 1f);
            Sfx.vfx(level, "magma_enrage_wave", middle, Sfx.UP, (float) (sp.arenaRadius() / 16.5));
            if (!SerpentFx.drawn("magma_enrage_wave"))
                Sfx.shockwave(level, middle.m_82520_(0, 0.2, 0), sp.arenaRadius(), FIRE_ORANGE);
        }
        // Eight vents around the rim, one every two ticks after the roar.
        int k = t - 140 - 2;
        if (k >= 0 && k < 16 && k % 2 == 0) {
            double a = introSide() + (k / 2) * Math.PI / 4;
            Vec3 rim = SerpentCinema.at(sp.axisX(), sp.axisZ(), a, sp.arenaRadius() - 0.6, sp.floor());
            Sfx.vfx(level, "magma_vent_erupt", rim, Sfx.UP, 0.8f);
            if (!SerpentFx.drawn("magma_vent_erupt"))
                Sfx.flame(level, rim.m_82520_(0, 0.5, 0), 1.2, FIRE_ORANGE, 20);
            if (k % 4 == 0) say(level, SoundEvents.f_11874_, 3f, 0.7f);
        }

        if (t >= 200) hoverNext();
    }

    /** The bearing of the intro's fourth key from the spire axis, or the serpent's side without one. */
    private double introSide() {
        return this.introKeys.length > 3
                ? Math.atan2(this.introKeys[3].f_82481_ - this.spire.axisZ(),
                        this.introKeys[3].f_82479_ - this.spire.axisX())
                : this.spire.angle() + this.introTurn;
    }

    /** Players a scene may hold: not climbing or gliding, and on the ground, flying, or on the arena. */
    private boolean holdable(Player p) {
        return !p.m_6147_() && !p.m_21255_()
                && (p.m_20096_() || p.m_150110_().f_35935_ || onArena(p));
    }

    private void hoverNext() {
        // Shorter pauses when enraged, and shorter still with a bigger party.
        int pause = this.enraged ? 12 + f_19796_.m_188503_(13) : 22 + f_19796_.m_188503_(19);
        hoverFor = (int) (pause * (1.0 - 0.12 * (this.party - 1)));
        this.target = pick();
        become(State.HOVER);
    }

    /** Usually the nearest fighter; sometimes a random one on the arena. */
    @Nullable private Player pick() {
        List<Player> on = fighters.stream().filter(this::onArena).toList();
        if (!on.isEmpty() && f_19796_.m_188501_() < 0.34f) return on.get(f_19796_.m_188503_(on.size()));
        return nearest();
    }

    private void choose() {
        Player t = this.target;
        // Close attacks need the target on the arena and near the neck root.
        double d = t.m_20182_().m_82554_(neckRoot());
        boolean reach = d < 30.0 && onArena(t);
        float roll = f_19796_.m_188501_();
        State next;
        if (!reach) {
            next = this.enraged && roll < 0.3f ? State.RISE : State.REAR;
        } else if (this.enraged) {
            next = roll < 0.28f ? State.WINDUP : roll < 0.46f ? State.RAISE
                    : roll < 0.62f ? State.REAR : roll < 0.81f ? State.RISE : State.ERUPT;
        } else {
            next = roll < 0.45f ? State.WINDUP : roll < 0.72f ? State.RAISE : State.REAR;
        }
        // Never the same attack three times running.
        if (next == this.lastBlow && next == this.lastBlowBefore)
            next = next == State.WINDUP ? State.REAR : State.WINDUP;
        this.lastBlowBefore = this.lastBlow;
        this.lastBlow = next;
        become(next);
    }

    @Nullable private Player nearest() {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : fighters) {
            double d = p.m_20280_(this);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    private void lookAtTarget() {
        this.lookAt = this.target != null ? this.target.m_146892_()
                : arenaMiddle().m_82520_(0, 1.5, 0);
    }

    private static Vec3 flat(Vec3 v) {
        return new Vec3(v.f_82479_, 0, v.f_82481_);
    }

    /** The horizontal direction to strike a point from: away from the neck root, or toward the spire
     *  axis when the point is close to the root. */
    private Vec3 approach(Vec3 at) {
        Vec3 f = flat(at.m_82546_(neckRoot()));
        if (f.m_82556_() < 16) {  // within 4 blocks of the neck root
            Vec3 in = flat(new Vec3(this.spire.axisX(), 0, this.spire.axisZ()).m_82546_(flat(at)));
            return in.m_82556_() < 1e-6 ? inward() : in.m_82541_();
        }
        return f.m_82541_();
    }

    private Vec3 inward() {
        return new Vec3(this.spire.axisX() - this.m_20185_(), 0, this.spire.axisZ() - this.m_20189_()).m_82541_();
    }

    private Vec3 outward() {
        return inward().m_82490_(-1);
    }

    /** The pose for striking a mark: where the head should arrive, and the direction it should face.
     *  Tries dipping the nose in steps of five degrees and takes the first pose that clears the rim. */
    private Vec3[] arrival(Vec3 at, boolean slam) {
        Vec3 d = approach(at);
        double back = slam ? 4.125 : 6.6000000000000005;
        double below = slam ? 0.4 : 1.215;
        for (int deg = 0; deg <= 60; deg += 5) {
            double p = Math.toRadians(deg);
            Vec3 f = d.m_82490_(Math.cos(p)).m_82520_(0, -Math.sin(p), 0);
            Vec3 origin = at.m_82546_(f.m_82490_(back)).m_82549_(SerpentSpine.headUp(f).m_82490_(below));
            if (clearsRim(origin, f)) return new Vec3[]{ kept(origin), f };
        }
        // Nothing clears: come in steeply.
        Vec3 f = d.m_82490_(0.5).m_82520_(0, -0.866, 0);
        return new Vec3[]{ kept(at.m_82546_(f.m_82490_(back)).m_82549_(SerpentSpine.headUp(f).m_82490_(below))), f };
    }

    /** Whether a head here, along its length, stays above the arena rim. */
    private boolean clearsRim(Vec3 origin, Vec3 f) {
        SerpentSpine.Spire sp = this.spire;
        double top = sp.floor() + 1.5 + 0.3;
        double chin = -lowestOfHead(0, 0);
        for (double s = 0; s <= 8.25; s += 0.5) {
            Vec3 c = origin.m_82549_(f.m_82490_(s));
            double r = Math.hypot(c.f_82479_ - sp.axisX(), c.f_82481_ - sp.axisZ());
            if (r > sp.arenaRadius() - 1.2 && r < sp.arenaRadius() + 0.5
                    && c.f_82480_ - chin < top) return false;
        }
        return true;
    }

    /** Keeps a head position above the arena floor and within reach of the neck root. */
    private Vec3 kept(Vec3 p) {
        SerpentSpine.Spire sp = this.spire;
        double h = Math.hypot(p.f_82479_ - sp.axisX(), p.f_82481_ - sp.axisZ());
        double clear = sp.floor() - lowestOfHead(0, 0) + 0.05;
        if (h < sp.arenaRadius() + 1 && p.f_82480_ < clear) p = new Vec3(p.f_82479_, clear, p.f_82481_);
        Vec3 root = neckRoot();
        if (p.m_82554_(root) > REACH) p = root.m_82549_(p.m_82546_(root).m_82541_().m_82490_(REACH));
        return p;
    }

    /** The lowest point of the head and jaw below the head position, for a given gape and pitch. */
    static double lowestOfHead(float gape, double pitch) {
        double s = 6.0 / 64.0;
        double hingeY = -12 * s, hingeZ = -6 * s;
        double theta = 0.9 * gape;
        double low = Double.MAX_VALUE;
        for (double[] q : new double[][]{{-14 * s, -80 * s}, {-14 * s, 0}, {-16.5 * s, -66 * s}, {-16.5 * s, -22 * s}}) {
            double y = hingeY + q[0] * Math.cos(theta) + q[1] * Math.sin(theta);
            double z = hingeZ + q[1] * Math.cos(theta) - q[0] * Math.sin(theta);
            low = Math.min(low, y * Math.cos(pitch) + z * Math.sin(pitch));
        }
        for (double[] q : new double[][]{{-10 * s, -88 * s}, {-26 * s, -78 * s}}) {
            low = Math.min(low, q[0] * Math.cos(pitch) + q[1] * Math.sin(pitch));
        }
        return low;
    }

    public static DamageSource by(Entity direct, @Nullable Entity owner) {
        return new DamageSource(direct.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(DamageTypes.f_268566_), direct, owner);
    }

    /** Moves the head toward the goal, turns it toward the look point at a limited rate, and swings
     *  the stack toward the target. */
    private void steer() {
        Vec3 head = this.m_20182_();
        Vec3 to = kept(this.goal).m_82546_(head);
        double d = to.m_82553_();
        if (d > 1e-4 && this.speed > 0) {
            double step = this.state == State.LUNGE ? Math.min(d, this.speed)
                    : Math.min(d, Math.max(0.05, Math.min(this.speed, d * 0.25)));
            Vec3 next = head.m_82549_(to.m_82490_(step / d));
            this.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        }

        Vec3 look = this.lookAt.m_82546_(this.m_20182_());
        if (look.m_82556_() > 1e-6) {
            float yaw = (float) (Mth.m_14136_(-look.f_82479_, look.f_82481_) * 57.2957763671875);
            float pitch = (float) -(Math.atan2(look.f_82480_, Math.hypot(look.f_82479_, look.f_82481_)) * 57.2957763671875);
            float rate = this.state == State.LUNGE || this.state == State.SLAM ? 25
                    : this.state == State.BREATH ? 12
                    : this.state.atTheWall() ? 14 : 7;
            this.m_146922_(Mth.m_14148_(this.m_146908_(), yaw, rate));
            // Pitch is limited so the head does not go through the floor.
            float down = pitchRoom();
            this.m_146926_(Math.min(Mth.m_14148_(this.m_146909_(),
                    Mth.m_14036_(pitch, -70, 80), rate), down));
            this.f_20885_ = this.m_146908_();
            this.f_20883_ = this.m_146908_();
        }

        float want = this.turn();
        if (this.state == State.RETURN || this.state == State.SLEEP) {
            want = 0;
        } else if (this.state.atTheWall()) {
            want = (float) SpireBreach.site(this.site).turn();
        } else if (this.target != null && this.state != State.LUNGE && this.state != State.SLAM
                && this.state != State.STUCK && this.state != State.BREATH) {
            // Swing the stack toward the target's bearing from the spire axis.
            double a = Math.atan2(this.target.m_20189_() - this.spire.axisZ(),
                    this.target.m_20185_() - this.spire.axisX());
            want = turn() + (float) Mth.m_14175_((a - this.spire.angle() - turn()) * 57.2957763671875) * (float) (Math.PI / 180);
        }
        float rate = this.enraged ? 0.03f : 0.02f;
        this.f_19804_.m_135381_(TURN, turn() + Mth.m_14036_(want - turn(), -rate, rate));
    }

    private void ease(EntityDataAccessor<Float> key, float to, float rate) {
        float now = this.f_19804_.m_135370_(key);
        float next = now + Mth.m_14036_(to - now, -rate, rate);
        if (key == MOUTH) next = Math.min(next, mouthRoom());
        this.f_19804_.m_135381_(key, next);
    }

    /** The largest pitch (nose down) at which the head stays above the arena floor. */
    private float pitchRoom() {
        SerpentSpine.Spire sp = this.spire;
        if (this.state.atTheWall() || sp == null
                || Math.hypot(this.m_20185_() - sp.axisX(), this.m_20189_() - sp.axisZ()) > sp.arenaRadius() + 3) {
            return 80;  // at the wall or off the arena: no floor to avoid
        }
        double over = this.m_20186_() - sp.floor();
        float gape = mouth();
        for (int deg = 80; deg > -70; deg -= 2) {
            if (lowestOfHead(gape, Math.toRadians(deg)) >= -over + 0.1) return deg;
        }
        return -70;
    }

    /** How far the jaw may open before it goes into the arena floor. */
    private float mouthRoom() {
        SerpentSpine.Spire sp = this.spire;
        if (this.state.atTheWall() || sp == null
                || Math.hypot(this.m_20185_() - sp.axisX(), this.m_20189_() - sp.axisZ()) > sp.arenaRadius() + 3) {
            return 1f;
        }
        double over = this.m_20186_() - sp.floor();
        double pitch = Math.toRadians(this.m_146909_());
        for (int k = 20; k >= 0; k--) {
            float m = k / 20f;
            if (lowestOfHead(m, pitch) >= -over + 0.1) return m;
        }
        return 0;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Damage
    // ─────────────────────────────────────────────────────────────────────────

    /** Hits everything near the mouth once per lunge. */
    private void bite(ServerLevel level) {
        Vec3 mouth = SerpentSpine.mouth(this.m_20182_(), facing());
        AABB box = new AABB(mouth, mouth).m_82400_(BITE_REACH);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, x -> x != this && x.m_6084_())) {
            Vec3 c = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0);
            if (c.m_82554_(mouth) > BITE_REACH || !this.bitten.add(e.m_20148_())) continue;
            e.f_19802_ = 0;
            if (e.m_6469_(this.m_269291_().m_269333_(this), BITE)) {
                Vec3 f = facing();
                e.m_147240_(0.8, -f.f_82479_, -f.f_82481_);
                e.m_20254_(BURN_BITE);
                say(level, SoundEvents.f_12357_, 3f, 0.7f);
            }
        }
    }

    private void impact(ServerLevel level) {
        Vec3 mouth = SerpentSpine.mouth(this.m_20182_(), facing());
        // No ground effects when the mouth ended well above the floor.
        if (mouth.f_82480_ - this.spire.floor() > 2.5) {
            return;
        }
        Vec3 ground = new Vec3(mouth.f_82479_, this.spire.floor() + 0.05, mouth.f_82481_);
        Sfx.shake(level, ground, 3f, 32, 16);
        Sfx.scorch(level, ground, 2.5, EMBER_DARK, 120);
        Sfx.vfx(level, "magma_bite_impact",
                new Vec3(mouth.f_82479_, this.spire.floor(), mouth.f_82481_), facing(), 1f);
        if (!SerpentFx.drawn("magma_bite_impact"))
            Sfx.smoke(level, ground.m_82520_(0, 0.6, 0), 2.2, SMOKE, 40);
        say(level, SoundEvents.f_11668_, 2.5f, 0.45f);
        say(level, SoundEvents.f_11726_, 3f, 0.5f);
    }

    /** The slam: damage and knockback around the mark, plus a spreading magma wave. */
    private void slamDown(ServerLevel level) {
        Vec3 at = this.strikeAt;
        AABB box = new AABB(at, at).m_82377_(3.2, 3.0, 3.2);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, x -> x != this && x.m_6084_())) {
            e.f_19802_ = 0;
            if (e.m_6469_(this.m_269291_().m_269333_(this), SLAM)) {
                Vec3 away = flat(e.m_20182_().m_82546_(at));
                away = away.m_82556_() < 1e-6 ? inward() : away.m_82541_();
                e.m_147240_(0.7, -away.f_82479_, -away.f_82481_);
            }
        }
        level.m_7967_(MagmaWave.from(level, this, at, (float) (this.spire.arenaRadius() + 1)));
        Sfx.shake(level, at, 5f, 48, 20);
        Sfx.scorch(level, at.m_82520_(0, 0.05, 0), 3.5, EMBER_DARK, 160);
        Sfx.vfx(level, "magma_slam_impact", at, facing(), 1f);
        if (!SerpentFx.drawn("magma_slam_impact"))
            Sfx.smoke(level, at.m_82520_(0, 0.8, 0), 3, SMOKE, 40);
        say(level, SoundEvents.f_11913_, 3f, 0.6f);
        say(level, SoundEvents.f_11726_, 4f, 0.4f);
    }

    private void vents(ServerLevel level) {
        SerpentSpine.Spire sp = this.spire;
        // One vent under each fighter on the arena, plus random spots at least 4 blocks apart.
        List<Vec3> spots = new ArrayList<>();
        for (Player p : fighters) if (onArena(p)) spots.add(new Vec3(p.m_20185_(), sp.floor(), p.m_20189_()));
        for (int tries = 0; tries < 60 && spots.size() < fighters.size() + 3; tries++) {
            double a = f_19796_.m_188500_() * Math.PI * 2;
            double r = 4.5 + f_19796_.m_188500_() * (sp.arenaRadius() - 6);
            Vec3 c = new Vec3(sp.axisX() + r * Math.cos(a), sp.floor(), sp.axisZ() + r * Math.sin(a));
            if (spots.stream().allMatch(o -> o.m_82554_(c) >= 4)) spots.add(c);
        }
        for (Vec3 at : spots) level.m_7967_(MagmaVent.at(level, this, at));
        say(level, SoundEvents.f_12030_, 4f, 0.5f);
    }

    /** One glob at a random fighter. */
    private void spit(ServerLevel level) {
        Player t = fighters.isEmpty() ? null : fighters.get(f_19796_.m_188503_(fighters.size()));
        if (t == null) return;
        Vec3 mouth = SerpentSpine.mouth(this.m_20182_(), facing());
        // Lead the target by ten ticks of horizontal motion.
        Vec3 aim = t.m_20182_().m_82549_(t.m_20184_().m_82542_(10, 0, 10));
        MagmaGlob glob = MagmaGlob.launch(level, this, mouth, aim);
        level.m_7967_(glob);
        say(level, SoundEvents.f_11705_, 3f, 0.55f);
        Sfx.vfx(level, "magma_spit_muzzle", mouth, glob.m_20184_(), 1f);
        if (!SerpentFx.drawn("magma_spit_muzzle"))
            Sfx.flame(level, mouth, 1.6, FIRE_ORANGE, 10);
    }

    /** Arena sweep breath. Range scales with the arena radius. */
    private void breathe(ServerLevel level, Vec3 f) {
        breathe(level, f, this.spire.arenaRadius() * BREATH_REACH, 2.2, BREATH, BURN_BREATH, false);
    }

    /** One tick of a breath: sound, and every fourth tick damage to whoever is in the beam, optionally
     *  only with a clear line from the mouth. */
    private void breathe(ServerLevel level, Vec3 f, double reach, double width, float damage,
                         int burn, boolean sight) {
        Vec3 mouth = SerpentSpine.mouth(this.m_20182_(), f);
        if (this.stateTicks % 6 == 0) say(level, SoundEvents.f_11874_, 3f, 0.6f);

        if (this.stateTicks % 4 != 0) return;
        Vec3 end = mouth.m_82549_(f.m_82490_(reach));
        AABB box = new AABB(mouth, end).m_82400_(width + 0.3);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, x -> x != this && x.m_6084_())) {
            Vec3 c = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0);
            double along = Mth.m_14008_(c.m_82546_(mouth).m_82526_(f), 0, reach);
            if (c.m_82554_(mouth.m_82549_(f.m_82490_(along))) > width) continue;
            if (sight && level.m_45547_(new ClipContext(mouth, c,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_()
                    != HitResult.Type.MISS) continue;
            e.f_19802_ = 0;
            if (e.m_6469_(this.m_269291_().m_269333_(this), damage)) {
                e.m_20254_(burn);
            }
        }
    }

    private void roar(ServerLevel level, float pitch) {
        say(level, SoundEvents.f_11894_, 6f, pitch);
    }

    private void say(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Damage routing
    // ─────────────────────────────────────────────────────────────────────────

    /** Damage to a part, scaled by its weight; the head and crest take more while it is stuck. */
    public boolean hurtPart(SerpentPart hit, DamageSource source, float amount) {
        if (this.m_9236_().f_46443_) return false;
        SerpentPart part = landedOn(hit, source);
        float weight = part.weight();
        if (part.index() >= HEAD && this.vulnerable) weight *= 1.6f;
        boolean hurt = m_6469_(source, amount * weight);
        if (hurt && part.index() >= HEAD && this.vulnerable && this.m_9236_() instanceof ServerLevel level) {
            Vec3 at = part.m_20191_().m_82399_();
            Vec3[] struck = struckAt(part.m_20191_(), source);
            Sfx.vfx(level, "magma_hit_sparks", struck[0], struck[1], 1f);
            if (!SerpentFx.drawn("magma_hit_sparks"))
                Sfx.burst(level, at, 1, FIRE_ORANGE);
            say(level, SoundEvents.f_11729_, 2.5f, 0.6f);
        }
        return hurt;
    }

    /** A hit on the neck parts goes to the head or crest instead when the attacker's line meets one
     *  of those first. */
    private SerpentPart landedOn(SerpentPart hit, DamageSource source) {
        if (hit.index() < 108 || hit.index() >= HEAD) return hit;
        Entity by = source.m_7640_();
        Vec3 from, to; double grow;
        if (by instanceof Player player) {
            from = player.m_146892_();
            to = from.m_82549_(player.m_20154_().m_82490_(player.getEntityReach()));
            grow = 0;
        } else if (by instanceof net.minecraft.world.entity.projectile.Projectile) {
            from = by.m_20182_();
            to = from.m_82549_(by.m_20184_());
            grow = 0.3;
        } else return hit;

        SerpentPart on = hit;
        double nearest = Double.MAX_VALUE;
        for (int i = HEAD; i <= CREST; i++) {
            AABB box = parts[i].m_20191_().m_82400_(grow);
            double d;
            if (box.m_82390_(from)) d = 0;
            else { Optional<Vec3> at = box.m_82371_(from, to); if (at.isEmpty()) continue; d = at.get().m_82557_(from); }
            if (d < nearest) { nearest = d; on = parts[i]; }
        }
        return on;
    }

    /** Where on the box the strike landed, and the direction back toward the striker. */
    static Vec3[] struckAt(AABB box, DamageSource source) {
        Vec3 centre = box.m_82399_();
        Entity by = source.m_7640_() != null ? source.m_7640_() : source.m_7639_();
        if (by == null) return new Vec3[] { centre, Sfx.UP };
        Vec3 from = by instanceof LivingEntity living ? living.m_146892_() : by.m_20182_();
        Vec3 at = box.m_82371_(from, centre).orElse(centre);
        Vec3 back = from.m_82546_(at);
        return new Vec3[] { at, back.m_82556_() > 1e-6 ? back.m_82541_() : Sfx.UP };
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_9236_().f_46443_) return false;
        if (source.m_7639_() instanceof Player p && !p.m_7500_()
                && (!this.state.atTheWall() || (this.state == State.DESCEND && this.lifting))) {
            this.struckBy.put(p.m_20148_(), this.m_9236_().m_46467_());
            if (!fighters.contains(p)) fighters.add(p);
        }
        // The party's extra health beyond the attribute cap is taken off here.
        boolean hurt = super.m_6469_(source, amount / this.soak);
        if (hurt && !this.enraged && this.m_21223_() < this.m_21233_() * 0.5f) this.enrageDue = true;
        return hurt;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return source.m_269533_(DamageTypeTags.f_268745_)
                || source.m_269533_(DamageTypeTags.f_268549_)
                || source.m_269533_(DamageTypeTags.f_268581_)
                || super.m_6673_(source);
    }

    @Override
    public void m_147240_(double strength, double x, double z) {}

    @Override
    public boolean m_213824_() { return true; }

    @Override
    public boolean m_6094_() { return false; }

    @Override
    public void m_7334_(Entity entity) {}

    @Override
    protected void m_6138_() {}

    @Override
    public boolean m_6087_() { return false; }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }

    @Override
    public boolean m_6051_() { return false; }

    @Override
    public boolean m_6040_() { return true; }

    @Override
    public boolean m_6785_(double distance) { return false; }

    @Override
    public boolean m_8023_() { return true; }

    // ── Death: the fall ───────────────────────────────────────────────────────

    @Override
    public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
        super.m_6667_(source);
        if (this.f_20890_ && this.spire != null && this.m_9236_() instanceof net.minecraft.server.level.ServerLevel level
                && this.fallFrom == null) {
            beginFall(level, true);
        }
    }

    /** Capture where the fall starts and lands. With {@code show}, nearby players watch it as a scene. */
    private void beginFall(net.minecraft.server.level.ServerLevel level, boolean show) {
        SerpentSpine.Spire sp = this.spire;
        this.fallSide = SerpentCinema.side(sp, turn());
        this.fallFrom = this.m_20182_();
        this.fallYaw = m_146908_();
        this.fallPitch = m_146909_();
        this.fallRear = SerpentCinema.rear(sp, fallSide, fallFrom);
        net.minecraft.world.phys.Vec3 land = SerpentCinema.landing(sp, fallSide);
        net.minecraft.core.BlockPos column = net.minecraft.core.BlockPos.m_274561_(land.f_82479_, sp.footY(), land.f_82481_);
        // The ground height where it lands, if that chunk is loaded.
        double found = level.m_46805_(column)
                ? level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        column.m_123341_(), column.m_123343_())
                : Double.NaN;
        this.fallGround = SerpentCinema.ground(sp, found);
        this.fallRest = SerpentCinema.rest(land, this.fallGround);
        this.bossEvent.m_142711_(0f);
        if (!show) return;
        Vec3[] a = anchors(false);
        Vec3[] anchors = { a[0], a[1], this.fallFrom, this.fallRear, this.fallRest,
                new Vec3(sp.arenaRadius(), this.fallSide, this.fallGround) };
        Vec3 middle = arenaMiddle();
        for (ServerPlayer p : level.m_6907_()) {
            if (!p.m_6084_() || p.m_5833_() || p.m_20238_(middle) > 9216 || !holdable(p)) continue;
            if (Cutscenes.isWatching(p)) Cutscenes.stop(p);
            Cutscenes.start(p, Scene.WARDEN_FALL, anchors, this.m_19879_());
        }
    }

    /** The death: the head follows the fall, with sounds and effects along the way, and the serpent is
     *  removed after {@link #DEATH_TICKS}. */
    @Override
    protected void m_6153_() {
        this.f_20919_++;
        if (!this.m_9236_().f_46443_ && this.spire != null) {
            this.magmaRise.dying(this, (net.minecraft.server.level.ServerLevel) this.m_9236_(), this.f_20919_);
        }
        if (this.m_9236_().f_46443_ || this.spire == null) return;
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) this.m_9236_();
        SerpentSpine.Spire sp = this.spire;
        if (this.fallFrom == null) beginFall(level, false);

        int t = this.f_20919_;
        Vec3 at = SerpentCinema.fallHead(this.fallFrom, this.fallRear, this.fallRest, t);
        this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        float[] look = SerpentCinema.fallLook(this.fallSide, this.fallYaw, this.fallPitch, t);
        this.m_146922_(look[0]);
        this.m_146926_(look[1]);
        this.f_20885_ = look[0];
        this.f_20883_ = look[0];
        this.f_19804_.m_135381_(MOUTH, SerpentCinema.fallMouth(t));
        this.f_19804_.m_135381_(HEAT, SerpentCinema.fallHeat(t));
        Vec3 mouth = SerpentSpine.mouth(this.m_20182_(), facing());

        if (t == 1) {
            say(level, SoundEvents.f_12359_, 5f, 0.5f);
            say(level, SoundEvents.f_11894_, 6f, 1.25f);
            this.bossEvent.m_142711_(0f);
        }
        if (t == 4) Sfx.vfx(level, "magma_erupt_roar", mouth, facing(), 0.8f);
        if (t == 12) say(level, SoundEvents.f_11894_, 5f, 1.4f);

        if (t == 25) {
            say(level, SoundEvents.f_11893_, 5f, 0.4f);
            say(level, SoundEvents.f_11726_, 5f, 0.5f);
        }
        if (t > 25 && t < 72 && t % 7 == 0) say(level, SoundEvents.f_11727_, 6f, 0.3f);

        if (t == 70) crash(level);

        if (t == 72) {
            Vec3 heap = SerpentCinema.at(sp.axisX(), sp.axisZ(), fallSide,
                    sp.footRadius() + 5, sp.footY() + 3);
            Sfx.shake(level, heap, 5f, 120, 30);
            say(level, SoundEvents.f_11913_, 6f, 0.4f);
            say(level, SoundEvents.f_11726_, 6f, 0.35f);
            if (this.pieces != null) {
                for (int i = 6; i < 54; i += 9) {
                    SerpentSpine.Piece p = this.pieces[i];
                    Sfx.smoke(level, p.pos().m_82492_(0, p.radius() * 0.6, 0),
                            p.radius() * 1.2, SMOKE, 50);
                }
            }
        }
        if (t > 80 && t < 130 && t % 20 == 0) say(level, SoundEvents.f_11937_, 3f, 0.5f);

        if (t % 6 == 0 && t < 176 && this.pieces != null) {
            SerpentSpine.Piece p = this.pieces[this.f_19796_.m_188503_(this.pieces.length)];
            Sfx.vfx(level, "magma_death_smoke", p.pos(), Sfx.UP, (float) (p.radius() / 2.5));
            if (!SerpentFx.drawn("magma_death_smoke"))
                Sfx.smoke(level, p.pos(), p.radius() * 1.4, SMOKE, 40);
        }
        // From tick 130, every ninth piece bursts in turn, one every three ticks.
        int burst = t - 130;
        if (burst >= 0 && burst % 3 == 0 && this.pieces != null) {
            int i = 9 * (burst / 3);
            if (i < this.pieces.length) {
                SerpentSpine.Piece p = this.pieces[i];
                Sfx.vfx(level, "magma_death_burst", p.pos(), Sfx.UP, (float) (p.radius() / 2.5));
                if (!SerpentFx.drawn("magma_death_burst"))
                    Sfx.burst(level, p.pos(), p.radius() * 1.5, EMBER_DARK);
                if (i % 18 == 0) say(level, SoundEvents.f_11726_, 4f, 0.5f);
            }
        }

        if (t == 176) {
            Vec3 crown = this.parts[HEAD].m_20191_().m_82399_();
            Sfx.vfx(level, "magma_death_head", crown, facing(), 1f);
            say(level, SoundEvents.f_11726_, 6f, 0.4f);
            say(level, SoundEvents.f_11937_, 4f, 0.5f);
        }

        if (t >= DEATH_TICKS && !this.m_213877_()) {
            this.bossEvent.m_7706_();
            this.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    /** The body hitting the ground: effects at the landing spot, and block-break particles around it. */
    private void crash(net.minecraft.server.level.ServerLevel level) {
        Vec3 g = new Vec3(this.fallRest.f_82479_, this.fallGround, this.fallRest.f_82481_);
        Vec3 f = facing();
        Sfx.shake(level, g, 8f, 160, 40);
        Sfx.vfx(level, "magma_slam_impact", g, f, 2f);
        if (!SerpentFx.drawn("magma_slam_impact"))
            Sfx.burst(level, g.m_82520_(0, 0.5, 0), 4, FIRE_ORANGE);
        Sfx.vfx(level, "magma_death_burst", g, Sfx.UP, 2f);
        if (!SerpentFx.drawn("magma_death_burst"))
            Sfx.burst(level, g, 4, EMBER_DARK);
        Sfx.smoke(level, g.m_82520_(0, 1, 0), 5, SMOKE, 60);
        Sfx.scorch(level, g.m_82520_(0, 0.05, 0), 4, EMBER_DARK, 400);
        for (int k = 0; k < 12; k++) {
            double a = k * Math.PI / 6;
            double r = 2 + k % 3;
            net.minecraft.core.BlockPos under = net.minecraft.core.BlockPos.m_274561_(
                    g.f_82479_ + r * Math.cos(a), g.f_82480_ - 0.5, g.f_82481_ + r * Math.sin(a));
            net.minecraft.world.level.block.state.BlockState ground = level.m_8055_(under);
            if (!ground.m_60795_()) level.m_46796_(2001, under,
                    net.minecraft.world.level.block.Block.m_49956_(ground));
        }
        say(level, SoundEvents.f_11913_, 8f, 0.5f);
        say(level, SoundEvents.f_11668_, 5f, 0.4f);
        say(level, SoundEvents.f_11726_, 8f, 0.4f);
    }

    /** While dying, client positions snap instead of interpolating. */
    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        super.m_6453_(x, y, z, yRot, xRot, m_21224_() ? 1 : steps, teleport);
    }

    /** Loot and experience land in the middle of the arena. */
    private Vec3 lootPlace() {
        return this.spire == null ? this.m_20182_() : this.arenaMiddle().m_82520_(0, 1, 0);
    }

    @Nullable
    @Override
    public ItemEntity m_5552_(ItemStack stack, float offsetY) {
        if (stack.m_41619_() || this.m_9236_().f_46443_) return null;
        Vec3 at = lootPlace();
        ItemEntity item = new ItemEntity(this.m_9236_(), at.f_82479_, at.f_82480_ + offsetY, at.f_82481_, stack);
        item.m_32060_();
        if (this.captureDrops() != null) this.captureDrops().add(item);
        else this.m_9236_().m_7967_(item);
        return item;
    }

    /** Drop experience at {@link #lootPlace()} rather than at the body. */
    @Override
    protected void m_21226_() {
        if (!(this.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        if (this.m_217046_() || !(this.m_6124_()
                || this.f_20889_ > 0 && this.m_6149_()
                && level.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46135_))) return;
        int reward = net.minecraftforge.event.ForgeEventFactory.getExperienceDrop(this, this.f_20888_, this.m_213860_());
        net.minecraft.world.entity.ExperienceOrb.m_147082_(level, lootPlace(), reward);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // A removed serpent must not leave the wall open.
        if (reason.m_146965_() && this.m_9236_() instanceof ServerLevel level) mend(level, true);
        super.m_142687_(reason);
        this.bossEvent.m_7706_();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Sound
    // ─────────────────────────────────────────────────────────────────────────

    @Nullable
    @Override
    protected SoundEvent m_7515_() {
        return this.state == State.SLEEP ? null : SoundEvents.f_12030_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12360_; }

    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_12359_; }

    @Override
    protected float m_6121_() { return 4f; }

    @Override
    public float m_6100_() { return 0.5f + f_19796_.m_188501_() * 0.1f; }

    // ─────────────────────────────────────────────────────────────────────────
    // Client embers
    // ─────────────────────────────────────────────────────────────────────────

    private void clientEmbers() {
        SerpentSpine.Piece[] ps = this.pieces;
        if (ps == null) return;
        // Body particles, unless an effect already covers the body.
        boolean quiet = SerpentFx.covers(this, "magma_body");
        float heat = heat();
        int drips = heat > 0.9f ? 3 : 1;
        for (int k = 0; !quiet && k < drips; k++) {
            SerpentSpine.Piece p = ps[f_19796_.m_188503_(ps.length)];
            double r = p.radius();
            particle(this.m_9236_(), this.f_20919_ > 0 ? ParticleTypes.f_123755_ : ParticleTypes.f_123801_,
                    p.pos().f_82479_ + (f_19796_.m_188500_() - 0.5) * r * 1.6,
                    p.pos().f_82480_ - r * 0.8,
                    p.pos().f_82481_ + (f_19796_.m_188500_() - 0.5) * r * 1.6,
                    0, 0, 0);
        }

        // Mouth particles telegraph the attack being wound up, unless an effect covers it.
        State s = state();
        String charge = s == State.WINDUP ? "magma_charge_bite"
                : s == State.REAR ? "magma_charge_spit"
                : s == State.RISE ? "magma_charge_breath"
                : s == State.STUCK ? "magma_down" : null;
        if (charge != null && !SerpentFx.covers(this, charge)) {
            Vec3 m = SerpentSpine.mouth(this.m_20182_(), facing());
            for (int k = 0; k < 2; k++) {
                particle(this.m_9236_(), s == State.STUCK ? ParticleTypes.f_123762_ : ParticleTypes.f_123744_,
                        m.f_82479_ + (f_19796_.m_188500_() - 0.5), m.f_82480_ + f_19796_.m_188500_() * 0.5,
                        m.f_82481_ + (f_19796_.m_188500_() - 0.5), 0, 0.03, 0);
            }
        }
    }

    /** The render box covers the whole spire and arena, and the wider fall while dying. */
    @Override
    public AABB m_6921_() {
        SerpentSpine.Spire sp = spire();
        if (sp == null) return super.m_6921_();
        double r = sp.footRadius() + 6.8 + sp.gap() + 12.0;
        double low = sp.coilFoot() - 6;
        if (this.f_20919_ > 0) {
            r = Math.max(r, 30.0 * sp.footRadius() / 13.0 + 8.25 + 4.0);
            low = sp.footY() - 16;
        }
        return new AABB(sp.axisX() - r, low, sp.axisZ() - r,
                sp.axisX() + r, sp.floor() + 40, sp.axisZ() + r);
    }

    @Override
    public boolean m_6783_(double distance) {
        return distance < 102400; // 320² blocks
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Multipart wiring
    // ─────────────────────────────────────────────────────────────────────────

    @Override public boolean isMultipartEntity() { return true; }

    @Override
    public PartEntity<?>[] getParts() { return parts; }

    public SerpentPart part(int index) { return parts[index]; }

    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        for (int i = 0; i < parts.length; i++) parts[i].m_20234_(id + i + 1);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Spawn / despawn
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    @Nullable
    public net.minecraft.world.entity.SpawnGroupData m_6518_(
            net.minecraft.world.level.ServerLevelAccessor level,
            net.minecraft.world.DifficultyInstance difficulty,
            net.minecraft.world.entity.MobSpawnType reason,
            @Nullable net.minecraft.world.entity.SpawnGroupData data,
            @Nullable CompoundTag tag) {
        // Without a spire there is no body.
        ensureSpire();
        return super.m_6518_(level, difficulty, reason, data, tag);
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        ensureSpire();
        // Resting in the pool: face the arena.
        if (this.spire != null && this.state == State.SLEEP
                && this.m_20182_().m_82554_(rest(turn())) < 0.5) {
            faceIn();
        }
    }

    private void faceIn() {
        Vec3 in = inward();
        float yaw = (float) (Mth.m_14136_(-in.f_82479_, in.f_82481_) * 57.2957763671875);
        this.m_146922_(yaw);
        this.m_146926_(0);
        this.f_19859_ = yaw;
        this.f_19860_ = 0;
        this.f_20885_ = yaw;
        this.f_20883_ = yaw;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Persistence
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (spire != null) tag.m_128365_("Spire", spire.save());
        tag.m_128350_("Turn", turn());
        tag.m_128379_("Enraged", this.enraged);
        // The broken wall, cell by cell, so it can still be put back after a reload.
        if (!this.breached.isEmpty()) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (var e : this.breached.entrySet()) {
                CompoundTag cell = new CompoundTag();
                cell.m_128365_("Pos", net.minecraft.nbt.NbtUtils.m_129224_(e.getKey()));
                cell.m_128365_("State", net.minecraft.nbt.NbtUtils.m_129202_(e.getValue()));
                list.add(cell);
            }
            tag.m_128365_("Breached", list);
        }
        tag.m_128365_("SawEnter", uuids(this.sawEnter));
        tag.m_128365_("SawBreach", uuids(this.sawBreach));
        tag.m_128365_("SawIntro", uuids(this.sawIntro));
        tag.m_128405_("OpenSite", openSite());
        tag.m_128405_("ClimbSite", this.site);
        tag.m_128405_("PopRest", this.popRest);
        this.magmaRise.save(tag);
        if (this.fallFrom != null) {
            CompoundTag fall = new CompoundTag();
            fall.m_128365_("From", vec(this.fallFrom));
            fall.m_128365_("Rear", vec(this.fallRear));
            fall.m_128365_("Rest", vec(this.fallRest));
            fall.m_128347_("Side", this.fallSide);
            fall.m_128347_("Ground", this.fallGround);
            fall.m_128350_("Yaw", this.fallYaw);
            fall.m_128350_("Pitch", this.fallPitch);
            tag.m_128365_("Fall", fall);
        }
    }

    private static net.minecraft.nbt.ListTag vec(Vec3 v) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        list.add(net.minecraft.nbt.DoubleTag.m_128500_(v.f_82479_));
        list.add(net.minecraft.nbt.DoubleTag.m_128500_(v.f_82480_));
        list.add(net.minecraft.nbt.DoubleTag.m_128500_(v.f_82481_));
        return list;
    }

    private static Vec3 vec(net.minecraft.nbt.ListTag list) {
        return new Vec3(list.m_128772_(0), list.m_128772_(1), list.m_128772_(2));
    }

    private static net.minecraft.nbt.ListTag uuids(Set<UUID> ids) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (UUID id : ids) list.add(net.minecraft.nbt.NbtUtils.m_129226_(id));
        return list;
    }

    private static void readUuids(CompoundTag tag, String key, Set<UUID> into) {
        into.clear();
        for (net.minecraft.nbt.Tag t : tag.m_128437_(key, 11))
            into.add(net.minecraft.nbt.NbtUtils.m_129233_(t));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Spire")) setSpire(SerpentSpine.Spire.load(tag.m_128469_("Spire"), this.m_20182_()));
        this.f_19804_.m_135381_(TURN, tag.m_128457_("Turn"));
        this.enraged = tag.m_128471_("Enraged");
        this.breached.clear();
        for (net.minecraft.nbt.Tag t : tag.m_128437_("Breached", 10)) {
            CompoundTag cell = (CompoundTag) t;
            this.breached.put(net.minecraft.nbt.NbtUtils.m_129239_(cell.m_128469_("Pos")),
                    net.minecraft.nbt.NbtUtils.m_247651_(
                            this.m_9236_().m_246945_(net.minecraft.core.registries.Registries.f_256747_),
                            cell.m_128469_("State")));
        }
        readUuids(tag, "SawEnter", this.sawEnter);
        readUuids(tag, "SawBreach", this.sawBreach);
        readUuids(tag, "SawIntro", this.sawIntro);
        // A broken wall needs a valid open site; fall back to site 0.
        this.f_19804_.m_135381_(SITE, tag.m_128441_("OpenSite") ? tag.m_128451_("OpenSite") : -1);
        if (!this.breached.isEmpty() && !SpireBreach.valid(openSite()))
            this.f_19804_.m_135381_(SITE, 0);
        int at = tag.m_128441_("ClimbSite") ? tag.m_128451_("ClimbSite") : 0;
        this.site = SpireBreach.valid(at) ? at : 0;
        this.popRest = tag.m_128451_("PopRest");
        this.magmaRise.load(tag);
        if (tag.m_128425_("Fall", 10)) {
            CompoundTag fall = tag.m_128469_("Fall");
            this.fallFrom = vec(fall.m_128437_("From", 6));
            this.fallRear = vec(fall.m_128437_("Rear", 6));
            this.fallRest = vec(fall.m_128437_("Rest", 6));
            this.fallSide = fall.m_128459_("Side");
            this.fallGround = fall.m_128459_("Ground");
            this.fallYaw = fall.m_128457_("Yaw");
            this.fallPitch = fall.m_128457_("Pitch");
        }
        // Saved down in the spire: climb back out. Saved away from rest: return to it.
        if (this.spire != null && this.m_20186_() < this.spire.floor() - 8) {
            withdraw();
        } else if (this.spire != null && this.m_20182_().m_82554_(rest(turn())) > 0.5) {
            become(State.RETURN);
        } else if (this.spire != null) {
            faceIn();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Inspection (tests, telemetry)
    // ─────────────────────────────────────────────────────────────────────────

    public State fightState() { return this.state; }
    public ServerBossEvent bossEvent() { return this.bossEvent; }
    public List<Player> fighters() { return List.copyOf(fighters); }
    public boolean isEnraged() { return this.enraged; }
    @Nullable public Player target() { return this.target; }
    public int stateTicks() { return this.stateTicks; }
    public int sweepSide() { return this.sweepSide; }
    public float magma() { return this.f_19804_.m_135370_(MAGMA); }
    void setMagma(float level) { this.f_19804_.m_135381_(MAGMA, level); }
    public int openSite() { return this.f_19804_.m_135370_(SITE); }
    void setOpenSite(int site) { this.f_19804_.m_135381_(SITE, site); }
    public SpireMagma magmaRise() { return this.magmaRise; }
    public java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> breached() {
        return java.util.Collections.unmodifiableMap(breached);
    }

    /** One spew tick in the given direction, as from the current site. */
    public void spewForTest(Vec3 f) {
        breathe((ServerLevel) this.m_9236_(), f, SPEW_REACH * this.spire.footRadius() / 13.0, SPEW_WIDTH,
                SPEW, BURN_SPEW, true);
    }

    public int climbSite() { return this.site; }

    /** Whether the current visit to the wall is a pop. */
    public boolean isPopping() { return this.popping; }

    /** Start a pop at the given site, aimed at the given player. */
    public void popForTest(int site, @javax.annotation.Nullable Player on) { startPop(site, on); }

    /** Make the next pop due on the next check. */
    public void popDueForTest() { popIn = 1; this.popRest = 0; }

    /** Whether a player has seen the given scene. */
    public boolean hasSeen(Player p, Scene scene) {
        Set<UUID> saw = switch (scene) {
            case SPIRE_ENTER -> this.sawEnter;
            case SPIRE_BREACH -> this.sawBreach;
            case WARDEN_INTRO -> this.sawIntro;
            default -> Set.of();
        };
        return saw.contains(p.m_20148_());
    }

    /** Where the body comes to rest, or null before the death has begun. */
    @Nullable public Vec3 fallRest() { return fallFrom == null ? null : fallRest; }

    /** Put the serpent into a state now, with the given target. */
    public void force(State next, @javax.annotation.Nullable Player on) {
        this.target = on;
        if (on != null && !this.fighters.contains(on)) this.fighters.add(on);
        become(next);
    }
}
