/*
 * Carries spirit screen traffic over one Forge SimpleChannel. The client sends Request packets
 * naming an action ordinal and a bond. The server answers only the acting player with a Snapshot
 * for the pact screen, broadcasts EyeStatus to the player and its trackers, and sends a
 * payload-free RoomArrival that closes open spirit screens. setup builds the channel during common
 * setup, so every send helper depends on it having run first.
 */
package dev.evrevik.inkwright.common.resonance;

import dev.evrevik.inkwright.client.ClientSpiritEye;
import dev.evrevik.inkwright.client.screen.SpiritLessonScreen;
import dev.evrevik.inkwright.client.screen.SpiritPactScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Channel for spirit screen requests and the server's screen and eye updates. */
@Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ResonanceNetwork {
    /**
     * Null until setup runs; the send helpers dereference it directly.
     */
    private static SimpleChannel channel;

    public static final UUID NONE = new UUID(0L, 0L);

    /**
     * Ordinals, not names, travel on the wire, both in Request and as keys of
     * BondView.unavailable. Reordering or inserting constants changes what existing ordinals mean,
     * so both sides must share this exact order.
     */
    public enum Action {
        OPEN, ENTER_MIND, LEAVE_MIND, TALK, TACTICS, COVENANT, SEAL, RELEASE, EYE,
        RETURN_WEAPON, AWAKEN, CALM, UTILITY, LESSONS, START_A, START_B, START_C, PRACTICE,
        PROMISE, REPAIR, OFFENSE, DEFENSE, MUTUAL, REFLECT, CONFIRM_SEAL, RECOVERY
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Client and server must both report exactly "3" for the channel to be accepted, so any
        // change to a packet layout needs this string bumped on both sides.
        channel = NetworkRegistry.ChannelBuilder.named(
                new ResourceLocation("inkwright", "resonance"))
            .networkProtocolVersion(() -> "3")
            .clientAcceptedVersions("3"::equals)
            .serverAcceptedVersions("3"::equals)
            .simpleChannel();
        // Discriminators 0 to 3 must stay unique on this channel. RoomArrival has no fields, so
        // the encoder writes nothing and the decoder just builds a new instance.
        channel.messageBuilder(RoomArrival.class, 3, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((msg, buf) -> {}).decoder(buf -> new RoomArrival())
            .consumerMainThread(RoomArrival::handle).add();
        // The only server-bound message; everything else flows to the client.
        channel.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
            .encoder(Request::encode).decoder(Request::new).consumerMainThread(Request::handle).add();
        channel.messageBuilder(EyeStatus.class, 2, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(EyeStatus::encode).decoder(EyeStatus::new)
            .consumerMainThread(EyeStatus::handle).add();
        channel.messageBuilder(Snapshot.class, 1, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(Snapshot::encode).decoder(Snapshot::new)
            .consumerMainThread(Snapshot::handle).add();
    }

    /** Tells the player's client it arrived in the room, so an open spirit screen closes. */
    public static void arrived(ServerPlayer player) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), new RoomArrival());
    }

    /** Carries no payload: on arrival the client closes an open pact or lesson screen. */
    public record RoomArrival() {
        void handle(Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            // DistExecutor keeps the Minecraft and screen classes from being touched outside the
            // client.
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91080_ instanceof SpiritPactScreen
                        || mc.f_91080_ instanceof SpiritLessonScreen) {
                    // Setting the current screen to null closes it; any other screen stays open.
                    mc.m_91152_(null);
                }
            }));
            ctx.setPacketHandled(true);
        }
    }

    /** Sends a screen action for a bond to the server. */
    public static void request(Action action, UUID bond) {
        // The ordinal is written as a single byte, which holds all 26 actions.
        channel.sendToServer(new Request(action.ordinal(), bond));
    }

    /** Server-authoritative screen state back to the acting player only. */
    public static void show(ServerPlayer player, Snapshot snapshot) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), snapshot);
    }

    /** Eye status broadcast to the player and everyone tracking them. */
    public static void eyeStatus(ServerPlayer player, String name, int pressure,
                                 boolean awake, boolean takeover) {
        // Reaches the player and every client tracking that player's entity, so others can display
        // the eye state too.
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
            new EyeStatus(player.m_20148_(), name, pressure, awake, takeover));
    }

    public record EyeStatus(UUID player, String name, int pressure, boolean awake, boolean takeover) {
        EyeStatus(FriendlyByteBuf buf) {
            // Fields are read in the same order encode writes them; a name longer than 128
            // characters fails on both ends.
            this(buf.m_130259_(), buf.m_130136_(128), buf.m_130242_(), buf.readBoolean(), buf.readBoolean());
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130077_(player);
            buf.m_130072_(name, 128);
            buf.m_130130_(pressure);
            buf.writeBoolean(awake);
            buf.writeBoolean(takeover);
        }

        void handle(Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientSpiritEye.accept(this)));
            ctx.setPacketHandled(true);
        }
    }

    public record Request(int action, UUID bond) {
        Request(FriendlyByteBuf buf) {
            // An unsigned byte yields 0..255, so values at or above the Action count can still
            // arrive and are checked in handle.
            this(buf.readUnsignedByte(), buf.m_130259_());
        }

        void encode(FriendlyByteBuf buf) {
            buf.writeByte(action);
            buf.m_130077_(bond);
        }

        void handle(Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                // A null sender or an out-of-range ordinal (26 or more) drops the request without
                // any reply.
                if (player != null && action >= 0 && action < Action.values().length) {
                    SpiritResonance.action(player, Action.values()[action], bond);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    public record Snapshot(List<BondView> bonds, UUID selected, boolean mind,
                           int pressure, boolean awake, String message) {
        Snapshot(FriendlyByteBuf buf) {
            // Java evaluates these arguments left to right, so the roster is read before the
            // selected UUID, matching the order encode writes them.
            this(readBonds(buf), buf.m_130259_(), buf.readBoolean(),
                buf.m_130242_(), buf.readBoolean(), buf.m_130136_(2048));
        }

        private static List<BondView> readBonds(FriendlyByteBuf buf) {
            int count = buf.m_130242_();
            // Rejects a roster outside 0..16 before allocating anything; a count of 0 gives an
            // empty list.
            if (count < 0 || count > 16) throw new IllegalArgumentException("Invalid spirit roster size");
            List<BondView> bonds = new ArrayList<>();
            for (int i = 0; i < count; i++) bonds.add(readBond(buf));
            return List.copyOf(bonds);
        }

        private static BondView readBond(FriendlyByteBuf buf) {
            UUID id = buf.m_130259_();
            String kind = buf.m_130136_(96);
            String name = buf.m_130136_(128);
            int bond = buf.m_130242_();
            String residence = buf.m_130136_(32);
            String ability = buf.m_130136_(256);
            int cooldown = buf.m_130242_();
            int unavailableCount = buf.m_130242_();
            // Each action appears at most once as a map key, so more entries than there are
            // actions cannot be valid.
            if (unavailableCount < 0 || unavailableCount > Action.values().length)
                throw new IllegalArgumentException("Invalid action count");
            Map<Integer, String> unavailable = new HashMap<>();
            for (int i = 0; i < unavailableCount; i++) {
                // An unsigned byte is never negative, so only the upper bound needs checking.
                int ordinal = buf.readUnsignedByte();
                if (ordinal >= Action.values().length) throw new IllegalArgumentException("Invalid action");
                unavailable.put(ordinal, buf.m_130136_(256));
            }
            return new BondView(id, kind, name, bond, residence, ability, cooldown, Map.copyOf(unavailable));
        }

        void encode(FriendlyByteBuf buf) {
            // The decoder accepts at most 16 bonds, so the server must keep rosters within that
            // size.
            buf.m_130130_(bonds.size());
            for (BondView b : bonds) {
                buf.m_130077_(b.id());
                buf.m_130072_(b.kind(), 96);
                buf.m_130072_(b.name(), 128);
                buf.m_130130_(b.bond());
                buf.m_130072_(b.residence(), 32);
                buf.m_130072_(b.ability(), 256);
                buf.m_130130_(b.cooldown());
                buf.m_130130_(b.unavailable().size());
                for (Map.Entry<Integer, String> e : b.unavailable().entrySet()) {
                    // writeByte keeps the low 8 bits, so ordinals below 26 round-trip unchanged
                    // through readUnsignedByte.
                    buf.writeByte(e.getKey());
                    buf.m_130072_(e.getValue(), 256);
                }
            }
            buf.m_130077_(selected);
            buf.writeBoolean(mind);
            buf.m_130130_(pressure);
            buf.writeBoolean(awake);
            // The message cap of 2048 must match the decoder's read limit, or longer text will
            // fail to decode.
            buf.m_130072_(message, 2048);
        }

        void handle(Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            // Passes the whole snapshot to the pact screen on the client main thread.
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                SpiritPactScreen.show(this)));
            ctx.setPacketHandled(true);
        }
    }
}
