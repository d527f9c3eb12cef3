/*
 * Base for heartbeat handlers; getQueue wraps this handler and the shared POOL_HEARTBEAT executor
 * in an InBgExecutorQueue, and care answers false unless overridden.
 */
package com.h3c.oasis.o2oserver.core.handler;

import com.h3c.oasis.o2oserver.concurrent.InBgExecutorQueue;
import com.h3c.oasis.o2oserver.concurrent.InBgQueue;
import com.h3c.oasis.o2oserver.core.AbsMsgHandler;
import com.h3c.oasis.o2oserver.core.MsgServiceConstants;
import com.h3c.oasis.o2oserver.core.Request;
import com.h3c.oasis.o2oserver.core.helper.ThreadPoolHelper;

import java.util.concurrent.ExecutorService;

public abstract class HeartbeatMsgHandler extends AbsMsgHandler {

	@Override
	public boolean care(Request request) {
		return false;
	}

	@Override
	protected InBgQueue<Request> getQueue() {
		int corePoolSize = params.getInt(MsgServiceConstants.COM_IMC_EADSERVER_HANDLER_HEARTBEAT_THREAD);
		int queueCapacity = params.getInt(MsgServiceConstants.COM_IMC_EADSERVER_HANDLER_HEARTBEAT_QUEUE_CAPACITY);
		// The sizes apply only when this call creates the POOL_HEARTBEAT pool; once it exists,
		// every heartbeat handler gets that same pool back, whatever its parameters.
		ExecutorService executor = ThreadPoolHelper.getInstance().get(ThreadPoolHelper.POOL_HEARTBEAT,
				corePoolSize, queueCapacity, "HeartHandler");
		return new InBgExecutorQueue<Request>(this, executor);
	}

}
