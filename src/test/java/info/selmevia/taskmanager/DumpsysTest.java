/*
 * Runs DumpsysParser's probing and the dumpsys screen against the dumpsys command from the test
 * resources. Before each test, setUp drops the PrefsUtil instance, empties the probed list and
 * sets the saved command index and auto refresh, so every test starts from the same preferences.
 */
package info.selmevia.taskmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dumpsys viewer and its command probing, on the services that the test data's dumpsys
 * command (first on the tests' PATH, src/test/resources/sys/bin) has.
 */
@RunWith(RobolectricTestRunner.class)
public class DumpsysTest {

    @Before
    public void setUp() {
        // Clearing the cached instance makes PrefsUtil read its settings afresh.
        ReflectionHelpers.setStaticField(PrefsUtil.class, "instance", null);
        // Probing adds to this static list, so it starts empty.
        DumpsysParser.COMMAND_AVAILABLE_LIST.clear();
        // Index 3 of the probed list is meminfo, whose output the screen test expects first.
        PrefsUtil.dumpsysCommandIndex = 3;
        // Auto refresh is off so the rows do not change while the test waits on them.
        PrefsUtil.bAutoRefreshDumpsys = false;
    }

    @Test
    public void probingKeepsTheArraysCommandsThatDumpsysHasInTheArraysOrder() {
        DumpsysParser.prepareDumpSysCommand(RuntimeEnvironment.getApplication());
        // Only the commands the test dumpsys answers are kept, in the order they appear in the
        // array.
        assertEquals(Arrays.asList("activity", "battery", "cpuinfo", "meminfo", "power"),
                DumpsysParser.COMMAND_AVAILABLE_LIST);
    }

    @Test
    public void screenListsTheSavedCommandsOutputAndAnotherCommandOnceChosen() throws Exception {
        final DumpsysActivity activity = SysScreens.open(DumpsysActivity.class, MainActivity::showDumpsys).get();
        final ListView list = activity.findViewById(R.id.lvDumpsys);
        // The output loads off the main thread, so the test waits for the three meminfo lines.
        SysScreens.waitFor(() -> SysScreens.rows(list).size() == 3);
        assertEquals(Arrays.asList("Total PSS by process:", "    210,512K: system_server (pid 612)",
                "     98,304K: com.example.mail (pid 4242)"), SysScreens.rows(list));

        shadowOf(activity).clickMenuItem(R.id.action_type);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("power", dialog.getListView().getAdapter().getItem(4));
        // Checks power (item 4) and confirms with the positive button.
        dialog.getListView().setItemChecked(4, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The power output has twelve lines.
        SysScreens.waitFor(() -> SysScreens.rows(list).size() == 12);
        assertEquals("Wake Locks: size=3", SysScreens.rows(list).get(5));
        // The choice is saved as index 4.
        assertEquals(4, PrefsUtil.dumpsysCommandIndex);
    }
}
