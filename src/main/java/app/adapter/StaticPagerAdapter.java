/*
 * Shows a fixed set of views in a ViewPager, copying the list given to the constructor. Each view
 * serves as its own page key, so instantiateItem adds and returns the view and destroyItem removes
 * it.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class StaticPagerAdapter extends PagerAdapter {

    public final ArrayList<View> pages = new ArrayList<>();

    public StaticPagerAdapter(ArrayList<View> pages) {
        super();
        this.pages.addAll(pages);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position,
                            @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View toAdd = pages.get(position);
        container.addView(toAdd);
        return toAdd;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as gone makes the pager destroy and rebuild all pages on each
        // notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return object == view;
    }
}
