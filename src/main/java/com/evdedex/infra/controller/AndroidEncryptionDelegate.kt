/*
 * Implements EncryptionDelegate on top of a KeyStore under one alias, creating keys on first use.
 * The AES path generates a GCM key through the AndroidKeyStore provider and caches it in
 * secretKey. The RSA path generates a key pair whose certificate holds the public key. Keys are
 * generated through that provider but read back through keyStore, so keyStore must be the instance
 * that provider writes to. deleteEntry, clear and refreshKey reset the cache, so the next call
 * reloads from the keystore.
 */
package com.evdedex.infra.controller

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.util.Calendar
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.security.auth.x500.X500Principal

/**
 * The device's AndroidKeyStore behind DBEncryptionService. One alias holds either the RSA pair
 * that wraps a legacy AES key, or (keystore-only mode) the AES key itself.
 */
class AndroidEncryptionDelegate(private val keyStore: KeyStore, private val alias: String) : EncryptionDelegate {

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val AES_KEY_SIZE = 256
    }

    /**
     * The cached AES key: null until createKeystoreAESKeyIfNecessary finds one, and reset whenever
     * this alias is deleted.
     */
    private var secretKey: SecretKey? = null

    override fun createKeystoreAESKeyIfNecessary() {
        // A cached key ends the call without touching the keystore; refreshKey clears the cache to
        // force a reload.
        if (secretKey != null) {
            return
        }
        // A key is generated only when the alias is free; an existing entry is reused as it is.
        if (!keyStore.containsAlias(alias)) {
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).apply {
                // GCM without padding and with randomized encryption required: the keystore
                // chooses the IV for each encryption, so an IV supplied by the caller for
                // encryption is refused.
                init(
                    KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .setKeySize(AES_KEY_SIZE)
                        .build()
                )
            }.generateKey()
        }
        // as? leaves secretKey null when the alias holds something other than a secret key, such
        // as the RSA pair, so secretKey() can still return null after this call.
        secretKey = (keyStore.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.secretKey
    }

    override fun secretKey(): SecretKey? = secretKey

    override fun refreshKey() {
        secretKey = null
        createKeystoreAESKeyIfNecessary()
    }

    override fun getPublicKey(): PublicKey = getKeystoreEntry().certificate.publicKey

    override fun generateLegacyAesEncryptionKey(): String {
        // The key is made in software with the default provider, not in the keystore. Its 256 bits
        // are 32 bytes, which Base64.DEFAULT writes as 44 characters followed by a line break.
        val key = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES).apply { init(AES_KEY_SIZE) }.generateKey()
        return Base64.encodeToString(key.encoded, Base64.DEFAULT)
    }

    /**
     * Checks the alias passed in, which may differ from this delegate's own alias.
     */
    override fun keystoreContainsAlias(alias: String): Boolean = keyStore.containsAlias(alias)

    override fun deleteEntry(alias: String) {
        keyStore.deleteEntry(alias)
        // Only deleting this delegate's own alias drops the cached AES key; deleting any other
        // alias leaves it.
        if (alias == this.alias) {
            secretKey = null
        }
    }

    /**
     * The RSA pair gets a certificate with subject CN=alias, valid from start to end, and allows
     * SHA-256 or SHA-1 digests with OAEP or PKCS#1 padding.
     */
    override fun initKeyPairGenerator(start: Calendar, end: Calendar): KeyPairGenerator =
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE).apply {
            initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setCertificateSubject(X500Principal("CN=$alias"))
                    .setCertificateNotBefore(start.time)
                    .setCertificateNotAfter(end.time)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP, KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build()
            )
        }

    override fun getKeystoreEntry(): KeyStore.PrivateKeyEntry {
        if (!keyStore.containsAlias(alias)) {
            // A missing pair is created with a certificate valid from now until the same moment
            // 120 years later: a pair made in year Y expires in year Y+120.
            val end = Calendar.getInstance().apply { add(Calendar.YEAR, 120) }
            initKeyPairGenerator(Calendar.getInstance(), end).generateKeyPair()
        }
        // The cast throws ClassCastException when the alias holds the AES secret key of
        // keystore-only mode instead of an RSA pair.
        return keyStore.getEntry(alias, null) as KeyStore.PrivateKeyEntry
    }

    override fun clear() {
        // deleteEntry is skipped when the alias is free; the cache is cleared in both cases.
        if (keyStore.containsAlias(alias)) {
            deleteEntry(alias)
        }
        secretKey = null
    }
}
