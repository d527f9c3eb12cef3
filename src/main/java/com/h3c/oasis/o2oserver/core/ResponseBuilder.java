/*
 * Builds the maps and Response objects sent back through the messaging core. Header maps are keyed
 * by MsgConstants.HEADER_* with every value turned into a String. User-data maps are keyed by
 * MsgConstants.USER_* or copied from the caller. The usual order is createHeader or
 * createProxyHeader, then createUserData, then createResponse with both results. Each builder call
 * returns a new HashMap, so the caller may change it freely.
 */
package com.h3c.oasis.o2oserver.core;

import com.h3c.oasis.o2oserver.core.impl.DefaultResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Has only static methods and keeps no state, so calls from several threads don't interact.
 */
public class ResponseBuilder {

    /**
     * 构建消息头
     * @param encrypt
     * @param compress
     * @param clientIp
     * @param clientPort
     * @param msgNo
     */
    public static Map<String, String> createHeader(
             boolean isIpv4, int msgHeaderLength, int isTcp, int dataType, int encrypt, int compress, int partSum, int partNum, 
             String clientIp, int clientPort, long msgNo, long sessionId) {
        // Each numeric or boolean argument is stored as its String.valueOf text; for example,
        // isIpv4 true gives "true" and partSum 3 gives "3". clientIp is stored exactly as given,
        // including null.
        Map<String, String> result = new HashMap<String, String>();
        
        result.put(MsgConstants.HEADER_IP_TYPE, String.valueOf(isIpv4));
        result.put(MsgConstants.HEADER_HEADER_LENGTH, String.valueOf(msgHeaderLength));
        result.put(MsgConstants.HEADER_MSG_TCP, String.valueOf(isTcp));
        // HEADER_MSG_DATA_TYPE has the same text as MsgConstants.HEADER_DATA_TYPE, so either
        // constant reads this entry.
        result.put(MsgConstants.HEADER_MSG_DATA_TYPE, String.valueOf(dataType));
        result.put(MsgConstants.HEADER_ENCRYPT, String.valueOf(encrypt));
        result.put(MsgConstants.HEADER_COMPRESS, String.valueOf(compress));
        result.put(MsgConstants.HEADER_PART_SUM, String.valueOf(partSum));
        result.put(MsgConstants.HEADER_PART_NUM, String.valueOf(partNum));
        result.put(MsgConstants.HEADER_CLIENT_IP, clientIp);
        result.put(MsgConstants.HEADER_CLIENT_PORT, String.valueOf(clientPort));
        // The msgNo argument is stored under HEADER_MSG_ID, not HEADER_MSG_NUM.
        result.put(MsgConstants.HEADER_MSG_ID, String.valueOf(msgNo));
        result.put(MsgConstants.HEADER_SESSION_ID, String.valueOf(sessionId));
        
        return result;
        
    }
    
    /**
     * 构建消息头
     * @param encrypt
     * @param compress
     * @param clientIp
     * @param clientPort
     * @param msgNo
     */
    public static Map<String, String> createHeader(boolean isIpv4, int encrypt, int compress, 
            String clientIp, int clientPort, long msgNo, long sessionId) {
        // This short form of the header above fixes the tcp flag, data type, part sum and part
        // number at "0", and it writes no HEADER_HEADER_LENGTH entry.
        Map<String, String> result = new HashMap<String, String>();
        
        result.put(MsgConstants.HEADER_IP_TYPE, String.valueOf(isIpv4));
        result.put(MsgConstants.HEADER_MSG_TCP, String.valueOf(0));
        result.put(MsgConstants.HEADER_MSG_DATA_TYPE, String.valueOf(0));
        result.put(MsgConstants.HEADER_ENCRYPT, String.valueOf(encrypt));
        result.put(MsgConstants.HEADER_COMPRESS, String.valueOf(compress));
        result.put(MsgConstants.HEADER_PART_SUM, String.valueOf(0));
        result.put(MsgConstants.HEADER_PART_NUM, String.valueOf(0));
        result.put(MsgConstants.HEADER_CLIENT_IP, clientIp);
        result.put(MsgConstants.HEADER_CLIENT_PORT, String.valueOf(clientPort));
        result.put(MsgConstants.HEADER_MSG_ID, String.valueOf(msgNo));
        result.put(MsgConstants.HEADER_SESSION_ID, String.valueOf(sessionId));
        
        return result;
        
    }
    
    /**
     * 构建代理header
     * @param msgNo
     * @param compress
     * @return
     */
    public static Map<String, String> createProxyHeader(int msgNo, boolean compress) {
        // Proxy headers carry fixed values: IPv4 "true", no tcp, no encryption, no split, an empty
        // client ip with port "0", and msg id "0". No session id or data type entry is added.
        Map<String, String> result = new HashMap<String, String>();
        
        result.put(MsgConstants.HEADER_IP_TYPE, String.valueOf(true));
        result.put(MsgConstants.HEADER_MSG_TCP, "0");
        result.put(MsgConstants.HEADER_ENCRYPT, "0");
        // compress true gives "1" and false gives "0".
        result.put(MsgConstants.HEADER_COMPRESS, compress ? "1" : "0");
        result.put(MsgConstants.HEADER_PART_SUM, "0");
        result.put(MsgConstants.HEADER_PART_NUM, "0");
        result.put(MsgConstants.HEADER_CLIENT_IP, "");
        result.put(MsgConstants.HEADER_CLIENT_PORT, "0");
        result.put(MsgConstants.HEADER_MSG_ID, "0");
        // Unlike in createHeader, msgNo goes under HEADER_MSG_NUM here.
        result.put(MsgConstants.HEADER_MSG_NUM, String.valueOf(msgNo));
        
        return result;        
    }
    
    /**
     * 构建消息体
     * @param data
     * @return
     */
    public static Map<String, Object> createUserData(String data) {
        Map<String, Object> result = new HashMap<String, Object>();
        // The string is the whole body and is stored under USER_RESP.
        result.put(MsgConstants.USER_RESP, data);
        return result;
    }
    
    /**
     * 构建消息体
     * @param data key:value
     * @return
     */
    public static Map<String, Object> createUserData(Map<String, Object> data) {
        // This is a shallow copy: the value objects are shared with data, but later puts on either
        // map don't reach the other. A null data throws NullPointerException from the HashMap
        // constructor.
        Map<String, Object> result = new HashMap<String, Object>(data);
        return result;
    }
    
    /**
     * 构建应答消息
     * @param msgHeader
     * @param userData
     * @return
     */
    public static Response createResponse(Map<String, String> msgHeader, Map<String, Object> userData) {
        // A Response without a header is rejected with IllegalArgumentException.
        if (msgHeader == null || msgHeader.isEmpty()) {
            throw new IllegalArgumentException("headers is null or empty.");
        }
        DefaultResponse resp;
        // Null and empty user data both use the header-only constructor.
        if (userData == null || userData.isEmpty()) {
            resp = new DefaultResponse(msgHeader);
        } else {
            resp = new DefaultResponse(msgHeader, userData);
        }
        return resp;
    }
}
