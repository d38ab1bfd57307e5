package com.evdedex.infra.database;

import com.evdedex.infra.ICallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The one worker thread that runs database work off the caller's thread.
 */
public class DataBaseExecutor {

    private static final long KILL_TIMEOUT_SECONDS = 5;

    private static ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public static synchronized void execute(Runnable runnable) {
        if (sExecutor.isShutdown()) {
            sExecutor = Executors.newSingleThreadExecutor();
        }
        sExecutor.execute(runnable);
    }

    /**
     * Lets the queued work finish, then stops the worker. A later execute starts a new one.
     */
    public static void killAll(ICallback<Void, Exception> callback) {
        ExecutorService executor;
        synchronized (DataBaseExecutor.class) {
            executor = sExecutor;
            executor.shutdown();
        }
        try {
            if (executor.awaitTermination(KILL_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                callback.onSuccess(null);
            } else {
                executor.shutdownNow();
                callback.onError(new TimeoutException("database work did not finish in " + KILL_TIMEOUT_SECONDS + "s"));
            }
        } catch (InterruptedException e) {
            callback.onError(e);
        }
    }
}
