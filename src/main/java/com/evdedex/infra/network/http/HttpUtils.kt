/*
 * Converts OkHttp responses into exceptions and detects an expired-token failure, which is a 401
 * HttpException whose JSON body has a code equal to CODE_JWT_EXPIRED.
 */
package com.evdedex.infra.network.http

import okhttp3.Response
import org.json.JSONObject

private const val KEY_CODE = "code"
private const val CODE_JWT_EXPIRED = "0005"

internal fun Throwable.isTokenExpired(): Boolean {
    return when (val e = this) {
        is HttpException ->
            if (e.code == 401) {
                // A null body, unparsable JSON or a missing code key all give false.
                e.body?.let { body ->
                    runCatching { JSONObject(body).optString(KEY_CODE) == CODE_JWT_EXPIRED }
                        .getOrElse { false }
                } == true
            } else {
                false
            }
        else -> false
    }
}

fun Response?.asException(): Exception? = when {
    this == null -> Exception("On Response Error : no Response")
    // Codes 300 to 399 count as success here; reading the body consumes it.
    code !in 200..399 -> HttpException(code, body?.string())
    else -> null
}
