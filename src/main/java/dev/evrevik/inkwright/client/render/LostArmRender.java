package dev.evrevik.inkwright.client.render;

import dev.evrevik.inkwright.client.ClientLimbs;
import dev.evrevik.inkwright.common.injury.Limb;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hides absent limbs on the player model, including the sleeve and trouser layers, restoring the parts after the
 * player is drawn, and hides the matching hand in first person. Read off {@link ClientLimbs}.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class LostArmRender {
    /**
     * Shared static state. Each Pre must be followed by its own Post before the next Pre, since
     * one set of saved flags serves every player drawn.
     */
    private static boolean hiding;
    private static boolean savedLeftArm;
    private static boolean savedLeftSleeve;
    private static boolean savedRightArm;
    private static boolean savedRightSleeve;
    private static boolean savedLeftLeg;
    private static boolean savedLeftPants;
    private static boolean savedRightLeg;
    private static boolean savedRightPants;

    private LostArmRender() {
        // Static handler.
    }

    @SubscribeEvent
    public static void onRenderPre(RenderPlayerEvent.Pre event) {
        // Cleared first, so a player with nothing hidden makes Post skip the restore instead of
        // writing back flags saved for another player.
        hiding = false;
        // Lost, wrought and regrowing limbs are all hidden on the body.
        int lost = ClientLimbs.get(event.getEntity().m_20148_())
                | ClientLimbs.getWrought(event.getEntity().m_20148_())
                | ClientLimbs.regrowingNow(event.getEntity().m_20148_(), event.getEntity().m_9236_().m_46467_());
        if (lost == 0) {
            return;
        }
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
        // All eight flags are saved, whatever is lost, because Post restores all eight
        // unconditionally.
        savedLeftArm = model.f_102812_.f_104207_;
        savedLeftSleeve = model.f_103374_.f_104207_;
        savedRightArm = model.f_102811_.f_104207_;
        savedRightSleeve = model.f_103375_.f_104207_;
        savedLeftLeg = model.f_102814_.f_104207_;
        savedLeftPants = model.f_103376_.f_104207_;
        savedRightLeg = model.f_102813_.f_104207_;
        savedRightPants = model.f_103377_.f_104207_;
        // Set only after the save, so Post never restores flags that were not saved for this draw.
        hiding = true;
        if ((lost & Limb.LEFT_ARM.bit()) != 0) {
            model.f_102812_.f_104207_ = false;
            model.f_103374_.f_104207_ = false;
        }
        if ((lost & Limb.RIGHT_ARM.bit()) != 0) {
            model.f_102811_.f_104207_ = false;
            model.f_103375_.f_104207_ = false;
        }
        // The trouser is the leg's outer layer, so a lost leg hides both.
        if ((lost & Limb.LEFT_LEG.bit()) != 0) {
            model.f_102814_.f_104207_ = false;
            model.f_103376_.f_104207_ = false;
        }
        if ((lost & Limb.RIGHT_LEG.bit()) != 0) {
            model.f_102813_.f_104207_ = false;
            model.f_103377_.f_104207_ = false;
        }
    }

    @SubscribeEvent
    public static void onRenderPost(RenderPlayerEvent.Post event) {
        if (!hiding) {
            return;
        }
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
        model.f_102812_.f_104207_ = savedLeftArm;
        model.f_103374_.f_104207_ = savedLeftSleeve;
        model.f_102811_.f_104207_ = savedRightArm;
        model.f_103375_.f_104207_ = savedRightSleeve;
        model.f_102814_.f_104207_ = savedLeftLeg;
        model.f_103376_.f_104207_ = savedLeftPants;
        model.f_102813_.f_104207_ = savedRightLeg;
        model.f_103377_.f_104207_ = savedRightPants;
        hiding = false;
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        // Lost and regrowing limbs, minus those the aura covers right now.
        long now = player.m_9236_().m_46467_();
        // Unlike the body mask, this adds no wrought limbs and takes away the aura, so an
        // aura-covered hand is still drawn in first person.
        int lost = (ClientLimbs.get(player.m_20148_()) | ClientLimbs.regrowingNow(player.m_20148_(), now))
                & ~ClientLimbs.auraNow(player.m_20148_(), now);
        if (lost == 0) {
            return;
        }
        // The main hand is the player's main arm; the off hand is the opposite one.
        HumanoidArm arm = event.getHand() == InteractionHand.MAIN_HAND
                ? player.m_5737_()
                : player.m_5737_().m_20828_();
        if ((lost & Limb.of(arm).bit()) != 0) {
            // Cancelling skips drawing only this hand; the other hand comes through its own event.
            event.setCanceled(true);
        }
    }
}
