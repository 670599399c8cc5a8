/*
 * Base activity that places a banner ad into a subclass's adRelativeLayout. A subclass calls
 * superHandleConsent after setting its content view; depending on Android version, app-usage
 * access and the purchase flag, it either loads the banner directly, runs ConsentHelper's consent
 * flow first, or hides the ad area. loadBannerAd adds further gates (network, portrait
 * orientation, consent skip) before creating a new AdView, and hideAdViews collapses the area
 * whenever a gate refuses or a load fails. The adView field is shared with the lifecycle
 * overrides, which pause, resume and destroy it.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BannerAppCompatActivity extends AppCompatActivity {
    /**
     * Assigned only in loadBannerAd and read by its onAdLoaded callback; the other methods look
     * the view up into locals of the same name.
     */
    RelativeLayout adLayout;
    /**
     * Most recent banner; each load replaces it, and the earlier one is only hidden.
     */
    AdView adView;
    /**
     * Set by superHandleConsent and used by loadBannerAd and the consent callbacks, so
     * superHandleConsent must run first.
     */
    private Context context;
    /**
     * Returns without change when the context is null or the layout lacks adRelativeLayout. The
     * area is made visible first, and any branch that refuses an ad hides it again; for example,
     * Android 6+ without app-usage access ends in hideAdViews.
     */
    public void superHandleConsent(Context activityContext){
        context = activityContext;
        if(context == null) return;
        RelativeLayout adLayout =  findViewById(R.id.adRelativeLayout);
        if(adLayout == null) return;
        adLayout.setVisibility(View.VISIBLE);

        boolean showAd = !PrefsUtil.bBuyRemoveAd;

        if (Util.IsAndroid44OrAbove())
        {

            if (showAd) {
                if (Util.IsAndroid6OrLater()) {
                    if (Util.android5AppUsageEnabled(context)) {
                        handleConsent();
                    }
                    else
                    {
                        hideAdViews();
                    }
                }
                else
                {
                    handleConsent();
                }
            }
            else
            {
                hideAdViews();
            }

        }
        else
        {
            // Below Android 4.4 the consent step is skipped and the banner loads directly.
            if (showAd) {
                loadBannerAd();
            }
            else
            {
                hideAdViews();
            }

        }
    }


    private void handleConsent() {
        // Captured because inside the anonymous Runnables below, this would refer to the Runnable,
        // not the activity.
        BannerAppCompatActivity activity = this;
        // ConsentHelper decides which callback runs: the first loads the banner, the second opens
        // UpgradeActivity if a context is still set.
        ConsentHelper.handleConsent(context, context.getString(R.string.privacy_policy_url), new Runnable() {
                    @Override
                    public void run() {
                        activity.loadBannerAd();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if(context!=null) {
                            Intent intent = new Intent();
                            intent.setClass(context, UpgradeActivity.class);
                            activity.startActivity(intent);
                        }
                    }
                });
    }


    /**
     * Each gate that fails hides the ad area and returns: no network, ads removed by purchase, or
     * not portrait (in landscape Util.IsPortrait is false, so nothing loads).
     */
    private void loadBannerAd() {
        if(this == null) return;
        //admob
        if (!Util.isNetworkConnected(context)) {
            hideAdViews();
            return;
        }

        // Checked again because this method is also reached later from the consent callback.
        if (PrefsUtil.bBuyRemoveAd) {
            hideAdViews();
            return;
        }

        if (!Util.IsPortrait(context)) {
            hideAdViews();
            return;
        }

        try {
            // Hides the previous banner before a new one is added to the same container.
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }

            adView = new com.google.android.gms.ads.AdView(context);
            adView.setAdUnitId(MainActivity.MY_AD_UNIT_ID);
            adView.setAdSize(AdSize.BANNER);
            adLayout = (RelativeLayout) findViewById(R.id.adRelativeLayout);
            adLayout.setVisibility(View.VISIBLE);
            adLayout.addView(adView);

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("9BA44518B0AF99300F69B1AFAC1B80D3")
                    .addTestDevice("661812C5DE016F158048AFAF92581027")
                    .addTestDevice("FA3320E16F93C4EA245A00FF75747C74")
                    .addTestDevice("72DAA376096FB0B3E85828FF426645AA")
                    .addTestDevice("8CACDF90302C1DB330C6BC201BE5AD13")
                    .addTestDevice("1406DDD421602EA238EB61758729E6E3")
                    .addTestDevice("4F4EA509FFE32349601646F281A39BF2")
                    .addTestDevice("D8EC1A8E85749EB11DCAB0AF4AC29D99")
                    .addTestDevice("505BDD91E382B78EB997DBFBE43E4B20");

            boolean canSkipInitialization = ConsentHelper.canSkipAd(context);

            // When consent rules say to skip ads, the freshly attached banner is hidden and never
            // loaded.
            if(canSkipInitialization) {
                hideAdViews();
                return;
            }

            ConsentHelper.processAdRequestBuilder(context, adRequestBuilder);

            AdRequest adRequest = adRequestBuilder.build();

            // The listener is what restores visibility: a failure hides the area and logs the
            // error code, while a load shows both the container and the banner, since an earlier
            // hideAdViews may have collapsed them.
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public final void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    hideAdViews();
                    Log.d("taskmgr", "onAdFailedToLoad:" + errorCode);
                }

                @Override
                public final void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    Log.d("taskmgr","onAdOpened");
                    super.onAdOpened();
                }

                @Override
                public final void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    if (adLayout != null) {
                        try {
                            adLayout.setVisibility(View.VISIBLE);
                            if (adView != null) {
                                adView.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Log.d("taskmgr","onAdLoaded");
                    super.onAdLoaded();
                }
            });

            adView.loadAd(adRequest);


        } catch (Exception e) {
            // Any exception while building the banner is printed, and the area keeps whatever
            // visibility it had.
            e.printStackTrace();
        }
    }

    /**
     * Hides both the container and the current banner, skipping whichever is missing; exceptions
     * are printed and ignored.
     */
    final void hideAdViews()
    {
        try
        {
            RelativeLayout adLayout =  findViewById(R.id.adRelativeLayout);

            if(adLayout != null)
            {
                adLayout.setVisibility(View.GONE);
            }

            if (adView != null)
            {
                adView.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the activity lifecycle to the current banner; onDestroy and onResume do the same,
     * each skipping a null adView and swallowing exceptions.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try
        {
            if (adView != null) {
                adView.pause();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try
        {
            if (adView != null)
            adView.destroy();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try
        {
            if (adView != null)
            adView.resume();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
