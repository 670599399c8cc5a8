/*
 * Checks the logcat parser and the logcat screen against the fixed log that the test data's logcat
 * prints. The parser test turns each entry into one string so that a single list comparison checks
 * every field, then runs the same log through tag filters and a clear. The screen tests drive the
 * menu: the tag dialog, refresh and clear. Another thread refills the screen's tags while the tag
 * dialog opens again and again. The setup deletes a marker file and resets the static tag filter,
 * so that every test starts from the whole log and no filter.
 */
package info.selmevia.taskmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The logcat viewer and its parser, on the log that the test data's logcat command (first on the
 * tests' PATH, src/test/resources/sys/bin) prints through su.
 */
@RunWith(RobolectricTestRunner.class)
public class LogcatTest {

    @Before
    public void setUp() {
        new File("/tmp/taskmanager-test-logcat.cleared").delete();
        // filterTag is static, so a tag chosen in an earlier test would otherwise still filter
        // this one.
        LogcatActivity.filterTag = "";
    }

    @Test
    public void parserSplitsPriorityTagPidAndMessageAndSkipsItsOwnAndPidlessLines() {
        List<String> rows = new ArrayList<>();
        // An empty filter with false as the last argument reads the whole log. The divider line
        // comes back with an empty priority, an empty tag and pid 0.
        for (LogcatData data : LogcatParser.getLogcatCommand(RuntimeEnvironment.getApplication(), "", false)) {
            rows.add(data.priority + "|" + data.tag + "|" + data.pid + "|" + data.message);
        }
        assertEquals(Arrays.asList(
                "||0|--------- beginning of main",
                "I|ActivityManager|612| Start proc 4242:com.example.mail/u0a77 for service",
                "D|dalvikvm|4242| GC_CONCURRENT freed 1024K, 12% free",
                "E|kinfo_cache|25310| <c00b4f1c>  <b006b5b0> __bug+0x28/0x2c",
                "I|ActivityManager|612| Displayed com.example.mail/.Inbox: +340ms"), rows);

        // Only the two ActivityManager entries (pid 612) pass this filter.
        assertEquals(2, LogcatParser.getLogcatCommand(RuntimeEnvironment.getApplication(), "ActivityManager", false).size());
        // A | separates alternatives: "dalvikvm" matches the GC entry and "Start proc" matches the
        // first ActivityManager entry, which makes 2.
        assertEquals(2, LogcatParser.getLogcatCommand(RuntimeEnvironment.getApplication(), "dalvikvm|Start proc", false).size());
        // true clears the log, and that call itself returns no entries.
        assertEquals(0, LogcatParser.getLogcatCommand(RuntimeEnvironment.getApplication(), "", true).size());
        // A later read without clearing still finds nothing, because the clear lasts until setUp
        // deletes the marker.
        assertEquals(0, LogcatParser.getLogcatCommand(RuntimeEnvironment.getApplication(), "", false).size());
    }

    @Test
    public void screenListsTheLogFiltersByAChosenTagThroughARefreshAndClearingEmptiesIt() throws Exception {
        final LogcatActivity activity = SysScreens.open(LogcatActivity.class, MainActivity::showLogcat).get();
        final ListView list = activity.findViewById(R.id.lvLogcat);
        // The message view is hidden once loading has finished, so the rows are only read after
        // that.
        SysScreens.waitFor(() -> activity.messageView.getVisibility() == View.GONE);
        assertEquals(5, SysScreens.rows(list).size());
        // Screen rows read pid|tag|message, without the priority, and row 2 is the third entry of
        // the log.
        assertEquals("4242|dalvikvm| GC_CONCURRENT freed 1024K, 12% free", SysScreens.rows(list).get(2));

        shadowOf(activity).clickMenuItem(R.id.action_tag);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListAdapter tags = dialog.getListView().getAdapter();
        // "All" heads the tag list, and the log's tags follow it.
        assertEquals("All", tags.getItem(0));
        for (int i = 0; i < tags.getCount(); i++) {
            if ("dalvikvm".equals(tags.getItem(i))) dialog.getListView().setItemChecked(i, true);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SysScreens.idle();
        // Checking dalvikvm and confirming leaves its single entry.
        assertEquals(Arrays.asList("4242|dalvikvm| GC_CONCURRENT freed 1024K, 12% free"), SysScreens.rows(list));
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        SysScreens.waitFor(() -> activity.messageView.getVisibility() == View.GONE);
        // The chosen tag stays in the static filterTag, so a refresh loads the log again with the
        // same filter.
        assertEquals(Arrays.asList("4242|dalvikvm| GC_CONCURRENT freed 1024K, 12% free"), SysScreens.rows(list));

        shadowOf(activity).clickMenuItem(R.id.action_clear);
        SysScreens.waitFor(() -> SysScreens.rows(list).isEmpty());
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        SysScreens.waitFor(() -> activity.messageView.getVisibility() == View.GONE);
        // The refresh after a clear stays empty, so the clear emptied the log itself and not only
        // the list.
        assertEquals(0, SysScreens.rows(list).size());
    }

    @Test
    public void tagDialogOpensWhileAReloadRefillsTheTags() throws Exception {
        final LogcatActivity activity = SysScreens.open(LogcatActivity.class, MainActivity::showLogcat).get();
        final ArrayList<LogcatData> log = new ArrayList<>();
        // 20000 entries make each extractTag pass long enough to overlap the dialog openings.
        for (int i = 0; i < 20000; i++) {
            LogcatData data = new LogcatData();
            data.tag = "tag" + i;
            log.add(data);
        }
        // A reload thread refills the tag table over and over while the tag dialog opens.
        final AtomicBoolean done = new AtomicBoolean();
        Thread reload = new Thread(() -> {
            while (!done.get()) activity.extractTag(log);
        });
        reload.start();
        try {
            // The test passes if the dialog opens and closes five times without throwing while the
            // table is being rebuilt.
            for (int i = 0; i < 5; i++) {
                shadowOf(activity).clickMenuItem(R.id.action_tag);
                ShadowAlertDialog.getLatestDialog().dismiss();
            }
        } finally {
            // Stops the loop and waits for the thread in finally, so the thread cannot outlive the
            // test even when a dialog step throws.
            done.set(true);
            reload.join();
        }
    }
}
