/*
 * Shows a preview of a file picked for sending, either a document thumbnail with its file name or
 * the image itself, next to a caption field, and sends the file with that caption on request.
 * newInstance packs the arguments, onCreate reads them and works out the file type and form title,
 * and onViewCreated binds the views, sets up the send controls and then draws the preview. While
 * resumed, the fragment tells a parent implementing NestedFragmentsContainerCallbacks to enter
 * caption preview mode, and it leaves that mode on pause. Sending, by button or keyboard action,
 * hands the file and caption to the messaging controller, marks the file uploaded and asks the
 * parent to slide this fragment out. A camera image that was never sent is deleted when the
 * fragment is destroyed for good.
 */
package com.evdedex.infra.messaging_ui.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evdedex.infra.configuration.Configuration;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.utils.DocumentUtils;
import com.evdedex.infra.utils.ImageUtils;
import com.evdedex.infra.utils.PicassoUtils;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.background.filesharing.FileSharingType;
import com.evdedex.messaging.utils.FileSharingUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;

import java.io.File;

/**
 * Create instances through newInstance so that onCreate finds its arguments; without them the
 * brand id and URI stay null, the orientation stays 0 and the camera flag stays false.
 */
public class CaptionPreviewFragment extends Fragment {
    public static final String TAG = "CaptionPreviewFragment";
    /**
     * Bundle keys under which newInstance stores the values and onCreate reads them back.
     */
    public static final String BRAND_ID = "BRAND_ID";
    public static final String IMAGE_URI = "IMAGE_URI";
    public static final String IMAGE_ORIENTATION = "IMAGE_ORIENTATION";
    public static final String IMAGE_FROM_CAMERA = "IMAGE_FROM_CAMERA";

    // Values read from the fragment arguments
    private String mBrandId;
    /**
     * The file's URI as a string, used for type detection, preview loading, sending and, for
     * camera images, deletion.
     */
    private String mImageUriString;
    /**
     * Rotation passed to Picasso for image previews; 0 when the argument is absent.
     */
    private int mOrientation;
    /**
     * True for camera captures, which makes onDestroy delete the file if it was never sent.
     */
    private boolean mImageFromCamera;

    private EditText mCaptionEditText;
    private Button mTextSendButton;
    private ImageButton mImageSendButton;
    private TextView mLabelTextView;
    private ImageView mPreviewImage;
    /**
     * Set in onCreate from the URI; it chooses between the document and image previews and is
     * passed to sendFileMessage.
     */
    private FileSharingType mFileType;
    private TextView mFileNameTextView;
    /**
     * Title given to the parent on entering and leaving caption preview mode: the send-document
     * string for document types, the send-photo string otherwise.
     */
    private String formTitle;
    /**
     * Set once startFileUpload has handed the file to the controller, so onDestroy keeps a camera
     * image that was sent.
     */
    private boolean isFileUploaded;

    /**
     * Parent callback, held only from onResume until onPause or onDestroy; null when the parent
     * does not implement the interface.
     */
    private NestedFragmentsContainerCallbacks mNestedFragmentsContainerCallbacks;

    /**
     * Storing the values in the arguments bundle lets onCreate read them again when the framework
     * recreates the fragment, for example after a rotation.
     */
    public static CaptionPreviewFragment newInstance(String brandId, String uri, int orientation, boolean imageFromCamera) {
        Bundle args = new Bundle();
        args.putString(BRAND_ID, brandId);
        args.putString(IMAGE_URI, uri);
        args.putInt(IMAGE_ORIENTATION, orientation);
        args.putBoolean(IMAGE_FROM_CAMERA, imageFromCamera);

        CaptionPreviewFragment fragment = new CaptionPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mBrandId = getArguments().getString(BRAND_ID);
            mImageUriString = getArguments().getString(IMAGE_URI);
            mOrientation = getArguments().getInt(IMAGE_ORIENTATION, 0);
            mImageFromCamera = getArguments().getBoolean(IMAGE_FROM_CAMERA, false);

            LPLog.INSTANCE.d(TAG, "onCreate: Displaying preview image with URI: " + mImageUriString);
        }
        // Computed before any view exists so that the title and the later preview choice both rest
        // on the same type.
        mFileType = FileSharingUtils.getFileSharingTypeFromUri(mImageUriString, getActivity());
        formTitle = FileSharingUtils.isDocumentType(mFileType) ? getString(R.string.lp_send_document) : getString(R.string.lp_send_photo);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // We prepare the UI
        return inflater.inflate(R.layout.lpmessaging_ui_fragment_caption_preview, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // We retrieve the views' references so we can apply changes to them
        mPreviewImage = view.findViewById(R.id.lpui_caption_preview_image);
        mFileNameTextView = view.findViewById(R.id.lpui_caption_preview_text);
        mCaptionEditText = view.findViewById(R.id.lpui_enter_message_text);

        // We retrieve the attachments Image Switcher and hide it
        ImageSwitcher attachmentMenu = view.findViewById(R.id.lpui_attach_file);
        // The attach control is hidden, so this screen can only send the file already being
        // previewed.
        attachmentMenu.setVisibility(View.GONE);

        mTextSendButton = view.findViewById(R.id.lpui_enter_message_send);
        mImageSendButton = view.findViewById(R.id.lpui_enter_message_send_button);

        mLabelTextView = view.findViewById(R.id.lpui_id_for_enter_text);

        // Must run after the findViewById calls above because both steps use those view
        // references.
        setControlsPreferences();

        displayFilePreview();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Give the initial focus to the preview image
        if(mPreviewImage != null) {
            // Together with the root clearFocus in setControlsPreferences, this makes the preview,
            // not the caption field, the first focused view.
            mPreviewImage.requestFocus();
        }
    }

