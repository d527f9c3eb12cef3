/*
 * A runtime exception that carries a numeric error code and resolves its text on demand from
 * localized message bundles. Each instance gets a StringManager for its concrete class.
 * getErrorMsg looks up "errorCode.<code>" there, then in superclasses within the project's
 * packages, then falls back to a generic unknown-code message, and finally fills in the stored or
 * given arguments. Callers that catch the exception can read extra key/value data attached to it.
 */
package com.h3c.oasis.o2oserver.common;

import com.h3c.oasis.o2oserver.util.StringManager;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

public class ApplicationException extends RuntimeException {

    private static final long serialVersionUID = -8086509864832463419L;

    protected StringManager sm = null;

    private int errorCode;

    private Object[] args;

    private Map<String, Object> additionalInfo;

    /**
     * Uses the runtime class, so a subclass's own bundle is searched first; subclasses may
     * override this to pick another manager.
     */
    protected void initStringManager() {
        this.sm = StringManager.getManager(this.getClass());
    }

    public ApplicationException(int errorCode) {
        initStringManager();
        this.errorCode = errorCode;
    }

    public ApplicationException(int errorCode, String message) {
        super(message);
        initStringManager();
        this.errorCode = errorCode;
    }

    public ApplicationException(int errorCode, Throwable cause) {
        super(cause);
        initStringManager();
        this.errorCode = errorCode;
    }

    public ApplicationException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        initStringManager();
        this.errorCode = errorCode;
    }

    /**
     * 传递异常的参数
     */
    public ApplicationException(int errorCode, Object[] args) {
        this(errorCode);
        this.setArgs(args);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * 传递异常的参数
     */
    public void setArgs(Object[] args) {
        this.args = args;
    }

    /**
     * @see #getErrorMsg(Object[])
     */
    public String getErrorMsg() {
        return getErrorMsg(this.args);
    }

    /**
     * 获取错误编号对应的异常描述信息， 参数将被填缝到正确位置
     * <p>
     * 如果当前异常的国际化信息没有配置，会顺着超类一路往上查找，直到找的可用的信息
     */
    public String getErrorMsg(Object... params) {
        // For example, error code 1001 gives the key errorCode.1001.
        String key = "errorCode." + errorCode;
        String msg = sm.getString(key);
        if (StringManager.isMissingValue(key, msg)) {
            // 配置查找，往上顺延找msg
            msg = findSuperclassMessage(key);
            // When no class in the chain has the key, it returns the unknown-code text from
            // ApplicationException's own bundle, with the code passed as its argument; the other
            // parameters are not applied.
            if (msg == null) {

                // 子错误码的msg，找不到的时候，使用父的UNKNOW_C

                return StringManager.getManager(ApplicationException.class)
                        .getString("errorCode.UNKNOW_C", errorCode);
            }
        }
        if (ArrayUtils.isEmpty(params)) {
            return msg;
        }

        String result = null;

        // Numbers are turned into strings so MessageFormat prints them as plain digits: 12345
        // stays 12345 instead of being grouped as 12,345 by the default number format. This
        // overwrites entries of the caller's array.
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof Number) {
                params[i] = String.valueOf(params[i]);
            }
        }

        try {
            result = MessageFormat.format(msg, params);

        } catch (IllegalArgumentException e) {
            // A malformed pattern makes MessageFormat throw. The raw text is then returned with
            // each argument appended, e.g. "Bad {x" with ["a"] gives "Bad {x arg[0]=a".
            StringBuilder buf = new StringBuilder();
            buf.append(msg);
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    buf.append(" arg[" + i + "]=" + params[i]);
                }
            }
            result = buf.toString();
        }

        return result;
    }

    /**
     * 一路往父类查找错误码对应的国际化描述
     */
    private String findSuperclassMessage(String key) {
        // The walk starts at the direct superclass, since the own class was already tried, and
        // stops at the first class outside this project's "com.h3c.oasis." package prefix.
        Class<?> superClass = this.getClass()
                .getSuperclass();
        while (superClass.getName().startsWith("com.h3c.oasis.")) {
            String msg = StringManager.getManager(superClass).getString(key);
            if (StringManager.isMissingValue(key, msg)) {
                superClass = superClass.getSuperclass();
                continue;
            }
            return msg;
        }
        return null;
    }

    /**
     * 设置错误异常的附加消息，方便某些业务场景读取使用
     */
    public void setAdditionalInfo(String key, Object value) {
        // The map is created on first use, so getAdditionalInfo returns null both for an unset key
        // and when nothing was ever attached.
        if (additionalInfo == null) {
            additionalInfo = new HashMap<String, Object>();
        }
        additionalInfo.put(key, value);
    }

    /**
     * 获取错误异常的附加消息
     */
    public Object getAdditionalInfo(String key) {
        if (additionalInfo == null) {
            return null;
        }
        return additionalInfo.get(key);
    }

    @Override
    public String toString() {
        return super.toString() + "[" + errorCode + "] " + getErrorMsg();
    }
}
