/*
 * Registers a Brigadier tree under inkwright aura, open only at permission level 2, whose branches
 * resolve a target player and hand it to read or practice. Both methods look up that player's
 * AuraSelf. When it is absent they report an error and return 0; otherwise they return the
 * practice rounded to an integer as the command result. describe builds the readout lines from the
 * AuraSelf getters.
 */
package dev.evrevik.inkwright.common.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.evrevik.inkwright.common.aura.AuraHooks;
import dev.evrevik.inkwright.common.aura.AuraSelf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /inkwright aura} and {@code /inkwright aura get <player>} read the Aura:
 * practice, the control meter, the self-charge, and which rungs are open.
 *
 * {@code /inkwright aura practice <amount> [player]} sets the practice.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class AuraCommand {

	private AuraCommand() {}

	@SubscribeEvent
	public static void registerAuraCommand(RegisterCommandsEvent event) {
		register(event.getDispatcher());
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The bare aura and practice forms target the source's own player, which fails for a
		// source that is not a player; the player argument names the target explicitly.
		dispatcher.register(Commands.m_82127_("inkwright")
				.then(Commands.m_82127_("aura")
						.requires(source -> source.m_6761_(2))
						.executes(c -> read(c, c.getSource().m_81375_()))
						.then(Commands.m_82127_("get")
								.then(Commands.m_82129_("player", EntityArgument.m_91466_())
										.executes(c -> read(c, EntityArgument.m_91474_(c, "player")))))
						.then(Commands.m_82127_("practice")
								.then(Commands.m_82129_("amount", FloatArgumentType.floatArg(0F))
										.executes(c -> practice(c, c.getSource().m_81375_()))
										.then(Commands.m_82129_("player", EntityArgument.m_91466_())
												.executes(c -> practice(c, EntityArgument.m_91474_(c, "player")))))))
		);
	}

	private static int read(CommandContext<CommandSourceStack> c, ServerPlayer wright) {
		AuraSelf aura = AuraSelf.of(wright);
		if (aura == null) {
			c.getSource().m_81352_(Component.m_237110_("command.inkwright.aura.none", new Object[]{wright.m_5446_()}));
			return 0;
		}
		for (Component line : describe(wright, aura)) {
			// Each readout line goes only to the source and is not broadcast to other operators.
			c.getSource().m_288197_(() -> line, false);
		}
		return Math.round(aura.practice());
	}

	private static int practice(CommandContext<CommandSourceStack> c, ServerPlayer wright)
			throws CommandSyntaxException {
		AuraSelf aura = AuraSelf.of(wright);
		if (aura == null) {
			c.getSource().m_81352_(Component.m_237110_("command.inkwright.aura.none", new Object[]{wright.m_5446_()}));
			return 0;
		}
		// The argument's lower bound of 0 rejects a negative amount before this runs.
		float amount = FloatArgumentType.getFloat(c, "amount");
		aura.setPractice(amount);
		AuraHooks.sync(wright);
		c.getSource().m_288197_(() -> Component.m_237110_("command.inkwright.aura.set",
				new Object[]{wright.m_5446_(), number(aura.practice()), Math.round(aura.control() * 100F)}), true);
		return Math.round(aura.practice());
	}

	/** The readout lines: practice, control, self-charge, then one line per rung. */
	public static List<Component> describe(ServerPlayer wright, AuraSelf aura) {
		List<Component> lines = new ArrayList<>();
		lines.add(Component.m_237110_("command.inkwright.aura.read", new Object[]{wright.m_5446_(),
				number(aura.practice()), Math.round(aura.control() * 100F), aura.selfCharge()}));
		for (AuraSelf.Rung rung : AuraSelf.Rung.values()) {
			// A rung is open once control reaches its gate, inclusive: with control 0.5, a gate of
			// 0.5 shows open and a gate of 0.6 shows shut.
			boolean open = aura.control() >= rung.gate();
			lines.add(Component.m_237110_(open ? "command.inkwright.aura.rung.open" : "command.inkwright.aura.rung.shut",
							new Object[]{Component.m_237115_("aura.inkwright.rung." + rung.key()),
							Math.round(rung.gate() * 100F), number(rung.practice())})
					.m_130940_(open ? ChatFormatting.AQUA : ChatFormatting.GRAY));
		}
		return lines;
	}

	/**
	 * Locale.ROOT keeps a dot as the decimal separator whatever the server locale; 3.14159 prints
	 * as 3.1.
	 */
	private static String number(float value) {
		return String.format(Locale.ROOT, "%.1f", value);
	}
}
