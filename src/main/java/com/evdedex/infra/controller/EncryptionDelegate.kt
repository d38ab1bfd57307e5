package com.evdedex.infra.controller

import java.io.IOException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.util.Calendar

import javax.crypto.SecretKey

/**
 * This classes responsability :
 * Interface used for SDK's Data-Base operations encryption, used by [DBEncryptionService]
 * Implementations should use Android's KeyStore for alias-key operations
 * and should define one alias used for encryption/decryption of Data-Base entities.
 */
interface EncryptionDelegate {

    /**
     * Init SDK's Alias and Key pair, if it doesn't exists for some reason.
     * There's no guarantee that the key will be valid/not expired at the end of this call.
     */
    fun createKeystoreAESKeyIfNecessary()

    /**
     * The secretKey used for Data-Base encryption.
     * @return non-null secret key for Decryption/Encryption / null otherwise
     */
    fun secretKey(): SecretKey?

    /**
     * [KeyStore] calls/updates
     * Refresh key. Validate the current key is still valid and create a new key if necessary.
     */
    fun refreshKey()

    /**
     * Get the public key of android's keystore keypair
     *
     * @return public key of android's keystore
     */
    fun getPublicKey(): PublicKey

    /**
     * [Cipher] calls
     * Generate encryption-key for creating a ciphered output stream
     *
     * @return [String] encoded encryption-key
     */
    fun generateLegacyAesEncryptionKey(): String

    /**
     * [KeyStore] calls
     * Checks if keystore contains an [alias]
     * @param alias [String]
     *
     * @return [Boolean] indicating existence of alias in keystore
     */
    fun keystoreContainsAlias(alias: String): Boolean

    /**
     * [KeyStore] calls
     * Deletes an [alias]
     * @param alias [String]
     */
    fun deleteEntry(alias: String)

    /**
     * [KeyStore] calls
     *
     * @param start [Calendar]
     * @param end [Calendar]
     * @return A [KeyPairGenerator] for generating private/public keypairs in Android keystore (AndroidKeyStore)
     */
    fun initKeyPairGenerator(start: Calendar, end: Calendar): KeyPairGenerator

    /**
     * [KeyStore] calls/updates
     *
     * @return non-null [KeyStore.PrivateKeyEntry] from keystore. generates it if necessary
     */
    @Throws(IOException::class)
    fun getKeystoreEntry(): KeyStore.PrivateKeyEntry

    /**
     * Clear encryption DB and key references
     */
    fun clear()
}
