/*
 * Holds one line of dumpsys output, shown as one list row.
 */
package info.selmevia.taskmanager;

public class DumpsysData {
    String line = "";
}
