/*
 * Binds a chat conversation held by MessagesAsListLoader to a RecyclerView. The loader owns the
 * rows and reports every change through the OnListUpdated callbacks, and each callback sends the
 * matching notify call, invalidates item decorations and decides whether and where to scroll.
 * Holders are created and bound by message type, and structured-content actions are routed to
 * message sending, delivery-status reports, link handling, date pickers and analytics. The scroll
 * position is saved to per-brand preferences on background and restored on the next show according
 * to configured modes for push, in-app, foreground and indicator clicks. Accessibility focus,
 * timestamp refreshes on a main-looper Handler, sticky date headers and the block-input callback
 * share state flags, and init must run before the list asks for any item.
 */
package com.evdedex.infra.messaging_ui.uicomponents.list;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate;

import com.evdedex.api.EvdeDexCallback;
import com.evdedex.api.response.model.DeliveryStatusUpdateInfo;
import com.evdedex.api.response.types.DeliveryStatus;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.analytics.LPAnalytics;
import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.configuration.Configuration;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.accessibility.AccessibilityAnnouncer;
import com.evdedex.infra.messaging_ui.fragment.ConversationViewCallback;
import com.evdedex.infra.messaging_ui.uicomponents.IScrollDownIndicator;
import com.evdedex.infra.messaging_ui.utils.AccessibilityUtilsKt;
import com.evdedex.infra.messaging_ui.utils.ContentBlockingUtils;
import com.evdedex.infra.messaging_ui.utils.LPAppointmentSchedulerHandler;
import com.evdedex.infra.messaging_ui.view.adapter.ContextualMovementMethod;
import com.evdedex.infra.messaging_ui.view.adapter.copybehavior.ContextualActionBehavior;
import com.evdedex.infra.messaging_ui.view.adapter.copybehavior.IMenuCallback;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.agent.AmsAgentFileViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.agent.AmsAgentFormInvitationViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.agent.AmsAgentMarkdownHyperlinkViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.agent.AmsAgentStructuredContentViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.agent.AmsAgentTypingViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.agent.AmsAgentURLViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.agent.AmsAgentViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.base.ParticipantFileViewHolderUtils;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.base.ParticipantSCViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.base.ParticipantViewHolderUtils;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.bot.AmsBotFileViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.bot.AmsBotMarkdownHyperlinkViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.bot.AmsBotStructuredContentViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.bot.AmsBotURLViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.bot.AmsBotViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.brand.AmsBrandMsgViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.consumer.AmsConsumerFileViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.consumer.AmsConsumerFormSubmissionViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.consumer.AmsConsumerURLViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.consumer.AmsConsumerViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.consumer.AmsConsumerVoiceViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.system.AmsControllerSystemViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.system.AmsSystemDialogResolvedViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.system.AmsSystemMaskedViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.system.AmsSystemResolvedViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.ui.AmsCoBrowseViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.ui.AmsLoadMoreViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.ui.DateHeaderViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.ui.UiUnreadIndicatorViewHolder;
import com.evdedex.infra.preferences.PushMessagePreferences;
import com.evdedex.infra.ui.view.adapter.viewholder.BaseViewHolder;
import com.evdedex.infra.ui.view.sticky.StickyHeaderHolder;
import com.evdedex.infra.ui.view.sticky.StickyHeadersLinearLayoutManager;
import com.evdedex.infra.utils.LPAudioUtils;
import com.evdedex.infra.utils.LocaleUtils;
import com.evdedex.infra.utils.markdown.HyperLinkUtils;
import com.evdedex.infra.utils.markdown.MarkdownHyperlinkItem;
import com.evdedex.lp_structured_content.data.model.elements.BaseElement;
import com.evdedex.lp_structured_content.data.model.elements.complex.QuickRepliesElement;
import com.evdedex.lp_structured_content.ui.OnSCActionClickListener;
import com.evdedex.lp_structured_content.ui.QRActionClickListener;
import com.evdedex.lp_structured_content.utils.SCUtils;
import com.evdedex.lpdatepicker.model.DatePickerParams;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.background.CoBrowseManager;
import com.evdedex.messaging.background.filesharing.FileSharingType;
import com.evdedex.messaging.model.AmsDialogs;
import com.evdedex.messaging.model.CoBrowseMetadata;
import com.evdedex.messaging.model.Conversation;
import com.evdedex.messaging.model.Dialog;
import com.evdedex.messaging.model.FileMessage;
import com.evdedex.messaging.model.FullMessageRow;
import com.evdedex.messaging.model.MessagingChatMessage;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance acts as the loader's listener, the sticky-header source and decorator, the
 * background and foreground listener, the timestamp scheduler for holders and the link-click
 * handler. Most of the mutable fields below are therefore read and written from several of these
 * flows, so a change to one flag usually affects scrolling, focus and indicator behavior together.
 */
