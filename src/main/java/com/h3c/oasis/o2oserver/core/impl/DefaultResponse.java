/*
 * Outgoing message built from a request's header and a user-data map. createTarget picks the
 * destination: destination ip and port in user data override the header's source ip and port, and
 * any failure gives null. enableCompress and enableEncrypt store 1 in user data, and isCompressed
 * and isEncrypted read that back as "1". Session lookup follows the same user-data-first rule as
 * DefaultRequest.
 */
package com.h3c.oasis.o2oserver.core.impl;

import com.h3c.oasis.o2oserver.core.MsgConstants;
import com.h3c.oasis.o2oserver.core.Response;
import com.h3c.oasis.o2oserver.core.Session;
import com.h3c.oasis.o2oserver.core.session.SessionManager;
import com.h3c.oasis.o2oserver.core.util.MsgUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 消息响应的实现
 */
public class DefaultResponse implements Response {
    private Log log = LogFactory.getLog(this.getClass());
    
    /**
     * 消息头列表
     */
    private Map<String, String> msgHeader;
    
    /**
     * 消息数据
     */
    private Map<String, Object> userData;
    
    public DefaultResponse(Map<String, String> msgHeader) {
        this.msgHeader = Collections.unmodifiableMap(msgHeader);
        this.userData = new HashMap<String, Object>();
    }
    
    public DefaultResponse(Map<String, String> msgHeader, Map<String, Object> userData) {
        this.msgHeader = Collections.unmodifiableMap(msgHeader);
        // A null user-data map is replaced by an empty one, so the getters and createTarget never
        // see null.
        this.userData = userData == null ? new HashMap<String, Object>() : userData;
    }

    @Override
    public Map<String, String> getMsgHeader() {
        return msgHeader;
    }
    
    @Override
    public Map<String, Object> getUserData() {
        return this.userData;
    }

    @Override
    public Response duplicate() {
        // The copy shares both maps with this response.
        return new DefaultResponse(msgHeader, userData);
    }

    @Override
    public String toString() {
        // Reflection prints every field, including the logger.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public SocketAddress createTarget() {
    	SocketAddress target = null;
        try {
            // The value is cast to String, so a non-String value throws ClassCastException, which
            // is caught and gives a null target.
            String targetIp = (String) userData.get(MsgConstants.HEADER_DEST_IP);
            // isBlank covers null, empty and whitespace. Example: a destination ip of " " falls
            // back to the header's source ip.
            if(StringUtils.isBlank(targetIp))
                targetIp = msgHeader.get(MsgConstants.HEADER_SRC_IP);
            
            String targetPort = (String) userData.get(MsgConstants.HEADER_DEST_PORT);
            if(StringUtils.isBlank(targetPort))
                targetPort = msgHeader.get(MsgConstants.HEADER_SRC_PORT);
            
            // Example: "8080" parses to 8080. A null or non-numeric port throws
            // NumberFormatException, which is caught and leaves target null.
            int port = Integer.parseInt(targetPort);
            // A null host or a port outside 0 to 65535 throws IllegalArgumentException, which is
            // also caught.
            target = new InetSocketAddress(targetIp, port);
        }catch(Exception e) {
            log.warn(null, e);
        }
        return target;
    }

    @Override
    public Session getSession() {
        try {
            Long sessionid = getSessionId();
            if (sessionid == null || sessionid < 0)
                return null;

            // A missing session is logged with only its id and gives null.
            Session session = SessionManager.getInstance().get(sessionid);
            if (null == session) {
                log.warn("cannot find session by sessionid, " + sessionid);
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

    public Long getSessionId() {
        // A missing entry becomes "null" and falls through to the header id, as in DefaultRequest.
        String sessionId = String.valueOf(getUserData().get(MsgConstants.HEADER_SESSION_ID));
        if(!"null".equalsIgnoreCase(sessionId))
            return MsgUtil.getLong(sessionId);
        
        String sessionId2 = getMsgHeader().get(MsgConstants.HEADER_SESSION_ID);
        if(sessionId2 == null)
            return null;
        return MsgUtil.getLong(sessionId2);
    }

    @Override
    public boolean isCompressed() {
        // enableCompress stores Integer 1, which String.valueOf turns into "1". A String "1" also
        // matches, and the header is never consulted.
        return "1".equals(String.valueOf(getUserData().get(MsgConstants.HEADER_COMPRESS)));
    }

    @Override
    public boolean isEncrypted() {
        return "1".equals(String.valueOf(getUserData().get(MsgConstants.HEADER_ENCRYPT)));
    }

    @Override
    public void enableCompress() {
        // The flag lives in user data, not in the read-only header.
        getUserData().put(MsgConstants.HEADER_COMPRESS, 1);
    }

    @Override
    public void enableEncrypt() {
        getUserData().put(MsgConstants.HEADER_ENCRYPT, 1);
    }
}
