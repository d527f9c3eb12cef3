package com.h3c.oasis.o2oserver.core;

/**
 * 消息通知器，用于通知消息处理器当前的服务状态信息
 *
 */
public interface MsgNotifier extends Lifecycle{

    /**
     * 发送消息
     * 
     * @param response
     */
    public void notify(Response response);
    
    /**
     * 发送消息
     * @param response
     * @param port
     */
    public void notify(Response response, int port);
    
    /**
     * 创建发送器实例
     * @return
     */
    public MsgNotifier newInstance();
}
