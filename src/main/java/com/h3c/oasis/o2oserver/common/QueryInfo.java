/*
 * Builds HQL select statements for one entity plus any number of left-joined entity queries, along
 * with the named parameter values those statements need. Callers chain the add methods. Each one
 * renders a condition through the inner SqlCondition into a where string and stores its value
 * under a name generated from the shared paramIndex counter. getHqlString then assembles select,
 * from, joins, where, group by and order by, appending each directly joined query's parts after
 * this query's own, and getNamedParams merges the parameter maps in the same order. Conditions,
 * selected fields and group fields are qualified with the alias when added, while sort fields and
 * the from clause use the alias current at render time.
 */
package com.h3c.oasis.o2oserver.common;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.TransformerUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <p>Title: QueryInfo</p >
 * <p>Description: sql语句对象</p>
 */
public class QueryInfo implements Serializable {
	/** 状态版本号 */
	private static final long STATE_VERSION = 1L;
	/** 相等 */
	public static final int LOGIC_EQ = 1;
	/** 大于等于 */
	public static final int LOGIC_GE = 2;
	/** 大于 */
	public static final int LOGIC_GT = 3;
	/** 小于等于 */
	public static final int LOGIC_LE = 4;
	/** 小于 */
	public static final int LOGIC_LT = 5;
	/** 不等于 */
	public static final int LOGIC_NE = 6;
	/** 模糊匹配 */
	public static final int LOGIC_LIKE = 7;
	/** 长度 */
	public static final int LOGIC_LENGTH_EQ = 8;
	/** 为空 */
	public static final int LOGIC_NULL = 9;
	/** 非空 */
	public static final int LOGIC_NOT_NULL = 10;
	/** 包含于 */
	public static final int LOGIC_IN = 11;
	/** 不包含于 */
	public static final int LOGIC_NI = 12;

	/** 右为通配符 */
	public static final int LIKE_MODE_START = 13;
	/** 左为通配符 */
	public static final int LIKE_MODE_END = 14;
	/** 左右为通配符 */
	public static final int LIKE_MODE_ANY = 15;

	/** 别名，区分大小写 */
	private String alias;
	/** 实体类名称，区分大小写 */
	private String entityName;
	/** 实体类 */
	private Class<?> entityClass;
	/** 是否加载或关联该实体类对应的对象 */
	private boolean fetchEager;
	/** new ClassInfo()标记 */
	private boolean entityFlag = false;

	/** 返回的字段或者对象的简单属性名称，区分大小写 */
	private Set<String> queryFields = new LinkedHashSet<String>();
	/** where语句字段，区分大小写 */
	private Set<String> whereConditions = new LinkedHashSet<String>();
	/** 排序的字段和排序方式，key=字段名（区分大小写），value true=asc,false=desc */
	private Map<String, Boolean> sortFields = new LinkedHashMap<String, Boolean>();
	/** group by的字段，区分大小写 */
	private Set<String> groupByFields = new LinkedHashSet<String>();
	/** 查询参数 */
	private Map<String, Object> paramValues = new LinkedHashMap<String, Object>();
	/** left join的查询条件 */
	private List<QueryInfo> leftJoinQueryInfos = new ArrayList<QueryInfo>();

	/** 开始行 */
	private int startRowIndex = -1;
	/** 最大读取条目 */
	private int maxItems = -1;
	/** 最大页数，默认-1 */
	private int pageCountLimit = -1;

	/** 用于构造参数名 */
	private int paramIndex = 1;

	/** 是否转义包含的like查询条件 */
	private boolean transformLike = true;
	

	/**
	 * 查询构造器
	 */
	public QueryInfo() {}

	/**
	 * 查询构造器
	 * @param queryInfo
	 */
	public QueryInfo(QueryInfo queryInfo) {
		// The collections are copied through clone, which is shallow: the copy gets new sets and
		// maps, but parameter values are shared objects. The casts require the source collections
		// to still be LinkedHashSet or LinkedHashMap. A Set of another type installed with
		// setQueryFields makes this constructor throw ClassCastException.
		this.alias = queryInfo.alias;
		this.entityClass = queryInfo.entityClass;
		this.entityFlag = queryInfo.entityFlag;
		this.entityName = queryInfo.entityName;
		this.fetchEager = queryInfo.fetchEager;
		this.groupByFields = (Set<String>) ((LinkedHashSet<String>) queryInfo.groupByFields).clone();
		// Each join query is passed through the commons-collections clone transformer into a new
		// list, so adding joins to the copy does not touch the source list; collect returns an
		// ArrayList, which the cast relies on.
		this.leftJoinQueryInfos = (ArrayList<QueryInfo>) CollectionUtils.collect(queryInfo.leftJoinQueryInfos, TransformerUtils.cloneTransformer());
		this.maxItems = queryInfo.maxItems;
		this.pageCountLimit = queryInfo.pageCountLimit;
		this.paramValues = (Map<String, Object>) ((LinkedHashMap<String, Object>) queryInfo.paramValues).clone();
		// The counter is carried over, so new conditions on the copy continue numbering after the
		// copied ones instead of reusing a name already in paramValues.
		this.paramIndex = queryInfo.paramIndex;
		this.queryFields = (Set<String>) ((LinkedHashSet<String>) queryInfo.queryFields).clone();
		this.sortFields = (Map<String, Boolean>) ((LinkedHashMap<String, Boolean>) queryInfo.sortFields).clone();
		this.startRowIndex = queryInfo.startRowIndex;
		this.transformLike = queryInfo.transformLike;
		this.whereConditions = (Set<String>) ((LinkedHashSet<String>) queryInfo.whereConditions).clone();
	}

