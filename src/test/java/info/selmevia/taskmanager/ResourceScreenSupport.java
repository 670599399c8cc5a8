/*
 * Opens a resource screen the way the app does: it builds MainActivity, restores the capability
 * flags its start may overwrite, follows the Route so MainActivity starts the screen, and builds
 * that screen from the recorded intent. Every controller goes into the shared opened list, and
 * closeAll must run after each test to stop them all and restore SDK_INT, which open may have
 * changed. Background work is awaited by idling the main looper in real time, and pages, list rows
 * and popup menus are read as text through their adapters.
 */
package info.selmevia.taskmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of the CPU, memory, storage and startup screens share: opening a screen through
 * MainActivity's showX, waiting for background work, reading pages and list rows.
 */
final class ResourceScreenSupport {
    /**
     * Grows with every open and is emptied only by closeAll.
     */
    static final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * SDK_INT as the runner set it, taken at class load, so closeAll can restore it after open has
     * overridden it.
     */
    static final int SDK = Build.VERSION.SDK_INT;

    interface Route {
        void go(MainActivity main);
    }

    /** Starts MainActivity, takes the route and builds the activity it started. */
    static <T extends Activity> T open(Route route, Class<T> type) {
        return open(route, type, 0);
    }

    /** As open, with Build.VERSION.SDK_INT set to sdk (when not 0) once MainActivity runs. */
    static <T extends Activity> T open(Route route, Class<T> type, int sdk) {
        // MainActivity's start probes what this machine supports; the flags a test set stand.
        boolean lock = LockFragment.bLockSupported, timer = TimerFragment.bSupportTimer;
        boolean freq = CpuFreqDistributionFragment.bSupportCpuFreqDistribution, su = PrefsUtil.bSuAvailable;
        // setup runs create, start and resume, which is where the start probe can change the flags
        // saved above.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        // Written back so the opened screen sees the values the test chose.
        LockFragment.bLockSupported = lock;
        TimerFragment.bSupportTimer = timer;
        CpuFreqDistributionFragment.bSupportCpuFreqDistribution = freq;
        PrefsUtil.bSuAvailable = su;
        opened.add(mainController);
        MainActivity main = mainController.get();
        route.go(main);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Fails if the route started a screen other than the expected type.
        assertTrue(next.getComponent().getClassName().equals(type.getName()));
        // Changed only after MainActivity has run, so only the opened screen sees the test's SDK
        // value; 0 keeps the real one.
        if (sdk != 0) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        opened.add(controller);
        // Gives background work 300 ms of real time to post its results.
        settle();
        return controller.get();
    }

    /** Stops every screen opened, with their timers, and puts SDK_INT back. */
    static void closeAll() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    static void settle() {
        // The condition never holds, so this always waits the full 300 ms.
        waitFor(() -> false, 300);
    }

    /** Runs the main looper until the condition holds, for at most millis. */
    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The looper is idled before every check, so work posted during the 20 ms sleeps runs;
            // the last pass past the deadline still idles once before returning.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, the same as running out of time.
                return;
            }
        }
    }

    static List<String> titles(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    @SuppressWarnings("unchecked")
    static <F extends Fragment> F page(Activity activity, String title) {
        ViewPager pager = activity.findViewById(R.id.pager);
        int index = titles(activity).indexOf(title);
        // Fails with all the titles in the message when the page isn't there.
        assertTrue(title + " in " + titles(activity), index >= 0);
        return (F) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index);
    }

    /** The texts of the list's data rows (header and footer left out), each row's texts joined by "|". */
    static List<String> rows(ListView list) {
        Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // Positions run from just after the headers to just before the footers.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    static String texts(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A GONE view is skipped along with all its children; an INVISIBLE one is still read.
        if (view.getVisibility() == View.GONE) return;
        if (view instanceof TextView) {
            // Texts are collected depth first and joined by a bare |, so a row of Alpha and 3KB
            // reads Alpha|3KB.
            if (text.length() > 0) text.append('|');
            text.append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Installs a package whose APK is a file of apkBytes bytes. */
    static void installApp(String packageName, String label, int apkBytes) throws Exception {
        File apk = File.createTempFile(packageName, ".apk");
        apk.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // The file is filled with apkBytes zero bytes, so its length on disk is exactly
            // apkBytes.
            out.write(new byte[apkBytes]);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Both source paths point to the temp file.
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Taps the list's row at position (header included) and picks title in the popup it opens;
     * returns the popup's titles.
     */
    static List<String> pickFromPopup(ListView list, int position, String title) {
        // getChildAt counts from the first visible row, so the position is shifted by it; the row
        // must be on screen.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        settle();
        // The popup read is the latest one the application showed.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = NetTestSupport.findList(popup.getContentView());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Titles are read from each menu row's views, not from the adapter's items.
            titles.add(texts(menu.getAdapter().getView(i, null, menu)));
        }
        int i = titles.indexOf(title);
        assertTrue(title + " not in the popup " + titles, i >= 0);
        // The index is also passed as the item id.
        menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
        settle();
        return titles;
    }

    static File write(String name, String text) throws IOException {
        // Temp files are deleted when the JVM exits.
        File file = File.createTempFile(name, ".txt");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }
}
