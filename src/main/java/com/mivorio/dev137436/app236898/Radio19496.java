/*
 * Shows one playlist of radio or audio tracks in a list, drives a bound playback service from it,
 * and offers per-track actions such as track info, sharing, downloading and setting a track as a
 * ringtone. onCreate either builds the playlist from resource arrays or asks a playlist manager
 * service to load or expand it; the manager's replies arrive as local broadcasts that replace the
 * playlist field, hand it to the playback service and refresh the list. onStart binds the playback
 * service and registers the three broadcast receivers, and onStop saves, unbinds and unregisters
 * them again, so most UI updates happen between those two calls. The playlist field, the
 * audioService reference and the one-shot autoplay request fields are shared by the service
 * connection, the receivers and the click handlers, and playback UI changes are applied only while
 * the service is playing this activity's playlist.
 */
package com.mivorio.dev137436.app236898;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements three listener interfaces so that control buttons, list row clicks and row context
 * menus all route back to this instance; updateTrackList passes this activity to the adapter for
 * each of them.
 */
public class Radio19496 extends MivorioActivity
    implements View.OnClickListener,
		AudioListAdapter.OnItemClickListener,			// for list item click
		AudioListAdapter.OnItemContextMenuListener
{
    private static boolean verboseLogging = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Created in onCreate; playTrack, the state receiver and several menu handlers call
	 * recyclerView.getAdapter() without a null check, so they must not run before onCreate.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Also used to restore the scroll position saved under KEY_LAST_VISIBLE_ITEM and to read the
	 * first fully visible row in savePlaybackPosition.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Set from the binder in onServiceConnected; onServiceDisconnected clears only serviceBound,
	 * so this reference stays set until onDestroy and each use checks it for null rather than
	 * relying on serviceBound.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioCacheApi audioCacheApi;
	/**
	 * One-shot request to start track 0; consumed and cleared by whichever of onServiceConnected
	 * or updateTrackList first finds both a playlist and a service.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, -1 meaning no request; it
	 * takes precedence over autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayIndex = -1;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it then, and the flag is kept across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist can be
	 * expanded.
	 */
	private boolean refreshNeeded;
	/**
	 * Whether the playlist comes from the manager service (load, expand, save) instead of being
	 * built directly from resources; onStop and onRestart only touch the manager when it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager localBroadcastManager;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Request codes 1 to 3 serve twice: as the runtime permission request code and as
	 * pendingRequestCode, so a permission result can be mapped back to the sound type to set.
	 */
	private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
	private static final int REQUEST_NOTIFICATION_SOUND_PERMISSIONS = 2;
	private static final int REQUEST_ALARM_SOUND_PERMISSIONS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult watches for it to resume
	 * a pending sound request.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Passed to the cache service as its current key when the cache connection comes up.
	 */
	protected static final String STREAM_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), passed as the maximum age when
	 * loading the saved playlist.
	 */
	private static final long CACHE_TIME_MILLISECS = 86400000L;
	private static final String EXTRA_AUTOPLAY_INTENT =
			"com.mivorio.dev137436.app236898.extra.AUTOPLAY_INTENT";

	// Context menu groups
	private static final int AUDIO_DETAILS_RINGTONE_GROUP_ID = 1;
	/**
	 * Context menu group ids; onCreateItemContextMenu stores the track index as the menu item id,
	 * and onContextItemSelected switches on the group id to pick the action and reads the index
	 * back from the item id.
	 */
	private static final int AUDIO_DETAILS_NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int AUDIO_DETAILS_ALARM_SOUND_GROUP_ID = 3;
	private static final int AUDIO_DETAILS_SHARE_GROUP_ID = 4;
	private static final int AUDIO_DETAILS_FILE_INFO_GROUP_ID = 6;
	private static final int AUDIO_DETAILS_PLAY_AFTER_DOWNLOAD_GROUP_ID = 11;
	private static final int AUDIO_DETAILS_DOWNLOAD_GROUP_ID = 12;
	private static final int AUDIO_DETAILS_CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int AUDIO_DETAILS_NOTIFICATION_PLAY_GROUP_ID = 14;
	private static final int AUDIO_DETAILS_NOTIFICATION_DETAILS_GROUP_ID = 15;
	private static final int AUDIO_DETAILS_NOTIFICATION_PAUSE_GROUP_ID = 16;
	private static final int AUDIO_DETAILS_NOTIFICATION_STOP_GROUP_ID = 17;
	private static final int AUDIO_DETAILS_CACHE_STATUS_GROUP_ID = 18;
	private static final int AUDIO_DETAILS_DELETE_FROM_CACHE_GROUP_ID = 19;

	/**
	 * Managed dialog ids passed to showDialog and handled by onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO		= 2;
	static final int DIALOG_GETTING_INFO	= 3;

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track info
	 * dialog, title text and refresh state survive recreation.
	 */
	private static final String SAVED_SHOWING_TRACK_INFO	= "ShowingTrackInfo";
	private static final String SAVED_TRACK_INFO_TITLE 		= "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM 		= "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST 	= "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR 		= "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST 	= "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION= "TrackInfoDescription";
	private static final String SAVED_TRACK_INFO_SCROLL_Y	= "TrackInfoScrollY";
	private static final String SAVED_LAST_BAD_7HTML 		= "LastBad7Html";
	private static final String SAVED_GETTING_TRACK_INFO 	= "GettingTrackInfo";
	private static final String SAVED_REFRESH_NEEDED 		= "NeedRefreshAction";
	private static final String SAVED_REFRESH_PROGRESS 		= "StartProgressWhenActionReady";
	private static final String SAVED_PLAYLIST_EXPANDABLE 	= "PlaylistIsExpandable";
	private static final String SAVED_LAST_STATUS_TEXT 		= "StatusText";

	/**
	 * Keys in the activity's private preferences, written by savePlaybackPosition; only the list
	 * index is read back, by updateTrackList to scroll the list.
	 */
	private static final String KEY_LAST_VISIBLE_ITEM		= "listIndex";
	private static final String KEY_PLAYER_STATE			= "playerState";
	private static final String KEY_PLAYING_TRACK			= "currentTrack";

	/**
	 * Cache file merged into the cache service once its connection comes up.
	 */
	private static final String CACHE_FILENAME = "Radio19496_cache.dat";
	/**
	 * Name of the shared preferences file that stores the shuffle and repeat modes, separate from
	 * the activity's own getPreferences file.
	 */
	private static final String PREFERENCES_NAME 			= "com.mivorio.dev137436.app236898.AudioActivity";
	/**
	 * File name given to the playlist manager for every load, expand and save request.
	 */
	private static final String PLAYLIST_FILENAME = "Radio19496_playlist.json";

	/**
	 * -1 until onCreate resolves the app title resource; the share actions use it for their
	 * fallback text.
	 */
	int defaultTitleRes = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored; the receivers compare it with the no_track string.
	 */
	private String statusText;
	private TextView trackTitleView;
	/**
	 * Sound request waiting on a permission dialog or the settings screen; both are -1 when
	 * nothing is pending and are reset after each result.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Looked up lazily and nulled in onStop, so the Stopped state handler looks it up again before
	 * use.
	 */
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setTimeText; the blink and progress runnables check it for null.
	 */
	private TextView timeCurrentView;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, which replaces the text of this one instance for each message.
	 */
	private Toast toast = null;
	private int toolbarTextColor = ThemeUtils.LIGHT_TEXT;
	private int toolbarIconColor = ThemeUtils.LIGHT_TEXT;
	private int toolbarSwatchColor;
	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState, which takes
	 * the dialog's scroll position from it.
	 */
	private View trackInfoView;

	/**
	 * serviceBound is true once the connection is up, serviceBindRequested as soon as bindService
	 * is called; onStart checks both to avoid a second bind, and onStop unbinds when either is
	 * set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Gate both the context menu entries and their handlers; a disabled entry is not added and its
	 * selection is not acted on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The activity's copy of the playlist; onServiceConnected swaps in the service's instance when
	 * both describe the same list, so index and state match what is playing.
	 */
	private Playlist playlist;

	/**
	 * Flipped on every blink tick to alternate the time text between visible and invisible.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; metadata callbacks
	 * use it to reach the UI.
	 */
	private final Handler handler = new Handler();

	/**
	 * Read from the default display in onCreate.
	 */
	private int displayRotation = -1;
	
	// Info about track currently being queried
	AudioItem trackInfoItem;
	/**
	 * Volatile because it can be read from more than one thread; differsFromLastHtml compares a
	 * uri with it, and a live stream whose uri matches it skips the metadata fetch and shows empty
	 * info.
	 */
	volatile String lastBadHtml;
    /**
     * Contents of the track info dialog, filled by fillTrackInfo, shown by onPrepareDialog and
     * saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while the track info dialog is open; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Metadata task in flight, cancelled when the progress dialog is cancelled or the activity is
     * destroyed; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Runs when the bind from onStart or playTrack completes; it refreshes the playback UI,
		// reconciles the two playlists and then serves any pending autoplay request.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is taken from the binder's serviceRef; audioService is null-checked
			// below before it is used.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// Make the time text blink if playback is paused
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			// If the service already holds a non-empty playlist with the same content, its
			// instance is adopted; if it holds none or an empty one, ours is handed over. A
			// different non-empty playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSame(servicePlaylist)) {
						playlist = servicePlaylist;
						// The same player type value 3 is written each time this activity hands
						// the service a playlist.
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}

				// If needed, play requested track after loading playlist
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Points the cache service at the stream cache key first, then merges this activity's
		// cache file into it.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentKey(STREAM_CACHE_FILENAME);
			audioCacheService.mergeCache(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheApi = null;
		}
	};

	// Toggles the visibility of the time text while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		// Each tick flips the time text's visibility; the controller is started when playback is
		// paused and stopped, with the view forced visible, on Preparing, Stopped and Playing.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (timeBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
	// Shows the current play position once and reposts itself after 1000 ms for as long as the
	// service reports it is playing, so the loop ends on its own after a pause or stop and
	// updatePlaybackUi restarts it.
	@Override
	public void run() {
        // Update current track play position
        if (audioService != null) {
            if (seekBar != null) {
                int playPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the time text then reads 0:00.
                if (playPosition != -1) {
                    seekBar.setProgress(playPosition);
                    setTimeText(TimeFormatter.format(playPosition));
                } else {
                    seekBar.setProgress(playPosition);
                    setTimeText("0:00");
                }
                // Set it to run again 1 second later
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
            // Without a seek bar only the time text is updated, and the repost goes through the
            // time view instead.
            int playPosition = audioService.getCurrentPosition();
            if (playPosition != -1) {
                setTimeText(TimeFormatter.format(playPosition));
            } else {
                setTimeText("0:00");
            }
            // Set it to run again 1 second later
            if (audioService.isPlaying()) {
                timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    }
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String action = intent.getAction();
			
			// If the current track isn't from the playlist, ignore messages
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev137436.app236898.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app236898.extra.PLAYER_TYPE", 0);
				// The state extra must be the name of a State constant. valueOf throws on
				// a null or unknown name.
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state) {
					// A new track is being prepared: show its title, switch to the pause button,
					// stop blinking and reset the position to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// onStop nulls seekBar, so it is looked up again before being reset to 0.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Clear the title unless it already shows the no-track text
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// updatePlaybackUi restarts the one-second progress updater and refreshes the
					// title if needed.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Blinking marks the pause; the progress updater stops by itself because
					// isPlaying is now false.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					default:
						break;
				}
                // Every state change redraws all rows so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev137436.app236898.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app236898.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app236898.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev137436.app236898.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text is blanked while the service is
				// stopped, unless the title already shows no_track; for example, a stopped player
				// showing "Song A" receives new text and the title becomes empty.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.State.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev137436.app236898.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev137436.app236898.broadcast.ERROR".equals(action)) {
				// An error message, when present, replaces the track title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String action = intent.getAction();

			if (!"com.mivorio.dev137436.app236898.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev137436.app236898.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, because isSame must compare the
				// service's list with the old playlist; the service is updated when it has no
				// playlist or was playing ours.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSame(playlist));
				// A loaded playlist starts with repeat off and keeps the current shuffle order.
				Playlist.RepeatMode origRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder origShuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio19496_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = origRepeatMode;
					playlist.playOrder = origShuffleMode;
					// Lines the new playlist up with the service's current track before it is
					// shown and saved.
					syncWithServicePlaylist(playlist);

					// Remember playlist & display it
					updateTrackList();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
				return;
			}
			if ("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the playlist is rebuilt by expanding from the
				// resource arrays.
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a loaded playlist, except that it is not saved from here (the
				// expand request asks the manager to save) and the refresh animation stops even
				// when no playlist came back.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSame(playlist));
				Playlist.RepeatMode origRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder origShuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio19496_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = origRepeatMode;
					playlist.playOrder = origShuffleMode;
					syncWithServicePlaylist(playlist);

					// Update adapter
					updateTrackList();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// Only ERROR broadcasts reach the status switch; the status extra names the step that
			// failed.
			if (!"com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// Only a failed expansion needs the refresh animation stopped; load
							// and save failures are left without UI changes.
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the result is
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Maps request codes 1 to 3 back to their ringtone type and applies it to the pending track
	 * when the first permission was granted; a cancelled request arrives with empty arrays and
	 * does nothing. The pending fields are cleared for every code, including ones passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSIONS:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION_SOUND_PERMISSIONS:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM_SOUND_PERMISSIONS:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Records the request, then asks the user to open the system write-settings screen;
	 * onActivityResult with code 50 replays setAsSound, while Cancel or dismissal clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		// Ask for permission to write settings
		DialogInterface.OnClickListener permissionListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int choice) {
						switch (choice) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the write-settings screen for this app's package; the
								// result comes back through onActivityResult.
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:"
										+ "com.mivorio.dev137436.app236898"));
								startActivityForResult(intent,
										REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener permissionCancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
		String requestText = getString(R.string.write_settings_permission_request);
		showConfirmDialog(requestText, permissionListener, permissionCancelListener);
	}

	/**
	 * Sets the track at once when storage permission is held, otherwise asks for it, with a
	 * rationale dialog first when the platform wants one. The request code doubles as the
	 * permission request code so onRequestPermissionsResult can pick the sound type.
	 */
	private void setAsSound(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case REQUEST_RINGTONE_PERMISSIONS:
					setRingtoneForTrack(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND_PERMISSIONS:
					setRingtoneForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND_PERMISSIONS:
					setRingtoneForTrack(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} else {
			// Check if we're required to show the "why we ask" dialog before requesting permission?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Ask for permission
				DialogInterface.OnClickListener permissionListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int choice) {
								switch (choice) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses pendingRequestCode, set at the top of setAsSound,
										// so the result maps to the sound type that was chosen.
										ActivityCompat.requestPermissions(Radio19496.this,
												new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener permissionCancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						};
				String requestText = getString(R.string.file_save_permission_request);
				showConfirmDialog(requestText, permissionListener,
						permissionCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file with the given maximum age; the
	 * reply is handled by PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.action.LOAD", null, this,
				Radio19496_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Attaches or refreshes the adapter, restores the saved scroll position, then serves any
	 * pending autoplay request once both a playlist and a service exist.
	 */
	private void updateTrackList() {
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as all three listeners; later
		// calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this,
					this, this, playlist, R.layout.audio_list_row_radio19496));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int lastPos = prefs.getInt(KEY_LAST_VISIBLE_ITEM, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastPos);
			}
		}

		if (playlist != null && audioService != null) {
			// Autoplay starts only when the service is stopped, or paused on a different playlist,
			// so a paused track of this playlist is not replaced; the index is cleared either way.
			if (autoPlayIndex >= 0) {
				boolean playerPlaylistSame =
						playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playerPlaylistSame)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean playerPlaylistSame =
						playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playerPlaylistSame)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Marks the track as current, hands the playlist to the service and starts it with the play
	 * action and track index; nothing is played when the adapter, the item or the service is
	 * missing.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);

			// Start & bind playback service if needed
			Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev137436.app236898.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the title view makes updatePlaybackUi fetch the new now-playing text,
			// because it only sets the title when this reference is null.
			trackTitleView = null;
			// When not yet bound, the bind is started and the UI update is left to
			// onServiceConnected.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Seeds the manager with an empty playlist that carries the name, source, play order, repeat
	 * mode and owner class, then asks it to fill it from the resource arrays and save the result;
	 * the refresh animation runs until an EXPANDED or ERROR broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio19496_PlaylistManager.class);
		Playlist.Expander expander = new Playlist.Expander(this);
		expander.name = "Radio19496/radio_playlist_236898_137436_19496";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playOrder = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio19496_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio19496_track_files);
		intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio19496_track_titles);
		intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio19496_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio19496_track_types);
		intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Returns the play order of this activity's playlist if there is one, else the service's, else
	 * SEQUENTIAL.
	 */
	private Playlist.PlayOrder getShuffleMode() {
		Playlist.PlayOrder mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.playOrder;
			}
			if (audioService != null) {
				return audioService.getPlayOrder();
			}
			mode = Playlist.PlayOrder.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (-1) stored as 0, plus the playlist's
	 * state name and current index; commit writes synchronously before onPause returns.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LAST_VISIBLE_ITEM, position);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.state.name());
						editor.putInt(KEY_PLAYING_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Gate used throughout: playback UI and receivers react only when the service holds a playlist
	 * with the same content as this one.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * Refreshes title, time and buttons from the service while it plays this playlist; the title
	 * is fetched only when trackTitleView is null, and the progress updater is scheduled one
	 * second ahead while playing.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				setTimeText(position != -1
						? TimeFormatter.format(position)
						: "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Looks the time view up on first use so it can be called before or after the controls are
	 * inflated.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Named file shared by setShuffleMode and setRepeatMode, independent of the activity's own
	 * preferences.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	}

	/**
	 * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE reports no
	 * telephony, which hides and refuses the ringtone action.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * A color of -1 means derive the text color as the contrast of the toolbar theme's primary
	 * color; if that theme attribute does not resolve, the previous text color is kept. Play,
	 * pause and stop icons are tinted with it using SRC_IN.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, themeRes));
				toolbarTextColor = color;
			}
		} else {
			toolbarTextColor = color;
		}
		toolbarIconColor = toolbarTextColor;
		int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			toolbarIconColor = ThemeUtils.getAccentColor(
					ThemeUtils.getPrimaryColor(this, themeRes), toolbarTextColor);
		}
		ImageView view;
		view = findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		view = findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Lower-casing "Radio" gives the event name "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The track index is stored as each item's id. The track info entry is added only when the
	 * item exists, and the ringtone entry also needs a telephony-capable device.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.get(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_DETAILS_FILE_INFO_GROUP_ID,
						index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(AUDIO_DETAILS_RINGTONE_GROUP_ID,
						index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(AUDIO_DETAILS_NOTIFICATION_SOUND_GROUP_ID,
						index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(AUDIO_DETAILS_ALARM_SOUND_GROUP_ID,
						index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(AUDIO_DETAILS_SHARE_GROUP_ID,
						index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The track index comes from the item id, and an id of -1 goes to the superclass. Groups that
	 * end in break still return true, so the selection counts as consumed even when no action ran.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;
		switch (item.getGroupId()) {
			// Records the item and shows the progress dialog; onPrepareDialog starts the metadata
			// fetch for trackInfoItem.
			case AUDIO_DETAILS_FILE_INFO_GROUP_ID:
				if (playlist != null) {
					AudioItem trackItem = playlist.get(itemId);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						trackInfoItem = trackItem;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				break;

			// The system write-settings grant is checked first, then setAsSound checks the storage
			// permission.
			case AUDIO_DETAILS_RINGTONE_GROUP_ID:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSound(REQUEST_RINGTONE_PERMISSIONS, itemId);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSIONS,
								itemId);
					}
					return true;
				}
				break;

			case AUDIO_DETAILS_NOTIFICATION_SOUND_GROUP_ID:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setAsSound(REQUEST_NOTIFICATION_SOUND_PERMISSIONS, itemId);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSIONS,
								itemId);
					}
					return true;
				}
				break;

			case AUDIO_DETAILS_ALARM_SOUND_GROUP_ID:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setAsSound(REQUEST_ALARM_SOUND_PERMISSIONS, itemId);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSIONS,
								itemId);
					}
					return true;
				}
				break;

			case AUDIO_DETAILS_SHARE_GROUP_ID:
				if (shareEnabled) {
					String text = "";
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.get(itemId);
						if (trackItem != null) {
							// An empty share text falls back to a listening_to message built from
							// the app title.
							text = buildNowPlayingText(trackItem);
							if (text.length() == 0) {
								// Default to share app name
								text = getString(R.string.listening_to,
										AppTitleHelper.getTitle(this, defaultTitleRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			// Queues a download whose completion should start playback of this track through a
			// PendingIntent to the playback service.
			case AUDIO_DETAILS_PLAY_AFTER_DOWNLOAD_GROUP_ID:
				if (playlist != null) {
					AudioItem trackItem = playlist.get(itemId);
					if (trackItem != null && trackItem.isDownloadable()
							&& !trackItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator.next(), so
						// it is not treated as the same PendingIntent as an earlier one with an
						// equal intent.
						int playIntentId = IdGenerator.next();
						String itemTitle = trackItem.title;
						intent = new Intent(
								"com.mivorio.dev137436.app236898.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev137436.app236898.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.mivorio.dev137436.app236898.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							intent.putExtra("com.mivorio.dev137436.app236898.extra.PLAYLIST_ID",
									playlist.id);
						}
						intent.putExtra("com.mivorio.dev137436.app236898.extra.PLAYLIST_MANAGER_PREFIX",
								Radio19496_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							intent.putExtra("com.mivorio.dev137436.app236898.extra.TITLE",
									itemTitle);
						}
						// Lets the playback service reload the playlist
						Intent loadIntent = Radio19496_PlaylistManager.createLoadIntent(
								this, PLAYLIST_FILENAME);
						// Gives the service a way to reload this playlist from its file when it
						// receives the play intent.
						intent.putExtra("com.mivorio.dev137436.app236898.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this,
								playIntentId, intent, 0);
						if (autoPlayIntent != null) {
							// A bound cache service is called directly; otherwise the same
							// download is sent as a DOWNLOAD intent carrying the uri, the autoplay
							// flag and the autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(trackItem.uri, false, true,
										autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev137436.app236898.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev137436.app236898.extra.FROM_URI",
										trackItem.uri);
								downloadIntent.putExtra("com.mivorio.dev137436.app236898.extra.AUTOPLAY", true);
								downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						// Reached when getService returned null; the selection is still reported
						// as handled.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			case AUDIO_DETAILS_DOWNLOAD_GROUP_ID:
				if (playlist != null) {
					AudioItem trackItem = playlist.get(itemId);
					if (trackItem != null && trackItem.isDownloadable()
							&& !trackItem.type.isLiveStream()) {
						// Plain download with no autoplay, either through the bound cache service
						// or a DOWNLOAD intent.
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev137436.app236898.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app236898.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.mivorio.dev137436.app236898.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;

			case AUDIO_DETAILS_CANCEL_DOWNLOAD_GROUP_ID:
				// Cancelling needs the bound cache service; with none the item falls to the final
				// return true.
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.get(itemId);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
				break;

			case AUDIO_DETAILS_NOTIFICATION_PLAY_GROUP_ID:
			case AUDIO_DETAILS_NOTIFICATION_DETAILS_GROUP_ID:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case AUDIO_DETAILS_NOTIFICATION_PAUSE_GROUP_ID:
				// Pause and stop apply only to the row that is the current track of the playlist
				// the service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSame(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;

			case AUDIO_DETAILS_NOTIFICATION_STOP_GROUP_ID:
				if (audioService != null && playlist != null
						&& playlist.isSame(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;

			case AUDIO_DETAILS_CACHE_STATUS_GROUP_ID:
				// For the current track of the playing playlist, the service's track is reset and
				// its cache progress set to 0; for other tracks only the progress is reset, and
				// that needs the cache service. The list is redrawn after either.
				if (audioService != null && playlist != null) {
					boolean setProgress = false;
					if (playlist.isSame(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						// Clear song
						audioService.resetTrack();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getCacheKey(itemId), 0);
						}
						setProgress = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getCacheKey(itemId), 0);
						setProgress = true;
					}
					if (setProgress) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case AUDIO_DETAILS_DELETE_FROM_CACHE_GROUP_ID:
				if (playlist != null) {
					AudioItem trackItem = playlist.get(itemId);
					if (trackItem != null) {
						// A bound cache service deletes the cached file directly; otherwise a
						// DELETE intent with the uri is sent.
						if (audioCacheService != null) {
							audioCacheService.deleteCache(trackItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev137436.app236898.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app236898.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The order matters: the controls stub is inflated before the buttons are looked up, the
	 * recycler is configured before updateTrackList may use it, and saved state is restored before
	 * the playlist decision, which depends on restoringTrackInfo.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio19496_activity_title);

		// Inflate play/pause/stop buttons
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated layout keep its own id instead of taking one from the stub.
			stub.setInflatedId(ViewStub.NO_ID);
			// Hide controls if no layout found
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Music player button listeners
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		// Row contents changing does not alter the list's size, so the recycler skips relayout of
		// itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultTitleRes == -1) {
			defaultTitleRes = AppTitleHelper.getTitleResId(this);
		}

		// True when the info dialog was open or a metadata fetch was pending at save time.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7HTML);
			trackInfoItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_LAST_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(SAVED_REFRESH_PROGRESS);
			refreshNeeded = savedInstanceState.getBoolean(SAVED_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent has no AutoPlayTrack extra.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is busy, its result will arrive as a broadcast, so no new load or
		// build is started here.
		if (!Radio19496_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio19496_track_types,
					R.array.Radio19496_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A fresh start accepts a saved playlist up to 24 hours old; while restoring track
				// info a maximum age of 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? CACHE_TIME_MILLISECS : 0L);
			} else {
				// A playlist that cannot be expanded is built synchronously from the four resource
				// arrays and shown immediately.
				Playlist.Expander expander = new Playlist.Expander(this);
				expander.name = "Radio19496/radio_playlist_236898_137436_19496";
				Playlist.Expander resourceExpander = expander.fromResources(this,
						R.array.Radio19496_track_files,
						R.array.Radio19496_track_titles,
						R.array.Radio19496_track_descriptions,
						R.array.Radio19496_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.playOrder = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				updateTrackList();
			}
		} else {
			// The flags are recomputed only on a fresh start; after recreation they come from the
			// saved state.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio19496_track_types, R.array.Radio19496_track_files);
			}
			// Resumes the refresh animation for an expansion that is still running.
			if (Radio19496_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyToolbarColor to derive the colors from the toolbar theme.
		applyToolbarColor(-1);
	}

    /**
     * Called from the metadata callbacks and from onPrepareDialog. It clears the task and item
     * first, so onSaveInstanceState no longer saves a pending fetch, then posts to the main thread
     * to replace the progress dialog with the filled info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Finished using trackInfoTask
		trackInfoTask = null;
		trackInfoItem = null;
		// Show result
    	if (handler != null) {
	    	handler.post(new Runnable() {
	        	@Override
				public void run() {
	        		removeDialog(DIALOG_GETTING_INFO);
	        		fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    // Show result in an alert dialog
                    showingTrackInfo = true;
	   				showDialog(DIALOG_TRACK_INFO);
	                differsFromLastHtml(item.uri);
	        	}
			});
    	}
    }

	/**
	 * With metadata, the title gets the current song after two line separators, for example
	 * "Station", blank line, "Song", and the shoutcast text lists online state, listeners, peak,
	 * max and bitrate on five lines. Without metadata only the item title is used. Artist, album
	 * and year are cleared, so their sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getCurrentSong().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getCurrentSong()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * False when there is no cache service or the path is null or empty; otherwise checks that the
	 * cache service's file for that name exists.
	 */
	private boolean cacheFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

    /**
     * False for a null uri or one equal to lastBadHtml.
     */
    boolean differsFromLastHtml(String uri) {
    	return uri != null
    			&& !uri.equals(lastBadHtml);
    }

	// Brings the new playlist in line with the one held by the playback service
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// The new playlist is handed to the service whenever the service exists, even when it
		// holds no playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds this exact object, only its state is copied; a
				// service playlist with different content returns early without any handover.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					// First, find index for audio service item in existing playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is reused when it still points at the item being
					// played; otherwise the new playlist is searched by item, then by uri. For
					// example, index -1 with current item X found at position 5 sets the new
					// current index to 5.
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.get(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// Then, check the index of that item in new playlist
					if (newPlaylist.isValidIndex(index)) {
						// An index not found in the new playlist leaves its current index as it
						// was.
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Formats a share text such as "Song (Artist, Album, 1999)". Missing fields are dropped with
	 * their commas, for example "Song (1999)". With no title the uri alone is used. A non-empty
	 * result is wrapped in the listening_to string; with neither title nor uri it is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artistText = item.artist;
				String albumText = item.album;
				String yearText = item.year;
				boolean hasArtist = artistText != null
						&& artistText.length() > 0;
				boolean hasAlbum = albumText != null
						&& albumText.length() > 0;
				boolean hasYear = yearText != null
						&& yearText.length() > 0;
				// Parts are joined with ", " inside one pair of parentheses; artist missing, album
				// "B" and year "2001" give "Song (B, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artistText;
						if (hasAlbum) {
							title = title + ", " + albumText;
						}
						if (hasYear) {
							title = title + ", " + yearText;
						}
					} else if (hasAlbum) {
						title = title + albumText;
						if (hasYear) {
							title = title + ", " + yearText;
						}
					} else if (hasYear) {
						title = title + yearText;
					}
					title = title + ")";
				}
				// Items that should share their uri get it appended after a space.
				if (item.shouldShareUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    text = item.uri;
                }
			}
		}
		// Both the titled and the uri-only text are wrapped in listening_to; an empty result is
		// returned as is.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

    /**
     * A pending metadata item is saved so that onPrepareDialog can start a new fetch for it after
     * recreation. The scroll position is read from the live dialog only while it is showing;
     * otherwise the key is not written and onCreate restores 0.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable(SAVED_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(SAVED_LAST_BAD_7HTML, lastBadHtml);
		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_REFRESH_PROGRESS, progressPending);
		outState.putBoolean(SAVED_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_LAST_STATUS_TEXT, statusText);
	}

	/**
	 * Both dialogs are created once per id and refilled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
      			  		.setTitle(R.string.track_info_dialog_title)
      			  		.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								// Closing the info dialog by OK or by cancelling clears
								// showingTrackInfo, so it is not restored after recreation.
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									showingTrackInfo = false;
								}
						})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
                        })
						.create();

			case DIALOG_GETTING_INFO:
				ProgressDialog gettingInfoDialog = new ProgressDialog(this);
				gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingInfoDialog.setIndeterminate(true);
				// Cancelling the progress dialog interrupts the running task and drops the pending
				// item and the dialog; with no task running, nothing is done.
				gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
					public void onCancel(DialogInterface dialog) {
                    	if (trackInfoTask != null) {
                    		trackInfoTask.cancel(true);
                    		trackInfoTask = null;
                    		trackInfoItem = null;
                    		removeDialog(DIALOG_GETTING_INFO);
                    	}
                    }
                });

				return gettingInfoDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Nothing is filled while the dialog is not meant to be showing or its view has
				// not been inflated.
				if (!showingTrackInfo
						|| trackInfoView == null) {
					break;
				}

				// Title (always shown)
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				// A missing or empty title shows the track_has_no_title string instead.
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
				}

				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	        	View artistLine = trackInfoView.findViewById(R.id.artist_line);
				// Each optional section shows its heading, divider and text only when its field is
				// non-empty, and hides all three otherwise; album, year, shoutcast and description
				// follow the same pattern.
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					// Show artist heading and divider lines
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
		        	if (artistLine != null) {
		        		artistLine.setVisibility(View.VISIBLE);
		        	}
					// Set & show artist text
					if (artistText != null) {
		        		artistText.setText(trackInfoArtist);
		        		artistText.setVisibility(View.VISIBLE);
				    }
				} else {
					// Hide artist heading & divider lines
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
		        	if (artistLine != null) {
		        		artistLine.setVisibility(View.GONE);
		        	}
					// Hide artist text
					if (artistText != null) {
		        		artistText.setVisibility(View.GONE);
				    }
				}

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	        	View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					// Show album heading and divider lines
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
		        	if (albumLine != null) {
		        		albumLine.setVisibility(View.VISIBLE);
		        	}
		        	// Set & show album text
					if (albumText != null) {
		        		albumText.setText(trackInfoAlbum);
		        		albumText.setVisibility(View.VISIBLE);
				    }
				} else {
					// Hide album heading & divider lines
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
		        	if (albumLine != null) {
		        		albumLine.setVisibility(View.GONE);
		        	}
					// Hide album text
					if (albumText != null) {
		        		albumText.setVisibility(View.GONE);
				    }
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	        	View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null
						&& trackInfoYear.length() > 0) {
					// Show year heading and divider lines
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
		        	if (yearLine != null) {
		        		yearLine.setVisibility(View.VISIBLE);
		        	}
		        	// Set & show year text
					if (yearText != null) {
		        		yearText.setText(trackInfoYear);
		        		yearText.setVisibility(View.VISIBLE);
				    }
				} else {
					// Hide year heading & divider lines
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
		        	if (yearLine != null) {
		        		yearLine.setVisibility(View.GONE);
		        	}
					// Hide year text
					if (yearText != null) {
		        		yearText.setVisibility(View.GONE);
				    }
				}

				// Shoutcast
		        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	        	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					// Show shoutcast heading and divider lines
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
		        	if (shoutcastLine != null) {
		        		shoutcastLine.setVisibility(View.VISIBLE);
		        	}
					// Set & show shoutcast text
					if (shoutcastText != null) {
		        		shoutcastText.setText(trackInfoShoutcast);
		        		shoutcastText.setVisibility(View.VISIBLE);
				    }
				} else {
					// Hide shoutcast heading & divider lines
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
		        	if (shoutcastLine != null) {
		        		shoutcastLine.setVisibility(View.GONE);
		        	}
					// Hide shoutcast text
					if (shoutcastText != null) {
		        		shoutcastText.setVisibility(View.GONE);
				    }
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		    	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					// Show description heading and divider lines
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
		        	if (descriptionLine != null) {
		        		descriptionLine.setVisibility(View.VISIBLE);
		        	}
					// Set & show description text
					if (descriptionText != null) {
		        		descriptionText.setText(trackInfoDescription);
		        		descriptionText.setVisibility(View.VISIBLE);
		        		// Restore the saved scroll position
	            		final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
	        			if (scrollView != null) {
					        // The scroll is posted so it runs after this prepare pass, once the
					        // new text has been set; the value is 0 after a fresh fetch or the one
					        // restored from the saved state.
					        scrollView.post(new Runnable() {
					            @Override
					            public void run() {
					                scrollView.scrollTo(0, trackInfoScrollY);
					            }
					        });
	        			}
				    }
				} else {
					// Hide description heading & divider lines
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
		        	if (descriptionLine != null) {
		        		descriptionLine.setVisibility(View.GONE);
		        	}
					// Hide description text
					if (descriptionText != null) {
		        		descriptionText.setVisibility(View.GONE);
				    }
				}
		        break;

			case DIALOG_GETTING_INFO:
				final AudioItem item = trackInfoItem;
				// With no pending item the progress dialog is removed through a post, so removal
				// runs after this callback returns.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_INFO);
							}
						});
					}
					break;
				}
				if (item.type.isLiveStream()) {
					// A live stream whose uri matches lastBadHtml gets empty metadata at once,
					// without a network fetch.
					if (!differsFromLastHtml(item.uri)) {
						showTrackInfo(item, TrackMetadata.empty());
						break;
					}
            	    // Get dynamic track metadata from station
					trackInfoItem = item;
			    	// Live streams are queried by uri through StreamMetadataTask; the callback
			    	// passes the result to showTrackInfo.
			    	GetMetadataCallback streamCallback = new GetMetadataCallback() {
		        		@Override
		        		public void onMetadataDownloaded(boolean success, TrackMetadata metadata) {
		        			showTrackInfo(item, metadata);
		        		}
		        	};
           	    	StreamMetadataTask streamTask = new StreamMetadataTask(streamCallback);
           	    	trackInfoTask = streamTask;
           	    	streamTask.execute(new String[] { item.uri });
					break;
				}
				trackInfoItem = item;
				GetMetadataCallback callback = new GetMetadataCallback() {
		        	@Override
		        	public void onMetadataDownloaded(boolean success, TrackMetadata metadata) {
		        		showTrackInfo(item, metadata);
		        	}
		        };
				// Asset tracks are read from the app's assets through a file descriptor; other
				// tracks are fetched remotely by uri.
				if (item.isAsset()) {
		            LocalMetadataTask task = new LocalMetadataTask(callback);
		            trackInfoTask = task;
        			try {
						String filename = item.uri;
		                String folder = playlist != null ? playlist.folder : null;
		                // Asset tracks are opened relative to the playlist folder when one is set.
		                // For example, folder "music" and uri "a.mp3" give "music/a.mp3".
		                String filePath = folder != null
		                    	&& !"".equals(folder)
								? folder + "/" + filename
		                        : filename;
	                    task.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
	                } catch (IOException ex) {
	                    // If the asset cannot be opened, the fetch is dropped and the dialog shows
	                    // the item's own title and description, since null metadata takes
	                    // fillTrackInfo's fallback branch.
	                    ex.printStackTrace();
	        		    trackInfoTask = null;
	        		    trackInfoItem = null;
	        		    if (handler != null) {
	        		    	handler.post(new Runnable() {
			                    @Override
								public void run() {
			                		showTrackInfo(item, null);
			                	}
			                });
	        		    }
	                }
					break;
				}
		        RemoteMetadataTask task = new RemoteMetadataTask(callback);
		        trackInfoTask = task;
		        task.execute(new String[] { item.uri });
				break;

			default:
				break;
		}
	}

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button value
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or outside dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

	/**
	 * Throws IllegalArgumentException for any value other than the three RingtoneManager types
	 * that callers pass.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeResId);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
	 * a ringtone is refused on devices without telephony; otherwise SetRingtoneService is started
	 * with the item, the playlist folder and the type.
	 */
	private void setRingtoneForTrack(int index, int ringtoneType) {
		// Confirm external storage is available to write to
		String state = Environment.getExternalStorageState();
		boolean externalStorageAvailable =
				Environment.MEDIA_MOUNTED.equals(state);
		if (externalStorageAvailable) {
			if (playlist == null) {
				Toast.makeText(
						this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				return;
			}
			// Prepare to start SetRingtoneService
			AudioItem item = playlist.isValidIndex(index)
					? playlist.get(index)
					: null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					String typeName =
							getRingtoneTypeName(ringtoneType);
					String text =
							getString(R.string.unable_to_set_live_stream, typeName);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony()
						&& (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev137436.app236898.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev137436.app236898.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev137436.app236898.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			// Show a message that setting the sound requires external storage
			String typeName = getRingtoneTypeName(ringtoneType);
			String text = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

        /**
         * The pause button replaces the play button only while the service is playing this
         * playlist; for example, a service playing another playlist leaves play visible even when
         * isPlaying is true.
         */
        void updatePlayPauseButtons(boolean isPlaying) {
            boolean visible = isPlaying && isPlayingPlaylist();
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) {
                if (visible) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }

            if (pauseButton == null) {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                if (visible) {
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }

	/**
	 * Records the text before the view lookup, so statusText is saved even when the title view
	 * does not exist yet.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise progressPending
	 * defers it until onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			// Start once the menu item is available
			progressPending = true;
		}
	}

	/**
	 * Clears progressPending in both cases, so a deferred start is also dropped.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

		@Override
		public Object onRetainCustomNonConfigurationInstance() {
			retainingConfig = true;
			return super.onRetainCustomNonConfigurationInstance();
		}

		/**
		 * Binds with the START action unless a bind is already up or requested, and registers each
		 * receiver once; onStop undoes both.
		 */
		@Override
		protected void onStart() {
			super.onStart();
			playerType = PodcastPreferences.getPlayerType(this);
			if (!serviceBound && !serviceBindRequested) {
				serviceBindRequested = true;
				Intent intent = new Intent("com.mivorio.dev137436.app236898.audio.action.START", null, this,
						AudioService.class);
				// Player type 3 matches the value written on the service whenever this activity
				// hands it a playlist.
				intent.putExtra("com.mivorio.dev137436.app236898.extra.PLAYER_TYPE", 3);
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			if (audioServiceReceiver == null) {
				IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app236898.broadcast.STATE_CHANGED");
				filter.addAction("com.mivorio.dev137436.app236898.broadcast.NOW_PLAYING_TEXT_CHANGED");
				filter.addAction("com.mivorio.dev137436.app236898.broadcast.POSITION_CHANGED");
				filter.addAction("com.mivorio.dev137436.app236898.broadcast.TRACK_CHANGED");
				filter.addAction("com.mivorio.dev137436.app236898.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				audioServiceReceiver = new AudioServiceReceiver();
				if (audioServiceReceiver != null) {
					localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
				}
			}
			if (setRingtoneReceiver == null) {
				IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app236898.SetRingtoneService.RINGTONE_SET");
				filter.addAction("com.mivorio.dev137436.app236898.SetRingtoneService.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				setRingtoneReceiver = new SetRingtoneReceiver();
				if (setRingtoneReceiver != null) {
					localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
				}
			}
			if (playlistManagerReceiver == null) {
				IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.broadcast.PLAYLIST_LOADED");
				filter.addAction("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				filter.addAction("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.broadcast.PLAYLIST_SAVED");
				filter.addAction("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				filter.addAction("com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				playlistManagerReceiver = new PlaylistManagerReceiver();
				if (playlistManagerReceiver != null) {
					localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
				}
			}
			updatePlaybackUi();
		}

		/**
		 * Saves an expandable playlist unless the manager is already saving or expanding, then
		 * unbinds and unregisters the receivers. Views are nulled so they are looked up again, and
		 * the refresh animation is stopped.
		 */
		@Override
		protected void onStop() {
			super.onStop();

			if (playlistExpandable
					&& !Radio19496_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}

			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
				cacheSyncTask = null;
			}
			// Unbind from playback service
			if (serviceBound || serviceBindRequested) {
				// Also reached while a bind is still pending; serviceBindRequested lets onStart
				// bind again later.
				unbindService(playbackConnection);
				serviceBound = false;
				serviceBindRequested = false;
			}

			if (audioServiceReceiver != null) {
				localBroadcastManager.unregisterReceiver(audioServiceReceiver);
				audioServiceReceiver = null;
			}

			if (setRingtoneReceiver != null) {
				localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
				setRingtoneReceiver = null;
			}

			if (playlistManagerReceiver != null) {
				localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
				playlistManagerReceiver = null;
			}

		trackTitleView = null;
		seekBar = null;
			stopRefreshAnimation();
		}

		@Override
		protected void onPause() {
		super.onPause();

			savePlaybackPosition();
			retainingConfig = false;
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Radio19496_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(CACHE_TIME_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the grant was given, the pending request goes through setAsSound again, which then
		// checks the storage permission; otherwise it is dropped.
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setAsSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColor(textColor);
	}

	/**
	 * The playlist goes to the manager through setCurrentPlaylist; the intent carries only the
	 * file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev137436.app236898.Radio19496.PlaylistManager.action.SAVE", null, this,
				Radio19496_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio19496_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

		@Override
		public void onClick(View view) {
			if (view == null) {
				return;
			}
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev137436.app236898.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev137436.app236898.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle and confirms the new mode with a toast.
				if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist the mode
				// reads as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}

		@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

		@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The list position is saved before the expansion replaces the playlist.
				savePlaybackPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(
						this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.share:
				String text = "";
				Intent intent = null;
				// The service's now-playing text is preferred, ignoring the no_track placeholder,
				// with the uri appended when the item allows it; otherwise the playlist's current
				// item is formatted, and an empty result falls back to the app title.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.shouldShareUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					text = buildNowPlayingText(audioItem);
				}
				if (text.length() == 0) {
					// Default to share app name
					text = getString(R.string.listening_to, AppTitleHelper.getTitle(this, defaultTitleRes));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;

			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Applies the order to both this playlist and the service's, then stores it under
	 * PLAYLIST_MODE; a null or empty message, as passed from the options menu, shows no toast.
	 */
	private void setShuffleMode(Playlist.PlayOrder playOrder, String message) {
		if (playlist != null) {
			playlist.playOrder = playOrder;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playOrder = playOrder;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is updated through its own setter, then this playlist, and the mode is stored
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio19496_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

		@Override
		public String[] getParentClassNamesArray() {
			return getResources().getStringArray(R.array.activity_000_classes);
		}

@Override
protected boolean isDetailActivity() {
	return false;
}

@Override
protected boolean isParentReachable() {
	// Delegates to the shared static checker with the "material" key.
	return parentChecker.isReachable(this, "material");
}

@Override
protected boolean isToolbarEnabled() {
	return true;
}

@Override
protected void onUserLeaveHint() {

}

	// Brings the cache states of the playlist items in line with the cache files and playback
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Every playlist and service the task touches is read through this reference, so it has to
		 * point at the live activity before execute.
		 */
		Radio19496 activity;

		/**
		 * Runs off the main thread. For each tracked track it reconciles the keep flag and
		 * downloaded state with the cache files, starts queued downloads when the network is up,
		 * and marks the current track with the service's playback state; the result tells whether
		 * anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = DeviceState.isStorageAvailable();
				boolean networkAvailable = NetworkState.isAvailable();
				// With no playback service only the keep and downloaded reconciliation runs, in
				// the else branch below.
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item is used, so no track of this
					// playlist counts as current.
					AudioItem currentItem = playingPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.get(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrent = trackItem.isSameItem(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A kept item loses its keep flag when storage is unavailable or
								// its file is gone. A downloaded, unkept item whose file exists
								// becomes kept; otherwise its status returns to NONE.
								if (cacheItem.keep) {
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setKeep(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setKeep(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.status;
								// Queued items are downloaded only while the network is up and the
								// track is downloadable and not a live stream.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.audioCacheService.download(trackItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !isCurrent)) {
									// Tracks still marked playing or streaming that are no longer
									// current are set to STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets STREAMING or PLAYING while the service plays
							// and PAUSED while paused; in any other service state it is skipped.
							if (playingPlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.get(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A kept item whose file still exists needs no change and is
								// skipped.
								if (cacheItem.keep) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setKeep(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setKeep(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can unpack the result from the Object-typed AsyncTask.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws the list only when the task was not cancelled and
		 * something changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
}
