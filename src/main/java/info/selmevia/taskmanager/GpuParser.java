/*
 * Reads the GPU's maximum and current clock by running cat on two sysfs files and turns each
 * output line into a GpuData row in MHz. IsGPUReadingSupported reports whether both files exist.
 */
package info.selmevia.taskmanager;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class GpuParser {
	
	public static final String[] MAX_CLOCK_COMMAND = new String[]{
		"cat", "/sys/class/kgsl/kgsl-3d0/max_gpuclk"};
	public static final String[] CLOCK_COMMAND = new String[]{
		"cat", "/sys/class/kgsl/kgsl-3d0/gpuclk"	};
	

	
	public static boolean IsGPUReadingSupported()
	{
	    File f1 = new File(MAX_CLOCK_COMMAND[1]);
	    File f2 = new File(CLOCK_COMMAND[1]);
	    
	    return f1.exists() && f2.exists();
	}
	
	/**
	 * Synchronized on the class, so concurrent calls run one at a time. Each line is parsed as a
	 * whole number and divided by 1000 twice using integer division: 450000000 gives 450MHz, and
	 * 999999 gives 0MHz. Any exception, including one from a blank or non-numeric line, returns
	 * null and drops the rows already read.
	 */
	public synchronized static ArrayList<GpuData> loadGPUDataList(Context c, String[] MAX_CLOCK_COMMAND, String[] CLOCK_COMMAND)
	{
		ArrayList<GpuData> al = new ArrayList<GpuData>();
		
		// The commands are copied before exec, so the caller's arrays are never passed to the
		// process.
		String[] maxClockCmd = new String[MAX_CLOCK_COMMAND.length];
		System.arraycopy(MAX_CLOCK_COMMAND, 0, maxClockCmd, 0, MAX_CLOCK_COMMAND.length);

		String[] clockCmd = new String[CLOCK_COMMAND.length];
		System.arraycopy(CLOCK_COMMAND, 0, clockCmd, 0, CLOCK_COMMAND.length);
		
		try{			
			Process proc = Runtime.getRuntime().exec(maxClockCmd);	    		
			InputStream is = proc.getInputStream();
				
			BufferedReader br = new BufferedReader(new InputStreamReader(is));    
			String line = null;
			
			while ((line = br.readLine())!= null){
				line = line.trim();
				GpuData data = new GpuData();
				data.name = c.getString(R.string.max_freq);
				data.desc = (Long.parseLong(line)  / 1000 / 1000) + "MHz";
				
				al.add(data);
			}	
						
			is.close();
			br.close();
		
			// Max clock rows are added before current clock rows, which fixes their order in the
			// result.
			proc = Runtime.getRuntime().exec(clockCmd);	   
			is = proc.getInputStream();
				
			br = new BufferedReader(new InputStreamReader(is));    

			while ((line = br.readLine())!= null){
				line = line.trim();
				GpuData data = new GpuData(); 
				data.name = c.getString(R.string.clock);
				data.desc = (Long.parseLong(line) /1000/1000) + "MHz";
				
				al.add(data);
			}
			
			is.close();
			br.close();

		}catch(Exception e){
			  e.printStackTrace();
			  return null;
		}
		
		return al;
	}
}
