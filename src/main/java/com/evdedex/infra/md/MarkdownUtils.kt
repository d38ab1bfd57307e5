/*
 * Rewrites link markup of the form #md#[text](link)#/md# into HTML anchors, one function adding a
 * font color and one plain; text and link may not contain "#md" or "#/md". Both scan the receiver
 * with the same regex and splice each anchor into a working copy.
 */
@file:JvmName("MarkdownUtils")

package com.evdedex.infra.md

import java.util.regex.Matcher
import java.util.regex.Pattern

private const val MARKDOWN_REGEX = "#md#\\[(?<text>(?:(?!#/?md).)+)\\]\\((?<link>(?:(?!#/?md).)+)\\)#/md#"
private const val HTML_LINK_FORMAT = "<font color=\"%s\"><a href=\"%s\">%s</a></font>"
private const val HTML_LINK_FORMAT_NO_COLOR = "<a href=\"%s\">%s</a>"

fun String.convertMarkdownToHTML(color: Int) : String {
    val regex: Pattern = Pattern.compile(MARKDOWN_REGEX)
    val matcher: Matcher = regex.matcher(this)
    var str = this
    // Masking drops the alpha byte, so 0xFF336699 becomes "#336699".
    val hexColor = String.format("#%06X", 0xFFFFFF and color).toString()
    while (matcher.find()) {
        val linkName = matcher.group(1)
        val link = matcher.group(2)
        val linkSpan = String.format(HTML_LINK_FORMAT, hexColor, link, linkName)

        val mStr = matcher.group(0)
        // This replacement is literal, not a regex, and hits the first remaining occurrence; the
        // matcher keeps scanning the unchanged receiver, so its positions stay valid.
        str = str.replaceFirst(mStr, linkSpan, false)
    }
    return str
}

fun String.markdownToHtml() : String {
    val regex: Pattern = Pattern.compile(MARKDOWN_REGEX)
    val matcher: Matcher = regex.matcher(this)
    var str = this
    while (matcher.find()) {
        val linkName = matcher.group(1)
        val link = matcher.group(2)
        val linkSpan = String.format(HTML_LINK_FORMAT_NO_COLOR, link, linkName)

        val mStr = matcher.group(0)
        str = str.replaceFirst(mStr, linkSpan, false)
    }
    return str
}
