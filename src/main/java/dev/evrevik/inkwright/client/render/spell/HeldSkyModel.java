/*
 * Builds the geometry of a domed canopy. Flat square layers and a ring of bars lie on the ground.
 * Tilted panels and three crossed arches sit on a sphere of radius 38 whose centre is 18 units up,
 * with a cube and crossed planes at its top and two posts at the sides. createLayer defines twelve
 * named parts under the root and returns the finished layer. The constructor passes the root and
 * the GROUPS table to SpellObjectModel, and the table names the same twelve parts in the same
 * order.
 */
package dev.evrevik.inkwright.client.render.spell;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

public final class HeldSkyModel extends SpellObjectModel {
  public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("inkwright", "spell_held_sky"), "main");
  public static final ResourceLocation TEXTURE = new ResourceLocation("inkwright", "textures/entity/spell/held_sky.png");

  /**
   * Holds twelve entries, one for each part built in createLayer, listed in the same order. Only
   * posts has false as its boolean. rib_a, rib_b, rib_c and springing carry 18 in their sixth
   * number, the same height their parent poses use. rib_b and rib_c carry 1.0472 and 2.0944 in
   * their second number, matching the turns given to their parts. Editing a pose in createLayer
   * without the matching entry here leaves the two disagreeing.
   */
  private static final Group[] GROUPS = {
      new Group("bloom", true, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0.045f, 0f, 0.031f, 0.85f, 0.18f, 0.031f, 0f, 0f, 2, 16.0f, 0.0f),
      new Group("figure", true, 0f, 0f, 0f, 0.0005f, 0f, 0f, 0f, 0.045f, 0f, 0.031f, 0.88f, 0.12f, 0.036f, 0f, 0f, 2, 20.0f, 0.0f),
      new Group("radials", true, 0f, 0f, 0f, -0.0009f, 0f, 0f, 0f, 0.045f, 0f, 0.031f, 0.80f, 0.14f, 0.044f, 3.1416f, 0f, 2, 24.0f, 0.0f),
      new Group("ground", true, 0f, 0f, 0f, 0.0012f, 0f, 0f, 0f, 0.045f, 0f, 0.031f, 0.95f, 0.10f, 0.041f, 0f, 0f, 2, 10.0f, 0.0f),
      new Group("shell", true, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0.045f, 0f, 0.031f, 0.92f, 0.12f, 0.039f, 0f, 0f, 1, 30.0f, 0.0f),
      new Group("rib_a", true, 0f, 0f, 0f, 0f, 0f, 18f, 0f, 0.045f, 0f, 0.031f, 1.30f, 0.09f, 0.047f, 0f, 0.44f, 1, 20.0f, 0.0f),
      new Group("rib_b", true, 0f, 1.0472f, 0f, 0f, 0f, 18f, 0f, 0.045f, 0f, 0.031f, 1.30f, 0.09f, 0.047f, 2.09f, 0.44f, 1, 22.0f, 0.0f),
      new Group("rib_c", true, 0f, 2.0944f, 0f, 0f, 0f, 18f, 0f, 0.045f, 0f, 0.031f, 1.30f, 0.09f, 0.047f, 4.19f, 0.44f, 1, 24.0f, 0.0f),
      new Group("springing", true, 0f, 0f, 0f, -0.0017f, 0f, 18f, 0f, 0.045f, 0f, 0.031f, 1.20f, 0.08f, 0.053f, 0f, 0.38f, 2, 14.0f, 0.0f),
      new Group("apex", true, 0f, 0f, 0f, 0.0061f, 0f, 0f, 0f, 0.045f, 0f, 0.031f, 1.45f, 0.14f, 0.062f, 0f, 0.50f, 1, 28.0f, 0.0f),
      new Group("cores", true, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0.045f, 0f, 0.031f, 1.50f, 0.13f, 0.052f, 0f, 0.76f, 1, 27.0f, 0.0f),
      new Group("posts", false, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0.045f, 0f, 0.031f, 1.0f, 0.0f, 0.05f, 0f, 0f, 1, 12.0f, 0.0f)
  };

  /**
   * createLayer builds a tree with each GROUPS name directly under the root, so a root built from
   * that layer has every part the table refers to.
   */
  public HeldSkyModel(final ModelPart root) {
    super(root, GROUPS);
  }

  /**
   * Every box is centred on its pose: each of the first three box values is minus half of the
   * matching size, as -22 with 44. Group parts hold no boxes of their own and act as pivots for
   * their p-numbered children. Most group poses are all zero, so their children's values are
   * absolute.
   */
  public static LayerDefinition createLayer() {
    MeshDefinition mesh = new MeshDefinition();
    PartDefinition root = mesh.m_171576_();

    PartDefinition bloom = root.m_171599_("bloom", CubeListBuilder.m_171558_(),
        PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

    {
      // bloom, figure and radials are flat squares 1 thick, at heights 0.4, 0.6 and 0.8. Stacking
      // them 0.2 apart keeps the three layers from sharing one plane, where they would z-fight.
      bloom
          .m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(0, 0)
          .m_171481_(-22.0f, -0.5f, -22.0f, 44f, 1f, 44f), PartPose.m_171423_(0f, 0.4f, 0f, 0f, 0f, 0f));
    }

    PartDefinition figure = root.m_171599_("figure", CubeListBuilder.m_171558_(),
        PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

    {
      // figure is the widest ground layer at 62 across, against 44 for bloom and 46 for radials.
      figure
          .m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(0, 46)
          .m_171481_(-31.0f, -0.5f, -31.0f, 62f, 1f, 62f), PartPose.m_171423_(0f, 0.6f, 0f, 0f, 0f, 0f));
    }

    PartDefinition radials = root.m_171599_("radials", CubeListBuilder.m_171558_(),
        PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

    {
      radials
          .m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(0, 110)
          .m_171481_(-23.0f, -0.5f, -23.0f, 46f, 1f, 46f), PartPose.m_171423_(0f, 0.8f, 0f, 0f, 0f, 0f));
    }

    PartDefinition ground = root.m_171599_("ground", CubeListBuilder.m_171558_(),
        PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

    {
      // The ten bars sit on a circle of radius 40 at height 0.5. p1's 23.5114 and 32.3607 are
      // 40·sin 36° and 40·cos 36°, and the fifth pose value grows by 0.6283 (36°) per bar, so each
      // bar lies along the circle. Bar length 25 is close to the chord for 36° at radius 40,
      // 2·40·sin 18° ≈ 24.7, so neighbours nearly meet.
      ground
          .m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(177, 0)
          .m_171481_(-12.5f, -0.5f, -0.5f, 25f, 1f, 1f), PartPose.m_171423_(0f, 0.5f, 40.0f, 0f, 0f, 0f));
      ground
          .m_171599_("p1", CubeListBuilder.m_171558_().m_171514_(177, 0)
          .m_171481_(-12.5f, -0.5f, -0.5f, 25f, 1f, 1f), PartPose.m_171423_(23.5114f, 0.5f, 32.3607f, 0f, 0.6283f, 0f));
      ground
          .m_171599_("p2", CubeListBuilder.m_171558_().m_171514_(177, 0)
          .m_171481_(-12.5f, -0.5f, -0.5f, 25f, 1f, 1f), PartPose.m_171423_(38.0423f, 0.5f, 12.3607f, 0f, 1.2566f, 0f));
      ground
          .m_171599_("p3", CubeListBuilder.m_171558_().m_171514_(177, 0)
          .m_171481_(-12.5f, -0.5f, -0.5f, 25f, 1f, 1f), PartPose.m_171423_(38.0423f, 0.5f, -12.3607f, 0f, 1.8850f, 0f));
      ground
          .m_171599_("p4", CubeListBuilder.m_171558_().m_171514_(177, 0)
          .m_171481_(-12.5f, -0.5f, -0.5f, 25f, 1f, 1f), PartPose.m_171423_(23.5114f, 0.5f, -32.3607f, 0f, 2.5133f, 0f));
      ground
          .m_171599_("p5", CubeListBuilder.m_171558_().m_171514_(177, 0)
          .m_171481_(-12.5f, -0.5f, -0.5f, 25f, 1f, 1f), PartPose.m_171423_(0f, 0.5f, -40.0f, 0f, 3.1416f, 0f));
      ground
          .m_171599_("p6", CubeListBuilder.m_171558_().m_171514_(177, 0)
          .m_171481_(-12.5f, -0.5f, -0.5f, 25f, 1f, 1f), PartPose.m_171423_(-23.5114f, 0.5f, -32.3607f, 0f, 3.7699f, 0f));
      ground
          .m_171599_("p7", CubeListBuilder.m_171558_().m_171514_(177, 0)
          .m_171481_(-12.5f, -0.5f, -0.5f, 25f, 1f, 1f), PartPose.m_171423_(-38.0423f, 0.5f, -12.3607f, 0f, 4.3982f, 0f));
      ground
          .m_171599_("p8", CubeListBuilder.m_171558_().m_171514_(177, 0)
          .m_171481_(-12.5f, -0.5f, -0.5f, 25f, 1f, 1f), PartPose.m_171423_(-38.0423f, 0.5f, 12.3607f, 0f, 5.0265f, 0f));
      ground
          .m_171599_("p9", CubeListBuilder.m_171558_().m_171514_(177, 0)
          .m_171481_(-12.5f, -0.5f, -0.5f, 25f, 1f, 1f), PartPose.m_171423_(-23.5114f, 0.5f, 32.3607f, 0f, 5.6549f, 0f));
    }

    PartDefinition shell = root.m_171599_("shell", CubeListBuilder.m_171558_(),
        PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

    {
      // p0 to p5 form the lowest ring of panels on a sphere of radius 38 centred 18 up, at 15°
      // elevation. The height is 18 + 38·sin 15° = 27.8351. The ring radius is 38·cos 15° =
      // 36.7052, and p0's 18.3526 and 31.7876 are that radius times sin 30° and cos 30°. The turn
      // steps by 1.0472 (60°) from 0.5236, and the tilt -0.2618 equals the 15° elevation.
      shell
          .m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(0, 158)
          .m_171481_(-18.5f, -10.0f, -0.5f, 37f, 20f, 1f), PartPose.m_171423_(18.3526f, 27.8351f, 31.7876f, -0.2618f, 0.5236f, 0f));
      shell
          .m_171599_("p1", CubeListBuilder.m_171558_().m_171514_(0, 158)
          .m_171481_(-18.5f, -10.0f, -0.5f, 37f, 20f, 1f), PartPose.m_171423_(36.7052f, 27.8351f, 0.0f, -0.2618f, 1.5708f, 0f));
      shell
          .m_171599_("p2", CubeListBuilder.m_171558_().m_171514_(0, 158)
          .m_171481_(-18.5f, -10.0f, -0.5f, 37f, 20f, 1f), PartPose.m_171423_(18.3526f, 27.8351f, -31.7876f, -0.2618f, 2.6180f, 0f));
      shell
          .m_171599_("p3", CubeListBuilder.m_171558_().m_171514_(0, 158)
          .m_171481_(-18.5f, -10.0f, -0.5f, 37f, 20f, 1f), PartPose.m_171423_(-18.3526f, 27.8351f, -31.7876f, -0.2618f, 3.6652f, 0f));
      shell
          .m_171599_("p4", CubeListBuilder.m_171558_().m_171514_(0, 158)
          .m_171481_(-18.5f, -10.0f, -0.5f, 37f, 20f, 1f), PartPose.m_171423_(-36.7052f, 27.8351f, -0.0f, -0.2618f, 4.7124f, 0f));
      shell
          .m_171599_("p5", CubeListBuilder.m_171558_().m_171514_(0, 158)
          .m_171481_(-18.5f, -10.0f, -0.5f, 37f, 20f, 1f), PartPose.m_171423_(-18.3526f, 27.8351f, 31.7876f, -0.2618f, 5.7596f, 0f));
      // The second ring repeats the pattern at 45° elevation. Height is 18 + 38·sin 45° = 44.8701,
      // and the ring radius is 38·cos 45° = 26.8701, whose half is 13.4350. The tilt is -0.7854.
      // The panels narrow to 27 wide because the ring is smaller.
      shell
          .m_171599_("p6", CubeListBuilder.m_171558_().m_171514_(185, 110)
          .m_171481_(-13.5f, -10.0f, -0.5f, 27f, 20f, 1f), PartPose.m_171423_(13.4350f, 44.8701f, 23.2702f, -0.7854f, 0.5236f, 0f));
      shell
          .m_171599_("p7", CubeListBuilder.m_171558_().m_171514_(185, 110)
          .m_171481_(-13.5f, -10.0f, -0.5f, 27f, 20f, 1f), PartPose.m_171423_(26.8701f, 44.8701f, 0.0f, -0.7854f, 1.5708f, 0f));
      shell
          .m_171599_("p8", CubeListBuilder.m_171558_().m_171514_(185, 110)
          .m_171481_(-13.5f, -10.0f, -0.5f, 27f, 20f, 1f), PartPose.m_171423_(13.4350f, 44.8701f, -23.2702f, -0.7854f, 2.6180f, 0f));
      shell
          .m_171599_("p9", CubeListBuilder.m_171558_().m_171514_(185, 110)
          .m_171481_(-13.5f, -10.0f, -0.5f, 27f, 20f, 1f), PartPose.m_171423_(-13.4350f, 44.8701f, -23.2702f, -0.7854f, 3.6652f, 0f));
      shell
          .m_171599_("p10", CubeListBuilder.m_171558_().m_171514_(185, 110)
          .m_171481_(-13.5f, -10.0f, -0.5f, 27f, 20f, 1f), PartPose.m_171423_(-26.8701f, 44.8701f, -0.0f, -0.7854f, 4.7124f, 0f));
      shell
          .m_171599_("p11", CubeListBuilder.m_171558_().m_171514_(185, 110)
          .m_171481_(-13.5f, -10.0f, -0.5f, 27f, 20f, 1f), PartPose.m_171423_(-13.4350f, 44.8701f, 23.2702f, -0.7854f, 5.7596f, 0f));
      // The top ring has three panels at 75° elevation. Height is 18 + 38·sin 75° = 54.7052, and
      // the ring radius is 38·cos 75° = 9.8351. The turn steps by 2.0944 (120°), the tilt is
      // -1.3090, and the width drops to 17.
      shell
          .m_171599_("p12", CubeListBuilder.m_171558_().m_171514_(77, 158)
          .m_171481_(-8.5f, -10.0f, -0.5f, 17f, 20f, 1f), PartPose.m_171423_(8.5175f, 54.7052f, 4.9176f, -1.3090f, 1.0472f, 0f));
      shell
          .m_171599_("p13", CubeListBuilder.m_171558_().m_171514_(77, 158)
          .m_171481_(-8.5f, -10.0f, -0.5f, 17f, 20f, 1f), PartPose.m_171423_(0f, 54.7052f, -9.8351f, -1.3090f, 3.1416f, 0f));
      shell
          .m_171599_("p14", CubeListBuilder.m_171558_().m_171514_(77, 158)
          .m_171481_(-8.5f, -10.0f, -0.5f, 17f, 20f, 1f), PartPose.m_171423_(-8.5175f, 54.7052f, 4.9176f, -1.3090f, 5.2360f, 0f));
    }

    // The 18 raise makes rib_a's children measure their positions from the sphere's centre height,
    // so the same child values serve for all three ribs.
    PartDefinition rib_a = root.m_171599_("rib_a", CubeListBuilder.m_171558_(),
        PartPose.m_171423_(0f, 18.0f, 0f, 0f, 0f, 0f));

    {
      // The five segments lie on a half circle of radius 38 in the first two axes, at 18°, 54°,
      // 90°, 126° and 162°. p0's 36.1401 and 11.7426 are 38·cos 18° and 38·sin 18°, and p2 sits at
      // the top, (0, 38). Each last pose value is the angle plus 90°, for example 18° + 90° =
      // 1.8850, which turns the segment along the curve. Length 23 roughly matches the 36° chord,
      // 2·38·sin 18° ≈ 23.5.
      rib_a
          .m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(114, 158)
          .m_171481_(-11.5f, -0.5f, -0.5f, 23f, 1f, 1f), PartPose.m_171423_(36.1401f, 11.7426f, 0f, 0f, 0f, 1.8850f));
      rib_a
          .m_171599_("p1", CubeListBuilder.m_171558_().m_171514_(114, 158)
          .m_171481_(-11.5f, -0.5f, -0.5f, 23f, 1f, 1f), PartPose.m_171423_(22.3358f, 30.7426f, 0f, 0f, 0f, 2.5133f));
      rib_a
          .m_171599_("p2", CubeListBuilder.m_171558_().m_171514_(114, 158)
          .m_171481_(-11.5f, -0.5f, -0.5f, 23f, 1f, 1f), PartPose.m_171423_(0f, 38.0f, 0f, 0f, 0f, 3.1416f));
      rib_a
          .m_171599_("p3", CubeListBuilder.m_171558_().m_171514_(114, 158)
          .m_171481_(-11.5f, -0.5f, -0.5f, 23f, 1f, 1f), PartPose.m_171423_(-22.3358f, 30.7426f, 0f, 0f, 0f, 3.7699f));
      rib_a
          .m_171599_("p4", CubeListBuilder.m_171558_().m_171514_(114, 158)
          .m_171481_(-11.5f, -0.5f, -0.5f, 23f, 1f, 1f), PartPose.m_171423_(-36.1401f, 11.7426f, 0f, 0f, 0f, 4.3982f));
    }

    // rib_b repeats rib_a's children unchanged, and its parent turn of 1.0472 (60°) swings the
    // whole arch around the vertical.
    PartDefinition rib_b = root.m_171599_("rib_b", CubeListBuilder.m_171558_(),
        PartPose.m_171423_(0f, 18.0f, 0f, 0f, 1.0472f, 0f));

    {
      rib_b
          .m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(114, 158)
          .m_171481_(-11.5f, -0.5f, -0.5f, 23f, 1f, 1f), PartPose.m_171423_(36.1401f, 11.7426f, 0f, 0f, 0f, 1.8850f));
      rib_b
          .m_171599_("p1", CubeListBuilder.m_171558_().m_171514_(114, 158)
          .m_171481_(-11.5f, -0.5f, -0.5f, 23f, 1f, 1f), PartPose.m_171423_(22.3358f, 30.7426f, 0f, 0f, 0f, 2.5133f));
      rib_b
          .m_171599_("p2", CubeListBuilder.m_171558_().m_171514_(114, 158)
          .m_171481_(-11.5f, -0.5f, -0.5f, 23f, 1f, 1f), PartPose.m_171423_(0f, 38.0f, 0f, 0f, 0f, 3.1416f));
      rib_b
          .m_171599_("p3", CubeListBuilder.m_171558_().m_171514_(114, 158)
          .m_171481_(-11.5f, -0.5f, -0.5f, 23f, 1f, 1f), PartPose.m_171423_(-22.3358f, 30.7426f, 0f, 0f, 0f, 3.7699f));
      rib_b
          .m_171599_("p4", CubeListBuilder.m_171558_().m_171514_(114, 158)
          .m_171481_(-11.5f, -0.5f, -0.5f, 23f, 1f, 1f), PartPose.m_171423_(-36.1401f, 11.7426f, 0f, 0f, 0f, 4.3982f));
    }

    // rib_c's turn of 2.0944 (120°) completes three arches 60° apart that cross at the apex.
    PartDefinition rib_c = root.m_171599_("rib_c", CubeListBuilder.m_171558_(),
        PartPose.m_171423_(0f, 18.0f, 0f, 0f, 2.0944f, 0f));

    {
      rib_c
          .m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(114, 158)
          .m_171481_(-11.5f, -0.5f, -0.5f, 23f, 1f, 1f), PartPose.m_171423_(36.1401f, 11.7426f, 0f, 0f, 0f, 1.8850f));
      rib_c
          .m_171599_("p1", CubeListBuilder.m_171558_().m_171514_(114, 158)
          .m_171481_(-11.5f, -0.5f, -0.5f, 23f, 1f, 1f), PartPose.m_171423_(22.3358f, 30.7426f, 0f, 0f, 0f, 2.5133f));
      rib_c
          .m_171599_("p2", CubeListBuilder.m_171558_().m_171514_(114, 158)
          .m_171481_(-11.5f, -0.5f, -0.5f, 23f, 1f, 1f), PartPose.m_171423_(0f, 38.0f, 0f, 0f, 0f, 3.1416f));
      rib_c
          .m_171599_("p3", CubeListBuilder.m_171558_().m_171514_(114, 158)
          .m_171481_(-11.5f, -0.5f, -0.5f, 23f, 1f, 1f), PartPose.m_171423_(-22.3358f, 30.7426f, 0f, 0f, 0f, 3.7699f));
      rib_c
          .m_171599_("p4", CubeListBuilder.m_171558_().m_171514_(114, 158)
          .m_171481_(-11.5f, -0.5f, -0.5f, 23f, 1f, 1f), PartPose.m_171423_(-36.1401f, 11.7426f, 0f, 0f, 0f, 4.3982f));
    }

    PartDefinition springing = root.m_171599_("springing", CubeListBuilder.m_171558_(),
        PartPose.m_171423_(0f, 18.0f, 0f, 0f, 0f, 0f));

    {
      // The eight segments ring the sphere's centre height at radius 38, one every 45°. p1's
      // 26.8701 is 38·sin 45°, and the turn steps by 0.7854. Length 29 matches the 45° chord,
      // 2·38·sin 22.5° ≈ 29.1.
      springing
          .m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(163, 158)
          .m_171481_(-14.5f, -0.5f, -0.5f, 29f, 1f, 1f), PartPose.m_171423_(0f, 0f, 38.0f, 0f, 0f, 0f));
      springing
          .m_171599_("p1", CubeListBuilder.m_171558_().m_171514_(163, 158)
          .m_171481_(-14.5f, -0.5f, -0.5f, 29f, 1f, 1f), PartPose.m_171423_(26.8701f, 0f, 26.8701f, 0f, 0.7854f, 0f));
      springing
          .m_171599_("p2", CubeListBuilder.m_171558_().m_171514_(163, 158)
          .m_171481_(-14.5f, -0.5f, -0.5f, 29f, 1f, 1f), PartPose.m_171423_(38.0f, 0f, 0f, 0f, 1.5708f, 0f));
      springing
          .m_171599_("p3", CubeListBuilder.m_171558_().m_171514_(163, 158)
          .m_171481_(-14.5f, -0.5f, -0.5f, 29f, 1f, 1f), PartPose.m_171423_(26.8701f, 0f, -26.8701f, 0f, 2.3562f, 0f));
      springing
          .m_171599_("p4", CubeListBuilder.m_171558_().m_171514_(163, 158)
          .m_171481_(-14.5f, -0.5f, -0.5f, 29f, 1f, 1f), PartPose.m_171423_(0f, 0f, -38.0f, 0f, 3.1416f, 0f));
      springing
          .m_171599_("p5", CubeListBuilder.m_171558_().m_171514_(163, 158)
          .m_171481_(-14.5f, -0.5f, -0.5f, 29f, 1f, 1f), PartPose.m_171423_(-26.8701f, 0f, -26.8701f, 0f, 3.9270f, 0f));
      springing
          .m_171599_("p6", CubeListBuilder.m_171558_().m_171514_(163, 158)
          .m_171481_(-14.5f, -0.5f, -0.5f, 29f, 1f, 1f), PartPose.m_171423_(-38.0f, 0f, -0.0f, 0f, 4.7124f, 0f));
      springing
          .m_171599_("p7", CubeListBuilder.m_171558_().m_171514_(163, 158)
          .m_171481_(-14.5f, -0.5f, -0.5f, 29f, 1f, 1f), PartPose.m_171423_(-26.8701f, 0f, 26.8701f, 0f, 5.4978f, 0f));
    }

    PartDefinition apex = root.m_171599_("apex", CubeListBuilder.m_171558_(),
        PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

    {
      // The cube sits at 56 = 18 + 38, the top of the sphere, where the three arches meet.
      apex
          .m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(230, 0)
          .m_171481_(-1.5f, -1.5f, -1.5f, 3f, 3f, 3f), PartPose.m_171423_(0f, 56.0f, 0f, 0f, 0f, 0f));
    }

    PartDefinition cores = root.m_171599_("cores", CubeListBuilder.m_171558_(),
        PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

    {
      // p0 and p1 are the same 18 by 18 square, thin along the third and first axis respectively,
      // so at height 56 they cross at right angles around the apex.
      cores
          .m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(0, 180)
          .m_171481_(-9.0f, -9.0f, -0.5f, 18f, 18f, 1f), PartPose.m_171423_(0f, 56.0f, 0f, 0f, 0f, 0f));
      cores
          .m_171599_("p1", CubeListBuilder.m_171558_().m_171514_(0, 200)
          .m_171481_(-0.5f, -9.0f, -9.0f, 1f, 18f, 18f), PartPose.m_171423_(0f, 56.0f, 0f, 0f, 0f, 0f));
      // p2 and p3 sit at ±38 and height 18, which is where rib_a's arch starts and ends: angle 0°
      // on its circle is (38, 0) in its parent, at 18 up.
      cores
          .m_171599_("p2", CubeListBuilder.m_171558_().m_171514_(224, 158)
          .m_171481_(-6.0f, -6.0f, -0.5f, 12f, 12f, 1f), PartPose.m_171423_(-38.0f, 18.0f, 0f, 0f, 0f, 0f));
      cores
          .m_171599_("p3", CubeListBuilder.m_171558_().m_171514_(224, 158)
          .m_171481_(-6.0f, -6.0f, -0.5f, 12f, 12f, 1f), PartPose.m_171423_(38.0f, 18.0f, 0f, 0f, 0f, 0f));
    }

    PartDefinition posts = root.m_171599_("posts", CubeListBuilder.m_171558_(),
        PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

    {
      // Each post is 18 tall and centred at 9, so it spans height 0 to 18, from the ground up to
      // the side core above it. p2 and p3 are 6 by 6 bases at 0.5 under the same two points.
      posts
          .m_171599_("p0", CubeListBuilder.m_171558_().m_171514_(243, 0)
          .m_171481_(-1.5f, -9.0f, -1.5f, 3f, 18f, 3f), PartPose.m_171423_(-38.0f, 9.0f, 0f, 0f, 0f, 0f));
      posts
          .m_171599_("p1", CubeListBuilder.m_171558_().m_171514_(243, 0)
          .m_171481_(-1.5f, -9.0f, -1.5f, 3f, 18f, 3f), PartPose.m_171423_(38.0f, 9.0f, 0f, 0f, 0f, 0f));
      posts
          .m_171599_("p2", CubeListBuilder.m_171558_().m_171514_(39, 180)
          .m_171481_(-3.0f, -0.5f, -3.0f, 6f, 1f, 6f), PartPose.m_171423_(-38.0f, 0.5f, 0f, 0f, 0f, 0f));
      posts
          .m_171599_("p3", CubeListBuilder.m_171558_().m_171514_(39, 180)
          .m_171481_(-3.0f, -0.5f, -3.0f, 6f, 1f, 6f), PartPose.m_171423_(38.0f, 0.5f, 0f, 0f, 0f, 0f));
    }

    // The mesh now holds all twelve groups directly under the root, one for each GROUPS entry.
    // Every texture offset used above, at most 243 across and 200 down, is below the two 256
    // values.
    return LayerDefinition.m_171565_(mesh, 256, 256);
  }
}
