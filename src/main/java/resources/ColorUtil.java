/*
 * Looks up each colour or drawable first in the loaded skin, under the resource's "type/entry"
 * key, and falls back to the app's own resource when the skin has no value for it.
 */
package resources;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import skin.SkinManager;

/**
 * Colours and drawables by resource id, as the loaded skin recolours them.
 */
public class ColorUtil {

    /**
     * The key joins the resource's type and entry names, so a drawable id asks the skin for
     * "drawable/…" and a colour id for "color/…"; a null return means the skin does not override
     * it.
     */
    private static Integer skinColor(Context context, int resId) {
        return SkinManager.getInstance().getColor(context.getResources().getResourceTypeName(resId) + "/"
                + context.getResources().getResourceEntryName(resId));
    }

    public static int getColor(Context context, int colorRes) {
        Integer color = skinColor(context, colorRes);
        return color != null ? color : ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        Integer color = skinColor(context, drawableRes);
        // A skin value for a drawable id is a colour, so it is wrapped as a flat ColorDrawable.
        return color != null ? new ColorDrawable(color) : ContextCompat.getDrawable(context, drawableRes);
    }
}
