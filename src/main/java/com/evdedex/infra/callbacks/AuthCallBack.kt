package com.evdedex.infra.callbacks

import com.evdedex.infra.model.Consumer
import com.evdedex.infra.model.errors.AuthError

/**
 * Define AuthCallBack to receive auth callbacks
 */
interface AuthCallBack {
    /**
     * Used to notify auth success with the authenticated [Consumer]
     */
    fun onAuthSuccess(consumer: Consumer)

    /**
     * Used to notify consumer switch
     */
    fun onConsumerSwitch(oldConsumer: Consumer, newConsumer: Consumer)

    /**
     * Used to notify auth failure
     */
    fun onAuthFailed(error: AuthError)
}
