package info.selmevia.taskmanager;

/**
 * One /proc/meminfo field as a row: its key, display name, size in MB and row colour.
 */
public class MeminfoData {
    public String key = "";
    public String name = "";
    public double memoryMB = 0;
    /** The row colour, used for the texts and the bar. */
    public int color = 0;
}
