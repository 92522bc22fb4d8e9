/*
 * Sets up a versioned Forge SimpleChannel carrying two messages. Open travels from server to
 * client with the representative's entity id, its role, the player's standing and any school
 * already joined, and it opens CharterScreen on the client. Sign travels from client to server
 * with the signature and is handed to CollegeCharter.sign on the server's main thread. register
 * must run before open or sign, because channel stays null until then. Each message's encode
 * writes its fields in exactly the order its buffer constructor reads them back.
 */
package dev.evrevik.inkwright.common.student;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.client.screen.CharterScreen;
import dev.evrevik.inkwright.common.school.School;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;

/**
 * 章程的网络。
 *
 * <p>服务器算身份，把屏上该画什么递过去；玩家在屏上签，再把签名递回来，服务器再验一遍。
 */
public final class CampusNetwork {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Both sides must report exactly this string; the accepted-version predicates reject any other
     * value.
     */
    private static final String VERSION = "2";

    private CampusNetwork() {}

    /**
     * Assigned only in register.
     */
    private static SimpleChannel channel;

    public static void register() {
        channel = NetworkRegistry.ChannelBuilder
                .named(new ResourceLocation("inkwright", "campus_access"))
                .networkProtocolVersion(() -> VERSION)
                .clientAcceptedVersions(v -> VERSION.equals(v))
                .serverAcceptedVersions(v -> VERSION.equals(v))
                .simpleChannel();

        // The discriminators 0 and 1 must match on client and server, and consumerMainThread runs
        // each handler on the game thread rather than the network thread.
        channel.messageBuilder(Open.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Open::encode).decoder(Open::new).consumerMainThread(Open::handle).add();
        channel.messageBuilder(Sign.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Sign::encode).decoder(Sign::new).consumerMainThread(Sign::handle).add();
    }

    /** 把屏画给玩家看 —— 服务器现算门禁。 */
    public static void open(ServerPlayer player, CollegeStudentEntity representative) {
        // Nothing is sent for a non-representative or when the m_20280_ distance exceeds 64.
        if (!representative.isRepresentative() || player.m_20280_(representative) > 64) return;

        StudentRole role = representative.role();
        // A player with no school is sent -1 in the sworn field.
        School already = School.of(player);

        channel.send(PacketDistributor.PLAYER.with(() -> player),
                new Open(
                        representative.m_19879_(),
                        role.ordinal(),
                        CollegeCharter.standing(player, role).ordinal(),
                        already == null ? -1 : already.ordinal()));
    }

    /** 写好交上来。 */
    public static void sign(int representative, int role, Signature signature) {
        // Called on the client; the server checks everything again in CollegeCharter.sign.
        channel.sendToServer(new Sign(representative, role, signature));
    }

    public static final class Open {

        private final int entityId;
        private final int role;
        private final int standing;
        private final int sworn;

        public Open(int entityId, int role, int standing, int sworn) {
            this.entityId = entityId;
            this.role = role;
            this.standing = standing;
            this.sworn = sworn;
        }

        /**
         * Reads the entity id first, then three single bytes. readByte is signed, so a sworn value
         * of -1 written as 0xFF comes back as -1.
         */
        public Open(FriendlyByteBuf buf) {
            this.entityId = buf.m_130242_();
            this.role = buf.readByte();
            this.standing = buf.readByte();
            this.sworn = buf.readByte();
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
            buf.writeByte(role);
            buf.writeByte(standing);
            buf.writeByte(sworn);
        }

        /** 屏只在客户端打开；包一层 DistExecutor，服务端就不会去加载屏的类。 */
        public void handle(Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> CharterScreen.open(entityId, role, standing, sworn)));
            // The packet is marked handled at once, even though the screen opens later in the
            // queued work.
            ctx.setPacketHandled(true);
        }
    }

    public static final class Sign {

        private final int entityId;
        private final int role;
        private final Signature signature;

        public Sign(int entityId, int role, Signature signature) {
            this.entityId = entityId;
            this.role = role;
            this.signature = signature;
        }

        public Sign(FriendlyByteBuf buf) {
            this.entityId = buf.m_130242_();
            // The role is a signed byte, as in Open; the signature then reads its own fields from
            // the rest of the buffer.
            this.role = buf.readByte();
            this.signature = Signature.read(buf);
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
            buf.writeByte(role);
            signature.write(buf);
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> {
                // getSender is null when the packet did not arrive from a player connection, and
                // such packets are dropped.
                ServerPlayer player = ctx.getSender();
                if (player != null) apply(player);
            });
            ctx.setPacketHandled(true);
        }

        /**
         * 交给 {@link CollegeCharter#sign} 在服务器上签，出了异常就记日志、告诉玩家签失败了。
         *
         * @return 结果
         */
        public CollegeCharter.Outcome apply(ServerPlayer player) {
            // Any exception, not only an expected refusal, becomes FAULTED: the error is logged
            // with the player's name and the player gets the FAULTED message. handle discards the
            // returned outcome.
            try {
                return CollegeCharter.sign(player, entityId, role, signature);
            } catch (Exception failure) {
                LOGGER.error("Inkwright: a charter signed by {} threw. Nobody joined anything.",
                        player.m_36316_().getName(), failure);
                player.m_5661_(
                        Component.m_237115_(CollegeCharter.Outcome.FAULTED.key()), false);
                return CollegeCharter.Outcome.FAULTED;
            }
        }
    }
}
