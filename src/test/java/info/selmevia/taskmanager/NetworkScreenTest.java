/*
 * Opens the network screen the way the app does, through MainActivity.showNetwork, and checks
 * which tabs appear and what the connections, interfaces and usage pages list. Which tabs exist
 * depends on the machine and on statics the tests control: the netstat command array,
 * InterfaceStatParser's stat file, and per-uid traffic from the RX_TX map of the UidTrafficStats
 * shadow. setUp resets the app's statics and empties RX_TX; the two after steps restore the
 * command and the stat file and stop the main screens. Rows are read by building each adapter view
 * and joining its text children.
 */
package info.selmevia.taskmanager;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The network screen from the app's start, its pages and the capability flags. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UidTrafficStats.class)
public class NetworkScreenTest {

    @Before
    public void setUp() throws Exception {
        NetTestSupport.reset();
        // RX_TX is static in the shadow, so traffic one test puts there would otherwise show up in
        // the next test.
        UidTrafficStats.RX_TX.clear();
    }

    /**
     * Cloned at class load, before any test's changes, so tearDown can copy the real command back.
     */
    private static final String[] NETSTAT = NetstatParser.NETSTAT_CMD.clone();

    /** Makes the connections tab's netstat command print the given text instead. */
    private static void netstatPrints(String text) {
        NetstatParser.NETSTAT_CMD[0] = "sh";
        NetstatParser.NETSTAT_CMD[1] = "-c";
        // The text sits inside single quotes and printf '%s' prints it without reading escapes, so
        // the text must not contain a single quote.
        NetstatParser.NETSTAT_CMD[2] = "printf '%s' '" + text + "'";
    }

    @After
    public void tearDown() throws Exception {
        System.arraycopy(NETSTAT, 0, NetstatParser.NETSTAT_CMD, 0, NETSTAT.length);
        NetTestSupport.setStatic(InterfaceStatParser.class, "statFile",
                new File("/proc/net/xt_qtaguid/iface_stat_all"));
    }

