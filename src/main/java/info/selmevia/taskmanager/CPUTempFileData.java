package info.selmevia.taskmanager;

/**
 * A thermal sensor file and its last reading in degrees Celsius.
 */
public class CPUTempFileData {
    public String path = "";
    public int temp;
}
