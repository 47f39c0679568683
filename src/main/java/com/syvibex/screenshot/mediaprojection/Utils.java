/*
 * Writes one logcat line under tag at the given priority, such as Log.WARN.
 */
package com.syvibex.screenshot.mediaprojection;

import android.util.Log;

/**
 * 工具类
 */
public class Utils {
    /**
     * 按给定级别输出日志
     */
    public static void doLog(String tag, int level, String msg) {
        Log.println(level, tag, msg);
    }
}
