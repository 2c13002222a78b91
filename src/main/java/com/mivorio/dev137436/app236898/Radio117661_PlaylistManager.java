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
 * IntentService runs each start intent in turn on one worker thread. The status is also committed
 * to shared preferences, so the static helpers can read it from other components without a service
 * instance.
 */
public class Radio117661_PlaylistManager extends IntentService {
	/**
	 * The name of the saved preferences
	 */
	private final static String PREFS_NAME = "com.mivorio.dev137436.app236898.Radio117661.PlaylistManager";
	/**
	 * The name of the preference used for saving the status of the 
	 * {@link Radio117661_PlaylistManager} service.
	 */
	private final static String PREFS_KEY_STATUS = "STATUS";

	/*
	 * The following constants are used in the actions of the intents handled and broadcast 
	 * by the {@link Radio117661_PlaylistManager}.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev137436.app236898.Radio117661.PlaylistManager.";
	/**
	 * Returns the prefix of the actions handled and broadcast by the 
	 * {@link Radio117661_PlaylistManager}.
	 * @return
	 * 		the action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * CANCEL is acted on in onStartCommand, which runs on the main thread while the worker thread
	 * may be busy. It can therefore reach a load or expand already in progress.
	 */
	private static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_LOAD = 					
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = 				
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = 					
		ACTION_PREFIX + "action.SAVE";
	
	/*
	 * These constants are the names of the extras that can be included into the {@link Intent} for
	 * the {@link Radio117661_PlaylistManager}.
	 */
	private static final String EXTRA_FILENAME =					
		"com.mivorio.dev137436.app236898.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =		
		"com.mivorio.dev137436.app236898.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =				
		"com.mivorio.dev137436.app236898.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SONG_FILES_RES_ID =		
		"com.mivorio.dev137436.app236898.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_SONG_TITLES_RES_ID =		
		"com.mivorio.dev137436.app236898.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_SONG_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev137436.app236898.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SONG_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev137436.app236898.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev137436.app236898.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =					
		"com.mivorio.dev137436.app236898.PlaylistManager.extra.STATUS";		

	/**
	 * The current Playlist object that is modified by most methods in this class
	 */
	private static Playlist currentPlaylist;
	/**
	 * The object that is responsible for loading or saving a {@link Playlist} from/to a file
	 */
	private volatile Playlist.PlaylistLoader loader;
	/*
	 * The object that is responsible for expanding a {@link Playlist} 
	 */
	private volatile Playlist.Expander expander;
	/**
	 * A status code that is always set to the status of the last significant action 
	 * executed by the playlist manager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * The broadcaster object that is used to send local messages to the other application 
	 * components.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Radio117661_PlaylistManager() {
		super("Radio117661_PlaylistManager");
	}

	/**
	 * Creates the {@link Intent} to load the specified file that is used as the 
	 * start request to this service.
	 * @param context
	 * 		the object with the {@link Context} of the calling class
	 * @param filename
	 * 		the name of the file to load
	 * @return
	 * 		the {@link Intent} to be passed to the service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(
				ACTION_LOAD, null, 
				context, Radio117661_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the expiry check in loadPlaylist, so a load built here accepts
		// the file whatever its age. A LOAD intent without this extra gets the one-day default in
		// onHandleIntent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist pl = null;
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				long startTimeMilliSecs = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					//Loading was cancelled or did not succeed
					pl = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: loading starts at 100000 ms and the file timestamp is 40000 ms, so
					// the age is 60000 ms. With a max age of 30000 the file is STALE. A negative
					// age means the timestamp lies after the start, and that also counts as STALE.
					long age = startTimeMilliSecs - loader.timestamp;
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						//Ignore this file because it has expired
						setStatus(PlaylistStatus.STALE);
						pl = null;
					} else {
						//Create the playlist but don't start it
						pl = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// NOT_FOUND is kept apart from other I/O failures. In both cases the method returns
			// null.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}

	/**
	 * Gets the current playlist status restored from the last save preferences.
	 * @param context
	 * 		the {@link ContextWrapper} of the object that called this method
	 * @return
	 * 		the restored playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(PREFS_KEY_STATUS)) {
			// The stored string must be the name of a PlaylistStatus constant, because valueOf
			// throws IllegalArgumentException for any other value.
			st = PlaylistStatus.valueOf(
					sharedPref.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return st;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio117661_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		// Without a playlist, or with a null or empty filename, nothing is written. The status
		// becomes ERROR_SAVING and an error broadcast goes out.
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastMessage = new Intent();
			broadcastMessage.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
			broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastMessage.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastMessage);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * The status is kept in the field and also persisted. commit() writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		//The message carries the current status and, when known, the filename and playlist id
		Intent broadcastMessage = new Intent();
		broadcastMessage.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast reports whatever status is current, so callers must call setStatus
		// before broadcastError.
		broadcastMessage.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastMessage.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastMessage);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Static helper method that returns whether or not the playlist is being expanded
	 * @return
	 * 		true if the playlist is being expanded, otherwise false
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted status rather than the field, so it reflects the last status
		// written by any running instance.
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Static helper method that returns whether or not the playlist is being loaded 
	 * or expanded
	 * @param context
	 * 		the {@link ContextWrapper} of the calling class
	 * @return
	 * 		true if the playlist is being loaded or expanded, otherwise false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.LOADING ||  
				status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Static helper method that returns whether or not the playlist is being saved or expanded
	 * @return
	 * 		true if the playlist is being saved or expanded, otherwise false
	 */

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager
				.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled here and is left to finish. Only loading, or a
		// loader still working while the status is not SAVING, is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			//Stop the loader if it is still working on the playlist
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				//Default maximum age is one day
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (fileName != null && !"".equals(fileName)) {
					//Start loading the playlist from the given filename 
					Playlist pl = loadPlaylist(fileName, maxAgeMilliSecs); 
					// Checked after the load returns, because the cancel flags can be set from the
					// main thread while loading runs.
					if (cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())
					) {
						//Either the request or the manager has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					//Now either handle the null case (equivalent to error loading)
					if (pl != null) {
						if (pl != null) {
							Intent broadcastMessage = new Intent();
							broadcastMessage.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
							//Make the loaded playlist the current one
							currentPlaylist = pl;
	
							broadcastMessage.putExtra(EXTRA_FILENAME, fileName);
							broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							//Send the message 
							broadcaster.sendBroadcast(broadcastMessage);
						}
						return;
					} else {
						//The playlist was not loaded, so broadcast that together with the status 
						Intent broadcastMessage = new Intent();
						broadcastMessage.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left behind: STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastMessage.putExtra(EXTRA_STATUS, status.name());
						broadcastMessage.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(broadcastMessage);
					}
				} else {
					// Handle a null filename which is equivalent to error loading
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Don't include the playlist id because the event is 
					// not specific to one playlist
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist oldPl = null;
				Playlist newPl = null;
				String playlistId = null;
				
				setStatus(PlaylistStatus.EXPANDING);
				// Call expand in this thread 
				oldPl = currentPlaylist;
				if (oldPl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); 
					return;
				}
				playlistId = oldPl.id;
				boolean saveAfterExpanding = false;
				
