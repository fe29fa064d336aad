/*
 * Feeds an Android list with user names, where rows whose text equals one of several string
 * resources are drawn as section headers with an inline badge icon. getView pulls each row's text
 * through getItem, which, like getCount, reads the full list until a filter result has been
 * published and the filtered list from then on. Filtering matches off the full list, then
 * publishResults swaps in the result and asks the list to redraw. The context supplies header
 * strings, drawables, colors and the font size setting.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

import app.chat.emoticon.AppSettings;
import app.ui.theme.DisplayUtils;
import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;

public class UserListAdapter extends BaseAdapter  implements Filterable {

    /**
     * The unfiltered source; the reference passed to the constructor is kept, so it is the same
     * list object the caller holds.
     */
    private final ArrayList<String> users;
    /**
     * Null until the first publishResults; getCount and getItem read it only once filtering is
     * true.
     */
    private ArrayList<String> filteredList;
    /**
     * Set to true on the first published result and never reset here; an empty constraint
     * publishes users itself, so the full list shows again.
     */
    private boolean filtering = false;
    /**
     * Created on first getFilter call and reused afterwards.
     */
    private UserFilter filter;

    private final Context con;

    public UserListAdapter(ArrayList<String> list, Context context) {
        super();
        users = list;
        con = context;

    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so one is inflated and its
        // TextView cached in a holder tag; otherwise the cached holder is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.user_list_user, null);
            holder.text = convertView.findViewById(R.id.textViewUser);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //check for broadcaster
        if(con.getString(R.string.broadcaster).equals(getItem(pos))){
            // The span covers only index 0, so the first of the two leading spaces is replaced by
            // the badge and the second leaves a gap before the label.
            SpannableString content = new SpannableString("  "+getItem(pos).toString());
            Drawable img = con.getResources().getDrawable(R.drawable.badge_broadcaster);
            float fontSize = DisplayUtils.toPixels(con, AppSettings.getInstance(con).getFontSize());
            double percentage = 1.2;
            // For example, a font size converting to 20 px gives 20 * 1.2 = 24, so the badge is 24
            // by 24; the int cast truncates any fraction.
            int size = (int) (fontSize * percentage);
            // Explicit bounds are needed because ImageSpan draws the drawable at its bounds, and a
            // freshly loaded drawable has empty bounds.
            img.setBounds(0, 0, size, size);
            ImageSpan span = new ImageSpan(img, ImageSpan.ALIGN_BASELINE);
            content.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.text.setText(content);
            holder.text.setTextColor(Color.WHITE);
            // Every branch sets text, color, size and padding, because a recycled view may come
            // from a header row or a plain row and would otherwise keep the other kind's style.
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.text.setPadding(30, 40, 40, 15);

            //check for mods
        } else if (con.getString(R.string.mods).equals(getItem(pos))){
            SpannableString content = new SpannableString("  "+getItem(pos).toString());
            Drawable img = con.getResources().getDrawable(R.drawable.badge_mod);
            float fontSize = DisplayUtils.toPixels(con, AppSettings.getInstance(con).getFontSize());
            double percentage = 1.2;
            int size = (int) (fontSize * percentage);
            img.setBounds(0, 0, size, size);
            ImageSpan span = new ImageSpan(img, ImageSpan.ALIGN_BASELINE);
            content.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.text.setText(content);
            holder.text.setTextColor(Color.WHITE);
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.text.setPadding(30, 40, 40, 15);

            //check for staff
        }else if (con.getString(R.string.staff).equals(getItem(pos))){
            SpannableString content = new SpannableString("  "+getItem(pos).toString());
            Drawable img = con.getResources().getDrawable(R.drawable.badge_staff);
            float fontSize = DisplayUtils.toPixels(con, AppSettings.getInstance(con).getFontSize());
            double percentage = 1.2;
            int size = (int) (fontSize * percentage);
            img.setBounds(0, 0, size, size);
            ImageSpan span = new ImageSpan(img, ImageSpan.ALIGN_BASELINE);
            content.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.text.setText(content);
            holder.text.setTextColor(Color.WHITE);
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.text.setPadding(30, 40, 40, 15);

            //check for admins
        }else if (con.getString(R.string.admins).equals(getItem(pos))){
            SpannableString content = new SpannableString("  "+getItem(pos).toString());
            Drawable img = con.getResources().getDrawable(R.drawable.badge_admin);
            float fontSize = DisplayUtils.toPixels(con, AppSettings.getInstance(con).getFontSize());
            double percentage = 1.2;
            int size = (int) (fontSize * percentage);
            img.setBounds(0, 0, size, size);
            ImageSpan span = new ImageSpan(img, ImageSpan.ALIGN_BASELINE);
            content.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.text.setText(content);
            holder.text.setTextColor(Color.WHITE);
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.text.setPadding(30, 40, 40, 15);

            //check for global mods
        } else if (con.getString(R.string.globalmods).equals(getItem(pos))){
            SpannableString content = new SpannableString("  "+getItem(pos).toString());
            Drawable img = con.getResources().getDrawable(R.drawable.badge_mod);
            float fontSize = DisplayUtils.toPixels(con, AppSettings.getInstance(con).getFontSize());
            double percentage = 1.2;
            int size = (int) (fontSize * percentage);
            img.setBounds(0, 0, size, size);
            ImageSpan span = new ImageSpan(img, ImageSpan.ALIGN_BASELINE);
            content.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.text.setText(content);
            holder.text.setTextColor(Color.WHITE);
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.text.setPadding(30, 40, 40, 15);

            //check for viewers
        } else if (con.getString(R.string.viewers).equals(getItem(pos))){
            SpannableString content = new SpannableString("  "+getItem(pos).toString());
            Drawable img = con.getResources().getDrawable(R.drawable.ic_person_white_36dp);
            float fontSize = DisplayUtils.toPixels(con, AppSettings.getInstance(con).getFontSize());
            // The viewers icon is scaled by 1.4, so a 20 px font gives a 28 px icon.
            double percentage = 1.4;
            int size = (int) (fontSize * percentage);
            img.setBounds(0, 0, size, size);
            ImageSpan span = new ImageSpan(img, ImageSpan.ALIGN_BASELINE);
            content.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.text.setText(content);
            holder.text.setTextColor(Color.WHITE);
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.text.setPadding(30, 40, 40, 15);
            // White is set first, then either theme check replaces it with the white color
            // resource.
            if (AppSettings.getInstance(con).isUseDarkTheme()) {
                holder.text.setTextColor(con.getResources().getColor(R.color.white));
            }
            else if(MainActivity.amoledTheme) {
                holder.text.setTextColor(con.getResources().getColor(R.color.white));

            }
        } else {
            // Plain rows use a 16sp size and a 5 px top padding, against 18sp and 40 px for
            // headers.
            holder.text.setText(getItem(pos).toString());

            holder.text.setTextColor(Color.WHITE);
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.text.setPadding(30, 5, 40, 15);
            if (AppSettings.getInstance(con).isUseDarkTheme()) {
                holder.text.setTextColor(con.getResources().getColor(R.color.white));
            }else if(MainActivity.amoledTheme) {
                holder.text.setTextColor(con.getResources().getColor(R.color.white));

            }

        }

        return convertView;
    }

    @Override
    public int getCount() {
        // filteredList is only read once a result has been published, since filtering starts
        // false.
        if(!filtering)
            return users.size();
        else
            return filteredList.size();
    }

    @Override
    public Object getItem(int location) {
        if(!filtering)
            return users.get(location);
        else
            return filteredList.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the current position, so ids change whenever filtering changes the list.
        return position;
    }

    /**
     * Holds the row's TextView so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        TextView text;
    }

    @SuppressWarnings("unchecked")
    private class UserFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // Android's Filter runs this method on a worker thread and hands the result to
            // publishResults on the UI thread.
            final FilterResults oReturn = new FilterResults();
            final ArrayList<String> results = new ArrayList<>();
            if (constraint != null && constraint.length() > 0)
            {
                // Header rows sit in users alongside names, so they are matched like names and
                // drop out unless their text contains the constraint.
                for (final String user : users) {
                    // Case-insensitive substring match; for example, the constraint "Mo" keeps
                    // "mod_bob" and "Emo" but drops "alice".
                    if (user.toLowerCase().contains(constraint.toString().toLowerCase()))
                    {
                        results.add(user);
                    }
                }

                oReturn.count = results.size();
                oReturn.values = results;
            }else{
                oReturn.count = users.size();
                oReturn.values = users;
            }
            return oReturn;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // The flag is set before the list is swapped and the redraw requested, so getCount and
            // getItem read the new result.
            filtering = true;
            filteredList = (ArrayList<String>)results.values;
            notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter()
    {
        // Lazy creation means each caller of getFilter shares one Filter instance.
        if (filter == null)
            filter = new UserFilter();
        return filter;
    }
}
