// Stand-in for LiteOrm: the database file name and version a LiteOrm opens.
package com.litesuits.orm.db;

import android.content.Context;

public class DataBaseConfig {
    public Context context;
    public String dbName = "liteorm.db";
    public int dbVersion = 1;
    public boolean debugged;

    public DataBaseConfig(Context context) {
        this.context = context.getApplicationContext();
    }
}
