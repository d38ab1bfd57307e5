/*
 * Shows a cobrowse session in a fragment. It is started by an intent from newIntent that carries
 * the url, dialog id, brand id and video flag, and onCreate and onNewIntent read those extras to
 * set the title and swap the fragment. showCobrowseFragment marks the brand's cobrowse as active,
 * and onDestroy marks it inactive unless the activity is only being recreated. Leaving through the
 * home button, the up arrow or back first tries picture in picture for the current dialog id and
 * finishes the task when that fails. A local close broadcast and hideCobrowseScreen both finish
 * and remove the task.
 */
package com.evdedex.infra.messaging_ui.activity

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.messaging_ui.R
import com.evdedex.infra.messaging_ui.fragment.CobrowseFragment
import com.evdedex.infra.messaging_ui.utils.cobrowse.addCobrowseActions
import com.evdedex.messaging.MessagingFactory
import com.evdedex.messaging.background.CoBrowseManager

/**
 * Activity that shows a cobrowse session.
 */
class CobrowseActivity : AppCompatActivity(), Consumer<PictureInPictureModeChangedInfo> {

    /**
     * Stays null if registration threw, and is set back to null once unregistering succeeds.
     */
    private var closeEventBroadcastReceiver: BroadcastReceiver? = null
    /**
     * Dialog shown now; while it is null, picture in picture can't be entered and
     * changePipVoiceIcon does nothing.
     */
    private var currentDialogId: String? = null
    /**
     * Chooses the title and the picture in picture actions; it is re-read from every intent that
     * onNewIntent accepts.
     */
    private var isVideoCall: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered first so no mode change is missed; removed again in onDestroy.
        addOnPictureInPictureModeChangedListener(this)
        setContentView(R.layout.lpmessaging_ui_activity_cobrowse)

        isVideoCall = intent.getBooleanExtra(KEY_IS_VIDEO_CALL, false)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        currentDialogId = intent.getStringExtra(KEY_DIALOG_ID)
        // When the activity is recreated, the fragment manager restores the fragment, so it is
        // added and the conversation is moved to the foreground only on the first creation.
        if (savedInstanceState == null) {
            showCobrowseFragment(intent)
            moveToForeground(intent)
        }
        setTollbarTitle(isVideoCall)

