import org.microemu.app.Headless;

/**
 * Runs the real MIDlet headless in MicroEmulator (240x320 device) inside the test's JVM and drives it with key presses.
 * Surefire forks a new JVM for each test class, so each class starts from a fresh MIDlet.
 */
public class GameHarness {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public interface Condition {
		boolean holds();
	}

	/** Starts GameMIDlet and waits until its title menu plays the title music. */
	public static void startToTitle() {
		Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
				"GameMIDlet" });
		waitFor("title menu", new Condition() {
			public boolean holds() {
				return Game.canvas != null && GameUtils.currentSound == 1 && showing("refreshScreen");
			}
		});
	}

	/** Presses and releases a phone key (device key code, or '0'..'9'), then lets the game run a few frames. */
	public static void press(int keyCode) {
		Game.canvas.keyPressed(keyCode);
		sleep(150);
		Game.canvas.keyReleased(keyCode);
		sleep(200);
	}

	public static void hold(int keyCode, long millis) {
		Game.canvas.keyPressed(keyCode);
		sleep(millis);
		Game.canvas.keyReleased(keyCode);
		sleep(150);
	}

	/** True while the game's thread is inside the named method (the screen that method runs). */
	public static boolean showing(String method) {
		java.util.Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
		for (Thread t : all.keySet()) {
			StackTraceElement[] stack = all.get(t);
			boolean game = false, found = false;
			for (int i = 0; i < stack.length; i++) {
				game |= stack[i].getClassName().equals("Game") && stack[i].getMethodName().equals("run");
				found |= stack[i].getMethodName().equals(method);
			}
			if (game) {
				return found;
			}
		}
		return false;
	}

	public static void waitForScreen(final String method) {
		waitFor(method, new Condition() {
			public boolean holds() {
				return showing(method);
			}
		});
	}

	/** The pixels of the game's back buffer (what the next paint shows). */
	public static int[] screen() {
		try {
			java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("backBuffer");
			f.setAccessible(true);
			javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) f.get(Game.canvas);
			int[] rgb = new int[240 * 320];
			image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
			return rgb;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void waitFor(String what, Condition c) {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
