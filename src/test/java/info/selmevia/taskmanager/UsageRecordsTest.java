/*
 * Runs the usage-record flow with Robolectric. NetTestSupport starts and stops the main screen,
 * and broadcasts and jobs make the app collect a record from TrafficStats totals. The records
 * list, the record editor and DBHelperOs are then checked. setUp fixes the totals at 123456
 * received and 654321 sent, so a collected record shows as "123456/654321". record() builds rows
 * with chosen values that tests insert directly. openRecords and rows read the list the same way
 * each time, as download/upload text pairs.
 */
package info.selmevia.taskmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Collecting usage records, their list, one record, cleanup and export/import. */
@RunWith(RobolectricTestRunner.class)
public class UsageRecordsTest {
    /**
     * The Robolectric application, used by each helper and DBHelperOs here.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        NetTestSupport.reset();
        ShadowTrafficStats.setTotalRxBytes(123456);
        ShadowTrafficStats.setTotalTxBytes(654321);
    }

    private static DataOs record(long rx, long tx) {
        DataOs os = new DataOs();
        os.setTotalrxbytenum(rx);
        os.setTotaltxbytenum(tx);
        // Empty breakdown and a fixed day signature; only the two totals are compared.
        os.setInterfacebreakdownbytestr("");
        os.setDaysig("2026-01-01 10:00:00");
        return os;
    }

    private OsListActivity openRecords(MainActivity main) {
        main.showUsageRecords();
        // Built from the intent the main screen queued, so the list gets exactly what
        // showUsageRecords sent; the idle lets its load finish before rows are read.
        OsListActivity list = Robolectric.buildActivity(OsListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        NetTestSupport.idle();
        return list;
    }

    /** Each row's download and upload. */
    private static List<String> rows(OsListActivity activity) {
        ListView list = activity.findViewById(R.id.lvMain);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view makes a fresh row for each position, so no layout pass
            // is needed.
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tvDownload)).getText() + "/"
                    + ((TextView) row.findViewById(R.id.tvUpload)).getText());
        }
        return rows;
    }

    @org.junit.After
    public void stopMain() {
        NetTestSupport.stopMain();
    }

    @Test
    public void screenOffAddsARecordThatTheRecordsListShows() {
        MainActivity main = NetTestSupport.startMain();
        // Taken before the broadcast, so the time the collection stores must be at or after it.
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        NetTestSupport.idle();

        assertEquals(List.of("123456/654321"), rows(openRecords(main)));
        assertTrue(PrefsUtil.lastCollectInfoTimeNum >= before);
    }

    @Test
    public void shutdownAddsARecordAndAScreenOffWithTheLockPatternGoesHome() {
        NetTestSupport.startMain();
        // FLAG_RECEIVER_REGISTERED_ONLY reaches only receivers registered at run time, such as the
        // running main screen's, and none declared in the manifest.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN).addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));
        NetTestSupport.idle();
        assertEquals(1, new DBHelperOs(app).getOsCount());

        PrefsUtil.putBoolean(app, PrefsUtil.SP_USE_LOCK_PATTERN, true);
        // Clears earlier starts so that the next started activity read below is the one the
        // screen-off causes.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        NetTestSupport.idle();
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The screen-off both sends the user home and adds the second record.
        assertEquals(2, new DBHelperOs(app).getOsCount());
    }

    @Test
    public void longPressDeletesARecordAfterConfirmation() {
        new DBHelperOs(app).addOsRecord(record(100, 200));
        new DBHelperOs(app).addOsRecord(record(300, 400));
        OsListActivity activity = openRecords(NetTestSupport.startMain());
        ListView list = activity.findViewById(R.id.lvMain);

        // Position 0 is the first inserted record, 100/200; the long press opens its popup.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        NetTestSupport.clickPopupItem(activity, "Delete");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Deletion waits for the positive button of the confirm dialog.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NetTestSupport.idle();

        assertEquals(List.of("300/400"), rows(activity));
        assertEquals(1, new DBHelperOs(app).getOsCount());
    }

    @Test
    public void tapOpensTheRecordAndSavingReturnsToAReloadedList() {
        new DBHelperOs(app).addOsRecord(record(100, 200));
        OsListActivity activity = openRecords(NetTestSupport.startMain());
        ListView list = activity.findViewById(R.id.lvMain);

        list.performItemClick(list.getChildAt(0), 0, 0);
        // The row opens the editor for a result; the same intent is used to build the editor and
        // to deliver its result back.
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        AddUsageActivity record = Robolectric.buildActivity(AddUsageActivity.class, open).setup().get();
        EditText download = record.findViewById(R.id.etDownload);
        assertEquals("100", download.getText().toString());
        download.setText("999");
        record.findViewById(R.id.btnSave).performClick();

        // Saving sets RESULT_OK and finishes; receiveResult hands that result to the list, which
        // reloads and shows the edit.
        assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
        assertTrue(record.isFinishing());
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, null);
        assertEquals(List.of("999/200"), rows(activity));
    }

    @Test
    public void rowsShowTheDayBesideTheTime() {
        DBHelperOs db = new DBHelperOs(app);
        long id = db.addOsRecord(record(100, 200));
        // Written straight into the table to pin the creation time, in the text format the table
        // stores.
        db.getWritableDatabase().execSQL("UPDATE os SET createDate = ? WHERE idpk = ?",
                new Object[] { "2026-03-05 14:30:00", id });
        db.close();
        ListView list = openRecords(NetTestSupport.startMain()).findViewById(R.id.lvMain);
        TextView date = list.getAdapter().getView(0, null, list).findViewById(R.id.tvRecordDate);
        // Shows month, day and 12-hour time; the narrow no-break space U+202F that some locale
        // data puts before AM/PM is made a plain space, so either form compares equal.
        assertEquals("Mar 5, 2:30 PM", date.getText().toString().replace('\u202f', ' '));
    }

    @Test
    public void periodicJobIsScheduledAndItsWorkCollectsAndChecks() {
        NetTestSupport.startMain();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Starting the main screen schedules the periodic job under REGULAR_JOB_ID.
        JobInfo job = scheduler.getPendingJob(MainActivity.REGULAR_JOB_ID);
        assertEquals(RegularJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());

        // false from onStartJob means no work is left running; after it, the CheckOsIntentService
        // job is pending.
        assertFalse(Robolectric.buildService(RegularJobService.class).create().get().onStartJob(null));
        assertNotNull(scheduler.getPendingJob(CheckOsIntentService.JOB_ID));
        // Cleared first, so the assertion below shows that the handler's work sets it again.
        NetworkActivity.bNetstatSupported = false;
        Robolectric.buildService(CheckOsIntentService.class).create().get().onHandleWork(new Intent());
        assertEquals(1, new DBHelperOs(app).getOsCount());
        assertTrue(NetworkActivity.bNetstatSupported);
    }

    @Test
    public void collectionDropsRecordsOlderThanSevenDays() {
        DBHelperOs db = new DBHelperOs(app);
        long old = db.addOsRecord(record(1, 1));
        long recent = db.addOsRecord(record(2, 2));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SQLiteDatabase sql = db.getWritableDatabase();
        // Moves one record 8 days back and the other 6 days back; against a seven-day limit only
        // the first is past it.
        for (long[] idDays : new long[][] { { old, -8 }, { recent, -6 } }) {
            Calendar c = Calendar.getInstance();
            // Negative day counts roll back across month ends.
            c.add(Calendar.DAY_OF_MONTH, (int) idDays[1]);
            sql.execSQL("UPDATE os SET createDate = ? WHERE idpk = ?",
                    new Object[] { format.format(c.getTime()), idDays[0] });
        }
        db.close();

        MainActivity.collectSystemInfo(app);
        List<String> left = new ArrayList<>();
        for (DataOs os : new DBHelperOs(app).getAllOs()) left.add(os.getTotalrxbytenum() + "");
        // The 8-day record is gone, the 6-day one stays, and the collection added one with the
        // fixed received total.
        assertEquals(List.of("2", "123456"), left);
    }

    @Test
    public void exportAndImportCopyTheDatabaseThroughExternalStorage() throws Exception {
        DBHelperOs db = new DBHelperOs(app);
        db.addOsRecord(record(100, 200));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Export refuses while external storage is not mounted.
        assertFalse(db.exportDB(app));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(db.exportDB(app));
        File exported = new File(Environment.getExternalStorageDirectory(), "task-manager-data/os");
        assertTrue(exported.exists());

        db.clearAllRecords();
        assertEquals(0, db.getOsCount());
        // Import copies the file back over the emptied database and restores the 100 record; a
        // path with no file makes it return false.
        assertTrue(db.importDB(app, exported.getPath()));
        assertEquals(100, db.getAllOs().get(0).getTotalrxbytenum());
        assertFalse(db.importDB(app, exported.getPath() + "-missing"));
    }
}
