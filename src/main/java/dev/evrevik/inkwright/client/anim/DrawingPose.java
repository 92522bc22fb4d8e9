package dev.evrevik.inkwright.client.anim;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.evrevik.inkwright.client.ClientDrafts;
import dev.evrevik.inkwright.client.ClientLimbs;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.injury.Limb;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Third-person drawing pose: while a draft is open, the drawing arm aims at the pen tip
 * of the latest stroke and the other arm holds a slowly swaying balance point.
 */
final class DrawingPose implements IAnimation {
    private static final float STYLUS = 0.40f; // pen-tip extension along the held stylus
    private static final float SHOULDER_BELOW_EYE = 0.245f;
    private static final float SHOULDER_OUT = 0.3125f; // half-width on the weapon side
    // The sheathed hand seeks a visible balancing point in front of and below the torso.
    private static final float OFF_OUT = 0.45f, OFF_LEVEL = -0.05f, OFF_FORWARD = 0.55f;
    /**
     * Weight gained per tick while a draft is open and lost per tick after it closes. Going from 0
     * to 1 takes 5 ticks, and from 1 to 0 takes 7 (1 / 0.16 = 6.25).
     */
    private static final float RISE = 0.20f, FALL = 0.16f;
    // Fraction of the remaining distance to the pen tip covered each tick.
    private static final float FOLLOW = 0.40f;
    // Amplitude of the off-hand sway.
    private static final float SWAY = 0.025f;
    private static final float SWAY_TICKS = 47f; // sway period in ticks
    private final AbstractClientPlayer player;
    private float weight, lastWeight;
    private float penX, penY, lastPenX, lastPenY;
    private final float[] solved = new float[3];
    private final float[] target = new float[2];

    DrawingPose(AbstractClientPlayer player) {
        this.player = player;
    }

    @Override
    public boolean isActive() {
        // Stays active while either weight is above zero, so the arm eases back after the draft
        // closes, and from the tick a new draft appears.
        return weight > 0.001f || lastWeight > 0.001f || ClientDrafts.of(player.m_19879_()) != null;
    }

    @Override
    public void tick() {
        ClientDrafts.Draft draft = ClientDrafts.of(player.m_19879_());
        lastWeight = weight;
        if (draft == null) weight = Math.max(0, weight - FALL);
        else {
            weight = Math.min(1, weight + RISE);
            // The target changes only while a draft is open; after it closes the pen keeps easing
            // towards the last nib.
            nib(draft, target);
        }
        lastPenX = penX; lastPenY = penY;
        // Each tick the remaining gap shrinks to 60%, so after five ticks about 8% is left (0.6^5
        // ≈ 0.078).
        penX += (target[0] - penX) * FOLLOW;
        penY += (target[1] - penY) * FOLLOW;
    }

    @Override
    public void setupAnim(float tickDelta) {
        // Nothing to prepare; the pose is solved per part below.
    }

    @Override
    public Vec3f get3DTransform(String part, TransformType type, float partialTick, Vec3f value) {
        // Only rotation is overridden; position and other transform types pass through.
        if (type != TransformType.ROTATION) return value;
        float alpha = Mth.m_14179_(partialTick, lastWeight, weight);
        if (alpha <= 0.001f) return value;
        HumanoidArm weaponArm = drawingArm();
        String kmxName = weaponArm == HumanoidArm.RIGHT ? "rightArm" : "leftArm";
        String offName = weaponArm == HumanoidArm.RIGHT ? "leftArm" : "rightArm";
        boolean isWeapon = part.equals(kmxName);
        boolean isOff = part.equals(offName);
        // Head, torso and legs are left to the layers below.
        if (!isWeapon && !isOff) return value;
        HumanoidArm poseArm = isWeapon ? weaponArm : weaponArm.m_20828_();
        float armX = poseArm == HumanoidArm.RIGHT ? 1f : -1f;
        if (isWeapon) {
            float px = Mth.m_14179_(partialTick, lastPenX, penX);
            float py = Mth.m_14179_(partialTick, lastPenY, penY);
            ArmAim.aim(px * 0.55f - armX * SHOULDER_OUT,
                -py * 0.55f - 0.10499999f, 0.95000005f, solved);
        } else {
            // One horizontal sway cycle takes 47 ticks and the vertical one runs at 0.7 of that
            // rate, so the combined path repeats only every 470 ticks.
            float phase = (player.f_19797_ + partialTick) / SWAY_TICKS * 6.2831855f;
            ArmAim.aim(armX * OFF_OUT + Mth.m_14031_(phase) * SWAY,
                OFF_LEVEL + Mth.m_14089_(phase * 0.7f) * SWAY, OFF_FORWARD, solved);
        }
        // The blend goes from the incoming pose to the solved angles by alpha, so a half-raised
        // layer gives half the aim.
        return new Vec3f(
            Mth.m_14179_(alpha, value.getX(), solved[0]),
            Mth.m_14179_(alpha, value.getY(), solved[1]),
            Mth.m_14179_(alpha, value.getZ(), solved[2]));
    }

    /** The main arm, or the other one while the main arm's limb is lost and not restored by an aura. */
    private HumanoidArm drawingArm() {
        HumanoidArm preferred = player.m_5737_();
        int lost = ClientLimbs.get(player.m_20148_())
            & ~ClientLimbs.auraNow(player.m_20148_(), player.m_9236_().m_46467_());
        // A lost limb that an active aura restores counts as present. If the preferred arm is
        // lost, the other arm draws.
        return (lost & Limb.of(preferred).bit()) != 0 ? preferred.m_20828_() : preferred;
    }

    private static void nib(ClientDrafts.Draft draft, float[] out) {
        List<Stroke> figure = draft.figure();
        // An empty figure aims the pen at the origin.
        if (figure.isEmpty()) { out[0] = 0; out[1] = 0; return; }
        Stroke last = figure.get(figure.size() - 1);
        // The newest point of the latest stroke is the pen tip, so that stroke must hold at least
        // one point.
        int end = last.size() - 1;
        out[0] = last.x(end); out[1] = last.y(end);
    }
}
