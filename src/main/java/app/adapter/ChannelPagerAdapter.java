/*
 * Backs a ViewPager in which each page is one chat buffer shown in its own RecyclerView.
 * addChannel wraps a ChatBuffer in a ChannelPage, which builds the RecyclerView, its vertical
 * layout manager and a ChatMessageAdapter. instantiateItem then attaches that page's RecyclerView
 * to the pager and returns the view itself as the page key, which is why isViewFromObject and
 * destroyItem treat the key as a view. Lookups by position or channel name return null, -1 or an
 * empty string instead of throwing when nothing matches.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import java.util.LinkedList;

import org.telnovik.view.activity.MainActivity;
import org.telnovik.view.custom.CustomRecyclerView;
import org.telnovik.view.custom.FixedLinearLayoutManager;

import app.chat.emoticon.ChatBuffer;
import app.chat.ui.ChatFragment;
import app.ui.theme.DisplayUtils;

public class ChannelPagerAdapter extends PagerAdapter {
	/**
	 * Public and mutable, so getPages recreates it if it has been set to null; the list order is
	 * the pager order.
	 */
	public LinkedList<ChannelPage> pages;
	public MainActivity activity;

	public final ChatFragment host;
 
	public ChannelPagerAdapter(ChatFragment host, MainActivity activity) {
		super();
    this.activity = activity;
		this.host = host;
		pages = new LinkedList<>();
	}

	public void clear() {
		this.pages.clear();
		notifyDataSetChanged();
	}

	/**
	 * Returns null for any position outside 0..size-1, which lets getChannel, getPageTitle and
	 * getPageAdapter pass the null on without their own bounds checks.
	 */
	public ChannelPage getPage(int position) {
		ChannelPage page = null;
		if(position >= 0 && position < pages.size())
			page = pages.get(position);

		return page;
	}

	@Override
	public void destroyItem(@NonNull ViewGroup container, int position,
	                        @NonNull Object object) {
		// The object is the RecyclerView returned by instantiateItem, so it can be removed from
		// the container directly.
		container.removeView((View) object);
	}

	public void removePage(int index) {
		// Unlike getPage, this index is not range-checked; LinkedList.remove throws for an index
		// outside the list.
		this.pages.remove(index);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public int getItemPosition(@NonNull Object object) {
		if(pages.contains(object)) {
			return POSITION_UNCHANGED;
		}
		return POSITION_NONE;
	}

	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, int position) {
		// The same RecyclerView instance is handed out each time the pager instantiates this
		// position, so its adapter and items outlive a destroy and re-create cycle.
		CustomRecyclerView lView = pages.get(position).recyclerView;
		container.addView(lView);
		return lView;
	}

	public void addChannel(ChatBuffer channel) {
		// A null channel is ignored and no page is added.
		if(getPages() != null && channel != null) {
			getPages().add(new ChannelPage(channel));
			notifyDataSetChanged();
		}
	}

	public ChatBuffer getChannel(int position) {
		ChatBuffer channel = null;

		ChannelPage page = getPage(position);

		if(page != null) {
			channel = page.channel;
		}

		return channel;
	}



	public String getPageTitle(int position) {
		String title = "";

		ChatBuffer channel = getChannel(position);

		if(channel != null) {
			// The title is the buffer's encoded channel name, or an empty string when the position
			// has no page.
			title = channel.getEncodedChannel();
		}

		return title;
	}

	public ChatMessageAdapter getPageAdapter(int position) {
		ChatMessageAdapter adapter = null;

		ChannelPage page = getPage(position);

		if(page != null) {
			adapter = page.adapter;
		}

		return adapter;
	}

	public int getPageCount() {
		return pages.size();
	}

	public ChatMessageAdapter getPageAdapterByName(String name) {
		ChatMessageAdapter adapter = null;

		int index = indexOfChannel(name);

		// -1 means no page matched the name, so the result stays null.
		if(index != -1) {
			adapter = getPageAdapter(index);
		}

		return adapter;
	}

	public int indexOfChannel(String channel) {
		int index = -1;

		for(int i = 0; i < pages.size(); i++) {
			// Matching ignores case, so "Foo" finds the page for "foo"; the first match wins.
			if(pages.get(i).channel.getChannel().equalsIgnoreCase(channel)) {
				index = i;
				break;
			}
		}

		return index;
	}

	public boolean containsChannel(String channelName) {
		boolean found = false;

		for(ChannelPage page : pages) {
			// This comparison is case-sensitive, so it can report false for a name that
			// indexOfChannel would find.
			if(page.channel.getChannel().equals(channelName)) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Never returns null: with no pages it returns a fresh empty buffer, and a position past the
	 * end picks the last page, e.g. with 3 pages position 7 returns the channel at index 2.
	 */
	public ChatBuffer getChannelClamped(int position) {
		if(this.pages.size() == 0) {
			return ChatBuffer.createEmpty();
		} else if(position < this.pages.size()) {
			return this.pages.get(position).channel;
		} else {
			return this.pages.get(this.pages.size() - 1).channel;
		}
	}

	public LinkedList<ChannelPage> getPages() {
		if (this.pages != null) {
			return pages;
		}

		this.pages = new LinkedList<>();

		return this.pages;
	}

	public class ChannelPage {
		public ChatBuffer channel;
		public CustomRecyclerView recyclerView;
		public ChatMessageAdapter adapter;

		public ChannelPage(ChatBuffer channel) {
      // Built from the outer adapter's activity, so a ChannelPage can only be created through an
      // adapter instance.
      recyclerView = new CustomRecyclerView(activity);
			recyclerView.setVerticalFadingEdgeEnabled(false);
			recyclerView.setItemAnimator(null);
			recyclerView.setBackground(null);
			recyclerView.setHasFixedSize(true);
			recyclerView.setWillNotDraw(true);
			int padding = DisplayUtils.dpToPx(activity, 5);
			// 5dp on the left, right and bottom only, leaving no gap at the top.
			recyclerView.setPadding(padding,0,padding,padding);
			recyclerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			this.channel = channel;
			FixedLinearLayoutManager layoutManager = new FixedLinearLayoutManager(activity);
			this.adapter = new ChatMessageAdapter(this.channel, this.recyclerView, host, layoutManager, activity);
			layoutManager.setOrientation(RecyclerView.VERTICAL);
			this.recyclerView.setLayoutManager(layoutManager);
			this.recyclerView.setAdapter(this.adapter);
		}
	}

	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
		return view == o;
	}
}
