/*
 * Binds a list of channel link panels, each with an optional title, image and description, into a
 * RecyclerView, hiding any part that is empty. setItems replaces the whole list and redraws it.
 * Images load through Glide with a cache signature built from the current weekday, hour and a
 * minute-based value, so a cached copy is used only within that time window. Tapping a panel with
 * a link opens it in a browser in a new task.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.chat.ui.ChannelInfoFragment.ChannelLinkInfo;
import app.ui.theme.DisplayUtils;

import org.telnovik.R;

public class ProfilePanelAdapter
        extends RecyclerView.Adapter<ProfilePanelAdapter.ProfileViewHolder> {
    public final Context context;
    /**
     * Filled only through setItems, which copies the given list.
     */
    public final List<ChannelLinkInfo> items = new ArrayList<>();

    public ProfilePanelAdapter(final Context context) {
        this.context = context;
    }

    private ChannelLinkInfo getItem(final int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ProfileViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View newView =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.twitch_profile_panel,
                        parent, false);
        return new ProfileViewHolder(newView);
    }

    /**
     * Suppresses the lint warning about using the position argument; it is only read immediately
     * to fetch the item.
     */
    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull final ProfileViewHolder holder, final int position) {
        final ChannelLinkInfo item = getItem(position);
        if (!TextUtils.isEmpty(item.title)) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(item.title);
        } else {
            holder.title.setVisibility(View.GONE);
        }
        // sig is 30 for minutes 1 to 20 (60 / 20 = 3 > 2) and 60 for 21 to 59 (60 / 21 = 2); at
        // minute 0 the division throws, the catch keeps 60.
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        int sig = 60;
        try {
            if(60/minute > 2)
            {
                sig = 30;
            }
            else
            {
                sig = 60;
            }
        } catch(Exception e) {

        }

        if (!TextUtils.isEmpty(item.image)) {
            holder.image.setVisibility(View.VISIBLE);
                // Image requests are capped at a 320 dp square, converted to pixels.
                int size = DisplayUtils.toPx(context, 320);
                // The signature changes with the day, hour and sig, so the cached image is refreshed over time
                Glide.with(context).load(item.image).apply(RequestOptions.noTransformation()).
                        format(DecodeFormat.PREFER_RGB_565)
                        .apply(new RequestOptions().override(size, size).
                                skipMemoryCache(true).format(DecodeFormat.PREFER_RGB_565).
                        signature(new ObjectKey("" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + ""
                                + "" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "" + sig))).into(holder.image);

        } else {
            // Clears any Glide request on the item view before the image slot is hidden.
            Glide.with(context).clear(holder.itemView);
            holder.image.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(item.description)) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(item.description);
        } else {
            holder.description.setVisibility(View.GONE);
        }
        
        // Colours are set on every bind, so recycled views always show white text and links.
        holder.title.setTextColor(context.getResources().getColor(R.color.white));
        holder.description.setTextColor(context.getResources().getColor(R.color.white));
        holder.description.setLinkTextColor(context.getResources().getColor(R.color.white));
        
    }


    /**
     * Replaces every item and redraws the whole list; there are no per-item change notifications.
     */
    public void setItems(final List<ChannelLinkInfo> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public class ProfileViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView title;
        public final TextView description;

        public ProfileViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder being removed or awaiting layout has no position, so the tap is
                    // ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    final ChannelLinkInfo item = ProfilePanelAdapter.this.getItem(getAdapterPosition());
                    if (item != null && item.link != null) {
                      String link = item.link;
                        if(link != null && !link.contains("http")) {
                            link = "http://" + link;
                        }
                        final Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(link));
                        // Needed because the context may not be an Activity; starting an activity
                        // from any other context requires a new task.
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Failures such as no app handling the intent are swallowed, so the tap
                        // does nothing.
                        try {
                            ProfilePanelAdapter.this.context.startActivity(browserIntent);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }
}
