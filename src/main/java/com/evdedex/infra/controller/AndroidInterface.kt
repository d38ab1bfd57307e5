/*
 * Declares keystore-backed key operations an implementation supplies: loading the keystore,
 * creating, refreshing or clearing keys, and reading the secret key, public key and private key
 * entry.
 */
package com.evdedex.infra.controller

import java.io.IOException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.util.Calendar

import javax.crypto.SecretKey

interface AndroidInterface {
    fun createKeystoreAESKeyIfNecessary()
    fun secretKey(): SecretKey?
    fun refreshKey()
    fun getPublicKey(): PublicKey
    fun loadKeystore()
    fun generateLegacyAesEncryptionKey(): String
    fun keystoreContainsAlias(alias: String): Boolean
    fun initKeyPairGenerator(start: Calendar, end: Calendar): KeyPairGenerator

    /**
     * Callers must handle the declared IOException.
     */
    @Throws(IOException::class)
    fun getKeystoreEntry(): KeyStore.PrivateKeyEntry
    fun clear()
}
