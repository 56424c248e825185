/*
 * Robolectric tests of AudioCacheService together with the worker services it starts, driven
 * through Host, which runs each started service and delivers local broadcasts. A TrackServer
 * serves a temporary folder holding an eight-byte song and an HTML page, so downloads go over real
 * HTTP. Each test checks what the cache holds, what lands on disk, and the suffixes of the
 * broadcasts Host recorded, in order. setUp makes main.cache active and then clears the record, so
 * each test starts with no broadcasts recorded.
 */
package net.jalrotra.nandaiuy.omno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    private static final String PREFIX = "net.jalrotra.nandaiuy.omno.";
    /**
     * Host records only broadcasts with these actions, so host.actions() holds nothing else.
     */
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    private static final byte[] SONG = {1, 2, 3, 4, 5, 6, 7, 8};

    private Host host;
    private TrackServer server;
    private File served;

    @Before
    public void setUp() throws Exception {
        served = Files.createTempDirectory("served").toFile();
        Files.write(new File(served, "song.mp3").toPath(), SONG);
        Files.write(new File(served, "page.html").toPath(), "<html></html>".getBytes());
        // url() reads the listening port back from server.port(), so the tests never depend on the
        // value given here.
        server = new TrackServer(served, 0);
        host = new Host(BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE",
                PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        // switchCache only starts the switch; host.run carries it out before the record is
        // cleared.
        host.cache.switchCache("main.cache", false);
        host.run();
        host.broadcasts.clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String url(String name) {
        return "http://localhost:" + server.port() + "/" + name;
    }

    private Intent action(String name) {
        return new Intent(host.app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + name);
    }

    /**
     * Returns the path the cache holds for url after the download and everything it triggers have
     * run; when the download failed, no file need exist there.
     */
    private String download(String url) {
        host.start(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url));
        return host.cache.getItemPath(url);
    }

    @Test
    public void downloadStoresTheFileAndSavesTheCache() throws Exception {
        String path = download(url("song.mp3"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // Three status changes come before DOWNLOADED, and the third one carries status
        // DOWNLOADED; the download also saves the cache file.
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADED", "SAVED"), host.actions());
        assertEquals("DOWNLOADED", host.broadcasts.get(2).getStringExtra(PREFIX + "extra.STATUS"));
        assertTrue(host.cache.isItemCached(url("song.mp3")));
        assertTrue(host.app.getFileStreamPath("main.cache").exists());

        host.broadcasts.clear();
        // A second request for a cached item is still accepted, and it answers ALREADY_IN_CACHE
        // with the existing path instead of fetching again.
        assertTrue(host.cache.queueDownload(url("song.mp3")));
        host.run();
        assertEquals("ALREADY_IN_CACHE", host.actions().get(1));
        assertEquals(path, host.last().getStringExtra(PREFIX + "extra.TO_PATH"));

        // The answer from the cache leaves the next download to save the cache, and OVERWRITE
        // fetches a changed file again
        byte[] changed = {9, 9, 9};
        Files.write(served.toPath().resolve("song.mp3"), changed);
        host.app.getFileStreamPath("main.cache").delete();
        host.start(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url("song.mp3"))
                .putExtra(PREFIX + "extra.OVERWRITE", true));
        assertArrayEquals(changed, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.app.getFileStreamPath("main.cache").exists());
    }

    @Test
    public void anHtmlAnswerOrAnHttpErrorIsAnError() {
        // Both an HTML page served successfully and a 404 for a missing file count as failures:
        // the item ends in ERROR and no file is kept at its path.
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            String path = download(url(name));
            assertTrue(host.actions().contains("ERROR"));
            assertEquals(CacheItem.Status.ERROR, host.cache.getItem(url(name)).status);
            assertFalse(new File(path).exists());
        }
        // String.valueOf turns a missing FILE extra into "null", so the search does not fail on
        // such broadcasts; at least one error names the text/html type.
        assertTrue(host.broadcasts.stream().anyMatch(b -> String.valueOf(b.getStringExtra(PREFIX + "extra.FILE")).contains("text/html")));
    }

    @Test
    public void aSavedCacheLoadsBack() throws Exception {
        host.cache.setItemFlag("http://x/a.mp3", true);
        host.start(action("SAVE_CACHE"));
        assertEquals(List.of("SAVED"), host.actions());
        // Nothing has changed since the last save, so ONLY_IF_CHANGED sends no broadcast and the
        // count stays at one.
        host.start(action("SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        assertEquals(1, host.broadcasts.size());

        // Registering null drops the in-memory map for main.cache, so switching to it must read
        // the file, and the item stays unloaded until host.run lets that load finish; the earlier
        // SAVED is still the first recorded action.
        AudioCacheService.registerCache("main.cache", null);
        host.cache.switchCache("main.cache", false);
        assertFalse(host.cache.isItemLoaded("http://x/a.mp3"));
        host.run();
        assertEquals("LOADED", host.actions().get(1));
        assertTrue(host.cache.isItemCached("http://x/a.mp3"));

        host.cache.setItemFlag("http://x/a.mp3", false);
        // Loading again replaces the flag cleared in memory with the true that was saved.
        host.start(action("LOAD_CACHE"));
        assertTrue(host.cache.isItemCached("http://x/a.mp3"));

        // A load asked for while the same file is being saved waits for the save
        host.broadcasts.clear();
        // Called directly, so Host does not run the started workers yet. Only the saver is queued:
        // the load is held back until the save of the same file ends, and then both broadcasts
        // follow in that order.
        host.cache.onStartCommand(action("SAVE_CACHE"), 0, 1);
        host.cache.onStartCommand(action("LOAD_CACHE"), 0, 2);
        Intent save = shadowOf(host.app).getNextStartedService();
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.start(save);
        assertEquals(List.of("SAVED", "LOADED"), host.actions());

        // Loading another file switches the active cache to it
        AudioCacheMap other = new AudioCacheMap();
        other.setFlag("http://x/b.mp3", true);
        other.save(host.app, "other.cache", new SimpleCancellationToken());
        // A LOAD_CACHE that names another file makes that file the current one.
        host.start(action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "other.cache"));
        assertEquals("other.cache", host.cache.currentFileName);
        assertTrue(host.cache.isItemCached("http://x/b.mp3"));
    }

    @Test
    public void aMissingCacheFileOrAFailedSaveIsAnError() {
        host.cache.switchCache("absent.cache", false);
        host.run();
        assertEquals(List.of("ERROR"), host.actions());

        host.cache.onStartCommand(action("SAVE_CACHE"), 0, 1);
        AudioCacheService.registerCache("absent.cache", null); // the saver finds no cache to save
        host.run();
        // Two ERRORs: the failed load of the missing file, then the saver; a fresh SAVE_CACHE
        // started afterwards succeeds.
        assertEquals(List.of("ERROR", "ERROR"), host.actions());
        host.start(action("SAVE_CACHE"));
        assertEquals("SAVED", host.actions().get(2));
    }

    @Test
    public void mergeAndDeleteFoldsAFileIntoTheActiveCache() throws Exception {
        AudioCacheMap other = new AudioCacheMap();
        other.setFlag("http://x/old.mp3", true);
        other.save(host.app, "old.cache", new SimpleCancellationToken());
        host.cache.setItemFlag("http://x/new.mp3", true);
        // The loader service is started directly with MERGE_AND_DELETE: old.cache's entries join
        // the active map, which is also the one registered under main.cache, and the file is
        // removed afterwards in the background, so the test polls for that.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "old.cache")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        assertEquals(List.of("LOADED"), host.actions());
        assertTrue(host.cache.isItemCached("http://x/old.mp3"));
        assertTrue(host.cache.isItemCached("http://x/new.mp3"));
        assertTrue(AudioCacheService.getCache("main.cache").isCached("http://x/old.mp3"));
        host.runUntil(() -> !host.app.getFileStreamPath("old.cache").exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String path = download(url("song.mp3"));
        host.start(action("DELETE").putExtra(PREFIX + "extra.FROM_URI", url("song.mp3")));
        // DELETED comes from background work, so the test polls for it instead of relying on one
        // run.
        host.runUntil(() -> host.actions().contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(host.cache.isItemCached(url("song.mp3")));
        assertEquals(path, host.last().getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void aDownloadForAnotherCacheFileLandsInThatFile() throws Exception {
        assertTrue(host.cache.queueDownload(url("song.mp3")));
        String path = host.cache.getItemPath(url("song.mp3"));
        // Switching before run means the queued download finishes after main.cache is no longer
        // active; its result goes into main.cache on disk, at the path chosen when it was queued,
        // and not into second.cache.
        host.cache.switchCache("second.cache", false);
        host.run();
        assertTrue(host.actions().contains("DOWNLOADED"));
        assertFalse(host.cache.isItemLoaded(url("song.mp3")));
        AudioCacheMap first = new AudioCacheMap();
        first.load(host.app, "main.cache", new SimpleCancellationToken());
        assertTrue(first.isCached(url("song.mp3")));
        assertEquals(path, first.getPath(url("song.mp3")));

        // A SET_DOWNLOADED that names only the cache file, with no URL extra, ends in the
        // updater's ERROR broadcast.
        host.start(new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "main.cache"));
        assertEquals(PREFIX + "AudioCacheUpdater.broadcast.ERROR", host.last().getAction());
    }

    @Test
    public void theBoundServiceAnswersFromTheCache() {
        // onBind returns a ServiceBinder, and its getService gives the service for direct calls,
        // as a bound client gets it.
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) host.cache.onBind(null)).getService();
        service.setItemSize("http://x/a.mp3", 42);
        service.setItemStatusAt("http://x/a.mp3", 7, CacheItem.Status.QUEUED);
        host.run();
        // A status change made through the binder is broadcast with its status name once Host
        // delivers it.
        assertEquals("QUEUED", host.last().getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(42, service.getItem("http://x/a.mp3").size);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://x/a.mp3").groupStatus.get(7));
        // A size and a group status alone do not make an item cached; after the flag and the
        // DOWNLOADED status it is cached, and its path is still empty because no file was set.
        assertFalse(service.isItemCached("http://x/a.mp3"));
        service.setItemFlag("http://x/a.mp3", true);
        service.setItemStatus("http://x/a.mp3", CacheItem.Status.DOWNLOADED);
        assertTrue(service.isItemLoaded("http://x/a.mp3") && service.isItemCached("http://x/a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://x/a.mp3").status);
        assertEquals("", service.getItemPath("http://x/a.mp3"));
        assertTrue(new File(service.getCacheDirectory()).isAbsolute());
    }
}
