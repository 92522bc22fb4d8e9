package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.client.ClientOverlook;
import dev.evrevik.inkwright.client.strain.StrainVision;
import dev.evrevik.inkwright.common.spell.ProbeMute;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.Logger;

/**
 * The screen passes for figures that change what can be seen: the sky and
 * weather before the weather is drawn, the places after the level, and the
 * personal layers before the GUI.
 *
 * <p>They run only in the game's own pipeline: under shader packs nothing is
 * drawn here.</p>
 *
 * <p>If the shader did not load, or the depth was not copied this frame, the
 * passes draw nothing.</p>
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class ScreenPasses {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Modes — must match the shader.
    static final float SKY = 0, NIGHT = 1, SILENCE = 2, DRAIN = 3, LANTERN = 4, STILL = 5,
            REWIND = 6, MEND = 7;
    static final float LOOK = 8, SIGHT = 9, BLIND = 10, DARK = 11, STRAIN = 12, OVERLOOK = 13;
    // Weather modes.
    static final float CLOUD = 14, CLEARING = 15;
    // Glare from a light source.
    static final float GLARE = 16;
    // The held impact frame; see ImpactFrames.
    static final float IMPACT = 17;
    // Graded greyscale.
    static final float DIM = 18;
    // Sepia grade.
    static final float SEPIA = 19;
    // Ticks for a weather dome to grow in fully.
    static final float CLOUD_GROW = 100;
    // How far past its radius a glare still reaches, as a multiple of it.
    static final float GLARE_CARRY = 2;
    // Strength of the night sky grade.
    static final float SKY_STRENGTH = 0.85f;

    /**
     * How much a grade takes from what is seen.
     */
    static float strengthOf(Screen.Grade grade) {
        // The switch has no default, so every Grade must be listed or it will not compile.
        return switch (grade) {
            case DRAIN, NIGHT, LANTERN -> 0.85f;
            case SILENCE -> 0.9f;
            case STILL -> 0.7f;
            case REWIND -> 0.9f;
            case MEND -> 0.8f;
            case GLARE -> 0.8f;
            case CLOUD, CLEARING -> 1.0f;
            // Personal layers.
            case LOOK -> 1.0f;
            case SIGHT -> 0.55f;
            case BLIND -> 0.9f;
            case DARK -> 0.8f;
            case DIM -> 1.0f;
            case SEPIA -> 0.8f;
            case INKSKY -> 1.0f;
            case IMPACT -> 1.0f;
        };
    }

    /** The night sky's tint: blue-black. */
    private static final float[] NIGHT_SKY = {0.015f, 0.02f, 0.05f};

    // The overlook layer's strength at full lift.
    static final float OVERLOOK_STRENGTH = 0.8f;

    // LOOK's band: sharp edge, soft falloff, and the blur away from the line.
    static final float LOOK_SHARP = 0.05f, LOOK_SOFT = 0.12f, LOOK_BLUR = 6.0f;

    // SILENCE's half height, handed to the shader.
    static final float SILENCE_HALF_HEIGHT = 5;

    private static boolean warned;
    private static long frame;
    /**
     * Starts below any frame count, so nothing reads as copied before the first AFTER_WEATHER pass
     * sets it.
     */
    private static long depthFrame = -1;
    /**
     * Set only in places(). project() and lineOf() trust VIEW_PROJ and camera only while this
     * equals frame.
     */
    private static long viewFrame = -1;
    private static final Matrix4f VIEW_PROJ = new Matrix4f();
    private static Vec3 camera = Vec3.f_82478_;

    private ScreenPasses() {}

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // The END phase never advances frame, so hiddenHudImpact still sees this frame's depth and
        // view stamps.
        if (event.phase == TickEvent.Phase.END) {
            hiddenHudImpact();
            return;
        }
        // Counts only at the START phase. The depth and view stamps are compared against it, so
        // they hold for exactly one frame.
        frame++;
        ScreenState.update(Minecraft.m_91087_(), event.renderTickTime);
        if (!ProbeMute.on("screen")) ImpactFrames.update(Minecraft.m_91087_());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears figures and impact frames so the next world starts empty.
        ScreenState.forgetAll();
        ImpactFrames.forget();
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        if (ProbeMute.on("screen")) return;
        // Under a shader pack no stage draws.
        if (ShaderPacks.isActive()) return;
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
            sky(event);
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            // Copy the depth only when a place, an overlay or an impact frame will read it.
            if ((ScreenState.anyRegion() && shader() != null) || Overlay.pending()
                || ImpactFrames.playing()) {
                FrameCopy.depth(Minecraft.m_91087_().m_91385_());
                depthFrame = frame;
            }
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            places(event);
            GroundDecals.afterLevel(event);
        }
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Pre event) {
        if (ProbeMute.on("screen")) return;
        if (ShaderPacks.isActive()) return;
        eyes(event.getPartialTick());
    }

    /**
     * Whether the depth was copied this frame.
     */
    public static boolean depthReady() {
        return depthFrame == frame;
    }

    /**
     * Whether strain is drawn by these passes: the shader loaded and no
     * shader pack is active.
     */
    public static boolean drawsStrain() {
        return InkwrightShaders.screen() != null && !ShaderPacks.isActive();
    }

    private static ShaderInstance shader() {
        ShaderInstance shader = InkwrightShaders.screen();
        // The warning is logged only when something is live, so a missing shader stays quiet until
        // a figure would have drawn. It is logged at most once per run.
        if (shader == null && !warned && !ScreenState.live().isEmpty()) {
            warned = true;
            LOGGER.warn("Inkwright: the screen pass shader did not load; figures that "
                    + "change what can be seen grade nothing (logged once)");
        }
        return shader;
    }

    /**
     * The sky moment: weather domes, the reach sky, and the night sky grade
     * for as far as the eye stands inside a NIGHT region.
     */
    private static void sky(RenderLevelStageEvent event) {
        List<ScreenState.Entry> live = ScreenState.live();
        if (live.isEmpty()) return;
        Vec3 eye = event.getCamera().m_90583_();

        // Weather domes are graded before the weather is drawn.
        weather(event, live, eye);

        ReachSky.draw(event, live, eye);

        float strength = 0;
        for (ScreenState.Entry entry : live) {
            if (entry.grade() != Screen.Grade.NIGHT) continue;
            // Overlapping NIGHT regions do not add up: the strongest one wins. Example: level 1,
            // halfway through the 4-block band (0.5), gives 0.5 × 0.85 = 0.425.
            strength = Math.max(strength, entry.level() * (float) inside(entry.fx(), eye, 4.0)
                    * SKY_STRENGTH);
        }
        ShaderInstance shader;
        // shader() runs only past the threshold, so a faint sky never triggers the warning.
        if (strength <= 0.003f || (shader = shader()) == null) return;

        begin(shader);
        shader.m_173356_("Mode").m_5985_(SKY);
        shader.m_173356_("Strength").m_5985_(strength);
        shader.m_173356_("Tint").m_5805_(NIGHT_SKY[0], NIGHT_SKY[1], NIGHT_SKY[2], 1f);
        quad();
        end();
    }

    /**
     * The CLOUD and CLEARING domes, each drawn at its own region.
     */
    private static void weather(RenderLevelStageEvent event, List<ScreenState.Entry> live, Vec3 eye) {
        boolean any = false;
        for (ScreenState.Entry entry : live)
            any |= entry.grade() == Screen.Grade.CLOUD || entry.grade() == Screen.Grade.CLEARING;
        ShaderInstance shader;
        if (!any || (shader = shader()) == null) return;

        // The inverse of projection times the pose.
        Matrix4f inverse = new Matrix4f(event.getProjectionMatrix())
                .mul(event.getPoseStack().m_85850_().m_252922_()).invert();
        for (ScreenState.Entry entry : live) {
            Screen.Grade grade = entry.grade();
            if (grade != Screen.Grade.CLOUD && grade != Screen.Grade.CLEARING) continue;
            float strength = entry.level() * strengthOf(grade);
            if (strength <= 0.003f) continue;
            Sfx.Effect fx = entry.fx();
            begin(shader);
            shader.m_173356_("Mode").m_5985_(grade == Screen.Grade.CLOUD ? CLOUD : CLEARING);
            shader.m_173356_("Strength").m_5985_(strength);
            shader.m_173356_("InvViewProj").m_5679_(inverse);
            // The grade's colour is the effect's colour.
            shader.m_173356_("Tint").m_5805_(red(fx), green(fx), blue(fx), 1f);
            // The centre is relative to the eye, matching the unprojected direction. The radius
            // never drops below 8.
            shader.m_173356_("Region").m_5805_((float) (fx.x() - eye.f_82479_), (float) (fx.y() - eye.f_82480_),
                (float) (fx.z() - eye.f_82481_), Math.max(8f, fx.radius()));
            // Shape: the dome's density, and how far it has grown in.
            shader.m_173356_("Shape").m_5805_(Math.max(4f, fx.pitch()),
                Math.min(1f, entry.stood() / CLOUD_GROW),
                0f, 0f);
            quad();
            end();
        }
    }

    /** The places' graders, in draw order. */
    private static final Screen.Grade[] PLACES = {
        Screen.Grade.MEND, Screen.Grade.SILENCE, Screen.Grade.STILL, Screen.Grade.REWIND,
        Screen.Grade.SEPIA, Screen.Grade.DRAIN, Screen.Grade.LANTERN, Screen.Grade.NIGHT,
        Screen.Grade.DIM
    };

    private static void places(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        Vec3 eye = event.getCamera().m_90583_();
        // Kept for the later GUI-stage passes, which project and measure distances from this eye.
        camera = eye;
        // The view-projection rebuilt from the projection and the camera's
        // rotation; its inverse unprojects a copied pixel's depth.
        Camera cam = event.getCamera();
        // The matrix holds only rotation and projection, with no translation. clip() therefore
        // subtracts the camera before transforming.
        VIEW_PROJ.set(event.getProjectionMatrix())
            .mul(new Matrix4f().rotationX((float) Math.toRadians(cam.m_90589_()))
                .rotateY((float) Math.toRadians(cam.m_90590_() + 180f)));
        // Stamped before the early returns below, so the eye layers and impact frames can project
        // even when no place draws.
        viewFrame = frame;

        List<ScreenState.Entry> live = ScreenState.live();
        // Depth that was not copied this frame is not read.
        if (live.isEmpty() || depthFrame != frame) return;
        ShaderInstance shader = shader();
        if (shader == null) return;

        Matrix4f inverse = new Matrix4f(VIEW_PROJ).invert();

        RenderTarget main = minecraft.m_91385_();
        // Outer loop over PLACES: draw order follows the array, not the live list. Grades missing
        // from PLACES are never drawn here.
        for (Screen.Grade grade : PLACES) {
          for (ScreenState.Entry entry : live) {
            if (entry.grade() != grade) continue;
            Sfx.Effect fx = entry.fx();
            float reach = fx.radius();
            // How far the eye stands inside the region, eased over a wider band for NIGHT.
            double behind = inside(fx, camera, grade == Screen.Grade.NIGHT ? 4.0 : 0.6);
            // A region out of view is skipped unless the eye is inside it.
            AABB box = new AABB(fx.x() - reach, fx.y() - reach, fx.z() - reach,
                fx.x() + reach, fx.y() + reach, fx.z() + reach);
            // With no frustum, nothing is culled.
            if (behind <= 0 && event.getFrustum() != null && !event.getFrustum().m_113029_(box))
                continue;

            float strength = entry.level() * strengthOf(grade);
            // A positive yaw scales DIM. Example: yaw 0.5 halves it, and values above 1 are capped
            // at 1.
            if (grade == Screen.Grade.DIM && fx.yaw() > 0) strength *= Math.min(1f, fx.yaw());
            if (grade == Screen.Grade.DIM) strength *= Flashing.onset(entry.stood(), 40);
            if (strength <= 0.003f) continue;

            // A fresh colour copy for every region, so each grade samples the picture the previous
            // one left.
            FrameCopy.colour(main);
            // Main is bound again before drawing over it.
            main.m_83947_(true);

            begin(shader);
            shader.m_173356_("InvViewProj").m_5679_(inverse);
            shader.m_173356_("Strength").m_5985_(strength);
            shader.m_173356_("Region").m_5805_(
                (float) (fx.x() - camera.f_82479_), (float) (fx.y() - camera.f_82480_),
                (float) (fx.z() - camera.f_82481_), reach);
            shader.m_173356_("Tint").m_5805_(red(fx), green(fx), blue(fx), 1f);

            switch (grade) {
                case NIGHT -> {
                    shader.m_173356_("Mode").m_5985_(NIGHT);
                    shader.m_173356_("Shape").m_5805_((float) behind, 1, 4, 0);
                }
                case SILENCE -> {
                    shader.m_173356_("Mode").m_5985_(SILENCE);
                    shader.m_173356_("Shape").m_5805_(0, 0, 1.2f, SILENCE_HALF_HEIGHT);
                }
                // DRAIN spreads out from the centre over its first twelve ticks.
                case DRAIN -> {
                    // Example: radius 10 after 6 ticks gives a front of 10 × 6 / 12 = 5. The 0.05
                    // floor keeps the radius from reaching zero at tick 0.
                    float front = reach * Math.min(1f, entry.stood() / 12f);
                    shader.m_173356_("Mode").m_5985_(DRAIN);
                    shader.m_173356_("Region").m_5805_(
                        (float) (fx.x() - camera.f_82479_), (float) (fx.y() - camera.f_82480_),
                        (float) (fx.z() - camera.f_82481_), Math.max(0.05f, front));
                    shader.m_173356_("Shape").m_5805_(0.8f, 0, 0, 0);
                }
                case LANTERN -> {
                    shader.m_173356_("Mode").m_5985_(LANTERN);
                    shader.m_173356_("Shape").m_5805_((float) behind, 1.4f, 0.6f, 0);
                }
                case STILL -> {
                    shader.m_173356_("Mode").m_5985_(STILL);
                    shader.m_173356_("Shape").m_5805_(0, 0, 0.6f, 0);
                }
                // REWIND centres on the figure's screen position, or the middle when off-screen.
                case REWIND -> {
                    // Aims one block above the effect's point.
                    float[] mid = project(new Vec3(fx.x(), fx.y() + 1, fx.z()));
                    shader.m_173356_("Mode").m_5985_(REWIND);
                    shader.m_173356_("Shape").m_5805_(0.045f, 0, 1.5f, 0);
                    shader.m_173356_("Line").m_5805_(mid == null ? 0.5f : mid[0],
                        mid == null ? 0.5f : mid[1], 0, 0);
                }
                case MEND -> {
                    shader.m_173356_("Mode").m_5985_(MEND);
                    shader.m_173356_("Shape").m_5805_(0, 0, 2, 0);
                }
                case DIM -> {
                    shader.m_173356_("Mode").m_5985_(DIM);
                    // The soft band is a sixth of the radius but at least 2. Example: radius 24
                    // gives 4, and radius 6 gives 2.
                    shader.m_173356_("Shape")
                        .m_5805_((float) inside(fx, camera, Math.max(2.0, reach / 6.0)), 0,
                            Math.max(2f, reach / 6f), 0);
                }
                case SEPIA -> {
                    shader.m_173356_("Mode").m_5985_(SEPIA);
                    shader.m_173356_("Shape").m_5805_(0, 0, 1.5f, 0);
                }
                default -> {}
            }
            quad();
            end();
          }
        }
        // Main is left bound for whatever draws after the level.
        main.m_83947_(true);
    }

    /** The personal layers, in draw order. */
    private static final Screen.Grade[] EYES = {
        Screen.Grade.GLARE, Screen.Grade.LOOK, Screen.Grade.SIGHT,
        Screen.Grade.DARK, Screen.Grade.BLIND
    };

    private static void eyes(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        List<ScreenState.Entry> live = ScreenState.live();
        float strain = StrainVision.vision();
        float lift = ClientOverlook.liftShare();
        boolean anyEye = false;
        for (ScreenState.Entry entry : live) anyEye |= entry.grade().personal
            || entry.grade() == Screen.Grade.GLARE;
        ImpactFrames.Frame hit = ImpactFrames.current();
        // Nothing is copied or drawn unless some layer, strain, lift or impact frame has something
        // to show.
        if (!anyEye && strain <= 0 && lift <= 0.01f && hit == null) return;
        ShaderInstance shader = shader();
        if (shader == null) return;

        RenderTarget main = minecraft.m_91385_();
        for (Screen.Grade grade : EYES) {
            // Overlook and strain are drawn just before the DARK layer.
            if (grade == Screen.Grade.DARK) {
                if (lift > 0.01f) draw(shader, main, OVERLOOK, lift * OVERLOOK_STRENGTH, null, 0, 0, 0, 0, null);
                if (strain > 0) draw(shader, main, STRAIN, 1, null, strain, StrainVision.shake(), 0, 0, null);
            }
            for (ScreenState.Entry entry : live) {
                if (entry.grade() != grade) continue;
                float strength = entry.level() * strengthOf(grade);
                if (strength <= 0.003f) continue;
                Sfx.Effect fx = entry.fx();
                switch (grade) {
                    case LOOK -> {
                        // The effect is a line in world space; nothing is
                        // drawn when it lies entirely behind the eye.
                        float[] line = lineOf(fx);
                        if (line != null) draw(shader, main, LOOK, strength, fx,
                            LOOK_SHARP, LOOK_SOFT, LOOK_BLUR, 0, line);
                    }
                    case SIGHT -> draw(shader, main, SIGHT, strength, fx, 0, 0, 0, 0, null);
                    case BLIND -> draw(shader, main, BLIND, strength, fx, 0, 0, 0, 0, null);
                    case DARK -> draw(shader, main, DARK, strength, fx, 0, 0, 0, 0, null);
                    case GLARE -> {
                        Vec3 source = new Vec3(fx.x(), fx.y(), fx.z());
                        // Example: radius 5 gives a carry of 10. At distance 2.5, near is 0.75,
                        // smoothed to 0.75² × (3 − 1.5) ≈ 0.84. At distance 10 or more it is 0.
                        float carry = Math.max(1, fx.radius()) * GLARE_CARRY;
                        float near = 1f - (float) Math.min(1, camera.m_82554_(source) / carry);
                        near = near * near * (3f - 2f * near);
                        // A wall glare is damped when the eye is right at it.
                        if (Math.round(fx.yaw()) == Screen.Glare.WALL.ordinal()
                                && camera.m_82554_(source) < 1) near *= 0.25f;
                        near *= Flashing.onset(entry.stood(), 14);
                        if (near > 0.01f) {
                            // Where the source stands on this frame's screen,
                            // or the centre when it cannot be projected.
                            float[] on = viewFrame == frame ? project(source) : null;
                            float[] line = on != null ? new float[] {on[0], on[1], 1, 0}
                                : new float[] {0.5f, 0.5f, 0, 0};
                            draw(shader, main, GLARE, strength * near, fx,
                                Math.round(fx.yaw()), 0, 0, 0, line);
                        }
                    }
                    default -> {}
                }
            }
        }
        // The impact frame is drawn last, over the graded world.
        impact(shader, main, hit);
        main.m_83947_(true);
    }

    /**
     * The impact frame while the GUI is hidden, when the GUI pass does not run.
     */
    private static void hiddenHudImpact() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Runs only when f_92062_ is set, a level exists and f_91080_ is null. It also needs an
        // impact playing and no shader pack.
        if (!minecraft.f_91066_.f_92062_ || minecraft.f_91073_ == null || minecraft.f_91080_ != null) return;
        if (!ImpactFrames.playing() || ShaderPacks.isActive()) return;
        ShaderInstance shader = shader();
        if (shader == null) return;
        RenderTarget main = minecraft.m_91385_();
        impact(shader, main, ImpactFrames.current());
        main.m_83947_(true);
    }

    /**
     * Grades the impact frame. Live steps grade the current picture; held
     * steps grade a copy captured once per seed, with its depth when this
     * frame's depth and view were ready.
     *
     * @param hit the frame to grade, or null
     */
    private static void impact(ShaderInstance shader, RenderTarget main, ImpactFrames.Frame hit) {
        if (hit == null || hit.strength() <= 0.003f) return;
        // Seeds are grouped in blocks of 32: 64 to 95 all give play 2. A new play clears the zoom
        // carried between steps.
        int play = hit.seed() / 32;
        if (play != livePlay) {
            livePlay = play;
            lastPunch = 0;
        }
        // Soft frames are always live, and never take the liveStep path.
        boolean live = hit.soft() || hit.step().live();
        if (live && !hit.soft()
                && (hit.step() == Screen.Step.RISE || hit.step() == Screen.Step.COLOUR
                    || hit.step() == Screen.Step.OUT)) {
            liveStep(shader, main, hit);
            return;
        }
        // The held copy, its view and its subject position are captured once per new seed. Later
        // frames with the same seed reuse them.
        if (!live && hit.seed() != heldSeed) {
            heldSeed = hit.seed();
            // Held depth is used only when both this frame's depth and view were ready. Otherwise
            // Region w is 0 below and the subject size is ignored.
            heldDepth = depthFrame == frame && viewFrame == frame;
            // Captured before anything below writes the main target.
            FrameCopy.hold(main, heldDepth);
            // The held copy's own view, kept for unprojecting its depth later.
            HELD_INVERSE.set(VIEW_PROJ).invert();
            Vec3 at = hit.at();
            heldRegion[0] = (float) (at.f_82479_ - camera.f_82479_);
            heldRegion[1] = (float) (at.f_82480_ - camera.f_82480_);
            heldRegion[2] = (float) (at.f_82481_ - camera.f_82481_);
            float[] on = viewFrame == frame ? project(at) : null;
            heldLine[0] = on != null ? on[0] : 0.5f;
            heldLine[1] = on != null ? on[1] : 0.5f;
            heldLine[2] = on != null ? 1 : 0;
            // Captured once, with the copy.
            heldZoom = on != null ? punchOf(at) : 1f;
        }
        if (live) FrameCopy.colour(main);
        main.m_83947_(true);

        begin(shader);
        if (!live) {
            // Held steps sample the held copy instead of this frame's copy.
            RenderSystem.setShaderTexture(0, FrameCopy.heldColourTexture());
            // Without a held depth, this frame's depth copy stays bound.
            RenderSystem.setShaderTexture(1, heldDepth
                ? FrameCopy.heldDepthTexture() : FrameCopy.depthTexture());
        }
        shader.m_173356_("Mode").m_5985_(IMPACT);
        shader.m_173356_("Strength").m_5985_(Math.min(1, hit.strength()));
        int beat = Math.max(0, hit.beat());
        // The zoom grows with each beat up to PUNCH_BEATS; soft frames do not zoom.
        float punch = hit.soft() ? 1f : heldZoom * (1f + PUNCH_STEP * Math.min(beat, PUNCH_BEATS));
        // Only held steps record the zoom. liveStep picks it up as its starting zoom.
        if (!live) lastPunch = punch;
        float look = hit.soft() ? -1 : lookOf(hit.step(), beat);
        shader.m_173356_("Shape").m_5805_(hit.step().ordinal(), hit.fade(),
            hit.soft() ? 0 : zoomOf(hit.step()), (hit.seed() * 8 + beat) % 211);
        shader.m_173356_("Tint").m_5805_(hit.ink()[0], hit.ink()[1], hit.ink()[2], look);
        shader.m_173356_("Line").m_5805_(heldLine[0], heldLine[1], heldLine[2], punch);
        shader.m_173356_("InvViewProj").m_5679_(HELD_INVERSE);
        shader.m_173356_("Region").m_5805_(heldRegion[0], heldRegion[1], heldRegion[2],
            heldDepth ? hit.subject() : 0);
        quad();
        end();
    }

    /**
     * The live RISE, COLOUR and OUT steps: graded over the current picture,
     * zooming towards the subject when it is on screen.
     */
    private static void liveStep(ShaderInstance shader, RenderTarget main, ImpactFrames.Frame hit) {
        float[] on = viewFrame == frame ? project(hit.at()) : null;
        float share = Math.min(1f, hit.strength());
        float target = on != null ? punchOf(hit.at()) : 1f;
        // The zoom the last held step reached, or a share of the target.
        float close = lastPunch > 0 ? lastPunch : 1f + (target - 1f) * RISE_PUNCH;
        float t = hit.fade();
        float punch;
        float smear;
        switch (hit.step()) {
            // Zooms in over the step.
            case RISE -> {
                // Example: target 1.5 at t 0.5 gives 1 + 0.5 × 0.6 × 0.5 = 1.15.
                punch = 1f + (target - 1f) * RISE_PUNCH * t;
                smear = 0.05f * t;
            }
            // Eases the zoom back to none.
            case OUT -> {
                // At t 0.5 only a quarter of close's extra zoom remains: close 1.4 gives 1.1.
                float eased = t * t;
                punch = 1f + (close - 1f) * eased;
                smear = 0.07f * t;
            }
            default -> {
                punch = close;
                smear = 0.015f;
            }
        }
        // Scaled by the frame's strength. The zoom is dropped entirely when the subject is not on
        // screen.
        punch = on != null ? 1f + (punch - 1f) * share : 1f;

        FrameCopy.colour(main);
        main.m_83947_(true);

        begin(shader);
        shader.m_173356_("Mode").m_5985_(IMPACT);
        shader.m_173356_("Strength").m_5985_(share);
        // Without a subject only the light is graded: no smear and no count.
        boolean lightOnly = hit.subject() <= 0;
        shader.m_173356_("Shape").m_5805_(hit.step().ordinal(), t,
            lightOnly ? 0 : smear,
            lightOnly ? -1 : (hit.seed() * 8 + Math.max(0, hit.beat())) % 211);
        shader.m_173356_("Tint").m_5805_(hit.ink()[0], hit.ink()[1], hit.ink()[2], hit.from());
        shader.m_173356_("Line").m_5805_(on != null ? on[0] : 0.5f, on != null ? on[1] : 0.5f,
            on != null ? 1 : 0, punch);
        quad();
        end();
    }

    /**
     * Integer.MIN_VALUE here and for heldSeed means the first frame always counts as new.
     */
    private static int livePlay = Integer.MIN_VALUE;
    private static float lastPunch;
    // The share of the target zoom reached by RISE.
    static final float RISE_PUNCH = 0.6f;

    // Keyed to the seed: the held copy is captured once per seed.
    private static int heldSeed = Integer.MIN_VALUE;
    private static boolean heldDepth;
    private static final Matrix4f HELD_INVERSE = new Matrix4f();
    private static final float[] heldRegion = new float[3];
    // Where the subject stood on the held copy's screen (z=1 when it could be projected).
    private static final float[] heldLine = {0.5f, 0.5f, 0};
    private static float heldZoom = 1f;

    // The impact zoom: how much of the screen the subject should fill, the
    // most zoom allowed, and the growth per beat up to a number of beats.
    static final float PUNCH_FILL = 0.6f;
    static final float PUNCH_MOST = 1.8f;
    static final float PUNCH_STEP = 0.07f;
    static final int PUNCH_BEATS = 5;

    /**
     * The zoom for a body at this point on this frame, measured from its
     * projected head and feet; 1 when either cannot be projected.
     */
    private static float punchOf(Vec3 at) {
        // Head 1.2 above and feet 1.1 below the point.
        float[] top = project(at.m_82520_(0, 1.2, 0));
        float[] foot = project(at.m_82520_(0, -1.1, 0));
        if (top == null || foot == null) return 1f;
        float tall = Math.abs(top[1] - foot[1]);
        // The zoom fills 0.6 of the screen height, clamped to [1, 1.8]. Example: height 0.4 gives
        // 1.5, height 0.2 caps at 1.8, and height 0.8 stays 1.
        return Math.max(1f, Math.min(PUNCH_MOST, PUNCH_FILL / Math.max(tall, 0.001f)));
    }

    /** The look for a step's beat: MONO and NEGATIVE cycle through three. */
    static float lookOf(Screen.Step step, int beat) {
        // Example: beat 4 gives look 1. Other steps always give 0.
        return step == Screen.Step.MONO || step == Screen.Step.NEGATIVE ? beat % 3 : 0;
    }

    /** The zoom amount per step handed to the shader. */
    static float zoomOf(Screen.Step step) {
        return switch (step) {
            case MONO, NEGATIVE -> 0.09f;
            case INK -> 0.12f;
            case GREY -> 0.14f;
            default -> 0;
        };
    }

    /**
     * Draws one eye layer over a fresh copy of the scene colour.
     */
    private static void draw(ShaderInstance shader, RenderTarget main, float mode, float strength,
                             Sfx.Effect fx, float s0, float s1, float s2, float s3, float[] line) {
        // Each layer copies the colour afresh, so it grades the result of the layers before it.
        FrameCopy.colour(main);
        main.m_83947_(true);

        begin(shader);
        shader.m_173356_("Mode").m_5985_(mode);
        // The strength sent to the shader is capped at 1, even when the summed glare or lift would
        // go higher.
        shader.m_173356_("Strength").m_5985_(Math.min(1, strength));
        shader.m_173356_("Shape").m_5805_(s0, s1, s2, s3);
        if (fx != null) shader.m_173356_("Tint").m_5805_(red(fx), green(fx), blue(fx), 1f);
        if (line != null) shader.m_173356_("Line").m_5805_(line[0], line[1], line[2], line[3]);
        quad();
        end();
    }

    /**
     * The effect's line as screen-space endpoints in [0,1], with the segment
     * clipped to w >= 0.05 before projection. Null when the view is not this
     * frame's, or the line lies entirely behind the eye.
     */
    private static float[] lineOf(Sfx.Effect fx) {
        if (viewFrame != frame) return null;
        // Yaw 0 and pitch 0 point along +x. Yaw 90 points along +z.
        double yaw = Math.toRadians(fx.yaw());
        double pitch = Math.toRadians(fx.pitch());
        double flat = Math.cos(pitch);
        Vec3 along = new Vec3(Math.cos(yaw) * flat, Math.sin(pitch), Math.sin(yaw) * flat);
        Vec3 eye = new Vec3(fx.x(), fx.y(), fx.z());
        // From just in front of the origin.
        Vec3 near = eye.m_82549_(along.m_82490_(2.0));
        Vec3 far = eye.m_82549_(along.m_82490_(Math.max(4, fx.radius())));
        Vector4f nearClip = clip(near);
        Vector4f farClip = clip(far);
        float wMin = 0.05f;
        if (nearClip.w < wMin && farClip.w < wMin) return null;
        if (nearClip.w < wMin || farClip.w < wMin) {
            // Solves w = 0.05 along the segment. Example: near w −1 and far w 3 give t = 1.05 / 4
            // ≈ 0.26.
            float t = (wMin - nearClip.w) / (farClip.w - nearClip.w);
            Vector4f cut = new Vector4f(nearClip).lerp(farClip, t);
            if (nearClip.w < wMin) nearClip = cut; else farClip = cut;
        }
        // Clip space to [0,1]: x/w of −1 maps to 0, and 1 maps to 1.
        return new float[] {
            nearClip.x / nearClip.w * 0.5f + 0.5f,
            nearClip.y / nearClip.w * 0.5f + 0.5f,
            farClip.x / farClip.w * 0.5f + 0.5f,
            farClip.y / farClip.w * 0.5f + 0.5f,
        };
    }

    /**
     * A world point's position on this frame's screen, in [0,1]; null when
     * it is behind the eye.
     */
    private static float[] project(Vec3 at) {
        Vector4f clipped = clip(at);
        // Points with w at or below 0.05 count as behind, not only negative w.
        if (clipped.w <= 0.05f) return null;
        return new float[] {
            clipped.x / clipped.w * 0.5f + 0.5f,
            clipped.y / clipped.w * 0.5f + 0.5f,
        };
    }

    private static Vector4f clip(Vec3 at) {
        // Relative to the camera stored by places(), since VIEW_PROJ carries no translation.
        return VIEW_PROJ.transform(new Vector4f(
            (float) (at.f_82479_ - camera.f_82479_), (float) (at.f_82480_ - camera.f_82480_),
            (float) (at.f_82481_ - camera.f_82481_), 1));
    }

    /** Smooth interior fraction: 1 from the soft band inside the edge inward,
     *  0 at and beyond the edge, eased so the veil does not step. */
    static double inside(Sfx.Effect fx, Vec3 eye, double soft) {
        double reach = fx.radius();
        double off = eye.m_82554_(new Vec3(fx.x(), fx.y(), fx.z()));
        // Example: radius 10, band 4, eye 8 from the centre gives t = 0.5, eased to 0.5. At
        // distance 6 or less it is 1. The 0.001 floor avoids dividing by a zero band.
        double t = (reach - off) / Math.max(0.001, soft);
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    private static void begin(ShaderInstance shader) {
        // The quad neither tests nor writes depth, so the scene's depth survives each pass.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(() -> shader);
        // Unit 0 samples the colour copy and unit 1 the depth copy. Held impact steps rebind both
        // after this.
        RenderSystem.setShaderTexture(0, FrameCopy.colourTexture());
        RenderSystem.setShaderTexture(1, FrameCopy.depthTexture());
        Flashing.uniform(shader);
    }

    /**
     * A full-screen quad in clip space.
     */
    private static void quad() {
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        // Four corners at clip −1 and 1, covering the whole viewport whatever the matrices are.
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        builder.m_5483_(-1, -1, 0).m_5752_();
        builder.m_5483_(1, -1, 0).m_5752_();
        builder.m_5483_(1, 1, 0).m_5752_();
        builder.m_5483_(-1, 1, 0).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
    }

    private static void end() {
        // Restores depth test and depth writes, and turns blending off, after each pass.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /**
     * Example: colour 0xFF8040C0 gives red 0x80 / 255 ≈ 0.50. Alpha is ignored.
     */
    private static float red(Sfx.Effect fx) { return ((fx.colorARGB() >> 16) & 0xFF) / 255f; }
    private static float green(Sfx.Effect fx) { return ((fx.colorARGB() >> 8) & 0xFF) / 255f; }
    private static float blue(Sfx.Effect fx) { return (fx.colorARGB() & 0xFF) / 255f; }
}