public class MessagesAsListAdapter extends RecyclerView.Adapter<BaseViewHolder>
        implements
        MessagesAsListLoader.OnListUpdated,
        StickyHeaderHolder,
        StickyHeaderHolder.ViewDecorator,
        ChatMessageBgFgListener,
        BaseViewHolder.OnRequestTimestampUpdateListener,
        ContextualMovementMethod.OnLinkMovementListener {

    private final static String TAG = "MessagesAsListAdapter";

    /**
     * Payload given to notifyItemChanged by requestTimestampsUpdate; the payload branch of
     * onBindViewHolder then only refreshes the timestamp text and content description instead of
     * running a full bind.
     */
    private static final String PAYLOAD_UPDATE_TIMESTAMP = "payload.update_timestamp";
    /**
     * Payload sent from the data observer when a later row is inserted; it makes the payload
     * branch reload a structured-content holder so its action availability is recomputed for its
     * new, no-longer-last position.
     */
    private static final String PAYLOAD_SC_PUBLISH_ACTION = "payload.sc_publish_action";

    /**
     * Values matched after lower-casing the scroll configuration strings; any other value reaches
     * the default branch of each scroll switch, which logs an error code and falls back to a
     * bottom-style behavior.
     */
    private static final String TYPE_SCROLL_TO_BOTTOM = "bottom";
    private static final String TYPE_SCROLL_TO_LAST_POSITION = "lastposition";
    private static final String TYPE_SCROLL_TO_FIRST_UNREAD = "firstunreadmessage";

    /**
     * Per-brand preference keys written by saveCurrentVisiblePosition: the saved first visible
     * position and the offset counted back from the end. getLoadLimit and both scroll-on-show
     * methods read them back on the next show.
     */
    private static final String KEY_LAST_SCROLLED_FIRST_VISIBLE_ITEM_POSITION = "last_scrolled_first_visible_item_position";
    private static final String KEY_SCROLLING_OFFSET = "scrolling_items_offser";

    /**
     * Length in milliseconds of the vibration in onNewAgentMessageReceived, used only when
     * permissionGranted is true.
     */
    private static final int VIBRATION_DURATION_IN_MILLISECONDS = 400;

    /**
     * Delay in milliseconds (10 s) after a connection becomes available at which
     * pendingScrollToBottom is cleared, so a bottom scroll that was requested but never consumed
     * by onNewUnreadMessages is dropped.
     */
    private static final long SCROLL_EXPIRATION_DELAY = 10000L;

    /**
     * smoothScrollToBottom animates only when the bottom is at most this many positions beyond the
     * last visible row; larger distances jump instantly instead.
     */
    private static final int SMOOTH_SCROLL_RANGE = 20;

    /**
     * Page size for saving and restoring the scroll offset: an offset under this value fits in a
     * single load, so getLoadLimit may raise the first load to reach it, and
     * saveCurrentVisiblePosition looks this many rows ahead of the first visible one.
     */
    private static final int DB_MESSAGE_LOAD_LIMIT = 100;

    /**
     * Weak references keep the adapter from holding the list view and the indicator alive; every
     * method re-reads them and returns early or skips work when they have been cleared.
     */
    private final WeakReference<ChatMessageListRecyclerView> mRecyclerViewRef;
    private final WeakReference<IScrollDownIndicator> mScrollDownIndicatorRef;

    /**
     * Created in init and never replaced; getItemCount, every bind and every callback read it, so
     * nothing may query the adapter before init has run.
     */
    private MessagesAsListLoader messagesAsListLoader;
    /**
     * Assigned only by setCopyBehavior; onBindViewHolder and onViewRecycled check it for null,
     * while some click paths use it directly.
     */
    private ContextualActionBehavior mMessagingContextualActionController;
    private ConversationViewCallback conversationViewCallback;

    private LPAppointmentSchedulerHandler lpAppointmentSchedulerHandler;

    /**
     * Inverted configuration flags read once in init; onNewSystemMessageAdded uses them to remove
     * resolve rows and onBindViewHolder uses them to hide the message or separator parts.
     */
    private boolean mHideResolveMessage;
    private boolean mHideResolveSeparator;
    private boolean mHideAutoCloseResolveSeparator;

    /**
     * True until performScroll first runs in authenticated mode; it makes performScroll pick the
     * in-app restore over foreground scrolling and lets getLoadLimit enlarge the first load.
     */
    private boolean firstTimeBringToForeground;
    /**
     * Whether the conversation was opened by clicking a push notification; read in init and in
     * each onForeground, and cleared after a new agent message at the bottom or an unread batch
     * has been handled.
     */
    private boolean fromPushNotification;

    /**
     * Deferred scroll requests: the first two are consumed by the next new agent message or unread
     * batch, and keepLastPositionOnNewMessage stops onNewMessagesLoaded from moving away from a
     * position restored for push, for exactly one load.
     */
    private boolean pendingScrollToFirstUnreadMessage;
    private boolean pendingScrollToBottom;
    private boolean keepLastPositionOnNewMessage;

    /**
     * Set by performScroll; until then onHistoryLoaded may run the first scroll, onForeground only
     * arms the focus flags, and onNewMessagesLoaded does not jump to the end when nothing is laid
     * out.
     */
    private boolean isFirstScrollPerformed;

    private String mBrandId;
    /**
     * True only when the VIBRATE permission is held and vibration is enabled in configuration,
     * both checked once in init.
     */
    private boolean permissionGranted = false;
    /**
     * Set by getLoadLimit when the last-position mode applies and the saved offset fits in one
     * load; the matching scroll method then targets size minus offset instead of the saved
     * position and resets the flag.
     */
    private boolean shouldScrollToFirstByPush = false;
    private boolean shouldScrollToFirstByInApp = false;
    /**
     * Accessibility focus requests armed by scroll and load events and consumed by
     * requestAccessibilityFocusForLastItem once it actually moves focus.
     */
    private boolean shouldFocusOnlastMessage;
    private boolean shouldFocusOnUnreadBanner;
    /**
     * Scroll tracking for onScrolled. lastScrolledPosition keeps the smallest last-visible
     * position seen so far, but a stored 0 is always replaced by the next non-negative value.
     */
    private int lastScrolledPosition = 0;
    private int lastUIItemPosition = 0;
    private int mFirstUIItemPosition = 0;
    /**
     * Last hover-enter, hover-exit or focus-cleared event with its view, compared by the
     * accessibility delegate to suppress one repeated focus event.
     */
    private Pair<View, Integer> lastHoverMoveEventPair;

    /**
     * Handler on the main looper that runs the delayed timestamp refresh runnables posted for
     * holders; cancelTimestampUpdates clears everything queued on it.
     */
    private final Handler mUpdatesHandler;

    /**
     * Set false in onBackground and true in onForeground; while false, timestamp refresh requests
     * are ignored and scheduling calls cancel instead of posting.
     */
    private boolean mIsForeground = false;

    /**
     * Timestamp of the last resolve row that caused a welcome message to be added, so a resolve
     * with the same or an older timestamp does not add another one.
     */
    private long mLastKnownSystemMessageTimestamp = 0;

    /**
     * Receives the block decision from notifyBlockInputChanged; until it is set that method
     * returns without doing anything.
     */
    private BlockInputAreaCallback mBlockInputAreaCallback;

    public void setBlockInputAreaCallback(BlockInputAreaCallback blockInputAreaCallback) {
        this.mBlockInputAreaCallback = blockInputAreaCallback;
    }

    /**
     * Only stores references and registers the data observer; the loader is created later in init,
     * which is why the observer code must tolerate a missing loader or callback.
     */
    MessagesAsListAdapter(ChatMessageListRecyclerView recyclerView,
                          IScrollDownIndicator scrollDownIndicator,
                          String brandId) {
        mUpdatesHandler = new Handler(Looper.getMainLooper());
        mBrandId = brandId;
        firstTimeBringToForeground = true;
        mRecyclerViewRef = new WeakReference<>(recyclerView);
        mScrollDownIndicatorRef = new WeakReference<>(scrollDownIndicator);
        // Observe changes in the dataset, mainly for block input area feature
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // Any removal can change which relevant row is last, so the block-input state is
            // recomputed after each one.
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                notifyBlockInputChanged();
            }

            // Insertions can make the previous row lose its last-row status, so that row may need
            // its structured-content actions refreshed before the block-input state is recomputed.
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // force structured content elements to process click unavailability or availability (block input area) in case of new users' message
                if (positionStart > 0) {
                    // Example: rows inserted at 7 make the observer look at row 6; if row 6 is
                    // structured content and isLastItem(6) is now false because an agent, bot,
                    // consumer or resolve row follows it, row 6 is rebound with the publish-action
                    // payload.
                    FullMessageRow fullMessageRow = messagesAsListLoader.getItem(positionStart - 1);
                    if (fullMessageRow != null) {
                        MessagingChatMessage messagingChatMessage = fullMessageRow.getMessagingChatMessage();
                        if (!isLastItem(positionStart - 1) && MessagingChatMessage.MessageType.isStructuredContent(messagingChatMessage.getMessageType())) {
                            notifyItemChanged(positionStart - 1, PAYLOAD_SC_PUBLISH_ACTION);
                        }
                    }
                }
                notifyBlockInputChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                // Only a change range that reaches the end of the list can alter the last relevant
                // row; for example start 8 with count 2 in a 10-row list triggers the check, while
                // start 3 with count 2 does not.
                if ((positionStart + itemCount) == getItemCount()) {
                    notifyBlockInputChanged();
                }
            }
        });
    }

    /**
     * init method
     */
    public void init() {

        // Nothing is initialized when the list view has already been released, which leaves the
        // loader null for every later call.
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        IScrollDownIndicator scrollDownIndicator = mScrollDownIndicatorRef.get();
        if (null == recyclerView) {
            return;
        }
        Context context = recyclerView.getContext().getApplicationContext();

        // Creates the row source that getItemCount and every bind read; the adapter passes itself
        // so the loader's list-change callbacks arrive in this class.
        messagesAsListLoader = new MessagesAsListLoader(recyclerView, this, mBrandId);
        lpAppointmentSchedulerHandler = new LPAppointmentSchedulerHandler(context);
        if (scrollDownIndicator != null) {
            scrollDownIndicator.setOnClickListener(view -> scrollOnScrollDownIndicatorClicked());
        }

        // Configuration is read once here, so later changes to these flags apply only to a newly
        // initialized adapter.
        mHideResolveMessage = !Configuration.getBoolean(R.bool.enable_conversation_resolved_message);
        mHideResolveSeparator = !Configuration.getBoolean(R.bool.enable_conversation_resolved_separator);
        mHideAutoCloseResolveSeparator = !Configuration.getBoolean(R.bool.lp_enable_conversation_resolved_separator_on_auto_close);

        initScrollListener();

        boolean isVibrateEnabled = Configuration.getBoolean(R.bool.vibrate_enabled);
        // Vibration needs both the VIBRATE permission and the configuration flag; otherwise
        // permissionGranted stays false and new agent messages arrive silently.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE)
                == PackageManager.PERMISSION_GRANTED
                && isVibrateEnabled) {
            permissionGranted = true;
        }


        // Captured here and again in onForeground; it selects the push scroll branch in
        // getLoadLimit and in performScroll.
        fromPushNotification = PushMessagePreferences.INSTANCE.isPushNotificationClicked();

        setUpAccessibilityDelegates();
    }

    /**
     * Sets listener {@link ConversationViewCallback}
     *
     * @param conversationViewCallback
     */
    public void setConversationViewCallback(ConversationViewCallback conversationViewCallback) {
        // Forwards the callback to the loader and the scheduler handler only if init already
        // created them, so call this after init for them to receive it.
        this.conversationViewCallback = conversationViewCallback;
        if (messagesAsListLoader != null) {
            messagesAsListLoader.setConversationViewCallback(conversationViewCallback);
        }
        if (lpAppointmentSchedulerHandler != null) {
            lpAppointmentSchedulerHandler.setConversationViewCallback(conversationViewCallback);
        }
    }

    /**
     * Runs for each non-zero scroll delta: records the visible range, passes the first visible
     * position to the loader, then either hides the scroll-down indicator when the end is on
     * screen or shows it collapsed when the unread row has been reached or the user is above the
     * final row.
     */
    private void onScrolled() {

        IScrollDownIndicator scrollDownIndicator = mScrollDownIndicatorRef.get();
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (null == recyclerView) {
            return;
        }
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // The visible-position queries need the sticky-header layout manager; with any other
        // manager the method does nothing.
        if (!(manager instanceof StickyHeadersLinearLayoutManager)) {
            return;
        }
        StickyHeadersLinearLayoutManager<MessagesAsListAdapter> layoutManager = (StickyHeadersLinearLayoutManager) manager;
        int firstUIItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

        // Returns early when the visible range is unchanged, so scrolling within the same rows
        // does no further work.
        if (mFirstUIItemPosition == firstUIItemPosition &&
                lastUIItemPosition == lastVisibleItem) {
            return;
        }
        // Both positions being -1 means no rows are laid out yet, so there is nothing to track.
        if (firstUIItemPosition == lastVisibleItem && lastVisibleItem == -1) {
            return;
        }
        mFirstUIItemPosition = firstUIItemPosition;
        lastUIItemPosition = lastVisibleItem;

        // Example: with lastScrolledPosition 15, a last visible position of 10 lowers it to 10
        // while 20 leaves it at 15; a stored 0 is replaced by any non-negative position.
        if ((lastUIItemPosition <= lastScrolledPosition || lastScrolledPosition == 0) && lastUIItemPosition >= 0) {
            lastScrolledPosition = lastUIItemPosition;
        }

        LPLog.INSTANCE.d(TAG, "onScrolled: FirstVisibleItemPosition " + mFirstUIItemPosition +
                " lastUIItemPosition = " + lastUIItemPosition + " lastScrolledPosition: " + lastScrolledPosition);

        messagesAsListLoader.onScroll(mFirstUIItemPosition);


        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
        LPLog.INSTANCE.d(TAG, "onScrolled: if(pastVisibleItems + visibleItemCount >= totalItemCount) -> (" +
                pastVisibleItems + "+" + visibleItemCount + ">=" + totalItemCount + ")");

        // Example: first visible 40 plus 10 attached children against 50 items gives 50 >= 50, so
        // the end counts as reached, the indicator is hidden and new messages are marked read.
        if ((pastVisibleItems + visibleItemCount) >= totalItemCount) {
            LPLog.INSTANCE.d(TAG, "onScrolled: resetAndHide -> pastVisibleItems + visibleItemCount >= totalItemCount" +
                    " (" + pastVisibleItems + "+" + visibleItemCount + ">=" + totalItemCount + ")");
            // don't show new messages bar when at the end of the list
            if (scrollDownIndicator != null) {
                scrollDownIndicator.resetAndHide();
            }
            messagesAsListLoader.setNewMessageRead(true);
            messagesAsListLoader.setScrollDownIndicatorVisible(false);
        } else {
            int unreadPosition = messagesAsListLoader.getUnreadPosition();

            LPLog.INSTANCE.d(TAG, "onScrolled: " + "lastUIItemPosition = " + lastUIItemPosition +
                    " unreadPosition = " + unreadPosition);

            // Example: with the unread row at 30, a last visible position of 32 shows the
            // indicator collapsed; when there is no unread row (-1), any visible position passes
            // the first test. The second test shows it for any non-final row while the loader has
            // not marked it visible.
            if (((lastUIItemPosition >= unreadPosition) && (lastUIItemPosition != -1)) ||
                    (lastUIItemPosition < messagesAsListLoader.size() - 1 && !messagesAsListLoader.isScrollDownIndicatorVisible())) {
                LPLog.INSTANCE.d(TAG, "onScrolled: resetAndShowCollapsed -> (lastUIItemPosition >= unreadPosition) && (lastUIItemPosition != -1) (" +
                        lastUIItemPosition + ">=" + unreadPosition + " && " + lastUIItemPosition + " != -1" + ")");
                if (scrollDownIndicator != null) {
                    scrollDownIndicator.resetAndShowCollapsed();
                }
                // scroll down indicator visible
                messagesAsListLoader.setScrollDownIndicatorVisible(true);
            }
        }
    }

    /**
     * Registers the scroll listener that drives onScrolled and retries accessibility focus when
     * scrolling settles.
     */
    private void initScrollListener() {
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (null == recyclerView) {
            return;
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LPLog.INSTANCE.d(TAG, "Accessibility: onScrolled " + dx + " " + dy);
                // RecyclerView reports a zero delta after a layout pass rather than a user scroll,
                // so that case only retries accessibility focus after 300 ms and leaves position
                // tracking alone.
                if (dx == 0 && dy == 0) {
                    requestAccessibilityFocusForLastItem(recyclerView, 300);
                    return;
                }
                MessagesAsListAdapter.this.onScrolled();
            }

            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                LPLog.INSTANCE.d(TAG, "Accessibility: onScrollStateChanged " + newState);
                // Each time scrolling settles, focus on the unread banner or the last row is
                // retried with a 300 ms delay.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    requestAccessibilityFocusForLastItem(recyclerView, 300);
                }
            }
        });
    }

    /**
     * True only when the recorded event was a focus clear or a hover exit; a recorded hover enter
     * or no record at all gives false.
     */
    private boolean wasPreviousEventAccessibilityFocusCleared() {
        boolean result = lastHoverMoveEventPair != null &&
                (lastHoverMoveEventPair.second == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED ||
                        lastHoverMoveEventPair.second == AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
        LPLog.INSTANCE.d(TAG, "wasPreviousEventAccessibilityFocusCleared " + result);
        return result;
    }

    /**
     * Compares the adapter positions saved by savePositionInTag; true when the previous event's
     * view has a smaller position than child. Both views must have been bound so their tags are
     * set.
     */
    private boolean wasPreviousViewAboveCurrent(@NonNull View child) {
        if (lastHoverMoveEventPair == null) {
            return false;
        }
        Integer currentViewTag = (Integer) child.getTag(R.id.lp_messages_as_list_view_holder_position_key);
        Integer previousViewTag = (Integer) lastHoverMoveEventPair.first.getTag(R.id.lp_messages_as_list_view_holder_position_key);
        LPLog.INSTANCE.d(TAG, "wasPreviousViewAboveCurrent " +
                "currentViewTag = " + currentViewTag +
                " previousViewTag " + previousViewTag);
        return previousViewTag < currentViewTag;
    }

    /**
     * Wraps the default RecyclerView accessibility delegate to drop one focus event per condition
     * match; every other event goes to the default handling.
     */
    private void setUpAccessibilityDelegates() {
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (null == recyclerView) {
            return;
        }
        recyclerView.setAccessibilityDelegateCompat(new RecyclerViewAccessibilityDelegate(recyclerView) {
            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                // The tag holds the absolute adapter position written at bind time, compared
                // against the first visible position.
                Integer tag = (Integer) child.getTag(R.id.lp_messages_as_list_view_holder_position_key);

                // All five conditions must hold: a focus event on the first visible row, the final
                // row on screen, a previous event from a row with a smaller position, and that
                // event being a clear or exit. Returning false stops the event from being sent.
                if (tag == getFirstVisibleItemPosition() &&
                        event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED &&
                        getLastVisibleItemPosition() == messagesAsListLoader.size() - 1 &&
                        wasPreviousViewAboveCurrent(child) &&
                        wasPreviousEventAccessibilityFocusCleared()) {
                    // focus returns to the first visible item right after it was cleared on a lower item:
                    // skip the duplicate announcement
                    lastHoverMoveEventPair = null; // clean up the state of check
                    LPLog.INSTANCE.d(TAG, "Accessibility: onRequestSendAccessibilityEvent: do not announce twice");
                    return false;
                }

                // remember the last hover / focus cleared event
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
                    lastHoverMoveEventPair = new Pair<>(child, event.getEventType());
                } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED
                        || event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_EXIT) {
                    lastHoverMoveEventPair = new Pair<>(child, event.getEventType());
                }

                LPLog.INSTANCE.d(TAG, "Accessibility: onRequestSendAccessibilityEvent: call super");
                // Event types other than hover enter, hover exit and focus cleared leave the saved
                // pair unchanged, so a later focus event still compares against the last recorded
                // one.
                return super.onRequestSendAccessibilityEvent(host, child, event);
            }
        });
    }

    /**
     * Tells the loader how many rows to load: 25 normally, and on the first show in last-position
     * mode the saved offset when it is larger, so the restored row is already loaded.
     */
    @Override
    public int getLoadLimit() {
        if (firstTimeBringToForeground) {
            // Lower-casing lets configuration values match the lower-case constants regardless of
            // how they were written.
            String pushScrollType = Configuration.getString(R.string.lp_scroll_when_push_notification).toLowerCase();
            String inAppScrollType = Configuration.getString(R.string.lp_scroll_show_conversation).toLowerCase();
            // An absent offset reads as -1, which still passes the under-100 check, sets the
            // scroll-to-first flag and returns 25.
            int offset = PreferenceManager.getInstance().getIntValue(KEY_SCROLLING_OFFSET, mBrandId, -1);
            // The push branch and the in-app branch read different configuration strings but apply
            // the same offset rule.
            if (fromPushNotification) {
                // in case that conversation was opened by Push Notification
                if (TYPE_SCROLL_TO_LAST_POSITION.equals(pushScrollType) &&
                        offset < DB_MESSAGE_LOAD_LIMIT) {
                    shouldScrollToFirstByPush = true;
                    // Example: offset 60 returns 60 and sets the flag, offset 10 returns 25 and
                    // sets it, and offset 150 skips both branches and returns 25 without setting
                    // it.
                    return Math.max(offset, 25);
                }
            } else {
                // in case that conversation showed by In App notification
                if (TYPE_SCROLL_TO_LAST_POSITION.equals(inAppScrollType) &&
                        offset < DB_MESSAGE_LOAD_LIMIT) {
                    shouldScrollToFirstByInApp = true;
                    return Math.max(offset, 25);
                }
            }
        }
        return 25;
    }

    /**
     * Returns RecyclerView.NO_POSITION (-1) when the view is gone or has no layout manager;
     * callers compare against -1 for the not-laid-out case.
     */
    @Override
    public int getFirstVisibleItemPosition() {
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            StickyHeadersLinearLayoutManager layoutManager = (StickyHeadersLinearLayoutManager) recyclerView.getLayoutManager();
            return layoutManager.findFirstVisibleItemPosition();
        } else {
            return RecyclerView.NO_POSITION;
        }
    }

    @Override
    public int getLastVisibleItemPosition() {
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            StickyHeadersLinearLayoutManager layoutManager = (StickyHeadersLinearLayoutManager) recyclerView.getLayoutManager();
            return layoutManager.findLastVisibleItemPosition();
        } else {
            return RecyclerView.NO_POSITION;
        }
    }

    /**
     * Shows the indicator with the unread count and last message text only when the first unread
     * agent message lies below the last visible row and no bottom scroll is pending. Example: last
     * visible 30 with the unread message at 35 shows it; last visible 40 does not.
     */
    @Override
    public void notifyUnreadMessagesChanged(int numOfUnreadAgentMessages,
                                            String lastMessage, int indexNumOfUnreadAgentMessage) {


        int lastVisibleItem = getLastVisibleItemPosition();

        IScrollDownIndicator scrollDownIndicator = mScrollDownIndicatorRef.get();

        if (lastVisibleItem < indexNumOfUnreadAgentMessage && !pendingScrollToBottom) {
            LPLog.INSTANCE.d(TAG, "notifyUnreadMessagesChanged: getLastVisibleItemPosition(" + lastVisibleItem +
                    ") < indexNumOfUnreadAgentMessage(" + indexNumOfUnreadAgentMessage + "). ShowScrollDownIndicator.");
            if (scrollDownIndicator != null) {
                scrollDownIndicator.show(numOfUnreadAgentMessages, lastMessage);
            }
            // The loader is told the indicator is visible only when the unread summary feature is
            // enabled, even though the indicator itself is shown in both cases.
            if (Configuration.getBoolean(R.bool.scroll_down_indicator_unread_summary_enabled)) {
                messagesAsListLoader.setScrollDownIndicatorVisible(true);
            }
        } else {
            LPLog.INSTANCE.d(TAG, "notifyUnreadMessagesChanged: don't show scrollDownIndicator. " +
                    "getLastVisibleItemPosition(" + lastVisibleItem + ") > indexNumOfUnreadAgentMessage(" + indexNumOfUnreadAgentMessage + ")");
            // don't show Show scroll down bar
        }
    }

    @Override
    public void onItemMoved(int fromPos, int toPos) {
        notifyItemMoved(fromPos, toPos);
    }

    /**
     * Reads the last visible position before notifying the insert so it reflects the list as the
     * user saw it. Example: last visible 41 with the new row at 42 means the user was at the
     * bottom and the list follows; last visible 30 leaves the list where it is.
     */
    @Override
    public void onNewAgentMessageReceived(int position, FullMessageRow fullMessageRow) {
        int updatedLastUIItemPosition = getLastVisibleItemPosition();
        notifyItemInserted(position);
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (null == recyclerView) {
            return;
        }
        Context context = recyclerView.getContext();
        recyclerView.invalidateItemDecorations();
        LPLog.INSTANCE.d(TAG, "new Agent Message at position: " + position + " lastUIItemPosition = " + updatedLastUIItemPosition + " getItemCount() = " + getItemCount());
        if (updatedLastUIItemPosition + 1 == position) { // was the 'last' item visible before loading the latest item
            LPLog.INSTANCE.d(TAG, "onNewAgentMessageReceived: scrollToPosition: " + position);
            // A pending first-unread scroll wins over following the new row; otherwise a screen
            // opened from a push notification does not auto-scroll, and the push flag is cleared
            // after this first message in either case.
            if (pendingScrollToFirstUnreadMessage) {
                scrollToUnreadPosition();
                pendingScrollToFirstUnreadMessage = false;
            } else if (!fromPushNotification) {
                // if it was not opened by push notification auto scroll is allowed
                recyclerView.scrollToPosition(position);
            }
            setPushNotificationClickedFalse();
        }

        // Announces and vibrates only when the new row is the final one, for example position 42
        // of 43 rows; bot and agent messages get different announcement prefixes.
        if (position == getItemCount() - 1) {
            MessagingChatMessage.MessageType messageType =
                    fullMessageRow.getMessagingChatMessage().getMessageType();

            int prefixResource;
            if (MessagingChatMessage.MessageType.isBot(messageType)) {
                prefixResource = R.string.lp_accessibility_new_bot_message;
            } else {
                prefixResource = R.string.lp_accessibility_new_agent_message;
            }
            announceAccessibilityMessage(context.getString(prefixResource), fullMessageRow);

            if (permissionGranted) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(VIBRATION_DURATION_IN_MILLISECONDS);
            }
        }
    }

    /**
     * Parses the text of the loader's last row as quick-replies JSON and announces the composed
     * description; an empty element list or a JSON error is only logged, and nothing is announced
     * when the view is gone.
     */
    @Override
    public void onQuickRepliesMessageReceived() {
        MessagingChatMessage chatMessage = messagesAsListLoader.getLastMessage().getMessagingChatMessage();

        String message = chatMessage.getMessage();
        try {
            JSONObject jsonItem = new JSONObject(message);

            QuickRepliesElement se = new QuickRepliesElement(jsonItem);

            List<BaseElement> elements = se.getElementList();
            if (elements.isEmpty()) {
                LPLog.INSTANCE.e(TAG, ErrorCode.ERR_00000043, "Failed to parse JSON, List is empty");
            } else {
                ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();

                if (recyclerView != null) {
                    String qrContentDescription = SCUtils.composeQrContentDescription(recyclerView.getContext(), se);

                    AccessibilityAnnouncer announcer = recyclerView.getAnnouncer();
                    announcer.announce(qrContentDescription);
                }
            }
        } catch (JSONException e) {
            LPLog.INSTANCE.e(TAG, ErrorCode.ERR_00000043, "Failed to parse JSON", e);
        }
    }

    /**
     * Picks one scroll: a pending bottom scroll first, then a pending first-unread scroll,
     * otherwise, unless opened from push, a jump past the new rows when nothing is visible or when
     * a single new message's row is already visible. Example: index 20 with one unread and row 20
     * visible scrolls to 21.
     */
    @Override
    public void onNewUnreadMessages(int indexNumOfUnreadAgentMessage, int numOfUnreadMessages) {

        LPLog.INSTANCE.d(TAG, "onNewUnreadMessages, indexNumOfUnreadAgentMessage = " + indexNumOfUnreadAgentMessage
                + ", numOfUnreadMessages = " + numOfUnreadMessages
                + ", lastVisibleItem = " + getLastVisibleItemPosition());

        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        // Each pending flag is cleared once consumed, so a later batch falls through to the
        // visibility rule.
        if (pendingScrollToBottom) {
            scrollToBottom();
            pendingScrollToBottom = false;
        } else if (pendingScrollToFirstUnreadMessage) {
            scrollToUnreadPosition();
            pendingScrollToFirstUnreadMessage = false;
        } else if (!fromPushNotification &&
                ((!messagesAsListLoader.hasVisibleItems()) ||
                        (numOfUnreadMessages == 1) && messagesAsListLoader.isItemAtPositionVisible(indexNumOfUnreadAgentMessage))) {
            if (recyclerView != null) {
                recyclerView.scrollToPosition(indexNumOfUnreadAgentMessage + numOfUnreadMessages);
            }
        }
        setPushNotificationClickedFalse();
        // A single insert is notified at indexNumOfUnreadAgentMessage whatever numOfUnreadMessages
        // is.
        notifyItemInserted(indexNumOfUnreadAgentMessage);
        if (recyclerView != null) {
            recyclerView.invalidateItemDecorations();
        }
    }

    /**
     * Notifies the inserted range and, when the previously last visible row was near start, moves
     * the list; it also re-arms focus and announces new controller-system rows.
     */
    @Override
    public void onNewMessagesLoaded(int start, int count, int unreadMessages) {

        // Read before notifyItemRangeInserted so the comparison with start uses the layout from
        // before the new rows.
        int updatedLastUIItemPosition = getLastVisibleItemPosition();

        LPLog.INSTANCE.d(TAG, "onNewMessagesLoaded, start: " + start + " lastUIItemPosition: " + updatedLastUIItemPosition + " count: " + count
                + " unread messages: " + unreadMessages);

        notifyItemRangeInserted(start, count);
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (null == recyclerView) {
            return;
        }
        recyclerView.invalidateItemDecorations();

        LPLog.INSTANCE.d(TAG, "onNewMessagesLoaded: updatedLastUIItemPosition: " + updatedLastUIItemPosition);
        // -1 means no rows were laid out; then the list jumps to the end only if the first scroll
        // has already happened.
        if (updatedLastUIItemPosition != -1) {
            // Example: last visible 48 with start 50 gives a distance of 2, so the list moves;
            // with count 5 and no unread rows it scrolls to 54, and with unread rows it aligns row
            // 50 at the top unless a bottom scroll is pending or a push position is kept.
            if (Math.abs(updatedLastUIItemPosition - start) <= 2) {
                // if we are scrolling up
                if (unreadMessages > 0) {
                    if (!pendingScrollToBottom && !keepLastPositionOnNewMessage) {
                        ((StickyHeadersLinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(start, 0);
                    }
                } else {
                    LPLog.INSTANCE.d(TAG, "onNewMessagesLoaded: scrollToPosition position + itemCount -1 = " + (start + count - 1));
                    recyclerView.scrollToPosition(start + count - 1);
                }
            }
            // Any load that finds laid-out rows re-arms both accessibility focus targets for the
            // next settle.
            shouldFocusOnlastMessage = true;
            shouldFocusOnUnreadBanner = true;
        } else if (isFirstScrollPerformed) {
            recyclerView.scrollToPosition(messagesAsListLoader.size() - 1);
        }
        // The keep-position request set by the push restore applies to one load only and is
        // cleared whether or not it was used.
        keepLastPositionOnNewMessage = false;
        // Each newly loaded controller-system row is announced, except rows whose server sequence
        // is -7; rows the loader cannot return are skipped.
        for (int i = start; i < start + count; i++) {
            FullMessageRow row = messagesAsListLoader.getItem(i);
            if (row != null && row.getMessagingChatMessage() != null) {
                if (row.getMessagingChatMessage().getMessageType() == MessagingChatMessage.MessageType.CONTROLLER_SYSTEM &&
                        row.getMessagingChatMessage().getServerSequence() != -7) {
                    announceAccessibilityMessage(recyclerView.getResources().getString(R.string.lp_accessibility_new_system_message),
                            row);
                }
            }
        }
    }

    /**
     * Notifies the inserted history rows; on the first load it restores the saved RecyclerView
     * state and then runs performScroll, but only if no first scroll has happened yet.
     */
    @Override
    public void onHistoryLoaded(int start, int count, boolean firstLoad) {

        LPLog.INSTANCE.d(TAG, "onHistoryLoaded, position: " + start + " numItems: " + count + " firstLoad  = " + firstLoad);
        notifyItemRangeInserted(start, count);
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (recyclerView != null) {
            recyclerView.invalidateItemDecorations();
        }

        // Later history loads only notify and invalidate decorations, leaving the scroll position
        // to the user.
        if (firstLoad) {
            if (conversationViewCallback != null) {
                //Restore instance state after adding new messages to recycler view.
                conversationViewCallback.restoreRecyclerViewInstanceState();
            }
            if (!isFirstScrollPerformed) {
                performScroll();
            }
        }
    }

    /**
     * Reads the size and computes the last index before notifying. Example: size 41 gives lastItem
     * 40, so a new row at 40 scrolls to the end while a row at 15 does not, because only rows in
     * the lower half trigger scrollBy with Integer.MAX_VALUE.
     */
    @Override
    public void onNewUserMessageAdded(int position) {
        int lastItem = this.messagesAsListLoader.size() - 1;
        LPLog.INSTANCE.d(TAG, "onNewUserMessageAdded, at position: " + position + " scrolling to the end position: " + lastItem);
        notifyItemInserted(position);
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (null == recyclerView) {
            return;
        }
        recyclerView.invalidateItemDecorations();

        LPLog.INSTANCE.d(TAG, "onNewUserMessageAdded: scrollToPosition: " + lastItem);
        if (position > lastItem / 2) {
            recyclerView.scrollBy(0, Integer.MAX_VALUE);
        }

        recyclerView.invalidateItemDecorations();
    }

    /**
     * Notifies a new system row; resolve rows are removed again or followed depending on the hide
     * flags, masked rows are scrolled to, controller rows are followed only from the bottom, and
     * the row is announced unless its server sequence is -7.
     */
    @Override
    public void onNewSystemMessageAdded(int position, FullMessageRow fullMessageRow) {
        LPLog.INSTANCE.d(TAG, "onNewSystemMessageAdded at position " + position);

        notifyItemInserted(position);
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (null == recyclerView) {
            return;
        }

        recyclerView.invalidateItemDecorations();

        final MessagingChatMessage.MessageType messageType = fullMessageRow.getMessagingChatMessage().getMessageType();
        final MessagingChatMessage chatMessage = fullMessageRow.getMessagingChatMessage();

        if (messageType == MessagingChatMessage.MessageType.SYSTEM_RESOLVED ||
                messageType == MessagingChatMessage.MessageType.SYSTEM_DIALOG_RESOLVED) {
            boolean scrollToBottomAfterResolveConversation = Configuration.getBoolean(R.bool.lp_scroll_to_bottom_after_resolve_conversation);

            // With both the resolve message and the separator hidden the row is dropped at once;
            // the loader data is changed before notifyItemRemoved so the adapter count matches the
            // data.
            if (mHideResolveSeparator && mHideResolveMessage) {
                messagesAsListLoader.removeItemFromDataSet(position, "onNewSystemMessageAdded");
                notifyItemRemoved(position);
                recyclerView.invalidateItemDecorations();
                if (scrollToBottomAfterResolveConversation) {
                    scrollToBottom();
                }
            } else if (chatMessage.getServerSequence() == -8 &&
                    mHideAutoCloseResolveSeparator) {
                // Rows with server sequence -8 are removed only under the auto-close separator
                // flag; other resolve rows with that flag set stay.
                messagesAsListLoader.removeItemFromDataSet(position, "onNewSystemMessageAdded");
                notifyItemRemoved(position);
                recyclerView.invalidateItemDecorations();
            } else {
                LPLog.INSTANCE.d(TAG, "onNewSystemMessageAdded, resolve message. scrolling to position: " + position);

                int updatedLastUIItemPosition = getLastVisibleItemPosition();

                // Example: last visible 30 with the resolve row at 35 of 36 rows scrolls to the
                // very end; at 35 of 40 rows it scrolls to 35; at 25 it does not scroll.
                if (position > updatedLastUIItemPosition) {
                    // don't perform smooth scroll in case that resolve message in it is last
                    // message of conversation
                    if (position == messagesAsListLoader.size() - 1) {
                        recyclerView.scrollBy(0, Integer.MAX_VALUE);
                    } else {
                        recyclerView.scrollToPosition(position);
                        LPLog.INSTANCE.d(TAG, "onNewSystemMessageAdded: scrollToPosition: " + position);
                    }
                }
            }
            long timeStamp = fullMessageRow.getMessagingChatMessage().getTimeStamp();
            // Only a resolve newer than the last one that added a welcome message may add another,
            // and the timestamp is stored only when addWelcomeMessage reports that it added one.
            if (timeStamp > mLastKnownSystemMessageTimestamp) {
                if(messagesAsListLoader.addWelcomeMessage()) {
                    recyclerView.smoothScrollToPosition(messagesAsListLoader.size());
                    mLastKnownSystemMessageTimestamp = timeStamp;
                }
            }
        } else if (messageType == MessagingChatMessage.MessageType.SYSTEM_MASKED) {
            LPLog.INSTANCE.d(TAG, "onNewSystemMessageAdded, system masked message. scrolling to position: " + position);
            recyclerView.scrollToPosition(position);
        } else if (messageType == MessagingChatMessage.MessageType.CONTROLLER_SYSTEM) {
            // Controller-system rows are followed only when the list showed the previous last row,
            // the same rule as for agent messages.
            int updatedLastUIItemPosition = getLastVisibleItemPosition();

            LPLog.INSTANCE.d(TAG, "new Auto Message at position: " + position + " lastUIItemPosition = " + updatedLastUIItemPosition + " getItemCount() = " + getItemCount());
            if (updatedLastUIItemPosition + 1 == position) { // was the 'last' item visible before loading the latest item
                LPLog.INSTANCE.d(TAG, "onNewSystemMessageAdded: scrollToPosition: " + position);
                recyclerView.scrollToPosition(position);
            }
        }

        // Runs for every system row handled here, including resolve rows that were just removed;
        // the announcement method itself skips resolve rows with no accessible text.
        if (chatMessage.getServerSequence() != -7) {
            announceAccessibilityMessage(recyclerView.getResources().getString(R.string.lp_accessibility_new_system_message), fullMessageRow);
        }
    }

    /**
     * A non-empty Bundle becomes the payload, so the payload branch applies only those changes to
     * the holder; a null or empty Bundle triggers a full rebind.
     */
    @Override
    public void onMessageUpdated(int position, Bundle changes) {
        LPLog.INSTANCE.d(TAG, "onMessageUpdated position: " + position + " changes = " + changes);
        if (changes != null && !changes.isEmpty()) {
            notifyItemChanged(position, changes);
        } else {
            notifyItemChanged(position);
        }
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (recyclerView != null) {
            recyclerView.invalidateItemDecorations();
        }
    }

    @Override
    public void onAnnounceDialogResolvedMessage(FullMessageRow fullMessageRow) {
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (recyclerView != null) {
            announceAccessibilityMessage(recyclerView.getResources().getString(R.string.lp_accessibility_new_system_message),
                    fullMessageRow);
        }
    }

    @Override
    public void onClearAllMessages(int position, int itemCount) {
        LPLog.INSTANCE.d(TAG, "onClearAllMessages itemCount: " + itemCount);
        notifyItemRangeRemoved(position, itemCount);
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        IScrollDownIndicator scrollDownIndicator = mScrollDownIndicatorRef.get();
        if (recyclerView != null) {
            recyclerView.invalidateItemDecorations();
        }
        if (scrollDownIndicator != null) {
            scrollDownIndicator.resetAndHide();
        }
    }

    @Override
    public void onItemAdded(int position) {
        LPLog.INSTANCE.d(TAG, "onItemAdded position: " + position);
        notifyItemInserted(position);
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (recyclerView != null) {
            recyclerView.invalidateItemDecorations();
        }
    }

    @Override
    public void onItemRemoved(int position) {
        LPLog.INSTANCE.d(TAG, "onItemRemoved position: " + position);
        notifyItemRemoved(position);
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (recyclerView != null) {
            recyclerView.invalidateItemDecorations();
        }
    }

    /**
     * Uses the enum ordinal, except SYSTEM_RESOLVED rows return their server sequence;
     * onCreateViewHolder maps any type of zero or below back to SYSTEM_RESOLVED, and each distinct
     * sequence value gets its own holder pool. It expects getItem to return a row for every valid
     * position.
     */
    public int getItemViewType(int position) {
        MessagingChatMessage chatMessage = messagesAsListLoader.getItem(position).getMessagingChatMessage();
        MessagingChatMessage.MessageType messageType = chatMessage.getMessageType();
        if (messageType == MessagingChatMessage.MessageType.SYSTEM_RESOLVED) {
            return chatMessage.getServerSequence();
        } else {
            return messageType.ordinal();
        }
    }

    /**
     * Several message types share one holder class and layout, with messageType passed so the
     * holder can tell them apart, and the three URL types choose a big or small preview layout
     * from configuration.
     */
    @Override
    @NonNull
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        BaseViewHolder baseViewHolder = null;

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        MessagingChatMessage.MessageType messageType;
        // Positive types are ordinals and index values() directly; zero and negative types are the
        // server-sequence types returned for resolve rows.
        if (viewType > 0) {
            messageType = MessagingChatMessage.MessageType.values()[viewType];
        } else {
            messageType = MessagingChatMessage.MessageType.SYSTEM_RESOLVED;
        }

        switch (messageType) {
            case LOADING:
                baseViewHolder = new AmsLoadMoreViewHolder(
                        layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_load_more, parent, false));
                break;
            case SYSTEM_DIALOG_RESOLVED:
                baseViewHolder = new AmsSystemDialogResolvedViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_system_dialog_resolved, parent, false));
                break;
            case SYSTEM_RESOLVED:
                baseViewHolder = new AmsSystemResolvedViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_system_resolved, parent, false));
                break;
            case SYSTEM_MASKED:
                baseViewHolder = new AmsSystemMaskedViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_system, parent, false));
                break;
            case BRAND:
                baseViewHolder = new AmsBrandMsgViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_brand, parent, false), mMessagingContextualActionController);
                break;
            case AGENT:
                baseViewHolder = new AmsAgentViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_agent, parent, false));
                break;
            case AGENT_MARKDOWN_HYPERLINK:
                baseViewHolder = new AmsAgentMarkdownHyperlinkViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_agent, parent, false));
                break;
            case AGENT_IS_TYPING_INDICATOR:
                baseViewHolder = new AmsAgentTypingViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_agent_is_typing, parent, false));
                break;
            case AGENT_IMAGE:
            case AGENT_DOCUMENT:
                baseViewHolder = new AmsAgentFileViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_image_bubble_agent, parent, false), messageType);
                break;
            case AGENT_URL:
                // The preview layout is chosen when the holder is created, so holders already in
                // the pool keep their layout if the flag changes later.
                boolean isBigPic = Configuration.getBoolean(R.bool.link_preview_use_big_picture);
                View view = isBigPic ?layoutInflater.inflate(R.layout.lpmessaging_ui_chat_url_bubble_agent, parent, false)
                        : layoutInflater.inflate(R.layout.lpmessaging_ui_chat_url_small_bubble_agent, parent, false);
                baseViewHolder = new AmsAgentURLViewHolder(view, mMessagingContextualActionController);
                break;
            case AGENT_FORM:
                baseViewHolder = new AmsAgentFormInvitationViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_form_invitation_bubble_agent, parent, false), mBrandId);
                break;
            case BOT:
                baseViewHolder = new AmsBotViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_bot, parent, false));
                break;
            case BOT_IMAGE:
            case BOT_DOCUMENT:
                baseViewHolder = new AmsBotFileViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_image_bubble_bot, parent, false), messageType);
                break;
            case BOT_URL:
                boolean isBigPicBot = Configuration.getBoolean(R.bool.link_preview_use_big_picture);
                View view2 = isBigPicBot ? layoutInflater.inflate(R.layout.lpmessaging_ui_chat_url_bubble_bot, parent, false)
                        : layoutInflater.inflate(R.layout.lpmessaging_ui_chat_url_small_bubble_bot, parent, false);
                baseViewHolder = new AmsBotURLViewHolder(view2, mMessagingContextualActionController);
                break;
            case BOT_MARKDOWN_HYPERLINK:
                baseViewHolder = new AmsBotMarkdownHyperlinkViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_bot, parent, false));
                break;
            case CONSUMER:
            case CONSUMER_MASKED:
                baseViewHolder = new AmsConsumerViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_consumer, parent, false), messageType);
                break;
            case CONSUMER_IMAGE:
            case CONSUMER_DOCUMENT:
            case CONSUMER_IMAGE_MASKED:
                baseViewHolder = new AmsConsumerFileViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_image_bubble_consumer, parent, false), messageType);
                break;
            case CONSUMER_URL_MASKED:
            case CONSUMER_URL:
                boolean isBigPic3 = Configuration.getBoolean(R.bool.link_preview_use_big_picture);
                View view3 = isBigPic3 ? layoutInflater.inflate(R.layout.lpmessaging_ui_chat_url_bubble_consumer, parent, false)
                        : layoutInflater.inflate(R.layout.lpmessaging_ui_chat_url_small_bubble_consumer, parent, false);
                baseViewHolder = new AmsConsumerURLViewHolder(view3, messageType, mMessagingContextualActionController);
                break;
            case CONSUMER_VOICE:
                baseViewHolder = new AmsConsumerVoiceViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_voice_bubble_consumer, parent, false), MessagingChatMessage.MessageType.CONSUMER_VOICE, mBrandId);
                break;
            case CONSUMER_FORM:
                baseViewHolder = new AmsConsumerFormSubmissionViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_consumer, parent, false), messageType);
                break;
            case UNREAD_INDICATOR:
                baseViewHolder = new UiUnreadIndicatorViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_unread_indicator, parent, false));
                break;
            case AGENT_STRUCTURED_CONTENT:
                baseViewHolder = new AmsAgentStructuredContentViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_structured_content_agent, parent, false), mBrandId);
                break;
            case AGENT_QUICK_REPLIES:
                baseViewHolder = new AmsAgentStructuredContentViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_structured_content_agent, parent, false), mBrandId);
                break;
            case BOT_STRUCTURED_CONTENT:
                baseViewHolder = new AmsBotStructuredContentViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_structured_content_bot, parent, false), mBrandId);
                break;
            case CONTROLLER_SYSTEM:
                baseViewHolder = new AmsControllerSystemViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_controller_system, parent, false));
                break;
            case COBROWSE:
                baseViewHolder = new AmsCoBrowseViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_cobrowse, parent, false));
                break;
            case DATE_HEADER:
                baseViewHolder = new DateHeaderViewHolder(layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_date_header, parent, false));
                break;
            default:
                break;
        }
        return baseViewHolder;
    }

    /**
     * Handles partial rebinds: the timestamp payload, a Bundle of changes from onMessageUpdated,
     * or the publish-action payload; an empty payload list goes to super, which calls the full
     * bind.
     */
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position, @NonNull List<Object> payloads) {

        if (!payloads.isEmpty()) {
            for (Object payload : payloads) {
                // RecyclerView may merge several payloads into one call, so each is applied in
                // turn against the current row.
                FullMessageRow row = messagesAsListLoader.getItem(position);
                MessagingChatMessage mMessagingChatMessage = row.getMessagingChatMessage();
                if ((PAYLOAD_UPDATE_TIMESTAMP).equals(payload)) {
                    holder.onUpdateTimestampText();
                    holder.updateContentDescription();
                } else if (payload instanceof Bundle) {
                    holder.applyChanges((Bundle) payload, mMessagingChatMessage);
                } else if ((PAYLOAD_SC_PUBLISH_ACTION).equals(payload)) {
                    if (holder instanceof ParticipantSCViewHolder) {
                        ParticipantSCViewHolder sch = (ParticipantSCViewHolder) holder;
                        // Actions stay enabled only while the row is the last relevant one and its
                        // dialog is the active open dialog; a server sequence of -5 is passed as
                        // the proactive flag used by analytics.
                        OnSCActionClickListener globalListener = getSCActionClickListener(row.getMessagingChatMessage(), false, -5 == mMessagingChatMessage.getServerSequence(), false);
                        sch.setParticipantNickName(row.getAgentNickName());
                        sch.loadContent(row,
                                globalListener,
                                null,
                                isLastItem(position) && isMessageDialogActive(mMessagingChatMessage.getDialogId()),
                                !ContentBlockingUtils.isBlockSCEnabledSiteSettings());
                    }
                }
            }
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    /**
     * Only DATE_HEADER rows float as sticky headers; positions the loader cannot return are never
     * headers.
     */
    @Override
    public boolean isStickyHeader(int position) {
        FullMessageRow row = messagesAsListLoader.getItem(position);
        if (row == null) {
            return false;
        }
        MessagingChatMessage messagingChatMessage = row.getMessagingChatMessage();
        return messagingChatMessage.getMessageType() == MessagingChatMessage.MessageType.DATE_HEADER;
    }

    @Override
    public void decorateHeaderView(@Nullable View stickyHeader, int position) {
        // While floating, the header is lifted with elevation 10 and hidden from accessibility;
        // removeHeaderViewDecoration sets elevation 0 and makes it accessible again.
        if (stickyHeader != null) {
            // raise the sticky header above the list items
            ViewCompat.setElevation(stickyHeader, 10);

            changeAccessibilityMode(stickyHeader, View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    @Override
    public void removeHeaderViewDecoration(@Nullable View stickyHeader) {
        if (stickyHeader != null) {
            ViewCompat.setElevation(stickyHeader, 0);

            changeAccessibilityMode(stickyHeader, View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    /**
     * Stores the absolute adapter position under a view tag; the accessibility delegate reads it
     * to compare the rows behind two accessibility events.
     */
    private void savePositionInTag(@NonNull BaseViewHolder holder) {
        int bindingAdapterPosition = holder.getAbsoluteAdapterPosition();
        holder.itemView.setTag(R.id.lp_messages_as_list_view_holder_position_key, bindingAdapterPosition);
    }

    /**
     * Full bind: tags the position, hides the indicator when the final row binds, casts the holder
     * by message type and fills it, then applies contextual action behavior for types that set
     * timeStamp, and finally calls onBind.
     */
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        savePositionInTag(holder);
        FullMessageRow currentMessagingChatMessage = messagesAsListLoader.getItem(position);

        // Binding the final row means it is about to show, so the loader is told the indicator is
        // hidden and the indicator is reset.
        if (position == messagesAsListLoader.size() - 1) {
            messagesAsListLoader.setScrollDownIndicatorVisible(false);
            IScrollDownIndicator scrollDownIndicator = mScrollDownIndicatorRef.get();
            if (null != scrollDownIndicator) {
                scrollDownIndicator.resetAndHide();
            }
        }

        // A missing row still gets its position tag and indicator handling above but leaves the
        // holder's previous content in place.
        if (currentMessagingChatMessage == null) {
            LPLog.INSTANCE.d(TAG, "onBindViewHolder position: " + position + " message is null, skipping binding");
            return;
        }

        MessagingChatMessage mMessagingChatMessage = currentMessagingChatMessage.getMessagingChatMessage();

        String message = mMessagingChatMessage.getMessage();
        MessagingChatMessage.MessageType type = mMessagingChatMessage.getMessageType();

        // stays -1 for types without contextual action behavior
        long timeStamp = -1L;

        // Each cast relies on onCreateViewHolder having built the matching holder class for the
        // same type.
        switch (type) {
            case LOADING:
                AmsLoadMoreViewHolder loadingViewHolder = (AmsLoadMoreViewHolder) holder;

                loadingViewHolder.setMessageTextView(message);
                break;
            case SYSTEM_DIALOG_RESOLVED:
                LPLog.INSTANCE.d(TAG, "onBindViewHolder position: " + position + " systemDialogResolved");
                AmsSystemDialogResolvedViewHolder dialogResolvedViewHolder = (AmsSystemDialogResolvedViewHolder) holder;
                dialogResolvedViewHolder.hideSystemMessageView(mHideResolveSeparator);
                dialogResolvedViewHolder.setMessageTextView(message);
                dialogResolvedViewHolder.updateContentDescription();

                break;
            case SYSTEM_RESOLVED:
                AmsSystemResolvedViewHolder systemResolvedViewHolder = (AmsSystemResolvedViewHolder) holder;
                systemResolvedViewHolder.setMessageTextView(message);
                systemResolvedViewHolder.updateContentDescription();
                // Rows with server sequence -8 always hide the message part and hide the separator
                // per the auto-close flag; other resolve rows follow the two general resolve
                // flags.
                if(mMessagingChatMessage.getServerSequence() == -8) {
                    systemResolvedViewHolder.hideSystemMessageView(true, mHideAutoCloseResolveSeparator);
                } else {
                    systemResolvedViewHolder.hideSystemMessageView(mHideResolveMessage, mHideResolveSeparator);
                }
                break;
            case SYSTEM_MASKED:
                AmsSystemMaskedViewHolder systemMaskedViewHolder = (AmsSystemMaskedViewHolder) holder;
                systemMaskedViewHolder.setMessageTextView(message);
                systemMaskedViewHolder.updateContentDescription();
                break;
            case BRAND:
                AmsBrandMsgViewHolder brandViewHolder = (AmsBrandMsgViewHolder) holder;
                brandViewHolder.setOnLinkMovementListener(this);
                brandViewHolder.setMessageText(message);
                timeStamp = mMessagingChatMessage.getTimeStamp();
                brandViewHolder.setTimestamp(mMessagingChatMessage.getTimeStamp());
                brandViewHolder.updateContentDescription();
                break;
            case AGENT:
                timeStamp = mMessagingChatMessage.getTimeStamp();
                AmsAgentViewHolder agentViewHolder = (AmsAgentViewHolder) holder;
                agentViewHolder.setOnLinkMovementListener(this);
                ParticipantViewHolderUtils.setData(agentViewHolder, currentMessagingChatMessage);
                agentViewHolder.setContextualActionBehavior(mMessagingContextualActionController);
                break;
            case AGENT_MARKDOWN_HYPERLINK:
                timeStamp = mMessagingChatMessage.getTimeStamp();
                AmsAgentMarkdownHyperlinkViewHolder amsAgentMarkdownHyperlinkViewHolder = (AmsAgentMarkdownHyperlinkViewHolder) holder;
                amsAgentMarkdownHyperlinkViewHolder.setOnLinkMovementListener(this);
                amsAgentMarkdownHyperlinkViewHolder.setContextualActionBehavior(mMessagingContextualActionController);
                ParticipantViewHolderUtils.setData(amsAgentMarkdownHyperlinkViewHolder, currentMessagingChatMessage);
                break;
            case AGENT_IS_TYPING_INDICATOR:
                AmsAgentTypingViewHolder agentTypingViewHolder = (AmsAgentTypingViewHolder) holder;
                agentTypingViewHolder.showTypingAnimation();
                agentTypingViewHolder.setParticipantAvatar(currentMessagingChatMessage.getAgentAvatar());

                String agentIsTyping = agentTypingViewHolder.itemView.getContext().getString(R.string.lp_accessibility_agent_is_typing);
                agentTypingViewHolder.setContentDescription(agentIsTyping);
                break;
            case AGENT_IMAGE:
            case AGENT_DOCUMENT:
                timeStamp = mMessagingChatMessage.getTimeStamp();
                AmsAgentFileViewHolder agentFileViewHolder = (AmsAgentFileViewHolder) holder;
                agentFileViewHolder.setOnLinkMovementListener(this);
                ParticipantFileViewHolderUtils.setData(agentFileViewHolder, currentMessagingChatMessage);
                ParticipantFileViewHolderUtils.registerListeners(agentFileViewHolder, mBrandId, currentMessagingChatMessage, mMessagingContextualActionController, conversationViewCallback);
                break;
            case AGENT_URL:
                timeStamp = mMessagingChatMessage.getTimeStamp();
                AmsAgentURLViewHolder agentUrlViewHolder = (AmsAgentURLViewHolder) holder;
                agentUrlViewHolder.setOnLinkMovementListener(this);
                agentUrlViewHolder.setContextualActionBehavior(mMessagingContextualActionController);
                ParticipantViewHolderUtils.setData(agentUrlViewHolder, currentMessagingChatMessage);
                break;
            case AGENT_FORM:
                AmsAgentFormInvitationViewHolder agentFormInvitationViewHolder = (AmsAgentFormInvitationViewHolder) holder;
                timeStamp = mMessagingChatMessage.getTimeStamp();
                agentFormInvitationViewHolder.setOnLinkMovementListener(this);
                agentFormInvitationViewHolder.setParticipantAvatar(currentMessagingChatMessage.getAgentAvatar());
                agentFormInvitationViewHolder.setParticipantNickName(currentMessagingChatMessage.getAgentNickName());
                agentFormInvitationViewHolder.setMessageState(mMessagingChatMessage.getMessageState());
                agentFormInvitationViewHolder.setViewAppearanceByState(mMessagingChatMessage.getMessageState());
                setAgentMessageText(mMessagingChatMessage, message, agentFormInvitationViewHolder);
                break;
            case BOT:
                timeStamp = mMessagingChatMessage.getTimeStamp();
                AmsBotViewHolder botViewHolder = (AmsBotViewHolder) holder;
                botViewHolder.setOnLinkMovementListener(this);
                botViewHolder.setContextualActionBehavior(mMessagingContextualActionController);
                ParticipantViewHolderUtils.setData(botViewHolder, currentMessagingChatMessage);
                break;
            case BOT_IMAGE:
            case BOT_DOCUMENT:
                timeStamp = mMessagingChatMessage.getTimeStamp();
                AmsBotFileViewHolder botFileViewHolder = (AmsBotFileViewHolder) holder;
                botFileViewHolder.setOnLinkMovementListener(this);
                ParticipantFileViewHolderUtils.setData(botFileViewHolder, currentMessagingChatMessage);
                ParticipantFileViewHolderUtils.registerListeners(botFileViewHolder, mBrandId, currentMessagingChatMessage, mMessagingContextualActionController, conversationViewCallback);
                break;
            case BOT_URL:
                timeStamp = mMessagingChatMessage.getTimeStamp();
                AmsBotURLViewHolder botURLViewHolder = (AmsBotURLViewHolder) holder;
                botURLViewHolder.setOnLinkMovementListener(this);
                botURLViewHolder.setContextualActionBehavior(mMessagingContextualActionController);
                ParticipantViewHolderUtils.setData(botURLViewHolder, currentMessagingChatMessage);
                break;
            case BOT_MARKDOWN_HYPERLINK:
                timeStamp = mMessagingChatMessage.getTimeStamp();
                AmsBotMarkdownHyperlinkViewHolder amsBotMarkdownHyperlinkViewHolder = (AmsBotMarkdownHyperlinkViewHolder) holder;
                amsBotMarkdownHyperlinkViewHolder.setOnLinkMovementListener(this);
                amsBotMarkdownHyperlinkViewHolder.setContextualActionBehavior(mMessagingContextualActionController);
                ParticipantViewHolderUtils.setData(amsBotMarkdownHyperlinkViewHolder, currentMessagingChatMessage);
                break;
            case CONSUMER:
            case CONSUMER_MASKED:
                AmsConsumerViewHolder consumerViewHolder = (AmsConsumerViewHolder) holder;
                timeStamp = mMessagingChatMessage.getTimeStamp();
                setConsumerMessageText(mMessagingChatMessage, message, consumerViewHolder);
                break;
            case CONSUMER_IMAGE:
            case CONSUMER_DOCUMENT:
            case CONSUMER_IMAGE_MASKED:
                AmsConsumerFileViewHolder consumerFileViewHolder = (AmsConsumerFileViewHolder) holder;
                setConsumerMessageText(mMessagingChatMessage, message, consumerFileViewHolder);
                timeStamp = mMessagingChatMessage.getTimeStamp();
                // With file data the holder gets the local path, preview, load status and file row
                // id; without it, documents get an icon and description derived from the MIME type
                // and images a generic image description.
                FileMessage fileMessage = currentMessagingChatMessage.getFileMessage();
                if (fileMessage != null) {
                    String previewUri = fileMessage.getPreview();
                    String fullImagePath = fileMessage.getLocalUrl();
                    FilesTable.LoadStatus loadStatus = fileMessage.getLoadStatus();
                    String fileType = fileMessage.getFileType();

                    consumerFileViewHolder.setMessageContent(fullImagePath, previewUri, loadStatus, fileType);
                    consumerFileViewHolder.getAmsDownloadableFileViewProcessor().setFileRowId(fileMessage.getFileRowId());
                } else {
                    if (type == MessagingChatMessage.MessageType.CONSUMER_DOCUMENT) {
                        String mimeType = currentMessagingChatMessage.getMessagingChatMessage().getContentType();
                        FileSharingType fileSharingType = FileSharingType.getFileTypeFromMimeType(mimeType);
                        consumerFileViewHolder.updateContentDescriptionForDocument(fileSharingType);
                        consumerFileViewHolder.setFileIcon(fileSharingType);
                    } else {
                        consumerFileViewHolder.updateContentDescriptionForImage();
                    }
                }

                // The long-click listener reads the file message at click time, so it sees file
                // data updated after binding; the timestamp is cast to int as in
                // applyContextualActionBehavior.
                consumerFileViewHolder.setImageLongClickListener(v -> {
                    FileMessage onClickFileMessage = currentMessagingChatMessage.getFileMessage();

                    return consumerFileViewHolder.setContextualBehaviorOnLongClick(mMessagingContextualActionController.getOnLongClickListener((int) currentMessagingChatMessage.getMessagingChatMessage().getTimeStamp(), consumerFileViewHolder, onClickFileMessage));

                });

                // On click, selection mode routes the click to contextual selection; otherwise
                // only the image view opens the file, after checking that the file data exists.
                consumerFileViewHolder.setImageClickListener(v -> {
                    if (conversationViewCallback != null) {
                        MessagingChatMessage currentChatMessage = currentMessagingChatMessage.getMessagingChatMessage();
                        if (currentChatMessage == null)
                            return;

                        final String dialogId = currentChatMessage.getDialogId();
                        final FileMessage mostUpdatedFileMessage = currentMessagingChatMessage.getFileMessage();
                        if (mMessagingContextualActionController.isSelectable()) {
                            consumerFileViewHolder.setContextualBehaviorOnClick(mMessagingContextualActionController.getOnClickListener((int) mMessagingChatMessage.getTimeStamp(), consumerFileViewHolder, mostUpdatedFileMessage));
                        } else {
                            if (v.getId() != R.id.lpui_message_image) {
                                return;
                            }
                            if (mostUpdatedFileMessage == null) {
                                LPLog.INSTANCE.d(TAG, "file message is null, cannot download or open file");
                                return;
                            }

                            // Without a ready socket and without a local copy the file cannot be
                            // opened, so the holder plays its failed animation instead of looking
                            // up the dialog.
                            if (!MessagingFactory.getInstance().getController().mConnectionController.isSocketReady(mBrandId) && TextUtils.isEmpty(mostUpdatedFileMessage.getLocalUrl())) {
                                consumerFileViewHolder.getAmsDownloadableFileViewProcessor().startFailedAnimation();

                            } else {
                                // The dialog lookup is asynchronous; success passes the dialog's
                                // conversation id, and on error the dialog id itself is used in
                                // its place.
                                MessagingFactory.getInstance().getController().amsDialogs.getDialogByIdAsync(dialogId, new ICallback<Dialog, Exception>() {
                                    @Override
                                    public void onSuccess(Dialog dialog) {
                                        handleOnClick(dialog.getConversationId());
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        handleOnClick(dialogId);
                                    }

                                    private void handleOnClick(String conversationId) {
                                        try {
                                            // Any exception while building the file action, such
                                            // as a missing file type, is logged instead of
                                            // escaping the callback.
                                            String fileExtension = mostUpdatedFileMessage.getFileType().toLowerCase();
                                            conversationViewCallback.onFileClicked(FileSharingType.getFileTypeFromExtension(fileExtension), mostUpdatedFileMessage.getLocalUrl(),
                                                    mostUpdatedFileMessage.getSwiftPath(), currentChatMessage.getLocalId(), mostUpdatedFileMessage.getFileRowId(), conversationId);
                                        } catch (Exception ex) {
                                            LPLog.INSTANCE.e(TAG, ErrorCode.ERR_000000F2, "Failed to perform file action.", ex);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                break;
            case CONSUMER_URL_MASKED:
            case CONSUMER_URL:
                AmsConsumerURLViewHolder consumerURLViewHolder = (AmsConsumerURLViewHolder) holder;
                timeStamp = mMessagingChatMessage.getTimeStamp();
                setConsumerMessageText(mMessagingChatMessage, message, consumerURLViewHolder);
                break;
            case CONSUMER_VOICE:
                AmsConsumerVoiceViewHolder consumerVoiceViewHolder = (AmsConsumerVoiceViewHolder) holder;
                setConsumerMessageText(mMessagingChatMessage, message, consumerVoiceViewHolder);
                FileMessage voiceMessage = currentMessagingChatMessage.getFileMessage();
                if (voiceMessage != null) {
                    String voiceFilePath = voiceMessage.getLocalUrl();
                    FilesTable.LoadStatus loadStatus = voiceMessage.getLoadStatus();

                    consumerVoiceViewHolder.setVoiceProperties(voiceFilePath, loadStatus, currentMessagingChatMessage);

                    LPAudioUtils audioUtils = MessagingFactory.getInstance().getController().getAudioUtils();

                    // When this file is the one playing, the holder is given the current location
                    // and duration, so a rebind during playback keeps showing progress.
                    if (audioUtils.isPlaying(voiceFilePath)) {
                        int playingLocation = audioUtils.getCurrentPlayingLocation();
                        int playingDuration = audioUtils.getCurrentPlayingDuration();
                        consumerVoiceViewHolder.setCurrentPlaying(voiceFilePath, playingLocation, playingDuration);
                    }

                }
                holder.updateContentDescription();
                break;
            case CONSUMER_FORM:
                AmsConsumerFormSubmissionViewHolder consumerFormSubmissionViewHolder = (AmsConsumerFormSubmissionViewHolder) holder;
                timeStamp = mMessagingChatMessage.getTimeStamp();
                setConsumerMessageText(mMessagingChatMessage, message, consumerFormSubmissionViewHolder);
                break;
            case UNREAD_INDICATOR:
                UiUnreadIndicatorViewHolder amsUnreadIndicatorViewHolder = (UiUnreadIndicatorViewHolder) holder;
                amsUnreadIndicatorViewHolder.setMessageTextView(message);
                amsUnreadIndicatorViewHolder.updateContentDescription();
                break;
            case AGENT_STRUCTURED_CONTENT:
                AmsAgentStructuredContentViewHolder amsAgentStructuredContentViewHolder = ((AmsAgentStructuredContentViewHolder) holder);
                amsAgentStructuredContentViewHolder.setOnLinkMovementListener(this);
                // Actions are enabled only when isLastItem and isMessageDialogActive both hold; a
                // server sequence of -5 is passed as the proactive flag for analytics.
                OnSCActionClickListener globalListener = getSCActionClickListener(currentMessagingChatMessage.getMessagingChatMessage(),
                        false,
                        -5 == mMessagingChatMessage.getServerSequence(),
                        false);
                amsAgentStructuredContentViewHolder.setParticipantNickName(currentMessagingChatMessage.getAgentNickName());
                amsAgentStructuredContentViewHolder.loadContent(currentMessagingChatMessage,
                        globalListener,
                        null,
                        isLastItem(position) && isMessageDialogActive(mMessagingChatMessage.getDialogId()),
                        !ContentBlockingUtils.isBlockSCEnabledSiteSettings());
                // Rows with server sequence -5 show the brand avatar instead of the agent's.
                if (-5 == mMessagingChatMessage.getServerSequence()) {
                    amsAgentStructuredContentViewHolder.setParticipantAvatarAsBrand();
                } else {
                    amsAgentStructuredContentViewHolder.setParticipantAvatar(currentMessagingChatMessage.getAgentAvatar());
                }
                amsAgentStructuredContentViewHolder.setTimestamp(mMessagingChatMessage.getTimeStamp());
                amsAgentStructuredContentViewHolder.updateContentDescription();
                // Passing null text keeps the structured content while still applying contextual
                // behavior, timestamp and content description.
                setAgentMessageText(mMessagingChatMessage, null, amsAgentStructuredContentViewHolder);

                break;
            case AGENT_QUICK_REPLIES:
                amsAgentStructuredContentViewHolder = (AmsAgentStructuredContentViewHolder) holder;
                // Quick replies act on behalf of the row just before them: that row's sequence -4
                // marks welcome-message metadata and -5 the proactive flag. At position 0, or when
                // that row is missing, the quick-replies row itself is used.
                FullMessageRow associatedMessage = messagesAsListLoader.getItem(holder.getBindingAdapterPosition() - 1);
                if (associatedMessage == null) {
                    associatedMessage = currentMessagingChatMessage;
                }
                OnSCActionClickListener quickRepliesListener = getSCActionClickListener(associatedMessage.getMessagingChatMessage(),
                        associatedMessage.getMessagingChatMessage().getServerSequence() == -4,
                        -5 == associatedMessage.getMessagingChatMessage().getServerSequence(),
                        true);
                // Closing the quick replies re-arms last-message focus and tells the loader to
                // stop showing them.
                QRActionClickListener quickRepliesCloseAction = () -> {
                    shouldFocusOnlastMessage = true;
                    messagesAsListLoader.hideShowQuickRepliesFlagInSharedPreference();
                };
                // Quick replies are always loaded with both flags true, unlike the other
                // structured-content binds, which compute them.
                amsAgentStructuredContentViewHolder.loadContent(currentMessagingChatMessage,
                        quickRepliesListener,
                        quickRepliesCloseAction,
                        true,
                        true);
                amsAgentStructuredContentViewHolder.setTimestamp(mMessagingChatMessage.getTimeStamp());
                amsAgentStructuredContentViewHolder.setParticipantAvatar(currentMessagingChatMessage.getAgentAvatar());
                break;
            case BOT_STRUCTURED_CONTENT:
                AmsBotStructuredContentViewHolder botSCHolder = ((AmsBotStructuredContentViewHolder) holder);
                OnSCActionClickListener globalBotListener = getSCActionClickListener(currentMessagingChatMessage.getMessagingChatMessage(),
                        false,
                        -5 == mMessagingChatMessage.getServerSequence(),
                        false);
                botSCHolder.setParticipantNickName(currentMessagingChatMessage.getAgentNickName());
                botSCHolder.setParticipantAvatar(currentMessagingChatMessage.getAgentAvatar());
                botSCHolder.loadContent(currentMessagingChatMessage,
                        globalBotListener,
                        null,
                        isLastItem(position) && isMessageDialogActive(mMessagingChatMessage.getDialogId()),
                        !ContentBlockingUtils.isBlockSCEnabledSiteSettings());
                botSCHolder.setTimestamp(mMessagingChatMessage.getTimeStamp());
                botSCHolder.updateContentDescription();
                botSCHolder.setContextualActionBehavior(mMessagingContextualActionController);
                break;
            case CONTROLLER_SYSTEM:
                AmsControllerSystemViewHolder controllerSystemViewHolder = (AmsControllerSystemViewHolder) holder;
                controllerSystemViewHolder.setOnLinkMovementListener(this);
                controllerSystemViewHolder.setMessageTextView(message);
                controllerSystemViewHolder.updateContentDescription();
                break;
            case COBROWSE:
                LPLog.INSTANCE.d(TAG, "onBindViewHolder position: " + position + " cobrowse");
                AmsCoBrowseViewHolder coBrowseViewHolder = (AmsCoBrowseViewHolder) holder;
                coBrowseViewHolder.setTimestamp(mMessagingChatMessage.getTimeStamp());
                coBrowseViewHolder.setParticipantNickName(currentMessagingChatMessage.getAgentNickName());
                coBrowseViewHolder.setParticipantAvatar(currentMessagingChatMessage.getAgentAvatar());
                // Metadata is looked up by the message text for this brand; without metadata the
                // row stays visible, and with it visibility follows isPresentable.
                CoBrowseMetadata metadata = CoBrowseManager.instance.getMetadata(mBrandId, currentMessagingChatMessage.getMessagingChatMessage().getMessage());
                if (metadata != null) {
                    LPLog.INSTANCE.d(TAG, "cobrowsetable dialogId " + metadata.dialogId +
                            "   isPresentable: " + metadata.isPresentable() +
                            "    isClosed: " + metadata.isClosed() +
                            "    isJoinable: " + metadata.isJoinable() +
                            "   isInvite: " + metadata.isInvite() +
                            "     sessionState: " + metadata.sessionState +
                            "    notificationKey: " + metadata.notificationKey +
                            "   metadataPresent: " + (metadata != null));
                    coBrowseViewHolder.setMetadata(metadata, mBrandId);
                    coBrowseViewHolder.setVisibility(metadata.isPresentable());
                } else {
                    coBrowseViewHolder.setVisibility(true);
                }
                break;
            case DATE_HEADER:
                DateHeaderViewHolder dateHeaderViewHolder = (DateHeaderViewHolder) holder;
                dateHeaderViewHolder.setTimestamp(mMessagingChatMessage.getTimeStamp());
                break;
            default:
                break;
        }

        // Only types that set timeStamp above get contextual behavior, and only after
        // setCopyBehavior has supplied the controller.
        if (timeStamp != -1L && mMessagingContextualActionController != null) {
            mMessagingContextualActionController.applyContextualActionBehavior((int) timeStamp, holder, currentMessagingChatMessage.getFileMessage());
        }

        holder.onBind();
    }

    /**
     * Scans from the end down to position + 1 and returns false at the first agent, bot, consumer
     * or resolve row; rows of other types are ignored. Example: a row at 10 followed only by a
     * LOADING row at 11 counts as last, and position getItemCount() - 1 is always last.
     */
    private boolean isLastItem(int position) {
        for (int i = getItemCount() - 1; i > position; i--) {
            FullMessageRow fullMessageRow = messagesAsListLoader.getItem(i);
            if (fullMessageRow != null) {
                MessagingChatMessage messagingChatMessage = fullMessageRow.getMessagingChatMessage();
                if (messagingChatMessage.getMessageType() != MessagingChatMessage.MessageType.LOADING) {
                    if ((MessagingChatMessage.MessageType.isAgentOrBot(messagingChatMessage.getMessageType())) ||
                            (MessagingChatMessage.MessageType.isConsumer(messagingChatMessage.getMessageType())) ||
                            (messagingChatMessage.getMessageType() == MessagingChatMessage.MessageType.SYSTEM_DIALOG_RESOLVED) ||
                            (messagingChatMessage.getMessageType() == MessagingChatMessage.MessageType.SYSTEM_RESOLVED)) {
                        return false;

                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns true when configuration hands links to the events proxy callback, telling the caller
     * the click was consumed; false leaves handling to the caller.
     */
    @Override
    public boolean onLinkClicked(@NonNull String link) {
        boolean isCallbackEnabled = Configuration.getBoolean(R.bool.lp_message_link_as_callback);
        EvdeDexCallback evdeDexCallback = MessagingFactory.getInstance().getController().mEventsProxy;
        if (isCallbackEnabled) {
            evdeDexCallback.onLinkClicked(link);
            return true;
        }
        return false;
    }

    /**
     * Builds a listener per bound row, capturing the row and three flags: whether its metadata
     * comes from a welcome message, whether it counts as proactive for analytics, and whether it
     * is a quick reply. Each action reports its status, performs the action and logs analytics.
     */
    private OnSCActionClickListener getSCActionClickListener(MessagingChatMessage chatMessage,
                                                             boolean isMetadataFromWelcomeMessage,
                                                             boolean isProactive,
                                                             boolean isQuickReply) {
        return new OnSCActionClickListener() {

            @Override
            public void onPublishTextActionClick(String text, JSONArray metadata) {
                // Sends the action status and the text as a new message first, then analytics,
                // then the welcome-option callback, which fires only for quick replies from
                // sequence -4 rows.
                handleSCMessageAction(text, metadata);
                logAnalyticSCAction(isProactive, "onPublishTextActionClick");
                performQROptionTappedCallback(chatMessage, isQuickReply, text);
            }

            @Override
            public void onLinkActionClick(String url, JSONArray metadata) {

                // Quick replies without metadata still report the action unless marked as welcome
                // metadata; passing true as the welcome flag there makes sendSCActionStatus skip
                // its closed-dialog check.
                if (metadata != null) {
                    sendSCActionStatus(metadata, chatMessage, isMetadataFromWelcomeMessage);
                } else if (isQuickReply && !isMetadataFromWelcomeMessage) {
                    sendSCActionStatus(null, chatMessage, true);
                }

                EvdeDexCallback evdeDexCallback = MessagingFactory.getInstance().getController().mEventsProxy;
                if (!TextUtils.isEmpty(url)) {
                    // Precedence for a non-empty url: the structured-content link callback, then
                    // the general link callback, then opening the link through the contextual item
                    // action; an empty url only logs analytics.
                    if (Configuration.getBoolean(R.bool.structured_content_link_as_callback)) {
                        evdeDexCallback.onStructuredContentLinkClicked(url);
                    } else if (Configuration.getBoolean(R.bool.lp_message_link_as_callback)) {
                        evdeDexCallback.onLinkClicked(url);
                    } else {
                        mMessagingContextualActionController.getContextualItemAction().performOpenLink(url, false, BaseViewHolder.LinkType.URL);
                    }
                }

                logAnalyticSCAction(isProactive, "onLinkActionClick");
            }

            @Override
            public void onNavigateActionClick(String latitude, String longitude, JSONArray metadata) {

                if (metadata != null) {
                    sendSCActionStatus(metadata, chatMessage, isMetadataFromWelcomeMessage);
                }

                if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                    // Example: latitude 1.5 and longitude 2.5 give geo:1.5,2.5?q=1.5,2.5, opened
                    // as a navigation link; a missing coordinate skips opening.
                    String url = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude;
                    mMessagingContextualActionController.getContextualItemAction().performOpenLink(url, false, BaseViewHolder.LinkType.NAVIGATION);
                }

                logAnalyticSCAction(isProactive, "onNavigateActionClick");
            }

            @Override
            public void onDatePickerActionClick(JSONObject datePickerParamsJSON) {
                try {
                    // A scheduleSlotList type goes to the appointment scheduler and returns before
                    // the date-picker analytics event is logged.
                    if (datePickerParamsJSON.has("type") && datePickerParamsJSON.getString("type").equals("scheduleSlotList")) {
                        handleAppointmentSchedulerAction(datePickerParamsJSON);
                        return;
                    }

                    // A missing minDate / maxDate is derived from the other one (or from now) using DEFAULT_RANGE
                    long DEFAULT_RANGE = 4730400000000L;

                    // A missing class field is parsed from an empty string.
                    DatePickerParams.Type datePickerType = DatePickerParams.Type.parse(datePickerParamsJSON.optString("class", ""));

                    // title is required; when it is missing, getString throws and the error toast
                    // is shown instead of the picker.
                    String title = datePickerParamsJSON.getString("title");
                    long minDate = new Date().getTime() - DEFAULT_RANGE;
                    long maxDate = new Date().getTime() + DEFAULT_RANGE;

                    boolean minDateParameterAvailable = datePickerParamsJSON.has("minDate");
                    boolean maxDateParameterAvailable = datePickerParamsJSON.has("maxDate");

                    // JSON dates are in seconds and converted to milliseconds. Example: only
                    // minDate 1000 gives minDate 1000000 and maxDate 1000000 + DEFAULT_RANGE; with
                    // neither field the range spans DEFAULT_RANGE on each side of now.
                    if (minDateParameterAvailable && !maxDateParameterAvailable) {
                        minDate = datePickerParamsJSON.getLong("minDate") * 1000;
                        maxDate = minDate + DEFAULT_RANGE;
                    } else if (!minDateParameterAvailable && maxDateParameterAvailable) {
                        maxDate = datePickerParamsJSON.getLong("maxDate") * 1000;
                        minDate = maxDate - DEFAULT_RANGE;
                    } else if (minDateParameterAvailable && maxDateParameterAvailable) {
                        minDate = datePickerParamsJSON.getLong("minDate") * 1000;
                        maxDate = datePickerParamsJSON.getLong("maxDate") * 1000;
                    }

                    String dateFormat = datePickerParamsJSON.has("dateFormat") ? datePickerParamsJSON.getString("dateFormat") : "";

                    DatePickerParams calendarInitInfo = new DatePickerParams(datePickerType, title, minDate, maxDate, dateFormat);

                    handleDatePickerClick(calendarInitInfo);
                } catch (JSONException e) {
                    // The toast needs the view's context, so when the view has been released the
                    // error is neither shown nor logged.
                    ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();

                    if (recyclerView != null) {
                        Toast.makeText(recyclerView.getContext(), R.string.lpmessaging_general_error_message, Toast.LENGTH_SHORT).show();
                        LPLog.INSTANCE.e(TAG, ErrorCode.ERR_0000015E, e.getMessage(), e);
                    }
                }

                // Logged whether or not parsing succeeded, but not for the scheduler branch, which
                // returned earlier.
                logAnalyticSCAction(isProactive, "onDatePickerActionClick");
            }

            private void handleAppointmentSchedulerAction(JSONObject jsonObject) throws JSONException {
                lpAppointmentSchedulerHandler.initializeAppointmentScheduler(jsonObject);
            }

            private void handleDatePickerClick(@NonNull DatePickerParams datePickerParams) {
                conversationViewCallback.onDatePickerClicked(datePickerParams);
            }

            private void handleSCMessageAction(String messageText, JSONArray metadata) {
                if (metadata != null) {
                    sendSCActionStatus(metadata, chatMessage, isMetadataFromWelcomeMessage);
                }
                MessagingFactory.getInstance().getController().sendMessage(mBrandId, mBrandId, messageText, new DeliveryStatusUpdateInfo(metadata));
            }
        };
    }

    /**
     * Analytics need the brand's authentication params; without them the event is only written to
     * the debug log.
     */
    private void logAnalyticSCAction(boolean isProactive, String name) {
        LPAuthenticationParams lpAuthenticationParams = MessagingFactory.getInstance().getController().mAccountsController.getLPAuthenticationParams(mBrandId);
        if (lpAuthenticationParams != null) {
            LPAnalytics.ConsumerAction.INSTANCE.trackClickStructuredContent(lpAuthenticationParams.getAuthType(),
                    LocaleUtils.getInstance().getLocaleCode(),
                    isProactive,
                    name);
        } else {
            LPLog.INSTANCE.d(TAG, "getLPAuthenticationParams: getLPAuthenticationParams returns null for brand with id: " + mBrandId);
        }
    }

    /**
     * Reports an ACTION delivery status for the row's dialog and server sequence. For non-welcome
     * metadata a closed dialog suppresses the report, while welcome metadata is always sent; the
     * conversation id falls back to an empty string when none is mapped to the brand.
     */
    private void sendSCActionStatus(@Nullable JSONArray metadata, MessagingChatMessage chatMessage, boolean isMetadataFromWelcomeMessage) {
        if (!isMetadataFromWelcomeMessage && MessagingFactory.getInstance().getController().isDialogClosed(chatMessage.getDialogId())) {
            LPLog.INSTANCE.i(TAG, "dialog closed, don't send metadata to UMS: " + LPLog.INSTANCE.mask(metadata.toString()));
        } else {
            Conversation conversation = MessagingFactory.getInstance().getController().amsConversations.getConversationFromTargetIdMap(mBrandId);
            String conversationId = conversation == null ? "" : conversation.getConversationId();

            DeliveryStatusUpdateInfo deliveryStatusUpdateInfo;

            if (metadata == null) {
                LPLog.INSTANCE.d(TAG, "onClick: Sending to UMS without metadata");
                deliveryStatusUpdateInfo = null;
            } else {
                LPLog.INSTANCE.d(TAG, "onClick: Sending metadata to UMS: " + LPLog.INSTANCE.mask(metadata.toString()));
                deliveryStatusUpdateInfo = new DeliveryStatusUpdateInfo(metadata);
            }

            MessagingFactory.getInstance().getController().sendDeliveryStatusUpdateCommand(
                    mBrandId,
                    chatMessage.getDialogId(),
                    conversationId,
                    chatMessage.getServerSequence(),
                    DeliveryStatus.ACTION,
                    deliveryStatusUpdateInfo);
        }
    }

    /**
     * Shared consumer binding for the plain, file, URL, voice and form holders, which all bind
     * through the AmsConsumerViewHolder type.
     */
    private void setConsumerMessageText(MessagingChatMessage mMessagingChatMessage, String message, AmsConsumerViewHolder consumerViewHolder) {

        consumerViewHolder.setContextualActionBehavior(mMessagingContextualActionController);
        consumerViewHolder.setMessageText(message);
        consumerViewHolder.setTimestamp(mMessagingChatMessage.getTimeStamp());
        consumerViewHolder.setViewAppearanceByState(mMessagingChatMessage.getMessageState(), mMessagingChatMessage.getMessageType(), mMessagingChatMessage);
        consumerViewHolder.updateContentDescription();
    }

    /**
     * A null message leaves the holder's text as it is, which the structured-content bind relies
     * on.
     */
    private void setAgentMessageText(MessagingChatMessage mMessagingChatMessage, String message, AmsAgentViewHolder agentViewHolder) {

        agentViewHolder.setContextualActionBehavior(mMessagingContextualActionController);
        if (message != null) {
            agentViewHolder.setMessageText(message);
        }
        agentViewHolder.setTimestamp(mMessagingChatMessage.getTimeStamp());
        agentViewHolder.updateContentDescription();
    }

    /**
     * Installs the contextual action controller; closing its menu calls notifyDataSetChanged, so
     * every row is rebound.
     */
    void setCopyBehavior(
            ContextualActionBehavior copyBehavior) {
        mMessagingContextualActionController = copyBehavior;
        mMessagingContextualActionController.setMenuStateListener(new IMenuCallback() {
            @Override
            public void onMenuOpen() {
                //no-op
            }

            @Override
            public void onMenuClose() {
                notifyDataSetChanged();
            }
        });
        // Called after the menu listener is set, so the controller already has it when its action
        // mode is configured.
        mMessagingContextualActionController.setActionMode();
    }

    /**
     * The controller is told about the holder before the holder resets itself and goes back to the
     * pool.
     */
    @Override
    public void onViewRecycled(@NonNull BaseViewHolder holder) {
        if (mMessagingContextualActionController != null) {
            mMessagingContextualActionController.onViewRecycled(holder);
        }
        holder.recycle();
        LPLog.INSTANCE.d(TAG, "onViewRecycled holder = " + holder.hashCode() + " type = " + holder.getItemViewType());

        super.onViewRecycled(holder);
    }

    /**
     * Timestamp observation runs only while a holder is attached, and detaching stops it, so
     * off-screen holders schedule no refreshes.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull BaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.setRequestTimestampListener(this);
        holder.observeTimestampChanges();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull BaseViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.stopObservingTimestampsChanges();
    }

    /**
     * Reads the loader created in init, so the adapter must not be attached before init runs.
     */
    @Override
    public int getItemCount() {
        return messagesAsListLoader.size();
    }

    /**
     * Connection available, notify loader of the new status/log event
     */
    void onConnectionAvailable() {
        // Ten seconds after the connection returns, any bottom scroll still pending is dropped;
        // postDelayed on the view runs the reset on the UI thread.
        messagesAsListLoader.onConnectionAvailable();
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (recyclerView != null) {
            recyclerView.postDelayed(() -> pendingScrollToBottom = false, SCROLL_EXPIRATION_DELAY);
        }
    }

    /**
     * Connection lost, notify loader of the new status/log event
     */
    void onConnectionLost() {
        messagesAsListLoader.onConnectionLost();
    }

    /**
     * Lifecycle Event
     * <p>
     * State change to Background, notify loader of the new status/log event
     */
    @Override
    public void onBackground() {
        // Marks background first so refresh requests arriving now are ignored, then unsubscribes
        // the scheduler, notifies the loader, saves the scroll position for the next show and
        // removes every queued timestamp refresh.
        mIsForeground = false;
        lpAppointmentSchedulerHandler.unSubscribeToAppointmentLogs();
        messagesAsListLoader.onBackground();
        saveCurrentVisiblePosition();
        cancelTimestampUpdates();
    }

    /**
     * removes all listeners on activity destroy
     */
    public void removeListener() {
        messagesAsListLoader.removeListener();
    }

    /**
     * In background the request is ignored; in foreground only that row rebinds with the timestamp
     * payload.
     */
    @Override
    public void requestTimestampsUpdate(int position) {
        if (mIsForeground) {
            notifyItemChanged(position, PAYLOAD_UPDATE_TIMESTAMP);
        }
    }

    /**
     * In background the runnable is removed instead of posted, so refresh chains stop until
     * resumeTimestampUpdates restarts them; a delay of zero or less posts it to run as soon as
     * possible.
     */
    @Override
    public void onUpdateTimestampWithDelay(long delay, Runnable runnable) {
        if (mIsForeground) {
            if (delay > 0) {
                mUpdatesHandler.postDelayed(runnable, delay);
            } else {
                mUpdatesHandler.post(runnable);
            }
        } else {
            cancelTimestampsUpdate(runnable);
        }
    }

    @Override
    public void cancelTimestampsUpdate(Runnable runnable) {
        mUpdatesHandler.removeCallbacks(runnable);
    }

    /**
     * Saves per brand the offset from the end in server messages and a first visible position.
     * Example: first visible 31 becomes 30 with a look-ahead to 130; if 80 positive-sequence
     * messages lie up to there, the offset is 50 and, for a list of 100 rows or more, the saved
     * position is 100 - 50 = 50.
     */
    private void saveCurrentVisiblePosition() {
        int savedFirstVisibleItemPosition = -1;
        int firstPosition = getFirstVisibleItemPosition();
        // Positions above 0 are stepped one row up; 0 and -1 stay as they are.
        firstPosition = (firstPosition > 0) ? firstPosition - 1 : firstPosition;
        int finalScreenElement = firstPosition + DB_MESSAGE_LOAD_LIMIT;
        // number of messages with a positive server sequence up to the given position
        int serverMessQuantity = this.messagesAsListLoader.getTotalMessagesWithPositiveSequence(finalScreenElement);
        // calculation for first element of offset
        int messageOffset = serverMessQuantity - firstPosition;
        // Lists under 100 rows save the real first visible position, so the offset rules below
        // apply only to longer lists.
        if (this.messagesAsListLoader.size() < DB_MESSAGE_LOAD_LIMIT) {
            savedFirstVisibleItemPosition = getFirstVisibleItemPosition();
        } else {
            // Example: offset 40 saves 60, or 61 when the loader has an unread row; offset 100 or
            // more resets the offset to 0 and saves -1.
            if (messageOffset < DB_MESSAGE_LOAD_LIMIT) {
                savedFirstVisibleItemPosition = DB_MESSAGE_LOAD_LIMIT - messageOffset;
                // account for the unread indicator row
                if(this.messagesAsListLoader.getUnreadPosition() !=-1) {
                    savedFirstVisibleItemPosition = savedFirstVisibleItemPosition + 1;
                }
            } else {
                // too far from the end of the list to restore the position
                messageOffset = 0;
                savedFirstVisibleItemPosition = -1;
            }
        }
        // no offset to restore when the last item is visible
        int lastVisibleItemPosition = getLastVisibleItemPosition();
        // With the final row visible the saved offset is forced to 0, while the saved position
        // computed above is kept.
        if (lastVisibleItemPosition == this.messagesAsListLoader.size() - 1) {
            messageOffset = 0;
        }
        PreferenceManager.getInstance().setIntValue(KEY_SCROLLING_OFFSET,
                mBrandId,
                messageOffset);
        PreferenceManager.getInstance().setIntValue(KEY_LAST_SCROLLED_FIRST_VISIBLE_ITEM_POSITION,
                mBrandId,
                savedFirstVisibleItemPosition);
    }

    /**
     * Lifecycle Event
     * <p>
     * State change to Foreground, notify loader of the new status/log event
     */
    @Override
    public void onForeground() {
        // Rereads the push flag on every return to the foreground, so a notification clicked while
        // in background selects the push scroll branch.
        fromPushNotification = PushMessagePreferences.INSTANCE.isPushNotificationClicked();
        messagesAsListLoader.onForeground();
        // Must be set before resumeTimestampUpdates, or onUpdateTimestampWithDelay would cancel
        // the runnables instead of posting them.
        mIsForeground = true;
        resumeTimestampUpdates();
        // Only after the first scroll does foreground repeat the configured scroll; before it,
        // onHistoryLoaded performs the first scroll and only the focus flags are armed here.
        if (isFirstScrollPerformed) {
            performScroll();
        } else {
            shouldFocusOnlastMessage = true;
            shouldFocusOnUnreadBanner = true;
        }
        requestAccessibilityFocusForVisibleLastItem();
    }

    /**
     * Builds a type-specific description: markdown rows get the plain text and a plural link
     * count, URL rows a link label, form rows their button texts, others an empty one. Depending
     * on configuration it announces the prefix with the message content or the prefix with an
     * unread-count phrase.
     */
    private void announceAccessibilityMessage(String prefix, FullMessageRow fullMessageRow) {
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (null == recyclerView) {
            return;
        }
        Context context = recyclerView.getContext();
        String contentDescription = "";
        MessagingChatMessage.MessageType messageType = fullMessageRow.getMessagingChatMessage().getMessageType();
        switch (messageType) {
            case BOT_MARKDOWN_HYPERLINK:
            case AGENT_MARKDOWN_HYPERLINK:
                String message = fullMessageRow.getMessagingChatMessage().getMessage();
                List<MarkdownHyperlinkItem> hyperlinkItemList = HyperLinkUtils.INSTANCE.buildHyperlinkList(message);
                // Example: a message with 2 hyperlinks picks the plural form for 2 and inserts 2.
                String linksText = context.getResources().getQuantityString(R.plurals.lp_accessibility_links,
                        hyperlinkItemList.size(),
                        hyperlinkItemList.size());
                contentDescription = new StringBuilder(HyperLinkUtils.INSTANCE.buildMessageString(message)).append(", ").append(linksText).toString();
                break;
            case BOT_URL:
            case AGENT_URL:
                contentDescription = context.getString(R.string.lp_accessibility_link);

                break;
            case AGENT_FORM:
                String securityFormDescription = context.getString(R.string.lpmessaging_ui_secure_form_to_fill_in_message);
                String fillInFormButton = context.getString(R.string.lpmessaging_ui_fill_in_form_text_button);
                String buttonAccessibilityText = context.getString(R.string.lp_accessibility_sc_button);
                contentDescription = securityFormDescription + ". " + fillInFormButton + ". " + buttonAccessibilityText;
                break;
            default:
                contentDescription = "";
                break;
        }
        String accessibilityMessage = AccessibilityUtilsKt.getAccessibilityMessage(fullMessageRow.getMessagingChatMessage(), contentDescription, context);
        // Only SYSTEM_RESOLVED rows are ever skipped, and only when their accessible message is
        // empty.
        if (!TextUtils.isEmpty(accessibilityMessage) || messageType != MessagingChatMessage.MessageType.SYSTEM_RESOLVED) {
            AccessibilityAnnouncer announcer = recyclerView.getAnnouncer();
            if (null != announcer) {
                if (Configuration.getBoolean(R.bool.lp_announce_new_message_content)) {
                    announcer.announce(prefix + accessibilityMessage);
                } else {
                    int unreadMessagesCount = messagesAsListLoader.getUnreadMessagesCount();
                    String unreadMessagesCountText = getUnreadMessagesAnnouncement(unreadMessagesCount);
                    announcer.announce(prefix + " " + unreadMessagesCountText);
                }
            }
        }
    }

    String getAgentAvatarUrl(String agentId) {
        return messagesAsListLoader.getAgentUrl(agentId);
    }

    void removeQuickRepliesMessageOfDialog(String dialogId) {
        messagesAsListLoader.removeQuickRepliesMessageOfDialog(dialogId);
    }

    void removeQuickRepliesMessageOfConversation(String conversationId) {
        messagesAsListLoader.removeQuickRepliesMessageOfConversation(conversationId);
    }

    void removeCoBrowsMessageOfConversation(String dialogId) {
        messagesAsListLoader.hideCoBrowsMessage(dialogId);
    }

    private void performScroll() {
        // In unauthenticated mode no scroll runs and firstTimeBringToForeground stays true, but
        // isFirstScrollPerformed is still set below.
        if (!MessagingFactory.getInstance().getController().mAccountsController.isInUnAuthMode(mBrandId)) {
            if (fromPushNotification) {
                scrollOnPushNotification();
            } else {
                // Push wins over the others; without it, the first show uses the in-app rules and
                // later shows use the foreground rules.
                if (!firstTimeBringToForeground) {
                    scrollOnForeground();
                } else {
                    scrollOnInAppNavigation();
                }
            }
            firstTimeBringToForeground = false;
        }
        isFirstScrollPerformed = true;
    }

    /**
     * Foreground scroll by configuration: bottom scrolls now, first-unread scrolls to the unread
     * row or else to the bottom, last-position leaves the list as it is. The unread banner is
     * targeted for focus except in bottom mode.
     */
    private void scrollOnForeground() {
        String scrollPosition = Configuration.getString(R.string.lp_scroll_when_foreground).toLowerCase();
        LPLog.INSTANCE.d(TAG, "Accessibility: On Foreground " + scrollPosition);
        shouldFocusOnlastMessage = true;
        switch (scrollPosition) {
            case TYPE_SCROLL_TO_BOTTOM:
                scrollToBottom();
                shouldFocusOnUnreadBanner = false;
                break;
            case TYPE_SCROLL_TO_FIRST_UNREAD:
                pendingScrollToBottom = false;
                shouldFocusOnUnreadBanner = true;
                if (messagesAsListLoader.getUnreadPosition() != -1) {
                    scrollToUnreadPosition();
                } else {
                    scrollToBottom();
                }
                break;
            case TYPE_SCROLL_TO_LAST_POSITION:
                pendingScrollToBottom = false;
                shouldFocusOnUnreadBanner = true;
                // Do nothing
                break;
            default:
                LPLog.INSTANCE.e(TAG, ErrorCode.ERR_000000F5, "Invalid scroll configuration for string: lp_scroll_when_foreground." + scrollPosition);
                pendingScrollToBottom = false;
                break;
        }
    }

    /**
     * First-show scroll: bottom only sets pendingScrollToBottom, first-unread scrolls now if an
     * unread row exists and also stays pending, and last-position restores the saved spot. Both
     * saved preferences are reset afterwards, unless the view was already gone.
     */
    private void scrollOnInAppNavigation() {
        int lastScrolledPosition = PreferenceManager.getInstance().getIntValue(KEY_LAST_SCROLLED_FIRST_VISIBLE_ITEM_POSITION, mBrandId, -1);
        int targetOffset = PreferenceManager.getInstance().getIntValue(KEY_SCROLLING_OFFSET, mBrandId, 0);
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (recyclerView == null) {
            return;
        }
        shouldFocusOnlastMessage = true;
        String scrollPosition = Configuration.getString(R.string.lp_scroll_show_conversation).toLowerCase();
        LPLog.INSTANCE.d(TAG, "Accessibility: On InApp navigation " + scrollPosition);
        switch (scrollPosition) {
            case TYPE_SCROLL_TO_BOTTOM:
                shouldFocusOnUnreadBanner = false;
                pendingScrollToBottom = true;
                break;
            case TYPE_SCROLL_TO_FIRST_UNREAD:
                pendingScrollToBottom = false;
                shouldFocusOnUnreadBanner = true;
                if (messagesAsListLoader.getUnreadPosition() != -1) {
                    scrollToUnreadPosition();
                }
                pendingScrollToFirstUnreadMessage = true;
                break;
            case TYPE_SCROLL_TO_LAST_POSITION:
                pendingScrollToBottom = false;
                shouldFocusOnUnreadBanner = true;
                // A saved position of -1 means nothing was stored or the list was too long to
                // restore, so no scroll happens.
                if (lastScrolledPosition >= 0) {
                    StickyHeadersLinearLayoutManager manager = (StickyHeadersLinearLayoutManager) recyclerView.getLayoutManager();
                    // Example: with the scroll-to-first flag, 60 rows and a saved offset of 20 the
                    // target is row 40; without it the saved first visible position is used.
                    if (shouldScrollToFirstByInApp) {
                        int scrollingTarget = messagesAsListLoader.size() - targetOffset;
                        manager.scrollToPositionWithOffset(scrollingTarget, 0);
                    } else {
                        manager.scrollToPositionWithOffset(lastScrolledPosition, 0);
                    }
                    shouldScrollToFirstByInApp = false;
                }
                break;
            default:
                pendingScrollToBottom = true;
                shouldFocusOnUnreadBanner = true;
                LPLog.INSTANCE.e(TAG, ErrorCode.ERR_000000F6, "Invalid scroll configuration for string: lp_scroll_show_conversation." + scrollPosition);
                break;
        }
        // Cleared so a later first show does not restore the same spot again.
        PreferenceManager.getInstance().setIntValue(KEY_SCROLLING_OFFSET, mBrandId, 0);
        PreferenceManager.getInstance().setIntValue(KEY_LAST_SCROLLED_FIRST_VISIBLE_ITEM_POSITION, mBrandId, -1);
    }

    /**
     * Push-opened scroll: like the in-app rules, but it reads the push configuration, sets
     * keepLastPositionOnNewMessage when restoring and leaves the saved preferences in place.
     */
    private void scrollOnPushNotification() {
        String scrollPosition = Configuration.getString(R.string.lp_scroll_when_push_notification).toLowerCase();
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (recyclerView == null) {
            return;
        }
        shouldFocusOnlastMessage = true;
        shouldFocusOnUnreadBanner = true;
        LPLog.INSTANCE.d(TAG, "Accessibility: On Push Notification " + scrollPosition);
        switch (scrollPosition) {
            case TYPE_SCROLL_TO_BOTTOM:
                shouldFocusOnUnreadBanner = false;
                pendingScrollToBottom = true;
                break;
            case TYPE_SCROLL_TO_FIRST_UNREAD:
                pendingScrollToBottom = false;
                shouldFocusOnUnreadBanner = true;
                if (messagesAsListLoader.getUnreadPosition() != -1) {
                    scrollToUnreadPosition();
                }
                pendingScrollToFirstUnreadMessage = true;
                break;
            case TYPE_SCROLL_TO_LAST_POSITION:
                pendingScrollToBottom = false;
                shouldFocusOnUnreadBanner = true;
                int lastScrolledPosition = PreferenceManager.getInstance().getIntValue(KEY_LAST_SCROLLED_FIRST_VISIBLE_ITEM_POSITION, mBrandId, -1);
                int targetOffset = PreferenceManager.getInstance().getIntValue(KEY_SCROLLING_OFFSET, mBrandId, 0);
                if (lastScrolledPosition >= 0) {
                    // Keeps the next onNewMessagesLoaded from moving away from this restored
                    // position.
                    keepLastPositionOnNewMessage = true;
                    if (shouldScrollToFirstByPush) {
                        int scrollingTarget = messagesAsListLoader.size() - targetOffset;
                        ((StickyHeadersLinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(scrollingTarget, 0);
                    } else {
                        ((StickyHeadersLinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(lastScrolledPosition, 0);
                    }
                    shouldScrollToFirstByPush = false;
                } else {
                    keepLastPositionOnNewMessage = false;
                }
                break;
            default:
                LPLog.INSTANCE.e(TAG, ErrorCode.ERR_000000F7, "Invalid scroll configuration for string: lp_scroll_when_push_notification." + scrollPosition);
                pendingScrollToBottom = true;
                shouldFocusOnUnreadBanner = true;
                break;
        }
    }

    /**
     * Indicator click: bottom smooth-scrolls, first-unread jumps to the unread row, and any other
     * value, including last-position, logs an error and smooth-scrolls to the bottom.
     */
    private void scrollOnScrollDownIndicatorClicked() {
        String scrollPosition = Configuration.getString(R.string.lp_scroll_when_scroll_down).toLowerCase();
        shouldFocusOnlastMessage = true;
        switch (scrollPosition) {
            case TYPE_SCROLL_TO_BOTTOM:
                shouldFocusOnUnreadBanner = false;
                smoothScrollToBottom();
                break;
            case TYPE_SCROLL_TO_FIRST_UNREAD:
                shouldFocusOnUnreadBanner = true;
                scrollToUnreadPosition();
                break;
            default:
                shouldFocusOnUnreadBanner = true;
                smoothScrollToBottom();
                LPLog.INSTANCE.e(TAG, ErrorCode.ERR_000000F8, "Invalid scroll configuration for string: lp_scroll_when_scroll_down." + scrollPosition);
                break;
        }
    }

    @Override
    public void scrollToBottom() {
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (null == recyclerView) {
            return;
        }
        int postionToScroll = messagesAsListLoader.size() - 1;
        // An empty list does nothing and leaves the indicator as it is.
        if (postionToScroll >= 0) {
            recyclerView.scrollToPosition(postionToScroll);
            IScrollDownIndicator scrollDownIndicator = mScrollDownIndicatorRef.get();
            if (null != scrollDownIndicator) {
                scrollDownIndicator.resetAndHide();
            }
        }
    }

    private void smoothScrollToBottom() {
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (null == recyclerView) {
            return;
        }

        if (messagesAsListLoader.size() == 0) {
            return;
        }

        int bottomPosition = messagesAsListLoader.size() - 1;
        // Example: with 100 rows and last visible 85 the distance is 15, within 20, so it
        // animates; with last visible 50 the distance is 50, so it jumps.
        if (messagesAsListLoader.size() - getLastVisibleItemPosition() <= SMOOTH_SCROLL_RANGE) {
            recyclerView.smoothScrollToPosition(bottomPosition);
        } else {
            recyclerView.scrollToPosition(bottomPosition);
        }
    }

    private void scrollToUnreadPosition() {
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        IScrollDownIndicator scrollDownIndicator = mScrollDownIndicatorRef.get();
        if (null == recyclerView) {
            return;
        }

        int unreadPosition = messagesAsListLoader.getUnreadPosition();
        if (messagesAsListLoader.size() > 0) {
            // Positions outside 0 to size - 1, including -1 for no unread row, fall back to the
            // bottom; landing on the unread row shows the indicator collapsed and tells the
            // loader.
            if (unreadPosition > -1 && unreadPosition < messagesAsListLoader.size()) {

                ((StickyHeadersLinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(unreadPosition, 0);
                if(scrollDownIndicator != null) {
                    scrollDownIndicator.resetAndShowCollapsed();
                }

                messagesAsListLoader.setScrollDownIndicatorVisible(true);
            } else {
                scrollToBottom();
            }
        }
    }

    private void setPushNotificationClickedFalse() {
        fromPushNotification = false;
    }

    /**
     * Removes every queued callback and message, which covers all holder refreshes posted through
     * this handler.
     */
    private void cancelTimestampUpdates() {
        mUpdatesHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Restarts refresh chains for holders on screen only; each BaseViewHolder is the runnable and
     * is posted with zero delay.
     */
    private void resumeTimestampUpdates() {
        ChatMessageListRecyclerView recyclerView = mRecyclerViewRef.get();
        if (null == recyclerView) {
            return;
        }

        // Resume timestamps updates only for bound view holders
        int firstPosition = getFirstVisibleItemPosition();
        int lastPosition = getLastVisibleItemPosition();
        for (int i = firstPosition; i <= lastPosition; i++) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(i);
            if (holder instanceof BaseViewHolder) {
                onUpdateTimestampWithDelay(0, (BaseViewHolder) holder);
            }
        }
    }

    /**
     * To override automatic accessibility behavior for sticky headers
     */
    private void changeAccessibilityMode(@NonNull View stickyHeader, int mode) {
        stickyHeader.setImportantForAccessibility(mode);
        if (stickyHeader instanceof ViewGroup) {
            ViewGroup header = (ViewGroup) stickyHeader;
            // Only the first child of the header changes as well; deeper descendants keep their
            // own setting.
            View firstChild = header.getChildAt(0);
            if (firstChild != null) {
                firstChild.setImportantForAccessibility(mode);
            }
        }
    }

    /**
     * Notifies the block input area callback, based on the last relevant message row:
     * a structured content message of the active dialog may block the input area,
     * anything else unblocks it.
     */
    private void notifyBlockInputChanged() {
        // Copied to locals and checked because the data observer is registered in the constructor
        // and can fire before init creates the loader or before the callback is set.
        MessagesAsListLoader messagesAsListLoaderLocal = messagesAsListLoader;
        BlockInputAreaCallback blockInputAreaCallbackLocal = mBlockInputAreaCallback;
        if (messagesAsListLoaderLocal == null || blockInputAreaCallbackLocal == null) {
            return;
        }
        int lastPosition = getItemCount() - 1;
        // Scans from the end; the first structured, agent, bot, consumer or resolve row decides,
        // and all other rows are skipped. Example: a structured row of the active open dialog
        // followed only by a loading row makes blocking follow that row's message content.
        for (int index = lastPosition; index >= 0; index--) {
            FullMessageRow fullMessageRow = messagesAsListLoader.getItem(index);
            if (fullMessageRow != null) {
                MessagingChatMessage chatMessage = fullMessageRow.getMessagingChatMessage();
                if (MessagingChatMessage.MessageType.isStructuredContent(chatMessage.getMessageType())) {
                    // check that dialog is active
                    if (isMessageDialogActive(chatMessage.getDialogId())) {
                        // check Block Input Area feature in case of last item is Structure Content
                        blockInputAreaCallbackLocal.onBlockInputChecked(ContentBlockingUtils.isBlockInputAreaEnabled(chatMessage.getMessage()));
                    } else {
                        // don't block input area if dialog is not active
                        blockInputAreaCallbackLocal.onBlockInputChecked(false);
                    }
                    return;
                } else if (chatMessage.getMessageType() != MessagingChatMessage.MessageType.LOADING &&
                        ((MessagingChatMessage.MessageType.isAgentOrBot(chatMessage.getMessageType())) ||
                        (MessagingChatMessage.MessageType.isConsumer(chatMessage.getMessageType())) ||
                        (chatMessage.getMessageType() == MessagingChatMessage.MessageType.SYSTEM_DIALOG_RESOLVED) ||
                        (chatMessage.getMessageType() == MessagingChatMessage.MessageType.SYSTEM_RESOLVED))) {
                    // don't block input area if last item is not Structured Content
                    blockInputAreaCallbackLocal.onBlockInputChecked(false);
                    return;
                }
            }
        }
        // don't block input area by default
        blockInputAreaCallbackLocal.onBlockInputChecked(false);
    }

    /**
     * False when the controller, the dialogs or the active dialog is missing, or when the active
     * dialog has another id or is not open.
     */
    private boolean isMessageDialogActive(String dialogId) {
        Messaging messaging = MessagingFactory.getInstance().getController();
        if (null == messaging) {
            return false;
        }

        AmsDialogs amsDialogs = messaging.amsDialogs;
        if (null == amsDialogs) {
            return false;
        }

        Dialog activeDialog = amsDialogs.getActiveDialog();
        return (null != activeDialog) &&
                dialogId.equals(activeDialog.getDialogId()) &&
                activeDialog.isOpen();
    }

    /**
     * Only quick replies whose source row has server sequence -4 fire the welcome-option callback
     * with the tapped text.
     */
    private void performQROptionTappedCallback(@NonNull MessagingChatMessage chatMessage, boolean isQuickReply, String title) {
        if (isQuickReply && chatMessage.getServerSequence() == -4) {
            LPLog.INSTANCE.d(TAG, "Tapped option: " + title);
            EvdeDexCallback evdeDexCallback = MessagingFactory.getInstance().getController().mEventsProxy;
            evdeDexCallback.onWelcomeMessageOptionTapped(title);
        }
    }

    /**
     * Formats the plural unread phrase with the count; counts under 1, a released view or a format
     * error give an empty string. Example: 3 picks the plural form for 3 and inserts 3.
     */
    private String getUnreadMessagesAnnouncement(int unreadMessagesCount) {

        if (unreadMessagesCount < 1) {
            return "";
        }
        RecyclerView recyclerView = mRecyclerViewRef.get();
        if (null == recyclerView) {
            return "";
        }
        Context applicationContext = recyclerView.getContext().getApplicationContext();
        String layout = applicationContext.getResources().getQuantityString(R.plurals.lp_unread_message, unreadMessagesCount);
        try {
            return String.format(layout, unreadMessagesCount);
        } catch (IllegalFormatException ex) {
            LPLog.INSTANCE.d(TAG, "Failed to format lp_unread_message", ex);
        }
        return "";
    }

    /**
     * Moves focus to the last row after 1000 ms, and only when that row is already on screen.
     */
    private void requestAccessibilityFocusForVisibleLastItem() {
        RecyclerView recyclerView = mRecyclerViewRef.get();
        if (null == recyclerView) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null == adapter) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof StickyHeadersLinearLayoutManager) {
            int lastVisibleItemPosition = ((StickyHeadersLinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            if (lastVisibleItemPosition == adapter.getItemCount() - 1) {
                // move focus only in case last visible item is already displayed on the screen
                requestAccessibilityFocusForLastItem(recyclerView, 1000);
            }
        }
    }

    /**
     * Tries the unread banner first when it is on screen and wanted, otherwise the last row when
     * it is visible and wanted. Loader and date-header rows are skipped, brand rows take focus
     * without clearing the flag, agent structured content keeps the flag only for quick replies,
     * and other holders clear it.
     */
    private void requestAccessibilityFocusForLastItem(@NonNull RecyclerView recyclerView, long delay) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null == adapter) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof StickyHeadersLinearLayoutManager) {
            int firstPosition = ((StickyHeadersLinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            int lastVisibleItemPosition = ((StickyHeadersLinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            int unreadMessagePosition = messagesAsListLoader.getUnreadPosition();

            LPLog.INSTANCE.d(TAG, "Accessibility: first visible: " + firstPosition +
                    " last visible " + lastVisibleItemPosition +
                    " unread position " + unreadMessagePosition +
                    " last adapter position " + (adapter.getItemCount() - 1));

            LPLog.INSTANCE.d(TAG, "Accessibility: shouldFocusOnlastMessage: " + shouldFocusOnlastMessage +
                    " shouldFocusOnUnreadBanner " + shouldFocusOnUnreadBanner);

            // 1. try to move to unread position
            if (unreadMessagePosition >= firstPosition &&
                    unreadMessagePosition <= lastVisibleItemPosition &&
                    shouldFocusOnUnreadBanner) {
                // The flags are cleared only when the holder found is the unread indicator, which
                // gets a fixed 300 ms delay rather than the caller's delay.
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(unreadMessagePosition);
                if (holder instanceof UiUnreadIndicatorViewHolder) {
                    ((UiUnreadIndicatorViewHolder) holder).moveFocusToItself(300);
                    shouldFocusOnlastMessage = false;
                    shouldFocusOnUnreadBanner = false;
                }
            } else if (shouldFocusOnlastMessage && lastVisibleItemPosition == adapter.getItemCount() - 1) {
                // 2. try to move to last item - [date divider] [loader]
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(lastVisibleItemPosition);

                // Loader and date-header holders never take focus, so the flag stays armed for a
                // later attempt.
                if (holder instanceof AmsLoadMoreViewHolder) {
                    LPLog.INSTANCE.d(TAG, "Accessibility: Last message is loader, skip moving focus");
                    return;
                }

                if (holder instanceof DateHeaderViewHolder) {
                    LPLog.INSTANCE.d(TAG, "Accessibility: Last message is date hader, skip moving focus");
                    return;
                }

                if (holder instanceof AmsBrandMsgViewHolder) {
                    ((BaseViewHolder) holder).moveFocusToItself(delay);
                } else if (holder instanceof AmsAgentStructuredContentViewHolder) {
                    // Reads the final row to tell quick replies from other agent structured
                    // content.
                    FullMessageRow fullMessageRow = messagesAsListLoader.getItem(adapter.getItemCount() - 1);
                    ((AmsAgentStructuredContentViewHolder) holder).moveFocusToItself(delay);
                    // Disable focusing on the last message for all structured messages,
                    // except quick replies
                    if (fullMessageRow != null && fullMessageRow.getMessagingChatMessage().getMessageType() == MessagingChatMessage.MessageType.AGENT_QUICK_REPLIES) {
                        shouldFocusOnlastMessage = true;
                    } else {
                        shouldFocusOnlastMessage = false;
                    }
                } else if (holder instanceof BaseViewHolder) {
                    ((BaseViewHolder) holder).moveFocusToItself(delay);
                    shouldFocusOnlastMessage = false;
                }
            }
        }
    }
}
