/*
 * Grid item click listener bound to its fragment. It looks up the tapped row in the fragment's
 * breakdownList by position and opens the app's traffic summary if the package is still installed,
 * or shows the app_uninstalled toast otherwise. Any exception, such as a position past the list
 * end, is printed and ignored.
 */
package info.selmevia.taskmanager;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

final class AppTrafficItemClickListener implements AdapterView.OnItemClickListener {
    private AppTrafficFragment fragment;

    AppTrafficItemClickListener(AppTrafficFragment appTrafficFragment) {
        fragment = appTrafficFragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (fragment.activity != null) {
                BreakdownData breakdownData = fragment.breakdownList.get(position);
                if (Util.appInstalled(breakdownData.packageName, fragment.activity)) {
                    fragment.showAppSummaryTrafficActivity(fragment.activity, breakdownData);
                } else {
                    Toast.makeText(fragment.activity, fragment.activity.getString(R.string.app_uninstalled), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
