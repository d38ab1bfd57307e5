package com.evdedex.infra.messaging_ui.fragment

import com.evdedex.lpappointmentscheduler.models.LPAppointmentInfo
import com.evdedex.lpdatepicker.model.DatePickerParams
import com.evdedex.messaging.background.filesharing.FileSharingType

/**
 * Callback interface for events that happen in the conversation view
 */
internal interface ConversationViewCallback {
    /**
     * Called when
     * user click on a message with an attached file
     */
    fun onFileClicked(
        fileSharingType: FileSharingType?, filePath: String?,
        imageSwiftPath: String?, messageRowId: Long,
        fileRowId: Long, conversationId: String?
    )

    /**
     * Called by the conversation view to restore its saved list state.
     */
    fun restoreRecyclerViewInstanceState()

    fun showEmptyView()

    fun hideEmptyView()
    /**
     * Receives the parameters the date picker is opened with.
     */
    fun onDatePickerClicked(calendarInitInfo: DatePickerParams)
    /**
     * Receives the appointment details the scheduler is opened with.
     */
    fun onAppointmentSchedulerRequested(lpAppointmentInfo: LPAppointmentInfo)
}
