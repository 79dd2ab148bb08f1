// Stand-in for Umeng analytics: reaches no server, only counts the events and pages it is given (static counters).
package com.umeng.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
    private static final Map<String, Integer> events = new HashMap<>();
    private static final Map<String, Integer> pages = new HashMap<>();

    public static synchronized void onEvent(Context context, String eventId) {
        events.put(eventId, getEventCount(eventId) + 1);
    }

    public static synchronized void onPageStart(String page) {
        pages.put(page, getPageCount(page) + 1);
    }

    public static void onPageEnd(String page) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /** Test hook: how often onEvent got this id. */
    public static synchronized int getEventCount(String eventId) {
        Integer n = events.get(eventId);
        return n == null ? 0 : n;
    }

    /** Test hook: how often onPageStart got this page. */
    public static synchronized int getPageCount(String page) {
        Integer n = pages.get(page);
        return n == null ? 0 : n;
    }
}
