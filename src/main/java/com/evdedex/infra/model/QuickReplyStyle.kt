/*
 * Holds quick-reply styling (bold and italic flags, three colors stored as hex strings, and an
 * optional border radius) and passes it between Android components as a Parcelable. The Parcel
 * constructor must read the fields in exactly the order writeToParcel writes them, so both must
 * change together.
 */
package com.evdedex.infra.model

import android.os.Parcel
import android.os.Parcelable

data class QuickReplyStyle(
    val bold: Boolean,
    val italic: Boolean,
    val textColor: String?,
    val borderColor: String?,
    val borderRadius: Int?,
    val backgroundColor: String?
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<QuickReplyStyle> {

        override fun createFromParcel(parcel: Parcel): QuickReplyStyle {
            return QuickReplyStyle(parcel)
        }

        override fun newArray(size: Int): Array<QuickReplyStyle?> {
            return arrayOfNulls(size)
        }

        /**
         * Pads to at least six uppercase hex digits, so 0x00FF00 becomes "#00FF00"; a negative int
         * such as -1 prints its full two's-complement form, "#FFFFFFFF".
         */
        private const val HEX_FORMATTER = "#%06X"
    }

    // A negative border radius in the parcel stands for a missing value
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt().takeUnless { it < 0 },
        parcel.readString()
    )

    /**
     * Lets callers pass colors as ints: each non-null one is formatted with HEX_FORMATTER, and
     * nulls stay null.
     */
    constructor(
        bold: Boolean = false,
        italic: Boolean = false,
        textColor: Int? = null,
        borderColor: Int? = null,
        borderRadius: Int? = null,
        backgroundColor: Int? = null
    ) : this(
        bold,
        italic,
        textColor?.let { String.format(HEX_FORMATTER, it) },
        borderColor?.let { String.format(HEX_FORMATTER, it) },
        borderRadius,
        backgroundColor?.let { String.format(HEX_FORMATTER, it) }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
        // Each flag takes one byte, and the reader treats any nonzero byte as true.
        writeByte(if (bold) 1 else 0)
        writeByte(if (italic) 1 else 0)
        writeString(textColor)
        writeString(borderColor)
        // A null radius is written as -1, and any negative radius written here is read back as
        // null.
        writeInt(borderRadius ?: -1)
        writeString(backgroundColor)
    }

    override fun describeContents() = 0

}
