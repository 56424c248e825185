/*
 * Drives the playlist manager intent service under Robolectric with expand, save, load and cancel
 * requests, and checks four things after each one: the broadcasts the host collects, the status
 * extra on the newest broadcast, the status stored in shared preferences, and the static current
 * playlist. Requests are explicit intents named by the action prefix plus "action.". Extras are
 * named by the extra prefix. The current playlist is static state shared by the service, so tests
 * that need one set it before they start a request.
 */
package net.jalrotra.nandaiuy.omno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.actionPrefix();
    /**
     * Each extra key is this prefix plus an upper-case name, for example EXTRA + "STATUS".
     */
    private static final String EXTRA = "net.jalrotra.nandaiuy.omno.PlaylistManager.extra.";

    private Host host;

    @Before
    public void setUp() {
        // Each broadcast name is the action prefix plus "broadcast." plus the short name that
        // host.actions() later reports, such as "PLAYLIST_SAVED".
        host = new Host(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
    }

    private Intent intent(String action) {
        // The component class routes the intent to the manager service, and the data URI is null.
        return new Intent(PREFIX + "action." + action, null, host.app, Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.class);
    }

    private PlaylistStatus status() {
        return Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.readStatus(host.app);
    }

    private String statusExtra() {
        return host.last().getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist current() {
        return Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Names the four string-array resources the expansion reads, together with the file
     * "list.json"; save decides whether a save broadcast follows the expansion.
     */
    private Intent expand(boolean save) {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save).putExtra(EXTRA + "FILENAME", "list.json");
    }

    @Test
    public void expandingGivesTheTracksAndSavesThem() throws Exception {
        // The expander is given an id, a name and a description but no tracks, so all three tracks
        // come from the resources.
        Playlist.Expander expander = new Playlist.Expander("id", "name");
        expander.description = "described";
        Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.setCurrentPlaylist(expander.build());
        host.start(expand(true));
        // Expansion is broadcast before the save, and the stored status ends at SAVED.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.actions());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();
        assertEquals("described", expanded.description);
        assertEquals(3, expanded.tracks.size());
        assertEquals("Middle tone", expanded.tracks.get(1).title);
        assertEquals("http://localhost:8737/middle-tone.wav", expanded.tracks.get(1).path);
        // Reads AudioService's static field "playlist" by reflection, so that assertSame can prove
        // that the expanded object itself was handed on.
        java.lang.reflect.Field remembered = AudioService.class.getDeclaredField("playlist");
        remembered.setAccessible(true);
        assertSame(expanded, remembered.get(null)); // the audio service keeps the expanded one

        // Clearing the current playlist means every value checked after the load must come from
        // the saved file.
        Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.setCurrentPlaylist(null);
        host.start(Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.createLoadIntent(host.app, "list.json"));
        // The index is 2 because the two earlier broadcasts are still in the host's list.
        assertEquals("PLAYLIST_LOADED", host.actions().get(2));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("id", current().id);
        assertEquals("described", current().description);
        assertEquals("A short tone at 880 Hz", current().tracks.get(2).description);
        assertEquals("audio/wav", current().tracks.get(2).type);
    }

    @Test
    public void aPlaylistOlderThanTheMaxAgeIsStale() throws Exception {
        Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("id", "name").build());
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        // Sleeping 5 ms makes the saved file older than the 1 ms max age given next, so LOAD
        // answers PLAYLIST_NOT_LOADED with status STALE.
        Thread.sleep(5);
        host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED"), host.actions());
        assertEquals("STALE", statusExtra());
    }

    @Test
    public void failuresAreBroadcastWithTheirStatus() throws Exception {
        // A missing file gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
        host.start(Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.createLoadIntent(host.app, "absent.json"));
        assertEquals("PLAYLIST_NOT_LOADED", host.actions().get(0));
        assertEquals("NOT_FOUND", statusExtra());
        host.start(expand(false));
        assertEquals("ERROR_EXPANDING", statusExtra());
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals("ERROR_SAVING", statusExtra());
        // A file that exists but is not a playlist gets past the NOT_FOUND case and fails with
        // ERROR_LOADING.
        Files.write(host.app.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes());
        host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
        assertEquals("ERROR_LOADING", statusExtra());
        // Expand and save failures arrive as ERROR, while load failures arrive as
        // PLAYLIST_NOT_LOADED.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "ERROR", "ERROR", "PLAYLIST_NOT_LOADED"), host.actions());
    }

    @Test
    public void cancelStopsALoadOrAnExpand() {
        Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("id", "name").build());
        // Each request runs in a freshly built service instance.
        for (Intent work : new Intent[] {intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json"), expand(false)}) {
            IntentServiceController<Audioplayer_1597047071_ee4bb5dff6_PlaylistManager> manager =
                    Robolectric.buildIntentService(Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.class, work).create();
            // CANCEL reaches the service through onStartCommand before handleIntent runs the
            // queued request, and each request then ends in an ERROR broadcast.
            manager.get().onStartCommand(intent("CANCEL"), 0, 1);
            manager.handleIntent();
            host.run();
        }
        assertEquals(List.of("ERROR", "ERROR"), host.actions());
        // The first broadcast comes from the load and the last from the expand, and the stored
        // status keeps the later cancel.
        assertEquals("CANCELLED_LOADING", host.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", statusExtra());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void theStoredStatusIsReadFromOutside() {
        // Each row pairs a stored status with the expected "isLoading isSaving isExpanding". For
        // example, EXPANDING makes all three true, SAVING makes only isSaving true, and FRESH
        // makes none true.
        String[][] expected = {{"EXPANDING", "true true true"}, {"SAVING", "false true false"},
                {"LOADING", "true false false"}, {"FRESH", "false false false"}};
        for (String[] row : expected) {
            // commit() writes to the manager's preferences synchronously, so the static readers
            // see the value at once.
            host.app.getSharedPreferences("net.jalrotra.nandaiuy.omno.Audioplayer_1597047071_ee4bb5dff6.PlaylistManager", 0)
                    .edit().putString("STATUS", row[0]).commit();
            // The status string is used as the assertion message, so a failure names its row.
            assertEquals(row[0], row[1], Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.isLoading(host.app) + " "
                    + Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.isSaving(host.app) + " "
                    + Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.isExpanding(host.app));
        }
    }
}
