/*
 * Declaration order sets comparison order, so NONE is lowest and VERBOSE highest.
 */
package com.evdedex.infra.log

enum class LogLevel(val apiName: String, val abbreviation: Char) {
    NONE("NONE", 'N'), ERROR("ERROR", 'E'), WARNING("WARN", 'W'), INFO("INFO", 'I'), DEBUG("DEBUG", 'D'), VERBOSE("VERBOSE", 'V')
}
