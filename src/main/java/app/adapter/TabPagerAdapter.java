/*
 * Supplies the home screen's ViewPager with four prebuilt LinearLayout pages (followed, channels,
 * clips, games), choosing which appear and in what order from AppSettings. A user name containing
 * "justinfan" drops the followed page, leaving three, and the clips-first setting moves clips to
 * the front. getPageTitle works out the same order on its own, so it has to stay in step with the
 * constructor and refreshPages. The pages are the views themselves, added to and removed from the
 * container as the pager asks.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.telnovik.R;

import app.chat.emoticon.AppSettings;

public class TabPagerAdapter extends PagerAdapter {

    /**
     * Holds the current page order; instantiateItem and getCount read it directly.
     */
    public final ArrayList<LinearLayout> pages = new ArrayList<>();
    public LinearLayout channelsView;
    public LinearLayout gamesView;
    public LinearLayout followedView;
    public LinearLayout clipsView;
    public final Context context;

    public TabPagerAdapter(LinearLayout channels, LinearLayout games, LinearLayout followed, LinearLayout clips, Context context) {
        channelsView = channels;
        gamesView = games;
        followedView = followed;
        clipsView = clips;
        // Anonymous users have no followed tab
        if (AppSettings.getInstance(context).getUserName().contains("justinfan")) {
            if (AppSettings.getInstance(context).isClipsFirst()) {
                pages.add(clipsView);
                pages.add(channelsView);
                pages.add(gamesView);
            } else {
                pages.add(channelsView);
                pages.add(clipsView);
                pages.add(gamesView);
            }
        } else {
            if (AppSettings.getInstance(context).isClipsFirst()) {
                pages.add(clipsView);
                pages.add(followedView);
                pages.add(channelsView);
                pages.add(gamesView);
            } else {
                pages.add(followedView);
                pages.add(channelsView);
                pages.add(clipsView);
                pages.add(gamesView);
            }
        }
        this.context = context;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // An identity check is enough because instantiateItem returns the page view itself as its
        // key.
        return object == view;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A view can have only one parent, so destroyItem must have removed a page before the
        // pager asks for it again.
        container.addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((LinearLayout) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are worked out on every call while pages change only in refreshPages, so after
        // the user name or clips setting changes, titles and pages disagree until refreshPages
        // runs.
        if (AppSettings.getInstance(context).getUserName().contains("justinfan")) {
            if (AppSettings.getInstance(context).isClipsFirst()) {
                if (position == 0)
                    return context.getString(R.string.top_clips);
                else if (position == 1)
                    return context.getString(R.string.top_channels);
                else if (position == 2)
                    return context.getString(R.string.games);
            } else {
                if (position == 0)
                    return context.getString(R.string.top_channels);
                else if (position == 1)
                    return context.getString(R.string.top_clips);
                else if (position == 2)
                    return context.getString(R.string.games);
            }
        } else {
            if (AppSettings.getInstance(context).isClipsFirst()) {
                if (position == 0)
                    return context.getString(R.string.top_clips);
                else if (position == 1)
                    return context.getString(R.string.app_menu_add_channel_followed);
                else if (position == 2)
                    return context.getString(R.string.top_channels);
                else if (position == 3)
                    return context.getString(R.string.games);
            } else {
                if (position == 0)
                    return context.getString(R.string.app_menu_add_channel_followed);
                else if (position == 1)
                    return context.getString(R.string.top_channels);
                else if (position == 2)
                    return context.getString(R.string.top_clips);
                else if (position == 3)
                    return context.getString(R.string.games);
            }
        }
        // Reached for positions past the last page, for example position 3 when only three pages
        // exist.
        return null;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Returning POSITION_NONE for every page makes the ViewPager destroy and re-instantiate
        // all pages on notifyDataSetChanged, which is how a reordered pages list takes effect.
        return POSITION_NONE;
    }

    /**
     * Call after the user name or clips-first setting changes; it rebuilds the list in the same
     * four orders as the constructor.
     */
    public void refreshPages() {
        if (AppSettings.getInstance(context).getUserName().contains("justinfan")) {

            pages.clear();
            if (AppSettings.getInstance(context).isClipsFirst()) {
                pages.add(clipsView);
                pages.add(channelsView);
                pages.add(gamesView);
            } else {
                pages.add(channelsView);
                pages.add(clipsView);
                pages.add(gamesView);
            }
            this.notifyDataSetChanged();
        } else {
            pages.clear();
            if (AppSettings.getInstance(context).isClipsFirst()) {
                pages.add(clipsView);
                pages.add(followedView);
                pages.add(channelsView);
                pages.add(gamesView);
            } else {
                pages.add(followedView);
                pages.add(channelsView);
                pages.add(clipsView);
                pages.add(gamesView);
            }
            this.notifyDataSetChanged();
        }
    }
}
