/*
 * Hosts the battery-related pages in a swipeable pager, with an optional title strip and an
 * optional banner ad. onCreate applies the theme, sets up the action bar and pager, then decides
 * whether to show an ad based on timing, the remove-ad purchase flag and consent. Any failure to
 * load the ad hides its container. The ad view's pause, resume and destroy follow the activity
 * lifecycle, and the Up button finishes the activity. The pager always has battery and sensor
 * pages and adds the two wakelock pages only when PrefsUtil reports su available.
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class BatteryActivity extends AppCompatActivity {
    private Context context;
    private AdView adView;
    private ViewPager pager;
    private PagerTitleStrip pagerTitleStrip;
    private BatteryPagerAdapter pagerAdapter;

    public BatteryActivity() {
        // Set in the constructor so the field is ready for onCreate and for the pager adapter,
        // which reads page titles through it.
        context = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated layout uses it.
        Util.setTheme(context, this);
        setContentView(R.layout.activity_battery);

        ActionBar bar = this.getSupportActionBar();

        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        setTitle(context.getString(R.string.battery));

        pager = (ViewPager) this.findViewById(R.id.pager);
        pagerTitleStrip = (PagerTitleStrip) this.findViewById(R.id.pagerTitleStrip);

        pagerTitleStrip.setBackgroundColor(Util.getStripColor(context));
        pagerTitleStrip.setTextColor(Color.WHITE);
        pagerTitleStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        // Only the strip is hidden; the pager still swipes between pages without visible titles.
        if (!MainActivity.bShowTopStrips) {
            pagerTitleStrip.setVisibility(View.GONE);
        }

        // Zero elevation removes the action bar's shadow above the title strip.
        getSupportActionBar().setElevation(0);

        // A limit of 10 is more than the four pages at most, so every page's fragment stays alive
        // once created.
        pager.setOffscreenPageLimit(10);


        pagerAdapter = new BatteryPagerAdapter(this.getSupportFragmentManager());

        pager.setAdapter(pagerAdapter);

        // No ad is shown when Util.IsTimeToShowAd returns false, when the remove-ad purchase flag
        // is set, or when ConsentHelper allows skipping; each case hides the container.
        if (!Util.IsTimeToShowAd(3, BatteryActivity.this)) {
            hideAdLayout();
        } else {
            if (PrefsUtil.bBuyRemoveAd) {
                hideAdLayout();
            } else {
                if (context != null)
                {
                    // Create the adView
                    adView = new AdView(context);
                    adView.setAdUnitId(MainActivity.MY_AD_UNIT_ID);
                    adView.setAdSize(AdSize.BANNER);

                    RelativeLayout layout = (RelativeLayout) BatteryActivity.this.findViewById(R.id.adRelativeLayout);
                    // The container becomes visible before the ad loads and is hidden again if
                    // consent allows skipping or loading fails.
                    layout.setVisibility(View.VISIBLE);
                    layout.addView(adView);

                    // Registers device ids that receive test ads instead of live ones.
                    AdRequest.Builder builder = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("66D0DA656EACDEED1DAFC50AAE7837FA").addTestDevice("79EE8C5793649DC07019F3F1D336C812")
                            .addTestDevice("35F53FB657B4940995CEEEDBCCA61227").addTestDevice("508048C8CE03FE961783A76C92F639EE").addTestDevice("4C0F39127FBCD75148104B2F3D6D01D9");

                    if (ConsentHelper.canSkipAd(context)) {
                        hideAdLayout();
                    } else {
                        // Consent handling may adjust the builder before the request is built.
                        ConsentHelper.processAdRequestBuilder(context, builder);
                        AdRequest request = builder.build();

                        adView.loadAd(request);
                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);
                                // A failed load collapses the container so no empty banner space
                                // remains.
                                hideAdLayout();
                            }

                            @Override
                            public void onAdLeftApplication() {
                                super.onAdLeftApplication();
                            }

                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Does nothing if the current layout has no ad container.
     */
    final void hideAdLayout() {
        RelativeLayout layout = (RelativeLayout) BatteryActivity.this.findViewById(R.id.adRelativeLayout);
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // Up navigation just closes this screen and returns to whatever started it.
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // adView stays null when the ad is skipped before it is created, so lifecycle calls
            // are forwarded only to an existing view.
            if (adView != null) {
                adView.resume();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (adView != null) {
                adView.pause();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (adView != null) {
                // Releases the ad view when the activity is destroyed.
                adView.destroy();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps fragments and titles as parallel lists filled in the same order, so one position
     * indexes both; getCount uses titles and getItem uses fragments.
     */
    final class BatteryPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        private ArrayList<String> titles = new ArrayList<String>();

        private BatterychartFragment batteryFragment;
        private SensorFragment sensorFragment;
        private WakelockFragment wakelockFragment;
        private KernelWakelockFragment kernelWakelockFragment;

        public BatteryPagerAdapter(FragmentManager fm) {
            super(fm);

            {
                if (batteryFragment == null) {
                    batteryFragment = BatterychartFragment.newInstance();
                }
                fragments.add(batteryFragment);
                titles.add(context.getString(R.string.battery));
            }

            {
                if (sensorFragment == null) {
                    sensorFragment = SensorFragment.newInstance();
                }
                fragments.add(sensorFragment);
                titles.add(context.getString(R.string.sensor));
            }

            // The two wakelock pages are added only when su is available, giving either two or
            // four pages; the flag is read once, when the adapter is built.
            if (PrefsUtil.bSuAvailable) {
                if (wakelockFragment == null) {
                    wakelockFragment = WakelockFragment.newInstance();
                }
                fragments.add(wakelockFragment);
                titles.add(context.getString(R.string.wakelock_active));
            }

            if (PrefsUtil.bSuAvailable) {
                if (kernelWakelockFragment == null) {
                    kernelWakelockFragment = KernelWakelockFragment.newInstance();
                }
                fragments.add(kernelWakelockFragment);
                titles.add(context.getString(R.string.wakelock_kernel));
            }
        }

        @Override
        public final Fragment getItem(final int position) {
            // Returns the instances created in the constructor, so a page that the pager destroys
            // and needs again gets the same fragment object back.
            return fragments.get(position);
        }


        @Override
        public final int getCount() {
            if (titles != null) {
                return titles.size();
            }
            return 0;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
