/*
 * Tracks one chunk's weft as a density held within 0 and a ceiling, plus a residue strength that
 * marks recently worked ground. Density recovers slowly over game time and residue fades. Every
 * public read or change first runs settle, which applies those changes lazily for the ticks since
 * lastTouched. markFallow then records when density dropped below the threshold and clears residue
 * on fallow ground. A short list of recent worked sites is kept alongside. save and load cover the
 * scalar fields but not that list.
 */
package dev.evrevik.inkwright.common.weft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

public class ChunkWeft {

	/**
	 * Starting density and ceiling; endow never lets the ceiling go below it.
	 */
	public static final float FULL = 100f;

	/**
	 * Density strictly below this counts as fallow. Fallow ground holds no residue and accepts no
	 * deposit.
	 */
	public static final float FALLOW_THRESHOLD = 40f;

	private float density = FULL;
	/**
	 * Zero means never settled; the next settle only takes its time as the baseline.
	 */
	private long lastTouched;

	private float ceiling = FULL;

	/**
	 * This rate is one seventh-hundred-and-twentieth of a point per tick, so recovering the full
	 * 100 from zero takes 72000 ticks.
	 */
	public static final float RECOVERY_PER_TICK = 0.0013888889f;
	
	private boolean worked;
	private float residueStrength;
	/**
	 * Zero means not fallow; otherwise it holds the time density first fell below the threshold.
	 */
	private long fallowSince;

	/**
	 * This rate is 1/3600 per tick, so a full residue of 1 fades after 3600 ticks.
	 */
	private static final float RESIDUE_DECAY_PER_TICK = 0.00027777778f;

	public float ceiling() {
		return ceiling;
	}

	/** Raises the ceiling by a non-negative amount, never below {@link #FULL}. */
	public void endow(float by, long gameTime) {
		settle(gameTime);
		// Negative amounts are ignored and the ceiling only grows. endow(20) on a ceiling of 100
		// gives 120.
		ceiling = Math.max(FULL, ceiling + Math.max(0f, by));
	}

	public float density(long gameTime) {
		settle(gameTime);
		return density;
	}

	public boolean isFallow(long gameTime) {
		return density(gameTime) < FALLOW_THRESHOLD;
	}

	public float fraction(long gameTime) {

		// Dividing by FULL rather than the ceiling and then clamping makes any density above 100
		// read as 1.
		return Mth.m_14036_(density(gameTime) / FULL, 0f, 1f);
	}

	public boolean canDraw(float amount, long gameTime) {
		return density(gameTime) >= amount;
	}

	public void draw(float amount, long gameTime) {
		settle(gameTime);

		// The result is clamped to [0, ceiling], so drawing past empty stops at 0. Fallow state is
		// then re-evaluated.
		density = Mth.m_14036_(density - amount, 0f, ceiling);
		markFallow(gameTime);
	}

	public void restore(float amount, long gameTime) {
		settle(gameTime);

		density = Mth.m_14036_(density + amount, 0f, ceiling);
		markFallow(gameTime);
	}

	/** Applies recovery and residue decay for the ticks elapsed since last touched. */
	private void settle(long gameTime) {

		// On the first touch there is no elapsed span to credit yet.
		if (lastTouched == 0L) {
			lastTouched = gameTime;
			return;
		}

		final long elapsed = gameTime - lastTouched;

		// Same-tick or earlier times only move the baseline, so density never drops here.
		if (elapsed <= 0L) {
			lastTouched = gameTime;
			return;
		}

		// Example: density 40 with 7200 ticks elapsed gains 10 and becomes 50, capped at the
		// ceiling.
		density = Math.min(ceiling, density + elapsed * RECOVERY_PER_TICK);

		if (worked) {

			// Residue decays only while worked; reaching zero clears the flag.
			residueStrength -= elapsed * RESIDUE_DECAY_PER_TICK;

			if (residueStrength <= 0f) {
				worked = false;
				residueStrength = 0f;
			}
		}

		lastTouched = gameTime;
		markFallow(gameTime);
	}

	/** Records when the ground fell below the threshold; fallow ground holds no residue. */
	private void markFallow(long gameTime) {

		if (density < FALLOW_THRESHOLD) {

			// Only the first time below the threshold is kept, so fallowFor measures from when the
			// ground first became fallow.
			if (fallowSince == 0L) {
				fallowSince = gameTime;
			}

			worked = false;
			residueStrength = 0f;
			return;
		}

		// Rising back to the threshold or above ends the fallow span.
		fallowSince = 0L;
	}

	public boolean worked(long gameTime) {

		return worked && residueStrength(gameTime) > 0f;
	}

	public float residueStrength(long gameTime) {
		settle(gameTime);
		return residueStrength;
	}

	public boolean deposit(float amount, long gameTime) {
		settle(gameTime);

		// Fallow ground refuses the deposit and returns false, leaving residue at zero.
		if (density < FALLOW_THRESHOLD) {
			return false;
		}

		worked = true;

		// Residue adds up but is capped at 1.
		residueStrength = Math.min(1f, residueStrength + amount);
		return true;
	}

	public record Worked(double x, double y, double z, float cost, long when) {
	}

	private final List<Worked> sites = new java.util.ArrayList<>();

	private static final int SITES = 8;

	/** Remembers a worked spot, dropping the oldest once {@link #SITES} are held. */
	public void stood(double x, double y, double z, float cost, long gameTime) {

		// Works as a first-in, first-out list: adding a ninth site drops the oldest.
		while (sites.size() >= SITES) {
			sites.remove(0);
		}
		sites.add(new Worked(x, y, z, cost, gameTime));
	}

	public List<Worked> stoodLately(long gameTime, long within) {
		final List<Worked> recent = new java.util.ArrayList<>();
		for (Worked site : sites) {
			// The age test is inclusive, so a site exactly within ticks old is still returned.
			if (gameTime - site.when() <= within) {
				recent.add(site);
			}
		}
		return recent;
	}

	public void clearResidue(long gameTime) {
		settle(gameTime);

		worked = false;
		residueStrength = 0f;
	}

	public long fallowFor(long gameTime) {
		settle(gameTime);
		// Returns 0 when not fallow; otherwise the ticks since fallowSince, never negative.
		return fallowSince == 0L ? 0L : Math.max(0L, gameTime - fallowSince);
	}

	public CompoundTag save() {
		final CompoundTag tag = new CompoundTag();
		tag.m_128350_("Density", density);
		tag.m_128356_("LastTouched", lastTouched);
		tag.m_128356_("FallowSince", fallowSince);
		tag.m_128379_("Worked", worked);
		tag.m_128350_("ResidueStrength", residueStrength);
		tag.m_128350_("Ceiling", ceiling);
		return tag;
	}

	public void load(CompoundTag tag) {

		// Missing Density or Ceiling keys fall back to FULL, while the other keys read as zero or
		// false. A loaded lastTouched of 0 makes the next settle start a new baseline.
		density = tag.m_128441_("Density") ? tag.m_128457_("Density") : FULL;
		lastTouched = tag.m_128454_("LastTouched");
		fallowSince = tag.m_128454_("FallowSince");
		worked = tag.m_128471_("Worked");
		residueStrength = tag.m_128457_("ResidueStrength");
		ceiling = tag.m_128441_("Ceiling") ? tag.m_128457_("Ceiling") : FULL;
	}

}