				// All four array ids are required. A missing extra reads as 0, which
				// getStringArray cannot resolve to an array.
				final int filesResId = intent.getIntExtra(EXTRA_SONG_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_SONG_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_SONG_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_SONG_TRACK_TYPES_RES_ID, 0);
				
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test when saving is requested. savePlaylist
				// then rejects it with ERROR_SAVING and an error broadcast.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}
				
				if (cancelled) {
					newPl = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (oldPl != null){
					Resources resources = getResources();
					if (resources != null) {
						//Expand the playlist with the songs from the resource arrays
						expander = new Playlist.Expander(oldPl.id, oldPl.name);
						if (expander != null) {
							
							String[] filesArr = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							// Playback state is carried over so that the expanded playlist resumes
							// at the same track, position and modes.
							expander.currentIndex = oldPl.currentIndex;
							expander.repeatMode = oldPl.repeatMode;
							expander.playOrder = oldPl.playOrder;
							expander.position = oldPl.position;
							newPl = expander.expand(
									filesArr, 
									titlesArray, 
									descriptionsArray, 
									trackTypesArray).build();
						}
					}
				}
				//Now check the results of expanding the playlist
				if (expander != null && expander.isCancelled()) {
					//The request has been cancelled. Note: the call to cancel may 
					// have come in at the same time that the expansion 
					// finished,...but that's okay, since the request
					// will be cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (newPl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the expanded playlist, before currentPlaylist is
					// replaced below.
					AudioService.onPlaylistExpanded(newPl);
					if (newPl != null) {
						//Now broadcast the message that we have successfully expanded the 
						// playlist.
						Intent broadcastMessage = new Intent();
						broadcastMessage.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
						// The filename is left out of this broadcast. It is sent with
						// PLAYLIST_SAVED once the save succeeds.
						currentPlaylist = newPl;
						//Update the playlist ID. We don't update the filename here because we will set it 
						// when we actually save it
						broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
						//Send the message 
						broadcaster.sendBroadcast(broadcastMessage);
					}
					
					if (saveAfterExpanding) {
						//Call savePlaylist to handle the case when the filename is blank or null
						savePlaylist(newPl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so the flags reach work
		// already running on the worker thread.
		if (intent != null && 
				ACTION_CANCEL.equals(intent.getAction())) {
			//Set the cancelled flag
			cancelled = true; 
			 //Cancel loading or expanding the playlist sometime in the worker thread
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				//Cancel expanding the playlist sometime in the worker thread
				expander.cancel();
			}
			//Now ensure the service itself is stopped
			stopSelf();
		}
	    // Every intent is still queued, CANCEL included. onHandleIntent does nothing for CANCEL.
	    return super.onStartCommand(intent, flags, startId);
	}

}
