// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BlockTags: only what Inkwright uses; not the real class.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Tag keys only: what the tags hold comes from data (MappedRegistry.bindTag). */
public final class BlockTags {
    /**
     * Fields with an id of the unnamed_ form carry no vanilla tag name, unlike the game, where
     * each of these keys names a vanilla block tag; vanilla data files never fill these keys, and
     * only data using that literal id could.
     */
    public static final TagKey<Block> f_13028_ = create(new ResourceLocation("minecraft", "unnamed_f_13028"));
    public static final TagKey<Block> f_13029_ = create(new ResourceLocation("minecraft", "sand"));
    public static final TagKey<Block> f_13030_ = create(new ResourceLocation("minecraft", "unnamed_f_13030"));
    public static final TagKey<Block> f_13031_ = create(new ResourceLocation("minecraft", "unnamed_f_13031"));
    public static final TagKey<Block> f_13032_ = create(new ResourceLocation("minecraft", "unnamed_f_13032"));
    public static final TagKey<Block> f_13035_ = create(new ResourceLocation("minecraft", "leaves"));
    public static final TagKey<Block> f_13036_ = create(new ResourceLocation("minecraft", "unnamed_f_13036"));
    public static final TagKey<Block> f_13038_ = create(new ResourceLocation("minecraft", "unnamed_f_13038"));
    public static final TagKey<Block> f_13039_ = create(new ResourceLocation("minecraft", "unnamed_f_13039"));
    public static final TagKey<Block> f_13041_ = create(new ResourceLocation("minecraft", "flowers"));
    public static final TagKey<Block> f_13043_ = create(new ResourceLocation("minecraft", "unnamed_f_13043"));
    public static final TagKey<Block> f_13047_ = create(new ResourceLocation("minecraft", "wooden_slabs"));
    public static final TagKey<Block> f_13055_ = create(new ResourceLocation("minecraft", "unnamed_f_13055"));
    public static final TagKey<Block> f_13061_ = create(new ResourceLocation("minecraft", "unnamed_f_13061"));
    public static final TagKey<Block> f_13062_ = create(new ResourceLocation("minecraft", "unnamed_f_13062"));
    public static final TagKey<Block> f_13068_ = create(new ResourceLocation("minecraft", "unnamed_f_13068"));
    public static final TagKey<Block> f_13070_ = create(new ResourceLocation("minecraft", "unnamed_f_13070"));
    public static final TagKey<Block> f_13073_ = create(new ResourceLocation("minecraft", "crops_like"));
    public static final TagKey<Block> f_13076_ = create(new ResourceLocation("minecraft", "crops"));
    public static final TagKey<Block> f_13077_ = create(new ResourceLocation("minecraft", "unnamed_f_13077"));
    public static final TagKey<Block> f_13087_ = create(new ResourceLocation("minecraft", "unnamed_f_13087"));
    public static final TagKey<Block> f_13088_ = create(new ResourceLocation("minecraft", "unnamed_f_13088"));
    public static final TagKey<Block> f_13089_ = create(new ResourceLocation("minecraft", "wool"));
    public static final TagKey<Block> f_13090_ = create(new ResourceLocation("minecraft", "planks"));
    public static final TagKey<Block> f_13091_ = create(new ResourceLocation("minecraft", "stone_bricks"));
    public static final TagKey<Block> f_13093_ = create(new ResourceLocation("minecraft", "buttons"));
    public static final TagKey<Block> f_13099_ = create(new ResourceLocation("minecraft", "unnamed_f_13099"));
    public static final TagKey<Block> f_13103_ = create(new ResourceLocation("minecraft", "doors"));
    public static final TagKey<Block> f_13104_ = create(new ResourceLocation("minecraft", "saplings"));
    public static final TagKey<Block> f_13105_ = create(new ResourceLocation("minecraft", "logs_that_burn"));
    public static final TagKey<Block> f_13106_ = create(new ResourceLocation("minecraft", "logs"));
    public static final TagKey<Block> f_144258_ = create(new ResourceLocation("minecraft", "unnamed_f_144258"));
    public static final TagKey<Block> f_144259_ = create(new ResourceLocation("minecraft", "unnamed_f_144259"));
    public static final TagKey<Block> f_144260_ = create(new ResourceLocation("minecraft", "unnamed_f_144260"));
    public static final TagKey<Block> f_144261_ = create(new ResourceLocation("minecraft", "unnamed_f_144261"));
    public static final TagKey<Block> f_144262_ = create(new ResourceLocation("minecraft", "unnamed_f_144262"));
    public static final TagKey<Block> f_144263_ = create(new ResourceLocation("minecraft", "unnamed_f_144263"));
    public static final TagKey<Block> f_144264_ = create(new ResourceLocation("minecraft", "unnamed_f_144264"));
    public static final TagKey<Block> f_144265_ = create(new ResourceLocation("minecraft", "unnamed_f_144265"));
    public static final TagKey<Block> f_144266_ = create(new ResourceLocation("minecraft", "unnamed_f_144266"));
    public static final TagKey<Block> f_144267_ = create(new ResourceLocation("minecraft", "unnamed_f_144267"));
    public static final TagKey<Block> f_144274_ = create(new ResourceLocation("minecraft", "snow"));
    public static final TagKey<Block> f_144279_ = create(new ResourceLocation("minecraft", "dirt"));
    public static final TagKey<Block> f_144280_ = create(new ResourceLocation("minecraft", "mineable/axe"));
    public static final TagKey<Block> f_144282_ = create(new ResourceLocation("minecraft", "mineable/pickaxe"));
    public static final TagKey<Block> f_198156_ = create(new ResourceLocation("minecraft", "unnamed_f_198156"));
    public static final TagKey<Block> f_215838_ = create(new ResourceLocation("minecraft", "unnamed_f_215838"));
    public static final TagKey<Block> f_260523_ = create(new ResourceLocation("minecraft", "unnamed_f_260523"));
    public static final TagKey<Block> f_278394_ = create(new ResourceLocation("minecraft", "unnamed_f_278394"));

    private BlockTags() {
    }

    private static TagKey<Block> create(ResourceLocation id) {
        return TagKey.m_203882_(Registries.f_256747_, id);
    }
}
