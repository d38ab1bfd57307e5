/*
 * Produces PKCE parameters through a chain of asynchronous callbacks. execute() asks CSDS for the
 * brand's service domain map and takes its "idp" entry. It then runs a JWKSRequest against that
 * domain and passes the returned key id and key to PKCEUtils.generatePKCEParams. Each branch
 * reports to the supplied PKCEParamsCallBack, and every failure names the stage that failed:
 * CSDS_DOMAIN for lookup problems, LP_JWKS for key retrieval and GENERATE_JWE for generation
 * errors.
 */
package com.evdedex.messaging.network.http

import android.content.Context
import com.evdedex.infra.Command
import com.evdedex.infra.ICallback
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.callbacks.PKCEParamsCallBack
import com.evdedex.infra.errors.ErrorCode
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.messaging.R
import com.evdedex.infra.model.JWKInfo
import com.evdedex.infra.model.errors.PkceGenerateError
import com.evdedex.infra.model.types.PkceGenerateFailureReason
import com.evdedex.infra.network.http.requests.CSDSRequest
import com.evdedex.infra.network.http.requests.JWKSRequest
import com.evdedex.infra.utils.PKCEUtils

/**
 * This task generates the encrypted code verifier & challenge necessary for authenticating with LP IDP subscription.
 * It does so by following these steps:
 *      1. Retrieve the getJsonCryptoToken ('idp' service) domain from the CSDS server
 *      2. Retrieve the public key from the IDP server, in order to encrypt the code verifier
 *          using the JWKS protocol
 *      3. Generate the code verifier + challenge parameters
 */
class GeneratePKCEParamsRequest(
    val context: Context,
    val brandId: String,
    val lpAuthenticationParams: LPAuthenticationParams?,
    val callback: PKCEParamsCallBack
) : Command {

    /**
     * Brand ids starting with "qa" or "le" select the csds_qa_url resource and any other id
     * selects csds_url. For example, "qa123" picks the QA url, while "QA123" does not, because the
     * prefix check is case-sensitive. The value is read once, at construction.
     */
    private var csdsDomain: String? = if (brandId.startsWith("qa") || brandId.startsWith("le")) context.resources.getString(R.string.csds_qa_url) else context.resources.getString(R.string.csds_url)

    companion object {
        private const val TAG = "GeneratePKCEParamsRequest"
        // Serves both as the service name sent to CSDS and as the key read from its reply, so the
        // two must stay equal.
        private const val LP_IDP_SERVICE_NAME = "idp"
    }

    /**
     * Returns right after starting the CSDS request, and results arrive only through the callback.
     * Nothing here is modified, so calling execute again repeats the whole chain.
     */
    override fun execute() {
        CSDSRequest(
            csdsDomain,
            brandId,
            LP_IDP_SERVICE_NAME,
            lpAuthenticationParams?.certificatePinningKeys,
            object : ICallback<HashMap<String, String>, Exception> {
                // A null map and an empty map both fall to the else branch and are reported as
                // CSDS_DOMAIN failures.
                override fun onSuccess(serviceDomainMapping: HashMap<String, String>?) {
                    if (!serviceDomainMapping.isNullOrEmpty()) {
                        LPLog.i(TAG, serviceDomainMapping.toString())
                        // A map with no "idp" key, or a null value for it, skips the JWK step and
                        // reaches the elvis branch, which also reports CSDS_DOMAIN.
                        serviceDomainMapping[LP_IDP_SERVICE_NAME]?.let { lpIdpDomain ->
                            // STEP 2: Get JWK getJsonCryptoToken value
                            JWKSRequest(
                                lpIdpDomain,
                                object : ICallback<JWKInfo, Exception> {
                                    override fun onSuccess(jwkInfo: JWKInfo?) {
                                        // A successful JWKS reply that carries no JWKInfo is
                                        // reported as an LP_JWKS failure rather than passed on.
                                        if (jwkInfo != null) {
                                            // The try also wraps onPKCEGenerateSuccess itself. An
                                            // exception thrown inside the caller's success handler
                                            // is therefore reported back as a GENERATE_JWE failure
                                            // after the success call.
                                            try {
                                                // STEP 3: Use JWK to generate PKCE parameters
                                                callback.onPKCEGenerateSuccess(
                                                    PKCEUtils.generatePKCEParams(
                                                        jwkInfo.kId,
                                                        jwkInfo.jwk
                                                    )
                                                )
                                            } catch (e: Exception) {
                                                // The caught exception is wrapped unchanged, so the
                                                // caller can tell generation errors apart from
                                                // network ones.
                                                callback.onPKCEGenerateFailed(
                                                    PkceGenerateError(
                                                        PkceGenerateFailureReason.GENERATE_JWE,
                                                        e
                                                    )
                                                )
                                            }
                                        } else {
                                            callback.onPKCEGenerateFailed(
                                                PkceGenerateError(
                                                    PkceGenerateFailureReason.LP_JWKS,
                                                    Exception("Failed to get JWK - null value")
                                                )
                                            )
                                        }
                                    }

                                    override fun onError(exception: Exception?) {
                                        LPLog.e(
                                            TAG,
                                            ErrorCode.ERR_0000016C,
                                            "JWKSRequest onError: ",
                                            exception
                                        )
                                        // The exception may be null, and it is forwarded as
                                        // received inside the error.
                                        callback.onPKCEGenerateFailed(
                                            PkceGenerateError(
                                                PkceGenerateFailureReason.LP_JWKS,
                                                exception
                                            )
                                        )
                                    }
                                }
                            ).execute()
                        } ?: callback.onPKCEGenerateFailed(
                            PkceGenerateError(PkceGenerateFailureReason.CSDS_DOMAIN, Exception("No idp domain in CSDS"))
                        )
                    } else {
                        LPLog.e(
                            TAG,
                            ErrorCode.ERR_0000016C,
                            "CSDSRequest: Received empty CSDS domain map"
                        )
                        callback.onPKCEGenerateFailed(
                            PkceGenerateError(
                                PkceGenerateFailureReason.CSDS_DOMAIN,
                                Exception("Failed to get CSDS domain")
                            )
                        )
                    }
                }

                // A failed CSDS lookup is reported with the same CSDS_DOMAIN reason as an empty
                // map or a missing idp entry. Callers can only tell these cases apart by the
                // wrapped exception.
                override fun onError(exception: Exception?) {
                    LPLog.e(TAG, ErrorCode.ERR_0000016C, "CSDSRequest onError: ", exception)
                    callback.onPKCEGenerateFailed(
                        PkceGenerateError(
                            PkceGenerateFailureReason.CSDS_DOMAIN,
                            exception
                        )
                    )
                }
            }
        ).execute()
    }
}
