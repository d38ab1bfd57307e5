/*
 * A HandlerThread that starts itself on construction and runs posted runnables and messages on its
 * own looper. onLooperPrepared creates the handler and then releases a one-shot latch. The send,
 * post, remove, cleanup, dispose and thread-check methods wait on that latch, so callers on other
 * threads block until the handler exists. Messages go to a replaceable callback that starts as a
 * no-op object. When an idle handler is given, the queue registers itself as an idle listener and
 * forwards idle events until they are unregistered or the queue is disposed.
 */
package com.evdedex.infra.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.evdedex.infra.IDisposable;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.IdleQueueHandler;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

/**
 * A thread queue
 */
public class DispatchQueue extends HandlerThread implements MessageQueue.IdleHandler, IDisposable {

    private static final String TAG = DispatchQueue.class.getSimpleName();
    private volatile Handler mHandler = null;
    private MessageQueue mMessageQueue;
    /**
     * Counted down only once, so after the looper is ready every await returns at once and
     * mHandler is already set.
     */
    private CountDownLatch mSyncLatch = new CountDownLatch(1);
    private HandleMessageCallback mHandleMessageCallback;
    private IdleQueueHandler mIdleQueueHandler;

    public DispatchQueue(String threadName) {
        this(threadName, 0);
    }

    public DispatchQueue(String threadName, int priority) {
        this(threadName, priority, null);
    }

    public DispatchQueue(String threadName, IdleQueueHandler idleQueueHandler) {
        this(threadName, 0, idleQueueHandler);
    }

    public DispatchQueue(String threadName, int priority, IdleQueueHandler idleQueueHandler) {
        super(threadName, priority);
        this.mHandleMessageCallback = new HandleMessageCallback.NullHandleMessageCallback();
        this.mIdleQueueHandler = idleQueueHandler;
        start();
    }

    @Override
    protected void onLooperPrepared() {
        // The idle listener is registered only when a handler was passed in; otherwise
        // mMessageQueue stays null, and dispose checks for that.
        if (mIdleQueueHandler != null) {
            mMessageQueue = Looper.myQueue();
            mMessageQueue.addIdleHandler(this);
        }

        mHandler = new DispatchQueueHandler(getLooper(), this);
        // The latch is released only after mHandler is assigned, so no waiter can read a null
        // handler.
        mSyncLatch.countDown();
    }

    public void setHandleMessageCallback(HandleMessageCallback callback) {
        // The assignment runs on the queue thread, so messages already queued ahead of it still
        // reach the previous callback.
        postRunnable(new Runnable() {
            @Override
            public void run() {
                mHandleMessageCallback = callback;
            }
        });
    }

    public void unregisterQueueIdleCallbacks() {
        postRunnable(new Runnable() {
            @Override
            public void run() {
                mIdleQueueHandler = null;
            }
        });
    }


    public void sendMessage(Message msg) {
        sendMessage(msg, 0);
    }

    /**
     * Any exception, including an interrupt while waiting, is logged and the message is dropped.
     */
    public void sendMessage(Message msg, int delay) {
        try {
            mSyncLatch.await();
            mHandler.sendMessageDelayed(msg, delay);
        } catch (Exception e) {
            LPMobileLog.e(TAG + getName(), "Handler is not ready", e);
        }
    }

    public void postRunnable(Runnable runnable) {
        postRunnable(runnable, 0);
    }

    public void postRunnable(Runnable runnable, long delay) {
        try {
            mSyncLatch.await();
            mHandler.postDelayed(runnable, delay);
        } catch (Exception e) {
            LPMobileLog.e(TAG + getName(), "Handler is not ready", e);
        }
    }

    public void removeRunnable(Runnable runnable) {
        try {
            mSyncLatch.await();
            mHandler.removeCallbacks(runnable);
        } catch (Exception e) {
            LPMobileLog.e(TAG + getName(), "Handler is not ready", e);
        }
    }

    /**
     * a method to remove a message from the handler's queue
     *
     * @param what the what of the msg that we want to remove
     * @return boolean value: true - message was found and removed
     * false - message was not removed (not found or exception)
     */
    public boolean removeMessage(int what) {
        try {
            mSyncLatch.await();
            // Checking first makes the result true only when a message with this what was pending;
            // removeMessages itself reports nothing.
            if (!mHandler.hasMessages(what)) {
                return false;
            }
            mHandler.removeMessages(what);
            return true;
        } catch (Exception e) {
            LPMobileLog.e(TAG + getName(), "Handler is not ready", e);
        }
        return false;
    }


    public void cleanupQueue() {
        try {
            mSyncLatch.await();
            // A null token clears every pending runnable and message, whatever its what or token.
            mHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            LPMobileLog.e(TAG + getName(), "Handler is not ready", e);
        }
    }

    @Override
    public boolean queueIdle() {
        // Returning true keeps this listener registered. Once unregisterQueueIdleCallbacks has
        // cleared the field, false is returned and the queue drops the listener.
        if (mIdleQueueHandler != null) {
            mIdleQueueHandler.queueIdle();
            return true;
        }
        return false;
    }

    @Override
    public void dispose() {
        try {
            mSyncLatch.await();
            if (mMessageQueue != null) {
                mMessageQueue.removeIdleHandler(this);
            }
            // The handler's looper is this thread's looper, so this and quit() both stop the same
            // loop and discard pending messages.
            mHandler.getLooper().quit();
            quit();
            LPMobileLog.d(TAG, "dispose " + Thread.currentThread().getName());
        } catch (Exception e) {
            LPMobileLog.e(TAG + getName(), "Handler is not ready", e);
        }

    }


    public boolean isCurrentThread() {
        try {
            mSyncLatch.await();
            Looper looper = mHandler.getLooper();
            // True only when called from this queue's own thread; it is false after a failed wait.
            return looper.getThread() == Thread.currentThread();
        } catch (Exception e) {
            LPMobileLog.e(TAG + " " + getName(), "Handler latch problem", e);
        }
        return false;
    }


    private static class DispatchQueueHandler extends Handler {

        /**
         * A weak reference, so the handler does not keep the queue alive; after the queue is
         * collected, incoming messages are ignored.
         */
        private final WeakReference<DispatchQueue> dispatchQueue;

        public DispatchQueueHandler(Looper looper, DispatchQueue dispatchQueue) {
            super(looper);
            this.dispatchQueue = new WeakReference<>(dispatchQueue);
        }

        @Override
        public void handleMessage(Message msg) {
            DispatchQueue queue = dispatchQueue.get();
            if (queue != null) {
                queue.mHandleMessageCallback.onHandleMessage(msg);
            }
        }
    }

}
