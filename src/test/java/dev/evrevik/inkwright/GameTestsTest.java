package dev.evrevik.inkwright;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.minecraftforge.launch.Launcher;

import org.junit.jupiter.api.Test;

/** The mod's game tests, run through the launcher's game-test start in a JVM of their own (this one holds the tests' booted game). */
class GameTestsTest {

	@Test
	void everyGameTestPasses() throws Exception {
		Path run = Path.of(System.getProperty("inkwright.gameDir", "run")).toAbsolutePath();
		Path log = run.resolveSibling("gametest.log");
		Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-D" + Launcher.GAME_TEST_START + "=true",
				"-Dinkwright.gameDir=" + run.resolveSibling("gametest-run"), Launcher.class.getName())
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		boolean ended = start.waitFor(10, TimeUnit.MINUTES);
		if (!ended) start.destroyForcibly();
		String out = Files.readString(log);
		// Every test found passed (the summary counts them), and the start's exit status says so too.
		assertTrue(ended && start.exitValue() == 0 && Pattern.compile("\\[gametest] ([1-9]\\d*) tests: \\1 passed, 0 failed").matcher(out).find(), out);
	}
}
