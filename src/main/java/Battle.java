/*
 * Runs one battle from setup to teardown. fight loads the enemy group, builds one units array from
 * both sides, loads sprites, places units, shows an optional intro, loops turns while result stays
 * 0, then endBattle reports the outcome and frees everything. Other code reads the static fields
 * (instance, battleFlags, battleArg, result, inBattle, mode) during a battle. finish calls
 * checkResult, which sets result to 2 for a loss, 1 for a win, 3 when the player side fled and 4
 * when the enemy side fled.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Battle {

	public static Battle instance;

	private Graphics graphics = Game.graphics;
	/** 我方*/
	public UnitGroup playerSide;
	/** 敌方*/
	public UnitGroup enemySide;
	/** 战斗标识 */
	public static int battleFlags;
	/** 战斗参数 */
	public static int battleArg;
	
	public BattleUnit[] units;
	
	/**
	 * Three player slots and five enemy slots, each an {x, y} pair, handed to placeUnits.
	 */
	public static final int[][] playerPositions = new int[][] {
		{ 0xc4, 0xb9 }, { 0xac, 0xd3 }, { 0xc9, 0xfc } };
	public static final int[][] enemyPositions = new int[][] {
		{ 0x26, 0x99 }, { 0x37, 0xb9 }, { 0x26, 0xd3 }, { 0x37, 0xfc }, { 0x26, 0x119 } };
	public static boolean inBattle = false;
	/** 战斗界面状态（1 时不显示黑屏/闪屏） */
	public static int mode = 0;
	
	int screenX, screenY;
	String message = "";
	String title = "";
	/** 战果 */
	public static int result = 0;
	
	public Battle() {
		Battle.instance = this;
	}
	public int fight(int enemyGroupId, int flags, int arg) {
		inBattle = true;
		battleFlags = flags;
		battleArg = arg;
		if (Game.memoryMark == Runtime.getRuntime().totalMemory()) {
			Game.stage.unloadResources();
			Game.setMode(1);
		}
		GameUi.initBattleUi();
		GameUi.drawLoadingScreen(20);
		EnemyTeam enemy = new EnemyTeam(enemyGroupId);
		enemy.loadEnemyTeam();
		GameUi.drawLoadingScreen(30);
		// loadEnemies gets the sorted distinct slot ids, and templates are indexed by slot value.
		// Each unit is a fresh copy with statuses cleared and hp set to maxHp.
		EnemyUnit[] enemyTemplates = Game.loadEnemies(GameUtils.sortedUnique(enemy.slots, true));
		int i;
		for (i = 0; i < enemy.slots.length; i++) {
			enemy.units[i] = new EnemyUnit(enemyTemplates[enemy.slots[i]]);
			enemy.units[i].clearStatuses();
			enemy.units[i].hp = enemy.units[i].maxHp;
		}
		for (i = 0; i < enemy.slots.length; i++)
			enemyTemplates[i] = null;
		enemyTemplates = null;
		GameUi.drawLoadingScreen(40);
		Game.playerState.refreshActiveUnits();
		GameUi.drawLoadingScreen(50);
		// Both sides must be assigned before buildUnitList, which sizes the units array from their
		// activeCount, and before initAnimations, which walks that array.
		playerSide = Game.playerState;
		enemySide = enemy;
		buildUnitList();
		GameUi.drawLoadingScreen(60);
		initAnimations();
		GameUi.drawLoadingScreen(70);
		Game.playerState.placeUnits(playerPositions);
		enemy.placeUnits(enemyPositions);
		GameUi.drawLoadingScreen(80);
		for (i = 0; i < units.length; i++)
		{
			units[i].clearStatuses();
			units[i].setState(0);
			units[i].refresh();
		}
		GameUi.resetShake();
		GameUi.drawLoadingScreen(100);
		GameUtils.playSound(2, true);
		showIntro();
		runTurns();
		endBattle(result);
		GameCanvas.clearInput();
		inBattle = false;
		return result;
	}
	/**
	 * Stores the title and message that showIntro displays at the start of the next fight.
	 */
	public void setInfo(String title, int x, int y, String tip) {
		this.message = tip;
		this.title = title;
		screenX = x;
		screenY = y;
	}
	/** 战前提示 */
	public void showIntro() {
		result = 0;
		Game.stage.runLabel(13);
		// The intro runs only when a message is set. Clearing message afterwards means later
		// fights skip it until setInfo is called again.
		if (message != null && message.length() != 0) {
			GameUi.setTopBarText(null);
			GameUi.drawBattleScreen(Game.graphics);
			Game.stage.showDialog(-1, -1, title, message);
			Game.setMode(2);
			Game.graphics.setColor(0);
			Game.graphics.fillRect(0, 0, 240, 320);
			mode = 1;
			message = null;
			// Flag 32 sets the player side's tick to battleArg, and flag 16 does the same for the
			// enemy side.
			if ((battleFlags & 32) != 0)
				playerSide.tick = battleArg;
			if ((battleFlags & 16) != 0)
				enemySide.tick = battleArg;
		}
	}
	/** 战后提示 */
	private void endBattle(int key) {
		Game.frameCounter++;
		for (int i = 0; i < units.length; i++) {
			units[i].popupTimer = 0;
		}
		for (int i = 0; i < playerSide.units.length; i++) {
			BattleUnit unit = playerSide.units[i];
			unit.clearStatuses();
			unit.refresh();
			unit.burnTurns = 0;
			unit.confusedTurns = 0;
			unit.frozenTurns = 0;
			unit.actionIndex = 0;
		}
		mode = 6;
		// Case 4 has no break, so an enemy escape shows its message and then gets the same sound,
		// settleBattle and enemyFledCount increment as a win.
		switch (key) {
		case 4:
			GameUi.showMessage(graphics, "敌人逃跑", 10, 3);
		case 1:
			GameUtils.playSound(3, false);
			((PlayerState) playerSide).settleBattle();
			Game.enemyFledCount++;
			break;
		case 2:
			GameUi.showMessage(graphics, "我方战败", 10, 3);
			// Flag 64 suppresses the retry message after a loss. Together with flag 0x400, it also
			// restores the whole player side below.
			if ((battleFlags & 64) == 0)
				GameUi.showMessage(Game.graphics, "胜负乃兵家常事，大侠请重新来过~", -1, 3);
			break;
		case 3:
			Game.playerFledCount++;
			GameUi.showMessage(graphics, "我方逃跑", 10, 3);
			break;
		}
		if ((0x40 & battleFlags) != 0 || (0x400 & battleFlags) != 0)
			playerSide.restoreAll();
		Game.stage.runLabel(14);
		GameUi.drawLoadingScreen(5);
		// Teardown clears the shared units array and releases both sides before the battle UI is
		// released and stage resources are reloaded.
		GameUtils.clearArray(units);
		GameUi.drawLoadingScreen(15);
		units = null;
		playerSide.release();
		GameUi.drawLoadingScreen(40);
		enemySide.release();
		playerSide = null;
		enemySide = null;
		GameUi.drawLoadingScreen(65);
		GameUi.releaseBattleUi();
		GameUi.drawLoadingScreen(80);
		GameUtils.playSound(0, true);
		GameUi.drawLoadingScreen(90);
		Game.stage.reloadResources();
		GameUi.drawLoadingScreen(100);
	}
	
	/** 我方，敌方共同加载动画 */
	private void initAnimations() {
		Hashtable hashtable = new Hashtable();
		Sprite effectSprite = new Sprite("f_effect", 0, true);
		Sprite buffSprite = new Sprite("f_buff", 0, true);
		Sprite xiaojianSprite = new Sprite("a_xiaojian", 0, true);
		for (int i = 0; i < units.length; i++) {
			BattleUnit unit = units[i];
			unit.sprite = new Sprite();
			// The cache key joins avatarPath and startX, so units sharing both reuse one
			// SpriteSheet; path "a" with startX 3 gives key "a3". A load failure is only logged.
			String key = new StringBuffer().append(unit.avatarPath).append(unit.startX).toString();
			if (hashtable.containsKey(key)) {
				unit.sprite.sheet = (SpriteSheet) hashtable.get(key);
			} else {
				try {
					unit.sprite.sheet = new SpriteSheet(unit.avatarPath, unit.startX, true);
					hashtable.put(key, unit.sprite.sheet);
				} catch (Exception e) {
					System.out.println(new StringBuffer().append("ERROR Animation ").append(unit.avatarPath).toString());
					e.printStackTrace();
				}
			}
			// Each unit gets its own copies of the effect sprites. The burn, ice and chaos effects
			// all copy the buff sprite.
			unit.hitEffect = effectSprite.copy();
			unit.buffEffect = buffSprite.copy();
			unit.burnEffect = buffSprite.copy();
			unit.iceEffect = buffSprite.copy();
			unit.chaosEffect = buffSprite.copy();
			unit.damageText = xiaojianSprite.copy();
			unit.width = (short) unit.sprite.frameWidth();
			unit.height = (short) unit.sprite.frameHeight();
		}
	}
	/** 战斗进行 */
	private void runTurns() {
		// When the player side's average level is more than 10 above the enemy's and flag 4 is
		// clear, the enemy may flee before any turn. At levels 30 and 15, the roll must fall below
		// 30 - 15 - 10 = 5.
		if (enemySide.averageLevel + 10 < playerSide.averageLevel && (battleFlags & 4) == 0 &&
			GameUtils.randomUpTo(99) < playerSide.averageLevel - enemySide.averageLevel - 10) {
			result = 4;
			return;
		}
		// Flag 2 makes the player side act automatically; the enemy side always does.
		// interruptible is true only during the player's turn.
		boolean autoBattle = (battleFlags & 2) != 0;
		for (boolean running = true; running; ) {
			UnitGroup.interruptible = true;
			playerSide.takeTurn(enemySide, autoBattle);
			// Flag 128 is a turn limit: once the player's turnCount reaches battleArg, the battle
			// counts as a win.
			if ((battleFlags & 128) != 0 && playerSide.turnCount >= battleArg)
				result = 1;
			else if (result == 0) {
				UnitGroup.interruptible = false;
				enemySide.takeTurn(playerSide, true);
			}
			if (result == 0) {
				GameUi.drawBattleScreen(graphics);
				GameCanvas.instance.flushFrame();
				Game.refreshScreen();
			} else {
				System.err.println(new StringBuffer().append("战斗完毕 ").append(result).toString());
				running = false;
			}
		}
	}
	private void checkResult() {
		// Defeat is checked first, so if neither side has an active unit the result is 2.
		if (playerSide.countActive() == 0) {
			result = 2;
		} else if (enemySide.countActive() == 0) {
			result = 1;
		} else if (playerSide.fled) {
			result = 3;
		} else if (enemySide.fled) {
			result = 4;
		}
	}
	/** 分配我方、敌方共同使用的活动对象列表 */
	private void buildUnitList() {
		// Player units come first, then enemy units, taken from the first activeCount entries of
		// each side. Player units are marked not dead and get popupTimer -1.
		units = new BattleUnit[playerSide.activeCount + enemySide.activeCount];
		int index = 0;
		for (int i = 0; i < playerSide.activeCount; i++) {
			playerSide.units[i].dead = false;
			units[index++] = playerSide.units[i];
			playerSide.units[i].popupTimer = -1;
		}
		for (int i = 0; i < enemySide.activeCount; i++)
			units[index++] = enemySide.units[i];
	}
	/**
	 * Sorts the shared array in place by ascending sprite y, then paints in that order, so units
	 * lower on screen are drawn over those above.
	 */
	public void sortUnits() {
		for (int i = 0; i < units.length - 1; i++) {
			for (int j = i + 1; j < units.length; j++) {
				if (units[i].sprite.y > units[j].sprite.y) {
					BattleUnit temp = units[i];
					units[i] = units[j];
					units[j] = temp;
				}
			}
		}
		for (int i = 0; i < units.length; i++)
			units[i].paint(graphics);
	}
	/**
	 * Only living units are reset, returning to posX/posY with state 0 and made visible again.
	 */
	public void resetUnits() {
		for (int i = 0; i < units.length; i++) {
			if (units[i].alive) {
				units[i].sprite.visible = true;
				units[i].popupTimer = 0;
				units[i].setState(0);
				units[i].sprite.x = units[i].posX;
				units[i].sprite.y = units[i].posY;
			}
		}
	}
	/**
	 * Settles living units into state 0 before checkResult decides whether runTurns should stop.
	 */
	public void finish() {
		for (int i = 0; i < units.length; i++)
			if (units[i].alive) {
				units[i].setState(0);
			}
		checkResult();
		GameUi.setTopBarText(null);
	}
}
