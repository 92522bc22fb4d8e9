package dev.evrevik.inkwright.client.render.entity;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.look.GroundDecals;
import dev.evrevik.inkwright.common.entity.SeveredLimbEntity;
import dev.evrevik.inkwright.common.injury.Limb;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A severed limb: a single box in the owner's skin, with its overlay layer, lying on the ground in a spreading
 * pool of blood.
 */
public class SeveredLimbRenderer extends EntityRenderer<SeveredLimbEntity> {

    /** Base and overlay texture origins, indexed by {@link Limb#ordinal()}, following the player skin layout. */
    private static final int[][] UV = {{32, 48, 48, 48}, {40, 16, 40, 32}, {16, 48, 0, 48}, {0, 16, 0, 32}};

    /** How much the overlay box is inflated over the base box. */
    private static final float OVERLAY_INFLATE = 0.25f;

    /** Lift of the limb's centre above the entity position at rest. */
    private static final double REST_HEIGHT = 0.140_625;

    /** Maximum yaw scatter of a limb, either way. */
    private static final float SCATTER_DEGREES = 45f;

    /**
     * Skins fetched for owners who are not in the tab list, keyed by owner. Concurrent because the fetch callback
     * may run off the render thread.
     */
    private static final Map<UUID, ResourceLocation> FETCHED = new ConcurrentHashMap<>();

    /** Owners with a fetch already started, so each player is requested only once. */
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

    /** Boxes indexed by [limb][slim]; non-arm limbs share the wide box for both. */
    private final ModelPart[][] parts = new ModelPart[Limb.values().length][2];

