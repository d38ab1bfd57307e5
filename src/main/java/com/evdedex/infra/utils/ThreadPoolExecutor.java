package com.evdedex.infra.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's background threads for network and other work off the main thread.
 */
public class ThreadPoolExecutor {

    private static final int THREADS = 4;

    private static final ScheduledExecutorService sExecutor = Executors.newScheduledThreadPool(THREADS);

    public static void execute(Runnable runnable) {
        sExecutor.execute(runnable);
    }

    public static void executeDelayed(Runnable runnable, long delayMillis) {
        sExecutor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }
}
