package info.selmevia.taskmanager;

/**
 * One connection row of netstat: NetstatParser fills it, NetstatFragment sorts and shows it.
 * remoteEndpoint is the foreign address as printed, split into remoteAddress and remotePort (the
 * port keeps its ':'); remoteHostName stays empty until the name lookup fills it.
 */
public class NetstatData {
    public String protocol = "";
    public String localAddress = "";
    public String remoteEndpoint = "";
    public String remoteAddress = "";
    public String remotePort = "";
    public String remoteHostName = "";
    public String state = "";
}
