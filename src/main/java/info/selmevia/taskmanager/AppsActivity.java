/*
 * Hosts a swipeable pager of up to four fragments (running processes below Android N, per-app
 * usage when NetworkActivity.bUsageByApp is set, storage always, and user stats when supported)
 * with an optional banner ad underneath. onCreate clears the static fragment references, then
 * builds FragmentsAdapter, which fills those statics lazily and lists pages in a fixed order.
 * Because the CPU-loading fragment is held statically, onRequestPermissionsResult can forward
 * request 1001 to it. The banner shows only when the ad schedule, the purchase flag and
 * ConsentHelper all allow it, and its AdView follows the activity through pause, resume and
 * destroy.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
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

public class AppsActivity extends AppCompatActivity
{
	private PagerTitleStrip pagerTitleStrip;
	private ViewPager viewPager;
	private FragmentsAdapter pagerAdapter;
	/**
	 * Static so the adapter and onRequestPermissionsResult reach the same instance; onCreate
	 * resets all four fragment fields so each new activity builds fresh fragments.
	 */
	private static CpuloadingFragment cpuLoadingFragment;
	private static BasicUsageFragment basicUsageFragment;
	private static StorageFragment storageFragment;
	private static UserstatFragment userstatFragment;
	public static boolean bUserStatSupported;
	private Context context = this;
	/**
	 * Created only when an ad is requested and stays null otherwise, which the lifecycle methods
	 * check before touching it.
	 */
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setTheme(context, this);

		setContentView(R.layout.activity_apps);

		// These statics outlive the activity; without clearing them the adapter's null checks
		// would reuse fragments from an earlier instance.
		cpuLoadingFragment = null;
		basicUsageFragment = null;
		storageFragment = null;
		userstatFragment = null;
		// Clears the storage fragment's shared static list too, so nothing from a previous visit
		// carries over.
		StorageFragment.storageList = null;
		
		ActionBar actionBar =  getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		setTitle(context.getString(R.string.apps));
				        
		viewPager = (ViewPager) findViewById(R.id.pager);
		pagerTitleStrip = (PagerTitleStrip) findViewById(R.id.pagerTitleStrip);
		pagerTitleStrip.setBackgroundColor(Util.getStripColor(context));
		pagerTitleStrip.setTextColor(Color.WHITE);
		pagerTitleStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		if (!MainActivity.bShowTopStrips)
		{
			pagerTitleStrip.setVisibility(View.GONE);
		}

        // Zero elevation removes the action bar shadow so it sits flush with the title strip.
        getSupportActionBar().setElevation(0);

		pagerAdapter = new FragmentsAdapter(getSupportFragmentManager());

		viewPager.setAdapter( pagerAdapter );

		// The limit of 10 exceeds the four possible pages, so once created every page is kept
		// alive instead of being destroyed when swiped out of range.
		viewPager.setOffscreenPageLimit(10);
		
		//admob
		if (!Util.IsTimeToShowAd(6, this))
		{
			hideAdLayout();
			return;
		}
		
		if (!PrefsUtil.bBuyRemoveAd)
		{
			if (context != null)
			{
                adView = new AdView(context);
                adView.setAdUnitId(MainActivity.MY_AD_UNIT_ID);
                adView.setAdSize(AdSize.BANNER);
                RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.adRelativeLayout);
                adLayout.setVisibility(View.VISIBLE);
                adLayout.addView(adView);
				
				// The listed devices receive test ads rather than live ones.
				AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
						.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
						.addTestDevice("661812C5DE016F158048AFAF92581027")
						.addTestDevice("7984BAFE4B601BB0544DC39EFBEB73F5")
						.addTestDevice("359A1E104C859BC8EB0FCBD78E228BD9")
						.addTestDevice("505BDD91E382B78EB997DBFBE43E4B20")
						.addTestDevice("4CFE0882CDD270CC1B0A9C3277AC06FB");

                // By this point adView is already created and attached, so even when ads are
                // skipped the lifecycle methods still pause, resume and destroy it.
                boolean canSkipInitialization = ConsentHelper.canSkipAd(context);

                if(canSkipInitialization) {
                    hideAdLayout();
                    return;
                }

                // Consent settings must be applied to the builder before build() freezes the
                // request.
                ConsentHelper.processAdRequestBuilder(context, adRequestBuilder);

                AdRequest adRequest = adRequestBuilder.build();

				adView.loadAd(adRequest);
				
				adView.setAdListener(new AdListener() {
					@Override
					public final void onAdClosed() {
						
						// Code to be executed when the user is about to return
						// to the app after tapping on an ad.
						super.onAdClosed();
					}

					// A failed load hides the whole ad area so no empty space is left at the
					// bottom.
					@Override
					public final void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						hideAdLayout();
					}

					@Override
					public final void onAdLeftApplication() {
						// Code to be executed when the user has left the app.
						super.onAdLeftApplication();
					}

					@Override
					public final void onAdOpened() {
						// Code to be executed when an ad opens an overlay that
						// covers the screen.
						super.onAdOpened();
					}

					@Override
					public final void onAdLoaded() {
						// Code to be executed when an ad finishes loading.
						super.onAdLoaded();
					}
				});
			}
		}
		else
		{
			hideAdLayout();
		}
	}

	/**
	 * Looks the container up each time; if the current layout has no such view, nothing changes.
	 */
	final void hideAdLayout()
	{
		RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.adRelativeLayout);
		if (adLayout != null)
		{
			adLayout.setVisibility(View.GONE);			
		}	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The Up arrow simply finishes this activity rather than navigating to a parent.
		if (id == android.R.id.home) 
		{
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode)
		{
			// Results are forwarded only to the CPU-loading fragment and dropped when it does not
			// exist, for example on Android N and later, where the adapter never creates it.
			case 1001:

				if (cpuLoadingFragment != null)
				{
					cpuLoadingFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}

				break;
		}
	}

	/**
	 * Keeps two parallel lists filled in pairs, so index i in each describes the same page. On
	 * Android N or later, with usage off and user stats unsupported, only storage is added: count
	 * 1, page 0 titled with R.string.storage.
	 */
	final class FragmentsAdapter extends FragmentStatePagerAdapter
	{
		private ArrayList<Fragment> fragments;
		private ArrayList<String> titles;
		
		public FragmentsAdapter(FragmentManager mgr) {
			super(mgr);
			this.fragments = new ArrayList<Fragment>();
			titles = new ArrayList<String>();

			// The running-processes page is offered only below Android N.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			{
				if (cpuLoadingFragment == null)
				{
					cpuLoadingFragment = CpuloadingFragment.newInstance();
				}

				this.fragments.add(cpuLoadingFragment);
				titles.add(context.getString(R.string.running));
			}
			
			if (NetworkActivity.bUsageByApp)
			{
				if (basicUsageFragment == null)
				{
					basicUsageFragment = BasicUsageFragment.newInstance();
				}

				this.fragments.add(basicUsageFragment);
				titles.add(context.getString(R.string.usage));
			}
			
			if (storageFragment == null)
			{
				storageFragment = StorageFragment.newInstance();
			}
			
			this.fragments.add(storageFragment);
			titles.add(context.getString(R.string.storage));
			
			if (UserstatParser.IsUserStatSupported())
			{
				if (userstatFragment == null)
				{
					userstatFragment = UserstatFragment.newInstance();
				}

				this.fragments.add(userstatFragment);
				titles.add(context.getString(R.string.user_stat));
			}
		}
		
		/**
		 * Returns the prebuilt instance; i must be below getCount or the list throws.
		 */
		@Override
		public final Fragment getItem(int i) {
			return fragments.get(i);
		}

		@Override
		public final int getCount() {
            // Titles and fragments always grow together, so this size also bounds getItem.
            if (titles != null)
            {
                return titles.size();
            }
            else
            {
                return 0;
            }
		}
		
		@Override
		public final CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
	}
	
	/**
	 * Exceptions from the ad view are printed and swallowed so an ad problem does not end the
	 * activity; onPause and onDestroy follow the same pattern.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try
		{
			if (adView != null)
			{
				adView.resume();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try
		{
			if (adView != null)
			{
				adView.pause();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Called before the activity is destroyed. */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try
		{
			if (adView != null)
			{
				adView.destroy();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
