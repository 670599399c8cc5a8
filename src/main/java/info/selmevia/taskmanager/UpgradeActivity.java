/*
 * Shows the ad-free purchase as a one-row list, binds to the store's billing service and sells
 * that item. onCreate fills the row from local strings and then binds to the service. When the
 * service connects, loadProductDetails replaces the row's name and description with the store's
 * title, description and price. A tap on Buy asks the service for a buy intent and launches it,
 * and onActivityResult verifies the returned signature before the purchase preference is set and
 * the row is marked bought. The static members let a restore scan elsewhere set or clear the same
 * preference through PrefsUtil and its static flag.
 */
package info.selmevia.taskmanager;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import info.selmevia.taskmanager.util.IabHelper;
import info.selmevia.taskmanager.util.SkuDetails;

/**
 * The upgrade screen: lists the ad-free purchase and buys it through Play billing. The static
 * members map the store's owned items onto the purchase preferences.
 */
public class UpgradeActivity extends AppCompatActivity {
    /**
     * The store's product id; the details query, the buy request and both preference helpers
     * compare against it.
     */
    public static final String SKU_REMOVE_AD = "remove_ad";
    /**
     * Matched in onActivityResult to pick out the result of the purchase flow.
     */
    static final int REQUEST_BUY = 1001;

    /** The SKUs that the last restore found bought, for diagnosis. */
    public static String iab_purchased_debug = "";

    /**
     * The store's base64 RSA public key of this app. It is not part of this source, so no
     * purchase signature verifies.
     */
    private static final String BASE64_PUBLIC_KEY = "";

    /**
     * Null until the connection arrives and again after it drops; loadProductDetails and buy both
     * check it.
     */
    private IInAppBillingService billingService;
    /**
     * Backs the adapter, so changes to its items show once notifyDataSetChanged is called.
     */
    private final ArrayList<ProductData> products = new ArrayList<>();
    private ProductAdapter adapter;
    private TextView statusView;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            // Details can only be requested once the binder exists, so they are loaded from here.
            loadProductDetails();
        }
    };

    public static String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    /**
     * Builds a new table on each call, with each SKU mapped to true, so a caller may remove
     * entries freely.
     */
    public static Hashtable<String, Boolean> prepareSKUHashForScan() {
        Hashtable<String, Boolean> skus = new Hashtable<>();
        skus.put(SKU_REMOVE_AD, true);
        return skus;
    }

    /**
     * Sets the stored preference and the static flag together, so code that reads
     * PrefsUtil.bBuyRemoveAd, such as MemoryActivity's banner check, sees the change at once; any
     * other SKU changes nothing.
     */
    public static void assignPurchasedPref_AFTER_SIGNATURE_VERIFICATION(Context context, String sku) {
        if (SKU_REMOVE_AD.equals(sku)) {
            PrefsUtil.getDefault(context).setBuyRemoveAd(true);
            PrefsUtil.bBuyRemoveAd = true;
        }
    }

    /** Every SKU left in the table is not owned: its preference is cleared. */
    public static void setNoBuyPref(Context context, Hashtable<String, Boolean> notBought) {
        // Only the keys matter here; the Boolean values are never read.
        for (Map.Entry<String, Boolean> entry : notBought.entrySet()) {
            if (SKU_REMOVE_AD.equals(entry.getKey())) {
                PrefsUtil.getDefault(context).setBuyRemoveAd(false);
                PrefsUtil.bBuyRemoveAd = false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ProductData removeAd = new ProductData();
        removeAd.productId = SKU_REMOVE_AD;
        removeAd.productName = getString(R.string.remove_ad);
        removeAd.description = getString(R.string.remove_ad_desc);
        // The row starts from the stored state, so it can show before the service answers.
        removeAd.purchased = PrefsUtil.bBuyRemoveAd;
        products.add(removeAd);

        statusView = findViewById(R.id.tvStatus);
        adapter = new ProductAdapter(this, products);
        ((ListView) findViewById(R.id.lvMain)).setAdapter(adapter);

        // setPackage makes the intent explicit, which bindService requires from Android 5 on.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /** Fills the titles, descriptions and prices that the store knows. */
    void loadProductDetails() {
        if (billingService == null) return;
        try {
            ArrayList<String> skuList = new ArrayList<>();
            for (ProductData product : products) skuList.add(product.productId);
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skuList);
            Bundle details = billingService.getSkuDetails(3, getPackageName(), "inapp", query);
            // On any other response code, or when the list is missing, the local texts stay.
            if (details.getInt("RESPONSE_CODE") != IabHelper.BILLING_RESPONSE_RESULT_OK) return;
            ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
            if (detailsList == null) return;
            for (String json : detailsList) {
                SkuDetails sku = new SkuDetails(json);
                for (ProductData product : products) {
                    if (product.productId.equals(sku.getSku())) {
                        product.productName = sku.getTitle();
                        // The price is appended to the store's description after a single space.
                        product.description = sku.getDescription() + " " + sku.getPrice();
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void buy(ProductData product) {
        if (billingService == null) {
            statusView.setText(IabHelper.getResponseDesc(3));
            return;
        }
        try {
            Bundle buyIntent = billingService.getBuyIntent(3, getPackageName(), product.productId,
                    "inapp", "");
            int response = buyIntent.getInt("RESPONSE_CODE");
            // A failed request shows its description and starts no purchase flow.
            if (response != IabHelper.BILLING_RESPONSE_RESULT_OK) {
                statusView.setText(IabHelper.getResponseDesc(response));
                return;
            }
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            // The result comes back to onActivityResult under REQUEST_BUY; the empty fill-in
            // intent and zero flags leave the sender unchanged.
            startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_BUY, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            statusView.setText(e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled flows, other requests and results without data grant nothing.
        if (requestCode != REQUEST_BUY || resultCode != RESULT_OK || data == null) return;
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Nothing is granted unless the signature checks out against the key.
        if (!Util.verifyPurchase(getPublicKey(), purchaseData, signature)) {
            statusView.setText(IabHelper.getResponseDesc(-1003));
            return;
        }
        try {
            // The bought SKU is read from the signed JSON, not from the row that was tapped.
            assignPurchasedPref_AFTER_SIGNATURE_VERIFICATION(this,
                    new JSONObject(purchaseData).getString("productId"));
            // Every row follows the single flag, which works because the list holds only the
            // remove-ad row.
            for (ProductData product : products) product.purchased = PrefsUtil.bBuyRemoveAd;
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            statusView.setText(e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Errors such as unbinding a connection that never bound are printed and ignored.
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class ProductAdapter extends ArrayAdapter<ProductData> {
        private final UpgradeActivity activity;

        ProductAdapter(UpgradeActivity activity, ArrayList<ProductData> products) {
            super(activity, 0, products);
            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.upgrade_list_row, parent, false);
            }
            final ProductData product = getItem(position);
            ((TextView) convertView.findViewById(R.id.tvName)).setText(product.productName);
            ((TextView) convertView.findViewById(R.id.tvDescription)).setText(product.description);
            Button buy = convertView.findViewById(R.id.btnBuy);
            // A bought item shows the purchased label and a disabled button.
            buy.setText(product.purchased ? R.string.purchased : R.string.buy);
            buy.setEnabled(!product.purchased);
            // Set on every call so that a recycled row buys the product it now shows.
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.buy(product);
                }
            });
            return convertView;
        }
    }
}
