package com.evdedex.infra.model

import com.evdedex.infra.auth.LPAuthenticationParams

data class Consumer(
    val lpAuthenticationParams: LPAuthenticationParams?,
    val brandId: String?,
    val consumerId: String?,
    val originalConsumerId: String?,
    val lpToken: String?
) {
    override fun equals(other: Any?): Boolean {
        if (other !is Consumer) {
            return false
        }

        return consumerId == other.consumerId
    }

    // Equal consumers share a hash code, as sets and maps need.
    override fun hashCode(): Int = consumerId.hashCode()
}
