// Stand-in for the error state of the purchase SDK, which cannot be had. The game only writes these;
// the SDK dialog would read them.

public class ErrorInfo
{
    public static String errorCode;
    public static boolean beenHereBefore;
}
