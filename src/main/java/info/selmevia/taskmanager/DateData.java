/*
 * Holds a single package-private long timestamp, 0 until assigned.
 */
package info.selmevia.taskmanager;

public class DateData {
	long timestamp;
}
