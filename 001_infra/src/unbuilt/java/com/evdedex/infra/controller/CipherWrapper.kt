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

open class CipherWrapper constructor(
    var transformation: String,
    var opmode: Int,
    var key: Key?
) {
    var mParams: AlgorithmParameterSpec? = null
    lateinit var cipher: Cipher

    constructor(
        transformation: String,
        opmode: Int,
        key: Key?,
        params: AlgorithmParameterSpec?
    ) : this(transformation, opmode, key) {
        mParams = params
    }

    /**
     * The Cipher instance is created once and kept. Each call re-initializes it with the current
     * opmode, key and params, which resets any state.
     */
    open fun init(): CipherWrapper {
        if (!::cipher.isInitialized) {
            cipher = Cipher.getInstance(transformation)
        }
        // Params, when set, are passed to init, for example an IV when decrypting. Without them
        // the provider chooses its own.
        mParams?.let {
            cipher.init(opmode, key, it)
        } ?: kotlin.run {
            cipher.init(opmode, key)
        }
        return this
    }

    @Throws(BadPaddingException::class)
    open fun doFinal(data: ByteArray?): ByteArray = cipher.doFinal(data)

    /**
     * Only meaningful after init(); returns the IV in use for this cipher.
     */
    open fun iv(): ByteArray = cipher.iv

    /**
     * The input is Base64 text with DEFAULT flags. Bytes are decrypted lazily as the stream is
     * read.
     */
    open fun createCipherInputStream(encryptedKey: String) = CipherInputStream(
        ByteArrayInputStream(Base64.decode(encryptedKey, Base64.DEFAULT)),
        cipher
    )

    open fun createCipherOutputStream(byteArrayOutputStream: ByteArrayOutputStream)
            = CipherOutputStream(byteArrayOutputStream, cipher)
}
