package dev.evrevik.inkwright.common.network;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.spell.CastByDrawing;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * From player to server: the strokes drawn for a cast, finished (or handed in
 * half-done, which is the same thing).
 *
 * <p>The figure rides as polylines. The bounds below exist to stop a malformed
 * packet from being a hole in the server; the stroke reading and writing is
 * shared with other packets, so the wire format is defined only here.
 */
public class CastStrokesPacket {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int MAX_STROKES = 64;
    /**
     * Package-private so other packets share this wire format. The worst case for one cast is 13
     * groups (figure, 8 marks, 4 provisos) of 64 × 64 × 8 bytes, 425984 bytes of floats.
     */
    static final int MAX_POINTS = 64;

    /** The most marking groups read or written per cast. */
    static final int MAX_MARKS = 8;

    /** The most proviso groups read or written per cast. */
    static final int MAX_PROVISO_MARKS = 4;

    private final List<Stroke> figure;

    /** Each marking its own stroke group. */
    private final List<List<Stroke>> marks;

    /** The provisos spoken beside the figure, each its own stroke group in the order they were added. */
    private final List<List<Stroke>> provisoMarks;

    public CastStrokesPacket(List<Stroke> figure, List<List<Stroke>> marks, List<List<Stroke>> provisoMarks) {
        this.figure = figure;
        this.marks = marks;
        this.provisoMarks = provisoMarks;
    }

    /**
     * The wire order is figure, marks, provisos. encode must keep the same order or every later
     * field is misread.
     */
    public CastStrokesPacket(FriendlyByteBuf buf) {
        this.figure = readStrokes(buf);
        this.marks = readMarks(buf, MAX_MARKS);
        this.provisoMarks = readMarks(buf, MAX_PROVISO_MARKS);
    }

    public void encode(FriendlyByteBuf buf) {
        writeStrokes(buf, figure);
        writeMarks(buf, marks, MAX_MARKS);
        writeMarks(buf, provisoMarks, MAX_PROVISO_MARKS);
    }

    /** Reads a varint-counted run of mark groups, clamped to {@code cap}. */
    static List<List<Stroke>> readMarks(FriendlyByteBuf buf, int cap) {
        // Groups that read back empty are dropped. The list can be shorter than the count, so
        // indexes need not match the sender's.
        int markCount = Mth.m_14045_(buf.m_130242_(), 0, cap);
        List<List<Stroke>> read = new ArrayList<>(markCount);
        for (int i = 0; i < markCount; i++) {
            List<Stroke> mark = readStrokes(buf);
            if (!mark.isEmpty()) read.add(mark);
        }
        return read;
    }

    /** Writes a run of mark groups, capped to {@code cap}. */
    static void writeMarks(FriendlyByteBuf buf, List<List<Stroke>> marks, int cap) {
        int markCount = Math.min(marks.size(), cap);
        buf.m_130130_(markCount);
        for (int i = 0; i < markCount; i++) writeStrokes(buf, marks.get(i));
    }

    /**
     * Reads one group. Malformed input is clamped rather than trusted, as it
     * always is from a client. A stroke with fewer than two points is dropped
     * here: strokes are not points.
     */
    static List<Stroke> readStrokes(FriendlyByteBuf buf) {
        int count = Mth.m_14045_(buf.m_130242_(), 0, MAX_STROKES);
        List<Stroke> strokes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int pointCount = Mth.m_14045_(buf.m_130242_(), 0, MAX_POINTS);
            float[] points = new float[pointCount * 2];
            for (int p = 0; p < pointCount; p++) {
                points[p * 2] = buf.readFloat();
                points[p * 2 + 1] = buf.readFloat();
            }
            // A short stroke's floats were consumed before it is dropped, so the next count is
            // read from the right place.
            if (pointCount >= 2) strokes.add(Stroke.polyline(points));
        }
        return strokes;
    }

    static void writeStrokes(FriendlyByteBuf buf, List<Stroke> strokes) {
        // Same caps as the read clamps, so a packet written here never trips them. Longer input
        // keeps only the first 64 strokes and the first 64 points of each.
        int count = Math.min(strokes.size(), MAX_STROKES);
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            Stroke stroke = strokes.get(i);
            int pointCount = Math.min(stroke.size(), MAX_POINTS);
            buf.m_130130_(pointCount);
            for (int p = 0; p < pointCount; p++) {
                buf.writeFloat(stroke.x(p));
                buf.writeFloat(stroke.y(p));
            }
        }
    }

    public void handle(Supplier<NetworkEvent.Context> supp) {
        NetworkEvent.Context ctx = supp.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // A missing sender or a level that is not a ServerLevel ends the work with nothing
            // done.
            if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;
            // A throttled cast is dropped without telling the player.
            if (Throttle.tooSoon(player, 10)) return;
            try {
                CastByDrawing.cast(
                        level, player, player.m_21205_(), figure, marks, provisoMarks);
            } catch (Exception failure) {
                LOGGER.error("Inkwright: a cast by {} threw. The spell did nothing.", player.m_36316_().getName(), failure);
                player.m_5661_(Component.m_237115_("message.inkwright.figure.faulted"), false);
            }
        });
        ctx.setPacketHandled(true);
    }
}