    public SeveredLimbRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Arms get a separate slim box. Other limbs reuse the wide part in slot 1, so no slot is
        // ever null.
        this.f_114477_ = 0.2f;
        for (Limb limb : Limb.values()) {
            ModelPart wide = ctx.m_174023_(layerFor(limb, false));
            parts[limb.ordinal()][0] = wide;
            parts[limb.ordinal()][1] = limb.isArm() ? ctx.m_174023_(layerFor(limb, true)) : wide;
        }
    }

    /** One layer per limb, with a slim variant for arms. */
    public static ModelLayerLocation layerFor(Limb limb, boolean slim) {
        // Locale.ROOT keeps the layer name the same under any default locale. The "_slim" suffix
        // applies only to arms, so asking for a slim leg gives the wide leg's layer.
        String name = "severed_" + limb.name().toLowerCase(Locale.ROOT) + (slim && limb.isArm() ? "_slim" : "");
        return new ModelLayerLocation(new ResourceLocation("inkwright", name), "main");
    }

    /** A 12-pixel-long box, three pixels wide for slim arms and four otherwise. */
    public static LayerDefinition buildLayer(Limb limb, boolean slim) {
        // Indexed by ordinal, so adding or reordering Limb constants means updating UV to match.
        int[] uv = UV[limb.ordinal()];
        // The box is centred on the part origin: a slim arm spans -1.5 to 1.5 pixels across, a
        // wide one -2 to 2.
        float width = limb.isArm() && slim ? 3f : 4f;
        MeshDefinition mesh = new MeshDefinition();
        mesh.m_171576_().m_171599_("limb",
                CubeListBuilder.m_171558_()
                        // The base box, then the skin's overlay layer on a slightly inflated copy of it.
                        .m_171514_(uv[0], uv[1]).m_171481_(-width / 2f, -6f, -2f, width, 12f, 4f)
                        .m_171514_(uv[2], uv[3])
                        .m_171488_(-width / 2f, -6f, -2f, width, 12f, 4f,
                                new CubeDeformation(OVERLAY_INFLATE)),
                PartPose.f_171404_);
        // 64 by 64 matches the player skin texture the UV origins index into.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_7392_(SeveredLimbEntity entity, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource bufferSource, int light) {
        Limb limb = entity.limb();
        ModelPart part = parts[limb.ordinal()][entity.slim() && limb.isArm() ? 1 : 0];
        pose.m_85836_();
        // Lift, turn by yaw plus scatter, flip into model space and lay the limb flat.
        pose.m_85837_(0, REST_HEIGHT, 0);
        // The scatter is added to the entity's own yaw, so limbs sharing a yaw still land at
        // different angles.
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - entity.m_146908_() - scatterOf(entity)));
        // Flips model space, where y grows downward, into world orientation before laying the limb
        // flat.
        pose.m_85841_(-1f, -1f, 1f);
        pose.m_252781_(Axis.f_252529_.m_252977_(-90f));
        part.m_104301_(pose, bufferSource.m_6299_(RenderType.m_110473_(m_5478_(entity))),
                light, OverlayTexture.f_118083_);
        // Popped before the pool is drawn, so the blood is not turned, flipped or tipped with the
        // limb.
        pose.m_85849_();
        pool(entity, partialTick, pose, bufferSource);
        super.m_7392_(entity, yaw, partialTick, pose, bufferSource, light);
    }

    /** A pool of blood at the limb's position, spreading over its first two seconds. */
    private static void pool(SeveredLimbEntity entity, float partialTick, PoseStack pose, MultiBufferSource bufferSource) {
        Vec3 at = entity.m_20318_(partialTick);
        // Derived from the UUID, so the pool's shape and turn stay the same on every frame.
        long seed = entity.m_20148_().getLeastSignificantBits() ^ entity.m_20148_().getMostSignificantBits();
        // Eased out, so the pool spreads fast and then slows.
        float settle = Math.min(1f, (entity.f_19797_ + partialTick) / 40f);
        settle = 1f - (1f - settle) * (1f - settle);
        pose.m_85836_();
        // Undoes the entity offset so the pool is placed by its world position `at`.
        pose.m_85837_(-at.f_82479_, -at.f_82480_, -at.f_82481_);
        GroundDecals.laid(pose, bufferSource, GroundDecals.pick(GroundDecals.BLOOD, seed),
                at, new Vec3(0, 1, 0), 0.22f + 0.33f * settle,
                ((seed >>> 16) & 0xffff) / 65535f * 360f, 0.9f, 0.9f, 0.9f, 0.95f, seed);
        pose.m_85849_();
    }

    /** Stable per limb, so every limb doesn't land at the same angle. */
    private static float scatterOf(SeveredLimbEntity entity) {
        int hash = entity.m_20148_().hashCode();
        // The low eight bits map onto ±45 degrees: 0 gives -45, 255 gives +45 and 128 gives about
        // +0.2.
        return ((hash & 0xff) / 255f - 0.5f) * 2f * SCATTER_DEGREES;
    }

    @Override
    public ResourceLocation m_5478_(SeveredLimbEntity entity) {
        UUID owner = entity.ownerId();
        // With no owner there is nothing to look up or fetch.
        if (owner == null) {
            return DefaultPlayerSkin.m_118626_();
        }
        // The tab list already knows the owner's skin when they are in it.
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        if (connection != null) {
            PlayerInfo info = connection.m_104949_(owner);
            if (info != null) {
                return info.m_105337_();
            }
        }
        // Otherwise fetch the skin by name, using the default skin until it arrives.
        ResourceLocation fetched = FETCHED.get(owner);
        if (fetched != null) {
            return fetched;
        }
        beginFetch(owner, entity.ownerName());
        return DefaultPlayerSkin.m_118627_(owner);
    }

    /**
     * Starts fetching an owner's skin by profile; needs the owner's name. The result lands in {@link #FETCHED},
     * which is checked again each frame.
     */
    private static void beginFetch(UUID owner, String name) {
        // Without a name, no fetch is made and the default skin stays. PENDING is never cleared,
        // so a fetch that yields no skin is not retried.
        if (name == null || name.isEmpty() || !PENDING.add(owner)) {
            return;
        }
        SkullBlockEntity.m_155738_(new GameProfile(owner, name),
                profile -> Minecraft.m_91087_().m_91109_().m_118817_(profile, (type, location, texture) -> {
                    // Only the skin is kept; any other texture the profile carries is ignored.
                    if (type == MinecraftProfileTexture.Type.SKIN) {
                        FETCHED.put(owner, location);
                    }
                }, true));
    }
}
