/*
 * Gives Inkwright's worn arms their client rendering. On the client mod bus,
 * registerLayerDefinitions supplies a mesh builder for each model location, and addLayers hooks
 * three render layers onto every player renderer. The lazy getters then hand out one shared item
 * renderer per item and one worn helm model, and the attach methods wrap these in
 * IClientItemExtensions. shells and quarryHelmWorn read parts from the client's model set by
 * location, so they depend on those definitions having been registered first.
 */
package dev.evrevik.inkwright.client.render.item;

import dev.evrevik.inkwright.client.render.AuraBodyLayer;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client side of Inkwright's worn arms: the layer definitions behind the models they render
 * with, the player shells built from the aura body layers, and the {@code IClientItemExtensions}
 * attachment (custom item renderer or worn-armour model) for each item.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class WornArmsClient {
    /**
     * Only static members are used, so no instance is ever made.
     */
    private WornArmsClient() {}

    /** The quill: blade, point, guard and grip. */
    public static final ModelLayerLocation QUILL = new ModelLayerLocation(
            new ResourceLocation("inkwright", "worn_quill"), "main");
    /** The sight: two rings of segments and a slit. */
    public static final ModelLayerLocation SIGHT = new ModelLayerLocation(
            new ResourceLocation("inkwright", "worn_sight"), "main");

    /**
     * Child names for the sight's two rings and its slit; ring adds each ring's own segments
     * beneath it as seg0, seg1 and so on.
     */
    public static final String OUTER = "outer";
    public static final String INNER = "inner";
    public static final String SLIT = "slit";

    /**
     * Each field starts null, is filled by its getter on first use, and is then kept for the life
     * of the client and returned on every later call.
     */
    private static RiposteMantleRenderer.Folded mantle;
    private static QuarryHelmRenderer.Shuttered helm;
    private static CinderstrideGreavesRenderer.Banded greaves;
    private static QuarryHelmModel<LivingEntity> wornHelm;

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(QUILL, WornArmsClient::quill);
        event.registerLayerDefinition(SIGHT, WornArmsClient::sight);
        event.registerLayerDefinition(RiposteMantleRenderer.Folded.FOLD, RiposteMantleRenderer.Folded::fold);
        event.registerLayerDefinition(QuarryHelmRenderer.Shuttered.HELM, QuarryHelmRenderer.Shuttered::helm);
        event.registerLayerDefinition(CinderstrideGreavesRenderer.Banded.PAIR, CinderstrideGreavesRenderer.Banded::pair);
        // The worn helm, and one layer per coat mesh.
        event.registerLayerDefinition(QuarryHelmModel.WORN, QuarryHelmModel::worn);
        // Registers one layer per coat step. COATS must hold at least coats() locations, or the
        // index throws ArrayIndexOutOfBoundsException.
        for (int step = 0; step < QuarryHelmModel.coats(); step++) {
            // The lambda runs later and may capture only an effectively final value, so step is
            // copied first; each supplier then builds the mesh for its own index.
            int at = step;
            event.registerLayerDefinition(QuarryHelmModel.COATS[step], () -> QuarryHelmModel.coatMesh(at));
        }
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // The mantle, helm and greaves layers, on every player skin.
        for (String skin : event.getSkins()) {
            // Any skin whose renderer is not a PlayerRenderer is skipped and gets none of these
            // layers.
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                // Only the skin named "slim" counts as slim. The mantle and greaves layers take
                // this flag, but the helm layer is built without it.
                boolean slim = "slim".equals(skin);
                renderer.m_115326_(new RiposteMantleRenderer(renderer, slim));
                renderer.m_115326_(new QuarryHelmRenderer(renderer));
                renderer.m_115326_(new CinderstrideGreavesRenderer(renderer, slim));
            }
        }
    }

    /**
     * Player models baked from the aura body layers, slim or wide, one per layer.
     */
    public static PlayerModel<AbstractClientPlayer>[] shells(boolean slim) {
        EntityModelSet models = Minecraft.m_91087_().m_167973_();
        // The same flag picks the list of locations and is passed to every PlayerModel, so both
        // agree.
        ModelLayerLocation[] locations = slim ? AuraBodyLayer.SLIM_LAYERS : AuraBodyLayer.LAYERS;
        // Java cannot create a generic array directly, so a raw array is made. Each call returns a
        // fresh array holding one new model per location, in the order of the chosen list.
        PlayerModel<AbstractClientPlayer>[] built = new PlayerModel[locations.length];
        for (int i = 0; i < locations.length; i++) {
            built[i] = new PlayerModel<>(models.m_171103_(locations[i]), slim);
        }
        return built;
    }

    public static LayerDefinition quill() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The parts stack down the Y axis, all at the origin pose on a 32 by 32 texture: point
        // from -12 to -9, edge from -9 to 0, guard from 0 to 1 and grip from 1 to 4.
        root.m_171599_("edge", CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-1.0F, -9.0F, -0.5F, 2.0F, 9.0F, 1.0F), PartPose.f_171404_);
        root.m_171599_("point", CubeListBuilder.m_171558_().m_171514_(0, 12)
                        .m_171481_(-0.5F, -12.0F, -0.5F, 1.0F, 3.0F, 1.0F), PartPose.f_171404_);
        root.m_171599_("guard", CubeListBuilder.m_171558_().m_171514_(8, 0)
                        .m_171481_(-2.0F, 0.0F, -1.0F, 4.0F, 1.0F, 2.0F), PartPose.f_171404_);
        root.m_171599_("grip", CubeListBuilder.m_171558_().m_171514_(8, 6)
                        .m_171481_(-1.0F, 1.0F, -1.0F, 2.0F, 3.0F, 2.0F), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 32, 32);
    }

    public static LayerDefinition sight() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Two rings of segments and a slit across them.
        ring(root.m_171599_(OUTER, CubeListBuilder.m_171558_(), PartPose.f_171404_), 12, 5.0F, 1, 2, 0, 0);
        ring(root.m_171599_(INNER, CubeListBuilder.m_171558_(), PartPose.f_171404_), 8, 3.0F, 1, 1, 8, 0);
        // The slit is 8 wide, from -4 to 4, so it crosses the inner ring, which sits at radius 3.
        root.m_171599_(SLIT, CubeListBuilder.m_171558_().m_171514_(0, 8)
                        .m_171481_(-4.0F, -1.0F, -1.0F, 8.0F, 1.0F, 1.0F), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 32, 32);
    }

    // ——— the item renderers ———

    public static BlockEntityWithoutLevelRenderer riposteMantle() {
        // Created on the first call and returned on every later one, so every mantle stack draws
        // through this one renderer.
        if (mantle == null) mantle = new RiposteMantleRenderer.Folded();
        return mantle;
    }

    public static BlockEntityWithoutLevelRenderer quarryHelm() {
        // Same lazy pattern: one helm renderer for all stacks.
        if (helm == null) helm = new QuarryHelmRenderer.Shuttered();
        return helm;
    }

    public static BlockEntityWithoutLevelRenderer cinderstrideGreaves() {
        // Same lazy pattern: one greaves renderer for all stacks.
        if (greaves == null) greaves = new CinderstrideGreavesRenderer.Banded();
        return greaves;
    }

    /**
     * The worn helm model, baked once on first use.
     */
    public static QuarryHelmModel<LivingEntity> quarryHelmWorn() {
        if (wornHelm == null) {
            // Taken from the client's model set at the first call, so WORN must be registered
            // before then.
            wornHelm = new QuarryHelmModel<>(Minecraft.m_91087_().m_167973_().m_171103_(QuarryHelmModel.WORN));
        }
        return wornHelm;
    }

    // ——— item attachment ———

    /** Attaches the mantle's custom item renderer. */
    public static void attachRiposteMantle(Consumer<IClientItemExtensions> consumer) {
        // A new extension object is made per call, but the renderer it returns comes from the
        // shared lazy getter.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return riposteMantle();
            }
        });
    }

    /** Attaches the quarry helm's custom item renderer and its worn armour model. */
    public static void attachQuarryHelm(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return quarryHelm();
            }

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity wearer, ItemStack stack,
                                                          EquipmentSlot slot, HumanoidModel<?> original) {
                // The wearer, stack, slot and original model are all ignored. Every wearer and
                // slot gets the same shared helm model.
                return quarryHelmWorn();
            }
        });
    }

    public static void attachCinderstrideGreaves(Consumer<IClientItemExtensions> consumer) {
        // Gives only a custom item renderer and no worn model, like the mantle.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return cinderstrideGreaves();
            }
        });
    }

    private static void ring(PartDefinition parent, int count, float radius, int width, int height, int u, int v) {
        for (int i = 0; i < count; i++) {
            // Segments are spread evenly, with angle equal to i times a full turn divided by
            // count. With count 12, segment 3 sits at a quarter turn.
            float angle = (float) (i * 2.0 * Math.PI / count);
            // The two Mth calls on the angle, times radius, place the segment on a circle in the
            // X–Y plane. The same angle, passed as the last rotation, turns the segment to follow
            // the ring. Names seg0 to seg(count−1) are unique within each parent.
            parent.m_171599_("seg" + i, CubeListBuilder.m_171558_().m_171514_(u, v)
                            .m_171481_(-width * 0.5F, -height * 0.5F, -0.5F, width, height, 1.0F),
                    PartPose.m_171423_(Mth.m_14089_(angle) * radius, Mth.m_14031_(angle) * radius, 0.0F, 0.0F, 0.0F, angle));
        }
    }
}
