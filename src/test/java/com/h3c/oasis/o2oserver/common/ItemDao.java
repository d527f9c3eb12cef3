package com.h3c.oasis.o2oserver.common;

/**
 * The DAO an application writes on CommonDaoSupport.
 */
public class ItemDao extends CommonDaoSupport {
}
