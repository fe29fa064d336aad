/*
 * Fills a RecyclerView with clip cards built from Clip records, and opens a dialog that plays the
 * clip a user taps. Clips come in through addClips and are removed by clearClips.
 * onCreateViewHolder inflates a card, the holder constructor sizes the card and wires its tap, and
 * onBindViewHolder fills in the thumbnail, relative date, title and a line with views and
 * duration. tabletLayout is set once in the constructor and chooses between the same two size
 * pairs in both the holder and the bind step. The clipView field is shared: a tap replaces it, and
 * the dialog's dismiss and close handlers release its player.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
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

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.telnovik.R;
import org.telnovik.gson.Clip;
import org.telnovik.view.custom.CustomClipView;

import app.chat.emoticon.AppSettings;
import app.ui.theme.DisplayUtils;
import app.ui.theme.RoundedTransformation;

public class ClipListAdapter extends RecyclerView.Adapter<ClipListAdapter.ClipViewHolder> {

    public final Context context;
    /**
     * Backing list in display order. clearClips notifies the adapter, but addClips does not, so
     * code that adds clips must signal the change itself.
     */
    public final List<Clip> clips = new ArrayList<>();
    public boolean tabletLayout = false;
    /**
     * Formats view counts for the device locale, so 1234567 shows as 1,234,567 in an English
     * locale.
     */
    public final NumberFormat numberFormat;
    /**
     * Construction time in milliseconds. Every relative date is measured against this fixed
     * instant, not the bind time, so the labels do not advance while the adapter lives.
     */
    public final long creationTime;
    /**
     * Player view shown in the dialog. The constructor creates one and initialises its player, and
     * each handled tap swaps in a new instance.
     */
    public CustomClipView clipView;

    public ClipListAdapter(Context context, String channelName) {
        this.creationTime = new Date().getTime();
        this.numberFormat = NumberFormat.getNumberInstance(context.getResources().getConfiguration().locale);
        this.context = context;
        clipView = new CustomClipView(context);
        clipView.initPlayer();
        // Width in dp is pixels divided by density. For example, 1080 px at density 3.0 is 360dp
        // and keeps the phone sizes, while 1200 px at density 2.0 is 600dp and switches to the
        // tablet sizes.
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        // Screens at least 600dp wide get the larger card size
        if (display.widthPixels / display.density >= 600.0f) {
            tabletLayout = true;
        }
    }

    @Override
    public int getItemCount() {
        return clips.size();
    }

    // The clip's video file sits next to its preview image
    public String getPlayUrl(int position) {
        // Replaces the fixed preview suffix of the medium thumbnail URL with .mp4. A URL without
        // that suffix comes back unchanged, and a null clip or missing medium thumbnail gives an
        // empty string. The position must be in range, or get throws.
        Clip clip = clips.get(position);
        if (clip != null && clip.thumbnails.medium != null)
            return clip.thumbnails.medium.replace("-preview-480x272.jpg", ".mp4");
        return "";
    }

    public void clearClips() {
        clips.clear();
        // Redraws every row at once, so the emptied list shows immediately.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ClipViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing false for attachToRoot lets RecyclerView attach the view itself, while the
        // parent still supplies the layout params that the holder constructor then resizes.
        View view = inflater.inflate(R.layout.past_video_card, parent, false);
        return new ClipViewHolder(view);
    }

    @Override
    public void onViewRecycled(ClipViewHolder holder) {
        // Cancels any pending thumbnail load when a card is recycled, so the card does not later
        // receive an image meant for an earlier row.
        if (context != null)
            com.bumptech.glide.Glide.with(context).clear(holder.thumbnailView);
    }

    @Override
    @SuppressLint({"RecyclerView", "SimpleDateFormat"})
    public void onBindViewHolder(@NonNull ClipViewHolder holder, int position) {
        // Any exception while binding is swallowed, and the card keeps whatever it showed before.
        try {
            Clip video = clips.get(position);
            // These sizes match the ones the holder gave the thumbnail view, so Glide decodes each
            // image at the size it is displayed.
            int width;
            int height;
            if (!tabletLayout) {
                width = DisplayUtils.dpToPx(context, 265);
                height = DisplayUtils.dpToPx(context, 149);
            } else {
                width = DisplayUtils.dpToPx(context, 398);
                height = DisplayUtils.dpToPx(context, 224);
            }
            int roundedPixels = DisplayUtils.dpToPx(context, 5);
            if (video.thumbnails.medium != null) {
                // Decodes at card size in RGB_565 and skips the memory cache, which keeps bitmap
                // memory small. The transformation uses CornerType.TOP with the same 5dp radius.
                com.bumptech.glide.Glide.with(context).load(video.thumbnails.medium)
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
                // Expects UTC timestamps such as 2020-01-02T03:04:05Z. A string that fails to
                // parse leaves the date view untouched, and the rest of the card still binds.
                SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                inFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                Date date = inFormat.parse(video.createdAt);
                long ts = date.getTime();
                // A flags value of 0 uses the default formatting, which gives text such as "3 days
                // ago" relative to creationTime.
                CharSequence relativeTime1 = DateUtils.getRelativeTimeSpanString(ts, creationTime, 0);
                holder.dateView.setText(relativeTime1);
            } catch (ParseException ignored) {
            }
            holder.titleView.setText(video.title);
            String views = numberFormat.format(video.views);
            String info_one = context.getString(R.string.views_format, views);
            // Splits the duration in seconds by subtracting whole hours and then whole minutes.
            // For example, 3725 s gives 1 hour, then 62 − 60 = 2 minutes, then 3725 − 3720 = 5
            // seconds, shown as 01:02:05.
            String info_two = String.format("%02d:%02d:%02d",
                    TimeUnit.SECONDS.toHours(video.duration),
                    TimeUnit.SECONDS.toMinutes(video.duration) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(video.duration)),
                    TimeUnit.SECONDS.toSeconds(video.duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(video.duration))
            );
            String info = info_one + " | " + info_two;
            SpannableStringBuilder sp = new SpannableStringBuilder(info);
            // Each bold range starts at the first place its piece occurs in the joined text.
            int pos_one = info.indexOf(views);
            int pos_two = info.indexOf(info_two);
            sp.setSpan(new StyleSpan(Typeface.BOLD), pos_one, pos_one + views.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new StyleSpan(Typeface.BOLD), pos_two, pos_two + info_two.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.infoView.setText(sp);
        } catch (Exception ignored) {
        }
    }

    public void addClips(List<Clip> clips) {
        // Appends without any notify call, so the list does not redraw until the caller notifies
        // the adapter.
        this.clips.addAll(clips);
    }


    /**
     * Non-static so that it can read tabletLayout, context, clips and clipView from the adapter.
     */
    public class ClipViewHolder extends RecyclerView.ViewHolder {

        public final ImageView thumbnailView;
        public final TextView titleView;
        public final TextView infoView;
        public final TextView dateView;
        public final ConstraintLayout containerView;

        public ClipViewHolder(View itemView) {
            super(itemView);
            this.thumbnailView = itemView.findViewById(R.id.thumbnail);
            this.titleView = itemView.findViewById(R.id.title);
            this.infoView = itemView.findViewById(R.id.info);
            this.dateView = itemView.findViewById(R.id.date);
            this.containerView = itemView.findViewById(R.id.container);
            int titlePadding;
            int width;
            int height;
            // Fixes the card width and thumbnail size once, when the holder is created. Both
            // branches use 5dp padding.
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
            // The radii are x/y pairs in the order top-left, top-right, bottom-right, bottom-left.
            // The four zeros leave the top square and round only the bottom corners of the title
            // strip, which is filled with the theme colour.
            gd.setCornerRadii(new float[]{0, 0, 0, 0, roundedPixels, roundedPixels, roundedPixels, roundedPixels});
            gd.setColor(AppSettings.getInstance(context).getThemeColor());
            titleView.setBackground(gd);
            containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps on a card whose adapter position is unknown, such as one that
                    // has just been removed.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    clipView = new CustomClipView(context);
                    try {
                        // The dialog is built through the main-thread executor and shows the new
                        // clipView. Dismissing the dialog or pressing close releases the player of
                        // whichever instance the field holds at that moment.
                        executor.AppExecutors.mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                new androidx.appcompat.app.AlertDialog.Builder(context)
                                        .setTitle(clips.get(getAdapterPosition()).title)
                                        .setView(clipView)
                                        .setCancelable(true)
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                clipView.releasePlayer();
                                            }
                                        })
                                        .setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                clipView.releasePlayer();
                                            }
                                        }).show();
                            }
                        });
                        // Plays the .mp4 URL from getPlayUrl, which is empty when the clip has no
                        // medium thumbnail. Any exception in this tap handler is ignored.
                        clipView.playUrl(getPlayUrl(getAdapterPosition()));
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }
}
