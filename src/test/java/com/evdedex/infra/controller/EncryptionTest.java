/*
 * Exercises the database encryption helpers and the auth preferences that store through them.
 * setUp installs AndroidKeyStoreStandIn and then initialises Infra before every test. The tests
 * cover a VERSION_1 round trip and its edge inputs, the legacy DBEncryptionService with its key
 * and IV held in app-level preferences, a Consumer cached encrypted in shared preferences, and a
 * ContentValues row encrypted in place and tagged with its version.
 */
package com.evdedex.infra.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.util.Base64;

import com.evdedex.infra.Infra;
import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.auth.LPAuthenticationType;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.infra.model.Consumer;
import com.evdedex.infra.preferences.AuthPreferences;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.stubs.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        Infra.instance.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void decryptGivesBackWhatEncryptWrote() {
        String cipherText = DBEncryptionHelper.encrypt(EncryptionVersion.VERSION_1, "my secret");
        // VERSION_1 output carries a "::" separator, which the legacy test below splits on, and
        // the plain text must not show through.
        assertTrue(cipherText, cipherText.contains("::"));
        assertFalse(cipherText.contains("my secret"));
        // Encrypting the same text twice must give different cipher texts, yet each one still
        // decrypts.
        assertNotEquals(cipherText, DBEncryptionHelper.encrypt(EncryptionVersion.VERSION_1, "my secret")); // new IV each time
        assertEquals("my secret", DBEncryptionHelper.decrypt(EncryptionVersion.VERSION_1, cipherText));

        // NONE returns its input unchanged; an empty cipher text decrypts to empty, and one with
        // no "::" decrypts to null.
        assertEquals("plain", DBEncryptionHelper.encrypt(EncryptionVersion.NONE, "plain"));
        assertEquals("", DBEncryptionHelper.decrypt(EncryptionVersion.VERSION_1, ""));
        assertNull(DBEncryptionHelper.decrypt(EncryptionVersion.VERSION_1, "no separator"));
    }

    @Test
    public void legacyModeTakesANewIvForEachValue() {
        PreferenceManager prefs = PreferenceManager.getInstance();
        // Legacy mode reads a base64 16-byte key and a 12-byte IV from the "appLevelPreferences"
        // store, so both are written before the service is built.
        prefs.setStringValue("dbEncryptionKey", "appLevelPreferences", Base64.encodeToString(new byte[16], Base64.DEFAULT));
        prefs.setStringValue("initializationVector", "appLevelPreferences", Base64.encodeToString(new byte[12], Base64.DEFAULT));
        DBEncryptionService legacy = new DBEncryptionService();
        String first = legacy.encrypt("my secret");
        String second = legacy.encrypt("my secret");
        // The parts before "::" differ, so the stored IV is not reused for every value, and both
        // values still decrypt.
        assertNotEquals(first.split("::")[0], second.split("::")[0]);
        assertEquals("my secret", legacy.decrypt(first));
        assertEquals("my secret", legacy.decrypt(second));
        // Both keys are removed so that no later test finds legacy settings in the shared
        // PreferenceManager.
        prefs.remove("dbEncryptionKey", "appLevelPreferences");
        prefs.remove("initializationVector", "appLevelPreferences");
    }

    @Test
    public void authPreferencesKeepTheConsumerEncrypted() {
        LPAuthenticationParams params = new LPAuthenticationParams(LPAuthenticationType.AUTH);
        params.setHostAppJWT("host-jwt");
        params.addCertificatePinningKey("idp.example", "sha256/AAAA");
        AuthPreferences prefs = AuthPreferences.Companion.getInstance(RuntimeEnvironment.getApplication());
        prefs.setCachedConsumer("brand", new Consumer(params, "brand", "consumer-1", "original-1", "lp-token"));

        Map<String, ?> stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("lp_auth_shared_pref", Context.MODE_PRIVATE).getAll();
        // The raw map of the "lp_auth_shared_pref" file contains neither the consumer id nor the
        // token in readable form.
        assertFalse(stored.toString().contains("consumer-1"));
        assertFalse(stored.toString().contains("lp-token"));

        Consumer cached = prefs.getCachedConsumer("brand");
        assertEquals("consumer-1", cached.getConsumerId());
        assertEquals("original-1", cached.getOriginalConsumerId());
        assertEquals("lp-token", cached.getLpToken());
        assertEquals(LPAuthenticationType.AUTH, cached.getLpAuthenticationParams().getAuthType());
        assertEquals("host-jwt", cached.getLpAuthenticationParams().getHostAppJWT());
        // A pinning key added as a host and a pin comes back joined by a semicolon: "idp.example"
        // and "sha256/AAAA" give "idp.example;sha256/AAAA".
        assertEquals("idp.example;sha256/AAAA", cached.getLpAuthenticationParams().getCertificatePinningKeys().get(0));
        // The auth token read for the brand equals the cached consumer's LP token.
        assertEquals("lp-token", prefs.getAuthToken("brand", null));

        assertNull(prefs.getCachedConsumer("other-brand")); // and that leaves the brand's consumer
        assertEquals("consumer-1", prefs.getCachedConsumer("brand").getConsumerId());
        // Clearing the preferences keeps this consumer out of later tests.
        prefs.clearAll();
    }

    @Test
    public void messageRowsAreEncryptedWithTheirVersion() {
        ContentValues row = new ContentValues();
        row.put("text", "hi there");
        row.put("metadata", "{\"a\":1}");
        // encrypt(row) rewrites "text" and "metadata" in place and adds "encryptVer" holding
        // VERSION_1's ordinal, which fromInt maps back to VERSION_1.
        DBEncryptionServiceUtilsKt.encrypt(row);

        assertEquals(EncryptionVersion.VERSION_1.ordinal(), (int) row.getAsInteger("encryptVer"));
        assertEquals(EncryptionVersion.VERSION_1, EncryptionVersion.fromInt(row.getAsInteger("encryptVer")));
        assertEquals("hi there", DBEncryptionHelper.decrypt(EncryptionVersion.VERSION_1, row.getAsString("text")));
        assertEquals("{\"a\":1}", DBEncryptionHelper.decrypt(EncryptionVersion.VERSION_1, row.getAsString("metadata")));
    }
}
