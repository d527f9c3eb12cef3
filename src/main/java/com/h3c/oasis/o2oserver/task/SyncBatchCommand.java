/*
 * Uses the same countdown as the asynchronous batch, plus a one-shot latch that lets another
 * thread block in await until the batch ends. Every doEnd call opens the latch in its finally
 * block, even when the wrapped doEnd throws or is skipped. Unlike the asynchronous variant, doEnd
 * runs on a fresh copy from newCommand.
 */
package com.h3c.oasis.o2oserver.task;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 基于命令模式的同步批处理命令，可以通过 {@link #await()} 暂停当前线程直到所有子命令均执行完。在子命令均完成的时候，父命令结束。
 * <p>
 *        Case：
 * <li>{@link TaskCommandAdapter}</li>
 * <li>{@link AsyncBatchCommand}</li>
 * </p>
 *
 * @param <E>
 */
public class SyncBatchCommand<E> extends TaskCommandAdapter<E> {
	private TaskCommand<E> command;
	private AtomicInteger count;
	private CountDownLatch latch;

	SyncBatchCommand(int count, TaskCommand<E> command) {
		this.command = command;
		this.latch = new CountDownLatch(1);
		this.count = new AtomicInteger(count);
	}

	public TaskCommand<E> newCommand() {
	    return this;
	}

	public void doCommand(E task) {
		try{
			command.newCommand().doCommand(task);
		} catch(Exception e) {
			log.warn(null, e);
		} finally{
			if (count.decrementAndGet() == 0) {
				doEnd(task);
			}
		}
	}
	
	public void doBusy(E task) {
		try{
			command.newCommand().doBusy(task);
		} catch(Exception e) {
			log.warn(null, e);
		} finally{
			if (count.decrementAndGet() == 0) {
				doEnd(task);
			}
		}
	}

	public void doEnd(E task) {
		try{
			log.trace("doEnd invoking...");
			// A null task skips the wrapped doEnd, but the latch still opens.
			if (task != null) {
				command.newCommand().doEnd(task);
			}
			log.trace("doEnd invoked...");
		} catch(Exception e) {
			log.warn(null, e);
		} finally{
			latch.countDown();
		}
	}

	/**
	 * Returns once doEnd has run; if the counter starts at zero or less, it only returns when
	 * doEnd is called directly or the thread is interrupted.
	 */
	public void await() {
		try{
			latch.await();
		} catch(InterruptedException e) {
			log.trace(null, e);
			// keeps the interrupt for the caller
			Thread.currentThread().interrupt();
		}
	}

	protected TaskCommand<E> getCommand() {
		return command;
	}

	protected AtomicInteger getCount() {
		return count;
	}
}
