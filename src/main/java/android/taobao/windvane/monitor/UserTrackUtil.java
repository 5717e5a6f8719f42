package android.taobao.windvane.monitor;

import android.taobao.windvane.util.TaoLog;

/**
 * Stand-in for the analytics service, which is not part of this library: each event is only
 * written to the log through TaoLog.
 */
public class UserTrackUtil {

    private static final String TAG = "UserTrackUtil";

    public static void init() {
        TaoLog.d(TAG, "init");
    }

    public static void commitEvent(String page, int eventId, String arg1, String arg2, String arg3,
            String args) {
        TaoLog.d(TAG, "commitEvent page=" + page + ";eventId=" + eventId + ";arg1=" + arg1
                + ";arg2=" + arg2 + ";arg3=" + arg3 + ";args=" + args);
    }

    public static void commitEvent(int eventId, String arg1, String arg2, String args) {
        TaoLog.d(TAG, "commitEvent eventId=" + eventId + ";arg1=" + arg1 + ";arg2=" + arg2
                + ";args=" + args);
    }
}
