/*
 * Checks that the singleton PreferenceManager keeps values per brand: a string and an int written
 * under brandA read back there, while the same key under brandB falls back to the given default.
 * Removing one key leaves the other key of the same brand in place, and clearAll then drops the
 * rest. Infra has to be initialised with the application before the manager is fetched.
 */
package com.evdedex.infra.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.evdedex.infra.Infra;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceManagerTest {

    @Test
    public void valuesAreScopedToTheirBrand() {
        Infra.instance.init(RuntimeEnvironment.getApplication());
        PreferenceManager prefs = PreferenceManager.getInstance();
        prefs.setStringValue(PreferenceManager.APP_ID_PREFERENCE_KEY, "brandA", "app-a");
        prefs.setIntValue("count", "brandA", 3);

        assertEquals("app-a", prefs.getStringValue(PreferenceManager.APP_ID_PREFERENCE_KEY, "brandA", null));
        assertEquals("none", prefs.getStringValue(PreferenceManager.APP_ID_PREFERENCE_KEY, "brandB", "none"));
        assertEquals(3, prefs.getIntValue("count", "brandA", 0));

        prefs.remove("count", "brandA");
        assertFalse(prefs.contains("count", "brandA"));
        assertTrue(prefs.contains(PreferenceManager.APP_ID_PREFERENCE_KEY, "brandA"));
        prefs.clearAll();
        assertFalse(prefs.contains(PreferenceManager.APP_ID_PREFERENCE_KEY, "brandA"));
    }
}