	/**
	 * 查询构造器
	 * @param entityName
	 * @param alias
	 */
	public QueryInfo(String entityName, String alias) {
		// entityClass stays null on this path; only entityName and alias take part in building the
		// HQL.
		this.entityName = entityName;
		this.alias = alias;
		this.entityFlag = false;
	}

	/**
	 * 查询构造器
	 * @param entityClass 实体类
	 * @param entityFlag true=new Class()
	 */
	public QueryInfo(Class<?> entityClass, boolean entityFlag) {
		this.entityClass = entityClass;
		// The simple class name becomes the HQL entity name, so com.example.User gives "User" and,
		// with no alias set, the alias "user".
		this.entityName = entityClass.getSimpleName();
		this.entityFlag = entityFlag;
	}

	/**
	 * 查询构造器
	 * @param entityClass 实体类
	 */
	public QueryInfo(Class<?> entityClass) {
		this.entityClass = entityClass;
		this.entityName = entityClass.getSimpleName();
		this.entityFlag = false;
	}

	/**
	 * 查询构造器
	 * @param entityClass 实体类
	 * @param entityFlag true=new Class()
	 * @param startRowIndex 开始行
	 * @param maxItems 最大读取条数
	 */
	public QueryInfo(Class<?> entityClass, boolean entityFlag, int startRowIndex, int maxItems) {
		// startRowIndex is assigned directly here, not through setStartRowIndex, so values below
		// -1 are kept as given.
		this.entityClass = entityClass;
		this.entityName = entityClass.getSimpleName();
		this.entityFlag = entityFlag;
		this.startRowIndex = startRowIndex;
		this.maxItems = maxItems;
	}

	/**
	 * 查询构造器
	 * @param entityClass 实体类
	 * @param startRowIndex 开始行
	 * @param maxItems 最大读取条数
	 */
	public QueryInfo(Class<?> entityClass, int startRowIndex, int maxItems) {
		// Like the constructor above, this one skips the clamp in setStartRowIndex.
		this.entityClass = entityClass;
		this.entityName = entityClass.getSimpleName();
		this.entityFlag = false;
		this.startRowIndex = startRowIndex;
		this.maxItems = maxItems;
	}

	/**
	 * 未设置别名时取entityName首字母小写，即entity属性名称
	 * @return alias
	 */
	public String getAlias() {
		// With a blank alias, the first letter of entityName is lowered: "UserInfo" gives
		// "userInfo". entityName must then be non-null and non-empty, or this throws. Every add
		// method calls this, so stored strings use the alias in effect at the time of the call.
		return StringUtils.isNotBlank(alias) ? alias
				: entityName.substring(0, 1).toLowerCase() + entityName.substring(1);
	}

	/**
	 * id DESC
	 * @return sort
	 */
	public String getSortClauses() {
		// Keys are qualified now with the current alias; true gives asc and false gives desc.
		// Example: alias user and entries id=false, max(age)=true give "user.id desc,
		// max(user.age) asc". With no sort fields, join yields an empty string, not null.
		Set<String> set = new LinkedHashSet<String>();
		for (String key : sortFields.keySet()) {
			if (sortFields.get(key)) {
				set.add(qualifySortField(key) + " asc");
			} else {
				set.add(qualifySortField(key) + " desc");
			}
		}
		return StringUtils.join(set.iterator(), ", ");
	}

	/**
	 * where条件，以and连接
	 * @return where
	 */
	public String getWhereClauses() {
		// Conditions are joined in insertion order, and null means none; getHqlString tests the
		// result with isNotBlank.
		return (whereConditions.size() == 0) ? null
				: StringUtils.join(whereConditions.iterator(), " and ");
	}

	/**
	 * id
	 * @return group
	 */
	public String getGroupClauses() {
		// Group strings were qualified when added, so they are joined as stored; null means none.
		return (groupByFields.size() == 0) ? null
				: StringUtils.join(groupByFields.iterator(), ", ");
	}

	/**
	 * select id,name ...
	 * @return select
	 */
	private String buildSelectClause() {
		// Own selected fields come first, followed by each join's fields in join order. Example:
		// entityFlag true, entityName UserVo, fields user.id and user.name, and a join field
		// dept.name give "new UserVo(user.id, user.name, dept.name)"; without the flag the result
		// is "user.id, user.name, dept.name".
		StringBuilder query = new StringBuilder();
		if (queryFields.size() > 0) {
			if (entityFlag) {
				query.append("new ").append(entityName).append("(")
				.append(StringUtils.join(this.queryFields.iterator(), ", "));
				for (QueryInfo leftJoinQueryInfo : leftJoinQueryInfos) {
					if (leftJoinQueryInfo.getQueryFields().size() != 0) {
						query.append(", ").append(StringUtils.join(leftJoinQueryInfo.getQueryFields().iterator(), ", "));
					}
				}
				query.append(")");
			} else {
				query.append(StringUtils.join(this.queryFields.iterator(), ", "));
				for (QueryInfo leftJoinQueryInfo : leftJoinQueryInfos) {
					if (leftJoinQueryInfo.getQueryFields().size() != 0) {
						query.append(", ").append(StringUtils.join(leftJoinQueryInfo.getQueryFields().iterator(), ", "));
					}
				}
			}
		} else {
			// 对于leftjoin
			List<String> queryFieldStrings = new ArrayList<String>();
			// With no own fields, the select list is built only from the join queries' fields.
			for (QueryInfo leftJoinQueryInfo : leftJoinQueryInfos) {
				queryFieldStrings.addAll(leftJoinQueryInfo.getQueryFields());
			}
			if (queryFieldStrings.size() != 0) {
				if (entityFlag) {
					query.append("new ").append(entityName).append("(")
							.append(StringUtils.join(queryFieldStrings.iterator(), ", ")).append(")");
				} else {
					query.append(StringUtils.join(queryFieldStrings.iterator(), ", "));
				}
			} else {
				// With no fields anywhere, the whole entity is selected by its alias, e.g. "select
				// user from User user".
				query.append(getAlias());
			}
		}
		return query.toString();
	}

