/*
 * Gives static shortcuts that turn resource ids into a color state list or a drawable, delegating
 * to ContextCompat and to the AppCompat resource manager.
 */
package app.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

/**
 * Silences lint for the call to ResourceManagerInternal, an AppCompat class restricted to library
 * use.
 */
@SuppressLint("RestrictedAPI")
public final class ResourceHelper {
    /**
     * Hands the lookup straight to ContextCompat, which resolves the color against the given
     * context's theme.
     */
    public static ColorStateList getColorStateList(Context context,
                                                   int id) {
        return ContextCompat.getColorStateList(context,id);
    }

    /**
     * id must name a drawable resource; lookup goes through ResourceManagerInternal rather than ContextCompat.
     */
    public static Drawable getDrawable(Context context,
                                       int id) {
        return ResourceManagerInternal.get().getDrawable(context,id);
    }
}
