package dev.evrevik.inkwright.common.student;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * The data of a placed {@link CollegeCaseBlock}: whose case it is, their
 * signature, and when it was opened.
 */
public final class CollegeCaseBlockEntity extends BlockEntity {

    private static final String OWNER = "Owner";
    private static final String OWNER_NAME = "OwnerName";
    private static final String SIGNATURE = "Signature";
    private static final String OPENED_AT = "OpenedAt";

    /** The owner, or null when there is none; anyone may fold an ownerless case. */
    private @Nullable UUID owner;
    private String ownerName = "";
    private Signature signature = Signature.EMPTY;

    /** Game time when the case was opened. */
    private long openedAt;

    /** Set once the case has been folded, so its removal drops no second briefcase. */
    private boolean folded;

    /** Game time of the next doorway attempt; not saved. */
    private long retryAt;

    public CollegeCaseBlockEntity(final BlockPos pos, final BlockState state) {
        super(CampusAccessContent.CASE_ENTITY.get(), pos, state);
    }

    /** Takes owner, name and signature from a briefcase, opening the case at {@code now}. */
    public void takeFrom(final ItemStack briefcase, final long now) {
        this.owner = CampusBriefcaseItem.owner(briefcase);
        this.ownerName = CampusBriefcaseItem.ownerName(briefcase);
        this.signature = CampusBriefcaseItem.signature(briefcase);
        this.openedAt = now;
        changed();
    }

    /** A briefcase of {@code role} carrying this case's owner and signature. */
    public ItemStack toItem(final StudentRole role) {
        return CampusBriefcaseItem.stack(role, this.owner, this.ownerName, this.signature);
    }

    public @Nullable UUID owner() {
        return this.owner;
    }

    public String ownerName() {
        return this.ownerName;
    }

    public Signature signature() {
        return this.signature;
    }

    /** When it was opened, in game ticks. */
    public long openedAt() {
        return this.openedAt;
    }

    /** Whether {@link CollegeCaseBlock#OPEN_TICKS} have passed since opening. */
    public boolean isOpen(final long now) {
        return age(now) >= CollegeCaseBlock.OPEN_TICKS;
    }

    /** The owner may fold it; anyone may fold an ownerless one. */
    public boolean mayFold(final Player player) {
        return this.owner == null || this.owner.equals(player.m_20148_());
    }

    /** Ticks since opening. */
    public long age(final long now) {
        return now - this.openedAt;
    }

    long retryAt() {
        return this.retryAt;
    }

    void retryAt(final long tick) {
        this.retryAt = tick;
    }

    void markFolded() {
        this.folded = true;
    }

    boolean folded() {
        return this.folded;
    }

    /** Sets when the case was opened. */
    public void openedAt(final long tick) {
        this.openedAt = tick;
        changed();
    }

    private void changed() {
        m_6596_();
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            this.f_58857_.m_7260_(this.f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    @Override
    protected void m_183515_(final CompoundTag tag) {
        super.m_183515_(tag);
        if (this.owner != null) {
            tag.m_128362_(OWNER, this.owner);
        }
        tag.m_128359_(OWNER_NAME, this.ownerName);
        tag.m_128365_(SIGNATURE, this.signature.save());
        tag.m_128356_(OPENED_AT, this.openedAt);
    }

    @Override
    public void m_142466_(final CompoundTag tag) {
        super.m_142466_(tag);
        this.owner = tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
        this.ownerName = tag.m_128461_(OWNER_NAME);
        this.signature = Signature.load(tag.m_128437_(SIGNATURE, 7));
        this.openedAt = tag.m_128454_(OPENED_AT);
    }

    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** Wider render bounds, so the case is drawn beyond its own block. */
    @Override
    public AABB getRenderBoundingBox() {
        final var pos = m_58899_();
        return new AABB(pos.m_7918_(-1, 0, -1), pos.m_7918_(2, 4, 2));
    }
}
