/*
 * Converts QuickReplyStyle to and from JSONObject using CSS-like keys. Reading fills missing
 * booleans with false and missing strings with the empty default of optString. Writing always
 * stores bold and italic but leaves out empty colors and a null radius, through putIfNotNull
 * overloads that return the same object for chaining.
 */
package com.evdedex.infra.model

import org.json.JSONObject

private const val KEY_BOLD = "bold"
private const val KEY_ITALIC = "italic"
private const val KEY_TEXT_COLOR = "color"
private const val KEY_BACKGROUND_COLOR = "background-color"
private const val KEY_BORDER_COLOR = "border-color"
private const val KEY_BORDER_RADIUS = "border-radius"
/**
 * This default for optInt sits below any valid radius.
 */
private const val NO_VALUE = -1

fun JSONObject.deserializeStyleFromJson(): QuickReplyStyle = QuickReplyStyle(
    bold = optBoolean(KEY_BOLD, false),
    italic = optBoolean(KEY_ITALIC, false),
    textColor = optString(KEY_TEXT_COLOR),
    borderColor = optString(KEY_BORDER_COLOR),
    // A missing or negative radius means no radius
    borderRadius = optInt(KEY_BORDER_RADIUS, NO_VALUE).let { if (it < 0) null else it },
    backgroundColor = optString(KEY_BACKGROUND_COLOR)
)

fun QuickReplyStyle.serializeToJson() = JSONObject()
    .put(KEY_BOLD, bold)
    .put(KEY_ITALIC, italic)
    .putIfNotNull(KEY_TEXT_COLOR, textColor?.takeIf { it.isNotEmpty() })
    .putIfNotNull(KEY_BACKGROUND_COLOR, backgroundColor?.takeIf { it.isNotEmpty() })
    .putIfNotNull(KEY_BORDER_COLOR, borderColor?.takeIf { it.isNotEmpty() })
    .putIfNotNull(KEY_BORDER_RADIUS, borderRadius)

/**
 * Returns the receiver whether or not it adds the key, so calls can chain.
 */
private fun JSONObject.putIfNotNull(key: String, string: String?) = string?.let {
    put(key, string)
} ?: this

private fun JSONObject.putIfNotNull(key: String, int: Int?) = int?.let {
    put(key, int)
} ?: this
