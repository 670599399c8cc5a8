package info.selmevia.taskmanager;

import android.Manifest;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LruCache;

/**
 * The main screen: the dashboard of eight boxes, and the way to the app's other screens.
 */
public class MainActivity extends IABActionBarMainActivity {
    public static final String MY_AD_UNIT_ID = "main-banner";

    public static final String[] EXTRACT_APK_PERMISSIONS_REQUIRED = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /** App icons and app infos by package name, shared by the lists of every screen. */
    public static LruCache<String, Drawable> drawableLruCache = new LruCache<>(100);
    public static LruCache<String, AppBasicInfo> appInfoCache = new LruCache<>(200);

    public static boolean bShowTopStrips = true;
    public static boolean bAndroid8 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static boolean bSupportCPUTemp;
    public static CPUTempFileData currentCPUTempFileData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // ==== start (issues 5, 10) ====
        CheckOsIntentService.checkCapability(this);
        registerNetReceivers(getApplicationContext());
        scheduleRegularJob(this);
    }

    // ==== screens of issues 3, 4, 8 ====

    public void showCPU() {
        startActivity(new android.content.Intent(this, CpuActivity.class));
    }

    public void showMemory() {
        startActivity(new android.content.Intent(this, MemoryActivity.class));
    }

    public void showFile() {
        startActivity(new android.content.Intent(this, FileActivity.class));
    }

    public void showStartup() {
        startActivity(new android.content.Intent(this, StartupActivity.class));
    }

    /** The process view: the running-process list on a screen of its own. */
    public void showProcessView() {
        startActivity(new android.content.Intent(this, ProcessViewActivity.class));
    }

    // ==== screens of issues 5, 6, 10 ====

    /** Registered once per process with the application context, so they outlive this screen. */
    private static NetworkChangeReceiver networkChangeReceiver;
    private static ScreenReceiver screenReceiver;

    /** Job id of the periodic check (CheckOsIntentService's work has another). */
    static final int REGULAR_JOB_ID = 1000;

    public void showNetwork() {
        android.content.Intent intent = new android.content.Intent();
        intent.setClass(this, NetworkActivity.class);
        startActivity(intent);
    }

    /** Opens the list of stored usage records. */
    public void showUsageRecords() {
        android.content.Intent intent = new android.content.Intent();
        intent.setClass(this, OsListActivity.class);
        startActivity(intent);
    }

    /**
     * Connectivity changes and the screen turning on or off reach only receivers registered at
     * run time.
     */
    static void registerNetReceivers(android.content.Context context) {
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver();
            context.registerReceiver(networkChangeReceiver,
                    new android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        }
        if (screenReceiver == null) {
            screenReceiver = new ScreenReceiver();
            android.content.IntentFilter filter =
                    new android.content.IntentFilter(android.content.Intent.ACTION_SCREEN_OFF);
            filter.addAction(android.content.Intent.ACTION_SCREEN_ON);
            context.registerReceiver(screenReceiver, filter);
        }
    }

    /** Schedules RegularJobService every hour, unless it is scheduled already. */
    static void scheduleRegularJob(android.content.Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        android.app.job.JobScheduler scheduler = (android.app.job.JobScheduler)
                context.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
        for (android.app.job.JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == REGULAR_JOB_ID) return;
        }
        scheduler.schedule(new android.app.job.JobInfo.Builder(REGULAR_JOB_ID,
                new android.content.ComponentName(context, RegularJobService.class))
                .setPeriodic(android.app.AlarmManager.INTERVAL_HOUR).build());
    }

    /**
     * Adds one usage record with the device's current traffic counters, interface totals and
     * battery state, keeps the time of this collection and drops records older than seven days.
     */
    public static void collectSystemInfo(android.content.Context context) {
        java.util.Date now = new java.util.Date();
        DataOs os = new DataOs();
        os.setTotaltxbytenum(android.net.TrafficStats.getTotalTxBytes());
        os.setTotalrxbytenum(android.net.TrafficStats.getTotalRxBytes());
        os.setMobiletxbytenum(android.net.TrafficStats.getMobileTxBytes());
        os.setMobilerxbytenum(android.net.TrafficStats.getMobileRxBytes());

        // "name:received/sent" per active interface, separated by ';'
        StringBuilder interfaces = new StringBuilder();
        for (InterfaceData data : InterfaceStatParser.getActiveIfData(context)) {
            if (interfaces.length() > 0) interfaces.append(';');
            interfaces.append(data.name).append(':').append(data.downloadByte).append('/')
                    .append(data.uploadByte);
        }
        os.setInterfacebreakdownbytestr(interfaces.toString());

        // the battery's last (sticky) broadcast
        android.content.Intent battery = context.getApplicationContext().registerReceiver(null,
                new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            os.setBatterylevelnum(battery.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, 0));
            os.setBatterytempnum(battery.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, 0));
            os.setBatteryvoltagenum(battery.getIntExtra(android.os.BatteryManager.EXTRA_VOLTAGE, 0));
        }
        os.setDaysig(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));

        DBHelperOs dbHelper = new DBHelperOs(context);
        dbHelper.addOsRecord(os);
        PrefsUtil.getDefault(context).setLastCollectInfoTimeNum(now.getTime());
        dbHelper.deleteOutdateRecord(context);
        dbHelper.close();
    }

    // ==== screens of issues 7, 11, 12 ====
    /** Request code of the settings screen, which answers RESULT_OK when a setting changed. */
    public static final int REQUEST_SETTINGS = 12;

    public void showBattery() {
        startActivity(new android.content.Intent(this, BatteryActivity.class));
    }

    public void showSensor() {
        startActivity(new android.content.Intent(this, SensorActivity.class));
    }

    public void showThermal() {
        startActivity(new android.content.Intent(this, ThermalActivity.class));
    }

    public void showLogcat() {
        startActivity(new android.content.Intent(this, LogcatActivity.class));
    }

    public void showDumpsys() {
        startActivity(new android.content.Intent(this, DumpsysActivity.class));
    }

    public void showSettings() {
        startActivityForResult(new android.content.Intent(this, AppPreferenceActivity.class), REQUEST_SETTINGS);
    }

    public void showAbout() {
        startActivity(new android.content.Intent(this, AboutActivity.class));
    }
}
