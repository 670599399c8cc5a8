/*
 * Reads Linux CPU and kernel status by running cat on /proc and /sys files through Runtime.exec,
 * or by reading sysfs files directly, and turns the text into TimerData, FreqdistData,
 * LoadAvgData, DataCPUFrequency, strings or numbers. The Is...Supported checks test the path at
 * index 1 of a command array; the load average, cpuinfo and frequency distribution checks also run
 * a parse to confirm that usable output comes back. Callers can run a check before the matching
 * parse method. Each method catches exceptions itself, prints the stack trace and returns what it
 * has so far or a default (empty list, empty string, false, 0 or -1). The only shared state is the
 * class lock taken by the static synchronized methods, which serializes them against each other.
 */
package info.selmevia.taskmanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * All members are static and no instance state exists, so the class is used only through its
 * static methods.
 */
public class CpuInfoParser {
	/**
	 * The Is...Supported methods take element [1] of these arrays as a filesystem path, so each
	 * cat command keeps its file at that index.
	 */
	public static final String[] CPUINFO_COMMAND = { "cat", "/proc/cpuinfo" };
	public static final String[] LOADAVG_COMMAND = { "cat", "/proc/loadavg" };
	public static final String[] PS_COMMAND = { "ps" };
	public static final String[] CPUFREQDIST_COMMAND = { "cat", "/sys/devices/system/cpu/cpufreq/all_time_in_state" };
	public static final String[] TIMER_COMMAND = { "cat", "/proc/timer_list" };
	
	
	/**
	 * Only checks that the timer_list path exists; unlike the other checks it does not run the
	 * command or look at its output.
	 */
	public static boolean IsTimerSupported() {
		File file = new File(TIMER_COMMAND[1]);
		if (file.exists()) {
			return true;
		}
		return false;
	}


