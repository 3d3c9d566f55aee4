/*
 * Holds one shared recorder, created eagerly, whose record call writes each message to logcat at
 * INFO level under the caller's tag.
 */
package com.dalmeria.common.util;

import android.util.Log;

/**
 * 记录安装过程中的关键步骤，和调试日志分开，以 INFO 级别写入 logcat
 */
public class LogRecorder {

    private static final LogRecorder instance = new LogRecorder();

    public static LogRecorder getInstance() {
        return instance;
    }

    public void record(String tag, String message) {
        Log.i(tag, message);
    }
}
