/*
 * Reads the app's display name from the application label in two calls: getTitleResId finds the
 * label's resource id, then getTitle turns that id into text.
 */
package com.mivorio.dev137436.app236898;

import android.content.Context;

/**
 * The app's own name, which the screens share when there is no track to describe.
 */
public final class AppTitleHelper {

    private AppTitleHelper() {
    }

    /**
     * The string resource of the app's label, or 0 when the label is not a resource.
     */
    public static int getTitleResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name, from the resource getTitleResId gave.
     */
    public static String getTitle(Context context, int titleRes) {
        // The 0 that getTitleResId gives for a label that is not a resource names no string, and
        // getString throws Resources.NotFoundException for it.
        return context.getString(titleRes);
    }
}
