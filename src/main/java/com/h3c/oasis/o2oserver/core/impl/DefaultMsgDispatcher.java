/*
 * Routes each Request to handlers chosen by the message number in its header. setMsgHandlers must
 * run before start: start groups the configured handlers into dispatchMap by registerMsgNo, then
 * starts those not initialised by Spring, and stop stops those not destroyed by Spring. dispatch
 * asks vote for handlers, logs and drops the request when none are found, and otherwise runs each
 * one in list order on the calling thread. newInstance returns this, so the handler list and map
 * are shared by every caller.
 */
package com.h3c.oasis.o2oserver.core.impl;

import com.h3c.oasis.o2oserver.core.MsgConstants;
import com.h3c.oasis.o2oserver.core.MsgDispatcher;
import com.h3c.oasis.o2oserver.core.MsgHandler;
import com.h3c.oasis.o2oserver.core.Request;
import com.h3c.oasis.o2oserver.core.ServiceParams;
import com.h3c.oasis.o2oserver.core.util.MsgUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 消息分发的实现
 */
public class DefaultMsgDispatcher implements MsgDispatcher {
    
    protected Log log = LogFactory.getLog(this.getClass());
    
	/**
	 * 消息处理
	 */
	private List<MsgHandler> msgHandlers = new ArrayList<MsgHandler>();
    
    /**
     * 保存所有注册感兴趣的消息处理类
     */
    protected Map<Integer, List<MsgHandler>> dispatchMap = new HashMap<Integer, List<MsgHandler>>();

	@Override
	public void dispatch(Request request) {
		// This local list shadows the field of the same name and holds only the handlers chosen
		// for this request.
		List<MsgHandler> msgHandlers = vote(request);
		if (null == msgHandlers || msgHandlers.size() == 0) {
			// The number is parsed again only for the warning, since vote does not hand it back.
			int msgNo = MsgUtil.getInt(request.getMsgHeader().get(MsgConstants.HEADER_MSG_NUM));
			log.warn("req will be ignored, " + msgNo);
			return;
		}
		execute(request, msgHandlers);
	}
	
	/**
	 * Handlers run one after another on the caller's thread, so a slow or throwing handler delays
	 * or stops the ones after it.
	 */
	protected void execute(Request request, List<MsgHandler> msgHandlers) {
		for(MsgHandler msgHandler : msgHandlers)
			msgHandler.execute(request);
	}
	
	/**
	 * 选择谁来处理改消息，子类最好复写此方法，进行个性化处理
	 */
	protected List<MsgHandler> vote(Request request) {
		// With no configured handlers the empty field list itself is returned, and dispatch treats
		// that as nothing to do.
		if(msgHandlers.size() == 0)
			return msgHandlers;
		
		int msgNo = MsgUtil.getInt(request.getMsgHeader().get(MsgConstants.HEADER_MSG_NUM));
		if(log.isTraceEnabled())
			log.trace("dispatch msgNo: 0X" + Integer.toHexString(msgNo));
		
		// These are the shared handler objects grouped in start, not fresh instances.
		List<MsgHandler> handlers = dispatchMap.get(msgNo);
		
		if(handlers == null) {
			if(log.isTraceEnabled())
				log.trace("vote 0 handler for " + msgNo);
			// Fallback for numbers nobody registered: the first handler whose care accepts the
			// request is asked for newInstance, and the break limits the result to that one.
			// Example: for an unregistered number with handlers A (care false), B (care true) and
			// C (care true), the result is [B.newInstance()].
			handlers = new ArrayList<MsgHandler>();
			for (final MsgHandler msgHandler : msgHandlers){
				if (msgHandler.care(request)) {
					handlers.add(msgHandler.newInstance());
					break;
				}
			}
		}
		// May be an empty list when no handler cares, which dispatch logs and ignores.
		return handlers;
	}

	@Override
	public MsgDispatcher newInstance() {
		return this;
	}

	@Override
	public void setMsgHandlers(List<MsgHandler> msgHandlers) {
		this.msgHandlers = msgHandlers;
	}

	@Override
	public String getName() {
		return this.getClass().getName();
	}

	@Override
	public void start(ServiceParams params) {
		// With no handlers dispatchMap stays empty and no handler is started.
		if(msgHandlers.size() == 0) {
			log.info("msgHandler is empty, could not reponse.");
			return;
		}

		log.info("Starting register msgHandler to dispatcher ...");
		for(MsgHandler msgHandler : msgHandlers) {
			// Handlers sharing a number go into one list in configuration order. Example: H1 and
			// H2 both registering 0x10 give dispatchMap{0x10=[H1, H2]}, so execute calls H1 and
			// then H2.
			List<MsgHandler> _msgHandlers = dispatchMap.get(msgHandler.registerMsgNo());
			if(_msgHandlers == null) {
				_msgHandlers = new ArrayList<MsgHandler>();
				dispatchMap.put(msgHandler.registerMsgNo(), _msgHandlers);
			}
			
			_msgHandlers.add(msgHandler);
		}
		log.info("Starting register msgHandler to dispatcher succeeded.");
		
		// Handlers start only after every handler is in dispatchMap.
		for(MsgHandler msgHandler : msgHandlers) {
			if (!msgHandler.isInitBySpring()) {
				log.info("Starting load msgHandler: " + msgHandler.getName() + "...");
				msgHandler.start(params);
				log.info("Starting load msgHandler: " + msgHandler.getName() + " succeeded.");

			}
		}
	}

	@Override
	public void stop() {
		for(MsgHandler msgHandler : msgHandlers) {
			if (!msgHandler.isDestroyBySpring()) {
				log.info("Starting unload msgHandler: " + msgHandler.getName() + "...");
				msgHandler.stop();
				log.info("Starting unload msgHandler: " + msgHandler.getName() + " succeeded.");
			}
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
}
