package com.h3c.oasis.o2oserver.core;

import java.nio.ByteBuffer;

/**
 * Receives raw message bytes along with the sender's address.
 */
public interface MsgCallback {
    
    /**
     * 回调
     * @param ip 客户端ip
     * @param port 客户端port
     * @param data 消息数据
     */
    public void callback(String ip, int port, ByteBuffer data);

}
