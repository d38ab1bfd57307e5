package com.evdedex.infra.controller

import java.io.ByteArrayOutputStream

import javax.crypto.BadPaddingException
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream

/**
 * A Cipher that is already initialised with its transformation, mode, key and params; made by
 * CipherWrapperFactory.
 */
interface CipherWrapper {

    @Throws(BadPaddingException::class)
    fun doFinal(data: ByteArray?): ByteArray

    /**
     * Returns the IV in use for this cipher.
     */
    fun iv(): ByteArray

    /**
     * The input is Base64 text with DEFAULT flags. Bytes are decrypted lazily as the stream is
     * read.
     */
    fun createCipherInputStream(encryptedKey: String): CipherInputStream

    fun createCipherOutputStream(byteArrayOutputStream: ByteArrayOutputStream): CipherOutputStream
}
