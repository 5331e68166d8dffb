/*
 * Holds the track list, the play cursor (currentIndex and position) and the shuffle and repeat
 * modes, and moves the cursor with next, previous and setCurrentIndex. PlaylistExpander builds a
 * fresh Playlist from parallel track arrays. PlaylistLoader writes one to JSON and reads it back,
 * and the public constructor copies the fields of the loader's playlist. next and previous follow
 * shuffleOrder only while it matches the item count. Both helpers keep a volatile state that
 * another thread may set to CANCELLED to stop them.
 */
package com.music.BadshahSongs;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The tracks of the audio screen with the playback cursor and modes. Built from the track
 * resource arrays by a PlaylistExpander, saved to and loaded from a JSON file in the app's files
 * directory by a PlaylistLoader.
 */
public class Playlist {
    public enum ExpandMode { AUTOMATIC, MANUAL }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL: the user asked for another track; COMPLETED: the track ended by itself.
     */
    public enum Advance { MANUAL, COMPLETED }

    /**
     * One Random is shared by all playlists and created lazily by prepare(); shuffle() calls
     * prepare() first so it always has one to use.
     */
    private static Random random;

    /**
     * source is only filled by PlaylistLoader.load; the expander leaves it null.
     */
    public String id, name, source, folder, className;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Play order of the indexes in SHUFFLE mode; null until shuffle() runs.
     */
    public ArrayList<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Set to the build time by the expander and kept across save and load; the loader's timestamp
     * is separate.
     */
    public long updated;
    /**
     * -1 means no current track; every use goes through isValidIndex, so any out-of-range value
     * behaves the same way.
     */
    public int currentIndex = -1;
    /**
     * Milliseconds into the current track.
     */
    public int position;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Private, so playlists come only from PlaylistExpander.build, PlaylistLoader.load or the copy
     * constructor.
     */
    private Playlist() {
    }

