/*
 * Shows device storage as one list: two or four summary rows for internal and external memory,
 * followed by installed apps ordered by APK file size, largest first. onCreateView puts the
 * summary rows into the static storageList and attaches an adapter that reads that field on every
 * call. loadAppStorageAsync runs only while the fragment's menu is visible; its task lists
 * installed apps on the UI thread, sizes and sorts them in getAppsStorageList on a worker thread,
 * then swaps in the combined list and refreshes the adapter. Each app row then fills in its name
 * and icon through its own background task, backed by the caches in MainActivity.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StorageFragment extends Fragment {
    private View rootView;
    private boolean menuVisible = false;
    private boolean loading = false;
    private View headerView;
    private ListView storageListView;
    private StorageListAdapter adapter;
    private TextView loadingView;
    private TextView emptyView;
    private PackageManager packageManager;
    /**
     * Static, so it is shared by every instance; a new load cancels whichever task was started
     * last, by any instance.
     */
    private static AsyncTask<Integer, Void, Void> loadTask;
    /**
     * Read by the adapter on every getView and getCount, so assigning a new list here is enough to
     * change what the list shows after notifyDataSetChanged.
     */
    public static List<StorageData> storageList;
    Context context;

    public static StorageFragment newInstance() {
        StorageFragment fragment = new StorageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_storage, container, false);

        headerView = inflater.inflate(R.layout.storage_list_row_header, null);
        loadingView = (TextView) rootView.findViewById(R.id.tvLoading);
        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        storageListView = (ListView) rootView.findViewById(R.id.lvStorage);
        storageListView.setEmptyView(emptyView);
        // With this header the click positions are one higher than storageList indexes; the click
        // listener subtracts it again.
        storageListView.addHeaderView(headerView);

        View footerView = LayoutInflater.from(context).inflate(R.layout.dummy_footer, null);
        storageListView.addFooterView(footerView, null, false);

        // The static list can outlive a previous view, so it is reused and cleared rather than
        // recreated each time.
        if (storageList == null) {
            storageList = new ArrayList<StorageData>();
        }
        storageList.clear();
        StorageData isd = new StorageData();
        isd.name = context.getString(R.string.internal_memory_total);
        isd.description = Util.getTotalInternalMemorySize();
        // The summary rows get descending sentinel sizes, each larger than any file length an app
        // row can hold.
        isd.totalSizeNum = Long.MAX_VALUE;

        StorageData isfd = new StorageData();
        isfd.name = context.getString(R.string.internal_memory_free);
        isfd.description = Util.getAvailableInternalMemorySize() + " / " + Util.getTotalInternalMemoryPercent();
        isfd.totalSizeNum = Long.MAX_VALUE - 1;

        StorageData esd = new StorageData();
        esd.name = context.getString(R.string.external_memory_total);
        esd.description = Util.getTotalExternalMemorySize() + " / " + Util.getTotalExternalMemoryPercent();
        esd.totalSizeNum = Long.MAX_VALUE - 2;

        StorageData esfd = new StorageData();
        esfd.name = context.getString(R.string.external_memory_free);
        esfd.description = Util.getAvailableExternalMemorySize();
        esfd.totalSizeNum = Long.MAX_VALUE - 3;

        storageList.add(isd);
        storageList.add(isfd);

        // The external rows are added only when external storage exists and is not the same
        // storage as internal, so the list holds either 2 or 4 summary rows at this point.
        if (Util.externalMemoryAvailable() && !Util.IsInternalExternalTheSame()) {
            storageList.add(esd);
            storageList.add(esfd);
        }

        // Only the launch of the task is timed, because the loading itself runs on another thread
        // after this call returns.
        long tt = System.currentTimeMillis();
        loadAppStorageAsync();
        Log.d("taskmgr", "*** storage load time: " + (System.currentTimeMillis() - tt) + "ms");

        adapter = new StorageListAdapter(context, R.layout.storage_list_row);

        storageListView.setAdapter(adapter);

        storageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> paret, View view, final int position, long id) {
                final String packageName;
                try {
                    // The position counts the header row, so with one header position 1 maps to
                    // storageList index 0.
                    int apos = position;
                    if (storageListView.getHeaderViewsCount() == 1) {
                        apos = position - 1;
                    }

                    packageName = storageList.get(apos).packageName;
                    // Rows with an empty package name are the rows getView draws as storage
                    // summary rows; they get no app menu.
                    if (packageName.equals("")) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // packageName is captured as final so the menu actions keep targeting the row that
                // was tapped.
                PopupMenu popupMenu = new PopupMenu(context, view);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            switch (item.getItemId()) {
                             case R.id.action_app_uninstall:
                                Util.uninstallApp(context, packageName);
                                break;

                             case R.id.action_app_info:
                                 Util.showAppInfo(context, packageName);
                                 break;

                             case R.id.action_app_force_close:
                                 Util.forceStop(context, packageName);
                                 break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return true;
                        }
                        return false;
                    }
                });

                popupMenu.inflate(R.menu.popup_apps);
                popupMenu.show();
            }
        });

        return rootView;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        menuVisible = visible;
        // Reloads only while the list still looks like a summary-only list (2 or 4 rows from
        // onCreateView); once apps have been added its size no longer matches, so showing the page
        // again does not reload.
        if (menuVisible && storageList != null && (storageList.size() == 2 || storageList.size() == 4 || storageList.size() == 6)) {
            Log.d("taskmgr", "***  menuVisible");
            loadAppStorageAsync();
        } else {
            // When the page is hidden, the loading label stays visible as long as the app rows
            // have not arrived yet.
            if (loadingView != null && storageList != null && (storageList.size() == 2 || storageList.size() == 4 || storageList.size() == 6)) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns null without a context or while the menu is hidden. Otherwise it
     * builds one row per app sized by its APK file, sorts the rows and puts the current summary
     * rows in front. It runs on the worker thread of the load task.
     */
    public ArrayList<StorageData> getAppsStorageList(List<ApplicationInfo> appInfoList) {
        if (context == null) {
            return null;
        }
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }

        ArrayList<StorageData> appsList = new ArrayList<StorageData>();
        if (menuVisible) {
            for (ApplicationInfo ai : appInfoList) {
                // File.length() gives 0 for a path that does not exist, so such apps sort to the
                // end.
                File apkFile = new File(ai.publicSourceDir);
                long apkSize = apkFile.length();
                StorageData storageData = new StorageData();

                storageData.packageName = ai.packageName;
                // Only the APK size is measured; cache and data sizes are shown as a dash, and
                // code size equals total size.
                storageData.cacheSize = "-";
                storageData.dataSize = "-";
                storageData.codeSize = Util.formatSize(apkSize);
                storageData.totalSizeNum = apkSize;
                storageData.totalSize = Util.formatSize(apkSize);
                appsList.add(storageData);
            }

            try {
                if (appsList.size() > 0) {
                    // Sorts by totalSizeNum in descending order. For example, apps of 5 MB, 20 MB
                    // and 1 MB come out as 20, 5, 1.
                    Collections.sort(appsList, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            StorageData p1 = (StorageData) o1;
                            StorageData p2 = (StorageData) o2;
                            if (p1.totalSizeNum < p2.totalSizeNum) {
                                return 1;
                            } else if (p1.totalSizeNum > p2.totalSizeNum) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each summary row is inserted at its own index, so they keep their order in front of
            // the apps. For example, [total, free] gives [total, free, apps…].
            for (int i = 0; i != storageList.size(); i++) {
                appsList.add(i, storageList.get(i));
            }
        } else {
            // Nothing to apply: the summary rows stay, so showing the page again loads the apps.
            return null;
        }

        return appsList;
    }

    /**
     * Starts at most one load at a time, and only when there is a context and the menu is visible.
     * Any earlier task that is still running is cancelled first.
     */
    private void loadAppStorageAsync() {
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
            // The previous task is cancelled with interrupt, so its onCancelled runs instead of
            // onPostExecute.
            if (loadTask != null && loadTask.isCancelled() == false) {
                loadTask.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Raised here on the UI thread, so a second request made before the worker thread
            // starts is turned away rather than cancelling this load.
            loading = true;
            loadTask = new AsyncTask<Integer, Void, Void>() {

                private List<ApplicationInfo> appInfoList;
                private ArrayList<StorageData> result;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (context != null) {
                        if (packageManager == null) {
                            packageManager = context.getPackageManager();
                        }
                        // Runs on the UI thread before the background step, so the app count can
                        // be shown in the loading label right away.
                        appInfoList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                        loadingView.setText(context.getString(R.string.loading_x_apps_info, appInfoList.size()));
                    }
                }

                @Override
                protected Void doInBackground(Integer... params) {
                    return delayAppStorageListLoad();
                }

                private Void delayAppStorageListLoad() {
                    try {
                        // The finally clears the flag raised at launch, even when sizing throws.
                        Log.d("taskmgr", "*** delayAppStorageListLoad...");

                        result = getAppsStorageList(appInfoList);

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        loading = false;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    try {
                        // Replacing the static list is what brings the app rows into view; the
                        // adapter reads storageList on each call. A load that gave no result keeps
                        // the rows shown.
                        if (result != null) {
                            storageList = result;
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        loadingView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        loading = false;
                    }
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    try {
                        // A cancelled load applies the result if the background step had already
                        // produced one, and it hides the loading label the same way a finished load
                        // does.
                        if (result != null) {
                            storageList = result;
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        loadingView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
        }
    }

    /**
     * Caches the row's views. packageName records which app the row shows now, so a late icon task
     * can tell that the row has since been reused.
     */
    static final class StorageRowHolder {
        public TextView nameView;
        public TextView descriptionView;
        public ImageView icon;
        public String packageName = "";

        public StorageRowHolder(View row) {
            icon = (ImageView) row.findViewById(R.id.image);
            nameView = (TextView) row.findViewById(R.id.tvName);
            descriptionView = (TextView) row.findViewById(R.id.tvDescription);
        }
    }

    final class StorageListAdapter extends ArrayAdapter<StorageData> {
        private int layoutId;
        Context context;

        StorageFragment getFragment() {
            return StorageFragment.this;
        }

        public StorageListAdapter(Context context, int layoutResourceId) {
            // The list given to ArrayAdapter is only the one present when it is built; getView and
            // getCount read the static storageList instead, so later reassignments take effect.
            // Rows always use storage_list_row.
            super(context, R.layout.storage_list_row, storageList);
            this.context = context;
            layoutId = R.layout.storage_list_row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StorageRowHolder holder = null;

            if(convertView == null)
            {
                convertView = View.inflate(getContext(), layoutId, null);
                holder = new StorageRowHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (StorageRowHolder)convertView.getTag();
            }

            // ListView wraps this adapter to account for the header and footer, so position here
            // is already a storageList index.
            StorageData storageData = storageList.get(position);

            holder.packageName = storageData.packageName;

            // An empty package name marks a summary row, which shows its name, its description and
            // the storage icon.
            if (storageData.packageName.equals("")) {
                holder.nameView.setText(storageData.name);
                holder.descriptionView.setText(storageData.description);
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(R.drawable.ic_action_sdcard);
            } else {
                if (storageData.name.equals("")) {
                    holder.nameView.setText(storageData.packageName);
                } else {
                    holder.nameView.setText(storageData.name);
                }
                holder.descriptionView.setText(storageData.totalSize);
                // The app icon stays hidden until the background task below has loaded it.
                holder.icon.setVisibility(View.INVISIBLE);

                if (holder.packageName != null && holder.packageName.equals("") == false) {
                    try {
                        final StorageListAdapter adp = this;
                        new AsyncTask<StorageRowHolder, Void, Void>() {
                            private StorageRowHolder holder = null;
                            private Drawable icon = null;
                            private AppBasicInfo appInfo = null;
                            private String packageName = "";

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            protected Void doInBackground(StorageRowHolder... params) {
                                return loadRowInfo(params);
                            }

                            // Fills appInfo and icon, looking up each one in MainActivity's caches
                            // first and storing newly loaded values there. If the activity is gone
                            // or finishing, it leaves holder null so onPostExecute does nothing.
                            private Void loadRowInfo(StorageRowHolder... params) {
                                try {
                                    if (adp.getFragment().getActivity() == null || adp.getFragment().getActivity().isFinishing()) {
                                        return null;
                                    }
                                    holder = params[0];
                                    packageName = holder.packageName;

                                    // check cache first, then populate cache
                                    if (MainActivity.appInfoCache.get(packageName) != null) {
                                        appInfo = MainActivity.appInfoCache.get(packageName);
                                    } else {
                                        appInfo = Util.getAppBasicInfoWithoutIcon(adp.context, holder.packageName);
                                        if (appInfo != null) {
                                            MainActivity.appInfoCache.put(packageName, appInfo);
                                        }
                                    }
                                    // check cache first, then populate cache
                                    if (appInfo != null) {
                                        if (MainActivity.drawableLruCache.get(packageName) != null) {
                                            icon = MainActivity.drawableLruCache.get(packageName);
                                        } else {
                                            icon = Util.getAppIcon(adp.context, appInfo.pkname);
                                            if (icon != null) {
                                                MainActivity.drawableLruCache.put(packageName, icon);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // The row may have been recycled for another app while this task
                                // ran; the result is applied only if the holder still shows the
                                // same package.
                                if (holder != null && appInfo != null && holder.packageName.equals(appInfo.pkname)) {
                                    if (appInfo.appname.equals("")) {
                                        holder.nameView.setText(appInfo.pkname);
                                    } else {
                                        holder.nameView.setText(appInfo.appname);
                                    }
                                    if (icon != null) {
                                        holder.icon.setImageDrawable(icon);
                                        holder.icon.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.icon.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
                    } catch(Exception e) {
                        e.printStackTrace();

                        AppBasicInfo appInfo = Util.getAppBasicInfoWithoutIcon(context, holder.packageName);
                        if (appInfo != null) {
                            holder.nameView.setText(appInfo.appname);
                            Drawable d = Util.getAppIcon(context, storageData.packageName);
                            holder.icon.setImageDrawable(d);
                            holder.icon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // Guards against a null list, which leaves the ListView with no rows.
            if (storageList == null) {
                return 0;
            } else {
                return storageList.size();
            }
        }
    }
}
