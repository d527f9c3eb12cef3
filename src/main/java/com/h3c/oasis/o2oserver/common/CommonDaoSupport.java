/*
 * Gives DAO classes a shared set of Hibernate helpers on top of Spring's HibernateDaoSupport, with
 * all database work going through getHibernateTemplate() and the session it supplies. Query
 * descriptors (QueryInfo for HQL, SQLQueryInfo for native SQL) carry the statement text, the named
 * parameters and the paging limits. The two queryList overloads run one page plus a count query
 * derived from the page text and wrap both in a ListResult, while the two queryByQueryInfo
 * overloads return a plain list. readByField and the existence checks build a QueryInfo from field
 * names and values and pass it to the HQL queryByQueryInfo; the remaining methods are thin
 * wrappers for get, save, update, delete, lock and counting.
 */
package com.h3c.oasis.o2oserver.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Subclasses need a SessionFactory or HibernateTemplate injected, as HibernateDaoSupport requires,
 * before any method here can reach the database.
 */
public class CommonDaoSupport extends HibernateDaoSupport {
    /**
     * Each debug message is guarded by isDebugEnabled, so the string building for parameter dumps
     * and query text is skipped when debug logging is off.
     */
    private Log log = LogFactory.getLog(CommonDaoSupport.class);

    /**
     * 分页查询，利用QueryInfo生成Pageable查询，采用缺省NamedParam
     * hql语句中数据缺省参数用（:paramName）的方式标识，Collection或Object[]类型的参数为空时直接返回空结果
     * 一般用于条件查询最后的pageable输出数据列表显示及分页信息。
     */
    public ListResult<?> queryList(final QueryInfo queryInfo) {
		// The callback runs in a session opened or reused by the template; the page query and then
		// the count query both run in that same session, and the result is either the ListResult
		// built at the end or an empty one from an early return.
		return getHibernateTemplate().execute(
				new HibernateCallback<ListResult<?>>() {
					public ListResult<?> doInHibernate(Session session) {
						// 创建查询列表数据,基于hql语句
						Query query = session.createQuery(queryInfo
								.getHqlString());
						// Parameters are bound by the value's type: a Collection or Object[] goes
						// through setParameterList so a placeholder such as (:ids) expands to one
						// bind per element, and any other value is bound singly. getNamedParams()
						// is read without a null check, so it must return at least an empty map.
						Map namedParams = queryInfo.getNamedParams();
						Set nameKeySet = namedParams.entrySet();
						Iterator it = nameKeySet.iterator();
						while (it.hasNext()) {
							Map.Entry entry = (Map.Entry) it.next();
							String paramName = (String) entry.getKey();
							Object paramValue = entry.getValue();
							if (paramValue instanceof Collection<?>) {
								// An empty list would leave an IN (...) with nothing inside, so
								// the method stops at once and returns an empty page with a total
								// of 0, running neither query; parameters bound before this point
								// are dropped with the query.
								if (((Collection<?>) paramValue).size() == 0)
									return new ListResult(new ArrayList(), 0l);
								query.setParameterList(paramName,
										(Collection<?>) paramValue);
								if (log.isDebugEnabled()) {
									StringBuilder sb = new StringBuilder();
									for (Object v : (Collection<?>) paramValue) {
										sb.append(v + " ");
									}
									log.debug("queryList(): paramName = "
											+ paramName + ", paramType = "
											+ paramValue.getClass().getSimpleName()
											+ ", paramValue = "
											+ sb.toString());
								}
							} else if (paramValue instanceof Object[]) {
								// Same early return for an empty array, e.g. new Long[0] yields an
								// empty ListResult with total 0.
								if (((Object[]) paramValue).length == 0)
									return new ListResult(new ArrayList(), 0l);
								query.setParameterList(paramName,
										(Object[]) paramValue);
								if (log.isDebugEnabled()) {
									StringBuilder sb = new StringBuilder();
									for (Object v : (Object[]) paramValue) {
										sb.append(v + " ");
									}
									log.debug("queryList(): paramName = "
											+ paramName + ", paramType = "
											+ paramValue.getClass().getSimpleName()
											+ ", paramValue = "
											+ sb.toString());
								}
							} else {
								// Scalar values such as strings, numbers and dates are bound
								// singly; the name must appear as a placeholder in the HQL, or
								// Hibernate rejects the bind.
								query.setParameter(paramName, paramValue);
								if (log.isDebugEnabled()) {
									log.debug("queryList(): paramName = "
											+ paramName + ", paramType = "
											+ paramValue.getClass().getSimpleName()
											+ ", paramValue = "
											+ paramValue.toString());
								}
							}
						}

						// Paging applies only when both startRowIndex and maxItems are set; -1 in
						// either one fetches every matching row. For example startRowIndex 20 with
						// maxItems 10 returns the 21st through 30th rows.
						if ((queryInfo.getStartRowIndex() == -1)
								|| (queryInfo.getMaxItems() == -1)) {
						} else {
							query.setFirstResult(queryInfo.getStartRowIndex());
							query.setMaxResults(queryInfo.getMaxItems());
						}
						if (log.isDebugEnabled()) {
							log.debug("queryList(): startRowIndex = "
									+ queryInfo.getStartRowIndex());
							log.debug("queryList(): maxItems = "
									+ queryInfo.getMaxItems());
							log.debug("queryList(): HQL = "
									+ query.getQueryString());
						}
						// Runs the page query; with paging on, the list holds at most maxItems
						// rows.
						List data = query.list();
						if (log.isDebugEnabled()) {
							log.debug("queryList(): Record count of one page = "
									+ data.size());
						}

						String totalItemsHql = null;
						// The count query is derived from the page query's text: with "order by"
						// present, the text between the first "from" and the first "order by" is
						// kept; otherwise everything after the first "from" is kept. For example,
						// "from User u where u.age > :age order by u.name" becomes "select
						// count(*) from  User u where u.age > :age ". Both matches are
						// case-sensitive.
						if (StringUtils.contains(query.getQueryString(), "order by")) {
							totalItemsHql = "select count(*) from "
									+ StringUtils.substringBetween(
											query.getQueryString(), "from",
											"order by");
						} else {
							totalItemsHql = "select count(*) from "
									+ StringUtils.substringAfter(
											query.getQueryString(), "from");
						}
						// The count query reuses the same named parameters, so every placeholder
						// must lie between "from" and "order by" in the page query. Otherwise the
						// counting query will not contain the placeholders being bound.
						Query totalItemsQuery = session
								.createQuery(totalItemsHql);
						// The entry set is walked a second time to bind the same values to the
						// count query; no empty check is needed here because an empty list or
						// array already returned above.
						it = nameKeySet.iterator();
						while (it.hasNext()) {
							Map.Entry entry = (Map.Entry) it.next();
							String paramName = (String) entry.getKey();
							Object paramValue = entry.getValue();
							if (paramValue instanceof Collection<?>) {
								totalItemsQuery.setParameterList(paramName,
										(Collection<?>) paramValue);
							} else if (paramValue instanceof Object[]) {
								totalItemsQuery.setParameterList(paramName,
										(Object[]) paramValue);
							} else {
								totalItemsQuery.setParameter(paramName,
										paramValue);
							}
						}
						if (log.isDebugEnabled()) {
							log.debug("queryList(): Total record count of HQL = "
									+ totalItemsQuery.getQueryString());
						}
						// uniqueResult gives the single count(*) value; it is read through Number
						// and longValue so it fits ListResult's long total.
						Number totalItemsObject = (Number) totalItemsQuery
								.uniqueResult();
						if (log.isDebugEnabled()) {
							log.debug("queryList(): Total resord count = "
									+ totalItemsObject);
						}
						return new ListResult(data, totalItemsObject
								.longValue());
					}
				});
    }

