package dev.evrevik.inkwright.work;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.article.Articles;
import dev.evrevik.inkwright.common.crest.CrestCapability;
import dev.evrevik.inkwright.common.crest.CrestEvents;
import dev.evrevik.inkwright.common.crest.Crests;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.registry.ModBlocks;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.Ultimates;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;
import dev.evrevik.inkwright.common.work.WorkPattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.launch.Launcher;

/** Set-up shared by this package's tests: a fresh, initiated wright at a spot of the test's own. */
final class Wright {
	private Wright() {}

	/** The player, alive, initiated, knowing {@code spells}, with empty hands and inventory, full weft, at (x, 64, z). */
	static ServerPlayer ready(double x, double z, Spell... spells) {
		Launcher.Game game = Play.game();
		ServerPlayer player = game.player;
		if (player.m_21224_()) player.respawn();
		tidy();
		Initiation.of(player).initiate();
		for (Spell spell : spells) KnownSpells.teach(player, spell);
		player.m_7678_(x + 0.5, 64.0, z + 0.5, 0.0F, 0.0F);
		player.m_21153_(player.m_21233_());
		// past the shared 10-tick throttle of drawn packets
		game.tick(12);
		Play.messages();
		return player;
	}

	/** Puts the player back as other tests expect to find it: no crests, articles, toll or day mark, finite full weft, empty hands. */
	static void tidy() {
		ServerPlayer player = Play.game().player;
		crests(player).copyFrom(new Crests());
		CrestEvents.applyHealthCost(player);
		player.getCapability(Articles.ARTICLES).ifPresent(a -> a.copyFrom(new Articles()));
		Articles.applyRevocationDebt(player);
		Ultimates.forgive(player);
		weft(player).setInfinite(false);
		weft(player).set(Weft.DEFAULT_MAX, Weft.DEFAULT_MAX);
		player.m_150109_().m_6211_();
		player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
		player.m_20260_(false);
		player.m_21153_(player.m_21233_());
	}

	/** Builds the frame of a working of {@code grade} around an anchor stone at {@code anchor}. */
	static void buildWork(ServerLevel level, BlockPos anchor, WorkPattern.Grade grade) {
		level.m_46597_(anchor, ModBlocks.ANCHOR_STONE.get().m_49966_());
		level.m_46597_(anchor.m_7495_(), ModBlocks.GREAT_WRIGHTSTONE.get().m_49966_());
		for (BlockPos pos : WorkPattern.frame(anchor, grade)) level.m_46597_(pos, ModBlocks.WRIGHTSTONE.get().m_49966_());
		for (BlockPos pos : WorkPattern.pillars(anchor, grade)) {
			level.m_46597_(pos, WorkPattern.pillarCourse(grade, pos.m_123342_() - anchor.m_123342_()).m_49966_());
		}
	}

	static Weft weft(ServerPlayer player) {
		return player.getCapability(WeftCapability.WEFT).orElseThrow(IllegalStateException::new);
	}

	static Crests crests(ServerPlayer player) {
		return player.getCapability(CrestCapability.CRESTS).orElseThrow(IllegalStateException::new);
	}

	/** A second player logged in beside the first, as the server would log one in. */
	static ServerPlayer another(String name, double x, double z) {
		Launcher.Game game = Play.game();
		ServerLevel level = game.server.m_129783_();
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
		ServerPlayer other = new ServerPlayer(game.server, level, profile);
		other.gatherCapabilities();
		other.m_7678_(x + 0.5, 64.0, z + 0.5, 0.0F, 0.0F);
		game.server.m_6846_().addPlayer(other);
		level.m_7967_(other);
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(other));
		return other;
	}

	static void logOut(ServerPlayer other) {
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(other));
		Play.game().server.m_6846_().removePlayer(other);
		other.m_9236_().removeEntity(other);
	}
}
