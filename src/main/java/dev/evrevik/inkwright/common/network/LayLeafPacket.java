/*
 * Carries a client's request to lay a leaf: a hand, a slot, a drawn figure, and two groups of
 * marks. The buffer constructor reads the fields in exactly the order encode writes them, so the
 * two must change together. On the server, handle defers to the main thread and drops the request
 * if there is no sender, if the level is not a ServerLevel, or if Throttle says it came too soon.
 * Otherwise it passes everything to Binders.lay; an exception there is logged and reported to the
 * player instead of escaping.
 */
package dev.evrevik.inkwright.common.network;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.binder.Binders;
import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Client request to lay a leaf from the given hand and slot, with the drawn figure,
 * its marks and its proviso marks.
 */
public class LayLeafPacket {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final InteractionHand hand;
    private final int slot;
    private final List<Stroke> figure;
    private final List<List<Stroke>> marks;
    private final List<List<Stroke>> provisoMarks;

    public LayLeafPacket(InteractionHand hand, int slot, List<Stroke> figure,
                         List<List<Stroke>> marks, List<List<Stroke>> provisoMarks) {
        this.hand = hand;
        this.slot = slot;
        this.figure = figure;
        this.marks = marks;
        this.provisoMarks = provisoMarks;
    }

    public LayLeafPacket(FriendlyByteBuf buf) {
        // The hand travels as one boolean where true means OFF_HAND, so any hand other than
        // OFF_HAND is read back as MAIN_HAND.
        this.hand = buf.readBoolean() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        this.slot = buf.m_130242_();
        this.figure = CastStrokesPacket.readStrokes(buf);
        // The limits 8 for marks and 4 for proviso marks are also passed to writeMarks in encode;
        // keep each pair equal so both sides agree on the layout.
        this.marks = CastStrokesPacket.readMarks(buf, 8);
        this.provisoMarks = CastStrokesPacket.readMarks(buf, 4);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(hand == InteractionHand.OFF_HAND);
        buf.m_130130_(slot);
        CastStrokesPacket.writeStrokes(buf, figure);
        CastStrokesPacket.writeMarks(buf, marks, 8);
        CastStrokesPacket.writeMarks(buf, provisoMarks, 4);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            Level playerLevel = player.m_9236_();
            if (!(playerLevel instanceof ServerLevel level)) {
                return;
            }

            // Rate-limit lays per player.
            if (Throttle.tooSoon(player, 10)) {
                return;
            }

            try {
                Binders.lay(level, player, hand, slot, figure, marks, provisoMarks);
            } catch (Exception failure) {
                LOGGER.error("Inkwright: laying a leaf by {} threw.",
                        player.m_36316_().getName(), failure);
                player.m_5661_(
                        Component.m_237115_("message.inkwright.figure.faulted"), false);
            }
        });
        // This marks the packet handled at once; the queued lambda runs later on the main thread.
        context.setPacketHandled(true);
    }
}
