/*
 * Declares CpuinfoData, a public class with no fields or methods.
 */
package info.selmevia.taskmanager;

public class CpuinfoData
{
}
