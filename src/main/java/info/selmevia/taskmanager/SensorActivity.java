/*
 * Shows the device's sensors as the only page of a ViewPager backed by SensorFragment, with a
 * title strip and an optional banner ad. onCreate applies the theme, sets up the action bar and
 * pager, then decides about the ad. The ad area stays hidden unless Util.IsTimeToShowAd allows it,
 * the remove-ads purchase is absent and ConsentHelper does not allow skipping; a failed load hides
 * it too. Once created, the AdView follows the activity through onResume, onPause and onDestroy.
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

public class SensorActivity extends AppCompatActivity{
	private Context context = this;
	
	private ViewPager pager;
	private PagerTitleStrip pagerTitleStrip;
	private SensorPagerAdapter pagerAdapter;

    /**
     * Stays null unless an ad is created, so every lifecycle method checks it first.
     */
    private AdView adView;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// apply the current theme.
		Util.setTheme(context, this);

		setContentView(R.layout.activity_sensor);

        //--- toolbar
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		setTitle(context.getString(R.string.sensor));

		
		pager=(ViewPager) findViewById(R.id.pager);
		pagerTitleStrip = (PagerTitleStrip) findViewById(R.id.pagerTitleStrip);
		// The strip uses Util.getStripColor, with white 16dp text.
		pagerTitleStrip.setBackgroundColor(Util.getStripColor(context));
		pagerTitleStrip.setTextColor(Color.WHITE);
		pagerTitleStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);

		// A flag held by MainActivity decides whether the strip is shown at all.
		if(!MainActivity.bShowTopStrips) {
			pagerTitleStrip.setVisibility(View.GONE);
		}

		getSupportActionBar().setElevation(0f);

		// Allows up to 10 off-screen pages on each side; with getCount at 1 there is only one
		// page.
		pager.setOffscreenPageLimit(10);
		pagerAdapter = new SensorPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);

        // When IsTimeToShowAd(8, this) is false, the ad area is hidden and no AdView is created.
        if(!Util.IsTimeToShowAd(8, this)) {

            hideAdLayout();

        }
        else {

            // A bought ad removal also hides the area.
            if (!PrefsUtil.bBuyRemoveAd) {
                if (context != null) {
                    adView = new AdView(context);
                    adView.setAdUnitId(MainActivity.MY_AD_UNIT_ID);
                    adView.setAdSize(AdSize.BANNER);
                    // The ad layout is made visible only on this path; every other path ends in
                    // hideAdLayout.
                    RelativeLayout rl = (RelativeLayout) findViewById(R.id.adRelativeLayout);
                    rl.setVisibility(View.VISIBLE);
                    rl.addView(adView);

                    // Registered test devices get test ads instead of live ones.
                    AdRequest.Builder builder = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                            .addTestDevice("661812C5DE016F158048AFAF92581027")
                            .addTestDevice("7984BAFE4B601BB0544DC39EFBEB73F5")
                            .addTestDevice("359A1E104C859BC8EB0FCBD78E228BD9")
                            .addTestDevice("505BDD91E382B78EB997DBFBE43E4B20")
                            .addTestDevice("4CFE0882CDD270CC1B0A9C3277AC06FB");

                    // If consent rules allow skipping, the area is hidden and the added AdView is
                    // never loaded.
                    if (ConsentHelper.canSkipAd(context)) {
                        hideAdLayout();
                        return;
                    }

                    // process consent
                    ConsentHelper.processAdRequestBuilder(context, builder);

                    AdRequest adRequest = builder.build();
                    adView.loadAd(adRequest);
                    // Of these callbacks only onAdFailedToLoad acts, by hiding the ad area; the
                    // rest just call super.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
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
            } else {
                hideAdLayout();
            }
        }
	}

    /**
     * Looks the layout up each time and does nothing if this layout has no such view.
     */
    final void hideAdLayout(){
	    RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.adRelativeLayout);
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
		switch (id)
	    {
	        case android.R.id.home:

	            // The up arrow finishes this activity.
	            finish();
	            return true;

	    }

	    return super.onOptionsItemSelected(item);
	}


	@Override
    public void onResume() {
		super.onResume();
		// Ad errors are only logged, so they cannot break resuming.
		try {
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
        // Releases the AdView when the activity goes away.
        super.onDestroy();
        try {
            if (adView != null)
                adView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	

	/**
	 * Keeps the single SensorFragment in a field, so repeated getItem(0) calls return the same
	 * instance.
	 */
	final class SensorPagerAdapter extends FragmentStatePagerAdapter {

        private SensorActivity activity;
        private SensorFragment fragment;

        public SensorPagerAdapter(FragmentManager fm) {
			super(fm);
			activity = SensorActivity.this;
		}

		@Override
		public final CharSequence getPageTitle(int position) {
			if(position == 0) {
				// Page 0 takes the sensor title; the strip showing it may be hidden by onCreate.
				return activity.context.getString(R.string.sensor);
			}
			else {
				return "";
			}


			
		}

		@Override
		public final Fragment getItem(int position) {
			if(position == 0) {

                // Created on first request and reused afterwards.
                if (fragment == null) {
                    fragment = SensorFragment.newInstance();
                }

                return fragment;
			}
			else {
				return null;
			}
		}

		// PagerAdapter
		@Override
		public final int getCount() {
		    return 1;
		}
	}


}
