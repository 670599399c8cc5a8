/*
 * Opens the memory screen and the process view at a fixed 360dp by 640dp xhdpi size, where 1dp is
 * 2 px, so bar widths can be checked in pixels. Some tests compare the pages with this machine's
 * /proc/meminfo, /proc/zoneinfo and its own JVM process. Others point the static command arrays at
 * files written by write() to check the parsing rules. The helpers come from
 * ResourceScreenSupport, and every test that changes a shared static array puts it back in
 * finally, with closeAll after each test.
 */
package info.selmevia.taskmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static info.selmevia.taskmanager.ResourceScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The memory screen through MainActivity.showMemory, and the process view through showProcessView. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MemoryScreenTest {

    @After
    public void tearDown() {
        closeAll();
    }

    /**
     * Reads this machine's MemTotal in kB, to compare with what the pages show.
     */
    private static long memTotalKb() throws Exception {
        Matcher m = Pattern.compile("MemTotal:\\s+(\\d+) kB").matcher(new String(Files.readAllBytes(Paths.get("/proc/meminfo"))));
        assertTrue(m.find());
        return Long.parseLong(m.group(1));
    }

    @Test
    public void summaryPageShowsThisMachinesMeminfoBars() throws Exception {
        MemoryActivity activity = open(MainActivity::showMemory, MemoryActivity.class);
        assertEquals(Arrays.asList("Summary", "Meminfo", "Zones", "Processes"), titles(activity));
        View summary = ((MemorySummaryFragment) page(activity, "Summary")).getView();
        // kB divided by 1024, rounded to whole MB, as the summary label prints it.
        assertEquals(String.format("Total - %.0fMB", memTotalKb() / 1024.0), text(summary, R.id.tvPartName1));
        // The total bar is 180dp wide, which is 360 px at xhdpi, within 1 px.
        assertEquals((int) Util.dp2Pixel(activity, 180), width(summary.findViewById(R.id.tvPartBar1)), 1);
    }

    @Test
    public void meminfoPageShowsThisMachinesFieldsInMbWithTotalAtFullWidth() throws Exception {
        MemoryActivity activity = open(MainActivity::showMemory, MemoryActivity.class);
        ListView list = ((MemoryInfoListFragment) page(activity, "Meminfo")).getView().findViewById(R.id.lvMeminfo);
        // The first row after the headers is MemTotal.
        View total = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals(String.format("%.0fMB", memTotalKb() / 1024.0), text(total, R.id.tvRam));
        // Total takes the full bar, 0.28 of the 360dp width: 100.8dp, about 201 px at xhdpi.
        assertEquals((int) Util.dp2Pixel(activity, 360 * 0.28f), width(total.findViewById(R.id.tvBar)), 1);
        assertEquals(17, rows(list).size());
    }

    @Test
    public void meminfoRulesScaleBarsToTheLargestFieldAndFallBackToActivityManager() throws Exception {
        // Saves the path at index 1, which the next line points at a written meminfo.
        String path = Util.MEMINFO_CMD[1];
        Util.MEMINFO_CMD[1] = write("meminfo", "MemTotal:        2048000 kB\nMemFree:         1024000 kB\n"
                + "Buffers:          512000 kB\nCached:           256000 kB\nActive:           204800 kB\n"
                + "Inactive:         102400 kB\nHugePages_Total:       0\n").getPath();
        try {
            MemoryActivity activity = open(MainActivity::showMemory, MemoryActivity.class);
            ListView list = ((MemoryInfoListFragment) page(activity, "Meminfo")).getView().findViewById(R.id.lvMeminfo);
            int full = (int) Util.dp2Pixel(activity, 360 * 0.28f);
            View free = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
            View highTotal = list.getAdapter().getView(list.getHeaderViewsCount() + 6, null, list);
            // MemFree 1024000 kB / 1024 = 1000MB.
            assertEquals("1000MB", text(free, R.id.tvRam));
            // Bars scale to the largest field, MemTotal 2048000 kB, so MemFree at half of that
            // draws half the full width.
            assertEquals(full / 2, width(free.findViewById(R.id.tvBar)), 1);
            // The row at this position has no field in the file: it shows 0MB and a bar of zero
            // width.
            assertEquals("0MB", text(highTotal, R.id.tvRam));
            assertEquals(0, width(highTotal.findViewById(R.id.tvBar)));

            View summary = ((MemorySummaryFragment) page(activity, "Summary")).getView();
            // Buffers 512000 kB / 1024 = 500MB.
            assertEquals("Buffers - 500MB", text(summary, R.id.tvPartName3));
            // On the summary, a field missing from the file shows n/a instead of 0MB.
            assertEquals("High total - n/a", text(summary, R.id.tvPartName7));
            // Closes the screens, so that the next open reads the new meminfo.
            closeAll();

            // Five fields or fewer: the summary takes ActivityManager's figures instead.
            Util.MEMINFO_CMD[1] = write("meminfo", "MemTotal:        2048000 kB\nMemFree:         1024000 kB\n").getPath();
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            // 3000MB total, 1000MB available and a 200MB threshold: free above the threshold is
            // 1000 - 200 = 800MB.
            info.totalMem = 3000L * 1024 * 1024;
            info.availMem = 1000L * 1024 * 1024;
            info.threshold = 200L * 1024 * 1024;
            shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
            activity = open(MainActivity::showMemory, MemoryActivity.class);
            summary = ((MemorySummaryFragment) page(activity, "Summary")).getView();
            assertEquals("Total - 3000MB", text(summary, R.id.tvPartName1));
            assertEquals("Available - 1000MB", text(summary, R.id.tvPartName2));
            assertEquals("Free above threshold - 800MB", text(summary, R.id.tvPartName3));
            assertEquals("Low-memory threshold - 200MB", text(summary, R.id.tvPartName4));
        } finally {
            Util.MEMINFO_CMD[1] = path;
        }
    }

    @Test
    public void zonesPageHasOneRowPerZoneOfThisMachine() throws Exception {
        List<String> zones = new ArrayList<>();
        // Collects the host's zone names in file order, one per "Node N, zone NAME" line.
        Matcher m = Pattern.compile("(?m)^Node \\d+, zone\\s+(\\S+)").matcher(new String(Files.readAllBytes(Paths.get("/proc/zoneinfo"))));
        while (m.find()) zones.add(m.group(1));

        MemoryActivity activity = open(MainActivity::showMemory, MemoryActivity.class);
        ListView list = ((MemoryZoneListFragment) page(activity, "Zones")).getView().findViewById(R.id.lvZoneinfo);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(text(list.getAdapter().getView(i, null, list), R.id.tvZoneName));
        }
        assertEquals(zones, shown);
    }

    @Test
    public void zoneinfoRulesSkipPerZoneCountersAndGroupZonesByNode() throws Exception {
        String path = ZoneinfoParser.ZONEINFO_CMD[1];
        // Three zones on two nodes. DMA carries per-node counters and pagesets for cpu 0 and cpu
        // 1, Node 0 Normal carries only its page figures, and Node 1 Normal has no pagesets.
        ZoneinfoParser.ZONEINFO_CMD[1] = write("zoneinfo", "Node 0, zone      DMA\n  per-node stats\n"
                + "      nr_inactive_anon 195708\n  pages free     3840\n        min      44\n        low      55\n"
                + "        high     66\n        spanned  4095\n        present  3998\n      nr_zone_inactive_anon 0\n"
                + "  pagesets\n    cpu: 0\n              count: 5\n              high:  186\n              batch: 31\n"
                + "              high_min: 5971\n  vm stats threshold: 24\n    cpu: 1\n              count: 7\n"
                + "              high:  0\n              batch: 63\n"
                + "Node 0, zone   Normal\n  pages free     226614\n        min      7292\n        low      9115\n"
                + "        high     10938\n        spanned  5505024\n        present  5505024\n"
                + "      nr_zone_active_file 137540\n"
                + "Node 1, zone   Normal\n  pages free     10\n        min      1\n        low      2\n        high     3\n"
                + "        spanned  40\n        present  30\n").getPath();
        try {
            MemoryActivity activity = open(MainActivity::showMemory, MemoryActivity.class);
            ListView list = ((MemoryZoneListFragment) page(activity, "Zones")).getView().findViewById(R.id.lvZoneinfo);
            assertEquals(3, list.getAdapter().getCount());
            View dma = list.getAdapter().getView(0, null, list);
            View normal = list.getAdapter().getView(1, null, list);
            View node1 = list.getAdapter().getView(2, null, list);
            // Only the zone's pages free, min, low, high, spanned and present values fill the
            // fields. nr_inactive_anon, nr_zone_inactive_anon and the pageset high are not taken.
            assertEquals(Arrays.asList("Node 0", "DMA", "3840", "44", "55", "66", "4095", "3998"), Arrays.asList(
                    text(dma, R.id.tvNodeName), text(dma, R.id.tvZoneName), text(dma, R.id.tvFreePageValue),
                    text(dma, R.id.tvMinPageValue), text(dma, R.id.tvLowPageValue), text(dma, R.id.tvHighPageValue),
                    text(dma, R.id.tvSpanPageValue), text(dma, R.id.tvPresentPageValue)));
            // The second cpu slot shows the second pageset, and a third slot stays hidden because
            // DMA has two.
            assertEquals("Cpu: 1", text(dma.findViewById(R.id.cpu2), R.id.tvCpuName));
            assertEquals(View.GONE, dma.findViewById(R.id.cpu3).getVisibility());
            // The node header shows on the first zone of each node only, so it is hidden on Node
            // 0's Normal.
            assertEquals(View.VISIBLE, dma.findViewById(R.id.tvNodeHolderLayout).getVisibility());
            assertEquals(View.GONE, normal.findViewById(R.id.tvNodeHolderLayout).getVisibility());
            assertEquals(View.VISIBLE, node1.findViewById(R.id.tvNodeHolderLayout).getVisibility());
            // A zone without pagesets hides even the first cpu slot.
            assertEquals(View.GONE, node1.findViewById(R.id.cpu1).getVisibility());
        } finally {
            ZoneinfoParser.ZONEINFO_CMD[1] = path;
        }
    }

    @Test
    public void processesPageListsThisMachineWithMemoryByPidAndOpensTheAppPopup() {
        MemoryActivity activity = open(MainActivity::showMemory, MemoryActivity.class);
        MemoryFragment processes = page(activity, "Processes");
        TopData self = self();
        // The memory figure arrives after the list itself, so the test waits for it, up to 10000.
        waitFor(() -> self.totalPssKB > 0, 10000);
        assertTrue(self.ram, self.ram.endsWith("MB"));

        ListView list = processes.getView().findViewById(R.id.lvMain);
        // A row's list position is its index in the static topData plus the list's header count.
        int position = MemoryFragment.topData.indexOf(self) + list.getHeaderViewsCount();
        list.setSelection(position);
        settle();
        pickFromPopup(list, position, "Force stop");
        // The shadow activity manager reports the package that "Force stop" passed on, which must
        // be this JVM's row.
        assertEquals(self.pkname, shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
    }

    @Test
    public void processesPageMeasuresEachRowWhereTheSortHasMovedIt() throws Exception {
        // A real process with a known pid that lives for 60 s, so that its memory can be measured.
        Process sleep = new ProcessBuilder("sleep", "60").start();
        // The array is static and shared, so a copy is kept to put it back in finally.
        String[] top = Util.TOP_SHORT_COMMAND.clone();
        String header = "    PID USER      PR  NI    VIRT    RES    SHR S  %CPU  %MEM     TIME+ COMMAND\n";
        String row = "%7d root      20   0    9088   5292   3236 S   0.0   0.0   0:00.01 %s\n";
        // With cat in place of top, the command prints the file written at index 1, and the two
        // /dev/null arguments add nothing.
        Util.TOP_SHORT_COMMAND[0] = "cat";
        Util.TOP_SHORT_COMMAND[2] = Util.TOP_SHORT_COMMAND[3] = "/dev/null";
        try {
            Util.TOP_SHORT_COMMAND[1] = write("top", header + String.format(row, sleep.pid(), "small")).getPath();
            open(MainActivity::showMemory, MemoryActivity.class);
            // Waits until the single row, the sleep process, has a measured memory figure.
            waitFor(() -> MemoryFragment.topData.get(0).totalPssKB > 0, 10000);

            // This JVM comes in above it under a new name; the sort by the figures known so far puts it second.
            Util.TOP_SHORT_COMMAND[1] = write("top", header + String.format(row, ProcessHandle.current().pid(), "new")
                    + String.format(row, sleep.pid(), "small")).getPath();
            // Waits for both rows, and for the one sorted into second place to be measured.
            waitFor(() -> MemoryFragment.topData.size() == 2 && MemoryFragment.topData.get(1).totalPssKB > 0, 10000);
            assertEquals("new", MemoryFragment.topData.get(1).pkname);
            assertTrue(MemoryFragment.topData.get(1).totalPssKB > 0);
        } finally {
            // Copies back element by element, because other code holds this same array.
            System.arraycopy(top, 0, Util.TOP_SHORT_COMMAND, 0, top.length);
            // Ends the sleep process instead of leaving it running for the rest of its 60 s.
            sleep.destroy();
        }
    }

    @Test
    public void processViewShowsTheProcessList() {
        ProcessViewActivity activity = open(MainActivity::showProcessView, ProcessViewActivity.class);
        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.pager);
        // The process view holds the process list as its only page.
        assertEquals(1, pager.getAdapter().getCount());
        MemoryFragment processes = (MemoryFragment) activity.getSupportFragmentManager().getFragments().get(0);
        ListView list = processes.getView().findViewById(R.id.lvMain);
        TopData self = self();
        List<String> rows = rows(list);
        // Rows begin with the process name and a |, and list order follows topData.
        assertTrue(rows.get(MemoryFragment.topData.indexOf(self)).startsWith(self.pkname + "|"));
    }

    /**
     * Finds this JVM's row by pid, and fails the test if the list lacks it.
     */
    private static TopData self() {
        for (TopData data : MemoryFragment.topData) {
            if (data.pid == ProcessHandle.current().pid()) return data;
        }
        throw new AssertionError("this JVM is not in the list");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int width(View view) {
        // A spec of 0 is an unspecified size, so the view measures to the width it asks for
        // itself.
        view.measure(0, 0);
        return view.getMeasuredWidth();
    }
}
