/*
 * Drives the binder with the packets a client sends, then reads the outcome from Binders.slots,
 * the weft, the inventory and the level. Pages move between BLANK, LAID, BLOTTED and EMPTY. A lay
 * sends the whole sigil. A CloseLeafPacket names the page, the leaf's id and one stroke.
 * BinderActionPacket binds paper or tears a leaf out. The last test goes through the client: it
 * opens the leaf screen with a key and traces Survey's final stroke by simulated mouse input, so
 * its result depends on which pinned leaf lies in the player's line of sight.
 */
package dev.evrevik.inkwright.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.client.screen.LeafScreen;
import dev.evrevik.inkwright.common.binder.BinderRegistry;
import dev.evrevik.inkwright.common.binder.Binders;
import dev.evrevik.inkwright.common.binder.Leaf;
import dev.evrevik.inkwright.common.binder.PinnedLeafEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.network.BinderActionPacket;
import dev.evrevik.inkwright.common.network.CloseLeafPacket;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.network.LayLeafPacket;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.book.UltimateFiguresA;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Binder leaves: a figure laid on a page all but its last stroke, closed later by that stroke; paper bound in; a leaf pinned up. */
class BinderTest {

	@AfterEach
	void tidy() {
		Wright.tidy();
	}

	/** Binder in the off hand, stylus in the main, ink in the pack. */
	private static ItemStack binderInHand(ServerPlayer player) {
		// The binder goes to the off hand, which every lay and binder action here names. The
		// stylus goes to the main hand, and eight chalk inks cover several lays.
		ItemStack binder = new ItemStack(BinderRegistry.BINDER.get());
		player.m_21008_(InteractionHand.OFF_HAND, binder);
		player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CHALK_STYLUS.get()));
		player.m_150109_().m_36054_(new ItemStack(ModItems.CHALK_INK.get(), 8));
		return binder;
	}

	/**
	 * Twelve ticks run before each lay; the whole sigil is sent with two empty stroke lists, and
	 * the outcome is only visible through page state and messages.
	 */
	private static void lay(int slot, Spell spell) {
		Play.game().tick(12);
		InkwrightNetwork.sendToServer(new LayLeafPacket(InteractionHand.OFF_HAND, slot, spell.sigil(), List.of(), List.of()));
	}

	/**
	 * Sums chalk ink over every inventory slot, so ink split across stacks still counts.
	 */
	private static int inks(ServerPlayer player) {
		int n = 0;
		for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
			if (player.m_150109_().m_8020_(i).m_150930_(ModItems.CHALK_INK.get())) n += player.m_150109_().m_8020_(i).m_41613_();
		}
		return n;
	}

	@Test
	void aLaidLeafClosedByItsLastStrokeCastsAndLeavesThePageEmpty() {
		ServerPlayer player = Wright.ready(80, 0, ModSpells.SLICE);
		ItemStack binder = binderInHand(player);

		lay(0, ModSpells.SLICE);
		Binders.Slot slot = Binders.slots(binder).get(0);
		assertEquals(Binders.State.LAID, slot.state(), "laid: " + Play.messages());
		// The weft must still read 100 after the lay.
		assertEquals(100f, Wright.weft(player).current(), 0.01f, "laying costs no weft");

		List<Stroke> sigil = ModSpells.SLICE.sigil();
		// The close names the page and the laid leaf's id, and carries only the sigil's final
		// stroke.
		InkwrightNetwork.sendToServer(new CloseLeafPacket(Binders.Source.BINDER, 0, slot.leaf().id(), sigil.get(sigil.size() - 1)));
		assertTrue(Play.messages().contains("message.inkwright.figure.cast [spell.inkwright.slice, 100]"), "the leaf casts");
		assertTrue(Wright.weft(player).current() < 100f, "the cast is paid when closed");
		assertEquals(Binders.State.EMPTY, Binders.slots(binder).get(0).state(), "the spent leaf leaves no paper");

		// Two paper are put in the main hand; one left after binding shows that a bind uses
		// exactly one.
		player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42516_, 2));
		// Binding needs no leaf id, so null is sent.
		InkwrightNetwork.sendToServer(new BinderActionPacket(InteractionHand.OFF_HAND, BinderActionPacket.Action.BIND, 0, null));
		assertEquals(Binders.State.BLANK, Binders.slots(binder).get(0).state(), "paper binds a blank page");
		assertEquals(1, player.m_21205_().m_41613_(), "the paper is used");
	}

	@Test
	void aClosingStrokeThatDoesNotReadBlotsTheLeafAndCastsNothing() {
		ServerPlayer player = Wright.ready(82, 0, ModSpells.SLICE);
		ItemStack binder = binderInHand(player);
		lay(3, ModSpells.SLICE);
		Leaf leaf = Binders.slots(binder).get(3).leaf();
		assertNotNull(leaf, "laid: " + Play.messages());

		// The scrawl crosses the square corner to corner twice, unlike Slice's last stroke, so it
		// fails to read.
		Stroke scrawl = Stroke.polyline(-0.9f, -0.9f, 0.9f, 0.9f, -0.9f, 0.9f, 0.9f, -0.9f);
		InkwrightNetwork.sendToServer(new CloseLeafPacket(Binders.Source.BINDER, 3, leaf.id(), scrawl));
		assertTrue(Play.messages().contains("message.inkwright.binder.blotted"), "the wrong line blots");
		assertEquals(Binders.State.BLOTTED, Binders.slots(binder).get(3).state());
		assertEquals(100f, Wright.weft(player).current(), 0.01f, "a blotted leaf casts nothing");
	}

	@Test
	void aTornLeafPinnedToAWallHangsThere() {
		ServerPlayer player = Wright.ready(84, 0, ModSpells.SLICE);
		ServerLevel level = player.m_284548_();
		ItemStack binder = binderInHand(player);
		lay(1, ModSpells.SLICE);
		Leaf leaf = Binders.slots(binder).get(1).leaf();
		assertNotNull(leaf, "laid: " + Play.messages());

		InkwrightNetwork.sendToServer(new BinderActionPacket(InteractionHand.OFF_HAND, BinderActionPacket.Action.TEAR, 1, leaf.id()));
		// Starts empty so the check fails if no leaf stack is found; the loop keeps the last
		// matching slot.
		ItemStack loose = ItemStack.f_41583_;
		for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
			if (player.m_150109_().m_8020_(i).m_150930_(BinderRegistry.LEAF.get())) loose = player.m_150109_().m_8020_(i);
		}
		assertTrue(!loose.m_41619_(), "the torn leaf is loose in the pack");

		BlockPos wall = new BlockPos(86, 64, 0);
		level.m_46597_(wall, Blocks.f_50069_.m_49966_());
		player.m_21008_(InteractionHand.MAIN_HAND, loose);
		loose.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(wall), Direction.WEST, wall, false)));

		// The box is the wall's block grown by 1.5 on each side, so a leaf hung against any of its
		// faces is found.
		List<PinnedLeafEntity> pinned = level.m_6443_(PinnedLeafEntity.class, new AABB(wall).m_82400_(1.5), e -> true);
		assertEquals(1, pinned.size(), "the leaf hangs on the wall: " + Play.messages());
		assertEquals(leaf.id(), pinned.get(0).leaf().id());
		assertTrue(loose.m_41619_(), "the leaf left the hand");
	}

	@Test
	void ultimatesAndFullPagesTakeNoLeaf() {
		// The caster knows both Slice and the ultimate, so the refusal comes from the binder, not
		// from an unknown figure.
		Spell ultimate = UltimateFiguresA.GREAT_REMOVAL;
		ServerPlayer player = Wright.ready(88, 0, ModSpells.SLICE, ultimate);
		ItemStack binder = binderInHand(player);

		lay(2, ultimate);
		assertTrue(Play.messages().contains("message.inkwright.binder.refused.ultimate"), "an ultimate is never laid");
		assertEquals(Binders.State.BLANK, Binders.slots(binder).get(2).state());

		lay(2, ModSpells.SLICE);
		Play.messages();
		// The ink count is taken after the accepted Slice lay, so only the refused second lay is
		// measured.
		int inks = inks(player);
		lay(2, ModSpells.SLICE);
		assertTrue(Play.messages().contains("message.inkwright.binder.not_blank"), "a laid page takes no second leaf");
		assertEquals(inks, inks(player), "a refused lay spends no ink");
	}

	/** A laid leaf torn out and pinned to the west face of a stone at {@code wall}. */
	private static PinnedLeafEntity pin(ServerPlayer player, int slot, BlockPos wall) {
		// Tears the leaf out, moves the last leaf stack found in the pack to the main hand and
		// uses it on the stone. The entity returned is the first one found in the block just west
		// of the wall; get(0) throws if none was pinned.
		ServerLevel level = player.m_284548_();
		ItemStack binder = binderInHand(player);
		lay(slot, ModSpells.SURVEY);
		InkwrightNetwork.sendToServer(new BinderActionPacket(InteractionHand.OFF_HAND, BinderActionPacket.Action.TEAR, slot,
				Binders.slots(binder).get(slot).leaf().id()));
		level.m_46597_(wall, Blocks.f_50069_.m_49966_());
		for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
			if (player.m_150109_().m_8020_(i).m_150930_(BinderRegistry.LEAF.get())) player.m_21008_(InteractionHand.MAIN_HAND, player.m_150109_().m_8020_(i));
		}
		player.m_21205_().m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(wall), Direction.WEST, wall, false)));
		return level.m_6443_(PinnedLeafEntity.class, new AABB(wall.m_121945_(Direction.WEST)), e -> true).get(0);
	}

	@Test
	void theLeafKeyClosesThePinnedLeafInSightNotOneBesideIt() {
		ServerPlayer player = Wright.ready(4098, 0, ModSpells.SURVEY);
		// The two stones sit at x 4103, z 1 and at x 4104, z 0, so the leaves hang one row apart
		// in z.
		PinnedLeafEntity beside = pin(player, 0, new BlockPos(4103, 65, 1));
		PinnedLeafEntity ahead = pin(player, 1, new BlockPos(4104, 65, 0));
		player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
		player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CHALK_STYLUS.get()));
		// The player is placed at z 0.5, in the row of the leaf at z 0 and half a block short of
		// the z 1 row.
		player.m_7678_(4100.5, 64.0, 0.5, -90.0F, 0.0F);
		Play.game().tick(12);

		Minecraft mc = Play.game().client;
		mc.m_91152_(null);
		mc.pressKey(66, 0);
		mc.releaseKey(66, 0);
		// One tick lets the client act on the key before the screen is checked.
		Play.game().tick(1);
		LeafScreen page = assertInstanceOf(LeafScreen.class, mc.f_91080_, "the leaf key opens the page");
		// The stroke is scaled around the screen's centre by a third of the smaller side, never
		// under 70; on a 480 by 270 screen that is max(70, 90) = 90.
		int cx = page.f_96543_ / 2, cy = page.f_96544_ / 2, r = Math.max(70, Math.min(page.f_96543_, page.f_96544_) / 3);
		// Resampled to 40 points; the first point goes to the press, each later point to a drag,
		// and the last point also to the release.
		Stroke last = ModSpells.SURVEY.sigil().get(ModSpells.SURVEY.sigil().size() - 1).resample(40);
		mc.pressMouse(0, cx + last.x(0) * r, cy + last.y(0) * r);
		for (int i = 1; i < last.size(); i++) page.m_7979_(cx + last.x(i) * r, cy + last.y(i) * r, 0, 0, 0);
		mc.releaseMouse(0, cx + last.x(last.size() - 1) * r, cy + last.y(last.size() - 1) * r);

		// The leaf in the player's row must be closed and the one a row over left pinned.
		assertTrue(ahead.m_213877_(), "the leaf looked at is closed: " + Play.messages());
		assertFalse(beside.m_213877_(), "the leaf beside the line of sight stays pinned");
	}
}
