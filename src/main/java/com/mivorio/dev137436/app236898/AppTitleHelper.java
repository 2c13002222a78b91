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
     * The app's name: the given string resource, or the app's label when titleRes is not a
     * resource id (0 or the screens' unset -1).
     */
    public static String getTitle(Context context, int titleRes) {
        if (titleRes > 0) {
            return context.getString(titleRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
