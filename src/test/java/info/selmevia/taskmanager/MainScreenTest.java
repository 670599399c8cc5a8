/*
 * Starts MainActivity under Robolectric with a fixed battery broadcast, fixed memory figures and
 * an empty thermal directory, then checks what the dashboard boxes show and which screens they
 * open. start() builds the activity and idles the main looper until the CPU box has text, so each
 * test sees the boxes after the timer's first fill. Every controller a test builds goes into
 * started, and the After hooks pause, stop and destroy those controllers and put back
 * Util.thermalDir. Several checks follow from the setup figures: 60 of 100 battery, 300 tenths of
 * a degree, 1024 of 4096MB available.
 */
package info.selmevia.taskmanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard of MainActivity: its boxes' values and the screens that the boxes and the drawer open. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Context app;
    /**
     * Keeps the thermal directory that was in place when the test instance was created, so
     * restoreThermalDir can put it back after setUp points Util.thermalDir at a temporary one.
     */
    private final String thermalDir = Util.thermalDir;
    /** The thermal zones the start finds: none, unless a test writes one. */
    private File zones;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears PrefsUtil's static instance field, so no instance left from an earlier test is
        // reused.
        ReflectionHelpers.setStaticField(PrefsUtil.class, "instance", null);
        zones = Files.createTempDirectory("thermal").toFile();
        // The new temporary directory is empty, so the dashboard's start finds no thermal zone
        // unless a test writes one.
        Util.thermalDir = zones.getPath();
        // Celsius display, which gives the "30.0°C" that the bars test expects.
        PrefsUtil.bTempC = true;
        // Sticky, so the dashboard reads it when it registers. Level 60 of scale 100 shows as
        // 60.0%, and a temperature of 300 tenths shows as 30.0°C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 60).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300).putExtra(BatteryManager.EXTRA_VOLTAGE, 3900));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4096MB total and 1024MB available: the RAM box shows 25% available and draws 75% used.
        memory.totalMem = 4096L << 20;
        memory.availMem = 1024L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    private final java.util.List<org.robolectric.android.controller.ActivityController<?>> started = new java.util.ArrayList<>();

    /** Stops the screens a test started, with the dashboard's timer. */
    @org.junit.After
    public void stopScreens() {
        for (org.robolectric.android.controller.ActivityController<?> controller : started) {
            // Destroying the screens also stops the dashboard's timer, so it cannot keep running
            // into the next test.
            controller.pause().stop().destroy();
        }
        started.clear();
    }

    @org.junit.After
    public void restoreThermalDir() {
        Util.thermalDir = thermalDir;
    }

    /** Starts the main screen and waits for the dashboard's timer to fill the boxes. */
    private MainActivity start() throws InterruptedException {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        MainActivity main = controller.get();
        TextView cpuText = box(main, R.id.box1).findViewById(R.id.tvDescription);
        // Polls at most 200 times 50 ms, about 10 s. Idling the main looper each time lets the
        // timer's posted updates run, and the loop stops once the CPU description has text.
        for (int i = 0; i < 200 && cpuText.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return main;
    }

    private static View box(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(View box, int id) {
        return ((TextView) box.findViewById(id)).getText().toString();
    }

    private static float weight(View box, int id) {
        return ((LinearLayout.LayoutParams) box.findViewById(id).getLayoutParams()).weight;
    }

    @Test
    public void eachBoxOpensItsScreen() throws Exception {
        MainActivity main = start();
        int[] boxes = { R.id.box1, R.id.box2, R.id.box3, R.id.box4, R.id.box5, R.id.box6, R.id.box7, R.id.box8 };
        Class<?>[] screens = { CpuActivity.class, MemoryActivity.class, BatteryActivity.class,
                FileActivity.class, NetworkActivity.class, AppsActivity.class, StartupActivity.class,
                SensorActivity.class };
        // Box i must open screens[i]. Building each started screen also checks that it comes up
        // from the intent that the dashboard sent.
        for (int i = 0; i < boxes.length; i++) {
            box(main, boxes[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            started.add(Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup());
        }
        ((TextView) box(main, R.id.box2).findViewById(R.id.tvDescription)).performClick();
        assertEquals(MemoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appsScreenShowsTheTrafficPageOnlyWhenUsageByAppIsMeasured() throws Exception {
        MainActivity main = start();
        for (boolean byApp : new boolean[] { false, true }) {
            // A static flag: the Apps screen puts the "Usage" page first only when it is true.
            NetworkActivity.bUsageByApp = byApp;
            box(main, R.id.box6).performClick();
            org.robolectric.android.controller.ActivityController<AppsActivity> controller =
                    Robolectric.buildActivity(AppsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
            started.add(controller);
            AppsActivity apps = controller.get();
            android.support.v4.view.PagerAdapter pages =
                    ((android.support.v4.view.ViewPager) apps.findViewById(R.id.pager)).getAdapter();
            java.util.List<String> titles = new java.util.ArrayList<>();
            for (int i = 0; i < pages.getCount(); i++) titles.add(pages.getPageTitle(i).toString());
            assertEquals(byApp ? java.util.Arrays.asList("Usage", "Storage", "Usage stats")
                    : java.util.Arrays.asList("Storage", "Usage stats"), titles);
        }
    }

    @Test
    public void seventhBoxIsThermalWhenTheStartFindsACpuTemperatureAndStartupOtherwise() throws Exception {
        // The flag left by an earlier screen gives way to what the start finds.
        MainActivity.bSupportCPUTemp = true;
        // With no zone in the directory, the seventh box shows Startup even though the flag was
        // left true.
        assertEquals(app.getString(R.string.type_startup), text(box(start(), R.id.box7), R.id.tvName));
        // Destroys the first dashboard, so the next start() builds a new one that scans the zones
        // again.
        stopScreens();

        // One zone with a temperature file and a type file is enough for the start to find a CPU
        // temperature.
        File zone = new File(zones, "thermal_zone0");
        zone.mkdir();
        Files.write(new File(zone, "temp").toPath(), "45000\n".getBytes());
        Files.write(new File(zone, "type").toPath(), "x86_pkg_temp\n".getBytes());
        MainActivity.bSupportCPUTemp = false;
        MainActivity main = start();
        View thermal = box(main, R.id.box7);
        assertEquals(app.getString(R.string.type_thermal), text(thermal, R.id.tvName));
        // The description counts the zones found, and one was written.
        assertEquals(app.getString(R.string.thermal_zone) + ": 1",
                text(thermal, R.id.tvDescription));
        thermal.performClick();
        assertEquals(ThermalActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void coreBarsShowEachCoreInItsColourAndRamAndStorageBarsTheirShares() throws Exception {
        MainActivity main = start();
        View cpu = box(main, R.id.box1);
        int cores = Runtime.getRuntime().availableProcessors();
        String[] colours = app.getResources().getStringArray(R.array.cpuCoreArray);
        int[] bars = { R.id.tvBar1, R.id.tvBar2, R.id.tvBar3, R.id.tvBar4, R.id.tvBar5, R.id.tvBar6,
                R.id.tvBar7, R.id.tvBar8, R.id.tvBar9, R.id.tvBar10, R.id.tvBar11, R.id.tvBar12,
                R.id.tvBar13, R.id.tvBar14, R.id.tvBar15, R.id.tvBar16 };
        for (int i = 0; i < bars.length; i++) {
            // i is zero-based, so bars 1 to cores+1 show. With 4 cores, i runs 0 to 4: bars 1 to 5
            // are visible and bars 6 to 16 are gone.
            assertEquals("bar " + (i + 1), i <= cores ? View.VISIBLE : View.GONE, cpu.findViewById(bars[i]).getVisibility());
        }
        // Bar 1 is filled with the first colour of the core colour array.
        assertEquals(android.graphics.Color.parseColor(colours[0]),
                ((ColorDrawable) cpu.findViewById(R.id.tvBar1).getBackground()).getColor());

        View ram = box(main, R.id.box2);
        // (4096 - 1024) / 4096 = 0.75 used and 1024 / 4096 = 0.25 left, as layout weights.
        assertEquals(0.75f, weight(ram, R.id.tvBarUsed), 0.001f);
        assertEquals(0.25f, weight(ram, R.id.tvBarRemain), 0.001f);
        assertEquals("Available: 1024MB (25%)\nTotal: 4096MB", text(ram, R.id.tvDescription));

        View storage = box(main, R.id.box4);
        // Free and total are each the sum of internal and external storage, as the dashboard adds
        // them.
        long free = Util.getAvailableInternalMemoryLong() + Util.getAvailableExternalMemoryLong();
        long total = Util.getTotalInternalMemoryLong() + Util.getTotalExternalMemoryLong();
        float used = weight(storage, R.id.tvBarUsed), remain = weight(storage, R.id.tvBarRemain);
        // Other programs may write to the disk meanwhile: the shares hold to a hundredth, the total to a millionth.
        assertEquals((double) (total - free) / total, used / (used + remain), 0.01);
        // The two weights add up to the total itself, so the storage bar's weights are plain
        // storage amounts and not fractions.
        assertEquals(total, used + remain, total * 1e-6);
        assertTrue(text(box(main, R.id.box3), R.id.tvDescription).contains("Level: 60.0% (30.0°C)"));
    }

    @Test
    public void batteryBarIsDrawnAgainAtTheNextTicksLevel() throws Exception {
        MainActivity main = start();
        View battery = box(main, R.id.box3);
        View used = battery.findViewById(R.id.tvBarUsed);
        // Lets layout run, so that widths can be read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        int full = ((View) used.getParent()).getWidth();
        // 60% of the bar's parent, within 2 px for rounding.
        assertEquals(full * 0.6, used.getWidth(), 2);

        // A new sticky broadcast at level 20 of 100. The dashboard picks it up on a later tick.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 20).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Polls at most 100 times 50 ms, about 5 s, until the description shows the new level.
        // Only then is the redrawn width checked.
        for (int i = 0; i < 100 && !text(battery, R.id.tvDescription).contains("Level: 20.0%"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // The used part is now 20% of the same parent width.
        assertEquals(full * 0.2, used.getWidth(), 2);
    }

    @Test
    public void networkIconShowsTheDirectionOfTheLastSecondsTraffic() throws Exception {
        // Equal starting totals, read at start, give no traffic in either direction, so the icon
        // starts at net_zero.
        ShadowTrafficStats.setTotalTxBytes(100000);
        ShadowTrafficStats.setTotalRxBytes(100000);
        MainActivity main = start();
        ImageView icon = box(main, R.id.box5).findViewById(R.id.image);
        assertEquals(R.drawable.ic_action_net_zero, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // 8192 more bytes sent: 8192 / 1024 = 8.0 KB in one second, upload only, so the icon
        // should turn to net_up.
        ShadowTrafficStats.setTotalTxBytes(100000 + 8192);
        // Polls at most 60 times 50 ms, about 3 s, until the icon leaves net_zero.
        for (int i = 0; i < 60 && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_net_zero; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(R.drawable.ic_action_net_up, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(text(box(main, R.id.box5), R.id.tvDescription).contains("Up: 8.0 KB/s"));
    }

    @Test
    public void drawerOpensTheScreensThatNoBoxOpens() throws Exception {
        MainActivity main = start();
        ListView drawer = main.findViewById(R.id.lvDrawer);
        Class<?>[] screens = { AppPreferenceActivity.class, ProcessViewActivity.class, LogcatActivity.class,
                DumpsysActivity.class, OsListActivity.class, UpgradeActivity.class, AboutActivity.class };
        // The drawer has exactly these seven items in this order, each opening a screen that no
        // box opens.
        assertEquals(screens.length, drawer.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            drawer.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
