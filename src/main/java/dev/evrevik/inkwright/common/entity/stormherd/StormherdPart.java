package dev.evrevik.inkwright.common.entity.stormherd;

import dev.evrevik.inkwright.common.entity.StormherdEntity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/**
 * One hitbox section of the Stormherd, fitted around a few points of the posed skeleton. Damage
 * taken by the part is routed to the parent along with the part itself.
 */
public class StormherdPart extends PartEntity<StormherdEntity> {
    /** Extra room the box may have over its fitted size before it is resized. */
    public static final double SLACK = 0.5;

    /** The ordinal selects the section's row in {@code StormherdBones.PARTS}. */
    public enum Kind { HEAD, NECK, CHEST, HIPS, LEG_FL, LEG_FR, LEG_HL, LEG_HR, TAIL_A, TAIL_B, WING_L, WING_R }

    private final Kind kind;
    private EntityDimensions size;

    public StormherdPart(StormherdEntity parent, Kind kind) {
        super(parent);
        this.kind = kind;
        this.size = EntityDimensions.m_20395_(2.0F, 2.0F); // placeholder until the first placement
        this.m_6210_();
    }

    public Kind kind() {
        return kind;
    }

    /** The section's weight from its row. */
    public float weight() {
        // Row columns: 0 to 2 are point ordinals (column 2 is negative for two-point sections), 3
        // is the radius at scale 11, and 4 is the weight.
        return StormherdBones.PARTS[kind.ordinal()][4];
    }

    /** The section's radius from its row, scaled by the render scale. */
    public double radius(float scale) {
        // A row radius of 2 gives 2 at scale 11 and 1 at scale 5.5.
        return StormherdBones.PARTS[kind.ordinal()][3] * scale / 11.0F;
    }

    /** The two or three skeleton points this section spans. */
    public Vec3[] core(StormherdPose.Points pose) {
        float[] row = StormherdBones.PARTS[kind.ordinal()];
        StormherdPose.Point[] all = StormherdPose.Point.values();
        // Indices are StormherdPose.Point ordinals, so reordering that enum, or Kind, changes what
        // every row means.
        Vec3 first = pose.get(all[(int) row[0]]);
        Vec3 second = pose.get(all[(int) row[1]]);
        if (row[2] < 0.0F) {
            return new Vec3[] { first, second };
        }
        return new Vec3[] { first, second, pose.get(all[(int) row[2]]) };
    }

    /** The distance from a world point to this section's core segments. */
    public double distance(StormherdPose.Points pose, Vec3 p) {
        Vec3[] cores = core(pose);
        double best = Double.MAX_VALUE;
        // Two points make one segment and three make two joined at the middle point. The nearest
        // segment counts.
        for (int i = 0; i + 1 < cores.length; i++) {
            best = Math.min(best, StormherdMoves.segmentDistance(cores[i], cores[i + 1], p, p));
        }
        return best;
    }

    /**
     * Fits the box around the core points plus the radius, resizing only when the current size is
     * too small or too loose, and moves it there without interpolating from the old position.
     */
    public void place(StormherdPose.Points pose) {
        Vec3[] cores = core(pose);
        double r = radius(pose.scale());
        double x0 = Double.MAX_VALUE;
        double y0 = Double.MAX_VALUE;
        double z0 = Double.MAX_VALUE;
        double x1 = -Double.MAX_VALUE;
        double y1 = -Double.MAX_VALUE;
        double z1 = -Double.MAX_VALUE;
        for (Vec3 p : cores) {
            x0 = Math.min(x0, p.f_82479_);
            y0 = Math.min(y0, p.f_82480_);
            z0 = Math.min(z0, p.f_82481_);
            x1 = Math.max(x1, p.f_82479_);
            y1 = Math.max(y1, p.f_82480_);
            z1 = Math.max(z1, p.f_82481_);
        }
        // Entity boxes are square across x and z, so the wider of the two spans sets the width.
        // Example: spans of 3 in x, 1 in z and 2 in y with r 0.5 give w 4 and h 3.
        double w = Math.max(x1 - x0, z1 - z0) + 2 * r;
        double h = (y1 - y0) + 2 * r;
        // Resizing only when the size falls outside fitted to fitted + SLACK avoids a refresh on
        // every small pose change. The new size lands mid-band at fitted + 0.25, leaving 0.25 of
        // room either way.
        if (this.m_20205_() < w || this.m_20205_() > w + SLACK
                || this.m_20206_() < h || this.m_20206_() > h + SLACK) {
            this.size = EntityDimensions.m_20395_((float) (w + SLACK * 0.5), (float) (h + SLACK * 0.5));
            this.m_6210_();
        }
        double cx = (x0 + x1) * 0.5;
        double cz = (z0 + z1) * 0.5;
        // The entity position sits at the bottom of its box, so half the height comes off the
        // centre y.
        double bottom = (y0 + y1) * 0.5 - this.m_20206_() * 0.5;
        this.f_19854_ = this.m_20185_();
        this.f_19855_ = this.m_20186_();
        this.f_19856_ = this.m_20189_();
        this.f_19790_ = this.f_19854_;
        this.f_19791_ = this.f_19855_;
        this.f_19792_ = this.f_19856_;
        this.m_6034_(cx, bottom, cz);
    }

    // No synched data and no saved state.
    protected void m_8097_() {}

    protected void m_7378_(CompoundTag nbt) {}

    protected void m_7380_(CompoundTag nbt) {}

    /** Pickable unless the parent is a display entity. */
    @Override
    public boolean m_6087_() {
        return !this.getParent().display();
    }

    /** The parent's pick result. */
    @Override
    @Nullable
    public ItemStack m_142340_() {
        return this.getParent().m_142340_();
    }

    /** Routed into the parent's hurt together with this part. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The part's own check runs first. Only a hit that passes it reaches the parent, and the
        // parent's answer is returned.
        return !this.m_6673_(source)
                && this.getParent().hurtPart(this, source, amount);
    }

    @Override
    public boolean m_7306_(Entity other) {
        // Matches the part itself and its parent.
        return this == other || this.getParent() == other;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return this.size;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }
}
