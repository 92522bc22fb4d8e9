/*
 * Wraps entities that use a humanoid model and carry a BOUND outline in an inflated player-shaped
 * model drawn with one of two textures. The nested registration class runs on the mod bus when
 * layers are added and attaches one layer to each living renderer whose model is humanoid. Each
 * frame the layer reads the entity's outline marks from ClientOutlines, keeps the strongest BOUND
 * strength, copies the parent's pose onto its own model and draws it with an alpha scaled from
 * that strength.
 */
package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.ClientOutlines;
import dev.evrevik.inkwright.common.spell.Outline;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Draws a wrapping over humanoid entities that carry a bound outline, slightly inflated over
 * the body and following its pose.
 */
public class BoundDeadLayer<T extends LivingEntity, M extends HumanoidModel<T>>
    extends RenderLayer<T, M> {

  /** Two wrapping skins, picked per entity by the parity of its id. */
  private static final net.minecraft.resources.ResourceLocation[] SKINS = {
      new net.minecraft.resources.ResourceLocation("inkwright",
          "textures/vfx/generated/bound_dead_1.png"),
      new net.minecraft.resources.ResourceLocation("inkwright",
          "textures/vfx/generated/bound_dead_2.png"),
  };

  /**
   * Always a wide-armed player model inflated by 0.1, even when the parent is a slim player model.
   */
  private final PlayerModel<T> wrapping;

  public BoundDeadLayer(RenderLayerParent<T, M> parent) {
    super(parent);
    wrapping = new PlayerModel<>(
        LayerDefinition.m_171565_(PlayerModel.m_170825_(new CubeDeformation(0.1f), false), 64, 64)
            .m_171564_(),
        false);
    // These six parts are hidden once here and never turned back on, so the wrapping covers only
    // the remaining body parts.
    wrapping.f_102809_.f_104207_ = false;
    wrapping.f_103378_.f_104207_ = false;
    wrapping.f_103374_.f_104207_ = false;
    wrapping.f_103375_.f_104207_ = false;
    wrapping.f_103376_.f_104207_ = false;
    wrapping.f_103377_.f_104207_ = false;
  }

  @Override
  public void m_6494_(
      PoseStack pose,
      MultiBufferSource buffers,
      int light,
      T entity,
      float limbSwing,
      float limbSwingAmount,
      float partialTick,
      float age,
      float yaw,
      float pitch) {
    List<ClientOutlines.Mark> marks = ClientOutlines.onEntity(entity.m_19879_());
    float strength = 0;
    // Other outline styles are ignored and several BOUND marks do not add up; the strongest wins.
    // With no marks, strength stays 0 and the method returns below.
    for (ClientOutlines.Mark mark : marks) {
      if (mark.style() == Outline.Style.BOUND) {
        strength = Math.max(strength, mark.strength());
      }
    }
    if (strength <= 0.01f) {
      return;
    }
    this.m_117386_().m_102872_(wrapping);
    // These two parts are forced visible every frame, whatever the parent shows for them.
    wrapping.f_102812_.f_104207_ = true;
    wrapping.f_102811_.f_104207_ = true;

    // Masking with 1 gives 0 or 1 even for a negative id, so even ids take the first skin and odd
    // ids the second.
    net.minecraft.resources.ResourceLocation skin = SKINS[entity.m_19879_() & 1];
    VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(skin));
    int overlay = LivingEntityRenderer.m_115338_(entity, 0f);
    // Alpha is strength times 1.25, capped at 1: strength 0.4 draws at 0.5, and 0.8 or more draws
    // fully opaque.
    wrapping.m_7695_(
        pose, consumer, light, overlay, 1f, 1f, 1f, Math.min(1f, strength * 1.25f));
  }

  @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT,
      bus = Mod.EventBusSubscriber.Bus.MOD)
  public static final class BoundDeadLayers {
    private BoundDeadLayers() {}

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
      // Every living renderer with a humanoid model gets the wrapping.
      for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES) {
        LivingEntityRenderer<?, ?> renderer;
        try {
          // A ClassCastException from this lookup marks a type without a living renderer, which is
          // skipped.
          renderer = event.getRenderer(asLiving(type));
        } catch (ClassCastException notLiving) {
          continue;
        }
        // Only humanoid models qualify, matching the layer's type bound, which the pose copy
        // relies on.
        if (renderer != null && renderer.m_7200_() instanceof HumanoidModel) {
          add(renderer);
        }
      }
    }

    @SuppressWarnings("unchecked")
    private static <T extends LivingEntity> EntityType<? extends T> asLiving(EntityType<?> type) {
      return (EntityType<? extends T>) type;
    }

    /**
     * Taking the renderer as a raw type lets the layer attach to renderers whose type arguments
     * are unknown here.
     */
    @SuppressWarnings("unchecked")
    private static void add(LivingEntityRenderer renderer) {
      renderer.m_115326_(new BoundDeadLayer<>(renderer));
    }
  }
}
