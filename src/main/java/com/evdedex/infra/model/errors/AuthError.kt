/*
 * Reports an authentication failure with an optional reason, exception and status code; toString
 * puts each one on its own line.
 */
package com.evdedex.infra.model.errors

import com.evdedex.infra.model.types.AuthFailureReason

class AuthError(val failureReason: AuthFailureReason?,
        val exception: Exception?,
    val statusCode : Int?)  {

    override fun toString(): String {
        return "\nfailureReason: $failureReason, " +
                "\nexception: $exception, " +
                "\nstatusCode: $statusCode"
    }
}
