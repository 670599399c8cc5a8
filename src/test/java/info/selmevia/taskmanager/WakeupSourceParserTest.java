/*
 * Feeds WakeupSourceParser fixed text lines and checks the records it returns. The wakeup-source
 * table is read by its header columns, and malformed rows are left out. The power dump gives one
 * entry per line of its wake-locks section. Null input gives an empty list from both methods.
 */
package info.selmevia.taskmanager;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The wakeup-source table and the power service's wakelock list, on text given here. */
public class WakeupSourceParserTest {

    @Test
    public void wakeupSourcesAreReadByTheHeadersColumnsWithNamesOfSeveralWords() {
        // Tab-separated rows: the header, two good rows (one with a name of several words), one
        // row with too few fields and one with a non-numeric count. The expected size of 2 means
        // both bad rows are dropped.
        List<KernelWakelockData> list = WakeupSourceParser.parseWakeupSources(Arrays.asList(
                "name\t\tactive_count\tevent_count\twakeup_count\texpire_count\tactive_since\ttotal_time\tmax_time\tlast_change\tprevent_suspend_time",
                "PowerManagerService.WakeLocks\t12\t12\t3\t1\t0\t45678\t900\t123456\t0",
                "event0 power key\t2\t2\t2\t0\t0\t10\t5\t100\t0",
                "broken\t1\t2",
                "bad\tx\t1\t1\t1\t0\t1\t1\t1\t0"));

        assertEquals(2, list.size());
        KernelWakelockData first = list.get(0);
        assertEquals("PowerManagerService.WakeLocks", first.name);
        assertEquals(12, first.activeCount);
        assertEquals(3, first.wakeupCount);
        // abortCount is expected to come from the expire_count column, which is 1 in this row,
        // while wakeup_count gives 3.
        assertEquals(1, first.abortCount);
        assertEquals(45678, first.totalTime);
        assertEquals("event0 power key", list.get(1).name);
        assertEquals(10, list.get(1).totalTime);
    }

    @Test
    public void withoutRootOrTableThereAreNoWakeupSources() {
        // null stands for having no lines at all; the cast fixes the parameter type of the call.
        assertTrue(WakeupSourceParser.parseWakeupSources((List<String>) null).isEmpty());
        assertTrue(WakeupSourceParser.parseActiveWakelockData((List<String>) null).isEmpty());
    }

    @Test
    public void activeWakelocksAreTheLinesOfTheWakeLocksSectionWithTypeTagAndUid() {
        // The uid=1 line comes before the "Wake Locks" header and the blank line closes the
        // section, so only the two lines between them count. The second uid is written
        // "uid=10077," with a comma, yet 10077 is expected.
        List<WakelockData> list = WakeupSourceParser.parseActiveWakelockData(Arrays.asList(
                "POWER MANAGER (dumpsys power)",
                "  mWakefulness=Awake (uid=1 pid=1)",
                "Wake Locks: size=2",
                "  PARTIAL_WAKE_LOCK              'AudioMix' ACQ=-1m3s (uid=1041 pid=587)",
                "  SCREEN_DIM_WAKE_LOCK           'Dim' ACQ=-5s (uid=10077, pid=4242)",
                "",
                "Suspend Blockers: size=1",
                "  PowerManagerService.WakeLocks: ref count=1"));

        assertEquals(2, list.size());
        // name is the lock-type word and tag is the text between the quotes, without them.
        assertEquals("PARTIAL_WAKE_LOCK", list.get(0).name);
        assertEquals("AudioMix", list.get(0).tag);
        assertEquals(1041, list.get(0).uid);
        assertEquals("SCREEN_DIM_WAKE_LOCK", list.get(1).name);
        assertEquals(10077, list.get(1).uid);
    }
}
