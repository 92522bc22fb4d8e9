// Stand-in for Minecraft 1.20.1's net.minecraft.network.FriendlyByteBuf: only what Inkwright uses; not the real class.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** A netty buffer (every ByteBuf call goes to the wrapped source) with the game's own encodings on top. */
public class FriendlyByteBuf extends ByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** Host-internal: the wrapped buffer. */
    public ByteBuf source() {
        return source;
    }

    /** writeVarInt(value) */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** readVarInt() */
    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) == 128);
        return value;
    }

    /** writeVarLong(value) */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & -128L) != 0L) {
            writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    /** readVarLong() */
    public long m_130258_() {
        long value = 0L;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 128) == 128);
        return value;
    }

    /** writeUtf(text) */
    public FriendlyByteBuf m_130070_(String text) {
        return m_130072_(text, MAX_STRING_LENGTH);
    }

    /** writeUtf(text, maxLength) */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        // Only the character count is checked; the game also rejects a string whose UTF-8 bytes
        // exceed three times maxLength, throwing an EncoderException.
        if (text.length() > maxLength) {
            throw new EncoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readUtf(maxLength) */
    public String m_130136_(int maxLength) {
        int byteLength = m_130242_();
        if (byteLength > maxLength * 3) {
            throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + byteLength + " > " + maxLength * 3 + ")");
        }
        if (byteLength < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        String text = toString(readerIndex(), byteLength, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + byteLength);
        if (text.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    /** writeUUID(id) */
    public FriendlyByteBuf m_130077_(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUUID() */
    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    /** writeBlockPos(pos) */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        writeLong(pos.m_121878_());
        return this;
    }

    /** readBlockPos() */
    public BlockPos m_130135_() {
        return BlockPos.m_122022_(readLong());
    }

    /** writeResourceLocation(id) */
    public FriendlyByteBuf m_130085_(ResourceLocation id) {
        return m_130070_(id.toString());
    }

    /** readResourceLocation() */
    public ResourceLocation m_130281_() {
        return new ResourceLocation(m_130136_(MAX_STRING_LENGTH));
    }

    /** writeEnum(value) */
    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    /** readEnum(type) */
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[m_130242_()];
    }

    /** writeComponent(text): as its JSON form */
    public FriendlyByteBuf m_130083_(Component text) {
        return m_130072_(Component.Serializer.m_130703_(text), 262144);
    }

    /** readComponent() */
    public Component m_130238_() {
        return Component.Serializer.m_130701_(m_130136_(262144));
    }

    /** writeNbt(tag): a missing tag is written as an end tag */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        try (ByteBufOutputStream out = new ByteBufOutputStream(this)) {
            NbtIo.writeUnnamedTag(tag == null ? EndTag.f_128534_ : tag, out);
        } catch (IOException e) {
            throw new EncoderException(e);
        }
        return this;
    }

    /** readNbt(): null when an end tag was written */
    public CompoundTag m_130260_() {
        // Reads with no size limit, unlike the game, whose m_130260_ charges the read against an
        // NbtAccounter capped at 2097152 bytes.
        try (ByteBufInputStream in = new ByteBufInputStream(this)) {
            Tag tag = NbtIo.readUnnamedTag(in);
            if (tag == EndTag.f_128534_) return null;
            if (tag instanceof CompoundTag c) return c;
            throw new DecoderException("Not a compound tag: " + tag);
        } catch (IOException e) {
            throw new DecoderException(e);
        }
    }

    /** writeItem(stack): present flag, then the stack's saved tag */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        // The wire format differs from the game, which writes the item's registry id as a VarInt,
        // the count as one byte, then only the stack's own tag (or null), not the whole saved
        // compound.
        if (stack.m_41619_()) {
            writeBoolean(false);
        } else {
            writeBoolean(true);
            m_130079_(stack.m_41739_(new CompoundTag()));
        }
        return this;
    }

    /** readItem() */
    public ItemStack m_130267_() {
        // Mirrors the stub's writer, not the game's: the stack is rebuilt by m_41712_ from a full
        // saved compound, and a null compound gives the empty stack.
        if (!readBoolean()) return ItemStack.f_41583_;
        CompoundTag tag = m_130260_();
        return tag == null ? ItemStack.f_41583_ : ItemStack.m_41712_(tag);
    }

    /** writeByteArray(bytes) */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readByteArray(maxLength) */
    public byte[] m_130101_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength) throw new DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    /** writeVarIntArray(values) */
    public FriendlyByteBuf m_130089_(int[] values) {
        m_130130_(values.length);
        for (int v : values) m_130130_(v);
        return this;
    }

    /** readVarIntArray() */
    public int[] m_130100_() {
        return m_130116_(readableBytes());
    }

    /** readVarIntArray(maxLength) */
    public int[] m_130116_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength) throw new DecoderException("VarIntArray with size " + length + " is bigger than allowed " + maxLength);
        int[] values = new int[length];
        for (int i = 0; i < length; i++) values[i] = m_130242_();
        return values;
    }

    // ---- ByteBuf: everything below goes to the wrapped buffer ----

    @Override
    public boolean equals(java.lang.Object a0) {
        return source.equals(a0);
    }

    @Override
    public java.lang.String toString(int a0, int a1, java.nio.charset.Charset a2) {
        return source.toString(a0, a1, a2);
    }

    @Override
    public java.lang.String toString(java.nio.charset.Charset a0) {
        return source.toString(a0);
    }

    @Override
    public java.lang.String toString() {
        return source.toString();
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public int compareTo(io.netty.buffer.ByteBuf a0) {
        return source.compareTo(a0);
    }

    @Override
    public int indexOf(int a0, int a1, byte a2) {
        return source.indexOf(a0, a1, a2);
    }

    @Override
    public boolean getBoolean(int a0) {
        return source.getBoolean(a0);
    }

    @Override
    public byte getByte(int a0) {
        return source.getByte(a0);
    }

    @Override
    public short getShort(int a0) {
        return source.getShort(a0);
    }

    @Override
    public char getChar(int a0) {
        return source.getChar(a0);
    }

    @Override
    public int getInt(int a0) {
        return source.getInt(a0);
    }

    @Override
    public long getLong(int a0) {
        return source.getLong(a0);
    }

    @Override
    public float getFloat(int a0) {
        return source.getFloat(a0);
    }

    @Override
    public double getDouble(int a0) {
        return source.getDouble(a0);
    }

    @Override
    public ByteBuf clear() {
        source.clear();
        return this;
    }

    @Override
    public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) {
        source.getBytes(a0, a1, a2, a3);
        return this;
    }

    @Override
    public ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) {
        source.getBytes(a0, a1);
        return this;
    }

    @Override
    public ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException {
        source.getBytes(a0, a1, a2);
        return this;
    }

    @Override
    public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException {
        return source.getBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1) {
        source.getBytes(a0, a1);
        return this;
    }

    @Override
    public ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) {
        source.getBytes(a0, a1, a2);
        return this;
    }

    @Override
    public ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) {
        source.getBytes(a0, a1, a2, a3);
        return this;
    }

    @Override
    public ByteBuf getBytes(int a0, byte[] a1) {
        source.getBytes(a0, a1);
        return this;
    }

    @Override
    public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.getBytes(a0, a1, a2, a3);
    }

    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    @Override
    public byte[] array() {
        return source.array();
    }

    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    @Override
    public ByteBuf writeInt(int a0) {
        source.writeInt(a0);
        return this;
    }

    @Override
    public int readInt() {
        return source.readInt();
    }

    @Override
    public ByteBuf setBoolean(int a0, boolean a1) {
        source.setBoolean(a0, a1);
        return this;
    }

    @Override
    public ByteBuf setByte(int a0, int a1) {
        source.setByte(a0, a1);
        return this;
    }

    @Override
    public ByteBuf setChar(int a0, int a1) {
        source.setChar(a0, a1);
        return this;
    }

    @Override
    public ByteBuf setShort(int a0, int a1) {
        source.setShort(a0, a1);
        return this;
    }

    @Override
    public ByteBuf setInt(int a0, int a1) {
        source.setInt(a0, a1);
        return this;
    }

    @Override
    public ByteBuf setLong(int a0, long a1) {
        source.setLong(a0, a1);
        return this;
    }

    @Override
    public ByteBuf setFloat(int a0, float a1) {
        source.setFloat(a0, a1);
        return this;
    }

    @Override
    public ByteBuf setDouble(int a0, double a1) {
        source.setDouble(a0, a1);
        return this;
    }

    @Override
    public ByteBuf copy(int a0, int a1) {
        return source.copy(a0, a1);
    }

    @Override
    public ByteBuf copy() {
        return source.copy();
    }

    @Override
    public ByteBuf unwrap() {
        return source.unwrap();
    }

    @Override
    public int capacity() {
        return source.capacity();
    }

    @Override
    public ByteBuf capacity(int a0) {
        source.capacity(a0);
        return this;
    }

    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override
    public ByteBuf slice() {
        return source.slice();
    }

    @Override
    public ByteBuf slice(int a0, int a1) {
        return source.slice(a0, a1);
    }

    @Override
    public ByteBuf duplicate() {
        return source.duplicate();
    }

    @Override
    public java.nio.ByteOrder order() {
        return source.order();
    }

    @Override
    public ByteBuf order(java.nio.ByteOrder a0) {
        return source.order(a0);
    }

    @Override
    public ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) {
        source.readBytes(a0, a1, a2);
        return this;
    }

    @Override
    public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.readBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1) {
        source.readBytes(a0, a1);
        return this;
    }

    @Override
    public ByteBuf readBytes(byte[] a0, int a1, int a2) {
        source.readBytes(a0, a1, a2);
        return this;
    }

    @Override
    public ByteBuf readBytes(int a0) {
        return source.readBytes(a0);
    }

    @Override
    public ByteBuf readBytes(byte[] a0) {
        source.readBytes(a0);
        return this;
    }

    @Override
    public ByteBuf readBytes(io.netty.buffer.ByteBuf a0) {
        source.readBytes(a0);
        return this;
    }

    @Override
    public ByteBuf readBytes(java.nio.ByteBuffer a0) {
        source.readBytes(a0);
        return this;
    }

    @Override
    public ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException {
        source.readBytes(a0, a1);
        return this;
    }

    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException {
        return source.readBytes(a0, a1);
    }

    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }

    @Override
    public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.writeBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf writeBytes(io.netty.buffer.ByteBuf a0) {
        source.writeBytes(a0);
        return this;
    }

    @Override
    public ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1) {
        source.writeBytes(a0, a1);
        return this;
    }

    @Override
    public ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) {
        source.writeBytes(a0, a1, a2);
        return this;
    }

    @Override
    public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }

    @Override
    public ByteBuf writeBytes(java.nio.ByteBuffer a0) {
        source.writeBytes(a0);
        return this;
    }

    @Override
    public ByteBuf writeBytes(byte[] a0, int a1, int a2) {
        source.writeBytes(a0, a1, a2);
        return this;
    }

    @Override
    public ByteBuf writeBytes(byte[] a0) {
        source.writeBytes(a0);
        return this;
    }

    @Override
    public ByteBuf writeChar(int a0) {
        source.writeChar(a0);
        return this;
    }

    @Override
    public char readChar() {
        return source.readChar();
    }

    @Override
    public ByteBuf writeFloat(float a0) {
        source.writeFloat(a0);
        return this;
    }

    @Override
    public float readFloat() {
        return source.readFloat();
    }

    @Override
    public ByteBuf skipBytes(int a0) {
        source.skipBytes(a0);
        return this;
    }

    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    @Override
    public byte readByte() {
        return source.readByte();
    }

    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    @Override
    public short readShort() {
        return source.readShort();
    }

    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    @Override
    public long readLong() {
        return source.readLong();
    }

    @Override
    public double readDouble() {
        return source.readDouble();
    }

    @Override
    public ByteBuf writeBoolean(boolean a0) {
        source.writeBoolean(a0);
        return this;
    }

    @Override
    public ByteBuf writeByte(int a0) {
        source.writeByte(a0);
        return this;
    }

    @Override
    public ByteBuf writeShort(int a0) {
        source.writeShort(a0);
        return this;
    }

    @Override
    public ByteBuf writeLong(long a0) {
        source.writeLong(a0);
        return this;
    }

    @Override
    public ByteBuf writeDouble(double a0) {
        source.writeDouble(a0);
        return this;
    }

    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    @Override
    public boolean isReadable(int a0) {
        return source.isReadable(a0);
    }

    @Override
    public boolean isWritable(int a0) {
        return source.isWritable(a0);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public ByteBuf setIndex(int a0, int a1) {
        source.setIndex(a0, a1);
        return this;
    }

    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    @Override
    public io.netty.buffer.ByteBufAllocator alloc() {
        return source.alloc();
    }

    @Override
    public ByteBuf asReadOnly() {
        return source.asReadOnly();
    }

    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    @Override
    public ByteBuf readerIndex(int a0) {
        source.readerIndex(a0);
        return this;
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public ByteBuf writerIndex(int a0) {
        source.writerIndex(a0);
        return this;
    }

    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    @Override
    public int maxFastWritableBytes() {
        return source.maxFastWritableBytes();
    }

    @Override
    public ByteBuf markReaderIndex() {
        source.markReaderIndex();
        return this;
    }

    @Override
    public ByteBuf resetReaderIndex() {
        source.resetReaderIndex();
        return this;
    }

    @Override
    public ByteBuf markWriterIndex() {
        source.markWriterIndex();
        return this;
    }

    @Override
    public ByteBuf resetWriterIndex() {
        source.resetWriterIndex();
        return this;
    }

    @Override
    public ByteBuf discardReadBytes() {
        source.discardReadBytes();
        return this;
    }

    @Override
    public ByteBuf discardSomeReadBytes() {
        source.discardSomeReadBytes();
        return this;
    }

    @Override
    public int ensureWritable(int a0, boolean a1) {
        return source.ensureWritable(a0, a1);
    }

    @Override
    public ByteBuf ensureWritable(int a0) {
        source.ensureWritable(a0);
        return this;
    }

    @Override
    public short getUnsignedByte(int a0) {
        return source.getUnsignedByte(a0);
    }

    @Override
    public short getShortLE(int a0) {
        return source.getShortLE(a0);
    }

    @Override
    public int getUnsignedShort(int a0) {
        return source.getUnsignedShort(a0);
    }

    @Override
    public int getUnsignedShortLE(int a0) {
        return source.getUnsignedShortLE(a0);
    }

    @Override
    public int getMedium(int a0) {
        return source.getMedium(a0);
    }

    @Override
    public int getMediumLE(int a0) {
        return source.getMediumLE(a0);
    }

    @Override
    public int getUnsignedMedium(int a0) {
        return source.getUnsignedMedium(a0);
    }

    @Override
    public int getUnsignedMediumLE(int a0) {
        return source.getUnsignedMediumLE(a0);
    }

    @Override
    public int getIntLE(int a0) {
        return source.getIntLE(a0);
    }

    @Override
    public long getUnsignedInt(int a0) {
        return source.getUnsignedInt(a0);
    }

    @Override
    public long getUnsignedIntLE(int a0) {
        return source.getUnsignedIntLE(a0);
    }

    @Override
    public long getLongLE(int a0) {
        return source.getLongLE(a0);
    }

    @Override
    public float getFloatLE(int a0) {
        return source.getFloatLE(a0);
    }

    @Override
    public double getDoubleLE(int a0) {
        return source.getDoubleLE(a0);
    }

    @Override
    public java.lang.CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) {
        return source.getCharSequence(a0, a1, a2);
    }

    @Override
    public ByteBuf setShortLE(int a0, int a1) {
        source.setShortLE(a0, a1);
        return this;
    }

    @Override
    public ByteBuf setMedium(int a0, int a1) {
        source.setMedium(a0, a1);
        return this;
    }

    @Override
    public ByteBuf setMediumLE(int a0, int a1) {
        source.setMediumLE(a0, a1);
        return this;
    }

    @Override
    public ByteBuf setIntLE(int a0, int a1) {
        source.setIntLE(a0, a1);
        return this;
    }

    @Override
    public ByteBuf setLongLE(int a0, long a1) {
        source.setLongLE(a0, a1);
        return this;
    }

    @Override
    public ByteBuf setFloatLE(int a0, float a1) {
        source.setFloatLE(a0, a1);
        return this;
    }

    @Override
    public ByteBuf setDoubleLE(int a0, double a1) {
        source.setDoubleLE(a0, a1);
        return this;
    }

    @Override
    public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }

    @Override
    public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) {
        source.setBytes(a0, a1);
        return this;
    }

    @Override
    public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.setBytes(a0, a1, a2, a3);
    }

    @Override
    public ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1) {
        source.setBytes(a0, a1);
        return this;
    }

    @Override
    public ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) {
        source.setBytes(a0, a1, a2);
        return this;
    }

    @Override
    public ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) {
        source.setBytes(a0, a1, a2, a3);
        return this;
    }

    @Override
    public ByteBuf setBytes(int a0, byte[] a1) {
        source.setBytes(a0, a1);
        return this;
    }

    @Override
    public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) {
        source.setBytes(a0, a1, a2, a3);
        return this;
    }

    @Override
    public ByteBuf setZero(int a0, int a1) {
        source.setZero(a0, a1);
        return this;
    }

    @Override
    public int setCharSequence(int a0, java.lang.CharSequence a1, java.nio.charset.Charset a2) {
        return source.setCharSequence(a0, a1, a2);
    }

    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    @Override
    public int readMedium() {
        return source.readMedium();
    }

    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    @Override
    public float readFloatLE() {
        return source.readFloatLE();
    }

    @Override
    public double readDoubleLE() {
        return source.readDoubleLE();
    }

    @Override
    public ByteBuf readSlice(int a0) {
        return source.readSlice(a0);
    }

    @Override
    public ByteBuf readRetainedSlice(int a0) {
        return source.readRetainedSlice(a0);
    }

    @Override
    public java.lang.CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) {
        return source.readCharSequence(a0, a1);
    }

    @Override
    public ByteBuf writeShortLE(int a0) {
        source.writeShortLE(a0);
        return this;
    }

    @Override
    public ByteBuf writeMedium(int a0) {
        source.writeMedium(a0);
        return this;
    }

    @Override
    public ByteBuf writeMediumLE(int a0) {
        source.writeMediumLE(a0);
        return this;
    }

    @Override
    public ByteBuf writeIntLE(int a0) {
        source.writeIntLE(a0);
        return this;
    }

    @Override
    public ByteBuf writeLongLE(long a0) {
        source.writeLongLE(a0);
        return this;
    }

    @Override
    public ByteBuf writeFloatLE(float a0) {
        source.writeFloatLE(a0);
        return this;
    }

    @Override
    public ByteBuf writeDoubleLE(double a0) {
        source.writeDoubleLE(a0);
        return this;
    }

    @Override
    public ByteBuf writeZero(int a0) {
        source.writeZero(a0);
        return this;
    }

    @Override
    public int writeCharSequence(java.lang.CharSequence a0, java.nio.charset.Charset a1) {
        return source.writeCharSequence(a0, a1);
    }

    @Override
    public int bytesBefore(byte a0) {
        return source.bytesBefore(a0);
    }

    @Override
    public int bytesBefore(int a0, byte a1) {
        return source.bytesBefore(a0, a1);
    }

    @Override
    public int bytesBefore(int a0, int a1, byte a2) {
        return source.bytesBefore(a0, a1, a2);
    }

    @Override
    public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByte(a0, a1, a2);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor a0) {
        return source.forEachByte(a0);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor a0) {
        return source.forEachByteDesc(a0);
    }

    @Override
    public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByteDesc(a0, a1, a2);
    }

    @Override
    public ByteBuf retainedSlice(int a0, int a1) {
        // The new slice from the source is dropped and this buffer is returned, unlike the game,
        // which returns the source's retained slice; the retain still happens on the source.
        source.retainedSlice(a0, a1);
        return this;
    }

    @Override
    public ByteBuf retainedSlice() {
        // The new slice from the source is dropped and this buffer is returned, unlike the game,
        // which returns the source's retained slice; the retain still happens on the source.
        source.retainedSlice();
        return this;
    }

    @Override
    public ByteBuf retainedDuplicate() {
        // The new duplicate from the source is dropped and this buffer is returned, unlike the
        // game, which returns the source's retained duplicate; the retain still happens on the
        // source.
        source.retainedDuplicate();
        return this;
    }

    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer(int a0, int a1) {
        return source.nioBuffer(a0, a1);
    }

    @Override
    public java.nio.ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    @Override
    public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) {
        return source.internalNioBuffer(a0, a1);
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) {
        return source.nioBuffers(a0, a1);
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    @Override
    public boolean isContiguous() {
        return source.isContiguous();
    }

    @Override
    public ByteBuf asByteBuf() {
        return source.asByteBuf();
    }

    @Override
    public ByteBuf retain() {
        source.retain();
        return this;
    }

    @Override
    public ByteBuf retain(int a0) {
        source.retain(a0);
        return this;
    }

    @Override
    public ByteBuf touch(java.lang.Object a0) {
        source.touch(a0);
        return this;
    }

    @Override
    public ByteBuf touch() {
        source.touch();
        return this;
    }

    @Override
    public boolean release(int a0) {
        return source.release(a0);
    }

    @Override
    public boolean release() {
        return source.release();
    }

    @Override
    public int refCnt() {
        return source.refCnt();
    }
}
