/*
 * Runs the main screen and starts the app's background work. onCreate first looks up the CPU
 * temperature file, adds the dashboard fragment on a fresh start, and builds the drawer. It then
 * sets the capability flags, registers the run-time receivers and schedules the hourly job; the
 * last two are guarded, so repeated calls add nothing. The show methods each start another screen,
 * and settings are opened for a result so that a changed setting recreates this activity. The
 * static caches, the flags and collectSystemInfo are shared with the rest of the process,
 * including CheckOsIntentService, which calls collectSystemInfo for each record.
 */
package info.selmevia.taskmanager;

import android.Manifest;
import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The main screen: the dashboard of eight boxes, and the way to the app's other screens.
 */
public class MainActivity extends IABActionBarMainActivity {
    public static final String MY_AD_UNIT_ID = "main-banner";

    public static final String[] EXTRACT_APK_PERMISSIONS_REQUIRED = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /** App icons and app infos by package name, shared by the lists of every screen. */
    public static LruCache<String, Drawable> drawableLruCache = new LruCache<>(100);
    /**
     * With the int constructor, each entry counts as 1, so the caches hold up to 100 icons and 200
     * infos and evict the least recently used entries past that.
     */
    public static LruCache<String, AppBasicInfo> appInfoCache = new LruCache<>(200);

    /**
     * Static, so every screen in the process reads the same values. bAndroid8 is fixed once, when
     * the class loads.
     */
    public static boolean bShowTopStrips = true;
    public static boolean bAndroid8 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static boolean bSupportCPUTemp;
    public static CPUTempFileData currentCPUTempFileData;

