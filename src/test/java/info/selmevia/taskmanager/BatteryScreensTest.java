/*
 * Opens the battery, sensor and thermal screens through the main screen and checks what each one
 * lists. The battery test sends a sticky battery broadcast and stores three level records. The
 * root test installs an app for uid 1041 and waits for both wakelock pages to load. The sensor
 * test registers shadow sensors. The thermal test builds its expectation from this machine's own
 * thermal files, so it holds whether or not any zone can be read.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The battery, sensor and thermal screens, opened from the main screen's boxes. */
@RunWith(RobolectricTestRunner.class)
public class BatteryScreensTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // PrefsUtil's fields are static and outlive a single test, so its instance is cleared and
        // the flags are set to Celsius without root before each test.
        ReflectionHelpers.setStaticField(PrefsUtil.class, "instance", null);
        PrefsUtil.bTempC = true;
        PrefsUtil.bSuAvailable = false;
    }

    @Test
    public void batteryPageShowsTheBroadcastAndChartsTheStoredLevelsOldestFirst() {
        // Level 45 of scale 50 gives 90%. Temperature 415 is in tenths of a degree, so 41.5 °C
        // shows as 41.5*9/5+32 = 106.7 °F, because bTempC is turned off before the screen opens.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 415)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        DBHelperOs db = new DBHelperOs(app);
        // Levels are stored 80, 60, 40 in that order, and the chart must return them in the same
        // order.
        for (long level : new long[] { 80, 60, 40 }) {
            DataOs record = new DataOs();
            record.setBatterylevelnum(level);
            db.addOsRecord(record);
        }
        PrefsUtil.bTempC = false;

        BatteryActivity activity = SysScreens.open(BatteryActivity.class, MainActivity::showBattery).get();

        // Without root, only these two pages show.
        assertEquals(Arrays.asList("Battery", "Sensors"), titles(activity));
        View page = page(activity, 0).getView();
        assertEquals("Level: 90%|Health: Overheat|Temperature: 106.7 °F|Voltage: 4123 mV|"
                + "Status: Charging|Power source: USB|Technology: Li-ion|Battery level over the usage records",
                SysScreens.texts(page));
        ViewGroup chartLayout = page.findViewById(R.id.chartLayout);
        // The level chart is the second child of chartLayout.
        BatterychartFragment.LevelChartView chart = (BatterychartFragment.LevelChartView) chartLayout.getChildAt(1);
        assertEquals(Arrays.asList(80L, 60L, 40L), chart.levels);
    }

    @Test
    public void withRootTheActiveWakelockPageListsTheStrongestTypeFirstUnderItsApp() throws Exception {
        // With root, the two wakelock pages join the tabs.
        PrefsUtil.bSuAvailable = true;
        PackageInfo audio = new PackageInfo();
        audio.packageName = "com.example.audio";
        audio.applicationInfo = new ApplicationInfo();
        audio.applicationInfo.packageName = audio.packageName;
        audio.applicationInfo.uid = 1041;
        audio.applicationInfo.nonLocalizedLabel = "Audio";
        shadowOf(app.getPackageManager()).installPackage(audio);
        // Uid 1041 maps to this package labelled Audio, so its row is named Audio, while uid 1000
        // has no package and shows as the bare number.
        shadowOf(app.getPackageManager()).setPackagesForUid(1041, audio.packageName);

        BatteryActivity activity = SysScreens.open(BatteryActivity.class, MainActivity::showBattery).get();

        assertEquals(Arrays.asList("Battery", "Sensors", "Active wakelocks", "Kernel wakelocks"), titles(activity));
        final ListView list = page(activity, 2).getView().findViewById(R.id.lvWakelock);
        // The list fills later, so the test polls until all three rows are in. Within uid 1000,
        // Bright screen must come before Partial.
        SysScreens.waitFor(() -> SysScreens.rows(list).size() == 3);
        assertEquals(Arrays.asList("1000|Bright screen", "1000|Partial", "Audio|Partial"), SysScreens.rows(list));

        // The kernel page lists this machine's wakeup sources, longest total time first, or its
        // empty view where the kernel's table can't be read.
        final KernelWakelockFragment kernel = (KernelWakelockFragment) page(activity, 3);
        // The adapter's first list is kept so the wait below ends once loading has put a new list
        // in place; the check compares identity, not content.
        final List<KernelWakelockData> initial = ReflectionHelpers.getField(kernel.adapter, "mObjects");
        SysScreens.waitFor(() -> kernel.wakelocks != initial);
        ListView kernelList = kernel.getView().findViewById(R.id.lvWakelock);
        assertEquals(kernel.wakelocks.size(), SysScreens.rows(kernelList).size());
        for (int i = 1; i < kernel.wakelocks.size(); i++) {
            // Each total time must be no larger than the one before it.
            assertTrue(kernel.wakelocks.get(i - 1).totalTime >= kernel.wakelocks.get(i).totalTime);
        }
        assertEquals(kernel.wakelocks.isEmpty(),
                kernel.getView().findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void sensorScreenListsNamedSensorsByPowerThenName() {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Pose has the highest power but is absent from the rows. Accel and Gyro tie at 0.5 and
        // fall back to name order, Accelerometer before Gyroscope, with Light's 0.2 last.
        addSensor(sensorManager, Sensor.TYPE_LIGHT, "Light sensor", 0.2f);
        addSensor(sensorManager, Sensor.TYPE_GYROSCOPE, "Gyro", 0.5f);
        addSensor(sensorManager, Sensor.TYPE_ACCELEROMETER, "Accel", 0.5f);
        addSensor(sensorManager, Sensor.TYPE_POSE_6DOF, "Pose", 9f);

        SensorActivity activity = SysScreens.open(SensorActivity.class, MainActivity::showSensor).get();

        ListView list = activity.findViewById(R.id.lvSensor);
        // Position 0 is the header row, which the three expected rows leave out; the vendor
        // appears in each row as (Acme) and power with three decimals.
        assertEquals("Sensors|Power", SysScreens.texts(list.getAdapter().getView(0, null, list)));
        assertEquals(Arrays.asList("Accelerometer|Accel (Acme)|0.500mA", "Gyroscope|Gyro (Acme)|0.500mA",
                "Light|Light sensor (Acme)|0.200mA"), SysScreens.rows(list));
    }

    @Test
    public void thermalScreenListsThisMachinesReadableZonesOrItsEmptyView() {
        // A LinkedHashSet drops duplicate entries and keeps the zone list's order. Only zones
        // whose file is readable and whose reading is 0 or more are expected.
        Set<String> expected = new LinkedHashSet<>();
        for (CPUTempFileData zone : Util.getThermalPathList()) {
            File temp = new File(zone.path);
            int celsius = Util.parseCPUTempByPath(zone.path);
            if (temp.canRead() && celsius >= 0) {
                expected.add(Util.getThermalPathName(zone.path) + "|" + celsius + " °C");
            }
        }

        ActivityController<ThermalActivity> controller = SysScreens.open(ThermalActivity.class, MainActivity::showThermal);
        ListView list = controller.get().findViewById(R.id.lvThermal);
        List<String> rows = SysScreens.rows(list);
        boolean emptyShown = controller.get().findViewById(R.id.emptyView).getVisibility() == View.VISIBLE;
        // The activity is torn down before the asserts, so it ends even when one of them fails.
        controller.pause().stop().destroy();

        assertEquals(new ArrayList<>(expected), rows);
        assertEquals(expected.isEmpty(), emptyShown);
    }

    private static void addSensor(SensorManager sensorManager, int type, String name, float power) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // Name, vendor and power are written straight into the Sensor's own fields through
        // reflection.
        ReflectionHelpers.setField(sensor, "mName", name);
        ReflectionHelpers.setField(sensor, "mVendor", "Acme");
        ReflectionHelpers.setField(sensor, "mPower", power);
        shadowOf(sensorManager).addSensor(sensor);
    }

    private static List<String> titles(BatteryActivity activity) {
        PagerAdapter adapter = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) titles.add(adapter.getPageTitle(i).toString());
        return titles;
    }

    private static Fragment page(BatteryActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // The fragment is taken from the pager's adapter by position: 0 is battery, 1 sensors, and
        // with root 2 and 3 are the wakelock pages.
        return ((BatteryActivity.BatteryPagerAdapter) pager.getAdapter()).getItem(position);
    }
}
