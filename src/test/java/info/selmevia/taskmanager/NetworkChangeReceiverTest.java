/*
 * Drives the connectivity receiver that MainActivity registers at start, using Robolectric's
 * shadow connectivity and Wi-Fi managers, then reads what the receiver leaves in
 * CheckOsIntentService's static fields. reset in setUp clears the receiver fields so that
 * startMain registers a fresh receiver, and the after step tears down the screen that was started.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The connectivity receiver that MainActivity registers at start. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        NetTestSupport.reset();
    }

    @org.junit.After
    public void stopMain() {
        NetTestSupport.stopMain();
    }

    @Test
    public void connectivityBroadcastRefreshesTheConnectionAndTheCapabilities() {
        NetTestSupport.startMain();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet"); // read back in quotes, as Android gives a UTF-8 SSID
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Cleared first, so the later assertion proves that the broadcast set the flag again.
        NetworkActivity.bNetstatSupported = false;

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is only delivered when the main looper runs, so idle must come before the
        // checks.
        NetTestSupport.idle();
        assertEquals("HomeNet", CheckOsIntentService.networkName);
        assertEquals("Wi-Fi", CheckOsIntentService.networkType);
        // The address comes from the host's own interfaces, so the expected value is taken from
        // the same call rather than fixed; getIpText shows "-" when the address is empty.
        assertEquals(Util.getIPAddress(true), CheckOsIntentService.ipAddress);
        assertTrue(NetworkActivity.bNetstatSupported);
        assertEquals("Wi-Fi: HomeNet\nIP: " + (CheckOsIntentService.ipAddress.isEmpty() ? "-" : CheckOsIntentService.ipAddress),
                CheckOsIntentService.getIpText(app));

        // With no active network, the receiver falls back to an empty address and "Unknown" for
        // both name and type.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        NetTestSupport.idle();
        assertEquals("", CheckOsIntentService.ipAddress);
        assertEquals("Unknown", CheckOsIntentService.networkName);
        assertEquals("Unknown", CheckOsIntentService.networkType);
    }
}
