package com.evdedex.infra.messaging_ui.view.adapter.viewholder.base

import android.view.View

import com.evdedex.infra.database.tables.FilesTable
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.utils.AmsDownloadableFileViewProcessor

/**
 * File messages add content and image click hooks to the participant contract.
 */
interface ParticipantFileViewHolder : ParticipantViewHolder {

    /**
     * this method is used for setting the message content in a view.
     * @param fullImagePath is the path of the file on local filesystem
     * @param previewUri the preview of the file
     * @param loadStatus file load status
     * @param fileType the type of the file
     */
    fun setMessageContent(
        fullImagePath: String?,
        previewUri: String?,
        loadStatus: FilesTable.LoadStatus?,
        fileType: String?
    )

    /**
     * Set click listener to the image or file icon
     */
    fun setOnImageClickListener(listener: View.OnClickListener?)

    /**
     * Long-press counterpart of setOnImageClickListener.
     */
    fun setOnImageLongClickListener(listener: View.OnLongClickListener?)

    /**
     * Keeps the file row id and runs the failed-download animation.
     */
    fun getFileProcessor() : AmsDownloadableFileViewProcessor
}
