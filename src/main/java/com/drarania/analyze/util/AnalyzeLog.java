/*
 * Writes debug-level messages to the Android log under the fixed tag "AnalyzeLog", but only while
 * the static debug or devMode flag is set. The overloads that take an Event, Bundle or HashMap
 * turn each parameter into "key:value" text joined by ", ", wrap it in a "send event" line, and
 * pass it to the single-string log. The flags are static, so one setting applies to every caller
 * in the process.
 */
package com.drarania.analyze.util;

import android.os.Bundle;
import android.util.Log;

import com.drarania.analyze.event.Event;

import java.util.HashMap;
import java.util.Set;

public class AnalyzeLog {
    /**
     * Either flag enables output; with both false every overload returns before building any
     * string.
     */
    public static boolean debug;
    public static boolean devMode;

    public static void setDebug(boolean debug) {
        AnalyzeLog.debug = debug;
    }

    public static void setDevMode(boolean devMode) {
        AnalyzeLog.devMode = devMode;
    }

    public static void log(String msg) {
        // Checked first so a disabled logger does no formatting work.
        if (!debug && !devMode) {
            return;
        }
        Log.d("AnalyzeLog", msg);
    }

    public static void log(String tag ,Event event) {
        if (!debug && !devMode) {
            return;
        }
        String action = event.getName();
        StringBuilder stringBuilder = new StringBuilder();
        Bundle bundle = event.getBundle();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                if (bundle.containsKey(key)) {
                    try {
                        // If reading a value throws, the stack trace is printed and that key is
                        // left out while the loop goes on with the rest.
                        Object object = bundle.get(key);
                        stringBuilder.append(key)
                                .append(":")
                                .append(object)
                                .append(", ");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Removes the trailing ", " from the last pair, e.g. "a:1, b:2, " becomes "a:1, b:2";
            // the length check keeps an empty bundle from deleting at a negative index.
            if (stringBuilder.length() > 0) {
                //去掉最后一个分隔符
                stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
            }
        }

        // Unlike the other overloads, this line also carries the event's valueToSum; a null bundle
        // shows as "{}".
        log(tag + " send event:" + action + ", valueToSum :" + event.getValueToSum() + ", Bundle : {" + stringBuilder.toString() + "}");
    }

    /**
     * 打log日志
     *
     * @param event  事件名称
     * @param bundle 参数
     */
    public static void log(String tag ,String event, Bundle bundle) {
        if (!debug && !devMode) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                if (bundle.containsKey(key)) {
                    try {
                        Object object = bundle.get(key);
                        stringBuilder.append(key)
                                .append(":")
                                .append(object)
                                .append(", ");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (stringBuilder.length() > 0) {
                //去掉最后一个分隔符
                stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
            }
        }
        // Same format as the Event overload but without valueToSum, since only a name and bundle
        // are given.
        log(tag +  " send event:" + event + ", Bundle : {" + stringBuilder + "}");
    }

    /**
     * 打log日志
     *
     * @param event 事件名称
     * @param map   参数
     */
    public static void log(String tag , String event, HashMap<String, Object> map) {
        if (!debug && !devMode) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        if (map != null) {
            Set<String> keys = map.keySet();
            for (String key : keys) {
                // Pairs come out in HashMap iteration order, not insertion order, and a null value
                // is appended as the text "null".
                Object object = map.get(key);
                stringBuilder.append(key)
                        .append(":")
                        .append(object)
                        .append(", ");
            }
            if (stringBuilder.length() > 0) {
                //去掉最后一个分隔符
                stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
            }
        }
        // The label reads "Bundle" here too, so map and bundle events print alike.
        log(tag + " send event:" + event + ", Bundle : {" + stringBuilder + "}");
    }


}
