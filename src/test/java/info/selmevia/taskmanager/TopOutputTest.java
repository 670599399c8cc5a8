/*
 * Feeds text shaped like three kinds of top output through Util.parseTop and checks which TopData
 * field each column lands in. Each test writes its header line as that tool prints it. So the
 * parser must find columns by header name, cope with a header where state and CPU run together,
 * and keep command texts that contain spaces. The tests also pin down how CPU becomes a rounded
 * whole percent, and which fields stay empty or zero when a column is absent.
 */
package info.selmevia.taskmanager;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** How top's batch output becomes TopData rows (Util.parseTop), on the tops the app meets. */
public class TopOutputTest {

    private static List<TopData> parse(String text) throws Exception {
        return Util.parseTop(new BufferedReader(new StringReader(text)));
    }

    @Test
    public void procpsColumnsByNameWithRoundedCpuAndTheLastFrameOnly() throws Exception {
        // Two frames: the aapt row of the first frame must be dropped, leaving only the two rows
        // after the last header.
        List<TopData> rows = parse("top - 12:46:53 up 11 min,  0 user,  load average: 1.84, 1.27, 0.64\n"
                + "Tasks:  90 total,   3 running,  87 sleeping,   0 stopped,   0 zombie\n\n"
                + "    PID USER      PR  NI    VIRT    RES    SHR S  %CPU  %MEM     TIME+ COMMAND\n"
                + "  17492 root      20   0  376956  80468  38596 R  93.8   0.3   0:00.31 aapt\n"
                + "top - 12:46:54 up 11 min,  0 user,  load average: 1.84, 1.27, 0.64\n"
                + "    PID USER      PR  NI    VIRT    RES    SHR S  %CPU  %MEM     TIME+ COMMAND\n"
                + "  17161 root      rt   0 8725136 199992  19928 S  25.5   0.8   0:02.94 Web Content\n"
                + "     14 u0_a12    20   0       0      0      0 S   0.4   0.0   0:00.12 ksoftirqd/0\n");
        assertEquals(2, rows.size());
        TopData first = rows.get(0);
        assertEquals(17161, first.pid);
        assertEquals("root", first.uid);
        // PR "rt" is no number and reads as 0.
        assertEquals(0, first.pr);
        assertEquals("S", first.state);
        // 25.5 rounds to 26 and 0.4 to 0, each followed by a percent sign.
        assertEquals("26%", first.cpuPercent);
        assertEquals("8725136", first.vss);
        assertEquals("199992", first.rss);
        assertEquals("Web Content", first.pkname);
        // This top has no PCY or thread column, so those fields stay empty and 0.
        assertEquals("", first.pcy);
        assertEquals(0, first.thread);
        assertEquals("0%", rows.get(1).cpuPercent);
        assertEquals("u0_a12", rows.get(1).uid);
    }

    @Test
    public void toyboxJoinedStateAndCpuHeaderAndArgsWithSpaces() throws Exception {
        // The state and CPU headers are printed joined as S[%CPU], yet each row still yields both
        // values.
        List<TopData> rows = parse("Tasks: 2 total,   1 running,   1 sleeping,   0 stopped,   0 zombie\n"
                + "  Mem:   3748948k total,  3618248k used,   130700k free,    77864k buffers\n"
                + "800%cpu   0%user   0%nice   0%sys 800%idle   0%iow   0%irq   0%sirq   0%host\n"
                + "  PID USER         PR  NI VIRT  RES  SHR S[%CPU] %MEM     TIME+ ARGS\n"
                + " 6338 u0_a153      20   0 4.2G 3.5M 2.8M R 10.0   0.0   0:00.03 top -b -n 1\n"
                + " 2012 u0_a27       10 -10 1.1G 95M  60M  S  2.5   2.6   1:02.11 com.android.systemui\n");
        assertEquals(2, rows.size());
        // ARGS is the last column, so everything after TIME+ is kept, spaces included.
        assertEquals("top -b -n 1", rows.get(0).pkname);
        assertEquals("R", rows.get(0).state);
        assertEquals("10%", rows.get(0).cpuPercent);
        // Sizes stay as printed, suffix included.
        assertEquals("4.2G", rows.get(0).vss);
        assertEquals("com.android.systemui", rows.get(1).pkname);
        // 2.5 rounds up to 3.
        assertEquals("3%", rows.get(1).cpuPercent);
        assertEquals(10, rows.get(1).pr);
    }

    @Test
    public void olderAndroidTopGivesPolicyAndThreads() throws Exception {
        // Older top prints CPU% already with its sign, adds #THR and PCY, and puts the name last
        // after UID.
        List<TopData> rows = parse("User 5%, System 3%, IOW 0%, IRQ 0%\n\n"
                + "  PID PR CPU% S  #THR     VSS     RSS PCY UID      Name\n"
                + " 2012  0   3% S    74 918916K  95416K  fg u0_a27   com.android.systemui\n"
                + "  877  1   0% S    12 702340K  41200K  bg u0_a8    com.android.phone\n");
        assertEquals(2, rows.size());
        TopData ui = rows.get(0);
        assertEquals("3%", ui.cpuPercent);
        assertEquals(74, ui.thread);
        assertEquals("fg", ui.pcy);
        assertEquals("u0_a27", ui.uid);
        assertEquals("918916K", ui.vss);
        assertEquals("bg", rows.get(1).pcy);
    }
}
