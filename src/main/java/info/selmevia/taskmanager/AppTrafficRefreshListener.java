/*
 * Swipe-to-refresh listener that starts the fragment's background reload through
 * loadDataAsync4Swipe, which returns at once if a load is already running.
 */
package info.selmevia.taskmanager;

import android.support.v4.widget.SwipeRefreshLayout;

final class AppTrafficRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private AppTrafficFragment fragment;

    AppTrafficRefreshListener(AppTrafficFragment appTrafficFragment) {
        fragment = appTrafficFragment;
    }

    @Override
    public final void onRefresh() {
        fragment.loadDataAsync4Swipe();
    }
}
