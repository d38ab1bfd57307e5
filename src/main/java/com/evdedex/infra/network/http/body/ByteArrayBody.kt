package com.evdedex.infra.network.http.body

/**
 * A file's bytes as a request body.
 */
class ByteArrayBody(private val bytes: ByteArray, private val contentType: String) : HttpRequestBody {

    override fun isString(): Boolean = false

    override fun get(): ByteArray = bytes

    override fun getContentType(): String = contentType
}
