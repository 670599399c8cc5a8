/*
 * Measures network traffic either per running app process or per network interface, and turns
 * cumulative byte counters into per-call deltas. Per-process counters come from TrafficStats by
 * uid, with a fallback to Util helpers when the platform reports UNSUPPORTED. Per-interface
 * counters come from parsing /proc/net/xt_qtaguid/iface_stat_all with ProcFileReader. Both paths
 * share the static lastDownloadBytes and lastUploadBytes tables keyed by name: the first call for
 * a name reports 0, each later call reports growth since the previous call, and the result is
 * divided by normalizedFactor. The class also probes whether uid statistics work, formats the
 * Wi-Fi signal level and pings a host for latency.
 */
package info.selmevia.taskmanager;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 进程流量和网卡流量信息的获取
 */
public class AdvancedTraffic {
    /**
     * Set from the first Context passed to a method here, then reused by every later call.
     */
    private static ActivityManager activityManager;
    private static PackageManager packageManager;
    public static boolean bTrafficStatsApiUidSupported = true;
    public static boolean bPackageTrafficLookupDirectSupported = false;
    /**
     * Every delta is divided by this after the baselines are stored. For example, a 5000-byte
     * delta with a factor of 2 is reported as 2500; at 1 the values are raw bytes.
     */
    public static double normalizedFactor = 1;
    /**
     * Holds the last raw download counter seen per name. Process names and interface names share
     * this table, and so does lastUploadBytes for uploads.
     */
    private static Hashtable<String, Long> lastDownloadBytes = new Hashtable<String, Long>();
    private static Hashtable<String, Long> lastUploadBytes = new Hashtable<String, Long>();

    private static File ifaceStatFile = new File("/proc/net/xt_qtaguid/iface_stat_all");  //网卡流量信息文件

    private static boolean bIgnore014UID;


    /**
     * 获取流量：两个总量都为0时返回空列表，否则按参数返回网卡流量或进程流量
     */
    public static ArrayList<AppData> getAppsTraffics(Context context, boolean bUseTrafficStatsApiUid, long totalRxBytes, long totalTxBytes, boolean bIgnoreLoopbackTraffic) {
        // bIgnoreLoopbackTraffic picks the interface path; otherwise the per-process path is used.
        ArrayList<AppData> appDatas;

        // When both totals are zero, no counters are read and the baseline tables are left
        // unchanged.
        if (totalRxBytes == 0 && totalTxBytes == 0) {
            appDatas = new ArrayList<AppData>();
        } else if (bIgnoreLoopbackTraffic) {    //跟踪网卡的流量
            appDatas = getActiveIfData(context);
        } else {    //跟踪进程的流量
            appDatas = getActiveAppData(context);
        }

        return appDatas;
    }


