/*
 * The batch wrappers here copy a command with newCommand before doCommand or doBusy, then call
 * doEnd once.
 */
package com.h3c.oasis.o2oserver.task;

public interface TaskCommand<E> {
	
	/**
	 * 应用层是否要复制此命令。
	 * @return 复制的Command。
	 */
	TaskCommand<E> newCommand();

	/**
	 * 执行命令。
	 */
	void doCommand(E data);

	public void doEnd(E entity);

	/**
	 * 当前系统未空闲。
	 */
	public void doBusy(E data);
}
