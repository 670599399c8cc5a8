/*
 * Keeps app settings from the default SharedPreferences mirrored in public static fields, so other
 * code can read current values without touching storage. A single lazily created instance,
 * obtained through getDefault, holds the preferences object and the application context. reloadAll
 * copies most stored values into the static fields, and each getter passes the field's current
 * value as the fallback for a missing key. Each setter writes its key synchronously through the
 * static put helpers and then updates the matching field, so storage and cache stay in step.
 * getDefault must run before any instance getter, setter or reloadAll, because those rely on prefs
 * and appContext set in the constructor.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsUtil {
	/**
	 * Created on the first getDefault call and never replaced, so the context passed on later
	 * calls is ignored.
	 */
	private static PrefsUtil instance;
	/**
	 * Static and set by the constructor; every setter passes it to the put helpers.
	 */
	private static Context appContext;
	/**
	 * Fetched once in the constructor; all instance getters read from this object.
	 */
	private SharedPreferences prefs;

	// Calendar Notes
	public static String SP_NOT_SHOW_CALENDAR = "sp_not_show_calendar";
	public static String SP_SHOW_FACE_ON_CALENDAR = "sp_show_face_on_calendar";
	public static String SP_SHOW_CALENDAR = "sp_show_calendar";
	/**
	 * The initial values of these static fields act as defaults: a getter returns the field's
	 * current value when its key has never been stored, here true for getNotShowCalendar.
	 */
	public static boolean bNotShowCalendar = true;

	public static String SP_SHOW_MODE_INDEX = "sp_show_mode_index";
	public static int showModeIndex;

	public static String SP_APP_INTRO_SHOWED = "sp_app_intro_showed";
	public static boolean bAppIntroShowed;
	public static final String SP_CLEAR_HISTORY = "sp_clear_search_history";

	final protected static boolean bBuyFullIcon = false;
	public static String SP_BUY_FULL_ICON = "sp_buy_full_icon";

	public static String SP_BUY_REMOVE_AD = "sp_buy_remove_ad";
	public static boolean bBuyRemoveAd;

	// if this is first launch
	public static String SP_FIRST_LAUNCH = "sp_first_launch";
	public static boolean bFirstLaunch = true;

	public static String SP_DUMPSYS_COMMAND_INDEX = "sp_dumpsys_command_index";
	/**
	 * Fallback of 3 when no command index has been stored.
	 */
	public static int dumpsysCommandIndex = 3;

	public static String SP_TRAFFIC_TYPE_INDEX = "sp_traffic_type_index";
	public static int trafficTypeIndex = 0;
	public static String SP_TRAFFIC_SORT_INDEX = "sp_traffic_sort_index";
	public static int trafficSortIndex = 0;
	public static String SP_TRAFFIC_TIME_RANGE_INDEX = "sp_traffic_time_range_index";
	public static int trafficTimeRangeIndex = 1;
	public static String SP_MOBILE_SUBSCRIBER_ID_LIST = "sp_mobile_subscriber_id_list";
	public static String mobileSubscriberIdList = "";
	public static String SP_PREFER_SUBSCRIBER_ID = "sp_prefer_subscriber_id";
	public static String preferSubscriberID = "";

	public static String SP_ASK_RATE = "sp_ask_rate";
	public static boolean bAskRate = true;

	public static String SP_GPU_RENDERER = "sp_gpu_renderer";
	public static String gpuRenderer = "";
	public static String SP_GPU_VERSION = "sp_gpu_version";
	public static String gpuVersion = "";
	public static String SP_GPU_VENDOR = "sp_gpu_vendor";
	public static String gpuVendor = "";

	// default off
	public static String SP_USE_LOCK_PATTERN = "sp_use_lock_pattern";
	public static boolean bUseLockPattern = false;

	public static String SP_LOCK_UPDATE_VALUE = "sp_lock_update_value";
	public static int lockUpdateValue = 0;

	/**
	 * Neither reloadAll nor any setter here reads or writes this field, so it holds only what is
	 * assigned to it directly.
	 */
	public static boolean bSuAvailable;

	public static String SP_LAST_COLLECT_INFO_TIME_NUM = "sp_last_collect_info_time_num";
	/**
	 * reloadAll does not load this field, so it stays 0 until setLastCollectInfoTimeNum runs;
	 * getLastCollectInfoTimeNum reads the stored value without updating the field.
	 */
	public static long lastCollectInfoTimeNum;

	public static float scaleSmallFactor = 1.0f;

	/**
	 * checkLocale sets bChineseLocale; nothing here assigns bEnLocale, so it stays false unless
	 * set directly.
	 */
	public static boolean bChineseLocale, bEnLocale;

	public static String SP_ACCOUNT_NAME = "sp_account_name";
	public static String accountName = "";

	public static final String SP_THEME_INDEX = "sp_theme_index";
	/**
	 * Fallback theme of 1 when the key is absent and no XML default has been applied.
	 */
	public static int themeIndex = 1;

	public static String SP_ALARM_REMINDER = "sp_alarm_reminder";
	public static boolean bAlarmReminder;
	
	public static String SP_SET_REMINDER = "sp_set_reminder";
	
	public static String SP_ON_HOUR_VALUE = "sp_on_hour_value";
	/**
	 * With neither time key stored, getOnHourValue and getOnMinValue fall back to 20 and 0.
	 */
	public static int onHourValue = 20;
	
	public static String SP_ON_MIN_VALUE = "sp_on_min_value";
	public static int onMinValue = 0;

	public static String SP_LAST_MAIN_PAGE_MODE_NUM = "sp_last_main_page_mode_num";
	public static int lastMainPageModeNum = 0;

	public static String SP_LINE_LIST_MODE_NUM = "sp_line_list_mode_num";
	public static int lineListModeNum = 0;

	public static String SP_COLOR_SCHEME_INDEX = "sp_color_scheme_index";
	public static int colorSchemeIndex = 0;

	public static String SP_BALANCE_DATE_FILTER_INDEX = "sp_balance_date_filter_index";
	public static int balanceDateFilterIndex = 0;

	public static String SP_TEMPC = "sp_tempc";
	public static boolean bTempC = true;

	public static String SP_DUMPSYS_FONT_SIZE_NUM = "sp_dumpsys_font_size_num";
	public static int dumpsysFontSizeNum = 12;

	public static String SP_LOGCAT_FONT_SIZE_NUM = "sp_logcat_font_size_num";
	public static int logcatFontSizeNum = 12;

	public static String SP_AUTO_REFRESH_DUMPSYS = "sp_auto_refresh_dumpsys";
	public static boolean bAutoRefreshDumpsys;

	public static String SP_SET_LOCK_PATTERN = "sp_set_lock_pattern";

	public static String SP_USE_LAST_LOCATION = "sp_use_last_location";

	public static String SP_SORTING_INDEX = "sp_sorting_index";
	public static int sortingIndex;

	public static String SP_VIBRATION = "sp_vibration";
	public static boolean bVibration = true;

	/**
	 * These calendar fields and the two below are never loaded from or saved to storage here, so
	 * they keep these initial values unless assigned directly.
	 */
	public static boolean bLunarCal = true;
	public static int sundayColorIndex = 0;
	public static int satColorIndex = 3;
	public static int todayColorIndex = 4;

	/**
	 * Compile-time constant, so the week start cannot be changed at run time.
	 */
	public static final int weekstartIndex = 0;
	public static boolean bSetTheme = true;

	// constructor
	private PrefsUtil(Context context) {
		// Holds the application context rather than the passed one, so this static reference does
		// not keep a shorter-lived context such as an activity alive.
		appContext = context.getApplicationContext();
		prefs = getPrefs(context);

	}

	public void reloadAll() {
		// With readAgain false, the defaults declared in pref_main are written only the first time
		// this is ever called, and only for keys without a value. Running it before the getters
		// means those XML defaults take precedence over the field initialisers for any key the XML
		// declares.
		PreferenceManager.setDefaultValues(appContext, R.xml.pref_main, false);
		// A missing key returns the field's own current value, so that field is left unchanged
		// rather than reset.
		themeIndex = getThemeIndex();
		bFirstLaunch = getFirstLaunch();
		bBuyRemoveAd = getBuyRemoveAd();
		bAskRate = getAskRate();
		showModeIndex = getShowModeIndex();
		accountName = getAccountName();
		bUseLockPattern = getUseLockPattern();
		lockUpdateValue = getLockUpdateValue();
		// This refreshes the locale flag and has nothing to do with storage; it runs on every
		// reload.
		checkLocale(appContext);
		sortingIndex = getSortingIndex();
		onHourValue = getOnHourValue();
		onMinValue = getOnMinValue();
		bAlarmReminder = getAlarmReminder();
		bNotShowCalendar = getNotShowCalendar();

		lastMainPageModeNum = getLastMainPageModeNum();
		// These two values are stored as strings and parsed. A stored non-numeric string throws
		// NumberFormatException, which aborts reloadAll and leaves every later field unloaded.
		lineListModeNum = getLineListModeNum();
		colorSchemeIndex = getColorSchemeIndex();
		balanceDateFilterIndex = getBalanceDateFilterIndex();
		bTempC = getTempC();

		bAutoRefreshDumpsys = getAutoRefreshDumpsys();
		dumpsysFontSizeNum = getDumpsysFontSizeNum();

		dumpsysCommandIndex = getDumpsysCommandIndex();

		logcatFontSizeNum = getLogcatFontSizeNum();

		gpuRenderer = getGpuRenderer();
		gpuVersion = getGpuVersion();
		gpuVendor = getGpuVendor();

		bVibration = getVibration();
		bAppIntroShowed = getAppIntroShowed();

		trafficTypeIndex = getTrafficTypeIndex();
		trafficSortIndex = getTrafficSortIndex();
		trafficTimeRangeIndex = getTrafficTimeRangeIndex();

		mobileSubscriberIdList = getMobileSubscriberIdList();
		preferSubscriberID = getPreferSubscriberID();
	}

	public static void checkLocale(Context context) {
		try {
			// Compares only the language code, so zh_CN and zh_TW both give true and en_US gives
			// false. Any exception, such as a null configuration locale, also leaves the flag
			// false.
			if (context.getResources().getConfiguration().locale.getLanguage()
					.toString().equals("zh")) {
				bChineseLocale = true;
			} else {
				bChineseLocale = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			bChineseLocale = false;
		}
	}

	// get Instance
	public static PrefsUtil getDefault(Context context) {
		// Lazy creation without synchronisation, so the first caller's context decides which
		// preferences file this instance reads.
		if (instance == null) {
			instance = new PrefsUtil(context);
		}
		return instance;
	}

	public static SharedPreferences getPrefs(Context context) {
		// Static, so the put helpers can write without an instance; every call resolves the same
		// default file for the package.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	// saving methods

	public static void putBoolean(Context context, String key, boolean value) {
		// commit blocks the calling thread until the write finishes. Its boolean result is not
		// checked, so the setters update their cached field whatever it returns. The other three
		// put helpers below behave the same way.
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static void putInt(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static void putLong(Context context, String key, long value) {
		getPrefs(context).edit().putLong(key, value).commit();
	}

	public static void putString(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}

	// other methods
	public int getThemeIndex() {
		// Example: with no stored key and themeIndex still 1, this returns 1; after
		// setThemeIndex(3) it returns 3.
		return prefs.getInt(SP_THEME_INDEX, themeIndex);
	}

	public void setThemeIndex(int index) {
		// Storage is written first, and the static field is then updated to the same value, so
		// readers of themeIndex see the change without a reload. Every setter below follows this
		// order.
		putInt(appContext, SP_THEME_INDEX, index);
		PrefsUtil.themeIndex = index;
	}

	public boolean getFirstLaunch() {
		return prefs.getBoolean(SP_FIRST_LAUNCH, bFirstLaunch);
	}

	public void setFirstLaunch(boolean b) {
		putBoolean(appContext, SP_FIRST_LAUNCH, b);
		PrefsUtil.bFirstLaunch = b;
	}

	public boolean getBuyRemoveAd() {
		return prefs.getBoolean(SP_BUY_REMOVE_AD, bBuyRemoveAd);
	}

	public void setBuyRemoveAd(boolean b) {
		putBoolean(appContext, SP_BUY_REMOVE_AD, b);
		PrefsUtil.bBuyRemoveAd = b;
	}

	public int getShowModeIndex() {
		return prefs.getInt(SP_SHOW_MODE_INDEX, showModeIndex);
	}

	public void setShowModeIndex(int index) {
		putInt(appContext, SP_SHOW_MODE_INDEX, index);
		PrefsUtil.showModeIndex = index;
	}

	public String getAccountName() {
		return prefs.getString(SP_ACCOUNT_NAME, accountName);
	}

	public void setAccountName(String s) {
		putString(appContext, SP_ACCOUNT_NAME, s);
		PrefsUtil.accountName = s;
	}

	public boolean getUseLockPattern() {
		return prefs.getBoolean(SP_USE_LOCK_PATTERN, bUseLockPattern);
	}

	public void setUseLockPattern(boolean b) {
		putBoolean(appContext, SP_USE_LOCK_PATTERN, b);
		PrefsUtil.bUseLockPattern = b;
	}

	public boolean getAskRate() {
		return prefs.getBoolean(SP_ASK_RATE, bAskRate);
	}

	public void setAskRate(boolean b) {
		putBoolean(appContext, SP_ASK_RATE, b);
		PrefsUtil.bAskRate = b;
	}

	public int getLockUpdateValue() {
		return prefs.getInt(SP_LOCK_UPDATE_VALUE, lockUpdateValue);
	}

	public void setLockUpdateValue(int i) {
		putInt(appContext, SP_LOCK_UPDATE_VALUE, i);
		PrefsUtil.lockUpdateValue = i;
	}

	public int getSortingIndex() {
		return prefs.getInt(SP_SORTING_INDEX, sortingIndex);
	}

	public void setSortingIndex(int i) {
		putInt(appContext, SP_SORTING_INDEX, i);
		PrefsUtil.sortingIndex = i;
	}

	public int getOnHourValue() {
		return prefs.getInt(SP_ON_HOUR_VALUE, onHourValue);
	}

	public void setOnHourValue(int i) {
		putInt(appContext, SP_ON_HOUR_VALUE, i);
		PrefsUtil.onHourValue = i;
	}

	public int getOnMinValue() {
		return prefs.getInt(SP_ON_MIN_VALUE, onMinValue);
	}

	public void setOnMinValue(int i) {
		putInt(appContext, SP_ON_MIN_VALUE, i);
		PrefsUtil.onMinValue = i;
	}

	public boolean getAlarmReminder() {
		return prefs.getBoolean(SP_ALARM_REMINDER, bAlarmReminder);
	}

	public void setAlarmReminder(boolean b) {
		putBoolean(appContext, SP_ALARM_REMINDER, b);
		PrefsUtil.bAlarmReminder = b;
	}

	public boolean getNotShowCalendar() {
		return prefs.getBoolean(SP_NOT_SHOW_CALENDAR, bNotShowCalendar);
	}

	public void setNotShowCalendar(boolean b) {
		putBoolean(appContext, SP_NOT_SHOW_CALENDAR, b);
		PrefsUtil.bNotShowCalendar = b;
	}

	public int getLastMainPageModeNum() {
		return prefs.getInt(SP_LAST_MAIN_PAGE_MODE_NUM, lastMainPageModeNum);
	}

	public void setLastMainPageModeNum(int i) {
		putInt(appContext, SP_LAST_MAIN_PAGE_MODE_NUM, i);
		PrefsUtil.lastMainPageModeNum = i;
	}

	public int getLineListModeNum() {
		// Reads a string and parses it. With the key stored as "2" this returns 2; with no key and
		// lineListModeNum at 0, the fallback "0" parses to 0. If an int were stored under this
		// key, getString would throw ClassCastException.
		return Integer.parseInt(prefs.getString(SP_LINE_LIST_MODE_NUM,
				String.valueOf(lineListModeNum)));
	}

	public void setLineListModeNum(int i) {
		// Stored as a string so that getLineListModeNum can read it back with getString.
		putString(appContext, SP_LINE_LIST_MODE_NUM, String.valueOf(i));
		PrefsUtil.lineListModeNum = i;
	}

	public int getColorSchemeIndex() {
		// Parses a string in the same way as getLineListModeNum, with the same failure cases for a
		// non-numeric or non-string stored value.
		return Integer.parseInt(prefs.getString(SP_COLOR_SCHEME_INDEX,
				String.valueOf(colorSchemeIndex)));
	}

	public void setColorSchemeIndex(int i) {
		// stored as a string, matching getColorSchemeIndex
		putString(appContext, SP_COLOR_SCHEME_INDEX, String.valueOf(i));
		PrefsUtil.colorSchemeIndex = i;
	}

	public int getBalanceDateFilterIndex() {
		// Unlike the two indexes above, this one is stored as an int, so its key must never be
		// written as a string.
		return prefs.getInt(SP_BALANCE_DATE_FILTER_INDEX,
				balanceDateFilterIndex);
	}

	public void setBalanceDateFilterIndex(int i) {
		putInt(appContext, SP_BALANCE_DATE_FILTER_INDEX, i);
		PrefsUtil.balanceDateFilterIndex = i;
	}

	public boolean getTempC() {
		return prefs.getBoolean(SP_TEMPC, bTempC);
	}

	public void setTempC(boolean b) {
		putBoolean(appContext, SP_TEMPC, b);
		PrefsUtil.bTempC = b;
	}

	public boolean getAutoRefreshDumpsys() {
		return prefs.getBoolean(SP_AUTO_REFRESH_DUMPSYS, bAutoRefreshDumpsys);
	}

	public void setAutoRefreshDumpsys(boolean b) {
		putBoolean(appContext, SP_AUTO_REFRESH_DUMPSYS, b);
		PrefsUtil.bAutoRefreshDumpsys = b;
	}

	public int getDumpsysFontSizeNum() {
		return prefs.getInt(SP_DUMPSYS_FONT_SIZE_NUM, dumpsysFontSizeNum);
	}

	public void setDumpsysFontSizeNum(int i) {
		putInt(appContext, SP_DUMPSYS_FONT_SIZE_NUM, i);
		PrefsUtil.dumpsysFontSizeNum = i;
	}

	public int getDumpsysCommandIndex() {
		return prefs.getInt(SP_DUMPSYS_COMMAND_INDEX, dumpsysCommandIndex);
	}

	public void setDumpsysCommandIndex(int i) {
		putInt(appContext, SP_DUMPSYS_COMMAND_INDEX, i);
		PrefsUtil.dumpsysCommandIndex = i;
	}

	public String getGpuRenderer() {
		return prefs.getString(SP_GPU_RENDERER, gpuRenderer);
	}

	public void setGpuRenderer(String s) {
		putString(appContext, SP_GPU_RENDERER, s);
		PrefsUtil.gpuRenderer = s;
	}

	public String getGpuVersion() {
		return prefs.getString(SP_GPU_VERSION, gpuVersion);
	}

	public void setGpuVersion(String s) {
		putString(appContext, SP_GPU_VERSION, s);
		PrefsUtil.gpuVersion = s;
	}

	public String getGpuVendor() {
		return prefs.getString(SP_GPU_VENDOR, gpuVendor);
	}

	public void setGpuVendor(String s) {
		putString(appContext, SP_GPU_VENDOR, s);
		PrefsUtil.gpuVendor = s;
	}

	public long getLastCollectInfoTimeNum() {
		// Unlike the other getters, this one is not called by reloadAll, so the cached field does
		// not reflect storage after a reload.
		return prefs.getLong(SP_LAST_COLLECT_INFO_TIME_NUM, lastCollectInfoTimeNum);
	}

	public void setLastCollectInfoTimeNum(long l) {
		putLong(appContext, SP_LAST_COLLECT_INFO_TIME_NUM, l);
		PrefsUtil.lastCollectInfoTimeNum = l;
	}

	public int getLogcatFontSizeNum() {
		return prefs.getInt(SP_LOGCAT_FONT_SIZE_NUM, logcatFontSizeNum);
	}

	public void setLogcatFontSizeNum(int i) {
		putInt(appContext, SP_LOGCAT_FONT_SIZE_NUM, i);
		PrefsUtil.logcatFontSizeNum = i;
	}

	public boolean getVibration() {
		return prefs.getBoolean(SP_VIBRATION, bVibration);
	}

	public void setVibration(boolean b) {
		putBoolean(appContext, SP_VIBRATION, b);
		PrefsUtil.bVibration = b;
	}

	public boolean getAppIntroShowed() {
		return prefs.getBoolean(SP_APP_INTRO_SHOWED, bAppIntroShowed);
	}

	public void setAppIntroShowed(boolean b) {
		putBoolean(appContext, SP_APP_INTRO_SHOWED, b);
		PrefsUtil.bAppIntroShowed = b;
	}

	public int getTrafficTypeIndex() {
		// The three traffic indexes fall back to 0, 0 and 1 respectively when their keys are
		// absent.
		return prefs.getInt(SP_TRAFFIC_TYPE_INDEX, trafficTypeIndex);
	}

	public void setTrafficTypeIndex(int i) {
		putInt(appContext, SP_TRAFFIC_TYPE_INDEX, i);
		PrefsUtil.trafficTypeIndex = i;
	}

	public int getTrafficSortIndex() {
		return prefs.getInt(SP_TRAFFIC_SORT_INDEX, trafficSortIndex);
	}
	
	public void setTrafficSortIndex(int i) {
		putInt(appContext, SP_TRAFFIC_SORT_INDEX, i);
		PrefsUtil.trafficSortIndex = i;
	}

	public String getMobileSubscriberIdList() {
		// The whole list is kept as one string, with an empty string as the fallback when the key
		// is absent.
		return prefs.getString(SP_MOBILE_SUBSCRIBER_ID_LIST,
				mobileSubscriberIdList);
	}

	public void setMobileSubscriberIdList(String s) {
		putString(appContext, SP_MOBILE_SUBSCRIBER_ID_LIST, s);
		PrefsUtil.mobileSubscriberIdList = s;
	}

	public String getPreferSubscriberID() {
		// Falls back to an empty string when no preferred subscriber has been stored.
		return prefs.getString(SP_PREFER_SUBSCRIBER_ID, preferSubscriberID);
	}

	public void setPreferSubscriberID(String s) {
		putString(appContext, SP_PREFER_SUBSCRIBER_ID, s);
		PrefsUtil.preferSubscriberID = s;
	}

	public int getTrafficTimeRangeIndex() {
		// Fallback of 1 when the key is absent, matching the field's initial value.
		return prefs.getInt(SP_TRAFFIC_TIME_RANGE_INDEX, trafficTimeRangeIndex);
	}
	
	public void setTrafficTimeRangeIndex(int i) {
		putInt(appContext, SP_TRAFFIC_TIME_RANGE_INDEX, i);
		PrefsUtil.trafficTimeRangeIndex = i;
	}

}
