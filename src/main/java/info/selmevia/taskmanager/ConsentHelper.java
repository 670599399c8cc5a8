package info.selmevia.taskmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.AdRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's ad consent: users in the European Economic Area choose personalised ads,
 * non-personalised ads or the ad-free upgrade before any ad is requested; elsewhere no consent is
 * asked. The choice is kept in the preferences.
 */
public class ConsentHelper {
    static final String SP_AD_CONSENT = "sp_ad_consent";
    static final int CONSENT_UNKNOWN = 0;
    static final int CONSENT_PERSONALIZED = 1;
    static final int CONSENT_NON_PERSONALIZED = 2;

    private static final List<String> EEA_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY",
            "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IS", "IE", "IT", "LV", "LI", "LT", "LU",
            "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB", "CH");

    /**
     * Runs onDone at once where no consent is needed or it was given; otherwise asks, then runs
     * onDone for either kind of ads, or onUpgrade for the ad-free choice.
     */
    public static void handleConsent(final Context context, String privacyUrl, final Runnable onDone,
            final Runnable onUpgrade) {
        if (!isConsentRequired(context) || getConsent(context) != CONSENT_UNKNOWN) {
            onDone.run();
            return;
        }
        final String[] choices = { context.getString(R.string.consent_personalized),
                context.getString(R.string.consent_non_personalized),
                context.getString(R.string.consent_ad_free) };
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.consent_title, privacyUrl))
                .setCancelable(false)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 2) {
                            onUpgrade.run();
                            return;
                        }
                        PrefsUtil.putInt(context, SP_AD_CONSENT,
                                which == 0 ? CONSENT_PERSONALIZED : CONSENT_NON_PERSONALIZED);
                        onDone.run();
                    }
                }).show();
    }

    /** True when no ad may be requested: consent is needed and was not given. */
    public static boolean canSkipAd(Context context) {
        return isConsentRequired(context) && getConsent(context) == CONSENT_UNKNOWN;
    }

    /** Asks for non-personalised ads when that is what the user chose. */
    public static void processAdRequestBuilder(Context context, AdRequest.Builder builder) {
        if (isConsentRequired(context) && getConsent(context) == CONSENT_NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtras(extras);
        }
    }

    static int getConsent(Context context) {
        return PrefsUtil.getPrefs(context).getInt(SP_AD_CONSENT, CONSENT_UNKNOWN);
    }

    /** The SIM's or network's country, else the locale's, decides whether the user is in the EEA. */
    static boolean isConsentRequired(Context context) {
        String country = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getSimCountryIso();
            if (country == null || country.isEmpty()) country = tm.getNetworkCountryIso();
        }
        if (country == null || country.isEmpty()) country = Locale.getDefault().getCountry();
        return EEA_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }
}
