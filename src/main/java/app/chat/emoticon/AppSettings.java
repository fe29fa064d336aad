/*
 * Singleton access to one named preferences file, read through PreferencesWrapper and written
 * through a single editor obtained in the constructor. Each getter looks up its key from string
 * resources and falls back to a resource default or a literal, and most setters commit right after
 * their put. Set-valued entries are read, copied into a new HashSet, changed and written back
 * whole. loadSettings copies display options and the custom keyword list into MainActivity static
 * fields, and isUserMentioned matches chat text against that list.
 */
package app.chat.emoticon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import app.prefs.PreferencesWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;

public class AppSettings {
    /**
     * Every read goes through this wrapper around the settings file; editor is taken from it once.
     */
    public SharedPreferences prefs;
    public final Resources resources;
    public final SharedPreferences.Editor editor;
    public final Context appContext;

    @SuppressLint("StaticFieldLeak")//ensure the context is actually the application context!
    public static AppSettings instance;

    /**
     * Builds the instance on the first call from the application context, so the static field
     * holds no Activity. Later calls ignore their argument and return the same object.
     */
    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context.getApplicationContext());
        }
        return instance;
    }

    @SuppressLint("CommitPrefEdits")
    public AppSettings(Context context){
        // The file name comes from a string resource, so every instance built in the app reads the
        // same file.
        String settingsFile = context.getResources().getString(R.string.key_settings_file);

        this.prefs = new PreferencesWrapper(context.getApplicationContext().getSharedPreferences(settingsFile, Context.MODE_MULTI_PROCESS));

        this.resources = context.getApplicationContext().getResources();
        // The only editor: every setter below puts through this one object.
        this.editor = this.prefs.edit();
        this.appContext = context.getApplicationContext();
    }

    /**
     * isUserMentioned skips matching keywords against a mentioner name that contains this text.
     */
    public final String moderatorTag = "mod";
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
     */
    public final long dayInMillis = 86400000L;

    // PREFS
    public boolean isHideVideoBanner() {
        return prefs.getBoolean(resources.getString(R.string.key_hide_video_banner),
                resources.getBoolean(R.bool.default_hide_video_banner));
    }

    public boolean isPauseChat() {
        return prefs.getBoolean(resources.getString(R.string.key_pause_chat),
                resources.getBoolean(R.bool.default_pause_chat));
    }

    public boolean isLandscapeVideoTutorial() {
        return prefs.getBoolean(resources.getString(R.string.key_landscape_video_tutorial),
                resources.getBoolean(R.bool.default_landscape_video_tutorial));
    }

    /**
     * Falls back to a new set of eight option ids, "10" through "17", when the key is absent.
     * setShownOptions writes the replacement set.
     */
    public Set<String> getShownOptions() {
        Set<String> result = prefs
                .getStringSet(resources.getString(R.string.key_shown_options),
                        null);
        if(null==result){
            // nothing stored yet: show the default options
            result = new HashSet<>();
            result.add("10");
            result.add("11");
            result.add("12");
            result.add("13");
            result.add("14");
            result.add("15");
            result.add("16");
            result.add("17");
        }
        return result;
    }

    public int getThemeColor() {
        // When no colour is stored, the default is a colour resource resolved through the
        // application's resources.
        return prefs.getInt(resources.getString(R.string.key_theme_color), appContext.getResources().getColor(R.color.mchat_purple));
    }
    public String getUserName() {
        return prefs.getString(resources.getString(R.string.key_user_name),
                resources.getString(R.string.default_user_name));
    }
    public String getVideoRatio() {
        return prefs.getString(resources.getString(R.string.key_video_ratio),
                resources.getString(R.string.default_video_ratio));
    }
    public boolean isBlurShown() {
        // False until setBlurShown stores true; no method here sets it back to false.
        return prefs.getBoolean(resources.getString(R.string.key_blur_shown), false);
    }
    /**
     * Copies ten boolean display options into MainActivity static fields. The first five take
     * resource defaults and the last five take literal ones. It then rebuilds the custom keyword
     * list.
     */
    public void loadSettings() {
        MainActivity.useDisplayNames = prefs.getBoolean(
                resources.getString(R.string.key_localized),
                resources.getBoolean(R.bool.default_localized));
        MainActivity.showTimestamps = prefs.getBoolean(
                resources.getString(R.string.key_show_timestamp),
                resources.getBoolean(R.bool.default_show_timestamp));
        MainActivity.showDates = prefs.getBoolean(
                resources.getString(R.string.key_show_date),
                resources.getBoolean(R.bool.default_show_date));
        MainActivity.highlightMentions = prefs.getBoolean(
                resources.getString(R.string.key_notify_on_mention),
                resources.getBoolean(R.bool.default_notify_on_mention));
        MainActivity.vibrateOnHighlight = prefs.getBoolean(
                resources.getString(R.string.key_vibrate_highlight),
                resources.getBoolean(R.bool.default_vibrate_highlight));
        MainActivity.showThirdPartyEmotes = prefs.getBoolean(
                resources.getString(R.string.key_emotes), true);
        MainActivity.animateEmotes = prefs.getBoolean(resources.getString(R.string.key_gif),
                false);
        MainActivity.showBits = prefs.getBoolean(
                resources.getString(R.string.key_cheer), true);
        MainActivity.renderEmotes = prefs.getBoolean(
                resources.getString(R.string.key_render), true);
        MainActivity.clearTimedOutMessages = prefs.getBoolean(
                resources.getString(R.string.key_striked), true);

        // Splits on commas and trims the spaces beside them: "a , b,c" gives [a, b, c]. When the
        // value is empty, customKeywordList keeps its earlier value.
        String customKeywords = prefs.getString(resources.getString(R.string.key_custom_keywords_values), "");

        // A missing or empty value only clears hasCustomKeywords.
        if (customKeywords == null || customKeywords.equalsIgnoreCase("")) {
            MainActivity.hasCustomKeywords = false;
        } else {
            MainActivity.hasCustomKeywords = true;
            // Spaces at the two ends of the whole value are not trimmed, and trailing empty parts
            // are dropped: " a,b " gives [" a", "b "], and "a," gives ["a"]. The list from
            // Arrays.asList has a fixed size.
            MainActivity.customKeywordList = Arrays.asList(customKeywords.split("\\s*,\\s*"));
        }
        // Nothing is put in this method; the commit writes whatever the shared editor holds.
        editor.commit();
    }

    /**
     * The default is true, so the value changes only through disableBlah and enableBlah.
     */
    public boolean isBlahOn() {
        return prefs
                .getBoolean(resources.getString(R.string.key_blah_on), true);
    }

    public boolean isClipsFirst() {
        return prefs
                .getBoolean(resources.getString(R.string.key_clips_first), resources.getBoolean(R.bool.default_clips_first));
    }

    /**
     * Reads the current value, with its resource default, and stores the opposite. For example, an
     * unset key whose default is false becomes true.
     */
    public void toggleChatWithVideo() {
        if(isChatWithVideo()){
            editor.putBoolean(resources.getString(R.string.key_chat_with_video), false);
            editor.commit();
        }else{
            editor.putBoolean(resources.getString(R.string.key_chat_with_video),true);
            editor.commit();
        }
    }

    public void disableLandscapeTutorial(){
        editor.putBoolean(resources.getString(R.string.key_landscape_video_tutorial), false);
        editor.commit();
    }

    /**
     * Uses a literal key rather than a resource; isGdprAccepted and clearGdprAccepted use the same
     * string.
     */
    public void setGdprAccepted() {
        editor.putBoolean("result_gdpr_new", true);
        editor.commit();
    }

    /**
     * Reads the counter (0 when absent), adds one and puts it on the shared editor.
     * shouldShowTastyOptions compares this counter against 2.
     */
    public void incrementTastyOptionCount(){
        int progressOptionShowCount = prefs.getInt(resources.getString(R.string.key_shown_tasty_options), 0);
        progressOptionShowCount++;
        editor.putInt(resources.getString(R.string.key_shown_tasty_options), progressOptionShowCount);
    }

    public void clearGdprAccepted() {
        editor.putBoolean("result_gdpr_new", false);
        editor.commit();
    }

    /**
     * Putting a null set on a SharedPreferences editor removes the key, after which
     * getFollowedChannels returns its empty default.
     */
    public void clearFollowedChannels() {
        editor.putStringSet(resources.getString(R.string.key_choose_followed_channels),
                    null);

    }

    public void setBlurShown() {
        editor.putBoolean(resources.getString(R.string.key_blur_shown), true);
        editor.commit();
    }

    public boolean isIrlOn() {
        return prefs.getBoolean(resources.getString(R.string.key_IRL_on), false);
    }

    /**
     * True for stored counts 0, 1 and 2, so it holds for at most three increments' worth of
     * showings.
     */
    public boolean shouldShowTastyOptions() {
        return prefs.getInt(resources.getString(R.string.key_shown_tasty_options), 0) <= 2;
    }

    public void disableBlah() {
        editor.putBoolean(resources.getString(R.string.key_blah_on), false);
        editor.commit();
    }

    public void enableBlah() {
        editor.putBoolean(resources.getString(R.string.key_blah_on), true);
        editor.commit();
    }

    public String getChatLimit() {
        return prefs.getString(resources.getString(R.string.key_chat_limit), resources.getString(R.string.default_chat_limit));
    }
    public String getEmoteQuality() {
        return prefs.getString(resources.getString(R.string.key_emote_quality), resources.getString(R.string.default_emote_quality));
    }
    public int getEmoteSize() {
        return prefs.getInt(resources.getString(R.string.key_emote_size),
                resources.getInteger(R.integer.default_emote_size));
    }
    public void setOrderedOptions(String jsonData) {
        editor.putString(resources.getString(R.string.key_ordered_options), jsonData);
        editor.commit();
    }
    public int getFontSize() {
        return prefs.getInt(resources.getString(R.string.key_font_size), resources.getInteger(R.integer.default_font_size));
    }
    /**
     * False until setGdprAccepted stores true; clearGdprAccepted sets it back.
     */
    public boolean isGdprAccepted() {
        return prefs.getBoolean("result_gdpr_new",
                false);
    }
    /**
     * Works on a copy, because a set returned by SharedPreferences must not be modified. Removing
     * a name that is not present still rewrites and commits the unchanged set.
     */
    public void removeTwitchChannel(String channelName) {
        Set<String> channelsOpened = prefs.getStringSet(
                resources.getString(R.string.key_twitch_channels), new HashSet<String>());
        Set<String> copy = new HashSet<>(channelsOpened);

        copy.remove(channelName);
        editor.putStringSet(resources.getString(R.string.key_twitch_channels), copy);
        editor.commit();
    }
    public boolean isAutoCompleteEmotes() {
        return prefs.getBoolean(resources.getString(R.string.key_auto_complete_emotes), true);
    }

    public void removeOpenedChannel(String channelName) {
        // get reference to SharedPreferences and its string set
        Set<String> channelsOpened = prefs.getStringSet(
                resources.getString(R.string.key_twitch_opened_channels), new HashSet<String>());
        // copy string set because modifying it may have unexpected behavior
        Set<String> copy = new HashSet<>(channelsOpened);
        copy.remove(channelName);
        editor.putStringSet(resources.getString(R.string.key_twitch_opened_channels), copy);
        editor.commit();
    }

    public boolean isChatWithVideo() {
        return prefs.getBoolean(
                resources.getString(R.string.key_chat_with_video),
                resources.getBoolean(R.bool.default_chat_with_video));
    }
    public boolean isLiveStatus() {
        return prefs.getBoolean(resources.getString(R.string.key_live_status), resources.getBoolean(R.bool.default_live_status));
    }
    public boolean isMessageOptions() {
        return prefs
                .getBoolean(resources.getString(R.string.key_message_options), true);
    }
    public boolean isNeverDim() {
        return prefs.getBoolean(resources.getString(R.string.key_never_dim), false);
    }
    public boolean isUseDarkTheme() {
        return prefs.getBoolean(resources.getString(R.string.key_use_dark_theme), resources.getBoolean(R.bool.default_use_dark_theme));
    }

    public boolean isPlayVideo() {
        return prefs.getBoolean(resources.getString(R.string.key_play_video), false);
    }
    /**
     * 0 when never stored; setChatSize writes the key.
     */
    public int getChatSize() {
        return prefs.getInt(resources.getString(R.string.key_chat_size), 0);
    }
    public String getCountry() {
        return prefs.getString(resources.getString(R.string.key_country), "");
    }

    /**
     * Returns an empty new set when the key is absent.
     */
    public Set<String> getFollowedChannels() {
        return prefs
                .getStringSet(
                        resources.getString(R.string.key_choose_followed_channels),
                        new HashSet<String>());
    }

    /**
     * The default is the display string "15 minutes", not a number.
     */
    public String getStatusInterval() {
        return prefs.getString(resources.getString(R.string.key_status_interval),
                "15 minutes");
    }

    public String getRefreshToken() {
        return prefs.getString(appContext.getResources().getString(R.string.key_refresh_token), appContext.getResources().getString(R.string.default_refresh_token));
    }
    /**
     * The key and default come from application resources. IrcConnectionThread treats a value of
     * "anonymous" as a login without PASS.
     */
    public String getToken() {
        return prefs.getString(appContext.getResources().getString(R.string.key_token), appContext.getResources().getString(R.string.default_token));
    }

    public Set<String> getOpenedChannels() {
        return prefs.getStringSet(
                resources.getString(R.string.key_twitch_opened_channels),
                new HashSet<String>());
    }

    /**
     * Null when nothing has been stored; setOrderedOptions and storeOrderedOptions both write this
     * key.
     */
    public String getOrderedOptions() {
        return prefs.getString(resources.getString(R.string.key_ordered_options), null);
    }
    public boolean isAutoVideo() {
        return prefs.getBoolean(resources.getString(R.string.key_auto_video), false);
    }
    public boolean isAutoFullscreen() {
        return prefs.getBoolean(resources.getString(R.string.key_auto_fullscreen), false);
    }
    public boolean isKeyboard() {
        return prefs.getBoolean(resources.getString(R.string.key_keyboard), false);
    }

    /**
     * Set semantics mean that adding an emote already present leaves the set unchanged, although
     * it is still written and committed.
     */
    public void addFavoriteEmote(String emote) {
        Set<String> emotes = prefs.getStringSet(
                resources.getString(R.string.key_fav_emotes), new HashSet<String>());

        Set<String> copy = new HashSet<>(emotes);

        copy.add(emote);
        editor.putStringSet(resources.getString(R.string.key_fav_emotes), copy);
        editor.commit();
    }

    public void setCountry(String country) {
        editor.putString(resources.getString(R.string.key_country), country);
        editor.commit();
    }
    public void setToken(String token) {
        // Commits right away by chaining commit on the returned editor.
        editor.putString(appContext.getResources().getString(R.string.key_token), token).commit();
    }
    public void setRefreshToken(String token) {
        editor.putString(appContext.getResources().getString(R.string.key_refresh_token), token).commit();
    }
    public void setUserName(String username) {
        editor.putString(resources.getString(R.string.key_user_name), username).commit();
    }

    public void removeFavoriteEmote(String emote) {
        Set<String> emotes = prefs.getStringSet(
                resources.getString(R.string.key_fav_emotes), new HashSet<String>());
        // copy set because modifying may have unexpected behavior
        Set<String> copy = new HashSet<>(emotes);
        copy.remove(emote);
        editor.putStringSet(resources.getString(R.string.key_fav_emotes), copy);
        editor.commit();
    }

    public Set<String> getFavoriteEmotes() {
        return prefs.getStringSet(
                resources.getString(R.string.key_fav_emotes), new HashSet<String>());
    }

    /**
     * The list becomes a HashSet, so order and duplicates are lost. Order is kept separately under
     * the ordered-options key.
     */
    public void setShownOptions(ArrayList<String> currentOptions) {
        HashSet<String> options = new HashSet<>(currentOptions);
        editor.putStringSet(resources.getString(R.string.key_shown_options), options);
        editor.commit();
    }
    public void storeOrderedOptions(String orderedIndexSet) {
        editor.putString(resources.getString(R.string.key_ordered_options), orderedIndexSet);
        editor.commit();
    }
    public boolean isAutoCompleteAt() {
        return prefs
                .getBoolean(resources.getString(R.string.key_auto_complete_at), true);
    }
    public boolean isAutoComplete() {
        return prefs
                .getBoolean(resources.getString(R.string.key_auto_complete), true);
    }
    public void addTwitchChannel(String channel) {
        Set<String> channelsOpened = prefs.getStringSet(
                resources.getString(R.string.key_twitch_channels), new HashSet<String>());
        Set<String> copy = new HashSet<>(channelsOpened);

        copy.add(channel);
        editor.putStringSet(resources.getString(R.string.key_twitch_channels), copy);
        editor.commit();
    }
    /**
     * Stores the given set directly, without copying it first.
     */
    public void setOpenedChannels(Set<String> channels) {
        editor.putStringSet(resources.getString(R.string.key_twitch_opened_channels),
                channels);
        editor.commit();
    }
    /**
     * TreeSet sorts by natural String order, which is case-sensitive, with uppercase before
     * lowercase: {"b", "A", "a"} gives [A, a, b].
     */
    public ArrayList<String> getTwitchChannels() {
        Set<String> channelSet = prefs.getStringSet(
                resources.getString(R.string.key_twitch_channels), new HashSet<String>());
        TreeSet<String> channelSorter = new TreeSet<>(channelSet);
        ArrayList<String> channels = new ArrayList<>(channelSorter);


        return channels;
    }
    public void setChatSize(int i) {
        editor.putInt(resources.getString(R.string.key_chat_size), i).commit();
    }

    /**
     * Tries each custom keyword in turn and returns true on the first hit. An empty list gives
     * false.
     */
    public boolean isUserMentioned(String announcement, String mentioner) {
        try {

            String currentUsername = this.prefs.getString(
                    resources.getString(R.string.key_user_name),
                    resources.getString(R.string.default_user_name));
            if (MainActivity.customKeywordList.size() < 1) {
                return false;
            } else {
                for (int i = 0; i < MainActivity.customKeywordList.size(); i++) {

                    // escape regex metacharacters so the keyword matches literally
                    String keyword = MainActivity.customKeywordList.get(i);
                    // Backslash is escaped first. Otherwise the backslashes inserted by the later
                    // replacements would themselves be doubled.
                    keyword = keyword.replace("\\", "\\\\");
                    keyword = keyword.replace("^", "\\^");
                    keyword = keyword.replace("$", "\\$");
                    keyword = keyword.replace(".", "\\.");
                    keyword = keyword.replace("|", "\\|");
                    keyword = keyword.replace("?", "\\?");
                    keyword = keyword.replace("*", "\\*");
                    keyword = keyword.replace("+", "\\+");
                    keyword = keyword.replace("(", "\\(");
                    keyword = keyword.replace(")", "\\)");
                    keyword = keyword.replace("[", "\\[");
                    keyword = keyword.replace("]", "\\]");
                    keyword = keyword.replace("{", "\\{");
                    keyword = keyword.replace("}", "\\}");

                    // \b requires word boundaries, so keyword "hi" matches "hi there" but not
                    // "this".
                    Pattern pattern = Pattern.compile("\\b(" + keyword + ")\\b");

                    // The announcement counts only when the mentioner is not the current user,
                    // compared without case. With user "me", keyword "hi" and text "hi all",
                    // mentioner "bob" gives true, while "me" falls through to the next keyword.
                    if (pattern.matcher(announcement).find()
                            && !currentUsername.equalsIgnoreCase(mentioner)) {
                        return true;
                    } else if (!currentUsername
                            .equalsIgnoreCase(mentioner)
                            && !mentioner.contains(moderatorTag)) {
                        // Reached when the text gives no hit. For a mentioner other than the
                        // current user whose name does not contain "mod", the keyword is also
                        // tried against the name itself.
                        if (pattern
                                .matcher(mentioner)
                                .find()) {
                            return true;
                        }
                    }
                }
                return false;
            }
        } catch (PatternSyntaxException pie) {
            // An invalid pattern ends the whole check with false instead of moving on to the next
            // keyword.
            return false;
        }
    }
}
