package com.evdedex.infra.callbacks

import com.evdedex.infra.managers.ConsumerManager
import com.evdedex.infra.model.Consumer

/**
 * Told of every change of ConsumerManager's auth state.
 */
interface AuthStateSubscription {
    fun onAuthStateChanged(
        oldState: ConsumerManager.AuthState,
        newState: ConsumerManager.AuthState,
        oldConsumer: Consumer?,
        newConsumer: Consumer?
    )
}
