// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel: only what Inkwright uses; not the real class.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureManager structureManager = new StructureManager(this);
    private final StructureTemplateManager templateManager = new StructureTemplateManager();
    private final LongSet forcedChunks = new LongOpenHashSet();
    private PoiManager poiManager;
    private BlockPos sharedSpawn = new BlockPos(0, 64, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public RegistryAccess m_9598_() {
        return server == null ? super.m_9598_() : server.m_206579_();
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e instanceof ServerPlayer p && !p.m_213877_()) out.add(p);
        return out;
    }

    public Entity m_8791_(UUID uuid) {
        return entityByUuid(uuid);
    }

    public Iterable<Entity> m_8583_() {
        return allEntities();
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /**
     * Status and load are ignored; the level's chunk is returned whatever they are.
     */
    public ChunkAccess m_6522_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return m_6325_(chunkX, chunkZ);
    }

    public StructureManager m_215010_() {
        return structureManager;
    }

    public StructureTemplateManager m_215082_() {
        StructureTemplateManager shared = server == null ? null : server.m_236738_();
        return shared != null ? shared : templateManager;
    }

    public PoiManager m_8904_() {
        if (poiManager == null) poiManager = new PoiManager();
        return poiManager;
    }

    /** isVillage: the section holding pos is within one section of one holding a village meeting point or bed. */
    public boolean m_8802_(BlockPos pos) {
        return m_8904_().m_27181_(t -> t.m_203565_(net.minecraft.world.entity.ai.village.poi.PoiTypes.f_218061_)
                        || t.m_203565_(net.minecraft.world.entity.ai.village.poi.PoiTypes.f_218060_), pos, 48, PoiManager.Occupancy.ANY)
                .map(r -> r.m_27257_())
                .anyMatch(p -> near(p.m_123341_(), pos.m_123341_()) && near(p.m_123342_(), pos.m_123342_()) && near(p.m_123343_(), pos.m_123343_()));
    }

    private static boolean near(int a, int b) {
        return Math.abs(net.minecraft.core.SectionPos.m_123171_(a) - net.minecraft.core.SectionPos.m_123171_(b)) <= 1;
    }

    /**
     * The player is not used, so only the world border is checked; Minecraft's version also
     * refuses positions under spawn protection.
     */
    public boolean m_7966_(Player player, BlockPos pos) {
        return m_6857_().m_61937_(pos);
    }

    public LongSet m_8902_() {
        return forcedChunks;
    }

    /** Host-internal: keep (or stop keeping) a chunk loaded. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long key = net.minecraft.world.level.ChunkPos.m_45589_(chunkX, chunkZ);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    public void m_8615_(long time) {
        setDayTime(time);
    }

    /**
     * The clear and weather durations are dropped, while Minecraft also stores them as the time
     * left for each weather state.
     */
    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        setWeather(raining, thundering);
    }

    /**
     * A fixed 63, whereas Minecraft returns the sea level of the level's chunk generator.
     */
    public int m_5736_() {
        return 63;
    }

    public BlockPos m_220360_() {
        return sharedSpawn;
    }

    /** Host-internal: set the spawn point. */
    public void setSharedSpawn(BlockPos pos) {
        this.sharedSpawn = pos;
    }

    /**
     * Sends nothing and always returns 0, whereas Minecraft sends the particles to nearby players
     * and returns how many received them.
     */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    /** Host-internal: flush this level's saved data. */
    public void save() {
        dataStorage.save();
    }
}
