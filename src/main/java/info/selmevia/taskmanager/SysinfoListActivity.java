/*
 * Lists the stored DataOs records from DBHelperOs, with received and sent bytes in decimal
 * kilobytes and the record time. A tap opens AddUsageActivity for that record's idpk with request
 * code 0, and a RESULT_OK reply reloads the list. A long press offers a delete that asks for
 * confirmation and then reloads the list. The adapter reads the activity's osList field, so
 * refreshOsList only needs to replace that field and notify. The database helper is closed in
 * onDestroy.
 */
package info.selmevia.taskmanager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.format.DateUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SysinfoListActivity extends AppCompatActivity {
    Context context = this;
    DBHelperOs dbHelper;
    List<DataOs> osList = new ArrayList<DataOs>();
    private ListView listView;
    private SysinfoListAdapter adapter;
    /**
     * Prints at most two decimals and drops trailing zeros. For example, 1536 bytes / 1000.0 gives
     * "1.54" and 2000 bytes gives "2".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.##");
    private TextView emptyView;
    PopupMenu popupMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setTheme(context, this);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(context.getString(R.string.sysinfo));
        setContentView(R.layout.activity_sysinfo_list);

        if (dbHelper == null) {
            dbHelper = new DBHelperOs(context);
        }
        // Loads every record once at creation; after that the list changes only through
        // refreshOsList.
        osList = dbHelper.getAllOs();

        emptyView = (TextView) findViewById(R.id.emptyView);
        listView = (ListView) findViewById(R.id.lvMain);
        listView.setEmptyView(emptyView);
        adapter = new SysinfoListAdapter(context, R.layout.sysinfo_list_row);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(
                new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        try {
                            // The list has no header, so the position indexes osList directly.
                            int id = osList.get(position).idpk;
                            Intent i = new Intent();
                            i.setClass(context, AddUsageActivity.class);
                            i.putExtra("id", id);
                            // Request code 0 is the one onActivityResult checks before it reloads.
                            startActivityForResult(i, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );

        listView.setOnItemLongClickListener(
                new ListView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, final View view, final int position, long l) {
                        // Closes the menu of an earlier long press, so only one row menu is open
                        // at a time.
                        if (popupMenu != null) {
                            popupMenu.dismiss();
                        }
                        popupMenu = new PopupMenu(context, view);
                        MenuInflater inflater = popupMenu.getMenuInflater();
                        inflater.inflate(R.menu.popup_usage_row, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {

                                int id = item.getItemId();

                                if (id == R.id.action_delete) {
                                    String title = context.getString(R.string.delete_usage);
                                    String message = context.getString(R.string.delete_usage_desc);
                                    String ok = context.getString(R.string.ok);
                                    String cancel = context.getString(R.string.cancel);

                                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                                    {
                                        // Deletes the record at the position captured on the long
                                        // press, then reloads every record from the database so
                                        // the list matches what is stored.
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (dbHelper == null) {
                                                dbHelper = new DBHelperOs(context);
                                            }

                                            if (osList != null) {
                                                DataOs d = osList.get(position);
                                                dbHelper.deleteOs(d);
                                                refreshOsList();
                                            }
                                        }
                                    };

                                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    };

                                    Util.showOkCancelDialog(context, title, message, ok, cancel, listener, cancelListener);
                                }
                                // Every menu item is reported as handled, including ones other
                                // than delete.
                                return true;
                            }
                        });

                        popupMenu.show();
                        return true;
                    }
                });
    }

    final void refreshOsList() {
        osList = dbHelper.getAllOs();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    static final class SysinfoRowHolder {
        public TextView dateView;
        public TextView downloadView;
        public TextView uploadView;

        public SysinfoRowHolder(View row) {
            dateView = (TextView) row.findViewById(R.id.tvRecordDate);
            downloadView = (TextView) row.findViewById(R.id.tvDownload);
            uploadView = (TextView) row.findViewById(R.id.tvUpload);
        }
    }

    final class SysinfoListAdapter extends ArrayAdapter<DataOs> {
        private SysinfoListActivity host;
        private int layoutId;
        private Context context;

        public SysinfoListAdapter(Context context, int layoutResourceId) {
            // The list given to ArrayAdapter is only the initial one; getView and getCount read
            // the activity's current osList, so a list replaced by refreshOsList takes effect.
            super(context, R.layout.sysinfo_list_row, osList);
            this.host = SysinfoListActivity.this;
            this.context = context;
            layoutId = R.layout.sysinfo_list_row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SysinfoRowHolder holder;

            if(convertView == null)
            {
                convertView = View.inflate(getContext(), layoutId, null);
                holder = new SysinfoRowHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (SysinfoRowHolder)convertView.getTag();
            }

            DataOs o = osList.get(position);
            // Divides by 1000, not 1024, so the labels are decimal kilobytes.
            holder.downloadView.setText(decimalFormat.format(o.totalRxByteNum / 1000.0) + "KB");
            holder.uploadView.setText(decimalFormat.format(o.totalTxByteNum / 1000.0) + "KB");

            // The day signature string is parsed into a date and shown as an abbreviated time
            // without the year; if parsing or formatting fails, the date label is cleared so a
            // recycled row does not keep an older date.
            String startDate = o.getDaysig();
            try {
                Date d = Util.stringToDate(startDate);
                Calendar cal = Calendar.getInstance();
                cal.setTime(d);
                long time = cal.getTimeInMillis();
                String dayms = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_ALL);
                holder.dateView.setText(dayms);
            } catch (Exception pe) {
                holder.dateView.setText("");
            }

            return convertView;
        }

        @Override
        public int getCount() {
            if (host.osList == null) {
                return 0;
            } else {
                return host.osList.size();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode)
        {
            // Only the record screen started from a tap uses request code 0, and only its
            // RESULT_OK reply triggers a reload.
            case 0:
                if(resultCode==Activity.RESULT_OK)
                {
                    refreshOsList();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // The helper is closed and set to null so it is not used again after destruction.
            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
