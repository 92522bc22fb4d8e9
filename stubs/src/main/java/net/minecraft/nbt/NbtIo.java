// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtIo: only what Inkwright uses; not the real class.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** The binary NBT format for real: a named root compound, optionally gzip-compressed. */
public class NbtIo {
    public static CompoundTag readCompressed(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readCompressed(in);
        }
    }

    public static CompoundTag readCompressed(InputStream in) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))));
    }

    public static void writeCompressed(CompoundTag tag, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.close();
    }

    public static void write(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            write(tag, out);
        }
    }

    public static CompoundTag read(File file) throws IOException {
        if (!file.exists()) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return read(in);
        }
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        writeUnnamedTag(tag, out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        Tag tag = readUnnamedTag(in);
        if (tag instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }

    /** A tag with its id and an empty name (the root form). */
    public static void writeUnnamedTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.m_7060_());
        if (tag.m_7060_() != 0) {
            out.writeUTF("");
            tag.writePayload(out);
        }
    }

    public static Tag readUnnamedTag(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type == 0) return EndTag.f_128534_;
        in.readUTF();
        // An IOException from the payload reaches the caller as is, unlike the game, which wraps a
        // load failure in a ReportedException carrying a crash report.
        return readPayload(type, in, 0);
    }

    static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        return switch (type) {
            case 0 -> EndTag.f_128534_;
            case 1 -> ByteTag.readPayload(in);
            case 2 -> ShortTag.readPayload(in);
            case 3 -> IntTag.readPayload(in);
            case 4 -> LongTag.readPayload(in);
            case 5 -> FloatTag.readPayload(in);
            case 6 -> DoubleTag.readPayload(in);
            case 7 -> ByteArrayTag.readPayload(in);
            case 8 -> StringTag.readPayload(in);
            case 9 -> ListTag.readPayload(in, depth);
            case 10 -> CompoundTag.readPayload(in, depth);
            case 11 -> IntArrayTag.readPayload(in);
            case 12 -> LongArrayTag.readPayload(in);
            default -> throw new IOException("Unknown NBT tag type " + type);
        };
    }
}
