package info.selmevia.taskmanager;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * 简介和介绍页面
 */
public class AboutActivity extends AppCompatActivity {

    private Context context = this;
    private TextView versionNameView; // 应用版本名称
    private String versionName = "";
    private TextView licenseView; // 查看3rd部分的license
    private TextView copyrightView; // 关于与版权信息
    private TextView privacyPolicyView;// 隐私政策信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated layout uses it.
        Util.setTheme(context, this);

        // If the package lookup fails, the version view shows an empty string and the screen still
        // opens.
        try {
            versionName = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "";
        }

        // 添加左上角的logo和返回符号，来支持这个按钮
        ActionBar actionBar;
        // The two calls below use the action bar without a null check, so the theme set above must
        // provide one.
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);// 设置是否显示应用程序的logo。
        actionBar.setDisplayHomeAsUpEnabled(true); // 显示返回上级的按钮

        // 设置标题和内容界面
        setTitle(context.getString(R.string.about));
        setContentView(R.layout.activity_about);

        // These lookups only find views after setContentView, so they must stay below it.
        this.versionNameView = (TextView) findViewById(R.id.tvVersionName);
        this.licenseView = (TextView) findViewById(R.id.tvLicense);

        this.versionNameView.setText(versionName);

        this.privacyPolicyView = (TextView) findViewById(R.id.tvPrivacyPolicy);

        this.copyrightView = (TextView) findViewById(R.id.tvBy);

        // 版权信息中的年份
        final Calendar kalendar = Calendar.getInstance(); // We need the current year for the copyright notice.
        int year = kalendar.get(Calendar.YEAR);

        String copyrightString = getString(R.string.copyright_notice, year);
        this.copyrightView.setText(copyrightString);

        // The asset is read on the UI thread. A missing asset yields an empty popup text rather
        // than an error.
        String licenseText = readLicenseText();

        Util.setPopupMessage(licenseView, context.getString(R.string.component_license), licenseText, context, 13);


        Util.setUnderlineLink(this.privacyPolicyView, getString(R.string.privacy_policy_url), context);

    }

    /**
     * 从assets目录中读取license.txt文件。 这个文件包含了所有开源的库的的license说明
     */
    private String readLicenseText() {
        // Copies the asset one byte at a time until read returns -1. If open fails, the result is
        // "". If a read fails part way, the bytes copied before the failure are still returned.
        String input = "";
        try {
            InputStream inputStream = context.getAssets().open("license.txt");

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            int i;
            try {
                i = inputStream.read();
                while (i != -1) {
                    outputStream.write(i);
                    i = inputStream.read();
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 返回用来读取license（开源许可）的文本内容
            input = outputStream.toString();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return input;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up button arrives as android.R.id.home. Finishing returns to the previous
            // screen.
            case android.R.id.home:
                finish();// Very important, this will destroy your activity, raising its onDestroy() event.
                return true;
        }
        // All other items are left to the default handling.
        return super.onOptionsItemSelected(item);
    }

}
