/*
 * Lists how CPU time spreads across clock frequencies as rows of frequency, percentage and a
 * colored bar. onCreateView parses the distribution, turns each count into a share of the total,
 * records the largest share and gives each row a theme color, then hands the list to an adapter.
 * The adapter scales each bar so the largest share fills barMaxWidth and the rest shrink in
 * proportion.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.graphics.Color;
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

public class CpuFreqDistributionFragment extends Fragment {

    private Context context;
    private View rootView;


    private ListView listView;
    private TextView emptyView;

    private View headerView;
    private FreqdistAdapter adapter;

    /**
     * Passed to the adapter's base class, and read directly by getView and getCount through the
     * fragment.
     */
    private List<FreqdistData> freqdistData = new ArrayList<FreqdistData>();

    /**
     * Read by CpuActivity's adapter to decide whether this page is added.
     */
    public static boolean bSupportCpuFreqDistribution;

    /**
     * Width in pixels of the bar for the largest share; maxPercentage is that share as a fraction.
     */
    private float barMaxWidth = 0f;
    private double maxPercentage;

    public CpuFreqDistributionFragment() {
        // Required empty public constructor
    }


    public static CpuFreqDistributionFragment newInstance() {
        CpuFreqDistributionFragment fragment = new CpuFreqDistributionFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_cpu_freq_distribution,container,false);
        headerView = inflater.inflate(R.layout.cpu_freq_distribution_row_header, null);

        // 28% of the width in portrait or of the height in landscape, converted from dp to pixels:
        // 360 dp gives 100.8 dp.
        float width = Util.IsPortraitMode(context) ? ((float)Util.getScreenWidthDp(context)) : Util.getScreenHeightDp(context);
        float percent = 0.28f;
        width = width * percent;
        barMaxWidth = Util.dp2Pixel(context, width);
        maxPercentage = 0D;

        freqdistData.clear();
        // The list is replaced here, so the adapter must be built afterwards to receive the new
        // list.
        freqdistData = CpuInfoParser.parseFreqdistData(CpuInfoParser.CPUFREQDIST_COMMAND);

        if (Util.themeBgColorArray == null) {
            Util.themeBgColorArray = context.getResources().getStringArray(R.array.themeBgColorArray);
        }
        long totalCount = 0L;
        for (int i = 0; i != freqdistData.size(); i++) {
            totalCount += freqdistData.get(i).count;
        }
        for (int i = 0; i != freqdistData.size(); i++) {
            FreqdistData d = freqdistData.get(i);
            // Shares are fractions of the total: counts 30 and 10 give 0.75 and 0.25, with max
            // 0.75. The cast makes this a floating division, so a total of 0 gives NaN instead of
            // throwing.
            d.percentage = (double)d.count / totalCount;
            if (d.percentage > maxPercentage) {
                maxPercentage = d.percentage;
            }

            // Colors cycle through the theme array by index modulo its length, so they repeat once
            // rows outnumber colors.
            d.color = Color.parseColor(Util.themeBgColorArray[i % Util.themeBgColorArray.length]);
        }

        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        listView = (ListView)rootView.findViewById(R.id.lvFreqdist);
        listView.setEmptyView(emptyView);


        // Before API 19 a header must be added before setAdapter, so this order is needed.
        listView.addHeaderView(headerView);
        adapter = new FreqdistAdapter(context, R.layout.cpu_freq_distribution_row);
        listView.setAdapter(adapter);

        return rootView;
    }



    /**
     * Looks up the three row views once per inflated row; kept in the row's tag so recycled rows
     * skip the lookups.
     */
    final static class FreqdistViewHolder {

        public TextView nameText;
        public TextView percentText;
        public TextView barView;

        public FreqdistViewHolder(View rowView) {
            this.nameText = (TextView) rowView.findViewById(R.id.tvName);
            this.percentText = (TextView) rowView.findViewById(R.id.tvPercent);
            this.barView = (TextView) rowView.findViewById(R.id.tvBar);
        }
    }

    final class FreqdistAdapter extends ArrayAdapter<FreqdistData> {

        private int rowLayout = R.layout.cpu_freq_distribution_row;
        private CpuFreqDistributionFragment fragment;

        public FreqdistAdapter(Context context, int textViewResourceId) {
            super(context, R.layout.cpu_freq_distribution_row, freqdistData);
            fragment = CpuFreqDistributionFragment.this;
        }

        /**
         * ListView wraps this adapter for the header, so position here already excludes the header
         * row.
         */
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            FreqdistViewHolder holder = null;
            if (convertView == null) {
                convertView = android.view.View.inflate(getContext(), rowLayout, null);
                holder = new FreqdistViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (FreqdistViewHolder) convertView.getTag();
            }

            FreqdistData data = fragment.freqdistData.get(position);
            // 1512000 shows as "1512 MHz", and a share of 0.1234 as "12.34%".
            String text = String.format("%.0f", data.freq / 1000D);
            text += " MHz";

            holder.nameText.setText(text);
            holder.percentText.setText(String.format("%.2f", data.percentage * 100D) + "%");

            double ratio = data.percentage;
            float weight = fragment.barMaxWidth * (float)ratio;
            // Example: barMaxWidth 300 px, largest share 0.40 and this row 0.10 give 300 × 0.10 /
            // 0.40 = 75 px.
            float barWidthLocal = weight / (float)fragment.maxPercentage;
            holder.barView.setWidth((int)barWidthLocal);

            holder.barView.setBackgroundColor(data.color);
            holder.nameText.setTextColor(data.color);
            holder.percentText.setTextColor(data.color);

            return convertView;
        }

        @Override
        public int getCount() {
            return (fragment.freqdistData == null) ? 0 : fragment.freqdistData.size();
        }
    }
}
