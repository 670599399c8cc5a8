/*
 * Plain public-field holder for one process entry; only appName, ram and totalPssKB start with
 * non-default values.
 */
package info.selmevia.taskmanager;

public class TopData {
    public int pid;
    public String uid;
    public String pkname;
    public String cpuPercent;
    public String vss;
    public String rss;
    public String appName = "";
    public String ram = "";
    public int pr;
    public String pcy;
    public int thread;
    public String state;
    public long totalPssKB = 0;
}
