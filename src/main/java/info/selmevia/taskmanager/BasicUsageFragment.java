/*
 * Shows per-app network traffic in a list, heaviest users first. Loading is lazy:
 * setMenuVisibility and onCreateView both call prepareUsageList, which proceeds only once a
 * context exists, the page is visible and no scan is running. The scan fills a new list on a pool
 * thread and refreshes the adapter on the UI thread. UsageListAdapter reads usageList on every
 * call, so replacing that field and notifying is enough to show new data. Each row loads its icon
 * on its own task through a shared cache, and tapping a row opens a popup to show info, uninstall
 * or force-stop that app.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BasicUsageFragment extends Fragment {
    private View rootView;
    Context context;
    ListView usageListView;
    private UsageListAdapter usageAdapter;
    /**
     * Replaced as a whole by the scan rather than changed in place; the adapter and the popup
     * handler both read this field when they run, and ListView positions map onto it after
     * subtracting the header row.
     */
    List<BasicUsageData> usageList = new ArrayList<BasicUsageData>();
    private View headerView;
    private TextView emptyView;
    /**
     * Mirrors the last value passed to setMenuVisibility; prepareUsageList refuses to load while
     * it is false, so a page that never becomes visible never scans packages.
     */
    private boolean menuVisible = false;
    /**
     * Set true when a scan is launched and reset in its finally block; prepareUsageList returns
     * early while it is set, so scans do not overlap.
     */
    private boolean loading = false;
    /**
     * Most recent scan task; before a new one is created, this one is cancelled if it has not been
     * cancelled already.
     */
    private AsyncTask<Integer, Void, Void> loadTask = null;

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        menuVisible = visible;

        // Loads only when the page becomes visible, the view has been created (context is set
        // there) and nothing has been loaded yet; an empty result from an earlier scan makes each
        // later showing try again.
        if (menuVisible) {
            if (context != null) {
                if (usageList.size() == 0) {
                    prepareUsageList();
                }
            }
        }

    }

    /**
     * Attaches an empty argument bundle; nothing in this class reads arguments back.
     */
    public static BasicUsageFragment newInstance() {
        BasicUsageFragment fragment = new BasicUsageFragment();
        Bundle bundle = new Bundle();

        fragment.setArguments(bundle);
        return fragment;
    }

    public BasicUsageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Captured here rather than in onCreate, so setMenuVisibility calls made before the view
        // exists find context null and skip loading.
        context = this.getActivity();

        rootView = inflater.inflate(
                R.layout.fragment_basic_usage, container,
                false);

        headerView = inflater.inflate(R.layout.basic_usage_list_row_header, null);

        long ct1 = System.currentTimeMillis();
        // Only starts the asynchronous scan, so the logged time covers setup and task launch, not
        // the scan itself; it does nothing if the page is not yet visible.
        this.prepareUsageList();

        long ct2 = System.currentTimeMillis();
        long ct = ct2 - ct1;
        Log.d("taskmgr", "*** prepareBasicusageList: " + ct + "ms");


        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        usageListView = (ListView) rootView.findViewById(R.id.lvBasicUsage);
        // The ListView shows this view while the adapter count is zero; the scan sets its text to
        // the no-info string once it finishes.
        usageListView.setEmptyView(emptyView);


        // With this header in place, ListView positions start at 1 for the first data row.
        usageListView.addHeaderView(headerView);

        View footView = LayoutInflater.from(context).inflate(R.layout.dummy_footer, null);
        // The footer is added as non-selectable, so taps on it never reach the item click
        // listener.
        usageListView.addFooterView(footView,null,false);
        usageAdapter = new UsageListAdapter(context, R.layout.basic_usage_list_row);
        usageListView.setAdapter(usageAdapter);

        usageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
                // With one header present, position 0 is the header and data rows start at 1.
                if (usageListView.getHeaderViewsCount() == 1) {
                    if (position == 0) {
                        // the header row has no menu
                        return;
                    }
                }

                PopupMenu menu = new PopupMenu(context, v);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        try {
                            // Converts the ListView position into an index into usageList; for
                            // example, position 3 with one header becomes index 2.
                            int idx = position;
                            if (usageListView.getHeaderViewsCount() == 1) {
                                idx -= 1;
                            }
                            BasicUsageData data = usageList.get(idx);
                            String packageName = data.packageName;

                            // Each action works on the package name of the tapped row, and the
                            // Util helpers decide how to carry it out.
                            switch (menuItem.getItemId())
                            {
                                case R.id.action_app_info:
                                    Util.showAppInfo(context, packageName);
                                    break;
                                case R.id.action_app_uninstall:
                                    Util.uninstallApp(context, packageName);
                                    break;
                                case R.id.action_app_force_close:
                                    Util.forceStop(context, packageName);
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                            // An index that no longer fits usageList, for example after a scan
                            // replaced it with a shorter list while the popup was open, ends up
                            // here; this path returns true, while the normal path returns false.
                            ex.printStackTrace();
                            return true;
                        }
                        return false;
                    }
                });
                menu.inflate(R.menu.popup_apps);

                menu.show();
            }
        });

        return rootView;
    }

    /**
     * Probes installed packages that have a versionName and that Util resolves to basic info,
     * reading both traffic counters for each uid. The first such app whose counters are both -1
     * answers false, and the first with either counter above zero answers true; any other app is
     * skipped. If no app decides, it answers true, and any Exception or Error yields false.
     */
    public static boolean IsSupportUsageByApp(Context context) {
        try {

            PackageManager pm;
            // Uses the same static PackageManager cache as the background scan in
            // prepareUsageList.
            if (packageManager == null) {
                packageManager = context.getPackageManager();
            }
            pm = packageManager;
            List<PackageInfo> packs = pm.getInstalledPackages(0);
            for (int i = 0; i < packs.size(); i++) {
                PackageInfo packinfo = packs.get(i);

                if (packinfo.versionName != null) {
                    String packageName = packinfo.packageName;
                    AppBasicInfo appBasicInfo = Util.getAppBasicInfoWithoutIconAppName(context, packageName);

                    if (appBasicInfo != null) {
                        BasicUsageData bu = new BasicUsageData();
                        long downloadBytes = AdvancedTraffic.getDownloadByteByUid(appBasicInfo.uid);
                        long uploadBytes = AdvancedTraffic.getUploadByteByUid(appBasicInfo.uid);

                        bu.downloadBytes = downloadBytes;
                        bu.uploadBytes = uploadBytes;
                        bu.packageName = packinfo.packageName;
                        if (bu.downloadBytes == -1 && bu.uploadBytes == -1) {
                            return false;
                        }
                        if (bu.downloadBytes > 0 || bu.uploadBytes > 0) {
                            return true;
                        } else {
                            // to continue check.
                            continue;
                        }
                    }
                }
            }
            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Filled from the first context that needs it, then reused by both the probe and every scan.
     */
    private static PackageManager packageManager;
    private void prepareUsageList() {
        // Each guard turns the call into a no-op, so calling this from both onCreateView and
        // setMenuVisibility starts no new scan while one is running.
        if (context == null) {
            return;
        }

        if (!menuVisible) {
            return;
        }

        if (loading) {
            return;
        }

        try {
            // Asks an earlier task that has not been cancelled to stop, interrupting its thread if
            // it is running, before the replacement is created.
            if (loadTask != null && loadTask.isCancelled() == false) {
                loadTask.cancel(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            final BasicUsageFragment fragment = this;

            loadTask = new AsyncTask<Integer, Void, Void>() {
                private List<BasicUsageData> result;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    try {
                        // onPreExecute runs on the UI thread before the background work starts, so
                        // the scan begins half a second after launch.
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Runs on the UI thread after the scan; the empty view switches to the no-info
                    // message, and the refresh makes getCount read the newly assigned usageList.
                    if (result != null) {
                        fragment.usageList = result;
                    }
                    if (fragment.emptyView != null) {
                        fragment.emptyView.setText(fragment.context.getString(R.string.no_info));
                    }

                    if (fragment.usageAdapter != null) {
                        fragment.usageAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                protected Void doInBackground(Integer... params) {
                    loadUsageInBackground();
                    return null;
                }

                // Builds a new list off the UI thread and hands it to onPostExecute, which assigns
                // it to usageList, so the adapter never sees a half-filled list.
                Void loadUsageInBackground() {
                    try {
                        List<BasicUsageData> list = new ArrayList<BasicUsageData>();

                        if (packageManager == null) {
                            packageManager = fragment.context.getPackageManager();
                        }
                        PackageManager pm = packageManager;
                        List<PackageInfo> packs = pm.getInstalledPackages(0);
                        for (int i = 0; i < packs.size(); i++) {
                            PackageInfo packinfo = packs.get(i);
                            String packageName = packinfo.packageName;
                            // Unlike the probe, this lookup also supplies the app name shown in
                            // the row.
                            AppBasicInfo appBasicInfo = Util.getAppBasicInfoWithoutIcon(fragment.context, packageName);
                            if (appBasicInfo != null) {
                                BasicUsageData bu = new BasicUsageData();
                                long downloadBytes = AdvancedTraffic.getDownloadByteByUid(appBasicInfo.uid);
                                long uploadBytes = AdvancedTraffic.getUploadByteByUid(appBasicInfo.uid);

                                bu.downloadBytes = downloadBytes;
                                bu.uploadBytes = uploadBytes;
                                bu.packageName = packinfo.packageName;
                                bu.appName = appBasicInfo.appname;
                                // Only apps with both counters above zero are kept, so apps with
                                // traffic in one direction only, or counters of -1, are left out.
                                if (bu.uploadBytes > 0 && bu.downloadBytes > 0) {
                                    list.add(bu);
                                }

                            }
                        }

                        try {
                            if (list.size() > 0) {
                                // largest total traffic first, ties by package name
                                Collections.sort(list, new Comparator<BasicUsageData>() {
                                    public int compare(BasicUsageData o1, BasicUsageData o2) {
                                        // For example, totals of 500 and 200 give -1, putting the
                                        // 500-byte app first; equal totals fall back to ascending
                                        // package name.
                                        long diff1 = o1.downloadBytes + o1.uploadBytes;
                                        long diff2 = o2.downloadBytes + o2.uploadBytes;

                                        if (diff1 == diff2) {
                                            String p1 = o1.packageName;
                                            String p2 = o2.packageName;
                                            return p1.compareTo(p2);
                                        }

                                        if (diff1 > diff2) {
                                            return -1;
                                        } else if (diff1 < diff2) {
                                            return 1;
                                        }
                                        return 0;
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Reached only when the loop finishes; if the scan throws before this
                        // line, the previous list stays in place.
                        result = list;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Cleared even on failure, so a later visibility change can start another
                        // scan.
                        loading = false;
                    }
                    return null;
                }
            };

            // Runs on the shared thread pool, so it can run alongside other AsyncTasks such as the
            // per-row icon loads. The flag is raised here on the UI thread, so a second call made
            // before the scan starts is turned away.
            loading = true;
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);

        } catch (Exception ex) {
            ex.printStackTrace();
            loading = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Passes usageList to ArrayAdapter when constructed, but getView and getCount read the
     * fragment's current usageList field, so a list assigned later by the scan shows after
     * notifyDataSetChanged even though ArrayAdapter keeps its original reference.
     */
    final class UsageListAdapter extends ArrayAdapter<BasicUsageData>
    {
        private int layoutResId;
        Context context;

        public UsageListAdapter(final Context context, final int layoutResId) {
            super(context, R.layout.basic_usage_list_row, usageList);
            this.context = context;

            this.layoutResId = R.layout.basic_usage_list_row;
        }


        @Override
        public final View getView(final int position, final View cv, final ViewGroup parent) {
            View rowView = cv;

            UsageRowHolder vh;
            // View holder reuse: a recycled row carries its UsageRowHolder in the tag, so
            // findViewById runs only when a row is first inflated.
            if (rowView == null) {
                rowView = View.inflate(getContext(), this.layoutResId, null);
                vh = new UsageRowHolder(rowView);
                rowView.setTag(vh);
            }
            else {
                vh = (UsageRowHolder)rowView.getTag();
            }

            // Position here excludes the header, because ListView wraps this adapter and applies
            // the header offset itself.
            BasicUsageData data = usageList.get(position);

            vh.nameView.setText(data.appName);
            // The icon stays hidden until the async load for this package delivers one, so a
            // recycled row does not show the previous app's icon.
            vh.iconView.setVisibility(View.INVISIBLE);
            // Recorded on the holder so a later icon result can check that the row still belongs
            // to this package.
            vh.packageName = data.packageName;

            if (vh.packageName != null && !vh.packageName.equals(""))
            {
                try {
                    final UsageListAdapter adapter = this;
                    AsyncTask<UsageRowHolder, Void, Void> loadIconTask = new AsyncTask<UsageRowHolder, Void, Void>() {
                        private Drawable icon = null;
                        private String packageName = "";
                        private UsageRowHolder holder = null;
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            if (holder == null) {
                                return;
                            }
                            // the row may have been recycled for another app meanwhile
                            if (!holder.packageName.equals(packageName)) {
                                return;
                            }

                            if (icon != null) {
                                holder.iconView.setImageDrawable(icon);
                                holder.iconView.setVisibility(View.VISIBLE);
                            } else {
                                holder.iconView.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        protected Void doInBackground(UsageRowHolder... params) {
                            loadAppIconInBackground(params);
                            return null;
                        }

                        Void loadAppIconInBackground(UsageRowHolder[] params) {
                            try {
                                // Skips loading once the hosting activity is gone or finishing.
                                if (adapter.getUsageFragment().getActivity() == null) {
                                    return null;
                                }
                                if (adapter.getUsageFragment().getActivity().isFinishing()) {
                                    return null;
                                }
                                holder = params[0];
                                packageName = holder.packageName;

                                // Icons are cached by package name in MainActivity's shared LRU
                                // cache; only non-null icons are stored, so a failed lookup is
                                // tried again on the next bind.
                                if (MainActivity.drawableLruCache.get(packageName) == null) {
                                    icon = Util.getAppIcon(adapter.context, packageName);
                                    if (icon != null) {
                                        MainActivity.drawableLruCache.put(packageName, icon);
                                    }
                                } else {
                                    icon = MainActivity.drawableLruCache.get(packageName);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return null;
                        }
                    };

                    loadIconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vh);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            String downloadText = "";
            String uploadText = "";

            // The limits are strict: 2,621,440 bytes is above 1,048,576 and shows as 2.5MB; 1,536
            // shows as 2KB; exactly 1,024 is not above the KB limit and shows as 1024B.
            if (data.downloadBytes > 1024 * 1024) {
                downloadText = String.format("%.1fMB", data.downloadBytes / 1024.0 / 1024);
            } else if (data.downloadBytes > 1024) {
                downloadText = String.format("%.0fKB", data.downloadBytes / 1024.0);
            } else {
                downloadText = String.format("%.0fB", data.downloadBytes + 0.0);
            }

            if (data.uploadBytes > 1024 * 1024) {
                uploadText = String.format("%.1fMB", data.uploadBytes / 1024.0 / 1024);
            } else if (data.uploadBytes > 1024) {
                uploadText = String.format("%.0fKB", data.uploadBytes / 1024.0);
            } else {
                uploadText = String.format("%.0fB", data.uploadBytes + 0.0);
            }

            vh.downloadView.setText(downloadText);
            vh.uploadView.setText(uploadText);

            return rowView;
        }

        @Override
        public final int getCount() {
            // Reads the fragment's field on each call, so the count follows whatever list the scan
            // assigned last.
            if (usageList == null) {
                return 0;
            }
            return usageList.size();
        }

        /**
         * Gives the icon task a path to the fragment so it can check whether the activity is still
         * alive.
         */
        final BasicUsageFragment getUsageFragment() {
            return BasicUsageFragment.this;
        }
    }

    /**
     * Caches a row's child views plus the package that row currently shows; the icon task compares
     * against that package name before applying its result.
     */
    static final class UsageRowHolder {
        public TextView nameView;
        public TextView downloadView;
        public TextView uploadView;
        public ImageView iconView;

        public String packageName = "";

        public UsageRowHolder(View rv) {
            nameView = (TextView)rv.findViewById(R.id.tvName);
            downloadView = (TextView)rv.findViewById(R.id.tvDownload);
            uploadView = (TextView)rv.findViewById(R.id.tvUpload);

            iconView = (ImageView)rv.findViewById(R.id.image);
        }
    }
}
