package info.selmevia.taskmanager;

/**
 * Pairs a core index with its frequency; the fields are package-private and have no accessors.
 */
public class DataCPUFrequency {
	int coreIndex;
	double frequency;
}
