/*
 * Shows the currently held wakelocks in a list. onCreateView inflates the layout, starts a
 * WakelockLoader thread and attaches a WakelockAdapter. The loader later replaces wakelockList and
 * notifies the adapter on the UI thread. The adapter reads rows straight from the fragment's
 * wakelockList field, so that field is the state shared between the background load and the list.
 * Each row shows the owning app's name and icon, resolved from the uid, plus a localized label for
 * the lock type.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WakelockFragment extends Fragment {
    Context context;
    /**
     * Starts empty and non-null so the adapter can be built and counted before the loader
     * delivers; the loader replaces this reference rather than filling it.
     */
    List<WakelockData> wakelockList = new ArrayList<>();
    WakelockAdapter adapter;
    private TextView emptyView;
    private ListView listView;
    private View rootView;
    private View headerView;

    public WakelockFragment() {
    }

    public static WakelockFragment newInstance() {
        WakelockFragment fragment = new WakelockFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must be assigned before the thread starts below, since the loader passes
        // fragment.context to the parser; Thread.start makes this write visible to the new thread.
        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_wakelock, container, false);
        headerView = inflater.inflate(R.layout.wakelock_list_row_header, null);

        // Started before the adapter exists. The swap it posts with runOnUiThread from its own
        // thread cannot run until this method has returned on the UI thread, by which point
        // adapter is set; the loader still null-checks adapter.
        new Thread(new WakelockLoader(this)).start();


        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        listView = (ListView) rootView.findViewById(R.id.lvWakelock);
        listView.setEmptyView(emptyView);
        // With a header added, ListView wraps the adapter and getView receives positions already
        // shifted past the header, so position indexes wakelockList directly.
        listView.addHeaderView(headerView);

        LayoutInflater mInflater = LayoutInflater.from(context);
        View footerV = mInflater.inflate(R.layout.dummy_footer, null);
        // Passing false makes the footer unselectable.
        listView.addFooterView(footerV, null, false);

        adapter = new WakelockAdapter(context, R.layout.wakelock_list_row);
        listView.setAdapter(adapter);

        return rootView;
    }

    /**
     * Binds rows from the enclosing fragment's wakelockList field rather than the list given to
     * the superclass, so after the loader replaces that field, getCount and getView follow the new
     * list once notifyDataSetChanged is called.
     */
    final class WakelockAdapter extends ArrayAdapter<WakelockData> {
        private WakelockFragment fragment;
        private Context context;
        private int layoutRes;

        public WakelockAdapter(Context context, int layoutRes) {
            super(context, R.layout.wakelock_list_row, wakelockList);
            this.context = context;
            fragment = WakelockFragment.this;
            this.layoutRes = R.layout.wakelock_list_row;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Row views are recycled: a new row is inflated and its ViewHolder stored as the tag
            // only when no view is passed in.
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutRes, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            WakelockData wakelockData = fragment.wakelockList.get(position);

            // Overwrites tag with the package name resolved from the uid on every bind, so the
            // name shown below always comes from the uid.
            wakelockData.tag = Util.getPkname(context, wakelockData.uid);

            AppBasicInfo aap = Util.getAppBasicInfoWithoutIcon(context, wakelockData.tag);
            // If app info is found for that package, its label and icon are shown; otherwise the
            // raw tag and a generic lock icon.
            if (aap!=null) {
                viewHolder.name.setText(aap.appname);
                viewHolder.icon.setImageDrawable(Util.getAppIcon(context, aap.pkname));
            }else {
                viewHolder.name.setText(wakelockData.tag);
                viewHolder.icon.setImageResource(R.drawable.ic_action_lock);
            }

            // Names outside the four known lock types leave the type label blank.
            String type = "";
            if (wakelockData.name.equals("PARTIAL_WAKE_LOCK")) {
                type = context.getString(R.string.partial_wake_lock);
            }else if (wakelockData.name.equals("SCREEN_DIM_WAKE_LOCK")) {
                type = context.getString(R.string.dim_screen_lock);
            }else if (wakelockData.name.equals("SCREEN_BRIGHT_WAKE_LOCK")) {
                type = context.getString(R.string.bright_screen_lock);
            }else if (wakelockData.name.equals("FULL_WAKE_LOCK")) {
                type = context.getString(R.string.full_wake_lock);
            }
            viewHolder.type.setText(type);


            return convertView;
        }

        @Override
        public final int getCount() {
            // Reports zero rows if the field is ever set to null.
            if (fragment.wakelockList == null) {
                return 0;
            }

            return fragment.wakelockList.size();
        }

    }

    /**
     * Caches the three child views of a row so recycled rows are bound without repeated
     * findViewById lookups.
     */
    static final class ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView type;

        public ViewHolder(View aView) {
            icon = (ImageView) aView.findViewById(R.id.image);
            name = (TextView) aView.findViewById(R.id.tvName);
            type = (TextView) aView.findViewById(R.id.tvType);
        }
    }

    /**
     * Parses and sorts the active wakelocks off the UI thread, then hands the list to the fragment on
     * the UI thread.
     */
    static final class WakelockLoader implements Runnable {
        final WakelockFragment fragment;

        WakelockLoader(WakelockFragment wakelockfragment) {
            this.fragment = wakelockfragment;
        }

        @Override public final void run() {
            // getActivity is null once the fragment is detached; returning here leaves the list
            // empty.
            if ((fragment.getActivity() == null) || (fragment.getActivity().isFinishing())) {
                return;
            }

            // A new list, parsed and sorted here and put into the fragment on the UI thread; the
            // adapter reads it through the fragment.
            final List<WakelockData> wakelockList = WakeupSourceParser.parseActiveWakelockData(fragment.context);
            // An empty list skips sorting and is still posted below.
            if (wakelockList.size()>0) {
                try {
                    // Stronger lock types first, then ascending by uid
                    Collections.sort(wakelockList, new Comparator<WakelockData>() {
                        @Override
                        public int compare(WakelockData s1, WakelockData s2) {
                            // Names outside the four known types keep priority 0 and sort after
                            // all known ones. Example: FULL_WAKE_LOCK (4) comes before
                            // PARTIAL_WAKE_LOCK (1); two PARTIAL_WAKE_LOCK entries with uids 1000
                            // and 10050 keep 1000 first.
                            int s1Prio = 0;
                            int s2Prio = 0;
                            if (s1.name.equals("PARTIAL_WAKE_LOCK")) {
                                s1Prio = 1;
                            }else if (s1.name.equals("SCREEN_DIM_WAKE_LOCK")) {
                                s1Prio = 2;
                            }else if (s1.name.equals("SCREEN_BRIGHT_WAKE_LOCK")) {
                                s1Prio = 3;
                            }else if (s1.name.equals("FULL_WAKE_LOCK")) {
                                s1Prio = 4;
                            }

                            if (s2.name.equals("PARTIAL_WAKE_LOCK")) {
                                s2Prio = 1;
                            }else if (s2.name.equals("SCREEN_DIM_WAKE_LOCK")) {
                                s2Prio = 2;
                            }else if (s2.name.equals("SCREEN_BRIGHT_WAKE_LOCK")) {
                                s2Prio = 3;
                            }else if (s2.name.equals("FULL_WAKE_LOCK")) {
                                s2Prio = 4;
                            }

                            if (s1Prio > s2Prio) {
                                return -1;
                            }else if (s1Prio < s2Prio) {
                                return 1;
                            }

                            if (s1.uid > s2.uid) {
                                return 1;
                            }else if (s1.uid < s2.uid) {
                                return -1;
                            }

                            return 0;
                        }
                    });
                } catch (Exception e) {
                    // A failed sort is only logged, and the list is posted in whatever order it
                    // then has.
                    e.printStackTrace();
                }
            }

            // Checked again because parsing and sorting take time, during which the activity may
            // have finished or the fragment been detached.
            if ((fragment.getActivity() == null) || (fragment.getActivity().isFinishing())) {
                return;
            }

            try {
                // The swap and notifyDataSetChanged run on the UI thread, which owns the ListView, so
                // the adapter's count never changes unseen by it.
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.wakelockList = wakelockList;
                        if (fragment.adapter != null) {
                            fragment.adapter.notifyDataSetChanged();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
