/*
 * Runs dumpsys as root and returns its output lines, and keeps the shared list of commands that
 * the dumpsys screen can offer. prepareDumpSysCommand fills that list once from the service
 * headers that dumpsys reports. getDumpSysCommand wraps each output line of one command in a
 * DumpsysData for the list adapter.
 */
package info.selmevia.taskmanager;

import android.content.Context;

import eu.chainfire.libsuperuser.Shell;

import java.util.ArrayList;
import java.util.List;

public class DumpsysParser {
    /**
     * Appended after "dumpsys " so the shell filters the full dump down to its service header
     * lines.
     */
    public static String COMMAND_SHOW_AVAILABLE = " | grep \"DUMP OF SERVICE\"";

    /**
     * Filled once with the commands of the resource array that the device's dumpsys offers, in the
     * array's order, and shared by every screen; positions match the saved command index.
     */
    public static ArrayList<String> COMMAND_AVAILABLE_LIST = new ArrayList<>();

    public static void prepareDumpSysCommand(Context context) {
        if (COMMAND_AVAILABLE_LIST.size() == 0) {
            String[] commands = context.getResources().getStringArray(R.array.commonDumpsysCommandArray);
            // One "DUMP OF SERVICE name:" line per service that dumpsys has.
            ArrayList<String> services = getDumpSysCommandLine(COMMAND_SHOW_AVAILABLE);

            for (int i = 0; i != commands.length; i++) {
                // The whole header line must match exactly, so "meminfo" is added only if a line
                // reads "DUMP OF SERVICE meminfo:".
                if (services.contains("DUMP OF SERVICE " + commands[i] + ":")) {
                    COMMAND_AVAILABLE_LIST.add(commands[i]);
                }
            }
        }

    }

    public static ArrayList<String> getDumpSysCommandLine(String command) {
        return parseFile(command);
    }

    public static ArrayList<DumpsysData> getDumpSysCommand(String command) {
        ArrayList<DumpsysData> arrayList = new ArrayList<DumpsysData>();

        ArrayList<String> list = parseFile(command);

        for(int i=0; i<list.size(); i++){
            try {
                DumpsysData dumpsysData = new DumpsysData();
                dumpsysData.line = list.get(i);

                arrayList.add(dumpsysData);
            } catch (Exception e) {

            }
        }

        return arrayList;
    }

    protected static ArrayList<String> parseFile(String command) {
        ArrayList<String> arrayList = new ArrayList<String>();
        try {
            // A null result or any exception leaves the list empty, or holding only the lines
            // gathered so far, instead of throwing.
            List<String> stdout = Shell.SU.run("dumpsys " + command);
            for(int i=0; i<stdout.size(); i++){
                arrayList.add(stdout.get(i));
            }

        } catch(Exception e){
            e.printStackTrace();
        }

        return arrayList;
    }

}
