package info.selmevia.taskmanager;

/**
 * One app's row in AppTrafficFragment's grid. rxBytes holds the mobile total and category its
 * text, txBytes the Wi-Fi total and summary its text; the comparators sort on these totals.
 */
public class BreakdownData {
    public int uid = -1;
    public String label = "";
    public String packageName = "";
    public long rxBytes = 0;
    public long txBytes = 0;
    public String category = "";
    public String summary = "";
}
