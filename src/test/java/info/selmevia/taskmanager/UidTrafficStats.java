package info.selmevia.taskmanager;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.HashMap;
import java.util.Map;

/**
 * Test shadow: per-uid traffic counters, which Robolectric's TrafficStats does not keep (it
 * answers UNSUPPORTED); a uid without counters stays unsupported.
 */
@Implements(TrafficStats.class)
public class UidTrafficStats extends ShadowTrafficStats {
    static final Map<Integer, long[]> RX_TX = new HashMap<>();

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return RX_TX.containsKey(uid) ? RX_TX.get(uid)[0] : TrafficStats.UNSUPPORTED;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return RX_TX.containsKey(uid) ? RX_TX.get(uid)[1] : TrafficStats.UNSUPPORTED;
    }
}
