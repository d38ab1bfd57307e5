package com.evdedex.infra.utils

import com.evdedex.infra.model.PKCEParams
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.RSAEncrypter
import com.nimbusds.jose.jwk.JWK
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * PKCE for the code flow: a random code verifier, its S256 challenge, and the verifier encrypted as
 * a JWE for the IDP's key, so that only the IDP can read it.
 */
object PKCEUtils {

    private const val VERIFIER_BYTES = 32

    @JvmStatic
    fun generatePKCEParams(kId: String, jwk: JWK): PKCEParams {
        val random = ByteArray(VERIFIER_BYTES).also { SecureRandom().nextBytes(it) }
        val codeVerifier = base64Url(random)
        val codeChallenge = base64Url(MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII)))
        val jwe = JWEObject(
            JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM).keyID(kId).build(),
            Payload(codeVerifier)
        )
        jwe.encrypt(RSAEncrypter(jwk.toRSAKey()))
        return PKCEParams(jwe.serialize(), codeChallenge)
    }

    private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
