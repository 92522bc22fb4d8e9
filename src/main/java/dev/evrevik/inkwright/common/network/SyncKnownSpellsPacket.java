package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.ClientKnownSpells;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-sent list of the spell ids known to a player, handed to the client's
 * {@link ClientKnownSpells}. Ids that fail to parse are skipped on read.
 */
public class SyncKnownSpellsPacket {

    //Upper bound on list entries written to or read from the wire.
    private static final int MAX = 512;

    private final List<ResourceLocation> known;

    public SyncKnownSpellsPacket(List<ResourceLocation> known) {
        // The list is kept by reference, so changes made to it before encode runs are what go on
        // the wire.
        this.known = known;
    }

    public SyncKnownSpellsPacket(FriendlyByteBuf buffer) {
        // A count read from the wire is pulled into 0..MAX before use. This bounds both the list's
        // initial capacity and the loop, so a negative or huge count cannot size the list.
        int count = Mth.m_14045_(buffer.m_130242_(), 0, MAX);
        List<ResourceLocation> read = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ResourceLocation id = ResourceLocation.m_135820_(buffer.m_130136_(128));
            // Ids that fail to parse come back null and are dropped, so the result can be shorter
            // than count.
            if (id != null) read.add(id);
        }
        this.known = read;
    }

    public void encode(FriendlyByteBuf buffer) {
        // Entries past MAX are not sent. The reader caps at the same MAX, so both sides agree on
        // the largest list.
        int n = Math.min(known.size(), MAX);
        buffer.m_130130_(n);
        for (int i = 0; i < n; i++) buffer.m_130072_(known.get(i).toString(), 128);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientKnownSpells.accept(known)));
        ctx.setPacketHandled(true);
    }
}
