package com.h3c.oasis.o2oserver.concurrent;

/**
 * 该接口为 线程安全的command
 *
 */
public interface Command<E> {
	/**
	 * command方法
	 * 
	 * @param ins
	 *            多线程间共享数据
	 */
	void doCommand(E ins);
	
	
	/**
	 * Returns a fresh Command of the same kind, so each caller can work on its own instance.
	 */
	Command<E> newCommand();
}
