/*
 * Shows the output of one root dumpsys command as a scrolling list of lines, with menu items to
 * pick the command, change the font size, refresh now and toggle auto refresh. prepareCommands
 * fills the shared list of available commands. refreshData runs the chosen command on a worker
 * thread and then replaces the dumpsysData field on the UI thread. DumpsysAdapter reads that field
 * directly for both the row count and the row text. While auto refresh is on, a Timer repeats the
 * refresh every five seconds; onPause stops it and onResume starts a new one, so nothing refreshes
 * while the screen is hidden.
 */
package info.selmevia.taskmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DumpsysActivity extends AppCompatActivity {

    /**
     * Kept as a field so the anonymous listeners and the adapter can reach the activity as a
     * Context.
     */
    Context context = this;

    /**
     * refreshData replaces this list as a whole rather than editing it in place; the adapter reads
     * this field on every call, so a new list shows once notifyDataSetChanged runs.
     */
    List<DumpsysData> dumpsysData = new ArrayList<DumpsysData>();
    DumpsysAdapter adapter;

    /**
     * Set by onPause and cleared by onResume; the timer task checks it so that a tick arriving
     * after a pause does no work.
     */
    boolean paused = false;
    // Auto Refresh Timer
    private Timer refreshTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the inflated views use it.
        Util.setTheme(context, this);

        setContentView(R.layout.activity_dumpsys);

        ActionBar ab = this.getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true); // show or hide the default home button
        ab.setDisplayHomeAsUpEnabled(true);
        this.setTitle(context.getString(R.string.dumpsys));

        // The empty view shows whenever the adapter count is zero; messageView is the loading
        // message that refreshData shows and hides.
        emptyView = (TextView)this.findViewById(R.id.emptyView);
        messageView = (TextView)this.findViewById(R.id.messageView);

        listView = (ListView) findViewById(R.id.lvDumpsys);
        listView.setEmptyView(emptyView);

        // Commands must be ready before refreshData, which looks up COMMAND_AVAILABLE_LIST by the
        // saved command index.
        prepareCommands();
        refreshData(false);

        // refreshData's result comes from a worker thread through runOnUiThread, so it is posted
        // and runs after onCreate returns, when the adapter already exists.
        adapter = new DumpsysAdapter(context, R.layout.dumpsys_list_row);
        listView.setAdapter(adapter);

        startAutoRefresh();
    }

    /**
     * Cancels any running timer and makes a new one, but adds a schedule only when auto refresh is
     * enabled; with the preference off this leaves an idle timer.
     */
    private void startAutoRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }

        refreshTimer = new Timer();
        // Runs first with no delay and then every 5000 ms, which is five seconds.
        if (PrefsUtil.bAutoRefreshDumpsys) {
            refreshTimer.schedule(new TimerTask() {
                @Override public void run() {
                    // The timer runs on its own thread, so the work is posted to the UI thread
                    // because it touches views.
                    if (!paused && !isFinishing()) {
                        try {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    prepareCommands();
                                    refreshData(false);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }

                    }
                }
            }, 0, 5000);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the timer so no tick posts work to a destroyed activity.
        stopAutoRefresh();
        super.onDestroy();

    }

    @Override
    public void onPause() {
        // The flag is set before the timer stops, so a tick that is already running skips its
        // refresh.
        paused = true;
        stopAutoRefresh();
        super.onPause();
    }

    @Override
    public void onResume() {
        paused = false;
        // Starts a new timer because onPause cancelled the old one and a cancelled Timer cannot be
        // scheduled again.
        startAutoRefresh();
        super.onResume();
    }

    /**
     * cancel stops future ticks, purge removes the cancelled tasks from the queue, and clearing
     * the field tells startAutoRefresh there is nothing left to cancel.
     */
    private void stopAutoRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    ListView listView;
    private TextView emptyView;
    TextView messageView;

    /**
     * Stores the row's text view in the row's tag so that recycled rows skip findViewById.
     */
    static final class ViewHolder {
        public TextView textView;

        public ViewHolder(View v) {
            textView = (TextView) v.findViewById(R.id.tvLine);
        }
    }

    /**
     * The list is static and shared, so it is filled once per process; if no command is found it
     * stays empty, and each later call asks dumpsys again.
     */
    final void prepareCommands() {
        if (DumpsysParser.COMMAND_AVAILABLE_LIST.size() == 0) {
            DumpsysParser.prepareDumpSysCommand(context);
        }

    }

    /**
     * Shows the loading message, runs the dumpsys command off the UI thread and swaps the result
     * in on the UI thread. On a failure the list empties and the loading message goes, so the
     * empty view shows that there is no output.
     */
    final void refreshData(final boolean scrollToTop) {
        // The lock covers only showing the message and starting the thread; the worker runs
        // outside it, so each overlapping refresh posts its own result and the last one to finish
        // is shown.
        synchronized (this) {
            messageView.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {
                public void run() {
                    // Skips the root command if the activity began closing before the worker
                    // started.
                    if (isFinishing()) {
                        return;
                    }

                    try {
                        // Throws if the saved index is outside the command list; the catch below
                        // then ends the refresh with no output.
                        final ArrayList<DumpsysData> dumpSysCommand = DumpsysParser.getDumpSysCommand(DumpsysParser.COMMAND_AVAILABLE_LIST.get(PrefsUtil.dumpsysCommandIndex));

                        // Checked again because the command can take a while, and the activity may
                        // be finishing by the time it returns.
                        if (isFinishing()) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // show the new dumpsys output
                                if (adapter != null) {
                                    dumpsysData = dumpSysCommand;
                                    adapter.notifyDataSetChanged();
                                    // scrollToTop is true only after a new command is chosen, so
                                    // the new output starts at its first line.
                                    if (scrollToTop) {
                                        listView.setSelection(0);
                                    }
                                    messageView.setVisibility(View.GONE);
                                }
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty list makes getCount return zero, so the empty view
                                // takes the list's place.
                                dumpsysData = new ArrayList<DumpsysData>();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                messageView.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }).start();

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dumpsys, menu);

        // Kept so the auto refresh handler can flip the check mark without looking the item up
        // again.
        autoRefreshItem = menu.findItem(R.id.action_auto_refresh);
        autoRefreshItem.setChecked(PrefsUtil.bAutoRefreshDumpsys);
        return true;
    }

    private MenuItem autoRefreshItem;
    String[] fontSizeEntries;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        final Context context = this;
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_auto_refresh) {
            if (autoRefreshItem != null) {
                // The new state is the opposite of the current check mark; it is saved as a
                // preference, and startAutoRefresh reads it to decide whether to schedule.
                boolean bChecked = !autoRefreshItem.isChecked();

                autoRefreshItem.setChecked(bChecked);
                PrefsUtil.getDefault(context).setAutoRefreshDumpsys(bChecked);

                startAutoRefresh();
            }

            return true;

        } else if (id == R.id.action_refresh) {
            refreshData(false);
            return true;

        } else if (id == R.id.action_type) {

            String title = context.getString(R.string.dumpsys);
            String ok = context.getString(R.string.ok);
            String cancel = context.getString(R.string.cancel);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The checked position is an index into COMMAND_AVAILABLE_LIST, which the
                    // dialog lists, so it stays valid as a dumpsys command index.
                    final int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

                    // Saved before refreshData(true), whose worker looks up the command by
                    // PrefsUtil.dumpsysCommandIndex; passing true scrolls the new output to its
                    // first line.
                    PrefsUtil.getDefault(context).setDumpsysCommandIndex(selectedPosition);
                    refreshData(true);

                }
            };
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            };

            // The dialog lists the available commands in list order, so the position it returns
            // maps straight to an index in COMMAND_AVAILABLE_LIST.
            String[] commands = DumpsysParser.COMMAND_AVAILABLE_LIST.toArray(new String[0]);

            int selectIndex = PrefsUtil.dumpsysCommandIndex;

            Util.showOkCancelDialogWithSingleChoiceWithSelected(context, title, ok, cancel, okListener, cancelListener,
                    commands, selectIndex);

            return true;

        } else if (id == R.id.action_font) {

            // The entries are numeric strings; each one is parsed as a font size, and getView
            // applies the chosen size to every row.
            fontSizeEntries = getResources().getStringArray(R.array.fontSizeArray);

            String title = context.getString(R.string.font_size);
            String ok = context.getString(R.string.ok);
            String cancel = context.getString(R.string.cancel);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    final int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                    // For example, if the array held "12", "14" and "16" and the second were
                    // checked, position 1 would give a fontSizeNum of 14.
                    int fontSizeNum = Integer.parseInt(fontSizeEntries[selectedPosition]);

                    PrefsUtil.getDefault(context).setDumpsysFontSizeNum(fontSizeNum);
                    // Rows read the size in getView, so the redraw that the refresh triggers shows
                    // them at the new size.
                    refreshData(false);

                }
            };
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            };

            // Defaults to the first entry when no entry equals the current size; if several
            // entries match, the last one wins.
            int selectIndex = 0;
            for (int i = 0; i != fontSizeEntries.length; i++) {
                if (Integer.parseInt(fontSizeEntries[i]) == PrefsUtil.dumpsysFontSizeNum) {
                    selectIndex = i;
                }
            }

            Util.showOkCancelDialogWithSingleChoiceWithSelected(context, title, ok, cancel, okListener, cancelListener,
                    fontSizeEntries, selectIndex);


            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Ignores the list handed to super for its data: getCount and getView both read
     * activity.dumpsysData, so replacing that field is enough to change what is shown.
     */
    final class DumpsysAdapter extends ArrayAdapter<DumpsysData> {
        private DumpsysActivity activity;
        private int rowLayoutId = R.layout.dumpsys_list_row;

        public DumpsysAdapter(Context context, int rowLayoutId) {
            super(context, R.layout.dumpsys_list_row, dumpsysData);
            this.activity = DumpsysActivity.this;
        }

        /**
         * Reuses a recycled row and its holder when one is given; the text size is set on every
         * bind, so a font change also reaches recycled rows.
         */
        @Override
        final public View getView(int position, View rowView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (null == rowView) {
                rowView = View.inflate(getContext(), rowLayoutId, null);

                viewHolder = new ViewHolder(rowView);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)rowView.getTag();
            }
            DumpsysData data = activity.dumpsysData.get(position);

            viewHolder.textView.setText(data.line);

            viewHolder.textView.setTextSize(PrefsUtil.dumpsysFontSizeNum);

            return rowView;
        }

        @Override
        final public int getCount() {
            // Returns zero for a null list, so the empty view shows instead of the list failing.
            if(activity.dumpsysData == null) {
                return 0;
            }
            else {
                return activity.dumpsysData.size() ;
            }
        }

    }
}
