/*
 * Declares an empty class with only a no-argument constructor.
 */
package info.selmevia.taskmanager;

public class ThermalHelper {

    public ThermalHelper() {
    }

}
