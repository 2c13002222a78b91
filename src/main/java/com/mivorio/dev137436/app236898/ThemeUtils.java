/*
 * Static helpers on a class that cannot be instantiated. resolveAttribute turns a theme attribute
 * into a resource id, and getPrimaryColor reads colorPrimary from a style. getContrastColor and
 * getAccentColor then choose text and mark colours for that background so they stay readable on
 * it.
 */
package com.mivorio.dev137436.app236898;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours taken from the theme: a theme attribute's style, that style's primary colour, and the
 * text and accent colours that read on it.
 */
public final class ThemeUtils {

    /** Text on a dark colour: white at 87.5%. */
    static final int LIGHT_TEXT = 0xdfffffff;
    /** Text on a light colour: black at 87%. */
    private static final int DARK_TEXT = 0xde000000;
    /** The accent is the text colour laid over the base at 54%. */
    private static final int ACCENT_ALPHA = 0x8a;

    private ThemeUtils() {
    }

    /**
     * The resource id the context's theme gives the attribute (such as a style), or 0 when the
     * theme does not set it.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag makes the theme follow references, so an attribute pointing at another
        // resource yields the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colorPrimary of the given style, or of the context's theme when the style does not set
     * one.
     */
    public static int getPrimaryColor(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[] { R.attr.colorPrimary });
        // Black is the default when no colorPrimary value is found.
        int color = a.getColor(0, Color.BLACK);
        // recycle hands the array back to a shared pool, so it must not be read after this line.
        a.recycle();
        return color;
    }

    /**
     * Dark text for a light colour and light text for a dark one, by perceived brightness
     * (ITU-R BT.601 weights).
     */
    public static int getContrastColor(int color) {
        // For example, pure red (255,0,0) gives 255*299/1000 = 76, which is below 128, so light
        // text is chosen.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return (brightness >= 128) ? DARK_TEXT : LIGHT_TEXT;
    }

    /**
     * A softer form of color for marks on base: color at 54% over base, opaque.
     */
    public static int getAccentColor(int base, int color) {
        return Color.rgb(mix(Color.red(base), Color.red(color)),
                mix(Color.green(base), Color.green(color)),
                mix(Color.blue(base), Color.blue(color)));
    }

    private static int mix(int under, int over) {
        // An integer blend with weights 138 and 117 out of 255. For example, over 255 and under 0
        // give 255*138/255 = 138, and inputs in 0..255 keep the result in 0..255.
        return (over * ACCENT_ALPHA + under * (255 - ACCENT_ALPHA)) / 255;
    }
}