    /**
     * 获取活动网卡的名字，以", "分隔
     */
    public static String getActiveIfName(Context context){
        // Parses the same row layout as getActiveIfData but only collects names, from rows whose
        // second column is nonzero. It never touches the baseline tables. Any read failure returns
        // "".
        String ifNames = "";
        ProcFileReader procFileReader = null;
        try {
            procFileReader = new ProcFileReader(new FileInputStream(ifaceStatFile));

            while (procFileReader.hasMoreData()) {
                // Text.
                String ifaceName = procFileReader.nextString(); //网卡名字
                // Int.
                int active = procFileReader.nextInt();
                AppData appData = new AppData();
                // Long.
                procFileReader.nextLong();
                procFileReader.nextLong();
                procFileReader.nextLong();
                procFileReader.nextLong();
                long rbyte = procFileReader.nextLong();
                procFileReader.nextLong();
                long tbyte = procFileReader.nextLong();

                // finishLine moves to the next row so that the next iteration starts at an
                // interface name.
                procFileReader.finishLine();

                if (active != 0) {
                    appData.currentDownloadByte = rbyte;
                    appData.currentUploadByte = tbyte;

                    appData.name = ifaceName;
                    appData.pacakgeName = ifaceName;


                    // A separator goes before every name but the first, so interfaces wlan0 then
                    // rmnet0 give "wlan0, rmnet0".
                    if(!ifNames.equals("")){
                        ifNames = ifNames + ", ";
                    }
                    ifNames = ifNames + appData.pacakgeName;
                }
            } // while
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ifNames = "";
        } catch (IOException e) {
            e.printStackTrace();
            ifNames = "";
        } finally {
            // The reader is closed on every path, including parse failures.
            if (procFileReader != null) {
                try {
                    procFileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ifNames;
    }

    /**
     * 获取网卡流量
     */
    public static ArrayList<AppData> getActiveIfData(Context context) {
        // Returns one AppData per interface row with a nonzero second column. Its byte fields hold
        // the deltas since the previous call for that interface name.
        ArrayList<AppData> appDatas = new ArrayList<AppData>();

        ProcFileReader procFileReader = null;
        try {	//从文件里面获取内容信息
            procFileReader = new ProcFileReader(new FileInputStream(ifaceStatFile));

            while (procFileReader.hasMoreData()) {
                // Text.
                String ifaceName = procFileReader.nextString(); //网卡名字
                // Int.
                int active = procFileReader.nextInt();
                AppData appData = new AppData();
                // Long.
                procFileReader.nextLong();
                procFileReader.nextLong();
                procFileReader.nextLong();
                procFileReader.nextLong();
                long rbyte = procFileReader.nextLong();
                procFileReader.nextLong();
                long tbyte = procFileReader.nextLong();

                procFileReader.finishLine();


                // This uses the static CheckOsIntentService flag, not a parameter. The row has
                // already been consumed, so continue keeps the reader aligned.
                if (CheckOsIntentService.bIgnoreLoopbackTraffic && ifaceName.equals("lo")) {
                    //忽略本地回环接口的流量
                    continue;
                }

                if (active != 0) {
                    appData.currentDownloadByte = rbyte;
                    appData.currentUploadByte = tbyte;

                    appData.name = ifaceName;
                    appData.pacakgeName = ifaceName;

                    // Worked example: a stored 10000 and a current 12500 report 2500, and 12500
                    // becomes the new baseline. On the first sighting, the raw counter is stored
                    // and 0 is reported.
                    if (lastDownloadBytes.containsKey(ifaceName)) {
                        Long last = lastDownloadBytes.get(appData.pacakgeName);
                        Long newRxBytes = appData.currentDownloadByte - last;

                        lastDownloadBytes.put(appData.pacakgeName, appData.currentDownloadByte);
                        // A counter that went backwards, such as after a reset, reports 0, but its
                        // lower value still becomes the baseline.
                        if (newRxBytes < 0) {
                            appData.currentDownloadByte = 0;
                        } else {
                            appData.currentDownloadByte = newRxBytes;
                        }
                    } else {
                        lastDownloadBytes.put(appData.pacakgeName, appData.currentDownloadByte);
                        appData.currentDownloadByte = 0;
                    }

                    if (lastUploadBytes.containsKey(appData.pacakgeName)) {
                        Long last = lastUploadBytes.get(appData.pacakgeName);
                        Long newTxBytes = appData.currentUploadByte - last;
                        lastUploadBytes.put(appData.pacakgeName, appData.currentUploadByte);
                        if (newTxBytes < 0) {
                            appData.currentUploadByte = 0;
                        } else {
                            appData.currentUploadByte = newTxBytes;
                        }
                    } else {
                        lastUploadBytes.put(appData.pacakgeName, appData.currentUploadByte);
                        appData.currentUploadByte = 0;
                    }

                    // Normalizing after the baselines are stored keeps the tables in raw bytes.
                    appData.currentUploadByte = (long) (appData.currentUploadByte / normalizedFactor);
                    appData.currentDownloadByte = (long) (appData.currentDownloadByte / normalizedFactor);

                    appDatas.add(appData);
                }
            } // while
        } catch (FileNotFoundException e) {
            // On a failure, the rows parsed before it are still returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (procFileReader != null) {
                try {
                    procFileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return appDatas;
    }

    /**
     * 获取活动的APP 的流量
     */
    public static ArrayList<AppData> getActiveAppData(android.content.Context context) {
        // Returns one AppData per running process whose name has no ':'. Each carries its label
        // and the uid byte deltas since the previous call, keyed by process name.
        ArrayList<AppData> appDatas = new ArrayList<AppData>();
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }

        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        // 得到所有运行中的进程
        List<RunningAppProcessInfo> procInfo = activityManager.getRunningAppProcesses();

        for (RunningAppProcessInfo proc : procInfo) {
            AppData appData = new AppData();
            appData.pacakgeName = proc.processName;
            appData.name = proc.processName;

            // 名字中带有 ":" 号的进程不处理，比如"com.google.process.gapps:bg"
            if (!appData.pacakgeName.contains(":")) {
                try {
                    // The process name is looked up as a package. If it is not found, the process
                    // name stays as the label.
                    appData.name = packageManager.getApplicationLabel(
                            packageManager.getApplicationInfo(
                                    proc.processName,
                                    PackageManager.GET_META_DATA)).toString();

                } catch (NameNotFoundException e) {
                    appData.name = appData.pacakgeName;
                }

                // The counters are per uid, so every process sharing a uid sees that uid's whole
                // traffic.
                appData.currentDownloadByte = getDownloadByteByUid(proc.uid);
                appData.currentUploadByte = getUploadByteByUid(proc.uid);

                // Same delta rule as the interface path: 0 on the first sighting, and a negative
                // change is clamped to 0.
                if (lastDownloadBytes.containsKey(appData.pacakgeName)) {
                    Long last = lastDownloadBytes.get(appData.pacakgeName);
                    Long newRxBytes = appData.currentDownloadByte - last;

                    lastDownloadBytes.put(appData.pacakgeName, appData.currentDownloadByte);
                    if (newRxBytes < 0) {
                        appData.currentDownloadByte = 0;
                    } else {
                        appData.currentDownloadByte = newRxBytes;
                    }
                } else {
                    lastDownloadBytes.put(appData.pacakgeName, appData.currentDownloadByte);
                    appData.currentDownloadByte = 0;
                }

                if (lastUploadBytes.containsKey(appData.pacakgeName)) {
                    Long last = lastUploadBytes.get(appData.pacakgeName);
                    Long newTxBytes = appData.currentUploadByte - last;
                    lastUploadBytes.put(appData.pacakgeName, appData.currentUploadByte);
                    if (newTxBytes < 0) {
                        appData.currentUploadByte = 0;
                    } else {
                        appData.currentUploadByte = newTxBytes;
                    }
                } else {
                    lastUploadBytes.put(appData.pacakgeName, appData.currentUploadByte);
                    appData.currentUploadByte = 0;
                }

                appData.currentUploadByte = (long) (appData.currentUploadByte / normalizedFactor);
                appData.currentDownloadByte = (long) (appData.currentDownloadByte / normalizedFactor);

                appDatas.add(appData);
            }
        }

        return appDatas;
    }

    /**
     * 是由UID获取上传流量
     */
    public static long getUploadByteByUid(int uid) {
        // The platform value is kept unless it equals TrafficStats.UNSUPPORTED (-1); in that case
        // the Util fallback's value is returned as is.
        long upload = -1;

        upload = TrafficStats.getUidTxBytes(uid);

        if (upload == TrafficStats.UNSUPPORTED) {
            upload = Util.getUidTxBytesJava(uid);
        }

        return upload;
    }

    /**
     * 是由UID获取下载流量
     */
    public static long getDownloadByteByUid(int uid) {
        // Mirrors getUploadByteByUid for received bytes.
        long download = -1;

        download = TrafficStats.getUidRxBytes(uid);

        if (download == TrafficStats.UNSUPPORTED) {
            download = Util.getUidRxBytesJava(uid);
        }
        return download;
    }

    /**
     * 是否有任一可获取进程流量
     */
    public static boolean IsAnyProcessAdvancedTrafficSupported(android.content.Context context) {
        // Returns true as soon as one running process yields neither counter as -1. Returns false
        // when every process has a -1 or when the loop finds no process.
        boolean bSupport = false;

        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }

        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        List<RunningAppProcessInfo> procInfo = activityManager.getRunningAppProcesses();


        for (RunningAppProcessInfo proc : procInfo) {
            long upload = getUploadByteByUid(proc.uid);
            long download = getDownloadByteByUid(proc.uid);

            // One -1 marks only this process as unsupported; the search goes on.
            if (upload == TrafficStats.UNSUPPORTED || download == TrafficStats.UNSUPPORTED) {
                bSupport = false;
            } else {
                bSupport = true;
                break;
            }
        }

        return bSupport;
    }

    /**
     * 高级流量监控是否支持
     */
    public static boolean IsAdvancedTrafficSupported(android.content.Context context) {
        // Any exception thrown while probing is reported as unsupported instead of reaching the
        // caller.
        try {
            return IsAnyProcessAdvancedTrafficSupported(context);
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * 得到wifi level
     */
    public static String getWifiLevel(Context context) {
        // calculateSignalLevel with 5 levels buckets the RSSI into 0 to 4, shown after the wifi
        // label as "n/5". A disabled radio always shows "0/5".
        String level = "";
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        boolean wifiEnabled = wifiManager.isWifiEnabled();
        if (wifiEnabled) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int iLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
            level = context.getString(R.string.wifi) + ": " + iLevel + "/5";
        } else {
            level = context.getString(R.string.wifi) + ": 0/5";
        }

        return level;
    }

    /**
     * ping 指定的服务器来获取 延迟时间
     */
    public static String pingServer(Context context) {
        // Runs ping with one packet and blocks the calling thread until the process exits. It then
        // returns the ping label with the first "time=" value, or "" when the exit code is nonzero
        // or no line has a time.
        String sHost = "pinghost.example";
        String str = "";


        // 运行 ping 命令
        Runtime runtime = Runtime.getRuntime();

        // Ping 主机一次
        Process process = null;
        try {
            process = runtime
                    .exec("/system/bin/ping -c 1 " + sHost);
            // -c 1表示发一次包

            // 等待过程
            int mExitValue = process.waitFor();

            process.getOutputStream();


            // 进程执行成功时返回0
            if (mExitValue == 0) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    str = str + line + "\n";

                    // For example, "64 bytes from x: icmp_seq=1 ttl=57 time=12.3 ms" splits to
                    // "12.3 ms". That ends with "ms" and is returned trimmed after the ping label.
                    if (line.contains("time=")) {
                        String temp[] = line.split("time=");

                        if (temp.length > 1) {
                            String time = temp[1];
                            if (time.endsWith("ms")) {
                                time = time.trim();
                                return context.getString(R.string.ping) + ": " + time;
                            }
                        }
                    }
                }

                reader.close();


                // Output that never had a time line is discarded, so callers only get a result
                // with a time or "".
                if (!str.contains("time=")) {
                    // 有些时候有返回值，但是不含有time这个信息的情况
                    str = "";
                }
            } else {
                // Host不可达的时候，进程会返回另外一个错误的结果
                str = "";
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return str;
    }

    /**
     * 是否支持TrafficStats.getUidRxBytes(UID)等。使用已安装的其他应用来测试支持情况
     */
    public static boolean IsSupportDefaultTrafficStatsApiUidByApp(Context context) {
        // Walks installed packages other than this app, skipping those without a versionName or
        // basic info. The first app queried decides the result: -1 for both counters means false,
        // and any positive counter means true. Apps with zero traffic pass to the next. If no app
        // decides, or an Exception or Error is thrown, the result is false.
        boolean bSupport = false;
        try {
            List<PackageInfo> installedApps = context.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < installedApps.size(); i++) {
                PackageInfo packageInfo = installedApps.get(i);

                if (packageInfo.versionName == null) {    //没有版本名称的不考虑
                } else if (!packageInfo.packageName.equals(context.getPackageName())) {    //非本应用
                    AppBasicInfo appBasicInfo = Util.getAppBasicInfoWithoutIconAppName(context, packageInfo.packageName);
                    if (appBasicInfo == null) {    //找不到这个应用信息，不考虑
                    } else {
                        BasicUsageData bu = new BasicUsageData();
                        bu.downloadBytes = TrafficStats.getUidRxBytes(appBasicInfo.uid);
                        bu.uploadBytes = TrafficStats.getUidTxBytes(appBasicInfo.uid);
                        bu.packageName = packageInfo.packageName;

                        // Both -1 means the uid queries return UNSUPPORTED, so a single such app
                        // ends the search with false.
                        if (bu.downloadBytes == TrafficStats.UNSUPPORTED && bu.uploadBytes == TrafficStats.UNSUPPORTED) {    //没有流量信息
                            bSupport = false;
                            break;
                        } else {
                            if (bu.downloadBytes <= 0 && bu.uploadBytes <= 0) {    //没有流量，继续检查下一个应用

                            } else {    //有流量
                                bSupport = true;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            bSupport = false;
        } catch (Error e) {
            e.printStackTrace();
            bSupport = false;
        }

        return bSupport;
    }
}
