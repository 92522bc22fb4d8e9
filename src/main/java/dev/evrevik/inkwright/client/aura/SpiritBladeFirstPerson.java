package dev.evrevik.inkwright.client.aura;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.AuraBladeLayer;
import dev.evrevik.inkwright.client.render.AuraSwordMesh;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/**
 * Draws the Aura blade in the empty main hand in first person, on top of the arm's own swing and
 * equip transform.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class SpiritBladeFirstPerson {
    private static final float FIRST_PERSON_TILT = 60f;
    private static final float FIRST_PERSON_TWIST = -60f;
    private static final float FIRST_PERSON_SCALE = 0.55f;
    private static final float ARM_PIVOT_X = 5f;
    private static final float ARM_PIVOT_Y = 2f;
    /** The idle roll of the blade in the hand, in radians, towards the thumb. */
    private static final float IDLE_ROLL = 0.1f;

    private SpiritBladeFirstPerson() {
    }

    /**
     * LOWEST, so it runs after other hand handlers. Only the empty main hand of a visible,
     * non-spectating player holding the blade is drawn.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderHand(RenderHandEvent event) {
        // Only the empty main hand is drawn here; every other hand event is left as it is.
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getItemStack().m_41619_()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || player.m_20145_() || player.m_150108_()
                || !AuraBladeLayer.holdsBlade(player)) {
            return;
        }
        HumanoidArm arm = player.m_5737_();
        PoseStack pose = event.getPoseStack();
        // Paired with the pop at the end. Nothing returns in between, so the hand pass's stack
        // stays balanced.
        pose.m_85836_();
        armTransform(pose, arm, event.getEquipProgress(), event.getSwingProgress());
        // +1 for the right arm and -1 for the left; every sideways offset and roll below is
        // mirrored by it.
        float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
        // Move from the arm's pivot to the hand, in pixels of a block
        pose.m_252880_(-side * ARM_PIVOT_X / 16f, ARM_PIVOT_Y / 16f, 0f);
        // A small roll about Z towards the thumb
        pose.m_252781_(new Quaternionf().rotationZYX(side * IDLE_ROLL, 0f, 0f));
        // The twist is negated for the left arm, so the blade sits mirrored in either hand.
        AuraBladeLayer.intoFist(pose, arm, "slim".equals(player.m_108564_()),
                FIRST_PERSON_TILT, arm == HumanoidArm.RIGHT ? FIRST_PERSON_TWIST : -FIRST_PERSON_TWIST);
        // Scaled last, so the pivot and fist offsets above stay full size and only the mesh
        // shrinks.
        pose.m_85841_(FIRST_PERSON_SCALE, FIRST_PERSON_SCALE, FIRST_PERSON_SCALE);
        AuraSwordMesh.renderHeld(pose, event.getMultiBufferSource(), event.getPackedLight());
        pose.m_85849_();
    }

    /**
     * The first-person arm's swing and equip transform, the same placement the game gives the
     * empty hand.
     */
    private static void armTransform(PoseStack pose, HumanoidArm arm, float equip, float swing) {
        float side = arm == HumanoidArm.LEFT ? -1f : 1f;
        float root = Mth.m_14116_(swing);
        float x = -0.3f * Mth.m_14031_(root * 3.1415927f);
        float y = 0.4f * Mth.m_14031_(root * 6.2831855f);
        float z = -0.4f * Mth.m_14031_(swing * 3.1415927f);
        // An equip of 1 lowers the hand 0.6 below its rest height, and an equip of 0 leaves it
        // there.
        pose.m_252880_(side * (x + 0.64000005f), y + -0.6f + equip * -0.6f, z + -0.71999997f);
        // Keep this order: each rotation turns the axes that the later translations move along.
        pose.m_252781_(Axis.f_252436_.m_252977_(side * 45f));
        float roll = Mth.m_14031_(swing * swing * 3.1415927f);
        float turn = Mth.m_14031_(root * 3.1415927f);
        pose.m_252781_(Axis.f_252436_.m_252977_(side * turn * 70f));
        pose.m_252781_(Axis.f_252403_.m_252977_(side * roll * -20f));
        pose.m_252880_(side * -1f, 3.6f, 3.5f);
        pose.m_252781_(Axis.f_252403_.m_252977_(side * 120f));
        pose.m_252781_(Axis.f_252529_.m_252977_(200f));
        pose.m_252781_(Axis.f_252436_.m_252977_(side * -135f));
        pose.m_252880_(side * 5.6f, 0f, 0f);
    }
}
