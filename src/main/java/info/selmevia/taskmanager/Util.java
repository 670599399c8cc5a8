package info.selmevia.taskmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Shared helpers of the app: Android version checks, dialogs, app lookups and actions, sizes and
 * the purchase signature check.
 */
public class Util {

    /** Row colours of the memory and frequency bars, loaded from R.array.themeBgColorArray. */
    public static String[] themeBgColorArray;

    public static boolean IsAndroid44OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean IsAndroid6OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean IsAndroid7OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean IsAndroid8OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Genymotion's images name themselves in the build's manufacturer or product. */
    public static boolean IsGenymotionEmulator() {
        return Build.MANUFACTURER.contains("Genymotion") || Build.PRODUCT.contains("vbox86p");
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean IsPortrait(Context context) {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean IsPortraitMode(Context context) {
        return IsPortrait(context);
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    public static int getScreenHeightDp(Context context) {
        return context.getResources().getConfiguration().screenHeightDp;
    }

    public static float dp2Pixel(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static void setTheme(Context context, Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }

    public static int getThemeColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorPrimary);
    }

    public static int getStripColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorPrimaryDark);
    }

    /**
     * Counts the calls for one ad place; the banner of that place is shown from the times-th call
     * on.
     */
    public static boolean IsTimeToShowAd(int times, Context context) {
        String key = "sp_ad_place_count_" + context.getClass().getSimpleName();
        int count = PrefsUtil.getPrefs(context).getInt(key, 0) + 1;
        PrefsUtil.putInt(context, key, count);
        return count >= times;
    }

    public static void showOkCancelDialog(Context context, String title, String message, String ok,
            String cancel, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(ok, okListener).setNegativeButton(cancel, cancelListener).show();
    }

