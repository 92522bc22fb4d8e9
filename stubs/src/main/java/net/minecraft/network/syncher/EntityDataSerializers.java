// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.EntityDataSerializers: only what Inkwright uses; not the real class.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.Rotations;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import org.joml.Vector3f;

/**
 * In the real class each serializer is also registered under a network id in a static block; these
 * constants are never registered.
 */
public class EntityDataSerializers {
    /** BYTE */
    public static final EntityDataSerializer<Byte> f_135027_ = new EntityDataSerializer<>() {
        public void m_6856_(FriendlyByteBuf buf, Byte v) { buf.writeByte(v); }
        public Byte m_6709_(FriendlyByteBuf buf) { return buf.readByte(); }
    };
    /** INT */
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() {
        public void m_6856_(FriendlyByteBuf buf, Integer v) { buf.m_130130_(v); }
        public Integer m_6709_(FriendlyByteBuf buf) { return buf.m_130242_(); }
    };
    /** LONG */
    public static final EntityDataSerializer<Long> f_244073_ = new EntityDataSerializer<>() {
        public void m_6856_(FriendlyByteBuf buf, Long v) { buf.m_130103_(v); }
        public Long m_6709_(FriendlyByteBuf buf) { return buf.m_130258_(); }
    };
    /** FLOAT */
    public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>() {
        public void m_6856_(FriendlyByteBuf buf, Float v) { buf.writeFloat(v); }
        public Float m_6709_(FriendlyByteBuf buf) { return buf.readFloat(); }
    };
    /** STRING */
    public static final EntityDataSerializer<String> f_135030_ = new EntityDataSerializer<>() {
        public void m_6856_(FriendlyByteBuf buf, String v) { buf.m_130070_(v); }
        public String m_6709_(FriendlyByteBuf buf) { return buf.m_130136_(FriendlyByteBuf.MAX_STRING_LENGTH); }
    };
    /** BOOLEAN */
    public static final EntityDataSerializer<Boolean> f_135035_ = new EntityDataSerializer<>() {
        public void m_6856_(FriendlyByteBuf buf, Boolean v) { buf.writeBoolean(v); }
        public Boolean m_6709_(FriendlyByteBuf buf) { return buf.readBoolean(); }
    };
    /** ROTATIONS */
    public static final EntityDataSerializer<Rotations> f_135037_ = new EntityDataSerializer<>() {
        public void m_6856_(FriendlyByteBuf buf, Rotations v) {
            buf.writeFloat(v.m_123156_());
            buf.writeFloat(v.m_123157_());
            buf.writeFloat(v.m_123158_());
        }

        public Rotations m_6709_(FriendlyByteBuf buf) { return new Rotations(buf.readFloat(), buf.readFloat(), buf.readFloat()); }
    };
    /** OPTIONAL_UUID */
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = new EntityDataSerializer<>() {
        public void m_6856_(FriendlyByteBuf buf, Optional<UUID> v) {
            buf.writeBoolean(v.isPresent());
            v.ifPresent(buf::m_130077_);
        }

        public Optional<UUID> m_6709_(FriendlyByteBuf buf) {
            return buf.readBoolean() ? Optional.of(buf.m_130259_()) : Optional.empty();
        }
    };
    /** COMPOUND_TAG */
    public static final EntityDataSerializer<CompoundTag> f_135042_ = new EntityDataSerializer<>() {
        public void m_6856_(FriendlyByteBuf buf, CompoundTag v) { buf.m_130079_(v); }
        public CompoundTag m_6709_(FriendlyByteBuf buf) { return buf.m_130260_(); }
    };
    /** VECTOR3 */
    public static final EntityDataSerializer<Vector3f> f_268676_ = new EntityDataSerializer<>() {
        public void m_6856_(FriendlyByteBuf buf, Vector3f v) {
            buf.writeFloat(v.x());
            buf.writeFloat(v.y());
            buf.writeFloat(v.z());
        }

        public Vector3f m_6709_(FriendlyByteBuf buf) { return new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()); }
    };
}
