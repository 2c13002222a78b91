/*
 * Opens track info the way a user does. askTrackInfo long-presses a screen's first row and clicks
 * the "Track info" entry in the context menu dialog. infoDialog then finds the resulting dialog by
 * its title_text view. The station.song property, set before startStation, supplies the song the
 * dialogs must show. tearDown closes held listener streams, stops host and clears the property, so
 * no state carries into the next test. The last two tests call TrackMetadata.fromStatusPage and
 * RemoteMetadataTask directly, without a screen.
 */
package com.mivorio.dev137436.app236898;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The context menu's "Track info" on both screens against the station stand-in, and the rules
 * of the status page and of file tags beneath it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected dialog texts are joined with this separator, so the dialogs must use the platform
     * separator too.
     */
    private static final String NL = System.lineSeparator();
    /**
     * The song contains commas, so it must come through whole even though a status line splits its
     * fields on commas.
     */
    private static final String SONG = "Band, The - Song, Part 2";

    private final AndroidHost host = new AndroidHost();
    /**
     * Streams are kept open so the station keeps counting them as listeners until tearDown.
     */
    private final List<InputStream> listeners = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        for (InputStream in : listeners) {
            in.close();
        }
        host.stop();
        System.clearProperty("station.song");
    }

    @Test
    public void eachScreenShowsTheStationsSongAndListenersAndKeepsThemOverRotation() throws Exception {
        System.setProperty("station.song", SONG);
        host.startStation();
        // Two connections each read one byte, so both are live listeners. Both come from the same
        // local address, which gives the unique count of 1 in the expected status.
        for (int i = 0; i < 2; i++) {
            InputStream in = new URL("http://localhost:" + AndroidHost.STATION_PORT + "/stream").openStream();
            listeners.add(in);
            in.read();
        }
        String status = "Station is online" + NL + "Listeners: 2 (unique 1)" + NL + "Peak listeners: 2" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps";
        // Each screen shows its own station name, but both read the same station status.
        showsStatusOverRotation(Radio19496.class, "Mivorio FM", status);
        showsStatusOverRotation(Radio117661.class, "City Radio", status);
    }

    private void showsStatusOverRotation(Class<? extends MivorioActivity> type, String station, String status) throws Exception {
        ActivityController<? extends MivorioActivity> controller = host.launch(type);
        askTrackInfo(controller.get());
        assertTrue(host.until(() -> infoDialog() != null, 10000));
        // The title text is the station name, a blank line, then the song.
        assertEquals(station + NL + NL + SONG, text(infoDialog(), R.id.title_text));
        assertEquals(status, text(infoDialog(), R.id.shoutcast_text));

        // Recreating the activity, as a rotation does, must bring the dialog back, owned by the
        // new activity and showing the same texts.
        controller.recreate();
        host.settle();
        assertTrue(infoDialog() != null && infoDialog().getOwnerActivity() == controller.get());
        assertEquals(station + NL + NL + SONG, text(infoDialog(), R.id.title_text));
        assertEquals(status, text(infoDialog(), R.id.shoutcast_text));
    }

    @Test
    public void withTheStationDownRadio117661ToastsAndRemembersTheStreamAndRadio19496ShowsTheTitleAlone() throws Exception {
        // The array follows launch order: index 0 is Radio117661, index 1 is Radio19496.
        MivorioActivity[] screens = launchBothThenStopTheStation();
        Radio117661 r117 = (Radio117661) screens[0];
        Radio19496 r19 = (Radio19496) screens[1];

        askTrackInfo(r117);
        // Radio117661 reports the failed lookup with a toast rather than a dialog.
        assertTrue(host.until(() -> "Could not get the station's track info".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // lastBadHtml holds the stream URL whose lookup failed.
        assertEquals("http://localhost:8019/stream", r117.lastBadHtml);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Asked again, the remembered stream is not queried: the dialog opens with the title alone.
        askTrackInfo(r117);
        assertTrue(host.until(() -> infoDialog() != null, 10000));
        assertEquals("City Radio", text(infoDialog(), R.id.title_text));
        // With no status to show, the status text view is hidden.
        assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());

        askTrackInfo(r19);
        // The owner check ensures this is r19's dialog, not the one r117 opened before.
        assertTrue(host.until(() -> infoDialog() != null && infoDialog().getOwnerActivity() == r19, 10000));
        assertEquals("Mivorio FM", text(infoDialog(), R.id.title_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        MivorioActivity[] screens = launchBothThenStopTheStation();
        Radio117661 r117 = (Radio117661) screens[0];
        Radio19496 r19 = (Radio19496) screens[1];
        // A station that takes the request and never answers keeps the lookup running.
        ServerSocket silent = new ServerSocket(AndroidHost.STATION_PORT, 50, InetAddress.getLoopbackAddress());
        try {
            askTrackInfo(r117);
            // The two screens keep their task in differently named fields; each reference is taken
            // before the cancel.
            AsyncTask<?, ?, ?> task117 = r117.infoTask;
            ShadowDialog.getLatestDialog().cancel();
            askTrackInfo(r19);
            AsyncTask<?, ?, ?> task19 = r19.trackInfoTask;
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            host.settle();
            // Cancelling the progress dialog must cancel each screen's task.
            assertTrue(task117.isCancelled() && task19.isCancelled());
            assertFalse(progress.isShowing());
            // Closing the socket makes the pending lookups fail; because the tasks are cancelled,
            // neither may show a dialog or a toast.
            silent.close();     // the lookups now fail; cancelled, they must not call back
            // A cancelled AsyncTask reaches FINISHED only after its background work returns, so
            // this waits for both failures.
            assertTrue(host.until(() -> task117.getStatus() == AsyncTask.Status.FINISHED
                    && task19.getStatus() == AsyncTask.Status.FINISHED, 10000));
            host.settle();
            assertNull(infoDialog());
            assertNull(ShadowToast.getLatestToast());
        } finally {
            // Closing an already closed ServerSocket has no effect, so this repeat is harmless.
            silent.close();
        }
    }

    @Test
    public void aStatusPageThatIsNotTheShoutcastLineIsAFailure() {
        // A page that is not a status line gives null.
        assertNull(TrackMetadata.fromStatusPage("<html><body><h1>Not found</h1></body></html>"));
        // Six fields with no song field gives null.
        assertNull(TrackMetadata.fromStatusPage("<html><body>2,1,2,100,1,128</body></html>"));
        // A non-numeric count field gives null.
        assertNull(TrackMetadata.fromStatusPage("<html><body>2,1,two,100,1,128,Song</body></html>"));
    }

    @Test
    public void aRemoteFilesTagsBecomeItsSongAndAnUnreadableFileIsAFailure() throws Exception {
        String url = "http://localhost:8019/track.mp3";
        // The source is keyed by URL and an empty header map. It must match the source the task's
        // retriever opens, so the shadow answers with these tags.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        // The bitrate is registered in bits per second: 128000 reads back as a bitrate of 128.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        String bad = "http://localhost:8019/page.html";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, new HashMap<String, String>()),
                new IllegalArgumentException("not audio"));

        // Each callback stores {success, metadata} in its own slot.
        final Object[][] answers = new Object[2][];
        new RemoteMetadataTask((success, metadata) -> answers[0] = new Object[] {success, metadata}).execute(url);
        new RemoteMetadataTask((success, metadata) -> answers[1] = new Object[] {success, metadata}).execute(bad);
        assertTrue(host.until(() -> answers[0] != null && answers[1] != null, 10000));
        TrackMetadata tags = (TrackMetadata) answers[0][1];
        assertEquals(true, answers[0][0]);
        // The artist and title are joined with " - ".
        assertEquals("Band - Song", tags.getCurrentSong());
        assertEquals(128, tags.bitrate);
        assertEquals(false, answers[1][0]);
        // A failure reports false with no metadata.
        assertNull(answers[1][1]);
    }

    /** Long-presses the screen's first row and picks "Track info" from its context menu. */
    private void askTrackInfo(MivorioActivity screen) throws Exception {
        waitForRows(screen);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The long press must be handled and must open the context menu as an AlertDialog.
        assertTrue(list.getChildAt(0).performLongClick());
        // The menu dialog's adapter holds MenuItems, which are searched by title.
        Adapter menu = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            if ("Track info".equals(((MenuItem) menu.getItem(i)).getTitle().toString())) {
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no Track info entry");
    }

    private MivorioActivity[] launchBothThenStopTheStation() throws Exception {
        host.startStation();
        // The array order is the one callers index by: Radio117661 first, then Radio19496.
        MivorioActivity[] screens = {host.launch(Radio117661.class).get(), host.launch(Radio19496.class).get()};
        waitForRows(screens[0]);
        waitForRows(screens[1]);
        // Stops the station while both screens stay open with their rows loaded.
        host.stop();
        return screens;
    }

    private void waitForRows(MivorioActivity screen) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(host.until(() -> list.getChildCount() > 0, 10000));
    }

    /** The track info dialog on screen, or null. */
    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only if it is showing and has title_text, so the progress dialog and the
        // context menu are never returned.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
