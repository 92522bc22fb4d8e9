package dev.evrevik.inkwright.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.ModSpells;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Skeleton;

import org.junit.jupiter.api.Test;

/** {@code /cast <figure> [accuracy]}: casts an unlearned figure for free through the drawn path; its argument errors. */
class CastCommandTest {

	@Test
	void castCommandCastsForFreeAndRefusesBadArguments() {
		ServerPlayer wright = Casters.ready(350.5, 300.5);
		Casters.weft().set(40, 100);
		Skeleton target = Casters.targetSouthOf(350.5, 300.5);
		float health = target.m_21223_();

		String out = Play.run("/cast cleave");
		assertTrue(out.startsWith("command.inkwright.cast.done"), out);
		assertTrue(out.contains("command.inkwright.cast.free"), out);
		assertTrue(target.m_21223_() < health, "the ray cut the target");
		assertEquals(40F, Casters.weft().current(), 0.01F, "the weft is restored");
		assertEquals(4, Casters.ink(), "no ink of the wright's taken");
		assertFalse(wright.getCapability(KnownSpells.KNOWN).orElseThrow(IllegalStateException::new).knows(ModSpells.CLEAVE),
				"nothing learned");

		assertTrue(Play.run("/cast no_such_figure").startsWith("! command.inkwright.cast.unknown"));
		assertTrue(Play.run("/cast slice 2").startsWith("! "), "accuracy above 1 is a syntax error");
	}
}
