package com.ixlerel.dev17782.app801295;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of audio items with a current index and shuffle, repeat and expand modes. A
 * playlist is built from the screen's string arrays (PlaylistBuilder, PlaylistExpander) and kept
 * as JSON in the app's files dir (PlaylistLoader).
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track completed. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * Each file name is a screen's simple class name plus this suffix, for example
     * "Radio_playlist.json". hasSavedPlaylist and PlaylistBuilder.build both build names this way.
     */
    private static final String SAVED_PLAYLIST_SUFFIX = "_playlist.json";

    /**
     * Created lazily and shared by all playlists. ensureInitialized is synchronized so only one
     * instance is made.
     */
    private static Random random;

    public String id;
    public String title;
    public String sourceUrl;
    public String audioFolder;
    public List<AudioItem> items = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /** When the playlist was built, or when it was last saved; a loaded playlist's age is measured from it. */
    public long loadedTime;
    public String ownerClassName;
    /**
     * Not written to JSON. A loaded playlist starts Stopped, and refreshPlaylist copies the held
     * state.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private String path;
    private String description;
    /**
     * -1 means no track is current.
     */
    private int currentIndex = -1;

    /**
     * Instances come only from the builder, the expander, the loader and the loader-taking
     * constructor.
     */
    private Playlist() {
    }

    /**
     * Takes the playlist that the loader has read. Call it only once loader.isDone() is true.
     * The context is the caller's; everything else comes from the loaded file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Null until the load has finished, so reading it before isDone() is true fails. The items
        // list is shared with the loaded playlist, not copied, and playbackState stays Stopped.
        Playlist loaded = loader.loaded;
        id = loaded.id;
        title = loaded.title;
        sourceUrl = loaded.sourceUrl;
        audioFolder = loaded.audioFolder;
        items = loaded.items;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        expandMode = loaded.expandMode;
        loadedTime = loaded.loadedTime;
        ownerClassName = loaded.ownerClassName;
        path = loaded.path;
        description = loaded.description;
        currentIndex = loaded.currentIndex;
    }

    /** True when the owner screen's playlist file exists in the app's files dir. */
    public static boolean hasSavedPlaylist(Context context) {
        // Named from the context's own class, so this finds the file that build() saved only when
        // the context is the owner screen.
        return new File(context.getFilesDir(), context.getClass().getSimpleName() + SAVED_PLAYLIST_SUFFIX).exists();
    }

    /** Sets up the random source that shuffling uses. */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getFolder() {
        return audioFolder;
    }

    public String getSource() {
        return sourceUrl;
    }

    public String getDescription() {
        return description;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    /**
     * An empty or null item list has no valid index.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The item's location, which identifies it (for example in the audio cache). */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.location : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True when other is the same playlist: non-null with an equal id. */
    public boolean matches(Playlist other) {
        // Two null ids count as the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Moves to the next track and returns the new current index, or -1 when there is none (the
     * current index is then left as it was). A completed track (AUTOMATIC) repeats under
     * ONE_TRACK; ALL_TRACKS wraps from the last track to the first; SHUFFLE picks another track
     * at random.
     */
    public int advance(AdvanceType type) {
        int count = size();
        if (count == 0) {
            return -1;
        }
        int next;
        // ONE_TRACK repeats only on completion. A manual next still moves on.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            next = currentIndex;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            next = randomOtherIndex(count);
        } else if (!isValidIndex(currentIndex)) {
            next = 0;
        } else if (currentIndex + 1 < count) {
            next = currentIndex + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            next = 0;
        } else {
            return -1;
        }
        currentIndex = next;
        return next;
    }

    /**
     * Moves to the previous track and returns the new current index, or -1 when there is none
     * (the current index is then left as it was). ALL_TRACKS wraps from the first track to the
     * last; SHUFFLE picks another track at random.
     */
    public int previous() {
        int count = size();
        if (count == 0) {
            return -1;
        }
        int prev;
        // Unlike advance(), ONE_TRACK has no effect here.
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            prev = randomOtherIndex(count);
        } else if (isValidIndex(currentIndex) && currentIndex > 0) {
            prev = currentIndex - 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            prev = count - 1;
        } else {
            return -1;
        }
        currentIndex = prev;
        return prev;
    }

    /** A random index other than the current one (any index when none is current). */
    private int randomOtherIndex(int count) {
        ensureInitialized();
        if (!isValidIndex(currentIndex)) {
            return random.nextInt(count);
        }
        // Draws from count - 1 values and shifts those at or past the current index up by one.
        // With count 4 and current 1, the draws 0, 1, 2 give 0, 2, 3, each equally likely.
        int index = random.nextInt(count - 1);
        return index >= currentIndex ? index + 1 : index;
    }

    private static String[] stringArray(Context context, String name) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 for a missing array, and getStringArray(0) throws
        // Resources.NotFoundException, so every array that is looked up must exist.
        return resources.getStringArray(resources.getIdentifier(name, "array", context.getPackageName()));
    }

    private static String at(String[] values, int index) {
        // A null or shorter array yields "" rather than failing. index is never negative here.
        return values != null && index < values.length ? values[index] : "";
    }

    /** The track type named in a ..._track_types array: live, asset or file (case-insensitive). */
    private static AudioItem.Type parseType(String name) {
        // Any other value, including "", gives FILE.
        String lower = name.trim().toLowerCase(Locale.US);
        if ("live".equals(lower)) {
            return AudioItem.Type.LIVE;
        }
        if ("asset".equals(lower)) {
            return AudioItem.Type.ASSET;
        }
        return AudioItem.Type.FILE;
    }

    private static AudioItem newItem(String[] paths, String[] titles, String[] descriptions, String[] types, int index) {
        // paths sets the number of entries, so paths[index] must exist. The other arrays may be
        // short.
        return new AudioItem(paths[index], at(titles, index), at(descriptions, index), parseType(at(types, index)));
    }

    /**
     * Builds a playlist on the main thread. fromContext fills it from the screen's string arrays;
     * a playlist built that way with an owner is also saved as the owner's playlist file, so that
     * later starts load it through the playlist manager.
     */
    public static class PlaylistBuilder {
        public String id;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final Context context;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private boolean fromResources;

        public PlaylistBuilder(Context context) {
            this.context = context;
            // Only an Activity has a title. For other contexts the title is null.
            CharSequence activityTitle = context instanceof Activity ? ((Activity) context).getTitle() : null;
            this.title = activityTitle != null ? activityTitle.toString() : null;
        }

        /**
         * Reads the items from the arrays named after the context's class, for example
         * Shoutcastradio_1593001084_5cebccdeef_track_files, _track_titles, _track_descriptions and
         * _track_types.
         */
        public PlaylistBuilder fromContext(Context context) {
            // Uses the class of the argument, not the builder's context. The items are replaced,
            // not appended.
            String prefix = context.getClass().getSimpleName();
            String[] paths = stringArray(context, prefix + "_track_files");
            String[] titles = stringArray(context, prefix + "_track_titles");
            String[] descriptions = stringArray(context, prefix + "_track_descriptions");
            String[] types = stringArray(context, prefix + "_track_types");
            items.clear();
            for (int i = 0; i < paths.length; i++) {
                items.add(newItem(paths, titles, descriptions, types, i));
            }
            fromResources = true;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            // Copied, so a later fromContext on this builder does not change playlists already
            // built.
            playlist.items = new ArrayList<>(items);
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // save() overwrites this with the time of saving.
            playlist.loadedTime = System.currentTimeMillis();
            if (fromResources && ownerClassName != null) {
                // "com.x.Radio" becomes "Radio". A name without a dot is used whole, since
                // lastIndexOf gives -1 and -1 + 1 = 0.
                String simpleName = ownerClassName.substring(ownerClassName.lastIndexOf('.') + 1);
                try {
                    new PlaylistLoader(playlist).save(context, simpleName + SAVED_PLAYLIST_SUFFIX);
                } catch (IOException exception) {
                    // The list still shows; the next start builds it from the arrays again.
                    exception.printStackTrace();
                }
            }
            return playlist;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files dir. Loading can be
     * cancelled from another thread; a cancelled load ends with isCancelled() true and isDone()
     * false.
     */
    public static class PlaylistLoader {
        private final Playlist playlist;
        /**
         * Assigned before the volatile write to done, so a thread that sees isDone() true also
         * sees this value.
         */
        private Playlist loaded;
        private volatile boolean cancelled;
        private volatile boolean done;
        private volatile boolean reading;
        private volatile boolean parsing;

        /** A loader that reads a playlist with load. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that writes the given playlist with save. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isDone() {
            return done;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isParsing() {
            return parsing;
        }

        /** The loaded playlist's save time (0 before a load finished parsing). */
        public long getLoadedAt() {
            return loaded != null ? loaded.loadedTime : 0;
        }

        public void cancel() {
            cancelled = true;
        }

        /** Reads filename from the files dir; throws FileNotFoundException when it is absent. */
        public void load(Context context, String filename) throws IOException {
            File file = new File(context.getFilesDir(), filename);
            // A directory counts as absent too.
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            StringBuilder text = new StringBuilder();
            reading = true;
            try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                char[] buffer = new char[4096];
                int count;
                // Cancellation is checked between reads of up to 4096 chars.
                while (!cancelled && (count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } finally {
                reading = false;
            }
            // A cancelled read is not parsed, and loaded keeps any earlier value.
            if (cancelled) {
                return;
            }
            parsing = true;
            try {
                loaded = fromJson(new JSONObject(text.toString()));
            } catch (JSONException | IllegalArgumentException exception) {
                throw new IOException("Invalid playlist file " + file.getPath(), exception);
            } finally {
                parsing = false;
            }
            // A cancel that arrives during parsing leaves done false even though loaded was set.
            done = !cancelled;
        }

        /**
         * Writes the playlist to filename in the files dir. The playlist's loadedTime becomes the
         * save time.
         */
        public void save(Context context, String filename) throws IOException {
            // This changes the playlist that was passed in, not a copy.
            playlist.loadedTime = System.currentTimeMillis();
            String text;
            try {
                text = toJson(playlist).toString(2);
            } catch (JSONException exception) {
                throw new IOException(exception);
            }
            // A save cancelled before this point leaves the file untouched.
            if (cancelled) {
                throw new IOException("Saving " + filename + " was cancelled");
            }
            File file = new File(context.getFilesDir(), filename);
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
                writer.write(text);
            }
            done = true;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json's put with a null value leaves the key out, so null fields are absent from
            // the file and string() reads them back as null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.audioFolder);
            json.put("source", playlist.sourceUrl);
            json.put("path", playlist.path);
            json.put("description", playlist.description);
            json.put("shuffleMode", nameOf(playlist.shuffleMode));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            json.put("expandMode", nameOf(playlist.expandMode));
            json.put("loadedTime", playlist.loadedTime);
            json.put("owner", playlist.ownerClassName);
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.items.get(i);
                JSONObject entry = new JSONObject();
                entry.put("location", item.location);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("type", item.type.name());
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.audioFolder = string(json, "folder");
            playlist.sourceUrl = string(json, "source");
            playlist.path = string(json, "path");
            playlist.description = string(json, "description");
            String mode = string(json, "shuffleMode");
            // An absent mode is read back as null, matching what nameOf writes for null, not as
            // the field's default.
            playlist.shuffleMode = mode != null ? ShuffleMode.valueOf(mode) : null;
            mode = string(json, "repeatMode");
            playlist.repeatMode = mode != null ? RepeatMode.valueOf(mode) : null;
            mode = string(json, "expandMode");
            playlist.expandMode = mode != null ? ExpandMode.valueOf(mode) : null;
            // Required: a file without loadedTime fails to load with a JSONException.
            playlist.loadedTime = json.getLong("loadedTime");
            playlist.ownerClassName = string(json, "owner");
            playlist.currentIndex = json.optInt("currentIndex", -1);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                // Missing text fields become "". The type is required and must be a valid Type
                // name.
                AudioItem item = new AudioItem(entry.optString("location"), entry.optString("title"),
                        entry.optString("description"), AudioItem.Type.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist");
                item.album = entry.optString("album");
                item.year = entry.optString("year");
                playlist.items.add(item);
            }
            return playlist;
        }

        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        /** The string at key, or null when the key is absent (a null value is not written). */
        private static String string(JSONObject json, String key) {
            // optString alone would give "" for an absent key. isNull also treats an explicit JSON
            // null as absent.
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Builds a playlist from the path, title, description and type arrays that the manager's
     * EXPAND passes, for the playlist with the given id and name. It may run on a worker thread
     * and be cancelled from another; a cancelled build returns null.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String name;
        private String path;
        private String folder;
        private String source;
        private String description;
        /**
         * Empty by default, so building without withEntries gives an empty playlist.
         */
        private String[] paths = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile boolean cancelled;
        private volatile boolean starting = true;
        private volatile boolean running;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withPath(String path) {
            this.path = path;
            return this;
        }

        public PlaylistExpander withFolder(String folder) {
            this.folder = folder;
            return this;
        }

        public PlaylistExpander withSource(String source) {
            this.source = source;
            return this;
        }

        public PlaylistExpander withDescription(String description) {
            this.description = description;
            return this;
        }

        /** Entry i is paths[i] with titles[i], descriptions[i] and types[i] ("" where an array is short). */
        public PlaylistExpander withEntries(String[] paths, String[] titles, String[] descriptions, String[] types) {
            this.paths = paths;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** True from construction until build starts. */
        public boolean isStarting() {
            return starting;
        }

        public void cancel() {
            cancelled = true;
        }

        public Playlist build() {
            running = true;
            starting = false;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = name;
                playlist.path = path;
                playlist.audioFolder = folder;
                playlist.sourceUrl = source;
                playlist.description = description;
                for (int i = 0; i < paths.length; i++) {
                    // Cancellation is checked before each item and again after the loop, so a
                    // cancel after the last item still yields null.
                    if (cancelled) {
                        return null;
                    }
                    playlist.items.add(newItem(paths, titles, descriptions, types, i));
                }
                playlist.loadedTime = System.currentTimeMillis();
                return cancelled ? null : playlist;
            } finally {
                // Reset on every exit, including a cancelled build.
                running = false;
            }
        }
    }
}
