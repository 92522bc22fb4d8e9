package dev.evrevik.inkwright.common.meditation;

import dev.evrevik.inkwright.common.network.InkwrightNetwork;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The Initiation Capability: whether this player has been Initiated, and — while they Meditate — where to send
 * them back and how long the dwell still has to run. NBT-persisted; the Initiated flag is synced to the owning
 * client via {@link InkwrightNetwork#syncInitiation}.
 */
public class Initiation {

    private static final String TAG_INITIATED = "Initiated";
    private static final String TAG_IN_MIND = "InMind";
    private static final String TAG_RETURN_DIMENSION = "ReturnDimension";
    private static final String TAG_RETURN_X = "ReturnX";
    private static final String TAG_RETURN_Y = "ReturnY";
    private static final String TAG_RETURN_Z = "ReturnZ";
    private static final String TAG_RETURN_YAW = "ReturnYaw";
    private static final String TAG_DWELL = "Dwell";

    private boolean initiated;

    // ---- meditation session ----
    private boolean inMind;
    /**
     * Until a session is recorded, the return dimension reads as the overworld.
     */
    private ResourceLocation returnDimension = Level.f_46428_.m_135782_();
    private double returnX;
    private double returnY;
    private double returnZ;
    private float returnYaw;
    private int dwellRemaining;

    public boolean isInitiated() {
        return initiated;
    }

    /** Grants Initiation. Idempotent; returns {@code true} only if this was a fresh grant. */
    public boolean initiate() {
        if (initiated) {
            return false;
        }
        initiated = true;
        return true;
    }

    /** Revokes Initiation. Idempotent; returns {@code true} only if anything actually changed. */
    public boolean revoke() {
        if (!initiated) {
            return false;
        }
        initiated = false;
        return true;
    }

    public boolean isInMind() {
        return inMind;
    }

    /** Dwell ticks left in the current Meditation Session. */
    public int dwellRemaining() {
        return dwellRemaining;
    }

    /**
     * Records a freshly-entered Meditation Session.
     *
     * @param from       the dimension the player entered from (where they return to)
     * @param at         the position they should return to
     * @param yaw        the yaw to restore
     * @param dwellTicks the starting dwell count, stepped down by {@link #tickDwell}
     */
    public void enteredMind(ResourceKey<Level> from, Vec3 at, float yaw, int dwellTicks) {
        this.inMind = true;
        this.returnDimension = from.m_135782_();
        this.returnX = at.f_82479_;
        this.returnY = at.f_82480_;
        this.returnZ = at.f_82481_;
        this.returnYaw = yaw;
        this.dwellRemaining = dwellTicks;
    }

    /** Steps the dwell counter toward zero, never below it, and returns what it now reads. */
    public int tickDwell() {
        if (dwellRemaining > 0) {
            dwellRemaining--;
        }
        return dwellRemaining;
    }

    /** Clears the Meditation Session marker and the dwell counter. */
    public void leftMind() {
        this.inMind = false;
        this.dwellRemaining = 0;
    }

    public ResourceKey<Level> returnDimension() {
        // Only the id is stored, and the key is rebuilt on each call.
        return ResourceKey.m_135785_(Registries.f_256858_, this.returnDimension);
    }

    public Vec3 returnPosition() {
        return new Vec3(returnX, returnY, returnZ);
    }

    public float returnYaw() {
        return returnYaw;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Both the Initiated flag and the whole meditation session are saved, so a session still
        // in progress survives a save and reload.
        tag.m_128379_(TAG_INITIATED, initiated);
        tag.m_128379_(TAG_IN_MIND, inMind);
        tag.m_128359_(TAG_RETURN_DIMENSION, returnDimension.toString());
        tag.m_128347_(TAG_RETURN_X, returnX);
        tag.m_128347_(TAG_RETURN_Y, returnY);
        tag.m_128347_(TAG_RETURN_Z, returnZ);
        tag.m_128350_(TAG_RETURN_YAW, returnYaw);
        tag.m_128405_(TAG_DWELL, dwellRemaining);
        return tag;
    }

    public void load(CompoundTag tag) {
        this.initiated = tag.m_128471_(TAG_INITIATED);
        this.inMind = tag.m_128471_(TAG_IN_MIND);
        // If the saved dimension text does not parse, the overworld is used instead. Other missing
        // keys read as false or 0.
        ResourceLocation saved = ResourceLocation.m_135820_(tag.m_128461_(TAG_RETURN_DIMENSION));
        this.returnDimension = (saved == null) ? Level.f_46428_.m_135782_() : saved;
        this.returnX = tag.m_128459_(TAG_RETURN_X);
        this.returnY = tag.m_128459_(TAG_RETURN_Y);
        this.returnZ = tag.m_128459_(TAG_RETURN_Z);
        this.returnYaw = tag.m_128457_(TAG_RETURN_YAW);
        // A missing dwell reads as 0, the same value leftMind leaves behind.
        this.dwellRemaining = tag.m_128451_(TAG_DWELL);
    }

    /**
     * Copies the flag and the whole session, so a cloned player stays Initiated and keeps any open
     * session.
     */
    public void copyFrom(Initiation other) {
        this.initiated = other.initiated;
        this.inMind = other.inMind;
        this.returnDimension = other.returnDimension;
        this.returnX = other.returnX;
        this.returnY = other.returnY;
        this.returnZ = other.returnZ;
        this.returnYaw = other.returnYaw;
        this.dwellRemaining = other.dwellRemaining;
    }

    // ---- capability wiring ----

    public static final Capability<Initiation> INITIATION = CapabilityManager.get(new CapabilityToken<Initiation>() {
    });

    public static void register(RegisterCapabilitiesEvent event) {
        event.register(Initiation.class);
    }

    @Nullable
    public static Initiation of(Player player) {
        return player.getCapability(INITIATION).orElse(null);
    }

    /**
     * Whether this player holds Initiation. A player without the capability reads as Initiated ({@code true}).
     */
    public static boolean isInitiated(Player player) {
        Initiation initiation = of(player);
        // A player without the capability reads as Initiated here, while the blade's own check
        // treats the same player as not Initiated.
        return initiation == null || initiation.isInitiated();
    }

    /** Tells a player who is not Initiated that they were refused. Server-side. */
    public static void sayRefusal(ServerPlayer player) {
        player.m_5661_(Component.m_237115_("message.inkwright.initiation.refused").m_130940_(ChatFormatting.GRAY), false);
    }

    /** {@link ICapabilitySerializable} provider that persists one {@link Initiation}. */
    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final Initiation initiation = new Initiation();
        private final LazyOptional<Initiation> handle = LazyOptional.of(() -> initiation);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
            // Only INITIATION is served; every other capability gets an empty result.
            return capability == INITIATION ? handle.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            return initiation.save();
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            initiation.load(nbt);
        }
    }

    /** Events wiring the capability to players: attaching, copying on clone, and syncing on login and respawn. */
    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class Events {
        private static final ResourceLocation ID = new ResourceLocation("inkwright", "initiation");

        private Events() {
        }

        @SubscribeEvent
        public static void attach(AttachCapabilitiesEvent<Entity> event) {
            // Checked first so a second provider is never attached under the same id.
            if (event.getObject() instanceof Player
                    && !event.getObject().getCapability(INITIATION).isPresent()) {
                event.addCapability(ID, new Provider());
            }
        }

        @SubscribeEvent
        public static void onClone(PlayerEvent.Clone event) {
            // After a death the old player's capabilities are invalid and would read as absent.
            // They are revived only long enough to copy, then invalidated again.
            if (event.isWasDeath()) {
                event.getOriginal().reviveCaps();
            }
            event.getOriginal().getCapability(INITIATION).ifPresent(from ->
                    event.getEntity().getCapability(INITIATION).ifPresent(to -> to.copyFrom(from)));
            if (event.isWasDeath()) {
                event.getOriginal().invalidateCaps();
            }
        }

        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                // The client keeps no copy of the flag between sessions, so it is resent on each
                // login and respawn.
                InkwrightNetwork.syncInitiation(player, isInitiated(player));
            }
        }

        @SubscribeEvent
        public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                InkwrightNetwork.syncInitiation(player, isInitiated(player));
            }
        }

    }
}
