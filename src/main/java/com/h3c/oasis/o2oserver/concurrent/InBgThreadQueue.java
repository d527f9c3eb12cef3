/*
 * A bounded ArrayBlockingQueue drained by a fixed number of daemon workers that start launches.
 * offer never blocks and returns false when the queue is full. Each worker takes its own command
 * from newCommand and polls until signalStop sets the stop flag.
 */
package com.h3c.oasis.o2oserver.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 有界队列加若干守护线程：每个线程取出对象，交给自己的 command 处理
 */
public class InBgThreadQueue<T> implements InBgQueue<T> {
	private static Log log = LogFactory.getLog(InBgThreadQueue.class);

	private final Command<T> command;
	private final BlockingQueue<T> queue;
	private final int capacity;
	private final int threads;
	private final DaemonThreadFactory threadFactory;
	/**
	 * Volatile so the value written by signalStop is seen by every worker thread.
	 */
	private volatile boolean stop = false;

	public InBgThreadQueue(Command<T> command, int capacity, int threads, String name) {
		this.command = command;
		this.capacity = capacity;
		this.threads = threads;
		this.queue = new ArrayBlockingQueue<T>(capacity);
		this.threadFactory = new DaemonThreadFactory(name);
	}

	public void signalStop() {
		stop = true;
	}

	public void start() {
		for (int i = 0; i < threads; i++) {
			threadFactory.newThread(new Runnable() {
				public void run() {
					InBgThreadQueue.this.run();
				}
			}).start();
		}
	}

	/**
	 * 线程主循环，signalStop() 后一秒内退出
	 */
	public void run() {
		Command<T> cmd = command.newCommand();
		while (!stop) {
			try {
				// The one-second timeout lets an idle worker recheck stop; a blocking take would
				// wait forever on an empty queue.
				T obj = queue.poll(1, TimeUnit.SECONDS);
				if (obj != null) {
					cmd.doCommand(obj);
				}
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				// Any other failure is logged and the loop continues, so one failing object does
				// not end the worker.
				log.warn(null, t);
			}
		}
	}

	public long getQueueSize() {
		return queue.size();
	}

	public int getCapacity() {
		return capacity;
	}

	public boolean offer(T obj) {
		return queue.offer(obj);
	}
}
