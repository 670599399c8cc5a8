/*
 * Builds a list of readable temperature sensors and shows them with live readings. On the first
 * onCreateView, sensor paths from Util are filtered and converted into ThermalData entries in
 * thermalList; later calls reuse the filled list. An AsyncTask then rereads every path every three
 * seconds on a background thread and builds a fresh list. On the UI thread it swaps that list into
 * thermalList and notifies the ThermalAdapter. The adapter reads fragment.thermalList directly for
 * both the count and the rows, so the swap is what the ListView shows.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ThermalFragment extends Fragment {
    ThermalAdapter adapter;
    /**
     * Replaced as a whole by the refresh task rather than edited in place, so any holder of an old
     * reference keeps seeing the old values.
     */
    List<ThermalData> thermalList = new ArrayList<>();
    private String degreeSymbol = "";
    private View rootView;
    private ListView listView;
    private TextView emptyView;
    private View headerView;

    private Context context;

    public static ThermalFragment newInstance() {
        ThermalFragment fragment = new ThermalFragment();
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
        // The context comes from getActivity, so the view must be created while the fragment is
        // attached. The degree symbol is cached for the row text.
        degreeSymbol = context.getString(R.string.degree_symbol);

        rootView = inflater.inflate(R.layout.fragment_thermal, container, false);

        // Inflated without a parent, so the header's root layout parameters are taken from the
        // ListView instead.
        headerView = inflater.inflate(R.layout.thermal_list_row_header, null);

        // prepare thermal list
        if (thermalList.size() == 0) {
            // Runs only while thermalList is empty, so a view recreated for the same fragment
            // instance keeps the sensors found the first time.
            ArrayList<CPUTempFileData> list = Util.getThermalPathList();

            ArrayList<CPUTempFileData> newList = new ArrayList<>();
            // Used as a set of sensor names: the first accepted path with a given name is kept,
            // and later paths with that name are skipped.
            Hashtable sameName = new Hashtable();

            // A path is dropped if its name was already taken, if the file is missing or
            // unreadable, or if the parsed reading is -99999 or negative. The name is recorded
            // only after a path passes, so a failed path does not block a later path with the same
            // name.
            for (int i = 0; i != list.size(); i++) {
                CPUTempFileData cTempData = list.get(i);

                String thermalPathName = Util.getThermalPathName(cTempData.path);

                if (sameName.containsKey(thermalPathName)) {
                    continue;
                }

                File tempFile = new File(cTempData.path);
                if (!tempFile.exists()) {
                    continue;
                }

                if (!tempFile.canRead()) {
                    continue;
                }

                int temp = Util.parseCPUTempByPath(cTempData.path);
                if (temp == -99999 ||
                        temp < 0) {
                    continue;
                }

                // convert Celsius to Fahrenheit
                if (!PrefsUtil.bTempC) {
                    // Integer arithmetic rounds down: 37 gives 9*37=333, then 333/5=66, then plus
                    // 32 is 98.
                    temp = 9 * temp / 5 + 32;
                }

                // The reading is stored on the CPUTempFileData from Util's list before that object
                // is copied into a ThermalData below.
                cTempData.temp = temp;

                newList.add(cTempData);

                sameName.put(thermalPathName, true);
            }

            for (int i = 0; i != newList.size(); ++i) {
                CPUTempFileData data = newList.get(i);

                ThermalData thermalData = new ThermalData();
                thermalData.bExist = data.bExist;
                thermalData.path = data.path;
                // type is recomputed from the path with the same helper used for deduplication, so
                // the names in the list are distinct.
                thermalData.type = Util.getThermalPathName(thermalData.path);
                thermalData.requireConvert = data.requireConvert;
                thermalData.temp = data.temp;
                thermalList.add(thermalData);
            }
        }



        // try to set up ListView
        // Find the ListView resource.
        emptyView = rootView.findViewById(R.id.emptyView);
        listView = rootView.findViewById(R.id.lvThermal);

        listView.setEmptyView(emptyView);

        // The header takes ListView position 0. The ListView wraps the adapter, so getView still
        // receives positions counted from the first data row.
        listView.addHeaderView(headerView);

        View footerView = LayoutInflater.from(context).inflate(R.layout.dummy_footer, null);
        // The footer is added as not selectable and carries no data.
        listView.addFooterView(footerView, null, false);

        // The adapter is created after thermalList is filled, so the first layout already shows
        // the initial readings.
        adapter = new ThermalAdapter(context, R.layout.thermal_list_row);
        listView.setAdapter(adapter);

        // refresh temperatures in the background every 3 seconds
        new AsyncTask()
        {
            private ThermalFragment fragment;
            private List<ThermalData> newDataList;

            {
                // The fragment reference is captured once so the task can test getActivity on it
                // and replace its list.
                newDataList = new ArrayList<ThermalData>();
                fragment = ThermalFragment.this;
            }

            public final Object doInBackground(Object[] params)
            {
                return this.refreshTemperatures();
            }

            public final void onCancelled(Object result)
            {
                super.onCancelled((Void) result);
            }

            public final void onPostExecute(Object result)
            {
                super.onPostExecute((Void) result);
            }

            public final void onProgressUpdate(Object[] values)
            {
                super.onProgressUpdate((Void[]) values);

                // Runs on the UI thread after each publishProgress, so the list swap and
                // notifyDataSetChanged do not run at the same time as getView.
                fragment.thermalList = this.newDataList;

                if(fragment.adapter != null)
                {
                    fragment.adapter.notifyDataSetChanged();
                }
            }

            private Void refreshTemperatures()
            {
                // Loops for as long as the fragment has an activity. Once getActivity returns
                // null, the loop ends and the task finishes with a null result.
                while(fragment.getActivity() != null)
                {
                    try
                    {
                        Thread.sleep(3000L);

                        // Each pass copies every entry into new objects, so readings are updated
                        // off the UI thread without touching the list the adapter is showing.
                        newDataList = new ArrayList<ThermalData>();

                        for(int i = 0; i != fragment.thermalList.size(); i++)
                        {
                            ThermalData data = fragment.thermalList.get(i);

                            ThermalData newData = new ThermalData();
                            newData.type = data.type;
                            newData.requireConvert = data.requireConvert;
                            newData.path = data.path;
                            newData.bExist = data.bExist;
                            newData.temp = data.temp;

                            newDataList.add(newData);
                        }

                        // update temperature
                        for(int i = 0; i != newDataList.size(); i++)
                        {
                            ThermalData data = newDataList.get(i);

                            // Each path is reread on every pass. The unit is taken from
                            // PrefsUtil.bTempC at this moment, so a changed preference applies
                            // from the next pass.
                            int temp = Util.parseCPUTempByPath(data.path);

                            // convert Celsius to Fahrenheit
                            if (!PrefsUtil.bTempC) {
                                temp = 9 * temp / 5 + 32;
                            }

                            data.temp = temp;
                        }

                        // Hands the new list to onProgressUpdate on the UI thread. No progress
                        // values are passed because newDataList carries the data.
                        this.publishProgress(new Void[0]);
                    } catch (InterruptedException ie) {
                        // An interrupted sleep is only printed, and the loop goes on to its next
                        // check of getActivity.
                        ie.printStackTrace();
                    }
                }

                return null;
            }

            protected void onPreExecute()
            {
                super.onPreExecute();
            }
        }.execute(0);

        return rootView;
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
     * Built over the fragment's list, but getCount and getView read fragment.thermalList, so the
     * adapter follows the list the refresh task swaps in. getCount returns 0 when that field is
     * null.
     */
    final class ThermalAdapter extends ArrayAdapter<ThermalData> {
        private int layoutRes = R.layout.thermal_list_row;
        private ThermalFragment fragment;


        public ThermalAdapter(Context context, int resource) {
            super(context, R.layout.thermal_list_row, thermalList);

            fragment = ThermalFragment.this;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
            // a row is first inflated.
            if (convertView == null) {
                convertView = View.inflate(getContext(), this.layoutRes, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ThermalData data = fragment.thermalList.get(position);

            holder.nameView.setText(data.type);

            // Only the exact name "battery" gets the battery icon. Every other name, including
            // null, gets the chip icon, and both icons are tinted grey.
            if(data.type != null &&
                    data.type.equals("battery")) {
                holder.iconView.setImageResource(R.drawable.ic_action_battery);
            }
            else {
                holder.iconView.setImageResource(R.drawable.ic_chip);
            }

            holder.iconView.setColorFilter(Color.GRAY);

            String tempString = "";

            // The unit letter is chosen from PrefsUtil.bTempC when the row is drawn. For example,
            // a temp of 42 gives 42, a space, the degree symbol and C.
            if (PrefsUtil.bTempC) {
                tempString = data.temp + " " + degreeSymbol + "C";
            } else {
                tempString = data.temp + " " + degreeSymbol + "F";
            }

            holder.temperatureView.setText(tempString);


            return convertView;
        }

        @Override
        public final int getCount() {
            int size = 0;

            if (fragment.thermalList == null) {
                size = 0;
            } else {
                size = fragment.thermalList.size();
            }

            return size;
        }
    }

    /**
     * Holds the three views of a row, found once per inflated row.
     */
    static final class ViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView temperatureView;

        public ViewHolder(View convertView) {
            nameView = convertView.findViewById(R.id.tvName);
            temperatureView = convertView.findViewById(R.id.tvTemperature);
            iconView = convertView.findViewById(R.id.image);
        }
    }
}
