package com.evdedex.infra.ui.view.utils.text

/**
 * Interface for handling the clicks of links.
 */
fun interface OnLinkClickListener {
    /**
     * A callback that is triggered when a clickable link is clicked.
     * @return Whether this interface handled the clicked [url]. If false is returned, the view
     * that is using this interface will try to handle the click event by itself, which usually results in
     * a call to an application that supports the link.
     */
    fun onLinkClicked(url: String): Boolean
}
