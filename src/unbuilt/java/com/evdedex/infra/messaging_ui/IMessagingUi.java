package com.evdedex.infra.messaging_ui;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.PushUnregisterType;
import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.auth.LPAuthenticationType;
import com.evdedex.infra.callbacks.LogoutEvdeDexCallBack;
import com.evdedex.infra.sdkstatemachine.shutdown.ShutDownCompletionListener;

/**
 * Contract of the MessagingUi module: init must complete before the other calls are used, and
 * isInitialized reports whether it has. The brand id and authentication parameters passed to
 * getConversationFragment and showConversation are marked non-null, while ConversationViewParams
 * may be null in both. The shutDown callback is marked non-null, as is the MessagingUiInitData
 * passed to logout.
 */
public interface IMessagingUi {


    // ******* Init Methods

    /**
     * All api calls should have messaging initialization completed successfully
     *
     * @return true if messaging is initialized. False otherwise
     */
    boolean isInitialized();

    /**
     * Initiates MessagingUi module internal context.
     *
     * @param applicationContext - application context
     * @param dataContainer - MessagingUiInitData container
     */
    void init(Context applicationContext, MessagingUiInitData dataContainer);

    /**
     * Shuts down the MessagingUi module.
     *
     * @param callback callback to call when finish.
     */
    void shutDown(@NonNull ShutDownCompletionListener callback);

    /**
     * Logs out of messaging.
     *
     * @param context - your application context
     * @param messagingUiParams - initialization data
     * @param clearConversationHistory should clear conversation history
     * @param pushUnregisterType push unregister mode
     * @param clearPushToken authentication type
     * @param logoutCallback callback for the logout result
     */
    void logout(Context context,@NonNull MessagingUiInitData messagingUiParams,boolean clearConversationHistory,
                PushUnregisterType pushUnregisterType, LPAuthenticationType clearPushToken, LogoutEvdeDexCallBack logoutCallback);
    /**
     * Creates and returns ConversationFragment instance that can  be used for messaging.
     *
     * @param brandId               Brand id
     * @param lpAuthenticationParams EvdeDex Authentication parameters
     * @param conversationViewParams conversation view control setup
     * @return Fragment - for conversation screen on success;
     */
    Fragment getConversationFragment(@NonNull String brandId, @NonNull LPAuthenticationParams lpAuthenticationParams,
                                            @Nullable ConversationViewParams conversationViewParams);

    /**
     * Shows the messaging conversation.
     *
     * @param activity              Activity
     * @param brandId               Brand id
     * @param lpAuthenticationParams param
     * @param conversationViewParams param
     * @return true on success;
     */
    boolean showConversation(@NonNull Activity activity, @NonNull String brandId, @NonNull LPAuthenticationParams lpAuthenticationParams,
                                    @Nullable ConversationViewParams conversationViewParams);

    /**
     * Hides the currently shown messaging conversation.
     *
     * @param activity Activity
     */
    void hideConversation(@NonNull Activity activity);

    /**
     * Tell the SDK an agent avatar was tapped by the hosting application.
     * @param specialIdentity The agent avatarUrl from the AvatarTapped custom event
     */
    void onAgentAvatarTapped(@NonNull String specialIdentity);
}
