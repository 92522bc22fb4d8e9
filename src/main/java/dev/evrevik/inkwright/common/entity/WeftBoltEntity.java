package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.spell.Casting;
import dev.evrevik.inkwright.common.spell.Diagram;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.SpellInjuries;
import dev.evrevik.inkwright.common.spell.SubArts;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A cast {@link Diagram} in flight. Each tick the server steps the bolt along its velocity,
 * ray-casting the step for blocks, then entities (ignoring the caster), and {@link #land lands}
 * on the first hit. A bolt with a reach limit lands where its reach runs out; any bolt despawns
 * after {@link #MAX_LIFE} ticks.
 *
 * <p>On landing the caster is looked up by UUID and {@link Casting#strike} runs the diagram,
 * with the bolt's {@link Spell} (if any) declared to {@link SubArts} for the duration.
 *
 * <p>Client-side the bolt is drawn offset from its true position by {@link #DATA_FROM}, easing to
 * zero over {@link #CONVERGE} ticks, and its colour and spell id are synced for rendering.
 */
public class WeftBoltEntity extends Entity {
    /** Flight speed in blocks/tick. */
    public static final double SPEED = 1.15;
    /** Safety cap so a bolt that never lands still despawns. */
    private static final int MAX_LIFE = 55;

    private static final EntityDataAccessor<Integer> DATA_COLOR =
            SynchedEntityData.m_135353_(WeftBoltEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> DATA_SPELL =
            SynchedEntityData.m_135353_(WeftBoltEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Offset from the bolt's true position to where it is first drawn. The client eases it to zero
     * so the bolt is drawn converging onto its true path instead of jumping there.
     */
    private static final EntityDataAccessor<Vector3f> DATA_FROM =
            SynchedEntityData.m_135353_(WeftBoltEntity.class, EntityDataSerializers.f_268676_);

    /** Ticks the drawn bolt takes to converge onto its true position. */
    public static final int CONVERGE = 5;

    /** Current drawn offset from the true position (client side only). */
    private Vec3 shown = Vec3.f_82478_;

    /**
     * Null until shoot() runs. With no diagram, land() only removes the bolt.
     */
    private Diagram diagram;
    @Nullable private Spell spell;
    @Nullable private UUID casterId;
    /**
     * Counted on each side. The client also uses it as the frame count for the drawn offset.
     */
    private int life;
    /** Ticks until the spell's reach runs out; 0 = uncapped by reach. */
    private int reachTicks;

    public WeftBoltEntity(EntityType<? extends WeftBoltEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_COLOR, 0xFFFFFFFF);
        // This matches what shoot() stores when spell is null.
        this.f_19804_.m_135372_(DATA_SPELL, "");
        this.f_19804_.m_135372_(DATA_FROM, new Vector3f());
    }

    /** Where the bolt is first drawn from, stored relative to its position. */
    public void drawFrom(Vec3 origin) {
        Vec3 short_ = origin.m_82546_(this.m_20182_());
        this.f_19804_.m_135381_(DATA_FROM, new Vector3f((float) short_.f_82479_, (float) short_.f_82480_, (float) short_.f_82481_));
    }

    /**
     * How far the client draws the bolt <b>back</b> from its true position this frame: a smoothstep
     * easing from 1 at the start to 0 once converged. The true path is unaffected.
     */
    public static double drawnWeight(float frames) {
        // Worked: frames 0 gives 1; frames 1 gives s = 0.2 and 1 - 0.104 = 0.896; frames 2.5 gives
        // 0.5; frames 5 or more gives 0.
        double s = Math.max(0, Math.min(1, frames / (double) CONVERGE));
        return 1 - s * s * (3 - 2 * s);
    }

    /** The drawn-back vector right now (zero once converged). */
    public Vec3 drawnOffset(float frames) {
        Vector3f o = this.f_19804_.m_135370_(DATA_FROM);
        return new Vec3(o.x(), o.y(), o.z()).m_82490_(drawnWeight(frames));
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // The server drew this bolt back from its true position. Hold the true position behind the
        // drawn-back one and ease the gap to zero, so it *arrives* instead of leaping.
        if (key == DATA_FROM && this.m_9236_().f_46443_) {
            // Take away the previous offset first to recover the true position, then apply the new
            // one. Swapping the order would stack the offsets.
            Vec3 truth = this.m_20182_().m_82546_(shown);
            shown = drawnOffset(this.life);
            this.m_146884_(truth.m_82549_(shown));
            if (this.life == 0) this.m_146867_(); // first frame: snap the old position too
        }
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (this.m_9236_().f_46443_) this.m_146867_();
    }

    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        // Positions arriving here are true positions, so the current drawn offset is added back.
        // Without it the bolt would jump onto its true path.
        super.m_6453_(x + shown.f_82479_, y + shown.f_82480_, z + shown.f_82481_, yRot, xRot, steps, teleport);
    }

    /** Aim and launch the bolt; {@code spell} may be {@code null}. */
    public void shoot(Player caster, Vec3 direction, Diagram diagram, @Nullable Spell spell, int colorARGB) {
        this.casterId = caster.m_20148_();
        this.diagram = diagram;
        this.spell = spell;
        this.f_19804_.m_135381_(DATA_COLOR, colorARGB);
        this.f_19804_.m_135381_(DATA_SPELL, spell == null ? "" : spell.id().toString());
        this.m_20256_(direction.m_82541_().m_82490_(SPEED));
        // the bolt lands once it has travelled the spell's reach, if it has one
        double reach = SpellEffects.boltReach(spell);
        // Worked: reach 10 gives ceil(10 / 1.15) = ceil(8.70) = 9 ticks. Any reach ≤ 0 leaves
        // reachTicks at 0, and only MAX_LIFE applies.
        this.reachTicks = reach > 0 ? (int) Math.ceil(reach / SPEED) : 0;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The ray from the true position to this step's new one.
        Vec3 was = this.m_20182_().m_82546_(shown);
        Vec3 path = was.m_82549_(this.m_20184_());
        if (!this.m_9236_().f_46443_) {
            // Server ray-cast: blocks first, then entities.
            BlockHitResult block = this.m_9236_().m_45547_(new ClipContext(was, path,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            Vec3 hitBlock = block.m_6662_() == HitResult.Type.MISS ? path : block.m_82450_();
            EntityHitResult hit = ProjectileUtil.m_37304_(this.m_9236_(), this, was, hitBlock,
                    new AABB(was, hitBlock).m_82400_(1.0),
                    e -> e.m_6087_() && !e.m_20148_().equals(casterId));
            // The entity search only runs up to the block hit point, so an entity behind a wall is
            // not struck. An entity in front of the block wins.
            if (hit != null) {
                land(hit.m_82443_(), hit.m_82450_(), this.m_20184_().m_82490_(-1.0));
                return;
            }
            if (block.m_6662_() != HitResult.Type.MISS) {
                // A block hit approaches along the struck face's normal. An entity hit, or running
                // out of reach, uses the reversed velocity.
                land(null, block.m_82450_(), Vec3.m_82528_(block.m_82434_().m_122436_()));
                return;
            }
        }
        // Advance the true position; on the client the drawn position is offset by the
        // converging weight.
        if (this.m_9236_().f_46443_) {
            shown = drawnOffset(this.life + 1);
            this.m_146884_(path.m_82549_(shown));
        } else {
            this.m_146884_(path);
        }
        this.life++;
        // A reach-capped bolt lands where its reach runs out; others fall through to the age despawn.
        if (reachTicks > 0 && life >= reachTicks && !this.m_9236_().f_46443_) {
            land(null, path, this.m_20184_().m_82490_(-1.0));
            return;
        }
        // Applies on both sides. The bolt goes once life reaches 56.
        if (this.life > MAX_LIFE) this.m_146870_();
    }

    /** Resolve the cast at the struck target/point, then discard the bolt. */
    private void land(@Nullable Entity target, Vec3 where, Vec3 approach) {
        if (this.m_9236_() instanceof ServerLevel sl && diagram != null) {
            // The player-list fallback is accepted only when that player is in this same level.
            Player caster = casterId == null ? null : sl.m_46003_(casterId); // looked up live by UUID
            if (caster == null && casterId != null) {
                ServerPlayer direct = sl.m_7654_().m_6846_().m_11259_(casterId); // fall back to the server's player list
                if (direct != null && direct.m_9236_() == sl) caster = direct;
            }
            if (caster != null) {
                // SubArts is told about the spell only when there is one and the caster is a
                // ServerPlayer. The same test decides the matching end().
                ServerPlayer sp = spell != null && caster instanceof ServerPlayer p ? p : null;
                if (sp != null) SubArts.begin(sp, spell);
                // The bolt's velocity is handed to the injuries this strike deals.
                SpellInjuries.beginImpact(this.m_20184_());
                // finally keeps every begin paired with its end even if strike throws. The ends
                // run in the reverse order of the begins.
                try {
                    Casting.strike(diagram, sl, caster, target, where, approach);
                } finally {
                    SpellInjuries.endImpact();
                    if (sp != null) SubArts.end();
                }
            }
        }
        // Removed whether or not a strike ran: on the client, with no diagram, or with no caster
        // found.
        this.m_146870_();
    }

    public int getColorARGB() { return this.f_19804_.m_135370_(DATA_COLOR); }
    public String getSpellId() { return this.f_19804_.m_135370_(DATA_SPELL); }

    /**
     * Nothing is written or read. A bolt rebuilt from a tag has no diagram, caster or reach, so it
     * flies until MAX_LIFE or lands without effect.
     */
    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }
    @Override public boolean m_142391_() { return false; }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
