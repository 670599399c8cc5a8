/*
 * Shows the device log in a filterable, color-coded list. reload reads the log on a background
 * thread through LogcatParser and collects its distinct tags into tagSet. Then, on the UI thread,
 * it swaps the new list into logs and has LogcatListAdapter re-run its last filter, which copies
 * matching entries from logs into the adapter's own visibleLogs that the rows are drawn from. The
 * filter comes either from the text box, applied on each change, or from the tag dialog built from
 * tagSet, and both go through the same substring match on tag and message. While the activity is
 * resumed, a Timer also triggers reload if the auto-refresh preference is set; the timer is
 * stopped on pause and destroy.
 */
package info.selmevia.taskmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LogcatActivity extends AppCompatActivity {

    /**
     * The activity itself, kept as a field so the anonymous listeners and threads below can pass
     * it where a Context is wanted.
     */
    Context context = this;

    /**
     * Full result of the last reload, only ever reassigned, on the UI thread, and read by the
     * adapter's applyFilter.
     */
    List<LogcatData> logs = new ArrayList<>();
    ListView listView;
    LogcatListAdapter adapter;

    EditText filterEdit;

    String fontSizes[];
    /**
     * Static, so the chosen tag carries over into later instances of this activity in the same
     * process; an empty string means no tag filter.
     */
    static String filterTag = "";

    /**
     * Used as a set: keys are the distinct trimmed tags of the last reload and every value is an
     * empty string. Hashtable's per-call locking matters because extractTag fills it on a
     * background thread while the tag menu reads it on the UI thread.
     */
    private Hashtable<String, String> tagSet = new Hashtable<String, String>();
    /**
     * Entries of the tag dialog, kept in a field so the OK handler can map the checked position
     * back to a tag.
     */
    ArrayList<String> tagList;

    private TextView emptyView;

    TextView messageView;

    /**
     * Set in onPause and cleared in onResume; a timer tick that arrives while paused does nothing.
     */
    boolean paused = false;

    /**
     * Text colors per log priority, set in onCreate and read by getView.
     */
    private int debugColor = 0;
    private int errorColor = 0;
    private int infoColor = 0;
    private int warnColor = 0;
    private int verboseColor = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setTheme(context, this);
        setContentView(R.layout.activity_logcat);

        debugColor = Color.BLUE;
        errorColor = Color.RED;
        // Info and warning use custom shades; fatal and assert take the error color, and a line
        // without a priority keeps whatever color the reused row last had.
        infoColor = Color.parseColor("#2E7D32");
        warnColor = Color.parseColor("#FF6F00");
        verboseColor = Color.BLACK;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(context.getString(R.string.logcat_reader));

        emptyView = (TextView) findViewById(R.id.emptyView);
        messageView = (TextView) this.findViewById(R.id.messageView);
        listView = (ListView) findViewById(R.id.lvLogcat);
        filterEdit = (EditText) findViewById(R.id.txtFilter);
        // Refilters on every change to the box; the typed text replaces any tag chosen from the
        // dialog as the active filter.
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                if (adapter != null) {
                    String key = filterEdit.getText().toString();
                    adapter.applyFilter(key);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        // Only an Enter key event hides the keyboard and is consumed; IME actions that arrive with
        // a null event return false, so default handling goes on.
        filterEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
                    Util.hideKeyboard(context, filterEdit);
                    return true;
                }
                return false;
            }
        });

        listView.setEmptyView(emptyView);

        // The adapter is created before the first reload, since the UI-thread step of reload skips
        // its update while adapter is null.
        adapter = new LogcatListAdapter(context, R.layout.logcat_list_row);

        listView.setAdapter(adapter);

        reload(false, false);

    }

    private Timer timer;

    /**
     * scrollTop moves the list back to the first row after loading. clearLog has LogcatParser
     * clear the device log instead of reading it, which yields an empty list and so an empty
     * screen. The lock on this only covers starting the thread, so two calls in a row run two
     * loads whose UI updates land in the order the loads finish.
     */
    final void reload(final boolean scrollTop, final boolean clearLog) {

        synchronized (this) {

            // Stays visible until the UI-thread step below hides it.
            messageView.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        try {
                            // An empty query makes LogcatParser read the whole log with no grep.
                            String grep = "";
                            final ArrayList<LogcatData> listTemp = LogcatParser.getLogcatCommand(context, grep, clearLog);
                            extractTag(listTemp);
                            // Checked again because the activity may have started finishing while
                            // the log was being read.
                            if (!isFinishing())
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adapter != null) {
                                            // The adapter filters from the activity's logs field,
                                            // so it must be replaced before applyFilter runs; the
                                            // filter last applied, typed text or chosen tag, stays.
                                            logs = listTemp;
                                            adapter.applyFilter(adapter.filterKey);
                                            adapter.notifyDataSetChanged();
                                            if (scrollTop) {
                                                listView.setSelection(0);
                                            }
                                            messageView.setVisibility(View.GONE);
                                        }
                                    }
                                });
                        } catch (Exception e) {
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Rebuilds tagSet from scratch, so tags no longer in the log drop out of the menu, and
     * duplicate tags collapse into one key. A null list leaves the set empty.
     */
    protected void extractTag(ArrayList<LogcatData> list) {

        if (tagSet == null)
            return;

        tagSet.clear();

        if (list == null)
            return;

        for (int i = 0; i != list.size(); i++) {
            String tag = list.get(i).tag.trim();
            if (!tagSet.containsKey(tag)) {
                tagSet.put(tag, "");
            }
        }
    }

    @Override
    public void onDestroy() {
        stopTimer();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        paused = true;
        stopTimer();
        super.onPause();
    }


    @Override
    public void onResume() {
        paused = false;

        // Cancels any timer left from before replacing it, so only one schedule runs at a time.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        timer = new Timer();

        if (PrefsUtil.bAutoRefreshDumpsys) {
            // The period of 43200000 ms is 12 hours. The initial delay of 0 makes each resume
            // reload at once, in addition to the load from onCreate. Timer runs tasks on its own
            // thread, so the reload is posted to the UI thread.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if (paused) return;
                    if (isFinishing()) return;

                    try {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                reload(false, false);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 43200000);
        }

        super.onResume();
    }


    /**
     * Does nothing when no timer exists, so onPause followed by onDestroy needs no extra check.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.logcat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_refresh:
                reload(false, false);
                return true;

            // Clearing runs in the background while the tag set is emptied here at once; the
            // reload then rebuilds it from the empty result.
            case R.id.action_clear:
                reload(false, true);
                tagSet.clear();
                return true;

            case R.id.action_font:
                fontSizes = getResources().getStringArray(R.array.fontSizeArray);
                String tFontSizeTitle = context.getString(R.string.font_size);
                String tFontSizeOK = context.getString(R.string.ok);
                String tFontSizeCancel = context.getString(R.string.cancel);

                // Falls back to the first size when the stored size is not in the array.
                int selIdx = 0;
                for (int i = 0; i != fontSizes.length; i++) {
                    int fontTemp = Integer.parseInt(fontSizes[i]);
                    if (fontTemp == PrefsUtil.logcatFontSizeNum) {
                        selIdx = i;
                    }
                }

                Util.showOkCancelDialogWithSingleChoiceWithSelected(context, tFontSizeTitle, tFontSizeOK,
                        tFontSizeCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                AlertDialog alertDialog = (AlertDialog) dialog;
                                int selectedIndex = alertDialog.getListView().getCheckedItemPosition();
                                // The new size is saved through PrefsUtil, and reload redraws the
                                // rows, whose getView applies PrefsUtil.logcatFontSizeNum.
                                int selectedValue = Integer.parseInt(fontSizes[selectedIndex]);
                                PrefsUtil.getDefault(context).setLogcatFontSizeNum(selectedValue);
                                reload(false, false);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }, fontSizes, selIdx);

                return true;

            case R.id.action_tag:
                String tSortByTitle = context.getString(R.string.action_tag);
                String tSortByOK = context.getString(R.string.ok);
                String tSortByCancel = context.getString(R.string.cancel);

                // Index 0 is always the All entry, so a stored tag's index is its position after
                // that entry. The tags are read from a copy taken under the table's lock, as a
                // reload thread may be refilling the table.
                if (tagList != null)
                    tagList.clear();
                tagList = new ArrayList<String>();
                // Add All as the first item
                tagList.add(context.getString(R.string.all));
                // Stays 0 (All) when no tag is chosen or the chosen one is not among the current
                // tags.
                int tagSelIdx = 0;
                boolean tagFound = false;
                for (String str : new ArrayList<String>(tagSet.keySet())) {
                    if (str.equals("")) continue;
                    tagList.add(str);
                    if (filterTag.equals(str)) {
                        tagSelIdx = tagList.size() - 1;
                        tagFound = true;
                    }
                }

                // A chosen tag absent from the latest log is appended last so it still appears,
                // though the dialog opens on All; for example, current tags A and B with filterTag
                // C give All, the current tags, then C, with All checked.
                if (!tagFound && !filterTag.equals("")) {
                    tagList.add(filterTag);
                }

                Util.showOkCancelDialogWithSingleChoiceWithSelected(context, tSortByTitle, tSortByOK,
                        tSortByCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                AlertDialog alertDialog = (AlertDialog) dialog;
                                int selectedIndex = alertDialog.getListView().getCheckedItemPosition();
                                // Picking All sets filterTag to empty, and applyFilter with an
                                // empty key shows every entry. A tag is applied as a substring
                                // filter on tag and message, like typed text, and leaves the text
                                // box unchanged.
                                filterTag = tagList.get(selectedIndex);
                                if (selectedIndex == 0) {
                                    filterTag = "";
                                }
                                if (adapter != null) {
                                    adapter.applyFilter(filterTag);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }, tagList, tagSelIdx);

                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Caches a row's three text views in the row's tag so recycled rows skip the lookups.
     */
    static final class LogcatRowHolder {

        public TextView packageView;
        public TextView tagView;
        public TextView lineView;

        public LogcatRowHolder(View row) {
            packageView = (TextView) row.findViewById(R.id.tvPackage);
            tagView = (TextView) row.findViewById(R.id.tvTag);
            lineView = (TextView) row.findViewById(R.id.tvLine);
        }
    }

    /**
     * getCount and getView both read visibleLogs rather than the list handed to the superclass,
     * and applyFilter rebuilds visibleLogs from the activity's logs.
     */
    final class LogcatListAdapter extends ArrayAdapter<LogcatData> {

        private int layoutResourceId = R.layout.logcat_list_row;
        private LogcatActivity activity;
        private ArrayList<LogcatData> visibleLogs = new ArrayList<>();
        /**
         * The raw key last applied, before lowercasing, so reload can re-run the same filter on
         * fresh data.
         */
        private String filterKey = "";

        public LogcatListAdapter(Context context, int textViewResourceId) {
            super(context, R.layout.logcat_list_row, logs);
            activity = LogcatActivity.this;
            // Fills visibleLogs from whatever logs holds at construction, which in onCreate is the
            // initial empty list.
            applyFilter("");
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            LogcatRowHolder holder;

            // A recycled row already carries its holder; only a new row is inflated and given one.
            if (row == null) {
                row = View.inflate(getContext(), layoutResourceId, null);
                holder = new LogcatRowHolder(row);
                row.setTag(holder);
            } else {
                holder = (LogcatRowHolder) row.getTag();
            }

            LogcatData data = visibleLogs.get(position);

            holder.tagView.setText(data.tag);
            // Entries whose pid was not parsed show 0.
            holder.packageView.setText(data.pid + "");
            holder.lineView.setText(data.message);

            if (data.priority.equals("D")) {
                holder.tagView.setTextColor(debugColor);
                holder.packageView.setTextColor(debugColor);
                holder.lineView.setTextColor(debugColor);
            } else if (data.priority.equals("E") || data.priority.equals("F") || data.priority.equals("A")) {
                holder.tagView.setTextColor(errorColor);
                holder.packageView.setTextColor(errorColor);
                holder.lineView.setTextColor(errorColor);
            } else if (data.priority.equals("I")) {
                holder.tagView.setTextColor(infoColor);
                holder.packageView.setTextColor(infoColor);
                holder.lineView.setTextColor(infoColor);
            } else if (data.priority.equals("W")) {
                holder.tagView.setTextColor(warnColor);
                holder.packageView.setTextColor(warnColor);
                holder.lineView.setTextColor(warnColor);
            } else if (data.priority.equals("V")) {
                holder.tagView.setTextColor(verboseColor);
                holder.packageView.setTextColor(verboseColor);
                holder.lineView.setTextColor(verboseColor);
            }

            // The font size is read on every bind, so a reload after changing it restyles all
            // rows.
            holder.tagView.setTextSize(PrefsUtil.logcatFontSizeNum);
            holder.packageView.setTextSize(PrefsUtil.logcatFontSizeNum);
            holder.lineView.setTextSize(PrefsUtil.logcatFontSizeNum);

            return row;
        }

        @Override
        public final int getCount() {
            if (visibleLogs == null) return 0;
            return visibleLogs.size();
        }

        /**
         * Matching is case-insensitive in the default locale, against the trimmed tag and message.
         * For example, key 'Act' keeps a row tagged ActivityManager and one whose message contains
         * 'action'.
         */
        public final void applyFilter(String key) {
            filterKey = key;
            key = key.toLowerCase(Locale.getDefault());
            visibleLogs.clear();
            // To show all / clear all filter
            if (key.length() == 0) {
                visibleLogs.addAll(activity.logs);
            } else {
                for (LogcatData data : activity.logs) {
                    if (data.tag.trim().toLowerCase(Locale.getDefault()).contains(key) || data.message.trim().toLowerCase(Locale.getDefault()).contains(key)) {
                        visibleLogs.add(data);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }
}
