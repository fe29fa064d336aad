/*
 * Reacts to writes in the settings SharedPreferences, chosen by key. Some keys only reload
 * AppSettings. Others queue a runnable through AppExecutors.mainThread() that calls the host
 * FragmentListener through the fragment. pauseChat and useDarkTheme queue a restart prompt. Those
 * two share the skipReload array with their cancel handlers, which set it before reverting a
 * checkbox, so the change raised by the revert clears the flag instead of prompting again.
 */
package app.chat.ui;

import android.content.SharedPreferences;
import android.view.WindowManager;

import androidx.preference.CheckBoxPreference;

import app.chat.emoticon.AppSettings;
import executor.AppExecutors;

/**
 * This class handles changes in individual setting values
 */
public class SettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final SettingsFragment fragment;
    /**
     * Single-element array so the cancel handlers can set a flag that this listener reads and
     * clears; the fragment creates it as false.
     */
    public final boolean[] skipReload;
    public final CheckBoxPreference pauseChatPreference;
    /**
     * Value of pauseChat when the fragment was created, not the latest one; cancelling a restart
     * writes this back.
     */
    public final boolean pauseChatEnabled;
    public final CheckBoxPreference darkThemePreference;
    /**
     * Same as pauseChatEnabled, for useDarkTheme.
     */
    public final boolean darkThemeEnabled;

    public SettingsChangeListener(SettingsFragment fragment, boolean[] skipReload, CheckBoxPreference pauseChatPreference, boolean pauseChatEnabled, CheckBoxPreference darkThemePreference, boolean darkThemeEnabled) {
        this.fragment = fragment;
        this.skipReload = skipReload;
        this.pauseChatPreference = pauseChatPreference;
        this.pauseChatEnabled = pauseChatEnabled;
        this.darkThemePreference = darkThemePreference;
        this.darkThemeEnabled = darkThemeEnabled;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key not listed here does nothing, like the group of explicit cases at the end.
        switch(key) {
            case "neverDim":
                // Reads the stored value back through AppSettings: on keeps the screen lit with
                // FLAG_KEEP_SCREEN_ON, off clears the flag so it can dim.
                if(AppSettings.getInstance(fragment.getActivity()).isNeverDim())
                    fragment.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    fragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case "pauseChat":
                // Example: the user ticks pauseChat with the flag false, so the prompt is queued.
                // On cancel, the flag is set and the box unticked. That second write lands here
                // with the flag true, so it is cleared instead of prompting.
                if(!skipReload[0])
                    AppExecutors.mainThread().execute(new RestartPromptRunnable(this));
                else
                    skipReload[0] = false;
                break;
            // The flag is shared with pauseChat, so once set it is cleared by the next change to
            // either key.
            case "useDarkTheme":
                if (!skipReload[0])
                    AppExecutors.mainThread().execute(new DarkThemeRestartRunnable(this));
                else skipReload[0] = false;
                break;
            // These keys only refresh the cached AppSettings; nothing is redrawn from this case.
            case "notifyOnMention":
                AppSettings.getInstance(fragment.getActivity()).loadSettings();
                break;
            case "vibrateHighlight":
                AppSettings.getInstance(fragment.getActivity()).loadSettings();
                break;
            case "liveStatusNotifications":
                // Either way a refresh is queued: it stops the updates and starts them again only
                // while the setting is on.
                    AppExecutors.mainThread().execute(new LiveStatusRefreshRunnable(this));
                break;
            // Queued runnables run later and read the fragment's listener then, not at the time of
            // this call.
            case "fontSize":
                AppExecutors.mainThread().execute(new FontSizeRefreshRunnable(this));
                break;
            case "chatLimit":
                AppExecutors.mainThread().execute(new ChatLimitRefreshRunnable(this));
                break;
            case "emoteSize":
                AppExecutors.mainThread().execute(new EmoteSizeRefreshRunnable(this));
                break;
            case "emoteQuality":
                AppExecutors.mainThread().execute(new EmoteQualityRefreshRunnable(this));
                break;
            case "showLocalized":
                AppSettings.getInstance(fragment.getActivity()).loadSettings();
                break;
            case "showTimestamp":
                AppSettings.getInstance(fragment.getActivity()).loadSettings();
                break;
            case "clipsFirst":
                AppExecutors.mainThread().execute(new ClipsFirstRefreshRunnable(this));
                break;
            case "showDate":
                AppSettings.getInstance(fragment.getActivity()).loadSettings();
                break;
            case "messageOptions":
                AppExecutors.mainThread().execute(new MessageOptionsRefreshRunnable(this));
                break;
            // AppSettings is reloaded before the runnable is queued, so the autocomplete reload
            // follows the settings reload.
            case "auto":
                AppSettings.getInstance(fragment.getActivity()).loadSettings();
                AppExecutors.mainThread().execute(new AutoReloadRunnable(this));
                break;
            case "autoAt":
                AppSettings.getInstance(fragment.getActivity()).loadSettings();
                AppExecutors.mainThread().execute(new AutoAtReloadRunnable(this));
                break;
            case "autoEmotes":
                AppSettings.getInstance(fragment.getActivity()).loadSettings();
                AppExecutors.mainThread().execute(new AutoEmotesReloadRunnable(this));
                break;
            case "emoteOn":
                AppSettings.getInstance(fragment.getActivity()).loadSettings();
                break;
            case "striked":
                AppSettings.getInstance(fragment.getActivity()).loadSettings();
                break;
            case "emoteRender":
                AppSettings.getInstance(fragment.getActivity()).loadSettings();
                break;
            // Same order as the autocomplete keys: reload settings, then queue the message
            // refresh.
            case "gif":
                AppSettings.getInstance(fragment.getActivity()).loadSettings();
                AppExecutors.mainThread().execute(new GifRefreshRunnable(this));
                break;
            case "cheer":
                AppSettings.getInstance(fragment.getActivity()).loadSettings();
                break;
            case "customKeywordsValues":
                AppSettings.getInstance(fragment.getActivity()).loadSettings();
                break;
            // These keys are named but take no action when they change.
            case "IRLOn":
            case "keyboardClose":
            case "autoVideo":
            case "playVideo":
            case "chatAndVideo":
                break;

        }

    }
}
