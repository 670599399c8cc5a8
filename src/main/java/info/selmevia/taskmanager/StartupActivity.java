/*
 * Hosts a one-page ViewPager that shows StartupFragment under a colored title strip, with an up
 * button that closes the screen. A banner ad is added to adRelativeLayout only when
 * Util.IsTimeToShowAd(7, this) is true, ads were not bought off, and ConsentHelper.canSkipAd is
 * false. Every other path, including a failed ad load, collapses that layout through hideAdLayout.
 * The adView field stays null unless the ad branch creates it, and the pause, resume and destroy
 * lifecycle calls are passed on to it only when it exists.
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

public class StartupActivity extends AppCompatActivity {
	
	
	private ViewPager viewPager;
	private PagerTitleStrip pagerTitleStrip;
	private StartupPagerAdapter pagerAdapter;
	/**
	 * This is another reference to this activity, used wherever a Context is needed, including by
	 * the pager adapter for its page title.
	 */
	private Context context = this;
	/**
	 * This is null unless the ad branch created it, which is why every lifecycle method checks it
	 * first.
	 */
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// It is called before setContentView, so anything it sets on the activity can affect the
		// views inflated next.
		Util.setTheme(context, this);
		
		setContentView(R.layout.activity_startup);
				
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		

		setTitle(context.getString(R.string.startup));
		
		viewPager = (ViewPager)findViewById(R.id.pager);
		
		pagerTitleStrip = (PagerTitleStrip)findViewById(R.id.pagerTitleStrip);
		pagerTitleStrip.setBackgroundColor(Util.getStripColor(context));
		pagerTitleStrip.setTextColor(Color.WHITE);
		pagerTitleStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		
		
		// Follows the setting shared through MainActivity; GONE removes the strip so it takes no
		// space.
		if(!MainActivity.bShowTopStrips)
		{
			pagerTitleStrip.setVisibility(View.GONE);
		}
		
		// Zero elevation removes the action bar shadow, so the bar sits flush against the strip
		// below it.
		getSupportActionBar().setElevation(0);
		
		viewPager.setOffscreenPageLimit(10);
		
		this.pagerAdapter = new StartupPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		
		// ads
		
		if(Util.IsTimeToShowAd(7, this))
		{
			if(!PrefsUtil.bBuyRemoveAd)
			{				
				if(context!=null)
				{				
					adView = new AdView(context);
					adView.setAdUnitId(MainActivity.MY_AD_UNIT_ID);
					adView.setAdSize(AdSize.BANNER);
			
					RelativeLayout adLayout = (RelativeLayout)findViewById(R.id.adRelativeLayout);			
					adLayout.setVisibility(View.VISIBLE);
			
					adLayout.addView(adView);
				
					// Requests built from this builder treat the listed device IDs as test
					// devices.
					AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
									.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
									.addTestDevice("66D0DA656EACDEED1DAFC50AAE7837FA")
									.addTestDevice("79EE8C5793649DC07019F3F1D336C812")
									.addTestDevice("35F53FB657B4940995CEEEDBCCA61227")
									.addTestDevice("508048C8CE03FE961783A76C92F639EE")
			                        .addTestDevice("4C0F39127FBCD75148104B2F3D6D01D9");
					
					// The AdView has already been added, but when skipping is allowed no request
					// is made and the whole container is collapsed.
					if(ConsentHelper.canSkipAd(context))
					{
						hideAdLayout();
					}
					else
					{
						// Consent settings are applied to the builder before build(), so the
						// request that is sent carries them.
						ConsentHelper.processAdRequestBuilder(context,adRequestBuilder);
						AdRequest adRequest = adRequestBuilder.build();
						
						adView.loadAd(adRequest);
					
						// Only a load failure is acted on: it collapses the container so that no
						// empty banner space stays on screen.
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
				}
			}
			else
			{
				hideAdLayout();
			}
		}
		else
		{
			hideAdLayout();
		}
		
		
	}

	/**
	 * Uses GONE rather than INVISIBLE so the container frees its space, and does nothing if the
	 * layout has no view with that id.
	 */
	final void hideAdLayout() {
		RelativeLayout adLayout = (RelativeLayout)findViewById(R.id.adRelativeLayout);
		if(adLayout != null)
			adLayout.setVisibility(View.GONE);
	}
	
	/**
	 * This adapter serves a single page and keeps the one StartupFragment it creates, so repeated
	 * getItem(0) calls return the same instance.
	 */
	final class StartupPagerAdapter extends FragmentStatePagerAdapter
	{
		
		private StartupFragment fragment;
		private StartupActivity activity;
		
		public StartupPagerAdapter(FragmentManager fm) {
			super(fm);
			activity = StartupActivity.this;
		}

		@Override
		public Fragment getItem(int position) {
			
			if(position == 0)
			{
				// The fragment is created lazily on first request; any position other than 0 gets
				// null, which getCount() of 1 never asks for.
				if(fragment == null)
				{
					fragment = StartupFragment.newInstance();					
				}				
				
				return fragment;
			}
			else
				return null;
		}

		@Override
		public int getCount() {
			return 1;
		}


		@Override
		public CharSequence getPageTitle(int position) {
			
			if(position == 0)
			{
				return activity.context.getString(R.string.startup);
				
			}
			else
			{
				return "";
			}
		}

		

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Errors from the ad view are logged and swallowed, so the activity's lifecycle is not
		// broken by them.
		try {
			if(adView != null)
			{
				adView.resume();
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			if(adView != null)
			{
				adView.pause();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Called before the activity is destroyed. */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if(adView != null)
			{
				adView.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home item is the action-bar up arrow enabled in onCreate, and it closes this screen;
		// every other item falls through to the superclass.
		switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
                
				default:
					
					break;
            
		}

		return super.onOptionsItemSelected(item);
	}	

	
}
