/*
 * Shows one app's network traffic. It takes the BreakdownData the caller left in
 * App.breakdownData4AppSummaryTrafficActivity and closes at once if there is none; otherwise it
 * fills a toolbar with the app's name, icon and app-info and uninstall items. On Android 6 and
 * later it derives a start date from PrefsUtil.trafficTimeRangeIndex, queries Wi-Fi and mobile
 * NetworkStats for the app's uid, sums received and sent bytes for each network, and draws a
 * stacked bar chart through AppTrafficFragment helpers. On older releases the totals stay zero.
 * finish clears the static handoff, so the next launch needs fresh data.
 */
package info.selmevia.taskmanager;

import android.Manifest;
import android.app.usage.NetworkStats;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;

import java.util.Calendar;
import java.util.List;

public class AppSummaryTrafficActivity extends BannerAppCompatActivity {

	/**
	 * Query type codes passed to UserstatParser to select the network.
	 */
	public static final int QUERY_TYPE_WIFI = 0;
	public static final int QUERY_TYPE_MOBILE = 1;

	private BreakdownData breakdownData = null;

	Context context = this;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.setTheme(context, this);

		boolean bShow = false;
		// The data is handed over through a static field rather than Intent extras. It is consumed
		// here and cleared in finish.
		if (App.breakdownData4AppSummaryTrafficActivity != null) {
			breakdownData = App.breakdownData4AppSummaryTrafficActivity;
			bShow = true;
		} else {
			// onCreate still continues after this call, but with bShow false, so no layout is set
			// and nothing below runs.
			finish();
		}

