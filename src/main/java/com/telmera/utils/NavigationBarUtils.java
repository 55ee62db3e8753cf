/*
 * Looks up the framework dimension by name at runtime; getIdentifier returns 0 when no such
 * resource exists, hence the 0 fallback.
 */
package com.telmera.utils;

import android.content.Context;
import android.content.res.Resources;

public class NavigationBarUtils {

    /**
     * The platform's navigation_bar_height in pixels, 0 when it has none.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
