/*
 * Name and description pair, shown as one row of the GPU list.
 */
package info.selmevia.taskmanager;

public class GpuData {
	public String name = "";
	public String desc = "";
}
