import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stand-in for the missing SMS billing SDK (third-party code that cannot be had): the SDK's base
 * form, with only the members the game's forms (SmsPurchase, SmsPaymentPage, GameFacade) use.
 * It sends nothing and answers "not paid".
 */
public abstract class BaseForm {

	/** Tests only: when true, purchase() answers paid (0). No game code, setting or start sets it. */
	public static boolean answerPaid = false;

	/** Price of each feature in yuan, by feature id. */
	public int[] prices = new int[16];
	/** Money in the game's SMS account. */
	public int balance;
	/** Money paid by SMS toward the current purchase. */
	public int paidAmount;
	/** Charge id (TID) sent with each feature's SMS, by feature id. */
	public int[] smsTexts = new int[16];

	public void onCreate() {
	}

	public void onResume() {
	}

	public void onReset() {
	}

	public void save(DataOutputStream out) throws IOException {
		out.writeInt(balance);
		out.writeInt(paidAmount);
	}

	public void load(DataInputStream in) throws IOException {
		balance = in.readInt();
		paidAmount = in.readInt();
	}

	public abstract int getCount();

	public abstract String getChannelId();

	public abstract int getMoney();

	public abstract int getEnergy();

	public abstract int getPrice(int item);

	/** 0 paid, 2 cancelled. The stand-in answers 2 unless a test has set answerPaid. */
	public int purchase(int item) {
		if (answerPaid) {
			markPurchased(item);
			afterPurchase(item);
			return 0;
		}
		// the offer: the game's fee notice on its own message box; no SMS can be sent, so it ends unpaid
		showMessage(getStatusText(), "\u77ed\u4fe1\u672a\u53d1\u9001", 20, 0);
		return 2;
	}

	/** The fee notice the game gives for its paid features. */
	public abstract String getStatusText();

	/** Shows a message on the game's screen. */
	public abstract void showMessage(String message1, String message2, int messageId, int type);

	public boolean refreshInfo(int item) {
		return true;
	}

	public int getPayType(int item) {
		return 2;
	}

	public boolean showConfirm(String text, String[] buttons) {
		return false;
	}

	public boolean showConfirmDialog(String text, String[] buttons, int selected, boolean a, boolean b, boolean c) {
		return false;
	}

	public void markPurchased(int item) {
	}

	public void afterPurchase(int item) {
	}

	public String getProductName(int item) {
		return "";
	}

	public String getProductDescription(int item) {
		return "";
	}
}
