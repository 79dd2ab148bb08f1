// Stand-in for LiteOrm: how a primary key gets its value (here only SQLite's autoincrement).
package com.litesuits.orm.db.enums;

public enum AssignType {
    /**
     * Only AUTO_INCREMENT here. LiteOrm's AssignType also has BY_MYSELF.
     */
    AUTO_INCREMENT
}
