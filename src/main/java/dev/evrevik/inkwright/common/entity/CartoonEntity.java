package dev.evrevik.inkwright.common.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A traced figure that, once its beat has passed, is pressed into the world as a relief: each
 * raster cell of the drawing gets a block one step along the plane's normal, paid for by taking
 * blocks from a ring of donor positions around the figure. If there are not enough donors, or a
 * player stands in the slab, the figure is refused and removed.
 */
public class CartoonEntity extends TracedFigureEntity {

    /**
     * Handed to the rasteriser as its cap when the figure is staged.
     */
    public static final int FILL_CAP = 120;

    /** Blocks laid per tick. */
    public static final int FILL_PER_TICK = 10;

    /** Extra cells beyond the figure's extent that donors are taken from. */
    public static final int BORROW_SKIRT = 4;

    /**
     * Ticks of age before staging; both setters clamp it to at least 1.
     */
    private int beat = 40;
    private UUID owner;
    private java.util.List<BlockPos> reliefs;
    private java.util.List<BlockPos> facings; // a relief is only filled while its facing block is solid
    private java.util.List<BlockPos> donors;
    /**
     * Cursors into reliefs and donors. They only move forward, so a cell or donor that is skipped
     * once is never tried again.
     */
    private int cell;
    private int donor;
    private boolean refused;

    public CartoonEntity(EntityType<? extends CartoonEntity> type, Level level) {
        super(type, level);
    }

    public void setBeat(int ticks) {
        beat = Math.max(1, ticks);
    }

    public int beat() {
        return beat;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public UUID getOwnerId() {
        return owner;
    }

    /** Whether the beat has passed and the relief is being filled. */
    public boolean filling() {
        return age() >= beat;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the server fills, and only once the beat has passed.
        if (m_9236_().f_46443_ || m_213877_() || age() < beat) return;
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        boolean materialised = false;
        // A null plan means not yet staged. The plan is not written to NBT, so a reloaded figure
        // re-stages from the current world.
        if (reliefs == null) {
            stage(sl);
            // A refused figure is already removed by refuse.
            if (refused) return;
            // the staging tick plays its own effect, so no placement sound on it
            materialised = true;
        }
        int left = FILL_PER_TICK;
        boolean placed = false;
        // Only successful placements spend the budget, so one tick may scan past many skipped
        // cells.
        while (left > 0 && cell < reliefs.size()) {
            BlockPos relief = reliefs.get(cell);
            BlockPos backing = facings.get(cell);
            cell++;
            // Re-checked because the world may have changed since planning. A cell that fails here
            // is dropped for good.
            if (!fillable(sl, relief) || !solidBacking(sl, backing)) continue;
            BlockPos pay = nextDonor(sl, frameOf(m_146908_()).normal());
            // Donors can be lost after planning even though enough were counted at staging. The
            // fill then ends with whatever was already laid.
            if (pay == null) {
                say(sl, "message.inkwright.cartoon.face_short");
                finish(sl);
                return;
            }
            // Read the donor's state before clearing it; clearing first would copy air into the
            // relief.
            BlockState material = sl.m_8055_(pay);
            sl.m_7731_(pay, Blocks.f_50016_.m_49966_(), 2);
            sl.m_7731_(relief, material, 2);
            left--;
            placed = true;
        }
        boolean complete = cell >= reliefs.size();
        // No sound on the completing tick because finish plays the shockwave instead.
        if (placed && !materialised && !complete) {
            sl.m_5594_(null, m_20183_(), SoundEvents.f_144111_, SoundSource.PLAYERS, 0.9F, 0.8F);
        }
        if (complete) finish(sl);
    }

    /** Plays the closing shockwave and removes the entity. */
    private void finish(ServerLevel sl) {
        try (var scope = dev.evrevik.inkwright.common.spell.Sfx.as(
                dev.evrevik.inkwright.common.spell.book.WorldFigures.CARTOON)) {
            dev.evrevik.inkwright.common.spell.Sfx.shockwave(sl, m_20182_(), planeNormal(),
                    extent() * 0.8, colorARGB(), dev.evrevik.inkwright.common.spell.Sfx.Voice.SPEAK);
        }
        m_146870_();
    }

    /** Plans reliefs and donors for the drawing, or refuses if it cannot be paid for or a player is in the way. */
    private void stage(ServerLevel sl) {
        Vec3 centre = m_20182_();
        Frame frame = frameOf(m_146908_());
        IntaglioEntity.Raster raster = IntaglioEntity.rasterise(strokes(), extent(), FILL_CAP);
        Plan plan = plan(sl, centre, frame, raster.cells(), extent());
        // Only cells that are fillable at staging time count towards what must be paid for.
        if (plan.needed() > plan.donors().size()) {
            say(sl, "message.inkwright.cartoon.face");
            refuse(sl);
            return;
        }
        // Refuse if any player stands in the slab one block along the normal.
        Vec3 g = centre.m_82546_(frame.normal());
        for (Player pl : sl.m_6907_()) {
            net.minecraft.world.phys.AABB p = pl.m_20191_();
            if (IntaglioEntity.standsInside(frame.normal().f_82479_, frame.normal().f_82481_,
                    g.f_82479_, g.f_82480_, g.f_82481_, extent(),
                    p.f_82288_, p.f_82289_, p.f_82290_, p.f_82291_, p.f_82292_, p.f_82293_)) {
                say(sl, "message.inkwright.cartoon.occupied");
                refuse(sl);
                return;
            }
        }
        reliefs = plan.reliefs();
        facings = plan.facings();
        donors = plan.donors();
        cell = 0;
        donor = 0;
        try (var scope = dev.evrevik.inkwright.common.spell.Sfx.as(
                dev.evrevik.inkwright.common.spell.book.WorldFigures.CARTOON)) {
            dev.evrevik.inkwright.common.spell.Sfx.fracture(sl, centre, planeNormal(),
                    extent() * 0.6, colorARGB(), dev.evrevik.inkwright.common.spell.Sfx.Voice.SPEAK);
        }
    }

    /** Marks the figure refused, plays the refusal sound and removes it. */
    private void refuse(ServerLevel sl) {
        refused = true;
        sl.m_5594_(null, m_20183_(), SoundEvents.f_11993_, SoundSource.PLAYERS, 0.8F, 0.6F);
        m_146870_();
    }

    /** Next donor that is still borrowable and exposed, or {@code null} when none is left. */
    private BlockPos nextDonor(ServerLevel sl, Vec3 normal) {
        // Rejected donors are consumed too, so the cursor never revisits them.
        while (donor < donors.size()) {
            BlockPos d = donors.get(donor++);
            if (!borrowable(sl, d) || !exposed(sl, d, normal)) continue;
            return d;
        }
        return null;
    }

    private void say(ServerLevel sl, String key) {
        if (owner == null) return;
        if (sl.m_46003_(owner) instanceof ServerPlayer sp) {
            sp.m_5661_(net.minecraft.network.chat.Component.m_237115_(key), true);
        }
    }

    /** The plane's facing: the reverse of the entity's look direction. */
    private Vec3 planeNormal() {
        // Uses pitch as well as yaw, so this normal can tilt while the relief frame from frameOf
        // stays horizontal.
        float[] d = lookDirection(m_146908_(), m_146909_());
        return new Vec3(-d[0], -d[1], -d[2]);
    }

    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        // A missing Beat reads as 0 and is clamped to 1.
        beat = Math.max(1, tag.m_128451_("Beat"));
        if (tag.m_128403_("Owner")) owner = tag.m_128342_("Owner");
    }

    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Beat", beat);
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    public record Frame(Vec3 right, Vec3 up, Vec3 normal) {}

