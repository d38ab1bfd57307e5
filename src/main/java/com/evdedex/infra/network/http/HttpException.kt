/*
 * Exception holding an HTTP status code and body; the message substitutes fixed text when the body
 * is null.
 */
package com.evdedex.infra.network.http

class HttpException(val code: Int, val body: String?): Exception() {

    override val message = "On Response Error: response code: $code, response body: ${body ?: "no Response"}"
}
