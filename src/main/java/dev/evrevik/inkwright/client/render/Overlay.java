package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Marks seen through the ground: where an underground result lies, a falling block will land, or
 * water stands behind a wall. The looks queue world-space lines, rings, boxes and textured slabs
 * while they draw; the queue is drawn once the level is done and its depth copied, with the
 * through shaders, which show a mark wherever it is hidden as well as where it is not.
 *
 * <p>Without the through shaders, without this frame's depth copy, or under a shader pack, the
 * queue is dropped undrawn. Every frame starts with an empty queue.</p>
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class Overlay {

    /** The plain art lines, rings and boxes are drawn with. */
    private static final ResourceLocation WHITE = new ResourceLocation("inkwright", "textures/vfx/white.png");

    /** One queued ribbon: two ends, a width, a colour. */
    private record Line(Vec3 from, Vec3 to, float width, float r, float g, float b, float a) {}

    /** One queued textured block volume. */
    private record Slab(Vec3 min, Vec3 max, ResourceLocation art, float u0, float u1, float v0, float v1,
                        float r, float g, float b, float a) {}

    private static final List<Line> LINES = new ArrayList<>();
    private static final List<Slab> SLABS = new ArrayList<>();

    private Overlay() {}

    /** The twelve edges of a box. */
    public static void box(Vec3 min, Vec3 max, float width, float r, float g, float b, float a) {
        if (a <= 0.003F) return;
        double x0 = min.f_82479_, y0 = min.f_82480_, z0 = min.f_82481_;
        double x1 = max.f_82479_, y1 = max.f_82480_, z1 = max.f_82481_;
        Vec3[] c = {
            new Vec3(x0, y0, z0), new Vec3(x1, y0, z0), new Vec3(x1, y0, z1), new Vec3(x0, y0, z1),
            new Vec3(x0, y1, z0), new Vec3(x1, y1, z0), new Vec3(x1, y1, z1), new Vec3(x0, y1, z1)
        };
        for (int i = 0; i < 4; i++) {
            // The bottom square, the top square, and the four uprights.
            line(c[i], c[(i + 1) % 4], width, r, g, b, a);
            line(c[i + 4], c[(i + 1) % 4 + 4], width, r, g, b, a);
            line(c[i], c[i + 4], width, r, g, b, a);
        }
    }

    /** A straight ribbon between two points, turned to face the eye. */
    public static void line(Vec3 from, Vec3 to, float width, float r, float g, float b, float a) {
        if (a <= 0.003F || width <= 0.0F || from.m_82557_(to) < 1.0e-8) return;
        LINES.add(new Line(from, to, width, r, g, b, Math.min(1.0F, a)));
    }

    /** A flat ring about a centre, lying level, in {@code segments} straight pieces. */
    public static void ring(Vec3 centre, double radius, float width, int segments, float r, float g, float b, float a) {
        if (a <= 0.003F || radius <= 0.0) return;
        int n = Math.max(3, segments);
        Vec3 last = centre.m_82520_(radius, 0.0, 0.0);
        for (int i = 1; i <= n; i++) {
            double turn = Math.PI * 2.0 * i / n;
            Vec3 next = centre.m_82520_(Math.cos(turn) * radius, 0.0, Math.sin(turn) * radius);
            line(last, next, width, r, g, b, a);
            last = next;
        }
    }

    /** A run of ribbons through the points in order. */
    public static void path(Vec3[] points, float width, float r, float g, float b, float a) {
        for (int i = 1; i < points.length; i++) {
            line(points[i - 1], points[i], width, r, g, b, a);
        }
    }

    /** A block volume, every face drawn with the same piece of {@code art}. */
    public static void slab(Vec3 min, Vec3 max, ResourceLocation art, float u0, float u1, float v0, float v1,
            float r, float g, float b, float a) {
        if (a <= 0.003F) return;
        SLABS.add(new Slab(min, max, art, u0, u1, v0, v1, r, g, b, Math.min(1.0F, a)));
    }

    /** Whether anything is queued this frame, so the depth must be copied for it. */
    public static boolean pending() {
        return !LINES.isEmpty() || !SLABS.isEmpty();
    }

    /** Drawn after the screen passes have copied the depth at the same stage. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || !pending()) return;
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null || ShaderPacks.isActive() || !InkwrightShaders.throughReady()
                    || !ScreenPasses.depthReady()) {
                return;
            }
            draw(event.getPoseStack(), event.getCamera().m_90583_(), mc.m_91269_().m_110104_());
        } finally {
            LINES.clear();
            SLABS.clear();
        }
    }

    private static void draw(PoseStack pose, Vec3 eye, MultiBufferSource.BufferSource buffers) {
        pose.m_85836_();
        // Camera space, as the looks' world positions are taken from the camera.
        pose.m_85837_(-eye.f_82479_, -eye.f_82480_, -eye.f_82481_);
        Matrix4f m = pose.m_85850_().m_252922_();
        Set<RenderType> used = new LinkedHashSet<>();
        if (!LINES.isEmpty()) {
            RenderType type = InkwrightRenderTypes.through(WHITE);
            VertexConsumer sink = buffers.m_6299_(type);
            for (Line line : LINES) ribbon(sink, m, eye, line);
            used.add(type);
        }
        for (Slab slab : SLABS) {
            RenderType type = InkwrightRenderTypes.throughDark(slab.art());
            block(buffers.m_6299_(type), m, slab);
            used.add(type);
        }
        pose.m_85849_();
        for (RenderType type : used) buffers.m_109912_(type);
    }

    /** A quad along the line, as wide as asked, its face turned toward the eye. */
    private static void ribbon(VertexConsumer sink, Matrix4f m, Vec3 eye, Line line) {
        Vec3 along = line.to().m_82546_(line.from());
        Vec3 mid = line.from().m_82549_(along.m_82490_(0.5));
        Vec3 side = along.m_82537_(mid.m_82546_(eye));
        // Seen end on, the ribbon has no face; any side will do.
        if (side.m_82556_() < 1.0e-10) side = along.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (side.m_82556_() < 1.0e-10) side = new Vec3(1.0, 0.0, 0.0);
        side = side.m_82541_().m_82490_(line.width() * 0.5);
        Vec3 a = line.from().m_82549_(side);
        Vec3 b = line.from().m_82546_(side);
        Vec3 c = line.to().m_82546_(side);
        Vec3 d = line.to().m_82549_(side);
        corner(sink, m, a, 0.0F, 0.0F, line.r(), line.g(), line.b(), line.a());
        corner(sink, m, b, 0.0F, 1.0F, line.r(), line.g(), line.b(), line.a());
        corner(sink, m, c, 1.0F, 1.0F, line.r(), line.g(), line.b(), line.a());
        corner(sink, m, d, 1.0F, 0.0F, line.r(), line.g(), line.b(), line.a());
    }

    /** The six faces of a slab, each with the slab's piece of art. */
    private static void block(VertexConsumer sink, Matrix4f m, Slab s) {
        double x0 = s.min().f_82479_, y0 = s.min().f_82480_, z0 = s.min().f_82481_;
        double x1 = s.max().f_82479_, y1 = s.max().f_82480_, z1 = s.max().f_82481_;
        double[][][] faces = {
            {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}},   // top
            {{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}},   // bottom
            {{x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}, {x1, y0, z0}},   // north
            {{x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}},   // south
            {{x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}},   // west
            {{x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}, {x1, y0, z1}}    // east
        };
        float[][] uv = {{s.u0(), s.v0()}, {s.u0(), s.v1()}, {s.u1(), s.v1()}, {s.u1(), s.v0()}};
        for (double[][] face : faces) {
            for (int i = 0; i < 4; i++) {
                corner(sink, m, new Vec3(face[i][0], face[i][1], face[i][2]), uv[i][0], uv[i][1],
                        s.r(), s.g(), s.b(), s.a());
            }
        }
    }

    private static void corner(VertexConsumer sink, Matrix4f m, Vec3 p, float u, float v,
            float r, float g, float b, float a) {
        sink.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(r, g, b, a)
                .m_7421_(u, v)
                .m_5752_();
    }
}
