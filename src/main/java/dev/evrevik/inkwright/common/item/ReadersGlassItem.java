/*
 * Lets a player read the strain rung of an initiated player they are aiming at. Using it in the
 * air or on a block both send the server-side player into read. That method picks a subject with
 * target, rejects the read if either player is in water or the subject is uninitiated, then
 * reports the clamped rung. Refusals go to the action bar through say, while a successful reading
 * goes to chat.
 */
package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.strain.Strain;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Reader's Glass — look at an <em>initiated</em> player within range and in sight and the glass reports
 * their strain rung. It reads nothing when either side is in water.
 */
public class ReadersGlassItem extends Item {
	/**
	 * Serves twice: as the half-width of the cubic search box, and as a true distance cap that
	 * trims that cube's corners.
	 */
	private static final double RANGE = 15.0;
	/**
	 * Minimum cosine between the look vector and the direction to a candidate's eyes, which makes
	 * a cone of about ten degrees either side of centre.
	 */
	private static final double AIM = 0.985;

	public ReadersGlassItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		// Only the server reads, so each use sends the reader a single message.
		if (!level.f_46443_ && player instanceof ServerPlayer reader) read(reader);
		return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
	}

	@Override
	public InteractionResult m_6225_(UseOnContext context) {
		Player player = context.m_43723_();
		// With no player in the context there is nobody to report to, so the use passes.
		if (player == null) return InteractionResult.PASS;
		// Clicking on a block still reads, so aiming near the ground does not block the glass.
		if (!context.m_43725_().f_46443_ && player instanceof ServerPlayer reader) read(reader);
		return InteractionResult.m_19078_(context.m_43725_().f_46443_);
	}

	private static void read(ServerPlayer reader) {
		Player subject = target(reader);
		if (subject == null) {
			say(reader, "message.inkwright.glass.nobody", ChatFormatting.DARK_GRAY);
			return;
		}
		// Submerged on either side, the glass reads nothing.
		if (reader.m_20069_() || subject.m_20069_()) {
			say(reader, "message.inkwright.glass.water", ChatFormatting.DARK_GRAY);
			return;
		}
		// An uninitiated subject has no rung to read.
		if (!Initiation.isInitiated(subject)) {
			say(reader, "message.inkwright.glass.uninitiated", ChatFormatting.GRAY);
			return;
		}
		int rung = Strain.rungOf(subject);
		// A successful reading goes to chat rather than the action bar, so it stays visible after
		// the notice would fade.
		reader.m_5661_(Component.m_237110_("message.inkwright.glass.reads",
				subject.m_5446_(),
				Component.m_237115_(rungKey(rung)).m_130940_(ChatFormatting.DARK_RED)
		).m_130940_(ChatFormatting.GRAY), false);
	}

	/** The nearest visible player within {@link #RANGE} close to the centre of the reader's view; {@code null} if none. */
	@Nullable
	private static Player target(ServerPlayer reader) {
		Vec3 eye = reader.m_146892_();
		Vec3 look = reader.m_20154_();
		Player best = null;
		double nearest = Double.MAX_VALUE;
		// The box is centred on the reader's eyes and grown by RANGE in every direction.
		for (Player candidate : reader.m_9236_().m_45976_(
				Player.class, new AABB(eye, eye).m_82400_(RANGE))) {
			// Skips the reader themselves, dead players and spectators.
			if (candidate == reader || !candidate.m_6084_() || candidate.m_5833_()) continue;
			Vec3 toward = candidate.m_146892_().m_82546_(eye);
			double distance = toward.m_82553_();
			// The near-zero guard avoids dividing by a vanishing distance. For example, a player
			// 10 blocks ahead and 2 to the side gives a dot product of 10/√104 ≈ 0.981, which is
			// below AIM, so that player is skipped.
			if (distance > RANGE || distance < 1.0E-4
					|| toward.m_82490_(1.0 / distance).m_82526_(look) < AIM) continue;
			// Line of sight is checked only for players inside the cone. Because the comparison is
			// >=, a tie in distance keeps the player found first.
			if (!reader.m_142582_(candidate) || distance >= nearest) continue;
			nearest = distance;
			best = candidate;
		}
		return best;
	}

	/** Translation key for a rung, clamped to {@code 0..5}. */
	private static String rungKey(int rung) {
		// For example, rung 7 maps to ".rung.5" and rung -1 maps to ".rung.0".
		return "message.inkwright.glass.rung." + Math.max(0, Math.min(5, rung));
	}

	private static void say(ServerPlayer player, String key, ChatFormatting style) {
		player.m_5661_(Component.m_237115_(key).m_130940_(style), true);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237115_("tooltip.inkwright.glass.use").m_130940_(ChatFormatting.GRAY));
		tooltip.add(Component.m_237115_("tooltip.inkwright.glass.limits").m_130940_(ChatFormatting.DARK_GRAY));
	}
}
