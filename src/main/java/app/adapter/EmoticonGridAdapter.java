/*
 * Shows emoticons in a sectioned grid with one collapsible section per distinct key, and turns
 * taps into text in an EditText. The constructor copies the emoticon list, sorts the distinct keys
 * in a TreeSet and records, by section index, each key's count and a header string of its codes;
 * section counts and header binding read those maps. Item binding and both click handlers turn a
 * (section, item) pair back into a flat index into emoticons by adding the sizes of earlier
 * sections. For that, the list must already be ordered by key with each key's entries adjacent.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.chat.emoticon.AppSettings;
import app.chat.emoticon.AuthData;
import app.section.SectionPosition;
import app.section.SectionedAdapter;
import app.section.SectionedViewHolder;
import app.ui.theme.DisplayUtils;

import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;

public class EmoticonGridAdapter extends SectionedAdapter<EmoticonGridAdapter.GridViewHolder>
{

    /**
     * Section index to header text, built once in the constructor; Integer keys in a HashMap
     * rather than a SparseArray, hence the lint suppression.
     */
    @SuppressLint("UseSparseArrays")
    public final HashMap<Integer, StringBuilder> groupTexts = new HashMap<>();
    public ArrayList<AuthData> emoticons = new ArrayList<>();
    public ArrayList<AuthData> recents = new ArrayList<>();
    /**
     * Target of every tap: codes or matched words are appended here, each followed by a space.
     */
    public EditText input;
    /**
     * Candidate words tested against a recent emoticon's code when that code is used as a regex in
     * onClick.
     */
    public String[] words;
    /**
     * Square cell side in pixels, recomputed on every item bind.
     */
    public int itemSize;
    public Context context;
    public TreeSet<String> groups;
    @SuppressLint("UseSparseArrays")
	public final HashMap<Integer, Integer> groupSizes = new HashMap<>();
	/**
	 * Only its refresh() is used, after a long press stores a favorite.
	 */
	public EmoteSuggestionAdapter listener;
    public float density;
    
    public AuthData getItem(int position)
    {
    	return emoticons.get(position);
    }
    
    public ArrayList<AuthData> getRecents()
    {
    	return recents;
    }
    
    @Override
    public int getGroupCount()
    {
        return groups.size();
    }
    
    public void clear()
    {
    	emoticons.clear();
    	recents.clear();
    }

    public int getEmoticonCount()
    {
        return emoticons.size();
    }
    
    public ArrayList<AuthData> getEmoticons()
    {
    	return emoticons;
    }
    

    /**
     * Both lists are copied, so later changes to the caller's lists do not reach the adapter.
     */
    public EmoticonGridAdapter(Context context, List<AuthData> emots, List<AuthData> recentEmotes, EditText input, String[] words, EmoteSuggestionAdapter listener)
    {
        this.context = context;
        groupTexts.clear();
        groupSizes.clear();
        recents.clear();
        emoticons.clear();
        recents.addAll(recentEmotes);
        emoticons.addAll(emots);
        this.input = input;
        this.words = words;
        this.listener = listener;
        final DisplayMetrics scale = context.getResources().getDisplayMetrics();
        density = scale.density;
        
        // Sizes at or below 18 are raised to 18 and scaled by 2.5, larger ones by 2, so small
        // settings get a bigger cell.
        if(AppSettings.getInstance(context).getEmoteSize() <= 18)
        {
        	itemSize = (int) ( DisplayUtils.toPx(context, 18) * 2.5);
        }
        else
        {
        	itemSize = DisplayUtils.toPx(context, AppSettings.getInstance(context).getEmoteSize()) * 2;
        }
        
        // Emoticons are grouped by key; each group's header lists its codes
        groups = new TreeSet<>();
        // Keeps one entry per emoticon, with duplicates, so frequency can count each key.
        List<String> emoteKeys = new ArrayList<>();
        for (int i = 0; i < emots.size(); ++i) {
            groups.add(emots.get(i).key);
            emoteKeys.add(emots.get(i).key);
        }
        int i = 0;
        // TreeSet iterates keys in sorted order, so index i is the i-th smallest key; keys b, a, b
        // give sizes {0: 1, 1: 2}.
        for (String s : groups) {
        	
        	int size = Collections.frequency(emoteKeys, s);

            groupSizes.put(i++, size);
        }
        i = 0;
        // Each header string ends with a trailing ", " after the last code.
        for (String s : groups) {
            StringBuilder b = new StringBuilder();
            for (int j = 0; j < emots.size(); ++j) {
                if (emots.get(j).key.equals(s)) {
                    b.append(emots.get(j).code);
                    b.append(", ");
                }
            }
            groupTexts.put(i++, b);
        }
        
        
        
        this.context = context;
    }

    @Override
    @NonNull
    public GridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        int itemLayout = R.layout.grid_emoticon_layout;
        // -2 is the header view type
        if (viewType == VIEW_TYPE_HEADER)
        {
            itemLayout = R.layout.grid_emoticon_header_layout;
        }
        final View newView = LayoutInflater.from(context).inflate(itemLayout, parent, false);

        return new GridViewHolder(newView, itemLayout);
    }

    @Override
    public int getGroupItemCount(int groupIndex) {
        // Unboxes the stored count; only indices 0 to groups.size() - 1 exist in the map.
        return groupSizes.get(groupIndex);
    }

    @Override
    public void bindHeader(GridViewHolder holder, int groupIndex, boolean expanded) {
    	// Exceptions are swallowed, so a holder without header views just leaves the row
    	// unchanged.
    	try {
            holder.getHeaderText().setText(groupTexts.get(groupIndex));
            holder.getCaret().setImageResource(expanded ? R.drawable.ic_arrow_drop_up_white_36dp : R.drawable.ic_arrow_drop_down_white_36dp);
    	} catch (Exception e) {}
    }

    @Override
    public void bindItem(GridViewHolder holder, int groupIndex, int childIndex, int absolutePosition)
    {
    	try
    	{
    		
        // The same rule as the constructor, computed by hand from density: at density 2 a size of
        // 18 gives (int)(36.5) = 36, then 90; a size of 24 gives 48, then 96.
        if(MainActivity.emoteSize <= 18)
        {
	     itemSize =  (int) (18 * density + 0.5f);
	     itemSize = (int) (itemSize * 2.5);
        }
        else
        {
		     itemSize =  (int) (MainActivity.emoteSize * density + 0.5f);
		     itemSize = (itemSize) * 2;
        }
	     
    	
        // Position in the flat emoticon list: sizes of all earlier groups plus the child index
        int abspos = 0;
        for(int j = 0; j < groups.size(); j++) {
            // Only sections before groupIndex count; with sizes {0: 3, 1: 5}, section 2 and child
            // 1 give 3 + 5 + 1 = 9.
            if (j != groupIndex && j < groupIndex) {
                abspos += groupSizes.get(j);
            }
        }
        abspos += childIndex;
        
        // Four density-independent pixels, subtracted from the cell so the loaded bitmap fits
        // inside the view's padding.
        int padding = (int) (4 * density + 0.5f);

		// The image URL is built from the emoticon's userId and a fixed size segment; RGB_565
		// halves memory per pixel versus ARGB_8888, and any failure is swallowed.
		Glide.with(context).load("http://static-cdn.jtvnw.net/emoticons/v1/" + emoticons.get(abspos).userId + "/" + "2.0").format(DecodeFormat.PREFER_RGB_565).
       	apply(new RequestOptions().override(itemSize - padding, itemSize - padding)).apply(RequestOptions.noTransformation())
       	.into(holder.getImage());
    	}
    	catch(Exception e) {}
    }

    @Override
    public void bindPlaceholder(GridViewHolder holder, int positionInfo)
    {

    }

    /**
     * Inner class, so it reads the adapter's groups, groupSizes, emoticons, recents and context
     * directly.
     */
    public class GridViewHolder extends SectionedViewHolder implements View.OnClickListener
    {
        public ImageView image;
        public TextView headerText;
        public RelativeLayout background;
        public ImageView caret;

        public GridViewHolder(View itemView, int layoutId)
        {
            super(itemView);

            try
            {

                // Item cells get a fixed square size and a long-press handler; any other layout is
                // treated as a header.
                if (layoutId == R.layout.grid_emoticon_layout)
                {
                    image = itemView.findViewById(R.id.emoticonImage);
                    image.setVisibility(View.VISIBLE);
                    
                    int padding = DisplayUtils.toPx(itemView.getContext(), 4);
                    int emotesize;
                    if(AppSettings.getInstance(context).getEmoteSize() <= 18)
                    {
                    	emotesize = (int) (DisplayUtils.toPx(itemView.getContext(), 18) * 2.5);
                    }
                    else
                    {
                    	emotesize = DisplayUtils.toPx(itemView.getContext(), AppSettings.getInstance(context).getEmoteSize()) * 2;
                    }
                    image.setPadding(padding, padding, padding, padding);
                    image.getLayoutParams().height = emotesize;
                    image.getLayoutParams().width = emotesize;

                    image.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            try {
                                SectionPosition info = getPositionInfo();
                                int group = info.section();
                                int position = 0;
                                // Same flat-index sum as bindItem, using the section and item
                                // position of this holder.
                                for (int j = 0; j < groups.size(); j++) {
                                    if (j != group && j < group) {
                                        position += groupSizes.get(j);
                                    }
                                }
                                position += info.item();

                                AppSettings.getInstance(context).addFavoriteEmote(emoticons.get(position).code);
                                if (listener != null) listener.refresh();
                            } catch (Exception e) {}
                            // Returns true even when saving fails, so the long press is always
                            // reported as handled.
                            return true;
                        }
                    });

                    image.requestLayout();
                }
                else
                {
                    headerText = itemView.findViewById(R.id.headerText);
                    background = itemView.findViewById(R.id.backgroundView);
                    background.setBackgroundColor(AppSettings.getInstance(context).getThemeColor());
                    // Stretches the header background to the full screen width in pixels.
                    background.getLayoutParams().width = context.getResources().getDisplayMetrics().widthPixels;
                    caret = itemView.findViewById(R.id.caret);
                }
            } catch (Exception e) {}
            // Set for both layouts, so onClick handles header and item taps alike.
            itemView.setOnClickListener(this);
        }

        public TextView getHeaderText()
        {
            return headerText;
        }

        public ImageView getCaret()
        {
            return caret;
        }

        public ImageView getImage()
        {
            return image;
        }

        @Override
        public void onClick(View v)
        {
            try {
                SectionPosition info = getPositionInfo();
                int group = info.section();
                // A header tap expands or collapses its section instead of inserting text.
                if (isHeader()) {
                    toggleGroup(group);
                } else {
                    int position = 0;
                    for (int j = 0; j < groups.size(); j++) {
                        if (j != group && j < group) {
                            position += groupSizes.get(j);
                        }
                    }
                    position += info.item();
                    boolean exists = false;

                    // Case-insensitive match of the tapped code against every recent entry.
                    for (AuthData aRecents : recents) {
                        if (emoticons.get(position).code.equalsIgnoreCase(aRecents.code)) {
                            exists = true;
                        }
                    }

                    // Recent codes are patterns: insert every word that matches
                    if (exists) {
                        // An invalid pattern or a null words array throws, the exception is
                        // caught, and nothing is appended.
                        Pattern p = Pattern.compile(emoticons.get(position).code);
                        for (String t : words) {
                            Matcher matcher = p.matcher(t);
                            if (matcher.matches()) input.append(t + " ");
                        }
                    } else input.append(emoticons.get(position).code + " ");
                }
            } catch (Exception e) {}
        }
    }

}
