package dev.evrevik.inkwright;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.launch.Launcher;

/**
 * The game the tests play in: booted once per run the way the README's start boots it, then shared by every
 * test class. Each test sets up the state it needs rather than relying on what another left behind.
 */
public final class Play {
	private Play() {}

	public static Launcher.Game game() {
		return Launcher.boot();
	}

	/** Runs one typed line as the player and answers its feedback as plain text, one line each. */
	public static String run(String line) {
		return text(game().run(line));
	}

	public static String text(List<CommandSourceStack.Feedback> feedback) {
		return feedback.stream().map(f -> (f.failure() ? "! " : "") + f.message().getString())
				.collect(Collectors.joining("\n"));
	}

	/** The player's messages since the last call, as plain text, and forgets them. */
	public static List<String> messages() {
		List<String> texts = game().player.messageTexts();
		game().player.messages().clear();
		return texts;
	}
}
