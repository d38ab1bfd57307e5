package com.evdedex.infra.network.http.body

/**
 * The body of an HttpRequest: get() is a String when isString() is true, else a ByteArray.
 */
interface HttpRequestBody {
    fun isString(): Boolean

    fun get(): Any

    fun getContentType(): String
}
