/*
 * Keeps one OkHttpClient shared by all HTTP calls and websockets, and replaces it with a derived
 * copy when new interceptors or different certificate pins arrive. Every public method is
 * synchronized on the object, so a swap of the client field never interleaves with calls made on
 * it. Derived clients come from newBuilder, so they keep the timeouts, ping interval, redirect
 * setting and interceptors already added.
 */
package com.evdedex.infra.network.http.client

import com.evdedex.infra.log.LPLog
import java.util.concurrent.TimeUnit
import okhttp3.Callback
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import kotlin.jvm.JvmStatic

/**
 * Holds the shared [OkHttpClient] and rebuilds it when interceptors or pinning keys change.
 */
internal object OkHttpClientHolder {

    private const val TAG = "OkHttpClientHolder"

    //periodic ping interval
    private const val PERIODIC_PING_TIME = 20_000L

    private const val CONNECT_TIMEOUT_IN_MINUTES = 1L
    private const val READ_TIMEOUT_IN_MINUTES = 1L
    private const val WRITE_TIMEOUT_IN_MINUTES = 1L

    /**
     * Only reassigned, never mutated, and after initialization it is read and written only inside
     * synchronized methods.
     */
    private var _okHttpClient = buildNewClient()

    @Synchronized
    @JvmStatic
    fun setInterceptors(interceptors: List<Interceptor>) {
        val oldInterceptors = _okHttpClient.interceptors
        // This checks membership only, so an empty list or a subset of the current interceptors
        // skips the rebuild; interceptors are added here and never removed.
        if (oldInterceptors.containsAll(interceptors)) {
            LPLog.d(TAG, "Interceptors are the same. Skipping building new client.")
            return
        }

        val newBuilder = _okHttpClient.newBuilder()
        // New interceptors are appended after the existing ones, so TimeoutInterceptor stays
        // first.
        interceptors.filterNot {
            oldInterceptors.contains(it)
        }.forEach {
            newBuilder.addInterceptor(it)
        }
        _okHttpClient = newBuilder.build()
    }

    @Synchronized
    @JvmStatic
    fun proceed(request: Request, keyPairs: List<String>, callback: Callback) {
        // Each entry is expected as "domain;pin"
        val certificatePinner = keyPairs.fold(CertificatePinner.Builder()) { acc, keyPair ->
            val pair = keyPair.split(";")
            // Entries without exactly one semicolon, such as "a;b;c" or "a", are silently dropped.
            if (pair.size == 2) {
                val domain = pair[0]
                val key = pair[1]
                acc.add(domain, key)
            } else {
                acc
            }
        }.build()

        // An empty or fully malformed keyPairs list builds a pinner with no pins, which replaces
        // any earlier pinning.
        if (_okHttpClient.certificatePinner.pins == certificatePinner.pins) {
            LPLog.d(TAG, "Pinning keys are the same. Skipping building new client.")
        } else {
            _okHttpClient = _okHttpClient.newBuilder().certificatePinner(certificatePinner).build()
        }

        // The call is enqueued on the client that is current after the pin check, so this request
        // uses these pins.
        _okHttpClient.newCall(request).enqueue(callback)
    }

    @Synchronized
    @JvmStatic
    fun cancelAllRequests() {
        _okHttpClient.dispatcher.cancelAll()
    }

    @Synchronized
    @JvmStatic
    fun newSocket(request: Request, listener: WebSocketListener): WebSocket {
        return _okHttpClient.newWebSocket(request, listener)
    }

    /**
     * Base client for every derived copy: TimeoutInterceptor is always present, so a per-request
     * timeout header works everywhere.
     */
    private fun buildNewClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(TimeoutInterceptor())
            .pingInterval(PERIODIC_PING_TIME, TimeUnit.MILLISECONDS)
            .connectTimeout(CONNECT_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES)
            .readTimeout(READ_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES)
            .writeTimeout(WRITE_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES)
            .followRedirects(true)
            .build()
    }
}
