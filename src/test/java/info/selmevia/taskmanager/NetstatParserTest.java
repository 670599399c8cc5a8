/*
 * Checks the netstat parser and the two support probes by pointing NetstatParser's static command
 * array at a shell command or a file the test picks, and InterfaceStatParser's static stat file at
 * a test resource. Both are static and shared with every other caller, so tearDown copies the
 * saved command back and restores the stat file path; without it, later tests, such as the network
 * screen tests, would run the substituted command.
 */
package info.selmevia.taskmanager;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Netstat's rows and the support probes, on output and stat files the test supplies. */
public class NetstatParserTest {
    /**
     * Cloned when the class loads, before any test writes into the array, so tearDown can copy the
     * original command back.
     */
    private static final String[] COMMAND = NetstatParser.NETSTAT_CMD.clone();

    /** Makes the parser's netstat command print the given text instead. */
    private static void netstatPrints(String text) {
        NetstatParser.NETSTAT_CMD[0] = "sh";
        NetstatParser.NETSTAT_CMD[1] = "-c";
        // printf with '%s' prints the text as given and reads no escapes in it; because the text
        // sits inside single quotes, it must not contain a single quote itself.
        NetstatParser.NETSTAT_CMD[2] = "printf '%s' '" + text + "'";
    }

    @After
    public void tearDown() throws Exception {
        System.arraycopy(COMMAND, 0, NetstatParser.NETSTAT_CMD, 0, COMMAND.length);
        NetTestSupport.setStatic(InterfaceStatParser.class, "statFile",
                new File("/proc/net/xt_qtaguid/iface_stat_all"));
    }

    @Test
    public void parsesConnectionRowsUpToTheDomainSockets() throws Exception {
        // cat gets the resource and /dev/null as its two arguments, so the output is just the
        // file's contents; the relative path only resolves when tests run from the module root.
        NetstatParser.NETSTAT_CMD[0] = "cat";
        NetstatParser.NETSTAT_CMD[1] = "src/test/resources/net/netstat.txt";
        NetstatParser.NETSTAT_CMD[2] = "/dev/null";
        List<String> rows = new ArrayList<>();
        for (NetstatData d : NetstatParser.parseNetstat()) {
            rows.add(d.protocol + " " + d.localAddress + " " + d.remoteEndpoint + " [" + d.remoteAddress
                    + "] [" + d.remotePort + "] " + d.state);
        }
        // Each row keeps the remote endpoint whole and also splits it into an address and a port
        // that keeps its colon: ::1:41234 gives [::1] and [:41234].
        assertEquals(List.of(
                "tcp 192.0.2.5:52344 198.51.100.34:443 [198.51.100.34] [:443] ESTABLISHED",
                "tcp6 ::1:8080 ::1:41234 [::1] [:41234] TIME_WAIT",
                "udp 192.0.2.5:68 192.0.2.1:67 [192.0.2.1] [:67] ESTABLISHED"), rows);
    }

    @Test
    public void netstatCountsAsSupportedByItsFirstLine() {
        netstatPrints("Active Internet connections (w/o servers)\nProto Recv-Q\n");
        assertTrue(NetstatParser.IsNetStatCommandSupported());
        netstatPrints("tcp 0 0 192.0.2.5:52344 198.51.100.34:443 ESTABLISHED\n");
        assertTrue(NetstatParser.IsNetStatCommandSupported());
        // Only the first line decides: a valid second line doesn't help once the first line is an
        // error, and empty output counts as unsupported.
        netstatPrints("netstat: unknown option\nActive Internet connections\n");
        assertFalse(NetstatParser.IsNetStatCommandSupported());
        netstatPrints("");
        assertFalse(NetstatParser.IsNetStatCommandSupported());
    }

    @Test
    public void interfaceStatsWithoutAKnownInterfaceNameCountAsUnsupported() throws Exception {
        // the stat file exists but names only a mobile interface
        NetTestSupport.setStatic(InterfaceStatParser.class, "statFile", new File("src/test/resources/net/iface_stat_mobile_only"));
        assertFalse(InterfaceStatParser.IsInterfaceStatSupported());
        // Even though the probe reports no support, getActiveIfData with a null argument still
        // returns one entry for this file.
        assertEquals(1, InterfaceStatParser.getActiveIfData(null).size());
    }
}
