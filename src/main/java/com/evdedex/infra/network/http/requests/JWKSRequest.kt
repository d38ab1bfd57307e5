/*
 * Fetches the JSON Web Key Set published at a domain's well-known path and reports the set's first
 * key together with its key id. execute() returns at once, and the download runs on
 * ThreadPoolExecutor inside a telemetry span. The callback is invoked on that worker thread with
 * an error, with null, or with a JWKInfo.
 */
package com.evdedex.infra.network.http.requests

import com.evdedex.infra.Command
import com.evdedex.infra.ICallback
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.model.JWKInfo
import com.evdedex.infra.otel.LPTelemetryAttributeKey
import com.evdedex.infra.otel.LPTelemetryManager
import com.evdedex.infra.otel.LPTraceSpan
import com.evdedex.infra.otel.LPTraceType
import com.evdedex.infra.otel.models.OtlpAttribute
import com.evdedex.infra.otel.models.OtlpValueData
import com.evdedex.infra.utils.ThreadPoolExecutor
import com.nimbusds.jose.jwk.JWKSet
import java.net.URL

internal class JWKSRequest(val domain: String, val callback: ICallback<JWKInfo, Exception>): Command {

    companion object{
        private const val TAG = "JWKSRequest"
        private const val LP_JWKS_URL = "https://%s/.well-known/jwks"
        /**
         * The connect and read timeouts are in milliseconds, and sizeLimit caps the downloaded set
         * in bytes, which is how JWKSet.load takes them.
         */
        private const val connectTimeout = 30000
        private const val readTimeout = 30000
        private const val sizeLimit = 300000
    }

    override fun execute() {

        ThreadPoolExecutor.execute(Runnable {
            val jwksUrl =  String.format(LP_JWKS_URL, domain)
            var jwkSet: JWKSet? = null
            val attributesList = ArrayList<OtlpAttribute>()
            attributesList.add(OtlpAttribute(LPTelemetryAttributeKey.URL_FULL.value, OtlpValueData.StringValue(jwksUrl)))
            attributesList.add(OtlpAttribute(LPTelemetryAttributeKey.METHOD.value, OtlpValueData.StringValue("GET")))

            // The span records the full URL and the GET method, and every path below either
            // cancels it or ends it before calling the callback.
            val span: LPTraceSpan? = LPTelemetryManager.begin(
                LPTraceType.GET_JWKS_KEY_REQ,
                attributesList
            )

            try {
                jwkSet = JWKSet.load(URL(jwksUrl), connectTimeout, readTimeout, sizeLimit)    //Load the JKU to download the public key of the JWT issuer.
            }catch (ex: Exception){
                LPLog.d(TAG, "Failed to load jwkSet from: $jwksUrl")
                span?.cancel()
                callback.onError(ex)
                return@Runnable
            }

            // An empty set is not treated as an error: the span is cancelled and onSuccess
            // receives null.
            if (jwkSet == null || jwkSet.size() <= 0){
                LPLog.d(TAG, "jwkSet is blank")
                span?.cancel()
                callback.onSuccess(null)
                return@Runnable
            }

            // Only the first key in the set is used. If it has no id, or no key matches that id,
            // onSuccess receives null rather than an error.
            val kId: String? = jwkSet.keys?.get(0)?.keyID               //Get the standard "kid" header field from the first key in the set.
            val jwk = jwkSet.getKeyByKeyId(kId)
            span?.end()
            if (kId != null && jwk != null) {
                callback.onSuccess(JWKInfo(jwk, kId))
            }else{
                callback.onSuccess(null)
            }
        })
    }

}
