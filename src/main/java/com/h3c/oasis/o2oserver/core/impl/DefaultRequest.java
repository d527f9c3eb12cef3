/*
 * Holds an incoming message as a read-only header map plus a mutable user-data map, and reads
 * addresses, session, message number and flags from them. Session lookups use the id from user
 * data first and the header second, then ask SessionManager for the session. createResponse copies
 * the user data into a new map, so changes to the response's user data leave the request's
 * untouched, while duplicate shares both maps.
 */
package com.h3c.oasis.o2oserver.core.impl;

import com.h3c.oasis.o2oserver.core.MsgConstants;
import com.h3c.oasis.o2oserver.core.Request;
import com.h3c.oasis.o2oserver.core.Response;
import com.h3c.oasis.o2oserver.core.Session;
import com.h3c.oasis.o2oserver.core.session.SessionManager;
import com.h3c.oasis.o2oserver.core.util.MsgUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 请求消息
 */
public class DefaultRequest implements Request {
    
    private Log log = LogFactory.getLog(DefaultRequest.class);
    
    private static final long serialVersionUID = -8299419286187677675L;

    /**
     * 消息头列表
     */
    private Map<String, String> msgHeader;
    
    /**
     * 消息数据
     */
    private Map<String, Object> userData;
    
    public DefaultRequest(Map<String, String> msgHeader) {
        // The caller's map is wrapped as a read-only view rather than copied, so users of
        // getMsgHeader cannot change it, but the holder of the original still can.
        this.msgHeader = Collections.unmodifiableMap(msgHeader);
        this.userData = new HashMap<String, Object>();
    }
    
    public DefaultRequest(Map<String, String> msgHeader, Map<String, Object> userData) {
        this.msgHeader = Collections.unmodifiableMap(msgHeader);
        // The given map is used as is, so the caller and this request share it.
        this.userData = userData;
    }
    
    @Override
    public Map<String, String> getMsgHeader() {
        return msgHeader;
    }

    @Override
    public Map<String, Object> getUserData() {
        return userData;
    }

    @Override
    public Request duplicate() {
        // The copy shares both maps with this request, so user-data changes through either are
        // seen by both.
        return new DefaultRequest(msgHeader, userData);
    }

    @Override
    public Response createResponse() {
        Map<String, Object> u = new HashMap<String, Object>();
        // This is a shallow copy: the entries are new, but their values are the same objects.
        for(Map.Entry<String, Object> entry : userData.entrySet())
            u.put(entry.getKey(), entry.getValue());
        
        return new DefaultResponse(this.msgHeader, u);
    }

    @Override
    public Session getSession() {
        try {
            Long sessionid = getSessionId();
            // Negative or missing ids count as no session.
            if (sessionid == null || sessionid < 0)
                return null;

            Session session = SessionManager.getInstance().get(sessionid);
            if (null == session) {
                // Example: message number 42 is logged as "0X2a". If the header has no message
                // number, the null Integer fails on unboxing here and the catch below returns
                // null.
                log.warn(String.format("cannot find session %s%s,%s:%s, %s", 
                            "0X", Integer.toHexString(this.getMsgNo()), this.getClientIp(), this.getProxyPort(), this.getSessionId()));
                return null;
            }

            if (log.isTraceEnabled())
                log.trace("sessionid = " + sessionid + ", " + session);
            
            return session;
        } catch (Exception e) {
            log.warn(null, e);
            return null;
        }
    }

    @Override
    public String getProxyIp() {
        return getMsgHeader().get(MsgConstants.HEADER_SRC_IP);
    }

    @Override
    public String getProxyPort() {
        return getMsgHeader().get(MsgConstants.HEADER_SRC_PORT);
    }

    @Override
    public String getClientIp() {
        return getMsgHeader().get(MsgConstants.HEADER_CLIENT_IP);
    }

    @Override
    public String getClientPort() {
        return getMsgHeader().get(MsgConstants.HEADER_CLIENT_PORT);
    }

    @Override
    public Long getSessionId() {
        // String.valueOf turns a missing entry into "null", so that case falls through to the
        // header. Example: user data 42L gives "42" and is parsed, while an absent key checks the
        // header instead.
        String sessionId = String.valueOf(getUserData().get(MsgConstants.HEADER_SESSION_ID));
        if(!"null".equalsIgnoreCase(sessionId))
            return MsgUtil.getLong(sessionId);
        
        // The header id is used only when user data has none.
        String sessionId2 = getMsgHeader().get(MsgConstants.HEADER_SESSION_ID);
        if(sessionId2 == null)
            return null;
        return MsgUtil.getLong(sessionId2);
    }

    @Override
    public Integer getMsgNo() {
        String msgNo = getMsgHeader().get(MsgConstants.HEADER_MSG_NUM);
        if(null == msgNo)
            return null;
        return MsgUtil.getInt(msgNo);
    }
    
    @Override
    public Object getUserDataBody() {
        return getUserData().get(MsgConstants.USER_DATA);
    }

    @Override
    public boolean isCompressed() {
        // Boolean.valueOf is true only for "true" in any case, so a missing header or "1" gives
        // false. DefaultResponse instead checks for "1" in user data.
        return Boolean.valueOf(getMsgHeader().get(MsgConstants.HEADER_COMPRESS));
    }

    @Override
    public boolean isEncrypted() {
        return Boolean.valueOf(getMsgHeader().get(MsgConstants.HEADER_ENCRYPT));
    }

    @Override
    public String toString() {
        // Full maps are printed only at trace level. Otherwise only the user-data body is printed,
        // which is "null" when absent.
        if(log.isTraceEnabled())
            return "DefaultRequest [header=" + msgHeader + ", userData=" + userData + "]";
        
        return String.valueOf(userData.get(MsgConstants.USER_DATA));
    }
}
