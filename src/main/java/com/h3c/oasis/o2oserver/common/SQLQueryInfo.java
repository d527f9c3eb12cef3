/*
 * Builds a SQL or HQL statement from a base select string plus where conditions, group fields and
 * sort fields, and keeps the named parameter values to bind with it. Each add method wraps a
 * field, a value and an operator code in a ParamCondition. Calling its toString() names the
 * placeholder from the shared paramIndex counter, and the caller then stores the value under that
 * name. getSqlString joins the stored clauses in insertion order. Paging values, the page-count
 * limit and alias-to-class entity mappings are only stored and returned here for other code to
 * read.
 */
package com.h3c.oasis.o2oserver.common;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 用于表示查询信息的类
 * 提供排序、分组以及动态构建带条件的where子句的功能
 */
public class SQLQueryInfo {
    /**
     * Where条件----相等
     */
    public static final int LOGIC_EQ = 1;

    /**
     * Where条件----大于等于
     */
    public static final int LOGIC_GE = 2;

    /**
     * Where条件----大于
     */
    public static final int LOGIC_GT = 3;

    /**
     * Where条件----小于等于
     */
    public static final int LOGIC_LE = 4;

    /**
     * Where条件----小于
     */
    public static final int LOGIC_LT = 5;

    /**
     * Where条件----不等于
     */
    public static final int LOGIC_NE = 6;

    /**
     * Where条件----like
     */
    public static final int LOGIC_LIKE = 7;

    /**
     * Where条件----length
     */
    public static final int LOGIC_LENGTH_EQ = 8;

    /**
     * Where条件----is null
     */
    public static final int LOGIC_NULL = 9;

    /**
     * Where条件----is not null
     */
    public static final int LOGIC_NOT_NULL = 10;

    /**
     * Where条件----in
     */
    public static final int LOGIC_IN = 11;

    /**
     * Where条件----NOT IN
     */
    public static final int LOGIC_NI = 12;

    /**
     * 左Like，即以某字符串开头的like子句
     */
    public static final int LIKE_MODE_START = 13;

    /**
     * 右Like，即以某字符串结尾的like子句
     */
    public static final int LIKE_MODE_END = 14;

    /**
     * 全模糊，即任何字符串开头或结尾的like子句
     */
    public static final int LIKE_MODE_ANY = 15;

    /**
     * 参数的索引，用于在HQL语句中创建占位符
     */
    private int paramIndex = 1;

    /**
     * 是否需要将包含'%'或者'_'的查询条件进行转义,默认进行转义
     */
    private boolean transformLike = true;

    /**
     * 存放查询条件
     */
    private Set<String> whereConditions = new LinkedHashSet<String>();

    /**
     * 存放排序字段名,其中Boolean类型为true表示升序
     */
    private Map<String, Boolean> sortFields = new LinkedHashMap<String, Boolean>();

    /**
     * 存放分组字段名
     */
    private Set<String> groupFields = new LinkedHashSet<String>();

    /**
     * 条件参数
     */
    private Map<String, Object> paramValues = new LinkedHashMap<String, Object>();

    /**
     * 开始记录位置
     */
    private int startRowIndex = -1;
    
    /**
     * 最大记录数
     */
    private int maxItems = -1;
    
    /**
     * 单次请求查询的总页数
     */
    private int pageCountLimit = -1;

    /**
     * 外部传入的select语句
     */
    private String selectSql;

    /**
     * 数据映射到实体的规则
     */
    private Map<String, Class<?>> entities = new LinkedHashMap<String, Class<?>>();

    /**
     * 构造函数
     */
    public SQLQueryInfo() {
    }

    /**
     * 构造函数，传入sql语句
     */
    public SQLQueryInfo(String selectSql) {
        // Paging fields keep their -1 defaults with this constructor until the setters are called.
        this.selectSql = selectSql;
    }

