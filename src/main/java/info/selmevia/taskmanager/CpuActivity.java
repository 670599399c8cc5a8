/*
 * Hosts the CPU screen: a swipeable pager of page fragments built by the inner adapter, plus an
 * optional banner ad under them. onCreate styles the title strip and action bar, attaches the
 * adapter, then decides whether to show the banner from the ad-count check, the purchase flag and
 * the consent helper. Each path that refuses the ad collapses the container through hideAdBanner.
 * The adapter stores every page it creates back in the activity's fields, which is how permission
 * results reach the apps page. When a banner view was built, it follows the activity's resume,
 * pause and destroy calls.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class CpuActivity extends AppCompatActivity {

    private Context context = this;
    private AdView adView;

    private ViewPager pager;
    private PagerTitleStrip pagerTitleStrip;
    private CpuPagerAdapter pagerAdapter;

    private CpuFragment cpuFragment;
    private CpuloadingFragment cpuLoadingFragment;
    private GpuFragment gpuFragment;
    private CpuFreqDistributionFragment freqDistributionFragment;
    private TimerFragment timerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setTheme(context, this);

        setContentView(R.layout.activity_cpu);

        ActionBar actionBar = getSupportActionBar();
        // Home-as-up shows the back arrow, which arrives in onOptionsItemSelected as
        // android.R.id.home.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        this.setTitle(context.getString(R.string.cpu));

        pager = (ViewPager) findViewById(R.id.pager);
        pagerTitleStrip = (PagerTitleStrip) findViewById(R.id.pagerTitleStrip);
        pagerTitleStrip.setBackgroundColor(Util.getStripColor(context));
        pagerTitleStrip.setTextColor(Color.WHITE);
        pagerTitleStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // GONE removes the strip from layout entirely, so the pages take its space rather than
        // leaving a blank band.
        if (!MainActivity.bShowTopStrips) {
            pagerTitleStrip.setVisibility(View.GONE);
        }
        getSupportActionBar().setElevation(0); // remove shadow
        // The adapter builds all its pages in its constructor, so they exist as soon as the pager
        // is given the adapter.
        pagerAdapter = new CpuPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // The adapter can hold at most five pages, so a limit of 10 keeps every page alive while
        // swiping and the fragment fields keep pointing at live pages.
        pager.setOffscreenPageLimit(10);

        if (Util.IsTimeToShowAd(1, this) == false) { // set number of times to show Ad
            hideAdBanner();
        }
        else {
            if (!PrefsUtil.bBuyRemoveAd) {
                if (context != null) {

                    // Only this branch creates adView, so the lifecycle methods below find it null
                    // whenever an earlier check hid the banner.
                    adView = new AdView(context);
                    adView.setAdUnitId(MainActivity.MY_AD_UNIT_ID);
                    adView.setAdSize(AdSize.BANNER);

                    RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adRelativeLayout);

                    // Add the AdView to the view hierarchy. The view will have no size
                    // until the ad is loaded.
                    adContainer.setVisibility(View.VISIBLE);
                    adContainer.addView(adView);

                    // Create an ad request.
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

                    //  test device id
                    adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
                    adRequestBuilder.addTestDevice("661812C5DE016F158048AFAF92581027");
                    adRequestBuilder.addTestDevice("7984BAFE4B601BB0544DC39EFBEB73F5");
                    adRequestBuilder.addTestDevice("359A1E104C859BC8EB0FCBD78E228BD9");
                    adRequestBuilder.addTestDevice("505BDD91E382B78EB997DBFBE43E4B20");
                    adRequestBuilder.addTestDevice("4CFE0882CDD270CC1B0A9C3277AC06FB");

                    // check ConsentHelper action
                    if (ConsentHelper.canSkipAd(context)) {
                        hideAdBanner();
                        return;
                    }

                    // The consent helper works on the builder, so it must run before build() for
                    // its changes to reach the request.
                    ConsentHelper.processAdRequestBuilder(context, adRequestBuilder);

                    // Start loading the ad in the background.
                    AdRequest adRequest = adRequestBuilder.build();
                    adView.loadAd(adRequest);

                    // The listener is attached after loadAd; only a load failure changes the
                    // screen, by collapsing the container, while the other overrides just call the
                    // base listener.
                    adView.setAdListener(new AdListener(){

                        @Override
                        public final void onAdClosed() {
                            super.onAdClosed();
                        }

                        @Override
                        public final void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            hideAdBanner();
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
            }
            else {
                hideAdBanner();
            }

        }

    }

    /**
     * Collapses the ad container with GONE so it takes no space; if the layout has no such
     * container, nothing happens.
     */
    final void hideAdBanner() {
        RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adRelativeLayout);
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Finishing returns to the screen below, and returning true marks the tap as consumed;
            // other items go to the base class.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // adView is null when no banner was created; exceptions from the ad view are printed and
        // swallowed so the lifecycle call itself always completes.
        try {
            if (adView != null)
                adView.resume();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same null guard and swallowing as onResume, pausing the banner while the screen is
        // hidden.
        try {
            if (adView != null)
                adView.pause();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The banner is destroyed with the activity, after which adView must not be used again.
        try {
            if (adView != null)
                adView.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The extract-APK request goes to the apps page, which exists only below Android N.
        if (requestCode == 1001 && cpuLoadingFragment != null) {
            cpuLoadingFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Keeps two parallel lists, fragments and titles, always appended in pairs, so one index
     * selects a page and its title together.
     */
    final class CpuPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<Fragment> fragments = new ArrayList<>();
        private ArrayList<String> titles = new ArrayList<>();
        private CpuActivity activity = null;

        public CpuPagerAdapter(FragmentManager fm) {
            super(fm);
            // Each page reuses the fragment in the activity's field or creates one and stores it
            // there. Order: CPU always, apps below Android 7, GPU when readable, then frequency
            // distribution and timer below Android 7 when their static support flags are set.
            // Example: Android 6, no GPU reading, distribution supported, timer not, gives CPU,
            // Apps, Freq distribution and a count of 3.
            this.activity = CpuActivity.this;

            // CPU
            this.fragments.add(activity.cpuFragment == null ? activity.cpuFragment = CpuFragment.newInstance() : activity.cpuFragment);
            this.titles.add(context.getString(R.string.cpu_en));

            // apps
            if (Util.IsAndroid7OrLater() == false) {
                this.fragments.add(activity.cpuLoadingFragment == null ? activity.cpuLoadingFragment = CpuloadingFragment.newInstance() : activity.cpuLoadingFragment);
                this.titles.add(context.getString(R.string.apps));
            }

            // GPU
            if (GpuParser.IsGPUReadingSupported()) {
                this.fragments.add(activity.gpuFragment == null ? activity.gpuFragment = GpuFragment.newInstance() : activity.gpuFragment);
                this.titles.add(context.getString(R.string.gpu));
            }

            // CPU FREQ DISTRIBUTION
            if (Util.IsAndroid7OrLater() == false) {
                if (CpuFreqDistributionFragment.bSupportCpuFreqDistribution) {
                    this.fragments.add(activity.freqDistributionFragment == null ? activity.freqDistributionFragment = CpuFreqDistributionFragment.newInstance() : activity.freqDistributionFragment);
                    this.titles.add(context.getString(R.string.freq_distribution));
                }
            }

            if (Util.IsAndroid7OrLater() == false) {
                if (TimerFragment.bSupportTimer) {
                    this.fragments.add(activity.timerFragment == null ? activity.timerFragment = TimerFragment.newInstance() : activity.timerFragment);
                    this.titles.add(context.getString(R.string.timer));
                }
            }

        }

        /**
         * Returns the stored instance instead of building a new fragment, so the page shown is the
         * one the activity's fields refer to.
         */
        @Override
        public final Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        /**
         * titles is assigned at its declaration, so this is the number of pages added in the
         * constructor.
         */
        @Override
        public final int getCount() {
            return (titles != null) ? this.titles.size() : 0;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return this.titles.get(position);
        }
    }
}
