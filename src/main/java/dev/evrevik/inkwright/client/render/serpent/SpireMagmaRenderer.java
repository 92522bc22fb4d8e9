/*
 * Tracks, draws and fogs the lava surface inside each magma serpent's spire on the client. The
 * client tick handler reads each serpent's reported height into SURFACES, keeping the previous and
 * current value, and spawns surface particles near the camera. The render handler draws one quad
 * per open cell at a height blended between those two values by the partial tick. The fog handlers
 * use the same blended height to decide whether the camera is below a surface. SURFACES is written
 * only in the tick handler; rendering and fog only read it and look each serpent up again by id.
 */
package dev.evrevik.inkwright.client.render.serpent;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.common.entity.serpent.MagmaSerpent;
import dev.evrevik.inkwright.common.entity.serpent.SerpentSpine;
import dev.evrevik.inkwright.common.entity.serpent.SpireMagma;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws each magma serpent's spire lava surface as a flat plane of still-lava texture over the
 * open cells inside the spire radius, interpolated between client ticks. Also spawns sparse
 * particles on the surface near the camera and paints lava fog while the player's eye is below
 * a surface. Surface heights come from {@link MagmaSerpent#magma()}.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class SpireMagmaRenderer {
    /**
     * Looked up in the block atlas on every render pass, so each cell's quad maps the whole
     * still-lava sprite.
     */
    private static final ResourceLocation LAVA =
            new net.minecraft.resources.ResourceLocation("block/lava_still");

    /**
     * Height changes larger than this snap the displayed surface instead of being interpolated.
     */
    private static final double JUMP = 4.0;
    /**
     * How far a surface sitting just above a block boundary is pulled down, so its face does not
     * lie coplanar with the block faces there.
     */
    private static final double OFF_FACE = 0.012;
    /**
     * Spires whose axis is farther than this horizontally from the camera are not drawn.
     */
    private static final double FAR = 256.0;
    /** Packed full-bright lightmap coordinates. */
    private static final int FULL_BRIGHT = 0xF000F0;
    /** Previous and current surface height per serpent entity id, {y0, y1}. */
    private static final Map<Integer, double[]> SURFACES = new HashMap<>();
    /**
     * The level that the ids in SURFACES belong to; it is compared by reference on every tick.
     */
    private static net.minecraft.client.multiplayer.ClientLevel seen;

    private SpireMagmaRenderer() { }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase updates, so the stored pair advances once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        var minecraft = Minecraft.m_91087_();
        net.minecraft.client.multiplayer.ClientLevel level = minecraft.f_91073_;
        // Entity ids only mean something within one level, so switching or leaving levels drops
        // every stored height before any is reused.
        if (level != seen) {
            SURFACES.clear();
            seen = level;
        }
        // The map is still cleared when the level becomes null, but nothing is updated while there
        // is no level or while m_91104_ reports true.
        if (level == null || minecraft.m_91104_()) {
            return;
        }
        Vec3 eye = minecraft.f_91063_.m_109153_().m_90583_();
        var alive = new java.util.HashSet<Integer>();
        for (var entity : level.m_104735_()) {
            if (!(entity instanceof MagmaSerpent serpent) || serpent.spire() == null) {
                continue;
            }
            float now = serpent.magma();
            // sentinel: no surface reported
            if (now == -1.0E6F) {
                continue;
            }
            // Only serpents with a spire and a real height count as alive; the retainAll below
            // prunes the rest.
            alive.add(serpent.m_19879_());
            double[] held = SURFACES.get(serpent.m_19879_());
            // With a stored current height of 60, a report of 65 differs by 5, which exceeds JUMP,
            // so the pair becomes {65, 65} and the surface snaps; a report of 62 shifts the pair
            // to {60, 62}, which rendering then blends across.
            if (held == null || Math.abs(now - held[1]) > JUMP) {
                SURFACES.put(serpent.m_19879_(), new double[] {now, now});
            } else {
                held[0] = held[1];
                held[1] = now;
            }
            // Particles use the raw reported height, not the blended one.
            life(level, serpent.spire(), now, eye, level.f_46441_);
        }
        // Serpents that vanished, lost their spire or reported the sentinel this tick lose their
        // entry.
        SURFACES.keySet().retainAll(alive);
    }

    /**
     * Sparse lava and flame particles on open cells of the surface around the camera, only while
     * the eye is within 24 blocks of the surface height.
     */
    private static void life(net.minecraft.client.multiplayer.ClientLevel level, SerpentSpine.Spire spire,
                             double surface, Vec3 eye, net.minecraft.util.RandomSource random) {
        // Beyond 24 blocks vertically no particles are attempted at all.
        if (Math.abs(eye.f_82480_ - surface) > 24.0) {
            return;
        }
        double r = SpireMagma.drawnRadius(spire, surface);
        // Two random samples per tick within ±10 blocks of the eye on X and Z; samples whose cell
        // centre falls outside the drawn radius are dropped.
        for (int i = 0; i < 2; i++) {
            double x = eye.f_82479_ + (random.m_188500_() * 2 - 1) * 10;
            double z = eye.f_82481_ + (random.m_188500_() * 2 - 1) * 10;
            double dx = Math.floor(x) + 0.5 - spire.axisX();
            double dz = Math.floor(z) + 0.5 - spire.axisZ();
            if (dx * dx + dz * dz >= r * r) {
                continue;
            }
            net.minecraft.core.BlockPos at = net.minecraft.core.BlockPos.m_274561_(x, surface, z);
            net.minecraft.world.level.block.state.BlockState here = level.m_8055_(at);
            // The sample is skipped when m_60804_ holds for the block at the surface height or
            // when its fluid state's m_76178_ is false.
            if (here.m_60804_(level, at) || !here.m_60819_().m_76178_()) {
                continue;
            }
            // On average one accepted sample in 10 spawns the first particle and one in 25 spawns
            // the second, which rises slowly at 0.03 to 0.06 per tick.
            if (random.m_188503_(10) == 0) {
                level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123756_, x, surface, z, 0, 0, 0);
            }
            if (random.m_188503_(25) == 0) {
                level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123762_,
                        x, surface + 0.1, z, 0, 0.03 + random.m_188500_() * 0.03, 0);
            }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawn once per frame after solid blocks; with nothing tracked, no buffer or sprite
        // lookup happens.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS || SURFACES.isEmpty()) {
            return;
        }
        var minecraft = Minecraft.m_91087_();
        net.minecraft.client.multiplayer.ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        Vec3 eye = event.getCamera().m_90583_();
        float partial = event.getPartialTick();
        TextureAtlasSprite sprite = minecraft.m_91258_(
                net.minecraft.world.inventory.InventoryMenu.f_39692_).apply(LAVA);
        PoseStack.Pose pose = event.getPoseStack().m_85850_();
        var buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer out = null;
        // Serpents are fetched again by id because the entity may have gone since the last tick.
        for (Map.Entry<Integer, double[]> entry : SURFACES.entrySet()) {
            if (!(level.m_6815_(entry.getKey()) instanceof MagmaSerpent serpent)
                    || serpent.spire() == null) {
                continue;
            }
            SerpentSpine.Spire spire = serpent.spire();
            // A horizontal distance test only, so a spire straight above or below the camera is
            // still drawn however high it is.
            if (Math.hypot(eye.f_82479_ - spire.axisX(), eye.f_82481_ - spire.axisZ()) > FAR) {
                continue;
            }
            // The buffer is fetched lazily and ended only if fetched, so frames with every spire
            // out of range submit nothing.
            if (out == null) {
                out = buffers.m_6299_(Types.SURFACE);
            }
            // Blends the previous and current height; with {60, 62} and a partial tick of 0.25 the
            // plane sits at 60.5.
            double y = Mth.m_14139_(partial, entry.getValue()[0], entry.getValue()[1]);
            surface(out, pose, level, spire, y, eye, sprite);
        }
        if (out != null) {
            buffers.m_109912_(Types.SURFACE);
        }
    }

    private static void surface(VertexConsumer out, PoseStack.Pose pose,
                                net.minecraft.client.multiplayer.ClientLevel level,
                                SerpentSpine.Spire spire, double surface, Vec3 eye, TextureAtlasSprite sprite) {
        // A level just above a block boundary is pulled below it, off the coplanar face.
        surface -= (surface - Math.floor(surface)) < 0.009600000000000001 ? OFF_FACE : 0;
        // With a surface of 64.005 the fraction 0.005 is below the threshold, so the height
        // becomes 63.993 and level0 is 63; at 64.5 nothing changes and level0 is 64.
        int level0 = Mth.m_14107_(surface);
        // The cell range bounds the circle: with axisX 10.3 and radius 2.5, minX is floor(7.8) = 7
        // and maxX is floor(12.8) = 12.
        double r = SpireMagma.drawnRadius(spire, surface);
        int minX = Mth.m_14107_(spire.axisX() - r);
        int maxX = Mth.m_14107_(spire.axisX() + r);
        int minZ = Mth.m_14107_(spire.axisZ() - r);
        int maxZ = Mth.m_14107_(spire.axisZ() + r);
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        // Vertex positions are made relative to the camera eye before going through the pose
        // matrix, which keeps float values small far from the origin.
        float y = (float) (surface - eye.f_82480_);
        float u0 = sprite.m_118409_();
        float u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_();
        float v1 = sprite.m_118412_();
        var at = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int bx = minX; bx <= maxX; bx++) {
            for (int bz = minZ; bz <= maxZ; bz++) {
                double dx = bx + 0.5 - spire.axisX();
                double dz = bz + 0.5 - spire.axisZ();
                // Cells are kept only if their centre lies strictly inside the radius; for bx = 7
                // above, dx is -2.8, and 7.84 ≥ 6.25 rejects it.
                if (dx * dx + dz * dz >= r * r) {
                    continue;
                }
                at.m_122178_(bx, level0, bz);
                // Only the block row containing the plane is checked, so a cell is drawn over any
                // block there for which m_60804_ is false.
                if (level.m_8055_(at).m_60804_(level, at)) {
                    continue;
                }
                float x0 = (float) (bx - eye.f_82479_);
                float z0 = (float) (bz - eye.f_82481_);
                // Each cell is a 1×1 quad at a single height, with corners ordered around the cell
                // and UVs spanning the sprite once.
                corner(out, matrix, normal, x0, y, z0, u0, v0);
                corner(out, matrix, normal, x0, y, z0 + 1, u0, v1);
                corner(out, matrix, normal, x0 + 1, y, z0 + 1, u1, v1);
                corner(out, matrix, normal, x0 + 1, y, z0, u1, v0);
            }
        }
    }

    /**
     * Holder for the surface render type; subclassing only gives access to RenderType's
     * protected state shards, so it is never instantiated.
     */
    private static final class Types extends RenderType {
        private Types(String name, com.mojang.blaze3d.vertex.VertexFormat format,
                      com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int buffer,
                      boolean affectsCrumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, buffer, affectsCrumbling, sort, setup, clear);
            throw new UnsupportedOperationException("marker class, not constructible");
        }

        /**
         * A quad-mode type with a 65536 buffer size, built from RenderType's protected shards;
         * SURFACE is the only member ever used.
         */
        static final RenderType SURFACE = m_173215_("inkwright_spire_magma",
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85811_,
                com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 65536, false, false,
                CompositeState.m_110628_()
                        .m_173292_(f_173068_)
                        .m_173290_(f_110145_)
                        .m_110685_(f_110134_)
                        .m_110661_(f_110110_)
                        .m_110687_(f_110114_)
                        .m_110691_(false));
    }

    /**
     * Every vertex is opaque white, lit at full brightness and given an upward normal passed
     * through the pose's normal matrix.
     */
    private static void corner(VertexConsumer out, Matrix4f matrix, Matrix3f normal,
                               float x, float y, float z, float u, float v) {
        out.m_252986_(matrix, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_85969_(FULL_BRIGHT)
                .m_252939_(normal, 0f, 1f, 0f)
                .m_5752_();
    }

    /**
     * Whether the camera belongs to the local player, is not already in lava or powder snow, and
     * sits below a tracked spire's interpolated lava surface.
     */
    private static boolean under(Camera camera, float partial) {
        var minecraft = Minecraft.m_91087_();
        if (SURFACES.isEmpty() || minecraft.f_91073_ == null
                || camera.m_90592_() != minecraft.f_91074_
                || camera.m_167685_() == net.minecraft.world.level.material.FogType.LAVA
                || camera.m_167685_() == net.minecraft.world.level.material.FogType.POWDER_SNOW) {
            return false;
        }
        Vec3 eye = camera.m_90583_();
        // Uses the same blended height as render, so the fog switches at the same point where the
        // drawn plane crosses the eye; the first spire that submerges the eye decides.
        for (var entry : SURFACES.entrySet()) {
            if (!(minecraft.f_91073_.m_6815_(entry.getKey()) instanceof MagmaSerpent serpent)
                    || serpent.spire() == null) {
                continue;
            }
            if (SpireMagma.submerged(serpent.spire(), eye.f_82479_, eye.f_82480_, eye.f_82481_,
                    Mth.m_14139_(partial, entry.getValue()[0], entry.getValue()[1]))) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.RenderFog event) {
        // Outside every surface, other fog handlers apply unchanged.
        if (!under(event.getCamera(), (float) event.getPartialTick())) {
            return;
        }
        // Spectators see out to half the render distance, fire resistance widens the view a
        // little, everyone else gets a very short fog.
        float reach;
        float layer;
        net.minecraft.world.entity.Entity viewer = event.getCamera().m_90592_();
        if (viewer instanceof net.minecraft.world.entity.player.Player spectator
                && spectator.m_5833_()) {
            reach = -8;
            layer = Minecraft.m_91087_().f_91063_.m_109152_() * 0.5F;
        } else if (viewer instanceof net.minecraft.world.entity.LivingEntity living
                && living.m_21023_(MobEffects.f_19607_)) {
            reach = 0;
            layer = 3;
        } else {
            reach = 0.25F;
            layer = 1;
        }
        event.setNearPlaneDistance(reach);
        event.setFarPlaneDistance(layer);
        // Cancelling the event is what makes Forge apply the near and far distances set above.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void fogColor(ViewportEvent.ComputeFogColor event) {
        if (!under(event.getCamera(), (float) event.getPartialTick())) {
            return;
        }
        // The same under() test gates the colour, so fog distance and its orange-red tint always
        // appear together.
        event.setRed(0.6F);
        event.setGreen(0.1F);
        event.setBlue(0.0F);
    }
}
