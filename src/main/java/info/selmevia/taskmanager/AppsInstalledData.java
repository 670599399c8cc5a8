/*
 * Holds three app counts: all installed, system and user-installed.
 */
package info.selmevia.taskmanager;

public class AppsInstalledData {
	public int numberOfInstalledApps = 0;
	public int numberOfSysApps = 0;
	public int numberOfUserInstalledApps = 0;
}
