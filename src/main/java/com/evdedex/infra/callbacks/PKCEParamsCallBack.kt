package com.evdedex.infra.callbacks

import com.evdedex.infra.model.PKCEParams
import com.evdedex.infra.model.errors.PkceGenerateError

/**
 * Define PKCEParamsCallBack to receive PKCE callbacks
 */
interface PKCEParamsCallBack {
    /**
     * Used to notify PKCE params generation success with the generated [PKCEParams] data
     */
    fun onPKCEGenerateSuccess(pkceParams: PKCEParams)

    /**
     * Used to notify PKCE params generation failure
     */
    fun onPKCEGenerateFailed(error: PkceGenerateError)
}
