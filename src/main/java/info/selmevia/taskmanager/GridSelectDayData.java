/*
 * Empty class with no fields or methods; it carries no data.
 */
package info.selmevia.taskmanager;

public class GridSelectDayData {
}
