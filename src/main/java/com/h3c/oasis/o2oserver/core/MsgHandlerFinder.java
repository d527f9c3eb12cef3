package com.h3c.oasis.o2oserver.core;

import java.util.Collection;

/**
 * 消息处理器查找器，根据当前系统中的消息编号查找消息处理器
 *
 */
public interface MsgHandlerFinder {

    /**
     * 返回消息处理器集合
     * 
     * @return
     */
    public Collection<MsgHandler> findMsgHandlers();
    

    /**
     * 根据消息编号获得消息处理器
     * 
     * @param msgNo
     * @return
     */
    public MsgHandler findMsgHandler(int msgNo);
}
