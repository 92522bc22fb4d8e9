package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.ClientLimbs;
import dev.evrevik.inkwright.common.injury.Limb;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One player's limb state, for clients.
 *
 * <p>Four bitmasks over the {@link Limb} bits:
 * <ul>
 *   <li>{@code lost} and {@code wrought} share one var-int on the wire, wrought
 *   shifted up by {@link #WROUGHT_SHIFT} bits; {@code freshUntil} follows them.</li>
 *   <li>{@code regrowMask} + {@code regrowUntil}: limbs being regrown and the end time.</li>
 *   <li>{@code auraMask} + {@code auraUntil}: limbs carrying the aura and the end time.</li>
 * </ul>
 * Every mask is cut down to {@link Limb#allBits()} on read.
 */
public class SyncLimbsPacket {

    /**
     * Lost takes the low four bits and wrought starts at bit 4, so every Limb bit must fit below
     * bit 4. If allBits() reached bit 4, a wrought bit would read back as a lost bit too.
     */
    private static final int WROUGHT_SHIFT = 4;

    private final UUID player;
    private final int lostMask;
    private final int wroughtMask;
    private final long freshUntil;
    private final int regrowMask;
    private final long regrowUntil;
    private final int auraMask;
    private final long auraUntil;

    public SyncLimbsPacket(UUID player, int lostMask, int wroughtMask, long freshUntil,
                           int regrowMask, long regrowUntil,
                           int auraMask, long auraUntil) {
        this.player = player;
        this.lostMask = lostMask;
        this.wroughtMask = wroughtMask;
        this.freshUntil = freshUntil;
        this.regrowMask = regrowMask;
        this.regrowUntil = regrowUntil;
        this.auraMask = auraMask;
        this.auraUntil = auraUntil;
    }

    public SyncLimbsPacket(FriendlyByteBuf buffer) {
        this.player = buffer.m_130259_();
        // The upper bits of this var-int hold wrought and are shifted down below. Masking with
        // allBits() drops any bits outside the Limb set.
        int bits = buffer.m_130242_();
        // Example with allBits() = 0b1111: lost 0b0101 and wrought 0b0010 go out as 0b0010_0101 =
        // 37. Reading gives lost 37 & 15 = 5 and wrought (37 >>> 4) & 15 = 2.
        this.lostMask = bits & Limb.allBits();
        this.wroughtMask = (bits >>> WROUGHT_SHIFT) & Limb.allBits();
        // Reads must follow encode's order exactly: UUID, packed masks, then each mask/time pair.
        this.freshUntil = buffer.m_130258_();
        this.regrowMask = buffer.m_130242_() & Limb.allBits();
        this.regrowUntil = buffer.m_130258_();
        this.auraMask = buffer.m_130242_() & Limb.allBits();
        this.auraUntil = buffer.m_130258_();
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(player);
        // Encode does not mask its inputs, so callers must pass masks within the Limb bits.
        // Otherwise a lost bit spills into the wrought range.
        buffer.m_130130_(lostMask | (wroughtMask << WROUGHT_SHIFT));
        buffer.m_130103_(freshUntil);
        buffer.m_130130_(regrowMask);
        buffer.m_130103_(regrowUntil);
        buffer.m_130130_(auraMask);
        buffer.m_130103_(auraUntil);
    }

    public UUID player() {
        return player;
    }

    public int lostMask() {
        return lostMask;
    }

    public int wroughtMask() {
        return wroughtMask;
    }

    public long freshUntil() {
        return freshUntil;
    }

    public int regrowMask() {
        return regrowMask;
    }

    public long regrowUntil() {
        return regrowUntil;
    }

    public int auraMask() {
        return auraMask;
    }

    public long auraUntil() {
        return auraUntil;
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // The nested supplier keeps ClientLimbs from being loaded on a dedicated server. The work
        // runs on the main thread rather than the network thread.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientLimbs.accept(player, lostMask, wroughtMask, freshUntil,
                        regrowMask, regrowUntil, auraMask, auraUntil)));
        ctx.setPacketHandled(true);
    }
}
