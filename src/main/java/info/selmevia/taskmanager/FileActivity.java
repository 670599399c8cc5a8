/*
 * Hosts swipeable pages for storage, file lock and media codec information, with an optional
 * banner ad below them. onCreate applies the theme, clears the cached storage list and builds
 * FilePagerAdapter. It then shows the ad only when Util says it is time, the ad removal purchase
 * is absent and the consent check does not allow skipping. The lifecycle methods pass resume,
 * pause and destroy on to the ad view when one exists. The pager always holds the storage page; it
 * adds the lock page only when LockFragment.bLockSupported is set, and the codec page only on
 * Jelly Bean or later.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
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

public class FileActivity extends AppCompatActivity{
    private ViewPager viewPager;
    private FilePagerAdapter pagerAdapter;
    private StorageFragment storageFragment;
    private LockFragment lockFragment;
    private MediacodecFragment mediacodecFragment;
    private AdView adView;
    /**
     * Kept as a field so the pager adapter can load strings through the activity.
     */
    private Context context = this;
    private PagerTitleStrip titleStrip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.setTheme(context, this);

        setContentView(R.layout.activity_file);

        // Clears the static StorageFragment.storageList before the pager builds its pages, so the
        // storage page does not start from an old list.
        init();

        ActionBar ab = this.getSupportActionBar();
        if(ab != null){
            ab.setDisplayShowHomeEnabled(true); // show or hide the default home button
            ab.setDisplayHomeAsUpEnabled(true);
        }
        this.setTitle(context.getString(R.string.storage));

        viewPager = (ViewPager) findViewById(R.id.pager);
        titleStrip = (PagerTitleStrip) findViewById(R.id.pagerTitleStrip);
        titleStrip.setBackgroundColor(Util.getStripColor(context));
        titleStrip.setTextColor(Color.WHITE);
        titleStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // The title strip shows only when MainActivity.bShowTopStrips is set.
        if (!MainActivity.bShowTopStrips) {
            titleStrip.setVisibility(View.GONE);
        }
        // remove the shadow below the action bar
        this.getSupportActionBar().setElevation(0);

        pagerAdapter = new FilePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The limit of 10 is more than the three pages at most, so every page stays created while
        // the user swipes between them.
        viewPager.setOffscreenPageLimit(10);


        // The banner loads only when every check passes; each failing branch hides the ad layout
        // so it takes no space.
        if (Util.IsTimeToShowAd(4, this)) {

            if (!PrefsUtil.bBuyRemoveAd) {
                if (context != null) {

                    // The ad view is built in code and added to the container, which is made
                    // visible first.
                    adView = new AdView(context);

                    adView.setAdUnitId(MainActivity.MY_AD_UNIT_ID);
                    adView.setAdSize(AdSize.BANNER);

                    RelativeLayout adRelativeLayout = (RelativeLayout) findViewById(R.id.adRelativeLayout);
                    adRelativeLayout.setVisibility(View.VISIBLE);
                    adRelativeLayout.addView(adView);


                    // Registered test devices receive test ads instead of live ones.
                    final AdRequest.Builder builder = new AdRequest.Builder()
                            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                            .addTestDevice("661812C5DE016F158048AFAF92581027")
                            .addTestDevice("7984BAFE4B601BB0544DC39EFBEB73F5")
                            .addTestDevice("359A1E104C859BC8EB0FCBD78E228BD9")
                            .addTestDevice("505BDD91E382B78EB997DBFBE43E4B20")
                            .addTestDevice("4CFE0882CDD270CC1B0A9C3277AC06FB")
                    ;

                    // When consent allows skipping, no request is sent at all and the layout is
                    // hidden.
                    boolean bCanSkipAd = ConsentHelper.canSkipAd(context);
                    if (bCanSkipAd) {
                        hideAdLayout();

                    } else {
                        // The builder goes to ConsentHelper before build, so any change it makes
                        // is part of the request.
                        ConsentHelper.processAdRequestBuilder(context, builder);

                        final AdRequest adRequest = builder.build();

                        adView.loadAd(adRequest);

                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                // Code to be executed when the user is about to return
                                // to the app after tapping on an ad.
                                super.onAdClosed();
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                // Code to be executed when an ad request fails.
                                super.onAdFailedToLoad(errorCode);

                                // A failed load hides the layout so no empty banner space remains.
                                hideAdLayout();
                            }

                            @Override
                            public void onAdLeftApplication() {
                                // Code to be executed when the user has left the app.
                                super.onAdLeftApplication();
                            }

                            @Override
                            public void onAdOpened() {
                                // Code to be executed when an ad opens an overlay that
                                // covers the screen.
                                super.onAdOpened();
                            }

                            @Override
                            public void onAdLoaded() {
                                // Code to be executed when an ad finishes loading.
                                super.onAdLoaded();
                            }
                        });
                    }
                }
            } else {
                hideAdLayout();
            }

        }
        else {
            hideAdLayout();
        }

    }

    public void init() {
        StorageFragment.storageList = null;

    }

    final void hideAdLayout() {
        // Checked for null so a missing container is ignored.
        RelativeLayout adRelativeLayout = (RelativeLayout) findViewById(R.id.adRelativeLayout);
        if (adRelativeLayout != null) {
            adRelativeLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // adView stays null when no ad was created; each ad call is wrapped so a failure is
        // printed rather than breaking the lifecycle.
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

    /**
     * Builds its page list once, in the constructor; each title is added together with its
     * fragment, so one position points to the same page in both lists.
     */
    final class FilePagerAdapter extends FragmentStatePagerAdapter
    {
        private FileActivity activity;
        private ArrayList<Fragment> fragments;
        private ArrayList<String> titles;

        public FilePagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);

            activity = FileActivity.this;
            fragments = new ArrayList<Fragment>();
            titles = new ArrayList<String>();

            {
                // Fragment Storage
                if (activity.storageFragment == null) {
                    activity.storageFragment = StorageFragment.newInstance();
                }
                fragments.add(activity.storageFragment);

                titles.add(FileActivity.this.context.getString(R.string.storage));

                // The lock page is added only when locking is supported, which shifts the codec
                // page to position 1.
                if (LockFragment.bLockSupported) {
                    // Fragment Lock
                    if (activity.lockFragment == null) {
                        activity.lockFragment = LockFragment.newInstance();
                    }
                    fragments.add(activity.lockFragment);

                    titles.add(FileActivity.this.context.getString(R.string.file_lock));
                }

                // The codec page is added only on Jelly Bean or later, so older devices get one or
                // two pages.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Fragment Codec
                    if (activity.mediacodecFragment == null) {
                        activity.mediacodecFragment = MediacodecFragment.newInstance();
                    }
                    fragments.add(activity.mediacodecFragment);

                    titles.add(FileActivity.this.context.getString(R.string.media_codec));
                }
            }

        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }

        @Override
        public int getCount()
        {
            // The count follows the titles list, which always has the same length as the fragments
            // list.
            return titles != null ? titles.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles.get(position);
        }

    }
}
