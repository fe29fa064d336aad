/*
 * Feeds a grid of FrankerFaceZ emote images from a list of AuthData entries, loading each one with
 * Glide from a URL built from the entry's userId and a size index. Square cells are sized from the
 * stored emote size setting when a view is first created, and recycled views keep that size.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import app.chat.emoticon.AppSettings;
import app.chat.emoticon.AuthData;
import app.ui.theme.DisplayUtils;
import app.ui.theme.NetworkUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

public class EmoteAdapter extends BaseAdapter {

    /**
     * Replaced wholesale by setEmotes, which stores the caller's list itself rather than a copy.
     */
    public List<AuthData> emotes = new ArrayList<>();
    public Context context;

    public EmoteAdapter(Context context) {
        this.context = context;
    }

    /**
     * Empties the list without notifying, so an attached grid keeps showing its cells until the
     * next notify.
     */
    public void clear() {
        emotes.clear();
    }

    @Override
    public int getCount() {
        return emotes != null ? emotes.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return emotes != null ? emotes.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view;
        // Size and padding are set only on new views; recycled ones keep the size they were made
        // with.
        if (convertView == null) {
            view = new ImageView(parent.getContext());
            int padding = DisplayUtils.dpToPx(parent.getContext(), 4);
            int emoteSize;
            // Settings of 18 or less use 18 dp times 2.5, larger ones double the setting: if
            // dpToPx returns 36 for 18 dp the cell is 90 px, and for a setting of 24 that converts
            // to 48 the cell is 96 px.
            if (AppSettings.getInstance(context).getEmoteSize() <= 18) {
                emoteSize = (int) (DisplayUtils.dpToPx(parent.getContext(), 18) * 2.5);
            } else {
                emoteSize = DisplayUtils.dpToPx(parent.getContext(), AppSettings.getInstance(context).getEmoteSize());
                emoteSize = emoteSize * 2;
            }
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(emoteSize, emoteSize);
            view.setPadding(padding, padding, padding, padding);
            view.setLayoutParams(params);
        } else {
            view = (ImageView) convertView;
        }
        // The larger image is only requested on WIFI
        String size = "1";
        // Off WIFI the index stays "1"; on WIFI it becomes "2" for entries whose enabled flag is
        // set.
        if (NetworkUtils.getConnectionType(context).equals("WIFI")) {
            size = emotes.get(position).enabled ? String.valueOf(2) : size;
            size = emotes.get(position).active ? size : size;
        }

        // Glide replaces any earlier request on a reused view, so a recycled cell drops the load
        // for its previous emote.
        Glide.with(context).load("https://cdn.frankerfacez.com/emoticon/" + emotes.get(position).userId + "/" + size)
                .format(DecodeFormat.PREFER_RGB_565).apply(RequestOptions.noTransformation()).into(view);
        return view;
    }

    public void setEmotes(List<AuthData> emotes) {
        this.emotes = emotes;
        notifyDataSetChanged();
    }
}
