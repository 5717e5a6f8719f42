/*
 * Wraps the platform CookieManager for reading and writing cookies. On API level 10 only, it also
 * replaces the sync handler inside CookieSyncManager through reflection. onCreate must run first,
 * because it creates the CookieSyncManager instance and turns cookie acceptance on. The
 * replacement SyncHandler runs on the looper of the system handler it replaces. It flushes cookies
 * from RAM to flash through the hidden syncFromRamToFlash method and reschedules itself every five
 * minutes.
 */
package android.taobao.windvane.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taobao.windvane.monitor.UserTrackUtil;
import android.taobao.windvane.thread.WVThreadPool;
import android.taobao.windvane.util.TaoLog;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WVCookieManager {

    private static final String TAG = "WVCookieManager";

    /**
     * Default message code. tweakWebSyncHandler overwrites it with the value read from
     * WebSyncManager, and SyncHandler only acts on messages with this code.
     */
    private static int SYNC_MESSAGE = 101;

    /**
     * Delay before the first sync and between every later one.
     */
    private static int SYNC_LATER_INTERVAL = 1000 * 60 * 5;// 5 minutes

    public static void onCreate(Context ctx) {
        CookieSyncManager.createInstance(ctx);

        // Only API level 10 gets the handler swap, and other levels keep the system sync
        // behaviour.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
            tweakWebSyncHandler();
        }

        // cookie 默认设置为true
        CookieManager.getInstance().setAcceptCookie(true);
    }

    public static String getCookie(String url) {
        // A null or empty URL returns null without touching CookieManager.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String cookie = CookieManager.getInstance().getCookie(url);

        if (TaoLog.getLogStatus()) {
            TaoLog.i(TAG, "get cookie ;url: " + url);
        }

        return cookie;

    }

    public static void setCookie(String url, String cookie) {

        // A null or empty URL or a null cookie is dropped. An empty cookie string is still passed
        // on.
        if (null == url || url.equals("") || null == cookie) {
            return;
        }

        if (TaoLog.getLogStatus()) {
            TaoLog.i(TAG, "set cookie ;url: " + url);
        }

        // 不管是否接受cookie，都set一次，如果没接受，set不进去
        CookieManager.getInstance().setCookie(url, cookie);
    }

    private static void tweakWebSyncHandler() {
        // Runs on the thread pool because it may sleep while polling for the handler.
        WVThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the system's message code so that removing and sending messages use
                    // the same value.
                    Field syncMessageField = Class.forName("android.webkit.WebSyncManager")
                            .getDeclaredField("SYNC_MESSAGE");
                    syncMessageField.setAccessible(true);
                    SYNC_MESSAGE = (Integer) syncMessageField.get(null);

                    Field handlerField = Class.forName("android.webkit.WebSyncManager")
                            .getDeclaredField("mHandler");
                    handlerField.setAccessible(true);

                    Handler originHandler = (Handler) handlerField.get(CookieSyncManager
                            .getInstance());
                    // wait for the system sync handler to be created
                    for (int i = 0; i < 5; i++) {
                        if (originHandler == null) {
                            // Polls up to five times, 300 ms apart, which waits about 1.5 s at
                            // most, because the system handler may not exist right after
                            // createInstance.
                            Thread.sleep(300);

                            originHandler = (Handler) handlerField.get(CookieSyncManager
                                    .getInstance());
                            continue;
                        } else {
                            if (TaoLog.getLogStatus()) {
                                TaoLog.d(TAG,
                                        "tweakWebSyncHandler sys handler is create success." + i);
                            }
                            break;
                        }
                    }

                    // Still null after polling, so the swap is abandoned and reported, and the
                    // system handler is left untouched.
                    if (originHandler == null) {
                        TaoLog
                                .w(TAG,
                                        "tweakWebSyncHandler sys handler is not create.");
                        UserTrackUtil
                                .commitEvent(
                                        "Page_WindVane",
                                        21042,
                                        "CookieSyncManager can't get syncHandler",
                                        "", "", "");
                        
                        return;
                    }

                    // 清空系统的消息
                    originHandler.removeMessages(SYNC_MESSAGE);
                    // 添加我们的消息
                    SyncHandler syncHandler = new SyncHandler(originHandler
                            .getLooper());

                    // Replaces the handler inside the CookieSyncManager instance. The new handler
                    // reuses the original's looper, so messages run on the same thread as before.
                    handlerField.set(CookieSyncManager.getInstance(), syncHandler);
                    // 发送消息
                    Message message = syncHandler.obtainMessage(SYNC_MESSAGE);
                    // Starts the cycle: the first flush fires after five minutes, and each handled
                    // message schedules the next.
                    syncHandler.sendMessageDelayed(message, SYNC_LATER_INTERVAL);

                    if (TaoLog.getLogStatus()) {
                        TaoLog.v(TAG, "tweakWebSyncHandler syncHandler: "
                                + originHandler);
                    }

                } catch (Throwable e) {
                    // Any reflection failure is logged and reported, and the swap stops at the
                    // step that failed.
                    TaoLog.e(TAG, "tweakWebSyncHandler exception: " + e);

                    UserTrackUtil
                            .commitEvent(
                                    "Page_WindVane",
                                    21042,
                                    "CookieSyncManager hack syncHandler exception",
                                    "", "", "");
                }
            }

        });
    }

    /**
     * Replacement for WebSyncManager's handler that only performs periodic RAM-to-flash cookie
     * syncs.
     */
    static class SyncHandler extends Handler {
        public SyncHandler(Looper looper) {
            super(looper);
        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        @Override
        public void handleMessage(Message msg) {

            // Messages with other codes are ignored and not rescheduled.
            if (msg.what == SYNC_MESSAGE) {
                if (TaoLog.getLogStatus()) {
                    TaoLog.v("SyncHandler",
                            "*** WebSyncManager sync *** handle message: "
                                    + msg.what);
                }

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        Method method = Class.forName(
                                "android.webkit.WebSyncManager")
                                .getDeclaredMethod("syncFromRamToFlash");
                        method.setAccessible(true);
                        method.invoke(CookieSyncManager.getInstance());
                    }
                } catch (Throwable e) {
                    TaoLog.e("SyncHandler", "handleMessage exception: " + e);

                    UserTrackUtil.commitEvent("Page_WindVane",
                            21042,
                            "CookieSyncManager sync exception", "", "", "");
                }

                // Rescheduled even when the sync threw, so flushing keeps its five-minute period.
                Message message = obtainMessage(SYNC_MESSAGE);

                this.sendMessageDelayed(message, SYNC_LATER_INTERVAL);
            }
        }
    }
}
