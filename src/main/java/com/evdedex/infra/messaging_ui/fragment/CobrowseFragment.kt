/*
 * Shows a co-browse call page in a WebView built in code, with JavaScript on and media allowed to
 * play without a tap. Call actions reach this fragment through a receiver registered in
 * onViewCreated and become clicks on the page's buttons. A second receiver hides the call screen
 * of the hosting CobrowseActivity on a close event. Both receivers and the WebView are released in
 * onDestroyView, so they live only as long as the view. The URL and dialog id come from the
 * arguments that newInstance sets.
 */
package com.evdedex.infra.messaging_ui.fragment

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.evdedex.infra.messaging_ui.activity.CobrowseActivity
import com.evdedex.infra.messaging_ui.utils.cobrowse.OnCobrowseActionListener
import com.evdedex.infra.messaging_ui.utils.cobrowse.changeConsumerViewsVisibility
import com.evdedex.infra.messaging_ui.utils.cobrowse.closeCobrowseActivitySilently
import com.evdedex.infra.messaging_ui.utils.cobrowse.observeMicStateChanges
import com.evdedex.infra.messaging_ui.utils.cobrowse.performCameraFlipButtonClick
import com.evdedex.infra.messaging_ui.utils.cobrowse.performMuteVoiceButtonClick
import com.evdedex.infra.messaging_ui.utils.cobrowse.performVideoButtonClick
import com.evdedex.infra.messaging_ui.utils.cobrowse.registerForCobrowseActions
import com.evdedex.infra.messaging_ui.utils.cobrowse.registerOnCloseCobrowseEvent

/**
 * The call page of a co-browse (voice or video) call in a WebView. The picture-in-picture buttons
 * drive the page; ending the call closes the call screen.
 */
class CobrowseFragment : Fragment(), OnCobrowseActionListener {

    private var webView: WebView? = null
    private var actionReceiver: BroadcastReceiver? = null
    private var closeReceiver: BroadcastReceiver? = null

    /**
     * Read from the arguments on each access, and null when the fragment was not made through
     * newInstance.
     */
    private val dialogId: String? get() = arguments?.getString(KEY_DIALOG_ID)

    /**
     * The WebView is the whole root view, and it is kept in webView so the listener callbacks can
     * reach it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).also { webView = it }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView?.run {
            settings.javaScriptEnabled = true
            // Lets the call's audio and video start without a tap inside the page.
            settings.mediaPlaybackRequiresUserGesture = false
            // With no URL argument the WebView stays blank, but the receivers are still registered
            // below.
            arguments?.getString(KEY_URL)?.let { loadUrl(it) }
        }
        actionReceiver = requireContext().registerForCobrowseActions(this)
        // The safe cast yields null for any other host activity, so the close event then does
        // nothing.
        closeReceiver = requireContext().registerOnCloseCobrowseEvent {
            (activity as? CobrowseActivity)?.hideCobrowseScreen()
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        // The consumer's own buttons and video are left out of the small window.
        webView?.changeConsumerViewsVisibility(!isInPictureInPictureMode)
    }

    /**
     * Each action does nothing once the view is destroyed, because webView is null by then.
     */
    override fun onCameraChanged() {
        webView?.performCameraFlipButtonClick()
    }

    override fun onVideoStateChanged() {
        webView?.performVideoButtonClick()
    }

    override fun onMicrophoneStateChanged() {
        webView?.run {
            performMuteVoiceButtonClick()
            // Registered on every toggle, after the mute click, and it passes the page's mic state
            // to the activity to update its picture-in-picture icon.
            observeMicStateChanges { isOn -> (activity as? CobrowseActivity)?.changePipVoiceIcon(isOn) }
        }
    }

    override fun onCallEnded(dialogId: String?) {
        // Only the end of this fragment's own dialog closes the screen. A null id matches only
        // when the fragment itself has no dialog id, since null == null is true.
        if (dialogId == this.dialogId) {
            context?.closeCobrowseActivitySilently()
        }
    }

    override fun onDestroyView() {
        // runCatching absorbs the IllegalArgumentException that unregisterReceiver throws for a
        // receiver that is not registered.
        listOfNotNull(actionReceiver, closeReceiver).forEach { receiver ->
            runCatching { requireContext().unregisterReceiver(receiver) }
        }
        actionReceiver = null
        closeReceiver = null
        // The WebView is destroyed before its reference is dropped and before the superclass tears
        // down the view.
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    companion object {
        private const val KEY_URL = "cobrowse.url"
        private const val KEY_DIALOG_ID = "cobrowse.dialog_id"

        /** The brand and the call kind stay with the activity: the fragment shows the URL for the dialog. */
        @JvmStatic
        fun newInstance(url: String, dialogId: String, brandId: String, isVideoCall: Boolean) = CobrowseFragment().apply {
            // Only the URL and dialog id go into the arguments, which survive re-creation of the
            // fragment.
            arguments = Bundle().apply {
                putString(KEY_URL, url)
                putString(KEY_DIALOG_ID, dialogId)
            }
        }
    }
}