	public static ArrayList<TimerData> parseTimerData(String[] command) {
		ArrayList<TimerData> arrData = new ArrayList<TimerData>();
	    InputStream in = null;
	    Scanner scanner_in = null;
	    try {
	    	in = Runtime.getRuntime().exec(command).getInputStream() ;
	    	scanner_in = new Scanner(in).useDelimiter("\n");
	    	//#4: <9fca9fc1>, sync_supers, S:01, sched_timer/0, cs:      1530
            
	    	int nLine=0;
	    	// nLine counts every line read, including those skipped below, so at most 500 lines of
	    	// output are examined no matter how many timers they hold.
	    	while(scanner_in.hasNext() && nLine<500){
	    		nLine++;
	    		
	    		String strLine = scanner_in.next().trim();
	    		// Normalizing ", " to "," and ": <" to ",<" lets one split on "," separate the
	    		// index from the bracketed field as well as the comma-separated fields.
	    		strLine = strLine.replace(", ", ",");
	    		strLine = strLine.replace(": <", ",<");
	    		// Only lines starting with "#" and lacking "expires at" reach the split; per-CPU
	    		// headers, clock headers and any other lines are dropped.
	    		if (strLine.startsWith("cpu:")){
	    			continue;
	    		}
	    		
	    		if (strLine.startsWith("clock ")){
	    			strLine.replace(":", "");
	    			continue;
	    		}
	    		
	    		if (!strLine.startsWith("#")){
	    			continue;
	    		}
	    		if (strLine.contains("expires at")){
	    			continue;
	    		}
	    		
	    		try{
	    			// Fields 0, 3 and 5 are used; a line with fewer than six fields throws
	    			// ArrayIndexOutOfBoundsException, which the inner catch handles, so only that
	    			// line is lost and the loop continues.
	    			String[] temp = strLine.split(",");

	    			TimerData item = new TimerData();
	    			item.label = temp[0];
	    			item.state = temp[3];
	    			item.processName = temp[5];
	    			
	    			if (item.processName.contains("/")){
	                    // Cuts the name at the last slash, e.g. "sched_timer/0" has the slash at
	                    // index 11 and becomes "sched_timer".
	                    int slashIndex = item.processName.lastIndexOf("/");
	                    item.processName.substring(slashIndex-1);
	                    item.processName = item.processName.substring(0, slashIndex);
	                }
	                if (item.processName.endsWith("-")){
	                    item.processName = item.processName.substring(0, item.processName.length() - 1);
	                }
	                if (item.processName.startsWith(".")){
	                    item.processName = item.processName.substring(1);
	                }
	                
	                // Numbered thread and timer names such as "Thread-12" collapse into one name,
	                // so they group together.
	                if (item.processName.startsWith("Thread-")){
	                    item.processName = "Thread";
	                }else if (item.processName.startsWith("Timer-")){
	                    item.processName = "Timer";
	                }
	                
	                if (item.processName.contains("rocess.location")){
	                    item.processName = "com.google.process.location";
	                }
	                
	                // The tests run in order and the first match wins, so "Chrome_IOThread" must
	                // stay before the broader "android.chrome" test or Chrome IO threads would get
	                // the plain browser name.
	                if (item.processName.contains("droid.apps.docs")){
	                    item.processName = "android.apps.docs";
	                }else if (item.processName.contains("RemoteViewsAdap")){
	                    item.processName = "Remoteviews Adapter";
	                }else if (item.processName.contains("PowerManagerSer")){
	                    item.processName = "Power Manager Service";
	                }else if (item.processName.contains("tencent.mm:push")){
	                    item.processName = "com.tencent.mm:push";
	                }else if (item.processName.contains("ActivityManager")){
	                    item.processName = "Activity Manager";
	                }else if (item.processName.contains("WifiMonitor")){
	                    item.processName = "Wifi Monitor";
	                }else if (item.processName.contains("PackageManager")){
	                    item.processName = "Package Manager";
	                }else if (item.processName.contains("OkHttp Connecti")){
	                    item.processName = "OkHttp Connection";
	                }else if (item.processName.contains("Chrome_IOThread")){
	                    item.processName = "com.android.chrome:IOThread";
	                }else if (item.processName.contains("android.chrome")){
	                    item.processName = "com.android.chrome";
	                }else if (item.processName.contains("CpuTracker")){
	                    item.processName = "Cpu Tracker";
	                }else if (item.processName.contains("GCMReader")){
	                    item.processName = "Google Cloud Messaging Reader";
	                }else if (item.processName.contains("ApmAudio")){
	                    item.processName = "Apm Audio";
	                }else if (item.processName.contains("ApmOutput")){
	                    item.processName = "Apm Output";
	                }else if (item.processName.contains("ApmTone")){
	                    item.processName = "Apm Tone";
	                }else if (item.processName.contains("ChromiumNet")){
	                    item.processName = "Chromium Net";
	                }else if (item.processName.contains("WifiStateMachin")){
	                    item.processName = "Wifi State Machine";
	                }else if (item.processName.contains("gle.android.gms")){
	                    item.processName = "com.google.android.gms";
	                }else if (item.processName.contains("SensorService")){
	                    item.processName = "Sensor Service";
	                }else if (item.processName.contains("system_server")){
	                    item.processName = "System Server";
	                }else if (item.processName.contains("dhcpcd")){
	                    item.processName = "DHCP client";
	                }else if (item.processName.contains("disconnect chec")){
	                    item.processName = "Disconnect check";
	                }else if (item.processName.contains("ndroid.systemui")){
	                    item.processName = "com.android.systemui";
	                }else if (item.processName.contains("id.partnersetup")){
	                    item.processName = "com.google.android.partnersetup";
	                }
	    			
	    			arrData.add(item);
	    		}catch(Exception e1){
	    			e1.printStackTrace();
	    		}
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }catch (Error e) {
	    	e.printStackTrace();
	    }finally{
	    	try {
	    		if (in != null){
	    			in.close();
	    		}
	    		if (scanner_in != null){
	    			scanner_in.close();
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	    return arrData;
	}
	
	
	public static boolean IsCpuFreqDistributionCommandSupported() {
		File file = new File(CPUFREQDIST_COMMAND[1]);
		// Requires at least one parsed row, not just a readable file, so a file with only a header
		// or unparsable content counts as unsupported.
		if (file.exists() && file.canRead()) {
			try {
				ArrayList<FreqdistData> al = parseFreqdistData(CPUFREQDIST_COMMAND);
				if (al.size() <= 0) {
					return false;
				}
				else {
					return true;
				}
			}catch(Exception e2){
				e2.printStackTrace();
			}
		}
		return false;
	}

	
	/**
	 * Expects a header line starting with "freq" and followed by one column per core, then rows of
	 * a frequency followed by per-core counts.
	 */
	public static ArrayList<FreqdistData> parseFreqdistData(String[] command) {// command : cat /sys/devices/system/cpu/cpufreq/all_time_in_state
		ArrayList<FreqdistData> arrFreqdistData = new ArrayList<FreqdistData>();
	    InputStream in = null;
	    Scanner scanner_in = null;
	    try {
	    	in = Runtime.getRuntime().exec(command).getInputStream();
	    	scanner_in = new Scanner(in).useDelimiter("\n");
      
	    	int nCoreCount = 0;
	    	long nFreq = 0;
	    	long nCount = 0;
	    	// The header must come before any data row, because nCoreCount starts at 0 and is only
	    	// set from the header.
	    	while (scanner_in.hasNext()) {
	    		String str= scanner_in.next().trim().replace("\t", " ");
	    		
	    		if (str.startsWith("freq")) {
	    			// The tokens after "freq" give the core count, e.g. "freq cpu0 cpu1 cpu2 cpu3"
	    			// splits into 5 tokens, so nCoreCount is 4.
	    			nCoreCount = str.split(" +").length -1;
	    			continue;
	    		}
	    		
	    		// Trace for the row "300000 120 N/A 80 40" under a 4-core header: nFreq is 300000
	    		// and nCount sums to 240. N/A entries add nothing but the divisor stays 4, so
	    		// count is 240 / 4 = 60 with integer division.
	    		nCount = 0;
	    		String[] sData = str.split(" +");
	    		for (int i = 0; i != sData.length; ++i) {
	    			if (i == 0)
	    			{
	    				nFreq = Long.parseLong(sData[i]);
	    			}
	    			else if (!sData[i].equals("N/A")){
	    				// A non-numeric field throws NumberFormatException, which the outer catch
	    				// handles, so parsing stops and only the rows before it are returned.
	    				nCount +=  Long.parseLong(sData[i]);
	    			}
	    		}
	    		FreqdistData fd = new FreqdistData();
	    		fd.count = nCount / nCoreCount;
	    		fd.freq = nFreq;
	    		arrFreqdistData.add(fd);
	    	}
    
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }catch (Error e) {
	    	e.printStackTrace();
	    }finally{
	    	try {
	    		if (in != null) {
	    			in.close();
	    		}
	    		if (scanner_in != null) {
	    			scanner_in.close();
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	    return arrFreqdistData;
	}
	
	
	public static boolean IsLoadAvgCommandSupported() {
		boolean bResult = false;
		File file = new File(LOADAVG_COMMAND[1]);
		if (file.exists()) {
			// Supported means the file exists and its output, joined without newlines, is longer
			// than 5 characters.
			bResult = parseLoadAvgTest(LOADAVG_COMMAND);
		}
		return bResult;
	}
	
	public static synchronized LoadAvgData parseLoadAvg(String[] command) {
	    LoadAvgData result = new LoadAvgData();
	    InputStream in = null;
	    Process process = null;
	    try {
	    	process = Runtime.getRuntime().exec(command);
	    	in = process.getInputStream() ;
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	    	String line = "";
	    	// If the output had several lines, the last one would set the fields. Fields not yet
	    	// assigned when an exception hits keep the values new LoadAvgData() gave them.
	    	while ((line = reader.readLine()) != null) {
	    		// Splits on single spaces, e.g. "0.52 0.58 0.59 2/431 12345" gives three load
	    		// strings and "2/431", which yields 2 executing and 431 total threads.
	    		String[] splitstr = line.trim().split(" ");
	    		result.last1MinuteLoading = splitstr[0];
	    		result.last5MinuteLoading = splitstr[1];
	    		result.last15MinuteLoading = splitstr[2];
	    		
	    		String[] num = splitstr[3].split("/");
	    		result.numberOfExecutingThread = Integer.parseInt(num[0]);
	    		result.numberOfTotalThread = Integer.parseInt(num[1]);
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }catch (Error e) {
	    	e.printStackTrace();
	    }finally{
	    	if (in != null) {
	    		try {
	    			in.close();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    	// destroy also closes the process's other pipes.
	    	if (process != null) {
	    		process.destroy();
	    	}
	    }
	    return result;
	}

	
	public static boolean IsCpuInfoCommandSupported() {
		boolean bResult = false;
		File file = new File(CPUINFO_COMMAND[1]);
		if (file.exists()) {
			bResult = parseCpuInfoTest(CPUINFO_COMMAND);
		}
		return bResult;
	}

	
	/**
	 * Returns the text after the first colon of the first line containing "Processor"
	 * (case-sensitive), without trimming, so "Processor : X" gives " X". With no colon, indexOf is
	 * -1, so the whole line is returned.
	 */
	public static synchronized String parseProcessor(String[] command) {
	    InputStream in = null;
	    try {
	    	in = Runtime.getRuntime().exec(command).getInputStream() ;
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	    	String line = "";
	    	while ((line = reader.readLine()) != null) {
	    		line = line.trim();
	    		if (line.contains("Processor")) {
	    			// Returning here still runs the finally block, which closes the stream before
	    			// the method exits.
	    			return line.substring(line.indexOf(":") + 1);
	    		}
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }catch (Error e) {
	    	e.printStackTrace();
	    }finally{
	    	if (in != null) {
	    		try {
		    		in.close();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
	    return "";
	}

	
	/**
	 * Works like parseProcessor but matches the first line containing "Hardware"; the result is ""
	 * if no line matches or the command fails.
	 */
	public static synchronized String parseHardware(String[] command) {
	    InputStream in = null;
	    try {
	    	in = Runtime.getRuntime().exec(command).getInputStream() ;
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	    	String line = "";
	    	while ((line = reader.readLine()) != null) {
	    		line = line.trim();
	    		if (line.contains("Hardware")) {
	    			return line.substring(line.indexOf(":") + 1);
	    		}
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }catch (Error e) {
	    	e.printStackTrace();
	    }finally{
	    	if (in != null) {
	    		try {
		    		in.close();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
	    return "";
	}


	public static synchronized boolean parseLoadAvgTest(String[] command) {
	    InputStream in = null;
	    try {
	    	in = Runtime.getRuntime().exec(command).getInputStream() ;
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	    	
	    	StringBuffer sBuffer = new StringBuffer();
	    	String line = "";
	    	while ((line = reader.readLine()) != null) {
	    		sBuffer.append(line);
	    	}
	    	// Lines are joined without separators, so the test only asks whether more than 5
	    	// characters came back in total.
	    	return sBuffer.toString().length() > 5;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }catch (Error e) {
	    	e.printStackTrace();
	    }finally{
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


	/**
	 * Passes if "Processor" appears anywhere in the joined output. Unlike the other parsers it
	 * catches only Exception, so an Error propagates to the caller.
	 */
	public static synchronized boolean parseCpuInfoTest(String[] command) {
	    BufferedReader reader = null;
	    InputStream in = null;
	    try {
	    	in = Runtime.getRuntime().exec(command).getInputStream() ;
	    	reader = new BufferedReader(new InputStreamReader(in));
	    	
	    	StringBuffer sBuffer = new StringBuffer();
	    	String line = "";
	    	while ((line = reader.readLine()) != null) {
	    		sBuffer.append(line);
	    	}
	    	return sBuffer.toString().contains("Processor");
	    } catch (Exception e) {
    		e.printStackTrace();
	    } finally{
	    	try {
	    		if (in != null) {
	    			in.close();
	    		}
		    	if (reader != null) {
		    		reader.close();
		    	}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	    return false;
	}

	public static long getMaxAllowedFreq() {
	    InputStream in = null;
	    Scanner scanner_in = null;
	    try {
	    	in = Runtime.getRuntime().exec("cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").getInputStream() ;
	    	scanner_in = new Scanner(in).useDelimiter("\n");
	    	if(scanner_in.hasNext()) {
	    		// The Scanner's "\n" delimiter drops the newline, so the line parses as a long
	    		// without trimming. An empty output or a failure makes the method return 0.
	    		return Long.parseLong(scanner_in.next());
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }catch (Error e) {
	    	e.printStackTrace();
	    }finally{
	    	try {
	    		if (in != null) {
	    			in.close();
	    		}
	    		if (scanner_in != null) {
	    			scanner_in.close();
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	    return 0;
	}

	/**
	* Reads the average CPU frequency across active cores
	*/
	public static DataCPUFrequency readCpuFreqAverage() 
	{
	    FileReader fr = null;
	    BufferedReader br = null;
	    int i = 0;
	    int numCores = 0;
	    double frq = 0;
	    DataCPUFrequency cpuFrequency = new DataCPUFrequency();
	    
	    try{
	    	int numProcessors = java.lang.Runtime.getRuntime().availableProcessors();
	    	// Cores are read in order from cpu0, and the loop stops at the first core without a
	    	// scaling_cur_freq file, so higher-numbered cores after a gap are ignored.
	    	for (i = 0; i != numProcessors; ++i) {
	    		final String fname = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq";
	    		if (new File(fname).exists()) {
	    			fr = new FileReader(fname);
	    			br = new BufferedReader(fr);

	    			// Each pass closes its reader once read; finally closes one left open by an
	    			// exception.
	    			frq += (Float.parseFloat(br.readLine().trim()) / 1000D);
	    			br.close();
	    			++numCores;
	    		} else {
	    			break;
	    		}
	    	}
	    } catch (java.io.FileNotFoundException e) {
	    	e.printStackTrace();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }finally{
	    	try {
	    		if (fr != null) {
	    			fr.close();
	    		}
	    		if (br != null) {
	    			br.close();
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	    
	    // With no readable core, frequency keeps its default and coreCount is 0.
	    if (numCores != 0) {
	    	cpuFrequency.frequency = frq / numCores;
	    }
	    cpuFrequency.coreCount = numCores;
	    return cpuFrequency;
	}

	/**
	* Reads the maximum speed among all active cores
	*/
	public static DataCPUFrequency readCpuFreqMax()
	{
	    FileReader fr = null;
	    BufferedReader br = null;
	    int i = 0;
	    int numCores = 0;
	    // The starting value of -1 stays as the result when no core file can be read.
	    double frq = -1;
	    DataCPUFrequency cpuFrequency = new DataCPUFrequency();
	    try{
	    	cpuFrequency.coreCount = java.lang.Runtime.getRuntime().availableProcessors();
	    	for (i = 0; i != cpuFrequency.coreCount; ++i) {
	    		final String fname = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq";
	    		if (new File(fname).exists()) {
	    			fr = new FileReader(fname);
	    			br = new BufferedReader(fr);

	    			// Same kHz-to-MHz conversion, in float and then widened; cores at 1200000 and
	    			// 1800000 give a maximum of 1800.0.
	    			double nextFrq = (Float.parseFloat(br.readLine().trim()) / 1000.f);
	    			br.close();
	    			if (nextFrq > frq)	{
	    				frq = nextFrq;
	    			}
	    			++numCores;
	    		} else {
	    			// Like the average, scanning stops at the first core missing its file.
	    			break;
	    		}
	    	}
	    } catch (java.io.FileNotFoundException e) {
	    	e.printStackTrace();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }finally{
	    	try {
	    		if (fr != null) {
	    			fr.close();
	    		}
	    		if (br != null) {
	    			br.close();
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	    // coreCount first holds the processor count as the loop bound and is then overwritten with
	    // the cores actually read.
	    cpuFrequency.coreCount = numCores;
	    cpuFrequency.frequency = frq;
	    return cpuFrequency;
	}

	/**
	* Read the speed of the first available core
	*/
	public static DataCPUFrequency readCpuFreqFirst() {
		FileReader fr = null;
		BufferedReader br = null;
		int i = 0;
		int numCores = 0;
		double frq = -1.0;
		DataCPUFrequency cpuFrequency = new DataCPUFrequency();
		
		try {
			cpuFrequency.coreCount = java.lang.Runtime.getRuntime().availableProcessors();
			String fname = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
			if (new File(fname).exists()) {
				fr = new FileReader(fname);
				br = new BufferedReader(fr);

				// The reader stays open here and is closed only in the finally block.
				frq = (Float.parseFloat(br.readLine().trim()) / 1000.f);
				++numCores;
			}
			// Counting continues from cpu1 even when cpu0's file is missing, in which case
			// numCores counts only the later cores. Example: with 4 processors and files for cpu0
			// to cpu2, the count ends at 3.
			if (cpuFrequency.coreCount > 1) {
				for (i = 1; i != cpuFrequency.coreCount; ++i) {
					fname = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq";
					if (new File(fname).exists()) {
						++numCores;
					}else {
						break;
					}
				}
			}
		}catch (java.io.FileNotFoundException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}finally {
			try{
				if (fr != null){
					fr.close();
				}
				if (br != null){
					br.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The processor count is replaced by the cores counted, and frequency is -1 unless cpu0
		// was read.
		cpuFrequency.coreCount = numCores;
		cpuFrequency.frequency = frq;
		return cpuFrequency;
	}

}
