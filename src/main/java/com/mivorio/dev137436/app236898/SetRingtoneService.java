/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent rejects live
 * streams, copyToSharedFolder writes the track's bytes to public storage, register records that
 * file in MediaStore, and RingtoneManager is then pointed at the new content URI. The order
 * matters, because register reads the copied file's path and size. Any IO, permission or argument
 * failure stops the chain and goes to broadcastError. RINGTONE_SET is sent only after all three
 * steps succeed.
 */
package com.mivorio.dev137436.app236898;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound. Each start intent names the
 * AUDIO_ITEM, the playlist's AUDIO_FOLDER (the asset folder its asset paths are relative to) and
 * the RINGTONE_TYPE (a RingtoneManager type). The track's file, an asset or a remote file, is
 * copied into the shared folder for that type, registered with MediaStore and made the default
 * sound. The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The extras must be an AudioItem parcelable, a folder string that may be null, and an int
     * RingtoneManager type; without a type the track becomes the phone ringtone.
     */
    public static final String AUDIO_ITEM = "com.mivorio.dev137436.app236898.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev137436.app236898.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev137436.app236898.SetRingtoneService.RINGTONE_TYPE";

    public static final String RINGTONE_SET = "com.mivorio.dev137436.app236898.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev137436.app236898.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // A live stream has no file to copy.
        if (item.type.isLiveStream()) {
            broadcastError("A live stream cannot be set: " + item.uri);
            return;
        }

        try {
            File file = copyToSharedFolder(item, folder, type);
            Uri soundUri = register(file, item, type);
            // Reached only after the copy and the insert both succeed, so a failure leaves the
            // previous default sound in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            broadcastError(e.toString());
            return;
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET));
    }

    /**
     * Copies the track into the shared Ringtones, Notifications or Alarms folder under the name
     * its path ends with, replacing an earlier copy.
     */
    private File copyToSharedFolder(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(getSharedDirectory(type));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // The file name is the last path segment of the item URI. For example, sounds/bell.mp3
        // gives bell.mp3, so two items ending in the same name overwrite each other.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        InputStream in;
        // Assets are read from the app's own assets; anything else is opened as a URL and
        // streamed. For example, folder music with uri a.mp3 opens music/a.mp3, while a null or
        // empty folder opens a.mp3 as it stands.
        if (item.isAsset()) {
            // Asset paths are relative to the playlist's folder when it has one.
            String path = ((folder != null) && !"".equals(folder)) ? (folder + "/" + item.uri) : item.uri;
            in = getAssets().open(path);
        } else {
            in = new URL(item.uri).openStream();
        }
        // The nested try blocks close the output before the input, and close each one even when
        // the copy throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // Only the count bytes each read returns are written, and the loop ends when read
                // reports -1 at end of stream.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Adds the copied file to MediaStore, marked as a sound of the type only, and returns its
     * content URI. An earlier entry for the same file is removed first.
     */
    private Uri register(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        // The extension comes from the file URI string, so bell.mp3 gives mp3 and the MIME map
        // turns that into a type. An unknown extension gives null, and audio/mpeg is used instead
        // below.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Exactly one of the three flags is true, matching the folder the file was copied into.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // getContentUriForPath picks the internal or external audio table from the path, which
        // here lies in public external storage.
        Uri tableUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting by DATA path first means setting the same track again leaves one row for the
        // file, not several.
        resolver.delete(tableUri, MediaStore.MediaColumns.DATA + " = ?", new String[] { path });
        Uri soundUri = resolver.insert(tableUri, values);
        // A null insert result becomes an IOException, so onHandleIntent reports it like any other
        // failure.
        if (soundUri == null) {
            throw new IOException("MediaStore did not take " + path);
        }
        return soundUri;
    }

    /**
     * The shared folder for a RingtoneManager type. Any other value throws
     * IllegalArgumentException.
     */
    private static String getSharedDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Only the log gets the message; the ERROR broadcast carries no detail.
     */
    private void broadcastError(String message) {
        Log.w(TAG, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ERROR));
    }
}
