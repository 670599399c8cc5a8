/*
 * Mutable record of an integer code, zero by default, and three strings that start empty.
 */
package info.selmevia.taskmanager;

final class SimCardInfo {
    public int code = 0;
    public String name = "", label = "", detail = "";
}
