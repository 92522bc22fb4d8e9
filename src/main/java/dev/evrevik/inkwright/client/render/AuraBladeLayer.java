package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.ClientLimbs;
import dev.evrevik.inkwright.client.ClientStances;
import dev.evrevik.inkwright.client.aura.AuraClientState;
import dev.evrevik.inkwright.common.injury.Limb;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Draws the aura blade ({@link AuraSwordMesh}) in the main hand of a player whose stance holds it.
 *
 * <p>The layer borrows the arm model's pose, so the blade follows the arm's animation, and then moves
 * from the arm's pivot into the fist.
 */
public class AuraBladeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** Tilt of the blade against the forearm in third person. */
    public static final float THIRD_PERSON_TILT = 40.0f;

    public AuraBladeLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /** Whether this player holds the blade; never while the local player has the spear out. */
    public static boolean holdsBlade(AbstractClientPlayer player) {
        // This check applies only to the local player; other players go by stance alone.
        if (player == Minecraft.m_91087_().f_91074_ && AuraClientState.spearOut()) return false;
        ClientStances.Stance stance = ClientStances.of(player.m_19879_());
        // A player with no known stance never holds the blade.
        return stance != null && stance.kind() == 3;
    }

    /** Whether the hand on this arm is missing and not currently covered by aura. */
    public static boolean handIsGone(AbstractClientPlayer player, HumanoidArm arm) {
        long now = player.m_9236_().m_46467_();
        // A limb counts as gone when it is lost or regrowing, unless aura currently covers it. The
        // arm's own bit is then tested.
        int gone = (ClientLimbs.get(player.m_20148_()) | ClientLimbs.regrowingNow(player.m_20148_(), now))
                & ~ClientLimbs.auraNow(player.m_20148_(), now);
        return (gone & Limb.of(arm).bit()) != 0;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float swing, float swingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (player.m_20145_() || player.m_5833_() || !holdsBlade(player)) return;

        PlayerModel<AbstractClientPlayer> model = m_117386_();
        HumanoidArm arm = player.m_5737_();
        ModelPart part = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        // This returns before the push, so the pose stack is never left unbalanced.
        if (handIsGone(player, arm)) return;

        // The push and pop keep the arm and fist transforms out of later layers.
        pose.m_85836_();
        // The arm part carries the swing and sway, so the blade lands where the hand actually is.
        part.m_104299_(pose);
        intoFist(pose, arm, "slim".equals(player.m_108564_()), THIRD_PERSON_TILT, 0f);
        AuraSwordMesh.renderHeld(pose, buffers, light);
        pose.m_85849_();
    }

    /**
     * Moves the pose from the arm's pivot into the fist, then tilts by {@code tilt} about X and turns by
     * {@code twist} about Y so the blade lies in the grip.
     */
    public static void intoFist(PoseStack pose, HumanoidArm arm, boolean slim, float tilt, float twist) {
        float out = slim ? FIST_OUT_SLIM : FIST_OUT;
        // The shift is mirrored in X between the two arms. Forward is negative Z.
        pose.m_252880_(arm == HumanoidArm.RIGHT ? -out : out, FIST_DOWN, -FIST_FRONT);
        // The rotations come after the translate, so they turn about the fist. With the default
        // tilt of 40 the X rotation is -50 degrees.
        pose.m_252781_(Axis.f_252529_.m_252977_(tilt - 90.0f));
        pose.m_252781_(Axis.f_252436_.m_252977_(90.0f + twist));
    }

    /** Sideways shift toward the palm, one model pixel. */
    private static final float FIST_OUT = 0.0625f;
    /** The same on a slim arm, half a pixel. */
    private static final float FIST_OUT_SLIM = 0.03125f;
    /** Down the arm from the shoulder pivot to the fist. */
    private static final float FIST_DOWN = 0.5f;
    /** Forward from the arm's centre to the grip. */
    private static final float FIST_FRONT = 0.09375f;
}
