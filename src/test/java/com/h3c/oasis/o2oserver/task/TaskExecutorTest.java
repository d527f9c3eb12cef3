/*
 * Exercises TaskExecutor with single tasks, asynchronous and synchronous batches, a batch it
 * refuses, and tasks grouped by mark. Tasks come from TaskFactory, built from a name, TaskData
 * whose getMark is a plain string, and a TaskCommandAdapter. Recording writes each doCommand,
 * doBusy and doEnd into calls, a list that worker threads and the test thread share. Each test
 * builds its own executor, which the @After hook shuts down.
 */
package com.h3c.oasis.o2oserver.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class TaskExecutorTest {
    /**
     * Synchronized because worker threads add to it while the test thread reads it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private TaskExecutor executor;

    /** Data marked by its text. */
    static TaskData data(final String mark) {
        return new TaskData() {
            public String getMark() {
                return mark;
            }
        };
    }

    static List<TaskData> datas(String... marks) {
        List<TaskData> list = new ArrayList<TaskData>();
        for (String mark : marks) {
            list.add(data(mark));
        }
        return list;
    }

    /** Logs each call with the task's mark; doEnd also opens the latch. */
    class Recording extends TaskCommandAdapter<Task> {
        /**
         * Opened by doEnd, so a test can wait for the end of the batch.
         */
        final CountDownLatch ended = new CountDownLatch(1);

        public void doCommand(Task task) {
            calls.add("run:" + task.getData().getMark());
        }

        public void doBusy(Task task) {
            calls.add("busy:" + task.getData().getMark());
        }

        public void doEnd(Task task) {
            calls.add("end");
            ended.countDown();
        }
    }

    @After
    public void shutdown() {
        // shutdownNow stops the workers even after a test fails.
        executor.shutdownNow();
    }

    @Test
    public void singleTaskRuns() throws Exception {
        executor = new TaskExecutor(10, 2, false, "single");
        final CountDownLatch ran = new CountDownLatch(1);
        // isSuccess is true when the task is accepted, and the latch then confirms that doCommand
        // ran on a worker.
        assertTrue(executor.execute(TaskFactory.createTask("t", data("a"), new TaskCommandAdapter<Task>() {
            public void doCommand(Task task) {
                ran.countDown();
            }
        })).isSuccess());
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void withoutCoreThreadsAFlexThreadRunsTheTask() throws Exception {
        // This uses the constructor with an int as the third argument, and with 0 there the task
        // still runs, as the latch confirms.
        executor = new TaskExecutor(10, 2, 0, "flex");
        final CountDownLatch ran = new CountDownLatch(1);
        executor.execute(TaskFactory.createTask("t", data("a"), new TaskCommandAdapter<Task>() {
            public void doCommand(Task task) {
                ran.countDown();
            }
        }));
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void asyncBatchEndsOnceAfterAllTasks() throws Exception {
        executor = new TaskExecutor(10, 2, false, "async");
        Recording command = new Recording();
        BatchResult result = executor.execute(TaskFactory.createAsyncTasks("t", datas("a", "b", "c"), command));
        assertTrue(result.isSuccess());
        // getIndex is 2 for the three tasks a, b and c.
        assertEquals(2, result.getIndex());
        assertTrue(command.ended.await(5, TimeUnit.SECONDS));
        // The 100 ms pause lets any late call arrive before counting. Four calls, three runs and
        // one end, show that doEnd fires once and last.
        Thread.sleep(100);
        assertEquals(4, calls.size());
        assertEquals("end", calls.get(3));
    }

    @Test
    public void syncBatchReturnsAfterEnd() {
        executor = new TaskExecutor(10, 2, false, "sync");
        Recording command = new Recording();
        // executeSync returns only after doEnd, so a, b and end are all in calls without any
        // waiting.
        assertTrue(executor.executeSync(TaskFactory.createSyncTasks("t", datas("a", "b"), command)).isSuccess());
        assertEquals(3, calls.size());
        assertEquals("end", calls.get(2));
    }

    @Test
    public void batchLargerThanTheFreeQueueIsBusy() {
        executor = new TaskExecutor(2, 1, false, "full");
        Recording command = new Recording();
        // With the arguments (2, 1, false), the three-task batch is refused as a whole. isSuccess
        // is false, every task gets doBusy in order followed by one doEnd, and no doCommand runs.
        assertFalse(executor.execute(TaskFactory.createAsyncTasks("t", datas("a", "b", "c"), command)).isSuccess());
        assertEquals(Arrays.asList("busy:a", "busy:b", "busy:c", "end"), calls);
    }

    @Test
    public void affinityRunsTasksOfOneMarkOnOneThreadInOrder() throws Exception {
        // 20 tasks go in with marks A and B alternating, and each sleeps 5 ms so tasks overlap
        // across the three threads.
        executor = new TaskExecutor(100, 3, true, "affinity");
        final List<String> threads = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(20);
        for (int i = 0; i < 10; i++) {
            for (final String mark : new String[] { "A", "B" }) {
                // seq is a final copy of i so the anonymous class can capture it.
                final int seq = i;
                executor.execute(TaskFactory.createTask("t", data(mark), new TaskCommandAdapter<Task>() {
                    public void doCommand(Task task) {
                        threads.add(mark + seq + "@" + Thread.currentThread().getName());
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                        }
                        done.countDown();
                    }
                }));
            }
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // For each mark, the entries must show seq 0 to 9 in order and the thread name of the
        // first entry. next reaching 10 shows that all ten tasks of the mark ran.
        for (String mark : new String[] { "A", "B" }) {
            String thread = null;
            int next = 0;
            // Copying first gives a snapshot, because iterating a synchronizedList directly would
            // need manual locking.
            for (String entry : new ArrayList<String>(threads)) {
                if (entry.startsWith(mark)) {
                    String[] parts = entry.split("@");
                    assertEquals(mark + next++, parts[0]);
                    if (thread == null) {
                        thread = parts[1];
                    }
                    assertEquals(thread, parts[1]);
                }
            }
            assertEquals(10, next);
        }
    }
}
