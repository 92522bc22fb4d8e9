/*
 * Carries one binder action, tear, bind or scrape, from player to server, for the item in a given
 * hand. The wire holds a hand flag, the action ordinal and slot as varints, then the leaf UUID.
 * handle queues the work and dispatches to the matching Binders method, which gets either the slot
 * or the leaf.
 */
package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.common.binder.Binders;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkEvent;

public class BinderActionPacket {

    public enum Action {
        TEAR,
        BIND,
        SCRAPE
    }

    private final InteractionHand hand;
    private final Action action;

    private final int slot;

    private final UUID leaf;

    public BinderActionPacket(InteractionHand hand, Action action, int slot, UUID leaf) {
        this.hand = hand;
        this.action = action;
        this.slot = slot;
        // A null leaf becomes a UUID constant from Util, so encode always has a UUID to write.
        this.leaf = leaf == null ? Util.f_137441_ : leaf;
    }

    public BinderActionPacket(FriendlyByteBuf buffer) {
        this.hand = buffer.readBoolean() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        Action[] values = Action.values();
        // floorMod maps any varint onto a real action, so a bad ordinal cannot throw. With three
        // actions, 5 gives 2 (SCRAPE) and -1 also gives 2.
        this.action = values[Math.floorMod(buffer.m_130242_(), values.length)];
        // The slot is not range-checked here; Binders.bind gets whatever value arrives.
        this.slot = buffer.m_130242_();
        this.leaf = buffer.m_130259_();
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(this.hand == InteractionHand.OFF_HAND);
        buffer.m_130130_(this.action.ordinal());
        buffer.m_130130_(this.slot);
        buffer.m_130077_(leaf);
    }

    public void handle(Supplier<NetworkEvent.Context> supp) {
        NetworkEvent.Context ctx = supp.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) {
                return;
            }
            // TEAR and SCRAPE use the leaf and ignore the slot, while BIND uses only the slot.
            switch (action) {
                case TEAR -> Binders.tear(player, hand, leaf);
                case BIND -> Binders.bind(player, hand, slot);
                case SCRAPE -> Binders.scrape(player, hand, leaf);
            }
        });
        ctx.setPacketHandled(true);
    }

}
