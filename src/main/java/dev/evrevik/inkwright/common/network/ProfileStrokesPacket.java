/*
 * Finishes the sender's traced cast on the server. When committed is true, the strokes go to
 * TracedCasts.complete; when it is false, TracedCasts.cancel is called and the strokes are
 * ignored. The strokes cross the wire through StrokeWire, so they arrive with its caps applied.
 * Work runs on the main thread, and a missing sender ends it quietly.
 */
package dev.evrevik.inkwright.common.network;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.spell.TracedCasts;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Finishes a traced cast on the server: completes it with the strokes when committed,
 * otherwise cancels it.
 */
public class ProfileStrokesPacket {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final boolean committed;
    private final List<Stroke> strokes;

    public ProfileStrokesPacket(boolean committed, List<Stroke> strokes) {
        this.committed = committed;
        this.strokes = strokes;
    }

    public ProfileStrokesPacket(FriendlyByteBuf buf) {
        this.committed = buf.readBoolean();
        // StrokeWire.read keeps at most 24 strokes of 32 points, drops any stroke with fewer than
        // two points, and clamps coordinates to [-2, 2] with non-finite ones set to 0. A client
        // cannot get an unbounded figure past this line.
        this.strokes = StrokeWire.read(buf);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(committed);
        StrokeWire.write(buf, strokes);
    }

    /** Whether the trace is completed rather than cancelled. */
    public boolean committed() {
        return committed;
    }

    /** The traced strokes. */
    public List<Stroke> strokes() {
        return strokes;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            try {
                // When committed is false, the received strokes are never used.
                if (committed) {
                    TracedCasts.complete(player, strokes);
                } else {
                    TracedCasts.cancel(player);
                }
            } catch (Exception failure) {
                // A failure in complete or cancel is logged with the sender's profile name and
                // reported to the player with the faulted message, so the task itself does not
                // throw.
                LOGGER.error("Inkwright: a traced completion by {} threw. The figure did nothing.",
                        player.m_36316_().getName(), failure);
                player.m_5661_(
                        Component.m_237115_("message.inkwright.figure.faulted"), false);
            }
        });
        context.setPacketHandled(true);
    }

}
