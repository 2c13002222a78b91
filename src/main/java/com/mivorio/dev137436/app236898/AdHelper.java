/*
 * Gives the screens two static hooks for ads, loadBanner and onActivityRestart. Both return at
 * once and change nothing, so the ad layout keeps whatever the layout file puts in it.
 */
package com.mivorio.dev137436.app236898;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad. The screens call it where the ad service's banner
 * would be loaded into their ad layout, which stays as the layout has it.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Where a banner would be loaded into adLayout; shows no ad.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Where the ad service would be told the screen has come back; does nothing.
     */
    public static void onActivityRestart() {
    }
}
