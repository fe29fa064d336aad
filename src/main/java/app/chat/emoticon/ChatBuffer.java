/*
 * Holds the state of one chat channel: a list of styled messages with the newest first, lookup
 * maps for emotes, user colors, nicknames, muted and highlighted words, and a set of
 * baseline-aligned image spans. New messages enter through addMessage, which trims the oldest
 * entries against historyLimit and memoryLimit; pollOldest drains from the same end. The muted and
 * highlight word setters compile their lists into one regex each, push the list to the
 * ChatFragment listener, and then refresh autocomplete on the background executor. Every method
 * that changes the message list locks this instance, and applyHistoryLimit's background trims lock
 * the same monitor.
 */
package app.chat.emoticon;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import app.chat.ui.ChatFragment;
import app.ui.theme.ChannelKeys;
import executor.AppExecutors;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.telnovik.gson.BitsActions;
import org.telnovik.gson.Chatters;

public class ChatBuffer {
    /**
     * Maps used by the rendering code; setNicknames, setMutedWords and setHighlightWords replace
     * these map references outright instead of merging into them.
     */
    public Map<String, String> emoteMap;
    public Map<String, String> userColors;
    public Map<String, String> nicknames;
    public Map<String, String> mutedMap;
    public Map<String, String> highlightMap;

    /**
     * Ordered newest first: addMessage inserts at index 0, so the tail holds the oldest entries
     * and every trim removes from the tail.
     */
    public final ArrayList<SpannableString> messages;
    public final String channel;
    public Chatters chatters;
    public BitsActions bitsActions;
    public String channelTopic;
    public String displayName;
    public String statusText;
    public boolean moderator = false;
    public boolean hidden = false;
    public String emoteSets = null;
    public boolean logging = false;
    public boolean paused = false;

    public static final int MODE_OPEN = 1;
    public static final int MODE_LOCKED = 2;
    /**
     * Only MODE_LOCKED is treated specially by setMode; any other int can be stored here.
     */
    public int mode = MODE_OPEN;

    public int unreadCount = 0;

    /**
     * Lists of AuthData entries; for the muted and highlight lists, each entry's code field is the
     * text that goes into the matching regex.
     */
    public List<AuthData> users, pendingUsers, mutedWords, highlightWords;
    public Pattern cheerPattern;
    /**
     * Built by setHighlightWords and setMutedWords; they stay null until a non-empty list is set.
     */
    public Pattern highlightWordPattern;
    public Pattern mutedWordPattern;
    public ChatFragment listener;

    /**
     * Size threshold derived from the device memory class in the constructor; stays 0 when no
     * activity is given, as in createEmpty.
     */
    public int memoryLimit = 0;
    public boolean trimming = false;

    public ImageSpan smileyA;
    public ImageSpan smileyB;
    public ImageSpan smileyC;
    public ImageSpan smileyD;
    public ImageSpan smileyE;
    public ImageSpan smileyF;
    public ImageSpan smileyG;
    public ImageSpan smileyH;
    public ImageSpan smileyI;
    public ImageSpan smileyJ;
    public ImageSpan smileyK;
    public ImageSpan smileyL;
    public ImageSpan smileyM;
    public ImageSpan smileyN;
    public ImageSpan smileyO;
    public ImageSpan smileyP;
    public ImageSpan smileyQ;
    public ImageSpan smileyR;
    public ImageSpan smileyS;
    public ImageSpan smileyT;
    public ImageSpan smileyU;
    public ImageSpan smileyV;
    public ImageSpan iconW;
    public ImageSpan iconX;
    public ImageSpan iconY;
    public ImageSpan iconU;
    public ImageSpan iconV;
    public ImageSpan iconZ;

    /**
     * 100 or 500 caps the list through the 50-entry trims in addMessage; 0 means no fixed cap, so
     * only memoryLimit and the 200-entry floor apply.
     */
    public int historyLimit = 0;

    /**
     * Maps the menu label to a cap, ignoring case; any unrecognised label resets the cap to 0, and
     * a null label throws. Unlike applyHistoryLimit, this does not trim existing messages.
     */
    public void setHistoryLimit(String selected) {
        if (selected.equalsIgnoreCase("Small (100)")) {
            historyLimit = 100;
        } else if (selected.equalsIgnoreCase("Medium (500)")) {
            historyLimit = 500;
        } else {
            historyLimit = 0;
        }
    }

