/*
 * A Runnable that is told which executor rejected it.
 */
package com.h3c.oasis.o2oserver.concurrent;

import java.util.concurrent.ThreadPoolExecutor;

public interface RejectedRunnableTask extends Runnable {
    public void rejected(ThreadPoolExecutor executor);
}
