/*
 * Opens the settings screen through SysScreens with MainActivity::showSettings and drives its
 * preference list by position. A row is found by its Preference key, or as the AdPreference row
 * when the key is null, and it is clicked through the list so the screen's own click handling
 * runs. setUp clears PrefsUtil's instance and sets the static mirror fields the screen reads, so
 * every test starts from Celsius, ads shown and a reminder at 20:00. The last two tests call
 * Format and UtilColor directly.
 */
package info.selmevia.taskmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen opened from the main screen: temperature unit, reminder time, ad row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PrefsUtil.getPrefs(app);
        ReflectionHelpers.setStaticField(PrefsUtil.class, "instance", null);
        // These statics are what the screen first shows, which fixes the Celsius summary and the
        // 20:00 button text.
        PrefsUtil.bTempC = true;
        PrefsUtil.bBuyRemoveAd = false;
        PrefsUtil.onHourValue = 20;
        PrefsUtil.onMinValue = 0;
    }

    @Test
    public void togglingTheTemperatureUnitChangesItsSummaryAndTheSettingAndAnswersOk() {
        AppPreferenceActivity activity = open();
        ListView list = activity.findViewById(android.R.id.list);
        int row = position(list, PrefsUtil.SP_TEMPC);
        assertEquals("Degrees Celsius", preference(list, row).getSummary());

        // One click turns Celsius off in the static mirror and in the stored preferences, changes
        // the summary, and sets RESULT_OK on the screen.
        click(list, row);

        assertFalse(PrefsUtil.bTempC);
        assertFalse(prefs.getBoolean(PrefsUtil.SP_TEMPC, true));
        assertEquals("Degrees Fahrenheit", preference(list, row).getSummary());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void theReminderRowOpensTheDialogWhoseOkStoresThePickedTime() {
        AppPreferenceActivity activity = open();
        ListView list = activity.findViewById(android.R.id.list);

        click(list, position(list, PrefsUtil.SP_SET_REMINDER));
        // The reminder is a DialogFragment tagged reminder_dialog; its AlertDialog holds the time
        // button.
        AlertDialog reminder = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("reminder_dialog")).getDialog();
        Button time = reminder.findViewById(R.id.btnTimeWest);
        // 20:00 comes from onHourValue 20 and onMinValue 0 set in setUp.
        assertEquals("20:00", time.getText().toString());

        time.performClick();
        SysScreens.idle();
        TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("Time")).getDialog();
        // Hour 7 and minute 5 show as 7:05: the hour has no leading zero, the minute always has
        // two digits.
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SysScreens.idle();
        assertEquals("7:05", time.getText().toString());
        // Picking a time only changes the button text; nothing is stored until the reminder
        // dialog's OK is pressed.
        assertFalse(prefs.contains(PrefsUtil.SP_ON_HOUR_VALUE));

        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SysScreens.idle();
        // A default of -1 makes a missing key fail the check instead of matching by chance.
        assertEquals(7, prefs.getInt(PrefsUtil.SP_ON_HOUR_VALUE, -1));
        assertEquals(5, prefs.getInt(PrefsUtil.SP_ON_MIN_VALUE, -1));
    }

    @Test
    public void theAdRowHoldsABannerUntilItFailsToLoadAndNoneOnceBought() {
        AppPreferenceActivity activity = open();
        ListView list = activity.findViewById(android.R.id.list);
        int row = position(list, null);
        // The row view is built fresh from the adapter and searched for the banner.
        AdView banner = banner(list.getAdapter().getView(row, null, list));
        assertEquals(View.VISIBLE, banner.getVisibility());
        SysScreens.idle();
        // Idling lets the ad load fail, after which the banner is hidden.
        assertEquals(View.GONE, banner.getVisibility());

        // Storing the bought flag through PrefsUtil also sets bBuyRemoveAd, and a row built
        // afterwards contains no banner.
        PrefsUtil.putBoolean(app, PrefsUtil.SP_BUY_REMOVE_AD, true);
        assertNull(banner(list.getAdapter().getView(row, null, list)));
        assertTrue(PrefsUtil.bBuyRemoveAd);
    }

    @Test
    public void timesInTwentyFourHourModeHaveNoAmPmMarker() {
        // loadDateFormat reads the system 12/24 setting, so the 24 written here makes 13:05 format
        // without an AM or PM marker.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        Format.loadDateFormat(app, true);
        Date time = new GregorianCalendar(2026, Calendar.MARCH, 5, 13, 5).getTime();
        assertEquals("13:05", Format.sysTimeFormat.format(time));
        assertEquals("13:05 (Mar 05)", Format.sysTimeWithDateFormat.format(time));
    }

    @Test
    public void paleColorsTakeTheAlphaAskedFor() {
        assertEquals(Color.argb(168, 255, 0, 0), UtilColor.getPaleColor(Color.RED));
        assertEquals(Color.argb(80, 255, 0, 0), UtilColor.getPaleColor(Color.RED, 80));
        // Asking again without an alpha after asking for 80 still gives 168, so an alpha passed
        // once doesn't carry over to later calls.
        assertEquals(Color.argb(168, 255, 0, 0), UtilColor.getPaleColor(Color.RED));
    }

    private static AppPreferenceActivity open() {
        return SysScreens.open(AppPreferenceActivity.class, MainActivity::showSettings).get();
    }

    /** The list position of the preference with the key; null finds the ad row. */
    private static int position(ListView list, String key) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // A null key matches the ad row by its type; any other key must equal a Preference's
            // key.
            if (key == null ? item instanceof AdPreference
                    : item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return i;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static Preference preference(ListView list, int position) {
        return (Preference) list.getAdapter().getItem(position);
    }

    private static void click(ListView list, int position) {
        // The position also serves as the item id, and idling afterwards lets the click's effects
        // run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        SysScreens.idle();
    }

    private static AdView banner(View view) {
        if (view instanceof AdView) return (AdView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdView found = banner(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
