/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through LocalBroadcastManager broadcasts. Every step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, which is how the
 * static readStatus-based queries see progress from any component that has a context. The playlist
 * most recently loaded or expanded is kept in the static currentPlaylist, which EXPAND and SAVE
 * then work on, so a LOAD or a setCurrentPlaylist call must come first. A CANCEL intent is caught
 * in onStartCommand on the main thread, which flags the loader and expander the worker is using
 * and stops the service.
 */
package com.mivorio.dev137436.app236898;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Radio19496_PlaylistManager extends IntentService {

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save, replaced by each loadPlaylist and savePlaylist call; the
     * main thread marks it CANCELLED through onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistLoader storage;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every service instance and the static accessors; set on a
     * successful load or expand and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Expander of the current EXPAND request, kept in a field so a CANCEL arriving mid-expansion
     * can reach it.
     */
    private volatile Playlist.Expander expander;
    /**
     * Set by a CANCEL intent in onStartCommand and not reset in this class; LOAD checks it after
     * reading and EXPAND before expanding, while SAVE does not check it.
     */
    private volatile boolean cancelled;


    public Radio19496_PlaylistManager() {
        super("Radio19496_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, which disables the
     * staleness check in loadPlaylist, so the file loads whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.action.LOAD",
                null,
                context,
                Radio19496_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the read was cancelled or
     * failed. The reason is left in status; a cancelled or failed read leaves ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;

        // A new loader per call lets onStartCommand or onDestroy cancel exactly this read by
        // setting its state.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            // Java requires the FileNotFoundException catch ahead of IOException, its superclass;
            // a missing file maps to NOT_FOUND and any other read error to ERROR_LOADING.
            try {
                // now is taken before the read, so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long fileAge = now - storage.timestamp;
                    // A max age of 0 or less skips the check. With the 24-hour default of
                    // 86,400,000 ms, a file stamped 90,000,000 ms before now is STALE, and a
                    // timestamp later than now gives a negative age and is STALE as well.
                    if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it can receive a playlist whose request then ends as
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last committed by setStatus from the service's private preferences file, so
     * it works without a service instance; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // PlaylistStatus constants must keep their names, because valueOf throws
            // IllegalArgumentException for a stored name with no matching constant.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * Prefix shared by the action and broadcast strings, e.g. prefix + "action.LOAD" is the LOAD
     * action; the extra keys use a different prefix without Radio19496.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.";
    }

    /**
     * Lets other components supply the playlist that EXPAND and SAVE work on without running a
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null or empty
     * filename, or an IOException from the write all end as ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before writing so that onDestroy leaves this loader alone and the
            // write is not marked cancelled.
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so any readStatus call made after the broadcast that usually
     * follows already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so setStatus must run before it; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(
            ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they stay true until a later setStatus replaces
     * LOADING, SAVING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(
            ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(
            ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before any onHandleIntent call, so every broadcast below can
        // use it; LocalBroadcastManager delivers only inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is under way, a loader still loading or saving is marked CANCELLED; during
        // SAVING the write is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isLoading() || storage.isSaving())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A pending or running expansion is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; CANCEL does nothing here
     * because onStartCommand already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // request, including the empty-filename path.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.FILENAME");
                // The 24-hour default (86,400,000 ms) applies only when the extra is absent;
                // createLoadIntent always sends 0, which turns the age check off.
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation wins over the load result: a set flag, a cancelled loader or a
                    // cancelled expander all give CANCELLED_LOADING, replacing whatever status
                    // loadPlaylist left.
                    if (cancelled
                            || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent returnIntent = new Intent();
                                returnIntent.setAction("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // of PLAYLIST_LOADED can read it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                returnIntent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.FILENAME", filename);
                                returnIntent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(returnIntent);
                            }
                        } else {
                            Intent returnIntent = new Intent();
                            returnIntent.setAction("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            returnIntent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.STATUS", status.name());
                            returnIntent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(returnIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.action.EXPAND".equals(action)) {
                // Expands the stored current playlist with tracks from four string-array resources
                // named by the extras; without a current playlist it ends as ERROR_EXPANDING with
                // an error carrying no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandingPlaylist = currentPlaylist;
                if (expandingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = expandingPlaylist.id;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] types = null;
                    Playlist updatedPlaylist = null;
                    boolean saveAfterExpanding = false;
                    String filename = "";
                    // Each id defaults to 0 and must name a string array; Resources.getStringArray
                    // throws Resources.NotFoundException for an id that does not exist, and
                    // nothing here catches it.
                    int filesResId = intent.getIntExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test, so the save flag is read and
                    // savePlaylist later rejects the name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A CANCEL that arrived before the resources are read ends the request here,
                    // before any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    } else if (expandingPlaylist == null) {
                        updatedPlaylist = null;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander goes into the field before expanding so onStartCommand
                            // or onDestroy can cancel it mid-run; artist, artwork, album and genre
                            // are copied over from the current playlist.
                            expander = new Playlist.Expander(expandingPlaylist.id, expandingPlaylist.name);
                            if (expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                types = res.getStringArray(typesResId);
                                expander.artist = expandingPlaylist.artist;
                                expander.artwork = expandingPlaylist.artwork;
                                expander.album = expandingPlaylist.album;
                                expander.genre = expandingPlaylist.genre;
                                updatedPlaylist =
                                        expander
                                        .expand(
                                                files,
                                                titles,
                                                descriptions,
                                                types)
                                        .build();
                            }
                        }
                    }
                    // A cancel seen by the expander takes precedence over its result and reports
                    // CANCELLED_EXPANDING with the original playlist id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (updatedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(updatedPlaylist);
                            if (updatedPlaylist != null) {
                                Intent returnIntent = new Intent();
                                returnIntent.setAction("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces currentPlaylist after
                                // AudioService is told and before PLAYLIST_EXPANDED is sent, so a
                                // later SAVE writes the expanded version.
                                currentPlaylist = updatedPlaylist;
                                returnIntent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.PLAYLIST_ID", updatedPlaylist.id);
                                broadcastManager.sendBroadcast(returnIntent);
                            }
                            // The save runs on this worker thread after the expanded broadcast and
                            // moves the status on to SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(updatedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing was loaded, set or expanded it
                // is null and savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist savingPlaylist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.FILENAME");
                savePlaylist(savingPlaylist, filename);
            } else if ("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it reaches the worker queue, so
     * CANCEL takes effect at once instead of waiting behind the work it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which runs its own cancellation pass.
            stopSelf();
        }

        // Every intent, CANCEL included, still goes to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
