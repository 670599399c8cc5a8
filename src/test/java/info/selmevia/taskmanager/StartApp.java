/*
 * Drives the app's start under Robolectric the way a launcher would. start() first seeds device
 * state the app may read, then hands the manifest's launch intent to launch(). launch() builds the
 * activity from that intent and drains the main looper, and the loop keeps passing each next
 * started intent back to launch() until none is queued. Once the last screen has had its timer
 * rounds, start() reads its view tree twice: through printTexts for the text, and through a
 * fixed-size measure, layout and draw for the picture. The PrefsUtil flag must be set before the
 * first launch so the first screen already sees it.
 */
package info.selmevia.taskmanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host (no test: the README's start command runs it). It
 * launches the manifest's launcher activity, follows the activities that each one starts to the
 * screen that stays, prints that screen's visible texts and writes target/start.png.
 * -DintroShown=true starts it as on a returning user's device. Like a device, the host holds a
 * sticky battery broadcast and the last connectivity change, its activity manager reports this
 * machine's memory, and it lets the screen's timers run for a few seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("introShown")) {
            // Written through the application context before any activity exists, so the first
            // routing decision already sees a returning user.
            PrefsUtil.getDefault(app).setAppIntroShowed(true);
        }
        // A sticky broadcast stays held after it is sent, so receivers the app registers later
        // still get it at once; level 76 over scale 100 reads as 76 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 76).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3987)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        // An empty connectivity change, also held as sticky, for screens that register for it and
        // expect a last value.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            // Stripping every non-digit leaves the kB figure, e.g. "MemTotal:  16318412 kB" gives
            // 16318412 * 1024 bytes; only the two lines named below are used, and their names hold
            // no digits.
            long bytes = Long.parseLong(line.replaceAll("\\D+", "")) * 1024;
            if (line.startsWith("MemTotal:")) memory.totalMem = bytes;
            if (line.startsWith("MemAvailable:")) memory.availMem = bytes;
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // The launcher intent names the manifest's launcher activity with its component set, which
        // launch() needs to find the class.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(intent);
        Intent next;
        // getNextStartedActivity removes each intent it returns, so the loop ends at the first
        // activity that starts nothing more.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = launch(next);
        }
        // Three rounds of a real second's sleep, each followed by draining the main looper, so
        // results that background work posts in that time reach the screen before it is read.
        for (int second = 0; second < 3; second++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // 720 by 1280 pixels is the qualifiers' 360 by 640 dp at xhdpi's factor of 2; measure and
        // layout must come before draw, or the views have no size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Turns the intent's component name back into a class (asSubclass throws if it is no
     * Activity), runs it through create, start and resume with that intent, then drains the main
     * looper so work it posted, such as a startActivity, has happened before the caller checks.
     */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Depth-first in child order; a view that is not VISIBLE is skipped along with its whole
     * subtree, and TextViews with empty text print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
