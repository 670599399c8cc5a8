/*
 * Mutable record of frequency, count, CPU index, percentage and color, all public.
 */
package info.selmevia.taskmanager;

public class FreqdistData {
	public long freq = 0;
	public long count = 0;
	public int cpuIndex = 0;
	public double percentage = 0;
	public int color = 0;
}
