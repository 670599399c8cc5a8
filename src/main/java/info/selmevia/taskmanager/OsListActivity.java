/*
 * Lists the usage records that DBHelperOs.getAllOs returns, each row showing received and sent
 * byte totals, battery level and a short record time. A tap opens AddUsageActivity for that row's
 * idpk with request code 0, and a RESULT_OK reply reloads the list. A long press opens a popup
 * whose delete entry, after an OK/cancel dialog, deletes that record and reloads. osList is the
 * shared state: reload replaces the reference, and the adapter reads it through the activity, so
 * the field must always hold the current rows. The helper is created on demand and closed in
 * onDestroy.
 */
package info.selmevia.taskmanager;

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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OsListActivity extends AppCompatActivity {
    Context context = this;
    DBHelperOs dbHelper;

    List<DataOs> osList = new ArrayList<>();

    PopupMenu popupMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // theme
        Util.setTheme(context, OsListActivity.this);
        // home button
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(context.getString(R.string.usage));

        setContentView(R.layout.activity_usage_list);


        if (dbHelper == null) {
            dbHelper = new DBHelperOs(context);
        }

        // Must load before the adapter is built, because the adapter's constructor hands this list
        // to ArrayAdapter.
        osList = dbHelper.getAllOs();

        emptyView = (TextView) findViewById(R.id.emptyView);

        listView = (ListView) findViewById(R.id.lvMain);
        // The empty view is shown whenever the adapter's getCount returns 0, including when osList
        // is null.
        listView.setEmptyView(emptyView);
        adapter = new OsListAdapter(this, R.layout.os_list_row);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                try {
                    // position indexes osList directly, which matches the screen because getView
                    // reads rows from the same field; an index problem is caught and only logged.
                    int idpk = osList.get(position).idpk;
                    Intent i = new Intent();
                    i.setClass(context, AddUsageActivity.class);
                    i.putExtra("id", idpk);
                    // Request code 0 is the value onActivityResult checks before reloading.
                    startActivityForResult(i, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, final View view, final int position, long id) {
                // Dismissing the previous popup keeps at most one row menu open at a time.
                if (popupMenu != null) {
                    popupMenu.dismiss();
                }

                popupMenu = new PopupMenu(context, view);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.popup_usage_row, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.action_delete) {
                            String title = context.getString(R.string.delete_usage);
                            String desc = context.getString(R.string.delete_usage_desc);
                            String lblOk = context.getString(R.string.ok);
                            String lblCancel = context.getString(R.string.cancel);

                            DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (dbHelper == null) {
                                        dbHelper = new DBHelperOs(context);
                                    }
                                    // position is the one captured at the long press and is looked
                                    // up in osList as it stands when OK is pressed.
                                    if (osList != null) {
                                        DataOs os = osList.get(position);
                                        dbHelper.deleteOs(os);
                                        // After the delete, reload re-reads every row so the
                                        // deleted one disappears from the list.
                                        reload();
                                    }
                                }
                            };

                            DialogInterface.OnClickListener onCancelClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing
                                }
                            };

                            Util.showOkCancelDialog(context, title, desc, lblOk, lblCancel, onOkClickListener, onCancelClickListener);
                        }
                        // Returns true for any menu item, so every popup click counts as handled.
                        return true;
                    }
                });
                popupMenu.show();
                // Returning true consumes the long press, so the item click listener does not also
                // open the edit screen.
                return true;
            }
        });
    }

    /**
     * These views are assigned in onCreate; reload checks adapter for null in case it runs before
     * that.
     */
    private TextView emptyView;
    private ListView listView;
    private OsListAdapter adapter;

    /* Reloads the list from the database and refreshes the UI.
     */
    final void reload() {
        // Assumes dbHelper is set: both callers run after onCreate, and the delete path recreates
        // it if needed.
        osList = dbHelper.getAllOs();
        if (adapter != null) {
            // ArrayAdapter still holds the old list reference, but getCount and getView read
            // activity.osList, so this refresh shows the new rows.
            adapter.notifyDataSetChanged();
        }
    }

    final class OsListAdapter extends ArrayAdapter<DataOs> {
        private Context context;
        private int layoutId;
        private OsListActivity activity;

        public OsListAdapter(Context context, int resource) {
            // The layout is always os_list_row whatever resource is passed; row count and contents
            // come from the overrides below.
            super(context, R.layout.os_list_row, osList);
            activity = OsListActivity.this;
            this.context = context;
            layoutId = R.layout.os_list_row;
        }

        /**
         * Caches the four TextViews of a row so recycled rows skip repeated findViewById calls.
         */
        final class ViewHolder {
            public TextView download;
            public TextView upload;
            public TextView recordDate;
            public TextView batteryLevel;

            public ViewHolder(View view) {
                recordDate = (TextView) view.findViewById(R.id.tvRecordDate);
                download = (TextView) view.findViewById(R.id.tvDownload);
                upload = (TextView) view.findViewById(R.id.tvUpload);
                batteryLevel = (TextView) view.findViewById(R.id.tvBatteryLevel);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A new row is inflated and gets its holder as a tag; a recycled convertView already
            // carries one from an earlier call.
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutId, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DataOs os = activity.osList.get(position);

            // Byte totals are shown as plain decimal numbers with no unit conversion.
            holder.download.setText(os.totalRxByteNum + "");
            holder.upload.setText(os.totalTxByteNum + "");
            holder.batteryLevel.setText(os.batteryLevelNum + "%");

            String ds = os.createDate;
            // If parsing or formatting throws, the date cell is set to empty so a recycled row
            // never keeps another record's time.
            try {
                Date date = Util.stringToDate(ds);
                Calendar c = Calendar.getInstance();
                c.setTime(date);

                // Shows date and time, drops the year and abbreviates month and weekday names in
                // the device locale.
                int flags = DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_NO_YEAR
                        | DateUtils.FORMAT_ABBREV_ALL;
                ds = DateUtils.formatDateTime(context, c.getTimeInMillis(), flags);

                holder.recordDate.setText(ds);
            } catch (Exception e) {
                holder.recordDate.setText("");
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the empty view appears instead of a crash.
            if (activity.osList == null) {
                return 0;
            }
            return activity.osList.size();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        // home button
        int id = item.getItemId();
        // The Up button simply finishes this activity, returning to whatever screen started it.
        if (id == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply to the edit screen's request reloads; a cancelled edit leaves the
        // list as it was.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                reload();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (dbHelper != null) {
                // Setting the field to null after closing lets the lazy checks build a fresh
                // helper if it is needed again; close errors are only logged.
                dbHelper.close();
                dbHelper = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
