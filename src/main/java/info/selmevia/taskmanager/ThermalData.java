/*
 * Holds one temperature sensor's path, display name and current reading.
 */
package info.selmevia.taskmanager;

public class ThermalData {
    public String path = "";
    public boolean bExist = false;
    public boolean requireConvert = false;
    public String type = "";
    public int temp = 0;
}
