/*
 * A play-to-client channel with a single message type carries a player's quest marks to the client
 * HUD. send wraps the list in Marks, whose encoder writes at most 32 marks field by field; the
 * buffer constructor reads them back in the same order and under the same caps, and handle passes
 * them to ClientQuestMarks on the client's main thread. register must run before send, or nothing
 * is sent; any change to the field order must be made in encode and the decoder together.
 */
package dev.evrevik.inkwright.common.student;

import dev.evrevik.inkwright.client.quest.ClientQuestMarks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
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

/**
 * Sends quest marks from the server to the client's HUD.
 */
public final class QuestMarkNetwork {

   /**
    * Client and server each accept only a peer that reports this same string.
    */
   private static final String VERSION = "1";

   /** Bounds both lists of a packet, whether written or read. */
   private static final int MOST = 32;

   private static SimpleChannel channel;

   private QuestMarkNetwork() {}

   public static void register() {
      channel = NetworkRegistry.ChannelBuilder
         .named(new ResourceLocation("inkwright", "quest_marks"))
         .networkProtocolVersion(() -> VERSION)
         .clientAcceptedVersions(VERSION::equals)
         .serverAcceptedVersions(VERSION::equals)
         .simpleChannel();
      // Id 0 is the only message registered on this channel.
      channel.messageBuilder(Marks.class, 0, NetworkDirection.PLAY_TO_CLIENT)
         .encoder(Marks::encode)
         .decoder(Marks::new)
         .consumerMainThread(Marks::handle)
         .add();
   }

   /** Server to client: what to mark, and where. */
   public static void send(ServerPlayer player, List<QuestMarks.Mark> marks) {
      // Nothing to send on before register() has run.
      if (channel == null) {
         return;
      }
      channel.send(PacketDistributor.PLAYER.with(() -> player), new Marks(marks));
   }

   /** The marks sent to one player. */
   public static final class Marks {

      public final List<QuestMarks.Mark> marks;

      public Marks(List<QuestMarks.Mark> marks) {
         this.marks = List.copyOf(marks);
      }

      public Marks(FriendlyByteBuf buf) {
         // The count is capped again on read, so a count of 40 reads only 32 marks.
         int n = Math.min(buf.m_130242_(), MOST);
         List<QuestMarks.Mark> read = new ArrayList<>();
         for (int i = 0; i < n; i++) {
            // The 128-character limit matches the one used in encode.
            String key = buf.m_130136_(128);
            // kind, role and route each travel as one byte and are read back signed, so only
            // values from -128 to 127 survive the trip.
            int kind = buf.readByte();
            int role = buf.readByte();
            boolean main = buf.readBoolean();
            Component label = buf.m_130238_();
            Component where = buf.m_130238_();
            int route = buf.readByte();
            // A presence flag precedes each optional position; false leaves it null.
            BlockPos pos = buf.readBoolean() ? buf.m_130135_() : null;
            int s = Math.min(buf.m_130242_(), MOST);
            List<BlockPos> spots = new ArrayList<>();
            for (int k = 0; k < s; k++) {
               spots.add(buf.m_130135_());
            }
            ResourceLocation dim = buf.m_130281_();
            BlockPos target = buf.readBoolean() ? buf.m_130135_() : null;
            read.add(new QuestMarks.Mark(
                  key, kind, role, main, label, where, route, pos, List.copyOf(spots), dim, target));
         }
         this.marks = List.copyOf(read);
      }

      public void encode(FriendlyByteBuf buf) {
         // With 40 marks, 32 is written as the count and marks beyond the first 32 are dropped.
         int n = Math.min(this.marks.size(), MOST);
         buf.m_130130_(n);
         for (int i = 0; i < n; i++) {
            QuestMarks.Mark m = this.marks.get(i);
            buf.m_130072_(m.key(), 128);
            buf.writeByte(m.kind());
            buf.writeByte(m.role());
            buf.writeBoolean(m.main());
            buf.m_130083_(m.label());
            buf.m_130083_(m.where());
            buf.writeByte(m.route());
            buf.writeBoolean(m.pos() != null);
            if (m.pos() != null) {
               buf.m_130064_(m.pos());
            }
            // A mark's spots are capped the same way, so a mark with 50 spots arrives with its
            // first 32.
            int s = Math.min(m.spots().size(), MOST);
            buf.m_130130_(s);
            for (int k = 0; k < s; k++) {
               buf.m_130064_(m.spots().get(k));
            }
            buf.m_130085_(m.dim());
            buf.writeBoolean(m.target() != null);
            if (m.target() != null) {
               buf.m_130064_(m.target());
            }
         }
      }

      public void handle(Supplier<NetworkEvent.Context> context) {
         NetworkEvent.Context ctx = context.get();
         // DistExecutor runs the hand-off only on the client side, so ClientQuestMarks is reached
         // only there.
         ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientQuestMarks.receive(this.marks)));
         ctx.setPacketHandled(true);
      }
   }
}
