/*
 * Tests ultimate spells. Every figure of books A to D must cast by command, be declared an
 * ultimate and, where a key is listed, report its expected message. Further tests cover a repeated
 * elsewhere gate refilling its old ring, the ink titan taking its stats and goals from its mob
 * definition, and Thaw melting listed ice but sparing a cell built over first. Others cover the
 * once-a-day gate refusing an ultimate unless weft is infinite, and the preview command. castEach
 * drives the book tests: for each spell it readies a player on a fresh stone floor, casts, ticks
 * for any delayed parts and pools every message seen.
 */
package dev.evrevik.inkwright.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.mob.MobDefinition;
import dev.evrevik.inkwright.common.network.CastStrokesPacket;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.Ultimates;
import dev.evrevik.inkwright.common.spell.book.UltimateFiguresB;
import dev.evrevik.inkwright.common.spell.book.UltimateFiguresC;
import dev.evrevik.inkwright.common.spell.book.WaterFigures;
import dev.evrevik.inkwright.common.spell.ultimate.ElsewhereGate;
import dev.evrevik.inkwright.common.spell.ultimate.InkTitanEntity;

import mod.chloeprime.aaaparticles.api.common.AAALevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The ultimates of books A to D (B's five figures among them), the ink titan's body, Thaw, the one-a-day gate, and the ultimate VFX previews. */
class UltimateTest {

	@AfterEach
	void tidy() {
		Wright.tidy();
	}

	/** Casts each figure by /cast on a floor of its own, lets any delayed part land, and answers every message seen. */
	private static List<String> castEach(int x, String... ids) {
		// Messages from every cast are pooled, so assertSaid checks that some figure said a key,
		// not which one did.
		List<String> seen = new ArrayList<>();
		for (String id : ids) {
			ServerPlayer player = Wright.ready(x, 0);
			ServerLevel level = player.m_284548_();
			// A 7 by 7 floor, dx and dz each running from -3 to 3, is set at y 63 under each spot
			// so every figure is cast over the same ground whatever the terrain.
			for (int dx = -3; dx <= 3; dx++) {
				for (int dz = -3; dz <= 3; dz++) level.m_46597_(new BlockPos(x + dx, 63, dz), Blocks.f_50069_.m_49966_());
			}
			String feedback = Play.run("/cast " + id);
			// The feedback must start with the done key followed by the spell's own translation
			// key; the id leads the failure text so a failure names the figure that broke.
			assertTrue(feedback.startsWith("command.inkwright.cast.done [spell.inkwright." + id), id + ": " + feedback);
			// Each id must also be declared an ultimate, so a figure that casts fine but is not
			// declared fails here.
			assertTrue(Ultimates.is(ModSpells.byId(new ResourceLocation("inkwright", id))), id + " is declared an ultimate");
			// 120 ticks is the wait given for any delayed part to land before the messages are
			// read.
			Play.game().tick(120);
			seen.addAll(Play.messages());
			// Each figure is cast 200 blocks further along x; book A, for example, uses 1000,
			// 1200, 1400, 1600 and 1800, keeping one figure's work apart from the next.
			x += 200;
		}
		Wright.ready(x, 0);
		return seen;
	}

	private static void assertSaid(List<String> seen, String... keys) {
		for (String key : keys) {
			// Keys are matched by prefix, so a message with bracketed arguments still matches its
			// bare key.
			assertTrue(seen.stream().anyMatch(m -> m.startsWith("message.inkwright." + key)), key + " in " + seen);
		}
	}

	@Test
	void bookAUltimatesResolve() {
		List<String> seen = castEach(1000, "great_removal", "folded_room", "elsewhere_gate", "far_eye", "chainstep");
		// chainstep is cast, but no message of it is asserted; it only has to pass the checks
		// inside castEach.
		assertSaid(seen, "great_removal.anchored", "folded_room.open", "elsewhere_gate.first", "far_eye.sent");
	}

	@Test
	void aSneakingWrightsElsewhereGateRingIsRaisedWholeWhereTheOldOneStood() {
		ServerPlayer player = Wright.ready(11000, 0);
		ServerLevel level = player.m_284548_();
		for (int dx = -3; dx <= 3; dx++) {
			for (int dz = -3; dz <= 3; dz++) level.m_46597_(new BlockPos(11000 + dx, 63, dz), Blocks.f_50069_.m_49966_());
		}
		assertTrue(Play.run("/cast elsewhere_gate").startsWith("command.inkwright.cast.done"));
		Play.game().tick(120);
		// pendingOf gives the ring held for this player; after the first cast that ring must have
		// blocks.
		ElsewhereGate.Ring old = ElsewhereGate.pendingOf(player);
		assertFalse(old.blocks().isEmpty(), "the first ring stands: " + Play.messages());

		player.m_20260_(true);
		assertTrue(Play.run("/cast elsewhere_gate").startsWith("command.inkwright.cast.done"));
		Play.game().tick(120);
		ElsewhereGate.Ring ring = ElsewhereGate.pendingOf(player);
		// forgetAll runs before the assertions, so a failing check does not leave the pending ring
		// behind for later tests.
		ElsewhereGate.forgetAll();
		assertEquals(old.blocks(), ring.blocks(), "the new ring fills every cell of the old one");
		// Every cell of the new ring is looked up in the level and must hold the same block kind.
		assertTrue(ring.blocks().stream().allMatch(cell -> level.m_8055_(cell).m_60713_(Blocks.f_50379_)), "and they all stand");
	}

	@Test
	void bookBUltimatesResolve() {
		List<String> seen = castEach(3000, "small_moon", "great_held_breath", "world_turned_over", "tidal_book", "strikethrough");
		// tidal_book is cast but no message of it is checked.
		assertSaid(seen, "small_moon.risen", "great_held_breath.held", "world_turned_over.turned", "strikethrough.struck");
	}

	@Test
	void bookCUltimatesResolve() {
		List<String> seen = castEach(5000, "mirror_host", "hollow_crown", "ink_titan", "weight_of_names", "long_wake");
		// The none keys are expected for three figures because castEach casts on a floor with
		// nothing else set up around the player.
		assertSaid(seen, "mirror_host.none", "hollow_crown.crowned", "ink_titan.risen", "weight_of_names.none", "long_wake.none");
	}

	@Test
	void bookDUltimatesResolve() {
		List<String> seen = castEach(7000, "lantern_sea", "unbroken_hour", "restoration_sigil", "kiln_of_the_world", "quiet_country");
		// restoration_sigil is cast but no message of it is checked.
		assertSaid(seen, "lantern_sea.lit", "unbroken_hour.closed", "kiln_of_the_world.lit", "quiet_country.fallen");
	}

	@Test
	void theInkTitanStandsAsItsDefinitionSaysAndHuntsNobodyOfItsOwn() {
		// The titan is raised through castEach at 9600, so the search box from 9500 to 9700 along
		// x covers that spot.
		castEach(9600, "ink_titan");
		ServerLevel level = Play.game().player.m_284548_();
		List<InkTitanEntity> titans = level.m_45976_(InkTitanEntity.class, new AABB(9500, 0, -100, 9700, 128, 100));
		assertEquals(1, titans.size(), "the titan stands");
		InkTitanEntity titan = titans.get(0);
		MobDefinition.Attributes own = titan.definition().attributes();
		// Each attribute must equal the definition's value to within 1e-4, so the titan's stats
		// come straight from its definition.
		assertEquals(own.health(), titan.m_21233_(), 1e-4);
		assertEquals(own.speed(), titan.m_21133_(Attributes.f_22279_), 1e-4);
		assertEquals(own.armour(), titan.m_21133_(Attributes.f_22284_), 1e-4);
		assertEquals(own.knockback(), titan.m_21133_(Attributes.f_22278_), 1e-4);
		// Goals are compared as a set of classes, so order and priority are not checked; any
		// movement or attack goal beyond the two look goals would fail.
		Set<Class<?>> goals = titan.f_21345_.m_148105_().stream().map(g -> g.m_26015_().getClass()).collect(Collectors.toSet());
		assertEquals(Set.of(LookAtPlayerGoal.class, RandomLookAroundGoal.class), goals, "its wright walks it and the figure strikes for it");
		assertTrue(titan.f_21346_.m_148105_().isEmpty(), "it never turns on a player, its wright least of all");
		// The titan is ended and one tick is run so it does not linger into later tests.
		UltimateFiguresC.endTitansNow(level);
		Play.game().tick(1);
	}

	@Test
	void thawMeltsTheIceAround() {
		ServerPlayer player = Wright.ready(9000, 0);
		ServerLevel level = player.m_284548_();
		BlockPos ice = new BlockPos(9002, 64, 0);
		level.m_46597_(ice, Blocks.f_50126_.m_49966_());
		// The command uses the path of THAW's id, so the test follows whatever id the figure is
		// registered under.
		assertTrue(Play.run("/cast " + WaterFigures.THAW.id().m_135815_()).startsWith("command.inkwright.cast.done"));
		Play.game().tick(10);
		assertTrue(level.m_8055_(ice).m_60713_(Blocks.f_49990_), "the ice is water again: " + Play.messages());
	}

	@Test
	void thawLeavesAListedCellThatWasBuiltOverBeforeItMelted() {
		ServerPlayer player = Wright.ready(9100, 0);
		ServerLevel level = player.m_284548_();
		BlockPos ice = new BlockPos(9102, 64, 0);
		level.m_46597_(ice, Blocks.f_50126_.m_49966_());
		assertTrue(Play.run("/cast " + WaterFigures.THAW.id().m_135815_()).startsWith("command.inkwright.cast.done"));
		// The ice cell is overwritten with stone after the cast but before any tick, so the melt
		// meets a listed cell that no longer holds ice and must leave it as it is.
		level.m_46597_(ice, Blocks.f_50069_.m_49966_());
		Play.game().tick(10);
		assertTrue(level.m_8055_(ice).m_60713_(Blocks.f_50069_), "the stone laid there stays: " + level.m_8055_(ice));
	}

	@Test
	void anUltimateIsRefusedOnceTheDaysIsSpentUnlessTheWeftIsInfinite() {
		Spell moon = UltimateFiguresB.SMALL_MOON;
		ServerPlayer player = Wright.ready(9200, 0, moon);
		player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CHALK_STYLUS.get()));
		player.m_150109_().m_36054_(new ItemStack(ModItems.CHALK_INK.get(), 4));
		// Worked value: the stored day is the level's time value divided by 24000, the ticks in a
		// Minecraft day, so storing today's number makes spentToday true before any cast.
		player.getPersistentData().m_128356_("inkwright.ultimate_day", player.m_9236_().m_46468_() / 24000L);
		assertTrue(Ultimates.spentToday(player.m_284548_(), player));

		// The ultimate is cast from drawn strokes, with a chalk stylus and ink in hand, rather
		// than by command, so the gate is tested on the drawing path.
		InkwrightNetwork.sendToServer(new CastStrokesPacket(moon.sigil(), List.of(), List.of()));
		List<String> refused = Play.messages();
		assertTrue(refused.contains("message.inkwright.ultimate.spent"), "refused: " + refused);
		assertFalse(refused.stream().anyMatch(m -> m.startsWith("message.inkwright.small_moon.risen")));
		assertEquals(100f, Wright.weft(player).current(), 0.01f, "a refused ultimate spends nothing");

		// Infinite weft is switched on only for the second cast and switched off right after it,
		// so the flag does not carry into later tests.
		Wright.weft(player).setInfinite(true);
		Play.game().tick(12);
		InkwrightNetwork.sendToServer(new CastStrokesPacket(moon.sigil(), List.of(), List.of()));
		Wright.weft(player).setInfinite(false);
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.small_moon.risen")),
				"infinite weft passes the gate");
	}

	@Test
	void ultimateVfxPreviewPlaysReleasesAndClears() {
		Wright.ready(9400, 0);
		// Preview replies are checked as plain text rather than translation keys.
		assertTrue(Play.run("/inkwright ultimatevfx last_weight").startsWith("The Last Weight"));
		assertTrue(AAALevel.sentPlays().stream().anyMatch(p -> p.effek.m_135815_().contains("ultimate_last_weight")),
				"the hold effect is sent to the client");
		assertEquals("Playing the ending.", Play.run("/inkwright ultimatevfx release"));
		assertEquals("Your preview is fading out.", Play.run("/inkwright ultimatevfx clear"));
		// A second clear finds nothing to clear, which shows the first clear ended the preview.
		assertEquals("! You have no active ultimate preview.", Play.run("/inkwright ultimatevfx clear"));
	}
}
