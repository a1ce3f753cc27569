package com.bosch.ebike.app.common.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Tints a @see android.graphics.drawable.Drawable with a specified color.
 */
public class DrawableTinter {
    /**
     * Tints the given drawable with the specified color.
     *
     * @param context      Instance of android.content.Context to retrieve the colors / drawables from
     *                     resources.
     * @param drawableId   id of the drawable to tint.
     * @param tintColor    resource id of the color state list to be applied to the drawable.
     *
     * @return instance of @see {android.graphics.drawable.Drawable} @param drawable tinted with the @param tintColor.
     */
    public static Drawable tintDrawable(final Context context,
                                        final int drawableId,
                                        final int tintColor) {
        // Wrapping makes the drawable tintable on older platform versions; the tint then applies
        // to the wrapped drawable.
        final Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId).mutate());

        // The theme-aware getColorStateList overload exists only from API 23; older versions use
        // the deprecated call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DrawableCompat.setTintList(drawable,
                    context.getResources().getColorStateList(tintColor, context.getTheme()));
        } else {
            DrawableCompat.setTintList(drawable, context.getResources().getColorStateList(tintColor));
        }

        // SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint.
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
