/*
 * Shows the running-process list as the only page of a ViewPager, under a coloured title strip and
 * an action bar whose up arrow closes the activity. onCreate applies the theme, builds the action
 * bar and strip, then connects the pager to ProcessPagerAdapter, which supplies a MemoryFragment.
 * onOptionsItemSelected finishes the activity when the home item is chosen.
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
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;

public class ProcessViewActivity extends AppCompatActivity {

	private Context context = this;
	private ViewPager pager;
	private PagerTitleStrip pagerTitleStrip;
	private ProcessPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// apply the current theme.
		Util.setTheme(context, this);

		setContentView(R.layout.activity_processview);

		//--- toolbar
		android.support.v7.app.ActionBar mActionBar = getSupportActionBar();
		// The up arrow's clicks reach onOptionsItemSelected as android.R.id.home.
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		setTitle(context.getString(R.string.processview));


		pager=(ViewPager) findViewById(R.id.pager);
		pagerTitleStrip = (PagerTitleStrip) findViewById(R.id.pagerTitleStrip);
		// Strip background follows the colour Util reports for the current theme, with white 16dp
		// text on it.
		pagerTitleStrip.setBackgroundColor(Util.getThemeColor(context));
		pagerTitleStrip.setTextColor(Color.WHITE);
		pagerTitleStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);

		// Zero elevation drops the action bar's shadow.
		getSupportActionBar().setElevation(0f);

		// Uses the support FragmentManager, so pages are support-library fragments.
		pagerAdapter = new ProcessPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id)
		{
			// The up arrow finishes this activity instead of starting a parent screen.
			case android.R.id.home:

				finish();
				return true;

		}

		// Every other item gets the default handling.
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Pager with a single page, the running-process list; its title is empty.
	 */
	final class ProcessPagerAdapter extends FragmentStatePagerAdapter {

		public ProcessPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final CharSequence getPageTitle(int position) {
			return "";

		}

		@Override
		public final Fragment getItem(int position) {
			// Position 0 is the only one requested, since getCount returns 1; each call builds a
			// new MemoryFragment.
			if(position == 0) {
				return MemoryFragment.newInstance();
			}
			else {
				return null;
			}
		}

		@Override
		public final int getCount() {
			return 1;
		}
	}
}
