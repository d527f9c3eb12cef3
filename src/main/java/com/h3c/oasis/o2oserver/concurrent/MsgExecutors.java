/*
 * Factory methods for ThreadPoolExecutors with a bounded LinkedBlockingQueue of the given
 * capacity.
 */
package com.h3c.oasis.o2oserver.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class MsgExecutors {
	private MsgExecutors() {
	}

	/**
	 * Uses the executor's default thread factory and rejection policy, which throws
	 * RejectedExecutionException once the queue is full and all threads are busy.
	 */
	public static ExecutorService newFixedThreadPool(int nThreads, int capacity) {
		// Core and maximum sizes are equal, so the pool never grows past nThreads and the
		// keep-alive of 0 has no effect.
		return new ThreadPoolExecutor(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(
				capacity));
	}

	public static ExecutorService newFixedThreadPool(int nThreads, int capacity, ThreadFactory threadFactory) {
		return new ThreadPoolExecutor(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(
				capacity), threadFactory, new RejectedExecutionHandlerImpl());
	}

	public static ExecutorService newFixedThreadPool(
			int corePoolSize,
			int maximumPoolSize,
			long keepAliveTime,
			int capacity,
			ThreadFactory threadFactory) {
		// keepAliveTime is in milliseconds here, whereas ExecutorsHelper treats its idle value as
		// seconds.
		return new ThreadPoolExecutor(
				corePoolSize,
				maximumPoolSize,
				keepAliveTime,
				TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(capacity),
				threadFactory,
				new RejectedExecutionHandlerImpl());
	}
}
