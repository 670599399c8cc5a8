/*
 * Holds two counters of the apps that start at boot, system and user apps, each starting at zero.
 */
package info.selmevia.taskmanager;

public class StartupSummaryData {
	int sysAppCount = 0;
	int userAppCount = 0;
}
