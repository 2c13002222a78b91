/*
 * Tests how each screen's playlist manager builds its station list: expanding the .pls the
 * resource arrays name through the local station, saving it as JSON and loading it on a later
 * start. record turns the manager's local broadcasts into "ACTION status" strings in events, so
 * tests assert on the order of loading, expanding, saving and errors. Tests shape the saved file
 * first (missing, stale, unreadable) or stop the station to make expansion fail, then launch
 * through the host and wait until the list and stored status settle. The screen's rows and adapter
 * items show what the user sees.
 */
package com.mivorio.dev137436.app236898;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The station list of each screen as its playlist manager builds, saves and reloads it, with the
 * station stand-in serving the .pls the arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The URI every expanded station must have, on the host's fixed port.
     */
    private static final String STREAM = "http://localhost:" + AndroidHost.STATION_PORT + "/stream";
    private static final String FILE_19496 = "Radio19496_playlist.json";

    private final AndroidHost host = new AndroidHost();
    /** The manager broadcasts in order, as "ACTION status" (the STATUS extra, else the stored status) */
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void firstStartExpandsAndSavesThenSecondStartLoadsTheSavedList() throws Exception {
        host.startStation();
        ActivityController<Radio19496> first = firstStart(Radio19496.class, Radio19496_PlaylistManager.getActionPrefix(),
                FILE_19496, "Mivorio FM", "Mivorio Live", "Mivorio Jazz");

        events.clear();
        // Destroying the screen triggers the save that the wait below expects.
        first.pause().stop().destroy();
        assertTrue(host.until(() -> events.contains("PLAYLIST_SAVED SAVED"), 10000));
        // With the station stopped, the second start can only get its list from the saved file.
        host.stop();
        events.clear();
        Radio19496 second = host.launch(Radio19496.class).get();
        assertTrue(host.until(() -> shows(second, "Mivorio FM", "Mivorio Live", "Mivorio Jazz"), 10000));
        assertEquals(STREAM, item(second, 0).uri);
        // FRESH load with no expansion or error shows the saved file was used as it stood.
        assertTrue(events.toString(), events.contains("PLAYLIST_LOADED FRESH"));
        for (String event : events) {
            assertFalse(event, event.startsWith("PLAYLIST_NOT_LOADED") || event.startsWith("PLAYLIST_EXPANDED") || event.startsWith("ERROR"));
        }
    }

    @Test
    public void firstStartOfTheOtherScreenGoesThroughItsManager() throws Exception {
        host.startStation();
        firstStart(Radio117661.class, Radio117661_PlaylistManager.getActionPrefix(),
                "Radio117661_playlist.json", "City Radio", "City News", "City Talk");
        // The stored status stays SAVED after the first start.
        assertEquals(PlaylistStatus.SAVED, Radio117661_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void fileOlderThanADayIsExpandedAgain() throws Exception {
        // Builds and saves the list from the resource arrays directly, without a screen, so the
        // file exists before launch.
        Playlist.Expander expander = new Playlist.Expander(host.app);
        expander.name = "Radio19496/radio_playlist_236898_137436_19496";
        new Playlist.PlaylistLoader(expander.fromResources(host.app, R.array.Radio19496_track_files,
                R.array.Radio19496_track_titles, R.array.Radio19496_track_descriptions, R.array.Radio19496_track_types)
                .build()).save(host.app, FILE_19496);
        File file = host.app.getFileStreamPath(FILE_19496);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 25 hours back, an hour beyond one day.
        long dayAndHourAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        // Only the timestamp changes; the stations in the file stay valid.
        Files.write(file.toPath(), json.put("timestamp", dayAndHourAgo).toString().getBytes(StandardCharsets.UTF_8));
        host.startStation();
        record(Radio19496_PlaylistManager.getActionPrefix());

        Radio19496 screen = host.launch(Radio19496.class).get();
        assertTrue(host.until(() -> Radio19496_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED
                && shows(screen, "Mivorio FM", "Mivorio Live", "Mivorio Jazz"), 10000));
        // The manager's first answer must be that the file was too old.
        assertEquals("PLAYLIST_NOT_LOADED STALE", events.get(0));
        assertEquals(STREAM, item(screen, 0).uri);
        // Example: a save now gives a timestamp above now minus 24 h, which is dayAndHourAgo plus
        // one hour, so the file was written again.
        assertTrue(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getLong("timestamp") > dayAndHourAgo + 60 * 60 * 1000L);
    }

    @Test
    public void unreachablePlsEndsInErrorExpandingAndStopsTheRefreshSpinner() throws Exception {
        host.startStation();
        Radio19496 screen = firstStart(Radio19496.class, Radio19496_PlaylistManager.getActionPrefix(),
                FILE_19496, "Mivorio FM", "Mivorio Live", "Mivorio Jazz").get();
        // Station stopped, so the refresh cannot fetch the .pls.
        host.stop();
        events.clear();

        Menu menu = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // True means the refresh item was handled, and its expanded action view is the spinner.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(host.until(() -> events.contains("ERROR ERROR_EXPANDING") && !refresh.isActionViewExpanded(), 10000));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio19496_PlaylistManager.readStatus(host.app));
        // The failed refresh keeps the list already shown.
        assertTrue(shows(screen, "Mivorio FM", "Mivorio Live", "Mivorio Jazz"));
    }

    @Test
    public void unreadableSavedFileEndsInErrorLoadingAndIsExpandedAgain() throws Exception {
        // A saved file whose contents cannot be read as a playlist.
        Files.write(host.app.getFileStreamPath("Radio117661_playlist.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        host.startStation();
        record(Radio117661_PlaylistManager.getActionPrefix());

        Radio117661 screen = host.launch(Radio117661.class).get();
        assertTrue(host.until(() -> Radio117661_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED
                && shows(screen, "City Radio", "City News", "City Talk"), 10000));
        // The unreadable file is reported first, before the list is expanded again.
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", events.get(0));
    }

    @Test
    public void radio19496RefreshKeepsTheShuffleAndReachesThePlayerOnceLeft() throws Exception {
        refreshKeepsTheShuffleAndReachesThePlayerOnceLeft(Radio19496.class, Radio19496_PlaylistManager.getActionPrefix(),
                FILE_19496, "Mivorio FM", "Mivorio Live", "Mivorio Jazz");
    }

    @Test
    public void radio117661RefreshKeepsTheShuffleAndReachesThePlayerOnceLeft() throws Exception {
        refreshKeepsTheShuffleAndReachesThePlayerOnceLeft(Radio117661.class, Radio117661_PlaylistManager.getActionPrefix(),
                "Radio117661_playlist.json", "City Radio", "City News", "City Talk");
    }

    @Test
    public void plsEntriesBecomeStreamsInNumberOrder() {
        // Keys in mixed case, a CRLF line end and entries numbered 10 then 2.
        String pls = "[playlist]\nNumberOfEntries=2\r\nFile10=http://a/second\nTitle10=Second\n"
                + "file2=http://a/first\ntitle2=First\nLength2=-1\nVersion=2\n";
        List<AudioItem> items = Playlist.Expander.parse("http://a/x.pls", pls, null, "desc");
        assertEquals(2, items.size());
        // Entry 2 comes before entry 10, so entries are ordered by number, not by the text of
        // their keys.
        assertEquals("http://a/first", items.get(0).uri);
        assertEquals("First", items.get(0).title);
        assertEquals("Second", items.get(1).title);
        assertEquals("desc", items.get(1).description);
        assertEquals(AudioItem.Type.LIVE_STREAM, items.get(1).type);
        // A title passed in takes the place of the one in the .pls.
        assertEquals("Array title", Playlist.Expander.parse("http://a/x.pls", pls, "Array title", null).get(0).title);
    }

    /**
     * A new user's first start: no saved file (NOT_FOUND), the .pls is expanded into the
     * stand-in's stream, the list is shown, and the file is saved (status SAVED).
     */
    private <T extends Activity> ActivityController<T> firstStart(Class<T> type, String prefix, String filename,
            String... titles) throws Exception {
        // Recording starts before launch, so the first broadcast is captured.
        record(prefix);
        ActivityController<T> controller = host.launch(type);
        T screen = controller.get();
        assertTrue(host.until(() -> events.contains("PLAYLIST_SAVED SAVED") && shows(screen, titles), 10000));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", events.get(0));
        // The expansion has to follow the failed load directly.
        assertTrue(events.get(1).startsWith("PLAYLIST_EXPANDED"));
        assertEquals(STREAM, item(screen, 0).uri);
        // The saved JSON writes each slash as \/, so the expected text is escaped the same way.
        assertTrue(new String(Files.readAllBytes(screen.getFileStreamPath(filename).toPath()), StandardCharsets.UTF_8)
                .contains(STREAM.replace("/", "\\/")));
        return controller;
    }

    /**
     * A refresh keeps the play order chosen from the menu, and one that ends after the screen was
     * left still hands the new list to the player.
     */
    private <T extends Activity> void refreshKeepsTheShuffleAndReachesThePlayerOnceLeft(Class<T> type, String prefix,
            String filename, String... titles) throws Exception {
        host.startStation();
        ActivityController<T> controller = firstStart(type, prefix, filename, titles);
        // The same AudioService instance the host created, to see the playlist the manager hands
        // it.
        AudioService player = (AudioService) host.service(new Intent(host.app, AudioService.class));
        shadowOf(controller.get()).clickMenuItem(R.id.shuffle_mode_on);
        events.clear();
        refresh(controller.get());
        assertTrue(host.until(() -> !events.isEmpty() && events.get(0).startsWith("PLAYLIST_EXPANDED"), 10000));
        // Kept so the wait below can tell a new playlist object by identity.
        Playlist shown = player.getPlaylist();
        assertEquals(Playlist.PlayOrder.SHUFFLE, shown.playOrder);

        refresh(controller.get());
        // The second refresh is left running while the screen pauses and stops.
        controller.pause().stop();
        assertTrue(host.until(() -> player.getPlaylist() != shown, 10000));
        // The new playlist keeps all stations and the shuffle order.
        assertEquals(titles.length, player.getPlaylist().size());
        assertEquals(Playlist.PlayOrder.SHUFFLE, player.getPlaylist().playOrder);
    }

    private static void refresh(Activity screen) {
        // Triggers refresh through the toolbar menu, as a tap on the item does.
        assertTrue(((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(R.id.refresh, 0));
    }

    private void record(final String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Not every broadcast carries STATUS; without it the status stored when the
                // broadcast arrives is used.
                String status = intent.getStringExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.STATUS");
                if (status == null) {
                    status = prefix.contains("Radio19496") ? Radio19496_PlaylistManager.readStatus(host.app).name()
                            : Radio117661_PlaylistManager.readStatus(host.app).name();
                }
                // Drops the prefix and "broadcast." so only the action name remains, such as
                // PLAYLIST_SAVED.
                events.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + " " + status);
            }
        }, filter);
    }

    /** Whether the list shows these station titles, in order */
    private static boolean shows(Activity screen, String... titles) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A differing row count means the list is not yet, or no longer, exactly these stations.
        if (list.getChildCount() != titles.length) {
            return false;
        }
        for (int i = 0; i < titles.length; i++) {
            // contentEquals compares against the TextView's CharSequence without converting it.
            if (!titles[i].contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText())) {
                return false;
            }
        }
        return true;
    }

    private static AudioItem item(Activity screen, int row) {
        // The item bound to the row, read from the adapter so its URI can be checked.
        return (AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }
}
