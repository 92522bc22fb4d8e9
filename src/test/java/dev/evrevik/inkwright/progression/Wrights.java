package dev.evrevik.inkwright.progression;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.meditation.Initiation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Set-up shared by the progression tests: the player put back on its feet, its initiation, a block used as the host would. */
final class Wrights {
	private Wrights() {}

	static ServerPlayer player() {
		return Play.game().player;
	}

	static ServerLevel overworld() {
		return Play.game().server.m_129783_();
	}

	/**
	 * The player on foot in the overworld at the given spot (standing on a stone pad, looking level south), not crouching,
	 * its messages cleared.
	 */
	static ServerPlayer home(double x, double y, double z) {
		ServerPlayer player = player();
		BlockPos under = BlockPos.m_274561_(x, y - 1, z);
		for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) overworld().m_46597_(under.m_7918_(dx, 0, dz), Blocks.f_50069_.m_49966_());
		player.m_8127_();
		player.m_20260_(false);
		if (player.m_9236_() != overworld()) player.m_8999_(overworld(), x, y, z, 0.0F, 0.0F);
		player.m_7678_(x, y, z, 0.0F, 0.0F);
		player.m_6853_(true);
		Play.messages();
		return player;
	}

	static Initiation initiated(boolean initiated) {
		Initiation initiation = Initiation.of(player());
		if (initiated) initiation.initiate(); else initiation.revoke();
		return initiation;
	}

	/** Uses the block at pos with the main hand, as the host's block use does. */
	static InteractionResult use(ServerLevel level, BlockPos pos) {
		BlockState state = level.m_8055_(pos);
		return state.m_60734_().m_6227_(state, level, pos, player(), InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
	}
}
