// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.VillagerTrades: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.npc;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.MerchantOffer;

public class VillagerTrades {
    /** TRADES: each profession's listings by level (1 to 5), as the host's trading manager filled them. */
    public static final java.util.Map<VillagerProfession, it.unimi.dsi.fastutil.ints.Int2ObjectMap<ItemListing[]>> f_35627_ = new java.util.HashMap<>();

    public interface ItemListing {
        MerchantOffer m_213663_(Entity trader, RandomSource random);
    }
}
