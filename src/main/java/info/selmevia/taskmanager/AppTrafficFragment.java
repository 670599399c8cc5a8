/*
 * Shows per-app network traffic over a chosen period in a grid, and builds a per-app daily stacked
 * bar chart, all read from NetworkStatsManager. onCreateView wires the toolbar menu, the
 * permission banner, the grid and swipe refresh. Menu choices write PrefsUtil fields and call
 * loadDataAsync4Swipe. Its background step, loadBreakdownData, sums bytes per uid into
 * breakdownList, which BreakdownAdapter and the click listeners read directly by position. The
 * static subscriberId and secondarySubscriberId, filled by loadSubscriberIds, pick the mobile
 * subscriber for every mobile query, so they must be loaded before one runs. loadStatData4Barchart
 * yields the dates that prepareStackedBarChart then queries for one uid.
 */
package info.selmevia.taskmanager;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;
import android.support.v4.util.LruCache;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Targets API 23 because NetworkStatsManager exists only from Android M. The static query helpers
 * still check SDK_INT and return 0 or null on older releases rather than calling it.
 */
@TargetApi (Build.VERSION_CODES.M)
public class AppTrafficFragment extends Fragment {
	
	// READ_PHONE_STATE gates reading subscriber ids. Without it, getSubscriberId returns "" and
	// mobile queries fall back to the secondary id.
	public static final String[] PHONE_PERMISSIONS_REQUIRED = new String[] { Manifest.permission.READ_PHONE_STATE};

	// Request code passed to requestPermissions from the banner button and matched again in
	// onRequestPermissionsResult.
	public static final int REQUEST_PHONE_PERMISSION = 10002;
	
	private View rootView;
	private TextView emptyView;
	private ProgressBar progressBar;
	private SwipeRefreshLayout swipeRefreshLayout;
    private GridViewWithHeaderAndFooter gridView;
    
	private Dialog simDialog;
    private BreakdownAdapter breakdownAdapter;
    
    // Maps a uid to its resolved name and package. Entries are never removed, so each uid goes
    // through PackageManager at most once per fragment instance, and only when a context was
    // available.
    private Hashtable<Integer, AppData> appDataCache = new Hashtable<Integer, AppData>();
	
	private Toolbar toolbar;
	
	// Running byte totals for the selected traffic type. Both are reset to zero at the start of
	// every loadBreakdownData run, and only the type chosen in PrefsUtil.trafficTypeIndex
	// accumulates.
	private float wifiTotalBytes;
	private long mobileTotalBytes;
	
	private RelativeLayout permissionLayout;
	private Button permissionButton;
	
	// Values stored in PrefsUtil.trafficTimeRangeIndex. loadBreakdownData turns them into 365, 30,
	// 7 or 0 days back from today.
	public static final int TRAFFIC_TIME_RANGE_YEAR = 0;
	public static final int TRAFFIC_TIME_RANGE_MONTH = 1;
    public static final int TRAFFIC_TIME_RANGE_WEEK = 2;
    public static final int TRAFFIC_TIME_RANGE_DAY = 3;

	// Values of PrefsUtil.trafficTypeIndex and the type argument of
	// getNetworkStatsBreakdown_thisRange. They are not interchangeable with the APP_QUERY_TYPE_*
	// values, where wifi is 1 rather than 0.
	public static final int TRAFFIC_TYPE_WIFI = 0;
	public static final int TRAFFIC_TYPE_MOBILE = 1;
	
	// Values of PrefsUtil.trafficSortIndex. Traffic sorting is the 0 value.
	public static final int TRAFFIC_SORT_APP_NAME = 1;
	public static final int TRAFFIC_SORT_APP_TRAFFIC = 0;
	
	// Types accepted by the static per-day queries. APP_QUERY_TYPE_ALL matches neither branch
	// there, so those methods give 0 or null for it.
	public static final int APP_QUERY_TYPE_WIFI = 1;
	public static final int APP_QUERY_TYPE_MOBILE = 2;
	public static final int APP_QUERY_TYPE_ALL = 3;
	
	private PackageManager packageManager = null;
	
	// Current grid rows. loadBreakdownData replaces the whole list rather than editing it, and
	// BreakdownAdapter and both item click listeners index it by grid position, so a row's
	// position must equal its list index.
	List<BreakdownData> breakdownList = new ArrayList<BreakdownData>();
	
	// LruCache is not given a sizeOf override, so each entry counts as 1 and this limit is
	// 4,194,304 entries rather than bytes.
	private int cacheSize = 1024 * 1024 * 4;
	// Package name to label and icon, filled from background AsyncTasks in
	// BreakdownAdapter.getView so that scrolling back to a row skips the lookup.
	private LruCache<String, AppBasicInfo> appBasicInfoCache = new LruCache<String, AppBasicInfo>(cacheSize);
	
	private boolean menuVisible = false;
	// Set by loadDataAsync4Swipe as it starts a load and cleared once loadBreakdownData is done. A
	// new refresh request returns at once while it is true.
	private boolean loading = false;
	
	// Shared by all instances and the static helpers, created lazily from the first context passed
	// to a query.
	private static NetworkStatsManager networkStatsManager;
	// Static so that the static query methods see the subscriber chosen by whichever fragment
	// loaded it last. An empty string means no subscriber id is known.
	private static String subscriberId = "";
	private static String secondarySubscriberId = "";
	
	// Backing list for SimCardAdapter, rebuilt from Util.getSubscriberIDArray each time the SIM
	// dialog opens.
	private ArrayList<SimCardInfo> simCardList = new ArrayList<SimCardInfo>();
	
	private AlertDialog alertDialog = null;
	
	// Captured in onCreateView and null before it. Most helpers check it and do nothing while it
	// is null.
	Context activity;

	// Attaches an empty argument bundle, so the fragment reads nothing from arguments and all its
	// settings come from PrefsUtil.
	public static AppTrafficFragment newInstance() {
		AppTrafficFragment fragment = new AppTrafficFragment();
       Bundle args = new Bundle();
       fragment.setArguments(args);
       return fragment;
   }
	
