/*
 * One page of rows with the total count of matching rows, which can exceed rows.size().
 */
package com.h3c.oasis.o2oserver.common;

import java.util.List;

/**
 * 分页查询结果：当前页的记录和符合条件的记录总数
 */
public class ListResult<T> {
    private List<T> rows;

    private long total;

    public ListResult(List<T> rows, long total) {
        this.rows = rows;
        this.total = total;
    }

    public List<T> getRows() {
        return rows;
    }

    public long getTotal() {
        return total;
    }
}
