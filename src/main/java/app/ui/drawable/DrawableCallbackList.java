/*
 * Relays a drawable's invalidate and schedule calls to every live callback in a list, so one
 * drawable can be shown by several views at once. Each callback is held through a SoftCallback, a
 * soft reference, so the list does not by itself keep a view alive, and each pass drops entries
 * whose referent has been collected. Callbacks join through addCallback and leave only when
 * collected or when clear() empties the list. The list is a CopyOnWriteArrayList, so removing
 * entries inside these loops does not throw.
 */
package app.ui.drawable;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;

import java.lang.ref.SoftReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class DrawableCallbackList implements Drawable.Callback
{
    /**
     * Entries compare by referent, so remove(ref) drops the first entry whose referent is null,
     * which is not always ref itself.
     */
    public final CopyOnWriteArrayList<SoftCallback> callbacks = new CopyOnWriteArrayList<>();

    public void clear()
    {
        callbacks.clear();
    }

    public void invalidateDrawable(@NonNull Drawable who)
    {
        for (int i = 0; i < callbacks.size(); ++i)
        {
            SoftCallback ref = callbacks.get(i);
            Drawable.Callback cb = ref.get();
            if (cb != null)
            {
                // A View is redrawn whole through invalidate() instead of receiving
                // invalidateDrawable.
                if (cb instanceof View)
                {
                    ((View) cb).invalidate();
                }
                else
                {
                    cb.invalidateDrawable(who);
                }
            }
            else
            {
                callbacks.remove(ref);
            }
        }
    }

    public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when)
    {
        for (int i = 0; i < callbacks.size(); ++i)
        {
            SoftCallback ref = callbacks.get(i);
            Drawable.Callback callback = ref.get();
            if (callback != null)
            {
                callback.scheduleDrawable(who, what, when);
            }
            else
            {
                callbacks.remove(ref);
            }
        }
    }

    public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what)
    {
        for (int i = 0; i < callbacks.size(); ++i)
        {
            SoftCallback ref = callbacks.get(i);
            Drawable.Callback callback = ref.get();
            if (callback != null)
            {
                callback.unscheduleDrawable(who, what);
            }
            else
            {
                callbacks.remove(ref);
            }
        }
    }

    public void addCallback(Drawable.Callback cb)
    {
        for (int i = 0; i < callbacks.size(); ++i)
        {
            SoftCallback ref = callbacks.get(i);
            Drawable.Callback callback = ref.get();
            if (callback == null)
            {
                callbacks.remove(ref);
            }
        }
        // addIfAbsent uses SoftCallback.equals, so adding the same callback twice keeps one entry:
        // a second wrapper for view V equals the first because both get() calls return V.
        callbacks.addIfAbsent(new SoftCallback(cb));
    }

    public static final class SoftCallback extends SoftReference<Drawable.Callback>
    {

        public SoftCallback(Drawable.Callback referent)
        {
            super(referent);
        }

        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null || SoftCallback.class != obj.getClass())
            {
                return false;
            }
            // Compares the referents, not the wrappers; two cleared wrappers are equal since both
            // return null.
            return get() == ((SoftCallback) obj).get();
        }

        public int hashCode()
        {
            Drawable.Callback obj = get();
            // A cleared wrapper hashes to 0, in line with cleared wrappers being equal to each
            // other.
            return obj == null ? 0 : obj.hashCode();
        }
    }
}
