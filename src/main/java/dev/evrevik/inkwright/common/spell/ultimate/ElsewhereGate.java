package dev.evrevik.inkwright.common.spell.ultimate;

import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Ultimates;
import dev.evrevik.inkwright.common.spell.book.UltimateFiguresA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Inkwright's Elsewhere Gate — two rings, one place.
 *
 * <p>The first cast raises a ring ahead of the caster, which waits up to
 * {@value #WAITS} ticks for a partner and costs nothing.  A second cast raises
 * another ring and links the two into a gate that stands for {@value #STANDS}
 * ticks: anything that crosses the open middle of either ring comes out in
 * front of the other.
 *
 * <p>Each caster owns at most one gate; opening a new one closes the old.
 * Casting while sneaking replaces the waiting ring instead of linking it.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class ElsewhereGate {

    private ElsewhereGate() {}

    /** The gate's ink colour. */
    public static final int INK = 0xFF2A6A78;

    /** How long an open gate stands, in ticks. */
    public static final int STANDS = 24000;
    /** How long a first ring waits for its second, in ticks. */
    static final int WAITS = 24000;
    /** Radius of the ring. */
    static final double RADIUS = 3.0;
    /** Radius of the passable opening inside the ring. */
    static final double OPENING = 2.4;
    /** Where the ring's middle sits above its foot. */
    static final double MIDDLE = 2.0;
    /** Ticks a body is left alone after crossing. */
    static final int SETTLE = 30;
    /** Blocks ahead of the caster where a ring rises. */
    static final int AHEAD = 2;
    /** Ticks between gusts. */
    static final int BEAT = 40;

    // ─── State, cleared on server stop ────────────────────────────────────────

    /** One finished ring: a world, its foot, which way is through, its blocks and what its land is made of. */
    public record Ring(ResourceKey<Level> dimension, BlockPos base, Direction facing,
                       List<BlockPos> blocks, String matter) {

        /** The middle of the ring in the air — where a body is measured. */
        Vec3 middle() {
            // Block centre, MIDDLE above the foot. A base of (10,64,-3) gives (10.5, 66.0, -2.5).
            return new Vec3(base.m_123341_() + 0.5, base.m_123342_() + MIDDLE, base.m_123343_() + 0.5);
        }

        /** Out through the ring, dead level. */
        Vec3 front() {
            // Unit vector with no vertical part, so movement and landing stay level.
            return new Vec3(facing.m_122429_(), 0, facing.m_122431_());
        }

        /** The ring's foot where the particle effects stand. */
        Vec3 foot() {
            return new Vec3(base.m_123341_() + 0.5, base.m_123342_(), base.m_123343_() + 0.5);
        }
    }

    /** One caster's lone ring, waiting for the second. */
    record Pending(Ring ring, long until) {}

    /** A two-ringed gate, and the caster who owns it (for its closing word). */
    record Gate(UUID owner, Ring a, Ring b, long until) {}

    /**
     * Keyed by caster, so each caster has at most one waiting ring.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    private static final List<Gate> GATES = new ArrayList<>();
    /** Until when each body that just crossed is left alone. */
    private static final Map<UUID, Long> SETTLING = new HashMap<>();

    static final String PORTAL = "fig_elsewhere_gate_portal";

    /** Wipe everything. */
    public static void forgetAll() {
        PENDING.clear();
        GATES.clear();
        SETTLING.clear();
    }

    /** Gates standing anywhere. */
    public static int gates() {
        return GATES.size();
    }

    /** This caster's lone ring, if they are waiting on a partner. */
    public static Ring pendingOf(Player wright) {
        Pending pending = PENDING.get(wright.m_20148_());
        return pending == null ? null : pending.ring();
    }

    // ─── Casting ──────────────────────────────────────────────────────────────

    /**
     * Raise a ring ahead of the caster; with a ring already waiting, link the two
     * into a gate (or, while sneaking, replace the waiting ring).
     */
    public static void release(ServerLevel level, Player caster, Vec3 at) {
        MinecraftServer server = level.m_7654_();
        Pending pending = PENDING.get(caster.m_20148_());
        // A lapsed, broken or replaced waiting ring is removed first, so this cast starts a new
        // ring instead of linking to it.
        if (pending != null && (level.m_46467_() >= pending.until()
                || !whole(server, pending.ring()) || caster.m_6144_())) {
            // The waiting ring has lapsed, lost blocks or is being replaced: take it down.
            PENDING.remove(caster.m_20148_());
            tearDown(server, pending.ring());
            pending = null;
        }
        Direction facing = caster.m_6350_();
        BlockPos anchor = BlockPos.m_274446_(at).m_5484_(facing, AHEAD);
        Ring ring = stand(level, anchor, facing);
        try (Sfx.As as = Sfx.as(UltimateFiguresA.ELSEWHERE_GATE)) {
            Sfx.vfx(level, "fig_elsewhere_gate_rise", ring.foot(), ring.front(), 1.0f);
        }
        level.m_5594_(null, ring.base(), SoundEvents.f_11736_, SoundSource.BLOCKS, 1.2f, 0.7f);
        // A sneaking caster's waiting ring was already taken down above, so the new one takes
        // its place through the first-ring path.
        if (pending != null) {
            // Second ring: link it with the waiting one.
            PENDING.remove(caster.m_20148_());
            // The waiting ring's portal effect ends once it becomes half of a gate.
            ServerLevel waiting = server.m_129880_(pending.ring().dimension());
            if (waiting != null) Sfx.vfxKill(waiting, pending.ring().foot(), PORTAL, portal(pending.ring()));
            // One gate per caster: any older gate they own closes.
            Iterator<Gate> it = GATES.iterator();
            // Removing through the iterator is needed because the list is changed while it is
            // being walked.
            while (it.hasNext()) {
                Gate old = it.next();
                if (old.owner().equals(caster.m_20148_())) {
                    it.remove();
                    close(server, old);
                }
            }
            Gate gate = new Gate(caster.m_20148_(), pending.ring(), ring,
                    level.m_46467_() + STANDS);
            GATES.add(gate);
            try (Sfx.As as = Sfx.as(UltimateFiguresA.ELSEWHERE_GATE)) {
                Sfx.impact(level, ring.middle(), Screen.Impact.STRIKE, 24.0, INK);
            }
            gust(server, gate); // the first gust: both ways at once
            Passage.tell(caster, "message.inkwright.elsewhere_gate.open", 20);
            return;
        }
        // First ring, or a sneaking caster replacing their waiting ring.
        PENDING.put(caster.m_20148_(), new Pending(ring, level.m_46467_() + WAITS));
        try (Sfx.As as = Sfx.as(UltimateFiguresA.ELSEWHERE_GATE)) {
            Sfx.vfx(level, "fig_elsewhere_gate_portal", ring.foot(), ring.front(), 1.0f,
                    portal(ring));
        }
        // Reached only for a first or replacement ring. A linking cast has already returned above.
        Ultimates.spare(caster);
        Passage.tell(caster, "message.inkwright.elsewhere_gate.first",
                ring.base().m_123341_(), ring.base().m_123342_(), ring.base().m_123343_());
    }

    /** The portal emitter's key, unique to a ring (dimension + foot). */
    static int portal(Ring ring) {
        // Built from both dimension and foot, so rings at the same spot in different dimensions
        // get different keys.
        return Sfx.standingKey(ring.dimension().m_135782_(), ring.base(), "portal");
    }

    // ─── Raising, waiting, closing ────────────────────────────────────────────

    /** Raise a standing ring at {@code base}: only replaceable cells are filled. */
    static Ring stand(ServerLevel level, BlockPos base, Direction facing) {
        Direction across = facing.m_122427_();
        List<BlockPos> blocks = new ArrayList<>();
        // 4 for a radius of 3, one block of margin each side.
        int reach = (int) Math.ceil(RADIUS + 1.0);
        // Scan a slab around the middle and keep the cells within half a block of the circle.
        for (int u = -reach; u <= reach; u++)
            for (int v = -1; v <= 6; v++) {
                // Distance of the cell from the ring's middle. Cells within half a block of RADIUS
                // are kept. For example, u=0, v=5 gives d=3 and is kept, while u=0, v=2 gives d=0
                // and stays open.
                double d = Math.sqrt(u * u + (v - MIDDLE) * (v - MIDDLE));
                if (Math.abs(d - RADIUS) > 0.5) continue;
                BlockPos cell = base.m_5484_(across, u).m_6630_(v);
                // Only replaceable cells are filled and recorded, so the ring never overwrites
                // existing blocks and blocks lists only what it placed.
                if (level.m_8055_(cell).m_247087_()) {
                    level.m_46597_(cell, Blocks.f_50379_.m_49966_());
                    blocks.add(cell);
                }
            }
        return new Ring(level.m_46472_(), base, facing, List.copyOf(blocks), matterAt(level, base));
    }

    /** What this land is made of, for the crossing gust to borrow. */
    static String matterAt(ServerLevel level, BlockPos at) {
        // These two dimensions give "ash" whatever their biome.
        if (level.m_46472_().equals(Level.f_46429_) || level.m_46472_().equals(Level.f_46430_))
            return "ash";
        Holder<Biome> biome = level.m_204166_(at);
        if (biome.m_203656_(BiomeTags.f_207612_) || biome.m_203656_(BiomeTags.f_215818_)) return "ash";
        // The checks run in order and the first match wins. A cold sandy biome gives "snow".
        if (biome.m_203334_().m_198904_(at)) return "snow";
        if (biome.m_203656_(BiomeTags.f_207607_) || biome.m_203656_(Tags.Biomes.IS_DESERT)
                || biome.m_203656_(BiomeTags.f_207604_)) return "sand";
        return "leaf";
    }

    /** Are all the ring's blocks still standing? */
    static boolean whole(MinecraftServer server, Ring ring) {
        ServerLevel level = server.m_129880_(ring.dimension());
        if (level == null) return false;
        // An unloaded ring counts as whole, so unloading its chunk never closes the gate.
        if (!level.m_46749_(ring.base())) return true; // unloaded, not broken
        for (BlockPos cell : ring.blocks())
            if (!level.m_8055_(cell).m_60713_(Blocks.f_50379_)) return false;
        return true;
    }

    /** Take one ring down: its blocks to air, the portal effect gone, a closing effect and sound. */
    static void tearDown(MinecraftServer server, Ring ring) {
        ServerLevel level = server.m_129880_(ring.dimension());
        if (level == null) return;
        // Only cells that still hold the ring block are cleared. Anything else placed there since
        // is left alone.
        for (BlockPos cell : ring.blocks())
            if (level.m_8055_(cell).m_60713_(Blocks.f_50379_))
                level.m_46597_(cell, Blocks.f_50016_.m_49966_());
        Sfx.vfxKill(level, ring.foot(), PORTAL, portal(ring));
        try (Sfx.As as = Sfx.as(UltimateFiguresA.ELSEWHERE_GATE)) {
            Sfx.vfx(level, "fig_elsewhere_gate_close", ring.foot(), ring.front(), 1.0f);
        }
        level.m_5594_(null, ring.base(), SoundEvents.f_11738_, SoundSource.BLOCKS, 1.0f, 0.7f);
    }

    /** Both rings down. */
    private static void close(MinecraftServer server, Gate gate) {
        tearDown(server, gate.a());
        tearDown(server, gate.b());
    }

    /** Through, from either side: each ring blows out the partner ring's matter. */
    private static void gust(MinecraftServer server, Gate gate) {
        gustOut(server, gate.a(), gate.b().matter());
        gustOut(server, gate.b(), gate.a().matter());
    }

    private static void gustOut(MinecraftServer server, Ring ring, String matter) {
        ServerLevel level = server.m_129880_(ring.dimension());
        // Nothing is shown at an unloaded ring.
        if (level == null || !level.m_46749_(ring.base())) return;
        try (Sfx.As as = Sfx.as(UltimateFiguresA.ELSEWHERE_GATE)) {
            Sfx.vfx(level, "fig_elsewhere_gate_" + matter, ring.foot(), ring.front(), 1.0f);
        }
    }

    // ─── Ticking and crossing ─────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase, so each gate acts once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Nothing to do, so the clock and maps are not touched.
        if (GATES.isEmpty() && PENDING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // One clock serves every gate and waiting ring, whatever dimension they stand in.
        long now = server.m_129783_().m_46467_();

        // Waiting rings lapse once their time is up.
        PENDING.values().removeIf(pending -> {
            if (now >= pending.until()) {
                tearDown(server, pending.ring());
                return true;
            }
            return false;
        });

        // Gates close when their time is up or, checked every 20 ticks, when a ring is broken.
        Iterator<Gate> it = GATES.iterator();
        // Closing gates are collected and taken down after the loop, so teardown and messages
        // happen outside the iteration.
        List<Gate> closing = new ArrayList<>();
        while (it.hasNext()) {
            Gate gate = it.next();
            if (now >= gate.until()
                    || now % 20 == 0 && (!whole(server, gate.a()) || !whole(server, gate.b()))) {
                it.remove();
                closing.add(gate);
                continue;
            }
            if (now % BEAT == 0) gust(server, gate);
            // Both directions are checked every tick. SETTLING stops a body that just crossed from
            // crossing again at once.
            pass(server, gate.a(), gate.b(), now);
            pass(server, gate.b(), gate.a(), now);
        }
        for (Gate gate : closing) {
            close(server, gate);
            Player owner = server.m_6846_().m_11259_(gate.owner());
            if (owner != null) Passage.say(owner, "message.inkwright.elsewhere_gate.closed");
        }

        // Drop expired settle times every 10 s so the map does not keep growing.
        if (now % 200 == 0) SETTLING.values().removeIf(until -> until < now);
    }

    /** Carry every body crossing the {@code from} ring out in front of the {@code to} ring. */
    private static void pass(MinecraftServer server, Ring from, Ring to, long now) {
        ServerLevel here = server.m_129880_(from.dimension());
        ServerLevel there = server.m_129880_(to.dimension());
        if (here == null || there == null) return;
        // Both ends must be loaded, or nobody crosses from this ring this tick.
        if (!here.m_46749_(from.base()) || !there.m_46749_(to.base())) return;
        Vec3 middle = from.middle();
        Vec3 front = from.front();
        Vec3 across = new Vec3(-front.f_82481_, 0, front.f_82479_);
        // A cube of 2 × RADIUS around the middle, narrowed by the plane and opening tests below.
        for (Entity body : here.m_6249_((Entity) null,
                new AABB(middle, middle).m_82377_(RADIUS, RADIUS, RADIUS), ElsewhereGate::mayCross)) {
            Long until = SETTLING.get(body.m_20148_());
            if (until != null && now < until) continue; // just crossed; let it settle
            // Offset from the ring's middle to the body's mid-height, not its feet, so tall and
            // short bodies are judged by their centres.
            Vec3 rel = body.m_20182_().m_82520_(0, body.m_20206_() * 0.5, 0).m_82546_(middle);
            double along = rel.m_82526_(front);
            // The body must be within 0.6 blocks of the ring's plane, on either side, so both
            // directions through the ring count.
            if (Math.abs(along) > 0.6) continue; // not in the ring's plane
            // 5.76 is OPENING squared (2.4 × 2.4), so this is a circle test of the sideways and
            // vertical offsets. A body 2 across and 1 up gives 4 + 1 = 5 and passes. One 2 across
            // and 1.5 up gives 6.25 and is skipped.
            if (rel.m_82526_(across) * rel.m_82526_(across) + rel.f_82480_ * rel.f_82480_ > 5.76) continue; // outside the opening
            double speed = body.m_20184_().m_82553_();
            // Lands 1.4 blocks out from the partner's foot, beyond its 0.6 plane band. SETTLE also
            // keeps the body from being sent straight back by the reverse pass.
            Vec3 out = to.foot().m_82549_(to.front().m_82490_(1.4));
            // Faces the body out of the partner ring. A front of (0,0,1) gives 0°, and (1,0,0)
            // gives -90°.
            float yaw = (float) Math.toDegrees(Math.atan2(-to.front().f_82479_, to.front().f_82481_));
            Entity arrived = Passage.carry(body, there, Passage.standable(there, out), yaw);
            // If there is no place to land, the body stays where it is and nothing else happens
            // for it.
            if (arrived == null) continue; // nowhere to land — nobody crosses
            if (!(arrived instanceof Player)) { // players keep their own motion
                // Non-players are sent out along the partner's front at their old speed, with at
                // least 0.1 so a still body still drifts clear.
                arrived.m_20256_(to.front().m_82490_(Math.max(0.1, speed)));
                arrived.f_19864_ = true;
            }
            // Keyed by the returned entity, since that is what later scans will find.
            SETTLING.put(arrived.m_20148_(), now + SETTLE);
            try (Sfx.As as = Sfx.as(UltimateFiguresA.ELSEWHERE_GATE)) {
                Sfx.vfx(here, "fig_elsewhere_gate_pass", from.foot(), from.front(), 1.0f);
                Sfx.vfx(there, "fig_elsewhere_gate_pass", to.foot(), to.front(), 1.0f);
            }
            here.m_5594_(null, BlockPos.m_274446_(middle), SoundEvents.f_11852_,
                    SoundSource.BLOCKS, 0.5f, 1.4f);
        }
    }

    /** What a gate may move: items, orbs, projectiles and non-boss living things, none riding or ridden. */
    private static boolean mayCross(Entity body) {
        // Dead bodies, riders and ridden bodies never cross.
        if (!body.m_6084_() || body.m_20159_() || body.m_20160_() || body.m_5833_())
            return false;
        if (body instanceof ItemEntity || (Object) body instanceof ExperienceOrb) return true;
        if (body instanceof Projectile) return true;
        return body instanceof LivingEntity && !Passage.boss(body);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        // close and tearDown do not change GATES or PENDING, so walking them directly is fine
        // before forgetAll clears them.
        for (Gate gate : GATES) close(server, gate);
        for (Pending pending : PENDING.values()) tearDown(server, pending.ring());
        forgetAll();
    }

    /**
     * Close every standing ring and forget the gates.
     */
    public static void tearDownAll(MinecraftServer server) {
        for (Gate gate : GATES) close(server, gate);
        for (Pending pending : PENDING.values()) tearDown(server, pending.ring());
        forgetAll();
    }
}
