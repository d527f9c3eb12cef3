package com.h3c.oasis.o2oserver.core.helper;

import com.h3c.oasis.o2oserver.concurrent.DaemonThreadFactory;
import com.h3c.oasis.o2oserver.concurrent.MsgExecutors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class ThreadPoolHelper {

	private static final ThreadPoolHelper instance = new ThreadPoolHelper();

	private ThreadPoolHelper() {
	}

	public static ThreadPoolHelper getInstance() {
		return instance;
	}

	// 不要直接访问该参数，要访问请在synchronized中访问

	private Map<String, ExecutorService> pools = new ConcurrentHashMap<String, ExecutorService>();

	/**
	 * Callers must hold the ThreadPoolHelper class lock.
	 */
	private void putPool(String key, ExecutorService executor) {
		pools.put(key, executor);
	}

	public static final String POOL_DEFAULT = "pool:default";

	public static final String POOL_HEARTBEAT = "pool:heartbeat";

	public static final String POOL_AUDIT = "pool:audit";

	public static final String POOL_LOGIN = "pool:login";

	public ExecutorService get(String strategy, int corePoolSize, int queueCapacity) {
		return this.get(strategy, corePoolSize, queueCapacity, null);
	}

	/**
	 * 获取已经创建的线程池或者创建新的线程池
	 * 
	 * @param strategy
	 * @param corePoolSize
	 * @param queueCapacity
	 * @param threadNamePrefix
	 * @return
	 */
	public ExecutorService get(String strategy, int corePoolSize, int queueCapacity, String threadNamePrefix) {
		// Unlocked read of a ConcurrentHashMap; the re-check inside the lock keeps two threads
		// from both creating a pool for the same key.
		ExecutorService executor = pools.get(strategy);
		if (null == executor) {
			// Once a pool exists for a key, later calls return it and ignore their size arguments.
			synchronized (ThreadPoolHelper.class) {
				executor = pools.get(strategy);
				if (null == executor) {
					// factory
					DaemonThreadFactory factory = new DaemonThreadFactory(threadNamePrefix);
					// 构建缺省线程执行器
					executor = MsgExecutors.newFixedThreadPool(corePoolSize, queueCapacity, factory);
					this.putPool(strategy, executor);
				}
			}
		}
		return executor;
	}

	/**
	 * 获取已经创建的线程池或者创建新的线程池
	 * 
	 * @param strategy
	 * @param corePoolSize
	 * @param maxPoolSize
	 * @param keepAliveTime
	 * @param queueCapacity
	 * @param threadNamePrefix
	 * @return
	 */
	public ExecutorService get(String strategy, int corePoolSize, int maxPoolSize, long keepAliveTime, int queueCapacity,
			String threadNamePrefix) {
		// Same double-checked lookup as the fixed variant; this and that method share keys, so
		// whichever runs first decides the pool type.
		ExecutorService executor = pools.get(strategy);
		if (null == executor) {
			synchronized (ThreadPoolHelper.class) {
				executor = pools.get(strategy);
				if (null == executor) {
					// factory
					DaemonThreadFactory factory = new DaemonThreadFactory(threadNamePrefix);
					// 构建缺省线程执行器
					executor = MsgExecutors.newFixedThreadPool(corePoolSize, maxPoolSize, keepAliveTime, queueCapacity,
							factory);
					this.putPool(strategy, executor);
				}
			}
		}
		return executor;
	}

}
