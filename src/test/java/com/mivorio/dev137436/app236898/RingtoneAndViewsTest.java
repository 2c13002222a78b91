/*
 * Checks that SetRingtoneService, started from an intent, downloads a StationServer file and makes
 * it the default sound of each type. A local broadcast receiver, registered in setUp before any
 * service start, fills results, and setSound waits on that list. MediaStoreStandIn, registered
 * under MediaStore.AUTHORITY, records every row the service inserts so the test can follow the
 * returned Uri back to its values. The other tests check which custom view classes a launched
 * Radio19496 inflates, how ScrimInsetsFrameLayout paints once insets arrive, and that Glide
 * decodes a JPEG to ARGB_8888.
 */
package com.mivorio.dev137436.app236898;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import station.StationServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * SetRingtoneService run from its intent; the custom views of the screens' layouts; the Glide
 * module the manifest registers.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneAndViewsTest {
    private final AndroidHost host = new AndroidHost();
    /**
     * Holds every broadcast in arrival order. setSound clears it first, so index 0 is always the
     * answer to its own request.
     */
    private final List<Intent> results = new ArrayList<>();
    /**
     * Started on port 0 so the system picks a free port, which url() reads back from the running
     * server.
     */
    private StationServer files;

    /** The device's MediaStore, the host's part: keeps the rows and knows they are audio. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Inserted rows in insert order; a row's id is its index plus one.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Reports audio/mpeg for any Uri. delete and update report no rows changed, and query
         * returns a null cursor.
         */
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after adding, so ids start at 1 and never repeat within one
            // provider: the third insert returns an id of 3 and is rows.get(2).
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        files = new StationServer(0);
        files.start();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Listens for both RINGTONE_SET and ERROR through LocalBroadcastManager, so only the
        // service's local broadcasts reach results.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        files.stop();
        host.stop();
    }

    /** Starts the service as the screens do and answers the broadcast it sends. */
    private Intent setSound(AudioItem item, int type) throws Exception {
        // Without the clear, a result from an earlier loop pass would be returned as this call's
        // answer.
        results.clear();
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type));
        // Fails the test if no broadcast arrives before host.until gives up at its limit of 10000.
        assertTrue("a result is broadcast", host.until(() -> !results.isEmpty(), 10000));
        return results.get(0);
    }

    private String url(String path) {
        return "http://localhost:" + files.getPort() + path;
    }

    @Test
    public void stationFileBecomesTheDefaultOfEachType() throws Exception {
        // The service's MediaStore inserts land in this instance, so its rows can be inspected
        // afterwards.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // These are the served bytes, read directly, so the file the service writes can be
        // compared byte for byte.
        byte[] track = read(new URL(url("/track.mp3")).openStream());
        AudioItem item = new AudioItem(AudioItem.Type.REMOTE_FILE, url("/track.mp3"), "Jingle", "");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // The same item is set three times, and each pass inserts a new row: the notification pass
        // yields id 2, the alarm pass id 3.
        for (int type : types) {
            Intent result = setSound(item, type);
            assertEquals(SetRingtoneService.RINGTONE_SET, result.getAction());

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
            assertNotNull("the default is set", sound);
            assertEquals(MediaStore.AUTHORITY, sound.getAuthority());
            // Maps the Uri's id back to a list index: an id of 2 becomes rows.get(1).
            ContentValues row = media.rows.get((int) ContentUris.parseId(sound) - 1);
            assertEquals("Jingle", row.getAsString(MediaStore.MediaColumns.TITLE));
            // The DATA column names the local file the service wrote, and its contents must equal
            // the served track.
            assertArrayEquals(track, Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
        }
    }

    @Test
    public void liveStreamOrMissingFileSendsError() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        AudioItem stream = new AudioItem(AudioItem.Type.LIVE_STREAM, url("/stream"), "Live", "");
        AudioItem missing = new AudioItem(AudioItem.Type.REMOTE_FILE, url("/gone.mp3"), "Gone", "");
        // Neither a live stream nor a path the server does not serve may be set; both must end in
        // an ERROR broadcast.
        for (AudioItem item : new AudioItem[] {stream, missing}) {
            assertEquals(SetRingtoneService.ERROR, setSound(item, RingtoneManager.TYPE_ALARM).getAction());
        }
        // After both failures, no default alarm has been written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void screenHoldsTheCustomViews() throws Exception {
        host.startStation();
        Radio19496 screen = host.launch(Radio19496.class).get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waiting for rows guarantees that getChildAt(0) below has a row to return.
        assertTrue("rows shown", host.until(() -> list.getChildCount() > 0, 10000));
        // The layout's root is the first child of the android.R.id.content container.
        ScrimInsetsFrameLayout root = (ScrimInsetsFrameLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(screen.findViewById(R.id.music_controls) instanceof ScrimInsetsLinearLayout);
        assertTrue(list instanceof DetachingRecyclerView);
        assertTrue(list.getChildAt(0) instanceof ScrimInsetsRelativeLayout);
        // The marquee title keeps running without real focus.
        assertTrue(((ScrollingTextView) screen.findViewById(R.id.track_title)).isFocused());

        // The scrim stays off until insets arrive, then paints over them on top of the children.
        assertTrue(root.willNotDraw());
        // A top inset of 24 and a bottom inset of 48, with no side insets.
        root.fitSystemWindows(new Rect(0, 24, 0, 48));
        assertFalse(root.willNotDraw());
        final int scrim = screen.getResources().getColor(R.color.scrim);
        final List<Rect> painted = new ArrayList<>();
        // This Canvas records only the rectangles drawn in the scrim colour and ignores all other
        // drawing.
        root.draw(new Canvas() {
            @Override
            public void drawRect(Rect rect, Paint paint) {
                if (paint.getColor() == scrim) {
                    painted.add(new Rect(rect));
                }
            }
        });
        int width = root.getWidth();
        int height = root.getHeight();
        // The top band runs from y 0 to 24 across the full width. The bottom band ends at the
        // view's height, so for a height of 800 it runs from 752 to 800.
        assertTrue(painted.contains(new Rect(0, 0, width, 24)));
        assertTrue(painted.contains(new Rect(0, height - 48, width, height)));

        // The recycler lets its adapter go once it leaves the window.
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the list from its parent must leave it with no adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideModuleDecodesAtFourBytesPerPixel() throws Exception {
        // A JPEG has no alpha: Glide's default would decode it as RGB_565.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Encodes a 40 by 30 RGB image as JPEG bytes in memory.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // target.get blocks until the load ends, so it runs on its own thread while host.until
        // waits on this one.
        final FutureTarget<Bitmap> target = Glide.with(host.app).load(jpeg.toByteArray()).asBitmap().into(40, 30);
        final Bitmap[] decoded = new Bitmap[1];
        Thread loader = new Thread(() -> {
            try {
                decoded[0] = target.get();
            } catch (Exception e) {
                // The exception ends the thread with decoded[0] still null, so the assertion below
                // fails instead of hanging.
                throw new IllegalStateException(e);
            }
        });
        loader.start();
        // Both conditions must hold: the thread has ended, and it produced a bitmap.
        assertTrue("decoded", host.until(() -> !loader.isAlive(), 10000) && decoded[0] != null);
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }

    /**
     * Reads the stream to its end in 8192-byte chunks and closes it. Only count bytes are copied
     * each time, because a read can fill part of the buffer.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
