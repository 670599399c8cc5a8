/*
 * Lists timer entries grouped by process and state. onCreateView calls loadTimerData, which takes
 * the entries parsed by CpuInfoParser, merges entries whose processName and state match into one
 * entry with a count, and sorts the result by count. The ListView then shows uniqueTimerList
 * through TimerAdapter. Each row resolves the process name to an installed app's label and icon
 * where it can, and maps the state code to a text.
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TimerFragment extends Fragment {
    public static boolean bSupportTimer;
    private TimerAdapter adapter;
    /**
     * Raw parsed entries, replaced on each load.
     */
    private List<TimerData> timerList = new ArrayList<>();
    /**
     * Grouped and sorted entries shown by the adapter. The list is cleared and refilled on each
     * load, keeping the same object the adapter was built with.
     */
    private List<TimerData> uniqueTimerList = new ArrayList<>();
    private View rootView;
    private ListView listView;
    private TextView emptyView;
    private View headerView;

    private Context context;

    public static TimerFragment newInstance() {
        TimerFragment fragment = new TimerFragment();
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

        rootView = inflater.inflate(R.layout.fragment_timer, container, false);

        headerView = inflater.inflate(R.layout.timer_list_row_header, null);

        // prepare timer list
        loadTimerData();

        // try to set up ListView
        // Find the ListView resource.
        emptyView = rootView.findViewById(R.id.emptyView);
        listView = rootView.findViewById(R.id.lvTimer);

        listView.setEmptyView(emptyView);

        listView.addHeaderView(headerView);

        adapter = new TimerAdapter(context, R.layout.timer_list_row);
        listView.setAdapter(adapter);


        return rootView;
    }

    private void loadTimerData()
    {
        // Entries are grouped by TimerData.toString, which joins processName and state.
        timerList = CpuInfoParser.parseTimerData(CpuInfoParser.TIMER_COMMAND);

        // Maps each key to the first entry seen with it. A later duplicate only increments that
        // first entry's count, which starts at 1, so three entries for one process in one state
        // become a single entry with count 3.
        Hashtable distinctList = new Hashtable();

        for(int i = 0; i != timerList.size(); ++i) {
            TimerData data = timerList.get(i);

            if(!distinctList.containsKey(data.toString())) {
                distinctList.put(data.toString(), data);
            }
            else {
                TimerData dataInPart = (TimerData)distinctList.get(data.toString());
                dataInPart.count++;
            }
        }


        // Cleared before refilling so that a repeated call does not duplicate rows. The
        // Hashtable's iteration order is unspecified, so the sort below sets the final order.
        uniqueTimerList.clear();

        Set keys = distinctList.keySet();
        Iterator itr = keys.iterator();

        String key;
        while(itr.hasNext()) {
            key = (String)itr.next(); // Get key

            uniqueTimerList.add((TimerData) distinctList.get(key));
        }

        try {
            if (uniqueTimerList.size() > 0) {

                // sort it by count number in desc
                Comparator comparator = new Comparator() {
                    public int compare(Object o1, Object o2) {
                        TimerData p1 = (TimerData) o1;
                        TimerData p2 = (TimerData) o2;

                        if (p1.count < p2.count) {
                            return 1;
                        } else if (p1.count > p2.count) {
                            return -1;
                        } else {
                            return p1.label.compareTo(p2.label);
                        }
                    }

                };

                // Any exception during sorting is printed, and the list is shown as it stands.
                Collections.sort(uniqueTimerList, comparator);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps uniqueTimerList. getCount and getView read it through the fragment reference, and
     * getCount returns 0 if that field is null.
     */
    final class TimerAdapter extends ArrayAdapter<TimerData> {
        private int layoutRes;
        private Context context = null;
        private TimerFragment timerFragment;

        public TimerAdapter(Context context, int resource) {
            super(context, R.layout.timer_list_row, uniqueTimerList);
            timerFragment = TimerFragment.this;
            this.context = context;
            layoutRes = R.layout.timer_list_row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = View.inflate(getContext(), this.layoutRes, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final TimerData data = timerFragment.uniqueTimerList.get(position);

            holder.nameView.setText(data.processName);

            // A process name with a colon is split at the colon. For "com.example.app:remote" the
            // lookup uses "com.example.app" and " remote" is appended to the shown name; any part
            // after a second colon is dropped.
            String realPackageName = data.processName;
            String suffix = "";
            if (data.processName.contains(":")) {
                realPackageName = data.processName.split(":")[0];
                suffix = " " + data.processName.split(":")[1];
            }

            String displayText = realPackageName + suffix;

            // If the package resolves, its app label and icon replace the raw name; otherwise the
            // raw package name and the generic timer icon are shown.
            AppBasicInfo appInfo = Util.getAppBasicInfoWithoutIcon(context, realPackageName);

            if (appInfo != null) {
                holder.iconView.setImageDrawable(Util.getAppIcon(context, appInfo.pkname));
                displayText = appInfo.appname + suffix;
            } else {
                holder.iconView.setImageResource(R.drawable.ic_timer);
            }

            // A merged entry shows its count, so a name with count 3 reads "Name (3)"; a single
            // entry shows the name alone.
            if (data.count > 1) {
                holder.nameView.setText(displayText + " (" + data.count + ")");
            } else {
                holder.nameView.setText(displayText);
            }

            // Only the five listed state codes map to a text; any other state leaves the status
            // empty.
            String stateTxt = "";
            if (data.state.equals("S:00")) {
                stateTxt = context.getString(R.string.status_inactive);
            } else if (data.state.equals("S:01")) {
                stateTxt = context.getString(R.string.status_enqueued);
            } else if (data.state.equals("S:02")) {
                stateTxt = context.getString(R.string.status_callback);
            } else if (data.state.equals("S:04")) {
                stateTxt = context.getString(R.string.status_pending);
            } else if (data.state.equals("S:08")) {
                stateTxt = context.getString(R.string.status_migrate);
            }

            holder.statusView.setText(stateTxt);

            return convertView;
        }

        @Override
        public int getCount() {
            int size = 0;

            if (timerFragment.uniqueTimerList == null) {
                size = 0;
            } else {
                size = timerFragment.uniqueTimerList.size();
            }

            return size;
        }
    }

    /**
     * Caches the row's icon, name and status views, stored in the row tag.
     */
    static final class ViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView statusView;

        public ViewHolder(View convertView) {
            iconView = convertView.findViewById(R.id.image);
            nameView = convertView.findViewById(R.id.tvName);
            statusView = convertView.findViewById(R.id.tvStatus);
        }
    }
}
