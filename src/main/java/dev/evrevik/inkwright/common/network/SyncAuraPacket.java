/*
 * Carries the player's aura values to the client: a float practice, ints for self charge and burst
 * cooldown, and a blade state that should be one of the three BLADE_ constants. Only the blade is
 * checked on reading; the other values are taken as sent. handle passes all four to
 * ClientAura.accept on the main thread, on the physical client only. The accessors expose the same
 * decoded values.
 */
package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.ClientAura;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The aura state for the client: practice, self charge, burst cooldown and the blade
 * state.
 */
public class SyncAuraPacket {

    /** No blade. */
    public static final int BLADE_NONE = 0;

    /** The blade is drawn. */
    public static final int BLADE_DRAWN = 1;

    /** The blade is thrown. */
    public static final int BLADE_THROWN = 2;

    private final float practice;
    private final int selfCharge;
    private final int burstCooldown;
    private final int blade;

    public SyncAuraPacket(float practice, int selfCharge, int burstCooldown, int blade) {
        this.practice = practice;
        this.selfCharge = selfCharge;
        this.burstCooldown = burstCooldown;
        this.blade = blade;
    }

    public SyncAuraPacket(FriendlyByteBuf buf) {
        // Practice is not range-checked, so NaN or infinity would pass through unchanged.
        this.practice = buf.readFloat();
        this.selfCharge = buf.m_130242_();
        this.burstCooldown = buf.m_130242_();
        // Clamp to the known blade states.
        this.blade = Math.max(BLADE_NONE, Math.min(BLADE_THROWN, buf.readByte()));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeFloat(practice);
        buf.m_130130_(selfCharge);
        buf.m_130130_(burstCooldown);
        // writeByte keeps only the low eight bits of blade. On reading, the signed byte is clamped
        // to BLADE_NONE through BLADE_THROWN, so 5 arrives as BLADE_THROWN and 255, read back as
        // -1, arrives as BLADE_NONE.
        buf.writeByte(blade);
    }

    public float practice() {
        return practice;
    }

    public int selfCharge() {
        return selfCharge;
    }

    public int burstCooldown() {
        return burstCooldown;
    }

    public int blade() {
        return blade;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientAura.accept(practice, selfCharge, burstCooldown, blade)));
        context.setPacketHandled(true);
    }
}
