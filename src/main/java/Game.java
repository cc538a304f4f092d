/*
 * Runs the whole game on one canvas. run calls init once, then alternates between the title menu
 * and a loop that loads and runs StageScene.currentScene while playing is set and exitCode is 0. A
 * scene change sets the next scene number and clears the current stage's running flag, and the
 * loop loads that scene once stage.run returns. Story, party and bought-feature state live in
 * static fields. A single record store keeps settings and bought features in record 1 and save
 * slots in records 2 to 4, each written and read field by field in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's core: the canvas shown by the MIDlet, the main loop that runs the title menu and the scenes,
 * the story and party state, the image cache and the record store.
 */
public class Game extends GameCanvas implements Runnable {

	/**
	 * Keyed by path for plain images and by path plus offset for patched ones; releaseCache
	 * empties it.
	 */
	private static Hashtable images = new Hashtable();
	public static GameCanvas canvas;
	public static Graphics graphics;
	/** The scene being played; null on the title menu. */
	public static StageScene stage;

	public static PlayerState playerState;
	/** Heroes by character type. */
	public static PlayerCharacter[] characters;

	// ---- story state (kept in the save slots) ----
	public static int[] vars = new int[StageScene.maxSlots];
	/**
	 * One entry per entry counted by DataLoader.entryCount1; resetGame sets every step to -1.
	 */
	public static int[] questStep;
	public static boolean[] questFinished;
	/**
	 * May hold "" gaps, since addJournal fills skipped ids with empty strings.
	 */
	public static String[] journalEntries = new String[0];
	public static int journalCount;
	public static int journalIndex;
	public static short journalRead;
	public static int stageIndex;
	public static int stageCount = 1;
	public static int scoreA, scoreB, scoreC, scoreD;
	public static int frameCounter, enemyFledCount, playerFledCount, scriptSteps;
	public static int coins, coinBonus, moneySpent;

	// ---- bought features (kept in the global record) ----
	public static int flagBits;
	/**
	 * Raised one step per purchase 1 and capped at 3 by grantPurchase; it is kept in record 1.
	 */
	public static int expRate = 1;
	public static int priceUnit = 1;
	/** 凌波微步 bought. */
	public static boolean isTrial;
	public static GameFacade billing;
	/**
	 * Purchase 2 adds this in place of the default 1000 silver.
	 */
	public static final int rewardSilver = 8000;
	public static int paidSmsCount;

	public static final int PLATFORM = 0;
	public static int goldRate = 1;
	public static int levelPenalty = 10;
	public static int leaderExpShare = 20;

	public static int exitCode;
	public static int saveSlot;
	public static long memoryMark;
	public static int tipIndex;
	private static boolean playing;
	private static long frameEnd;

	// ---- tables ----
	/** Experience needed to leave each level; its last index is the top level. */
	public static int[] expTable = { 30, 80, 160, 280, 450, 680, 980, 1360, 1830, 2400, 3080, 3880, 4810, 5880, 7100,
			8480, 10030, 11760, 13680, 15800, 18130, 20680, 23460, 26480, 29750, 33280, 37080, 41160, 45530, 50200,
			55180, 60480, 66110, 72080, 78400, 85080, 92130, 99560, 107380, 115600, 124230, 133280, 142760, 152680,
			163050, 163050 };
	/** Skill learnt by each hero type on reaching a level; -1 none. */
	public static short[][] levelSkills = new short[3][expTable.length];
	public static short[][][] shopItems = { { { 1 }, { 0, 1, 2 } } };
	public static short[] defaultItemIds = { 1 };
	public static short[] defaultItemCounts = { 3 };
	public static short[] defaultSkillIds = {};
	public static short[] defaultSkillCounts = {};
	public static String[] portraitNames = { "a_role01", "a_role02", "a_role03", "a_role04", "a_npc08" };
	public static int[] textColors = { 3086336, 16711680, 15654848, 16777215 };
	public static String[][] sunShineTable = {};
	public static String[] loadingTips = { "\u65b9\u5411\u952e\u79fb\u52a8\uff0c\u4e2d\u95f4\u952e\u5bf9\u8bdd",
			"\u53f3\u8f6f\u952e\u6253\u5f00\u89d2\u8272\u83dc\u5355", "\u5de6\u8f6f\u952e\u6253\u5f00\u7cfb\u7edf\u83dc\u5355",
			"1\u952e\u5347\u7ea7\u6280\u80fd\uff0c7\u952e\u67e5\u770b\u5267\u60c5\u63d0\u793a" };