   @Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
   }
   
   // Fills the primary id, appends it to the stored id list through saveSubscriberID, then derives
   // the secondary id. Any exception is printed and the previous static values stay in place.
   private void loadSubscriberIds() {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) activity
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				subscriberId = getSubscriberId(activity, telephonyManager);
				saveSubscriberID(activity, subscriberId);
				secondarySubscriberId = getSecondarySubscriberID(activity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
   
   
	// Splits the stored list on ';' and returns its trimmed first entry only when getSubscriberId
	// gives no id (null or ""). In every other case it returns "". For example, a stored "A;B"
	// yields "A".
	public static String getSecondarySubscriberID(Context context) {
		
		if (context != null) {

			String[] mobileSubscriberArray2 = PrefsUtil.mobileSubscriberIdList.split(";");

			String subscriberId = "";
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			subscriberId = getSubscriberId(context, telephonyManager);
			if ((subscriberId == null || subscriberId.equals("")) && mobileSubscriberArray2.length != 0) {
				return mobileSubscriberArray2[0].trim();
			}
		}
		return "";
	}
   
   // Chooses the subscriber id for mobile queries. Without the phone permission it returns "".
   // With no preferred id stored, or with fewer than two SIM cards, it returns the
   // TelephonyManager default, with null turned into "". Otherwise it returns the preferred id
   // only while some card still has that name. For example, a preference "X" with cards "X" and
   // "Y" gives "X", but with cards "Y" and "Z" it gives the default.
   public static String getSubscriberId (Context context, TelephonyManager telephonyManager) {
	   
	   if (telephonyManager != null) {

			try {
				// Checked first because TelephonyManager.getSubscriberId throws SecurityException
				// without READ_PHONE_STATE. Any exception below also yields "".
				if (PermissionChecker.checkSelfPermission(context,
						Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					return "";
				}
				
				if(PrefsUtil.preferSubscriberID.equals("")){
					String telephoneSubscribeId = telephonyManager
							.getSubscriberId();	// for default
					if(telephoneSubscribeId == null){
						telephoneSubscribeId = "";
					}
					return telephoneSubscribeId;
				}
				else{
					SimCardInfo[] cardList = Util.getSubscriberIDArray(context);
					// Zero or one card leaves nothing to choose, so the stored preference is
					// ignored.
					if (cardList == null || cardList.length == 0 || cardList.length == 1) {
						String telephoneSubscribeId = telephonyManager
								.getSubscriberId();	// for default
						if(telephoneSubscribeId == null){
							telephoneSubscribeId = "";
						}
						return telephoneSubscribeId;
					}
					else{
						boolean found = false;
						for(int i = 0; i != cardList.length; i ++){
							if(cardList[i].name.equals(PrefsUtil.preferSubscriberID)){
								found = true;
								break;
							}
						}
						if(found == false){
							// cached one doesn't exist anymore
							String telephoneSubscribeId = telephonyManager
									.getSubscriberId();	// for default
							if(telephoneSubscribeId == null){
								telephoneSubscribeId = "";
							}
							return telephoneSubscribeId;
						}
						else{
							return PrefsUtil.preferSubscriberID;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
	    return "";
   } 
   
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
		   @Nullable Bundle savedInstanceState) {
	   
	 // Stored before anything else, because loadSubscriberIds, setupToolbarMenu and the adapters
	 // all read this field.
	 activity = getActivity();
	   if(activity != null){
		   Resources res = activity.getResources();
		   Drawable googleIcon = res.getDrawable(R.drawable.google);
		   Drawable defaultIcon = res.getDrawable(R.drawable.ic_other_apps_large);
				  
				// Loads subscriber ids before any data load, so that the first mobile query has an
				// id when the permission is already granted.
				loadSubscriberIds();
				
				// Converts the dimension from pixels back to whole dp. For example, 24 px at
				// density 2.0 gives 12, the value handed to the chart as a text size.
				barChartFontSizeDp = (int)  (activity.getResources().getDimension(R.dimen.daily_net_chart_font_size) / activity.getResources().getDisplayMetrics().density);
				barChartLegendFontSizeDp = (int)  (activity.getResources().getDimension(R.dimen.daily_net_chart_legend_font_size) / activity.getResources().getDisplayMetrics().density);
				// Index 0 colours the mobile stack segment and index 1 the wifi segment.
				// prepareStackedBarChart builds its legend from this same static array.
				stackedBarColors = new int[] { Color.parseColor("#00C853"), Color.parseColor("#616161") };
				
				// Stored in static fields because the static chart helpers use them as legend and
				// toast labels.
				wifiLegend = activity.getString(R.string.wifi);
				mobileLegend = activity.getString(R.string.mobile_legend);
	   }

		// Must be inflated before setupPermissionView and setupToolbarMenu, which both look up
		// their views through rootView.
		rootView = inflater.inflate(R.layout.fragment_app_traffic, container, false);
		
		setupPermissionView();
		
		setupToolbarMenu();
		
		progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
		emptyView = (TextView)rootView.findViewById(R.id.emptyView);
		swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
	 	gridView = (GridViewWithHeaderAndFooter)rootView.findViewById(R.id.gridviewWidget);

 		View footerView = LayoutInflater.from(activity).inflate(R.layout.dummy_footer_medium,
                 null);
 		gridView.addFooterView(footerView, null, false);
		
	 	// The grid switches to this text view whenever the adapter reports zero rows.
	 	// updateEmptyView and the loader change its text.
	 	gridView.setEmptyView(emptyView);
		
		// The adapter reads the outer breakdownList field on every call, so later reassignments of
		// that field are picked up without creating a new adapter.
		breakdownAdapter = new BreakdownAdapter(activity, R.layout.apptime_grid_cell);
		gridView.setAdapter(breakdownAdapter);
		gridView.setOnItemClickListener(new AppTrafficItemClickListener(this));
		
		// Pulling down reloads through the same path as a menu change, which also keeps two loads
		// from overlapping.
		swipeRefreshLayout.setOnRefreshListener(new AppTrafficRefreshListener(this));
		
		// Runs after setupToolbarMenu has assigned toolbar, because updateToolbarText does nothing
		// while toolbar is null.
		updateToolbarText();
		
		return rootView;
   }
   
	// Wires the banner button: it refreshes the banner first, then either requests the phone
	// permission or, if the permission is already held, reloads the data.
	private void setupPermissionView() {
		if (rootView != null) {

			permissionLayout = (RelativeLayout) rootView
					.findViewById(R.id.permissionLayout);

			permissionButton = (Button) rootView
					.findViewById(R.id.btnPermission);
			permissionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updatePermissionLayout();
					if (hasPhonePermission() == false) {
						AppTrafficFragment.this.requestPermissions(
								PHONE_PERMISSIONS_REQUIRED,
								REQUEST_PHONE_PERMISSION);
					}
					else{
						loadDataAsync4Swipe();
					}
				}
			});

			updatePermissionLayout();
		}
	}

	// The banner shows only when mobile traffic is selected and READ_PHONE_STATE is missing. Wifi
	// needs no subscriber id, so switching to wifi hides it.
	private void updatePermissionLayout() {
		if (hasPhonePermission() == false
				&& PrefsUtil.trafficTypeIndex == TRAFFIC_TYPE_MOBILE) {
			permissionLayout.setVisibility(View.VISIBLE);
		} else {
			permissionLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			@NonNull final String[] permissions,
			@NonNull final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		if (requestCode == REQUEST_PHONE_PERMISSION) {
			if (getActivity() != null) {
				
				String msg = getString(R.string.phone_traffic_permission_required);
				
				String[] phonePermissions = PHONE_PERMISSIONS_REQUIRED;
				
				// Runs once PermissionUtil decides the request succeeded. It re-evaluates the
				// banner and reloads, so that mobile rows appear with the new subscriber access.
				Runnable r = new Runnable() {
					@Override
					public void run() {
						setupPermissionView();
						
						loadDataAsync4Swipe();
					}
				};
				
				PermissionUtil.onRequestPermissionHandler4PhonePermission(
						getActivity(), r, msg, requestCode, phonePermissions);
			}
		}
	}

	// Reports false while no activity is attached, which keeps the banner visible until a context
	// exists.
	private boolean hasPhonePermission() {
		return (activity != null) ? PermissionUtil.hasPermissions(activity,
				PHONE_PERMISSIONS_REQUIRED) : false;

	}
   
	// Builds the title as "<type> - <range>" from the current preferences, for example the wifi
	// string followed by " - " and range_month_traffic, and sets the sort name as the subtitle. An
	// index outside the known constants simply adds nothing.
	private void updateToolbarText() {
		if (toolbar != null && activity != null) {
		
			StringBuffer sb = new StringBuffer();
			
			if(PrefsUtil.trafficTypeIndex == TRAFFIC_TYPE_WIFI){
				sb.append(activity.getString(R.string.wifi));
			}
			else if(PrefsUtil.trafficTypeIndex == TRAFFIC_TYPE_MOBILE){
				sb.append(activity.getString(R.string.mobile));
			}
			if(PrefsUtil.trafficTimeRangeIndex == TRAFFIC_TIME_RANGE_YEAR){
				sb.append(" - " + activity.getString(R.string.range_year_traffic));
			}
			else if(PrefsUtil.trafficTimeRangeIndex == TRAFFIC_TIME_RANGE_MONTH){
				sb.append(" - " + activity.getString(R.string.range_month_traffic));
			}
			else if(PrefsUtil.trafficTimeRangeIndex == TRAFFIC_TIME_RANGE_WEEK){
				sb.append(" - " + activity.getString(R.string.range_week_traffic));
			}
			else if(PrefsUtil.trafficTimeRangeIndex == TRAFFIC_TIME_RANGE_DAY){
				sb.append(" - " + activity.getString(R.string.range_day_traffic));
			}
			
			toolbar.setTitle(sb.toString());
			
			StringBuffer sb2 = new StringBuffer();
			
			if(PrefsUtil.trafficSortIndex == TRAFFIC_SORT_APP_NAME){
				sb2.append(activity.getString(R.string.sort_name));
			}
			else if(PrefsUtil.trafficSortIndex == TRAFFIC_SORT_APP_TRAFFIC){
				sb2.append(activity.getString(R.string.sort_usage));
			}
			
			toolbar.setSubtitle(sb2.toString());
			
		}
	}
   
	// Loads synchronously on the calling thread when there are no rows yet. loadBreakdownData then
	// sees the main looper and refreshes the adapter itself. Before onCreateView, activity is null
	// and loadBreakdownData returns without doing anything.
	@Override
	public void setMenuVisibility(boolean visible) {
	    super.setMenuVisibility(visible);
	    	
	    menuVisible = visible;
	    
	    if (menuVisible) {
			if (breakdownList.size() == 0) {
				loadBreakdownData();
				updateEmptyView();
			}
		}
	}
	
	// Rebuilds the menu so that permission or usage-access changes made outside the app are
	// reflected, then reloads in the background if the grid is still empty.
	@Override
	public void onResume() {
		super.onResume();
		
		setupToolbarMenu();
		
		if(menuVisible){
			if(breakdownList == null){
				loadDataAsync4Swipe();		
			}
			else{
				if(breakdownList.size() == 0){
					loadDataAsync4Swipe();					
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// Hands the row to AppSummaryTrafficActivity through the static
	// App.breakdownData4AppSummaryTrafficActivity field rather than intent extras. Nothing starts
	// when Util.getAppBasicInfo_with_icon returns null for the package.
	public void showAppSummaryTrafficActivity(Context context, BreakdownData breakdownData) {
    	if(context != null && breakdownData != null){
    		
    		AppBasicInfo appInfo = Util.getAppBasicInfo_with_icon(context, breakdownData.packageName);
    		if (appInfo == null) {
    		    return;
            }
    		
    	    App.breakdownData4AppSummaryTrafficActivity = null;
    	    App.breakdownData4AppSummaryTrafficActivity = breakdownData;
    	
			Intent intent = new Intent();
			intent.setClass(context, AppSummaryTrafficActivity.class);
			
			context.startActivity(intent);
    	}
    }	    
    
    // Sums received plus sent bytes for one uid over the local day containing the given calendar.
    // For example, an input of 15:20 covers 00:00:00.000 to 23:59:59.000 of that day. It returns 0
    // before API 23, for an unknown type, for a null result or after an exception, so 0 does not
    // distinguish failure from no traffic.
    public static long getNetworkStatsTotalByte_thisDay_by_uid(Context context, int traffic_type, Calendar calendar, int _uid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    	long totalByte = 0;
    	
    	Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(calendar.getTimeInMillis());
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        long startTime = startCal.getTimeInMillis();	
        
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(calendar.getTimeInMillis());
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        endCal.set(Calendar.MILLISECOND, 0);
        long endTime = endCal.getTimeInMillis();
        
        if(networkStatsManager == null){
        	networkStatsManager = context.getSystemService(NetworkStatsManager.class);
        }
        
        try{
        
        	if(traffic_type == AppTrafficFragment.APP_QUERY_TYPE_WIFI){
        		NetworkStats summary = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, null, startTime, endTime, _uid);
                if (summary != null) {
                    NetworkStats.Bucket entry = new NetworkStats.Bucket();
                    
                    while (summary.getNextBucket(entry)) {
                        // Only buckets in STATE_ALL are added, so foreground and background splits
                        // are never counted twice.
                        if(entry.getState() == NetworkStats.Bucket.STATE_ALL){
                            long rx = entry.getRxBytes();
                            long tx = entry.getTxBytes();
                            
                            // Received and sent bytes are added, so a bucket with 300 received and
                            // 200 sent adds 500.
                            long total = rx + tx;
                            totalByte = totalByte + total;
                        }
                    }
                    summary.close();
                    
                    return totalByte;
                }
        	}
        	else if(traffic_type == AppTrafficFragment.APP_QUERY_TYPE_MOBILE){
        		// Falls back to the secondary id when no primary subscriber id is known, so mobile
        		// history can still be found without a current SIM id.
        		String subscriberId2 = subscriberId;
        		if (subscriberId == null 
    					|| subscriberId.equals("")) {
    				
    				if(secondarySubscriberId != null){
    					subscriberId2 = secondarySubscriberId;
    				}
            	}
        		else{
        			subscriberId2 = subscriberId;
        		}
        		NetworkStats summary = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, subscriberId2, startTime, endTime, _uid);
                if (summary != null) {
                    NetworkStats.Bucket entry = new NetworkStats.Bucket();
                    
                    while (summary.getNextBucket(entry)) {
                        if(entry.getState() == NetworkStats.Bucket.STATE_ALL){
                            long rx = entry.getRxBytes();
                            long tx = entry.getTxBytes();
                            
                            long total = rx + tx;
                            totalByte = totalByte + total;
                        }
                    }
                    summary.close();
                    
                    return totalByte;
                }
        	}
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        }
        return 0;
    }
    
	// Queries the device-wide summary bucket over the same midnight-to-23:59:59 window as the
	// per-uid query. It returns a new NetworkStatBucketData for each call, or null before API 23,
	// when there is no bucket, or after an exception.
	public static NetworkStatBucketData getNetworkStats_thisDay(Context context, int traffic_type, Calendar calendar) {

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    	
		NetworkStatBucketData data = new NetworkStatBucketData();
    	
    	Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(calendar.getTimeInMillis());
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        long startTime = startCal.getTimeInMillis();	
        
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(calendar.getTimeInMillis());
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        endCal.set(Calendar.MILLISECOND, 0);
        long endTime = endCal.getTimeInMillis();
        
        if(networkStatsManager == null){
        	networkStatsManager = context.getSystemService(NetworkStatsManager.class);
        }
        
        try{
        
        	NetworkStats.Bucket bucket = null;
        	if(traffic_type == AppTrafficFragment.APP_QUERY_TYPE_WIFI){
        		bucket = networkStatsManager.querySummaryForUser(ConnectivityManager.TYPE_WIFI, null, startTime, endTime);
        	}
        	else if(traffic_type == AppTrafficFragment.APP_QUERY_TYPE_MOBILE){
        		String id = subscriberId;
        		
        		if((subscriberId == null || subscriberId.equals("")) && secondarySubscriberId != null){
        			id = secondarySubscriberId;
        		}
        		bucket = networkStatsManager.querySummaryForUser(ConnectivityManager.TYPE_MOBILE, id, startTime, endTime);
        	}
        	
            if (bucket != null) {
                data.bytes = bucket.getRxBytes() + bucket.getTxBytes();
                
                String dateString = DateUtils.formatDateTime(context, bucket.getStartTimeStamp(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
                return data;
            }
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        }
        return null;
	}
	
	// Clears before inflating because this runs from onCreateView, onResume and after every menu
	// click. Inflating without clearing would stack duplicate items.
	private void setupToolbarMenu() {
		  
	    	toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
	    	
	    	toolbar.getMenu().clear();
	    	
	    	toolbar.inflateMenu(R.menu.traffic_grid_menu);
	    	
			// Filter items are enabled only while Util.android5AppUsageEnabled reports true.
			// Otherwise they stay visible but cannot be chosen.
			boolean b = Util.android5AppUsageEnabled(activity);
			    	
					Menu menu = toolbar.getMenu();
					
					final MenuItem simCardItem = menu.findItem(R.id.action_select_sim_card);
					
					final MenuItem wifiItem = menu.findItem(R.id.action_type_wifi);
					final MenuItem mobileItem = menu.findItem(R.id.action_type_mobile);
					
					final MenuItem sortTrafficItem = menu.findItem(R.id.action_sort_app_traffic);
					final MenuItem sortNameItem = menu.findItem(R.id.action_sort_name);

					final MenuItem yearItem = menu.findItem(R.id.action_range_year);
					final MenuItem monthItem = menu.findItem(R.id.action_range_month);
					final MenuItem weekItem = menu.findItem(R.id.action_range_week);
					final MenuItem dayItem = menu.findItem(R.id.action_range_day);

			    	
					wifiItem.setEnabled(b);
					mobileItem.setEnabled(b);
					
					sortTrafficItem.setEnabled(b);
					sortNameItem.setEnabled(b);

					yearItem.setEnabled(b);
					monthItem.setEnabled(b);
					weekItem.setEnabled(b);
					dayItem.setEnabled(b);

			    	

					if(PrefsUtil.trafficTypeIndex == TRAFFIC_TYPE_WIFI){
						wifiItem.setChecked(true);
					}
					else if(PrefsUtil.trafficTypeIndex == TRAFFIC_TYPE_MOBILE){
						mobileItem.setChecked(true);
					}

					if(PrefsUtil.trafficSortIndex == TRAFFIC_SORT_APP_NAME){
						sortNameItem.setChecked(true);
					}
					else if(PrefsUtil.trafficSortIndex == TRAFFIC_SORT_APP_TRAFFIC){
						sortTrafficItem.setChecked(true);
					}

					if(PrefsUtil.trafficTimeRangeIndex == TRAFFIC_TIME_RANGE_YEAR){
						yearItem.setChecked(true);
					}
					else if(PrefsUtil.trafficTimeRangeIndex == TRAFFIC_TIME_RANGE_MONTH){
						monthItem.setChecked(true);
					}
					else if(PrefsUtil.trafficTimeRangeIndex == TRAFFIC_TIME_RANGE_WEEK){
						weekItem.setChecked(true);
					}
					else if(PrefsUtil.trafficTimeRangeIndex == TRAFFIC_TIME_RANGE_DAY){
						dayItem.setChecked(true);
					}
					
					boolean hasPhoneStatePermission = false;
					String[] permissions = new String[]{
							Manifest.permission.READ_PHONE_STATE};
					hasPhoneStatePermission = PermissionUtil.hasPermissions(activity, permissions);

					// The SIM item appears only when the permission is held, Util.IsSupportDualSim
					// reports support and at least two cards are listed. The same test decides the
					// tap hint in updateEmptyView.
					if(hasPhoneStatePermission && Util.IsSupportDualSim()){
						boolean simCardSelected = false;

						SimCardInfo [] cardList = Util.getSubscriberIDArray(activity);

						if(cardList != null && cardList.length != 0 && cardList.length != 1){
							simCardSelected = true;
						}

						if(simCardSelected){
							simCardItem.setVisible(true);
							simCardItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						}
						else{
							simCardItem.setVisible(false);
						}
					}
					else{
						simCardItem.setVisible(false);
					}
					
					toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

					    @Override
					    public boolean onMenuItemClick(MenuItem item) {

							int id = item.getItemId();
							
					    	// Access is checked again at click time, since it may have been
					    	// revoked after the menu was built. Without access the click changes
					    	// no preference.
					    	boolean b = Util.android5AppUsageEnabled(activity);
					    	if (b) {
								boolean requireRefresh = false;
								switch (id) {
									case R.id.action_select_sim_card:
										showShowSimDialog(activity);
										break;
									case R.id.action_type_wifi:
										PrefsUtil.getDefault(activity).setTrafficTypeIndex(TRAFFIC_TYPE_WIFI);
										requireRefresh = true;
										wifiItem.setChecked(true);
										break;
									case R.id.action_type_mobile:
										PrefsUtil.getDefault(activity).setTrafficTypeIndex(TRAFFIC_TYPE_MOBILE);
										requireRefresh = true;
										mobileItem.setChecked(true);
										break;
									case R.id.action_sort_app_traffic:
										PrefsUtil.getDefault(activity).setTrafficSortIndex(TRAFFIC_SORT_APP_TRAFFIC);
										requireRefresh = true;
										sortTrafficItem.setChecked(true);
										break;
									case R.id.action_sort_name:
										PrefsUtil.getDefault(activity).setTrafficSortIndex(TRAFFIC_SORT_APP_NAME);
										requireRefresh = true;
										sortNameItem.setChecked(true);
										break;
									case R.id.action_range_year:
										PrefsUtil.getDefault(activity).setTrafficTimeRangeIndex(TRAFFIC_TIME_RANGE_YEAR);
										requireRefresh = true;
										yearItem.setChecked(true);
										break;
									case R.id.action_range_month:
										PrefsUtil.getDefault(activity).setTrafficTimeRangeIndex(TRAFFIC_TIME_RANGE_MONTH);
										requireRefresh = true;
										monthItem.setChecked(true);
										break;
									case R.id.action_range_week:
										PrefsUtil.getDefault(activity).setTrafficTimeRangeIndex(TRAFFIC_TIME_RANGE_WEEK);
										requireRefresh = true;
										weekItem.setChecked(true);
										break;
									case R.id.action_range_day:
										PrefsUtil.getDefault(activity).setTrafficTimeRangeIndex(TRAFFIC_TIME_RANGE_DAY);
										requireRefresh = true;
										dayItem.setChecked(true);
										break;
								}

								// Only filter changes reload data. The SIM item instead opens a
								// dialog that handles its own outcome.
								if (requireRefresh) {
									loadDataAsync4Swipe();
								}
							}
							// Rebuilding the menu installs a fresh copy of this listener. The
							// title and banner are refreshed after any click, and returning false
							// leaves the event to the toolbar.
							setupToolbarMenu();
						    updateToolbarText();
						    setupPermissionView();
					        
					        return false;
					    }
					});
    	
    }
	
	// Lets the user pick the preferred SIM. A choice is stored immediately, and on OK the app
	// offers a restart if the effective subscriber id changed.
	public void showShowSimDialog(Context context){
		if (context != null) {

			// A dialog still on screen is dismissed first, so repeated taps never stack two SIM
			// dialogs.
			if (simDialog != null) {
				if (simDialog.isShowing()) {
					simDialog.dismiss();
					simDialog = null;
				}
			}

			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			if (telephonyManager != null) {

				// Captured before any choice is made. The OK runnable compares it with the id
				// computed afterwards.
				final String oldString = getSubscriberId(context, telephonyManager);

				final SimCardInfo[] simCards = Util
						.getSubscriberIDArray(context);

				final String title = context
						.getString(R.string.select_sim_card);

				String okText = context.getString(R.string.ok);
				String cancelText = context.getString(R.string.cancel);

				LayoutInflater inflater = LayoutInflater.from(context);
				View view = inflater.inflate(R.layout.sim_select_dialog, null);

				TextView emptyView = (TextView) view
						.findViewById(R.id.emptyView);
				ListView listView = (ListView) view.findViewById(R.id.lvSim);

				listView.setEmptyView(emptyView);

				SimCardAdapter adapter = new SimCardAdapter(context,
						R.layout.sim_list_row);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {

						try {
							// The card name becomes the stored preference, and empty names are
							// ignored. Refreshing the adapter moves the highlight, because each
							// row recomputes the current id in getView.
							String name = simCards[position].name;
							if (!name.equals("")) {
								PrefsUtil.getDefault(activity).setPreferSubscriberID(name);

								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// The adapter was constructed over the earlier list, but its getCount and getView
				// read this field, so it shows the rebuilt list. Null entries are skipped.
				simCardList = new ArrayList<SimCardInfo>();
				for (int i = 0; i != simCards.length; i++) {
					if (simCards[i] != null
							&& !simCards[i].equals("")) {
						simCardList.add(simCards[i]);
					}
				}

				adapter.notifyDataSetChanged();

				// Runs when OK is pressed. A changed id means the static subscriber fields in
				// memory no longer match the preference, so the restart dialog is shown.
				Runnable runnable = new Runnable() {
					@Override
					public void run() {

						try {
							String newString = getSubscriberId(context,
									telephonyManager);
							if (newString != null) {
								if (!oldString.equals(newString)) {
									showRestartAppDialog(context, title);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};

				simDialog = Util.showOkDialogWithView_noCancel(context, title,
						okText, cancelText, runnable, view);
			}
		}
	}
	
	// Lists SIM cards from the outer simCardList field, not from ArrayAdapter's own list, so
	// rebuilding that field is enough to change what the dialog shows.
	class SimCardAdapter extends ArrayAdapter<SimCardInfo> {
		private int layoutResourceId;
		private Context context;

		public SimCardAdapter(Context context, int layoutResourceId) {
			super(context, R.layout.sim_list_row, simCardList);
			this.context = context;
			this.layoutResourceId = R.layout.sim_list_row;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			SimViewHolder viewHolder = null;
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				row = inflater.inflate(layoutResourceId, null);

				viewHolder = new SimViewHolder(row);
				row.setTag(viewHolder);
			} else {
				viewHolder = (SimViewHolder) row.getTag();
			}

			// The current subscriber id is recomputed for every row, so the highlight always
			// matches the latest stored preference.
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			String oldString = "";
			if (telephonyManager != null) {
				oldString = getSubscriberId(context, telephonyManager);
			}

			SimCardInfo simCardInfo = simCardList.get(position);

			String displayString = "";

			// The slot code is shown one-based. For example, a card labelled "SIM" with code 0
			// reads "SIM [1]".
			displayString += simCardInfo.label + " [" + (simCardInfo.code + 1)
					+ "]";

			viewHolder.nameView.setText(displayString);

			// The card whose name equals the effective subscriber id is tinted blue, and every
			// other card light grey.
			if (oldString.equals(simCardInfo.name)) {
				viewHolder.iconView.setColorFilter(Color.BLUE);
			} else {
				viewHolder.iconView.setColorFilter(Color.LTGRAY);
			}

			// Slots 1 and 2 have dedicated icons. Any higher slot uses the generic one.
			if (simCardInfo.code + 1 == 1) {
				viewHolder.iconView
						.setImageResource(R.drawable.ic_sim_card_4_fragment_1);
			} else if (simCardInfo.code + 1 == 2) {
				viewHolder.iconView
						.setImageResource(R.drawable.ic_sim_card_4_fragment_2);
			} else {
				viewHolder.iconView
						.setImageResource(R.drawable.ic_sim_card_4_fragment_x);
			}

			return row;
		}

		@Override
		public int getCount() {
			return (simCardList == null) ? 0 : simCardList.size();
		}
	}

	static class SimViewHolder {
		public TextView nameView;
		public ImageView iconView;

		public SimViewHolder(View view) {
			nameView = (TextView) view.findViewById(R.id.tvName);
			iconView = (ImageView) view.findViewById(R.id.image);
		}
	}
	
	// On OK it finishes the activity and ends the process with System.exit(-1). The next launch
	// therefore starts with fresh static fields, including subscriberId and networkStatsManager.
	public void showRestartAppDialog(Context context, String title){
		  String msg = context.getString(R.string.reload_module_msg);
		  String okText = context.getString(R.string.ok);
		  
		  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

		      @Override
		      public void onClick(DialogInterface dialog,
		          int which) {
		    	  
		        try {

		    	  	if(AppTrafficFragment.this.getActivity() != null){
		    	      	Activity ac = AppTrafficFragment.this.getActivity();
		    	      	ac.finish();
		    	  	}
		    	  	
		    		System.exit(-1);
		    		
		      	}
				catch(Exception e) {
					e.printStackTrace();
			    }	   
		       
		      }
		    };
		    
		    Util.showOkDialog(activity, title, msg, okText, listener);
	}
	
	
	
	// Runs loadBreakdownData on the thread pool and updates views before and after. It returns at
	// once while a previous load is still running.
	public void loadDataAsync4Swipe(){
		
		try {
			if (loading == true) {
				// double loading
				return;
			}
			
			final AppTrafficFragment f = this;
			new AsyncTask<Integer, Integer, Void>() {
				@Override
				protected void onPreExecute() {
					
					// Retries the subscriber lookup when none is known. This covers a phone
					// permission granted after the fragment was created.
					if(subscriberId == null 
						|| subscriberId.equals("")){
						
					loadSubscriberIds();
					}

					Log.d("taskmgr", "*** AppTrafficFragment.loadDataAsync4Swipe onPreExecute()");
					
					f.gridView.setEnabled(false);
					
					f.swipeRefreshLayout.setRefreshing(true);
					
					// The full progress bar appears only when no rows exist yet. Otherwise the
					// swipe spinner alone shows that a refresh is running.
					if(breakdownList == null 
							|| breakdownList.size() == 0){
						if(f.progressBar != null){
							f.progressBar.setVisibility(View.VISIBLE);
						}
					}
					
					f.emptyView.setText(activity.getString(R.string.loading));

					loading = true;

					super.onPreExecute();
				}

				@Override
				protected Void doInBackground(Integer... item) {
					
					loading = true;
					
					long d = System.currentTimeMillis();
					
					// Runs off the main thread, so loadBreakdownData skips its own adapter refresh
					// and leaves it to onPostExecute.
					loadBreakdownData();
					
					d = System.currentTimeMillis() - d;
					
					Log.d("taskmgr", "*** loadDataAsync4Swipe time: " + d);
				
					loading = false;
					
					return null;
					
				}

				@Override
				protected void onPostExecute(Void item) {
					
					try {
						f.gridView.setEnabled(true);
						
						if (f.breakdownAdapter != null) {
							f.breakdownAdapter.notifyDataSetChanged();
						}
						
	                    Activity a = f.getActivity();
						// View updates that need a live activity are skipped when it has gone or
						// is finishing. The grid is still re-enabled and the progress bar hidden.
						if(a != null && !a.isFinishing()) {
	                    	updateEmptyView();
							f.swipeRefreshLayout.setRefreshing(false);
							f.gridView.smoothScrollToPosition(0);
	                    }
						
						f.progressBar.setVisibility(View.GONE);
						
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				
					loading = false;
				
					super.onPostExecute(item);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Chooses the empty-grid text. With usage access it shows no_traffic, plus a tap-to-pick-SIM
	// hint for mobile on multi-SIM devices. Without access it shows an underlined prompt that asks
	// for access when tapped.
	private void updateEmptyView(){
		try{
		
			if(rootView != null && activity != null){
				emptyView = (TextView)rootView.findViewById(R.id.emptyView);
				
				if(Util.android5AppUsageEnabled(activity)){
					if(emptyView != null){
						emptyView.setText(getString(R.string.no_traffic));
					}
					Util.removeUnderlineNumberTextView(emptyView);
					
					// Clears any click handler left from an earlier state, so a stale SIM or
					// access prompt cannot fire.
					emptyView.setOnClickListener(null);
					
					if(PrefsUtil.trafficTypeIndex == TRAFFIC_TYPE_WIFI){
						emptyView.setText(getString(R.string.no_traffic));
					}
					else{
						
						if(activity == null){
							emptyView.setText(getString(R.string.no_traffic));
						}
						else{
							String msg = "";
							
							boolean hasPhoneStatePermission = false;	
							String[] permissions = new String[]{
									Manifest.permission.READ_PHONE_STATE};
							hasPhoneStatePermission = PermissionUtil.hasPermissions(activity, permissions);
		
							if(hasPhoneStatePermission && Util.IsSupportDualSim()){
								boolean simCardSelected = false;
		
								SimCardInfo [] cardList = Util.getSubscriberIDArray(activity);
		
								if(cardList != null && cardList.length != 0 && cardList.length != 1){
									simCardSelected = true;
								}
		
								if(simCardSelected){
									msg = activity.getString(R.string.tap_select_sim_card);
									
									emptyView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											showShowSimDialog(activity);
										}
									});
								}
							}
							
		
							if(msg.equals("")){
								emptyView.setText(getString(R.string.no_traffic));
							}
							else{
								// Produces, for example, the no_traffic text, a blank line, then
								// the SIM hint in parentheses.
								emptyView.setText((getString(R.string.no_traffic) + "\n\n(" + msg).trim() + ")");
							}
						}
					}
				}
				else{
					if(emptyView != null){
						emptyView.setText(getString(R.string.enable_usage_statistics));
					}
					Util.UnderlineNumberTextView(emptyView);
					
					// A tap opens the usage-access request through
					// UserstatFragment.askAccessUsage.
					emptyView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							UserstatFragment.askAccessUsage(activity);
						}
					});
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// Builds breakdownList: it queries per-uid detail stats for the period, sums received plus
	// sent bytes per uid for the selected type, resolves uids to apps, formats the totals and
	// sorts them. Without usage access it only empties the list.
	private void loadBreakdownData() {
		if (activity != null) {
			Log.d("taskmgr", "*** Loading Data for breakdown");

			long d = System.currentTimeMillis();

			boolean b = Util.android5AppUsageEnabled(activity);
			if (!b) {
				breakdownList.clear();
				return;
			}

			Calendar currentDayCal = Calendar.getInstance();
			currentDayCal.set(Calendar.HOUR_OF_DAY, 23);
			currentDayCal.set(Calendar.MINUTE, 59);
			currentDayCal.set(Calendar.SECOND, 59);
			currentDayCal.set(Calendar.MILLISECOND, 0);
			int currentDay = currentDayCal.get(Calendar.DATE);

			Calendar startDayCal = Calendar.getInstance();
			
			Calendar endDayCal = Calendar.getInstance();

			// For example, TRAFFIC_TIME_RANGE_WEEK moves the start back 7 days, so the query
			// starts 7 days back at midnight. The day range starts today at midnight.
			switch (PrefsUtil.trafficTimeRangeIndex) {
				case TRAFFIC_TIME_RANGE_YEAR:
					startDayCal.add(Calendar.DATE, -365);
					break;

				case TRAFFIC_TIME_RANGE_MONTH:
					startDayCal.add(Calendar.DATE, -30);
					break;

				case TRAFFIC_TIME_RANGE_WEEK:
					startDayCal.add(Calendar.DATE, -7);
					break;

				case TRAFFIC_TIME_RANGE_DAY:
					break;
			}
			
			// Both types are queried whatever the selection, but only the selected one is summed
			// below.
			NetworkStats summaryStats_wifi = getNetworkStatsBreakdown_thisRange(
					activity, TRAFFIC_TYPE_WIFI, startDayCal, endDayCal);
			NetworkStats summaryStats_mobile = getNetworkStatsBreakdown_thisRange(
					activity, TRAFFIC_TYPE_MOBILE, startDayCal, endDayCal);

			// uid to TrafficPair. Several buckets for the same uid add into one pair.
			Hashtable<Integer, TrafficPair> usageList = new Hashtable<Integer, TrafficPair>();
			
			wifiTotalBytes = 0;
			mobileTotalBytes = 0;
			
			d = System.currentTimeMillis() - d;
			Log.d("taskmgr", "*** Day traffic reload data time: " + d + "ms");

			if (summaryStats_wifi != null && PrefsUtil.trafficTypeIndex == TRAFFIC_TYPE_WIFI) {
				
				NetworkStats.Bucket entry = new NetworkStats.Bucket();

				while (summaryStats_wifi.getNextBucket(entry)) {

					int uid = entry.getUid();
					// A fresh pair is used for a uid not seen yet. Otherwise the stored pair is
					// updated in place.
					TrafficPair tp = new TrafficPair();
					if (usageList.containsKey(uid)) {
						tp = usageList.get(uid);
					}
					
					
					// Only STATE_ALL buckets are summed. A uid whose buckets are all in other
					// states gets no entry.
					if(entry.getState() == NetworkStats.Bucket.STATE_ALL){
						float total = entry.getRxBytes() + entry.getTxBytes();
						
						tp.wifiBytes += total;
						usageList.put(uid, tp);

						wifiTotalBytes += total;
					}
				}
			}

			if (summaryStats_mobile != null && PrefsUtil.trafficTypeIndex == TRAFFIC_TYPE_MOBILE) {
				
				NetworkStats.Bucket entry = new NetworkStats.Bucket();

				while (summaryStats_mobile.getNextBucket(entry)) {
					
					int uid = entry.getUid();
					TrafficPair tp = new TrafficPair();
					if (usageList.containsKey(uid)) {
						tp = usageList.get(uid);
					}
					
					if(entry.getState() == NetworkStats.Bucket.STATE_ALL){					
						long rx = entry.getRxBytes();
						long tx = entry.getTxBytes();
						
						float total = rx + tx;
						
						tp.mobileBytes += total;
						usageList.put(uid, tp);
						

						mobileTotalBytes += (entry.getRxBytes() + entry.getTxBytes());
					}
				}
			}
			if (summaryStats_wifi != null) {
				summaryStats_wifi.close();
			}
			if (summaryStats_mobile != null) {
				summaryStats_mobile.close();
			}
			
			// Create list to hold our data
			List<BreakdownData> reportList = new ArrayList<BreakdownData>();
			

			// Each uid with traffic becomes one row, and getAppDataByUid supplies its label and
			// package, which are cached per uid.
			for (Integer id : usageList.keySet()) {
				AppData appData = getAppDataByUid(activity, id);

				BreakdownData data = new BreakdownData();
				data.uid = appData.uid;
				data.label = appData.appName;
				data.packageName = appData.packageName;

				TrafficPair tp = usageList.get(id);
				if (tp != null) {
					
					data.mobileBytes = tp.mobileBytes;
					// Totals of at least 1,073,741,824 bytes are formatted with
					// Util.formatFileSize argument 2, smaller ones with 0.
					if(tp.mobileBytes >= 1024L * 1024L * 1024L){
						data.mobileText = Util.formatFileSize(tp.mobileBytes, 2);
					}
					else{
						data.mobileText = Util.formatFileSize(tp.mobileBytes, 0);
					}
					
					data.wifiBytes = tp.wifiBytes;
					if(tp.wifiBytes >= 1024L * 1024L * 1024L){
						data.wifiText = Util.formatFileSize(tp.wifiBytes, 2);
					}
					else{
						data.wifiText = Util.formatFileSize(tp.wifiBytes, 0);
					}
					
					String startDateString = DateUtils.formatDateRange(activity, 0, 0, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
					String endDateString = DateUtils.formatDateRange(activity, 0, 0, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
					
				}

				reportList.add(data);
			}
			

			try{
				// Collections.sort is stable, so this first pass decides the order of rows that
				// tie under the preference sort below, such as equal labels.
				Collections.sort(reportList, breakdownDataComparatorWifi);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			try{
				if (PrefsUtil.trafficSortIndex == TRAFFIC_SORT_APP_TRAFFIC) {
					if (PrefsUtil.trafficTypeIndex == TRAFFIC_TYPE_WIFI) {
						Collections.sort(reportList, breakdownDataComparatorWifi);
					} else if (PrefsUtil.trafficTypeIndex == TRAFFIC_TYPE_MOBILE) {
						Collections.sort(reportList, breakdownDataComparatorMobile);
					}

					// The comparators sort ascending, so reversing puts the heaviest user first.
					// For example, 5, 20 and 9 MB become 20, 9, 5.
					Collections.reverse(reportList);
				} else if (PrefsUtil.trafficSortIndex == TRAFFIC_SORT_APP_NAME) {
					Collections.sort(reportList, breakdownDataComparatorName);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		
			// The list is replaced rather than edited, so the adapter sees either the old or the
			// new rows and never a half-built list.
			breakdownList = reportList;
			
			// Views are touched here only on the main thread. Background callers rely on
			// onPostExecute instead.
			if(Looper.myLooper() == Looper.getMainLooper()){				
				
				if (breakdownAdapter != null) {
					breakdownAdapter.notifyDataSetChanged();
				}		
				emptyView.setText(getString(R.string.no_traffic));
			}
		}
	}
	
	// Returns per-uid detail stats from midnight of the start day to 23:59:59 of the end day, with
	// types given as TRAFFIC_TYPE_*. The start is normalised on a copy, but endCalendar itself is
	// moved to 23:59:59. It returns null before API 23, for an unknown type or after an exception.
	public NetworkStats getNetworkStatsBreakdown_thisRange(Context context, int traffic_type, Calendar startCalendar, Calendar endCalendar) {
	    
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	
    	NetworkStatBucketData data = new NetworkStatBucketData();
    	
    	Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(startCalendar.getTimeInMillis());
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        long startTime = startCal.getTimeInMillis();	
        
        Calendar endCal = endCalendar;
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        endCal.set(Calendar.MILLISECOND, 0);
        long endTime = endCal.getTimeInMillis();
        
        if(networkStatsManager == null){
        	networkStatsManager = context.getSystemService(NetworkStatsManager.class);
        }
        
        try{
        
        	NetworkStats networkStats = null;
        	if(traffic_type == TRAFFIC_TYPE_WIFI){
        		networkStats = networkStatsManager.queryDetails(ConnectivityManager.TYPE_WIFI, null, startTime, endTime);
        	}
        	else if(traffic_type == TRAFFIC_TYPE_MOBILE){
        		
        		String id = subscriberId;
        		
        		if((id == null || id.equals("")) && !secondarySubscriberId.equals("")){
        			id = secondarySubscriberId;
        		}
        		networkStats = networkStatsManager.queryDetails(ConnectivityManager.TYPE_MOBILE, id, startTime, endTime);
        	}
        	
            return networkStats;
        }
        catch(Exception e){
        	e.printStackTrace();
        }
		}
        return null;
	}
	
    // Orders by String.compareTo on the labels, which is case-sensitive, so "Zoom" sorts before
    // "apple". A null label throws, and loadBreakdownData catches that and keeps the earlier
    // order.
    public static Comparator<BreakdownData> breakdownDataComparatorName = new Comparator<BreakdownData>() {@Override
    public int compare(BreakdownData lhs, 
            BreakdownData rhs) {
    	
    	return (lhs.label.compareTo(rhs.label));    	
    } };
    
    // Ascending by the mobile total, then by the wifi total as a tie-breaker. For example, rows with mobile 5 and 3 order as 3, 5.
    public static Comparator<BreakdownData> breakdownDataComparatorMobile = new Comparator<BreakdownData>() {@Override
    public int compare(BreakdownData lhs, 
            BreakdownData rhs) {
    	
    	long a = lhs.mobileBytes;
    	long b = rhs.mobileBytes;
    	
    	long c = lhs.wifiBytes;
    	long d = rhs.wifiBytes;
    	
    	if(a == b){
    		if(c == d){
    			return 0;
    		}
    		else{
    			if(c > d){
        			return 1;
        		}
        		else return -1;
    		}
    	}
    	else{
    		if(a > b){
    			return 1;
    		}
    		else return -1;
    	}
    } };
    
    // Ascending by the wifi total, with the mobile total breaking ties.
    public static Comparator<BreakdownData> breakdownDataComparatorWifi = new Comparator<BreakdownData>() {@Override
    public int compare(BreakdownData lhs, 
            BreakdownData rhs) {
    	
    	long a = lhs.mobileBytes;
    	long b = rhs.mobileBytes;
    	
    	long c = lhs.wifiBytes;
    	long d = rhs.wifiBytes;
    	
    	if(c == d){
    		if(a == b){
    			return 0;
    		}
    		else{
    			if(a > b){
        			return 1;
        		}
        		else return -1;
    		}
    	}
    	else{
    		if(c > d){
    			return 1;
    		}
    		else return -1;
    	}
    } };
    
    // Ascending by the sum of both totals. For example, 4+6 and 7+2 compare as 10 against 9, so
    // the second row comes first.
    public static Comparator<BreakdownData> breakdownDataComparatorAll = new Comparator<BreakdownData>() {@Override
    public int compare(BreakdownData lhs, 
            BreakdownData rhs) {
    	
    	long a = lhs.mobileBytes;
    	long b = rhs.mobileBytes;
    	
    	long c = lhs.wifiBytes;
    	long d = rhs.wifiBytes;
    	
    	long e = a + c;
    	long f = b + d;
    	
    	if(e == f){
    		return 0;
    	}
    	else if(e > f){
			return 1;
		}
		else return -1;
    } };
    
    public void hideAdPadding(){
    }
    
   public void showAdPadding(){
    }
   
   // Resolves a uid to a package and label, caching the result. A uid shared by several packages
   // is shown under the first one. A uid with no packages gets a synthetic "process (UID n)"
   // package name, and its label comes from uninstalled_apps for uid -4, system for uid 0, or the
   // process text otherwise.
   public AppData getAppDataByUid(Context context, int uid) {
			
		AppData appData = new AppData();
		appData.uid = uid;
		
		try {
			
			if(appDataCache.containsKey(uid)){
				appData = appDataCache.get(uid);
			}
			else{
			
				if (context != null) {
					
					if (packageManager == null) {
						packageManager = context.getPackageManager();
					}
					
					// PackageManager is fetched once and reused for every later lookup.
					String[] packageNames = packageManager.getPackagesForUid(uid);
					
					String packageName = "";
					
					if (packageNames != null) {
						
						String appName = "";
						if (packageNames.length > 0) {
							
							packageName = packageNames[0];
							appName = Util.getAppName(context, packageName);
							
							appData.packageName = packageName;
							appData.appName = appName;

						} else {
							if(uid == NetworkStats.Bucket.UID_REMOVED){
								appData.packageName = context.getString(R.string.process) + " (UID " + uid + ")";
								appData.appName = context.getString(R.string.uninstalled_apps);
							}
							else if(uid == 0){
								appData.packageName = context.getString(R.string.process) + " (UID " + uid + ")";
								appData.appName = context.getString(R.string.system);
							}
							else{
								appData.packageName = context.getString(R.string.process) + " (UID " + uid + ")";
								appData.appName = context.getString(R.string.process) + "\n(UID " + uid + ")";
							}
						}
					} else {
						if(uid == NetworkStats.Bucket.UID_REMOVED){
							appData.packageName = context.getString(R.string.process) + " (UID " + uid + ")";
							appData.appName = context.getString(R.string.uninstalled_apps);
						}
						else if(uid == 0){
							appData.packageName = context.getString(R.string.process) + " (UID " + uid + ")";
							appData.appName = context.getString(R.string.system);
						}
						else{
							appData.packageName = context.getString(R.string.process) + " (UID " + uid + ")";
							appData.appName = context.getString(R.string.process) + "\n(UID " + uid + ")";
						}
					}
					
					// Caches only here, so a call without a context returns an AppData holding
					// just the uid and leaves it uncached.
					appDataCache.put(uid, appData);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			// On any exception the label falls back to the uid as text, so a row always has
			// something to show.
			appData.appName = "" + uid;
		}
		
		return appData;
		
	}
   
   // Defaults that onCreateView overwrites with dp values from resources. They are static because
   // the static chart helpers receive or read them.
   public static int barChartFontSizeDp = 12;
   public static int barChartLegendFontSizeDp = 14;
 
   public static int[] stackedBarColors = new int[] { Color.parseColor("#00C853"), Color.parseColor("#616161") };
   
   private static String wifiLegend = "";
   private static String mobileLegend = "";
   
   
   // Grid adapter whose getCount and getView read the outer breakdownList field, so reassigning
   // that field followed by notifyDataSetChanged shows the new rows.
   class BreakdownAdapter extends ArrayAdapter<BreakdownData> {
	    Context context;
	    private int layoutResId;
	    
	    
	    public BreakdownAdapter(Context context, int layoutResourceId) {
	        super(context, R.layout.apptime_grid_cell, breakdownList ); 
	        this.context = context;
	        this.layoutResId = R.layout.apptime_grid_cell;
	    }
	    
	    @Override
	    public View getView(int position, View row, ViewGroup parent) {
	        BreakdownViewHolder  viewHolder = null;
	        
	        if(row == null) {
	            LayoutInflater inflater = LayoutInflater.from(getContext());
	            row = inflater.inflate(layoutResId, null);
	            
	            viewHolder = new BreakdownViewHolder(row);
	            row.setTag(viewHolder);
	        }
	        else {
	            viewHolder = (BreakdownViewHolder)row.getTag();
	        }
	        
	        try {
				BreakdownData breakdownData = breakdownList.get(position);
				if (breakdownData != null) {

					viewHolder.appNameView.setText(breakdownData.label);
					// Wifi mode shows the wifi total, mobile mode the mobile total.
					if(PrefsUtil.trafficTypeIndex == TRAFFIC_TYPE_WIFI){
						viewHolder.trafficView.setText(breakdownData.wifiText);
					}
					else if(PrefsUtil.trafficTypeIndex == TRAFFIC_TYPE_MOBILE){
						viewHolder.trafficView.setText(breakdownData.mobileText);
					}
					viewHolder.packageName = breakdownData.packageName;

					AppBasicInfo appBasicInfo = appBasicInfoCache.get(breakdownData.packageName);
					if (appBasicInfo == null) {
						// On a cache miss the label and icon load on the thread pool. The cache is
						// filled in the background so later binds take the synchronous branch.
						new AsyncTask<BreakdownViewHolder, Void, Void>() {

							AppBasicInfo appBasicInfo = null;
							BreakdownViewHolder holder;

							@Override
							protected Void doInBackground(BreakdownViewHolder... params) {
								try {
									holder = params[0];

						    		appBasicInfo = Util.getAppBasicInfo_with_icon(context, breakdownData.packageName);
						    		if (appBasicInfo != null) {
										appBasicInfoCache.put(breakdownData.packageName, appBasicInfo);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								// The row may have been recycled for another package while the
								// task ran. A row showing a different package does not receive
								// this app's name or icon.
								if (holder.packageName.equals(breakdownData.packageName)
										&& appBasicInfo != null) {
									holder.appNameView.setText(appBasicInfo.appname);
									if (appBasicInfo.drawable != null) {
										holder.iconView.setImageDrawable(appBasicInfo.drawable);
									}
									else{
										holder.iconView.setImageResource(R.drawable.ic_other_apps_large);
									}
									holder.iconView.setVisibility(View.VISIBLE);

								}
								else if (holder.packageName.equals(breakdownData.packageName)) {
									holder.iconView.setImageResource(R.drawable.ic_other_apps_large);

									holder.iconView.setVisibility(View.VISIBLE);
								}
								super.onPostExecute(result);
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewHolder);
					} else {
						String appName = appBasicInfo.appname;
						Drawable appIcon = appBasicInfo.drawable;

						viewHolder.appNameView.setText(appName);
						if (appIcon != null) {
							viewHolder.iconView.setImageDrawable(appIcon);
							viewHolder.iconView.setVisibility(View.VISIBLE);
						} else {
							viewHolder.iconView.setImageResource(R.drawable.ic_default_app_icon);
							viewHolder.iconView.setVisibility(View.VISIBLE);
						}
					}
				} else {
					viewHolder.iconView.setImageResource(R.drawable.ic_default_app_icon);
					viewHolder.iconView.setVisibility(View.VISIBLE);
				}

			}
			catch (Exception e) {
				e.printStackTrace();
			}
	        
	        return row;
	    }

	    @Override
		public int getCount() {
			return (breakdownList == null) ? 0 : breakdownList.size();
		}
	}
   
    static class BreakdownViewHolder {
        public TextView appNameView;
        public TextView trafficView;
        public ImageView iconView;
        
        /** This is to make sure we don't show icons in the wrong row after delayed
        calling of the AsyncTask **/
        public String packageName = "";
        
        public BreakdownViewHolder(View view) {
            appNameView = (TextView)view.findViewById(R.id.tvAppName);
            trafficView = (TextView)view.findViewById(R.id.tvAppTime);
            iconView = (ImageView)view.findViewById(R.id.image);
        }
    }

    
	// Returns seven DateData entries, oldest first, each stamped at 23:59:59 of its day. For
	// example, on the 10th it yields the 4th through the 10th.
	public static List<DateData> loadStatData4Barchart(Context context) {
		
			List<DateData> dateList = new ArrayList<DateData>();
			
			Calendar currentDayCal = Calendar.getInstance();
			currentDayCal.set(Calendar.HOUR_OF_DAY, 23);
			currentDayCal.set(Calendar.MINUTE, 59);
			currentDayCal.set(Calendar.SECOND, 59);
			currentDayCal.set(Calendar.MILLISECOND, 0);
			int currentDay = currentDayCal.get(Calendar.DATE);
			
			int days = 7;
			int days_counter = 0;
			long startTimestamp = 0;
			
			while(true){
	
				String dateString = DateUtils.formatDateTime(context, currentDayCal.getTimeInMillis(),
						DateUtils.FORMAT_SHOW_DATE | 
						DateUtils.FORMAT_NO_YEAR |
						DateUtils.FORMAT_NUMERIC_DATE |
						DateUtils.FORMAT_ABBREV_ALL);
				
				DateData dateRow = new DateData(); 
				dateRow.timestamp = currentDayCal.getTimeInMillis();
				
				int weekday = currentDayCal.get(Calendar.DAY_OF_WEEK);
				
				startTimestamp = dateRow.timestamp;
				
				dateList.add(dateRow);
				
				currentDayCal.add(Calendar.DATE, -1);
				int newDate = currentDayCal.get(Calendar.DATE);
				if(newDate == currentDay && days_counter != 0){
					break;
				}
				
				days_counter ++;
				if(days_counter >= days){
					break;
				}
			}
			
			        Calendar calendar = Calendar.getInstance();
			        calendar.setTimeInMillis(startTimestamp);
			      calendar.set(Calendar.HOUR_OF_DAY, 0);
			        calendar.set(Calendar.MINUTE, 0);
			        calendar.set(Calendar.SECOND, 0);
			        calendar.set(Calendar.MILLISECOND, 0);
			        long d =  calendar.getTimeInMillis();
			
			        // reverse list of dates
			        Collections.reverse(dateList);
			
			
			        return dateList;
			
			
		} 
    
    static public SimpleDateFormat chineseDateFormat = new SimpleDateFormat("M月dd日"); 
    
    
    // Fills a stacked bar chart with one bar per date for the given uid, with mobile bytes at the
    // bottom and wifi on top. It runs two NetworkStatsManager queries per date on the calling
    // thread, so seven dates mean fourteen queries.
    public static void prepareStackedBarChart(Context context, final List<DateData> dateList, final int[] chartColors, final int chartFontSize, final int chartLegendFontSize, BarChart chart, final int uid){
		

		if(context == null){
			return;
		}
		
		if(dateList == null){
			return;
		}
		
		
			if(chart != null){
			
				long d = System.currentTimeMillis();
				
				ArrayList<BarEntry> yd = new ArrayList<BarEntry>();
				
				
					long totalD = 0;
					
					if(dateList != null){    					
						for(int i = 0; i != dateList.size(); i ++){

							DateData dateData = dateList.get(i);
							
							long wifiByte = 0;
							if(dateData != null){
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(dateData.timestamp);
								wifiByte = getNetworkStatsTotalByte_thisDay_by_uid(context, APP_QUERY_TYPE_WIFI, calendar, uid);
							}
							
							long mobileByte = 0;
							if(dateData != null){
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(dateData.timestamp);
								mobileByte = getNetworkStatsTotalByte_thisDay_by_uid(context, APP_QUERY_TYPE_MOBILE, calendar, uid);
							}
							
							// Tracks the largest daily total, which the value formatter uses to
							// label only the peak.
							long totalDay = wifiByte + mobileByte;
							if(totalDay > totalD){
								totalD = totalDay;
							}

							// The stack order is mobile then wifi, so chartColors must list
							// colours in that order. The DateData rides along for the axis labels
							// and the selection toast.
							BarEntry barEntry = new BarEntry(i, new float[] { mobileByte, wifiByte }, dateData);
							yd.add(barEntry);
						}
					}
				
				d = System.currentTimeMillis() - d;
				Log.d("taskmgr", "***  Create DS: " + d + "ms");
				
				BarDataSet set1 = new BarDataSet(yd, "");
				set1.setColors(chartColors);
				
				set1.setValueTextSize(chartFontSize);
				set1.setValueFormatter(new AppTrafficPeakValueFormatter(totalD));
				
				BarData data = new BarData(set1);
				data.setBarWidth(0.5f);
				chart.setData(data);
				
				
				{
					Description description = new Description();
					description.setText("");
					description.setPosition(0, 0);
					chart.setDescription(description);
				}
				
				
				Legend legend = chart.getLegend();
				
				legend.setEnabled(true);
				
		    	{    		    	
    		        // The legend uses the static stackedBarColors rather than chartColors, so both
    		        // must keep mobile at index 0 and wifi at index 1 for the legend to match the
    		        // bars.
    		        LegendEntry e1 = new LegendEntry();
    		        e1.label = wifiLegend;
    		        e1.formColor = stackedBarColors[1];    		        
    		        
    		    	LegendEntry e2 = new LegendEntry();
    		        e2.label = mobileLegend;
    		        e2.formColor = stackedBarColors[0];    		        
    		        
    		        

    		        LegendEntry[] legends = new LegendEntry[] { e1, e2 };
    		        legend.setCustom(legends);    	    	
    		    	
    		    	
    		    }
				
				legend.setTextSize(chartLegendFontSize);
				
				YAxis right = chart.getAxisRight();
				right.setDrawZeroLine(true);
				right.setStartAtZero(true);
				
				
				right.setTextSize(chartFontSize);
				
				float min = set1.getYMin();
				float max = set1.getYMax();
				

				// When every value is zero the right axis has no line and blank labels, leaving
				// only an empty grid.
				if(min == 0 && max == 0){
					
					right.setDrawAxisLine(false);
					right.setValueFormatter(new IAxisValueFormatter() {
						

						@Override
						public String getFormattedValue(float value, AxisBase axis) {
							return "";
						}
					});
					
				}
				else{
					right.setDrawAxisLine(true);
					right.setValueFormatter(new IAxisValueFormatter() {
					
						@Override
						public String getFormattedValue(float value, AxisBase axis) {
							if (value == 0) {
								return "0";
							} else {
								return Util.formatFileSize1000((long) value, 0);
							}
						}
					});
					
				}
			    	
				right.setDrawZeroLine(true);
				right.setLabelCount(4);
				right.setAxisMinValue(0);
				right.setGridColor(Color.LTGRAY);
				
				
				YAxis left = chart.getAxisLeft();
				left.setDrawLabels(false);
				left.setAxisMinValue(0);
				
				left.setGridColor(Color.TRANSPARENT);
				left.setDrawAxisLine(false);
				
				
				left.setLabelCount(3);
				
		    	
				XAxis xAxis = chart.getXAxis();
				xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
				
				xAxis.setEnabled(true);
				xAxis.setDrawGridLines(false);
				xAxis.setTextSize(chartFontSize);
				
				xAxis.setValueFormatter(new IAxisValueFormatter() {
					
					
					@Override
					public String getFormattedValue(float value, AxisBase axis) {
						
						String returnString = "";

						// Only every third entry gets a date label. With seven bars, indexes 0, 3
						// and 6 are labelled and the rest return "".
						for(int i = 0; i != set1.getEntryCount(); i ++){

							if(i % 3 == 0){
								BarEntry barEntry = set1.getEntryForIndex(i);

								if(value == barEntry.getX()){

									if(barEntry.getData() == null){
										continue;
									}

									try {
										DateData dateData = (DateData)barEntry.getData();
										if(dateData != null){

							    			// The Chinese locale uses the month-day pattern,
							    			// others a numeric date without the year. If
							    			// formatting throws, the numeric form is used instead.
							    			if(PrefsUtil.bChineseLocale){

												return chineseDateFormat.format(dateData.timestamp); 
								    		}
								    		else{
												return DateUtils.formatDateTime(context, dateData.timestamp,
							    				DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
								    		}
										}

									}
									catch (Exception e) {

										DateData dateData = (DateData)barEntry.getData();
										if(dateData != null){

											return DateUtils.formatDateTime(context, dateData.timestamp,
						    				DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
										return "";
									}
								}
							}
						}
						

						return returnString;
					}
				});
				
				
				chart.setScaleEnabled(false);
				chart.setDragDecelerationEnabled(false);
				

				chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
					@Override
					public void onValueSelected(Entry e, Highlight h) {
						try {
							// A toast with the date and both byte counts appears only when the
							// chart has a non-zero maximum and the tapped day had traffic.
							if(data.getYMax() != 0){
								
								
								float[] vals = ((BarEntry) e).getYVals();
			
								if (vals.length == 2) {
			
									float mobileByte = vals[0];
									float wifiByte = vals[1];
			
									String mobileString = Util.formatFileSize((long)mobileByte, 2);
									String wifiString = Util.formatFileSize((long)wifiByte, 2);
			
									DateData dateData = (DateData) e.getData();
									String dateString = "";
									if (dateData != null) {
										
								    	if(PrefsUtil.bChineseLocale){
								    		
											dateString = chineseDateFormat.format(dateData.timestamp); 
							    		}
							    		else{
											dateString = DateUtils.formatDateTime(context, dateData.timestamp,
						    				DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
							    		}
										
									}
			
									String s = "";
			
									s += dateString + "\n\n";
									s += wifiLegend + " : \n" + wifiString + "\n\n";
									
										s += mobileLegend + " : \n" + mobileString;
			
									if (mobileByte > 0 || wifiByte > 0) {
										if(context != null){
											Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
										}
									}
								}

							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					@Override
					public void onNothingSelected() {
					}
				});
				
				// Extra bottom and right space in chart units keeps the axis labels from being
				// clipped.
				float offset = 6;
				chart.setExtraBottomOffset(offset);
				
				float rightOffset = 10;
				chart.setExtraRightOffset(rightOffset);
				
				
			}
		
	}
	
	// Appends a trimmed id to the ';'-separated stored list. For example, "A" plus "B" gives
	// "A;B". The contains test is a substring check, so an id already contained in the list text
	// is not added again. Null or blank ids are ignored.
	public static void saveSubscriberID(Context context,
			String state) {
		if (state != null && context != null) {

			if (!state.trim().equals("")) {
				
				if(PrefsUtil.mobileSubscriberIdList.equals("")){
					PrefsUtil.getDefault(context).setMobileSubscriberIdList(state.trim());
				}
				else{
					if(!PrefsUtil.mobileSubscriberIdList.contains(state.trim())){
						PrefsUtil.getDefault(context).setMobileSubscriberIdList(PrefsUtil.mobileSubscriberIdList + ";" + state.trim());
					}
				}
			}
		}
	}
}
