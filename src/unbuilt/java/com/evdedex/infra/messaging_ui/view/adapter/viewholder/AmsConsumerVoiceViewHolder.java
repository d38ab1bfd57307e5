/*
 * Binds one consumer voice message in the chat list: a play/pause button, a playback progress bar,
 * a duration label and a status icon that doubles as the download button. setVoiceProperties reads
 * the message row and picks a path. With a local file it enables playback and applies the
 * upload-flow status. Without one it wires the download click and applies the download-flow
 * status. The embedded AmsDownloadableFileViewProcessor calls back into this holder to swap
 * between the status icon and the play button. Playback runs through the shared audio utils, whose
 * playing-audio manager stops other holders; setPlaying keeps the flag, icon, accessibility label
 * and progress animator in step, and recycle clears that state for reuse.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.controller.AudioPlayable;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.model.Message;
import com.evdedex.infra.ui.view.ui.CustomTextView;
import com.evdedex.infra.utils.AndroidFrameworkUtils;
import com.evdedex.infra.utils.DateUtils;
import com.evdedex.infra.utils.LPAudioUtils;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.background.filesharing.FileSharingType;
import com.evdedex.messaging.model.FullMessageRow;
import com.evdedex.messaging.model.MessagingChatMessage;

public class AmsConsumerVoiceViewHolder extends AmsConsumerViewHolder implements AudioPlayable {

    private static final String TAG = "AmsConsumerVoiceViewHolder";
    /**
     * Sent with the socket-readiness check and as both brand arguments of the download request.
     */
    private String mBrandId;
    private ImageView mFileStatusView;
    private LPAudioUtils mAudioUtils;
    private ProgressBar mPlayProgressBar;
    private ImageView mPlayPauseImageView;
    private CustomTextView mDurationTextView;
    private String conversationId;
    /**
     * applyChanges fetches the duration and rebinds the play click only while this is false;
     * recycle sets it back to false.
     */
    private boolean mDurationSet = false;
    /**
     * Decides whether a play/pause tap stops or starts playback; written only through setPlaying
     * and recycle.
     */
    private boolean mCurrentlyPlaying = false;
    /**
     * Captured in setVoiceProperties and read by onNotStartedAction when it re-registers the
     * download click.
     */
    private String swiftPath;
    /**
     * -1 until bound; also refreshed from change bundles and sent with resend requests.
     */
    private long fileRowId = -1L;
    private long messageRowId = -1L;

    private AmsDownloadableFileViewProcessor downloadableFileViewProcessor;

    /**
     * Null until the first playback starts or setCurrentPlaying runs; each new playback replaces
     * it.
     */
    private ValueAnimator mProgressBarAnimator;

    public AmsConsumerVoiceViewHolder(View v,
                                      MessagingChatMessage.MessageType messageType,
                                      String brandId) {
        super(v, messageType);
        mPlayPauseImageView = v.findViewById(R.id.lpui_voice_play_pause_button);
        mPlayProgressBar = v.findViewById(R.id.lpui_voice_play_progress_bar);
        mDurationTextView = v.findViewById(R.id.lpui_voice_duration_text_view);
        mFileStatusView = v.findViewById(R.id.lpui_message_status_image);
        mBrandId = brandId;
        mAudioUtils = MessagingFactory.getInstance().getController().getAudioUtils();
        // The callbacks read the holder's fields when they run, not when the processor is built,
        // so a re-bound holder downloads its current file.
        downloadableFileViewProcessor = new AmsDownloadableFileViewProcessor(v, messageType) {
            @Override
            protected void onNotStartedAction() {
                stopAnimation();
                mFileStatusView.setVisibility(View.VISIBLE);
                mPlayPauseImageView.setVisibility(View.INVISIBLE);
                mFileStatusView.setImageResource(R.drawable.lpmessaging_ui_voice_download);
                // Re-registers the click with the current download arguments, because the listener
                // keeps the values it had when it was set.
                setDownloadButtonClickActionForVoice(swiftPath, messageRowId, fileRowId, conversationId);
            }

            @Override
            protected void onCompletedAction() {
                stopAnimation();
                mFileStatusView.setVisibility(View.INVISIBLE);
                mPlayPauseImageView.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onRequestingUrlAction() {
                mFileStatusView.setVisibility(View.VISIBLE);
                mPlayPauseImageView.setVisibility(View.INVISIBLE);
                // Does nothing if the status icon already has an animation attached, so repeated
                // status updates do not restart the spinner.
                startProgressBar();
            }
        };
    }

    @Override
    public void applyChanges(Bundle changes, Message controllerItem) {
        super.applyChanges(changes, controllerItem);
        downloadableFileViewProcessor.applyChanges(changes);
        // Keeps the previous row id when the bundle lacks the key.
        fileRowId = changes.getLong("EXTRA_FILE_ROW_ID", fileRowId);
        String filePath = changes.getString("EXTRA_LOCAL_URL", null);
        // A local path in the bundle means the file is now on the device, for example after a
        // download completes, so duration and play become available.
        if (!mDurationSet && !TextUtils.isEmpty(filePath)) {
            setDurationText(filePath);
            setPlayButtonClickAction(filePath);
        }
        updateContentDescription();
    }

    public void setVoiceProperties(String fullFilePath, FilesTable.LoadStatus loadStatus, FullMessageRow fullMessageRow) {
        // Stays hidden until the asynchronous duration lookup in setDurationText reports back.
        mDurationTextView.setVisibility(View.INVISIBLE);

        swiftPath = fullMessageRow.getFileMessage().getSwiftPath();
        messageRowId = fullMessageRow.getMessagingChatMessage().getLocalId();
        fileRowId = fullMessageRow.getFileMessage().getFileRowId();
        conversationId = fullMessageRow.getMessagingChatMessage().getDialogId();
        // A non-empty local path means the audio can be played now; otherwise only the download
        // control is shown.
        if (!TextUtils.isEmpty(fullFilePath)) {
            LPLog.INSTANCE.d(TAG, mFileStatusView.hashCode() + " fullImagePath available loadStatus = " + loadStatus);
            mPlayPauseImageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.lp_messaging_ui_ic_voice_play));
            setDurationText(fullFilePath);
            setPlayButtonClickAction(fullFilePath);
            downloadableFileViewProcessor.applyLoadStatusForUploadFlow(loadStatus);
        } else {
            LPLog.INSTANCE.d(TAG, mFileStatusView.hashCode() + " previewUri available loadStatus = " + loadStatus);
            setDownloadButtonClickActionForVoice(swiftPath, messageRowId, fileRowId, conversationId);
            downloadableFileViewProcessor.applyLoadStatusForDownloadFlow(loadStatus);
        }

    }

    /**
     * Rebinds a holder to audio that is already playing, so the bar resumes mid-track. Example:
     * location 4000 and duration 10000 animate from 4000 to 10000 over 6000 ms with max 10000,
     * starting the bar at 40%.
     */
    public void setCurrentPlaying(String fullFilePath, int currentPlayingLocation, int currentPlayingDuration) {
        LPLog.INSTANCE.d(TAG, "setCurrentPlaying: binding currently playing file. FilePath = " + fullFilePath + ", Location = " + currentPlayingLocation + ", Duration = " + currentPlayingDuration);
        setPlaying(true);
        // Registers this holder as the playing one and stops any other before the animation
        // starts.
        mAudioUtils.getPlayingAudioManager().addPlayingAndStopOthers(this);

        LPLog.INSTANCE.d(TAG, "setCurrentPlaying: current location: " + mAudioUtils.getCurrentPlayingLocation());
        //progress bar animation
        mProgressBarAnimator = ValueAnimator.ofInt(currentPlayingLocation, currentPlayingDuration);
        //set the duration to the remaining audio duration
        mProgressBarAnimator.setDuration(currentPlayingDuration - currentPlayingLocation);
        mProgressBarAnimator.setInterpolator(new LinearInterpolator());
        mPlayProgressBar.setMax(currentPlayingDuration);
        mProgressBarAnimator.addUpdateListener(valueAnimator -> mPlayProgressBar.setProgress((int) valueAnimator.getAnimatedValue()));
        mProgressBarAnimator.start();

        // onPlaybackStarted has nothing to do because the animator above is already running; only
        // completion needs handling.
        mAudioUtils.bindPlayingAudio(fullFilePath, new LPAudioUtils.PlaybackCallback() {
            @Override
            public void onPlaybackStarted(String audioFileUrl, int durationMilliseconds) {
                //no operation
            }

            @Override
            public void onPlaybackCompleted(boolean success, String audioFileUrl) {
                LPLog.INSTANCE.d(TAG, "onPlaybackCompleted: audio playback reached end of file");
                // Deregisters before resetting the UI so the manager no longer treats this holder
                // as playing.
                mAudioUtils.getPlayingAudioManager().removePlaying(AmsConsumerVoiceViewHolder.this);
                setPlaying(false);
            }
        });
    }

    /**
     * The listener keeps the given path; whether a tap plays or stops is decided by
     * mCurrentlyPlaying at tap time.
     */
    private void setPlayButtonClickAction(final String filePath) {
        mPlayPauseImageView.setOnClickListener(v -> {
            if (mCurrentlyPlaying) {
                LPLog.INSTANCE.d(TAG, "Play/pause button clicked. Stop playing");
                stopPlaying();
            } else {
                LPLog.INSTANCE.d(TAG, "Play/pause button clicked. Start playing file: " + filePath);
                playVoiceMessage(filePath);
            }
        });
    }

    /**
     * The parameters shadow the fields, so the listener uses the values passed at registration,
     * not later field changes.
     */
    private void setDownloadButtonClickActionForVoice(final String swiftPath, final long messageRowId, final long fileRowId, final String conversationId) {
        mFileStatusView.setOnClickListener(v -> {
            // If the socket is not ready, the tap shakes the icon instead of requesting a
            // download.
            if (!MessagingFactory.getInstance().getController().mConnectionController.isSocketReady(mBrandId)) {
                LPLog.INSTANCE.d(TAG, "onClick: Socket not ready, play fail animation");
                downloadableFileViewProcessor.startFailedAnimation();
            } else {
                LPLog.INSTANCE.d(TAG, "onClick: Download voice file " + swiftPath);
                MessagingFactory.getInstance().getController().downloadFile(FileSharingType.VOICE, mBrandId, mBrandId,
                        swiftPath, messageRowId, fileRowId, conversationId);
            }
        });
    }

    /**
     * The lookup is asynchronous; both outcomes make the label visible, and an error shows "00:00"
     * instead of a formatted duration.
     */
    private void setDurationText(String filePath) {
        //get voice file duration
        LPAudioUtils.getDuration(filePath, new ICallback<Integer, Exception>() {
            @Override
            public void onSuccess(Integer durationInMs) {
                LPLog.INSTANCE.d(TAG, "onSuccess: set the duration string from milliseconds: " + durationInMs);

                mDurationTextView.setVisibility(View.VISIBLE);
                mDurationTextView.setText(DateUtils.getDurationString(durationInMs));
            }

            @Override
            public void onError(Exception e) {
                LPLog.INSTANCE.w(TAG, "onError: error getting the voice file duration. Set 00:00", e);
                mDurationTextView.setVisibility(View.VISIBLE);
                mDurationTextView.setText("00:00");
            }
        });
    }

    @Override
    protected int resend(Message controllerItem, MessagingChatMessage.MessageType messageType) {
        LPLog.INSTANCE.d(TAG, "resend: resending message: " + LPLog.INSTANCE.mask(controllerItem.getMessage()));
        return MessagingFactory.getInstance().getController().resendMessage(controllerItem.getEventId(), controllerItem.getDialogId(), fileRowId, messageType, false);
    }

    /**
     * Order matters here. Registering first stops other holders, stopPlayback ends any current
     * audio, and only then is this file played. setPlaying(true) waits for onPlaybackStarted, so
     * the button stays "play" if playback never starts.
     */
    public void playVoiceMessage(final String filePath) {
        LPLog.INSTANCE.d(TAG, "playVoiceMessage: play audio file: " + filePath);

        mAudioUtils.getPlayingAudioManager().addPlayingAndStopOthers(this);
        mAudioUtils.stopPlayback();
        mAudioUtils.playAudio(filePath, filePath, new LPAudioUtils.PlaybackCallback() {
            @Override
            public void onPlaybackStarted(String audioFileUrl, int durationMilliseconds) {
                setPlaying(true);
                //progress bar animation
                mProgressBarAnimator = ValueAnimator.ofInt(0, durationMilliseconds);
                //set the duration to the real audio duration
                mProgressBarAnimator.setDuration(durationMilliseconds);
                mProgressBarAnimator.setInterpolator(new LinearInterpolator());
                mPlayProgressBar.setMax(durationMilliseconds);
                mProgressBarAnimator.addUpdateListener(valueAnimator -> mPlayProgressBar.setProgress((int) valueAnimator.getAnimatedValue()));
                mProgressBarAnimator.start();
            }

            @Override
            public void onPlaybackCompleted(boolean success, String audioFileUrl) {
                LPLog.INSTANCE.d(TAG, "onPlaybackCompleted: audio playback reached end of file");
                mAudioUtils.getPlayingAudioManager().removePlaying(AmsConsumerVoiceViewHolder.this);
                setPlaying(false);
            }
        });

    }

    /**
     * A user-initiated stop: deregisters, stops the audio, then resets the button and progress
     * bar.
     */
    public void stopPlaying() {
        LPLog.INSTANCE.d(TAG, "stopPlaying: stop playing audio file");
        mAudioUtils.getPlayingAudioManager().removePlaying(this);
        mAudioUtils.stopPlayback();
        setPlaying(false);
    }

    /**
     * The only place that updates the flag, icon and accessibility label together; stopping also
     * cancels the animator and empties the bar.
     */
    private void setPlaying(boolean playing) {
        mCurrentlyPlaying = playing;
        Drawable drawable;
        if (playing) {
            drawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.lp_messaging_ui_ic_voice_pause);
            mPlayPauseImageView.setContentDescription(AndroidFrameworkUtils.getResources().getString(com.evdedex.infra.ui.R.string.lp_accessibility_audio_pause_button));
        } else {
            drawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.lp_messaging_ui_ic_voice_play);
            mPlayPauseImageView.setContentDescription(AndroidFrameworkUtils.getResources().getString(com.evdedex.infra.ui.R.string.lp_accessibility_audio_play_button));
            // Null until a playback has started, e.g. when the audio failed to start.
            if (mProgressBarAnimator != null) {
                mProgressBarAnimator.cancel();
            }
            mPlayProgressBar.setProgress(0);
        }
        mPlayPauseImageView.setImageDrawable(drawable);
    }

    @Override
    public void updateContentDescription() {
        Context ctx = getContext();
        if (ctx != null) {
            String youWord = ctx.getResources().getString(R.string.lp_accessibility_you);
            String voice = ctx.getResources().getString(R.string.lp_accessibility_voice);

            String errorMessage = ctx.getResources().getString(R.string.lp_accessibility_resend) + " " + voice;
            mMessageErrorView.setContentDescription(errorMessage);

            String accessibilityMessage = youWord + ", " + voice + ": " + mTimestampAccessibilityString;
            setContentDescription(accessibilityMessage);
        }
    }

    //Any resources that were created during binding the view holder should be released here.
    @Override
    public void recycle() {
        super.recycle();
        LPLog.INSTANCE.d(TAG, "recycle: recycling AmsConsumerVoiceViewHolder");
        // Playback state is torn down only when a track was playing, so an idle reused holder
        // keeps its progress bar untouched.
        if (mCurrentlyPlaying) {
            //reset the animation
            mProgressBarAnimator.cancel();
            mPlayProgressBar.setProgress(0);
            //remove from audio utils
            mAudioUtils.getPlayingAudioManager().removePlaying(this);
        }
        // Both flags are reset so the next binding starts with duration lookup enabled and the
        // play action.
        mDurationSet = false;
        mCurrentlyPlaying = false;
    }
}
