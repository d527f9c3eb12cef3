package com.h3c.oasis.o2oserver.core;

import java.util.List;

/**
 * Routes decoded requests to the handler list set through setMsgHandlers.
 */
public interface MsgDispatcher extends Lifecycle {

    /**
     * 消息分发
     * 
     * @param request
     */
    public void dispatch(Request request);

    /**
     * 生成调度器实例
     * @return
     */
    public MsgDispatcher newInstance();

    /**
     * 设置消息处理器
     * @param msgHandlers
     */
    public void setMsgHandlers(List<MsgHandler> msgHandlers);
    
}
