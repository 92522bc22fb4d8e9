package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.look.Glyphs;
import dev.evrevik.inkwright.client.vfx.CircleTextures;
import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.glyph.Temper;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Diagram;
import dev.evrevik.inkwright.common.spell.Hands;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The cast circle. Laid circles lie on the ground; held ones (bolts and rays) stand upright in the
 * caster's hand, facing where the caster looks. From the outside in: the figure's own rim (or the
 * bearing's ring for a bare diagram), the verb's ring, one ring per temper, and the figure's seal
 * at the heart with its sigil written over it. Each ring is a flat full-bright disc over a darker halo, turning the other way
 * from the ring outside it, each 0.78 the size of the last.
 *
 * <p>A charging circle brightens as it fills; a shattered one flies apart and greys; a released
 * one flares outward under a column of light. Gathering motes stream in while it is laid.</p>
 *
 * <p>A layer whose texture is still being read is left out for a frame or two rather than wait.
 * Under a shader pack the pack-safe circle types are used.</p>
 */
public class MagicCircleRenderer extends EntityRenderer<MagicCircleEntity> {

    private static final ResourceLocation PRACTICE = part("practice_circle");
    private static final ResourceLocation COLUMN = part("column");

    /** Each ring is this much the size of the one outside it. */
    private static final float NESTING = 0.78F;
    /** Each ring sits this far over the one below, so they never fight. */
    private static final float LAYER_GAP = 0.004F;
    /** The halo under a ring: how much larger, and how dark. */
    private static final float HALO_SCALE = 1.08F;
    private static final float HALO_DARK = 0.35F;
    /** Degrees a ring turns each tick at spin 1. */
    private static final float SPIN = 1.2F;
    /** The seal's size against the circle. */
    private static final float SEAL = 0.34F;
    /** The sigil's pen width against the circle's radius, and the ticks it takes to write. */
    private static final float SIGIL_WIDTH = 0.012F;
    private static final float WRITE_TICKS = 10.0F;
    /** How far over the ground a laid circle floats. */
    private static final float LIFT = 0.02F;

    private static final int FULLBRIGHT = 0xF000F0;

    public MagicCircleRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F; // a circle casts no shadow
    }

    private static ResourceLocation part(String name) {
        return new ResourceLocation("inkwright", "textures/entity/circle/" + name + ".png");
    }

    @Override
    public ResourceLocation m_5478_(MagicCircleEntity circle) {
        return PRACTICE;
    }

    @Override
    public void m_7392_(MagicCircleEntity circle, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float fade = circle.getFade(partialTick);
        if (fade <= 0.01F) return;
        Diagram diagram = circle.getDiagram();
        int argb = circle.getColorARGB();
        float r = ((argb >> 16) & 0xFF) / 255.0F;
        float g = ((argb >> 8) & 0xFF) / 255.0F;
        float b = (argb & 0xFF) / 255.0F;
        float age = circle.getAge() + partialTick;
        float radius = Math.max(0.25F, circle.scaleAt(partialTick));

        // What the state does to the whole: brightness, spread and how far it is gone.
        float bright = 1.0F;
        float spread = 1.0F;
        float grey = 0.0F;
        float column = 0.0F;
        float since = circle.stateAge(partialTick);
        switch (circle.circleState()) {
            case MagicCircleEntity.STATE_CHARGING -> bright = 0.55F + 0.6F * circle.chargeAt(partialTick);
            case MagicCircleEntity.STATE_BROKEN -> {
                float t = Mth.m_14036_(since / 24.0F, 0.0F, 1.0F);
                spread = 1.0F + 0.6F * t;
                grey = 0.7F * t;
                fade *= 1.0F - t;
            }
            case MagicCircleEntity.STATE_RELEASED -> {
                float t = Mth.m_14036_(since / 30.0F, 0.0F, 1.0F);
                bright = 1.6F - 0.6F * t;
                spread = 1.0F + 0.35F * t;
                column = 1.0F - t;
            }
            default -> {}
        }
        if (grey > 0.0F) {
            float mean = (r + g + b) / 3.0F;
            r += (mean - r) * grey;
            g += (mean - g) * grey;
            b += (mean - b) * grey;
        }

        pose.m_85836_();
        Vec3 held = Hands.heldCircle(circle);
        if (held != null) {
            // A held circle hangs at the hand, upright and facing the way its caster looks.
            Vec3 off = held.m_82546_(circle.m_20182_());
            pose.m_85837_(off.f_82479_, off.f_82480_, off.f_82481_);
            pose.m_252781_(Axis.f_252436_.m_252977_(-circle.m_146908_()));
            pose.m_252781_(Axis.f_252529_.m_252977_(circle.m_146909_() + 90.0F));
        } else {
            pose.m_252880_(0.0F, LIFT, 0.0F);
        }

        float spin = circle.getSpin();
        List<ResourceLocation> rings = rings(circle, diagram);
        float size = radius * 2.0F * spread;
        for (int i = 0; i < rings.size(); i++) {
            float decay = (float) Math.pow(NESTING, i);
            // Alternate rings turn against each other, and smaller rings turn faster.
            float turn = age * SPIN * spin * (i % 2 == 0 ? 1.0F : -1.0F) / decay;
            ring(pose, buffers, rings.get(i), LAYER_GAP * i, turn, size * decay, r * bright, g * bright, b * bright, fade);
        }
        ResourceLocation seal = seal(circle);
        if (seal != null) {
            float turn = -age * SPIN * 0.25F * spin;
            ring(pose, buffers, seal, LAYER_GAP * rings.size(), turn, size * SEAL,
                    r * bright, g * bright, b * bright, fade);
            // The figure's own sigil over its seal, written in as the circle forms.
            Spell spell = ModSpells.all().get(figure(circle));
            if (spell != null) {
                Glyphs.sigil(pose, buffers, spell.sigil(), 0.0, LAYER_GAP * (rings.size() + 1), 0.0,
                        size * SEAL * 0.42F, turn, SIGIL_WIDTH * radius, Mth.m_14036_(age / WRITE_TICKS, 0.0F, 1.0F),
                        Math.min(1.0F, r * bright), Math.min(1.0F, g * bright), Math.min(1.0F, b * bright), fade);
            }
        }
        if (column > 0.01F) {
            column(pose, buffers, radius * spread, r, g, b, fade * column);
        }
        pose.m_85849_();

        // The motes that stream in while the circle gathers, where it lies.
        Vec3 eye = this.f_114476_.f_114358_.m_90583_();
        boolean quiet = diagram.isValid() && diagram.tempers().contains(ModGlyphs.TEMPER_QUIET.get());
        Gathering.draw(circle, diagram, age, quiet, pose, buffers, eye.m_82554_(circle.m_20182_()), r, g, b, fade);
    }

    /** The rings of a circle, outermost first. */
    private static List<ResourceLocation> rings(MagicCircleEntity circle, Diagram diagram) {
        List<ResourceLocation> rings = new ArrayList<>();
        ResourceLocation figure = figure(circle);
        if (figure != null) {
            rings.add(new ResourceLocation(figure.m_135827_(), "textures/entity/circle/rim/" + figure.m_135815_() + ".png"));
        }
        if (!diagram.isValid()) {
            // A bare practice circle, with nothing written into it.
            if (rings.isEmpty()) rings.add(PRACTICE);
            return rings;
        }
        if (figure == null) rings.add(diagram.bearing().ringTexture());
        rings.add(diagram.verb().ringTexture());
        for (Temper temper : diagram.tempers()) rings.add(temper.ringTexture());
        return rings;
    }

    /** The figure's seal at the heart, or none for a bare diagram. */
    private static ResourceLocation seal(MagicCircleEntity circle) {
        ResourceLocation figure = figure(circle);
        return figure == null ? null
                : new ResourceLocation(figure.m_135827_(), "textures/entity/circle/seal/" + figure.m_135815_() + ".png");
    }

    private static ResourceLocation figure(MagicCircleEntity circle) {
        String id = circle.getSpellId();
        return id == null || id.isEmpty() ? null : ResourceLocation.m_135820_(id);
    }

    /** One ring: its darker halo a little larger and just below, then the ring. */
    private static void ring(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture, float gap,
                             float turn, float size, float r, float g, float b, float alpha) {
        // A texture still being read is left out this frame.
        if (!CircleTextures.ready(texture, true)) return;
        float cr = Math.min(1.0F, r), cg = Math.min(1.0F, g), cb = Math.min(1.0F, b);
        boolean pack = ShaderPacks.isActive();
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(turn));
        quad(pose, buffers, texture, pack, true, gap - 0.0015F, size * HALO_SCALE,
                cr * HALO_DARK, cg * HALO_DARK, cb * HALO_DARK, alpha);
        quad(pose, buffers, texture, pack, false, gap, size, cr, cg, cb, alpha);
        pose.m_85849_();
    }

    /**
     * One flat full-bright quad at height {@code y}, the whole texture on it once. Under a pack the
     * same vertices go through {@link EntityVertices}, which adds the normal (and, for the ring,
     * the overlay) the pack types' formats need: the ring in the entity format, the halo in the
     * block format the glow variant takes.
     */
    private static void quad(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture, boolean pack,
                             boolean halo, float y, float size, float r, float g, float b, float alpha) {
        float s = size * 0.5F;
        Matrix4f m = pose.m_85850_().m_252922_();
        VertexConsumer vc;
        if (!pack) {
            vc = buffers.m_6299_(InkwrightRenderTypes.circle(texture));
        } else if (halo) {
            vc = EntityVertices.block(buffers.m_6299_(InkwrightRenderTypes.circlePackGlow(texture)), 0.0F, 1.0F, 0.0F);
        } else {
            vc = new EntityVertices(buffers.m_6299_(InkwrightRenderTypes.circlePack(texture)), 0.0F, 1.0F, 0.0F);
        }
        plain(vc, m, -s, y, -s, 0.0F, 0.0F, r, g, b, alpha);
        plain(vc, m, -s, y, s, 0.0F, 1.0F, r, g, b, alpha);
        plain(vc, m, s, y, s, 1.0F, 1.0F, r, g, b, alpha);
        plain(vc, m, s, y, -s, 1.0F, 0.0F, r, g, b, alpha);
    }

    private static void plain(VertexConsumer vc, Matrix4f m, float x, float y, float z, float u, float v,
                              float r, float g, float b, float a) {
        vc.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_7421_(u, v).m_85969_(FULLBRIGHT).m_5752_();
    }

    /** The column of light a released circle sends up: two crossed upright cards. */
    private static void column(PoseStack pose, MultiBufferSource buffers, float radius, float r, float g, float b,
                               float alpha) {
        if (!CircleTextures.ready(COLUMN, true) || ShaderPacks.isActive()) return;
        VertexConsumer vc = buffers.m_6299_(InkwrightRenderTypes.circle(COLUMN));
        Matrix4f m = pose.m_85850_().m_252922_();
        float w = radius * 0.5F;
        float h = radius * 4.0F;
        for (int k = 0; k < 2; k++) {
            float dx = k == 0 ? w : 0.0F;
            float dz = k == 0 ? 0.0F : w;
            plain(vc, m, -dx, 0.0F, -dz, 0.0F, 1.0F, r, g, b, alpha);
            plain(vc, m, -dx, h, -dz, 0.0F, 0.0F, r, g, b, alpha);
            plain(vc, m, dx, h, dz, 1.0F, 0.0F, r, g, b, alpha);
            plain(vc, m, dx, 0.0F, dz, 1.0F, 1.0F, r, g, b, alpha);
        }
    }
}
