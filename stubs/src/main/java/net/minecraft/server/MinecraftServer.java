// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer: only what Inkwright uses; not the real class.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The integrated server as a plain host object. The launcher makes one with the public constructor, adds the
 * levels ({@link #addLevel}), and calls {@link #tickServer} once a tick; the stand-in runs no game loop itself.
 */
public class MinecraftServer implements Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess registryAccess;
    private final PlayerList playerList;
    private final Commands commands;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private StructureTemplateManager structureManager = new StructureTemplateManager();
    private boolean running = true;
    private boolean pvp = true;
    private int tickCount;
    private volatile Thread runningThread = Thread.currentThread();

    public MinecraftServer() {
        this(RegistryAccess.host());
    }

    public MinecraftServer(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        this.playerList = new PlayerList(this);
        this.commands = new Commands();
    }

    /** Host-internal: adds a level under its dimension key (the first one added counts as the overworld unless the overworld key is added). */
    public void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
    }

    /** Host-internal: one server tick passes. */
    public void tickServer() {
        runningThread = Thread.currentThread();
        tickCount++;
    }

    /** Host-internal: the server stops (isRunning turns false). */
    public void halt() {
        running = false;
    }

    /** Host-internal: the structure template manager the levels use. */
    public void setStructureManager(StructureTemplateManager manager) {
        this.structureManager = manager;
    }

    public void setPvpAllowed(boolean pvp) {
        this.pvp = pvp;
    }

    /** Work for the server thread: the one-process host runs it at once, on the caller's thread. */
    @Override
    public void execute(Runnable task) {
        task.run();
    }

    /** getRunningThread(): the thread that ticks the server */
    public Thread m_6304_() {
        return runningThread;
    }

    /** getLevel(key): null when the server has no such level */
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    /** overworld() */
    public ServerLevel m_129783_() {
        ServerLevel overworld = levels.get(Level.f_46428_);
        if (overworld == null && !levels.isEmpty()) overworld = levels.values().iterator().next();
        return overworld;
    }

    /** getAllLevels() */
    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    /** getPlayerList() */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getCommands() */
    public Commands m_129892_() {
        return commands;
    }

    /** getTickCount() */
    public int m_129921_() {
        return tickCount;
    }

    /** isRunning() */
    public boolean m_130010_() {
        return running;
    }

    /** isPvpAllowed() */
    public boolean m_129799_() {
        return pvp;
    }

    /** registryAccess() */
    public RegistryAccess m_206579_() {
        return registryAccess;
    }

    /** getAdvancements() */
    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    /** getStructureManager() */
    public StructureTemplateManager m_236738_() {
        return structureManager;
    }

}
