/*
 * Application-wide context exposing a development flag, a home directory and named Serializable
 * attributes that can be read, set, removed and iterated.
 */
package com.h3c.oasis.o2oserver.core;

import java.io.Serializable;
import java.util.Iterator;

public interface Application {
    /** 开发模式 **/
    boolean isDeveloepment();
    /** 中间件的主目录 **/
    String getImcHome();

    /** 获取应用的共享参数 **/
    Serializable getAttribute(String name);
    
    /** 设置应用的共享参数 **/
    void setAttribute(String name, Serializable value);
    
    /** 移除应用的共享参数 **/
    void removeAttribute(String name);
    
    /** 遍历共享参数的名字 **/
    Iterator<String> iterateNames();
}
