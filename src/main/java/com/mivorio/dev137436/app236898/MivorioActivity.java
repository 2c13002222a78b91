/*
 * An abstract base activity that fixes the order of screen setup. onCreate installs the layout
 * through the abstract hook. onPostCreate then resolves the toolbar theme into colours for
 * onToolbarSwatchReady and posts onDelayedAdLoad to the decor view. Of the abstract queries, only
 * setContentView and isToolbarEnabled are called here. ParentChecker resolves a style by name at
 * run time.
 */
package com.mivorio.dev137436.app236898;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the radio screens. onCreate sets the screen's layout through the setContentView() hook;
 * the toolbar is the theme's action bar, whose title setToolbarTitle sets. Once the screen's own
 * onCreate has run, the toolbar colours are handed to onToolbarSwatchReady, and after the first
 * layout onDelayedAdLoad runs.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the parent screens can be reached, which is when the app has the style the
     * screens name ("material").
     */
    public static class ParentChecker {
        public boolean isReachable(Context context, String themeName) {
            // getIdentifier answers 0 when the app's package has no style of that name, so any
            // nonzero id means the style exists. The lookup goes by name at run time instead of
            // through an R constant.
            return context.getResources().getIdentifier(themeName, "style", context.getPackageName()) != 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the no-argument hook, not one of AppCompatActivity's setContentView overloads.
        // It runs right after super.onCreate, so the layout is in place when the subclass's own
        // onCreate continues past its super call.
        setContentView();
    }

    /**
     * By now the subclass's onCreate has built its views (the music controls included), so the
     * colours can be applied to them. The ad load waits for the first layout pass.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            // The toolbar colour is the primary colour of the toolbar theme, and its text colour
            // the contrast of that.
            int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                int swatchColor = ThemeUtils.getPrimaryColor(this, styleId);
                onToolbarSwatchReady(swatchColor, ThemeUtils.getContrastColor(swatchColor));
            }
        }

        // Posting to the decor view moves the call out of onPostCreate into a later main-thread
        // message. A view that is not yet attached runs posted work once it is attached.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Sets the screen's layout; called once from onCreate.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Runs once after the screen's first layout. The base loads no ad itself.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's colour and the text colour that reads on it.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Finishes a screen's options menu after the screen has inflated its own items, and answers
     * whether to show it. addCommonItems asks for the items all screens share; this app has none
     * (the screens pass false).
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // Answers with the framework's answer for this menu. The inflater and addCommonItems take
        // no part in the result here.
        return super.onCreateOptionsMenu(menu);
    }
}
