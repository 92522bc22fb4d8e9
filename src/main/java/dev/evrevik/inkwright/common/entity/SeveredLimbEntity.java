package dev.evrevik.inkwright.common.entity;

import com.mojang.authlib.properties.Property;

import dev.evrevik.inkwright.common.injury.Limb;
import dev.evrevik.inkwright.common.item.SeveredLimbItem;
import dev.evrevik.inkwright.common.registry.ModEntities;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A limb severed from a player, lying in the world until someone picks it up as a
 * {@link SeveredLimbItem}.
 *
 * <p>It remembers whose limb it is ({@link #DATA_OWNER}) and whether their skin uses the
 * slim model, so the item form can show that player's skin.
 */
public class SeveredLimbEntity extends Entity {

    /**
     * Empty until fallFrom() sets it, and after loading a save with no Owner tag.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.m_135353_(SeveredLimbEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<String> DATA_OWNER_NAME =
            SynchedEntityData.m_135353_(SeveredLimbEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Synced as an ordinal but saved by name, so saves survive reordering of Limb.
     */
    private static final EntityDataAccessor<Integer> DATA_LIMB =
            SynchedEntityData.m_135353_(SeveredLimbEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_SLIM =
            SynchedEntityData.m_135353_(SeveredLimbEntity.class, EntityDataSerializers.f_135035_);

    /** Per-tick gravity and drag. */
    private static final double GRAVITY = 0.04;
    /**
     * Horizontal speed keeps 98% per tick in the air, 0.18 to about 0.176, and is halved each tick
     * on the ground.
     */
    private static final double AIR_DRAG = 0.98;
    private static final double GROUND_DRAG = 0.5;

    /** Tossed sideways and slightly up, so it lands beside the player rather than inside them. */
    private static final double TOSS = 0.18;
    private static final double TOSS_UP = 0.12;

    /** Shoulder and hip heights, as fractions of the body's height up from the feet. */
    private static final double ARM_SOCKET = 0.72;
    /**
     * For a 1.8-high body, arms leave at 1.296 and legs at 0.72 above the feet.
     */
    private static final double LEG_SOCKET = 0.40;

    /** Game time at which it left the body. */
    private long severedAt;

    public SeveredLimbEntity(EntityType<? extends SeveredLimbEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Severs a limb from its owner's current body: spawns it at the limb's socket and tosses
     * it out to that side.
     */
    public static SeveredLimbEntity fallFrom(ServerLevel level, ServerPlayer owner, Limb limb) {
        SeveredLimbEntity fallen = new SeveredLimbEntity(ModEntities.SEVERED_LIMB.get(), level);
        Vec3 socket = socketOf(owner.m_20191_(), owner.f_20883_, limb);
        fallen.m_7678_(socket.f_82479_, socket.f_82480_, socket.f_82481_, owner.m_146908_(), 0.0F);
        fallen.f_19804_.m_135381_(DATA_OWNER, Optional.of(owner.m_20148_()));
        fallen.f_19804_.m_135381_(DATA_OWNER_NAME, owner.m_36316_().getName());
        fallen.f_19804_.m_135381_(DATA_LIMB, limb.ordinal());
        fallen.f_19804_.m_135381_(DATA_SLIM, slimSkin(owner));
        fallen.severedAt = level.m_46467_();

        // Out to the limb's side of the body, with a little jitter.
        double theta = Math.toRadians(owner.f_20883_);
        // Left limbs use +1 and right limbs -1, matching socketOf(). Change both together.
        double sideways = limb == Limb.LEFT_ARM || limb == Limb.LEFT_LEG ? 1.0 : -1.0;
        double spin = 0.03;
        fallen.m_20334_(
                Math.cos(theta) * sideways * TOSS + owner.m_217043_().m_216328_(0.0, spin),
                TOSS_UP,
                Math.sin(theta) * sideways * TOSS + owner.m_217043_().m_216328_(0.0, spin));

        level.m_7967_(fallen);
        return fallen;
    }

    /**
     * Where the limb leaves a body with this box and this facing.
     */
    public static Vec3 socketOf(AABB body, double bodyYaw, Limb limb) {
        double height = body.f_82292_ - body.f_82289_;
        double y = body.f_82289_ + height * (limb.isArm() ? ARM_SOCKET : LEG_SOCKET);
        double theta = Math.toRadians(bodyYaw);
        double sideways = limb == Limb.LEFT_ARM || limb == Limb.LEFT_LEG ? 1.0 : -1.0;
        // Half the body's width: out at the side, not from the middle of the chest.
        double out = (body.f_82291_ - body.f_82288_) / 2.0;
        Vec3 center = body.m_82399_();
        return new Vec3(center.f_82479_ + Math.cos(theta) * sideways * out, y, center.f_82481_ + Math.sin(theta) * sideways * out);
    }

    /**
     * Reads the owner's skin model from the profile's texture properties, which carry model
     * metadata explicitly.
     */
    private static boolean slimSkin(ServerPlayer owner) {
        try {
            for (Property property : owner.m_36316_().getProperties().get("textures")) {
                String json = new String(Base64.getDecoder().decode(property.getValue()), StandardCharsets.UTF_8);
                // A "metadata" block is only present for the slim model.
                if (json.contains("\"metadata\"")) {
                    // Any "slim" text in a payload that has a metadata block counts as the slim
                    // model.
                    return json.contains("slim");
                }
                if (json.contains("\"SKIN\"")) {
                    return false; // textures present and no metadata block: the classic model
                }
            }
        } catch (IllegalArgumentException ignored) {
            // Invalid Base64: fall through to the guess below.
        }
        // No usable texture property: a stable guess keyed off the UUID.
        return (owner.m_20148_().hashCode() & 1) == 1;
    }

    // --- Accessors ---

    public @Nullable UUID ownerId() {
        return f_19804_.m_135370_(DATA_OWNER).orElse(null);
    }

    public String ownerName() {
        return f_19804_.m_135370_(DATA_OWNER_NAME);
    }

    public Limb limb() {
        Limb[] limbs = Limb.values();
        // A synced value outside the enum's range never indexes past the array.
        return limbs[Mth.m_14045_(f_19804_.m_135370_(DATA_LIMB), 0, limbs.length - 1)];
    }

    public boolean slim() {
        return f_19804_.m_135370_(DATA_SLIM);
    }

    public long severedAt() {
        return severedAt;
    }

    // --- Physics ---

    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 motion = m_20184_();
        if (!m_20068_()) {
            motion = motion.m_82520_(0.0, -GRAVITY, 0.0);
        }
        m_6478_(MoverType.SELF, motion);

        // Vertical speed is zeroed on contact, so it rests instead of sinking further.
        if (m_20096_()) {
            // Ground friction, and no bounce.
            motion = new Vec3(motion.f_82479_ * GROUND_DRAG, 0.0, motion.f_82481_ * GROUND_DRAG);
        } else {
            motion = motion.m_82490_(AIR_DRAG);
        }
        m_20256_(motion);
    }

    // --- Interaction ---

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // On the client, the click succeeds without changes; the server builds the item and
        // removes the entity.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        ItemStack taken = SeveredLimbItem.of(this);
        // The limb is never lost: a stack the inventory does not take is handed to the drop call
        // instead.
        if (!player.m_150109_().m_36054_(taken)) {
            player.m_36176_(taken, false);
        }
        m_146870_();
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        // Any hit it is not immune to destroys it.
        m_5834_();
        // Removal happens only on the server.
        if (!m_9236_().f_46443_) m_146870_();
        return true;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    // --- Data ---

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_OWNER, Optional.empty());
        f_19804_.m_135372_(DATA_OWNER_NAME, "");
        // Ordinal 0 is the first Limb until a real value is set.
        f_19804_.m_135372_(DATA_LIMB, 0);
        f_19804_.m_135372_(DATA_SLIM, false);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        UUID owner = ownerId();
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128359_("OwnerName", ownerName());
        tag.m_128359_("Limb", limb().name());
        tag.m_128379_("Slim", slim());
        tag.m_128356_("SeveredAt", severedAt);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) f_19804_.m_135381_(DATA_OWNER, Optional.of(tag.m_128342_("Owner")));
        if (tag.m_128441_("OwnerName")) f_19804_.m_135381_(DATA_OWNER_NAME, tag.m_128461_("OwnerName"));
        if (tag.m_128441_("Limb")) {
            String name = tag.m_128461_("Limb");
            for (Limb limb : Limb.values()) {
                // An unknown name leaves DATA_LIMB unchanged.
                if (limb.name().equals(name)) f_19804_.m_135381_(DATA_LIMB, limb.ordinal());
            }
        }
        if (tag.m_128441_("Slim")) f_19804_.m_135381_(DATA_SLIM, tag.m_128471_("Slim"));
        // severedAt is not synced, so only the server knows it.
        severedAt = tag.m_128454_("SeveredAt");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }

}
