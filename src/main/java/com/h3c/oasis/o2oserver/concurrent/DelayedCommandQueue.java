/*
 * Wraps a DelayQueue with one daemon worker thread. offer wraps each item in a DelayedItem, and
 * the worker takes items as their delays expire and passes their data to the DelayedCommand given
 * at construction. stop ends the worker by clearing running and interrupting it.
 */
package com.h3c.oasis.o2oserver.concurrent;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.DelayQueue;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelayedCommandQueue<T> {
	private Log log = LogFactory.getLog(DelayedCommandQueue.class);

	/**
	 * volatile so that the worker thread sees the write made by stop.
	 */
	private volatile boolean running = true;
	private Thread worker;
	private DelayQueue<DelayedItem<? extends T>> queue;
	private DelayedCommand<T> command;

	public DelayedCommandQueue(DelayedCommand<T> command) {
		super();
		this.command = command;
		// queue and command are assigned before the worker starts, and Thread.start makes both
		// visible to the new thread.
		this.queue = new DelayQueue<DelayedItem<? extends T>>();

		this.running = true;
		this.worker = new DelayedQueueThread();
		this.worker.start();
	}

	/**
	 * The delay is whatever DelayedItem's one-argument constructor sets.
	 */
	public void offer(T item) {
		DelayedItem<T> task = new DelayedItem<T>(item);
		this.queue.offer(task);
	}

	public void offer(T item, int expiryTime) {
		DelayedItem<T> task = new DelayedItem<T>(item, expiryTime);
		this.queue.offer(task);
	}

	/**
	 * The interrupt wakes the worker out of queue.take; clearing running alone would leave it
	 * blocked until the next item expired.
	 */
	public void stop() {
		this.running = false;
		try {
			if (this.worker != null) {
				this.worker.interrupt();
			}
		} catch (Exception e) {
		}
	}

	private class DelayedQueueThread extends Thread {
		DelayedQueueThread() {
			this.setDaemon(true);// 守护线程
			this.setName("DelayedThread-" + this.getId());
		}

		public void run() {
			while (running) {
				try {
					// take blocks until the head item's delay has expired.
					DelayedItem<T> item = (DelayedItem<T>) queue.take();
					if (item == null) {
						log.warn("take null value from queue.");
					} else {
						// With no command, expired items are still taken and simply dropped.
						if (command != null) {
							command.doDelayed(item.getData());
						}
					}
				} catch (InterruptedException e) {
					running = false;
					log.trace("running = " + running, e);
				} catch (Exception e) {
					// Any other failure, including one thrown by doDelayed, is only logged, and
					// the worker goes on to the next item.
					log.warn("running = " + running, e);
				}
			}

			log.info("Quit thread " + this.getName());
		}
	}

	@SneakyThrows
	public static void main(String args[])  {

		// The worker is a daemon thread, so main waits on this latch until the command has run.
		final CountDownLatch latch = new CountDownLatch(1);
		final DateFormat format = DateFormat.getTimeInstance();

		DelayedCommand<String> command = new DelayedCommand<String>() {
			public void printData(String s) {
				System.out.println(format.format(new Date()) + " do:" + s);
				latch.countDown();
			}

			@Override
			public void doDelayed(String ins) {
				printData(ins);
			}
		};

		System.out.println(format.format(new Date()) + " queue init ...");
		DelayedCommandQueue<String> queue = new DelayedCommandQueue<String>(command);

		System.out.println("nanoTime: task1 " + System.nanoTime());
		queue.offer("task1, timeout:10", 10);

		latch.await();

		System.out.println(format.format(new Date()) + " queue quit ...");
	}
}