    /**
     * Kept so that onOptionsItemSelected can hand it the home button taps.
     */
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The dashboard's thermal or startup box follows the CPU temperature file found here.
        CpuFragment.refreshCpuTempDataFile();
        // After a recreation, the fragment manager restores the dashboard itself, and adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mainContainer, EightboxFragment.newInstance()).commit();
        }
        setUpDrawer();
        // Runs before any screen that reads the capability flags can be opened from here.
        CheckOsIntentService.checkCapability(this);
        // The application context is passed so the receivers are not tied to this activity's
        // lifetime.
        registerNetReceivers(getApplicationContext());
        scheduleRegularJob(this);
    }

    /** The drawer lists the screens that no box opens. */
    private void setUpDrawer() {
        final DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
        // As a drawer listener, the toggle animates the home icon as the drawer slides. syncState
        // then matches the icon to the drawer's current open state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();

        // The order of these items is the position that onItemClick switches on. Reordering,
        // adding or removing an item needs the same change in that switch.
        final ArrayList<DrawerData> items = new ArrayList<>();
        items.add(drawerItem(R.string.settings, R.drawable.ic_action_settings));
        items.add(drawerItem(R.string.processview, R.drawable.ic_action_process));
        items.add(drawerItem(R.string.logcat, R.drawable.ic_action_logcat));
        items.add(drawerItem(R.string.dumpsys, R.drawable.ic_action_dumpsys));
        items.add(drawerItem(R.string.usage_records, R.drawable.ic_action_usage));
        items.add(drawerItem(R.string.upgrade, R.drawable.ic_action_upgrade));
        items.add(drawerItem(R.string.about, R.drawable.ic_action_about));

        ListView drawerList = findViewById(R.id.lvDrawer);
        // The resource id is 0 because getView inflates drawer_list_row itself. Recycled rows are
        // reused, but their child views are looked up on every bind.
        drawerList.setAdapter(new ArrayAdapter<DrawerData>(this, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_row, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.tvName)).setText(items.get(position).name);
                ((ImageView) convertView.findViewById(R.id.image)).setImageResource(items.get(position).imageResID);
                return convertView;
            }
        });
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes first, so it is already shut when the user comes back to this
                // screen.
                drawerLayout.closeDrawers();
                switch (position) {
                    case 0: showSettings(); break;
                    case 1: showProcessView(); break;
                    case 2: showLogcat(); break;
                    case 3: showDumpsys(); break;
                    case 4: showUsageRecords(); break;
                    case 5: showUpgrade(); break;
                    // Position 6 (About) lands here, as would any position past the listed ones.
                    default: showAbout(); break;
                }
            }
        });
    }

    private DrawerData drawerItem(int nameRes, int imageResID) {
        DrawerData data = new DrawerData();
        data.name = getString(nameRes);
        data.imageResID = imageResID;
        return data;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home tap to open or close the drawer, and any other item goes to
        // the superclass.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /** Changed settings (such as the temperature unit) show on a rebuilt dashboard. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // recreate runs onCreate again with a saved state, so the dashboard is restored rather
        // than re-added, and the receiver and job guards keep the background setup from doubling.
        if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) recreate();
    }

    public void showApps() {
        startActivity(new Intent(this, AppsActivity.class));
    }

    public void showUpgrade() {
        startActivity(new Intent(this, UpgradeActivity.class));
    }

    // ---- CPU, memory, storage, startup ----

    public void showCPU() {
        startActivity(new Intent(this, CpuActivity.class));
    }

    public void showMemory() {
        startActivity(new Intent(this, MemoryActivity.class));
    }

    public void showFile() {
        startActivity(new Intent(this, FileActivity.class));
    }

    public void showStartup() {
        startActivity(new Intent(this, StartupActivity.class));
    }

    /** The process view: the running-process list on a screen of its own. */
    public void showProcessView() {
        startActivity(new Intent(this, ProcessViewActivity.class));
    }

    // ---- network, traffic history, usage records ----

    /** Registered once per process with the application context, so they outlive this screen. */
    private static NetworkChangeReceiver networkChangeReceiver;
    private static ScreenReceiver screenReceiver;
    private static ShutdownReceiver shutdownReceiver;

    /** Job id of the periodic check (CheckOsIntentService's work has another). */
    static final int REGULAR_JOB_ID = 1000;

    /**
     * Equivalent to the one-argument-constructor form used by the other show methods.
     */
    public void showNetwork() {
        Intent intent = new Intent();
        intent.setClass(this, NetworkActivity.class);
        startActivity(intent);
    }

    /** Opens the list of stored usage records. */
    public void showUsageRecords() {
        Intent intent = new Intent();
        intent.setClass(this, OsListActivity.class);
        startActivity(intent);
    }

    /**
     * Connectivity changes, the screen turning on or off and the shutdown reach only receivers
     * registered at run time.
     */
    static void registerNetReceivers(Context context) {
        // The static fields last for the process, so each null check registers each receiver only
        // once, however often onCreate runs.
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver();
            context.registerReceiver(networkChangeReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        if (screenReceiver == null) {
            screenReceiver = new ScreenReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            context.registerReceiver(screenReceiver, filter);
        }
        if (shutdownReceiver == null) {
            shutdownReceiver = new ShutdownReceiver();
            context.registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        }
    }

    /** Schedules RegularJobService every hour, unless it is scheduled already. */
    static void scheduleRegularJob(Context context) {
        // JobScheduler exists only from Lollipop on. Older versions get no periodic job from here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        JobScheduler scheduler = (JobScheduler)
                context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling again with the same id would replace the pending job and restart its period,
        // so a found job is left alone.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == REGULAR_JOB_ID) return;
        }
        // AlarmManager.INTERVAL_HOUR is 3,600,000 ms, the job's period.
        scheduler.schedule(new JobInfo.Builder(REGULAR_JOB_ID,
                new ComponentName(context, RegularJobService.class))
                .setPeriodic(AlarmManager.INTERVAL_HOUR).build());
    }

    /**
     * Adds one usage record with the device's current traffic counters, interface totals and
     * battery state, keeps the time of this collection and drops records older than seven days.
     */
    public static void collectSystemInfo(Context context) {
        // A single timestamp serves both the record's daysig and the last-collection time, so the
        // two match.
        Date now = new Date();
        DataOs os = new DataOs();
        // These counters are cumulative since boot. Where a counter is unsupported, TrafficStats
        // returns UNSUPPORTED (-1), and it is stored as is.
        os.setTotaltxbytenum(TrafficStats.getTotalTxBytes());
        os.setTotalrxbytenum(TrafficStats.getTotalRxBytes());
        os.setMobiletxbytenum(TrafficStats.getMobileTxBytes());
        os.setMobilerxbytenum(TrafficStats.getMobileRxBytes());

        // "name:received/sent" per active interface, separated by ';'
        StringBuilder interfaces = new StringBuilder();
        // For example, two active interfaces give "wlan0:1200/300;rmnet0:50/10". With none, the
        // stored text is empty.
        for (InterfaceData data : InterfaceStatParser.getActiveIfData(context)) {
            if (interfaces.length() > 0) interfaces.append(';');
            interfaces.append(data.name).append(':').append(data.downloadByte).append('/')
                    .append(data.uploadByte);
        }
        os.setInterfacebreakdownbytestr(interfaces.toString());

        // the battery's last (sticky) broadcast
        Intent battery = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // With no sticky broadcast, the battery fields are left unset on the record.
        if (battery != null) {
            // These are stored raw: the level is not divided by EXTRA_SCALE, the temperature is in
            // tenths of a degree, and a missing extra becomes 0. The battery chart reads the level
            // as a percentage clamped to 0..100.
            os.setBatterylevelnum(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
            os.setBatterytempnum(battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
            os.setBatteryvoltagenum(battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
        }
        // The zero-padded, year-first pattern makes the text sort in time order.
        os.setDaysig(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));

        DBHelperOs dbHelper = new DBHelperOs(context);
        dbHelper.addOsRecord(os);
        // The collection time is saved after the insert and before the pruning.
        PrefsUtil.getDefault(context).setLastCollectInfoTimeNum(now.getTime());
        dbHelper.deleteOutdateRecord(context);
        // The helper is closed only after the insert and the pruning, the last uses of the
        // database here.
        dbHelper.close();
    }

    // ---- battery, sensors, thermal, logcat, dumpsys, settings, about ----
    /** Request code of the settings screen, which answers RESULT_OK when a setting changed. */
    public static final int REQUEST_SETTINGS = 12;

    public void showBattery() {
        startActivity(new Intent(this, BatteryActivity.class));
    }

    public void showSensor() {
        startActivity(new Intent(this, SensorActivity.class));
    }

    public void showThermal() {
        startActivity(new Intent(this, ThermalActivity.class));
    }

    public void showLogcat() {
        startActivity(new Intent(this, LogcatActivity.class));
    }

    public void showDumpsys() {
        startActivity(new Intent(this, DumpsysActivity.class));
    }

    public void showSettings() {
        // Started for a result, so onActivityResult sees REQUEST_SETTINGS and can recreate this
        // screen.
        startActivityForResult(new Intent(this, AppPreferenceActivity.class), REQUEST_SETTINGS);
    }

    public void showAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }
}
