/*
 * Hosts the temperature screen. onCreate applies the theme, turns on the Up button and puts a
 * single ThermalFragment into a ViewPager through the inner ThermalPagerAdapter. It then decides
 * whether to show a banner ad. The adView field is set only on that path, and the onResume,
 * onPause and onDestroy overrides forward to it when it exists. The ad container is hidden through
 * hideAdLayout when no ad is due, when ad removal was bought, when consent lets the ad be skipped,
 * or when loading fails.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

public class ThermalActivity extends AppCompatActivity {
    private ViewPager pager;
    private ThermalPagerAdapter pagerAdapter;
    /**
     * Holds the activity itself, so it is never null. It serves wherever a Context is needed,
     * including the pager adapter's page title.
     */
    private Context context = this;
    private PagerTitleStrip pagerTitleStrip;
    /**
     * Stays null unless onCreate reaches the ad-creation branch; each lifecycle override checks
     * for null before forwarding.
     */
    private com.google.android.gms.ads.AdView adView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the inflated layout uses it.
        Util.setTheme(context, this);
        setContentView(R.layout.activity_thermal);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(context.getString(R.string.thermal));

        pager = findViewById(R.id.pager);

        pagerTitleStrip = findViewById(R.id.pagerTitleStrip);
        // The strip background comes from Util.getStripColor; the text is fixed to white at 16
        // dip.
        pagerTitleStrip.setBackgroundColor(Util.getStripColor(context));
        pagerTitleStrip.setTextColor(Color.WHITE);
        pagerTitleStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        if (!MainActivity.bShowTopStrips) {
            pagerTitleStrip.setVisibility(View.GONE);
        }

        // Zero elevation removes the action bar's shadow over the content below it.
        getSupportActionBar().setElevation(0);

        // Keeps up to ten pages on each side of the current one alive; with the adapter's single
        // page nothing extra is kept.
        pager.setOffscreenPageLimit(10);
        pagerTitleStrip.setVisibility(View.GONE);

        // Uses the support fragment manager, matching the support Fragment that getItem returns.
        pagerAdapter = new ThermalPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(pagerAdapter);

        // ad goes here
        if (Util.IsTimeToShowAd(7, this)) {
            // Reached only when Util.IsTimeToShowAd(7, this) returned true. A purchased ad
            // removal, or a false result from that check, hides the container through the else
            // branches below.
            if (!PrefsUtil.bBuyRemoveAd) {

                if (context != null) {
                    // The banner is created and the container made visible before the consent
                    // check, so a skip at that check has to hide the container again.
                    adView = new com.google.android.gms.ads.AdView(context);
                    adView.setAdUnitId(MainActivity.MY_AD_UNIT_ID); // my id
                    adView.setAdSize(AdSize.BANNER);
                    RelativeLayout adRelativeLayout = findViewById(R.id.adRelativeLayout);
                    adRelativeLayout.setVisibility(View.VISIBLE);
                    adRelativeLayout.addView(adView);

                    // The builder registers a fixed set of test devices before any consent
                    // settings are added.
                    final AdRequest.Builder adBuilder = new AdRequest.Builder()
                            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                            .addTestDevice("661812C5DE016F158048AFAF92581027")
                            .addTestDevice("7984BAFE4B601BB0544DC39EFBEB73F5")
                            .addTestDevice("359A1E104C859BC8EB0FCBD78E228BD9")
                            .addTestDevice("505BDD91E382B78EB997DBFBE43E4B20")
                            .addTestDevice("4CFE0882CDD270CC1B0A9C3277AC06FB");

                    // When consent rules allow skipping, the container is hidden and onCreate
                    // returns. No request is built or loaded, but adView stays non-null for the
                    // lifecycle calls.
                    if (ConsentHelper.canSkipAd(context)) {
                        hideAdLayout();
                        return;
                    }

                    // Lets ConsentHelper adjust the builder before build(), so the consent
                    // settings become part of the request.
                    ConsentHelper.processAdRequestBuilder(context, adBuilder);

                    final AdRequest adRequest = adBuilder.build();
                    adView.loadAd(adRequest);

                    // The listener is attached after loadAd. Only onAdFailedToLoad does more than
                    // call super: it hides the container so no empty space is left.
                    adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                        private ThermalActivity activity = ThermalActivity.this;

                        @Override
                        public final void onAdClosed() {
                            super.onAdClosed();

                        }

                        @Override
                        public final void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            activity.hideAdLayout();
                        }

                        @Override
                        public final void onAdLeftApplication() {
                            super.onAdLeftApplication();
                        }

                        @Override
                        public final void onAdOpened() {
                            super.onAdOpened();
                        }

                        @Override
                        public final void onAdLoaded() {
                            super.onAdLoaded();
                        }
                    });

                }
            } else {
                hideAdLayout();
            }
        } else {
            hideAdLayout();
        }
    }

    /**
     * Looks up the container on each call and tolerates its absence. It is called from onCreate's
     * refusal paths and from the ad listener's failure callback.
     */
    final void hideAdLayout() {
        RelativeLayout adRelativeLayout = findViewById(R.id.adRelativeLayout);
        if (adRelativeLayout != null) {
            adRelativeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Exceptions from the ad view are printed and swallowed so that the lifecycle call still
        // completes.
        try {
            if (adView != null) {
                adView.resume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Same handling as in onResume: a missing ad view is skipped and any exception is only
        // printed.
        try {
            if (adView != null) {
                adView.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up just finishes this activity, which returns to whatever is below it in the
                // back stack.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Serves a single page because getCount is 1. getItem creates the ThermalFragment once and
     * returns that cached instance on later calls; any index other than 0 gives null.
     */
    final class ThermalPagerAdapter extends FragmentStatePagerAdapter {
        private ThermalFragment thermalFragment;
        private ThermalActivity activity;

        public ThermalPagerAdapter(FragmentManager fm) {
            super(fm);

            activity = ThermalActivity.this;
        }

        @Override
        public final Fragment getItem(int index) {

            Fragment fragment = null;
            switch (index) {
                case 0:
                    if (thermalFragment == null) {
                        thermalFragment = ThermalFragment.newInstance();
                    }
                    fragment = thermalFragment;
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            if (position == 0) {
                // Reads the title through the outer activity's context field; positions other than
                // 0 get an empty title.
                return activity.context.getString(R.string.thermal);
            }
            return "";
        }

        @Override
        public final int getCount() {
            return 1;
        }
    }
}
