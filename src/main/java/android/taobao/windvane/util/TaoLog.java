/*
 * Static gate in front of android.util.Log: each level method checks one shared flag, so nothing
 * is written until setLogSwitcher(true) is called.
 */
package android.taobao.windvane.util;

import android.util.Log;

/**
 * 日志工具类，开关打开时写入android.util.Log
 */
public class TaoLog {

    /**
     * Starts off and is shared by all tags and levels, so turning it off silences all five methods
     * at once.
     */
    private static boolean logSwitcher = false;

    public static boolean getLogStatus() {
        return logSwitcher;
    }

    public static void setLogSwitcher(boolean switcher) {
        logSwitcher = switcher;
    }

    public static void d(String tag, String msg) {
        if (logSwitcher) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (logSwitcher) {
            Log.i(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (logSwitcher) {
            Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (logSwitcher) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logSwitcher) {
            Log.e(tag, msg);
        }
    }
}
