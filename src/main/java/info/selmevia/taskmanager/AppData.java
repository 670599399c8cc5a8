/*
 * A mutable record for one app or network interface. AdvancedTraffic fills name, pacakgeName and
 * the current byte fields with per-call deltas.
 */
package info.selmevia.taskmanager;

/**
 * APP的数据流量信息
 */
public class AppData {
    public String name;
    public String pacakgeName;

    public long prevUploadByte;
    public long prevDownloadByte;
    public long currentUploadByte; // 当前的上传字节
    public long currentUploadPacket = 0; // 当前的上传数据包
    public long currentDownloadByte; // 当前的下载字节
    public long currentDownloadPacket = 0; // 当前的下载数据包

    public long pid;
    public int uid = -1;
    public String appName = "";
    public String packageName = "";
}
