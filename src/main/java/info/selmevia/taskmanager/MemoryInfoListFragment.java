/*
 * Lists a fixed set of memory counters, read once through Util.execMemInfo when the view is
 * created, as rows with a name, a size in MB and a coloured bar scaled against the largest value.
 * onCreateView fills two parallel lists, keys and names, then loadMeminfo converts each key's
 * value to MB, picks a cycling theme colour and builds the list with its adapter. Each row's label
 * also gets a help text chosen from a string array by key prefix.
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
import java.util.Hashtable;
import java.util.List;

public class MemoryInfoListFragment extends Fragment {

    private Context context;
    private List<MeminfoData> items = new ArrayList<MeminfoData>();
    private MemoryInfoListFragment.MeminfoAdapter adapter;
    private ListView listView;
    private View headerView;
    private TextView emptyText;
    /**
     * Pixel width of the bar for the largest value; set in loadMeminfo before the adapter is
     * created.
     */
    private float barMaxWidth = 0;

    private ArrayList<String> keys;
    private ArrayList<String> names;
    /**
     * Largest value in whole MB, truncated; every bar is scaled against it.
     */
    private long maxMemory;
    /**
     * Reloaded from resources on each onCreateView and read by the adapter's getView.
     */
    private static String[] helpArray;

    private View rootView;

    public static MemoryInfoListFragment newInstance() {
        MemoryInfoListFragment fragment = new MemoryInfoListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MemoryInfoListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        helpArray = context.getResources().getStringArray(R.array.meminfoHelpArray);
        rootView = inflater.inflate(R.layout.fragment_memory_info_list, container, false);
        headerView = inflater.inflate(R.layout.meminfo_list_row_header, null);

        // keys and names are matched by index, so an entry added to one must go in at the same
        // place in the other.
        keys = new ArrayList<String>();
        names = new ArrayList<String>();
        keys.add("MemTotal");
        keys.add("MemFree");
        keys.add("Buffers");
        keys.add("Cached");
        keys.add("Active");
        keys.add("Inactive");
        keys.add("HighTotal");
        keys.add("HighFree");
        keys.add("LowTotal");
        keys.add("LowFree");
        keys.add("Mapped");
        keys.add("Shmem");
        keys.add("Slab");
        keys.add("SReclaimable");
        keys.add("SUnreclaim");
        keys.add("KernelStack");
        keys.add("PageTables");
        names.add(context.getString(R.string.memtotal));
        names.add(context.getString(R.string.memfree));
        names.add(context.getString(R.string.buffer));
        names.add(context.getString(R.string.cached));
        names.add(context.getString(R.string.active));
        names.add(context.getString(R.string.inactive));
        names.add(context.getString(R.string.hightotal));
        names.add(context.getString(R.string.highfree));
        names.add(context.getString(R.string.lowtotal));
        names.add(context.getString(R.string.lowfree));
        names.add(context.getString(R.string.mapped));
        names.add(context.getString(R.string.shmem));
        names.add(context.getString(R.string.slab));
        names.add(context.getString(R.string.sreclaimable));
        names.add(context.getString(R.string.sunreclaim));
        names.add(context.getString(R.string.kernelstack));
        names.add(context.getString(R.string.pagetables));

        // loadMeminfo also adds the header and sets the adapter, so it runs once per created view;
        // a second call on the same ListView would add another header.
        loadMeminfo();
        return rootView;
    }

    private void loadMeminfo() {
        Hashtable<String, String> hash = Util.execMemInfo(Util.MEMINFO_CMD);
        items.clear();
        int color = -1;
        maxMemory = 0;
        // The colour array is shared through Util and loaded from resources only the first time.
        if (Util.themeBgColorArray == null) {
            Util.themeBgColorArray = context.getResources().getStringArray(R.array.themeBgColorArray);
        }
        for (int i=0; i!=this.keys.size(); i++) {
            // Colours repeat by index: with a 5-entry array, the sixth key reuses the first
            // colour.
            color = Color.parseColor(Util.themeBgColorArray[i % Util.themeBgColorArray.length]); // row color, used for the texts and the bar
            String key = this.keys.get(i);
            String name = this.names.get(i);
            // Missing or unparsable fields come back as 0 MB.
            double memoryMB = parseKb(hash, key);
            MeminfoData data = new MeminfoData();
            data.color = color;
            if (memoryMB > maxMemory) {
                // Truncated, so 1843.7 MB gives a maxMemory of 1843.
                maxMemory = (long)memoryMB;
            }
            data.memoryMB = memoryMB;
            data.color = color;
            data.key = key;
            data.name = name;
            items.add(data);
        }
        // Takes the width in portrait and the height otherwise, keeps 28% of it and converts that
        // from dp to pixels; 360 dp gives 100.8 dp before conversion.
        float screenWidth = Util.IsPortraitMode(context)? Util.getScreenWidthDp(context) : Util.getScreenHeightDp(context);
        barMaxWidth = screenWidth * 0.28f;
        barMaxWidth = Util.dp2Pixel(context, barMaxWidth);

        emptyText = (TextView) rootView.findViewById(R.id.emptyView);
        listView = (ListView) rootView.findViewById(R.id.lvMeminfo);
        listView.setEmptyView(emptyText);
        listView.addHeaderView(headerView);
        adapter = new MeminfoAdapter(context, R.layout.meminfo_list_row);
        listView.setAdapter(adapter);
    }

    /**
     * Reads one field as KB and returns MB; a missing key, a non-numeric value or a null table all
     * give 0, the last two through the catch.
     */
    private double parseKb(Hashtable<String, String> hash, String key) {
        try {
            if (hash.containsKey(key)) {
                String val = hash.get(key);
                // "2048 kB" becomes 2048 and then 2.0 MB; a value without the kB suffix is still
                // read as KB.
                return (Long.parseLong(val.replace("kB", "").trim())) / 1024.0;
            }
            else {
                return 0;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads rows from the fragment's items list, which loadMeminfo fills before creating the
     * adapter.
     */
    final class MeminfoAdapter extends ArrayAdapter<MeminfoData> {
        private MemoryInfoListFragment outer;
        private Context context;
        private int layoutRes;

        public MeminfoAdapter(Context context, int layoutRes) {
            super(context, R.layout.meminfo_list_row, items);
            this.outer = MemoryInfoListFragment.this;
            this.context = context;
            this.layoutRes = R.layout.meminfo_list_row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MemoryInfoListFragment.MeminfoViewHolder row;
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutRes, null);
                row = new MemoryInfoListFragment.MeminfoViewHolder(convertView);
                convertView.setTag(row);
            }
            else {
                row = (MemoryInfoListFragment.MeminfoViewHolder) convertView.getTag();
            }

            MeminfoData data = outer.items.get(position);
            row.nameView.setText(data.name);
            row.ramView.setText(String.format("%.0fMB", data.memoryMB));
            // Bar width is proportional to the value: with barMaxWidth 300 px, 921.5 MB against a
            // maxMemory of 1843 gives 150 px, and the int cast drops any fraction.
            float barWidthFloat = outer.barMaxWidth * (float) data.memoryMB / outer.maxMemory;
            int barWidth = (int)barWidthFloat;
            row.barView.setWidth(barWidth);
            row.nameView.setTextColor(data.color);
            row.ramView.setTextColor(data.color);
            row.barView.setBackgroundColor(data.color);

            // Takes the first help entry that begins with the row's key, keeps only the text
            // between its first and second colon, trims it, appends the help_from_kernel_org
            // string and attaches the result to the name view through Util.setMessage; a key with
            // no entry gets no help.
            for (int i=0; i!=helpArray.length; i++) {
                if (helpArray[i].startsWith(data.key)) {
                    try {
                        String helpText = helpArray[i];
                        if (helpText.contains(":")) {
                            helpText = helpText.split(":")[1];
                        }
                        helpText = helpText.trim();
                        helpText = helpText + "\n\n" + this.context.getString(R.string.help_from_kernel_org);
                        Util.setMessage(row.nameView, data.key, helpText, this.context);
                    }
                    catch (Exception e){
                        // A failing entry is logged, and the search still stops at it.
                        e.printStackTrace();
                    }
                    break;
                }
            }
            return convertView;
        }

        @Override
        public int getCount() {
            if (items ==null) return 0;
            return items.size();
        }
    }

    static final class MeminfoViewHolder {

        public TextView nameView, ramView, barView;

        public MeminfoViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.tvName);
            ramView = (TextView) view.findViewById(R.id.tvRam);
            barView = (TextView) view.findViewById(R.id.tvBar);
        }
    };
}
