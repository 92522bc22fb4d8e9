package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

/**
 * Base for entities drawn as custom strokes. Life counts down each server tick and the
 * entity discards itself when it runs out. Strokes, extent, life, color and rotation
 * ride in the spawn data.
 */
public abstract class TracedFigureEntity extends Entity implements IEntityAdditionalSpawnData {
    private List<Stroke> strokes = List.of();
    private float extent = 1f;
    private int life = 20;
    private int colorARGB = 0xFFFFFFFF;
    private int age;

    protected TracedFigureEntity(EntityType<? extends TracedFigureEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * The strokes are copied, so later changes to the caller's list don't reach the figure.
     * List.copyOf throws on a null list or null element.
     */
    public void install(List<Stroke> strokes, float extent, int life, int colorARGB) {
        this.strokes = List.copyOf(strokes);
        this.extent = extent;
        this.life = life;
        this.colorARGB = colorARGB;
    }

    public List<Stroke> strokes() {
        return strokes;
    }

    public float extent() {
        return extent;
    }

    public int lifeRemaining() {
        return life;
    }

    public int colorARGB() {
        return colorARGB;
    }

    public int age() {
        return age;
    }

    @Override
    protected void m_8097_() {
        // Nothing is synched: the figure arrives in the spawn packet (writeSpawnData/readSpawnData).
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.age++;
        // Life only runs down on the server. A life of 20 is discarded on the 20th server tick,
        // and a life of 0 or less on the first tick.
        if (!this.m_9236_().f_46443_ && --this.life <= 0) {
            this.m_146870_();
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.extent = tag.m_128457_("Extent");
        this.life = tag.m_128451_("Life");
        this.colorARGB = tag.m_128451_("Color");
        List<Stroke> read = new ArrayList<>();
        // 9 is the NBT list type, so each entry is one stroke's list of floats.
        ListTag list = tag.m_128437_("Strokes", 9);
        for (int i = 0; i < list.size(); i++) {
            ListTag points = list.m_128744_(i);
            // Points are stored as interleaved x,y pairs. A stroke needs at least two points (4
            // floats) and an even count, or it is dropped.
            if (points.size() < 4 || points.size() % 2 != 0) {
                continue;
            }
            float[] xy = new float[points.size()];
            for (int p = 0; p < points.size(); p++) {
                xy[p] = points.m_128775_(p);
            }
            read.add(Stroke.polyline(xy));
        }
        this.strokes = List.copyOf(read);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Extent", this.extent);
        tag.m_128405_("Life", this.life);
        tag.m_128405_("Color", this.colorARGB);
        ListTag list = new ListTag();
        for (Stroke stroke : this.strokes) {
            ListTag points = new ListTag();
            for (int p = 0; p < stroke.size(); p++) {
                points.add(FloatTag.m_128566_(stroke.x(p)));
                points.add(FloatTag.m_128566_(stroke.y(p)));
            }
            list.add(points);
        }
        tag.m_128365_("Strokes", list);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        CompoundTag tag = new CompoundTag();
        // The spawn data reuses the save format, followed by yaw and pitch. readSpawnData reads
        // them back in the same order.
        this.m_7380_(tag);
        buffer.m_130079_(tag);
        buffer.writeFloat(this.m_146908_());
        buffer.writeFloat(this.m_146909_());
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        CompoundTag tag = buffer.m_130260_();
        if (tag != null) {
            this.m_7378_(tag);
        }
        // The rotation is read even when the tag is null, so the buffer stays aligned.
        this.m_146922_(buffer.readFloat());
        this.m_146926_(buffer.readFloat());
    }

    @Override
    public AABB m_6921_() {
        return this.m_20191_().m_82400_(this.extent + 1.0);
    }

    @Override
    public boolean m_6783_(double distance) {
        // The distance is compared squared. An extent of 1 gives 64 blocks times the scale factor.
        double reach = (this.extent + 1.0) * 32.0 * this.m_20150_();
        return distance < reach * reach;
    }

    // ----------------------------------------------- shared geometry rules ------

    /** Unit direction the figure looks down: yaw (degrees, as stored) / pitch (degrees). */
    public static float[] lookDirection(float yawDegrees, float pitchDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        // Yaw 0 looks along +Z and yaw 90 along -X. Positive pitch points downward. The result
        // always has unit length.
        return new float[]{
                (float) (-Math.sin(yaw) * Math.cos(pitch)),
                (float) -Math.sin(pitch),
                (float) (Math.cos(yaw) * Math.cos(pitch))};
    }

    /** Signed side of point (vx,vy,vz) against the plane through (px,py,pz) with normal (nx,ny,nz). */
    public static double signedSide(double nx, double ny, double nz,
                                    double px, double py, double pz,
                                    double vx, double vy, double vz) {
        // Positive on the side the normal points to. It equals the distance only when the normal
        // is a unit vector.
        return nx * (vx - px) + ny * (vy - py) + nz * (vz - pz);
    }

    /** Half-angle, in degrees, of the cone inside which anamorphFade reveals. */
    public static final float ANAMORPH_CUT = 35.0f;

    /** Reveal factor for point (px,py,pz) seen from eye (ex,ey,ez) against vanish point
     * (vx,vy,vz): 0 when the directions from eye and from vanish point differ by
     * ANAMORPH_CUT or more (or are degenerate), rising linearly in cosine to 1 as they align. */
    public static float anamorphFade(double ex, double ey, double ez,
                                     double px, double py, double pz,
                                     double vx, double vy, double vz) {
        double ax = px - ex, ay = py - ey, az = pz - ez;
        double bx = px - vx, by = py - vy, bz = pz - vz;
        double la = Math.sqrt(ax * ax + ay * ay + az * az);
        double lb = Math.sqrt(bx * bx + by * by + bz * bz);
        if (la < 1.0e-6 || lb < 1.0e-6) {
            return 0.0f;
        }
        double cos = (ax * bx + ay * by + az * bz) / (la * lb);
        // cos 35° ≈ 0.819, so an alignment cosine of 0.91 gives (0.91 - 0.819) / 0.181 ≈ 0.5.
        double floor = Math.cos(Math.toRadians(ANAMORPH_CUT));
        if (cos <= floor) {
            return 0.0f;
        }
        return (float) ((cos - floor) / (1.0 - floor));
    }
}
