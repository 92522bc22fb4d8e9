/*
 * Carries one entity's stance code and facing to clients. The sender builds it from the four
 * values and encode writes them. The receiving side rebuilds it with the buffer constructor, which
 * bounds stance and pitch. Then handle queues the values for ClientStances on the main thread, and
 * that call runs only on the client dist.
 */
package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.ClientStances;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * An entity's stance and facing, for clients. Stance is clamped to
 * 0..{@link #MAX_STANCE}, yaw wrapped and pitch clamped on read.
 */
public class SyncStancePacket {

    /** No stance. */
    public static final int NONE = 0;

    public static final int MEASURE = 1;
    public static final int BRACE = 2;
    public static final int BLADE = 3;
    public static final int SOAR = 4;

    /**
     * Kept equal to the highest code, SOAR; a new stance above it would be cut back on read unless
     * this bound grows with it.
     */
    private static final int MAX_STANCE = 4;

    private final int aboutId;
    private final int stance;      // 0..MAX_STANCE
    /** Facing in degrees; yaw is wrapped and pitch clamped to [-90, 90] on read. */
    private final float yaw;
    private final float pitch;

    public SyncStancePacket(int aboutId, int stance, float yaw, float pitch) {
        this.aboutId = aboutId;
        this.stance = stance;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /**
     * Reads in exactly the order encode writes, so changing one side without the other misaligns
     * every later field.
     */
    public SyncStancePacket(FriendlyByteBuf buffer) {
        this.aboutId = buffer.m_130242_();
        this.stance = Mth.m_14045_(buffer.m_130242_(), 0, MAX_STANCE);
        this.yaw = Mth.m_14177_(buffer.readFloat());
        this.pitch = Mth.m_14036_(buffer.readFloat(), -90.0f, 90.0f);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(aboutId);
        buffer.m_130130_(stance);
        buffer.writeFloat(yaw);
        buffer.writeFloat(pitch);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientStances.accept(aboutId, stance, yaw, pitch)));
        context.setPacketHandled(true);
    }
}
