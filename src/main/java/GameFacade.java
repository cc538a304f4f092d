import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameFacade extends SmsPurchase {

	public int getItemValue(int type) {
		return GameCore.getItemValue(type);
	}

	public String[] getItemNames() {
		return GameCore.getItemNames();
	}

	public int getScore() {
		return GameCore.getScore();
	}

	public int getLevel() {
		return GameCore.getLevel();
	}

	public String[] splitText(String input, char delim) {
		return GameCore.splitText(input, delim, 0);
	}

	public String getCurrentText() {
		return GameCore.getCurrentText();
	}

	public String[] getButtonLabels() {
		return GameCore.getButtonLabels();
	}

	public int getCount() {
		return GameCore.getCount();
	}

	public int getMoney() {
		return GameCore.getMoney();
	}

	public int getEnergy() {
		return GameCore.getEnergy();
	}

	public String getStatusText() {
		return GameCore.getStatusText();
	}

	public String getHelpText() {
		return GameCore.getHelpText();
	}

	public String getChannelId() {

		return ((MIDlet) GameMIDlet.instance).getAppProperty("Channel-ID");
	}

	public int getPrice(int itemId) {
		return GameCore.getPrice(itemId);
	}

	public void clearState() {
		GameCore.clearState();
	}

	public String[] splitTextFrom(String input, char delim, int startIndex) {
		return GameCore.splitText(input, delim, startIndex);
	}

	public int getTotal() {
		return GameCore.getTotal();
	}

	public int getLives() {
		return GameCore.getLives();
	}

	public Graphics getCanvasGraphics() {
		return GameCore.getCanvasGraphics();
	}

	public Graphics getBufferGraphics() {
		return GameCore.getBufferGraphics();
	}

	public void flushScreen() {
		GameCore.flushScreen();
	}

	public int getRound() {
		return GameCore.getRound();
	}

	public boolean isPaused() {
		return GameCore.isPaused();
	}

	public boolean isRunning() {
		return GameCore.isRunning();
	}

	public boolean isUnlocked(int itemId) {
		return GameCore.isUnlocked(itemId);
	}

	public boolean isSoundOn() {
		return GameCore.isSoundOn();
	}

	public void setPaused(boolean paused) {
		GameCore.setPaused(paused);
	}

	public int getScreenWidth() {
		return GameCore.getScreenWidth();
	}

	public int getScreenHeight() {
		return GameCore.getScreenHeight();
	}

	public int getMapIndex() {
		return GameCore.getMapIndex();
	}

	public void saveGame() {
		GameCore.saveGame();
	}

	public int getHighScore() {
		return GameCore.getHighScore();
	}

	public int getGold() {
		return GameCore.getGold();
	}

	public int getExp() {
		return GameCore.getExp();
	}

	public int getHealth() {
		return GameCore.getHealth();
	}

	public boolean isGameOver() {
		return GameCore.isGameOver();
	}

	public int getMaxHealth() {
		return GameCore.getMaxHealth();
	}

	public int getDifficulty() {
		return GameCore.getDifficulty();
	}

	public int getSpeed() {
		return GameCore.getSpeed();
	}

	public int getDistance() {
		return GameCore.getDistance();
	}

	public void stopMusic() {
		GameCore.stopMusic();
	}

	public void showMessage(String message1, String message2, int messageId,
			int messageType) {
		GameCore.showMessage(message1, message2, messageId, messageType);
	}

	public boolean isConnected() {
		return GameCore.isConnected();
	}

	/**
	 * Дополнительный параметр, здесь всегда пустой.
	 */
	public String getExtraParam() {
		return "";
	}

}