    /**
     * 构造函数，用于分页查询
     * 
     * @param selectSql 由用户传入hql语句
     * @param startRowIndex 开始记录号，从0开始
     * @param maxItems 最大记录数
     */
    public SQLQueryInfo(String selectSql, int startRowIndex, int maxItems) {
        // Paging values are only stored here; startRowIndex is zero-based per the parameter doc,
        // and nothing in this class reads either one back except the getters.
        this.selectSql = selectSql;
        this.startRowIndex = startRowIndex;
        this.maxItems = maxItems;
    }
    
    /**
     * 将一个记录的结果映射到类。
     *
     * @param alias hql选择语句中为需要转换为的类指定的别名。
     * @param type 一个类的Class对象。
     * void
     */
    public void addEntity(String alias, Class<?> type) {
        // Keyed by alias in a LinkedHashMap, so adding the same alias again replaces its type but
        // keeps its first position; reset() removes all mappings.
        this.entities.put(alias, type);
    }

    /**
     * 获取所有的查询条件拼成的where子句
     * 
     * @return String where子句
     */
    public String getWhereClauses() {
        // Returns null rather than an empty string when there are no conditions, so getSqlString
        // leaves out the where keyword; e.g. conditions "a = :param1" and "b > :param2" join to "a
        // = :param1 and b > :param2".
        if (this.whereConditions.size() == 0) {
            return null;
        }

        return StringUtils.join(this.whereConditions.iterator(), " and ");
    }

    /**
     * 
     * 获取group by 子句。
     *
     * @return
     * String group子句
     */
    public String getGroupClauses() {
        // Like the where clause, null when no group field was added, otherwise the fields in
        // first-added order joined by ", ".
        if (this.groupFields.size() == 0) {
            return null;
        }
        return StringUtils.join(this.groupFields.iterator(), ", ");
    }

    /**
     * 
     * 获取order by字句
     *
     * @return
     * String order by字句
     */
    public String getSortClauses() {
        // Builds "name asc" or "name desc" per field in map order; with no sort fields the join of
        // an empty iterator yields "" rather than null, e.g. {b=false, a=true} gives "b desc, a
        // asc".
        Set<String> sortFldList = new LinkedHashSet<String>();
        for (String name : sortFields.keySet()) {
            if (sortFields.get(name)) {
                sortFldList.add(name + " asc");
            } else {
                sortFldList.add(name + " desc");
            }
        }
        return StringUtils.join(sortFldList.iterator(), ", ");
    }
    
    /**
     * 
     * 获取当前sql语句。
     *
     * @return
     * String sql语句
     */
    public String getSqlString() {
        // selectSql should be set before this is called; string concatenation would otherwise
        // start the text with "null". With "select * from t" and one equality condition the result
        // is "select * from t  where a = :param1".
        StringBuilder sbSql = new StringBuilder(selectSql + " ");

        String whereClauses = getWhereClauses();
        // isNotBlank treats the null from the where and group builders and the "" from the sort
        // builder the same way, so empty parts add no keyword.
        if (StringUtils.isNotBlank(whereClauses)) {
            sbSql.append(" where ").append(whereClauses);
        }
        
        String groupClauses = getGroupClauses();
        if (StringUtils.isNotBlank(groupClauses)) {
            sbSql.append(" group by ").append(groupClauses);
        }
        
        String sortClauses = getSortClauses();
        if (StringUtils.isNotBlank(sortClauses)) {
            sbSql.append(" order by ").append(sortClauses);
        }
        
        return sbSql.toString();
    }

    /**
     * 
     * 以=等于方式构造sql查询条件
     *
     * @param queryField
     * @param value
     * @return
     * SQLQueryInfo
     */
    public SQLQueryInfo addEq(String queryField, Object value) {
        // A blank field or null value is skipped silently and the call still returns this for
        // chaining; toString() must run before getNamedParameter(), because it is what assigns the
        // placeholder name.
        if (StringUtils.isNotBlank(queryField) && value != null) {
            // 构造查询条件
            ParamCondition sqlCondition = new ParamCondition(queryField, value, LOGIC_EQ);
            // toString() consumes the next paramIndex, so the condition text and the paramValues
            // key below share the same name, e.g. param1 for the first condition.
            whereConditions.add(sqlCondition.toString());
            // 构造参数
            paramValues.put(sqlCondition.getNamedParameter(), sqlCondition.getValue());
        }

        return this;
    }

