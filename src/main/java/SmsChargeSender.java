/**
 * Builds a comma-separated payment string of GID, CID, TID, PID and VID values, joins it to the
 * main phone prefix, increments the shared static sendCount and passes the text to verify, which
 * always returns true without sending.
 */
public class SmsChargeSender {
	/** Счетчик отправленных сообщений */
	public static int sendCount;

	static MessageHandler handler = null;

	static int frame = 0;

	/** Текст последнего сообщения */
	public static String lastMessage = "";

	public static int errorCount;

	/** Отправка не выполняется, запрос всегда считается успешным */
	public static boolean verify(String request, String reserve) {
		return true;
	}

	/**
	 * Формирует строку параметров платежа и передает ее вместе с префиксом на
	 * отправку.
	 */
	public static boolean sendSmsCharge(String phoneMain, String phoneReserve,
			int gid, String deviceId, int profitCost, int assistCost,
			int transferCost, String assistId) {
		System.out.println("sendSMSChargeTom2Y1T");

		StringBuffer params = new StringBuffer();
		params.append("GID:");
		params.append(gid);
		params.append(',');
		params.append("CID:");
		params.append(deviceId);
		params.append(',');
		params.append("TID:");
		params.append(transferCost);
		params.append(',');
		params.append("PID:");
		params.append(profitCost);
		params.append(',');
		params.append("VID:");
		params.append(assistCost);
		// The P field is added only when assistId is non-null and not blank after trimming, so
		// null, empty and all-space values are all skipped.
		if (assistId != null && !"".equals(assistId.trim())) {
			params.append(',');
			params.append("P:");
			params.append(assistId);
		}

		sendCount++;

		// The prefix and parameters are joined with no separator: prefix "X" with gid 5 gives
		// "XGID:5,CID:...".
		return verify(
				new StringBuffer().append(phoneMain)
						.append(params.toString()).toString(), phoneReserve);
	}
}
