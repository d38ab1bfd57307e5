package com.evdedex.infra.log.logreporter.loggos.logsender;

import com.evdedex.infra.log.logreporter.loggos.LoggosMessage;

import java.util.List;

/**
 * Base class for log senders. Any implementation of a log sender will extend this.
 */
public abstract class LogSender {
    /**
     * A listener to log send callbacks
     */
    protected LogSenderCallback mCallback;

    /**
     * Set the log send callback that will be fired when log send process finished
     */
    public void setCallback(LogSenderCallback callback){
        // Replaces any earlier callback and stores null as given, so subclasses should check
        // mCallback for null before calling onSuccess or onError; the field is a raw
        // LogSenderCallback type.
        mCallback = callback;
    }

    /**
     * Send bulk of messages to the LogReporter
     * @param deviceId - A unique identifier for the device
     * @param loggosMessages - A list of loggos messages to send
     * @param zippedFiles - A list of zipped files to send
     */
    public abstract void sendBulk(String deviceId, List<LoggosMessage> loggosMessages, List<String> zippedFiles);
}
