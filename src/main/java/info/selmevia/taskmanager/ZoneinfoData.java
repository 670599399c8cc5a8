/*
 * Holds one zone's data: node and zone names, a CPU text and six long counters, all starting as
 * empty strings or zero.
 */
package info.selmevia.taskmanager;

public class ZoneinfoData {
	public String nodeName;
	public String zoneName;
	public String cpuInfo;
	public long free;
	public long min;
	public long low;
	public long high;
	public long spanned;
	public long present;

	public ZoneinfoData() {
		nodeName = "";
		zoneName = "";
		cpuInfo = "";
		free =  0;
		min =  0;
		low =  0;
		high =  0;
		spanned =  0;
		present =  0;
	}
}
