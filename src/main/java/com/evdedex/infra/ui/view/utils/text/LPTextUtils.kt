/*
 * Turns chat message text into display text: markdown, then HTML styling, then links for phone
 * numbers, URLs and emails, plus helpers that swap URLSpans for LPUrlSpan and read those links
 * back. Before conversion, newlines become the marker character and are turned back afterwards.
 * Both span helpers build a new SpannableString, copy the old spans onto it at the same offsets
 * and strip them from the source. That copy by offset stays valid only because every text
 * replacement keeps the length unchanged.
 */
@file:JvmName("LPTextUtils")

package com.evdedex.infra.ui.view.utils.text

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.URLSpan
import android.util.Patterns
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.text.util.LinkifyCompat
import com.evdedex.infra.html.HtmlUtils
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.md.convertMarkdownToHTML
import com.evdedex.infra.md.markdownToHtml
import com.evdedex.infra.ui.R
import com.evdedex.infra.ui.view.utils.text.linkify.DefaultTransformFilter
import com.evdedex.infra.ui.view.utils.text.linkify.PhoneMatchFilter
import com.evdedex.infra.ui.view.utils.text.linkify.UrlMatchFilter
import androidx.core.util.PatternsCompat
import java.util.regex.Pattern

private const val TAG = "LPTextUtils"

private val PHONE_MATCH_FILTER = PhoneMatchFilter()
private val URL_MATCH_FILTER = UrlMatchFilter()

private val DEFAULT_TRANSFORM_FILTER = DefaultTransformFilter()
/**
 * Schemes that LinkifyCompat puts in front of matched text to form each link's URL.
 */
private const val SCHEME_TELEPHONE = "tel:"
private const val SCHEME_EMAIL = "mailto:"
private const val SCHEME_HTTP = "http://"
private const val SCHEME_HTTPS = "https://"
/**
 * Each newline is swapped for this single character before conversion, and the character is turned
 * back into a newline afterwards.
 */
// Stands for a line break while the text goes through HTML. A noncharacter: HTML keeps it, and no
// link pattern takes it in, so a link at the end of a line stops there.
private const val CHAR_CUSTOM_ENDLINE = "\uFDD0"

/**
 * Internal extension.
 *
 * Linkify text with phone numbers, urls and email addresses.
 * Also replaces markdown links with html format.
 */
internal fun Context.linkifyText(
    text: String,
    @ColorInt markdownLinkColor: Int
) = runCatching {
    // Blank input skips conversion and comes back as an unstyled SpannableString.
    if (text.isBlank()) return@runCatching SpannableString(text)

    val withMarkdown = HtmlUtils.convertHtmlToStyledString(
        text.replace("\n", CHAR_CUSTOM_ENDLINE).convertMarkdownToHTML(markdownLinkColor)
    )

    // The passes run in a fixed order (phones, then URLs, then emails), and each keeps the spans
    // added before it.
    withMarkdown
        .withRestoredSpans { linkifyPhoneNumbers(this) }
        .withRestoredSpans { linkifyUrls(this) }
        .withRestoredSpans { linkifyEmails(this) }
        .changeString {
            // Each replacement swaps text for text of the same length, so span offsets stay valid,
            // e.g. "a" + CHAR_CUSTOM_ENDLINE + "\nb" (4 chars) becomes "a \nb" (4 chars).
            replace("\n\n", " \n")
                .replace("$CHAR_CUSTOM_ENDLINE\n", " \n")
                .replace(CHAR_CUSTOM_ENDLINE, "\n")
                .let { result ->
                    // A trailing line break is replaced with a space
                    if (result.endsWith('\n')) result.substring(0, result.lastIndex) + " " else result
                }
        }

}.onFailure {
    // Any exception in conversion or linkifying is only logged, and the original text comes back
    // with no spans.
    LPLog.d(TAG, "Failed to parse content", it)
}.getOrElse {
    SpannableString(text)
}

/**
 * Swaps each attached URLSpan for an LPUrlSpan with the same URL and range. When several spans
 * cover the same start and end, all are removed but only the first is replaced, e.g. two spans on
 * 0..10 leave one LPUrlSpan.
 */
