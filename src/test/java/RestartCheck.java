/** The second run of RestartTest, in its own JVM: the settings as started, then 继续游戏 into slot 1. */
public class RestartCheck {

	public static void main(String[] args) {
		// Stays "failed" unless every step finishes; RestartTest reads only the line starting with
		// RESULT.
		String result = "RESULT failed";
		try {
			GameHarness.extraArgs = new String[] { "--rms", "file" };
			GameHarness.startToTitle();
			int volume = GameUi.settings[0];
			int music = GameUtils.musicVolume;
			GameHarness.press(GameHarness.DOWN);
			GameHarness.press(GameHarness.FIRE); // 继续游戏
			GameHarness.waitForScreen("runSlotMenu");
			GameHarness.press(GameHarness.FIRE);
			GameHarness.waitForScene("\u9752\u77f3\u6751");
			result = "RESULT volume=" + volume + " music=" + music + " scene=" + StageScene.currentScene + " x="
					+ Game.stage.player.x + " gold=" + Game.playerState.getGold();
		} catch (Throwable e) {
			result = "RESULT " + e;
		}
		System.out.println(result);
		// exit ends this JVM even if emulator threads are still running.
		System.exit(0);
	}
}
