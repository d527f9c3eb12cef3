/*
 * Collects the string keys and fixed numbers shared by the messaging code. Keys starting with
 * "header:" name entries in the Map<String, String> message headers that ResponseBuilder fills.
 * Keys starting with "user:" name entries in the user-data maps. The numeric constants give the
 * default algorithm ids, the server id markers 0 and 255, and the default message number 0.
 * HEADER_DATA_TYPE and HEADER_MSG_DATA_TYPE hold the same text "header:data:type", so they address
 * one header entry. UDP_MAX_BUFFER_SIZE works out to 65536 - 1 - 28 = 65507, which is 66 above
 * UDP_MAX_SEND_SIZE.
 */
package com.h3c.oasis.o2oserver.core;

/**
 * Holds only static final literals, which are compile-time constants. Code that uses them inlines
 * the values, so it must be recompiled when one of them changes.
 */
public final class MsgConstants {

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private MsgConstants() {

    }

    /**
     * 数据编码格式
     */
    public static final String ENCODING = "UTF-8";

    /**
     * udp最大缓存大小
     */
    public static final int UDP_MAX_BUFFER_SIZE = 1024 * 64 - 1 - 28;

    /**
     * udp最大发送数据大小
     */
    public static final int UDP_MAX_SEND_SIZE = 65441;

    /**
     * 默认加密算法表示
     */
    public static final int DEF_ENCRYPT_ARITHMETIC = 1;

    /**
     * 默认压缩算法表示
     */
    public static final int DEF_COMPRESS_ARITHMETIC = 1;

    /**
     * 不支持server id标识
     */
    public static final int MSG_SERVER_ID_UNSUPPORT = 0;

    /**
     * 支持server id标识
     */
    public static final int MSG_SERVER_ID_SUPPORT = 255;

    /**
     * 消息头中，表示data数据格式
     */
    public static final String HEADER_DATA_TYPE = "header:data:type";
    
    /**
     * 测试客户端ip/port表示
     */
    public static final String TEST_CUSTOM_MARK = "test:customMark";
    
    /**
     * ip类型，是否是ipv4，true为ipv4
     */
    public static final String HEADER_IP_TYPE = "header:ip:ipv4";
    
    /**
     * 消息头中，表示转发数据IP
     */
    public static final String HEADER_SRC_IP = "header:ip";

    /**
     * 消息头中，表示转发数据端口
     */
    public static final String HEADER_SRC_PORT = "header:port";
    
    /**
     * 消息头中，表示请求数据客户端IP
     */
    public static final String HEADER_CLIENT_IP = "header:client:ip";

    /**
     * 消息头中，表示请求数据客户端端口
     */
    public static final String HEADER_CLIENT_PORT = "header:client:port";
    
    /**
     * 消息头中，表示返回数据目的IP
     */
    public static final String HEADER_DEST_IP = "header:targetIp";

    /**
     * 消息头中，表示返回数据目的端口
     */
    public static final String HEADER_DEST_PORT = "header:targetPort";

    /**
     * 消息头中，表示返回数据目的地址集
     */
    public static final String HEADER_MULTI_DESTS = "header:target:multiIps";

    /**
     * 消息头中,表示请求数据到达时间
     */
    public static final String HEADER_REQ_TIMESTAMP = "header:req:timestamp";

    /**
     * 消息头中，表示应答数据离开时间
     */
    public static final String HEADER_RESP_TIMESTAMP = "header:resp:timestamp";
    
    /**
     * 消息头中，消息头标识
     */
    public static final String HEADER_HEADER_MARK = "header:msgHeader";
    
    /**
     * 消息头中，消息头长度
     */
    public static final String HEADER_HEADER_LENGTH = "header:msgHeaderLength";
    
    /**
     * 消息头中，消息是否加密
     */
    public static final String HEADER_ENCRYPT = "header:encrypt";
    
    /**
     * 消息头中，消息是否压缩
     */
    public static final String HEADER_COMPRESS = "header:compress";
    
    /**
     * 消息头中，消息分包总数
     */
    public static final String HEADER_PART_SUM = "header:partSum";
    
    /**
     * 消息头中，消息分包序号
     */
    public static final String HEADER_PART_NUM = "header:partNum";
    
    /**
     * 消息头中，消息流水号
     */
    public static final String HEADER_MSG_ID = "header:msgId";

    /**
     * 消息头中，会话ID
     */
    public static final String HEADER_SESSION_ID = "header:sessionId";

    /**
     * 消息头中，消息编号
     */
    public static final String HEADER_MSG_NUM = "header:msgNum";

    /**
     * 消息头中默认消息编号
     */
    public static final int DEFAULT_MSG_NUM = 0;
    
    /**
     * 消息头是否标识tcp
     */
    public static final String HEADER_MSG_TCP = "header:tcp";

    /**
     * 消息头中，消息data数据格式
     */
    public static final String HEADER_MSG_DATA_TYPE = "header:data:type";
    
    /**
     * 消息头中, server id
     */
    public static final String HEADER_MSG_SERVER_ID = "header:server:id";
    
    /**
     * 封装data消息key
     */
    public static final String USER_DATA = "user:data";

    /**
     * 封装分包data消息key
     */
    public static final String USER_DATA_PART = "user:data:part";

    /**
     * 封装大数据的data消息key
     */
    public static final String USER_DATA_BIGPACKET = "user:data:bigpacket";

    /**
     * 应答消息data key
     */
    public static final String USER_RESP = "user:resp:data";

    /**
     * 应答消息msg number key
     */
    public static final String USER_RESP_MSG_NUM = "user:resp:msgNum";

    /**
     * 应答消息session Id key
     */
    public static final String USER_RESP_SESSION_ID = "user:resp:sessionId";

    /**
     * TCP连接是否在Response后关闭
     */
    public static final String USER_RESP_TCP_CLOSE = "user:resp:tcp:close";

}
