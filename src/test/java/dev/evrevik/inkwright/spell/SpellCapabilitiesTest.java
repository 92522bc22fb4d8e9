/*
 * Fills a caster's weft, known figures, mastery and strain, writes the player to a CompoundTag,
 * and loads that tag into a new ServerPlayer with a random id. Each capability is then read back
 * from the copy. The checks also fix the mastery curve: one record of 0.5 must give 0.25 / (0.25 +
 * SATURATION).
 */
package dev.evrevik.inkwright.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.strain.Strain;
import dev.evrevik.inkwright.common.strain.StrainEvents;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The wright's weft, known figures, mastery and strain saved with the player and loaded into a fresh one. */
class SpellCapabilitiesTest {

	@Test
	void weftKnownFiguresMasteryAndStrainSurviveSaveAndLoad() {
		ServerPlayer wright = Casters.ready(430.5, 300.5);
		Casters.weft().set(37.5F, 120F);
		KnownSpells.teach(wright, ModSpells.CLEAVE);
		wright.getCapability(Mastery.MASTERY).orElseThrow(IllegalStateException::new).record(ModSpells.CLEAVE.id(), 0.5F);
		// One overdraw of 1.0 is expected to leave strain at 0.2, which is rung 1.
		StrainEvents.onOverdraw(wright, 1.0F);
		// Fetches the messages these steps produced; nothing is asserted on them.
		Play.messages();

		CompoundTag saved = wright.m_20240_(new CompoundTag());
		ServerPlayer loaded = new ServerPlayer(Play.game().server, Casters.overworld(),
				new GameProfile(UUID.randomUUID(), "Loaded"));
		loaded.m_20258_(saved);

		Weft weft = loaded.getCapability(WeftCapability.WEFT).orElseThrow(IllegalStateException::new);
		assertEquals(37.5F, weft.current(), 0.001F);
		assertEquals(120F, weft.max(), 0.001F);
		assertFalse(weft.isInfinite());
		KnownSpells known = loaded.getCapability(KnownSpells.KNOWN).orElseThrow(IllegalStateException::new);
		// Slice is expected before Cleave although only Cleave is taught here, and the order of
		// ids is part of the check.
		assertEquals(java.util.List.of(ModSpells.SLICE.id(), ModSpells.CLEAVE.id()), known.ids());
		Mastery mastery = loaded.getCapability(Mastery.MASTERY).orElseThrow(IllegalStateException::new);
		assertEquals(1, mastery.castsOf(ModSpells.CLEAVE.id()));
		// Worked number: if SATURATION were 0.75, the expected mastery would be 0.25 / 1.0 = 0.25.
		assertEquals(0.25F / (0.25F + Mastery.SATURATION), mastery.masteryOf(ModSpells.CLEAVE.id()), 1e-6F);
		assertEquals(0.2F, Strain.valueOf(loaded), 0.001F);
		assertTrue(Strain.rungOf(loaded) == 1);

		// The first player's strain is loaded from an empty tag, so the overdraw above does not
		// stay on it for later tests.
		wright.getCapability(Strain.STRAIN).ifPresent(s -> s.load(new CompoundTag()));
	}
}
