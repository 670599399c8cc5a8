package info.selmevia.taskmanager;

/**
 * Pairs a core count with its frequency; the fields are package-private and have no accessors.
 */
public class DataCPUFrequency {
	int coreCount;
	double frequency;
}