    private static NetworkActivity openNetwork(MainActivity main) {
        // showNetwork only records the intent it starts; the screen is then built from that same
        // intent and settled on the main looper.
        main.showNetwork();
        NetworkActivity network = Robolectric.buildActivity(NetworkActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        NetTestSupport.idle();
        return network;
    }

    private static List<String> tabs(NetworkActivity network) {
        ViewPager pager = network.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    private static <T extends Fragment> T page(NetworkActivity network, Class<T> type) {
        for (Fragment f : network.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The data rows of a list page, each as its texts joined by " | ". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Header and footer views are skipped, so only the adapter positions between them are
        // read.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int c = 0; c < row.getChildCount(); c++) {
                if (row.getChildAt(c) instanceof TextView) {
                    // Only direct TextView children of a row count; text inside nested groups is
                    // left out.
                    text.append(text.length() > 0 ? " | " : "").append(((TextView) row.getChildAt(c)).getText());
                }
            }
            rows.add(text.toString());
        }
        return rows;
    }

    @org.junit.After
    public void stopMain() {
        NetTestSupport.stopMain();
    }

    @Test
    public void showNetworkOpensTheTabsThisMachineSupports() {
        // net-tools' netstat is installed here, /proc/net/xt_qtaguid is not, and Robolectric has
        // no per-uid traffic: the connections tab and the app traffic tab of Android 6+.
        NetworkActivity network = openNetwork(NetTestSupport.startMain());
        assertEquals(List.of("Connections", "Usage"), tabs(network));
        assertTrue(page(network, AppTrafficFragment.class).isAdded());
    }

    @Test
    public void connectionTabListsALocalConnectionSortedByRemoteEndpoint() throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 1 is enough for one client, and
        // accepting the connection makes both ends established before the screen runs netstat.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket client = new Socket("127.0.0.1", server.getLocalPort());
             Socket accepted = server.accept()) {
            NetworkActivity network = openNetwork(NetTestSupport.startMain());
            ListView list = page(network, NetstatFragment.class).getView().findViewById(R.id.lvNetstat);

            String local = "127.0.0.1:" + client.getLocalPort();
            boolean found = false;
            for (String row : rows(list)) {
                String[] cells = row.split(" \\| ");
                // Cell 1 is the local address, cell 2 the remote endpoint and cell 3 the state as
                // the row shows it.
                found |= cells[1].equals(local) && cells[2].endsWith(":" + server.getLocalPort())
                        && cells[3].equals("Established");
            }
            // The message lists every row, so a failure shows what the tab actually read.
            assertTrue(rows(list).toString(), found);

            List<String> endpoints = new ArrayList<>();
            // getItem(i + 1) assumes exactly one header view ahead of the data rows.
            for (int i = 0; i < list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount(); i++) {
                endpoints.add(((NetstatData) list.getAdapter().getItem(i + 1)).remoteEndpoint);
            }
            List<String> sorted = new ArrayList<>(endpoints);
            java.util.Collections.sort(sorted);
            assertEquals(sorted, endpoints);
        }
    }

    @Test
    public void interfaceTabShowsItsEmptyViewWithoutQtaguid() {
        MainActivity main = NetTestSupport.startMain();
        // Set after MainActivity has started, so its capability check can't overwrite it; the tab
        // then appears even though no stat file can be read.
        NetworkActivity.bInterfaceSupported = true;
        NetworkActivity network = openNetwork(main);
        assertEquals(List.of("Connections", "Interfaces", "Usage"), tabs(network));
        View view = page(network, NetworkIntefaceFragment.class).getView();
        ListView list = view.findViewById(R.id.lvInterface);
        // There are no data rows, so the empty view shows in their place with its text.
        assertEquals(List.of(), rows(list));
        TextView empty = view.findViewById(R.id.emptyView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No information", empty.getText().toString());
    }

    @Test
    public void connectionNamesAreFilledInWhenTheTabIsRebuiltWithFewerConnections() throws Exception {
        String header = "Active Internet connections (w/o servers)\n";
        // Two connections sorted by remote endpoint, so adapter item 2 (one header, then two rows)
        // is the one to 198.51.100.35.
        netstatPrints(header + "tcp 0 0 192.0.2.5:52344 198.51.100.34:443 ESTABLISHED\n"
                + "tcp 0 0 192.0.2.5:52346 198.51.100.35:443 ESTABLISHED\n");
        Field cache = NetstatFragment.class.getDeclaredField("ipHostCache");
        cache.setAccessible(true);
        // The fragment's static name cache is reached by reflection and filled ahead of time with
        // both addresses.
        Hashtable<String, String> names = (Hashtable<String, String>) cache.get(null);
        names.put("198.51.100.34", "a.example");
        names.put("198.51.100.35", "b.example");
        NetstatData last;
        // Hashtable's methods synchronize on the table itself, so holding its monitor blocks every
        // other thread's get or put until this block ends.
        synchronized (names) { // the name lookups wait until the tab is rebuilt
            NetworkActivity network = openNetwork(NetTestSupport.startMain());
            NetstatFragment tab = page(network, NetstatFragment.class);
            last = (NetstatData) ((ListView) tab.getView().findViewById(R.id.lvNetstat)).getAdapter().getItem(2);
            // The rebuilt tab runs netstat again, now sees only the header, and lists nothing.
            netstatPrints(header);
            // Detaching and attaching again destroys and recreates the tab's view while the
            // fragment object stays the same.
            network.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
            network.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
            assertEquals(List.of(), rows(tab.getView().findViewById(R.id.lvNetstat)));
        }
        // After the lock is released, the lookup runs on another thread; the loop polls up to 100
        // times every 50 ms, five seconds in all, for the name to reach the row object taken
        // before the rebuild.
        for (int i = 0; i < 100 && !last.remoteHostName.equals("b.example"); i++) Thread.sleep(50);
        assertEquals("b.example", last.remoteHostName);
    }

    @Test
    public void interfaceAndUsageTabsShowActiveInterfacesAndAppsHeaviestFirst() throws Exception {
        // the capability check at start finds the supplied interface stats and uid traffic
        NetTestSupport.setStatic(InterfaceStatParser.class, "statFile", new File("src/test/resources/net/iface_stat_all"));
        NetTestSupport.installApp("org.example.alpha", "Alpha", 10010);
        NetTestSupport.installApp("org.example.beta", "Beta", 10020);
        NetTestSupport.installApp("org.example.gamma", "Gamma", 10030);
        // Each array is received bytes then sent bytes, as the rows show: Beta's 9000 and 1000
        // appear as 9KB and 1000B.
        UidTrafficStats.RX_TX.put(10010, new long[] { 3000, 2000 });
        UidTrafficStats.RX_TX.put(10020, new long[] { 9000, 1000 });
        UidTrafficStats.RX_TX.put(10030, new long[] { 500, 0 });

        NetworkActivity network = openNetwork(NetTestSupport.startMain());
        // With both the interface stats and uid traffic found, Usage comes first, unlike the tab
        // order in the other tests.
        assertEquals(List.of("Usage", "Connections", "Interfaces"), tabs(network));
        ListView interfaces = page(network, NetworkIntefaceFragment.class).getView().findViewById(R.id.lvInterface);
        assertEquals(List.of("lo | 1000B | 1000B", "wlan0 | 121KB | 64KB"), rows(interfaces));

        BasicUsageFragment usage = page(network, BasicUsageFragment.class);
        ListView apps = usage.getView().findViewById(R.id.lvBasicUsage);
        // Only Beta and Alpha are listed, heaviest received first; Gamma, with 500 received and 0
        // sent, does not appear.
        assertEquals(List.of("Beta | 9KB | 1000B", "Alpha | 3KB | 2KB"), rows(apps));

        // Position 2 is Alpha's row, because one header comes before Beta; the click opens a popup
        // whose App info item starts the settings screen for that package.
        apps.performItemClick(apps.getChildAt(2), 2, 0);
        NetTestSupport.clickPopupItem(network, "App info");
        Intent info = shadowOf(network).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:org.example.alpha", info.getDataString());
    }

    @Test
    public void usageTabShowsTrafficThatArrivesAfterAnEmptyScan() throws Exception {
        NetTestSupport.installApp("org.example.gamma", "Gamma", 10030);
        UidTrafficStats.RX_TX.put(10030, new long[] { 500, 0 });
        NetworkActivity network = openNetwork(NetTestSupport.startMain());
        ListView apps = page(network, BasicUsageFragment.class).getView().findViewById(R.id.lvBasicUsage);
        // With Gamma at 500 received and nothing sent, the first scan lists no rows.
        assertEquals(List.of(), rows(apps));

        UidTrafficStats.RX_TX.put(10030, new long[] { 500, 200 });
        ViewPager pager = network.findViewById(R.id.pager);
        pager.setCurrentItem(1); // away and back scans again; its result waits for the UI thread
        pager.setCurrentItem(0);
        // a list laid out now finds its adapter's count as it was last told, or it throws
        assertEquals(apps.getCount(), apps.getAdapter().getCount());
        // Running the posted result fills the list with the traffic reported now.
        NetTestSupport.idle();
        assertEquals(List.of("Gamma | 500B | 200B"), rows(apps));
    }
}
