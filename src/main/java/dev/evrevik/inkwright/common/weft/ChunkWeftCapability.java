/*
 * Attaches a ChunkWeft to each chunk whose level passes the check in attach, and lets server code
 * read, draw from and restore it by block position. tryDraw and restore settle the chunk's weft at
 * the level's time, flag the chunk, and send the new fraction to the players watching it. onWatch
 * sends the current fraction to a player who starts watching a chunk. register has to be called
 * with the capability registration event before CHUNK_WEFT can resolve.
 */
package dev.evrevik.inkwright.common.weft;

import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.work.Law;
import dev.evrevik.inkwright.common.work.WorkEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.level.ChunkWatchEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "inkwright")
public final class ChunkWeftCapability {

	private ChunkWeftCapability() {}

	/**
	 * Forge fills this from the token; Provider compares against it by identity.
	 */
	public static final Capability<ChunkWeft> CHUNK_WEFT =
			CapabilityManager.get(new CapabilityToken<>() {
			});

	private static final ResourceLocation ID =
			new ResourceLocation("inkwright", "chunk_weft");

	public static void register(RegisterCapabilitiesEvent event) {
		event.register(ChunkWeft.class);
	}

	@SubscribeEvent
	public static void attach(AttachCapabilitiesEvent<LevelChunk> event) {
		// The provider is added only when this check on the chunk's level is false. Chunks without
		// it make the lookups below return null or nothing.
		if (!event.getObject().m_62953_().m_5776_()) {
			event.addCapability(ID, new Provider());
		}
	}

	/**
	 * Null when the chunk at pos carries no weft.
	 */
	public static @Nullable ChunkWeft at(ServerLevel level, BlockPos pos) {
		return level.m_46745_(pos).getCapability(CHUNK_WEFT).orElse(null);
	}

	/** Draws from the chunk's weft; free where a waking field or loom law holds. */
	public static boolean tryDraw(ServerLevel level, BlockPos pos, float amount) {
		// The law checks come first. Inside a waking field or loom the call succeeds without
		// touching the chunk, drawing or syncing.
		if (WorkEvents.holdsAt(level, Law.WAKING_FIELD, pos)
				|| WorkEvents.holdsAt(level, Law.LOOM, pos)) {
			return true;
		}

		final LevelChunk chunk = level.m_46745_(pos);

		final ChunkWeft ground = chunk.getCapability(CHUNK_WEFT).orElse(null);

		if (ground == null) {
			return false;
		}

		final long now = level.m_46467_();

		// draw would clamp at 0, so this check is what refuses partial draws. With density 3 and
		// an amount of 5 the call returns false and density stays at 3.
		if (!ground.canDraw(amount, now)) {
			return false;
		}

		ground.draw(amount, now);
		chunk.m_8092_(true);

		// Watchers receive the clamped fraction, not raw density, so a raised ceiling above FULL
		// still shows as 1.
		InkwrightNetwork.syncChunkToWatchers(chunk, ground.fraction(now));
		return true;
	}

	/**
	 * Unlike tryDraw, restore has no law exemption and no result; a chunk without weft is silently
	 * skipped.
	 */
	public static void restore(ServerLevel level, BlockPos pos, float amount) {
		final LevelChunk chunk = level.m_46745_(pos);

		final ChunkWeft ground = chunk.getCapability(CHUNK_WEFT).orElse(null);

		if (ground == null) {
			return;
		}

		final long now = level.m_46467_();
		ground.restore(amount, now);
		chunk.m_8092_(true);

		InkwrightNetwork.syncChunkToWatchers(chunk, ground.fraction(now));
	}

	@SubscribeEvent
	public static void onWatch(ChunkWatchEvent.Watch event) {
		final LevelChunk chunk = event.getChunk();
		// A chunk without weft sends nothing to the new watcher.
		chunk.getCapability(CHUNK_WEFT).ifPresent(given ->
				InkwrightNetwork.syncChunkTo(event.getPlayer(),
						chunk.m_7697_(),
						given.fraction(event.getLevel().m_46467_())));
	}

	public static class Provider implements ICapabilitySerializable<CompoundTag> {

		/**
		 * Each provider, and so each chunk, owns one ChunkWeft; handle hands out that same
		 * instance every time.
		 */
		private final ChunkWeft weft = new ChunkWeft();
		private final LazyOptional<ChunkWeft> handle = LazyOptional.of(() -> weft);

		@Override
		public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
			// Any other capability gets an empty optional.
			return capability == CHUNK_WEFT ? handle.cast() : LazyOptional.empty();
		}

		@Override
		public CompoundTag serializeNBT() {
			return weft.save();
		}

		@Override
		public void deserializeNBT(CompoundTag tag) {
			weft.load(tag);
		}

	}

}
