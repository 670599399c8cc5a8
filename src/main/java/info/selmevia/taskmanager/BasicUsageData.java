/*
 * Holds one app's upload and download byte totals, package and display name.
 */
package info.selmevia.taskmanager;

public class BasicUsageData {
	long uploadBytes = 0;
	long downloadBytes = 0;
	String packageName = "";
	String appName = "";
}
