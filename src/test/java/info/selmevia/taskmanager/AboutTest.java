package info.selmevia.taskmanager;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The about screen opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void showsVersionYearLicencesAndThePrivacyPolicyLink() {
        AboutActivity activity = SysScreens.open(AboutActivity.class, MainActivity::showAbout).get();

        assertEquals("1.0", ((TextView) activity.findViewById(R.id.tvVersionName)).getText().toString());
        // The year comes from the calendar when the test runs, so the expected line moves with the
        // clock.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " Selmevia",
                ((TextView) activity.findViewById(R.id.tvBy)).getText().toString());

        activity.findViewById(R.id.tvLicense).performClick();
        AlertDialog licences = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Component licences", shadowOf(licences).getTitle().toString());
        String text = SysScreens.texts(licences.getWindow().getDecorView());
        // The gathered text is passed as the message, so a failure prints everything the dialog
        // showed.
        assertTrue(text, text.contains("AppIntro") && text.contains("Apache License, Version 2.0"));

        activity.findViewById(R.id.tvPrivacyPolicy).performClick();
        // The click is judged only by the intent it asked to start, which must carry the URL from
        // the string resources.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(activity.getString(R.string.privacy_policy_url), link.getDataString());
    }
}
