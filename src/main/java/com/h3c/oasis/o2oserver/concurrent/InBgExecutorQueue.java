/*
 * Adapts an ExecutorService to InBgQueue. offer wraps each object in a task that runs a new
 * command on it. start, run and signalStop do nothing, because the executor owns the threads and
 * stopping this queue leaves them running. Size and capacity come from the executor's work queue
 * when it is a ThreadPoolExecutor, and are 0 otherwise.
 */
package com.h3c.oasis.o2oserver.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 把对象交给共享线程池执行 command；线程池由 ThreadPoolHelper 管理，停止队列不会关闭线程池
 */
public class InBgExecutorQueue<T> implements InBgQueue<T> {
	private final Command<T> command;
	private final ExecutorService executor;

	public InBgExecutorQueue(Command<T> command, ExecutorService executor) {
		this.command = command;
		this.executor = executor;
	}

	public void signalStop() {
	}

	public void start() {
	}

	public void run() {
	}

	public long getQueueSize() {
		return executor instanceof ThreadPoolExecutor ? ((ThreadPoolExecutor) executor).getQueue().size() : 0;
	}

	public int getCapacity() {
		if (!(executor instanceof ThreadPoolExecutor)) {
			return 0;
		}
		BlockingQueue<Runnable> q = ((ThreadPoolExecutor) executor).getQueue();
		// Size plus remaining room is summed in long and capped, so an unbounded queue reports
		// Integer.MAX_VALUE instead of overflowing to a negative int.
		return (int) Math.min(Integer.MAX_VALUE, (long) q.size() + q.remainingCapacity());
	}

	/**
	 * @return 线程池拒绝时返回false（RejectedExecutionHandlerImpl 回调 rejected()，或抛出异常）
	 */
	public boolean offer(final T obj) {
		// An array so the anonymous task's rejected callback can set a flag that offer reads once
		// execute returns.
		final boolean[] rejected = { false };
		try {
			executor.execute(new RejectedRunnableTask() {
				public void run() {
					// A new command per task, so tasks running at the same time do not share one
					// command object.
					command.newCommand().doCommand(obj);
				}

				public void rejected(ThreadPoolExecutor executor) {
					rejected[0] = true;
				}
			});
		} catch (RejectedExecutionException e) {
			return false;
		}
		return !rejected[0];
	}
}
