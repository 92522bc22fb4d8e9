package dev.evrevik.inkwright.client.render.mark;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Shared measurements and frames for drawing marks on creatures.
 */
public final class MarkFrames {

	private MarkFrames() {}

	/**
	 * Sets the pose into the creature's own facing, so a direction expressed along Z means forward whichever way
	 * the body points.
	 */
	public static void faceBody(PoseStack pose, LivingEntity creature, float partialTick) {
		// Blended by partialTick between last tick's and this tick's body yaw, so the frame turns
		// smoothly between ticks.
		float bodyYaw = Mth.m_14189_(partialTick, creature.f_20884_, creature.f_20883_);
		pose.m_252781_(Axis.f_252436_.m_252977_(-bodyYaw));
	}

	/** Half the body's width. Never zero, so nothing renders as a point. */
	public static float girth(LivingEntity creature) {
		return Math.max(0.22F, creature.m_20205_() * 0.5F);
	}

	/**
	 * Body height, floored at 0.45 so very small creatures still get a figure of usable size.
	 */
	public static float stature(LivingEntity creature) {
		return Math.max(0.45F, creature.m_20206_());
	}

	/**
	 * How far a figure reaches out from the body: the larger of its girth and a share of its height, and never
	 * less than a short arm's length.
	 */
	public static float reach(LivingEntity creature) {
		// Example: width 0.6 and height 1.8 give girth 0.3 and 1.8 × 0.42 = 0.756, so reach is
		// 0.756.
		return Math.max(0.42F, Math.max(girth(creature), stature(creature) * 0.42F));
	}

	/** Where an entity is drawn this frame, interpolated between its last two ticks. */
	public static Vec3 renderPosition(Entity entity, float partialTick) {
		return new Vec3(
				Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
	}

	/** Rises from 0 to 1 over {@code fadeIn}, holds at 1, and falls back to 0 over the last {@code fadeOut} of {@code total}. */
	public static float envelope(float elapsed, float total, float fadeIn, float fadeOut) {
		// Fade-in is checked first, so where the two windows overlap the rise wins. Example: total
		// 100, fadeIn 10, fadeOut 20 gives 0.5 at elapsed 5 and again at elapsed 90.
		if (elapsed < fadeIn) return Mth.m_14036_(elapsed / fadeIn, 0, 1);
		float left = total - elapsed;
		if (left < fadeOut) return Mth.m_14036_(left / fadeOut, 0, 1);
		return 1;
	}
}
