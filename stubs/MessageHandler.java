/**
 * Stand-in for the missing SMS billing SDK (third-party code that cannot be had): the SMS handle
 * SmsChargeSender keeps (never used). Nothing is sent; the billing stand-in answers "not paid".
 */
public class MessageHandler {
}
