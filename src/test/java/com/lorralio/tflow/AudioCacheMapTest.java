/*
 * Robolectric tests for AudioCacheMap. One checks that mergeFrom keeps the other map's item when
 * both maps hold a key. The other checks that createPath numbers a name taken first by a file on
 * disk and then by an item of the map.
 */
package com.lorralio.tflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void mergeFromLetsTheOtherMapsItemsWin() {
        AudioCacheMap map = new AudioCacheMap(null);
        // setState creates each item, so both keys exist before the merge.
        map.setState("http://host/a.mp3", CacheItem.CacheItemState.DOWNLOADED);
        map.setState("http://host/b.mp3", CacheItem.CacheItemState.DOWNLOADED);
        AudioCacheMap newer = new AudioCacheMap(null);
        newer.setState("http://host/a.mp3", CacheItem.CacheItemState.ERROR);
        newer.setState("http://host/c.mp3", CacheItem.CacheItemState.QUEUED);

        // After the merge, a holds newer's ERROR, b keeps DOWNLOADED because newer lacks it, and c
        // arrives as QUEUED.
        map.mergeFrom(newer);
        assertEquals(CacheItem.CacheItemState.ERROR, map.getItem("http://host/a.mp3").state);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, map.getItem("http://host/b.mp3").state);
        assertEquals(CacheItem.CacheItemState.QUEUED, map.getItem("http://host/c.mp3").state);
    }

    @Test
    public void createPathNumbersANameThatIsTaken() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        File directory = new File(map.getDirectory());
        // The query "?session=1" is not part of the last path segment, so the name is "a.mp3".
        String first = map.createPath("http://host/music/a.mp3?session=1");
        assertEquals(new File(directory, "a.mp3").getAbsolutePath(), first);

        // Taken by a file on disk, then also by an item of the map.
        directory.mkdirs();
        // createNewFile returns true only if a.mp3 did not exist before, so the next assertion
        // tests a name that this test has just taken.
        assertTrue(new File(first).createNewFile());
        // A different URL with the same name now finds a.mp3 on disk and gets a_1.mp3.
        String second = map.createPath("http://other/a.mp3");
        assertEquals(new File(directory, "a_1.mp3").getAbsolutePath(), second);
        // a_1.mp3 is not on disk, so in the next call only this item makes that name taken, and
        // the answer moves on to a_2.mp3.
        map.setPath("http://other/a.mp3", second);
        assertEquals(new File(directory, "a_2.mp3").getAbsolutePath(),
                map.createPath("http://third/a.mp3"));
    }
}
