package com.h3c.oasis.o2oserver.core;

import java.nio.ByteBuffer;

/**
 * 消息前处理器
 *
 */
public interface PreFilter extends Lifecycle {
    
    /**
     * 创建实例
     * @return
     */
    public PreFilter newInstance();

    /**
     * 消息过滤器
     * 
     * @param ip
     * @param port
     * @param data
     * @return
     */
    public boolean doFilter(String ip, int port, ByteBuffer data);
    
    /**
     * 获取执行优先级
     * 
     * @return
     */
    public int getPriority();
}
