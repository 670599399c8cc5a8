package info.selmevia.taskmanager;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 添加一个新的使用
 * Shows the usage record whose idpk comes as the "id" extra (DBHelperOs.getOs) in editable fields.
 * Save writes the fields back through DBHelperOs.updateOsRecord and returns RESULT_OK, so the list
 * that opened it reloads; Up returns without saving. Without such a record it closes at once.
 */
public class AddUsageActivity extends AppCompatActivity {
    Context context = this;
    DBHelperOs dbHelper;
    DataOs os;

    private EditText downloadEdit;
    private EditText uploadEdit;
    private EditText mobileDownloadEdit;
    private EditText mobileUploadEdit;
    private EditText batteryLevelEdit;
    private EditText batteryTempEdit;
    private EditText batteryVoltageEdit;
    private EditText interfacesEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.setTheme(context, AddUsageActivity.this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(context.getString(R.string.usage_record));

        dbHelper = new DBHelperOs(context);
        os = dbHelper.getOs(getIntent().getIntExtra("id", -1));
        if (os == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_add_usage);

        TextView dateView = (TextView) findViewById(R.id.tvRecordDate);
        downloadEdit = (EditText) findViewById(R.id.etDownload);
        uploadEdit = (EditText) findViewById(R.id.etUpload);
        mobileDownloadEdit = (EditText) findViewById(R.id.etMobileDownload);
        mobileUploadEdit = (EditText) findViewById(R.id.etMobileUpload);
        batteryLevelEdit = (EditText) findViewById(R.id.etBatteryLevel);
        batteryTempEdit = (EditText) findViewById(R.id.etBatteryTemp);
        batteryVoltageEdit = (EditText) findViewById(R.id.etBatteryVoltage);
        interfacesEdit = (EditText) findViewById(R.id.etInterfaces);

        try {
            dateView.setText(DateUtils.formatDateTime(context, Util.stringToDate(os.createDate).getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
        } catch (Exception e) {
            dateView.setText(os.createDate);
        }
        downloadEdit.setText(String.valueOf(os.totalRxByteNum));
        uploadEdit.setText(String.valueOf(os.totalTxByteNum));
        mobileDownloadEdit.setText(String.valueOf(os.getMobilerxbytenum()));
        mobileUploadEdit.setText(String.valueOf(os.getMobiletxbytenum()));
        batteryLevelEdit.setText(String.valueOf(os.batteryLevelNum));
        batteryTempEdit.setText(String.valueOf(os.batteryTempNum));
        batteryVoltageEdit.setText(String.valueOf(os.batteryVoltageNum));
        interfacesEdit.setText(os.getInterfacebreakdownbytestr());

        Button saveButton = (Button) findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /** A field that is not a number keeps the record's value. */
    private static long readLong(EditText edit, long value) {
        try {
            return Long.parseLong(edit.getText().toString().trim());
        } catch (NumberFormatException e) {
            return value;
        }
    }

    final void save() {
        os.setTotalrxbytenum(readLong(downloadEdit, os.totalRxByteNum));
        os.setTotaltxbytenum(readLong(uploadEdit, os.totalTxByteNum));
        os.setMobilerxbytenum(readLong(mobileDownloadEdit, os.getMobilerxbytenum()));
        os.setMobiletxbytenum(readLong(mobileUploadEdit, os.getMobiletxbytenum()));
        os.setBatterylevelnum(readLong(batteryLevelEdit, os.batteryLevelNum));
        os.setBatterytempnum(readLong(batteryTempEdit, os.batteryTempNum));
        os.setBatteryvoltagenum(readLong(batteryVoltageEdit, os.batteryVoltageNum));
        os.setInterfacebreakdownbytestr(interfacesEdit.getText().toString());
        dbHelper.updateOsRecord(os);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }
}
