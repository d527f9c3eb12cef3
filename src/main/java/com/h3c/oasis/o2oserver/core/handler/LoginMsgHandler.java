/*
 * Base for login handlers that run requests on the shared POOL_LOGIN executor; care answers false
 * unless a subclass overrides it.
 */
package com.h3c.oasis.o2oserver.core.handler;

import com.h3c.oasis.o2oserver.concurrent.InBgExecutorQueue;
import com.h3c.oasis.o2oserver.concurrent.InBgQueue;
import com.h3c.oasis.o2oserver.core.AbsMsgHandler;
import com.h3c.oasis.o2oserver.core.MsgServiceConstants;
import com.h3c.oasis.o2oserver.core.Request;
import com.h3c.oasis.o2oserver.core.helper.ThreadPoolHelper;

import java.util.concurrent.ExecutorService;

public abstract class LoginMsgHandler extends AbsMsgHandler {

	@Override
	public boolean care(Request request) {
		return false;
	}
	
	@Override
	protected InBgQueue<Request> getQueue(){
		int corePoolSize = params.getInt(MsgServiceConstants.COM_IMC_EADSERVER_HANDLER_LOGIN_THREAD);
		Integer maxPoolSize = params.getInt(MsgServiceConstants.COM_IMC_EADSERVER_HANDLER_LOGIN_CORE_THREAD);
		Integer keepAliveTime = params.getInt(MsgServiceConstants.COM_IMC_EADSERVER_HANDLER_LOGIN_IDLE_TIME);
		int queueCapacity = params.getInt(MsgServiceConstants.COM_IMC_EADSERVER_HANDLER_LOGIN_QUEUE_CAPACITY);
		ExecutorService executor;
		// With both LOGIN_CORE_THREAD and LOGIN_IDLE_TIME set, the core/max pool is built, taking
		// the LOGIN_CORE_THREAD value as its core size and LOGIN_THREAD as its maximum. Otherwise
		// LOGIN_THREAD threads form a fixed pool.
		if (null != maxPoolSize && null != keepAliveTime) {
			executor = ThreadPoolHelper.getInstance().get(ThreadPoolHelper.POOL_LOGIN, maxPoolSize, corePoolSize,
					keepAliveTime, queueCapacity, "LoginHandler");
		} else {
			// As in the other branch, these sizes matter only if no POOL_LOGIN pool exists yet.
			executor = ThreadPoolHelper.getInstance().get(ThreadPoolHelper.POOL_LOGIN, corePoolSize, queueCapacity, "LoginHandler");
		}
		return new InBgExecutorQueue<Request>(this, executor);
	}
}
