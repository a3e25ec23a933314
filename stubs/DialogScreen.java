// Stand-in for the charge/error dialog of the purchase SDK, which cannot be had. It shows the same
// plain unpaid prompt as SplashScreen.show and returns to the game on a key.

public class DialogScreen
{
    /**
     * Shows the unpaid prompt, then returns to the game.
     */
    public static void setHaveChoice(Object returnTo, int choice) {
        SplashScreen.show(returnTo, choice);
    }
}
