package com.h3c.oasis.o2oserver.core;

import java.nio.ByteBuffer;

/**
 * Turns raw bytes into a Request and looks up handlers by message number.
 */
public interface MsgDecoder {

    /**
     * 消息解码
     * @param ip 客户端ip
     * @param port 客户端port
     * @param data 消息数据
     * @return 解码后的请求
     */
    public Request decode(String ip, int port, ByteBuffer data);
    
    /**
     * 生成实例
     * 
     * @return
     */
    public MsgDecoder newInstance();
    
    /**
     * 注册消息处理器
     * 
     * @param msgHandler
     */
    public void register(MsgHandler msgHandler);
    
    /**
     * 根据消息编号查询消息处理器
     * 
     * @param msgNo
     * @return
     */
    public MsgHandler findMsgHandler(int msgNo);
}
