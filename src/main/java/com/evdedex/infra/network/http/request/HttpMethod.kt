/*
 * The five HTTP methods an HttpRequest can carry.
 */
package com.evdedex.infra.network.http.request

enum class HttpMethod {
    GET, POST, PUT, HEAD, DELETE
}
