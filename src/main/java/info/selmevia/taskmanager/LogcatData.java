/*
 * One parsed log line; fields default to empty strings and pid 0.
 */
package info.selmevia.taskmanager;

public class LogcatData {
    String priority = "";
    String tag = "";
    String message = "";
    long pid = 0L;
}
