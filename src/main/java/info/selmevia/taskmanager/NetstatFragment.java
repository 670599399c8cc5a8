/*
 * Lists the entries from NetstatParser, sorted by remote endpoint, showing protocol, local
 * address, remote address or host name, and a localized state. onCreateView parses synchronously,
 * then starts a background thread that resolves remote addresses to host names. The thread writes
 * those names into the same entry objects and finally asks the adapter, on the UI thread, to
 * redraw. Resolved names live in a static cache keyed by address, shared by every instance of this
 * fragment for the life of the process. Pause, resume, destroy and the menu-visibility callback
 * only update flags and cancel the timer field.
 */
package info.selmevia.taskmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;

public class NetstatFragment extends Fragment {
    private View rootView;
    private Context context;
    private ListView listView;
    private TextView emptyView;
    private NetstatAdapter adapter;

    private List<NetstatData> entries = new ArrayList<>();
    private boolean refreshing = false;
    private boolean menuVisible = false;
    private boolean paused = false;
    private View headerView;
    private Timer timer;

    /**
     * Static, so cached names outlive the fragment. Hashtable methods are synchronized, which
     * matters because the resolver thread writes to it. A lookup that throws is never stored, so
     * it is tried again on the next load.
     */
    private static Hashtable<String, String> ipHostCache = new Hashtable<String, String>();

    public static NetstatFragment newInstance() {
        NetstatFragment fragment = new NetstatFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public NetstatFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_netstat, container, false);

        headerView = inflater.inflate(R.layout.netstat_list_row_header, null);

        // Order matters: loadNetstat must assign entries before resolveHostNames captures that
        // list, and both run before the adapter is created over it.
        loadNetstat();
        resolveHostNames();

        emptyView = (TextView) rootView.findViewById(R.id.emptyView);

        listView = (ListView) rootView.findViewById(R.id.lvNetstat);

        listView.setEmptyView(emptyView);

        // The header and footer are added before setAdapter, because older Android versions throw
        // when a header is added after the adapter is set.
        listView.addHeaderView(headerView);
        // Non-selectable footer row
        View dummyFooter = LayoutInflater.from(context).inflate(R.layout.dummy_footer, null);
        listView.addFooterView(dummyFooter, null, false);

