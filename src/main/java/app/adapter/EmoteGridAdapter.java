/*
 * Supplies square ImageViews for a grid of emotes, one per AuthData entry, each loaded by Glide
 * from a CDN address built from the entry's userId. Cell size depends on the static
 * MainActivity.emoteSize and the screen density. setEmotes swaps the whole list and refreshes the
 * grid, while clear only empties the current list.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.telnovik.view.activity.MainActivity;

import app.chat.emoticon.AuthData;

public class EmoteGridAdapter extends BaseAdapter {
  public List<AuthData> emotes = new ArrayList<>();
  public final Context context;
  public float density;

  public EmoteGridAdapter(Context context) {
    this.context = context;
    density = context.getResources().getDisplayMetrics().density;

  }

  public void clear() {
    emotes.clear();
  }

  @Override
  public int getCount() {
    return emotes.size();
  }

  @Override
  public Object getItem(int position) {
    return emotes.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;

    ImageView imageView;

    // 4dp padding converted to pixels, rounded to the nearest pixel by adding 0.5 before the cast.
    int paddingPixel = (int) (4 * density + 0.5f);

    if (view == null) {
      imageView = new ImageView(parent.getContext());

      int roundedImageSize = 0;

      // Small emote sizes use a fixed 18dp base scaled by 2.5: at density 2 that is 36 * 2.5 =
      // 90px; larger sizes are doubled, so 24 at density 2 gives 48 * 2 = 96px.
      if(MainActivity.emoteSize <= 18) {
        int emojiSize = (int) (18 * density + 0.5f);
        double emoteSize = 2.5;
       roundedImageSize = (int) (emojiSize * emoteSize);
      }
      else
        roundedImageSize = (int) (MainActivity.emoteSize * density + 0.5f) * 2;

      imageView.setPadding(paddingPixel,paddingPixel,paddingPixel,paddingPixel);
      // The size is set only when a view is first made; a reused convertView keeps the size it
      // already had.
      imageView.setLayoutParams(new AbsListView.LayoutParams(roundedImageSize, roundedImageSize));

      if(emotes.get(position) != null) {
        // Loads are skipped once the hosting activity is destroyed, and also when the context is
        // not an Activity at all.
        if (context instanceof Activity && !((Activity) context).isDestroyed()) {
          Glide.with(parent.getContext()).load("http://cdn.betterttv.net/emote/" + emotes.get(position).userId + "/2x")
          .apply(new RequestOptions().skipMemoryCache(false))
          .apply(RequestOptions.noTransformation())
          .into(imageView);
        }
      }
    } else {
      imageView = (ImageView) view;
      if(emotes.get(position) != null) {
        if (context instanceof Activity && !((Activity) context).isDestroyed()) {
          Glide.with(parent.getContext()).load("http://cdn.betterttv.net/emote/" + emotes.get(position).userId + "/2x")
            .apply(new RequestOptions().skipMemoryCache(false))
            .apply(RequestOptions.noTransformation())
            .into(imageView);
        }
      }
    }

    return imageView;
  }

  public void setEmotes(List<AuthData> emotes) {
    // The given list is kept by reference, so clear and later changes act on the caller's list.
    this.emotes = emotes;
    notifyDataSetChanged();
  }
}
