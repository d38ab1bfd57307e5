package com.evdedex.infra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.evdedex.infra.network.socket.IdleQueueHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Tests DispatchQueue, which runs posted Runnables and Messages on its own thread and measures
 * delays on Robolectric's SystemClock. Advancing that clock releases the delayed work. The first
 * test shows that an immediate post runs before a delayed one, that a removed post never runs,
 * that delayed work runs on the queue thread, and that the IdleQueueHandler is called once the
 * queue is empty. The second test shows that a message removed by its what code is never
 * delivered, while one sent without a delay is.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchQueueTest {

    @Test
    public void runsPostsInOrderOnItsThreadAndDropsRemovedOnes() throws Exception {
        final CountDownLatch idle = new CountDownLatch(1);
        final DispatchQueue queue = new DispatchQueue("test-queue", new IdleQueueHandler() {
            @Override
            public void queueIdle() {
                idle.countDown();
            }
        });
        // The queue thread writes this list while the test thread reads it, hence the
        // copy-on-write list.
        final List<String> ran = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        Runnable removed = new Runnable() {
            @Override
            public void run() {
                ran.add("removed");
            }
        };
        queue.postRunnable(removed, 200);
        queue.postRunnable(new Runnable() {
            @Override
            public void run() {
                ran.add(queue.isCurrentThread() ? "delayed on queue" : "delayed elsewhere");
                done.countDown();
            }
        }, 50);
        queue.postRunnable(new Runnable() {
            @Override
            public void run() {
                ran.add("first");
            }
        });
        // The runnable is removed while it is still waiting for its 200 ms delay, so it must never
        // run.
        queue.removeRunnable(removed);
        ShadowSystemClock.advanceBy(Duration.ofMillis(300)); // delays run on the SDK's clock

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(idle.await(5, TimeUnit.SECONDS));
        // The extra 100 ms gives anything that should not run time to show up in the list.
        Thread.sleep(100);
        assertEquals("[first, delayed on queue]", ran.toString());
        // The test thread is not the queue's thread, which confirms that isCurrentThread told the
        // two apart.
        assertFalse(queue.isCurrentThread());
        // dispose ends the queue's thread so it does not outlive the test.
        queue.dispose();
    }

    @Test
    public void deliversMessagesToItsCallbackUntilRemoved() throws Exception {
        DispatchQueue queue = new DispatchQueue("messages");
        final List<Integer> handled = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        queue.setHandleMessageCallback(new HandleMessageCallback() {
            @Override
            public void onHandleMessage(Message msg) {
                handled.add(msg.what);
                done.countDown();
            }
        });
        Message later = Message.obtain();
        later.what = 2;
        queue.sendMessage(later, 200);
        // removeMessage returns true because a message with what = 2 was still pending.
        assertTrue(queue.removeMessage(2));
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        Message now = Message.obtain();
        now.what = 1;
        queue.sendMessage(now);

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Again, the wait would expose a late delivery of the removed message.
        Thread.sleep(100);
        assertEquals("[1]", handled.toString());
        queue.dispose();
    }
}
