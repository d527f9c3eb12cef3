package com.h3c.oasis.o2oserver.core;

/**
 * regeister binds this callback to a service, and callback receives objects that are already
 * decoded.
 */
public interface MsgObjCallback extends MsgCallback {

    public void regeister(MsgService msgService);
    
    /**
     * 回调
     * @param ip 客户端ip
     * @param port 客户端port
     * @param data 消息数据
     */
    public void callback(String ip, int port, Object data);
}
