/*
 * Hosts the app's settings screen. onCreate installs a MainPreferenceFragment in contentFrame and
 * registers a default-SharedPreferences listener: any change reloads PrefsUtil and switches the
 * activity result from RESULT_CANCELED to RESULT_OK, so the caller can tell that settings were
 * edited. The activity and its nested fragment share the static context, which the activity must
 * set before the fragment's onCreate runs; without it the fragment closes the screen. The fragment
 * builds the rows from XML and from string arrays of store links, and keeps the temperature-unit
 * summary in step with PrefsUtil.bTempC through its own listener. Clicking the reminder row calls
 * back into the activity through the fragment's parent field to open ReminderConfigDialog.
 */
package info.selmevia.taskmanager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class AppPreferenceActivity extends AppCompatActivity {

	/**
	 * The nested fragment reads this static for resources and preferences. onCreate sets it, and
	 * onDestroy clears it only when the screen is finishing.
	 */
	private static Context context = null;

	/**
	 * Kept so that unregisterSpListeners can reach the same preferences instance the listener was
	 * registered on.
	 */
	private static SharedPreferences defaultPrefs = null;

	/**
	 * SharedPreferences keeps its listeners only weakly, so this strong reference is what keeps
	 * the anonymous listener alive and able to receive changes.
	 */
	private static SharedPreferences.OnSharedPreferenceChangeListener spListener = null;

	private ReminderConfigDialog reminderDialog;

	/**
	 * The fragment's onCreate reads this together with the tablet check. Nothing shown here
	 * assigns it, so it stays true.
	 */
	private static boolean showRelatedFunctions = true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		// The result starts as cancelled; the preferences listener changes it to RESULT_OK, so the
		// caller sees OK only if some preference was written while this screen was open.
		setResult(RESULT_CANCELED);

		// The theme is applied before setContentView so that the layout inflates with it.
		Util.setTheme(context, this);
		setContentView(R.layout.activity_app_pref);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		MainPreferenceFragment preferenceFragment = new MainPreferenceFragment();
		// The fragment uses parent to open the reminder dialog, so it must be set before the
		// fragment can receive clicks.
		preferenceFragment.parent = this;
		// Lets the fragment be added before it is created, so that it counts as added when its
		// onCreate sets the temperature-unit summary.
		transaction.setReorderingAllowed(true);
		transaction.replace(R.id.contentFrame, preferenceFragment);
		transaction.commit();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		registerSpListeners();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Each call overwrites both statics, so unregisterSpListeners can only remove the listener
	 * from the most recent call.
	 */
	public void registerSpListeners() {
		try {
			defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			spListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
						String strKey) {
					// Every key change reloads all of PrefsUtil, whichever key changed.
					PrefsUtil.getDefault(context).reloadAll();
					setResult(RESULT_OK);
				}
			};
			defaultPrefs.registerOnSharedPreferenceChangeListener(spListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Does nothing while defaultPrefs is still null, for example when registration threw before
	 * assigning it.
	 */
	public void unregisterSpListeners() {
		try {
			if (defaultPrefs != null) {
				defaultPrefs.unregisterOnSharedPreferenceChangeListener(spListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from the fragment when the reminder row is clicked. The lookup and the show use the
	 * same tag, so repeated clicks replace the earlier dialog instead of stacking a second one.
	 */
	public void showReminderConfig() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// Remove any existing dialog fragment
		Fragment prev = getSupportFragmentManager().findFragmentByTag("reminder_dialog");
		if (prev != null) {
			transaction.remove(prev);
		}
		transaction.commit();

		// Create and show the dialog
		reminderDialog = ReminderConfigDialog.newInstance();
		// No list activity is passed from the settings screen.
		reminderDialog.setDiaryMainListActivity(null);
		reminderDialog.show(getSupportFragmentManager(), "reminder_dialog");
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
			case android.R.id.home: {
				// Finishing here returns whatever result the preferences listener left set.
				finish();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		// Unregisters before super so that no change callback reaches a destroyed activity.
		unregisterSpListeners();
		super.onDestroy();
		// Once the screen is left, the static fields let it and its views go; a rotation's new
		// screen sets them again in its onCreate.
		if (isFinishing()) {
			context = null;
			spListener = null;
		}
	}

	/**
	 * Builds the settings rows: the XML-defined preferences, then a monitoring-tools category,
	 * then an optional related-functions category, each row opening a store page for one package.
	 * It also keeps the temperature-unit row's summary current and forwards reminder clicks to the
	 * host activity.
	 */
	public static class MainPreferenceFragment extends PreferenceFragment {

		private SharedPreferences sharedPrefs = null;
		private SharedPreferences.OnSharedPreferenceChangeListener spChangeListener = null;
		public AppPreferenceActivity parent = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			try {
				// Without the activity's static context nothing below can load resources, so the
				// host is closed and onCreate returns before adding any preferences.
				if (context == null) {
					if (getActivity() != null) {
						getActivity().finish();
					}
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// refreshTempUnitSummary assumes this resource defines a row keyed SP_TEMPC, because
			// it sets that row's summary without a null check.
			addPreferencesFromResource(R.xml.pref_main);

			// Android 6 and later read the "new" arrays; the two branches differ only in which
			// three arrays they load. The arrays are parallel: index i of the name and description
			// arrays belongs to package i, so they must be at least as long as the package array.
			if (Util.IsAndroid6OrLater()) {
				String[] strMonitoringFunctionDescArray = context.getResources()
						.getStringArray(R.array.newMonitoringFunctionDescArray);
				String[] strMonitoringFunctionNameArray = context.getResources()
						.getStringArray(R.array.newMonitoringFunctionNameArray);
				String[] strMonitoringFunctionPackageArray = context.getResources()
						.getStringArray(R.array.newMonitoringFunctionPackageArray);

				String mFunctionCategoryName = context.getString(R.string.monitoring_tool);

				PreferenceCategory mCategory = new PreferenceCategory(context);
				mCategory.setTitle(mFunctionCategoryName);
				getPreferenceScreen().addPreference(mCategory);

				String strCurPkName = context.getPackageName();

				// The app's own package is skipped. For example, a package array of [a, this app,
				// b] yields two rows, a and b.
				for (int i = 0; i != strMonitoringFunctionPackageArray.length; i += 1) {
					final String pkName = strMonitoringFunctionPackageArray[i];
					String name = strMonitoringFunctionNameArray[i];
					String desc = strMonitoringFunctionDescArray[i];

					if (pkName.equals(strCurPkName)) {
						continue;
					}
					Preference p = new Preference(context);
					// The package name becomes the key. It matches neither SP_TEMPC nor
					// SP_SET_REMINDER, so onPreferenceTreeClick passes these rows on to super.
					p.setKey(pkName);
					p.setTitle(name);
					p.setSummary(desc);
					p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							// Tries a store-app URI first. If no activity handles it,
							// startActivity throws ActivityNotFoundException and a web URL for the
							// same package is opened instead.
							Uri uri = Uri.parse("market://details?id=" + pkName);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								try {
									String url = "https://play.google.com/store/apps/details?id="
											+ pkName;
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(url));
									startActivity(i);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							// Returning false leaves the click unconsumed, so it still reaches
							// onPreferenceTreeClick.
							return false;
						}
					});
					mCategory.addPreference(p);
				}
			} else {
				// Same construction as above, but using the arrays for releases before Android 6.
				String[] strMonitoringFunctionDescArray = context.getResources()
						.getStringArray(R.array.monitoringFunctionDescArray);
				String[] strMonitoringFunctionNameArray = context.getResources()
						.getStringArray(R.array.monitoringFunctionNameArray);
				String[] strMonitoringFunctionPackageArray = context.getResources()
						.getStringArray(R.array.monitoringFunctionPackageArray);

				String mFunctionCategoryName = context.getString(R.string.monitoring_tool);

				PreferenceCategory mCategory = new PreferenceCategory(context);
				mCategory.setTitle(mFunctionCategoryName);
				getPreferenceScreen().addPreference(mCategory);

				String strCurPkName = context.getPackageName();

				for (int i = 0; i != strMonitoringFunctionPackageArray.length; i += 1) {
					final String pkName = strMonitoringFunctionPackageArray[i];
					String name = strMonitoringFunctionNameArray[i];
					String desc = strMonitoringFunctionDescArray[i];

					if (pkName.equals(strCurPkName)) {
						continue;
					}
					Preference p = new Preference(context);
					p.setKey(pkName);
					p.setTitle(name);
					p.setSummary(desc);
					p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Uri uri = Uri.parse("market://details?id=" + pkName);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								try {
									String url = "https://play.google.com/store/apps/details?id="
											+ pkName;
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(url));
									startActivity(i);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							return false;
						}
					});
					mCategory.addPreference(p);
				}
			}


			// others
			if (!Util.isTablet(context) && showRelatedFunctions) {
				String[] strOtherFunctionDescArray = context.getResources()
						.getStringArray(R.array.otherFunctionDescArray);
				String[] strOtherFunctionNameArray = context.getResources()
						.getStringArray(R.array.otherFunctionNameArray);
				String[] strOtherFunctionPackageArray = context.getResources()
						.getStringArray(R.array.otherFunctionPackageArray);

				String otherFunctionCategoryName = context.getString(R.string.related_function);

				PreferenceCategory mCategory2 = new PreferenceCategory(context);
				mCategory2.setTitle(otherFunctionCategoryName);
				getPreferenceScreen().addPreference(mCategory2);

				String strCurPkName = context.getPackageName();

				for (int i = 0; i != strOtherFunctionPackageArray.length; i += 1) {
					final String pkName = strOtherFunctionPackageArray[i];
					String name = strOtherFunctionNameArray[i];
					String desc = strOtherFunctionDescArray[i];

					if (pkName.equals(strCurPkName)) {
						continue;
					}
					Preference p = new Preference(context);
					p.setKey(pkName);
					p.setTitle(name);
					p.setSummary(desc);
					p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Uri uri = Uri.parse("market://details?id=" + pkName);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								try {
									String url = "https://play.google.com/store/apps/details?id="
											+ pkName;
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(url));
									startActivity(i);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							return false;
						}
					});
					mCategory2.addPreference(p);
				}
			}

			// listener
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			spChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
						String key) {

					// Only these keys refresh the summary; edits to other keys leave it untouched.
					// The unit is read from storage first, as the host's listener that reloads
					// PrefsUtil may run after this one.
					if (PrefsUtil.SP_TEMPC.equals(key)
							|| PrefsUtil.SP_SET_LOCK_PATTERN.equals(key)
							|| PrefsUtil.SP_USE_LOCK_PATTERN.equals(key)
							|| PrefsUtil.SP_LOCK_UPDATE_VALUE.equals(key)) {
						PrefsUtil.bTempC = PrefsUtil.getDefault(context).getTempC();
						refreshTempUnitSummary();
					}
				}
			};
			// The listener is kept in a field so that onDestroy can unregister this same instance.
			sharedPrefs.registerOnSharedPreferenceChangeListener(spChangeListener);

			// Sets the initial summary from the current PrefsUtil.bTempC value.
			refreshTempUnitSummary();
		}

		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
				Preference preference) {
			String key = preference.getKey();
			if (key != null) {
				// A click on the unit row refreshes its summary and consumes the click, so super
				// never sees it.
				if (PrefsUtil.SP_TEMPC.equals(key)) {
					refreshTempUnitSummary();
					return true;
				}
				// The reminder row opens the time dialog through the hosting activity.
				if (PrefsUtil.SP_SET_REMINDER.equals(key)) {
					parent.showReminderConfig();
					return true;
				}
			}
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		/**
		 * Reads the static PrefsUtil.bTempC rather than the stored preference, so callers must
		 * update bTempC first. Returns early while the fragment is not added.
		 */
		final void refreshTempUnitSummary() {
			if (!isAdded()) {
				return;
			}
			Preference p = findPreference(PrefsUtil.SP_TEMPC);
			if (PrefsUtil.bTempC) {
				p.setSummary(context.getString(R.string.use_temp_c));
			} else {
				p.setSummary(context.getString(R.string.use_temp_f));
			}
		}

		@Override
		public void onDestroy() {
			// Unregisters before super so that a late change cannot refresh a destroyed fragment.
			unregisterISpListeners();
			super.onDestroy();
		}

		public void unregisterISpListeners() {
			try {
				if (sharedPrefs != null) {
					sharedPrefs.unregisterOnSharedPreferenceChangeListener(spChangeListener);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
