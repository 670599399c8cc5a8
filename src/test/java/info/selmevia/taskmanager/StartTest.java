/*
 * Checks start routing, the intro, the consent dialog and billing answers with Robolectric. Each
 * test builds real activities and reads which activity each one started. freshInstall resets
 * PrefsUtil's cached instance and static flags, and restoreLocale puts back the locale the EEA
 * test changes, so tests do not see each other's state. nextActivity is the shared probe: it pops
 * the next started intent and returns its class name. The billing test binds OwnedStore as the
 * store service to show that a listed purchase with a foreign signature is not granted.
 */
package info.selmevia.taskmanager;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Captured when the test object is built, before any test changes the default, so
     * restoreLocale can put it back.
     */
    private final Locale locale = Locale.getDefault();

    @org.junit.Before
    public void freshInstall() throws Exception {
        // PrefsUtil keeps one instance and its static fields are the getters' defaults: start each
        // test as a new install.
        java.lang.reflect.Field instance = PrefsUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the receiver passed is null.
        instance.set(null, null);
        PrefsUtil.bAppIntroShowed = false;
        PrefsUtil.bBuyRemoveAd = false;
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static String nextActivity(android.app.Activity activity) {
        // Each call removes the intent it returns; null means nothing further was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void launchRoutesToIntroFirstAndToMainAfterwards() {
        StartActivity first = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(IntroActivity.class.getName(), nextActivity(first));
        // The start screen finishes itself once it has routed on, so it is not left under the
        // intro.
        assertTrue(first.isFinishing());

        // Records the intro as seen, as on a returning user's device, before the second start.
        PrefsUtil.getDefault(first).setAppIntroShowed(true);
        StartActivity later = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextActivity(later));
    }

    @Test
    public void introDoneMarksItShownAndSkipDoesNot() {
        IntroActivity skipped = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Null stands in for the fragment argument; only the routing and the stored flag are
        // checked.
        skipped.onSkipPressed(null);
        assertEquals(MainActivity.class.getName(), nextActivity(skipped));
        assertFalse(PrefsUtil.getDefault(skipped).getAppIntroShowed());

        IntroActivity done = Robolectric.buildActivity(IntroActivity.class).setup().get();
        done.onDonePressed(null);
        assertEquals(MainActivity.class.getName(), nextActivity(done));
        assertTrue(PrefsUtil.getDefault(done).getAppIntroShowed());
    }

    @Test
    public void consentInTheEeaAsksFirstAndItsAdFreeChoiceOpensUpgrade() {
        // A German default locale puts the device in the EEA, so the consent dialog shows first
        // and no activity starts until it is answered.
        Locale.setDefault(Locale.GERMANY);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull(nextActivity(start));

        // Item positions count from zero: position 2 is the ad-free choice, which opens Upgrade
        // and lets ads be skipped.
        shadowOf(dialog).clickOnItem(2);
        assertEquals(UpgradeActivity.class.getName(), nextActivity(start));
        assertTrue(ConsentHelper.canSkipAd(start));

        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        // A second start asks again; position 1 routes on to the intro and leaves ads unskippable.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(IntroActivity.class.getName(), nextActivity(again));
        assertFalse(ConsentHelper.canSkipAd(again));
    }

    @Test
    public void upgradeScreenGetsTheUnpaidAnswer() {
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView list = upgrade.findViewById(R.id.lvMain);
        // MeasureSpec 0 is UNSPECIFIED; the layout call is what makes the ListView create row
        // views, without which getChildAt(0) is null.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        list.getChildAt(0).findViewById(R.id.btnBuy).performClick();
        // No store service is bound in this test, so the buy click ends in response 3 with its
        // text, and the remove-ad flag stays off.
        assertEquals("3:Billing Unavailable", ((TextView) upgrade.findViewById(R.id.tvStatus)).getText().toString());
        assertFalse(PrefsUtil.bBuyRemoveAd);
    }

    @Test
    public void restoreClearsAnUnownedPurchaseAndGrantsNoUnverifiedOne() throws Exception {
        PrefsUtil.getDefault(RuntimeEnvironment.getApplication()).setBuyRemoveAd(true);
        // A full MainActivity lifecycle runs the purchase restore; with no store reporting the
        // purchase, the stored true is cleared.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PrefsUtil.getDefault(RuntimeEnvironment.getApplication()).getBuyRemoveAd());

        // A store that owns the purchase, signed with a key that is not the app's store key.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String data = new JSONObject().put("productId", UpgradeActivity.SKU_REMOVE_AD)
                .put("purchaseState", 0).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        assertTrue(Util.verifyPurchase(publicKey, data, signature));
        // Changing purchaseState from 0 to 1 (the JSON ends in "0}") breaks the signature, which
        // shows that verifyPurchase checks the data itself and not just the key format.
        assertFalse(Util.verifyPurchase(publicKey, data.replace("0}", "1}"), signature));

        // Binding to the component com.android.vending/Billing now yields OwnedStore.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "Billing"), new OwnedStore(data, signature));
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PrefsUtil.bBuyRemoveAd);
        // Neither the flag nor the debug text records the purchase, because its signature does not
        // check against the app's key.
        assertEquals("", UpgradeActivity.iab_purchased_debug);
    }

    /** A billing service that reports the remove-ad purchase as owned. */
    private static class OwnedStore extends Binder implements IInAppBillingService {
        /**
         * The purchase's JSON and its signature, returned at the same list position as the item.
         */
        private final String data;
        private final String signature;

        OwnedStore(String data, String signature) {
            this.data = data;
            this.signature = signature;
        }

        /**
         * Response code 0 with three one-element lists whose matching positions describe the same
         * purchase.
         */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle owned = new Bundle();
            owned.putInt("RESPONSE_CODE", 0);
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", list(UpgradeActivity.SKU_REMOVE_AD));
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list(data));
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", list(signature));
            return owned;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            return new Bundle();
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            return new Bundle();
        }

        private static ArrayList<String> list(String value) {
            ArrayList<String> list = new ArrayList<>();
            list.add(value);
            return list;
        }
    }
}
