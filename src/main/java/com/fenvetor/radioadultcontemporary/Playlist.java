package com.fenvetor.radioadultcontemporary;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its cursor (the current index) and play modes. Built by a
 * PlaylistExpander, stored in the app's files by a PlaylistLoader.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the playlist moves on: the user asked for the next track, or the current one ended.
     */
    public enum AdvanceReason {
        MANUAL, AUTOMATIC
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /** Owner of the playlist, the class name of the station that built it. */
    public String id;
    public String name;
    /** Asset folder of the bundled tracks. */
    public String folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String image;
    public String author;
    public String category;

    private final List<AudioItem> items;
    private int currentIndex;
    private final Random random = new Random();

    Playlist(List<AudioItem> items) {
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    /**
     * Null when index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Position of this very item object, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position of the first item with this uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The uri of the item at index, which is its key in the audio cache.
     */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Moves the cursor back one track; before the first track it wraps to the last one when all
     * tracks repeat, and stays on the first otherwise.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int index = currentIndex - 1;
        if (index < 0) {
            index = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = index;
    }

    /**
     * Moves the cursor to the next track. A track that ended by itself is played again when one
     * track repeats. Shuffle picks another track at random. After the last track the cursor wraps
     * to the first when all tracks repeat; otherwise a manual step stays on the last track and an
     * automatic one leaves no current track (playback ends).
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        if ((reason == AdvanceReason.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return;
        }
        if ((shuffleMode == ShuffleMode.SHUFFLE) && (items.size() > 1)) {
            int index = random.nextInt(items.size() - 1);
            currentIndex = (isValidIndex(currentIndex) && (index >= currentIndex)) ? index + 1 : index;
            return;
        }
        int index = currentIndex + 1;
        if (index >= items.size()) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                index = 0;
            } else {
                index = (reason == AdvanceReason.MANUAL) ? items.size() - 1 : -1;
            }
        }
        currentIndex = index;
    }

    /**
     * The same logical playlist (same owner id), e.g. a freshly loaded copy of this one.
     */
    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * True only for this very object.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Called before the identity check when a station syncs with the service; there is nothing to
     * prepare.
     */
    public static void prepare() {
    }

    /**
     * True when the station's list holds a track that is not bundled: such a list is expanded,
     * stored and refreshed by the station's playlist manager instead of being built in place.
     */
    public static boolean isExpandable(Context ctx, int trackTypesResId, int trackFilesResId) {
        Resources res = ctx.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from a station's track arrays (entry i of the four arrays is one track).
     * A station fills it from its resources; a playlist manager from the arrays it read, on its
     * worker thread, where cancel() may be called from the main thread.
     */
    public static class PlaylistExpander {
        private enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /** Asset folder; becomes Playlist.folder. */
        public String path;
        public String id;
        public String name;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String image;
        public String author;
        public String category;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context ctx, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources res = ctx.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; (i < files.length) && (state != State.CANCELLED); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.valueOf(trackTypes[i])));
            }
            return this;
        }

        /**
         * Null when cancelled.
         */
        public Playlist build() {
            if (state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.folder = path;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.image = image;
            playlist.author = author;
            playlist.category = category;
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files. A load reads the
     * file and its save time (timestamp) first, so the caller can judge its age before
     * getPlaylist builds the playlist from it.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.IDLE;
        /** Time the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; an unreadable one leaves hasFailed() true.
         */
        public void load(Context ctx, String fileName) throws IOException {
            setState(LoaderState.LOADING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileInputStream in = ctx.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                setState(LoaderState.LOADED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
            }
        }

        public Playlist getPlaylist(Context ctx) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"),
                            text(o, "description"), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = text(o, "artist");
                    item.album = text(o, "album");
                    item.year = text(o, "year");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = text(json, "id");
                p.name = text(json, "name");
                p.folder = text(json, "folder");
                p.source = json.isNull("source") ? null : PlaylistSource.valueOf(json.getString("source"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.setCurrentIndex(json.getInt("currentIndex"));
                p.description = text(json, "description");
                p.image = text(json, "image");
                p.author = text(json, "author");
                p.category = text(json, "category");
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context ctx, String fileName) throws IOException {
            setState(LoaderState.SAVING);
            String text;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                text = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("source", (playlist.source != null) ? playlist.source.name() : null)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.getCurrentIndex())
                        .put("description", playlist.description).put("image", playlist.image)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("items", array).toString();
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist", e);
            }
            FileOutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            setState(LoaderState.SAVED);
        }

        /**
         * Keeps CANCELLED once the main thread has set it.
         */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static String text(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}
