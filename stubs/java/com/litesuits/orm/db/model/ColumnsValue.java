// Stand-in for LiteOrm: the column values an update sets.
package com.litesuits.orm.db.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ColumnsValue {
    private final Map<String, Object> values;

    public ColumnsValue(Map<String, ?> map) {
        values = new LinkedHashMap<>(map);
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
