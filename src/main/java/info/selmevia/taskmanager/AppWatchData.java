/*
 * Public holder for one package's activities, services, target SDK, requested permissions and
 * their flags, as returned by Util.getPackageAppWatchData.
 */
package info.selmevia.taskmanager;

import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;

public class AppWatchData {
	public ActivityInfo[] activities = null;
	public ServiceInfo[] services = null;

	public int targetSdkVersion = 0;
	public int[] requestedPermissionsFlags = null;
	public String[] requestedPermissions = null;
	public int activityLength = 0;
	public int serviceLength = 0;

}
