/*
 * Shows a file or image that the consumer sent, with a thumbnail and a load-status icon. A
 * subclass of AmsDownloadableFileViewProcessor owns the status icon and holds the file type,
 * preview path, full-file path and row id that this holder reads. setIsDocumentType sets
 * mIsDocumentType and mDocumentImageResourceId, and the image setters read them, so it must run
 * before any image is set. Documents show a fixed thumbnail by type; other files are loaded from
 * disk with Picasso. recycle clears the listeners and the image so a reused row starts empty.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.model.Message;
import com.evdedex.infra.utils.PicassoUtils;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.background.filesharing.FileSharingType;
import com.evdedex.messaging.model.MessagingChatMessage;
import com.evdedex.messaging.utils.FileSharingUtils;

import java.io.File;

public class AmsConsumerFileViewHolder extends AmsConsumerViewHolder {

    /**
     * Log tag for the debug and error lines below.
     */
    public static final String TAG = "AmsConsumerFileViewHolder";
    protected ImageView                          mFileStatusView;
    protected AmsDownloadableFileViewProcessor mDownloadableFileViewProcessor;
    protected MessagingChatMessage.MessageType mMessageType;

    private ImageView mMessageImageView;

    /**
     * Set only by setIsDocumentType; when true and a thumbnail id is set, both image setters skip
     * Picasso.
     */
    private boolean mIsDocumentType;

    /**
     * Zero means no thumbnail has been chosen yet; setIsDocumentType assigns a non-zero id on
     * every document path.
     */
    private int mDocumentImageResourceId;

    private RelativeLayout mConsumerViewHolder;


    public AmsConsumerFileViewHolder(View itemView, MessagingChatMessage.MessageType messageType) {
        super(itemView, messageType);

        mMessageImageView = this.itemView.findViewById(R.id.lpui_message_image);

        mFileStatusView = this.itemView.findViewById(R.id.lpui_message_status_image);

        mConsumerViewHolder = this.itemView.findViewById(R.id.lpui_consumer_view_holder);

        mMessageType = messageType;
        // Each status callback here drives the shared status icon. Not started shows the download
        // icon, completed hides it (INVISIBLE keeps its space) and requesting a URL shows it with
        // the progress animation.
        mDownloadableFileViewProcessor = new AmsDownloadableFileViewProcessor(itemView, messageType) {
            @Override
            protected void onNotStartedAction() {
                mDownloadableFileViewProcessor.stopAnimation();
                mDownloadableFileViewProcessor.mFileStatusView.setVisibility(View.VISIBLE);
                mDownloadableFileViewProcessor.mFileStatusView.setImageResource(R.drawable.lpmessaging_ui_image_download);
            }

            @Override
            protected void onCompletedAction() {
                mDownloadableFileViewProcessor.stopAnimation();
                mDownloadableFileViewProcessor.mFileStatusView.setVisibility(View.INVISIBLE);
            }

            @Override
            protected void onRequestingUrlAction() {
                mDownloadableFileViewProcessor.mFileStatusView.setVisibility(View.VISIBLE);
                mDownloadableFileViewProcessor.startProgressBar();
            }
        };
    }

    @Override
    public void applyChanges(Bundle b, Message message) {
        super.applyChanges(b, message);
        // Must run before the reads below, because it refreshes mFileTpe, mPreviewImage and
        // mFullFile from the bundle.
        mDownloadableFileViewProcessor.applyChanges(b);

        LPLog.INSTANCE.d(TAG, "File type: " + mDownloadableFileViewProcessor.mFileTpe);
        // An empty type leaves the document flag from the previous call, so the image choice below
        // may use stale state.
        if (!TextUtils.isEmpty(mDownloadableFileViewProcessor.mFileTpe)) {
            setIsDocumentType(mDownloadableFileViewProcessor.mFileTpe);
        }

        // A preview is preferred. The full file is used only when there is no preview, and it
        // loads without a placeholder.
        if (!TextUtils.isEmpty(mDownloadableFileViewProcessor.mPreviewImage)) {
            setMessageImage(Uri.parse(mDownloadableFileViewProcessor.mPreviewImage));
        } else if (!TextUtils.isEmpty(mDownloadableFileViewProcessor.mFullFile)) {
            setMessageImageNoPlaceholder(Uri.parse(mDownloadableFileViewProcessor.mFullFile));
        }
    }

    @Override
    public void setMessageText(String text, boolean showTimestamp) {
        super.setMessageText(text, showTimestamp);
        // An empty caption hides the text view, so an image-only bubble has no blank line.
        if (TextUtils.isEmpty(text)) {
            this.mMessageTextView.setVisibility(View.GONE);
        } else {
            this.mMessageTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * attempts to set the current retrieved image to the message holder
     *
     * @param fullImagePath full image path
     * @param previewImage preview image uri
     * @param previewState  {@linkplain FilesTable.LoadStatus} preview state
     */
    public void setMessageImage(String fullImagePath, String previewImage, FilesTable.LoadStatus previewState, String fileExtension) {

        // fileExtension must be non-null, since setIsDocumentType lowercases it. Example: "pdf"
        // with no preview is a document, so the else branch passes a null Uri and the PDF
        // thumbnail is shown.
        setIsDocumentType(fileExtension);

        // A non-document with no preview falls back to the full local file and upload-flow status;
        // with neither path it shows the broken icon and PREVIEW_ERROR.
        if (TextUtils.isEmpty(previewImage) && !mIsDocumentType) {
            if (!TextUtils.isEmpty(fullImagePath)) {
                setMessageImage(Uri.parse(fullImagePath));
                mDownloadableFileViewProcessor.applyLoadStatusForUploadFlow(previewState);
            } else {
                mDownloadableFileViewProcessor.applyLoadStatusForDownloadFlow(FilesTable.LoadStatus.PREVIEW_ERROR);
                mMessageImageView.setImageResource(R.drawable.lp_messaging_ui_icon_image_broken);
            }
        } else {
            // A null Uri is only reached for documents, whose branch in setMessageImage(Uri) never
            // reads it.
            Uri resourceUri = TextUtils.isEmpty(previewImage) ? null : Uri.parse(previewImage);
            setMessageImage(resourceUri);
            mDownloadableFileViewProcessor.applyLoadStatusForDownloadFlow(previewState);
        }
    }

    @Override
    protected int resend(Message messageRecord, MessagingChatMessage.MessageType messageType) {
        return MessagingFactory.getInstance().getController().resendMessage(messageRecord.getEventId(),
                                                                            messageRecord.getDialogId(),
                                                                            mDownloadableFileViewProcessor.mFileRowId,
                                                                            messageType,
                                                                            false);
    }

    /**
     * sets the image to the message holder
     *
     * @param imageUri direct image uri
     */
    private void setMessageImage(Uri imageUri) {

        // Failures while building the placeholder or the File are logged under ERR_00000112
        // instead of being thrown to the adapter.
        try {
            Resources response = mFileStatusView.getContext().getResources();
            Resources.Theme theme = mFileStatusView.getContext().getTheme();
            // The vector placeholder is inflated with the current theme, so theme attributes in
            // the drawable resolve.
            final VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(response, R.drawable.lpmessaging_ui_image_light_large, theme);

            if (mIsDocumentType && (mDocumentImageResourceId != 0)) {
                mMessageImageView.setImageResource(mDocumentImageResourceId);
            } else {
                PicassoUtils.get(this.itemView.getContext())
                    .load(new File(imageUri.getPath()))
                    .error(R.drawable.lp_messaging_ui_icon_image_broken)
                    .placeholder(vectorDrawable)
                    .centerCrop()
                    .fit()
                    .into(mMessageImageView);
            }
        } catch (Exception e) {
            LPLog.INSTANCE.e(TAG, ErrorCode.ERR_00000112, "Failed to set message image: ", e);
        }
    }

    /**
     * Makes the same document/Picasso choice as setMessageImage(Uri), but with no placeholder and
     * no try/catch.
     */
    private void setMessageImageNoPlaceholder(Uri imageUri) {
        if (mIsDocumentType && (mDocumentImageResourceId != 0)) {
            mMessageImageView.setImageResource(mDocumentImageResourceId);
        } else {
            LPLog.INSTANCE.d(TAG, "At setMessageImageNoPlaceholder: " + mIsDocumentType + " " + mDocumentImageResourceId);
            PicassoUtils.get(this.itemView.getContext())
                    .load(new File(imageUri.getPath()))
                    .error(R.drawable.lp_messaging_ui_icon_image_broken)
                    .noPlaceholder()
                    .centerCrop()
                    .fit()
                    .into(mMessageImageView);
        }
    }

    /**
     * set a click listener for the message image
     */
    public void setImageClickListener(View.OnClickListener onClickListener) {
        if(mMessageImageView != null) {
            mMessageImageView.setOnClickListener(onClickListener);
        }
        if(mConsumerViewHolder != null) {
            mConsumerViewHolder.setOnClickListener(onClickListener);
        }
    }

    /**
     * set a long click listener for the message image
     */
    public void setImageLongClickListener(View.OnLongClickListener onLongClickListener) {
        if(mMessageImageView != null) {
            mMessageImageView.setOnLongClickListener(onLongClickListener);
        }
        if(mConsumerViewHolder != null) {
            mConsumerViewHolder.setOnLongClickListener(onLongClickListener);
        }
    }
    
    private void setIsDocumentType(String fileExtension) {

        // Lowercased so "PDF" and "pdf" map to the same type. Any document type other than the
        // four listed gets the broken-image icon as its thumbnail.
        FileSharingType fileType = FileSharingType.getFileTypeFromExtension(fileExtension.toLowerCase());
        
        if (FileSharingUtils.isDocumentType(fileType)) {
            this.mIsDocumentType = true;
            switch (fileType) {
                case PDF:
                    this.mDocumentImageResourceId = R.drawable.lp_pdf_thumbnail;
                    break;
                case DOCX:
                    this.mDocumentImageResourceId = R.drawable.lp_docx_thumbnail;
                    break;
                case XLSX:
                    this.mDocumentImageResourceId = R.drawable.lp_xlsx_thumbnail;
                    break;
                case PPTX:
                    this.mDocumentImageResourceId = R.drawable.lp_pptx_thumbnail;
                    break;
                default:
                    this.mDocumentImageResourceId = R.drawable.lp_messaging_ui_icon_image_broken;
                    break;
            }
        } else {
            this.mIsDocumentType = false;
        }
    }

    @Override
    public void updateContentDescription() {
        Context context = getContext();

        if(context != null) {
            String youTitle = context.getResources().getString(R.string.lp_accessibility_you);

            String fileTitle;
            if(mMessageType == MessagingChatMessage.MessageType.CONSUMER_DOCUMENT) {
                fileTitle = context.getResources().getString(R.string.lp_accessibility_file);
            }
            else {
                fileTitle = context.getResources().getString(R.string.lp_accessibility_photo);
            }

            String fileResendTitle = context.getResources().getString(R.string.lp_accessibility_resend) + " " + fileTitle;

            String statusText = getStatusText();
            String accessibilityContentDescription = youTitle + ", "
                + fileTitle + ": " + mMessageTextView.getText().toString() + ", ";

            accessibilityContentDescription += mTimestampAccessibilityString + " " + statusText;

            setContentDescription(accessibilityContentDescription);

            mMessageImageView.setContentDescription(fileTitle);
            mMessageErrorView.setContentDescription(fileResendTitle);
        }
    }

    /**
     * Gives callers the processor, so they can push load-status changes to this row.
     */
    public AmsDownloadableFileViewProcessor getAmsDownloadableFileViewProcessor() {
        return mDownloadableFileViewProcessor;
    }

    @Override
    public void recycle() {

        // The superclass is recycled first; then the listeners and the image are cleared so the
        // next bind does not briefly show the old picture.
        super.recycle();

        // must clean the listeners in recycle - to avoid duplication listeners
        setImageClickListener(null);
        setImageLongClickListener(null);
        mMessageImageView.setImageDrawable(null);
    }
}
