// Stand-in for LiteOrm: stores @Table classes (fields of the class and its superclasses) in SQLite through SQLiteOpenHelper.
package com.litesuits.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.litesuits.orm.db.DataBaseConfig;
import com.litesuits.orm.db.annotation.NotNull;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.annotation.Unique;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.litesuits.orm.db.enums.AssignType;
import com.litesuits.orm.db.model.ColumnsValue;
import com.litesuits.orm.db.model.ConflictAlgorithm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LiteOrm {
    private final SQLiteOpenHelper helper;
    private final Map<Class<?>, Map<String, Field>> tables = new HashMap<>();
    private final Set<Class<?>> created = new HashSet<>();

    private LiteOrm(DataBaseConfig config) {
        helper = new SQLiteOpenHelper(config.context, config.dbName, null, config.dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static LiteOrm newCascadeInstance(DataBaseConfig config) {
        return new LiteOrm(config);
    }

    /** Inserts, or replaces the row that has the same key or unique value; sets the new id on the object. */
    public long save(Object entity) {
        Class<?> cls = entity.getClass();
        SQLiteDatabase db = open(cls);
        Field key = key(cls);
        ContentValues values = values(entity, cls);
        Object id = key == null ? null : get(key, entity);
        if (key != null && (id == null || ((Number) id).longValue() == 0)) values.remove(key.getName());
        long rowId = db.insertWithOnConflict(table(cls), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId != -1 && key != null) set(key, entity, rowId);
        return rowId;
    }

    public <T> int save(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) return 0;
        SQLiteDatabase db = open(collection.iterator().next().getClass());
        int count = 0;
        db.beginTransaction();
        try {
            for (T item : collection) if (save(item) != -1) count++;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /** Updates the row with the object's primary key. */
    public int update(Object entity) {
        Class<?> cls = entity.getClass();
        Field key = key(cls);
        return open(cls).update(table(cls), values(entity, cls), key.getName() + "=?",
                new String[]{String.valueOf(get(key, entity))});
    }

    public int update(WhereBuilder where, ColumnsValue columnsValue, ConflictAlgorithm conflictAlgorithm) {
        Class<?> cls = where.getTableClass();
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> e : columnsValue.getValues().entrySet()) put(values, e.getKey(), e.getValue());
        return open(cls).updateWithOnConflict(table(cls), values, where.getWhere(), where.transToStringArray(),
                conflictAlgorithm.getAlgorithm());
    }

    public <T> ArrayList<T> query(Class<T> cls) {
        return query(new QueryBuilder<>(cls));
    }

    public <T> ArrayList<T> query(QueryBuilder<T> query) {
        Class<T> cls = query.getQueryClass();
        WhereBuilder where = query.getWhereBuilder();
        ArrayList<T> list = new ArrayList<>();
        try (Cursor c = open(cls).query(table(cls), null, where.getWhere(), where.transToStringArray(),
                null, null, query.getOrderBy(), query.getLimit())) {
            while (c.moveToNext()) {
                T item = cls.getDeclaredConstructor().newInstance();
                for (Field f : fields(cls).values()) read(c, f, item);
                list.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    /** Deletes the row with the object's primary key. */
    public int delete(Object entity) {
        Class<?> cls = entity.getClass();
        Field key = key(cls);
        return open(cls).delete(table(cls), key.getName() + "=?", new String[]{String.valueOf(get(key, entity))});
    }

    public int deleteAll(Class<?> cls) {
        return open(cls).delete(table(cls), null, null);
    }

    private static String table(Class<?> cls) {
        Table t = cls.getAnnotation(Table.class);
        return t != null ? t.value() : cls.getSimpleName();
    }

    /** The stored fields by column name; a subclass field hides a superclass field of the same name. */
    private synchronized Map<String, Field> fields(Class<?> cls) {
        Map<String, Field> fields = tables.get(cls);
        if (fields != null) return fields;
        fields = new LinkedHashMap<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || fields.containsKey(f.getName())) continue;
                f.setAccessible(true);
                fields.put(f.getName(), f);
            }
        }
        tables.put(cls, fields);
        return fields;
    }

    private Field key(Class<?> cls) {
        for (Field f : fields(cls).values()) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return fields(cls).get("id");
    }

    /** Opens the database and creates the class's table on first use. */
    private synchronized SQLiteDatabase open(Class<?> cls) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (created.add(cls)) {
            // CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so a field added to
            // the class later gets no column; LiteOrm adds such columns itself.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(cls)).append(" (");
            Field key = key(cls);
            String sep = "";
            for (Field f : fields(cls).values()) {
                // Every field that is not a String gets an INTEGER column here, while LiteOrm
                // gives float and double fields REAL columns.
                sql.append(sep).append(f.getName()).append(f.getType() == String.class ? " TEXT" : " INTEGER");
                if (f == key) {
                    sql.append(" PRIMARY KEY");
                    PrimaryKey pk = f.getAnnotation(PrimaryKey.class);
                    if (pk == null || pk.value() == AssignType.AUTO_INCREMENT) sql.append(" AUTOINCREMENT");
                }
                if (f.isAnnotationPresent(NotNull.class)) sql.append(" NOT NULL");
                if (f.isAnnotationPresent(Unique.class)) sql.append(" UNIQUE");
                sep = ", ";
            }
            db.execSQL(sql.append(")").toString());
        }
        return db;
    }

    private ContentValues values(Object entity, Class<?> cls) {
        ContentValues values = new ContentValues();
        for (Field f : fields(cls).values()) put(values, f.getName(), get(f, entity));
        return values;
    }

    private static void put(ContentValues values, String column, Object v) {
        if (v == null) values.putNull(column);
        else if (v instanceof Boolean) values.put(column, (Boolean) v ? 1 : 0);
        else if (v instanceof Long) values.put(column, (Long) v);
        else if (v instanceof Integer) values.put(column, (Integer) v);
        else values.put(column, v.toString());
    }

    /**
     * Only String, long, int and boolean fields (and their boxed forms) are filled; other fields
     * keep their defaults, while LiteOrm also reads float, double and further types.
     */
    private static void read(Cursor c, Field f, Object item) {
        int i = c.getColumnIndex(f.getName());
        if (i < 0) return;
        Class<?> t = f.getType();
        if (c.isNull(i)) {
            if (!t.isPrimitive()) set(f, item, null);
        } else if (t == String.class) set(f, item, c.getString(i));
        else if (t == long.class || t == Long.class) set(f, item, c.getLong(i));
        else if (t == int.class || t == Integer.class) set(f, item, c.getInt(i));
        else if (t == boolean.class || t == Boolean.class) set(f, item, c.getInt(i) != 0);
    }

    private static Object get(Field f, Object item) {
        try {
            return f.get(item);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void set(Field f, Object item, Object value) {
        try {
            if (f.getType() == int.class || f.getType() == Integer.class) {
                if (value instanceof Long) value = ((Long) value).intValue();
            }
            f.set(item, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
