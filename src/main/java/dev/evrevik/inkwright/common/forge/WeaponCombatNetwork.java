/*
 * Carries weapon combat messages on one versioned channel: a client's attack request goes to the
 * server, which answers with animation clips for everyone tracking the attacker and posture bars
 * for a single player. channel stays null until setup runs, so no send may happen before common
 * setup. Each handler defers its work to the main thread, and the two client-bound ones reach
 * client code only through DistExecutor.
 */
package dev.evrevik.inkwright.common.forge;

import dev.evrevik.inkwright.client.ClientWeaponCombat;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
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

/**
 * Registered on the mod bus because FMLCommonSetupEvent is a mod lifecycle event.
 */
@Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class WeaponCombatNetwork {
    private static SimpleChannel channel;

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Both sides accept only protocol "1", so a client and server with differing strings
        // refuse the channel.
        channel = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("inkwright", "weapon_combat"))
                .networkProtocolVersion(() -> "1").clientAcceptedVersions("1"::equals)
                .serverAcceptedVersions("1"::equals).simpleChannel(); int id = 0;
        // Message ids follow registration order, 0, 1, 2, so both sides must register the same
        // types in the same sequence.
        channel.messageBuilder(Request.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder((m, b) -> b.writeBoolean(m.heavy)).decoder(b -> new Request(b.readBoolean()))
                .consumerMainThread(Request::handle).add();
        channel.messageBuilder(Motion.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder(Motion::encode)
                .decoder(Motion::new).consumerMainThread(Motion::handle).add();
        // Fields are written and read in the same order: entity id, amount, maximum, broken flag.
        channel.messageBuilder(Posture.class, id, NetworkDirection.PLAY_TO_CLIENT).encoder((m, b) -> {
            b.writeInt(m.entity); b.writeFloat(m.amount); b.writeFloat(m.maximum); b.writeBoolean(m.broken); })
                .decoder(b -> new Posture(b.readInt(), b.readFloat(), b.readFloat(), b.readBoolean()))
                .consumerMainThread(Posture::handle).add();
    }

    public static void request(boolean heavy) { channel.sendToServer(new Request(heavy)); }

    public static void motion(ServerPlayer p, String clip, long start) {
        // Sent to the attacker and every client tracking them so all viewers play the same clip
        // from the same start time.
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p),
                new Motion(p.m_19879_(), clip, start));
    }

    public static void posture(ServerPlayer p, LivingEntity target, float amount, float max, boolean broken) {
        // Goes only to p, so only the player who caused the change sees the target's bar.
        channel.send(PacketDistributor.PLAYER.with(() -> p),
                new Posture(target.m_19879_(), amount, max, broken));
    }

    record Request(boolean heavy) {
        void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get(); context.enqueueWork(() -> {
                // Sender is checked for null before starting the attack on the server thread.
                ServerPlayer p = context.getSender(); if (p != null) WeaponCombat.begin(p, heavy); });
            context.setPacketHandled(true);
        }
    }

    record Motion(int entity, String clip, long start) {
        /**
         * Clip strings are capped at 64 characters on both write and read, so longer clip ids fail
         * to encode.
         */
        Motion(FriendlyByteBuf b) { this(b.readInt(), b.m_130136_(64), b.readLong()); }
        void encode(FriendlyByteBuf b) { b.writeInt(entity); b.m_130072_(clip, 64); b.writeLong(start); }
        void handle(Supplier<NetworkEvent.Context> ctx) {
            // The nested supplier keeps the client class from being touched on a dedicated server.
            NetworkEvent.Context context = ctx.get(); context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT, () -> () -> ClientWeaponCombat.motion(entity, clip, start)));
            context.setPacketHandled(true);
        }
    }

    record Posture(int entity, float amount, float maximum, boolean broken) {
        void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get(); context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT, () -> () -> ClientWeaponCombat.posture(entity, amount, maximum, broken)));
            context.setPacketHandled(true);
        }
    }
}
