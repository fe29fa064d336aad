/*
 * Presents game cards in a RecyclerView in one of two modes fixed at construction: plain Game
 * items, or Top entries that wrap a game. Cell width and height are computed by updateCellSize and
 * read when each holder is built, so that call has to come before holders are created for a new
 * size to apply. Tapping a card dismisses the dialog fragment if one was given and reports the
 * game's name to the FragmentListener as an "on_game_selected" interaction. Thumbnails load with
 * Glide, using the large box image on WIFI and the medium one otherwise, and are cleared when a
 * holder is recycled.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.telnovik.R;
import org.telnovik.gson.Game;
import org.telnovik.gson.Top;

import app.scroll.FragmentListener;
import app.chat.emoticon.AppSettings;
import app.ui.theme.DisplayUtils;
import app.ui.theme.NetworkUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

public class GameCardAdapter extends RecyclerView.Adapter<GameCardAdapter.GameViewHolder> {

    public final Context context;
    /**
     * Non-null only when a dialog fragment was passed in; then taps close it and titles get extra
     * padding.
     */
    public androidx.appcompat.app.AppCompatDialogFragment dismissListener;
    public FragmentListener fragmentListener;
    /**
     * Chooses which list backs the adapter: true uses gameItems, false uses topItems.
     */
    public boolean showGames = false;
    /**
     * Pixel sizes set by updateCellSize; both stay 0 until it runs.
     */
    public int cellWidth;
    public int cellHeight;
    public final List<Top> topItems = new ArrayList<>();
    public final List<Game> gameItems = new ArrayList<>();

    public class GameViewHolder extends RecyclerView.ViewHolder {

        public final ImageView thumbnail;
        public final TextView titleView;
        public final ConstraintLayout container;

        public GameViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.game_thumbnail);
            titleView = view.findViewById(R.id.game_title);
            container = view.findViewById(R.id.constraint_layout);
            // Sizes are copied into the layout params only here, so holders made before a later
            // updateCellSize keep the old size.
            thumbnail.getLayoutParams().height = cellHeight;
            thumbnail.getLayoutParams().width = cellWidth;
            int cornerRadius = DisplayUtils.dpToPx(context, 5);
            // Only the bottom corners of the title are rounded
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            // GradientDrawable reads the eight values as x,y radius pairs for top-left, top-right,
            // bottom-right and bottom-left, so the four leading zeros keep the top corners square.
            gradientDrawable.setCornerRadii(new float[]{0.0f, 0.0f, 0.0f, 0.0f, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
            gradientDrawable.setColor(AppSettings.getInstance(context).getThemeColor());
            titleView.setBackground(gradientDrawable);
            // dismissListener is read when the holder is built; the constructor sets it before any
            // holder can exist.
            if (dismissListener != null) {
                titleView.setPadding(DisplayUtils.dpToPx(context, 10), DisplayUtils.dpToPx(context, 5), DisplayUtils.dpToPx(context, 10), DisplayUtils.dpToPx(context, 5));
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder being removed or not yet laid out reports NO_POSITION; the tap is
                    // ignored instead of indexing a list with -1.
                    if (GameCardAdapter.GameViewHolder.this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (showGames) {
                        Game game = getGameItem(GameCardAdapter.GameViewHolder.this.getAdapterPosition());
                        if (dismissListener != null) {
                            dismissListener.dismiss();
                        }
                        if (game != null) {
                            // Both modes send the same action string; only where the name comes
                            // from differs.
                            fragmentListener.onFragmentInteraction("on_game_selected", game.name);
                        }
                    } else {
                        Top top = getItem(GameCardAdapter.GameViewHolder.this.getAdapterPosition());
                        if (dismissListener != null) {
                            dismissListener.dismiss();
                        }
                        if (top != null) {
                            fragmentListener.onFragmentInteraction("on_game_selected", top.game.name);
                        }
                    }
                }
            });
        }
    }

    public GameCardAdapter(Context context, FragmentListener fragmentListener, androidx.appcompat.app.AppCompatDialogFragment listener, boolean showGames) {
        if (listener != null) {
            this.dismissListener = listener;
        }
        this.showGames = showGames;
        this.context = context;
        this.fragmentListener = fragmentListener;
    }

    @Override
    public int getItemCount() {
        // Counts only the list matching the mode; the other list may hold items but is never
        // shown.
        return showGames ? gameItems.size() : topItems.size();
    }

    private Game getGameItem(int position) {
        return gameItems.get(position);
    }

    private Top getItem(int position) {
        return topItems.get(position);
    }

    /**
     * Empties both lists whatever the mode, then redraws.
     */
    public void clear() {
        topItems.clear();
        gameItems.clear();
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public GameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.games_card, parent, false);
        return new GameViewHolder(view);
    }

    @Override
    public void onViewRecycled(GameViewHolder holder) {
        if (context != null) {
            // Cancels any pending thumbnail load and frees its image, so a recycled holder doesn't
            // receive a late result for its old position.
            Glide.with(context).clear(holder.thumbnail);
        }
    }

    public void updateCellSize(int amount) {

        if (context != null) {
            // Fewer than two columns is treated as two. Example: widthPixels 1080, amount 3 and
            // dpToPx returning 30 for 10 dp give cellWidth 360 - 30 = 330 and cellHeight (int)
            // (330 / 0.7157894736842105) = 461.
            if (amount < 2) {
                // Resources.getSystem gives the device display metrics, so this is the full screen
                // width, not the RecyclerView's.
                cellWidth = (Resources.getSystem().getDisplayMetrics().widthPixels / 2) - DisplayUtils.dpToPx(context, 10);
            } else {
                cellWidth = (Resources.getSystem().getDisplayMetrics().widthPixels / amount) - DisplayUtils.dpToPx(context, 10);
            }
            // Dividing by a number below 1 makes each cell taller than it is wide.
            cellHeight = (int) (cellWidth / 0.7157894736842105d);

        }

    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull GameViewHolder holder, int position) {

        if (showGames) {
            Game game = gameItems.get(position);

            // Compares ignoring case; override makes Glide decode the image at the cell's pixel
            // size.
            if (NetworkUtils.getConnectionType(context).equalsIgnoreCase("WIFI")) {
                Glide.with(context).load(game.box.large)
                        .apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565)
                                .override(cellWidth, cellHeight)).into(holder.thumbnail);
            } else {
                Glide.with(context).load(game.box.medium)
                        .apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565)
                                .override(cellWidth, cellHeight)).into(holder.thumbnail);
            }

            holder.titleView.setText(game.name);
        } else {
            Top top = topItems.get(position);

            if (NetworkUtils.getConnectionType(context).equalsIgnoreCase("WIFI")) {
                Glide.with(context).load(top.game.box.large)
                        .apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565)
                                .override(cellWidth, cellHeight)).into(holder.thumbnail);
            } else {
                Glide.with(context).load(top.game.box.medium)
                        .apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565)
                                .override(cellWidth, cellHeight)).into(holder.thumbnail);
            }
            holder.titleView.setText(top.game.name);
        }

    }

    /**
     * Appends without notifying; the caller has to notify the adapter before the new cards appear.
     */
    public void addGames(List<Game> gameItems) {
        this.gameItems.addAll(gameItems);
    }

    /**
     * Also appends without notifying the adapter.
     */
    public void addTops(List<Top> topItems) {
        this.topItems.addAll(topItems);
    }
}
