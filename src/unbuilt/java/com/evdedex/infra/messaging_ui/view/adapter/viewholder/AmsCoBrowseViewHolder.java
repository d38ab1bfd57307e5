/*
 * Shows an agent chat bubble that offers a voice or video call, with join and reject buttons.
 * setMetadata does the work: it colours the bubble and picks the text and icons from the call
 * metadata, then wires both buttons. The join button broadcasts a join request at once and
 * switches its look to the active-call state after DELAY ms. The reject button looks up the latest
 * metadata from CoBrowseManager at click time and broadcasts either endCall or declineCall. The
 * agent avatar and nickname feed the accessibility description.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.evdedex.infra.configuration.Configuration;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.model.Message;
import com.evdedex.infra.ui.view.utils.picasso.CircleTransform;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.infra.utils.PicassoUtils;
import com.evdedex.messaging.background.CoBrowseManager;
import com.evdedex.messaging.model.CoBrowseMetadata;

public class AmsCoBrowseViewHolder extends AmsAgentViewHolder {
    private CardView             mRejectBtnContainer;
    private CardView             mJoinBtnContainer;
    private ImageView            mJoinBtn;
    private ImageView            mRejectBtn;
    private TextView             mCustomTextView;
    private CardView             mBubbleCard;
    private ImageView            mImageIcon;
    /**
     * Starts as the default agent drawable in the constructor, so the bubble shows an avatar
     * before any URL arrives.
     */
    protected ImageView  mAgentAvatar;
    /**
     * Stored by setAgentNickName and read only by updateContentDescription; null or empty adds
     * nothing to the spoken text.
     */
    protected String     mAgentNickName;
    /**
     * Milliseconds passed to postDelayed in the join click handler before the buttons and text
     * change to the active-call state.
     */
    private static final int DELAY    = 1000;

    public AmsCoBrowseViewHolder(View itemView) {
        super(itemView);
        mAgentAvatar = itemView.findViewById(R.id.lpui_agent_bubbleAvatar);
        mAgentAvatar.setImageResource(R.drawable.lp_messaging_ui_ic_agent_avatar);
        mJoinBtn = itemView.findViewById(R.id.btn_join);
        mRejectBtn = itemView.findViewById(R.id.btn_reject);
        mRejectBtnContainer = itemView.findViewById(R.id.btn_reject_container);
        mJoinBtnContainer = itemView.findViewById(R.id.btn_join_container);
        mCustomTextView = itemView.findViewById(R.id.message_text);
        mImageIcon = itemView.findViewById(R.id.image_icon);
        mBubbleCard = itemView.findViewById(R.id.cardview);
        applyColors();
    }

    @Override
    public void setAgentNickName(String agentNickName) { mAgentNickName = agentNickName; }

    @Override
    public void applyChanges(Bundle b, Message message) {
        super.applyChanges(b, message);
        String newAgentAvatar = b.getString("EXTRA_AGENT_AVATAR", null);
        if (newAgentAvatar != null) {
            setAgentAvatar(newAgentAvatar);
            updateContentDescription();
        }
    }

    @Override public void onBind() {
        super.onBind();
        applyColors();
    }

    @Override
    public void setAgentAvatar(String url) { setImage(url); }

    /**
     * An empty or null URI shows the default drawable tinted with MULTIPLY. Otherwise the tint is
     * cleared first, so it does not darken the loaded photo.
     */
    private void setImage(String imageUri) {

        if (TextUtils.isEmpty(imageUri)) {
            mAgentAvatar.setImageResource(R.drawable.lp_messaging_ui_ic_agent_avatar);
            mAgentAvatar.setColorFilter(
                ContextCompat.getColor(itemView.getContext(), R.color.agent_avatar_icon_color),
                PorterDuff.Mode.MULTIPLY);
        } else {
            mAgentAvatar.setColorFilter(null);
            // Picasso is told noPlaceholder, so this default drawable stays visible until the
            // circle-cropped image replaces it.
            mAgentAvatar.setImageResource(R.drawable.lp_messaging_ui_ic_agent_avatar);
            PicassoUtils.get(mAgentAvatar.getContext()).load(imageUri)
                .noPlaceholder()
                .transform(new CircleTransform())
                .into(mAgentAvatar);
        }
    }

    @Override public void applyColors() {

    }

    /**
     * With an empty nickname this yields "<agent title> : <bubble text>, <status> <timestamp>",
     * keeping a space before the colon.
     */
    @Override public void updateContentDescription() {
        String agentTitle =
            this.itemView.getContext().getString(R.string.lp_accessibility_agent);
        String statusText = getStatusText();
        String accessibilityContentDescription =
                agentTitle + " " + (!TextUtils.isEmpty(mAgentNickName) ? mAgentNickName : "") + ": " +
                mCustomTextView.getText() + ", " + statusText + " " + mTimestampAccessibilityString;

        setContentDescription(accessibilityContentDescription);
    }

    private void setMessage(String message) {
        mCustomTextView.setText(message);
    }

    /**
     * Must run on every bind: the lambdas capture this metadata and brandId, and each call
     * replaces the previous click listeners.
     */
    public void setMetadata(CoBrowseMetadata metadata, final String brandId) {

        mJoinBtnContainer.setCardBackgroundColor(ContextCompat.getColor(itemView.getContext(),
                R.color.lp_voice_video_accept_button_background_color));
        mRejectBtnContainer.setCardBackgroundColor(ContextCompat.getColor(itemView.getContext(),
                R.color.lp_voice_video_decline_button_background_color));
        mBubbleCard.setCardBackgroundColor(ContextCompat.getColor(itemView.getContext(),
                R.color.lp_voice_video_invitation_bubble_background_color));
        mCustomTextView.setTextColor(ContextCompat.getColor(itemView.getContext(),
                R.color.lp_voice_video_text_color));

        // Invites get decline/accept images; joinable calls get a join image. If neither flag is
        // set, the button images and the text keep whatever a previous bind left in this recycled
        // view.
        if(metadata.isInvite()) {
            mRejectBtn.setImageDrawable(itemView.getResources().getDrawable(R.drawable.lp_voice_video_decline_call_button_image));
            mJoinBtn.setImageDrawable(itemView.getResources().getDrawable(R.drawable.lp_voice_video_accept_call_button_image));

            if (metadata.isVideoCall()) {
                setMessage(getContext().getResources().getString(R.string.video_cobrowseInvitationHeading));
            } else {
                setMessage(getContext().getResources().getString(R.string.voice_cobrowseInvitationHeading));
            }
        } else if (metadata.isJoinable()) {
            if (metadata.isVideoCall()) {
                setMessage(getContext().getResources().getString(R.string.video_cobrowseActiveCallTooltip));
            } else {
                setMessage(getContext().getResources().getString(R.string.voice_cobrowseActiveCallTooltip));
            }
            mJoinBtn.setImageDrawable(itemView.getResources().getDrawable(R.drawable.lp_voice_video_join_call_button_image));
            // A configured value of 0 keeps the decline image on the reject button; any other
            // value shows the end-call image.
            if (itemView.getResources().getInteger(R.integer.lp_voice_video_end_call_button_type) == 0) {
                mRejectBtn.setImageDrawable(itemView.getResources().getDrawable(R.drawable.lp_voice_video_decline_call_button_image));
            } else {
                mRejectBtn.setImageDrawable(itemView.getResources().getDrawable(R.drawable.lp_voice_video_end_call_button_image));
            }
        }

        if(metadata.isVideoCall()) {
            mImageIcon.setImageDrawable(itemView.getResources().getDrawable(R.drawable.lp_video_call_image_icon));
        }else{
            mImageIcon.setImageDrawable(itemView.getResources().getDrawable(R.drawable.lp_voice_call_image_icon));
        }

        // Each tint is applied only when configuration says not to render the original image;
        // otherwise the drawable keeps its own colours.
        if (!Configuration.getBoolean(R.bool.lp_voice_video_invite_icon_render_original_image)) {
            mImageIcon.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.lp_voice_video_invite_icon_tint));
        }

        if (!Configuration.getBoolean(R.bool.lp_voice_video_accept_button_render_original_image)) {
            mJoinBtn.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.lp_voice_video_accept_button_tint));
        }

        if (!Configuration.getBoolean(R.bool.lp_voice_video_decline_button_render_original_image)) {
            mRejectBtn.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.lp_voice_video_decline_button_tint));
        }

        // The broadcast below is sent at once, while the visual switch runs DELAY ms later on the
        // view's handler.
        mJoinBtn.setOnClickListener(view->{
            mJoinBtn.postDelayed(() -> {
                mJoinBtn.setImageDrawable(itemView.getResources().getDrawable(R.drawable.lp_voice_video_join_call_button_image));
                if (!Configuration.getBoolean(R.bool.lp_voice_video_accept_button_render_original_image)) {
                    mJoinBtn.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.lp_voice_video_accept_button_tint));
                }
                // Mirrors the check at setup but acts only for a non-zero type; with 0 the reject
                // button keeps its current image.
                if (itemView.getResources().getInteger(R.integer.lp_voice_video_end_call_button_type) != 0) {
                    mRejectBtn.setImageDrawable(itemView.getResources().getDrawable(R.drawable.lp_voice_video_end_call_button_image));
                    if (!Configuration.getBoolean(R.bool.lp_voice_video_decline_button_render_original_image)) {
                        mRejectBtn.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.lp_voice_video_decline_button_tint));
                    }
                }
                if (metadata.isVideoCall()){
                    setMessage(getContext().getResources().getString(R.string.video_cobrowseActiveCallTooltip));
                }else {
                    setMessage(getContext().getResources().getString(R.string.voice_cobrowseActiveCallTooltip));
                }
            }, DELAY);
            // The receiver of BROADCAST_COBROWSE_WEBVIEW gets the video flag, the call link, the
            // dialog id and join=true.
            Bundle onJoinCallMessageBundle = new Bundle();
            onJoinCallMessageBundle.putBoolean("is_video", metadata.isVideoCall());
            onJoinCallMessageBundle.putString("url", metadata.callLink);
            onJoinCallMessageBundle.putString("dialogId", metadata.dialogId);
            onJoinCallMessageBundle.putBoolean("join", true);
            LocalBroadcast.sendBroadcast("BROADCAST_COBROWSE_WEBVIEW", onJoinCallMessageBundle);
        });

        mRejectBtn.setOnClickListener(view->{
            Bundle bundle = new Bundle();
            bundle.putBoolean("join", false);

            // Uses the metadata as stored now rather than the captured copy, so the end/decline
            // choice reflects whether the call has been joined by click time. If no entry exists,
            // nothing is broadcast.
            CoBrowseMetadata latestMetadata = CoBrowseManager.instance.getMetadata(brandId, metadata.dialogId);
            if (latestMetadata != null) {
                bundle.putString("url", latestMetadata.callLink);
                if (latestMetadata.isJoined()) {
                    bundle.putString("action", "endCall");
                } else {
                    bundle.putString("action", "declineCall");
                }
                bundle.putString("dialogId", latestMetadata.dialogId);
                LocalBroadcast.sendBroadcast("BROADCAST_COBROWSE_WEBVIEW", bundle);
            }
        });
    }

    /**
     * false collapses the row to zero height while it stays in the adapter; true restores
     * WRAP_CONTENT. This needs itemView to already have layout params.
     */
    public void setVisibility(boolean state) {
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        if(state) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }else{
            params.height = 0;
        }
        itemView.setLayoutParams(params);
    }

    /**
     * Converts with the system display metrics, not the activity's; at density 2.0, 24dp gives
     * 48px, and at 1.5, 10dp gives 15px after rounding.
     */
    private int dpToPx(float dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return Math.round(px);
    }

}
