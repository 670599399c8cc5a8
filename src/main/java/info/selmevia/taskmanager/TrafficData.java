/*
 * Holds one traffic sample in private fields, each with a plain getter and setter. No setter
 * validates or converts its argument. The three long fields default to zero and the three strings
 * to null until they are set.
 */
package info.selmevia.taskmanager;

public class TrafficData {
    /**
     * The class applies no unit or sign rule to these byte counts, so callers decide what they
     * measure.
     */
    private long downloadBytes;
    private long uploadBytes;
    private long recTime;
    private String currentActivity;
    private String advancedTraffic;
    private String ifTraffic;

    public void setDownloadBytes(long downloadBytes)
    {
        this.downloadBytes = downloadBytes;
    }

    public long getDownloadBytes()
    {
        return downloadBytes;
    }

    public void setUploadBytes(long uploadBytes)
    {
        this.uploadBytes = uploadBytes;
    }

    public long getUploadBytes()
    {
        return uploadBytes;
    }

    public void setCurrentActivity(String currentActivity)
    {
        this.currentActivity = currentActivity;
    }

    public String getCurrentActivity()
    {
        return currentActivity;
    }

    public void setAdvancedTraffic(String advancedTraffic)
    {
        this.advancedTraffic = advancedTraffic;
    }

    public String getAdvancedTraffic()
    {
        return advancedTraffic;
    }

    public void setRecTime(long recTime)
    {
        this.recTime = recTime;
    }

    public long getRecTime()
    {
        return recTime;
    }

    public void setIfTraffic(String ifTraffic)
    {
        this.ifTraffic = ifTraffic;
    }

    public String getIfTraffic()
    {
        return ifTraffic;
    }
}
