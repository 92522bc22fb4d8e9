/*
 * A plain item with no behavior beyond the base item class.
 */
package dev.evrevik.inkwright.common.item;

import net.minecraft.world.item.Item;

public class InkItem extends Item {

    public InkItem(Properties properties) {
        super(properties);
    }
}
