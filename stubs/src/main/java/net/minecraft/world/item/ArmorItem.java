// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ArmorItem: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    protected final ArmorMaterial material;
    protected final Type type;

    /**
     * Unlike Minecraft, no armor, toughness or knockback-resistance modifiers are built, so
     * default attribute modifiers stay empty.
     */
    public ArmorItem(ArmorMaterial material, Type type, Item.Properties properties) {
        super(properties.defaultDurability(material.m_266425_(type)));
        this.material = material;
        this.type = type;
    }

    public ArmorMaterial material() {
        return material;
    }

    public Type type() {
        return type;
    }

    public enum Type {
        HELMET(net.minecraft.world.entity.EquipmentSlot.HEAD), CHESTPLATE(net.minecraft.world.entity.EquipmentSlot.CHEST),
        LEGGINGS(net.minecraft.world.entity.EquipmentSlot.LEGS), BOOTS(net.minecraft.world.entity.EquipmentSlot.FEET);

        private final net.minecraft.world.entity.EquipmentSlot slot;

        Type(net.minecraft.world.entity.EquipmentSlot slot) {
            this.slot = slot;
        }

        public net.minecraft.world.entity.EquipmentSlot m_266308_() {
            return slot;
        }
    }
}
