/*
 * Base for audit handlers that queue requests onto the shared executor kept under the POOL_AUDIT
 * key; care answers false unless a subclass overrides it.
 */
package com.h3c.oasis.o2oserver.core.handler;

import com.h3c.oasis.o2oserver.concurrent.InBgExecutorQueue;
import com.h3c.oasis.o2oserver.concurrent.InBgQueue;
import com.h3c.oasis.o2oserver.core.AbsMsgHandler;
import com.h3c.oasis.o2oserver.core.MsgServiceConstants;
import com.h3c.oasis.o2oserver.core.Request;
import com.h3c.oasis.o2oserver.core.helper.ThreadPoolHelper;

import java.util.concurrent.ExecutorService;

public abstract class AuditMsgHandler extends AbsMsgHandler {

	@Override
	public boolean care(Request request) {
		return false;
	}

	@Override
	protected InBgQueue<Request> getQueue() {
		int corePoolSize = params.getInt(MsgServiceConstants.COM_IMC_EADSERVER_HANDLER_AUDIT_THREAD);
		int queueCapacity = params.getInt(MsgServiceConstants.COM_IMC_EADSERVER_HANDLER_AUDIT_QUEUE_CAPACITY);
		// These sizes are used only by the call that creates the POOL_AUDIT pool; later calls,
		// from any handler, get that cached pool back unchanged.
		ExecutorService executor = ThreadPoolHelper.getInstance().get(ThreadPoolHelper.POOL_AUDIT,
				corePoolSize, queueCapacity, "AuditHandler");
		return new InBgExecutorQueue<Request>(this, executor);
	}
}
