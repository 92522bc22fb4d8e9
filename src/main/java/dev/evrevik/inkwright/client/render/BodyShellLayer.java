package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.ClientEffects;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.BodyShell;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws textured shells over players, inflated past the skin so they follow the body's
 * limbs, plus the mode shells worn by any living entity.
 */
public class BodyShellLayer
    extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

  public static final ResourceLocation FILM =
      new ResourceLocation("inkwright", "textures/vfx/shell_film.png");
  public static final ResourceLocation HEX =
      new ResourceLocation("inkwright", "textures/vfx/shell_hex.png");

  private record Shell(ResourceLocation texture, float r, float g, float b,
      float strength, float scroll, long asked) {}

  /** A shell is dropped once it has not been asked for in this long. */
  private static final long FRESH_NANOS = 150_000_000L;

  /** entity id → the shells worn on it, by texture. */
  private static final Map<Integer, Map<ResourceLocation, Shell>> WORN = new HashMap<>();

  /** Textures already switched to linear filtering. */
  private static final Set<ResourceLocation> SMOOTHED = new HashSet<>();

  /** How far past the skin the film floats. */
  private static final float STAND_OFF = 0.42f;

  /** How far past the model the mode shells float. */
  private static final float MODE_STAND_OFF = 0.022f;

  public static final String BURN_SPARKS = "burn_sparks";

  private final PlayerModel<AbstractClientPlayer> shell;

  @SuppressWarnings("unchecked")
  public BodyShellLayer(
      RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
      boolean slim) {
    super(parent);
    shell = new PlayerModel<>(
        LayerDefinition.m_171565_(PlayerModel.m_170825_(new CubeDeformation(STAND_OFF), slim), 64, 64)
            .m_171564_(),
        slim);
    // The outer skin layers are not part of the shell.
    shell.f_102809_.f_104207_ = false;
    shell.f_103378_.f_104207_ = false;
    shell.f_103374_.f_104207_ = false;
    shell.f_103375_.f_104207_ = false;
    shell.f_103376_.f_104207_ = false;
    shell.f_103377_.f_104207_ = false;
  }

  /** Asks for a shell on an entity; it has to be asked again before it goes stale. */
  public static void wear(int entityId, ResourceLocation texture, float r, float g, float b,
      float strength, float scroll) {
    // Strength is clamped to [0, 1]. Asking again for the same texture on the same entity replaces
    // the earlier shell and restarts its freshness clock. Stale shells on any entity, drawn or
    // not, are dropped first.
    long now = System.nanoTime();
    WORN.values().removeIf(worn -> {
      worn.values().removeIf(shell -> now - shell.asked() > FRESH_NANOS);
      return worn.isEmpty();
    });
    WORN.computeIfAbsent(entityId, id -> new HashMap<>()).put(texture,
        new Shell(texture, r, g, b, Math.max(0, Math.min(1, strength)), scroll, now));
  }

  @Override
  public void m_6494_(
      PoseStack pose,
      MultiBufferSource buffers,
      int light,
      AbstractClientPlayer body,
      float limbSwing,
      float limbSwingAmount,
      float partialTick,
      float age,
      float yaw,
      float pitch) {
    Map<ResourceLocation, Shell> shells = WORN.get(body.m_19879_());
    if (shells == null) {
      return;
    }
    long now = System.nanoTime();
    // Shells not asked for again within FRESH_NANOS (150 ms) are dropped here, so whoever calls
    // wear has to keep calling it at least that often or the shell disappears.
    shells.values().removeIf(shell -> now - shell.asked() > FRESH_NANOS);
    if (shells.isEmpty()) {
      // An entity left with no shells is removed from WORN entirely, so ids of entities that
      // stopped asking do not pile up.
      WORN.remove(body.m_19879_());
      return;
    }
    if (body.m_20145_()) {
      return;
    }

    // The parent's state is copied before limb visibility is mirrored below.
    this.m_117386_().m_102872_(shell);
    // Limbs follow the parent model's visibility.
    shell.f_102812_.f_104207_ = this.m_117386_().f_102812_.f_104207_;
    shell.f_102811_.f_104207_ = this.m_117386_().f_102811_.f_104207_;
    shell.f_102814_.f_104207_ = this.m_117386_().f_102814_.f_104207_;
    shell.f_102813_.f_104207_ = this.m_117386_().f_102813_.f_104207_;

    for (Shell asked : shells.values()) {
      float k = asked.strength();
      // Near-zero strengths are skipped so they cost no draw call.
      if (k <= 0.01f) {
        continue;
      }
      smooth(asked.texture());
      // The texture offset grows with age and wraps into [0, 1). For example, age 100, partialTick
      // 0.5 and scroll 0.01 give run 1.005, so the offsets are 0.005 and 0.603.
      float run = (body.f_19797_ + partialTick) * asked.scroll();
      VertexConsumer shells$ = buffers.m_6299_(
          RenderType.m_110436_(
              asked.texture(), run % 1.0f, run * 0.6f % 1.0f));
      // The colour is scaled by strength, so a weaker shell draws darker rather than more
      // transparent. For example, r 1.0 at strength 0.5 draws 0.5.
      shell.m_7695_(pose, shells$, 0xF000F0, OverlayTexture.f_118083_,
          asked.r() * k, asked.g() * k, asked.b() * k, 1.0f);
    }
  }

  private static void smooth(ResourceLocation texture) {
    // The filter is switched only the first time a texture is seen. Set.add returns false for
    // every later call.
    if (SMOOTHED.add(texture)) {
      Minecraft.m_91087_().m_91097_()
          .m_118506_(texture).m_117960_(true, false);
    }
  }

  /** A mode shell on an entity, with its strength and progress this frame. */
  public record Worn(Sfx.Effect fx, BodyShell.Mode mode, float strength, float progress) {}

  /** entity id → the modes worn on it. */
  private static final Map<Integer, List<Worn>> MODES = new HashMap<>();

  /** Rebuilt every frame from the live effects. */
  public static void rebuild(List<ClientEffects.Live> live, long now, float partialTick) {
    // Cleared before every rebuild, so an effect that is no longer live drops out the same frame.
    MODES.clear();
    for (ClientEffects.Live one : live) {
      Sfx.Effect fx = one.effect();
      if (fx.kind() != Sfx.Kind.SHELL) {
        continue;
      }
      Worn worn = wornOf(one, now, partialTick);
      if (worn == null) {
        continue;
      }
      MODES.computeIfAbsent(BodyShell.entityOf(fx), id -> new ArrayList<>(2)).add(worn);
    }
  }

  /** The modes worn by one entity. Empty when none. */
  public static List<Worn> modesOn(int entityId) {
    List<Worn> worn = MODES.get(entityId);
    // The stored list is returned as is, and List.of() is returned when there is none.
    return worn == null ? List.of() : worn;
  }

  /** How much of this mode an effect asks for this frame - null when it asks for none. */
  public static Worn wornOf(ClientEffects.Live one, long now, float partialTick) {
    Sfx.Effect fx = one.effect();
    BodyShell.Mode mode = BodyShell.Mode.of(fx);
    if (mode == null) {
      return null;
    }
    // life is at least 1, so the division at the return below never divides by zero.
    float life = Math.max(1, fx.ticks());
    float stood = one.stood(now, partialTick);
    float left = life - one.sinceLast(now, partialTick);
    float strength;
    if (mode == BodyShell.Mode.BURN) {
      // For example, stood 1 gives 0.5, and from stood 2 on it stays at 1.
      strength = Math.min(1, stood / 2f); // burning only fades in
    } else {
      // For example, stood 2 and left 20 give min(0.5, 2.5) = 0.5. Once left turns negative the
      // result clamps to 0 and null is returned.
      strength = Math.min(stood / 4f, left / 8f); // everything else fades at either end
    }
    strength = Math.max(0, Math.min(1, strength));
    if (strength <= 0) {
      return null;
    }
    // Progress is the share of life already stood, capped at 1, before it goes through burnCut.
    return new Worn(fx, mode, strength, BodyShell.burnCut(Math.min(1, stood / life)));
  }

  /** Draws the worn modes over any living entity. */
  public static class Modes<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    public Modes(RenderLayerParent<T, M> parent) {
      super(parent);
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
      List<Worn> worn = MODES.get(entity.m_19879_());
      if (worn == null || worn.isEmpty() || entity.m_20145_()) {
        return;
      }
      if (InkwrightShaders.bodyShell() == null) {
        return; // shader not available
      }

      // Up direction and feet position in camera space, once for the whole entity.
      Minecraft minecraft = Minecraft.m_91087_();
      Camera camera = minecraft.f_91063_.m_109153_();
      // Degrees are turned into radians. The same rotation turns both up and the feet offset, so
      // both end up in one space.
      Quaternionf view = new Quaternionf()
          .rotationX(camera.m_90589_() * ((float) Math.PI / 180f))
          .rotateY((camera.m_90590_() + 180f) * ((float) Math.PI / 180f));
      org.joml.Vector3f up = view.transform(new org.joml.Vector3f(0, 1, 0));
      Vec3 at = entity.m_20318_(partialTick);
      Vec3 eye = camera.m_90583_();
      // The feet are taken relative to the camera position before rotating, so they share a frame
      // with up.
      org.joml.Vector3f feet = view.transform(new org.joml.Vector3f(
          (float) (at.f_82479_ - eye.f_82479_), (float) (at.f_82480_ - eye.f_82480_),
          (float) (at.f_82481_ - eye.f_82481_)));
      // A floor of 0.1 keeps the height fraction in ShellVertices from dividing by zero or blowing
      // up.
      float bodyHeight = Math.max(0.1f, entity.m_20206_());
      VertexConsumer buffer = buffers.m_6299_(InkwrightRenderTypes.bodyShell());

      for (Worn one : worn) {
        // Each mode gets a new collector, because the collector holds partly gathered corners
        // along with that mode's colour and strength.
        BodyShellLayer.ShellVertices faces = new BodyShellLayer.ShellVertices(
            buffer,
            MODE_STAND_OFF,
            one.mode(), one.fx().colorARGB(), one.strength(), one.progress(),
            up, feet, bodyHeight);
        this.m_117386_().m_7695_(pose, faces, light,
          OverlayTexture.f_118083_, 1, 1, 1, 1);
        if (one.mode() == BodyShell.Mode.BURN) {
          sparks(one, entity, at, bodyHeight, partialTick);
        }
      }
    }

    /**
     * Places the burn sparks at the cut line, facing the way the body faces.
     */
    private static void sparks(Worn one, LivingEntity entity, Vec3 at, float bodyHeight, float partialTick) {
      // Past full progress there is no cut line, so null place and facing are passed.
      if (one.progress() >= 1) {
        // Fully burnt: no place or facing.
        EffekMarks.riding(one.fx(), BURN_SPARKS, null, null, bodyHeight);
        return;
      }
      float cut = Math.max(0, one.progress());
      float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_) * ((float) Math.PI / 180f);
      // This is a horizontal unit vector; yaw 0 gives (0, 0, 1).
      Vec3 front = new Vec3(-Mth.m_14031_(bodyYaw), 0, Mth.m_14089_(bodyYaw));
      // The spark point moves down the body as progress grows. For example, cut 0.25 on a body 1.8
      // tall sits 1.35 above the feet.
      Vec3 place = at.m_82520_(0, (1 - cut) * bodyHeight, 0);
      EffekMarks.riding(one.fx(), BURN_SPARKS, place, front, bodyHeight);
    }
  }

  /** Rebuilds the worn modes once per frame. */
  @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
  public static final class BodyShellStages {
    private BodyShellStages() {}

    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
      Minecraft minecraft = Minecraft.m_91087_();
      // Rebuilding only at one stage keeps it to once per frame. Nothing happens without a level.
      if (minecraft.f_91073_ == null || event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
        return;
      }
      // Here now comes from the level, not from System.nanoTime.
      long now = minecraft.f_91073_.m_46467_();
      rebuild(ClientEffects.active(now), now, event.getPartialTick());
    }

  }

  /**
   * Collects each quad the model emits and re-emits it pushed out past the model, with face
   * size, mode, height and progress packed into the overlay and light slots.
   */
  public static final class ShellVertices implements VertexConsumer {

    private final VertexConsumer out;
    private final float standoff;
    private final int mode;
    private final int red;
    private final int green;
    private final int blue;
    private final int alpha;
    private final int progress;
    private final org.joml.Vector3f up;
    private final org.joml.Vector3f feet;
    private final float bodyHeight;

    /** The four corners of the quad being gathered. */
    private final float[] px = new float[4];
    private final float[] py = new float[4];
    private final float[] pz = new float[4];
    private final float[] nx = new float[4];
    private final float[] ny = new float[4];
    private final float[] nz = new float[4];
    private int held;

    public ShellVertices(VertexConsumer out, float standoff, BodyShell.Mode mode, int colorARGB,
        float strength, float progress, org.joml.Vector3f up, org.joml.Vector3f feet,
        float bodyHeight) {
      this.out = out;
      this.standoff = standoff;
      this.mode = mode.ordinal();
      this.red = (colorARGB >> 16) & 0xFF;
      this.green = (colorARGB >> 8) & 0xFF;
      this.blue = colorARGB & 0xFF;
      // The alpha of colorARGB is ignored, and alpha comes from strength instead. For example,
      // strength 0.5 gives 128.
      this.alpha = Math.round(255f * Math.max(0, Math.min(1, strength)));
      this.progress = Math.round(Math.max(0, Math.min(1, progress)) * 255f);
      this.up = up;
      this.feet = feet;
      this.bodyHeight = Math.max(0.1f, bodyHeight);
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
      // held is the corner being gathered, and position and normal both go into that slot until
      // the vertex ends.
      px[held] = (float) x;
      py[held] = (float) y;
      pz[held] = (float) z;
      return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
      // The colour comes from the effect, not the model.
      return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
      return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
      return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
      return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
      nx[held] = x;
      ny[held] = y;
      nz[held] = z;
      return this;
    }

    @Override
    public void m_5752_() {
      // Every fourth vertex completes a quad, so the model has to emit whole quads of four corners
      // in order.
      held++;
      if (held == 4) {
        held = 0;
        face();
      }
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {}

    @Override
    public void m_141991_() {}

    /**
     * Emits the gathered quad grown outward by the standoff, with its texture laid so that v
     * runs along the edge closest to up.
     */
    private void face() {
      if (alpha <= 0) {
        return;
      }
      // Both edges start at corner 0: one goes to corner 1, the other to corner 3.
      float e1x = px[1] - px[0], e1y = py[1] - py[0], e1z = pz[1] - pz[0];
      float e2x = px[3] - px[0], e2y = py[3] - py[0], e2z = pz[3] - pz[0];
      float len1 = (float) Math.sqrt(e1x * e1x + e1y * e1y + e1z * e1z);
      float len2 = (float) Math.sqrt(e2x * e2x + e2y * e2y + e2z * e2z);
      if (len1 < 1.0e-5f || len2 < 1.0e-5f) {
        return; // degenerate face, draw nothing
      }
      // Pick the edge that runs most nearly up, and flip it when it points down.
      float up1 = (e1x * up.x + e1y * up.y + e1z * up.z) / len1;
      float up2 = (e2x * up.x + e2y * up.y + e2z * up.z) / len2;
      // swap is true when the first edge runs more nearly up. v then follows that edge, and flip
      // keeps v rising upward.
      boolean swap = Math.abs(up1) > Math.abs(up2);
      boolean flip = (swap ? up1 : up2) < 0;
      float width = swap ? len2 : len1;
      float height = swap ? len1 : len2;
      // Sizes go out in thousandths, capped at 32767 to fit a short. For example, width 0.5 with
      // standoff 0.022 gives 544.
      int widthMm = Math.min(32767, Math.round((width + 2 * standoff) * 1000f));
      int heightMm = Math.min(32767, Math.round((height + 2 * standoff) * 1000f));

      for (int i = 0; i < 4; i++) {
        // Before swap and flip, corners 0 to 3 get uv (0,0), (1,0), (1,1), (0,1).
        float u = (i == 1 || i == 2) ? 1 : 0;
        float v = (i == 2 || i == 3) ? 1 : 0;
        if (swap) {
          float t = u;
          u = v;
          v = t;
        }
        if (flip) {
          v = 1 - v;
        }
        float s1 = (i == 1 || i == 2) ? 1 : -1;
        float s2 = (i == 2 || i == 3) ? 1 : -1;
        // Each corner is pushed away from the quad's centre by standoff along both edges, as well
        // as out along its normal, so the face grows by 2 × standoff each way.
        float grow1 = s1 * standoff / len1;
        float grow2 = s2 * standoff / len2;
        float x = px[i] + nx[i] * standoff + e1x * grow1 + e2x * grow2;
        float y = py[i] + ny[i] * standoff + e1y * grow1 + e2y * grow2;
        float z = pz[i] + nz[i] * standoff + e1z * grow1 + e2z * grow2;
        float h = (px[i] - feet.x) * up.x + (py[i] - feet.y) * up.y + (pz[i] - feet.z) * up.z;
        // Height is the corner's distance above the feet along up, as a share of bodyHeight. For
        // example, 0.9 on a body 1.8 tall gives 128.
        int heightByte = Math.round(Math.max(0, Math.min(1, h / bodyHeight)) * 255f);
        // Mode sits above the low 8 bits, with the height byte below it. For example, mode ordinal
        // 2 and height 128 pack to 640.
        out.m_5483_(x, y, z)
            .m_6122_(red, green, blue, alpha)
            .m_7421_(u, v)
            .m_7122_(widthMm, heightMm)
            .m_7120_(mode << 8 | heightByte, progress)
            .m_5601_(nx[i], ny[i], nz[i])
            .m_5752_();
      }
    }
  }

  @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT,
      bus = Mod.EventBusSubscriber.Bus.MOD)
  public static final class BodyShellLayers {
    private BodyShellLayers() {}

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
      for (String skin : event.getSkins()) {
        PlayerRenderer renderer = event.getSkin(skin);
        if (renderer != null) {
          // Only the skin named "slim" gets the slim shell. Every skin renderer gets both the
          // shell layer and the mode layer.
          renderer.m_115326_(new BodyShellLayer(renderer, "slim".equals(skin)));
          renderer.m_115326_(new Modes<>(renderer));
        }
      }
      // Every living entity renderer also gets the mode layer; entity types without a
      // living renderer are skipped.
      for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES) {
        LivingEntityRenderer<?, ?> renderer;
        try {
          // A type whose renderer is not a living renderer throws ClassCastException here and is
          // skipped.
          renderer = event.getRenderer(asLiving(type));
        } catch (ClassCastException notLiving) {
          continue;
        }
        if (renderer != null) {
          add(renderer);
        }
      }
    }

    @SuppressWarnings("unchecked")
    private static <T extends LivingEntity> EntityType<? extends T> asLiving(EntityType<?> type) {
      return (EntityType<? extends T>) type;
    }

    @SuppressWarnings("unchecked")
    private static void add(LivingEntityRenderer renderer) {
      // The raw type lets one Modes layer be added to a renderer of any entity and model type.
      renderer.m_115326_(new Modes<>(renderer));
    }
  }
}
