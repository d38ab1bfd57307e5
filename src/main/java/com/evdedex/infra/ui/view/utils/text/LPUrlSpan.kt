/*
 * Makes a text span that, on click, offers its url to an OnLinkClickListener and, only if that
 * returns false, opens it through an ACTION_VIEW intent from the clicked view's context, catching
 * and logging any launch failure.
 */
package com.evdedex.infra.ui.view.utils.text

import android.content.Intent
import android.net.Uri
import android.provider.Browser
import android.text.style.ClickableSpan
import android.view.View
import com.evdedex.infra.log.LPLog

/**
 * Pass-through URL span.
 * Redirects clicked links to [OnLinkClickListener].
 * If the listener fails to handle the clicked link, redirects it to a browser.
 *
 * @param url the url to be clicked upon.
 * @param onLinkClickListener an interface that handles the clicked links. Make sure to
 * return false in your implementation if you want to let the default behaviour of the views
 * take control.
 */
internal class LPUrlSpan(val url: String, private val onLinkClickListener: OnLinkClickListener) : ClickableSpan() {

    companion object {
        private const val TAG = "LPUrlSpan"
    }

    override fun onClick(widget: View) {
        // A true return means the listener handled the link, so no intent is started.
        if (!onLinkClickListener.onLinkClicked(url)) {
            try {
                // If parsing throws, uri becomes null and the intent below carries no data.
                val uri = runCatching { Uri.parse(url) }.getOrNull()
                val context = widget.context
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.packageName)
                // Throws when no activity resolves the intent; the catch below handles it.
                context.startActivity(intent)
            } catch (exception: Throwable) {
                // Failures are only logged, at debug level.
                LPLog.d(TAG, "Failed to navigate to link: $url", exception)
            }
        }

    }
}
