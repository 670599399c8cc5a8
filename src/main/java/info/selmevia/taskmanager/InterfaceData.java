/*
 * One interface name with byte and packet counts per direction.
 */
package info.selmevia.taskmanager;

public class InterfaceData {
    public String name;
    public long downloadByte;
    public long downloadPacket = 0;
    public long uploadByte;
    public long uploadPacket = 0;
}
