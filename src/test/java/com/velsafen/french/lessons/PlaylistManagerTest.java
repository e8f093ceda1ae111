/*
 * Drives the playlist service's intent handler directly on the test thread, and checks each
 * outcome through the broadcasts it sends, the files it writes and the status it stores. setUp
 * records the five broadcast names, creates the service and clears the static current playlist, so
 * every test starts without one. handle calls onHandleIntent, idles the main looper so queued
 * broadcasts are delivered, and returns the newest one. saved uses the same path to prepare a
 * playlist file on disk.
 */
package com.velsafen.french.lessons;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.List;

/** Playlists loaded, expanded, saved and cancelled, each intent run as the manager's worker thread would. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * An action is PREFIX plus "action." plus a name, and a broadcast is PREFIX plus "broadcast."
     * plus a name; name() strips the broadcast part back off.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.velsafen.french.lessons.PlaylistManager.extra.";

    /**
     * The receiver from LocalBroadcasts fills this in send order, and it keeps every broadcast
     * from the whole test.
     */
    private List<Intent> received;
    private Application app;
    private PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        received = LocalBroadcasts.record(app, PREFIX + "broadcast.", "ERROR", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        // The current playlist is static and outlives a test, so it is cleared here before each
        // one.
        PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs *intent* as the worker thread would and returns the last broadcast, by its name. */
    private Intent handle(Intent intent) {
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // If nothing was broadcast this throws IndexOutOfBoundsException, so every intent handled
        // here is expected to send at least one broadcast.
        return received.get(received.size() - 1);
    }

    private static String name(Intent broadcast) {
        // For example, PREFIX + "broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
        return broadcast.getAction().substring((PREFIX + "broadcast.").length());
    }

    private Intent action(String action, String filename) {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        // The four ids name framework string arrays, which exist in every build. The test later
        // reads the files array back from the same id to know how many tracks to expect.
        return action("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.organizationTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols);
    }

    private static Playlist playlist() {
        // The playlist has one track with file track.mp3, so a loaded or expanded playlist can be
        // told apart by its id, title and track count.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("unit-1", "Unit 1");
        expander.title = "Title";
        return expander.setTracks(new String[] {"track.mp3"}, new String[] {"Track"}, new String[] {"About"}, new String[] {"audio"}).build();
    }

    private void saved(String filename) {
        // The playlist is cleared again afterwards, so the next step starts with none in memory,
        // as a test does.
        PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals("PLAYLIST_SAVED", name(handle(action("SAVE", filename))));
        PlaylistManager.setCurrentPlaylist(null);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndWithoutOneIsAnError() {
        PlaylistManager.setCurrentPlaylist(playlist());
        Intent saved = handle(action("SAVE", "unit1.playlist"));
        assertEquals("PLAYLIST_SAVED", name(saved));
        assertEquals("unit1.playlist", saved.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("unit1.playlist").exists());
        // A successful save also stores SAVED as the status that getStatus reads.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(app));

        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist the same save fails, and it is reported through the ERROR
        // broadcast with status ERROR_SAVING.
        Intent error = handle(action("SAVE", "unit1.playlist"));
        assertEquals("ERROR", name(error));
        assertEquals("ERROR_SAVING", status(error));
    }

    @Test
    public void loadGivesTheSavedPlaylist() {
        saved("unit1.playlist");
        Intent loaded = handle(PlaylistManager.createLoadIntent(app, "unit1.playlist"));

        assertEquals("PLAYLIST_LOADED", name(loaded));
        assertEquals("unit-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Loading sets the status to FRESH and shares the loaded instance with AudioService, which
        // is checked by identity.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Title", playlist.title);
        assertEquals("track.mp3", playlist.tracks.get(0).file);
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void loadReportsAMissingStaleOrUnnamedFile() throws Exception {
        Intent missing = handle(PlaylistManager.createLoadIntent(app, "none.playlist"));
        assertEquals("PLAYLIST_NOT_LOADED", name(missing));
        assertEquals("NOT_FOUND", status(missing));

        saved("old.playlist");
        // Sleeping 5 ms against a maximum age of 1 ms makes the saved file certainly older than
        // allowed.
        Thread.sleep(5);
        Intent stale = handle(action("LOAD", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("PLAYLIST_NOT_LOADED", name(stale));
        assertEquals("STALE", status(stale));

        // A file that exists but does not parse gives ERROR_LOADING, which keeps it distinct from
        // a missing file's NOT_FOUND.
        Files.write(app.getFileStreamPath("broken.playlist").toPath(), "not json".getBytes(UTF_8));
        Intent broken = handle(PlaylistManager.createLoadIntent(app, "broken.playlist"));
        assertEquals("PLAYLIST_NOT_LOADED", name(broken));
        assertEquals("ERROR_LOADING", status(broken));

        // An empty filename goes out through the general ERROR broadcast, not PLAYLIST_NOT_LOADED.
        Intent unnamed = handle(action("LOAD", ""));
        assertEquals("ERROR", name(unnamed));
        assertEquals("ERROR_LOADING", status(unnamed));
    }

    @Test
    public void expandAddsATrackForEachFileAndSavesWhenAsked() {
        PlaylistManager.setCurrentPlaylist(playlist());
        handle(expand("expanded.playlist").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // handle returns only the last broadcast, so the list is read directly: the expansion is
        // announced first and the save second.
        assertEquals("PLAYLIST_EXPANDED", name(received.get(0)));
        assertEquals("unit-1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED", name(received.get(1)));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(android.R.array.organizationTypes);
        // The expanded playlist has one track per entry of the files array in place of the single
        // original track, and the title is kept.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[0], expanded.tracks.get(0).file);
        assertEquals("Title", expanded.title);
        assertSame(expanded, AudioService.playlist);

        // Reloading the saved file shows that the expanded tracks, not the original one, were
        // written.
        handle(PlaylistManager.createLoadIntent(app, "expanded.playlist"));
        assertEquals(files.length, PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() {
        // With no current playlist the expansion fails with ERROR_EXPANDING.
        Intent error = handle(expand(""));
        assertEquals("ERROR", name(error));
        assertEquals("ERROR_EXPANDING", status(error));
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() {
        saved("unit1.playlist");
        // CANCEL goes to onStartCommand directly rather than through handle, and the test expects
        // it to mark the following load as cancelled.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        Intent loading = handle(PlaylistManager.createLoadIntent(app, "unit1.playlist"));
        assertEquals("ERROR", name(loading));
        assertEquals("CANCELLED_LOADING", status(loading));

        // The cancel still holds after the load, so the expansion is cancelled too, and its
        // broadcast still names the playlist it was working on.
        PlaylistManager.setCurrentPlaylist(playlist());
        Intent expanding = handle(expand(""));
        assertEquals("CANCELLED_EXPANDING", status(expanding));
        assertEquals("unit-1", expanding.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // Each row is a stored status followed by the expected isExpanding, isLoadingOrExpanding
        // and isSavingOrExpanding results. For example, LOADING gives false, true, false.
        String[][] cases = {{"EXPANDING", "true", "true", "true"}, {"LOADING", "false", "true", "false"},
                {"SAVING", "false", "false", "true"}, {"SAVED", "false", "false", "false"}};
        for (String[] c : cases) {
            // The status is written straight into the manager's preferences under the key STATUS,
            // so the queries are checked without running any action.
            app.getSharedPreferences("com.velsafen.french.lessons.Audioplayer_1583804918_75cdeedb96.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", c[0]).commit();
            assertEquals(PlaylistStatus.valueOf(c[0]), PlaylistManager.getStatus(app));
            assertEquals(Boolean.parseBoolean(c[1]), PlaylistManager.isExpanding(app));
            assertEquals(Boolean.parseBoolean(c[2]), PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(Boolean.parseBoolean(c[3]), PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
