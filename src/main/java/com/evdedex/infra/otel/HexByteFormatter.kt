/*
 * Formats one byte as two lowercase hex digits; -1 gives ff.
 */
package com.evdedex.infra.otel

internal object HexByteFormatter : Function1<Byte, CharSequence> {
    override fun invoke(it: Byte): CharSequence {
        return String.format("%02x", it)
    }
}