    /**
     * 
     * 以>=等于方式构造sql查询条件
     *
     * @param queryField 查询字段
     * @param value 查询值
     */
    public SQLQueryInfo addGe(String queryField, Object value) {
        // Same flow as addEq; the condition renders as "field >= :paramN".
        if (StringUtils.isNotBlank(queryField) && value != null) {
            // 构造查询条件
            ParamCondition sqlCondition = new ParamCondition(queryField, value, LOGIC_GE);
            whereConditions.add(sqlCondition.toString());
            // 构造参数
            paramValues.put(sqlCondition.getNamedParameter(), sqlCondition.getValue());
        }

        return this;
    }

    /**
     * 
     * 以>等于方式构造sql查询条件
     *
     * @param queryField 查询字段
     * @param value 查询值
     */
    public SQLQueryInfo addGt(String queryField, Object value) {
        // Same flow as addEq; the condition renders as "field > :paramN".
        if (StringUtils.isNotBlank(queryField) && value != null) {
            // 构造查询条件
            ParamCondition sqlCondition = new ParamCondition(queryField, value, LOGIC_GT);
            whereConditions.add(sqlCondition.toString());
            // 构造参数
            paramValues.put(sqlCondition.getNamedParameter(), sqlCondition.getValue());
        }

        return this;
    }

    /**
     * 
     * 以<等于方式构造sql查询条件
     *
     * @param queryField 查询字段
     * @param value 查询值
     */
    public SQLQueryInfo addLt(String queryField, Object value) {
        // Same flow as addEq; the condition renders as "field < :paramN".
        if (StringUtils.isNotBlank(queryField) && value != null) {
            // 构造查询条件
            ParamCondition sqlCondition = new ParamCondition(queryField, value, LOGIC_LT);
            whereConditions.add(sqlCondition.toString());
            // 构造参数
            paramValues.put(sqlCondition.getNamedParameter(), sqlCondition.getValue());
        }

        return this;
    }

    /**
     * 
     * 以<=等于方式构造sql查询条件
     *
     * @param queryField 查询字段
     * @param value 查询值
     */
    public SQLQueryInfo addLe(String queryField, Object value) {
        // Same flow as addEq; the condition renders as "field <= :paramN".
        if (StringUtils.isNotBlank(queryField) && value != null) {
            // 构造查询条件
            ParamCondition sqlCondition = new ParamCondition(queryField, value, LOGIC_LE);
            whereConditions.add(sqlCondition.toString());
            // 构造参数
            paramValues.put(sqlCondition.getNamedParameter(), sqlCondition.getValue());
        }

        return this;
    }

    /**
     * 
     * 以!=等于方式构造sql查询条件
     *
     * @param queryField 查询字段
     * @param value 查询值
     */
    public SQLQueryInfo addNe(String queryField, Object value) {
        // Same flow as addEq; the condition renders as "field != :paramN".
        if (StringUtils.isNotBlank(queryField) && value != null) {
            // 构造查询条件
            ParamCondition sqlCondition = new ParamCondition(queryField, value, LOGIC_NE);
            whereConditions.add(sqlCondition.toString());
            // 构造参数
            paramValues.put(sqlCondition.getNamedParameter(), sqlCondition.getValue());
        }

        return this;
    }

