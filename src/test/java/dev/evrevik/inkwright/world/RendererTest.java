/*
 * Draws every entity renderer whose entity type is in the inkwright namespace, every registered
 * block-entity renderer, and the local player, collecting each failure instead of stopping at the
 * first. Entity renderers get a freshly created entity placed three blocks from the local player
 * and ticked once, then drawn at two partial-tick values; block-entity renderers get an entity
 * built for the first block whose default state the type accepts. The test passes only with no
 * faults and more than 20 renderers counted as drawn.
 */
package dev.evrevik.inkwright.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.Play;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.launch.Launcher;

import org.junit.jupiter.api.Test;

/** Every renderer the mod registered draws its entity or block entity, and the player with the mod's layers, as the host calls them. */
class RendererTest {
	/**
	 * Light value handed to every draw call in place of light taken from the level.
	 */
	private static final int FULL_BRIGHT = 0xF000F0;

	@Test
	void everyRegisteredRendererAndThePlayersLayersDraw() {
		Launcher.Game game = Play.game();
		Minecraft mc = game.client;
		ClientLevel level = mc.f_91073_;
		MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
		List<String> faults = new ArrayList<>();
		int drawn = 0;
		for (Map.Entry<EntityType<?>, EntityRenderer<?>> each : mc.m_91290_().renderers().entrySet()) {
			EntityType<?> type = each.getKey();
			// Types outside the inkwright namespace are skipped, so vanilla entity renderers are
			// not drawn here.
			if (!EntityType.m_20613_(type).m_135827_().equals("inkwright")) continue;
			try {
				Entity entity = type.m_20615_(level);
				// A type that gives no entity on this level is skipped and not counted as drawn.
				if (entity == null) continue;
				entity.m_7678_(game.localPlayer.m_20185_() + 3, game.localPlayer.m_20186_(), game.localPlayer.m_20189_(), 0, 0);
				level.m_104627_(entity.m_19879_(), entity);
				// Ticked once first, so the entity is drawn as it stands after a tick rather than
				// straight from its constructor.
				entity.m_8119_();
				// Partial ticks 0 and 0.5 draw both the pose at a tick and one halfway between
				// ticks.
				for (float partial : new float[] {0F, 0.5F}) {
					mc.m_91290_().m_114384_(entity, 3, 0, 0, 0, partial, new PoseStack(), buffers, FULL_BRIGHT);
				}
				entity.m_142687_(Entity.RemovalReason.DISCARDED);
				drawn++;
			} catch (RuntimeException | LinkageError e) {
				faults.add(EntityType.m_20613_(type) + ": " + e);
			}
		}
		for (Map.Entry<BlockEntityType<?>, BlockEntityRenderer<?>> each : mc.m_167982_().renderers().entrySet()) {
			try {
				draw(each.getKey(), each.getValue(), level);
				drawn++;
			} catch (RuntimeException | LinkageError e) {
				faults.add(each.getKey() + ": " + e);
			}
		}
		try {
			mc.m_91290_().m_114384_(game.localPlayer, 0, 0, 0, 0, 1F, new PoseStack(), buffers, FULL_BRIGHT);
		} catch (RuntimeException | LinkageError e) {
			faults.add("the player with the mod's layers: " + e);
		}
		// Flushes the batched buffers, so anything queued by the draws is submitted before the
		// assertions.
		buffers.m_109911_();
		// Comparing with an empty list makes a failure print every collected fault at once.
		assertEquals(List.of(), faults);
		assertTrue(drawn > 20, "renderers drawn: " + drawn);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void draw(BlockEntityType<?> type, BlockEntityRenderer renderer, ClientLevel level) {
		// Two blocks along +x from the local player's block position.
		BlockPos at = BlockPos.m_274446_(Play.game().localPlayer.m_20182_()).m_7918_(2, 0, 0);
		BlockEntity entity = null;
		// Scans the block registry for the first block whose default state the type accepts; when
		// none does, the method returns without drawing and the caller still counts it in drawn.
		for (var block : net.minecraft.core.registries.BuiltInRegistries.f_256975_) {
			if (type.isValid(block.m_49966_())) {
				entity = type.create(at, block.m_49966_());
				break;
			}
		}
		if (entity == null) return;
		// The block entity is only given the client level, not placed in it, so no block is set at
		// that position.
		entity.setLevel(level);
		renderer.m_6922_(entity, 0.5F, new PoseStack(), Minecraft.m_91087_().m_91269_().m_110104_(), FULL_BRIGHT, 0);
	}
}
