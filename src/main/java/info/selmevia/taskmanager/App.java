package info.selmevia.taskmanager;

/**
 * Hands data between screens: the traffic grid sets the tapped app's row here and
 * AppSummaryTrafficActivity reads it (and clears it when it finishes).
 */
public class App {
    public static BreakdownData breakdownData4AppSummaryTrafficActivity = null;
}
