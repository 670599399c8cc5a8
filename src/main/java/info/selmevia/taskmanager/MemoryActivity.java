/*
 * Shows memory pages in a swipeable ViewPager and, depending on purchase and consent state, a
 * banner ad under them. onCreate applies the theme before inflating the layout, then styles or
 * hides the title strip and attaches MemoryPagerAdapter. Only after that does it decide whether to
 * show the banner. The adapter creates its page fragments when it is constructed and stores them
 * back into the activity's fields. When an AdView was made in onCreate, it then follows the
 * activity's resume, pause and destroy calls.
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

/**
 * Screen hosting the memory pages in a ViewPager, with an optional banner ad below them: the
 * summary, the meminfo fields, the zones of /proc/zoneinfo and the running processes.
 */
public class MemoryActivity extends AppCompatActivity {

    /**
     * Set at construction, so it is ready before onCreate; the inner adapter also reads it for its
     * page titles.
     */
    private Context context = this;
    private AdView adView;

    private ViewPager pager;
    private PagerTitleStrip pagerTitleStrip;
    private MemoryPagerAdapter pagerAdapter;

    private MemorySummaryFragment summaryFragment;
    private MemoryInfoListFragment infoListFragment;
    private MemoryZoneListFragment zoneListFragment;
    private MemoryFragment memoryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout is inflated with the app theme.
        Util.setTheme(context, this);

        setContentView(R.layout.activity_memory);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        this.setTitle(context.getString(R.string.memory));

        pager = (ViewPager) findViewById(R.id.pager);
        pagerTitleStrip = (PagerTitleStrip) findViewById(R.id.pagerTitleStrip);
        pagerTitleStrip.setBackgroundColor(Util.getStripColor(context));
        pagerTitleStrip.setTextColor(Color.WHITE);
        pagerTitleStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // With the strip gone the pages can still be swiped; only their titles are hidden.
        if (!MainActivity.bShowTopStrips) {
            pagerTitleStrip.setVisibility(View.GONE);
        }
        getSupportActionBar().setElevation(0); // remove shadow
        pagerAdapter = new MemoryPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // A limit of 10 is more than the three or four pages, so once a page fragment is created
        // it is not destroyed when swiped away and does not reload on return.
        pager.setOffscreenPageLimit(10);

        // IsTimeToShowAd adds one to a stored per-class counter and compares the result with 1: a
        // first visit stores 1, and 1 >= 1, so with the counter starting at 0 this branch is
        // taken.
        if (Util.IsTimeToShowAd(1, this) == false) {
            hideAdBanner();
        }
        else {
            // UpgradeActivity sets PrefsUtil.bBuyRemoveAd after a verified purchase; when it is
            // true no AdView is made and adView stays null.
            if (!PrefsUtil.bBuyRemoveAd) {
                adView = new AdView(context);
                adView.setAdUnitId(MainActivity.MY_AD_UNIT_ID);
                adView.setAdSize(AdSize.BANNER);

                // The container is shown before the consent check; if the ad is skipped just
                // below, hideAdBanner hides it again, while adView is kept and still gets the
                // lifecycle calls.
                RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adRelativeLayout);
                adContainer.setVisibility(View.VISIBLE);
                adContainer.addView(adView);

                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

                // The return ends onCreate, so for a skipped ad neither the consent handling nor
                // loadAd runs.
                if (ConsentHelper.canSkipAd(context)) {
                    hideAdBanner();
                    return;
                }

                // Applied to the builder before build, so the request carries whatever
                // ConsentHelper set on it.
                ConsentHelper.processAdRequestBuilder(context, adRequestBuilder);

                // Set before loadAd so a failed load is caught; hiding the container then leaves
                // no empty space where the banner would be.
                adView.setAdListener(new AdListener() {
                    @Override
                    public final void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        hideAdBanner();
                    }
                });
                adView.loadAd(adRequestBuilder.build());
            }
            else {
                hideAdBanner();
            }
        }
    }

    /**
     * Package-private so the anonymous AdListener can call it; the null check lets it run whether
     * or not the layout has the container.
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
            // The up arrow enabled in onCreate finishes this screen and returns to the one that
            // started it.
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
        // Ad view errors are printed and swallowed so they never interrupt the lifecycle; super
        // runs first in each of these methods.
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
        try {
            if (adView != null)
                adView.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pages in a fixed order: summary, meminfo, zones (when /proc/zoneinfo can be read) and
     * processes; fragments and titles are added in pairs.
     */
    final class MemoryPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Kept in step with titles: each page adds one fragment and one title, so a position
         * indexes both lists.
         */
        private ArrayList<Fragment> fragments = new ArrayList<>();
        private ArrayList<String> titles = new ArrayList<>();
        private MemoryActivity activity;

        public MemoryPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            this.activity = MemoryActivity.this;

            // The assignment inside the conditional stores a newly made fragment in the activity's
            // field; an existing one is reused.
            this.fragments.add(activity.summaryFragment == null ? activity.summaryFragment = MemorySummaryFragment.newInstance() : activity.summaryFragment);
            this.titles.add(context.getString(R.string.summary));

            this.fragments.add(activity.infoListFragment == null ? activity.infoListFragment = MemoryInfoListFragment.newInstance() : activity.infoListFragment);
            this.titles.add(context.getString(R.string.meminfo));

            // Checked once here, so the page count is fixed for this adapter: with zone info the
            // processes page is at position 3, without it at position 2.
            if (ZoneinfoParser.IsZoneInfoCommandSupported()) {
                this.fragments.add(activity.zoneListFragment == null ? activity.zoneListFragment = MemoryZoneListFragment.newInstance() : activity.zoneListFragment);
                this.titles.add(context.getString(R.string.zoneinfo));
            }

            this.fragments.add(activity.memoryFragment == null ? activity.memoryFragment = MemoryFragment.newInstance() : activity.memoryFragment);
            this.titles.add(context.getString(R.string.processes));
        }

        @Override
        public final Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public final int getCount() {
            return this.titles.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return this.titles.get(position);
        }
    }
}
