/*
 * Exposes game state and services through an SmsPurchase subclass, where each method either
 * forwards to static state in Game, GameUtils, GameCanvas or StageScene or returns a fixed value.
 * Player figures come from the first unit in Game.playerState.units2, so that entry must exist
 * before they are read. Screen size is fixed at 240 by 320 rather than read from the canvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameFacade extends SmsPurchase {

	public int getItemValue(int type) {
		return 0;
	}

	public String[] getItemNames() {
		return GameUtils.promptTexts;
	}

	public int getScore() {
		return 0;
	}

	public int getLevel() {
		// Level, experience, health and maximum health all read units2[0]; an empty array would
		// throw here.
		return Game.playerState.units2[0].level;
	}

	public String[] splitText(String input, char delim) {
		// Same as splitTextFrom with a start index of 0.
		return GameUtils.wrapLinesBy(input, delim, 0);
	}

	public String getCurrentText() {
		return GameUtils.pendingText;
	}

	public String[] getButtonLabels() {
		return buttonLabels;
	}

	public int getCount() {
		return 0;
	}

	public int getMoney() {
		return Game.playerState.getGold();
	}

	public int getEnergy() {
		return 0;
	}

	public String getStatusText() {
		return GameUtils.getInfoText((byte) 2);
	}

	public String getHelpText() {
		return GameUtils.getInfoText((byte) 0);
	}

	public String getChannelId() {

		// Casts the stored instance to MIDlet to read the Channel-ID application property, which
		// getAppProperty returns as null when it is not defined.
		return ((MIDlet) GameMIDlet.instance).getAppProperty("Channel-ID");
	}

	public int getPrice(int itemId) {
		// The itemId is ignored, so every item reports the same inherited unitPrice.
		return unitPrice;
	}

	public void clearState() {
	}

	public String[] splitTextFrom(String input, char delim, int startIndex) {
		return GameUtils.wrapLinesBy(input, delim, startIndex);
	}

	public int getTotal() {
		return 0;
	}

	public int getLives() {
		return 0;
	}

	public Graphics getCanvasGraphics() {
		return Game.graphics;
	}

	public Graphics getBufferGraphics() {
		// Both graphics getters return the same Game.graphics object, so buffer and canvas drawing
		// share one target.
		return Game.graphics;
	}

	public void flushScreen() {
		Game.canvas.flushFrame();
	}

	public int getRound() {
		return 0;
	}

	public boolean isPaused() {
		return GameCanvas.paused;
	}

	public boolean isRunning() {
		// The complement of isGameOver: an exitCode of zero means running, and any other value
		// means game over.
		return Game.exitCode == 0;
	}

	public boolean isUnlocked(int itemId) {
		// Any nonzero flag value counts as unlocked.
		return Game.getFlag(itemId) != 0;
	}

	public boolean isSoundOn() {
		return GameUtils.soundOn;
	}

	public void setPaused(boolean paused) {
		GameCanvas.paused = paused;
	}

	public int getScreenWidth() {
		return 240;
	}

	public int getScreenHeight() {
		return 320;
	}

	public int getMapIndex() {
		return StageScene.currentScene;
	}

	public void saveGame() {
		Game.save(2);
	}

	public int getHighScore() {
		return 0;
	}

	public int getGold() {
		return Game.playerState.getGold();
	}

	public int getExp() {
		return Game.playerState.units2[0].exp;
	}

	public int getHealth() {
		return Game.playerState.units2[0].hp;
	}

	public boolean isGameOver() {
		return Game.exitCode != 0;
	}

	public int getMaxHealth() {
		return Game.playerState.units2[0].maxHp;
	}

	public int getDifficulty() {
		return 0;
	}

	public int getSpeed() {
		return 0;
	}

	public int getDistance() {
		return 0;
	}

	public void stopMusic() {
		GameUtils.stopMusic();
	}

	public void showMessage(String message1, String message2, int messageId,
			int messageType) {
		// Joins both texts with a pipe, so "Buy" and "Ok" become "Buy|Ok", passed to GameUi as one
		// string.
		GameUi.showMessage(Game.graphics, message1 + "|" + message2, messageId, messageType);
	}

	public boolean isConnected() {
		return GameCanvas.connecting;
	}

	/**
	 * Дополнительный параметр, здесь всегда пустой.
	 */
	public String getExtraParam() {
		return "";
	}

}
