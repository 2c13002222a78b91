/*
 * Drives a radio-style track list screen: it shows a playlist in a RecyclerView and binds to
 * AudioService to play, pause, stop and step through tracks. It mirrors the service's state
 * broadcasts in the play and pause buttons, a seek bar and a blinking time label. The playlist is
 * either built straight from the track resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by Radio117661_PlaylistManager, which hands results back through a
 * static slot plus a local broadcast. The local and service playlists are merged into one instance
 * when isSame matches, and isPlayingPlaylist gates most UI updates. Context-menu entries set
 * sounds through a permission chain, share tracks, drive the audio cache and fetch track metadata
 * for two managed dialogs. Receivers and the service binding are set up in onStart and removed in
 * onStop, so the UI follows the service only while the screen is visible.
 */
package com.mivorio.dev137436.app236898;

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
 * Listens for clicks on the control buttons and for taps and long presses from the list adapter,
 * which report the row position back to onItemClick and onCreateItemContextMenu.
 */
public class Radio117661 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    // Parent activity check
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Playlist data
    private Playlist playlist;
    /**
     * True when the playlist must go through the playlist manager instead of being built from
     * resources directly. It decides whether onRestart reloads and onStop saves, and it is carried
     * across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the list and the service are ready. onCreate sets it
     * false, and refreshList or onServiceConnected clear it after checking.
     */
    private boolean autoPlayFirst;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever
     * of refreshList and onServiceConnected first sees both a playlist and a service acts on it
     * and resets it to -1.
     */
    private int autoPlayTrack;

    private static boolean enabled = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Toast toast;

    // UI state
    private int baseColor;
    private int accentColor;
    private int swatchColor;
    /**
     * Keeps the refresh item in the options menu. It is set for manager-backed playlists so the
     * user can run the expansion again.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Remembers a startRefresh call made before the menu item existed, so onCreateOptionsMenu can
     * expand the refresh action later.
     */
    private boolean startProgressWhenReady;
    private LocalBroadcastManager broadcastManager;

    // Audio player state
    private PlayerType playerType;
    private String statusText;

    /**
     * Set in onServiceConnected. serviceBinding below marks a bindService call still in flight, so
     * onStart and playTrack do not bind twice and onStop unbinds in either case.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean retainingInstance;

    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) should be up. Its OK and cancel handlers clear it,
     * and it survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;

    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Track whose info the progress dialog (id 3) is fetching. onPrepareDialog reads it to start
     * the fetch, and it is saved as a Parcelable so a recreated activity treats the request as
     * restored.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * First live-stream URI whose metadata fetch failed. isNewHtml compares against it so that URI
     * is not fetched again, and it is saved in the instance state.
     */
    volatile String lastBadHtml;

    private CacheSyncTask cacheSyncTask;

    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation;

    private SetRingtoneReceiver ringtoneReceiver;

    // UI state
    private boolean showShare;
    private boolean blinkOn;
    private final Handler handler;

    // Views
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrent;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheApi audioCacheApi;
    private AudioCacheService audioCacheService;

    /**
     * Toggles the time label on a repeating schedule while a track of this playlist is paused.
     */
    private BlinkController blinkTask;

    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 when no
     * request is pending. pendingTrackIndex holds the track for the same request, and every path
     * that drops or finishes a request resets both to -1.
     */
    private int permissionRequestCode;
    private int pendingTrackIndex;

    /**
     * -1 until onCreate resolves the app title resource, which supplies the fallback share text.
     */
    int appTitleId;

    /**
     * Sets up state that needs no Context. The value -1 marks no permission request, no pending
     * track, no auto-play track and an unknown rotation. The colours default to light text until
     * applyTheme runs.
     */
    public Radio117661()
    {
        appTitleId = -1;

        permissionRequestCode = -1;		// no request
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;

        baseColor = ThemeUtils.LIGHT_TEXT;
        accentColor = ThemeUtils.LIGHT_TEXT;
        handler = new Handler();

        playButton = null;
        pauseButton = null;
        stopButton = null;

        serviceBound = false;
        serviceBinding = false;

        cacheBound = false;

        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = false;
        showShare = false;

        blinkOn = false;

        // Each tick flips the time label between visible and invisible, so a paused position
        // blinks. Callers stop the blink and force the label visible when playback resumes or
        // stops.
        blinkTask = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (timeCurrent != null) {
                    timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

        rotation = -1;
        autoPlayTrack = -1;
    }

    @Override
    public void onItemClick(int position) {
        // A negative position is ignored. Any other position becomes the current track and starts
        // playing through playTrack.
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id carries the track position, which onContextItemSelected decodes
        // back. A position outside the playlist adds nothing, so the menu stays empty.
        if ((playlist == null) || !playlist.isValidIndex(position)) return;

        AudioItem track = playlist.get(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, and hasTelephony reports false only for
        // PHONE_TYPE_NONE.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    private String describeTrack(AudioItem track)
    {
        // Builds the share text for one track: the title, then artist, album and year in
        // parentheses joined by commas, then the URI if the track says to share it, all wrapped in
        // the listening_to string. For example, title Song, artist Band and year 1999 give the
        // inner text Song (Band, 1999). With no title only the URI is used. With neither, the
        // result is empty and not wrapped, and callers then fall back to the app title.
        String desc = "";

        if (track != null) {
            if ((track.title != null) && (track.title.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                desc = track.title;
                if (hasArtist || hasAlbum || hasYear) {
                    desc += " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) desc += ", " + album;
                        if (hasYear) desc += ", " + year;
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) desc += ", " + year;
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                if (track.shouldShareUri()) {
                    if (desc.length() > 0) desc += " ";
                    desc += track.uri;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                desc = track.uri;
            }
        }

        return (desc.length() > 0) ? getString(R.string.listening_to, desc) : desc;
    }

    private void setTimeText(String text)
    {
        // The view is looked up lazily and cached. onStop does not clear timeCurrent, so the
        // cached reference stays for the activity's lifetime.
        if (timeCurrent == null) {
            timeCurrent = findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so the last status is saved in the
        // instance state and reapplied in onCreate. playTrack and onStop clear trackTitleView,
        // which forces a fresh lookup on the next call.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is created lazily and reused for every message instead of making a new one
            // each time. Null or empty text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyTheme(int color)
    {
        // -1 means no colour was supplied. In that case the contrast colour of the toolbar theme's
        // primary colour becomes the base, and if the theme attribute is missing baseColor keeps
        // its previous value. Any other value is used as given.
        if (color == -1) {
            int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                color = ThemeUtils.getPrimaryColor(this, styleId);
                color = ThemeUtils.getContrastColor(color);
                baseColor = color;
            }
        }
        else {
            baseColor = color;
        }

        // Determine UI accent color
        accentColor = baseColor;
        // The accent starts as the base colour and is replaced by a colour derived from the
        // toolbar primary and the base when the theme attribute resolves.
        int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            int base = ThemeUtils.getPrimaryColor(this, styleId);
            accentColor = ThemeUtils.getAccentColor(base, baseColor);
        }

        // Change icon colors
        ImageView image = findViewById(R.id.play);
        // The base colour tints the play, pause and stop icons with SRC_IN, so only their shape is
        // kept, and colours the title and time labels. Views that are missing are skipped.
        if (image != null) {
            image.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        // Change text color
        TextView label = findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(baseColor);
        }
        label = findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(baseColor);
        }
        image = findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns the lower-cased screen type followed by _event.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings()
    {
        // This is checking the new Android 6 permission system
        boolean granted = true;

        // Before API 23 there is no separate write-settings grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    private void requestWriteSettings(final int soundType, int trackIndex)
    {
        // First step of the sound-setting chain. The sound type and track are stored before
        // asking, because the system settings screen returns through onActivityResult with request
        // code 50 and that handler resumes from these fields. A negative answer or a cancel clears
        // both to -1.
        permissionRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the system settings screen on this app's own
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app236898"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void setSoundWithPermission(int soundType, int trackIndex)
    {
        // Second step of the chain. With storage write permission, the sound is set at once and
        // the pending fields are cleared. Without it, the runtime permission is requested using
        // the sound type as request code, so onRequestPermissionsResult can tell ringtone,
        // notification and alarm apart. If the user denied before, a confirm dialog explains
        // first: its positive button requests with the stored code, and its negative button or a
        // cancel drops the request.
        permissionRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Let user know why we need the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio117661.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;

                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else {
            // Permission granted
            switch (soundType) {
                // Maps the menu's sound type to the RingtoneManager type: 1 ringtone, 2
                // notification, 3 alarm. Other values set nothing but still clear the pending
                // request.
                case 1:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // This is checking the new Android 6 permission system
        switch (requestCode) {
            // Request codes 1 to 3 are the sound types passed by setSoundWithPermission. An empty
            // grantResults array, as when the request is interrupted, counts as a denial. Other
            // codes go to the base class, and the pending request is cleared whatever the outcome.
            case 1: // Ringtone
            {
                boolean granted = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                if (granted) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: // Notification
            {
                boolean granted = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                if (granted) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: // Alarm
            {
                boolean granted = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                if (granted) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasTelephony()
    {
        // Defaults to true when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as
        // no telephony, which hides the ringtone entry and blocks setting a ringtone.
        boolean telephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                telephony = false;
            }
        }

        return telephony;
    }

    private void savePlaylist()
    {
        // The playlist does not travel in the intent. It is parked in the manager's static slot,
        // so setCurrentPlaylist must run before startService for the SAVE action to see this list.
        final Intent intent = new Intent("com.mivorio.dev137436.app236898.Radio117661.PlaylistManager.action.SAVE", null, this, Radio117661_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.FILENAME", "Radio117661_playlist.json");

        // Put it in a static location
        Radio117661_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load the saved JSON file, passing maxAgeMillis on as
        // MAX_AGE_MILLISECS. Callers pass 86,400,000 ms (24 hours) or 0. The answer arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
        final Intent intent = new Intent("com.mivorio.dev137436.app236898.Radio117661.PlaylistManager.action.LOAD", null, this, Radio117661_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.FILENAME", "Radio117661_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void expandPlaylist()
    {
        // Rebuilds the playlist from the track resource arrays in the manager service. An Expander
        // with this screen's name, automatic source, current play order and repeat off is parked
        // in the static slot. The intent carries the four array resource ids and a request to save
        // after expanding. The refresh spinner starts here and stops on PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        final Intent intent = new Intent("com.mivorio.dev137436.app236898.Radio117661.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio117661_PlaylistManager.class);

        Playlist.Expander expander = new Playlist.Expander(this);
        expander.name = "Radio117661/radio_playlist_236898_137436_117661";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Reading getPlayOrder here lets a re-expansion keep the user's shuffle choice.
        expander.playOrder = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // Put it in a static location
        Radio117661_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.FILES_RES_ID", R.array.Radio117661_track_files);
        intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio117661_track_titles);
        intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio117661_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio117661_track_types);
        intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.FILENAME", "Radio117661_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefresh();
    }

    private void setPlayOrder(Playlist.PlayOrder order, String message)
    {
        // Writes the order to both the screen's playlist and the service's playlist, which may be
        // different objects, and persists the enum name under PLAYLIST_MODE with a synchronous
        // commit. A null or empty message shows no toast; the options-menu callers pass null.
        if (playlist != null) {
            playlist.playOrder = order;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = order;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Goes through the service's setRepeatMode rather than its playlist, then updates the
        // local playlist and persists the enum name under REPEAT_MODE in the same file as the play
        // order.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private Playlist.PlayOrder getPlayOrder()
    {
        // Resolution order is the local playlist, then the bound service, then SEQUENTIAL when
        // neither exists.
        Playlist.PlayOrder order = null;
        if (order == null) {
            if (playlist != null) {
                return playlist.playOrder;
            }
            if (audioService != null) {
                return audioService.getPlayOrder();
            }
            order = Playlist.PlayOrder.SEQUENTIAL;
        }
        return order;
    }

    private void saveListState()
    {
        // Records the first fully visible row, storing NO_POSITION as 0, in the activity's own
        // preferences, which are a different file from getPrefs. refreshList scrolls back to
        // listIndex. The player state and current index are stored only when a playlist exists.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startRefresh()
    {
        // Expanding the refresh action view is what shows the progress indicator. Before
        // onCreateOptionsMenu has stored refreshItem, the request is deferred through
        // startProgressWhenReady, which the menu creation and the saved state both carry forward.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            // Start once the menu item exists
            startProgressWhenReady = true;
        }
    }

    private void stopRefresh()
    {
        // Also cancels any deferred start, so a refresh that ends before the menu appears never
        // shows.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isPlayingPlaylist()
    {
        // The screen controls playback only when a service is bound and its playlist isSame as
        // ours. The broadcast receiver, updatePlayback, the play buttons and the prev and next
        // buttons all branch on this.
        return ((audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist()));
    }

    private void updatePlayButtons(boolean playing_)
    {
        boolean playing;

        // Play and pause are shown one at a time. Pause shows only when the caller reports playing
        // and the service is on this playlist, so playback of another list leaves the play button
        // visible.
        if (playing_ && isPlayingPlaylist()) {
            playing = true;
        }
        else {
            playing = false;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshList()
    {
        // Does nothing before onCreate sets the RecyclerView. The adapter is created once and
        // afterwards only receives the new playlist, so view holders are kept.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio117661));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore previous scroll index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The scroll position comes from listIndex written by saveListState; with nothing stored
        // the list goes to row 0.
        if (prefs != null) {
            final int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
        // Auto-play needs both a playlist and a service; if either is missing the requests stay
        // set for onServiceConnected. A requested track starts only when the service is stopped,
        // or paused on another playlist, so a paused track of this list is not restarted.
        // autoPlayFirst is cleared once the check runs, even if nothing played.
        if ((playlist != null) && (audioService != null)) {
            boolean isPlaylist;

            if (autoPlayTrack >= 0) {
                isPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                isPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private void applyPlaylistLoad(Playlist newPlaylist)
    {
        // Hands a newly loaded or expanded playlist to the service without losing its place. If
        // the service's list is another instance with different content, the service is left
        // alone. If the content matches, the new list takes the service's current index when that
        // index still points at the service's current item. Otherwise the item is searched by
        // equality and then by URI, and an item that is not found leaves the index unchanged. The
        // service state is copied so the list reflects playing or paused.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign the new list to playlist before calling, so this tests the
                // service's list against the new list itself.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // 3 is the player type this screen puts on the service and in its service intents.
            audioService.playerType = 3;
        }
    }

    private void playTrack(int position)
    {
        // Makes the position current, then resolves the item through the adapter, which requires
        // recyclerView from onCreate. Nothing is sent when the adapter has no item at that
        // position or no service reference is held.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app236898.extra.TRACK_INDEX", position);

                // Clearing the cached title view makes the next updatePlayback call setTrackTitle,
                // which looks the view up again and shows the new now-playing text.
                trackTitleView = null;

                // Bind to audio service
                startService(intent);
                // startService keeps the service running independently of the binding. A new bind
                // is made only when no connection exists, and its onServiceConnected refreshes the
                // UI in place of updatePlayback.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayback();
                }
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata meta)
    {
        // Ends the fetch. The task and pending item are cleared, then the UI work is posted to the
        // activity's handler so it runs on that handler's thread whichever thread the callback
        // uses. The runnable removes the progress dialog and shows the info dialog (id 2), which
        // onPrepareDialog fills from the info fields.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            final Runnable run = new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);      // "Getting Track Info" dialog

                    String info;
                    // With no metadata, or the shared empty instance, only the item title is
                    // shown. Otherwise the current song is added below the title after a blank
                    // line; for example, title Jazz FM and song Blue give Jazz FM, a blank line,
                    // then Blue. The stream figures become one line each: status, current and
                    // unique listeners, peak, maximum and bitrate.
                    if ((meta == null) || (meta == TrackMetadata.empty())) {
                        infoTitle = item.title;
                        info = "";
                    } else {
                        final String NL = System.getProperty("line.separator");
                        if (meta.getCurrentSong().length() > 0) {
                            infoTitle = item.title + NL + NL + meta.getCurrentSong();
                        } else {
                            infoTitle = item.title;
                        }
                        String status = getString(meta.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        info = status + NL;
                        info += getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + NL;
                        info += getString(R.string.metadata_peak_listeners, meta.peakListeners) + NL;
                        info += getString(R.string.metadata_max_listeners, meta.maxListeners) + NL;
                        info += getString(R.string.metadata_bitrate, meta.bitrate);
                    }
                    infoShoutcast = info;

                    // This path fills no artist, album or year, so those sections are hidden in
                    // the dialog. The description comes from the playlist item.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";

                    infoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
					showDialog(2);

                    isNewHtml(item.uri);
                }
            };
            handler.post(run);
        }
    }

    /**
     * Returns true for any non-null URI other than the one stored in lastBadHtml. A null URI
     * returns false, which sends the live-stream path straight to the info dialog without
     * fetching.
     */
    private boolean isNewHtml(String uri) {
        boolean changed = false;

        if ((uri != null) && !uri.equals(lastBadHtml)) {
            changed = true;
        }

        return changed;
    }

    /**
     * Background pass that reconciles the audio cache record of each playlist track with files on
     * disk and with what the service is playing. Its Boolean result tells whether any record
     * changed, so the list needs redrawing. It reads everything through the radio field and checks
     * isCancelled between tracks, so a cancel from onStop takes effect at the next track.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio117661 radio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean isPlaylist;
            boolean isPlaying;
            boolean changed = false;
            AudioItem current = null;

            // Without a playlist or a cache service nothing is checked and the result is false.
            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                boolean connected = NetworkState.isAvailable();
                boolean wifi = NetworkState.isWifi();
                // Without a bound service only the stored records are validated, because the
                // play-state updates need the service.
                if (radio.audioService == null) {
                    int count = radio.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem track = radio.playlist.get(i);
                        if (track != null) {
                            String trackId = track.uri;
                            if (radio.audioCacheService.isTracked(trackId)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(trackId);
                                boolean valid = false;
                                // A kept entry stays kept only when the network is available and
                                // its cache file exists; otherwise keep is cleared. A downloaded
                                // entry that is not kept becomes kept when its file passes the
                                // same test and is reset to NONE when it fails. Either way it
                                // counts as a change.
                                if (cacheItem.keep) {
                                    if (connected && (radio.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File cacheFile = new File(radio.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            valid = true;
                                        }
                                    }
                                    if (!valid) {
                                        radio.audioCacheService.setKeep(trackId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && (radio.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File cacheFile = new File(radio.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            valid = true;
                                        }
                                    }
                                    if (valid) {
                                        radio.audioCacheService.setKeep(trackId, true);
                                    } else {
                                        radio.audioCacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // When the service is on another playlist, current is the empty item, so no
                    // track counts as current.
                    isPlaylist = radio.playlist.isSame(radio.audioService.getPlaylist());
                    if (isPlaylist) {
                        current = radio.audioService.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }

                    int count = radio.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem track = radio.playlist.get(i);
                        if (track != null) {
                            String trackId = track.uri;
                            boolean isCurrentTrack = track.isSameItem(current);
                            boolean valid;
                            if (radio.audioCacheService.isTracked(trackId)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(trackId);
                                valid = false;
                                if (cacheItem.keep) {
                                    if (connected && (radio.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File cacheFile = new File(radio.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            valid = true;
                                        }
                                    }
                                    if (!valid) {
                                        radio.audioCacheService.setKeep(trackId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && (radio.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File cacheFile = new File(radio.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            valid = true;
                                        }
                                    }
                                    if (valid) {
                                        radio.audioCacheService.setKeep(trackId, true);
                                    } else {
                                        radio.audioCacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Uses the status read before the updates above. On Wi-Fi a queued
                                // track starts downloading if it is downloadable and not a live
                                // stream. A track marked PLAYING or STREAMING that is not the
                                // service's current track of this list is set back to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.status;
                                if (wifi && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        radio.audioCacheService.download(track.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlaylist || !isCurrentTrack) {
                                        radio.audioCacheService.setStatus(trackId, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (isPlaylist && isCurrentTrack) {
                                // Current track
                                isPlaying = radio.audioService.isPlaying();
                                if (isPlaying) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(trackId, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        radio.audioCacheService.setStatus(trackId, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(trackId, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the raw AsyncTask passes its result as Object to
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed;

            changed = ((Boolean) result).booleanValue();
            // A cancelled pass leaves the screen unchanged even if records changed.
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Turns the service's local broadcasts into UI updates. It is registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped while the service plays another playlist, so that playlist's
            // positions and titles never appear here.
            final String action = intent.getAction();

            // Ignore broadcasts that are not about this playlist
            if (!isPlayingPlaylist()) return;

            if ("com.mivorio.dev137436.app236898.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app236898.extra.PLAYER_TYPE", 0);

                // valueOf needs the exact enum name, so a missing or unknown STATE extra throws.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar and time to zero, shows play, stops the blink
                    // and blanks the title unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if ((blinkTask != null) && (timeCurrent != null)) {
                            blinkTask.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    
                    // Preparing shows the service's now-playing text and the pause button before
                    // any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if ((blinkTask != null) && (timeCurrent != null)) {
                            blinkTask.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    
                    // Playing restarts the once-a-second progress updates through updatePlayback.
                    case Playing:
                        updatePlayback();
                        updatePlayButtons(true);
                        if ((blinkTask != null) && (timeCurrent != null)) {
                            blinkTask.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    
                    // Paused starts the blink; the Stopped, Preparing and Playing branches stop it
                    // and leave the time visible.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                }

                // The list is redrawn after each state change so its rows can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev137436.app236898.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. The same value moves the seek bar, when one is
                // cached, and is formatted into the time label.
                int seekPosition;

                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev137436.app236898.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev137436.app236898.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev137436.app236898.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is blanked while the
                // service is stopped and the title shows something other than no-track, matching
                // what the Stopped branch does.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev137436.app236898.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev137436.app236898.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Connection to AudioService, used by the binds in onStart and playTrack and released in
     * onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance, so later calls go directly
            // to it.
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI catches up at once. A paused track of this playlist resumes blinking, since
            // no state broadcast arrives just for the new connection.
            updatePlayback();

            if (audioService != null) {
                boolean isPlaylist = isPlayingPlaylist();
                if (isPlaylist && (audioService.getState() == AudioService.State.Paused)) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // Sync audio service playlist with ours
            if ((playlist != null) && (audioService != null)) {
                // Reconciles the two lists. A non-empty service list with the same content
                // replaces the local one, so both share one instance with its index and state. An
                // empty or missing service list receives the local one. A non-empty list with
                // other content is left playing.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSame(servicePlaylist)) {
                        // Update UI from service playlist
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Update the audio service from the UI playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // Auto-play requests wait for this point when refreshList ran before the service
                // connected. A specific track takes precedence over playing the first.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps the last instance until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            // Once bound, the shared cache index becomes the current key and this screen's own
            // cache file is merged into it.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentKey("audio_cache.dat");
            audioCacheService.mergeCache("Radio117661_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheApi = null;
        }
    };

    private void updatePlayback()
    {
        // Acts only for this playlist. The title is set only when the cached title view was
        // cleared by playTrack or onStop; otherwise broadcasts are the source of title changes. A
        // position of -1 shows 0:00. While playing, the progress runnable is queued one second
        // out.
        if ((audioService != null) && isPlayingPlaylist()) {
            int currentPosition;

            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && (timeCurrent != null)) {
                    timeCurrent.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Polls the position every 1000 ms while the service plays and stops rescheduling itself once
     * it does not. It posts on the seek bar when one is cached, else on the time label. Each
     * updatePlayback made while playing queues another run.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            int currentPosition;

            if (seekBar != null) {
                currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
            else {
                currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrent.postDelayed(this, 1000);
                }
            }
        }
    };

    private SharedPreferences getPrefs()
    {
        // Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity
        // preferences that store the list position.
        return getSharedPreferences("com.mivorio.dev137436.app236898.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio117661_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean infoRestored;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio117661_activity_title);

        // Inflate player controls
        ViewStub controlStub = findViewById(R.id.music_controls);
        // The controls stub is filled with radio_controls. setInflatedId(NO_ID) lets the inflated
        // root keep the id from its own layout instead of taking one from the stub.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Set button handlers
        if (playButton == null) {
            // Buttons are fetched once and cached, and their clicks come to onClick.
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

        // setHasFixedSize tells RecyclerView that changes to the content do not change its own
        // size. Later code such as playTrack and the receivers uses recyclerView without a null
        // check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        infoRestored = false;
        if (appTitleId == -1) {
            appTitleId = AppTitleHelper.getTitleResId(this);
        }
        // Restores the track info dialog state, pending fetch, status text, refresh flags and
        // expandability written by onSaveInstanceState. A restored pending item means a fetch was
        // in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                infoRestored = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The default -1 means the launching intent asked for no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is not already busy with this playlist, either a load is requested or,
        // for a list that needs no expansion, the playlist is built here from the four resource
        // arrays and shown at once.
        if (!Radio117661_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether the playlist has to be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio117661_track_types, R.array.Radio117661_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final long NORMAL_DELAY = 24 * 60 * 60 * 1000;				// 24 hours
                final long RESTORED_DELAY = 0;								// Reload immediately while track info is shown
                // A fresh start asks for the saved file with a 24-hour limit, 24 × 60 × 60 × 1000
                // = 86,400,000 ms. If the info dialog was open or a fetch was pending, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !infoRestored ? NORMAL_DELAY : RESTORED_DELAY);
            }
            else {
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.name = "Radio117661/radio_playlist_236898_137436_117661";

                final Playlist.Expander filled = expander.fromResources(this, R.array.Radio117661_track_files,
                        R.array.Radio117661_track_titles,
                        R.array.Radio117661_track_descriptions,
                        R.array.Radio117661_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.playOrder = getPlayOrder();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start,
            // because the saved state already carries it. A running expansion brings the spinner
            // back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio117661_track_types, R.array.Radio117661_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio117661_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Record rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 derives the base colour from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyTheme(-1);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();

            // When a service is bound, play first hands this screen's playlist to it, then asks it
            // to play the current index, or 0 without a playlist. Before the service is bound the
            // button does nothing.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Fire intent to service
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex()
                            : 0);
                    intent.putExtra("com.mivorio.dev137436.app236898.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app236898.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // Prev and next go through the service only when it is on this playlist. Otherwise
                // they move the local cursor and redraw the list without playing.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other order becomes
                // SEQUENTIAL, each persisted and announced with a toast.
                Playlist.PlayOrder order = getPlayOrder();
                if (order == Playlist.PlayOrder.SEQUENTIAL) {
                    order = Playlist.PlayOrder.SHUFFLE;
                    setPlayOrder(order, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    order = Playlist.PlayOrder.SEQUENTIAL;
                    setPlayOrder(order, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
                // OFF when there is no playlist.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only a manager-backed playlist is refreshed. The stored status picks the step: EXPANDED
        // runs a new expansion and SAVED reloads the file with the 24-hour limit. Other statuses
        // do nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Radio117661_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long NORMAL_DELAY = 24 * 60 * 60 * 1000;				// 24 hours
                loadPlaylist(NORMAL_DELAY);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is stored on every pause so refreshList can restore it.
        saveListState();
        // Reset on each pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration-change teardown.
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch and drops the pending item and the service reference as
        // the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is in progress, and onCreate treats its
        // presence as a restored request.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the info dialog is up; otherwise the
        // key is absent and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // Code 50 is the write-settings screen started by requestWriteSettings. If the grant now
        // holds and a request is still pending, the chain resumes in setSoundWithPermission;
        // otherwise the pending request is dropped.
        switch (requestCode) {
            case 50:   // Write Settings
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                        setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
    {
        // -1 means no swatch colour; any other value colours the controls bar. The title text
        // colour then becomes the base colour, with -1 falling back to the theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(Radio117661.this.swatchColor);
            }
        }
        applyTheme(titleTextColor);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !serviceBinding) {
            // Binds unless a connection exists or is in flight. The START action and player type 3
            // travel with the bind intent.
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev137436.app236898.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app236898.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only after onStop removed it, so repeated starts
        // do not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app236898.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app236898.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app236898.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app236898.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app236898.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app236898.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app236898.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app236898.Radio117661.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app236898.Radio117661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app236898.Radio117661.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app236898.Radio117661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app236898.Radio117661.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date from whatever service reference is held.
        updatePlayback();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves a manager-backed playlist unless the manager is already saving or expanding it; an
        // expansion saves by itself because it is sent with SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Radio117661_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the cache pass at its next per-track check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in flight, and both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These cached views are dropped so they are looked up again; timeCurrent and the buttons
        // stay cached.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and drops any deferred start while the screen is hidden.
        stopRefresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show share as an action when enabled
        if (showShare) {
            // Share is pinned as an action with its icon only when showShare is set; otherwise the
            // item is removed from the menu.
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // With a refresh action, the item is kept for startRefresh and a deferred spinner start is
        // carried out now. Without one, the item is removed and refreshItem cleared, so
        // startRefresh can only defer.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        String desc = "";
        switch (itemId) {
            // Refresh stores the scroll position first, because the expansion replaces the list
            // and refreshList then restores that position.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text, ignoring the no-track
                // placeholder, plus the current item's URI when it should be shared. Without a
                // current service track it falls back to describeTrack of the playlist's current
                // item, and finally to listening to the app title.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && currentTrack.shouldShareUri()) {
                        if (desc.length() > 0) desc += " ";
                        desc += currentTrack.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    desc = describeTrack(playlist.getCurrentItem());
                }

                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppTitleHelper.getTitle(this, appTitleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                break;

            // The shuffle items change the order but leave handled false, so the base class also
            // receives them.
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;

            // Repeat items are handled only with a playlist; otherwise the base class receives
            // them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent offIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(offIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to the base class. The method returns true when either side handled
        // the item.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        // The item id is the track position and the group id is the action, as encoded when the
        // context menu was built. An id of -1 goes straight to the base class.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Sound entries run only while still allowed. With write-settings access they go
                // to the storage permission step; without it they ask for write-settings first.
                case 1:     // Ring Tone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:     // Notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:     // Alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                // Share uses the same describeTrack text as the options menu, falling back to the
                // app title, and reports a missing track or playlist with a toast.
                case 4:     // Share
                    Intent intent = null;
                    if (shareAllowed) {
                        int messageId = 0;

                        if (playlist != null) {
                            AudioItem track = playlist.get(position);
                            if (track != null) {
                                String desc = describeTrack(track);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, AppTitleHelper.getTitle(this, appTitleId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, desc);
                            }
                            else {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            messageId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        else if (messageId != 0) {
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Both branches store the track and show the progress dialog. onPrepareDialog for
                // id 3 then picks stream or file metadata and starts the fetch.
                case 6:     // Track info
                    if (playlist != null) {
                        AudioItem track = playlist.get(position);
                        if (track != null) {
                            if (track.type.isLiveStream()) {
                                pendingInfoItem = track;
                                showDialog(3);        // "Getting Track Info" dialog
                            } else {
                                pendingInfoItem = track;
                                showDialog(3);       // "Getting Track Info" dialog
                            }
                        }
                    }
                    break;
                    
                // Downloads a downloadable, non-live track and plays it afterwards. The play
                // intent carries the index, player type 3, playlist id, the manager's action
                // prefix, the title and a PendingIntent for reloading the saved playlist. It is
                // wrapped in a PendingIntent given to the bound cache service, or to a DOWNLOAD
                // intent when none is bound.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.get(position);
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because PendingIntents whose intents differ only in extras would
                            // otherwise match an existing one and keep its extras.
                            int streamRequestCode = IdGenerator.next();

                            String title = track.title;
                            Intent streamAutoPlayIntent = new Intent("com.mivorio.dev137436.app236898.audio.action.PLAY", null, this, AudioService.class);
                            streamAutoPlayIntent.putExtra("com.mivorio.dev137436.app236898.extra.TRACK_INDEX", position);
                            streamAutoPlayIntent.putExtra("com.mivorio.dev137436.app236898.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                streamAutoPlayIntent.putExtra("com.mivorio.dev137436.app236898.extra.PLAYLIST_ID", playlist.id);
                            }
                            String playlistAction = Radio117661_PlaylistManager.getActionPrefix();
                            streamAutoPlayIntent.putExtra("com.mivorio.dev137436.app236898.extra.PLAYLIST_MANAGER_PREFIX", playlistAction);

                            if ((title != null) && !title.isEmpty()) {
                                streamAutoPlayIntent.putExtra("com.mivorio.dev137436.app236898.extra.TITLE", title);
                            }

                            final Intent loadIntent = Radio117661_PlaylistManager.createLoadIntent(this, "Radio117661_playlist.json");
                            streamAutoPlayIntent.putExtra("com.mivorio.dev137436.app236898.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent streamAutoPlayPendingIntent = PendingIntent.getService(this, streamRequestCode, streamAutoPlayIntent, 0);
                            if (streamAutoPlayPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true, streamAutoPlayPendingIntent);
                                } else {
                                    Intent dlIntent = new Intent("com.mivorio.dev137436.app236898.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.mivorio.dev137436.app236898.extra.FROM_URI", track.uri);
                                    dlIntent.putExtra("com.mivorio.dev137436.app236898.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("com.mivorio.dev137436.app236898.extra.AUTOPLAY_INTENT", streamAutoPlayPendingIntent);
                                    startService(dlIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download into the cache, through the bound cache service or through a
                // DOWNLOAD intent with auto-play off.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.get(position);
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                            } else {
                                Intent encacheIntent = new Intent("com.mivorio.dev137436.app236898.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                encacheIntent.putExtra("com.mivorio.dev137436.app236898.extra.FROM_URI", track.uri);
                                encacheIntent.putExtra("com.mivorio.dev137436.app236898.extra.AUTOPLAY", false);
                                startService(encacheIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem track = playlist.get(position);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    break;

                // Both play the chosen track, like a tap on the row.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause, like the stop entry below, acts only when the service is on this playlist
                // and the chosen row is its current track.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        boolean controllingCurrentTrack = playlist.isSame(audioService.getPlaylist());
                        if (controllingCurrentTrack && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean controllingCurrentTrack = playlist.isSame(audioService.getPlaylist());
                        if (controllingCurrentTrack && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // Whenever the cache service is bound, the stored progress under the track's cache
                // key is set to 0. For the current track of this playlist, the playing track is
                // also reset. The list is redrawn when anything was reset.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean controllingCurrentTrack = playlist.isSame(audioService.getPlaylist());
                        boolean refresh = false;
                        if (controllingCurrentTrack && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.resetTrack();
                            if (audioCacheService != null) {
                                String key = playlist.getCacheKey(position);
                                audioCacheService.setProgress(key, 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null) {
                            String key = playlist.getCacheKey(position);
                            audioCacheService.setProgress(key, 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound cache service or through a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.get(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(track.uri);
                            } else {
                                Intent uncacheIntent = new Intent("com.mivorio.dev137436.app236898.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                uncacheIntent.putExtra("com.mivorio.dev137436.app236898.extra.FROM_URI", track.uri);
                                startService(uncacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            // Dialog 2 shows track info. The inflated view is kept in trackInfoView so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll. OK and
            // cancel both end showingTrackInfo.
            case 2:     // Track Information
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Dialog 3 is the indeterminate progress shown while metadata is fetched. Cancelling
            // it cancels the task and removes the dialog, so the next showDialog(3) builds a fresh
            // one. With no task running, the cancel only dismisses it.
            case 3:     // Getting Track Info
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));

                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);		// "Getting Track Info" dialog
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:     // Track Information
                // Filled on every show. A missing title shows the track_has_no_title text. Each of
                // artist, album, year, stream info and description shows its heading, divider and
                // text only when its value is non-empty; otherwise all three are hidden.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView label = trackInfoView.findViewById(R.id.title_text);
                    if (label != null) {
                        if ((infoTitle != null) && (infoTitle.length() > 0)) {
                            label.setText(infoTitle);
                        } else {
                            String desc = getString(R.string.track_has_no_title);
                            label.setText(desc);
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    label = trackInfoView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(infoArtist);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }
                    
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    label = trackInfoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(infoAlbum);
                            label.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }
                    
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    label = trackInfoView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(infoYear);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    label = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(infoShoutcast);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied after layout through post, so it
                            // lands once the text has been measured.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Each show of dialog 3 starts a fetch for pendingInfoItem. The callbacks end it with
            // showTrackInfo on success, or by removing the dialog with a toast on failure.
            case 3:     // Getting Track Info
                if (pendingInfoItem != null) {
                    final AudioItem item = pendingInfoItem;
                    // Live streams are fetched only when isNewHtml allows it. A URI that already
                    // failed, or a null URI, goes straight to the info dialog with empty metadata,
                    // showing only the title and description.
                    if (item.type.isLiveStream()) {
                        // First check if this is needed
                        if (isNewHtml(item.uri)) {
                            pendingInfoItem = item;
                            final GetMetadataCallback callback = new GetMetadataCallback() {
                                @Override
                                public void onMetadataDownloaded(boolean success, final TrackMetadata meta) {
                                    if (success) {
                                        showTrackInfo(item, meta);
                                    }
                                    else if (handler != null) {
                                        final Runnable run = new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only the first failing URI is kept, since the null
                                                // check stops later failures from replacing it.
                                                if (lastBadHtml == null) {
                                                    lastBadHtml = item.uri;
                                                }
                                                removeDialog(3);
                                                Toast.makeText(Radio117661.this, R.string.stream_track_info_retrieval_error, Toast.LENGTH_LONG).show();
                                            }
                                        };
                                        handler.post(run);
                                    }
                                }
                            };

                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingInfoItem = item;

                        GetMetadataCallback callback = new GetMetadataCallback() {
                            @Override
                            public void onMetadataDownloaded(boolean success, final TrackMetadata meta) {
                                if (success) {
                                    showTrackInfo(item, meta);
                                } else if (handler != null) {
                                    final Runnable run = new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);      // "Getting Track Info" dialog
                                            Toast.makeText(Radio117661.this, R.string.offline_track_info_retrieval_error, Toast.LENGTH_LONG).show();
                                        }
                                    };
                                    handler.post(run);
                                }
                            }
                        };

                        // Asset tracks are read locally. The asset path is the playlist folder, a
                        // slash and the item URI; for example, folder music and URI a.mp3 give
                        // music/a.mp3. A null or empty folder uses the URI alone. Other tracks are
                        // fetched remotely from their URI.
                        if (item.isAsset()) {
                            LocalMetadataTask localTask = new LocalMetadataTask(callback);
                            infoTask = localTask;

                            String assetFileName = item.uri;
                            String playlistFolder = (playlist != null) ? playlist.folder : null;
                            String fileName = (playlistFolder != null ? (!"".equals(playlistFolder) ? (playlistFolder + "/" + assetFileName) : assetFileName) : assetFileName);

                            try {
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                localTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the fetch ends before any task
                                // runs and the dialog is replaced by a not-found toast.
                                ioe.printStackTrace();
                                // Failed - exit from task
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    final Runnable run = new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);      // "Getting Track Info" dialog
                                            Toast.makeText(Radio117661.this, R.string.offline_track_info_not_found, Toast.LENGTH_LONG).show();
                                        }
                                    };
                                    handler.post(run);
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item, the dialog is removed and an error toast is shown.
                    if (handler != null) {
                        final Runnable run = new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);      // "Getting Track Info" dialog
                                Toast.makeText(Radio117661.this, R.string.track_info_error_100, Toast.LENGTH_LONG).show();
                            }
                        };
                        handler.post(run);
                    }
                }
                break;

        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        AlertDialog ad = b.setMessage(text)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create();
        ad.show();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundName(int soundType)
    {
        int resId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    private void setSoundFromTrack(int trackIndex, int soundType)
    {
        AudioItem item = null;

        // Needs mounted external storage, a playlist and a valid index. Live streams cannot become
        // sounds, and a ringtone also needs telephony. Otherwise SetRingtoneService receives the
        // item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.get(trackIndex);
                }
                if (item != null) {
                    String status;
                    if (item.type.isLiveStream()) {
                        status = getSoundName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, status), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app236898.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app236898.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app236898.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String status = getSoundName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, status), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; neither changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app236898.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev137436.app236898.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Completes the manager's load, expand, save and error results. The new playlist is taken from
     * the manager's static slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean autoPlay;

            if ("com.mivorio.dev137436.app236898.Radio117661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list when it
                // has none or when its list matches the current one.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist))) {
                    autoPlay = true;
                } else {
                    autoPlay = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the new list inherits the play order of the list it
                // replaces; repeat is reset to OFF.
                Playlist.PlayOrder playOrder = getPlayOrder();

                final Playlist loadPlaylist = Radio117661_PlaylistManager.getCurrentPlaylist();
                if (loadPlaylist != null) {
                    playlist = loadPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    applyPlaylistLoad(playlist);

                    // The loaded list is shown, saved back and pushed to the service if allowed.
                    // The controls are then refreshed, and the blink resumes if this playlist is
                    // paused.
                    refreshList();
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayback();
                    if (audioService != null) {
                        boolean isPlaylist = isPlayingPlaylist();
                        if (isPlaylist && (audioService.getState() == AudioService.State.Paused)) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app236898.Radio117661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app236898.Radio117661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, without saving because the expansion saves itself. The
                // spinner stops whether or not a playlist arrived.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist))) {
                    autoPlay = true;
                } else {
                    autoPlay = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlayOrder();

                final Playlist expandedPlaylist = Radio117661_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    applyPlaylistLoad(playlist);

                    refreshList();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefresh();
            }
            else if ("com.mivorio.dev137436.app236898.Radio117661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev137436.app236898.Radio117661.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf needs an exact PlaylistStatus name. Only an expansion error stops the
                // spinner; load and save errors change nothing.
                final String statusName = intent.getStringExtra("com.mivorio.dev137436.app236898.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives audio cache broadcasts without acting on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
