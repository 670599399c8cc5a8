/*
 * Shows a PreferenceScreen in a ListView built in code, for fragments of the support library. The
 * manager is created in onCreate, the screen comes from addPreferencesFromResource and the list
 * from onCreateView. bindPreferences joins the screen and the list once both exist, so those two
 * calls may come in either order. List clicks go to the screen first and then, for enabled
 * preferences, to onPreferenceTreeClick.
 */
package info.selmevia.taskmanager;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A support-library fragment that shows a screen of preferences in a list, as the platform's
 * PreferenceFragment does for platform fragments.
 */
public class PreferenceFragment extends Fragment {
    /** First request code the preferences may use for activities they start. */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call addPreferencesFromResource only after this, since that method uses
        // the manager.
        preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        // Gives the list the platform's standard list id.
        listView.setId(android.R.id.list);
        bindPreferences();
        return listView;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that a later addPreferencesFromResource skips binding to a destroyed view.
        listView = null;
        super.onDestroyView();
    }

    public void addPreferencesFromResource(int preferencesResId) {
        // The current screen, which is null before the first call, is passed to the inflation as
        // its root.
        preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId,
                preferenceScreen);
        bindPreferences();
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    /**
     * Called after a preference of the screen was clicked and has handled the click; true when
     * the click is fully handled.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return false;
    }

    private void bindPreferences() {
        if (listView == null || preferenceScreen == null) return;
        preferenceScreen.bind(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The screen handles the click first; the hook follows only for an enabled
                // preference.
                preferenceScreen.onItemClick(parent, view, position, id);
                Object item = parent.getItemAtPosition(position);
                if (item instanceof Preference && ((Preference) item).isEnabled()) {
                    onPreferenceTreeClick(preferenceScreen, (Preference) item);
                }
            }
        });
    }
}
