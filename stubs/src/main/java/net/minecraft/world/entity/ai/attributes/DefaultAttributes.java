// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.DefaultAttributes (with Forge 47's mod entries): only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> MOD_SUPPLIERS = new HashMap<>();

    /** Host-internal: the map the launcher hands to EntityAttributeCreationEvent; LivingEntity reads its supplier here. */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> modSuppliers() { return MOD_SUPPLIERS; }

    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) { return MOD_SUPPLIERS.get(type); }
}
