package com.evdedex.infra.log

/**
 * Flows that LPLog folds into the tag as "tag::apiName" (the same names as LPMobileLog.FlowTags).
 */
enum class FlowTags(val apiName: String) {
    LOGIN("LOGIN_FLOW"),
    DIALOGS("MULTI_DIALOG_FLOW"),
    DECRYPTION("DECRYPTION"),
    QUICK_REPLIES("QuickReplies")
}
