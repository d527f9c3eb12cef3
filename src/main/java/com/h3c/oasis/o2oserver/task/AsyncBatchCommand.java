/*
 * Lets one command be dispatched a fixed number of times. Each doCommand or doBusy call runs a
 * fresh copy from newCommand, logs any exception and then decrements a shared counter. Whichever
 * call brings the counter to zero, on any thread, runs the wrapped command's own doEnd with that
 * call's task.
 */
package com.h3c.oasis.o2oserver.task;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 基于命令模式的异步批处理命令，在子命令均完成的时候，父命令结束。
 * <p>
 *        Case：
 * <li>{@link TaskCommandAdapter}</li>
 * <li>{@link SyncBatchCommand}</li>
 * </p>
 *
 * @param <E>
 */
public class AsyncBatchCommand<E> extends TaskCommandAdapter<E> {
	private TaskCommand<E> command;
	private AtomicInteger count;
	AsyncBatchCommand(int count, TaskCommand<E> command) {
		this.command = command;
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
			// With a count of 3, the third finished call sees 0 and ends the batch; a starting
			// count of 0 drops to -1 and never does.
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
			command.doEnd(task);
		} catch(Exception e) {
			log.warn(null, e);
		}
	}

	protected TaskCommand<E> getCommand() {
		return command;
	}

	protected AtomicInteger getCount() {
		return count;
	}
}
