/*
 * Checks the usage page under Robolectric. setUp registers two packages and gives each shadow
 * usage statistics with a different foreground time. Each test grants or denies the usage-stats
 * app op, then host() attaches a new page to an empty FragmentActivity and idles. One test reads
 * the adapter rows in order and uses a row's popup to start an uninstall. The other test checks
 * the empty view's text without access, clicks it, then grants access and polls until MainActivity
 * is started.
 */
package info.selmevia.taskmanager;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The usage page, added to a plain activity here as its host (AppsActivity) adds it.
 */
@RunWith(RobolectricTestRunner.class)
public class UserstatFragmentTest {
    /**
     * Robolectric's application; the shadows below are set on its system services, so the page
     * must read the same ones to see the prepared data.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        NetTestSupport.reset();
        NetTestSupport.installApp("org.example.alpha", "Alpha", 10010);
        NetTestSupport.installApp("org.example.beta", "Beta", 10020);
        // Taken once, so both entries share timestamps: first two hours ago, last one minute ago,
        // last used one hour ago.
        long now = System.currentTimeMillis();
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Pairs of package and foreground milliseconds. 100_000 ms is 100 s and 500_000 ms is 500
        // s, which the first test expects to see as 0:01:40 and 0:08:20.
        for (Object[] s : new Object[][] { { "org.example.alpha", 100_000L }, { "org.example.beta", 500_000L } }) {
            shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                    .setPackageName((String) s[0]).setFirstTimeStamp(now - 7200_000L).setLastTimeStamp(now - 60_000L)
                    .setLastTimeUsed(now - 3600_000L).setTotalTimeInForeground((Long) s[1]).build());
        }
    }

    /**
     * Usage access is modelled as the mode of OPSTR_GET_USAGE_STATS for this app's uid and package
     * in the shadow AppOpsManager. MODE_ALLOWED grants it and MODE_IGNORED denies it.
     */
    private void usageAccess(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private static FragmentActivity host(UserstatFragment page) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow runs the transaction at once on the already set-up activity, so page.getView()
        // is non-null when the tests read it.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        NetTestSupport.idle();
        return host;
    }

    @org.junit.After
    public void stopMain() {
        NetTestSupport.stopMain();
    }

    @Test
    public void listsAppsByForegroundTimeAndTheRowPopupActsOnItsApp() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        UserstatFragment page = UserstatFragment.newInstance();
        FragmentActivity host = host(page);
        ListView list = page.getView().findViewById(R.id.lvUserstat);
        List<String> rows = new ArrayList<>();
        // Index 0 and the last index are skipped, so only the entries between them are compared.
        // With the two apps from setUp, that is positions 1 and 2.
        for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tvName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvDuration)).getText());
        }
        // The rows are ordered by descending foreground time: Beta's 500 s (8 min 20 s) comes
        // before Alpha's 100 s (1 min 40 s).
        assertEquals(List.of("Beta 0:08:20", "Alpha 0:01:40"), rows);

        // Position 2 is the Alpha row from the list above, so the delete intent must name
        // org.example.alpha.
        list.performItemClick(list.getChildAt(2), 2, 0);
        NetTestSupport.clickPopupItem(host, "Uninstall");
        Intent uninstall = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:org.example.alpha", uninstall.getDataString());
    }

    @Test
    public void withoutUsageAccessTheEmptyViewAsksForItAndTheMainScreenComesBack() throws Exception {
        usageAccess(AppOpsManager.MODE_IGNORED);
        UserstatFragment page = UserstatFragment.newInstance();
        FragmentActivity host = host(page);
        TextView empty = page.getView().findViewById(R.id.emptyView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.enable_usage_statistics), empty.getText().toString());

        ShadowPausedAsyncTask.reset(); // the wait for access runs in the background
        empty.performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());

        // Access is granted only after the settings intent has been taken, so the following loop
        // can see nothing but the later start.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        Intent back = null;
        // Polls up to 50 times, about five seconds in all. Each round sleeps, idles so that work
        // posted from the background runs, then takes the next started activity. If nothing
        // arrives, back stays null and the last line fails with a NullPointerException, not an
        // assertion error.
        for (int i = 0; i < 50 && back == null; i++) {
            Thread.sleep(100);
            NetTestSupport.idle();
            back = shadowOf(host).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
    }
}
