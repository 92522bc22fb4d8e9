/*
 * Fills the scrivener's trade levels with spell-book offers, plus two level 2 listings in which
 * the villager buys a book. BookOffer chooses its book each time an offer is generated: stock
 * filters FigureRoutes entries by a route predicate and a tier set. BuyOffer picks from every
 * spell in ModSpells. Either listing returns null when it cannot produce a book.
 */
package dev.evrevik.inkwright.common.village;

import dev.evrevik.inkwright.common.forge.HephaestusContent;
import dev.evrevik.inkwright.common.registry.ScrivenerRegistry;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.route.FigurePick;
import dev.evrevik.inkwright.common.spell.route.FigureRoutes;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraftforge.event.village.VillagerTradesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "inkwright")
public final class ScrivenerTrades {

	private ScrivenerTrades() {}

	/**
	 * Route marker. Entries whose main route equals it feed levels 1, 2, 3 and 5; entries whose
	 * second route equals it feed level 4.
	 */
	public static final String TRADE = "TRADE";

	@SubscribeEvent
	public static void onVillagerTrades(VillagerTradesEvent event) {
		if (event.getType() != ScrivenerRegistry.SCRIVENER.get()) {
			return;
		}

		final Predicate<FigureRoutes.Entry> sold = e -> TRADE.equals(e.main());

		final Predicate<FigureRoutes.Entry> stocked = e -> TRADE.equals(e.second());

		final Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = event.getTrades();

		// Two identical listings give level 1 two separate random draws from the same pool.
		for (int i = 0; i < 2; i++) {
			trades.get(1).add(new BookOffer(sold, Set.of("I"), 5, 9, false, 2));
		}

		trades.get(2).add(new BookOffer(sold, Set.of("I"), 5, 9, false, 5));
		trades.get(2).add(new BuyOffer());
		trades.get(2).add(new BuyOffer());

		for (int i = 0; i < 2; i++) {
			trades.get(3).add(new BookOffer(sold, Set.of("II"), 12, 18, false, 10));
			trades.get(4).add(new BookOffer(stocked, Set.of("I", "II", "III"), 15, 24, false, 15));
			// Level 5 sells tier IV at a fixed 30, because min equals max. Its second cost is the
			// weft item instead of the usual one.
			trades.get(5).add(new BookOffer(sold, Set.of("IV"), 30, 30, true, 30));
		}
	}

	/** Spells on a matching route whose tier is listed; falls back to the whole route when none fit. */
	public static List<ResourceLocation> stock(Predicate<FigureRoutes.Entry> which, Set<String> tiers) {
		// The route list is rebuilt on every call, so stock always reflects the current
		// FigureRoutes and ModSpells contents.
		final List<ResourceLocation> onRoute = FigureRoutes.matching(which);
		final List<ResourceLocation> fit = new ArrayList<>();
		for (ResourceLocation id : onRoute) {
			final Spell spell = ModSpells.byId(id);
			// Ids with no registered spell never enter fit, but they stay in onRoute and so can
			// come back through the fallback.
			if (spell != null && tiers.contains(FigurePick.tier(spell))) {
				fit.add(id);
			}
		}
		// The result is empty only when no route entry matches at all. Example: a route holding
		// only tier II spells, asked for {"I"}, leaves fit empty, so the whole route is returned
		// and a tier II book can appear at level 1.
		return fit.isEmpty() ? onRoute : fit;
	}

	/**
	 * min and max bound the payment count inclusively, weft picks the second cost, and xp is the
	 * villager xp the offer grants.
	 */
	public record BookOffer(Predicate<FigureRoutes.Entry> which, Set<String> tiers, int min, int max, boolean weft, int xp)
			implements VillagerTrades.ItemListing {

		@Override
		public @Nullable MerchantOffer m_213663_(Entity trader, RandomSource random) {
			// Returning null when the pool is empty means the listing contributes no offer.
			final List<ResourceLocation> ids = stock(which, tiers);
			if (ids.isEmpty()) {
				return null;
			}

			// A uniformly random id from the pool is turned into a book stack; a stack that fails
			// the check below also yields no offer.
			final net.minecraft.world.item.ItemStack book = FigurePick.bookOf(ids.get(random.m_188503_(ids.size())));
			if (book.m_41619_()) {
				return null;
			}

			// The bound max - min + 1 makes max reachable. For min 12 and max 18 the bound is 7,
			// giving prices 12 to 18.
			final int price = min + random.m_188503_(max - min + 1);
			final net.minecraft.world.item.ItemStack second =
					weft ? new net.minecraft.world.item.ItemStack(HephaestusContent.WEFT.get())
							: new net.minecraft.world.item.ItemStack(Items.f_42517_);
			// Each book offer allows 3 uses at a 0.05 price multiplier.
			return new MerchantOffer(new net.minecraft.world.item.ItemStack(Items.f_42616_, price),
					second, book, 3, xp, 0.05f);
		}
	}

	public record BuyOffer() implements VillagerTrades.ItemListing {

		@Override
		public @Nullable MerchantOffer m_213663_(Entity trader, RandomSource random) {
			// The key set is copied into a list so it can be indexed randomly.
			final List<ResourceLocation> ids = new ArrayList<>(ModSpells.all().keySet());
			if (ids.isEmpty()) {
				return null;
			}

			final net.minecraft.world.item.ItemStack book =
					FigurePick.bookOf(ids.get(random.m_188503_(ids.size())));
			// The villager takes the book and pays 2 of the payment item, for 4 uses and 5 xp.
			return book.m_41619_() ? null
					: new MerchantOffer(book, new net.minecraft.world.item.ItemStack(Items.f_42616_, 2),
							4, 5, 0.05f);
		}
	}

}
