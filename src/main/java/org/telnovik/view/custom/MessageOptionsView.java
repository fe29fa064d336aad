/*
 * A vertical popup for acting on a chat user from one message. It shows the message text with
 * clickable web links, then either a draggable list of user options or a checkbox screen for
 * picking which options that list shows. buildLayout rebuilds every child from the current fields
 * and AppSettings. The hide/unhide button and the OK button both change state and then call
 * buildLayout again. setUserName has to run before setCommand, because each command string embeds
 * userName. getSortOrder reads the current list order back out of the adapter so that it can be
 * stored.
 */
package org.telnovik.view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.util.Pair;
import androidx.core.widget.CompoundButtonCompat;

import java.util.ArrayList;

import app.chat.emoticon.AppSettings;
import app.ui.reorder.MessageOptionsAdapter;

import org.telnovik.R;
import org.telnovik.view.custom.dragviews.DragListView;

/**
 * All state is held in public fields, so code outside this view can read the chosen command, the
 * selection and the list directly.
 */
public class MessageOptionsView extends LinearLayout {

    /**
     * Created fresh on every buildLayout, even in check mode, so getSortOrder always has a list to
     * read after a build. It stays null when the view comes from either AttributeSet constructor.
     */
    public DragListView optionList;
    /**
     * When false, buildLayout drops codes 13 to 17 from the draggable list; the checkbox screen
     * still offers every code.
     */
    public boolean moderator = false;
    /**
     * Kept apart from messageView so the text survives rebuilds and can be set before the first
     * layout exists.
     */
    public CharSequence pendingText;
    public TextView messageView;
    /**
     * Holds the result of setCommand; it is null for any code outside 10 to 17.
     */
    public String command;
    /**
     * True only during the build that follows a hide/unhide click, because buildLayout resets it
     * to false at its end.
     */
    public boolean checkMode = false;
    /**
     * Option codes as two-character strings, in the order their boxes were checked.
     */
    public ArrayList<String> selected = new ArrayList<String>();
    public String userName;
    /**
     * Set only by the first constructor, which is the only one that builds children.
     */
    public Context hostContext;
    public boolean loggedIn = false;

    /**
     * moderator and loggedIn are assigned before buildLayout because the build reads both.
     */
    public MessageOptionsView(Context context, boolean mod, boolean loggedIn) {
        super(context);

        moderator = mod;
        this.loggedIn = loggedIn;
        this.hostContext = context;
        buildLayout();
    }

    /**
     * Both XML constructors leave hostContext null and add no children; nothing is shown until a
     * build happens.
     */
    public MessageOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String getCommand() {
        return command;
    }

