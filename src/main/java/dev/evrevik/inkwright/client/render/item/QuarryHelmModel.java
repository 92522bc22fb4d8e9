package dev.evrevik.inkwright.client.render.item;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Every quarry helm shell out of the one mesh: a humanoid model whose body parts are left blank,
 * with the helm hung under {@code head}. The worn shell uses no inflate; each coat shell inflates
 * the whole helm by one step of {@link #COAT}, and the skull is pushed a further
 * {@link #HAT_CLEAR} out.
 */
public class QuarryHelmModel<T extends LivingEntity> extends HumanoidModel<T> {

  /** the worn helm model layer */
  public static final ModelLayerLocation WORN =
      new ModelLayerLocation(new ResourceLocation("inkwright", "quarry_helm_worn"), "main");
  /** the inflate of each coat shell, innermost first */
  private static final float[] COAT = {0.35F, 1.15F, 2.4F};
  /** one layer per coat step */
  public static final ModelLayerLocation[] COATS = {coat(0), coat(1), coat(2)};

  private static ModelLayerLocation coat(int i) {
    return new ModelLayerLocation(new ResourceLocation("inkwright", "quarry_helm_coat_" + i), "main");
  }

  /** how many coat shells there are to render */
  public static int coats() {
    // The renderer indexes COATS up to this count, so COAT and COATS must stay the same length.
    return COAT.length;
  }

  /** the extra inflate the skull gets on top of the shell's own */
  private static final float HAT_CLEAR = 0.6F;
  /** the name of the helm part under the head */
  public static final String HELM = "helm";

  public QuarryHelmModel(ModelPart root) {
    super(root);
  }

  /** the helm shell inflated by {@code coat}; zero is the plain mesh */
  public static LayerDefinition mesh(float coat) {
    MeshDefinition mesh = new MeshDefinition();
    // The HumanoidModel constructor looks up each of these parts by name, so all seven must exist
    // even though they carry no cubes.
    PartDefinition root = mesh.m_171576_();
    PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
    root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
    root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.f_171404_);
    root.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.f_171404_);
    root.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.f_171404_);
    root.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.f_171404_);
    root.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.f_171404_);

    // Every part but the skull takes the shell's inflate as is. For coat step 1 that is 1.15 on
    // the crown, face, slit and cheeks, and 1.15 + 0.6 = 1.75 on the skull.
    CubeDeformation hung = new CubeDeformation(coat);
    // the skull sits HAT_CLEAR further out than the rest of the helm
    CubeDeformation skull = new CubeDeformation(coat + HAT_CLEAR);
    // the helm is turned half a turn about Y relative to the head
    PartDefinition helm =
        head.m_171599_(HELM, CubeListBuilder.m_171558_(), PartPose.m_171430_(0, (float) Math.PI, 0));
    helm.m_171599_("skull", CubeListBuilder.m_171558_()
        .m_171514_(0, 0).m_171488_(-4F, -8F, -4F, 8F, 7F, 8F, skull), PartPose.f_171404_);
    helm.m_171599_("crown", CubeListBuilder.m_171558_()
        .m_171514_(32, 0).m_171488_(-3F, -10F, -3F, 6F, 3F, 6F, hung), PartPose.f_171404_);
    helm.m_171599_("face", CubeListBuilder.m_171558_()
        .m_171514_(24, 16).m_171488_(-3.5F, -4F, 3.5F, 7F, 4F, 2F, hung), PartPose.f_171404_);
    helm.m_171599_("slit", CubeListBuilder.m_171558_()
        .m_171514_(24, 23).m_171488_(-3F, -2F, 5F, 6F, 1F, 2F, hung), PartPose.f_171404_);
    helm.m_171599_("cheek_right", CubeListBuilder.m_171558_() // tilted slightly outward
        .m_171514_(42, 16).m_171488_(-1F, 0F, -2.5F, 2F, 6F, 5F, hung),
        PartPose.m_171423_(4.5F, -4F, 0.5F, 0, 0, -0.12F));
    // Mirrors the right cheek: opposite X offset and opposite Z roll, with the same texture area.
    helm.m_171599_("cheek_left", CubeListBuilder.m_171558_()
        .m_171514_(42, 16).m_171488_(-1F, 0F, -2.5F, 2F, 6F, 5F, hung),
        PartPose.m_171423_(-4.5F, -4F, 0.5F, 0, 0, 0.12F));
    // The UV offsets above all fall inside this 64 by 32 texture, the same size the item mesh
    // uses.
    return LayerDefinition.m_171565_(mesh, 64, 32);
  }

  /** the worn shell: the helm with no inflate */
  public static LayerDefinition worn() {
    return mesh(0F);
  }

  /** the coat shell whose inflate is {@code COAT[coat]} */
  public static LayerDefinition coatMesh(int coat) {
    // coat must be 0 to coats() - 1; any other value throws ArrayIndexOutOfBoundsException.
    return mesh(COAT[coat]);
  }
}
