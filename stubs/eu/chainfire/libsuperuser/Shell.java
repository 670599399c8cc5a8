/*
 * Small working replacement for the root shell library (not served here). SU.run starts `su`,
 * writes the commands to its standard input and returns the lines it prints, or null when su
 * cannot be started or does not let the commands run (su exits non-zero).
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class Shell {

    public static List<String> run(String shell, String[] commands) {
        try {
            Process process = new ProcessBuilder(shell).redirectErrorStream(false).start();
            Writer stdin = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
            for (String command : commands) {
                stdin.write(command);
                stdin.write("\n");
            }
            stdin.write("exit 0\n");
            stdin.close();
            List<String> lines = new ArrayList<>();
            BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            while ((line = stdout.readLine()) != null) {
                lines.add(line);
            }
            stdout.close();
            if (process.waitFor() != 0) {
                return null;
            }
            return lines;
        } catch (Exception e) {
            return null;
        }
    }

    public static class SU {
        public static List<String> run(String command) {
            return Shell.run("su", new String[] { command });
        }

        public static List<String> run(String[] commands) {
            return Shell.run("su", commands);
        }

        /** True when su starts and runs commands as root. */
        public static boolean available() {
            List<String> id = run("id");
            if (id == null) return false;
            for (String line : id) {
                if (line.contains("uid=0")) return true;
            }
            return false;
        }
    }
}
