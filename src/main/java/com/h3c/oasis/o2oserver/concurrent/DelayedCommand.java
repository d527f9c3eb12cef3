/*
 * Callback that receives an item's data once its delay has run out.
 */
package com.h3c.oasis.o2oserver.concurrent;

public interface DelayedCommand<T> {
	void doDelayed(T ins);
	
	String toString();
}
