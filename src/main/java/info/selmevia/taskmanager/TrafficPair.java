package info.selmevia.taskmanager;

/**
 * One uid's traffic in AppTrafficFragment: its Wi-Fi and its mobile bytes.
 */
public class TrafficPair {
    public long wifiBytes = 0;
    public long mobileBytes = 0;
}
