// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.SwordItem: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

/**
 * Only keeps damage and speed for the main-hand modifiers; the game's sword also wears down on
 * hits and block breaks, which does not happen here.
 */
public class SwordItem extends TieredItem {
    private final float attackDamage;
    private final float attackSpeed;

    public SwordItem(Tier tier, int damage, float speed, Item.Properties properties) {
        super(tier, properties);
        this.attackDamage = damage + tier.attackDamageBonus();
        this.attackSpeed = speed;
    }

    public float damage() {
        return attackDamage;
    }

    @Override
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> defaultAttributeModifiers(net.minecraft.world.entity.EquipmentSlot slot) {
        if (slot != net.minecraft.world.entity.EquipmentSlot.MAINHAND) return super.defaultAttributeModifiers(slot);
        return com.google.common.collect.ImmutableMultimap.of(
                net.minecraft.world.entity.ai.attributes.Attributes.f_22281_, new net.minecraft.world.entity.ai.attributes.AttributeModifier(f_41374_, "Weapon modifier", attackDamage, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION),
                net.minecraft.world.entity.ai.attributes.Attributes.f_22283_, new net.minecraft.world.entity.ai.attributes.AttributeModifier(f_41375_, "Weapon modifier", attackSpeed, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION));
    }
}
