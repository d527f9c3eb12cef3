package com.h3c.oasis.o2oserver.core;

/**
 * 消息处理器
 *
 */
public interface MsgHandler extends Lifecycle {

    /**
     * 执行
     * 
     * @param msg
     */
    public void execute(Request msg);
    
    /**
     * 生成handler实例
     * @return
     */
    public MsgHandler newInstance();
    
    /**
     * 是否关注指定消息的处理
     * 
     * @param msg
     * @return
     */
    public boolean care(Request msg);
    
    /**
     * 支持的消息编号
     * 
     * @return
     */
    public int registerMsgNo();
    
    /**
     * 解析JSON消息中的userData
     * @param userDataJson
     * @return
     */
    public Object decodeUserData(String userDataJson);
    
    /**
     * 解析二进制的其他消息中的userData
     * @param userDatabyte
     * @param userDataLen
     * @return
     */
    public Object decodeUserData(byte[] userDatabyte, int userDataLen);
    
}
