/*
 * Lists options as check boxes that behave like radio buttons. The text of the one checked row is
 * kept in selectedText, and each bind checks only the row with that text. Checking a new row
 * stores its text, sends that item's id (the pair's first value) to the options view and rebinds
 * every row so the old one unchecks. Row views are built in code and every holder is marked not
 * recyclable.
 */
package app.ui.reorder;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.core.widget.CompoundButtonCompat;

import java.util.ArrayList;

import org.telnovik.R;
import org.telnovik.view.custom.MessageOptionsView;

/**
 * Shows message options as check boxes and passes the id of the checked
 * option to the MessageOptionsView.
 */

public class MessageOptionsAdapter extends ReorderableAdapter<Pair<Integer,String>,MessageOptionsAdapter.OptionViewHolder>
{
    public MessageOptionsView optionsView;

    public boolean checkable;

    /**
     * Starts empty, so no row is checked at first unless an option's text is itself empty.
     */
    public String selectedText = "";

    public MessageOptionsAdapter(ArrayList<Pair<Integer,String>> items, boolean checkable, MessageOptionsView optionsView)
    {
        super();

        this.checkable = checkable;
        this.optionsView = optionsView;
        setItems(items);
    }

    @Override
    public long getItemIdAt(int position)
    {
        // The Integer id is widened to long; it also serves as the base adapter's stable id.
        return items.get(position).first;
    }

    public class OptionViewHolder extends ReorderableViewHolder
    {

        public CheckBox checkBox;

        public OptionViewHolder(View itemView)
        {
            // checkable picks which listener the base holder installs on the row.
            super(itemView, checkable);

            setIsRecyclable(false);

            checkBox = (CheckBox)itemView;

            checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Text size is in sp; the padding of 30 is in raw pixels.
            checkBox.setTextSize(18);

            checkBox.setPadding(30, 30, 30, 30);

            checkBox.setVisibility(View.VISIBLE);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Only checking reacts. Unchecking a box leaves selectedText and the command
                    // as they were.
                    // A bind re-checking the selected row reacts no more.
                    if(isChecked && !selectedText.equals(String.valueOf(checkBox.getText())))
                    {
                        selectedText = String.valueOf(checkBox.getText());

                        optionsView.setCommand(getItemIdAt(getAdapterPosition()));

                        notifyDataSetChanged();
                    }
                }
            });

            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{}
            };

            // Both states map to white, so the box tint stays white whether checked or not.
            int[] colors = new int[]{
                    itemView.getContext().getResources().getColor(R.color.white),
                    itemView.getContext().getResources().getColor(R.color.white)
            };

            checkBox.setTextColor(itemView.getContext().getResources().getColor(R.color.white));

            ColorStateList colorStateList = new ColorStateList(states, colors);

            CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);
        }
    }

    @NonNull
    @Override
    public MessageOptionsAdapter.OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        CheckBox checkBox = new CheckBox(parent.getContext());

        return new OptionViewHolder(checkBox);
    }

    @Override
    public void onBindViewHolder(@NonNull OptionViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);

        String text = items.get(position).second;

        // Text is set before setChecked because setChecked fires the listener, which reads the
        // box's text to compare with selectedText.
        holder.checkBox.setText(text);

        holder.checkBox.setChecked(selectedText.equals(text));

        holder.itemView.setTag(items.get(position));
    }
}
