/*
 * Lists running apps from a top-style command with their CPU share and memory, sorted by memory or
 * by CPU, and offers per-app actions from a popup menu. onCreateView fills topDataList
 * synchronously through getAndPreprocessTopCommand. From then on a Timer reloads it every 20
 * seconds, but only while the fragment is visible and not paused. sortTopData orders each new list
 * and then starts one MemoryLoadTask per row. Those tasks fill in PSS values, store them in
 * topDataCache for the next sort, and refresh the adapter in batches. The adapter reads the
 * topDataList field directly, so each swap shows up on the next notifyDataSetChanged.
 */
package info.selmevia.taskmanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A fragment whose state (list, cache, timer, flags) is shared by the timer thread, the AsyncTasks
 * and the UI callbacks below.
 */
public class
    CpuloadingFragment extends Fragment {
    /**
     * Read by the comparator in sortTopData: true orders by PSS descending, false orders by CPU
     * percent descending with PSS as the tie-breaker.
     */
    private boolean sortByMemory = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Set from getActivity in onCreateView; the popup actions, the permission callback and
     * MemoryLoadTask all use it.
     */
    Context context;
    private View rootView;
    private View headerView;
    ListView listView;
    private TextView emptyView;
    private SimpleDateFormat timeFormat;
    private Timer timer;
    TopListAdapter adapter;
    /**
     * Returns a fragment with an empty argument bundle, so nothing is passed in through arguments.
     */
    public static CpuloadingFragment newInstance() {
        CpuloadingFragment fragment = new CpuloadingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The top command runs here on the UI thread, before the adapter is built, so the first
        // draw already has rows.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_cpu_loading, container, false);
        // The header becomes list position 0, which is why the click handlers below subtract one
        // to reach a topDataList index.
        headerView = inflater.inflate(R.layout.cpu_loading_row_header, null);

        getAndPreprocessTopCommand(context);

        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        listView = (ListView) rootView.findViewById(R.id.lvTop);
        // The empty view is shown whenever the adapter count is 0, for example when the command
        // returned no rows.
        listView.setEmptyView(emptyView);

        /* list header */
        listView.addHeaderView(headerView);
        View footerView = LayoutInflater.from(context).inflate(R.layout.dummy_footer, null);
        // Passing false as isSelectable means taps on the footer never reach the item click
        // listener.
        listView.addFooterView(footerView, null, false);

        // The adapter is created after getAndPreprocessTopCommand has replaced topDataList, so its
        // superclass receives the filled list.
        adapter = new TopListAdapter(context, R.layout.cpu_loading_row);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A tap on the header row does nothing.
                if ((listView.getHeaderViewsCount() == 1) && (position == 0)) {
                    return;
                }
                PopupMenu popup = new PopupMenu(context, view);
                popup.inflate(R.menu.popup_apps);
                // The list the tapped row was drawn from; a refresh while the menu is open swaps in
                // another one.
                final List<TopData> tappedList = topDataList;

                // The extract item starts out visible. It is hidden below if Util reports that the
                // package can't be extracted, or if the SD directory isn't ready.
                MenuItem item = popup.getMenu().findItem(R.id.action_extract_apk);
                item.setVisible(true);

                if ((listView.getHeaderViewsCount() == 1) && (position != 0)) {
                    // Converts a list position to a topDataList index: with one header, position 3
                    // is index 2.
                    String pkname = topDataList.get(position - 1).pkname;
                    boolean canExtractApk = Util.canExtractApk(context, pkname);
                    if (!canExtractApk) {
                        item.setVisible(false);
                    }
                }

                if (!Util.IsAppSDDirectoryReady(true)) {
                    item.setVisible(false);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    // Returns false once the switch has run and true only when an exception was
                    // caught. Menu ids outside the four cases fall through and do nothing.
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // The same header offset is applied here, to the list of the tap.
                            int positionidx = position;
                            if (listView.getHeaderViewsCount() == 1) {
                                positionidx = position - 1;
                            }

                            final String pkname = tappedList.get(positionidx).pkname;

                            switch (item.getItemId()) {
                                case R.id.action_app_uninstall:
                                    Util.uninstallApp(context, pkname);
                                    break;

                                case R.id.action_app_force_close:
                                    Util.forceStop(context, pkname);
                                    break;

                                case R.id.action_app_info:
                                    Util.showAppInfo(context, pkname);
                                    break;

                                case R.id.action_extract_apk:
                                    if (context != null) {
                                        // If permission is missing, extraction waits for
                                        // onRequestPermissionsResult instead of running here.
                                        boolean hasPermission = PermissionUtil.hasPermissions(context, MainActivity.EXTRACT_APK_PERMISSIONS_REQUIRED);

                                        if (!hasPermission) {
                                            // remember the package so it can be extracted once permission is granted
                                            pendingExtractPkname = pkname;

                                            // Request code 1001 is the value
                                            // onRequestPermissionsResult checks to resume the
                                            // extraction.
                                            ActivityCompat.requestPermissions(
                                                    getActivity(),
                                                    MainActivity.EXTRACT_APK_PERMISSIONS_REQUIRED,
                                                    1001);
                                        } else {
                                            Util.extractApk(context, pkname);
                                        }
                                    }
                                    break;
                            }
                            return false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        return rootView;
    }

    /**
     * Mirrors the last value passed to setMenuVisibility; the timer task skips its work while this
     * is false.
     */
    boolean visible = false;

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        this.visible = visible;
    }

    /**
     * An empty string means no extraction is waiting. It is overwritten by each new request and
     * not cleared after use.
     */
    String pendingExtractPkname = "";

    boolean paused = false;

    @Override
    public void onPause() {
        // Set before the timer is cancelled, so a run that starts in between returns at its own
        // paused check.
        paused = true;

        stopTimer();

        super.onPause();

    }

    @Override
    public void onResume() {
        paused = false;

        // autoRefresh starts as true and is not changed anywhere shown, so every resume schedules
        // a refresh.
        if (autoRefresh) {
            timer = new Timer();
            // A new Timer is made on every resume because onPause cancels the old one. The first run
            // starts with no delay, and the task repeats every 20000 ms, which is 20 seconds.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The check happens on the Timer thread at the start of each run, so hidden or
                    // paused fragments don't spawn commands.
                    if (!visible || paused)
                        return;

                    Activity a = getActivity();
                    // Without a live activity there is no UI thread to post the result to, so the
                    // run is skipped.
                    if (a == null || a.isFinishing()) {
                        return;
                    }

                    // Runs the long command and sorts on the Timer thread. sortTopData also starts
                    // this list's memory tasks before the list is shown.
                    final ArrayList<TopData> tmpTopDataList = Util.execTopLongCommand();

                    sortTopData(tmpTopDataList);

                    try {
                        // The new list is sorted off the UI thread and swapped in on it, together
                        // with notifyDataSetChanged, so the adapter's count never changes unseen
                        // by the ListView.
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                topDataList = tmpTopDataList;
                                // A null result just leaves topDataList null, and getCount then
                                // reports 0 rows.
                                if (topDataList != null) {
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 20000);
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        stopTimer();

        super.onDestroy();
    }

    /**
     * Cancels and purges the timer and drops the reference, so the next onResume builds a fresh
     * Timer. Failures are only printed.
     */
    private void stopTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ////////////////////////////////////////////////////////  top

    List<TopData> topDataList = new ArrayList<>();

    /**
     * Keyed by package name and holds the last TopData whose memory was loaded. Hashtable methods
     * are synchronized, and MemoryLoadTask writes here from worker threads while sortTopData
     * reads.
     */
    private Hashtable<String, TopData> topDataCache = new Hashtable<>();

    /**
     * Counts finished memory loads for the current list; MemoryLoadTask.onPostExecute uses it to
     * decide when to refresh.
     */
    private int loadedCount = 0;

    private boolean autoRefresh = true;

    /**
     * Runs the short command on the calling thread, which is the UI thread from onCreateView, then
     * sorts and starts memory loads.
     */
    public void getAndPreprocessTopCommand(Context context) {
        topDataList = Util.execTopShortCommand();
        sortTopData(topDataList);
    }

    /**
     * Orders the given list in place and then starts its memory loads. An empty list is left
     * untouched, and loadedCount is not reset for it.
     */
    void sortTopData(List<TopData> tmpTopDataList) {
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("HH:mm");
        }

        if (tmpTopDataList.size() > 0) {
            for (int i = 0; i != tmpTopDataList.size(); i++) {
                TopData d = tmpTopDataList.get(i);

                // Memory is loaded asynchronously, and the sort below runs before the tasks start.
                // Copying the last known PSS and RAM text from the cache lets a memory sort use
                // the previous values instead of zero for rows that were seen before.
                if (topDataCache.containsKey(d.pkname)) {
                    TopData cd = topDataCache.get(d.pkname);
                    d.totalPssKB = cd.totalPssKB;
                    d.ram = cd.ram;
                }
            }

            // If the comparator throws, the exception is printed and the memory tasks below are
            // still started for every row.
            try {
                final CpuloadingFragment fragment = this;
                Collections.sort(tmpTopDataList, new Comparator() {
                    public int compare(Object o1, Object o2) {

                        TopData data1 = (TopData) o1;
                        TopData data2 = (TopData) o2;

                        // Memory mode: larger totalPssKB comes first, and equal values compare as
                        // 0. For example, 5000 KB sorts before 3000 KB.
                        if (fragment.sortByMemory) {
                            if (data1.totalPssKB == data2.totalPssKB) {
                                //
                            } else if (data1.totalPssKB > data2.totalPssKB) {
                                return -1;
                            } else {
                                return 1;
                            }

                            return 0;
                        } else {
                            // Identical CPU strings are tie-broken by PSS descending. Otherwise
                            // the "%" is stripped and the numbers are compared, so "12%" (12)
                            // sorts before "7%" (7).
                            if (data1.cpuPercent.equals(data2.cpuPercent)) {

                                if (data1.totalPssKB > data2.totalPssKB) {
                                    return -1;
                                } else if (data1.totalPssKB < data2.totalPssKB) {
                                    return 1;
                                } else {
                                    return 0;
                                }

                            }

                            // A value such as "1.5%" makes parseInt throw NumberFormatException,
                            // which ends the sort at the catch below.
                            int i1 = Integer.parseInt(data1.cpuPercent.replace("%", ""));
                            int i2 = Integer.parseInt(data2.cpuPercent.replace("%", ""));

                            if (i1 > i2) {
                                return -1;
                            } else if (i1 < i2) {
                                return 1;
                            }
                        }

                        return 0;
                    }

                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // One task per row, started after the sort so that none changes a sort key mid-sort.
            // Each one writes into its TopData and into topDataCache, and triggers a list refresh
            // in batches, counted from 0 for this list.
            loadedCount = 0;
            // execute() uses AsyncTask's default executor, unlike the icon tasks in getView, which
            // use THREAD_POOL_EXECUTOR.
            for (int i = 0; i != tmpTopDataList.size(); i++) {
                MemoryLoadTask t = new MemoryLoadTask(tmpTopDataList.get(i));
                t.execute();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1001) {

            FragmentActivity activity = getActivity();
            if (activity != null) {

                String promptPermissionStr = getString(R.string.extract_apk_require_permission);
                PermissionUtil.onRequestPermissionHandler4PhonePermission(
                        activity,
                        new Runnable() {
                            @Override
                            public void run() {
                                if (context != null && pendingExtractPkname != null && !pendingExtractPkname.equals("")) {
                                    Util.extractApk(context, pendingExtractPkname);
                                }
                            }
                        },
                        promptPermissionStr,
                        requestCode,
                        MainActivity.EXTRACT_APK_PERMISSIONS_REQUIRED
                );
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////// class

    final class TopListAdapter extends ArrayAdapter<TopData> {

        Context context;

        /**
         * Inflated for each new row view in getView; it is set to cpu_loading_row.
         */
        private int layoutRes;

        public TopListAdapter(Context context, int layoutRes) {
            // The superclass gets the list present at construction, while getView and getCount
            // read the topDataList field, so later reassignments are what the rows show.
            super(context, R.layout.cpu_loading_row, topDataList);
            this.context = context;
            this.layoutRes = R.layout.cpu_loading_row;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutRes, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final TopData d = topDataList.get(position);

            // The name shown is appname followed by downLevelPkname; the raw package name is used
            // when no app info is found.
            AppBasicInfo appBasicInfo = Util.getAppBasicInfoWithoutIcon(context, d.pkname);
            if (appBasicInfo != null) {
                holder.nameView.setText(appBasicInfo.appname + appBasicInfo.downLevelPkname);
            } else {
                holder.nameView.setText(d.pkname);
            }

            // Stored so the icon task can tell whether this row view has since been rebound to
            // another package.
            holder.pkname = d.pkname;

            String ram = "";
            if (d.totalPssKB >= 1024) {
                // Integer division: 1536 KB shows as "1MB", while 900 KB shows as "900KB".
                ram = (d.totalPssKB / 1024) + "MB";
            } else {
                ram = d.totalPssKB + "KB";
            }
            holder.memoryView.setText(ram);

            // Rows whose pcy is "fg" are drawn in black; every other value is drawn in gray.
            if (d.pcy.equals("fg")) {
                holder.nameView.setTextColor(Color.BLACK);
                holder.memoryView.setTextColor(Color.BLACK);
            } else {
                holder.nameView.setTextColor(Color.GRAY);
                holder.memoryView.setTextColor(Color.GRAY);
            }

            holder.cpuView.setText(d.cpuPercent);

            // The icon is loaded in the background only for apps with basic info; the others get
            // the launcher icon at once.
            if (appBasicInfo != null) {
                try {
                    final CpuloadingFragment.TopListAdapter adapter = this;
                    new AsyncTask() {
                        // These fields are filled in doInBackground and read in onPostExecute on
                        // the UI thread.
                        private Drawable drawable = null;
                        private String pkname = "";
                        private ViewHolder holder = null;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected Void doInBackground(Object[] params) {
                            try {
                                Activity a = adapter.getFragment().getActivity();
                                // Skips the load when the fragment no longer has a live activity;
                                // onPostExecute then finds holder null and changes nothing.
                                if (a == null || a.isFinishing())
                                    return null;

                                // params is the one-element ViewHolder array given to
                                // executeOnExecutor, and pkname is read from it at load time.
                                holder = ((ViewHolder[]) params)[0];
                                pkname = holder.pkname;

                                Drawable d = null;

                                // Icons are shared through MainActivity.drawableLruCache. A null
                                // icon is not stored, so it is fetched again the next time the row
                                // binds.
                                if (MainActivity.drawableLruCache.get(pkname) != null) {
                                    d = MainActivity.drawableLruCache.get(pkname);
                                } else {
                                    d = Util.getAppIcon(adapter.context, pkname);

                                    if (d != null) {
                                        MainActivity.drawableLruCache.put(pkname, d);
                                    }
                                }

                                drawable = d;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute((Void) o);

                            // only apply the icon if the row still shows the same package
                            if (holder != null && holder.pkname.equals(pkname)) {
                                if (drawable != null) {
                                    holder.icon.setImageDrawable(drawable);
                                    holder.icon.setVisibility(View.VISIBLE);
                                } else {
                                    // INVISIBLE keeps the icon's space in the layout so row text
                                    // stays aligned.
                                    holder.icon.setVisibility(View.INVISIBLE);
                                }
                            }

                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ViewHolder[]{holder});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                holder.icon.setImageResource(R.drawable.ic_launcher);
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // topDataList can be null after a refresh, and this reports an empty list in that
            // case.
            if (topDataList == null)
                return 0;

            return topDataList.size();
        }

        /**
         * Gives the anonymous icon task access to the enclosing fragment and its activity.
         */
        CpuloadingFragment getFragment() {
            return CpuloadingFragment.this;
        }
    }

    /**
     * Caches one row's child views. pkname is updated on every bind, and the icon task compares it
     * to detect a recycled row.
     */
    static final class ViewHolder {
        public ImageView icon;
        public TextView nameView;
        public TextView cpuView;
        public TextView memoryView;
        public String pkname = "";

        public ViewHolder(View v) {
            icon = (ImageView) v.findViewById(R.id.image);
            nameView = (TextView) v.findViewById(R.id.tvName);
            cpuView = (TextView) v.findViewById(R.id.tvCPU);
            memoryView = (TextView) v.findViewById(R.id.tvMemory);

        }

    }

    /**
     * Loads the memory for a single TopData off the UI thread and writes the result back into that
     * same object.
     */
    final class MemoryLoadTask extends AsyncTask {
        private final TopData data;
        private CpuloadingFragment fragment;
        /**
         * Copied from the row at construction and used for both the lookup and the check before
         * writing.
         */
        private int pid;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadMemoryInfo();
        }

        public MemoryLoadTask(TopData d) {
            this.fragment = CpuloadingFragment.this;
            pid = d.pid;
            data = d;
        }

        /**
         * Treats the value from Util.getMemoryByPid as KB with the same 1024 threshold as getView,
         * so 2048 becomes "2MB". It returns "" when an exception occurs.
         */
        private String loadMemoryInfo() {
            try {
                long totalPss = Util.getMemoryByPid(fragment.context, pid);
                String tmpram = "";
                if (totalPss >= 1024) {
                    tmpram = (totalPss / 1024) + "MB";
                } else {
                    tmpram = totalPss + "KB";
                }

                // Writes only while the row still carries the pid the task was created with.
                if (data.pid == pid) {
                    data.ram = tmpram;
                    data.totalPssKB = totalPss;
                }

                String key = data.pkname;
                // Stores the row object itself, so the next sortTopData copies these values into
                // the matching row of a new list. A later load for the same package replaces the
                // entry.
                fragment.topDataCache.put(key, data);

                return tmpram;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(Object o) {
            // onPostExecute runs on the UI thread, so every increment of loadedCount happens on
            // that one thread.
            fragment.loadedCount++;

            // Refreshes the list every tenth finished load and when the count reaches the list
            // size. For example, with 25 rows it refreshes at 10, 20 and 25. sortTopData sets
            // loadedCount back to 0 as it starts each list's loads.
            if ((fragment.loadedCount % 10 == 0 || fragment.loadedCount == fragment.topDataList.size())) {
                // The adapter is null until onCreateView creates it, and the refresh is skipped
                // until then.
                if (fragment.adapter != null) {
                    fragment.adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