    /**
     * 
     * 以like方式构造sql查询条件
     *
     * @param queryField 查询字段
     * @param value 查询值
     */
    public SQLQueryInfo addLike(String queryField, Object value, Integer likeMode,
            boolean toUpperCase) {
        // Only the value is upper-cased, not the field; with toUpperCase true the value must be a
        // String, or the cast throws ClassCastException.
        if (StringUtils.isNotBlank(queryField) && value != null) {
            // 构造查询条件
            ParamCondition sqlCondition = null;
            if (toUpperCase) {
                sqlCondition = new ParamCondition(queryField,
                        ((String) value).toUpperCase(), LOGIC_LIKE, likeMode);
            } else {
                sqlCondition = new ParamCondition(queryField, value, LOGIC_LIKE, likeMode);
            }
            
            // Rendering happens before the value is stored, so the placeholder name exists and the
            // escape clause is decided by the condition's own copy of transformLike.
            whereConditions.add(sqlCondition.toString());
            // The condition took this query's transformLike when it was made, so toString() has
            // already appended the escape clause when it is set; the value is then escaped through
            // CommonUtils, which adds the wildcards of likeMode.
            if (this.transformLike) {
            	sqlCondition.setTransformLike(true);
            	// String.valueOf turns non-string values into their text before CommonUtils
            	// handles them; likeMode is passed through unchanged, including null.
            	paramValues.put(sqlCondition.getNamedParameter(), 
            			CommonUtils.transformLikeCondition(String.valueOf(sqlCondition.getValue()), likeMode));
            } else {
            	// Without escaping and without a mode, the value is bound unchanged, so any
            	// wildcards must already be in it.
            	if (likeMode == null) {
            		paramValues.put(sqlCondition.getNamedParameter(), sqlCondition.getValue());
            	} else {
            		// For value "ab": LIKE_MODE_START binds "ab%", LIKE_MODE_END binds "%ab", and
            		// LIKE_MODE_ANY binds "%ab%".
            		switch (likeMode) {
                    case LIKE_MODE_START:
                        paramValues.put(sqlCondition.getNamedParameter(),
                                sqlCondition.getValue() + "%");
                        break;
                    case LIKE_MODE_END:
                        paramValues.put(sqlCondition.getNamedParameter(),
                                "%" + sqlCondition.getValue());
                        break;
                    case LIKE_MODE_ANY:
                        paramValues.put(sqlCondition.getNamedParameter(),
                                "%" + sqlCondition.getValue() + "%");
                        break;
                    // Any other non-null code, for example a LOGIC_ constant passed by mistake, is
                    // treated as LIKE_MODE_ANY.
                    default:
                        paramValues.put(sqlCondition.getNamedParameter(),
                                "%" + sqlCondition.getValue() + "%");
                        break;
	                }
            	}
            }
        }
        
        return this;
    }

    /**
     * 以like方式构造sql查询条件
     *
     * @param queryField 
     * @param value
     * @param likeMode
     * @return
     * SQLQueryInfo
     */
    public SQLQueryInfo addLike(String queryField, Object value, Integer likeMode) {
        // Delegates with upper-casing off, so a non-String value is allowed here when escaping is
        // off.
        return addLike(queryField, value, likeMode, false);
    }
    
    /**
     * 
     * 以like方式构造sql查询条件
     *
     * @param queryField 查询字段
     * @param value 查询值
     */
    public SQLQueryInfo addLike(String queryField, Object value) {
        // Passes a null mode: with transformLike off the value is bound as given; with it on, the
        // null mode goes to CommonUtils.
        return addLike(queryField, value, null, false);
    }

    /**
     * 
     * 以in方式构造sql查询条件
     *
     * @param queryField
     * @param value
     * @return
     * SQLQueryInfo
     */
    public SQLQueryInfo addIn(String queryField, Object[] value) {
        // The whole array is bound as one named parameter inside "field in(:paramN)"; only a null
        // array is skipped, so an empty array still adds a condition.
        if (StringUtils.isNotBlank(queryField) && value != null) {
            // 构造查询条件
            ParamCondition sqlCondition = new ParamCondition(queryField, value, LOGIC_IN);
            whereConditions.add(sqlCondition.toString());
            // 构造参数
            paramValues.put(sqlCondition.getNamedParameter(), sqlCondition.getValue());
        }
        return this;
    }

    /**
     * 
     * 增加In子句。
     *
     * @param queryField 域名
     * @param value 传入list
     * @return
     * SQLQueryInfo
     */
    public SQLQueryInfo addIn(String queryField, Collection<?> value) {
        // Collection form of addIn with the same rendering; an empty collection is still added
        // because only null is rejected.
        if (StringUtils.isNotBlank(queryField) && value != null) {
            // 构造查询条件
            ParamCondition sqlCondition = new ParamCondition(queryField, value, LOGIC_IN);
            whereConditions.add(sqlCondition.toString());
            // 构造参数
            paramValues.put(sqlCondition.getNamedParameter(), sqlCondition.getValue());
        }

        return this;
    }
    