    /**
     * 分页查询，利用SQLQueryInfo生成本地sql分页查询，采用缺省NamedParam
     * sql语句中数据缺省参数用（:paramName）的方式标识，Collection或Object[]类型的参数为空时直接返回空结果
     * 一般用于条件查询最后的pageable输出数据列表显示及分页信息。
     */
    public ListResult<?> queryList(final SQLQueryInfo sqlQueryInfo) {
        // Native SQL counterpart of the HQL queryList: same binding, paging and count steps, but
        // on an SQLQuery built from getSqlString(), with entity mappings registered first.
        return getHibernateTemplate().execute(new HibernateCallback<ListResult<?>>() {
            public ListResult<?> doInHibernate(Session session) {
                // 创建查询列表数据,基于sql语句
                SQLQuery query = session.createSQLQuery(sqlQueryInfo.getSqlString());
                
                // Each entry maps a table alias in the SQL to an entity class, so page rows come
                // back as mapped entities rather than Object[] scalars. The map is read without a
                // null check, so getEntities() must return at least an empty map.
                Map<String, Class<?>> entities = sqlQueryInfo.getEntities();
                for(Entry<String, Class<?>> entry : entities.entrySet()) {
                    query.addEntity(entry.getKey(), entry.getValue());
                } 
                
                Map namedParams = sqlQueryInfo.getNamedParams();
                Set nameKeySet = namedParams.entrySet();
                Iterator it = nameKeySet.iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String paramName = (String) entry.getKey();
                    Object paramValue = entry.getValue();
                    if (paramValue instanceof Collection<?>) {
                        // An empty list or array gives the same early result as the HQL version:
                        // an empty ListResult with total 0 and no SQL sent.
                        if (((Collection<?>) paramValue).size() == 0)
                            return new ListResult(new ArrayList(), 0l);
                        query.setParameterList(paramName,
                                (Collection<?>) paramValue);
                        if (log.isDebugEnabled()) {
                            StringBuilder sb = new StringBuilder();
                            for (Object v : (Collection<?>) paramValue) {
                                sb.append(v + " ");
                            }
                            log.debug("queryList(): paramName = "
                                    + paramName + ", paramType = "
                                    + paramValue.getClass().getSimpleName()
                                    + ", paramValue = " + sb.toString());
                        }
                    } else if (paramValue instanceof Object[]) {
                        if (((Object[]) paramValue).length == 0)
                            return new ListResult(new ArrayList(), 0l);
                        query.setParameterList(paramName,
                                (Object[]) paramValue);
                        if (log.isDebugEnabled()) {
                            StringBuilder sb = new StringBuilder();
                            for (Object v : (Object[]) paramValue) {
                                sb.append(v + " ");
                            }
                            log.debug("queryList(): paramName = "
                                    + paramName + ", paramType = "
                                    + paramValue.getClass().getSimpleName()
                                    + ", paramValue = " + sb.toString());
                        }
                    } else {
                        query.setParameter(paramName, paramValue);
                        if (log.isDebugEnabled()) {
                            log.debug("queryList(): paramName = "
                                    + paramName + ", paramType = "
                                    + paramValue.getClass().getSimpleName()
                                    + ", paramValue = " + paramValue.toString());
                        }
                    }
                }

                // Same paging rule as the HQL version: -1 in either value fetches all rows.
                if ((sqlQueryInfo.getStartRowIndex() == -1)
                        || (sqlQueryInfo.getMaxItems() == -1)) {
                } else {
                    query.setFirstResult(sqlQueryInfo.getStartRowIndex());
                    query.setMaxResults(sqlQueryInfo.getMaxItems());
                }
                if (log.isDebugEnabled()) {
                    log.debug("queryList(): startRowIndex = "
                            + sqlQueryInfo.getStartRowIndex());
                    log.debug("queryList(): maxItems = "
                            + sqlQueryInfo.getMaxItems());
                    log.debug("queryList(): HQL = " + query.getQueryString());
                }
                List data = query.list();
                if (log.isDebugEnabled()) {
                    log.debug("queryList(): Record count of one page = "
                            + data.size());
                }

                String totalItemsHql = null;
                // The count statement is cut from the SQL text the same case-sensitive way as in
                // the HQL version; e.g. "select u.* from users u where u.age > :age order by
                // u.name" becomes "select count(*) from  users u where u.age > :age ". Every
                // placeholder must therefore sit between the first "from" and "order by".
                if (StringUtils.contains(query.getQueryString(), "order by")) {
                    totalItemsHql = "select count(*) from "
                            + StringUtils.substringBetween(query
                                    .getQueryString(), "from", "order by");
                } else {
                    totalItemsHql = "select count(*) from "
                            + StringUtils.substringAfter(query
                                    .getQueryString(), "from");
                }
                // No entities are added to this query, so the count comes back as a plain scalar
                // rather than a mapped object.
                SQLQuery totalItemsQuery = session.createSQLQuery(totalItemsHql);
                // Rebinding needs no empty checks, since empty lists and arrays returned before
                // the page query ran.
                it = nameKeySet.iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String paramName = (String) entry.getKey();
                    Object paramValue = entry.getValue();
                    if (paramValue instanceof Collection<?>) {
                        totalItemsQuery.setParameterList(paramName,
                                (Collection<?>) paramValue);
                    } else if (paramValue instanceof Object[]) {
                        totalItemsQuery.setParameterList(paramName,
                                (Object[]) paramValue);
                    } else {
                        totalItemsQuery.setParameter(paramName, paramValue);
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug("queryList(): Total record count of HQL = "
                            + totalItemsQuery.getQueryString());
                }
                // The JDBC driver decides the numeric type of a native count(*), which is why it
                // is read as Number and then converted with longValue.
                Number totalItemsObject = (Number) totalItemsQuery.uniqueResult();
                if (log.isDebugEnabled()) {
                    log.debug("queryList(): Total resord count = " + totalItemsObject);
                }
                return new ListResult(data, totalItemsObject.longValue());
            }
        });
    }

    /**
     * 不带分页查询， 根据QueryInfo查询,采用缺省NamedParam hql语句中数据缺省参数用（:paramName）的方式标识，
     * Collection或Object[]类型的参数为空时直接返回空列表
     * 一般用于除Pageable外的条件查询及业务查询。
     * <p/>
     * maxItems不为-1时只返回前maxItems条记录
     *
     * @param queryInfo
     * @return 查询结果列表
     */
    public List<?> queryByQueryInfo(final QueryInfo queryInfo) {
        // executeFind hands back the callback's result as a List; the callback returns either a
        // new empty ArrayList for an empty list parameter or the rows from query.list().
        return getHibernateTemplate().executeFind(new HibernateCallback<Object>() {
            public Object doInHibernate(Session session) {
                Query query = session.createQuery(queryInfo.getHqlString());
                Map paramMap = queryInfo.getNamedParams();
                Set nameKeySet = paramMap.entrySet();
                Iterator it = nameKeySet.iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String paramName = (String) entry.getKey();
                    Object paramValue = entry.getValue();
                    if (paramValue instanceof Collection<?>) {
                        // An empty Collection or array ends the method with an empty list before
                        // the query runs, so the caller gets no rows without a database round
                        // trip.
                        if (((Collection<?>) paramValue).size() == 0)
                            return new ArrayList();
                        query.setParameterList(paramName,
                                (Collection<?>) paramValue);
                        if (log.isDebugEnabled()) {
                            StringBuilder sb = new StringBuilder();
                            for (Object v : (Collection<?>) paramValue) {
                                sb.append(v + " ");
                            }
                            log.debug("queryByQueryInfo(): paramName = "
                                    + paramName + ", paramType = "
                                    + paramValue.getClass().getSimpleName()
                                    + ", paramValue = " + sb.toString());
                        }
                    } else if (paramValue instanceof Object[]) {
                        if (((Object[]) paramValue).length == 0)
                            return new ArrayList();
                        query.setParameterList(paramName,
                                (Object[]) paramValue);
                        if (log.isDebugEnabled()) {
                            StringBuilder sb = new StringBuilder();
                            for (Object v : (Object[]) paramValue) {
                                sb.append(v + " ");
                            }
                            log.debug("queryByQueryInfo(): paramName = "
                                    + paramName + ", paramType = "
                                    + paramValue.getClass().getSimpleName()
                                    + ", paramValue = " + sb.toString());
                        }
                    } else {
                        query.setParameter(paramName, paramValue);
                        if (log.isDebugEnabled()) {
                            log.debug("queryByQueryInfo(): paramName = "
                                    + paramName + ", paramType = "
                                    + paramValue.getClass().getSimpleName()
                                    + ", paramValue = " + paramValue.toString());
                        }
                    }
                }
                // Only maxItems is honoured here: when it is not -1 the first maxItems rows from
                // row 0 are returned and startRowIndex is ignored. E.g. maxItems 5 yields at most
                // 5 rows, while -1 yields all of them.
                if (queryInfo.getMaxItems() == -1) {
                } else {
                    query.setFirstResult(0);
                    query.setMaxResults(queryInfo.getMaxItems());
                }
                if (log.isDebugEnabled()) {
                    log.debug("queryByQueryInfo(): Native SQL = "
                            + query.getQueryString());
                }
                return query.list();
            }
        });
    }

    /**
     * 不带分页查询，根据SQLQueryInfo查询,采用缺省NamedParam
     * sql语句中数据缺省参数用（:paramName）的方式标识，
     * Collection或Object[]类型的参数为空时直接返回空列表
     * 一般用于除Pageable外的条件查询及业务查询。
     *
     * @param sqlQueryInfo
     * @return 查询结果列表
     */
    public List<?> queryByQueryInfo(final SQLQueryInfo sqlQueryInfo) {
        // Native SQL form of the same lookup: entity aliases are registered, then parameters are
        // bound with the same empty-list shortcut, then the result is capped by maxItems alone.
        return getHibernateTemplate().executeFind(new HibernateCallback<Object>() {
            public Object doInHibernate(Session session) {
                SQLQuery query = session.createSQLQuery(sqlQueryInfo.getSqlString());
                Map<String, Class<?>> entities = sqlQueryInfo.getEntities();
                // Registers each alias-to-entity mapping so matching rows are returned as entity
                // objects; getEntities() must not be null.
                for(Entry<String, Class<?>> entry : entities.entrySet()) {
                    query.addEntity(entry.getKey(), entry.getValue());
                } 
                Map paramMap = sqlQueryInfo.getNamedParams();
                Set nameKeySet = paramMap.entrySet();
                Iterator it = nameKeySet.iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String paramName = (String) entry.getKey();
                    Object paramValue = entry.getValue();
                    if (paramValue instanceof Collection<?>) {
                        // Empty Collection or array: an empty list is returned at once and the SQL
                        // is never executed.
                        if (((Collection<?>) paramValue).size() == 0)
                            return new ArrayList();
                        query.setParameterList(paramName,
                                (Collection<?>) paramValue);
                        if (log.isDebugEnabled()) {
                            StringBuilder sb = new StringBuilder();
                            for (Object v : (Collection<?>) paramValue) {
                                sb.append(v + " ");
                            }
                            log.debug("queryByQueryInfo(): paramName = "
                                    + paramName + ", paramType = "
                                    + paramValue.getClass().getSimpleName()
                                    + ", paramValue = " + sb.toString());
                        }
                    } else if (paramValue instanceof Object[]) {
                        if (((Object[]) paramValue).length == 0)
                            return new ArrayList();
                        query.setParameterList(paramName,
                                (Object[]) paramValue);
                        if (log.isDebugEnabled()) {
                            StringBuilder sb = new StringBuilder();
                            for (Object v : (Object[]) paramValue) {
                                sb.append(v + " ");
                            }
                            log.debug("queryByQueryInfo(): paramName = "
                                    + paramName + ", paramType = "
                                    + paramValue.getClass().getSimpleName()
                                    + ", paramValue = " + sb.toString());
                        }
                    } else {
                        query.setParameter(paramName, paramValue);
                        if (log.isDebugEnabled()) {
                            log.debug("queryByQueryInfo(): paramName = "
                                    + paramName + ", paramType = "
                                    + paramValue.getClass().getSimpleName()
                                    + ", paramValue = " + paramValue.toString());
                        }
                    }
                }
                // Same maxItems-only cap as the HQL version, always starting from row 0.
                if (sqlQueryInfo.getMaxItems() == -1) {
                } else {
                    query.setFirstResult(0);
                    query.setMaxResults(sqlQueryInfo.getMaxItems());
                }
                if (log.isDebugEnabled()) {
                    log.debug("queryByQueryInfo(): Native SQL = "
                            + query.getQueryString());
                }
                return query.list();
            }
        });
    }
    
    /**
     * 不带分页查询， 仅根据HQL查询 一般用于除Pageable外的条件查询及业务查询。
     *
     * @param hql
     * @return 查询结果列表
     */
    public List<?> readByHql(final String hql) {
        // Runs the HQL as given with no parameters and no paging, so every matching row is
        // returned and any values must already be written into the string.
        if (log.isDebugEnabled()) {
            log.debug("readByHql(): HQL = " + hql);
        }
        return (List) getHibernateTemplate().execute(new HibernateCallback() {
            public List<?> doInHibernate(Session session) {
                Query query = session.createQuery(hql);
                return query.list();
            }
        });
    }

    /**
     * 执行HQL语句，更新用、删除两用的。
     *
     * @param hql
     */
    public void executeHQL(final String hql) {
        // executeUpdate runs a bulk update or delete directly in the database and the affected-row
        // count it returns is discarded. Bulk statements bypass the session cache, so entities
        // already loaded in the session keep their old state.
        if (log.isDebugEnabled()) {
            log.debug("executeHQL(): HQL = " + hql);
        }
        getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) {
                return session.createQuery(hql).executeUpdate();
            }
        });
    }
    
    /**
     * 执行SQL语句，更新用、删除两用的。
     *
     * @param sql
     */
    public void executeSQL(final String sql) {
        // Native counterpart of executeHQL; the SQL text goes through createSQLQuery and the
        // affected-row count is discarded.
        if (log.isDebugEnabled()) {
            log.debug("executeHQL(): HQL = " + sql);
        }
        getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) {
                return session.createSQLQuery(sql).executeUpdate();
            }
        });
    }

    /**
     * 根据id查询
     * <p/>
     * </b>警告：
     * </b>查询到的对象会从session缓存中移除
     *
     * @param clazz
     * @param id
     * @return 查询到的对象，不存在时为null
     */
    public Object readById(Class<?> clazz, Serializable id) {
        // get returns the object from the session cache or the database, or null when no row has
        // that id; only a found object is evicted.
        Object object = getHibernateTemplate().get(clazz, id);
        if (object != null) {
            // Evicting detaches the object, so later changes to it are not flushed automatically
            // and need an explicit update() to be written.
            getHibernateTemplate().evict(object);
        }
        return object;
    }

    /**
     * 根据某个field进行查询
     *
     * @param clazz
     * @param fieldName
     * @param paramValue
     * @return 查询结果列表
     */
    public List<?> readByField(Class<?> clazz, String fieldName, Object paramValue) {
        // Builds a QueryInfo for the entity with one equality condition on fieldName and runs it
        // through the HQL queryByQueryInfo, so the row limit is whatever maxItems the new
        // QueryInfo carries.
        QueryInfo queryInfo = new QueryInfo(clazz);
        queryInfo.addEq(fieldName, paramValue);
        if (log.isDebugEnabled()) {
            log.debug("readByField(): HQL = " + queryInfo.getHqlString());
        }
        return queryByQueryInfo(queryInfo);
    }

    /**
     * 查询所有的实体
     *
     * @param clazz
     * @return 去重后的实体列表
     */
    public <T> List<T> readAll(Class<T> clazz) {
        // loadAll returns every row of the entity; copying into a HashSet removes duplicates by
        // the entity's equals and hashCode, and the returned order is the set's iteration order,
        // not database order.
        Set<T> returnSet = new HashSet<T>(getHibernateTemplate().loadAll(clazz));
        return new ArrayList<T>(returnSet);
    }

    /**
     * 加锁
     *
     * @param object
     */
    public void lock(Object object) {
        // 以UPGRADE模式加锁
        getHibernateTemplate().lock(object, LockMode.UPGRADE);
    }

    /**
     * insert操作，使用save方法，主key以策略生成，该方法返回主key值
     *
     * @param object
     * @return 主key值
     */
    public Serializable insert(Object object) {
        // save assigns the identifier from the entity's generator strategy and returns it; the
        // INSERT itself may run only when the session flushes.
        return getHibernateTemplate().save(object);
    }

    /**
     * delete操作，从数据库中删除一条数据
     *
     * @param object
     */
    public void delete(Object object) {
        // Removes the row for the given entity, which must carry its identifier.
        getHibernateTemplate().delete(object);
    }

    /**
     * Deletes each entity in the collection through one template call.
     */
    public void deleteAll(Collection<?> list) {
        getHibernateTemplate().deleteAll(list);
    }

    /**
     * update操作，把内存中对象状态往DB中刷,操作场合的状态应该是脱管状态区别于save和persist方法必须
     *
     * @param object
     */
    public void update(Object object) {
        // Reattaches a detached object and schedules an UPDATE of its mapped columns; if the
        // session already holds a different instance with the same id, Hibernate throws rather
        // than merge them.
        getHibernateTemplate().update(object);
    }

    /**
     * 判断编辑模式下指定的字段值是否已经存在
     *
     * @param clazz
     * @param fieldName       列名字
     * @param paramValue      参数值
     * @param identifierName  主键字段
     * @param identifierValue 主键值
     * @return boolean true为已存在，false为不存在
     * <p/>
     * 1. 新增，identifier为null，参数值存在及代表已存在不存在参数值即代表不存在。 2.
     * 修改，identifier不为null，参数值存在，identifier存在且与传入的identifier不等，
     * 则代表，identifier与传入的identifier相比较可以过滤掉当前行，然后既可知道是否参数值已存在
     * 查找表达式为：select * from t where param = ? and id <> ?,当id为null时为新增
     * <p/>
     * true：指定的字段值已经存在
     * false：指定的字段值不存在
     */
    public boolean existsInModifyMode(Class<?> clazz, String fieldName, Object paramValue, String identifierName, Serializable identifierValue) {
        // Builds the duplicate check on one field; a null paramValue goes through addNull instead
        // of addEq, since an equality test against null matches no row in SQL.
        QueryInfo queryInfo = new QueryInfo(clazz);
        queryInfo.addQueryField(fieldName);
        if (paramValue == null) {
            queryInfo.addNull(fieldName);
        } else {
            queryInfo.addEq(fieldName, paramValue);
        }
        // With identifierValue null, as for a new record, no row is excluded and the check matches
        // isExists. Example: editing the row with id 5 whose name is "A", only rows named "A" with
        // an id other than 5 count, so if row 5 alone holds "A" the result is false.
        if (identifierValue != null) {
            queryInfo.addNe(identifierName, identifierValue);
        }
        if (log.isDebugEnabled()) {
            log.debug("existsInModifyMode(): HQL = " + queryInfo.getHqlString());
        }
        // Every matching row is loaded and only the size is checked; a non-empty list means the
        // value is already taken.
        return queryByQueryInfo(queryInfo).size() > 0;
    }

    /**
     * 判断编辑模式下指定的字段值是否已经存在check
     *
     * @param clazz
     * @param fieldNames      列名字
     * @param paramValue      参数值
     * @param identifierName  主键字段
     * @param identifierValue 主键值
     * @return boolean true为已存在，false为不存在
     * <p/>
     * 1. 新增，identifier为null，参数值存在及代表已存在不存在参数值即代表不存在。 2.
     * 修改，identifier不为null，参数值存在，identifier存在且与传入的identifier不等，
     * 则代表，identifier与传入的identifier相比较可以过滤掉当前行，然后既可知道是否参数值已存在
     * 查找表达式为：select * from t where param = ? and id <> ?,当id为null时为新增
     * <p/>
     * true：指定的字段值已经存在
     * false：指定的字段值不存在
     */
    public boolean existsInModifyMode(Class<?> clazz, String[] fieldNames, Object[] paramValue, String identifierName, Serializable identifierValue) {
        // Multi-field form of the same check, used for a combination of values that must be unique
        // together.
        QueryInfo queryInfo = new QueryInfo(clazz);
        for (String fieldName : fieldNames) {
            queryInfo.addQueryField(fieldName);
        }
        // fieldNames and paramValue are paired by index, so paramValue needs at least
        // fieldNames.length entries and extra values are ignored. E.g. fields {name, code} with
        // values {"A", null} give an equality on name and a null test on code.
        for (int i = 0; i < fieldNames.length; i++) {
            if (paramValue[i] == null) {
                queryInfo.addNull(fieldNames[i]);
            } else {
                queryInfo.addEq(fieldNames[i], paramValue[i]);
            }
        }
        // Excludes the row being edited when its id is known; otherwise every row is considered.
        if (identifierValue != null) {
            queryInfo.addNe(identifierName, identifierValue);
        }
        if (log.isDebugEnabled()) {
            log.debug("existsInModifyMode(): HQL = " + queryInfo.getHqlString());
        }
        return queryByQueryInfo(queryInfo).size() > 0;
    }

    /**
     * 新增模式下指定的字段值是否存在。
     *
     * @param clazz
     * @param fieldName  列名字
     * @param paramValue 参数值
     * @return boolean true为存在相同的值，false则为不存在相同的值
     */
    public boolean isExists(Class<?> clazz, String fieldName, Object paramValue) {
        // Same check as existsInModifyMode with no row excluded, suited to a record that has no id
        // yet.
        QueryInfo queryInfo = new QueryInfo(clazz);
        queryInfo.addQueryField(fieldName);
        if (paramValue == null) {
            queryInfo.addNull(fieldName);
        } else {
            queryInfo.addEq(fieldName, paramValue);
        }
        if (log.isDebugEnabled()) {
            log.debug("isExists(): HQL = " + queryInfo.getHqlString());
        }
        return queryByQueryInfo(queryInfo).size() > 0;
    }

    /**
     * 新增模式下指定的字段值是否存在。
     *
     * @param clazz
     * @param fieldNames 列名字
     * @param paramValue 参数值
     * @return boolean true为存在相同的值，false则为不存在相同的值
     */
    public boolean isExists(Class<?> clazz, String[] fieldNames, Object[] paramValue) {
        QueryInfo queryInfo = new QueryInfo(clazz);
        for (String fieldName : fieldNames) {
            queryInfo.addQueryField(fieldName);
        }
        // Values are paired with field names by index; a null value gets addNull and any other
        // value gets addEq.
        for (int i = 0; i < fieldNames.length; i++) {
            if (paramValue[i] == null) {
                queryInfo.addNull(fieldNames[i]);
            } else {
                queryInfo.addEq(fieldNames[i], paramValue[i]);
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug("isExists(): HQL = " + queryInfo.getHqlString());
        }
        // True as soon as the query returns any row carrying this combination of values.
        return queryByQueryInfo(queryInfo).size() > 0;
    }
    

    /**
     * 查询总记录数目
     *
     * @param hql 总记录的hql
     * @return 记录数目
     */
    public Long getRecordCount(String hql) {
        // Everything from the first "order by" onward is dropped, then the text after the first
        // "from" is kept. For example, "from Item i where i.x = 1 order by i.id" gives "select
        // count(*) from  Item i where i.x = 1 ". This method binds no parameters, so the query
        // must have none.
        final String realHql = StringUtils.substringBefore(hql, "order by");

        final String countHql = "select count(*) from " + StringUtils.substringAfter(realHql, "from");

        // The cast to Long holds because an HQL count(*) returns a Long in Hibernate.
        return (Long) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) {
                return session.createQuery(countHql).uniqueResult();
            }
        });
    }

    /**
     * 查询总记录数目
     *
     * @param hql 总记录的hql
     * @param params 按位置绑定的参数
     * @return 记录数目
     */
    public Long getRecordCount(String hql, final Object... params) {
        // Same "order by" stripping and "from" splitting as the one-argument overload.
        final String realHql = StringUtils.substringBefore(hql, "order by");

        final String countHql = "select count(*) from " + StringUtils.substringAfter(realHql, "from");

        return getHibernateTemplate().execute(new HibernateCallback<Long>() {
            public Long doInHibernate(Session session) {
                Query query = session.createQuery(countHql);
                // params is null only when a caller passes an explicit null array; with no varargs
                // it is an empty array and the loop binds nothing.
                if (params != null) {
                    for (int i = 0; i < params.length; i++) {
                        // Binding is positional and zero-based, so params[0] fills the first ? in
                        // the text; the count query keeps a placeholder only if it comes after the
                        // first "from" and before "order by".
                        query.setParameter(i, params[i]);
                    }
                }
                // uniqueResult returns the single count row, typed as Long for HQL count(*).
                return (Long) query.uniqueResult();
            }
        });
    }
}
