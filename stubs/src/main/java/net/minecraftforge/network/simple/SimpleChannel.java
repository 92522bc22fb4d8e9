// Stand-in for Forge 47's net.minecraftforge.network.simple.SimpleChannel: only what Inkwright uses; not the real class.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.IntegratedConnection;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A channel of indexed messages. In the stand-in both sides live in one process: a sent message is written into a
 * FriendlyByteBuf with its encoder (after its index), read back with its decoder and handed to its handler at once.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);

    private final ResourceLocation name;
    private final String protocolVersion;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String protocolVersion) {
        this.name = name;
        this.protocolVersion = protocolVersion;
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer,
                              Optional<NetworkDirection> direction) {}

    private synchronized <M> void add(Message<M> message) {
        if (byIndex.containsKey(message.index())) {
            throw new IllegalArgumentException("Duplicate message index " + message.index() + " on channel " + name);
        }
        if (byType.containsKey(message.type())) {
            throw new IllegalArgumentException("Message type " + message.type().getName() + " registered twice on channel " + name);
        }
        byIndex.put(message.index(), message);
        byType.put(message.type(), message);
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
                                    Optional<NetworkDirection> networkDirection) {
        add(new Message<>(index, messageType, encoder, decoder, messageConsumer, networkDirection));
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(this, type, id, Optional.empty());
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, Optional.of(direction));
    }

    /** Sends to the server as the local client's player. */
    public <M> void sendToServer(M message) {
        ServerPlayer sender = IntegratedConnection.localPlayer();
        // With no local player the message is logged and dropped; Forge sends through the client's
        // live connection to the server.
        if (sender == null) {
            LOGGER.warn("Channel {}: no local player connected; {} not sent to the server", name, message.getClass().getSimpleName());
            return;
        }
        deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        List<ServerPlayer> recipients = target.recipients();
        ServerPlayer local = IntegratedConnection.localPlayer();
        // Unlike Forge, which sends a copy to every recipient's connection, this stub delivers
        // once, and only if the local player is among the recipients, or if no local player is set
        // and the list is not empty.
        for (ServerPlayer p : recipients) {
            if (local == null || p == local) {
                deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
                return;
            }
        }
    }

    /** Sends to one player's client (as PacketDistributor.PLAYER). */
    public <M> void sendTo(M message, ServerPlayer player) {
        send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> type = null;
        synchronized (this) {
            // This stub walks up the superclasses, so a subclass of a registered type is sent as
            // that type; Forge looks up only the message's exact class.
            for (Class<?> c = message.getClass(); c != null && type == null; c = c.getSuperclass()) {
                type = (Message<M>) byType.get(c);
            }
        }
        if (type == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on channel " + name);
        if (type.direction().isPresent() && type.direction().get() != direction) {
            LOGGER.warn("Channel {}: message {} is registered for {}, not {}; dropped", name, type.type().getSimpleName(),
                    type.direction().get(), direction);
            return;
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(type.index());
        type.encoder().accept(message, buf);
        int index = buf.readUnsignedByte();
        Message<M> read = (Message<M>) byIndex.get(index);
        M decoded = read.decoder().apply(buf);
        buf.release();
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        read.consumer().accept(decoded, () -> context);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final Optional<NetworkDirection> direction;
        private BiConsumer<M, FriendlyByteBuf> encoder = (m, b) -> {};
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, Optional<NetworkDirection> direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            // The handler runs on the caller's thread here, not on Forge's network thread.
            this.consumer = consumer;
            return this;
        }

        /** Work runs on the main thread; in the stand-in that is the caller's thread. Marks the packet handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (msg, ctx) -> {
                NetworkEvent.Context c = ctx.get();
                c.enqueueWork(() -> handler.accept(msg, ctx));
                c.setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            if (decoder == null) throw new IllegalStateException("Message " + type.getName() + " has no decoder");
            if (consumer == null) throw new IllegalStateException("Message " + type.getName() + " has no consumer");
            channel.add(new Message<>(id, type, encoder, decoder, consumer, direction));
        }
    }
}
