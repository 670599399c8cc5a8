/*
 * Shows one list row per active network interface, with its download and upload totals and a
 * header row above them. The data is read once in onCreateView from
 * InterfaceStatParser.getActiveIfData, and the adapter is built on that same list. The rows show a
 * snapshot and refresh only when the view is created again. An empty list shows the empty view
 * instead.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NetworkIntefaceFragment extends Fragment {
    private Context context;
    private View rootView;

    private ListView listView;
    private View headerView;
    private TextView emptyTextView;
    private InterfaceListAdapter adapter;
    private List<InterfaceData> interfaces = new ArrayList<>();

    public NetworkIntefaceFragment() {
    }

    /**
     * The arguments bundle is empty; no values are passed to the fragment.
     */
    public static NetworkIntefaceFragment newInstance() {
        NetworkIntefaceFragment fragment = new NetworkIntefaceFragment();
        Bundle bundle = new Bundle();

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_networkinteface, container, false);
        headerView = inflater.inflate(R.layout.interface_list_row_header, null);

        // Must run before the adapter is created, because the adapter is given this list.
        interfaces = InterfaceStatParser.getActiveIfData(context);

        emptyTextView = (TextView) rootView.findViewById(R.id.emptyView);

        listView = (ListView) rootView.findViewById(R.id.lvInterface);
        listView.setEmptyView(emptyTextView);
        // Added before setAdapter. ListView wraps the adapter for its header, so positions in
        // getView count only interface rows.
        listView.addHeaderView(headerView);

        adapter = new InterfaceListAdapter(context, R.layout.interface_list_row);
        listView.setAdapter(adapter);

        return rootView;
    }

    final class InterfaceListAdapter extends ArrayAdapter<InterfaceData> {
        private int layoutRes = R.layout.interface_list_row;

        public InterfaceListAdapter(final Context context, int defaultLayoutRes) {
            // Backs the adapter with the fragment's interfaces list, so getCount and getView read
            // the same data.
            super(context, R.layout.interface_list_row, interfaces);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            InterfaceViewHolder holder;

            // A new row is inflated only when none can be reused; a reused row already carries its
            // holder as its tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutRes, null);
                holder = new InterfaceViewHolder(convertView);
                convertView.setTag(holder);
            } else
                holder = (InterfaceViewHolder) convertView.getTag();

            InterfaceData interfaceData = interfaces.get(position);

            holder.nameView.setText(interfaceData.name);

            String sDownload = "";
            // Values above 1 MiB show in MB with one decimal, values above 1 KiB show in KB with
            // no decimals, and anything else shows in bytes. For example, 1572864 gives "1.5MB",
            // 2048 gives "2KB" and exactly 1024 gives "1024B". String.format uses the default
            // locale, so the decimal mark can be a comma.
            if (interfaceData.downloadByte > 1048576) {
                sDownload = String.format("%.1fMB", (double)interfaceData.downloadByte / 1024.0 / 1024.0);
            } else if (interfaceData.downloadByte > 1024) {
                sDownload = String.format("%.0fKB", (double)interfaceData.downloadByte / 1024.0);
            } else {
                sDownload = String.format("%.0fB", (double)interfaceData.downloadByte);
            }

            String sUpload = "";
            if (interfaceData.uploadByte > 1048576) {
                sUpload = String.format("%.1fMB", (double)interfaceData.uploadByte / 1024.0 / 1024.0);
            } else if (interfaceData.uploadByte > 1024) {
                sUpload = String.format("%.0fKB", (double)interfaceData.uploadByte / 1024.0);
            } else {
                sUpload = String.format("%.0fB", (double)interfaceData.uploadByte);
            }
            holder.downloadView.setText(sDownload);
            holder.uploadView.setText(sUpload);

            return convertView;
        }

        @Override
        public final int getCount() {
            // Reads the field directly and returns 0 for a null list.
            return interfaces == null ? 0 : interfaces.size();
        }
    }

    /**
     * Caches the row's text views so that rows are not searched again when they are reused.
     */
    static final class InterfaceViewHolder {
        public TextView nameView;
        public TextView downloadView;
        public TextView uploadView;

        public InterfaceViewHolder(View v) {
            this.nameView = (TextView) v.findViewById(R.id.tvName);
            this.downloadView = (TextView) v.findViewById(R.id.tvDownload);
            this.uploadView = (TextView) v.findViewById(R.id.tvUpload);
        }
    }
}
