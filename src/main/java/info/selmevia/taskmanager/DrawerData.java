/*
 * Pairs a display name with an image resource id, default 0.
 */
package info.selmevia.taskmanager;

public class DrawerData {

	public String name;
	public int imageResID = 0;
	
}