	/**
	 * @return select xx,xx from xx
	 */
	public String getHqlString() {
		// Only direct joins are read; joins added to a join query do not appear in this string.
		// Each join renders as "left join" or "left join fetch", followed by the join's entityName
		// and alias.
		StringBuilder hql = new StringBuilder("select ").append(buildSelectClause()).append(" from ").append(getFromClause());
		// 左连接
		for (QueryInfo leftJoinQueryInfo : leftJoinQueryInfos) {
			if (leftJoinQueryInfo.isFetchEager()) {
				hql.append(" left join fetch ").append(leftJoinQueryInfo.getEntityName()).append(" ").append(leftJoinQueryInfo.getAlias());
			} else {
				hql.append(" left join ").append(leftJoinQueryInfo.getEntityName()).append(" ").append(leftJoinQueryInfo.getAlias());
			}
		}
		// Where语句
		String whereClause = getWhereClauses();
		// Both branches produce the same combined text, this query's conditions first and then
		// each join's; the split only keeps the keyword "where" from being written twice or
		// written with nothing after it. Example: empty own conditions and one join with "dept.id
		// = :dept_param1" give " where dept.id = :dept_param1".
		if (StringUtils.isNotBlank(whereClause)) {
			hql.append(" where ").append(whereClause);
			for (QueryInfo leftJoinQueryInfo : leftJoinQueryInfos){
				String where = leftJoinQueryInfo.getWhereClauses();
				if (StringUtils.isNotBlank(where)) {
					hql.append(" and ").append(where);
				}
			}
		} else if (leftJoinQueryInfos.size() != 0) {
			List<String> sql = new ArrayList<String>();
			for (QueryInfo queryInfo : leftJoinQueryInfos) {
				String where = queryInfo.getWhereClauses();
				if (StringUtils.isNotBlank(where)) {
					sql.add(where);
				}
			}
			if (sql.size() != 0) {
				hql.append(" where ").append(StringUtils.join(sql.iterator(), " and "));
			}
		}
		// GroupBy
		String groupBy = getGroupClauses();
		// Same pattern as the where clause: own group fields first, then each join's, under a
		// single "group by".
		if (StringUtils.isNotBlank(groupBy)) {
			hql.append(" group by ").append(groupBy);
			for (QueryInfo leftJoinQueryInfo : leftJoinQueryInfos){
				String group = leftJoinQueryInfo.getGroupClauses();
				if (StringUtils.isNotBlank(group)) {
					hql.append(", ").append(group);
				}
			}
		} else if (leftJoinQueryInfos.size() != 0) {
			List<String> sql = new ArrayList<String>();
			for (QueryInfo queryInfo : leftJoinQueryInfos) {
				String group = queryInfo.getGroupClauses();
				if (StringUtils.isNotBlank(group)) {
					sql.add(group);
				}
			}
			if (sql.size() != 0) {
				hql.append(" group by ").append(StringUtils.join(sql.iterator(), ", "));
			}
		}
		// order by
		String order = getSortClauses();
		// Join sort clauses are qualified with each join's own alias by its getSortClauses, then
		// appended after this query's clauses.
		if (StringUtils.isNotBlank(order)) {
			hql.append(" order by ").append(order);
			for (QueryInfo leftJoinQueryInfo : leftJoinQueryInfos){
				String order2 = leftJoinQueryInfo.getSortClauses();
				if (StringUtils.isNotBlank(order2)) {
					hql.append(", ").append(order2);
				}
			}
		} else if (leftJoinQueryInfos.size() != 0) {
			List<String> sql = new ArrayList<String>();
			for (QueryInfo queryInfo : leftJoinQueryInfos) {
				String order2 = queryInfo.getSortClauses();
				if (StringUtils.isNotBlank(order2)) {
					sql.add(order2);
				}
			}
			if (sql.size() != 0) {
				hql.append(" order by ").append(StringUtils.join(sql.iterator(), ", "));
			}

		}
		// The string carries parameter placeholders only; values come from getNamedParams, and
		// startRowIndex and maxItems are not part of the text.
		return hql.toString();
	}

	/**
	 * 添加left join查询
	 * @param queryInfo left join的查询条件
	 * @return qi
	 */
	public QueryInfo addLeftJoin(QueryInfo queryInfo) {
		// A null join is ignored. The join is held by reference, so later changes to it appear in
		// the next rendered HQL. Its parameter names carry its own alias, which keeps them apart
		// from this query's names as long as the aliases differ.
		if (queryInfo != null) {
			leftJoinQueryInfos.add(queryInfo);
		}
		return this;
	}

