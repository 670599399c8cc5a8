/*
 * Builds the network screen: a ViewPager with a title strip, whose tabs are chosen from static
 * flags, and an optional banner ad. The static flags bUsageByApp, bNetstatSupported and
 * bInterfaceSupported are read only when TabPagerAdapter is constructed in onCreate, so they must
 * be set before this activity is created. The ad is shown only when Util.IsTimeToShowAd allows it,
 * removal has not been bought and ConsentHelper does not let it be skipped; every other path hides
 * the ad container. Once an AdView exists, onResume, onPause and onDestroy pass the lifecycle on
 * to it.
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

public class NetworkActivity extends AppCompatActivity {
    /**
     * The field initializer refers to the activity itself, so context is never null in onCreate.
     */
    private Context context = this;

    private ViewPager pager;
    private PagerTitleStrip pagerTitleStrip;

    private TabPagerAdapter pagerAdapter;

    /**
     * Changing these after the adapter is built does not change the tabs of an existing activity.
     */
    public static boolean bUsageByApp = false;
    public static boolean bNetstatSupported = false;
    public static boolean bInterfaceSupported = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the inflated layout uses the chosen theme.
        Util.setTheme(context, this);
        setContentView(R.layout.activity_network);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(context.getString(R.string.network));

        pager = (ViewPager) findViewById(R.id.pager);
        pagerTitleStrip = (PagerTitleStrip) this.findViewById(R.id.pagerTitleStrip);

        pagerTitleStrip.setBackgroundColor(Util.getStripColor(context));
        pagerTitleStrip.setTextColor(Color.WHITE);
        pagerTitleStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        // The strip is created and styled either way but stays hidden when
        // MainActivity.bShowTopStrips is false.
        if (!MainActivity.bShowTopStrips)
            pagerTitleStrip.setVisibility(View.GONE);

        // Removes the action bar shadow so it does not draw a line above the title strip.
        getSupportActionBar().setElevation(0);

        // At most three tabs can exist, because the usage tab and the app traffic tab exclude each
        // other. A limit of 10 therefore keeps every tab fragment alive while the user swipes,
        // instead of destroying and recreating them.
        pager.setOffscreenPageLimit(10);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(pagerAdapter);

        if (Util.IsTimeToShowAd(5, this)) {

            if (PrefsUtil.bBuyRemoveAd) {
                // remove Ad
                hideAdLayout();
            } else {
                // show Ad
                if (context != null) {
                    // The AdView is created and added before the consent check. When the ad is
                    // skipped below, adView is still non-null and the lifecycle methods still
                    // reach it.
                    adView = new AdView(context);
                    adView.setAdUnitId(MainActivity.MY_AD_UNIT_ID);
                    adView.setAdSize(AdSize.BANNER);

                    RelativeLayout rl = (RelativeLayout) findViewById(R.id.adRelativeLayout);
                    rl.setVisibility(View.VISIBLE);
                    rl.addView(adView);

                    AdRequest.Builder builder = new AdRequest.Builder()
                            .addTestDevice("YOUR_TEST_DEVICE_ID_1")
                            .addTestDevice("YOUR_TEST_DEVICE_ID_2")
                            .addTestDevice("YOUR_TEST_DEVICE_ID_3")
                            .addTestDevice("YOUR_TEST_DEVICE_ID_4")
                            .addTestDevice("YOUR_TEST_DEVICE_ID_5")
                            .addTestDevice("YOUR_TEST_DEVICE_ID_6");

                    // When consent rules allow skipping, no request is built or loaded and the
                    // container is hidden.
                    if (ConsentHelper.canSkipAd(context)) {
                        hideAdLayout();
                        return;
                    } else {
                        ConsentHelper.processAdRequestBuilder(context, builder);
                        AdRequest adRequest = builder.build();

                        adView.loadAd(adRequest);

                        // Only a failed load acts: it hides the container so the empty banner area
                        // does not stay on screen. The other callbacks only call the superclass.
                        adView.setAdListener(new AdListener() {
                            @Override
                            public final void onAdClosed() {
                                super.onAdClosed();
                            }

                            @Override
                            public final void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);

                                hideAdLayout();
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
            }
        } else {
            hideAdLayout();
        }
    }

    /**
     * Shared by onCreate and the ad listener; the null check covers a layout without the ad
     * container.
     */
    final void hideAdLayout() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.adRelativeLayout);
        if (rl != null)
            rl.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow in the action bar closes this activity instead of navigating elsewhere.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * fragments and titles are parallel lists filled together in the constructor, so index i of
     * one always matches index i of the other.
     */
    final class TabPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Fragment> fragments = new ArrayList<>();
        private ArrayList<String> titles = new ArrayList<>();


        /**
         * These fields are always null when the constructor runs, so each conditional below always
         * creates a new fragment and stores it here.
         */
        private BasicUsageFragment usageFragment;
        private NetstatFragment netstatFragment;
        private NetworkIntefaceFragment interfaceFragment;
        private AppTrafficFragment appTrafficFragment;

        public TabPagerAdapter(FragmentManager manager) {
            super(manager);

            if (bUsageByApp) {
                fragments.add(usageFragment == null ? usageFragment = BasicUsageFragment.newInstance() : usageFragment);
                titles.add(context.getString(R.string.usage));
            }

            if (bNetstatSupported) {
                fragments.add(netstatFragment == null ? netstatFragment = NetstatFragment.newInstance() : netstatFragment);
                titles.add(context.getString(R.string.connection));
            }

            if (bInterfaceSupported) {
                fragments.add(interfaceFragment == null ? interfaceFragment = NetworkIntefaceFragment.newInstance() : interfaceFragment);
                titles.add(context.getString(R.string.intf));
            }

            // The app traffic tab replaces the usage tab on Android 6 and later; both use the same
            // title string, so at most one usage tab appears.
            if (!bUsageByApp && Util.IsAndroid6OrLater()) {
                fragments.add(appTrafficFragment == null ? appTrafficFragment = AppTrafficFragment.newInstance() : appTrafficFragment);
                titles.add(context.getString(R.string.usage));
            }


        }

        @Override
        public final Fragment getItem(int pos) {
            // Returns the instance built in the constructor; the pager calls this only when it
            // needs a fragment for that position.
            return fragments.get(pos);
        }

        @Override
        public final int getCount() {
            // Equal to the fragment count because both lists grow in step.
            return titles != null ? titles.size() : 0;
        }

        @Override
        public final CharSequence getPageTitle(int pos) {
            return titles.get(pos);
        }
    }

    /**
     * Stays null unless onCreate reached the branch that builds an ad.
     */
    private AdView adView;

    @Override
    public void onResume() {
        super.onResume();

        try {
            // A failure in the ad library is printed rather than allowed to crash the activity;
            // onPause and onDestroy do the same.
            if (adView != null)
                adView.resume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (adView != null)
                adView.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (adView != null)
                adView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
