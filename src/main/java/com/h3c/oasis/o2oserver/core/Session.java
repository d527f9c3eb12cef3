package com.h3c.oasis.o2oserver.core;

import java.io.Serializable;
import java.util.Iterator;

/**
 * 会话接口。
 *
 */
public interface Session extends Serializable {

    /**
     * 获取唯一的会话标识。
     * 
     * @return 会话id。
     */
    public long getId();

    /**
     * 获取会话创建的时间戳。
     * 
     * @return 会话生成的时间戳。
     */
    public long getCreationTime();

    /**
     * 获取会话最后一次被访问的时间戳。
     * 
     * @return 会话最后一次被访问的时间戳。
     */
    public long getLastAccessedTime();

    /**
     * 注销当前的会话，使Session立即失效。
     */
    public void invalidate();

    /**
     * 判断会话是否失效。
     * 
     * @return 返回该Session的生命状态，true：会话有效；false：会话失效。
     */
    public boolean isValid();

    /**
     * 根据给定的键从Session中获取属性。
     * 
     * @param key 属性名
     * @return 属性值
     */
    public Serializable getAttribute(String key);

    /**
     * 将给定的键与指定对象相关联。
     *
     * @param key 键值
     * @param value 属性值
     * @return 当前操作是否成功。
     */
    public boolean setAttribute(String key, Serializable value);

    /**
     * 将一个对象关联到会话中。
     * 
     * @param key 键值
     * @param value 属性值
     * @param description 属性描述
     * @return 添加是否成功。
     */
    public boolean setAttribute(String key, Serializable value, Serializable description);
    
    /**
     * 从会话中将给定键的属性删除。
     * 
     * @param key 属性名
     */
    public void removeAttribute(String key);

    /**
     * 返回该会话上的所有属性名。
     * 
     * @return Session会话关联的属性迭代器（Iterator），迭代返回String。
     */
    public Iterator<String> iterateNames();
    
    /**
     * 更新会话时间。
     */
    public void update();

}
