/*
 * Pairs a parsed JSON Web Key with its key identifier string.
 */
package com.evdedex.infra.model

import com.nimbusds.jose.jwk.JWK

data class JWKInfo(val jwk: JWK,
                   val kId: String)
