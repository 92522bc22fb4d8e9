/*
 * Tells the client to open the filing screen for one Article and a revoking flag. The article
 * crosses the wire as its ordinal and is clamped on reading. handle queues FilingScreen.open on
 * the main thread, on the physical client only.
 */
package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.screen.FilingScreen;
import dev.evrevik.inkwright.common.article.Article;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Open the filing screen for an article. */
public class OpenFilingPacket {

    private final int articleOrdinal;
    private final boolean revoking;

    public OpenFilingPacket(Article article, boolean revoking) {
        // Because the article travels by ordinal, both sides must declare Article's constants in
        // the same order.
        this.articleOrdinal = article.ordinal();
        this.revoking = revoking;
    }

    public OpenFilingPacket(FriendlyByteBuf buf) {
        // Clamping to 0 through values().length - 1 turns a bad number into the nearest valid
        // article instead of failing. For example, with three articles, 7 becomes 2 and -1 becomes
        // 0.
        this.articleOrdinal = Mth.m_14045_(buf.m_130242_(), 0, Article.values().length - 1);
        this.revoking = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(articleOrdinal);
        buf.writeBoolean(revoking);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FilingScreen.open(articleOrdinal, revoking)));
        context.setPacketHandled(true);
    }
}
