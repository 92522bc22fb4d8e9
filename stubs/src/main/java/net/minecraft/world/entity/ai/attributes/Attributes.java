// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.Attributes: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Attributes {
    public static final Attribute f_22276_ = register("f_22276_", new RangedAttribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0).m_22084_(true));
    public static final Attribute f_22277_ = register("f_22277_", new RangedAttribute("attribute.name.generic.follow_range", 32.0, 0.0, 2048.0));
    public static final Attribute f_22278_ = register("f_22278_", new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0));
    public static final Attribute f_22279_ = register("f_22279_", new RangedAttribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0).m_22084_(true));
    public static final Attribute f_22280_ = register("f_22280_", new RangedAttribute("attribute.name.generic.flying_speed", 0.4, 0.0, 1024.0).m_22084_(true));
    public static final Attribute f_22281_ = register("f_22281_", new RangedAttribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0));
    public static final Attribute f_22282_ = register("f_22282_", new RangedAttribute("attribute.name.generic.attack_knockback", 0.0, 0.0, 5.0));
    public static final Attribute f_22283_ = register("f_22283_", new RangedAttribute("attribute.name.generic.attack_speed", 4.0, 0.0, 1024.0).m_22084_(true));
    public static final Attribute f_22284_ = register("f_22284_", new RangedAttribute("attribute.name.generic.armor", 0.0, 0.0, 30.0).m_22084_(true));
    public static final Attribute f_22285_ = register("f_22285_", new RangedAttribute("attribute.name.generic.armor_toughness", 0.0, 0.0, 20.0).m_22084_(true));
    public static final Attribute f_22286_ = register("f_22286_", new RangedAttribute("attribute.name.generic.luck", 0.0, -1024.0, 1024.0).m_22084_(true));

    /**
     * Each attribute is registered under its field name, such as minecraft:f_22276_, whereas
     * Minecraft registers them under names like minecraft:generic.max_health.
     */
    @SuppressWarnings("unchecked")
    private static Attribute register(String name, Attribute attribute) {
        ((MappedRegistry<Attribute>) (Object) BuiltInRegistries.f_256951_).registerValue(new ResourceLocation("minecraft", name), attribute);
        return attribute;
    }
}