        //Close the screen when a close event is broadcast
        if (closeEventBroadcastReceiver == null) {
            // If registration throws, the receiver stays null and the screen works without the
            // close broadcast.
            closeEventBroadcastReceiver = kotlin.runCatching {
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        // Finishing and removing the task also takes the screen out of recents.
                        finishAndRemoveTask()
                    }
                }.also {
                    val intentFilter = IntentFilter("action.close_silently")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From API 26 on, registers with the not-exported flag; older versions use
                        // the two-argument overload.
                        registerReceiver(it, intentFilter, Context.RECEIVER_NOT_EXPORTED)
                    } else {
                        registerReceiver(it, intentFilter)
                    }
                }
            }.getOrNull()
        }
        addOnBackPressedCallback()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // An intent without a dialog id is ignored, and the fragment is replaced only when the id
        // differs from the current one.
        intent?.getStringExtra(KEY_DIALOG_ID)?.let {
            if (it != currentDialogId) {
                setIntent(intent)
                currentDialogId = it
                isVideoCall = intent.getBooleanExtra(KEY_IS_VIDEO_CALL, false)
                setTollbarTitle(isVideoCall)
                showCobrowseFragment(intent)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // A stop while the activity is shown in picture in picture, such as when that window is
        // dismissed, ends the session.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode) {
            finishAndRemoveTask()
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Leaving with home tries picture in picture; below API 26, with no dialog id or when
        // entering fails, the task is finished instead.
        if (!collapseToPictureInPictureMode()) {
            finishAndRemoveTask()
        }
    }

    override fun onDestroy() {
        runCatching {
            closeEventBroadcastReceiver?.let {
                unregisterReceiver(it)
            }
        }.onSuccess {
            closeEventBroadcastReceiver = null
        }
        // The brand comes from the launch intent, so cobrowse is marked inactive for that brand
        // only, and not when the screen is only recreated (e.g. on rotation).
        intent?.getStringExtra(KEY_BRAND_ID)?.takeUnless { isChangingConfigurations }?.let {
           CoBrowseManager.instance.setIsCobrowseActive(it, false)
        }
        removeOnPictureInPictureModeChangedListener(this)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            // Up is consumed as true once picture in picture starts; otherwise the activity
            // finishes and the default handling runs.
            if (collapseToPictureInPictureMode()) {
                true
            } else {
                finish()
                super.onOptionsItemSelected(item)
            }
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Registers a back press handler that collapses the screen to picture in picture mode when possible
     */
    private fun addOnBackPressedCallback() {
        val callback = object : OnBackPressedCallback(true /** true for enabled by default **/) {
            override fun handleOnBackPressed() {
                if (!collapseToPictureInPictureMode()) {
                    // Disabling this callback lets the dispatcher's second pass reach the default
                    // back handling instead of this callback again; it stays disabled, so later
                    // back presses no longer try picture in picture.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * Displays the CobrowseFragment
     */
    private fun showCobrowseFragment(intent: Intent) {
        // If the url, dialog id or brand id is missing, the method returns without marking
        // cobrowse active or replacing the fragment, even though onNewIntent has already updated
        // currentDialogId.
        val url = intent.getStringExtra(KEY_URL) ?: return
        val dialogId = intent.getStringExtra(KEY_DIALOG_ID) ?: return
        val brandId = intent.getStringExtra(KEY_BRAND_ID) ?: return
        val isVideoCall = intent.getBooleanExtra(KEY_IS_VIDEO_CALL, false)
        // Paired with the inactive call in onDestroy, which uses the same brand id extra.
        CoBrowseManager.instance.setIsCobrowseActive(brandId, true)
        val fragment =
            CobrowseFragment.newInstance(
                url,
                dialogId,
                brandId,
                isVideoCall,
            )
        // replace keeps one fragment in the container, so a new dialog id swaps out the old
        // session.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.lpmessaging_ui_cobrowse_fragment_container, fragment, "CobrowseFragment")
            .commit()
    }


    /**
     * This event is triggered whenever the picture in picture mode changes
     */
    override fun accept(info: PictureInPictureModeChangedInfo?) {
        info?.run {
            // The small picture in picture window shows no toolbar; it comes back when the window
            // expands.
            changeActionBarVisibility(isInPictureInPictureMode)
        }
    }

    /**
     * Show/Hide the actionBar when the screen goes to picture in picture mode
     * @param isInPictureInPictureMode True if the screen goes to picture in picture mode,False otherwise
     */
    private fun changeActionBarVisibility(isInPictureInPictureMode: Boolean) {
        if (isInPictureInPictureMode) {
            supportActionBar?.hide()
        } else {
            supportActionBar?.show()
        }
    }

    /**
     * Moves the conversation to the foreground.
     */
    private fun moveToForeground(intent: Intent) {
        // Each missing prerequisite ends the call silently: a controller that isn't initialized,
        // no brand id, no auth params or no conversation view params.
        val messaging = (MessagingFactory.getInstance().controller.takeIf { it.isInitialized } ?: return)
        val brandId = intent.getStringExtra(KEY_BRAND_ID) ?: return
        val authParams = messaging.mAccountsController.getLPAuthenticationParams(brandId) ?: return
        val conversationViewParams = (messaging.conversationViewParams ?: return)
        messaging.moveToForeground(brandId, authParams, conversationViewParams)
    }

    /**
     * Sets the screen title
     * @param isVideoCall True if the user is in a video call,False otherwise
     */
    private fun setTollbarTitle(isVideoCall: Boolean) {
        // The video heading is used for video calls, the voice heading otherwise.
        title =
            if (isVideoCall)
                getString(R.string.video_cobrowseInvitationHeading)
            else
                getString(R.string.voice_cobrowseInvitationHeading)
    }

    @JvmName("hideCobrowseScreen")
    fun hideCobrowseScreen(){
        // Closes the task the same way as the close broadcast.
        finishAndRemoveTask()
    }

    //Picture In Picture Actions
    @JvmName("changePipVoiceIcon")
    fun changePipVoiceIcon(isVoiceEnabled: Boolean) {
        // Takes effect only while already in picture in picture on API 26+; the params are rebuilt
        // so the actions show the new voice state, and failures are only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode) {
            val dialogId = currentDialogId ?: return
            kotlin.runCatching {
                setPictureInPictureParams(generatePictureInPictureParams(dialogId, isVoiceEnabled))
            }.onFailure {
                LPLog.d(TAG, "Failed to set picture in picture params", it)
            }
        }
    }


    /**
     * Generates the PictureInPicture parameters
     * @param dialogId The conversation identifier
     *
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun generatePictureInPictureParams(
        dialogId: String,
        isVoiceEnabled: Boolean
    ): PictureInPictureParams {
        // Seamless resize is set only on API 31 and above, where the builder supports it.
        val builder = PictureInPictureParams.Builder().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setSeamlessResizeEnabled(true)
            }
        }
        // 150 by 100 gives a 3:2 landscape window; the actions use the isVideoCall field, not a
        // parameter.
        return builder.setAspectRatio(Rational(ASPECT_RATIO_WIDTH, ASPECT_RATIO_HEIGHT))
            .addCobrowseActions(this@CobrowseActivity, dialogId, isVideoCall, isVoiceEnabled)
            .build()
    }

    /**
     * Tries to set PIP mode.
     * @return true if converted to PIP mode, false otherwise
     */
    private fun collapseToPictureInPictureMode(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 this returns false, so every caller falls back to finishing.
            enterPictureInPictureModeWithParams()
        } else {
            false
        }
    }

    /**
     * set PIP mode with parameters.
     * @return true if converted to PIP mode, false otherwise
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun enterPictureInPictureModeWithParams(isVoiceEnabled: Boolean = true): Boolean {
        // Callers pass no argument, so entering picture in picture always builds the actions with
        // voice enabled until changePipVoiceIcon updates them.
        val dialogId = currentDialogId ?: return false
        val pictureInPictureParams = generatePictureInPictureParams(dialogId, isVoiceEnabled)
        // A throw from the platform call is logged and turned into false, so callers then finish
        // normally.
        return kotlin.runCatching {
            enterPictureInPictureMode(pictureInPictureParams)
        }.onFailure {
            LPLog.d(TAG, "Failed to enter picture in picture mode", it)
        }
            .getOrDefault(false)
    }

    /**
     * Maximum number of picture in picture actions
     */
    override fun getMaxNumPictureInPictureActions() = 4

    companion object {
        private const val TAG = "CobrowseActivity"
        private const val KEY_URL = "cobrowse.url"
        private const val KEY_DIALOG_ID = "cobrowse.dialog_id"
        private const val KEY_BRAND_ID = "cobrowse.brand_id"
        private const val KEY_IS_VIDEO_CALL = "cobrowse.is_video"
        private const val ASPECT_RATIO_WIDTH = 150
        private const val ASPECT_RATIO_HEIGHT = 100

        /**
         * The static Java entry point takes the activity as its first argument; the extra keys
         * match the ones read in onCreate, onNewIntent and onDestroy.
         */
        @JvmStatic
        @JvmName("newIntent")
        fun Activity.newIntent(
            url: String,
            dialogId: String,
            brandId: String,
            isVideoCall: Boolean
        ) =
            Intent(this, CobrowseActivity::class.java)
                .putExtra(KEY_URL, url)
                .putExtra(KEY_DIALOG_ID, dialogId)
                .putExtra(KEY_BRAND_ID, brandId)
                .putExtra(KEY_IS_VIDEO_CALL, isVideoCall)
    }

}
