package com.h3c.oasis.o2oserver.core;

/**
 * 消息后处理器
 *
 */
public interface PostFilter extends Lifecycle {

    /**
     * 生成实例
     * @return
     */
    public PostFilter newInstance();
    
    /**
     * 消息过滤器
     * 
     * @param data
     * @return
     */
    public boolean doFilter(Request data);
    
    /**
     * 获取执行优先级
     * 
     * @return
     */
    public int getPriority();
    
    /**
     * 这个组件是否由spring容器初始化
     * @return true 由spring容器初始化
     */
    @Override
    public boolean isInitBySpring();

    /**
     * 这个组件是否由spring容器销毁
     * @return true 由spring容器销毁
     */
    @Override
    public boolean isDestroyBySpring();

}
