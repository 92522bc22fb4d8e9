/*
 * Writes a player with initiation, a mind visit and a school to NBT, then wipes those live values.
 * It loads the tag into a fresh ServerPlayer built on the same game profile and checks that each
 * value came back.
 */
package dev.evrevik.inkwright.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.school.School;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Initiation and school membership go with the player's saved NBT and come back on load. */
class ProgressionSaveTest {

	@Test
	void initiationAndSchoolSurviveThePlayersSaveAndLoad() {
		ServerPlayer wright = Wrights.home(0.5, 64, 0.5);
		Initiation initiation = Wrights.initiated(true);
		// Records a mind visit that returns to the overworld at (1, 2, 3) with 77 dwell left; the
		// 90F is not checked below.
		initiation.enteredMind(Level.f_46428_, new Vec3(1, 2, 3), 90F, 77);
		School.Membership membership = wright.getCapability(School.MEMBERSHIP).orElseThrow(IllegalStateException::new);
		membership.load(new CompoundTag());
		membership.join(School.NINEFOLD_READING);
		CompoundTag saved = wright.m_20240_(new CompoundTag());
		// Clearing both after the save means the loaded values can only come from the tag.
		initiation.leftMind();
		membership.load(new CompoundTag());

		ServerPlayer loaded = new ServerPlayer(Play.game().server, Wrights.overworld(), wright.m_36316_());
		// Capabilities are gathered before loading so the tag has somewhere to restore them.
		loaded.gatherCapabilities();
		loaded.m_20258_(saved);
		Initiation back = Initiation.of(loaded);
		assertTrue(back.isInitiated());
		assertTrue(back.isInMind());
		assertEquals(77, back.dwellRemaining());
		assertEquals(new Vec3(1, 2, 3), back.returnPosition());
		assertEquals(Level.f_46428_, back.returnDimension());
		assertEquals(School.NINEFOLD_READING, School.of(loaded));
	}
}
