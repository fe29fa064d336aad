/*
 * Plain mutable record of one emote's id, icon, URL, title and enabled flag.
 */
package app.chat.emoticon;

import android.graphics.drawable.Drawable;

public class EmoteInfo {
    public String id;
    public Drawable icon;
    public String url;
    public String title;
    public boolean enabled;
}
