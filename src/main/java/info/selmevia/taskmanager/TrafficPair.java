package info.selmevia.taskmanager;

/**
 * One uid's traffic in AppTrafficFragment: a holds the Wi-Fi bytes, b the mobile bytes.
 */
public class TrafficPair {
    public long a = 0;
    public long b = 0;
}