    /**
     * 
     * 增加where 子句查询为null的条件
     * 
     * @param queryField
     * @return SQLQueryInfo
     */
    public SQLQueryInfo addNull(String queryField) {
        // No value is stored, yet toString() still uses up an index, so after addNull a following
        // addEq gets param2; adding the same field twice yields equal strings that the set keeps
        // once.
        if (StringUtils.isNotBlank(queryField)) {
            ParamCondition sqlCondition = new ParamCondition(queryField, LOGIC_NULL);
            whereConditions.add(sqlCondition.toString());
        }
        return this;
    }
    
    /**
     * 增加not null查询条件
     * @param queryField
     * @return SQLQueryInfo
     */
    public SQLQueryInfo addNotNull(String queryField) {
        // Same as addNull with " is not null "; the index is consumed even though no placeholder
        // appears.
        if (StringUtils.isNotBlank(queryField)) {
            ParamCondition sqlCondition = new ParamCondition(queryField, LOGIC_NOT_NULL);
            whereConditions.add(sqlCondition.toString());
        }
        return this;
    }

    /**
     * 添加Group By字段
     * 
     * @param groupfld
     * @return SQLQueryInfo
     */
    public SQLQueryInfo addGroupField(String groupfld) {
        // The LinkedHashSet drops a repeated field and keeps first-added order.
        if (StringUtils.isNotBlank(groupfld)) {
            groupFields.add(groupfld);
        }
        return this;
    }

    /**
     * 添加排序字段
     * 
     * @param sortfld 排序字段
     * @param isAscOrder 是否升序
     * @return SQLQueryInfo
     */
    public SQLQueryInfo addSortField(String sortfld, boolean isAscOrder) {
        if (StringUtils.isNotBlank(sortfld)) {
            // Re-adding an existing field changes its direction but keeps its original position,
            // since LinkedHashMap keeps insertion order on re-put.
            sortFields.put(sortfld, isAscOrder);
        }
        return this;
    }

    /**
     * 清空排序字段
     * 
     * @return SQLQueryInfo
     */
    public SQLQueryInfo clearSortFields() {
        // Only the sort map is cleared; conditions, groups and parameters stay.
        sortFields.clear();
        return this;
    }
    
    /**
     * 清空分组字段
     * 
     * @return SQLQueryInfo
     */
    public SQLQueryInfo clearGroupFields(){
        this.groupFields.clear();
        return this;
    }
    
    /**
     * 清空where条件
     * 
     * @return SQLQueryInfo
     */
    public SQLQueryInfo clearConditions() {
        // Conditions and parameter values are cleared together so no value is left without its
        // placeholder; paramIndex is not reset, so after two conditions the next one is named
        // param3.
        whereConditions.clear();
        paramValues.clear();
        return this;
    }

    /**
     * 
     * 清空条件
     *
     * @return SQLQueryInfo
     */
    public SQLQueryInfo reset() {
        // Restarts placeholder numbering at param1 and drops entities as well; selectSql, the
        // paging values, pageCountLimit and transformLike are kept.
        paramIndex = 1;
        whereConditions.clear();
        sortFields.clear();
        groupFields.clear();
        entities.clear();
        paramValues.clear();
        return this;
    }

    /**
     * 
     * 获取命名参数
     *
     * @return Map<String,Object> 命名参数
     */
    public Map<String, Object> getNamedParams() {
        // Returns a new map, so callers can change it without affecting this object, though the
        // value objects themselves are shared; the size check only skips an empty putAll.
        Map<String, Object> params = new LinkedHashMap<String, Object>();

        if (paramValues.size() != 0) {
            params.putAll(paramValues);
        }

        return params;
    }

    /**
     * Unlike getNamedParams, this returns the live map, so changes made by the caller change what
     * this object binds.
     */
    public Map<String, Object> getParamValues() {
        return paramValues;
    }

