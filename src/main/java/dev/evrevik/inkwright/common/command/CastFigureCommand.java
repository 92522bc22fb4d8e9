/*
 * Operator command that resolves a figure name in the inkwright namespace and casts it through
 * CastByDrawing.raise, using a diagram built from an empty list, a fresh chalk ink stack and the
 * chosen accuracy. Around that call the caster's Weft is made infinite, then restored and synced,
 * so the cast neither needs nor spends the meter. The Last Equation bypasses this path:
 * equationBell finds a village bell and EquationLedger begins the equation there. Each branch
 * returns 1 on success and 0 after sending an error.
 */
package dev.evrevik.inkwright.common.command;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.philosopher.EquationLedger;
import dev.evrevik.inkwright.common.philosopher.LastEquation;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.CastAttempt;
import dev.evrevik.inkwright.common.spell.CastByDrawing;
import dev.evrevik.inkwright.common.spell.Diagram;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.ResourceLocationException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Casts a Figure through the real {@link CastByDrawing} path without the player having
 * learned it. The caster's Weft is held infinite for the draw and restored afterwards.
 * The Last Equation is instead begun at a nearby village bell.
 *
 * Usage: {@code /cast <figure> [accuracy]} — accuracy defaults to a clean draw.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class CastFigureCommand {

	/**
	 * Default accuracy when none is given; the accuracy argument itself is limited to 0.3 through
	 * 1.0.
	 */
	private static final float CLEAN = 1.0F;

	private CastFigureCommand() {}

	@SubscribeEvent
	public static void registerCastCommand(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.m_82127_("cast")
				.requires(src -> src.m_6761_(2))
				.then(Commands.m_82129_("figure", StringArgumentType.word())
						.suggests((context, builder) -> {
							// Only the path of each id is suggested, matching how cast rebuilds
							// the id in the inkwright namespace.
							for (ResourceLocation id : ModSpells.all().keySet()) {
								builder.suggest(id.m_135815_());
							}
							return builder.buildFuture();
						})
						.executes(context -> cast(context.getSource(),
								StringArgumentType.getString(context, "figure"), CLEAN))
						.then(Commands.m_82129_("accuracy", FloatArgumentType.floatArg(0.3F, 1.0F))
								.executes(context -> cast(context.getSource(),
										StringArgumentType.getString(context, "figure"),
										FloatArgumentType.getFloat(context, "accuracy"))))));
	}

	private static int cast(CommandSourceStack source, String path, float accuracy)
			throws CommandSyntaxException {
		ServerPlayer caster = source.m_81375_();
		ServerLevel level = caster.m_284548_();
		ResourceLocation figureId;
		// A path with characters not allowed in a resource location throws here, and it is
		// reported as an unknown figure instead of failing the command.
		try {
			figureId = new ResourceLocation("inkwright", path);
		} catch (ResourceLocationException e) {
			figureId = null;
		}
		Spell figure = figureId == null ? null : ModSpells.byId(figureId);
		if (figure == null) {
			source.m_81352_(Component.m_237110_("command.inkwright.cast.unknown", new Object[]{path}));
			return 0;
		}
		// Checked before the Weft lookup, so the Last Equation runs even for a player without a
		// Weft.
		if (figure == LastEquation.SPELL) return castEquation(source, caster, level);

		Weft weft = caster.getCapability(WeftCapability.WEFT).orElse(null);
		if (weft == null) {
			source.m_81352_(Component.m_237115_("message.inkwright.no_capacity"));
			return 0;
		}
		// A new stack created for this call, not one taken from the caster's inventory.
		ItemStack pot = new ItemStack(ModItems.CHALK_INK.get());

		// Hold the Weft infinite for the draw so an empty reserve cannot block it;
		// the real meter is restored afterwards.
		Diagram diagram = figure.toDiagram(List.of());
		// The infinite flag, reserve and maximum are captured before the flag is set, so the exact
		// meter can be put back.
		boolean wasInfinite = weft.isInfinite();
		float held = weft.current();
		float max = weft.max();
		weft.setInfinite(true);
		CastAttempt.Result result;
		try {
			result = CastByDrawing.raise(level, caster, figure, diagram, caster.m_20182_(),
					ItemStack.f_41583_, CastByDrawing.waste(caster, accuracy), accuracy, pot);
		} finally {
			// The finally block restores the meter even if raise throws. A Weft that was already
			// infinite stays infinite, and the client is synced in every case.
			if (!wasInfinite) {
				weft.setInfinite(false);
				weft.set(held, max);
			}
			InkwrightNetwork.syncTo(caster, weft);
		}

		// PROFILE_AWAITED counts as accepted even though nothing has landed yet, and it gets the
		// traced message in place of the done one. Every other result sends its refusal key, or
		// the unreadable-diagram key when CastAttempt has none.
		boolean landed = result == CastAttempt.Result.CAST || result == CastAttempt.Result.CAST_OVERDRAWN;
		boolean awaited = result == CastAttempt.Result.PROFILE_AWAITED;
		if (!landed && !awaited) {
			String refusal = CastAttempt.message(result);
			source.m_81352_(Component.m_237115_(refusal == null ? "message.inkwright.unreadable_diagram" : refusal));
			return 0;
		}
		Component name = Component.m_237115_(figure.translationKey()).m_130940_(ChatFormatting.GOLD);
		// Accuracy is shown as a percentage, with 0.87 becoming 87.
		int shown = Math.round(accuracy * 100F);
		source.m_288197_(() -> Component.m_237110_(
				awaited ? "command.inkwright.cast.traced" : "command.inkwright.cast.done",
				new Object[]{name, shown}).m_130940_(ChatFormatting.AQUA), true);
		// This note goes to the source only, while the line before it is also broadcast to
		// operators.
		source.m_288197_(() -> Component.m_237115_("command.inkwright.cast.free").m_130940_(ChatFormatting.GRAY), false);
		return 1;
	}

	private static int castEquation(CommandSourceStack source, ServerPlayer caster, ServerLevel level) {
		BlockPos bell = equationBell(caster, level);
		if (bell == null) {
			source.m_81352_(Component.m_237113_("Aim at a village bell within 64 blocks, or stand within 12 blocks of one."));
			return 0;
		}
		// beginInstant decides whether the equation is raised, and its message serves either as
		// the error or as the start of the success line.
		EquationLedger.BeginResult result = EquationLedger.of(level).beginInstant(level, caster, bell);
		if (!result.raised()) {
			source.m_81352_(result.message());
			return 0;
		}
		source.m_288197_(() -> result.message().m_6881_().m_130946_(" Instant operator cast: no inscription, ink or Weft spent.").m_130940_(ChatFormatting.AQUA), true);
		return 1;
	}

	/** The bell the caster aims at within 64 blocks, else the closest bell within 12 blocks. */
	private static BlockPos equationBell(ServerPlayer caster, ServerLevel level) {
		// The ray reaches 64 blocks and does not stop on fluids.
		HitResult look = caster.m_19907_(64D, 1F, false);
		if (look.m_6662_() == HitResult.Type.BLOCK
				&& look instanceof BlockHitResult hit
				&& level.m_8055_(hit.m_82425_()).m_60713_(Blocks.f_50680_)) {
			return hit.m_82425_();
		}
		BlockPos origin = caster.m_20183_();
		BlockPos best = null; double distance = Double.MAX_VALUE;
		// Scans a 25 by 13 by 25 box around the caster. The squared-distance test against 144
		// keeps only bells within 12 blocks, and the strict comparison keeps the first of two
		// equally near bells.
		for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-12, -6, -12), origin.m_7918_(12, 6, 12))) {
			double candidate = pos.m_123331_(origin);
			if (candidate <= 144D && candidate < distance && level.m_8055_(pos).m_60713_(Blocks.f_50680_)) {
				// The iterated position is mutable and reused, so an immutable copy is kept.
				best = pos.m_7949_(); distance = candidate;
			}
		}
		// Null when neither the aim nor the scan finds a bell.
		return best;
	}
}
