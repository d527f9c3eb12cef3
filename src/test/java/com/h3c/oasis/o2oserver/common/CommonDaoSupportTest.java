/*
 * Starts a server once for the class with JunitLoader on homes/dao and takes its itemDao bean. It
 * seeds six Items whose names exercise LIKE handling: "100%" and "a_b" contain wildcard
 * characters, and "axb" is what an unescaped "_" would also match. All tests share these rows.
 * insertReadUpdateDelete removes the row it adds, so the other tests see six rows whatever the
 * order.
 */
package com.h3c.oasis.o2oserver.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.h3c.oasis.o2oserver.bootstrap.JunitLoader;
import com.h3c.oasis.o2oserver.bootstrap.ServerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DAO as an application wires it: AdaptableDataSource, AdaptableAnnotationSessionFactoryBean
 * and a CommonDaoSupport in an AppContext of a home whose server-addr.xml names an in-memory H2.
 */
public class CommonDaoSupportTest {
    private static ItemDao dao;

    @BeforeClass
    public static void startServer() {
        JunitLoader.getInstance().setImcHome("src/test/resources/homes/dao");
        JunitLoader.getInstance().start();
        dao = (ItemDao) ServerContext.getRootAppContext().getBean("itemDao");
        // Each amount is the name's length: apple 5, apricot 7, banana 6, 100% 4, a_b 3, axb 3.
        // That gives the two rows with amount 3 that the count tests expect.
        for (String name : new String[] { "apple", "apricot", "banana", "100%", "a_b", "axb" }) {
            dao.insert(new Item(name, name.length()));
        }
    }

    @AfterClass
    public static void stopServer() {
        JunitLoader.getInstance().stop();
    }

    /**
     * Maps query rows to their names, so results compare as plain string lists.
     */
    private List<String> names(List<?> items) {
        List<String> names = new ArrayList<String>();
        for (Object item : items) {
            names.add(((Item) item).getName());
        }
        return names;
    }

    @Test
    public void datasourcesTakeTheDatabaseOfServerAddr() {
        BasicDataSource plain = (BasicDataSource) ServerContext.getRootAppContext().getBean("plainDataSource");
        // With H2, DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection
        // closes, so rows seeded in startServer remain for every test.
        assertEquals("jdbc:h2:mem:o2o;DB_CLOSE_DELAY=-1", plain.getUrl());
        assertEquals("sa", plain.getUsername());
        assertEquals("secret", plain.getPassword());
        assertTrue(plain.getTestOnBorrow());
    }

    @Test
    public void insertReadUpdateDelete() {
        Long id = (Long) dao.insert(new Item("cherry", 6));
        Item item = (Item) dao.readById(Item.class, id);
        item.setName("cherries");
        dao.update(item);
        assertEquals("cherries", ((Item) dao.readById(Item.class, id)).getName());
        // 6 seeded rows plus cherry gives 7.
        assertEquals(7, dao.readAll(Item.class).size());
        // delete takes the entity itself, here reread by id, and readById then returns null for
        // the gone row.
        dao.delete(dao.readById(Item.class, id));
        assertNull(dao.readById(Item.class, id));
    }

    @Test
    public void queryListGivesOnePageAndTheTotal() {
        // The second argument is the offset of the first row and the third is the page size.
        // Sorted by name, the five names containing "a" begin a_b, apple, because '_' sorts before
        // letters.
        QueryInfo query = new QueryInfo(Item.class, 0, 2);
        // The default LIKE mode matches anywhere in the value: 5 of the 6 names contain "a"; only
        // "100%" does not.
        query.addLike("name", "a");
        query.addSortField("name", true);
        ListResult<?> page = dao.queryList(query);
        assertEquals(Arrays.asList("a_b", "apple"), names(page.getRows()));
        assertEquals(5, page.getTotal());

        // Offset 1 with size 2 over apple and apricot leaves only apricot, while the total still
        // counts both matches.
        SQLQueryInfo sql = new SQLQueryInfo("select * from Item i", 1, 2);
        sql.addEntity("i", Item.class);
        sql.addLike("i.name", "ap");
        sql.addSortField("i.name", true);
        ListResult<?> sqlPage = dao.queryList(sql);
        assertEquals(Arrays.asList("apricot"), names(sqlPage.getRows()));
        assertEquals(2, sqlPage.getTotal());
    }

