/*
 * Serializes a JSON array anew on every get call, as an application/json string body.
 */
package com.evdedex.infra.network.http.body

import org.json.JSONArray

class LPJSONArrayBody(private val jsonArray: JSONArray) : HttpRequestBody {

    override fun isString(): Boolean = true

    override fun get(): String = jsonArray.toString()

    override fun getContentType(): String = "application/json"
}
