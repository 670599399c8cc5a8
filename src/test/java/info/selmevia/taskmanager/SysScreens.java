package info.selmevia.taskmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opens the screens of the battery, thermal, logcat, dumpsys, settings and about screens as the main screen does. */
final class SysScreens {
    private SysScreens() {
    }

    interface Opener {
        void open(MainActivity main);
    }

    /** Starts the main screen, lets opener start a screen from it and starts that screen. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Opener opener) {
        // MainActivity's start probes what this machine supports; the flags a test set stand.
        boolean lock = LockFragment.bLockSupported, timer = TimerFragment.bSupportTimer;
        boolean freq = CpuFreqDistributionFragment.bSupportCpuFreqDistribution, su = PrefsUtil.bSuAvailable;
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        LockFragment.bLockSupported = lock;
        TimerFragment.bSupportTimer = timer;
        CpuFreqDistributionFragment.bSupportCpuFreqDistribution = freq;
        PrefsUtil.bSuAvailable = su;
        opener.open(main);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(type.getName().equals(next.getComponent().getClassName()));
        // The main screen goes to the back as the opened screen comes up; its dashboard stops.
        mainController.pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work of background threads), at most 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The texts of the list's data rows (header and footer left out), each row's texts joined by "|". */
    static List<String> rows(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        List<String> rows = new ArrayList<>();
        android.widget.ListAdapter adapter = list.getAdapter();
        int first = list.getHeaderViewsCount();
        for (int i = first; i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            if (out.length() > 0) out.append('|');
            out.append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
