package info.selmevia.taskmanager;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import eu.chainfire.libsuperuser.Shell;

/**
 * Background work of the usage records: RegularJobService enqueues it, and each run adds one
 * record (MainActivity.collectSystemInfo) and checks what the device supports. The static fields
 * hold the current connection that NetworkChangeReceiver keeps up to date, for the main screen's
 * network box.
 */
public class CheckOsIntentService extends JobIntentService {
    /** Job id of this work; RegularJobService uses another. */
    static final int JOB_ID = 1001;

    public static String ipAddress = "";
    public static String networkName = "";
    public static String networkType = "";
    /** When set, AdvancedTraffic leaves the loopback interface out of the interface traffic. */
    public static boolean bIgnoreLoopbackTraffic = false;

    public static void enqueueCheck(Context context, Intent intent) {
        enqueueWork(context, CheckOsIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        MainActivity.collectSystemInfo(this);
        checkCapability(this);
    }

    /**
     * Probes what the device supports and sets the flags that decide the screens' pages. Must run
     * before those screens are created (MainActivity runs it at start).
     */
    public static void checkCapability(Context context) {
        NetworkActivity.bUsageByApp = AdvancedTraffic.IsSupportDefaultTrafficStatsApiUidByApp(context);
        NetworkActivity.bNetstatSupported = NetstatParser.IsNetStatCommandSupported();
        NetworkActivity.bInterfaceSupported = InterfaceStatParser.IsInterfaceStatSupported();
        LockFragment.bLockSupported = LockParser.IsLockCommandSupported();
        TimerFragment.bSupportTimer = CpuInfoParser.IsTimerSupported();
        CpuFreqDistributionFragment.bSupportCpuFreqDistribution = CpuInfoParser.IsCpuFreqDistributionCommandSupported();
        PrefsUtil.bSuAvailable = Shell.SU.available();
    }

    /** The connection for display: network type and name, then the IP address. */
    public static String getIpText(Context context) {
        String ip = (ipAddress == null || ipAddress.equals("")) ? "-" : ipAddress;
        String text = context.getString(R.string.net_ip) + ": " + ip;
        if (networkType != null && !networkType.equals("")) {
            text = networkType + ": " + networkName + "\n" + text;
        }
        return text;
    }
}
