// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CreativeModeTabs: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> f_256731_ = key("f_256731_");
    public static final ResourceKey<CreativeModeTab> f_256776_ = key("f_256776_");
    public static final ResourceKey<CreativeModeTab> f_256791_ = key("f_256791_");
    public static final ResourceKey<CreativeModeTab> f_256797_ = key("f_256797_");
    public static final ResourceKey<CreativeModeTab> f_256869_ = key("f_256869_");
    public static final ResourceKey<CreativeModeTab> f_256968_ = key("f_256968_");

    /**
     * Paths reuse the field names, so these keys differ from Minecraft's own tab ids.
     */
    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation("minecraft", name));
    }
}
