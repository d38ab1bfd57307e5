package com.evdedex.infra.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Process;

import com.evdedex.infra.IDisposable;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.IdleQueueHandler;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

/**
 * Owns one looper thread; work posted from any thread runs there in order.
 */
public class DispatchQueue  extends HandlerThread implements MessageQueue.IdleHandler, IDisposable {

    private static final String TAG = DispatchQueue.class.getSimpleName();

    private volatile Handler mHandler = null;
    private IdleQueueHandler mIdleQueueHandler;
    private MessageQueue mMessageQueue;
    private HandleMessageCallback mHandleMessageCallback;

    private CountDownLatch mSyncLatch = new CountDownLatch(1);

    public DispatchQueue(String threadName) {
        this(threadName, Process.THREAD_PRIORITY_DEFAULT);
    }

    public DispatchQueue(String threadName, int threadPriority) {
        this(threadName, threadPriority, null);
    }

    public DispatchQueue(String threadName, IdleQueueHandler idleQueue) {
        this(threadName, Process.THREAD_PRIORITY_DEFAULT, idleQueue);
    }

    public DispatchQueue(String threadName, int threadPriority, IdleQueueHandler idleQueue) {
        super(threadName, threadPriority);

        mHandleMessageCallback = new HandleMessageCallback.NullHandleMessageCallback();
        mIdleQueueHandler = idleQueue;

        // The thread starts here, so callers need no separate start call.
        start();
    }

    /*
     * HandlerThread implementation
     */
    @Override
    protected void onLooperPrepared() {
        // Idle callbacks are registered only when an IdleQueueHandler was given at construction.
        if(mIdleQueueHandler != null) {
            mMessageQueue =  Looper.myQueue();
            mMessageQueue.addIdleHandler(this);
        }

        mHandler = new DispatchQueueHandler(getLooper(), this);
        // Releases every caller blocked on the latch; until this point mHandler is still null.
        mSyncLatch.countDown();
    }

    public void setHandleMessageCallback(HandleMessageCallback handleMessageCallback) {
        final HandleMessageCallback callback = handleMessageCallback;
        // The write is posted so it happens on the queue thread; messages already queued still
        // reach the previous callback.
        postRunnable(new Runnable() {
            @Override
            public void run() {
                mHandleMessageCallback = callback;
            }
        });
    }

    public void unregisterQueueIdleCallbacks(){
        postRunnable(new Runnable() {
            @Override
            public void run() {
                // On the next idle pass queueIdle returns false, and the looper then drops this
                // idle handler.
                mIdleQueueHandler = null;
            }
        });
    }

    public void sendMessage(Message msg) {
        sendMessage(msg, 0);
    }

    public void sendMessage(Message msg, int delay) {
        try {
            // Blocks until onLooperPrepared has run; if the wait is interrupted, the message is
            // not sent and only an error is logged.
            mSyncLatch.await();
            mHandler.sendMessageDelayed(msg, delay);
        }catch (Exception e){
            LPMobileLog.e(TAG + getName(), "Handler is not ready");
        }
    }

    public void postRunnable(Runnable runnable) {
        postRunnable(runnable, 0);
    }

    public void postRunnable(Runnable runnable, long delay) {
        try {
            mSyncLatch.await();
            mHandler.postDelayed(runnable, delay);
        }catch (Exception e){
            LPMobileLog.e(TAG + getName(), "Handler is not ready");
        }
    }

    public void removeRunnable(Runnable runnable) {
        try {
            mSyncLatch.await();
            mHandler.removeCallbacks(runnable);
        }catch (Exception e){
            LPMobileLog.e(TAG + getName(), "Handler is not ready");
        }
    }

    /**
     * True only if messages with this what were pending.
     */
    public boolean removeMessage(int what) {
        try {
            mSyncLatch.await();
            if (mHandler.hasMessages(what)) {
                mHandler.removeMessages(what);
                return true;
            }
        }catch (Exception e){
            LPMobileLog.e(TAG + getName(), "Handler is not ready");
        }
        return false;
    }

    public void cleanupQueue() {
        try {
            mSyncLatch.await();
            // A null token removes every pending runnable and message.
            mHandler.removeCallbacksAndMessages(null);
        }catch (Exception e){
            LPMobileLog.e(TAG + getName(), "Handler is not ready");
        }
    }

    /*
     *  MessageQueue.IdleHandler implementation
     */
    @Override
    public boolean queueIdle() {
        if(mIdleQueueHandler != null) {
            mIdleQueueHandler.queueIdle();
            // Returning true keeps this idle handler registered for later idle passes.
            return true;
        }

        return false;
    }

    @Override
    public void dispose() {
        try {
            mSyncLatch.await();
            if(mMessageQueue != null)
                mMessageQueue.removeIdleHandler(this);
            // Pending messages and runnables are dropped once the looper quits.
            mHandler.getLooper().quit();
            quit();
            LPMobileLog.d(TAG,"dispose "+ Thread.currentThread().getName());
        }catch (Exception e){
            LPMobileLog.e(TAG + getName(), "Handler is not ready");
        }
    }

    public boolean isCurrentThread(){
        try {
            mSyncLatch.await();
            return (mHandler.getLooper().getThread() == Thread.currentThread());
        }catch (Exception ex){
            LPMobileLog.e(TAG + " " + getName(), "Handler latch problem");
            return false;
        }
    }

    private static class DispatchQueueHandler extends Handler {
        /**
         * Weak so queued messages don't keep the queue alive; messages handled after it is
         * collected are ignored.
         */
        private final WeakReference<DispatchQueue> dispatchQueue;

        public DispatchQueueHandler(Looper looper, DispatchQueue dispatchQueue) {
            super(looper);
            this.dispatchQueue = new WeakReference<>(dispatchQueue);
        }

        @Override
        public void handleMessage(Message msg) {
            DispatchQueue ref = dispatchQueue.get();
            if (ref != null) {
                ref.mHandleMessageCallback.onHandleMessage(msg);
            }
        }
    }
}
