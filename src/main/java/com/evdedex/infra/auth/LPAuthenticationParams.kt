package com.evdedex.infra.auth

/**
 * What the host app hands in to authenticate its consumer: the flow (authType) and its inputs.
 */
class LPAuthenticationParams(authType: LPAuthenticationType?) {

    var authType: LPAuthenticationType = authType ?: LPAuthenticationType.SIGN_UP

    /** The code of the code flow. */
    var authKey: String? = null

    /** The host app's JWT of the implicit flow. */
    var hostAppJWT: String? = null

    var hostAppRedirectUri: String? = null

    /** The PKCE code verifier of the code flow, when the code was issued for a challenge. */
    var codeVerifier: String? = null

    private val pinningKeys = ArrayList<String>()

    /** Entries of the form "domain;pin". */
    val certificatePinningKeys: List<String>
        get() = pinningKeys

    fun addCertificatePinningKey(domain: String, pin: String) {
        pinningKeys.add("$domain;$pin")
    }
}
