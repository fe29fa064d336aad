/*
 * A ViewHolder carrying the SectionPosition of its last bind; the package-private field is written
 * only by the adapter in this package.
 */
package app.section;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder that knows its section position, set by SectionedAdapter when it binds.
 */
public abstract class SectionedViewHolder extends RecyclerView.ViewHolder
{
    SectionPosition positionInfo;

    public SectionedViewHolder(View itemView)
    {
        super(itemView);
    }

    public SectionPosition getPositionInfo()
    {
        return positionInfo;
    }

    public boolean isHeader()
    {
        // False before the first bind, while positionInfo is still null.
        return positionInfo != null && positionInfo.item() == -1;
    }
}
