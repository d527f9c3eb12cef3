/*
 * Keeps one message handler per message number and leaves turning raw bytes into a Request to
 * subclasses. register stores each handler under its registerMsgNo, and findMsgHandler and
 * findMsgHandlers read that same map. newInstance returns this object, so every caller shares one
 * handler map.
 */
package com.h3c.oasis.o2oserver.core.impl;

import com.h3c.oasis.o2oserver.core.MsgDecoder;
import com.h3c.oasis.o2oserver.core.MsgHandler;
import com.h3c.oasis.o2oserver.core.MsgHandlerFinder;
import com.h3c.oasis.o2oserver.core.Request;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 消息解码实现
 */
public abstract class DefaultMsgDecoder implements MsgDecoder,MsgHandlerFinder {
    
    protected Log log = LogFactory.getLog(this.getClass());
    
    /**
     * 保存所有注册感兴趣的消息处理类
     */
    protected Map<Integer, MsgHandler> decodeMap = new HashMap<Integer, MsgHandler>();
 
    @Override
    public MsgDecoder newInstance() {
        return this;
    }

    @Override
    public void register(MsgHandler msgHandler) {
    	// put returns the handler already stored under the same number, so the last registration
    	// wins and the one it replaces is only logged.
    	MsgHandler old = decodeMap.put(msgHandler.registerMsgNo(), msgHandler);
    	if(old != null) {
    		log.warn(old.getName() + " is replaced by " + msgHandler.getName());
    	}
    }

    @Override
    public MsgHandler findMsgHandler(int msgNo) {
        // A number with no registered handler gives null after a debug log, so callers must check
        // for null.
        MsgHandler msgHandler = decodeMap.get(msgNo);
        if (null == msgHandler) {
            log.debug("cannot find MsgHandler by msgNo, " + msgNo);
            return null;
        }
        return msgHandler;
    }
    
    public abstract Request decode(String fromAddr, int port, ByteBuffer byteBuffer);

    
    /**
     * 搜索所有的注册的消息处理器
     */
    public Collection<MsgHandler> findMsgHandlers() {
        // HashMap.values is a live view backed by decodeMap, so later registrations show up in the
        // returned collection.
        return decodeMap.values();
    }
}
