/*
 * Drives a RecyclerView list of channels (EmoteInfo items held in channels), showing each as a
 * name with a switch in normal mode or with a delete icon in edit mode. onBindViewHolder shows
 * what a channel already knows. When its display name, icon or key is missing, it starts
 * HttpRequests.fetchUsers with ChannelLookupCallback or ChannelNameCallback, whose runnables write
 * results back into the same EmoteInfo and holder, so later binds take the complete path. Switch
 * toggles and name taps become joinChannel, leaveChannel and closeDrawer calls on the
 * FragmentListener, while edit-mode taps go to MainActivity.removeChannelAt.
 */
package app.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import app.net.api.HttpRequests;
import app.chat.emoticon.EmoteInfo;
import app.scroll.FragmentListener;
import app.ui.theme.ChannelKeys;
import app.ui.theme.DisplayUtils;

import java.util.ArrayList;

import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;

/*
 * Adapter for the channel list in the drawer; view type 1 is used in edit mode.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {
    /**
     * Receives join, leave and closeDrawer calls from this adapter and from the callback classes,
     * which reach it through adapter.controller.
     */
    public FragmentListener controller;
    /**
     * Decides the view type of every row; change it only through enableEditMode or
     * disableEditMode, which rebind the whole list.
     */
    public boolean editMode;
    // Set while binding so the switch listener ignores programmatic changes
    public boolean ignoreCheckChanges;
    /**
     * Read by position during binding, in the switch listener and in getChannelName; removeChannel
     * keeps it in step with the displayed rows.
     */
    public ArrayList<EmoteInfo> channels = new ArrayList<>(10);
    /**
     * Used for resources, dp conversion, requests and row removal; the lookup runnables check it
     * for null and isDestroyed before starting Glide loads.
     */
    public MainActivity activity;

    public ChannelAdapter(MainActivity activity, FragmentListener controller) {
        this.activity = activity;
        this.controller = controller;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * notifyDataSetChanged is needed here and in disableEditMode because every row's view type
     * changes at once.
     */
    public void enableEditMode() {
        editMode = true;
        notifyDataSetChanged();
    }

    public void disableEditMode() {
        editMode = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (!editMode) return 0;
        else return 1;
    }

    /**
     * Binds in one of four ways: normal and complete, normal and missing data (full lookup), edit
     * mode with a display name, and edit mode without one (name-only lookup).
     */
    @Override
    public void onBindViewHolder(@NonNull final ChannelViewHolder holder, final int position) {
        final EmoteInfo channel = channels.get(position);

        if (getItemViewType(position) == 0) {
            // A channel counts as complete only when id, icon and url are all set; otherwise the
            // row shows the raw title and starts a lookup whose callbacks fill those fields in.
            if ((channel.id == null)
                    || (channel.icon == null)
                    || (channel.url == null)) {
                // Raising ignoreCheckChanges around setChecked keeps the switch listener from
                // reading the restored state as a user toggle, which would call joinChannel or
                // leaveChannel on every bind.
                ignoreCheckChanges = true;
                holder.switchView.setChecked(channels.get(position).enabled);
                ignoreCheckChanges = false;
                holder.nameView.setText(channel.title);
                // Drops any listener left from an earlier bind of this recycled holder; the
                // lookup's posted runnables install a new one once a result or failure arrives.
                holder.nameView.setOnClickListener(null);

                if (channel.title != null) {
                    // '#' characters are stripped before the lookup, so a title of "#music"
                    // queries "music".
                    HttpRequests.fetchUsers(
                            channel.title.replace("#", ""),
                            new ChannelLookupCallback(this, channel, holder),
                            activity
                    );
                }
            } else {
                ignoreCheckChanges = true;
                holder.switchView.setChecked(channels.get(position).enabled);
                ignoreCheckChanges = false;

                // Skips resetting the text and listener when the row already shows this id,
                // ignoring case, so a rebind of an unchanged row keeps its existing listener.
                if (!holder.nameView.getText().toString().equalsIgnoreCase(channel.id)) {
                    holder.nameView.setText(channel.id);
                    holder.nameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (channel.url != null) {
                                // The key built from url, the name returned by the lookup, takes
                                // precedence over the title.
                                controller.joinChannel(ChannelKeys.keyOf(channel.url), true);
                                controller.closeDrawer();
                            } else {
                                controller.joinChannel(ChannelKeys.keyOf(channel.title), true);
                                controller.closeDrawer();
                            }
                        }
                    });
                }

                // icon already carries bounds set by the Glide target that loaded it, which
                // setCompoundDrawables needs in order to draw it.
                holder.nameView.setCompoundDrawables(
                        channel.icon,
                        null,
                        null,
                        null
                );
            }
        } else {
            // In edit mode the switch is hidden and tapping the name removes the row.
            holder.switchView.setVisibility(View.GONE);
            if (channel.id != null) {
                holder.nameView.setText(channel.id);
                holder.nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // position is the value captured when the row was bound; any exception
                            // from removeChannelAt is discarded on this path.
                            activity.removeChannelAt(holder, 0, position);
                        } catch (Exception ignored) {

                        }
                    }
                });

                // Bounds must be set because setCompoundDrawables draws with the drawable's
                // existing bounds rather than its intrinsic size.
                int dp32 = DisplayUtils.dpToPx(activity, 32);
                Drawable icon = activity.getResources().getDrawable(R.drawable.ic_delete_white_36dp);
                icon.setBounds(0, 0, dp32, dp32);

                holder.nameView.setCompoundDrawables(icon, null, null ,null);
            } else {
                // Only the display name is looked up here; ChannelNameCallback and SetNameRunnable
                // set url and id but not icon, so the row keeps the delete icon.
                if (channel.title != null) {
                    HttpRequests.fetchUsers(
                            channel.title.replace("#", ""),
                            new ChannelNameCallback(this, channel, holder),
                            activity
                    );
                }

                int dp32 = DisplayUtils.dpToPx(activity, 32);
                Drawable icon = activity.getResources().getDrawable(R.drawable.ic_delete_white_36dp);
                icon.setBounds(0, 0, dp32, dp32);

                holder.nameView.setCompoundDrawables(icon, null, null ,null);

                holder.nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.removeChannelAt(holder, 0, position);
                    }
                });
            }
        }
    }

    /**
     * Linear, case-insensitive scan over titles, so "#Foo" matches "#foo"; every channel in the
     * list must have a non-null title.
     */
    public boolean hasChannel(String channel) {
        for (int i = 0; i < getChannels().size(); i++) {
            if (getChannels().get(i).title.equalsIgnoreCase(channel)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Positions at or past the end are skipped by the size check. A negative position passes it,
     * and the IndexOutOfBoundsException from remove is caught, leaving the list and view
     * unchanged. With 3 channels, position 3 returns at once, while position 1 removes the second
     * row and animates its removal.
     */
    public void removeChannel(int position) {
        if (channels.size() > position) {
            try {
                channels.remove(position);
                notifyItemRemoved(position);
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
    }

    public ArrayList<EmoteInfo> getChannels() {
        return channels;
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // All three cases inflate drawer_channel_item, so the view type only separates the
        // recycling pools.
        switch(viewType) {
            case 0:
                View regularView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.drawer_channel_item, parent, false);
                return new ChannelViewHolder(regularView);

            case 1:
                View listView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.drawer_channel_item, parent, false);
                return new ChannelViewHolder(listView);

            default:
                View defaultView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.drawer_channel_item, parent, false);

                return new ChannelViewHolder(defaultView);
        }
    }

    /**
     * Inner rather than static so its switch listener can read the adapter's channels, controller
     * and ignoreCheckChanges.
     */
    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final SwitchCompat switchView;
        public final ConstraintLayout foregroundView;

        public ChannelViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.channelName);
            switchView = v.findViewById(R.id.switchCompat);

            // When MainActivity.tintSwitches is set, the thumb is tinted white and the track
            // white_30_percent in both the checked and unchecked states, so the switch colour does
            // not change with its state.
            if (MainActivity.tintSwitches) {
                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_checked},  // checked
                };

                int[] tint = new int[]{
                        activity.getResources().getColor(R.color.white_30_percent),
                        activity.getResources().getColor(R.color.white_30_percent),
                };

                int[] colorThumb = new int[]{
                        Color.WHITE,
                        Color.WHITE
                };

                androidx.core.graphics.drawable.DrawableCompat.setTintList(androidx.core.graphics.drawable.DrawableCompat.wrap(switchView.getThumbDrawable()), new ColorStateList(states, colorThumb));
                androidx.core.graphics.drawable.DrawableCompat.setTintList(androidx.core.graphics.drawable.DrawableCompat.wrap(switchView.getTrackDrawable()), new ColorStateList(states, tint));
            }

            // Installed once per holder, so it looks up the channel through getLayoutPosition at
            // toggle time instead of capturing one.
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    EmoteInfo current = channels.get(getLayoutPosition());
                    if (current == null) return;

                    // Returns before any join or leave while a bind is restoring the switch state.
                    if (ignoreCheckChanges) return;
                    if (isChecked) {
                        // As with name taps, the url key wins. Without one, the key comes from the
                        // text on screen, which is the title or the display name depending on how
                        // far the lookup has got.
                        if (current.url != null) {
                            controller.joinChannel(ChannelKeys.keyOf(current.url), true);
                        } else {
                            controller.joinChannel(ChannelKeys.keyOf(nameView.getText().toString()), true);
                        }
                    } else {
                        if (current.url != null) {
                            controller.leaveChannel(ChannelKeys.keyOf(current.url));
                        } else {
                            controller.leaveChannel(ChannelKeys.keyOf(nameView.getText().toString()));
                        }
                    }
                }
            });

            foregroundView = v.findViewById(R.id.view_foreground);
        }
    }

    /**
     * Returns null for a negative position; otherwise the position must be below the list size,
     * and the result is null when that channel has no title.
     */
    public String getChannelName(int position) {
        if (position >= 0 && channels.get(position) != null) {
            return channels.get(position).title;
        } else {
            return null;
        }
    }
}
