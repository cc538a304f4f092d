/**
 * Stand-in for the missing SMS billing SDK (third-party code that cannot be had): what to send
 * where for one pay code. There is no free SMS (null number/content); the billing stand-in answers "not paid".
 */
public class SmsInfo {

	public String getContent() {
		return "";
	}

	public String getNumber() {
		return "";
	}

	/** Yuan per SMS; callers divide by it. */
	public int getPrice() {
		return 1;
	}

	public String getFreeNumber() {
		return null;
	}

	public String getFreeContent() {
		return null;
	}

	public String getDescription() {
		return "";
	}
}
