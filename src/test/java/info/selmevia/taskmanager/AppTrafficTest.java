/*
 * Drives the network screen's usage tab against a fake network stats service. Each test adds
 * per-uid byte records, installs the fake, opens the network screen from the main screen, swipes
 * to the last tab and reads the grid back as "app total" strings. setUp resets the shared net test
 * state, allows usage stats and installs two apps whose uids 10010 and 10020 match the records,
 * and stopMain closes the main screen after each test. Some tests call the fragment's static
 * helpers for subscriber ids and day totals directly.
 */
package info.selmevia.taskmanager;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The usage tab's per-app traffic grid and one app's summary chart. */
@RunWith(RobolectricTestRunner.class)
public class AppTrafficTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every test adds its records and calls install before any screen opens or helper runs, so
     * only those records are read.
     */
    private final FakeNetworkStatsService stats = new FakeNetworkStatsService();

    @Before
    public void setUp() throws Exception {
        NetTestSupport.reset();
        // Sets this app's usage-stats app op to allowed for its own uid and package, which Android
        // requires before it hands out per-app network stats.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // These uids are the ones the stats records use, so 10010 reads as Alpha and 10020 as
        // Beta.
        NetTestSupport.installApp("org.example.alpha", "Alpha", 10010);
        NetTestSupport.installApp("org.example.beta", "Beta", 10020);
    }

    /** This time of day, that many days back. */
    private static long daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        // Only the date moves and the hour stays, so daysAgo(1) taken at 09:00 gives 09:00
        // yesterday, one chart bar to the left of today.
        c.add(Calendar.DATE, -days);
        return c.getTimeInMillis();
    }

    /** Opens the network screen from the main screen and returns its usage tab's grid. */
    private NetworkActivity openNetwork() {
        MainActivity main = NetTestSupport.startMain();
        main.showNetwork();
        // The network screen is built from the intent that main recorded, so it gets whatever
        // extras showNetwork put there; idle then lets queued loading finish.
        NetworkActivity network = Robolectric.buildActivity(NetworkActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        NetTestSupport.idle();
        return network;
    }

    /** Swipes to the usage tab, the last one, and returns it. */
    private static AppTrafficFragment usageTab(NetworkActivity network) {
        ViewPager pager = network.findViewById(R.id.pager);
        // The usage tab is the last page, so its index is the page count minus one.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        NetTestSupport.idle();
        // Fragments are found by type, since the pager index says nothing about their order in the
        // fragment manager.
        for (android.support.v4.app.Fragment f : network.getSupportFragmentManager().getFragments()) {
            if (f instanceof AppTrafficFragment) return (AppTrafficFragment) f;
        }
        throw new AssertionError("no usage tab among " + pager.getAdapter().getCount());
    }

    /** The grid's cells as "app total", the total of the chosen network type. */
    private static List<String> rows(AppTrafficFragment tab) {
        GridView grid = tab.getView().findViewById(R.id.gridviewWidget);
        List<String> rows = new ArrayList<>();
        // One cell is built from the adapter for each entry of breakdownList, so the count follows
        // the fragment's data; each cell is read as its name, a space, then its total.
        for (int i = 0; i < tab.breakdownList.size(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            rows.add(((TextView) cell.findViewById(R.id.tvAppName)).getText() + " "
                    + ((TextView) cell.findViewById(R.id.tvAppTime)).getText());
        }
        return rows;
    }

    @org.junit.After
    public void stopMain() {
        NetTestSupport.stopMain();
    }

    @Test
    public void usageTabListsAppsByTrafficAndTapOpensSummaryChart() {
        long now = System.currentTimeMillis();
        // Arguments read as type, subscriber id, uid, time, received bytes and sent bytes; the
        // summary below shows Beta's 4096 and 1024 as D and U.
        stats.add(ConnectivityManager.TYPE_WIFI, null, 10010, now, 1000, 1048);
        stats.add(ConnectivityManager.TYPE_WIFI, null, 10020, now, 4096, 1024);
        stats.add(ConnectivityManager.TYPE_MOBILE, "", 10020, daysAgo(1), 2048, 0);
        stats.add(ConnectivityManager.TYPE_WIFI, null, 10099, now, 100, 0); // no app has this uid
        stats.install();

        AppTrafficFragment tab = usageTab(openNetwork());
        // Rows are sorted by total, largest first. Beta's 4096+1024=5120 shows as 5 KB, Alpha's
        // 1000+1048=2048 as 2 KB, and uid 10099 as a process label with its 100 B. Beta's 2048
        // mobile bytes from yesterday stay out of its grid total.
        assertEquals(List.of("Beta 5 KB", "Alpha 2 KB", "Process\n(UID 10099) 100 B"), rows(tab));

        GridView grid = tab.getView().findViewById(R.id.gridviewWidget);
        // Position 2 is the uid with no app, so the tap only toasts and starts nothing; position
        // 0, Beta, opens the summary.
        grid.performItemClick(null, 2, 0);
        assertEquals(app.getString(R.string.app_uninstalled), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tab.getActivity()).getNextStartedActivity());
        grid.performItemClick(null, 0, 0);
        Intent summary = shadowOf(tab.getActivity()).getNextStartedActivity();
        AppSummaryTrafficActivity activity = Robolectric.buildActivity(AppSummaryTrafficActivity.class,
                summary).setup().get();
        assertEquals("D: 4.00 KB\nU: 1.00 KB",
                ((TextView) activity.findViewById(R.id.tvTrafficWifi)).getText().toString());
        BarChart chart = activity.findViewById(R.id.barchart);
        // There are seven bars, one per day, with today last at index 6.
        assertEquals(7, chart.getData().getDataSetByIndex(0).getEntryCount());
        BarEntry today = chart.getData().getDataSetByIndex(0).getEntryForIndex(6);
        BarEntry yesterday = chart.getData().getDataSetByIndex(0).getEntryForIndex(5);
        // Each bar stacks mobile then Wi-Fi: today Beta has 0 mobile and 5120 Wi-Fi bytes,
        // yesterday 2048 mobile and no Wi-Fi.
        assertArrayEquals(new float[] { 0, 5120 }, today.getYVals(), 0);
        assertArrayEquals(new float[] { 2048, 0 }, yesterday.getYVals(), 0);
    }

    @Test
    public void daySummaryHoldsTheDaysReceivedAndSentBytes() {
        long now = System.currentTimeMillis();
        stats.add(ConnectivityManager.TYPE_WIFI, null, 10010, now, 1000, 24);
        stats.add(ConnectivityManager.TYPE_WIFI, null, 10020, now, 3000, 72);
        stats.add(ConnectivityManager.TYPE_WIFI, null, 10020, daysAgo(1), 9000, 0);
        stats.install();
        // Today's Wi-Fi across all apps is 1000+24+3000+72=4096; Beta's 9000 bytes from yesterday
        // are left out.
        assertEquals(4096, AppTrafficFragment.getNetworkStats_thisDay(app,
                AppTrafficFragment.APP_QUERY_TYPE_WIFI, Calendar.getInstance()).bytes);
    }

    private static void choose(AppTrafficFragment tab, int menuItemId) {
        Toolbar toolbar = tab.getView().findViewById(R.id.toolbar);
        // The menu item is run by its id as if chosen from the toolbar, and idle lets the tab
        // reload before the grid is read.
        toolbar.getMenu().performIdentifierAction(menuItemId, 0);
        NetTestSupport.idle();
    }

    @Test
    public void periodCoversTheChosenDaysOnly() {
        long now = System.currentTimeMillis();
        stats.add(ConnectivityManager.TYPE_WIFI, null, 10010, now, 600, 400);
        stats.add(ConnectivityManager.TYPE_WIFI, null, 10020, daysAgo(3), 4000, 1120);
        stats.add(ConnectivityManager.TYPE_WIFI, null, 10010, daysAgo(20), 90000, 10000);
        stats.install();
        AppTrafficFragment tab = usageTab(openNetwork());

        choose(tab, R.id.action_range_week);
        // Week counts Beta's 3-day-old 4000+1120=5120 and Alpha's 1000 from today but not Alpha's
        // 20-day-old bytes. Day leaves only Alpha, so an app with nothing in the period gets no
        // row. Month adds those 100000 old bytes to Alpha's 1000, and 101000 B shows as 99 KB.
        assertEquals(List.of("Beta 5 KB", "Alpha 1000 B"), rows(tab));
        choose(tab, R.id.action_range_day);
        assertEquals(List.of("Alpha 1000 B"), rows(tab));
        choose(tab, R.id.action_range_month);
        assertEquals(List.of("Alpha 99 KB", "Beta 5 KB"), rows(tab));
    }

    @Test
    public void mobileTypeSortsByMobileTrafficOrByName() {
        long now = System.currentTimeMillis();
        stats.add(ConnectivityManager.TYPE_MOBILE, "", 10010, now, 1000, 0);
        stats.add(ConnectivityManager.TYPE_MOBILE, "", 10020, now, 2048, 1024);
        stats.add(ConnectivityManager.TYPE_WIFI, null, 10010, now, 90000, 0);
        stats.install();
        AppTrafficFragment tab = usageTab(openNetwork());

        choose(tab, R.id.action_type_mobile);
        // Mobile totals are Beta 2048+1024=3072, shown as 3 KB, and Alpha 1000 B; Alpha's 90000
        // Wi-Fi bytes don't count. Sorting by name then puts Alpha first even though it has less.
        assertEquals(List.of("Beta 3 KB", "Alpha 1000 B"), rows(tab));
        choose(tab, R.id.action_sort_name);
        assertEquals(List.of("Alpha 1000 B", "Beta 3 KB"), rows(tab));
    }

    @Test
    public void mobileTrafficOfARememberedSimIsFoundWithoutAPhoneId() {
        // Two subscriber ids joined by ';' are the remembered SIMs. No phone-state permission is
        // granted here, so the record on ...001 is found through this list, and Beta's record on
        // ...009, which is in no list, is not.
        PrefsUtil.mobileSubscriberIdList = "310260000000001;310260000000002";
        PrefsUtil.trafficTypeIndex = AppTrafficFragment.TRAFFIC_TYPE_MOBILE;
        long now = System.currentTimeMillis();
        stats.add(ConnectivityManager.TYPE_MOBILE, "310260000000001", 10010, now, 2048, 0);
        stats.add(ConnectivityManager.TYPE_MOBILE, "310260000000009", 10020, now, 4096, 0);
        stats.install();

        assertEquals(List.of("Alpha 2 KB"), rows(usageTab(openNetwork())));
    }

    @Test
    public void preferredSimCountsOnlyWhileItIsOneOfSeveralCards() {
        // The permission is granted, the phone's own subscriber id is DEFAULT, and two active
        // cards with subscription ids 1 and 2 have managers that report SIM1 and SIM2.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setSubscriberId("DEFAULT");
        List<SubscriptionInfo> cards = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            TelephonyManager card = Shadow.newInstanceOf(TelephonyManager.class);
            shadowOf(card).setSubscriberId("SIM" + i);
            shadowOf(phone).setTelephonyManagerForSubscriptionId(i, card);
            cards.add(SubscriptionInfoBuilder.newBuilder().setId(i).setSimSlotIndex(i - 1)
                    .setDisplayName("Card " + i).buildSubscriptionInfo());
        }
        ShadowSubscriptionManager subscriptions = shadowOf(app.getSystemService(SubscriptionManager.class));
        subscriptions.setActiveSubscriptionInfoList(cards);

        // With no preferred id, the phone's own id is returned.
        assertEquals("DEFAULT", AppTrafficFragment.getSubscriberId(app, phone));
        PrefsUtil.preferSubscriberID = "SIM2";
        // SIM2 matches card 2, so it wins; SIM3 matches no card and falls back to DEFAULT.
        assertEquals("SIM2", AppTrafficFragment.getSubscriberId(app, phone));
        PrefsUtil.preferSubscriberID = "SIM3";
        assertEquals("DEFAULT", AppTrafficFragment.getSubscriberId(app, phone));
        PrefsUtil.preferSubscriberID = "SIM2";
        // With only one active card, the SIM2 preference is ignored; without the permission, the
        // result is the empty string.
        subscriptions.setActiveSubscriptionInfoList(cards.subList(0, 1));
        assertEquals("DEFAULT", AppTrafficFragment.getSubscriberId(app, phone));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("", AppTrafficFragment.getSubscriberId(app, phone));
    }

    @Test
    public void phoneBannerAsksForThePermissionAndLoadsTheSimsTrafficOnceGranted() {
        PrefsUtil.trafficTypeIndex = AppTrafficFragment.TRAFFIC_TYPE_MOBILE;
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("310260000000001");
        stats.add(ConnectivityManager.TYPE_MOBILE, "310260000000001", 10010, System.currentTimeMillis(), 2048, 0);
        stats.install();
        AppTrafficFragment tab = usageTab(openNetwork());
        View banner = tab.getView().findViewById(R.id.permissionLayout);
        // The mobile type is chosen and a subscriber id is set, but there is no phone-state
        // permission yet, so the banner shows and the grid stays empty although a record exists.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(List.of(), rows(tab));

        tab.getView().findViewById(R.id.btnPermission).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(tab.getActivity()).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE }, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The grant is recorded on the application before the result is delivered through the
        // activity, as the system would do. After idle the banner hides and the SIM's 2048 bytes
        // appear as 2 KB.
        tab.getActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        NetTestSupport.idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(List.of("Alpha 2 KB"), rows(tab));
    }
}
