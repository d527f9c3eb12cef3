/*
 * Unchecked marker for interruption, carrying no message or cause.
 */
package com.h3c.oasis.o2oserver.concurrent;

/**
 * 线程被中断时抛出的非检查异常，TaskThread 捕获后结束循环
 */
public class InterruptedRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
