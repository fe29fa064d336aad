/*
 * Splits text into space-separated words for a MultiAutoCompleteTextView, finding the word around
 * the cursor and adding a trailing space after a chosen completion.
 */
package app.ui.theme;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer
{
    public int findTokenStart(CharSequence text, int cursor)
    {
        int i = cursor;
        // In "ab cd" with the cursor at 5, the back scan stops at 3, just after the space, and 3
        // is returned.
        while (i > 0 && text.charAt(i - 1) != ' ')
        {
            i--;
        }
        while (i < cursor && text.charAt(i) == ' ')
        {
            i++;
        }
        return i;
    }

    public int findTokenEnd(CharSequence text, int cursor)
    {
        int i = cursor;
        int len = text.length();
        while (i < len)
        {
            if (text.charAt(i) == ' ')
            {
                return i;
            }
            else
            {
                i++;
            }
        }
        // No space after the cursor, so the token runs to the end.
        return len;
    }

    public CharSequence terminateToken(CharSequence text)
    {
        int i = text.length();
        while (i > 0 && text.charAt(i - 1) == ' ')
        {
            i--;
        }
        if (i > 0 && text.charAt(i - 1) == ' ')
        {
            return text;
        }
        else
        {
            if (text instanceof Spanned)
            {
                SpannableString spannableStringBuilder = new SpannableString(text + " ");
                // Copies the spans of the original range onto the new string so styling survives
                // the added space.
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, spannableStringBuilder, 0);
                return spannableStringBuilder;
            }
            else
            {
                return text + " ";
            }
        }
    }
}
