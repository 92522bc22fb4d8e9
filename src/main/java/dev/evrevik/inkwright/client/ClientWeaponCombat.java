/*
 * motion hands a combat clip to WeaponMotion when the entity id resolves to a living entity in the
 * current world. posture stores a meter per entity id, and the hotbar overlay draws it just below
 * the screen centre for 60 game ticks after its last update. input turns qualifying attack presses
 * into a WeaponCombatNetwork request and cancels the normal attack. logout clears the meters and
 * WeaponMotion's state.
 */
package dev.evrevik.inkwright.client;

import dev.evrevik.inkwright.client.render.rig.WeaponMotion;
import dev.evrevik.inkwright.common.forge.ForgedWeaponItem;
import dev.evrevik.inkwright.common.forge.WeaponCombatNetwork;
import dev.evrevik.inkwright.common.meditation.MindSpace;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class ClientWeaponCombat {
    private record Meter(float value, float maximum, boolean broken, long until) {}
    private static final Map<Integer, Meter> METERS = new HashMap<>();

    public static void motion(int id, String clip, long start) {
        Minecraft mc = Minecraft.m_91087_();
        // Ids that are unknown or not living entities are ignored without error.
        if (mc.f_91073_ != null && mc.f_91073_.m_6815_(id) instanceof LivingEntity entity) {
            WeaponMotion.combat(entity, clip, start);
        }
    }

    public static void posture(int id, float value, float maximum, boolean broken) {
        Minecraft mc = Minecraft.m_91087_();
        // Each update restarts the 60-tick window; with no world the update is dropped.
        if (mc.f_91073_ != null) METERS.put(id, new Meter(value, maximum, broken, mc.f_91073_.m_46467_() + 60L));
    }

    /** An attack with a forged weapon, not aimed at a block, goes to the server as a combat request instead. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void input(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.m_91087_();
        // The press is left alone unless it is an attack, the player exists, mc.f_91080_ is null,
        // the camera is the player itself (so not an overlook rig), the player has no draft or
        // stance, the m_21205_ item is a ForgedWeaponItem, and the hit is not a block.
        if (!e.isAttack() || mc.f_91074_ == null || mc.f_91080_ != null || mc.m_91288_() != mc.f_91074_ || ClientDrafts.of(mc.f_91074_.m_19879_()) != null || ClientStances.of(mc.f_91074_.m_19879_()) != null || !(mc.f_91074_.m_21205_().m_41720_() instanceof ForgedWeaponItem)
            || (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK)) return;
        // Inside a mind space the attack passes through unchanged.
        if (MindSpace.isMind(mc.f_91074_.m_9236_())) {
            return;
        }
        // Cancelling without a swing stops the normal attack; the server is sent only the m_6144_
        // flag.
        e.setCanceled(true);
        e.setSwingHand(false);
        WeaponCombatNetwork.request(mc.f_91074_.m_6144_());
    }

    @SubscribeEvent
    public static void overlay(RenderGuiOverlayEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_ || !event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;
        // Expired meters are pruned only here, so they linger while the hotbar is not drawn.
        METERS.entrySet().removeIf(e -> e.getValue().until < mc.f_91073_.m_46467_());
        // Shows the meter for mc.f_91076_ when that is a living entity, otherwise the player's
        // own.
        int id = mc.f_91076_ instanceof LivingEntity living ? living.m_19879_() : mc.f_91074_.m_19879_();
        Meter meter = METERS.get(id);
        if (meter == null) return;
        int x = mc.m_91268_().m_85445_() / 2 - 50;
        int y = mc.m_91268_().m_85446_() / 2 + 27;
        GuiGraphics g = event.getGuiGraphics();
        g.m_280509_(x, y, x + 100, y + 4, 0xB9223039);
        // The fill is value / max(1, maximum), capped at 1: value 30 of maximum 60 fills 50 of 100
        // px, and a maximum below 1 counts as 1.
        g.m_280509_(x, y, x + (int) (100.0F * Math.min(1.0F, meter.value / Math.max(1.0F, meter.maximum))), y + 4, meter.broken ? 0xFFFFDC95 : 0xFF91CCC6);
        // The label is OPENING when broken, GUARD STRAIN for the player's own meter and POSTURE
        // for any other entity.
        g.m_280137_(mc.f_91062_, meter.broken ? "OPENING" : id == mc.f_91074_.m_19879_() ? "GUARD STRAIN" : "POSTURE", x + 50, y + 7, 0xFFDCCAA0);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        METERS.clear();
        WeaponMotion.clear();
    }
}
