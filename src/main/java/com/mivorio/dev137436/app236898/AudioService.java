/*
 * Runs playback as a service that is both started and bound. Commands arrive through
 * onStartCommand and go to play, pause, stopPlayback or skip. Each track is started by startTrack,
 * which builds a new MediaPlayer and prepares it asynchronously; from then on onPrepared,
 * onCompletion and onError move the state along. Every state change goes through setState, which
 * also writes the state into the playlist and broadcasts it. The static instance links the running
 * service to the playlist managers, whose new Playlist objects are handed over on the main thread.
 */
package com.mivorio.dev137436.app236898;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * The player: plays the items of one {@link Playlist} with a {@link MediaPlayer}. The screens bind
 * to it (through {@link ServiceBinder}) to read its state, and start it with the intents whose
 * actions the get...Action methods return (PLAY carries extra.TRACK_INDEX). Every change is sent
 * as a local broadcast: STATE_CHANGED (extra.STATE = the {@link State} name, extra.PLAYER_TYPE),
 * TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED (extra.NOW_PLAYING_TEXT), POSITION_CHANGED
 * (extra.SEEK_POSITION) and ERROR (extra.ERROR_MESSAGE).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Paused can also be reached straight from
     * Preparing, when pause was asked for in the meantime.
     */
    public enum State { Preparing, Stopped, Playing, Paused }

    private static final String TAG = "AudioService";

    private static final String PREFIX = "com.mivorio.dev137436.app236898.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running service, for the playlist managers' static calls */
    private static AudioService instance;

    /** Sent back in STATE_CHANGED; the screens set it to their player type */
    public int playerType;

    /**
     * Built with this service, so a bound screen can reach its public methods directly.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Changed only through setState, so playlist.state and the STATE_CHANGED broadcasts always
     * follow it.
     */
    private State state = State.Stopped;
    /** When true, a track starts at the playlist's saved position instead of the beginning */
    private boolean autoResume;
    /** Pause was pressed while the track was preparing: it stays paused once prepared */
    private boolean pauseWhenPrepared;
    /**
     * stopSelf(lastStartId) stops the service only if no newer command has arrived since that
     * start id.
     */
    private int lastStartId;

    /**
     * A playlist manager has loaded a playlist. A running player on the same playlist takes the
     * new instance over. May be called from any thread.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A playlist manager has expanded the given playlist; same as {@link #onPlaylistLoaded}.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist newPlaylist) {
        // Null is dropped before anything is posted, so the posted task always has a playlist.
        if (newPlaylist == null) {
            return;
        }
        // Posted to the main looper, so takeOver runs on the thread that handles the commands and
        // player callbacks. instance is read only when the task runs, by which time the service
        // may have started or gone.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.takeOver(newPlaylist);
                }
            }
        });
    }

    /**
     * Replaces the playlist by another instance of the same playlist, keeping the current track,
     * the modes and the state. An empty list (such as the template the screens give a manager
     * before expanding) is never taken.
     */
    private void takeOver(Playlist newPlaylist) {
        // Only a different object that isSame calls the same playlist, and that has items, gets
        // past this check.
        if ((playlist == null) || (playlist == newPlaylist) || !playlist.isSame(newPlaylist)
                || (newPlaylist.size() == 0)) {
            return;
        }
        if (currentItem != null) {
            // Matched first by isSameItem, then by URI alone, so a track whose title changed in
            // the reload is still found. If neither matches, setCurrentIndex gets -1.
            int index = newPlaylist.indexOf(currentItem);
            if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            newPlaylist.setCurrentIndex(index);
        }
        // The position, modes and state are copied, so the new instance goes on where the old one
        // was. The MediaPlayer is not touched and keeps playing.
        newPlaylist.position = playlist.position;
        newPlaylist.repeatMode = playlist.repeatMode;
        newPlaylist.playOrder = playlist.playOrder;
        newPlaylist.state = state;
        playlist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Releasing the player here frees the native player together with the service.
        releasePlayer();
        // Cleared only if instance is still this service, so the destroy of an older instance
        // never clears a newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // A bind without the extra keeps the earlier playerType.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept before the command is handled, so a stop inside it passes this command's own id.
        lastStartId = startId;
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                // A missing index arrives as -1. play treats that as invalid and uses the
                // playlist's current track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            } else if (ACTION_NEXT.equals(action)) {
                skip(true);
            } else if (ACTION_PREVIOUS.equals(action)) {
                skip(false);
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed, unless a new command arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist that PLAY, NEXT and PREVIOUS work on. What plays now goes on playing.
     */
    public void setPlaylist(Playlist playlist) {
        // Nothing else changes: currentItem and the player stay, and later setState calls write
        // into the new playlist.
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        return (playlist != null) ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public State getState() {
        return state;
    }

    /** Playing, or preparing to play */
    public boolean isPlaying() {
        return (state == State.Playing) || (state == State.Preparing);
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Playing from the network (a stream or a remote file) rather than from the assets */
    public boolean isStreaming() {
        // A track that is still preparing counts as well, because isPlaying includes Preparing;
        // for example, a REMOTE_FILE being prepared gives true.
        return isPlaying() && (currentItem != null) && !currentItem.isAsset();
    }

    public boolean hasCurrentTrack() {
        // After a stop, currentItem is kept, but this returns false.
        return (currentItem != null) && (state != State.Stopped);
    }

    /** The track played last, also after it stopped; null before the first */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position (ms) in the current track, or -1 while there is none to tell */
    public int getCurrentPosition() {
        // During Preparing the player has no position to give yet, and after a stop it has been
        // released.
        if ((player != null) && ((state == State.Playing) || (state == State.Paused))) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** The title of the current track (its address when it has none), or "" */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if ((currentItem.title != null) && (currentItem.title.length() > 0)) {
            return currentItem.title;
        }
        return (currentItem.uri != null) ? currentItem.uri : "";
    }

    /**
     * Takes the current track back to its beginning.
     */
    public void resetTrack() {
        // The position is reset even with no active player, so the next auto-resuming start begins
        // at the top.
        if (playlist != null) {
            playlist.position = 0;
        }
        // Only a file track with a prepared player is sought. The broadcast below goes out in
        // every case, so screens always hear position 0.
        if ((player != null) && ((state == State.Playing) || (state == State.Paused))
                && (currentItem != null) && !currentItem.type.isLiveStream()) {
            player.seekTo(0);
        }
        Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, 0);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Plays the track at the index; an invalid index means the playlist's current track (or the
     * first). The current track, when it is in this playlist, is resumed when paused and left
     * alone while it plays.
     */
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        AudioItem item = playlist.get(index);
        // With no valid index, the current track counts as the one asked for when it is in this
        // playlist. For example, PLAY with -1 while paused just resumes.
        if ((player != null) && ((item == null) ? (playlist.indexOf(currentItem) != -1) : item.isSameItem(currentItem))) {
            if (state == State.Paused) {
                // The player is resumed where it paused; autoResume plays no part, because the
                // player was never released.
                player.start();
                setState(State.Playing);
                return;
            }
            // A second PLAY while the track is playing or preparing does nothing, so the track
            // does not restart.
            if (isPlaying()) {
                return;
            }
        }
        if (item == null) {
            // For example, in a list of 3 a current index of -1 starts track 0, and a current
            // index of 2 starts track 2.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        startTrack(index);
    }

    private void skip(boolean forward) {
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        if (forward) {
            // advance is told this move is MANUAL, unlike the AUTOMATIC one in onCompletion; what
            // each mode does is decided in Playlist.
            playlist.advance(Playlist.AdvanceMode.MANUAL);
        } else {
            playlist.moveToPrevious();
        }
        // startTrack builds a new player even when the index did not change.
        startTrack(playlist.getCurrentIndex());
    }

    private void startTrack(int index) {
        // The old player is released first, so only one exists at a time and any late callback
        // from it fails the mp != player checks.
        releasePlayer();
        // A pause asked for the previous track must not carry over to this one.
        pauseWhenPrepared = false;
        playlist.setCurrentIndex(index);
        currentItem = playlist.get(index);
        // TRACK_CHANGED and the new text go out before Preparing, so screens already know which
        // track the Preparing state is about.
        broadcaster.sendBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED));
        Intent text = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcaster.sendBroadcast(text);
        setState(State.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens "a.mp3".
                String path = ((folder != null) && !"".equals(folder)) ? (folder + "/" + currentItem.uri) : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer does not need the descriptor once setDataSource returns, so it
                    // is closed at once, also when setDataSource throws.
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later on this thread's
            // looper.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Log.w(TAG, "Unable to play " + currentItem.uri, e);
            fail("Unable to play " + getNowPlayingText() + ": " + e.getMessage());
        }
    }

    private void pause() {
        // The position is saved after pausing, so a later auto-resuming start on this playlist
        // picks it up.
        if ((player != null) && (state == State.Playing)) {
            player.pause();
            rememberPosition();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // No player call is made; the flag makes onPrepared stop at Paused. In Stopped or
            // Paused, PAUSE does nothing.
            pauseWhenPrepared = true;
        }
    }

    private void stopPlayback() {
        // Must run before releasePlayer, because it reads the position from the player and needs
        // the state to still be Playing or Paused.
        rememberPosition();
        releasePlayer();
        setState(State.Stopped);
        stopSelf(lastStartId);
    }

    /** The player state becomes Stopped, then the error is broadcast (so it stays on screen) */
    private void fail(String message) {
        // Unlike stopPlayback, no position is saved, so the playlist keeps the position it had
        // before the failure.
        releasePlayer();
        setState(State.Stopped);
        Intent intent = broadcastIntent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
        stopSelf(lastStartId);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a callback from a player that startTrack has already replaced.
        if (mp != player) {
            return;
        }
        // The seek comes before start, so playback begins at the saved spot; for example, a
        // position of 42000 with autoResume starts 42 s in.
        if (autoResume && (playlist != null) && (playlist.position > 0) && !currentItem.type.isLiveStream()) {
            mp.seekTo(playlist.position);
        }
        // The prepared player is kept but not started. A later PLAY goes through play, which sees
        // Paused and calls start.
        if (pauseWhenPrepared) {
            setState(State.Paused);
            return;
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * The track ended: the playlist says what comes next (see {@link Playlist#advance}).
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((mp != player) || (playlist == null)) {
            return;
        }
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        // Reset after advancing, so the next track starts from its beginning even with autoResume.
        playlist.position = 0;
        // An index that is not valid after advancing means there is nothing to play next. Playback
        // then stops as on STOP, but no position is saved.
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            startTrack(playlist.getCurrentIndex());
        } else {
            releasePlayer();
            setState(State.Stopped);
            stopSelf(lastStartId);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("Unable to play " + getNowPlayingText() + " (error " + what + ", " + extra + ")");
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Keeps the position in a file track, for an auto-resuming start */
    private void rememberPosition() {
        if ((player != null) && (playlist != null) && (currentItem != null) && !currentItem.type.isLiveStream()
                && ((state == State.Playing) || (state == State.Paused))) {
            // The value is in milliseconds, the unit that seekTo in onPrepared reads back.
            playlist.position = player.getCurrentPosition();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Set to null because every other use of player first tests it against null.
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // Written into the playlist as well, so its state field matches the service's while it is
        // the current playlist.
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        // Every broadcast of this service carries CATEGORY_DEFAULT besides its action.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
