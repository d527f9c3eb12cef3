/*
 * Creates daemon threads named prefix-1, prefix-2 and so on; being daemons, they do not keep the
 * JVM running.
 */
package com.h3c.oasis.o2oserver.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 创建以 namePrefix 命名的守护线程
 */
public class DaemonThreadFactory implements ThreadFactory {
	/**
	 * Atomic, so names stay unique when several threads call newThread at once; with a null prefix
	 * the first thread is pool-1.
	 */
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String namePrefix;

	/**
	 * @param namePrefix 线程名前缀，为null时使用 "pool"
	 */
	public DaemonThreadFactory(String namePrefix) {
		this.namePrefix = (namePrefix == null ? "pool" : namePrefix) + "-";
	}

	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, namePrefix + threadNumber.getAndIncrement());
		t.setDaemon(true);
		return t;
	}
}
