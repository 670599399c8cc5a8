/*
 * Fills Robolectric's package manager with three apps and marks one of them as running. Two of the
 * apps have a BOOT_COMPLETED receiver, and one of those is a system app. The tests then open the
 * startup page from the main screen and read its list. installApp is the shared setup: it
 * registers the package and, when asked, a receiver with a boot filter, which is what puts an app
 * on the page. The tests check the page's order, its running marker and counts, and that a row's
 * popup sends an uninstall intent for that package.
 */
package info.selmevia.taskmanager;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;
import java.util.List;

import static info.selmevia.taskmanager.ResourceScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The startup screen through MainActivity.showStartup, with packages given to the PackageManager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartupScreenTest {

    @Before
    public void setUp() {
        installApp("com.example.boot.zulu", "Zulu", 0, true);
        installApp("com.example.boot.alpha", "Alpha", ApplicationInfo.FLAG_SYSTEM, true);
        installApp("com.example.plain", "Plain", 0, false);
        // Only zulu has a process, so only its row should carry the running marker.
        ActivityManager.RunningAppProcessInfo running = new ActivityManager.RunningAppProcessInfo();
        running.processName = "com.example.boot.zulu";
        running.pid = 4321;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(running));
    }

    @After
    public void tearDown() {
        closeAll();
    }

    private static void installApp(String packageName, String label, int flags, boolean bootReceiver) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel gives the label as plain text, with no string resource to look up.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        pm.installPackage(info);
        if (bootReceiver) {
            ActivityInfo receiver = new ActivityInfo();
            receiver.packageName = packageName;
            receiver.name = packageName + ".BootReceiver";
            receiver.applicationInfo = info.applicationInfo;
            pm.addOrUpdateReceiver(receiver);
            // Without this filter the receiver exists but does not answer the boot action, as with
            // Plain.
            pm.addIntentFilterForReceiver(new ComponentName(packageName, receiver.name), new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
        }
    }

    @Test
    public void startupPageListsBootAppsByPackageMarkingTheRunningOne() {
        StartupActivity activity = open(MainActivity::showStartup, StartupActivity.class);
        ListView list = ((StartupFragment) page(activity, "Startup")).getView().findViewById(R.id.lvStartup);
        List<String> rows = rows(list);
        // Each row reads label then marker: Alpha is not running, so its marker is empty, while
        // Zulu shows Yes; Alpha must come first, ordered by package name.
        int alpha = rows.indexOf("Alpha|"), zulu = rows.indexOf("Zulu|Yes");
        assertTrue(rows.toString(), alpha >= 0 && zulu > alpha);
        assertTrue(rows.toString(), !rows.contains("Plain|"));

        StartupSummaryData summary = Util.getStartupAppsData(activity);
        assertEquals(1, summary.sysAppCount);
        // Alpha is the one system app; every other listed row counts as a user app, so the
        // expected count follows the list size rather than a fixed 1.
        assertEquals(rows.size() - 1, summary.userAppCount);
    }

    @Test
    public void startupRowPopupUninstallsThatApp() {
        StartupActivity activity = open(MainActivity::showStartup, StartupActivity.class);
        ListView list = ((StartupFragment) page(activity, "Startup")).getView().findViewById(R.id.lvStartup);
        // Adding the header count turns the data-row index into the ListView position at which the
        // popup is opened.
        int zulu = rows(list).indexOf("Zulu|Yes") + list.getHeaderViewsCount();
        pickFromPopup(list, zulu, "Uninstall");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        // The uninstall request carries the row's package as a package: URI.
        assertEquals("package:com.example.boot.zulu", intent.getDataString());
    }
}
