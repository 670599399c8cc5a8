package info.selmevia.taskmanager;

public class SensorData {
	public String name = "";
	public String type = "";
	public String power = "";
	public float powerNum = 0;
	public int drawable = 0;

	public String sensorName = "";
	public String vendor = "";

}
