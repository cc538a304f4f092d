import org.microemu.app.Headless;

/**
 * Runs the real MIDlet headless in MicroEmulator (240x320 device) inside the test's JVM and drives it with key presses.
 * Surefire forks a new JVM for each test class, so each class starts from a fresh MIDlet.
 */
public class GameHarness {

	/**
	 * Number keys use their characters, while arrows, fire and soft keys use negative device
	 * codes.
	 */
	public static final int KEY1 = '1', KEY3 = '3', KEY7 = '7';
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public interface Condition {
		boolean holds();
	}

	/**
	 * Set on the first start, so the MIDlet is never started twice in one JVM.
	 */
	private static boolean started;
	/** Extra MicroEmulator arguments for the first start, e.g. a file record store. */
	public static String[] extraArgs = new String[0];

	/**
	 * Starts GameMIDlet and waits until its title menu plays the title music. The MIDlet runs once per JVM: when
	 * it already runs, the scene being played is left for the title (as the system menu's 退出游戏 does).
	 */
	public static void startToTitle() {
		if (!started) {
			started = true;
			// The system class loader lets the tests read and set the same statics the MIDlet
			// uses.
			String[] args = { "--usesystemclassloader", "--device", "org/microemu/device/large/device.xml" };
			// The MIDlet class name goes last, after any extraArgs.
			String[] all = new String[args.length + extraArgs.length + 1];
			System.arraycopy(args, 0, all, 0, args.length);
			System.arraycopy(extraArgs, 0, all, args.length, extraArgs.length);
			all[all.length - 1] = "GameMIDlet";
			Headless.main(all);
		} else if (Game.stage != null) {
			// This is the same change the system menu's 退出游戏 makes. Up to 40 back presses then
			// clear any dialogs that are left.
			Game.changeScene(0, -1, -1, -1);
			for (int i = 0; i < 40 && !showing("showMainMenu"); i++) {
				press(RIGHT_SOFT);
			}
		}
		waitFor("title menu", new Condition() {
			public boolean holds() {
				// Sound 1 is the title music, and refreshScreen must also be on the game thread's
				// stack.
				return Game.canvas != null && GameUtils.currentSound == 1 && showing("refreshScreen");
			}
		});
	}

	/** From the title menu: 新游戏, then waits until the first scene runs with the hero placed. */
	public static void newGame() {
		press(FIRE);
		waitForScene("\u9752\u77f3\u6751");
	}

	/** Waits until the scene of that name runs and its hero takes the keys. */
	public static void waitForScene(final String name) {
		waitFor("scene " + name, new Condition() {
			public boolean holds() {
				StageScene s = Game.stage;
				// frameCount > 2 lets the scene run a few frames after the hero is placed, before
				// keys go in.
				return s != null && name.equals(s.name) && s.player != null && s.frameCount > 2;
			}
		});
	}