	static {
		// New short arrays start at 0, so this fills every level with -1 before any skill is set.
		for (int i = 0; i < levelSkills.length; i++) {
			for (int j = 0; j < levelSkills[i].length; j++) {
				levelSkills[i][j] = -1;
			}
		}
	}

	private Game() {
		// Stores itself as the static canvas, which getInstance checks so the canvas is built only
		// once.
		canvas = this;
		graphics = getBackGraphics();
	}

	public static Game getInstance() {
		if (canvas == null) {
			new Game();
		}
		return (Game) canvas;
	}

	// ---------------------------------------------------------------- start and main loop

	public void run() {
		init();
		// Each pass shows the title menu, which may set playing through newGame, startLoadedGame
		// or loadGame.
		while (exitCode == 0) {
			GameUi.showMainMenu(graphics);
			// Loads a fresh scene after each stage.run returns, so a scene change only needs
			// currentScene set and the stage stopped.
			while (playing && exitCode == 0) {
				stage = StageScene.loadScene(StageScene.currentScene, 240, 320);
				stage.run();
			}
			// Null means the title menu, and leaveScene does nothing while stage is null.
			stage = null;
		}
	}

	private void init() {
		// Fonts and the three data tables load before anything reads them.
		initFontMetrics(GameCanvas.smallFont);
		loadGlyphData(new int[] { 0 });
		memoryMark = Runtime.getRuntime().totalMemory();
		DataLoader.loadTable("/table0.bin", 0);
		DataLoader.loadTable("/table1.bin", 1);
		DataLoader.loadTable("/table2.bin", 2);
		// Must exist before loadGlobal, which calls billing.load.
		billing = new GameFacade();
		loadGlobal();
		// Runs after loadGlobal so the saved setting is used: setting 4 gives volume 64.
		GameUtils.musicVolume = GameUi.settings[0] * 16;
		GameUtils.setVolume(GameUtils.musicVolume);
		GameUi.initMenus();
	}

	/** Leave the scene being played: state 0 goes back to the title, any other to the scene numbered a. */
	public static void changeScene(int state, int sceneId, int b, int actor) {
		// State 0 clears playing so run returns to the title; any other state keeps playing and
		// only sets the next scene.
		if (state == 0) {
			playing = false;
		} else {
			StageScene.currentScene = sceneId;
		}
		leaveScene();
	}

	private static void leaveScene() {
		if (stage != null) {
			stage.running = false;
		}
	}

	public static void setMode(int mode) {
	}

	public static void exit() {
		exitCode = 1;
		playing = false;
		leaveScene();
		// exitCode 1 ends both loops of run as well.
		GameMIDlet.instance.destroyApp(true);
	}

	public static void newGame() {
		resetGame();
		// A new game always starts at scene 11 with stage index 0.
		StageScene.currentScene = 11;
		stageIndex = 0;
		playing = true;
	}

	/** Fresh party and story state (also script op 48). */
	public static void resetGame() {
		// Reads three hero templates one after another from one stream, so their order in hero.bin
		// sets the hero types by index.
		characters = new PlayerCharacter[3];
		try {
			DataInputStream in = new DataInputStream(Game.class.getResourceAsStream("/hero.bin"));
			for (int i = 0; i < characters.length; i++) {
				characters[i] = new PlayerCharacter();
				characters[i].loadTemplate(in);
			}
			in.close();
		} catch (IOException e) {
			logError("hero ", e);
		}
		playerState = new PlayerState();
		playerState.loadDefaults();
		// All three heroes are in units2, but only the first starts in the lineup.
		playerState.units2 = new PlayerCharacter[] { characters[0], characters[1], characters[2] };
		characters[0].inLineup = true;
		playerState.setGold(500);
		vars = new int[StageScene.maxSlots];
		// Sized from entryCount1, so a save slot holds one step and flag pair per entry and must
		// be read with the same count.
		questStep = new int[DataLoader.entryCount1];
		questFinished = new boolean[DataLoader.entryCount1];
		for (int i = 0; i < questStep.length; i++) {
			questStep[i] = -1;
		}
		journalEntries = new String[0];
		journalCount = journalIndex = journalRead = 0;
		scoreA = scoreB = scoreC = scoreD = coins = 0;
	}

	/** Next scene in the pack (script op 93). */
	public static void advanceStage() {
		stageIndex++;
		StageScene.currentScene++;
		leaveScene();
	}

	/** Go to the scene whose id the script names (op 94). */
	public static void setCurrentStage(String sceneId) {
		// Leading and trailing spaces are trimmed; text that is not a number throws
		// NumberFormatException.
		StageScene.currentScene = Integer.parseInt(sceneId.trim());
		leaveScene();
	}

