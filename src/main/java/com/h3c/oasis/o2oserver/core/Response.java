package com.h3c.oasis.o2oserver.core;

import java.net.SocketAddress;
import java.util.Map;

/**
 * 封装响应消息
 *
 */
public interface Response {

    /**
     * 获取消息头
     * @return
     */
    public Map<String, String> getMsgHeader();
    
    /**
     * 获得用户数据
     * @return
     */
    public Map<String, Object> getUserData();
    
    /**
     * 复制消息
     * @return
     */
    public Response duplicate();
    
    /**
     * 生成目标地址
     * @return
     */
    public SocketAddress createTarget();
    
    /**
     * 获得该消息关联的会话对象
     * @return
     */
    public Session getSession();
    
    /**
     * 消息是否压缩
     * @return
     */
    public boolean isCompressed();
    
    /**
     * 消息是否加密
     * @return
     */
    public boolean isEncrypted();
    
    /**
     * 设置压缩
     */
    public void enableCompress();
    
    /**
     * 设置加密
     */
    public void enableEncrypt();
}
