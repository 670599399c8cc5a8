package info.selmevia.taskmanager;

import android.Manifest;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LruCache;

/**
 * The main screen: the dashboard of eight boxes, and the way to the app's other screens.
 */
public class MainActivity extends IABActionBarMainActivity {
    public static final String MY_AD_UNIT_ID = "main-banner";

    public static final String[] EXTRACT_APK_PERMISSIONS_REQUIRED = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /** App icons and app infos by package name, shared by the lists of every screen. */
    public static LruCache<String, Drawable> drawableLruCache = new LruCache<>(100);
    public static LruCache<String, AppBasicInfo> appInfoCache = new LruCache<>(200);

    public static boolean bShowTopStrips = true;
    public static boolean bAndroid8 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static boolean bSupportCPUTemp;
    public static CPUTempFileData currentCPUTempFileData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // ==== start (issues 5, 10) ====
    }

    // ==== screens of issues 3, 4, 8 ====

    public void showCPU() {
        startActivity(new android.content.Intent(this, CpuActivity.class));
    }

    public void showMemory() {
        startActivity(new android.content.Intent(this, MemoryActivity.class));
    }

    public void showFile() {
        startActivity(new android.content.Intent(this, FileActivity.class));
    }

    public void showStartup() {
        startActivity(new android.content.Intent(this, StartupActivity.class));
    }

    /** The process view: the running-process list on a screen of its own. */
    public void showProcessView() {
        startActivity(new android.content.Intent(this, ProcessViewActivity.class));
    }

    // ==== screens of issues 5, 6, 10 ====

    // ==== screens of issues 7, 11, 12 ====
    /** Request code of the settings screen, which answers RESULT_OK when a setting changed. */
    public static final int REQUEST_SETTINGS = 12;

    public void showBattery() {
        startActivity(new android.content.Intent(this, BatteryActivity.class));
    }

    public void showSensor() {
        startActivity(new android.content.Intent(this, SensorActivity.class));
    }

    public void showThermal() {
        startActivity(new android.content.Intent(this, ThermalActivity.class));
    }

    public void showLogcat() {
        startActivity(new android.content.Intent(this, LogcatActivity.class));
    }

    public void showDumpsys() {
        startActivity(new android.content.Intent(this, DumpsysActivity.class));
    }

    public void showSettings() {
        startActivityForResult(new android.content.Intent(this, AppPreferenceActivity.class), REQUEST_SETTINGS);
    }

    public void showAbout() {
        startActivity(new android.content.Intent(this, AboutActivity.class));
    }
}
