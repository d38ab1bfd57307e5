package com.evdedex.infra.log.logreporter.loggos.logsender;

import com.evdedex.infra.log.logreporter.loggos.LoggosMessage;

import java.util.List;

/**
 * A log send callback interface
 * @param <E> - the type of the error passed to onError
 */
public interface LogSenderCallback<E extends Throwable> {
    void onSuccess();
    /**
     * Passes a list of loggos messages back with the error; E must extend Throwable.
     */
    void onError(List<LoggosMessage> loggosMessages, E error);
}
