package com.evdedex.messaging.commands.pusher;

import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.messaging.Messaging;

import java.util.List;

/**
 * What the pusher commands need to know of a brand: its pusher domain, pins, consumer and how the
 * consumer authenticates.
 */
public class PusherHelper {

    private final String mBrandId;
    private final Messaging mMessaging;

    public PusherHelper(String brandId, Messaging messaging) {
        mBrandId = brandId;
        mMessaging = messaging;
    }

    /**
     * The name of the consumer's LPAuthenticationType; null before the brand's params are known.
     */
    public String getAuthType() {
        LPAuthenticationParams params = mMessaging.mAccountsController.getLPAuthenticationParams(mBrandId);
        return params == null ? null : params.getAuthType().name();
    }

    public String getPusherDomain() {
        return mMessaging.mAccountsController.getServiceUrl(mBrandId, "pusher");
    }

    public String getConsumerId() {
        return mMessaging.amsUsers.getConsumerId(mBrandId);
    }

    public List<String> getCertificatePinningKeys() {
        return mMessaging.mAccountsController.getCertificatePinningKeys(mBrandId);
    }
}