	/**
	 * 添加 name=value
	 * @param name	参数名
	 * @param value	参数值
	 * @return qi
	 */
	public QueryInfo addEq(String name, Object value) {
		// A blank name or null value adds nothing, so null matching needs addNull. Each call takes
		// a fresh parameter name, so repeating addEq("id", 1) on alias user yields two conditions,
		// "user.id = :user_param1" and "user.id = :user_param2", and both stay in the set.
		if (StringUtils.isNotBlank(name) && value != null) {
			SqlCondition sqlc = new SqlCondition(getAlias(), name, value, LOGIC_EQ);
			whereConditions.add(sqlc.toString());
			paramValues.put(sqlc.getNamedParameter(), sqlc.getValue());
		}
		return this;
	}

	/**
	 * 添加 name>=value
	 * @param name
	 * @param value
	 * @return qi
	 */
	public QueryInfo addGe(String name, Object value) {
		// Same flow as addEq: addGe("age", 18) on alias user with paramIndex 2 renders "user.age
		// >= :user_param2" and binds 18 to user_param2.
		if (StringUtils.isNotBlank(name) && value != null) {
			SqlCondition sqlc = new SqlCondition(getAlias(), name, value, LOGIC_GE);
			whereConditions.add(sqlc.toString());
			paramValues.put(sqlc.getNamedParameter(), sqlc.getValue());
		}
		return this;
	}

	/**
	 * 添加 name>value
	 * @param name
	 * @param value
	 * @return qi
	 */
	public QueryInfo addGt(String name, Object value) {
		// Same flow as addEq, rendered with ">".
		if (StringUtils.isNotBlank(name) && value != null) {
			SqlCondition sqlc = new SqlCondition(getAlias(), name, value, LOGIC_GT);
			whereConditions.add(sqlc.toString());
			paramValues.put(sqlc.getNamedParameter(), sqlc.getValue());
		}
		return this;
	}

	/**
	 * name<value
	 * @param name
	 * @param value
	 * @return qi
	 */
	public QueryInfo addLt(String name, Object value) {
		// Same flow as addEq, rendered with "<".
		if (StringUtils.isNotBlank(name) && value != null) {
			SqlCondition sqlc = new SqlCondition(getAlias(), name, value, LOGIC_LT);
			whereConditions.add(sqlc.toString());
			paramValues.put(sqlc.getNamedParameter(), sqlc.getValue());
		}
		return this;
	}

	/**
	 * name<=value
	 * @param name
	 * @param value
	 * @return qi
	 */
	public QueryInfo addLe(String name, Object value) {
		// Same flow as addEq, rendered with "<=".
		if (StringUtils.isNotBlank(name) && value != null) {
			SqlCondition sqlc = new SqlCondition(getAlias(), name, value, LOGIC_LE);
			whereConditions.add(sqlc.toString());
			paramValues.put(sqlc.getNamedParameter(), sqlc.getValue());
		}
		return this;
	}

	/**
	 * name!=value
	 * @param name
	 * @param value
	 * @return qi
	 */
	public QueryInfo addNe(String name, Object value) {
		// Same flow as addEq, rendered with "!=".
		if (StringUtils.isNotBlank(name) && value != null) {
			SqlCondition sqlc = new SqlCondition(getAlias(), name, value, LOGIC_NE);
			whereConditions.add(sqlc.toString());
			paramValues.put(sqlc.getNamedParameter(), sqlc.getValue());
		}
		return this;
	}

	/**
	 * name like 'pattern'
	 * @param name
	 * @param value
	 * @param likeMode
	 * @param ignoreCase	是否忽略大小写
	 * @return qi
	 */
	public QueryInfo addLike(String name, Object value, Integer likeMode, boolean ignoreCase) {
		if (StringUtils.isNotBlank(name) && value != null) {
			SqlCondition sqc = null;
			// For case-insensitive matching, "upper(" is glued to the alias and ")" to the field,
			// so toString produces "upper(user.name)"; the value must then be a String, because it
			// is cast and upper-cased.
			if (ignoreCase) {
				sqc = new SqlCondition("upper(" + getAlias(), name + ")",
						((String) value).toUpperCase(), LOGIC_LIKE, likeMode);
				whereConditions.add(sqc.toString());
			} else {
				sqc = new SqlCondition(getAlias(), name, value, LOGIC_LIKE, likeMode);
				whereConditions.add(sqc.toString());
			}
			if (transformLike) {
				// The condition took this query's flag when it was made, so the where string
				// built above already has the escape clause.
				sqc.setTransformLike(true);
				// The value is escaped through CommonUtils.transformLikeCondition, which adds the
				// wildcards of likeMode.
				paramValues.put(sqc.getNamedParameter(), CommonUtils.transformLikeCondition(String.valueOf(sqc.getValue()), likeMode));
			} else  {
				// Without escaping and with no likeMode, the value is bound as given, so the
				// caller supplies any wildcards, as in "%x%".
				if(likeMode == null){
					paramValues.put(sqc.getNamedParameter(), sqc.getValue());
				} else {
					// Examples for value "abc": LIKE_MODE_START binds "abc%", LIKE_MODE_END binds
					// "%abc", and LIKE_MODE_ANY binds "%abc%".
					switch (likeMode) {						
						case LIKE_MODE_START:
							paramValues.put(sqc.getNamedParameter(), sqc.getValue() + "%");
							break;
						case LIKE_MODE_END:
							paramValues.put(sqc.getNamedParameter(), "%" + sqc.getValue());
							break;
						case LIKE_MODE_ANY:
							paramValues.put(sqc.getNamedParameter(), "%" + sqc.getValue() + "%");
							break;
						// Any other likeMode number is treated like LIKE_MODE_ANY.
						default :
							paramValues.put(sqc.getNamedParameter(), "%" + sqc.getValue() + "%");
							break;
					}
				}
			}
		}
		return this;
	}

