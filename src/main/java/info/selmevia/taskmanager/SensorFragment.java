/*
 * Lists the device's sensors in a ListView with type name, power draw, model name and vendor.
 * onCreateView inflates the header, then loadSensors asks SensorManager for every sensor, builds
 * sorted SensorData rows and sets noPower. That flag relabels the header's power column and blanks
 * each row's power text. SensorListAdapter reads the fragment's sensorList and noPower directly,
 * so loadSensors must run before the adapter is created.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SensorFragment extends Fragment {

    private Context context;

    private View rootView;
    private TextView emptyView;
    private ListView listView;
    private View headerView;
    private SensorListAdapter adapter;
    /**
     * Shared with SensorListAdapter; onCreateView replaces it before the adapter is built.
     */
    private List<SensorData> sensorList = new ArrayList<SensorData>();
    private SensorManager sensorManager;
    private LocationManager locationManager;
    /**
     * Stays true while no sensor reports power above zero; reset at the start of each loadSensors.
     */
    private boolean noPower = true;

    public static SensorFragment newInstance() {

        SensorFragment frag = new SensorFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {



        // loadSensors needs this context to reach system services.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_sensor, container, false);

        // Inflated before loadSensors, which may change its tvPower label.
        headerView = inflater.inflate(R.layout.sensor_list_row_header, null);

        // Must run before the adapter is constructed, which binds to the list held at that moment.
        sensorList = loadSensors();


        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        listView = (ListView) rootView.findViewById(R.id.lvSensor);

        // The empty view appears when the adapter has no rows.
        listView.setEmptyView(emptyView);


        // The header is added before setAdapter, which older ListView versions require.
        listView.addHeaderView(headerView);

        // add a dummy footer
        View v = LayoutInflater.from(context).inflate(R.layout.dummy_footer, null);
        // Passing false makes the footer unselectable.
        listView.addFooterView(v, null, false);


        // The row layout is fixed to sensor_list_row inside the adapter, whatever id is passed
        // here.
        adapter = new SensorListAdapter(context, R.layout.sensor_list_row);
        listView.setAdapter(adapter);


        return rootView;
    }

    private List<SensorData> loadSensors() {
        List<SensorData> sensorList = new ArrayList<SensorData>();

        // Fetched on the first call and reused afterwards.
        if (sensorManager == null)
            sensorManager = (SensorManager) this.context
                    .getSystemService(Context.SENSOR_SERVICE);

        if (locationManager == null)
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);

        noPower = true;
        // TYPE_ALL returns every sensor the device reports.
        @SuppressWarnings("deprecation")
        List<Sensor> sensors = sensorManager
                .getSensorList(Sensor.TYPE_ALL);

        for (int index = 0; index < sensors.size(); index++) {
            Sensor sensor = sensors.get(index);
            SensorData sensorData = new SensorData();


            // Rows whose helper returns an empty type name are skipped below.
            sensorData.name = EightboxFragment.getSensorTypeName4Power(context, sensor.getType());
            // Uses the default locale, so power 0.5 becomes "0.500mA", or "0,500mA" where the
            // comma is the decimal mark.
            sensorData.power = String.format("%.3f", sensor.getPower()) + "mA";
            sensorData.powerNum = sensor.getPower();

            sensorData.vendor = sensor.getVendor();
            sensorData.sensorName = sensor.getName();

            if (!sensorData.name.equals(""))
                sensorList.add(sensorData);

            // Any sensor with positive power clears noPower, even one skipped for an empty name.
            if (sensor.getPower() > 0)
                noPower = false;

        }

        // Sorts by power, highest first, with ties in name order; powers 5.0, 0.5 and 0.5 named
        // "B", "A" and "C" give B, A, C.
        if(sensorList.size() > 0) {
            try {
                Collections.sort(sensorList,
                        new Comparator<SensorData>() {

                            @Override
                            public int compare(SensorData lhs,
											   SensorData rhs) {


                                if (lhs.powerNum > rhs.powerNum)
                                    return -1;
                                else if (lhs.powerNum < rhs.powerNum)
                                    return 1;

                                    return lhs.name
                                            .compareTo(rhs.name);

                            }
                        });
            } catch (Exception e) {
                // A sort failure is logged and the list stays in SensorManager order.
                e.printStackTrace();
            }

        }

        // When no sensor reports power, the header's power column is relabelled with the vendor
        // string.
        if(noPower) {
            if (headerView != null) {
                // Without a context the list is returned and the header left unchanged.
                if (context == null) {
                    return sensorList;
                }
                // The header is changed only on the main thread, where views may be touched.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    TextView tv = (TextView) headerView.findViewById(R.id.tvPower);
                    tv.setText(context.getString(R.string.vendor));
                }
            }
        }

        return sensorList;
    }

    /**
     * Caches a row's three TextViews so recycled rows skip findViewById.
     */
    static final class ViewHolder {
        public TextView nameView;
        public TextView powerView;
        public TextView sensorNameView;

        public ViewHolder(View convertView) {

            View rowView = convertView;

            nameView = (TextView) rowView.findViewById(R.id.tvName);
            powerView = (TextView) rowView.findViewById(R.id.tvPower);
            sensorNameView = (TextView) rowView.findViewById(R.id.tvSensorName);
        }

    }


    /**
     * Inner class, so it can read the fragment's sensorList and noPower.
     */
    final class SensorListAdapter extends ArrayAdapter<SensorData> {

        private SensorFragment fragment;
        private int layoutResId = R.layout.sensor_list_row;

        public SensorListAdapter(Context context, int textViewResourceId) {
            // ArrayAdapter keeps the list current at construction, while getView and getCount read
            // the field each time.
            super(context, R.layout.sensor_list_row, sensorList);

            fragment = SensorFragment.this;


        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder viewHolder;

            // New rows are inflated and tagged with a holder; recycled rows reuse the holder from
            // their tag.
            if (rowView == null) {

                rowView = View.inflate(getContext(), layoutResId, null);
                viewHolder = new ViewHolder(rowView);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)rowView.getTag();
            }

            // Position counts data rows only; the header and footer are handled by the ListView's
            // wrapping adapter.
            SensorData sensorData = sensorList.get(position);
            viewHolder.nameView.setText(sensorData.name);
            // Power text is blank on every row when no sensor reports power.
            if(!noPower)
                viewHolder.powerView.setText(sensorData.power);
            else
                viewHolder.powerView.setText("");
            // A sensor named "Gyro A" from vendor "V1" shows as "Gyro A (V1)".
            viewHolder.sensorNameView.setText(sensorData.sensorName + " (" + sensorData.vendor + ")");

            return rowView;
        }

        @Override
        public final int getCount() {
            // A null list gives zero rows.
            if(sensorList == null)
                return 0;
            else
                return sensorList.size();
        }
    }

}
