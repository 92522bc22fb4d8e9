/*
 * Files and revokes articles along a player's path. A deed is used from the main hand, sneaking to
 * revoke, and after twelve ticks a FileStrokesPacket carries the drawn seal to the server.
 * Filing.pattern supplies the correct seal. After each step the tests check the Articles
 * capability, the deed's count and the player's max health. A cast outside an article's terms is
 * shown to break it and mark it forsworn, after which its deed is refused.
 */
package dev.evrevik.inkwright.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.article.Article;
import dev.evrevik.inkwright.common.article.Articles;
import dev.evrevik.inkwright.common.article.Filing;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.network.FileStrokesPacket;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Articles: filed and revoked by drawing the seal of a deed held in hand. */
class ArticleTest {

	@AfterEach
	void tidy() {
		Wright.tidy();
	}

	/**
	 * Puts a fresh deed for the article in the main hand, sets sneaking and uses it. It returns
	 * that stack so callers can check whether the stack was consumed or kept.
	 */
	private static ItemStack deed(ServerPlayer player, Article article, boolean sneaking) {
		ItemStack deed = new ItemStack(ModItems.ARTICLE_DEEDS.get(article.ordinal()).get());
		player.m_21008_(InteractionHand.MAIN_HAND, deed);
		// Sneaking chooses revocation: the tests pair true here with revoking in the drawn packet.
		player.m_20260_(sneaking);
		deed.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
		return deed;
	}

	private static void draw(Article article, boolean revoking, List<Stroke> strokes) {
		Play.game().tick(12);
		InkwrightNetwork.sendToServer(new FileStrokesPacket(article.ordinal(), revoking, strokes));
	}

	@Test
	void drawingTheSealFilesAnArticleAndRevokingItCostsMaxHealth() {
		ServerPlayer player = Wright.ready(60, 0);
		Articles articles = player.getCapability(Articles.ARTICLES).orElseThrow(IllegalStateException::new);
		float max = player.m_21233_();

		ItemStack deed = deed(player, Article.ASHBOUND, false);
		draw(Article.ASHBOUND, false, Filing.pattern(Article.ASHBOUND, false));
		assertTrue(articles.has(Article.ASHBOUND), "filed: " + Play.messages());
		assertTrue(deed.m_41619_(), "the deed is consumed");

		deed(player, Article.ASHBOUND, true);
		draw(Article.ASHBOUND, true, Filing.pattern(Article.ASHBOUND, true));
		assertFalse(articles.has(Article.ASHBOUND), "revoked: " + Play.messages());
		// Worked number: with 20 max health and a cost of 4, the player would be left at 16.
		assertEquals(max - Filing.REVOCATION_COST, player.m_21233_(), "the revocation is paid in max health");
		player.m_20260_(false);
	}

	@Test
	void aCastOutsideAnArticlesTermsBreaksItForGood() {
		ServerPlayer player = Wright.ready(68, 0);
		Articles articles = player.getCapability(Articles.ARTICLES).orElseThrow(IllegalStateException::new);
		// The article is filed directly on the capability, so this test needs no deed or seal.
		articles.file(Article.ASHBOUND);

		Play.run("/cast survey");
		assertTrue(articles.has(Article.ASHBOUND), "revealing keeps within Ashbound's terms");
		Play.run("/cast slice");
		assertTrue(Play.messages().contains("message.inkwright.article.broken [article.inkwright.ashbound]"), "severing breaks it");
		assertFalse(articles.has(Article.ASHBOUND));
		assertTrue(articles.isForsworn(Article.ASHBOUND));

		deed(player, Article.ASHBOUND, false);
		assertTrue(Play.messages().contains("message.inkwright.file.forsworn"), "a broken article is never filed again");
	}

	@Test
	void aMissingArticleCannotBeRevokedAndABadSealVoidsTheFiling() {
		ServerPlayer player = Wright.ready(64, 0);
		Articles articles = player.getCapability(Articles.ARTICLES).orElseThrow(IllegalStateException::new);
		float max = player.m_21233_();

		ItemStack deed = deed(player, Article.UNSPENT, true);
		assertTrue(Play.messages().contains("message.inkwright.revoke.none"), "nothing to revoke at the start");
		draw(Article.UNSPENT, true, Filing.pattern(Article.UNSPENT, true));
		assertTrue(Play.messages().contains("message.inkwright.revoke.none"), "nor at the finish");
		// The deed's count stays 1, so a refused revocation spends nothing.
		assertEquals(1, deed.m_41613_(), "the deed is kept");
		assertEquals(max, player.m_21233_(), "no health is taken");

		player.m_20260_(false);
		List<Stroke> scribble = new ArrayList<>();
		// One near-point scribble is drawn for each seal stroke, which keeps the stroke count
		// equal; so the shape, not the count, voids the filing.
		for (Stroke seal : Filing.pattern(Article.UNSPENT, false)) scribble.add(Stroke.polyline(new float[] {0f, 0f, 0.01f, 0.02f}));
		draw(Article.UNSPENT, false, scribble);
		assertTrue(Play.messages().contains("message.inkwright.file.voided"), "a scribble is no signature");
		assertFalse(articles.has(Article.UNSPENT));
		assertEquals(1, deed.m_41613_(), "a voided filing keeps the deed");
	}
}
