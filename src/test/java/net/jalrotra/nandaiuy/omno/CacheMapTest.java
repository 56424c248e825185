/*
 * Robolectric unit tests of AudioCacheMap on its own: a save followed by a load into a fresh map,
 * the effect of a cancelled token on both, eviction once the map passes its capacity, merge, and
 * the form of generated file names. Files go to the Robolectric application's private storage,
 * where the save tests share the name "cache".
 */
package net.jalrotra.nandaiuy.omno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheMapTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void whatIsSavedLoadsBackWhole() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // Only a file name is set for a.mp3, so its loaded path is expected to be that name inside
        // map.getDirectory(); b.ogg keeps the full path it was given, and its name is that path's
        // last segment.
        map.setFileName("http://x/a.mp3", "a.mp3");
        map.setSize("http://x/a.mp3", 42);
        // Marked complete, a.mp3 counts as cached, while b.ogg has a path but status ERROR and
        // does not.
        map.setComplete("http://x/a.mp3", true);
        map.setStatusAt("http://x/a.mp3", 3, CacheItem.Status.QUEUED);
        map.setPath("http://x/b.ogg", "/music/b.ogg");
        map.setStatus("http://x/b.ogg", CacheItem.Status.ERROR);
        map.save(context, "cache", new SimpleCancellationToken());

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(context, "cache", new SimpleCancellationToken());
        CacheItem a = loaded.getItem("http://x/a.mp3");
        assertEquals(42, a.size);
        assertTrue(loaded.isCached("http://x/a.mp3"));
        assertEquals(CacheItem.Status.QUEUED, a.groupStatus.get(3));
        assertEquals(new File(map.getDirectory(), "a.mp3").getPath(), loaded.getPath("http://x/a.mp3"));
        assertEquals("/music/b.ogg", loaded.getPath("http://x/b.ogg"));
        assertEquals("b.ogg", loaded.getName("http://x/b.ogg"));
        assertEquals(CacheItem.Status.ERROR, loaded.getItem("http://x/b.ogg").status);
        assertFalse(loaded.isCached("http://x/b.ogg"));
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrows() throws Exception {
        new AudioCacheMap().load(context, "absent", new SimpleCancellationToken());
    }

    @Test
    public void aCancelledTokenStopsSaveAndLoad() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setFlag("http://x/a.mp3", true);
        CancellationToken cancelled = new SimpleCancellationToken();
        // Cancelled before use: the save writes no file, and a later load with it leaves the map
        // without the entry even though the file then exists.
        cancelled.cancel();
        map.save(context, "cache", cancelled);
        assertFalse(context.getFileStreamPath("cache").exists());

        map.save(context, "cache", new SimpleCancellationToken());
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(context, "cache", cancelled);
        assertFalse(loaded.hasItem("http://x/a.mp3"));
    }

    @Test
    public void pastItsSizeTheLeastRecentlyUsedEntryGoesWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener recording the url, path and delete result of each evicted
        // file. Trace: after 1 and 2 are added, getItem touches 1, so adding 3 evicts 2, whose
        // path names no file and brings no listener call; adding 4 then evicts 1, which deletes
        // its temp file and reports true.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, result) -> deleted.add(url + " " + path + " " + result));
        File oldest = File.createTempFile("oldest", ".mp3");
        map.setPath("http://x/1.mp3", oldest.getPath());
        map.setPath("http://x/2.mp3", "/nowhere/2.mp3");
        map.getItem("http://x/1.mp3");
        map.setFlag("http://x/3.mp3", true);
        assertFalse(map.hasItem("http://x/2.mp3"));
        assertTrue(deleted.isEmpty());
        map.setFlag("http://x/4.mp3", true);
        assertFalse(map.hasItem("http://x/1.mp3"));
        assertFalse(oldest.exists());
        assertEquals(List.of("http://x/1.mp3 " + oldest.getPath() + " true"), deleted);
    }

    @Test
    public void mergeAddsOnlyTheMissingEntries() {
        AudioCacheMap map = new AudioCacheMap();
        map.setSize("http://x/a.mp3", 1);
        AudioCacheMap other = new AudioCacheMap();
        other.setSize("http://x/a.mp3", 2);
        other.setSize("http://x/b.mp3", 3);
        // Merge keeps a.mp3 at size 1 instead of taking the other map's 2, and only adds b.mp3.
        map.merge(other);
        assertEquals(1, map.getItem("http://x/a.mp3").size);
        assertEquals(3, map.getItem("http://x/b.mp3").size);
    }

    @Test
    public void fileNamesAreDistinctAndKeepTheExtension() {
        AudioCacheMap map = new AudioCacheMap();
        // Forty lowercase hex digits followed by the extension from the URL path, with the query
        // left out. Two URLs ending in the same file name get different names, and a URL without
        // an extension gets no suffix.
        String name = map.createFileName("http://x/a/song.mp3?v=1");
        assertTrue(name, name.matches("[0-9a-f]{40}\\.mp3"));
        assertNotEquals(name, map.createFileName("http://x/b/song.mp3?v=1"));
        assertTrue(map.createFileName("http://x/stream").matches("[0-9a-f]{40}"));
    }
}
