/*
 * A plain holder for a name, a tag and a uid, with empty strings and zero as defaults.
 */
package info.selmevia.taskmanager;

public class WakelockData {
    String name = "";
    String tag = "";
    long uid = 0;
}
