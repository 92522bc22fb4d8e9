/*
 * Keeps a Leaf hung on a block face as a world entity, set STAND_OFF in front of its support. pin
 * and middle share one vertical offset rule, so position, pin point and support block can each be
 * recovered from the others. The server tick first burns the leaf on any of three hazard checks,
 * then every 20 ticks drops it as an item once its support fails the face test canHang uses, and
 * otherwise soaks it through soakFor. Each leaf change goes through setLeaf, which copies wetness
 * and blot state into synced entity data; face and leaf are saved to a tag, and that same tag
 * travels in the spawn packet.
 */
package dev.evrevik.inkwright.common.binder;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * A leaf pinned to a wall, held {@link #STAND_OFF} off the support block's face.
 *
 * Wetness and blot state of the {@link Leaf} are synced to the client as entity data.
 */
public class PinnedLeafEntity extends Entity implements IEntityAdditionalSpawnData {

    /**
     * Both entries are defined in m_8097_ before setLeaf writes them; wet and blotted read these
     * values, not the leaf field.
     */
    private static final EntityDataAccessor<Float> DATA_WET = SynchedEntityData.m_135353_(PinnedLeafEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DATA_BLOTTED = SynchedEntityData.m_135353_(PinnedLeafEntity.class, EntityDataSerializers.f_135035_);

    /** Off the wall, in blocks. */
    public static final double STAND_OFF = 0.03125;
    /** Ticks between weather checks. */
    private static final int WEATHER_EVERY = 20;

    /**
     * Null until setLeaf runs; while null the tick does nothing and interaction passes.
     */
    @Nullable
    private Leaf leaf;
    /**
     * Placeholder until pin or a loaded tag sets the real face.
     */
    private Direction face = Direction.NORTH;

    public PinnedLeafEntity(EntityType<? extends PinnedLeafEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /** Creates a leaf pinned to the given face of the support block. */
    public static PinnedLeafEntity pin(ServerLevel level, BlockPos support, Direction face, Leaf leaf) {
        PinnedLeafEntity pinned = new PinnedLeafEntity(BinderRegistry.PINNED_LEAF.get(), level);
        pinned.face = face;
        pinned.setLeaf(leaf);
        // The pin point lies 0.5 + STAND_OFF = 0.53125 blocks from the support's centre along the
        // face normal, i.e. 1/32 block in front of the face.
        Vec3 middle = Vec3.m_82512_(support).m_82549_(Vec3.m_82528_(face.m_122436_()).m_82490_(0.5 + STAND_OFF));
        // When the face's axis fails m_122478_, the entity is lowered by half its height; middle
        // adds the same amount back, so the two rules must change together.
        double lower = face.m_122434_().m_122478_() ? 0.0 : pinned.m_20206_() * 0.5;
        pinned.m_7678_(middle.f_82479_, middle.f_82480_ - lower, middle.f_82481_, face.m_122435_(), 0.0F);
        return pinned;
    }

    /** Something solid to hang from, and air to hang in. */
    public static boolean canHang(Level level, BlockPos support, Direction face) {
        // Needs the support to pass its test for this face and the neighbouring block in that
        // direction to pass m_247087_.
        return level.m_8055_(support).m_60783_(level, support, face)
                && level.m_8055_(support.m_121945_(face)).m_247087_();
    }

    @Nullable
    public Leaf leaf() { return leaf; }

    public Direction face() { return face; }

    /** The block this leaf is pinned to. */
    public BlockPos support() {
        Vec3 middle = middle();
        // Stepping back 0.5 from the pin point ends 0.03125 (0.53125 − 0.5) past the centre, still
        // inside the support block.
        return BlockPos.m_274446_(middle.m_82546_(Vec3.m_82528_(face.m_122436_()).m_82490_(0.5)));
    }

    /** The point on the wall the leaf is pinned through. */
    public Vec3 middle() {
        double lower = face.m_122434_().m_122478_() ? 0.0 : m_20206_() * 0.5;
        return m_20182_().m_82520_(0, lower, 0);
    }

    public float wet() { return f_19804_.m_135370_(DATA_WET); }

    public boolean blotted() { return f_19804_.m_135370_(DATA_BLOTTED); }

    void setLeaf(Leaf leaf) {
        // Any change of leaf must come through here or wet and blotted would report stale values;
        // the leaf passed in must be non-null.
        this.leaf = leaf;
        f_19804_.m_135381_(DATA_WET, leaf.wet());
        f_19804_.m_135381_(DATA_BLOTTED, leaf.blotted());
    }

    @Override
    protected void m_8097_() {
        // Defines the synced entries with dry, unblotted defaults.
        f_19804_.m_135372_(DATA_WET, 0.0F);
        f_19804_.m_135372_(DATA_BLOTTED, false);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Burning, dropping and soaking run on the server only, and never while no leaf is set.
        if (!(m_9236_() instanceof ServerLevel level) || leaf == null) return;

        // These hazards are checked every tick, ahead of the weather gate, and destroy the leaf
        // instead of dropping it.
        if (m_20077_() || m_6060_() || level.m_8055_(m_20183_()).m_204336_(BlockTags.f_13076_)) {
            BinderFx.burnt(level, middle(), Vec3.m_82528_(face.m_122436_()));
            m_146870_();
            return;
        }
        // The slower checks run only on ticks where f_19797_ is a multiple of WEATHER_EVERY.
        if (f_19797_ % WEATHER_EVERY != 0) return;

        BlockPos support = support();
        if (!level.m_8055_(support).m_60783_(level, support, face)) {
            m_5552_(LeafItem.of(leaf), 0.0F); // drops as an item, keeping its wetness
            m_146870_();
            return;
        }
        if (leaf.blotted()) return; // a blotted leaf has nothing left to soak
        // Rain adds 0.05 × 20 / 1200 ≈ 0.00083 per check, so a minute of rain adds 0.05.
        float soak = soakFor(this, WEATHER_EVERY);
        if (soak > 0.0F) {
            Leaf wetter = leaf.withWet(leaf.wet() + soak);
            // Blotting is decided at the current game time; once set, the early return above stops
            // all further soaking.
            if (wetter.isBlotted(level.m_46467_())) {
                wetter = wetter.asBlotted();
                if (wetter.spell() != null) {
                    BinderFx.blot(level, middle(), Vec3.m_82528_(face.m_122436_()), wetter.spell());
                }
            }
            setLeaf(wetter);
        }
    }

    /** Wetness an entity picks up over the given ticks: quickly in water, slowly in rain. */
    public static float soakFor(Entity entity, int ticks) {
        // Water wins over rain; both scale linearly with ticks, 0.25 per 20 ticks in water and
        // 0.05 per 1200 ticks in rain.
        if (entity.m_20069_()) return 0.25F * ticks / 20.0F;
        if (entity.m_9236_().m_46758_(entity.m_20183_())) return 0.05F * ticks / 1200.0F;
        return 0.0F;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (leaf == null) return InteractionResult.PASS;
        // The server hands the leaf into an empty hand, otherwise into the inventory, and drops it
        // at the player if the inventory refuses it.
        if (!m_9236_().f_46443_) {
            ItemStack loose = LeafItem.of(leaf);
            if (player.m_21120_(hand).m_41619_()) {
                player.m_21008_(hand, loose);
            } else if (!player.m_150109_().m_36054_(loose)) {
                player.m_36176_(loose, false);
            }
            Binders.say(player, "message.inkwright.binder.taken", ChatFormatting.GRAY);
            m_146870_();
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage rejected by m_6673_ or arriving after removal is ignored; any other hit burns the
        // leaf away on the server and reports true on both sides.
        if (m_6673_(source) || m_213877_()) return false;
        if (m_9236_() instanceof ServerLevel level) {
            BinderFx.burnt(level, middle(), Vec3.m_82528_(face.m_122436_()));
            m_146870_();
        }
        return true;
    }

    @Override
    public boolean m_6087_() { return true; }

    @Override
    public boolean m_6097_() { return true; }

    @Override
    public boolean m_6094_() { return false; }

    @Override
    public boolean m_20068_() { return true; }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Face is stored as a byte index; only a non-null result from Leaf.load replaces the
        // current leaf.
        this.face = Direction.m_122376_(tag.m_128445_("Face"));
        Leaf read = Leaf.load(tag.m_128469_("Leaf"));
        if (read != null) setLeaf(read);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128344_("Face", (byte) face.m_122411_());
        if (leaf != null) tag.m_128365_("Leaf", leaf.save());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    // Face and leaf are sent with the spawn packet.
    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        // Reuses the save layout, so the client rebuilds face, leaf and, through setLeaf, its
        // synced data with the same load code.
        CompoundTag tag = new CompoundTag();
        m_7380_(tag);
        buffer.m_130079_(tag);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        CompoundTag tag = buffer.m_130260_();
        // A null tag leaves the client with its defaults: face NORTH and no leaf.
        if (tag != null) m_7378_(tag);
    }
}
