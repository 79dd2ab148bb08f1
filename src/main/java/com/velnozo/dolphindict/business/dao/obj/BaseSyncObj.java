package com.velnozo.dolphindict.business.dao.obj;

import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.enums.AssignType;

import okhttp3.RequestBody;

/**
 * A local row mirrored on the server: status is pending_insert / pending_update / pending_delete
 * until SyncModule sends it, then synced; serverId is the server's id of the row.
 */
public abstract class BaseSyncObj {

    @PrimaryKey(AssignType.AUTO_INCREMENT)
    protected long id;

    protected int serverId;

    protected String status;

    protected long statusUpdateTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getStatusUpdateTime() {
        return statusUpdateTime;
    }

    public void setStatusUpdateTime(long statusUpdateTime) {
        this.statusUpdateTime = statusUpdateTime;
    }

    /** Body of the PUT that creates the row on the server. */
    public abstract RequestBody insert();

    /** Body of the POST that updates it; may throw IllegalArgumentException when no update is needed. */
    public abstract RequestBody update();

    /** Body of the DELETE that removes it. */
    public abstract RequestBody delete();
}