	public static void startLoadedGame() {
		playing = true;
		leaveScene();
	}

	/** A story hint for the 剧情提示 page (script op 67): hint number id is written or replaced. */
	public static void addJournal(String text, int id) {
		// Grows to id+1 entries: with 2 entries and id 4, the new array has 5 entries and entries
		// 2 and 3 become "".
		if (id >= journalEntries.length) {
			String[] entries = new String[id + 1];
			System.arraycopy(journalEntries, 0, entries, 0, journalEntries.length);
			for (int i = journalEntries.length; i < id; i++) {
				entries[i] = "";
			}
			journalEntries = entries;
		}
		journalEntries[id] = text;
		// journalCount never shrinks, so rewriting a lower id keeps the count.
		journalCount = Math.max(journalCount, id + 1);
		journalIndex = id;
	}

	// ---------------------------------------------------------------- timing

	/** Wait out the rest of the current frame. */
	public static void refreshScreen() {
		long now = System.currentTimeMillis();
		// Sleeps only what is left: if the deadline is 20 ms away, it sleeps 20 ms, and if it has
		// passed, it does not sleep.
		if (frameEnd > now) {
			pause(frameEnd - now);
		}
		// The next deadline is 60 ms after this frame ends, which caps the loop at about 16 frames
		// a second.
		frameEnd = System.currentTimeMillis() + 60;
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/** Sleep that one of the keys in the mask cuts short. */
	public static void sleepUnlessKey(long millis, int keyMask) {
		long end = System.currentTimeMillis() + millis;
		GameCanvas.clearInput();
		// Polls the keys every 30 ms until the time runs out or a masked key is triggered.
		while (System.currentTimeMillis() < end) {
			GameCanvas.updateKeyEdges();
			boolean pressed = GameCanvas.isKeyTriggered(keyMask);
			GameCanvas.releaseKeys();
			if (pressed) {
				break;
			}
			pause(30);
		}
	}

	// ---------------------------------------------------------------- images

	public static Image loadImage(String path) {
		Image image = (Image) images.get(path);
		if (image == null) {
			try {
				image = Image.createImage(path);
				images.put(path, image);
			} catch (Exception e) {
				// A failed load is logged and returns null, and null is not cached, so the next
				// call tries again.
				logError(path, e);
			}
		}
		return image;
	}

	public static Image loadImage(String path, int offset, byte[] patch) {
		// The patch bytes are not part of the key, so two patches of the same path and offset
		// share one cache entry.
		String key = path + offset;
		Image image = (Image) images.get(key);
		if (image == null) {
			image = GameUtils.loadImageWithPatch(path, offset, patch);
			if (image != null) {
				images.put(key, image);
			}
		}
		return image;
	}

	public static void releaseImage(String path) {
		images.remove(path);
	}

	public static void releaseImage(String path, int offset, byte[] patch) {
		// Removes the same key loadImage with a patch used; the patch argument is not read.
		images.remove(path + offset);
	}

	public static void releaseCache(int millis) {
		images.clear();
		GameUtils.collectGarbage(millis);
	}

	public static Image scaleImage(Image image, int percent) {
		return image;
	}

	public static void logError(String where, Throwable e) {
		System.out.println(where + e);
	}

	// ---------------------------------------------------------------- enemies

	/** Enemy templates from /enemy.bin, indexed by enemy id; only the listed ids are built. */
	public static EnemyUnit[] loadEnemies(short[] ids) {
		EnemyUnit[] result = null;
		try {
			DataInputStream in = new DataInputStream(Game.class.getResourceAsStream("/enemy.bin"));
			// Sized to at least the record count in the header and to ids.length, and indexed by
			// enemy id.
			result = new EnemyUnit[Math.max(in.readShort(), ids.length)];
			// Records have variable length, so every record up to the last id in ids must be
			// parsed in order; ids must end with its largest id.
			for (int id = 0; id <= ids[ids.length - 1]; id++) {
				EnemyUnit enemy = new EnemyUnit();
				enemy.load(in);
				// Ids not listed stay null in the result.
				if (GameUtils.containsShort((short) id, ids)) {
					result[id] = enemy;
				}
			}
			in.close();
		} catch (IOException e) {
			logError("enemy ", e);
		}
		return result;
	}

	// ---------------------------------------------------------------- paid features

	public static int getFlag(int bit) {
		// Example: flagBits 3 gives getFlag(0) = 1 and getFlag(1) = 1; flagBits 1 gives getFlag(1)
		// = 0.
		return (flagBits >> bit) & 1;
	}

	/**
	 * Apply a feature the billing service reports as paid, as GameUtils.descriptionTexts describe it, and tell the
	 * player (GameUtils.resultMessages). Bought features stay in the global record.
	 */
	public static void grantPurchase(int id) {
		int text = -1;
		// Every id adds 1000 silver unless its case sets another amount, including ids with no
		// case.
		int silver = 1000;
		switch (id) {
		case 1: // 多倍经验
			// Example: 1 becomes 2, 2 becomes 3, and 3 stays 3.
			expRate = Math.min(expRate + 1, 3);
			text = 0;
			break;
		case 2: // 金钱
			silver = rewardSilver;
			text = 1;
			break;
		case 3: // 凌波微步
			isTrial = true;
			text = 7;
			break;
		case 4: // 连升三级
			silver = 0;
			for (int i = 0; i < playerState.unitCount; i++) {
				playerState.units2[i].gainLevels(3);
			}
			break;
		case 5: // 上古神力: the caller ends the battle
			text = 13;
			break;
		case 6: // story rewards (script op 42, flag 0)
		case 14: // the rest of the story (op 42 other flags; op 79 reads flag 1)
			// Id 6 sets bit 0 and id 14 sets bit 1; both stay set for good.
			flagBits |= id == 6 ? 1 : 2;
			silver = 0;
			text = id == 6 ? 6 : 11;
			break;
		case 9: // revive after a lost battle: the caller goes on with it
			for (int i = 0; i < playerState.unitCount; i++) {
				playerState.units2[i].restoreFully();
			}
			text = 2;
			break;
		}
		// Runs for every id; ids 4, 6 and 14 add 0.
		playerState.addGold(silver);
		// Writes record 1 at once, so the bought feature survives a restart.
		save(2);
		// Id 4 leaves text at -1, so no message is shown.
		if (text >= 0) {
			GameUi.showMessage(graphics, GameUtils.resultMessages[text], 20, 0);
		}
	}

	// ---------------------------------------------------------------- record store

	private static final String STORE = "jsyx";
	/** Record 1 holds the settings and bought features, records 2.. the save slots. */
	private static final int SLOTS = 3;

	private static void loadGlobal() {
		DataInputStream in = readRecord(1);
		// With no record 1, or an empty one, the default settings and features stay.
		if (in == null) {
			return;
		}
		try {
			// Reads in the order save(2) writes: settings, flagBits, expRate, priceUnit, isTrial,
			// then the billing data.
			for (int i = 0; i < GameUi.settings.length; i++) {
				GameUi.settings[i] = in.readByte();
			}
			flagBits = in.readInt();
			expRate = in.readByte();
			priceUnit = in.readByte();
			isTrial = in.readBoolean();
			billing.load(in);
		} catch (IOException e) {
			logError("global ", e);
		}
	}

	/** 1 writes a save slot the player picks, 2 the settings and bought features. */
	public static void save(int kind) {
		if (kind == 2) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			try {
				for (int i = 0; i < GameUi.settings.length; i++) {
					out.writeByte(GameUi.settings[i]);
				}
				out.writeInt(flagBits);
				out.writeByte(expRate);
				out.writeByte(priceUnit);
				out.writeBoolean(isTrial);
				billing.save(out);
			} catch (IOException e) {
			}
			writeRecord(1, bytes.toByteArray());
			return;
		}
		String[] names = new String[SLOTS];
		String[] details = new String[SLOTS];
		boolean[] empty = readSlotHeaders(names, details);
		// A negative result means the player cancelled, and nothing is written.
		int slot = GameUi.selectSaveSlot(false, saveSlot, new Image[SLOTS], empty, names, details, true);
		if (slot >= 0) {
			saveSlot = slot;
			writeSlot(slot);
			GameUi.showMessage(graphics, "\u5b58\u6863\u6210\u529f", 10, 0);
		}
	}

