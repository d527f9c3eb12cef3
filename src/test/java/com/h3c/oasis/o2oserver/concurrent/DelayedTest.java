/*
 * DelayedCommandQueue hands each offered item to its command on a worker thread once the item's
 * delay, in seconds, has passed, and stop ends that worker. DelayedConcurrentMap runs its command
 * with the key and value when an entry's delay runs out, then drops the entry. Replacing an entry
 * restarts its delay, and removing it cancels it. Both tests wait with sleeps, so their checks
 * depend on timing.
 */
package com.h3c.oasis.o2oserver.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DelayedTest {
    /**
     * Synchronized because worker threads add while the test thread reads.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void queueHandsOutItemsInDelayOrderAndStops() throws Exception {
        // A one-element array lets the anonymous command store the worker thread for the later
        // join.
        final Thread[] worker = new Thread[1];
        DelayedCommandQueue<String> queue = new DelayedCommandQueue<String>(new DelayedCommand<String>() {
            public void doDelayed(String item) {
                worker[0] = Thread.currentThread();
                seen.add(item);
            }
        });
        long start = System.currentTimeMillis();
        // Offered in reverse, so the order in seen proves delay order rather than offer order.
        queue.offer("two", 2);
        queue.offer("one", 1);
        Thread.sleep(500);
        assertTrue(seen.isEmpty());
        Thread.sleep(2000);
        assertEquals(Arrays.asList("one", "two"), seen);
        // "two" waits 2 seconds, so both can only be seen 2000 ms or more after start.
        assertTrue(System.currentTimeMillis() - start >= 2000);

        queue.stop();
        // offer only once the worker has left its loop
        worker[0].join(5000);
        assertFalse(worker[0].isAlive());
        // After the worker has left, an offer is accepted but never run, so seen stays at two
        // items.
        queue.offer("late", 0);
        Thread.sleep(300);
        assertEquals(2, seen.size());
    }

    @Test
    public void mapEntriesExpireUnlessReplacedOrRemoved() throws Exception {
        DelayedConcurrentMap<String, String> map = new DelayedConcurrentMap<String, String>(
                new DelayedCommand<DelayedPair<String, String>>() {
                    public void doDelayed(DelayedPair<String, String> pair) {
                        seen.add(pair.getKey() + "=" + pair.getValue());
                        if (pair.getKey().equals("k")) {
                            // later entries still expire
                            throw new IllegalStateException("listener fails");
                        }
                    }
                });
        map.put("k", "v", 1);
        map.put("a", "old", 1);
        map.put("r", "removed", 1);
        // Removed before its second elapsed, "r" is never reported.
        map.remove("r");
        Thread.sleep(400);
        // At about 0.4 s this replaces "a" with a 2 s delay. The old 1 s expiry is not reported,
        // and "a=new" expires near 2.4 s, between the checks at about 1.5 s and 2.5 s.
        map.put("a", "new", 2);

        Thread.sleep(1100);
        assertEquals(Arrays.asList("k=v"), seen);
        assertNull(map.get("k"));
        assertEquals("new", map.get("a"));

        Thread.sleep(1000);
        assertEquals(Arrays.asList("k=v", "a=new"), seen);
        assertNull(map.get("a"));
    }
}
