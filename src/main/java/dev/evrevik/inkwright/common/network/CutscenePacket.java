package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.cutscene.ClientCutscene;
import dev.evrevik.inkwright.common.cutscene.Scene;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The show, beginning and ending, as one packet.
 *
 * <p>The scene is {@link Scene#NONE} to end it; the other fields are then
 * reset to empty values.
 *
 * <p>The anchors travel as doubles.
 *
 * <p>{@code subjectId} is the entity the scene is about, or -1 for none.
 */
public class CutscenePacket {

    /** Anchors and ticks, bounded on read. */
    public static final int MAX_ANCHORS = 8;
    public static final int MAX_TICKS = 600;

    /** The largest absolute coordinate an anchor may have. */
    public static final double MAX_COORD = 3.0e7;

    private final Scene scene;
    private final int seq;
    private final int subjectId;
    private final Vec3[] anchors;
    private final int ticks;

    /** The anchors are copied so the packet cannot be changed through the caller's array. */
    public CutscenePacket(Scene scene, int seq, int subjectId, Vec3[] anchors, int ticks) {
        this.scene = scene;
        this.seq = seq;
        this.subjectId = subjectId;
        // Null anchors become an empty array. The constructor checks nothing; only decoding
        // validates.
        this.anchors = anchors == null ? new Vec3[0] : anchors.clone();
        this.ticks = ticks;
    }

    /** The packet that ends whatever is playing. */
    public static CutscenePacket stop(int seq) {
        return new CutscenePacket(Scene.NONE, seq, -1, new Vec3[0], 0);
    }

    public CutscenePacket(FriendlyByteBuf buf) {
        Scene decodedScene = Scene.byWire(buf.readUnsignedByte());
        int decodedSeq = buf.m_130242_();
        // The subject goes on the wire shifted by one so that none is 0. A subject of -1 sends 0,
        // and 41 sends 42.
        int decodedSubject = buf.m_130242_() - 1;
        int declaredAnchors = buf.m_130242_();

        boolean degraded = decodedScene == Scene.NONE;
        Vec3[] decodedAnchors = new Vec3[0];
        int decodedTicks = 0;

        // An out-of-range anchor count stops reading there. No anchors or ticks are taken, so the
        // result is a stop.
        if (declaredAnchors < 0 || declaredAnchors > MAX_ANCHORS) {
            degraded = true;
        } else {
            decodedAnchors = new Vec3[declaredAnchors];
            for (int i = 0; i < declaredAnchors; i++) {
                decodedAnchors[i] = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            }
            // Ticks above 600 clamp to 600. Zero or less turns the packet into a stop.
            decodedTicks = Mth.m_14045_(buf.m_130242_(), 0, MAX_TICKS);
        }

        // Any failed check yields a stop, but the decoded seq is kept even then.
        if (degraded || decodedTicks <= 0 || !valid(decodedScene, decodedAnchors)) {
            this.scene = Scene.NONE;
            this.seq = decodedSeq;
            this.subjectId = -1;
            this.anchors = new Vec3[0];
            this.ticks = 0;
        } else {
            this.scene = decodedScene;
            this.seq = decodedSeq;
            this.subjectId = Math.max(-1, decodedSubject);
            this.anchors = decodedAnchors;
            this.ticks = decodedTicks;
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(this.scene.wire());
        buf.m_130130_(this.seq);
        // Any subjectId below -1 is sent as 0 and so reads back as -1.
        buf.m_130130_(Math.max(0, this.subjectId + 1));
        buf.m_130130_(this.anchors.length);
        for (Vec3 a : this.anchors) {
            buf.writeDouble(a.f_82479_);
            buf.writeDouble(a.f_82480_);
            buf.writeDouble(a.f_82481_);
        }
        buf.m_130130_(this.ticks);
    }

    public void handle(Supplier<NetworkEvent.Context> supp) {
        NetworkEvent.Context ctx = supp.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientCutscene.accept(this)));
        ctx.setPacketHandled(true);
    }

    /**
     * A real scene with at least as many anchors as it needs, no more than
     * {@link #MAX_ANCHORS}, each present and within {@link #MAX_COORD}.
     */
    public static boolean valid(Scene scene, Vec3[] a) {
        if (scene == null || scene == Scene.NONE || a == null || a.length < scene.anchors() || a.length > MAX_ANCHORS) {
            return false;
        }
        for (Vec3 p : a) {
            // NaN fails both comparisons in inside, so NaN coordinates are rejected along with
            // infinities and anything past 3.0e7.
            if (p == null || !inside(p.f_82479_) || !inside(p.f_82480_) || !inside(p.f_82481_)) {
                return false;
            }
        }
        return true;
    }

    private static boolean inside(double v) {
        return v >= -MAX_COORD && v <= MAX_COORD;
    }

    public Scene scene() {
        return this.scene;
    }

    public int seq() {
        return this.seq;
    }

    public int subjectId() {
        return this.subjectId;
    }

    public Vec3[] anchors() {
        // Returns a copy, so callers cannot change the packet's anchors.
        return this.anchors.clone();
    }

    public int ticks() {
        return this.ticks;
    }

    public boolean isStop() {
        return this.scene == Scene.NONE;
    }
}
