/*
 * Chart value formatter that prints a byte size only for values at or above maxBytes, the largest
 * daily total, and returns blank text for smaller values or when maxBytes is 0, so at most the
 * peak bar gets a label.
 */
package info.selmevia.taskmanager;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

final class AppTrafficPeakValueFormatter implements IValueFormatter {
    private long maxBytes;

    AppTrafficPeakValueFormatter(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public final String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        if (value >= maxBytes && maxBytes != 0L) {
            return Util.formatFileSize((long) value, 0);
        } else {
            return "";
        }
    }
}
