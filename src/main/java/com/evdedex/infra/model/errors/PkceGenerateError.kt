/*
 * Pairs a required PKCE generation failure reason with an optional exception.
 */
package com.evdedex.infra.model.errors

import com.evdedex.infra.model.types.PkceGenerateFailureReason

data class PkceGenerateError(val failureReason: PkceGenerateFailureReason,
                             val exception: Exception?)
