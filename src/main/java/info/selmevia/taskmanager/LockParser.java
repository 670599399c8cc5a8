/*
 * Reads the kernel's table of file locks by running cat on /proc/locks as a child process and
 * parsing what it prints. IsLockCommandSupported checks that the file exists and then calls
 * parseLockTest, which only asks whether the command printed anything. parseLockInfo turns each
 * output line into a LockData holding the lock type, read/write mode and owning pid. Both parsing
 * methods are static synchronized, so they share the class lock and never run at the same time.
 */
package info.selmevia.taskmanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class LockParser {

    public static final String LOCKINFO_COMMAND[] = new String[] {"cat", "/proc/locks"};

    /**
     * Returns true only when /proc/locks exists and cat prints at least one character from it; a
     * missing file skips running the command.
     */
    public static boolean IsLockCommandSupported() {
        boolean result = false;
        File f = new File("/proc/locks");
        if (f.exists()) {
            result = parseLockTest(LOCKINFO_COMMAND);
        }

        return result;
    }

   /**
    * Fields are taken by position after splitting on runs of spaces: for '1: FLOCK ADVISORY WRITE
    * 23204 ...' the blocks give type FLOCK, mode WRITE and pid 23204. The catch sits outside the
    * loop, so a line that is too short or has a non-numeric pid ends parsing, and the locks read
    * so far are returned.
    */
   public synchronized static ArrayList<LockData> parseLockInfo(String args[]) {

        ArrayList<LockData> result = new ArrayList<LockData>();
        Process process = null;

        try {

            process = Runtime.getRuntime().exec(args);
            InputStream in = process.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String line = null;

            while ((line = reader.readLine()) != null) {
                String[] blocks = line.split(" +"); // Split around matches of one or more spaces

                LockData temp = new LockData();

				/*
				     Example lines of /proc/locks:
				     1: FLOCK  ADVISORY  WRITE 23204 fd:00:43606141 0 EOF
				     3: POSIX  ADVISORY  WRITE 17948 00:14:1178 0 EOF
				     3: -> POSIX  ADVISORY  WRITE 18002 00:14:1178 0 EOF
				*/
                // A process waiting on a lock gets an arrow after the number, which shifts its
                // fields by one.
                int shift = blocks[1].equals("->") ? 1 : 0;
                temp.type = blocks[1 + shift];
                temp.readWrite = blocks[3 + shift];
                temp.pid = Long.parseLong(blocks[4 + shift]);
                result.add(temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closes the command's streams
            if (process != null) {
                process.destroy();
            }
        }

        return result;
    }

    /**
     * Reads the whole output into one buffer only to test its length; empty output, a failure to
     * start the command, or any Exception or Error gives false.
     */
    synchronized public static boolean parseLockTest(String args[]) {
        InputStream in = null;

        try {

            Process process = Runtime.getRuntime().exec(args);
            in = process.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String line = null;

            StringBuffer sb = new StringBuffer();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            int len = sb.toString().length();

            if (len > 0) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();

        } catch (Error e) {
            e.printStackTrace();

        } finally {
            // Runs after the returns above as well, since finally executes after a return inside
            // try.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

}
