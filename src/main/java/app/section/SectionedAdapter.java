/*
 * Maps flat RecyclerView positions onto group and child pairs by walking the groups in order,
 * counting a header where one is shown and the items unless the group is collapsed. Subclasses
 * supply the counts and the binding; each toggle changes the layout and then calls
 * notifyDataSetChanged, so every position is recomputed from scratch.
 */
package app.section;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

/**
 * RecyclerView adapter over groups: each group is a header (view type -2) and its items (-1).
 * Collapsed groups show only their header.
 */
public abstract class SectionedAdapter<VH extends SectionedViewHolder> extends RecyclerView.Adapter<VH>
{
    public static final int VIEW_TYPE_HEADER = -2;
    public static final int VIEW_TYPE_ITEM = -1;

    /**
     * Keyed by group index, so inserting or removing groups shifts which group counts as
     * collapsed.
     */
    private final Set<Integer> collapsed = new HashSet<>();
    private boolean showHeaders = true;
    private boolean filtering = true;

    public abstract int getGroupCount();

    public abstract int getGroupItemCount(int group);

    public abstract void bindHeader(VH holder, int group, boolean expanded);

    public abstract void bindItem(VH holder, int group, int child, int absolutePosition);

    public void bindPlaceholder(VH holder, int positionInfo)
    {
    }

    public void setShowHeaders(boolean show)
    {
        showHeaders = show;
        notifyDataSetChanged();
    }

    /**
     * When on, groups without items get no header.
     */
    public void setFiltering(boolean filter)
    {
        filtering = filter;
        notifyDataSetChanged();
    }

    public void toggleGroup(int group)
    {
        // remove returns false when the group was absent, so one call flips it: expanded becomes
        // collapsed and back.
        if (!collapsed.remove(group))
            collapsed.add(group);
        notifyDataSetChanged();
    }

    /**
     * Headers span the whole row of the grid.
     */
    public void attachLayoutManager(final GridLayoutManager layoutManager)
    {
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // Headers take the full span count so each sits alone on a row; items take one
                // cell. Every lookup walks the groups through getItemViewType.
                return getItemViewType(position) == VIEW_TYPE_HEADER ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    private boolean hasHeader(int group)
    {
        // No header when headers are off, or when filtering and the group is empty; with headers
        // off, a collapsed group shows nothing at all.
        return showHeaders && !(filtering && getGroupItemCount(group) == 0);
    }

    private int shownItems(int group)
    {
        return collapsed.contains(group) ? 0 : getGroupItemCount(group);
    }

    private SectionPosition positionOf(int position)
    {
        int start = 0;
        for (int group = 0; group < getGroupCount(); group++)
        {
            if (hasHeader(group))
            {
                // Example: group 0 with 2 items, group 1 empty and filtered, group 2 with 3 items
                // gives header 0, items 1-2, header 3, items 4-6. Position 5 leaves start at 3
                // after group 0, finds nothing in group 1, moves past group 2's header to start 4,
                // and returns (2, 1).
                if (position == start) return new SectionPosition(group, -1);
                start++;
            }
            int count = shownItems(group);
            if (position < start + count) return new SectionPosition(group, position - start);
            start += count;
        }
        // A position past the end yields (-1, -1), which getItemViewType reads as a header.
        return new SectionPosition(-1, -1);
    }

    @Override
    public int getItemCount()
    {
        int count = 0;
        for (int group = 0; group < getGroupCount(); group++)
            count += (hasHeader(group) ? 1 : 0) + shownItems(group);
        return count;
    }

    @Override
    public int getItemViewType(int position)
    {
        return positionOf(position).item() == -1 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position)
    {
        SectionPosition info = positionOf(position);
        // Stored before binding, so isHeader and getPositionInfo already hold inside bindHeader
        // and bindItem.
        holder.positionInfo = info;
        if (info.item() == -1)
            bindHeader(holder, info.section(), !collapsed.contains(info.section()));
        else
            bindItem(holder, info.section(), info.item(), position);
    }
}
