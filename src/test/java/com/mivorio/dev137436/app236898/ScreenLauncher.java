/*
 * Builds a plain-text report of one screen. The class is looked up by name in MivorioActivity's
 * package and launched through host. Once its list has rows, the report gathers the action bar
 * title, the adapter's item count, each laid-out row's title and description, and the player's
 * labels and visible buttons, then prints it to standard output.
 */
package com.mivorio.dev137436.app236898;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the screen named by -Dscreen (Radio19496 or Radio117661) under Robolectric
 * through its launcher intent, with the station stand-in running, and prints what it shows.
 * Run it with the README's start command; `mvn test` does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {
    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void start() throws Exception {
        host.startStation();
        // Falls back to Radio19496 when no screen property is given.
        String name = System.getProperty("screen", "Radio19496");
        // An unknown name fails with ClassNotFoundException. A class that is not a MivorioActivity
        // fails in asSubclass before anything is launched.
        final MivorioActivity screen = host.launch(Class.forName(MivorioActivity.class.getPackage().getName() + "." + name)
                .asSubclass(MivorioActivity.class)).get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The result is ignored, so a slow screen still prints whatever it shows when the wait
        // ends.
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0, 10000);

        StringBuilder out = new StringBuilder("\n== ").append(name).append(" ==\n");
        // Uses the activity's own title when there is no support action bar.
        out.append("Title: ").append(screen.getSupportActionBar() != null ? screen.getSupportActionBar().getTitle() : screen.getTitle()).append('\n');
        // Checks for a null adapter again, because the wait above may have ended without one.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        out.append("Stations (").append(count).append("):\n");
        // Lists only the rows laid out as children, so there can be fewer numbered lines than the
        // count printed above.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append("  ").append(i + 1).append(". ").append(text(row, R.id.title))
                    .append(" - ").append(text(row, R.id.description)).append('\n');
        }
        // Both labels are looked up from the decor view; a missing one prints as empty through
        // text().
        out.append("Player: track \"").append(text(screen.getWindow().getDecorView(), R.id.track_title))
                .append("\", time ").append(text(screen.getWindow().getDecorView(), R.id.time_current))
                .append(", buttons:");
        for (int id : new int[] {R.id.play, R.id.pause, R.id.stop}) {
            View button = screen.findViewById(id);
            // Lists only visible buttons, by content description. When pause is gone, only the
            // play and stop descriptions are printed.
            if (button != null && button.getVisibility() == View.VISIBLE) {
                out.append(' ').append(button.getContentDescription());
            }
        }
        System.out.println(out.append('\n'));
    }

    /**
     * Returns an empty string when the parent has no view with this id.
     */
    private static CharSequence text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view == null ? "" : view.getText();
    }
}
