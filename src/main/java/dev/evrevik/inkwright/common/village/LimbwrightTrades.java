/*
 * Adds the limbwright profession's trades whenever the villager trade table is built, and leaves
 * every other profession's event untouched. Each level from 1 to 5 gets its own fixed listings.
 * Levels 1 and 4 also buy severed limbs.
 */
package dev.evrevik.inkwright.common.village;

import dev.evrevik.inkwright.common.registry.LimbwrightRegistry;
import dev.evrevik.inkwright.common.registry.ModItems;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.BasicItemListing;
import net.minecraftforge.event.village.VillagerTradesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "inkwright")
public final class LimbwrightTrades {

	private LimbwrightTrades() {}

	/**
	 * Count of the payment item the villager gives for one severed limb at level 1. The level 4
	 * listing pays LIMB_PRICE_EXPERT (8) for the same limb instead.
	 */
	public static final int LIMB_PRICE = 5;
	public static final int LIMB_PRICE_EXPERT = 8;

	@SubscribeEvent
	public static void onVillagerTrades(VillagerTradesEvent event) {
		// The profession is compared by identity with the registered limbwright object.
		if (event.getType() != LimbwrightRegistry.LIMBWRIGHT.get()) {
			return;
		}

		// The int-first BasicItemListing form sells the stack for that many emeralds. The later
		// arguments are 12 uses, 2 villager xp and a 0.05 price multiplier.
		event.getTrades().get(1).add(new BasicItemListing(
				3, new ItemStack(LimbwrightRegistry.BRONZE_SOCKET_CUFF.get()), 12, 2, 0.05f));
		event.getTrades().get(1).add(new BasicItemListing(
				2, new ItemStack(LimbwrightRegistry.SINEW_BINDING.get()), 12, 2, 0.05f));
		// The two-stack form is a purchase: the villager takes one severed limb and pays
		// LIMB_PRICE of the payment item, for 16 uses and 4 xp.
		event.getTrades().get(1).add(new BasicItemListing(
				new ItemStack(ModItems.SEVERED_LIMB.get()),
				new ItemStack(Items.f_42616_, LIMB_PRICE), 16, 4, 0.05f));

		event.getTrades().get(2).add(new BasicItemListing(
				6, new ItemStack(LimbwrightRegistry.ARTICULATED_FRAME_ARM.get()), 8, 8, 0.05f));
		event.getTrades().get(2).add(new BasicItemListing(
				6, new ItemStack(LimbwrightRegistry.ARTICULATED_FRAME_LEG.get()), 8, 8, 0.05f));

		event.getTrades().get(3).add(new BasicItemListing(
				8, new ItemStack(LimbwrightRegistry.WROUGHT_HAND.get()), 8, 12, 0.05f));
		event.getTrades().get(3).add(new BasicItemListing(
				8, new ItemStack(LimbwrightRegistry.WROUGHT_FOOT.get()), 8, 12, 0.05f));

		// Level 4 offers the cuff and binding again, cheaper than at level 1 (2 instead of 3, 1
		// instead of 2) and with 16 uses instead of 12.
		event.getTrades().get(4).add(new BasicItemListing(
				2, new ItemStack(LimbwrightRegistry.BRONZE_SOCKET_CUFF.get()), 16, 15, 0.05f));
		event.getTrades().get(4).add(new BasicItemListing(
				1, new ItemStack(LimbwrightRegistry.SINEW_BINDING.get()), 16, 15, 0.05f));
		event.getTrades().get(4).add(new BasicItemListing(
				new ItemStack(ModItems.SEVERED_LIMB.get()),
				new ItemStack(Items.f_42616_, LIMB_PRICE_EXPERT), 16, 15, 0.05f));

		// The top-level arm and leg cost 24 each but allow only 3 uses, with 30 xp.
		event.getTrades().get(5).add(new BasicItemListing(
				24, new ItemStack(LimbwrightRegistry.WROUGHT_ARM.get()), 3, 30, 0.05f));
		event.getTrades().get(5).add(new BasicItemListing(
				24, new ItemStack(LimbwrightRegistry.WROUGHT_LEG.get()), 3, 30, 0.05f));
	}

}
