/*
 * Builds a GET URL from the CSDS host and brand id, pins the given certificates, turns the
 * response's baseURIs array into a map from service to base URI, and reports either that map or
 * one exception to the caller's callback; serviceName appears only in the log line and does not
 * filter the result.
 */
package com.evdedex.infra.network.http.requests

import com.evdedex.infra.Command
import com.evdedex.infra.ICallback
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.request.HttpGetRequest
import com.evdedex.infra.otel.LPTraceType
import org.json.JSONObject

/**
 * Asks the CSDS for the brand's service domains: the callback gets service name to domain. The
 * service named is the one the caller is after; the answer lists every service of the account.
 */
class CSDSRequest(
    private val csdsDomain: String?,
    private val brandId: String,
    private val serviceName: String?,
    private val certificates: List<String>?,
    private val callback: ICallback<HashMap<String, String>, Exception>
) : Command {

    companion object {
        private const val TAG = "CSDSRequest"
        private const val CSDS_URL = "https://%s/api/account/%s/service/baseURI.json?version=1.0"
    }

    override fun execute() {
        LPLog.d(TAG, "Asking the CSDS for the domains of $brandId (for $serviceName)")
        // The two placeholders are filled in order: the CSDS host first, then the brand id.
        val request = HttpGetRequest(String.format(CSDS_URL, csdsDomain, brandId), LPTraceType.CSDS_DOMAINS_REQ)
        request.setCertificatePinningKeys(certificates)
        request.setCallback(object : ICallback<String, Exception> {
            override fun onSuccess(value: String) {
                val domains = HashMap<String, String>()
                try {
                    // A body that is not JSON, or one with a missing or non-array baseURIs, throws
                    // here, so the catch below reports it as an error.
                    val baseURIs = JSONObject(value).getJSONArray("baseURIs")
                    for (i in 0 until baseURIs.length()) {
                        val entry = baseURIs.getJSONObject(i)
                        // A service listed twice keeps its last baseURI, since each put overwrites
                        // the earlier one; an entry without service or baseURI throws and fails
                        // the whole request.
                        domains[entry.getString("service")] = entry.getString("baseURI")
                    }
                } catch (e: Exception) {
                    callback.onError(e)
                    // Returning keeps onSuccess from also running, so the caller gets onError or
                    // onSuccess, not both.
                    return
                }
                // An empty baseURIs array gives an empty map, which still counts as success.
                callback.onSuccess(domains)
            }

            override fun onError(error: Exception) {
                callback.onError(error)
            }
        })
        HttpHandler.execute(request)
    }
}
