package com.evdedex.infra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evdedex.infra.utils.cache.CacheManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tests CacheManager on a temporary folder. put stores JSON text in a compact form. get returns it
 * only while the entry is younger than the given number of minutes, and an expired entry stays
 * gone afterwards. Text that is not JSON is refused, and clearAllCache removes everything.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keepsCompactJsonUntilItsTtlAndRefusesOtherText() throws Exception {
        CacheManager cache = CacheManager.Companion.getInstance(folder.getRoot().getAbsolutePath());
        cache.put("settings", "{ \"a\" : [1, 2] }");
        assertEquals("{\"a\":[1,2]}", cache.get("settings", 5));

        // The 5 ms wait makes the entry's age greater than zero, so a 0-minute TTL has passed.
        Thread.sleep(5);
        assertNull(cache.get("settings", 0)); // past a 0-minute TTL: deleted
        // The expired read deleted the entry, so even a 5-minute TTL finds nothing.
        assertNull(cache.get("settings", 5));

        cache.put("plain", "not json");
        assertNull(cache.get("plain", 5));
        cache.put("list", "[1,2]");
        cache.clearAllCache();
        assertNull(cache.get("list", 5));
    }
}
