package com.h3c.oasis.o2oserver.common;

/**
 * 查询条件相关的公共方法
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * like 条件值：转义其中的反斜杠、% 和 _ 使其按字面匹配，并在两端加 % 以匹配任意位置
     */
    public static String transformLikeCondition(String value) {
        String escaped = value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return "%" + escaped + "%";
    }

    /**
     * @return 声明反斜杠为转义字符的 SQL 子句：escape '\'
     */
    public static String getSqlEscapeBackslash() {
        return "escape '\\'";
    }
}
