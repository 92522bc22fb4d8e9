package dev.evrevik.inkwright.common.meditation;

import dev.evrevik.inkwright.common.network.InkwrightNetwork;

import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The entry to Inkwright's "mind space" dimension.
 *
 * <p>Entering initiates the player on their first visit, builds their archive room at their own
 * origin and moves them into it. Visits are timed; when one runs out the player is returned to where
 * they came from.</p>
 *
 * <p>The move is a server teleport: an {@link ITeleporter} pins the spot, and
 * {@link ServerPlayer#changeDimension(ServerLevel, ITeleporter)} does the move.</p>
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class MindSpace {

    private MindSpace() {
    }

    public static final ResourceKey<Level> MIND =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("inkwright", "mind"));

    /** The grace for a visit with no recorded entry, and when the leaving warning shows. */
    private static final int GRACE_TICKS = 100;
    /**
     * 200 ticks is a 10-second warning. GRACE is 5 s, DWELL 2 min, SPIRIT_DWELL 10 min.
     */
    private static final int WARNING_TICKS = 200;
    public static final int DWELL_TICKS = 2400;   // a temporary visit's window
    public static final int SPIRIT_DWELL_TICKS = 12000; // spirit mode's longer read

    public static boolean isMind(Level level) {
        return level.m_46472_().equals(MIND);
    }

    /** Step through into the mind space — generating the archive at this Wright's origin. */
    public static void enter(ServerLevel from, ServerPlayer player) {
        if (isMind(from)) {
            return; // already inside
        }
        Initiation initiation = Initiation.of(player);
        if (initiation == null) {
            return;
        }
        // Initiation comes before the mind level is checked, so a player can be initiated even
        // when the level is unreachable.
        boolean first = initiation.initiate();
        if (first) {
            InkwrightNetwork.syncInitiation(player, true);
            player.m_5661_(Component.m_237115_("message.inkwright.initiation.taken")
                    .m_130940_(ChatFormatting.AQUA), false);
        }

        MinecraftServer server = from.m_7654_();
        ServerLevel mind = server.m_129880_(MIND);
        if (mind == null) {
            player.m_5661_(Component.m_237115_("message.inkwright.mind.unreachable"), false);
            return;
        }

        // Remember where to step back out to, then place this visitor's room and step to its spawn point.
        initiation.enteredMind(from.m_46472_(), player.m_20182_(), player.m_146908_(), DWELL_TICKS);

        BlockPos room = MindArchive.origin(player.m_20148_());
        // Runs on every entry; build itself decides how much to rebuild and always reseals the
        // door.
        MindArchive.build(mind, room);
        Entity arrived = player.changeDimension(mind, new FixedPoint(MindArchive.spawn(room), MindArchive.SPAWN_YAW));
        if (arrived == null) {
            initiation.leftMind();
            player.m_5661_(Component.m_237115_("message.inkwright.mind.unreachable"), false);
            return;
        }
        player.m_5661_(Component.m_237110_("message.inkwright.mind.arrived", new Object[]{2})
                .m_130940_(ChatFormatting.GRAY), false);
        mind.m_5594_(null, BlockPos.m_274446_(MindArchive.spawn(room)),
                SoundEvents.f_276532_, SoundSource.BLOCKS, 0.4F, 0.7F);
    }

    /**
     * Move an initiated player to {@code destination} in the mind space with the longer spirit dwell.
     * A player already inside during a visit is simply teleported there.
     */
    public static boolean enterRoom(ServerLevel from, ServerPlayer player, Vec3 destination) {
        Initiation initiation = Initiation.of(player);
        ServerLevel mind = from.m_7654_().m_129880_(MIND);
        // Unlike enter, this never initiates; it requires a player who is already initiated.
        if (initiation == null || !initiation.isInitiated() || mind == null) {
            return false;
        }
        // Dismounts before either path.
        player.m_8127_();
        if (isMind(from)) {
            // Already inside — move to the chosen spot within the dimension.
            if (!initiation.isInMind()) {
                return false;
            }
            // A move within the dimension keeps the current dwell and sets both look angles to 0.
            player.m_8999_(mind, destination.f_82479_, destination.f_82480_, destination.f_82481_, 0.0F, 0.0F);
            return true;
        }
        initiation.enteredMind(from.m_46472_(), player.m_20182_(), player.m_146908_(), SPIRIT_DWELL_TICKS);
        if (player.changeDimension(mind, new FixedPoint(destination, MindArchive.SPAWN_YAW)) == null) {
            initiation.leftMind();
            return false;
        }
        return true;
    }

    public static void leave(ServerPlayer player) {
        // Persistent data is cleared before anything else, whatever follows.
        player.getPersistentData().m_128473_("InkwrightMindVisit");
        Riddles.clear(player);
        Initiation initiation = Initiation.of(player);
        MinecraftServer server = player.f_8924_;
        // Without an Initiation, the fallback level and the player's current yaw are used.
        ResourceKey<Level> back = initiation == null ? Level.f_46428_ : initiation.returnDimension();
        if (back.equals(MIND)) {
            back = Level.f_46428_; // never strand them in the mind
        }

        ServerLevel target = server.m_129880_(back);
        // Falls back to the level from m_129783_() if the recorded one no longer exists.
        if (target == null) {
            target = server.m_129783_();
        }
        // Leave them where they came from — unless that spot has become unsafe, in which case use the
        // surface of the same column instead.
        Vec3 wanted = initiation == null ? null : initiation.returnPosition();
        Vec3 destination = safeReturn(target, wanted);
        float yaw = initiation == null ? player.m_146908_() : initiation.returnYaw();
        if (initiation != null) {
            // The visit record ends before the move. If changeDimension then fails, playerTick
            // finds no visit and starts a 100-tick grace that calls leave again.
            initiation.leftMind();
        }
        // Dismount before the move.
        player.m_8127_();
        // The return value is not checked; the returned message is sent regardless.
        player.changeDimension(target, new FixedPoint(destination, yaw));
        player.m_5661_(Component.m_237115_("message.inkwright.mind.returned")
                .m_130940_(ChatFormatting.GRAY), false);
    }

    /** The remembered return spot if it is still a safe stand, or the surface of its column otherwise. */
    private static Vec3 safeReturn(ServerLevel level, @Nullable Vec3 wanted) {
        if (wanted == null) {
            // With nothing remembered, the player lands at that level's spawn position.
            return Vec3.m_82539_(level.m_220360_());
        }
        BlockPos at = BlockPos.m_274446_(wanted);
        BlockPos head = at.m_7494_();
        // Both the feet block and the head block must pass; only then is the exact remembered
        // position, fractions included, kept.
        if (level.m_8055_(at).m_60812_(level, at).m_83281_()
                && level.m_8055_(head).m_60812_(level, head).m_83281_()) {
            return wanted;
        }
        BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at);
        // The fallback is snapped to the block centre at the heightmap top, ignoring leaves.
        return new Vec3(at.m_123341_() + 0.5D, surface.m_123342_(), at.m_123343_() + 0.5D);
    }

    /** Counts down a visit in the mind space, warning ahead and returning the player when it runs out. */
    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Only players in the mind dimension are handled, at the END phase, server side.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !isMind(player.m_9236_())) {
            return;
        }
        Initiation initiation = Initiation.of(player);
        if (initiation == null) {
            return;
        }
        if (!initiation.isInMind()) {
            // Being here without having entered through the door (a stray /tp) starts a short grace
            // clock, with the overworld spawn as the way back.
            initiation.enteredMind(Level.f_46428_,
                    Vec3.m_82539_(player.f_8924_.m_129783_().m_220360_()),
                    player.m_146908_(), GRACE_TICKS);
            // Counting starts on the next tick.
            return;
        }
        int remaining = initiation.tickDwell();
        // An exact match, so the warning shows once. A grace dwell of 100 starts below 200 and
        // never shows it.
        if (remaining == WARNING_TICKS) {
            player.m_5661_(Component.m_237110_("message.inkwright.mind.leaving",
                    new Object[]{WARNING_TICKS / 20}), true);
        }
        // <= 0 also catches a count that went past zero.
        if (remaining <= 0) {
            leave(player);
        }
    }

    /** Respawning outside the mind space ends any visit still on record. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        clearIfOutside(event.getEntity() instanceof ServerPlayer player ? player : null);
    }

    /** Logging in outside the mind space ends any visit still on record. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        clearIfOutside(event.getEntity() instanceof ServerPlayer player ? player : null);
    }

    /** Clears the recorded visit of a player who is no longer in the mind space. */
    private static void clearIfOutside(@Nullable ServerPlayer player) {
        // A player still inside keeps the record so playerTick goes on counting it down.
        if (player == null || isMind(player.m_9236_())) {
            return;
        }
        Initiation initiation = Initiation.of(player);
        if (initiation != null && initiation.isInMind()) {
            initiation.leftMind();
        }
    }

    /** Teleport to a fixed point with a fixed look direction. */
    private record FixedPoint(Vec3 target, float yaw) implements ITeleporter {
        @Override
        public PortalInfo getPortalInfo(Entity entity, ServerLevel destWorld, Function<ServerLevel, PortalInfo> defaultPortalInfo) {
            // Arrives with zero velocity, the fixed yaw, and the entity's current pitch.
            return new PortalInfo(target, Vec3.f_82478_, yaw, entity.m_146909_());
        }

        @Override
        public Entity placeEntity(Entity entity, ServerLevel currentWorld, ServerLevel destWorld, float yaw,
                                   Function<Boolean, Entity> repositionEntity) {
            // Passing false asks for no portal to be placed at the destination.
            return repositionEntity.apply(false);
        }

        @Override
        public boolean playTeleportSound(ServerPlayer player, ServerLevel sourceWorld, ServerLevel destWorld) {
            // Silent; enter plays its own arrival sound.
            return false;
        }
    }
}
