/*
 * Builds the settings screen from R.xml.preferences on a named SharedPreferences file and wires
 * preferences to their effects. onAttach takes the host activity as the FragmentListener that the
 * change handlers call. onCreate records the restart-sensitive values before any edit and
 * registers a SettingsChangeListener for key-based reactions. It also attaches handlers for
 * followed channels, status interval, theme colour and custom keywords. onResume sets the toolbar
 * title, and the static getters let this package's handler classes reach the fragment's listener
 * and preferences.
 */
package app.chat.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import androidx.preference.PreferenceFragmentCompat;

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

import java.util.ArrayList;
import java.util.Arrays;

import app.prefs.PreferencesWrapper;
import app.chat.emoticon.AppSettings;
import app.scroll.FragmentListener;
import androidx.appcompat.app.AppCompatActivity;
import executor.AppExecutors;

import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;

/**
 * A fragment that shows app settings
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Wrapper over the same named file the PreferenceManager uses; the change listener is
     * registered on this object.
     */
    public SharedPreferences preferences;
    /**
     * The host activity, cast in onAttach; refresh runnables reach it through getFragmentListener.
     */
    public FragmentListener fragmentListener;
    public static final String SEEN_GDPR = "seen_gdpr";
    public static final String RESULT_GDPR = "result_gdpr";
    /**
     * Kept in a field because SharedPreferences holds registered listeners weakly, so a listener
     * kept only in a local could be collected and stop receiving changes.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener changeListener;


    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreatePreferences(Bundle arg0, String arg1) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time with a ClassCastException naming the context when the host does
            // not implement FragmentListener.
            fragmentListener = (FragmentListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The file name and mode must be set before addPreferencesFromResource, so the inflated
        // preferences read and write this file instead of the default one.
        getPreferenceManager().setSharedPreferencesName(getActivity().getResources().
                getString(R.string.key_settings_file));
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
        preferences = new PreferencesWrapper(getActivity().getApplicationContext().
                getSharedPreferences(getActivity().getResources().getString(R.string.key_settings_file), Context.MODE_MULTI_PROCESS));

        addPreferencesFromResource(R.xml.preferences);


        //Stuff for restart dialog:
        final CheckBoxPreference darkThemeEnabledPreference = findPreference("useDarkTheme");
        final CheckBoxPreference pauseChatPreference = findPreference("pauseChat");
        // Captured once, before any edit, so a cancelled restart reverts to the value from when
        // the screen opened, even after several edits.
        final boolean darkThemeEnabledPrevious = AppSettings.getInstance(getActivity()).isUseDarkTheme();
        final boolean pauseChatPrevious = AppSettings.getInstance(getActivity()).isPauseChat();
        // Starts false; only a restart dialog's cancel button sets it.
        final boolean[] skipReload = {false};
        changeListener = new SettingsChangeListener(this, skipReload, pauseChatPreference, pauseChatPrevious, darkThemeEnabledPreference, darkThemeEnabledPrevious);
        // Registered only after the flag and prior values exist, since the listener reads them on
        // the first change.
        preferences.registerOnSharedPreferenceChangeListener(changeListener);

        final CheckBoxPreference liveStatusNotificationsPreference = findPreference("liveStatusNotifications");
        //Disable the option if live status is not supported
        if(!MainActivity.liveStatusSupported && liveStatusNotificationsPreference != null)
            liveStatusNotificationsPreference.setEnabled(false);

        final MultiSelectListPreference followedChannelsPreference = findPreference("followedChannelsStatusList");
        final ArrayList<String> followedChannels = MainActivity.followedChannels;

        // Without a followed channel list, the preference gets empty entries and offers no
        // choices.
        if(followedChannels != null) {
            // An array sized to the list lets toArray fill it in place. The same names serve as
            // labels and stored values, so a selection stores the channel name.
            CharSequence[] followedChannels2 = new CharSequence[followedChannels.size()];
            followedChannels2 = followedChannels.toArray(followedChannels2);
            followedChannelsPreference.setEntries(followedChannels2);
            followedChannelsPreference.setEntryValues(followedChannels2);
        } else {
            followedChannelsPreference.setEntries(new String[] {});
            followedChannelsPreference.setEntryValues(new String[] {});
        }

        followedChannelsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The restart is queued and reads isLiveStatus when it runs, so updates start
                // again only while live status is on.
                AppExecutors.mainThread().execute(new Runnable() {
                    public void run() {
                        fragmentListener.stopLiveStatusUpdates();
                        if (AppSettings.getInstance(getActivity()).isLiveStatus()) {
                            fragmentListener.startLiveStatusUpdates();
                        }
                    }
                });
                return true;
            }
        });

        ListPreference statusIntervalListPreference = findPreference("statusInterval");
        // Same stop-then-maybe-start step as the followed channels handler, so restarted updates
        // pick up the chosen interval.
        statusIntervalListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AppExecutors.mainThread().execute(new Runnable() {
                    public void run() {
                        fragmentListener.stopLiveStatusUpdates();
                        if (AppSettings.getInstance(getActivity()).isLiveStatus()) {
                            fragmentListener.startLiveStatusUpdates();
                        }
                    }
                });
                return true;
            }
        });
        ColorPreferenceCompat preference = findPreference("themeColor");
        // themeColor is read before any change, with AppSettings' default, so a declined
        // restart can put it back.
        preference.setDefaultValue(Integer.valueOf(preferences.getInt("themeColor", getActivity().getResources().getColor(R.color.mchat_purple))));
        // This int goes to ColorChangeListener, whose cancel handler writes it back if the restart
        // is declined.
        int themeColor = preferences.getInt("themeColor", getActivity().getResources().getColor(R.color.mchat_purple));
        // This flag is separate from skipReload, so colour reverts never consume a pending
        // pauseChat or dark theme revert.
        final boolean[] skipRestart = {false};
        preference.setOnPreferenceChangeListener(new ColorChangeListener(this, skipRestart, preference, themeColor));
        EditTextPreference customKeywordsPreference = getPreferenceManager().findPreference("customKeywordsValues");
        customKeywordsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String customKeywords = preferences.getString(getActivity().getResources().getString(R.string.key_custom_keywords_values), null);

                // Returning false rejects the edit, so it is not saved and the keyword list is
                // left as it was.
                if(customKeywords == null) {
                    return false;
                }

                // Splits on commas with any whitespace around them, so "a , b,c" gives [a, b, c];
                // Arrays.asList gives a fixed-size list.
                MainActivity.customKeywordList = Arrays.asList(customKeywords.split("\\s*,\\s*"));
                AppSettings.getInstance(getActivity()).loadSettings();

                return true;
            }
        });

        final CheckBoxPreference enabledPreference = getPreferenceManager().findPreference(getActivity().getResources().
                getString(R.string.key_live_status));
        // setShouldDisableView(true) makes the checkbox view draw disabled whenever this
        // preference is disabled.
        if(!MainActivity.liveStatusSupported)
            enabledPreference.setShouldDisableView(true);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Any failure, such as no action bar or a custom view that is not a TextView, is caught,
        // and the title stays unchanged.
        try {
            TextView toolbarTextView = (TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
            if (toolbarTextView != null) {
                toolbarTextView.setText(getString(R.string.app_menu_settings));
                // Makes the activity rebuild its options menu now that the settings title is
                // shown.
                getActivity().invalidateOptionsMenu();
            }
        } catch (Exception e) { }
    }

    /**
     * Static accessor for the handler classes; it returns null before onAttach has run.
     */
    public static FragmentListener getFragmentListener(SettingsFragment f) {
        return f.fragmentListener;
    }

    /**
     * Returns the wrapper created in onCreate, or null before onCreate has run.
     */
    public static SharedPreferences getPreferences(SettingsFragment f) {
        return f.preferences;
    }
}
