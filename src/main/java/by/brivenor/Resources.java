/*
 * Turns a color resource's string form into a "#RRGGBB" name suitable for HtmlBuilder.color.
 */
package by.brivenor;

import android.content.Context;

import androidx.annotation.ColorRes;

public abstract class Resources {
    public static String getColorName(Context context, @ColorRes int resourceId) {
        String color = context.getResources().getString(resourceId);
        // Longer than 7 means "#AARRGGBB"; dropping three characters removes '#' and alpha, so
        // "#FF6D6E71" becomes "#6D6E71".
        return color.length() > 7 ? "#" + color.substring(3) : color;
    }
}
