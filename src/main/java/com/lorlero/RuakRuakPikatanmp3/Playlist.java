/*
 * Holds a playlist's descriptive fields, its tracks and a cursor; advance and previous move the
 * cursor through playPosition and trackAt, which map between a track's index in items and its
 * place in the play order. Under SHUFFLE the order array is built lazily by usedOrder and rebuilt
 * whenever its length no longer matches the track count. PlaylistExpander collects tracks from
 * resource arrays and build turns them into a Playlist, while PlaylistLoader saves one with toJson
 * and restores it with fromJson, open first reading the file and read then building the playlist.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor. Under SHUFFLE the cursor follows a random play order;
 * the list itself keeps the order it was built in.
 */
public class Playlist {

    public enum AdvanceReason { MANUAL, TRACK_END }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Static and shared by every playlist, so all shuffles draw from one sequence until reset
     * replaces it.
     */
    private static Random random = new Random();

    public String id;
    public String name;
    /** The asset folder of the playlist's bundled tracks. */
    public String folder;
    /** The screen that shows this playlist. */
    public String className;
    public String description;
    public String artwork;
    public String options;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by toJson, so a playlist read back always starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
     */
    private int currentIndex = -1;
    /** The play order under SHUFFLE, or null until shuffle() makes one. */
    private int[] order;

    /**
     * Starts a new random source for shuffle().
     */
    public static void reset() {
        random = new Random();
    }

    /**
     * A playlist is expandable when one of its tracks is a remote file, which the playlist
     * manager resolves and saves.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Only the first min(types, files) entries are checked, so a type without a matching file
        // is ignored.
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.REMOTE) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 on a three-track list, clears the cursor to -1 instead
        // of failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard means no index matches when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.matches, so when the list holds duplicates the first matching track
            // wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri finds nothing, even if some track has a null uri.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both are instances of one playlist, whatever their tracks.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, so two playlists without ids are never the same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Both hold the same tracks in the same order.
     */
    public boolean contentEquals(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist with the same tracks.
     */
    public boolean matches(Object other) {
        return other instanceof Playlist && isSamePlaylist((Playlist) other) && contentEquals((Playlist) other);
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out of the shuffle and then put first, so playback
            // continues from it; with no current track all indices are shuffled. Example: four
            // tracks with current 2 might give [2, 0, 3, 1].
            if (i != currentIndex) {
                indices.add(i);
            }
        }
        Collections.shuffle(indices, random);
        if (isValidIndex(currentIndex)) {
            indices.add(0, currentIndex);
        }
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    /**
     * Moves the cursor to the next track by the repeat and shuffle modes. At the end of a track
     * ONE_TRACK stays on it, and only ALL_TRACKS wraps from the last track to the first.
     *
     * @return false when there is no next track; the cursor is then left where it was
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a natural track end repeats under ONE_TRACK; a MANUAL advance moves on as usual.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track playPosition is -1, so the first track of the play order is
        // chosen.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            // Example: at the last of three tracks position is 3; with ALL_TRACKS it wraps to 0,
            // otherwise advance returns false and the cursor stays.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track; only ALL_TRACKS wraps from the first to the last.
     *
     * @return false when there is no previous track
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition() - 1;
        if (position < 0) {
            // With no current track there is nothing before it, so even ALL_TRACKS does not wrap
            // to the end.
            if (repeatMode != RepeatMode.ALL_TRACKS || currentIndex == -1) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** The place of the current track in the play order, or -1. */
    private int playPosition() {
        if (currentIndex == -1 || shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // usedOrder runs first, so order exists and matches the track count before it is scanned;
        // it may reshuffle, which puts the current track at position 0.
        for (int i = 0; i < usedOrder().length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        // Under SEQUENTIAL the play position is the track index itself.
        return shuffleMode == ShuffleMode.SHUFFLE ? usedOrder()[position] : position;
    }

    private int[] usedOrder() {
        // A length check rather than a contents check: the order is rebuilt when the track count
        // changes, which also makes the current track its first entry.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("className", className);
        json.put("description", description);
        json.put("artwork", artwork);
        json.put("options", options);
        json.put("source", source.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        // The cursor is saved but not the shuffle order, so a restored SHUFFLE playlist draws a
        // new order starting from its saved track.
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        json.put("tracks", tracks);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // Absent fields come back as null through the null fallback.
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        playlist.className = json.optString("className", null);
        playlist.description = json.optString("description", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.options = json.optString("options", null);
        // source, shuffleMode and repeatMode are required; a missing key throws JSONException and
        // an unknown name throws IllegalArgumentException from valueOf.
        playlist.source = PlaylistSource.valueOf(json.getString("source"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            playlist.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        // Set after the tracks are added, since setCurrentIndex checks the index against them; a
        // saved index beyond the list becomes -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Builds a playlist from a screen's track arrays.
     */
    public static class PlaylistExpander {

        public String id;
        public String name;
        /** The playlist's asset folder, such as "Audio427340/playlist_0". */
        public String path;
        public String className;
        public String description;
        public String artwork;
        public String options;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * pending is true until expand or build is first called; running is true only while expand
         * is adding tracks.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        /**
         * Volatile so that a cancel from another thread is seen by the loop in expand, which stops
         * before the next track; tracks already added are kept.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds a track for each file; a missing title, description or type is left empty or
         * taken as a bundled asset.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            pending = false;
            // Example: three files with two titles give a third track whose title is "".
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i),
                        AudioItem.TrackType.parse(entry(trackTypes, i))));
            }
            running = false;
            return this;
        }

        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        public Playlist build() {
            pending = false;
            Playlist playlist = new Playlist();
            // Each of id, name and folder falls back to another: id and name to path, folder to
            // name, so a builder given only a name also uses it as the folder.
            playlist.id = id != null ? id : path;
            playlist.name = name != null ? name : path;
            playlist.folder = path != null ? path : name;
            playlist.className = className;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.options = options;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Tracks are copied into the new playlist's own list, so later expand calls on this
            // builder do not change a playlist already built.
            playlist.items.addAll(tracks);
            return playlist;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's files folder, and reads one back: open reads
     * the file and its timestamp, read makes the playlist.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        /**
         * Volatile so another thread can read it; open sets RUNNING, read or write sets DONE, and
         * a JSON error sets ERROR.
         */
        public volatile State state = State.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String filename) throws IOException {
            // A loader set to CANCELLED returns without reading, leaving json and timestamp unset.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    text.write(buffer, 0, count);
                }
                json = new JSONObject(new String(text.toByteArray(), UTF8));
                // The file must hold a numeric timestamp; without it the JSONException puts the
                // loader in ERROR and is rethrown.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.ERROR;
                // JSON errors are wrapped in IOException, so callers catch a single exception
                // type.
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                // Relies on open having loaded json; it rebuilds the playlist from the "playlist"
                // object that write stored.
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                state = State.ERROR;
                throw new IOException(e);
            }
            // DONE is set only from RUNNING, so a loader whose state was changed in the meantime,
            // for instance to CANCELLED, keeps that state.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // FileOutputStream replaces any earlier file of that name.
            OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
            try {
                JSONObject file = new JSONObject();
                // The file stores the write time next to the playlist; open reads that time back
                // into timestamp.
                file.put("timestamp", System.currentTimeMillis());
                // Requires a loader built with a playlist, or one that read has already filled.
                file.put("playlist", playlist.toJson());
                out.write(file.toString().getBytes(UTF8));
                state = State.DONE;
            } catch (JSONException e) {
                state = State.ERROR;
                throw new IOException(e);
            } finally {
                out.close();
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.ERROR;
        }
    }
}
