/*
 * Holds a PKCE code verifier and challenge, with S256 as the default method; toString prints each
 * field on its own line.
 */
package com.evdedex.infra.model

data class PKCEParams(
    val codeVerifier: String,
    val codeChallenge: String,
    val codeChallengeMethod: String = "S256")
{
    override fun toString(): String = buildString {
        append("codeVerifier: ")
        append(codeVerifier)
        append(" \n")
        append("codeChallenge: ")
        append(codeChallenge)
        append(" \n")
        append("codeChallengeMethod: ")
        append(codeChallengeMethod)
    }
}