    /**
     * Appends each item id as decimal text with no separator. The result splits back correctly
     * only when every id has two digits, as buildLayout's split(order, 2) expects: ids 11, 10, 16
     * give "111016". Any exception, such as a missing list or adapter, ends the loop and returns
     * whatever was built so far, often "".
     */
    public String getSortOrder() {
        StringBuilder orderBuilder = new StringBuilder();
        try {
            for (int i = 0; i < optionList.getAdapter().getItemCount(); i++) {
                orderBuilder.append(String.valueOf(optionList.getAdapter().getItemIdAt(i)));
            }
        } catch (Exception e) {
            // an unset adapter leaves the order empty
        }
        return orderBuilder.toString();
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Maps an option code to chat text built from userName, so setUserName must come first. Code
     * 14 (purge) becomes a timeout with argument 1, and 15 a plain timeout. A null tag throws
     * NullPointerException on unboxing. toInt throws for values outside the int range, and every
     * other code leaves command null.
     */
    public void setCommand(Long tag) {
        switch (toInt(tag)) {
            case 10:
                command = "@" + userName + " ";
                break;
            case 11:
                command = "/w " + userName + " ";
                break;
            case 12:
                command = "block";
                break;
            case 13:
                command = "!permit " + userName;
                break;
            case 15:
                command = "/timeout " + userName;
                break;
            case 14:
                command = "/timeout " + userName + " 1";
                break;
            case 16:
                command = "/ban " + userName;
                break;
            case 17:
                command = "/unban " + userName;
                break;
            default:
                command = null;
                break;
        }
    }

    /**
     * Before the first build messageView is null, so the text is only stored; buildLayout applies
     * it later.
     */
    public void setText(CharSequence text) {
        pendingText = text;
        if (messageView != null) {
            messageView.setText(text);
        }
    }

    /**
     * Every occurrence of the whisper marker is removed, so "PRIVATE WHISPER..bob" becomes "bob".
     * A name containing "PRIVATE" without the full marker is kept unchanged. A null name throws
     * NullPointerException.
     */
    public void setUserName(String username) {
        if (username.contains("PRIVATE")) {
            userName = username.replace("PRIVATE WHISPER..", "");
        } else {
            userName = username;
        }
    }

    /**
     * Cuts src into pieces of len characters, and the last piece takes whatever remains. For
     * example "1011161" with len 2 gives ceil(7 / 2) = 4 pieces: "10", "11", "16", "1". src must
     * be non-empty and len positive; buildLayout only passes a non-empty order.
     */
    public String[] split(String src, int len) {
        String[] result = new String[(int) Math.ceil((double) src.length() / len)];
        for (int i = 0; i < result.length - 1; i++)
            result[i] = src.substring(i * len, (i * len) + len);
        result[result.length - 1] = src.substring((result.length - 1) * len);
        return result;
    }

    /**
     * Narrows only when no bits would be lost, so an out-of-range tag fails loudly instead of
     * wrapping into a different option code.
     */
    public static int toInt(long value) {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }

    /**
     * Removing all children first lets repeated calls replace the screen instead of stacking a
     * second copy below the first.
     */
    private void buildLayout() {
        removeAllViews();
        setOrientation(LinearLayout.VERTICAL);
        // The login prompt goes above the message, and only when the user is not logged in.
        if (!loggedIn) {
            TextView loginView = new TextView(hostContext);
            loginView.setTextSize(16);
            loginView.setText(R.string.please_login_before);
            loginView.setPadding(0, 5, 25, 25);
            loginView.setTypeface(null, Typeface.BOLD);
            loginView.setTextColor(hostContext.getResources().getColor(R.color.white));
            addView(loginView);
        }
        messageView = new TextView(hostContext);

        messageView.setTextSize(16);
        messageView.setAutoLinkMask(Linkify.WEB_URLS);
        messageView.setLinksClickable(true);

        // messageView is a new TextView on each build, so the stored text has to be applied to it
        // again.
        if (pendingText != null) {
            messageView.setText(pendingText);
        }
        messageView.setLinkTextColor(0xff729fcf);
        messageView.setTextIsSelectable(true);

        messageView.setTextColor(hostContext.getResources().getColor(R.color.white));

        addView(messageView);


        // Items follow the stored order (getSortOrder's two-digit codes) when there is one, else the
        // stored shown options. Codes the switch does not handle are dropped.
        final ArrayList<Pair<Integer, String>> mItemArray = new ArrayList<>();
        // An empty or null stored order means the user last chose options through the checkbox
        // screen, whose OK button clears the order.
        String order = AppSettings.getInstance(hostContext).getOrderedOptions();

        // option codes: 10 mentions, 11 whisper, 12 block, 13 permit, 14 purge, 15 timeout, 16 ban, 17 unban
        for (String code : order != null && order.length() > 0 ? split(order, 2) : AppSettings.getInstance(hostContext).getShownOptions().toArray(new String[0])) {
            // Each code is parsed as an integer, so a non-numeric code throws
            // NumberFormatException and aborts the build. Example: the order "161110" gives 16, 11
            // and 10; for a non-moderator, 16 is dropped and the list shows whisper, then
            // mentions.
            switch (Integer.valueOf(code)) {
                case 10:
                    mItemArray.add(new Pair<>(10, hostContext.getResources().getString(R.string.mentions)));
                    break;
                case 11:
                    mItemArray.add(new Pair<>(11, hostContext.getResources().getString(R.string.user_options_whisper)));
                    break;
                case 13:
                    if (moderator) {
                        mItemArray.add(new Pair<>(13, hostContext.getResources().getString(R.string.user_options_permit)));
                    }
                    break;
                case 12:
                    mItemArray.add(new Pair<>(12, hostContext.getResources().getString(R.string.block)));
                    break;
                case 14:
                    if (moderator) {
                        mItemArray.add(new Pair<>(14, hostContext.getResources().getString(R.string.user_options_purge)));
                    }
                    break;
                case 15:
                    if (moderator) {
                        mItemArray.add(new Pair<>(15, hostContext.getResources().getString(R.string.user_options_timeout)));
                    }
                    break;
                case 16:
                    if (moderator) {
                        mItemArray.add(new Pair<>(16, hostContext.getResources().getString(R.string.user_options_ban)));
                    }
                    break;
                case 17:
                    if (moderator) {
                        mItemArray.add(new Pair<>(17, hostContext.getResources().getString(R.string.user_options_unban)));
                    }
                    break;

            }
        }

        // Fills the remaining height through weight 1, with the scroll setting applied before the
        // adapter is attached.
        optionList = new DragListView(hostContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        optionList.setLayoutParams(layoutParams);
        optionList.setScrollingEnabled(true);
        optionList.setLayoutManager(new FixedLinearLayoutManager(hostContext));
        optionList.setAdapter(new MessageOptionsAdapter(mItemArray, true, this), false);
        // The list is added to the view only outside check mode, although it and its adapter exist
        // either way.
        if (!checkMode) {
            addView(optionList);
        }
        // The check screen lists every option as an unchecked box, whatever the user's moderator
        // status. The boxes run mentions, permit, purge, timeout, block, ban, unban, whisper,
        // followed by OK.
        if (checkMode) {
            final ScrollView optionScroller = new ScrollView(hostContext);
            optionScroller.setVisibility(View.VISIBLE);
            addView(optionScroller);
            final LinearLayout checkOptionContainer = new LinearLayout(hostContext);
            checkOptionContainer.setVisibility(View.VISIBLE);
            checkOptionContainer.setOrientation(LinearLayout.VERTICAL);
            optionScroller.addView(checkOptionContainer);
            final CheckBox mentions = new CheckBox(hostContext);
            mentions.setText(R.string.mentions);
            mentions.setTextSize(18);
            mentions.setPadding(30, 30, 30, 30);
            mentions.setVisibility(VISIBLE);
            mentions.setChecked(false);
            // Both states map to white, so a box's tint is the same whether it is checked or
            // unchecked.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{}
            };
            int[] colors = new int[]{
                    hostContext.getResources().getColor(R.color.white),
                    hostContext.getResources().getColor(R.color.white)
            };
            mentions.setTextColor(hostContext.getResources().getColor(R.color.white));
            CompoundButtonCompat.setButtonTintList(mentions, new ColorStateList(states, colors));
            checkOptionContainer.addView(mentions);
            final CheckBox permit = new CheckBox(hostContext);
            permit.setText(R.string.user_options_permit);
            permit.setTextSize(18);
            checkOptionContainer.addView(permit);
            permit.setPadding(30, 30, 30, 30);
            permit.setVisibility(VISIBLE);
            permit.setChecked(false);
            permit.setTextColor(hostContext.getResources().getColor(R.color.white));
            CompoundButtonCompat.setButtonTintList(permit, new ColorStateList(states, colors));
            final CheckBox purge = new CheckBox(hostContext);
            purge.setText(R.string.user_options_purge);
            purge.setTextSize(18);
            checkOptionContainer.addView(purge);
            purge.setPadding(30, 30, 30, 30);
            purge.setVisibility(VISIBLE);
            purge.setChecked(false);
            purge.setTextColor(hostContext.getResources().getColor(R.color.white));
            CompoundButtonCompat.setButtonTintList(purge, new ColorStateList(states, colors));
            final CheckBox timeout = new CheckBox(hostContext);
            timeout.setText(R.string.user_options_timeout);
            timeout.setTextSize(18);
            checkOptionContainer.addView(timeout);
            timeout.setPadding(30, 30, 30, 30);
            timeout.setVisibility(VISIBLE);
            timeout.setChecked(false);
            timeout.setTextColor(hostContext.getResources().getColor(R.color.white));
            CompoundButtonCompat.setButtonTintList(timeout, new ColorStateList(states, colors));
            final CheckBox block = new CheckBox(hostContext);
            block.setText(R.string.block);
            block.setTextSize(18);
            checkOptionContainer.addView(block);
            block.setPadding(30, 30, 30, 30);
            block.setVisibility(VISIBLE);
            block.setChecked(false);
            block.setTextColor(hostContext.getResources().getColor(R.color.white));
            CompoundButtonCompat.setButtonTintList(block, new ColorStateList(states, colors));
            final CheckBox ban = new CheckBox(hostContext);
            ban.setText(R.string.user_options_ban);
            ban.setTextSize(18);
            checkOptionContainer.addView(ban);
            ban.setPadding(30, 30, 30, 30);
            ban.setVisibility(VISIBLE);
            ban.setChecked(false);
            ban.setTextColor(hostContext.getResources().getColor(R.color.white));
            CompoundButtonCompat.setButtonTintList(ban, new ColorStateList(states, colors));
            final CheckBox unban = new CheckBox(hostContext);
            unban.setText(R.string.user_options_unban);
            unban.setTextSize(18);
            checkOptionContainer.addView(unban);
            unban.setPadding(30, 30, 30, 30);
            unban.setVisibility(VISIBLE);
            unban.setChecked(false);
            unban.setTextColor(hostContext.getResources().getColor(R.color.white));
            CompoundButtonCompat.setButtonTintList(unban, new ColorStateList(states, colors));
            final CheckBox whisper = new CheckBox(hostContext);
            whisper.setText(R.string.user_options_whisper);
            whisper.setTextSize(18);
            checkOptionContainer.addView(whisper);
            whisper.setPadding(30, 30, 30, 30);
            whisper.setVisibility(VISIBLE);
            whisper.setChecked(false);
            whisper.setTextColor(hostContext.getResources().getColor(R.color.white));
            CompoundButtonCompat.setButtonTintList(whisper, new ColorStateList(states, colors));
            // A code is added only when a box becomes checked, and removed when it is unchecked.
            // The list grows in the order boxes are checked and is emptied after OK.
            mentions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    selected.remove("10");
                    if (b) {
                        selected.add("10");
                    }
                }
            });
            whisper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    selected.remove("11");
                    if (b) {
                        selected.add("11");
                    }
                }
            });
            block.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    selected.remove("12");
                    if (b) {
                        selected.add("12");
                    }
                }
            });
            permit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    selected.remove("13");
                    if (b) {
                        selected.add("13");
                    }
                }
            });
            purge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    selected.remove("14");
                    if (b) {
                        selected.add("14");
                    }
                }
            });
            timeout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    selected.remove("15");
                    if (b) {
                        selected.add("15");
                    }
                }
            });
            ban.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    selected.remove("16");
                    if (b) {
                        selected.add("16");
                    }
                }
            });
            unban.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    selected.remove("17");
                    if (b) {
                        selected.add("17");
                    }
                }
            });
            // OK stores the picked codes as the shown options and rebuilds. checkMode is already
            // false by then, so the list comes back. Checking timeout and then mentions shows
            // timeout first, then mentions, for a moderator.
            Button okBtn = new AppCompatButton(hostContext);
            okBtn.setText(getContext().getResources().getString(R.string.show));
            okBtn.setBackgroundColor(AppSettings.getInstance(getContext()).getThemeColor());
            okBtn.setTextColor(getContext().getResources().getColor(android.R.color.white));
            okBtn.setGravity(Gravity.CENTER);
            checkOptionContainer.addView(okBtn);
            okBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The order has to be cleared, because a non-empty stored order takes
                    // precedence over the shown options in the build above.
                    AppSettings.getInstance(hostContext).storeOrderedOptions("");
                    AppSettings.getInstance(hostContext).setShownOptions(selected);
                    // The list is emptied so the next check screen starts with no codes, matching
                    // its unchecked boxes.
                    selected.clear();
                    buildLayout();
                }
            });
        }
        // The hide/unhide button exists only in list mode; the check screen offers OK instead.
        if (!checkMode) {
            Button modBtn = new AppCompatButton(hostContext);
            modBtn.setText(getContext().getResources().getString(R.string.hide_unhide));
            modBtn.setBackgroundColor(AppSettings.getInstance(getContext()).getThemeColor());
            modBtn.setTextColor(getContext().getResources().getColor(android.R.color.white));
            modBtn.setGravity(Gravity.CENTER);
            addView(modBtn);
            modBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // checkMode is false whenever a build finishes, so in practice this sets it to
                    // true, and the rebuild shows the checkbox screen.
                    if (checkMode) {
                        checkMode = false;
                    } else {
                        checkMode = true;
                    }
                    buildLayout();
                }
            });
        }
        // Resetting here makes any later build show the list unless the hide/unhide button sets
        // the flag again, which includes the build triggered by OK.
        checkMode = false;
    }
}