    /** An orthonormal frame whose normal is the horizontal look direction for the given yaw. */
    public static Frame frameOf(float yawDegrees) {
        float[] look = lookDirection(yawDegrees, 0F);
        Vec3 normal = new Vec3(look[0], look[1], look[2]);
        // Right is the normal crossed with world up. For normal (0,0,1) this gives right (-1,0,0),
        // and then up is (0,1,0).
        Vec3 right = normal.m_82537_(new Vec3(0, 1, 0));
        // Guards a vertical normal, where the cross product vanishes. A pitch of 0 keeps the
        // normal horizontal.
        if (right.m_82556_() < 1e-6) right = new Vec3(1, 0, 0);
        else right = right.m_82541_();
        return new Frame(right, right.m_82537_(normal), normal);
    }

    /**
     * @param reliefs positions to fill, in raster-cell order
     * @param facings the block each relief must be backed by
     * @param donors  positions blocks may be taken from, nearest first
     * @param needed  how many reliefs currently need filling
     */
    public record Plan(java.util.List<BlockPos> reliefs, java.util.List<BlockPos> facings,
                       java.util.List<BlockPos> donors, int needed) {}

    public static Plan plan(ServerLevel sl, Vec3 centre, Frame f,
                            java.util.List<int[]> cellCoords, float extent) {
        java.util.List<BlockPos> reliefs = new java.util.ArrayList<>(cellCoords.size());
        java.util.List<BlockPos> facings = new java.util.ArrayList<>(cellCoords.size());
        int unmounted = 0;
        var profile = new java.util.HashSet<Long>();
        for (int[] c : cellCoords) {
            // Packs u into the high 32 bits and v into the low 32. The mask stops a negative v,
            // such as -1, from sign-extending over u.
            profile.add(((long) c[0] << 32) | (c[1] & 0xFFFFFFFFL));
            // Offsetting by 0.5 samples the centre of each raster cell.
            Vec3 at = centre.m_82549_(f.right().m_82490_(c[0] + 0.5)).m_82549_(f.up().m_82490_(c[1] + 0.5));
            BlockPos facing = BlockPos.m_274446_(at);
            BlockPos relief = BlockPos.m_274446_(at.m_82546_(f.normal()));
            reliefs.add(relief);
            facings.add(facing);
            // Uses the same test as the fill loop, so the donor check at staging matches what the
            // fill will try.
            if (fillable(sl, relief) && solidBacking(sl, facing)) unmounted++;
        }
        java.util.List<int[]> ring = donorCells(cellCoords, extent, BORROW_SKIRT);
        java.util.List<BlockPos> donors = new java.util.ArrayList<>();
        var taken = new java.util.HashSet<BlockPos>(facings);
        for (int[] c : ring) {
            Vec3 at = centre.m_82549_(f.right().m_82490_(c[0] + 0.5)).m_82549_(f.up().m_82490_(c[1] + 0.5));
            BlockPos pos = BlockPos.m_274446_(at);
            if (profile.contains(((long) c[0] << 32) | (c[1] & 0xFFFFFFFFL))) continue;
            if (!taken.add(pos)) continue;
            if (!borrowable(sl, pos) || !exposed(sl, pos, f.normal())) continue;
            donors.add(pos);
        }
        return new Plan(reliefs, facings, donors, unmounted);
    }

