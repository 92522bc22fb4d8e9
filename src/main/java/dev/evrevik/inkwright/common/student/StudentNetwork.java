/*
 * Opens the Forge network channel inkwright:students and defines its two messages. Open is sent by
 * the server and opens the student screen with a snapshot of one student's quest and academy state
 * for that player. Choice is sent back by the screen with the picked action. register must run
 * before open or choose, because both use the static channel. Choice is handed to
 * StudentQuests.choose on the server thread, which re-checks the student and its distance and then
 * sends a fresh Open.
 */
package dev.evrevik.inkwright.common.student;

import dev.evrevik.inkwright.client.screen.StudentScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Two packets connect a student to the client-side student screen. */
public final class StudentNetwork {

    /**
     * Both accepted-version checks require this exact string, so a peer reporting any other
     * version is refused on this channel.
     */
    private static final String VERSION = "2";
    private static SimpleChannel channel;

    private StudentNetwork() {
    }

    public static void register() {
        channel = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("inkwright", "students"))
                .networkProtocolVersion(() -> VERSION)
                .clientAcceptedVersions(VERSION::equals)
                .serverAcceptedVersions(VERSION::equals)
                .simpleChannel();

        // Discriminators 0 and 1 identify the two messages on the wire, and both sides must use
        // the same pairing.
        channel.messageBuilder(Open.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Open::encode).decoder(Open::new).consumerMainThread(Open::handle).add();
        channel.messageBuilder(Choice.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Choice::encode).decoder(Choice::new).consumerMainThread(Choice::handle).add();
    }

    public static void open(ServerPlayer player, CollegeStudentEntity student, StudentQuestLog log) {
        // The entity id lets the client find the student, and the role travels as its ordinal.
        // Only the named player receives the packet.
        channel.send(PacketDistributor.PLAYER.with(() -> player), new Open(student.m_19879_(), student.role().ordinal(),
                log.stage(student.role()), log.finishedCount(), log.academy().act(student.role()),
                log.academy().decision(student.role())));
    }

    public static void choose(int studentId, int action) {
        channel.sendToServer(new Choice(studentId, action));
    }

    public static final class Open {
        private final int entityId;
        private final int role;
        private final int stage;
        private final int completed;
        private final int courseAct;
        private final int decision;

        public Open(int entityId, int role, int stage, int completed, int courseAct, int decision) {
            this.entityId = entityId;
            this.role = role;
            this.stage = stage;
            this.completed = completed;
            this.courseAct = courseAct;
            this.decision = decision;
        }

        /**
         * Reads fields in the exact order encode writes them: the entity id as a VarInt, then five
         * signed bytes.
         */
        public Open(FriendlyByteBuf buffer) {
            this(buffer.m_130242_(), buffer.readByte(), buffer.readByte(), buffer.readByte(),
                    buffer.readByte(), buffer.readByte());
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130130_(entityId);
            // writeByte keeps only the low 8 bits, so each of these five values must lie in
            // -128..127. A decision of -1 survives as -1 because readByte sign-extends.
            buffer.writeByte(role);
            buffer.writeByte(stage);
            buffer.writeByte(completed);
            buffer.writeByte(courseAct);
            buffer.writeByte(decision);
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            // DistExecutor keeps StudentScreen from ever being touched on a dedicated server. The
            // screen opens on the client's main thread.
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> StudentScreen.open(entityId, role, stage, completed, courseAct, decision)));
            ctx.setPacketHandled(true);
        }
    }

    public static final class Choice {
        private final int entityId;
        private final int choice;

        public Choice(int entityId, int choice) {
            this.entityId = entityId;
            this.choice = choice;
        }

        public Choice(FriendlyByteBuf buffer) {
            this(buffer.m_130242_(), buffer.readByte());
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130130_(entityId);
            buffer.writeByte(choice);
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                // A sender is present only for packets travelling from client to server.
                // StudentQuests.choose then validates the entity id and distance itself.
                if (player != null) {
                    StudentQuests.choose(player, entityId, choice);
                }
            });
            ctx.setPacketHandled(true);
        }
    }
}
