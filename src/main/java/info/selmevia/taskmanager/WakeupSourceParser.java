package info.selmevia.taskmanager;

import android.content.Context;

import eu.chainfire.libsuperuser.Shell;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads, through root, the kernel's wakeup sources and the power service's active wakelocks.
 */
public class WakeupSourceParser {
    static final String WAKEUP_SOURCES_COMMAND = "cat /sys/kernel/debug/wakeup_sources";
    static final String ACTIVE_WAKELOCKS_COMMAND = "dumpsys power";

    private static final Pattern UID_PATTERN = Pattern.compile("uid=(\\d+)");

    /** The kernel's wakeup_sources table; empty when root or the table can't be had. */
    public static List<KernelWakelockData> parseWakeupSources(Context context) {
        return parseWakeupSources(Shell.SU.run(WAKEUP_SOURCES_COMMAND));
    }

    /**
     * Rows of the table under its header line; columns are found by the header's names, the name
     * being whatever precedes the numbers. Times are in milliseconds; a source's expirations count
     * as its aborts.
     */
    static List<KernelWakelockData> parseWakeupSources(List<String> lines) {
        List<KernelWakelockData> list = new ArrayList<>();
        if (lines == null || lines.isEmpty()) return list;
        List<String> header = new ArrayList<>();
        for (String column : lines.get(0).trim().split("\\s+")) header.add(column);
        int numbers = header.size() - 1;
        for (int i = 1; i < lines.size(); i++) {
            String[] fields = lines.get(i).trim().split("\\s+");
            if (fields.length <= numbers) continue;
            try {
                int nameEnd = fields.length - numbers;
                KernelWakelockData data = new KernelWakelockData();
                StringBuilder name = new StringBuilder(fields[0]);
                for (int j = 1; j < nameEnd; j++) name.append(' ').append(fields[j]);
                data.name = name.toString();
                data.activeCount = column(fields, nameEnd, header, "active_count");
                data.wakeupCount = column(fields, nameEnd, header, "wakeup_count");
                data.abortCount = column(fields, nameEnd, header, "expire_count");
                data.totalTime = column(fields, nameEnd, header, "total_time");
                list.add(data);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    private static long column(String[] fields, int nameEnd, List<String> header, String name) {
        int index = header.indexOf(name);
        return index < 1 ? 0 : Long.parseLong(fields[nameEnd + index - 1]);
    }

    /** The power service's list of held wakelocks; empty when root or dumpsys can't be had. */
    public static List<WakelockData> parseActiveWakelockData(Context context) {
        return parseActiveWakelockData(Shell.SU.run(ACTIVE_WAKELOCKS_COMMAND));
    }

    /**
     * The lines under "Wake Locks: size=N", e.g.
     * {@code PARTIAL_WAKE_LOCK 'AudioMix' ACQ=-1m3s (uid=1041 pid=587)}: the type goes to name,
     * the quoted tag to tag, and uid keeps the owner's uid, from which the page finds the app.
     */
    static List<WakelockData> parseActiveWakelockData(List<String> lines) {
        List<WakelockData> list = new ArrayList<>();
        if (lines == null) return list;
        boolean inSection = false;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith("Wake Locks: size=")) {
                inSection = true;
                continue;
            }
            if (!inSection) continue;
            if (trimmed.isEmpty() || !Character.isWhitespace(line.charAt(0))) break;
            WakelockData data = new WakelockData();
            data.name = trimmed.split("\\s+")[0];
            int quote = trimmed.indexOf('\'');
            int endQuote = trimmed.indexOf('\'', quote + 1);
            if (quote >= 0 && endQuote > quote) data.tag = trimmed.substring(quote + 1, endQuote);
            Matcher uid = UID_PATTERN.matcher(trimmed);
            if (uid.find()) data.uid = Long.parseLong(uid.group(1));
            list.add(data);
        }
        return list;
    }
}
