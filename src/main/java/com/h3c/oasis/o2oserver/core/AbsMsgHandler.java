/*
 * A message handler that acts as its own command. Instead of processing each Request inline,
 * execute offers it to a background queue that the subclass supplies when start runs. Until start
 * sets that queue, execute drops requests with a warning. stop only signals the queue and keeps
 * the reference. newInstance and newCommand both return this, so one instance serves every caller.
 */
package com.h3c.oasis.o2oserver.core;

import com.h3c.oasis.o2oserver.concurrent.Command;
import com.h3c.oasis.o2oserver.concurrent.InBgQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbsMsgHandler implements Command<Request>, MsgHandler {
    protected Log log = LogFactory.getLog(getClass());
    protected InBgQueue<Request> queue;

    protected ServiceParams params;
    
    @Override
    public boolean care(Request request) {
        return false;
    }

    protected abstract InBgQueue<Request> getQueue();

    @Override
    public Object decodeUserData(byte[] input, int offset) {
        throw new IllegalStateException("not implemnet.");
    }

    @Override
    public void execute(Request request) {
        if (queue == null) {
            log.warn("queue inited failed.");
            return;
        }
        // A false return means the queue is full; the request is dropped and its contents are
        // logged only at trace level.
        if (!queue.offer(request)) {
            log.warn("queue full, capacity is " + queue.getCapacity());
            if (log.isTraceEnabled()) {
                log.trace(request.toString());
            }
            return;
        }
    }

    @Override
    public MsgHandler newInstance() {
        return this;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public void start(ServiceParams params) {
        this.params = params;
        // getQueue is called on every start, and its result must be non-null because start is
        // called on it next.
        this.queue = getQueue();
        queue.start();
    }
    
    @Override
    public void stop() {
        if (queue != null) {
            queue.signalStop();
        }
    }

    @Override
    public boolean isInitBySpring() {
        return false;
    }

    @Override
    public boolean isDestroyBySpring() {
        return false;
    }

    @Override
    public Command<Request> newCommand() {
        return this;
    }
}
