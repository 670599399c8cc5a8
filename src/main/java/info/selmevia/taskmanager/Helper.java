/*
 * On Android 5.0 and later, polls in a background task until usage access is reported enabled,
 * then opens MainActivity from the given context. If access never turns on, nothing is opened.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

public class Helper {
	/**
	 * Returns at once, because the waiting happens in an AsyncTask. Below Lollipop, or with a null
	 * context, no task starts.
	 */
	public static void startReturnMainActivityLogic_accessUsage(final Context ctx){		
		try{						
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ctx != null ){
				
				new AsyncTask<Integer, Integer, Void>() {
					private boolean usageEnabled = false;
					private int attempts = 0;
					
					@Override
					protected Void doInBackground(Integer... arg) {
						try{
							if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
								// poll until usage access is granted, giving up after 180 attempts
								boolean looping = true;
								
								while(looping){
									usageEnabled = Util.android5AppUsageEnabled(ctx);
									if(usageEnabled) {
										looping = false;
										break;
									}else{
										Thread.sleep(800);
										attempts++;
										// The loop stops once attempts passes 180, that is after
										// 181 failed checks and 181 sleeps of 800 ms, about 145
										// seconds.
										if(attempts > 180){
											looping = false;
											break;
										}
									}
								}
								
							} // end if
						}catch(Exception e){
							e.printStackTrace();
						}
						
						return null;
					}
					
					@Override
				    protected void onPreExecute() {
						super.onPreExecute();				        
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						
						try {
							// usageEnabled is still false after a timeout or after an exception in
							// the background, so only a positive check leads to MainActivity.
							if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && usageEnabled ) {
								if (ctx != null) {
									Intent intent = new Intent();									
									intent.setClass(ctx, MainActivity.class);
						    		ctx.startActivity(intent);
								}
								
								System.gc();
							}
						}catch(Exception e){
							e.printStackTrace();
							Log.d("taskmgr", "***** Cannot show MainActivity (i)... " + e.getMessage());
						}
					}										
					
				}.execute(0);
				
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.d("taskmgr", "***** Cannot show MainActivity... " + e.getMessage());
		}
	}

}
