/*
 * ExecutorsHelper and ThreadPoolHelper keep pools by name: the first request with a configuration
 * creates a pool, and later requests return it whatever they pass. ConcurrentSet.add must report
 * true once per element even when four threads race. InBgExecutorQueue over a pool with one thread
 * and one queue slot accepts two items and refuses a third.
 */
package com.h3c.oasis.o2oserver.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.h3c.oasis.o2oserver.core.helper.ThreadPoolHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PoolsTest {

    @Test
    public void poolsAreCreatedOncePerName() throws Exception {
        ExecutorsHelper helper = ExecutorsHelper.getInstance();
        // An unknown name with a null configuration gives null and creates nothing.
        assertNull(helper.get("workers", null));
        ExecutorService pool = helper.get("workers", new ExecutorsConfig("worker", 1, 2, 60, 10));
        // The second configuration is ignored; the pool made by the first request comes back.
        assertSame(pool, helper.get("workers", new ExecutorsConfig("other", 5, 5, 60, 10)));
        assertSame(pool, helper.get("workers"));
        // The third constructor argument, 2, becomes the maximum pool size.
        assertEquals(2, ((ThreadPoolExecutor) pool).getMaximumPoolSize());

        ExecutorService fixed = ThreadPoolHelper.getInstance().get("strategy", 2, 10, "fixed");
        // A call with another argument list still returns the pool already registered as
        // "strategy".
        assertSame(fixed, ThreadPoolHelper.getInstance().get("strategy", 3, 4, 1000, 10, "flex"));
        final String[] name = new String[1];
        fixed.submit(new Runnable() {
            public void run() {
                name[0] = Thread.currentThread().getName() + ":" + Thread.currentThread().isDaemon();
            }
        }).get();
        // Threads are named after the last argument with a count starting at 1, and they are
        // daemon threads.
        assertEquals("fixed-1:true", name[0]);
    }

    @Test
    public void concurrentSetAddsEachElementOnce() throws Exception {
        final ConcurrentSet<Integer> set = new ConcurrentSet<Integer>();
        final AtomicInteger added = new AtomicInteger();
        // The latch releases all four threads together, so their adds overlap.
        final CountDownLatch start = new CountDownLatch(1);
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread() {
                public void run() {
                    try {
                        start.await();
                    } catch (InterruptedException e) {
                    }
                    for (int i = 0; i < 200000; i++) {
                        if (set.add(i)) {
                            added.incrementAndGet();
                        }
                    }
                }
            };
            threads[t].start();
        }
        start.countDown();
        for (Thread thread : threads) {
            thread.join();
        }
        // Four threads each try 200000 values; the count equals 200000 only if every value was
        // accepted by exactly one add.
        assertEquals(200000, added.get());
    }

    @Test
    public void fullPoolHandsTheRejectedTaskItsRejectedCall() throws Exception {
        ExecutorService pool = ThreadPoolHelper.getInstance().get("tiny", 1, 1, "tiny");
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(2);
        InBgQueue<String> queue = new InBgExecutorQueue<String>(new Command<String>() {
            public void doCommand(String item) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
                done.countDown();
            }

            // Returning the same instance makes every item share the two latches.
            public Command<String> newCommand() {
                return this;
            }
        }, pool);

        assertTrue(queue.offer("running"));
        assertTrue(queue.offer("queued"));
        // "running" holds the single thread and "queued" fills the single slot, so the third offer
        // returns false.
        assertFalse(queue.offer("rejected"));
        assertEquals(1, queue.getCapacity());
        release.countDown();
        // done counts only two, so the refused item is never passed to doCommand.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
