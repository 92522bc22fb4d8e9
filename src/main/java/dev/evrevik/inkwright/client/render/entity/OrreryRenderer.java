package dev.evrevik.inkwright.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.common.entity.OrreryEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ModelEvent;

/**
 * An orrery: a hub with rings turning about its vertical axis, each at its own rate. A ring
 * with a reading is turned toward it, tilted by its vertical component and drawn full bright.
 * The parts are separately baked models drawn through the item renderer.
 */
public class OrreryRenderer extends EntityRenderer<OrreryEntity> {

    /** The structure at the centre. */
    public static final ResourceLocation HUB_MODEL = new ResourceLocation("inkwright", "item/orrery_hub");
    /** The ring models, indexed by ring ordinal. */
    public static final ResourceLocation[] RING_MODELS = {
            new ResourceLocation("inkwright", "item/orrery_ring_ore"),
            new ResourceLocation("inkwright", "item/orrery_ring_water"),
            new ResourceLocation("inkwright", "item/orrery_ring_cavity"),
            new ResourceLocation("inkwright", "item/orrery_ring_weft") };

    /** Height of the instrument's centre above the entity's position. */
    private static final float CENTRE = 0.9F;
    /** Turn rates in degrees per tick: one per ring by ordinal, the last for the hub. */
    private static final float[] SPIN = { 1.7F, -1.1F, 0.7F, -2.3F, 0.4F };

    /** Ring tilt in degrees for a level, upward and downward reading. */
    private static final float TILT_LEVEL = 26.0F;
    private static final float TILT_UP = 12.0F;
    private static final float TILT_DOWN = 44.0F;

    public OrreryRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Registers the hub and ring models as additional baked models so they can be drawn.
     *
     * @param event the model registration event
     */
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        // Every location mesh() draws must be registered here, or it has no baked model to look
        // up.
        event.register(HUB_MODEL);
        for (ResourceLocation ring : RING_MODELS) {
            event.register(ring);
        }
    }

    @Override
    public void m_7392_(OrreryEntity orrery, float entityYaw, float partialTick,
                      PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Smooth time for the spin
        float age = orrery.f_19797_ + partialTick;
        Minecraft minecraft = Minecraft.m_91087_();

        pose.m_85836_();
        // Lifts everything to the centre. The matching pop comes after the ring loop.
        pose.m_85837_(0.0, CENTRE, 0.0);

        pose.m_85836_();
        // The hub takes the last SPIN entry, so SPIN needs one more entry than there are rings.
        // RING_MODELS needs exactly one entry per ring ordinal.
        pose.m_252781_(Axis.f_252436_.m_252977_(age * SPIN[4]));
        mesh(minecraft, HUB_MODEL, pose, buffers, packedLight);
        pose.m_85849_();

        // Each ring about the hub's vertical axis, each at its own rate.
        for (OrreryEntity.Ring ring : OrreryEntity.Ring.values()) {
            int reading = orrery.readingOf(ring);
            pose.m_85836_();

            // A ring with a reading is turned to its octant and tilted by its vertical part.
            if (OrreryEntity.hasReading(reading)) {
                float tilt;
                // A vertical part of 1 reads as upward, 2 as downward, and anything else as level.
                switch (OrreryEntity.verticalOf(reading)) {
                    case 1 -> tilt = TILT_UP;
                    case 2 -> tilt = TILT_DOWN;
                    default -> tilt = TILT_LEVEL;
                }
                // The order is octant turn, then tilt about the turned X, then spin. A ring with a
                // reading therefore spins within its tilted plane, while one without only spins.
                pose.m_252781_(Axis.f_252436_.m_252977_(OrreryEntity.octantDegrees(reading)));
                pose.m_252781_(Axis.f_252529_.m_252977_(tilt));
            }
            pose.m_252781_(Axis.f_252436_.m_252977_(age * SPIN[ring.ordinal()]));
            // A ring with a reading ignores world light and draws at the same fixed value as the
            // spear mesh.
            int light = OrreryEntity.hasReading(reading) ? 15728880 : packedLight;
            mesh(minecraft, RING_MODELS[ring.ordinal()], pose, buffers, light);
            pose.m_85849_();
        }

        pose.m_85849_();
        super.m_7392_(orrery, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * Render a single baked model
     *
     * @param minecraft the client instance
     * @param which the model to render
     * @param pose the current pose stack
     * @param buffers the buffer source
     * @param light the packed light value
     */
    private void mesh(Minecraft minecraft, ResourceLocation which, PoseStack pose,
                      MultiBufferSource buffers, int light) {
        BakedModel model = minecraft.m_91304_().getModel(which);
        // Draws with an empty stack and no overlay, so every part shares the one sheet buffer.
        minecraft.m_91291_().m_115189_(model, ItemStack.f_41583_, light, OverlayTexture.f_118083_, pose,
                buffers.m_6299_(Sheets.m_110790_()));
    }

    @Override
    public ResourceLocation m_5478_(OrreryEntity orrery) {
        return InventoryMenu.f_39692_;
    }
}