		if (bShow) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				setTitle(getString(R.string.app_name));
			}

			setContentView(R.layout.activity_app_summary_traffic_full_page);

			if (breakdownData != null) {
				AppWatchData pkgData = Util
						.getPackageAppWatchData(context, breakdownData.packageName);

				final AppBasicInfo appBasicInfo = Util
						.getAppBasicInfo_with_icon(context, breakdownData.packageName);

				if (appBasicInfo != null) {
					final int uid = appBasicInfo.uid;
					String appname = appBasicInfo.appname;

					final String sOK = context.getString(R.string.ok);

					DialogInterface.OnClickListener onClickListener
							= new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					};

					LayoutInflater inflater = LayoutInflater.from(context);

					Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
					TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
					ImageView logo = toolbar.findViewById(R.id.logo);
					TextView tvChartDistributionTitle = (TextView)
							findViewById(R.id.tvChartDistributionTitle);
					TextView tvDateRange = (TextView) findViewById(R.id.tvDateRange);
					toolbar.inflateMenu(R.menu.app_summary_menu);

					Menu menu = toolbar.getMenu();
					MenuItem mi = menu.findItem(R.id.action_app_info);
					// The app-info item is shown only when PrefsUtil.bBuyRemoveAd is true.
					if (PrefsUtil.bBuyRemoveAd) {
						mi.setVisible(true);
					} else {
						mi.setVisible(false);
					}
					mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							Util.showAppInfo(context, appBasicInfo.pkname);
							return false;
						}
					});

					MenuItem uninstallItem = menu.findItem(R.id.action_uninstall);
					uninstallItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							Util.uninstallApp(context, appBasicInfo.pkname);
							return false;
						}
					});

					// Uninstall is disabled for apps that Util.IsSystemApps reports as system
					// apps.
					if (Util.IsSystemApps(context, appBasicInfo.pkname)) {
						uninstallItem.setEnabled(false);
					} else {
						uninstallItem.setEnabled(true);
					}

					tvTitle.setText(appname);
					logo.setImageDrawable(Util.getAppIcon(context, breakdownData.packageName));
					toolbar.setTitleTextColor(Color.parseColor("#ffffff"));

					Calendar cal1 = Calendar.getInstance();
					Calendar cal2 = Calendar.getInstance();


					long timeTrafficWifiRx = 0;
					long timeTrafficWifiTx = 0;

					long timeTrafficMobileRx = 0;
					long timeTrafficMobileTx = 0;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// uid1 drives the stats queries and the bucket filter, while the bar chart
						// below is given appBasicInfo.uid.
						int uid1 = Util.getAppUid(context, appBasicInfo.pkname);

						String strRange = "";
						// Index values: 0 is a year (365 days), 1 is 30 days, 2 is 7 days and 3 is
						// today. The query widens the range to whole days, from midnight of cal1's
						// day to 23:59:59 of today.
						if (PrefsUtil.trafficTimeRangeIndex == AppTrafficFragment.TRAFFIC_TIME_RANGE_YEAR) {
							cal1.add(Calendar.DAY_OF_YEAR, -365);
							strRange = context.getString(R.string.range_year_traffic);
						} else if (PrefsUtil.trafficTimeRangeIndex == AppTrafficFragment.TRAFFIC_TIME_RANGE_MONTH) {
							cal1.add(Calendar.DAY_OF_YEAR, -30);
							strRange = context.getString(R.string.range_month_traffic);
						} else if (PrefsUtil.trafficTimeRangeIndex == AppTrafficFragment.TRAFFIC_TIME_RANGE_WEEK) {
							cal1.add(Calendar.DAY_OF_YEAR, -7);
							strRange = context.getString(R.string.range_week_traffic);
						} else if (PrefsUtil.trafficTimeRangeIndex == AppTrafficFragment.TRAFFIC_TIME_RANGE_DAY) {
							cal1.add(Calendar.DAY_OF_YEAR, 0);
							strRange = context.getString(R.string.range_day_traffic);
						}
						// If the index matches none of the four constants, strRange stays empty,
						// "-" is shown, and cal1 stays equal to cal2.
						if (strRange != null && !strRange.equals("")) {
							tvDateRange.setText(strRange);
						} else {
							tvDateRange.setText("-");
						}

						// Either query may return null; each result is checked before it is read.
						NetworkStats networkStats_wifi = UserstatParser
								.getNetworkStatsBreakdown_thisRange4Uid(context, QUERY_TYPE_WIFI,
										cal1, cal2, uid1);
						NetworkStats networkStats_mobile = UserstatParser
								.getNetworkStatsBreakdown_thisRange4Uid(context, QUERY_TYPE_MOBILE,
										cal1, cal2, uid1);

						// barchart
						List<DateData> dateList = AppTrafficFragment.loadStatData4Barchart( context );

						BarChart barchart = (BarChart) findViewById(R.id.barchart);
						barchart.setTouchEnabled(false);

						AppTrafficFragment.prepareStackedBarChart(context, dateList,
								AppTrafficFragment.stackedBarColors,
								AppTrafficFragment.barChartFontSizeDp,
								AppTrafficFragment.barChartLegendFontSizeDp, barchart, uid);
						tvChartDistributionTitle.setText(context.getString(R.string.recent_traffic));
						barchart.getXAxis().setGridColor(Color.WHITE);

						int iScreenSizeWidth = context.getResources()
								.getInteger(R.integer.screen_width_dp);
						int iPixel = (int) Util.dp2Pixel( context, iScreenSizeWidth );

						if (networkStats_wifi != null) {
							NetworkStats.Bucket bucket = new NetworkStats.Bucket();
							// getNextBucket refills the same bucket object each time. Only buckets
							// with uid1 are summed; for example, two such buckets with 100 and 250
							// received bytes give a Wi-Fi received total of 350.
							while (networkStats_wifi.getNextBucket(bucket)) {

									if (bucket.getUid() == uid1) {
										timeTrafficWifiRx += bucket.getRxBytes();
										timeTrafficWifiTx += bucket.getTxBytes();
									}
							}
							// Closing releases the stats cursor once all buckets have been read.
							networkStats_wifi.close();
						}
						if (networkStats_mobile != null) {
							NetworkStats.Bucket bucket = new NetworkStats.Bucket();
							while (networkStats_mobile.getNextBucket(bucket)) {

								if (bucket.getUid() == uid1) {
									timeTrafficMobileRx += bucket.getRxBytes();
									timeTrafficMobileTx += bucket.getTxBytes();
								}
							}
							networkStats_mobile.close();
						}
					}

					TextView tvTrafficWifi = (TextView) findViewById(R.id.tvTrafficWifi);
					TextView tvTrafficMobile = (TextView) findViewById(R.id.tvTrafficMobile);
					TableRow tablerowTrafficWifi = (TableRow) findViewById(R.id.tablerowTrafficWifi);
					TableRow tablerowTrafficMobile = (TableRow) findViewById(R.id.tablerowTrafficMobile);

					// Each line shows D for received bytes and U for sent bytes; before Android 6
					// both values are zero.
					tvTrafficWifi.setText("D: " + Util
							.formatFileSize(timeTrafficWifiRx, 2) + "\nU: " + Util
							.formatFileSize(timeTrafficWifiTx, 2));
					tvTrafficMobile.setText("D: " + Util
							.formatFileSize(timeTrafficMobileRx, 2) + "\nU: " + Util
							.formatFileSize(timeTrafficMobileTx, 2));
					tablerowTrafficWifi.setVisibility(View.VISIBLE);
					tablerowTrafficMobile.setVisibility(View.VISIBLE);

					String[] permissions = {Manifest.permission.READ_PHONE_STATE};
					// The mobile row is hidden only when READ_PHONE_STATE is missing and dual SIM
					// is supported; otherwise it stays visible.
					if (!PermissionUtil.hasPermissions(context, permissions) && Util
							.IsSupportDualSim()) {
						tablerowTrafficMobile.setVisibility(View.GONE);
					}
				}
			}

			// Runs only on the path where content was shown.
			superHandleConsent(this);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// After finishing, the item is still passed to super, whose return value is
				// returned.
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		super.finish();

		// This also runs on the early finish in onCreate, where the field is already null.
		App.breakdownData4AppSummaryTrafficActivity = null;
	}

}
