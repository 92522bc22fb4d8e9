// Stand-in for Forge 47's net.minecraftforge.network.PacketDistributor: only what Inkwright uses; not the real class.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Who a packet goes to. Tracking targets are read plainly as the players in the same level (the stand-in keeps no
 * per-player view of tracked entities or chunks).
 */
public class PacketDistributor<T> {
    /**
     * A null player gives no recipients here, so nothing is sent; Forge's PLAYER target calls the
     * player's connection and fails on null.
     */
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, p -> p == null ? List.of() : List.of(p));
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION =
            new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, dim -> playersIn(level(dim)));
    public static final PacketDistributor<TargetPoint> NEAR =
            new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, PacketDistributor::near);
    public static final PacketDistributor<Void> ALL =
            new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, v -> allPlayers());
    public static final PacketDistributor<Void> SERVER =
            new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER, v -> List.of());
    public static final PacketDistributor<Entity> TRACKING_ENTITY =
            new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, e -> tracking(e, false));
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF =
            new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, e -> tracking(e, true));
    public static final PacketDistributor<LevelChunk> TRACKING_CHUNK =
            new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, c -> playersIn(c.m_62953_()));

    private final NetworkDirection direction;
    private final Function<T, List<ServerPlayer>> recipients;

    private PacketDistributor(NetworkDirection direction, Function<T, List<ServerPlayer>> recipients) {
        this.direction = direction;
        this.recipients = recipients;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(direction, () -> recipients.apply(input.get()));
    }

    public PacketTarget noArg() {
        return new PacketTarget(direction, () -> recipients.apply(null));
    }

    private static List<ServerPlayer> allPlayers() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a running server this gives no recipients, where Forge's ALL target would fail
        // reaching the server's player list.
        return server == null ? List.of() : new ArrayList<>(server.m_6846_().m_11314_());
    }

    private static Level level(ResourceKey<Level> dim) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_129880_(dim);
    }

    private static List<ServerPlayer> playersIn(Level level) {
        List<ServerPlayer> out = new ArrayList<>();
        if (level instanceof ServerLevel) {
            for (Player p : level.m_6907_()) if (p instanceof ServerPlayer sp) out.add(sp);
        }
        return out;
    }

    private static List<ServerPlayer> tracking(Entity entity, boolean andSelf) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : playersIn(entity.m_9236_())) if (p != entity) out.add(p);
        if (andSelf && entity instanceof ServerPlayer self) out.add(self);
        return out;
    }

    private static List<ServerPlayer> near(TargetPoint point) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : playersIn(level(point.dim))) {
            if (p != point.excluded && p.m_20275_(point.x, point.y, point.z) < point.r2) out.add(p);
        }
        return out;
    }

    public static final class TargetPoint {
        private final ServerPlayer excluded;
        private final double x;
        private final double y;
        private final double z;
        private final double r2;
        private final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r * r;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r, ResourceKey<Level> dim) {
            this(null, x, y, z, r, dim);
        }

        public static Supplier<TargetPoint> p(double x, double y, double z, double r, ResourceKey<Level> dim) {
            TargetPoint point = new TargetPoint(x, y, z, r, dim);
            return () -> point;
        }
    }

    public static class PacketTarget {
        private final NetworkDirection direction;
        private final Supplier<List<ServerPlayer>> recipients;

        PacketTarget(NetworkDirection direction, Supplier<List<ServerPlayer>> recipients) {
            this.direction = direction;
            this.recipients = recipients;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** Host-internal: the players this target names, worked out now. */
        public List<ServerPlayer> recipients() {
            return recipients.get();
        }
    }
}
