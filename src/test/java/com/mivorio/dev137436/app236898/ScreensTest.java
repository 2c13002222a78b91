/*
 * Both tests run checkScreen with their own title and array resources. checkScreen starts the
 * station, launches the screen, and waits until the list has exactly as many children as the
 * titles array. It then compares each row's texts with the arrays, checks the adapter count, the
 * first item's stream, and the initial button visibility. For the track title and time labels, it
 * climbs the view parents to the first solid-colour background and requires enough contrast
 * against it.
 */
package com.mivorio.dev137436.app236898;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Both screens open through their launcher intent with the station stand-in running and show
 * their title, one row per station of their arrays (the .pls entry expanded) and the controls;
 * the now-playing title and time read on what lies behind them, with no seek bar.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void radio19496OpensAndListsItsStations() throws Exception {
        checkScreen(Radio19496.class, R.string.Radio19496_activity_title,
                R.array.Radio19496_track_titles, R.array.Radio19496_track_descriptions);
    }

    @Test
    public void radio117661OpensAndListsItsStations() throws Exception {
        checkScreen(Radio117661.class, R.string.Radio117661_activity_title,
                R.array.Radio117661_track_titles, R.array.Radio117661_track_descriptions);
    }

    private void checkScreen(Class<? extends MivorioActivity> type, int titleRes, int titlesRes,
            int descriptionsRes) throws Exception {
        // The station runs before launch, because the expanded first entry must point at its
        // stream.
        host.startStation();
        MivorioActivity screen = host.launch(type).get();
        String[] titles = screen.getResources().getStringArray(titlesRes);
        String[] descriptions = screen.getResources().getStringArray(descriptionsRes);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits for an exact count, so a list with too few or too many rows fails once the wait
        // gives up.
        assertTrue("rows shown", host.until(() -> list.getChildCount() == titles.length, 10000));

        assertEquals(screen.getString(titleRes), screen.getSupportActionBar().getTitle().toString());
        for (int i = 0; i < titles.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row.findViewById(R.id.description)).getText().toString());
        }
        // Also requires the adapter to hold no items beyond the rows shown.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // The .pls entry was expanded to the stream it names.
        AudioItem first = (AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(0);
        // Confirms the first item's uri is the station's stream on STATION_PORT.
        assertEquals("http://localhost:" + AndroidHost.STATION_PORT + "/stream", first.uri);

        // Before anything plays, play and stop are visible and pause is gone.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stop).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        assertNull(screen.findViewById(R.id.seekbar));
        for (int id : new int[] {R.id.track_title, R.id.time_current}) {
            TextView text = (TextView) screen.findViewById(id);
            View behind = text;
            // Climbs from the label through its parents until a view has a plain ColorDrawable
            // background; that colour is what the text is read against.
            while (!(behind.getBackground() instanceof ColorDrawable)) {
                behind = (View) behind.getParent();
            }
            int background = ((ColorDrawable) behind.getBackground()).getColor();
            // calculateContrast yields a ratio from 1, for equal colours, to 21, for black on
            // white. Here it must be at least 3, and ColorUtils requires the background colour to
            // be opaque.
            assertTrue("contrast of " + screen.getResources().getResourceEntryName(id),
                    ColorUtils.calculateContrast(text.getCurrentTextColor(), background) >= 3);
        }
    }
}
