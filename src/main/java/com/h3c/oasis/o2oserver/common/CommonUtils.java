/*
 * Prepares values for SQL LIKE: transformLikeCondition escapes and wraps the value in wildcards,
 * and getSqlEscapeBackslash supplies the matching ESCAPE clause.
 */
package com.h3c.oasis.o2oserver.common;

/**
 * 查询条件相关的公共方法
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * like 条件值：转义其中的反斜杠、% 和 _ 使其按字面匹配，再按 likeMode 加 %：
     * LIKE_MODE_START 加在右端，LIKE_MODE_END 加在左端，其余（含 null）两端都加
     */
    public static String transformLikeCondition(String value, Integer likeMode) {
        // The backslash is replaced first, so the backslashes added for % and _ are not doubled
        // again; a_b% with mode null becomes %a\_b\%%.
        String escaped = value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        if (likeMode != null && likeMode == QueryInfo.LIKE_MODE_START) {
            return escaped + "%";
        }
        if (likeMode != null && likeMode == QueryInfo.LIKE_MODE_END) {
            return "%" + escaped;
        }
        return "%" + escaped + "%";
    }

    /**
     * @return 声明反斜杠为转义字符的 SQL 子句：escape '\'
     */
    public static String getSqlEscapeBackslash() {
        return "escape '\\'";
    }
}
