/*
 * Charges in-game purchases by premium SMS, rotating among up to four operators while capping how
 * much each receives per day and per month. At creation, a routing order is picked from digits
 * near the end of the SMS centre system property, and operatorIndex walks that order. After each
 * successful send, the per-operator counters grow by unitPrice and the index advances to the next
 * operator still under both caps. The dated counters are static, are reset on day or month change,
 * and are persisted by save and load. The purchase text tells the user the price, message count
 * and current operator.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class SmsPurchase extends BaseForm {

	/**
	 * Labels for the order and back buttons; getButtonLabels returns a fresh equal array rather
	 * than this field.
	 */
	public String[] buttonLabels = new String[] { "点播", "返回" };
	/**
	 * Position within operatorOrder, not a row of the operator tables; it is mapped through
	 * operatorOrder before every table lookup.
	 */
	private int operatorIndex = 0;

	/** 运营商代码、号码 */
	private static final String[][] smsCodes = new String[][] {
			// 北京北纬通信
			{ "X875 ", "10661098" },
			// 北京宇宙之讯
			{ "8827 ", "106698812" },
			// 全天通
			{ "8086 ", "10660122036" },
			// 塞贝尔
			{ "6811 ", "10669516" } };

	/** 每个运营商的发送上限：每天上限，每月上限 */
	private static final int[][] monthlyLimits = new int[][] {
			// 北京北纬通信
			{ 0x1e, 0x64 },
			// 北京宇宙之讯
			{ 0xf, 0x1e },
			// 全天通
			{ 0x1e, 0x28 },
			// 塞贝尔
			{ 0x1e, 0x64 } };

	/** 运营商的详细信息 */
	private static final String[][] operatorInfo = new String[][] {
			// 北京北纬通信
			{ "北京北纬通信", "短信互动", "4007361098" },
			// 北京宇宙之讯
			{ "北京宇宙之讯", "咨询中心", "010-82349399" },
			// 全天通
			{ "全天通", "游戏风云榜", "4008185558" },
			// 塞贝尔
			{ "塞贝尔", "短信互动", "4007361098" },
	};

	/**
	 * Last date seen by checkDateRollover; month is Calendar's zero-based value.
	 */
	private static int savedYear = 0;
	private static int savedMonth = 0;
	private static int savedDay = 0;
	/**
	 * Amounts charged per operator row, each kept for the current day or month and compared
	 * against the two columns of monthlyLimits.
	 */
	private static int[] sentToday = new int[4];
	private static int[] sentThisMonth = new int[4];

	/** 运营商的索引序列号 */
	private static int[] operatorOrder = { 1, 2, 0 };

	boolean lastSendSucceeded = false;

	public String[] getButtonLabels() {
		return new String[] { "点播", "返回" };
	}

	/**
	 * Advances cyclically and stops at the first position whose operator is under both its monthly
	 * and daily cap. If a full cycle finds none, it stops back at the starting position. Example:
	 * with order {1,2,0}, index 0, and operator 2 under its caps, the result is 1.
	 */
	private int nextOperatorIndex(int order[]) {
		int oldIndex = operatorIndex;
		while (true) {
			operatorIndex++;
			operatorIndex %= order.length;
			if (oldIndex == operatorIndex)
				break;
            int opIndex = order[operatorIndex];
            if (sentThisMonth[opIndex] < monthlyLimits[opIndex][1]) {
                if (sentToday[opIndex] < monthlyLimits[opIndex][0]) {
                    break;
                }
            }
		}
		return operatorIndex;
	}

	/**
	 * An absent or empty property selects operator 2 alone. A value whose parsed id differs from
	 * 0x8a selects operator 3 alone. Otherwise the two-digit code picks the order.
	 */
	private int[] chooseOperatorOrder(String mo) {
		if (mo == null || mo.equals("")) {
			return new int[] { 2 };
		}
        if (parseOperatorId(mo) != 0x8a) {
            return defaultOrder(mo);
        }
        return orderForCode(mo);
	}

	private int[] defaultOrder(String mo) {
		return new int[] { 3 };
	}

	private int[] orderForCode(String mo) {
        switch (parseSmsCode(mo)) {
			case 1:
				return new int[] { 0, 1, 2 };
			case 10:
			case 20:
			case 25:
			case 28:
			case 45:
			case 47:
			case 48:
			case 51:
			case 52:
			case 53:
			case 54:
			case 59:
			case 63:
			case 66:
			case 69:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 81:
			case 82:
			case 83:
			case 87:
			case 88:
			case 90:
			case 93:
			case 94:
			case 99:
				return new int[] { 2 };
			case 21:
			case 24:
			case 41:
			case 42:
			case 57:
			case 58:
				return new int[] { 0, 2 };
			case 22:
			case 27:
			case 29:
			case 37:
			case 39:
			case 70:
			case 71:
			case 72:
			case 79:
			case 91:
				return new int[] { 0 };
			case 23:
			case 31:
			case 33:
			case 43:
			case 95:
			case 97:
				return new int[] { 1 };
			case 34:
			case 35:
			case 55:
			case 56:
				return new int[] { 2, 1 };
			case 85:
				return new int[] { 0, 2, 1 };
			case 89:
				// Code 89 is split by one further digit; other digits fall through to the default
				// single-operator order.
				switch (parseSubtype(mo)) {
					case 1:
						return new int[] { 2 };
					case 8:
						return new int[] { 0, 2, 1 };
				}
		}
		return new int[] { 2 };
	}

	/**
	 * Reads three characters ending eight from the end; a string that is too short or not numeric
	 * yields 0.
	 */
	private int parseOperatorId(String mo) {
		int id = 0;
		try {
			id = Integer.parseInt(mo.substring(mo.length() - 11, mo.length() - 8));
            System.out.println(mo + " " + id);
        } catch (Exception e) {
        }
        return id;
	}

	private int parseSmsCode(String mo) {
		int code = 0;
		try {
			// Two characters ending four from the end; for a 14-character value this is
			// substring(8, 10).
			code = Integer.parseInt(mo.substring(mo.length() - 6, mo.length() - 4));
			System.out.println(mo + " " + code);
		} catch (Exception e) {
		}
		return code;
	}

	private int parseSubtype(String mo) {
		int type = 0;
		try {
			type = Integer.parseInt(mo.substring(mo.length() - 4, mo.length() - 3));
			System.out.println(mo + " " + type);
		} catch (Exception e) {
		}
		return type;
	}

	/**
	 * The result depends only on operatorOrder and operatorIndex.
	 */
	public String getServiceCode(int index) {
		return smsCodes[operatorOrder[operatorIndex]][0];
	}

	public String getServiceNumber() {
		return smsCodes[operatorOrder[operatorIndex]][1];
	}

	public boolean sendSms(int index) {
		lastSendSucceeded = SmsChargeSender.sendSmsCharge(getServiceCode(index), getServiceNumber(), getCount(),
				getChannelId(), getMoney(), getEnergy(), smsTexts[index], null);
		if (lastSendSucceeded) {
			// Rolling the date first clears stale counters before this charge is added.
			checkDateRollover();
			sentToday[operatorOrder[operatorIndex]] += unitPrice;
			sentThisMonth[operatorOrder[operatorIndex]] += unitPrice;
			// Moves to the next eligible operator so the following message may go elsewhere.
			nextOperatorIndex(operatorOrder);
		}
		return lastSendSucceeded;
	}

	public void onCreate() {
		super.onCreate();
		// Replaces the order, so operatorIndex restored by load refers to positions in this new
		// array.
		operatorOrder = chooseOperatorOrder(System.getProperty("wireless.messaging.sms.smsc"));
	}

	public void onResume() {
		super.onResume();
		checkDateRollover();
	}

	/**
	 * The write order here must match load exactly: index, date, then daily and monthly pairs for
	 * each of four operators.
	 */
	public void save(DataOutputStream out) throws IOException {
		super.save(out);
		out.writeInt(operatorIndex);
		out.writeInt(savedYear);
		out.writeInt(savedMonth);
		out.writeInt(savedDay);
		for (int i = 0; i < 4; i++) {
			out.writeInt(sentToday[i]);
			out.writeInt(sentThisMonth[i]);
		}
	}

	public void load(DataInputStream in) throws IOException {
		super.load(in);
		operatorIndex = in.readInt();
		savedYear = in.readInt();
		savedMonth = in.readInt();
		savedDay = in.readInt();
		for (int i = 0; i < 4; i++) {
			sentToday[i] = in.readInt();
			sentThisMonth[i] = in.readInt();
		}
	}

	private void checkDateRollover() {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		int year = calendar.get(1);
		int month = calendar.get(2);
		int day = calendar.get(5);
		// A changed year or month clears both counters; a changed day alone clears only the daily
		// ones.
		if (year != savedYear || month != savedMonth) {
			for (int i = 0; i < 4; i++) {
				sentToday[i] = 0;
				sentThisMonth[i] = 0;
			}
		} else {
			if (day != savedDay) {
				for (int i = 0; i < 4; i++) {
					sentToday[i] = 0;
				}
			}
		}
		savedYear = year;
		savedMonth = month;
		savedDay = day;
	}

	public int getTextColor() {
		return 0xffffff;
	}

	public String getDescription(int item) {
		return buildPurchaseMessage(item);
	}

	public String buildPurchaseMessage(int item) {
		StringBuffer sb = new StringBuffer();
		sb.append("需支付");
		sb.append(prices[item]);
		// When the balance covers the price, no SMS is needed. Otherwise, for a price of 6 at 2
		// per message with balance 2, the text asks for 3 messages and offers sending message 2.
		if (balance < prices[item]) {
			sb.append("元，共需要发送");
			sb.append(prices[item] / getPrice(item));
			sb.append("条扣费短信，信息费");
			sb.append(getPrice(item));
			sb.append("元/条（共");
			sb.append(prices[item] / getPrice(item));
			sb.append("条，合计");
			sb.append(prices[item]);
			sb.append("元，不含通信费）请点击点播发送第");
			sb.append(balance / getPrice(item) + 1);
			// The vertical bar separates the purchase text from the operator disclosure.
			sb.append("条。|");
			sb.append(buildOperatorInfo());
		} else {
			sb.append("元。您本游戏中短信账户余额为");
			sb.append(balance);
			sb.append("元。点击确认无需发送短信即可完成本次支付，费用在本游戏短信账户余额中扣除。");
		}
		return sb.toString();
	}

	public String buildOperatorInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append("您将选择使用由");
		sb.append(operatorInfo[operatorOrder[operatorIndex]][0]);
		sb.append("公司提供的");
		sb.append(operatorInfo[operatorOrder[operatorIndex]][1]);
		sb.append("业务，信息费");
		sb.append(unitPrice);
		sb.append("元/条，不含通信费，继续点播开始享受服务，返回则不扣费。客服电话：");
		sb.append(operatorInfo[operatorOrder[operatorIndex]][2]);
		return sb.toString();
	}

	public int getRequiredSmsCount(int item) {
		// Adds one to the messages already covered by the balance when SmsPaymentPage.smsSent is
		// set.
		return SmsPaymentPage.smsSent ? (balance / getPrice(item)) + 1 : (balance / getPrice(item));
	}

	/**
	 * Amount added to the counters per successful send and shown as the per-message fee.
	 */
	public int unitPrice = 1;
	

}