	/** Script save (op 39): the last slot, without asking. */
	public static void saveToLastSlot() {
		// Slot index 2, which is stored in record 4.
		writeSlot(SLOTS - 1);
	}

	public static boolean loadGame() {
		String[] names = new String[SLOTS];
		String[] details = new String[SLOTS];
		boolean[] empty = readSlotHeaders(names, details);
		boolean any = false;
		// any becomes true if at least one slot holds a header.
		for (int i = 0; i < SLOTS; i++) {
			any |= !empty[i];
		}
		if (!any) {
			GameUi.showMessage(graphics, "\u6ca1\u6709\u5b58\u6863\u8bb0\u5f55", 10, 0);
			return false;
		}
		int slot = GameUi.selectSaveSlot(true, saveSlot, new Image[SLOTS], empty, names, details, false);
		if (slot < 0) {
			return false;
		}
		// Slot s lives in record 2+s, the same mapping writeSlot uses.
		DataInputStream in = readRecord(2 + slot);
		try {
			// Skips the two header strings, the stage name and the save time.
			in.readUTF();
			in.readUTF();
			// Builds a fresh party and fresh story arrays before reading, so the arrays read next
			// already exist at the sizes the save used.
			resetGame();
			StageScene.currentScene = in.readShort();
			stageIndex = in.readShort();
			// Kept in loadX and loadY until Sprite.takeControl moves the controlled actor there
			// and clears loadX.
			loadX = in.readShort();
			loadY = in.readShort();
			for (int i = 0; i < vars.length; i++) {
				vars[i] = in.readInt();
			}
			for (int i = 0; i < questStep.length; i++) {
				questStep[i] = in.readInt();
				questFinished[i] = in.readBoolean();
			}
			journalEntries = new String[in.readShort()];
			for (int i = 0; i < journalEntries.length; i++) {
				journalEntries[i] = in.readUTF();
			}
			// writeSlot writes journalCount entries, so the array length read here is the count.
			journalCount = journalEntries.length;
			journalRead = in.readShort();
			playerState.load(in);
		} catch (IOException e) {
			logError("load ", e);
			return false;
		}
		saveSlot = slot;
		playing = true;
		return true;
	}

