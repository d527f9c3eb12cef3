package com.h3c.oasis.o2oserver.core;

import java.io.Serializable;
import java.util.Map;

/**
 * 请求
 *
 */
public interface Request extends Serializable{

    /**
     * 获得消息头信息
     * 
     * @return
     */
    public Map<String, String> getMsgHeader();
    
    /**
     * 获得消息体
     * 
     * @return
     */
    public Map<String, Object> getUserData();
    
    /**
     * 复制消息
     * 
     * @return
     */
    public Request duplicate();
    
    /**
     * 生成应答消息
     * 
     * @return
     */
    public Response createResponse();

    /**
    * 获得该消息关联的会话对象
    * @return
    */
   public Session getSession();
    
    /**
     * 获得代理地址信息
     * @return
     */
    public String getProxyIp();
    
    /**
     * 获得代理端口信息
     * @return
     */
    public String getProxyPort();

    /**
     * 获得客户端地址
     * @return
     */
    public String getClientIp();
    
    
    /**
     * 获得客户端端口
     * @return
     */
    public String getClientPort();
    
    /**
     * 获得会话ID
     * @return
     */
    public Long getSessionId();
    
    /**
     * 消息关联处理器的编号
     * @return
     */
    public Integer getMsgNo();
    
    /**
     * 远程消息中设置的用户信息
     * @return
     */
    public Object getUserDataBody();
    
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
    
    
}
