/*
 * Tests the wright's weft pool, the chunk's ground weft, and the items and cast that read it. One
 * test lets the pool refill and checks that the client bar follows. Another drains the ground and
 * checks that the plumb, the vane and salt_line change their answers once it is fallow. The last
 * measures the 10-tick gain on living ground, fallow ground and under full strain. Each test that
 * touches the ground loads an empty tag into it again in finally.
 */
package dev.evrevik.inkwright.body;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.client.ClientWeft;
import dev.evrevik.inkwright.common.registry.MaterialItems;
import dev.evrevik.inkwright.common.strain.Strain;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;
import dev.evrevik.inkwright.common.weft.SaltLines;
import dev.evrevik.inkwright.common.weft.Weft;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The weft pool and its bar, the ground's weft, the plumb and vane that read it, and salt lines on fallow ground. */
class WeftTest {

	@AfterEach
	void leave() {
		Body.leave();
	}

	/** Far from spawn, so the ground made fallow here troubles no other test. */
	static final double X = 1000.5, Z = 1000.5;

	@Test
	void theWeftPoolRefillsAndTheClientBarFollows() {
		ServerPlayer p = Body.wright();
		Body.weft(p).set(50.0F, Weft.DEFAULT_MAX);
		// Twenty ticks give regeneration and the sync to the client time to run.
		Play.game().tick(20);
		float server = Body.weft(p).current();
		assertTrue(server > 50.0F, "weft regenerates: " + server);
		// The client bar may lag behind the server, but it must rise above 50 and never pass the
		// server's value.
		assertTrue(ClientWeft.current() > 50.0F && ClientWeft.current() <= server, "the bar follows the pool: " + ClientWeft.current());
		assertEquals(Weft.DEFAULT_MAX, ClientWeft.max(), 0.001F);
	}

	@Test
	void plumbAndVaneReadTheGroundAndASaltLineIsLaidOnlyOnFallowGround() {
		ServerPlayer p = Body.wright();
		ServerLevel level = p.m_284548_();
		p.m_7678_(X, 64.0, Z, 0.0F, 0.0F);
		BlockPos at = p.m_20183_();
		ChunkWeft ground = ChunkWeftCapability.at(level, at);
		ground.load(new CompoundTag());
		try {
			// On living ground the command still reports done, but the cast answers that the
			// ground is living; the line count is taken later.
			assertTrue(Play.run("/cast salt_line").contains("command.inkwright.cast.done"));
			assertTrue(Play.messages().contains("message.inkwright.salt_line.living_ground"));

			sound(p);
			assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.plumb.ground")));

			// Drawing 70 leaves this chunk fallow at the current game time.
			assertTrue(ChunkWeftCapability.tryDraw(level, at, 70.0F), "the ground gives up its weft");
			assertTrue(ground.isFallow(level.m_46467_()));
			Body.use(p, new ItemStack(MaterialItems.RESIDUE_VANE.get()));
			assertTrue(Play.messages().contains("message.inkwright.vane.dead"));
			sound(p);
			assertTrue(Play.messages().contains("message.inkwright.plumb.fallow"));

			// Lines laid by earlier runs stay in the level, so the check is for one more than
			// before rather than an exact count.
			int before = SaltLines.of(level).all().size();
			Play.run("/cast salt_line");
			assertTrue(Play.messages().contains("message.inkwright.salt_line.laid"));
			List<SaltLines.Line> lines = SaltLines.of(level).all();
			assertEquals(before + 1, lines.size());
			// The wright stands at z 1000.5 with yaw 0, so the newest line must end at z 1012.5.
			assertEquals(Z + 12.0, lines.get(lines.size() - 1).to().f_82481_, 0.01, "the line runs 12 blocks along the look");
		} finally {
			ground.load(new CompoundTag());
		}
	}

	/**
	 * Starts the plumb's use and ticks one past what m_8105_ gives for that stack, so the use runs
	 * its full length and reports.
	 */
	private static void sound(ServerPlayer p) {
		ItemStack plumb = new ItemStack(MaterialItems.SOUNDING_PLUMB.get());
		Body.use(p, plumb);
		Play.game().tick(plumb.m_41720_().m_8105_(plumb) + 1);
	}

	/** Regeneration: full rate on living ground, slower on fallow ground, slower again under strain. */
	@Test
	void weftRegeneratesSlowerOnFallowGroundAndUnderStrain() {
		ServerPlayer p = Body.wright();
		ServerLevel level = p.m_284548_();
		p.m_7678_(X, 64.0, Z, 0.0F, 0.0F);
		ChunkWeft ground = ChunkWeftCapability.at(level, p.m_20183_());
		ground.load(new CompoundTag());
		try {
			// Ten ticks from 50 on a freshly reset chunk give exactly 10 × REGEN_PER_TICK.
			float living = gain(p);
			assertEquals(10 * Weft.REGEN_PER_TICK, living, 0.01F);
			ChunkWeftCapability.tryDraw(level, p.m_20183_(), 80.0F);
			// After drawing 80 from the ground, the expected rate is scaled by 1 − 0.5 × 0.8 =
			// 0.6.
			float fallow = gain(p);
			assertEquals(10 * Weft.REGEN_PER_TICK * (1.0F - 0.5F * 0.8F), fallow, 0.01F, "fallow ground slows the pool");
			// The ground is reset before strain is loaded, so the last gain is slowed by strain
			// alone.
			ground.load(new CompoundTag());
			CompoundTag strained = new CompoundTag();
			strained.m_128350_("Strain", 1.0F);
			strained.m_128405_("Hold", 1000);
			strained.m_128379_("Undoing", true);
			p.getCapability(Strain.STRAIN).ifPresent(s -> s.load(strained));
			float underStrain = gain(p);
			// A strain of 1.0 gives half the living rate.
			assertEquals(10 * Weft.REGEN_PER_TICK * 0.5F, underStrain, 0.01F, "full strain halves it");
		} finally {
			ground.load(new CompoundTag());
			p.getCapability(Strain.STRAIN).ifPresent(s -> s.load(new CompoundTag()));
		}
	}

	/**
	 * Starting at 50, below the default max, keeps the 10-tick gain from being cut off at the top.
	 * The return value is the weft gained.
	 */
	private static float gain(ServerPlayer p) {
		Body.weft(p).set(50.0F, Weft.DEFAULT_MAX);
		Play.game().tick(10);
		return Body.weft(p).current() - 50.0F;
	}
}
