/*
 * Holds a screen's fixed station list together with a mutable cursor, position and play modes, and
 * nests the two ways of producing one. Expander gathers AudioItems from parallel resource arrays,
 * optionally fetching and parsing .pls/.m3u files, and build() copies its settings into a new
 * Playlist. PlaylistLoader serialises a Playlist to a private JSON file and parses it back.
 * advance, moveToPrevious and setCurrentIndex move the cursor, and position is reset whenever the
 * index changes. Expander and PlaylistLoader keep volatile flags so a cancel can come from another
 * thread, while Playlist's own public fields have no synchronisation.
 */
package com.mivorio.dev137436.app236898;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The station list of a screen: a fixed list of {@link AudioItem}s with a cursor (the current
 * index), the play modes and the player state last seen for it. A Playlist is built by an
 * {@link Expander} (from the resource arrays, resolving .pls/.m3u playlist URLs over HTTP) or
 * read back from a file by a {@link PlaylistLoader}.
 * <p>
 * The resource array <code>&lt;screen&gt;_track_types</code> names the type of each entry:
 * "stream" (live stream URL), "playlist" (a .pls/.m3u URL to expand into live streams), "asset"
 * (a path in the app's assets) or "file" (a remote audio file URL that can be downloaded).
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /* Track type names used in the resource arrays */
    static final String TYPE_PLAYLIST = "playlist";
    /**
     * Type names are compared with equalsIgnoreCase, so "Asset" and "FILE" also match.
     */
    static final String TYPE_ASSET = "asset";
    static final String TYPE_FILE = "file";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    /** Where the playlist came from: AUTOMATIC = built from the screen's resource arrays */
    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL = the user asked for the next track; AUTOMATIC = the current track has ended */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Shared by every playlist for the shuffle order, created by {@link #prepare()} */
    private static Random random;

    /** Playlists with the same id are the same playlist (see {@link #isSame(Playlist)}) */
    public String id;
    public String name;
    /** Folder of the asset items inside the assets, or null/empty for none */
    public String folder;
    public String artist;
    public String artwork;
    public String album;
    public String genre;
    public PlaylistSource source;
    /** Class name of the screen that built the playlist */
    public String ownerClassName;
    /** The cursor, or -1 for none */
    public int currentIndex = -1;
    /** Playback position (ms) in the current track, where an auto-resuming player starts */
    public int position;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    /** The player state last seen for this playlist */
    public AudioService.State state = AudioService.State.Stopped;

    private final List<AudioItem> items;

    Playlist(List<AudioItem> items) {
        // The caller's list is copied before it is wrapped, so later changes to that list do not
        // show through and no item can ever be added or removed here.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * Makes sure the shared state of the playlists (the shuffle generator) exists.
     */
    public static synchronized void prepare() {
        // Synchronized so that two threads calling at once cannot create two generators. advance
        // calls it itself before shuffling, so no explicit call is needed first.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when an entry of the arrays must be resolved over the network before it can be
     * played: a "playlist" entry, or an entry whose URL is a .pls or .m3u file.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // The files array sets the count. A shorter types array gives null types through at, and
        // such entries are then judged by their URL suffix alone.
        for (int i = 0; i < files.length; ++i) {
            if (needsExpanding(at(types, i), files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean needsExpanding(String type, String file) {
        // A null type does not match and falls through to the suffix check.
        if (TYPE_PLAYLIST.equalsIgnoreCase(type)) {
            return true;
        }
        // Lower-casing with the US locale makes "Radio.PLS" expand too. Only the very end of the
        // string is checked, so "list.m3u?x=1" is not expanded.
        String path = file.toLowerCase(Locale.US);
        return path.endsWith(".pls") || path.endsWith(".m3u");
    }

    /** The item type of a type name of the arrays; anything else than asset/file is a stream */
    static AudioItem.Type itemType(String type) {
        if (TYPE_ASSET.equalsIgnoreCase(type)) {
            return AudioItem.Type.ASSET;
        }
        if (TYPE_FILE.equalsIgnoreCase(type)) {
            return AudioItem.Type.REMOTE_FILE;
        }
        // Null, "stream" and any unknown name all give LIVE_STREAM.
        return AudioItem.Type.LIVE_STREAM;
    }

    private static String at(String[] array, int i) {
        // A null or short array yields null instead of throwing. This lets the titles,
        // descriptions and types arrays be shorter than files.
        return ((array != null) && (i < array.length)) ? array[i] : null;
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null for an invalid index */
    public AudioItem get(int index) {
        // Bounds are checked first, so -1 (no cursor) and any index past the end answer null
        // instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Moving to another track forgets the position in the old one */
    public void setCurrentIndex(int index) {
        // Example: at index 2 with position 30000, setCurrentIndex(3) sets position to 0, while
        // setCurrentIndex(2) keeps 30000.
        if (index != currentIndex) {
            position = 0;
        }
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    /** The audio cache keys its entries by the item's URI; null for an invalid index */
    public String getCacheKey(int index) {
        AudioItem item = get(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // Matching uses isSameItem rather than reference equality, and with duplicates the
            // first match wins.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            // TextUtils.equals treats two nulls as equal, so indexOfUri(null) finds the first item
            // whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist (same id), perhaps another instance of it. Never the same as null.
     */
    public boolean isSame(Playlist other) {
        // A playlist without an id is not the same as anything, not even itself.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /**
     * Moves the cursor back one track, from the first to the last.
     */
    public void moveToPrevious() {
        if (items.isEmpty()) {
            setCurrentIndex(-1);
            return;
        }
        // Example with 5 items: 0 wraps to 4, and -1 (no cursor) gives -2, which also wraps to 4.
        int index = currentIndex - 1;
        if (index < 0) {
            index = items.size() - 1;
        }
        setCurrentIndex(index);
    }

    /**
     * Moves the cursor to the next track. A track that ended (AUTOMATIC) is played again with
     * ONE_TRACK; at the end of the list AUTOMATIC goes back to the first track only with
     * ALL_TRACKS and otherwise leaves the cursor at -1 (nothing more to play), while MANUAL always
     * wraps around. SHUFFLE picks another track at random.
     */
    public void advance(AdvanceMode mode) {
        int count = items.size();
        if (count == 0) {
            setCurrentIndex(-1);
            return;
        }
        // ONE_TRACK only repeats a track that exists. With the cursor at -1, the normal step below
        // picks index 0.
        if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return;
        }
        int index;
        // Shuffle needs at least two items, because the loop rejects the current index and would
        // never end with only one; a single item falls back to the sequential step. In shuffle,
        // AUTOMATIC never reaches an end, so with repeatMode OFF it keeps picking tracks. With the
        // cursor at -1, any index is accepted.
        if ((playOrder == PlayOrder.SHUFFLE) && (count > 1)) {
            prepare();
            do {
                index = random.nextInt(count);
            } while (index == currentIndex);
        } else {
            index = currentIndex + 1;
            if (index >= count) {
                // Example with 3 items and the cursor at 2: AUTOMATIC with OFF or ONE_TRACK gives
                // -1 (ONE_TRACK only when its check above did not return), AUTOMATIC with
                // ALL_TRACKS gives 0, and MANUAL gives 0.
                index = ((mode == AdvanceMode.MANUAL) || (repeatMode == RepeatMode.ALL_TRACKS)) ? 0 : -1;
            }
        }
        setCurrentIndex(index);
    }

    /**
     * Builds a {@link Playlist}: at once from the resource arrays with {@link #fromResources}, or
     * with {@link #expand}, which fetches every playlist URL (.pls or .m3u) over HTTP and turns its
     * entries into live-stream items. {@link #build()} answers null when an expansion failed or was
     * cancelled.
     */
    public static class Expander {

        private enum Progress { PENDING, RUNNING, FINISHED }

        /**
         * Used for both the connect timeout and the read timeout of every playlist fetch.
         */
        private static final int TIMEOUT_MILLIS = 15000;
        /**
         * Matches lines such as "File3=..." or "title3=...", case-insensitive. It captures the
         * kind, the number, and everything after the first "=" as the value.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)^(file|title)(\\d+)=(.*)$");

        public String id;
        public String name;
        public String artist;
        public String artwork;
        public String album;
        public String genre;
        public PlaylistSource source;
        public String ownerClassName;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public int position;

        private final List<AudioItem> items = new ArrayList<>();
        /** Put before the name to make the id of a new playlist */
        private String idPrefix = "";
        /**
         * Progress, the flags and the connection are volatile because cancel and the is* checks
         * may run on another thread than expand.
         */
        private volatile Progress progress = Progress.PENDING;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        /**
         * A new playlist of this app: its id will be made from the package name and the name.
         */
        public Expander(Context context) {
            // id stays null, so build makes the id from the package name, a colon and name. A null
            // name becomes the text "null" in that id.
            idPrefix = context.getPackageName() + ":";
        }

        /**
         * A new version of the playlist with this id and name.
         */
        public Expander(String id, String name) {
            // idPrefix stays empty, which does not matter because build uses a set id as given.
            this.id = id;
            this.name = name;
        }

        /**
         * Adds an item for each entry of the arrays as it stands, without any network access.
         */
        public Expander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // No entry is fetched here. A "playlist" entry is added as a live stream of the
            // .pls/.m3u URL itself, since itemType knows no playlist type.
            for (int i = 0; i < files.length; ++i) {
                items.add(new AudioItem(itemType(at(types, i)), files[i], at(titles, i), at(descriptions, i)));
            }
            return this;
        }

        /**
         * Adds the items of the arrays, replacing each playlist entry by the live streams it lists.
         * Runs on the caller's thread. An entry that cannot be fetched or lists nothing makes the
         * whole expansion fail, and build() then answers null.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Progress is never reset and items are never cleared, so a second expand on the same
            // Expander appends to the items already gathered.
            progress = Progress.RUNNING;
            // cancelled and failed are checked before each entry, so a cancel or the first failure
            // stops all later fetches. Items gathered so far stay in the list, but build then
            // answers null.
            for (int i = 0; (i < files.length) && !cancelled && !failed; ++i) {
                String type = at(types, i);
                String title = at(titles, i);
                String description = at(descriptions, i);
                if (needsExpanding(type, files[i])) {
                    try {
                        List<AudioItem> entries = parse(files[i], fetch(files[i]), title, description);
                        if (entries.isEmpty()) {
                            Log.w(TAG, "No entries in playlist " + files[i]);
                            // Setting failed ends the loop, and addAll of the empty list below
                            // adds nothing.
                            failed = true;
                        }
                        items.addAll(entries);
                    } catch (IOException e) {
                        // cancel disconnects the connection, which makes the pending network call
                        // throw. That exception is not logged as a failure, because the cancel
                        // alone already makes build answer null.
                        if (!cancelled) {
                            Log.w(TAG, "Unable to expand playlist " + files[i], e);
                            failed = true;
                        }
                    }
                } else {
                    items.add(new AudioItem(itemType(type), files[i], title, description));
                }
            }
            progress = Progress.FINISHED;
            return this;
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection conn = HttpUtils.openConnection(url, null, null, TIMEOUT_MILLIS, TIMEOUT_MILLIS);
            // The connection is published in the volatile field so that cancel on another thread
            // can disconnect this fetch.
            connection = conn;
            try {
                int code = conn.getResponseCode();
                // Any status other than 200, including 204 or 206, fails the whole expansion
                // through the IOException.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = conn.getInputStream();
                try {
                    // The body is decoded as UTF-8 whatever charset the server states.
                    return HttpUtils.readText(in);
                } finally {
                    in.close();
                }
            } finally {
                // The field is cleared before disconnecting, so a later cancel has no connection
                // left to act on.
                connection = null;
                conn.disconnect();
            }
        }

        /**
         * The live-stream items listed by a playlist file: the FileN entries of a .pls (titled by
         * TitleN) or else the address lines of an .m3u (titled by #EXTINF), relative addresses
         * resolved against the playlist URL. The title given (the one of the resource arrays) is
         * used when there is one; the description is given to every item.
         */
        static List<AudioItem> parse(String playlistUrl, String text, String title, String description) {
            // Splits on "\r\n", "\n" or a lone "\r", so playlist files from any platform give the
            // same lines.
            String[] lines = text.split("\r?\n|\r");
            // TreeMap orders the File entries by number, so File10 comes after File2 whatever
            // their order in the text. A repeated number keeps the last value.
            Map<Integer, String> plsFiles = new TreeMap<>();
            Map<Integer, String> plsTitles = new HashMap<>();
            for (String raw : lines) {
                Matcher m = PLS_LINE.matcher(raw.trim());
                if (m.matches()) {
                    Integer n = Integer.valueOf(m.group(2));
                    if ("file".equalsIgnoreCase(m.group(1))) {
                        plsFiles.put(n, m.group(3).trim());
                    } else {
                        plsTitles.put(n, m.group(3).trim());
                    }
                }
            }
            List<AudioItem> result = new ArrayList<>();
            // One or more FileN lines make the text a PLS, and the M3U pass is skipped entirely.
            if (!plsFiles.isEmpty()) {
                for (Map.Entry<Integer, String> e : plsFiles.entrySet()) {
                    // A TitleN with no matching FileN is ignored, and a FileN with no TitleN gets
                    // a null entry title.
                    result.add(streamItem(e.getValue(), title, plsTitles.get(e.getKey()), description));
                }
                return result;
            }
            String extinf = null;
            for (String raw : lines) {
                String line = raw.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (line.startsWith("#")) {
                    // "#EXTINF:123,Station Name" gives "Station Name". Other comment lines, such
                    // as "#EXTM3U", are skipped, and the title is kept for the next address line.
                    if (line.toUpperCase(Locale.US).startsWith("#EXTINF") && (line.indexOf(',') >= 0)) {
                        extinf = line.substring(line.indexOf(',') + 1).trim();
                    }
                    continue;
                }
                try {
                    // Relative lines are resolved against the playlist URL, so "stream.mp3" in a
                    // playlist at ".../radio/list.m3u" becomes ".../radio/stream.mp3". An absolute
                    // line is kept as it is.
                    String uri = new URL(new URL(playlistUrl), line).toString();
                    result.add(streamItem(uri, title, extinf, description));
                } catch (MalformedURLException e) {
                    Log.w(TAG, "Skipping playlist line " + line);
                }
                // Reset after every address line, even one that was skipped, so a title never
                // carries over to a later line.
                extinf = null;
            }
            return result;
        }

        private static AudioItem streamItem(String uri, String title, String entryTitle, String description) {
            // The title is chosen in this order: the array's title, then the entry's own title,
            // then the URI. So all the streams of one expanded entry share the array's title
            // whenever it is set.
            String t = !TextUtils.isEmpty(title) ? title : (!TextUtils.isEmpty(entryTitle) ? entryTitle : uri);
            return new AudioItem(AudioItem.Type.LIVE_STREAM, uri, t, description);
        }

        /**
         * The playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist pl = new Playlist(items);
            // An explicit id wins. Otherwise the id is idPrefix followed by name, which is empty
            // plus name for the (id, name) constructor when id is null.
            pl.id = (id != null) ? id : (idPrefix + name);
            pl.name = name;
            pl.artist = artist;
            pl.artwork = artwork;
            pl.album = album;
            pl.genre = genre;
            pl.source = source;
            pl.ownerClassName = ownerClassName;
            pl.playOrder = playOrder;
            pl.repeatMode = repeatMode;
            // An index outside the items that were actually gathered becomes -1. position is
            // copied without any check.
            pl.currentIndex = pl.isValidIndex(currentIndex) ? currentIndex : -1;
            pl.position = position;
            return pl;
        }

        public boolean isPending() {
            return progress == Progress.PENDING;
        }

        public boolean isRunning() {
            return progress == Progress.RUNNING;
        }

        /**
         * May be called from another thread: the expansion stops at the next entry, and a fetch in
         * progress is broken off.
         */
        public void cancel() {
            cancelled = true;
            // The field is read once into a local, so it cannot turn null between the check and
            // the disconnect.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist to, or loads it from, a JSON file in the app's files dir. The file carries
     * the time it was saved ({@link #timestamp}), so a reader can tell its age.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to drop a load in progress */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (ms since the epoch) */
        public long timestamp;

        private Playlist playlist;

        /** A loader for {@link #load} */
        public PlaylistLoader() {
        }

        /** A loader that saves this playlist */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException and a read error
         * IOException; content that is not a playlist makes {@link #hasFailed()} true.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel made before load starts is kept, not replaced by LOADING.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.LOADING;
            }
            String text;
            InputStream in = context.openFileInput(filename);
            try {
                text = HttpUtils.readText(in);
            } finally {
                in.close();
            }
            // Checked after the read so that a cancel during reading skips parsing. The file
            // stream has already been closed at this point.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // getLong throws JSONException when the stamp is missing, so such a file counts as
                // failed.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Not a playlist file: " + filename, e);
                finish(LoaderState.FAILED);
            }
        }

        /**
         * The playlist read by {@link #load}.
         */
        public Playlist createPlaylist(Context context) {
            // Returns the constructor's playlist, or null until a load succeeds. A failed or
            // cancelled load leaves the earlier value in place. The context is not used.
            return playlist;
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, save sets SAVING unconditionally, so an earlier CANCELLED is replaced
            // here.
            state = LoaderState.SAVING;
            timestamp = System.currentTimeMillis();
            byte[] data;
            try {
                // The whole document is serialised before the file is opened, so a JSON error
                // leaves any existing file untouched. It is then rethrown as IOException, giving
                // callers one exception type.
                data = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces the contents of an existing file rather than appending to
            // them.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            finish(LoaderState.DONE);
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** A cancel from another thread is not overwritten */
        private void finish(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * JSONObject.put with a null value leaves the key out, and string() reads a missing key
         * back as null. state is not written, so a loaded playlist starts as Stopped.
         */
        private static JSONObject toJson(Playlist pl, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", pl.id);
            json.put("name", pl.name);
            json.put("folder", pl.folder);
            json.put("artist", pl.artist);
            json.put("artwork", pl.artwork);
            json.put("album", pl.album);
            json.put("genre", pl.genre);
            json.put("source", (pl.source != null) ? pl.source.name() : null);
            json.put("ownerClassName", pl.ownerClassName);
            json.put("currentIndex", pl.currentIndex);
            json.put("position", pl.position);
            json.put("repeatMode", pl.repeatMode.name());
            json.put("playOrder", pl.playOrder.name());
            JSONArray array = new JSONArray();
            for (AudioItem item : pl.items) {
                JSONObject o = new JSONObject();
                o.put("type", item.type.name());
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                array.put(o);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); ++i) {
                JSONObject o = array.getJSONObject(i);
                // valueOf throws IllegalArgumentException for an unknown type name, and load
                // catches it as a failed file.
                AudioItem item = new AudioItem(AudioItem.Type.valueOf(o.getString("type")),
                        string(o, "uri"), string(o, "title"), string(o, "description"));
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                items.add(item);
            }
            Playlist pl = new Playlist(items);
            pl.id = string(json, "id");
            pl.name = string(json, "name");
            pl.folder = string(json, "folder");
            pl.artist = string(json, "artist");
            pl.artwork = string(json, "artwork");
            pl.album = string(json, "album");
            pl.genre = string(json, "genre");
            String source = string(json, "source");
            pl.source = (source != null) ? PlaylistSource.valueOf(source) : null;
            pl.ownerClassName = string(json, "ownerClassName");
            // A missing index gives -1, and an index outside the loaded items also becomes -1, as
            // in build.
            int index = json.optInt("currentIndex", -1);
            pl.currentIndex = pl.isValidIndex(index) ? index : -1;
            pl.position = json.optInt("position", 0);
            // getString throws when the key is missing, so repeatMode and playOrder are required
            // and their absence fails the load.
            pl.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            pl.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
            return pl;
        }

        /** A string member, or null when it is missing */
        private static String string(JSONObject json, String key) {
            // isNull is true both for a missing key and for a JSON null, so both give null. Any
            // other value comes back as text, so the number 1999 becomes "1999".
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
