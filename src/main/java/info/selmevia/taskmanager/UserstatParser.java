/*
 * Builds the app usage list and per-app network statistics from Android system services.
 * getUserstatList merges usage over the last thirty days into UserstatData entries with ready-made
 * duration and last-access strings. It returns an empty list when the API level is below 21 or
 * usage access is off. The network query covers whole days between two Calendars and asks
 * NetworkStatsManager for one uid's Wi-Fi or mobile buckets; the mobile query also needs a
 * subscriber id. The NetworkStatsManager is fetched once and kept in a static field.
 */
package info.selmevia.taskmanager;

import android.annotation.SuppressLint;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserstatParser {
    private static NetworkStatsManager networkStatsManager;

    /**
     * Usage statistics exist from API 21 on. The fragment uses this check to decide whether to
     * explain an empty list.
     */
    public static boolean IsUserStatSupported() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @SuppressLint("NewApi")
    public static ArrayList<UserstatData> getUserstatList(Context context) {
        ArrayList<UserstatData> list = new ArrayList();

        // Either condition gives an empty list rather than null, so callers can always call
        // size().
        if (!Util.android5AppUsageEnabled(context) || android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return list;
        }

        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        long currentTimeMills = System.currentTimeMillis();

        long _begin = 0;
        long _end = 0;

        // the last 30 days, starting at midnight
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, -30);
        _begin = calendar.getTimeInMillis();

        Calendar calendar1 = Calendar.getInstance();
        _end = calendar1.getTimeInMillis();

        // Entries for the same package within the window are merged into one UsageStats, keyed by
        // package name.
        Map<String, UsageStats> usageStatsMap = usageStatsManager.queryAndAggregateUsageStats(_begin, _end);


        List<UsageStats> appUsageStatsList = new ArrayList<>();

        if (usageStatsMap != null) {
            for (Map.Entry<String, UsageStats> entry : usageStatsMap.entrySet()) {
                String key = entry.getKey();
                UsageStats stats = entry.getValue();

                appUsageStatsList.add(stats);
            }
        }

        for (UsageStats usageStats : appUsageStatsList) {
            UserstatData userstat = new UserstatData();

            String lastAccess = "";

            long time = usageStats.getLastTimeUsed();
            long duration = usageStats.getTotalTimeInForeground();


            lastAccess = DateUtils.formatDateTime(context, usageStats.getLastTimeUsed(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);

            // Foreground time is split into h:mm:ss. For example, 3,725,000 ms is 3725 s, which
            // gives 1:02:05. Hours are not capped at 24, so 90,000 s shows as 25:00:00.
            long seconds = duration / 1000;
            userstat.lastAccess = lastAccess;
            userstat.duration = String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60,
                    (seconds % 60));
            userstat.packageName = usageStats.getPackageName();
            userstat.totalForegroundTime = duration;

            // Entries whose last use comes after the moment captured at the start are left out.
            if (time <= currentTimeMills) {
                list.add(userstat);
            }
        }

        return list;
    }

    // networkType: 0 = Wi-Fi, 1 = mobile
    public static NetworkStats getNetworkStatsBreakdown_thisRange4Uid(Context context,
                                                                      int networkType,
                                                                      Calendar begin,
                                                                      Calendar end,
                                                                      int Uid) {
        // Returns null below API 23, when the query throws, or for an unknown network type. For
        // mobile it also returns null early when no subscriber id is available.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkStats networkStats = null;
            NetworkStatBucketData statBucketData = new NetworkStatBucketData();
            long _begin = 0;
            long _end = 0;

            Calendar calendar = Calendar.getInstance();
            // begin is copied into a fresh Calendar, so the caller's object is not changed, and
            // then moved back to midnight.
            calendar.setTimeInMillis(begin.getTimeInMillis());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            _begin = calendar.getTimeInMillis();

            // Unlike begin, end is changed in place: the caller's Calendar is moved to 23:59:59 of
            // its day, so the range covers whole days.
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 0);
            _end = end.getTimeInMillis();

            // Fetched on the first call and kept in the static field for later calls.
            if (networkStatsManager == null) {
                networkStatsManager =
                        context.getSystemService(NetworkStatsManager.class);
            }

            try {
                switch (networkType) {
                    case AppSummaryTrafficActivity.QUERY_TYPE_WIFI:
                        // The Wi-Fi query passes an empty subscriber id.
                        networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI,
                                "", _begin, _end, Uid);
                        break;
                    case AppSummaryTrafficActivity.QUERY_TYPE_MOBILE:
                        String subscriberId = AppTrafficFragment.getSubscriberId(context,
                                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                        if (subscriberId == null || subscriberId.equals("")) return networkStats;

                        networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE,
                                subscriberId, _begin, _end, Uid);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return networkStats;
        }
        else {
            return null;
        }
    }

}
