/*
 * Fills a RecyclerView with past-video cards built from Video records. On a tap, it requests an
 * access token for that video and hands a playlist URL to a player. Videos arrive through
 * addVideos and are removed by clearVideos. The holder constructor sizes each card and wires its
 * tap, and onBindViewHolder fills in the thumbnail, relative date, title and a line with views and
 * length. When a tap's token request returns, the handler builds a URL from the video id,
 * signature and encoded token. It then switches to the main-thread executor, notifies sourceLoader
 * and passes the URL to playbackHelper.playVideo.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.telnovik.R;
import org.telnovik.gson.Video;

import app.chat.emoticon.AppSettings;
import app.chat.ui.ChannelInfoFragment;
import app.net.api.HttpRequests;
import app.scroll.FragmentListener;
import app.ui.theme.DisplayUtils;
import app.ui.theme.RoundedTransformation;
import okhttp3.Response;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {

    public final Context context;
    /**
     * Backing list in display order. clearVideos notifies the adapter, but addVideos does not.
     */
    public final List<Video> videos;
    public final NumberFormat numberFormat;
    /**
     * Fixed reference time in milliseconds for the relative date labels, taken once at
     * construction.
     */
    public final long creationTime;
    /**
     * Passed unchanged to playVideo together with each tapped video.
     */
    public final String channelName;
    public boolean tabletLayout = false;
    /**
     * May be null. When it is set, it is told about a selection just before playback starts.
     */
    public ChannelInfoFragment sourceLoader;
    /**
     * May be null. When it is null, a tap still requests a token but never starts playback.
     */
    public FragmentListener playbackHelper;

    public VideoListAdapter(Context context, String channelName, FragmentListener playbackHelper, ChannelInfoFragment sourceLoader) {
        this.playbackHelper = playbackHelper;
        this.sourceLoader = sourceLoader;
        this.videos = new ArrayList<>();
        this.creationTime = new Date().getTime();
        this.numberFormat = NumberFormat.getNumberInstance(context.getResources().getConfiguration().locale);
        this.context = context;
        this.channelName = channelName;
        // Converts the screen width to dp by dividing by density. For example, 1440 px at density
        // 3.5 is about 411dp, which stays on the phone sizes, while 1600 px at density 2.0 is
        // 800dp, which selects the tablet sizes.
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        // Screens at least 600dp wide get the larger card size
        if (display.widthPixels / display.density >= 600.0f) {
            tabletLayout = true;
        }
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public void onViewRecycled(VideoViewHolder holder) {
        // Cancels the thumbnail request when a card is recycled, so a late image cannot land on a
        // reused card.
        if (context != null)
            com.bumptech.glide.Glide.with(context).clear(holder.thumbnailView);
    }

    public void clearVideos() {
        videos.clear();
        // Notifies the adapter so the cleared rows disappear at once.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflates the same card layout as the clip list. With attachToRoot false, RecyclerView
        // handles attaching the view.
        View view = inflater.inflate(R.layout.past_video_card, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    @SuppressLint({"RecyclerView", "SimpleDateFormat"})
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        // Any exception during binding is caught here, leaving the card as it was.
        try {
            Video video = videos.get(position);
            int width;
            int height;
            // Keeps the decode size in step with the thumbnail size set in the holder constructor.
            if (!tabletLayout) {
                width = DisplayUtils.dpToPx(context, 265);
                height = DisplayUtils.dpToPx(context, 149);
            } else {
                width = DisplayUtils.dpToPx(context, 398);
                height = DisplayUtils.dpToPx(context, 224);
            }
            int roundedPixels = DisplayUtils.dpToPx(context, 5);
            // Only the preview object is checked for null, and its medium URL is loaded at card
            // size in RGB_565, bypassing the memory cache.
            if (video.preview != null) {
                com.bumptech.glide.Glide.with(context).load(video.preview.medium)
                        .apply(new com.bumptech.glide.request.RequestOptions()
                                .override(width, height)
                                .centerCrop()
                                .skipMemoryCache(true)
                                .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                                .transform(new RoundedTransformation(roundedPixels, 0, RoundedTransformation.CornerType.TOP)))
                        .into(holder.thumbnailView);
            } else {
                com.bumptech.glide.Glide.with(context).clear(holder.itemView);
            }
            try {
                // Parses UTC times such as 2021-05-06T07:08:09Z. A ParseException leaves the date
                // view as it was, and binding carries on.
                SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                inFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                Date date = inFormat.parse(video.createdAt);
                long ts = date.getTime();
                // Gives a label such as "2 hours ago", measured from creationTime rather than the
                // current time.
                CharSequence relativeTime1 = DateUtils.getRelativeTimeSpanString(ts, creationTime, 0);
                holder.dateView.setText(relativeTime1);
            } catch (ParseException ignored) {
            }
            holder.titleView.setText(video.title);
            String views = numberFormat.format(video.views);
            String info_one = context.getString(R.string.views_format, views);
            // Turns the length in seconds into hh:mm:ss by removing whole hours and then whole
            // minutes. For example, 7384 s gives 2 hours, then 123 − 120 = 3 minutes, then 7384 −
            // 7380 = 4 seconds, shown as 02:03:04.
            String info_two = String.format("%02d:%02d:%02d",
                    TimeUnit.SECONDS.toHours(video.length),
                    TimeUnit.SECONDS.toMinutes(video.length) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(video.length)),
                    TimeUnit.SECONDS.toSeconds(video.length) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(video.length))
            );
            String info = info_one + " | " + info_two;
            SpannableStringBuilder sp = new SpannableStringBuilder(info);
            // Bold ranges are found by searching the joined text and take the first occurrence of
            // each piece.
            int pos_one = info.indexOf(views);
            int pos_two = info.indexOf(info_two);
            sp.setSpan(new StyleSpan(Typeface.BOLD), pos_one, pos_one + views.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new StyleSpan(Typeface.BOLD), pos_two, pos_two + info_two.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.infoView.setText(sp);
        } catch (Exception ignored) {
        }
    }

    public void addVideos(List<Video> videos) {
        // Adds videos without notifying the adapter, so the caller must trigger a redraw.
        this.videos.addAll(videos);
    }


    /**
     * Inner class, so the click handler can reach videos, channelName, playbackHelper and
     * sourceLoader.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {

        public final ImageView thumbnailView;
        public final TextView titleView;
        public final TextView infoView;
        public final TextView dateView;
        public final ConstraintLayout containerView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            this.thumbnailView = itemView.findViewById(R.id.thumbnail);
            this.titleView = itemView.findViewById(R.id.title);
            this.infoView = itemView.findViewById(R.id.info);
            this.dateView = itemView.findViewById(R.id.date);
            this.containerView = itemView.findViewById(R.id.container);
            int titlePadding;
            int width;
            int height;
            // The card width and thumbnail size are set once per holder. Both layouts share 5dp
            // padding.
            if (!tabletLayout) {
                width = DisplayUtils.dpToPx(context, 265);
                height = DisplayUtils.dpToPx(context, 149);
                titlePadding = 5;
            } else {
                width = DisplayUtils.dpToPx(context, 398);
                height = DisplayUtils.dpToPx(context, 224);
                titlePadding = 5;
            }
            containerView.getLayoutParams().width = width;
            thumbnailView.getLayoutParams().width = width;
            thumbnailView.getLayoutParams().height = height;
            titleView.setPadding(
                    DisplayUtils.dpToPx(context, titlePadding),
                    DisplayUtils.dpToPx(context, titlePadding),
                    DisplayUtils.dpToPx(context, titlePadding),
                    DisplayUtils.dpToPx(context, titlePadding));
            infoView.setPadding(
                    DisplayUtils.dpToPx(context, titlePadding),
                    DisplayUtils.dpToPx(context, titlePadding),
                    DisplayUtils.dpToPx(context, titlePadding),
                    DisplayUtils.dpToPx(context, titlePadding));
            dateView.setPadding(
                    DisplayUtils.dpToPx(context, 5),
                    DisplayUtils.dpToPx(context, 5),
                    DisplayUtils.dpToPx(context, 5),
                    DisplayUtils.dpToPx(context, 5));
            int roundedPixels = DisplayUtils.dpToPx(context, 5);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            // Radii are four x/y pairs starting at the top-left and going clockwise. Zeros for the
            // top pair and 5dp for the bottom pair give the title strip rounded bottom corners
            // only.
            gd.setCornerRadii(new float[]{0, 0, 0, 0, roundedPixels, roundedPixels, roundedPixels, roundedPixels});
            gd.setColor(AppSettings.getInstance(context).getThemeColor());
            titleView.setBackground(gd);
            containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The position is read when the card is tapped. A position of NO_POSITION
                        // (−1) makes get throw, and the outer catch absorbs it.
                        final Video video = videos.get(getAdapterPosition());
                        // The greedy prefix keeps the last path segment before any query string,
                        // so "a/videos/12345?t=1" gives 12345.
                        String videoId = video.url.replaceFirst(".*/([^/?]+).*", "$1");
                        HttpRequests.requestVodAccessToken(videoId, new HttpRequests.ResponseCallback() {
                            @Override
                            public void onResponse(Response response) {
                                try {
                                    // The body must be JSON with token and sig fields. The token
                                    // is URL-encoded before it goes into the query, while sig is
                                    // inserted unchanged.
                                    JSONObject result = new JSONObject(response.body().string());
                                    String token = result.getString("token");
                                    String sig = result.getString("sig");
                                    String encodedToken = URLEncoder.encode(token, "utf-8");
                                    final String vodId = video.url.replaceFirst(".*/([^/?]+).*", "$1");
                                    // UI work goes through the main-thread executor. sourceLoader
                                    // is notified first, then playVideo receives the video, the
                                    // channel name and the formatted playlist URL.
                                    executor.AppExecutors.mainThread().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (playbackHelper != null) {
                                                if (sourceLoader != null)
                                                    sourceLoader.onVideoSelected();
                                                playbackHelper.playVideo(video,
                                                        channelName,
                                                        String.format("https://usher.ttvnw.net/vod/%s?nauthsig=%s&nauth=%s&allow_source=true&player=twitchweb&allow_spectre=true&allow_audio_only=true", vodId, sig, encodedToken));
                                            }
                                        }
                                    });
                                } catch (Exception ignored) {
                                }
                                // Closes the response whether or not parsing succeeded, because
                                // the inner catch absorbs any parsing error.
                                response.close();
                            }

                            // Network failures are ignored, so a failed request leaves the tap
                            // with no visible effect.
                            @Override
                            public void onFailure(IOException e) {
                            }
                        }, context);
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }
}
