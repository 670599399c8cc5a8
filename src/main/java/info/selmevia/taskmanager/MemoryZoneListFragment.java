/*
 * Shows one list row per zone returned by ZoneinfoParser.parseZone, with the zone's free, min,
 * low, high, spanned and present values and a block of up to sixteen per-CPU rows. onCreateView
 * loads the help string array and parses the zones into the shared zones list. Only then does it
 * build MemoryZoneAdapter, which reads that same list by index when drawing rows. Each row's node
 * header is shown only where the node name differs from the row above, so the rows of one node
 * read as a group. Value labels get help text through Util.setMessage, using the text after the
 * first colon of matching help entries.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MemoryZoneListFragment extends Fragment {
    private View rootView;
    private Context context;
    private ListView listView;
    private TextView emptyView;
    private MemoryZoneAdapter adapter;

    /**
     * Filled in onCreateView. getView and getCount read this field directly, while the
     * ArrayAdapter base class holds the list object passed at construction, so assigning the field
     * before building the adapter keeps both pointing at the same list.
     */
    private List<ZoneinfoData> zones = new ArrayList<>();
    // more info Help strings
    private String[] helpStrings;

    /**
     * Attaches an empty argument bundle; the fragment reads no arguments.
     */
    public static MemoryZoneListFragment newInstance() {
        MemoryZoneListFragment fragment = new MemoryZoneListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MemoryZoneListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        context = getActivity();
        // Must be loaded before any row is drawn, because getView indexes into this array on every
        // call.
        helpStrings = context.getResources().getStringArray(R.array.zoneinfoHelpArray);

        rootView = inflater.inflate(R.layout.fragment_memoryzone, container, false);
        // Parsed synchronously on the calling thread each time the view is created, so the list
        // shows the state at that moment.
        zones = ZoneinfoParser.parseZone(ZoneinfoParser.ZONEINFO_CMD);

        emptyView = (TextView) rootView.findViewById(R.id.emptyView);

        listView = (ListView) rootView.findViewById(R.id.lvZoneinfo);
        // The list is replaced by the empty view whenever the adapter reports zero rows.
        listView.setEmptyView(emptyView);
        // Built after zones is assigned, so the adapter and this fragment share the parsed list.
        adapter = new MemoryZoneAdapter(context, R.layout.memoryzone_row);
        listView.setAdapter(adapter);
        return rootView;
    }

    /**
     * Non-static inner class, so getView can read the fragment's zones and helpStrings fields.
     */
    final class MemoryZoneAdapter extends ArrayAdapter<ZoneinfoData> {
        private Context context;
        private int layoutId;

        public MemoryZoneAdapter(Context context, int textViewResourceId) {
            super(context, R.layout.memoryzone_row, zones);
            this.context = context;
            this.layoutId = R.layout.memoryzone_row;
        }

        @Override
        public final View getView(final int row, View view, ViewGroup parent) {
            MemoryZoneViewHolder holder;
            if (view == null) {
                view = View.inflate(getContext(), layoutId, null);
                holder = new MemoryZoneViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (MemoryZoneViewHolder) view.getTag();
            }

            ZoneinfoData zone = zones.get(row);
            // With the Chinese-locale flag set, each name gets a localized prefix; for example,
            // node name 0 shows as the node string, a colon, a space and 0. Otherwise the bare
            // names are shown.
            if (PrefsUtil.bChineseLocale) {
                holder.nodeName.setText(context.getString(R.string.node) + ": " + zone.nodeName);
                holder.zoneName.setText(context.getString(R.string.zone) + ": " + zone.zoneName);
            } else {
                holder.nodeName.setText(zone.nodeName);
                holder.zoneName.setText(zone.zoneName);
            }

            holder.freeValue.setText(String.valueOf(zone.free));
            holder.minValue.setText(String.valueOf(zone.min));
            holder.lowValue.setText(String.valueOf(zone.low));
            holder.highValue.setText(String.valueOf(zone.high));
            holder.spanValue.setText(String.valueOf(zone.spanned));
            holder.presentValue.setText(String.valueOf(zone.present));

            // Each help entry is split on colons and the second piece is used, so an entry shaped
            // like "Name: explanation" yields " explanation". Entries 1, 3, 4, 5, 6 and 7 serve
            // High, Low, Min, Free, Spanned and Present. Entries 0 and 2 serve the CPU count and
            // batch labels below, and entry 1 is reused for the CPU high label.
            String highStr = helpStrings[1].split(":")[1];
            Util.setMessage(holder.highLabel, "High", highStr, context);
            String lowStr = helpStrings[3].split(":")[1];
            Util.setMessage(holder.lowLabel, "Low", lowStr, context);
            String minStr = helpStrings[4].split(":")[1];
            Util.setMessage(holder.minLabel, "Min", minStr, context);
            String freeStr = helpStrings[5].split(":")[1];
            Util.setMessage(holder.freeLabel, "Free", freeStr, context);
            String spanStr = helpStrings[6].split(":")[1];
            Util.setMessage(holder.spanLabel, "Spanned", spanStr, context);
            String presentStr = helpStrings[7].split(":")[1];
            Util.setMessage(holder.presentLabel, "Present", presentStr, context);

            // The node header shows on the first row and wherever the node name changes. For zones
            // listed as node 0 DMA, node 0 Normal and node 1 Normal, headers appear on rows 0 and
            // 2 only. The grouping relies on zones of one node being adjacent in the list.
            if (row == 0) {
                holder.nodeHolder.setVisibility(View.VISIBLE);
            } else {
                String previousNodeName = getPreviousNodeName(row);
                if (previousNodeName.equals(zone.nodeName)) {
                    holder.nodeHolder.setVisibility(View.GONE);
                } else {
                    holder.nodeHolder.setVisibility(View.VISIBLE);
                }
            }

            // cpuInfo holds one line per CPU in the form "name#key: value, key: value,". For
            // example, "0# count: 12, high: 186, batch: 31," fills count 12, high 186 and batch
            // 31. A zone without CPU lines (no pagesets) has none.
            String[] cpuArray = zone.cpuInfo.isEmpty() ? new String[0] : zone.cpuInfo.split("\n");
            // The holder has exactly sixteen CPU row views, so lines beyond the sixteenth are not
            // shown. Rows past the number of lines are hidden; for example, four lines leave rows
            // 5 to 16 gone.
            for (int i = 0; i != 16; i++) {
                View cpuRow = null;
                switch (i) {
                    case 0: cpuRow = holder.cpuRow1; break;
                    case 1: cpuRow = holder.cpuRow2; break;
                    case 2: cpuRow = holder.cpuRow3; break;
                    case 3: cpuRow = holder.cpuRow4; break;
                    case 4: cpuRow = holder.cpuRow5; break;
                    case 5: cpuRow = holder.cpuRow6; break;
                    case 6: cpuRow = holder.cpuRow7; break;
                    case 7: cpuRow = holder.cpuRow8; break;
                    case 8: cpuRow = holder.cpuRow9; break;
                    case 9: cpuRow = holder.cpuRow10; break;
                    case 10: cpuRow = holder.cpuRow11; break;
                    case 11: cpuRow = holder.cpuRow12; break;
                    case 12: cpuRow = holder.cpuRow13; break;
                    case 13: cpuRow = holder.cpuRow14; break;
                    case 14: cpuRow = holder.cpuRow15; break;
                    case 15: cpuRow = holder.cpuRow16; break;
                }

                if (i >= cpuArray.length) {
                    cpuRow.setVisibility(View.GONE);
                } else {
                    TextView tvCpuName = (TextView) cpuRow.findViewById(R.id.tvCpuName);
                    TextView tvCount = (TextView) cpuRow.findViewById(R.id.tvCPUCount);
                    TextView tvHigh = (TextView) cpuRow.findViewById(R.id.tvCPUHigh);
                    TextView tvBatch = (TextView) cpuRow.findViewById(R.id.tvCPUBatch);
                    cpuRow.setVisibility(View.VISIBLE);

                    String cpuRowTxt = cpuArray[i];
                    // Text before the first # is the CPU name, and the text between the first and
                    // second # holds the values.
                    String cpuNameTxt = cpuRowTxt.split("#")[0];
                    String cpuValueTxt = cpuRowTxt.split("#")[1];
                    // One trailing comma is removed before the text is split into "key: value"
                    // pieces; pieces without a colon are skipped.
                    if (cpuValueTxt.endsWith(",")) {
                        cpuValueTxt = cpuValueTxt.substring(0, cpuValueTxt.length() - 1);
                    }
                    String[] cpuValueArray = cpuValueTxt.split(",");
                    for (int j = 0; j != cpuValueArray.length; j++) {
                        String cpuInfoTxt = cpuValueArray[j];
                        if (cpuInfoTxt.contains(":")) {
                            // Keys are trimmed, so " count" still matches count. Keys other than
                            // count, high and batch are ignored.
                            String itemName = cpuInfoTxt.split(":")[0].trim();
                            String itemValue = cpuInfoTxt.split(":")[1].trim();

                            if (itemName.equals("count")) {
                                tvCount.setText(context.getString(R.string.count) + ": " + itemValue);
                                String countStr = helpStrings[0].split(":")[1];
                                Util.setMessage(tvCount, "Count", countStr, context);
                            } else if (itemName.equals("high")) {
                                tvHigh.setText(context.getString(R.string.high_watermark) + ": " + itemValue);
                                String highStr1 = helpStrings[1].split(":")[1];
                                Util.setMessage(tvHigh, "High", highStr1, context);
                            } else if (itemName.equals("batch")) {
                                tvBatch.setText(context.getString(R.string.batch) + ": " + itemValue);
                                String batchStr = helpStrings[2].split(":")[1];
                                Util.setMessage(tvBatch, "Batch", batchStr, context);
                            }
                        }
                    }
                    // The name is shown with surrounding spaces trimmed, e.g. "0" for a line
                    // starting "0#".
                    tvCpuName.setText("Cpu: " + cpuNameTxt.trim());
                }
            }

            return view;
        }

        /**
         * Returns the node name of the row above. Any exception, such as an out-of-range index, is
         * printed and yields an empty string, which differs from any non-empty node name and so
         * shows the header.
         */
        private String getPreviousNodeName(int row) {
            try {
                return zones.get(row - 1).nodeName;
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        public final int getCount() {
            return zones == null ? 0 : zones.size();
        }
    }

    /**
     * Holds a row's child views, looked up once per inflated row so recycled rows skip the
     * findViewById calls. The sixteen cpuRow fields map in order to ids cpu1 to cpu16.
     */
    final static class MemoryZoneViewHolder {
        public TextView nodeName;
        public TextView zoneName;
        public TextView freeValue;
        public TextView minValue;
        public TextView lowValue;
        public TextView highValue;
        public TextView spanValue;
        public TextView presentValue;

        private TextView freeLabel;
        private TextView minLabel;
        private TextView lowLabel;
        private TextView highLabel;
        private TextView spanLabel;
        private TextView presentLabel;
        public LinearLayout nodeHolder;

        private View cpuRow1;
        private View cpuRow2;
        private View cpuRow3;
        private View cpuRow4;
        private View cpuRow5;
        private View cpuRow6;
        private View cpuRow7;
        private View cpuRow8;
        private View cpuRow9;
        private View cpuRow10;
        private View cpuRow11;
        private View cpuRow12;
        private View cpuRow13;
        private View cpuRow14;
        private View cpuRow15;
        private View cpuRow16;

        public MemoryZoneViewHolder(View view) {
            nodeName = (TextView) view.findViewById(R.id.tvNodeName);
            zoneName = (TextView) view.findViewById(R.id.tvZoneName);
            freeValue = (TextView) view.findViewById(R.id.tvFreePageValue);
            minValue = (TextView) view.findViewById(R.id.tvMinPageValue);
            lowValue = (TextView) view.findViewById(R.id.tvLowPageValue);
            highValue = (TextView) view.findViewById(R.id.tvHighPageValue);
            spanValue = (TextView) view.findViewById(R.id.tvSpanPageValue);
            presentValue = (TextView) view.findViewById(R.id.tvPresentPageValue);

            freeLabel = (TextView) view.findViewById(R.id.tvFreePage);
            minLabel = (TextView) view.findViewById(R.id.tvMinPage);
            lowLabel = (TextView) view.findViewById(R.id.tvLowPage);
            highLabel = (TextView) view.findViewById(R.id.tvHighPage);
            spanLabel = (TextView) view.findViewById(R.id.tvSpanPage);
            presentLabel = (TextView) view.findViewById(R.id.tvPresentPage);

            nodeHolder = (LinearLayout) view.findViewById(R.id.tvNodeHolderLayout);
            cpuRow1 =  view.findViewById(R.id.cpu1);
            cpuRow2 =  view.findViewById(R.id.cpu2);
            cpuRow3 =  view.findViewById(R.id.cpu3);
            cpuRow4 =  view.findViewById(R.id.cpu4);
            cpuRow5 =  view.findViewById(R.id.cpu5);
            cpuRow6 =  view.findViewById(R.id.cpu6);
            cpuRow7 =  view.findViewById(R.id.cpu7);
            cpuRow8 =  view.findViewById(R.id.cpu8);
            cpuRow9 =  view.findViewById(R.id.cpu9);
            cpuRow10 =  view.findViewById(R.id.cpu10);
            cpuRow11 =  view.findViewById(R.id.cpu11);
            cpuRow12 =  view.findViewById(R.id.cpu12);
            cpuRow13 =  view.findViewById(R.id.cpu13);
            cpuRow14 =  view.findViewById(R.id.cpu14);
            cpuRow15 =  view.findViewById(R.id.cpu15);
            cpuRow16 =  view.findViewById(R.id.cpu16);
        }
    }
}
