/*
 * Binds a RecyclerView list of cards that show either live streams or followed users, chosen by
 * the followsMode flag. Callers fill the public lists through the add, append, prepend and clear
 * methods, and should call updateImageSize before holders are created so each card's preview gets
 * a 16:9 size. Binding loads images with Glide, derives an uptime label and shortened viewer and
 * follower counts, and reads the shared followed-channel set and login flag on MainActivity.
 * Tapping a card dismisses the optional dialog and reports an "open_channel" event to the tracker,
 * while tapping the heart sends a follow or unfollow HTTP request and updates that shared set on
 * the main thread.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import executor.AppExecutors;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

import app.chat.emoticon.AppSettings;
import app.net.api.HttpRequests;
import app.scroll.FragmentListener;
import app.ui.theme.DisplayUtils;
import app.ui.theme.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONObject;
import org.telnovik.R;
import org.telnovik.gson.Follows;
import org.telnovik.gson.Stream;
import org.telnovik.gson.User;
import org.telnovik.view.activity.MainActivity;

public class StreamListAdapter extends RecyclerView.Adapter<StreamListAdapter.StreamViewHolder> {

    /**
     * Backing data when followsMode is false; indexed by adapter position in binding and in both
     * click handlers.
     */
    public List<Stream> streams;
    /**
     * Backing data when followsMode is true; getItemCount returns its size instead of the stream
     * list's.
     */
    public List<Follows> follows;
    /**
     * Optional dialog hosting the list; when non-null, holders get the theme-colored title and
     * extra padding, and item clicks dismiss it first.
     */
    public AppCompatDialogFragment listener;
    public FragmentListener tracker;
    public boolean followsMode;
    public final Context context;
    /**
     * Overwritten on every bind with the bound holder's adapter position.
     */
    public int position;

    /**
     * Preview size in pixels, set by updateImageSize; each holder copies these into its layout
     * params once, in its constructor.
     */
    public int imageWidth;
    public int imageHeight;

    public class StreamViewHolder extends RecyclerView.ViewHolder {

        public final TextView title;
        public final ImageView previewImage;
        public final ImageView profileIcon;
        public final ImageView followIcon;
        public final TextView infoText;
        public final TextView uptimeText;
        public final ImageView liveImage;
        public final RelativeLayout profileBackground;
        public final ConstraintLayout constraintLayout;

        public StreamViewHolder(View itemView) {
            super(itemView);
            constraintLayout = itemView.findViewById(R.id.constraint_layout);
            title = itemView.findViewById(R.id.stream_title);
            previewImage = itemView.findViewById(R.id.main_stream_preview);
            profileIcon = itemView.findViewById(R.id.profile_icon);
            followIcon = itemView.findViewById(R.id.follow_icon);
            infoText = itemView.findViewById(R.id.stream_info);
            uptimeText = itemView.findViewById(R.id.uptime_text);
            liveImage = itemView.findViewById(R.id.live_image);
            profileBackground = itemView.findViewById(R.id.profile_background);

            // Dialog-hosted lists get a theme-colored title strip and 5dp side and 10dp top
            // padding around the card.
            if(listener != null){
                title.setBackgroundColor(AppSettings.getInstance(context).getThemeColor());
                constraintLayout.setPadding(DisplayUtils.dpToPx(context, 5), DisplayUtils.dpToPx(context, 10), DisplayUtils.dpToPx(context, 5), 0);
                infoText.setPadding(DisplayUtils.dpToPx(context, 5), DisplayUtils.dpToPx(context, 5), DisplayUtils.dpToPx(context, 5), DisplayUtils.dpToPx(context, 5));
            }

            // Later updateImageSize calls do not resize holders that already exist, since the size
            // is applied only here.
            previewImage.getLayoutParams().height = imageHeight;
            previewImage.getLayoutParams().width = imageWidth;

            // Circular theme-colored backdrop sized from the icon's layout params, shown behind
            // the circle-cropped logo.
            ShapeDrawable oval = new ShapeDrawable(new OvalShape());
            oval.setIntrinsicHeight(profileIcon.getLayoutParams().height);
            oval.setIntrinsicWidth(profileIcon.getLayoutParams().width);
            oval.getPaint().setColor(AppSettings.getInstance(context).getThemeColor());
            oval.setBounds(new Rect(0, 0, profileIcon.getLayoutParams().width, profileIcon.getLayoutParams().height));
            profileIcon.setBackground(oval);

            int cornerRadius = DisplayUtils.dpToPx(context, 5);
            // GradientDrawable radii run top-left, top-right, bottom-right, bottom-left as x,y
            // pairs, so this rounds only the top corners; infoShape below rounds only the bottom
            // ones, making the two pieces read as one card.
            float[] radii = new float[] {cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};
            GradientDrawable shape =  new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadii(radii);
            shape.setColor(AppSettings.getInstance(context).getThemeColor());
            profileBackground.setBackground(shape);

            GradientDrawable infoShape =  new GradientDrawable();
            infoShape.setShape(GradientDrawable.RECTANGLE);
            infoShape.setCornerRadii(new float[] {0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
            infoShape.setColor(context.getResources().getColor(R.color.mchat_black));
            infoText.setBackground(infoShape);

            followIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Captures the stream at click time; the user id lookup and follow request
                    // then run in callbacks that use this reference.
                    final Stream stream = streams.get(checkPosition(getAdapterPosition()));
                    HttpRequests.fetchUserId(AppSettings.getInstance(context).getUserName(), new HttpRequests.ResponseCallback() {
                        @Override
                        public void onResponse(Response response) {
                            try {
                                // The user lookup response is parsed as {"users":[{"_id":...}]},
                                // and the first entry's id becomes the path's user segment.
                                JSONObject followsObject = new JSONObject(response.body().string());
                                JSONArray array = followsObject.getJSONArray("users");
                                JSONObject userObject = array.getJSONObject(0);
                                String userId = userObject.getString("_id");
                                String streamerId = String.valueOf(stream.channel.id);

                                // The put and delete builders need a body, so a placeholder form
                                // field is sent.
                                FormBody formBody = new FormBody.Builder().add("null", "null").build();
                                String channel = stream.channel.name;
                                Request request;
                                // Not yet followed: follow request, otherwise unfollow request
                                final boolean follow = !MainActivity.followedChannels.contains(channel);
                                if(follow){
                                    request = new Request.Builder().put(formBody)
                                            .url(String.format("https://api.twitch.tv/kraken/users/%s/follows/channels/%s", userId, streamerId))
                                            .addHeader("Authorization", "OAuth " + AppSettings.getInstance(context).getToken())
                                            .addHeader("Accept", "application/vnd.twitchtv.v5+json")
                                            .build();
                                } else {
                                    request = new Request.Builder().delete(formBody)
                                            .url(String.format("https://api.twitch.tv/kraken/users/%s/follows/channels/%s", userId, streamerId))
                                            .addHeader("Authorization", "OAuth " + AppSettings.getInstance(context).getToken())
                                            .addHeader("Accept", "application/vnd.twitchtv.v5+json")
                                            .build();
                                }
                                response.close();
                                // The follow request runs with execute() inside the lookup
                                // callback, so that callback's thread blocks until it answers;
                                // try-with-resources closes it.
                                try (Response followResponse = HttpRequests.httpClient.newCall(request).execute()){
                                    if(followResponse.isSuccessful()){
                                        // UI and the shared set are changed only on the main
                                        // thread and only after a successful response; any failure
                                        // is swallowed and leaves icon and set unchanged.
                                        AppExecutors.mainThread().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(follow){
                                                    MainActivity.followedChannels.add(stream.channel.name);
                                                    followIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_heart_off_white_36dp));
                                                    lib.ui.toast.MessageToast.show(context, context.getResources().getString(R.string.following), Toast.LENGTH_LONG, 1);
                                                } else {
                                                    MainActivity.followedChannels.remove(stream.channel.name);
                                                    // Clearing isFollowed matters because binding shows
                                                    // the followed icon when either the set contains the
                                                    // channel or this flag is true.
                                                    stream.isFollowed = false;
                                                    followIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favorite_white_36dp));
                                                    lib.ui.toast.MessageToast.show(context, context.getResources().getString(R.string.unfollowing), Toast.LENGTH_LONG, 1);
                                                }
                                            }
                                        });
                                        response.close();
                                    }
                                } catch (Exception ignored){ }
                            } catch (Exception ignored){}
                        }

                        @Override
                        public void onFailure(final IOException e) {
                        }
                    }, context);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(followsMode) {
                            User user = null;
                            // An empty follows list leaves user null, so neither dismiss nor
                            // tracking runs.
                            if(follows.size() > 0)
                                user = follows.get(checkPosition(getAdapterPosition())).user;
                            if(user != null && listener != null)
                                listener.dismiss();
                            if(user != null && user.name != null)
                                tracker.trackEvent("open_channel", user.name);
                        } else {
                            if(listener != null)
                                listener.dismiss();
                            try {
                                Stream stream = streams.get(checkPosition(getAdapterPosition()));
                                if(stream != null)
                                    tracker.trackEvent("open_channel", stream.channel.name);
                            } catch (Exception ignored){}
                        }
                    } catch (ArrayIndexOutOfBoundsException ignored) {}
                }
            });
        }
    }

    public StreamListAdapter(Context context, FragmentListener tracker, AppCompatDialogFragment listener, boolean followsMode){
        // The field defaults to null, so a null argument leaves the adapter in non-dialog mode.
        if(listener != null)
            this.listener = listener;
        this.followsMode = followsMode;
        streams = new ArrayList<>();
        follows = new ArrayList<>();
        this.context = context;
        this.tracker = tracker;
    }

    /**
     * Width is the screen width minus 10dp, divided among columns when the argument is 2 or more;
     * height follows 16:9. E.g. a 1080px screen with 10dp = 30px gives 1050x590 for 1, and 330x185
     * for 3 (1080/3 - 30, 330/1.7778 truncated).
     */
    public void updateImageSize(int orientation){
        if(context != null){
            if(orientation < 2) {
                imageWidth = Resources.getSystem().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(context, 10);
            }
            else {
                imageWidth = (Resources.getSystem().getDisplayMetrics().widthPixels / orientation) - DisplayUtils.dpToPx(context, 10);
            }

            double ratio = 1.777777777777778;
            imageHeight = (int)(imageWidth / ratio);
        }
    }

    @Override
    public int getItemCount() {
        if(followsMode)
            return follows.size();
        else
            return streams.size();
    }

    /**
     * Sorts descending by viewers, because object2 is compared to object1; it does not notify the
     * adapter, so the caller must.
     */
    public void sortByViewers(){
        Collections.sort(streams, new Comparator<Stream>() {
            @Override
            public int compare(final Stream object1, final Stream object2) {
                return object2.viewers.compareTo(object1.viewers);
            }
        });
    }

    @NonNull
    @Override
    public StreamListAdapter.StreamViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profiles_card, parent, false);
        return new StreamViewHolder(v);
    }

    @Override
    public void onViewRecycled(StreamViewHolder holder){
        try {
            if(context != null){
                // Clearing both targets cancels pending loads so a reused holder does not show the
                // previous row's images.
                Glide.with(context).clear(holder.previewImage);
                Glide.with(context).clear(holder.profileIcon);
            }
        } catch (Exception ignored){}
    }

    @Override
    public void onBindViewHolder(@NonNull StreamViewHolder holder, int position) {
        this.position = holder.getAdapterPosition();

        // The field keeps the holder's adapter position, while the lookups below use the position
        // parameter.
        this.position = checkPosition(this.position);

        if(followsMode){
            holder.liveImage.setVisibility(View.GONE);
            holder.uptimeText.setVisibility(View.GONE);
            holder.followIcon.setVisibility(View.GONE);

            User user = follows.get(position).user;
            if(user != null){
                // A user's logo serves as both the large preview and the circular profile icon.
                if(user.logo != null) {
                    Glide.with(context).load(user.logo)
                            .apply(new RequestOptions()
                                    .format(DecodeFormat.PREFER_RGB_565)
                                    .override(imageWidth, imageHeight))
                            .into(holder.previewImage);

                    Glide.with(context).load(user.logo)
                            .apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565).circleCrop())
                            .into(holder.profileIcon);
                }
                if(user.displayName != null)
                    holder.title.setText(user.displayName);
                // When both names are present, this later call leaves name as the title.
                if(user.name != null)
                    holder.title.setText(user.name);
                if(user.bio != null)
                    holder.infoText.setText(user.bio);
            }
        } else {
            Stream stream = null;
            try {
                // Guards the index equal to size; any other out-of-range index is caught, and a
                // missing stream leaves the holder unbound.
                if(streams.size() != position)
                    stream = streams.get(position);
            } catch (Exception ignored){}

            if(stream == null)
                return;

            if(stream.isOffline){
                holder.liveImage.setVisibility(View.GONE);
            } else {
                holder.liveImage.setVisibility(View.VISIBLE);
            }

            // In dialog mode the live badge is hidden too when no start time is known, even for an
            // online stream.
            if(listener != null){
                if(stream.createdAt == null)
                    holder.liveImage.setVisibility(View.GONE);
            }

            if(stream.createdAt != null){
                // Uptime is the period from createdAt to now in UTC, reduced to one unit.
                Period period = new Period(new DateTime(stream.createdAt), new DateTime(DateTimeZone.UTC));
                int hrs = period.getHours();
                int min = period.getMinutes();
                int sec = period.getSeconds();

                // Hours round up past the half hour: 2h45m shows "3" with the hours format, 1h10m
                // uses the single-hour format, 0h12m shows minutes and 0h0m40s shows seconds.
                if(hrs > 0){
                    if(hrs == 1 && min < 30)
                        holder.uptimeText.setText(context.getString(R.string.time_format_1hr, String.valueOf(hrs)));
                    else {
                        if(min > 30)
                            hrs ++;
                        holder.uptimeText.setText(context.getString(R.string.time_format_hrs, String.valueOf(hrs)));
                    }
                }
                else if(min > 0)
                    holder.uptimeText.setText(context.getString(R.string.time_format_mins, String.valueOf(min)));
                else
                    holder.uptimeText.setText(context.getString(R.string.time_format_secs, String.valueOf(sec)));
                holder.uptimeText.setVisibility(View.VISIBLE);
            } else {
                holder.uptimeText.setVisibility(View.GONE);
            }

            String type = NetworkUtils.getNetworkType(context);
            // Wi-Fi loads the large preview; other networks load the medium one. Either way the
            // channel logo is the fallback, and with neither the view is cleared so a recycled
            // image is not left behind.
            if(type.equalsIgnoreCase("WIFI")){
                if (stream.preview != null && stream.preview.large != null && !stream.preview.large.isEmpty()){
                    Glide.with(context).load(stream.preview.large)
                            .apply(new RequestOptions()
                                    .format(DecodeFormat.PREFER_RGB_565)
                                    .override(imageWidth, imageHeight)
                                    .priority(Priority.IMMEDIATE))
                            .into(holder.previewImage);
                }

                else if(stream.channel.logo != null)
                    Glide.with(context).load(stream.channel.logo)
                            .apply(new RequestOptions()
                                    .format(DecodeFormat.PREFER_RGB_565)
                                    .override(imageWidth, imageHeight)
                                    .priority(Priority.IMMEDIATE))
                            .into(holder.previewImage);
                else
                    Glide.with(context).clear(holder.previewImage);
            }
            else {
                if (stream.preview != null && stream.preview.medium != null && !stream.preview.medium.isEmpty()){
                    Glide.with(context).load(stream.preview.medium)
                            .apply(new RequestOptions()
                                    .format(DecodeFormat.PREFER_RGB_565)
                                    .override(imageWidth, imageHeight)
                                    .priority(Priority.IMMEDIATE))
                            .into(holder.previewImage);
                }

                else if(stream.channel.logo != null)
                    Glide.with(context).load(stream.channel.logo)
                            .apply(new RequestOptions()
                                    .format(DecodeFormat.PREFER_RGB_565)
                                    .override(imageWidth, imageHeight)
                                    .priority(Priority.IMMEDIATE))
                            .into(holder.previewImage);
                else
                    Glide.with(context).clear(holder.previewImage);
            }

            // The profile icon uses the same loader with the extra circleCrop() option on its request.
            if(stream.channel != null && stream.channel.logo != null) {
                Glide.with(context).load(stream.channel.logo)
                        .apply(new RequestOptions()
                                .format(DecodeFormat.PREFER_RGB_565)
                                .circleCrop()
                                .priority(Priority.IMMEDIATE))
                        .into(holder.profileIcon);
            }
            else
                Glide.with(context).clear(holder.profileIcon);

            if(stream.channel.displayName != null) {
                // Title is two lines: the display name, or the login name when absent, then the
                // channel status.
                holder.title.setText(TextUtils.concat(stream.channel.displayName + "\n" + stream.channel.status));
            } else {
                holder.title.setText(TextUtils.concat(stream.channel.name + "\n" + stream.channel.status));
            }

            // The heart is shown only to logged-in users; the followed icon is chosen when the
            // shared set or the stream's own flag marks it followed.
            if(!MainActivity.isLoggedIn){
                holder.followIcon.setVisibility(View.GONE);
            } else {
                holder.followIcon.setVisibility(View.VISIBLE);
                if(MainActivity.followedChannels.contains(stream.channel.name) || stream.isFollowed){
                    holder.followIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_heart_off_white_36dp));
                } else {
                    holder.followIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favorite_white_36dp));
                }
            }

            // With game and viewers the text reads "viewers & N follows" then the game line;
            // without them only the follower count is shown, if known.
            if(stream.game != null && stream.viewers != null){
                String view = context.getString(R.string.viewers_format_top, formatCount(stream.viewers));
                String game = context.getString(R.string.game_format, stream.game);
                if(stream.channel != null && stream.channel.followers != null){
                    long followers = stream.channel.followers;
                    holder.infoText.setText(TextUtils.concat(
                            view + " & " + formatCount(followers) + " " + context.getResources().getString(R.string.follows).toLowerCase() + "\n" + game));
                } else {
                    holder.infoText.setText(TextUtils.concat(
                            view + "\n" + game));
                }
            } else if(stream.channel != null && stream.channel.followers != null){
                long followers = stream.channel.followers;
                holder.infoText.setText(TextUtils.concat(
                        formatCount(followers) + " " + context.getResources().getString(R.string.follows).toLowerCase()));
            }
        }
    }

    /**
     * Thresholds keyed by their lower bound, so floorEntry yields the largest unit not above a
     * number.
     */
    public static final NavigableMap<Long, String> countSuffixes = new TreeMap<>();
    static {
        countSuffixes.put(1_000L, "k");
        countSuffixes.put(1_000_000L, "mil");
        countSuffixes.put(1_000_000_000L, "G");
        countSuffixes.put(1_000_000_000_000L, "T");
        countSuffixes.put(1_000_000_000_000_000L, "P");
        countSuffixes.put(1_000_000_000_000_000_000L, "E");
    }

    // Shortens a count with a suffix, e.g. 1500 -> "1.5k"
    private String formatCount(long number) {
        // Negating Long.MIN_VALUE would overflow, so it is nudged up by one before the sign is
        // split off.
        if (number == Long.MIN_VALUE) return formatCount(Long.MIN_VALUE + 1);
        if (number < 0) return "-" + formatCount(-number);
        if (number < 1000) return Long.toString(number);

        // Numbers 1000 and up always find an entry here, since 1000 is the smallest key.
        Map.Entry<Long, String> e = countSuffixes.floorEntry(number);
        Long divid = e.getKey();
        String suffix = e.getValue();

        // Dividing by a tenth of the unit keeps one extra digit: 1500 gives 15 and "1.5k", 2000
        // gives 20 and "2k" because the decimal is zero, and 123456 gives 1234, at least 100, so
        // the decimal is dropped for "123k".
        long truncated = number / (divid / 10);
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    private int checkPosition(int position){
        // Returns the position unchanged.
        return position;
    }

    /**
     * Appends without removing duplicates and without notifying the adapter.
     */
    public void appendStreams(List<Stream> stream){ this.streams.addAll(stream);}

    /**
     * Appends only streams whose channel name is not already listed, sorted by name, and does not
     * notify. Names are collected from the existing list only, so two entries with the same name
     * within newStreams are both kept.
     */
    public void addNewStreams(List<Stream> newStreams){
        Set<String> nameSet = new HashSet<>();
        for(Stream stream: streams)
            nameSet.add(stream.channel.name);

        List<Stream> filtered = new ArrayList<>();
        for(Stream i: newStreams){
            if(!nameSet.contains(i.channel.name)){
                filtered.add(i);
            }
        }

        Collections.sort(filtered, new Comparator<Stream>() {
            //Sorting in ascending order names A-Z
            public int compare(Stream obj1, Stream obj2) {
                return obj1.channel.name.compareTo(obj2.channel.name);
            }
        });
        streams.addAll(filtered);
    }

    public void prependStreams(List<Stream> newStreams){
        // Inserts the whole batch at index 0, keeping its order, without notifying.
        streams.addAll(0, newStreams);
    }

    /**
     * Appends without removing duplicates and without notifying the adapter.
     */
    public void addFollows(List<Follows> follows){ this.follows.addAll(follows);}

    public void clearAll(){
        // If clearing either list throws, both fields are replaced with new empty lists, so the
        // adapter is always left empty before the refresh.
        try {
            this.follows.clear();
            this.streams.clear();
        } catch (Exception ignored){
            this.follows = new ArrayList<>();
            this.streams = new ArrayList<>();
        }
        notifyDataSetChanged();
    }
}
