package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.ClientCrestGlow;
import dev.evrevik.inkwright.client.ClientLimbs;
import dev.evrevik.inkwright.common.injury.Limb;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * The glowing motes that show you which crests you're wearing. Up to five motes ride on the
 * player's body - three down the chest and one on each arm, with arm marks hidden while that arm
 * is lost - and they brighten while the crest glow is lit, then fade back to a faint idle pulse.
 * The mote of the active slot is drawn larger, brighter and with a halo.
 */
public class CrestGlowLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final ResourceLocation MOTE = new ResourceLocation("inkwright", "textures/particle/mote_0.png");

    private static final int FULLBRIGHT = 0xF000F0; // max light, so the glow reads in the dark

    /**
     * Ticks over which a flare fades back down.
     */
    private static final float FADE_TICKS = 15.0F;

    /**
     * Glow when nothing has been lit lately.
     */
    private static final float IDLE_GLOW = 0.05F;
    /**
     * Amplitude of the idle pulse.
     */
    private static final float IDLE_PULSE = 0.02F;
    /**
     * Speed of the idle pulse, in radians per tick.
     */
    private static final float IDLE_PULSE_RATE = 0.06F;

    /**
     * Mark size, in pixels.
     */
    private static final float MARK_SIZE = 3.0F;
    /**
     * Size of the active slot's mark.
     */
    private static final float ACTIVE_MARK_SIZE = 4.5F;
    /**
     * How much bigger than the mark itself its halo extends.
     */
    private static final float HALO_SCALE = 2.0F;
    /**
     * Brightness of the halo relative to its mark.
     */
    private static final float HALO_STRENGTH = 0.35F;
    /**
     * How far in front of the part the marks sit, in pixels.
     */
    private static final float PROUD = 2.7F;

    /**
     * Most marks shown on the body.
     */
    private static final int MAX_MARKS = 5;

    public CrestGlowLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (player.m_20145_() || player.m_5833_()) {
            return;
        }
        ClientCrestGlow.Glow g = ClientCrestGlow.get(player.m_20148_());
        if (g == null || g.count() <= 0) {
            return;
        }
        // Ticks left until litUntilTick, including the partial tick. For example, 7.5 ticks left
        // gives a flare of 0.5, and any time past it gives 0.
        float sting = g.litUntilTick() - (player.m_9236_().m_46467_() + partialTick);
        float flare = Mth.m_14036_(sting / FADE_TICKS, 0.0F, 1.0F);
        // The idle level centres on IDLE_GLOW, swinging by IDLE_PULSE.
        float idle = IDLE_GLOW + IDLE_PULSE * Mth.m_14031_(ageInTicks * IDLE_PULSE_RATE);
        float mark = Math.max(flare, idle); // never dimmer than the idle pulse

        // The alpha byte of the colour is ignored, since brightness is carried by scaling r, g and
        // b by the glow.
        float gr = ((g.colorARGB() >> 16) & 0xFF) / 255.0F;
        float gg = ((g.colorARGB() >> 8) & 0xFF) / 255.0F;
        float gb = (g.colorARGB() & 0xFF) / 255.0F;

        VertexConsumer vc = buffers.m_6299_(InkwrightRenderTypes.circle(MOTE));
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        int marks = Math.min(g.count(), MAX_MARKS);
        // An index past the last shown mark lights the last one: activeIndex 7 with 5 marks gives
        // 4. A negative index lights none.
        int glowing = Math.min(g.activeIndex(), marks - 1);
        // A set bit in either mask hides that arm's mark.
        int limbBits = ClientLimbs.get(player.m_20148_()) | ClientLimbs.getWrought(player.m_20148_());

        for (int i = 0; i < marks; i++) {
            if (i == 3 && (limbBits & Limb.RIGHT_ARM.bit()) != 0) continue; // no mark on a lost arm
            if (i == 4 && (limbBits & Limb.LEFT_ARM.bit()) != 0) continue;

            boolean active = i == glowing;
            float rune = active ? ACTIVE_MARK_SIZE : MARK_SIZE;
            // Marks that are not active draw at half brightness.
            float m = active ? mark : mark * 0.5F;

            // Each mark gets its own push, so one part's transform does not carry into the next
            // mark.
            pose.m_85836_();
            ModelPart part = partFor(model, i);
            part.m_104299_(pose);
            if (active) {
                // Halo first, so the mark is drawn over it.
                mark(pose, vc, markX(i), markY(i), rune * HALO_SCALE, gr * m * HALO_STRENGTH, gg * m * HALO_STRENGTH, gb * m * HALO_STRENGTH);
            }
            mark(pose, vc, markX(i), markY(i), rune, gr * m, gg * m, gb * m);
            pose.m_85849_();
        }
    }

    /**
     * Indexes 0 to 2 share one part and are told apart only by markY.
     */
    private static ModelPart partFor(PlayerModel<AbstractClientPlayer> model, int index) {
        return switch (index) {
            case 3 -> model.f_102811_;
            case 4 -> model.f_102812_;
            default -> model.f_102810_;
        };
    }

    /**
     * The mark's place on its part, in pixels.
     */
    private static float markX(int index) {
        return switch (index) {
            case 3 -> -1.0F;
            case 4 -> 1.0F;
            default -> 0.0F;
        };
    }

    private static float markY(int index) {
        return switch (index) {
            case 0 -> 3.5F;
            case 1 -> 6.5F;
            case 2 -> 9.5F;
            default -> 6.0F;
        };
    }

    private static void mark(PoseStack pose, VertexConsumer vc, float x, float y, float rune, float r, float g, float b) {
        // Pixels are turned into model units here. A 4.5-pixel mark has a half-size h of 0.140625,
        // and its 9-pixel halo 0.28125.
        x /= 16.0F;
        y /= 16.0F;
        // Negative z places the mark in front.
        final float z = -PROUD / 16.0F; // in front of the part's surface
        float h = rune / (2.0F * 16.0F); // half-size, in model units
        Matrix4f m = pose.m_85850_().m_252922_();
        // The quad's corners run through texture coordinates 0..1, so each mark shows the whole
        // texture.
        vc.m_252986_(m, x - h, y - h, z).m_85950_(r, g, b, 1.0F).m_7421_(0.0F, 0.0F).m_85969_(FULLBRIGHT).m_5752_();
        vc.m_252986_(m, x - h, y + h, z).m_85950_(r, g, b, 1.0F).m_7421_(0.0F, 1.0F).m_85969_(FULLBRIGHT).m_5752_();
        vc.m_252986_(m, x + h, y + h, z).m_85950_(r, g, b, 1.0F).m_7421_(1.0F, 1.0F).m_85969_(FULLBRIGHT).m_5752_();
        vc.m_252986_(m, x + h, y - h, z).m_85950_(r, g, b, 1.0F).m_7421_(1.0F, 0.0F).m_85969_(FULLBRIGHT).m_5752_();
    }
}
