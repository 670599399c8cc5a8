/*
 * Builds the date and time formatters the app displays dates with and keeps them in public static
 * fields. Patterns depend on whether PrefsUtil flags a Chinese locale and whether the device is
 * set to 24-hour time. loadDateFormat assigns every formatter field in one pass, and sysDateFormat
 * doubles as the marker that this has happened, so later calls do nothing unless force is true.
 * Callers read the fields directly, so loadDateFormat has to run before any of them is used; until
 * then each formatter field is null.
 */
package info.selmevia.taskmanager;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Format {
    public static boolean bHKUser = false;
    /**
     * Copy of the system 24-hour setting taken at the last load; it chooses between the H:mm and
     * the h:mm pattern families below.
     */
    public static boolean b24Hour = false;
    /**
     * Also the loaded marker: loadDateFormat rebuilds everything only while this is null or when
     * forced.
     */
    public static DateFormat sysDateFormat = null;
    public static SimpleDateFormat sysMonthFormat = null;
    public static SimpleDateFormat sysWeekFormat = null;
    public static SimpleDateFormat sysYearFormat = null;
    public static SimpleDateFormat sysDayFormat = null;
    public static SimpleDateFormat sysWeekShortFormat = null;
    public static SimpleDateFormat sysWeekLongFormat = null;
    public static SimpleDateFormat sysMonthLongFormat = null;
    public static SimpleDateFormat sysBackupDateTimeFormat = null;
    public static SimpleDateFormat sysBackupDateTimeThisYearFormat = null;
    public static SimpleDateFormat sysTimeWithDateFormat = null;
    public static SimpleDateFormat sysTimeFormat = null;
    public static SimpleDateFormat sysTimePureTimeFormat = null;
    public static SimpleDateFormat sysTimePureAmpmFormat = null;
    public static SimpleDateFormat sysMonthNoYearSdf = null;
    public static SimpleDateFormat chineseSysDateFormat = null;
    public static SimpleDateFormat chineseMonthSdf = null;
    public static SimpleDateFormat chineseMonthNoYearSdf = null;
    public static SimpleDateFormat chineseDateSdf = null;
    public static DateFormat sysDateNoYearFormat = null;
    public static String[] solarTerm;

    /**
     * Uses the default Locale as it is at call time, so after a locale or 24-hour change a caller
     * passes force=true to pick the change up. With force=false and formatters already built, it
     * also skips the preference reload.
     */
    public static void loadDateFormat(Context context, boolean force){
        if(Format.sysDateFormat == null || force) {
            // Reloaded first because PrefsUtil.bChineseLocale, read below, decides which set of
            // patterns is built.
            PrefsUtil.getDefault(context).reloadAll();

            Format.b24Hour = android.text.format.DateFormat.is24HourFormat(context);
            Locale loc = Locale.getDefault();
            // The four chinese* formatters are built before the branch, so they exist even when
            // the Chinese branch is not taken.
            Format.chineseSysDateFormat = new SimpleDateFormat("yyyy年M月d日 EEE", loc);
            Format.chineseMonthSdf = new SimpleDateFormat("yyyy年M月", loc);
            Format.chineseMonthNoYearSdf = new SimpleDateFormat("M月", loc);
            Format.chineseDateSdf = new SimpleDateFormat("M月d日", loc);
            Format.sysWeekFormat = new SimpleDateFormat("EEE", loc);
            if(PrefsUtil.bChineseLocale ) {
                // Chinese branch: the patterns carry literal 年, 月 and 日 characters, while the
                // month-with-year and month-name formats still use the locale's own MMM and MMMM
                // names.
                Format.sysDateFormat = new SimpleDateFormat("yyyy年M月d日", loc);
                Format.sysMonthFormat = new SimpleDateFormat("MMM yyyy", loc);
                Format.sysWeekFormat = new SimpleDateFormat("EEE", loc);
                Format.sysYearFormat = new SimpleDateFormat("yyyy年", loc);
                Format.sysDayFormat = new SimpleDateFormat("d日", loc);
                Format.sysWeekLongFormat = new SimpleDateFormat("EEEE", loc);
                Format.sysMonthLongFormat = new SimpleDateFormat("MMMM", loc);
                if(Format.b24Hour) {
                    Format.sysBackupDateTimeFormat = new SimpleDateFormat("yyyy年M月d日 H:mm", loc);
                    Format.sysBackupDateTimeThisYearFormat = new SimpleDateFormat("M月d日 H:mm", loc);
                    Format.sysTimeFormat = new SimpleDateFormat("H:mm", loc);
                    Format.sysTimeWithDateFormat = new SimpleDateFormat("H:mm (M月d日)", loc);
                    // In the 24-hour branch, 14:05 prints as 14:05, the same output as
                    // sysTimeFormat.
                    Format.sysTimePureTimeFormat = new SimpleDateFormat("H:mm", loc);
                }else {
                    Format.sysBackupDateTimeFormat = new SimpleDateFormat("yyyy年M月d日 a h:mm", loc);
                    Format.sysBackupDateTimeThisYearFormat = new SimpleDateFormat("M月d日 a h:mm", loc);
                    // The marker comes first here: 14:05 prints as the locale's PM marker, a
                    // space, then 2:05.
                    Format.sysTimeFormat = new SimpleDateFormat("a h:mm", loc);
                    Format.sysTimeWithDateFormat = new SimpleDateFormat("a h:mm (M月d日)", loc);
                    // Pure time leaves the marker out in both 12-hour branches;
                    // sysTimePureAmpmFormat below prints the marker alone, so a caller can place
                    // the two parts separately.
                    Format.sysTimePureTimeFormat = new SimpleDateFormat("h:mm", loc);
                }
                Format.sysTimePureAmpmFormat = new SimpleDateFormat("a", loc);
                Format.sysMonthNoYearSdf = new SimpleDateFormat("MMM", loc);
                Format.sysDateNoYearFormat = new SimpleDateFormat("M月d日", loc);
                Format.sysWeekShortFormat = new SimpleDateFormat("E", loc);
            }else{
                // The non-Chinese branch takes the short date format from the device's Android
                // date settings instead of a fixed pattern.
                Format.sysDateFormat = android.text.format.DateFormat.getDateFormat(context);
                Format.sysMonthFormat = new SimpleDateFormat("MMM yyyy", loc);
                Format.sysWeekFormat = new SimpleDateFormat("EEE", loc);
                Format.sysYearFormat = new SimpleDateFormat("yyyy", loc);
                Format.sysDayFormat = new SimpleDateFormat("d", loc);
                Format.sysWeekLongFormat = new SimpleDateFormat("EEEE", loc);
                Format.sysMonthLongFormat = new SimpleDateFormat("MMMM", loc);
                if(Format.b24Hour) {
                    Format.sysBackupDateTimeFormat = new SimpleDateFormat("MMM dd yyyy H:mm", loc);
                    Format.sysBackupDateTimeThisYearFormat = new SimpleDateFormat("MMM dd H:mm", loc);
                    // As in the Chinese branch, the 24-hour patterns print no am/pm marker.
                    Format.sysTimeFormat = new SimpleDateFormat("H:mm", loc);
                    Format.sysTimeWithDateFormat = new SimpleDateFormat("H:mm (MMM dd)", loc);
                    Format.sysTimePureTimeFormat = new SimpleDateFormat("H:mm", loc);
                }else {
                    // dd pads the day to two digits, and here the marker follows the time, while
                    // sysTimeFormat below still puts it first.
                    Format.sysBackupDateTimeFormat = new SimpleDateFormat("MMM dd yyyy h:mm a", loc);
                    Format.sysBackupDateTimeThisYearFormat = new SimpleDateFormat("MMM dd h:mm a", loc);
                    Format.sysTimeFormat = new SimpleDateFormat("a h:mm", loc);
                    Format.sysTimeWithDateFormat = new SimpleDateFormat("h:mm a (MMM dd)", loc);
                    Format.sysTimePureTimeFormat = new SimpleDateFormat("h:mm", loc);
                }
                Format.sysTimePureAmpmFormat = new SimpleDateFormat("a", loc);
                Format.sysMonthNoYearSdf = new SimpleDateFormat("MMM", loc);
                // Built by Util from loc to give the locale's short date without a year, where the
                // Chinese branch uses a fixed M月d日 pattern.
                Format.sysDateNoYearFormat = Util.getShortDateInstanceWithoutYears(loc);
                Format.sysWeekShortFormat = new SimpleDateFormat("E", loc);
            }
        }
    }

} // end class
