/**
 * Stand-in for the missing SMS billing SDK (third-party code that cannot be had): builds the SMS
 * info for a pay code. It sends nothing; the billing stand-in answers "not paid".
 */
public class SmsGateway {

	public static SmsInfo buildInfo(String a, String b, String c, String d, String type) {
		return new SmsInfo();
	}
}
