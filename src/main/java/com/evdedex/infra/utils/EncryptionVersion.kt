package com.evdedex.infra.utils

/**
 * How a stored value is encrypted. Rows keep the ordinal (encryptVer), so the order stays.
 */
enum class EncryptionVersion {
    NONE, VERSION_1;

    companion object {
        @JvmStatic
        fun fromInt(value: Int): EncryptionVersion = values().getOrElse(value) { NONE }
    }
}
