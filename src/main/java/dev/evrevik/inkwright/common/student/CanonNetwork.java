/*
 * Sets up one Forge SimpleChannel with two messages. Open goes from server to client with a desk's
 * position, school ordinal, seat, listings, price and taken flag, and opens the desk screen there.
 * Take goes from client to server with a desk position and spell id, and makes the server run the
 * take and send the desk again. register must run before either message is sent, and both sides
 * must report the same protocol version for the channel to connect.
 */
package dev.evrevik.inkwright.common.student;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The two messages a study desk uses: opening its screen on the client, and taking a listing on
 * the server.
 */
public final class CanonNetwork {

    private static final String VERSION = "1";
    /**
     * Null until register runs, and open checks for that.
     */
    private static SimpleChannel channel;

    private CanonNetwork() {
    }

    public static void register() {
        channel = NetworkRegistry.ChannelBuilder
                .named(new ResourceLocation("inkwright", "canon"))
                .networkProtocolVersion(() -> VERSION)
                .clientAcceptedVersions(VERSION::equals)
                .serverAcceptedVersions(VERSION::equals)
                .simpleChannel();

        // Discriminators 0 and 1 identify the two messages on the channel, so both sides must
        // register them with the same numbers.
        channel.messageBuilder(Open.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Open::encode).decoder(Open::new).consumerMainThread(Open::handle).add();

        channel.messageBuilder(Take.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Take::encode).decoder(Take::new).consumerMainThread(Take::handle).add();
    }

    public static void open(ServerPlayer player, BlockPos pos, StudentRole role, int seat,
                            List<CanonDesks.Listing> listings, List<ItemStack> price,
                            boolean taken) {
        // Before register has run, opening a desk sends nothing.
        if (channel == null) {
            return;
        }
        channel.send(PacketDistributor.PLAYER.with(() -> player),
                new Open(pos, role.ordinal(), seat, listings, price, taken));
    }

    public static void take(BlockPos pos, ResourceLocation id) {
        channel.sendToServer(new Take(pos, id));
    }

    public static final class Open {
        public final BlockPos pos;
        public final int role;
        public final int seat;
        public final List<CanonDesks.Listing> listings;
        public final List<ItemStack> price;
        public final boolean taken;

        public Open(BlockPos pos, int role, int seat, List<CanonDesks.Listing> listings,
                    List<ItemStack> price, boolean taken) {
            this.pos = pos;
            this.role = role;
            this.seat = seat;
            this.listings = listings;
            this.price = price;
            this.taken = taken;
        }

        /**
         * Reads fields in the same order encode writes them. The role and seat arrive as signed
         * bytes, so only values in −128..127 survive the trip.
         */
        public Open(FriendlyByteBuf buf) {
            pos = buf.m_130135_();
            role = buf.readByte();
            seat = buf.readByte();
            // The reader caps the listing count at 128 and the price count at 8, so a claimed size
            // larger than that allocates nothing beyond those limits.
            int n = Math.min(buf.m_130242_(), 128);
            listings = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                listings.add(new CanonDesks.Listing(buf.m_130281_(), buf.readByte()));
            }
            int p = Math.min(buf.m_130242_(), 8);
            price = new ArrayList<>();
            for (int i = 0; i < p; i++) {
                price.add(buf.m_130267_());
            }
            taken = buf.readBoolean();
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130064_(pos);
            buf.writeByte(role);
            buf.writeByte(seat);
            buf.m_130130_(listings.size());
            for (CanonDesks.Listing l : listings) {
                buf.m_130085_(l.id());
                buf.writeByte(l.state());
            }
            buf.m_130130_(price.size());
            for (ItemStack stack : price) {
                buf.m_130055_(stack);
            }
            buf.writeBoolean(taken);
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            // Runs on the main thread, and only on the client side, where the screen class exists.
            ctx.enqueueWork(() -> net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(
                    net.minecraftforge.api.distmarker.Dist.CLIENT,
                    () -> () -> dev.evrevik.inkwright.client.screen.CanonDeskScreen.open(this)));
            ctx.setPacketHandled(true);
        }
    }

    public static final class Take {
        private final BlockPos pos;
        private final ResourceLocation id;

        public Take(BlockPos pos, ResourceLocation id) {
            this.pos = pos;
            this.id = id;
        }

        /**
         * Only a position and an id travel; everything else is worked out again by CanonDesks.take
         * from the server's own state.
         */
        public Take(FriendlyByteBuf buf) {
            pos = buf.m_130135_();
            id = buf.m_130281_();
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130064_(pos);
            buf.m_130085_(id);
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                // A message with no sending player is dropped.
                if (player == null) {
                    return;
                }
                // The desk is sent again afterwards so the screen shows the new state.
                CanonDesks.take(player, pos, id);
                // The desk is reopened whatever take returned, including a refusal or an unpaid
                // attempt.
                CanonDesks.open(player, pos);
            });
            ctx.setPacketHandled(true);
        }
    }
}
