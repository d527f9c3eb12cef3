package com.h3c.oasis.o2oserver.core;

/**
 * registerEncoder and registerSocket must be called before sendMsg can produce and write bytes.
 */
public interface MsgSender extends Lifecycle {

    /**
     * 注册编码器
     * @param msgEncoder
     */
    public void registerEncoder(MsgEncoder msgEncoder);
    
    /**
     * 注册服务关联socket
     * @param socket
     */
    public void registerSocket(Object socket);

    /**
     * 发送消息
     * @param msg
     */
    public void sendMsg(Response msg);
    
    /**
     * 生产sender实例
     * @return
     */
    public MsgSender newInstance();
}
