/*
 * Shows live CPU facts on the first pager page: processor, VM, uptime, deep-sleep share, process
 * count, clocks, core count, usage and a scrolling usage graph. onResume starts a timer that posts
 * refreshStats to the UI thread every 3.5 seconds; onPause sets paused and cancels it.
 * setMenuVisibility tracks whether this is the page on screen, clearing the graph when it leaves
 * and refreshing at once when it returns. refreshStats skips work while paused, before the view
 * exists, or on timer ticks while off screen. The processor string and CPU temperature minimum,
 * maximum and last reading sit in public static fields, so they outlive any one instance.
 */
package info.selmevia.taskmanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.echo.holographlibrary.Line;
import com.echo.holographlibrary.LineGraph;
import com.echo.holographlibrary.LinePoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CpuFragment extends Fragment {

    public static boolean bSupportLoadAvg;

    public static String processor = "";

    private Context context;
    private View rootView;
    private ActivityManager activityManager;
    private TextView modelText;
    private TextView cpuUsageText;
    private TextView processCountText;
    private TextView uptimeText;
    private TextView maxClockText;
    private TextView coreCountText;
    private TextView averageClockText;
    private TextView deepSleepText;
    private TextView runtimeText;
    private TextView usageLabelText;
    private TextView usageDescText;

    private int lineColor = 0;
    private boolean isArtRuntime = false;
    private String vmName = "";
    private Timer timer;

    /**
     * Read once per view creation; refreshStats divides it by 1000 for the MHz label.
     */
    private long maxAllowedFreq;

    private LineGraph graph;

    // max temp.
    public static int maxCpuTempC = -99999;

    // min temp.
    public static int minCpuTempC = 99999;

    // last read CPU Temp.
    public static int lastCpuTempC = -99999;

    // max. CPU core freq.
    public static double maxCoreFreq = -999;

    /**
     * Starts false, so timer ticks do nothing until the pager marks this page as the current one.
     */
    private boolean menuVisible = false;
    /**
     * FragmentStatePagerAdapter calls this with false when it creates a page and with true when it
     * becomes current. Clearing makes the next refresh rebuild the zero-filled line;
     * refreshStats(false) skips the visibility test so numbers appear without waiting for a tick.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        this.menuVisible = menuVisible;
        if (!this.menuVisible) {
            clearGraph();
        }
        else {
            refreshStats(false);
        }
    }


    private boolean paused = false;

    public CpuFragment() {
        // Required empty public constructor
    }

    public static CpuFragment newInstance() {
        CpuFragment fragment = new CpuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshCpuTempDataFile();
    }

    /**
     * Picks the temperature data file and sets MainActivity.bSupportCPUTemp, which needs both a
     * file and a reading other than -99999, the same sentinel the maximum starts from.
     */
    public static void refreshCpuTempDataFile() {

        // reset it every time calls this method
        MainActivity.currentCPUTempFileData = Util.getCPUTempDataFile();

        if (MainActivity.currentCPUTempFileData == null
                || Util.getCPUTemp() == -99999) {
            MainActivity.bSupportCPUTemp = false;
        }
        else {
            MainActivity.bSupportCPUTemp = true;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.context = getActivity();

        // Joins processor and hardware with a space, then trims, so "ARMv7" with an empty hardware
        // part ends as "ARMv7" with no trailing space.
        processor = CpuInfoParser.parseProcessor(CpuInfoParser.CPUINFO_COMMAND).trim() + " ";
        processor += CpuInfoParser.parseHardware(CpuInfoParser.CPUINFO_COMMAND).trim();
        processor = processor.trim();

        maxAllowedFreq = CpuInfoParser.getMaxAllowedFreq();

        lineColor = Color.parseColor("#1E88E5");

        String vmVersion = System.getProperty("java.vm.version");
        // A java.vm.version starting with "2" is shown as ART; any other value, or none, shows
        // java.vm.name instead.
        isArtRuntime = vmVersion != null && vmVersion.startsWith("2");
        if (isArtRuntime) {
            vmName = "ART";
        }
        else {
            vmName = System.getProperty("java.vm.name");
        }

        rootView = inflater.inflate(R.layout.fragment_cpu,container,false);

        modelText = (TextView) rootView.findViewById(R.id.tvModel);
        cpuUsageText = (TextView) rootView.findViewById(R.id.tvUsage);
        processCountText = (TextView) rootView.findViewById(R.id.tvNumberOfProcess);
        uptimeText = (TextView) rootView.findViewById(R.id.tvUptime);
        maxClockText = (TextView) rootView.findViewById(R.id.tvMaxClock);
        coreCountText = (TextView) rootView.findViewById(R.id.tvNumberOfCore);
        averageClockText = (TextView) rootView.findViewById(R.id.tvAverageClook);
        deepSleepText = (TextView) rootView.findViewById(R.id.tvDeepSleep);
        runtimeText = (TextView) rootView.findViewById(R.id.tvRuntime);
        usageLabelText = (TextView) rootView.findViewById(R.id.tvUsageText);
        usageDescText = (TextView) rootView.findViewById(R.id.tvUsageChartDesc);

        if (Util.IsAndroid8OrLater()) {
            usageLabelText.setText(context.getString(R.string.cpu_usage_percent_est)); // add "est"
            usageDescText.setText(context.getString(R.string.usage_percentage_est));
        }

        graph = (LineGraph) rootView.findViewById(R.id.graph);

        // Fills the views before the first tick; the call runs while the page is off screen
        // because the visibility flag is only checked for timer calls.
        refreshStats(false);

        return rootView;
    }

    @Override
    public void onPause() {

        // paused is set before stopping, so a refresh already posted to the UI thread returns
        // early.
        this.paused = true;
        stopTimer();

        super.onPause();
    }

    @Override
    public void onResume() {

        this.paused = false;
        // A cancelled Timer cannot be reused, so each resume makes a new one; delay 0 and period
        // 3500 ms give a tick at once and then one every 3.5 seconds.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // check if activity is existed
                final Activity activity = getActivity();
                // The task runs on the timer's own thread; getActivity is null once detached, and
                // views are touched only inside runOnUiThread.
                if (activity == null || activity.isFinishing()) return;

                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshStats(true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 3500);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        stopTimer();
        super.onDestroy();
        Log.d("taskmgr", "onDestory");
    }

    /**
     * cancel stops future ticks, purge drops the cancelled task, and nulling the field makes a
     * second call do nothing.
     */
    private void stopTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        } catch (Exception exTimer) {
            exTimer.printStackTrace();
        }
    }

    public void clearGraph() {
        // graph is null until onCreateView runs, and setMenuVisibility can arrive before that.
        if (graph != null && graph.getLines().size() > 0) {
            graph.removeAllLines();
        }
    }

    /**
     * Fills every text view and appends one usage point to the graph. Timer calls pass true and
     * are dropped while off screen; any call is dropped while paused. A null modelText means
     * onCreateView has not run yet.
     */
    final void refreshStats(boolean onTimerResume) {

        if (paused == true || (!menuVisible && onTimerResume)) { // when pager slide, the paused is not true
            return;
        }

        if (modelText == null) {
            return;
        }

        modelText.setText(processor);

        runtimeText.setText(vmName);

        long now = SystemClock.elapsedRealtime();
        long nowSeconds = now / 1000;
        uptimeText.setText(Util.formatDuration(nowSeconds));

        // elapsedRealtime counts time asleep and uptimeMillis does not, so their difference in
        // seconds is deep-sleep time. Example: 10000 s since boot and 7500 s awake give 2500 s and
        // "25.00%".
        long deepSleep = nowSeconds - (SystemClock.uptimeMillis() / 1000);

        // nowSeconds is 0 only within the first second after boot; the dash avoids dividing by
        // zero.
        if (nowSeconds == 0) {
            deepSleepText.setText("-");
        }
        else {
            deepSleepText.setText(String.format("%.2f", ((double)deepSleep / (double)nowSeconds) * 100D) + "%");
        }
        ////////////////////////////////////////////////////////////////
        if (activityManager == null) {
            activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        List<ActivityManager.RunningAppProcessInfo> pids = activityManager.getRunningAppProcesses();
        processCountText.setText("" + pids.size());

        // CPU core, average clock,
        DataCPUFrequency aveFreq = CpuInfoParser.readCpuFreqAverage();
        // If the average cannot be read, the clock text keeps its previous value.
        if (aveFreq != null) {
            averageClockText.setText(String.format("%d", (long) aveFreq.frequency) + "MHz");
        }

        double avgCore = 0D;

        // Below Android 8 usage is read directly; on Android 8 it is read only when CPU
        // temperature is supported, which also updates the temperature figures. Otherwise, or on
        // InterruptedException, avgCore stays 0: the text keeps its last value and the graph gets
        // a 0 point.
        if (MainActivity.bAndroid8 == false) {
            try {
                avgCore = Util.readCheapCPUUsage(100);
                cpuUsageText.setText(String.format("%.0f", avgCore) + "%");

            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        else {
            if (MainActivity.bSupportCPUTemp) {
                // get the latest CPU Temp (also max, min)
                lastCpuTempC = Util.getCPUTemp();
                // max starts at -99999 and min at 99999, so the first reading replaces both.
                if (lastCpuTempC > maxCpuTempC) {
                    maxCpuTempC = lastCpuTempC;
                }
                if (lastCpuTempC < minCpuTempC) {
                    minCpuTempC = lastCpuTempC;
                }

                try {
                    avgCore = Util.readCheapCPUUsage(100, null);
                    cpuUsageText.setText(String.format("%.0f", avgCore) + "%");

                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        //////////////////////

        int coreCount = Runtime.getRuntime().availableProcessors();
        try {
            if (aveFreq != null) {
                // Shown as cores reported by the average over availableProcessors, for example
                // "4/8".
                coreCountText.setText(aveFreq.coreCount + "/" + coreCount);
            }
            else {
                coreCountText.setText("" + coreCount);
            }

        } catch (Exception ex) {
            ex.printStackTrace();

            coreCountText.setText("-");
        }

        // Integer division truncates: 2457600 shows as "2457MHz".
        maxClockText.setText((maxAllowedFreq / 1000) + "MHz");

        Line l;
        ArrayList<Line> lines = graph.getLines();

        // An empty graph, on the first refresh or after clearGraph, gets a new line pre-filled
        // with 19 zeros, so the first real point completes the 20-point window.
        if (lines.size() == 0) {
            l = new Line();
            graph.addLine(l);
            // pre-fill the line with zero points
            for (int i = 0; i != 19; i++) {
                LinePoint p = new LinePoint();
                p.setX(0);
                p.setY(0);
                l.addPoint(p);
            }
        }
        else {
            l = lines.get(0);
        }

        ArrayList<LinePoint> points = l.getPoints();
        LinePoint p = new LinePoint();
        p.setX(0);
        p.setY((int)avgCore);
        // At most 20 points are kept: under 20 the point is appended, otherwise the oldest is
        // dropped first.
        if (points.size() < 20) {
            l.addPoint(p);
        }
        else {
            l.removeFirstPoint();
            l.addPoint(p);
        }

        // re-create points x
        points = l.getPoints();
        // Renumbering x from 0 keeps the newest point rightmost, so older points shift one step
        // left each tick.
        for (int i = 0; i != points.size(); i++) {
            LinePoint pT = points.get(i);
            pT.setX(i);
        }

        // setup the line
        if (l != null) {
            l.setColor(lineColor);
            l.setShowingPoints(false);

            // Added once: a refresh draws the line the graph already holds.
            if (!graph.getLines().contains(l)) {
                graph.addLine(l);
            }
            // A fixed range up to 110 keeps a 100% point below the top edge; setLineToFill(0)
            // fills the area under the first line.
            graph.setRangeY(1f, 110f); // y

            graph.setColorToFill(lineColor);
            graph.setLineToFill(0);
        }
    }
}
