/**
 * A stand-in for the SMS billing library's request call, which cannot be had. The game calls it
 * when the player asks to buy; there is no SMS to send, so it does nothing and SmsEngine.confirm
 * then answers unpaid.
 */
public class Billing {
    public static void request() {
    }
}
