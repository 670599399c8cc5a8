/*
 * One file lock entry. toString builds the pid,type,readWrite key that LockFragment uses to merge
 * duplicates, and count holds how many were merged.
 */
package info.selmevia.taskmanager;

public class LockData
{
    long pid = 0;
    String type = "";
    String readWrite = "";
    int count = 1; // initial to one
    String appName = "";

    @Override
    public String toString()
    {
        return "" + pid + "," + type + "," + readWrite;
    }
}