    /**
     * Starts as an empty span so readers get a non-null value before the first message arrives.
     */
    public SpannableString lastMessage = new SpannableString("");

    public ChatBuffer(String channelName,AppCompatActivity mainActivityHost, ChatFragment fragment) {
        listener = fragment;
        if (mainActivityHost != null) {
            ActivityManager activityManager = null;
            // Needs an activity context; when mainActivityHost is null, memoryLimit keeps its
            // default of 0.
            activityManager = (ActivityManager) mainActivityHost.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                // Scale the message cap with the memory class of the device
                memoryLimit = (activityManager.getMemoryClass() - 50) / 20 * 500;
            }
        }
        messages = new ArrayList<>();
        // Lowercased once here, so getChannel and getEncodedChannel always see the lowercase name.
        channel = channelName.toLowerCase();
        users = new ArrayList<>();
        pendingUsers = new ArrayList<>();
        mutedWords = new ArrayList<>();
        highlightWords = new ArrayList<>();
        emoteMap = new HashMap<>();
        userColors = new HashMap<>();
        mutedMap = new HashMap<>();
        nicknames = new HashMap<>();
        highlightMap = new HashMap<>();
    }

    /**
     * Builds a buffer with an empty channel name, no listener and memoryLimit 0.
     */
    public static ChatBuffer createEmpty() {
        return new ChatBuffer("", null, null);
    }

    /**
     * Each setter in this class wraps the drawable in a new ImageSpan aligned to the text
     * baseline, replacing any span set earlier for that slot.
     */
    public void setSmileyE(Drawable drawable) {
        this.smileyE = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setSmileyF(Drawable drawable) {
        this.smileyF = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    /**
     * Index 0 holds the newest message and pollOldest reads from the end. Each trim below clears
     * entries from the end, the oldest.
     */
    public synchronized void addMessage(SpannableString message) {
        lastMessage = message;
        try {
            messages.add(0,message);
        } catch (IndexOutOfBoundsException exception) {
        }
        // With a fixed cap, the oldest 50 are cut only after the list passes the cap by 50, so it
        // swings between about cap + 1 and cap + 50: with a cap of 100, size 151 drops to 101.
        if (historyLimit > 0) {
            if (messages.size() > historyLimit || messages.size() > memoryLimit) {
                if (messages.size() > 150 && historyLimit == 100) {
                    messages.subList(messages.size() - 50, messages.size()).clear();
                }
                if (messages.size() > 550 && historyLimit == 500) {
                    messages.subList(messages.size() - 50, messages.size()).clear();
                }
            }
        } else {
            // With no fixed cap, trimming begins only when the list exceeds both memoryLimit and
            // 200 entries.
            if (messages.size() > memoryLimit && messages.size() > 200) {
                if (messages.size() > 1000) {
                    messages.subList(messages.size() - 500, messages.size()).clear();
                } else {
                    // The integer division rounds down before Math.round sees it, so 301 entries
                    // lose 150 and keep 151; when memoryLimit is 0, a list of 201 drops to 101.
                    messages.subList(messages.size() - Math.round(messages.size() / 2), messages.size()).clear();
                }
            }
        }
    }

    public String getEncodedChannel() {
        // Encodes the lowercased channel name through ChannelKeys.
        return ChannelKeys.encode(channel);
    }

    public boolean hasMessages() {
        return messages.size() > 0;
    }

    /**
     * Removes and returns the oldest message at the tail. On an empty list, get throws
     * IndexOutOfBoundsException, so callers check hasMessages first.
     */
    public synchronized SpannableString pollOldest() {
        SpannableString string = messages.get(messages.size() - 1);
        messages.remove(messages.size() - 1);
        return string;
    }

    /**
     * Unconditionally halves the list once it passes 200, dropping the older half with the same
     * rounding as addMessage; memoryLimit and historyLimit are not consulted.
     */
    public synchronized void trimMessages() {
        try {
            if (messages.size() > 200) {
                int half = Math.round(messages.size() / 2);
                messages.subList(messages.size() - half, messages.size()).clear();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Sends the current muted list to the fragment's updateMessages, and only when the list is
     * non-empty.
     */
    public void flushMutedWords() {
        if (mutedWords != null && mutedWords.size() > 0) {
            listener.updateMessages(mutedWords);
        }
    }

    public void flushHighlightWords() {
        if (highlightWords != null && highlightWords.size() > 0) {
            listener.showMessages(highlightWords);
        }
    }

    /**
     * Orders users by ascending key; any exception from the sort is swallowed, and the listener
     * still reloads history with whatever order results.
     */
    public void sortUsers() {
        try {
            Collections.sort(users, new Comparator<AuthData>() {
                @Override
                public int compare(AuthData o1, AuthData o2) {
                    return o1.key.compareTo(o2.key);
                }
            });
        } catch (Exception exception) {
        }
        if (listener != null) {
            listener.loadChannelHistory(this);
        }
    }

    public void setSmileyQ(Drawable drawable) {
        this.smileyQ = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setSmileyR(Drawable drawable) {
        this.smileyR = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setSmileyS(Drawable drawable) {
        this.smileyS = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setSmileyL(Drawable drawable) {
        this.smileyL = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setSmileyT(Drawable drawable) {
        this.smileyT = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setSmileyU(Drawable drawable) {
        this.smileyU = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setIconU(Drawable drawable) {
        this.iconU = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setIconX(Drawable drawable) {
        this.iconX = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setIconY(Drawable drawable) {
        this.iconY = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setIconV(Drawable drawable) {
        this.iconV = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setIconZ(Drawable drawable) {
        this.iconZ = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setSmileyA(Drawable drawable) {
        this.smileyA = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setIconW(Drawable drawable) {
        this.iconW = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setSmileyB(Drawable drawable) {
        this.smileyB = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setSmileyC(Drawable drawable) {
        this.smileyC = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setSmileyD(Drawable drawable) {
        this.smileyD = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setSmileyM(Drawable drawable) {
        this.smileyM = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setSmileyV(Drawable drawable) {
        this.smileyV = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setSmileyK(Drawable drawable) {
        this.smileyK = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setSmileyN(Drawable drawable) {
        this.smileyN = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setSmileyJ(Drawable drawable) {
        this.smileyJ = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setSmileyO(Drawable drawable) {
        this.smileyO = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setSmileyP(Drawable drawable) {
        this.smileyP = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public void setSmileyH(Drawable drawable) {
        this.smileyH = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Replaces both the list and the map, then builds the pattern, notifies the listener and
     * queues an autocomplete refresh, in that order.
     */
    public void setHighlightWords(List<AuthData> highlightWords, Map<String, String> highlightMap) {
        this.highlightWords = highlightWords;
        this.highlightMap = highlightMap;
        if (this.highlightWords != null && this.highlightWords.size() > 0) {
            // Alternation of all words; purely alphanumeric ones match on word boundaries
            StringBuilder pattern = new StringBuilder("(");
            for (int i = 0; i < this.highlightWords.size(); i++) {
                if (this.highlightWords.get(i) != null && this.highlightWords.get(i).code != null) {
                    // Purely alphanumeric words get \b on both sides so they match only as whole
                    // words; other words are matched anywhere. Every word is passed through
                    // Pattern.quote so regex symbols match literally.
                    if (this.highlightWords.get(i).code.matches("[A-Za-z0-9]+")) {
                        pattern.append("\\b");
                        pattern.append(Pattern.quote(this.highlightWords.get(i).code));
                        pattern.append("\\b");
                        pattern.append("|");
                    } else {
                        pattern.append(Pattern.quote(this.highlightWords.get(i).code));
                        pattern.append("|");
                    }
                }
            }
            // Drops the trailing "|" left by the loop. For codes "gg" and "a+b", the result is
            // (\b\Qgg\E\b|\Qa+b\E).
            pattern.deleteCharAt(pattern.length() - 1);
            pattern.append(")");
            highlightWordPattern = Pattern.compile(pattern.toString());
        }
        if (this.highlightWords != null && this.highlightWords.size() > 0) {
            // Hands the new list to the fragment so messages already shown can be re-rendered
            // against it.
            listener.showMessages(this.highlightWords);
        }
        // The autocomplete refresh runs on the background executor, so it may finish after this
        // method returns, and it reads the map field as it stands when the task runs.
        AppExecutors.backgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (ChatBuffer.this.highlightMap.size() > 0) {
                    listener.updateAutoComplete(ChatBuffer.this);
                }
            }
        });
    }

    /**
     * Sets the cap with the same label mapping as setHistoryLimit, then applies it right away to
     * messages already held.
     */
    public void applyHistoryLimit(String selected) {
        if (selected.equalsIgnoreCase("Small (100)")) {
            historyLimit = 100;
        } else if (selected.equalsIgnoreCase("Medium (500)")) {
            historyLimit = 500;
        } else {
            historyLimit = 0;
        }
        if (historyLimit > 0 && messages != null && messages.size() > 0) {
            // The size checks run on the calling thread, but the trim itself runs later on the
            // background executor under this instance's lock. Each call removes at most one block
            // of 50 oldest entries; later addMessage calls continue the trimming.
            if (messages.size() > historyLimit || messages.size() > memoryLimit) {
                if (messages.size() > 150 && historyLimit == 100) {
                    AppExecutors.backgroundExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Locking the buffer keeps this removal from interleaving with
                                // addMessage, pollOldest and the other synchronized list methods.
                                synchronized (ChatBuffer.this) { messages.subList(messages.size() - 50, messages.size()).clear(); }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
                if (messages.size() > 550 && historyLimit == 500) {
                    AppExecutors.backgroundExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                synchronized (ChatBuffer.this) { messages.subList(messages.size() - 50, messages.size()).clear(); }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Mirrors setHighlightWords, but errors while building or compiling the pattern are swallowed,
     * so mutedWordPattern keeps its earlier value when compilation fails.
     */
    public void setMutedWords(List<AuthData> mutedWords, Map<String, String> mutedMap) {
        this.mutedWords = mutedWords;
        this.mutedMap = mutedMap;
        try {
            if (this.mutedWords != null && this.mutedWords.size() > 0) {
                // Alternation of all words; purely alphanumeric ones match on word boundaries
                StringBuilder pattern = new StringBuilder("(");
                for (int i = 0; i < this.mutedWords.size(); i++) {
                    if (this.mutedWords.get(i) != null && this.mutedWords.get(i).code != null) {
                        // Same rule as for highlight words: alphanumeric words match only on word
                        // boundaries, and everything is quoted literally.
                        if (this.mutedWords.get(i).code.matches("[A-Za-z0-9]+")) {
                            pattern.append("\\b");
                            pattern.append(Pattern.quote(this.mutedWords.get(i).code));
                            pattern.append("\\b");
                            pattern.append("|");
                        } else {
                            pattern.append(Pattern.quote(this.mutedWords.get(i).code));
                            pattern.append("|");
                        }
                    }
                }
                pattern.deleteCharAt(pattern.length() - 1);
                pattern.append(")");
                mutedWordPattern = Pattern.compile(pattern.toString());
            }
        } catch (Exception exception) {
        }
        if (this.mutedWords != null && this.mutedWords.size() > 0) {
            // Gives the fragment the new muted list so it can update the messages it has already
            // shown.
            listener.updateMessages(this.mutedWords);
        }
        AppExecutors.backgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (ChatBuffer.this.mutedMap.size() > 0) {
                    listener.updateAutoComplete(ChatBuffer.this);
                }
            }
        });
    }

    public void setSmileyI(Drawable drawable) {
        this.smileyI = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    /**
     * Stores the given map by reference, so later changes the caller makes to that map show up
     * here.
     */
    public void setNicknames(Map<String, String> nicknameMap) {
        this.nicknames = nicknameMap;
    }

    public synchronized void clearMessages() {
        messages.clear();
    }

    /**
     * A switch from MODE_OPEN to MODE_LOCKED is accepted, but from MODE_LOCKED, calls with
     * MODE_LOCKED or any other non-open value are ignored.
     */
    public void setMode(int mode) {
        // Once locked, only a switch back to open is accepted
        if (this.mode == MODE_LOCKED && mode != MODE_OPEN) {
            return;
        }
        this.mode = mode;
    }

    public void setSmileyG(Drawable drawable) {
        this.smileyG = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }
}