    @Test
    public void pagesAndCountsKeepAPropertyNamedOrder() {
        // addNull returns the QueryInfo, so calls chain; orderId is never set, so all 6 rows
        // match. Sorted names are 100%, a_b, apple, apricot, axb, banana, and offset 1 with size 2
        // yields a_b and apple.
        QueryInfo query = new QueryInfo(Item.class, 1, 2).addNull("orderId");
        query.addSortField("name", true);
        ListResult<?> page = dao.queryList(query);
        assertEquals(Arrays.asList("a_b", "apple"), names(page.getRows()));
        assertEquals(6, page.getTotal());
        // The copy constructor must carry the condition, sort and paging, giving the same page.
        assertEquals(Arrays.asList("a_b", "apple"), names(dao.queryList(new QueryInfo(query)).getRows()));

        SQLQueryInfo sql = new SQLQueryInfo("select * from Item i", 0, 1);
        sql.addEntity("i", Item.class);
        sql.addNull("i.orderId");
        sql.addSortField("i.name", true);
        assertEquals(6, dao.queryList(sql).getTotal());

        // getRecordCount takes HQL with optional values bound to '?' in order; amount = 3 matches
        // a_b and axb.
        assertEquals(Long.valueOf(6), dao.getRecordCount("from Item where orderId is null"));
        assertEquals(Long.valueOf(2), dao.getRecordCount("from Item where orderId is null and amount = ?", 3));
    }

    @Test
    public void likeModesAnchorTheEscapedValue() {
        // LIKE_MODE_START anchors at the start, so banana drops out; LIKE_MODE_END anchors at the
        // end, and only banana ends in "a".
        assertEquals(Arrays.asList("a_b", "apple", "apricot", "axb"),
                names(dao.queryByQueryInfo(new QueryInfo(Item.class).addLike("name", "a", QueryInfo.LIKE_MODE_START).addSortField("name", true))));
        assertEquals(Arrays.asList("banana"),
                names(dao.queryByQueryInfo(new QueryInfo(Item.class).addLike("name", "a", QueryInfo.LIKE_MODE_END))));

        SQLQueryInfo sql = new SQLQueryInfo("select * from Item i");
        sql.addEntity("i", Item.class);
        // Names ending in "b" are a_b and axb.
        sql.addLike("i.name", "b", SQLQueryInfo.LIKE_MODE_END);
        sql.addSortField("i.name", true);
        assertEquals(Arrays.asList("a_b", "axb"), names(dao.queryByQueryInfo(sql)));
    }

    @Test
    public void likeMatchesWildcardsLiterally() {
        // The value is escaped before matching: "%" finds only "100%" and "_" finds only "a_b",
        // whereas unescaped either would match all six names.
        assertEquals(Arrays.asList("100%"), names(dao.queryByQueryInfo(new QueryInfo(Item.class).addLike("name", "%"))));
        assertEquals(Arrays.asList("a_b"), names(dao.queryByQueryInfo(new QueryInfo(Item.class).addLike("name", "_"))));
    }

    @Test
    public void existenceAndCounts() {
        Item apple = (Item) dao.readByField(Item.class, "name", "apple").get(0);
        assertTrue(dao.isExists(Item.class, "name", "apple"));
        assertFalse(dao.isExists(Item.class, "name", "pear"));
        // apple exists only on its own row, which the id excludes, so the answer is false; banana
        // is on another row, so it is true.
        assertFalse(dao.existsInModifyMode(Item.class, "name", "apple", "id", apple.getId()));
        assertTrue(dao.existsInModifyMode(Item.class, "name", "banana", "id", apple.getId()));
        assertEquals(Long.valueOf(6), dao.getRecordCount("from Item"));
        assertEquals(Long.valueOf(2), dao.getRecordCount("from Item where amount = ?", 3));
    }

    @Test
    public void emptyCollectionGivesEmptyResultWithoutQuery() {
        // An IN over an empty collection is expected to give no rows and a total of 0 rather than
        // an error.
        ListResult<?> result = dao.queryList(new QueryInfo(Item.class).addIn("name", Collections.emptyList()));
        assertTrue(result.getRows().isEmpty());
        assertEquals(0, result.getTotal());
    }
}
