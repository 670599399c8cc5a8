/*
 * Runs a command such as cat on /proc/<pid>/stat as a child process and turns its output into a
 * ProcstatData. The caller supplies the command array; its second element must hold the literal
 * text "pid", which is replaced by the numeric id in a private copy. The result is null when the
 * first field is not the requested pid or when any step throws.
 */
package info.selmevia.taskmanager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Loading and parsing process info data of /proc/pid/stat
 */
public class ProcstatParser {

	public static final String[] PROCSTAT_COMMAND = new String[] { "cat",
			"/proc/pid/stat" };

	/**
	 * Synchronized on the class, so calls from several threads run one at a time.
	 */
	public synchronized static ProcstatData LoadPidStatData(int pid,
			String[] command) {
		// Works on a copy, so PROCSTAT_COMMAND itself keeps "pid"; for pid 42 only the copy
		// becomes {"cat", "/proc/42/stat"}.
		String[] cmdline = new String[command.length];
	    System.arraycopy(command, 0, cmdline, 0, command.length);

	    ProcstatData pd = new ProcstatData();
		Process process = null;
		try {
			InputStream inputStream = null;

			Runtime r = Runtime.getRuntime();
			// A command with fewer than two elements throws here, and the catch turns that into a
			// null result.
			cmdline[1] = cmdline[1].replace("pid", "" + pid);

			process = r.exec(cmdline);
			inputStream = process.getInputStream();
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(inputStream));

			String line = null;
			String[] splits;
			// Each line read overwrites the same fields, so the last line read sets the result.
			while ((line = bufferedReader.readLine()) != null) {
				line = line.trim();
				splits = line.split(" ");
				pd.PID_0 = Integer.parseInt(splits[0]);

				// Output belonging to a different process is rejected with null; the finally block
				// still destroys the process.
				if(pd.PID_0 != pid) {
					pd = null;
					return pd;
				}

				pd.name_comm_1 = splits[1];
				pd.state_2 = splits[2];
				pd.ppid_3 = Integer.parseInt(splits[3]);
				pd.pgrp_4 = Integer.parseInt(splits[4]);
				pd.session_5 = Integer.parseInt(splits[5]);
				pd.tty_nr_6 = Integer.parseInt(splits[6]);
				pd.tpgid_7 = Integer.parseInt(splits[7]);
				pd.flags_8 = splits[8];

				pd.minflt_9 = Long.parseLong(splits[9]);
				pd.cminflt_10 = Long.parseLong(splits[10]);
				pd.majflt_11 = Long.parseLong(splits[11]);
				pd.cmajflt_12 = Long.parseLong(splits[12]);

				pd.utime_13 = Long.parseLong(splits[13]);
				pd.stime_14 = Long.parseLong(splits[14]);
				pd.cutime_15 = Long.parseLong(splits[15]);
				pd.cstime_16 = Long.parseLong(splits[16]);

				pd.priority_17 = Long.parseLong(splits[17]);
				pd.nice_18 = Long.parseLong(splits[18]);
				pd.num_threads_19 = Long.parseLong(splits[19]);
				pd.itrealvalue_20 = Long.parseLong(splits[20]);

				pd.starttime_21 = splits[21];
				pd.vsize_22 = Long.parseLong(splits[22]);
				pd.rss_23 = Long.parseLong(splits[23]);
				pd.rsslim_24 = Long.parseLong(splits[24]);

			}

		} catch (Exception e) {
			e.printStackTrace();
			pd = null;
		} finally {
			// Ends the process and closes its pipes, on the early return too.
			if (process != null) {
				process.destroy();
			}
		}

		// If the command printed nothing, this is an object with all default values.
		return pd;
	}


}
