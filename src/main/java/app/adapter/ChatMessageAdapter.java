/*
 * Backs a RecyclerView chat list with a list of styled message lines, which it takes from a
 * ChatBuffer and from addMessage. While the user drags the list, new lines are held in a pending
 * list. They are merged back once the list returns to its end, which also hides the ChatFragment's
 * overlay button. The list size is capped by the chat limit setting, or, when that setting is off,
 * by a buffer size scaled to the app's memory class. Search runs through a Filter that swaps the
 * shown list for matches, and tapping a line opens a user options dialog that can send a command,
 * fill the search text or block a user over HTTP. Most list changes are posted to the main thread
 * before the adapter is notified.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.net.api.HttpRequests;
import app.chat.emoticon.AppSettings;
import app.chat.emoticon.ChatBuffer;
import app.ui.drawable.DrawableCallbackList;
import app.ui.drawable.SpannableFactory;
import app.chat.ui.ChatFragment;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import lib.ui.toast.MessageToast;

import executor.AppExecutors;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONObject;
import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;
import org.telnovik.view.custom.CustomRecyclerView;
import org.telnovik.view.custom.FixedLinearLayoutManager;
import org.telnovik.view.custom.MessageOptionsView;

/**
 * Row positions index into messages, or into filteredMessages once a filter result has been
 * published. The flags and lists below are public, so other classes can change them; a change to
 * one flag must keep the meaning the scroll listener, the filter and the append tasks give it.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder> implements Filterable {
    private final MainActivity mActivity;
    /**
     * Buffer whose lines are copied in at construction and by loadChannelHistory and then cleared.
     * Its moderator value is passed to every MessageOptionsView.
     */
    public ChatBuffer channelSource;
    private ChatFragment chatCallbacks;
    public List<SpannableString> messages;
    /**
     * Lines that arrived while holdMessages was true. addMessage caps this list at messageLimit or
     * maxBufferSize. The flush methods, and the scroll listener once the list is back at its end,
     * append these lines to messages.
     */
    List<SpannableString> pendingMessages;
    /**
     * When true, addMessage parks new lines in pendingMessages instead of showing them. It is set
     * when a drag starts and cleared by the scroll listener, unholdMessages or unholdAndFlush.
     */
    public boolean holdMessages;
    /**
     * Set by publishResults and cleared by loadChannelHistory. getItemCount and the tap handler
     * use it to choose filteredMessages over messages.
     */
    public boolean filterActive;
    /**
     * Set as soon as performFiltering starts. onBindViewHolder reads filteredMessages while it is
     * true, and the append tasks then do not scroll to the bottom.
     */
    public boolean showingFiltered;
    /**
     * Set by a fast fling so rows bind the skippedMessage placeholder. The scroll listener clears
     * it when a drag starts and when scrolling goes idle.
     */
    public boolean skipRendering;
    private ArrayList<SpannableString> filteredMessages;
    private MessageFilter messageFilter;
    private StrikethroughSpan strikeSpan;
    /**
     * Fixed cap from the chat limit setting: 100, 500, or 0 for any other value. Zero switches
     * addMessage to the buffered path, which is capped by maxBufferSize.
     */
    private int messageLimit = 0;
    /**
     * Memory-scaled cap, used when messageLimit is 0 and as a second bound in the trims. It stays
     * 0 if there was no activity or no ActivityManager.
     */
    private int maxBufferSize;
    private int themeIndex;
    private int[] themeColors;
    private Runnable pendingScrollTask;
    /**
     * Item count recorded when a drag starts while the overlay button is hidden. The idle check
     * compares the last visible row against it.
     */
    private int anchorPosition;
    private final CustomRecyclerView recyclerView;
    private Runnable appendTask;
    private Runnable appendTaskBuffered;
    private Runnable trimTask;
    private SpannableString skippedMessage;

    /**
     * A row's id is its position, so with stable ids an id refers to a slot in the list rather
     * than to the message in it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list counts as 0. filteredMessages is also null after a query of fewer than three
        // characters, so such a search shows no rows.
        if (!filterActive) {
            if (messages != null) {
                return messages.size();
            } else {
                return 0;
            }
        } else {
            if (filteredMessages != null) {
                return filteredMessages.size();
            } else {
                return 0;
            }
        }

    }

    /**
     * Moves every line buffered in channelSource into messages on the main thread, then clears the
     * source so the same lines are not copied twice. It also leaves search mode so the full list
     * is shown. No trim is applied here; trimToMessageLimit does that separately.
     */
    public void loadChannelHistory() {
        AppExecutors.mainThread().execute(new Runnable() {
            @Override
            public void run() {
                messages.addAll(channelSource.messages);
                channelSource.clearMessages();
                filterActive = false;
                showingFiltered = false;

                // notifyDataSetChanged throws IllegalStateException while the RecyclerView is
                // computing a layout or scrolling. The catch drops that case, and the layout
                // request below still runs.
                try {
                    notifyDataSetChanged();
                } catch (Exception ignored) {

                }

                recyclerView.requestLayoutNow();
            }
        });

    }

    /**
     * Rereads the chat limit setting, so a change made after construction takes effect. Only when
     * a fixed limit is set does it cut the oldest lines, keeping the smaller of messageLimit and
     * maxBufferSize. With 650 lines, a limit of 500 and a buffer of 5000, the first 150 are
     * removed; with a limit of 100 and a buffer of 500, 550 are removed.
     */
    public void trimToMessageLimit() {
        if (mActivity != null) {
            String chatLimit = AppSettings.getInstance(mActivity).getChatLimit();

            // Any setting other than the two named sizes maps to 0, which makes the size check
            // below skip the trim entirely.
            if (!chatLimit.equalsIgnoreCase("Small (100)") &&
                    !chatLimit.equalsIgnoreCase("Medium (500)")) {
                messageLimit = 0;
            } else if (chatLimit.equalsIgnoreCase("Small (100)")) {
                messageLimit = 100;
            } else if (chatLimit.equalsIgnoreCase("Medium (500)")) {
                messageLimit = 500;
            }
        }

        if (messageLimit > 0 && messages != null && messages.size() > 0) {
            if (messages.size() > messageLimit || messages.size() > maxBufferSize) {
                AppExecutors.mainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // subList(...).clear() removes the whole old range through one call on
                            // the list instead of one remove(0) per line. The size is read again
                            // inside the posted task, so lines added after posting are counted.
                            messages.subList(0, messages.size() - Math.min(messageLimit, maxBufferSize)).clear();
                            notifyDataSetChanged();
                        } catch (Exception ignored) {

                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the theme and size settings, builds the two append tasks, and adds a welcome line to
     * the source. It then copies the source's buffered lines into messages and wires drag, idle
     * and fling handling to the RecyclerView.
     */
    public ChatMessageAdapter(ChatBuffer source, final CustomRecyclerView recyclerView, ChatFragment callbacks, final FixedLinearLayoutManager layoutManager, MainActivity activity) {
        mActivity = activity;
        if (mActivity != null) {
            themeIndex = AppSettings.getInstance(mActivity).getThemeColor();
            themeColors = mActivity.getResources().getIntArray(R.array.theme_colors);
            skippedMessage = new SpannableString(mActivity.getResources().getString(R.string.skipped_render));

            ActivityManager actManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);

            if (actManager != null) {
                // Scale the buffer with the memory available to the app
                maxBufferSize = ((actManager.getMemoryClass() - 50) / 20) * 500;
                // Integer division truncates toward zero. A 256 MB memory class gives (206/20)*500
                // = 5000, while 64 MB gives (14/20)*500 = 0 and 32 MB gives (-18/20)*500 = 0; both
                // of those fall back to 500 here.
                if (maxBufferSize < 1) {
                    maxBufferSize = 500;
                }
            }
        }

        appendTask = new Runnable() {
            @Override
            public void run() {
                try {
                    notifyItemInserted(messages.size() - 1);
                    // One line is removed per run, matching the one line that each addMessage call
                    // adds.
                    if (messages.size() > messageLimit) {
                        messages.remove(0);
                        notifyItemRemoved(0);
                    }
                    // The jump only happens while lines are shown live; a held list or a search
                    // view keeps its position so the reader's place is kept.
                    if (!holdMessages && !showingFiltered && recyclerView != null && messages.size() > 1) {
                        // Scroll by a large offset to reach the bottom
                        if (!recyclerView.isComputingLayout()) {
                            recyclerView.scrollBy(0, 20000);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        };

        // Buffered-mode counterpart of appendTask, capped by maxBufferSize instead of
        // messageLimit. The whole body is skipped while a layout is being computed, so in that
        // case neither the insert notice nor the trim happens in this run.
        appendTaskBuffered = new Runnable() {
            @Override
            public void run() {
                try {
                    if (recyclerView != null && !recyclerView.isComputingLayout()) {
                        notifyItemInserted(messages.size() - 1);
                        if (messages.size() > maxBufferSize) {
                            messages.remove(0);
                            notifyItemRemoved(0);
                        }
                        if (!holdMessages && !showingFiltered && messages.size() > 1) {
                            recyclerView.scrollBy(0, 20000); // Scroll by a large offset to reach the bottom
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        };

        // Must be set before the adapter is attached; RecyclerView throws if stable ids are
        // changed while observers are registered.
        setHasStableIds(true);

        this.recyclerView = recyclerView;

        // Wrapped with Collections.synchronizedList, so each single call on these lists is atomic
        // across threads.
        messages = Collections.synchronizedList(new ArrayList<SpannableString>());
        pendingMessages = Collections.synchronizedList(new ArrayList<SpannableString>());
        // One span instance is reused for every struck line.
        strikeSpan = new StrikethroughSpan();
        channelSource = source;
        chatCallbacks = callbacks;
        holdMessages = false;
        skipRendering = false;
        showingFiltered = false;
        filterActive = false;

        try {
            // Capitalizes the first character of the encoded channel name, so "foo" becomes "Foo".
            // An empty name or a null activity throws here, and the catch skips the welcome line.
            String channelName = Character.toUpperCase(channelSource.getEncodedChannel().charAt(0)) + channelSource.getEncodedChannel().substring(1);

            // The welcome line goes to the end of the source buffer, so it is copied into messages
            // together with the other buffered lines below.
            channelSource.addMessage(new SpannableString(mActivity.getResources().getString(R.string.welcome_to) + " " + channelName
                    + "'s " + mActivity.getResources().getString(R.string.welcome_channel)));
        } catch (Exception ignored) {
        }

        if (mActivity != null) {
            // Same mapping as trimToMessageLimit: the two named sizes give 100 and 500, and
            // anything else gives 0, the buffered mode.
            String chatLimit = AppSettings.getInstance(mActivity).getChatLimit();

            if (chatLimit.equalsIgnoreCase("Small (100)")) {
                messageLimit = 100;
            } else if (chatLimit.equalsIgnoreCase("Medium (500)")) {
                messageLimit = 500;
            } else {
                messageLimit = 0;
            }
        }

        // Copy then clear, so a later loadChannelHistory on the same source does not show these
        // lines again.
        messages.addAll(channelSource.messages); //Add initial messages
        source.clearMessages();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                // A finger drag pauses live updates: new lines go to pendingMessages, any
                // placeholder mode left by a fling is dropped, and the first drag of a hold stores
                // the current count as the anchor. Later drags while the button is showing keep
                // that first anchor.
                if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    holdMessages = true;
                    skipRendering = false;
                    if (!chatCallbacks.isOverlayButtonVisible()) {
                        chatCallbacks.showOverlayButton();
                        anchorPosition = getItemCount();
                    }
                }

                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {

                    // After a fast fling the visible rows show the placeholder, so every row is
                    // rebound once scrolling stops.
                    if (skipRendering) {
                        AppExecutors.mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    notifyDataSetChanged();
                                    recyclerView.requestLayoutNow();
                                } catch (Exception ignored) {
                                }
                            }
                        });

                    }

                    skipRendering = false;

                    // Resumes live updates when the last visible row is the one that was last when
                    // the hold began, or any row added after it. With an anchor of 300 in a list
                    // of 320, a last visible row of 299 or 305 resumes, while 250 keeps the hold.
                    if (layoutManager.findLastVisibleItemPosition() == anchorPosition - 1 || (layoutManager.findLastVisibleItemPosition() < getItemCount() && layoutManager.findLastVisibleItemPosition() > anchorPosition)) {
                        chatCallbacks.hideOverlayButton();
                        holdMessages = false;

                        AppExecutors.mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                // Pending lines are merged before the full refresh, so the scroll
                                // to the last index includes them.
                                if (pendingMessages.size() > 0) {
                                    messages.addAll(pendingMessages);
                                    pendingMessages.clear();
                                }
                                try {
                                    notifyDataSetChanged();
                                    recyclerView.scrollToPosition(messages.size() - 1);
                                    recyclerView.requestLayoutNow();
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    }
                }
            }
        });

        recyclerView.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {

                // Fast flings show placeholders instead of rendering every message
                if (velocityY < -16000 || velocityY > 16000) {
                    skipRendering = true;
                }
                // Returning false lets the RecyclerView perform the fling as usual; the listener
                // only records that the fling was fast.
                return false;
            }
        });
    }

    /**
     * Only clears the flag; held lines stay in pendingMessages until a flush or the scroll
     * listener merges them.
     */
    public void unholdMessages() {
        holdMessages = false;
    }

    /**
     * Merges held lines and jumps to the last row, but only when nothing holds the list and it
     * already has more than one line. The refresh and the scroll are skipped while a layout is
     * being computed; the layout request still runs.
     */
    public void flushPendingMessages() {
        AppExecutors.mainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (!holdMessages && recyclerView != null && messages.size() > 1) {
                    if (pendingMessages.size() > 0) {
                        messages.addAll(pendingMessages);
                        pendingMessages.clear();
                    }

                    try {
                        if (!recyclerView.isComputingLayout()) {
                            notifyDataSetChanged();
                            recyclerView.scrollToPosition(messages.size() - 1);
                        }
                        recyclerView.requestLayoutNow();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Clears the hold before posting, so the merge below runs whatever the hold state was. Like
     * the other flushes, it does nothing while the list has one line or none.
     */
    public void unholdAndFlush() {
        holdMessages = false;

        AppExecutors.mainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (recyclerView != null && messages.size() > 1) {
                    if (pendingMessages.size() > 0) {
                        messages.addAll(pendingMessages);
                        pendingMessages.clear();
                    }

                    try {
                        notifyDataSetChanged();
                        recyclerView.scrollToPosition(messages.size() - 1);
                        recyclerView.requestLayoutNow();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Same merge as flushPendingMessages but without the scroll, so the current scroll position is
     * kept.
     */
    public void flushPendingIfIdle() {
        AppExecutors.mainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (!holdMessages && recyclerView != null && messages.size() > 1) {
                    if (pendingMessages.size() > 0) {
                        messages.addAll(pendingMessages);
                        pendingMessages.clear();
                    }
                    try {
                        if (!recyclerView.isComputingLayout()) {
                            notifyDataSetChanged();
                        }
                    } catch (Exception ignored) {
                    }
                    recyclerView.requestLayoutNow();
                }
            }
        });
    }

    /**
     * Keeps only the newest 100 lines whatever the chat limit setting is, so 130 lines lose the
     * first 30. The size is checked again inside the loop, so lines added after posting are
     * trimmed too.
     */
    public void trimOldMessages() {
        if (messages.size() > 100) {
            AppExecutors.mainThread().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (messages.size() > 100) {
                            messages.remove(0);
                        }

                        notifyDataSetChanged();
                        recyclerView.requestLayoutNow();
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches row views itself. Passing the
        // parent still gives the row its layout params.
        View chatLine = LayoutInflater.from(mActivity).inflate(R.layout.chat_message, parent, false);

        return new MessageViewHolder(chatLine);
    }

    /**
     * A recycled holder may still be registered as the callback of drawables from its previous
     * row. It is reset here and then reattached only to the GifDrawable drawables of the line being bound.
     */
    @Override
    public void onBindViewHolder(@NonNull final MessageViewHolder holder, int position) {
        // The touch handler refreshes this from getAdapterPosition at tap time, because rows shift
        // when old lines are removed.
        holder.position = holder.getAdapterPosition();

        if (!skipRendering) {
            SpannableString line = null;
            // A position past the end of the chosen list leaves line null, so the holder keeps its
            // previous text and no crash occurs.
            try {
                if (showingFiltered) {
                    line = filteredMessages.get(position);
                } else {
                    line = messages.get(position);
                }
            } catch (IndexOutOfBoundsException ignored) {
            }

            if (line != null) {
                // Each GIF drawable is pointed at this holder's callback list and started, and the
                // TextView is registered on that list, so frame updates redraw the row that now
                // shows the line.
                if (MainActivity.animateEmotes) {
                    holder.spanHelper.clear();
                    for (ImageSpan span : line.getSpans(0, line.length(), ImageSpan.class)) {
                        if (span.getDrawable() instanceof GifDrawable) {
                            span.getDrawable().setCallback(null);

                            span.getDrawable().setCallback(holder.spanHelper);
                            ((GifDrawable) span.getDrawable()).start();
                        }
                    }

                    holder.spanHelper.addCallback(holder.textView);
                }

                if (holder.textView.getTextSize() != MainActivity.chatTextSize) {
                    holder.textView.setTextSize(MainActivity.chatTextSize);
                }

                // BufferType.SPANNABLE keeps the spans, such as emote images and the strike span,
                // on the displayed text.
                holder.textView.setText(line, TextView.BufferType.SPANNABLE);
            }
        } else {
            if (holder.textView.getTextSize() != MainActivity.chatTextSize) {
                holder.textView.setTextSize(MainActivity.chatTextSize);
            }

            // Fast-fling placeholder: every row shows the same skippedMessage text until the idle
            // handler rebinds the list.
            holder.textView.setText(skippedMessage, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Row holder that styles its TextView once, at creation, from the settings of that moment.
     * Text colour, selectability and the options touch handler reach existing rows only when new
     * holders are created, as after clearRecycledViews.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;
        /**
         * Callback list that the GIF drawables of the bound line report to; onBindViewHolder
         * clears and refills it on each bind.
         */
        public final DrawableCallbackList spanHelper;
        int position;

        @SuppressLint("ClickableViewAccessibility")
        public MessageViewHolder(View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.text);
            spanHelper = new DrawableCallbackList();
            textView.setSpannableFactory(new SpannableFactory());
            // Web URLs become clickable links drawn in a fixed opaque colour.
            textView.setAutoLinkMask(Linkify.WEB_URLS);
            textView.setLinksClickable(true);
            textView.setLinkTextColor(0xFF729FCF);
            textView.setTextSize(MainActivity.chatTextSize);

            // With static emotes the text can be selected and copied; with animated emotes the
            // view is made clickable and focusable in touch mode instead.
            if (!MainActivity.animateEmotes) {
                textView.setTextIsSelectable(true);
            } else {
                textView.setFocusableInTouchMode(true);
                textView.setClickable(true);
            }

            int colorRes;

            // The AMOLED theme uses the dark-theme text colour as well.
            if (AppSettings.getInstance(mActivity).isUseDarkTheme() || MainActivity.amoledTheme) {
                colorRes = R.color.dark_theme_text_color;
            } else {
                colorRes = R.color.light_theme_text_color;
            }

            textView.setTextColor(mActivity.getResources().getColor(colorRes));

            // The dialog is wired only if message options are on when the holder is built, and the
            // setting is checked again at tap time.
            if (AppSettings.getInstance(mActivity).isMessageOptions()) {
                textView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Acts when the finger lifts. The listener returns false, so the TextView
                        // still handles the touch and links keep working.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            final MessageOptionsView optionsView;

                            // Whether the stored user name contains "justinfan" decides the last
                            // MessageOptionsView argument.
                            if (AppSettings.getInstance(mActivity).getUserName().contains("justinfan")) {
                                optionsView = new MessageOptionsView(mActivity, channelSource.moderator, false);
                            } else {
                                optionsView = new MessageOptionsView(mActivity, channelSource.moderator, true);
                            }

                            // Padding of 24dp at the sides and 5dp at top and bottom, converted to
                            // pixels; at density 2.0 that is 48 px and 10 px.
                            float scale = mActivity.getResources().getDisplayMetrics().density;
                            int dpAsPixels = (int) (24 * scale);
                            int dpAsPixelsV = (int) (5 * scale);

                            optionsView.setPadding(dpAsPixels, dpAsPixelsV, dpAsPixels, dpAsPixelsV);
                            SpannableString mentionLine = null;
                            position = getAdapterPosition();

                            // An out-of-range position throws and is caught, leaving mentionLine
                            // null, so no dialog is shown.
                            if (messages.size() > 0) {
                                try {
                                    if (messages.get(position) != null) {
                                        if (!filterActive) {
                                            mentionLine = messages.get(position);
                                        } else {
                                            mentionLine = filteredMessages.get(position);
                                        }
                                    }
                                } catch (Exception ignored) {

                                }
                            }

                            try {
                                if (mentionLine != null && AppSettings.getInstance(mActivity).isMessageOptions()) {
                                    // Copied to a final local so the posted Runnable can read it.
                                    final SpannableString messageText = mentionLine;

                                    AppExecutors.mainThread().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            optionsView.setText(textView.getText());
                                            String currentUser;

                                            // With timestamps the user name follows "] "
                                            if (MainActivity.showTimestamps) {
                                                // In "[12:00] user1: hi" the search for ":" starts
                                                // after "] ", so the colon inside the time is
                                                // skipped and "user1" is found.
                                                currentUser = StringUtils.substringBetween(messageText.toString(), "] ", ":");
                                            } else {
                                                // Without timestamps the name is the text before the
                                                // first colon, so "user1: hi" gives "user1".
                                                currentUser = StringUtils.substringBetween(messageText.toString(), "", ":");
                                            }
                                            // substringBetween returns null when a marker is not
                                            // found; the dialog then opens with no user name set.
                                            if (currentUser != null) {
                                                currentUser = StringUtils.trim(currentUser);

                                                optionsView.setUserName(currentUser);
                                            }

                                            // A dialog on a finishing activity would fail to get a
                                            // window, so none is shown then.
                                            if (!mActivity.isFinishing()) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                                                        .setTitle(mActivity.getString(R.string.user_options_dialog_title))
                                                        .setView(optionsView).setCancelable(true)
                                                        .setNegativeButton(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                // Both buttons save the option order from the view,
                                                                // so a reordering is kept even on cancel.
                                                                AppSettings.getInstance(mActivity).setOrderedOptions(optionsView.getSortOrder());
                                                            }
                                                        })
                                                        .setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {

                                                                AppSettings.getInstance(mActivity).setOrderedOptions(optionsView.getSortOrder());

                                                                // Command routing: text containing "/w" or "@" goes
                                                                // to the search field, "block" starts the block
                                                                // requests, and any other non-empty text is sent as
                                                                // a chat message.
                                                                if (optionsView.getCommand() != null && optionsView.getCommand().length() > 0) {
                                                                    if (optionsView.getCommand().contains("/w") || optionsView.getCommand().contains("@")) {
                                                                        chatCallbacks.setSearchText(optionsView.getCommand());
                                                                    } else if (optionsView.getCommand().equalsIgnoreCase("block")) {
                                                                        // Block flow: resolve the own user id, then the
                                                                        // target's id by login, then PUT the block. Each
                                                                        // step reads "_id" from the first entry of the
                                                                        // "users" array.
                                                                        HttpRequests.fetchUser(AppSettings.getInstance(mActivity).getUserName(), new HttpRequests.ResponseCallback() {
                                                                            @Override
                                                                            public void onResponse(Response response) {
                                                                                try {
                                                                                    String ownUserId = new JSONObject(response.body().string())
                                                                                            .getJSONArray("users").getJSONObject(0).getString("_id");

                                                                                    if (ownUserId != null) {
                                                                                        // Look up the user to block
                                                                                        try {
                                                                                            Request userRequest = new Request.Builder()
                                                                                                    .url(String.format("https://api.twitch.tv/kraken/users?login=%s",
                                                                                                            optionsView.getUserName()))
                                                                                                    .addHeader("Authorization", "OAuth " + AppSettings.getInstance(mActivity).getToken())
                                                                                                    .addHeader("Accept", "application/vnd.twitchtv.v5+json")
                                                                                                    .addHeader("Client-ID", HttpRequests.Hosts.clientId).build();

                                                                                            // execute() blocks the thread that delivered the
                                                                                            // fetchUser callback until the reply arrives.
                                                                                            Response userResponse = HttpRequests.httpClient.newCall(userRequest).execute();

                                                                                            if (userResponse != null) {
                                                                                                String blockedUserId = new JSONObject(userResponse.body().string())
                                                                                                        .getJSONArray("users").getJSONObject(0).getString("_id");

                                                                                                if (blockedUserId != null) {
                                                                                                    // OkHttp requires a request body for PUT, so a
                                                                                                    // one-field form body is sent.
                                                                                                    FormBody formBody = new FormBody.Builder().add("null", "null").build();

                                                                                                    Request blockRequest = new Request.Builder().put(formBody)
                                                                                                            .url(String.format("https://api.twitch.tv/kraken/users/%s/blocks/", ownUserId) + blockedUserId)
                                                                                                            .addHeader("Client-ID", HttpRequests.Hosts.clientId)
                                                                                                            .addHeader("Authorization", "OAuth " + AppSettings.getInstance(mActivity).getToken())
                                                                                                            .addHeader("Accept", "application/vnd.twitchtv.v5+json").build();


                                                                                                    Response blockResponse = HttpRequests.httpClient.newCall(blockRequest).execute();


                                                                                                    // Once a reply arrives, the local block and the
                                                                                                    // toast run on the main thread because they touch
                                                                                                    // views.
                                                                                                    if (blockResponse != null) {
                                                                                                        AppExecutors.mainThread().execute(new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {
                                                                                                                if (chatCallbacks != null) {
                                                                                                                    chatCallbacks.blockUser(optionsView.getUserName());
                                                                                                                }
                                                                                                                MessageToast.show(mActivity, mActivity.getResources().getString(R.string.user_blocked), Toast.LENGTH_SHORT, 1);
                                                                                                            }
                                                                                                        });

                                                                                                        response.close();
                                                                                                    }
                                                                                                }

                                                                                                userResponse.close();
                                                                                            }
                                                                                        } catch (Exception e) {
                                                                                            // A socket timeout on any of these requests calls
                                                                                            // httpClient.connectionPool().evictAll(). Every other failure is
                                                                                            // silently dropped.
                                                                                            if (e instanceof SocketTimeoutException) {
                                                                                                HttpRequests.httpClient.connectionPool().evictAll();
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                } catch (Exception ignored) {
                                                                                }

                                                                                response.close();
                                                                            }

                                                                            @Override
                                                                            public void onFailure(IOException exception) {

                                                                            }
                                                                        }, mActivity);
                                                                    } else {
                                                                        chatCallbacks.sendMessage(optionsView.getCommand(), false);
                                                                    }
                                                                }
                                                            }
                                                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                            }
                                                        }
                                                        );

                                                builder.show();
                                            }
                                        }
                                    });
                                }
                            } catch (Exception ignored) {

                            }
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * One MessageFilter is created on first use and then reused.
     */
    @Override
    public Filter getFilter() {
        if (messageFilter == null) {
            messageFilter = new MessageFilter();
        }

        return messageFilter;
    }

    public class MessageFilter extends Filter {
        @Override
        public FilterResults performFiltering(CharSequence charSequence) {
            try {
                if (mActivity != null && !mActivity.isFinishing()) {
                    MessageToast.show(mActivity, mActivity.getResources().getString(R.string.searching), Toast.LENGTH_SHORT, 4);
                }
            } catch (Exception ignored) {
            }
            showingFiltered = true;
            FilterResults filterResults = new FilterResults();
            if (charSequence != null && charSequence.length() > 2) {
                charSequence = charSequence.toString().toLowerCase();
                ArrayList<SpannableString> filteredMessages = new ArrayList<>();

                try {
                    // An exception while scanning ends the loop but keeps the matches found so
                    // far.
                    for (int i = 0; i < messages.size(); i++) {
                        if (messages.get(i).toString().toLowerCase().contains(charSequence)) {
                            filteredMessages.add(messages.get(i));
                        }
                    }
                } catch (Exception ignored) {
                }

                filterResults.count = filteredMessages.size();
                filterResults.values = filteredMessages;
            }

            return filterResults;
        }

        @Override
        public void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs with the results from performFiltering. A short query publishes null values,
            // which getItemCount counts as 0 rows.
            filterActive = true;
            filteredMessages = (ArrayList<SpannableString>) filterResults.values;

            AppExecutors.mainThread().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyDataSetChanged();
                        recyclerView.requestLayoutNow();
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    /**
     * Adds one line, taking the fixed-limit path when messageLimit > 0 and the buffered path
     * otherwise. While the list is held, the line goes to pendingMessages, which drops its oldest
     * entry past the cap. Otherwise the line is added to messages at once, and the row insert,
     * trim and scroll are posted to the main thread. Null lines are ignored.
     */
    public void addMessage(SpannableString message) {
        if (messages != null && message != null) {
            if (messageLimit > 0) {
                if (holdMessages) {
                    pendingMessages.add(message);
                    // With messageLimit 100, the 101st held line pushes out the oldest held line,
                    // so a long hold keeps only the newest 100.
                    if (pendingMessages.size() > messageLimit) {
                        pendingMessages.remove(0);
                    }
                } else {
                    messages.add(message);
                    AppExecutors.mainThread().execute(appendTask);
                }
            } else {
                if (holdMessages) {
                    pendingMessages.add(message);
                    if (pendingMessages.size() > maxBufferSize) {
                        pendingMessages.remove(0);
                    }
                } else {
                    messages.add(message);
                    AppExecutors.mainThread().execute(appendTaskBuffered);
                }
            }
        }
    }

    /**
     * Appends a batch, then trims from the front to messageLimit if one is set, and then to
     * maxBufferSize. Adding 40 lines to 480 with a limit of 500 removes the first 20. It sends no
     * adapter notification.
     */
    public void addMessages(ArrayList<SpannableString> newMessages) {
        try {
            messages.addAll(newMessages);
            if (messageLimit > 0) {
                while (messages.size() > messageLimit) {
                    messages.remove(0);
                }
            }
            while (messages.size() > maxBufferSize) {
                messages.remove(0);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Strikes through each checked line whose author, parsed as in the options dialog, equals user
     * ignoring case. The span is set on the stored SpannableString itself, and the row refresh is
     * posted to the main thread.
     */
    public void strikeMessagesFrom(String user) {
        try {
            // In long chats only the last 40 messages are checked
            if (messages.size() > 41) {
                // With 100 lines this checks indices 60 to 99; with 41 or fewer lines the else
                // branch checks all of them.
                for (int i = messages.size() - 40; i < messages.size(); i++) {
                    if (messages.get(i) != null) {
                        SpannableString tempMsgSpan = messages.get(i);
                        if (tempMsgSpan != null) {
                            String author;
                            if (MainActivity.showTimestamps) {
                                author = StringUtils.substringBetween(tempMsgSpan.toString(), "] ", ":");
                            } else {
                                author = StringUtils.substringBetween(tempMsgSpan.toString(), "", ":");
                            }
                            if (author != null) {
                                author = StringUtils.trim(author);
                            }
                            if (author != null && author.equalsIgnoreCase(user)) {
                                // SPAN_EXCLUSIVE_EXCLUSIVE from 0 to the line's length covers the
                                // whole text.
                                tempMsgSpan.setSpan(strikeSpan, 0, tempMsgSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                messages.set(i, tempMsgSpan);

                                // Copied to a final local so the posted task can name the row to
                                // refresh.
                                final int pos = i;

                                AppExecutors.mainThread().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            notifyItemChanged(pos);
                                        } catch (Exception ignored) {

                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            } else {
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i) != null) {
                        SpannableString tempMsgSpan = messages.get(i);
                        if (tempMsgSpan != null) {
                            String author;
                            if (MainActivity.showTimestamps) {
                                author = StringUtils.substringBetween(tempMsgSpan.toString(), "] ", ":");
                            } else {
                                author = StringUtils.substringBetween(tempMsgSpan.toString(), "", ":");
                            }
                            if (author != null) {
                                author = StringUtils.trim(author);
                            }
                            if (author != null && author.equalsIgnoreCase(user)) {
                                tempMsgSpan.setSpan(strikeSpan, 0, tempMsgSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                messages.set(i, tempMsgSpan);

                                final int pos = i;

                                AppExecutors.mainThread().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            notifyItemChanged(pos);
                                        } catch (Exception ignored) {

                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Drops cached and attached row views so every row is rebuilt through onCreateViewHolder,
     * where text colour, selectability and the options touch handler are applied. A full rebind is
     * then requested on the main thread.
     */
    public void clearRecycledViews() {
        if (recyclerView != null) {
            recyclerView.getRecycledViewPool().clear();
            recyclerView.getLayoutManager().removeAllViews();
            AppExecutors.mainThread().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyDataSetChanged();
                        recyclerView.requestLayoutNow();
                    } catch (Exception ignored) {

                    }
                }
            });
        }
    }
}
