package com.h3c.oasis.o2oserver.core;

import com.h3c.oasis.o2oserver.util.StringManager;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * 
 * 消息异常
 *
 */
public class MsgException extends RuntimeException {
    
    /**
     * This exception is unchecked, so callers are not forced to catch it.
     */
    private static final long serialVersionUID = -1014885340147184589L;
    protected StringManager sm = null;
    private int errorCode;
    private Object[] args;
    
    /**
     * 初始化StringManager
     */
    protected void initStringManager() {
        // The message bundle is resolved from the runtime subclass, so each subclass can supply
        // its own error texts.
        sm = StringManager.getManager(this.getClass());
    }

    public MsgException(int errorCode) {
        super();
        initStringManager();
        this.errorCode = errorCode;
    }

    public MsgException(int errorCode, String message) {
        super(message);
        initStringManager();
        this.errorCode = errorCode;
    }

    public MsgException(int errorCode, Throwable cause) {
        super(cause);
        initStringManager();
        this.errorCode = errorCode;
    }

    public MsgException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        initStringManager();
        this.errorCode = errorCode;
    }
    /**
     * 带异常参数的构造函数
     * @param errorCode
     * @param args
     */
    public MsgException(int errorCode, Object[] args) {
        // Delegates so that sm is set up before the arguments are stored.
        this(errorCode);
        this.setArgs(args);
    }
    
    /**
     * get errCode
     * @return int
     */
    public int getErrorCode() {
        return errorCode;
    }
    
    /**
     * set args
     * @param args Object
     */
    public void setArgs(Object[] args) {
        this.args = args;
    }

    public String getErrorMsg() {
        return getErrorMsg(args);
    }

    /**
     * Message lookup goes from "errorCode.<code>" in this class's bundle, to the bundles of its
     * superclasses, and finally to a generic unknown-code text.
     */
    public String getErrorMsg(Object... args) {
        //拼装消息，没有参数，直接返回消息文本
        String code = "errorCode." + this.errorCode;
        String message = sm.getString(code);

        if (StringManager.isMissingValue(code, message)) {

            // There is no message corresponding to this exception
            // Use super class error message
            message = findSuperclassMessage(code);

            if (message == null) {
                // There is no such message in the superclass as well.
                return StringManager.getManager(MsgException.class).getString("errorCode.UNKNOW_C",
                        this.errorCode);
            }
        }
        
        //有参数的，将参数内插到错误信息中，返回
        if (ArrayUtils.isEmpty(args)) {
            return message; 
        }
        //字符串内插
        Object[] newArgs = null;
        // Numbers are turned into strings before formatting, so MessageFormat does not apply
        // locale grouping; for example 12345 stays "12345" rather than "12,345". This step
        // overwrites the caller's array.
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Number) {
                args[i] = String.valueOf(args[i]);
            }
        }

        try {
            // A pattern that MessageFormat rejects does not throw; instead the raw message is
            // returned with " arg[i]=value" appended for each argument.
            message = MessageFormat.format(message, args);
        } catch (IllegalArgumentException e) {
            StringBuilder builder = new StringBuilder();
            builder.append(message);
            for (int i = 0; i < args.length; i++) {
                builder.append(" arg[" + i + "]=" + args[i]);
            }
            message = builder.toString();
        }

        return message;
    }
    
    private String findSuperclassMessage(String code) {
        // There is no message corresponding to this exception. Use super class
        // error message if the class is a super class of current class, but
        // stop if not.
        Class<?> superClass = this.getClass().getSuperclass();
        String message = null;
        String p = "com.h3c.oasis.";
        // The walk stops at the first superclass outside this project's "com.h3c.oasis." prefix,
        // so bundles are searched only inside that package tree.
        while (superClass.getName().startsWith(p)) {
            StringManager superClassSm = StringManager.getManager(superClass);
            message = superClassSm.getString(code);
            if (!StringManager.isMissingValue(code, message)) {
                return message;
            }
            superClass = superClass.getSuperclass();
        }
        return null;
    }
    
    private Map<String, Object> additionalInfo;
    /**
     * 设置异常附加信息，可通过getAdditionalInfo获取
     * @param id 附加信息标识
     * @param data 附加信息内容
     */
    public void setAdditionalInfo(String id, Object data) {
        
        // The map is created lazily, so an exception that never gets extra info carries no map;
        // reads return null in that case.
        if (this.additionalInfo == null) {
            this.additionalInfo = new HashMap<String, Object>();
        }
        
        this.additionalInfo.put(id, data);
    }
    
    /**
     * 获取附加信息，该方法和setAdditionalInfo成对提供
     * @param id 信息标识
     * @return data 附加信息内容
     */
    public Object getAdditionalInfo(String id) {
        
        if (this.additionalInfo == null) {
            return null;
        }
        
        return this.additionalInfo.get(id);
    }

    /**
     * @see java.lang.Throwable#toString()
     * @return String
     */
    @Override
    public String toString() {
        // toString calls getErrorMsg, so it depends on the bundle lookup above.
        return super.toString() + "[" + this.errorCode + "] " + this.getErrorMsg();
    }
}
