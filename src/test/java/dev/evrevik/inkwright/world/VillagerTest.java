/*
 * Reads the trades registered for the limbwright and scrivener professions out of
 * VillagerTrades.f_35627_, turns every listing of one level into an offer with offers, and checks
 * the items, counts and order. Each test calls Play.game() before any lookup, so the game is
 * running when the table is read. Offers are built from a fresh villager and a fresh random
 * source, so a priced trade is checked against a range rather than a single number.
 */
package dev.evrevik.inkwright.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.item.SpellBookItem;
import dev.evrevik.inkwright.common.registry.LimbwrightRegistry;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.registry.ScrivenerRegistry;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.route.FigurePick;
import dev.evrevik.inkwright.common.spell.route.FigureRoutes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;

import org.junit.jupiter.api.Test;

/** The scrivener's and the limbwright's trades, as the host gathered them for its villagers at server start. */
class VillagerTest {

	/**
	 * Builds a throwaway villager in the player's level to act as the trader and asks every
	 * listing for the profession at this level for an offer, in the order the table holds them, so
	 * an index always picks the same listing. A listing that returns null leaves a null in the
	 * list. If the profession has no trades at this level, the second get returns null and the
	 * loop throws.
	 */
	static List<MerchantOffer> offers(VillagerProfession profession, int level) {
		Villager trader = EntityType.f_20492_.m_20615_(Play.game().player.m_284548_());
		RandomSource random = RandomSource.m_216327_();
		List<MerchantOffer> offers = new ArrayList<>();
		for (VillagerTrades.ItemListing listing : VillagerTrades.f_35627_.get(profession).get(level)) {
			offers.add(listing.m_213663_(trader, random));
		}
		return offers;
	}

	@Test
	void theLimbwrightSellsLimbPartsAndBuysSeveredLimbs() {
		Play.game();
		List<MerchantOffer> novice = offers(LimbwrightRegistry.LIMBWRIGHT.get(), 1);
		// There are three level-1 listings: index 0 sells the socket cuff and index 2 buys a
		// severed limb; the middle one is not checked.
		assertEquals(3, novice.size());
		assertSame(LimbwrightRegistry.BRONZE_SOCKET_CUFF.get(), novice.get(0).result().m_41720_());
		assertEquals(3, novice.get(0).costA().m_41613_(), "the cuff costs 3 emeralds");
		// In a buying trade the severed limb is what the villager is paid with (costA), and only
		// the count of the result, 5, is checked.
		assertSame(ModItems.SEVERED_LIMB.get(), novice.get(2).costA().m_41720_());
		assertEquals(5, novice.get(2).result().m_41613_(), "a severed limb fetches 5 emeralds");
		List<MerchantOffer> master = offers(LimbwrightRegistry.LIMBWRIGHT.get(), 5);
		assertSame(LimbwrightRegistry.WROUGHT_ARM.get(), master.get(0).result().m_41720_());
	}

	@Test
	void theScrivenerSellsFigureBooksForEmeraldsAndABook() {
		Play.game();
		List<MerchantOffer> novice = offers(ScrivenerRegistry.SCRIVENER.get(), 1);
		assertEquals(2, novice.size());
		MerchantOffer book = novice.get(0);
		assertNotNull(book, "a first-tier book on the TRADE route");
		assertSame(Items.f_42616_, book.costA().m_41720_());
		// The random source is new on each run, so the price can be any value from 5 to 9; both
		// bounds are inclusive.
		assertTrue(book.costA().m_41613_() >= 5 && book.costA().m_41613_() <= 9, "priced 5 to 9: " + book.costA().m_41613_());
		assertSame(Items.f_42517_, book.costB().m_41720_());
		assertTrue(!book.result().m_41619_());
		// Index 1 of level 2 is the buying trade, and only its result count is checked.
		MerchantOffer buys = offers(ScrivenerRegistry.SCRIVENER.get(), 2).get(1);
		assertEquals(2, buys.result().m_41613_(), "the scrivener pays 2 emeralds for a figure book");
	}

	@Test
	void anExpertScrivenerStocksFiguresFromOtherRoutesOfTiersOneToThree() {
		Play.game();
		// Level 4 yields exactly two listings, and the loop checks each one the same way.
		List<MerchantOffer> expert = offers(ScrivenerRegistry.SCRIVENER.get(), 4);
		assertEquals(2, expert.size());
		for (MerchantOffer offer : expert) {
			assertNotNull(offer, "a level-4 listing makes an offer");
			// If an offer's result is not a SpellBookItem, this cast throws ClassCastException and
			// the test fails.
			Spell figure = ((SpellBookItem) offer.result().m_41720_()).spell();
			// The value FigureRoutes.figures() holds for a figure id gives the route name through
			// second().
			assertEquals("TRADE", FigureRoutes.figures().get(figure.id()).second(), figure.id() + " is stocked by trade");
			assertTrue(Set.of("I", "II", "III").contains(FigurePick.tier(figure)), figure.id() + " is of tier I to III");
		}
	}
}
