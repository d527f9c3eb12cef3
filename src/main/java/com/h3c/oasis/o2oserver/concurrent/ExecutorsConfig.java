/*
 * Holds the settings ExecutorsHelper uses to build a ThreadPoolExecutor: the pool thread name, the
 * core and maximum thread counts, the idle time in seconds, and the work-queue capacity.
 */
package com.h3c.oasis.o2oserver.concurrent;

public class ExecutorsConfig {
	private String threadName;
	private int coreThreads; // 平常所需的工作线程数量
	private int maxThread; // 线程池支持的最大线程数，超过这个值的新任务会被拒绝处理
	private long idle; // 当前池内线程数超过coreThreads，当多出来的线程空闲idle秒后就会被回收
	private int capacity; // 用于保存等待执行的任务的线程安全的队列

	public static final String POOL_DEFAULT = "executors:default";

	/**
	 * With these values a pool keeps 5 threads and queues up to 2000 further tasks. It adds
	 * threads, up to 20, only once the queue is full, and extra threads end after 60 idle seconds.
	 */
	public static final ExecutorsConfig COMMON_POOL = new ExecutorsConfig(POOL_DEFAULT, 5, 20, 60, 2000);

	public ExecutorsConfig(String threadName, int coreThreads, int maxThread, int idle, int capacity) {
		super();
		this.threadName = threadName;
		this.coreThreads = coreThreads;
		this.maxThread = maxThread;
		this.idle = idle;
		this.capacity = capacity;
	}

	public int getCoreThreads() {
		return coreThreads;
	}

	public void setCoreThreads(int coreThreads) {
		this.coreThreads = coreThreads;
	}

	public int getMaxThread() {
		return maxThread;
	}

	public void setMaxThread(int maxThread) {
		this.maxThread = maxThread;
	}

	public long getIdle() {
		return idle;
	}

	public void setIdle(long idle) {
		this.idle = idle;
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

}
