/*
 * Expands a compressed :: in an IPv6 string into explicit zero groups; a string without :: is
 * returned as is.
 */
package com.h3c.oasis.o2oserver.util;

/**
 * IP地址工具
 */
public class IpUtils {

    private IpUtils() {
    }

    /**
     * 把IPv6地址补全成8组的形式（"::" 用0组填充），与 InetAddress.getHostAddress() 的写法一致，
     * 例如 "fe80::1" 变成 "fe80:0:0:0:0:0:0:1"。
     */
    public static String fillIPv6Str(String ip) {
        int pos = ip.indexOf("::");
        if (pos < 0) {
            return ip;
        }
        String head = ip.substring(0, pos);
        String tail = ip.substring(pos + 2);
        // Counts the groups on both sides of ::; for fe80::1 that is 2, so six zeros are added.
        int groups = (head.length() == 0 ? 0 : head.split(":").length)
            + (tail.length() == 0 ? 0 : tail.split(":").length);
        StringBuilder sb = new StringBuilder(head);
        for (int i = groups; i < 8; i++) {
            // No leading colon when head is empty, so ::1 becomes 0:0:0:0:0:0:0:1 and :: alone
            // becomes eight zeros.
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append('0');
        }
        if (tail.length() > 0) {
            sb.append(':').append(tail);
        }
        return sb.toString();
    }
}
