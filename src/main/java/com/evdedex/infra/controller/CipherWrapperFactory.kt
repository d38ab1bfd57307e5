/*
 * Wraps javax.crypto Cipher objects. Each wrapper gets its cipher from a transformation string and
 * initializes it once, at construction, with a mode, a key and an optional parameter spec. Callers
 * then use that one cipher for one-shot doFinal calls, for reading the IV, or for streaming data.
 * A wrapper therefore stays bound to the mode it was built with.
 */
package com.evdedex.infra.controller

import android.util.Base64

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.Key
import java.security.spec.AlgorithmParameterSpec

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream

/**
 * Factory class used to create [CipherWrapper]s.
 */
open class CipherWrapperFactory {

    /**
     * This function creates and returns a wrapper around a [javax.crypto.Cipher] class.
     *
     * @param transformation The expected cipher transformation, e.g. "AES/GCM/NoPadding"
     * @param opmode The expected operation mode of the cipher. has to be on of the predefined constants: [javax.crypto.Cipher.ENCRYPT_MODE]/[javax.crypto.Cipher.DECRYPT_MODE]
     * @param key The key for the cipher
     * @param params The relevant algorithm parameters
     */
    open fun createCipherWrapper(transformation: String, opmode: Int, key: Key?, params: AlgorithmParameterSpec?): CipherWrapper =
        CipherWrapperImpl(transformation, opmode, key, params)

    /**
     * This function creates and returns a wrapper around a [javax.crypto.Cipher] class.
     *
     * @param transformation The expected cipher transformation, e.g. "AES/GCM/NoPadding"
     * @param opmode The expected operation mode of the cipher. has to be on of the predefined constants: [javax.crypto.Cipher.ENCRYPT_MODE]/[javax.crypto.Cipher.DECRYPT_MODE]
     * @param key The key for the cipher
     */
    open fun createCipherWrapper(transformation: String, opmode: Int, key: Key?): CipherWrapper =
        CipherWrapperImpl(transformation, opmode, key)

    /**
     * Private, so callers only ever see the CipherWrapper interface. The default null params lets
     * the three-argument factory overload reuse this constructor.
     */
    private class CipherWrapperImpl @JvmOverloads constructor(
        transformation: String,
        opmode: Int,
        key: Key?,
        params: AlgorithmParameterSpec? = null
    ) : CipherWrapper {
        // getInstance and init throw for an unknown transformation or an unusable key. Such
        // failures therefore reach the caller of the factory method rather than a later cipher
        // call.
        private val cipher: Cipher = Cipher.getInstance(transformation).apply {
            // This is done because the overloaded init functions do NOT use a default parameter value
            if (params != null) {
                init(opmode, key, params)
            } else {
                init(opmode, key)
            }
        }

        @Throws(BadPaddingException::class)
        override fun doFinal(data: ByteArray?): ByteArray = cipher.doFinal(data)

        override fun iv() = cipher.iv

        // The Base64 text is decoded fully into memory first. Reading the stream then yields those
        // bytes transformed in whatever mode the cipher was initialized with.
        override fun createCipherInputStream(encryptedKey: String) =
            CipherInputStream(ByteArrayInputStream(Base64.decode(encryptedKey, Base64.DEFAULT)), cipher)

        // Bytes written go through the cipher into the given buffer. The cipher's final block is
        // only produced when the stream is closed.
        override fun createCipherOutputStream(byteArrayOutputStream: ByteArrayOutputStream) =
            CipherOutputStream(byteArrayOutputStream, cipher)
    }
}
