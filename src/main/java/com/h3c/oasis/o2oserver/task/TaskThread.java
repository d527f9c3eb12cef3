/*
 * Worker thread that runs tasks one at a time from its own private queue, calling doCommand on the
 * command each task supplies. The executor's dispatcher puts tasks in with enqueue. It reads the
 * worker's state through isAvailable, hasTask, isIdleFor and isTimedOut, which look at the queue,
 * the current task's running flag and lastActiveTime. shutdown clears running and interrupts the
 * thread so a blocking take returns.
 */
package com.h3c.oasis.o2oserver.task;

import com.h3c.oasis.o2oserver.concurrent.InterruptedRuntimeException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 任务线程类
 *
 */
public class TaskThread extends Thread {

    private Log log = LogFactory.getLog(TaskThread.class);

    /**
     * Cleared by shutdown, by an InterruptedRuntimeException, or after a pass that leaves the
     * queue empty when exitWhenIdle is set; a stopped worker refuses enqueue.
     */
    private volatile boolean running;

    // 阻塞队列，队列为空时 take 会阻塞当前线程
    private TaskBlockingQueue<Task> queue;

    private boolean exitWhenIdle;

    /**
     * Starts as an empty placeholder task, so the checks on currentTask have an object before the
     * first real task arrives.
     */
    private volatile Task currentTask = TaskFactory.emptyTask();

    private int index;

    /**
     * Set when a task is enqueued, when take returns and after each task; the idle and timeout
     * checks measure from it.
     */
    private long lastActiveTime;

    TaskThread(String threadName, int index) {
        this(threadName, index, false);
    }

    TaskThread(String threadName, int index, boolean exitWhenIdle) {

        queue = new TaskBlockingQueue<Task>();
        running = true;

        this.exitWhenIdle = exitWhenIdle;
        this.index = index;// 用来标识该线程

        setName(threadName + index);
        setDaemon(true);// 守护线程
    }

    @Override
    public void run() {

        while (running) {
            try {

                Task task = queue.take(currentTask);
                // Touching before the task runs means a long task makes isTimedOut true. For
                // example, with a 30000 ms timeout, a task still running 31 seconds after this
                // line counts as timed out, unless enqueue touches the worker again.
                touch();
                if (task == null) {
                    log.warn("take null value from queue.");
                    continue;
                }

                task.setRunning();

                currentTask = task; // 执行之前先赋值

                if (log.isTraceEnabled()) {
                    log.trace("begin to invoke, " + currentTask);
                }

                if (currentTask.getCommand() != null) {
                    // Runs doCommand on the instance returned by newCommand rather than calling
                    // the task's command directly.
                    currentTask.getCommand().newCommand().doCommand(currentTask);
                }

                if (log.isTraceEnabled()) {
                    log.trace("end to invoke, " + currentTask);
                }

            } catch (InterruptedRuntimeException e) {
                // InterruptedRuntimeException stops the worker, while a plain InterruptedException
                // only goes back to the loop test.
                running = false;
                log.trace("interrupted, ", e);

            } catch (InterruptedException e) {
                log.trace("interrupted, ", e);

            } catch (Exception e) {
                log.warn("running = " + running, e);

            } finally {
                this.touch();
                // 必须在 finally 中结束 task 的运行状态，否则该线程一直被视为忙碌，任务会堆积
                if (currentTask != null) {
                    currentTask.setEnd();
                }

                // While tasks are still queued, the exit check below is skipped.
                if (!queue.isEmpty()) {

                    log.trace(queue.size() + " tasks waitting to run.");
                    continue;
                }

                if (exitWhenIdle) {
                    running = false;
                    log.trace(getName() + " will exit.");
                }
            }
        }
    }

    boolean isAvailable() {
        // Available means running, with an empty queue and no task in progress.
        return running && !hasPendingWork();
    }

    private boolean hasPendingWork() {
        return !queue.isEmpty() || (currentTask != null && currentTask.isRunning());
    }

    boolean isIdleFor(long ms) {
        // A stopped worker counts as idle whatever its last activity.
        return !running || (!hasPendingWork() && System.currentTimeMillis() - lastActiveTime >= ms);
    }

    boolean isTimedOut(long ms) {
        // True only for a running worker that has work but no activity for ms; the executor uses
        // this for its busy timeout.
        return running && hasPendingWork() && System.currentTimeMillis() - lastActiveTime >= ms;
    }

    void touch() {
        lastActiveTime = System.currentTimeMillis();
    }

    boolean hasTask(Task task) {

        if (!running) {
            return false;
        }

        // Matches an equal task that is running now or still queued; the executor uses this to
        // keep equal tasks on one worker when affinity is on.
        if (currentTask != null && currentTask.isRunning() && currentTask.equals(task)) {
            if (log.isTraceEnabled()) {
                log.trace("matched current, " + currentTask);
            }
            return true;
        }

        boolean found = queue.contains(task);
        if (log.isTraceEnabled()) {
            log.trace("matched tasks " + found + ", " + task);
        }
        return found;
    }

    void enqueue(Task task) {
        if (!running) {
            throw new IllegalStateException(getName() + " is stopped.");
        }

        lastActiveTime = System.currentTimeMillis();

        if (!queue.offer(task) && log.isDebugEnabled()) {
            log.debug("task queue full, " + queue.size());
        }
    }

    void shutdown() {
        if (!running) {
            return;
        }

        // Cleared before the interrupt so the woken loop exits instead of taking again; a second
        // call returns early.
        running = false;

        try {
            if (!isInterrupted()) {
                if (log.isDebugEnabled()) {
                    log.debug(getName() + " interrupted, " + queue);
                }
                interrupt();
            }
        } catch (Exception e) {
        }
    }

    int getIndex() {
        return index;
    }

}
