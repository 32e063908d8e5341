// Stand-in for ActiveObjects' Query: a SELECT with where clause, order, offset and limit.
package net.java.ao;

import java.util.Arrays;

public class Query {

    private String whereClause;
    private Object[] whereParams = new Object[0];
    private String orderClause;
    private int offset;
    private int limit = -1;

    public static Query select() {
        return new Query();
    }

    public Query where(String clause, Object... params) {
        this.whereClause = clause;
        this.whereParams = params;
        return this;
    }

    public Query order(String clause) {
        this.orderClause = clause;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    public String getOrderClause() {
        return orderClause;
    }

    public int getOffset() {
        return offset;
    }

    /** The most rows to return, or -1 for all. */
    public int getLimit() {
        return limit;
    }

    @Override
    public String toString() {
        return "SELECT WHERE " + whereClause + " " + Arrays.toString(whereParams) + " ORDER BY " + orderClause
                + " OFFSET " + offset + " LIMIT " + limit;
    }
}
