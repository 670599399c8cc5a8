/*
 * Plain holder for one-, five- and fifteen-minute load values kept as strings, plus executing and
 * total thread counts.
 */
package info.selmevia.taskmanager;

public class LoadAvgData
{
    public String last1MinuteLoading = "";
    public String last5MinuteLoading = "";
    public String last15MinuteLoading = "";
    public int numberOfExecutingThread = 0;
    public int numberOfTotalThread = 0;
}
