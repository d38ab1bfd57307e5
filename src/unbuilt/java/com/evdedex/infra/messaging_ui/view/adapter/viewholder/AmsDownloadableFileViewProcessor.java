/*
 * Maps a file message's FilesTable.LoadStatus onto a status icon shared with its view holder.
 * Subclasses supply three callbacks for the not-started, completed and in-progress states.
 * applyChanges reads a change bundle and picks the download flow when no full file is local,
 * otherwise the upload flow, and both flows dispatch to those callbacks. The download flow keeps
 * the status icon visible with download or error images, while the upload flow hides it first. For
 * voice messages, stopAnimation and the failure action also toggle the play/pause button, looked
 * up by id in the item view.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.ui.view.utils.UIUtils;
import com.evdedex.messaging.model.MessagingChatMessage;

public abstract class AmsDownloadableFileViewProcessor {
    public static final String TAG = "AmsDownloadableFileViewProcessor";
    protected ImageView mFileStatusView;
    /**
     * -1 means not yet known; later bundles without the key keep the last value.
     */
    protected long mFileRowId = -1L;
    /**
     * These three are overwritten on every applyChanges and become null when the bundle lacks
     * their key.
     */
    public String mFullFile;
    public String mPreviewImage;
    public String mFileTpe;
    private MessagingChatMessage.MessageType mMessageType;
    private View mItemView;

    protected abstract void onNotStartedAction();

    protected abstract void onCompletedAction();

    protected abstract void onRequestingUrlAction();

    public AmsDownloadableFileViewProcessor(final View v, MessagingChatMessage.MessageType messageType) {
        mItemView = v;
        // The same view id the holder uses for its status icon, so both act on one view.
        mFileStatusView = v.findViewById(R.id.lpui_message_status_image);
        mMessageType = messageType;

        LPLog.INSTANCE.d(TAG, mFileStatusView.hashCode() + " ctor AmsConsumerFileViewHolder. holder hashcode: " + this.hashCode());
    }

    public void applyChanges(Bundle changes) {
        mFileRowId = changes.getLong("EXTRA_FILE_ROW_ID", mFileRowId);
        mFullFile = changes.getString("EXTRA_LOCAL_URL", null);
        mPreviewImage = changes.getString("EXTRA_PREVIEW", null);
        mFileTpe = changes.getString("EXTRA_FILE_TYPE", null);

        // -1 means the bundle carries no status and the views are left alone; any other value is
        // read as an ordinal of LoadStatus.values().
        int loadStatusTemp = changes.getInt("EXTRA_LOAD_STATUS", -1);
        if (loadStatusTemp > -1) {
            boolean fullImageExists = changes.getBoolean("EXTRA_FULL_IMAGE_EXISTS", false);
            FilesTable.LoadStatus loadStatus = FilesTable.LoadStatus.values()[loadStatusTemp];
            // No local full file: follow the download flow, otherwise the upload flow
            if (TextUtils.isEmpty(mFullFile) && !fullImageExists) {
                boolean previewImageExists = changes.getBoolean("EXTRA_PREVIEW_IMAGE_EXISTS", false);
                // Needs a preview or a document/voice type to show anything. For example, an image
                // with no local file and no preview changes no views.
                if (!TextUtils.isEmpty(mPreviewImage) || previewImageExists || mMessageType == MessagingChatMessage.MessageType.CONSUMER_DOCUMENT || mMessageType == MessagingChatMessage.MessageType.CONSUMER_VOICE) {
                    applyLoadStatusForDownloadFlow(loadStatus);
                }
            } else {
                applyLoadStatusForUploadFlow(loadStatus);
            }
        }
    }

    public void startFailedAnimation() {
        LPLog.INSTANCE.d(TAG, mFileStatusView.hashCode() + " startFailedAnimation" + " mFileStatusView.getAnimation() = " + mFileStatusView.getAnimation());
        // Only starts when no animation is attached, so a tap during a running animation does not
        // restart it.
        if (mFileStatusView.getAnimation() == null) {
            Animation animShake = AnimationUtils.loadAnimation(mFileStatusView.getContext(), R.anim.lpmessaging_ui__voice_right_left_bounce);
            mFileStatusView.setImageResource(R.drawable.lpmessaging_ui_voice_download);
            mFileStatusView.startAnimation(animShake);
        }
    }

    public void setFileRowId(long fileRowId) {
        mFileRowId = fileRowId;
    }

    /**
     * Used while the file still has to be fetched, so the status icon stays visible as the
     * download control or progress indicator.
     */
    protected void applyLoadStatusForDownloadFlow(FilesTable.LoadStatus loadStatus) {
        LPLog.INSTANCE.d(TAG, mFileStatusView.hashCode() + " applyLoadStatusForUploadFlow " + loadStatus);
        switch (loadStatus) {
            case NOT_STARTED:
            case PREVIEW_ERROR:
                onNotStartedAction();
                break;
            // A voice message gets the download icon back so the user can retry, other types an
            // error image; additionalFailAction hides the voice play button.
            case FAILED:
                stopAnimation();
                mFileStatusView.setVisibility(View.VISIBLE);
                mFileStatusView.setImageResource(getFailedDownloadDrawableResourceId());
                additionalFailAction();
                break;
            case PROCESSING:
            case DOWNLOADING:
            case UPLOADING:
            case REQUESTING_URL:
                onRequestingUrlAction();
                break;
            case COMPLETED:
                onCompletedAction();
                break;
        }
    }

    /**
     * Voice failures reuse the download image; every other type shows the error-download image.
     */
    protected int getFailedDownloadDrawableResourceId() {
        return mMessageType == MessagingChatMessage.MessageType.CONSUMER_VOICE ? R.drawable.lpmessaging_ui_voice_download : R.drawable.lpmessaging_ui_image_error_download;
    }

    protected void additionalFailAction() {
        if (mMessageType == MessagingChatMessage.MessageType.CONSUMER_VOICE) {
            View playPauseButton = mItemView.findViewById(R.id.lpui_voice_play_pause_button);
            playPauseButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The status icon is hidden before the switch. NOT_STARTED is treated like COMPLETED, and
     * FAILED only stops the animation. Unlisted statuses such as PREVIEW_ERROR leave just the
     * hidden icon.
     */
    protected void applyLoadStatusForUploadFlow(FilesTable.LoadStatus loadStatus) {
        LPLog.INSTANCE.d(TAG, mFileStatusView.hashCode() + " applyLoadStatusForUploadFlow " + loadStatus);
        mFileStatusView.setVisibility(View.INVISIBLE);
        switch (loadStatus) {
            case NOT_STARTED:
            case COMPLETED:
                onCompletedAction();
                break;
            case FAILED:
                stopAnimation();
                break;
            case PROCESSING:
            case DOWNLOADING:
            case UPLOADING:
            case REQUESTING_URL:
                onRequestingUrlAction();
                break;
        }
    }

    /**
     * Starts the progress drawable only when no animation is attached, so repeated in-progress
     * updates leave the running one alone.
     */
    protected void startProgressBar() {
        LPLog.INSTANCE.d(TAG, mFileStatusView.hashCode() + " startProgressBar" + " mFileStatusView.getAnimation() = " + mFileStatusView.getAnimation());
        if (mFileStatusView.getAnimation() == null) {
            UIUtils.startProgressBarAnimation(mFileStatusView, R.drawable.lpmessaging_ui_voice_progress_bar);
        }
    }

    protected void stopAnimation() {
        LPLog.INSTANCE.d(TAG, mFileStatusView.hashCode() + " startProgressBar" + " mFileStatusView.getAnimation() = " + mFileStatusView.getAnimation());
        if (mFileStatusView.getAnimation() != null) {
            mFileStatusView.clearAnimation();
        }
        // For voice messages, stopping any animation also makes the play/pause button visible
        // again.
        if (mMessageType == MessagingChatMessage.MessageType.CONSUMER_VOICE) {
            View playPauseButton = mItemView.findViewById(R.id.lpui_voice_play_pause_button);
            playPauseButton.setVisibility(View.VISIBLE);
        }
    }
}
