/*
 * Base RecyclerView adapter for lists whose rows can be dragged into a new order. Rows are
 * identified by stable long ids from getItemIdAt. The bind step hides the row whose id equals
 * draggingId, so a drag view can stand in for it, and hands each holder the shared long-press
 * listener. moveItem shifts an item in the backing list and reports the move, and positionOfId
 * maps an id back to a row.
 */
package app.ui.reorder;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.CallSuper;

import java.util.List;

public abstract class ReorderableAdapter<T, VH extends ReorderableAdapter.ReorderableViewHolder> extends RecyclerView.Adapter<VH>
{
    public List<T> items;
    /**
     * -1 means no drag; a row whose id is -1 would be hidden as well.
     */
    public long draggingId = -1;
    public OnItemLongPressListener longPressListener;

    public ReorderableAdapter()
    {
        // Stable ids must be set before the adapter gets observers, since RecyclerView throws if
        // this changes afterwards.
        setHasStableIds(true);
    }

    public void setItems(List<T> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<T> getItems()
    {
        return items;
    }

    @Override
    public int getItemCount()
    {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public final long getItemId(int position)
    {
        return getItemIdAt(position);
    }

    public abstract long getItemIdAt(int position);

    @Override
    @CallSuper
    public void onBindViewHolder(@NonNull VH holder, int position)
    {
        holder.itemId = getItemId(position);
        // Hide the item that is being dragged
        holder.itemView.setVisibility(draggingId == holder.itemId ? View.INVISIBLE : View.VISIBLE);

        holder.setLongPressListener(longPressListener);
    }

    @Override
    public void onViewRecycled(@NonNull VH holder)
    {
        super.onViewRecycled(holder);
        // Drops the listener so a recycled holder does not keep it.
        holder.setLongPressListener(null);
    }

    public void moveItem(int fromIndex, int toIndex)
    {
        if(items != null)
        {
            if (items.size() > fromIndex && items.size() > toIndex)
            {
                // Items [A,B,C,D] with moveItem(0, 2): removing A gives [B,C,D], and inserting at
                // 2 gives [B,C,A,D].
                T item = items.remove(fromIndex);
                items.add(toIndex, item);
                notifyItemMoved(fromIndex, toIndex);
            }
        }
    }

    public void setDraggingId(long id)
    {
        this.draggingId = id;
    }

    public int positionOfId(long id)
    {
        int count = getItemCount();
        // Linear scan over all rows; returns -1 when no row has the id.
        for (int i = 0; i < count; i++)
        {
            if (id == getItemId(i))
                return i;
        }

        return -1;
    }

    public void setLongPressListener(OnItemLongPressListener listener)
    {
        this.longPressListener = listener;
    }

    public interface OnItemLongPressListener
    {
        boolean onItemLongPress(View view, long itemId);
    }

    public static abstract class ReorderableViewHolder extends RecyclerView.ViewHolder
    {
        public long itemId;

        public OnItemLongPressListener longPressListener;

        public ReorderableViewHolder(View itemView, boolean fromTouch)
        {
            super(itemView);

            // Each listener returns false, so the long click or touch is not consumed and still
            // reaches the view's default handling.
            if(fromTouch)
                itemView.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        return false;
                    }
                });
            else
                itemView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        return false;
                    }
                });
        }

        public void setLongPressListener(OnItemLongPressListener longPressListener)
        {
            this.longPressListener = longPressListener;
        }
    }
}
