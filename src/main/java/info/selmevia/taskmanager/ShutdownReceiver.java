/*
 * On each received broadcast, logs "shutdown" under the tag taskmgr and has MainActivity collect
 * system info.
 */
package info.selmevia.taskmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ShutdownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("taskmgr", "shutdown");
		
		MainActivity.collectSystemInfo(context);
	}
}