	public QueryInfo addLike(String name, Object value, Integer likeMode) {
		// Delegates with case-sensitive matching.
		return addLike(name, value, likeMode, false);
	}
	
	/**
	 * name like 'pattern'
	 * @param name
	 * @param value
	 * @return qi
	 */
	public QueryInfo addLike(String name, Object value) {
		// Delegates with no likeMode and case-sensitive matching; with transformLike off, the
		// value is bound unchanged.
		return addLike(name, value, null, false);
	}
	
	/**
	 * name in (x,y,z)
	 * @param name
	 * @param values
	 * @return qi
	 */
	public QueryInfo addIn(String name, Object[] values) {
		// The whole array is bound as the single parameter value. Only a null array is skipped, so
		// an empty array still adds a condition.
		if (StringUtils.isNotBlank(name) && values != null) {
			SqlCondition sqlc = new SqlCondition(getAlias(), name, values, LOGIC_IN);
			whereConditions.add(sqlc.toString());
			paramValues.put(sqlc.getNamedParameter(), sqlc.getValue());
		}
		return this;
	}
	
	/**
	 * name in (x,y,z)
	 * @param name
	 * @param col
	 * @return qi
	 */
	public QueryInfo addIn(String name, Collection<?> col) {
		// Same as the array form, with the collection bound as the parameter value.
		if (StringUtils.isNotBlank(name) && col != null) {
			SqlCondition sqlc = new SqlCondition(getAlias(), name, col, LOGIC_IN);
			whereConditions.add(sqlc.toString());
			paramValues.put(sqlc.getNamedParameter(), sqlc.getValue());
		}
		return this;
	}
	
	/**
	 * name not in (x,y,z)
	 * @param name
	 * @param values
	 * @return qi
	 */
	public QueryInfo addNotIn(String name, Object[] values) {
		// Renders "not in(:name)" with the array bound as one value; only null is skipped.
		if (StringUtils.isNotBlank(name) && values != null) {
			SqlCondition sqlc = new SqlCondition(getAlias(), name, values, LOGIC_NI);
			whereConditions.add(sqlc.toString());
			paramValues.put(sqlc.getNamedParameter(), sqlc.getValue());
		}
		return this;
	}
	
	/**
	 * name not in (x,y,z)
	 * @param name
	 * @param col
	 * @return qi
	 */
	public QueryInfo addNotIn(String name, Collection<?> col) {
		// Collection form of addNotIn, with the same null rule.
		if (StringUtils.isNotBlank(name) && col != null) {
			SqlCondition sqlc = new SqlCondition(getAlias(), name, col, LOGIC_NI);
			whereConditions.add(sqlc.toString());
			paramValues.put(sqlc.getNamedParameter(), sqlc.getValue());
		}
		return this;
	}
	
	/**
	 * name is null
	 * @param name
	 * @return qi
	 */
	public QueryInfo addNull(String name) {
		// No value is bound, but toString still consumes a parameter number. On a fresh query,
		// addNull("deleted") followed by addEq("id", 5) gives "user.deleted is null " and "user.id
		// = :user_param2".
		if (StringUtils.isNotBlank(name)) {
			SqlCondition sqlc = new SqlCondition(getAlias(), name, LOGIC_NULL);
			whereConditions.add(sqlc.toString());
		}
		return this;
	}

	/**
	 * name is not null
	 * @param name
	 * @return qi
	 */
	public QueryInfo addNotNull(String name) {
		if (StringUtils.isNotBlank(name)) {
			SqlCondition sqlc = new SqlCondition(getAlias(), name, LOGIC_NOT_NULL);
			whereConditions.add(sqlc.toString());
		}
		return this;
	}
	
	/**
	 * length(name) = value
	 * @param name
	 * @param value
	 * @return qi
	 */
	public QueryInfo addLengthEq(String name, Integer value) {
		// The Integer overload of SqlCondition is chosen, and it renders "length(user.name) =
		// :user_param1" with the integer bound to that name.
		if (StringUtils.isNotBlank(name) && value != null) {
			SqlCondition sqlc = new SqlCondition(getAlias(), name, value, LOGIC_LENGTH_EQ);
			whereConditions.add(sqlc.toString());
			paramValues.put(sqlc.getNamedParameter(), sqlc.getValue());
		}
		return this;
	}

	/**
	 * select count(alias.name)，name为空时count(*)
	 * @param name
	 * @return qi
	 */
	public QueryInfo addCountField(String name) {
		// Example: "id" gives "count(user.id)", and a blank name gives "count(*)". Because
		// queryFields is a set, an identical second call adds nothing.
		if (StringUtils.isNotBlank(name)) {
			queryFields.add("count(" + getAlias() + "." + name + ")");
		} else {
			queryFields.add("count(*)");
		}
		return this;
	}

	/**
	 * select sum(alias.name)
	 * @param name
	 * @return qi
	 */
	public QueryInfo addSumField(String name) {
		// Unlike addCountField, a blank name adds nothing here.
		if (StringUtils.isNotBlank(name)) {
			queryFields.add("sum(" + getAlias() + "." + name + ")");
		}
		return this;
	}

