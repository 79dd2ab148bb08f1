// Stand-in for Ason: a thin wrapper over org.json's JSONObject.
package com.afollestad.ason;

import org.json.JSONException;
import org.json.JSONObject;

public class Ason {
    private final JSONObject json;

    public Ason(String json) {
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Ason(JSONObject json) {
        this.json = json;
    }

    public int getInt(String key) {
        return json.optInt(key);
    }

    public String getString(String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public boolean has(String key) {
        return json.has(key);
    }

    /** The value at key; an object comes back as an Ason, JSON null as null. */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Object v = json.opt(key);
        if (v == null || v == JSONObject.NULL) return null;
        return (T) (v instanceof JSONObject ? new Ason((JSONObject) v) : v);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
