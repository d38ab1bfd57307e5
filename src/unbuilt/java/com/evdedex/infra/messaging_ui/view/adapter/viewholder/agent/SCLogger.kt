/*
 * Forwards structured-content log calls to LPLog under one fixed tag, picking the LPLog method
 * that matches each SCLogLevel.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder.agent

import com.evdedex.infra.errors.ErrorCode
import com.evdedex.infra.log.LPLog
import com.evdedex.lp_structured_content.logger.SCLogLevel
import com.evdedex.lp_structured_content.logger.StructuredContentLog

object SCLogger : StructuredContentLog {

    private const val TAG = "StructuredContentViewHolder"

    override fun log(level: SCLogLevel, message: String) {
        // A level outside the five listed is dropped without logging.
        when (level) {
            SCLogLevel.VERBOSE -> LPLog.v(TAG, message)
            SCLogLevel.DEBUG ->   LPLog.d(TAG, message)
            SCLogLevel.INFO ->    LPLog.i(TAG, message)
            SCLogLevel.WARNING -> LPLog.w(TAG, message)
            // Only errors also pass an error code, ERR_0000015C, to LPLog.
            SCLogLevel.ERROR ->   LPLog.e(TAG, ErrorCode.ERR_0000015C, message)
            else -> { /* nothing */ }
        }
    }
}