internal fun SpannableString.replaceUriSpans(listener: OnLinkClickListener): SpannableString {
    val urlSpans = getSpans(0, length, URLSpan::class.java)
    val spanSet = mutableSetOf<Pair<Int, Int>>()

    urlSpans?.forEach { span ->
        val start = getSpanStart(span)
        val end = getSpanEnd(span)
        // getSpanStart and getSpanEnd return -1 for a span that is not attached, and such spans
        // are skipped.
        if (start != -1 && end != -1) {
            removeSpan(span)
            if (!spanSet.contains(Pair(start, end))) {
                setSpan(LPUrlSpan(span.url, listener), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spanSet.add(Pair(start, end))
            }
        }
    }
    return this
}

internal fun Spanned.customUrls(): List<String> {
    val urlSpans = getSpans(0, length, LPUrlSpan::class.java)
    return urlSpans.map { it.url }
}

internal fun Spanned.containsCustomUrls(): Boolean {
    val urlSpans = getSpans(0, length, LPUrlSpan::class.java)
    return !urlSpans.isNullOrEmpty()
}

/**
 * Yields an empty list when the view's text is not a Spanned.
 */
internal fun TextView.customUrls(): List<String> =
    (text as? Spanned)?.customUrls() ?: listOf()

internal fun TextView.containsCustomUrls(): Boolean {
    return (text as? Spanned)?.containsCustomUrls() ?: false
}

/**
 * Works like linkifyText but returns a plain String with no spans or links. On blank input or on
 * failure it returns the receiver unchanged.
 */
internal fun String.asFormattedMessage(): String = runCatching {
    if (isBlank()) return this

    HtmlUtils.convertHtmlToStyledString(
        replace("\n", CHAR_CUSTOM_ENDLINE).markdownToHtml()
    )
        .toString()
        .replace("\n\n", " \n")
        .replace("$CHAR_CUSTOM_ENDLINE\n", " \n")
        .replace(CHAR_CUSTOM_ENDLINE, "\n")
        .let { result ->
            // A trailing line break is replaced with a space
            if (result.endsWith('\n')) result.substring(0, result.lastIndex) + " " else result
        }

}.onFailure {
    LPLog.d(TAG, "Failed to parse content", it)
}.getOrElse {
    this
}

private fun Context.linkifyPhoneNumbers(spannableString: SpannableString): Boolean {
    val customPhoneRegex = getString(R.string.lp_bubble_phone_links_regex)
    // An empty string resource selects the platform phone pattern with PHONE_MATCH_FILTER. A
    // custom regex runs with no match filter.
    val (phonePattern, matchFilter) = if (customPhoneRegex.isNotEmpty()) {
        Pattern.compile(customPhoneRegex) to null
    } else {
        Patterns.PHONE to PHONE_MATCH_FILTER
    }

    return LinkifyCompat.addLinks(
        spannableString, phonePattern, SCHEME_TELEPHONE,
        matchFilter, DEFAULT_TRANSFORM_FILTER
    )
}

private fun Context.linkifyUrls(spannableString: SpannableString): Boolean {
    val customUrlRegex = getString(R.string.lp_bubble_url_links_regex)

    return if (customUrlRegex.isNotEmpty()) {
        LinkifyCompat.addLinks(
            spannableString,
            Pattern.compile(customUrlRegex),
            null,
            URL_MATCH_FILTER,
            DEFAULT_TRANSFORM_FILTER
        )
    } else {
        LinkifyCompat.addLinks(
            spannableString,
            PatternsCompat.AUTOLINK_WEB_URL,
            SCHEME_HTTP,
            arrayOf(SCHEME_HTTPS),
            URL_MATCH_FILTER,
            DEFAULT_TRANSFORM_FILTER
        )
    }
}

private fun Context.linkifyEmails(spannableString: SpannableString): Boolean {
    val customEmailRegex = getString(R.string.lp_bubble_email_links_regex)
    val emailPattern =
        if (customEmailRegex.isNotEmpty()) Pattern.compile(customEmailRegex) else Patterns.EMAIL_ADDRESS

    return LinkifyCompat.addLinks(
        spannableString, emailPattern, SCHEME_EMAIL,
        null, DEFAULT_TRANSFORM_FILTER
    )
}

/**
 * Runs block on a copy, puts the receiver's earlier spans back onto the copy at the same offsets
 * and clears the receiver. The result of block is ignored.
 */
private inline fun SpannableString.withRestoredSpans(block: SpannableString.() -> Unit): SpannableString {
    val currentSpans = getSpans(0, length, Any::class.java).asSequence()

    val copyString = SpannableString(this)
        .apply(block)

    currentSpans.filterNotNull().forEach { span ->
        copyString.setSpan(span, getSpanStart(span), getSpanEnd(span), 0)
    }

    getSpans(0, length, Any::class.java).forEach { removeSpan(it) }

    return copyString
}

/**
 * Offsets are reused as they are, so block must return a string of the same length.
 */
private inline fun SpannableString.changeString(block: String.() -> String): SpannableString {
    val currentSpans = getSpans(0, length, Any::class.java).asSequence()

    val result = toString().block()
    val copyString = SpannableString(result)

    currentSpans.filterNotNull().forEach { span ->
        copyString.setSpan(span, getSpanStart(span), getSpanEnd(span), 0)
    }

    getSpans(0, length, Any::class.java).forEach { removeSpan(it) }

    return copyString
}
