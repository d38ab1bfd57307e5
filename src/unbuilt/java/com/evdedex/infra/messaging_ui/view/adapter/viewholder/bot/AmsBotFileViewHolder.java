/*
 * Renders a bot message that carries a file, either as an image loaded from a local or preview
 * path or, when the holder was built for BOT_DOCUMENT, as a fixed thumbnail chosen by file type. A
 * download processor created in the constructor holds the file's paths, type and load status. Its
 * three callbacks switch the status icon, the progress animation and the announced accessibility
 * action between download and open. applyChanges passes the message bundle to that processor and
 * then reads its fields, while setMessageContent takes the same values as arguments. Spoken
 * descriptions are built from the bot label, nickname, file kind and caption.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder.bot;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.utils.AccessibilityUtilsKt;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.base.ParticipantFileViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.utils.AmsDownloadableFileViewProcessor;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.utils.ImageUtils;
import com.evdedex.infra.model.Message;
import com.evdedex.infra.utils.PicassoUtils;
import com.evdedex.messaging.background.filesharing.FileSharingType;
import com.evdedex.messaging.model.MessagingChatMessage;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class AmsBotFileViewHolder extends AmsBotViewHolder implements ParticipantFileViewHolder {

    public static final String TAG = "AmsBotFileViewHolder";
    /**
     * Created once per holder with the same item view and message type; its mPreviewImage,
     * mFullFile and mFileType fields are read directly as the paths and suffix for this message.
     */
    private final AmsDownloadableFileViewProcessor mDownloadableFileViewProcessor;

    private final ImageView mMessageImageView;
    private final ImageView mFileStatusView;
    /**
     * Fixed at construction: BOT_DOCUMENT selects the document branch in applyChanges,
     * updateContentDescription and setMessageContent, and any other value is handled as an image.
     */
    private final MessagingChatMessage.MessageType mMessageType;

    /**
     * View holder for bot file messages (images and documents).
     */
    public AmsBotFileViewHolder(final View itemView, final MessagingChatMessage.MessageType messageType) {
        super(itemView);

        mMessageType = messageType;

        mMessageImageView = itemView.findViewById(R.id.lpui_message_image);
        mFileStatusView = itemView.findViewById(R.id.lpui_message_status_image);

        // The download action is set before any load status is known, so the image announces a
        // download until a processor callback replaces it.
        AccessibilityUtilsKt.setAccessibilityClickAction(mMessageImageView, R.string.lp_accessibility_action_download);
        AccessibilityUtilsKt.clearAccessibilityClass(mMessageImageView);

        // Each override ties a load state to this holder's views. Not started shows the download
        // icon, requesting shows the progress bar, and completed hides the status icon and
        // switches the action to open; INVISIBLE keeps the icon's layout space.
        mDownloadableFileViewProcessor = new AmsDownloadableFileViewProcessor(itemView, messageType) {
            @Override
            protected void onNotStartedAction() {
                stopAnimation();
                mFileStatusView.setVisibility(View.VISIBLE);
                mFileStatusView.setImageResource(R.drawable.lpmessaging_ui_image_download);
                AccessibilityUtilsKt.setAccessibilityClickAction(AmsBotFileViewHolder.this.mMessageImageView, R.string.lp_accessibility_action_download);
            }

            @Override
            protected void onCompletedAction() {
                stopAnimation();
                mFileStatusView.setVisibility(View.INVISIBLE);
                AccessibilityUtilsKt.setAccessibilityClickAction(AmsBotFileViewHolder.this.mMessageImageView, R.string.lp_accessibility_action_open);
            }

            @Override
            protected void onRequestingUrlAction() {
                mFileStatusView.setVisibility(View.VISIBLE);
                // The status view is made visible before the progress bar starts; unlike the other
                // two callbacks, this one does not call stopAnimation.
                startProgressBar();
                AccessibilityUtilsKt.setAccessibilityClickAction(AmsBotFileViewHolder.this.mMessageImageView, R.string.lp_accessibility_action_download);
            }
        };
    }

    @Override
    public void applyChanges(Bundle message, Message rawRow) {
        // The base class is updated first, then the processor reads the same bundle; the three
        // values below are taken only after that call.
        super.applyChanges(message, rawRow);
        mDownloadableFileViewProcessor.applyChanges(message);

        final String previewUri = mDownloadableFileViewProcessor.mPreviewImage;
        final String fullImagePath = mDownloadableFileViewProcessor.mFullFile;
        final FilesTable.LoadStatus loadStatus = mDownloadableFileViewProcessor.getLoadStatus();

        // No thumbnail is set up for documents here; their icon is set only through
        // setMessageContent. Images pass the processor's full file path as the local path.
        if(mMessageType != MessagingChatMessage.MessageType.BOT_DOCUMENT) {
            setupAsImage(fullImagePath, previewUri, loadStatus);
        }
        updateContentDescription();
    }

    @Override
    public void setMessageText(String message) {
        super.setMessageText(message);

        // A null or empty caption hides the text view with GONE, so a bare image reserves no space
        // for it.
        if(TextUtils.isEmpty(message))
            mMessageTextView.setVisibility(View.GONE);
        else
            mMessageTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateContentDescription() {
        if(mMessageType == MessagingChatMessage.MessageType.BOT_DOCUMENT) {
            final String fileSuffix = mDownloadableFileViewProcessor.mFileType;
            // With no suffix the method returns early, and any earlier description on the image
            // view stays in place.
            if(TextUtils.isEmpty(fileSuffix))
                return;

            // Lower-casing makes "PDF" and "pdf" resolve to the same FileSharingType.
            final FileSharingType fileSharingType = FileSharingType.getFileTypeFromExtension(fileSuffix.toLowerCase());
            updateContentDescriptionForDocument(fileSharingType);
        } else {
            updateContentDescriptionForImage();
        }
    }

    /**Get the controller that handles all download logic.
     *
     * @return DownloadableFileViewProcessor
     */
    public AmsDownloadableFileViewProcessor getAmsDownloadableFileViewProcessor() {
        return mDownloadableFileViewProcessor;
    }

    @Override
    public void recycle() {
        // Clearing the drawable and both listeners keeps a reused holder from showing the previous
        // file or firing its handlers.
        super.recycle();

        mMessageImageView.setImageDrawable(null);
        setOnImageClickListener(null);
        setOnImageLongClickListener(null);
    }

    @Override
    public void setOnImageClickListener(@Nullable View.OnClickListener listener) {
        if(mMessageImageView != null)
            mMessageImageView.setOnClickListener(listener);
    }

    @Override
    public void setOnImageLongClickListener(@Nullable View.OnLongClickListener listener) {
        if(mMessageImageView != null)
            mMessageImageView.setOnLongClickListener(listener);
    }

    @NonNull
    @Override
    public AmsDownloadableFileViewProcessor getFileProcessor() {
        return mDownloadableFileViewProcessor;
    }

    @Override
    public void setMessageContent(String imageLocal, String imagePreview, FilesTable.LoadStatus status, String fileType) {
        if(mMessageType == MessagingChatMessage.MessageType.BOT_DOCUMENT) {
            setupAsDocument(imageLocal, imagePreview, status, fileType);
        } else {
            setupAsImage(imageLocal, imagePreview, status);
        }
    }

    /**
     * A preview wins over a local path: for example, preview "" and local "/data/a.jpg" takes the
     * upload flow with the given status. With neither path, PREVIEW_ERROR is applied and the
     * broken-image icon is shown.
     */
    private void setupAsImage(String imageLocal, String imagePreview, FilesTable.LoadStatus status) {
        if (!TextUtils.isEmpty(imagePreview)) { // preview available: download flow
            setImageContent(Uri.parse(imagePreview));
            mDownloadableFileViewProcessor.applyLoadStatusForDownloadFlow(status);
        } else if (!TextUtils.isEmpty(imageLocal)) { // uploaded
            setImageContent(Uri.parse(imageLocal));
            mDownloadableFileViewProcessor.applyLoadStatusForUploadFlow(status);
        } else {
            mDownloadableFileViewProcessor.applyLoadStatusForDownloadFlow(FilesTable.LoadStatus.PREVIEW_ERROR);
            mMessageImageView.setImageResource(R.drawable.lp_messaging_ui_icon_image_broken);
        }
    }


    private void setImageContent(Uri uri) {
        final Context context = itemView.getContext();
        final RequestCreator imageCreator = PicassoUtils.get(context).load(new File(uri.getPath()))
                .error(R.drawable.lp_messaging_ui_icon_image_broken);

        final Drawable placeHolderDrawable = ImageUtils.getImagePlaceHolder(context);
        // The placeholder is applied only when ImageUtils supplies one; otherwise the view shows
        // nothing until the load finishes.
        if (placeHolderDrawable != null) {
            imageCreator.placeholder(placeHolderDrawable);
        }
        // fit() sizes the decode to the image view's measured bounds and centerCrop fills it,
        // trimming whichever side overflows.
        imageCreator.centerCrop().fit().into(mMessageImageView);
    }

    /**
     * Update the content description for the image
     */
    public void updateContentDescriptionForImage() {
        // The description reads "<bot> <nickname>: <image>, <caption>, <ending>", and the caption
        // part is dropped when the text view is empty. Without a context nothing is changed.
        final Context context = getContext();
        if(context != null) {
            final String botText = context.getString(R.string.lp_accessibility_bot);
            final String imageText = context.getString(R.string.lp_accessibility_image);

            StringBuilder cd = new StringBuilder();
            cd.append(botText + " ")
                    .append(getNickName() + ": ")
                    .append(imageText + ", ");

            String text = mMessageTextView.getText().toString();
            if(!TextUtils.isEmpty(text)) {
                cd.append(text + ", ");
            }

            cd.append(getContentDescriptionEnding());
            mMessageImageView.setContentDescription(cd.toString());
        }
    }

    /**
     * Setup view - As document
     * @param imageLocal local path
     * @param imagePreview remote path
     * @param loadStatus file status
     * @param fileSuffix file suffix
     */
    private void setupAsDocument(String imageLocal, String imagePreview, FilesTable.LoadStatus loadStatus, String fileSuffix) {
        // The icon and description are set before the status is applied. The preview and local
        // path checks run in the same order as setupAsImage, but no image is loaded. The fallback
        // PREVIEW_ERROR leaves the type icon in place.
        final FileSharingType fileSharingType = FileSharingType.getFileTypeFromExtension(fileSuffix.toLowerCase());
        setFileIcon(fileSharingType);
        updateContentDescriptionForDocument(fileSharingType);
        if (!TextUtils.isEmpty(imagePreview)) { // preview available: download flow
            mDownloadableFileViewProcessor.applyLoadStatusForDownloadFlow(loadStatus);
        } else if (!TextUtils.isEmpty(imageLocal)) { // uploaded
            mDownloadableFileViewProcessor.applyLoadStatusForUploadFlow(loadStatus);
        } else {
            mDownloadableFileViewProcessor.applyLoadStatusForDownloadFlow(FilesTable.LoadStatus.PREVIEW_ERROR);
        }
    }

    /**
     * Update the content description for document sharing.
     */
    public void updateContentDescriptionForDocument(FileSharingType fileSharingType) {
        final Context context = getContext();
        if(context != null) {
            final String botText = context.getString(R.string.lp_accessibility_bot);
            final String documentText = context.getString(R.string.lp_accessibility_document);
            final String documentTypeText = AccessibilityUtilsKt.getAccessibilityNameForFileType(context,fileSharingType);

            StringBuilder cd = new StringBuilder();
            cd.append(botText + " ")
                    .append(getNickName() + ": ")
                    .append(documentTypeText + ", ")
                    .append(documentText + ", ");

            String text = mMessageTextView.getText().toString();
            if(!TextUtils.isEmpty(text)) {
                cd.append(text + ", ");
            }

            cd.append(getContentDescriptionEnding());
            mMessageImageView.setContentDescription(cd.toString());
        }
    }

    /**
     * Set the document thumbnail matching the file type
     * @param fileSharingType type of the shared file
     */
    public void setFileIcon(FileSharingType fileSharingType) {
        // Types other than the four listed keep the broken-image icon as their thumbnail.
        int documentThumbnail = R.drawable.lp_messaging_ui_icon_image_broken;
        switch (fileSharingType) {
            case PDF:
                documentThumbnail = R.drawable.lp_pdf_thumbnail;
                break;
            case DOCX:
                documentThumbnail = R.drawable.lp_docx_thumbnail;
                break;
            case XLSX:
                documentThumbnail = R.drawable.lp_xlsx_thumbnail;
                break;
            case PPTX:
                documentThumbnail = R.drawable.lp_pptx_thumbnail;
                break;
        }
        mMessageImageView.setImageResource(documentThumbnail);
    }
}