    /**
     * Live set; adding to it has the same effect as addGroupField but without the blank check.
     */
    public Set<String> getGroupByFields() {
        return groupFields;
    }

    public boolean isTransformLike() {
		return transformLike;
	}

	/**
	 * Only conditions created after this call pick up the new flag, because each ParamCondition
	 * copies it when constructed and existing condition strings are already rendered.
	 */
	public void setTransformLike(boolean transformLike) {
		this.transformLike = transformLike;
	}

	/**
     * 
     * 获取排序字段
     *
     * @return
     * Map<String,Boolean>
     */
    public Map<String, Boolean> getSortFields() {
        // Live map; entries put here take part in getSortClauses.
        return sortFields;
    }

    /**
     * 
     * 获取最大记录数
     *
     * @return
     * int
     */
    public int getMaxItems() {
        // Stays -1 unless set by the paging constructor or setMaxItems.
        return maxItems;
    }

    /**
     * 
     * 获取开始记录号
     *
     * @return
     * int
     */
    public int getStartRowIndex() {
        // Stays -1 unless set by the paging constructor or setStartRowIndex.
        return startRowIndex;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    /**
     * Starts at -1; this class only stores and returns it.
     */
    public int getPageCountLimit() {
        return pageCountLimit;
    }

    public void setPageCountLimit(int pageCountLimit) {
        this.pageCountLimit = pageCountLimit;
    }

    /**
     * 类说明---参数内部类
     */
    final class ParamCondition {
        /**
         * 查询字段名
         */
        private String queryField;

        /**
         * 命名占位符
         */
        private String namedParameter;

        /**
         * 查询域的值
         */
        private Object value;

        /**
         * 逻辑操作符
         */
        private Integer logic = LOGIC_EQ;
        
        /**
         * like的操作模式
         */
        private Integer likeMode;

        /**
         * 是否需要将包含'%'或者'_'的查询条件进行转义,默认进行转义
         */
        private boolean transformLike = SQLQueryInfo.this.transformLike;

        /**
         * 构造函数
         * 
         * @param queryField 字段名
         * @param value 值
         * @param logic 逻辑操作符
         * @param likeMode 查询操作符为LIKE时的模式:START,means value LIKE '...%';
         *            END,means value LIKE '%...'; any,
         *            means value LIKE '%...%'; 默认为ANY模式;
         */
        public ParamCondition(String queryField, Object value, Integer logic, Integer likeMode) {
            // Field initializers, including the copy of the outer transformLike, run after super()
            // and before these assignments.
            super();
            this.queryField = queryField;
            this.value = value;
            this.logic = logic;
            this.likeMode = likeMode;
        }

        /**
         * 无值操作符构造函数
         * 
         * @param queryField 字段名
         * @param logic 逻辑操作符
         */
        public ParamCondition(String queryField, Integer logic) {
            // Used for null and not-null tests: value and likeMode stay null, and no parameter
            // value is ever stored for it.
            super();
            this.queryField = queryField;
            this.logic = logic;
        }

        /**
         * 构造函数
         * 
         * @param queryField 字段名
         * @param value 值
         * @param logic 逻辑操作符
         */
        public ParamCondition(String queryField, Object value, Integer logic) {
            // likeMode stays null, and toString() reads it for no operator.
            this.queryField = queryField;
            this.value = value;
            this.logic = logic;
        }

        /**
         * 
         * 获取命名变量
         *
         * @return
         * String
         */
        public String getNamedParameter() {
            // Null until toString() has run at least once.
            return namedParameter;
        }

        /**
         * 
         * 设置命名变量
         *
         * @param namedParameter in void
         */
        public void setNamedParameter(String namedParameter) {
            this.namedParameter = namedParameter;
        }

        /**
         * 
         * 获取like的模式
         *
         * @return Integer like的模式
         */
        public Integer getLikeMode() {
            return likeMode;
        }

        /**
         * 
         * 获取逻辑运算符
         *
         * @return Integer 逻辑运算符
         */
        public Integer getLogic() {
            return logic;
        }

        /**
         * 
         * 获取查询字段
         *
         * @return String 查询字段
         */
        public String getQueryField() {
            return queryField;
        }

        /**
         * 
         * 获取字段值
         *
         * @return
         * Object
         */
        public Object getValue() {
            return value;
        }

        /**
         * 
         * 设置like模式
         *
         * @param likeMode in
         * void
         */
        public void setLikeMode(Integer likeMode) {
            this.likeMode = likeMode;
        }

        /**
         * 
         * 设置逻辑运算符
         *
         * @param logic in 
         * void
         */
        public void setLogic(Integer logic) {
            this.logic = logic;
        }

        /**
         * 
         * 设置查询条件
         *
         * @param queryField in
         * void
         */
        public void setQueryField(String queryField) {
            this.queryField = queryField;
        }

        /**
         * 
         * 设置查询值
         *
         * @param value in
         * void
         */
        public void setValue(Object value) {
            this.value = value;
        }

        public boolean isTransformLike() {
			return transformLike;
		}

		public void setTransformLike(boolean transformLike) {
			this.transformLike = transformLike;
		}

        /**
         * Every call assigns a new name and advances the outer counter, so each condition must be
         * rendered exactly once; a second call would rename the placeholder away from the value
         * already stored under the old name.
         */
        @Override
        public String toString() {
            // 构造占位符
            // 占位符命名
            this.namedParameter = "param" + paramIndex;
            // 进行自增
            paramIndex++;

            StringBuilder str = new StringBuilder(queryField);
            // The Integer logic is unboxed here, so a null code throws NullPointerException.
            switch (this.logic) {
            case LOGIC_EQ:
                // 等于
                str.append(" = :").append(namedParameter);
                break;

            case LOGIC_LT:
                // 小于
                str.append(" < :").append(namedParameter);
                break;

            case LOGIC_LE:
                // 小于等于
                str.append(" <= :").append(namedParameter);
                break;

            case LOGIC_GT:
                // 大于
                str.append(" > :").append(namedParameter);
                break;

            case LOGIC_GE:
                // 大于等于
                str.append(" >= :").append(namedParameter);
                break;
            case LOGIC_LIKE: // 方面表模糊
                // 增加escape的判断,校验包含'%'与'_'的查询条件
                 str.append(" like :").append(namedParameter);
                // This instance flag is taken from the outer transformLike when the condition is
                // made.
                if (this.transformLike) {
                	// The escape clause comes from CommonUtils and follows the placeholder, e.g.
                	// "b like :param2 " plus that clause.
                	str.append(" " + CommonUtils.getSqlEscapeBackslash());
                }
                break;

               case LOGIC_NE:
                // 不等于
                str.append(" != :").append(namedParameter);
                break;
            // Renders the same text as LOGIC_EQ; queryField is emitted exactly as given.
            case LOGIC_LENGTH_EQ:
                str.append(" = :").append(namedParameter);
                break;

            case LOGIC_NULL:
                // 为空
                str.append(" is null ");
                break;

            case LOGIC_NOT_NULL:
                // 不为空
                str.append(" is not null ");
                break;

            case LOGIC_IN:
                // The bound value is the whole array or collection, placed inside the parentheses
                // after "in".
                str.append(" in(:").append(namedParameter).append(")");
                break;
            // Any code without a case of its own renders as equality.
            default:
                // 默认为等于
                str.append(" = :").append(namedParameter);
                break;
            }

            return str.toString();
        }
    }

	/**
	 * 
	 * 获取查询sql。
	 *
	 * @return String
	 */
	public String getSelectSql() {
		// Returns only the base statement; getSqlString adds the where, group by and order by
		// parts.
		return selectSql;
	}

	/**
	 * 
	 * 设置查询sql
	 *
	 * @param selectSql in
	 */
	public void setSelectSql(String selectSql) {
		// Replaces only the base statement; conditions, parameters and sort and group fields are
		// kept.
		this.selectSql = selectSql;
	}

	/**
	 * 
	 * 获取数据实体。
	 *
	 * @return Map<String,Class<?>> 实体Map
	 */
    public Map<String, Class<?>> getEntities() {
        // Live map, so changes made by the caller change the stored alias mappings directly.
        return entities;
    }
}
