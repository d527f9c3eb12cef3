package com.h3c.oasis.o2oserver.core;

/**
 * 生命周期
 *
 */
public interface Lifecycle {

    /**
     * 获取组件名称
     * @return 组件名称
     */
    public String getName();

    /**
     * 启动
     * @param serviceParams
     */
    public void start(ServiceParams serviceParams);

    /**
     * 停止
     */
    public void stop();
    
    /**
     * 这个组件是否由spring容器初始化
     * @return true 由spring容器初始化
     */
    public boolean isInitBySpring();
    
    /**
     * 这个组件是否由spring容器销毁
     * @return true 由spring容器销毁
     */
    public boolean isDestroyBySpring();
}