	/**
	 * group by alias.name
	 * @param name
	 * @return qi
	 */
	public QueryInfo addGroupField(String name) {
		if (StringUtils.isNotBlank(name)) {
			// Qualified with the alias current at the time of the call.
			groupByFields.add(getAlias() + "." + name);
		}
		return this;
	}

	/**
	 * select id
	 * @param name
	 * @return qi
	 */
	public QueryInfo addQueryField(String name) {
		if (StringUtils.isNotBlank(name)) {
			// Insertion order sets the select order, and with entityFlag the argument order of the
			// "new X(...)" expression; duplicates are dropped by the set.
			queryFields.add(getAlias() + "." + name);
		}
		return this;
	}

	/**
	 * distinct id
	 * @param name
	 * @param fullFlag
	 * @return qi
	 */
	public QueryInfo addQueryField(String name, boolean fullFlag) {
		if (StringUtils.isNotBlank(name)) {
			if (fullFlag) {
				// fullFlag wraps the field as "distinct(user.id)".
				queryFields.add("distinct(" + getAlias() + "." + name + ")");
			} else {
				queryFields.add(getAlias() + "." + name);
			}
		}
		return this;
	}

	/** 
     * 为每个字段添加别名后加入查询字段
     * @param names 字段名称
     * @return qi
     */  
	public QueryInfo addQueryField(String[] names) {
		// A null array throws NullPointerException; blank entries are skipped by addQueryField.
		for (String name: names) {
			this.addQueryField(name);
		}
		return this;
	}
	
	/**
	 * id asc
	 * @param name
	 * @param asc
	 * @return qi
	 */
	public QueryInfo addSortField(String name, boolean asc) {
		// Putting an existing name again keeps its original position and replaces its direction:
		// adding id asc, then name desc, then id desc gives "user.id desc, user.name desc".
		if (StringUtils.isNotBlank(name)) {
			sortFields.put(name, asc);
		}
		return this;
	}

	/**
	 * clear sort
	 * @return qi
	 */
	public QueryInfo clearSortFields() {
		// Like the other clear methods, this affects only this query; join queries keep their own
		// fields.
		sortFields.clear();
		return this;
	}

	/**
	 * clear group
	 * @return qi
	 */
	public QueryInfo clearGroupFields() {
		groupByFields.clear();
		return this;
	}

	/**
	 * clear select
	 * @return qi
	 */
	public QueryInfo clearQueryFields() {
		queryFields.clear();
		return this;
	}

	/**
	* 清空where条件和查询参数
	* @return qi
	*/
	public QueryInfo clearConditions() {
		// paramIndex is not reset, so after user_param3 the next condition still gets user_param4;
		// join queries keep their own conditions.
		whereConditions.clear();
		paramValues.clear();
		return this;
	}
	
	/**
	 * 重置刷新QueryInfo，queryInfo.reset().addLike("name", "%x%")...
	 * @return qi
	 */
	public QueryInfo reset() {
		// Restores the counter to 1 and drops joins, but keeps entity, alias, paging, entityFlag,
		// fetchEager and transformLike.
		paramIndex = 1;
		queryFields.clear();
		whereConditions.clear();
		sortFields.clear();
		groupByFields.clear();
		leftJoinQueryInfos.clear();
		paramValues.clear();
		return this;
	}

