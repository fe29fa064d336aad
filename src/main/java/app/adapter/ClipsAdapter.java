/*
 * Shows video clips as cards in an ExoPlayerRecyclerView. Clips are appended with addClips, and
 * each card's preview size comes from updateThumbnailSize, whose result both holder creation and
 * binding read from thumbnailWidth and thumbnailHeight. Binding loads a preview image with Glide
 * and fills the title and view-count text. Tapping the title or info strip reports "open_channel"
 * with the broadcaster name to the FragmentListener, while tapping the preview or its container
 * shows the loading panel and asks the recycler view to play that position.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.telnovik.R;
import org.telnovik.gson.Clip;
import org.telnovik.view.custom.ExoPlayerRecyclerView;

import app.scroll.FragmentListener;
import app.chat.emoticon.AppSettings;
import app.ui.theme.DisplayUtils;

public class ClipsAdapter extends RecyclerView.Adapter<ClipsAdapter.ClipViewHolder> {

  /**
   * Sorted by threshold so formatCount can use floorEntry to pick the largest unit not above a
   * count.
   */
  public static final NavigableMap<Long, String> COUNT_SUFFIXES = new TreeMap<>();

  static {
    COUNT_SUFFIXES.put(1_000L, "k");
    COUNT_SUFFIXES.put(1_000_000L, "mil");
    COUNT_SUFFIXES.put(1_000_000_000L, "G");
    COUNT_SUFFIXES.put(1_000_000_000_000L, "T");
    COUNT_SUFFIXES.put(1_000_000_000_000_000L, "P");
    COUNT_SUFFIXES.put(1_000_000_000_000_000_000L, "E");
  }

  /**
   * Adapter position of the most recent bind, overwritten on every bind whatever the scroll
   * direction.
   */
  public int lastBoundPosition;
  public final List<Clip> clips;
  public int thumbnailHeight, thumbnailWidth;
  public FragmentListener clickListener = null;
  public final Context context;
  public ExoPlayerRecyclerView recyclerView;

  public int getItemCount() {
    return this.clips.size();
  }

  @Override
  public void onViewRecycled(@NonNull ClipsAdapter.ClipViewHolder holder) {
    if (context != null) {
      // Cancels any pending Glide load and releases the image so a recycled card does not show a
      // stale preview.
      Glide.with(context).clear(holder.previewImage);
    }
  }

  /**
   * Derives the video address by swapping the preview-image suffix of the medium thumbnail for
   * ".mp4"; if that suffix is absent the thumbnail URL comes back unchanged, and a missing
   * thumbnail yields an empty string. The position must be in range, since clips.get throws
   * otherwise.
   */
  public String getVideoUrl(int position) {
    Clip clip = this.clips.get(position);

    if (clip != null && clip.thumbnails != null && clip.thumbnails.medium != null) {
      return clip.thumbnails.medium.replace("-preview-480x272.jpg", ".mp4");
    } else {
      return "";
    }
  }


  public void updateThumbnailSize(int thumbnailCount){
    if (context != null) {
      // Counts below 2, including 0, use the full width, which also avoids an integer division by
      // zero.
      if (thumbnailCount < 2) {
        this.thumbnailWidth = Resources.getSystem().getDisplayMetrics().widthPixels - (DisplayUtils.dpToPx(context, 10));
      } else {
        // Width is the whole screen from the system display metrics split into thumbnailCount
        // columns, minus a 10dp margin; e.g. a 1080px screen at density 3 with 2 columns gives
        // 1080 / 2 - 30 = 510px.
        this.thumbnailWidth = Resources.getSystem().getDisplayMetrics().widthPixels / thumbnailCount - (DisplayUtils.dpToPx(context, 10));
      }
      // Height keeps a 16:9 ratio: 510 / 1.7778 truncates to 286px.
      this.thumbnailHeight = (int) (this.thumbnailWidth / 1.777777777777778);
    }
  }

  public void clear() {
    this.clips.clear();
    notifyDataSetChanged();
  }

  @NonNull
  @Override
  public ClipViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.clips_card, parent, false);
    return new ClipViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ClipViewHolder holder, int position) {
    // Stores the holder as the root view's tag, so code holding only the view can reach its
    // holder.
    holder.attachTag();

    lastBoundPosition = holder.getAdapterPosition();

    holder.previewImage.setVisibility(View.VISIBLE);
    // The size is reapplied on every bind because a recycled holder may have been created before
    // the last updateThumbnailSize call.
    holder.mediaContainer.getLayoutParams().height = this.thumbnailHeight;
    holder.mediaContainer.getLayoutParams().width = this.thumbnailWidth;
    // Resets the play button, which a tap on this holder's preview may have hidden.
    holder.playButton.setVisibility(View.VISIBLE);

    Clip clip = null;

    if (clips.size() > position) {
      clip = clips.get(position);
    }

    // A position past the list end leaves the holder with only its size and visibility reset.
    if (clip == null) {
      return;
    }

    if (clip.thumbnails != null && clip.thumbnails.medium != null && !clip.thumbnails.medium.isEmpty()) {
      // The medium thumbnail is preferred, decoded as RGB_565 at the card size to save memory; the
      // broadcaster logo is the fallback.
      Glide.with(context).load(clip.thumbnails.medium)
        .apply(new RequestOptions()
          .format(DecodeFormat.PREFER_RGB_565)
          .override(thumbnailWidth, thumbnailHeight)
          .priority(Priority.IMMEDIATE))
        .into(holder.previewImage);
    } else {
      if (clip.broadcaster != null && clip.broadcaster.logo != null) {
        Glide.with(context).load(clip.broadcaster.logo)
          .apply(new RequestOptions()
            .format(DecodeFormat.PREFER_RGB_565)
            .override(thumbnailWidth, thumbnailHeight)
            .priority(Priority.IMMEDIATE))
          .into(holder.previewImage);
      } else {
        // With neither a thumbnail nor a logo, the image is cleared to drop whatever a recycled
        // holder showed before.
        Glide.with(context).clear(holder.previewImage);
      }
    }

    // With a null title the text from the holder's earlier binding stays.
    if (clip.title != null) {
      holder.titleText.setText(clip.title);
    }

    // Both branches show the formatted view count and the game; the display name is preferred and
    // broadcaster.name is used only when it is missing. If the game, views or both names are
    // missing, infoText keeps its previous text.
    if (clip.game != null && clip.views != null && clip.broadcaster != null && clip.broadcaster.displayName != null) {
      String info1 = context.getString(R.string.viewers_format_clips, formatCount(clip.views));
      String info2 = context.getString(R.string.clip_format, clip.broadcaster.displayName, clip.game);

      holder.infoText.setText(TextUtils.concat(info1 + "\n" + info2));
    } else if (clip.game != null && clip.views != null && clip.broadcaster != null && clip.broadcaster.name != null) {
      String info1 = context.getString(R.string.viewers_format_clips, formatCount(clip.views));
      String info2 = context.getString(R.string.clip_format, clip.broadcaster.name, clip.game);

      holder.infoText.setText(TextUtils.concat(info1 + "\n" + info2));
    }

  }

  private String formatCount(long count) {
    // Negating Long.MIN_VALUE would overflow back to itself, so it is nudged by one first.
    if (count == Long.MIN_VALUE) return formatCount(Long.MIN_VALUE + 1);
    if (count < 0) return "-" + formatCount(-count);
    if (count < 1000) return Long.toString(count); //deal with easy case

    // The largest threshold not above count, e.g. 1,234,567 gives 1,000,000 and "mil".
    Map.Entry<Long, String> e = COUNT_SUFFIXES.floorEntry(count);
    Long divideBy = e.getKey();
    String suffix = e.getValue();

    // Dividing by a tenth of the unit keeps one decimal digit: 1,234,567 / 100,000 = 12.
    long truncated = count / (divideBy / 10); //the number part of the output times 10

    long truncDiv = truncated / 10;

    // A decimal is shown only below 10 units and only when it is not zero: 12 becomes "1.2mil", 10
    // becomes "1k", and 15,000 gives truncated 150 and thus "15k".
    boolean hasDecimal = truncated < 100 && (((double) truncated / 10) != truncDiv);
    return hasDecimal ? (((double) truncated / 10) + suffix) : ((truncated / 10) + suffix);
  }

  public class ClipViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    public final ConstraintLayout constraintLayout;
    public final TextView titleText;
    public final ImageView previewImage;
    public final TextView infoText;
    public final FrameLayout mediaContainer;
    public final ImageView playButton;
    public final RelativeLayout loadingPanel;

    public ClipViewHolder(@NonNull View itemView) {
      super(itemView);

      this.rootView = itemView;
      this.constraintLayout = itemView.findViewById(R.id.constraint_layout);
      this.titleText = itemView.findViewById(R.id.stream_title);
      this.previewImage = itemView.findViewById(R.id.main_stream_preview);
      this.infoText = itemView.findViewById(R.id.stream_info);
      this.mediaContainer = itemView.findViewById(R.id.mediaContainer);
      this.playButton = itemView.findViewById(R.id.main_stream_play);
      this.loadingPanel = itemView.findViewById(R.id.loading_panel);
      // Uses the adapter's thumbnail size as it is when the holder is created; onBindViewHolder
      // sizes the container again on each bind.
      this.previewImage.getLayoutParams().height = thumbnailHeight;
      this.previewImage.getLayoutParams().width = thumbnailWidth;

      int radius = DisplayUtils.dpToPx(context, 5);

      GradientDrawable gd1 = new GradientDrawable();
      gd1.setShape(GradientDrawable.RECTANGLE);
      // Radii run clockwise from top-left as x,y pairs, so the title strip rounds only its top
      // corners and the info strip rounds only its bottom ones.
      gd1.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
      gd1.setColor(AppSettings.getInstance(context).getThemeColor());
      titleText.setBackground(gd1);

      GradientDrawable gd2 = new GradientDrawable();
      gd2.setShape(GradientDrawable.RECTANGLE);
      gd2.setCornerRadii(new float[]{0, 0, 0, 0, radius, radius, radius, radius});
      gd2.setColor(context.getResources().getColor(R.color.mchat_black));
      infoText.setBackground(gd2);

      titleText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String channel = null;
          try {
            // getAdapterPosition is -1 once the item is gone, which makes clips.get throw; the
            // catch below turns that into a no-op.
            if (clips != null && clips.get(getAdapterPosition()) != null && clips.get(getAdapterPosition()).broadcaster != null && clips.get(getAdapterPosition()).broadcaster.name != null) {
              channel = clips.get(getAdapterPosition()).broadcaster.name;
            }

            if (channel != null) {
              clickListener.onAction("open_channel", channel);
            }
          } catch ( IndexOutOfBoundsException error){
            // position no longer in the list
          }
        }
      });

      infoText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String channel;
          // Checks the position range explicitly instead of catching the exception.
          if (clips != null && getAdapterPosition() >= 0 && clips.size() > getAdapterPosition() && clips.get(getAdapterPosition()) != null && clips.get(getAdapterPosition()).broadcaster != null && clips.get(getAdapterPosition()).broadcaster.name != null) {
            channel = clips.get(getAdapterPosition()).broadcaster.name;
          } else {
            channel = null;
          }
          if (channel != null) {
            clickListener.onAction("open_channel", channel);
          }
        }
      });

      mediaContainer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (recyclerView != null) {
            // canScrollVertically(1) is false when the list cannot scroll further down, and that
            // bottom flag is passed to playPosition with the tapped position.
            if (!recyclerView.canScrollVertically(1)) {
              // Bottom of RecyclerView
              loadingPanel.setVisibility(View.VISIBLE);
              playButton.setVisibility(View.INVISIBLE);
              recyclerView.playPosition(true, getAdapterPosition());
            } else {
              loadingPanel.setVisibility(View.VISIBLE);
              playButton.setVisibility(View.INVISIBLE);
              recyclerView.playPosition(false, getAdapterPosition());
            }
          }
        }
      });

      // Same behaviour as the container click, so tapping the image or the area around it starts
      // playback alike.
      previewImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (recyclerView != null) {
            if (!recyclerView.canScrollVertically(1)) {
              // Bottom of RecyclerView
              loadingPanel.setVisibility(View.VISIBLE);
              playButton.setVisibility(View.INVISIBLE);
              recyclerView.playPosition(true, getAdapterPosition());
            } else {
              loadingPanel.setVisibility(View.VISIBLE);
              playButton.setVisibility(View.INVISIBLE);
              recyclerView.playPosition(false, getAdapterPosition());
            }
          }
        }
      });
    }

    public void attachTag() {
      rootView.setTag(this);
    }
  }

  /**
   * The context must be non-null before holders are created, since the holder constructor uses it
   * for dp conversion and colours; onViewRecycled and updateThumbnailSize check it but binding
   * does not.
   */
  public ClipsAdapter(Context context, ExoPlayerRecyclerView recyclerView, FragmentListener clickListener) {
    this.clickListener = clickListener;
    this.recyclerView = recyclerView;
    this.clips = new ArrayList<>();
    this.context = context;
  }

  public void addClips(List<Clip> newClips) {
    // Appends only and makes no notify call.
    this.clips.addAll(newClips);
  }
}
