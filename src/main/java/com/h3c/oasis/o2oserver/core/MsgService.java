package com.h3c.oasis.o2oserver.core;

import java.util.List;

/**
 * 消息服务
 *
 */
public interface MsgService extends Lifecycle {
    
    /**
     * 获得服务连接器
     * @return
     */
    public Connector getConnector();
    
    /**
     * 获得消息处理器
     * @return
     */
    public List<MsgHandler> getMsgHandlers();
    
    /**
     * 获得消息前处理器
     * @return
     */
    public List<PreFilter> getPreFilters();
    
    /**
     * 获得消息后处理器
     * @return
     */
    public List<PostFilter> getPostFilters();
    
    /**
     * 获得消息解码器
     * @return
     */
    public MsgDecoder getDecoder();
    
    /**
     * 获得消息编码器
     * @return
     */
    public MsgEncoder getEncoder();
    
    /**
     * 获得消息调度器
     * @return
     */
    public MsgDispatcher getDispatcher();
    
    /**
     * 获得消息发送器
     * @return
     */
    public MsgSender getSender();
    
    /**
     * 获得服务参数
     * @return
     */
    public ServiceParams getServiceParams();

}
