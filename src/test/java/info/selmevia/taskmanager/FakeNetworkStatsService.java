/*
 * Buckets are added with chained add calls; install then registers dynamic proxies for
 * INetworkStatsService and INetworkStatsSession. Every openSession call on the service returns the
 * same session. The session answers getRelevantUids, getSummaryForAllUid and
 * getHistoryIntervalForUid from the bucket list and returns null for any other method. The proxies
 * read the list on each call, so buckets added after install are seen too.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Test helper: supplies per-uid traffic to Robolectric's NetworkStatsManager, which has no shadow
 * here, by publishing a "netstats" binder service. Each bucket is one uid's bytes on one network
 * type (and mobile subscriber) at one time; a query, per uid or summed over all uids, gets the
 * buckets of its network type, subscriber and time window.
 */
final class FakeNetworkStatsService {
    /**
     * The width of each history bucket; entries are aligned to the start of their hour.
     */
    private static final long HOUR = 3600_000L;

    private static final class Bucket {
        int networkType;
        String subscriberId;
        int uid;
        long time;
        long rx;
        long tx;
    }

    private final List<Bucket> buckets = new ArrayList<>();

    /**
     * Returns this so that several buckets can be added in one chain.
     */
    FakeNetworkStatsService add(int networkType, String subscriberId, int uid, long time, long rx, long tx) {
        Bucket b = new Bucket();
        b.networkType = networkType;
        b.subscriberId = subscriberId;
        b.uid = uid;
        b.time = time;
        b.rx = rx;
        b.tx = tx;
        buckets.add(b);
        return this;
    }

    void install() {
        INetworkStatsSession session = (INetworkStatsSession) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { INetworkStatsSession.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRelevantUids":
                            // A LinkedHashSet gives each uid once, in the order it was first
                            // added.
                            Set<Integer> uids = new LinkedHashSet<>();
                            for (Bucket b : buckets) uids.add(b.uid);
                            return uids.stream().mapToInt(Integer::intValue).toArray();
                        case "getSummaryForAllUid":
                            return summary((NetworkTemplate) args[0], (Long) args[1], (Long) args[2]);
                        case "getHistoryIntervalForUid":
                            // Arguments 5 and 6 of this call are the window's start and end.
                            return history((NetworkTemplate) args[0], (Integer) args[1], (Long) args[5], (Long) args[6]);
                        default:
                            return null;
                    }
                });
        INetworkStatsService service = (INetworkStatsService) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { INetworkStatsService.class },
                (proxy, method, args) -> method.getName().startsWith("openSession") ? session : null);
        // Registered under the netstats service name, where NetworkStatsManager looks up its
        // binder.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, service);
    }

    private static boolean matches(Bucket b, NetworkTemplate template, long start, long end) {
        // Every network type other than Wi-Fi is matched as mobile.
        int rule = b.networkType == ConnectivityManager.TYPE_WIFI ? NetworkTemplate.MATCH_WIFI
                : NetworkTemplate.MATCH_MOBILE;
        // Wi-Fi buckets match any subscriber; mobile ones need their subscriber id in the
        // template.
        boolean subscriber = b.networkType == ConnectivityManager.TYPE_WIFI
                || template.getSubscriberIds().contains(b.subscriberId);
        // The window includes both of its ends.
        return template.getMatchRule() == rule && subscriber && b.time >= start && b.time <= end;
    }

    private NetworkStatsHistory history(NetworkTemplate template, int uid, long start, long end) {
        // Hour-wide buckets; 10 is only the starting capacity.
        NetworkStatsHistory.Builder builder = new NetworkStatsHistory.Builder(HOUR, 10);
        for (Bucket b : buckets) {
            if (b.uid == uid && matches(b, template, start, end)) {
                // The start is rounded down to its hour, so 5400000 ms (1.5 h) goes in the bucket
                // at 3600000. The entry carries rx and tx bytes with one packet each.
                builder.addEntry(new NetworkStatsHistory.Entry(b.time - b.time % HOUR, 0, b.rx, 1, b.tx, 1, 0));
            }
        }
        return builder.build();
    }

    /** All uids' bytes of the query's network type and window, one entry per bucket. */
    private NetworkStats summary(NetworkTemplate template, long start, long end) {
        // insertEntry returns the stats to keep using, so the result is assigned back each time.
        NetworkStats stats = new NetworkStats(0, buckets.size());
        for (Bucket b : buckets) {
            if (matches(b, template, start, end)) {
                // Each matching bucket becomes its own entry, so a uid with two buckets gives two
                // entries.
                stats = stats.insertEntry(null, b.uid, NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE, b.rx, 1, b.tx, 1, 0);
            }
        }
        return stats;
    }
}
