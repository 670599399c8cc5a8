/*
 * Opens the CPU screen through MainActivity.showCPU with the ResourceScreenSupport helpers and
 * checks each page against either the machine running the test or small files written for it. The
 * helpers open the activity, find a page by its title, read list rows as "a|b" strings and let
 * posted work settle. For the GPU, frequency and timer data, a test writes a file and puts its
 * path in index 1 of a static command array of GpuParser or CpuInfoParser, then puts the old path
 * back in a finally block. Tests that need the Apps, Frequency distribution or Timers page pass
 * Build.VERSION_CODES.M to open.
 */
package info.selmevia.taskmanager;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.echo.holographlibrary.LinePoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static info.selmevia.taskmanager.ResourceScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The CPU screen, opened through MainActivity.showCPU, page by page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CpuScreenTest {

    /**
     * Closes what open started during the test, so each test begins with no activity left over
     * from the one before.
     */
    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void cpuPageShowsThisMachineAndNoGpuPageWithoutKgsl() {
        // No SDK level is given here, so the Apps, frequency and timer pages are absent and only
        // CPU, and GPU on a kgsl machine, are expected.
        CpuActivity activity = open(MainActivity::showCPU, CpuActivity.class);

        // Android 7+ shows neither the apps, frequency nor timer page; the GPU page needs kgsl.
        boolean kgsl = new File(GpuParser.MAX_CLOCK_COMMAND[1]).exists() && new File(GpuParser.CLOCK_COMMAND[1]).exists();
        // The expected titles depend on whether both kgsl files exist on the host, read from the
        // same paths GpuParser uses. On a machine without them, the pager has the single title
        // "CPU".
        assertEquals(kgsl ? Arrays.asList("CPU", "GPU") : Arrays.asList("CPU"), titles(activity));

        CpuFragment cpu = page(activity, "CPU");
        // The app runs inside the test JVM, so the runtime row must show this JVM's own name.
        assertEquals(System.getProperty("java.vm.name"), text(cpu, R.id.tvRuntime));
        // Only the part after the slash is checked: on an eight-core host the text must end in
        // "/8".
        assertTrue(text(cpu, R.id.tvNumberOfCore).endsWith("/" + Runtime.getRuntime().availableProcessors()));
        List<LinePoint> points = ((com.echo.holographlibrary.LineGraph) cpu.getView().findViewById(R.id.graph))
                .getLines().get(0).getPoints();
        // The load history holds 20 points with x running 0 to 19, so the last point's x is 19.
        assertEquals(20, points.size());
        assertEquals(19f, points.get(19).getX(), 0f);
    }

    @Test
    public void appsPageListsThisMachinesProcessesAndOpensTheAppPopup() {
        CpuActivity activity = open(MainActivity::showCPU, CpuActivity.class, Build.VERSION_CODES.M);
        CpuloadingFragment apps = page(activity, "Apps");

        TopData self = null;
        // Every row's share is a whole number and a percent sign, such as "3%"; the failing value
        // is the assertion's message.
        for (TopData data : apps.topDataList) {
            assertTrue(data.cpuPercent, data.cpuPercent.matches("\\d+%"));
            // This JVM's own pid ties one row to a process known to be running, so the test does
            // not rely on any particular device process.
            if (data.pid == ProcessHandle.current().pid()) self = data;
        }
        assertTrue("this JVM is among top's processes", self != null);

        ListView list = apps.getView().findViewById(R.id.lvTop);
        // The ListView position is the list index plus the header count: index 4 with one header
        // is position 5.
        int position = apps.topDataList.indexOf(self) + list.getHeaderViewsCount();
        // Scrolls the row into view so that it has a child view to click.
        list.setSelection(position);
        settle();
        pickFromPopup(list, position, "App info");
        // The App info entry must start the system details screen for the row's package.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + self.pkname, intent.getDataString());
    }

    @Test
    public void appsPopupActsOnTheTappedAppWhenARefreshHasMovedItsRow() {
        CpuActivity activity = open(MainActivity::showCPU, CpuActivity.class, Build.VERSION_CODES.M);
        CpuloadingFragment apps = page(activity, "Apps");
        ListView list = apps.getView().findViewById(R.id.lvTop);
        // Position 1 is taken as the first data row, which holds when the list has one header
        // view.
        TopData tapped = apps.topDataList.get(0);
        list.setSelection(1);
        settle();
        // The list position minus the first visible position gives the child index of the row on
        // screen.
        list.performItemClick(list.getChildAt(1 - list.getFirstVisiblePosition()), 1, list.getAdapter().getItemId(1));
        settle();

        // While the popup is open, a refresh puts another app in the tapped row's place.
        List<TopData> refreshed = new ArrayList<>(apps.topDataList);
        // After the reverse, a different app sits at the tapped position whenever the list has
        // more than one app.
        Collections.reverse(refreshed);
        apps.topDataList = refreshed;
        ListView menu = NetTestSupport.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // The popup's first entry is App info.
        assertEquals("App info", texts(menu.getAdapter().getView(0, null, menu)));
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        settle();
        // The intent must carry the package that was tapped, not the one now at that row, so the
        // popup has to keep the app it was opened for.
        assertEquals("package:" + tapped.pkname, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void appsPageRefreshesAgainAfterAPauseAndSwapsItsListOnTheUiThread() throws Exception {
        CpuActivity activity = open(MainActivity::showCPU, CpuActivity.class, Build.VERSION_CODES.M);
        CpuloadingFragment apps = page(activity, "Apps");
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(titles(activity).indexOf("Apps"));
        settle();
        ListView list = apps.getView().findViewById(R.id.lvTop);
        // A refresh is detected by the field pointing to a different list object, not by its
        // contents.
        List<TopData> before = apps.topDataList;
        // Two more processes, so that the next list is longer.
        Process one = new ProcessBuilder("sleep", "30").start(), two = new ProcessBuilder("sleep", "30").start();
        try {
            // A pause followed by a resume of the latest opened activity starts another refresh.
            opened.get(opened.size() - 1).pause().resume();
            // Until the UI thread takes the new list, the adapter keeps the row count the ListView knows.
            long end = System.currentTimeMillis() + 4000;
            while (apps.topDataList == before && System.currentTimeMillis() < end) Thread.sleep(20);
            // While the field still holds the old list (or 4 s have passed), the adapter must
            // report the count the ListView already has. ListView expects its adapter's count to
            // change only together with a change notification on the UI thread.
            assertEquals(list.getCount(), list.getAdapter().getCount());

            // Waits up to 10 s for the new list to be taken.
            waitFor(() -> apps.topDataList != before, 10000);
            // The new list must contain the first sleep process.
            assertTrue(apps.topDataList.stream().anyMatch(data -> data.pid == one.pid()));
        } finally {
            // Kills both sleeps even when an assertion fails, so they do not outlive the test.
            one.destroy();
            two.destroy();
        }
    }

    @Test
    public void appsPageExtractsTheApkOnceTheStoragePermissionIsGranted() throws Exception {
        // A mounted external storage state lets the app's SD directory be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CpuActivity activity = open(MainActivity::showCPU, CpuActivity.class, Build.VERSION_CODES.M);
        CpuloadingFragment apps = page(activity, "Apps");
        TopData self = null;
        for (TopData data : apps.topDataList) {
            if (data.pid == ProcessHandle.current().pid()) self = data;
        }
        // Installs a package under this process's name, labelled "Self", with a 100-byte APK, so
        // the Extract APK action has a file to copy.
        installApp(self.pkname, "Self", 100);

        ListView list = apps.getView().findViewById(R.id.lvTop);
        int position = apps.topDataList.indexOf(self) + list.getHeaderViewsCount();
        list.setSelection(position);
        settle();
        pickFromPopup(list, position, "Extract APK");
        // Extract APK first asks for the storage permission; 1001 is the request code the test
        // then hands back.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Grants the permissions, then delivers the result by hand, since no system dialog answers
        // the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.EXTRACT_APK_PERMISSIONS_REQUIRED);
        activity.onRequestPermissionsResult(1001, MainActivity.EXTRACT_APK_PERMISSIONS_REQUIRED,
                new int[] { PackageManager.PERMISSION_GRANTED });
        // The copy lands in the app's SD directory as "<package>.apk" and keeps all 100 bytes.
        File apk = new File(Util.getAppSDDirectory(), self.pkname + ".apk");
        assertEquals(100, apk.length());
        assertEquals(activity.getString(R.string.apk_extracted_to, apk.getPath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpuPageShowsKgslClocksAndTheCachedGlStrings() throws Exception {
        // Copies of both arrays keep the real paths for the finally block.
        String[] max = GpuParser.MAX_CLOCK_COMMAND.clone(), clock = GpuParser.CLOCK_COMMAND.clone();
        GpuParser.MAX_CLOCK_COMMAND[1] = write("max_gpuclk", "450000000\n").getPath();
        GpuParser.CLOCK_COMMAND[1] = write("gpuclk", "200000000\n").getPath();
        // The GL strings are read from preferences, so they are set here.
        PrefsUtil.getDefault(RuntimeEnvironment.getApplication()).setGpuRenderer("Renderer 9");
        PrefsUtil.getDefault(RuntimeEnvironment.getApplication()).setGpuVendor("Vendor V");
        PrefsUtil.getDefault(RuntimeEnvironment.getApplication()).setGpuVersion("OpenGL ES 3.2");
        try {
            CpuActivity activity = open(MainActivity::showCPU, CpuActivity.class);
            GpuFragment gpu = page(activity, "GPU");
            // Clocks in Hz are shown in MHz: 450000000 becomes "450MHz" and 200000000 becomes
            // "200MHz".
            assertEquals(Arrays.asList("Max. frequency|450MHz", "Clock|200MHz", "Renderer|Renderer 9",
                    "Vendor|Vendor V", "Version|OpenGL ES 3.2"), rows(gpu.getView().findViewById(R.id.lvGpu)));
            // Closes the first activity so the GPU page is built again from the changed clock
            // file.
            closeAll();

            // A clock file that reads no number still leaves the GL strings.
            GpuParser.CLOCK_COMMAND[1] = write("gpuclk", "\n").getPath();
            // With a blank clock file, both frequency rows go, even though the max clock file
            // still holds 450000000.
            gpu = page(open(MainActivity::showCPU, CpuActivity.class), "GPU");
            assertEquals(Arrays.asList("Renderer|Renderer 9", "Vendor|Vendor V", "Version|OpenGL ES 3.2"),
                    rows(gpu.getView().findViewById(R.id.lvGpu)));
        } finally {
            // Puts the real paths back for later tests.
            GpuParser.MAX_CLOCK_COMMAND[1] = max[1];
            GpuParser.CLOCK_COMMAND[1] = clock[1];
        }
    }

    @Test
    public void frequencyPageGivesEachFrequencyItsShareWithTheLargestAtFullWidth() throws Exception {
        String path = CpuInfoParser.CPUFREQDIST_COMMAND[1];
        // Per-core averages 20, 40 and 20 (N/A left out of the sum): shares 25%, 50%, 25%.
        CpuInfoParser.CPUFREQDIST_COMMAND[1] = write("all_time_in_state",
                "freq\tcpu0\tcpu1\n300000\t10\t30\n600000\t40\t40\n1200000\tN/A\t40\n").getPath();
        // Turns the page on without relying on the host, so it is offered for the file written
        // above.
        CpuFreqDistributionFragment.bSupportCpuFreqDistribution = true;
        try {
            CpuActivity activity = open(MainActivity::showCPU, CpuActivity.class, Build.VERSION_CODES.M);
            CpuFreqDistributionFragment freq = page(activity, "Frequency distribution");
            ListView list = freq.getView().findViewById(R.id.lvFreqdist);
            // Frequencies in kHz are shown in MHz (300000 becomes "300 MHz"). The bar column is
            // empty text, hence the "||".
            assertEquals(Arrays.asList("300 MHz||25.00%", "600 MHz||50.00%", "1200 MHz||25.00%"), rows(list));
            // Row 1, the 50% share, is the largest and gets full width. Row 0 has half that share.
            int full = bar(list, 1), quarter = bar(list, 0);
            // Full width is 28% of the 360dp screen, 100.8dp, which is about 201 px at xhdpi's 2x
            // density.
            assertEquals((int) Util.dp2Pixel(activity, 360 * 0.28f), full);
            // 25% against 50% gives half the full width, allowing 1 px for rounding.
            assertEquals(full / 2, quarter, 1);
        } finally {
            CpuInfoParser.CPUFREQDIST_COMMAND[1] = path;
        }
    }

    @Test
    public void frequencyPageIsEmptyWithoutAllTimeInState() throws Exception {
        String path = CpuInfoParser.CPUFREQDIST_COMMAND[1];
        // A path that does not exist, so nothing can be read.
        CpuInfoParser.CPUFREQDIST_COMMAND[1] = "/nonexistent/all_time_in_state";
        CpuFreqDistributionFragment.bSupportCpuFreqDistribution = true;
        try {
            CpuActivity activity = open(MainActivity::showCPU, CpuActivity.class, Build.VERSION_CODES.M);
            CpuFreqDistributionFragment freq = page(activity, "Frequency distribution");
            ListView list = freq.getView().findViewById(R.id.lvFreqdist);
            // No rows, and the page's empty view is the one the list shows.
            assertEquals(0, rows(list).size());
            assertEquals(list.getEmptyView(), freq.getView().findViewById(R.id.emptyView));
        } finally {
            CpuInfoParser.CPUFREQDIST_COMMAND[1] = path;
        }
    }

    @Test
    public void timerPageGroupsTimersByProcessAndStateMostFrequentFirst() throws Exception {
        String path = CpuInfoParser.TIMER_COMMAND[1];
        CpuInfoParser.TIMER_COMMAND[1] = write("timer_list", "Timer List Version: v0.6\n"
                + "cpu: 0\n clock 0:\n  .base:       c0b1f7c0\nactive timers:\n"
                + " #0: <c0b1f7c0>, tick_sched_timer, S:01, hrtimer_start_range_ns, swapper/0\n"
                + " # expires at 1000-1000 nsecs [in 100 to 100 nsecs]\n"
                + " #1: <c0b1f7c4>, hrtimer_wakeup, S:01, hrtimer_start_range_ns, system_server/123\n"
                + " #2: <c0b1f7c8>, hrtimer_wakeup, S:01, hrtimer_start_range_ns, system_server/456\n"
                + " #3: <c0b1f7cc>, it_real_fn, S:00, do_setitimer, Thread-12/900\n"
                + " #4: <c0b1f7d0>, hrtimer_wakeup, S:00, hrtimer_start_range_ns, system_server/789\n").getPath();
        TimerFragment.bSupportTimer = true;
        try {
            CpuActivity activity = open(MainActivity::showCPU, CpuActivity.class, Build.VERSION_CODES.M);
            TimerFragment timer = page(activity, "Timers");
            // The two S:01 system_server timers (pids 123 and 456) merge into "System Server
            // (2)|Enqueued". The S:00 one, pid 789, keeps its own "Inactive" row because its state
            // differs. Names lose their pid and numeric suffix. The merged row of 2 comes first;
            // the single-count rows follow here in file order.
            assertEquals(Arrays.asList("System Server (2)|Enqueued", "swapper|Enqueued", "Thread|Inactive",
                    "System Server|Inactive"), rows(timer.getView().findViewById(R.id.lvTimer)));
        } finally {
            // Puts the real timer path back.
            CpuInfoParser.TIMER_COMMAND[1] = path;
        }
    }

    /**
     * Reads the text of a view in the fragment's layout.
     */
    private static String text(android.support.v4.app.Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static int bar(ListView list, int row) {
        // Builds a fresh row view with no view to reuse, offset by the header count, and takes its
        // bar.
        TextView bar = list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list).findViewById(R.id.tvBar);
        // Measuring with both specs unspecified gives the width the bar asks for itself, with no
        // parent limiting it.
        bar.measure(0, 0);
        return bar.getMeasuredWidth();
    }
}
