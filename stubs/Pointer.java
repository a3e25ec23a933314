// Stand-in for the payment state of the purchase SDK, which cannot be had. It answers unpaid:
// every flag stays false and amount stays 0 unless a test's own call sets them.

public class Pointer
{
    /** True = paid / registered. */
    public static boolean registered;
    /** A purchase completed. */
    public static boolean completed;
    /** "Continue" charge mode. */
    public static boolean bonusActive;
    /** Used together with bonusActive. */
    public static boolean confirmPending;
    /** Coins bought. */
    public static int amount;
    /** Command for the SDK before SplashScreen.show. */
    public static String pendingCommand;
}
