/*
 * On each received broadcast, reloads preferences, sends MainActivity to the back when the lock
 * pattern is on, then collects system info.
 */
package info.selmevia.taskmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        PrefsUtil.getDefault(context).reloadAll();
		if (PrefsUtil.bUseLockPattern) {
			Util.sendMainActivityToBack(context);
		}
		
		MainActivity.collectSystemInfo(context);
	}
}
