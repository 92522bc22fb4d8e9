package dev.evrevik.inkwright.client.render.rig;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Holds the player currently being rendered and its model between the render-player
 * {@code Pre} and {@code Post} events, along with the weapon matrix recorded during that render.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class WeaponRenderContext {

    /**
     * Single static slot. It assumes one player render at a time, between Pre and Post.
     */
    private static AbstractClientPlayer player;
    private static PlayerModel<AbstractClientPlayer> model;
    /**
     * One shared instance: weaponMatrix() returns it directly, and a later recordWeapon overwrites
     * it.
     */
    private static final Matrix4f weaponMatrix = new Matrix4f();
    private static boolean weaponRecorded;

    /** Stores a copy of the weapon's composed render matrix. */
    public static void recordWeapon(Matrix4f matrix) {
        // Copies the values, so later changes to the caller's matrix do not leak in.
        weaponMatrix.set(matrix); weaponRecorded = true;
    }

    /** The weapon matrix recorded since the last player render began, or null if none was recorded. */
    public static Matrix4f weaponMatrix() { return weaponRecorded ? weaponMatrix : null; }

    private WeaponRenderContext() {}

    @SubscribeEvent
    public static void before(RenderPlayerEvent.Pre event) {
        player = (AbstractClientPlayer) event.getEntity();
        model = event.getRenderer().m_7200_();
        // Reset per render so a previous player's matrix is never reported. Post does not clear
        // it, so it stays readable until the next Pre.
        weaponRecorded = false;
    }

    @SubscribeEvent
    public static void after(RenderPlayerEvent.Post event) {
        // Cleared so armRotation and owner outside a player render return identity and null.
        player = null;
        model = null;
    }

    /**
     * ZYX rotation of the given arm on the current player model; identity when no player is
     * being rendered.
     */
    public static Quaternionf armRotation(HumanoidArm hand) {
        if (model == null) return new Quaternionf();
        ModelPart arm = hand == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        return new Quaternionf().rotationZYX(arm.f_104205_, arm.f_104204_, arm.f_104203_);
    }

    /** The player being rendered if the stack is in its main or off hand, otherwise null. */
    public static AbstractClientPlayer owner(ItemStack stack) {
        // Identity comparison: an equal but different ItemStack instance does not match.
        return player != null && (player.m_21205_() == stack || player.m_21206_() == stack) ? player : null;
    }
}
