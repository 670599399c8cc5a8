/*
 * Shows a dashboard of eight boxes (CPU, RAM, network, storage, battery, apps, a
 * thermal-or-startup box and sensors), each with a title, an icon, a caption and a bar or graph.
 * While the fragment is resumed, a java.util.Timer samples CPU frequency and load, memory and the
 * battery broadcast on every second tick, and the network byte counters on every tick, and keeps
 * the results in fields. Each tick then posts refreshUI to the UI thread. refreshUI redraws the
 * network box every time and the other seven boxes only on the ticks that sampled. onCreateView
 * must run before the timer starts, because it sets the context and the box views that both the
 * sampling and the drawing use. The TYPE_ constants serve as box indexes for getBox, the view
 * finders and the click routing.
 */
package info.selmevia.taskmanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.echo.holographlibrary.Line;
import com.echo.holographlibrary.LineGraph;
import com.echo.holographlibrary.LinePoint;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every box is reached through getBox with a TYPE_ index, and each finder looks up a fixed child
 * id inside that box. Between sampling ticks the fields hold the last sample, so a box keeps
 * showing that data until the next redraw.
 */
public class EightboxFragment extends Fragment {

    private View                                                fragmentView;

    /**
     * Bound in onCreateView to R.id.box1 to box8. These ids do not follow the TYPE_ order:
     * batteryBox is box3 while TYPE_BATTERY is 4, and networkBox is box5 while TYPE_NETWORK is 2.
     * Use getBox as the only mapping.
     */
    private View cpuBox, ramBox, batteryBox, storageBox, networkBox, appsBox, thermalBox, sensorBox;
    /**
     * Set in onCreateView to the hosting activity. Both the timer thread and refreshUI read it, so
     * it must be set before onResume starts the timer.
     */
    Context                                                     context;

    protected static final long                                 UPDATE_TIME_MS = 1000;                                 //every 1 sec

    /**
     * Written by setMenuVisibility. While it is false the timer task returns before sampling, so a
     * page that is not shown reads no counters.
     */
    boolean                                                     visible        = true;

    /**
     * Because it is static, the tick phase is shared by all instances and survives recreation of
     * the fragment. The timer flips it right after sampling, so the refreshUI posted on that tick
     * normally sees false and redraws the sampled boxes.
     */
    static boolean                                              alternateTick  = true;                                 //toggles every tick; all boxes except network refresh on every second tick


    /**
     * The fields from here down to the charger flags hold the last sample. The timer thread writes
     * them and refreshUI reads them on the UI thread.
     */
    String cpuFreqText = "";
    String cpuLoadText = "";
    /**
     * Whole megabytes, rounded down by integer division. totalRam below stays in bytes, so
     * refreshUI multiplies this value back up before it compares the two.
     */
    long availRamMb = 0;
    long totalRam = 0;
    /**
     * Computed from exact bytes, not from the rounded megabytes. For example, 1.5 GiB free of 4
     * GiB gives 37.5.
     */
    double ramAvailPercent = 0; //0 to 100

    /**
     * A fraction from 0 to 1, computed as level divided by scale. -1 is the value before any
     * sample, and refreshUI shows "-" while it stays at -1.
     */
    float batteryLevel = -1;
    int batteryVoltage = -1;
    /**
     * Tenths of a degree Celsius, as the battery broadcast delivers them. getTemperature converts
     * the value to the unit the preference selects.
     */
    int batteryTemperature = -999;
    String batteryHealth = "";
    String batteryTechnology = "";
    boolean charging = false;
    boolean acPowered = false;
    boolean usbPowered = false;
    boolean wirelessPowered = false;

    /**
     * Evaluated once when the class loads. It is used as total RAM only before Jelly Bean, because
     * MemoryInfo.totalMem is read only from that version on.
     */
    static long deviceTotalRam = Util.getTotalRAMByte();

    private Timer updateTimer;                                                     // timer for page update
    private ActivityManager activityManager;
    private LocationManager locationManager;
    private SensorManager sensorManager;
    /**
     * Traffic counters from the previous tick, or -1 when there is none. onResume resets both to
     * -1.
     */
    long prevRxBytes = -1;
    long prevTxBytes = -1;
    /**
     * Bytes moved between the last two ticks. Ticks are about UPDATE_TIME_MS apart, so refreshUI
     * labels these deltas "/s".
     */
    long downloadDelta;
    long uploadDelta;
    /**
     * Updated only below Android 8. On later versions it keeps its starting 0, so the CPU graph
     * plots a flat line at zero.
     */
    double cpuUsagePercent = 0;
    /**
     * Set in onPause and cleared in onResume. A tick that starts while it is set returns before
     * sampling.
     */
    boolean paused = false;
    /**
     * Set from availableProcessors in onCreateView. It limits both the core bars that are shown
     * and the indexes read from cpuCoreColors.
     */
    private int coreCount = 1;
    /**
     * Core count that comes with the averaged frequency sample. refreshUI compares the loop index
     * with it to choose between the core colour and the idle grey.
     */
    int activeCoreCount = 1;

    public EightboxFragment() {
    }

