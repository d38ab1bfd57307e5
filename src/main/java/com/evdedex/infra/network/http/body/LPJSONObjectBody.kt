/*
 * Serializes a JSON object anew on every get call, as an application/json string body.
 */
package com.evdedex.infra.network.http.body

import org.json.JSONObject

class LPJSONObjectBody(private val jsonObject: JSONObject) : HttpRequestBody {

    override fun isString(): Boolean = true

    override fun get(): String = jsonObject.toString()

    override fun getContentType(): String = "application/json"
}
