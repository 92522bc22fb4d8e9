package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.ClientAura;
import dev.evrevik.inkwright.client.ClientEffects;
import dev.evrevik.inkwright.client.ClientOutlines;
import dev.evrevik.inkwright.client.ClientShake;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.client.render.look.FigureLook;
import dev.evrevik.inkwright.client.render.look.FigureLooks;
import dev.evrevik.inkwright.client.render.look.Ghosts;
import dev.evrevik.inkwright.client.render.look.Shapes;
import dev.evrevik.inkwright.client.render.look.Shield;
import dev.evrevik.inkwright.client.vfx.EffectDetail;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.particle.MoteOptions;
import dev.evrevik.inkwright.common.spell.InkShade;
import dev.evrevik.inkwright.common.spell.ProbeMute;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.awt.Color;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws every live client effect. Each {@link Sfx.Effect effect} is drawn by its
 * figure's look when it has one, otherwise by a mark, otherwise by the generic
 * drawing for its {@link Sfx.Kind kind}.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class EffectRenderer {
    private EffectRenderer() {
    }

    private static final int STREAKS = 16;

    private static final int SPARKS = 18;

    private static final int PLUMES = 6;

    private static final float FULL_AT = 1.8F;

    private static final int CELLS = 8;

    /** Render live effects. Runs in {@code AFTER_TRANSLUCENT_BLOCKS}. */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)
            return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null)
            return;
        // Effects are timed in game ticks, so they pause and resume with the game clock.
        long now = mc.f_91073_.m_46467_();
        List<ClientEffects.Live> effects = ClientEffects.active(now);
        // The sweeps run before the early returns, so stale ghosts and marks are dropped even when
        // drawing is muted or nothing is live.
        Ghosts.sweep(effects);
        EffekMarks.sweep(effects);
        // The shield model advances every frame, even when no effect is live.
        Shield.tick(now, event.getPartialTick());
        // The `marks` probe switches all drawing below off.
        if (ProbeMute.on("marks"))
            return;

        if (effects.isEmpty())
            return;
        float partial = event.getPartialTick();
        // The distortion clock receives fractional ticks so it moves smoothly between ticks.
        Distortion.frame((double) now + partial);
        Vec3 cam = event.getCamera().m_90583_();
        Shapes.view(cam, event.getProjectionMatrix().m11(), mc.m_91268_().m_85442_());
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        pose.m_85836_();
        // Camera space: every effect position is a distance from the camera.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        // These are set before any effect is drawn, so helpers read this frame's time.
        clockNow = now;
        clockPartial = partial;
        // Effects beyond the detail range (plus their own radius) are skipped;
        // screen effects have no world position and are never culled here.
        double cap = EffectDetail.range();
        for (ClientEffects.Live live : effects) {
            // An infinite range turns culling off. Squared distances are compared to avoid a
            // square root. For example, range 64 and radius 4 give a cutoff at 68 blocks.
            if (cap < Double.POSITIVE_INFINITY && live.effect().kind() != Sfx.Kind.SCREEN) {
                Sfx.Effect fx = live.effect();
                // A negative radius counts as zero, so the cutoff is never shorter than the range.
                double reach = cap + Math.max(0, fx.radius());
                double dx = fx.x() - cam.f_82479_;
                double dy = fx.y() - cam.f_82480_;
                double dz = fx.z() - cam.f_82481_;
                if (dx * dx + dy * dy + dz * dz > reach * reach)
                    continue;
            }
            draw(pose, buffers, live, timeOf(live, now, partial), cam);
        }

        pose.m_85849_();
        // This ends every batch used above, since looks and marks may write to any render type.
        buffers.m_109911_();
    }

    /**
     * The curve coordinate this effect is drawn at. A standing kind reads its
     * standing phase; any other effect reads its age.
     */
    private static float timeOf(ClientEffects.Live live, long now, float partial) {
        var fx = live.effect();
        if (fx.standing() != 0) {
            var look = FigureLooks.of(fx.figure());
            // Without a look, the held value comes from the kind and the fade is 10.
            float held = look != null ? look.standing(fx, live.stood(now, partial)) : FigureLook.heldAt(fx.kind());
            int fade = look != null ? look.fade(fx) : 10;
            return Sfx.standingT(live.sinceLast(now, partial), fx.ticks(), held, fade);
        }
        return live.age(now, partial);
    }

    /** Draw one effect, shaped by its kind, at curve coordinate {@code t}. */
    private static void draw(PoseStack pose, MultiBufferSource buffers, ClientEffects.Live live, float t, Vec3 cam) {
        var fx = live.effect();
        // Screen effects draw nothing in world space.
        if (fx.kind() == Sfx.Kind.SCREEN)
            return;
        // Shells and decals are not drawn here.
        if (fx.kind() == Sfx.Kind.SHELL || fx.kind() == Sfx.Kind.DECAL)
            return;
        red(fx.colorARGB());
        green(fx.colorARGB());
        blue(fx.colorARGB());

        FigureLook look = FigureLooks.of(fx.figure());

        // A figure whose look does not draw itself may be handled by a mark.
        if (look != null && !look.ownDrawing(fx) && EffekMarks.figure(fx, "fig_" + fx.figure() + "_" + fx.kind().name().toLowerCase(Locale.ROOT)))
            return;

        // Each path returns once it has handled the effect. The order is look, then mark, then the
        // kind's generic drawing.
        if (look != null && look.draw(fx, t, pose, buffers, cam))
            return;

        if (EffekMarks.draw(live))
            return;

        switch (fx.kind()) {
            case SCORCH -> stain(pose, buffers, fx, t, Billboards.SCORCH);
            case GHOST -> Ghosts.draw(pose, buffers, fx, Ghosts.at(fx, t), cam, Ghosts.Phase.of(t, 0.10f, 0.75f, 0.55f, 0.90f, 0f));
            default -> {
            }
        }
    }

    /** How far a shell of this radius bends the light behind it, in blocks. */
    static float refractReach(float field) {
        // The result is 0.05·√field, clamped to 0.03–0.12. Field 4 gives 0.10, field 0 or less
        // gives 0.03, and anything from about 5.76 up gives 0.12.
        return Mth.m_14036_(0.05f * (float) Math.sqrt(Math.max(0f, field)), 0.03f, 0.12f);
    }

    /** Lay one ground stain for the effect. */
    private static void stain(PoseStack pose, MultiBufferSource buffers, Sfx.Effect fx, float t,
            ResourceLocation richCover) {
        dev.evrevik.inkwright.client.render.look.GroundDecals.mark(fx, t, pose, buffers);
    }

    /** Emit one textured quad in the current colour at the given size and alpha. */
    private static void quad(PoseStack pose, MultiBufferSource buffers, RenderType type, float width, float height,
            float r, float g, float b, float a) {
        quad(pose, buffers, type, width, height, 0, 1, 0, 1, r, g, b, a);
    }

    /** {@link #quad(PoseStack, MultiBufferSource, RenderType, float, float, float, float, float, float)} with explicit UV bounds. */
    private static void quad(PoseStack pose, MultiBufferSource buffers, RenderType type, float width, float height,
            float u0, float u1, float v0, float v1, float r, float g, float b, float a) {
        // Nearly invisible quads are skipped, so they emit no vertices.
        if (a <= 0.003f)
            return;
        VertexConsumer vc = buffers.m_6299_(type);
        Matrix4f mat = pose.m_85850_().m_252922_();
        float hw = width / 16f, hh = height / 16f; // world blocks from the 16px-per-block art scale
        // Corners sit at ±hw and ±hh, so a width of 16 gives a quad two blocks across.
        corner(vc, mat, -hw, -hh, u0, v0, r, g, b, a);
        corner(vc, mat, -hw, hh, u0, v1, r, g, b, a);
        corner(vc, mat, hw, hh, u1, v1, r, g, b, a);
        corner(vc, mat, hw, -hh, u1, v0, r, g, b, a);
    }

    private static void corner(VertexConsumer vc, Matrix4f mat, float x, float y, float u, float v,
            float r, float g, float b, float a) {
        // 15728880 is (15 << 4) | (15 << 20), which is full block and sky light.
        vc.m_252986_(mat, x, y, 0).m_85950_(r, g, b, a).m_7421_(u, v)
                .m_85969_(15728880).m_5752_();
    }

    /** Soft smoke puff sprite. */
    private static final ResourceLocation SMOKE_PUFF = generated("smoke_puff_edged");
    /** Dust puff sprite. */
    private static final ResourceLocation DUST_PUFF = generated("dust_puff_edged");
    /** Dark ink smoke sprite. */
    private static final ResourceLocation INK_SMOKE = generated("dark_ink_smoke_edged");

    /** Game time and partial tick of the frame being rendered. */
    private static long clockNow;
    private static float clockPartial;

    private static ResourceLocation generated(String name) {
        return new ResourceLocation("inkwright", "textures/vfx/generated/" + name + ".png");
    }

    /**
     * The caster colour, mixed toward white so thin particles stay legible over
     * light blocks.
     */
    private static int paleWash(int rgb) {
        return InkShade.shade(0xffffff, rgb & 0xffffff);
    }

    /** Ground light at the given position, or full brightness when it cannot be read. */
    private static float lightAt(Vec3 feet) {
        try {
            return dev.evrevik.inkwright.client.render.look.GroundDecals.lightAt(Minecraft.m_91087_().f_91073_, feet, new Vec3(0, 1, 0));
        } catch (Throwable noLevel) {
            return 1f;
        }
    }

    /** A smoke treatment: the puff sheet, and the colour every mote is drawn in. */
    record Smoke(ResourceLocation sheet, float red, float green, float blue) {
        static Smoke of(int rgb) {
            // HSB hue is in [0,1), so it is scaled to degrees. Brown means saturation of at least
            // 0.18 and a hue from 10° to 60°.
            float h[] = Color.RGBtoHSB(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, null);
            boolean brown = h[1] >= 0.18f && h[0] * 360 >= 10 && h[0] * 360 <= 60;
            int pale = paleWash(rgb);
            float r = (pale >> 16 & 0xFF) / 255f, gr = (pale >> 8 & 0xFF) / 255f, b = (pale & 0xFF) / 255f;
            // The dust sheet needs both the brown test and the earthen test.
            if (brown && MoteOptions.earthen(rgb))
                return new Smoke(DUST_PUFF, r, gr, b);
            if (MoteOptions.isDark(rgb)) {
                // Normalise by the brightest channel so dark colours keep their hue.
                float mx = Math.max(1f / 255f, Math.max(EffectRenderer.red(rgb),
                        Math.max(EffectRenderer.green(rgb), EffectRenderer.blue(rgb))));
                return new Smoke(INK_SMOKE, 0.50f + 0.50f * EffectRenderer.red(rgb) / mx,
                        0.50f + 0.50f * EffectRenderer.green(rgb) / mx, 0.50f + 0.50f * EffectRenderer.blue(rgb) / mx);
            }
            // Pull the pale wash halfway to white.
            r = 0.50f + 0.50f * r;
            gr = 0.50f + 0.50f * gr;
            b = 0.50f + 0.50f * b;
            // Red is scaled by 0.82 and blue by 1.20, capped at 1, while green is left unchanged.
            // A channel of 1.0 therefore gives red 0.82.
            return new Smoke(SMOKE_PUFF, Math.min(1f, 0.82f * r), gr, Math.min(1f, 1.20f * b));
        }

        /** One camera-facing smoke card at (x,y,z), dimmed by the given light but never below 0.35. */
        void card(PoseStack pose, MultiBufferSource buffers, double x, double y, double z, float size, float rot,
                int cellRounds, float brightness, float a) {
            // Every card keeps at least 35% of its colour, even in darkness.
            float m = Math.max(0.35f, brightness);
            Billboards.facing(pose, buffers, Soft.cover(sheet), x, y, z, size, size, rot,
                    cellRounds, 8, 8, red * m, green * m, blue * m, Math.min(1f, a));
        }
    }

    private static float red(int rgb) {
        return (rgb >> 16 & 0xFF) / 255f;
    }

    private static float green(int rgb) {
        return (rgb >> 8 & 0xFF) / 255f;
    }

    private static float blue(int rgb) {
        return (rgb & 0xFF) / 255f;
    }

    /** Drop all client effect state when joining or leaving so a rejoin starts clean. */
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Login and logout clear the same stores, so keep the two lists in step.
        ClientEffects.forgetAll();
        ClientOutlines.forgetAll();
        ClientShake.forgetAll();
        ClientAura.forget();
        Ghosts.forgetAll();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientEffects.forgetAll();
        ClientOutlines.forgetAll();
        ClientShake.forgetAll();
        ClientAura.forget();
        Ghosts.forgetAll();
    }
}
