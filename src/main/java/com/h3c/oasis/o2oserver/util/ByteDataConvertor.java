package com.h3c.oasis.o2oserver.util;

import java.util.Formatter;

/**
 * Builds hex dump strings. Each row starts with a 4-digit hex offset, and an extra gap follows
 * every 8 bytes.
 */
public class ByteDataConvertor {

    static String LINE_SEPARATOR =
        System.getProperty("line.separator");

    /**
     * 将数据以16进制打印
     *
     * @param buf  数据缓冲区
     * @param offset  开始位置
     * @param len  数据长度
     * @param flag 是否在首行前输出换行
     * @return 打印字符串数据
     */
    public static String byteDataToHexString(
        byte[] buf, int offset, int len, boolean flag) {
    
        StringBuffer strbuf = new StringBuffer();
        byte[] byteStr = new byte[16];
        Formatter t = new Formatter(strbuf);
        int i = 0;
        if (buf == null || buf.length <= 0) {
            return strbuf.toString();
        }
        // From here on len is the exclusive end index. If offset + len runs past the buffer, the
        // end is clamped to buf.length.
        if (offset + len > buf.length) {
            len = buf.length;
        } else {
            len = offset + len;
        }

        for (i = offset; i < len; i++) {
            //开始打印数据
            int m = (i - offset) % 16;
            byte b = buf[i];
            if (m == 0) {
                if (i - offset == 0) {
                    //起始行是否打印空行
                    if (flag) {
                        strbuf.append(LINE_SEPARATOR);
                    }
                } else {
                    String str = new String(byteStr);
                    strbuf.append(" " + str);
                    strbuf.append(LINE_SEPARATOR);
                }
                //序号以16进制打印
                t.format("%04X: ", (i - offset));
            } else if ((i - offset) % 8 == 0) {
                strbuf.append("  ");
            }
            //byte转换成字符型，单字节中数值小于32或大于126的，统一以句号代替。
            byteStr[m] = (byte) ((b >= 32 && b <= 126) ? b : 0x2E);
            //数据以16进制打印
            t.format("%02X ", b);

        }
        // After the loop m is the number of bytes in the last row. 0 means that row is full, i.e.
        // 16.
        int m = (i - offset) % 16;
        if (m == 0) {
            m = 16;
        }
        //补齐最后一行的字符串
        for (int j = 0; j < (16 - m); j++) {
            strbuf.append("   ");
        }
        //当前行数据不到8个，补齐两个空格
        if (m <= 8) {
            strbuf.append("  ");
        }
        //将已有的byte字符打印
        strbuf.append(" " + new String(byteStr, 0, m));

        return strbuf.toString();
    }

    /**
     * 将数据以16进制打印
     * @param buf  数据缓冲区
     * @param flag 是否在首行前输出换行
     * @return 打印字符串数据
     */
    public static String byteDataToHexString(byte[] buf, boolean flag) {
        return byteDataToHexString(buf, 0, buf.length, flag);
    }

    /**
     * 将数据以16进制打印
     *
     * @param buf  数据缓冲区
     * @param offset  开始位置
     * @param len  数据长度
     *
     * @return 打印字符串数据
     */
    public static String byteDataToHexString(byte[] buf, int offset, int len) {
        return byteDataToHexString(buf, offset, len, true);
    }

    /**
     * 将数据以16进制打印
     * @param buf  数据缓冲区
     * @return 打印字符串数据
     */
    public static String byteDataToHexString(byte[] buf) {
        // A null buffer is passed on with length 0, and an empty string comes back.
        int len = buf == null ? 0 : buf.length;
        return byteDataToHexString(buf, 0, len, true);
    }

    /**
     * 将数据以16进制打印
     *
     * @param buf  数据缓冲区
     * @param offset  开始位置
     * @param len  数据长度
     * @param flag 是否在首行前输出换行
     * @return 打印字符串数据
     */
    public static String byteDataToHex(byte[] buf, int offset, int len, boolean flag) {
        // Same layout as byteDataToHexString, but with 32 bytes per row and no text column after
        // the hex values.
        StringBuffer strbuf = new StringBuffer();
        // 每行32个字节
        byte[] byteStr = new byte[32];
        Formatter t = new Formatter(strbuf);
        int i = 0;
        if (buf == null || buf.length <= 0) {
            return strbuf.toString();
        }
        if (offset + len > buf.length) {
            len = buf.length;
        } else {
            len = offset + len;
        }

        for (i = offset; i < len; i++) {
            //开始打印数据
            int m = (i - offset) % 32;
            byte b = buf[i];
            if (m == 0) {
                if (i - offset == 0) {
                    //起始行是否打印空行
                    if (flag) {
                        strbuf.append(LINE_SEPARATOR);
                    }
                } else {
                    // 新的换行
                    strbuf.append(LINE_SEPARATOR);
                }
                //序号以16进制打印
                t.format("%04X: ", (i - offset));
            } else if ((i - offset) % 8 == 0) {
                strbuf.append("  ");
            }
            //byte转换成字符型，单字节中数值小于32或大于126的，统一以句号代替。
            byteStr[m] = (byte) ((b >= 32 && b <= 126) ? b : 0x2E);
            //数据以16进制打印
            t.format("%02X ", b);

        }
        int m = (i - offset) % 32;
        if (m == 0) {
            m = 32;
        }
        //补齐最后一行的字符串
        for (int j = 0; j < (32 - m); j++) {
            strbuf.append("   ");
        }
        //当前行数据不到8个，补齐两个空格
        if (m <= 8) {
            strbuf.append("  ");
        }

        return strbuf.toString();
    }

    /**
     * 将数据以16进制打印
     * @param buf  数据缓冲区
     * @param flag 是否在首行前输出换行
     * @return 打印字符串数据
     */
    public static String byteDataToHex(byte[] buf, boolean flag) {
        return byteDataToHex(buf, 0, buf.length, flag);
    }

    /**
     * 将数据以16进制打印
     *
     * @param buf  数据缓冲区
     * @param offset  开始位置
     * @param len  数据长度
     *
     * @return 打印字符串数据
     */
    public static String byteDataToHex(byte[] buf, int offset, int len) {
        return byteDataToHex(buf, offset, len, true);
    }

    /**
     * 将数据以16进制打印
     * @param buf  数据缓冲区
     * @return 打印字符串数据
     */
    public static String byteDataToHex(byte[] buf) {
        int len = buf == null ? 0 : buf.length;
        return byteDataToHex(buf, 0, len, true);
    }


}
