// Stand-in for LiteOrm: a query on one table class (where, order, limit), values bound as parameters.
package com.litesuits.orm.db.assit;

import java.util.ArrayList;
import java.util.List;

public class QueryBuilder<T> {
    private final Class<T> queryClass;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<>();
    private String orderBy;
    private String limit;

    public QueryBuilder(Class<T> queryClass) {
        this.queryClass = queryClass;
    }

    public QueryBuilder<T> whereEquals(String column, Object value) {
        return where(column + "=?", value);
    }

    public QueryBuilder<T> whereNoEquals(String column, Object value) {
        return where(column + "!=?", value);
    }

    public QueryBuilder<T> whereAppendAnd() {
        where.append(" AND ");
        return this;
    }

    public QueryBuilder<T> limit(int start, int count) {
        limit = start + "," + count;
        return this;
    }

    public QueryBuilder<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    private QueryBuilder<T> where(String clause, Object value) {
        where.append(clause);
        args.add(value);
        return this;
    }

    public Class<T> getQueryClass() {
        return queryClass;
    }

    public WhereBuilder getWhereBuilder() {
        return new WhereBuilder(queryClass, where.length() == 0 ? null : where.toString(), args.toArray());
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getLimit() {
        return limit;
    }
}
