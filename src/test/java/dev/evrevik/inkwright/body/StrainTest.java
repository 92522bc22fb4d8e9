/*
 * Tests the strain a wright takes when a cast draws more weft than the pool holds. The first test
 * casts one figure to learn its cost, then casts it again with too little weft. It checks that the
 * shortfall comes from the chunk's ground weft, that strain follows the ground's share, and that
 * strain falls after ticks. The second test feeds overdraws straight to StrainEvents and checks
 * the rung, the messages, the ruptured form and the health taken at each threshold. Both tests
 * restore what they change in a finally block.
 */
package dev.evrevik.inkwright.body;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.entity.RupturedFormEntity;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.CastAttempt;
import dev.evrevik.inkwright.common.spell.CastByDrawing;
import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.book.LedgerFigures;
import dev.evrevik.inkwright.common.strain.Strain;
import dev.evrevik.inkwright.common.strain.StrainEvents;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;
import dev.evrevik.inkwright.common.weft.Weft;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Strain: an overdrawn cast strains the wright and it settles; the rungs and what each brings. */
class StrainTest {

	@AfterEach
	void leave() {
		Body.leave();
	}

	/**
	 * The .5 puts the spot in the middle of a block. The second test sits 40 blocks further along
	 * z, so its chunk is not the one whose ground the first test drains.
	 */
	static final double X = 2000.5, Z = 2000.5;

	/**
	 * Every call casts the same way, so two casts of one figure should cost the same weft. The
	 * result is CAST or CAST_OVERDRAWN.
	 */
	private static CastAttempt.Result cast(ServerPlayer p, Spell figure) {
		return CastByDrawing.raise(p.m_284548_(), p, figure, figure.toDiagram(List.of()), p.m_20182_(),
				ItemStack.f_41583_, CastByDrawing.waste(p, 1.0F), 1.0F, new ItemStack(ModItems.CHALK_INK.get()));
	}

	@Test
	void anOverdrawnCastStrainsTheWrightAndTheStrainSettles() {
		ServerPlayer p = Body.wright();
		ServerLevel level = p.m_284548_();
		p.m_7678_(X, 64.0, Z, 0.0F, 0.0F);
		ChunkWeft ground = ChunkWeftCapability.at(level, p.m_20183_());
		// An empty tag resets the chunk's ground weft, so the density read later starts from a
		// known state.
		ground.load(new CompoundTag());
		Mastery mastery = p.getCapability(Mastery.MASTERY).orElseThrow(IllegalStateException::new);
		// The mastery is saved here and loaded back in finally, so the practice recorded below
		// does not outlive the test.
		CompoundTag before = mastery.save();
		Spell figure = LedgerFigures.COLD_TRAIL;
		try {
			mastery.record(figure.id(), 1.0F, 100000.0F);   // a deep practice lets the ground carry most of a cast
			Weft weft = Body.weft(p);
			assertEquals(CastAttempt.Result.CAST, cast(p, figure));
			// Cost is the weft the first cast took from the pool.
			float cost = weft.max() - weft.current();
			assertTrue(cost > 0.0F, "the cast costs weft");

			// Leaving 40% of the cost in the pool forces a 60% overdraw: with a cost of 10, the
			// pool gives 4 and the ground must give 6.
			weft.set(cost * 0.4F, weft.max());
			float density = ground.density(level.m_46467_());
			assertEquals(CastAttempt.Result.CAST_OVERDRAWN, cast(p, figure));
			// Density is read before the cast, and the ground must lose the 0.6 × cost shortfall,
			// within 0.05.
			assertEquals(density - cost * 0.6F, ground.density(level.m_46467_()), 0.05F, "the shortfall came from the ground");
			float strained = Strain.valueOf(p);
			// Strain is 0.2 for each whole cast drawn from the ground, so a 0.6 share gives 0.12.
			assertEquals(0.2F * 0.6F, strained, 0.01F, "strain follows the share drawn from the ground");

			Play.game().tick(20);
			assertTrue(Strain.valueOf(p) < strained, "strain settles");
		} finally {
			mastery.load(before);
			ground.load(new CompoundTag());
			p.getCapability(Strain.STRAIN).ifPresent(s -> s.load(new CompoundTag()));
		}
	}

	/** Every fifth of strain is a rung, told at its threshold; the fourth releases a ruptured form, the fifth takes health. */
	@Test
	void strainRungsClimbAtTheirThresholds() {
		ServerPlayer p = Body.wright();
		ServerLevel level = p.m_284548_();
		p.m_7678_(X, 64.0, Z + 40.0, 0.0F, 0.0F);
		float health = p.m_21233_();
		try {
			// Each overdraw adds 0.2 × its share. A 0.5 share gives 0.1, which is still below the
			// first rung at 0.2.
			StrainEvents.onOverdraw(p, 0.5F);
			assertEquals(0, Strain.rungOf(p));
			assertFalse(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.strain.rung")));
			// The second half share brings strain to 0.2, exactly the first threshold, and only
			// the rung1 message is expected.
			StrainEvents.onOverdraw(p, 0.5F);
			assertEquals(1, Strain.rungOf(p), "0.2 is the first rung");
			assertEquals(List.of("message.inkwright.strain.rung1"), Play.messages());
			// Two whole shares add 0.4, reaching 0.6 and rung 3.
			StrainEvents.onOverdraw(p, 1.0F);
			StrainEvents.onOverdraw(p, 1.0F);
			assertEquals(3, Strain.rungOf(p));
			assertTrue(level.m_45976_(RupturedFormEntity.class, p.m_20191_().m_82400_(8.0)).isEmpty(), "no rupture below rung 4");
			// At 0.8 the wright is on rung 4, and one ruptured form must appear within 8 blocks.
			StrainEvents.onOverdraw(p, 1.0F);
			assertEquals(4, Strain.rungOf(p));
			assertEquals(1, level.m_45976_(RupturedFormEntity.class, p.m_20191_().m_82400_(8.0)).size(), "rung 4 ruptures");
			// At 1.0 the wright is on rung 5, and the health read at the start must drop by
			// UNDOING_HEALTH_COST.
			StrainEvents.onOverdraw(p, 1.0F);
			assertEquals(5, Strain.rungOf(p));
			assertEquals(health - Strain.UNDOING_HEALTH_COST, p.m_21233_(), 0.001F, "the undoing takes maximum health");
			// One more overdraw at the top leaves the rung at 5 and takes no more health.
			StrainEvents.onOverdraw(p, 1.0F);
			assertEquals(health - Strain.UNDOING_HEALTH_COST, p.m_21233_(), 0.001F, "one undoing per climb to the top");
		} finally {
			// Ruptured forms are removed and strain is cleared before applyTaken runs, so that
			// call works from zero strain.
			level.m_45976_(RupturedFormEntity.class, p.m_20191_().m_82400_(8.0)).forEach(e -> e.m_146870_());
			p.getCapability(Strain.STRAIN).ifPresent(s -> s.load(new CompoundTag()));
			StrainEvents.applyTaken(p);
		}
	}
}
