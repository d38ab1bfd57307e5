/*
 * Builds a GET request for the brand's account properties with optional certificate pinning and
 * passes the caller's callback straight to it, so the body arrives unparsed and errors arrive
 * unchanged.
 */
package com.evdedex.infra.network.http.requests

import com.evdedex.infra.Command
import com.evdedex.infra.ICallback
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.request.HttpGetRequest
import com.evdedex.infra.otel.LPTraceType

/**
 * Fetches the brand's site settings from the AC-CDN: the callback gets the JSON array as it came.
 */
class SiteSettingsRequest(
    private val domain: String?,
    private val brandId: String,
    private val certificates: List<String>?,
    private val callback: ICallback<String, Exception>
) : Command {

    companion object {
        private const val SITE_SETTINGS_URL = "https://%s/api/account/%s/configuration/setting/accountproperties?v=3.0"
    }

    override fun execute() {
        // The host fills the first placeholder and the brand id the second.
        val request = HttpGetRequest(String.format(SITE_SETTINGS_URL, domain, brandId), LPTraceType.ACCDN_SETTINGS_REQ)
        request.setCertificatePinningKeys(certificates)
        request.setCallback(callback)
        HttpHandler.execute(request)
    }
}
