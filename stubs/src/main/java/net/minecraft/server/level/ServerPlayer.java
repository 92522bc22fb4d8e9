// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer: only what Inkwright uses; not the real class.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * The server's player. It has no network connection of its own: the messages it is sent (system messages, chat,
 * action-bar lines) are kept in {@link #messages()} and handed to the listener set with {@link #setMessageListener}.
 */
public class ServerPlayer extends Player {
    /** One message the player was sent; overlay is true for action-bar lines. */
    public record Message(Component text, boolean overlay) {}

    private static volatile BiConsumer<ServerPlayer, Message> messageListener = (player, message) -> {};

    public ServerGamePacketListenerImpl f_8906_;
    public final MinecraftServer f_8924_;
    private final PlayerAdvancements advancements;
    private final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
    private GameType gameMode = GameType.SURVIVAL;
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, null, 0.0F, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
        this.advancements = new PlayerAdvancements(this);
    }

    // --- messages (host-internal) ---
    /** Host-internal: everything this player has been sent, oldest first. */
    public List<Message> messages() { return messages; }
    /** Host-internal: the text of every message this player has been sent. */
    public List<String> messageTexts() {
        synchronized (messages) {
            List<String> out = new ArrayList<>();
            for (Message m : messages) out.add(m.text().getString());
            return out;
        }
    }
    /** Host-internal: called for every message any server player is sent (the launcher prints them). */
    public static void setMessageListener(BiConsumer<ServerPlayer, Message> listener) {
        messageListener = listener == null ? (p, m) -> {} : listener;
    }
    private void receive(Component text, boolean overlay) {
        Message m = new Message(text, overlay);
        messages.add(m);
        messageListener.accept(this, m);
    }

    @Override public void m_213846_(Component message) { receive(message, false); }
    @Override public boolean m_6999_() { return true; }
    @Override public boolean m_7028_() { return true; }
    @Override
    public net.minecraft.commands.CommandSourceStack m_20203_() {
        return net.minecraft.commands.CommandSourceStack.forPlayer(this, this, 4);
    }
    public void m_5661_(Component message, boolean overlay) { receive(message, overlay); }

    // --- level and server ---
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    @Override public MinecraftServer m_20194_() { return f_8924_; }
    public PlayerAdvancements m_8960_() { return advancements; }
    public BlockPos m_8961_() { return respawnPosition; }
    public ResourceKey<Level> m_8963_() { return respawnDimension; }
    public boolean m_9232_() { return disconnected; }
    /** Host-internal: marks the player as gone (logout). */
    public void setDisconnected(boolean disconnected) { this.disconnected = disconnected; }

    @Override
    public net.minecraft.world.entity.Entity changeDimension(ServerLevel destination, net.minecraftforge.common.util.ITeleporter teleporter) {
        ResourceKey<Level> from = m_9236_().m_46472_();
        net.minecraft.world.entity.Entity moved = super.changeDimension(destination, teleporter);
        if (moved != null && from != destination.m_46472_()) {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from, destination.m_46472_()));
        }
        return moved;
    }

    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ResourceKey<Level> from = m_9236_().m_46472_();
        m_264318_(level, x, y, z, java.util.Set.of(), yRot, xRot);
        if (from != level.m_46472_()) {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from, level.m_46472_()));
        }
    }
    public void m_6145_(boolean wakeImmediately, boolean updateLevel) {}

    // --- death ---
    /** A dead server player stays in its level (the death screen) until the host respawns it. */
    @Override
    protected void m_6153_() { ++f_20919_; }

    /** Host-internal: brings a dead player back (full health, no effects or fire), as respawning does. */
    public void respawn() {
        this.f_20890_ = false;
        this.f_20919_ = 0;
        this.f_20916_ = 0;
        m_20095_();
        m_183634_();
        m_21219_();
        m_21153_(m_21233_());
        m_20124_(net.minecraft.world.entity.Pose.STANDING);
        m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        revive();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(this, false));
    }

    // --- game mode ---
    public GameType gameMode() { return gameMode; }
    public boolean m_143403_(GameType mode) {
        if (mode == gameMode) return false;
        this.gameMode = mode;
        m_150110_().f_35937_ = mode == GameType.CREATIVE;
        m_150110_().f_35934_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        m_150110_().f_35936_ = m_150110_().f_35934_;
        if (!m_150110_().f_35936_) m_150110_().f_35935_ = false;
        m_150110_().f_35938_ = mode == GameType.SURVIVAL || mode == GameType.CREATIVE;
        m_6885_();
        return true;
    }
    @Override public boolean m_7500_() { return gameMode == GameType.CREATIVE; }
    @Override public boolean m_5833_() { return gameMode == GameType.SPECTATOR; }
}
