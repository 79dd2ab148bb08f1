/*
 * Pushes locally pending changes of registered record types to the server, one URL per type. The
 * singleton constructor registers the word-book and search-history types. Sync walks every stored
 * row of each type and sends an insert, update or delete according to the row's status. On an OK
 * reply it marks the row synced or removes it locally. A row whose request returns nothing, whose
 * reply is not OK, or whose handling throws a runtime exception keeps its status and is tried
 * again on the next sync.
 */
package com.velnozo.dolphindict.business.module;

import com.velnozo.dolphindict.Constants;
import com.velnozo.dolphindict.business.dao.obj.BaseSyncObj;
import com.velnozo.dolphindict.business.dao.obj.DbDictWordBook;
import com.velnozo.dolphindict.business.dao.obj.DbDictWordSearchHistory;
import com.velnozo.dolphindict.business.objs.Result;
import com.velnozo.dolphindict.business.objs.ResultInsert;
import com.velnozo.ttodo.model.LiteOrmFactory;

import java.util.ArrayList;
import java.util.List;

public class SyncModule extends BaseModule {
    /**
     * Volatile together with the synchronized getter makes the single lazily built instance
     * visible to every thread.
     */
    private static volatile SyncModule instance;
    /**
     * Registration order is the order in which types are synced.
     */
    private List<Holder> holders;

    private SyncModule() {
        holders = new ArrayList<>();
        register("http://203.0.113.10/dict/userCollection.json", DbDictWordBook.class);
        register("http://203.0.113.10/dict/userSearchHistory.json", DbDictWordSearchHistory.class);
    }

    public static synchronized SyncModule getInstance() {
        if (instance == null) {
            instance = new SyncModule();
        }
        return instance;
    }

    public void register(String url, Class<? extends BaseSyncObj> cls) {
        for (Holder holder : holders) {
            // Matching by class name makes registration idempotent; a second register call for a
            // type keeps the first URL.
            if (holder.objClass.getName().equals(cls.getName())) {
                return;
            }
        }
        holders.add(new Holder(url, cls));
    }

    public void sync() throws Exception {
        syncPending();
    }

    private void syncPending() {
        for (Holder holder : holders) {
            // Loads every row of the type, including synced ones, which the switch then skips.
            ArrayList<? extends BaseSyncObj> objs = LiteOrmFactory.INSTANCE.getLiteOrm()
                    .query(holder.objClass);
            for (BaseSyncObj obj : objs) {
                try {
                    switch (obj.getStatus()) {
                        case "pending_insert":
                            String content = putSync(Constants.address(holder.url), obj.insert());
                            if (content != null) {
                                ResultInsert result = getGson().fromJson(content, ResultInsert.class);
                                if (result.isOk()) {
                                    // The server's id is stored so later delete requests can name
                                    // the row.
                                    obj.setServerId(result.getData());
                                    obj.setStatus("synced");
                                    obj.setStatusUpdateTime(System.currentTimeMillis());
                                    LiteOrmFactory.INSTANCE.getLiteOrm()
                                            .update(obj);
                                }
                            }
                            break;
                        case "pending_update":
                            // For word-book rows update throws, so this branch ends in the catch
                            // below.
                            content = postSync(Constants.address(holder.url), obj.update());
                            if (content != null) {
                                Result result = getGson().fromJson(content, Result.class);
                                if (result.isOk()) {
                                    obj.setStatus("synced");
                                    obj.setStatusUpdateTime(System.currentTimeMillis());
                                    LiteOrmFactory.INSTANCE.getLiteOrm()
                                            .update(obj);
                                }
                            }
                            break;
                        case "pending_delete":
                            content = deleteSync(Constants.address(holder.url), obj.delete());
                            if (content != null) {
                                Result result = getGson().fromJson(content, Result.class);
                                if (result.isOk()) {
                                    // The local row is removed only after the server confirms, so
                                    // a failed delete stays pending.
                                    LiteOrmFactory.INSTANCE.getLiteOrm()
                                            .delete(obj);
                                }
                            }
                            break;
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pairs a record type with the address its rows are sent to.
     */
    class Holder {

        public String url;
        public Class<? extends BaseSyncObj> objClass;

        public Holder(String url, Class<? extends BaseSyncObj> objClass) {
            this.url = url;
            this.objClass = objClass;
        }
    }
}
