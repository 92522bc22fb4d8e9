/*
 * Carries a filing request (an Article ordinal, a revoking flag and up to 32 polyline strokes)
 * from client to server. The buffer constructor throws DecoderException on any out-of-range
 * ordinal, count or coordinate. Encode throws on input that breaks its own limits. The handler
 * drops requests that have no sender or are throttled, and passes the rest to Filing.finish.
 */
package dev.evrevik.inkwright.common.network;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.article.Article;
import dev.evrevik.inkwright.common.article.Filing;
import dev.evrevik.inkwright.common.glyph.Stroke;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public class FileStrokesPacket {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final int articleOrdinal;
    private final boolean revoking;
    private final List<Stroke> strokes;

    public FileStrokesPacket(int articleOrdinal, boolean revoking, List<Stroke> strokes) {
        this.articleOrdinal = articleOrdinal;
        this.revoking = revoking;
        // List.copyOf also rejects null elements, so a null stroke fails at construction.
        this.strokes = List.copyOf(strokes);
    }

    public FileStrokesPacket(FriendlyByteBuf buf) {
        this.articleOrdinal = buf.m_130242_();
        // Checked here because handle indexes Article.values() with this ordinal.
        if (articleOrdinal < 0 || articleOrdinal >= Article.values().length) {
            throw new DecoderException("Invalid filing Article");
        }

        this.revoking = buf.readBoolean();
        // Zero strokes is accepted; each stroke then needs 2 to 64 points.
        int strokeCount = readCount(buf, 0, 32, "strokes");
        List<Stroke> strokes = new ArrayList<>(strokeCount);

        for (int i = 0; i < strokeCount; i++) {
            int pointCount = readCount(buf, 2, 64, "points");
            // Points arrive as interleaved x,y pairs, matching encode: 3 points give 6 floats,
            // x0,y0,x1,y1,x2,y2.
            float[] flat = new float[pointCount * 2];

            for (int j = 0; j < flat.length; j++) {
                float coordinate = buf.readFloat();
                // NaN, infinities and any magnitude above 16 abort the whole packet.
                if (!Float.isFinite(coordinate) || Math.abs(coordinate) > 16.0F) {
                    throw new DecoderException("Invalid filing coordinate");
                }
                flat[j] = coordinate;
            }

            strokes.add(Stroke.polyline(flat));
        }

        this.strokes = List.copyOf(strokes);
    }

    /**
     * Bounds are inclusive; the name only feeds the error message.
     */
    private static int readCount(FriendlyByteBuf buf, int minimum, int maximum, String name) {
        int value = buf.m_130242_();
        if (value < minimum || value > maximum) {
            throw new DecoderException("Invalid filing " + name + " count: " + value);
        }

        return value;
    }

    public void encode(FriendlyByteBuf buf) {
        // Checked before anything is written, so a bad trace leaves the buffer untouched.
        if (articleOrdinal < 0
            || articleOrdinal >= Article.values().length
            || strokes.size() > 32
            || strokes.stream().anyMatch(stroke -> !Filing.validStroke(stroke))) {
            throw new IllegalArgumentException("Invalid filing trace");
        }

        buf.m_130130_(articleOrdinal);
        buf.writeBoolean(revoking);
        buf.m_130130_(strokes.size());

        for (Stroke stroke : strokes) {
            buf.m_130130_(stroke.size());
            for (int i = 0; i < stroke.size(); i++) {
                buf.writeFloat(stroke.x(i));
                buf.writeFloat(stroke.y(i));
            }
        }
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) {
                return;
            }

            if (Throttle.tooSoon(player, 10)) {
                return;
            }

            // Failures are caught so they are logged with the player's name and the player gets
            // the faulted message.
            try {
                Filing.finish(player, Article.values()[articleOrdinal], revoking, strokes);
            } catch (Exception failure) {
                LOGGER.error("Inkwright: a filing by {} threw. Nothing was filed.", player.m_36316_().getName(), failure);
                player.m_5661_(Component.m_237115_("message.inkwright.figure.faulted"), false);
            }
        });

        ctx.setPacketHandled(true);
    }
}
