/*
 * Enumerates the three reasons a PKCE generation can fail.
 */
package com.evdedex.infra.model.types

enum class PkceGenerateFailureReason {
    CSDS_DOMAIN, LP_JWKS, GENERATE_JWE
}
