/*
 * Decides the first screen after launch and then finishes itself, so it is not left on the back
 * stack. It reloads the preferences and then opens IntroActivity if the intro has not been shown,
 * or MainActivity if it has. On Android 4.4 or above, with ads not bought off, not on a Genymotion
 * emulator and with a network connection, it hands control to ConsentHelper.handleConsent and
 * returns at once. In that case one of two callbacks does the navigation: the first does the same
 * intro-or-main routing, and the second opens UpgradeActivity.
 */
package info.selmevia.taskmanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class StartActivity extends AppCompatActivity {

	@Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_start);
        
      final StartActivity activity = this;
		// This must run before the branch below, which reads the static flags
		// PrefsUtil.bBuyRemoveAd and PrefsUtil.bAppIntroShowed.
		PrefsUtil.getDefault(this).reloadAll();
        if(Util.IsAndroid44OrAbove()
            		&& !PrefsUtil.bBuyRemoveAd
            		&& !Util.IsGenymotionEmulator()
            		&& Util.isNetworkConnected(this))
            {
        		ConsentHelper.handleConsent(this, "https://consent.example/privacy",
        			new Runnable() {
        				@Override
        				public void run() {
        					if(!PrefsUtil.bAppIntroShowed)
        		            {
        		                Intent mainIntent = new Intent();
        		                mainIntent.setClass(activity, IntroActivity.class);
        		                startActivity(mainIntent);

        		            }
        					else {
								Intent mainIntent = new Intent();
								mainIntent.setClass(activity, MainActivity.class);
								activity.startActivity(mainIntent);
							}
        					// Finishing after either destination means Back does not return to
        					// this screen.
        					activity.finish();
        				}
        			}, new Runnable() {
						@Override
						public void run() {
							Intent upgradeIntent = new Intent();
							upgradeIntent.setClass(activity, UpgradeActivity.class);
							startActivity(upgradeIntent);
							activity.finish();
						}
					}
        			);
        		// Returning here skips the finish() at the end, so the activity stays alive until
        		// a consent callback finishes it.
        		return;
        	}
        	else
        		if(!PrefsUtil.bAppIntroShowed)
	            {
	                Intent mainIntent = new Intent();
	                mainIntent.setClass(this, IntroActivity.class);
	                startActivity(mainIntent);

	            }
        		else {
					Intent mainIntent = new Intent();
					mainIntent.setClass(this, MainActivity.class);
					startActivity(mainIntent);
				}

		finish();
		
				
	}

	
	
}