    /** Whether the block one step against the normal from the donor is fillable, i.e. the donor is on the surface. */
    public static boolean exposed(ServerLevel sl, BlockPos donor, Vec3 normal) {
        // Steps from the donor block's centre, so any unit normal lands in the neighbouring block.
        BlockPos front = BlockPos.m_274446_(Vec3.m_82512_(donor).m_82546_(normal));
        return fillable(sl, front);
    }

    /**
     * Cells within reach that are outside the profile, ordered by squared distance to the nearest
     * profile cell, then by u, then by v.
     */
    public static java.util.List<int[]> donorCells(java.util.List<int[]> profile,
                                                   float extent, int skirt) {
        var inProfile = new java.util.HashSet<Long>();
        for (int[] c : profile) inProfile.add(((long) c[0] << 32) | (c[1] & 0xFFFFFFFFL));
        // Example: an extent of 5.2 gives a reach of 6 + 4 = 10, so a 21×21 grid of cells is
        // scanned.
        int reach = (int) Math.ceil(extent) + skirt;
        record Cand(int u, int v, int d2) {}
        java.util.List<Cand> out = new java.util.ArrayList<>();
        for (int u = -reach; u <= reach; u++) {
            for (int v = -reach; v <= reach; v++) {
                if (inProfile.contains(((long) u << 32) | (v & 0xFFFFFFFFL))) continue;
                int best = Integer.MAX_VALUE;
                // The cost is grid cells times profile cells.
                for (int[] p : profile) {
                    int dd = (u - p[0]) * (u - p[0]) + (v - p[1]) * (v - p[1]);
                    if (dd < best) best = dd;
                }
                // An empty profile yields no donors.
                if (best == Integer.MAX_VALUE) continue; // empty profile
                out.add(new Cand(u, v, best));
            }
        }
        // The tie-breaks make the donor order deterministic for a given profile.
        out.sort(java.util.Comparator.comparingInt(Cand::d2)
                .thenComparingInt(Cand::u).thenComparingInt(Cand::v));
        var ringCells = new java.util.ArrayList<int[]>(out.size());
        for (Cand c : out) ringCells.add(new int[]{c.u(), c.v()});
        return ringCells;
    }

    public static boolean fillable(ServerLevel sl, BlockPos pos) {
        BlockState st = sl.m_8055_(pos);
        // The block must be replaceable, hold no fluid and have no block entity.
        return st.m_247087_() && st.m_60819_().m_76178_() && !st.m_155947_();
    }

    /** Whether the block is non-air and has a collision shape. */
    public static boolean solidBacking(ServerLevel sl, BlockPos pos) {
        BlockState st = sl.m_8055_(pos);
        return !st.m_60795_() && !st.m_60812_(sl, pos).m_83281_();
    }

    /** Whether the block may be taken: solid, not fluid, breakable and without a block entity. */
    public static boolean borrowable(ServerLevel sl, BlockPos pos) {
        BlockState st = sl.m_8055_(pos);
        // A destroy speed of -1 marks unbreakable blocks, so it is excluded.
        return !st.m_60795_() && st.m_60819_().m_76178_() && st.m_60800_(sl, pos) >= 0
                && !st.m_155947_() && !st.m_60812_(sl, pos).m_83281_();
    }
}
