package com.evdedex.infra.utils

/**
 * Whether the character at index may border a phone number link: the text's edges (index -1 or
 * length) or any character that can't continue a number.
 */
fun CharSequence.phoneHasCorrectCharAtIndex(index: Int): Boolean {
    if (index < 0 || index >= length) return true
    val char = this[index]
    return !char.isLetterOrDigit() && char != '+' && char != '-' && char != '/'
}

/**
 * Whether the character at index may border a URL link: the text's edges (index -1 or length) or
 * any character that can't continue an address.
 */
fun CharSequence.urlHasCorrectCharAtIndex(index: Int): Boolean {
    if (index < 0 || index >= length) return true
    val char = this[index]
    return !char.isLetterOrDigit() && char !in "-_~/@%+=&#"
}
