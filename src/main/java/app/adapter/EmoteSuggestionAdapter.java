/*
 * Shows the user's favorite emote names, read from AppSettings and sorted case-insensitively, as
 * images. For each name getView searches the Twitch source, then the BTTV and FFZ adapters if
 * third-party emotes are shown, for an entry whose code matches, and loads that entry's image from
 * the matching CDN. A name that no source matches gets a placeholder drawable. The Twitch source
 * is set after construction through setTwitchSource, so names that only it knows show the
 * placeholder until then.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.chat.emoticon.AppSettings;
import app.chat.emoticon.AuthData;
import app.ui.theme.DisplayUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;

public class EmoteSuggestionAdapter extends BaseAdapter {

    /**
     * May stay null; getView then skips the Twitch lookup.
     */
    public EmoticonGridAdapter twitchSource;
    /**
     * Final so refresh can reload it in place; kept in case-insensitive alphabetical order.
     */
    public final List<String> names = new ArrayList<>();
    public final EmoteGridAdapter bttvAdapter;
    public final EmoteAdapter ffzAdapter;

    public final Context context;

    public EmoteSuggestionAdapter(EmoteGridAdapter bttvAdapter, EmoteAdapter ffzAdapter, Context context) {
        this.bttvAdapter = bttvAdapter;
        this.ffzAdapter = ffzAdapter;
        names.addAll(AppSettings.getInstance(context).getFavoriteEmotes());
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        this.context = context;
    }

    public void setTwitchSource(EmoticonGridAdapter twitchSource) {
        this.twitchSource = twitchSource;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view;
        // A fresh ImageView on every call, so convertView is never reused and nothing from an
        // earlier name carries over.
        view = new ImageView(parent.getContext());
        int padding = DisplayUtils.dpToPx(parent.getContext(), 4);
        int emoteSize;
        // Same sizing rule as the FFZ grid: 18 dp times 2.5 for settings up to 18, double the
        // setting above that.
        if (AppSettings.getInstance(context).getEmoteSize() <= 18) {
            emoteSize = (int) (DisplayUtils.dpToPx(parent.getContext(), 18) * 2.5);
        } else {
            emoteSize = DisplayUtils.dpToPx(parent.getContext(), AppSettings.getInstance(context).getEmoteSize());
            emoteSize = emoteSize * 2;
        }
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(emoteSize, emoteSize);
        view.setPadding(padding, padding, padding, padding);
        view.setLayoutParams(params);
        // Look the name up among the Twitch, BTTV and FFZ emotes
        boolean found = false;
        // Each list is scanned in full without stopping at a match; every match starts a new Glide
        // load into the same view and Glide drops the earlier request, so the last match in
        // Twitch, BTTV, FFZ order is the image shown.
        if (twitchSource != null) {
            for (int i = 0; i < twitchSource.getEmoticonCount(); i++) {
                // An entry that is null, or has a null code, is skipped rather than compared.
                String name = twitchSource.getItem(i) != null ? twitchSource.getItem(i).code : null;
                if (name != null) {
                    if (name.equals(names.get(position))) {
                        String emoteId = twitchSource.getItem(i).userId;
                        Glide.with(context).load("http://static-cdn.jtvnw.net/emoticons/v1/" + emoteId + "/2.0")
                                .format(DecodeFormat.PREFER_RGB_565).apply(RequestOptions.noTransformation()).into(view);
                        found = true;
                    }
                }
            }
        }
        // Third-party lookups need a context and the showThirdPartyEmotes switch; with the switch
        // off, a name known only to BTTV or FFZ falls through to the placeholder.
        if (context != null && MainActivity.showThirdPartyEmotes) {
            if (bttvAdapter != null) {
                for (int i = 0; i < bttvAdapter.getCount(); i++) {
                    String name = bttvAdapter.getItem(i) != null ? ((AuthData) bttvAdapter.getItem(i)).code : null;
                    if (name != null) {
                        if (name.equals(names.get(position))) {
                            String emoteId = ((AuthData) bttvAdapter.getItem(i)).userId;
                            Glide.with(parent.getContext()).load("http://cdn.betterttv.net/emote/" + emoteId + "/2x")
                                    .format(DecodeFormat.PREFER_RGB_565).apply(RequestOptions.noTransformation()).into(view);
                            found = true;
                        }
                    }
                }
            }
            if (ffzAdapter != null) {
                for (int i = 0; i < ffzAdapter.getCount(); i++) {
                    String name = ffzAdapter.getItem(i) != null ? ((AuthData) ffzAdapter.getItem(i)).code : null;
                    if (name != null) {
                        if (name.equals(names.get(position))) {
                            String id = ((AuthData) ffzAdapter.getItem(i)).userId;
                            // Uses "2" when the entry's enabled flag is set, else "1"; unlike the
                            // FFZ grid this ignores the connection type.
                            String size = "1";

                            size = ((AuthData) ffzAdapter.getItem(i)).enabled ? String.valueOf(2) : size;
                            size = ((AuthData) ffzAdapter.getItem(i)).active ? size : size;
                            Glide.with(parent.getContext()).load("https://cdn.frankerfacez.com/emoticon/" + id + "/" + size)
                                    .format(DecodeFormat.PREFER_RGB_565).apply(RequestOptions.noTransformation()).into(view);
                            found = true;
                        }
                    }

                }
            }


        }

        // found stays false only if no source matched the name.
        if (!found) {
            view.setImageResource(R.drawable.no_emote);
        }

        return view;
    }

    public void refresh() {
        // Rebuilds the list from settings and re-sorts it, so favorites added or removed elsewhere
        // appear after a call.
        names.clear();
        names.addAll(AppSettings.getInstance(context).getFavoriteEmotes());
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        this.notifyDataSetChanged();
    }
}
