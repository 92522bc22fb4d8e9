// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/** For each worn armour slot: copies the parent pose into the armour model and sets which parts show; draws nothing. */
public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    private final A innerModel;
    private final A outerModel;
    private final ModelManager modelManager;

    public HumanoidArmorLayer(RenderLayerParent<T, M> parent, A innerModel, A outerModel, ModelManager modelManager) {
        super(parent);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
        this.modelManager = modelManager;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        renderSlot(pose, buffers, entity, EquipmentSlot.CHEST, light, modelFor(EquipmentSlot.CHEST));
        renderSlot(pose, buffers, entity, EquipmentSlot.LEGS, light, modelFor(EquipmentSlot.LEGS));
        renderSlot(pose, buffers, entity, EquipmentSlot.FEET, light, modelFor(EquipmentSlot.FEET));
        renderSlot(pose, buffers, entity, EquipmentSlot.HEAD, light, modelFor(EquipmentSlot.HEAD));
    }

    private void renderSlot(PoseStack pose, MultiBufferSource buffers, T entity, EquipmentSlot slot, int light, A model) {
        // Any non-empty stack counts as armour here, where Minecraft skips items that are not
        // armour for the slot; after the pose copy and part visibility, nothing is drawn, with no
        // texture, dye, trim or glint.
        if (entity.m_6844_(slot).m_41619_()) {
            return;
        }
        m_117386_().m_102872_(model);
        m_117125_(model, slot);
    }

    protected void m_117125_(A model, EquipmentSlot slot) {
        model.m_8009_(false);
        switch (slot) {
            case HEAD -> {
                model.f_102808_.f_104207_ = true;
                model.f_102809_.f_104207_ = true;
            }
            case CHEST -> {
                model.f_102810_.f_104207_ = true;
                model.f_102811_.f_104207_ = true;
                model.f_102812_.f_104207_ = true;
            }
            case LEGS -> {
                model.f_102810_.f_104207_ = true;
                model.f_102813_.f_104207_ = true;
                model.f_102814_.f_104207_ = true;
            }
            case FEET -> {
                model.f_102813_.f_104207_ = true;
                model.f_102814_.f_104207_ = true;
            }
            default -> {
            }
        }
    }

    private A modelFor(EquipmentSlot slot) {
        return slot == EquipmentSlot.LEGS ? innerModel : outerModel;
    }

    /** Host-internal: the atlas/model manager the layer was given. */
    public ModelManager modelManager() {
        return modelManager;
    }
}
