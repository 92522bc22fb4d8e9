/*
 * Carries a finished carving from player to server: one figure stroke group, then a varint count
 * of mark groups. Each group is a varint stroke count, and each stroke is a varint point count
 * followed by x,y float pairs. Counts are clamped on read and capped on write, and handle queues
 * Carving.finish behind a throttle check. Any exception is logged and reported with the faulted
 * message key.
 */
package dev.evrevik.inkwright.common.network;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.crest.Carving;
import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * From player to server: the strokes of a finished carving, the whole figure
 * plus its marked regions. Uses the same polyline wire format as
 * {@link CastStrokesPacket}, with counts clamped on read.
 */
public class CarveStrokesPacket {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int MAX_STROKES = 64;
    private static final int MAX_POINTS = 64;

    /** The most mark groups read or written per carving. */
    private static final int MAX_MARKS = 8;

    private final List<Stroke> figure;
    private final List<List<Stroke>> marks;

    public CarveStrokesPacket(List<Stroke> figure, List<List<Stroke>> marks) {
        this.figure = figure;
        this.marks = marks;
    }

    public CarveStrokesPacket(FriendlyByteBuf buf) {
        this.figure = readStrokes(buf);
        // Clamping to 0..MAX_MARKS means a declared count of 50 reads only 8 groups, and a
        // negative count reads none.
        int markCount = Mth.m_14045_(buf.m_130242_(), 0, MAX_MARKS);
        List<List<Stroke>> marks = new ArrayList<>(markCount);
        for (int i = 0; i < markCount; i++) {
            List<Stroke> mark = readStrokes(buf);
            // A group left empty after short strokes are dropped is skipped, so marks can be
            // shorter than markCount.
            if (!mark.isEmpty()) marks.add(mark);
        }
        this.marks = marks;
    }

    public void encode(FriendlyByteBuf buf) {
        writeStrokes(buf, figure);
        int markCount = Math.min(marks.size(), MAX_MARKS);
        buf.m_130130_(markCount);
        for (int i = 0; i < markCount; i++) writeStrokes(buf, marks.get(i));
    }

    private static List<Stroke> readStrokes(FriendlyByteBuf buf) {
        // A declared count of 100 strokes becomes 64. Any remaining bytes are not read by this
        // packet.
        int count = Mth.m_14045_(buf.m_130242_(), 0, MAX_STROKES);
        List<Stroke> strokes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int pointCount = Mth.m_14045_(buf.m_130242_(), 0, MAX_POINTS);
            float[] points = new float[pointCount * 2];
            // Every declared point's floats are read even when the stroke is dropped afterwards,
            // which keeps the next count aligned in the stream.
            for (int p = 0; p < pointCount; p++) {
                points[p * 2] = buf.readFloat();
                points[p * 2 + 1] = buf.readFloat();
            }
            // A one-point stroke uses up its two floats but is not kept, so each stroke in the
            // list has at least two points.
            if (pointCount >= 2) strokes.add(Stroke.polyline(points));
        }
        return strokes;
    }

    private static void writeStrokes(FriendlyByteBuf buf, List<Stroke> strokes) {
        int count = Math.min(strokes.size(), MAX_STROKES);
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            Stroke stroke = strokes.get(i);
            // A stroke longer than MAX_POINTS is cut to its first 64 points, so the reader never
            // sees a count above its clamp.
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
            if (player == null) return;
            // Throttle.tooSoon is asked with 10; when it reports true the carving is dropped
            // without running.
            if (Throttle.tooSoon(player, 10)) return;
            try {
                Carving.finish(player, figure, marks);
            } catch (Exception failure) {
                LOGGER.error("Inkwright: a carve by {} threw. Nothing was cut.", player.m_36316_().getName(), failure);
                player.m_5661_(Component.m_237115_("message.inkwright.figure.faulted"), false);
            }
        });
        ctx.setPacketHandled(true);
    }
}
