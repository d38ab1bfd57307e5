/*
 * Binds an agent's file or image message into a chat row. It shows a preview thumbnail, a full
 * local image, a document icon or a broken-image fallback, and drives a download status indicator
 * through a processor whose overridden actions show a download icon, hide it, or start a progress
 * bar. The public setMessageImage decides from the file name whether the file is a document, and
 * applyChanges reuses that stored flag for partial updates. Content descriptions join the agent
 * label, nickname, file-or-photo word, caption and timestamp, and recycle clears the image and
 * listeners so the row can be reused.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.model.Message;
import com.evdedex.infra.utils.PicassoUtils;
import com.evdedex.messaging.background.filesharing.FileSharingType;
import com.evdedex.messaging.model.MessagingChatMessage;
import com.evdedex.messaging.utils.FileSharingUtils;

import java.io.File;

public class AmsAgentFileViewHolder extends AmsAgentViewHolder {

    public static final String TAG = "AmsAgentFileViewHolder";
    public ImageView mMessageImageView;
    protected MessagingChatMessage.MessageType mMessageType;
    protected ImageView mFileStatusView;
    protected AmsDownloadableFileViewProcessor mDownloadableFileViewProcessor;
    private boolean mIsDocumentType;
    /**
     * Thumbnail drawable for document files, used only while mIsDocumentType is true; zero means
     * none, and setMessageImage then falls back to loading the file.
     */
    private int mDocumentImageResourceId;

    public AmsAgentFileViewHolder(View view, MessagingChatMessage.MessageType messageType) {
        super(view);
        mMessageType = messageType;
        mMessageImageView = view.findViewById(R.id.lpui_message_image);
        mFileStatusView = view.findViewById(R.id.lpui_message_status_image);

        mDownloadableFileViewProcessor = new AmsDownloadableFileViewProcessor(view, mMessageType) {

            @Override
            protected void onNotStartedAction() {
                mDownloadableFileViewProcessor.stopAnimation();

                // The not-started state shows a download icon so the row offers fetching the file.
                mDownloadableFileViewProcessor.mFileStatusView.setVisibility(View.VISIBLE);
                mDownloadableFileViewProcessor.mFileStatusView.setImageResource(R.drawable.lpmessaging_ui_image_download);
            }

            @Override
            protected void onCompletedAction() {
                mDownloadableFileViewProcessor.stopAnimation();
                // INVISIBLE rather than GONE keeps the status view's space in the layout once the
                // file is complete.
                mDownloadableFileViewProcessor.mFileStatusView.setVisibility(View.INVISIBLE);

            }

            @Override
            protected void onRequestingUrlAction() {
                // The status view is made visible first so the progress bar it hosts can be seen.
                mDownloadableFileViewProcessor.mFileStatusView.setVisibility(View.VISIBLE);
                mDownloadableFileViewProcessor.startProgressBar();
            }
        };
    }

    @Override
    public void applyChanges(final Bundle payload, Message message) {
        super.applyChanges(payload, message);
        mDownloadableFileViewProcessor.applyChanges(payload);

        // The preview wins over the full file. The full file is shown only for non-documents,
        // because documents display an icon instead; mIsDocumentType keeps whatever the last
        // setMessageImage call set, or false if none has run.
        if (!TextUtils.isEmpty(mDownloadableFileViewProcessor.mPreviewImage)) {
            setMessageImage(Uri.parse(mDownloadableFileViewProcessor.mPreviewImage));
        } else if (!TextUtils.isEmpty(mDownloadableFileViewProcessor.mFullFile) && !mIsDocumentType) {
            setMessageImageNoPlaceholder(Uri.parse(mDownloadableFileViewProcessor.mFullFile));
        }

        updateContentDescription();
    }

    private void setMessageImage(Uri uri) {
        Resources resources = mFileStatusView.getContext().getResources();
        Resources.Theme theme = mFileStatusView.getContext().getTheme();
        VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(resources, R.drawable.lpmessaging_ui_image_light_large, theme);
        // A document with a resolved icon skips Picasso. Anything else loads from the URI's path
        // as a local File, showing the vector placeholder meanwhile and the broken icon on
        // failure.
        if (mIsDocumentType && mDocumentImageResourceId != 0) {
            mMessageImageView.setImageResource(mDocumentImageResourceId);
        } else {
            PicassoUtils.get(itemView.getContext())
                    .load(new File(uri.getPath()))
                    .error(R.drawable.lp_messaging_ui_icon_image_broken)
                    .placeholder(vectorDrawableCompat)
                    .centerCrop()
                    .fit()
                    .into(mMessageImageView);
        }
    }

    private void setIsDocumentType(String fileName) {
        // parse file type
        FileSharingType fileSharingType = FileSharingType.getFileTypeFromExtension(fileName.toLowerCase());

        if (FileSharingUtils.isDocumentType(fileSharingType)) {
            mIsDocumentType = true;

            switch (fileSharingType) {
                case PDF:
                    mDocumentImageResourceId = R.drawable.lp_pdf_thumbnail;
                    break;
                case DOCX:
                    mDocumentImageResourceId = R.drawable.lp_docx_thumbnail;
                    break;
                case XLSX:
                    mDocumentImageResourceId = R.drawable.lp_xlsx_thumbnail;
                    break;
                case PPTX:
                    mDocumentImageResourceId = R.drawable.lp_pptx_thumbnail;
                    break;
                default:
                    // A document type other than these four gets the broken-image icon as its
                    // thumbnail.
                    mDocumentImageResourceId = R.drawable.lp_messaging_ui_icon_image_broken;
                    break;
            }
        } else {
            mIsDocumentType = false;
        }
    }


    private void setMessageImageNoPlaceholder(Uri uri) {
        // With noPlaceholder, Picasso leaves the view's current drawable in place until the new
        // image is ready.
        LPLog.INSTANCE.d(TAG, mFileStatusView.hashCode() + " setMessageImageNoPlaceholder: " + "displaying imageUri: " + uri.getPath());
        PicassoUtils.get(itemView.getContext())
                .load(new File(uri.getPath()))
                .error(R.drawable.lp_messaging_ui_icon_image_broken)
                .noPlaceholder()
                .centerCrop()
                .fit()
                .into(mMessageImageView);
    }

    @Override
    public void setMessageText(String text, boolean isTextPayload) {
        super.setMessageText(text, isTextPayload);

        // hide the text view when there is no caption
        if(TextUtils.isEmpty(text)){
            // GONE removes the caption's space entirely, so an image without text takes no extra
            // room.
            mMessageTextView.setVisibility(View.GONE);
        }
        else{
            mMessageTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This must run on bind before applyChanges, because it sets the document flag. A preview uses
     * the download-flow status and a non-document full file uses the upload-flow status.
     * Otherwise, for example a document with only a full file, the row shows PREVIEW_ERROR and the
     * broken icon.
     */
    public void setMessageImage(String fullImage, String previewImage, FilesTable.LoadStatus loadStatus, String fileName) {
        setIsDocumentType(fileName);
        if (!TextUtils.isEmpty(previewImage)) {
            setMessageImage(Uri.parse(previewImage));
            mDownloadableFileViewProcessor.applyLoadStatusForDownloadFlow(loadStatus);

        } else if (!TextUtils.isEmpty(fullImage) && !mIsDocumentType) {
            setMessageImageNoPlaceholder(Uri.parse(fullImage));
            mDownloadableFileViewProcessor.applyLoadStatusForUploadFlow(loadStatus);

        } else {
            // set error state
            mDownloadableFileViewProcessor.applyLoadStatusForDownloadFlow(FilesTable.LoadStatus.PREVIEW_ERROR);
            mMessageImageView.setImageResource(R.drawable.lp_messaging_ui_icon_image_broken);
        }

    }

    public void setImageClickListener(View.OnClickListener imageClickListener) {
        // The null check keeps the setter usable on layouts that have no image view.
        if (mMessageImageView != null) {
            mMessageImageView.setOnClickListener(imageClickListener);
        }
    }

    public void setImageLongClickListener(View.OnLongClickListener onLongClickListener) {
        if (mMessageImageView != null) {
            mMessageImageView.setOnLongClickListener(onLongClickListener);
        }
    }

    @Override
    public void updateContentDescription(){

        // Without a context, nothing is updated and the previous descriptions remain.
        Context context = getContext();
        if(context != null){
            String agent = context.getResources().getString(R.string.lp_accessibility_agent);
            String fileOrPhoto = null;

            if(MessagingChatMessage.MessageType.AGENT_IMAGE == mMessageType){
                fileOrPhoto = context.getResources().getString(R.string.lp_accessibility_photo);
            }
            else{
                fileOrPhoto = context.getResources().getString(R.string.lp_accessibility_file);
            }

            String agentNickname = null;
            // An empty nickname becomes "", so the string below never contains "null" but does get
            // two adjacent spaces.
            if(!TextUtils.isEmpty(mAgentNickName)){
                agentNickname = mAgentNickName;
            }
            else{
                agentNickname = "";
            }

            // The string is built as agent label, comma, nickname, the photo or file word, colon,
            // caption text, comma, timestamp text, in that order.
            String accessibilityString = agent + ", " + agentNickname + " " + fileOrPhoto + ": " +
                    mMessageTextView.getText().toString() + ", " + mTimestampAccessibilityString;

            setContentDescription(accessibilityString);
            // The image itself is described only by the photo or file word, while the row carries
            // the full sentence.
            mMessageImageView.setContentDescription(fileOrPhoto);
        }
    }

    public AmsDownloadableFileViewProcessor getAmsDownloadableFileViewProcessor() {
        return mDownloadableFileViewProcessor;
    }

    @Override
    public void recycle() {
        super.recycle();
        // The drawable and both listeners are cleared so a reused row neither flashes the old
        // image nor handles taps for the previous message.
        mMessageImageView.setImageDrawable(null);
        setImageClickListener(null);
        setImageLongClickListener(null);
 }
}
