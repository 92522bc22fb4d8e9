package dev.evrevik.inkwright.common.entity.serpent;

import net.minecraft.world.item.Item;

/**
 * The Cinder Warden's heart, one of the Magma Serpent's spoils. It is a plain item; its fire
 * resistance and rarity come from the properties {@link CinderWardenSpoils} gives it.
 */
public class CinderHeartItem extends Item {

    public CinderHeartItem(Item.Properties properties) {
        super(properties);
    }
}
