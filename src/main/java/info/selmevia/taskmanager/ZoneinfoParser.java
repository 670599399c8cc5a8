/*
 * Runs a command that dumps /proc/zoneinfo and turns its text into one ZoneinfoData per zone
 * header, in output order. IsZoneInfoCommandSupported checks that the file exists and that a test
 * run prints the expected words, which tells whether parseZone is worth calling. parseZone reads
 * line by line, keeping the current zone and a flag for whether that zone's per-CPU pageset
 * section has begun. The flag decides whether a line fills the zone's page counts and watermarks
 * or is appended to its cpuInfo text. Both parsing methods lock on the class, so concurrent calls
 * run one after another.
 */
package info.selmevia.taskmanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

public class ZoneinfoParser {
    /**
     * Command arguments for the probe in IsZoneInfoCommandSupported; the first element is the
     * program that Runtime.exec starts.
     */
    public static final String[] ZONEINFO_TEST = {"cat",
            "/proc/zoneinfo"};
    /**
     * Same arguments as ZONEINFO_TEST, for passing to parseZone.
     */
    public static final String[] ZONEINFO_CMD = {"cat",
            "/proc/zoneinfo"};


    /**
     * Returns false without running anything when /proc/zoneinfo is absent; otherwise the answer
     * comes from the probe output, so it is also false when cat cannot start.
     */
    public static boolean IsZoneInfoCommandSupported() {
        File procFile = new File("/proc/zoneinfo");
        if (procFile.exists()) {
            return ZoneinfoParser.parseZoneInfoTest(ZONEINFO_TEST);
        } else {
            return false;
        }
    }

    /**
     * Returns zones in the order their headers appear. The list is empty if the command cannot
     * start, and holds whatever was parsed so far if a read fails. A value whose number fails to
     * parse is set to 0 and parsing goes on.
     */
    public static synchronized ArrayList<ZoneinfoData> parseZone(String[] cmd) {
        ArrayList<ZoneinfoData> dataList = new ArrayList<>();

        Process p = null;
        try {
            p = Runtime.getRuntime().exec(cmd);

            InputStream is = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;

            Hashtable<String, String> nodeHash = new Hashtable<>();
            Hashtable<String, ZoneinfoData> zoneHash = new Hashtable<>();
            ZoneinfoData zoneinfo = null;
            // Set once the first "cpu:" line of a zone is seen; reset at each new zone
            boolean isAtCpuSection = false;

            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Any trimmed line containing ", zone" that does not start with "cat" opens a new
                // zone (per-zone counters such as "nr_zone_active_anon" do not). For "Node 0, zone
                // Normal", nodeName is "Node 0" (text before the first comma) and zoneName is
                // "Normal" (text after "zone").
                if (line.contains(", zone") && !line.startsWith("cat")) {
                    String nodeStr = line.split(",")[0];
                    nodeStr = nodeStr.trim();
                    String zoneStr = line.split("zone")[1];
                    zoneStr = zoneStr.trim();

                    zoneinfo = new ZoneinfoData();
                    zoneinfo.zoneName = zoneStr;
                    zoneinfo.nodeName = nodeStr;

                    if (!nodeHash.containsKey(nodeStr)) {
                        nodeHash.put(nodeStr, nodeStr);
                    }

                    if (!zoneHash.containsKey(zoneStr)) {
                        zoneHash.put(zoneStr, zoneinfo);
                    }

                    dataList.add(zoneinfo);
                    // A new zone starts outside any pageset section, so its first lines are read
                    // as counts.
                    isAtCpuSection = false;
                } else {
                    line = line.trim();
                    // Before the first zone header zoneinfo is null, so leading lines are dropped;
                    // this branch fills the zone's own counts until its first cpu: line.
                    if (zoneinfo != null && !isAtCpuSection) {
                        if (line.contains("cpu:")) {
                            try {
                                // For "cpu: 0" this yields "0"; a '#' marks the end of the CPU
                                // number, and a newline separates each CPU after the first.
                                String cpuStr = line.split("cpu:")[1].trim();
                                if (!zoneinfo.cpuInfo.equals("")) {
                                    zoneinfo.cpuInfo += "\n" + cpuStr + "#";
                                } else {
                                    zoneinfo.cpuInfo += cpuStr + "#";
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            isAtCpuSection = true;
                        } else if (line.contains("pages free")) {
                            try {
                                // For "pages free     3977" the text after "free" is "     3977",
                                // which trims and parses to 3977.
                                String freeStr = line.split("free")[1];
                                freeStr = freeStr.trim();
                                zoneinfo.free = Long.parseLong(freeStr);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                zoneinfo.free = 0;
                            }
                        } else if (line.startsWith("min")) {
                            try {
                                String minStr = line.split("min")[1];
                                minStr = minStr.trim();
                                zoneinfo.min = Long.parseLong(minStr);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                zoneinfo.min = 0;
                            }
                        } else if (line.startsWith("low")) {
                            try {
                                String lowStr = line.split("low")[1];
                                lowStr = lowStr.trim();
                                zoneinfo.low = Long.parseLong(lowStr);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                zoneinfo.low = 0;
                            }
                        } else if (line.startsWith("high")) {
                            try {
                                String highStr = line.split("high")[1];
                                highStr = highStr.trim();
                                zoneinfo.high = Long.parseLong(highStr);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                zoneinfo.high = 0;
                            }
                        } else if (line.startsWith("spanned")) {
                            try {
                                String spannedStr = line.split("spanned")[1];
                                spannedStr = spannedStr.trim();
                                zoneinfo.spanned = Long.parseLong(spannedStr);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                zoneinfo.spanned = 0;
                            }
                        } else if (line.startsWith("present")) {
                            try {
                                String presentStr = line.split("present")[1];
                                presentStr = presentStr.trim();
                                zoneinfo.present = Long.parseLong(presentStr);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                zoneinfo.present = 0;
                            }
                        }
                    } else if (zoneinfo != null && isAtCpuSection) {
                        if (line.contains("cpu:")) {
                            try {
                                String pagesetStr = line.split("cpu:")[1];
                                pagesetStr = pagesetStr.trim();
                                if (!zoneinfo.cpuInfo.equals("")) {
                                    zoneinfo.cpuInfo += "\n" + pagesetStr + "#";
                                } else {
                                    zoneinfo.cpuInfo += pagesetStr + "#";
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (line.startsWith("count:") || line.startsWith("high:") || line.startsWith("batch:")) {
                            zoneinfo.cpuInfo += line.trim() + ",";
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Ends the process and closes its pipes.
            if (p != null) {
                p.destroy();
            }
        }

        return dataList;
    }

    /**
     * Runs cmd and reports whether its whole output mentions "pages", "high" and "low"; an
     * IOException gives false.
     */
    public static synchronized boolean parseZoneInfoTest(String[] cmd) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(cmd);

            InputStream is = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer output = new StringBuffer();
            // Lines are joined with no separator, and only the substring checks below read the
            // result.
            while ((line = br.readLine()) != null) {
                output.append(line);
            }

            String strOutput = output.toString();
            if (strOutput.contains("pages") && strOutput.contains("high") && strOutput.contains("low")) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Ends the process and closes its pipes, after the returns above too.
            if (p != null) {
                p.destroy();
            }
        }

        // Reached only after an IOException, since both outcomes of the check above return.
        return false;
    }
}
