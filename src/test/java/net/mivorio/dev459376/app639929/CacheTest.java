/*
 * Checks AudioCacheMap's per-URL record. It covers defaults for an unknown URL, listener
 * notifications on real status changes, progress, cache paths and the downloaded flag. It also
 * checks that a copy made through a Parcel keeps the state but not the listener.
 */
package net.mivorio.dev459376.app639929;

import android.os.Parcel;

import net.mivorio.dev459376.app639929.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** AudioCacheMap's bookkeeping: one entry per URL, status changes told, paths under the cache folder. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String URL = "http://podcast25238.example.com/ep1.mp3";

    @Test
    public void mapKeepsOneEntryPerUrlAndTellsStatusChanges() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> told = new ArrayList<String>();
        map.setListener((item, status) -> told.add(item + " " + status));
        // An unknown URL reports NONE, progress -1 and not contained.
        assertEquals(CacheStatus.NONE, map.getStatus(URL));
        assertEquals(-1, map.getProgress(URL));
        assertFalse(map.contains(URL));

        map.setStatus(URL, CacheStatus.QUEUED);
        // The repeated QUEUED is not told again, so the expected list holds it only once.
        map.setStatus(URL, CacheStatus.QUEUED);
        map.setProgressStatus(URL, 90000, CacheStatus.DOWNLOADING);
        assertEquals("[" + URL + " QUEUED, " + URL + " DOWNLOADING]", told.toString());
        assertEquals(90000, map.getProgress(URL));

        String path = map.createFilePath(URL);
        assertTrue(path.startsWith(map.getCacheDirPath() + "/") && path.endsWith("ep1.mp3"));
        // URLs that differ only in podcast id must map to different files.
        assertNotEquals(path, map.createFilePath(URL.replace("25238", "25239")));
        map.setPath(URL, path);
        // Having a path alone does not count as cached; setDownloaded(true) is also needed.
        assertFalse(map.isCached(URL));
        map.setDownloaded(URL, true);
        assertTrue(map.isCached(URL));
        assertEquals(path, map.getFilePath(URL));
    }

    @Test
    public void mapTravelsThroughParcelWithoutItsListener() {
        AudioCacheMap map = new AudioCacheMap();
        map.setProgressStatus(URL, 1500, CacheStatus.DOWNLOADED);
        map.setPath(URL, map.createFilePath(URL));
        map.setDownloaded(URL, true);
        List<String> told = new ArrayList<String>();
        map.setListener((item, status) -> told.add(item));

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads what was written.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals(CacheStatus.DOWNLOADED, copy.getStatus(URL));
        assertEquals(1500, copy.getProgress(URL));
        assertEquals(map.getFilePath(URL), copy.getFilePath(URL));
        assertTrue(copy.isCached(URL));
        copy.setStatus(URL, CacheStatus.READY);
        // Only the original map had the listener, so the status change on the copy tells nothing.
        assertTrue(told.isEmpty());
    }
}
