/*
 * Handles tasks a ThreadPoolExecutor refuses. A task that implements RejectedRunnableTask gets its
 * own rejected callback, and any other task is only logged. Exceptions from the callback are
 * logged rather than rethrown, so they never reach the submitting thread.
 */
package com.h3c.oasis.o2oserver.concurrent;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RejectedExecutionHandlerImpl implements RejectedExecutionHandler {
    protected Log log = LogFactory.getLog(RejectedExecutionHandlerImpl.class);
    
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        if (!(r instanceof RejectedRunnableTask)) {
            log.warn(String.format("queue full, %s rejected, %s", r, executor));
            return;
        }
        try {
            ((RejectedRunnableTask)r).rejected(executor);
        } catch (Exception e) {
            log.warn(null, e);
        }
    }
}
