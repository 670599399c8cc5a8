/*
 * Shows file locks reported by LockParser, merged by owner and mode and labelled with the owning
 * app. onCreateView refreshes a static pid-to-package table from Util.execTopCommand4PidHash, then
 * calls loadLocks. loadLocks parses the locks, merges duplicates, attaches package names, sorts
 * them and connects the list to LockAdapter, all on the calling thread. The adapter reads lockData
 * from the fragment and uses the same table to choose each row's name, icon and click behaviour.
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

public class LockFragment extends Fragment
{
    private Context context;
    private View contentView;
    private View headerView;
    private TextView emptyView;
    private LockAdapter adapter;
    private ListView lockList;
    private List<LockData> lockInfos = new ArrayList<LockData>();
    private List<LockData> lockData = new ArrayList<LockData>();

    /**
     * Static, so entries persist across fragment instances; onCreateView adds and overwrites
     * entries but never removes them.
     */
    private static Hashtable<Integer, String> pidToPackage = null;

    public static boolean bLockSupported = false;

    public static LockFragment newInstance()
    {
        LockFragment fragment = new LockFragment();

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
        context = getActivity();
        contentView = inflater.inflate(R.layout.fragment_lock, container, false);

        headerView = inflater.inflate(R.layout.lock_list_row_header, null);

        if ( pidToPackage == null )
        {
            pidToPackage = new Hashtable<>();
        }

        // Each TopData maps its pid to its package name, and a pid seen again overwrites the
        // earlier name.
        ArrayList<TopData> topInfo = Util.execTopCommand4PidHash();

        for ( int i=0; i != topInfo.size(); ++i )
        {
            TopData d = topInfo.get(i);
            pidToPackage.put(d.pid, d.pkname);
        }

        loadLocks();

        return contentView;
    }

    private void loadLocks()
    {
        lockInfos = LockParser.parseLockInfo(LockParser.LOCKINFO_COMMAND);

        // Cleared rather than replaced, so it stays the same list object that the adapter's
        // getCount and getView read.
        lockData.clear();

        // Groups entries by toString, i.e. pid,type,readWrite. The first entry for a key is kept
        // and its count is raised for each repeat, so three identical entries become one with
        // count 3.
        Hashtable<String, LockData> lks = new Hashtable<String, LockData>();

        for ( int i=0; i != lockInfos.size(); ++i )
        {
            LockData d = lockInfos.get(i);

            if ( lks.containsKey(d.toString()))
            {
                LockData dd = lks.get(d.toString());
                dd.count++;
            }
            else
            {
                lks.put(d.toString(), d);
            }
        }

        Set set = lks.keySet();

        Iterator iterator = set.iterator();

        while (iterator.hasNext())
        {
            String pd = (String)iterator.next();

            LockData d = lks.get(pd);

            // pid is a long and the table has Integer keys, so it is cast to int for the lookup;
            // an unknown pid keeps an empty appName.
            if ( pidToPackage.containsKey((int)d.pid) )
            {
                d.appName = pidToPackage.get((int)d.pid);
            }

            lockData.add(d);
        }

        try
        {
            if ( lockData.size() > 0 )
            {
                // WRITE sorts before every other mode, and equal modes sort by appName; other
                // modes sort by their names after WRITE.
                Collections.sort(lockData, new Comparator<LockData>()
                {
                    public int compare(LockData a, LockData b) {

                        if ( a.readWrite.equals("WRITE") && !b.readWrite.equals("WRITE"))
                            return -1;
                        else if ( a.readWrite.equals(b.readWrite) )
                        {
                            return a.appName.compareTo(b.appName);
                        }
                        else
                            return b.readWrite.equals("WRITE") ? 1 : a.readWrite.compareTo(b.readWrite);
                    }
                });
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        emptyView = (TextView) contentView.findViewById(R.id.emptyView);
        lockList = (ListView) contentView.findViewById(R.id.lvLock);
        lockList.setEmptyView(emptyView);

        lockList.addHeaderView(headerView);

        View footer = LayoutInflater.from(context).inflate(R.layout.dummy_footer, null);
        lockList.addFooterView(footer, null, false);

        // The adapter's backing list is lockData, the same object getCount and getView read.
        adapter = new LockAdapter(context, R.layout.lock_list_row);
        lockList.setAdapter(adapter);
    }

    /**
     * Row adapter over the enclosing fragment's lockData. It shows READ and WRITE as localized
     * labels and any other mode as given.
     */
    final class LockAdapter extends ArrayAdapter<LockData> {
        Context context;
        private LockFragment fragment;
        private int layoutId;

        public LockAdapter(Context context, int layoutId) {
            super(context, R.layout.lock_list_row, lockData);

            this.fragment = LockFragment.this;
            this.context = context;
            this.layoutId = R.layout.lock_list_row;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            LockViewHolder holder;
            if ( convertView == null )
            {
                convertView = View.inflate(getContext(), layoutId, null);
                holder = new LockViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (LockViewHolder) convertView.getTag();
            }

            LockData item = fragment.lockData.get(position);

            if ( item.readWrite.equals("READ") ){
                holder.readWriteView.setText(this.context.getString(R.string.read));
            }
            else {if ( item.readWrite.equals("WRITE") ) {
                holder.readWriteView.setText(this.context.getString(R.string.write));
            }else{
                holder.readWriteView.setText(item.readWrite);
            }}

            // Name
            String name = "";

            // For a known pid, the name and icon come from AppBasicInfo when it resolves;
            // otherwise the name is looked up by package and the lock icon is used. Every part of
            // the row then opens that package's app info screen.
            if ( pidToPackage.containsKey((int)item.pid) )
            {
                String appPkName = pidToPackage.get((int)item.pid);

                AppBasicInfo bi = Util.getAppBasicInfoWithoutIcon(context, appPkName);

                if ( bi != null )
                {
                    name = bi.appname;

                    holder.iconView.setImageDrawable(Util.getAppIcon(context, bi.pkname));
                }
                else
                {
                    name = Util.getAppName(context, appPkName);

                    holder.iconView.setImageResource(R.drawable.ic_action_lock);
                }

                holder.nameView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        Util.showAppInfo(context, appPkName);
                    }
                });

                holder.iconView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        Util.showAppInfo(context, appPkName);
                    }
                });

                holder.typeView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        Util.showAppInfo(context, appPkName);
                    }
                });

                holder.readWriteView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        Util.showAppInfo(context, appPkName);
                    }
                });
            }
            else
            {
                // For an unknown pid, the name is looked up by pid. The no-op listeners replace
                // any that a recycled row still holds from a known-pid item.
                name = Util.getAppName(context, item.pid);

                holder.iconView.setImageResource(R.drawable.ic_action_lock);

                holder.nameView.setOnClickListener(new View.OnClickListener()		{
                    public void onClick(View view) { }
                });

                holder.iconView.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view) { }
                });

                holder.typeView.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view) { }
                });

                holder.readWriteView.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view) { }
                });
            }

            // A count above 1 marks merged duplicates, for example "Name (3)".
            if ( item.count > 1 )
                holder.nameView.setText(name + " ("+item.count +")");
            else
                holder.nameView.setText(name);

            holder.typeView.setText(item.type);

            return convertView;
        }

        @Override
        public final int getCount() {
            if ( fragment.lockData == null )
                return 0;
            return fragment.lockData.size();
        }
    }

    /**
     * Caches the row's icon and three text views for reuse across recycled rows.
     */
    static final class LockViewHolder {
        public ImageView iconView;
        public TextView  nameView;
        public TextView  typeView;
        public TextView  readWriteView;

        public LockViewHolder(View mainView) {
            iconView    = (ImageView) mainView.findViewById(R.id.image);

            nameView    = (TextView)  mainView.findViewById(R.id.tvName);
            typeView = (TextView) mainView.findViewById(R.id.tvType);
            readWriteView    = (TextView)  mainView.findViewById(R.id.tvReadwrite);
        }
    }

}
