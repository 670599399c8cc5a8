/*
 * Holds one kernel wakeup source's names and counters for display and sorting.
 */
package info.selmevia.taskmanager;

public class KernelWakelockData
{
    String displayName = "";
    String name = "";
    long activeCount = 0;
    long abortCount = 0;
    long wakeupCount = 0;
    long totalTime = 0;

}