	/** Makes the game's dice repeatable. */
	public static void seedRandom(long seed) {
		try {
			// The private field is replaced through reflection, so every roll after this comes
			// from the seed.
			java.lang.reflect.Field f = GameUtils.class.getDeclaredField("random");
			f.setAccessible(true);
			f.set(null, new java.util.Random(seed));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** New game, walk to the village's bandit, talk, and wait for the battle to ask which hero acts. */
	public static void startBanditBattle() {
		startToTitle();
		newGame();
		// These are the bandit's coordinates in the first scene. The hero stops within one step of
		// them.
		walkTo(DOWN, 400);
		walkTo(RIGHT, 342);
		press(FIRE);
		waitForScreen("showDialogue");
		dismissDialog();
		waitForScreen("selectTargets");
		// Seeded after the battle opens, so the rolls from here on repeat each run.
		seedRandom(7);
	}

	/** In battle: the hero acts (first selection), then the command wheel is turned with the keys and confirmed. */
	public static void command(int... wheelKeys) {
		waitForScreen("selectTargets");
		// The first fire picks the hero. Wheel keys are taps because the wheel keeps turning while
		// a key is held.
		press(FIRE);
		waitForScreen("chooseCommand");
		for (int i = 0; i < wheelKeys.length; i++) {
			tap(wheelKeys[i]);
		}
		press(FIRE);
	}

	/** The hero's blows always land and the enemy never dodges. */
	public static void sureHits() {
		enemy().accuracy = 0;
		Game.characters[0].baseAttackBonus = 100;
	}

	/** The hero has 1 hp and cannot dodge; the enemy always hits and outlasts one blow. */
	public static BattleUnit heroFallsToTheNextBlow() {
		BattleUnit hero = Game.characters[0];
		hero.hp = 1;
		hero.accuracy = 0;
		enemy().baseAttackBonus = 100;
		enemy().hp = enemy().maxHp = 500;
		return hero;
	}

	public static BattleUnit enemy() {
		return Battle.instance.enemySide.units[0];
	}

	/** Opens the system menu (left soft key) and confirms its entry n (0 即时存档 1 读取进度 ... 5 游戏设置 6 退出游戏). */
	public static void systemMenu(int entry) {
		press(LEFT_SOFT);
		waitForScreen("showPauseMenu");
		for (int i = 0; i < entry; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Waits out a message, then backs out of the menus to the scene. */
	public static void closeMenus() {
		// A message is waited out rather than pressed. Any other handleInput screen is backed out
		// of.
		for (int i = 0; i < 20 && (showing("showMessage") || showing("handleInput")); i++) {
			if (!showing("showMessage")) {
				press(RIGHT_SOFT);
			} else {
				sleep(200);
			}
		}
	}

	/** Presses fire until the typed dialog box (showDialogue) is gone. */
	public static void dismissDialog() {
		for (int i = 0; i < 20 && showing("showDialogue"); i++) {
			press(FIRE);
		}
		sleep(200);
	}

	/** Walks the hero with an arrow key held until he stands at x or y (whichever the key changes). */
	public static void walkTo(int keyCode, final int target) {
		final boolean horizontal = keyCode == LEFT || keyCode == RIGHT;
		// The key is held, not tapped, because the hero walks for as long as it is down.
		Game.canvas.keyPressed(keyCode);
		waitFor("hero at " + target, new Condition() {
			public boolean holds() {
				Sprite p = Game.stage.player;
				int at = horizontal ? p.x : p.y;
				// The check allows one moveSpeed step of slack, because the hero moves in steps
				// and may never land exactly on target.
				return Math.abs(at - target) <= p.moveSpeed;
			}
		});
		Game.canvas.keyReleased(keyCode);
		sleep(200);
	}

	/**
	 * Presses a phone key (device key code) and releases it as soon as a frame of the game has seen it, as a short
	 * press on a phone does; then lets the game run a few frames.
	 */
	public static void press(int keyCode) {
		tap(keyCode);
		sleep(200);
	}

	/** A key press that one frame sees (for screens that move for as long as a key is held down). */
	public static void tap(int keyCode) {
		// This is the key's bit in keysPrevious: KEY1 128, KEY7 32, KEY3 2. Arrows, fire and soft
		// keys index the table by -keyCode, so FIRE -5 gives 256. Any other code throws.
		int bit = keyCode == KEY1 ? 128 : keyCode == KEY7 ? 32 : keyCode == KEY3 ? 2
				: new int[] { 0, 1, 16, 64, 4, 256, 4096, 8192 }[-keyCode];
		// Waits up to 1 s (200 × 5 ms) for the bit to clear, so this press does not merge with the
		// previous one.
		for (int i = 0; i < 200 && (keysSeen() & bit) != 0; i++) {
			sleep(5); // a frame has yet to see the last release
		}
		Game.canvas.keyPressed(keyCode);
		// The key stays down until a frame records it, up to 1 s, so no press falls between
		// frames.
		for (int i = 0; i < 200 && (keysSeen() & bit) == 0; i++) {
			sleep(5);
		}
		Game.canvas.keyReleased(keyCode);
		sleep(50);
	}

	private static int keysSeen() {
		try {
			// keysPrevious holds the keys the last game frame saw. It is read through reflection.
			java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("keysPrevious");
			f.setAccessible(true);
			return f.getInt(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * This is for screens that react while a key is held. The key stays down for millis.
	 */
	public static void hold(int keyCode, long millis) {
		Game.canvas.keyPressed(keyCode);
		sleep(millis);
		Game.canvas.keyReleased(keyCode);
		sleep(150);
	}

	/** The game thread's innermost game methods, for failure messages. */
	public static String gameStack() {
		java.util.Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
		for (Thread t : all.keySet()) {
			StackTraceElement[] stack = all.get(t);
			StringBuffer b = new StringBuffer();
			boolean game = false;
			for (int i = 0; i < stack.length; i++) {
				// Classes without a package are the game's own, so library frames are left out.
				if (stack[i].getClassName().indexOf('.') < 0) {
					b.append(stack[i].getClassName()).append('.').append(stack[i].getMethodName()).append(' ');
				}
				// The game thread is the one running Game.run.
				game |= stack[i].getClassName().equals("Game") && stack[i].getMethodName().equals("run");
			}
			if (game) {
				return b.toString();
			}
		}
		return "(no game thread)";
	}

	/** True while the game's thread is inside the named method (the screen that method runs). */
	public static boolean showing(String method) {
		// Every thread's stack is a snapshot, so the screen may change right after this returns.
		java.util.Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
		for (Thread t : all.keySet()) {
			StackTraceElement[] stack = all.get(t);
			boolean game = false, found = false;
			for (int i = 0; i < stack.length; i++) {
				game |= stack[i].getClassName().equals("Game") && stack[i].getMethodName().equals("run");
				// Matched by method name only, in any class.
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
			// This assumes the 240x320 back buffer of the device started above.
			int[] rgb = new int[240 * 320];
			image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
			return rgb;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void waitFor(String what, Condition c) {
		// Each wait gives up after 20 s and reports where the game thread is.
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; the game is at " + gameStack());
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
