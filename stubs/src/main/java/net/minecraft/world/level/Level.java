// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level: only what Inkwright uses; not the real class.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_end"));
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;
    /** Chunks around a player that stay loaded (the client's default render distance). */
    private static final int VIEW_DISTANCE = 12;

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    /** Forge: set while block snapshots are being restored. */
    public boolean restoringBlockSnapshots;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final Set<BlockPos> randomTicking = ConcurrentHashMap.newKeySet();
    private final Set<BlockPos> changedBlocks = ConcurrentHashMap.newKeySet();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntityTicker<BlockEntity>> tickers = new ConcurrentHashMap<>();
    private final Map<Integer, Entity> entities = new ConcurrentSkipListMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new ConcurrentHashMap<>();
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final Queue<ScheduledTick> scheduledTicks = new ConcurrentLinkedQueue<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final RecipeManager recipeManager = new RecipeManager();
    private final DimensionType dimensionType = new DimensionType();
    private RegistryAccess registryAccess;
    private DamageSources damageSources;
    protected Difficulty difficulty = Difficulty.NORMAL;
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;

    private record ScheduledTick(BlockPos pos, Block block, long due) {
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    /** Host-internal: set the game clock (the day clock is set with setDayTime). */
    public void setGameTime(long time) {
        this.gameTime = time;
    }

    /** Host-internal: set the day clock. */
    public void setDayTime(long time) {
        this.dayTime = time;
    }

    public boolean m_46462_() {
        // The game's isDay instead checks that the dimension has no fixed time and that sky
        // darkening is below 4; here only the day clock modulo 24000 is read.
        return Math.floorMod(dayTime, 24000L) < 13000L;
    }

    public RandomSource m_213780_() {
        return f_46441_;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public Difficulty m_46791_() {
        return difficulty;
    }

    /** Host-internal: set this level's difficulty. */
    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public DifficultyInstance m_6436_(BlockPos pos) {
        // Inhabited time is always 0 and moon brightness 0.0F here, so only difficulty and day
        // time shape the result; the game reads both from the chunk and the moon phase.
        return new DifficultyInstance(difficulty, dayTime, 0L, 0.0F);
    }

    public boolean m_46471_() {
        return raining;
    }

    public boolean m_46470_() {
        return thundering;
    }

    /** Host-internal: set the weather flags. */
    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    public boolean m_46758_(BlockPos pos) {
        // Neither the biome's precipitation nor the motion-blocking height is checked, unlike the
        // game, so any position under open sky counts as rained on in any biome.
        return raining && m_45527_(pos);
    }

    public int m_7445_() {
        // Sky darkening is fixed at 0, while the game derives it from the time of day, rain and
        // thunder.
        return 0;
    }

    public RegistryAccess m_9598_() {
        if (registryAccess == null) registryAccess = RegistryAccess.host();
        return registryAccess;
    }

    public <T> HolderGetter<T> m_246945_(ResourceKey<? extends Registry<? extends T>> key) {
        return m_9598_().<T>m_175515_(key).m_255303_();
    }

    public DamageSources m_269111_() {
        if (damageSources == null) damageSources = new DamageSources(m_9598_());
        return damageSources;
    }

    public RecipeManager m_7465_() {
        return recipeManager;
    }

    public WorldBorder m_6857_() {
        return worldBorder;
    }

    public Holder<Biome> m_204166_(BlockPos pos) {
        // Every position gives the plains biome.
        return Holder.m_205709_(Biome.PLAINS);
    }

    // ---- heights, chunks, light ----

    @Override
    public int m_141937_() {
        // The same height range is used for every dimension; in the game it comes from the
        // dimension type, and the Nether and End start at 0 with a height of 256.
        return MIN_Y;
    }

    @Override
    public int m_151558_() {
        return MAX_Y;
    }

    /** hasChunk: loaded once something loaded it (getChunk), or within a player's view distance. */
    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        if (chunks.containsKey(ChunkPos.m_45589_(chunkX, chunkZ))) return true;
        for (Player p : m_6907_()) {
            if (Math.abs((p.m_146903_() >> 4) - chunkX) <= VIEW_DISTANCE && Math.abs((p.m_146907_() >> 4) - chunkZ) <= VIEW_DISTANCE) return true;
        }
        return false;
    }

    public boolean m_46749_(BlockPos pos) {
        return !m_151570_(pos);
    }

    public boolean m_143340_(BlockPos pos) {
        return true;
    }

    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk m_46745_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** Host-internal: the chunks made so far. */
    public Collection<LevelChunk> loadedChunks() {
        return chunks.values();
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored: every type gives the height above the first non-air block
        // from the top, whereas the game's motion-blocking and ocean-floor maps skip some blocks.
        for (int y = MAX_Y - 1; y >= MIN_Y; y--) {
            BlockState state = blocks.get(new BlockPos(x, y, z));
            if (state != null && !state.m_60795_()) return y + 1;
        }
        return MIN_Y;
    }

    public boolean m_45527_(BlockPos pos) {
        return m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_()) <= pos.m_123342_();
    }

    public int m_45517_(LightLayer layer, BlockPos pos) {
        // Light does not spread: sky light is 15 or 0 by open sky alone, and block light is only
        // the emission of the block at the position itself, unlike the game's propagated light.
        if (layer == LightLayer.SKY) return m_45527_(pos) ? 15 : 0;
        return m_8055_(pos).lightEmission();
    }

    // ---- blocks ----

    private static BlockPos key(BlockPos pos) {
        return new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Positions outside the build height give plain air here, where the game gives void air.
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) return false;
        BlockPos at = key(pos);
        BlockState old = m_8055_(at);
        if (old == state) return false;
        if (state.m_60795_()) blocks.remove(at);
        else blocks.put(at, state);
        if (state.m_60823_()) randomTicking.add(at);
        else randomTicking.remove(at);
        if (old.m_60734_() != state.m_60734_()) {
            old.m_60734_().m_6810_(old, this, at, state, false);
            removeBlockEntityQuietly(at);
            if (state.m_60734_() instanceof EntityBlock entityBlock) {
                BlockEntity be = entityBlock.m_142194_(at, state);
                if (be != null) setBlockEntity(be);
            }
            state.m_60734_().m_6807_(state, this, at, old, false);
        } else {
            BlockEntity be = blockEntities.get(at);
            if (be != null) be.setBlockState(state);
        }
        if (!f_46443_) changedBlocks.add(at);
        // Of the flags, only bit 16 is read: bits 1 and 2 neither notify neighbours of a change
        // nor send the block to clients, as the game's setBlock does.
        if ((flags & 16) == 0) updateNeighbourShapes(at, state, flags);
        return true;
    }

    private int shapeUpdateDepth;

    /** Each neighbour re-checks its shape against the changed block (its m_7417_), as flag 16 would skip. */
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags) {
        if (shapeUpdateDepth >= 512) return;
        shapeUpdateDepth++;
        try {
            for (Direction dir : Direction.values()) {
                BlockPos next = pos.m_121945_(dir);
                BlockState neighbour = m_8055_(next);
                if (neighbour.m_60795_()) continue;
                BlockState updated = neighbour.m_60734_().m_7417_(neighbour, dir.m_122424_(), state, this, next, pos);
                if (updated != neighbour) m_7731_(next, updated, flags & ~1);
            }
        } finally {
            shapeUpdateDepth--;
        }
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    public boolean m_7471_(BlockPos pos, boolean moving) {
        // The moving argument is ignored; the game adds flag 64 when it is true.
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3);
    }

    public boolean m_46961_(BlockPos pos, boolean drop) {
        return m_46953_(pos, drop, null);
    }

    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop) Block.dropResources(state, this, pos, m_7702_(pos), breaker, net.minecraft.world.item.ItemStack.f_41583_);
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3);
    }

    /** On the server: the block entity's data packet goes to its copy in the client level of this dimension, which loads a tag it carries (Forge's default onDataPacket). */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity be = m_7702_(pos);
        if (f_46443_ || be == null) return;
        ClientLevel client = Minecraft.m_91087_().f_91073_;
        BlockEntity copy = client != null && client.m_46472_().equals(dimension) ? client.m_7702_(pos) : null;
        if (copy != null && be.m_58483_() instanceof ClientboundBlockEntityDataPacket packet && packet.tag() != null) copy.m_142466_(packet.tag());
    }

    public void m_186460_(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(key(pos), block, gameTime + Math.max(0, delay)));
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    @SuppressWarnings("unchecked")
    public void setBlockEntity(BlockEntity be) {
        BlockPos at = key(be.m_58899_());
        BlockEntity old = blockEntities.get(at);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        blockEntities.put(at, be);
        be.onLoad();
        BlockState state = m_8055_(at);
        if (state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntityTicker<BlockEntity> ticker = entityBlock.m_142354_(this, state, (BlockEntityType<BlockEntity>) be.m_58903_());
            if (ticker != null) tickers.put(at, ticker);
            else tickers.remove(at);
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        removeBlockEntityQuietly(key(pos));
    }

    private void removeBlockEntityQuietly(BlockPos at) {
        BlockEntity be = blockEntities.remove(at);
        tickers.remove(at);
        if (be != null) be.setRemoved();
    }

    /** Host-internal: every block entity this level holds. */
    public Collection<BlockEntity> blockEntities() {
        return blockEntities.values();
    }

    /** Host-internal: the positions whose block changed since the last call, for the client; the record is cleared. */
    public List<BlockPos> takeChangedBlocks() {
        List<BlockPos> taken = new ArrayList<>(changedBlocks);
        taken.forEach(changedBlocks::remove);
        return taken;
    }

    /** Host-internal: every position holding a non-air block. */
    public Map<BlockPos, BlockState> blockStates() {
        return blocks;
    }

    // ---- collisions ----

    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        int x0 = (int) Math.floor(box.f_82288_) - 1, x1 = (int) Math.floor(box.f_82291_) + 1;
        int y0 = Math.max(MIN_Y, (int) Math.floor(box.f_82289_) - 1), y1 = Math.min(MAX_Y - 1, (int) Math.floor(box.f_82292_) + 1);
        int z0 = (int) Math.floor(box.f_82290_) - 1, z1 = (int) Math.floor(box.f_82293_) + 1;
        long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        if (volume > blocks.size()) {
            for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
                BlockPos p = e.getKey();
                if (p.m_123341_() < x0 || p.m_123341_() > x1 || p.m_123342_() < y0 || p.m_123342_() > y1 || p.m_123343_() < z0 || p.m_123343_() > z1) continue;
                addCollision(out, e.getValue(), p, box);
            }
        } else {
            for (int x = x0; x <= x1; x++)
                for (int y = y0; y <= y1; y++)
                    for (int z = z0; z <= z1; z++) {
                        BlockPos p = new BlockPos(x, y, z);
                        BlockState state = blocks.get(p);
                        if (state != null) addCollision(out, state, p, box);
                    }
        }
        return out;
    }

    private void addCollision(List<VoxelShape> out, BlockState state, BlockPos p, AABB box) {
        VoxelShape shape = state.m_60812_(this, p);
        if (shape.m_83281_()) return;
        VoxelShape moved = shape.moved(p.m_123341_(), p.m_123342_(), p.m_123343_());
        for (AABB b : moved.m_83299_()) {
            if (b.m_82381_(box)) {
                out.add(moved);
                return;
            }
        }
    }

    public boolean m_45772_(AABB box) {
        return !m_186434_(null, box).iterator().hasNext();
    }

    public boolean m_45756_(Entity entity, AABB box) {
        // The entity is ignored, so other entities and the world border never block the box,
        // unlike the game's noCollision.
        return m_45772_(box);
    }

    // ---- entities ----

    public boolean m_7967_(Entity entity) {
        if (entity == null || entities.containsKey(entity.m_19879_())) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.put(entity.m_19879_(), entity);
        entitiesByUuid.put(entity.m_20148_(), entity);
        entity.onAddedToWorld();
        return true;
    }

    /** Host-internal: take an entity out of this level's lookup maps (posts EntityLeaveLevelEvent). */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.m_19879_()) == null) return;
        entitiesByUuid.remove(entity.m_20148_());
        entity.onRemovedFromWorld();
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** Host-internal: the entities this level holds, in insertion order. */
    public List<Entity> allEntities() {
        return new ArrayList<>(entities.values());
    }

    public Entity m_6815_(int id) {
        Entity e = entities.get(id);
        return e == null || e.m_213877_() ? null : e;
    }

    /** Host-internal: an entity by its UUID (null once removed). */
    public Entity entityByUuid(UUID uuid) {
        Entity e = uuid == null ? null : entitiesByUuid.get(uuid);
        return e == null || e.m_213877_() ? null : e;
    }

    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p && !p.m_213877_()) out.add(p);
        return out;
    }

    public Player m_46003_(UUID uuid) {
        return entityByUuid(uuid) instanceof Player p ? p : null;
    }

    public Player m_45924_(double x, double y, double z, double distance, boolean creativeToo) {
        // The boolean is ignored: spectators and creative players are always candidates, whereas
        // the game always skips spectators and also skips creative players when the boolean is
        // true.
        Player best = null;
        double bestSq = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player p : m_6907_()) {
            double d = p.m_20275_(x, y, z);
            if (d < bestSq) {
                bestSq = d;
                best = p;
            }
        }
        return best;
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e == except || e.m_213877_()) continue;
            if (!e.m_20191_().m_82381_(box)) continue;
            if (filter == null || filter.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> m_45933_(Entity except, AABB box) {
        return m_6249_(except, box, e -> true);
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (!type.isInstance(e) || e.m_213877_()) continue;
            if (!e.m_20191_().m_82381_(box)) continue;
            T t = type.cast(e);
            if (filter == null || filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> true);
    }

    public Player m_45930_(Entity entity, double distance) {
        return m_45924_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), distance, false);
    }

    public Player m_5788_(double x, double y, double z, double distance, Predicate<Entity> filter) {
        Player best = null;
        double bestSq = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player p : m_6907_()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.m_20275_(x, y, z);
            if (d < bestSq) {
                bestSq = d;
                best = p;
            }
        }
        return best;
    }

    public boolean m_143319_(long chunk) {
        return true;
    }

    public boolean m_45786_(Entity entity) {
        return true;
    }

    public boolean m_45752_(BlockState state, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        // The context is ignored and any entity that is not removed blocks the shape, whereas the
        // game counts only entities that block building.
        VoxelShape shape = state.m_60812_(this, pos);
        if (shape.m_83281_()) return true;
        VoxelShape moved = shape.moved(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        for (Entity e : entities.values()) {
            if (e.m_213877_()) continue;
            for (AABB b : moved.m_83299_()) if (b.m_82381_(e.m_20191_())) return false;
        }
        return true;
    }

    /**
     * No sound is made; in the game a server level sends it to players nearby.
     */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public DimensionType m_6042_() {
        return dimensionType;
    }

    /**
     * Level events are dropped here; the game's server level sends them to nearby clients.
     */
    public void m_46796_(int event, BlockPos pos, int data) {
    }

    public int m_46941_() {
        return (int) (Math.floorDiv(dayTime, 24000L) % 8L + 8L) % 8;
    }

    public MinecraftServer m_7654_() {
        return null;
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_6485_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_7605_(Entity entity, byte event) {
    }

    // ---- ticking ----

    /** Host-internal: advance clocks, run due scheduled block ticks, tick entities and block entity tickers once. */
    public void tick() {
        gameTime++;
        if (m_46469_().m_46207_(GameRules.f_46140_)) dayTime++;
        if (this instanceof ServerLevel server && !scheduledTicks.isEmpty()) {
            List<ScheduledTick> due = new ArrayList<>();
            for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
                ScheduledTick t = it.next();
                if (t.due() <= gameTime) {
                    due.add(t);
                    it.remove();
                }
            }
            for (ScheduledTick t : due) {
                BlockState state = m_8055_(t.pos());
                if (state.m_60734_() == t.block()) t.block().m_213897_(state, server, t.pos(), f_46441_);
            }
        }
        if (this instanceof ServerLevel server && !randomTicking.isEmpty()) {
            // About three random ticks per 16x16x16 section each game tick: each ticking block's chance is 3/4096.
            for (BlockPos pos : new ArrayList<>(randomTicking)) {
                if (f_46441_.m_188503_(4096) >= 3) continue;
                BlockState state = m_8055_(pos);
                if (state.m_60823_()) state.m_60734_().m_213898_(state, server, pos, f_46441_);
            }
        }
        for (Entity e : allEntities()) {
            if (e.m_213877_()) {
                removeEntity(e);
                continue;
            }
            e.f_19797_++;
            e.m_8119_();
            if (e.m_213877_()) removeEntity(e);
        }
        for (Map.Entry<BlockPos, BlockEntityTicker<BlockEntity>> t : new ArrayList<>(tickers.entrySet())) {
            BlockEntity be = blockEntities.get(t.getKey());
            if (be != null && !be.isRemoved()) t.getValue().tick(this, t.getKey(), m_8055_(t.getKey()), be);
        }
    }

    @Override
    public void close() {
    }
}
