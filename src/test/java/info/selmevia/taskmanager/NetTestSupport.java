package info.selmevia.taskmanager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper of the network, traffic and usage record tests. Robolectric keeps the app's static
 * fields from test to test, so each test starts by putting back the ones these screens keep
 * (settings mirror, registered receivers, subscriber ids); background tasks run at once.
 */
final class NetTestSupport {
    private NetTestSupport() {
    }

    /** The main screens started by the running test. */
    private static final java.util.List<org.robolectric.android.controller.ActivityController<MainActivity>> started =
            new java.util.ArrayList<>();

    /** Stops the main screens the test started, with the dashboard's timer. */
    static void stopMain() {
        for (org.robolectric.android.controller.ActivityController<MainActivity> controller : started) {
            controller.pause().stop().destroy();
        }
        started.clear();
    }

    static void reset() throws Exception {
        stopMain();
        setStatic(PrefsUtil.class, "instance", null);
        setStatic(MainActivity.class, "networkChangeReceiver", null);
        setStatic(MainActivity.class, "screenReceiver", null);
        setStatic(MainActivity.class, "shutdownReceiver", null);
        setStatic(AppTrafficFragment.class, "subscriberId", "");
        setStatic(AppTrafficFragment.class, "secondarySubscriberId", "");
        setStatic(AppTrafficFragment.class, "networkStatsManager", null);
        setStatic(UserstatParser.class, "networkStatsManager", null);
        PrefsUtil.trafficTypeIndex = AppTrafficFragment.TRAFFIC_TYPE_WIFI;
        PrefsUtil.trafficSortIndex = AppTrafficFragment.TRAFFIC_SORT_APP_TRAFFIC;
        PrefsUtil.trafficTimeRangeIndex = AppTrafficFragment.TRAFFIC_TIME_RANGE_MONTH;
        PrefsUtil.mobileSubscriberIdList = "";
        PrefsUtil.preferSubscriberID = "";
        PrefsUtil.bUseLockPattern = false;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the app's main screen as the launcher path ends on it. */
    static MainActivity startMain() {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void installApp(String packageName, String label, int uid) {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
    }

    /** Taps the item of that title in the popup menu the activity shows. */
    static void clickPopupItem(Activity activity, String title) {
        idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView menu = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(title)) {
                menu.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** The first list in the view's tree. */
    static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }
}