    /**
     * Creates the fragment with an empty argument bundle. Nothing in this class reads the
     * arguments.
     */
    public static EightboxFragment newInstance() {
        EightboxFragment fragment = new EightboxFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sets paused before it cancels the timer, so a tick that fires during cancellation returns
     * early. Timer.cancel does not stop a run that is already past its checks.
     */
    @Override
    public void onPause() {
        paused = true;
        stopTimer();
        super.onPause();
    }

    /**
     * Creates a new Timer each time, because a cancelled Timer cannot take new tasks. A delay of 0
     * fires the first tick at once, and Timer.schedule uses fixed-delay timing, so consecutive
     * ticks are at least UPDATE_TIME_MS apart.
     */
    @Override
    public void onResume() {
        paused = false;
        // The byte counts start afresh, so the first tick does not show the bytes moved while
        // paused as one second's traffic.
        prevRxBytes = -1;
        prevTxBytes = -1;
        updateTimer = new Timer();
        // Captured for the Runnable below, where a bare this would refer to the Runnable rather
        // than the fragment.
        final EightboxFragment fragment = this;
        updateTimer.schedule(new TimerTask() {
            // State held by the task. memoryInfo is rebuilt on each sampling tick. The
            // ActivityManager is looked up once per timer and is separate from the fragment field
            // of the same name that refreshUI uses.
            private ActivityManager.MemoryInfo memoryInfo;
            private ActivityManager activityManager;

            @Override
            public final void run() {
                if (!visible)
                    return;

                if (paused)
                    return;

                // The activity is needed to post back to the UI thread. When it is missing or
                // finishing, the whole tick is skipped, network counters included, so the next
                // delta covers the skipped time as well.
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // The slower sources are read only on half the ticks, about every two seconds,
                // while the network part below runs on every tick.
                if (alternateTick) {
                    DataCPUFrequency dataCPUFrequency = CpuInfoParser.readCpuFreqAverage();
                    if (dataCPUFrequency != null) {
                        // The cast to long truncates the frequency: 1804.9 becomes "1804MHz".
                        cpuFreqText = String.format("%d", (long)dataCPUFrequency.frequency) + "MHz";
                        // Stores the core count reported with the averaged frequency. refreshUI
                        // colours bars up to and including this number and greys the rest.
                        activeCoreCount = dataCPUFrequency.coreCount;
                    }

                    // Runs only below Android 8. If readCheapCPUUsage is interrupted, the stack
                    // trace is printed and the previous load text and percentage stay.
                    if (!Util.IsAndroid8OrLater()) {
                        try {
                            double cpuUsage = Util.readCheapCPUUsage(100);
                            cpuLoadText = String.format("%.0f", cpuUsage) + "%";
                            cpuUsagePercent = cpuUsage;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // RAM part
                    //
                    memoryInfo = new ActivityManager.MemoryInfo();
                    if (activityManager == null) {
                        // Fetched lazily on the first sampling tick, because context is only known
                        // once the view exists.
                        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    }
                    activityManager.getMemoryInfo(memoryInfo);
                    availRamMb = memoryInfo.availMem / (1024L * 1024L);
                    // Bytes in both branches, so the percentage and the bar weights in refreshUI
                    // use the same unit whichever source is used.
                    totalRam = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ? memoryInfo.totalMem : deviceTotalRam;
                    // Worked example: 1610612736 available of 4294967296 total gives 37.5 here,
                    // while availRamMb above becomes 1536.
                    ramAvailPercent = ((double)memoryInfo.availMem / (double)totalRam) * 100;

                    // Battery part
                    //
                    Intent batteryStatus = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // Float division keeps the fraction: a level of 57 on a scale of 100 gives
                    // 0.57.
                    batteryLevel = (float)level / (float)scale;
                    batteryTechnology = batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                    // BatterychartFragment.getBatteryHealthDesc turns the health code into the
                    // text that follows the first caption line.
                    batteryHealth = BatterychartFragment.getBatteryHealthDesc(context, batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1));
                    batteryTemperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1); // extract temp. unit = 0.1 degree C
                    batteryVoltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1); // unit = mV
                    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    // A full battery also counts as charging, so the caption keeps showing the
                    // power source while the device is plugged in at 100%.
                    charging = (status == BatteryManager.BATTERY_STATUS_CHARGING) ||
                            (status == BatteryManager.BATTERY_STATUS_FULL);

                    // Each flag is compared for equality, so at most one of them is set. A value
                    // of 0 or a missing extra (-1) leaves all three false.
                    int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    usbPowered = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
                    acPowered = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
                    wirelessPowered = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;

                    // getStringExtra returns null when the extra is absent. A localised "unknown"
                    // is shown in that case instead of the word null.
                    if (batteryTechnology == null) {
                        batteryTechnology = context.getString(R.string.unknown);
                    }
                }
                // Flipped after the sampling block, so the value refreshUI reads tells it whether
                // this tick sampled.
                alternateTick = !alternateTick;

                // Network part
                downloadDelta = 0;
                uploadDelta = 0;
                long currentRxBytes = TrafficStats.getTotalRxBytes();
                long currentTxBytes = TrafficStats.getTotalTxBytes();

                // -1 marks "no previous sample". The first tick after the fragment is created or
                // resumed reports 0 instead of the whole byte count since boot or the pause.
                if (prevRxBytes != -1) {
                    downloadDelta = currentRxBytes - prevRxBytes;
                } else {
                    downloadDelta = 0;
                }

                if (prevTxBytes != -1) {
                    uploadDelta = currentTxBytes - prevTxBytes;
                } else {
                    uploadDelta = 0;
                }

                // Stored for the next tick, which subtracts them to get one interval's traffic.
                prevRxBytes = currentRxBytes;
                prevTxBytes = currentTxBytes;

                if (!(activity == null || activity.isFinishing())) {
                    try {
                        // refreshUI touches views, so it must run on the UI thread. The fields it
                        // reads were written above on the timer thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                fragment.refreshUI();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 0, UPDATE_TIME_MS);

        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /**
     * Colours parsed once in onCreateView and applied to bars and the graph on each refreshUI.
     */
    private int graphLineColor;
    private int batteryRemainColor;
    private int batteryUsedColor;
    private int storageFreeColor;
    private int storageUsedColor;
    private int netUsedColorActive;
    private int netRemainColorActive;
    private int netUsedColorIdle;
    private int netRemainColorIdle;
    private int thermalUsedColor;
    private int thermalRemainColor;
    private int appsUsedColor;
    private int appsRemainColor;
    private int sensorUsedColor;
    private int sensorRemainColor;
    private int idleCoreColor;

    /**
     * refreshUI fetches these again from their boxes on every pass, so the fields only hold the
     * latest lookup.
     */
    private LineGraph cpuGraph, networkGraph, thermalGraph, appsGraph;
    private LinearLayout ramBarLayout, batteryBarLayout, storageBarLayout, networkBarLayout, thermalBarLayout, appsBarLayout, sensorBarLayout, cpuBarLayout;
    private TextView ramUsedView, ramRemainView, batteryUsedView, batteryRemainView, storageUsedView, storageRemainView;
    private TextView networkUsedView, networkRemainView, thermalUsedView, thermalRemainView, sensorUsedView, sensorRemainView, appsUsedView, appsRemainView;
    /**
     * Colour strings from R.array.cpuCoreArray, indexed by core. refreshUI reads entries 0 to
     * coreCount-1, so the array needs at least coreCount entries.
     */
    private String[] cpuCoreColors;

    /**
     * Inflates the layout, gives each box its title, icon and click route, and sets how many core
     * bars are visible. It runs before onResume, so context and the box views are ready when the
     * timer starts.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();

        // Counts the processors available to the VM. This count, not the sampled active count,
        // decides how many core bars exist on screen.
        coreCount = Runtime.getRuntime().availableProcessors();

        graphLineColor = Color.parseColor("#1E88E5");
        batteryRemainColor = Color.parseColor("#C8E6C9");
        batteryUsedColor = Color.parseColor("#4CAF50");
        storageFreeColor = Color.parseColor("#BBDEFB");
        storageUsedColor = Color.parseColor("#0D47A1");
        netUsedColorActive = Color.parseColor("#66BB6A");
        netRemainColorActive = Color.parseColor("#43A047");
        netUsedColorIdle = Color.parseColor("#004D40");
        netRemainColorIdle = Color.parseColor("#004D40");
        thermalRemainColor = Color.parseColor("#B39DDB");
        thermalUsedColor = Color.parseColor("#311B92");
        appsRemainColor = Color.parseColor("#82B1FF");
        appsUsedColor = Color.parseColor("#2962FF");
        // Both sensor bar halves share one grey, so the sensor bar always shows as a single solid
        // strip.
        sensorUsedColor = sensorRemainColor = Color.parseColor("#E0E0E0");
        idleCoreColor = Color.parseColor("#37474f");

        fragmentView = inflater.inflate(R.layout.fragment_eightbox, container, false);

        cpuBox = fragmentView.findViewById(R.id.box1);
        ramBox = fragmentView.findViewById(R.id.box2);
        batteryBox = fragmentView.findViewById(R.id.box3);
        storageBox = fragmentView.findViewById(R.id.box4);
        networkBox = fragmentView.findViewById(R.id.box5);
        appsBox = fragmentView.findViewById(R.id.box6);
        thermalBox = fragmentView.findViewById(R.id.box7);
        sensorBox = fragmentView.findViewById(R.id.box8);

        // i runs over the TYPE_ indexes 0 to 7, so getBox(i), the titles and the icons follow the
        // TYPE_ order, not the box1 to box8 ids.
        int iBoxCount = 8;
        for (int i=0;i!=iBoxCount;i++) {
            TextView tvTitle = (TextView) getBox(i).findViewById(R.id.tvName);
            TextView tvDesc = getDescriptionView(i);
            ImageView imgView = getImageView(i);
            View box = getBox(i);

            String title = "";

            switch(i) {
                case 0:
                    title = context.getString(R.string.type_cpu);
                    break;
                case 1:
                    title = context.getString(R.string.type_ram);
                    break;
                case 2:
                    title = context.getString(R.string.type_network);
                    break;
                case 3:
                    title = context.getString(R.string.type_storage); //Internal memory
                    break;
                case 4:
                    title = context.getString(R.string.type_battery);
                    break;
                case 5:
                    title = context.getString(R.string.type_apps);
                    break;
                case 6:
                    // Index 6 is the thermal box only when MainActivity.bSupportCPUTemp is set;
                    // otherwise the same box lists startup apps. The icon, the click target and
                    // refreshUI all branch on this same flag, so they stay consistent.
                    if (MainActivity.bSupportCPUTemp) {
                        title = context.getString(R.string.type_thermal); //CPU temp sensor
                    } else {
                        title = context.getString(R.string.type_startup);
                    }
                    break;
                case 7:
                    title = context.getString(R.string.type_sensor);
                    break;
            }

            // The box, its title and its description all get the same route, so a tap on any of
            // them opens the same section.
            setOnClickForTextView(box, i);
            setOnClickForTextView(tvTitle, i);
            setOnClickForTextView(tvDesc, i);
            tvTitle.setText(title);

            // The default applies only to indexes the switch does not list. Indexes 0 to 7 all set
            // their own icon.
            int imgResId = R.drawable.ic_action_apps;

            switch(i) {
                case 0:
                    imgResId = R.drawable.ic_action_cpu;
                    break;
                case 1:
                    imgResId = R.drawable.ic_action_ram;
                    break;
                case 2:
                    imgResId = R.drawable.ic_action_net;
                    break;
                case 3:
                    imgResId = R.drawable.ic_action_storage;
                    break;
                case 4:
                    imgResId = R.drawable.ic_action_battery;
                    break;
                case 5:
                    imgResId = R.drawable.ic_action_apps;
                    break;
                case 6:
                    if (MainActivity.bSupportCPUTemp) {
                        imgResId = R.drawable.ic_action_thermal;
                    } else {
                        imgResId = R.drawable.ic_action_startup;
                    }
                    break;
                case 7:
                    imgResId = R.drawable.ic_action_sensor;
                    break;
            }

            imgView.setImageResource(imgResId);
        }

        // Loaded here, once, because refreshUI reads these colours on every sampling tick.
        cpuCoreColors = getResources().getStringArray(R.array.cpuCoreArray);

        // Bar i+1 is visible while i <= coreCount, so one bar past the core count is left visible.
        // The loop stops at the 16 bars that exist: getBarTextView maps indexes it does not know
        // to tvBar1, which would hide bar 1.
        for (int i=0;i!=16;i++) {
            if (i > coreCount) {
                getBarTextView(TYPE_CPU, i + 1).setVisibility(View.GONE);
            } else {
                getBarTextView(TYPE_CPU, i + 1).setVisibility(View.VISIBLE);
            }
        }

        return fragmentView;
    }

    /**
     * Attaches a listener that opens the MainActivity section for _type and then vibrates when the
     * vibration preference is on. A null view is ignored. Any View works, not only TextViews, and
     * the cast requires the host activity to be a MainActivity.
     */
    public void setOnClickForTextView(View view, final int _type)
    {
        if(view != null)
        {
            final EightboxFragment fragment = this;
            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    // When the fragment is no longer attached, getActivity returns null and the
                    // tap does nothing.
                    if (fragment.getActivity() != null) {
                        MainActivity mainActivity = (MainActivity) fragment.getActivity();
                        if (mainActivity != null) {
                            switch(_type) {
                                case TYPE_CPU:
                                    mainActivity.showCPU();
                                    break;

                                case TYPE_RAM:
                                    mainActivity.showMemory();
                                    break;

                                case TYPE_NETWORK:
                                    mainActivity.showNetwork();
                                    break;

                                case TYPE_STORAGE:
                                    mainActivity.showFile();
                                    break;

                                case TYPE_BATTERY:
                                    mainActivity.showBattery();
                                    break;

                                case TYPE_APPS:
                                    mainActivity.showApps();
                                    break;

                                case TYPE_THERMAL:
                                    // Follows the same flag as the title and icon, so the thermal
                                    // box opens the startup screen when it shows startup apps.
                                    if (MainActivity.bSupportCPUTemp) {
                                        mainActivity.showThermal();
                                    } else {
                                        mainActivity.showStartup();
                                    }
                                    break;

                                case TYPE_SENSOR:
                                    mainActivity.showSensor();
                                    break;
                            }

                            if (PrefsUtil.bVibration) {
                                Util.vibrate(context);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Redraws the boxes from the sampled fields. The first branch runs on ticks that sampled,
     * because alternateTick is false right after the flip. It covers seven boxes and reads
     * storage, app counts, sensors and thermal zones directly here on the UI thread. The network
     * box after the branch is redrawn on every tick.
     */
    public void refreshUI() {
        if (!alternateTick) { //all boxes except network
            TextView tvCpuFreq_footer = getDescriptionView(TYPE_CPU);

            cpuGraph = getLineGraph(TYPE_CPU);

            cpuBarLayout = (LinearLayout)getBox(TYPE_CPU).findViewById(R.id.barCoreLayout);
            // Visibility is set on every pass, so a bar layout that the XML starts hidden appears
            // once the first sample arrives.
            cpuBarLayout.setVisibility(View.VISIBLE);

            // Worked example: with 8 cores and activeCoreCount 4, i from 0 to 4 passes the test,
            // so bars 1 to 5 take their cpuCoreColors entries and bars 6 to 8 turn grey.
            for (int i=0;i!=coreCount;i++) {
                if (i > activeCoreCount) {
                    getBarTextView(TYPE_CPU, i + 1).setBackgroundColor(idleCoreColor);
                } else {
                    getBarTextView(TYPE_CPU, i + 1).setBackgroundColor(Color.parseColor(cpuCoreColors[i]));
                }
            }

            // On Android 8 or later no load is sampled, so the caption shows only the frequency
            // line.
            if(Util.IsAndroid8OrLater()) {
                tvCpuFreq_footer.setText(context.getString(R.string.cpu_freq) + ": " + cpuFreqText);
            } else {
                tvCpuFreq_footer.setText(context.getString(R.string.cpu_loading) + ": " + cpuLoadText + "\n" +
                        context.getString(R.string.cpu_freq) + ": " + cpuFreqText);
            }

            final EightboxFragment fragment = this;
            // Set again on every refresh. setOnClickListener replaces the previous listener, so
            // only one is attached at a time.
            cpuGraph.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fragment.getActivity() != null) {
                        MainActivity mainActivity = (MainActivity) fragment.getActivity();
                        if (mainActivity != null) {
                            mainActivity.showCPU();
                        }
                    }
                }
            });

            // cpuUsagePercent goes in as the newest point. On Android 8 or later it is always 0.
            plotGraph(cpuUsagePercent, cpuGraph);

            cpuGraph.setVisibility(View.VISIBLE);
            // The minimum size follows half the caption's current size. Before the first layout
            // pass the caption measures 0, so no minimum applies yet.
            cpuGraph.setMinimumHeight(tvCpuFreq_footer.getHeight() / 2);
            cpuGraph.setMinimumWidth(tvCpuFreq_footer.getWidth() / 2);

            TextView tvRamStatus = getDescriptionView(TYPE_RAM);

            ramBarLayout = getBarLayout(TYPE_RAM);
            ramBarLayout.setVisibility(View.VISIBLE);
            ramUsedView = getBarUsedView(TYPE_RAM);
            ramRemainView = getBarRemainView(TYPE_RAM);
            // Weights only matter relative to each other. Worked example: 4294967296 bytes total
            // with 1536 MB available gives 0.625 used and 0.375 remaining.
            double ramUsedWeight = (double)(totalRam - (availRamMb * 1024L * 1024L)) / (double)totalRam;
            double ramRemainWeight = (availRamMb * 1048576D) / (double)totalRam;
            ((LinearLayout.LayoutParams)ramUsedView.getLayoutParams()).weight = (float)ramUsedWeight;
            ((LinearLayout.LayoutParams)ramRemainView.getLayoutParams()).weight = (float)ramRemainWeight;
            // Changing the weight inside the existing LayoutParams does not trigger a new layout
            // on its own, so each bar asks for one after its weights change.
            ramBarLayout.requestLayout();
            tvRamStatus.setText(context.getString(R.string.avail_ram) + ": " + availRamMb + "MB" + " (" + String.format("%.0f", ramAvailPercent) + "%)\n" + context.getString(R.string.total_ram) + ": " + (totalRam / (1024L * 1024L)) + "MB");

            TextView tvBatteryFooter = getDescriptionView(TYPE_BATTERY);
            StringBuffer sbBatteryCaption = new StringBuffer();

            batteryBarLayout = getBarLayout(TYPE_BATTERY);
            batteryBarLayout.setVisibility(View.VISIBLE);
            batteryUsedView = getBarUsedView(TYPE_BATTERY);
            batteryRemainView = getBarRemainView(TYPE_BATTERY);
            // Percent weights: a batteryLevel of 0.75 gives 75 and 25. The next two assignments
            // give the view coloured batteryUsedColor the charge share, so the stronger green
            // shows the charge that is left.
            double usedWeight = (100f - (batteryLevel * 100f));
            double remainWeight = (batteryLevel * 100f);
            ((LinearLayout.LayoutParams)batteryUsedView.getLayoutParams()).weight = (float)remainWeight;
            ((LinearLayout.LayoutParams)batteryRemainView.getLayoutParams()).weight = (float)usedWeight;
            batteryBarLayout.requestLayout();
            batteryRemainView.setBackgroundColor(batteryRemainColor);
            batteryUsedView.setBackgroundColor(batteryUsedColor);

            // If the device is charging but none of the three plug flags is set, nothing is
            // appended, and the caption starts with the health text.
            if (charging) {
                if (acPowered) {
                    sbBatteryCaption.append(context.getString(R.string.charging) + ": " + context.getString(R.string.ac_power));
                } else if (usbPowered) {
                    sbBatteryCaption.append(context.getString(R.string.charging) + ": " + context.getString(R.string.usb_power));
                } else if (wirelessPowered) {
                    sbBatteryCaption.append(context.getString(R.string.charging) + ": " + context.getString(R.string.wireless));
                }
            } else {
                sbBatteryCaption.append(context.getString(R.string.battery_tech) + ": " + batteryTechnology);
            }

            sbBatteryCaption.append(", " + batteryHealth + "\n");

            String tempText = "";
            // getTemperature already applies the unit choice. This branch only picks the matching
            // degree sign.
            if (PrefsUtil.bTempC) {
                tempText = String.format("%.1f", getTemperature()) + "\u00B0C";
            } else {
                tempText = String.format("%.1f", getTemperature()) + "\u00B0F";
            }

            // -1 is only present before the first sample, so "-" is shown in place of the level
            // and the temperature.
            if (batteryLevel != -1) {
                sbBatteryCaption.append(context.getString(R.string.battery_level));
                sbBatteryCaption.append(": ");
                sbBatteryCaption.append(String.format("%.1f", batteryLevel * 100.0f));
                sbBatteryCaption.append("%");
                sbBatteryCaption.append(" (" + tempText + ")");
                sbBatteryCaption.append("\n");
            } else {
                sbBatteryCaption.append(context.getString(R.string.battery_level));
                sbBatteryCaption.append(": ");
                sbBatteryCaption.append("-");
                sbBatteryCaption.append("\n");
            }

            // Converts millivolts to volts with two decimals: 4213 becomes "4.21V".
            sbBatteryCaption.append(context.getString(R.string.battery_volt)).append(": ").append(String.format("%.2fV", ((float)batteryVoltage / (float)1000)));

            tvBatteryFooter.setText(sbBatteryCaption.toString());

            // Looked up lazily and kept, separate from the task's own copy, because refreshUI
            // needs it for the running process list.
            if(activityManager == null) {
                activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            }

            TextView tvAppsFooter = getDescriptionView(TYPE_APPS);

            appsGraph = getLineGraph(TYPE_APPS);
            appsGraph.setVisibility(View.GONE);

            appsBarLayout = getBarLayout(TYPE_APPS);
            appsBarLayout.setVisibility(View.VISIBLE);
            appsUsedView = getBarUsedView(TYPE_APPS);
            appsRemainView = getBarRemainView(TYPE_APPS);
            appsUsedView.setBackgroundColor(appsUsedColor);
            appsRemainView.setBackgroundColor(appsRemainColor);

            AppsInstalledData apps = Util.getInstalledAppsData(context);
            // Counts system and user apps together. The name aside, this is the total installed
            // count, and the startup box below reuses it as a bar weight.
            int iRemained = apps.numberOfSysApps + apps.numberOfUserInstalledApps;
            // Worked example: 40 running processes and 200 installed apps give the used part
            // 40/240 of the bar.
            int iUsed = activityManager.getRunningAppProcesses().size() ;

            ((LinearLayout.LayoutParams)appsUsedView.getLayoutParams()).weight = iUsed;
            ((LinearLayout.LayoutParams)appsRemainView.getLayoutParams()).weight = iRemained;
            appsBarLayout.requestLayout();

            // From Android 7 on, the running count is left out of the caption but still sets the
            // bar weight.
            if (Util.IsAndroid7OrLater()) {
                tvAppsFooter.setText(context.getString(R.string.sys_app) + ": " + apps.numberOfSysApps + "\n" +
                        context.getString(R.string.user_apps) + ": " + apps.numberOfUserInstalledApps);
            } else {
                tvAppsFooter.setText(context.getString(R.string.sys_app) + ": " + apps.numberOfSysApps + "\n" +
                        context.getString(R.string.user_apps) + ": " + apps.numberOfUserInstalledApps + "\n" +
                        context.getString(R.string.running) + ": " + activityManager.getRunningAppProcesses().size());
            }

            if(MainActivity.bSupportCPUTemp) {
                // Only the size of this list is shown. The readings themselves are not drawn in
                // this box.
                ArrayList<CPUTempFileData> cpuTempDataList = readThermalZones();

                thermalGraph = getLineGraph(TYPE_THERMAL);
                thermalGraph.setVisibility(View.GONE);
                thermalBarLayout = getBarLayout(TYPE_THERMAL);
                thermalBarLayout.setVisibility(View.VISIBLE);
                thermalUsedView = getBarUsedView(TYPE_THERMAL);
                thermalRemainView = getBarRemainView(TYPE_THERMAL);
                thermalUsedView.setBackgroundColor(thermalUsedColor);
                // The two weights set next are fixed at 0 and 1, so in this branch the bar is
                // always a full strip in the remain colour and only the caption carries data.
                thermalRemainView.setBackgroundColor(thermalRemainColor);
                ((LinearLayout.LayoutParams)thermalUsedView.getLayoutParams()).weight = 0f;
                ((LinearLayout.LayoutParams)thermalRemainView.getLayoutParams()).weight = 1f;

                TextView tvCPUTempdescription = getDescriptionView(TYPE_THERMAL);
                tvCPUTempdescription.setText(context.getString(R.string.thermal_zone) + ": " + cpuTempDataList.size());
            } else {
                // Runs on the UI thread during the redraw whenever CPU temperature is not
                // supported.
                StartupSummaryData startupAppsData = Util.getStartupAppsData(context);

                thermalGraph = getLineGraph(TYPE_THERMAL);
                thermalGraph.setVisibility(View.GONE);
                thermalBarLayout = getBarLayout(TYPE_THERMAL);
                thermalBarLayout.setVisibility(View.VISIBLE);
                thermalUsedView = getBarUsedView(TYPE_THERMAL);
                thermalRemainView = getBarRemainView(TYPE_THERMAL);
                thermalUsedView.setBackgroundColor(thermalUsedColor);
                // The first part is weighted by the installed app total from the apps box and the
                // second by the number of startup apps. For example, 240 installed and 30 startup
                // apps give a 240 to 30 split.
                thermalRemainView.setBackgroundColor(thermalRemainColor);
                ((LinearLayout.LayoutParams)thermalUsedView.getLayoutParams()).weight = iRemained;
                ((LinearLayout.LayoutParams)thermalRemainView.getLayoutParams()).weight = startupAppsData.sysAppCount + startupAppsData.userAppCount;
                thermalBarLayout.requestLayout();

                TextView tvCPUTempdescription = getDescriptionView(TYPE_THERMAL);
                tvCPUTempdescription.setText(context.getString(R.string.sys_app) + ": " + startupAppsData.sysAppCount + "\n" +
                        context.getString(R.string.user_apps) + ": " + startupAppsData.userAppCount);
            }

            TextView tvStorageFooter = getDescriptionView(TYPE_STORAGE);

            storageBarLayout = getBarLayout(TYPE_STORAGE);
            storageBarLayout.setVisibility(View.VISIBLE);
            storageUsedView = getBarUsedView(TYPE_STORAGE);
            storageRemainView = getBarRemainView(TYPE_STORAGE);

            StringBuffer sbStorage = new StringBuffer();

            StorageData internalMemoryTotal = new StorageData();
            internalMemoryTotal.name = context.getString(R.string.internal_memory_total);
            internalMemoryTotal.description = Util.getTotalInternalMemorySize();
            internalMemoryTotal.totalSizeNum = Long.MAX_VALUE;

            StorageData internalMemoryFree = new StorageData();
            internalMemoryFree.name = context.getString(R.string.internal_memory_free);
            internalMemoryFree.description = Util.getAvailableInternalMemorySize() + " / " + Util.getTotalInternalMemoryPercent();
            internalMemoryFree.totalSizeNum = Long.MAX_VALUE - 1;

            StorageData externalMemoryTotal = new StorageData();
            externalMemoryTotal.name = context.getString(R.string.external_memory_total);
            externalMemoryTotal.description = Util.getTotalExternalMemorySize() + " / " + Util.getTotalExternalMemoryPercent();

            StorageData externalMemoryFree = new StorageData();
            externalMemoryFree.name = context.getString(R.string.external_memory_free);
            externalMemoryFree.description = Util.getAvailableExternalMemorySize();

            // The description joins the free size and the percentage text from Util, and the
            // free_storage label follows directly without a separator.
            sbStorage.append(context.getString(R.string.internal_memory) + ": " + internalMemoryFree.description);

            sbStorage.append(context.getString(R.string.free_storage));
            sbStorage.append("\n");

            // Internal and external figures are summed, so the bar shows combined used against
            // combined free bytes. The float cast keeps the ratio: 20 GB used and 44 GB free split
            // the bar 20 to 44.
            long availableStorage = Util.getAvailableInternalMemoryLong() + Util.getAvailableExternalMemoryLong();
            long usedStorage = (Util.getTotalInternalMemoryLong() + Util.getTotalExternalMemoryLong()) - availableStorage;

            // A second line is added only when an external volume exists and is not the same
            // volume as internal storage.
            if(Util.externalMemoryAvailable() && Util.IsInternalExternalTheSame() == false) {
                sbStorage.append(context.getString(R.string.external_memory) + ": " + externalMemoryFree.description);

                sbStorage.append(context.getString(R.string.free_storage));
                sbStorage.append("\n");
            }

            tvStorageFooter.setText(sbStorage.toString());

            ((LinearLayout.LayoutParams)storageUsedView.getLayoutParams()).weight = (float)usedStorage;
            ((LinearLayout.LayoutParams)storageRemainView.getLayoutParams()).weight = (float)availableStorage;
            storageBarLayout.requestLayout();
            storageRemainView.setBackgroundColor(storageFreeColor);
            storageUsedView.setBackgroundColor(storageUsedColor);

            TextView tvSensorFooter = getDescriptionView(TYPE_SENSOR);

            sensorBarLayout = getBarLayout(TYPE_SENSOR);
            sensorBarLayout.setVisibility(View.VISIBLE);
            sensorUsedView = getBarUsedView(TYPE_SENSOR);
            sensorRemainView = getBarRemainView(TYPE_SENSOR);
            sensorUsedView.setBackgroundColor(sensorUsedColor);
            sensorRemainView.setBackgroundColor(sensorRemainColor);


            if (locationManager == null) {
                // Looked up once and kept for later refreshes.
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }
            // GPS is listed only while its provider is enabled and always comes first, before the
            // hardware sensors.
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            StringBuffer sbSensorNames = new StringBuffer();
            ArrayList sensorNames = new ArrayList();

            if(isGPSEnabled) {
                sensorNames.add("GPS");
            }

            if (sensorManager == null) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            }
            // TYPE_ALL returns every sensor, so a device with two sensors of the same type yields
            // that name twice.
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

            for (int i = 0; i < sensors.size(); i++) {
                Sensor sensor = sensors.get(i);

                // Types that getSensorTypeName does not name come back as empty strings, which the
                // next loop drops.
                sensorNames.add(getSensorTypeName(context, sensor.getType()));
            }

            for (int i=0;i!=sensorNames.size();i++) {
                String sensorName = (String)sensorNames.get(i);
                if (!sensorName.toString().equals("")) {
                    sbSensorNames.append(sensorName);
                    sbSensorNames.append(", ");
                }
            }

            // Worked example: "GPS, Light, " is trimmed to "GPS, Light," and the last character is
            // then cut, leaving "GPS, Light". With no sensors the text is empty.
            String strSensorName = sbSensorNames.toString().trim();
            if(strSensorName.trim().endsWith(",")) {
                strSensorName = strSensorName.trim().substring(0, strSensorName.length() - 1);
            }

            tvSensorFooter.setText(strSensorName);
        }

        TextView tvNetworkFooter = getDescriptionView(TYPE_NETWORK);
        networkGraph = getLineGraph(TYPE_NETWORK);
        networkGraph.setVisibility(View.GONE);
        networkBarLayout = getBarLayout(TYPE_NETWORK);
        networkBarLayout.setVisibility(View.VISIBLE);
        networkUsedView = getBarUsedView(TYPE_NETWORK);
        // Both halves get weight 1 next, so the bar is always split evenly and only its colours
        // show traffic.
        networkRemainView = getBarRemainView(TYPE_NETWORK);
        ((LinearLayout.LayoutParams)networkUsedView.getLayoutParams()).weight = 1;
        ((LinearLayout.LayoutParams)networkRemainView.getLayoutParams()).weight = 1;
        ImageView netImg = getImageView(TYPE_NETWORK);

        // When not connected, the deltas are ignored and the box shows the idle icon and colours.
        if (Util.isNetworkConnected(context)) {
            tvNetworkFooter.setText(CheckOsIntentService.getIpText(context) + "\n" +
                    context.getString(R.string.upload_short) + ": " + Util.formatSizeNet(uploadDelta) + "/s" + "\n" +
                    context.getString(R.string.download_short) + ": " + Util.formatSizeNet(downloadDelta) + "/s");

            // Activity is judged in whole KiB, so anything under 1024 bytes counts as idle. Worked
            // example: 500 bytes up and 4096 down give 0 and 4, which picks the download icon, a
            // dark upload half and a bright download half.
            if ((uploadDelta / 1024) > 0 && (downloadDelta / 1024) > 0) {
                netImg.setImageResource(R.drawable.ic_action_net);
                networkUsedView.setBackgroundColor(netUsedColorActive);
                networkRemainView.setBackgroundColor(netRemainColorActive);
            } else if ((uploadDelta / 1024) > 0 && (downloadDelta / 1024) == 0) {
                netImg.setImageResource(R.drawable.ic_action_net_up);
                networkUsedView.setBackgroundColor(netUsedColorActive);
                networkRemainView.setBackgroundColor(netRemainColorIdle);
            } else if ((uploadDelta / 1024) == 0 && (downloadDelta / 1024) > 0) {
                netImg.setImageResource(R.drawable.ic_action_net_down);
                networkUsedView.setBackgroundColor(netUsedColorIdle);
                networkRemainView.setBackgroundColor(netRemainColorActive);
            } else if ((uploadDelta / 1024) == 0 && (downloadDelta / 1024) == 0) {
                netImg.setImageResource(R.drawable.ic_action_net_zero);
                networkUsedView.setBackgroundColor(netUsedColorIdle);
                networkRemainView.setBackgroundColor(netRemainColorIdle);
            }
        } else {
            tvNetworkFooter.setText(CheckOsIntentService.getIpText(context));
            netImg.setImageResource(R.drawable.ic_action_net_zero);
            networkUsedView.setBackgroundColor(netUsedColorIdle);
            networkRemainView.setBackgroundColor(netRemainColorIdle);
        }
    }

    /**
     * Returns one reading per thermal zone name. Candidates from Util.getThermalPathList are
     * grouped by Util.getThermalPathName, and the first path in each group that exists, can be
     * read and parses to a value other than -99999 and not below 0 is kept. A name is marked only
     * after a reading is kept, so a later path with the same name is still tried when an earlier
     * one failed. The reading is written into the CPUTempFileData objects that came from the list.
     */
    private static ArrayList<CPUTempFileData> readThermalZones() {
        ArrayList<CPUTempFileData> list = Util.getThermalPathList();
        ArrayList<CPUTempFileData> sensorData =  new ArrayList<CPUTempFileData>();

        // Keys are zone names. Only their presence is checked; the stored Boolean is never read.
        Hashtable<String, Boolean> siteList = new Hashtable<String, Boolean>();
        for (int i=0;i!=list.size();i++) {
            CPUTempFileData data = list.get(i);
            String key = Util.getThermalPathName(data.path);
            if (!siteList.containsKey(key)) {
                File f = new File(data.path);
                if (f.exists() && f.canRead()) {
                    int iTemp = Util.parseCPUTempByPath(data.path);
                    if (iTemp != -99999) {
                        if (iTemp >= 0) { //Skip negative readings
                            data.temp = iTemp;
                            sensorData.add(data);
                            siteList.put(key, true);
                        }
                    }
                }
            }
        }

        return sensorData;
    }

    /**
     * Keeps a rolling window of the latest ten values on the first line of the graph, with X
     * renumbered after each update.
     */
    private void plotGraph(double val, LineGraph graph) {
        ArrayList<Line> lines = graph.getLines();

        Line l = null;

        // First call only: seeds nine zero points so the graph spans its full width at once; the
        // first real value then makes ten.
        if (lines.size() == 0) {
            l = new Line();
            graph.addLine(l);

            int iPointCount = 9;
            for (int i = 0; i != iPointCount; i++) {
                LinePoint point = new LinePoint();
                point.setX(0f);
                point.setY(0f);
                l.addPoint(point);
            }
        } else {
            l = lines.get(0);
        }

        ArrayList<LinePoint> points = l.getPoints();
        LinePoint point = new LinePoint();
        point.setX(0);
        // The int cast truncates, so a load of 37.8 is drawn as 37.
        point.setY((int)val);
        // Once ten points exist, the oldest is dropped before the new one is added, so the count
        // stays at ten.
        if (points.size() < 10) {
            l.addPoint(point);
        } else {
            l.removeFirstPoint();
            l.addPoint(point);
        }

        ArrayList<LinePoint> points2 = l.getPoints();

        // X is renumbered 0 to 9 after every shift, so the newest point always sits at the right
        // edge.
        for (int i=0;i!=points2.size();i++) {
            points2.get(i).setX(i);
        }

        if (l != null) {
            l.setColor(graphLineColor);
            l.setShowingPoints(false);
            // Added once: later calls draw the line the graph already holds.
            if (!graph.getLines().contains(l)) {
                graph.addLine(l);
            }

            graph.setRangeY(1, 110); //CPU 0 to 100%
            graph.setColorToFill(graphLineColor);
            graph.setLineToFill(0);
        }
    }

    /**
     * Covers more types than getSensorTypeName, among them orientation, rotation vectors,
     * uncalibrated sensors, motion, step and heart rate sensors. Any other type gives an empty
     * string.
     */
    public static String getSensorTypeName4Power(Context context, int sensorType) {
        String name = "";
        switch (sensorType) {
            case (Sensor.TYPE_ACCELEROMETER):
                name = context.getString(R.string.sensor_accelerometer); //Accelerometer
                break;
            case (Sensor.TYPE_MAGNETIC_FIELD):
                name = context.getString(R.string.sensor_magnetic_field); //Magnetic Field
                break;
            case (Sensor.TYPE_ORIENTATION):
                name = context.getString(R.string.sensor_orientation); //Orientation
                break;
            case (Sensor.TYPE_GYROSCOPE):
                name = context.getString(R.string.sensor_gyroscope); //Gyroscope
                break;
            case (Sensor.TYPE_LIGHT):
                name = context.getString(R.string.sensor_light); //Light
                break;
            case (Sensor.TYPE_PRESSURE):
                name = context.getString(R.string.sensor_pressure); //Pressure
                break;
            case (Sensor.TYPE_PROXIMITY):
                name = context.getString(R.string.sensor_proximity); //Proximity
                break;
            case (Sensor.TYPE_GRAVITY):
                name = context.getString(R.string.sensor_gravity); //Gravity Meter
                break;
            case (Sensor.TYPE_LINEAR_ACCELERATION):
                name = context.getString(R.string.sensor_linear_accel); //Linear Acceleration
                break;
            case (Sensor.TYPE_ROTATION_VECTOR):
                name = context.getString(R.string.sensor_rotation_vector); //Rotation Vector
                break;
            case (Sensor.TYPE_RELATIVE_HUMIDITY):
                name = context.getString(R.string.sensor_relative_humidity); //Relative Humidity
                break;
            case (Sensor.TYPE_AMBIENT_TEMPERATURE):
                name = context.getString(R.string.sensor_temperature); //Temperature
                break;
            case (Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED):
                name = context.getString(R.string.sensor_magnetic_field_uncalibrated); //Magnetic Field Uncalibrated
                break;
            case (Sensor.TYPE_GAME_ROTATION_VECTOR):
                name = context.getString(R.string.sensor_game_rotation_vector); //Game Rotation Vector
                break;
            case (Sensor.TYPE_GYROSCOPE_UNCALIBRATED):
                name = context.getString(R.string.sensor_gyroscope_uncalibrated); //Gyroscope Uncalibrated
                break;
            case (Sensor.TYPE_SIGNIFICANT_MOTION):
                name = context.getString(R.string.sensor_significant_motion); //Significant Motion
                break;
            case (Sensor.TYPE_STEP_DETECTOR):
                name = context.getString(R.string.sensor_step_detector); //Step Detector
                break;
            case (Sensor.TYPE_STEP_COUNTER):
                name = context.getString(R.string.sensor_step_counter); //Step Counter
                break;
            case (Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR):
                name = context.getString(R.string.geomagnetic_rotation_vector); //Geomagnetic Rotation Vector
                break;
            case (Sensor.TYPE_HEART_RATE):
                name = context.getString(R.string.sensor_heart_rate); //Heart Rate
                break;
            case 22:
                name = context.getString(R.string.sensor_tilt_dector); //Tilt Detector
                break;
        }
        return name;
    }

    /**
     * Names ten common sensor types with localised strings. Any other type gives an empty string,
     * which refreshUI filters out of the sensor caption.
     */
    public static String getSensorTypeName(Context context, int sensorType) {
        String name = "";
        switch (sensorType) {
            case (Sensor.TYPE_ACCELEROMETER):
                name = context.getString(R.string.sensor_accelerometer); //Accelerometer
                break;
            case (Sensor.TYPE_MAGNETIC_FIELD):
                name = context.getString(R.string.sensor_magnetic_field); //Magnetic Field
                break;
            case (Sensor.TYPE_GYROSCOPE):
                name = context.getString(R.string.sensor_gyroscope); //Gyroscope
                break;
            case (Sensor.TYPE_LIGHT):
                name = context.getString(R.string.sensor_light); //Light
                break;
            case (Sensor.TYPE_PRESSURE):
                name = context.getString(R.string.sensor_pressure); //Pressure
                break;
            case (Sensor.TYPE_PROXIMITY):
                name = context.getString(R.string.sensor_proximity); //Proximity
                break;
            case (Sensor.TYPE_GRAVITY):
                name = context.getString(R.string.sensor_gravity); //Gravity Meter
                break;
            case (Sensor.TYPE_LINEAR_ACCELERATION):
                name = context.getString(R.string.sensor_linear_accel); //Linear Acceleration
                break;
            case (Sensor.TYPE_RELATIVE_HUMIDITY):
                name = context.getString(R.string.sensor_relative_humidity); //Relative Humidity
                break;
            case (Sensor.TYPE_AMBIENT_TEMPERATURE):
                name = context.getString(R.string.sensor_temperature); //Temperature
                break;
        }
        return name;
    }

    /**
     * Worked example: a stored 315 becomes 31.5°C, or 31.5 × 1.8 + 32 = 88.7°F when Fahrenheit is
     * chosen.
     */
    private float getTemperature() {
        float temp = 0;

        if (PrefsUtil.bTempC == true) {
            //Celsius
            temp = (float)batteryTemperature / (float)10;
        } else {
            //Fahrenheit
            temp = ((float)batteryTemperature / (float)10) * (float)1.8 + (float)32;
        }
        return temp;
    }

    /**
     * Used as the signal that this page is shown. The timer keeps running while the page is hidden
     * but skips sampling until this is called with true.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        this.visible = visible;
    }

    /**
     * cancel stops future ticks and purge removes the cancelled task from the queue. With no timer
     * created yet it does nothing, and any exception is printed instead of being thrown.
     */
    private void stopTimer() {
        try {
            if (updateTimer != null) {
                updateTimer.cancel();
                updateTimer.purge();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also stops the timer here, for the case where the fragment is destroyed without a matching
     * onPause.
     */
    @Override
    public void onDestroy() {
        stopTimer();

        super.onDestroy();
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // User Interface
    //
    private static final int TYPE_CPU = 0;
    /**
     * Box indexes 0 to 7, used by getBox, the finders, the click routing and the title loop in
     * onCreateView. They follow that loop's order, not the box1 to box8 ids.
     */
    private static final int TYPE_RAM = 1;
    private static final int TYPE_NETWORK = 2;
    private static final int TYPE_STORAGE = 3;
    private static final int TYPE_BATTERY = 4;
    private static final int TYPE_APPS = 5;
    private static final int TYPE_THERMAL = 6;
    private static final int TYPE_SENSOR = 7;

    /**
     * Each finder looks up a fixed child id inside the box for the type. findViewById gives null
     * when the box has no such child, and the callers do not check for null.
     */
    private ImageView getImageView(int type) {
        return (ImageView)getBox(type).findViewById(R.id.image);
    }

    private TextView getDescriptionView(int type) {
        return (TextView)getBox(type).findViewById(R.id.tvDescription);
    }

    private LinearLayout getBarLayout(int type) {
        return (LinearLayout)getBox(type).findViewById(R.id.barLayout);
    }

    private TextView getBarUsedView(int type) {
        return (TextView)getBox(type).findViewById(R.id.tvBarUsed);
    }

    private TextView getBarRemainView(int type) {
        return (TextView)getBox(type).findViewById(R.id.tvBarRemain);
    }

    private LineGraph getLineGraph(int type) {
        return (LineGraph)getBox(type).findViewById(R.id.linegraph);
    }

    /**
     * type is not used; bars always come from the CPU box. coreIndex is 1-based, and any value
     * outside 1 to 16 returns tvBar1.
     */
    private TextView getBarTextView(int type, int coreIndex) {
        View box = getBox(TYPE_CPU);

        switch(coreIndex) {
            case 1:
                return (TextView)box.findViewById(R.id.tvBar1);
            case 2:
                return (TextView)box.findViewById(R.id.tvBar2);
            case 3:
                return (TextView)box.findViewById(R.id.tvBar3);
            case 4:
                return (TextView)box.findViewById(R.id.tvBar4);
            case 5:
                return (TextView)box.findViewById(R.id.tvBar5);
            case 6:
                return (TextView)box.findViewById(R.id.tvBar6);
            case 7:
                return (TextView)box.findViewById(R.id.tvBar7);
            case 8:
                return (TextView)box.findViewById(R.id.tvBar8);
            case 9:
                return (TextView)box.findViewById(R.id.tvBar9);
            case 10:
                return (TextView)box.findViewById(R.id.tvBar10);
            case 11:
                return (TextView)box.findViewById(R.id.tvBar11);
            case 12:
                return (TextView)box.findViewById(R.id.tvBar12);
            case 13:
                return (TextView)box.findViewById(R.id.tvBar13);
            case 14:
                return (TextView)box.findViewById(R.id.tvBar14);
            case 15:
                return (TextView)box.findViewById(R.id.tvBar15);
            case 16:
                return (TextView)box.findViewById(R.id.tvBar16);
            default:
                return (TextView)box.findViewById(R.id.tvBar1);
        }
    }

    /**
     * Maps a TYPE_ index to its box view. Any other value falls back to the CPU box, so a wrong
     * index changes the CPU box rather than failing.
     */
    private View getBox(int type) {
        View box = null;
        switch(type) {
            case TYPE_CPU:
                box = cpuBox;
                break;
            case TYPE_RAM:
                box = ramBox;
                break;
            case TYPE_NETWORK:
                box = networkBox;
                break;
            case TYPE_STORAGE:
                box = storageBox;
                break;
            case TYPE_BATTERY:
                box = batteryBox;
                break;
            case TYPE_APPS:
                box = appsBox;
                break;
            case TYPE_THERMAL:
                box = thermalBox;
                break;
            case TYPE_SENSOR:
                box = sensorBox;
                break;
            default:
                box = cpuBox;
                break;
        }
        return box;
    }
}
