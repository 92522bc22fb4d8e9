// Stand-in for Forge 47's net.minecraftforge.client.extensions.common.IClientItemExtensions: only what Inkwright uses; not the real class.
package net.minecraftforge.client.extensions.common;

import java.util.Map;
import java.util.WeakHashMap;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Client-side rendering hooks an item hands out through Item.initializeClient. */
public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};

    /** The extensions of an item: what its initializeClient gave (asked once per item), or DEFAULT. */
    static IClientItemExtensions of(Item item) {
        return Holder.of(item);
    }

    static IClientItemExtensions of(ItemStack stack) {
        return of(stack.m_41720_());
    }

    @Nullable
    default HumanoidModel.ArmPose getArmPose(LivingEntity entityLiving, InteractionHand hand, ItemStack itemStack) {
        return null;
    }

    default boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player, HumanoidArm arm, ItemStack itemInHand,
                                            float partialTick, float equipProcess, float swingProcess) {
        return false;
    }

    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot,
                                                   HumanoidModel<?> original) {
        return original;
    }

    /** The vanilla block-entity item renderer (one shared instance, made from the client's dispatcher and models). */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return Holder.vanillaRenderer();
    }

    /** Host-internal cache of each item's extensions. */
    final class Holder {
        private static final Map<Item, IClientItemExtensions> BY_ITEM = new WeakHashMap<>();
        private static BlockEntityWithoutLevelRenderer vanilla;

        private Holder() {}

        static synchronized BlockEntityWithoutLevelRenderer vanillaRenderer() {
            if (vanilla == null) {
                Minecraft mc = Minecraft.m_91087_();
                vanilla = new BlockEntityWithoutLevelRenderer(mc.m_167982_(), mc.m_167973_());
            }
            return vanilla;
        }

        static synchronized IClientItemExtensions of(Item item) {
            IClientItemExtensions found = BY_ITEM.get(item);
            if (found == null) {
                IClientItemExtensions[] given = {DEFAULT};
                item.initializeClient(ext -> given[0] = ext);
                found = given[0];
                BY_ITEM.put(item, found);
            }
            return found;
        }
    }
}
