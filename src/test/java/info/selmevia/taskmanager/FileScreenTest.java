/*
 * Opens the storage screen through MainActivity.showFile and checks its storage, file lock and
 * media codec pages. Apps are installed with given APK sizes, and codecs are added to
 * ShadowMediaCodecList. For the lock page, a test either holds a real lock or writes a lock table
 * whose path goes into LockParser's command array. The lock page's static flag is off before and
 * after each test, so only the tests that set it see a "File locks" title. One test collects
 * AsyncTask work in a list and runs it by hand to control when the storage load happens.
 */
package info.selmevia.taskmanager;

import android.content.Intent;
import android.media.MediaFormat;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static info.selmevia.taskmanager.ResourceScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The storage screen through MainActivity.showFile: storage, file locks and media codecs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FileScreenTest {

    @org.junit.Before
    public void lockPageOff() {
        // Keeps the lock page out of the titles unless a test turns it on.
        LockFragment.bLockSupported = false;
    }

    @After
    public void tearDown() {
        closeAll();
        LockFragment.bLockSupported = false;
    }

    /** The storage page's "Internal free" row as the disk's figures give it now. */
    private static String internalFreeRow() {
        // Built from the same Util calls the page uses, so the row can be compared as text.
        return "Internal free|" + Util.getAvailableInternalMemorySize() + " / " + Util.getTotalInternalMemoryPercent();
    }

    @Test
    public void storagePageShowsTheSummaryThenAppsByApkSizeAndOpensTheAppPopup() throws Exception {
        // Installed out of size order, so the order on the page must come from APK size.
        installApp("com.example.small", "Small", 1000);
        installApp("com.example.large", "Large", 3000);
        installApp("com.example.middle", "Middle", 2000);
        // Free space is read before and after opening because it can change while the page loads;
        // the row must match one of the two.
        String freeBefore = internalFreeRow();
        FileActivity activity = open(MainActivity::showFile, FileActivity.class);
        assertEquals(Arrays.asList("Storage", "Media codecs"), titles(activity));

        // The list is filled in the background; more than four entries means apps are there past
        // the summary rows.
        waitFor(() -> StorageFragment.storageList != null && StorageFragment.storageList.size() > 4, 10000);
        List<String> packages = new ArrayList<>();
        for (StorageData data : StorageFragment.storageList) packages.add(data.packageName);
        // Four summary rows when external storage exists and is separate from internal, otherwise
        // two. The last summary row has an empty package name.
        int summaryRows = Util.externalMemoryAvailable() && !Util.IsInternalExternalTheSame() ? 4 : 2;
        assertEquals("", packages.get(summaryRows - 1));
        // Apps follow the summary, largest APK first: 3000, then 2000, then 1000.
        assertTrue(packages.toString(), packages.indexOf("com.example.large") >= summaryRows
                && packages.indexOf("com.example.large") < packages.indexOf("com.example.middle")
                && packages.indexOf("com.example.middle") < packages.indexOf("com.example.small"));

        ListView list = ((StorageFragment) page(activity, "Storage")).getView().findViewById(R.id.lvStorage);
        List<String> rows = rows(list);
        assertEquals("Internal total|" + Util.getTotalInternalMemorySize(), rows.get(0));
        String freeAfter = internalFreeRow();
        assertTrue(rows.get(1), rows.get(1).equals(freeBefore) || rows.get(1).equals(freeAfter));
        // The total is not a zero size.
        assertNotEquals(Util.formatSize(0), Util.getTotalInternalMemorySize());

        int large = packages.indexOf("com.example.large") + list.getHeaderViewsCount();
        android.view.View row = list.getAdapter().getView(large, null, list);
        // Label and size are filled into the row after it is built, hence the wait.
        waitFor(() -> texts(row).equals("Large|" + Util.formatSize(3000)), 5000);
        assertEquals("Large|" + Util.formatSize(3000), texts(row));

        list.setSelection(large);
        settle();
        // The popup offers three actions; App info is the one picked.
        assertEquals(Arrays.asList("App info", "Uninstall", "Force stop"), pickFromPopup(list, large, "App info"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.example.large", intent.getDataString());
    }

    @Test
    public void storagePageAskedToLoadAgainBeforeItsLoadRunsStillShowsTheApps() throws Exception {
        installApp("com.example.large", "Large", 3000);
        List<Runnable> pool = new ArrayList<>();
        // Background steps go into pool instead of running, until runAll takes them.
        ShadowPausedAsyncTask.overrideExecutor(pool::add); // background steps wait until run below
        FileActivity activity = open(MainActivity::showFile, FileActivity.class);
        ViewPager pager = activity.findViewById(R.id.pager);
        // Leaves the storage page and comes back before its load has run.
        pager.setCurrentItem(1); // away and back before the load runs
        pager.setCurrentItem(0);
        settle();
        // The loading text is still showing because nothing in the pool has run.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.tvLoading).getVisibility());

        // Recreating the activity builds a new storage page.
        opened.get(opened.size() - 1).recreate(); // turning the device makes a new storage page
        settle();
        pager = opened.get(opened.size() - 1).get().findViewById(R.id.pager);
        // The new page is hidden before its queued load runs, then shown again, and must still end
        // up listing the apps.
        pager.setCurrentItem(1); // hidden before its load runs, the page loads when shown again
        runAll(pool);
        pager.setCurrentItem(0);
        runAll(pool);
        List<String> packages = new ArrayList<>();
        for (StorageData data : StorageFragment.storageList) packages.add(data.packageName);
        // The first entry is a summary row with an empty package name.
        assertEquals("", packages.get(0));
        assertTrue(packages.toString(), packages.contains("com.example.large"));
    }

    /**
     * Runs the queued steps oldest first. Steps queued while others run are run too, until the
     * pool is empty.
     */
    private static void runAll(List<Runnable> pool) {
        while (!pool.isEmpty()) pool.remove(0).run();
        // Lets what the steps posted to the main looper run.
        settle();
    }

    @Test
    public void lockPageListsThisMachinesLocksLabelledWithTheOwningProcess() throws Exception {
        // An exclusive FileChannel lock held by this JVM, which Linux lists as a POSIX write lock.
        File file = File.createTempFile("lock", ".bin");
        file.deleteOnExit();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileLock lock = raf.getChannel().lock()) {
            LockFragment.bLockSupported = true;
            FileActivity activity = open(MainActivity::showFile, FileActivity.class);
            assertEquals(Arrays.asList("Storage", "File locks", "Media codecs"), titles(activity));
            ListView list = ((LockFragment) page(activity, "File locks")).getView().findViewById(R.id.lvLock);
            String self = selfName();
            boolean found = false;
            for (String row : rows(list)) {
                // Row pattern: the process name, an optional " (n)" count, then "|POSIX|Write".
                found |= row.matches(java.util.regex.Pattern.quote(self) + "( \\(\\d+\\))?\\|POSIX\\|Write");
            }
            assertTrue(rows(list) + " has " + self, found);
        }
    }

    @Test
    public void lockRulesMergeByPidTypeAndModeWithWritesFirst() throws Exception {
        long pid = ProcessHandle.current().pid();
        // Rows merge on pid, type and mode. The two FLOCK writes of this pid become one row with
        // "(2)". A pid with no running process is shown as its number. Writes come before reads.
        List<String> rows = lockRows("1: POSIX  ADVISORY  READ  " + pid + " fd:00:1 0 EOF\n"
                + "2: FLOCK  ADVISORY  WRITE " + pid + " fd:00:2 0 EOF\n"
                + "3: FLOCK  ADVISORY  WRITE " + pid + " fd:00:3 0 EOF\n"
                + "4: POSIX  ADVISORY  WRITE 99999999 fd:00:4 0 EOF\n");
        String self = selfName();
        assertEquals(Arrays.asList("99999999|POSIX|Write", self + " (2)|FLOCK|Write", self + "|POSIX|Read"), rows);
    }

    @Test
    public void lockPageKeepsReadingPastAProcessWaitingOnALock() throws Exception {
        // The "->" line is a process waiting on lock 1. Its row still appears, and the third lock
        // after it is read too. Rows are compared as sets since order is not what is checked here.
        List<String> rows = lockRows("1: POSIX  ADVISORY  WRITE 99999998 fd:00:1 0 EOF\n"
                + "1: -> POSIX  ADVISORY  WRITE 99999997 fd:00:1 0 EOF\n"
                + "2: FLOCK  ADVISORY  READ  99999996 fd:00:2 0 EOF\n");
        assertEquals(new java.util.HashSet<>(Arrays.asList("99999997|POSIX|Write", "99999998|POSIX|Write",
                "99999996|FLOCK|Read")), new java.util.HashSet<>(rows));
    }

    /** The lock page's rows, opened from the app's start on the given lock table. */
    private static List<String> lockRows(String locks) throws Exception {
        // Saves the real path, which is put back in the finally block.
        String path = LockParser.LOCKINFO_COMMAND[1];
        LockParser.LOCKINFO_COMMAND[1] = write("locks", locks).getPath();
        LockFragment.bLockSupported = true;
        try {
            FileActivity activity = open(MainActivity::showFile, FileActivity.class);
            return rows(((LockFragment) page(activity, "File locks")).getView().findViewById(R.id.lvLock));
        } finally {
            LockParser.LOCKINFO_COMMAND[1] = path;
        }
    }

    @Test
    public void mediaCodecPageListsTheDevicesCodecs() {
        // The codec's MIME type, shown in the row's last column.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).build()).build());
        FileActivity activity = open(MainActivity::showFile, FileActivity.class);
        ListView list = ((MediacodecFragment) page(activity, "Media codecs")).getView().findViewById(R.id.lvMediacodec);
        // Row: codec name, "Encoder", MIME type.
        assertEquals(Arrays.asList("c2.test.aac.encoder|Encoder|audio/mp4a-latm"), rows(list));
    }

    /** The name top gives this JVM's process, which the lock page shows for its locks. */
    private static String selfName() {
        // Finds this JVM's pid among top's processes and returns the name top gives it.
        for (TopData data : Util.execTopCommand4PidHash()) {
            if (data.pid == ProcessHandle.current().pid()) return data.pkname;
        }
        throw new AssertionError("this JVM is not in top");
    }
}