    /**
     * Enables and tints both send buttons, shows only one of them as chosen by
     * use_send_image_button and gives it the shared listener, then sets up the caption field's
     * hint, input type, colours and label.
     */
    private void setControlsPreferences() {

        // We set the different options for sending text or image
        mTextSendButton.setEnabled(true);
        mImageSendButton.setEnabled(true);

        mTextSendButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.lp_send_button_text_enable));
        mImageSendButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.lp_send_button_text_enable)));

        // Setup click listeners for the send buttons
        final View.OnClickListener sendButtonClickListener = (v) -> {
            // Clear the accessibility focus from the clicked button
            v.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);

            // Upload the file (photo or document)
            startFileUpload();
        };

        // Either way exactly one send button is visible and clickable, and both routes end in
        // startFileUpload.
        if (Configuration.getBoolean(R.bool.use_send_image_button)) {
            mImageSendButton.setVisibility(View.VISIBLE);
            mTextSendButton.setVisibility(View.GONE);
            mImageSendButton.setOnClickListener(sendButtonClickListener);
        } else {
            mImageSendButton.setVisibility(View.GONE);
            mTextSendButton.setVisibility(View.VISIBLE);
            mTextSendButton.setOnClickListener(sendButtonClickListener);
        }

        // Set text field caption preferences
        mCaptionEditText.setHint(R.string.lp_add_a_caption);

        // With this setting the keyboard offers a send action that uploads the file; otherwise no
        // editor action listener is set, and sending is left to the visible button.
        if (Configuration.getBoolean(R.bool.enable_ime_options_action_send)) {
            mCaptionEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
            mCaptionEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);

            // Set editor action listener (send button)
            mCaptionEditText.setOnEditorActionListener((v, actionId, event) -> {
                boolean handled = false;

                // Only the send action is consumed; returning false for any other action leaves
                // its normal handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    startFileUpload();
                    handled = true;
                }

                return handled;
            });
        } else {
            mCaptionEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }

        // Set theme preferences
        mCaptionEditText.setTextColor(ContextCompat.getColor(requireContext(), R.color.lp_enter_msg_text));
        mCaptionEditText.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.lp_enter_msg_hint));

        mLabelTextView.setText(R.string.lp_accessibility_image_caption);
        if(getView() != null) {
            getView().getRootView().clearFocus();
        }

        setEnterTextMinWidth();
    }

    private void displayFilePreview() {
        // Document types get a static thumbnail plus the file name. Every other type is loaded by
        // Picasso as an image, rotated by mOrientation, scaled to the view with fit and
        // centerInside, shown as a broken-image icon on error, and kept out of the memory and
        // network caches so that each preview is read fresh.
        if (FileSharingUtils.isDocumentType(mFileType)) {
            // Handle documents (PDF, DOCX, XLSX, etc.)
            int fileResource;
            // Document types without a thumbnail of their own fall through to the broken-image
            // icon.
            switch (mFileType) {
                case PDF:
                    fileResource = R.drawable.lp_pdf_thumbnail;
                    break;
                case DOCX:
                    fileResource = R.drawable.lp_docx_thumbnail;
                    break;
                case XLSX:
                    fileResource = R.drawable.lp_xlsx_thumbnail;
                    break;
                case PPTX:
                    fileResource = R.drawable.lp_pptx_thumbnail;
                    break;
                default:
                    fileResource = R.drawable.lp_messaging_ui_icon_image_broken; // Fallback icon
                    break;
            }
            // Wrap-content sizing shows the thumbnail at its own size.
            mPreviewImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mPreviewImage.setImageResource(fileResource);
            mPreviewImage.setContentDescription(getResources().getString(R.string.lp_accessibility_file_icon));

            Uri fileUri = Uri.parse(mImageUriString);
            String fileName = DocumentUtils.getDocumentName(fileUri, getActivity());
            // When no name can be resolved, the name view is left untouched.
            if (fileName != null) {
                mFileNameTextView.setVisibility(View.VISIBLE);
                // Auto-linking is off, so a name such as report.com shows as plain text, not a
                // link.
                mFileNameTextView.setAutoLinkMask(0);
                mFileNameTextView.setText(fileName);
            }
        } else {
            // Handle images
            PicassoUtils.get(requireContext())
                    .load(mImageUriString)
                    .error(R.drawable.lp_messaging_ui_icon_image_broken)
                    .rotate(mOrientation)
                    .fit()
                    .centerInside()
                    .memoryPolicy(MemoryPolicy.NO_STORE, MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE)
                    .into(mPreviewImage);
        }
    }

    /**
     * Caps the text send button at half the default display's width in pixels, for example 540 px
     * on a 1080 px wide display.
     */
    private void setEnterTextMinWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics); //To pick up the width/screen dynamically
        mTextSendButton.setMaxWidth(metrics.widthPixels / 2);
    }

    /**
     * Both the button and the keyboard send action end here; the brand id fills two argument
     * positions, and the caption is the field's current text, possibly empty.
     */
    private void startFileUpload() {
        LPLog.INSTANCE.d(TAG, "startFileUpload: uploading file...");
        MessagingFactory.getInstance().getController()
                .sendFileMessage(mFileType,
                        mBrandId,
                        mBrandId,
                        mImageUriString,
                        mCaptionEditText.getText().toString(),
                        mImageFromCamera);

        // Set before sliding out so that the onDestroy that follows does not delete the camera
        // file being sent.
        isFileUploaded = true;
        if (mNestedFragmentsContainerCallbacks != null) {
            // Without a parent callback the fragment stays on screen after sending.
            mNestedFragmentsContainerCallbacks.slideOutFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looked up again on each resume because onPause drops the reference.
        Fragment fragment = getParentFragment();
        if (fragment instanceof NestedFragmentsContainerCallbacks) {
            mNestedFragmentsContainerCallbacks = (NestedFragmentsContainerCallbacks) fragment;
        }

        if (mNestedFragmentsContainerCallbacks != null) {
            mNestedFragmentsContainerCallbacks.setCaptionPreviewMode(true, formTitle);
        }
    }

    @Override
    public void onPause() {
        // Clearing the reference after leaving preview mode keeps onDestroy from sending the same
        // notification a second time.
        if (mNestedFragmentsContainerCallbacks != null) {
            mNestedFragmentsContainerCallbacks.setCaptionPreviewMode(false, formTitle);
            mNestedFragmentsContainerCallbacks = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Detaches the listeners, which call back into this fragment, from the views being torn
        // down.
        mImageSendButton.setOnClickListener(null);
        mCaptionEditText.setOnEditorActionListener(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // If mNestedFragmentsContainerCallbacks is not null, we notify the parent component that
        // we should exit caption preview mode.
        if (mNestedFragmentsContainerCallbacks != null) {
            mNestedFragmentsContainerCallbacks.setCaptionPreviewMode(false, formTitle);
            mNestedFragmentsContainerCallbacks = null;
        }
        // If the image was captured from the camera and has not been uploaded,
        // we delete the image file from local storage, unless the preview is only recreated
        // (e.g. on rotation).
        if (mImageFromCamera && !isFileUploaded && !getActivity().isChangingConfigurations()) {
            deleteImageFile();
        }

        super.onDestroy();
    }

    /**
     * Resolves the URI to a file path through ImageUtils and deletes it only if that path is a
     * regular file. A missing file or a directory is skipped without a log entry, and a failed
     * delete is logged as a warning.
     */
    private void deleteImageFile() {
        final String imagePath = ImageUtils.getImagePath(getActivity().getApplicationContext(), Uri.parse(mImageUriString));

        File fileToDelete = new File(imagePath);
        if (fileToDelete.isFile()) {
            if (fileToDelete.delete()) {
                LPLog.INSTANCE.d(TAG, "deleteImageFile: File deleted successfully (" + imagePath + ")");
            } else {
                LPLog.INSTANCE.w(TAG, "deleteImageFile: Error deleting file (" + imagePath + ")");
            }
        }
    }
}
