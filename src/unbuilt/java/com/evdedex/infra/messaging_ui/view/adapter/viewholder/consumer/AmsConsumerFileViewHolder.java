/*
 * Binds a chat row for an image or document the consumer sent, setting its thumbnail or file-type
 * icon, a status overlay and spoken accessibility text. The message type given to the constructor
 * decides between image and document handling for the life of the holder. setMessageContent does a
 * full bind, while applyChanges first feeds a Bundle to the downloadable-file processor and then
 * reads that processor's preview path, full path and load status. The processor's three overridden
 * callbacks are what change the status icon and the accessibility click label as the file's state
 * moves. recycle clears listeners and the drawable so a reused row keeps nothing from its last
 * message.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder.consumer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.utils.AccessibilityUtilsKt;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.utils.AmsDownloadableFileViewProcessor;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.utils.ImageUtils;
import com.evdedex.infra.model.Message;
import com.evdedex.infra.utils.PicassoUtils;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.background.filesharing.FileSharingType;
import com.evdedex.messaging.model.MessagingChatMessage;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class AmsConsumerFileViewHolder extends AmsConsumerViewHolder {
    public static final String TAG = "AmsConsumerFileViewHolder";
    private final ImageView mMessageImageView;
    private final ImageView mFileStatusView;
    private final AmsDownloadableFileViewProcessor mDownloadableFileViewProcessor;
    private final MessagingChatMessage.MessageType mMessageType;
    private final RelativeLayout mConsumerViewHolder;

    /**
     * @param itemView     parent view group
     * @param messageType  view type
     */
    public AmsConsumerFileViewHolder(View itemView, MessagingChatMessage.MessageType messageType) {
        super(itemView, messageType);

        mMessageImageView = itemView.findViewById(R.id.lpui_message_image);
        mFileStatusView = itemView.findViewById(R.id.lpui_message_status_image);
        mConsumerViewHolder = itemView.findViewById(R.id.lpui_consumer_view_holder);
        // Stored so every later branch can tell a document from an image.
        mMessageType = messageType;

        // changing accessibility click to "download" until we need to "open".
        AccessibilityUtilsKt.setAccessibilityClickAction(mMessageImageView, R.string.lp_accessibility_action_download);
        AccessibilityUtilsKt.clearAccessibilityClass(mMessageImageView);

        // The overridden callbacks change the outer holder's image view through
        // AmsConsumerFileViewHolder.this, so the announced click action reads download until the
        // file is complete and open after that.
        mDownloadableFileViewProcessor = new AmsDownloadableFileViewProcessor(itemView, messageType){

            @Override
            protected void onNotStartedAction() {
                // stop any if exists
                stopAnimation();
                // Shown with the download drawable so the user can see the file is not yet
                // fetched.
                mFileStatusView.setVisibility(View.VISIBLE);
                mFileStatusView.setImageResource(R.drawable.lpmessaging_ui_image_download);
                AccessibilityUtilsKt.setAccessibilityClickAction(AmsConsumerFileViewHolder.this.mMessageImageView,
                        R.string.lp_accessibility_action_download);
            }

            @Override
            protected void onCompletedAction() {
                stopAnimation();
                // INVISIBLE rather than GONE keeps the status icon's layout space, so the row does
                // not shift when a file completes.
                mFileStatusView.setVisibility(View.INVISIBLE);
                AccessibilityUtilsKt.setAccessibilityClickAction(AmsConsumerFileViewHolder.this.mMessageImageView,
                        R.string.lp_accessibility_action_open);
            }

            @Override
            protected void onRequestingUrlAction() {
                // The icon stays visible while the progress indicator runs and the URL is being
                // requested.
                mFileStatusView.setVisibility(View.VISIBLE);
                startProgressBar();
                AccessibilityUtilsKt.setAccessibilityClickAction(AmsConsumerFileViewHolder.this.mMessageImageView,
                        R.string.lp_accessibility_action_download);
            }
        };
    }

    @Override
    public void applyChanges(Bundle changes, Message message){
        super.applyChanges(changes, message);
        // The processor must take the changes before its preview path, full path and load status
        // are read below, or those values would be stale.
        mDownloadableFileViewProcessor.applyChanges(changes);
        String previewImagePath = mDownloadableFileViewProcessor.mPreviewImage;
        String fullImagePath = mDownloadableFileViewProcessor.mFullFile;
        FilesTable.LoadStatus loadStatus = mDownloadableFileViewProcessor.getLoadStatus();
        // Documents are not redrawn here; only their content description is refreshed below.
        if (mMessageType != MessagingChatMessage.MessageType.CONSUMER_DOCUMENT) {
            setupAsImage(fullImagePath, previewImagePath, loadStatus);
        }
        updateContentDescription();
    }

    @Override
    public void setMessageText(String messageText) {
        super.setMessageText(messageText);
        // A null or empty caption hides the text view with GONE so it takes no space in the row.
        if (TextUtils.isEmpty(messageText)) {
            mMessageTextView.setVisibility(View.GONE);
        } else {
            mMessageTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * fileType is only used for documents, where it is lowercased, so it must be non-null when the
     * holder's type is CONSUMER_DOCUMENT.
     */
    public void setMessageContent(String fullImagePath, String previewImagePath, FilesTable.LoadStatus loadStatus,
                                  String fileType) {
        if (mMessageType == MessagingChatMessage.MessageType.CONSUMER_DOCUMENT){
            setupAsDocument(fullImagePath, previewImagePath, loadStatus, fileType);
        } else {
            setupAsImage(fullImagePath, previewImagePath, loadStatus);
        }
    }

    @Override
    protected int resend(Message message, MessagingChatMessage.MessageType messageType) {
        // The processor's file row id is passed so the resend refers to the file record already
        // bound to this row.
        return MessagingFactory.getInstance().getController().resendMessage(message.getEventId(),
                message.getDialogId(),mDownloadableFileViewProcessor.getFileRowId(), messageType, false);
    }

    public void setImageClickListener(View.OnClickListener listener) {
        // Both the image and its container get the same listener, so a tap on either acts the
        // same; the null checks cover layouts that lack one of the views.
        if (mMessageImageView != null) {
            mMessageImageView.setOnClickListener(listener);
        }

        if (mConsumerViewHolder != null){
            mConsumerViewHolder.setOnClickListener(listener);
        }
    }

    public void setImageLongClickListener(View.OnLongClickListener longClickListener) {
        if (mMessageImageView != null) {
            mMessageImageView.setOnLongClickListener(longClickListener);
        }

        if (mConsumerViewHolder != null){
            mConsumerViewHolder.setOnLongClickListener(longClickListener);
        }
    }

    @Override
    public void updateContentDescription()
    {
        if (mMessageType == MessagingChatMessage.MessageType.CONSUMER_DOCUMENT) {
            // With an empty file type the document description is left as it was, though the
            // resend button description is still refreshed below.
            String fileType = mDownloadableFileViewProcessor.mFileType;
            if (!TextUtils.isEmpty(fileType)) {
                FileSharingType fileSharingType = FileSharingType.getFileTypeFromExtension(fileType.toLowerCase());
                updateContentDescriptionForDocument(fileSharingType);
            }
        } else {
            updateContentDescriptionForImage();
        }

        updateContentDescriptionForResendButton();
    }

    public AmsDownloadableFileViewProcessor getAmsDownloadableFileViewProcessor() {
        return mDownloadableFileViewProcessor;
    }

    @Override
    public void recycle(){
        // Passing null to both setters removes the previous message's handlers from the reused
        // views.
        super.recycle();

        // clear listeners and data
        setImageClickListener(null);
        setImageLongClickListener(null);
        mMessageImageView.setImageDrawable(null);
    }

    private void updateContentDescriptionForResendButton() {
        Context context = itemView.getContext();
        String fileSource;
        if (mMessageType == MessagingChatMessage.MessageType.CONSUMER_DOCUMENT) {
            fileSource = context.getResources().getString(R.string.lp_accessibility_file);
        } else {
            fileSource = context.getResources().getString(R.string.lp_accessibility_image);
        }

        // The result is the resend string, a space, then the file or image string, chosen by
        // message type.
        String resendButtonContentDescription = context.getResources().getString(R.string.lp_accessibility_resend)
                                                    + " " + fileSource;
        mMessageErrorView.setContentDescription(resendButtonContentDescription);
    }

    private void setupAsImage(String fullImagePath, String previewImagePath, FilesTable.LoadStatus loadStatus) {
        // A preview path takes precedence and means the download flow. A full path alone means the
        // upload flow. With neither, the state is forced to PREVIEW_ERROR and the broken-image
        // icon is shown.
        if(!TextUtils.isEmpty(previewImagePath)) {
            Uri previewImageUri = Uri.parse(previewImagePath);
            setImageContent(previewImageUri);
            mDownloadableFileViewProcessor.applyLoadStatusForDownloadFlow(loadStatus);

        } else if(!TextUtils.isEmpty(fullImagePath)) {
            Uri imageUri = Uri.parse(fullImagePath);
            setImageContent(imageUri);
            mDownloadableFileViewProcessor.applyLoadStatusForUploadFlow(loadStatus);
        } else {
            mDownloadableFileViewProcessor.applyLoadStatusForDownloadFlow(FilesTable.LoadStatus.PREVIEW_ERROR);
            mMessageImageView.setImageResource(R.drawable.lp_messaging_ui_icon_image_broken);
        }
    }

    private void setImageContent(Uri imageUri) {
        Context context = itemView.getContext();
        RequestCreator requestCreator = PicassoUtils.get(context).load(new File(imageUri.getPath())).error(R.drawable.lp_messaging_ui_icon_image_broken);
        Drawable placeHolderImage = ImageUtils.getImagePlaceHolder(context);
        // A placeholder is set only when ImageUtils supplies one; otherwise the view shows nothing
        // until the load ends.
        if (placeHolderImage != null){
            requestCreator.placeholder(placeHolderImage);
        }

        // fit() waits until the image view is measured and resizes the image to its bounds, and
        // centerCrop fills those bounds by cropping the overflow.
        requestCreator.centerCrop().fit().into(mMessageImageView);
    }

    public void updateContentDescriptionForImage(){
        Context context = getContext();
        // No description is set when the holder has no context.
        if (context != null) {
            String you = context.getString(R.string.lp_accessibility_you);
            String image = context.getString(R.string.lp_accessibility_image);

            // Builds "<you>: <image>, " then the caption and a comma only when the caption is
            // non-empty, then the shared ending. For example, the caption "Receipt" gives "<you>:
            // <image>, Receipt, <ending>".
            StringBuilder contentDescriptionBuilder = new StringBuilder();
            contentDescriptionBuilder
                    .append(you + ": ")
                    .append(image + ", ");

            String description = mMessageTextView.getText().toString();
            if (!TextUtils.isEmpty(description)) {
                contentDescriptionBuilder.append(description + ", ");
            }

            contentDescriptionBuilder.append(getContentDescriptionEnding());
            mMessageImageView.setContentDescription(contentDescriptionBuilder.toString());
        }
    }

    private void setupAsDocument(String fullImagePath, String previewImagePath, FilesTable.LoadStatus loadStatus,
                                 String fileType) {
        // The extension is lowercased before lookup, as in updateContentDescription, so "PDF" and
        // "pdf" map to the same type.
        FileSharingType fileSharingType = FileSharingType.getFileTypeFromExtension(fileType.toLowerCase());
        setFileIcon(fileSharingType);
        updateContentDescriptionForDocument(fileSharingType);

        // Same preview, full and neither ordering as setupAsImage, but no image is loaded, because
        // the icon already comes from the file type.
        if(!TextUtils.isEmpty(previewImagePath)) {
            mDownloadableFileViewProcessor.applyLoadStatusForDownloadFlow(loadStatus);

        } else if(!TextUtils.isEmpty(fullImagePath)) {
            mDownloadableFileViewProcessor.applyLoadStatusForUploadFlow(loadStatus);
        } else {
            mDownloadableFileViewProcessor.applyLoadStatusForDownloadFlow(FilesTable.LoadStatus.PREVIEW_ERROR);
        }
    }

    public void updateContentDescriptionForDocument(FileSharingType fileSharingType){
        Context context = getContext();
        if (context != null) {
            String you = context.getString(R.string.lp_accessibility_you);
            String document = context.getString(R.string.lp_accessibility_document);
            String fileType = AccessibilityUtilsKt.getAccessibilityNameForFileType(context, fileSharingType);

            StringBuilder contentDescriptionBuilder = new StringBuilder();
            contentDescriptionBuilder
                    .append(you + ": ")
                    .append(fileType + ", ")
                    .append(document + ", ");

            String description = mMessageTextView.getText().toString();
            if (!TextUtils.isEmpty(description)) {
                contentDescriptionBuilder.append(description + ", ");
            }

            contentDescriptionBuilder.append(getContentDescriptionEnding());
            mMessageImageView.setContentDescription(contentDescriptionBuilder.toString());
        }
    }

    public void setFileIcon(FileSharingType fileSharingType) {
        int filePlaceholderResId;
        // Only PDF, DOCX, XLSX and PPTX get their own thumbnail; every other type falls back to
        // the broken-image drawable.
        switch (fileSharingType) {
            case PDF:
                filePlaceholderResId = R.drawable.lp_pdf_thumbnail;
                break;

            case DOCX:
                filePlaceholderResId = R.drawable.lp_docx_thumbnail;
                break;

            case XLSX:
                filePlaceholderResId = R.drawable.lp_xlsx_thumbnail;
                break;

            case PPTX:
                filePlaceholderResId = R.drawable.lp_pptx_thumbnail;
                break;

            default:
                filePlaceholderResId = R.drawable.lp_messaging_ui_icon_image_broken;
        }

        mMessageImageView.setImageResource(filePlaceholderResId);
    }
}
