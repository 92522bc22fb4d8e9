/*
 * Builds and caches render types for textured rig and weapon surfaces, each keyed by an id that
 * names a folder of texture maps. surface returns the mod-shader type only when ownShader holds,
 * and otherwise falls back to a vanilla type that uses the base-color map alone. gpuSurface and
 * weaponSurface always build mod-shader types, bound to the shaders held by GpuRigMesh and
 * ForgedWeaponRenderer. Each shader is read through a supplier when the type is set up, so a
 * shader assigned after a type was cached is still the one used.
 */
package dev.evrevik.inkwright.client.render.rig;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.evrevik.inkwright.client.render.ShaderPacks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Render types for rig and weapon surfaces drawn with the mod's own shaders. The base-color map
 * fills the first three texture slots and the metallic-roughness map the fourth; the GPU rig and
 * weapon types add the normal map as a fifth.
 */
public final class AuctioneerMaterial extends RenderType {
    /**
     * Set from outside this class. While it is null, surface never builds the mod-shader type, and
     * the shader state of cached types reads this field anew each time they are set up.
     */
    static ShaderInstance shader;

    /**
     * Cache for surface, filled one id at a time by createSurface. An entry stays for the rest of
     * the session once built.
     */
    private static final Map<String, RenderType> TYPES = new HashMap<>();
    /**
     * Builds the non-GPU surface type for one id: the texture list repeats the base-color map
     * three times before the metallic-roughness map, with mipmapping off for all four. It passes 1
     * << 18, that is 262144, in the place where the GPU and weapon types pass 256.
     */
    private static RenderType createSurface(String id) {
        ResourceLocation color = new ResourceLocation("inkwright", "textures/entity/" + id + "/base_color.png");
        ResourceLocation mr = new ResourceLocation("inkwright", "textures/entity/" + id + "/metallic_roughness.png");
        return RenderType.m_173215_("rig_material_" + id, DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES,
                1 << 18, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new ShaderStateShard(() -> shader))
                        .m_173290_(MultiTextureStateShard.m_173127_()
                                .m_173132_(color, true, false).m_173132_(color, true, false)
                                .m_173132_(color, true, false).m_173132_(mr, true, false).m_173131_())
                        .m_110661_(RenderStateShard.f_110110_)
                        .m_110671_(RenderType.f_110152_)
                        .m_110677_(RenderStateShard.f_110154_).m_110691_(true));
    }

    // GPU skinning: same four maps, fifth sampler for the normal map.
    private static final Map<String, RenderType> GPU_TYPES = new HashMap<>();
    static RenderType gpuSurface(String id) {
        // Built once per id and then reused. The mipmap flag comes from RigAssets.mipmapped for
        // that id and applies to all five maps, while the other two builders pass false. The
        // spirit_gpu_ name prefix keeps these types apart from the rig_material_ ones built for
        // the same id.
        return GPU_TYPES.computeIfAbsent(id, key -> {
            ResourceLocation color = new ResourceLocation("inkwright", "textures/entity/" + key + "/base_color.png");
            ResourceLocation mr = new ResourceLocation("inkwright", "textures/entity/" + key + "/metallic_roughness.png");
            ResourceLocation normal = new ResourceLocation("inkwright", "textures/entity/" + key + "/normal.png");
            final boolean mip = RigAssets.mipmapped(key);
            return RenderType.m_173215_("spirit_gpu_" + key, DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.TRIANGLES, 256, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new ShaderStateShard(() -> GpuRigMesh.shader))
                            .m_173290_(MultiTextureStateShard.m_173127_()
                            .m_173132_(color, true, mip).m_173132_(color, true, mip)
                            .m_173132_(color, true, mip).m_173132_(mr, true, mip)
                            .m_173132_(normal, true, mip).m_173131_())
                            .m_110661_(RenderStateShard.f_110110_)
                            .m_110671_(RenderType.f_110152_)
                            .m_110677_(RenderStateShard.f_110154_)
                            .m_110691_(false));
        });
    }

    // Forged weapons bind the weapon shader with five samplers, the last being the normal map.
    private static final Map<String, RenderType> WEAPONS = new HashMap<>();
    static RenderType weaponSurface(String id) {
        // Cached per id like the GPU types. Textures come from the weapons folder rather than the
        // entity folder: base color in the first three slots, then metallic-roughness, then
        // normal, none of them mipmapped.
        return WEAPONS.computeIfAbsent(id, key -> {
            ResourceLocation base = new ResourceLocation("inkwright", "textures/weapons/" + key + "/base_color.png");
            return RenderType.m_173215_("weapon_" + key, DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.TRIANGLES, 256, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new ShaderStateShard(() -> ForgedWeaponRenderer.shader))
                            .m_173290_(MultiTextureStateShard.m_173127_()
                                    .m_173132_(base, true, false).m_173132_(base, true, false)
                                    .m_173132_(base, true, false)
                                    .m_173132_(new ResourceLocation("inkwright", "textures/weapons/" + key + "/metallic_roughness.png"), true, false)
                                    .m_173132_(new ResourceLocation("inkwright", "textures/weapons/" + key + "/normal.png"), true, false).m_173131_())
                            .m_110661_(RenderStateShard.f_110110_)
                            .m_110671_(RenderType.f_110152_)
                            .m_110677_(RenderStateShard.f_110154_)
                            .m_110691_(false));
        });
    }

    private AuctioneerMaterial(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                               boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }

    /**
     * The mod's own shader is used only when it is loaded and no shader pack is active.
     */
    static boolean ownShader() {
        // For example, a loaded shader while a shader pack is running gives false, so surface
        // falls back to the vanilla type.
        return shader != null && !ShaderPacks.isActive();
    }

    /**
     * The vanilla type returned when ownShader is false is never stored in TYPES, so after a
     * shader pack is switched off the next call builds and caches the mod-shader type.
     */
    static RenderType surface(String id) {
        return !ownShader()
                ? RenderType.m_110458_(new ResourceLocation("inkwright", "textures/entity/" + id + "/base_color.png"))
                : TYPES.computeIfAbsent(id, AuctioneerMaterial::createSurface);
    }
}
