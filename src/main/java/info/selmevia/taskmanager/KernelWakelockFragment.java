/*
 * Lists kernel wakeup sources in a ListView, loading them off the main thread. onCreateView starts
 * a worker that calls WakeupSourceParser, drops all-zero entries when there are more than 50,
 * sorts the rest and posts the result to the UI thread. There the result replaces the wakelocks
 * field and the adapter is refreshed. The adapter reads that field in getCount and getView, not
 * the list it was built with, so replacing the field is enough to change what is shown.
 */
package info.selmevia.taskmanager;

import android.app.Activity;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class KernelWakelockFragment extends Fragment
{
    Context context;
    private View contentView;
    private View headerView;
    private TextView emptyView;
    KernelWakelockAdapter adapter;
    private ListView listView;

    List<KernelWakelockData> wakelocks = new ArrayList<KernelWakelockData>();

    public static KernelWakelockFragment newInstance()
    {
        KernelWakelockFragment fragment = new KernelWakelockFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Stored in a field because the worker thread also reads it.
        context = getActivity();
        contentView = inflater.inflate(R.layout.fragment_kernel_wakelock, container, false);

        headerView = inflater.inflate(R.layout.kernel_wakelock_list_row_header, null);

        // The worker starts before the list view and adapter are set up below. Its UI update is
        // posted to the main thread and checks adapter for null.
        new Thread(new Runnable(){
            @Override
            public final void run()
            {
                Activity activity = getActivity();
                // Bails out before parsing when the fragment has no activity or the activity is
                // finishing.
                if (activity == null || activity != null && activity.isFinishing() )
                {
                    return;
                }

                final List<KernelWakelockData> originWakelocks = WakeupSourceParser.parseWakeupSources(context);

                final List<KernelWakelockData> wakelocks = new ArrayList<KernelWakelockData>();

                int origSize = originWakelocks.size();

                // With more than 50 entries, only those with a nonzero activeCount or abortCount,
                // or a positive totalTime, are kept. For example, 60 entries of which 45 have all
                // three at zero leave 15. Fifty or fewer are all kept, idle ones included, and
                // wakeupCount never affects the filter.
                if ( origSize > 50 )
                {
                    // Remove wakelock items having no activeCount, no abortCount and no totalTime
                    for ( int i = 0; i != originWakelocks.size(); ++i )
                    {
                        KernelWakelockData wakelock = originWakelocks.get(i);
                        if ( wakelock.activeCount != 0
                                ||  wakelock.abortCount != 0
                                || wakelock.totalTime > 0 )
                        {
                            wakelocks.add(wakelock);
                        }
                    }
                }
                else
                {
                    for ( int i = 0; i != originWakelocks.size(); ++i )
                    {
                        KernelWakelockData wakelock = originWakelocks.get(i);
                        wakelocks.add(wakelock);
                    }
                }

                if ( wakelocks.size() > 0 )
                {
                    try
                    {
                        // Orders by totalTime descending, then activeCount descending, then
                        // wakeupCount descending, then name ascending. For example, two entries
                        // with totalTime 500 and activeCount 3 and 2 put the one with 3 first. If
                        // sorting fails, the error is logged and the unsorted list is still shown.
                        Collections.sort(wakelocks, new Comparator<KernelWakelockData>()
                        {
                            public int compare(KernelWakelockData d1, KernelWakelockData d2) {
                                if ( d1.totalTime > d2.totalTime )
                                    return -1;
                                else if ( d1.totalTime < d2.totalTime )
                                {
                                    return 1;
                                }
                                else if ( d1.activeCount > d2.activeCount )
                                {
                                    return -1;
                                }
                                else if ( d1.activeCount < d2.activeCount	)
                                {
                                    return 1;
                                }
                                else if ( d1.wakeupCount > d2.wakeupCount)
                                {
                                    return -1;
                                }
                                else if ( d1.wakeupCount < d2.wakeupCount )
                                {
                                    return 1;
                                }
                                else
                                    return d1.name.compareTo(d2.name);
                            }
                        });
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace();
                    }
                }

                // activity was captured when the thread began, so it is checked again before the
                // UI update is posted.
                if (activity != null && !activity.isFinishing())
                {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (adapter != null)
                            {
                                // The field is swapped only on the main thread, so getView and
                                // getCount never see a list while it is still being filled.
                                KernelWakelockFragment.this.wakelocks = wakelocks;
                                adapter.notifyDataSetChanged();
                            }

                        }
                    });
                }
            }
        }).start();

        emptyView = (TextView)contentView.findViewById(R.id.emptyView);
        listView = (ListView)contentView.findViewById(R.id.lvWakelock);
        listView.setEmptyView(emptyView);

        // The header takes list position 0, but getView still gets positions into the adapter's
        // own data because ListView wraps the adapter.
        listView.addHeaderView(headerView);

        adapter = new KernelWakelockAdapter(context, R.layout.kernel_wakelock_list_row);
        listView.setAdapter(adapter);

        return contentView;
    }


    /**
     * Adapter whose rows come from the enclosing fragment's wakelocks field. The list passed to
     * super is the field's initial empty value and is not used for the count or the rows.
     */
    final class KernelWakelockAdapter extends ArrayAdapter<KernelWakelockData> {
        private KernelWakelockFragment fragment;
        private int layoutId = R.layout.kernel_wakelock_list_row;

        public KernelWakelockAdapter(Context context, int layoutId) {
            super(context, R.layout.kernel_wakelock_list_row, wakelocks);

            fragment = KernelWakelockFragment.this;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            KernelWakelockViewHolder holder;
            // A new row gets a holder stored as its tag; a recycled row returns the holder it
            // already carries.
            if ( convertView == null )
            {
                convertView = View.inflate(getContext(), layoutId, null);
                holder = new KernelWakelockViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (KernelWakelockViewHolder) convertView.getTag();
            }

            KernelWakelockData item = fragment.wakelocks.get(position);

            // A non-empty displayName is shown; otherwise the raw name is used.
            if ( !item.displayName.equals("") )
                holder.nameView.setText(item.displayName);
            else
                holder.nameView.setText(item.name);

            String countText = ""+item.wakeupCount;

            holder.wakeupView.setText(countText);

            countText = ""+item.activeCount;

            holder.activeView.setText(countText);

            // totalTime is divided by 1000 before formatting, so 125000 becomes 125.
            holder.timeView.setText(Util.formatDuration(item.totalTime / 1000));

            return convertView;
        }

        @Override
        public final int getCount()
        {
            // A count of zero lets the ListView show emptyView instead of rows.
            if ( fragment.wakelocks == null )
                return 0;
            return fragment.wakelocks.size();
        }
    }

    /**
     * Caches the four row TextViews so recycled rows skip findViewById.
     */
    static final class KernelWakelockViewHolder
    {

        public TextView  nameView;
        public TextView  wakeupView;
        public TextView  activeView;
        public TextView  timeView;

        public KernelWakelockViewHolder(View mainView)
        {
            nameView   	= (TextView)  mainView.findViewById(R.id.tvName);
            wakeupView   	= (TextView)  mainView.findViewById(R.id.tvWakeup);
            activeView  = (TextView)  mainView.findViewById(R.id.tvActive);
            timeView    = (TextView)  mainView.findViewById(R.id.tvTotalTime);

        }
    }
}
