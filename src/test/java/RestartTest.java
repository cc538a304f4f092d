/*
 * Checks that a save and the settings survive a real process restart. The first half plays in this
 * JVM with a file record store under a temporary user.home: it walks, sets gold to 654, raises the
 * volume, saves to slot 1 and exits through the title menu. The second half starts RestartCheck in
 * a new JVM with the same home folder and compares the one RESULT line it prints.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Across runs: a save and the settings written in one run of the MIDlet are there in the next
 * (MicroEmulator's file record store in a fresh home folder; the second run is a new JVM, as on a phone).
 */
public class RestartTest {

	@Test
	public void saveAndSettingsSurviveARestart() throws Exception {
		// A fresh temporary folder as user.home keeps records from earlier runs out of the file
		// store, and both processes must point at it.
		File home = java.nio.file.Files.createTempDirectory("jsyx-home").toFile();
		System.setProperty("user.home", home.getPath());
		GameHarness.extraArgs = new String[] { "--rms", "file" };
		GameHarness.startToTitle();
		GameHarness.newGame();
		GameHarness.walkTo(GameHarness.RIGHT, 290);
		int x = Game.stage.player.x;
		Game.playerState.setGold(654);
		GameHarness.systemMenu(5); // 游戏设置: volume 3 -> 4
		GameHarness.waitForScreen("showSettings");
		GameHarness.tap(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		// The five UP presses move the system-menu cursor to 即时存档 before FIRE.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE); // 即时存档
		GameHarness.waitForScreen("runSlotMenu");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("showMessage");
		GameHarness.startToTitle();
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE); // 退出游戏
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("MIDlet destroyed", new GameHarness.Condition() {
			public boolean holds() {
				return GameMIDlet.gameCanvas == null;
			}
		});

		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		// Only the JVM options that patch java.base are copied, so the child process starts the
		// emulator the same way as this one.
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (arg.indexOf("patch-module") >= 0 || arg.startsWith("java.base=")) {
				command.add(arg);
			}
		}
		command.add("-Duser.home=" + home.getPath());
		command.add("-Djava.awt.headless=true");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("RestartCheck");
		Process second = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream(), "UTF-8"));
		String result = null;
		// The child's output is read to its end, keeping the last RESULT line. This stops the
		// child from blocking on a full pipe, and other log lines are ignored.
		for (String line = out.readLine(); line != null; line = out.readLine()) {
			if (line.startsWith("RESULT ")) {
				result = line;
			}
		}
		second.waitFor();
		// Volume 4 shows up as music 64, which is four times 16.
		assertEquals("RESULT volume=4 music=64 scene=11 x=" + x + " gold=654", result);
	}
}
