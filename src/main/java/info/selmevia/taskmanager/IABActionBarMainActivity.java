/*
 * Base activity that binds to the Play in-app billing service on creation and may show a rating
 * prompt. Once the service connects, it lists owned in-app purchases and verifies each signature
 * with UpgradeActivity's public key. It records every verified purchased SKU and passes the SKUs
 * it did not find to UpgradeActivity.setNoBuyPref. The rating dialog appears when asking is still
 * enabled and enough days have passed since install. onDestroy unbinds the service while it is
 * connected.
 */
package info.selmevia.taskmanager;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class IABActionBarMainActivity extends AppCompatActivity {
	/**
	 * Null until onServiceConnected and again after a disconnect; onDestroy unbinds only while it
	 * is set.
	 */
	private IInAppBillingService billingService;
	Context context = this;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);
			
			if (billingService != null) {
				try {
					// Cleared first so it lists only the SKUs recorded during this scan.
					UpgradeActivity.iab_purchased_debug = "";
					
					// API version 3, item type inapp and a null continuation token ask for the
					// first page of owned items; no further page is requested.
					Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);

					// Starts out holding every SKU to check. Each verified purchased SKU is
					// removed, so whatever remains counts as not bought.
					Hashtable<String, Boolean> hashToScanList = UpgradeActivity.prepareSKUHashForScan();
					
					int response = ownedItems.getInt("RESPONSE_CODE");
					
					// 0 means OK. On any other code nothing is recorded and setNoBuyPref is not
					// called.
					if (response == 0) {
						ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

						// The three lists are parallel, so index i refers to the same purchase in
						// each of them.
						for (int i = 0; i < purchaseDataList.size(); i++) {
							String purchaseData = purchaseDataList.get(i);
							String signature = signatureList.get(i);
							String sku = ownedSkus.get(i);

							// Entries with a null or empty signature are skipped, so their SKU
							// stays in the not-bought set.
							if(signature != null){
								if(!signature.equals("")){
									boolean isValid = Util.verifyPurchase(UpgradeActivity.getPublicKey(), purchaseData, signature);
									
									if(isValid){
										try {
											JSONObject purchase = new JSONObject(purchaseData);
											
											// If the purchase state is PURCHASED (0),
											if(purchase.getInt("purchaseState") == 0) {
												if(hashToScanList.containsKey(sku)){
													hashToScanList.remove(sku);
												}
												
												// Reached only after the signature has verified and
												// the purchase state is purchased.
												UpgradeActivity.assignPurchasedPref_AFTER_SIGNATURE_VERIFICATION(context, sku);
												UpgradeActivity.iab_purchased_debug = UpgradeActivity.iab_purchased_debug + sku + "; ";
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							}
						} // end for loop
						
						// For example, with {A, B} to scan and only A verified as purchased, B
						// alone is passed here.
						UpgradeActivity.setNoBuyPref(context, hashToScanList);
					}// end check response = 0
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}// end if billingService != null
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setTheme(context, this);
		
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Flag 1 is Context.BIND_AUTO_CREATE, which creates the service as needed while it is
		// bound.
		bindService(serviceIntent, serviceConnection, 1);
		
		if(PrefsUtil.bAskRate){
			
			boolean bShow = false;
						
			long appInstallTimeInMiliSec = Util.getAppInstallTime(context);
			
			Calendar cur = Calendar.getInstance();
			Calendar installTime = Calendar.getInstance();
			installTime.setTimeInMillis(appInstallTimeInMiliSec);
			
			// The prompt shows once Util.getDayDiffStartEnd, taken between now and the install
			// time, is 14 or more.
			long dues = Util.getDayDiffStartEnd(cur.getTime(), installTime.getTime());
			
			if(dues >= 14){
				bShow = true;	
			}
			
			if(bShow){
				String title = context.getString(R.string.rate);
				String content = context.getString(R.string.do_you_rate);

				String yesTxt = context.getString(R.string.yes);
				String noTxt = context.getString(R.string.no);

				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {								
						final Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
						try {
							// A device with no handler for market links throws
							// ActivityNotFoundException, which is ignored; asking is turned off in
							// that case too.
							startActivity(marketIntent);
						} catch (ActivityNotFoundException e) {}

						PrefsUtil.getDefault(context).setAskRate(false);
					}
				};
				
				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {								
						// Declining stores false just like accepting, so either answer switches
						// the prompt off in preferences.
						PrefsUtil.getDefault(context).setAskRate(false);
					}
				};
				
				Util.showOkCancelDialog(context, title, content, yesTxt, noTxt, okListener, cancelListener);				
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try{
			if (billingService != null) {
				unbindService(this.serviceConnection);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}
}
