/*
 * Builds HQL text from QueryInfo objects without any database. One test checks how a left join's
 * conditions, group fields and sort fields merge into the outer query. The other checks that
 * changes made to a copy do not reach the original's HQL or named parameters.
 */
package com.h3c.oasis.o2oserver.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QueryInfoTest {

    @Test
    public void hqlHasJoinsGroupsAndOrderInPlace() {
        QueryInfo query = new QueryInfo("Item", "i");
        query.addQueryField("name");
        query.addEq("amount", 3);
        query.addGroupField("name");
        query.addSortField("name", false);
        QueryInfo join = new QueryInfo("Stock", "s");
        join.addGt("count", 0);
        join.addGroupField("store");
        join.addSortField("store", true);
        query.addLeftJoin(join);

        // Each QueryInfo names its parameters after its alias, as i_param1 and s_param1. In the
        // where, group by and order by parts, the joined query's entries follow the outer query's.
        assertEquals("select i.name from Item i left join Stock s where i.amount = :i_param1 and s.count > :s_param1"
                + " group by i.name, s.store order by i.name desc, s.store asc", query.getHqlString());
    }

    @Test
    public void copyDoesNotChangeTheOriginal() {
        QueryInfo original = new QueryInfo("Item", "i");
        original.addEq("amount", 3);
        String hql = original.getHqlString();

        QueryInfo copy = new QueryInfo(original);
        copy.addEq("name", "x");
        copy.addSortField("name", true);
        copy.addLeftJoin(new QueryInfo("Stock", "s"));
        assertEquals(hql, original.getHqlString());
        // The copy added a condition, yet the original keeps one named parameter, so the two do
        // not share the parameter collection.
        assertEquals(1, original.getNamedParams().size());
    }
}
