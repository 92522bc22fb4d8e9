package dev.evrevik.inkwright.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.AuraShell;
import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.common.item.arms.QuarryHelmItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * The open helm's trim: while the worn quarry helm is open, the coat shells are drawn as an aura
 * around the player's head and two eye rings spin against each other in front of the face.
 * Nothing renders while the helm is shut.
 */
public class QuarryHelmRenderer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

  /** the outer ring's spin, degrees per tick */
  private static final float OUTER_SPIN = 3.4F;
  /** the inner ring's counter-spin, degrees per tick */
  private static final float INNER_SPIN = -4.9F;

  /** how far in front of the head the rings sit, in model pixels */
  private static final float STANDOFF = 7F;
  /** the rings' vertical offset, in model pixels */
  private static final float LIFT = -1F;

  /** the halo pass's scale in X and Y */
  private static final float HALO_SPREAD = 1.8F;
  /**
   * The tinted halo pass's alpha.
   */
  private static final float HALO_ALPHA = 0.30F;
  /** the white core pass's alpha */
  private static final float CORE_ALPHA = 0.46F;

  /** the tint of the halo and the aura shells */
  private static final float RED = 0.62F;
  private static final float GREEN = 0.86F;
  private static final float BLUE = 1.0F;

  /**
   * Null until the first render; after that it is built once by shells() and reused every frame.
   */
  private QuarryHelmModel<AbstractClientPlayer>[] shells;
  private ModelPart sight;

  public QuarryHelmRenderer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
    super(parent);
  }

  @Override
  public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
      float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
      float headPitch) {
    ItemStack helm = player.m_6844_(EquipmentSlot.HEAD);
    // An empty or foreign head slot fails the instanceof test, so isOpen is only asked about a
    // quarry helm.
    if (!(helm.m_41720_() instanceof QuarryHelmItem) || !QuarryHelmItem.isOpen(helm)) {
      return;
    }
    coat(pose, buffers);
    rings(pose, buffers);
  }

  private void coat(PoseStack pose, MultiBufferSource buffers) {
    // copy the player's current pose onto every shell each frame
    QuarryHelmModel<AbstractClientPlayer>[] built = shells();
    for (QuarryHelmModel<AbstractClientPlayer> shell : built) {
      m_117386_().m_102872_(shell);
    }
    AuraShell.around(pose, buffers, built, 0.8F, RED, GREEN, BLUE);
  }

  /**
   * The two eye rings, full-bright, in front of the head: a tinted halo pass scaled out by
   * {@link #HALO_SPREAD}, then a white core pass.
   */
  private void rings(PoseStack pose, MultiBufferSource buffers) {
    ModelPart assembly = sight();
    // Both passes draw into this one buffer; the second pass changes only the scale, tint and
    // alpha.
    VertexConsumer buffer = buffers.m_6299_(InkwrightRenderTypes.aura(AuraShell.SKIN));
    float clock = clock();
    // For example, at clock 100 the outer ring sits at 340° and the inner at -490 % 360 = -130°.
    // 72000 ticks is a whole number of turns for both speeds (680 and 980), so the clock's wrap
    // causes no visible jump.
    assembly.m_171324_("outer").f_104205_ = (float) Math.toRadians((clock * OUTER_SPIN) % 360F);
    assembly.m_171324_("inner").f_104205_ = (float) Math.toRadians((clock * INNER_SPIN) % 360F);
    // follow the player's head
    pose.m_85836_();
    m_117386_().f_102808_.m_104299_(pose);
    // This is applied after the head transform, so it moves with the head. Dividing by 16 turns
    // model pixels into blocks: -7 / 16 = -0.4375 along Z.
    pose.m_85837_(0, LIFT / 16F, -STANDOFF / 16F);
    // This inner push holds the halo's scale; it is popped before the core pass, so the core draws
    // unscaled.
    pose.m_85836_();
    pose.m_85841_(HALO_SPREAD, HALO_SPREAD, 1F);
    // 0xF000F0 is full-bright packed light, used in place of the light passed in.
    assembly.m_104306_(pose, buffer, 0xF000F0, OverlayTexture.f_118083_, RED, GREEN, BLUE, HALO_ALPHA);
    pose.m_85849_();
    assembly.m_104306_(pose, buffer, 0xF000F0, OverlayTexture.f_118083_, 1F, 1F, 1F, CORE_ALPHA);
    // Pops the head-space push, leaving the caller's pose as it was.
    pose.m_85849_();
  }

  /** the game time wrapped at 72000 ticks plus the partial tick; 0 without a level */
  private static float clock() {
    Minecraft minecraft = Minecraft.m_91087_();
    if (minecraft.f_91073_ == null) {
      return 0F;
    }
    // Wrapping keeps the value small enough that adding the partial tick in float still changes
    // it. Raw game times grow past the point where a float can hold fractions.
    return minecraft.f_91073_.m_46467_() % 72000L + minecraft.m_91296_();
  }

  private ModelPart sight() {
    if (sight == null) {
      // The baked part must have children named outer and inner, because rings() looks them up
      // every frame.
      sight = Minecraft.m_91087_().m_167973_().m_171103_(WornArmsClient.SIGHT);
    }
    return sight;
  }

  /** one instance per coat shell, baked once off the entity models */
  private QuarryHelmModel<AbstractClientPlayer>[] shells() {
    // The array is filled in full before it is assigned, so shells is never seen half built.
    if (shells == null) {
      EntityModelSet models = Minecraft.m_91087_().m_167973_();
      @SuppressWarnings("unchecked")
      QuarryHelmModel<AbstractClientPlayer>[] built =
          new QuarryHelmModel[QuarryHelmModel.coats()];
      for (int i = 0; i < built.length; i++) {
        built[i] = new QuarryHelmModel<>(models.m_171103_(QuarryHelmModel.COATS[i]));
      }
      shells = built;
    }
    return shells;
  }

  /**
   * The closed helm as an item: skull, crown, neck, face, slit and cheeks.
   */
  public static final class Shuttered extends BlockEntityWithoutLevelRenderer {

    /** the item helm model layer */
    public static final ModelLayerLocation HELM =
        new ModelLayerLocation(new ResourceLocation("inkwright", "quarry_helm"), "main");

    public static final ResourceLocation HELM_TEXTURE =
        new ResourceLocation("inkwright", "textures/item/quarry_helm_model.png");

    /**
     * Static and shared by every instance; it is baked on the first render.
     */
    private static ModelPart helm;

    public Shuttered() {
      super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    /**
     * These are the same cubes and UV offsets as the worn helm, plus a neck. They use no inflate,
     * sit at the root rather than under a head, and have no half turn.
     */
    public static LayerDefinition helm() {
      MeshDefinition mesh = new MeshDefinition();
      PartDefinition root = mesh.m_171576_();
      root.m_171599_("skull", CubeListBuilder.m_171558_()
          .m_171514_(0, 0).m_171481_(-4F, -8F, -4F, 8F, 7F, 8F), PartPose.f_171404_);
      root.m_171599_("crown", CubeListBuilder.m_171558_()
          .m_171514_(32, 0).m_171481_(-3F, -10F, -3F, 6F, 3F, 6F), PartPose.f_171404_);
      root.m_171599_("neck", CubeListBuilder.m_171558_()
          .m_171514_(0, 16).m_171481_(-3F, -2F, -3F, 6F, 3F, 6F), PartPose.f_171404_);
      root.m_171599_("face", CubeListBuilder.m_171558_()
          .m_171514_(24, 16).m_171481_(-3.5F, -4F, 3.5F, 7F, 4F, 2F), PartPose.f_171404_);
      root.m_171599_("slit", CubeListBuilder.m_171558_()
          .m_171514_(24, 23).m_171481_(-3F, -2F, 5F, 6F, 1F, 2F), PartPose.f_171404_);
      root.m_171599_("cheek_right", CubeListBuilder.m_171558_()
          .m_171514_(42, 16).m_171481_(-1F, 0F, -2.5F, 2F, 6F, 5F),
          PartPose.m_171423_(4.5F, -4F, 0.5F, 0, 0, -0.12F));
      root.m_171599_("cheek_left", CubeListBuilder.m_171558_()
          .m_171514_(42, 16).m_171481_(-1F, 0F, -2.5F, 2F, 6F, 5F),
          PartPose.m_171423_(-4.5F, -4F, 0.5F, 0, 0, 0.12F));
      return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
        MultiBufferSource buffers, int light, int overlay) {
      if (helm == null) {
        helm = Minecraft.m_91087_().m_167973_().m_171103_(HELM);
      }
      pose.m_85836_();
      // Moves to the centre of the item's unit block so the flip below turns the model about its
      // middle.
      pose.m_85837_(0.5, 0.5, 0.5);
      pose.m_252781_(Axis.f_252529_.m_252977_(180F)); // model space is Y-down; flip it for display
      helm.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(HELM_TEXTURE)), light, overlay);
      pose.m_85849_();
    }
  }
}
