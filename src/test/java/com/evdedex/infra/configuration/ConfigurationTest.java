/*
 * Checks that Configuration reads an integer resource, lets a runtime value set for the same id
 * replace it until clearAll, and that scanning R.integer returns only the configurable ids. Each
 * test initialises Infra with the Robolectric application before touching Configuration.
 */
package com.evdedex.infra.configuration;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.evdedex.infra.Infra;
import com.evdedex.infra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Test
    public void runtimeOverrideWinsOverTheResourceUntilCleared() {
        Infra.instance.init(RuntimeEnvironment.getApplication());
        // The resource value of encryptionVersion is 1, so the override to 0 below is visible.
        assertEquals(1, Configuration.getInteger(R.integer.encryptionVersion));

        Configuration.set(R.integer.encryptionVersion, 0);
        assertEquals(0, Configuration.getInteger(R.integer.encryptionVersion));

        Configuration.clearAll();
        assertEquals(1, Configuration.getInteger(R.integer.encryptionVersion));
    }

    @Test
    public void onlyKeysListedInTheRawResourceAreConfigurable() {
        Infra.instance.init(RuntimeEnvironment.getApplication());
        Map<Integer, String> ids = Configuration.scanXmlIdsAndNames(R.integer.class);
        assertEquals("encryptionVersion", ids.get(R.integer.encryptionVersion));
        // Exactly one entry comes back, so any other integer ids in R.integer are left out of the
        // map.
        assertEquals(1, ids.size());
    }
}
