/*
 * Wraps a Gson JsonObject as a string request body typed application/json, and serializes it again
 * each time get is called.
 */
package com.evdedex.infra.otel.exporters

import com.evdedex.infra.network.http.body.HttpRequestBody
import com.nimbusds.jose.shaded.gson.JsonObject

class OtlpJsonObjectBody(val jsonObject: JsonObject) : HttpRequestBody {

    override fun isString(): Boolean = true

    override fun get(): String = jsonObject.toString()

    override fun getContentType(): String  = "application/json"
}
