/*
 * Persists a searched word in the word_history table with its search count and timestamps, and
 * builds the JSON bodies the sync loop sends for each pending change. Insert and update send the
 * same word and count, while delete sends only the server id recorded after the earlier insert.
 */
package com.velnozo.dolphindict.business.dao.obj;

import com.google.gson.Gson;
import com.velnozo.dolphindict.business.http.NetHelper;
import com.litesuits.orm.db.annotation.NotNull;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.annotation.Unique;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

@Table("word_history")
public class DbDictWordSearchHistory extends BaseSyncObj {

    /**
     * Unique and non-null, so the table holds at most one row per word.
     */
    @NotNull
    @Unique
    private String word;

    private String wordLow;

    private long createTime;

    private long updateTime;

    private int searchTimes;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getWordLow() {
        return wordLow;
    }

    public void setWordLow(String wordLow) {
        this.wordLow = wordLow;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getSearchTimes() {
        return searchTimes;
    }

    public void setSearchTimes(int searchTimes) {
        this.searchTimes = searchTimes;
    }

    @Override
    public RequestBody insert() throws IllegalArgumentException {
        Map<String, Object> params = new HashMap<>();
        params.put("word", word);
        // The count is converted to text, so a value of 3 goes out as "3" rather than the number
        // 3.
        params.put("searchTimes", String.valueOf(searchTimes));
        return RequestBody.create(
                NetHelper.INSTANCE.getJsonMediaType()
                , new Gson().toJson(params));
    }

    @Override
    public RequestBody update() throws IllegalArgumentException {
        // Builds the same body as insert; the sync loop sends this one through postSync and the
        // insert body through putSync to the same address.
        Map<String, Object> params = new HashMap<>();
        params.put("word", word);
        params.put("searchTimes", String.valueOf(searchTimes));
        return RequestBody.create(
                NetHelper.INSTANCE.getJsonMediaType()
                , new Gson().toJson(params));
    }

    @Override
    public RequestBody delete() throws IllegalArgumentException {
        Map<String, Object> params = new HashMap<>();
        // Uses the server id that the sync loop stores from the insert response.
        params.put("id", String.valueOf(getServerId()));
        return RequestBody.create(
                NetHelper.INSTANCE.getJsonMediaType()
                , new Gson().toJson(params));
    }
}
