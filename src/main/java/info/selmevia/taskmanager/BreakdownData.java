package info.selmevia.taskmanager;

/**
 * One app's row in AppTrafficFragment's grid: its mobile and Wi-Fi totals and their texts; the
 * comparators sort on these totals.
 */
public class BreakdownData {
    public int uid = -1;
    public String label = "";
    public String packageName = "";
    public long mobileBytes = 0;
    public long wifiBytes = 0;
    public String mobileText = "";
    public String wifiText = "";
}