        adapter = new NetstatAdapter(context, R.layout.netstat_list_row);
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        menuVisible = visible;
    }

    @Override
    public void onDestroy() {
        cancelTimer();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        paused = true;
        cancelTimer();
        super.onPause();
    }

    @Override
    public void onResume() {
        paused = false;
        super.onResume();
    }

    /**
     * Nulls the field after cancelling, so a second call does nothing.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void loadNetstat() {
        Log.d("taskmgr", "query netstat...");
        ArrayList<NetstatData> netstats = NetstatParser.parseNetstat();

        if (netstats.size() > 0) {
            try {
                Collections.sort(netstats, new Comparator<NetstatData>() {
                    @Override
                    public final int compare(final NetstatData x, final NetstatData y) {
                        return x.remoteEndpoint.compareTo(y.remoteEndpoint) ;
                    }
                });
            } catch (Exception e) {
                // If a comparison throws, the error is printed and the list is still used as it
                // stands.
                e.printStackTrace();
            }
        }
        entries = netstats;
    }

    private void resolveHostNames() {
        try {
            // Captures the current list, so a later reassignment of the field does not change what
            // the thread walks. The thread writes remoteHostName into the same objects the adapter
            // reads.
            final List<NetstatData> entries = this.entries;
            (new Thread() {
                public final void run() {
                    super.run();

                    for (int i = 0; i != entries.size(); i++) {
                        try {
                            NetstatData ns = entries.get(i);
                            // Only endpoints longer than five characters are looked up. Shorter
                            // ones get an empty name, which getView shows as the raw address.
                            if (ns.remoteEndpoint.length() > 5) {
                                String resolvedName = "";
                                String ipAddr = ns.remoteAddress;

                                // The cache is checked first. A new lookup through getHostName may
                                // block on a reverse name query, which is why this runs off the UI
                                // thread.
                                if (ipHostCache.containsKey(ipAddr)) {
                                    resolvedName = ipHostCache.get(ipAddr);
                                } else {
                                    if (ns.protocol.contains("6")) {
                                        InetAddress address = Inet6Address.getByName(ipAddr);
                                        resolvedName = address.getHostName();
                                    } else {
                                        InetAddress address = InetAddress.getByName(ipAddr);
                                        resolvedName = address.getHostName();
                                    }
                                    ipHostCache.put(ipAddr, resolvedName);
                                }
                                ns.remoteHostName = resolvedName;
                            } else {
                                ns.remoteHostName = "";
                            }
                        }  catch (UnknownHostException e) {
                            e.printStackTrace();
                        }
                    }
                    // Called once after all entries are processed, so names appear together rather
                    // than row by row.
                    notifyAdapter();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter changes must be signalled on the UI thread. The activity check skips this when the
     * fragment has no activity or the activity is finishing. The adapter check covers the thread
     * ending before onCreateView has created the adapter.
     */
    private void notifyAdapter() {
        try {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                final NetstatFragment fragment = this;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (fragment.adapter != null)
                            fragment.adapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the fragment's entries field directly in getView and getCount.
     */
    final class NetstatAdapter extends ArrayAdapter<NetstatData> {
        private Context context;
        private int layoutId;

        public NetstatAdapter(Context context, int textViewResourceId) {
            super(context, R.layout.netstat_list_row, entries);
            this.context = context;
            this.layoutId = R.layout.netstat_list_row;
        }

        @Override
        public final View getView(final int row, View view, ViewGroup parent) {
            NetstatViewHolder holder;
            if (view == null) {
                view = View.inflate(getContext(), layoutId, null);
                holder = new NetstatViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (NetstatViewHolder) view.getTag();
            }

            NetstatData ns = entries.get(row);
            holder.protocolView.setText(ns.protocol);
            holder.localAddrView.setText(ns.localAddress);
            // An empty remoteHostName means no name has been resolved yet or the endpoint was
            // skipped. The port text is appended directly, with no separator added here.
            if (ns.remoteHostName.equals("")) {
                holder.remoteAddrView.setText(ns.remoteAddress + ns.remotePort);
            } else {
                holder.remoteAddrView.setText(ns.remoteHostName + ns.remotePort);
            }
            String statusStr = ns.state;
            // Six known states map to localized strings; any other state text is shown as parsed.
            if (ns.state.equals("ESTABLISHED")) {
                statusStr = context.getString(R.string.net_established);
            } else if (ns.state.equals("LISTEN")) {
                statusStr = context.getString(R.string.net_listen);
            } else if (ns.state.equals("CLOSE")) {
                statusStr = context.getString(R.string.net_close);
            } else if (ns.state.equals("CLOSE_WAIT")) {
                statusStr = context.getString(R.string.net_close_wait);
            } else if (ns.state.equals("TIME_WAIT")) {
                statusStr = context.getString(R.string.net_time_wait);
            } else if (ns.state.equals("LAST_ACK")) {
                statusStr = context.getString(R.string.net_last_ack);
            }
            holder.statusView.setText(statusStr);
            
            return view;
        }

        @Override
        public final int getCount() {
            // Returns 0 when the field is null. The header and footer are not counted here, since
            // ListView adds them around this adapter.
            return entries == null ? 0 : entries.size();
        }
    }

    /**
     * Caches a row's four text views, so recycled rows skip the lookups.
     */
    final static class NetstatViewHolder {
        public TextView protocolView;
        public TextView localAddrView;
        public TextView remoteAddrView;
        public TextView statusView;

        public NetstatViewHolder(View view) {
            protocolView = (TextView) view.findViewById(R.id.tvProtocol);
            localAddrView = (TextView) view.findViewById(R.id.tvLocalAddr);
            remoteAddrView = (TextView) view.findViewById(R.id.tvRemoteAddr);
            statusView = (TextView) view.findViewById(R.id.tvStatus);
        }
    }
}
