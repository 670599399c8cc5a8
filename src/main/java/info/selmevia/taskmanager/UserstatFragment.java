/*
 * Shows per-app usage statistics in a list with a header row and a non-selectable footer, with the
 * apps that have the most foreground time first. loadUserstats fills the userstats field from
 * UserstatParser only while that list is empty, and it is called from both onCreateView and
 * onResume. It also sets the empty view's text, so the views must already be inflated when it
 * runs. The inner adapter draws each row from that field: it sets the name at once and loads the
 * icon in a background task that goes through MainActivity.drawableLruCache. Tapping a row opens a
 * popup whose actions act on that row's package through Util.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserstatFragment extends Fragment {
    private UserstatAdapter adapter;
    Context context;
    /**
     * loadUserstats replaces this list as a whole rather than filling it in place. The adapter
     * reads this field on every call, so the new list is what appears after notifyDataSetChanged.
     */
    List<UserstatData> userstats = new ArrayList();

    private View headerView;

    private View rootView;
    private TextView emptyView;
    ListView listView;

    /**
     * The superclass is bound to the list object held at construction time. getCount and getView
     * read the fragment's userstats field directly instead, so rows follow whichever list the
     * fragment holds now.
     */
    final class UserstatAdapter extends ArrayAdapter<UserstatData> {
        private int layoutRes;
        Context context;
        private UserstatFragment fragment;

        public UserstatAdapter(Context context, int textViewResourceId) {
            super(context, R.layout.userstat_list_row, UserstatFragment.this.userstats);
            this.context = context;
            this.fragment = UserstatFragment.this;
            this.layoutRes = R.layout.userstat_list_row;
        }

        @Override
        public final View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A new row is inflated and given a ViewHolder only when no recycled row is passed in.
            // Otherwise the holder stored in the row's tag is reused.
            if (view == null) {
                view = View.inflate(getContext(), this.layoutRes, null);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final UserstatData userstat = this.fragment.userstats.get(position);

            // Recorded on the holder so that the icon task, when it finishes, can tell whether
            // this recycled row still shows the same package.
            viewHolder.packageName = userstat.packageName;
            // The icon stays hidden until the background task confirms one, so a recycled row does
            // not briefly show the previous app's icon.
            viewHolder.icon.setVisibility(View.INVISIBLE);

            // A null result goes to the else branch, which shows the raw package name and a
            // generic icon.
            AppBasicInfo info = Util.getAppBasicInfoWithoutIcon(this.context, userstat.packageName);

            if (info != null) {
                viewHolder.name.setText(info.appname);

                viewHolder.icon.setImageDrawable(Util.getAppIcon(context, info.pkname));

                if (viewHolder.packageName != null && !viewHolder.packageName.equals("")) {
                    try {
                        final UserstatAdapter adapter = this;
                        // load the icon in the background, using the shared cache when possible
                        AsyncTask<ViewHolder, Void, Void> task = new AsyncTask<ViewHolder, Void, Void>() {
                            // These task fields carry the result from the worker thread to
                            // onPostExecute, which runs on the UI thread.
                            private Drawable d = null;
                            private String pkg = "";
                            private ViewHolder holder = null;

                            @Override
                            protected Void doInBackground(ViewHolder... holders) {
                                try {
                                    holder = holders[0];
                                    // The package is captured when the task starts, because the
                                    // holder's field changes if the row is recycled for another
                                    // item while the task runs.
                                    pkg = holder.packageName;

                                    // Only non-null icons are stored, so an app without an icon is
                                    // looked up again every time its row is bound.
                                    if (MainActivity.drawableLruCache.get(this.pkg) != null) {
                                        this.d = MainActivity.drawableLruCache.get(this.pkg);
                                    } else {
                                        this.d = Util.getAppIcon(adapter.context, this.pkg);

                                        if (this.d != null) {
                                            MainActivity.drawableLruCache.put(this.pkg, d);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // only apply if the row still shows the same package
                                if (holder != null && holder.packageName.equals(this.pkg)) {
                                    // A null icon leaves the row's icon hidden.
                                    if (this.d != null) {
                                        holder.icon.setImageDrawable(this.d);
                                        holder.icon.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.icon.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        };

                        // Running on the shared thread pool lets several rows load icons at the
                        // same time instead of queuing on AsyncTask's serial executor.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewHolder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                viewHolder.name.setText(userstat.packageName);
                viewHolder.icon.setImageResource(R.drawable.ic_action_apps);
                viewHolder.icon.setVisibility(View.VISIBLE);
            }

            // Both values arrive as ready-made strings from UserstatParser.
            viewHolder.duration.setText(userstat.duration);
            viewHolder.lastAccess.setText(userstat.lastAccess);

            return view;
        }

        @Override
        public final int getCount() {
            // Returns 0 when the list is null, so the list view shows its empty view instead of
            // failing.
            return this.fragment.userstats == null ? 0 : this.fragment.userstats.size();
        }
    }

    /**
     * Returns false only on API 21 or later when usage access is not granted, after it opens the
     * usage-access settings screen (the main screen comes back once access is granted) and shows a
     * hint. On older versions, when access is granted, or if anything throws, it returns true.
     */
    public static boolean askAccessUsage(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!Util.android5AppUsageEnabled(context)) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    context.startActivity(intent);
                    // brings the main screen back once access is granted
                    Helper.startReturnMainActivityLogic_accessUsage(context);

                    Toast.makeText(context, context.getString(R.string.enable_usage_statistics_short), Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * The arguments bundle is empty, since the fragment takes no parameters.
     */
    public static UserstatFragment newInstance() {
        UserstatFragment fragment = new UserstatFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();

        // Reloads only while the list is still empty. Coming back from the settings screen after
        // granting access therefore fills a list that was empty, and a list that already has
        // entries is kept as is.
        loadUserstats();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The activity serves as the context for the adapter, the popups and the Util calls. It
        // must be set before loadUserstats runs below.
        context = this.getActivity();

        rootView = inflater.inflate(R.layout.fragment_userstat, container, false);

        headerView = inflater.inflate(R.layout.userstat_list_row_header, null);
        emptyView = (TextView) rootView.findViewById(R.id.emptyView);

        listView = (ListView) rootView.findViewById(R.id.lvUserstat);

        // Runs before the adapter exists, so this first load needs no notifyDataSetChanged. The
        // adapter created below reads the loaded list directly.
        loadUserstats();

        listView.setEmptyView(emptyView);

        // The header takes list position 0, so every item position passed to the click listener is
        // one higher than its data index.
        listView.addHeaderView(headerView);
        LayoutInflater inflater1 = LayoutInflater.from(this.context);

        // Add footer to list view
        View footer = inflater1.inflate(R.layout.dummy_footer,null);
        // Passing false makes the footer unselectable, so it produces no item clicks.
        listView.addFooterView(footer,null,false);

        adapter = new UserstatAdapter(this.context, R.layout.userstat_list_row);

        // set data adapter
        listView.setAdapter(adapter);

        // show the app actions popup on tap
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, final View view, final int position, long id) {
                // A tap on the header row does nothing.
                if (listView.getHeaderViewsCount() == 1 && position == 0) return;


                final PopupMenu popup = new PopupMenu(context, view.findViewById(R.id.tvName));
                popup.inflate(R.menu.popup_apps);


                MenuItem itemInfo = popup.getMenu().findItem(R.id.action_app_info);
                MenuItem itemUninstall = popup.getMenu().findItem(R.id.action_app_uninstall);

                // The data index is the list position minus the header count: position 3 with one
                // header maps to userstats index 2. Info and uninstall are disabled when the
                // package is no longer installed, and force close stays available.
                if (!Util.appInstalled((userstats.get(position -  listView.getHeaderViewsCount())).packageName, context)) {
                    itemInfo.setEnabled(false);
                    itemUninstall.setEnabled(false);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public final boolean onMenuItemClick(MenuItem item) {
                        int pos = position;
                        // The same header offset as above, worked out again because this code runs
                        // later, when a menu item is chosen.
                        if (listView.getHeaderViewsCount() == 1) pos = position - 1;

                        try {
                            String pk = userstats.get(pos).packageName;

                            switch (item.getItemId()) {
                                case R.id.action_app_info:
                                    Util.showAppInfo(context, pk);
                                    break;
                                case R.id.action_app_uninstall:
                                    Util.uninstallApp(context, pk);
                                    break;
                                case R.id.action_app_force_close:
                                    Util.forceStop(context, pk);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure is logged and the click is reported as handled. A normal
                            // click returns false.
                            return true;
                        }

                        return false;
                    }
                });
                popup.show();
            }
        });

        return rootView;
    }

    /**
     * Fetches data only while the list is empty, so repeated calls from onCreateView and onResume
     * do not fetch again or reorder a loaded list. It uses emptyView and context, so it must not
     * run before onCreateView has set them.
     */
    private void loadUserstats() {
        // load data
        if (userstats.size() == 0) {
            userstats = UserstatParser.getUserstatList(this.context);

            // On API 21 or later the empty view says why the list is empty. Without usage access
            // it becomes an underlined link that opens the settings screen; with access it just
            // reports that there is no information.
            if (UserstatParser.IsUserStatSupported()) {
                if (!Util.android5AppUsageEnabled(context)) {
                    emptyView.setText(context.getString(R.string.enable_usage_statistics));
                    emptyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            UserstatFragment.askAccessUsage(context);
                        }
                    });

                    Util.UnderlineNumberTextView(emptyView);
                }
                else {
                    emptyView.setText(context.getString(R.string.no_info));
                }
            }


            if (userstats.size() > 0) {
                // sort by foreground time, longest first
                try {
                    // Sorts in descending order of totalForegroundTime: for entries with 500 and
                    // 200, compare returns -1, so the 500 entry comes first. Entries with equal
                    // times keep their relative order, because Collections.sort is stable.
                    Collections.sort(userstats, new Comparator<UserstatData>() {
                        @Override
                        public final int compare(UserstatData o1, UserstatData o2) {
                            int result = 0;

                            if (o1.totalForegroundTime == o2.totalForegroundTime) {
                                result = 0;
                            }
                            else if (o1.totalForegroundTime > o2.totalForegroundTime) {
                                result = -1;
                            }
                            else {
                                result = 1;
                            }

                            return result;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds a row's child views, looked up once per inflated row, plus the package name the row
     * currently shows.
     */
    static final class ViewHolder {
        private TextView duration;

        public ImageView icon;
        private TextView lastAccess;
        private String packageName = "";
        public TextView name;

        public ViewHolder(View view) {
            this.icon = (ImageView) view.findViewById(R.id.image);
            this.name = (TextView) view.findViewById(R.id.tvName);
            this.duration = (TextView) view.findViewById(R.id.tvDuration);
            this.lastAccess = (TextView) view.findViewById(R.id.tvLastAccess);
        }
    }
}
