/*
 * Drives the two station screens against AudioService as a user would, checking both the service's
 * state and what the screen shows. Each test opens a screen through the host, which starts the
 * station on its fixed port, waits for at least three rows, then taps rows, buttons and menu
 * items. Playback timing comes from ShadowMediaPlayer: per-source media info or exceptions set
 * before the tap decide duration, preparation delay and failure, and the main looper is idled by
 * whole seconds to move through them. Checks wait with the host's until, since the service reaches
 * the screen through broadcasts.
 */
package com.mivorio.dev137436.app236898;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tapping a station plays it through AudioService, and the screen follows the service's broadcasts
 * (title, time, play/pause, blinking while paused); Stop, shuffle and repeat. Play on the other
 * screen starts that screen's station; Pause while a station connects holds.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Data-source keys for ShadowMediaPlayer, so they must equal the URLs the stations play, on
     * the host's fixed port 8019.
     */
    private static final String JAZZ = "http://localhost:8019/stream?channel=jazz";
    private static final String TALK = "http://localhost:8019/stream?channel=talk";

    private final AndroidHost host = new AndroidHost();
    /**
     * The same instance the host holds, since service() returns its map entry.
     */
    private final AudioService service = (AudioService) host.service(new Intent(host.app, AudioService.class));
    private Activity screen;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void radio19496PlaysPausesSwitchesAndStops() throws Exception {
        open(Radio19496.class);
        // Rows count from 0, so row 1 is the second station.
        tapRow(1);
        assertPlaying("Mivorio Live");

        click(R.id.pause);
        assertTrue(host.until(() -> service.getState() == AudioService.State.Paused, 5000));
        assertVisible(R.id.play, true);
        assertVisible(R.id.pause, false);
        TextView time = text(R.id.time_current);
        int[] blink = new int[3];
        for (int i = 0; i < blink.length; i++) {
            // Each step moves the main looper one second, so the visibility is sampled once per
            // second.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            blink[i] = time.getVisibility();
        }
        // While paused the time toggles every second: hidden, shown, hidden over three steps.
        assertEquals(Arrays.toString(new int[] {View.INVISIBLE, View.VISIBLE, View.INVISIBLE}), Arrays.toString(blink));

        click(R.id.play);
        assertPlaying("Mivorio Live");
        // Playing again leaves the time shown.
        assertEquals(View.VISIBLE, time.getVisibility());

        tapRow(2);
        // Tapping another row switches the station without a stop in between.
        assertPlaying("Mivorio Jazz");

        click(R.id.stop);
        assertStopped();

        tapRow(1);
        assertPlaying("Mivorio Live");
        // The menu's stop item must behave like the stop button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        assertStopped();
    }

    @Test
    public void radio117661PlaysTappedRowAndShowsPrepareError() throws Exception {
        // Preparing TALK fails with this IOException, whose message the screen must then show.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TALK), new IOException("connection refused"));
        open(Radio117661.class);
        tapRow(1);
        assertPlaying("City News");

        tapRow(2);
        assertTrue(host.until(() -> text(R.id.track_title).getText().toString().contains("connection refused"), 5000));
        // The failed prepare leaves the service Stopped with Play offered again.
        assertEquals(AudioService.State.Stopped, service.getState());
        assertVisible(R.id.play, true);
    }

    @Test
    public void shuffleAndRepeatChoicesAreStoredAndReachThePlayer() throws Exception {
        // The last station ends after 3 s; what follows depends on the repeat mode in the service
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(JAZZ), new ShadowMediaPlayer.MediaInfo(3000, 0));
        open(Radio19496.class);
        tapRow(2);
        assertPlaying("Mivorio Jazz");
        // The screens' shared preferences file, where the chosen modes are stored by name.
        SharedPreferences prefs = host.app.getSharedPreferences("com.mivorio.dev137436.app236898.AudioActivity", Context.MODE_PRIVATE);

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlaylist().playOrder);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, service.getPlaylist().playOrder);

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // With repeat-all, the end of the last station, Jazz, wraps to the first row.
        endTrack();
        assertPlaying("Mivorio FM");

        // Back to Jazz, the one source given a 3-second duration, so the next end comes soon.
        tapRow(2);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        endTrack();
        // Repeat-single replays the same station.
        assertPlaying("Mivorio Jazz");

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        endTrack();
        // With repeat off, the end of the last station stops playback.
        assertStopped();
    }

    @Test
    public void playOnTheOtherScreenStartsItsOwnStation() throws Exception {
        ActivityController<Radio19496> first = open(Radio19496.class);
        tapRow(1);
        assertPlaying("Mivorio Live");
        // Leaving the first screen while Live keeps playing in the service.
        first.pause().stop();

        show(host.launch(Radio117661.class));
        click(R.id.play);
        // Play on the second screen starts its own station rather than resuming the one already
        // playing.
        assertPlaying("City Radio");
    }

    @Test
    public void pauseWhileAStationConnectsEndsPausedOnceItIsPrepared() throws Exception {
        // Duration 60 s with a 2-second preparation delay, so the service stays Preparing until
        // the looper moves 2 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(JAZZ), new ShadowMediaPlayer.MediaInfo(60000, 2000));
        open(Radio19496.class);
        tapRow(2);
        assertEquals(AudioService.State.Preparing, service.getState());
        assertVisible(R.id.pause, true);

        // Pause is pressed while the source is still preparing.
        click(R.id.pause);
        host.settle();
        // Three seconds passes the 2-second delay, so preparation completes after the pause.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        host.settle();
        assertEquals(AudioService.State.Paused, service.getState());
        assertVisible(R.id.play, true);
        assertVisible(R.id.pause, false);
        int shown = text(R.id.time_current).getVisibility();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Within one more second the time's visibility has flipped, so the paused blink is
        // running.
        assertTrue(shown != text(R.id.time_current).getVisibility());

        click(R.id.play);
        assertPlaying("Mivorio Jazz");
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type) throws Exception {
        // Starts the station on the fixed port; tearDown stops it through the host.
        host.startStation();
        return show(host.launch(type));
    }

    private <T extends Activity> ActivityController<T> show(ActivityController<T> controller) throws Exception {
        screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits until at least three station rows are laid out, because the list fills
        // asynchronously.
        assertTrue(host.until(() -> list.getChildCount() >= 3, 10000));
        return controller;
    }

    private void tapRow(int row) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        // settle delivers the start command the tap queued to the service.
        host.settle();
    }

    private void click(int id) {
        // No settle here, so callers wait with until.
        screen.findViewById(id).performClick();
    }

    /** Lets the playing track run to its end */
    private void endTrack() {
        // Four seconds passes the 3-second duration given to Jazz.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    }

    private void assertPlaying(String title) throws Exception {
        assertTrue(host.until(() -> service.getState() == AudioService.State.Playing
                && title.equals(service.getCurrentItem().title), 5000));
        assertEquals(title, text(R.id.track_title).getText().toString());
        assertVisible(R.id.pause, true);
        assertVisible(R.id.play, false);
    }

    private void assertStopped() throws Exception {
        assertTrue(host.until(() -> service.getState() == AudioService.State.Stopped, 5000));
        assertEquals("0:00", text(R.id.time_current).getText().toString());
        assertEquals("", text(R.id.track_title).getText().toString());
        assertVisible(R.id.play, true);
        assertVisible(R.id.pause, false);
    }

    private void assertVisible(int id, boolean visible) {
        assertEquals(visible, screen.findViewById(id).getVisibility() == View.VISIBLE);
    }

    private TextView text(int id) {
        return (TextView) screen.findViewById(id);
    }
}
