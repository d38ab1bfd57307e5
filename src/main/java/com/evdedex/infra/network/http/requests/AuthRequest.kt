package com.evdedex.infra.network.http.requests

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.evdedex.infra.ICallback
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.auth.LPAuthenticationType
import com.evdedex.infra.callbacks.AuthCallBack
import com.evdedex.infra.errors.ErrorCode
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.model.Consumer
import com.evdedex.infra.model.errors.AuthError
import com.evdedex.infra.model.types.AuthFailureReason
import com.evdedex.infra.network.http.HttpException
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.body.HttpRequestBody
import com.evdedex.infra.network.http.body.LPJSONObjectBody
import com.evdedex.infra.network.http.request.HttpPostRequest
import com.evdedex.infra.otel.LPTraceType
import com.evdedex.infra.preferences.AuthPreferences
import com.evdedex.infra.utils.TokenUtils
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONObject

/**
 * Object block responsible to communicate with each of the IDP authentication types
 *
 */
class AuthRequest(private val applicationContext: Context,
                  private val brandId: String,
                  private val idpDomain: String?,
                  private val lpAuthenticationParams: LPAuthenticationParams?,
                  private val hostVersion: String?,
                  private val certificates: List<String>?,
                  private val unAuthConnectorId: String?,
                  private val authConnectorId: String?,
                  internal val performStepUp: Boolean,
                  private val authCallBack: AuthCallBack?) {

    private var shouldCancelAuth = false

    // The reason for having this class state was to support anonymous request as unauth consumer in case of missing unauth jwt.
    internal var isAnonymousRequest = false

    // Step-up helper flag. Used when stepping-up with expired lp_jwt.
    // Once true, this flag indicates we should get UN-AUTH token then use it to perform step up.
    internal var refreshUnAuthTokenForStepUp = false
    companion object {
        private const val TAG = "AuthRequest"
        private const val IDP_TOKEN_EXPIRED = 1012
        private const val IDP_REQUEST_TIMEOUT = 30000 // 30 secs
        private const val NETWORK_READ_TIMEOUT_ERROR_CODE = 598
        private const val NETWORK_CONNECT_TIMEOUT_ERROR_CODE = 599
        private const val UN_AUTHORIZED_ERROR_CODE = 401
        private const val USER_EXPIRED_ERROR = "2001"

        // Auth Body Keys
        private const val KEY_LP_JWT = "lp_jwt"
        private const val KEY_CODE = "code"
        private const val KEY_REDIRECT_URI = "redirect_uri"
        private const val KEY_ID_TOKEN = "id_token"
        private const val KEY_CODE_VERIFIER = "code_verifier"

        private const val SIGNUP = "signup"
        private const val AUTHENTICATE = "authenticate"
        private const val DEFAULT_REDIRECT_URI = "https://evdedex.net"

        // LPAuthUnAuth urls
        private const val IDP_SIGNUP_URL = "https://%s/api/account/%s/%s?v=1.0" //  1 - IDP Domain,  2 - Brand ID, 3 - Sign Up
        private const val IDP_AUTH_URL = "https://%s/api/account/%s/app/default/%s?v=2.0" //  1 - IDP Domain,  2 - Brand ID, 3 - Authenticate
        private const val IDP_ANONYMOUS_URL = "https://%s/api/account/%s/anonymous/authorize" //  1 - IDP Domain,  2 - Brand ID
        private const val IDP_UN_AUTH_URL = "https://%s/api/account/%s/app/%s/%s?v=3.0" //  1 - IDP Domain,  2 - Brand ID, 3 - Connector Id, 4 - Authenticate
    }

    fun authenticate() {

        // Missing params are treated as an un-authenticated consumer.
        val consumerAuthType = if (lpAuthenticationParams != null) lpAuthenticationParams.authType else LPAuthenticationType.UN_AUTH
        // Reset so that a cancel from an earlier attempt does not block this one.
        shouldCancelAuth = false

        when (consumerAuthType) {
            LPAuthenticationType.AUTH -> {
                if (performStepUp) {
                    // Prepare for step-up. Make sure we have an authToken

                    val authToken = getAuthToken()
                    // getAuthToken defaults to an empty string, so this check covers a token that
                    // was never stored.
                    if (authToken.isNullOrEmpty()) {
                        // This is a case were we do not have an authenticated token from IDP.
                        // Force refresh un-auth token first and then autenticate with host app jwt.
                        refreshUnAuthTokenOnFailure(Exception("Missing authentication token."))
                        return
                    }
                }
            }

            LPAuthenticationType.UN_AUTH -> {
                // Without a stored un-auth token the attempt starts at the anonymous endpoint; the
                // onSuccess handler then chains the connector request. A stored token goes
                // straight to the connector, so the consumer keeps its identity.
                isAnonymousRequest = getUnAuthToken().isNullOrEmpty()
            }

            LPAuthenticationType.SIGN_UP -> { }

            else -> {
                LPLog.e(TAG, ErrorCode.ERR_0000013B,"authenticate: Unknown authentication type found: " +  "$consumerAuthType.")
                sendErrorCallback(Exception("authenticate: Unknown authentication type found: " + "$consumerAuthType."), AuthFailureReason.AUTH_INVALID)
                return
            }
        }

        LPLog.i(TAG, "authenticate: Send request to authenticate. Consumer type: $consumerAuthType")

        val postRequest = getHttpPostRequest(consumerAuthType)

        sendGeneralRequest(postRequest)
    }

    /**
     * Building HTTP Post Request according to the given LPAuthenticationType (auth / unauth / sign up)
     * @param authenticationType Indicates the request type
     */
    internal fun getHttpPostRequest(authenticationType: LPAuthenticationType?): HttpPostRequest? {
        val idpRequestUrl: String? = generateIdpRequestUrl(authenticationType)

        val httpPostRequest = HttpPostRequest(idpRequestUrl, LPTraceType.AUTHENTICATION_AUTHED_FLOW)
        val requestBody: JSONObject? = getRequestBody(authenticationType, httpPostRequest)
        if (requestBody != null) {
            val body: HttpRequestBody = LPJSONObjectBody(requestBody)
            httpPostRequest.setBody(body)
        } else if (authenticationType == LPAuthenticationType.AUTH) {
            return null
        }

        httpPostRequest.setCallback(object : ICallback<String?, Exception?> {
            override fun onSuccess(idpResponse: String?) {
                LPLog.d(TAG, "onSuccess " +  LPLog.mask(idpResponse))
                // An empty response triggers neither handleSuccess nor an error callback.
                if (!TextUtils.isEmpty(idpResponse)) {
                    try {
                        val idpJson = JSONObject(idpResponse)
                        val jwt = when (authenticationType) {
                            // AUTH and UN_AUTH responses carry "token", sign-up carries "jwt". A
                            // missing key throws JSONException and is reported as CLIENT.
                            LPAuthenticationType.AUTH -> idpJson.getString("token")
                            LPAuthenticationType.UN_AUTH -> {

                                val unAuthToken = idpJson.getString("token")

                                // This branch is checked before the step-up branch, so in a
                                // step-up refresh the anonymous response is consumed first. The
                                // flag is cleared before building the follow-up request so that
                                // generateIdpRequestUrl picks the connector URL rather than the
                                // anonymous one.
                                if (isAnonymousRequest) {
                                    //This is a received response of anonymous authentication.
                                    isAnonymousRequest = false
                                    // Saving UnAuth token gotten from Anonymous response
                                    setUnAuthToken(unAuthToken)
                                    // Sending authenticate request with the UnAuth token gotten from Anonymous response
                                    val unAuthRequest = getHttpPostRequest(LPAuthenticationType.UN_AUTH)
                                    unAuthRequest?.let {
                                        sendGeneralRequest(it)
                                    }
                                    return
                                }

                                // The flag stays set while the AUTH request is out, so a second
                                // failure of it aborts the step-up instead of refreshing again;
                                // its success takes the AUTH branch above.
                                if (refreshUnAuthTokenForStepUp) {
                                    // Saving UnAuth token gotten from first UN-AUTH authentication response
                                    setAuthToken(unAuthToken)

                                    // Sending authenticate request with the UnAuth token gotten from an first Un-AUTH response
                                    val authRequest = getHttpPostRequest(LPAuthenticationType.AUTH)
                                    authRequest?.let {
                                        sendGeneralRequest(it)
                                    }
                                    return
                                }

                                unAuthToken
                            }
                            else -> idpJson.getString("jwt")
                        }
                        handleSuccess(jwt)
                    } catch (exception: Exception) {
                        // Clearing the flag keeps a later UN_AUTH request built here from using
                        // the anonymous URL.
                        LPLog.e(TAG, ErrorCode.ERR_0000013C ,"getHttpPostRequest: Failed to parse response: ", exception)
                        isAnonymousRequest = false
                        sendErrorCallback(Exception("getHttpPostRequest: Failed to parse response"), AuthFailureReason.CLIENT)
                    }
                }
            }

            override fun onError(exception: Exception?) {
                LPLog.d(TAG, "Error: idp url = " + httpPostRequest.url + ". Exception ", exception)
                if (exception != null && authenticationType == LPAuthenticationType.UN_AUTH) {
                    isAnonymousRequest = false
                    val errorMsg = exception.message
                    // Handling user expired case
                    if (!TextUtils.isEmpty(errorMsg) && errorMsg?.contains(USER_EXPIRED_ERROR) == true && !TextUtils.isEmpty(getUnAuthToken())) {
                        setUnAuthToken("")
                        sendErrorCallback(exception, AuthFailureReason.USER_EXPIRED)
                        return
                    }
                } else if (exception != null && authenticationType == LPAuthenticationType.AUTH && performStepUp ) {

                    // Step Up use case.
                    if (refreshUnAuthTokenForStepUp) {
                        // Previous Step Un-Auth token attempt is failed. abort Step up
                        LPLog.w(TAG, "Failed to refresh UnAuth token. Abort step up. ${exception}")
                        // After clearing the flag, control falls through to the generic error
                        // callback.
                        refreshUnAuthTokenForStepUp = false
                    } else {
                        // check if we need to refresh unauth token in case of expired JWT.

                        // For code flow: IDP token expired error is 401 + internal errpr code 1012
                        val responseCode =  (exception as? HttpException)?.code
                        val internalErrorCode = (exception as? HttpException)?.getInternalCode()
                        // Only a 401 together with internal code 1012 re-fetches the token. Any
                        // other failure reports an error with the reason derived in
                        // sendErrorCallback.
                        if (responseCode == UN_AUTHORIZED_ERROR_CODE && internalErrorCode == IDP_TOKEN_EXPIRED ) {
                            // Force Refresh auth token
                            refreshUnAuthTokenOnFailure(exception)
                            return
                        }
                    }
                }
                // A null reason lets sendErrorCallback derive one from the exception. A null
                // exception ends up as UNKNOWN.
                sendErrorCallback(exception,null)
            }
        })
        return httpPostRequest
    }

    /**
     * Constructing request body according to the given LPAuthenticationType
     * @param authenticationType Indicates the request type
     */
    private fun getRequestBody(authenticationType: LPAuthenticationType?, httpPostRequest: HttpPostRequest): JSONObject? {
        val requestBody = JSONObject()
        try {
            when (authenticationType) {
                LPAuthenticationType.AUTH -> {
                    // Default trace type for AUTH, overwritten below by step-up or PKCE.
                    httpPostRequest.setTraceType(LPTraceType.AUTHENTICATION_AUTHED_FLOW)

                    val authKey = lpAuthenticationParams?.authKey
                    val hostAppJWT = lpAuthenticationParams?.hostAppJWT
                    // authKey takes precedence over hostAppJWT when both are set.
                    if (!TextUtils.isEmpty(authKey)) { // Code AuthKey use case
                        // Authentication code flow
                        requestBody.put(KEY_CODE, authKey)

                        if (performStepUp) {
                            // Use case: perform step up for every open session
                            val lpIdToken = getAuthToken()
                            requestBody.put(KEY_LP_JWT, lpIdToken)
                            httpPostRequest.setTraceType(LPTraceType.AUTHENTICATION_STEP_UP_FLOW)
                        }

                        if (TextUtils.isEmpty(lpAuthenticationParams?.hostAppRedirectUri)) {
                            requestBody.put(KEY_REDIRECT_URI, DEFAULT_REDIRECT_URI)
                        } else {
                            requestBody.put(KEY_REDIRECT_URI, lpAuthenticationParams?.hostAppRedirectUri)
                        }

                        val codeVerifier = lpAuthenticationParams?.codeVerifier
                        if (!codeVerifier.isNullOrEmpty()) {
                            // Set after the step-up trace type, so a PKCE step-up is traced as
                            // CODE_PKCE_FLOW; the last setTraceType call wins.
                            requestBody.put(KEY_CODE_VERIFIER, lpAuthenticationParams?.codeVerifier)
                            httpPostRequest.setTraceType(LPTraceType.AUTHENTICATION_CODE_PKCE_FLOW)
                        }

                    } else if (!TextUtils.isEmpty(hostAppJWT)) {
                        // Authentication jwt flow
                        requestBody.put(KEY_ID_TOKEN, hostAppJWT)

                        if (performStepUp) {
                            val lpIdToken = getAuthToken()
                            requestBody.put(KEY_LP_JWT, lpIdToken)
                            httpPostRequest.setTraceType(LPTraceType.AUTHENTICATION_STEP_UP_FLOW)
                        }

                    } else { // No JWT/AuthKey -> cannot authenticate the user
                        // The caller returns null for AUTH and sendGeneralRequest ignores null, so
                        // this is the only callback for this failure.
                        sendErrorCallback(Exception("getRequestBody: Failed to authenticate. No JWT nor authKey was provided"), AuthFailureReason.AUTH_INVALID)
                        return null
                    }
                }
                LPAuthenticationType.UN_AUTH -> {
                    val tmpUnAuthToken = getUnAuthToken()
                    if (!TextUtils.isEmpty(tmpUnAuthToken)) {
                        requestBody.put(KEY_ID_TOKEN, tmpUnAuthToken)
                        httpPostRequest.setTraceType(LPTraceType.AUTHENTICATION_NON_AUTHED_FLOW)
                    } else {
                        // No stored token: the request still goes out without a body, which for
                        // the anonymous URL is the first call of the flow.
                        return null
                    }

                }
                else -> {
                    httpPostRequest.setTraceType(LPTraceType.AUTHENTICATION_SIGNUP_FLOW)
                    return null
                }
            }
        } catch (exception: Exception) {
            LPLog.e(TAG, ErrorCode.ERR_0000013D,"getRequestBody: Failed to build request body for request of type: $authenticationType. ", exception)
            sendErrorCallback(Exception("getRequestBody: Failed to build request body for request of type: $authenticationType"), AuthFailureReason.CLIENT)
            return null
        }
        return requestBody
    }

    /**
     * Generates a request URL by the authentication type (auth / unauth / sign up)
     */
    private fun generateIdpRequestUrl(authType: LPAuthenticationType?): String? {
        return try {
            when (authType) {
                LPAuthenticationType.AUTH -> {
                    // The v2.0 default-app URL is used only for a plain AUTH with no
                    // authConnectorId. Step-up always uses the connector URL, with authConnectorId
                    // in the third slot.
                    if (!(performStepUp) && authConnectorId == null)
                        String.format(IDP_AUTH_URL, idpDomain, brandId, AUTHENTICATE) // Regular Authenticated Consumer
                    else
                        String.format(IDP_UN_AUTH_URL, idpDomain, brandId, authConnectorId, AUTHENTICATE) // Step-up or authenticated with connector
                }
                LPAuthenticationType.UN_AUTH -> {
                    if (isAnonymousRequest) {
                        // Anonymous Un-Authenticated use case
                        String.format(IDP_ANONYMOUS_URL, idpDomain, brandId)
                    } else {
                        // Regular Un-Authenticated use case
                        String.format(IDP_UN_AUTH_URL, idpDomain, brandId, unAuthConnectorId, AUTHENTICATE)
                    }
                }
                else -> {
                    String.format(IDP_SIGNUP_URL, idpDomain, brandId, SIGNUP)
                }
            }
        } catch (error: Exception) {
            LPLog.e(TAG, ErrorCode.ERR_0000013E ,"generateIdpRequestUrl: Failed to generate IDP request URL. ", error)
            sendErrorCallback(Exception("generateIdpRequestUrl: Failed to generate IDP request URL. $error"), AuthFailureReason.CLIENT)
            null
        }
    }

    /**
     * Sending the idp request using HttpExecutor
     */
    internal fun sendGeneralRequest(httpPostRequest: HttpPostRequest?) {

        // Once cancelled, no further request is sent, including the follow-ups chained from
        // onSuccess.
        if (httpPostRequest != null && !shouldCancelAuth) {
            httpPostRequest.setCertificatePinningKeys(certificates)
            LPLog.d(TAG, "sendGeneralRequest: IDP request url : " + httpPostRequest.url)
            // Milliseconds, so 30000 is 30 seconds.
            httpPostRequest.setTimeout(IDP_REQUEST_TIMEOUT) //30 sec timeout
            addHeaders(httpPostRequest)
            HttpHandler.execute(httpPostRequest)
        }
    }

    /**
     * Inject headers to the given HttpPostRequest
     * @param httpPostRequest
     */
    private fun addHeaders(httpPostRequest: HttpPostRequest) {
        // Adding SDK related  headers
        httpPostRequest.addHeader("sdkVersion", hostVersion)
        httpPostRequest.addHeader("platform", "Android")
        httpPostRequest.addHeader("platformVer", Build.VERSION.SDK_INT.toString())
        httpPostRequest.addHeader("device", Build.MODEL)
        // A line break inside a header value would split the header line, so it is removed from
        // the brand ID.
        val appId = brandId.replace("\n", "")
        httpPostRequest.addHeader("applicationId", appId)
    }

    fun cancelAuth() {
        shouldCancelAuth = true
    }

    private fun handleSuccess(jwt: String?) {
        // Cancelling suppresses only the success callback; errors are still reported.
        if (!shouldCancelAuth) {
            val consumerId = TokenUtils.getConsumerUserId(jwt)
            val originalConsumerId = TokenUtils.getOriginalConsumerIdFromJWT(jwt)
            LPLog.d(TAG, "handleSuccess: Extracted consumerId: " + LPLog.mask(consumerId))
            authCallBack?.onAuthSuccess(Consumer(lpAuthenticationParams, brandId, consumerId, originalConsumerId, jwt))
        }
    }

    internal fun sendErrorCallback(exception: Exception?, authFailureReason: AuthFailureReason?) {

        LPLog.e(TAG, ErrorCode.ERR_0000013F, "sendErrorCallback: Sending error callback. (AuthFailureReason: $authFailureReason)", exception)

        try {
            var responseCode : Int? = null
            var internalErrorCode : Int? = null
            if (exception != null) {
                responseCode = (exception as? HttpException)?.code
                internalErrorCode = (exception as? HttpException)?.getInternalCode()
            }

            // An explicit reason always wins. Otherwise the checks run in order, so the exception
            // type is tested before the HTTP code and the code before the internal code.
            val reason = authFailureReason ?: when {
                exception is SSLPeerUnverifiedException -> AuthFailureReason.INVALID_CERTIFICATE
                exception is UnknownHostException -> AuthFailureReason.CLIENT
                responseCode == NETWORK_READ_TIMEOUT_ERROR_CODE -> AuthFailureReason.NETWORK
                responseCode == NETWORK_CONNECT_TIMEOUT_ERROR_CODE -> AuthFailureReason.NETWORK
                // 598 and 599 are matched above as NETWORK, so this range stops at 596. A 597
                // falls through to the internal-code check or UNKNOWN.
                responseCode in 500..596 -> AuthFailureReason.IDP_FAILURE
                internalErrorCode == IDP_TOKEN_EXPIRED -> AuthFailureReason.TOKEN_EXPIRED
                else -> AuthFailureReason.UNKNOWN
            }
            // responseCode is null for any exception that is not an HttpException.
            authCallBack?.onAuthFailed(AuthError(reason, exception, responseCode))
        } catch (error: Exception) {
            LPLog.e(TAG, ErrorCode.ERR_00000140 ,"sendErrorCallback: Failed to send error callback: ", error)
            // Reports UNKNOWN with the error thrown while classifying, not the original exception.
            authCallBack?.onAuthFailed(AuthError(AuthFailureReason.UNKNOWN, error, null))
        }
    }

    /**
     * Extracting internal error code out of the given IDP HttpException
     */
    internal fun HttpException.getInternalCode(): Int? {
        return try {
            // A null body throws on the non-null assertion, and a missing key makes optString
            // return an empty string, which fails toInt. Both are caught, so any body without a
            // numeric "internalErrorCode" yields null rather than an exception.
            JSONObject(this.body!!).optString("internalErrorCode").toInt()
        } catch (_: Throwable) {
            null
        }
    }

    internal fun refreshUnAuthTokenOnFailure(exception: Exception) {
        LPLog.w(TAG, "Refresh Un Auth token because: ${exception}")

        // missing connectorId - Abort Step up!
        if (unAuthConnectorId.isNullOrEmpty()) {
            LPLog.w(TAG, "Missing UnAuth connectorId. Abort Step-up")
            sendErrorCallback(exception, AuthFailureReason.STEP_UP_FAILURE)
            return
        }

        // refresh specific params
        refreshUnAuthTokenForStepUp = true
        // Setting both flags starts a three-request chain. First an anonymous UN_AUTH call; its
        // handler stores the token and sends a regular UN_AUTH call. That response hits the
        // step-up branch, which stores the token as the auth token and finally sends the AUTH
        // request.
        isAnonymousRequest = true

        // Force getting unAuth token
        sendGeneralRequest(getHttpPostRequest(LPAuthenticationType.UN_AUTH))
    }

    internal fun setUnAuthToken(unAuthToken: String?) {
        // A null token is ignored and leaves the stored value unchanged; an empty string is stored
        // as given.
        unAuthToken?.let { AuthPreferences.getInstance(applicationContext).setUnAuthToken(brandId, it) }
    }

    internal fun getUnAuthToken(): String? {
        return AuthPreferences.getInstance(applicationContext).getUnAuthToken(brandId, null)
    }

    internal fun setAuthToken(authToken: String?) {
        authToken?.let { AuthPreferences.getInstance(applicationContext).setAuthToken(brandId, it) }
    }

    private fun getAuthToken(): String? {
        // Defaults to an empty string, while getUnAuthToken defaults to null.
        return AuthPreferences.getInstance(applicationContext).getAuthToken(brandId, "")
    }

}
