/*
 * Registers a two-message channel for the academy screen and carries its data in both directions.
 * On the server, open gathers the player's academy record for the professor's school into an Open
 * packet, which the client decodes and hands to AcademyScreen.open. On the client, choose sends a
 * Choice packet with an entity id, an action and an answer, and its handler passes these to
 * AcademyQuests.choose on the server thread. The channel field is set only by register, so
 * register has to run before open or choose is called.
 */
package dev.evrevik.inkwright.common.student;

import dev.evrevik.inkwright.client.screen.AcademyScreen;
import dev.evrevik.inkwright.common.spell.route.FigureSources;

import java.util.ArrayList;
import java.util.List;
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

/** Academy packets: the server opens the screen, the client sends choices back. */
public final class AcademyNetwork {
    /**
     * Both sides accept only this exact string, so a client and server whose strings differ are
     * refused the channel.
     */
    private static final String VERSION = "3";
    /**
     * Null until register runs; open and choose use it without a check.
     */
    private static SimpleChannel channel;

    private AcademyNetwork() {
    }

    public static void register() {
        channel = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("inkwright", "academy"))
                .networkProtocolVersion(() -> VERSION)
                .clientAcceptedVersions(VERSION::equals)
                .serverAcceptedVersions(VERSION::equals)
                .simpleChannel();
        // Message id 0, server to client only; the id and direction must be the same on both
        // sides.
        channel.messageBuilder(Open.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Open::encode)
                .decoder(Open::new)
                .consumerMainThread(Open::handle)
                .add();
        // Message id 1, client to server only.
        channel.messageBuilder(Choice.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Choice::encode)
                .decoder(Choice::new)
                .consumerMainThread(Choice::handle)
                .add();
    }

    /**
     * Called by AcademyQuests.open after its checks and act payouts. marks holds record.mark for
     * each of the five lesson indices, so marks[2] is the mark for the third lesson.
     */
    public static void open(ServerPlayer player, CollegeStudentEntity professor, StudentQuestLog log) {
        StudentRole role = professor.role();
        AcademyRecord record = log.academy();
        int[] marks = new int[AcademyCurriculum.ACTS];
        for (int index = 0; index < marks.length; index++) {
            marks[index] = record.mark(role, index);
        }
        // Graduation offers are sent only once every act is done and the
        // school has not been graduated yet.
        var sources = FigureSources.of(player);
        // FigureSources.of may return null, which leaves graduating false; the school must also be
        // one the player studies, the same value sent as member.
        boolean graduating = sources != null && record.act(role) == 6
                && !sources.graduated(role.school())
                && AcademyRewards.studies(player, role);
        // The role goes as its ordinal, the time is m_46468_ modulo 24000, introduced is true only
        // at log stage 3 (the stage choose requires before enrolment), and offers is empty unless
        // graduating.
        channel.send(PacketDistributor.PLAYER.with(() -> player), new Open(professor.m_19879_(), role.ordinal(),
                record.act(role), record.observations(role), record.decision(role), marks,
                AcademyRewards.studies(player, role), log.stage(role) == 3,
                player.m_9236_().m_46468_() % 24000L, graduating,
                graduating ? AcademyRewards.offers(player, role, record) : List.of()));
    }

    public static void choose(int entityId, int action, int answer) {
        channel.sendToServer(new Choice(entityId, action, answer));
    }

    /**
     * Everything the client screen needs, built on the server and rebuilt on the client from the
     * buffer.
     */
    public static final class Open {
        private final int entityId;
        private final int role;
        private final int act;
        private final int observations;
        private final int decision;
        private final int[] marks;
        private final boolean member;
        private final boolean introduced;
        private final long time;
        private final boolean graduating;
        private final List<ResourceLocation> offers;

        public Open(int entityId, int role, int act, int observations, int decision, int[] marks,
                    boolean member, boolean introduced, long time, boolean graduating,
                    List<ResourceLocation> offers) {
            this.entityId = entityId;
            this.role = role;
            this.act = act;
            this.observations = observations;
            this.decision = decision;
            this.marks = marks;
            this.member = member;
            this.introduced = introduced;
            this.time = time;
            this.graduating = graduating;
            this.offers = offers;
        }

        /**
         * Must read fields in exactly the order encode writes them; a change to one side alone
         * shifts every later field.
         */
        public Open(FriendlyByteBuf buf) {
            entityId = buf.m_130242_();
            // role, act, observations and decision each travel as a single byte and come back
            // signed, so they must stay within -128 to 127.
            role = buf.readByte();
            act = buf.readByte();
            observations = buf.readByte();
            decision = buf.readByte();
            marks = buf.m_130116_(AcademyCurriculum.ACTS);
            member = buf.readBoolean();
            introduced = buf.readBoolean();
            time = buf.m_130258_();
            graduating = buf.readBoolean();
            // The count is read and capped, so at most eight ids are kept.
            int n = Math.min(buf.m_130242_(), 8);
            List<ResourceLocation> read = new ArrayList<>();
            for (int index = 0; index < n; index++) {
                read.add(buf.m_130281_());
            }
            offers = read;
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
            buf.writeByte(role);
            buf.writeByte(act);
            buf.writeByte(observations);
            buf.writeByte(decision);
            buf.m_130089_(marks);
            buf.writeBoolean(member);
            buf.writeBoolean(introduced);
            buf.m_130103_(time);
            buf.writeBoolean(graduating);
            buf.m_130130_(offers.size());
            for (ResourceLocation id : offers) {
                buf.m_130085_(id);
            }
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            // unsafeRunWhenOn with Dist.CLIENT means the AcademyScreen call runs only on the
            // client, so the screen class is not reached on a server.
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> AcademyScreen.open(entityId, role, act, observations, decision, marks,
                            member, introduced, time, graduating, offers)));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * A player's screen choice; the server re-validates the entity id before acting on it.
     */
    public static final class Choice {
        private final int entityId;
        private final int action;
        private final int answer;

        public Choice(int entityId, int action, int answer) {
            this.entityId = entityId;
            this.action = action;
            this.answer = answer;
        }

        public Choice(FriendlyByteBuf buf) {
            entityId = buf.m_130242_();
            // action and answer each travel as one signed byte, so the values must stay within
            // -128 to 127.
            action = buf.readByte();
            answer = buf.readByte();
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
            buf.writeByte(action);
            buf.writeByte(answer);
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                // Skips work when the context has no sending player.
                if (player != null) {
                    AcademyQuests.choose(player, entityId, action, answer);
                }
            });
            ctx.setPacketHandled(true);
        }
    }
}
