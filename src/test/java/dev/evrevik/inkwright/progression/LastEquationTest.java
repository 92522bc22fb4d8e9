/*
 * Drives the Last Equation through a live game. A helper builds a bell, its meeting point and five
 * villagers homed to claimed beds. A cast raises a ritual that EquationLedger records at the bell,
 * and the tests tick it from SUSPENDED through COUNTING to OPEN by killing three villagers. The
 * caster then right-clicks the bell through the Forge event bus and must find a Philosopher's
 * Stone they own with FULL imprints. A second test keeps one ritual aloft while raising another
 * elsewhere. A third reads StoneImprintOverlay's static answer by reflection to check that the
 * Stone quotes a taught spell only for its owner.
 */
package dev.evrevik.inkwright.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.client.hud.StoneImprintOverlay;
import dev.evrevik.inkwright.common.philosopher.EquationLedger;
import dev.evrevik.inkwright.common.philosopher.EquationPhase;
import dev.evrevik.inkwright.common.philosopher.PhilosophersStoneItem;
import dev.evrevik.inkwright.common.philosopher.StoneQuote;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.ModSpells;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

/** The Last Equation raised over a village bell, the Philosopher's Stone it gives, and the Stone's live quote. */
class LastEquationTest {

	/** A bell with its meeting point and five villagers whose beds lie beside it, as a village holds them. */
	private static List<Villager> village(ServerLevel level, BlockPos bell) {
		// Flag 3 both updates neighbours and sends the change to clients.
		level.m_7731_(bell, Blocks.f_50680_.m_49966_(), 3);
		PoiManager pois = level.m_8904_();
		// The meeting point is registered only if none is recorded at the bell yet, so placing the
		// same bell twice adds no duplicate.
		if (!pois.m_217874_(PoiTypes.f_218061_, bell)) pois.m_217919_(bell, BuiltInRegistries.f_256941_.m_246971_(PoiTypes.f_218061_));
		// Claims that one meeting point, matching only the bell's own position within a distance
		// of 1.
		pois.m_217946_(h -> h.m_203565_(PoiTypes.f_218061_), (h, at) -> at.equals(bell), bell, 1);
		List<Villager> out = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			// Beds lie three blocks past the bell in z, at x offsets -5, -3, -1, 1 and 3 for i
			// from 0 to 4; each is registered and claimed the same way the bell is.
			BlockPos bed = bell.m_7918_(i * 2 - 5, 0, 3);
			if (!pois.m_217874_(PoiTypes.f_218060_, bed)) pois.m_217919_(bed, BuiltInRegistries.f_256941_.m_246971_(PoiTypes.f_218060_));
			pois.m_217946_(h -> h.m_203565_(PoiTypes.f_218060_), (h, at) -> at.equals(bed), bed, 1);
			Villager villager = EntityType.f_20492_.m_20615_(level);
			// With AI off the villagers stay where they are placed.
			villager.m_21557_(true);
			// For the bell at x 603 the villagers stand one block apart at x 605.5 to 609.5, at z
			// 601.5.
			villager.m_6027_(bell.m_123341_() + i + 2.5, bell.m_123342_(), bell.m_123343_() + 1.5);
			// Each villager's home memory points at its own bed in this level.
			villager.m_6274_().m_21879_(MemoryModuleType.f_26359_, GlobalPos.m_122643_(level.m_46472_(), bed));
			level.m_7967_(villager);
			out.add(villager);
		}
		return out;
	}

	@Test
	void theEquationOverABellOpensOnThreeLivesAndGivesTheStone() {
		ServerPlayer wright = Wrights.home(600.5, 70, 600.5);
		Wrights.initiated(true);
		// Emptying the inventory first means any Stone found later came from the bell.
		wright.m_150109_().m_6211_();
		ServerLevel world = Wrights.overworld();
		BlockPos bell = new BlockPos(603, 70, 600);
		List<Villager> village = village(world, bell);

		// The command's output is kept only for the failure message if no ritual appears at the
		// bell.
		String raised = Play.run("/cast the_last_equation");
		EquationLedger.Ritual ritual = EquationLedger.of(world).at(bell);
		assertNotNull(ritual, "raised: " + raised);
		assertEquals(EquationPhase.SUSPENDED, ritual.phase());
		// Two ticks past the ascent give the phase change room to happen.
		Play.game().tick(EquationLedger.ASCENT_TICKS + 2);
		assertEquals(EquationPhase.COUNTING, ritual.phase());

		// Three of the five villagers die, and the phase is checked with no tick between, so the
		// ledger must react to the deaths as they happen.
		for (int i = 0; i < 3; i++) village.get(i).m_6074_();
		assertEquals(EquationPhase.OPEN, ritual.phase(), "three lives open the Gate");
		// Waits out the gate's length plus two ticks before the Stone is taken.
		Play.game().tick(EquationLedger.GATE_TICKS + 2);

		// The caster takes the Stone at the bell.
		wright.m_6021_(bell.m_123341_() + 1.5, bell.m_123342_(), bell.m_123343_() + 0.5);
		// The right-click goes straight onto the Forge event bus, hitting the bell's centre on its
		// top face, so listeners for block right-clicks handle it.
		MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(wright, InteractionHand.MAIN_HAND, bell,
				new BlockHitResult(Vec3.m_82512_(bell), Direction.UP, bell, false)));
		// orElseThrow fails the test when no main inventory stack holds a Stone.
		ItemStack stone = wright.m_150109_().f_35974_.stream().filter(s -> s.m_41720_() instanceof PhilosophersStoneItem).findFirst().orElseThrow();
		assertTrue(PhilosophersStoneItem.owns(stone, wright));
		assertEquals(PhilosophersStoneItem.FULL, PhilosophersStoneItem.imprints(stone));
		// Clears the inventory and discards the villagers so none of them remain in the world.
		wright.m_150109_().m_6211_();
		village.forEach(v -> v.m_146870_());
	}

	/** With one Equation still aloft, the caster's second, over another village, gives its Stone at its own bell. */
	@Test
	void aSecondEquationGivesItsStoneAtItsOwnBell() {
		// The first ritual is raised near x 700 and left aloft while the caster moves 200 blocks
		// east for the second.
		Wrights.home(700.5, 70, 600.5);
		Wrights.initiated(true);
		ServerLevel world = Wrights.overworld();
		BlockPos first = new BlockPos(703, 70, 600);
		List<Villager> earlier = village(world, first);
		Play.run("/cast the_last_equation");
		assertNotNull(EquationLedger.of(world).at(first));

		ServerPlayer wright = Wrights.home(900.5, 70, 600.5);
		wright.m_150109_().m_6211_();
		BlockPos bell = new BlockPos(903, 70, 600);
		List<Villager> village = village(world, bell);
		String raised = Play.run("/cast the_last_equation");
		EquationLedger.Ritual ritual = EquationLedger.of(world).at(bell);
		assertNotNull(ritual, "raised: " + raised);
		Play.game().tick(EquationLedger.ASCENT_TICKS + 2);
		for (int i = 0; i < 3; i++) village.get(i).m_6074_();
		assertEquals(EquationPhase.OPEN, ritual.phase(), "three lives open the second Gate");
		Play.game().tick(EquationLedger.GATE_TICKS + 2);

		wright.m_6021_(bell.m_123341_() + 1.5, bell.m_123342_(), bell.m_123343_() + 0.5);
		MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(wright, InteractionHand.MAIN_HAND, bell,
				new BlockHitResult(Vec3.m_82512_(bell), Direction.UP, bell, false)));
		assertTrue(wright.m_150109_().f_35974_.stream().anyMatch(s -> s.m_41720_() instanceof PhilosophersStoneItem),
				"the second Stone is taken at its bell");
		wright.m_150109_().m_6211_();
		// discardForTest removes the first ritual, which nothing else in this test ends.
		EquationLedger.of(world).discardForTest(world, first);
		earlier.forEach(v -> v.m_146870_());
		village.forEach(v -> v.m_146870_());
	}

	@Test
	void theStoneQuotesAKnownFigureForItsOwnerOnly() throws ReflectiveOperationException {
		ServerPlayer wright = Wrights.home(640.5, 70, 600.5);
		// Teaching SLICE makes it a known spell of the holder, and the quote then names it by its
		// translation key.
		KnownSpells.teach(wright, ModSpells.SLICE);
		// A Stone made for this player with 5 goes in the off hand, and that 5 comes back as held
		// in the answer.
		wright.m_21008_(InteractionHand.OFF_HAND, PhilosophersStoneItem.forTesting(wright, 5));
		// answer is static, so it is read with get(null) after each ask; setAccessible lets the
		// test read it whatever its access.
		Field answer = StoneImprintOverlay.class.getDeclaredField("answer");
		answer.setAccessible(true);

		// Asks about the SLICE sigil with two empty lists, and the test reads the result from the
		// overlay's field.
		StoneQuote.ask(ModSpells.SLICE.sigil(), List.of(), List.of());
		StoneQuote.Answer quoted = (StoneQuote.Answer) answer.get(null);
		assertEquals(StoneQuote.Status.QUOTE, quoted.status());
		assertEquals(ModSpells.SLICE.translationKey(), quoted.spellKey());
		assertEquals(5, quoted.held());

		// Another's Stone quotes nothing.
		ItemStack foreign = PhilosophersStoneItem.award(java.util.UUID.randomUUID(), java.util.UUID.randomUUID());
		wright.m_21008_(InteractionHand.OFF_HAND, foreign);
		Play.game().tick(6);
		StoneQuote.ask(ModSpells.SLICE.sigil(), List.of(), List.of());
		assertEquals(StoneQuote.Status.NONE, ((StoneQuote.Answer) answer.get(null)).status());
		// Empties the off hand again after the foreign Stone.
		wright.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
	}
}
