/*
 * Gives the harrowchain, wrackspear and hollowbow their client rendering. On the client's mod
 * event bus, each model layer location is paired with the method that builds its mesh. Each item
 * then gets one shared renderer, held in a static field and built on first request. The attach
 * methods give an item an extension whose getCustomRenderer goes through those lazy getters, so no
 * renderer is built until the game first asks for one.
 */
package dev.evrevik.inkwright.client.render.item;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client wiring for the harrowchain, wrackspear and hollowbow: registers their model layers and
 * hands out their lazily built {@link BlockEntityWithoutLevelRenderer}s.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT,
    bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ReachingArmsClient {

  /** the shared edge texture */
  public static final ResourceLocation EDGE =
      new ResourceLocation("inkwright", "textures/item/reaching_edge.png");

  /**
   * Only static members are used, so the class is never instantiated.
   */
  private ReachingArmsClient() {}

  /**
   * Each call pairs a layer location with a method reference, so the mesh is built whenever the
   * event's handler calls that supplier, not here.
   */
  @SubscribeEvent
  public static void registerLayerDefinitions(
      EntityRenderersEvent.RegisterLayerDefinitions event) {
    event.registerLayerDefinition(HarrowchainRenderer.HAFT, HarrowchainRenderer::haft);
    event.registerLayerDefinition(HarrowchainRenderer.LINK, HarrowchainRenderer::link);
    event.registerLayerDefinition(HarrowchainRenderer.MAW, HarrowchainRenderer::maw);
    event.registerLayerDefinition(WrackspearRenderer.POLE, WrackspearRenderer::pole);
    event.registerLayerDefinition(WrackspearRenderer.HEAD, WrackspearRenderer::head);
    event.registerLayerDefinition(HollowbowRenderer.HOLLOWBOW, HollowbowRenderer::mesh);
  }

  /**
   * One renderer per item, shared by every stack of that item; each stays null until its getter
   * first runs.
   */
  private static HarrowchainRenderer harrowchain;
  private static WrackspearRenderer wrackspear;
  private static HollowbowRenderer hollowbow;

  /** the harrowchain's renderer, built on first use */
  public static BlockEntityWithoutLevelRenderer harrowchain() {
    // The first call builds the renderer and every later call returns that same instance.
    if (harrowchain == null) {
      harrowchain = new HarrowchainRenderer();
    }
    return harrowchain;
  }

  /** the wrackspear's renderer, built on first use */
  public static BlockEntityWithoutLevelRenderer wrackspear() {
    if (wrackspear == null) {
      wrackspear = new WrackspearRenderer();
    }
    return wrackspear;
  }

  /** the hollowbow's renderer, built on first use */
  public static BlockEntityWithoutLevelRenderer hollowbow() {
    if (hollowbow == null) {
      hollowbow = new HollowbowRenderer();
    }
    return hollowbow;
  }

  /**
   * The extension calls harrowchain() each time, so the renderer is not created when this consumer
   * is handed the extension.
   */
  public static void attachHarrowchain(Consumer<IClientItemExtensions> consumer) {
    consumer.accept(new IClientItemExtensions() {
      @Override
      public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return harrowchain();
      }
    });
  }

  public static void attachWrackspear(Consumer<IClientItemExtensions> consumer) {
    consumer.accept(new IClientItemExtensions() {
      @Override
      public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return wrackspear();
      }
    });
  }

  public static void attachHollowbow(Consumer<IClientItemExtensions> consumer) {
    consumer.accept(new IClientItemExtensions() {
      @Override
      public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return hollowbow();
      }
    });
  }
}
