/*
 * Holds one timer entry; processName plus state forms its grouping key.
 */
package info.selmevia.taskmanager;

public class TimerData {
    String label = "";
    String state = "";
    String processName = "";
    int count = 1;

    @Override
    public String toString() {
        return processName + state;
    }
}
