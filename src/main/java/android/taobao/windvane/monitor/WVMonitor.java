package android.taobao.windvane.monitor;

import android.taobao.windvane.util.TaoLog;

/**
 * Stand-in for the monitoring service, which is not part of this library: each report is only
 * written to the log through TaoLog.
 */
public class WVMonitor {

    private static final String TAG = "WVMonitor";

    public static void reportPageStart(String url) {
        TaoLog.d(TAG, "page start: " + url);
    }

    public static void reportPageFinish(String url, boolean success) {
        TaoLog.d(TAG, "page finish: " + url + ";success=" + success);
    }

    public static void reportResourceLoad(String pageUrl, String url, long cost) {
        TaoLog.d(TAG, "resource load: " + url + ";page=" + pageUrl + ";cost=" + cost);
    }

    public static void reportNativeError(String url, String desc, int code) {
        TaoLog.d(TAG, "native error: " + url + ";desc=" + desc + ";code=" + code);
    }
}
