/*
 * A block item for the trophy that, on the client only, passes its item extension consumer to
 * CinderWardenTrophyClient.attach, which sets up how the item is drawn.
 */
package dev.evrevik.inkwright.common.entity.serpent;

import dev.evrevik.inkwright.client.render.serpent.CinderWardenTrophyClient;

import java.util.function.Consumer;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

public final class CinderWardenTrophyItem extends BlockItem {

    public CinderWardenTrophyItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The client class is only reached inside the inner lambda, which runs only on
        // Dist.CLIENT.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CinderWardenTrophyClient.attach(consumer));
    }
}
