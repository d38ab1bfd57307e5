/*
 * Unregisters this device from the push service for one brand. execute checks the stored
 * registration flag, the push platform, the authentication type and the pusher domain. It then
 * resolves the app id and consumer id from the arguments, preferences or PusherHelper, and chooses
 * the unregister URL. runUnregisterPush sends an UnregisterPushRequest whose result goes to
 * requestCallback. On success that callback clears the registration flag and the stored consumer
 * id. A full logout sends immediately, fails at once when offline and retries failed requests. Any
 * other unregister is deferred through SynchronizedInternetConnectionCallback and reports its
 * first failure.
 */
package com.evdedex.messaging.commands.pusher;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.evdedex.infra.Command;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.InternetConnectionService;
import com.evdedex.infra.PushUnregisterType;
import com.evdedex.infra.auth.LPAuthenticationType;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.infra.network.http.requests.UnregisterPushRequest;
import com.evdedex.infra.preferences.PushMessagePreferences;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.model.AmsAccount;
import com.evdedex.messaging.model.SynchronizedInternetConnectionCallback;

import java.util.List;
import java.util.Objects;

public class UnregisterPusherCommand implements Command {

    private static final String TAG = "UnregisterPusherCommand";

    /**
     * The versioned URL is used in every case except a full logout of an account that exists and
     * is not authenticated.
     */
    private static final String PUSHER_UNREGISTER_URL = "https://%s/api/account/%s/device/unregister?v=2.0";
    private static final String UN_AUTH_PUSHER_UNREGISTER_URL = "https://%s/api/account/%s/device/unregister";
    /**
     * A full-logout request can run up to four times in total, the first try plus three retries,
     * before the listener gets the error.
     */
    private static final int MAX_RETRY_NUMBER = 3;

    private final Messaging mMessagingController;

    private String consumerId;
    private String mBrandId;
    private String mAppId;
    private String pusherURL;

    @Nullable
    private ICallback<Void, Exception> listener;
    private boolean isFullLogout;
    private PushUnregisterType unregisterType;
    private int logoutRetry;
    private PusherHelper pusherHelper;

    /**
     * Consumer-only form: empty app id, null unregister type and listener, not a full logout.
     * Because the type is null, the NONE check in execute never skips this path.
     */
    public UnregisterPusherCommand(Messaging messagingController, String brandId, String consumerId) {
        this(messagingController, brandId, "", null, null, false);
        this.consumerId = consumerId;
    }

    public UnregisterPusherCommand(Messaging messagingController, String brandId, String appId, PushUnregisterType unregisterType, @Nullable ICallback<Void, Exception> listener, boolean isFullLogout) {
        mMessagingController = messagingController;
        mBrandId = brandId;
        mAppId = appId;
        this.listener = listener;
        this.isFullLogout = isFullLogout;
        this.unregisterType = unregisterType;
        this.logoutRetry = 0;
    }

    /**
     * One callback serves the first send and every retry, so logoutRetry keeps counting across
     * them.
     */
    private ICallback<Void, Exception> requestCallback = new ICallback<Void, Exception>() {
        @Override
        public void onSuccess(Void value) {
            // Clearing the flag makes any later execute return early. Removing the key discards
            // the consumer id saved by the consumer-only path.
            PreferenceManager.getInstance().setBooleanValue("IS_PUSHER_REGISTERED_PREFERENCE_KEY", mBrandId, false);
            PreferenceManager.getInstance().remove("CONSUMER_UNREGISTER_PUSHER_PREFERENCE_KEY", mBrandId);

            if (listener != null) {
                listener.onSuccess(value);
            }
        }

        @Override
        public void onError(Exception exception) {
            // Example: in a full logout, failures one to three raise logoutRetry to 1, 2 and 3 and
            // resend each time. The fourth failure logs and reaches the listener.
            if (isFullLogout && logoutRetry < MAX_RETRY_NUMBER) {
                logoutRetry++;
                LPLog.INSTANCE.w(TAG, "Unregister pusher retry #: " + logoutRetry, exception);
                runUnregisterPush();
            } else {
                LPLog.INSTANCE.e(TAG, ErrorCode.ERR_00000148, "Failed to unregister pusher", exception);

                if (listener != null) {
                    listener.onError(exception);
                }
            }
        }
    };