    /** Makes the text view an underlined link that opens url in a browser. */
    public static void setUnderlineLink(TextView textView, final String url, final Context context) {
        if (textView == null) return;
        SpannableString content = new SpannableString(textView.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textView.setText(content);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** A tap on the view explains it: a dialog titled label that shows message. */
    public static void setMessage(TextView textView, final String label, final String message,
            final Context context) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context).setTitle(label).setMessage(message.trim())
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    public static long getAppInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return System.currentTimeMillis();
        }
    }

    /** Whole days between the two dates, whichever comes first. */
    public static long getDayDiffStartEnd(Date start, Date end) {
        return TimeUnit.MILLISECONDS.toDays(Math.abs(start.getTime() - end.getTime()));
    }

    /**
     * Checks a purchase's JSON against its signature with the store's RSA public key (base64 of
     * its X.509 encoding). An empty key, data or signature never passes.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (base64PublicKey == null || base64PublicKey.isEmpty() || signedData == null
                || signedData.isEmpty() || signature == null || signature.isEmpty()) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean android5AppUsageEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    // ---- apps: lookups and the app popup's actions ----

    public static boolean appInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {
            return ContextCompat.getDrawable(context, R.drawable.ic_launcher);
        }
    }

    public static String getAppName(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (Exception e) {
            return packageName;
        }
    }

    /** Package, label, uid and system flag of an installed app; null when it is not installed. */
    public static AppBasicInfo getAppBasicInfoWithoutIcon(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            AppBasicInfo info = new AppBasicInfo();
            info.pkname = packageName;
            info.appname = pm.getApplicationLabel(ai).toString();
            info.uid = ai.uid;
            info.bSystemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    public static void showAppInfo(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        startInNewTask(context, intent);
    }

    /** Starts the intent's screen from any context; a device without one leaves it unopened. */
    private static void startInNewTask(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void uninstallApp(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
        startInNewTask(context, intent);
    }

    /** An app may only ask the system to kill another app's background processes. */
    public static void forceStop(Context context, String packageName) {
        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses(packageName);
    }

    // ---- sizes and durations ----

    /** Bytes in B, KB, MB or GB (1024 based) with the given number of decimals. */
    public static String formatFileSize(long size, int decimals) {
        return formatFileSizeInBase(size, decimals, 1024);
    }

    private static String formatFileSizeInBase(long size, int decimals, int base) {
        String[] units = { "B", "KB", "MB", "GB", "TB" };
        double value = size;
        int unit = 0;
        while (Math.abs(value) >= base && unit < units.length - 1) {
            value /= base;
            unit++;
        }
        return String.format(Locale.US, "%." + decimals + "f %s", value, units[unit]);
    }

    /** Seconds as "1d 02:03:04", the days left out when zero. */
    public static String formatDuration(long seconds) {
        long days = seconds / 86400;
        String time = String.format(Locale.US, "%02d:%02d:%02d", (seconds % 86400) / 3600,
                (seconds % 3600) / 60, seconds % 60);
        return days > 0 ? days + "d " + time : time;
    }

    /** The locale's short date pattern with the year and its separators taken out. */
    public static java.text.DateFormat getShortDateInstanceWithoutYears(Locale locale) {
        java.text.SimpleDateFormat format = (java.text.SimpleDateFormat)
                java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, locale);
        format.applyPattern(format.toPattern().replaceAll("[^\\p{Alpha}']*y+[^\\p{Alpha}']*", ""));
        return format;
    }

    /** A darker shade of the colour, for text drawn on its pale variant. */
    public static int getDisplayColorFromColor(int color) {
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return android.graphics.Color.HSVToColor(android.graphics.Color.alpha(color), hsv);
    }

    public static void copyFile(java.io.FileInputStream from, java.io.FileOutputStream to)
            throws java.io.IOException {
        java.nio.channels.FileChannel src = from.getChannel();
        java.nio.channels.FileChannel dst = to.getChannel();
        try {
            src.transferTo(0, src.size(), dst);
        } finally {
            src.close();
            dst.close();
        }
    }

    // ---- thermal sensors ----

    /** The kernel's folder of thermal zones. */
    static String thermalDir = "/sys/class/thermal";

    /** Every thermal zone's temperature file, in zone order. */
    public static java.util.ArrayList<CPUTempFileData> getThermalPathList() {
        java.util.ArrayList<CPUTempFileData> list = new java.util.ArrayList<>();
        java.io.File[] zones = new java.io.File(thermalDir).listFiles();
        if (zones == null) return list;
        java.util.Arrays.sort(zones);
        for (java.io.File zone : zones) {
            if (!zone.getName().startsWith("thermal_zone")) continue;
            CPUTempFileData data = new CPUTempFileData();
            data.path = new java.io.File(zone, "temp").getPath();
            data.bExist = new java.io.File(data.path).exists();
            list.add(data);
        }
        return list;
    }

    /** The sensor's name: the zone's type file, else the folder's name. */
    public static String getThermalPathName(String path) {
        java.io.File folder = new java.io.File(path).getParentFile();
        String type = readFirstLine(new java.io.File(folder, "type"));
        return type == null || type.isEmpty() ? folder.getName() : type;
    }

    /**
     * The reading in whole degrees Celsius, millidegrees and decidegrees scaled down; -99999 when
     * the file can't be read as a number.
     */
    public static int parseCPUTempByPath(String path) {
        try {
            double value = Double.parseDouble(readFirstLine(new java.io.File(path)));
            if (Math.abs(value) >= 1000) value /= 1000;
            else if (Math.abs(value) >= 200) value /= 10;
            return (int) Math.round(value);
        } catch (Exception e) {
            return -99999;
        }
    }

    /** The CPU's sensor: the first readable zone named for the CPU, else the first readable one. */
    public static CPUTempFileData getCPUTempDataFile() {
        CPUTempFileData first = null;
        for (CPUTempFileData data : getThermalPathList()) {
            if (parseCPUTempByPath(data.path) == -99999) continue;
            String name = getThermalPathName(data.path).toLowerCase(Locale.US);
            if (name.contains("cpu") || name.contains("pkg")) return data;
            if (first == null) first = data;
        }
        return first;
    }

    /** The CPU's temperature from the sensor that CpuFragment found; -99999 without one. */
    public static int getCPUTemp() {
        CPUTempFileData data = MainActivity.currentCPUTempFileData;
        return data == null ? -99999 : parseCPUTempByPath(data.path);
    }

    static String readFirstLine(java.io.File file) {
        try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(file))) {
            String line = reader.readLine();
            return line == null ? null : line.trim();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    // ---- CPU usage ----

    public static double readCheapCPUUsage(int sampleMillis) throws InterruptedException {
        return readCheapCPUUsage(sampleMillis, null);
    }

    /**
     * The busy share, in percent, of all CPU time between two reads of the "cpu" line of a
     * /proc/stat file (statPath, /proc/stat when null) taken sampleMillis apart; 0 when the file
     * can't be read.
     */
    public static double readCheapCPUUsage(int sampleMillis, String statPath) throws InterruptedException {
        String path = statPath == null ? "/proc/stat" : statPath;
        long[] first = readCpuStatTimes(path);
        Thread.sleep(sampleMillis);
        long[] second = readCpuStatTimes(path);
        if (first == null || second == null) return 0;
        long total = second[0] - first[0];
        long idle = second[1] - first[1];
        return total <= 0 ? 0 : (total - idle) * 100D / total;
    }

    /**
     * Total and idle (idle plus iowait) times of the "cpu" line: user, nice, system, idle, iowait,
     * irq, softirq and steal (the guest times after them are already in user and nice); null when
     * the line can't be read.
     */
    static long[] readCpuStatTimes(String path) {
        try {
            String line = readFirstLine(new java.io.File(path));
            if (line == null || !line.startsWith("cpu ")) return null;
            String[] fields = line.split("\\s+");
            long total = 0;
            for (int i = 1; i < fields.length && i <= 8; i++) {
                total += Long.parseLong(fields[i]);
            }
            long idle = Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
            return new long[] { total, idle };
        } catch (Exception e) {
            return null;
        }
    }

    // ---- processes from top ----

    /** One frame of top in batch mode, options that Android's toybox and procps both take. */
    static final String[] TOP_SHORT_COMMAND = { "top", "-b", "-n", "1" };
    /** Two frames one second apart: the second frame's CPU shares cover that second. */
    static final String[] TOP_LONG_COMMAND = { "top", "-b", "-n", "2", "-d", "1" };

    public static java.util.ArrayList<TopData> execTopShortCommand() {
        return execTop(TOP_SHORT_COMMAND);
    }

    public static java.util.ArrayList<TopData> execTopLongCommand() {
        return execTop(TOP_LONG_COMMAND);
    }

    /** The processes of one frame, for a table from pid to process name. */
    public static java.util.ArrayList<TopData> execTopCommand4PidHash() {
        return execTop(TOP_SHORT_COMMAND);
    }

    static java.util.ArrayList<TopData> execTop(String[] command) {
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            // Both tops cut their lines at the width that COLUMNS gives, which would cut names.
            builder.environment().put("COLUMNS", "512");
            java.lang.Process process = builder.start();
            try (java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(process.getInputStream()))) {
                return parseTop(reader);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new java.util.ArrayList<TopData>();
        }
    }

    /**
     * The process rows of top's last frame. Columns are found by the names in the header line
     * that starts with PID (procps: PID USER PR NI VIRT RES SHR S %CPU %MEM TIME+ COMMAND;
     * toybox: the same with ARGS and the joined name S[%CPU]; older Android tops: PID PR CPU% S
     * #THR VSS RSS PCY UID Name), and the name is the rest of the line from the last column. A
     * header starts a new frame. The CPU share is rounded to a whole "N%"; pcy is empty and thread
     * 0 where top shows no such column.
     */
    static java.util.ArrayList<TopData> parseTop(java.io.BufferedReader reader) throws java.io.IOException {
        java.util.ArrayList<TopData> list = new java.util.ArrayList<TopData>();
        java.util.ArrayList<String> columns = null;
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.trim().split("\\s+");
            if (fields[0].equals("PID")) {
                columns = new java.util.ArrayList<String>();
                for (String name : fields) {
                    if (name.equals("S[%CPU]")) {
                        columns.add("S");
                        columns.add("%CPU");
                    } else {
                        columns.add(name);
                    }
                }
                list = new java.util.ArrayList<TopData>();
                continue;
            }
            if (columns == null || !fields[0].matches("\\d+") || fields.length < columns.size()) {
                continue;
            }
            TopData data = new TopData();
            data.pcy = "";
            for (int i = 0; i != columns.size(); i++) {
                String column = columns.get(i);
                String value = fields[i];
                if (i == columns.size() - 1) {
                    StringBuilder name = new StringBuilder(value);
                    for (int j = i + 1; j < fields.length; j++) name.append(' ').append(fields[j]);
                    data.pkname = name.toString();
                } else if (column.equals("PID")) {
                    data.pid = Integer.parseInt(value);
                } else if (column.equals("USER") || column.equals("UID")) {
                    data.uid = value;
                } else if (column.equals("PR")) {
                    data.pr = parseIntOrZero(value);
                } else if (column.equals("S")) {
                    data.state = value;
                } else if (column.equals("%CPU") || column.equals("CPU%")) {
                    double cpu = Double.parseDouble(value.replace("%", "").replace(',', '.'));
                    data.cpuPercent = Math.round(cpu) + "%";
                } else if (column.equals("VIRT") || column.equals("VSS")) {
                    data.vss = value;
                } else if (column.equals("RES") || column.equals("RSS")) {
                    data.rss = value;
                } else if (column.equals("PCY")) {
                    data.pcy = value;
                } else if (column.equals("#THR") || column.equals("THR") || column.equals("nTH")) {
                    data.thread = parseIntOrZero(value);
                }
            }
            list.add(data);
        }
        return list;
    }

    static int parseIntOrZero(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- memory ----

    public static final String[] MEMINFO_CMD = { "cat", "/proc/meminfo" };

    /**
     * The command's "Name: value" lines, as in /proc/meminfo, keyed by name; each value as
     * written, e.g. "24683768 kB". Empty when the command can't be run.
     */
    public static java.util.Hashtable<String, String> execMemInfo(String[] command) {
        java.util.Hashtable<String, String> table = new java.util.Hashtable<String, String>();
        try {
            java.lang.Process process = Runtime.getRuntime().exec(command);
            try (java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        table.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    /** MemTotal of /proc/meminfo in bytes; 0 when it can't be read. */
    public static long getTotalRAMByte() {
        try {
            return Long.parseLong(execMemInfo(MEMINFO_CMD).get("MemTotal").replace("kB", "").trim()) * 1024L;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The process's total PSS in kB as ActivityManager reports it, else the Pss line of
     * /proc/<pid>/smaps_rollup; 0 when neither can be read.
     */
    public static long getMemoryByPid(Context context, int pid) {
        try {
            android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            android.os.Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[] { pid });
            if (infos != null && infos.length > 0 && infos[0].getTotalPss() > 0) {
                return infos[0].getTotalPss();
            }
        } catch (Exception e) {
            // read from /proc below
        }
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.FileReader("/proc/" + pid + "/smaps_rollup"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Pss:")) {
                    return Long.parseLong(line.substring(4).replace("kB", "").trim());
                }
            }
        } catch (Exception e) {
            // not readable
        }
        return 0;
    }

    // ---- storage ----

    /** Bytes with two decimals in B, KB, MB, GB or TB. */
    public static String formatSize(long size) {
        return formatFileSize(size, 2);
    }

    public static boolean externalMemoryAvailable() {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    /** External storage that is emulated on the internal storage's space. */
    public static boolean IsInternalExternalTheSame() {
        return android.os.Environment.isExternalStorageEmulated();
    }

    /** The data directory, or where it is missing the nearest folder above it: the file system it is on. */
    static java.io.File getInternalStorageDirectory() {
        java.io.File dir = android.os.Environment.getDataDirectory();
        while (!dir.exists() && dir.getParentFile() != null) {
            dir = dir.getParentFile();
        }
        return dir;
    }

    public static long getTotalInternalMemoryLong() {
        return getInternalStorageDirectory().getTotalSpace();
    }

    public static long getAvailableInternalMemoryLong() {
        return getInternalStorageDirectory().getUsableSpace();
    }

    /** 0 when no external storage is mounted. */
    public static long getTotalExternalMemoryLong() {
        return externalMemoryAvailable() ? android.os.Environment.getExternalStorageDirectory().getTotalSpace() : 0;
    }

    /** 0 when no external storage is mounted. */
    public static long getAvailableExternalMemoryLong() {
        return externalMemoryAvailable() ? android.os.Environment.getExternalStorageDirectory().getUsableSpace() : 0;
    }

    public static String getTotalInternalMemorySize() {
        return formatSize(getTotalInternalMemoryLong());
    }

    public static String getAvailableInternalMemorySize() {
        return formatSize(getAvailableInternalMemoryLong());
    }

    public static String getTotalExternalMemorySize() {
        return formatSize(getTotalExternalMemoryLong());
    }

    public static String getAvailableExternalMemorySize() {
        return formatSize(getAvailableExternalMemoryLong());
    }

    /** The free share of the internal storage, e.g. "45%". */
    public static String getTotalInternalMemoryPercent() {
        return formatPercent(getAvailableInternalMemoryLong(), getTotalInternalMemoryLong());
    }

    /** The free share of the external storage, e.g. "45%". */
    public static String getTotalExternalMemoryPercent() {
        return formatPercent(getAvailableExternalMemoryLong(), getTotalExternalMemoryLong());
    }

    static String formatPercent(long part, long whole) {
        return whole <= 0 ? "-" : String.format(Locale.US, "%.0f%%", part * 100D / whole);
    }

    // ---- installed and startup apps ----

    public static AppsInstalledData getInstalledAppsData(Context context) {
        AppsInstalledData data = new AppsInstalledData();
        java.util.List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
        data.numberOfInstalledApps = apps.size();
        for (ApplicationInfo ai : apps) {
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                data.numberOfSysApps++;
            } else {
                data.numberOfUserInstalledApps++;
            }
        }
        return data;
    }

    /**
     * The apps with a receiver of the boot broadcast, each once, by package name; system apps only
     * when includeSystemApps.
     */
    public static java.util.ArrayList<StartupData> getStartupAppsList(Context context, boolean includeSystemApps) {
        java.util.TreeSet<String> packages = new java.util.TreeSet<String>();
        for (android.content.pm.ResolveInfo ri : context.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED), 0)) {
            if (!includeSystemApps && (ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            packages.add(ri.activityInfo.packageName);
        }
        java.util.ArrayList<StartupData> list = new java.util.ArrayList<StartupData>();
        for (String packageName : packages) {
            StartupData data = new StartupData();
            data.packageName = packageName;
            list.add(data);
        }
        return list;
    }

    /** The startup apps counted as system and user apps. */
    public static StartupSummaryData getStartupAppsData(Context context) {
        StartupSummaryData summary = new StartupSummaryData();
        for (StartupData data : getStartupAppsList(context, true)) {
            AppBasicInfo info = getAppBasicInfoWithoutIcon(context, data.packageName);
            if (info != null && info.bSystemApp) {
                summary.sysAppCount++;
            } else {
                summary.userAppCount++;
            }
        }
        return summary;
    }

    /** The app name of the running app process with this pid, else the pid as text. */
    public static String getAppName(Context context, long pid) {
        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        java.util.List<android.app.ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (android.app.ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) return getAppName(context, process.processName);
            }
        }
        return String.valueOf(pid);
    }

    // ---- extracting an APK ----

    /** The app's folder on external storage, where extracted APKs go. */
    static java.io.File getAppSDDirectory() {
        return new java.io.File(android.os.Environment.getExternalStorageDirectory(), "TaskManager");
    }

    /** Whether the app's folder on external storage is there, made first when create. */
    public static boolean IsAppSDDirectoryReady(boolean create) {
        if (!externalMemoryAvailable()) return false;
        java.io.File dir = getAppSDDirectory();
        if (create && !dir.exists()) {
            dir.mkdirs();
        }
        return dir.isDirectory();
    }

    /** Whether the package's APK file can be read. */
    public static boolean canExtractApk(Context context, String packageName) {
        try {
            java.io.File apk = new java.io.File(context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir);
            return apk.isFile() && apk.canRead();
        } catch (Exception e) {
            return false;
        }
    }

    /** Copies the package's APK into the app's folder as <package>.apk and tells where. */
    public static void extractApk(Context context, String packageName) {
        try {
            String sourceDir = context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
            IsAppSDDirectoryReady(true);
            java.io.File target = new java.io.File(getAppSDDirectory(), packageName + ".apk");
            copyFile(new java.io.FileInputStream(sourceDir), new java.io.FileOutputStream(target));
            android.widget.Toast.makeText(context, context.getString(R.string.apk_extracted_to, target.getPath()),
                    android.widget.Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            android.widget.Toast.makeText(context, context.getString(R.string.apk_extract_failed),
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }


    // ---- network, traffic history, usage records ----

    /** Bytes in B, KB, MB or GB (1000 based) with the given number of decimals. */
    public static String formatFileSize1000(long size, int decimals) {
        return formatFileSizeInBase(size, decimals, 1000);
    }

    /** Bytes sent by the uid as its /proc/uid_stat counter gives them; -1 when unreadable. */
    public static long getUidTxBytesJava(int uid) {
        return readUidStat(uid, "tcp_snd");
    }

    /** Bytes received by the uid as its /proc/uid_stat counter gives them; -1 when unreadable. */
    public static long getUidRxBytesJava(int uid) {
        return readUidStat(uid, "tcp_rcv");
    }

    private static long readUidStat(int uid, String name) {
        try {
            return Long.parseLong(readFirstLine(new java.io.File("/proc/uid_stat/" + uid, name)));
        } catch (Exception e) {
            return android.net.TrafficStats.UNSUPPORTED;
        }
    }

    /** The first address of an interface that is up and not loopback (IPv4 or IPv6); "" if none. */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (java.net.NetworkInterface intf : java.util.Collections.list(
                    java.net.NetworkInterface.getNetworkInterfaces())) {
                if (!intf.isUp() || intf.isLoopback()) continue;
                for (java.net.InetAddress addr : java.util.Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    boolean isIPv4 = addr instanceof java.net.Inet4Address;
                    if (useIPv4 == isIPv4) {
                        String host = addr.getHostAddress();
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** Whether the SIM cards can be told apart: one subscriber id per subscription (Android 7+). */
    public static boolean IsSupportDualSim() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * The active SIM cards: code is the slot, name the card's subscriber id, label its display
     * name and detail its carrier. Empty without dual SIM support, the phone permission or cards.
     */
    @android.annotation.SuppressLint({"MissingPermission", "HardwareIds", "NewApi"})
    public static SimCardInfo[] getSubscriberIDArray(Context context) {
        java.util.ArrayList<SimCardInfo> cards = new java.util.ArrayList<>();
        try {
            if (IsSupportDualSim() && PermissionUtil.hasPermissions(context,
                    android.Manifest.permission.READ_PHONE_STATE)) {
                android.telephony.SubscriptionManager subscriptionManager =
                        context.getSystemService(android.telephony.SubscriptionManager.class);
                android.telephony.TelephonyManager telephonyManager = (android.telephony.TelephonyManager)
                        context.getSystemService(Context.TELEPHONY_SERVICE);
                java.util.List<android.telephony.SubscriptionInfo> list =
                        subscriptionManager.getActiveSubscriptionInfoList();
                if (list != null) {
                    for (android.telephony.SubscriptionInfo info : list) {
                        SimCardInfo card = new SimCardInfo();
                        card.code = info.getSimSlotIndex();
                        String id = telephonyManager.createForSubscriptionId(info.getSubscriptionId())
                                .getSubscriberId();
                        card.name = id == null ? "" : id;
                        card.label = info.getDisplayName() == null ? "" : info.getDisplayName().toString();
                        card.detail = info.getCarrierName() == null ? "" : info.getCarrierName().toString();
                        cards.add(card);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cards.toArray(new SimCardInfo[0]);
    }

    /** Package, uid and system flag without the (slower) label; null when not installed. */
    public static AppBasicInfo getAppBasicInfoWithoutIconAppName(Context context, String packageName) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            AppBasicInfo info = new AppBasicInfo();
            info.pkname = packageName;
            info.uid = ai.uid;
            info.bSystemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /** getAppBasicInfoWithoutIcon with the app's icon; null when not installed. */
    public static AppBasicInfo getAppBasicInfo_with_icon(Context context, String packageName) {
        AppBasicInfo info = getAppBasicInfoWithoutIcon(context, packageName);
        if (info != null) {
            info.drawable = getAppIcon(context, packageName);
        }
        return info;
    }

    /** The app's uid; -1 when not installed. */
    public static int getAppUid(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean IsSystemApps(Context context, String packageName) {
        try {
            return (context.getPackageManager().getApplicationInfo(packageName, 0).flags
                    & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** The package's activities, services, target SDK and permissions; null when not installed. */
    public static AppWatchData getPackageAppWatchData(Context context, String packageName) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
            AppWatchData data = new AppWatchData();
            data.activities = pi.activities;
            data.services = pi.services;
            data.activityLength = pi.activities == null ? 0 : pi.activities.length;
            data.serviceLength = pi.services == null ? 0 : pi.services.length;
            data.targetSdkVersion = pi.applicationInfo == null ? 0 : pi.applicationInfo.targetSdkVersion;
            data.requestedPermissions = pi.requestedPermissions;
            data.requestedPermissionsFlags = pi.requestedPermissionsFlags;
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Underlines the view's text (it stays underlined when the text changes), as a link. */
    public static void UnderlineNumberTextView(TextView textView) {
        if (textView == null) return;
        textView.setPaintFlags(textView.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
    }

    public static void removeUnderlineNumberTextView(TextView textView) {
        if (textView == null) return;
        textView.setPaintFlags(textView.getPaintFlags() & ~android.graphics.Paint.UNDERLINE_TEXT_FLAG);
    }

    public static void showOkDialog(Context context, String title, String message, String ok,
            DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(ok, okListener).show();
    }

    /**
     * Shows the view in a dialog that only its OK button closes (no cancel button, back or touch
     * outside); OK runs onOk.
     */
    public static AlertDialog showOkDialogWithView_noCancel(Context context, String title, String ok,
            String cancel, final Runnable onOk, View view) {
        return new AlertDialog.Builder(context).setTitle(title).setView(view).setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onOk != null) onOk.run();
                    }
                }).show();
    }

    /** Parses the "yyyy-MM-dd HH:mm:ss" dates that DBHelperOs writes. */
    public static Date stringToDate(String s) throws java.text.ParseException {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
    }

    /** Sends the app to the back by bringing the home screen to the front. */
    public static void sendMainActivityToBack(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startInNewTask(context, intent);
    }

    // ---- battery, sensors, thermal, logcat, dumpsys, settings, about ----

    /** The package that runs under the uid; the uid as text when no package has it. */
    public static String getPkname(Context context, long uid) {
        String[] packages = context.getPackageManager().getPackagesForUid((int) uid);
        return packages == null || packages.length == 0 ? String.valueOf(uid) : packages[0];
    }

    public static void hideKeyboard(Context context, View view) {
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Makes the text view an underlined link that shows message under title in a popup. */
    public static void setPopupMessage(TextView textView, final String title, final String message,
            final Context context, final int fontSize) {
        SpannableString content = new SpannableString(textView.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textView.setText(content);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView messageView = new TextView(context);
                messageView.setText(message);
                messageView.setTextSize(fontSize);
                int padding = (int) dp2Pixel(context, 16);
                messageView.setPadding(padding, padding, padding, padding);
                android.widget.ScrollView scrollView = new android.widget.ScrollView(context);
                scrollView.addView(messageView);
                new AlertDialog.Builder(context).setTitle(title).setView(scrollView)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    /** A dialog of single choices with the selected one checked; the listeners read the choice from its list. */
    public static void showOkCancelDialogWithSingleChoiceWithSelected(Context context, String title,
            String ok, String cancel, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener, String[] items, int selected) {
        new AlertDialog.Builder(context).setTitle(title).setSingleChoiceItems(items, selected, null)
                .setPositiveButton(ok, okListener).setNegativeButton(cancel, cancelListener).show();
    }

    public static void showOkCancelDialogWithSingleChoiceWithSelected(Context context, String title,
            String ok, String cancel, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener, java.util.List<String> items, int selected) {
        showOkCancelDialogWithSingleChoiceWithSelected(context, title, ok, cancel, okListener,
                cancelListener, items.toArray(new String[0]), selected);
    }

    // ---- Drive ----

    public static boolean IsFileExists(String fileFullName) {
        return new java.io.File(fileFullName).exists();
    }

    // ---- main screen ----

    /** A short buzz for a tap on a box. */
    public static void vibrate(Context context) {
        android.os.Vibrator vibrator = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(30);
    }

    /** A transfer rate's bytes in B, KB or MB (1024 based), one decimal from KB on. */
    public static String formatSizeNet(long bytes) {
        return formatFileSize(bytes, bytes < 1024 ? 0 : 1);
    }
}
