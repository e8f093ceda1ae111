/*
 * Holds a playlist's metadata and tracks, plus two helpers that PlaylistManager runs on its worker
 * thread. PlaylistFile turns a playlist into JSON in a private file and back, and PlaylistExpander
 * builds one from four parallel arrays; each keeps a volatile state that the main thread can set
 * to CANCELLED while the worker runs. A finished helper hands its result over through the
 * PlaylistFile constructor of Playlist or the return value of build.
 */
package com.velsafen.french.lessons;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist of lesson tracks. PlaylistFile loads and saves one in the app's private files, as
 * JSON; PlaylistExpander builds one from the track lists that the playlist manager reads from
 * string-array resources.
 */
public class Playlist {

    /**
     * Immutable, so copies of a playlist can share Track objects.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String description;
    public String category;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Only the nested helpers create empty playlists to fill.
     */
    private Playlist() {
    }

    /** Makes the playlist that *playlistFile* loaded. */
    public Playlist(PlaylistFile playlistFile, Context context) {
        // The file must have loaded successfully; before that its playlist is null and this throws
        // NullPointerException. The new list holds the same Track objects.
        Playlist loaded = playlistFile.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        subtitle = loaded.subtitle;
        description = loaded.description;
        category = loaded.category;
        tracks.addAll(loaded.tracks);
    }

    public static class PlaylistFile {

        public enum PlaylistFileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because PlaylistManager sets CANCELLED from the main thread while load or save
         * runs on the worker thread.
         */
        volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /** When the playlist was saved. */
        long timestampMillis;
        private Playlist playlist;

        /** A file to load. */
        public PlaylistFile() {
        }

        /** A file to save *playlist* in. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the app's private file *filename*: FileNotFoundException where there is none,
         * IOException where it can't be read, and state FAILED where it can't be parsed.
         */
        void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            Scanner scanner = new Scanner(context.openFileInput(filename), "UTF-8").useDelimiter("\\A");
            try {
                String text = scanner.hasNext() ? scanner.next() : "";
                // Scanner keeps read errors to itself, so they are rethrown here instead of being
                // parsed as cut-off JSON.
                if (scanner.ioException() != null) {
                    throw scanner.ioException();
                }
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                // optString turns a missing field into an empty string, while tracks and timestamp
                // are required and a missing one ends in FAILED.
                loaded.id = json.optString("id");
                loaded.name = json.optString("name");
                loaded.title = json.optString("title");
                loaded.subtitle = json.optString("subtitle");
                loaded.description = json.optString("description");
                loaded.category = json.optString("category");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                timestampMillis = json.getLong("timestamp");
                // The parsed playlist is kept even when a cancel arrived; only the state tells the
                // caller, because DONE is not written over CANCELLED.
                playlist = loaded;
                if (!isCancelled()) {
                    state = PlaylistFileState.DONE;
                }
            } catch (JSONException e) {
                // FAILED replaces any CANCELLED state set while parsing.
                state = PlaylistFileState.FAILED;
            } finally {
                scanner.close();
            }
        }

        /** Writes the playlist, its tracks and the time to the app's private file *filename*. */
        void save(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            // The time is taken before writing and stored in the file, and loadPlaylist later
            // measures the playlist's age from it.
            timestampMillis = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                JSONArray tracks = new JSONArray();
                // Only a PlaylistFile made with a playlist can save; the no-argument one has none.
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // JSONObject.put drops a key whose value is null, so a null title is saved as no
                // field and loads back as an empty string.
                json.put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("subtitle", playlist.subtitle).put("description", playlist.description)
                        .put("category", playlist.category).put("tracks", tracks)
                        .put("timestamp", timestampMillis);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // DONE is set unconditionally, replacing a CANCELLED state set during the write.
            state = PlaylistFileState.DONE;
        }
    }

    public static class PlaylistExpander {

        public enum PlaylistExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        /**
         * Copied into the built playlist; the caller sets them before build.
         */
        String title;
        String subtitle;
        String description;
        String category;
        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The arrays are kept, not copied, and read together by index: titles, descriptions and
         * trackTypes need at least as many entries as files, or build throws
         * ArrayIndexOutOfBoundsException, while extra entries are ignored. For example, 3 files
         * with 2 titles fail at index 2.
         */
        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** The playlist with a track for each file; a cancel stops it early. */
        Playlist build() {
            // A cancel that came before build is not overwritten with RUNNING.
            if (!isCancelled()) {
                state = PlaylistExpanderState.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.category = category;
            // Cancellation is checked before each track, so a cancelled build returns a playlist
            // with only the tracks added so far; callers check isCancelled.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = PlaylistExpanderState.DONE;
            }
            return playlist;
        }

        void cancel() {
            // Can be called from any thread; the volatile state makes the loop in build see it.
            state = PlaylistExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }
    }
}
