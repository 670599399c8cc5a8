package info.selmevia.taskmanager;

/**
 * Traffic totals per app; both counters start at zero and both names start empty.
 */
public class BasicUsageData {
	long bytesReceived = 0;
	long bytesSent = 0;
	String packageName = "";
	String appName = "";
}
