/*
 * A singleton cache of thread pools keyed by name. get builds a ThreadPoolExecutor from an
 * ExecutorsConfig the first time a name is asked for and returns the same pool afterwards.
 */
package com.h3c.oasis.o2oserver.concurrent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorsHelper {
	private ExecutorsHelper() {
	}

	private static final ExecutorsHelper INSTANCE = new ExecutorsHelper();

	public static ExecutorsHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * A ConcurrentHashMap, as it is read outside the lock that its writes take.
	 */
	private Map<String, ExecutorService> executors = new ConcurrentHashMap<String, ExecutorService>();

	private void cacheExecutor(String id, ExecutorService executor) {
		executors.put(id, executor);
	}

	/**
	 * Double-checked: the class lock plus the second lookup ensure that two callers racing on a
	 * new name create one pool. An existing pool is returned as is, and config is then ignored.
	 * With no pool and a null config the result is null. Pool threads are named from
	 * config.getThreadName(), not from the key.
	 */
	public ExecutorService get(String threadName, ExecutorsConfig config) {
		ExecutorService executor = executors.get(threadName);
		if (executor == null) {
			if (config != null) {
				synchronized (ExecutorsHelper.class) {
					if (executors.get(threadName) == null) {
						cacheExecutor(
								threadName,
								new ThreadPoolExecutor(config.getCoreThreads(), config.getMaxThread(),// 最大线程数量
										config.getIdle(),
										TimeUnit.SECONDS, // 超过corePoolSize额外创建的工作线程存活的时间
										new LinkedBlockingQueue<Runnable>(config.getCapacity()), // 线程池的等待队列，提交的任务在执行前在此排队
										new DaemonThreadFactory(config.getThreadName()),
										new RejectedExecutionHandlerImpl()));
					}
				}
			} else {
				return null;
			}
		}
		return executors.get(threadName);
	}

	public ExecutorService get(String threadName) {
		return executors.get(threadName);
	}

}
