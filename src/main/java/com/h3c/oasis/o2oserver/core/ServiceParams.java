/*
 * Holds a service's string configuration in two layers: initial parameters from setInitParams and
 * runtime parameters from put. getInt, getString and getBoolean check the runtime map first and
 * fall back to the initial map, so put overrides a configured value. getParams exposes only the
 * initial layer, as a read-only view.
 */
package com.h3c.oasis.o2oserver.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceParams {

    private Log log = LogFactory.getLog(ServiceParams.class);

    /*
     * 初始参数
     */
    private Map<String, String> initParams;

    /*
     * runtimeParams 是运行时创建的服务级参数
     */
    private Map<String, String> runtimeParams;
    
    /*
     * 初始参数只读视图
     */
    private volatile Map<String, String> paramsView;
    
    {
        // Both maps start empty, so lookups made before setInitParams fall through to null.
        initParams = new HashMap<String, String>();
        runtimeParams = new HashMap<String, String>();
    }

    public Map<String, String> getParams() {
        // The view is created lazily with double-checked locking on the volatile field. It wraps
        // whatever map initParams holds at the first call, so a later setInitParams is not seen
        // through getParams.
        if (paramsView == null) {
            synchronized (this) {
                if (paramsView == null) {
                    paramsView = Collections.unmodifiableMap(initParams);
                }
            }
        }
        
        return paramsView;
    }
    
    /**
     * 获得配置的int值
     * @param key
     * @return null表示参数不存在
     */
    public Integer getInt(String key) {
        String ret = runtimeParams.get(key);
        if (ret == null) {
            ret = initParams.get(key);
        }
        if (ret == null) {
            return null;
        }
        
        try {
            // "12" gives 12. "abc" or "" logs a warning and gives null, the same result as a
            // missing key.
            return Integer.parseInt(ret);
        } catch (Exception ex) {
            log.warn(null, ex);
            return null;
        }
    }
    
    /**
     * 获得配置的string值
     * @param key
     * @return
     */
    public String getString(String key) {
        String ret = runtimeParams.get(key);
        if (ret == null) {
            ret = initParams.get(key);
        }
        return ret;
    }
    
    public boolean getBoolean(String key) {
        String ret = runtimeParams.get(key);
        if (ret == null) {
            ret = initParams.get(key);
        }
        // A missing key gives false, and only "true" in any letter case gives true.
        return Boolean.valueOf(ret);
    }
    
    /**
     * 设置运行时参数值
     * @param key
     * @param value
     */
    public void put(String key, String value) {
        runtimeParams.put(key, value);
    }
    
    public void setInitParams(Map<String, String> map) {
        // The map is kept by reference, so later changes the caller makes to it show up in
        // lookups.
        this.initParams = map;
    }
}