	/**
	 * @return Map<String, Object> param
	 */
	public Map<String, Object> getNamedParams() {
		// Returns a new map on each call, filled with this query's parameters and then each
		// join's.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		if (paramValues.size() != 0) {
			params.putAll(paramValues);
		}
		// Only direct joins' own maps are merged. A join with the same alias produces equal keys,
		// and the later entry overwrites the earlier one.
		for (QueryInfo queryInfo :leftJoinQueryInfos) {
			if (queryInfo.getParamValues().size() != 0) {
				params.putAll(queryInfo.getParamValues());
			}
		}
		return params;
	}

	/**
	 * 给字段自动加上别名
	 * @param orderField 排序的字段
	 * @return Return the qualified field name
	 */
	private String qualifySortField(String orderField) {
		// Example with alias user: "max(age)" gives func "age" and returns "max(user.age)", while
		// "id" has no parentheses and returns "user.id".
		String func = StringUtils.substringBetween(orderField, "(", ")");
		String qualifiedField;
		if (StringUtils.isNotBlank(func)) {
			qualifiedField = StringUtils.substringBeforeLast(orderField, "(") + "(" + getAlias() + "." + func + ")";
		} else {
			qualifiedField = getAlias() + "." + orderField;
		}
		return qualifiedField;
	}

	public String getEntityName() {
		return entityName;
	}

	public Map<String, Object> getParamValues() {
		// Returns the live map, so changes made through it change what getNamedParams returns.
		return paramValues;
	}

	public Set<String> getGroupByFields() {
		return groupByFields;
	}

	public boolean isTransformLike() {
		return transformLike;
	}

	public void setTransformLike(boolean transformLike) {
		this.transformLike = transformLike;
	}

	public Class<?> getEntityClass() {
		return entityClass;
	}

	public void setEntityClass(Class<?> entityClass) {
		this.entityClass = entityClass;
	}

	/**
	 * @return entity alias
	 */
	public String getFromClause() {
		// Example: entityName User with no alias gives "User user".
		return entityName + " " + getAlias();
	}

	public Map<String, Boolean> getSortFields() {
		return sortFields;
	}

	public int getMaxItems() {
		return maxItems;
	}
	
	public int getStartRowIndex(){
		return startRowIndex;
	}

	public void setMaxItems(int maxItems) {
		this.maxItems = maxItems;
	}
	
	public void setStartRowIndex(int startRowIndex) {
		// Values below -1 become 0, while -1 itself is kept; for example, -5 is stored as 0.
		if (startRowIndex < -1) {
			startRowIndex = 0;
		}
		this.startRowIndex = startRowIndex;
	}

	public int getPageCountLimit() {
		return pageCountLimit;
	}
	
	public void setPageCountLimit(int pageCountLimit){
		this.pageCountLimit = pageCountLimit;
	}

	public void setAlias(String alias) {
		// A new alias affects later conditions and fields, and the from and sort clauses, but not
		// strings already stored.
		this.alias = alias;
	}
	
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	
	public boolean isEntityFlag() {
		return entityFlag;
	}

	public void setEntityFlag(boolean entityFlag) {
		this.entityFlag = entityFlag;
	}
	
	public List<QueryInfo> getLeftJoinQueryInfos() {
		return leftJoinQueryInfos;
	}
	
	public void setLeftJoinQueryInfos(List<QueryInfo> leftJoinQueryInfos) {
		// Replaces the list itself, so later addLeftJoin calls add to the list passed in.
		this.leftJoinQueryInfos = leftJoinQueryInfos;
	}
	
	/**
	 * 查询条件
	 */
	final class SqlCondition {
		/** like的样式 */
		private Integer likeMode;
		/** 实体别名 */
		private String entityAlias;
		/** 逻辑 */
		private Integer logic = LOGIC_EQ;
		/** 字段名 区分大小写 */
		private String queryField;
		/** 命名参数 */
		private String namedParameter;
		/** 条件值 */
		private Object value;
		/** 是否转义包含的like查询条件，取所属查询的设置 */
		private boolean transformLike = QueryInfo.this.transformLike;

		/**
		 * id = 1
		 * @param entityAlias
		 * @param queryField
		 * @param value
		 * @param logic
		 */
		public SqlCondition(String entityAlias, String queryField, Object value, Integer logic) {
			// SqlCondition is an inner class: toString reads the outer getAlias and advances the
			// outer paramIndex, so conditions from the same query share one counter.
			this.entityAlias = entityAlias;
			this.queryField = queryField;
			this.value = value;
			this.logic = logic;
		}

		/**
		 * id is null 
		 * @param entityAlias
		 * @param queryField
		 * @param logic
		 */
		public SqlCondition(String entityAlias, String queryField, Integer logic) {
			// Used for null checks, which render no placeholder and bind no value.
			this.entityAlias = entityAlias;
			this.queryField = queryField;
			this.logic = logic;
		}

		/**
		 * id like "1"
		 * @param entityAlias
		 * @param queryField
		 * @param value
		 * @param logic
		 * @param likeMode
		 */
		public SqlCondition(String entityAlias, String queryField, Object value, Integer logic, Integer likeMode) {
			this.entityAlias = entityAlias;
			this.queryField = queryField;
			this.value = value;
			this.logic = logic;
			this.likeMode = likeMode;
		}

		public SqlCondition(String entityAlias, String queryField, Integer value, Integer logic)	{
			this.entityAlias = entityAlias;
			this.queryField = queryField;
			// Picked by the compiler for Integer values, as in addLengthEq, because it is more
			// specific than the Object overload.
			this.value = value;
			this.logic = logic;
		}

		public Integer getLikeMode() {
			return likeMode;
		}

		public Integer getLogic() {
			return logic;
		}

		public String getNamedParameter() {
			return namedParameter;
		}

		public void setNamedParameter(String namedParameter) {
			this.namedParameter = namedParameter;
		}

		public String getQueryField() {
			return queryField;
		}
		
		public Object getValue() {
			return value;
		}
		
		public void setLikeMode(Integer likeMode) {
			this.likeMode = likeMode;
		}

		public void setLogic(Integer logic) {
			this.logic = logic;
		}

		public void setQueryField(String queryField) {
			this.queryField = queryField;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public String getEntityAlias() {
			return entityAlias;
		}
		
		public void setEntityAlias(String entityAlias) {
			this.entityAlias = entityAlias;
		}
		
		public boolean isTransformLike() {
			return transformLike;
		}

		public void setTransformLike(boolean transformLike) {
			this.transformLike = transformLike;
		}

		@Override
		public String toString() {
			// Each call takes a fresh parameter name and advances paramIndex, so toString must run
			// exactly once per condition and before getNamedParameter is read; until then the
			// name is null. Example: alias "user" with paramIndex 3 gives "user_param3", and
			// paramIndex becomes 4.
			namedParameter = getAlias() + "_param" + paramIndex;
			paramIndex++;
			// queryField is overwritten with its qualified form, so getQueryField returns
			// "user.name" or "length(user.name)" afterwards.
			if (logic == LOGIC_LENGTH_EQ) {
				setQueryField("length(" + entityAlias + "." + queryField + ")");
			} else {
				setQueryField(entityAlias + "." + queryField);
			}
			StringBuilder condition = new StringBuilder(queryField);
			switch (logic) {
				case LOGIC_GE:
					condition.append(" >= :").append(namedParameter);
					break;
				case LOGIC_GT:
					condition.append(" > :").append(namedParameter);
					break;
				case LOGIC_LE:
					condition.append(" <= :").append(namedParameter);
					break;
				case LOGIC_LT:
					condition.append(" < :").append(namedParameter);
					break;
				case LOGIC_EQ:
					condition.append(" = :").append(namedParameter);
					break;
				case LOGIC_NE:
					condition.append(" != :").append(namedParameter);
					break;
				case LOGIC_LIKE:
					condition.append(" like :").append(namedParameter);
					// The escape clause follows the query's transformLike, which the condition
					// took when it was made.
					if (transformLike) {condition.append(" " + CommonUtils.getSqlEscapeBackslash());}
					break;
				case LOGIC_LENGTH_EQ:
					condition.append(" = :").append(namedParameter);
					break;
				case LOGIC_NULL:
					// The rendered text keeps a trailing space, e.g. "user.deleted is null ".
					condition.append(" is null ");
					break;
				case LOGIC_NOT_NULL:
					condition.append(" is not null ");
					break;
				case LOGIC_IN:
					// Example: "user.id in(:user_param1)", with the array or collection bound to
					// that one name.
					condition.append(" in(:").append(namedParameter).append(")");
					break;
				case LOGIC_NI:
					condition.append(" not in(:").append(namedParameter).append(")");
					break;
				default:
					// Any unknown logic code renders as equality.
					condition.append(" = :").append(namedParameter);
					break;
		   }
		   return condition.toString();
		}
	}
	
	public boolean isFetchEager() {
		// When this query is used as a join, true makes getHqlString write "left join fetch"
		// instead of "left join".
		return fetchEager;
	}

	public void setFetchEager(boolean fetchEager) {
		this.fetchEager = fetchEager;
	}

	public Set<String> getQueryFields() {
		// Returns the live set; buildSelectClause reads join fields through this getter.
		return queryFields;
	}

	public void setQueryFields(Set<String> queryFields) {
		this.queryFields = queryFields;
	}
	
	/**
	 * 保存对象成员值
	 * @param out the stream to write the object to
	 */
	private void writeState(ObjectOutputStream out) {
		// Writes a fixed field order starting with STATE_VERSION; readState must read the same
		// fields in the same order.
		try {
			// 版本号
			out.writeLong(STATE_VERSION);
			// 别名
			out.writeObject(this.alias);
			// 实体类
			out.writeObject(this.entityClass);
			// new ClassInfo()标记
			out.writeBoolean(this.entityFlag);
			// 实体名称
			out.writeObject(this.entityName);
			// 是否加载关联实体类
			out.writeBoolean(this.fetchEager);
			// group by的字段
			out.writeObject(this.groupByFields);
			// 关联实体类条件
			out.writeObject(this.leftJoinQueryInfos);
			// 最大读取条目
			out.writeInt(this.maxItems);
			// 最大页数
			out.writeInt(this.pageCountLimit);
			// 查询参数
			out.writeObject(this.paramValues);
			// 参数名构造
			out.writeInt(this.paramIndex);
			// 返回的字段或者对象的简单属性名称
			out.writeObject(this.queryFields);
			// 排序字段和排序方式
			out.writeObject(this.sortFields);
			// 开始行
			out.writeInt(this.startRowIndex);
			// 是否转义like
			out.writeBoolean(this.transformLike);
			// where语句
			out.writeObject(this.whereConditions);
		} catch (Throwable e) {
			// Checked exceptions such as IOException leave unwrapped; the throw keyword is never
			// reached, but it satisfies the compiler.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * 恢复成员值
	 * @param in the stream to read data from in order to restore the object
	 */
	@SuppressWarnings({"unchecked" })
	private void readState(ObjectInputStream in) {
		// The reads mirror writeState field by field, since the stream has no field names. The
		// version is read to keep the position in the stream, and its value is not checked.
		try {
			// 版本号
			in.readLong();
			// 别名
			this.alias = (String) in.readObject();
			// 实体类
			this.entityClass = (Class<?>) in.readObject();
			// new ClassInfo()标记
			this.entityFlag = in.readBoolean();
			// 实体名称
			this.entityName = (String) in.readObject();
			// 是否加载关联实体类
			this.fetchEager = in.readBoolean();
			// group by的字段
			this.groupByFields = (Set<String>) in.readObject();
			// 关联实体类条件
			this.leftJoinQueryInfos = (List<QueryInfo>) in.readObject();
			// 最大读取条目
			this.maxItems = in.readInt();
			// 最大页数
			this.pageCountLimit = in.readInt();
			// 查询参数
			this.paramValues = (Map<String, Object>) in.readObject();
			// 参数名构造
			this.paramIndex = in.readInt();
			// 返回的字段或者对象的简单属性名称
			this.queryFields = (Set<String>) in.readObject();
			// 排序字段和排序方式
			this.sortFields = (Map<String, Boolean>) in.readObject();
			// 开始行
			this.startRowIndex = in.readInt();
			// 是否转义like
			this.transformLike = in.readBoolean();
			// where语句
			this.whereConditions = (Set<String>) in.readObject();
		} catch (Throwable e) {
			// A ClassNotFoundException or IOException from the stream is rethrown unchanged.
			throw sneakyThrow(e);
		}
	}

	/**
	 * 不声明受检异常地重新抛出异常
	 * @param thrown 原异常
	 * @return 从不返回
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original exception object propagates without being
		// wrapped or declared.
		throw (T) thrown;
	}
}
