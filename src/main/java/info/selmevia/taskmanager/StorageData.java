/*
 * Holds one app's name, description, package and sizes as display strings, plus totalSizeNum as a
 * number.
 */
package info.selmevia.taskmanager;

public class StorageData {
	
	public String name = "";
	public String description = "";
	public String packageName = "";
	public String codeSize = "";
	public String cacheSize = "";
	public String dataSize = "";
	public String totalSize = "";
	public long totalSizeNum = 0;

}
