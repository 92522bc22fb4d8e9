package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.mob.MobDefinition;
import dev.evrevik.inkwright.common.mob.MobLibrary;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.spell.Compaction;
import dev.evrevik.inkwright.common.spell.Kickback;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * A short-lived forged object whose look comes from a {@link MobDefinition}. It has no physics and no gravity and
 * removes itself once its lifetime has passed. The "great_hand" definition also presses the ground when it lands:
 * it starts a {@link Compaction}, pushes nearby entities outward and down, and spawns impact rings.
 */
public class ForgedObjectEntity extends Entity {

    private static final EntityDataAccessor<String> DEFINITION =
            SynchedEntityData.m_135353_(ForgedObjectEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> SCALE =
            SynchedEntityData.m_135353_(ForgedObjectEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> LIFETIME =
            SynchedEntityData.m_135353_(ForgedObjectEntity.class, EntityDataSerializers.f_135028_);

    private MobDefinition definition;
    private String definitionOf = "";           // the id the cache was resolved for
    private boolean pressed;                    // the landing strike fires once

    /** The fracture started by the landing, while it spreads. */
    private Compaction basin;

    public ForgedObjectEntity(EntityType<? extends ForgedObjectEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DEFINITION, "");
        f_19804_.m_135372_(SCALE, 1.0F);
        f_19804_.m_135372_(LIFETIME, 200);
    }

    public void setDefinition(String id) {
        f_19804_.m_135381_(DEFINITION, id);
        definitionOf = "";                      // force re-resolution
    }

    public String definitionId() {
        return f_19804_.m_135370_(DEFINITION);
    }

    /** The resolved definition, or null when no definition id is set. */
    @Nullable
    public MobDefinition definition() {
        String id = definitionId();
        if (!id.equals(definitionOf)) {
            definitionOf = id;
            definition = id.isEmpty() ? null : MobLibrary.object(id);
        }
        return definition;
    }

    public void setScale(float scale) {
        f_19804_.m_135381_(SCALE, scale);
    }

    public float scale() {
        return f_19804_.m_135370_(SCALE);
    }

    public void setLifetime(int ticks) {
        f_19804_.m_135381_(LIFETIME, ticks);
    }

    public int lifetime() {
        return f_19804_.m_135370_(LIFETIME);
    }

    /** 0→1 over the artefact's whole life, derived from its tick count. */
    public float progress(float partialTick) {
        // A lifetime of zero or less counts as one tick, so the division never hits zero. With 200
        // ticks, tick 100 and partial 0.5 give 0.5025. Past the end it holds at 1.
        int life = Math.max(1, lifetime());
        return Math.min(1.0F, (f_19797_ + partialTick) / life);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Pressing, rings and removal all happen only on the server. Clients just read the synced
        // fields.
        if (m_9236_().f_46443_) {
            return;
        }
        if (m_9236_() instanceof ServerLevel server) {
            if ("great_hand".equals(definitionId())) {
                press(server);
                rings(server);
            }
        }
        // The test is strictly greater, so the object lives one tick after progress reaches 1.
        // With the default 200 it is removed at tick 201.
        if (f_19797_ > lifetime()) {
            m_146870_();
        }
    }

    private void press(ServerLevel server) {
        float t = progress(0.0F);
        // Progress here uses whole ticks, so with the default 200-tick lifetime the strike fires
        // at tick 162 (0.81), the first tick past touchdown at 0.8056. The pressed flag is saved,
        // so a reloaded hand never strikes twice.
        if (pressed || t < HandFall.touchdown()) {
            return;
        }
        pressed = true;

        // Reach is at least 3 blocks. Width 10 at scale 1 gives a footprint of 5 and a reach of 5.
        // With no definition the footprint is 4.
        int reach = Math.max(3, Math.round(footprint()));

        var under = BlockPos.m_274561_(m_20185_(), m_20186_(), m_20189_());
        basin = new Compaction(server, under, reach, Mth.m_14045_(reach / 6, 2, 6));
        basin.run(140);

        // The box reaches 1.6 × reach to each side but only reach up and down. Its corners lie
        // beyond that horizontal radius, so the loop trims them.
        var caught = new AABB(under)
                .m_82377_(reach * 1.6, reach, reach * 1.6);

        // the contact impulse: anything close enough is pushed outward and down, harder near the centre
        for (var entity : server.m_6249_(this, caught, e -> e != this && e.m_6084_())) {
            var from = entity.m_20182_().m_82546_(m_20182_());
            // This is horizontal distance only, so height within the box doesn't weaken the push.
            double d = Math.sqrt(from.f_82479_ * from.f_82479_ + from.f_82481_ * from.f_82481_);
            if (d > reach * 1.6) continue;
            // The amount falls linearly from 1 at the centre to 0 at the rim. With reach 5 (rim
            // 8), an entity 4 out gets 0.5, so a push of 0.6 outward and 0.45 down.
            double amount = 1.0 - Math.min(1.0, d / (reach * 1.6));
            // Below 0.01 the outward direction is undefined, so the push goes straight down
            // instead, 2.1 × amount in all.
            var dir = d < 0.01 ? new Vec3(0, -1, 0)
                    : new Vec3(from.f_82479_ / d, 0, from.f_82481_ / d);
            entity.m_20256_(entity.m_20184_()
                    .m_82549_(dir.m_82490_(1.2 * amount))
                    .m_82520_(0, -0.9 * amount, 0));
            entity.f_19864_ = true;
        }

        // a first impact ring at the landing
        shards(server, m_20182_(), reach * 0.35);

        Kickback.thump(server, m_20182_(), 0.85F, reach * 3.0);
        server.m_5594_(null, under, SoundEvents.f_11913_, SoundSource.PLAYERS, 2.4F, 0.35F);
    }

    /** While the fracture spreads: every 16 ticks a ring at its current edge, a thump and sound every 30. */
    private void rings(ServerLevel server) {
        // basin stays null until the press, so no rings come before the landing.
        if (basin == null || (f_19797_ % 16 != 0 && f_19797_ % 30 != 0)) {
            return;
        }
        double edge = basin.ringRadius();
        // Edges under one block are skipped, and rings stop once the fracture is practically
        // complete.
        if (edge < 1.0 || basin.progress() >= 0.999F) {
            return;
        }
        if (f_19797_ % 16 == 0) {
            shards(server, m_20182_(), edge);
        }
        if (f_19797_ % 30 == 0) {
            Kickback.thump(server, m_20182_(), 0.35F, edge * 2.5);
            server.m_5594_(null, BlockPos.m_274446_(m_20182_()),
                    SoundEvents.f_11913_, SoundSource.PLAYERS, 1.4F, 0.28F);
        }
    }

    /** Spawns a short-lived impact ring of the given reach, no higher than the ground near its edge. */
    public static void shards(ServerLevel server, Vec3 at, double blocks) {
        // Rings under 0.8 blocks spawn nothing. The callers here pass at least 1.05 (reach 3 ×
        // 0.35) or an edge of 1 or more.
        if (blocks < 0.8) return;
        ForgedObjectEntity ring = ModEntities.FORGED_OBJECT.get().m_20615_(server);
        if (ring == null) return;
        // Ground is sampled 0.72 × blocks out along x, roughly under the ring's edge rather than
        // its centre.
        double sx = at.f_82479_ + blocks * 0.72, sz = at.f_82481_;
        double ground = server.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.m_14107_(sx), Mth.m_14107_(sz));
        // Taking the lower value drops the ring onto lower ground there, but never lifts it above
        // the source point.
        double y = Math.min(at.f_82480_, ground);
        ring.m_7678_(at.f_82479_, y, at.f_82481_, server.f_46441_.m_188501_() * 360.0F, 0.0F);
        ring.setDefinition("impact_ring");
        ring.setScale(RingBurst.toReach(blocks));
        ring.setLifetime(26);
        server.m_7967_(ring);
    }

    /** Half the definition's scaled width; 4 when no definition is known. */
    public float footprint() {
        MobDefinition d = definition();
        // Width 6 at scale 2 gives 6.
        return d == null ? 4.0F : d.width() * scale() * 0.5F;
    }

    @Override
    public boolean m_6783_(double distance) {
        // a forged object can be large — scale the render distance with its size
        double reach = m_20191_().m_82309_() * 64.0 * scale();
        return distance < reach * reach;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_20068_() {
        return true;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // setDefinition also clears the cached definition. The fallbacks match the defaults
        // registered above, so keep the two in step.
        setDefinition(tag.m_128461_("Definition"));
        setScale(tag.m_128441_("Scale") ? tag.m_128457_("Scale") : 1.0F);
        setLifetime(tag.m_128441_("Lifetime") ? tag.m_128451_("Lifetime") : 200);
        pressed = tag.m_128471_("Pressed");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128359_("Definition", definitionId());
        tag.m_128350_("Scale", scale());
        tag.m_128405_("Lifetime", lifetime());
        tag.m_128379_("Pressed", pressed);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
