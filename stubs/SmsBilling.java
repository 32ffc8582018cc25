/**
 * Stand-in for the SMS billing service behind the game's purchases. It sends nothing and always
 * answers unpaid; only a test may set paid.
 */
public final class SmsBilling {
    public static boolean paid = false;

    /** Asks for the purchase with this code; true when it was paid. */
    public static boolean send(int code) {
        return paid;
    }
}
