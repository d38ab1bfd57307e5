/*
 * Maps each authentication type to a stored integer and back, through a lookup table filled once
 * from every value.
 */
package com.evdedex.infra.auth

import android.util.SparseArray

enum class LPAuthenticationType(val storageVal: Int) {
    SIGN_UP(0),
    UN_AUTH(1),
    AUTH(2);

    companion object {
        private val storageValMap = SparseArray<LPAuthenticationType>(values().size)

        init {
            for (value in values()) {
                storageValMap.put(value.storageVal, value)
            }
        }

        /**
         * Returns null for unmatched integers, such as 3.
         */
        fun fromStorageVal(storageVal: Int): LPAuthenticationType? = storageValMap[storageVal]
    }
}