	/** Where the loaded hero stands until he takes control in the loaded scene; -1 none. */
	public static int loadX = -1, loadY = -1;

	private static boolean[] readSlotHeaders(String[] names, String[] details) {
		boolean[] empty = new boolean[SLOTS];
		for (int i = 0; i < SLOTS; i++) {
			DataInputStream in = readRecord(2 + i);
			// A missing, empty or unreadable record stays marked empty with the default texts.
			empty[i] = true;
			names[i] = "";
			details[i] = "\u7a7a";
			if (in != null) {
				try {
					// The first string, the stage name, goes to details, and the second, the save
					// time, goes to names.
					details[i] = in.readUTF();
					names[i] = in.readUTF();
					empty[i] = false;
				} catch (IOException e) {
				}
			}
		}
		return empty;
	}

	private static void writeSlot(int slot) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// The header is the stage name then the time, the order readSlotHeaders and loadGame
			// read it in.
			out.writeUTF(stage != null && stage.name != null ? stage.name : "");
			out.writeUTF(GameUtils.formatNow());
			out.writeShort(StageScene.currentScene);
			out.writeShort(stageIndex);
			Sprite hero = stage != null ? stage.player : null;
			// Without a hero on the stage, -1 is saved, which loads as no position to restore.
			out.writeShort(hero != null ? hero.x : -1);
			out.writeShort(hero != null ? hero.y : -1);
			for (int i = 0; i < vars.length; i++) {
				out.writeInt(vars[i]);
			}
			for (int i = 0; i < questStep.length; i++) {
				out.writeInt(questStep[i]);
				out.writeBoolean(questFinished[i]);
			}
			// Writes only the first journalCount entries.
			out.writeShort(journalCount);
			for (int i = 0; i < journalCount; i++) {
				out.writeUTF(journalEntries[i]);
			}
			out.writeShort(journalRead);
			playerState.save(out);
		} catch (IOException e) {
		}
		writeRecord(2 + slot, bytes.toByteArray());
	}

	private static DataInputStream readRecord(int id) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, true);
			// writeRecord pads the store with empty records from id 1 up, so a count of at least
			// id means record id exists; an empty record returns null and reads as an empty slot.
			byte[] data = store.getNumRecords() >= id ? store.getRecord(id) : null;
			if (data != null && data.length > 0) {
				// The stream reads a byte array, so it still works after the store is closed in
				// finally.
				return new DataInputStream(new ByteArrayInputStream(data));
			}
		} catch (Exception e) {
			logError("rms ", e);
		} finally {
			closeStore(store);
		}
		return null;
	}

	private static void writeRecord(int id, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, true);
			// Pads with empty records: a store holding only record 1 that saves slot 1 adds
			// records 2 and 3, then sets record 3.
			while (store.getNumRecords() < id) {
				store.addRecord(new byte[0], 0, 0);
			}
			store.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
			logError("rms ", e);
		} finally {
			closeStore(store);
		}
	}

	/**
	 * Close errors are only logged, so a failure here does not undo the read or write just done.
	 */
	private static void closeStore(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			logError("rms ", e);
		}
	}
}
