/*
 * A settings row that hosts a banner ad inside the view the base Preference builds. On view
 * creation it reloads preferences. It adds an AdView only when the remove-ad purchase flag is
 * unset and ConsentHelper says the ad cannot be skipped; in that case the request builder also
 * passes through ConsentHelper's consent handling. A purchased flag, an outer failure or a load
 * failure reported by the ad listener all route to hideAdView, which sets the banner GONE. The
 * base row view is always returned, with or without an ad.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * 广告区
 */
public class AdPreference extends Preference {
    // 加入Google Ads广告
    private AdView adView;
    /**
     * Kept from the constructor; used to reload preferences, build the AdView and check consent.
     */
    private Context context;
    private View containerView;

    public AdPreference(Context context, AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public AdPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AdPreference(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // This container is later cast to LinearLayout. If its root is not a LinearLayout, the
        // cast throws into the inner catch, which logs it, and no banner is added.
        containerView = super.onCreateView(parent);

        try {
            // reloadAll must run first so that the static PrefsUtil.bBuyRemoveAd read next
            // reflects the stored purchase state.
            PrefsUtil.getDefault(context).reloadAll();
            // 判断是否需要显示Ad
            if (!PrefsUtil.bBuyRemoveAd) {

                try {
                    View adContainerView = containerView;
                    // 设置Ad显示
                    adView = new AdView(context);
                    adView.setAdUnitId(MainActivity.MY_AD_UNIT_ID);

                    if (Util.isTablet(context)) {
                        adView.setAdSize(AdSize.BANNER);
                    } else {
                        adView.setAdSize(AdSize.BANNER);
                    }

                    // The builder carries a fixed list of test device ids. It stays unbuilt until
                    // ConsentHelper has processed it.
                    AdRequest.Builder builder = new AdRequest.Builder()
                            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                            .addTestDevice("66D0DA656EACDEED1DAFC50AAE7837FA")
                            .addTestDevice("79EE8C5793649DC07019F3F1D336C812")
                            .addTestDevice("35F53FB657B4940995CEEEDBCCA61227")
                            .addTestDevice("508048C8CE03FE961783A76C92F639EE")
                            .addTestDevice("4C0F39127FBCD75148104B2F3D6D01D9");


                    // 不能跳过广告时，按用户的同意情况处理请求后加载广告
                    if (!ConsentHelper.canSkipAd(context)) {
                        // Consent handling must run before build() so that the built request
                        // carries its settings.
                        ConsentHelper.processAdRequestBuilder(context, builder);
                        AdRequest request = builder.build();
                        adView.loadAd(request);
                        ((LinearLayout) adContainerView).addView(adView);

                        // Only a failed load changes anything: it hides the banner. The loaded and
                        // opened callbacks just defer to the base listener.
                        adView.setAdListener(new AdListener() {
                            @Override
                            public final void onAdFailedToLoad(int i) {
                                super.onAdFailedToLoad(i);
                                hideAdView();
                            }

                            @Override
                            public final void onAdLoaded() {
                                super.onAdLoaded();
                            }

                            @Override
                            public final void onAdOpened() {
                                super.onAdOpened();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // 隐藏Ad
                hideAdView();
            }
        } catch (Exception e) {
            e.printStackTrace();

            // 隐藏Ad
            hideAdView();
        }

        return containerView;
    }

    /**
     * 隐藏广告
     */
    final void hideAdView() {
        // The null check covers calls made before any AdView exists, such as the purchase path or
        // a failure before construction. GONE also frees the banner's space in the row.
        try {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
