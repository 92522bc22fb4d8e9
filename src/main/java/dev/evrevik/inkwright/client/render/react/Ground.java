package dev.evrevik.inkwright.client.render.react;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * Block, colour and sprite lookups in the live world, used by {@code WorldReact}.
 */
final class Ground {
    private Ground() {}

    private static final BlockPos.MutableBlockPos AT = new BlockPos.MutableBlockPos();

    /** Whether the block at pos has a non-empty collision shape. */
    static boolean solid(ClientLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_() && !state.m_60812_(level, pos).m_83281_();
    }

    /** The block to stand on at (x, ~y, z), searching {@code down} blocks: snow or anything solid. */
    static BlockPos ground(ClientLevel level, double x, double y, double z, int down) {
        int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z), by = Mth.m_14107_(y);
        // This tests down + 1 blocks from floor(y) downward and gives null when none qualifies.
        for (int i = 0; i <= down; i++) {
            AT.m_122178_(bx, by - i, bz);
            // Snow counts without the collision-shape check.
            if (snowy(level.m_8055_(AT)) || solid(level, AT)) {
                return AT.m_7949_();
            }
        }
        return null;
    }

    /** The topmost non-empty block at (x, ~y, z): the water itself, rather than what is under it. */
    static BlockPos top(ClientLevel level, double x, double y, double z, int down) {
        int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z), by = Mth.m_14107_(y);
        for (int i = 0; i <= down; i++) {
            AT.m_122178_(bx, by - i, bz);
            BlockState state = level.m_8055_(AT);
            // Any non-air block ends the search, fluid included.
            if (!state.m_60795_()) {
                return AT.m_7949_();
            }
        }
        return null;
    }

    /** The water surface at (x, z), for splashes. */
    static BlockPos waterTop(ClientLevel level, double x, double y, double z) {
        // This searches from two blocks above y to three below, and gives null when the first
        // non-air block there holds no water.
        BlockPos pos = top(level, x, y + 2, z, 5);
        return pos != null && level.m_6425_(pos).m_205070_(FluidTags.f_13131_) ? pos : null;
    }

    // --- tables: what a surface is made of, what grows on it ---

    /** The kind of growth or cover a block is, as told by {@link #plant}. */
    enum Plant { NONE, LEAVES, BUSH, GRASS_TOP, SNOW }

    /** Classifies a block by tag, block class and block type. */
    static Plant plant(BlockState state) {
        // Order decides overlaps: a block in this tag is LEAVES even if it would also count as
        // BUSH.
        if (state.m_204336_(BlockTags.f_13035_)) return Plant.LEAVES;
        if (state.m_60734_() instanceof BushBlock || state.m_204336_(BlockTags.f_13041_)) return Plant.BUSH;
        if (state.m_60713_(Blocks.f_50440_)) return Plant.GRASS_TOP;
        if (snowy(state)) return Plant.SNOW;
        return Plant.NONE;
    }

    /** Whether the block is one of the snow blocks. */
    static boolean snowy(BlockState state) {
        return state.m_60713_(Blocks.f_50125_) || state.m_60713_(Blocks.f_50127_)
                || state.m_60713_(Blocks.f_152499_);
    }

    /** Whether the block throws up dust: a fixed set of tags and blocks, plus snow. */
    static boolean dusty(BlockState state) {
        return state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13029_)
                || state.m_204336_(BlockTags.f_13061_) || state.m_204336_(BlockTags.f_13062_)
                || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_50093_)
                || state.m_60713_(Blocks.f_152481_) || state.m_60713_(Blocks.f_50652_)
                || state.m_60713_(Blocks.f_50129_)
                || state.m_204336_(BlockTags.f_198156_)
                || state.m_60713_(Blocks.f_50062_)
                || state.m_60713_(Blocks.f_50394_)
                || state.m_60713_(Blocks.f_50135_) || state.m_60713_(Blocks.f_50136_)
                || state.m_60713_(Blocks.f_50259_)
                || snowy(state);
    }

    /** Dust colour from the block's map colour, brightened when its brightest channel is below 112. */
    static int dustColour(ClientLevel level, BlockState state, BlockPos pos) {
        // A few blocks take dirt's map colour instead of their own.
        BlockState as = (state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50195_)
                || state.m_60713_(Blocks.f_50599_) || state.m_60713_(Blocks.f_50093_)
                || state.m_60713_(Blocks.f_152481_))
                ? Blocks.f_50493_.m_49966_()
                : state;
        MapColor mapColor = as.m_284242_(level, pos);
        int rgb = mapColor.f_283871_;
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int most = Math.max(r, Math.max(g, b));
        if (most < 112) {
            // The divisor is at least 1, so black stays black instead of dividing by zero. For
            // example, (56, 40, 20) becomes (112, 80, 40).
            float lift = 112.0f / Math.max(1, most);
            r = Math.min(255, (int) (r * lift));
            g = Math.min(255, (int) (g * lift));
            b = Math.min(255, (int) (b * lift));
        }
        // The result is always fully opaque.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    // --- what the ground wears: the sprite, and its colours ---

    static TextureAtlasSprite sprite(BlockState state) {
        return Minecraft.m_91087_().m_91289_().m_110907_().m_110882_(state);
    }

    /** The top of grass_block, never the side. */
    static TextureAtlasSprite grassTop() {
        return Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_)
                .apply(new ResourceLocation("minecraft", "block/grass_block_top"));
    }

    static TextureAtlasSprite waterSprite() {
        return sprite(Blocks.f_49990_.m_49966_());
    }

    /** Clears the cached sprite opacity. */
    static void forgetSprites() {
        OPAQUE.clear();
    }

    static int tint(ClientLevel level, BlockState state, BlockPos pos) {
        // Grass block is left untinted (white).
        if (state.m_60713_(Blocks.f_50440_)) {
            return 0xFFFFFF;
        }
        return tintIndex(level, state, pos);
    }

    /** The biome colour for a block's first tintindex, or white when it has none. */
    static int tintIndex(ClientLevel level, BlockState state, BlockPos pos) {
        // Only tint index 0 is asked for.
        int c = Minecraft.m_91087_().m_91298_().m_92577_(state, level, pos, 0);
        // Untinted blocks come back as -1.
        return c == -1 ? 0xFFFFFF : (c & 0xFFFFFF);
    }

    /** The biome's water colour at pos. */
    static int waterTint(ClientLevel level, BlockPos pos) {
        // The alpha bits are dropped, as in tintIndex.
        return BiomeColors.m_108811_(level, pos) & 0xFFFFFF;
    }

    // --- which piece of the sprite to draw ---

    /** Per sprite: TRUE once it is known to have opaque texels, FALSE when a scan found none. */
    private static final Map<TextureAtlasSprite, Boolean> OPAQUE = new IdentityHashMap<>();

    /** A random sub-rect with an opaque centre, or null when none was found. */
    static float[] uv(TextureAtlasSprite sprite, int texels, RandomSource random) {
        // Sprites a scan found empty are skipped at once.
        if (sprite == null || Boolean.FALSE.equals(OPAQUE.get(sprite))) {
            return null;
        }
        int w = Math.max(1, sprite.m_245424_().m_246492_());
        int h = Math.max(1, sprite.m_245424_().m_245330_());
        // The sub-rect is square and never larger than the sprite's shorter side.
        int size = Math.min(texels, Math.min(w, h));
        for (int i = 0; i < 6; i++) {
            // The range keeps the rect inside the sprite: a 16x16 sprite with 4 texels gives tx
            // and ty in 0 to 12.
            int tx = random.m_188503_(Math.max(1, w - size + 1));
            int ty = random.m_188503_(Math.max(1, h - size + 1));
            // Only the centre texel of frame 0 is tested.
            if (!sprite.m_245424_().m_245970_(0, tx + size / 2, ty + size / 2)) {
                OPAQUE.put(sprite, Boolean.TRUE);
                // Texel positions are scaled to 0 to 16 first, so tx 4 of a 16-wide sprite gives
                // 4.
                float u0 = sprite.m_118367_(16.0 * tx / w);
                float u1 = sprite.m_118367_(16.0 * (tx + size) / w);
                float v0 = sprite.m_118393_(16.0 * ty / h);
                float v1 = sprite.m_118393_(16.0 * (ty + size) / h);
                return new float[]{u0, u1, v0, v1};
            }
        }
        // Six misses may be bad luck: scan the sprite once before writing it off.
        if (!OPAQUE.containsKey(sprite)) {
            // Every other texel in each direction is checked.
            for (int ty = 0; ty < h; ty += 2) {
                for (int tx = 0; tx < w; tx += 2) {
                    if (!sprite.m_245424_().m_245970_(0, tx, ty)) {
                        // One opaque texel shows the sprite is worth sampling again.
                        OPAQUE.put(sprite, Boolean.TRUE);
                        // This call still returns null, and the next call samples again.
                        return null;
                    }
                }
            }
            // A sprite marked FALSE stays skipped until forgetSprites.
            OPAQUE.put(sprite, Boolean.FALSE);
        }
        return null;
    }
}
