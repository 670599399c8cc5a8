/*
 * Reads the device log as root through libsuperuser's Shell.SU and turns each line into a
 * LogcatData. parseFile picks the shell command, which dumps the log, dumps it through grep, or
 * clears it, and returns the raw output lines. getLogcatCommand then splits each line into
 * priority, tag, pid and message.
 */
package info.selmevia.taskmanager;

import android.content.Context;

import eu.chainfire.libsuperuser.Shell;

import java.util.ArrayList;
import java.util.List;

public class LogcatParser {

    /**
     * Each line is split at its first colon. For 'E/kinfo_cache(25310): msg', the head gives
     * priority E, substring(2) leaves 'kinfo_cache(25310)', and splitting at '(' yields tag
     * kinfo_cache and pid 25310 once ')' is removed and spaces trimmed. The message keeps the text
     * after the colon, leading space included. A line that throws, such as a head with '/' but no
     * '(', is dropped, and the loop goes on.
     */
    public static ArrayList<LogcatData> getLogcatCommand(Context context, String query, boolean clearLogCat) {
        ArrayList<LogcatData> list = new ArrayList<LogcatData>();
        ArrayList<String> rawList = parseFile(query, clearLogCat);
        int size = rawList.size();
        for (int i = 0; i < size; i++) {
            try {
                LogcatData data = new LogcatData();
                String temp = rawList.get(i);
                int firstColon = -1;
                String tag = "";
                String lastPortion = "";
                // With no colon, firstColon stays -1, giving an empty tag and the full line as the
                // message.
                if (temp.contains(":")) {
                    firstColon = temp.indexOf(":");
                }
                tag = temp.substring(0, Math.max(firstColon, 0));
                lastPortion = temp.substring(firstColon + 1);
                data.message = lastPortion;
                if (tag.contains("/")) {
                    String[] arr = tag.split("/");
                    data.priority = arr[0];
                    // substring(2) takes the priority to be one character followed by the slash.
                    tag = tag.substring(2);
                    arr = tag.split("\\(");
                    data.tag = arr[0];
                    data.tag = data.tag.trim();

                    // Example:
                    //E/kinfo_cache(25310): <c00b4f1c>  <b006b5b0> __bug+0x28/0x2c
                    if (data.tag.equals("libsuperuser")) continue;

                    data.pid = Long.parseLong(arr[1].replace(")", "").trim());
                }
                data.message = lastPortion;

                list.add(data);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    protected static ArrayList<String> parseFile(String query, boolean clearLogCat) {
        ArrayList<String> logList = new ArrayList<String>();

        try {
            // without -d logcat never exits
            if(clearLogCat){
                // Clearing returns an empty list without reading the log.
                Shell.SU.run("logcat -c");
                return logList;
            }else if(query.equals("")){
                query = "logcat -d";
            }else{
                // The query goes to grep as one single-quoted pattern (each ' in it closed, escaped
                // and reopened), so spaces and shell characters reach grep as they are typed.
                query = "logcat -d | grep -E -e '" + query.replace("'", "'\\''") + "'";
            }

            // If Shell.SU.run gives back null, result.size() throws and the catch returns the
            // empty list.
            List<String> result = Shell.SU.run(query);

            int resultSize = result.size();
            for (int i = 0; i < resultSize; i++) {
                logList.add(result.get(i));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return logList;
    }

}
