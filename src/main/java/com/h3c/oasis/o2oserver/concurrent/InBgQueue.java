package com.h3c.oasis.o2oserver.concurrent;

/**
 *  用于解耦接收线程和消息处理线程
 *
 */
public interface InBgQueue<T> {
	/**
	 * Asks the background loop to stop.
	 */
	void signalStop();
	void start();
	void run();
	long getQueueSize();
	
	/**
	 * @return 队列的容量
	 */
	int getCapacity();
	
	/**
	 * 将传入对象放到一个单向队列中
	 * 
	 * @return 是否成功加入队列 true/false
	 */
	boolean offer(T obj);
}
