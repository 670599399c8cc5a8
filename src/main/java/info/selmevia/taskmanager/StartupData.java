/*
 * Holds the package name of one startup entry, empty by default.
 */
package info.selmevia.taskmanager;

public class StartupData {
	String packageName = "";	
}
