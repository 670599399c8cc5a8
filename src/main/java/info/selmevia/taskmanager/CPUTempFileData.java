package info.selmevia.taskmanager;

/**
 * A thermal sensor file, whether it exists, and its last reading in degrees Celsius.
 */
public class CPUTempFileData {
    public String path = "";
    public boolean bExist = false;
    public boolean requireConvert = false;
    public int temp;
}
