// Stand-in for LiteOrm: a WHERE clause with its values, which are always bound as parameters.
package com.litesuits.orm.db.assit;

public class WhereBuilder {
    private final Class<?> tableClass;
    private final String where;
    private final Object[] whereArgs;

    public WhereBuilder(Class<?> tableClass, String where, Object... whereArgs) {
        this.tableClass = tableClass;
        this.where = where;
        this.whereArgs = whereArgs;
    }

    public Class<?> getTableClass() {
        return tableClass;
    }

    public String getWhere() {
        return where;
    }

    /** The values as SQLite binds them (booleans as 1/0). */
    public String[] transToStringArray() {
        if (whereArgs == null || whereArgs.length == 0) return null;
        String[] args = new String[whereArgs.length];
        for (int i = 0; i < args.length; i++) {
            Object v = whereArgs[i];
            args[i] = v instanceof Boolean ? ((Boolean) v ? "1" : "0") : String.valueOf(v);
        }
        return args;
    }
}
