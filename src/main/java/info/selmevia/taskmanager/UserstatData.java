/*
 * Holds one package's usage entry; strings default empty, foreground time zero.
 */
package info.selmevia.taskmanager;

public class UserstatData {
    public String packageName = "";
    public String duration = "";
    public String lastAccess = "";
    public String name = "";
    public long totalForegroundTime = 0;
}
