package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.look.Shapes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Where falling blocks will land. For each live {@link FallingBlockEntity} near the camera this projects a
 * straight-down fall and marks the cell it will rest on, in a colour taken from the falling block.
 *
 * <p>The closer the block is to landing, the brighter the mark. Nearest the ground a ring and a few wisps of
 * dust appear; from higher up it is a square and a thin line. At most {@link #MOST} blocks are marked per frame.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class FallingGhost {
    private FallingGhost() {}

    private static final double SEEN = 64.0;   // only debris you could actually worry about
    private static final int DROP = 96;        // how far down to look for ground
    private static final int MOST = 24;        // a spell that drops thousands mustn't redraw them all
    private static final double DUST = 3.0;    // within this height above its mark, the debris kicks up

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderLevelStageEvent event) {
        // The event fires at several stages each frame. Drawing only at this one keeps the marks
        // to a single pass per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        Vec3 eye = event.getCamera().m_90583_();
        Shapes.view(eye, event.getProjectionMatrix().m11(), mc.m_91268_().m_85442_());
        float pt = event.getPartialTick();
        int drawn = 0;

        for (Entity e : level.m_104735_()) {
            // Only blocks that actually get a mark count toward MOST. Blocks out of range or with
            // no ground in reach are skipped without using up the budget.
            if (drawn >= MOST) return;
            if (!(e instanceof FallingBlockEntity falling)) continue;
            Vec3 at = falling.m_20318_(pt);
            // This compares squared distances, so the limit is squared rather than taking a root
            // per entity.
            if (at.m_82557_(eye) > SEEN * SEEN) continue;

            BlockPos landing = landingOf(level, BlockPos.m_274446_(at));
            if (landing == null) continue; // no ground in reach: let it fall past
            // The count goes up before drawing, so the MOST check at the top of the loop stops the
            // frame right after the 24th mark.
            drawn++;
            ghost(falling, at, landing);
        }
    }

    /**
     * Straight down from the block's current cell until it meets a surface: the first cell below with
     * collision, which the block will come to rest on.
     */
    private static BlockPos landingOf(Level level, BlockPos from) {
        BlockPos cell = from;
        // At most DROP cells are tested per block. A block more than 96 cells above its ground
        // gets no mark.
        for (int step = 0; step < DROP; step++) {
            BlockPos below = cell.m_7495_();
            // Stop at the bottom of the world instead of probing cells beneath it.
            if (below.m_123342_() < level.m_141937_()) return null; // fell out of the world
            // The first cell below with a non-empty collision shape is the one the block rests on.
            // The block's own starting cell is never tested.
            if (!level.m_8055_(below).m_60812_(level, below).m_83281_()) return below;
            cell = below;
        }
        return null; // too far up to be worth marking
    }

    /**
     * Preview of what this draws: one falling block at a measured height over a mark at the origin, so the
     * look can be checked without a live spell.
     */
    public static void preview(PoseStack pose, MultiBufferSource buffers,
                               float t, Vec3 eye) {
        double fall = 6.0 * (1.0 - Math.min(1.0, t)); // 6 blocks up, settling onto the mark over the loop
        // Passes a fixed packed RGB colour, because there is no falling block to borrow one from.
        ghost(new Vec3(0.5, 1.0 + fall, 0.5), BlockPos.m_274561_(0.5, 0.5, 0.5), 12760218);
    }

    private static void ghost(FallingBlockEntity falling, Vec3 at, BlockPos landing) {
        BlockState s = falling.m_31980_();
        // The ghost borrows the falling block's map colour so the eye can tie each mark to the thing above it.
        ghost(at, landing, s.m_284242_(falling.m_9236_(), landing).f_283871_);
    }

    private static void ghost(Vec3 at, BlockPos landing, int col) {
        float r = mix(((col >> 16) & 0xFF) / 255f);
        float gg = mix(((col >> 8) & 0xFF) / 255f);
        float b = mix((col & 0xFF) / 255f);

        // This is measured from the top face of the landing cell. A block at y 70.5 over a landing
        // cell at y 64 has a gap of 5.5. The gap can go negative once the block sinks into that
        // cell.
        double gap = at.f_82480_ - (landing.m_123342_() + 1.0); // blocks of fall left
        // Close = bright; far = a faint mark. Reads in one glance whether the block is about to land.
        float near = (float) Math.max(0.0, Math.min(1.0, 1.0 - gap / 24.0));
        // Gap 0 gives alpha 0.75, gap 12 gives 0.525, and 24 or more gives 0.30. A negative gap
        // clamps to 0.75.
        float a = 0.30f + near * 0.45f;

        // The cell it will rest on.
        Vec3 min = new Vec3(landing.m_123341_(), landing.m_123342_(), landing.m_123343_());
        Overlay.box(min, min.m_82520_(1, 1, 1), 0.035f, r, gg, b, a);

        // A thin line from the falling block down to its cell, so the square reads as "that one".
        if (gap > 0.6) {
            Vec3 top = new Vec3(landing.m_123341_() + 0.5, landing.m_123342_() + 1.0, landing.m_123343_() + 0.5);
            Overlay.line(new Vec3(top.f_82479_, at.f_82480_, top.f_82481_), top, 0.025f, r, gg, b, a * 0.55f);
        }

        // Nearest the ground: a ring on the surface and dust kicking up off it.
        if (gap < DUST) {
            // Gap 1.5 gives dust 0.5, a ring radius of 0.825 and ring alpha a * 0.4. At a gap of 3
            // the ring and wisps are fully transparent.
            float dust = (float) Math.max(0.0, Math.min(1.0, 1.0 - gap / DUST));
            Vec3 centre = new Vec3(landing.m_123341_() + 0.5, landing.m_123342_() + 1.02, landing.m_123343_() + 0.5);
            Overlay.ring(centre, 0.55 + dust * 0.55, 0.05f, 16, r, gg, b, a * dust * 0.8f);
            int chunks = 3;
            for (int k = 0; k < chunks; k++) {
                // The step of 2.09 is about a third of a turn, so the three wisps sit roughly 120
                // degrees apart. The offset depends only on the cell, so they don't spin between
                // frames and neighbouring marks don't line up.
                double ang = (k * 2.09) + landing.m_123341_() * 0.7 + landing.m_123343_() * 0.3;
                double out = 0.5 + dust * 0.4;
                double h = 0.25 + dust * 0.45;
                Vec3 foot = centre.m_82520_(Math.cos(ang) * out, 0, Math.sin(ang) * out);
                Overlay.line(foot, foot.m_82520_(0, h, 0), 0.04f, r, gg, b, a * dust * 0.6f);
            }
        }
    }

    /** Lifts a colour channel toward white. */
    private static float mix(float c) {
        // Maps 0..1 onto 0.45..1, so black becomes 0.45 grey and a full channel stays 1.
        return 0.45f + c * 0.55f;
    }
}