    /**
     * Rebuilds the playlist the loader read (or was given).
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader that holds a playlist, either from a successful load or from its
        // constructor; otherwise p is null here.
        final Playlist p = loader.playlist;
        id = p.id;
        name = p.name;
        source = p.source;
        folder = p.folder;
        className = p.className;
        // items and shuffleOrder are the same list objects as in the loader's playlist, so a
        // change through either playlist shows in both.
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        shuffleMode = p.shuffleMode;
        expandMode = p.expandMode;
        repeatMode = p.repeatMode;
        updated = p.updated;
        currentIndex = p.currentIndex;
        position = p.position;
        playerState = p.playerState;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Moving to another track starts it from its beginning (position 0).
     */
    void setCurrentIndex(int index) {
        // Selecting the current index again keeps position, so the track is not restarted; the
        // index itself is not range-checked.
        if (index != currentIndex) {
            position = 0;
        }
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        // False whenever currentIndex is out of range, so -1 never counts as current.
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    private boolean isShuffled() {
        // After tracks are added or removed without a new shuffle the sizes differ, and play falls
        // back to sequential order.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    /**
     * The track index at a place in the play order (shuffleOrder when shuffled).
     */
    private int indexAt(int place) {
        // place must be a valid place in the play order; callers keep it between 0 and size() - 1.
        return isShuffled() ? shuffleOrder.get(place) : place;
    }

    private int moveTo(int index) {
        // Unlike setCurrentIndex, position is always reset, so a replayed track also starts at 0.
        position = 0;
        return currentIndex = index;
    }

    /**
     * Next in play order (first from none); past the last wraps unless OFF; COMPLETED+ONE_TRACK replays; -1 stops.
     */
    int next(Advance advance) {
        if (size() == 0) {
            return -1;
        }
        if (!isValidIndex(currentIndex)) {
            // With no valid current track, play starts at the first place in play order, which in
            // shuffle is shuffleOrder.get(0).
            return moveTo(indexAt(0));
        }
        // Only a track that ended by itself repeats; a MANUAL next under ONE_TRACK still moves on.
        if (advance == Advance.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return moveTo(currentIndex);
        }
        // Example: sequential, 3 tracks, current 2 gives place 3, which wraps to 0 under
        // ALL_TRACKS or ONE_TRACK and gives -1 under OFF. In shuffle the current index is first
        // looked up in shuffleOrder to find its place.
        int place = (isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex) + 1;
        if (place >= size()) {
            if (repeatMode == RepeatMode.OFF) {
                // Returning -1 here leaves currentIndex and position as they were.
                return -1;
            }
            place = 0;
        }
        return moveTo(indexAt(place));
    }

    /**
     * Previous in play order (the last from no track); before the first wraps to the last unless OFF, where -1 stops.
     */
    int previous() {
        if (size() == 0) {
            return -1;
        }
        if (!isValidIndex(currentIndex)) {
            return moveTo(indexAt(size() - 1));
        }
        // Example: current place 0 gives -1, which becomes the last place unless repeat is OFF;
        // ONE_TRACK has no special case here.
        int place = (isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex) - 1;
        if (place < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            place = size() - 1;
        }
        return moveTo(indexAt(place));
    }

    /**
     * New random play order of all indexes, the current track first so playback goes on from it.
     */
    void shuffle() {
        prepare();
        final ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove by value; remove(int) would remove the element at
            // that position instead.
            order.remove(Integer.valueOf(currentIndex));
            // Example: current 2 with order [3, 2, 0, 1] becomes [2, 3, 0, 1].
            order.add(0, currentIndex);
        }
        // shuffleMode is not changed here, so the new order is used only while the mode is
        // SHUFFLE.
        shuffleOrder = order;
    }

    boolean isSameAs(Playlist other) {
        // Only ids are compared, so two playlists with null ids count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Makes sure the shared Random used by shuffle() exists.
     */
    static void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the app's files directory exists and is writable, so an expanded playlist can be
     * saved there and loaded again.
     */
    static boolean isExpandable(Context context) {
        final File dir = context.getFilesDir();
        return dir != null && dir.isDirectory() && dir.canWrite();
    }

    /**
     * Builds a playlist from track arrays (files, titles, descriptions, types).
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, RESOURCES, DONE, CANCELLED }

        public String folder, className;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /**
         * volatile so that a cancel() from another thread is seen by the unlocked checks in build.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Left at -1 the built playlist has no current track; an index outside the added tracks is
         * ignored the same way.
         */
        public int currentIndex = -1;
        public int position;
        private final String id, name;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        /**
         * id is the context's class name, name the activity title (else the id).
         */
        public PlaylistExpander(Context context) {
            // A context that is not an Activity, or an activity with no title, gets its class name
            // as both id and name.
            this(context.getClass().getName(), context instanceof Activity && ((Activity) context).getTitle() != null
                    ? ((Activity) context).getTitle().toString() : context.getClass().getName());
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            addTracks(files, titles, descriptions, types);
        }

        /**
         * Appends one track per file; a missing title, description or type counts as "".
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files sets the count; shorter or null title, description and type arrays pad with
            // "", and extra entries in them are ignored.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.fromName(at(types, i))));
            }
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * The playlist of the tracks added so far (null modes give SEQUENTIAL/OFF/AUTOMATIC, a
         * SHUFFLE one gets its order); null when cancelled.
         */
        Playlist build() {
            // A cancel before start returns null without touching state.
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.RUNNING;
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.className = className;
            // The list is copied, so later addTracks or setTracks calls do not change a playlist
            // already built.
            playlist.items = new ArrayList<>(items);
            playlist.expandMode = expandMode != null ? expandMode : ExpandMode.AUTOMATIC;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            // position is carried over only together with a valid currentIndex; otherwise the
            // playlist keeps -1 and 0.
            if (playlist.isValidIndex(currentIndex)) {
                playlist.currentIndex = currentIndex;
                playlist.position = position;
            }
            playlist.updated = System.currentTimeMillis();
            // Shuffling after currentIndex is set puts the chosen track first in the order.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // This check and the DONE write hold the same lock as cancel(); without it a cancel
            // could land between them and DONE would overwrite CANCELLED.
            synchronized (this) {
                if (isCancelled()) {
                    return null;
                }
                state = ExpanderState.DONE;
            }
            return playlist;
        }

        synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files directory. Another
     * thread cancels a load by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved (ms).
         */
        public long timestamp;
        /**
         * Set by the constructor or by a successful load, and read by Playlist's copy constructor.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist; a missing file throws FileNotFoundException, an unreadable or
         * malformed one IOException. Returns early, leaving CANCELLED, when cancelled.
         */
        void load(Context context, String fileName) throws FileNotFoundException, IOException {
            // A loader cancelled before it starts stays CANCELLED and keeps any playlist it had.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                final JSONObject json;
                // The file is read whole into memory before parsing; a missing file makes
                // FileInputStream throw FileNotFoundException.
                try (InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName))) {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    json = new JSONObject(bytes.toString("UTF-8"));
                }
                final Playlist p = new Playlist();
                // save drops keys whose value is null, since JSONObject.put with null removes the
                // key, and the null fallback of optString turns them back into null here.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.source = json.optString("source", null);
                p.folder = json.optString("folder", null);
                p.className = json.optString("className", null);
                // valueOf throws IllegalArgumentException on an unknown name, which the catch
                // below turns into FAILED and an IOException.
                p.expandMode = ExpandMode.valueOf(json.optString("expandMode", "AUTOMATIC"));
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", "SEQUENTIAL"));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", "OFF"));
                p.updated = json.optLong("updated");
                p.currentIndex = json.optInt("currentIndex", -1);
                p.position = json.optInt("position");
                p.playerState = AudioService.PlaybackState.valueOf(json.optString("playerState", "Stopped"));
                final JSONArray order = json.optJSONArray("shuffleOrder");
                // A missing shuffleOrder stays null, the same as a playlist that was never
                // shuffled.
                if (order != null) {
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        p.shuffleOrder.add(order.getInt(i));
                    }
                }
                // items is the one required key: getJSONArray throws JSONException when it is
                // absent.
                final JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // A cancel seen partway through returns without setting playlist or timestamp,
                    // and state stays CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject o = items.getJSONObject(i);
                    // Missing item strings become "" through the optString default, and a missing
                    // type reads as ASSET.
                    final AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"),
                            o.optString("description"), AudioItem.Type.valueOf(o.optString("type", "ASSET")));
                    item.album = o.optString("album");
                    item.artist = o.optString("artist");
                    item.year = o.optString("year");
                    p.items.add(item);
                }
                timestamp = json.optLong("timestamp");
                // playlist is replaced only after every item has been read, so a failure or a
                // cancel leaves the previous one.
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // finish keeps CANCELLED when a cancel arrived during the read.
            finish();
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        void save(Context context, String fileName) throws IOException {
            // No cancel check comes first here; RUNNING is set even over CANCELLED.
            state = LoaderState.RUNNING;
            timestamp = System.currentTimeMillis();
            // Uses the playlist given to the constructor or read by load, so a loaded playlist can
            // be saved back.
            final Playlist p = playlist;
            try {
                final JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    // Enums are written through their string form and read back by valueOf, which
                    // expects the constant names.
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year));
                }
                final JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", p.id)
                        .put("name", p.name).put("source", p.source).put("folder", p.folder)
                        .put("className", p.className).put("expandMode", p.expandMode)
                        .put("shuffleMode", p.shuffleMode).put("repeatMode", p.repeatMode)
                        .put("updated", p.updated).put("currentIndex", p.currentIndex).put("position", p.position)
                        .put("playerState", p.playerState).put("items", items)
                        .put("shuffleOrder", p.shuffleOrder != null ? new JSONArray(p.shuffleOrder) : null);
                // FileOutputStream truncates an existing file, so this save replaces any earlier
                // one completely.
                try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            finish();
        }

        private void finish() {
            // A cancel that arrived during the work stays CANCELLED instead of becoming DONE.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }
}
