package dev.evrevik.inkwright.client;

import dev.evrevik.inkwright.client.philosopher.EquationQuiet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client mirror of the per-chunk density fraction sent by the server.
 * A chunk drawn down is tinted toward bare stone: colour pulled toward
 * grey and darkened.
 *
 * <p>Tracks chunks by their packed chunk key. Chunks without data
 * render at full brightness.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class ClientChunkWeft {

    /** Below this a chunk reads as drawn down. */
    private static final float FALLOW = 0.4f;

    private ClientChunkWeft() {}

    /** chunk-key → density fraction (0..1). */
    private static final Map<Long, Float> DENSITY = new ConcurrentHashMap<>();

    /** Queued chunk-rebuild invalidations, drained once per client tick. */
    private static final ChunkTintInvalidations INVALIDATIONS = new ChunkTintInvalidations();

    /** Clear lazily once per level instance. */
    private static ClientLevel seenLevel;

    /** Stores a chunk's fraction, clamped to 0..1; ignored without a level or for non-finite values. */
    public static void accept(long chunkKey, float fraction) {
        // Without a client level there is nowhere to attach the value, so it is dropped.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // NaN would pass through the Math.max/min clamp below, so non-finite input is rejected
        // before clamping.
        if (level == null || !Float.isFinite(fraction)) return;
        // Must run before the put: switching level wipes the map, which would otherwise erase the
        // value just stored.
        useLevel(level);
        fraction = Math.max(0f, Math.min(1f, fraction));
        DENSITY.put(chunkKey, fraction);
        // The queue gets the clamped value, the same one stored in the map.
        INVALIDATIONS.accept(chunkKey, fraction);
    }

    /** Fraction at this world position; 1.0 when unknown. */
    public static float fraction(BlockPos pos) {
        // Arithmetic shift floors toward negative infinity, so x = -1 maps to chunk -1, not 0 as
        // division would give.
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        Float v = DENSITY.get(ChunkPos.m_45589_(chunkX, chunkZ));
        if (v == null) return 1.0f;
        return v;
    }

    /** Whether this position is in a chunk currently drawn down. */
    public static boolean isFallow(BlockPos pos) {
        // Positions covered by EquationQuiet never read as fallow, whatever their fraction.
        if (EquationQuiet.covers(pos)) return false;
        return fraction(pos) < FALLOW;
    }

    /** Drop all cached density. */
    public static void forget() {
        DENSITY.clear();
        INVALIDATIONS.clear();
        seenLevel = null;
    }

    /** Once-per-tick drain of queued rebuilds. */
    @SubscribeEvent
    public static void flushChunkTints(TickEvent.ClientTickEvent event) {
        // Only the END phase drains, so rebuilds are queued at most once per tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Runs before the null check, so leaving the world (null level) clears all state and
        // resets the tracked level to null.
        useLevel(mc.f_91073_);
        // redraw dereferences both the level and the renderer, so both must be present.
        if (mc.f_91073_ == null || mc.f_91060_ == null) return;
        INVALIDATIONS.drain(col -> redraw(mc, col));
    }

    /** An unloaded chunk's density vanishes with it. */
    @SubscribeEvent
    public static void discardChunkTint(ChunkEvent.Unload event) {
        // Unloads from any level other than the tracked one leave this map alone.
        if (event.getLevel() != seenLevel) return;
        long key = event.getChunk().m_7697_().m_45588_();
        DENSITY.remove(key);
        INVALIDATIONS.forget(key);
    }

    /** Unloading the tracked level drops everything. */
    @SubscribeEvent
    public static void discardLevelTints(LevelEvent.Unload event) {
        if (event.getLevel() == seenLevel) forget();
    }

    private static void useLevel(ClientLevel level) {
        if (seenLevel == level) return;
        forget();
        seenLevel = level;
    }

    private static void redraw(Minecraft mc, long column) {
        // Low 32 bits hold chunk x and high 32 bits hold z. For x = -1, z = 2, the cast gives -1
        // and the unsigned shift gives 2.
        int cx = (int) column, cz = (int) (column >>> 32);
        // A missing chunk or anything other than a LevelChunk means nothing is rendered to
        // rebuild.
        var chunk = mc.f_91073_.m_7726_().m_7587_(cx, cz, ChunkStatus.f_62326_, false);
        if (!((Object) chunk instanceof LevelChunk lc)) return;
        LevelChunkSection[] sections = lc.m_7103_();
        // Section index i sits at section y minSectionY + i.
        int minSectionY = mc.f_91073_.m_151560_();
        for (int i = 0; i < sections.length; i++) {
            // Skip empty sections — nothing rendered to redraw.
            if (sections[i].m_188008_()) continue;
            mc.f_91060_.m_109770_(cx, minSectionY + i, cz);
        }
    }

    /**
     * Tints a block colour by its chunk's fraction. Returns the colour
     * pulled toward grey and darkened, as RGB.
     */
    public static int drain(int color, BlockPos pos) {
        float frac = fraction(pos);
        // Near-full fractions (0.999 and up) return the input untouched, alpha byte included.
        if (frac >= 0.999f) return color;
        if (EquationQuiet.covers(pos)) return color;
        // The alpha byte is discarded. The result is plain RGB with the top byte zero.
        int r = (color >> 16) & 0xFF;
        int gg = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Weighted luminance is the grey target each channel is pulled toward.
        float lum = 0.299f * r + 0.587f * gg + 0.114f * b;
        // Pull toward grey by up to 0.8 (full depletion) and darken by up to 35%.
        float drain = 1f - frac;
        float pull = 0.8f * drain;
        float darken = 1f - 0.35f * drain;
        // At frac 0, pull is 0.8 and darken is 0.65. Pure red (255,0,0) has lum 76.2 and becomes
        // (72,39,39).
        r = (int) ((r + (lum - r) * pull) * darken);
        gg = (int) ((gg + (lum - gg) * pull) * darken);
        b = (int) ((b + (lum - b) * pull) * darken);
        r = Math.min(255, r);
        gg = Math.min(255, gg);
        b = Math.min(255, b);
        return (r << 16) | (gg << 8) | b;
    }
}
