// Stand-in for LiteOrm: what an update does on a constraint clash.
package com.litesuits.orm.db.model;

import android.database.sqlite.SQLiteDatabase;

public enum ConflictAlgorithm {
    /**
     * Only Ignore here. LiteOrm's enum also has None, Rollback, Abort, Fail and Replace.
     */
    Ignore(SQLiteDatabase.CONFLICT_IGNORE);

    private final int algorithm;

    ConflictAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    /** The SQLiteDatabase.CONFLICT_* value. */
    public int getAlgorithm() {
        return algorithm;
    }
}
