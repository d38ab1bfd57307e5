/*
 * Shows a bot message whose body is structured content JSON, rendered into a container by an
 * LPStructuredContent instance created anew on each loadContent call. The holder passes itself as
 * the last constructor argument and implements that interface's callbacks for image loading, quick
 * replies and carousel scrolls. Whether a quick-reply listener was supplied sets a flag that
 * steers accessibility. Quick replies put the description and focus on the container's first
 * child, while other content gets a full description on the holder. Empty content hides the whole
 * item, and a parse or load failure adds an error text element instead.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder.bot;

import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.evdedex.infra.analytics.LPAnalytics;
import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.view.adapter.ContextualMovementMethod;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.base.ParticipantSCViewHolder;
import com.evdedex.infra.ui.view.resources.ResourceHelper;
import com.evdedex.infra.utils.LocaleUtils;
import com.evdedex.infra.utils.PicassoUtils;
import com.evdedex.lp_structured_content.LPStructuredContent;
import com.evdedex.lp_structured_content.ui.OnSCActionClickListener;
import com.evdedex.lp_structured_content.ui.QRActionClickListener;
import com.evdedex.lp_structured_content.ui.visitor.StructuredContentContainerOperations;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.model.FullMessageRow;
import com.squareup.picasso.Callback;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class AmsBotStructuredContentViewHolder extends AmsBotViewHolder implements StructuredContentContainerOperations,
		ParticipantSCViewHolder {
	private static final String TAG = "AmsBotStructuredContentViewHolder";
	private ConstraintLayout mStructuredContentFrame;
	private ConstraintLayout mStructuredContentContainer;
	private LPStructuredContent lpStructuredContent;
	/**
	 * Set in loadContent after the JSON parses, so it reflects the last successful parse. It is
	 * read by updateContentDescription and moveFocusToItself.
	 */
	private boolean mIsQuickReply;
	/**
	 * Used only to look up authentication parameters when a structured-content image fails to
	 * load.
	 */
	private String mBrandId;

	public AmsBotStructuredContentViewHolder(View view, String brandId) {
		super(view);
		mStructuredContentContainer = view.findViewById(R.id.lpui_bot_structured_content_container);
		mStructuredContentFrame = view.findViewById(R.id.lpui_structure_content_frame);
		mBrandId = brandId;
	}

	@Override
	public void applyColors() {
		ResourceHelper.updateBackgroundStrokeColor(mMessageTextView, R.color.bot_bubble_stroke_color, R.dimen.bot_bubble_stroke_width);
		ResourceHelper.updateBackgroundSolidColor(mMessageTextView, R.color.bot_bubble_background_color);
	}

	@Override
	public void updateContentDescription() {

		String bot = itemView.getContext().getString(R.string.lp_accessibility_bot);

		// Starts from whatever description the container already holds, such as the text set by
		// the error path; null becomes an empty builder.
		CharSequence currentCd = mStructuredContentContainer.getContentDescription();
		StringBuilder cd = new StringBuilder(currentCd == null ? "" : currentCd);

		// For quick replies the description moves to the first rendered child. The item and
		// container are marked not important so screen readers land on that child. Nothing changes
		// if the container has no children.
		if(mIsQuickReply) {
			View rootView = mStructuredContentContainer.getChildAt(0);
			if(rootView != null) {
				rootView.setContentDescription(cd.toString());
				ViewCompat.setImportantForAccessibility(itemView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
				ViewCompat.setImportantForAccessibility(mStructuredContentContainer, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
			}

		} else {
			// Both inserts go at index 0, so the bot label ends up first: "Pick one" becomes
			// "<bot> <nickname> Pick one, <ending>".
			cd.insert(0, getNickName() + " "); // add nickname in front of the message content
			cd.insert(0, bot + " ");

			cd.append(", ").append(getContentDescriptionEnding());

			setContentDescription(cd.toString());
		}


	}

	@Override
	public void moveFocusToItself(long delay) {
		if(mIsQuickReply) {
			// For quick replies, focus goes to the container's first child after the delay. If the
			// container is empty, no focus request is made.
			final View lastComponent = mStructuredContentContainer.getChildAt(0);
			if(lastComponent != null) {
				lastComponent.postDelayed(() -> {
					lastComponent.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
					LPLog.INSTANCE.d(TAG, "moveFocusToLast. isFocused = " + itemView.isAccessibilityFocused());
				}, delay);
			}
		} else {

			super.moveFocusToItself(delay);
		}
	}

	@Override
	public void setMessageText(String message){
		if (mMessageTextView == null){
			return;
		}

		// allow links clickable
		mMessageTextView.setLinksClickable(true);

		// Apply custom movement method for long-press support
		// result is that links are clickable but also long-clickable
		ContextualMovementMethod cmm = new ContextualMovementMethod(mContextualActionBehavior, mOnLinkMovementListener);
		mMessageTextView.setMovementMethod(cmm);

		setMessageTextView(message);

		//make sure we correctly report a11y that there are links
		URLSpan[] urls = mMessageTextView.getUrls();
		if(urls != null && urls.length > 0)
			mMessageTextView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		else
			mMessageTextView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
	}

	@Override
	public void loadContent(@NotNull FullMessageRow rawRow,
	                        @androidx.annotation.Nullable OnSCActionClickListener onActionClickListener,
	                        @androidx.annotation.Nullable QRActionClickListener onQuickReplyClickListener,
	                        boolean isLastMessage, boolean isEnabledBySettings) {
		// The left padding equals the avatar's full horizontal footprint, so the timestamp lines
		// up with content drawn beside the avatar.
		mTimestampTextView.setPadding(getTimeStampPadding(), 0, 0, 0);

		try {
			// A new instance is built on every load, and its log subscription is attached before
			// any parsing or rendering runs.
			lpStructuredContent = new LPStructuredContent(itemView.getContext(),
					onActionClickListener, onQuickReplyClickListener, this);
			subscribeToSCLogger();
			// The message body must be a JSON object; any parse failure falls through to the catch
			// and the error element.
			JSONObject scJsonObject = new JSONObject(rawRow.getMessagingChatMessage().getMessage());

			mIsQuickReply = onQuickReplyClickListener != null;

			if (lpStructuredContent.isStructuredContentEmpty(scJsonObject)) {
				setVisibility(false);
			} else {
				// A reused holder may have been hidden for empty content.
				setVisibility(true);
				// Removing from the last index down keeps the remaining indices valid; with three
				// children, indices 2, 1 and 0 are removed.
				for(int i = mStructuredContentContainer.getChildCount() - 1; i >= 0; i --){
					mStructuredContentContainer.removeViewAt(i);
				}
				// The container is set before load so rendered components are added to this
				// holder's cleared container.
				lpStructuredContent.setContainer(mStructuredContentContainer);
				lpStructuredContent.load(scJsonObject, isLastMessage, isEnabledBySettings);
				updateContentDescription();
			}
		} catch (Exception e) {
			LPLog.INSTANCE.e(TAG, ErrorCode.ERR_0000015D, "Failed to load Structure Content: ", e);
			failedToDisplayStructuredContent();
		}
	}

	private void failedToDisplayStructuredContent() {
		LayoutInflater inflater = LayoutInflater.from(mStructuredContentContainer.getContext());
		// The view is inflated with attachToRoot false, so it receives the container's layout
		// params, and is then added explicitly below.
		TextView errorRV = (TextView) inflater.inflate(R.layout.lpmessaging_ui_chat_bubble_sc_element_text_view, mStructuredContentContainer, false);
		errorRV.setText(R.string.lp_structured_content_display_failed);
		mStructuredContentContainer.setContentDescription(errorRV.getContext().getString(R.string.lp_structured_content_display_failed));
		mStructuredContentContainer.addView(errorRV);
		errorRV.setBackground(itemView.getResources().getDrawable(R.drawable.vertical_border_line));
	}

	@Override
	public void recycle() {
		super.recycle();
		// Clears rendered components so a reused holder starts empty before the next loadContent.
		mStructuredContentContainer.removeAllViews();
	}

	@Override
	public void onStructuredContentLoaded() {

	}

	@Override
	public void onQuickRepliesLoaded() {
		// INVISIBLE hides the timestamp and avatar but keeps their space, so the layout does not
		// shift.
		mTimestampTextView.setVisibility(View.INVISIBLE);
		mBotAvatar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void startImageLoading(@NotNull ImageView imageView, @NotNull String url) {
		PicassoUtils.get(imageView.getContext()).load(url)
				.error(R.drawable.lp_messaging_ui_icon_image_broken)
				.into(imageView, new Callback() {
					public void onSuccess() {
					}

					public void onError(Exception e) {
						// Failures are reported to analytics only when the brand's authentication
						// parameters are found; otherwise a debug line is logged.
						LPAuthenticationParams lpAuthenticationParams = MessagingFactory.getInstance().getController().mAccountsController.getLPAuthenticationParams(mBrandId);
						if (lpAuthenticationParams != null) {
							LPAnalytics.ConsumerAction.INSTANCE.trackLoadSCImageFailed(lpAuthenticationParams.getAuthType(),
									LocaleUtils.getInstance().getLocaleCode(),
									url,
									e != null ? e.getMessage() : "");
						} else {
							LPLog.INSTANCE.d(TAG, "getLPAuthenticationParams: getLPAuthenticationParams returns null for brand with id: " + mBrandId);
						}
					}
				});
	}

	@Override
	public void onCarouselScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	private int getTimeStampPadding() {
		// For example, an avatar 40 px wide with 8 px left and right margins yields 56 px of
		// padding.
		return mBotAvatar.getLayoutParams().width
				+ ((ConstraintLayout.LayoutParams) mBotAvatar.getLayoutParams()).rightMargin
				+ ((ConstraintLayout.LayoutParams) mBotAvatar.getLayoutParams()).leftMargin;
	}

	private void showTimestamp(boolean showTimestamp){
		// The timestamp shows only when content is visible and timestamps are enabled; GONE
		// removes its space otherwise.
		int visibility = showTimestamp && isTimestampEnabled() ? View.VISIBLE : View.GONE;
		mTimestampTextView.setVisibility(visibility);
	}

	public void setVisibility(boolean isVisible){
		mStructuredContentFrame.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		showTimestamp(isVisible);
		// Hiding the whole item view as well keeps an empty structured-content message from
		// leaving a gap in the list.
		itemView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	private void subscribeToSCLogger(){
		// Maps each library log level to the matching LPLog call; ERROR carries its own error
		// code, and any unlisted level is logged at debug.
		lpStructuredContent.subscribeToLogs((logLevel, message) -> {
			switch (logLevel){
				case VERBOSE:
					LPLog.INSTANCE.v(TAG, message);
					break;
				case INFO:
					LPLog.INSTANCE.i(TAG, message);
					break;
				case WARNING:
					LPLog.INSTANCE.w(TAG, message);
					break;
				case ERROR:
					LPLog.INSTANCE.e(TAG, ErrorCode.ERR_0000015C, message);
					break;
				default:
					LPLog.INSTANCE.d(TAG, message);
					break;
			}
		});
	}
}
