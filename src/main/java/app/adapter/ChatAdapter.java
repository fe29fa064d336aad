/*
 * Shows chat lines in a RecyclerView, each a styled SpannableString that may carry image spans for
 * emotes. Messages are appended through addMessages and bound into one TextView per row. When
 * MainActivity.animateEmotes is set, each GIF emote's redraw callback is pointed at the bound
 * holder's DrawableCallbackList so the text view repaints as frames change. Static MainActivity
 * settings for text size, animation and theme are read when a holder is built, and the text size
 * is read again on every bind.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;

import app.chat.emoticon.AppSettings;
import app.ui.drawable.DrawableCallbackList;
import app.ui.drawable.SpannableFactory;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {

    /**
     * Public and mutable; getItemCount still guards against it being set to null.
     */
    public List<SpannableString> messages;
    public final Context context;

    public class ChatViewHolder extends RecyclerView.ViewHolder {

        public final TextView messageView;
        public final DrawableCallbackList spanHelper;
        /**
         * Set from getAdapterPosition on each bind, so it can be RecyclerView.NO_POSITION if the
         * holder is detached at that moment.
         */
        public int position;

        @SuppressLint("ClickableViewAccessibility")
        public ChatViewHolder(View view) {
            super(view);
            messageView = view.findViewById(R.id.text);
            spanHelper = new DrawableCallbackList();
            messageView.setSpannableFactory(new SpannableFactory());
            messageView.setAutoLinkMask(Linkify.WEB_URLS);
            messageView.setLinksClickable(true);
            messageView.setLinkTextColor(-9265201);
            messageView.setTextSize(MainActivity.chatTextSize);
            // Selectable text and animated emotes exclude each other: text is made selectable only
            // when emotes don't animate, otherwise the view is only focusable and clickable.
            if (!MainActivity.animateEmotes) {
                messageView.setTextIsSelectable(true);
            } else {
                messageView.setFocusableInTouchMode(true);
                messageView.setClickable(true);
            }

            // Uses dark text if either the stored setting or MainActivity.amoledTheme is set.
            int textColor = AppSettings.getInstance(context).isUseDarkTheme() ? R.color.dark_theme_text_color : MainActivity.amoledTheme ? R.color.dark_theme_text_color : R.color.light_theme_text_color;
            // The color is resolved once per holder, so a theme change reaches only holders
            // created afterwards.
            messageView.setTextColor(context.getResources().getColor(textColor));
        }
    }

    public ChatAdapter(Context context) {

        this.context = context;
        // Stable IDs come from getItemId, which returns the position itself.
        setHasStableIds(true);
        messages = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    public void addMessages(ArrayList<SpannableString> spans) {
        if (spans != null) {
            messages.addAll(spans);
        }
        // Notifies even when spans is null, forcing a full rebind of every row.
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.chat_message, parent, false);
        return new ChatViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        holder.position = holder.getAdapterPosition();
        SpannableString message = null;
        // A position past the end of the list leaves message null, so nothing is set and the
        // holder keeps the text it showed before.
        try {
            message = messages.get(position);
        } catch (IndexOutOfBoundsException ignored) {
        }

        if (message != null) {
            if (MainActivity.animateEmotes) {
                // Route animated emote redraws through the holder's callback list
                holder.spanHelper.clear();
                for (ImageSpan span : message.getSpans(0, message.length(), ImageSpan.class)) {

                    if (span.getDrawable() instanceof GifDrawable) {
                        // A Drawable keeps a single callback, so a GIF shared by several rows
                        // repaints only the holder that bound it last.
                        span.getDrawable().setCallback(null);
                        span.getDrawable().setCallback(holder.spanHelper);
                        ((GifDrawable) span.getDrawable()).start();
                    }
                }
                holder.spanHelper.addCallback(holder.messageView);
            }

            // Re-applies the size on bind so a changed chat text size also reaches recycled
            // holders.
            if (holder.messageView.getTextSize() != MainActivity.chatTextSize)
                holder.messageView.setTextSize(MainActivity.chatTextSize);
            holder.messageView.setText(message, TextView.BufferType.SPANNABLE);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
