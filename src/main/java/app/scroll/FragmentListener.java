/*
 * Groups the activity's callbacks into chat-screen control, string-keyed actions from lists and
 * dialogs, login transitions, and settings reactions that each ask the activity to reload or
 * reapply one piece of chat state. No method returns a value, so any answer travels back through
 * further calls instead of results.
 */
package app.scroll;

import org.telnovik.gson.Video;

/**
 * What the host activity offers its fragments and their adapters. Every fragment casts its host
 * to this type when it attaches. Channel arguments are chat keys such as "#name".
 */
public interface FragmentListener {

    // Chat screen
    void onRefresh();

    void onSleepTimerChanged();

    void showEmptyState();

    void onChannelsEmpty(boolean empty);

    void onChannelsChanged();

    void resetScroll();

    void showChannelTitle(String title);

    void openChannel(String channel, boolean save);

    void joinChannel(String channel, boolean save);

    void leaveChannel(String channel);

    void setChatPaused(boolean paused, String channel);

    void closeDrawer();

    void playVideo(Video video, String channelName, String url);

    // Actions from lists and dialogs: "video_more", "open_channel", "on_game_selected",
    // "channel_info_live_link"
    void onAction(String action, String value);

    void onFragmentInteraction(String action, String value);

    void trackEvent(String event, String value);

    // Login
    void onLogin(boolean refresh);

    void onLoginError();

    void onLogout();

    // Settings changes
    void startLiveStatusUpdates();

    void stopLiveStatusUpdates();

    void reloadAutocomplete();

    void reloadEmotes();

    void refreshChatView();

    void updateFontSize();

    void refreshLayout();

    void refreshMessages();

    void applyChatLimit();

    void applyClipsOrder();
}
