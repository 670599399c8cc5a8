/*
 * Holds two counters, total and enabled, each starting at zero.
 */
package info.selmevia.taskmanager;

public class StartupSummaryData {
	int total = 0;
	int enabled = 0;
}
