/*
 * Shows the running processes reported by a top command in a list that refreshes every two
 * seconds. Each row shows its memory (PSS), measured per process in background tasks, and tapping
 * a row opens a menu for app info, force stop or uninstall. Each refresh builds a new row list,
 * copies the last measured memory per package from topDataByPkg, sorts by it, then starts one
 * MemoryLoadTask per row; those tasks write fresh figures back into their rows and into
 * topDataByPkg, redrawing in batches. The adapter reads the static topData directly, so assigning
 * topData and calling notifyDataSetChanged is how new data reaches the screen. Row icons load on a
 * thread pool and are kept in MainActivity.drawableLruCache.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class MemoryFragment extends Fragment {
    private View headerView;
    private TextView emptyText;
    private View rootView;

    private static SimpleDateFormat dateFormat;

    Context context;
    ListView listView;
    /**
     * Static and replaced wholesale, on the UI thread, on every refresh; a pending MemoryLoadTask
     * writes into its own row of whichever list that row is in.
     */
    static List<TopData> topData;
    /**
     * Maps a package name to the row whose PSS was last measured for it; MemoryLoadTask fills it,
     * and the next prepared list reads it, so new rows start with the previous figures instead of
     * waiting for a fresh measurement.
     */
    private Hashtable<String, TopData> topDataByPkg = new Hashtable<String, TopData>();
    TopDataAdapter adapter;
    /**
     * Incremented in MemoryLoadTask.onPostExecute on the UI thread and reset by
     * getAndPreprocessTopCommand, which the polling thread also calls.
     */
    private int loadedCount = 0;

    public MemoryFragment() {}
    public static MemoryFragment newInstance() {
        MemoryFragment fragment = new MemoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_memory, container, false);
        headerView = inflater.inflate(R.layout.memory_row_header, null);
        // Filled before the adapter is built, because the adapter's constructor hands topData to
        // ArrayAdapter; this first call runs top on the UI thread.
        topData = getAndPreprocessTopCommand(this.context);
        emptyText = (TextView) rootView.findViewById(R.id.emptyView);
        listView = (ListView) rootView.findViewById(R.id.lvMain);
        listView.setEmptyView(emptyText);
        // The header shifts every ListView position by one, which the click handler below undoes
        // before indexing the data.
        listView.addHeaderView(headerView);
        View footerView = LayoutInflater.from(context).inflate(R.layout.dummy_footer, null);
        // Passed with no data and as not selectable, so taps on the footer do nothing.
        listView.addFooterView( footerView, null, false );
        adapter = new TopDataAdapter(this.context, R.layout.memory_row);
        listView.setAdapter(adapter);
        // Starts the polling thread, which stops only once the activity is gone or finishing.
        updateProcessStat();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id){
                // The list the tapped row was drawn from; a refresh while the menu is open swaps in
                // another one.
                final List<TopData> tappedData = topData;
                PopupMenu popup = new PopupMenu(MemoryFragment.this.context, view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Position 0 is the header row, which has no data behind it.
                        if (position==0) return false;
                        try {
                            int poisition2 = position;
                            // ListView positions count the header, so one is subtracted to index
                            // the data list; a tap on position 3 reads tappedData.get(2).
                            if (listView.getHeaderViewsCount()==1) {
                                poisition2 = poisition2-1;
                            }
                            // An index out of range lands in the catch below and returns true.
                            String pkname = tappedData.get(poisition2).pkname;
                            switch (item.getItemId()) {
                                case R.id.action_app_info:
                                    Util.showAppInfo(MemoryFragment.this.context, pkname);
                                    break;
                                case R.id.action_app_force_close:
                                    Util.forceStop(MemoryFragment.this.context, pkname);
                                    break;
                                case R.id.action_app_uninstall:
                                    Util.uninstallApp(MemoryFragment.this.context, pkname);
                                    break;
                            }
                            return false;
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });

                popup.inflate(R.menu.popup_apps);
                popup.show();
            }
        });
        return rootView;
    }

    /**
     * Polls every 2 seconds until the activity is gone or finishing; each pass builds a new list
     * and puts it into topData, with a redraw, on the UI thread.
     */
    public void updateProcessStat() {
        // get top command output
        // parse for memory usage by pid

        new Thread(){
            @Override public void run(){
                super.run();
                while (true) {
                    try {
                        // An interrupt is only logged; the loop goes on, and the activity check
                        // below is what ends the thread.
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Checked after every sleep, so the thread ends within about two seconds of
                    // the activity going away.
                    final FragmentActivity runOnUiThreadActivity = getActivity();
                    if (runOnUiThreadActivity == null || runOnUiThreadActivity.isFinishing()) {
                        return;
                    }
                    // Runs on this background thread; the adapter keeps drawing the list in topData
                    // until the UI thread swaps this one in and notifies it.
                    final List<TopData> list = getAndPreprocessTopCommand(MemoryFragment.this.context);
                    runOnUiThreadActivity.runOnUiThread(new Runnable() {
                        public void run(){
                            // Assigned on the UI thread, where getCount and getView also run, so
                            // both see the same list between notifications.
                            topData = list;
                            if (adapter !=null) adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }.start();

    }

    /**
     * Returns top's rows with cached memory figures copied by package, sorted by the copied
     * values, and starts one MemoryLoadTask per row; the caller puts the list into topData.
     */
    public List<TopData> getAndPreprocessTopCommand(Context context) {
        // Runs top and parses each process into a TopData row; the rest of this method annotates
        // and orders that list in place.
        List<TopData> list = Util.execTopShortCommand();

        if (dateFormat == null) dateFormat = new SimpleDateFormat("HH:mm");

        // An empty result is returned as is, with no sort and no tasks started.
        if (list.size() > 0) {
            // get memory
            for (int i = 0; i != list.size(); i++) {
                TopData data = list.get(i);
                // A package measured at 51200 KB in the last round starts its new row at 51200 KB,
                // so it sorts near the top at once; other rows keep whatever the top parsing gave
                // them.
                if (topDataByPkg.containsKey(data.pkname)) {
                    TopData oldData = topDataByPkg.get(data.pkname);
                    data.totalPssKB = oldData.totalPssKB;
                    data.ram = oldData.ram;
                }
            }

            // sort by memory, largest first
            try {
                // Equal totalPssKB values return 0, and Collections.sort is stable, so tied rows
                // keep the order top produced them in.
                Collections.sort(list, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        TopData d1 = (TopData)o1;
                        TopData d2 = (TopData)o2;
                        if (d1.totalPssKB == d2.totalPssKB) {
                            return 0;
                        }
                        else if (d1.totalPssKB > d2.totalPssKB) {
                            return -1;
                        }
                        else {
                            return 1;
                        }
                    }
                });
            }
            catch (Exception e) {
                // A failing sort is logged and the list is returned in whatever order it was left.
                e.printStackTrace();
            }

            // Each task captures its row, wherever the sort has put it; started after the sort,
            // none changes a sort key mid-sort. Finished tasks are counted from 0 for this list.
            loadedCount = 0;
            for (int i = 0; i != list.size(); i++) {
                new MemoryLoadTask(list.get(i)).execute();
            }
        }
        return list;
    }

    /**
     * Draws rows from the static topData rather than the list handed to ArrayAdapter, so getCount
     * and getView both follow the latest swap; the layout argument is ignored in favour of
     * R.layout.memory_row.
     */
    final class TopDataAdapter extends ArrayAdapter<TopData> {

        Context context;
        private int layoutRes;
        public TopDataAdapter(Context context, int layoutRes) {
            super(context, R.layout.memory_row, topData);
            this.context = context;
            this.layoutRes = R.layout.memory_row;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder row;
            // Views are recycled with their ViewHolder stored in the tag, so a reused row may
            // still have an icon task pending for the package it showed before.
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutRes, null);
                row = new ViewHolder(convertView);
                convertView.setTag(row);
            }
            else {
                row = (ViewHolder) convertView.getTag();
            }

            TopData data = topData.get(position);
            // When the lookup returns null, the raw package name is used for the holder and the
            // label, and the unknown icon is set below with no background task.
            AppBasicInfo app = Util.getAppBasicInfoWithoutIcon(this.context, data.pkname);
            if (app !=null) {
                row.pkname = app.pkname;
            }
            else {
                row.pkname = data.pkname;
            }
            if (app !=null) {
                row.nameView.setText(app.appname + app.downLevelPkname);
            }
            else {
                row.nameView.setText(data.pkname);
            }
            // Integer division: 2560 KB shows as 2MB, 1023 KB as 1023KB.
            if (data.totalPssKB >= 1024) {
                row.memoryView.setText((data.totalPssKB / 1024) + "MB");
            }
            else {
                row.memoryView.setText(data.totalPssKB + "KB");
            }
            // Rows whose pcy is fg are drawn black, any other value gray.
            if (data.pcy.equals("fg")) {
                row.nameView.setTextColor(Color.BLACK);
                row.memoryView.setTextColor(Color.BLACK);
            }
            else {
                row.nameView.setTextColor(Color.GRAY);
                row.memoryView.setTextColor(Color.GRAY);
            }
            row.cpuView.setText(data.cpuPercent);

            row.memoryView.setTag(data.pid);
            row.threadView.setText("" + data.thread);

            if (app !=null) {
                try {
                    final TopDataAdapter adapter = this; // assign it to a variable so we can access it from inner anonymous class
                    new AsyncTask() {
                        // anonymous inner class
                        private Drawable icon = null;
                        private String pkname = "";
                        private ViewHolder holder = null;

                        @Override
                        protected Object doInBackground(Object[] arg0) {
                            // background thread
                            return loadIcon((ViewHolder) arg0[0]);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            // back to the UI thread
                            super.onPostExecute((Void) result);
                            // holder stays null when loadIcon returned early because the activity
                            // was gone.
                            if (holder == null) return;
                            // The holder may have been reused for another package while the icon
                            // loaded; the icon is applied only if the holder still shows the
                            // package read when the task started.
                            if (holder.pkname.equals(pkname)) {
                                if (icon != null) {
                                    holder.iconView.setImageDrawable(icon);
                                    holder.iconView.setVisibility(View.VISIBLE);
                                }
                                else {
                                    // INVISIBLE rather than GONE, so a row without an icon keeps
                                    // the same layout as the others.
                                    holder.iconView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }

                        @Override
                        protected void onPreExecute() {
                            // before going to background thread
                            super.onPreExecute();
                        }

                        private Void loadIcon(ViewHolder... arg0) {
                            try {
                                FragmentActivity activity = getActivity();
                                if (activity == null || activity.isFinishing()) {
                                    return null;
                                }

                                // holder and pkname are captured here on the background thread and
                                // read back in onPostExecute.
                                holder = arg0[0];
                                pkname = holder.pkname;
                                // A null icon is never cached, so a package without one is looked
                                // up again on every draw.
                                if (MainActivity.drawableLruCache.get(pkname) != null) {
                                    icon = MainActivity.drawableLruCache.get(pkname);
                                } else {
                                    icon = Util.getAppIcon(adapter.context, pkname);
                                    if (icon != null) {
                                        MainActivity.drawableLruCache.put(pkname, icon);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, row);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                row.iconView.setImageResource(R.drawable.ic_unknown);
            }
            return convertView;
        }

        @Override
        public int getCount() {
            // Covers the case where topData has not been assigned yet.
            if (topData ==null) return 0;
            return topData.size();
        }
    }

    /**
     * Holds a row's child views, looked up once per inflated row, plus the package the row
     * currently shows, which icon tasks compare against.
     */
    static final class ViewHolder {

        public String pkname = "";
        public TextView nameView, cpuView, memoryView, threadView;
        public TextView appVersionView;
        public ImageView iconView;

        public ViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.tvName);
            cpuView = (TextView) view.findViewById(R.id.tvCPU);
            memoryView = (TextView) view.findViewById(R.id.tvMemory);
            threadView = (TextView) view.findViewById(R.id.tvThread);
            appVersionView = (TextView) view.findViewById(R.id.tvNetwork);
            iconView = (ImageView) view.findViewById(R.id.image);
        }
    };

    /**
     * Measures one process's PSS in the background and writes it into the row it was made for.
     */
    final class MemoryLoadTask extends android.os.AsyncTask {
        private MemoryFragment outer;

        private TopData data;
        /**
         * Copied from the row at construction; loadMemory compares it with the row's pid before
         * writing.
         */
        private int pid;

        public MemoryLoadTask(TopData data) {
            this.outer = MemoryFragment.this;
            this.data = data;
            this.pid = data.pid;
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            // background thread
            return loadMemory();
        }

        @Override
        protected void onPostExecute(Object result) {
            // back to the UI thread
            outer.loadedCount++;
            // Redraws every 10th finished task and when the count reaches the list size;
            // getAndPreprocessTopCommand sets loadedCount back to 0 for each list.
            if (outer.loadedCount%10==0 || outer.loadedCount==topData.size()) {
                // With a 25-row list, redraws come after 10, 20 and 25 finished tasks.
                if (outer.adapter != null) outer.adapter.notifyDataSetChanged();
            }
        }

        private String loadMemory() {
            try {
                // Runs on the background thread; an exception here is logged and the task returns
                // an empty string without touching the row or the cache.
                long totalPssKB = Util.getMemoryByPid(this.outer.context, this.pid);
                String mem = "";
                if (totalPssKB >= 1024) {
                    mem = (totalPssKB / 1024) + "MB";
                }
                else {
                    mem = totalPssKB + "KB";
                }
                // Only the row captured at construction is updated. The pid was read from it at
                // the same time.
                if (data.pid == this.pid) {
                    data.ram = mem;
                    data.totalPssKB = totalPssKB;
                }

                String pkname = data.pkname;
                // The cache is keyed by package, so a later row for the same package replaces the
                // earlier entry.
                outer.topDataByPkg.put(pkname, data);

                return mem;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }
}
