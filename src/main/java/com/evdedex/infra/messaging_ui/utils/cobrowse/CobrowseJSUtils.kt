/*
 * Drives the cobrowse web page from native code by building JavaScript strings and running them in
 * a WebView. Small string extensions chain onto a getElementsByClassName query, so each public
 * call acts only on the first matching element: it clicks it, sets its opacity or reads its title.
 * Clicks and opacity changes are sent as javascript: URLs that return nothing, while the
 * microphone check uses evaluateJavascript to read a value back.
 */
@file:JvmName("CobrowseJSUtils")

package com.evdedex.infra.messaging_ui.utils.cobrowse

import android.webkit.WebView

private const val SCHEME_JAVASCRIPT = "javascript"
private const val ATTR_TITLE = "title"
private const val STATE_MUTED = "muted"

// CSS classes for Cobrowse utility buttons & containers
private const val CSS_CLASS_COBROWSE_FLIP_CAMERA_BUTTON = "cobrowse-flip-camera-button"
private const val CSS_CLASS_COBROWSE_VIDEO_BUTTON = "cobrowse-video-button"
private const val CSS_CLASS_COBROWSE_MUTE_VOICE_BUTTON = "cobrowse-mute-button"
/**
 * A space-separated value makes getElementsByClassName match only elements that carry both
 * classes.
 */
private const val CSS_CLASS_COBROWSE_BUTTONS_CONTAINER = "cobrowse-button-container cobrowse-button-container-consumer"
private const val CSS_CLASS_COBROWSE_CONSUMER_VIDEO_CONTAINER = "cobrowse-local-video cobrowse-local-video-consumer"

private const val OPACITY_ELEMENT_VISIBLE = "1.0"
private const val OPACITY_ELEMENT_INVISIBLE = "0.0"

private fun requestCssClass(cssClass: String) = "document.getElementsByClassName(\"$cssClass\")"

private fun String.firstElement() = "$this[0]"

private fun String.changeVisibility(isVisible: Boolean) =
    "$this.style.opacity=${if (isVisible) OPACITY_ELEMENT_VISIBLE else OPACITY_ELEMENT_INVISIBLE}"

private fun String.requestClick() = "$this.click()"

private fun String.getAttributeValue(attributeName: String) = "$this.getAttribute(\"$attributeName\")"

private fun WebView.executeJSPrompt(query: String) = loadUrl("$SCHEME_JAVASCRIPT:$query")

fun WebView.changeConsumerViewsVisibility(isVisible: Boolean) {
    // Opacity hides the elements from view but leaves them in the layout; for example, false
    // yields ...[0].style.opacity=0.0.
    executeJSPrompt(requestCssClass(CSS_CLASS_COBROWSE_BUTTONS_CONTAINER).firstElement().changeVisibility(isVisible))
    executeJSPrompt(requestCssClass(CSS_CLASS_COBROWSE_CONSUMER_VIDEO_CONTAINER).firstElement().changeVisibility(isVisible))
}

fun WebView.performCameraFlipButtonClick() = executeJSPrompt(
    requestCssClass(CSS_CLASS_COBROWSE_FLIP_CAMERA_BUTTON).firstElement().requestClick()
)

fun WebView.performVideoButtonClick() = executeJSPrompt(
    requestCssClass(CSS_CLASS_COBROWSE_VIDEO_BUTTON).firstElement().requestClick()
)

fun WebView.performMuteVoiceButtonClick() = executeJSPrompt(
    requestCssClass(CSS_CLASS_COBROWSE_MUTE_VOICE_BUTTON).firstElement().requestClick()
)

fun WebView.observeMicStateChanges(block: (isOn: Boolean) -> Unit) {
    val js = requestCssClass(CSS_CLASS_COBROWSE_MUTE_VOICE_BUTTON).firstElement().getAttributeValue(ATTR_TITLE)
    // The callback receives the title as a JSON-encoded string, or the text null when there is
    // none; any value without the substring muted reports the mic as on.
    this.evaluateJavascript(js) {
        block(!it.contains(STATE_MUTED))
    }
}
