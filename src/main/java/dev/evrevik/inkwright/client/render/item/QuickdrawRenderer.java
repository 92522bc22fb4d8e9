package dev.evrevik.inkwright.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.common.item.QuickdrawItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * The quickdraw item: after each shot the slide throws back and returns, and the whole model kicks
 * with it, driven by the time since {@link QuickdrawItem#firedAt(ItemStack)}.
 */
public class QuickdrawRenderer extends BlockEntityWithoutLevelRenderer {

  /** One recoil cycle, in ticks. */
  private static final float CYCLE = 6F;

  /** The share of the cycle spent throwing the slide back; the rest returns it. */
  private static final float REARWARD = 0.32F;

  /**
   * How far the slide throws, in model pixels along -X, and how many degrees the model tilts
   * about Z at full kick.
   */
  private static final float THROW = 2.6F;
  private static final float FLICK = 3.4F;

  /** How far the model is pushed along -X at full kick, in model pixels. */
  private static final float SHUNT = 1.1F;

  /**
   * Static and shared by every instance; it is baked on the first render.
   */
  private static ModelPart frame;

  public QuickdrawRenderer() {
    super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
  }

  @Override
  public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
      MultiBufferSource buffers, int light, int overlay) {
    Minecraft minecraft = Minecraft.m_91087_();
    if (frame == null) {
      frame = minecraft.m_167973_().m_171103_(InstrumentModels.QUICKDRAW);
    }
    float cycle = cycle(stack, minecraft);

    pose.m_85836_();
    pose.m_85837_(0.5, 0.5, 0.5);
    pose.m_252781_(Axis.f_252529_.m_252977_(180F)); // model space is Y-down; flip it for display
    // When idle the whole kick is skipped; kick(0) would be 0 anyway.
    if (cycle > 0F) {
      float kick = kick(cycle);
      pose.m_252781_(Axis.f_252403_.m_252977_(-FLICK * kick));
      pose.m_252880_(-SHUNT * kick / 16F, 0, 0);
    }

    VertexConsumer buffer = buffers.m_6299_(RenderType.m_110458_(InstrumentModels.QUICKDRAW_TEXTURE));
    ModelPart slide = frame.m_171324_("slide");
    // This is set on every call, even when idle. The shared frame keeps its slide offset between
    // renders, so setting it to 0 here stops a past throw from sticking.
    slide.f_104200_ = -THROW * kick(cycle);
    frame.m_104301_(pose, buffer, light, overlay);

    pose.m_85849_();
  }

  /**
   * the progress through the recoil cycle, 0 to 1; 0 without a level, before any shot, or once
   * the cycle is over
   */
  private static float cycle(ItemStack stack, Minecraft minecraft) {
    if (minecraft.f_91073_ == null) {
      return 0F;
    }
    long fired = QuickdrawItem.firedAt(stack);
    // Long.MIN_VALUE is taken as no shot recorded.
    if (fired == Long.MIN_VALUE) {
      return 0F;
    }
    float since = minecraft.f_91073_.m_46467_() - fired + minecraft.m_91296_();
    // For example, 3 ticks after the shot gives 0.5. A shot stamped ahead of the client clock, or
    // 6 or more ticks back, gives 0.
    return since < 0F || since >= CYCLE ? 0F : since / CYCLE;
  }

  /**
   * The slide's stroke as a share of full throw: quadratic ease-out over the rearward leg, then a
   * smoothstep back home.
   */
  private static float kick(float cycle) {
    if (cycle <= 0F) {
      return 0F;
    }
    // At cycle 0.16, t is 0.5 and the stroke is 0.75. At 0.32 both legs give 1, so the curve does
    // not jump.
    if (cycle < REARWARD) {
      float t = cycle / REARWARD;
      return 1F - (1F - t) * (1F - t);
    }
    // At cycle 0.66, t is 0.34 / 0.68 = 0.5, the smoothstep is 0.5 and the stroke is 0.5. At cycle
    // 1 the stroke reaches 0.
    float t = (cycle - REARWARD) / (1F - REARWARD);
    return 1F - Mth.m_14036_(t * t * (3F - 2F * t), 0F, 1F);
  }
}
