/*
 * Converts between JAXB-bound objects and XML strings or files, parses numeric strings with -1 as
 * the failure value, checks dotted IPv4 text, and builds multi-line log blocks for requests and
 * responses. Every JAXB method creates a new context on each call, nothing is cached, and any
 * JAXBException is logged at warn level and turned into a null result instead of being thrown. The
 * request log reads values from the message header map. The response log prefers user data and
 * falls back to the header. Absent values print as the text "null".
 */
package com.h3c.oasis.o2oserver.core.util;

import com.h3c.oasis.o2oserver.core.MsgConstants;
import com.h3c.oasis.o2oserver.core.Request;
import com.h3c.oasis.o2oserver.core.Response;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 消息处理工具类.
 * @ClassName: MsgUtil.java
 */
public final class MsgUtil {
	private static Log log = LogFactory.getLog(MsgUtil.class);
    /**
     * Returned by getInt and getLong for empty or unparseable input, and tested as -1 by the
     * response log builder to move to another source; a string that really parses to -1 cannot be
     * told apart from a failure.
     */
    public static final int MSG_ERR_VALUE = -1;
    /**
	 * 构造xml电文
	 * @Title: marshal 
	 * @param @param obj
	 * @param @param contextPath
	 * @param @return    设定文件 
	 * @return String    返回类型 
	 * @throws
	 */
    public static String marshal(Object obj, String contextPath) {
        // Delegates with formatted output on, so the XML carries line breaks and indentation.
        return marshal(obj, contextPath, true);
    }
    /**
	 * 构造xml电文
	 * @Title: marshal 
	 * @param @param obj
	 * @param @param contextPath
	 * @param @param formattedOutput
	 * @param @return    设定文件 
	 * @return String    返回类型 
	 * @throws
	 */
    public static String marshal(Object obj, String contextPath, boolean formattedOutput) {
        try {
            StringWriter s = new StringWriter();
            // The context is built from a package path string on every call; the marshaller it
            // creates is used once and discarded.
            JAXBContext jc = JAXBContext.newInstance(contextPath);
            Marshaller m = jc.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formattedOutput);
            // Output goes to a StringWriter as chars, so this encoding only sets what the XML
            // declaration states, not how bytes are produced.
            m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            m.marshal(obj, s);
            return s.toString();
        } catch (JAXBException e) {
            // Errors from context creation or marshalling are logged with a null message and
            // swallowed; callers must check for a null result.
            log.warn(null, e);
        }
        return null;
    }
    /**
	 * 构造xml电文
	 * @Title: marshal 
	 * @param @param obj
	 * @param @param type
	 * @param @return    设定文件 
	 * @return String    返回类型 
	 * @throws
	 */
    public static String marshal(Object obj, Class<?> type) {
        // Delegates with formatted output on.
        return marshal(obj, type, true);
    }
    /**
	 * 构造xml电文
	 * @Title: marshal 
	 * @param @param obj
	 * @param @param type
	 * @param @param formattedOutput
	 * @param @return    设定文件 
	 * @return String    返回类型 
	 * @throws
	 */
    public static String marshal(Object obj, Class<?> type, boolean formattedOutput) {
        try {
            StringWriter s = new StringWriter();
            // The context is bound to the given class and the classes it references, rather than
            // to a package path.
            JAXBContext jc = JAXBContext.newInstance(type);
            Marshaller m = jc.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formattedOutput);
            m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            m.marshal(obj, s);
            return s.toString();
        } catch (JAXBException e) {
            log.warn(null, e);
        }
        return null;
    }
    /**
	 * 解析xml电文
	 * @Title: unmarshal 
	 * @param @param xml
	 * @param @param contextPath
	 * @param @return    设定文件 
	 * @return Object    返回类型 
	 * @throws
	 */
    public static Object unmarshal(String xml, String contextPath) {
        Object obj = null;
        try {
            JAXBContext jc = JAXBContext.newInstance(contextPath);
            Unmarshaller um = jc.createUnmarshaller();
            // A null xml makes the StringReader constructor throw NullPointerException, which this
            // catch does not handle.
            StringReader sr = new StringReader(xml);
            obj = um.unmarshal(sr);
        } catch (JAXBException e) {
        	// obj is still null here, so the caller receives null on any parse or binding error.
        	log.warn(null, e);
        }
        return obj;
    }
    /**
	 * 解析xml电文
	 * @Title: unmarshal 
	 * @param @param xmlFile
	 * @param @param contextPath
	 * @param @return    设定文件 
	 * @return Object    返回类型 
	 * @throws
	 */
    public static Object unmarshal(File xmlFile, String contextPath) {
        Object obj = null;
        try {
            JAXBContext jc = JAXBContext.newInstance(contextPath);
            Unmarshaller um = jc.createUnmarshaller();
            // Reads the file directly; a missing, unreadable or malformed file surfaces as
            // JAXBException and yields null.
            obj = um.unmarshal(xmlFile);
        } catch (JAXBException e) {
        	log.warn(null, e);
        }
        return obj;
    }
    /**
	 * 解析xml电文
	 * @Title: unmarshal 
	 * @param @param xml
	 * @param @param type
	 * @param @return    设定文件 
	 * @return Object    返回类型 
	 * @throws
	 */
    public static Object unmarshal(String xml, Class<?> type) {
        Object obj = null;
        try {
            JAXBContext jc = JAXBContext.newInstance(type);
            Unmarshaller um = jc.createUnmarshaller();
            StringReader sr = new StringReader(xml);
            // The result is an untyped Object; callers cast it to the root type bound to the given
            // class.
            obj = um.unmarshal(sr);
        } catch (JAXBException e) {
        	log.warn(null, e);
        }
        return obj;
    }
    /**
	 * 解析xml电文
	 * @Title: unmarshal 
	 * @param @param xmlFile
	 * @param @param type
	 * @param @return    设定文件 
	 * @return Object    返回类型 
	 * @throws
	 */
    public static Object unmarshal(File xmlFile, Class<?> type) {
        Object obj = null;
        try {
            JAXBContext jc = JAXBContext.newInstance(type);
            Unmarshaller um = jc.createUnmarshaller();
            obj = um.unmarshal(xmlFile);
        } catch (JAXBException e) {
        	log.warn(null, e);
        }
        return obj;
    }
    /**
	 * 字符串转long
	 * @Title: getLong 
	 * @param @param lstr
	 * @param @return    设定文件 
	 * @return long    返回类型 
	 * @throws
	 */
    public static long getLong(String lstr) {
        // isEmpty treats null and "" as empty but not whitespace, so " 5" reaches parseLong and
        // fails there.
        if (StringUtils.isEmpty(lstr)) {
            return MSG_ERR_VALUE;
        }
        try {
            // Non-digit text or values outside the long range throw NumberFormatException, which
            // is logged and mapped to -1: "42" gives 42, "abc" gives -1.
            return Long.parseLong(lstr);
        } catch (Exception e) {
        	log.warn(null, e);
        }
        return MSG_ERR_VALUE;
    }
    /**
     * 字符串转int
     * @param istr 字符串
     * @return int
     */
    public static int getInt(String istr) {
        if (StringUtils.isEmpty(istr)) {
            return MSG_ERR_VALUE;
        }
        try {
            // Same rules as getLong with int range: "3000000000" overflows, is logged and returns
            // -1.
            return Integer.parseInt(istr);
        } catch (Exception e) {
        	log.warn(null, e);
        }
        return MSG_ERR_VALUE;
    }
   /**
    * IP地址正则匹配
    * @param ipAddr
    * @return
    */
    public static boolean isIpv4(String ipAddr) {
        // Four dot-separated decimal octets of 0 to 255, e.g. "192.168.0.1"; null is none.
        String octet = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
        if (ipAddr == null || !ipAddr.matches("(" + octet + "\\.){3}" + octet)) {
            return false;
        }
        return true;
    }
    /**
    * 构造请求日志
    * @Title: buildLog 
    * @param @param msg
    * @param @param msgNo
    * @param @param data
    * @param @return    设定文件 
    * @return StringBuilder    返回类型 
    * @throws
     */
    public static StringBuilder buildLog(String msg, int msgNo, String data) {
        // For msg "login", msgNo 16 and data "x" this yields "[Msg:login:0x10](x)"; a negative
        // msgNo prints as two's-complement hex, -1 giving ffffffff. The builder is returned so
        // callers can append more.
        StringBuilder builder = new StringBuilder(256);
        builder.append("[Msg:").append(msg).append(":0x").append(Integer.toHexString(msgNo)).append("](")
            .append(data).append(")");
        return builder;
    }
    /**
	 * 构造请求日志
	 * @Title: buildLog 
	 * @param @param rsp
	 * @param @param data
	 * @param @return    设定文件 
	 * @return String    返回类型 
	 * @throws
	 */
    public static String buildLog(Request rsp, String data) {
        // Every field line begins with the separator, so the block starts on a fresh line after
        // any log prefix.
        String line = System.getProperty("line.separator");
        StringBuilder sbLog = new StringBuilder(256);
        sbLog.append(line + "------------ request data ------------");
        // getMsgHeader() is dereferenced without a check, so a null request or header map throws
        // NullPointerException; missing keys print as "null".
        sbLog.append(line + "Timestamp: " + nullSafe(rsp.getMsgHeader().get(MsgConstants.HEADER_REQ_TIMESTAMP)));
        sbLog.append(line + "Address: " + nullSafe(rsp.getMsgHeader().get(MsgConstants.HEADER_SRC_IP)));
        sbLog.append(line + "Port: " + nullSafe(rsp.getMsgHeader().get(MsgConstants.HEADER_SRC_PORT)));
        sbLog.append(line + "ClientAddr: " + nullSafe(rsp.getMsgHeader().get(MsgConstants.HEADER_CLIENT_IP)));
        sbLog.append(line + "ClientPort: " + nullSafe(rsp.getMsgHeader().get(MsgConstants.HEADER_CLIENT_PORT)));
        sbLog.append(line + "ipv4: " + nullSafe(rsp.getMsgHeader().get(MsgConstants.HEADER_IP_TYPE)));
        String servId = rsp.getMsgHeader().get(MsgConstants.HEADER_MSG_SERVER_ID);
        if (servId != null) {
            // Masks to the low 8 bits: "300" logs 44, and an unparseable value, which getInt turns
            // into -1, logs 255.
            sbLog.append(line + "ServerId: " + (0xff & getInt(servId)));
        }
        sbLog.append(line + "Encrypt: " + nullSafe(rsp.getMsgHeader().get(MsgConstants.HEADER_ENCRYPT)));
        sbLog.append(line + "Compress: " + nullSafe(rsp.getMsgHeader().get(MsgConstants.HEADER_COMPRESS)));
        sbLog.append(line + "MsgId: " + nullSafe(rsp.getMsgHeader().get(MsgConstants.HEADER_MSG_ID)));
        sbLog.append(line + "SessionId: " + nullSafe(rsp.getMsgHeader().get(MsgConstants.HEADER_SESSION_ID)));
        // A missing or non-numeric message number becomes -1 and prints as 0Xffffffff.
        sbLog.append(line + "MsgNo: 0X" + Integer.toHexString(getInt(rsp.getMsgHeader().get(MsgConstants.HEADER_MSG_NUM))));
        if (data != null) {
            sbLog.append(line + "Data: " + data);
        }
        sbLog.append(line + "------------------------------------------------------");
        return sbLog.toString();
    }
    /**
     * 构造返回日志
     * @param rsp
     * @return
     */
    public static String buildLog(Response rsp, String data) {
        String line = System.getProperty("line.separator");
        StringBuilder sbLog = new StringBuilder(256);
        sbLog.append(line + "------------ response data ------------");
        // The timestamp comes from user data, not the header, and may be any object; stringOf
        // prints it through String.valueOf, so a missing one shows "null".
        sbLog.append(line + "Timestamp: " + stringOf(rsp.getUserData().get(MsgConstants.HEADER_RESP_TIMESTAMP)));
        sbLog.append(line + "Address: " + nullSafe(rsp.getMsgHeader().get(MsgConstants.HEADER_SRC_IP)));
        sbLog.append(line + "Port: " + nullSafe(rsp.getMsgHeader().get(MsgConstants.HEADER_SRC_PORT)));
        // Client address and port lines appear only when the key exists, whereas the request log
        // always prints them.
        if (rsp.getMsgHeader().containsKey(MsgConstants.HEADER_CLIENT_IP)) {
            sbLog.append(line + "ClientAddr: " + nullSafe(rsp.getMsgHeader().get(MsgConstants.HEADER_CLIENT_IP)));
        }

        if (rsp.getMsgHeader().containsKey(MsgConstants.HEADER_CLIENT_PORT)) {
            sbLog.append(line + "ClientPort: " + nullSafe(rsp.getMsgHeader().get(MsgConstants.HEADER_CLIENT_PORT)));
        }

        sbLog.append(line + "ipv4: " + nullSafe(rsp.getMsgHeader().get(MsgConstants.HEADER_IP_TYPE)));

        if (rsp.getUserData().containsKey(MsgConstants.HEADER_MSG_SERVER_ID)) {
            // Printed as stored in user data, without the 8-bit mask the request log applies.
            sbLog.append(line + "ServerId: " + stringOf(rsp.getUserData().get(MsgConstants.HEADER_MSG_SERVER_ID)));
        }

        // String.valueOf turns a missing user-data entry into the text "null", which triggers the
        // fallback to the header; a user value whose text is literally "null" falls back too.
        String encrypt = String.valueOf(rsp.getUserData().get(MsgConstants.HEADER_ENCRYPT));
        if (encrypt.equals("null")) {
            encrypt = rsp.getMsgHeader().get(MsgConstants.HEADER_ENCRYPT);
        }
        sbLog.append(line + "Encrypt: " + nullSafe(encrypt));

        String compress = String.valueOf(rsp.getUserData().get(MsgConstants.HEADER_COMPRESS));
        if (compress.equals("null")) {
            compress = rsp.getMsgHeader().get(MsgConstants.HEADER_COMPRESS);
        }
        sbLog.append(line + "Compress: " + nullSafe(compress));

        sbLog.append(line + "MsgId: " + nullSafe(rsp.getMsgHeader().get(MsgConstants.HEADER_MSG_ID)));

        String sessionId = String.valueOf(rsp.getUserData().get(MsgConstants.HEADER_SESSION_ID));
        if (sessionId.equals("null")) {
            sessionId = rsp.getMsgHeader().get(MsgConstants.HEADER_SESSION_ID);
        }
        sbLog.append(line + "SessionId: " + nullSafe(sessionId));

        // The cast expects user data to hold the number as a String; any other type throws
        // ClassCastException. Sources are tried in order: USER_RESP_MSG_NUM in user data,
        // HEADER_MSG_NUM in user data, then the header, each -1 moving on; e.g. only the header
        // holding "258" gives 0X102.
        int msgNo = getInt((String)rsp.getUserData().get(MsgConstants.USER_RESP_MSG_NUM));
        if (msgNo == -1) {
            msgNo = getInt((String)rsp.getUserData().get(MsgConstants.HEADER_MSG_NUM));
        }
        if (msgNo == -1) {
            msgNo = getInt(rsp.getMsgHeader().get(MsgConstants.HEADER_MSG_NUM));
        }
        sbLog.append(line + "MsgNo: 0X" + Integer.toHexString(msgNo));
        if (data != null) {
            sbLog.append(line + "Data: " + data);
        }
        sbLog.append(line + "------------------------------------------------------");
        return sbLog.toString();
    }
    /**
     * 内部判null
     * @param str
     * @return
     */
    private static String nullSafe(String str) {
        if (str == null) {
            return "null";
        }
        return str;
    }
    /**
     * 内部判null
     * @param obj
     * @return
     */
    private static String stringOf(Object obj) {
        return String.valueOf(obj);
    }
}