    @Override
    public void execute() {

        // runUnregisterPush reads pusherHelper, so this assignment must happen before any send.
        pusherHelper = new PusherHelper(mBrandId, mMessagingController);

        boolean isPusherRegistered = PreferenceManager.getInstance().getBooleanValue("IS_PUSHER_REGISTERED_PREFERENCE_KEY", mBrandId, false);
        // Unregister pusher only if the pusher is registered and a push platform is set,
        // and skip it for an authenticated user when the unregister type is NONE
        if ((!isPusherRegistered || TextUtils.isEmpty(PushMessagePreferences.INSTANCE.getPushPlatform()))
                || (unregisterType == PushUnregisterType.NONE &&
                (Objects.equals(pusherHelper.getAuthType(), LPAuthenticationType.AUTH.name())) )) {
            // Each skipped unregister is still reported to the listener as success.
            notifySuccess();
            return;
        }

        LPLog.INSTANCE.i(TAG, "execute unregister for brandId " + mBrandId);

        String pusherDomain = pusherHelper.getPusherDomain();
        if (TextUtils.isEmpty(pusherDomain)) {
            LPLog.INSTANCE.w(TAG, "pusherDomain does not exists. Quit unregister push");
            notifySuccess();
            return;
        }

        // When only a consumer id is given, the app id is fetched from shared preferences
        if (TextUtils.isEmpty(mAppId) && !TextUtils.isEmpty(consumerId)) {
            // The consumer id is stored too; requestCallback removes it once the unregister
            // succeeds.
            mAppId = PreferenceManager.getInstance().getStringValue("APP_ID_PREFERENCE_KEY", mBrandId, "");
            PreferenceManager.getInstance().setStringValue("CONSUMER_UNREGISTER_PUSHER_PREFERENCE_KEY", mBrandId, consumerId);
        } else {
            // The given app id is stored, even if empty, for later consumer-only unregisters.
            PreferenceManager.getInstance().setStringValue("APP_ID_PREFERENCE_KEY", mBrandId, mAppId);
        }

        AmsAccount account = mMessagingController.mAccountsController.getAccount(mBrandId);
        // A null account falls through to the versioned URL.
        if (isFullLogout && account != null && !account.isAuthenticated()) {
            pusherURL = String.format(UN_AUTH_PUSHER_UNREGISTER_URL, pusherDomain, mBrandId);
        } else {
            pusherURL = String.format(PUSHER_UNREGISTER_URL, pusherDomain, mBrandId);
        }

        if (TextUtils.isEmpty(consumerId)) {
            consumerId = pusherHelper.getConsumerId();
        }

        if (TextUtils.isEmpty(consumerId)) {
            LPLog.INSTANCE.w(TAG, "onResult: Cannot get consumerId. Quit unregister push");
            // Without a consumer id nothing is sent. Only a full logout tells the listener, and
            // otherwise it is never called.
            if (listener != null && isFullLogout) {
                listener.onSuccess(null);
            }
        } else {
            runUnregisterPush();
        }
    }

    private void notifySuccess() {
        if (listener != null) {
            listener.onSuccess(null);
        }
    }

    private void runUnregisterPush() {

        List<String> certificates = pusherHelper.getCertificatePinningKeys();
        String platform = PushMessagePreferences.INSTANCE.getPushPlatform();

        if (isFullLogout) {
            LPLog.INSTANCE.d(TAG, "run: Unregister push immediately");
            // Offline during a full logout fails at once through the listener without using a
            // retry.
            if (InternetConnectionService.isNetworkAvailable()) {
                new UnregisterPushRequest(pusherURL, consumerId, mAppId, platform, pusherHelper.getAuthType(), certificates).setUnregisterType(unregisterType).setCallback(requestCallback).execute();
            } else if (listener != null){
                 listener.onError(new Exception("No network available"));
            }
        } else {
            // Other unregisters are deferred rather than checked against the current network
            // state.
            new SynchronizedInternetConnectionCallback(() -> {
                LPLog.INSTANCE.d(TAG, "run: Unregister push for consumerId: " + LPLog.INSTANCE.mask(consumerId));
                new UnregisterPushRequest(pusherURL, consumerId, mAppId, platform, pusherHelper.getAuthType(), certificates).setUnregisterType(unregisterType).setCallback(requestCallback).execute();
            }).execute();
        }
    }
}
