/*
 * Returns the given text itself as its Spannable, without any copy.
 */
package app.ui.drawable;

import android.text.Spannable;

public class SpannableFactory extends Spannable.Factory
{
    public Spannable newSpannable(CharSequence source)
    {
        return (Spannable)source;
    }
}
