package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.vfx.VfxClient;

import java.util.Arrays;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Network transport for the data-driven VFX system.
 *
 * <p>One packet carries every {@link Action}: playing and controlling effects by id,
 * and addressing one running effect instance by its handle. Everything received is
 * passed to {@link VfxClient#handle} on the client.
 */
public class VfxPacket {

    public enum Action {
        PLAY,
        LOOP,
        STOP,
        STOP_ALL,
        RELOAD,
        EDIT,
        LIST,
        STOP_HANDLE, //stop ONE running effect by its instance handle
        KILL_HANDLE,
        STAND,
        INPUT        //set ONE live input on a running effect: the value rides inputs[index],
                     // the other slots stay absent (NaN)
    }

    private final Action action;
    private final String id;        // effect id
    private final double x, y, z;   // emission origin, or the offset when following an entity
    private final float yaw;        // facing in degrees
    private final float pitch;
    private final long seed;
    private final int entity;        // entity id to follow, -1 = none
    private final int handle;        // effect instance handle
    private final float scale;       // size multiplier, 1.0 by default
    private final int flags;         // bit flags, see the constants below
    private final String caster;     // caster name, "" = none

    //Standing state: the effect's starting age and up to four live inputs. On the wire
    //each present input sets one bit of a four-bit mask and only present values follow.
    private int age;                //ticks already played
    /**
     * Age and inputs are not final. They are set only after construction, by withStanding or keep.
     */
    @Nullable private float[] inputs; //four input slots, NaN = not present

    public VfxPacket(Action action, String id, Vec3 at, float yaw, float pitch, long seed) {
        this(action, id, at, yaw, pitch, seed, -1, 0, 1.0f, 0);
    }

    public VfxPacket(Action action, String id, Vec3 at, float yaw, float pitch, long seed,
                     int entity, int handle, float scale, int flags) {
        this(action, id, at, yaw, pitch, seed, entity, handle, scale, flags, "");
    }

    public VfxPacket(Action action, String id, Vec3 at, float yaw, float pitch, long seed,
                     int entity, int handle, float scale, int flags, String caster) {
        this.action = action;
        // Id and caster are never null after construction, so encode always has a string to write.
        this.id = id == null ? "" : id;
        // A null position is sent as the origin 0, 0, 0.
        this.x = at == null ? 0 : at.f_82479_;
        this.y = at == null ? 0 : at.f_82480_;
        this.z = at == null ? 0 : at.f_82481_;
        this.yaw = yaw;
        this.pitch = pitch;
        this.seed = seed;
        this.entity = entity;
        this.handle = handle;
        this.scale = scale;
        this.flags = flags;
        this.caster = caster == null ? "" : caster;
    }

    public String caster() {
        return caster;
    }

    /** The packet's starting age and the input snapshot; 0 / null = not standing. */
    public int age() {
        return age;
    }

    @Nullable
    public float[] inputs() {
        // A clone is returned, so callers cannot change the packet's inputs.
        return inputs == null ? null : inputs.clone();
    }

    /**
     * This packet, carrying the given standing (age, inputs) — everything else as-is.
     * The age is clamped to at least 0, the inputs are copied to four slots and null
     * means no inputs.
     */
    public VfxPacket withStanding(int age, @Nullable float[] inputs) {
        VfxPacket out = new VfxPacket(action, id, at(), yaw, pitch, seed, entity, handle, scale, flags, caster);
        // Negative ages become 0 before going out as a var-int.
        out.age = Math.max(0, age);
        // Shorter arrays are padded with 0, not NaN, and padded slots count as present. {1, 2}
        // becomes {1, 2, 0, 0} and sends all four. Longer arrays are cut to four.
        out.inputs = inputs == null ? null : Arrays.copyOf(inputs, 4);
        return out;
    }

    /** An INPUT packet setting one of the four inputs; any other slot stays absent. */
    public static VfxPacket input(String id, int handle, int index, float value) {
        float[] in = {Float.NaN, Float.NaN, Float.NaN, Float.NaN};
        // With an index outside 0..3 every slot stays NaN. The mask is then 0, and the client
        // receives null inputs.
        if (index >= 0 && index < 4) in[index] = value;
        return handle(Action.INPUT, id, handle).withStanding(0, in);
    }

    public static VfxPacket play(String id, Vec3 at, float yaw, float pitch, long seed) {
        return new VfxPacket(Action.PLAY, id, at, yaw, pitch, seed);
    }

    public static VfxPacket play(String id, Vec3 at, float yaw, float pitch, long seed, String caster) {
        return new VfxPacket(Action.PLAY, id, at, yaw, pitch, seed, -1, 0, 1.0f, 0, caster);
    }

    /** With a scale, flags and caster name. */
    public static VfxPacket play(String id, Vec3 at, float yaw, float pitch, long seed, float scale, int flags, String caster) {
        return new VfxPacket(Action.PLAY, id, at, yaw, pitch, seed, -1, 0, scale, flags, caster);
    }

    /** A world-pinned play with a scale and an instance handle. */
    public static VfxPacket play(String id, Vec3 at, float yaw, float pitch, long seed, float scale, int handle) {
        return new VfxPacket(Action.PLAY, id, at, yaw, pitch, seed, -1, handle, scale, 0);
    }

    /** Plays anchored to an entity; {@code offset} travels in the position fields and FOLLOW is always set. */
    public static VfxPacket follow(String id, int entity, Vec3 offset, float yaw, float pitch, long seed, float scale, int handle, int flags) {
        return follow(id, entity, offset, yaw, pitch, seed, scale, handle, flags, "");
    }

    /** {@code caster} names the caster ("" = none). */
    public static VfxPacket follow(String id, int entity, Vec3 offset, float yaw, float pitch, long seed, float scale, int handle, int flags, String caster) {
        // FOLLOW is OR-ed in whatever flags the caller passes.
        return new VfxPacket(Action.PLAY, id, offset, yaw, pitch, seed, entity, handle, scale, flags | FOLLOW, caster);
    }

    public VfxPacket withCaster(String caster) {
        // Unlike withFlags, this rebuild leaves age at 0 and inputs null.
        return new VfxPacket(action, id, at(), yaw, pitch, seed, entity, handle, scale, flags, caster);
    }

    /** This packet with more flags OR-ed in, standing state kept. */
    public VfxPacket withFlags(int more) {
        return new VfxPacket(action, id, new Vec3(x, y, z), yaw, pitch, seed, entity, handle, scale,
                flags | more, caster).keep(this);
    }

    /** Carry the standing fields a rebuild would otherwise drop. */
    private VfxPacket keep(VfxPacket from) {
        this.age = from.age;
        // The array is shared, not copied. This packet never writes into it, and inputs() hands
        // out clones.
        this.inputs = from.inputs;
        return this;
    }

    /** A control aimed at one effect instance handle. */
    public static VfxPacket handle(Action action, String id, int handle) {
        // Handle controls carry a zero origin, facing and seed, no entity, and scale 1.
        return new VfxPacket(action, id, Vec3.f_82478_, 0f, 0f, 0L, -1, handle, 1.0f, 0);
    }

    /** (yaw, pitch) in degrees from a look direction; (0, 0) for a near-zero vector. */
    public static float[] yawPitchOf(Vec3 direction) {
        // A squared length under 1e-8 (length under 1e-4) is treated as no direction, so a zero
        // vector is never normalized.
        if (direction.m_82556_() < 1e-8) return new float[]{0f, 0f};
        Vec3 d = direction.m_82541_();
        // Clamping y keeps rounding just past ±1 from making asin return NaN. Straight up, (0, 1,
        // 0), gives pitch -90. (1, 0, 0) gives yaw -90.
        float pitch = (float) Math.toDegrees(-Math.asin(Math.max(-1.0, Math.min(1.0, d.f_82480_))));
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        return new float[]{yaw, pitch};
    }

    /** The unit look vector for a (yaw, pitch) in degrees — the inverse of {@link #yawPitchOf}. */
    public static Vec3 forwardOf(float yaw, float pitch) {
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        // forwardOf(-90, 0) gives (1, 0, 0) and forwardOf(0, -90) gives (0, 1, 0), matching
        // yawPitchOf.
        return new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    /** This packet re-aimed at another base action, everything else carried. */
    public VfxPacket withAction(Action other) {
        // This rebuild also leaves age at 0 and inputs null.
        return new VfxPacket(other, id, at(), yaw, pitch, seed, entity, handle, scale, flags, caster);
    }

    /** This packet with the ANNOUNCE flag set. */
    public VfxPacket announced() {
        // Age and inputs are not carried here either.
        return new VfxPacket(action, id, at(), yaw, pitch, seed, entity, handle, scale, flags | ANNOUNCE, caster);
    }

    public static VfxPacket of(Action action, String id) {
        return new VfxPacket(action, id, Vec3.f_82478_, 0f, 0f, 0L);
    }

    public VfxPacket(FriendlyByteBuf buffer) {
        this.action = buffer.m_130066_(Action.class);
        this.id = buffer.m_130136_(128);
        this.x = buffer.readDouble();
        this.y = buffer.readDouble();
        this.z = buffer.readDouble();
        this.yaw = buffer.readFloat();
        this.pitch = buffer.readFloat();
        this.seed = buffer.readLong();
        this.entity = buffer.m_130242_();
        // The handle always takes four bytes. The entity is a var-int, so -1 for none costs five.
        this.handle = buffer.readInt();
        this.scale = buffer.readFloat();
        // Masking with 0xFF keeps SPLIT (bit 7) from reading back as a negative flags value.
        this.flags = buffer.readByte() & 0xFF;
        this.caster = buffer.m_130136_(128);
        this.age = buffer.m_130242_();
        // Only the low four bits are a mask. Present values follow in slot order 0 to 3.
        int mask = buffer.readByte() & 0x0F;
        if (mask != 0) {
            inputs = new float[]{Float.NaN, Float.NaN, Float.NaN, Float.NaN};
            for (int i = 0; i < 4; i++) {
                if ((mask & (1 << i)) != 0) inputs[i] = buffer.readFloat();
            }
        }
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130068_(action);
        buffer.m_130072_(id, 128);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(yaw);
        buffer.writeFloat(pitch);
        buffer.writeLong(seed);
        buffer.m_130130_(entity);
        buffer.writeInt(handle);
        buffer.writeFloat(scale);
        buffer.writeByte(flags);
        buffer.m_130072_(caster, 128);
        buffer.m_130130_(age);
        int mask = 0;
        if (inputs != null) {
            // NaN slots are left out, so NaN cannot be sent as a real value. {NaN, 0.5, NaN, NaN}
            // gives mask 0b0010 and one float.
            for (int i = 0; i < 4; i++) if (!Float.isNaN(inputs[i])) mask |= 1 << i;
        }
        buffer.writeByte(mask);
        // This must write exactly the slots the mask claims, in the same order the reader expects.
        for (int i = 0; i < 4; i++) if ((mask & (1 << i)) != 0) buffer.writeFloat(inputs[i]);
    }

    public Action action() {
        return action;
    }

    public String id() {
        return id;
    }

    public Vec3 at() {
        return new Vec3(x, y, z);
    }

    public float yaw() {
        return yaw;
    }

    public float pitch() {
        return pitch;
    }

    public long seed() {
        return seed;
    }

    public int entity() {
        return entity;
    }

    public int handle() {
        return handle;
    }

    public float scale() {
        return scale;
    }

    public int flags() {
        return flags;
    }

    /** Marks an announced effect (see {@link #announced()}). */
    public static final int ANNOUNCE = 1 << 2;

    public static final int CARRIED = 1 << 3;

    public static final int FOLLOW_ROTATION = 1 << 4;

    public static final int AMPLIFIED = 1 << 5;

    public static final int EXTENDED = 1 << 6;

    public static final int SPLIT = 1 << 7;

    /** AMPLIFIED, EXTENDED and SPLIT as one mask. */
    public static final int TEMPERS = AMPLIFIED | EXTENDED | SPLIT;

    /** Play the effect anchored to the packet's entity; always set by {@code follow}. */
    public static final int FOLLOW = 1;

    /**
     * Flags now use bits 0 through 7, the whole byte written on the wire. A flag at bit 8 or above
     * would be lost in transit.
     */
    public static final int DIE_WITH_ENTITY = 1 << 1;

    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The whole packet, standing state included, is passed to the client on the main thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> VfxClient.handle(this)));
        context.setPacketHandled(true);
    }
}
